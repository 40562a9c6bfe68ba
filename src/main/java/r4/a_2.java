package r4;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;
import kotlin.time.DurationUnitKt;

/**
 * Kotlin Duration members that Java cannot call, on the raw encoded long: value shl 1 with the unit
 * in bit 0 (0 = nanoseconds, 1 = milliseconds).
 */
public final class a_2 {
    private static final long MAX_NANOS_IN_MILLIS = DurationKt.MAX_NANOS / DurationKt.NANOS_IN_MILLIS;

    // Duration.INFINITE: MAX_MILLIS in milliseconds
    public static final long f = (DurationKt.MAX_MILLIS << 1) + 1;
    // Duration.NEG_INFINITE: -MAX_MILLIS in milliseconds
    public static final long g = (-DurationKt.MAX_MILLIS << 1) + 1;

    private a_2() {
    }

    // isInfinite
    public static boolean c(long raw) {
        return raw == f || raw == g;
    }

    // toLong(unit): infinities map to Long.MAX_VALUE and Long.MIN_VALUE
    public static long d(long raw, DurationUnit unit) {
        if (raw == f) {
            return Long.MAX_VALUE;
        }
        if (raw == g) {
            return Long.MIN_VALUE;
        }
        DurationUnit storageUnit = ((int) raw & 1) == 0 ? DurationUnit.NANOSECONDS : DurationUnit.MILLISECONDS;
        return DurationUnitKt.convertDurationUnit(raw >> 1, storageUnit, unit);
    }

    // addValuesMixedRanges: sum of a millisecond value and a nanosecond value
    public static long a(long thisMillis, long otherNanos) {
        long otherMillis = otherNanos / DurationKt.NANOS_IN_MILLIS;
        long resultMillis = thisMillis + otherMillis;
        if (-MAX_NANOS_IN_MILLIS <= resultMillis && resultMillis <= MAX_NANOS_IN_MILLIS) {
            return (resultMillis * DurationKt.NANOS_IN_MILLIS + (otherNanos - otherMillis * DurationKt.NANOS_IN_MILLIS)) << 1;
        }
        return DurationKt.toDuration(resultMillis, DurationUnit.MILLISECONDS);
    }

    // appendFractional with isoZeroes = false: up to 2 significant fraction digits are kept as
    // they are, longer fractions are padded to a multiple of 3 digits.
    public static void b(StringBuilder builder, int whole, int fractional, int fractionalSize, String unit) {
        builder.append(whole);
        if (fractional != 0) {
            builder.append('.');
            String digits = String.valueOf(fractional);
            StringBuilder fraction = new StringBuilder();
            for (int i = digits.length(); i < fractionalSize; i++) {
                fraction.append('0');
            }
            fraction.append(digits);
            int nonZeroDigits = fraction.length();
            while (nonZeroDigits > 0 && fraction.charAt(nonZeroDigits - 1) == '0') {
                nonZeroDigits--;
            }
            builder.append(fraction, 0, nonZeroDigits < 3 ? nonZeroDigits : (nonZeroDigits + 2) / 3 * 3);
        }
        builder.append(unit);
    }
}
