package Effects;

/** An effect's parameters: for each one its lowest, highest and current value. */
final class Amount {
    int[] min;
    int[] max;
    int[] cur;

    Amount(int min, int max, int cur) {
        this(new int[] { min }, new int[] { max }, new int[] { cur });
    }

    /**
     * The arrays are kept, not copied; index i of each array describes parameter i.
     */
    Amount(int[] min, int[] max, int[] cur) {
        this.min = min;
        this.max = max;
        this.cur = cur;
    }
}
