/*
 * Checks the background toast: with a Terminal running, stopping the activity shows a toast, and
 * starting it again cancels that toast. It advances the main looper with AppShellTest.idle.
 */
package com.lanvelio.intercom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.preference.PreferenceManager;

import com.lanvelio.intercom.host.AppStart;
import com.lanvelio.intercom.host.ShadowNsd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Alone in its class: the process lifecycle attaches to the first Application of a JVM only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsd.class)
public class BackgroundToastTest {
    @Test
    public void leavingTheRunningAppToastsAndComingBackCancelsIt() {
        AppStart.boot(RuntimeEnvironment.getApplication(), true);
        // The Terminal role makes the app transmit, which is what the toast text reports.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("AppRole", "Terminal").commit();
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        AppShellTest.idle(500);
        ac.pause().stop();
        // One second of looper time after the stop lets the toast appear.
        AppShellTest.idle(1000);
        assertEquals("Tiny Intercom is still transmitting in the background", ShadowToast.getTextOfLatestToast());
        ac.start().resume();
        AppShellTest.idle(100);
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
