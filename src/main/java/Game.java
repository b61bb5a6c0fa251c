/*
 * Runs one two-player match as a queue of packed int commands that can be executed forward, undone
 * backward and replayed. Input methods such as performAction and tryPlaceSelected check the
 * current player's selection and append commands. executeNextCommand pops them, and applyCommand
 * changes the shared static state (units, targetedCells, playerStats, specialCharge, turnPhase,
 * currentPlayer), sometimes appending further commands itself. Once the queue has run,
 * runCommandStep looks at the last executed command and appends what follows, such as the next
 * player's turn or the end of the match. newGame and loadMap must run before any command, and save
 * and load write and read the whole state in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the rules state for one match (command queue, map, players, units and statistics)
 * and the logic that queues and applies game commands.
 */
public final class Game {

    // Per unit type: [1] = length in cells, [2] = special action the unit unlocks.
    public static final byte[][] unitTypes = {
                    {},
                    {1, 2, 57},
                    {2, 3, 24},
                    {3, 4, 5},
                    {4, 5, 4}};

    /**
     * Filled into every tileFlags entry by newGame.
     */
    private static final byte IMPOSSIBLE = (byte)0xff;

    // Offset pairs (dx, dy) of the built-in target patterns.
    private static final byte[][] shapeOffsets = {{0, 0, 1, 0, -1, 0, 2, 0, -2, 0},
                    {0, 0, 0, -1, -1, 0, 1, 0, 0, 1},
                    {0, 0, -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1},
                    {0, 0, 1, 0, -1, 0, 2, 0, 0, 1, 1, 1, -1, 1, 2, 1},
                    {0, 0, 0, -1, 0, -2, 0, -3, 0, -4, 0, -5, 0, -6, 0, -7, 0, -8, 0, -9, 0, -10, 0, -11, 0, -12, 0, -13, 0, -14, 0, -15},
                    {0, 0}};

    /**
     * Set outside this class; here it only decides isOnCampaignMap.
     */
    public static boolean matchRunning;

    /**
     * Index order over shape offsets. It is 0 to 14 after the static block and after each sort in
     * computeReachable; 15 pairs match the 30-byte output buffer there.
     */
    private static int[] offsetOrder;
    /**
     * Cell list built by action 128 in performAction, each cell packed as (y << 8) + x, then
     * shuffled.
     */
    private static int[] candidateTiles;
    /**
     * Shared output buffer for decodeCommand; applyCommand copies the three values into locals
     * right away.
     */
    private static final int[] decodeScratch = new int[3];

    /**
     * Playable map size in cells, copied from mapInfo[2] and mapInfo[3].
     */
    public static int mapWidth, mapHeight;
    /**
     * readPos is the next command slot to run, writePos the end of the commands to run, and
     * markPos the slot saved by markPosition (-1 when none). popCommand walks readPos towards
     * writePos in either direction, so writePos below readPos means undo.
     */
    public static int readPos, writePos, markPos;
    /**
     * Packed commands: the top byte is the opcode, then two 12-bit operands, as encodeCommand
     * builds them.
     */
    public static int[] commandQueue;
    // Number of commands stored in commandQueue.
    public static int queueLength;
    /**
     * gameMode 3 makes player 1 human, 4 is what isTutorial tests, and 2 turns on the fleet-class
     * rules. activePlayer flips with toggleActivePlayer and is compared with viewLayer and
     * currentPlayer.
     */
    public static int gameMode, activePlayer;

    /**
     * replaying is true while commands after a rewind are re-run; pushCommand then drops new
     * commands and some opcodes skip their side effects. pendingEvent asks runCommandStep to
     * select action 0 once no animation is running.
     */
    public static boolean replaying, specialEnabled, pendingEvent;
    /**
     * Set by newGame from GameScreen2.values[4]; when true, performAction animates computer moves
     * in single-player games.
     */
    public static boolean showHints;

    /**
     * Bits 1, 2, 4 and 8 unlock actions 22, 23, 10 and 128 in isActionAllowed.
     */
    public static byte unlockMask;
    /**
     * playerStats[2p] counts the actions player p used and playerStats[2p + 1] how many are
     * allowed; slots 4 and 5 keep the allowed counts of players 0 and 1 from the first time slot 4
     * was below 1. A playerRank[p] above 0 limits p to one action.
     */
    public static byte[] playerStats, playerRank;

    /**
     * turnPhase 0 is placement and any higher value is the action phase; currentPlayer is 0 or 1.
     */
    public static int turnPhase, currentPlayer;
    /**
     * newGame makes player 0 human, and player 1 human only in gameMode 3.
     */
    public static boolean[] playerHuman = new boolean[2];
    /**
     * newGame marks player 1's overview as shown when that player is not human.
     */
    public static boolean[] overviewShown = new boolean[2];
    private static boolean specialAnnounced;

    // View layer index: current player << 1, bit 0 set during the placement phase.
    public static int viewLayer;
    /**
     * unitCounts[p][t] is how many units of type t player p must place; nextUnitTypeToPlace walks
     * it from type 4 down.
     */
    public static int[][] unitCounts = new int[2][5];
    /**
     * Selection record per player: [0] and [1] the selected cell, [2] the number of shape cells,
     * [3] the isTileAllowed mask, [4] to [7] minX, maxX, minY, maxY, then from [8] up to 15 (dx,
     * dy) offset pairs.
     */
    public static byte[][] unitData = new byte[2][38];
    /**
     * Action chosen by each player, -1 when none; buildUnitRecord sets it.
     */
    public static int[] lastAction = new int[2];

    /**
     * Fleet class per player, set by setFleetClass. In gameMode 2, classes 2, 3 and 5 change
     * special charging, and class 6 feeds computeRank.
     */
    public static int[] fleetClasses;
    /**
     * terrain[row][col] packs four 8-bit layers; tileValue picks one by shifting layer << 3.
     */
    public static int[][] terrain;
    /**
     * [0] and [1] are the offset of the playable map inside the terrain grid, [2] and [3] the map
     * width and height, [4] and [5] the grid columns and rows.
     */
    public static int[] mapInfo;
    /**
     * One flag per layer. When a flag is false, tileValue reduces that layer to visible or hidden;
     * computeReachable reads flags[activePlayer << 1] for action 57.
     */
    public static boolean[] flags = new boolean[4];
    /**
     * Number of target cells of each player's current selection, kept up to date by updateBounds.
     */
    public static byte[] pathLengths;

    /**
     * targetedCells[p][y] has bit x set once cell (x, y) of player p's board was targeted, so x
     * must stay below 32.
     */
    private static int[][] targetedCells;
    /**
     * visibility[side][row] has bit col set for grid cells that loadMap derived from
     * GameScreen.mapLinks; rows and columns are grid coordinates, not map coordinates.
     */
    private static int[][] visibility;

    /**
     * Units placed so far per player; slots at or above this index in units[p] are not counted
     * anywhere.
     */
    public static int[] unitCountPerPlayer = new int[2];
    /**
     * units[p][i] holds x, y, type, direction (0 along x, 1 along y) and state bits. State bits:
     * 8, 4, 2, 1 are segments not yet hit; 16 and 32 are set once the unit is finished (32 makes
     * isUnitDone true); 64 once the finish is queued; 128 by opcode 369098752; 65536 on player 1's
     * units outside the tutorial.
     */
    public static int[][][] units;

    /**
     * specialCharge counts as ready at 60 (see isSpecialReady and isActionAllowed). stats holds
     * five counters per player at 5 * p: targeted cells, hits, misses, own units finished, and a
     * running hit count that opcode 67108864 resets.
     */
    public static int[] specialCharge, stats;

    /**
     * Filled with IMPOSSIBLE by newGame and kept by save and load.
     */
    public static byte[] tileFlags;

    static {
        // Identity order 0 to 14; computeReachable sorts back to this order on each call after
        // action 24 has shuffled it.
        int[] order = new int[15];
        for (int i = 0; i < order.length; i++) order[i] = i;
        offsetOrder = order;
        playerStats     = new byte[6];
        specialCharge   = new int[2];
        pathLengths     = new byte[2];
        mapInfo         = new int[6];
        stats           = new int[10];
        tileFlags       = new byte[135];
        visibility      = new int[2][15];
        fleetClasses    = new int[2];
    }

    /**
     * Drops the per-match arrays and sets gameMode to 0. newGame and loadMap must run again before
     * any command is queued or applied, since commands index these arrays.
     */
    public static final void reset() {
        targetedCells  = null;
        commandQueue   = null;
        units          = null;
        candidateTiles = null;
        terrain        = null;
        mapInfo        = null;
        playerRank     = null;
        gameMode       = 0;
    }

