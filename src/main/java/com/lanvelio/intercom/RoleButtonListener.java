/*
 * Click handler for the start screen's buttons, selected by kind: 0 picks the controller role, 1
 * picks the terminal role, and any other kind opens settings. For a role, the choice is saved as
 * AppRole only when the remember box is checked, which lets later starts skip role selection. The
 * matching screen is then built on the activity's root layout and posted to the activity's
 * handler.
 */
package com.lanvelio.intercom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.Intrinsics;

public final class RoleButtonListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        switch(this.kind) {
            case 0: {
                StartView view = this.fragment;
                CompoundButton rememberChoice = view.rememberChoice;
                MainActivity activity = view.activity;
                if (rememberChoice.isChecked()) {
                    SharedPreferences preferences = activity.preferences;
                    Intrinsics.checkNotNull(preferences);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("AppRole", "Controller");
                    // apply writes asynchronously, so the screen switch below does not wait for
                    // the write.
                    edit.apply();
                }

                ConstraintLayout layout = activity.rootLayout;
                Intrinsics.checkNotNull(layout);
                ClientView screen = new ClientView(activity, layout);
                // This is the same hand-off the start screen uses for a remembered role: a
                // TaskRunner of kind 3 with the activity and the new screen.
                activity.handler.post(new TaskRunner(3, activity, screen));
                break;
            }
            case 1: {
                StartView view = this.fragment;
                CompoundButton rememberChoice = view.rememberChoice;
                MainActivity activity = view.activity;
                if (rememberChoice.isChecked()) {
                    SharedPreferences preferences = activity.preferences;
                    Intrinsics.checkNotNull(preferences);
                    SharedPreferences.Editor edit = preferences.edit();
                    // This value must match the one the start screen checks for the terminal role;
                    // any other stored value fails that check with IllegalArgumentException.
                    edit.putString("AppRole", "Terminal");
                    edit.apply();
                }

                ConstraintLayout layout = activity.rootLayout;
                Intrinsics.checkNotNull(layout);
                ServerView screen = new ServerView(activity, layout);
                activity.handler.post(new TaskRunner(3, activity, screen));
                break;
            }
            default: {
                MainActivity activity = this.fragment.activity;
                Intent intent = new Intent(activity.activity, SettingsActivity.class);
                activity.activity.startActivity(intent);
            }
        }
    }

    public final int kind;
    public final StartView fragment;
    public RoleButtonListener(StartView fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
}
