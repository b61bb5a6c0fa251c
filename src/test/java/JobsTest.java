/*
 * Drives BattleMidlet through Phone, which runs the game loop one frame at a time on the test
 * thread, and checks each job a player does from the main menu: options, single battle, tutorial,
 * versus, campaign, port battles, pause and continue, leaving through the extras, the cheat code
 * and quit. Before each test, start() boots the phone or reboots it with its record stores wiped,
 * then brings it to the main menu at node 0. Helpers chain menu presses and frame loops up to game
 * node 26, after which Phone.play and Phone.step act for the humans until a given game-screen
 * state. Every loop has a frame or step bound, so a flow that gets stuck fails an assertion
 * instead of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * One test per job a player does, through BattleMidlet on a windowless phone whose JAD also sets
 * text 16 (the cheat code's switch). Main menu items: 3 single battle, 4 versus, 5 campaign,
 * 7 options, 10 quit, 2 continue (only with a saved game).
 */
public class JobsTest {
    /**
     * Phone.boot writes this line after the fixed MIDlet lines of its temporary JAD;
     * theCheatCodeWinsABattleWithFivePressesOfZero relies on the switch it turns on.
     */
    static final String JAD = "DCHOC-16: on\n";

    @Before
    public void start() throws Exception {
        // The first test boots and later tests reboot, which also reseeds the random draws; toMenu
        // then throws if the intro or the main menu is not reached within 300 frames.
        Phone.toMenu(JAD);
    }

    /** Skips the tutorial, which the first game would start. */
    static void tutorialDone() {
        // Only bit 0 is set and the other bits are kept;
        // theFirstGameStartsTheTutorialOnItsSmallMap checks that the tutorial itself sets this bit
        // when it ends.
        GameScreen2.values[6] |= 1;
    }

    /** From the main menu, a setup form (17 or 18) to its Start button and the game's node. */
    static void startGame(int menuItem, int form) throws Exception {
        // The menu item opens the form, with up to 100 frames to reach it.
        Phone.choose(menuItem);
        assertTrue(Phone.until(form, 100));
        // Item 3 on either setup form is its Start button.
        Phone.choose(3);
        assertTrue(Phone.until(26, 100));
    }

    @Test
    public void startPlaysTheIntroAndOpensTheMainMenu() throws Exception {
        // start() has already passed the intro, so the phone is rebooted to see the intro from the
        // beginning.
        Phone.reboot();
        boolean intro = false, gate = false;
        // Up to 600 half-second frames, noting whether node 20 (the intro, which toMenu also waits
        // for) and node 23 are passed before the menu rests at node 0.
        for (int i = 0; i < 600 && TileMap.currentNode != 0; i++) {
            intro |= TileMap.currentNode == 20;
            gate |= TileMap.currentNode == 23;
            Phone.frame(500);
        }
        assertTrue("the intro showed", intro);
        assertFalse("pair node 33 passes the trial gate by", gate);
        assertEquals(0, TileMap.currentNode);
        // Outside a trial and without a saved game the first item is Single battle.
        assertEquals(3, Phone.menu().getCursor());
        // Key 50 ('2') moves the cursor to lower items, so from the first item it wraps to the
        // last one, 10.
        Phone.key(50);
        assertEquals("the cursor wraps to Quit", 10, Phone.menu().getCursor());
    }