    // Packs an opcode and two signed operands into one command and queues it. A negative operand
    // is stored as its magnitude with bit 0x800 set.
    public static final void encodeCommand(int opcode, int arg1, int arg2) {
        // Operands must have a magnitude below 2048: each has 12 bits and the top one is the sign,
        // otherwise the value spills into the other operand or the opcode. Example:
        // encodeCommand(op, -3, 5) stores 0x803 in bits 12 to 23 and 5 in bits 0 to 11.
        if (arg1 < 0) {
            arg1 = (-arg1) | 0x800;
        }
        if (arg2 < 0) {
            arg2 = (-arg2) | 0x800;
        }
        pushCommand(opcode | (arg1 << 12) | (arg2 << 0));
    }

    // Appends a command at writePos, doubling the queue when it is full.
    public static final void pushCommand(int encoded) {
        // While replaying, the commands being re-run are already in the queue, so new ones are
        // dropped.
        if (replaying) { return; }
        // Writing at writePos cuts off any commands past it: queueLength becomes writePos, so
        // commands undone earlier can no longer be redone.
        queueLength = writePos++;
        // Growth doubles the array; a full queue of 100 becomes 200.
        if (queueLength == commandQueue.length) {
            int[] bigger = new int[queueLength << 1];
            System.arraycopy(commandQueue, 0, bigger, 0, queueLength);
            commandQueue = bigger;
        }
        commandQueue[queueLength++] = encoded;
    }

    // Takes the next command, moving readPos one step towards writePos.
    public static final int popCommand() {
        // When writePos is ahead, this executes slot readPos and then advances. Otherwise it steps
        // back first and returns the command to undo. Callers must check hasPendingCommands, since
        // equal positions fall into the backward branch.
        int pos = (writePos > readPos) ? readPos++ : --readPos;
        int cmd = commandQueue[pos];
        if (replaying) {
            // Replay ends by itself once readPos reaches writePos.
            replaying &= hasPendingCommands();
        }
        return cmd;
    }

    /**
     * Runs forward or backward until readPos meets writePos. Commands that applyCommand appends
     * during a forward run move writePos on and are run in the same loop.
     */
    public static final void drainCommands() {
        while (hasPendingCommands()) {
            executeNextCommand();
        }
    }

    public static final boolean executeNextCommand() {
        if (writePos == readPos) return false;
        // The direction is fixed before popCommand moves readPos.
        boolean forward = writePos > readPos;
        applyCommand(popCommand(), forward);
        return true;
    }

    public static final boolean hasPendingCommands() {
        return writePos != readPos;
    }

    public static final void markPosition() {
        // Clearing replaying lets pushCommand record again; the mark is the current read slot.
        replaying = false;
        markPos = readPos;
    }

    public static final void rewindToMark() {
        // With no mark (-1) or a mark past the stored commands, nothing changes.
        if (markPos < 0 || markPos >= queueLength) return;
        int savedWrite = writePos;
        // With writePos at the mark, drainCommands undoes the commands from readPos back to the
        // mark.
        writePos = markPos;
        drainCommands();
        // Restoring writePos and setting replaying makes later executeNextCommand calls re-run the
        // undone commands without queueing their follow-ups again.
        writePos = savedWrite;
        replaying = true;
    }

    // Unpacks a command into its three slots (instruction id + two 12-bit signed operands).
    public static final void decodeCommand(int[] out, int encoded) {
        // The opcode keeps bits 24 to 31 in place, so it compares directly with the constants in
        // applyCommand. Example: 0x05803005 gives 0x05000000, -3 and 5.
        out[0] = encoded & ~0xffffff;
        out[1] = (encoded & 0xfff000) >> 12;
        out[2] = (encoded & 0xfff) >> 0;
        if ((out[1] & 0x800) != 0) {
            out[1] = -(out[1] &~ 0x800);
        }
        if ((out[2] & 0x800) != 0) {
            out[2] = -(out[2] &~ 0x800);
        }
    }


    public static final void queueMatchStart() {
        // Starts the match: applying it sets turnPhase and currentPlayer to 0, and runCommandStep
        // follows it with opcode 50331648.
        pushCommand(33554432);
    }

    public static final boolean tryPlaceSelected() {
        // The current player's selection record; [0] and [1] are the cell checked for placement.
        byte[] selection = unitData[getCurrentPlayer()];
        // nextUnitTypeToPlace gives -1 once every unit is placed. Mask 0 rejects cells off the map,
        // on terrain or on an own unit.
        if (nextUnitTypeToPlace() != -1 && canPlaceUnit(selection[0], selection[1], 0)) {
            // The shape's top-left corner is packed as (minX << 6) + minY, which applyCommand
            // splits with >> 6 and & 0x3f, so both must stay below 64. selectedDirection() becomes the
            // unit's direction.
            encodeCommand(100663296, (selection[4] << 6) + selection[6], selectedDirection());
            return true;
        }
        return false;
    }

    // Queues the commands of one action by the current player at (x, y); returns false when nothing was done.
    public static final boolean performAction(int x, int y, int modifier, int action) {
        // No action is taken once the used count has reached the allowed count.
        if (playerStats[0 + (getCurrentPlayer() << 1)] >= playerStats[1 + (getCurrentPlayer() << 1)]) return false;

        byte[] reachable;
        // Action 128 ignores (x, y). It targets up to three random cells that are free map cells
        // (isTileAllowed with mask 0, judged on the current player's units and view layer), not
        // yet marked on the opponent's board and not covered by an opponent unit. It sets the
        // opponent's rank to 3, which limits that player to one action while the rank stays above
        // 0 (see opcode 67108864).
        if (action == 128) {
            playerRank[getOpponent()] = 3;
            candidateTiles = new int[mapWidth * mapHeight];
            int idx = 0;
            for (int ty = 0; ty < mapHeight; ty++) {
                for (int tx = 0; tx < mapWidth; tx++) {
                    // Packed as (y << 8) + x, so x is the low byte.
                    candidateTiles[idx++] = (ty << 8) + tx;
                }
            }
            reachable = new byte[6];
            MathUtil.shuffle(candidateTiles, GameScreen2.random);
            int count = 0;
            for (int i = 0; count < 3 && i < candidateTiles.length; i++) {
                int cx = candidateTiles[i] & 0xff;
                int cy = candidateTiles[i] >> 8;
                if (isTileAllowed(cx, cy, 0) && !isMarked(cx, cy, getOpponent()) && (findUnitAt(cx, cy, getOpponent()) & 1) == 0) {
                    reachable[count << 1] = (byte)cx;
                    reachable[1 + (count << 1)] = (byte)cy;
                    count++;
                }
            }
            // With fewer than three matches the array shrinks, so its length stays two bytes per
            // cell.
            if (count < 3) {
                byte[] trimmed = new byte[count << 1];
                System.arraycopy(reachable, 0, trimmed, 0, trimmed.length);
                reachable = trimmed;
            }
        } else {
            reachable = computeReachable(x, y, true);
        }

        // An empty target list spends no action and queues nothing.
        if (reachable.length <= 0) return false;

        // The action is counted here directly rather than by a command; undoing opcode 150994944
        // or 352321536 takes it back for player 0.
        playerStats[0 + (getCurrentPlayer() << 1)]++;
        if (isSinglePlayer() && showHints && !playerHuman[getCurrentPlayer()]) {
            BoardSolver.animatePath(x, y);
        }

        // The cell is packed as (x << 6) + y, the same form applyCommand splits with >> 6 and &
        // 0x3f.
        int selectedCell = (x << 6) + y;
        // Actions 22 and 23 only tag opponent units: opcode 352321536 first clears bit 128 on
        // every opponent unit, then 369098752 sets it on each unit found under a target cell whose
        // finish is not yet queued (bit 64 clear).
        if (action == 22 || action == 23) {
            pushCommand(352321536);
            for (int i = 0, count = reachable.length; i < count; i += 2) {
                int hit = findUnitAt(reachable[i], reachable[i + 1], getOpponent());
                if ((hit & 1) != 0) {
                    int targetIndex = hit >> 8;
                    if ((units[getOpponent()][targetIndex][4] & 64) == 0) {
                        encodeCommand(369098752, getOpponent(), targetIndex);
                    }
                }
            }
        } else {
            // Opcode 150994944 records the aimed cell and action first, so a replay can move the
            // selection there. Each target cell then gets a hit command (268435456 with the unit
            // index) or a miss command (301989888 with -1).
            encodeCommand(150994944, selectedCell, action);
            for (int i = 0, count = reachable.length; i < count; i += 2) {
                byte cx = reachable[i];
                byte cy = reachable[i + 1];
                int cellIndex = (cx << 6) + cy;
                // Slot 0 counts every target cell, slots 1 and 4 the cells that cover a unit, and
                // slot 2 the others; winPercent divides slot 1 by slots 1 plus 2.
                stats[5 * getCurrentPlayer() + 0]++;
                int hit = findUnitAt(cx, cy, getOpponent());
                if ((hit & 1) != 0) {
                    // hit >> 8 is the unit index returned by findUnitAt.
                    encodeCommand(268435456, cellIndex, hit >> 8);
                    stats[5 * getCurrentPlayer() + 1]++;
                    stats[5 * getCurrentPlayer() + 4]++;
                } else {
                    encodeCommand(301989888, cellIndex, -1);
                    stats[5 * getCurrentPlayer() + 2]++;
                }
            }
        }

        // The plain action charges the special. The default is 12. In gameMode 2 it is 15 when the
        // player's fleet class is 5, and when the opponent's is 3 it is 12 if the player's is 5,
        // otherwise 10.
        if (action == 0) {
            int player = getCurrentPlayer();
            int oppIdx = getOpponent();
            int charge = 12;
            boolean fastCharge = false;
            if (gameMode == 2) {
                if (getFleetClass(player) == 5) {
                    fastCharge = true;
                    charge = 15;
                }
                if (getFleetClass(oppIdx) == 3) {
                    charge = fastCharge ? 12 : 10;
                }
            }
            // The charge travels as an operand, so undo subtracts the same amount. specialCharge
            // is not capped here; for example 55 + 12 gives 67.
            encodeCommand(318767104, player, charge);
        } else if ((!GameScreen.instance.cheatsOn || !GameScreen.unlimitedSpecial || !playerHuman[getCurrentPlayer()]) && !isTutorial()) {
            int player = getCurrentPlayer();
            encodeCommand(318767104, player, -specialCharge[player]);
            // Only player 0 gets the loaded announcement again after spending.
            if (getCurrentPlayer() == 0) {
                specialAnnounced = false;
            }
        }

        // This end marker lets runCommandStep choose what follows once all of the action's
        // commands have run.
        pushCommand(452984832);
        return true;
    }


