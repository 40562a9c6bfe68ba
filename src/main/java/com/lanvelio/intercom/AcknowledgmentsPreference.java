/*
 * A dialog preference with no behaviour of its own; the settings fragment recognises its type and
 * opens the acknowledgments dialog for it.
 */
package com.lanvelio.intercom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public final class AcknowledgmentsPreference extends DialogPreference {
    public AcknowledgmentsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
