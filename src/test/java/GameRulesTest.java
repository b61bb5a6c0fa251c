/*
 * Tests the rules of a match in Game and the AI in BoardSolver on a 10 by 10 board. match sets the
 * fleets and map and starts a game. settle then drains the command queue and runs follow-up steps
 * until a player must act. place puts both fleets down. fire issues an action through the same
 * selection calls the screen uses, and finds the cells it targeted by decoding the commands it
 * queued. passBack and sink drive turns: player 1 shoots empty cells of player 0 until player 0 is
 * on turn again, so each helper leaves player 0 to act.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a match (Game) and the AI (BoardSolver), set up as GameScreen sets up a match. */
public class GameRulesTest {
	/**
	 * The board is W by H per player; the map links are sized to twice that.
	 */
	static final int W = 10, H = 10;
	/**
	 * Opcodes as cells finds them in the first slot of a decoded command.
	 */
	static final int HIT = 268435456, MISS = 301989888, REVEAL = 369098752;

	@BeforeClass
	public static void phone() throws Exception {
		Phone.toMenu(""); // GameScreen.instance and GameScreen2.values come from the running game
	}

	/** startSession + resetSession + queueMatchStart: fleets, map (terrain where a tile is 1), new game, start command. */
	static void match(int mode, int[] fleet0, int[] fleet1, int[][] tiles0, int[][] tiles1) {
		Game.gameMode = mode;
		Game.specialEnabled = true;
		Game.setUnitCounts(0, fleet0);
		Game.setUnitCounts(1, fleet1);
		// Each side gets a fresh grid twice the board's size, with slot 1 of every cell set to -1
		// before the map loads.
		GameScreen.mapLinks = new int[2][2 * H][2 * W][2];
		for (int s = 0; s < 2; s++)
			for (int y = 0; y < 2 * H; y++)
				for (int x = 0; x < 2 * W; x++)
					GameScreen.mapLinks[s][y][x][1] = -1;
		// A null tile grid becomes all zeros, meaning no terrain on that board.
		Game.loadMap(new int[] {0, 0, W, H, W, H}, tiles0 == null ? new int[H][W] : tiles0,
			tiles1 == null ? new int[H][W] : tiles1, true, true);
		// The solver is allocated before newGame, and queueMatchStart's command only takes effect
		// once settle runs it.
		BoardSolver.allocate();
		Game.newGame();
		Game.queueMatchStart();
		settle();
	}

	/** GameScreen.processQueuedActions: each queued command applied forward. */
	static void apply() {
		// Each command is popped in order and applied with the forward flag; after a rewind this
		// is also what replays the commands.
		while (Game.hasPendingCommands())
			Game.applyCommand(Game.popCommand(), true);
	}

	/** Applies the queue and its follow-ups until a player must act. */
	static void settle() {
		// Each round applies the queue and then runs one step. It stops when the step reports
		// nothing to do or queued no new command (writePos unchanged). 500 rounds bound a queue
		// that keeps feeding itself.
		for (int i = 0; i < 500; i++) {
			apply();
			int w = Game.writePos;
			if (!Game.runCommandStep() || Game.writePos == w)
				return;
		}
		fail("queue never rests");
	}

	/** Places both fleets: a human's unit k horizontally at row 2k (odd k: upright at column 6+k), the AI's by BoardSolver. */
	static void place() {
		// Loops through the placement phase. k is how many units the current player has placed.
		// Even k lies flat at (2, 2k); odd k stands upright at (6 + k, 3). For example k = 0 gives
		// row 0 and k = 1 gives column 7 from row 3.
		while (Game.turnPhase == 0) {
			int p = Game.getCurrentPlayer(), k = Game.unitCountPerPlayer[p];
			if (!Game.playerHuman[p]) {
				BoardSolver.placeFleetRandomly();
			} else {
				Game.buildUnitRecord(Game.nextUnitTypeToPlace(), k & 1);
				Game.setSelectedPos((k & 1) == 0 ? 2 : 6 + k, (k & 1) == 0 ? 2 * k : 3);
				assertTrue("placement refused", Game.tryPlaceSelected());
			}
			settle();
		}
	}

