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
            // A 64-key segment gets half as many value cells, 32.
            table = new AtomicReference<>(Segment.create(64));

    }



    public static IdentityCache create() {
        long currentTimeMillis = System.currentTimeMillis();
        int tempInt = (int) (currentTimeMillis >>> 32); // high 32 bits
        int tempInt1 = (int) currentTimeMillis; // low 32 bits
        // Same seed derivation as SlotTable.create: the high and low clock halves are summed and
        // OR 1 keeps the seed odd.
        return createWithSeed((tempInt1 + tempInt) | 1);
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

        public Segment(int cap, int u, String[] kys, Placeholder[] vals) {
            this.capacity = cap;
            this.used = u;
            this.keys = kys;
            this.values = vals;
        }

        public static Segment create(int hashSize) {
            String[] ks = new String[hashSize];
            // The value array is half the key array, so 64 keys give 32 values.
            int vh = hashSize >> 1;
            Placeholder[] vals = new Placeholder[vh];
            return new Segment(0, 0, ks, vals);
        }
    }
}
