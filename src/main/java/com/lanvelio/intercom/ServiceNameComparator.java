/*
 * A comparison function for sorted lookups. It compares the item's name with a fixed key using the
 * owner's collator and returns the result as an Integer. Kinds 0 and 1 compare NSD service names
 * for a ClientView; other kinds compare a StringPair's second string with a name for a ServerView.
 * The item is always the first operand, so a negative result means the item sorts before the key.
 */
package com.lanvelio.intercom;

import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.functions.Function1;

public final class ServiceNameComparator implements Function1 {
    @Override
    public final Object invoke(Object item) {
        int compare;
        switch(this.kind) {
            case 0: {
                ClientView view = (ClientView)this.owner;
                NsdServiceInfo server = (NsdServiceInfo)this.key;
                NsdServiceInfo client = (NsdServiceInfo)item;
                compare = view.collator.compare(client.getServiceName(), server.getServiceName());
                break;
            }
            case 1: {
                ClientView view = (ClientView)this.owner;
                NsdServiceInfo server = (NsdServiceInfo)this.key;
                NsdServiceInfo client = (NsdServiceInfo)item;
                compare = view.collator.compare(client.getServiceName(), server.getServiceName());
                break;
            }
            default: {
                ServerView view = (ServerView)this.owner;
                String name = (String)this.key;
                StringPair pair = (StringPair)item;
                compare = view.collator.compare(pair.second, name);
            }
        }

        return compare;
    }
    public final int kind;
    public final ScreenItem owner;
    public final Object key;
    public ServiceNameComparator(ScreenItem owner, Object key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }
}
