/*
 * Tests the campaign layer in BattleState against the game's real data: stepping and undo, combat
 * losses, enemy moves, auto battles and their pay, funds and site income, missions, and a save and
 * load round trip. The one-time boot brings the game up so the campaign terrain exists. Each test
 * then blanks that terrain, resets BattleState and parks the player units. It swaps
 * GameScreen2.random for a Script so rolls are fixed. All of this state is static and shared
 * between tests, so fresh must run before each test and restore after it, putting back the saved
 * terrain rows and generator.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign's rules in BattleState: moves, combat, funds, missions, save and load. */
public class CampaignRulesTest {
    /** A Random whose nextInt() returns the given values in turn (the last one repeats). */
    static class Script extends Random {
        /**
         * The scripted values, handed out in order.
         */
        int[] v;
        /**
         * How many calls have been made; it keeps growing after the script runs out.
         */
        int i;
        Script(int[] v) { this.v = v; }
        /**
         * Math.min clamps the index, so after the last value that value repeats: with {2, 0, 1}
         * the calls return 2, 0, 1, 1, 1 and so on. Only the no-argument nextInt is scripted;
         * every other Random method keeps the superclass behaviour.
         */
        public int nextInt() { return v[Math.min(i++, v.length - 1)]; }
    }

    /**
     * Copies of the first 20 campaign terrain rows, taken before each test blanks them.
     */
    static byte[][] terrain;
    /**
     * The game's own generator, kept so restore can put it back after a test installs a Script.
     */
    Random random;

    /**
     * Runs once for the class; bringing the game to its menu and invalidating the display is what
     * fills Display2.terrain and GameScreen.instance, which the assertions check before any test
     * relies on them.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu("");
        Display2.invalidate(); // as the first layout of a game does
        assertNotNull("campaign terrain loaded from the data", Display2.terrain);
        assertNotNull(GameScreen.instance);
    }

    @Before
    public void fresh() {
        // Kept before any test replaces it with a Script.
        random = GameScreen2.random;
        // Only 20 rows are copied and blanked, so the campaign map is assumed to be at least 20
        // rows high.
        terrain = new byte[20][];
        for (int y = 0; y < 20; y++)
            terrain[y] = (byte[]) Display2.terrain[y].clone();
        // With every tile at 0 the only terrain a move meets is the terrain a test writes itself.
        for (int y = 0; y < 20; y++)
            Arrays.fill(Display2.terrain[y], (byte) 0);
        BattleState.resetState();
        BattleState.phase = 1;
        // resetState leaves every player unit at (0,0): park them off the tiles used here
        for (int i = 0; i < 4; i++)
            BattleState.playerUnits[i] = new byte[] {-1, 19, 19, 0, 0};
        // God mode changes battle results (autoBattleWinsOrLosesAndPays relies on this), so each
        // test starts with it off.
        GameScreen.instance.cheatsOn = false;
    }

    @After
    public void restore() {
        // The cloned rows are put back as the live rows rather than copied into the blanked ones.
        GameScreen2.random = random;
        for (int y = 0; y < 20; y++)
            Display2.terrain[y] = terrain[y];
        GameScreen.instance.cheatsOn = false;
    }

    /**
     * Adds a side-0 fleet at (x, y) with c1 ships of the first kind, c2 of the second and the
     * given type. recountMoves then folds its allowance into movesLeft. The cursor is placed on
     * the fleet and it is selected, so moveCursor moves this fleet. Returns its index in the
     * player's fleet list.
     */
    static int player(int x, int y, int c1, int c2, int type) {
        int i = BattleState.addFleet(x, y, 0, c1, c2, 0, 0, 0, type, 0);
        BattleState.recountMoves();
        BattleState.cursorPos[0] = (byte) x;
        BattleState.cursorPos[1] = (byte) y;
        BattleState.selectedIndex = i;
        return i;
    }

