/*
 * Runs one of several jobs chosen by kind against target, so one Runnable class can be posted for
 * different work. Kind 0 clears a client's pending flag, kind 1 shows a server view's service name
 * in its status view, kind 2 pops the top screen of MainActivity and shows the one below, and any
 * other kind sweeps AudioStreamManager's decoders. The sweep measures each player's idle time with
 * Kotlin's encoded duration arithmetic written out inline. It then closes and drops players idle
 * more than 800 ms, logs each drop, and reposts itself every 500 ms while decoders remain.
 */
package com.lanvelio.intercom;

import android.util.Log;

import kotlin.jdk7.AutoCloseableKt;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

public final class ActionRunnable implements Runnable {
    /**
     * kind picks the branch in run, and target must be of the type that branch casts to, or run
     * throws ClassCastException.
     */
    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                var client = (IntercomService.Client)target;
                client.pending = false;
                break;
            }
            // ServerTaskRunnable's default path posts this kind once startServer() has returned.
            case 1: {
                var server = (IntercomService.Server)target;
                var view = (ServerView)server.viewHolder.view;
                view.statusView.setText(view.serviceName);
                break;
            }
            case 2: {
                var activity = (MainActivity)target;
                var rootLayout = activity.contentGroup;
                var items = activity.screens;
                int size = items.size();

                // Nothing happens when the layout is not yet set or the screen stack is empty.
                if (rootLayout != null && size != 0) {
                    var oldItem = items.remove(size - 1);

                    // All child views are removed before the old screen is torn down, so its view
                    // is already detached when deactivate and close run.
                    rootLayout.removeViews(0, rootLayout.getChildCount());
                    //close the item even if deactivation fails, keeping the original error
                    try {
                        oldItem.deactivate();
                    } catch (Throwable t) {
                        AutoCloseableKt.closeFinally(oldItem, t);
                        throw t;
                    }
                    // On success the screen is closed with no pending cause, so an exception from
                    // close propagates as is.
                    AutoCloseableKt.closeFinally(oldItem, null);

                    // size - 1 is the new stack size; when screens remain, the new top at index
                    // size - 2 is activated before its view is attached. Example: with 3 screens,
                    // index 2 is removed and index 1 is shown.
                    if (size - 1 != 0) {
                        var newItem = items.get(size - 2);
                        newItem.activate();

                        rootLayout.addView(newItem.getView());
                    }
                }
                break;
            }
            default: {
                var m = (AudioStreamManager)target;
                long now = System.nanoTime();
                // nanos is the current System.nanoTime reading taken relative to r4.d_2.a, and it
                // is compared directly with each player's clockOffset.
                long nanos = now - r4.d_2.a;

                var decoders = m.decoders;
                var i = decoders.entrySet().iterator();
                for(; i.hasNext(); ) {
                    var e = i.next();
                    var player = e.getValue();
                    long mark = player.clockOffset;
                    var nanoUnit = DurationUnit.NANOSECONDS;

                    //time elapsed since the player's mark, as an encoded duration
                    long elapsed;
                    // (x - 1 | 1) == Long.MAX_VALUE holds only when x is Long.MAX_VALUE or
                    // Long.MIN_VALUE, since Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE. Equal
                    // saturated readings give zero; otherwise the result takes the sign opposite
                    // to mark.
                    if ((mark - 1L | 1L) == Long.MAX_VALUE) {
                        if (nanos == mark) {
                            elapsed = 0L;
                        } else {
                            long infinite = mark < 0L ? r4.a_2.g : r4.a_2.f;
                            // Negates an encoded duration: the value in the upper bits is negated
                            // and the low unit bit is kept.
                            elapsed = (-(infinite >> 1) << 1) + ((int) infinite & 1);
                        }
                    } else if ((nanos - 1L | 1L) == Long.MAX_VALUE) {
                        // A saturated nanos yields a duration chosen by its own sign.
                        elapsed = nanos < 0L ? r4.a_2.g : r4.a_2.f;
                    } else {
                        long diff = nanos - mark;
                        //the subtraction overflowed
                        if (((diff ^ nanos) & ~(diff ^ mark)) < 0L) {
                            var millisUnit = DurationUnit.MILLISECONDS;
                            if (nanoUnit.compareTo(millisUnit) < 0) {
                                // The overflowed difference is split into whole milliseconds and a
                                // sub-millisecond rest; unitsPerMilli is 1,000,000, so each part
                                // fits and is converted on its own before the two are summed.
                                long unitsPerMilli = DurationUnitKt.convertDurationUnit(1L, millisUnit, nanoUnit);
                                long millisDiff = nanos / unitsPerMilli - mark / unitsPerMilli;
                                long remainderDiff = nanos % unitsPerMilli - mark % unitsPerMilli;
                                long millisDuration = DurationKt.toDuration(millisDiff, millisUnit);
                                elapsed = DurationKt.toDuration(remainderDiff, nanoUnit);
                                if (r4.a_2.c(millisDuration)) {
                                    if (r4.a_2.c(elapsed) && (elapsed ^ millisDuration) < 0L) {
                                        throw new IllegalArgumentException("Summing infinite durations of different signs yields an undefined result.");
                                    }
                                    elapsed = millisDuration;
                                } else if (!r4.a_2.c(elapsed)) {
                                    // The low bit of each encoded duration is its unit flag: 0
                                    // means the upper bits count nanoseconds and 1 means
                                    // milliseconds, as the formatting below reads them.
                                    int unitFlag = (int) millisDuration & 1;
                                    if (unitFlag == ((int) elapsed & 1)) {
                                        long sum = (millisDuration >> 1) + (elapsed >> 1);
                                        if (unitFlag == 0) {
                                            // A nanosecond sum stays in nanoseconds only inside
                                            // this range; beyond it, it becomes whole
                                            // milliseconds, e.g. 5,000,000,000,000,000,000 ns
                                            // becomes 5,000,000,000,000 ms.
                                            if (-4611686018426999999L <= sum && sum < 4611686018427000000L) {
                                                elapsed = sum << 1;
                                            } else {
                                                elapsed = DurationKt.toDuration(sum / 1000000, millisUnit);
                                            }
                                        } else if (-4611686018426L <= sum && sum < 4611686018427L) {
                                            // Millisecond sums small enough to be exact in
                                            // nanoseconds are stored as nanoseconds: 4,000 ms
                                            // becomes 4,000,000,000 ns shifted left, with flag 0.
                                            elapsed = sum * 1000000 << 1;
                                        } else {
                                            elapsed = DurationKt.toDuration(sum, millisUnit);
                                        }
                                    } else if (unitFlag == 1) {
                                        elapsed = r4.a_2.a(millisDuration >> 1, elapsed >> 1);
                                    } else {
                                        elapsed = r4.a_2.a(elapsed >> 1, millisDuration >> 1);
                                    }
                                }
                            } else {
                                long infinite = diff < 0L ? r4.a_2.g : r4.a_2.f;
                                elapsed = ((int) infinite & 1) + (-(infinite >> 1) << 1);
                            }
                        } else {
                            elapsed = DurationKt.toDuration(diff, nanoUnit);
                        }
                    }

                    //inactivity threshold of 800 ms
                    var millisUnit = DurationUnit.MILLISECONDS;
                    var secondsUnit = DurationUnit.SECONDS;
                    long threshold;
                    if (millisUnit.compareTo(secondsUnit) <= 0) {
                        // 800 ms becomes 800,000,000 ns shifted left once, so threshold is the
                        // nanosecond encoding with unit flag 0.
                        threshold = DurationUnitKt.convertDurationUnitOverflow(800, millisUnit, nanoUnit) << 1;
                    } else {
                        threshold = DurationKt.toDuration(800L, millisUnit);
                    }

                    long signBits = elapsed ^ threshold;
                    int comparison;
                    // When both share a sign but differ in unit flag, the flag decides, the
                    // millisecond one counting as larger in magnitude and the result negated for
                    // negatives; otherwise the encoded longs compare directly. Example: 1.2 s
                    // encodes as 2,400,000,000 against 1,600,000,000, giving 1.
                    if (signBits >= 0L && ((int) signBits & 1) != 0) {
                        comparison = ((int) elapsed & 1) - ((int) threshold & 1);
                        if (elapsed < 0L) {
                            comparison = -comparison;
                        }
                    } else if (elapsed < threshold) {
                        comparison = -1;
                    } else if (elapsed == threshold) {
                        comparison = 0;
                    } else {
                        comparison = 1;
                    }

                    // Only strictly more than 800 ms stops a player; exactly 800 ms is kept for a
                    // later sweep.
                    if (comparison > 0) {
                        player.close();
                        // Removing through the iterator keeps the traversal of decoders valid; the
                        // player is closed before its entry is dropped.
                        i.remove();
                        String tag = m.getClass().getSimpleName();

                        //human readable form of the elapsed duration
                        String elapsedText;
                        if (elapsed == 0L) {
                            elapsedText = "0s";
                        } else if (elapsed == r4.a_2.f) {
                            elapsedText = "Infinity";
                        } else if (elapsed == r4.a_2.g) {
                            elapsedText = "-Infinity";
                        } else {
                            boolean negative = elapsed < 0L;
                            StringBuilder builder = new StringBuilder();
                            if (negative) {
                                builder.append('-');
                            }
                            long magnitude = elapsed;
                            if (magnitude < 0L) {
                                // A negative duration is formatted from its negated encoding,
                                // since the minus sign is already written.
                                magnitude = (-(magnitude >> 1) << 1) + ((int) magnitude & 1);
                            }
                            long days = r4.a_2.d(magnitude, DurationUnit.DAYS);
                            int hours = r4.a_2.c(magnitude) ? 0 : (int) (r4.a_2.d(magnitude, DurationUnit.HOURS) % 24);
                            int minutes = r4.a_2.c(magnitude) ? 0 : (int) (r4.a_2.d(magnitude, DurationUnit.MINUTES) % 60);
                            int seconds = r4.a_2.c(magnitude) ? 0 : (int) (r4.a_2.d(magnitude, secondsUnit) % 60);
                            int nanoseconds;
                            if (r4.a_2.c(magnitude)) {
                                nanoseconds = 0;
                            } else if (((int) magnitude & 1) == 1) {
                                // A millisecond-flagged value keeps only its sub-second
                                // milliseconds, scaled to nanoseconds; a nanosecond-flagged value
                                // keeps its sub-second nanoseconds.
                                nanoseconds = (int) (1000000 * ((magnitude >> 1) % 1000));
                            } else {
                                nanoseconds = (int) ((magnitude >> 1) % 1000000000);
                            }
                            boolean hasDays = days != 0L;
                            boolean hasHours = hours != 0;
                            boolean hasMinutes = minutes != 0;
                            boolean hasSeconds = seconds != 0 || nanoseconds != 0;

                            int components = 0;
                            if (hasDays) {
                                builder.append(days);
                                builder.append('d');
                                components = 1;
                            }
                            // Hours and minutes are also written as zero when a larger part
                            // precedes a nonzero smaller one, so 1 day and 5 seconds lists 1d 0h
                            // 0m before the seconds.
                            if (hasHours || hasDays && (hasMinutes || hasSeconds)) {
                                if (components++ > 0) {
                                    builder.append(' ');
                                }
                                builder.append(hours);
                                builder.append('h');
                            }
                            if (hasMinutes || hasSeconds && (hasHours || hasDays)) {
                                if (components++ > 0) {
                                    builder.append(' ');
                                }
                                builder.append(minutes);
                                builder.append('m');
                            }
                            if (hasSeconds) {
                                if (components++ > 0) {
                                    builder.append(' ');
                                }
                                // A value under one second with no larger part is shown in ms, us
                                // or ns rather than fractional seconds, e.g. 250,000 ns takes the
                                // us branch.
                                if (seconds == 0 && !hasDays && !hasHours && !hasMinutes) {
                                    if (nanoseconds >= 1000000) {
                                        r4.a_2.b(builder, nanoseconds / 1000000, nanoseconds % 1000000, 6, "ms");
                                    } else if (nanoseconds >= 1000) {
                                        r4.a_2.b(builder, nanoseconds / 1000, nanoseconds % 1000, 3, "us");
                                    } else {
                                        builder.append(nanoseconds);
                                        builder.append("ns");
                                    }
                                } else {
                                    r4.a_2.b(builder, seconds, nanoseconds, 9, "s");
                                }
                            }
                            // A negative value with more than one part gets parentheses right
                            // after the minus sign, so the sign covers every part.
                            if (negative && components > 1) {
                                builder.insert(1, '(').append(')');
                            }
                            elapsedText = builder.toString();
                        }
                        Log.w(tag, "client inactive " + elapsedText + " - stopping playback");
                    }
                }
                // The sweep reposts itself on the manager's handler every 500 ms while any decoder
                // remains; kind 3 reaches this default branch, and an empty decoders map ends the
                // cycle.
                if (!decoders.isEmpty()) {
                    m.handler.postDelayed(new ActionRunnable(3, m), 500);
                }
                break;
            }
        }

    }

    /**
     * 0, 1 and 2 pick their own branches; any other value runs the decoder sweep.
     */
    public final int kind;
    public final Object target;
}
