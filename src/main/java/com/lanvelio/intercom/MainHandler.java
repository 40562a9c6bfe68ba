/*
 * One shared Handler on the main Looper, for posting main-thread work.
 */
package com.lanvelio.intercom;

import android.os.Handler;
import android.os.Looper;

public abstract class MainHandler {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