    @Test
    public void movesCostOneStepEachAndStopAtTerrainAndBlocks() {
        // A type 1 fleet: x is field 0 of fleetData, y field 1, and the fleet's own remaining
        // moves are field 7 of fleetStats.
        int f = player(5, 5, 1, 0, 1);
        assertEquals("type 1 moves 4 a turn", 4, BattleState.movesLeft);
        assertFalse("diagonal step refused", BattleState.moveCursor(1, 1));
        assertTrue(BattleState.moveCursor(1, 0));
        assertEquals(6, BattleState.fleetData[0][f][0]);
        assertEquals(3, BattleState.fleetStats[0][f][7]);
        assertEquals(3, BattleState.movesLeft);
        assertFalse("the move animation freezes the next step", BattleState.moveCursor(1, 0));
        // A large elapsed time drains the delay to 0, which lets the next step through.
        BattleState.updateMoveDelay(100000);
        assertEquals(0, BattleState.moveDelay);
        BattleState.undoMove();
        assertEquals("undo puts the fleet back", 5, BattleState.fleetData[0][f][0]);
        assertEquals("undo refunds the step", 4, BattleState.fleetStats[0][f][7]);
        assertEquals(4, BattleState.movesLeft);
        // The delay is cleared by hand so that the tile test below is refused because of the tile,
        // not because of the delay.
        BattleState.moveDelay = 0;
        BattleState.setTileType(6, 5, 16);
        assertFalse("tile type 16 is impassable", BattleState.moveCursor(1, 0));
        // coast 5 cannot be left eastwards onto coast 6, but can be left southwards onto it
        Display2.terrain[5][5] = 5;
        Display2.terrain[6][5] = 6;
        BattleState.setTileType(6, 5, 0);
        Display2.terrain[5][6] = 6;
        assertFalse("terrain 5 -> 6 eastwards is blocked", BattleState.moveCursor(1, 0));
        assertEquals(5, BattleState.fleetData[0][f][0]);
        assertTrue("terrain 5 -> 6 southwards passes", BattleState.moveCursor(0, 1));
        assertEquals(6, BattleState.fleetData[0][f][1]);
        BattleState.moveDelay = 0;
        // The fleet's own count is zeroed, so the step must be refused even though movesLeft may
        // still be above zero.
        BattleState.fleetStats[0][f][7] = 0;
        assertFalse("a fleet without moves left stays", BattleState.moveCursor(0, 1));
        // With no fleet selected, the cursor moves 3 columns and the fleet's y stays at 6.
        BattleState.selectedIndex = -1;
        assertTrue("with no fleet selected the cursor roams", BattleState.moveCursor(3, 0));
        assertEquals(6, BattleState.fleetData[0][f][1]);
    }

    @Test
    public void combatOnAUnitLosesShipsByTheRoll() {
        // Unit 0 sits on (6,5), the cell east of the fleet, so each step right lands on it and
        // starts a fight.
        BattleState.playerUnits[0] = new byte[] {0, 6, 5, 0, 0};
        int f = player(5, 5, 2, 1, 0);
        GameScreen2.random = new Script(new int[] {0});
        assertTrue(BattleState.moveCursor(1, 0));
        assertEquals("roll 0 loses nothing", 3, BattleState.totalShips(0, f));
        assertFalse(BattleState.shipLostFlag);
        BattleState.moveDelay = 0;
        BattleState.moveCursor(-1, 0);
        BattleState.moveDelay = 0;
        // The roll is 2 and the next calls give 0 and 1. The fleet's 2 + 1 ships drop to 1 + 0, so
        // 2 ships are lost.
        GameScreen2.random = new Script(new int[] {2, 0, 1});
        assertTrue(BattleState.moveCursor(1, 0));
        assertEquals("roll 2 loses a ship of the first kind", 1, BattleState.fleetData[0][f][2]);
        assertEquals("and one of the second", 0, BattleState.fleetData[0][f][3]);
        assertTrue(BattleState.shipLostFlag);
        assertEquals(2, BattleState.lostShipCount);
        assertEquals("strength follows the ships", Game.unitTypes[1][1], BattleState.fleetData[0][f][8]);
        // kind 4 fleets are immune
        BattleState.fleetStats[0][f][0] = 4;
        // The fleet is moved off the unit and back on through moveFleetTo, with no cursor
        // involved; the roll of 2 leaves it at 1 ship.
        BattleState.moveFleetTo(0, f, 5, 5);
        GameScreen2.random = new Script(new int[] {2, 0, 0});
        BattleState.moveFleetTo(0, f, 6, 5);
        assertEquals(1, BattleState.totalShips(0, f));
        // the enemy fleet mission 1 needs is kept with one ship; any other enemy is removed
        BattleState.missionIndex = 1;
        // The third addFleet argument is the side: 1 puts the fleet in the enemy list. Each enemy
        // gets a unit placed on the cell east of it.
        int e = BattleState.addFleet(7, 7, 1, 1, 0, 0, 0, 0, 1, 0);
        BattleState.addFleet(9, 9, 1, 1, 0, 0, 0, 0, 2, 0);
        BattleState.playerUnits[1] = new byte[] {0, 8, 7, 0, 0};
        BattleState.playerUnits[2] = new byte[] {0, 10, 9, 0, 0};
        GameScreen2.random = new Script(new int[] {2, 0, 0});
        BattleState.moveFleetTo(1, e, 8, 7);
        assertEquals(2, BattleState.fleetCounts[1]);
        assertEquals(1, BattleState.fleetData[1][e][2]);
        GameScreen2.random = new Script(new int[] {2, 0, 0});
        BattleState.moveFleetTo(1, 1, 10, 9);
        assertEquals("a lost enemy fleet leaves", 1, BattleState.fleetCounts[1]);
    }

