package com.lanvelio.intercom;

import android.content.Intent;
import android.view.View;

/**
 * One listener for four server-screen buttons; action selects which one this instance serves.
 */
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
                // Ignored unless the screen is active.
                if (serverView.active) {
                    MainActivity mainActivity = serverView.activity;
                    mainActivity.showTerminals();
                }
                break;
            }
            case 1: {
                ServerView serverView = this.screen;
                View view2 = serverView.passwordView;
                // GONE becomes VISIBLE. Any other state, including INVISIBLE, becomes GONE.
                int i = View.GONE;
                if (view2.getVisibility() == View.GONE) {
                    i = View.VISIBLE;
                }
                serverView.passwordView.setVisibility(i);
                break;
            }
            case 2: {
                MainActivity mainActivity = this.screen.activity;
                Intent intent = new Intent(mainActivity.context, SettingsActivity.class);
                mainActivity.context.startActivity(intent);
                break;
            }
            // Any action other than 0 to 2 asks for confirmation. Only the Ok button gets a
            // listener, which performs the key reset.
            default: {
                MainActivity mainActivity2 = this.screen.activity;
                d3.e builder = new d3.e(mainActivity2);
                h.d_2 params = (h.d_2)builder.b;
                params.d = "Reset Access Key";
                params.f = "All paired terminals will lose connectivity and require re-pairing. Are you sure?";
                builder.c("Ok", new ResetKeyClickListener(this.screen));
                params.i = "Cancel";
                params.j = null;
                builder.b().show();
                break;
            }
        }
    }
}