	/**
	 * Slot 0 stays 0, and a, b, c, d count units of types 1 to 4. The cell totals asserted later
	 * show type t takes t + 1 cells: fleet(1, 1, 1, 2) is 2 + 3 + 4 + 2 * 5 = 19.
	 */
	static int[] fleet(int a, int b, int c, int d) {
		return new int[] {0, a, b, c, d};
	}

	/** x * 100 + y of the op commands queued from position from (unit index for REVEAL). */
	static Vector cells(int from, int op) {
		// For a hit or miss, the cell in c[1] holds x above the low 6 bits and y in those bits. It
		// becomes x * 100 + y, so x = 7, y = 3 gives 703.
		Vector v = new Vector();
		int[] c = new int[3];
		for (int i = from; i < Game.writePos; i++) {
			Game.decodeCommand(c, Game.commandQueue[i]);
			if (c[0] == op)
				v.addElement(new Integer(op == REVEAL ? c[2] : (c[1] >> 6) * 100 + (c[1] & 63)));
		}
		return v;
	}

	/** The current player uses action at (x, y) as GameScreen does; returns the targeted cells. */
	static Vector fire(int x, int y, int action) {
		// buildUnitRecord chooses the action, with action 0 as the plain shot. A negative x keeps
		// the current selection, as action 10 needs. Hits are listed before misses.
		int from = Game.writePos;
		Game.buildUnitRecord(action, 0);
		if (x >= 0)
			Game.setSelectedPos(x, y);
		assertTrue("action " + action + " refused", Game.performSelected());
		Vector v = cells(from, HIT);
		Vector m = cells(from, MISS);
		for (int i = 0; i < m.size(); i++)
			v.addElement(m.elementAt(i));
		return v;
	}

	/** The cells of player's unit u. */
	static int[][] unitCells(int player, int u) {
		// s[0] and s[1] are the first cell, s[2] the type whose length comes from unitTypes, and
		// s[3] the direction: 0 runs along x and 1 along y.
		int[] s = Game.units[player][u];
		int[][] c = new int[Game.unitTypes[s[2]][1]][];
		for (int i = 0; i < c.length; i++)
			c[i] = new int[] {s[0] + (s[3] == 0 ? i : 0), s[1] + (s[3] == 1 ? i : 0)};
		return c;
	}

	/** Player 1 (when on turn) shoots at empty cells of player 0's board until player 0 is on turn again. */
	static void passBack() {
		// Scans player 0's board from the bottom row up. It shoots only cells that are unshot,
		// hold no unit and have tile value 0, so every shot misses. It stops once player 0 is on
		// turn or a winner exists.
		for (int y = H - 1; y >= 0 && Game.getCurrentPlayer() == 1 && Game.findWinner() == -1; y--)
			for (int x = 0; x < W && Game.getCurrentPlayer() == 1; x++)
				if (!Game.isMarked(x, y, 0) && Game.findUnitAt(x, y, 0) == 0 && Game.tileValueAt(x, y, 2) == 0) {
					fire(x, y, 0);
					settle();
				}
	}

	static void sink(int owner, int u) {
		// Before each cell the turn is handed back to player 0, and cells already shot are
		// skipped. The last passBack leaves player 0 on turn for the caller.
		int[][] c = unitCells(owner, u);
		for (int i = 0; i < c.length; i++) {
			passBack();
			if (!Game.isMarked(c[i][0], c[i][1], owner)) {
				fire(c[i][0], c[i][1], 0);
				settle();
			}
		}
		assertTrue("unit not finished", Game.isUnitDone(owner, u));
		passBack();
	}

