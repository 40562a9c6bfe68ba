package com.lanvelio.intercom;

/**
 * Both kinds behave the same: stop the controller only if it is still running. A repeat call has
 * no effect.
 */
public final class CleanupAction implements i4.a_2 {

    public final int kind;
    public final ClientController controller;

    public CleanupAction(ClientController clientController, int n) {
        kind = n;
        controller = clientController;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0: {
                ClientController clientController = controller;
                if (clientController.running)
                    clientController.stop();
                return v3.g_2.c;
            }
            default: {
                ClientController clientController = controller;
                if (clientController.running)
                    clientController.stop();
                return v3.g_2.c;
            }
        }
    }
}
