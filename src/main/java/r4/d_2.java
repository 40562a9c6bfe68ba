package r4;

/**
 * Zero point of Kotlin's monotonic time source. Readings and marks are System.nanoTime() minus
 * this value.
 */
public final class d_2 {
    public static final long a = System.nanoTime();

    private d_2() {
    }
}