	@Test
	public void queueUndoesToMarkAndReplaysSameState() {
		match(3, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
		place();
		// markPosition records the current read position as the point rewindToMark returns to.
		Game.markPosition();
		int mark = Game.readPos;
		int[][] c = unitCells(1, 0);
		assertEquals(15, Game.units[1][0][4] & 15);
		fire(c[0][0], c[0][1], 0);
		settle();
		int[] after = {Game.units[1][0][4], Game.specialCharge[0], Game.playerStats[0], Game.stats[1], Game.getCurrentPlayer()};
		int write = Game.writePos;
		assertTrue(Game.isMarked(c[0][0], c[0][1], 1));
		// The low four bits of field 4 start at 15, and the hit leaves three of them set.
		assertTrue("a hit clears one damage bit", Integer.bitCount(after[0] & 15) == 3);
		assertEquals(12, after[1]);
		Game.rewindToMark();
		assertEquals(mark, Game.readPos);
		assertFalse("undo clears the shot", Game.isMarked(c[0][0], c[0][1], 1));
		assertEquals("undo restores the damage bit", 15, Game.units[1][0][4] & 15);
		assertEquals("undo takes the charge back", 0, Game.specialCharge[0]);
		assertEquals("undo takes the used shot back", 0, Game.playerStats[0]);
		assertTrue(Game.replaying);
		// During the replay apply re-runs the undone commands up to the old write position and
		// queues none of its own.
		apply();
		assertFalse("replay ends at the write position", Game.replaying);
		assertEquals("replay queues nothing", write, Game.writePos);
		assertTrue(Game.isMarked(c[0][0], c[0][1], 1));
		assertArrayEquals(after, new int[] {Game.units[1][0][4], Game.specialCharge[0], Game.playerStats[0], Game.stats[1], Game.getCurrentPlayer()});
		int turnStart = Game.stats[4];
		// This time drainCommands runs the rewound commands forward instead of apply; the
		// turn-start counter in stats[4] must come back to its value before the rewind.
		Game.rewindToMark();
		Game.drainCommands();
		assertEquals("draining forward runs the last command (the turn start) forward too", turnStart, Game.stats[4]);
	}

	static int[] placement() {
		// Per-player unit counts, the player on turn and the phase: the placement state that undo
		// must restore.
		return new int[] {Game.unitCountPerPlayer[0], Game.unitCountPerPlayer[1], Game.getCurrentPlayer(), Game.turnPhase};
	}

	@Test
	public void undoAcrossThePlacementHandOverGivesEachPlayerBackItsUnits() {
		match(3, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
		place();
		int[] placed = placement();
		Game.markPos = 2; // after the start and the first turn start, before the first placement
		Game.rewindToMark();
		assertArrayEquals(new int[] {0, 0, 0, 0}, placement());
		apply();
		assertArrayEquals(placed, placement());
	}

	@Test
	public void findUnitAtTellsUnitNewHitAndLastCell() {
		match(3, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
		place();
		int[][] up = unitCells(1, 1); // upright, length 2, unit index 1
		assertEquals(1, Game.units[1][1][3]);
		assertEquals(0, Game.findUnitAt(up[0][0] + 1, up[0][1], 1));
		assertEquals(0, Game.findUnitAt(up[0][0], up[1][1] + 1, 1));
		assertEquals(1 | 2 | (1 << 8), Game.findUnitAt(up[0][0], up[0][1], 1));
		fire(up[0][0], up[0][1], 0);
		settle();
		assertEquals("shot cell: no new hit", 1 | (1 << 8), Game.findUnitAt(up[0][0], up[0][1], 1));
		assertEquals("last cell finishes", 1 | 2 | 4 | (1 << 8), Game.findUnitAt(up[1][0], up[1][1], 1));
		int[][] flat = unitCells(1, 0);
		// Unit 0's third cell is unshot but not its last, so bit 4 is clear.
		assertEquals(1 | 2, Game.findUnitAt(flat[2][0], flat[2][1], 1));
	}

	@Test
	public void hitsSinkUnitsAndLastSinkEndsMatch() {
		match(3, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
		place();
		assertEquals(2, Game.countAfloatUnits(1));
		int[][] c = unitCells(1, 0);
		fire(c[0][0], c[0][1], 0);
		settle();
		assertFalse(Game.isUnitDone(1, 0));
		Game.buildUnitRecord(0, 0);
		Game.setSelectedPos(c[0][0], c[0][1]);
		// The repeat shot is refused, so nothing is queued and the turn is unchanged.
		assertFalse("a shot cell cannot be shot again", Game.performSelected());
		sink(1, 0);
		assertEquals(1, Game.countAfloatUnits(1));
		assertEquals("owner's finished count", 1, Game.stats[5 + 3]);
		assertEquals(0, Game.countUnitsOfType(1, 2));
		assertEquals(-1, Game.findWinner());
		sink(1, 1);
		assertEquals("player 0 wins", 0, Game.findWinner());
		assertEquals(536870912, Game.commandQueue[Game.readPos - 1] & ~0xffffff);
		assertFalse("match over", Game.runCommandStep());
	}

	@Test
	public void rankFollowsLivingFleetAndSetsShotsPerTurn() {
		// Fleet classes are set before match, and the ranks below depend on them.
		Game.setFleetClass(0, 6);
		Game.setFleetClass(1, 1);
		// Player 1 has 13 cells: sinking the length 4 unit leaves 9 and rank 2, and with the
		// second length 4 and the length 3 unit gone, 2 cells give rank 1.
		match(3, fleet(1, 1, 1, 2), fleet(1, 1, 2, 0), null, null); // 19 and 13 cells
		place();
		assertEquals(4, Game.computeRank(0));
		assertEquals(3, Game.computeRank(1));
		// playerStats holds two slots per player: index 0 counted player 0's used shots in the
		// undo test, and index 1 is its allowance.
		assertEquals("shots allowed = rank", 4, Game.playerStats[1]);
		assertEquals(3, Game.playerStats[3]);
		for (int i = 0; i < 4; i++) {
			assertEquals(0, Game.getCurrentPlayer());
			// Row 9 holds none of player 1's units, so these four shots miss.
			fire(i, H - 1, 0);
			settle();
		}
		assertEquals("turn passes after the allowance", 1, Game.getCurrentPlayer());
		passBack();
		sink(1, 0); // a length 4 unit: 9 cells
		assertEquals(2, Game.computeRank(1));
		sink(1, 1);
		sink(1, 2); // length 3 gone: 2 cells left
		assertEquals(1, Game.computeRank(1));
		Game.setFleetClass(0, 5);
		assertEquals(3, Game.computeRank(0));
	}

	@Test
	public void specialNeedsChargeAndUnlockingUnit() {
		Game.setFleetClass(0, 5);
		Game.setFleetClass(1, 0);
		// Set before match so that match sets up the game with these flags.
		BattleState.tacticFlags = 2 | 8;
		match(2, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
		place();
		assertFalse(Game.isActionAllowed(0, 24));
		assertTrue(Game.isActionAllowed(0, 0));
		// Four plain shots by player 0, with player 1's turns handed back between them.
		for (int i = 0; i < 4; i++) {
			if (Game.getCurrentPlayer() == 1)
				passBack();
			fire(i, H - 1, 0);
			settle();
		}
		passBack();
		// Four shots at 15 each give 60.
		assertEquals("campaign class 5 charges 15 a shot", 60, Game.specialCharge[0]);
		assertTrue(Game.isSpecialReady());
		// Player 0's length 3 unit unlocks 24 and its length 2 unit unlocks 57.
		assertTrue("length 3 unlocks 24", Game.isActionAllowed(0, 24));
		assertTrue("length 2 unlocks 57", Game.isActionAllowed(0, 57));
		assertFalse(Game.isActionAllowed(0, 5));
		assertTrue(Game.isActionAllowed(0, 23) && Game.isActionAllowed(0, 128));
		assertFalse(Game.isActionAllowed(0, 22) || Game.isActionAllowed(0, 10));
		Game.specialCharge[1] = 60;
		assertTrue(Game.isActionAllowed(1, 24));
		sink(1, 0);
		assertTrue(Game.specialCharge[1] >= 60 && Game.isActionAllowed(1, 57));
		// Sinking player 1's own length 3 unit takes 24 away from player 1, even with full charge.
		assertFalse("a finished unit unlocks nothing", Game.isActionAllowed(1, 24));
		fire(5, 5, 57);
		settle();
		assertEquals("a special empties the charge", 0, Game.specialCharge[0]);
		// With specials off, a full charge still allows no special.
		Game.specialEnabled = false;
		Game.specialCharge[0] = 60;
		assertFalse(Game.isActionAllowed(0, 57));
	}

	static boolean has(Vector v, int x, int y) {
		return v.contains(new Integer(x * 100 + y));
	}

	@Test
	public void eachActionTargetsItsPattern() {
		int[] acts = {0, 4, 5, 24, 57, 10, 128, 22, 23};
		// Each action gets a fresh match, and player 0 gets a full charge of 60 before firing.
		for (int a = 0; a < acts.length; a++) {
			match(3, fleet(1, 1, 0, 0), fleet(1, 1, 0, 0), null, null);
			place(); // player 1: length 3 at (1..3, 0), length 2 at (7, 3..4)
			// 57 aims at column 7, where player 1's upright unit stands. 22 aims at (2,0) on the
			// flat unit, 23 at (6,3) beside the upright one, and the rest at (5,5).
			int act = acts[a], x = act == 57 ? 7 : act == 22 ? 2 : act == 23 ? 6 : 5, y = act == 22 ? 0 : act == 23 ? 3 : 5;
			Game.specialCharge[0] = 60;
			if (act == 24) {
				// Action 24 is fired after a plain shot on the same cell; its four cells must lie
				// among the eight around that cell.
				fire(x, y, 0);
				settle();
			}
			int from = Game.writePos;
			Vector v = fire(act == 10 ? -1 : x, y, act);
			String m = "action " + act + " " + v;
			// Expected counts: 1 for the shot, 5 for the row of 4 and the plus of 5, 4 for 24, the
			// 6 cells of column 7 from row 4 for 57, one per column for 10, and 3 for 128. 22 and
			// 23 target no cells and only reveal.
			int n = act == 0 ? 1 : act == 4 || act == 5 ? 5 : act == 24 ? 4 : act == 57 ? 6 : act == 10 ? W : act == 128 ? 3 : 0;
			assertEquals(m, n, v.size());
			for (int d = -2; d <= 2; d++) {
				// && binds before ||, so actions 0 and 4 check every d while action 5 checks only
				// the middle three of its row; its two cells above and below are checked next.
				if (act == 0 || act == 4 || act == 5 && d * d < 4)
					assertTrue(m, has(v, x + (act == 0 ? 0 : d), y));
				if (act == 5 && d * d == 1)
					assertTrue(m, has(v, x, y + d));
			}
			for (int i = 0; act == 24 && i < 4; i++) {
				int c = ((Integer) v.elementAt(i)).intValue();
				assertTrue(m, Math.abs(c / 100 - x) <= 1 && Math.abs(c % 100 - y) <= 1 && c != x * 100 + y);
			}
			for (int r = 4; act == 57 && r < H; r++)
				assertTrue(m, has(v, x, r));
			for (int cx = W - 1, prev = -1; act == 10 && cx >= 0; cx--) {
				int row = -1;
				for (int r = 0; r < H; r++)
					if (has(v, cx, r))
						row = r;
				// Action 10 puts one cell in each column, and the rows of neighbouring columns
				// differ by at most 1, so the line has no gaps.
				assertTrue(m, row >= 0 && (prev < 0 || Math.abs(row - prev) <= 1));
				prev = row;
			}
			for (int i = 0; act == 128 && i < 3; i++) {
				int c = ((Integer) v.elementAt(i)).intValue();
				// The three cells of 128 hold no unit and are distinct: a repeat would make
				// indexOf find its first copy first.
				assertTrue(m, Game.findUnitAt(c / 100, c % 100, 1) == 0 && v.indexOf(v.elementAt(i)) == i);
			}
			if (act == 128)
				assertEquals(m, 3, cells(from, MISS).size());
			if (act == 22 || act == 23) {
				Vector u = cells(from, REVEAL);
				assertFalse(m, u.isEmpty());
				for (int i = 0; i < u.size(); i++)
					assertEquals(m, new Integer(act == 22 ? 0 : 1), u.elementAt(i));
				settle();
				// Bit 0x80 of field 4 marks the revealed unit; only the unit 22 or 23 aimed at may
				// carry it.
				assertTrue(m, (Game.units[1][act == 22 ? 0 : 1][4] & 0x80) != 0);
				assertEquals(m, 0, Game.units[1][act == 22 ? 1 : 0][4] & 0x80);
			}
			settle();
			if (act == 128) {
				// After 128 and one more shot the turn passes. Player 1 then has one shot although
				// its rank is 2.
				fire(1, 0, 0);
				settle();
				assertEquals(1, Game.getCurrentPlayer());
				assertEquals("the opponent gets one shot", 1, Game.playerStats[3]);
				assertEquals(2, Game.computeRank(1));
			}
		}
	}

	@Test
	public void aiPlacesLegallyAndShootsLegalCellsNextToHits() {
		int[][] rocks = new int[H][W], low = new int[H][W];
		for (int i = 0; i < W * H; i++) {
			// Row is i / W and column i % W. Rocks on player 1's board lie in rows 1, 4 and 7 at
			// even columns, so i = 12 marks (2,1). The low terrain covers rows 5 to 9 of player
			// 0's board.
			rocks[i / W][i % W] = i / W % 3 == 1 && i % 2 == 0 ? 1 : 0;
			low[i / W][i % W] = i / W >= 5 ? 1 : 0;
		}
		Game.setFleetClass(0, 0);
		Game.setFleetClass(1, 1);
		BoardSolver.level = 2;
		match(1, fleet(1, 1, 0, 0), fleet(1, 1, 1, 1), low, rocks);
		Game.specialEnabled = false;
		place();
		assertEquals(4, Game.unitCountPerPlayer[1]);
		boolean[][] used = new boolean[H][W];
		for (int u = 0; u < 4; u++) {
			int[][] c = unitCells(1, u);
			// The AI places four units in falling type order: unit u has type 4 - u.
			assertEquals(4 - u, Game.units[1][u][2]);
			for (int i = 0; i < c.length; i++) {
				int cx = c[i][0], cy = c[i][1];
				assertTrue("on the map", Game.inBounds(cx, cy));
				assertEquals("not on terrain", 0, rocks[cy][cx]);
				assertFalse("no overlap", used[cy][cx]);
				used[cy][cx] = true;
			}
		}
		for (int shots = 0; shots < 30 && Game.findWinner() == -1; shots++) {
			if (Game.getCurrentPlayer() == 0) {
				Vector free = new Vector();
				for (int i = 0; i < W * H; i++)
					if (!used[i / W][i % W] && rocks[i / W][i % W] == 0 && !Game.isMarked(i % W, i / W, 1))
						free.addElement(new Integer(i));
				// Player 0 shoots the first cell that holds no unit, no rock and no mark, so it
				// always misses and the AI keeps getting turns.
				int i = ((Integer) free.elementAt(0)).intValue();
				fire(i % W, i / W, 0);
			} else {
				boolean hunting = false;
				for (int y = 0; y < H; y++)
					for (int x = 0; x < W; x++)
						hunting |= Game.isMarked(x, y, 0) && (Game.findUnitAt(x, y, 0) & 5) == 1;
				int from = Game.writePos;
				BoardSolver.evaluateMoves();
				Vector v = cells(from, HIT);
				Vector m = cells(from, MISS);
				for (int i = 0; i < m.size(); i++)
					v.addElement(m.elementAt(i));
				assertEquals("the AI fires one shot", 1, v.size());
				int c = ((Integer) v.elementAt(0)).intValue(), cx = c / 100, cy = c % 100;
				assertTrue("a legal cell", Game.inBounds(cx, cy) && low[cy][cx] == 0);
				assertFalse("an unshot cell", Game.isMarked(cx, cy, 0));
				boolean next = false;
				for (int d = 0; d < 4; d++) {
					int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
					next |= Game.inBounds(nx, ny) && Game.isMarked(nx, ny, 0) && (Game.findUnitAt(nx, ny, 0) & 5) == 1;
				}
				// While hunting, the AI's shot must touch such a cell on one of its four sides.
				assertTrue("after a hit the AI shoots next to it", !hunting || next);
			}
			settle();
		}
	}
}
