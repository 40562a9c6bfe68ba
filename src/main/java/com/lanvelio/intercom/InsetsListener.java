package com.lanvelio.intercom;

import android.view.View;

import o0.s1_2;

/**
 * One class serves three listener interfaces, with kind choosing the behaviour.
 */
public final class InsetsListener implements o0.n_2, q1.k_2, q2.z_2 {

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public s1_2 d(View v, s1_2 insets) {
        // Every kind applies the same padding from the insets. The insets are returned unchanged,
        // so child views still receive them.
        switch (kind) {
            case 0: {
                j4.h_2.e(v, "v");
                g0.c_2 bars = insets.a.f(519);
                j4.h_2.d(bars, "getInsets(...)");
                v.setPadding(bars.a, bars.b, bars.c, bars.d);
                break;
            }
            case 1: {
                j4.h_2.e(v, "v");
                g0.c_2 bars = insets.a.f(519);
                j4.h_2.d(bars, "getInsets(...)");
                v.setPadding(bars.a, bars.b, bars.c, bars.d);
                break;
            }
            default: {
                j4.h_2.e(v, "v");
                g0.c_2 bars = insets.a.f(519);
                j4.h_2.d(bars, "getInsets(...)");
                v.setPadding(bars.a, bars.b, bars.c, bars.d);
                break;
            }
        }
        return insets;
    }

    @Override
    public void a(q1.j_2 receiver, q1.l_2 value) {
        // Kinds 5 to 8 pick the receiver method. Any other kind calls e().
        switch (kind) {
            case 5:
                receiver.g(value);
                break;
            case 6:
                receiver.a(value);
                break;
            case 7:
                receiver.f(value);
                break;
            case 8:
                receiver.c();
                break;
            default:
                receiver.e();
                break;
        }
    }

    public final int kind;
}