    public static final boolean performSelected() {
        // Acts at the selected cell with the current player's lastAction.
        return performAction(unitData[getCurrentPlayer()][0], unitData[getCurrentPlayer()][1], selectedDirection(), lastAction[getCurrentPlayer()]);
    }

    private static final void clearSelection() {
        // Opcode 50331648 sets currentPlayer to 0 and clears both used-action counters;
        // runCommandStep then queues 67108864 for the phase.
        pushCommand(50331648);
    }

    private static final void queueSelectionEnd() {
        // A finished match gets the end command. Otherwise opcode 67108864 starts the new player's
        // selection and carries stats slot 4, so that undo can restore it.
        if (findWinner() != -1) {
            pushCommand(469762048);
        } else {
            encodeCommand(67108864, getPhaseIndex(), stats[getCurrentPlayer() * 5 + 4]);
        }
    }


    // Queues the follow-up of the last executed command; returns false once the game is over.
    public static final boolean runCommandStep() {
        // Follow-ups are only added once every queued command has run; readPos 0 means nothing has
        // run yet.
        if (hasPendingCommands() || readPos == 0) return true;

        // A selection that opcode 67108864 left without an action gets action 0 once the display
        // animation ends.
        if (pendingEvent && !Display2.isAnimating(true)) {
            if (lastAction[getCurrentPlayer()] == -1) {
                selectAction(0);
            }
            pendingEvent = false;
        }

        // The decision rests on the opcode of the last command run, at readPos - 1.
        switch (commandQueue[readPos - 1] & ~0xffffff) {
            case 33554432:
                clearSelection();
                return true;

            // After the reset, selection begins for the current phase with a saved hit count of 0.
            case 50331648:
                encodeCommand(67108864, getPhaseIndex(), 0);
                return true;

            case 285212672:
            case 335544320:
            // This follows an action's end marker, a finished unit or a cleared segment. With
            // actions left, the same player goes on: 117440512 with zero operands adds 0 to
            // currentPlayer and restarts selection. Otherwise the match ends, play passes to
            // player 1, or the phase advances.
            case 452984832: {
                int player = getCurrentPlayer();
                if (playerStats[0 + (player << 1)] < playerStats[1 + (player << 1)]) {
                    pushCommand(117440512);
                    return true;
                }

                if (findWinner() != -1) {
                    pushCommand(469762048);
                    return true;
                }

                // Player 0 is done and this is not a tutorial, so play passes to player 1.
                if (currentPlayer + 1 < 2 && !isTutorial()) {
                    encodeCommand(117440512, 1, 0);
                    return true;
                }

                // Both players are done, so the phase advances; runCommandStep then resets the
                // selection in case 83886080.
                encodeCommand(83886080, turnPhase, 0);
                return true;
            }

            case 83886080:
                // When placement has just ended (turnPhase is now 1), both selections return to
                // the map centre.
                if (turnPhase == 1) {
                    for (int i = 0; i < 2; i++) {
                        unitData[i][0] = (byte)(mapWidth >> 1);
                        unitData[i][1] = (byte)(mapHeight >> 1);
                    }
                }
                clearSelection();
                return true;

            case 469762048:
                // The end command is followed by 536870912, which makes runCommandStep return
                // false.
                pushCommand(536870912);
                return true;

            case 100663296:
                // After a placement: once the player has placed every unit, play passes to player
                // 1, or the phase advances when player 1 is done; otherwise the next unit to place
                // is selected.
                if (nextUnitTypeToPlace() == -1) {
                    if (currentPlayer + 1 < 2) {
                        encodeCommand(117440512, 1, 0);
                    } else {
                        encodeCommand(83886080, turnPhase, 0);
                    }
                } else {
                    encodeCommand(67108864, getPhaseIndex(), 0);
                }
                return true;

            case 536870912:
                // The match is over, so the caller stops stepping.
                return false;

            default:
                return true;
        }
    }

