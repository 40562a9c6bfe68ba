package com.lanvelio.intercom;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Asks for a terminal's access code, typed or scanned as a QR code. Connect and Cancel also close
 * the screen that shows it.
 */
public final class AccessCodeDialog {
    public final EditText passwordField;
    /** Cleared when the dialog is dismissed. */
    public AlertDialog dialog;

    public AccessCodeDialog(ClientController controller) {
        MainActivity activity = controller.activity;
        passwordField = new EditText(activity);
        passwordField.setHint("Access code");
        dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Access code of " + controller.serviceInfo.getServiceName())
                .setView(passwordField)
                .setCancelable(false)
                .setPositiveButton("Connect", (d, which) -> {
                    new ActionRunnable(2, activity).run();
                    controller.password = passwordField.getText().toString().trim();
                    controller.onServiceReady();
                })
                .setNegativeButton("Cancel", (d, which) -> {
                    new ActionRunnable(2, activity).run();
                    controller.stop();
                })
                .setNeutralButton("Scan QR code", null)
                .setOnDismissListener(new DismissListener(2, this))
                .show();
        // Scanning keeps the dialog open; the result fills passwordField.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> activity.scanLauncher.launch(
                new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Scan the terminal's access code")));
    }
}
