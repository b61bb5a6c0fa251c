/*
 * Runs a betting minigame made of ten Entity screens: the player picks a stake, picks one of two
 * options, watches an animation, and funds rise or fall by the stake. setupScreen must be called
 * with indexes 0 through 5 in order, and getSetupSteps reports six steps until that is done. Index
 * 0 creates the array, indexes 1 to 4 fill it, and index 5 sizes every screen. start loads the
 * stake list and opens screen 0. update then drives the transitions each frame and returns 1 when
 * the player leaves, while render and keyPressed act on the current screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenManager
{

    /**
     * Screen 0 lists the stakes, screen 1 offers the option choice, screens 2 to 5 play an
     * animation, and screens 6 to 9 show the result.
     */
    private static Entity[] screens;
    /**
     * Animations shared by screens 2 to 9. setupScreen(1) loads them once.
     */
    private static SpriteAnimation optionYes;
    private static SpriteAnimation optionNo;
    private static int currentScreen;
    /**
     * Stake accepted on screen 0 and applied by applyChoice.
     */
    private static int stake;
    /**
     * Cursor position on screen 0, restored when the player backs out of screen 1.
     */
    private static int stakeCursor;
    private static boolean ready;
    /**
     * Drawn when an option is picked. It decides which animation screen opens and whether the
     * player wins.
     */
    private static boolean randomChoice;

    /**
     * Releases every screen and clears the animations, so getSetupSteps reports six steps again.
     */
    public static void reset()
    {
        if(screens != null)
        {
            for(int i = screens.length; --i >= 0;)
                if(screens[i] != null)
                    screens[i].release();

            screens = null;
        }
        optionYes = null;
        optionNo = null;
        ready = false;
    }

    public static int getSetupSteps()
    {
        if(!ready)
            return 6;
        else
            return 0;
    }

    private static void showStakes(int stakes[])
    {
        // Clears the four stake slots and adds one item per stake with the stake as its value,
        // which update later reads as result[1].
        Entity entity = screens[0];
        for(int i = 0; i < 4; i++)
            entity.resetItem(i);

        for(int j = 0; j < stakes.length; j++)
        {
            entity.addItem(j, 0, "" + stakes[j], (Image[])null, stakes[j]);
            if(BattleState.getAvailableFunds() < stakes[j]);
        }

        entity.setSize(screens[0].getWidth(), screens[0].getHeight());
        entity.setCursor(0);
    }

    
    public static void setupScreen(int index)
    {
        Entity entity = new Entity();
        if(index == 0)
        {
            // The "1" items are placeholders that showStakes replaces. Soft key 11 is the exit
            // that update checks for on screen 0.
            screens = new Entity[10];
            entity.setStyle(0, 4, 3);
            entity.addTitle(GameCanvas.getString(53), (Image)null, 3);
            for(int i = 0; i < 4; i++)
                entity.addItem(i, 0, "1", (Image[])null, 1);

            entity.setSoftKey(0, 0);
            entity.setSoftKey(11, 1);
            screens[0] = entity;
        } else
        if(index == 1)
        {
            // Screens 2 and 4 show optionYes and screens 3 and 5 show optionNo. Screens 2 and 3
            // are titled with string 57 and screens 4 and 5 with string 58. Soft key 14 on each
            // jumps to the result.
            if(optionNo == null)
            {
                optionYes = new SpriteAnimation(Animator.loadFrames(458762, true), false);
                optionNo = new SpriteAnimation(Animator.loadFrames(458763, true), false);
            }
            String s = GameCanvas.getString(57);
            String s1 = GameCanvas.getString(58);
            entity.setStyle(1, 1, 3);
            entity.addTitle(s, (Image)null, 3);
            entity.addLabelItem(0, 1, null, optionYes, 0);
            entity.setSoftKey(14, 0);
            screens[2] = entity;
            Entity entity1 = new Entity();
            entity1.setStyle(1, 1, 3);
            entity1.addTitle(s, (Image)null, 3);
            entity1.addLabelItem(0, 1, null, optionNo, 0);
            entity1.setSoftKey(14, 0);
            screens[3] = entity1;
            Entity entity2 = new Entity();
            entity2.setStyle(1, 1, 3);
            entity2.addTitle(s1, (Image)null, 3);
            entity2.addLabelItem(0, 1, null, optionYes, 0);
            entity2.setSoftKey(14, 0);
            screens[4] = entity2;
            Entity entity3 = new Entity();
            entity3.setStyle(1, 1, 3);
            entity3.addTitle(s1, (Image)null, 3);
            entity3.addLabelItem(0, 1, null, optionNo, 0);
            entity3.setSoftKey(14, 0);
            screens[5] = entity3;
        } else
        if(index == 2)
        {
            // Result screens start with an empty title that applyChoice fills in. Soft key 1
            // leaves the game.
            entity.setStyle(1, 1, 3);
            entity.addTitle((String)null, (Image)null, 3);
            entity.addLabelItem(0, 1, null, optionYes, 0);
            entity.setSoftKey(1, 0);
            screens[6] = entity;
            Entity entity1 = new Entity();
            entity1.setStyle(1, 1, 3);
            entity1.addTitle((String)null, (Image)null, 3);
            entity1.addLabelItem(0, 1, null, optionNo, 0);
            entity1.setSoftKey(1, 0);
            screens[7] = entity1;
        } else
        if(index == 3)
        {
            entity.setStyle(1, 1, 3);
            entity.addTitle((String)null, (Image)null, 3);
            entity.addLabelItem(0, 1, null, optionYes, 0);
            entity.setSoftKey(1, 0);
            screens[8] = entity;
            Entity entity1 = new Entity();
            entity1.setStyle(1, 1, 3);
            entity1.addTitle((String)null, (Image)null, 3);
            entity1.addLabelItem(0, 1, null, optionNo, 0);
            entity1.setSoftKey(1, 0);
            screens[9] = entity1;
        } else
        if(index == 4)
        {
            // Builds screen 1. The item for string 56 carries value 1 and the one for string 55
            // value 0. Soft key 5 goes back to the stakes.
            entity.setStyle(0, 2, 3);
            entity.addTitle(GameCanvas.getString(54), (Image)null, 3);
            entity.addItem(0, 0, GameCanvas.getString(56), (Image[])null, 1);
            entity.addItem(1, 0, GameCanvas.getString(55), (Image[])null, 0);
            entity.setSoftKey(0, 0);
            entity.setSoftKey(5, 1);
            screens[1] = entity;
        } else
        if(index == 5)
        {
            // Every screen gets 80% of the canvas width and the tallest measured height, so all
            // ten screens share one frame size. Example: a 240-wide canvas gives width 192.
            int width = GameCanvas.canvasWidth() * 8 / 10;
            int height = 0;
            int maxHeight = GameCanvas.canvasHeight() - GameCanvas.getLineHeight() * 2;
            for(int i = screens.length; --i >= 0;)
            {
                screens[i].setFlags(5);
                int measured = screens[i].measureHeight(width, maxHeight);
                if(measured > height)
                    height = measured;
            }

            for(int i = screens.length; --i >= 0;)
                screens[i].setSize(width, height);

            ready = true;
        }
    }

    public static void start(int stakes[])
    {
        showStakes(stakes);
        openScreen(0);
    }

    private static void openScreen(int index)
    {
        currentScreen = index;
        updateScreen();
    }

    public static void updateScreen()
    {
        if(screens[currentScreen] != null)
            screens[currentScreen].show();
    }

    public static int update(int dt)
    {
        // Result screens hold both animations on their last frame.
        if(currentScreen == 6 || currentScreen == 7 || currentScreen == 8 || currentScreen == 9)
        {
            optionYes.setFrame(optionYes.getFrameCount() - 1);
            optionNo.setFrame(optionNo.getFrameCount() - 1);
        }

        // A non-null result is read as a pair. result[0] is 0 for a soft key, with its code in
        // result[1], or 1 for a chosen item, with its value in result[1].
        int result[] = screens[currentScreen].update(dt);
        if(result != null)
        {
            if(currentScreen == 0)
            {
                if(result[0] == 0 && result[1] == 11)
                {
                    return 1;
                }
                // A stake is accepted only if the funds cover it. Otherwise GameScreen gets 45
                // pushed and screen 0 stays open.
                if(result[0] == 1)
                    if(result[1] <= BattleState.getAvailableFunds())
                    {
                        stake = result[1];
                        stakeCursor = screens[0].getCursor();
                        openScreen(1);
                    } else
                    {
                        GameScreen.instance.push(45);
                    }
            } else
            if(currentScreen == 1)
            {
                if(result[0] == 0)
                {
                    if(result[1] == 5)
                    {
                        openScreen(0);
                        screens[0].setCursor(stakeCursor);
                    }
                } else
                if(result[0] == 1)
                {
                    // randomChoice is true when nextRandom(100) returns 50 or more. Both
                    // animations are then rewound.
                    randomChoice = MathUtil.nextRandom(100) >= 50;
                    optionYes.setFrame(0);
                    optionNo.setFrame(0);
                    // Value 0 opens screen 2 when randomChoice is set and screen 3 otherwise.
                    // Value 1 opens screen 4 or screen 5 in the same way.
                    if(result[1] == 0)
                    {
                        if(randomChoice)
                            openScreen(2);
                        else
                            openScreen(3);
                    } else
                    if(randomChoice)
                        openScreen(4);
                    else
                        openScreen(5);
                }
            } else
            if(currentScreen >= 2 && currentScreen <= 5)
            {
                // Soft key 14 skips the rest of the animation.
                if(result[0] == 0 && result[1] == 14)
                    applyChoice();
            } else
            if((currentScreen == 6 || currentScreen == 7 || currentScreen == 8 || currentScreen == 9) && result[0] == 0 && result[1] == 1)
            {
                return 1;
            }
        }
        // Otherwise the result comes once the animation for randomChoice reaches its last frame,
        // which is the animation that the opened screen shows.
        if(currentScreen >= 2 && currentScreen <= 5)
            if(randomChoice)
            {
                if(optionYes.getFrameIndex() == optionYes.getFrameCount() - 1)
                    applyChoice();
            } else
            if(optionNo.getFrameIndex() == optionNo.getFrameCount() - 1)
                applyChoice();

        return 0;
    }

    public static void render(Graphics graphics)
    {
        Entity entity = screens[currentScreen];
        // Layout runs before the size is read. Shifting right by 1 halves the free space; example:
        // a 240 canvas and width 192 give x = 24.
        entity.layout();
        int w = entity.getWidth();
        int h = entity.getHeight();
        int x = GameCanvas.canvasWidth() - w >> 1;
        int y = GameCanvas.canvasHeight() - h >> 1;
        Display2.prepareFrame(w, h, 3, 8);
        Display2.drawFrame();
        entity.draw(graphics, x, y);
    }

    /**
     * A win happens only on screen 2 with randomChoice set or on screen 5 without it. Screens 2
     * and 4 lead to 6 or 8, and screens 3 and 5 lead to 7 or 9. Funds change by stake
     * either way.
     */
    private static void applyChoice()
    {
        int won = 0;
        int firstOption = 1;
        if(currentScreen == 3 || currentScreen == 5)
            firstOption = 0;
        if(randomChoice && currentScreen == 2)
            won = 1;
        else
        if(!randomChoice && currentScreen == 5)
            won = 1;
        int target = -1;
        Entity entity = null;
        if(won != 0)
        {
            target = 7;
            if(firstOption != 0)
                target = 6;
            entity = screens[target];
            // The title is rebuilt on every play, so a result screen that is reused shows the
            // current stake.
            BattleState.addFunds(stake);
            entity.addTitle(GameCanvas.formatString(GameCanvas.getString(59), new String[] {
                "" + stake
            }), (Image)null, 3);
        } else
        {
            target = 9;
            if(firstOption != 0)
                target = 8;
            entity = screens[target];
            // Example: a stake of 10 on screen 4 loses, subtracts 10 and opens screen 8.
            BattleState.addFunds(-stake);
            entity.addTitle(GameCanvas.formatString(GameCanvas.getString(60), new String[] {
                "" + stake
            }), (Image)null, 3);
        }
        // Applies the entity's own size again after the title has changed.
        entity.setSize(entity.getWidth(), entity.getHeight());
        openScreen(target);
    }

    public static void keyPressed(int code, int type)
    {
        if(screens[currentScreen] != null)
            screens[currentScreen].keyPressed(code, type);
    }


}
