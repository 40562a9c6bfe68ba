/*
 * Builds the first screen from start_view and gives its controller, terminal and settings buttons
 * RoleButtonListener instances with indices 0, 1 and 2. Microphone permission is read once in the
 * constructor. proceed either stores a callback on the activity and launches the permission
 * request, or invokes a callback at once when the permission is already held.
 */
package com.lanvelio.intercom;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.lanvelio.Intercom.R;

/**
 * The start screen: asks for the microphone, then routes by the saved role or lets the user pick
 * one.
 */
public final class StartView implements ScreenItem {
    public final MainActivity activity;
    public final View view;
    public final View roleSelectionView;
    public final View launchingView;
    public final CompoundButton rememberChoice;
    public boolean hasMicPermission;

    public StartView(MainActivity activity, ViewGroup rootView) {
        this.activity = activity;
        // Inflated against rootView for its layout params but not attached; getView hands the view
        // to whoever adds it.
        view = LayoutInflater.from(activity.context).inflate(R.layout.start_view, rootView, false);
        roleSelectionView = view.findViewById(R.id.roleSelection);
        launchingView = view.findViewById(R.id.launching);
        rememberChoice = view.findViewById(R.id.rememberChoice);
        view.findViewById(R.id.controller).setOnClickListener(new RoleButtonListener(this, 0));
        view.findViewById(R.id.terminal).setOnClickListener(new RoleButtonListener(this, 1));
        view.findViewById(R.id.settings).setOnClickListener(new RoleButtonListener(this, 2));
        // Captured only at construction; the field is public and not final, so a later grant shows
        // here only if other code updates it.
        hasMicPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the microphone first; with it, routes by the saved role. */
    public void proceed() {
        if (!hasMicPermission) {
            // Stored on the activity before the launch, so it is already in place when the
            // request's result arrives.
            activity.permissionCallback = new MultiActionCallback(0, this);
            activity.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        } else {
            new MultiActionCallback(1, this).invoke(null);
        }
    }

    @Override
    public View getView() {
        return view;
    }
}
