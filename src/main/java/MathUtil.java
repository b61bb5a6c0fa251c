/*
 * Static integer helpers: a shared linear congruential random source, grid direction tables,
 * fixed-point arithmetic with 13 fractional bits (0x2000 is 1.0), in-place shuffle and quicksort,
 * a phase timer kept in an 8-slot int array, and a two-axis table of sizes with prefix-sum
 * offsets. Timer calls all work on the array from createState, and every table change ends in
 * computePrefix so offsets follow sizes.
 */
import java.util.Random;

public final class MathUtil
{
	/**
	 * Private and written only by nextRandom, it starts at 0, so each run repeats one sequence.
	 */
	private static int seed;
	/**
	 * Paired with dy4: (0,-1), (1,0), (0,1), (-1,0), each a quarter turn from the last; dx8 and
	 * dy8 likewise walk all eight neighbours from (0,-1).
	 */
	public static final int[] dx4 =
	{
		0, 1, 0, -1
	};
	public static final int[] dy4 =
	{
		-1, 0, 1, 0
	};
	public static final int[] dx8 =
	{
		0, 1, 1, 1, 0, -1, -1, -1
	};
	public static final int[] dy8 =
	{
		-1, -1, 0, 1, 1, 1, 0, -1
	};

	private MathUtil()
	{
	}

	public static final int nextRandom(int bound)
	{
		// "+" binds tighter than "&", so the mask applies to the whole update and keeps seed
		// non-negative and below 2^27. A non-negative seed makes "seed % bound" fall in [0, bound)
		// for positive bound; bound == 0 throws ArithmeticException.
		seed = seed * 1103515245 + 12345 & 0x7ffffff;
		return seed % bound;
	}

	public static final int min(int i, int j)
	{
		return i >= j ? j : i;
	}

	public static final int max(int i, int j)
	{
		return i <= j ? j : i;
	}

	public static final int abs(int i)
	{
		return i < 0 ? -i : i;
	}

	public static int mod(int i, int j)
	{
		// Java's % keeps the dividend's sign, so mod(-3, 5) first gets -3 and then shifts it up to
		// 2.
		i %= j;
		if(i < 0)
			return i + j;
		else
			return i;
	}

	public static final int fixedToInt(int i)
	{
		// Truncates toward zero: -0x3000 (-1.5) gives -1, where a plain arithmetic shift would
		// give -2.
		return i >= 0 ? i >> 13 : -(-i >> 13);
	}

	public static final int intToFixed(int i)
	{
		return i >= 0 ? i << 13 : -(-i << 13);
	}

	// Multiplies two fixed-point values with 13 fractional bits.
	public static final int fixedMul(int i, int j)
	{
		if(i == 0 || j == 0)
			return 0;
		boolean negI = false;
		boolean negJ = false;
		if(i < 0)
		{
			negI = true;
			i = -i;
		}
		if(j < 0)
		{
			negJ = true;
			j = -j;
		}
		// Splits each magnitude into integer part and 13-bit fraction and sums four partial
		// products: 1.5 * 2.0 gives 0x4000 + 0x2000 + 0 + 0 = 0x6000, which is 3.0.
		int iHigh = i >> 13;
		i &= 0x1fff;
		int jHigh = j >> 13;
		j &= 0x1fff;
		int result = iHigh * jHigh << 13;
		result += i * jHigh;
		result += iHigh * j;
		result += i * j >> 13;
		if(negI ^ negJ)
			result = -result;
		return result;
	}

	// Divides two fixed-point values with 13 fractional bits.
	public static final int fixedDiv(int i, int j)
	{
		if(i == 0)
			return 0;
		if(j == 0)
			return i >= 0 ? 0x7fffffff : 0x80000001;
		int negI = 0;
		int negJ = 0;
		if(i < 0)
		{
			negI = 1;
			i = -i;
		}
		if(j < 0)
		{
			negJ = 1;
			j = -j;
		}
		int shiftI = 0;
		int shiftJ = 0;
		// shiftI lifts i's top bit to bit 30 for precision and shiftJ strips j's trailing zeros
		// without loss; shifting by 13 minus both counts rescales, so 2.0 / 1.0 gives counts 16
		// and 13, shift -16, and 0x40000000 >> 16 = 0x4000.
		for(; (0x40000000 & i << shiftI) == 0; shiftI++);
		while((1 << shiftJ & j) == 0) 
			shiftJ++;
		int shift = 13 - (shiftJ + shiftI);
		i <<= shiftI;
		int result = i / (j >> shiftJ);
		if(shift > 0)
			result <<= shift;
		else
			result >>= -shift;
		if((negI ^ negJ) == 1)
			result = -result;
		return result;
	}

