/*
 * Holds configuration collected by a fluent Builder: app id, server code, debug flag and
 * credentials. ABTest.init rejects any setting for which verifyIllegal returns true. The getters
 * return fallback values when the builder is null. Request URLs are built from the server code.
 */
package com.transsion.abtest;

import app.abtest.AbTestUtils;

import android.text.TextUtils;

public class ABTestSetting {
    public static final String URL_TEST="https://test-api.abtest.example";
    public static final String URL_PRE="https://pre-api.abtest.example";
    public static final String URL_ONLINE="https://api.abtest.example";


    public final Builder mBuilder;

    public static ABTestSetting sABTestSetting = null;

    public static class Builder {
        public int appid;
        public int abServer;
        public boolean isDebug;
        public String username;
        public String password;

        public Builder setAppid(int appid) {
            this.appid = appid;
            return this;
        }

        /**
         * SERVER_TEST = 1;
         * SERVER_PRE = 2;
         * SERVER_ONLINE = 3;
         */
        public Builder setAbServer(int abServer) {
            this.abServer = abServer;
            return this;
        }

        public Builder setDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public ABTestSetting build() {
            ABTestSetting setting = new ABTestSetting(this);
            // The log switch is global, so the debug flag of the most recently built setting
            // applies, even if an earlier setting is the one passed to init.
            AbTestUtils.log.getBuilder().setLogSwitch(isDebug);
            return setting;
        }
    }

    /**
     * The builder is kept by reference, so setter calls made after build still change this
     * setting.
     */
    public ABTestSetting(Builder builder) {
        mBuilder = builder;
    }

    /**
     * True means invalid. For example, an appid of 0, a server code of 0, or an empty username or
     * password each return true, and so does a null builder.
     */
    public boolean verifyIllegal() {
        if (mBuilder != null) {
            return mBuilder.appid <= 0 ||
                    mBuilder.abServer <= 0 ||
                    TextUtils.isEmpty(mBuilder.username) ||
                    TextUtils.isEmpty(mBuilder.password);
        }
        return true;
    }

    public int getAppid() {
        if (mBuilder != null) {
            return mBuilder.appid;
        }
        return 0;
    }

    public String getUserName() {
        if (mBuilder != null) {
            return mBuilder.username;
        }
        return "";
    }

    public String getPassword() {
        if (mBuilder != null) {
            return mBuilder.password;
        }
        return "";
    }

    /**
     * For example, a server code of 2 selects the pre URL and 3 selects online. A code of 1, or
     * any unknown value such as 7, selects the test URL.
     */
    public String getBaseUrl() {
        String baseUrl;
        if (mBuilder == null) {
            baseUrl = URL_TEST;
        } else {
            switch (mBuilder.abServer) {
                case ABTest.SERVER_PRE: baseUrl = URL_PRE; break;
                case ABTest.SERVER_ONLINE: baseUrl = URL_ONLINE; break;
                case ABTest.SERVER_TEST:
                default: baseUrl = URL_TEST; break;
            }
        }
        return baseUrl;
    }

    public String getTokenUrl() {
        // The base URLs have no trailing slash, so adding the path gives exactly one separator.
        return getBaseUrl() + "/token";
    }

    public String getVariantUrl() {
        return getBaseUrl() + "/api/abtest";
    }
}
