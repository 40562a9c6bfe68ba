/*
 * Receives activity results for MainActivity: kind 0 handles a permission request's Boolean, and
 * any other kind takes a barcode scan result and writes its text into the top screen's password
 * field.
 */
package com.lanvelio.intercom;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityCallback implements ActivityResultCallback {
    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        var activity = this.activity;

        switch (kind) {
            case 0: {
                Boolean r = (Boolean) result;
                // getClass() throws NullPointerException on a null result before the callback is
                // touched.
                r.getClass();
                var callback = activity.permissionCallback;
                if (callback != null) {
                    // The callback is cleared before it runs, so it fires once and any callback it
                    // installs survives.
                    activity.permissionCallback = null;
                    callback.invoke(r);
                }
                break;
            }
            default: {
                var scanObj = (ScanIntentResult) result;

                Intrinsics.checkNotNull(scanObj);
                var activeItems = activity.screens;
                int activeSize = activeItems.size();
                if (activeSize != 0) {
                    int position = activeSize - 1;
                    var prevItem = activeItems.get(position);
                    Intrinsics.checkNotNullExpressionValue(prevItem, "get(...)");

                    var screenItem = prevItem;
                    // A scan fills the password field only when the top screen is a TextScreenItem
                    // whose form exists; otherwise the result is dropped.
                    if (screenItem instanceof TextScreenItem) {
                        var textItem = (TextScreenItem)screenItem;
                        var form = textItem.form;
                        if (form != null) {
                            var text = scanObj.getContents();
                            // Null contents, as from a scan with nothing read, leave the field
                            // unchanged.
                            if (text != null) {
                                form.passwordField.setText(text);
                            }
                        }
                    }
                }
            }
        }
    }

    public final int kind;
    public final MainActivity activity;
}
