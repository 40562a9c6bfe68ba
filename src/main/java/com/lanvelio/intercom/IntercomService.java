/*
 * Runs as a bound service whose Notifier (_common) holds the networking, audio router, encoder and
 * notification used by both roles; it is made in onCreate and closed in onDestroy. Server wraps a
 * SoundServer and mirrors its connected controllers in a sorted list and a table of rows, while
 * Client wraps one SoundClient and reports connection results to its ClientController and
 * ClientView. Incoming audio from either side goes to the shared audio router, keyed by sender.
 * ClientController.onServiceReady closes any Server before creating a Client.
 */
package com.lanvelio.intercom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Bound service that holds either a client (Controller role) or a server (Terminal role) with the
 * audio and networking they share.
 */
public final class IntercomService extends Service {
    public Client client;
    public Server server;
    public Notifier _common;
    private BackgroundToastObserver toastObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        _common = new Notifier(this);
        // Added here and removed in onDestroy, so the observer lives as long as the service.
        toastObserver = new BackgroundToastObserver(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(toastObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(toastObserver);
        _common.close();
        super.onDestroy();
    }

    /** The Terminal's side: the sound server and the controllers connected to it. */
    public final class Server implements SoundServerListener, AutoCloseable {
        public final ServerView.ViewHolder viewHolder;
        public SoundServer soundServer;
        /** Connected controllers as (id, name), sorted by name. */
        public final ArrayList<StringPair> clients = new ArrayList<>();
        public final IntercomService outer = IntercomService.this;

        public Server(String password, ServerView.ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
            // The password is handed to SoundServer; controllers prove it with SoundServer.proof
            // during the handshake.
            soundServer = new SoundServer(_common.networking, this, password);
        }

        /** The port of the current sound server; a key reset replaces the server. */
        public int getPort() {
            return soundServer.getPort();
        }

        public IntercomService getIntercomService() {
            return outer;
        }

        @Override
        public void onClientConnected(String id, String name) {
            var view = (ServerView) viewHolder.view;
            // Finds where name belongs among clients; when an equal name is already there the new
            // entry goes at that index, before it. Example: -2 from the search gives insertion
            // index 1.
            int index = CollectionsKt.binarySearch(clients, 0, clients.size(), new ServiceNameComparator(view, name, 2));
            if (index < 0)
                index = -index - 1;
            // clients and the table rows stay parallel: both get the new entry at the same index,
            // which onClientDisconnected relies on when it removes by position.
            clients.add(index, new StringPair(id, name));
            TableRow row = new TableRow(view.activity);
            TextView text = new TextView(view.activity);
            text.setText(name);
            row.addView(text);
            view.clientTable.addView(row, index);
        }

        @Override
        public void onClientDisconnected(String id) {
            // Linear search by id, since clients is ordered by name; only the first entry with
            // that id is removed, from the list and the table at the same index, and an unknown id
            // changes nothing.
            for (int i = 0; i < clients.size(); i++) {
                if (clients.get(i).first.equals(id)) {
                    clients.remove(i);
                    ((ServerView) viewHolder.view).clientTable.removeViewAt(i);
                    break;
                }
            }
        }

        @Override
        public void onAudioReceived(String id, byte[] packet) {
            // Each controller id gets its own decoder and track in the audio router.
            _common.audioRouter.play(id, packet);
        }

        @Override
        public void callSoundServerClientConnected(String id, String name) {
            // Forwards the event through DefaultImpls with this listener.
            DefaultImpls.callSoundServerClientConnected(this, id, name);
        }

        @Override
        public void callSoundServerClientDisconnected(String id) {
            DefaultImpls.callSoundServerClientDisconnected(this, id);
        }

        @Override
        public void callSoundServerHandleReceivedAudio(String id, byte[] packet) {
            DefaultImpls.callSoundServerHandleReceivedAudio(this, id, packet);
        }

        @Override
        public void close() {
            // Stops the shared encoding session before closing the server, then empties clients
            // and the table together so they stay parallel.
            _common.serverController.stopSession();
            soundServer.close();
            clients.clear();
            ((ServerView) viewHolder.view).clientTable.removeAllViews();
        }
    }

    /** The Controller's side: one connection to a terminal. */
    public final class Client implements SoundClientListener, AutoCloseable {
        public final ClientController controller;
        public final SoundClient sender;
        public final IntercomService outer = IntercomService.this;
        /** Set until the connection attempt has been handed to the network thread. */
        public boolean pending = true;
        /**
         * Set by onConnectionEstablished and cleared by close.
         */
        public boolean connected;

        public Client(ClientController controller, String host, int port, String name) {
            this.controller = controller;
            sender = new SoundClient(_common.networking, this);
            // The connection runs on SoundClient's reader thread, so its result arrives later
            // through the listener methods, not from this call.
            sender.connect(host, port, name, controller.password);
            // The posted ActionRunnable reaches the main thread only after passing through the
            // network thread.
            _common.networking.runOnNetworkThread(() -> _common.mainHandler.post(new ActionRunnable(0, this)));
        }

        @Override
        public void onConnectionEstablished() {
            connected = true;
            // The accepted code is kept, so the next connection needs none.
            controller.activity.securityManager.setKey(controller.keyName(), controller.password);
            controller.view.connected = true;
            controller.view.update();
            // Encoding starts only after the terminal has accepted the code.
            _common.serverController.startEncoding();
        }

        /** Forgets the stored key and asks for the code again. */
        @Override
        public void onInvalidPassword() {
            // The key is deleted and the connection closed before client and password are cleared,
            // so connect then opens AccessCodeDialog with no code set.
            controller.activity.securityManager.deleteKey(controller.keyName());
            close();
            client = null;
            controller.password = null;
            controller.connect();
        }

        @Override
        public void onUnsupportedTerminalVersion() {
            // The controller's cleanup is deferred until the message is dismissed.
            controller.activity.showError("The terminal runs an unsupported version", new CleanupAction(controller, 1));
        }

        @Override
        public void onFailure(String message) {
            controller.activity.showError(message, new CleanupAction(controller, 1));
        }

        @Override
        public void onAudioReceived(byte[] packet) {
            // Keyed by the terminal's service name, so each terminal gets one player.
            _common.audioRouter.play(controller.serviceInfo.getServiceName(), packet);
        }

        @Override
        public void callSoundClientConnectionEstablished() {
            // SoundClient invokes these call methods on the network thread; each forwards through
            // DefaultImpls with this listener.
            DefaultImpls.callSoundClientConnectionEstablished(this);
        }

        @Override
        public void callSoundClientFailure(String message) {
            DefaultImpls.callSoundClientFailure(this, message);
        }

        @Override
        public void callSoundClientHandleReceivedAudio(byte[] packet) {
            DefaultImpls.callSoundClientHandleReceivedAudio(this, packet);
        }

        @Override
        public void callSoundClientInvalidPassword() {
            DefaultImpls.callSoundClientInvalidPassword(this);
        }

        @Override
        public void callSoundClientUnsupportedTerminalVersion() {
            DefaultImpls.callSoundClientUnsupportedTerminalVersion(this);
        }

        @Override
        public void close() {
            // After sender.close, SoundClient drops listener calls still queued, so none reach
            // this object later.
            connected = false;
            _common.serverController.stopSession();
            sender.close();
        }
    }
}
