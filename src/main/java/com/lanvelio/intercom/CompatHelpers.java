/*
 * Static wrappers that each make one framework call, covering notification channel setup,
 * configuration colour mode, canvas clipping, font variation and autofill.
 */
package com.lanvelio.intercom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public abstract class CompatHelpers {

    /**
     * The channel id equals the package name, and IMPORTANCE_LOW shows its notifications without
     * sound.
     */
    public static NotificationChannel createActivityChannel() {
        return new NotificationChannel("com.lanvelio.intercom", "Activity Channel",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Notifications about app activity");
    }

    public static void setColorMode(Configuration config, int mode) {
        config.colorMode = mode;
    }

    /**
     * clipOutRect removes rect from the clip, so later drawing lands only outside it.
     */
    public static void clipOutsideRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }

    public static void applyFontVariation(TextPaint paint, String value) {
        paint.setFontVariationSettings(value);
    }

    public static void enableAutofill(TextInputLayout layout) {
        layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void noop() { }
}
