/*
 * Discovers terminals on the local network and keeps them in terminals, ordered by the comparator
 * given to binarySearch, so entries can be found and inserted in place. Discovery callbacks post
 * their work to the activity's main-looper handler, and each change to the list or connection
 * state redraws the screen through update. Tapping a terminal starts a ClientController, which
 * sets connected and calls update again when the connection opens or stops.
 */
package com.lanvelio.intercom;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelio.Intercom.R;

import java.text.Collator;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * The Controller's screen: lists the terminals found over DNS-SD, sorted by name, and the one it is
 * connected to.
 */
public final class ClientView implements ScreenItem, NsdManager.DiscoveryListener {
    public final MainActivity activity;
    /** PRIMARY strength makes comparisons ignore case and accent differences. */
    public final Collator collator = Collator.getInstance();
    public final ArrayList<NsdServiceInfo> terminals = new ArrayList<>();
    public ClientController controller;
    public boolean connected;
    private final View view;
    private final TextView statusView;
    private final LinearLayout terminalList;
    private final Button disconnectButton;

    public ClientView(MainActivity activity, ViewGroup rootView) {
        this.activity = activity;
        collator.setStrength(Collator.PRIMARY);
        view = LayoutInflater.from(activity.context).inflate(R.layout.client_view, rootView, false);
        statusView = view.findViewById(R.id.status);
        terminalList = view.findViewById(R.id.terminalList);
        disconnectButton = view.findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(new ClientButtonListener(this, 0));
        view.findViewById(R.id.settings).setOnClickListener(new ClientButtonListener(this, 1));
        // Registers this object as the listener; the same object is passed to stopServiceDiscovery
        // in close.
        activity.nsdManager.discoverServices("_intercom._tcp", NsdManager.PROTOCOL_DNS_SD, this);
    }

    /** Shows the terminal list, or the terminal this controller is connected to. */
    public void update() {
        // The screen is rebuilt from scratch on every call, so terminals, connected and controller
        // are the only state that must stay current.
        terminalList.removeAllViews();
        disconnectButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (connected) {
            statusView.setText("Connected to " + controller.serviceInfo.getServiceName());
            return;
        }
        statusView.setText(terminals.isEmpty() ? "Looking for terminals…" : "Select a terminal");
        for (NsdServiceInfo info : terminals) {
            Button button = new Button(activity);
            button.setText(info.getServiceName());
            button.setOnClickListener(v -> {
                // Taps are ignored while a controller exists, so only one pairing runs at a time;
                // ClientController.stop sets controller back to null.
                if (controller == null)
                    controller = new ClientController(this, info);
            });
            terminalList.addView(button);
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // NSD callbacks may arrive off the main thread; posting keeps every change to terminals
        // and to the views on the main looper.
        activity.handler.post(() -> {
            // binarySearch returns the index of a match, or minus the insertion point minus one;
            // for example -3 means no match and insertion at index 2, which keeps the list sorted.
            // A terminal already listed is not added twice.
            int index = CollectionsKt.binarySearch(terminals, 0, terminals.size(), new ServiceNameComparator(this, info, 0));
            if (index < 0) {
                terminals.add(-index - 1, info);
                update();
            }
        });
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
        activity.handler.post(() -> {
            // A terminal is removed only when the search finds it; an unknown one leaves the list
            // and the screen unchanged.
            int index = CollectionsKt.binarySearch(terminals, 0, terminals.size(), new ServiceNameComparator(this, info, 1));
            if (index >= 0) {
                terminals.remove(index);
                update();
            }
        });
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // The one-argument showError ends the app when its dialog is dismissed, so a failed search
        // is not retried.
        activity.handler.post(() -> activity.showError("Unable to search for terminals. Error: " + errorCode));
    }

    @Override
    public void onDiscoveryStarted(String serviceType) { }

    @Override
    public void onDiscoveryStopped(String serviceType) { }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) { }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void close() {
        // Stops the discovery started in the constructor; an active pairing is then stopped too,
        // which closes its service connection.
        activity.nsdManager.stopServiceDiscovery(this);
        if (controller != null)
            controller.stop();
    }
}