    // Executes (forward) or undoes (!forward) one command.
    public static final void applyCommand(int command, boolean forward) {
        // Player and opponent are read before the switch, because opcode 134217728 changes
        // currentPlayer inside it.
        decodeCommand(decodeScratch, command);
        final int instruction = decodeScratch[0];
        final int arg1 = decodeScratch[1];
        final int arg2 = decodeScratch[2];
        final int player = getCurrentPlayer();
        final int opponent = getOpponent();
        switch (instruction) {
            // arg2 packs the unit's owner above bit 4 and the segment bits below it; forward
            // clears those bits and undo sets them back.
            case 335544320: {
                int targetPlayer = arg2 >> 4;
                int mask = arg2 & 0xf;
                if (forward) {
                    units[targetPlayer][arg1][4] &= ~mask;
                } else {
                    units[targetPlayer][arg1][4] |= mask;
                }
                return;
            }
            // A finished opponent unit gets bits 16 and 32, so isUnitDone becomes true, and its
            // loss is counted once, not again on replay. Undo clears both bits.
            case 285212672:
                if (forward) {
                    units[opponent][arg2][4] |= 0x20 | 0x10;
                    if (!replaying) {
                        stats[5 * opponent + 3]++;
                    }
                } else {
                    units[opponent][arg2][4] &= ~0x20 & ~0x10;
                }
                return;
            // Selection start for the current player; arg1 is the phase index from getPhaseIndex,
            // and the view layer becomes player << 1 with bit 0 set during placement.
            case 67108864: {
                int statIndex = player * 5 + 4;
                viewLayer = player << 1;
                if (forward) {
                    if (arg1 == 0) {
                        viewLayer |= 1;
                        // Placement selects the shape of the next unit type, oriented as
                        // selectedDirection gives.
                        buildUnitRecord(nextUnitTypeToPlace(), selectedDirection());
                    } else {
                        if (lastAction[player] == -1) {
                            pendingEvent = true;
                        }
                        // Each player's allowed actions follow computeRank, except that a player
                        // whose playerRank is above 0 gets just one. That rank drops by one each
                        // time the current player starts with no action used, so a rank of 3 from
                        // action 128 lasts over several such starts.
                        for (int i = 0; i < 2; i++) {
                            byte oldRank = playerRank[i];
                            byte newRank = computeRank(i);
                            if (oldRank > 0) {
                                oldRank = 1;
                                if (i == player && playerStats[0 + (i << 1)] == 0) {
                                    playerRank[i]--;
                                }
                                newRank = oldRank;
                            }
                            playerStats[1 + (i << 1)] = newRank;
                            Display2.refresh();
                        }
                        // Slots 4 and 5 take the allowed counts of players 0 and 1 while slot 4 is
                        // still below 1.
                        if (playerStats[4] < 1) {
                            playerStats[4] = playerStats[1];
                            playerStats[5] = playerStats[3];
                        }
                    }
                    // Forward clears the current player's running hit count; undo restores the
                    // value carried in arg2.
                    stats[statIndex] = 0;
                } else {
                    stats[statIndex] = arg2;
                }

                return;
            }
            case 83886080:
                if (forward) {
                    // turnPhase moves on by one, and undo steps it back.
                    turnPhase++;
                } else {
                    turnPhase--;
                }
                return;
            case 369098752:
                // Bit 128 on unit arg2 of player arg1 is set forward and cleared on undo.
                if (forward) {
                    units[arg1][arg2][4] |= 0x80;
                } else {
                    units[arg1][arg2][4] &= ~0x80;
                }
                return;
            case 268435456: {
                // arg1 is a cell packed by performAction as (x << 6) + y.
                int cellX = arg1 >> 6;
                int cellY = arg1 & 0x3f;
                if (!inBounds(cellX, cellY)) {
                    return;
                }
                // Finish and segment commands are derived only on the first forward run; on replay
                // they are already queued after this one.
                if (forward && !replaying) {
                    // targetedCells is updated only below, so findUnitAt still treats this cell as
                    // new, and bit 4 means this hit finishes the unit.
                    int target = findUnitAt(cellX, cellY, opponent);
                    if ((target & 4) != 0) {
                        if ((units[opponent][arg2][4] & 32) == 0 && (units[opponent][arg2][4] & 64) == 0) {
                            encodeCommand(285212672, arg1, arg2);
                            units[opponent][arg2][4] |= 64;
                        }
                    } else {
                        // Unit not fully hit yet: clear the state bit matching the hit position.
                        int size = units[opponent][arg2][2];
                        // The hit's position along the unit picks which segment bit to clear,
                        // starting with 8 for the first cell. Example: for a 5-cell unit (type 4),
                        // a hit at position 0 clears 8 and at position 4 clears 1, while a hit at
                        // position 2 clears 4 if it is still set, else 2.
                        int offset = unitTypes[size][1] - 1;
                        int lowIndex = -1;
                        int hitTileIndex = -1;
                        if (units[opponent][arg2][3] == 0) {
                            size = cellX - units[opponent][arg2][0];
                        } else {
                            size = cellY - units[opponent][arg2][1];
                        }

                        if (unitTypes[units[opponent][arg2][2]][1] != offset && size != 0) {
                            if (size == unitTypes[units[opponent][arg2][2]][1] - 1) {
                                offset--;
                                lowIndex = offset;
                                hitTileIndex = offset;
                            } else {
                                lowIndex = size - 1;
                                hitTileIndex = size;
                            }
                        } else {
                            lowIndex = size;
                            hitTileIndex = size;
                        }
                        // At most one bit is cleared per hit, and only if it is still set; a
                        // segment already cleared queues nothing.
                        size = 8 >> lowIndex;
                        offset = 8 >> hitTileIndex;
                        int stateBits = units[opponent][arg2][4];
                        if ((stateBits & size) != 0) {
                            encodeCommand(335544320, arg2, (opponent << 4) | size);
                        } else if ((stateBits & offset) != 0) {
                            encodeCommand(335544320, arg2, (opponent << 4) | offset);
                        }

                    }
                }
                // The cell is marked after the checks above, in both directions, so findUnitAt
                // above still saw it as unmarked.
                if (forward) {
                    targetedCells[opponent][cellY] |= (1 << cellX);
                } else {
                    targetedCells[opponent][cellY] &= ~(1 << cellX);
                }
                return;
            }
            case 301989888: {
                // For a miss, only the mark on the opponent's board changes.
                int cellX = arg1 >> 6;
                int cy = arg1 & 0x3f;
                if (inBounds(cellX, cy)) {
                    if (forward) {
                        targetedCells[opponent][cy] |= (1 << cellX);
                    } else {
                        targetedCells[opponent][cy] &= ~(1 << cellX);
                    }
                }
                return;
            }
            case 352321536:
                if (forward && !replaying) {
                    for (int j = 0; j < unitCountPerPlayer[opponent]; j++) {
                        units[opponent][j][4] &= ~128;
                    }
                }
                // performAction raised the used-action count directly, so replay raises it again
                // and undo lowers it, the latter for player 0 only.
                if (replaying) {
                    playerStats[0 + (getCurrentPlayer() << 1)]++;
                } else if (!forward && getCurrentPlayer() == 0) {
                    playerStats[0 + (getCurrentPlayer() << 1)]--;
                }
                return;
            case 117440512:
                // The player change is split in two: this command queues 134217728 with the same
                // operands only on the first forward run, so undo and replay do not queue it
                // twice.
                if (forward && !replaying) {
                    encodeCommand(134217728, arg1, arg2);
                }
                return;
            case 134217728: {
                if (forward) {
                    // arg1 is the step added to currentPlayer: 1 passes play to player 1, while 0
                    // keeps the player and restarts selection through queueSelectionEnd.
                    currentPlayer += arg1;
                    queueSelectionEnd();
                } else {
                    currentPlayer -= arg1;
                }
                return;
            }
            case 100663296: {
                if (forward) {
                    // The new unit goes into the next free slot, with its start cell packed in
                    // arg1 and its direction in arg2. Its type comes from nextUnitTypeToPlace
                    // before the count is raised, so the order of these lines matters; state 15
                    // sets all four segment bits.
                    int i = unitCountPerPlayer[player];
                    int cx = arg1 >> 6;
                    int cy = arg1 & 0x3f;
                    units[player][i][0] = cx;
                    units[player][i][1] = cy;
                    units[player][i][2] = nextUnitTypeToPlace();
                    units[player][i][3] = arg2;
                    units[player][i][4] = 15;
                    if (player == 1 && !isTutorial()) {
                        units[player][i][4] |= 65536;
                    }
                    unitCountPerPlayer[player]++;
                    // After the count rises, the selection is rebuilt for the next unit type, or
                    // cleared when that type is -1.
                    buildUnitRecord(nextUnitTypeToPlace(), selectedDirection());
                } else {
                    // Undo only lowers the count; the slot keeps its values until the next
                    // placement overwrites them.
                    unitCountPerPlayer[player]--;
                }
                return;
            }
            case 150994944:
                if (replaying) {
                    playerStats[0 + (getCurrentPlayer() << 1)]++;
                    setSelectedPos(arg1 >> 6, arg1 & 0x3f);
                } else if (!forward) {
                    if (getCurrentPlayer() == 0) {
                        playerStats[0 + (getCurrentPlayer() << 1)]--;
                    }
                }
                return;
            case 385875968: {
                setSelectedPos(arg1 >> 6, arg1 & 0x3f);
                return;
            }
            case 318767104: {
                // With the special disabled, the charge changes in neither direction.
                if (!specialEnabled) {
                    return;
                }
                if (forward) {
                    specialCharge[arg1] += arg2;
                    // The announcement fires once for player 0; performAction clears
                    // specialAnnounced when player 0 spends the charge.
                    if (specialEnabled && getCurrentPlayer() == 0 && specialCharge[0] >= 60 && !specialAnnounced) {
                        Log.log("Special Weapon loaded");
                        GameScreen.setPendingSound(9);
                        specialAnnounced = true;
                    }
                } else {
                    specialCharge[arg1] -= arg2;
                }
                return;
            }
            case 50331648: {
                // Round start: player 0 goes first and both used counts are cleared; undo sets
                // currentPlayer back to 1.
                if (forward) {
                    currentPlayer = 0;
                    for (int i = 0; i < 2; i++) {
                        playerStats[0 + (i << 1)] = 0;
                    }
                } else {
                    currentPlayer = 1;
                }
                return;
            }
            case 33554432:
                // Undoing the match start changes nothing.
                if (forward) {
                    turnPhase = 0;
                    currentPlayer = 0;
                }
                return;
        }
    }

    public static final void toggleActivePlayer() {
        // activePlayer is 0 or 1, so 1 - activePlayer swaps it.
        activePlayer = 1 - activePlayer;
    }

