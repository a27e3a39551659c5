/*
 * Sets up a seeded cache whose state is an AtomicReference to an immutable Segment of key and
 * value arrays. create takes a seed from the clock, and the constructor starts with an empty
 * segment of 64 key slots.
 */
package hashcache;

import java.util.concurrent.atomic.AtomicReference;

public final class IdentityCache {
    private final AtomicReference table;
    private final IdentityCache parent = null;
    private final int seed;
    private boolean dirty;
    private boolean active;
    private int counter;
    private final int noneMarker;
    private IdentityCache(int n) {
            this.seed = n;

            this.dirty = true;
            this.active = false;
            this.noneMarker = -1;
            this.counter = 0;
            table = new AtomicReference<>(Segment.create(64));

    }



    public static IdentityCache create() {
        // The high and low 32-bit halves of the clock are added and then ORed with 1, so the seed
        // is always odd: halves 1 and 4 give 5.
        long currentTimeMillis = System.currentTimeMillis();
        int highBits = (int) (currentTimeMillis >>> 32);
        int lowBits = (int) currentTimeMillis;
        return createWithSeed((lowBits + highBits) | 1);
    }

    protected static IdentityCache createWithSeed(int seed) {
        return new IdentityCache(seed);
    }


    static abstract class Placeholder {

    }

    private static final class Segment {
        final int capacity;
        final int used;
        final String[] keys;
        final Placeholder[] values;

        public Segment(int capacity, int used, String[] keys, Placeholder[] values) {
            this.capacity = capacity;
            this.used = used;
            this.keys = keys;
            this.values = values;
        }

        public static Segment create(int hashSize) {
            String[] keys = new String[hashSize];
            // Values get half as many slots as keys, so 64 keys give 32 values, and both counts
            // start at 0.
            Placeholder[] values = new Placeholder[hashSize >> 1];
            return new Segment(0, 0, keys, values);
        }
    }
}
