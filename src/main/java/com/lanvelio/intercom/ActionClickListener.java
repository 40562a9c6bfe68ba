/*
 * Click handler chosen by kind with a target object; onClick checks only kind 3, so a listener of
 * any other kind ignores clicks.
 */
package com.lanvelio.intercom;

import android.view.View;

/**
 * Kind 3 closes the SettingsActivity given as target.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 3)
            ((SettingsActivity) target).finish();
    }
}
