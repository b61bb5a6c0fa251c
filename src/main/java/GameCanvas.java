/*
 * Wraps one full-screen Nokia canvas in static methods for input, two corner labels ("slots"),
 * sound playback, packed resources, localized text and record-store saves. setMidlet must run
 * first because it creates the single canvas instance that the other methods use. initialize must
 * run next: it fills the 25-entry text table, creates the caches and sets up the label font. Key
 * callbacks only queue codes; flushInput later passes them to the midlet as event types 0 (press),
 * 1 (release), 2 (repeat) and 3 (slot activation). Resource and string ids both carry a group in
 * the high 16 bits and an index in the low 16 bits. Only one packed group file is held in memory
 * at a time, while extracted items stay cached by id.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registered as the listener of each player made in createPlayer; playerUpdate returns without
 * acting on the event.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener
{
    /**
     * Receives key events, paint calls and the startApp/pauseApp calls forwarded from showNotify
     * and hideNotify.
     */
    private static GameMidlet midlet;
    /**
     * Set by setActive(false); while it is true, hideNotify does not call pauseApp.
     */
    private static boolean hidden;
    /**
     * Set by setActive(true) so that the showNotify caused by putting this canvas on screen does
     * not call startApp.
     */
    private static boolean skipNextStart;

    // Dialog Slots
    private static int topSlot;
    /**
     * Slot shown at the bottom-left corner and triggered by key code -6; topSlot is -1 when empty.
     * FullCanvas defines -6 as its first soft key.
     */
    private static String topText;
    /**
     * When non-null, drawSlots draws this image instead of topText.
     */
    private static Image topImage;
    /**
     * Compared against new priorities in showSlot to decide which corner a slot takes.
     */
    private static int topPriority;
    /**
     * Slot shown at the bottom-right corner and triggered by key code -7; bottomSlot is -1 when
     * empty.
     */
    private static int bottomSlot;
    private static String bottomText;
    private static Image bottomImage;
    private static int bottomPriority;
    // Keyed by slot | 0x0000000 (text id), 0x1000000 (text), 0x2000000 (image), 0x3000000 (priority)
    private static Hashtable slotData = null;

    /**
     * Bold small monospace font, set in initialize and used only for slot labels.
     */
    private static Font font;
    /**
     * paint draws only while this is true, and only repaintNow sets it, so repaints the system
     * starts on its own draw nothing.
     */
    private static boolean painting;
    /**
     * Single canvas created by setMidlet; static methods use it for sizes, game actions, resource
     * loading and as the player listener.
     */
    private static GameCanvas instance;

    // Keys
    private static int[] heldKeys;
    /**
     * Index of the last held key, so -1 means nothing is held; keyPressed grows heldKeys by one
     * slot whenever it is full.
     */
    private static int heldKeyCount;
    /**
     * Holds at most 5 presses between flushes, with pressedCount as the last used index; once it
     * is full, further presses are still recorded as held but are not queued.
     */
    private static int[] pressedQueue;
    private static int pressedCount;
    private static int[] releasedQueue;
    private static int releasedCount;
    private static int[] repeatQueue;
    private static int repeatCount;
    /**
     * Tell flushInput which queues have entries; they are set by the key callbacks and cleared
     * once each queue is drained.
     */
    public static boolean hasPressed = false;
    public static boolean hasReleased = false;
    public static boolean hasRepeated = false;

    /**
     * Font height plus 6 pixels, computed in initialize.
     */
    private static int lineHeight;

    // Sound
    private static final String[] mimeTypes = new String[] { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    /**
     * Parallel to mimeTypes by index.
     */
    private static final String[] fileExtensions = new String[] { ".mid", ".wav", ".amr", ".mp3" };
    /**
     * Closed and cleared by closeMidi, which playSound calls before each new sound.
     */
    private static Player midiPlayer;
    /**
     * Current sound player; startPlayer may leave it null or holding a player that never started.
     */
    private static Player player;
    /**
     * Resource id of the current sound, or -1 after stopPlayer; replayCurrent restarts this id.
     */
    private static int currentSound;
    /**
     * Sound volume step: 0 turns playback off and any other value is multiplied by 20 to give the
     * VolumeControl level.
     */
    private static int volume;
    /**
     * Loop count of the last playSound, kept so replayCurrent can use it again.
     */
    private static int currentLoopCount;
    /**
     * Re-read from the current player by refreshRateControl before each use.
     */
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * Per-channel MIDI volumes saved by setChannelVolume; resetSettings fills all 16 entries with
     * -1, meaning not set.
     */
    private static int[] channelVolumes;
    /**
     * Holds the step value 10 after a reset, and the rate in RateControl milli-percent units after
     * setTempo runs.
     */
    private static int tempo;
    /**
     * Percentage last passed to setVolume; resetSettings sets it to 127, and applyPendingSettings
     * skips reapplying it when it equals 100.
     */
    private static int masterVolume;
    /**
     * These three flags control whether resetSettings clears, and applyPendingSettings reapplies,
     * the channel volumes, master volume and tempo.
     */
    private static boolean applyChannelVolumes = false;
    private static boolean applyVolume = false;
    private static boolean applyTempo = false;

    // Resource/Strings stuff
    private static int loadMode;
    /**
     * Name of the packed file currently held in resourceData; loadResource returns immediately
     * when asked for this same name.
     */
    private static String loadedResource;
    /**
     * Whole packed file. Bytes 4 to 7 hold the entry count, followed by one 4-byte absolute start
     * offset per entry.
     */
    private static byte[] resourceData;
    /**
     * Keyed by resource id; getResourceBytes stores extracted byte arrays here and getImage stores
     * decoded images here.
     */
    private static Hashtable resourceCache = null;
    /**
     * Decoded strings keyed by string id; only successful lookups are stored.
     */
    private static Hashtable stringCache = null;
    /**
     * Used in string file names as "l" + langId + "_" + group.
     */
    private static int langId;
    private static String[] startupStrings;
    /**
     * Indexed by text id minus 1; filled from resource "p" and then overridden by the DCHOC-n
     * application properties.
     */
    private static String[] textTable = null;
    private static final char[] separators = new char[] { '#', '\u2212', '-' };

    /**
     * When true, writeRecordStore writes only calls that pass mode 1.
     */
    private static boolean saveBlocked;

    /**
     * Created on the first call to getStateHandler.
     */
    private static Actor stateHandler;

    private static int interval = 1000;

    /**
     * Each key buffer starts with room for 5 codes, and each count starts at -1 to mean empty.
     */
    public GameCanvas() {
       
        heldKeys = new int[5];
        pressedQueue = new int[5];
        releasedQueue = new int[5];
        repeatQueue = new int[5];
        
        heldKeyCount = -1;
        pressedCount = -1;
        releasedCount = -1;
        repeatCount = -1;

    }

    /**
     * Removes the released code from heldKeys in one pass: each match adds one to the shift
     * distance, and later entries are copied down by that distance. For example, held [4,2] with 4
     * released becomes [2] and heldKeyCount goes to 0. The release is queued even when the key was
     * not held.
     */
    public void keyReleased(int keyCode)
    {

        int numReleased = 0;
        for (int i = 0; i <= heldKeyCount; i++)
        {
            if (heldKeys[i] == keyCode)
            {
                numReleased++;

            }
            if (i + numReleased <= heldKeyCount)
            {
                heldKeys[i] = heldKeys[i + numReleased];
            }
        }

        heldKeyCount -= numReleased;

        // The queue holds 5 codes (indices 0 to 4); later releases in the same frame are dropped,
        // but hasReleased is still set.
        if (releasedCount < 4)
        {
            releasedQueue[++releasedCount] = keyCode;
        }

        hasReleased = true;
        
    }

    /**
     * Acts only when both a player and a MIDI control exist; the level is also saved so
     * applyPendingSettings can apply it again to a later player.
     */
    public static void setChannelVolume(int channel, int level)
    {

        if (player != null && midiControl != null)
        {

            midiControl.setChannelVolume(channel, level);
            channelVolumes[channel] = level;

        }
        
    }

    /**
     * Requires setMidlet to have created the instance.
     */
    public static int canvasHeight()
    {

        return instance.getHeight();
        
    }

    /**
     * Digit, star and pound codes are returned unchanged. Any other code is converted to its game
     * action, which is then mapped to a digit key: FIRE to 5, UP to 2, DOWN to 8, LEFT to 4 and
     * RIGHT to 6. A code with no game action, or one whose lookup throws, gives 0.
     */
    public static int mapKeyCode(int keyCode)
    {

        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND)
        {

            int gameAction = 0;
            try
            {
                gameAction = instance.getGameAction(keyCode);
            }
            catch (Exception ex) {}

            if (gameAction != 0)
            {

                int gameKeyCode;
                if (gameAction == FIRE)
                {
                    gameKeyCode = KEY_NUM5;
                }
                else if (gameAction == UP)
                {
                    gameKeyCode = KEY_NUM2;
                }
                else if (gameAction == DOWN)
                {
                    gameKeyCode = KEY_NUM8;
                }
                else if (gameAction == LEFT)
                {
                    gameKeyCode = KEY_NUM4;
                }
                else if (gameAction == RIGHT)
                {
                    gameKeyCode = KEY_NUM6;
                }
                else
                {
                    gameKeyCode = 0;
                }

                return gameKeyCode;

            }
            else
            {
                return 0;
            }
            
        }
        else
        {
            return keyCode;
        }
        
    }

    /**
     * Replaces only the first occurrence of the token; for example "Score %U" with "%U" and "12"
     * becomes "Score 12". Text without the token is returned as given.
     */
    private static String replaceToken(String text, String token, String replacement)
    {

        int startIndex = text.indexOf(token);
        return (startIndex >= 0) ? text.substring(0, startIndex) + replacement + text.substring(startIndex + token.length()) : text;
        
    }

    /**
     * Id -1 gives null and -2 gives the empty string. Any other id is split into a group and an
     * index; for example 0x00030005 reads entry 5 of file "l<langId>_3" as one modified-UTF
     * string. Any failure yields null, which is not cached, so the next call tries again. Loading
     * the string file replaces the packed file held in resourceData.
     */
    public static String getString(int stringId)
    {

        DataInputStream dataStream = null;
        String result = null;


        if (stringId == -1)
        {
            return null;
            
        }
        else if (stringId == -2)
        {
            return "";
            
        }
        else
        {

            result = (String) stringCache.get(new Integer(stringId));

            if (result == null)
            {

                try {

                    int resourceGroup = stringId >>> 16;
                    int resourceIndex = stringId & 0xFFFF;

                    loadResource("l" + langId + "_" + resourceGroup);

                    dataStream = new DataInputStream(new ByteArrayInputStream(extractResource(resourceIndex)));
                    result = dataStream.readUTF();
                    dataStream.close();
                }
                catch (Exception ex) {}

                if (result != null)
                {
                    stringCache.put(new Integer(stringId), result);
                }

            }

            return result;

        }
        
    }

    /**
     * Scales the current volume step by a percentage; for example volume 3 at 50 percent gives
     * level 3*20*50/100 = 30. masterVolume is updated only when the player exposes a
     * VolumeControl.
     */
    public static void setVolume(int percent)
    {

        if (player != null)
        {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel((GameCanvas.volume * 20 * percent) / 100);
                GameCanvas.masterVolume = percent;
            }
        }

    }

    /**
     * Splits the text on "!.!" and lets the application property "DCHOC-GMG-j" replace entry j. A
     * property equal to textTable[24] turns that entry into "none". The entries are joined again
     * unless every entry is "none", in which case the result is null.
     */
    private static String resolveEntries(String text)
    {

        String result = null;

        if (text == null)
        {
            return null;

        }
        else
        {

            String nullValue = textTable[24];
            boolean allEntriesEmpty = true;
            int entryCount = 0;
            // Counts entries only: "a!.!b" gives 2, while "a!.!" gives 1 because the loop ends at
            // the text length. Empty text gives 0 entries, so the method returns null.
            for (int i = 0; i < text.length(); entryCount++)
            {
                int separatorIndex = text.indexOf("!.!", i);
                if (separatorIndex == -1)
                {
                    separatorIndex = text.length();
                }
                i = separatorIndex + 3;
            }

            String[] entries = new String[entryCount];
            int currentPos = 0;

            for (int j = 0; j < entries.length; j++)
            {

                int separatorIndex = text.indexOf("!.!", currentPos);
                if (separatorIndex == -1)
                {
                    separatorIndex = text.length();
                }

                String originalEntry = text.substring(currentPos, separatorIndex);
                String resolvedEntry = getAppProperty2("DCHOC-GMG-" + j);

                if (resolvedEntry != null && !resolvedEntry.equals(""))
                {
                    originalEntry = (resolvedEntry.equals(nullValue)) ? "none" : resolvedEntry;
                }

                if (!originalEntry.equals("none") && allEntriesEmpty)
                {
                    allEntriesEmpty = false;
                }

                entries[j] = originalEntry;
                currentPos = separatorIndex + 3;

            }

            if (!allEntriesEmpty)
            {

                result = entries[0];

                for (int k = 1; k < entries.length; k++)
                {
                    result += "!.!" + entries[k];
                }

            }

            return result;
            
        }
        
    }

    /**
     * Keeps only one packed file in memory. Before any I/O it clears the current name and data, so
     * after a failure nothing counts as loaded and the method returns false. Only load mode 0
     * reads anything; any other mode returns false.
     */
    public static boolean loadResource(String resourceName)
    {

        boolean loaded = false;

        if (resourceName.equals(loadedResource)) {

            loaded = true;

        } else {

            GameMidlet.markTimeReset();
            InputStream resourceStream = null;
            loadedResource = null;
            resourceData = null;

            try
            {

                switch (loadMode)
                {

                    case 0:

                        resourceData = new byte[4];
                        resourceStream = instance.getClass().getResourceAsStream(resourceName);

                        if (resourceStream != null) {

                            // The first 4 bytes give the total file size including this header.
                            // The file is then read into a new array from offset 4 onward, and the
                            // loop repeats because one read may return fewer bytes than requested.
                            resourceStream.read(resourceData, 0, 4);

                            int totalSize = readInt(0);
                            int bytesRead = 4;
                            resourceData = new byte[totalSize];

                            while (bytesRead < totalSize)
                            {
                                bytesRead += resourceStream.read(resourceData, bytesRead, totalSize - bytesRead);
                            }

                            resourceStream.close();
                            loadedResource = resourceName;
                            loaded = true;

                        }

                        break;

                    default:

                        break;
                }

            } catch (Exception ex) {}

        }
        
        return loaded;
        
    }

    /**
     * Drains all presses first, then all releases, then all repeats, so a key pressed and released
     * in the same frame reaches the midlet as a press followed by a release. Each queue's count
     * returns to -1 after it is drained.
     */
    public static void flushInput()
    {

        if (hasPressed)
        {

            for (int i = 0; i <= pressedCount; i++)
            {

                // releaseHeld acts only for reason 0, so this call leaves the held keys as they
                // are.
                releaseHeld(3);
                int keyCode = pressedQueue[i];

                // Soft keys -6 and -7 deliver the id of the slot in that corner with type 3, and
                // nothing at all when that corner is empty.
                if (keyCode == -6)
                {
                    if (topSlot != -1)
                    {
                        midlet.handleKeyEvent(topSlot, 3);
                    }
                }
                else if (keyCode == -7)
                {
                    if (bottomSlot != -1)
                    {
                        midlet.handleKeyEvent(bottomSlot, 3);
                    }
                }
                else
                {
                    midlet.handleKeyEvent(keyCode, 0);
                }

            }

            hasPressed = false;
            pressedCount = -1;
        }

        if (hasReleased)
        {

            for (int i = 0; i <= releasedCount; i++)
            {

                int keyCode = releasedQueue[i];
                int numReleased = 0;
                // Runs the same compaction of heldKeys as keyReleased for each queued release.
                for (int j = 0; j <= heldKeyCount; j++)
                {
                    if (heldKeys[j] == keyCode)
                    {
                        numReleased++;
                    }
                    if (j + numReleased <= heldKeyCount)
                    {
                        heldKeys[j] = heldKeys[j + numReleased];
                    }
                }

                heldKeyCount -= numReleased;

                // Releases of the two soft keys are not passed to the midlet.
                if (!(keyCode == -6 || keyCode == -7))
                {
                    midlet.handleKeyEvent(keyCode, 1);
                }

            }

            hasReleased = false;
            releasedCount = -1;

        }

        if (hasRepeated)
        {

            for (int repeatIndex = 0; repeatIndex <= repeatCount; repeatIndex++)
            {
                int repeatedKeyCode = repeatQueue[repeatIndex];
                midlet.handleKeyEvent(repeatedKeyCode, 2);
            }

            hasRepeated = false;
            repeatCount = -1;
            
        }
        
    }

    /**
     * Reads a big-endian int from resourceData; for example bytes 00 00 01 2C give 300.
     */
    private static int readInt(int offset)
    {

        return (((resourceData[offset] & 0xFF) << 24) | ((resourceData[offset + 1] & 0xFF) << 16) | ((resourceData[offset + 2] & 0xFF) << 8) | (resourceData[offset + 3] & 0xFF));
        
    }

    /**
     * Empties both visible corners but leaves every slot stored in slotData and the saved
     * priorities in place.
     */
    public static void clearSlots()
    {

        topSlot = -1;
        topImage = null;
        topText = null;

        bottomSlot = -1;
        bottomImage = null;
        bottomText = null;
        
    }

    /**
     * Forgets the stored data for a slot; a slot that is currently shown stays visible until
     * clearSlots or showSlot replaces it.
     */
    public static void removeSlot(int slot)
    {

        slotData.remove(new Integer(0 | slot));
        slotData.remove(new Integer(0x1000000 | slot));
        slotData.remove(new Integer(0x2000000 | slot));
        slotData.remove(new Integer(0x3000000 | slot));
        
    }

    public static int getLineHeight()
    {
        return lineHeight;
    }

    public static int getVolume()
    {
        return volume;
    }

    /**
     * Creates the canvas only on the first call. It must run before initialize, which loads
     * resources through the instance.
     */
    public static void setMidlet(GameMidlet gameMidlet)
    {

        if (GameCanvas.instance == null)
        {
            GameCanvas.instance = new GameCanvas();
        }

        midlet = gameMidlet;
        
    }

    /**
     * Also forgets the loaded packed file, so the next lookup reads it again. The tables must
     * already exist, so this must come after initialize.
     */
    public static void clearCaches()
    {

        resourceCache.clear();
        stringCache.clear();

        loadedResource = null;
        resourceData = null;
        
    }

    /**
     * Reason 0 sends a release (type 1) for every held key and then empties the held list; any
     * other reason does nothing.
     */
    public static void releaseHeld(int reason)
    {

        if (reason == 0)
        {
            for (int i = 0; i <= heldKeyCount; i++)
            {
                midlet.handleKeyEvent(heldKeys[i], 1);
            }

            heldKeyCount = -1;
        }
        
    }

    /**
     * Volume 0 stops playback and forgets the current sound. Because stopPlayer clears player and
     * replayCurrent needs one, going from 0 back to a higher volume does not restart anything. Any
     * other value closes the current player and starts the same sound again at the new level.
     */
    public static void applyVolumeLevel(int newVolume)
    {

        volume = newVolume;
        if (volume == 0)
        {
            stopPlayer();
        }
        else
        {
            closePlayer(player);
            replayCurrent();
        }
    }

    /**
     * Each entry runs from its own offset to the next entry's offset, and the last entry runs to
     * the end of the buffer. For example, with 3 entries at offsets 20, 50 and 90 in a 120-byte
     * file, index 1 gives 40 bytes and index 2 gives 30.
     */
    private static byte[] extractResource(int index)
    {

        int dataSize;
        int bufferLength = resourceData.length;
        int resourceCount = readInt(4);
        int resourceOffset = readInt(8 + index * 4);

        if (index == resourceCount - 1)
        {
            dataSize = bufferLength - resourceOffset;
        }
        else
        {
            dataSize = readInt(8 + index * 4 + 4) - resourceOffset;
        }

        byte[] resourceBytes = new byte[dataSize];
        System.arraycopy(resourceData, resourceOffset, resourceBytes, 0, dataSize);
        return resourceBytes;
        
    }

    private static Player startPlayer(int resourceId, int loopCount, int volume)
    {

        Player newPlayer = null;

        try
        {

            newPlayer = createPlayer(resourceId);
            // Prefetch runs only from states before Player.PREFETCHED. The loop count
            // is set before start because MMAPI rejects setLoopCount on a started player. Failures
            // are swallowed, so the result may be null or a player that never started.
            if (newPlayer.getState() != Player.PREFETCHED)
            {
                newPlayer.prefetch();
            }

            newPlayer.setLoopCount(loopCount);

            VolumeControl volumeControl = (VolumeControl) newPlayer.getControl("VolumeControl");
            if (volumeControl != null)
            {
                // The level is the volume step times 20, so step 5 gives level 100.
                volumeControl.setLevel(volume * 20);
            }

            newPlayer.start();

        }
        catch (Exception ex) {}

        return newPlayer;
        
    }

    /**
     * Must run after the new player exists, because setChannelVolume, setVolume and setTempo all
     * do nothing without one. Channels still at -1 are skipped.
     */
    private static void applyPendingSettings()
    {

        if (applyChannelVolumes && midiControl != null)
        {

            for (int channel = 0; channel < channelVolumes.length; channel++)
            {
                if (channelVolumes[channel] != -1)
                {
                    setChannelVolume(channel, channelVolumes[channel]);
                }
            }
            
        }

        if (applyVolume && masterVolume != 100)
        {
            setVolume(masterVolume);
        }

        if (applyTempo)
        {
            setTempo(tempo);
        }
        
    }

    /**
     * Id -1 gives null. Otherwise the image is decoded once from the resource bytes and kept in
     * resourceCache under the same id.
     */
    public static Image getImage(int resourceId)
    {

        Image image = null;

        if (resourceId == -1)
        {
            return null;
        }
        else
        {

            image = (Image) resourceCache.get(new Integer(resourceId));

            if (image == null)
            {

                byte[] imageData = getResourceBytes(resourceId);
                image = Image.createImage(imageData, 0, imageData.length);
                resourceCache.put(new Integer(resourceId), image);

            }

            return image;

        }
        
    }

    /**
     * Events are ignored; the call returns early while Display2.isLocked() is true and does
     * nothing otherwise.
     */
    public void playerUpdate(Player player, String event, Object eventData) {

        if(Display2.isLocked()) {
            return;
        }
        
    }

    /**
     * Closes the player but keeps both the reference and currentSound, so replayCurrent can still
     * start the same sound again.
     */
    public static void closeCurrentPlayer()
    {
        if (player != null)
        {
            closePlayer(player);
        }
    }

    /**
     * Ignores any exception from close, so stopping a sound never fails.
     */
    private static void closePlayer(Player player)
    {

        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Exception ex) {}
        }
        
    }

    /**
     * The slot must have been stored with putSlot; otherwise the lookup yields null and unboxing
     * it throws.
     */
    public static int getSlotPriority(int slot)
    {
        return ((Integer) slotData.get(new Integer(0x3000000 | slot))).intValue();
    }

    /**
     * Ignored while Display2.isLocked() is true. Soft-key repeats are never queued, and at most 5
     * repeats are queued per frame.
     */
    public void keyRepeated(int keyCode)
    {
        if(Display2.isLocked()) {
            return;
        }

        if (keyCode != -6 && keyCode != -7)
        {
            if (repeatCount < 4)
            {
                repeatQueue[++repeatCount] = keyCode;
            }
            hasRepeated = true;
        }
        
    }

    /**
     * Sets tempo back to step 10, the normal speed on setTempo's scale.
     */
    public static void stopPlayer()
    {

        closePlayer(player);
        currentSound = -1;
        player = null;
        tempo = 10;
        
    }

    /**
     * Without a player or a RateControl this returns 100000, the normal rate in RateControl
     * milli-percent units.
     */
    public static int getMaxRate()
    {

        if (player != null)
        {
            refreshRateControl();
            if (rateControl != null)
            {
                return rateControl.getMaxRate();
            }
        }

        return 100000;
        
    }

    /**
     * Resource "p" holds records of one id byte followed by one modified-UTF string, read until
     * end of file, with id n stored at index n-1. Application properties DCHOC-1 to DCHOC-25 then
     * override matching entries. The caches must be created before getString(1) runs, because
     * getString uses stringCache.
     */
    public static void initialize()
    {

        GameMidlet.markTimeReset();

        textTable = new String[25];

        InputStream resourceStream = null;

        try {

            resourceStream = instance.getClass().getResourceAsStream("p");

            if (resourceStream != null) {

                DataInputStream dataStream = new DataInputStream(resourceStream);

                try
                {
                    while (true)
                    {
                        byte textId = dataStream.readByte();
                        textTable[textId - 1] = dataStream.readUTF();
                    }
                }
                catch (EOFException ex)
                {
                    dataStream.close();
                }

            }

        }
        catch (Exception ex) {}

        for (int i = 1; i <= 25; i++) {

            String propertyValue = GameMidlet.getInstance().getAppProperty("DCHOC-" + i);

            if (propertyValue != null)
            {
                textTable[i - 1] = propertyValue;
            }

        }

        resourceCache = new Hashtable();
        stringCache = new Hashtable();

        startupStrings = new String[1];
        startupStrings[0] = getString(1);
        slotData = new Hashtable();
        topSlot = -1;
        bottomSlot = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 2 + 2 + 2;

    }

    /**
     * Returns record 1 of the store. If the store is missing or unreadable the result is null, and
     * any store that was opened is closed either way.
     */
    public static byte[] readRecordStore(String storeName)
    {

        GameMidlet.markTimeReset();

        byte[] recordData = null;
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            recordData = store.getRecord(1);
        }
        catch (Exception ex) {}

        closeStore(store);

        return recordData;
        
    }

    /**
     * The held list grows by one entry whenever it is full, so held keys are never dropped, while
     * the press queue still stops at 5 entries.
     */
    public void keyPressed(int keyCode)
    {

        heldKeyCount++;
        if (heldKeyCount >= heldKeys.length)
        {

            int[] oldHeldKeys = heldKeys;
            heldKeys = new int[oldHeldKeys.length + 1];

            System.arraycopy(oldHeldKeys, 0, heldKeys, 0, oldHeldKeys.length);
            
        }

        heldKeys[heldKeyCount] = keyCode;

        if (pressedCount < 4)
        {
            pressedQueue[++pressedCount] = keyCode;
        }

        hasPressed = true;
        
    }

    /**
     * Falls back to 100000, the normal rate, in the same cases as getMaxRate.
     */
    public static int getMinRate()
    {

        if (player != null)
        {
            refreshRateControl();
            if (rateControl != null)
            {
                return rateControl.getMinRate();
            }
        }

        return 100000;
        
    }

    /**
     * Position 1 forces the top corner, and any position other than 0 or 1 forces the bottom.
     * Position 0 places by priority: priority 0 or 1 goes to the top unless it is not lower than
     * the priority already shown there, and any other priority goes to the bottom unless that
     * corner is taken by an equal or higher priority. When the new slot displaces the occupant,
     * both corners are cleared and the displaced slot is shown again in the other corner. For
     * example, with top slot 7 at priority 1, slot 9 at priority 0 sends 7 to the bottom and takes
     * the top corner.
     */
    public static void showSlot(int slot, int position)
    {

        int targetSlot = -1;

        String slotText = (String) slotData.get(new Integer(0x1000000 | slot));
        Image slotImage = (Image) slotData.get(new Integer(0x2000000 | slot));
        // Unboxing requires the slot to have been stored with putSlot; the recursive call also
        // reads the displaced slot's data again from slotData.
        int slotPriority = ((Integer) slotData.get(new Integer(0x3000000 | slot))).intValue();
        boolean addToTop = true;

        switch (position)
        {

            case 0:

                if (slotPriority == 0 || slotPriority == 1)
                {

                    if (topSlot != -1)
                    {

                        if (slotPriority < topPriority)
                        {
                            targetSlot = topSlot;
                        }
                        else
                        {
                            addToTop = false;
                        }
                    }

                }
                else if (bottomSlot == -1)
                {
                    addToTop = false;
                }
                else if (slotPriority > bottomPriority)
                {
                    targetSlot = bottomSlot;
                    addToTop = false;
                }

                if (targetSlot != -1)
                {

                    clearSlots();

                    if (addToTop)
                    {
                        showSlot(targetSlot, 3);
                    }
                    else
                    {
                        showSlot(targetSlot, 1);
                    }
                }

                break;

            case 1:
                break;

            default:

                addToTop = false;
                break;

        }

        if (addToTop)
        {

            topSlot = slot;
            topImage = slotImage;
            topText = slotText;
            topPriority = slotPriority;

        }
        else
        {

            bottomSlot = slot;
            bottomImage = slotImage;
            bottomText = slotText;
            bottomPriority = slotPriority;
            
        }
        
    }

    /**
     * The text is looked up with getString when the slot is stored, so later language changes do
     * not update it. A null image leaves any image stored earlier for this slot in place.
     */
    public static void putSlot(int slot, int textId, Image slotImage, int priority)
    {

        slotData.put(new Integer(0 | slot), new Integer(textId));
        slotData.put(new Integer(0x1000000 | slot), getString(textId));

        if (slotImage != null)
        {
            slotData.put(new Integer(0x2000000 | slot), slotImage);
        }

        slotData.put(new Integer(0x3000000 | slot), new Integer(priority));
        
    }

    /**
     * Showing sets skipNextStart so the showNotify that follows does not call startApp; hiding
     * sets hidden so the following hideNotify does not call pauseApp.
     */
    public static void setActive(boolean active)
    {

        if (active)
        {
            hidden = false;
            skipNextStart = true;
            GameMidlet.setScreen(instance);
        }
        else
        {
            hidden = true;
        }
        
    }

    /**
     * Nothing plays when volume is 0 or the id is -1. The MIDI player and the previous sound are
     * closed before the new one is created. loopCount is kept so replayCurrent can restart with the
     * same setting.
     */
    public static void playSound(int resourceId, int loopCount)
    {

        if (volume == 0 || resourceId == -1)
        {
            return;
        }

        // Pending settings are reset first and reapplied after the new player exists, and both the
        // MIDI player and the previous sound are closed before the new one is created.
        resetSettings();
        closeMidi();
        stopPlayer();

        currentLoopCount = loopCount;
        player = startPlayer(resourceId, loopCount, volume);

        applyPendingSettings();
        // Recorded even if the player failed to start, so replayCurrent tries the same id again.
        currentSound = resourceId;
        
    }

    /**
     * Id -1 gives null. Otherwise the id is split into a group and an index; for example
     * 0x00020004 reads entry 4 of packed file "r2". The bytes are cached by id, so later calls do
     * not touch the packed file.
     */
    public static byte[] getResourceBytes(int resourceId)
    {

        byte[] resourceBytes = null;

        if (resourceId != -1)
        {

            resourceBytes = (byte[]) resourceCache.get(new Integer(resourceId));

            if (resourceBytes == null)
            {

                int resourceGroup = resourceId >>> 16;
                int resourceIndex = resourceId & 0xFFFF;

                loadResource("r" + resourceGroup);
                resourceBytes = extractResource(resourceIndex);
                resourceCache.put(new Integer(resourceId), resourceBytes);

            }

        }

        return resourceBytes;
        
    }

    /**
     * serviceRepaints blocks until paint has finished, so painting is true for exactly the paint
     * calls this method causes.
     */
    public static void repaintNow()
    {

        painting = true;
        instance.repaint();
        instance.serviceRepaints();
        painting = false;
        
    }

    /**
     * With one argument "%U" is replaced; with more, "%0U", "%1U" and so on are replaced, each
     * only at its first occurrence. For example "Level %0U of %1U" with ["2","9"] gives "Level 2
     * of 9". Any exception returns the text as it stood at that point.
     */
    public static String formatString(String text, String[] args)
    {

        try
        {
            if (args.length == 1)
            {
                text = replaceToken(text, "%U", args[0]);
            }
            else
            {
                for (int i = 0; i < args.length; i++)
                {
                    text = replaceToken(text, "%" + i + "U", args[i]);
                }
            }
        }
        catch (Exception ex) {}

        return text;
        
    }

    /**
     * Sets rateControl to the current player's RateControl, or to null when there is no player.
     */
    private static void refreshRateControl()
    {

        if (player != null)
        {
            rateControl = (RateControl) player.getControl("RateControl");
        }
        else
        {
            rateControl = null;
        }
        
    }

    /**
     * Calls startApp on each showNotify except the one that directly follows setActive(true);
     * exceptions are swallowed.
     */
    public void showNotify()
    {

        try
        {
            if (skipNextStart)
            {
                skipNextStart = false;
            }
            else
            {
                midlet.startApp();
            }
        }
        catch (Throwable ex) {}
        
    }

    /**
     * Step 10 means normal speed (rate 100000). Steps 1 to 9 scale linearly from the minimum rate
     * (never below 10000) up to 100000; for example a minimum of 50000 at step 4 gives 50000 +
     * 50000*3/9 = 66666. Steps above 10 scale up to the maximum rate (capped at 1000000) at step
     * 100; for example a maximum of 200000 at step 55 gives 150000.
     */
    public static void setTempo(int step)
    {

        if (player != null)
        {

            refreshRateControl();

            if (rateControl != null)
            {

                if (step < 10)
                {

                    int minRate = Math.max(getMinRate(), 10000);
                    tempo = minRate + (100000 - minRate) * (step - 1) / 9;

                } else if (step > 10) {

                    int maxRate = Math.min(getMaxRate(), 1000000);
                    tempo = 100000 + (maxRate - 100000) * (step - 10) / 90;

                } else {

                    tempo = 100000;
                    
                }

                rateControl.setRate(tempo);
                
            }
            
        }
        
    }

    /**
     * textId runs from 1 to 25; entry 5 is also passed through resolveEntries and may come back
     * null.
     */
    public static String getText(int textId)
    {

        String textValue = textTable[textId - 1];

        if (textId == 5)
        {
            textValue = resolveEntries(textValue);
        }

        return textValue;
        
    }

    /**
     * Starts a new player for currentSound with the saved loop count, but only when sound is on
     * and a player reference still exists.
     */
    public static void replayCurrent()
    {
        
        if(volume != 0  && player != null) {
            player = startPlayer(currentSound, currentLoopCount, volume);
        }

    }

    /**
     * Draws the game, then the corner slots, then the overlay, so the overlay appears above the
     * slot labels.
     */
    public void paint(Graphics graphics)
    {
        if (painting)
        {
            midlet.paintGame(graphics);
            drawSlots(graphics);
            midlet.paintOverlay(graphics);
        }
    }

    public static int canvasWidth()
    {

        return instance.getWidth();
        
    }

    private void drawSlots(Graphics graphics)
    {

        int canvasWidth = canvasWidth();
        int canvasHeight = canvasHeight();

        graphics.setClip(0, 0, canvasWidth, canvasHeight);

        int slotY = canvasHeight - 2;
        graphics.setFont(font);

        if (topSlot != -1)
        {
            if (topImage != null)
            {
                graphics.drawImage(topImage, 2, slotY - topImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else
            {

                int textX = 3;
                int textY = slotY - 1;
                // Black copies at four one-pixel offsets make an outline, and the white copy drawn
                // last sits on top of them.
                graphics.setColor(0);
                graphics.drawString(topText, textX - 1, textY, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(topText, textX, textY - 1, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(topText, textX + 1, textY, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString(topText, textX, textY + 1, Graphics.LEFT | Graphics.BOTTOM);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(topText, textX, textY, Graphics.LEFT | Graphics.BOTTOM);

            }
        }

        if (bottomSlot != -1)
        {
            if (bottomImage != null)
            {
                graphics.drawImage(bottomImage, canvasWidth - 2 - bottomImage.getWidth(), slotY - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else
            {

                // Right-aligned with a 2-pixel margin, mirroring the left-hand label.
                int textX = canvasWidth - 2;
                int textY = slotY - 1;
                graphics.setColor(0);
                graphics.drawString(bottomText, textX - 1, textY, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(bottomText, textX, textY - 1, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(bottomText, textX + 1, textY, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawString(bottomText, textX, textY + 1, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(bottomText, textX, textY, Graphics.RIGHT | Graphics.BOTTOM);

            }
        }
        
    }

    /**
     * The MIME type comes from getMimeTypeIndex. Any failure, including a null byte array, gives
     * null.
     */
    private static Player createPlayer(int resourceId)
    {

        try {

            Player newPlayer = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(resourceId)), mimeTypes[getMimeTypeIndex(resourceId)]);
            newPlayer.addPlayerListener(instance);
            return newPlayer;

        } catch (Exception ex) {

            return null;
            
        }
        
    }

    public static void closeMidi()
    {

        closePlayer(midiPlayer);
        midiPlayer = null;
        
    }

    /**
     * Id -1 gives null; otherwise the stream reads the cached bytes of that resource.
     */
    public static DataInputStream openStream(int resourceId)
    {

        DataInputStream dataStream = null;

        if (resourceId != -1)
        {
            dataStream = new DataInputStream(new ByteArrayInputStream(getResourceBytes(resourceId)));
        }

        return dataStream;
        
    }

    /**
     * Only the settings whose apply flag is set are reset.
     */
    private static void resetSettings()
    {

        if (applyChannelVolumes)
        {

            channelVolumes = new int[16];

            for (int i = 0; i < 16; i++)
            {
                channelVolumes[i] = -1;
            }
            
        }

        if (applyVolume)
        {
            masterVolume = 127;
        }

        if (applyTempo)
        {
            tempo = 10;
        }
        
    }

    /**
     * Reads a property of the application descriptor through the midlet instance.
     */
    public static String getAppProperty2(String key)
    {
        return GameMidlet.getInstance().getAppProperty(key);
    }

    /**
     * Deletes the store and, if data is non-null, recreates it with that single record, which
     * becomes record 1 of the new store and is the record readRecordStore reads. Null data only
     * deletes. While saving is blocked, only mode 1 writes.
     */
    public static void writeRecordStore(String storeName, byte[] data, int mode)
    {

        GameMidlet.markTimeReset();

        if (!saveBlocked || mode == 1)
        {

            RecordStore store = null;

            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex) {}

            if (data != null)
            {

                try
                {
                    store = RecordStore.openRecordStore(storeName, true);
                    store.addRecord(data, 0, data.length);
                }
                catch (Exception ex) {}

                closeStore(store);

            }
        }
        
    }

    // Closes a store that was opened, whether or not its read or write went through.
    private static void closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Position 1 gives the top slot and 3 the bottom slot, the same codes showSlot uses; any other
     * position gives -1.
     */
    public static int getSlot(int position)
    {

        if (position == 1)
        {
            return topSlot;
        }
        else if (position == 3)
        {
            return bottomSlot;            
        }

        return -1;
        
    }

    /**
     * Pauses the midlet unless setActive(false) caused the hide; exceptions are swallowed.
     */
    public void hideNotify()
    {

        try
        {
            if (!hidden)
            {
                midlet.pauseApp();
            }
        }
        catch (Throwable ex) {}
        
    }

    public static void setSaveAllowed(boolean allowed)
    {
        saveBlocked = !allowed;
    }

    /**
     * Created on the first call and the same object returned afterwards.
     */
    public static Actor getStateHandler()
    {

        if (stateHandler == null)
        {
            stateHandler = new TrialGame();
        }

        return stateHandler;
        
    }

    /**
     * Returns 0 for every id, so createPlayer uses "audio/midi" for every sound.
     */
    private static int getMimeTypeIndex(int resourceId) 
    {

        return 0;
        
    }
    
}
