import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet. On the first pass of the game thread it registers the soft-key slots, makes
 * the fonts, the title scene and the menu flow, then hands every frame, paint and key to the flow.
 */
public class BattleMidlet extends GameMidlet implements Listener
{
    // The menu flow is entry 0 of resource group 7.
    public static final int MENU_FLOW_ID = 458752;

    // Soft-key slots shown by menus and screens: {slot, label string id, priority}. Priority 0 and
    // 1 take the left key when shown without a position, 0 dismisses the intro, and 2 is "back"
    // on a menu whose record gives that key no link.
    private static final int[][] SLOTS =
    {
        {0, 2, 1}, {1, 3, 1}, {2, 4, 1}, {4, 5, 1}, {5, 6, 2}, {6, 7, 3}, {7, 8, 3},
        {9, 9, 3}, {11, 10, 3}, {12, 11, 0}, {13, 12, 3}, {14, 13, 3}
    };

    private TitleScreen scene;
    private TileMap flow;

    public void handleInput(int code)
    {
        switch(code)
        {
        case 2:
            // A pass that failed part way runs this again, so only what is missing is built.
            if(flow == null)
            {
                for(int i = 0; i < SLOTS.length; i++)
                    GameCanvas.putSlot(SLOTS[i][0], SLOTS[i][1], null, SLOTS[i][2]);
                if(scene == null)
                    scene = new TitleScreen(this, font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF, 0),
                        font(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFE080, 0), font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF, -1));
                flow = new TileMap(MENU_FLOW_ID, scene);
            }
            break;
        case 1:
            // Back from a pause: the scene sends a running game to the pause menu and restarts
            // the music.
            flow.flush();
            break;
        case 5:
            // The trial's play time ran out: the scene saves and rebuilds the session, and the
            // flow then follows link 0 to the trial form that TrialGame has set up.
            flow.tick();
            break;
        default:
            // 0 (pause) and 3 (exit) may come on the system's thread, where the flow is left alone:
            // the pause has already closed the players and releases the held keys, and the quit
            // link has already saved the game.
            break;
        }
    }

    // A font of the given colour, with a black shadow or none (-1).
    private static ShadowFont font(int style, int size, int colour, int shadow)
    {
        try
        {
            return new ShadowFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), colour, shadow);
        }
        catch(IOException ex)
        {
            // Fails the pass, which the game loop then runs again.
            throw new RuntimeException(ex.toString());
        }
    }

    public void updateGame(int ms)
    {
        flow.update(ms);
    }

    public void paintGame(Graphics g)
    {
        flow.draw(g);
    }

    public void handleKeyEvent(int code, int type)
    {
        // pauseApp releases held keys on the system's thread, possibly before the flow exists.
        if(flow != null)
            flow.keyEvent(code, type);
    }

    public void onEvent(int code)
    {
        // 0: the game was given up, or set aside for the options; as when the session's state
        // stack empties, no session is running. 10 (play left for the pause menu) and 11 (the
        // player asked for it) need nothing from the host: the flow clears the soft keys and the
        // scene stops the music and saves.
        if(code == 0)
            GameSession.running = false;
    }
}
