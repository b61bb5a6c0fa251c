/*
 * Runs the game loop of a MIDlet on its own thread. Each pass of run measures the frame time,
 * passes the averaged milliseconds to updateGame and repaints through GameCanvas, then sleeps. The
 * lifecycle callbacks mostly set flags that the loop reads: pauseApp sets paused, startApp goes
 * through resumeGame, which starts the thread once or asks for a resume, and destroyApp sets
 * destroyed so the loop ends. Subclasses supply painting, updating and the numbered handleInput
 * notifications. attach stores the instance that getInstance, setScreen and openUrl use.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
    implements Runnable
{

    /**
     * Timestamp of the previous measureFrameTime call. initTiming and resumeGame reset it so the
     * time spent paused is not counted as a frame.
     */
    long lastTime;
    /**
     * Slot of frameTimes to overwrite next, kept in 0..7 by masking with 7.
     */
    private int sampleIndex;
    private int frameTimes[];
    /**
     * Sum of the eight samples, each capped at 500, so the average is the sum shifted right by 3.
     */
    private int frameTimeSum;
    boolean started;
    private boolean initialized;
    public boolean destroyed;
    /**
     * The flag passed to destroyApp. When it is true, destroyApp does the shutdown itself and run
     * only returns.
     */
    private boolean unconditional;
    boolean paused;
    boolean resumeRequested;
    private static GameMidlet instance;
    static Thread gameThread;
    /**
     * Set by markTimeReset so that the next frame skips one setDirection call.
     */
    private static boolean timeReset;
    /**
     * While this is set, each pass only closes audio instead of updating. attach clears it.
     */
    private boolean needsSetup;
    public static int startCount = 0;

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void run()
    {
        while(true)
        {
            try
            {
                if(!needsSetup)
                {
                    if(!initialized)
                    {
                        // The ring must exist before initTiming fills it. handleInput gets 2 after
                        // setup, 1 on resume, 0 on pause and 3 on destroy.
                        frameTimes = new int[8];
                        initTiming();
                        GameCanvas.initialize();
                        handleInput(2);
                        initialized = true;
                    }
                    // The resume is finished on this thread, so handleInput(1) runs here rather
                    // than on the caller of startApp.
                    if(resumeRequested)
                    {
                        handleInput(1);
                        GameCanvas.releaseHeld(1);
                        paused = false;
                        resumeRequested = false;
                        GameCanvas.repaintNow();
                    }
                    if(!paused && !destroyed)
                    {
                        int averageMs = measureFrameTime();
                        if(!timeReset)
                            GameCanvas.getStateHandler().setDirection(getLastFrameTime());
                        timeReset = false;
                        GameCanvas.flushInput();
                        updateGame(averageMs);
                        GameCanvas.releaseHeld(2);
                        GameCanvas.repaintNow();
                    }
                    // A requested pause sleeps twice for two seconds, on consecutive passes
                    if(DCSkull.pauseRequested)
                    {
                        Thread.sleep(2000L);
                        DCSkull.pauseRequested = false;
                        DCSkull.pauseFollowUp = true;
                    } else
                    if(DCSkull.pauseFollowUp)
                    {
                        Thread.sleep(2000L);
                        DCSkull.pauseFollowUp = false;
                    } else
                    {
                        Thread.sleep(1L);
                    }
                } else
                {
                    GameCanvas.closeMidi();
                    GameCanvas.stopPlayer();
                }
            }
            catch(Exception exception) { }
            // The loop ends only once destroyed is set. For a conditional destroy this thread does
            // the cleanup and calls notifyDestroyed.
            if(!destroyed)
                continue;
            if(destroyed && !unconditional)
            {
                GameCanvas.closeMidi();
                GameCanvas.stopPlayer();
                handleInput(3);
                notifyDestroyed();
            }
            return;
        }
    }

    /**
     * Setting the flags first stops further updates. With flag true, this method sends
     * handleInput(3) and waits in join until run returns; run then skips its own cleanup because
     * unconditional is set.
     */
    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        GameCanvas.closeMidi();
        GameCanvas.stopPlayer();
        unconditional = flag;
        destroyed = true;
        if(flag)
        {
            handleInput(3);
            try
            {
                if(gameThread != null)
                {
                    gameThread.join();
                    gameThread = null;
                }
            }
            catch(Exception _ex) { }
        }
    }

    public void pauseApp()
    {
        if(!paused)
        {
            GameCanvas.closeCurrentPlayer();
            GameCanvas.closeMidi();
            handleInput(0);
            GameCanvas.releaseHeld(0);
            paused = true;
        }
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        // The first start hands this midlet to a new Display2. Later starts resume through
        // resumeGame.
        if(startCount == 0)
        {
            new Display2(this).start();
            startCount++;
        } else
        {
            resumeGame();
        }
    }

    public abstract void paintGame(Graphics graphics);

    public abstract void updateGame(int ms);

    public abstract void handleKeyEvent(int code, int type);

    public abstract void handleInput(int code);

    public Entity createMenu()
    {
        return new Entity();
    }

    /**
     * All eight samples are seeded with 40 ms, so the first averages are 40 instead of being
     * pulled down by zeros: 8 × 40 = 320.
     */
    public void initTiming()
    {
        lastTime = Display2.currentTime();
        sampleIndex = 0;
        for(int i = 0; i < 8; i++)
            frameTimes[i] = 40;

        frameTimeSum = 320;
    }

    // Returns the average of the last eight frame times, each capped at 500 ms
    public int measureFrameTime()
    {
        long l = Display2.currentTime();
        int i = (int)(l - lastTime);
        lastTime = l;
        // Swaps the oldest capped sample for the new one. Example: the oldest sample is 40 and a
        // new frame takes 700, so the sum becomes 320 − 40 + 500 = 780 and the average is 97.
        frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
        frameTimeSum += Math.min(i, 500);
        // The raw, uncapped value is stored, and that is what getLastFrameTime returns.
        frameTimes[sampleIndex] = i;
        sampleIndex = sampleIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    public int getLastFrameTime()
    {
        // Reads the slot that measureFrameTime just wrote, wrapping from 0 to 7.
        int i = sampleIndex - 1;
        if(i < 0)
            i = 7;
        return frameTimes[i];
    }

    public void paintOverlay(Graphics g)
    {
    }

    public static void setScreen(Displayable screen)
    {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns false only when the request throws. If the platform reports that the MIDlet must
     * exit, a conditional destroy starts, and run completes it.
     */
    public static boolean openUrl(String url)
    {
        boolean mustExit = false;
        try
        {
            mustExit = instance.platformRequest(url);
            if(mustExit)
                instance.destroyApp(false);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    public static void markTimeReset()
    {
        timeReset = true;
    }

    public void attach()
    {
        needsSetup = false;
        instance = this;
        GameCanvas.setMidlet(this);
    }

    /**
     * If the game is started and paused, this stamps lastTime and leaves the resume to the game
     * thread. If it is not started, this activates the canvas and starts the thread once. If it is
     * started and not paused, nothing happens.
     */
    public void resumeGame()
        throws MIDletStateChangeException
    {
        if(started && paused)
        {
            lastTime = System.currentTimeMillis();
            resumeRequested = true;
        } else
        if(!started)
        {
            GameCanvas.setActive(true);
            if(gameThread == null)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }
            started = true;
        }
    }
}