    // Resets the match state for a new game.
    public static final void newGame() {
        // Reads gameMode, map size and fleetClasses, so these must be set beforehand. Boards hold
        // 15 rows of up to 32 columns and at most 20 units per player.
        targetedCells = new int[2][15];
        units = new int[2][20][5];
        commandQueue = new int[100];
        playerRank = new byte[2];
        queueLength = 0;
        readPos = 0;
        writePos = 0;
        // -1 means no mark, so rewindToMark does nothing until markPosition runs.
        markPos = -1;
        showHints = GameScreen2.values[4] == 0;
        replaying = false;
        specialAnnounced = false;
        viewLayer = 1;
        activePlayer = 0;
        playerHuman[0] = true;
        playerHuman[1] = gameMode == 3;
        overviewShown[0] = false;
        overviewShown[1] = !playerHuman[1];
        for (int i = 0; i < 2; i++) {
            unitData[i][0] = (byte)(mapWidth >> 1);
            unitData[i][1] = (byte)(mapHeight >> 1);
            // The bounding box starts as the single centre cell.
            unitData[i][4] = unitData[i][5] = unitData[i][0];
            unitData[i][6] = unitData[i][7] = unitData[i][1];
            lastAction[i] = -1;
        }

        MathUtil.fill(unitCountPerPlayer, 0);
        MathUtil.fill(specialCharge, 0);
        MathUtil.fill(stats, 0);
        MathUtil.fill(playerStats, (byte)0);
        MathUtil.fill(tileFlags, IMPOSSIBLE);

        turnPhase = 0;

        if (gameMode == 2) {
            // gameMode 2 takes its unlocks from BattleState.tacticFlags; every other mode unlocks
            // only bit 1 (action 22).
            unlockMask = BattleState.tacticFlags;
        } else {
            unlockMask = 1;
        }

        // In gameMode 2, a player of fleet class 2 starts fully charged (60).
        if (gameMode == 2) {
            for (int i = 0; i < 2; i++) {
                if (Game.getFleetClass(i) == 2) {
                    specialCharge[i] = 60;
                }
            }
        }
    }

    public static final void setUnitCounts(int player, int[] counts) {
        // Copies exactly five type counts, so counts needs at least five entries.
        System.arraycopy(counts, 0, unitCounts[player], 0, 5);
    }

    public static final void setFleetClass(int player, int points) {
        fleetClasses[player] = points;
    }

