/*
 * Holds either a captcha (an id plus an image) or a throttle delay in seconds; the constructor
 * used decides which, and isThrottled tells the two apart.
 */
package ru.cydatia.sdk;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

class CaptchaResponse {
    public final String captchaId;
    public final Bitmap bitmap;
    public final Integer delaySec;

    public CaptchaResponse(String captchaId, Bitmap bitmap) {
        this.captchaId = captchaId;
        this.bitmap = bitmap;
        this.delaySec = null;
    }

    public CaptchaResponse(int delaySec) {
        this.captchaId = null;
        this.bitmap = null;
        this.delaySec = delaySec;
    }

    /**
     * Callers should check isThrottled first, because each getter below throws RuntimeException
     * when its field belongs to the other state, e.g. getBitmap on a response built with delaySec
     * 30.
     */
    public boolean isThrottled() {
        return delaySec != null;
    }

    @NonNull
    public Bitmap getBitmap() {
        if (bitmap == null) {
            throw new RuntimeException("Cannot get bitmap, throttling is active");
        }
        return bitmap;
    }

    @NonNull
    public String getCaptchaId() {
        if (captchaId == null) {
            throw new RuntimeException("Cannot get captchaId, throttling is active");
        }
        return captchaId;
    }

    @NonNull
    public Integer getDelaySec() {
        if (delaySec == null) {
            throw new RuntimeException("Cannot get delaySec, throttling is not active");
        }
        return delaySec;
    }
}
