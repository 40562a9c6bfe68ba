package com.lanvelio.intercom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The only activity. It keeps a stack of screens (ScreenItem) in one container; the top one is
 * shown and active.
 */
public final class MainActivity extends AppCompatActivity {
    public Context context;
    public Activity activity;
    public SharedPreferences preferences;
    public SecurityManager securityManager;
    public NsdManager nsdManager;
    public Handler handler;
    public ConstraintLayout rootLayout;
    /** The screen container; the same view as rootLayout. */
    public ViewGroup contentGroup;
    public final ArrayList<ScreenItem> screens = new ArrayList<>();
    /** Answers the pending microphone permission request, at most once. */
    public Function1 permissionCallback;
    public ActivityResultLauncher<String> permissionLauncher;
    public ActivityResultLauncher<ScanOptions> scanLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        securityManager = new SecurityManager(this);
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 0));
        scanLauncher = registerForActivityResult(new ScanContract(), new MainActivityCallback(this, 1));
        rootLayout = new ConstraintLayout(this);
        contentGroup = rootLayout;
        setContentView(rootLayout);

        StartView start = new StartView(this, rootLayout);
        new TaskRunner(3, this, start).run();
        start.proceed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!screens.isEmpty())
            screens.get(screens.size() - 1).dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // The last screen is not popped: Back then leaves the app as Android does.
        if (screens.size() > 1)
            new ActionRunnable(2, this).run();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed while another activity was in front.
        if (!screens.isEmpty())
            screens.get(screens.size() - 1).reset();
    }

    @Override
    protected void onDestroy() {
        while (!screens.isEmpty())
            new ActionRunnable(2, this).run();
        super.onDestroy();
    }

    /** Shows the message; the app ends when it is dismissed. */
    public void showError(String message) {
        new MaterialAlertDialogBuilder(this).setMessage(message).setPositiveButton("Ok", null)
                .setOnDismissListener(new DismissListener(0, this)).show();
    }

    /** Shows the message and runs action when it is dismissed. */
    public void showError(String message, Function0 action) {
        new MaterialAlertDialogBuilder(this).setMessage(message).setPositiveButton("Ok", null)
                .setOnDismissListener(new DismissListener(1, action)).show();
    }

    public void end() {
        finish();
    }

    /** Replaces the top screen with the controller's terminal list. */
    public void onControllerRole() {
        new ActionRunnable(2, this).run();
        showTerminals();
    }

    public void showTerminals() {
        handler.post(new TaskRunner(3, this, new ClientView(this, rootLayout)));
    }

    /** Ends the controller's connection on the top screen. */
    public void disconnect() {
        ScreenItem top = screens.get(screens.size() - 1);
        if (top instanceof ClientView && ((ClientView) top).controller != null)
            ((ClientView) top).controller.stop();
    }
}
