/*
 * Screen that supplies its view; the activation, reset, touch and close hooks default to doing
 * nothing, so an implementation overrides only what it needs.
 */
package com.lanvelio.intercom;

import android.view.MotionEvent;
import android.view.View;

public interface ScreenItem extends AutoCloseable {
    public default void activate() { }
    public default void deactivate() { }

    public default void reset() { }

    public View getView();

    public default void dispatchTouchEvent(MotionEvent ev) { }

    @Override
    public default void close() { }
}