    @Test
    public void optionsSetVolumeAndSoundAndKeepThemAfterARestart() throws Exception {
        // Item 7 opens the options form at node 4.
        Phone.choose(7);
        assertTrue(Phone.until(4, 100));
        // Two presses of 54 ('6') raise the volume to 2 and play the sound whose id the next
        // assertion reads by reflection.
        Phone.key(54);
        Phone.key(54);
        assertEquals(2, GameCanvas.getVolume());
        assertEquals("the blip plays", 65540, ((Integer) Phone.get(GameCanvas.class, null, "currentSound")).intValue());
        Phone.choose(7);
        assertEquals("sound off", 0, GameCanvas.getVolume());
        Phone.choose(6);
        assertEquals("sound on", 3, GameCanvas.getVolume());
        Phone.choose(5);
        assertEquals("computer's moves hidden", 1, GameScreen2.values[4]);
        // -7 is the right soft key, which goes back from the options to the main menu.
        Phone.key(-7);
        assertTrue(Phone.until(0, 100));
        assertEquals("the menu music plays", 65539, ((Integer) Phone.get(GameCanvas.class, null, "currentSound")).intValue());
        // Quit and then Yes store the settings, but the MIDlet object is kept, so the lines below
        // clear the values in memory.
        Phone.choose(10);
        assertTrue(Phone.until(9, 100));
        Phone.choose(0);
        // Started again, the MIDlet builds its scene and flow anew from the phone's memory.
        GameCanvas.applyVolumeLevel(0);
        GameScreen2.values[4] = 0;
        // With flow and scene null, handleInput(2) rebuilds them as boot does, and the assertions
        // show that volume and the hidden-moves flag come back from the phone's memory.
        Phone.set(BattleMidlet.class, Phone.midlet, "flow", null);
        Phone.set(BattleMidlet.class, Phone.midlet, "scene", null);
        Phone.midlet.handleInput(2);
        assertEquals(3, GameCanvas.getVolume());
        assertEquals(1, GameScreen2.values[4]);
    }

    @Test
    public void singleBattleAgainstTheComputerRunsToItsResult() throws Exception {
        tutorialDone();
        Phone.choose(3);
        assertTrue(Phone.until(17, 100));
        // On the setup form 4 and 6 cycle the focused choice back and forward, 8 moves down, and 5
        // on the last item starts.
        Phone.key(52); // fleet: small
        Phone.key(56);
        Phone.key(54); // special weapons: on
        Phone.key(56);
        Phone.key(53);
        assertTrue(Phone.until(26, 100));
        // State 6 is placement: play presses 5 for each ship and, where a ship does not fit, walks
        // the selection at random first.
        assertTrue("placement", Phone.play(6, 100));
        assertArrayEquals(GameScreen.fleetPresets[0], Game.unitCounts[1]);
        assertTrue(Game.specialEnabled);
        // Steps, at most 2000, until player 0 has a special charge of at least 60 and may act.
        for (int i = 0; i < 2000 && !(Game.specialCharge[0] >= 60 && Phone.ready()); i++)
            Phone.step();
        assertTrue("the computer placed its fleet", Game.unitCountPerPlayer[1] == 3);
        // Key 42 ('*') opens the special weapons list in state 7; -7 closes it back to battle
        // state 5.
        Phone.key(42);
        assertEquals("the special weapons list", 7, Phone.state());
        Phone.key(-7);
        assertEquals(5, Phone.state());
        // play fires at the first cell of each enemy ship that has not been fired at, until state
        // 9.
        assertTrue(Phone.play(9, 4000));
        assertEquals("player 0 won", 0, Game.findWinner());
        assertEquals("every cell of the three ships hit", 9, Game.stats[1]);
        assertEquals("the three ships sunk", 3, Game.stats[8]);
        assertTrue("the computer fired", Game.stats[5] > 0);
        // -7 from the result shows the statistics in state 10; two presses of 5 then go back
        // through state 9 to the main menu.
        Phone.key(-7);
        assertEquals("statistics", 10, Phone.state());
        Phone.key(53);
        assertEquals(9, Phone.state());
        Phone.key(53);
        assertTrue(Phone.until(0, 100));
    }