	public static final int fixedSqrt(int i)
	{
		// Newton steps from (i + 1.0) / 2; '+' binds before '>>', so each step averages root and i
		// / root, taking 4.0 from a guess of 2.5 to about 2.05.
		int root = i + 0x2000 >> 1;
		for(int k = 0; k < 8; k++)
			root = root + fixedDiv(i, root) >> 1;

		return root;
	}

	/**
	 * Moves value toward target by fraction (fixed-point) of the gap plus a constant extra, never
	 * going past target. Example: value=0, target=100, fraction=0x1000 (0.5), extra=5 gives
	 * 50 + 5 = 55.
	 */
	public static final int approach(int value, int target, int fraction, int extra)
	{
		int step = target - value;
		step = fixedMul(step, fraction);
		if(target - value < 0)
		{
			if(step - extra < target - value)
				step = target - value;
			else
				step -= extra;
		} else
		if(step + extra > target - value)
			step = target - value;
		else
			step += extra;
		return value + step;
	}

	public static final void fill(byte array[], byte value)
	{
		for(int i = 0; i < array.length; i++)
			array[i] = value;

	}

	public static final void fill(int array[], int value)
	{
		for(int j = 0; j < array.length; j++)
			array[j] = value;

	}

	public static void shuffle(int array[], Random random)
	{
		shuffleRange(array, random, 0, array.length);
	}

	public static void shuffleRange(int array[], Random random, int from, int to)
	{
		int k = from;
		// Fisher-Yates over the half-open range [from, to). Clearing the sign bit keeps the modulo
		// non-negative.
		for(; k < to - 1; k++)
		{
			int swapIndex = k + (random.nextInt() & 0x7fffffff) % (to - k);
			int tmp = array[k];
			array[k] = array[swapIndex];
			array[swapIndex] = tmp;
		}

	}

	// Sorts keys[first..last] ascending and applies the same swaps to values when given.
	public static final void quickSort(int keys[], int values[], int first, int last)
	{
		// Bounds are inclusive. The first element is the pivot, so already sorted input makes the
		// recursion as deep as the range is long. When values is not null it must cover index last.
		if(first >= last)
			return;
		int left = first + 1;
		int right = last;
		int pivot = keys[first];
		do
		{
			// left stops at the first key above the pivot and right at the first key not above it;
			// when they cross, right is the pivot's final slot.
			for(; left <= last && keys[left] <= pivot; left++)
				;
			for(; right > first && keys[right] > pivot; right--)
				;
			if(left >= right)
				break;
			int tmp = keys[left];
			keys[left] = keys[right];
			keys[right] = tmp;
			if(values != null)
			{
				int tmpValue = values[left];
				values[left] = values[right];
				values[right] = tmpValue;
			}
		} while(true);
		keys[first] = keys[right];
		keys[right] = pivot;
		if(values != null)
		{
			int tmpValue = values[first];
			values[first] = values[right];
			values[right] = tmpValue;
		}
		quickSort(keys, values, first, right - 1);
		quickSort(keys, values, right + 1, last);
	}

	public static final void quickSort(int keys[], int first, int last)
	{
		quickSort(keys, null, first, last);
	}

	public static void clearArray(Object array[])
	{
		for(int i = array.length; i-- > 0;)
			array[i] = null;

	}

	public static int sum(int array[])
	{
		int total = 0;
		for(int j = array.length; j-- > 0;)
			total += array[j];

		return total;
	}

	public static int[] createState(int firstWait, int holdTime, int timePerUnit)
	{
		// Slots: 0 top, 1 base, 2 phase, 3 elapsed, 4 phase length, 5 first wait, 6 hold time, 7
		// time per unit of range.
		int state[] = new int[8];
		state[5] = firstWait;
		state[6] = holdTime;
		state[7] = timePerUnit;
		return state;
	}