    public static final void loadMap(int[] info, int[][] tiles, int[][] overlay, boolean flag0, boolean flag1) {
        // Visibility is rebuilt from scratch for both sides.
        for (int layer = 0; layer < 2; layer++) {
            MathUtil.fill(visibility[layer], 0);
        }
        candidateTiles = null;
        mapInfo = info;
        // mapInfo keeps the offset, the map size and the grid size; the arrays here are sized by
        // the grid (info[4] and info[5]).
        mapWidth = info[2];
        mapHeight = info[3];
        int cols = info[4];
        int rows = info[5];
        terrain = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int tile = tiles[row][col] & 0xff;
                int over = overlay[row][col] & 0xff;
                // Layers 0 and 3 get the overlay byte, layers 1 and 2 the tile byte. Example: tile
                // 7 with overlay 2 packs as 0x02070702.
                terrain[row][col] = over | tile << 8 | tile << 16 | over << 24;
                if (!isTutorial()) {
                    // Outside the tutorial each tile splits into 2 x 2 half-cells. A mapLinks entry
                    // from 0 to 18 marks every tile its sizeTable extent touches, and >> 1 turns
                    // half-cells back into tiles.
                    for (int k = 0; k < 2; k++) {
                        for (int l = 0; l < 2; l++) {
                            for (int side = 0; side < 2; side++) {
                                int x = 2 * col + k;
                                int y = 2 * row + l;
                                int sizeIndex = GameScreen.mapLinks[side][y][x][1];
                                if (sizeIndex > -1 && sizeIndex < 19) {
                                    for (int ox = 0; ox <= Constants.sizeTable[sizeIndex][1]; ox++) {
                                        for (int oy = 0; oy <= Constants.sizeTable[sizeIndex][0]; oy++) {
                                            visibility[side][(y + oy) >> 1] |= 1 << ((x + ox) >> 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Layers 1 and 2 (the tile byte) follow flag0, and layers 0 and 3 (the overlay byte)
        // follow flag1.
        flags[2] = flag0;
        flags[1] = flag0;
        flags[0] = flag1;
        flags[3] = flag1;
    }

    public static final int tileValueAtCurrent(int x, int y) {
        // Reads the layer of the current view.
        return tileValue(x, y, viewLayer, true);
    }

    public static final int tileValueAt(int x, int y, int layer) {
        return tileValue(x, y, layer, true);
    }

    // Terrain value of a cell on the given layer. Layers whose flag is clear only report 0, 1 or 2.
    public static final int tileValue(int x, int y, int layer, boolean checkBounds) {
        // checkBounds false skips the bounds check, so callers must pass cells inside the terrain
        // grid.
        if (checkBounds && !inBounds(x, y)) {
            return 0;
        }
        // Map coordinates become grid coordinates through the offsets in mapInfo[0] and
        // mapInfo[1].
        int cellX = x + mapInfo[0];
        int cellY = y + mapInfo[1];
        int v = (terrain[cellY][cellX] >> (layer << 3)) & 0xff;
        if (!flags[layer]) {
            // Layers 1 and 2 use visibility side 0, layers 0 and 3 side 1. Example: with the flag
            // clear, a value of 1 reports 2 on a visible cell and 0 on a hidden one, and a value
            // of 5 reports 1.
            int side = (layer != 1 && layer != 2) ? 1 : 0;
            boolean visible = (visibility[side][cellY] & (1 << cellX)) != 0;
            if (v == 2 || v == 1) {
                return visible ? 2 : 0;
            }
            return 1;
        }
        return v;
    }

    // Mask bit 2 accepts cells outside the map, bit 4 cells with terrain,
    // bit 1 cells covered by one of the current player's units.
    public static final boolean isTileAllowed(int x, int y, int mask) {
        // The checks run in order (off the map, then terrain, then own units), and the first one
        // that applies decides.
        if (!inBounds(x, y)) {
            return (mask & 2) != 0;
        }
        if (tileValueAtCurrent(x, y) != 0) {
            return (mask & 4) != 0;
        }
        // Only the current player's units are checked, so the answer depends on currentPlayer.
        for (int i = 0; i < unitCountPerPlayer[getCurrentPlayer()]; i++) {
            int[] unit = units[getCurrentPlayer()][i];
            byte length = unitTypes[unit[2]][1];
            boolean alongX = unit[3] == 0
                        && y == unit[1]
                        && x >= unit[0]
                        && x < unit[0] + length;
            boolean alongY = unit[3] == 1
                        && x == unit[0]
                        && y >= unit[1]
                        && y < unit[1] + length;
            if (alongX || alongY) {
                return (mask & 1) != 0;
            }
        }
        // A free map cell is allowed whatever the mask.
        return true;
    }

    public static final boolean isMarked(int x, int y, int player) {
        // x must be below 32 for the int bit mask; the cell is not bounds-checked.
        return (targetedCells[player][y] & (1 << x)) != 0;
    }

    public static final boolean isVisible(int x, int y, int player) {
        // Takes map coordinates and shifts them into the grid, unlike isMarked.
        int cellX = x + mapInfo[0];
        int cellY = y + mapInfo[1];
        return (visibility[player][cellY] & (1 << cellX)) != 0;
    }

    public static final int nextUnitTypeToPlace() {
        // Units are placed from the highest type down, and the placed count is used up type by
        // type. Example: with counts {0, 0, 2, 1, 1} and 2 placed, type 4 uses 1, type 3 uses 1,
        // and 0 < 2 returns type 2. With all 4 placed, the type falls below 0 and -1 is returned.
        int player = getCurrentPlayer();
        int remaining = unitCountPerPlayer[player];
        int type = unitCounts[player].length - 1;
        do {
            if (unitCounts[player][type] > 0) {
                if (remaining < unitCounts[player][type]) {
                    return type;
                }
                remaining -= unitCounts[player][type--];
            } else {
                // Types with no units are skipped without touching remaining.
                for (/**/; type >= 0 && unitCounts[player][type] == 0; type--) {
                    /**/
                }
            }
        } while (remaining >= 0 && type >= 0);

        return type;
    }

    // Returns 0 when no unit of the player covers (targetX, targetY). Otherwise bit 0 is set, bit 1 when that
    // cell was not hit before, bit 2 when every cell of the unit is then hit; bits 8 and up hold the unit index.
    public static final int findUnitAt(int targetX, int targetY, int player) {
        // Walks each unit from its start cell, one step per cell of its length, along x for
        // direction 0 and along y otherwise. Example: a 3-cell unit at (2, 4) along x, with (3, 4)
        // marked and target (2, 4), scores 2 hits of 3, so the result is 1 | 2 | (i << 8).
        for (int i = 0; i < unitCountPerPlayer[player]; i++) {
            byte length = unitTypes[units[player][i][2]][1];
            int direction = units[player][i][3];
            int x = units[player][i][0];
            int y = units[player][i][1];
            int hits = 0;
            int newHit = 0;
            int covers = 0;
            for (int step = 0; step < length; step++) {
                if ((targetedCells[player][y] & (1 << x)) != 0) {
                    hits++;
                } else if (y == targetY && x == targetX) {
                    hits++;
                    newHit = 1;
                }
                if (y == targetY && x == targetX) {
                    covers = 1;
                }
                if (direction == 0) {
                    x++;
                } else {
                    y++;
                }
            }
            // Only a unit that covers the target counts, and the first such unit in index order
            // wins.
            if (covers != 0 && hits > 0) {
                int result = 1 | (i << 8);
                if (newHit != 0) {
                    result |= 2;
                }
                if (hits == length) {
                    result |= 4;
                }
                return result;
            }
        }
        return 0;
    }

    public static final int countAfloatUnits(int player) {
        // Units with bit 32 (finished) are left out.
        int count = 0;
        for (int i = 0; i < unitCountPerPlayer[player]; i++) {
            if (!isUnitDone(player, i)) {
                count++;
            }
        }
        return count;
    }

    public static final int countUnitsOfType(int player, int type) {
        int count = 0;
        for (int i = 0; i < unitCountPerPlayer[player]; i++) {
            if (units[player][i][2] == type && !isUnitDone(player, i)) {
                count++;
            }
        }
        return count;
    }

    // Returns the winner once a player has no units left, else -1.
    public static final int findWinner() {
        // During placement (turnPhase 0) nobody wins. Player 0 is checked first, so if both
        // players have no units left, player 1 wins.
        if (turnPhase > 0) {
            for (int i = 0; i < 2; i++) {
                if (Game.countAfloatUnits(i) == 0) {
                    return 1 - i;
                }
            }
        }
        return -1;
    }

    public static final int winPercent(int player) {
        // Hits as a percentage of hits plus misses, rounded down, and 0 before any shot. Example:
        // 3 hits and 1 miss give 75.
        int base = player * 5;
        int shots = stats[1 + base] + stats[2 + base];
        if (shots == 0) {
            return 0;
        }
        return (stats[1 + base] * 100) / shots;
    }

    // Scores the player from the opponent's unhit cells, the player's hit rate and their actions per turn.
    public static final int estimateScore(int player) {
        int opponent = 1 - player;
        // Counts the unmarked cells of the opponent's units that are not finished.
        int remaining = 0;
        for (int i = 0; i < unitCountPerPlayer[opponent]; i++) {
            if (!isUnitDone(opponent, i)) {
                int cx = units[opponent][i][0];
                int cy = units[opponent][i][1];
                byte length = unitTypes[units[opponent][i][2]][1];
                boolean horizontal = units[opponent][i][3] == 0;
                for (int step = 0; step < length; step++) {
                    if (!Game.isMarked(cx, cy, opponent)) {
                        remaining++;
                    }
                    if (horizontal) {
                        cx++;
                    } else {
                        cy++;
                    }
                }
            }
        }
        // The hit percentage is floored at 5, so a player with no hits yet still gives a nonzero
        // divisor; the allowed actions plus one divide the result further.
        int divisor = MathUtil.max(5, winPercent(player));
        return MathUtil.fixedToInt(4096
                        + MathUtil.intToFixed(200 * remaining)
                    / divisor / (playerStats[1 + (player << 1)] + 1));
    }

    public static final void selectAction(int index) {
        // Selecting an action reuses the shape builder without flip.
        buildUnitRecord(index, 0);
    }

    // Fills the current player's selection record with the offset pattern of the given action;
    // flip == 1 swaps dx and dy.
    public static final void buildUnitRecord(int index, int flip) {
        byte[] data = unitData[getCurrentPlayer()];
        // -1 clears the shape; lastAction still becomes -1 below.
        if (index == -1) {
            data[2] = 0;
        } else {
            int shapeIdx = -1;
            int count = -1;
            // Actions map to patterns: 5 to a 5-cell plus, 22 to the first 4 cells and 23 to all 8
            // cells of pattern 3, 24 to a 3 x 3 square, and 57 to one cell. Any other index takes
            // the first (index & 15) + 1 cells of the line pattern 0, which gives unit types 1 to
            // 4 their 2 to 5 cells, so index & 15 must stay at most 4.
            if (index == 5) {
                shapeIdx = 1;
            } else if (index == 22) {
                shapeIdx = 3;
                count = 4;
            } else if (index == 23) {
                shapeIdx = 3;
                count = 8;
            } else if (index == 24) {
                shapeIdx = 2;
            } else if (index == 57) {
                shapeIdx = 5;
            } else if (index == 10) {
                // A line across the whole map from right to left that shifts row up to five times.
                setSelectedPos(mapWidth - 1, mapHeight / 2 + GameScreen.randomOffset(mapHeight / 3));
                int rowY = 0;
                int turns = 0;
                int lastTurnX = mapWidth - 1;
                int cellX = mapWidth - 1;
                int pos = 8;
                while (cellX >= 0) {
                    data[pos++] = (byte)cellX;
                    data[pos++] = (byte)rowY;
                    // A row shift needs at least two columns since the last shift, and rowY stays
                    // within 0 to mapHeight - 1. Each column adds one pair, so mapWidth pairs must
                    // fit the 15 offset slots of unitData.
                    if (turns < 5 && MathUtil.abs(lastTurnX - cellX) >= 2) {
                        int step = GameScreen.randomOffset(1);
                        if (step != 0 && rowY + step >= 0 && rowY + step < mapHeight) {
                            rowY += step;
                            turns++;
                            lastTurnX = cellX;
                        }
                    }
                    cellX--;
                }
                count = mapWidth;
            } else {
                shapeIdx = 0;
                count = (index & 15) + 1;
            }
            // A negative count means the whole pattern.
            if (count < 0) {
                count = shapeOffsets[shapeIdx].length >> 1;
            }
            if (shapeIdx != -1) {
                int pos = 0;
                for (int i = 0; i < count; i++) {
                    int dx = shapeOffsets[shapeIdx][pos];
                    int dy = shapeOffsets[shapeIdx][pos + 1];
                    // Flip 1 turns a horizontal line into a vertical one: (1, 0) becomes (0, 1).
                    if (flip == 1) {
                        int tmp = dx;
                        dx = dy;
                        dy = tmp;
                    }
                    data[8 + pos] = (byte)dx;
                    data[8 + pos + 1] = (byte)dy;
                    pos += 2;
                }
            }
            data[2] = (byte)count;
        }
        lastAction[getCurrentPlayer()] = index;
        pendingEvent = false;
        // Mask 5 accepts cells on terrain and on own units; action 5 also accepts cells off the
        // map.
        int mask = 5;
                if (index == 5) {
            mask = 7;
        }
        data[3] = (byte)mask;
        // The selection then moves to the nearest position where the new shape fits under this
        // mask.
        findNearestFreeTile();
    }

    public static final void moveSelected(int dx, int dy) {
        int x = unitData[getCurrentPlayer()][0] + dx;
        int y = unitData[getCurrentPlayer()][1] + dy;
        // A move that would put any shape cell on a rejected cell is ignored.
        if (!inBounds(x, y) || !canPlaceUnit(x, y, unitData[getCurrentPlayer()][3])) {
            return;
        }
        setSelectedPos(x, y);
    }

    public static final void setSelectedPos(int x, int y) {
        unitData[getCurrentPlayer()][0] = (byte)x;
        unitData[getCurrentPlayer()][1] = (byte)y;
        // Every position change refreshes the target count and the bounding box.
        updateBounds();
    }

    // Swaps dx and dy of every offset of the selected shape.
    public static final void rotateSelected() {
        // Actions with bit 32 set, such as 57, keep their orientation.
        if ((lastAction[getCurrentPlayer()] & 32) != 0) {
            return;
        }
        byte count = unitData[getCurrentPlayer()][2];

        int idx = 8;
        for (int i = 0; i < count; i++) {
            byte tmp = unitData[getCurrentPlayer()][idx];
            unitData[getCurrentPlayer()][idx] = unitData[getCurrentPlayer()][idx + 1];
            unitData[getCurrentPlayer()][idx + 1] = tmp;
            idx += 2;
        }
        findNearestFreeTile();
    }

    public static final int selectedDirection() {
                    // Returns direction 1 only when lastAction is 1 to 4 (the unit types placed
                    // through buildUnitRecord) and the second offset has a nonzero dy, as a
                    // flipped line has.
                    if (lastAction[getCurrentPlayer()] >= 1 && lastAction[getCurrentPlayer()] <= 4
                                    && unitData[getCurrentPlayer()][11] != 0) {
            return 1;
        }
        return 0;
    }

    // True when every cell of the selected shape placed at (x, y) passes isTileAllowed with the given mask.
    public static final boolean canPlaceUnit(int x, int y, int mask) {
        // The two pos++ reads run left to right, dx before dy.
        int pos = 8;
        for (int cell = 0; cell < unitData[getCurrentPlayer()][2]; cell++) {
            if (!isTileAllowed(x + unitData[getCurrentPlayer()][pos++], y + unitData[getCurrentPlayer()][pos++], mask)) {
                return false;
            }
        }
        return true;
    }

    // Moves the selection to the nearest position where the selected shape fits.
    public static final void findNearestFreeTile() {
        // Scans every position in a square of growing radius around the old one and keeps the
        // closest by |dx| + |dy|. It stops after the first radius with any fit, so a fit at
        // distance 0 leaves the selection where it was; the search widens until some position
        // fits.
        byte mask = unitData[getCurrentPlayer()][3];
        int radius = 0;
        byte origX = unitData[getCurrentPlayer()][0];
        byte origY = unitData[getCurrentPlayer()][1];
        int bestDist = Integer.MAX_VALUE;
        while (bestDist == Integer.MAX_VALUE) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int x = origX + dx;
                    int y = origY + dy;
                    if (canPlaceUnit(x, y, mask)) {
                        int dist = MathUtil.abs(x - origX) + MathUtil.abs(y - origY);
                        if (dist < bestDist) {
                            bestDist = dist;
                            unitData[getCurrentPlayer()][0] = (byte)x;
                            unitData[getCurrentPlayer()][1] = (byte)y;
                        }
                    }
                }
            }
            radius++;
        }
        updateBounds();
    }

    // Recomputes the number of target cells and the bounding box of the selected shape.
    public static final void updateBounds() {
                    // The target count uses computeReachable without firing, so it counts the
                    // cells an action would target from here.
                    pathLengths[getCurrentPlayer()] = (byte)(computeReachable(unitData[getCurrentPlayer()][0], unitData[getCurrentPlayer()][1], false).length >> 1);
        byte[] data = unitData[getCurrentPlayer()];
        byte minX = data[0];
        byte maxX = data[0];
        byte minY = data[1];
        byte maxY = data[1];
        int pos = 8;
        for (int i = 0; i < data[2]; i++) {
            // Cells off the map are left out of the box, which always includes the selected cell.
            byte x = (byte)(data[0] + data[pos++]);
            byte y = (byte)(data[1] + data[pos++]);
            if (x < minX && x >= 0) {
                minX = x;
            } else if (x > maxX && x < mapWidth) {
                maxX = x;
            }
            if (y < minY && y >= 0) {
                minY = y;
            } else if (y > maxY && y < mapHeight) {
                maxY = y;
            }
        }
        data[4] = minX;
        data[5] = maxX;
        data[6] = minY;
        data[7] = maxY;
    }


    // True when viewLayer belongs to the active player.
    public static final boolean isFinalPhase() {
        return viewLayer >> 1 == activePlayer;
    }

    public static final boolean isSpecialReady() {
        return specialEnabled && specialCharge[getCurrentPlayer()] >= 60;
    }

    public static final boolean isVersusMode() {
        return gameMode == 3;
    }

    public static final boolean isTutorial() {
        return gameMode == 4;
    }

    public static final boolean isOnCampaignMap() {
        return gameMode == 2 && !matchRunning;
    }

    public static final boolean isSinglePlayer() {
        return gameMode != 3 && gameMode != 4;
    }

    // True while the trial gate is in force (the state handler reports size 4, as TitleScreen tests).
    public static final boolean isTrialActive() {
        return GameCanvas.getStateHandler().getSize() == 4;
    }

    public static final int getUnitCount(int player) {
        // Total units the player must place, over all types.
        return MathUtil.sum(unitCounts[player]);
    }

    public static final int getFleetClass(int player) {
        return fleetClasses[player];
    }

    // Whether the player may use the given action; the plain action 0 is always allowed.
    public static final boolean isActionAllowed(int player, int actionType) {
        // Without a full charge, only the plain action 0 is allowed.
        if (!specialEnabled || specialCharge[player] < 60) {
            return actionType == 0;
        }

        for (int i = 0; i < unitCountPerPlayer[player]; i++) {
            if (!isUnitDone(player, i)) {
                // A unit that is not finished unlocks the action in unitTypes[type][2]; for
                // example, a type 4 unit unlocks action 4 and a type 1 unit unlocks action 57.
                byte type = unitTypes[units[player][i][2]][2];
                if (actionType == type) {
                    return true;
                }
            }
        }
        // Otherwise, outside the tutorial, the unlockMask bits grant actions 22, 23, 10 and 128.
        if (specialEnabled && !isTutorial()) {
            if (actionType == 22) {
                return (unlockMask & 1) != 0;
            }
            if (actionType == 23) {
                return (unlockMask & 2) != 0;
            }
            if (actionType == 10) {
                return (unlockMask & 4) != 0;
            }
            if (actionType == 128) {
                return (unlockMask & 8) != 0;
            }
        }
        return actionType == 0;
    }

    // Returns the (x, y) pairs the selected action targets when placed at (x, y). Cells that are
    // not usable are only kept when firing is set and the action allows it; the result is empty
    // when no usable cell was found.
    private static final byte[] computeReachable(int x, int y, boolean firing) {
        // Puts the order back to 0 to 14 after an earlier call for action 24 shuffled it.
        MathUtil.quickSort(offsetOrder, 0, offsetOrder.length - 1);
        byte[] unit = unitData[getCurrentPlayer()];
        // carrying decides whether unusable cells may still be kept while firing; the plain action
        // 0 starts without it.
        boolean carrying = lastAction[getCurrentPlayer()] != 0;
        int shapeIdx = -1;
        int maxSteps = unit[2];
        int maxOut = -1;

        switch (lastAction[getCurrentPlayer()]) {
            case 10:
                carrying = true;
                break;
            case 24:
                // Action 24 takes up to 4 cells of its pattern, in shuffled order.
                MathUtil.shuffleRange(offsetOrder, GameScreen2.random, 0, 9);
                maxSteps = offsetOrder.length;
                carrying = false;
                maxOut = 4;
                break;
            case 57: {
                // Column starting at the last row (y = mapHeight - 1) and going up.
                y = mapHeight - 1;
                shapeIdx = 4;
                carrying = false;
                // The column starts at the bottom cell. With the layer flag clear, it grows upward
                // while cells are untargeted and rejected by isTileAllowed with mask 1, and all
                // are kept when firing is set. With the flag set, it grows up to and including
                // the first rejected cell or the first untargeted opponent unit.
                if (!flags[activePlayer << 1]) {
                    maxSteps = 1;
                    int cy = y;
                    while (maxSteps < mapHeight
                            && !isMarked(x, cy, getOpponent())
                            && !isTileAllowed(x, cy, 1)) {
                        maxSteps++;
                        cy--;
                    }
                    carrying = true;
                } else {
                    maxSteps = 0;
                    int cy = y;
                    while (cy >= 0) {
                        maxSteps++;
                        if (!isTileAllowed(x, cy, 1)) {
                            carrying = true;
                            break;
                        }
                        if ((findUnitAt(x, cy, getOpponent()) & 1) != 0
                                        && !isMarked(x, cy, getOpponent())) {
                            break;
                        }
                        cy--;
                    }
                }
                break;
            }
        }

        // 30 bytes hold up to 15 (x, y) pairs.
        byte[] out = new byte[0x1e];
        int outCount = 0;
        int usableCount = 0;

        for (int i = 0; i < maxSteps; i++) {
            // Pairs are read in offsetOrder order, from the fixed pattern when shapeIdx is set and
            // from the selection record otherwise.
            int idx = offsetOrder[i] << 1;
            int cy;
            int cx;
            if (shapeIdx != -1) {
                cx = x + shapeOffsets[shapeIdx][idx];
                cy = y + shapeOffsets[shapeIdx][idx + 1];
            } else {
                cx = x + unit[8 + idx];
                cy = y + unit[8 + idx + 1];
            }
            // Cells off the map are dropped.
            if (inBounds(cx, cy)) {
                boolean usable = isTileAllowed(cx, cy, 1)
                            && !isMarked(cx, cy, getOpponent());
                if (usable) {
                    usableCount++;
                }
                // & binds tighter than |, so this is usable || (carrying && firing). Cells
                // visible on the opponent's side are always dropped.
                usable = usable | carrying & firing;
                if (isVisible(cx, cy, getOpponent())) {
                    usable = false;
                }
                if (usable) {
                    out[outCount++] = (byte)cx;
                    out[outCount++] = (byte)cy;
                }
            }
            // maxOut stops the scan after that many kept pairs (4 for action 24).
            if (maxOut != -1 && outCount == maxOut << 1) {
                break;
            }
        }
        // If no cell was usable, the result is empty even when carrying kept cells, so
        // performAction spends nothing.
        if (usableCount == 0) {
            outCount = 0;
        }
        // The returned length is always twice the number of kept pairs.
        if (outCount < out.length) {
            byte[] trimmed = new byte[outCount];
            System.arraycopy(out, 0, trimmed, 0, outCount);
            out = trimmed;
        }
        return out;
    }

    public static final int getPhaseIndex() {
        // Any nonzero turnPhase counts as phase 1.
        if (turnPhase == 0) {
            return 0;
        }
        return 1;
    }

    public static final boolean isCurrentHuman() {
        return playerHuman[getCurrentPlayer()];
    }

    /**
     * True in the action phase while the current player is human and has actions left.
     */
    public static final boolean hasActionsLeft() {
        int curr = getCurrentPlayer();
        return turnPhase > 0 && playerHuman[curr]
                    && playerStats[0 + (curr << 1)] < playerStats[1 + (curr << 1)];
    }

    public static final int getActionsUsed() {
        return playerStats[0 + (getCurrentPlayer() << 1)];
    }

    public static final byte computeRank(int player) {
        // Sums the lengths of units not done (types 1 to 4 are 2 to 5 cells long). A sum of 19
        // with fleet class 6 gives 4, at least 13 gives 3, at least 3 gives 2, otherwise 1. Example:
        // one type 4 and one type 3 left give 9, so rank 2.
        return (byte)(2 * countUnitsOfType(player, 1) + 3 * countUnitsOfType(player, 2)
            + 4 * countUnitsOfType(player, 3)
            + 5 * countUnitsOfType(player, 4) == 19 && getFleetClass(player) == 6
                    ? 4
                    : ((2 * countUnitsOfType(player, 1) + 3 * countUnitsOfType(player, 2)
                        + 4 * countUnitsOfType(player, 3)
                        + 5 * countUnitsOfType(player, 4) >= 13)
                            ? 3
                            : 2 * countUnitsOfType(player, 1) + 3 * countUnitsOfType(player, 2)
                                + 4 * countUnitsOfType(player, 3) + 5 * countUnitsOfType(player, 4) >= 3
                                        ? 2 : 1));
    }


    public static final int getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Players are 0 and 1, so the opponent is 1 - current.
     */
    public static final int getOpponent() {
        return 1 - getCurrentPlayer();
    }

    public static final int typeCategory(int type) {
        // Types 0 and 3 give 1, all others 0.
        return (type == 0 || type == 3) ? 1 : 0;
    }

    // activePlayer << 1, plus 1 when the current player is not the active one.
    public static final int getStateIndex() {
        return (activePlayer << 1) | (getCurrentPlayer() != activePlayer ? 1 : 0);
    }

    public static final boolean isUnitDone(int player, int idx) {
        // Bit 32 is set when opcode 285212672 records the unit as finished.
        return (units[player][idx][4] & 32) != 0;
    }

    public static final boolean inBounds(int x, int y) {
        // Checks map coordinates, not grid ones.
        return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
    }

    public static final void save(DataOutputStream dos) throws IOException {
        // The field order must match load exactly. Counts, charge, unit count and fleet class are
        // written as single bytes, so they must fit -128..127.
        dos.writeInt(queueLength);
        for (int i = 0; i < queueLength; i++) {
            dos.writeInt(commandQueue[i]);
        }
        dos.writeInt(readPos);
        dos.writeInt(writePos);
        dos.writeInt(markPos);
        // The terrain grid goes first with its own size, then mapInfo, whose size fields the loops
        // below use.
        saveGrid(dos, terrain);
        for (int i = 0; i < 6; i++) {
            dos.writeInt(mapInfo[i]);
        }
        dos.write(tileFlags);
        dos.writeInt(gameMode);
        dos.writeByte(activePlayer);
        dos.writeInt(turnPhase);
        dos.writeByte(currentPlayer);
        dos.writeByte(viewLayer);
        dos.writeBoolean(replaying);
        dos.writeBoolean(pendingEvent);
        dos.writeBoolean(specialEnabled);
        dos.writeByte(unlockMask);
        dos.write(playerStats);
        dos.write(playerRank);
        dos.write(pathLengths);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                dos.writeByte(unitCounts[i][j]);
            }
            dos.writeBoolean(playerHuman[i]);
            dos.writeBoolean(overviewShown[i]);
            // The charge is written as a 16-bit short.
            dos.writeShort(specialCharge[i]);
            dos.writeByte(unitCountPerPlayer[i]);
            saveGrid(dos, units[i]);
            // targetedCells rows follow mapHeight and visibility rows mapInfo[5]; load restores both
            // before reading these rows.
            for (int j = 0; j < mapHeight; j++) {
                dos.writeInt(targetedCells[i][j]);
            }
            dos.writeInt(lastAction[i]);
            dos.write(unitData[i]);
            dos.writeByte(fleetClasses[i]);
            for (int j = 0; j < mapInfo[5]; j++) {
                dos.writeInt(visibility[i][j]);
            }
        }
        for (int i = 0; i < 4; i++) {
            dos.writeBoolean(flags[i]);
        }
        for (int i = 0; i < 10; i++) {
            dos.writeInt(stats[i]);
        }
    }

    public static final void load(DataInputStream dis) throws IOException {
        // newGame allocates the arrays filled below and clears replaying, so pushCommand records
        // every stored command and grows the queue as needed.
        newGame();
        int len = dis.readInt();
        queueLength = 0;
        for (int i = 0; i < len; i++) {
            pushCommand(dis.readInt());
        }
        // queueLength and the positions are then taken from the stream, so commands that were
        // undone past writePos are kept.
        queueLength = len;
        readPos = dis.readInt();
        writePos = dis.readInt();
        markPos = dis.readInt();
        terrain = loadGrid(dis);
        mapInfo = new int[6];
        for (int i = 0; i < 6; i++) {
            mapInfo[i] = dis.readInt();
        }
        // The map size must be restored before the per-player loop reads mapHeight targetedCells rows.
        mapWidth = mapInfo[2];
        mapHeight = mapInfo[3];
        dis.read(tileFlags);
        gameMode = dis.readInt();
        activePlayer = dis.readByte();
        turnPhase = dis.readInt();
        currentPlayer = dis.readByte();
        viewLayer = dis.readByte();
        replaying = dis.readBoolean();
        pendingEvent = dis.readBoolean();
        specialEnabled = dis.readBoolean();
        unlockMask = dis.readByte();
        dis.read(playerStats);
        dis.read(playerRank);
        dis.read(pathLengths);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                unitCounts[i][j] = dis.readByte();
            }
            playerHuman[i] = dis.readBoolean();
            overviewShown[i] = dis.readBoolean();
            specialCharge[i] = dis.readShort();
            unitCountPerPlayer[i] = dis.readByte();
            // The unit arrays take whatever size was saved.
            units[i] = loadGrid(dis);
            for (int j = 0; j < mapHeight; j++) {
                targetedCells[i][j] = dis.readInt();
            }
            lastAction[i] = dis.readInt();
            dis.read(unitData[i]);
            fleetClasses[i] = dis.readByte();
            for (int j = 0; j < mapInfo[5]; j++) {
                visibility[i][j] = dis.readInt();
            }
        }
        for (int i = 0; i < 4; i++) {
            flags[i] = dis.readBoolean();
        }
        for (int i = 0; i < 10; i++) {
            stats[i] = dis.readInt();
        }
    }

    public static final void saveGrid(DataOutputStream dos, int[][] grid) throws IOException {
        // A null grid saves as 0 rows and 0 columns. Columns come from the first row, so every row
        // must have that length.
        int rows = grid != null ? grid.length : 0;
        int cols = rows > 0 ? grid[0].length : 0;
        dos.writeInt(rows);
        dos.writeInt(cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                dos.writeInt(grid[i][j]);
            }
        }
    }

    public static final int[][] loadGrid(DataInputStream dis) throws IOException {
        int rows = dis.readInt();
        int cols = dis.readInt();
        // Zero sizes load as an empty grid, not as null.
        int[][] grid = new int[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                grid[i][j] = dis.readInt();
            }
        }
        return grid;
    }
}
