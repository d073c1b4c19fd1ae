package Effects;

/** Implements useful Lookup Tables for calculations that would be too 
 * slow otherwise.
 */
public class LookupTables {

    /** Toggle the use of these tables. */
    private boolean enabled = true;

    /** Largest channel value covered by the tables. */
    private int maxChannel = 255;

    /** Lookup Table for all squared numbers between -maxChannel and 
     * +maxChannel. */
    private int[] squares;

    /** Fixed scale value. */
    private int scale = 266817;

    /** Number of levels and the matching powers of two. */
    private int levels = 8;
    private int[] powers;
    
    /** Fill the lookup tables. */
    public LookupTables() {
        // Fill Lookup Table of squares
        squares = new int[2 * maxChannel + 1];
        // Index is offset by maxChannel so negative inputs map to valid slots: squares[-3 + 255] =
        // 9.
        for (int i = -maxChannel; i <= maxChannel; i++)
            squares[i + maxChannel] = i * i;

        // Fill Lookup Table of powers of two, from 2^15 downwards
        powers = new int[levels + 1];
        // Fills powers[0..8] with 32768 down to 128.
        for (int i = 0; i < levels + 1; i++)
            powers[i] = 1 << (15 - i);
    }
    
    static int getLevels(LookupTables tables) { return tables.levels; }
    static int getScale(LookupTables tables) { return tables.scale; }
    static int[] getPowers(LookupTables tables) { return tables.powers; }
    static boolean isEnabled(LookupTables tables) { return tables.enabled; }
    static int getMaxChannel(LookupTables tables) { return tables.maxChannel; }
    static int[] getSquares(LookupTables tables) { return tables.squares; }
}