    @Test
    public void theFirstGameStartsTheTutorialOnItsSmallMap() throws Exception {
        // Without tutorialDone this first game starts the tutorial: state 13, game mode 4, on a 5
        // by 5 map.
        startGame(3, 17);
        assertTrue(Phone.play(13, 100));
        assertEquals(4, Game.gameMode);
        assertEquals(5, Game.mapWidth);
        assertEquals(5, Game.mapHeight);
        assertEquals("the chosen battle is kept", 1, GameScreen2.values[5]);
        // step confirms each tutorial message with 5 until the game mode leaves 4.
        for (int i = 0; i < 3000 && Game.gameMode == 4; i++)
            Phone.step();
        assertEquals("the tutorial ended and the battle resumed", 1, Game.gameMode);
        assertEquals(10, Game.mapWidth);
        assertEquals(1, GameScreen2.values[6] & 1);
        assertTrue(Phone.play(9, 4000));
    }

    @Test
    public void versusTwoPlayersTakeTurnsOnOnePhone() throws Exception {
        tutorialDone();
        startGame(4, 18);
        // State 15 is the hand-over between the two humans, which play passes with 5.
        assertTrue(Phone.play(15, 100));
        assertTrue(Game.playerHuman[0] && Game.playerHuman[1]);
        int handOvers = 0;
        // handOvers counts the steps spent in state 15 up to the end in state 9; more than four
        // shows that the turn went back and forth.
        for (int i = 0; i < 6000 && Phone.state() != 9; i++) {
            handOvers += Phone.state() == 15 ? 1 : 0;
            Phone.step();
        }
        assertEquals(9, Phone.state());
        assertTrue(handOvers > 4);
        // With two players the loser is 1 - winner, and stats holds five entries per player, so 5
        // * loser + 3 is the loser's sunk count: index 3 for player 0, or 8 for player 1, as in
        // the single battle.
        int loser = 1 - Game.findWinner();
        assertEquals("the loser's ships all sunk", Game.unitCountPerPlayer[loser], Game.stats[5 * loser + 3]);
    }

    /** From the main menu, a new campaign to its map past the first mission's briefing. */
    static void campaignBriefed() throws Exception {
        tutorialDone();
        // Item 5 starts a new campaign; steps follow, at most 400, until state 16 with phase 3,
        // where the map takes the player's keys.
        Phone.choose(5);
        assertTrue(Phone.until(26, 100));
        for (int i = 0; i < 400 && !(Phone.state() == 16 && BattleState.phase == 3); i++)
            Phone.step();
    }

