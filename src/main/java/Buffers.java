/**
 * Static int arrays with an index; reset zeroes index and leaves the array contents as they are.
 */
public class Buffers {

    private static int[] buffer = new int[23];
    private static int[][] table = new int[23][4];
    private static int index;

    public static void reset() {
        index = 0;
    }
}
