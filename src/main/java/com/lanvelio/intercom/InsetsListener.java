/*
 * Window insets callback that pads the view by the system bar sizes and then passes the insets on.
 */
package com.lanvelio.intercom;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies the system bar insets as padding; kind tells the users apart.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Each kind runs the same three steps, so every value of kind gives the same padding.
        switch (kind) {
            case 0: {
                // checkNotNullParameter throws NullPointerException naming v when the view is
                // null.
                Intrinsics.checkNotNullParameter(v, "v");
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
                // Padding is replaced rather than added to, so any padding set earlier on v is
                // overwritten by the inset sizes.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(v, "v");
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(v, "v");
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                break;
            }
        }
        // The insets are returned unchanged, so they are not consumed and remain available to
        // other handlers.
        return insets;
    }

    public final int kind;
}
