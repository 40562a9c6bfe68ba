package com.lanvelio.intercom;

import android.view.MotionEvent;
import android.view.View;

/**
 * A screen on MainActivity's stack. Only the top one is active. A popped screen is deactivated and
 * then released.
 */
public interface ScreenItem extends AutoCloseable {
    public void activate();
    public void deactivate();

    public void reset();

    public View getView();

    public void dispatchTouchEvent(MotionEvent ev);
}
