/*
 * Starts a single battle through the menus, then drives the GameScreen session with fixed update
 * steps and key events. The tests check key repeat timing, loading the state stack with and
 * without its states, and the Game snapshot round trip. The helpers step the phone until a
 * condition holds and give up after a fixed count, so a stuck game fails its assertion instead of
 * hanging. marks and save turn the board and the snapshot into values that can be compared
 * directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The game session under a battle: GameScreen2's fixed steps, key repeat and state stack saving,
 * and the match snapshot (Game.save/load) that pausing writes and Continue reads.
 */
public class SessionTest {
    GameScreen session;

    /** A single battle with special weapons on, past placement, the player on turn. */
    @Before
    public void battle() throws Exception {
        Phone.toMenu("");
        GameScreen2.values[6] |= 1; // tutorial seen
        Phone.choose(3);
        assertTrue(Phone.until(17, 100));
        Phone.choose(2); // special weapons on
        Phone.choose(3);
        assertTrue(Phone.until(26, 100));
        // Placement passes in this loop; after 2000 steps the assertion fails rather than looping
        // on.
        for (int i = 0; i < 2000 && !Phone.ready(); i++)
            Phone.step();
        assertTrue(Phone.ready());
        session = Phone.session();
    }

    /** Plays until the player has fired n shots and may act again. */
    static void shots(int n) throws Exception {
        // The step count is capped at 4000, so a match that never reaches n shots fails here.
        for (int i = 0; i < 4000 && !(Game.stats[0] >= n && Phone.ready()); i++)
            Phone.step();
        assertTrue(Game.stats[0] >= n && Phone.ready());
    }

    /**
     * Two characters per cell, row by row: 'o' if marked for player 0 and 'x' for player 1, else
     * '.', so a cell marked only for player 1 gives ".x".
     */
    static String marks() {
        StringBuffer b = new StringBuffer();
        for (int y = 0; y < Game.mapHeight; y++)
            for (int x = 0; x < Game.mapWidth; x++)
                b.append(Game.isMarked(x, y, 0) ? 'o' : '.').append(Game.isMarked(x, y, 1) ? 'x' : '.');
        return b.toString();
    }

    /**
     * Serializes Game's snapshot, so two saves can be compared byte for byte.
     */
    static byte[] save() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Game.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void aHeldKeyRepeatsAfter520msThenEvery120msUntilReleased() {
        // Key 54 ('6') moves the selection one column, from 0 to 1, at once.
        Game.setSelectedPos(0, 5);
        session.dispatchEvent(0, 54);
        assertEquals("the press moves at once", 1, Game.unitData[0][0]);
        // Twelve 40 ms updates reach 480 ms with no repeat; the next one reaches 520 ms and
        // repeats.
        for (int t = 40; t < 520; t += 40)
            session.update(40);
        assertEquals(1, Game.unitData[0][0]);
        session.update(40);
        assertEquals("first repeat at 520 ms", 2, Game.unitData[0][0]);
        session.update(80);
        assertEquals(2, Game.unitData[0][0]);
        session.update(40);
        assertEquals("then every 120 ms", 3, Game.unitData[0][0]);
        // 300 ms is cut to five 40 ms steps, 200 ms: the clock goes from 640 to 840, past the
        // repeat due at 760, and the next repeat falls due at 880.
        session.update(300);
        assertEquals("five steps at most per update: 200 ms, one repeat", 4, Game.unitData[0][0]);
        session.update(40);
        assertEquals("the dropped 100 ms never run: one step, the repeat due", 5, Game.unitData[0][0]);
        session.dispatchEvent(1, 54);
        session.update(1000);
        assertEquals("released", 5, Game.unitData[0][0]);
    }

    @Test
    public void theStackSavesAndLoadsWithOrWithoutItsStates() throws Exception {
        // Saved while the state is 5, as the last assertion shows.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.save(new DataOutputStream(out));
        int depth = session.getDepth();
        session.push(13);
        session.push(24);
        // With false the states are not restored, so the pushed 24 stays on top; with true the
        // depth and state 5 come back.
        session.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), false);
        assertEquals("without the states the stack stays", 24, session.currentState());
        session.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), true);
        assertEquals(depth, session.getDepth());
        assertEquals(5, session.currentState());
    }

    @Test
    public void aSavedMatchLoadsBackAsItWas() throws Exception {
        shots(3);
        byte[] saved = save();
        String marks = marks();
        int[] before = {Game.readPos, Game.writePos, Game.turnPhase, Game.currentPlayer, Game.specialCharge[0],
            Game.unitCountPerPlayer[1], Game.units[1][0][4], Game.stats[1], Game.playerStats[0], Game.lastAction[0]};
        // reset and gameMode 3 make sure the values checked below can only come from the snapshot;
        // load sets gameMode to 1.
        Game.reset();
        Game.gameMode = 3;
        Game.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(before, new int[] {Game.readPos, Game.writePos, Game.turnPhase, Game.currentPlayer,
            Game.specialCharge[0], Game.unitCountPerPlayer[1], Game.units[1][0][4], Game.stats[1], Game.playerStats[0],
            Game.lastAction[0]});
        assertEquals(1, Game.gameMode);
        assertEquals("the shots stay marked", marks, marks());
        // Saving again gives the same bytes, so load reads exactly as much as save writes and
        // leaves nothing out.
        assertArrayEquals("load reads exactly what save wrote", saved, save());
    }

    @Test
    public void aChargeOfElevenShotsSurvivesPauseAndContinue() throws Exception {
        shots(11);
        // Eleven shots take the charge above 127, more than a signed byte holds, so the check
        // below shows the full value survives.
        int charge = Game.specialCharge[0];
        assertTrue(charge > 127);
        // -7 pauses to node 10, choice 6 goes to the main menu, and choice 2 continues back into
        // play at node 26.
        Phone.key(-7);
        assertTrue(Phone.until(10, 100));
        Phone.choose(6);
        assertTrue(Phone.until(0, 100));
        Phone.choose(2);
        assertTrue(Phone.until(26, 100));
        Phone.frames(5, 40);
        assertEquals(charge, Game.specialCharge[0]);
    }
}
