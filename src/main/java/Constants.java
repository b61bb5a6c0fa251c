/**
 * Holds process-wide settings and fixed lookup tables as static members. The int fields and the
 * enabled flag can be changed by any class and have no reset here. Each table is a final
 * reference, but its elements and rows can still be written in place. The tables differ in length
 * and are not linked to one another in this class.
 */
public class Constants
{
	/**
	 * Always returns false, so any code guarded by a call to it never runs.
	 */
	public static final boolean isDebug() { return false; }

    public static boolean enabled = true;

    /**
     * These five counters start at zero and keep their values across calls until some other class
     * assigns them.
     */
    public static int mode = 0;
    public static int cursor = 0;
    public static int state = 0;
    public static int phase = 0;
    public static int timer = 0;

    /**
     * Nineteen rows of two ints each, so valid row indexes run from 0 to 18.
     */
    public static final int sizeTable[][] =
    {
        {2, 4},
        {2, 3},
        {2, 2},
        {4, 4},
        {4, 4},
        {6, 3},
        {3, 6},
        {2, 6},
        {3, 4},
        {3, 2},
        {3, 2},
        {3, 5},
        {2, 5},
        {4, 2},
        {3, 6},
        {2, 6},
        {4, 2},
        {3, 6},
        {2, 6},
    };
    
    /**
     * Forty-four ids, split by blank lines into seven groups.
     */
    public static final int spriteIds[] =
    {
        147,
        143,
        144,
        145,
        146,
        
        161,
        160,
        159,
        158,
        157,
        156,
        155,
        154,
        153,
        152,
        151,
        150,
        149,
        148,

        268,
        269,
        270,
        271,
        272,
        
        244,
        245,
        264,
        265,
        266,

        261,
        262,
        263,
        
        259,
        258,
        260,

        249,
        250,
        251,
        252,
        253,
        254,
        255,
        256,
        257,
    };

    public static final int itemIds[] =
    {
        216,
        217,
        218,
        219,
        220,
        221,
        222,
        223,
        224,
        225,
        226,
        227,
        228,
        203,
        204,
        205,
        206,
        207,
        208,
        209,
        210,
        211,
        212,
        213,
        214,
        215,
    };

    /**
     * Twenty-five pairs. The first value is zero in the first eleven rows and nonzero after that,
     * and the second value repeats within each later group.
     */
    public final static int frameRefs[][] =
    {
        {0, 242},
        {0, 274},
        {0, 275},
        {0, 276},
        {0, 277},
        {0, 278},
        {0, 279},
        {0, 280},
        {0, 281},
        {0, 282},
        {0, 273},

        {0x01000302, 243},
        {0x01010302, 243},
        {0x01020302, 243},
        {0x01030302, 243},
        {0x01040302, 243},
        {0x01050302, 243},

        {0x01000203, 240},
        {0x01010203, 240},
        {0x01020203, 240},
        {0x01030203, 240},
        {0x01040203, 240},
        {0x01050203, 240},

        {0x01000102, 241},
        {0x01010102, 241},
    };

    /**
     * Twenty-five entries, with -1 at indexes 11 through 16, so those entries can't be used
     * directly as array indexes.
     */
    public static final int indexTable[] =            
    { 0, 0, 0, 0, 0, 23, 23, 20, 24, 24, 10, -1,
                 -1, -1, -1, -1, -1,
                 17, 18, 19, 20, 21, 22, 23, 24 };

    /**
     * Forty-five entries, with -1 at indexes 20 to 29 and 33 to 35.
     */
    public static final int typeTable[] =
    {
        0, 1, 2, 3, 4, 5, 14, 15, 14, 15, 10, 10,
        14, 15, 10, 14, 15, 10, 14, 15,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        29, 29, 29, -1, -1, -1,
        36, 36, 35, 36, 35, 35, 36, 35, 35
    };

}
