/*
 * Settings screen. The activity lays itself out edge to edge, adds the preference fragment only on
 * first creation, and wires up the up arrow, window insets and close button. The fragment loads
 * the preference tree from XML, shows the installed version name, and points one entry at the
 * system's details page for this app. It also intercepts the acknowledgments preference to show
 * that preference's own dialog.
 */
package com.lanvelio.intercom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvelio.Intercom.R;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        this.setContentView(R.layout.settings_activity);
        // When the activity is restored, the fragment manager brings back the earlier fragment;
        // replacing it here would throw that one away for a fresh one.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings, new SettingsFragment());
            transaction.commit();
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View mainView = this.findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, new InsetsListener(2));
        ((Button)mainView.findViewById(R.id.close)).setOnClickListener(new ActionClickListener(3, this));

    }

    public static final class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            this.setPreferencesFromResource(R.xml.preference, rootKey);

            Context context = this.requireContext();
            // checkNotNull fails with NullPointerException if the XML has no preference with this
            // key.
            EditTextPreference ver = this.findPreference("AppVersion");
            Intrinsics.checkNotNull(ver);
            String summaryText;
            try {
                // A NameNotFoundException here is rethrown unchanged through sneakyThrow rather
                // than wrapped.
                summaryText = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw sneakyThrow(e);
            }
            ver.setSummary(summaryText);

            Preference sysSettings = this.findPreference("sys_settings_field_key");
            Intrinsics.checkNotNull(sysSettings);
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The package: URI selects this app on the system's app details page, which opens when
            // the preference is tapped.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            sysSettings.setIntent(intent);
        }

        @Override
        public final void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof AcknowledgmentsPreference) {
                // If a dialog is already showing under this tag, no second one is opened, for
                // example after a quick double tap.
                if (this.getParentFragmentManager().findFragmentByTag("com.lanvelio.intercom.SettingsFragment.DIALOG") != null) {
                    return;
                }

                String key = preference.getKey();
                AcknowledgmentsDialogFragment dialog = new AcknowledgmentsDialogFragment();
                Bundle args = new Bundle(1);
                // PreferenceDialogFragmentCompat finds its preference from the "key" argument
                // through the target fragment, so both must be set before show.
                args.putString("key", key);
                dialog.setArguments(args);
                dialog.setTargetFragment(this, 0);
                FragmentManager fragmentManager = this.getParentFragmentManager();
                dialog.show(fragmentManager, "com.lanvelio.intercom.SettingsFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }

        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static final int DEFAULT_FLAGS = 0;
}
