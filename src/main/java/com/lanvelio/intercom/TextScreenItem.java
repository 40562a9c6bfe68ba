package com.lanvelio.intercom;

import android.view.LayoutInflater;
import android.view.MotionEvent;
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
    public void activate() { }

    @Override
    public void deactivate() { }

    @Override
    public void reset() { }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispatchTouchEvent(MotionEvent ev) { }

    @Override
    public void close() {
        if (form != null && form.dialog != null)
            form.dialog.dismiss();
    }
}
