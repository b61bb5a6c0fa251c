/*
 * Plays frame animations stored as short arrays and draws them. A sequence array starts with a
 * header: origin at indexes 0 and 1, width and height at 2 and 3, frame count at 4, and the loop
 * choice at 5. Six shorts per frame follow from index 6; the first four are the part-table
 * position, the duration and a color split into two halves. advance moves frameIndex forward by
 * elapsed time while respecting the loop count. draw renders a frame's parts directly, or through
 * drawSprite and a pooled OffscreenBuffer when blendColor gives another color. Sequences are
 * counted through Animator.retain, taken in setFrames and dropped in release.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
{

    private short[][] frames;
    private short[] currentData;
    private int frameIndex;
    /**
     * Milliseconds spent in the current frame.
     */
    private int frameTime;
    /**
     * When set, time left over after a frame change is dropped instead of being carried into the
     * next frame.
     */
    private boolean resetTime;
    /**
     * -1 loops forever, 1 plays once, and -2 takes the choice from header index 5.
     */
    private int loopCount;
    /**
     * Counts down at each wrap. 0 means finished and holds the last frame; a negative value never
     * ends.
     */
    private int remainingLoops;
    /**
     * Caches one DirectGraphics per Graphics, so flipped images don't fetch it on every draw.
     */
    private static Hashtable directGraphicsCache = new Hashtable();
    private static int poolIndex;
    private static Vector bufferPool;
    /**
     * Identify the array and frame whose pixels the pooled buffer holds, so drawSprite can skip
     * redrawing them.
     */
    public static short[] lastDrawnData;
    public static int lastDrawnFrame;

    public SpriteAnimation(short sequences[][])
    {
        setFrames(sequences, -2);
    }

    public SpriteAnimation(short sequences[][], boolean loop)
    {
        setFrames(sequences, !loop ? 1 : -1);
    }

    public SpriteAnimation(short sequence[], boolean loop)
    {
        this(new short[][]{
            sequence
        }, loop);
    }

    public SpriteAnimation()
    {
    }

    public Object copy()
    {
        return loopCount != -2 ? new SpriteAnimation(frames, loopCount == -1) : new SpriteAnimation(frames);
    }

    /**
     * Does nothing while Display2.isLoadingDisabled is true. Otherwise it releases the previous
     * sequences, retains each non-null new one and starts sequence 0 with left-over time dropped.
     */
    private void setFrames(short sequences[][], int loops)
    {
        if(Display2.isLoadingDisabled())
            return;
        if(frames != null)
            release();
        frames = sequences;
        for(int j = sequences.length; --j >= 0;)
            if(sequences[j] != null)
                Animator.retain(sequences[j], 1);

        setSequence(0, loops, true);
    }

    public int getFrameCount()
    {
        return currentData[4];
    }

    /**
     * Adds dt to the elapsed time and steps through every frame whose duration has run out.
     */
    public void advance(int dt)
    {
        short duration;
        duration = currentData[7 + frameIndex * 6];
        // One call can pass several frames. Example: frames of 40 ms each, frameTime 0 and dt 100
        // step twice and leave 20. With resetTime set, the first step zeroes frameTime and the
        // loop stops after one frame.
        for(frameTime += dt; frameTime >= duration; duration = currentData[7 + frameIndex * 6])
        {
            frameTime -= duration;
            if(resetTime)
                frameTime = 0;
            int count = currentData[4];
            frameIndex++;
            // At the end of the sequence a positive remainingLoops is decreased. Reaching 0 pins
            // the last frame, and further loop passes keep it there.
            if(frameIndex >= count)
            {
                if(remainingLoops > 0)
                    remainingLoops--;
                frameIndex = 0;
                if(remainingLoops == 0)
                    frameIndex = count - 1;
            }
        }

    }
    
    /**
     * Draws the current frame through a pooled OffscreenBuffer with the given color and blend. The
     * buffer's content is reused when this same array and frame were the last ones drawn. A zero
     * alpha byte in color draws nothing.
     */
    public void drawSprite(Graphics graphics, Image target, int k, int x, int y, int color, int blend, int scaleX, 
            int scaleY)
    {
        if((color & 0xff000000) == 0)
        {
            return;
        } else
        {
            short data[] = currentData;
            short width = data[2];
            short height = data[3];
            int originX = data[0];
            int originY = data[1];
            // When Animator reports unloaded images, the cache is cleared and not marked again
            // afterwards, so the next draw paints again.
            boolean changed = Animator.hasUnloadedImages(data, frameIndex);
            if(changed)
            {
                lastDrawnData = null;
                lastDrawnFrame = -1;
            }
            boolean cached = data == lastDrawnData && lastDrawnFrame == frameIndex;
            Image partImage = null;
            short imageFlags = 0;
            // The low 15 bits locate the frame's part table. Its first short counts 5-short
            // entries to skip. Example: table = 40 and data[40] = 2 give parts = 51.
            int table = 0x7fff & data[6 + frameIndex * 6];
            int parts = data[table++] * 5 + table;
            // A frame made of a single image part is drawn from that image directly
            if(data[parts] == 1 && data[parts + 1] == 1)
            {
                // The single part's offset is folded into the origin.
                originX -= data[parts + 2];
                originY -= data[parts + 3];
                short imageIndex = data[parts + 4];
                partImage = (Image)Animator.images.elementAt(imageIndex);
                imageFlags = data[parts + 5];
            }
            OffscreenBuffer offscreenbuffer;
            // Only the buffer at poolIndex is used. When it is missing, a new one is created and
            // pooled, and initTiming restarts the frame-time average.
            if(bufferPool != null && poolIndex < bufferPool.size())
                offscreenbuffer = (OffscreenBuffer)bufferPool.elementAt(poolIndex);
            else
            {
                if(bufferPool == null)
                    bufferPool = new Vector();
                offscreenbuffer = new OffscreenBuffer();
                bufferPool.addElement(offscreenbuffer);
                GameMidlet.getInstance().initTiming();
            }
            // A true result from configure or configureImage is treated as lost buffer content, so
            // the cache is discarded.
            if(partImage == null && offscreenbuffer.configure(width, height, originX, originY, !cached) || partImage != null && offscreenbuffer.configureImage(partImage, originX, originY))
            {
                lastDrawnData = null;
                lastDrawnFrame = -1;
                cached = false;
            }
            // A cached buffer stays usable only if its color matches, and then only if its blend
            // matches too. Any mismatch sets them again.
            if(cached)
                cached = offscreenbuffer.getColor() == color;
            else
            {
                // An uncached multi-part frame is painted into the buffer with skipBlend true,
                // which keeps drawPrimitives from calling back into drawSprite.
                if(partImage == null)
                    drawPrimitives(offscreenbuffer.getGraphics(), originX, originY, true);
                else
                if(imageFlags != 0)
                    offscreenbuffer.setFlags(imageFlags);
                if(!changed)
                {
                    lastDrawnData = data;
                    lastDrawnFrame = frameIndex;
                }
            }
            if(cached)
                cached = offscreenbuffer.getBlend() == blend;
            else
                offscreenbuffer.setColor(color);
            if(!cached)
                offscreenbuffer.setBlend(blend);
            offscreenbuffer.setScale(scaleX, scaleY);
            offscreenbuffer.draw(graphics, target, k, x, y);
            return;
        }
    }

    /**
     * Mixes the current frame's color toward the next frame's color by the share of the duration
     * that has passed. Once looping has finished at the last frame, the next color is its own, so
     * the color is returned unchanged.
     */
    public int blendColor()
    {
        if(Display2.isDisabled())
            return 0;
        short data[] = currentData;
        int next = frameIndex + 1;
        if(next == data[4])
        {
            next = 0;
            if(remainingLoops == 0)
                next = frameIndex;
        }
        // Each color joins two shorts into a 32-bit ARGB value. The low half is masked to stop
        // sign extension.
        int color = (data[8 + frameIndex * 6] & 0xffff) << 16 | data[9 + frameIndex * 6] & 0xffff;
        int nextPos = next * 6;
        int nextColor = (data[8 + nextPos] & 0xffff) << 16 | data[9 + nextPos] & 0xffff;
        if(color == nextColor)
            return color;
        short duration = data[7 + frameIndex * 6];
        // Weight in 1/256 steps. Example: frameTime 20 of duration 40 gives nextWeight = 128, an
        // even mix.
        int nextWeight = (frameTime << 8) / duration;
        int weight = 256 - nextWeight;
        // Interpolates each ARGB channel between this frame's color and the next one's
        return ((color >>> 24) * weight & 0xff00) + ((nextColor >>> 24) * nextWeight & 0xff00) << 16 | ((color & 0xff00ff) * weight & 0xff00ff00) + ((nextColor & 0xff00ff) * nextWeight & 0xff00ff00) >>> 8 | (weight * (color & 0xff00) & 0xff0000) + (nextWeight * (nextColor & 0xff00) & 0xff0000) >> 8;
    }

    public void draw(Graphics graphics, int x, int y)
    {
        drawPrimitives(graphics, x, y, false);
    }

    private void drawPrimitives(Graphics graphics, int x, int y, boolean skipBlend)
    {
        // Any blended color other than 0xff808080 sends the frame through drawSprite. That color
        // draws the parts here directly.
        if(!skipBlend)
        {
            int color = blendColor();
            if(color != 0xff808080)
            {
                drawSprite(graphics, null, 0, x, y, color, 0, 1024, 1024);
                return;
            }
        }
        short data[] = currentData;
        x -= data[0];
        y -= data[1];
        DirectGraphics directgraphics = null;
        // Finds the part list the same way drawSprite does: it skips the counted 5-short entries
        // after the table start.
        int table = data[6 + frameIndex * 6] & 0x7fff;
        int skip = data[table++] * 5;
        int pos = table + skip;
        // Each part starts with a type. Type 1 is an image with x, y, image index and flags. Types
        // 2, 3 and 4 are a filled rectangle, an outlined rectangle and a line, each a color in two
        // shorts then four coordinates.
        for(int count = data[pos++]; --count >= 0;)
        {
            short type = data[pos++];
            if(type == 1)
            {
                int px = data[pos++] + x;
                int py = data[pos++] + y;
                short imageIndex = data[pos++];
                Image image = (Image)Animator.images.elementAt(imageIndex);
                short flags = data[pos++];
                // Flag bit 1 flips horizontally and bit 2 flips vertically. Only a flipped image
                // needs DirectGraphics.
                if(flags != 0)
                {
                    int flip = 0;
                    if((flags & 1) != 0)
                        flip = DirectGraphics.FLIP_HORIZONTAL;
                    if((flags & 2) != 0)
                        flip |= DirectGraphics.FLIP_VERTICAL;
                    if(directgraphics == null)
                    {
                        directgraphics = (DirectGraphics)directGraphicsCache.get(graphics);
                        if(directgraphics == null)
                        {
                            directgraphics = DirectUtils.getDirectGraphics(graphics);
                            directGraphicsCache.put(graphics, directgraphics);
                        }
                    }
                    directgraphics.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT, flip);
                    continue;
                }
                graphics.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
            } else
            {
                graphics.setColor(data[pos++] << 16 | data[pos++] & 0xffff);
                if(type == 4)
                {
                    graphics.drawLine(x + data[pos++], y + data[pos++], x + data[pos++], y + data[pos++]);
                } else
                if(type == 3)
                {
                    graphics.drawRect(x + data[pos++], y + data[pos++], data[pos++], data[pos++]);
                } else
                if(type == 2)
                    graphics.fillRect(x + data[pos++], y + data[pos++], data[pos++], data[pos++]);
            }
        }
        return;
    }

    /**
     * dropLeftover becomes resetTime. Switching sequences restarts at frame 0 with a full loop
     * count.
     */
    public void setSequence(int sequence, int loops, boolean dropLeftover)
    {
        currentData = frames[sequence];
        loopCount = loops;
        resetTime = dropLeftover;
        setFrame(0);
    }

    public int getSequenceIndex()
    {
        int i = 0;
        do
        {
            if(currentData == frames[i])
                return i;
            i++;
        } while(true);
    }

    public int getSequenceCount()
    {
        return frames.length;
    }

    /**
     * Also refills remainingLoops. With -2, header index 5 decides: 0 plays once, anything else
     * loops.
     */
    public void setFrame(int frame)
    {
        frameIndex = frame;
        remainingLoops = loopCount;
        if(loopCount == -2)
        {
            remainingLoops = -1;
            if(currentData[5] == 0)
                remainingLoops = 1;
        }
        frameTime = 0;
    }

    public int getFrameIndex()
    {
        return frameIndex;
    }

    public boolean isFinished()
    {
        if(Display2.isDisabled())
            return false;
        else
            return remainingLoops == 0;
    }

    public int getOffsetX()
    {
        return currentData[0];
    }

    public int getOffsetY()
    {
        return currentData[1];
    }

    public int getWidth()
    {
        if(Display2.isDisabled())
            return 0;
        else
            return currentData[2];
    }

    public int getHeight()
    {
        return currentData[3];
    }

    /**
     * Drops one reference per sequence, then has Animator clear and compact. Setting frames to
     * null makes a second call do nothing.
     */
    public void release()
    {
        if(frames != null)
        {
            for(int i = frames.length; --i >= 0;)
                Animator.retain(frames[i], -1);

            Animator.clearCache();
            Animator.compact();
            frames = null;
        }
    }
}