    @Test
    public void campaignMapWagerDayAndBattle() throws Exception {
        campaignBriefed();
        assertEquals("mission 1 briefed", 1, BattleState.missionIndex);
        assertEquals(1000, BattleState.funds);
        // The fleet stands on its home port: deselect it and open the port.
        Phone.key(53);
        // The left soft key -6 opens the port's menu in state 33.
        Phone.key(-6);
        assertEquals(33, Phone.state());
        Phone.choose(2);
        assertEquals("the wager dialog", 43, Phone.state());
        Phone.choose(2); // 500
        Phone.choose(0);
        // 100 frames of 40 ms show the wager's outcome on one of the ScreenManager screens.
        Phone.frames(100, 40);
        int shown = ((Integer) Phone.get(ScreenManager.class, null, "currentScreen")).intValue();
        // Screen index below 8 means the wager of 500 was won: 1000 + 500 = 1500; otherwise 1000 -
        // 500 = 500.
        assertEquals("won on 6 and 7, lost on 8 and 9", shown < 8 ? 1500 : 500, BattleState.funds);
        int funds = BattleState.funds;
        Phone.key(-6);
        Phone.choose(0);
        assertEquals(16, Phone.state());
        // Sail to the enemy fleet at (3, 13), ending the days as the moves run out.
        Phone.key(53);
        // While it is the player's map turn and nothing moves or flashes, selects the fleet if
        // none is selected, else steps toward (3, 13): 50 while y > 13, then 54 while x < 3, else
        // 52. A key that spends no move is followed by 55 ('7') to end the day.
        for (int i = 0; i < 1000 && Phone.state() != 17; i++) {
            if (Phone.state() != 16 || BattleState.activeSide != 0) {
                Phone.step();
            } else if (BattleState.moveDelay != 0 || BattleState.flashTimer != 0) {
                Phone.frame(250);
            } else if (BattleState.selectedIndex == -1) {
                Phone.key(53);
            } else {
                int x = BattleState.cursorPos[0];
                int moves = BattleState.movesLeft;
                Phone.key(BattleState.cursorPos[1] > 13 ? 50 : x < 3 ? 54 : 52);
                if (BattleState.movesLeft == moves)
                    Phone.key(55);
            }
        }
        assertTrue("a day passed", BattleState.turnNumber > 0);
        // Each day passed adds the port's 200, so two days give funds + 400.
        assertEquals("the port's income", funds + 200 * BattleState.turnNumber, BattleState.funds);
        assertEquals(17, Phone.state());
        Phone.choose(0);
        assertTrue(Phone.play(9, 4000));
        assertEquals(0, Game.findWinner());
        // The bounty adds 2 * 150 + 2 * 350 = 1000 on top of the wager and the income.
        assertEquals("the enemy fleet's bounty", funds + 200 * BattleState.turnNumber + 2 * 150 + 2 * 350, BattleState.funds);
        assertTrue(BattleState.objectiveMet);
        Phone.key(53);
        assertTrue(Phone.play(16, 100));
        // Left for the main menu, the campaign goes on where it was from its menu item.
        funds = BattleState.funds;
        int day = BattleState.turnNumber;
        // -7 pauses at node 10, and item 6 goes to the main menu; resetState and loadSettings
        // clear the campaign in memory and read the settings again before item 5 resumes it.
        Phone.key(-7);
        assertTrue(Phone.until(10, 100));
        Phone.choose(6);
        assertTrue(Phone.until(0, 100));
        BattleState.resetState();
        Phone.session().loadSettings();
        Phone.choose(5);
        assertTrue(Phone.until(26, 100));
        assertTrue(Phone.play(16, 100));
        // Funds and day are as they were left, and the mission index has moved on to 2 after
        // mission 1's objective was met.
        assertArrayEquals(new int[] {funds, day, 2}, new int[] {BattleState.funds, BattleState.turnNumber, BattleState.missionIndex});
    }

    /** With a fleet just sailed into a port under the cursor: Fight there, won by the player. */
    static void fightAtPort(int variant) throws Exception {
        // 20 frames of 250 ms let the sail end at the fight dialog in state 17, whose item 0 is
        // Fight.
        Phone.frames(20, 250);
        assertEquals(17, Phone.state());
        Phone.choose(0);
        assertEquals("the side holding the port reads the island", variant, GameScreen.mapVariant);
        assertTrue(Phone.play(9, 4000));
        assertEquals(0, Game.findWinner());
        // 5 leaves the result screen.
        Phone.key(53);
    }

    @Test(timeout = 60000)
    public void portBattlesPlaceTheSideHoldingThePortOnItsIslandAndEnd() throws Exception {
        campaignBriefed();
        // The fleet, one square below port 6, takes it from the computer's garrison.
        BattleState.moveFleetTo(0, BattleState.selectedIndex, 6, 10);
        BattleState.cursorPos[0] = 6;
        BattleState.cursorPos[1] = 10;
        Phone.key(50);
        fightAtPort(1);
        assertTrue(Phone.play(33, 100));
        assertEquals("the port taken", 2, BattleState.siteTable[6][3]);
        Phone.choose(0);
        // An enemy fleet sails into the empty home port, held by the player's garrison.
        BattleState.cursorPos[0] = 1;
        BattleState.cursorPos[1] = 17;
        // Fleet 0 of side 1 is put into home port (1, 17), under the cursor.
        BattleState.moveFleetTo(1, 0, 1, 17);
        fightAtPort(0);
        assertTrue(Phone.play(16, 100));
        assertEquals("the home port kept", 2, BattleState.siteTable[1][3]);
    }

