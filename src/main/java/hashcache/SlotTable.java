/*
 * Lays out an int array in four-int entries across primary, secondary and tertiary regions,
 * followed by a spill region, and reports how many entries each region holds. The constructor
 * rounds the requested size up to a power of two of at least 16 and builds a TableState of that
 * size. It then copies the state's slots and region limits into fields, which the count methods
 * and toString read. An entry counts as occupied when its fourth int is non-zero.
 */
package hashcache;

import java.util.concurrent.atomic.AtomicReference;

public final class SlotTable {

    private final AtomicReference tableRef;

    private final int seed;
    private boolean seedEnabled;
    private final boolean shrinkable;
    private int primaryLimit; // primary region boundary
    private int secondaryLimit; // secondary region boundary
    private int[] slots;    // slot array for all regions
    private int hashSize; // hash area size
    private int size; // current load
    private int spillEnd; // end of spill region
    private final SlotTable parent = null;

    private SlotTable(int n, boolean autoSize,int seed, boolean useMutationStamp) {
        this.seed = seed;
        this.seedEnabled = autoSize;
        this.shrinkable = useMutationStamp;
        int capacity = 16;
        // (n - 1 & n) parses as (n - 1) & n and is zero only for powers of two. So 10 gives 16, 64
        // stays 64, and 100 (99 & 100 = 96) doubles 16, 32, 64, 128.
        if (n < capacity) {
            capacity = 16;
        } else if ((n - 1 & n) != 0) {
            while (capacity < n) {
                capacity <<= 1;
            }
        } else {
            capacity = n;
        }

        tableRef = new AtomicReference<>(TableState.create(capacity));
        // The statistics read these: 4-int entries, hashSize primary, hashSize/2 secondary and
        // hashSize/4 tertiary ones, then the spill region.
        hashSize = capacity;
        // This is the same array the new TableState holds, not a copy.
        slots = ((TableState) tableRef.get()).slots;
        primaryLimit = hashSize << 2;
        secondaryLimit = primaryLimit + (hashSize << 1);
        spillEnd = spillCapacity();
    }
    private static final class TableState {
        final public int hashSize;
        final public int used;
        final public int shift;
        final public int[] slots;
        final public String[] keys;
        final public int threshold;
        final public int slotCount;

        public TableState(int hashSize, int used, int shift, int[] slots, String[] keys, int threshold, int slotCount) {
            this.hashSize = hashSize;
            this.used = used;
            this.shift = shift;
            this.slots = slots;
            this.keys = keys;
            this.threshold = threshold;
            this.slotCount = slotCount;
        }

        public static TableState create(int hashSize) {
            // hashSize 64 gives 512 ints, 128 keys and a threshold of 448.
            int total = hashSize << 3; // start with 8x total slots
            int shift = shiftFor(hashSize);
            int[] slots = new int[total];
            String[] keys = new String[hashSize << 1];
            int threshold = total - hashSize; // 7/8 of the total
            return new TableState(hashSize, 0, shift, slots, keys, threshold, total);
        }
    }
    static int shiftFor(int hashSize) {
        // Buckets hashSize/4: below 64 gives 4, up to 256 gives 5, up to 1024 gives 6, and larger
        // gives 7. So 64 gives 4 and 4096 gives 6.
        int tempShift = (hashSize >> 2);
        if (tempShift < 64) {
            return 4;
        }
        if (tempShift <= 256) {
            return 5;
        }
        if (tempShift <= 1024) {
            return 6;
        }

        return 7;
    }

    private final int spillCapacity() {
        // 7 × hashSize is the int index where spill starts, just past the primary (4×), secondary
        // (2×) and tertiary (1×) regions; 64 gives 448.
        return (hashSize << 3) - hashSize;
    }

    public static SlotTable create() {
        // Uses the same odd, clock-derived seed as IdentityCache.create; createWithSeed fixes the
        // size at 64.
        long currentTimeMillis = System.currentTimeMillis();
        int highBits = (int) (currentTimeMillis >>> 32);
        int lowBits = (int) currentTimeMillis;
        return SlotTable.createWithSeed((lowBits + highBits) | 1);
    }


    protected static SlotTable createWithSeed(int seed) {
        return new SlotTable(64,true,seed,true)    ;
    }



    public int countPrimary() {
        // Starting at 3 and stepping by 4 reads only each entry's fourth int: hashSize 64 checks
        // 64 entries, up to index 255.
        int i = 3;
        int c = 0;
        while (i < primaryLimit) {
            if (slots[i] != 0) {
                c++;
            }
            i += 4;
        }
        return c;
    }

    public int countSecondary() {
        int i = primaryLimit + 3;
        int c = 0;
        while (i < secondaryLimit) {
            if (slots[i] != 0) {
                c++;
            }
            i += 4;
        }
        return c;
    }

    public int countSpill() {
        // Shift binds looser than subtraction, so this is (spillEnd − 7 × hashSize) / 4, which is
        // 0 while spillEnd keeps its constructor value.
        return spillEnd - spillCapacity() >> 2;
    }

    public int countTertiary() {
        int i = secondaryLimit + 3;
        // This region spans hashSize ints, that is hashSize/4 entries, and ends exactly where
        // spill begins.
        int tmp = i + hashSize;
        int c = 0;
        while (i < tmp) {
            if (slots[i] != 0) {
                c++;
            }
            i += 4;
        }
        return c;
    }

    public int countTotal() {
        // Unlike countSpill, which derives from spillEnd, this scans occupancy across the whole 8
        // × hashSize array.
        int i = 3;
        int c = 0;
        while (i < hashSize << 3) {
            if (slots[i] != 0) {
                c++;
            }
            i += 4;
        }
        return c;
    }

    @Override
    public String toString() {
        int countPrimary = countPrimary();
        int countSecondary = countSecondary();
        int countTertiary = countTertiary();
        int countSpill = countSpill();
        int countTotal = countTotal();
        String className = SlotTable.class.getName();
        // Shows the four region counts, their sum and countTotal side by side; size is printed
        // from its field as it stands.
        return String.format("[%s: size=%d, hashSize=%d, %d/%d/%d/%d pri/sec/ter/spill (=%s), total:%d]", className, size, hashSize, countPrimary, countSecondary, countTertiary, countSpill, countPrimary + countSecondary + countTertiary + countSpill, countTotal);
    }

}
