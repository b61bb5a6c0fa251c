/*
 * Drives a screen graph loaded from one resource. Node numbers run through items first, then nodes
 * holding a list of links, then nodes holding a pair of links, and each node may belong to a
 * group. followLink turns a link number into pendingIndex. update then runs processTransition,
 * which releases items the new node does not need and loads its group, node and items in slices of
 * about 50 ms across calls; only afterwards does the new node become current. A history stack of
 * node numbers supports going back, and the Scene host supplies drawing, loading steps and
 * per-node policy; currentNode is static, so every instance shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Callbacks for drawing, loading and policy; set by load before anything else uses it.
     */
    private Scene host;
    /**
     * Raw resource bytes, kept so items and link tables can be parsed later through dataOffsets.
     */
    private byte[] data;
    /**
     * Maps a link number to a node number; -1 means the link leads nowhere.
     */
    private short[] linkTargets;
    private int headerByte;
    /**
     * Start of each node's record in data, indexed by node number.
     */
    private short[] dataOffsets;
    /**
     * Group of each node; -1 means none, in which case leaving an item releases only that item.
     */
    private byte[] nodeGroups;
    /**
     * Node currently shown, or -1 before the first transition completes.
     */
    public static int currentNode = -1;
    /**
     * Node waiting to become current; any value other than -1 makes update run processTransition
     * instead of normal handling.
     */
    private int pendingIndex = -1;
    private Entity activeItem;
    /**
     * Links of the current list node; followLink(-2) follows its first entry.
     */
    private short[] currentSubLinks;
    /**
     * Non-null only while the current node is a pair node, which makes processTransition redirect
     * at once.
     */
    private short[] currentPair;
    private Entity[] items;
    /**
     * Per item, flat (soft key, link) pairs from buildItem, or null when the item has none.
     */
    private short[][] softKeyLinks;
    private short[][] subLinks;
    private short[][] pairLinks;
    private int itemCount;
    private int subBase;
    private int subCount;
    private int pairBase;
    private int pairCount;
    /**
     * True for forward moves, so the next item opens at cursor 0; false for back moves, so its
     * saved cursor returns.
     */
    private boolean resetCursor;
    /**
     * Whether leaving the current node pushes it on history; always false on pair nodes, so a back
     * move never lands on one.
     */
    private boolean recordHistory;
    /**
     * Stack of node numbers, one slot per node; historySize is its depth.
     */
    private short[] history;
    private int historySize;
    private boolean loading;
    /**
     * Loading plan: group steps, then node steps, then one build per pendingItems entry, with
     * stepIndex counting through stepCount of them.
     */
    private int groupSteps;
    private int extraSteps;
    private int stepIndex;
    private int stepCount;
    /**
     * Share of the progress bar, out of 100, given to the finishing phase.
     */
    private int loadWeight;
    /**
     * True during the second loading phase, which advances Animator instead of running loading
     * steps.
     */
    private boolean finishing;
    private short[] pendingItems;
    /**
     * Cursor last seen for each item node, stored as a byte and read back with & 255, so cursors 0
     * to 255 round-trip.
     */
    private byte[] savedCursors;

    public TileMap(int index, Scene scene) {
        this.load(index, scene);
    }

    /**
     * While a transition is pending nothing else runs. Otherwise the link returned by host.tick is
     * followed first, then the active item is updated and its cursor saved every frame.
     */
    public void update(int dt) {
        if (this.pendingIndex != -1) {
            this.processTransition();
        } else {
            this.followLink(this.host.tick(currentNode, dt));

            if (this.activeItem != null) {
                int[] action = this.activeItem.update(dt);
                this.savedCursors[currentNode] = (byte)this.activeItem.getCursor();
                if (action != null) {
                    // Action kind 1 carries a link number directly; kind 0 carries a key that is
                    // looked up in this item's soft key pairs.
                    if (action[0] == 1) {
                        this.followLink(action[1]);
                    } else if (action[0] == 0) {
                        boolean matched = false;
                        short[] links = this.softKeyLinks[currentNode];
                        if (links != null) {
                            int pos = 0;

                            // There is no break, so every pair whose key matches is followed, and
                            // when several set a target the last one wins.
                            while(pos < links.length) {
                                short source = links[pos++];
                                short target = links[pos++];
                                if (source == action[1]) {
                                    this.followLink(target);
                                    matched = true;
                                }
                            }
                        }

                        // Keys with no soft key link fall through to checkSlot, which may go back.
                        if (!matched) {
                            this.checkSlot(action[1]);
                        }
                    }
                }
            }

            return;
        }

    }

    public void draw(Graphics g) {
        // While loading, only the progress bar is drawn, from getProgress.
        if (this.loading) {
            this.host.paintProgress(g, this.getProgress());
        } else {
            this.host.drawNode(currentNode, g);
            if (this.activeItem != null) {
                this.host.drawItem(currentNode, g, this.activeItem);
            }

        }
    }

    /**
     * Keys are dropped while the display is locked or a transition is loading; otherwise the
     * active item sees them before the host.
     */
    public void keyEvent(int code, int type) {
        if (Display2.isLocked()) {
            return;
        }
        if (this.loading) {
            return;
        }
        if (activeItem != null)
            activeItem.keyPressed(code, type);

        if (host != null)
            host.keyEvent(currentNode, code, type);
    }

    public void flush() {
        host.refresh();
    }

    public void tick() {
        if (Display2.isBusy()) {
            return;
        }
        this.host.prepare();

    }

    /**
     * Parses the header in this order: link count and one header byte, the big-endian link table,
     * one skipped byte, then the item, list and pair counts. Next come one group byte and one
     * big-endian offset per node, then the first node to show. List and pair tables are read here,
     * while items are built later during transitions.
     */
    private void load(int resourceId, Scene scene) {
        this.host = scene;
        byte[] bytes = GameCanvas.getResourceBytes(resourceId);
        this.data = bytes;
        int linkCount = bytes[0] & 255;
        this.headerByte = bytes[1] & 255;
        int pos = 2;
        this.linkTargets = new short[linkCount];

        for(int idx = 0; idx < linkCount; ++idx) {
            // A stored 0xFFFF becomes -1 when cast to short, marking an unused link.
            this.linkTargets[idx] = (short)(((bytes[pos++] & 255) << 8) + (bytes[pos++] & 255));
        }

        ++pos;
        this.itemCount = bytes[pos++] & 255;
        this.subBase = this.itemCount;
        this.subCount = bytes[pos++] & 255;
        this.pairBase = this.subBase + this.subCount;
        int pairTotal = bytes[pos++] & 255;
        int total = this.itemCount + this.subCount + pairTotal;
        this.nodeGroups = new byte[total];

        int idx;
        for(idx = 0; idx < total; ++idx) {
            this.nodeGroups[idx] = bytes[pos++];
        }

        this.dataOffsets = new short[total];

        for(idx = 0; idx < total; ++idx) {
            this.dataOffsets[idx] = (short)(((bytes[pos++] & 255) << 8) + (bytes[pos++] & 255));
        }

        // The first node is only queued, so the first update performs the initial load.
        this.pendingIndex = bytes[pos] & 255;
        this.items = new Entity[this.itemCount];
        this.softKeyLinks = new short[this.itemCount][];
        this.subLinks = new short[this.subCount][];
        this.pairLinks = new short[pairTotal][];
        this.savedCursors = new byte[this.itemCount];
        int index = this.itemCount;

        int done;
        for(done = 0; done < this.subCount; ++index) {
            this.readSublinks(index);
            ++done;
        }

        for(done = 0; done < pairTotal; ++index) {
            this.readPairLinks(index);
            ++done;
        }

        this.pairCount = pairTotal;
        this.history = new short[this.itemCount + pairTotal + this.subCount];
        this.historySize = 0;
        this.recordHistory = false;
    }

    /**
     * Loops while a node is pending, since a pair node queues another node as soon as it becomes
     * current. A fresh transition releases what is no longer needed, plans the loading steps and
     * returns if there are any. Later calls run steps for about 50 ms each, then run Animator's
     * remaining work as a finishing phase, and only then switch nodes. The method returns with
     * loading still true whenever work is left, so update calls it again.
     */
    private void processTransition() {
        Events.process();
        while(this.pendingIndex != -1) {
            if (!this.loading) {
                byte fromGroup;
                if (currentNode != -1) {
                    fromGroup = this.nodeGroups[currentNode];
                } else {
                    fromGroup = -1;
                }

                byte toGroup = this.nodeGroups[this.pendingIndex];
                if (currentNode != -1) {
                    if (fromGroup != -1) {
                        // Leaving a group, unless the host keeps it loaded for the destination,
                        // unloads it and drops every built item in that group.
                        if (fromGroup != toGroup && !this.host.keepsLoaded(fromGroup, toGroup)) {
                            this.host.unloadGroup(fromGroup, toGroup);

                            int index = this.nodeGroups.length;
                            while(--index >= 0) {
                                if (this.nodeGroups[index] == fromGroup && this.isItem(index)) {
                                    if (this.items[index] != null) {
                                    }

                                    this.releaseItem(index);
                                }
                            }
                        }
                    } else if (this.isItem(currentNode)) {
                        if (this.items[currentNode] != null) {
                        }

                        // A node without a group keeps its item only while it is shown.
                        this.releaseItem(currentNode);
                    }

                    this.host.leaveNode(currentNode, this.pendingIndex);
                    this.clearActive();
                }

                this.groupSteps = 0;
                // Entering another group runs its group steps, unless the host keeps it loaded,
                // and builds all its unbuilt items; the two loops first count and then fill an
                // exact-size array.
                if (toGroup != -1 && toGroup != fromGroup) {
                    if (!this.host.keepsLoaded(toGroup, fromGroup)) {
                        this.groupSteps = this.host.getGroupSteps(toGroup);
                    }

                    int missing = 0;

                    int index;
                    for(index = 0; index < this.nodeGroups.length; ++index) {
                        if (this.nodeGroups[index] == toGroup && this.isItem(index) && this.items[index] == null) {
                            ++missing;
                        }
                    }

                    this.pendingItems = new short[missing];
                    index = 0;

                    for(int candidate = 0; candidate < this.nodeGroups.length; ++candidate) {
                        if (this.nodeGroups[candidate] == toGroup && this.isItem(candidate) && this.items[candidate] == null) {
                            this.pendingItems[index++] = (short)candidate;
                        }
                    }
                } else {
                    // Same group or no group: only the target itself may need building.
                    int target = this.pendingIndex;
                    if (this.isItem(target) && this.items[target] == null) {
                        this.pendingItems = new short[]{(short)target};
                    } else {
                        this.pendingItems = new short[0];
                    }
                }

                this.extraSteps = this.host.getNodeSteps(this.pendingIndex);
                this.stepCount = this.groupSteps + this.extraSteps + this.pendingItems.length;
                this.loadWeight = this.host.getFinishWeight(this.pendingIndex);
                // When nothing needs loading, the switch happens in this same call without showing
                // progress.
                if (this.stepCount > 0) {
                    this.host.setLoading(this.pendingIndex, true);
                    System.gc();
                    this.stepIndex = 0;
                    this.loading = true;
                    this.finishing = false;
                    GameCanvas.clearSlots();
                    return;
                }
            } else {
                if (this.stepIndex < this.stepCount) {
                    long start = Display2.nowMillis();

                    // run loading steps for at most about 50 ms per call
                    do {
                        // Steps run in order: group steps, node steps, then item builds.
                        if (this.finishing) {
                            Animator.advance();
                        } else if (this.stepIndex < this.groupSteps) {
                            byte group = this.nodeGroups[this.pendingIndex];
                            this.host.loadGroupStep(group, this.stepIndex);
                        } else {
                            // Example: 2 group steps and 1 node step put stepIndex 2 at node step
                            // 0 and stepIndex 3 to 5 at pendingItems 0 to 2.
                            int step = this.stepIndex - this.groupSteps;
                            if (step < this.extraSteps) {
                                this.host.loadNodeStep(this.pendingIndex, step);
                            } else {
                                int itemStep = step - this.extraSteps;
                                this.buildItem(this.pendingItems[itemStep]);
                            }
                        }

                        ++this.stepIndex;
                    } while(this.stepIndex < this.stepCount && (int)(Display2.nowMillis() - start) < 50);

                    return;
                }

                // After the main steps, Animator's remaining count becomes the stepCount of the
                // finishing phase; with none left, loading ends now.
                if (!this.finishing) {
                    this.stepCount = Animator.remaining();
                    if (this.stepCount > 0) {
                        this.stepIndex = 0;
                        this.finishing = true;
                        return;
                    }
                }

                this.host.setLoading(this.pendingIndex, false);
                this.loading = false;
                System.gc();
            }

            // pendingIndex is cleared before activation so that a pair node's followLink can queue
            // the next node for this same loop.
            int previous = currentNode;
            currentNode = this.pendingIndex;
            this.pendingIndex = -1;
            int entry = this.historySize;

            // If the new node is already in history, history is cut back to below it, discarding
            // that entry and everything above it, whichever route led here.
            while(--entry >= 0) {
                if (this.history[entry] == currentNode) {
                    this.historySize = entry;
                    break;
                }
            }

            this.activateLink(currentNode);
            // enterNode receives the previous node and the item, which is null for list and pair
            // nodes.
            this.host.enterNode(previous, currentNode, this.activeItem);
            if (this.currentPair != null) {
                this.followPair(currentNode);
            }
        }
    }

    /**
     * Runs when leaving a node; slots are kept while the display is busy.
     */
    private void clearActive() {
        this.activeItem = null;
        this.currentSubLinks = null;
        this.currentPair = null;
        if (Display2.isBusy()) {
            return;
        }

        GameCanvas.clearSlots();

    }

    /**
     * Node numbers choose the kind: below itemCount an item, then list nodes, then pair nodes.
     */
    private void activateLink(int index) {
        if (index < this.itemCount) {
            this.activateItem(index);
        } else if (index < this.itemCount + this.subCount) {
            this.loadSublinks(index);
        } else {
            this.loadPairLinks(index);
        }
    }

    private boolean isItem(int index) {
        return index < this.itemCount;
    }

    /**
     * activeItem stays null when the item was never built, for example when host.hasItem declined
     * it; the node is then shown without an item.
     */
    private void activateItem(int index) {
        this.activeItem = this.items[index];
        this.recordHistory = this.host.recordsHistory(index);
        if (this.activeItem == null) {
            return;
        }
        if (this.resetCursor) {
            this.activeItem.setCursor(0);
        } else {
            // currentNode equals index here, because activateLink runs right after currentNode is
            // set.
            this.activeItem.setCursor(this.savedCursors[currentNode] & 255);
        }

        // The host is told of each stage: 0 and 1 around building in buildItem, 2 and 3 around
        // show here.
        this.host.attach(index, this.activeItem, 2);
        this.activeItem.show();
        this.host.attach(index, this.activeItem, 3);
    }

    private void loadSublinks(int index) {
        if (this.subLinks[index - this.subBase] == null) {
            this.readSublinks(index);
        }

        this.currentSubLinks = this.subLinks[index - this.subBase];
        this.recordHistory = this.host.recordsHistory(index);
    }

    private void loadPairLinks(int index) {
        if (this.pairLinks[index - this.pairBase] == null) {
            this.readPairLinks(index);
        }

        this.currentPair = this.pairLinks[index - this.pairBase];
        this.recordHistory = false;
    }

    /**
     * The host decides per node which of the two links is taken.
     */
    private void followPair(int index) {
        if (this.host.takesFirstLink(index)) {
            this.followLink(this.currentPair[0]);
        } else {
            this.followLink(this.currentPair[1]);
        }

    }

    /**
     * Builds the item's Entity from its record when the host wants one. The record holds a widget
     * count, type, style, flags, a 4-byte label id, one image entry and the label alignment. Two
     * (soft key, link) byte pairs follow, then one record per widget starting with its kind byte.
     */
    public void buildItem(int index) {
        if (this.host.hasItem(index)) {
            byte[] bytes = this.data;
            int pos = this.dataOffsets[index];
            byte widgetCount = bytes[pos++];
            Vector links = new Vector();
            Image[][] imageOut = new Image[1][];
            SpriteAnimation[] animOut = new SpriteAnimation[1];
            byte typeByte = bytes[pos++];
            byte styleByte = bytes[pos++];
            Entity entity = new Entity();
            this.host.attach(index, entity, 0);
            this.host.setStyle(index, entity, typeByte, widgetCount, styleByte);
            byte flagsByte = bytes[pos++];
            this.host.setFlags(index, entity, flagsByte);
            int labelId = readInt(bytes, pos);
            pos += 4;
            String label = this.host.formatLabel(index, labelId, -1);
            pos = readImages(bytes, pos, 1, imageOut, animOut);
            Image image = imageOut[0] == null ? null : imageOut[0][0];
            SpriteAnimation animation = animOut[0];
            byte labelAlign = bytes[pos++];
            // The label part is added only when there is text, an animation or an image; an
            // animation takes precedence over the image.
            if ((label == null || label.length() == 0) && animation == null && image == null) {
            } else {
                if (animation != null) {
                    this.host.addLabel(index, entity, label, animation, labelAlign);
                } else {
                    this.host.addImage(index, entity, label, image, labelAlign);
                }
            }

            byte firstKey = bytes[pos++];
            int firstLink = bytes[pos++] & 255;
            // A link byte of 255 means this soft key has no link, but setSoftKey still receives
            // the key.
            if (firstLink != 255) {
                links.addElement(new Integer(firstKey));
                links.addElement(new Integer(firstLink));
            }

            this.host.setSoftKey(index, entity, firstKey, 0);
            byte secondKey = bytes[pos++];
            int secondLink = bytes[pos++] & 255;
            if (secondLink != 255) {
                links.addElement(new Integer(secondKey));
                links.addElement(new Integer(secondLink));
            }

            this.host.setSoftKey(index, entity, secondKey, 1);

            for(int slot = 0; slot < widgetCount; ++slot) {
                byte kind = bytes[pos++];
                switch(kind) {
                    // Kind 0: text, three image entries and a target link.
                    case 0: {
                        int textId = readInt(bytes, pos);
                        pos += 4;
                        String text = this.host.formatLabel(index, textId, slot);
                        pos = readImages(bytes, pos, 3, imageOut, animOut);
                        Image[] images = imageOut[0];
                        SpriteAnimation anim = animOut[0];
                        short target = toIndex(bytes[pos++]);
                        this.host.addButton(index, entity, slot, kind, text, anim, images, target);
                        break;
                    }
                    // Kind 1: text, four image entries, an option count with one text id per
                    // option, one image entry per option, and a target.
                    case 1: {
                        int textId = readInt(bytes, pos);
                        pos += 4;
                        String text = this.host.formatLabel(index, textId, slot);
                        pos = readImages(bytes, pos, 4, imageOut, animOut);
                        Image[] images = imageOut[0];
                        SpriteAnimation anim = animOut[0];
                        byte optionCount = bytes[pos++];
                        String[] options = new String[optionCount];

                        for(int option = 0; option < optionCount; ++option) {
                            int optionId = readInt(bytes, pos);
                            pos += 4;
                            options[option] = this.host.formatLabel(index, optionId, slot);
                        }

                        pos = readImages(bytes, pos, optionCount, imageOut, animOut);
                        Image[] optionImages = imageOut[0];
                        SpriteAnimation optionAnim = animOut[0];
                        short target = toIndex(bytes[pos++]);
                        this.host.addChoice(index, entity, slot, text, anim, images, options, optionAnim, optionImages, target);
                        break;
                    }
                    // Kind 2: text, four image entries, count and initial value bytes, and a
                    // target.
                    case 2: {
                        int textId = readInt(bytes, pos);
                        pos += 4;
                        String text = this.host.formatLabel(index, textId, slot);
                        pos = readImages(bytes, pos, 4, imageOut, animOut);
                        Image[] images = imageOut[0];
                        SpriteAnimation anim = animOut[0];
                        int count = bytes[pos++] & 255;
                        int initial = bytes[pos++] & 255;
                        short target = toIndex(bytes[pos++]);
                        this.host.addRange(index, entity, slot, text, anim, images, count, initial, target);
                        break;
                    }
                    // Kind 3 is read past without creating a widget: 9 bytes, three image entries,
                    // then 2 bytes.
                    case 3:
                        pos += 9;
                        pos = readImages(bytes, pos, 3, imageOut, animOut);
                        pos += 2;
                        break;
                    // Kind 4 becomes a button of kind 1 with no target.
                    case 4: {
                        int textId = readInt(bytes, pos);
                        pos += 4;
                        String text = this.host.formatLabel(index, textId, slot);
                        pos = readImages(bytes, pos, 1, imageOut, animOut);
                        Image[] images = imageOut[0];
                        SpriteAnimation anim = animOut[0];
                        this.host.addButton(index, entity, slot, 1, text, anim, images, -1);
                        break;
                    }
                    // Any other kind consumes only its kind byte.
                    default:
                        break;
                }
            }

            this.host.attach(index, entity, 1);
            this.host.bind(index, entity);
            entity.setCursor(0);
            // Stored only after the host has bound it, so processTransition counts it as built
            // from now on.
            this.items[index] = entity;
            // Pairs stay flat as key, link, key, link; with no linked soft keys the entry stays
            // null.
            if (links.size() > 0) {
                short[] pairs = new short[links.size()];

                for(int pair = 0; pair < links.size(); ++pair) {
                    pairs[pair] = (short)((Integer)links.elementAt(pair)).intValue();
                }

                this.softKeyLinks[index] = pairs;
            }

        }
    }

    /**
     * Reads count entries of a 4-byte id and a kind byte, 5 bytes each, and returns the position
     * after them. Results come back through the one-element arrays, which are cleared first, so an
     * empty group leaves both null. Any kind 2 or 3 turns the whole group into one animation built
     * from all ids. Otherwise kind 0 entries load images, kind 1 entries load through Animator,
     * and other kinds give null.
     */
    private static int readImages(byte[] bytes, int pos, int count, Image[][] imageOut, SpriteAnimation[] animOut) {
        imageOut[0] = null;
        animOut[0] = null;
        int[] ids = new int[count];
        byte[] kinds = new byte[count];
        boolean animated = false;
        boolean present = false;

        int idx;
        for(idx = 0; idx < count; ++idx) {
            ids[idx] = readInt(bytes, pos);
            pos += 4;
            present |= ids[idx] != -1;
            kinds[idx] = bytes[pos++];
            animated |= kinds[idx] == 2 || kinds[idx] == 3;
        }

        // When every id is -1, no image group is produced.
        if (present) {
            if (animated) {
                animOut[0] = new SpriteAnimation(Animator.buildFrames(ids), true);
            } else {
                imageOut[0] = new Image[count];

                for(idx = 0; idx < count; ++idx) {
                    Image image = null;
                    if (kinds[idx] == 0) {
                        image = GameCanvas.getImage(ids[idx]);
                    } else if (kinds[idx] == 1) {
                        image = Animator.load(ids[idx], 0, 1024);
                    }

                    imageOut[0][idx] = image;
                }
            }
        }

        return pos;
    }

    private void readSublinks(int index) {
        byte[] bytes = this.data;
        // itemCount + (index - subBase) equals index, since subBase is itemCount.
        int pos = this.dataOffsets[this.itemCount + (index - this.subBase)];
        int count = bytes[pos++] & 255;
        short[] links = new short[count];

        for(int idx = 0; idx < count; ++idx) {
            links[idx] = toIndex(bytes[pos++]);
        }

        this.subLinks[index - this.subBase] = links;
    }

    // 255 marks "no link"
    private static short toIndex(byte value) {
        short unsigned = (short)(value & 255);
        return unsigned == 255 ? -1 : unsigned;
    }

    /**
     * Big-endian signed 32-bit read; four 0xFF bytes give -1, the id that readImages treats as
     * absent.
     */
    public static int readInt(byte[] bytes, int pos) {
        return (bytes[pos++] & 255) << 24 | (bytes[pos++] & 255) << 16 | (bytes[pos++] & 255) << 8 | bytes[pos++] & 255;
    }

    /**
     * A pair record is just two link bytes; either may be -1.
     */
    private void readPairLinks(int index) {
        byte[] bytes = this.data;
        int pos = this.dataOffsets[this.itemCount + this.subCount + (index - this.pairBase)];
        short[] links = new short[2];
        links[0] = toIndex(bytes[pos++]);
        links[1] = toIndex(bytes[pos]);
        this.pairLinks[index - this.pairBase] = links;
    }

    // -1 does nothing, -2 follows the first sub-link, -3 goes back in history
    private void followLink(int link) {
        // previous is the node on top of history, the one a back move would return to.
        short previous = -1;
        if (this.historySize > 0) {
            previous = this.history[this.historySize - 1];
        }

        short target;
        if (link == -1) {
            return;
        } else if (link == -2) {
            if (this.currentSubLinks != null && this.currentSubLinks.length > 0) {
                this.followLink(this.currentSubLinks[0]);
            }

            return;
        } else if (link == -3 && this.historySize > 0) {
            // Back pops the top node and restores its saved cursor; with empty history -3 does
            // nothing.
            this.resetCursor = false;
            this.pendingIndex = previous;
            --this.historySize;
        } else if (link >= 0) {
            // Non-negative links index linkTargets; a -1 target leaves navigation unchanged, but
            // the host still hears of the link.
            target = this.linkTargets[link];
            if (target != -1) {
                this.resetCursor = true;
                this.pendingIndex = target;
                if (this.isItem(currentNode) && this.activeItem != null) {
                    // The cursor is saved before leaving so that a later back move can restore it.
                    this.savedCursors[currentNode] = (byte)this.activeItem.getCursor();
                }

                // Going forward to the node on top of history counts as a back move and pops
                // instead of pushing: history [3, 7] at node 9 and a link to 7 leave [3].
                if (previous == target) {
                    this.resetCursor = false;
                    --this.historySize;
                } else if (this.recordHistory) {
                    // Pushes the node being left only if it records history.
                    this.history[this.historySize++] = (short)currentNode;
                }
            }

            this.host.onLink(currentNode, link);
            return;
        } else {
            return;
        }
    }

    /**
     * Slots of priority 2 act as a back key; other priorities are ignored.
     */
    private void checkSlot(int slot) {
        if (slot != -1) {
            switch(GameCanvas.getSlotPriority(slot)) {
                case 2:
                    this.followLink(-3);
                default:
            }
        }
    }

    /**
     * Skipped while the display is locked, leaving the item built.
     */
    private void releaseItem(int index) {
        if (Display2.isLocked()) {
            return;
        }

        if (this.items[index] != null) {
            this.items[index].release();
            this.items[index] = null;
        }
    }

    /**
     * Returns -1 when idle, otherwise 0 to 100: the main steps fill 100 - loadWeight and the
     * finishing phase the rest. With loadWeight 20, 8 steps and 4 done, the result is 4*80/8 = 40;
     * finishing 5 of 5 gives 80+20 = 100. stepCount is above zero whenever loading is true, so
     * both divisions are defined.
     */
    public int getProgress() {
        int progress = -1;
        if (this.loading) {
            int span = 100 - this.loadWeight;
            if (this.finishing) {
                progress = span + this.stepIndex * this.loadWeight / this.stepCount;
            } else {
                progress = this.stepIndex * span / this.stepCount;
                // With no finishing phase ahead, the end of the main steps reports 100 rather than
                // 100 - loadWeight.
                if (this.stepIndex == this.stepCount && Animator.remaining() == 0) {
                    progress = 100;
                }
            }
        }

        return progress;
    }
}
