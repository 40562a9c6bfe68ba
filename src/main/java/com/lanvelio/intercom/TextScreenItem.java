package com.lanvelio.intercom;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvelio.Intercom.R;

/**
 * A screen that shows one message, and the access code form while it is asked for.
 */
public final class TextScreenItem implements ScreenItem {
    public final View view;
    public AccessCodeDialog form;

    public TextScreenItem(MainActivity activity, String message) {
        view = LayoutInflater.from(activity.context).inflate(R.layout.text_screen, activity.rootLayout, false);
        ((TextView) view.findViewById(R.id.message)).setText(message);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void close() {
        if (form != null && form.dialog != null)
            form.dialog.dismiss();
    }
}
