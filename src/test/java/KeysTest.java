/*
 * Checks key handling under the menu flow without running frames: GameCanvas's input queue, its
 * soft-key slots and string lookup, and Entity's menu moves. Before each test the phone is brought
 * to the main menu and its queue flushed, then a BattleMidlet subclass that only records
 * "code:type " for each key event is put in, so what flushInput hands on can be read from heard.
 * back() puts Phone's MIDlet back after each test. Menus are built directly with Entity and driven
 * by press, which returns what update fires.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Keys from the canvas to the MIDlet and into a menu: GameCanvas's queues and slots, Entity's keys. */
public class KeysTest {
    /**
     * The recording MIDlet appends to it; tests clear it with setLength(0) between checks.
     */
    final StringBuffer heard = new StringBuffer();

    @Before
    public void phone() throws Exception {
        Phone.toMenu("");
        // Drops keys left over from booting, so heard starts empty.
        GameCanvas.flushInput();
        // A MIDlet that only notes the key events the canvas hands it.
        GameCanvas.setMidlet(new BattleMidlet() {
            public void handleKeyEvent(int code, int type) {
                heard.append(code).append(':').append(type).append(' ');
            }
        });
    }

    @After
    public void back() {
        // GameCanvas holds the MIDlet statically, and the other test classes drive Phone.midlet
        // through it.
        GameCanvas.setMidlet(Phone.midlet);
    }

    @Test
    public void theCanvasHandsOnPressesReleasesThenRepeatsAndSoftKeysAsSlots() throws Exception {
        // Only slot 12 is shown, so the left soft key has a slot and the right one has none.
        GameCanvas.clearSlots();
        GameCanvas.showSlot(12, 1);
        Phone.canvas.keyRepeated(52);
        Phone.canvas.keyReleased(50);
        Phone.canvas.keyPressed(-6);
        Phone.canvas.keyPressed(-7);
        Phone.canvas.keyRepeated(-6);
        Phone.canvas.keyReleased(-6);
        Phone.canvas.keyPressed(53);
        // One flush hands on the queue: presses first, then releases, then repeats, with type 0
        // for a press, 1 for a release, 2 for a repeat and 3 for a slot.
        GameCanvas.flushInput();
        assertEquals("the left soft key as its slot, the right one with no slot dropped, soft releases and repeats kept back",
            "12:3 53:0 50:1 52:2 ", heard.toString());
        heard.setLength(0);
        // Seven presses in one frame, 49 to 55; only the first five reach the MIDlet.
        for (int i = 0; i < 7; i++)
            Phone.canvas.keyPressed(49 + i);
        GameCanvas.flushInput();
        assertEquals("five presses a frame", "49:0 50:0 51:0 52:0 53:0 ", heard.toString());
        heard.setLength(0);
        GameCanvas.releaseHeld(0);
        assertEquals("a pause releases what is held", "-7:1 53:1 49:1 50:1 51:1 52:1 53:1 54:1 55:1 ", heard.toString());
        // Game actions -1 to -5 map to 2, 8, 4, 6 and 5, while *, # and 9 are kept and 65 gives 0.
        int[] keys = {-1, -2, -3, -4, -5, 42, 35, 57, 65};
        int[] mapped = new int[keys.length];
        for (int i = 0; i < keys.length; i++)
            mapped[i] = GameCanvas.mapKeyCode(keys[i]);
        assertArrayEquals(new int[] {50, 56, 52, 54, 53, 42, 35, 57, 0}, mapped);
    }

