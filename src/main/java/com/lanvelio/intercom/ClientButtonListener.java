/*
 * One click handler shared by buttons of the controller screen and told apart by kind. Kind 0
 * disconnects, but only while the client is connected. Every other kind opens the settings screen
 * from the activity.
 */
package com.lanvelio.intercom;

import android.content.Intent;
import android.view.View;

public final class ClientButtonListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        switch(this.kind) {
            case 0:
                ClientView client = this.client;
                if (client.connected) {
                    client.activity.disconnect();
                }
                break;
            default:
                MainActivity activity = this.client.activity;
                Intent intent = new Intent(activity.activity, SettingsActivity.class);
                activity.activity.startActivity(intent);
        }

    }
    public final int kind;
    public final ClientView client;

    public ClientButtonListener(ClientView client, int kind) {
        this.kind = kind;
        this.client = client;
    }
}