	public static void initState(int state[], int base, int top)
	{
		state[0] = top;
		state[1] = base;
		setPhase(state, top <= base ? 0 : 1);
	}

	public static void setIdle(int state[])
	{
		setPhase(state, 0);
	}

	public static void setPhase(int state[], int phase)
	{
		state[2] = phase;
		// Entering a phase zeroes elapsed; phase 1 lasts firstWait, 3 and 5 last holdTime, 2 and 4
		// last range times timePerUnit, and 0 keeps the old length.
		state[3] = 0;
		if(state[2] == 1)
			state[4] = state[5];
		else
		if(state[2] == 3 || state[2] == 5)
			state[4] = state[6];
		else
		if(state[2] != 0)
			state[4] = (state[0] - state[1]) * state[7];
	}

	public static void advance(int state[], int dt)
	{
		state[3] += dt;
		// Phase 0 never advances, excess time is dropped, and 5 leads back to 2, so phase 1 runs
		// once: with firstWait 100 and dt 60, the second call reaches 120 and enters phase 2.
		if(state[2] != 0 && state[3] > state[4])
		{
			int next = state[2] + 1;
			if(next > 5)
				next = 2;
			setPhase(state, next);
		}
	}

	public static int currentValue(int state[])
	{
		// Phase 2 ramps up, 3 holds range, 4 ramps down: with range 10, length 40 and elapsed 20,
		// phases 2 and 4 both give 5.
		int range = state[0] - state[1];
		switch(state[2])
		{
		case 0:
		case 1:
		default:
			return 0;

		case 2:
			return range * state[3] / state[4];

		case 3:
			return range;

		case 4:
			return range - (range * state[3]) / state[4];

		case 5:
			return 0;
		}
	}

	public static int[][] buildTable(int first[], int second[])
	{
		// Row 0 holds both counts and start offsets, rows 1 and 2 the sizes, rows 3 and 4 prefix
		// sums; first {3, 4} from start 0 gives {0, 3, 7}.
		int table[][] =  new int[5][];
		table[0] = (new int[] {
			first.length, second.length, 0, 0
		});
		table[1] = new int[first.length];
		System.arraycopy(first, 0, table[1], 0, first.length);
		table[2] = new int[second.length];
		System.arraycopy(second, 0, table[2], 0, second.length);
		table[3] = new int[first.length + 1];
		table[4] = new int[second.length + 1];
		computePrefix(table);
		return table;
	}
	public static void computePrefix(int table[][])
	{
		for(int i = 0; i < 2; i++)
		{
			int count = table[0][0 + i];
			table[3 + i][0] = table[0][2 + i];
			for(int k = 0; k < count; k++)
				table[3 + i][k + 1] = table[3 + i][k] + table[1 + i][k];

		}

	}

	public static void distribute(int table[][], int axis, int total, int weights[])
	{
		int count = table[0][0 + axis];
		int weightSum = 0;
		// Zero-weight entries keep their size, which is taken out of total; the rest goes to
		// weighted entries.
		for(int index = 0; index < count; index++)
			if(weights[index] == 0)
				total -= table[1 + axis][index];
			else
				weightSum += weights[index];

		for(int index = 0; index < count; index++)
			if(weights[index] > 0)
			{
				// Each share splits what remains by the weight not yet assigned, so leftovers land
				// on the last weighted entry: total 10 over weights {1, 1, 1} gives 3, 3, 4.
				int share = (total * weights[index]) / weightSum;
				weightSum -= weights[index];
				total -= share;
				table[1 + axis][index] = share;
			}

		computePrefix(table);
	}

	public static void setLimits(int table[][], int startA, int startB)
	{
		table[0][2] = startA;
		table[0][3] = startB;
		computePrefix(table);
	}

	public static void copyStats(int table[][], int out[], int i, int j)
	{
		out[0] = table[3][i];
		out[1] = table[4][j];
		out[2] = table[1][i];
		out[3] = table[2][j];
	}

	public static void copyTotals(int table[][], int out[])
	{
		out[0] = table[3][0];
		out[1] = table[4][0];
		// Span per axis: the last prefix value minus the start offset.
		out[2] = table[3][table[0][0]] - out[0];
		out[3] = table[4][table[0][1]] - out[1];
	}
}
