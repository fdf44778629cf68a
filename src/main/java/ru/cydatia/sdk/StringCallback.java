/*
 * Callback that receives a captcha id on success, or an exception on error.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

public interface StringCallback {

    void onSuccess(@NonNull String captchaId);

    void onError(@NonNull Exception error);

}
