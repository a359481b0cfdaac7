/*
 * Maps int keys to objects in two parallel arrays: keys in c_3 and values in d, with e counting
 * the used slots. A value equal to the shared sentinel a counts as removed. While flag b is set,
 * each size or index read first compacts the arrays through d(). clone() gives the copy its own
 * arrays, b() empties the map, and toString() prints the entries in slot order.
 */
package android.support.v4.b;

public final class n implements Cloneable {
    private static final Object a = new Object();

    private boolean  b = false;
    private int[]    c_3;
    private Object[] d;
    private int      e;

    @Override
    public final Object clone() {
        return c();
    }

    /**
     * Both arrays start at the capacity from c.a(), which is 13 slots, with no entries.
     */
    private n(final byte ignore) {
        final int initialCapacity = c.a();
        this.c_3 = new int[initialCapacity];
        this.d = new Object[initialCapacity];
        this.e = 0;
    }

    public n() {
        this((byte) 0);
    }

    private n c() {
        n result = null;
        try {
            // super.clone() copies fields shallowly, so both arrays are cloned to stop the copy
            // writing into the original's slots. The elements themselves are still shared.
            result = (n) super.clone();

            result.c_3 = c_3.clone();
            result.d = d.clone();
        } catch (final CloneNotSupportedException cnse) {
            // should never happen
        }
        return result;
    }

    // Removes entries marked as deleted and packs the remaining ones to the front.
    private void d() {
        final int n = e;
        final int[] k = c_3;
        final Object[] v = d;

        // o is the next write slot. For example, values {x, sentinel, y} compact to {x, y, null}
        // with e = 2.
        int o = 0;
        for (int i = 0; i < n; i++) {
            final Object val = v[i];

            if (val != a) {
                if (i != o) {
                    k[o] = k[i];
                    v[o] = val;

                    // Clears the vacated slot so it keeps no stale reference.
                    v[i] = null;
                }

                o++;
            }
        }

        b = false;
        e = o;
    }

    public final int a() {
        if (b) {
            d();
        }

        return e;
    }

    public final int a(final int index) {
        if (b) {
            d();
        }

        return c_3[index];
    }

    public final Object b(final int index) {
        if (b) {
            d();
        }

        return d[index];
    }

    /**
     * Nulls only the first e value slots. The keys stay in place because e = 0 hides them.
     */
    public final void b() {
        final int n = e;
        final Object[] v = d;

        for (int i = 0; i < n; i++) {
            v[i] = null;
        }

        e = 0;
        b = false;
    }

    @Override
    public final String toString() {
        if (a() <= 0) {
            return "{}";
        }

        // The size is only a starting guess of 28 characters per entry.
        final StringBuilder buffer = new StringBuilder(e * 28);
        buffer.append('{');
        for (int i = 0; i < e; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            final int key = a(i);
            buffer.append(key);
            buffer.append('=');

            final Object value = b(i);
            // Appending a map that holds itself would call this toString again without end, so a
            // marker is printed instead.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