    @Test
    public void unitsAndFleetsFightOnlyListedFleetsAndStayOnTheMap() {
        // A removed enemy fleet leaves a copy of the last one behind the count.
        BattleState.addFleet(3, 3, 1, 1, 0, 0, 0, 0, 2, 0);
        BattleState.addFleet(5, 5, 1, 1, 0, 0, 0, 0, 2, 0);
        BattleState.removeFleet(1, 0);
        BattleState.playerUnits[0] = new byte[] {0, 5, 4, 0, 0};
        BattleState.playerUnits[1] = new byte[] {-1, 19, 10, 0, 0};
        // unit 0 steps down onto the fleet and rolls 0; then 5: unit 1 steps right (a second fight would roll 2)
        GameScreen2.random = new Script(new int[] {2, 0, 0, 0, 5});
        BattleState.moveFriendlyUnits();
        // Unit 0 uses the rolls 2, 0, 0 for its single fight. The 5 that follows is unit 1's
        // value. The fleet keeps 1 of its ships.
        assertEquals("the fleet survives its one fight", 1, BattleState.fleetCounts[1]);
        assertEquals(1, BattleState.totalShips(1, 0));
        assertEquals("a unit on the last column stays on the map", 19, BattleState.playerUnits[1][1]);
        // An enemy fleet that loses its last ship on its step leaves the next fleet's moves and sight as they were.
        BattleState.removeFleet(1, 0);
        BattleState.playerUnits[0] = new byte[] {0, 6, 5, 0, 0};
        BattleState.addFleet(5, 5, 1, 1, 0, 0, 0, 0, 2, 0);
        BattleState.addFleet(10, 10, 1, 1, 0, 0, 0, 0, 2, 0);
        // Fields 12 and 13 point the first fleet's step at (7,5). Unit 0 waits on (6,5), next to
        // its start.
        BattleState.fleetData[1][0][12] = 7;
        BattleState.fleetData[1][0][13] = 5;
        BattleState.fleetData[1][1][9] = 1;
        BattleState.flashTimer = 0;
        BattleState.activeSide = 1;
        // The first fleet has 3 moves and the second 3 more, so the pool is 6. Losing the first
        // fleet's 3 leaves 3. The survivor then moves to index 0 with its own count and sight.
        BattleState.recountMoves();
        GameScreen2.random = new Script(new int[] {2, 0});
        BattleState.moveComputerFleets();
        assertEquals(1, BattleState.fleetCounts[1]);
        assertEquals("the lost fleet's moves leave the pool", 3, BattleState.movesLeft);
        assertEquals("the next fleet keeps its moves", 3, BattleState.fleetStats[1][0][7]);
        assertEquals("and its sight", 1, BattleState.fleetData[1][0][9]);
    }

    @Test
    public void anEnemyStepsAwayOnlyIntoAFreeCell() {
        BattleState.playerUnits[0] = new byte[] {0, 9, 5, 0, 0};
        BattleState.addFleet(5, 5, 1, 1, 0, 0, 0, 0, 8, 1); // type 8 in state 1 keeps away from the unit
        BattleState.addFleet(4, 5, 1, 1, 0, 0, 0, 0, 2, 0);
        PathController.updateWorld(0);
        // The test expects field 10 to hold the unit's x, 9. Field 12 stays at the fleet's own x,
        // 5, because (4,5), the cell away from the unit, holds the second fleet.
        assertEquals(9, BattleState.fleetData[1][0][10]);
        assertEquals("the cell behind it is taken", 5, BattleState.fleetData[1][0][12]);
    }

