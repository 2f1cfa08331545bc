/*
 * Callback pair stored on ABTestManager by ABTest's constructor.
 */
package com.transsion.abtest;

public interface ABTestListener {
    /**
     * 成功获取ABTest实验
     */
    void onGetTargetVars(String targetVars);

    /**
     * 获取失败
     */
    void onError(String errorMessage);
}
