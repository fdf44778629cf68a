package ru.cydatia.sdk;

/**
 * Single-method callback that receives a captcha token string.
 */
public interface ValueCallback {

    void onValue(String captchaToken);
}