    @Test
    public void autoBattleWinsOrLosesAndPays() {
        // Roll 0 is used for every shot of every battle in this test; the comment below treats it
        // as a hit.
        GameScreen2.random = new Script(new int[] {0});
        int p = player(5, 5, 2, 0, 0);
        BattleState.addFleet(5, 5, 1, 1, 0, 0, 0, 0, 2, 0);
        // runBattle reads each side's ships from Game.unitCounts, indexed by type, rather than
        // from the fleets on the map.
        Game.unitCounts = new int[][] {{0, 2, 0, 0, 0}, {0, 1, 0, 0, 0}};
        int[] r = BattleState.runBattle();
        assertEquals("won without loss", 0, r[0]);
        assertEquals(-1, r[1]);
        assertEquals("the beaten enemy leaves", 0, BattleState.fleetCounts[1]);
        // Funds start at 1000, and one enemy ship of type 1 was sunk.
        assertEquals("the sunk ship's reward is paid", 1000 + BattleState.hitRewards[1], BattleState.funds);
        assertEquals(2, BattleState.fleetData[0][p][2]);
        assertEquals(1, BattleState.battlesWon);
        assertEquals(1, BattleState.battleCount);
        // equal strength: the player starts 2 short and loses, unless god mode is on
        BattleState.addFleet(5, 5, 1, 3, 0, 0, 0, 0, 2, 0);
        Game.unitCounts = new int[][] {{0, 3, 0, 0, 0}, {0, 3, 0, 0, 0}};
        GameScreen.instance.cheatsOn = true;
        assertEquals(0, BattleState.runBattle()[0]);
        assertEquals(0, BattleState.fleetCounts[1]);
        GameScreen.instance.cheatsOn = false;
        BattleState.addFleet(5, 5, 1, 1, 0, 0, 0, 0, 2, 0);
        Game.unitCounts = new int[][] {{0, 1, 0, 0, 0}, {0, 1, 0, 0, 0}};
        BattleState.cursorPos[0] = 5;
        BattleState.cursorPos[1] = 5;
        r = BattleState.runBattle();
        assertEquals("lost", -1, r[0]);
        assertEquals(1, BattleState.fleetCounts[1]);
        assertEquals("a beaten player fleet is rebuilt with one ship", 1, BattleState.totalShips(0, p));
        assertEquals(0, BattleState.fleetStats[0][p][7]);
        // 1 ship was sunk in the first battle and 3 in the god-mode one, and the lost battle adds
        // nothing: 1000 plus 4 rewards.
        assertEquals(1000 + 4 * BattleState.hitRewards[1], BattleState.funds);
        // every shot hits: a battle of large fleets runs past 100 shots a side to its end
        Game.unitCounts = new int[][] {{0, 100, 0, 0, 0}, {0, 100, 0, 0, 0}};
        assertEquals(-1, BattleState.runBattle()[0]);
    }

    @Test
    public void fundsReserveAndSiteIncome() {
        // Funds start at 1000 with nothing reserved.
        assertEquals(1000, BattleState.getAvailableFunds());
        BattleState.addFunds(500);
        // 1500 minus the latest reservation, 400, gives the 1100 that is asserted; the earlier 300
        // no longer counts.
        BattleState.setReservedFunds(300);
        BattleState.setReservedFunds(400);
        assertEquals("the reservation is replaced, not added", 1100, BattleState.getAvailableFunds());
        assertEquals(1500, BattleState.funds);
        assertEquals("site 1 (type 2) starts captured", 200, BattleState.calcSiteIncome());
        // Column 3 of a site's row is its capture state, and 2 counts as captured. Sites 1, 3 and
        // 2 pay 200, 100 and 50.
        BattleState.siteTable[3][3] = 2;
        BattleState.siteTable[2][3] = 2;
        assertEquals(200 + 100 + 50, BattleState.calcSiteIncome());
        assertFalse(BattleState.noIncome());
        // Values 1 and 0 in column 3 do not count as captured, so no site pays.
        BattleState.siteTable[1][3] = 1;
        BattleState.siteTable[2][3] = 0;
        BattleState.siteTable[3][3] = 1;
        assertTrue("no captured site, no income", BattleState.noIncome());
    }

