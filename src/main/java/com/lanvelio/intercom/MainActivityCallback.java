package com.lanvelio.intercom;

/**
 * Kind 0 handles a Boolean result for a pending permission request. Any other kind copies a scan
 * result into the top screen's password field.
 */
public final class MainActivityCallback implements d.b_2 {
    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void a(Object result) {
        var activity = this.activity;

        switch (kind) {
            case 0: {
                Boolean r = (Boolean) result;
                // A null result throws NullPointerException here.
                r.getClass();
                var callback = activity.permissionCallback;
                if (callback != null) {
                    // The callback is cleared before it is invoked, so it fires at most once. A
                    // callback that registers a new one is not overwritten afterwards.
                    activity.permissionCallback = null;
                    callback.h(r);
                }
                break;
            }
            default: {
                var scanObj = (t3.t_2) result;

                j4.h_2.b(scanObj);
                var activeItems = activity.screens;
                int activeSize = activeItems.size();
                // The result is ignored unless the top screen is a TextScreenItem with a form and
                // the result carries text.
                if (activeSize != 0) {
                    int position = activeSize - 1;
                    var prevItem = activeItems.get(position);
                    j4.h_2.d(prevItem, "get(...)");

                    var screenItem = prevItem;
                    if (screenItem instanceof TextScreenItem) {
                        var textItem = (TextScreenItem)screenItem;
                        var form = textItem.form;
                        if (form != null) {
                            var text = scanObj.a;
                            if (text != null) {
                                form.passwordField.setText(text);
                            }
                        }
                    }
                }
            }
        }
    }

    public final int kind;
    public final MainActivity activity;
}
