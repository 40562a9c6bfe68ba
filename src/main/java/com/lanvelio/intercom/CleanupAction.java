/*
 * A Function0 that stops a ClientController if it is still running. The resolve-failure path
 * passes it to showError. Both kind values take the same path and return Unit.
 */
package com.lanvelio.intercom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CleanupAction implements Function0 {

    public final int kind;
    public final ClientController controller;

    public CleanupAction(ClientController clientController, int n) {
        kind = n;
        controller = clientController;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                ClientController clientController = controller;
                // Checking running first means stop is called only while the controller is
                // running.
                if (clientController.running)
                    clientController.stop();
                return Unit.INSTANCE;
            }
            default: {
                ClientController clientController = controller;
                if (clientController.running)
                    clientController.stop();
                return Unit.INSTANCE;
            }
        }
    }
}