    @Test
    public void missionsAdvanceOnTheirObjectives() {
        BattleState.initBoard();
        assertEquals(1, BattleState.getMissionIndex());
        // Mission 1's target is the enemy fleet at (3,13); field 5 of its stats marks it.
        int e = BattleState.findFleetIndex(1, 3, 13);
        assertEquals("mission 1 marks its target", 1, BattleState.fleetStats[1][e][5]);
        // beating the type 1 fleet meets mission 1's objective and adds it to the player's fleets
        GameScreen2.random = new Script(new int[] {0});
        // A player fleet with four ships of each kind is placed on the target's cell and the
        // cursor is put there, so runBattle fights there with the counts below.
        BattleState.addFleet(3, 13, 0, 4, 4, 4, 4, 0, 0, 0);
        BattleState.cursorPos[0] = 3;
        BattleState.cursorPos[1] = 13;
        int own = BattleState.fleetCounts[0];
        Game.unitCounts = new int[][] {{0, 4, 4, 4, 4}, {0, 1, 0, 0, 0}};
        assertEquals(0, BattleState.runBattle()[0]);
        assertTrue(BattleState.objectiveMet);
        assertEquals(own + 1, BattleState.fleetCounts[0]);
        // The new player fleet has type 1, the type of the beaten target.
        assertEquals(1, BattleState.fleetStats[0][own][0]);
        // The game's generator is put back before missions set up, so the later checks cover a
        // range rather than exact cells.
        GameScreen2.random = random;
        int enemies = BattleState.fleetCounts[1];
        BattleState.advanceMission();
        assertEquals(2, BattleState.getMissionIndex());
        assertEquals("mission 2 sends four fleets", enemies + 4, BattleState.fleetCounts[1]);
        assertEquals(1, BattleState.stageProgress);
        BattleState.advanceMission();
        // This call moves to mission 3, and the test finds a type 6 enemy at (8,9).
        assertEquals(6, BattleState.fleetStats[1][BattleState.findFleetIndex(1, 8, 9)][0]);
        BattleState.advanceMission();
        assertEquals(2, BattleState.stageProgress);
        BattleState.advanceMission();
        int boss = BattleState.fleetCounts[1] - 1;
        assertEquals("mission 5's fleet is of type 7", 7, BattleState.fleetStats[1][boss][0]);
        // The mission 5 fleet is only checked to lie at x of 15 or more and y of 6 or less, since
        // it is set up with the game's generator.
        assertTrue(BattleState.fleetData[1][boss][0] >= 15 && BattleState.fleetData[1][boss][1] <= 6);
    }

    @Test
    public void saveThenLoadRestoresTheCampaign() throws Exception {
        BattleState.initBoard();
        BattleState.addFunds(777);
        // A step with no fleet selected, so only the cursor changes.
        BattleState.moveCursor(0, -1);
        BattleState.siteTable[5][3] = 2;
        BattleState.turnNumber = 9;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BattleState.save(new DataOutputStream(out));
        Object[] before = {BattleState.tileGrid, BattleState.fleetData, BattleState.fleetStats, BattleState.siteTable,
            BattleState.mapObjects, BattleState.guardPosts, BattleState.cursorPos, BattleState.fleetCounts};
        // The deep copy keeps the values as saved even if resetState or load rewrite the same
        // array objects.
        before = (Object[]) deepCopy(before);
        int[] scalars = {BattleState.funds, BattleState.missionIndex, BattleState.turnNumber, BattleState.movesLeft,
            BattleState.phase, BattleState.selectedIndex};
        BattleState.resetState();
        BattleState.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        Object[] after = {BattleState.tileGrid, BattleState.fleetData, BattleState.fleetStats, BattleState.siteTable,
            BattleState.mapObjects, BattleState.guardPosts, BattleState.cursorPos, BattleState.fleetCounts};
        assertTrue(Arrays.deepEquals(before, after));
        assertArrayEquals(scalars, new int[] {BattleState.funds, BattleState.missionIndex, BattleState.turnNumber,
            BattleState.movesLeft, BattleState.phase, BattleState.selectedIndex});
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        BattleState.save(new DataOutputStream(again));
        // A second save of the loaded state must give the same bytes, so nothing is read twice or
        // skipped.
        assertArrayEquals("load reads exactly what save wrote", out.toByteArray(), again.toByteArray());
    }

    /**
     * Handles only byte[] leaves inside nested Object[] arrays; any other array type fails the
     * cast. Each copy is built with the source's component type, so a byte[][] stays a byte[][],
     * and Arrays.deepEquals compares like with like.
     */
    static Object deepCopy(Object o) {
        if (o instanceof byte[])
            return ((byte[]) o).clone();
        Object[] a = (Object[]) o;
        Object[] c = (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), a.length);
        for (int i = 0; i < a.length; i++)
            c[i] = deepCopy(a[i]);
        return c;
    }
}
