/*
 * Robolectric tests of the app shell: the start screen and remembered role, a refused microphone,
 * an unknown saved role, the settings screen, and settings reapplied on resume. Tests boot
 * IntercomService through AppStart, write the role preference before building MainActivity, and
 * advance the main looper with idle. Activities built by start are collected so that leave can
 * tear them down, together with the service, after each test.
 */
package com.lanvelio.intercom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanvelio.Intercom.R;
import com.lanvelio.intercom.host.AppStart;
import com.lanvelio.intercom.host.ShadowNsd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Start screen, remembered role, screen stack and settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNsd.class)
public class AppShellTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by start, so that leave can shut down the ones a test left running.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<>();
    ServiceController<IntercomService> service;

    @After
    public void leave() {
        for (var ac : started)
            if (!ac.get().isDestroyed()) ac.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /**
     * Advances the main looper in 50 ms steps and sleeps 5 ms of real time after each, giving
     * other threads time between steps; idle(500) makes ten steps, and idle(10) still makes one
     * full 50 ms step.
     */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    ActivityController<MainActivity> start(String role) {
        // Committed synchronously before setup so the activity sees the role when it is created; a
        // null role leaves any earlier value in place.
        if (role != null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AppRole", role).commit();
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(ac);
        idle(500);
        return ac;
    }

    static ScreenItem top(MainActivity activity) {
        return activity.screens.get(activity.screens.size() - 1);
    }

    @Test
    public void startScreenOffersRolesAndRememberedChoiceRoutesThere() {
        service = AppStart.boot(app, true);
        MainActivity activity = start(null).get();
        // With no saved role, the start screen is on top of the screen stack.
        StartView start = (StartView) top(activity);
        assertEquals(View.VISIBLE, start.roleSelectionView.getVisibility());
        assertTrue(start.rememberChoice.isShown());
        // With Remember choice checked, the Terminal click saves AppRole, as asserted below.
        start.rememberChoice.setChecked(true);
        start.view.findViewById(R.id.terminal).performClick();
        idle(500);
        assertTrue(top(activity) instanceof ServerView);
        assertEquals("Terminal", activity.preferences.getString("AppRole", null));
        // Back pops the role screen and shows the start screen again.
        activity.onBackPressed();
        assertSame(start, top(activity));
        assertSame(start.view, activity.contentGroup.getChildAt(0));

        // No role is passed here, so this second activity finds the Terminal role saved by the
        // remembered choice and opens the server screen directly.
        MainActivity next = start(null).get();
        assertTrue(top(next) instanceof ServerView);
    }

    @Test
    public void refusedMicrophoneEndsTheApp() {
        // Booted with false, the app asks for RECORD_AUDIO on start, as the next assertions show.
        service = AppStart.boot(app, false);
        MainActivity activity = start(null).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The denial is delivered straight to the activity, using the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tiny Intercom requires microphone access", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    /**
     * Passes only if setup throws IllegalArgumentException for this saved role.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownSavedRoleIsRefused() {
        service = AppStart.boot(app, true);
        start("Doorbell");
    }

    @Test
    public void settingsShowVersionAcknowledgmentsAndClose() {
        ActivityController<SettingsActivity> ac = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle(200);
        var fragment = (PreferenceFragmentCompat) ac.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals("1.4", fragment.findPreference("AppVersion").getSummary().toString());
        assertNotNull(fragment.findPreference("sys_settings_field_key").getIntent());
        Preference acknowledgments = fragment.findPreference("acknowledgments");
        fragment.onDisplayPreferenceDialog(acknowledgments);
        idle(200);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Passes only if the acknowledgments text carries at least one link span.
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);
        ShadowDialog.getLatestDialog().dismiss();
        ((Button) ac.get().findViewById(R.id.close)).performClick();
        assertTrue(ac.get().isFinishing());
        // Up in the action bar is handled, and leads to the main screen.
        assertTrue(shadowOf(ac.get()).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), ac.get().getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void changedSettingsApplyOnReturn() {
        service = AppStart.boot(app, true);
        ActivityController<MainActivity> ac = start("Terminal");
        MainActivity activity = ac.get();
        ServerView server = (ServerView) top(activity);
        idle(1000);
        activity.preferences.edit().putString("NetName", "Kitchen").commit();
        // The activity rereads preferences on resume, so each edit is followed by a pause and a
        // resume.
        ac.pause().resume();
        idle(500);
        assertEquals("Kitchen", server.statusView.getText().toString());

        activity.preferences.edit().putString("AppRole", "Controller").commit();
        ac.pause().resume();
        idle(500);
        // A changed role also takes effect on resume: Controller brings a ClientView to the top.
        assertTrue(top(activity) instanceof ClientView);
    }
}
