/*
 * Stand-in for the maker's logging library, which cannot be had here. It keeps only the members
 * the library calls and writes through android.util.Log under the global tag while the switch is
 * on.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {

    public static class Builder {
        String globalTag = "";
        boolean logHeadSwitch = true;
        boolean borderSwitch = true;
        boolean logSwitch = true;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        /** Puts the caller's class, method and line before each message. */
        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            this.logHeadSwitch = logHeadSwitch;
            return this;
        }

        /** Frames each message with a line above and below. */
        public Builder setBorderSwitch(boolean borderSwitch) {
            this.borderSwitch = borderSwitch;
            return this;
        }

        /** Turns all output on or off. */
        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }

    private static final String BORDER = "────────────────────────────────────────";

    private final Builder builder;

    private ObjectLogUtils(Builder builder) {
        this.builder = builder;
    }

    /** The logger's own builder: a switch set on it takes effect at once. */
    public Builder getBuilder() {
        return builder;
    }

    public void i(String msg) {
        print(Log.INFO, msg);
    }

    public void d(String msg) {
        print(Log.DEBUG, msg);
    }

    public void e(String msg) {
        print(Log.ERROR, msg);
    }

    private void print(int priority, String msg) {
        if (!builder.logSwitch) {
            return;
        }
        if (builder.logHeadSwitch) {
            msg = callerPlace() + " " + msg;
        }
        if (builder.borderSwitch) {
            msg = "┌" + BORDER + "\n│ " + msg.replace("\n", "\n│ ") + "\n└" + BORDER;
        }
        Log.println(priority, builder.globalTag, msg);
    }

    private static String callerPlace() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(ObjectLogUtils.class.getName())) {
                return element.getClassName() + "." + element.getMethodName()
                        + "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "";
    }
}
