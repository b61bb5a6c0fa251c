/*
 * Holds a whole campaign in static fields: a 20×20 tile grid, two sides of up to 20 fleets each,
 * hazards and other map objects, fourteen sites, player and support units, funds and turn
 * counters. initBoard builds a new campaign on top of resetState. Play then moves through
 * moveCursor for side 0, moveComputerFleets for side 1 and endTurn. moveFleetTo is the step both
 * sides share: it reveals tiles, raises alerts and starts unit combat. A battle at the cursor tile
 * ends in finishBattle or runBattle, which pay rewards, fire mission events and remove the loser,
 * and save and load must visit the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BattleState {
	public static final byte[] maxShipsPerKind = { 0, 2, 2, 1, 1 };
	public static final int[] upgradeCosts = { 0, 200, 500, 900, 1500 };
	/**
	 * Indexed by the hazard kind kept in the low bits of a map object's flags; of kinds 0..3, only
	 * kind 1 pays anything (3000).
	 */
	public static final int[] objectRewards = { 0, 3000, 0, 0 };
	/**
	 * Index i (1..4) is multiplied by the loser's ship count in fleetData slot 1+i, which is slots
	 * 2..5. Example: a beaten fleet holding {2,1,0,0} pays 2*150 + 1*350 = 650.
	 */
	public static final int[] hitRewards = { 0, 150, 350, 600, 1000 };

	public static final byte[][] spawnTable = {
		{ 0, 2, 1, 0, 2 },
		{ 1, 1, 0, 0, 2 },
		{ 2, 2, 0, 0, 2 },
		{ 2, 2, 1, 0, 2 },
		{ 3, 3, 2, 1, 2 },
		{ 1, 1, 1, 1, 2 },
		{ 1, 1, 1, 0, 1 },
		{ 1, 0, 0, 0, 2 },
	};

	// Battle result
	public static int playerScore;
	/**
	 * Sum of objectRewards earned in the current battle result; cleared again before each battle
	 * result is computed.
	 */
	public static int objectReward;
	/**
	 * Hazard kind (flags & 15) of the object on the battle tile, or -1 when the tile had none.
	 */
	public static int lastOutcome;
	/**
	 * Site index (1..14) that markSite just set to state 2, or -1.
	 */
	public static int capturedSite;
	/**
	 * Set to 8192 after a visible move; while it is nonzero canMoveTo refuses every step, so
	 * movement waits for updateMoveDelay to drain it.
	 */
	public static int moveDelay; // countdown, 0 when idle

	// Player state
	public static int funds;
	public static int[] shipCounts;
	public static int fleetDialogMode;
	/**
	 * Subtracted from funds by getAvailableFunds; it is not taken from funds itself.
	 */
	public static int reservedFunds;

	// Map tiles [y][x]: {tile type, flags (bit 0 = revealed)}
	public static byte[][][] tileGrid;

	// Map objects: {x, y, flags, ...}
	public static byte[][] mapObjects;

	// Fleet list (count per faction)
	public static byte[] fleetCounts;

	// Fleet data: {x, y, ships[4], dx, dy, strength, visibility, ..., targetX, targetY, aiLevel}
	public static byte[][][] fleetData;

	// Fleet metadata: {type, aiState, ..., mark, movesPerTurn, movesLeft, ...}
	public static byte[][][] fleetStats;

	// Player units: {kind, x, y, dx, dy}
	public static byte[][] playerUnits;

	// Support units: {kind, x, y}
	public static byte[][] supportUnits;

	// Guard posts: {x, y, kind, state}
	public static byte[][] guardPosts;
	/**
	 * Set when mission 6 takes the gate tile (8,12) with no enemy fleet on it; read through
	 * isGateOpen.
	 */
	public static boolean gateOpened;
	public static byte lastFleetKind;

	// turn/phase state
	public static int phase;
	/**
	 * Incremented each time endTurn hands the turn back to side 0, and passed to
	 * PathController.updateWorld when side 1 starts.
	 */
	public static int turnNumber;
	/**
	 * 0 for the player side, 1 for the computer; recountMoves and removeFleet use it to decide
	 * whose move budget changes.
	 */
	public static int activeSide;
	/**
	 * Moves still open to the active side: recountMoves sets it to the sum of fleetStats slot 7,
	 * and every step or forfeit subtracts from it.
	 */
	public static int movesLeft;
	/**
	 * Four bytes: current x, y, then the x, y before the last cursor step, which undoMove returns
	 * to.
	 */
	public static byte[] cursorPos;
	/**
	 * Position of the last successful cursor step; endTurn puts the cursor back here when the
	 * player's turn starts.
	 */
	public static byte[] savedCursorPos;
	/**
	 * Set to the player fleet being steered, -1 when none. While it is set, moveCursor drags the
	 * fleet under the cursor instead of just moving the cursor.
	 */
	public static int selectedIndex;
	/**
	 * targetSide and targetIndex describe the fleet under the cursor, as found by updateTarget; -1
	 * when the tile is empty.
	 */
	public static int targetIndex;
	public static int targetSide;
	/**
	 * 1 when a player fleet steps onto an enemy or an uncaptured site, 2 when an enemy reaches a
	 * player fleet or a captured site; battle results reset it to 0.
	 */
	public static int alertLevel;
	public static int dayNumber;
	/**
	 * Starts at 0 and becomes 1 through initBoard's call to advanceMission; the switches in
	 * handleTileEvent and resolveCombat key on it.
	 */
	public static int missionIndex;
	/**
	 * Set by handleTileEvent once the current mission's goal is met.
	 */
	public static boolean objectiveMet;
	public static int briefingPage;

	public static boolean cannotAct;
	public static int skirmishCount;
	/**
	 * Counts battles where side 0 came out the winner.
	 */
	public static int battlesWon;
	/**
	 * Bit set starting at 1; applyTactic sets bit 8 for hazard kind 0 and swaps bit 1 for bit 2
	 * for hazard kind 3.
	 */
	public static byte tacticFlags;
	/**
	 * Cleared when a battle winner is moved onto a site, which stops undoMove from refunding a
	 * step.
	 */
	public static boolean moveReady;


	public static boolean briefingPending;
	/**
	 * shipLostFlag and lostShipCount report ships that a player fleet lost in resolveCombat.
	 */
	public static boolean shipLostFlag;
	public static int lostShipCount;
	/**
	 * Set by moveFleetTo when a player fleet with moves to spare enters a captured site; the
	 * difficulty decides how many spare moves count.
	 */
	public static boolean reinforcePending;

	public static int sequenceNumber;
	/**
	 * Site index under the cursor when nothing is selected, otherwise 0.
	 */
	public static int highlightIndex;
	/**
	 * Row for the next sendReinforcement; it starts at 15 and moves stop once it reaches 18.
	 */
	public static int reinforceRow;
	public static int introPage;
	/**
	 * Mission stage counter; during mission 4 the objective is met when a captured guard post
	 * brings it to exactly 5.
	 */
	public static int stageProgress;
	/**
	 * Player fleets earned in mission 2; reaching 4 meets that mission's objective.
	 */
	private static int sectorKillCount;
	/**
	 * Positions in assignRandomSites' list of free sites that were picked for guard posts 0..2,
	 * with -1 marking posts that were not picked.
	 */
	private static byte[] lastRandomPicks;

	// Site data: [x, y, type, state]
	// state 2 = captured
	public static byte[][] siteTable;

	/**
	 * Whether the site under the cursor is captured (state 2), refreshed by updateHighlight.
	 */
	public static boolean isCapturing;

	/**
	 * Set when an enemy fleet is beaten or the gate is taken; mission 3 clears it again.
	 */
	public static boolean eventActive;

	/**
	 * Set when a destroyed player fleet was not standing on a site; selectNextReadyFleet clears
	 * it.
	 */
	public static boolean reselectPending;

	/**
	 * initBoard sets it to 1. Below 2, a player fleet entering a captured site flags
	 * reinforcePending only with exactly 2 moves left.
	 */
	public static int difficultyLevel;
	/**
	 * Last value drawn by rollCaptureReward.
	 */
	public static int captureReward;
	/**
	 * Fleet type of the last beaten enemy, or 12 when the gate tile is taken.
	 */
	public static int beatenFleetType;

	// Selected site coords: [x, y]
	public static int[] selectedTile;

	// Saved fleet composition
	public static byte[] savedFleet;

	/**
	 * Incremented at the end of every runBattle.
	 */
	public static int battleCount;

	// Countdown after player units move
	public static int flashTimer;

	/**
	 * Allocates every array and sets every default; each other method indexes these arrays, so
	 * this must run first, and load calls it before reading. Row 0 of siteTable stays all zero
	 * because sites are numbered 1..14 everywhere.
	 */
	public static final void resetState() {
		cursorPos = new byte[4];
		savedCursorPos = new byte[2];
		tileGrid = new byte[20][20][2];
		fleetCounts = new byte[2];

		mapObjects = new byte[5][6];

		fleetData = new byte[2][20][15];
		fleetStats = new byte[2][20][9];
		playerUnits = new byte[4][5];
		supportUnits = new byte[6][3];
		guardPosts = new byte[8][4];
		// Starting money before any site income or battle reward.
		funds = 1000; // player starting funds
		phase = 0;
		selectedIndex = -1;
		targetIndex = -1;
		targetSide = -1;
		alertLevel = 0;
		highlightIndex = 0;
		dayNumber = 0;
		battlesWon = 0;
		skirmishCount = 0;
		missionIndex = 0;
		objectiveMet = false;
		briefingPage = 0;
		cannotAct = false;
		moveDelay = 0;
		playerScore = 0;
		objectReward = 0;
		lastOutcome = -1;
		capturedSite = -1;
		flashTimer = 0;
		shipCounts = new int[5];
		reservedFunds = 0;
		fleetDialogMode = 0;
		lastFleetKind = -1;
		tacticFlags = 1;
		moveReady = true;
		lastRandomPicks = new byte[3];
		gateOpened = false;
		shipLostFlag = false;
		lostShipCount = 0;
		captureReward = 0;
		sequenceNumber = 0;
		reinforceRow = 15;
		introPage = 1;
		stageProgress = 0;
		difficultyLevel = 0;
		briefingLine = 0;
		battleCount = 0;
		activeSide = 0;
		siteTable = new byte[15][4];
		selectedTile = new int[2];
		// Replaced by the enemy's surviving ships when a battle on a kind-4 object yields no
		// winning fleet.
		savedFleet = new byte[] { 3, 3, 2, 1 }; // default fleet composition
		// Site definitions: {x, y, type, state}
		for (int i = 1; i <= 14; i++) {
			// Fills rows 1..14 with {x, y, type, state}; state 2 means captured, so site 1 starts
			// in the player's hands.
			switch (i) {
			case 1:  siteTable[1]  = new byte[] {  1, 17, 2, 2 }; break;
			case 2:  siteTable[2]  = new byte[] {  0,  7, 0, 1 }; break;
			case 3:  siteTable[3]  = new byte[] {  1,  2, 1, 0 }; break;
			case 4:  siteTable[4]  = new byte[] {  4,  0, 1, 0 }; break;
			case 5:  siteTable[5]  = new byte[] {  8,  0, 1, 0 }; break;
			case 6:  siteTable[6]  = new byte[] {  6,  9, 2, 1 }; break;
			case 7:  siteTable[7]  = new byte[] { 11,  6, 1, 0 }; break;
			case 8:  siteTable[8]  = new byte[] { 12,  3, 0, 0 }; break;
			case 9:  siteTable[9]  = new byte[] { 16,  1, 2, 0 }; break;
			case 10: siteTable[10] = new byte[] { 17,  6, 0, 0 }; break;
			case 11: siteTable[11] = new byte[] { 17, 10, 1, 1 }; break;
			case 12: siteTable[12] = new byte[] { 8, 18, 1, 1 }; break;
			case 13: siteTable[13] = new byte[] { 12, 19, 0, 1 }; break;
			case 14: siteTable[14] = new byte[] { 18, 17, 1, 1 }; break;
			}
		}
	}

	/**
	 * Builds a new campaign in order: state reset, sector clear, blocked tiles, site tiles,
	 * fleets, hazards, units, initial reveal, then mission 1 and the first move budget.
	 */
	public static final void initBoard() {
		resetState();
		difficultyLevel = 1;
		// Clear sector
		for (int i = 0; i < 20; i++) {
			for (int x = 0; x < 20; x++) {
				MathUtil.fill(tileGrid[i][x], (byte) 0);
			}
		}
		// i is the x coordinate here, while terrain is indexed [y][x]; terrain 13 becomes tile
		// type 16, which canMoveTo never enters.
		for (int i = 0; i < 20; i++) {
			for (int y = 0; y < 20; y++) {
				if (Display2.terrain[y][i] == 13) {
					setTileType(i, y, 16);
				}
			}
		}
		// Blocked tiles
		setTileType(8, 8, 16);
		setTileType(7, 8, 16);
		setTileType(7, 18, 16);
		setTileType(6, 8, 16);
		setTileType(15, 11, 16);
		// A site's tile type equals its index, so updateHighlight can read the site number
		// straight from tileGrid; these values stay at 14 or below, under the blocked type 16.
		for (int i = 1; i <= 14; i++) {
			setTileType(siteTable[i][0], siteTable[i][1], i);
		}
		// The first player fleet, index 0 on side 0, with two ships of kind 1 and two of kind 2;
		// sendReinforcement later moves this index.
		addFleet(1, 14, 0, 2, 2, 1, 1, 0, 0, 0);
		// Four hazards with kinds 0..3, which later select objectRewards and applyTactic effects.
		addHazard(18, 14, 0);
		addHazard(7, 19, 1);
		addHazard(18, 4, 2);
		addHazard(1, 9, 3);
		setPlayerUnit(0, 8, 8, 0);
		setPlayerUnit(1, 8, 11, 0);
		setPlayerUnit(2, 10, 9, 0);
		setPlayerUnit(3, 11, 12, 0);
		setSupportUnit(0, 2, 10, 1);
		setSupportUnit(1, 3, 11, 1);
		setSupportUnit(2, 6, 6, 0);
		setSupportUnit(3, 7, 6, 0);
		setSupportUnit(4, 8, 6, 0);
		setSupportUnit(5, 9, 6, 0);
		// Enemy fleet of type 1 with aiState 4, the fleet that mission 1 marks with a beacon.
		addFleet(3, 13, 1, 2, 2, 0, 0, 0, 1, 4);
		// Type 8 enemy garrisons placed on the coordinates of sites 10, 8, 4, 3, 5, 7 and 9.
		addFleet(17, 6, 1, 0, 1, 1, 0, 0, 8, 0);
		addFleet(12, 3, 1, 0, 1, 1, 1, 1, 8, 0);
		addFleet(4, 0, 1, 0, 1, 1, 1, 1, 8, 0);
		addFleet(1, 2, 1, 1, 1, 1, 1, 1, 8, 0);
		addFleet(8, 0, 1, 0, 2, 1, 1, 1, 8, 0);
		addFleet(11, 6, 1, 0, 2, 1, 1, 1, 8, 0);
		addFleet(16, 1, 1, 0, 2, 1, 1, 2, 8, 0);
		// The cursor starts on the player's first fleet.
		cursorPos[0] = (byte) 1;
		cursorPos[1] = (byte) 14;
		// Reveals a 7×7 square around site 1; the player fleet at (1,14) lies inside it.
		revealArea(1, 17, 3);
		// Sets targetSide/targetIndex to the player fleet under the cursor.
		updateTarget();
		phase = 1;
		advanceMission();
		// Runs after advanceMission so the budget counts the player fleets present at that point.
		recountMoves();
	}

	/**
	 * Mode 1 writes value into the mark column (fleetStats slot 5) of the enemy fleet on (x, y)
	 * and ignores slot; it expects a fleet there, because an index of -1 would throw. Mode 0 fills
	 * guard post slot with kind = value and state 1.
	 */
	private static final void setBeacon(int value, int mode, int slot, int x,
			int y) {
		if (mode == 1)
			fleetStats[1][findFleetIndex(1, x, y)][5] = (byte) value;
		else if (mode == 0) {
			guardPosts[slot][2] = (byte) value;
			guardPosts[slot][0] = (byte) x;
			guardPosts[slot][1] = (byte) y;
			guardPosts[slot][3] = (byte) 1;
		}
	}

	/**
	 * State 2 marks a post as done; handleTileEvent matches posts by coordinates when it counts
	 * progress.
	 */
	private static final void markBeaconUsed(int i) {
		guardPosts[i][3] = (byte) 2;
	}

	/**
	 * Clears the mark column of every live enemy fleet, so only the new mission's beacons remain.
	 */
	private static final void clearEnemyMarks() {
		for (int i = 0; i < fleetCounts[1]; i++)
			fleetStats[1][i][5] = (byte) 0;
	}

	/**
	 * Slots at 4 or above are ignored; columns 3 and 4 stay for the step offsets written by
	 * moveFriendlyUnits.
	 */
	private static final void setPlayerUnit(int slot, int x, int y,
			int kind) {
		if (slot < 4) {
			playerUnits[slot][0] = (byte) kind;
			playerUnits[slot][1] = (byte) x;
			playerUnits[slot][2] = (byte) y;
		}
	}

	/**
	 * Slots at 6 or above are ignored; kind is stored first, then x and y.
	 */
	private static final void setSupportUnit(int slot, int x, int y,
			int kind) {
		if (slot < 6) {
			supportUnits[slot][0] = (byte) kind;
			supportUnits[slot][1] = (byte) x;
			supportUnits[slot][2] = (byte) y;
		}
	}

	/**
	 * rect is {x, y, width, height}; up to 50 random tries are offset from its corner. Constraint
	 * bit 1 requires a revealed tile and bit 2 an unrevealed one, with bit 1 winning. Bits 4 and 8
	 * widen the distance kept from hazards. On failure it returns false and coords keep what the
	 * caller put there, which is {0,0} in every caller here.
	 */
	private static final boolean findFreeSpot(int[] rect, int[] coords,
			int constraints) {
		for (int i = 0; i < 50; i++) {
			// A candidate must have tile type 0, which excludes sites, the gate and blocked tiles,
			// and must hold no fleet of either side.
			int x = rect[0] + GameScreen.randomInt(rect[2]);
			int y = rect[1] + GameScreen.randomInt(rect[3]);
			// Start with basic validity
			boolean valid = (tileGrid[y][x][0] == 0)
					&& (findFleetAt(x, y) == -1);
			// Apply optional constraints
			if ((constraints & 1) != 0)
				valid &= (tileGrid[y][x][1] & 1) != 0;
			else if ((constraints & 2) != 0)
				valid &= (tileGrid[y][x][1] & 1) == 0;
			// Minimum distance: 1 by default, 2 with flag 4, 3 with flag 8
			int separation = 1;
			if ((constraints & 8) != 0)
				separation = 3;
			else if ((constraints & 4) != 0)
				separation = 2;
			// Check separation from map objects with flag 0x20
			for (int j = 0; valid && j < 5; j++) {
				// Only objects with bit 32 (hazards) are checked, by Manhattan distance. Example:
				// with flag 8, a tile two steps from a hazard fails because 2 < 3.
				if ((mapObjects[j][2] & 32) != 0) {
					int dist = MathUtil.abs(x - mapObjects[j][0])
							+ MathUtil.abs(y - mapObjects[j][1]);
					valid &= dist >= separation;
				}
			}
			if (valid) {
				coords[0] = x;
				coords[1] = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * addMapObject picks the slot, so a free slot must exist; columns 4 and 5 get fixed values
	 * that nothing here reads.
	 */
	private static final void addHazard(int x, int y, int kind) {
		// Bit 32 marks a hazard, and the low bits carry its kind. After a battle the kind becomes
		// lastOutcome and indexes objectRewards.
		int slot = addMapObject(x, y, 32 | kind);
		mapObjects[slot][4] = (byte) 24;
		mapObjects[slot][5] = (byte) 11;
	}

	// ======== Movement Delay ========

	public static final void updateMoveDelay(int elapsed) {
		// Drains 8192 per 1000 units of elapsed, using integer division. Example: 8192 with
		// elapsed 250 loses 2048 per call and reaches 0 after four calls.
		if (moveDelay != 0) {
			int rate;
			if (activeSide == 0)
				rate = 1000;
			else
				rate = 1000;
			moveDelay = MathUtil.max(0, moveDelay - 8192 * elapsed / rate);
			// At zero, the last-step offsets (slots 6 and 7) of all 20 slots per side are cleared,
			// unused slots included.
			if (moveDelay == 0) {
				for (int side = 0; side < 2; side++) {
					for (int fleet = 0; fleet < 20; fleet++) {
						fleetData[side][fleet][6] = (byte) 0;
						fleetData[side][fleet][7] = (byte) 0;
					}
				}
			}
		}
	}

	// ======== Battle ========

	public static final void finishBattle() {
		// Ends the battle at the cursor tile, using Game.findWinner and Game's surviving unit
		// counts. Fleet indices are looked up before anything is removed, and handleTileEvent runs
		// before removeFleet because it reads the loser's type.
		Log.log("----------finish battle!----------");
		alertLevel = 0;
		selectedIndex = -1;
		targetIndex = -1;
		targetSide = -1;
		playerScore = 0;
		objectReward = 0;
		lastOutcome = -1;
		capturedSite = -1;
		moveReady = true;

		// Defaults to a computer win; any result other than 0 from findWinner keeps these values.
		int loserSide = 0;
		int winnerSide = 1;
		if (Game.findWinner() == 0) {
			// Player won the battle
			loserSide = 1;
			winnerSide = 0;
			battlesWon++;
		}
		byte tileX = cursorPos[0];
		byte tileY = cursorPos[1];
		// Winner and loser are on different sides, so removing the loser later never shifts
		// winnerIdx.
		int loserIdx = findFleetIndex(loserSide, tileX, tileY);
		int winnerIdx = findFleetIndex(winnerSide, tileX, tileY);
		// findMapObject packs flags in the low byte and the slot above it; the low 4 bits give the
		// hazard kind. With no object it returns -1, and -1 & 15 is 15, so the kind-4 branch below
		// stays off.
		int objectFlags = findMapObject(tileX, tileY, 32);

		// Rewards are paid only when side 0 wins; a computer win pays nothing here.
		if (winnerSide == 0) {
			if (loserIdx != -1) {
				for (int i = 1; i <= 4; i++)
					playerScore += hitRewards[i]
							* fleetData[1][loserIdx][1 + i];
			}
			if (objectFlags != -1) {
				lastOutcome = objectFlags & 15;
				// Kind 4 objects are not cleared and pay nothing; they stay on the map.
				if (lastOutcome != 4) {
					// objectRewards covers kinds 0..3. Kind 4 never reaches this line.
					objectReward += objectRewards[lastOutcome];
					clearMapObject(tileX, tileY, 32);
					applyTactic();
					// Hazard kind 2 grants the player a new fleet.
					if (lastOutcome == 2)
						spawnReinforcement();
				}
			}
		}
		// Income after battle
		addFunds(playerScore + objectReward);

		// Runs before removeFleet so the loser's type and index are still readable.
		handleTileEvent(loserSide, loserIdx, winnerIdx);
		removeFleet(loserSide, loserIdx);

		// Survivors are written back only when the match got past placement.
		if (winnerIdx != -1 && Game.getPhaseIndex() == 1) {
			// Slots 2..5 get Game's counts for unit kinds 1..4; strength is recomputed from them
			// next.
			for (int i = 1; i <= 4; i++)
				fleetData[winnerSide][winnerIdx][2 + i - 1] = (byte) Game
						.countUnitsOfType(winnerSide, i);
			fleetData[winnerSide][winnerIdx][8] = computeStrength(
					winnerSide, winnerIdx);
			// The winner is already on this tile; moving it in place lets moveFleetTo rerun site
			// alerts and reinforcePending, and clearing moveReady blocks the undo refund.
			if (findSiteIndex(tileX, tileY) != -1) {
				moveFleetTo(winnerSide, winnerIdx, tileX, tileY);
				moveReady = false;
			}
		} else if ((objectFlags & 15) == 4) {
			// Copies the computer's surviving kinds 1..4 into savedFleet.
			for (int i = 1; i <= 4; i++)
				savedFleet[i - 1] = (byte) Game.countUnitsOfType(1, i);
		}
	}

	/**
	 * Base value depends on site type (2 → 3000, 0 → 1000, others 2000) and is shifted by 50 per
	 * point of the roll. Example: type 0 with roll 4 gives 1000 + (4-10)*50 = 700; with roll 15 it
	 * gives 1000 - 750 = 250.
	 */
	private static final int rollCaptureReward(int site) {
		byte type = siteTable[site][2];
		int cost;
		if (type == 2)
			cost = 3000;
		else if (type == 0)
			cost = 1000;
		else
			cost = 2000;
		int roll = GameScreen.randomInt(20);
		if (roll > 10)
			captureReward = cost + -roll * 50;
		else
			captureReward = cost + (roll - 10) * 50;
		return captureReward;
	}

	/**
	 * Adds a one-ship player fleet of type 14 on a revealed free tile in the 5×5 block at (0,15).
	 * Its remaining moves are set to 0, so it cannot act until the next recountMoves.
	 */
	private static void spawnReinforcement() {
		int[] coords = new int[2];
		findFreeSpot(new int[] { 0, 15, 5, 5 }, coords, 1);
		int i = addFleet(coords[0], coords[1], 0, 1, 0, 0, 0, 0,
				14, 0);
		// addFleet returns -1 when side 0 is full or the tile already holds a player fleet.
		if (i != -1)
			fleetStats[0][i][7] = 0;
	}

	/**
	 * Runs mission events after a battle. An enemy fleet beaten can complete missions 1, 2, 3 or
	 * 5. An enemy loss with no enemy fleet on the tile captures the selected site and may count
	 * guard posts or open the gate. A player loss with no player fleet there sets the site's state
	 * from the winning enemy's type.
	 */
	private static void handleTileEvent(int loserSide, int loserIdx, int winnerIdx) {
		byte tileX = cursorPos[0];
		byte tileY = cursorPos[1];
		if (loserSide == 1) {
			int mission = missionIndex;
			if (loserIdx != -1) {
				eventActive = true;
				byte tileKind = fleetStats[loserSide][loserIdx][0];
				beatenFleetType = tileKind;
				// Beating a type 8 garrison makes garrisonFreeSite place a new one on another free
				// site.
				if (tileKind == 8)
					garrisonFreeSite();
				switch (mission) {
				case 1:
					// Mission 1: beating the type 1 fleet meets the goal and gives the player a
					// type 1 fleet in the bottom-left block.
					if (tileKind == 1) {
						objectiveMet = true;
						int[] coords = new int[2];
						findFreeSpot(new int[] { 0, 15, 5, 5 }, coords, 1);
						addFleet(coords[0], coords[1], 0, 1, 0, 0, 0, 0,
								tileKind, 0);
					}
					break;
				case 2:
					// Mission 2: each of fleet types 2..5 beaten gives the player a fleet of that
					// type, and four such wins meet the goal.
					if (tileKind > 1 && tileKind < 6) {
						int[] coords = new int[2];
						findFreeSpot(new int[] { 0, 15, 5, 5 }, coords, 1);
						addFleet(coords[0], coords[1], 0, 1, 0, 0,
								0, 0, tileKind, 0);
						sectorKillCount++;
					}
					if (sectorKillCount >= 4)
						objectiveMet = true;
					break;
				case 3:
					// Mission 3: beating type 6 places a player type 6 fleet at (1,18) and closes
					// the event.
					if (tileKind == 6) {
						addFleet(1, 18, 0, 1, 0, 0, 0, 0, tileKind, 0);
						objectiveMet = true;
						Log.log("Mission completed!");
						briefingLine = 0;
						eventActive = false;
					}
					break;
				case 5:
					// Mission 5: beating type 7 meets the goal.
					if (tileKind == 7) {
						objectiveMet = true;
						briefingLine = 0;
					}
					break;
				}
			} else {
				// No enemy fleet was on the tile, so the selected site is captured and pays
				// rollCaptureReward.
				markSite(2);
				if (mission == 4) {
					// Guard posts 0..2 match by tile; with stageProgress at 2 after mission 4
					// starts and three posts set, the third capture reaches 5.
					for (int post = 0; post < 3; post++) {
						if (guardPosts[post][0] == tileX
								&& guardPosts[post][1] == tileY) {
							markBeaconUsed(post);
							stageProgress++;
							if (stageProgress == 5)
								objectiveMet = true;
						}
					}
				} else if (mission == 6 && tileX == 8 && tileY == 12) {
					// Taking the gate tile in mission 6 reports event type 12 and opens the gate.
					beatenFleetType = 12;
					eventActive = true;
					gateOpened = true;
					briefingLine = 0;
				}
			}
		} else {
			// The enemy won with no player fleet on the tile; an enemy fleet must be there, since
			// winnerIdx indexes fleetStats[1].
			if (loserIdx == -1) {
				int state = -1;
				// Winning enemy types up to 6 leave the site in state 1, others in state 0.
				if ((fleetStats[1][winnerIdx][0] <= 6))
					state = 1;
				else
					state = 0;
				markSite(state);
			}
		}
	}

	/**
	 * Scans sites 1..14 in order and garrisons the first one in state 0 that has no enemy fleet on
	 * it, with a type 9 fleet at aiLevel 2 and aiState 3. A coin flip decides whether it gets one
	 * kind-1 ship or none. At most one fleet is added, and nothing happens when no site qualifies.
	 */
	public static void garrisonFreeSite() {
		for (int site = 1; site <= 14; site++) {
			if (siteTable[site][3] == 0) {
				byte tileX = siteTable[site][0];
				byte tileY = siteTable[site][1];
				if (findFleetIndex(1, tileX, tileY) == -1) {
					if (GameScreen.randomInt(2) == 0) {
						addFleet(tileX, tileY, 1, 1, 1, 1, 1, 2,
								9, 3);
					} else {
						addFleet(tileX, tileY, 1, 0, 1, 1, 1, 2,
								9, 3);
					}
					return;
				}
			}
		}
	}

	private static void markSite(int state) {
		// The site is matched against selectedTile, not the cursor. Capturing it pays
		// rollCaptureReward.
		for (int i = 1; i <= 14; i++) {
			if (siteTable[i][0] == selectedTile[0]
					&& siteTable[i][1] == selectedTile[1]) {
				siteTable[i][3] = (byte) state;
				if (state == 2) {
					addFunds(rollCaptureReward(i));
					capturedSite = i;
				}
			}
		}
	}

	/**
	 * Row 0 is skipped, so the zeros in it never match (0,0).
	 */
	public static int findSiteIndex(int x, int y) {
		for (int i = 1; i <= 14; i++) {
			if (siteTable[i][0] == x && siteTable[i][1] == y)
				return i;
		}
		return -1;
	}

	public static final int getSiteState(int index) {
		return siteTable[index][3];
	}

	/**
	 * Hazard kind 0 sets bit 8. Kind 3 clears bit 1 and sets bit 2, because -2 keeps every bit but
	 * bit 0. Example: flags 9 become 10.
	 */
	private static final void applyTactic() {
		if (lastOutcome == 0)
			tacticFlags |= 8;
		else if (lastOutcome == 3)
			tacticFlags = (byte) (tacticFlags & -2 | 2);
	}

	public static final void endTurn() {
		// From phase 2 the game moves to phase 3 and gives side 0 the turn without swapping sides.
		if (phase == 2) {
			phase = 3;
			activeSide = 0;
		} else {
			activeSide = 1 - activeSide;
			// Back to the player: the cursor returns to its last spot, and a fleet standing there
			// is selected; with none there, selectNextFleet picks one. Site income is then paid.
			if (activeSide == 0) {
				selectedIndex = -1;
				cursorPos[0] = savedCursorPos[0];
				cursorPos[1] = savedCursorPos[1];
				if (findFleetIndex(0, cursorPos[0],
						cursorPos[1]) == -1)
					selectNextFleet();
				else {
					updateTarget();
					commitTarget();
				}
				addFunds(calcSiteIncome());
				turnNumber++;
			} else {
				// The computer's turn starts with the world update for the current turn number.
				PathController.updateWorld(turnNumber);
			}
		}
		movesLeft = 0;
		// Fills movesLeft with the new active side's per-turn allowances.
		recountMoves();
	}

	/**
	 * Moves each of the four player units one random step, clamped to the 0..19 map. Columns 3 and
	 * 4 store old minus new for updateFlash to clear. Fleets with ships that end up on a unit's
	 * tile fight it through resolveCombat.
	 */
	public static final void moveFriendlyUnits() {
		for (int unit = 0; unit < 4; unit++) {
			// The switch handles directions 1..4; any other value leaves the unit in place.
			int direction = 1 + GameScreen.randomInt(4);
			int unitX = playerUnits[unit][1];
			int unitY = playerUnits[unit][2];
			byte type = playerUnits[unit][0];
			// direction 1 = y-1, 2 = x+1, 3 = y+1, 4 = x-1
			switch (direction) {
			case 1:
				if (unitY > 0)
					unitY--;
				break;
			case 2:
				if (unitX < 19)
					unitX++;
				break;
			case 3:
				if (unitY < 19)
					unitY++;
				break;
			case 4:
				if (unitX > 0)
					unitX--;
				break;
			}
			playerUnits[unit][3] = (byte) (playerUnits[unit][1] - unitX);
			playerUnits[unit][4] = (byte) (playerUnits[unit][2] - unitY);
			playerUnits[unit][1] = (byte) unitX;
			playerUnits[unit][2] = (byte) unitY;
			// A nonzero flashTimer also stops canMoveTo until updateFlash drains it.
			flashTimer = 8192;
			for (int side = 0; side < 2; side++) {
				for (int fleet = 0; fleet < fleetCounts[side]; fleet++) {
					if ((unitX == fleetData[side][fleet][0])
							&& (unitY == fleetData[side][fleet][1])) {
						// Fleets with no ships left are not attacked.
						if (totalShips(side, fleet) > 0)
							resolveCombat(side, fleet, type);
					}
				}
			}
		}
		PathController.resetNearGoal();
	}

	// ======== Turn Management ========

	public static final void recountMoves() {
		// Resets each active fleet's remaining moves (slot 7) to its allowance (slot 6) and sums
		// them. Example: allowances 4, 3 and 2 give movesLeft 9.
		int total = 0;
		int side = activeSide;
		byte count = fleetCounts[side];
		for (int fleet = 0; fleet < count; fleet++) {
			byte moves = fleetStats[side][fleet][6];
			total += moves;
			fleetStats[side][fleet][7] = moves;
		}
		movesLeft = total;
	}

	/**
	 * Takes at most one enemy step per call: the first fleet with moves left either steps greedily
	 * toward its target (slots 12 and 13) and returns, or gives up its moves. When the loop ends
	 * with no step made, movesLeft is zeroed so the computer turn can end.
	 */
	public static final void moveComputerFleets() {
		// Order is left, right, up, down; because the comparison below is strict, the first of two
		// equally good steps wins.
		int[][] dirs = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int k = 0; k < fleetCounts[1]; k++) {
			Log.log("-------Computer fleets moves---------");
			int i = k;

			if ((i != -1) && (fleetStats[1][i][7] > 0)) {
				// A fleet already on its target gives up the rest of its moves.
				if (fleetData[1][i][12] == fleetData[1][i][0]
						&& fleetData[1][i][13] == fleetData[1][i][1]) {
					movesLeft -= fleetStats[1][i][7];
					fleetStats[1][i][7] = 0;
				} else {
					// Squared distance to the target; a step must make it strictly smaller.
					// Example: from (5,5) toward (8,5), distance 9 becomes 4 by stepping right to
					// (6,5).
					int bestDist = (fleetData[1][i][12] - fleetData[1][i][0])
							* (fleetData[1][i][12] - fleetData[1][i][0])
							+ (fleetData[1][i][13] - fleetData[1][i][1])
									* (fleetData[1][i][13] - fleetData[1][i][1]);
					int bestX = -1;
					int bestY = -1;
					for (int d = 0; d < dirs.length; d++) {
						int nx = fleetData[1][i][0] + dirs[d][0];
						int ny = fleetData[1][i][1] + dirs[d][1];
						if (canMoveTo(1, i, nx, ny)) {
							int dist = (fleetData[1][i][12] - nx)
									* (fleetData[1][i][12] - nx)
									+ (fleetData[1][i][13] - ny)
											* (fleetData[1][i][13] - ny);
							if (dist < bestDist) {
								bestDist = dist;
								bestX = nx;
								bestY = ny;
							}
						}
					}
					if (bestX != -1) {
						Log.log("Moving NPC fleet!");
						moveFleet(i, bestX, bestY);
						return;
					}
					// No neighbouring tile both passes canMoveTo and gets closer, so the fleet's
					// moves are given up.
					Log.log("Cannot move fleet!");
					movesLeft -= fleetStats[1][i][7];
					fleetStats[1][i][7] = 0;
				}
			}
		}
		movesLeft = 0;
	}

	/**
	 * Moves enemy fleet to (x, y) and updates its visibility (bit 0 of slot 9). If the fleet was
	 * visible or lands on a revealed tile, the cursor follows it and moveDelay starts.
	 */
	private static final void moveFleet(int fleet, int x, int y) {
		byte prevX = fleetData[1][fleet][0];
		byte prevY = fleetData[1][fleet][1];
		boolean visible = (tileGrid[y][x][1] & 1) != 0;
		boolean wasVisible = (fleetData[1][fleet][9] & 1) != 0;
		// The step is paid before moving: combat on the destination may remove the fleet and
		// shift the next one into its index.
		movesLeft--;
		fleetStats[1][fleet][7]--;
		moveFleetTo(1, fleet, x, y);
		// Combat inside moveFleetTo may have removed this fleet, in which case this index now
		// holds another fleet or none; visibility is then left untouched.
		boolean present = findFleetIndex(1, x, y) == fleet;
		if (visible) {
			if (present)
				fleetData[1][fleet][9] |= (byte) 1;
			wasVisible = true;
		} else if (present)
			fleetData[1][fleet][9] = (byte) 0;
		if (wasVisible) {
			cursorPos[0] = (byte) x;
			cursorPos[1] = (byte) y;
		}
		// An enemy landing on a player fleet raises the higher alert.
		if (findFleetIndex(0, x, y) != -1)
			alertLevel = 2;
		if (wasVisible)
			moveDelay = 8192;
	}

	public static final boolean inBounds(int x, int y) {
		return x >= 0 && x < 20 && y >= 0 && y < 20;
	}

	/**
	 * tileGrid is indexed [y][x] while this takes (x, y).
	 */
	public static final void setTileType(int x, int y, int tileType) {
		tileGrid[y][x][0] = (byte) tileType;
	}

	/**
	 * A slot counts as free when its flags are 0. With no break, the last free slot in 0..4 is
	 * taken. At least one must be free, since a slot of -1 would throw.
	 */
	public static final int addMapObject(int x, int y, int flags) {
		int slot = -1;
		for (int i = 0; i < 5; i++) {
			if (mapObjects[i][2] == 0)
				slot = i;
		}
		mapObjects[slot][0] = (byte) x;
		mapObjects[slot][1] = (byte) y;
		mapObjects[slot][2] = (byte) flags;
		return slot;
	}

	public static final void revealArea(int centerX, int centerY, int radius) {
		// Marks a (2r+1)×(2r+1) square as revealed, clipped to the map; radius 3 covers 49 tiles
		// when fully inside.
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int tx = dx + centerX;
				int ty = dy + centerY;
				if (inBounds(tx, ty) && (tileGrid[ty][tx][1] & 1) == 0)
					tileGrid[ty][tx][1] |= (byte) 1;
			}
		}
		// Then every fleet of either side standing on a revealed tile becomes visible; fleets
		// already visible stay so.
		for (int side = 0; side < 2; side++) {
			for (int fi = 0; fi < fleetCounts[side]; fi++) {
				byte fx = fleetData[side][fi][0];
				byte fy = fleetData[side][fi][1];
				if (inBounds(fx, fy) && (tileGrid[fy][fx][1] & 1) != 0)
					fleetData[side][fi][9] |= (byte) 1;
			}
		}
	}

	/**
	 * True for a player fleet, a hazard or a site on the tile; enemy fleets alone do not count.
	 */
	public static final boolean isOccupied(int x, int y) {
		return findFleetIndex(0, x, y) != -1
				|| findMapObject(x, y, 32) != -1
				|| findSiteIndex(x, y) != -1;
	}

	public static final int findMapObject(int x, int y, int flags) {
		// nextObjectWithFlag jumps to the next slot sharing a flag bit, and i++ resumes just after
		// it.
		for (int i = 0;
				(i = nextObjectWithFlag(i, flags)) >= 0; i++) {
			if (x == mapObjects[i][0] && y == mapObjects[i][1]) {
				// Example: slot 2 with flags 33 returns 33 | 2<<8 = 545; callers take the kind
				// with & 15.
				return ((mapObjects[i][2] & 0xff)
						| i << 8);
			}
		}
		return -1;
	}

	/**
	 * Matches any shared bit, so 32 finds both plain hazards (32|kind) and the boss object (36).
	 */
	public static final int nextObjectWithFlag(int start, int flags) {
		for (int i = start; i < 5; i++) {
			if ((mapObjects[i][2] & flags) != 0)
				return i;
		}
		return -1;
	}

	public static final void clearMapObject(int x, int y, int flags) {
		for (int i = 0; i < 5; i++) {
			if ((mapObjects[i][2] & flags) != 0
					&& x == mapObjects[i][0]
					&& y == mapObjects[i][1]) {
				// Zero flags free the slot for addMapObject; the coordinates are left behind.
				mapObjects[i][2] = 0;
			}
		}
	}

	public static final boolean isContested(int x, int y) {
		return findFleetIndex(0, x, y) != -1
				&& findFleetIndex(1, x, y) != -1;
	}

	public static final boolean isRevealed(int x, int y) {
		return (tileGrid[y][x][1] & 1) != 0;
	}

	// ======== Cursor ========

	public static final boolean moveCursor(int dx, int dy) {
		// Moves the cursor within 0..19. With a fleet selected, the move must be a single
		// orthogonal step that the fleet under the old cursor may take with a move left, and the
		// fleet moves along. A rejected move leaves the cursor where it was.
		byte oldX = cursorPos[0];
		byte oldY = cursorPos[1];
		// Clamping means a step off the edge becomes no change. Example: x 0 with dx -1 stays 0
		// and the method returns false.
		int newX = MathUtil.max(0, MathUtil.min(19, oldX + dx));
		int newY = MathUtil.max(0, MathUtil.min(19, oldY + dy));
		boolean canMove = true;
		boolean moved = false;
		moveReady = true;
		if (newX != oldX || newY != oldY) {
			// The fleet is looked up at the old cursor rather than through selectedIndex, so a
			// player fleet is expected there.
			if (selectedIndex != -1) {
				canMove = (MathUtil.abs(dx)
						+ MathUtil.abs(dy) == 1)
						&& canMoveTo(0, findFleetIndex(0, oldX, oldY), newX,
								newY)
						&& fleetStats[0][findFleetIndex(0, oldX, oldY)][7] > 0;
				if (canMove) {
					int fleetIdx = findFleetIndex(0, oldX, oldY);
					fleetStats[0][fleetIdx][7]--;
					movesLeft--;
					moveFleetTo(0, fleetIdx, newX, newY);
					moved = true;
				}
			}
			if (canMove) {
				cursorPos[0] = (byte) newX;
				cursorPos[1] = (byte) newY;
				// The previous position is kept for undoMove.
				cursorPos[2] = (byte) oldX;
				cursorPos[3] = (byte) oldY;
				savedCursorPos[0] = (byte) newX;
				savedCursorPos[1] = (byte) newY;
				// Stepping onto an enemy raises alert 1, and every fleet move starts moveDelay.
				if (moved) {
					if (findFleetIndex(1, newX, newY) != -1)
						alertLevel = 1;
					moveDelay = 8192;
				}
				updateTarget();
				updateHighlight();
				return true;
			}
		}
		updateTarget();
		updateHighlight();
		return false;
	}

	public static final void updateTarget() {
		if (findFleetAt(cursorPos[0], cursorPos[1]) == -1) {
			targetSide = -1;
			targetIndex = -1;
		} else {
			// A player fleet takes priority when both sides share the tile.
			targetSide = ((findFleetIndex(0, cursorPos[0], cursorPos[1]) != -1) ? 0
					: 1);
			targetIndex = findFleetIndex(targetSide, cursorPos[0],
					cursorPos[1]);
		}
	}

	public static final void commitTarget() {
		selectedIndex = targetIndex;
	}

	public static final void updateHighlight() {
		if (selectedIndex == -1) {
			byte x = cursorPos[0];
			byte y = cursorPos[1];
			byte tile = tileGrid[y][x][0];
			// Tile types 0..14 double as site indices, with 0 reading row 0's state 0, so plain
			// tiles set isCapturing false. Gate and blocked tiles give 0 and leave isCapturing
			// unchanged.
			if (tile <= 14) {
				highlightIndex = tile;
				isCapturing = (siteTable[tile][3] == 2);
			} else
				highlightIndex = 0;
		} else
			highlightIndex = 0;
	}

	/**
	 * Returns the fleet under the cursor to the stored previous tile and refunds the step unless a
	 * battle cleared moveReady. A player fleet must be under the cursor.
	 */
	public static final void undoMove() {
		int i = findFleetIndex(0, cursorPos[0], cursorPos[1]);
		moveFleetTo(0, i, cursorPos[2], cursorPos[3]);
		if (moveReady) {
			movesLeft++;
			fleetStats[0][i][7]++;
			moveReady = true;
		}
		cursorPos[0] = cursorPos[2];
		cursorPos[1] = cursorPos[3];
		moveDelay = 8192;
	}

	public static final void selectNextFleet() {
		if (fleetCounts[0] > 0) {
			// Cycles from the fleet under the cursor; with none there, -1 + 1 picks index 0.
			// Example: three fleets with the cursor on index 2 wrap to 0.
			int i = MathUtil.mod(
					findFleetIndex(0, cursorPos[0], cursorPos[1]) + 1,
					fleetCounts[0]);
			cursorPos[0] = fleetData[0][i][0];
			cursorPos[1] = fleetData[0][i][1];
			// The fleet is selected for moving only when it has moves left, but it is always
			// targeted.
			selectedIndex = fleetStats[0][i][7] > 0 ? i : -1;
			targetSide = 0;
			targetIndex = i;
			highlightIndex = 0;
		}
	}

	// ======== Combat ========

	public static final int findPlayerUnitKind(int x, int y) {
		for (int i = 0; i < 4; i++) {
			if (playerUnits[i][1] == x && playerUnits[i][2] == y)
				return playerUnits[i][0];
		}
		return -1;
	}

	public static final int findSupportKind(int x, int y) {
		for (int i = 0; i < 6; i++) {
			if (supportUnits[i][1] == x && supportUnits[i][2] == y)
				return supportUnits[i][0];
		}
		return -1;
	}

	public static final int findFleetAt(int x, int y) {
		for (int side = 0; side < 2; side++) {
			int i = findFleetIndex(side, x, y);
			// Packs the result as side<<8 | index, checking side 0 first; for a side 0 fleet the
			// value equals its plain index. Example: enemy index 3 gives 259.
			if (i != -1)
				return ((side << 8) | i);
		}
		return -1;
	}

	public static final int findFleetIndex(int side, int x, int y) {
		for (int i = 0; i < fleetCounts[side]; i++) {
			if (x == fleetData[side][i][0] && y == fleetData[side][i][1])
				return i;
		}
		return -1;
	}

	// spawn fleet
	public static final int addFleet(int x, int y, int faction, int count1,
			int count2, int count3, int count4, int aiLevel,
			int fleetType, int aiState) {
		// Returns -1 when the faction already has 20 fleets or a fleet of its own on the tile;
		// otherwise the new fleet is appended at the end.
		if (fleetCounts[faction] >= 20)
			return -1;
		if (findFleetIndex(faction, x, y) != -1)
			return -1;
		int idx = fleetCounts[faction]++;
		// Both rows are zeroed first, so slots not set here (offsets, targets, visibility) start
		// at 0.
		MathUtil.fill(fleetData[faction][idx], (byte) 0);
		fleetData[faction][idx][0] = (byte) x;
		fleetData[faction][idx][1] = (byte) y;
		fleetData[faction][idx][2] = (byte) count1;
		fleetData[faction][idx][3] = (byte) count2;
		fleetData[faction][idx][4] = (byte) count3;
		fleetData[faction][idx][5] = (byte) count4;
		// Slot 14 holds the AI level, slot 8 the strength computed from the four counts just
		// written.
		fleetData[faction][idx][14] = (byte) aiLevel;
		fleetData[faction][idx][8] = computeStrength(faction, idx);
		MathUtil.fill(fleetStats[faction][idx], (byte) 0);
		fleetStats[faction][idx][0] = (byte) fleetType;
		fleetStats[faction][idx][1] = (byte) aiState;
		fleetStats[faction][idx][2] = (byte) 0;
		// Stats slots 3 and 8 start at -1.
		fleetStats[faction][idx][3] = (byte) -1;
		fleetStats[faction][idx][8] = (byte) -1;

		// Per-turn moves: type 1 gets 4, other types below 8 get 3, types 8 and above get 2.
		// Remaining moves start at 0 until recountMoves.
		if (fleetType < 8) {
			if (fleetType == 1)
				fleetStats[faction][idx][6] = (byte) 4;
			else
				fleetStats[faction][idx][6] = (byte) 3;
		} else
			fleetStats[faction][idx][6] = (byte) 2;
		// Player fleets are visible as soon as they exist.
		if (faction == 0)
			fleetData[faction][idx][9] = (byte) 1;
		return idx;
	}

	// ======== Fleet ========
	public static final void removeFleet(int side, int idx) {
		// Index -1 (no fleet) is ignored.
		if (idx != -1) {
			// The removed fleet's unspent moves leave the active side's budget.
			if (side == activeSide) {
				movesLeft -= fleetStats[side][idx][7];
			}
			// Player fleets are never deleted: the entry is reset to a single kind-1 ship with
			// strength 2 and no moves. It is placed on a revealed free tile in the bottom-left
			// block, or at (0,0) if none is found.
			if (side == 0) {
				// player fleets are reset and moved to a free spot
				boolean onSite = findSiteIndex(fleetData[side][idx][0],
						fleetData[side][idx][1]) != -1;
				int[] coords = new int[2];
				findFreeSpot(new int[] { 0, 15, 5, 5 }, coords, 1);
				fleetData[side][idx][2] = 1;
				fleetData[side][idx][3] = 0;
				fleetData[side][idx][4] = 0;
				fleetData[side][idx][5] = 0;
				fleetData[side][idx][0] = (byte) coords[0];
				fleetData[side][idx][1] = (byte) coords[1];
				fleetData[side][idx][8] = 2;
				fleetStats[side][idx][7] = 0;
				reselectPending = !onSite;
			} else {
				// Enemy entries after idx shift down one place. Any index above idx held by a caller
				// now points at a different fleet.
				for (int j = idx; j < fleetCounts[side] - 1; j++) {
					// Slots past the new count keep stale data until addFleet zeroes them.
					System.arraycopy(fleetData[side][j + 1], 0,
							fleetData[side][j], 0, 15);
					System.arraycopy(fleetStats[side][j + 1], 0,
							fleetStats[side][j], 0, 9);
				}
				fleetCounts[side]--;
			}
		}
	}

	public static final boolean canMoveTo(int side, int idx, int toX, int toY) {
		// Short-circuit order matters: inBounds runs before any tileGrid or terrain lookup.
		// Blocked tiles, terrain edges, support units, sealed passages and fleets of the same side
		// all refuse the step; an enemy fleet does not.
		return moveDelay == 0 && flashTimer == 0 && inBounds(toX, toY)
				&& tileGrid[toY][toX][0] != 16
				&& isTerrainPassable(side, idx, toX, toY)
				&& isClearPath(side, idx, toX, toY)
				&& isLegalStep(side, idx, toX, toY)
				&& findFleetIndex(side, toX, toY) == -1;
	}

	/**
	 * A tile holding a support unit refuses fleets that carry ships of kind 3 or 4 (slots 4 and
	 * 5).
	 */
	private static boolean isClearPath(int side, int idx, int x, int y) {
		if (findSupportKind(x, y) == -1)
			return true;
		int heavyShips = 0;
		heavyShips += fleetData[side][idx][4];
		heavyShips += fleetData[side][idx][5];
		if (heavyShips > 0)
			return false;
		return true;
	}

	private static boolean isLegalStep(int faction, int index, int destX, int destY) {
		// Each listed pair of neighbouring tiles is sealed in both directions; every other step
		// passes.
		byte fromX = fleetData[faction][index][0];
		byte fromY = fleetData[faction][index][1];
		// Blocked passages between specific tiles
		if (fromX == 18 && fromY == 4 && destX == 18 && destY == 5)
			return false;
		if (fromX == 18 && fromY == 5 && destX == 18 && destY == 4)
			return false;
		if (fromX == 7 && fromY == 2 && destX == 8 && destY == 2)
			return false;
		if (fromX == 8 && fromY == 2 && destX == 7 && destY == 2)
			return false;
		if (fromX == 8 && fromY == 2 && destX == 8 && destY == 3)
			return false;
		if (fromX == 8 && fromY == 3 && destX == 8 && destY == 2)
			return false;
		if (fromX == 6 && fromY == 17 && destX == 7 && destY == 17)
			return false;
		if (fromX == 7 && fromY == 17 && destX == 6 && destY == 17)
			return false;
		if (fromX == 6 && fromY == 17 && destX == 6 && destY == 16)
			return false;
		if (fromX == 6 && fromY == 16 && destX == 6 && destY == 17)
			return false;

		return true;
	}

	private static boolean isTerrainPassable(int faction, int index, int destX, int destY) {
		// Terrain below 5 at either end always passes. From terrain 5..12, each kind checks one or
		// two directions: moving +x forbids 6, 8, 10; +y forbids 7, 8, 11; -x forbids 5, 7, 12; -y
		// forbids 5, 6, 9. Example: from 9 moving down onto 8 is refused, but moving left onto 8
		// is allowed.
		byte fromX = fleetData[faction][index][0];
		byte fromY = fleetData[faction][index][1];
		byte fromTerrain = Display2.terrain[fromY][fromX];
		byte toTerrain = Display2.terrain[destY][destX];

		return (fromTerrain < 5) ? true : (toTerrain < 5) ? true
				: (fromTerrain == 5) ? (destX > fromX ? (toTerrain != 6
						&& toTerrain != 8 && toTerrain != 10)
						: destY > fromY ? (toTerrain != 7 && toTerrain != 8
								&& toTerrain != 11) : true)
						: (fromTerrain == 6) ? (destX < fromX ? (toTerrain != 5
								&& toTerrain != 7 && toTerrain != 12) : (destY > fromY ? (toTerrain != 7
								&& toTerrain != 8 && toTerrain != 11)
								: true))
								: (fromTerrain == 7) ? (destX > fromX ? (toTerrain != 6
										&& toTerrain != 8 && toTerrain != 10)
										: (destY < fromY ? (toTerrain != 5
												&& toTerrain != 6 && toTerrain != 9)
												: true))
												: (fromTerrain == 8) ? (destX < fromX ? (toTerrain != 5
														&& toTerrain != 7 && toTerrain != 12)
														: (destY < fromY ? (toTerrain != 5
																&& toTerrain != 6 && toTerrain != 9)
																: true))
																: (fromTerrain == 9) ? (destY > fromY ? (toTerrain != 7
																		&& toTerrain != 8 && toTerrain != 11)
																		: true)
																		: (fromTerrain == 10) ? (destX < fromX ? (toTerrain != 5
																				&& toTerrain != 7 && toTerrain != 12)
																				: true)
																				: (fromTerrain == 11) ? (destY < fromY ? (toTerrain != 5
																						&& toTerrain != 6 && toTerrain != 9)
																						: true)
																						: (fromTerrain == 12) ? (destX > fromX ? (toTerrain != 6
																								&& toTerrain != 8 && toTerrain != 10)
																								: true)
																								: true;
	}

	/**
	 * The move step shared by all callers. It records the offset, updates the position, and for
	 * player fleets from phase 3 on reveals tiles and alerts PathController. It then applies site
	 * effects and fights any player unit on the destination. An index of -1 does nothing.
	 */
	public static final void moveFleetTo(int side, int idx, int x, int y) {
		if (idx != -1) {
			// Offset is old minus new. Example: (4,4) to (5,4) stores -1 and 0; updateMoveDelay
			// clears them.
			fleetData[side][idx][6] = (byte) (fleetData[side][idx][0] - x);
			fleetData[side][idx][7] = (byte) (fleetData[side][idx][1] - y);
			fleetData[side][idx][0] = (byte) x;
			fleetData[side][idx][1] = (byte) y;
			// Type 0 player fleets reveal radius 3, other types radius 2.
			if (side == 0 && phase > 2) {
				if (fleetStats[side][idx][0] == 0)
					revealArea(x, y, 3);
				else
					revealArea(x, y, 2);
				PathController.alertUnits(idx);
			}
			// no opposing fleet on the destination
			if (findFleetIndex(1 - side, x, y) == -1) {
				// Site effects apply only when no opposing fleet shares the tile.
				int siteIdx = findSiteIndex(x, y);
				if (siteIdx != -1) {
					int siteState = getSiteState(siteIdx);
					// Callers decrement slot 7 before calling. At difficulty 1, a fleet with
					// exactly 2 moves left sets reinforcePending and one with 3 clears it; from
					// difficulty 2 on, any count above 1 sets it.
					if (side == 0 && siteState != 2)
						alertLevel = 1;
					else if (side == 1 && siteState == 2)
						alertLevel = 2;
					else if (side == 0 && siteState == 2
							&& (fleetStats[side][idx][7]) > 1)
						if (difficultyLevel < 2)
							reinforcePending = (fleetStats[side][idx][7]) < 3;
						else
							reinforcePending = true;
				}
			}
			// Landing on a player unit starts unit combat; resolveCombat acts only for unit kind
			// 0.
			int playerKind = findPlayerUnitKind(x, y);
			if (playerKind != -1)
				resolveCombat(side, idx, playerKind);
		}
	}

	private static final void resolveCombat(int side, int idx, int kind) {
		// Unit kind 0 against any fleet type but 4. The roll allows up to two ship losses: the
		// first happens only on roll 2, the second on roll 1 or more. A fleet left empty is
		// removed, unless it is the enemy target of the current mission, which is refilled with
		// one kind-1 ship.
		if (kind == 0 && fleetStats[side][idx][0] != 4) {
			byte[] origShips = new byte[4];
			int shipTotal = 0;
			for (int i = 0; i < 4; i++) {
				origShips[i] = fleetData[side][idx][2 + i];
				shipTotal += origShips[i];
			}
			int roll = GameScreen.randomInt(3);
			int rand = 0;
			int firstSum = 0;
			int lostCount = 0;
			if (shipTotal > 0) {
				// The lost ship is chosen with weight by count: running sums over kinds stop at
				// the first one above rand. Example: ships {2,0,1,0} with rand 2 give sums 2, 2,
				// 3, so slot 4 loses one.
				rand = GameScreen.randomInt(shipTotal);
				if (roll == 2) {
					Log.log("SHIP LOST");
					for (int i = 0; i < 4; i++) {
						firstSum += fleetData[side][idx][2 + i];
						if (firstSum > rand) {
							fleetData[side][idx][2 + i]--;
							shipTotal--;
							lostCount++;
							break;
						}
					}
				}
			} else {
				// An already empty fleet reaches this branch; mission 1, 2, 3 and 5 targets are
				// kept alive with one ship.
				byte fleetType = fleetStats[side][idx][0];
				if (side == 1) {
					if (missionIndex == 1 && fleetType == 1)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 2 && fleetType > 1
							&& fleetType < 6)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 3 && fleetType == 6)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 5 && fleetType == 7)
						fleetData[side][idx][2] = (byte) 1;
					else
						removeFleet(side, idx);
				} else
					removeFleet(side, idx);
			}
			int secondSum = 0;
			if (shipTotal > 0) {
				rand = GameScreen.randomInt(shipTotal);
				if (roll >= 1) {
					Log.log("SHIP LOST");
					for (int i = 0; i < 4; i++) {
						secondSum += fleetData[side][idx][2 + i];
						if (secondSum > rand) {
							fleetData[side][idx][2 + i]--;
							shipTotal--;
							lostCount++;
							break;
						}
					}
					// The second loss emptied the fleet; a player fleet is reset through
					// removeFleet and the loss is reported at once.
					if (shipTotal == 0) {
						byte fleetType = fleetStats[side][idx][0];
						if (side == 1) {
							if (missionIndex == 1 && fleetType == 1)
								fleetData[side][idx][2] = (byte) 1;
							else if (missionIndex == 2 && fleetType > 1
									&& fleetType < 6)
								fleetData[side][idx][2] = (byte) 1;
							else if (missionIndex == 3 && fleetType == 6)
								fleetData[side][idx][2] = (byte) 1;
							else if (missionIndex == 5 && fleetType == 7)
								fleetData[side][idx][2] = (byte) 1;
							else
								removeFleet(side, idx);
						} else {
							removeFleet(side, idx);
							shipLostFlag = true;
							lostShipCount = lostCount;
						}
					}
				}
			} else {
				byte fleetType = fleetStats[side][idx][0];
				if (side == 1) {
					if (missionIndex == 1 && fleetType == 1)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 2 && fleetType > 1
							&& fleetType < 6)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 3 && fleetType == 6)
						fleetData[side][idx][2] = (byte) 1;
					else if (missionIndex == 5 && fleetType == 7)
						fleetData[side][idx][2] = (byte) 1;
					else
						removeFleet(side, idx);
				} else
					removeFleet(side, idx);
			}
			// Reports player losses from either draw.
			if (side == 0 && lostCount > 0) {
				shipLostFlag = true;
				lostShipCount = lostCount;
			}
			fleetData[side][idx][8] = computeStrength(side, idx);
		}
	}

	/**
	 * Strength is recomputed so slot 8 matches the new counts.
	 */
	public static final void setFleetShipCounts(int faction, int idx, int count1,
			int count2, int count3, int count4) {
		fleetData[faction][idx][2] = (byte) count1;
		fleetData[faction][idx][3] = (byte) count2;
		fleetData[faction][idx][4] = (byte) count3;
		fleetData[faction][idx][5] = (byte) count4;
		fleetData[faction][idx][8] = computeStrength(faction, idx);
	}

	public static final int totalShips(int faction, int idx) {
		int total = 0;
		for (int i = 2; i <= 5; i++)
			total += fleetData[faction][idx][i];
		return total;
	}

	/**
	 * Sums count × Game.unitTypes[kind][1] for kinds 1..4 (slots 2..5). The compound += narrows to
	 * byte, so totals above 127 wrap.
	 */
	private static final byte computeStrength(int faction, int idx) {
		byte strength = 0;
		for (int i = 2; i <= 5; i++)
			strength += (fleetData[faction][idx][i] * Game.unitTypes[0 + 1
					+ (i - 2)][1]);
		return strength;
	}

	/**
	 * True when no site is captured.
	 */
	public static final boolean noIncome() {
		return calcSiteIncome() == 0;
	}

	public static final boolean isGateOpen() {
		return gateOpened;
	}

	// ======== Income ========

	public static final int calcSiteIncome() {
		// Captured sites pay by type: 2 gives 200, 1 gives 100, others 50. Example: captured sites
		// of types 2, 1 and 0 give 350.
		int income = 0;
		for (int i = 1; i <= 14; i++) {
			if (siteTable[i][3] == 2) { // captured site
				byte type = siteTable[i][2];
				if (type == 2)
					income += 200;
				else if (type == 1)
					income += 100;
				else
					income += 50;
			}
		}
		return income;
	}

	/**
	 * Every change to funds goes through here or setReservedFunds so Display2 is notified.
	 */
	public static final void addFunds(int amount) {
		funds += amount;
		Display2.onFundsChanged();
	}

	public static final void setReservedFunds(int amount) {
		reservedFunds = amount;
		Display2.onFundsChanged();
	}

	public static final int getAvailableFunds() {
		return (funds - reservedFunds);
	}

	// ======== Mission ========

	public static final void advanceMission() {
		// Increments the mission number first and then sets up that mission; numbers above 6 add
		// nothing.
		missionIndex++;
		switch (missionIndex) {
		case 1:
			// Mode 1 marks the enemy fleet at (3,13); slot 0 is ignored in this mode.
			setBeacon(1, 1, 0, 3, 13);
			break;
		case 2:
			// stageProgress gains one at the start of missions 2, 4 and 6.
			stageProgress++;
			// Four enemy fleets of types 2..5 with aiState 4, each marked below; the kill counter
			// starts over.
			addFleet(10, 13, 1, 2, 1, 1, 0, 1, 2, 4);
			addFleet(13, 18, 1, 2, 2, 1, 0, 1, 3, 4);
			addFleet(7, 16, 1, 1, 1, 1, 1, 2, 4, 4);
			addFleet(16, 12, 1, 1, 2, 0, 1, 2, 5, 4);
			setBeacon(1, 1, 0, 10, 13);
			setBeacon(1, 1, 0, 13, 18);
			setBeacon(1, 1, 0, 7, 16);
			setBeacon(1, 1, 0, 16, 12);
			sectorKillCount = 0;
			break;
		case 3:
			clearEnemyMarks();
			// The type 6 target for mission 3, marked after old marks are cleared.
			addFleet(8, 9, 1, 2, 2, 1, 1, 2, 6, 4);
			setBeacon(1, 1, 0, 8, 9);
			break;
		case 4:
			stageProgress++;
			// Turns up to three free sites into guard posts for mission 4.
			assignRandomSites();
			break;
		case 5:
			// Guard posts 0..2 are retired before mission 5's target is placed.
			for (int i = 0; i < 3; i++)
				markBeaconUsed(i);
			int[] coords = new int[2];
			// Constraint 0 keeps only the basic checks: an empty plain tile with no fleet, at
			// least one tile from hazards, in the 5×7 block at (15,0). On failure the fleet goes
			// to (0,0).
			findFreeSpot(new int[] { 15, 0, 5, 7 }, coords, 0);
			addFleet(coords[0], coords[1], 1, 2, 2, 1, 1, 2, 7, 0);
			setBeacon(1, 1, 0, coords[0], coords[1]);
			break;
		case 6:
			// Mission 6 clears old marks and builds the gate and its guards.
			stageProgress++;
			clearEnemyMarks();
			setupBossMission();
			break;
		}
	}

	private static final void assignRandomSites() {
		int freeCount = 0;
		// Free sites (state 0) are packed into the front of this list, so picks index
		// 0..freeCount-1.
		int[][] availableSites = new int[14][2];
		for (int site = 1; site <= 14; site++) {
			if (siteTable[site][3] == 0) {
				availableSites[freeCount][0] = siteTable[site][0];
				availableSites[freeCount][1] = siteTable[site][1];
				freeCount++;
			}
		}
		// Picks are kept distinct by redrawing until they differ. Fewer free sites raise
		// stageProgress to make up the gap, so mission 4 still ends at 5. From 2 after mission 4
		// starts: three posts add 3; two posts add 1 here plus 2; one post sets 4 and adds 1.
		if (freeCount > 0) {
			lastRandomPicks[0] = (byte) GameScreen.randomInt(freeCount);
			setBeacon(1, 0, 0,
					availableSites[lastRandomPicks[0]][0],
					availableSites[lastRandomPicks[0]][1]);
			if (freeCount > 1) {
				do
					lastRandomPicks[1] = (byte) GameScreen.randomInt(freeCount);
				while (lastRandomPicks[1] == lastRandomPicks[0]);
				setBeacon(1, 0, 1,
						availableSites[lastRandomPicks[1]][0],
						availableSites[lastRandomPicks[1]][1]);
				if (freeCount > 2) {
					do
						lastRandomPicks[2] = (byte) GameScreen.randomInt(freeCount);
					while ((lastRandomPicks[2] == lastRandomPicks[0])
							|| (lastRandomPicks[2] == lastRandomPicks[1]));
					setBeacon(1, 0, 2,
							availableSites[lastRandomPicks[2]][0],
							availableSites[lastRandomPicks[2]][1]);
				} else {
					lastRandomPicks[2] = (byte) -1;
					stageProgress++;
				}
			} else {
				lastRandomPicks[1] = (byte) -1;
				stageProgress = 4;
			}
		} else {
			// With no free site no post is set, and stageProgress is already at 5.
			lastRandomPicks[0] = (byte) -1;
			stageProgress = 5;
		}
		// Runs after the posts are written.
		PathController.advanceAll();
	}

	private static void setupBossMission() {
		// Guard post slot 5 holds the gate tile, outside the 0..2 range that handleTileEvent
		// counts.
		setBeacon(1, 0, 5, 8, 12);
		// Type 15 is not a site index and not blocked, so fleets may enter but findFreeSpot
		// rejects it.
		setTileType(8, 12, 15);
		// Flags 36 are hazard bit 32 plus kind 4, the kind that battle results neither pay for nor
		// clear, and that sends enemy survivors to savedFleet.
		addMapObject(8, 12, 36);
		// A player fleet on the gate is pushed one tile right; an enemy there stays.
		if (findFleetAt(8, 12) != -1) {
			int i = findFleetIndex(0, 8, 12);
			if (i != -1)
				moveFleetTo(0, i, 9, 12);
		}
		selectedIndex = -1;
		targetIndex = -1;
		highlightIndex = 0;
		targetSide = -1;
		// Three guard fleets of type 11 with aiState 2 around the gate.
		addFleet(5, 11, 1, 1, 1, 1, 1, 2, 11, 2);
		addFleet(10, 10, 1, 1, 1, 1, 1, 2, 11, 2);
		addFleet(10, 13, 1, 1, 1, 1, 1, 2, 11, 2);
		// The cursor jumps to the gate, with all selection cleared above.
		cursorPos[0] = (byte) 8;
		cursorPos[1] = (byte) 12;
	}

	public static final int getMissionIndex() {
		return missionIndex;
	}

	// ======== Save/Load ========

	public static final void save(DataOutputStream dos) throws IOException {
		// Phase 0 writes only the phase byte. Otherwise the fixed-size blocks follow, then
		// scalars, then only the live fleets, whose count comes from fleetCounts written just
		// before.
		dos.writeByte(phase);
		if (phase != 0) {
			// The grid goes row by row, two bytes per tile; load must read in exactly this order.
			for (int yy = 0; yy < 20; yy++) {
				for (int xx = 0; xx < 20; xx++)
					dos.write(tileGrid[yy][xx]);
			}
			for (int i = 0; i < 5; i++)
				dos.write(mapObjects[i]);
			for (int i = 0; i < 4; i++)
				dos.write(playerUnits[i]);
			for (int i = 0; i < 6; i++)
				dos.write(supportUnits[i]);
			for (int i = 0; i < 8; i++)
				dos.write(guardPosts[i]);
			for (int i = 1; i <= 14; i++)
				dos.write(siteTable[i]);
			dos.write(savedFleet);
			dos.writeInt(funds);
			// writeByte keeps the low 8 bits, and readByte sign-extends, so -1 survives the round
			// trip.
			dos.writeByte(selectedIndex);
			dos.writeByte(targetIndex);
			dos.writeByte(targetSide);
			dos.writeByte(alertLevel);
			dos.writeByte(missionIndex);
			dos.writeByte(briefingPage);
			dos.writeByte(dayNumber);
			dos.writeByte(battlesWon);
			dos.writeByte(skirmishCount);
			dos.writeByte(tacticFlags);
			dos.writeByte(activeSide);
			dos.writeByte(movesLeft);
			dos.writeInt(turnNumber);
			dos.writeBoolean(moveReady);
			dos.write(cursorPos);
			// Written before the fleet rows so load knows how many rows follow for each side.
			dos.write(fleetCounts);
			dos.write(savedCursorPos);
			dos.writeByte(stageProgress);
			dos.writeByte(introPage);
			dos.writeInt(difficultyLevel);
			dos.write(lastRandomPicks);
			dos.writeInt(sectorKillCount);
			for (int side = 0; side < 2; side++) {
				for (int fleet = 0; fleet < fleetCounts[side]; fleet++)
					dos.write(fleetData[side][fleet]);
			}
			for (int side = 0; side < 2; side++) {
				for (int fleet = 0; fleet < fleetCounts[side]; fleet++)
					dos.write(fleetStats[side][fleet]);
			}
		}
	}

	public static final void load(DataInputStream dis) throws IOException {
		// Resets first so arrays have their sizes and fields that are not saved, such as
		// gateOpened, reinforceRow and battleCount, get their defaults.
		resetState();
		phase = dis.readByte();
		if (phase != 0) {
			for (int yy = 0; yy < 20; yy++) {
				for (int xx = 0; xx < 20; xx++)
					dis.read(tileGrid[yy][xx]);
			}
			for (int i = 0; i < 5; i++)
				dis.read(mapObjects[i]);
			for (int i = 0; i < 4; i++)
				dis.read(playerUnits[i]);
			for (int i = 0; i < 6; i++)
				dis.read(supportUnits[i]);
			for (int i = 0; i < 8; i++)
				dis.read(guardPosts[i]);
			for (int i = 1; i <= 14; i++)
				dis.read(siteTable[i]);
			dis.read(savedFleet);
			// Funds are set through addFunds so Display2 sees the loaded value.
			funds = 0;
			addFunds(dis.readInt());
			selectedIndex = dis.readByte();
			targetIndex = dis.readByte();
			targetSide = dis.readByte();
			alertLevel = dis.readByte();
			missionIndex = dis.readByte();
			briefingPage = dis.readByte();
			dayNumber = dis.readByte();
			battlesWon = dis.readByte();
			skirmishCount = dis.readByte();
			tacticFlags = dis.readByte();
			activeSide = dis.readByte();
			movesLeft = dis.readByte();
			turnNumber = dis.readInt();
			moveReady = dis.readBoolean();
			dis.read(cursorPos);
			// Must be read before the fleet loops, whose bounds depend on it.
			dis.read(fleetCounts);
			dis.read(savedCursorPos);
			stageProgress = dis.readByte();
			introPage = dis.readByte();
			difficultyLevel = dis.readInt();
			dis.read(lastRandomPicks);
			sectorKillCount = dis.readInt();
			for (int side = 0; side < 2; side++) {
				for (int fleet = 0; fleet < fleetCounts[side]; fleet++)
					dis.read(fleetData[side][fleet]);
			}
			for (int side = 0; side < 2; side++) {
				for (int fleet = 0; fleet < fleetCounts[side]; fleet++)
					dis.read(fleetStats[side][fleet]);
			}
		}
	}

	// ======== Timers ========

	public static void updateFlash(int elapsed) {
		// Same drain rate as moveDelay: 8192 per 1000 units of elapsed. Example: elapsed 500 takes
		// 8192 to 4096.
		if (flashTimer != 0) {
			flashTimer = MathUtil.max(0, flashTimer - 8192 * elapsed / 1000);
			if (flashTimer == 0) {
				for (int unit = 0; unit < 4; unit++) {
					playerUnits[unit][3] = 0;
					playerUnits[unit][4] = 0;
				}

			}
		}
	}

	/**
	 * Reset to 0 when mission 3, mission 5 or the gate event completes.
	 */
	public static int briefingLine;

	/**
	 * Resolves the current battle automatically.
	 * Returns [playerLoss, enemyLoss]; the entry of the losing side stays -1.
	 */
	public static int[] runBattle() {
		// Even turns are the player's volleys, odd turns the enemy's.
		int turn = 0;
		int playerLoss = -1;
		int enemyLoss = -1;
		int[] pCounts = new int[5];
		int[] eCounts = new int[5];

		// Load both fleets into local arrays
		int pTotal = 0;
		int eTotal = 0;
		// Strength weighs kind i as i+1 points. Example: counts {0,2,1,0,0} give 2*2 + 1*3 = 7.
		for (int i = 0; i < 5; i++) {
			pCounts[i] = Game.unitCounts[0][i];
			pTotal += pCounts[i] * (i + 1);

			eCounts[i] = Game.unitCounts[1][i];
			eTotal += eCounts[i] * (i + 1);
		}

		// Without cheats the player's strength starts 2 points lower.
		if (!GameScreen.instance.cheatsOn) {
			pTotal -= 2;
		}

		int pRemain = pTotal;
		int eRemain = eTotal;
		int pHitBudget = 0;
		int eHitBudget = 0;
		int pShotCount = 0;
		int eShotCount = 0;

		// Sides take turns shooting until one has no strength left
		while (pRemain > 0 && eRemain > 0) {
			// Volley size follows remaining strength: 13 or more fires 3 shots, 3..12 fires 2,
			// less fires 1.
			if (turn % 2 == 0) {
				int shots;
				if (pRemain >= 13) shots = 3;
				else if (pRemain >= 3) shots = 2;
				else shots = 1;

				for (int i = 0; i < shots; i++) {
					// hit if random(100 - shots so far) <= enemy strength
					if (GameScreen.randomInt(MathUtil.max(1, 100 - pShotCount)) <= eRemain) {
						// A shot hits when the roll is at most the target's remaining strength.
						// The bound shrinks by one per shot fired, so hits grow likelier, and
						// max(1, …) keeps it positive.
						eRemain--;
					}
					pShotCount++;
				}
			} else {
				int shots;
				if (eRemain >= 13) shots = 3;
				else if (eRemain >= 3) shots = 2;
				else shots = 1;

				for (int i = 0; i < shots; i++) {
					// hit if random(100 - shots so far) <= player strength
					if (GameScreen.randomInt(MathUtil.max(1, 100 - eShotCount)) <= pRemain) {
						pRemain--;
					}
					eShotCount++;
				}
			}
			turn++;
		}

		// the player always wins in god mode
		if (GameScreen.instance.cheatsOn) {
			// With cheats the player keeps full strength and the enemy drops to 0, whatever the
			// loop produced.
			pRemain = pTotal;
			eRemain = 0;
		}

		// The match is closed before the result fields are reset, in the same way as finishBattle.
		Game.matchRunning = false;

		alertLevel = 0;
		selectedIndex = -1;
		targetIndex = -1;
		targetSide = -1;
		playerScore = 0;
		objectReward = 0;
		lastOutcome = -1;
		capturedSite = -1;
		moveReady = true;

		int winnerSide = 1;
		int loserSide = 0;
		// lostStrength is the winner's lost strength, the only loss turned into ships below.
		int lostStrength = 0;

		if (pRemain > 0) {
			winnerSide = 0;
			loserSide = 1;
			battlesWon++;
			lostStrength = pTotal - pRemain;
		} else {
			lostStrength = eTotal - eRemain;
		}

		byte tileX = cursorPos[0];
		byte tileY = cursorPos[1];

		// Refreshed so the target reflects the fleets on the battle tile.
		updateTarget();
		int loserIdx = findFleetIndex(loserSide, tileX, tileY);
		int winnerIdx = findFleetIndex(winnerSide, tileX, tileY);
		int objectFlags = findMapObject(tileX, tileY, 32);

		// Rewards and losses of the winning side
		if (winnerSide == 0) {
			// The winner's loss starts at 0 while the loser's stays -1.
			playerLoss = 0;

			if (loserIdx != -1) {
				for (int i = 1; i <= 4; i++)
					playerScore += hitRewards[i]
							* fleetData[1][loserIdx][1 + i];
			}
			if (objectFlags != -1) {
				lastOutcome = objectFlags & 15;
				if (lastOutcome != 4) {
					objectReward += objectRewards[lastOutcome];
					clearMapObject(tileX, tileY, 32);
					applyTactic();
					if (lastOutcome == 2) {
						spawnReinforcement();
					}
				}
			}

			// Draws kinds 1..4 and takes their cost (kind+1), but removes a ship only while
			// strength is still owed after the cost. Example: 4 owed, kind 2 costs 3 and removes
			// one ship; kind 1 then costs 2 and ends the loop without removing another.
			while (lostStrength > 0) {
				int kind = 1 + GameScreen.randomInt(4);
				if (pCounts[kind] > 0) {
					int cost = kind + 1;
					lostStrength -= cost;
					if (lostStrength > 0) {
						pCounts[kind]--;
						playerLoss++;
					}
				}
			}
		} else {
			enemyLoss = 0;

			while (lostStrength > 0) {
				int kind = 1 + GameScreen.randomInt(4);
				if (eCounts[kind] > 0) {
					int cost = kind + 1;
					lostStrength -= cost;
					if (lostStrength > 0) {
						eCounts[kind]--;
						enemyLoss++;
					}
				}
			}
		}

		// Rewards are paid before mission events and removal.
		addFunds(playerScore + objectReward);
		handleTileEvent(loserSide, loserIdx, winnerIdx);
		// The loser goes after handleTileEvent has read it; the winner is on the other side, so
		// its index is unaffected.
		removeFleet(loserSide, loserIdx);

		if (winnerIdx != -1) {
			// write the surviving ships back to the winning fleet
			for (int i = 1; i <= 4; i++) {
				// Local counts for kinds 1..4 go to slots 2..5; kind 0 is not stored in the fleet.
				if (winnerSide == 0) {
					fleetData[winnerSide][winnerIdx][2 + (i - 1)] = (byte) pCounts[i];
				} else {
					fleetData[winnerSide][winnerIdx][2 + (i - 1)] = (byte) eCounts[i];
				}
			}
			fleetData[winnerSide][winnerIdx][8] = computeStrength(winnerSide, winnerIdx);

			// As in finishBattle, a winner on a site is moved in place to rerun site effects, and
			// the undo refund is blocked.
			if (findSiteIndex(tileX, tileY) != -1) {
				moveFleetTo(winnerSide, winnerIdx, tileX, tileY);
				moveReady = false;
			}
		} else if ((objectFlags & 15) == 4) {
			// Enemy survivors on a kind-4 object are kept in savedFleet.
			for (int i = 1; i <= 4; i++)
				savedFleet[i - 1] = (byte) eCounts[i];
		}

		battleCount++;
		return new int[] { playerLoss, enemyLoss };
	}

	public static void sendReinforcement() {
		int row = reinforceRow;
		// Moves player fleet 0 to (1,row) for rows 15, 16 and 17, then stops; the cursor follows
		// and moveDelay starts.
		if (row < 18) {
			cursorPos[0] = (byte) 1;
			cursorPos[1] = (byte) row;
			moveDelay = 8192;
			moveFleetTo(0, 0, 1, row);
			reinforceRow++;
		}
	}

	public static void skipFleet() {
		// Only for a player fleet targeted during the player's turn. Its remaining moves are given
		// up, then the selection cycles until a fleet with moves is found or every fleet has been
		// tried once.
		if (activeSide == 0 && targetIndex != -1
				&& targetSide == 0) {
			movesLeft -= fleetStats[0][targetIndex][7];
			fleetStats[0][targetIndex][7] = 0;
			int i = 0;
			do {
				selectNextFleet();
				updateTarget();
				i++;
			} while (fleetStats[0][targetIndex][7] <= 0
					&& i < fleetCounts[0]);
		}
	}

	public static void selectNextReadyFleet() {
		int i = 0;
		// Cycles at least once and stops at a fleet with moves or after fleetCounts[0] tries.
		// findFleetAt checks side 0 first, so its packed value is a plain side-0 index here.
		do {
			selectNextFleet();
			i++;
		} while (fleetStats[0][findFleetAt(cursorPos[0], cursorPos[1])][7] <= 0
				&& i < fleetCounts[0]);
		reselectPending = false;
	}

	/**
	 * Looks for the requested kind within the 5×5 square around the cursor. Tiles off the map only
	 * fail to match, because every lookup used compares coordinates without indexing by them.
	 */
	public static boolean hasNearbyTarget(int targetKind) {
		byte centerX = cursorPos[0];
		byte centerY = cursorPos[1];
		for (int dy = -2; dy <= 2; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				int x = dx + centerX;
				int y = dy + centerY;
				if (targetKind == 14) {
					// Kind 14 counts sites other than site 1.
					if (findSiteIndex(x, y) > 1)
						return true;
				} else if (targetKind == 10) {
					if (findMapObject(x, y, 32) != -1)
						return true;
				} else if (targetKind == 15) {
					if (findSupportKind(x, y) != -1)
						return true;
				} else if (targetKind == 16) {
					if (findPlayerUnitKind(x, y) != -1)
						return true;
				} else if (targetKind == 12) {
					// Kind 12 looks for a type 9 enemy garrison.
					int fleetIdx = findFleetIndex(1, x, y);
					if (fleetIdx != -1
							&& fleetStats[1][fleetIdx][0] == 9)
						return true;
				} else if (targetKind == 11) {
					int fleetIdx = findFleetIndex(1, x, y);
					if (fleetIdx != -1
							&& fleetStats[1][fleetIdx][0] == 8)
						return true;
					// Kind 11 also accepts a free site (state 0), besides a type 8 enemy fleet;
					// site 0 never matches since findSiteIndex returns 1..14 or -1.
					int site = findSiteIndex(x, y);
					if (site > 0 && siteTable[site][3] == 0)
						return true;
				}
			}
		}
		return false;
	}
}
