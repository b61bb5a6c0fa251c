/*
 * Exercises the game's platform layer through its public calls, and reads private state such as
 * textTable, historySize and the slot fields through Phone.get. The @Before method brings the
 * phone back to the main menu, so every test starts at node 0 whatever an earlier test left open.
 * The trial test writes into the shared text table, so it clones the table first and copies it
 * back in a finally block. The menu and battle tests drive the real node flow through
 * Phone.choose, Phone.key and Phone.until.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** The platform under the jobs: trial gate, resources and texts, slots, menu flow, menus, state stack. */
public class PlatformTest {
    /**
     * Runs before each test, so menu and battle tests can assume TileMap.currentNode is 0 when
     * they begin.
     */
    @Before
    public void menu() throws Exception {
        Phone.toMenu("");
    }

    /**
     * Reads the static textTable reflectively; the trial test writes entries through this array
     * and restores them afterwards.
     */
    static String[] texts() throws Exception {
        return (String[]) Phone.get(GameCanvas.class, null, "textTable");
    }

    /**
     * Reads a private TrialGame field reflectively; callers cast the result to that field's type.
     */
    static Object trial(TrialGame t, String field) throws Exception {
        return Phone.get(TrialGame.class, t, field);
    }

    @Test
    public void trialCountsRunsAndExpiresOnTheClock() throws Exception {
        // The clone keeps the original entries so the finally block can put them back for later
        // tests.
        String[] saved = (String[]) texts().clone();
        try {
            // Entries 9 to 11 set up the gate; as the assertions below show, two allowed runs put
            // the third gate on the used-up form, and two 600 ms steps go past the time limit.
            texts()[9] = "nolink";
            texts()[10] = "1";
            texts()[11] = "2";
            // Resets the run count kept in record pc, so the three constructions below count 1, 2
            // and 3.
            GameCanvas.writeRecordStore("pc", null, 1);
            TrialGame first = new TrialGame();
            new TrialGame();
            TrialGame third = new TrialGame();
            assertEquals("runs are counted in record pc", 3, GameCanvas.readRecordStore("pc")[0]);
            // isAlive(2) opens the gate: run 1 is within the two allowed and shows form 0, run 3
            // is beyond them and shows form 1.
            assertTrue(first.isAlive(2));
            assertEquals("runs left: the gate opens on form 0", 0, ((Integer) trial(first, "state")).intValue());
            assertTrue(third.isAlive(2));
            assertEquals("runs used up: form 1", 1, ((Integer) trial(third, "state")).intValue());
            // the continue soft key on form 0 starts the clock
            assertEquals(0, first.getDelay(0));
            // Slot 1 with mode 3 is the continue soft key on form 0; the next getDelay answers 4
            // instead of 0.
            Entity form = (Entity) trial(first, "currentForm");
            form.keyPressed(1, 3);
            assertEquals("continue", 4, first.getDelay(0));
            // setDirection feeds elapsed milliseconds to the running clock: 600 stays within the
            // limit, 1200 in total passes it, switches to form 1 and stops timing, so the later
            // 5000 adds nothing.
            first.setDirection(600);
            assertEquals(0, ((Integer) trial(first, "state")).intValue());
            first.setDirection(600);
            assertEquals("past the limit: expired form", 1, ((Integer) trial(first, "state")).intValue());
            assertEquals(Boolean.FALSE, trial(first, "timing"));
            first.setDirection(5000);
            assertEquals("the clock stopped", 1200, ((Integer) trial(first, "elapsedTime")).intValue());
            // getDelay shows the form the gate is on, here forms[1] after expiry.
            first.getDelay(0);
            Entity[] forms = (Entity[]) trial(first, "forms");
            assertSame(forms[1], trial(first, "currentForm"));
            // form 1 offers only quit
            forms[1].keyPressed(6, 3);
            // This getDelay handles the Quit key pressed on form 1 and sets expired.
            first.getDelay(0);
            assertEquals(Boolean.TRUE, trial(first, "expired"));
        } finally {
            System.arraycopy(saved, 0, texts(), 0, saved.length);
        }
    }

