import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The store of animation sequences and of the images they draw. A resource holds
 * `u8 imageCount, imageCount x s32 image resource id, u16 n, n x s16 sequence` (big-endian), the
 * sequence laid out as SpriteAnimation reads it; its type-1 parts index the resource's own image
 * list, and loading adds the first slot those images take in images.
 */
public class Animator
{

    /** Image slots: null is free; a slot whose image advance() has still to load holds EMPTY. */
    public static Vector images = new Vector();
    // The loaded sequences, and for each one int[]{references, first slot, slot count}.
    private static Vector sequences = new Vector();
    private static Vector records = new Vector();
    // Loads left for advance(), oldest first: int[]{slot, image resource id}.
    private static Vector pending = new Vector();
    private static Image EMPTY;

    /**
     * Reads one sequence. With now false its images are left to advance(), which TileMap runs as
     * the last steps of a loading screen; until then they draw as nothing.
     */
    public static short[] loadFrames(int id, boolean now)
    {
        if(EMPTY == null)
            EMPTY = Image.createRGBImage(new int[1], 1, 1, true);
        byte[] bytes = GameCanvas.getResourceBytes(id);
        int count = bytes[0] & 0xff;
        // The images take the first run of count free slots, or go at the end.
        int size = images.size();
        int run = 0;
        int i = 0;
        for(; i < size && run < count; i++)
            run = images.elementAt(i) == null ? run + 1 : 0;
        int base = i - run;
        if(base + count > size)
            images.setSize(base + count);
        int pos = 1;
        for(i = 0; i < count; i++, pos += 4)
        {
            int imageId = bytes[pos] << 24 | (bytes[pos + 1] & 0xff) << 16 | (bytes[pos + 2] & 0xff) << 8 | bytes[pos + 3] & 0xff;
            images.setElementAt(now ? GameCanvas.getImage(imageId) : EMPTY, base + i);
            if(!now)
                pending.addElement(new int[]{base + i, imageId});
        }
        short[] data = new short[(bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff];
        pos += 2;
        for(i = 0; i < data.length; i++, pos += 2)
            data[i] = (short)(bytes[pos] << 8 | bytes[pos + 1] & 0xff);
        // Frames may share a part table: each table is rebased once, by the first frame using it.
        for(int frame = 0; frame < data[4]; frame++)
        {
            int table = data[6 + frame * 6] & 0x7fff;
            int earlier = frame;
            while(--earlier >= 0 && (data[6 + earlier * 6] & 0x7fff) != table);
            if(earlier < 0)
                for(int part = parts(data, frame), n = data[part++]; --n >= 0; part += data[part] == 1 ? 5 : 7)
                    if(data[part] == 1)
                        data[part + 3] += base;
        }
        sequences.addElement(data);
        records.addElement(new int[]{0, base, count});
        return data;
    }

    /**
     * One sequence per id, null for -1. Their images load in advance().
     */
    public static short[][] buildFrames(int ids[])
    {
        short[][] frames = new short[ids.length][];
        for(int i = ids.length; --i >= 0;)
            if(ids[i] != -1)
                frames[i] = loadFrames(ids[i], false);
        return frames;
    }

    /**
     * Renders the given frame of a sequence resource to a transparent Image, scaled by
     * scale / 1024. The sequence is dropped again afterwards.
     */
    public static Image load(int id, int frame, int scale)
    {
        short[] data = loadFrames(id, true);
        SpriteAnimation animation = new SpriteAnimation(data, false);
        animation.setFrame(frame);
        OffscreenBuffer buffer = new OffscreenBuffer();
        buffer.configure(data[2], data[3], data[0], data[1], true);
        animation.draw(buffer.getGraphics(), data[0], data[1]);
        buffer.setScale(scale, scale);
        Image image = buffer.toImage();
        animation.release();
        return image;
    }

    /**
     * Adds delta to the references of a sequence. SpriteAnimation passes null entries too.
     */
    public static void retain(short[] data, int delta)
    {
        if(data != null)
            ((int[])records.elementAt(sequences.indexOf(data)))[0] += delta;
    }

    /**
     * True while the frame draws an image that advance() has not loaded yet, so the drawing must
     * not be kept.
     */
    public static boolean hasUnloadedImages(short[] data, int frame)
    {
        for(int part = parts(data, frame), n = data[part++]; --n >= 0; part += data[part] == 1 ? 5 : 7)
            if(data[part] == 1 && images.elementAt(data[part + 3]) == EMPTY)
                return true;
        return false;
    }

    /**
     * Drops the sequences no one references, freeing their image slots and pending loads.
     */
    public static void clearCache()
    {
        for(int i = records.size(); --i >= 0;)
        {
            int[] record = (int[])records.elementAt(i);
            if(record[0] > 0)
                continue;
            for(int slot = record[1] + record[2]; --slot >= record[1];)
                images.setElementAt(null, slot);
            for(int j = pending.size(); --j >= 0;)
            {
                int slot = ((int[])pending.elementAt(j))[0];
                if(slot >= record[1] && slot < record[1] + record[2])
                    pending.removeElementAt(j);
            }
            sequences.removeElementAt(i);
            records.removeElementAt(i);
        }
    }

    /**
     * Cuts the free slots off the end of images and trims the tables.
     */
    public static void compact()
    {
        int size = images.size();
        while(size > 0 && images.elementAt(size - 1) == null)
            size--;
        images.setSize(size);
        images.trimToSize();
        sequences.trimToSize();
        records.trimToSize();
        pending.trimToSize();
    }

    /**
     * Loads the oldest pending image into its slot.
     */
    public static void advance()
    {
        int[] load = (int[])pending.elementAt(0);
        pending.removeElementAt(0);
        images.setElementAt(GameCanvas.getImage(load[1]), load[0]);
    }

    public static int remaining()
    {
        return pending.size();
    }

    // Index of the part count in a frame's part table, past the skipped 5-short entries.
    private static int parts(short[] data, int frame)
    {
        int table = data[6 + frame * 6] & 0x7fff;
        return table + 1 + data[table] * 5;
    }
}
