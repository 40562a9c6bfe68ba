/*
 * Dismiss handler whose action depends on kind, with target cast to match it. Kind 0 finishes the
 * MainActivity. Kind 1 invokes a no-argument callback. Any other kind clears the
 * AccessCodeDialog's dialog field, so it no longer refers to the dismissed dialog.
 */
package com.lanvelio.intercom;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch(this.kind) {
            case 0:
                MainActivity activity = (MainActivity)this.target;
                activity.finish();
                break;
            case 1:
                Function0 callback = (Function0)this.target;
                callback.invoke();
                break;
            default:
                ((AccessCodeDialog)this.target).dialog = null;
        }
    }
    public final int kind;
    public final Object target;
    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
