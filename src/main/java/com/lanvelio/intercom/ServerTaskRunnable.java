package com.lanvelio.intercom;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 and the default start the sound server on the current thread, then post a view update.
 * Kind 1 is that update.
 */
public final class ServerTaskRunnable implements Runnable {
    public ServerTaskRunnable(IntercomService.Server server, IntercomService service, int kind) {
        this.kind = kind;
        this.server = server;
        this.service = service;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                var server = this.server;
                server.soundServer.startServer();

                var service = this.service;
                Notifier common = service._common;
                if (common == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_common");
                }
                // The UI follow-up runs as a separate main-handler task, only after startServer() has
                // returned.
                common.mainHandler.post(new ServerTaskRunnable(server, service, 1));
                break;
            }
            case 1: {
                var server = this.server;
                var view = (ServerView)server.viewHolder.view;
                view.statusView.setText(view.serviceName);
                Notifier common = this.service._common;
                if (common == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_common");
                }
                // Unlike the default path's follow-up, kind 1 also starts the encoder for the
                // server that has started.
                common.serverController.startEncoding();
                break;
            }
            default: {
                var server = this.server;
                server.soundServer.startServer();
                var service = this.service;
                Notifier common = service._common;
                if (common == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_common");
                }
                common.mainHandler.post(new ActionRunnable(1, server));
                break;
            }
        }

    }

    public final int kind;
    public final IntercomService.Server server;
    public final IntercomService service;
}
