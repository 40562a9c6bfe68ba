/*
 * Binder that carries the IntercomService instance to code that receives the binder.
 */
package com.lanvelio.intercom;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    public ServiceBinder(IntercomService service) {
        this.service = service;
    }

    public final IntercomService service;
}
