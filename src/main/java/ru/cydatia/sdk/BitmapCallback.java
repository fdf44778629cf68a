/*
 * Callback for loading a captcha image: progress steps, the bitmap with its captcha id, or an
 * error.
 */
package ru.cydatia.sdk;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public interface BitmapCallback {

    void onProgress(int progress);

    void onImageLoaded(@NonNull String captchaId, @NonNull Bitmap bitmap);

    void onError(@NonNull Exception error);

}
