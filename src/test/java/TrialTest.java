/*
 * Boots the phone with the DCHOC- lines of trial.jad and follows the trial gate from startup
 * through the menus to expiry in play. A second test builds gates directly, sets the used-run
 * count in record pc, and checks the return form with and without a link. A form is recognized by
 * the pair of soft-key slots it fills after a getDelay call, since each form fills them with a
 * different pair.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Test;

/**
 * The trial gate on a phone started with the project's trial.jad (DCHOC-10 nolink, DCHOC-11 300
 * seconds, DCHOC-12 3 runs). The forms show as soft keys: form 0 {OK 1, -}, form 1 {link 24 or -,
 * Quit 6}, form 2 {link 24 or -, Back 5 (continue) or Quit 6}.
 */
public class TrialTest {
    /**
     * Only DCHOC- lines are kept, one per line, and they form the text passed to Phone.boot.
     */
    static String trialJad() throws Exception {
        StringBuffer jad = new StringBuffer();
        BufferedReader in = new BufferedReader(new FileReader("trial.jad"));
        for (String line; (line = in.readLine()) != null;)
            if (line.startsWith("DCHOC-"))
                jad.append(line).append('\n');
        in.close();
        return jad.toString();
    }

    @Before
    public void start() throws Exception {
        Phone.boot(trialJad());
        // Clearing the slots makes softKeys show only what the next form puts there.
        GameCanvas.clearSlots();
    }

    static int[] softKeys() {
        // Slots 1 and 3 make the pair each form fills; an empty slot reads -1.
        return new int[] {GameCanvas.getSlot(1), GameCanvas.getSlot(3)};
    }

    /** The next call shows the form the gate stands on; its soft keys tell which. */
    static int[] form(TrialGame gate) {
        gate.getDelay(40);
        return softKeys();
    }

    static void setRuns(int used) {
        // The used-run count is a single byte in record pc.
        GameCanvas.writeRecordStore("pc", new byte[] {(byte) used}, 1);
    }

    @Test
    public void theGateCountsTheRunAndStopsPlayWhenItsTimeRunsOut() throws Exception {
        assertTrue(Phone.until(23, 100));
        Phone.frame(40);
        assertArrayEquals("form 0", new int[] {1, -1}, softKeys());
        assertEquals("this run counted", 1, GameCanvas.readRecordStore("pc")[0]);
        // -6 accepts form 0; -7 and then 53 take the flow on to the main menu.
        Phone.key(-6);
        assertTrue(Phone.until(20, 100));
        Phone.key(-7);
        Phone.key(53);
        assertTrue(Phone.until(0, 100));
        assertEquals("the trial's own item leads the main menu", 0, Phone.menu().getCursor());
        assertTrue(Game.isTrialActive());
        GameScreen2.values[6] |= 1;
        // A hundred seconds in the menu, and the clock still has not run out, since it only counts
        // during play.
        Phone.frames(100, 1000);
        Phone.choose(3);
        assertTrue(Phone.until(17, 100));
        Phone.choose(3);
        assertTrue(Phone.until(26, 100));
        // The clock runs only in play: 300 s of play reach the form with nothing but Quit.
        int played = 0;
        // The 320 cap ends the loop if the form never appears, and the assertion after it then
        // fails.
        while (TileMap.currentNode == 26 && played < 320) {
            Phone.frame(1000);
            played++;
        }
        assertTrue(played > 300);
        assertTrue(Phone.until(28, 10));
        Phone.frame(40);
        assertArrayEquals("form 1", new int[] {-1, 6}, softKeys());
        Phone.key(-7);
        assertTrue(Phone.midlet.destroyed);
    }

    @Test
    public void theReturnFormContinuesWhileRunsRemainAndItsLinkKeyEndsTheMidlet() throws Exception {
        // The link text is set only while the gate is built, then put back, so only this gate
        // offers link 24.
        setRuns(0);
        String[] texts = (String[]) Phone.get(GameCanvas.class, null, "textTable");
        texts[9] = "http://shop.invalid/buy";
        TrialGame gate = new TrialGame();
        texts[9] = "nolink";
        gate.isAlive(4);
        assertArrayEquals("form 2 with the link", new int[] {24, 5}, form(gate));
        // Slot 5 with mode 3 is Back; getDelay answers 4 for a continue.
        gate.setPosition(5, 3);
        assertEquals("Back continues", 4, gate.getDelay(40));
        GameCanvas.clearSlots();
        gate.isAlive(2);
        assertArrayEquals("a continue reopens on form 0", new int[] {1, -1}, form(gate));
        gate.isAlive(4);
        form(gate);
        // Resetting the flag means the assertion below can only pass because of the link key.
        Phone.midlet.destroyed = false;
        gate.setPosition(24, 3);
        assertEquals(0, gate.getDelay(40));
        assertTrue("the link closes the MIDlet", Phone.midlet.destroyed);
        assertEquals("an ended gate answers nothing more", 0, gate.getDelay(40));
        // Three used runs match the jad's three allowed, so form 2 offers only Quit; built under
        // "nolink", it has no link slot.
        setRuns(3);
        gate = new TrialGame();
        gate.isAlive(4);
        GameCanvas.clearSlots();
        assertArrayEquals("with the runs used up form 2 only quits", new int[] {-1, 6}, form(gate));
    }
}