    @Test
    public void aLowerPrioritySlotPushesTheTopOneDownAndUnknownSlotsThrow() throws Exception {
        GameCanvas.clearSlots();
        GameCanvas.showSlot(2, 0); // priority 1: the top
        GameCanvas.showSlot(6, 0); // priority 3: the free bottom
        GameCanvas.showSlot(12, 0); // priority 0: takes the top, the old top goes down, the bottom's is lost
        assertArrayEquals(new int[] {12, 2}, new int[] {GameCanvas.getSlot(1), GameCanvas.getSlot(3)});
        GameCanvas.showSlot(7, 0); // priority 3 over the bottom's 1: the bottom's moves up
        assertArrayEquals(new int[] {2, 7}, new int[] {GameCanvas.getSlot(1), GameCanvas.getSlot(3)});
        // Once removed, slot 7 has nothing to look up, and showSlot ends in NullPointerException.
        GameCanvas.removeSlot(7);
        try {
            GameCanvas.showSlot(7, 0);
            fail("a removed slot cannot show");
        } catch (NullPointerException expected) {
        }
        assertNull(GameCanvas.getString(-1));
        assertEquals("", GameCanvas.getString(-2));
        assertNull("an id past the group's entries", GameCanvas.getString(60000));
        assertEquals("only the first token is filled", "7 %U", GameCanvas.formatString("%U %U", new String[] {"7"}));
        assertEquals("no arguments leave the text", "a %U", GameCanvas.formatString("a %U", null));
    }

    /**
     * Item 0 is text, and items 1, 2 and 3 fire 7, 8 and 9; flags 1 makes the cursor wrap, as the
     * test shows.
     */
    static Entity menu(int flags) {
        Entity e = new Entity();
        e.setStyle(0, 4, 0);
        e.setFlags(flags);
        e.addItem(0, 1, "title line", (Image[]) null, 0);
        e.addItem(1, 0, "button", (Image[]) null, 7);
        e.addChoice(2, "option", null, new String[] {"a", "b", "c"}, null, 8);
        e.addRange(3, "range", null, 3, 3, 9);
        e.setSize(200, 300);
        e.show();
        return e;
    }

    /**
     * Returns null when nothing fires, {1, id} for a chosen item, or {0, slot} for a soft key.
     */
    static int[] press(Entity e, int key) {
        e.keyPressed(key, 0);
        e.keyPressed(key, 1);
        return e.update(40);
    }

    @Test
    public void menusSkipTextCycleOptionsAndStopRangesAtTheirEnds() {
        Entity e = menu(0);
        assertEquals("the cursor starts on the first item that can be chosen", 1, e.getCursor());
        assertNull(press(e, 50));
        assertEquals("no wrap: up from the first stays", 1, e.getCursor());
        assertArrayEquals(new int[] {1, 7}, press(e, 53));
        // 8 moves the cursor down to the option.
        press(e, 56);
        assertArrayEquals("4 cycles back to the last option and fires", new int[] {1, 8}, press(e, 52));
        assertEquals(2, e.getSelection(2));
        assertArrayEquals("5 on an option cycles it forward", new int[] {1, 8}, press(e, 53));
        assertEquals(0, e.getSelection(2));
        press(e, 56);
        assertNull("a range at its end does not move or fire", press(e, 54));
        assertArrayEquals(new int[] {1, 9}, press(e, 52));
        assertEquals(2, e.getSelection(3));
        press(e, 56);
        assertEquals(3, e.getCursor());
        e = menu(1);
        e.setCursor(3);
        press(e, 56);
        assertEquals("with wrap, down from the last goes past the text to the first", 1, e.getCursor());
        // Type 3 hands over 11 as a soft-key slot.
        e.keyPressed(11, 3);
        assertArrayEquals("a soft key gives its slot", new int[] {0, 11}, e.update(40));
        e.keyPressed(0, 3);
        assertArrayEquals("Select chooses the focused item as 5 does", new int[] {1, 7}, e.update(40));
        Entity form = new Entity();
        form.setStyle(1, 1, 0);
        form.addItem(0, 1, "only text", (Image[]) null, 0);
        form.keyPressed(0, 3);
        assertArrayEquals("on a form with only text Select keeps its slot", new int[] {0, 0}, form.update(40));
        // Restyled with two more buttons, the menu becomes a page that 8 scrolls.
        e.setStyle(1, 4, 0);
        e.addItem(1, 0, "button", (Image[]) null, 7);
        e.addItem(2, 0, "button", (Image[]) null, 8);
        e.show();
        press(e, 56);
        assertEquals("a page scrolls instead of moving its cursor", 1, e.getCursor());
    }
}
