/*
 * Packs one captcha check into a Runnable so it can be queued for later. It holds the instance,
 * captcha id, answer and callback until run hands them to the matching static method on
 * Cybertonica.
 */
package ru.cydatia.sdk;

import android.util.Pair;

import java.util.Collection;

/**
 * Captcha verification task. Kind 12 checks a text answer through Cybertonica.runVerify, and any
 * other kind checks click points through Cybertonica.runVerifyV2.
 */
public final class VerifyTask implements Runnable {
    public final int kind;
    public final Cybertonica cybertonica;
    public final String bitmapId;
    public final Object answer;
    public final StringCallback callback;

    public VerifyTask(int kind, Cybertonica cybertonica, String bitmapId, Object answer, StringCallback callback) {
        this.kind = kind;
        this.cybertonica = cybertonica;
        this.bitmapId = bitmapId;
        this.answer = answer;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        if (this.kind == 12) {
            // With kind 12 the answer must be a String; anything else throws ClassCastException on
            // the thread running the task.
            Cybertonica.runVerify(this.cybertonica, this.bitmapId, (String) this.answer, this.callback);
        } else {
            // Only the Collection type is checked at run time here, because generic element types
            // are erased.
            Cybertonica.runVerifyV2(this.cybertonica, this.bitmapId, (Collection<Pair<Integer, Integer>>) this.answer, this.callback);
        }
    }
}
