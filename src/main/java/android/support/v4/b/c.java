/*
 * Array helpers: empty array constants, a fixed capacity of 13, equality that tolerates nulls, and
 * a binary search over the sorted first limit entries of an int array.
 */
package android.support.v4.b;

final class c {
    static final int[]    a = new int[0];
    static final long[]   b = new long[0];
    static final Object[] c = new Object[0];

    public static int a() {
        return 13;
    }

    public static boolean a(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }

    // Binary search over the first limit entries; returns the bitwise complement of the insertion point when absent.
    static int a(final int[] array, final int limit, final int search) {
        int lo = 0;
        int hi = limit - 1;

        while (lo <= hi) {
            // The shift binds looser than the plus, so the sum is shifted without sign. For
            // example, searching 6 in {2,4,6} probes index 1, moves lo to 2, then returns 2.
            final int mid = lo + hi >>> 1;
            final int midval = array[mid];

            if (midval < search) {
                lo = mid + 1;
            } else if (midval > search) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }

        return ~lo;
    }
}
