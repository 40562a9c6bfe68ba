package k0;

import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

/**
 * Kotlin Duration conversions that Java cannot call, on the raw encoded long: value shl 1 with the
 * unit in bit 0 (0 = nanoseconds, 1 = milliseconds).
 */
public final class b_2 {
    private static final long MAX_NANOS = Long.MAX_VALUE / 2 / 1000000 * 1000000 - 1;
    private static final long MAX_MILLIS = Long.MAX_VALUE / 2;

    private b_2() {
    }

    // convertDurationUnit: TimeUnit conversion, saturating at Long.MIN_VALUE and Long.MAX_VALUE.
    public static long q(long value, DurationUnit src, DurationUnit dst) {
        return DurationUnitKt.toTimeUnit(dst).convert(value, DurationUnitKt.toTimeUnit(src));
    }

    // convertDurationUnitOverflow: on the JVM the same saturating conversion.
    public static long r(long value, DurationUnit src, DurationUnit dst) {
        return q(value, src, dst);
    }

    // Long.toDuration(unit): nanoseconds when within MAX_NANOS, else clamped milliseconds.
    public static long i0(long value, DurationUnit unit) {
        long maxInUnit = r(MAX_NANOS, DurationUnit.NANOSECONDS, unit);
        if (-maxInUnit <= value && value <= maxInUnit) {
            return r(value, unit, DurationUnit.NANOSECONDS) << 1;
        }
        return w(m(q(value, unit, DurationUnit.MILLISECONDS)));
    }

    // durationOfMillis
    public static long w(long millis) {
        return (millis << 1) + 1;
    }

    // millis.coerceIn(-MAX_MILLIS, MAX_MILLIS)
    public static long m(long millis) {
        return Math.max(-MAX_MILLIS, Math.min(MAX_MILLIS, millis));
    }
}
