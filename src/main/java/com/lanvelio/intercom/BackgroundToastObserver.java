package com.lanvelio.intercom;

import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Shows a toast from onStop and cancels it from onStart. The other lifecycle callbacks do nothing.
 */
public final class BackgroundToastObserver implements DefaultLifecycleObserver {
    public BackgroundToastObserver(IntercomService service) {
        this.service = service;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) { }

    @Override
    public final void onResume(LifecycleOwner owner) { }
    @Override
    public final void onPause(LifecycleOwner owner) { }
    @Override
    public final void onDestroy(LifecycleOwner owner) { }

    @Override
    public final void onStart(LifecycleOwner owner) {
        if (toast != null)
            toast.cancel();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        // The wording depends only on whether service.server is set.
        String direction = service.server != null ? "transmitting" : "receiving";
        var message = "Tiny Intercom is still " + direction + " in the background";
        var newToast = Toast.makeText(service, message, Toast.LENGTH_SHORT);
        newToast.show();
        // Only the latest toast is kept, so onStart can cancel only that one.
        toast = newToast;
    }

    public final IntercomService service;
    public Toast toast;
}
