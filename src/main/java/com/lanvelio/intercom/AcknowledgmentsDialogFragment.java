/*
 * Shows the acknowledgments text as the message of a preference dialog and makes its links
 * clickable once the dialog is on screen. Preparing the builder sets the message and removes the
 * negative button. Closing does nothing, because this dialog holds no value to save.
 */
package com.lanvelio.intercom;

import android.app.Dialog;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.lanvelio.Intercom.R;

public final class AcknowledgmentsDialogFragment extends PreferenceDialogFragmentCompat {
    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNegativeButton((CharSequence)null, null);
        builder.setMessage(this.getResources().getText(R.string.acknowledgments));
    }

    @Override
    public final void onDialogClosed(boolean positiveResult) {
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // This runs in onStart, after super.onStart has shown the dialog, because the message
            // view only exists once the dialog is built.
            TextView msg = (TextView)dialog.findViewById(android.R.id.message);
            if (msg != null) {
                // Make the links in the acknowledgments text clickable
                msg.setMovementMethod(LinkMovementMethod.getInstance());
                msg.setLinkTextColor(Color.WHITE);
            }
        }

    }
}
