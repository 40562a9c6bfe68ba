/*
 * One click handler shared by several ServerView controls, with the action fixed at construction.
 * Action 0 switches to the terminals screen, but only while the view is active. Action 1 toggles
 * the password view, action 2 opens the settings activity, and any other value asks for
 * confirmation before resetting the access key.
 */
package com.lanvelio.intercom;

import android.content.Intent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final ServerView screen;

    public ButtonClickListener(ServerView screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        switch(this.action) {
            case 0: {
                ServerView serverView = this.screen;
                if (serverView.active) {
                    MainActivity mainActivity = serverView.activity;
                    mainActivity.showTerminals();
                }
                break;
            }
            case 1: {
                ServerView serverView = this.screen;
                View view2 = serverView.passwordView;
                int i = View.GONE;
                // Only GONE becomes VISIBLE. Any other visibility, INVISIBLE included, becomes
                // GONE.
                if (view2.getVisibility() == View.GONE) {
                    i = View.VISIBLE;
                }
                serverView.passwordView.setVisibility(i);
                break;
            }
            case 2: {
                MainActivity mainActivity = this.screen.activity;
                // The intent is built and started from the activity's context field.
                Intent intent = new Intent(mainActivity.context, SettingsActivity.class);
                mainActivity.context.startActivity(intent);
                break;
            }
            default: {
                MainActivity mainActivity2 = this.screen.activity;
                var builder = new MaterialAlertDialogBuilder(mainActivity2);
                builder.setTitle("Reset Access Key");
                builder.setMessage("All paired terminals will lose connectivity and require re-pairing. Are you sure?");
                // Nothing is reset in this method. Only the Ok button's ResetKeyClickListener
                // acts, and Cancel just dismisses the dialog.
                builder.setPositiveButton("Ok", new ResetKeyClickListener(this.screen));
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
                break;
            }
        }
    }
}