    @Test
    public void pauseSavesAndContinueResumes() throws Exception {
        tutorialDone();
        startGame(3, 17);
        assertTrue(Phone.play(5, 100));
        // Steps until stats[0] reaches 3, so that the saved game holds some play.
        for (int i = 0; i < 2000 && Game.stats[0] < 3; i++)
            Phone.step();
        // A copy is taken because Game.stats keeps changing as play goes on.
        int[] stats = (int[]) Game.stats.clone();
        // Pausing reaches node 10 and writes GAME_SAVE; item 0 resumes, and a second pause then
        // leaves through item 6.
        Phone.key(-7);
        assertTrue(Phone.until(10, 100));
        assertNotNull("pausing saved the game", GameCanvas.readRecordStore("GAME_SAVE"));
        Phone.choose(0);
        assertTrue(Phone.until(26, 100));
        Phone.key(-7);
        assertTrue(Phone.until(10, 100));
        Phone.choose(6);
        assertTrue(Phone.until(0, 100));
        assertEquals("Continue is offered", 2, Phone.menu().getCursor());
        Phone.choose(2);
        assertTrue(Phone.until(26, 100));
        // 5 frames let the loaded battle settle in state 5.
        Phone.frames(5, 40);
        assertEquals(5, Phone.state());
        assertArrayEquals(stats, Game.stats);
        assertFalse("a save resumes once", Phone.session().hasSaveData());
        assertTrue(Phone.play(9, 4000));
    }

    @Test
    public void extrasLeaveTheBattleForTheMainMenuWithoutASave() throws Exception {
        tutorialDone();
        // The flow's history size is read before the game, to compare with it after the return to
        // the menu.
        Object history = Phone.get(TileMap.class, Phone.flow(), "historySize");
        startGame(3, 17);
        assertTrue(Phone.play(5, 100));
        Phone.key(-7);
        assertTrue(Phone.until(10, 100));
        // Item 5 of the pause menu goes to the main menu without writing a save.
        Phone.choose(5);
        assertTrue(Phone.until(0, 100));
        assertNull(GameCanvas.readRecordStore("GAME_SAVE"));
        assertEquals("no Continue", 3, Phone.menu().getCursor());
        assertEquals("arriving at a node on the history cuts it back", history,
            Phone.get(TileMap.class, Phone.flow(), "historySize"));
    }

    @Test
    public void theCheatCodeWinsABattleWithFivePressesOfZero() throws Exception {
        tutorialDone();
        // Ten digit presses at the main menu enter the cheat code, which the JAD line above lets
        // take effect.
        Phone.keys(new int[] {55, 56, 54, 51, 50, 50, 52, 51, 50, 56});
        assertTrue(Phone.session().cheatsOn);
        startGame(3, 17);
        for (int i = 0; i < 2000 && !Phone.ready(); i++)
            Phone.step();
        // Five presses of 48 ('0') once the player may act decide the battle for player 0 straight
        // away.
        Phone.keys(new int[] {48, 48, 48, 48, 48});
        assertEquals(0, Game.findWinner());
        assertTrue(Phone.play(9, 200));
    }

    @Test
    public void quitAsksThenEndsTheMidletAndKeepsTheSettings() throws Exception {
        Phone.choose(10);
        assertTrue(Phone.until(9, 100));
        // Item 1 of the quit dialog is No; item 0 below is Yes, which destroys the MIDlet and
        // leaves GAME_SETS stored.
        Phone.choose(1);
        assertTrue("No goes back", Phone.until(0, 100));
        assertFalse(Phone.midlet.destroyed);
        Phone.choose(10);
        assertTrue(Phone.until(9, 100));
        Phone.choose(0);
        assertTrue(Phone.midlet.destroyed);
        assertNotNull(GameCanvas.readRecordStore("GAME_SETS"));
    }
}
