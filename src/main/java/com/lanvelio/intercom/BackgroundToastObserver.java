package com.lanvelio.intercom;

import android.widget.Toast;

/**
 * Shows a toast from j and cancels it from h. The other lifecycle callbacks do nothing.
 */
public final class BackgroundToastObserver implements androidx.lifecycle.f_2 {
    public BackgroundToastObserver(IntercomService service) {
        this.service = service;
    }

    @Override
    public final void a(androidx.lifecycle.u_2 owner) { }

    @Override
    public final void c(androidx.lifecycle.u_2 owner) { }
    @Override
    public final void b(androidx.lifecycle.u_2 owner) { }
    @Override
    public final void f(androidx.lifecycle.u_2 owner) { }

    @Override
    public final void h(androidx.lifecycle.u_2 owner) {
        if (toast != null)
            toast.cancel();
    }

    @Override
    public final void j(androidx.lifecycle.u_2 owner) {
        // The wording depends only on whether service.server is set.
        String direction = service.server != null ? "transmitting" : "receiving";
        var message = "Tiny Intercom is still " + direction + " in the background";
        var newToast = Toast.makeText(service, message, Toast.LENGTH_SHORT);
        newToast.show();
        // Only the latest toast is kept, so h can cancel only that one.
        toast = newToast;
    }

    public final IntercomService service;
    public Toast toast;
}