    @Test
    public void resourcesTextsAndFormatting() throws Exception {
        // The same resource group is read before and after loading "l0_0", and it gives 400 bytes
        // both times.
        byte[] terrain = GameCanvas.getResourceBytes(458753);
        assertEquals("the 20 x 20 campaign terrain", 400, terrain.length);
        assertTrue(GameCanvas.loadResource("l0_0"));
        assertEquals("Sea battle", GameCanvas.getString(1));
        assertEquals("OK", GameCanvas.getString(3));
        assertEquals("the group held is reread after another", 400, GameCanvas.getResourceBytes(458753).length);
        assertEquals("Select", GameCanvas.getString(2));
        // A bare %U takes the arguments in order; %nU takes argument n, so "%1U-%0U" with {"x",
        // "y"} gives "y-x".
        assertEquals("a 7 b", GameCanvas.formatString("a %U b", new String[] {"7"}));
        assertEquals("y-x", GameCanvas.formatString("%1U-%0U", new String[] {"x", "y"}));
        // white text with a red shadow on black: the shadow shows beside the text
        Image img = Image.createImage(40, 30);
        javax.microedition.lcdui.Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 30);
        new ShadowFont(null, null, Font.getDefaultFont(), 0xFFFFFF, 0xFF0000).drawText(g, "W", 2, 2, 20);
        int[] rgb = new int[40 * 30];
        img.getRGB(rgb, 0, 40, 0, 0, 40, 30);
        boolean shadow = false;
        for (int i = 0; i < rgb.length; i++)
            shadow |= (rgb[i] & 0xFF0000) != 0 && (rgb[i] & 0xFF00) == 0;
        assertTrue("the shadow is drawn", shadow);
    }

    @Test
    public void slotsTakeTopOrBottomByPriority() throws Exception {
        // Empties top and bottom so each showSlot below is placed only by the priorities given
        // here.
        GameCanvas.clearSlots();
        // Arguments are id, text index and priority: 900 has text 2 and priority 2, 901 has text 3
        // ("OK", as topText shows) and priority 0, 902 has text 1 and priority 1.
        GameCanvas.putSlot(900, 2, null, 2);
        GameCanvas.putSlot(901, 3, null, 0);
        GameCanvas.putSlot(902, 1, null, 1);
        assertEquals(2, GameCanvas.getSlotPriority(900));
        GameCanvas.showSlot(900, 0);
        assertEquals("priority 2 takes the free bottom", 900, Phone.get(GameCanvas.class, null, "bottomSlot"));
        GameCanvas.showSlot(901, 0);
        assertEquals("priority 0 takes the top", 901, Phone.get(GameCanvas.class, null, "topSlot"));
        assertEquals("OK", Phone.get(GameCanvas.class, null, "topText"));
        // 902's priority 1 is higher than the top's 0, so it replaces 900 at the bottom and 901
        // stays on top.
        GameCanvas.showSlot(902, 0);
        assertEquals("a higher priority than the top goes to the bottom", 902, Phone.get(GameCanvas.class, null, "bottomSlot"));
        assertEquals(901, Phone.get(GameCanvas.class, null, "topSlot"));
    }

    @Test
    public void menuFlowLinksAndGoesBack() throws Exception {
        assertEquals(0, TileMap.currentNode);
        int h = ((Integer) Phone.get(TileMap.class, Phone.flow(), "historySize")).intValue();
        // Following a link to a new node pushes one history entry; Back pops it.
        Phone.choose(7); // Options
        assertTrue("link 20 leads to the options", Phone.until(4, 300));
        assertEquals(h + 1, Phone.get(TileMap.class, Phone.flow(), "historySize"));
        Phone.key(-7); // Back
        assertTrue("back returns to the main menu", Phone.until(0, 300));
        assertEquals(h, Phone.get(TileMap.class, Phone.flow(), "historySize"));
        // Quit leads to node 9; its No item links back to node 0, and that unwinds the history to
        // h instead of pushing.
        Phone.choose(10); // Quit
        assertTrue(Phone.until(9, 300));
        Phone.choose(1); // No: link 3 back to the menu it came from
        assertTrue(Phone.until(0, 300));
        assertEquals("a link to the previous node unwinds the history", h,
            Phone.get(TileMap.class, Phone.flow(), "historySize"));
    }

    @Test
    public void menuKeysGiveActions() throws Exception {
        Entity m = Phone.menu();
        int[] values = (int[]) Phone.get(Entity.class, m, "values");
        int c0 = m.getCursor();
        // The keys are digit character codes: 56 '8' moves down, 50 '2' up, 53 '5' fires, 54 '6'
        // and 52 '4' step a range.
        m.keyPressed(56, 0);
        int c1 = m.getCursor();
        assertTrue("8 moves down", c1 > c0);
        assertNull("moving fires nothing", m.update(0));
        m.keyPressed(50, 0);
        assertEquals("2 moves up", c0, m.getCursor());
        m.keyPressed(56, 0);
        m.keyPressed(53, 0);
        // update hands over a pending action as {1, item value} for a fired item or {0, slot} for
        // a soft key, then clears it, so a second call gives null.
        assertArrayEquals("5 fires the item's link", new int[] {1, values[c1]}, m.update(0));
        assertNull("an action is given once", m.update(0));
        m.keyPressed(19, 3);
        assertArrayEquals("a soft key gives its slot", new int[] {0, 19}, m.update(0));
        Phone.choose(7);
        assertTrue(Phone.until(4, 300));
        Entity o = Phone.menu();
        int[] ov = (int[]) Phone.get(Entity.class, o, "values");
        int vol = o.getCursor();
        int s = o.getSelection(vol);
        // The options menu opens with the cursor on a range item; stepping it also fires that
        // item's value.
        o.keyPressed(54, 0);
        assertEquals("6 steps the range up", s + 1, o.getSelection(vol));
        assertArrayEquals(new int[] {1, ov[vol]}, o.update(0));
        o.keyPressed(52, 0);
        assertEquals("4 steps it down", s, o.getSelection(vol));
    }

    @Test
    public void stateStackRepeatAndSave() throws Exception {
        Phone.choose(3); // Single battle setup
        assertTrue(Phone.until(17, 300));
        Phone.choose(3); // Start
        assertTrue("a battle starts", Phone.play(6, 400));
        GameScreen g = Phone.session();
        // push adds a state and keeps the ones below it, replaceTop swaps the top without changing
        // depth, and popTo unwinds to the state given.
        int base = g.currentState();
        int depth = g.getDepth();
        g.push(13);
        assertEquals(13, g.currentState());
        assertEquals(depth + 1, g.getDepth());
        assertTrue(g.containsState(base));
        g.replaceTop(15);
        assertEquals(15, g.currentState());
        assertEquals(depth + 1, g.getDepth());
        g.push(13);
        g.popTo(base);
        assertEquals(base, g.currentState());
        assertEquals(depth, g.getDepth());
        g.push(13);
        g.pop();
        assertEquals(base, g.currentState());
        // a held key repeats after 500 ms, then every 100 ms
        g.dispatchEvent(0, 56);
        assertEquals(56, Phone.get(GameScreen2.class, g, "repeatKey"));
        g.dispatchEvent(1, 56);
        assertEquals("a release disarms the repeat", 0, Phone.get(GameScreen2.class, g, "repeatKey"));
        // persist writes the save, and it reads back
        byte[] data = {1, 2, 3, 4};
        g.setSaveData(data);
        // persist writes the save data to record GAME_SAVE, and the bytes read back match.
        g.persist();
        assertArrayEquals(data, GameCanvas.readRecordStore("GAME_SAVE"));
        assertTrue(g.hasSaveData());
    }
}
