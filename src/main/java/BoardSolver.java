/*
 * Chooses a computer player's move on a grid and places its units at random. evaluateMoves makes
 * several full-map passes over shared static grids. Each cell is classified from the opponent's
 * marks and units, and pressure is spread from those classes. The peak pressure is found, then
 * each action type that nextActionType lets through is tried in two rotations at every cell. The
 * best-scoring placements are kept as tied candidates and one is performed at random. allocate
 * must run after the map size is known and before evaluateMoves, and animatePath emits a stepwise
 * path of commands ending on a target cell.
 */
import java.util.Vector;

public final class BoardSolver {
    private static final int[] MIN_SCORES = new int[]{300, 200, 40};
    /**
     * Per-level odds of trying a non-zero action type at a cell: 1 in 10 at level 0, 1 in 4 at
     * level 1; level 2 bypasses the roll.
     */
    private static final int[] SKIP_CHANCES = new int[]{10, 4, 1};
    /**
     * Indexes MIN_SCORES and SKIP_CHANCES, so it must stay in 0..2; values below 2 also allow
     * fallbackMode.
     */
    public static int level;
    private static int currentPlayer;
    private static int otherPlayer;
    /**
     * Set per evaluation; when true, classifyCell turns cells whose unit flags have the 1 bit into
     * kind 0, and only action type 0 is tried.
     */
    private static boolean fallbackMode;
    /**
     * Position in GameScreen.slotTypes reached by nextActionType; reset to -1 before each cell so
     * the whole list is walked again.
     */
    private static int slotCursor;
    private static int rotation;
    private static int maxPressure;
    private static int scoreThreshold;
    /**
     * Highest total seen so far in considerCandidate; candidates holds only placements that
     * reached it.
     */
    private static int bestScore;
    private static int actionType;
    public static Vector candidates;
    /**
     * Per-cell class from classifyCell, indexed [y][x]: 0 in fallback mode only, 1 open, 2 and 3
     * opponent-marked cells with a unit, 4 otherwise; 3 and 4 never receive pressure.
     */
    private static int[][] cellKinds;
    /**
     * Per-cell score built in pass 1; only cells of kind 0 or 1 ever receive any.
     */
    private static int[][] pressure;
    /**
     * Created as 20x20 by resetBuffers, independent of the map size.
     */
    public static int[][] board;

    /**
     * Creates the board and candidate list only when absent and always empties the list, so
     * repeated calls keep the same objects.
     */
    public static final void resetBuffers() {
        if (board == null) {
            board = new int[20][20];
        }
        if (candidates == null) {
            candidates = new Vector();
        }
        candidates.setSize(0);
    }

    /**
     * After this, allocate must run again before evaluateMoves, because resetBuffers recreates
     * only the board and the candidate list.
     */
    public static final void release() {
        pressure = null;
        cellKinds = null;
        candidates = null;
        board = null;
    }

    /**
     * Sizes both grids as [rows][cols] from the current map, matching the [y][x] indexing used
     * throughout.
     */
    public static final void allocate() {
        int rows = Game.mapHeight;
        int cols = Game.mapWidth;
        pressure = new int[rows][cols];
        cellKinds = new int[rows][cols];
        resetBuffers();
    }

    /**
     * Places one unit of the next type still to be placed, retrying random positions and flips
     * until tryPlaceSelected accepts one; does nothing when nextUnitTypeToPlace returns -1.
     */
    public static final void placeFleetRandomly() {
        if (Game.nextUnitTypeToPlace() != -1) {
            do {
                int x = GameScreen.randomInt(Game.mapWidth);
                int y = GameScreen.randomInt(Game.mapHeight);
                int flip = GameScreen.randomInt(2);
                Game.buildUnitRecord(Game.nextUnitTypeToPlace(), flip);
                Game.setSelectedPos(x, y);
            } while (!Game.tryPlaceSelected());
        }
        return;
    }

    public static final void evaluateMoves() {
        currentPlayer = Game.getCurrentPlayer();
        otherPlayer = Game.getOpponent();
        int otherCount = Game.countAfloatUnits(otherPlayer);
        int ownCount = Game.countAfloatUnits(currentPlayer);
        fallbackMode = false;
        // Fallback applies only at levels 0 and 1 when this side has at most half as many afloat
        // units as the opponent, and then only with chance 1/(level+2): own 2, other 4 at level 0
        // gives 1 in 2.
        if (level < 2 && ownCount * 2 <= otherCount && GameScreen.randomInt(level + 2) == 0) {
            fallbackMode = true;
        }

        scoreThreshold = MIN_SCORES[level];
        maxPressure = 0;
        bestScore = 0;
        candidates.setSize(0);
        // pass 0 classifies cells, 1 spreads pressure, 2 finds the peak, 3 scores placements
        for(int pass = 0; pass < 5; ++pass) {
            for(int outer = 0; outer < Game.mapHeight; ++outer) {
                for(int inner = 0; inner < Game.mapWidth; ++inner) {
                    switch(pass) {
                        case 0:
                            pressure[outer][inner] = 0;
                            cellKinds[outer][inner] = classifyCell(inner, outer);
                            break;
                        case 1:
                            if (cellKinds[outer][inner] == 2) {
                                spreadPressure(inner, outer, -1, 0);
                                spreadPressure(inner, outer, 1, 0);
                                spreadPressure(inner, outer, 0, -1);
                                spreadPressure(inner, outer, 0, 1);
                            }

                            // Runs for every cell; with a zero direction it scores only kind 1
                            // cells, by how many open cells line up with them.
                            spreadPressure(inner, outer, 0, 0);
                            break;
                        case 2:
                            maxPressure = MathUtil.max(pressure[outer][inner], maxPressure);
                            break;
                        case 3:
                            // Each cell restarts the action list, so nextActionType's random skip
                            // is rolled again per cell.
                            slotCursor = -1;

                            while(nextActionType() >= 0) {
                                rotation = 0;

                                for(rotation = 0; rotation < 2; ++rotation) {
                                    Game.buildUnitRecord(actionType, rotation);
                                    considerCandidate(inner, outer);
                                }
                            }
                        default:
                            break;
                    }
                }
            }
        }

        // All candidates share bestScore, so the random pick only breaks ties between equally
        // scored placements.
        int count = candidates.size();
        if (count > 0) {
            int[] move = (int[])candidates.elementAt(GameScreen.randomInt(count));
            int action = move[2];
            int flip = move[3];
            int x = move[0];
            int y = move[1];
            // The unit record is rebuilt because pass 3 left it set to the last type and rotation
            // tried.
            Game.buildUnitRecord(action, flip);
            Game.setSelectedPos(x, y);
            if (!Game.performAction(x, y, flip, action)) {
            }
        }

    }

    /**
     * Picks a random start near the target, retrying until it is on the map, 3 to 9 steps away by
     * Manhattan distance and in neither the target's row nor its column. It then walks to the
     * target one cell at a time. Each step moves along one randomly chosen axis, or stays put when
     * that axis is already aligned.
     */
    public static final void animatePath(int targetX, int targetY) {
        while(true) {
            int x = targetX + GameScreen.randomOffset(3);
            int y = targetY + GameScreen.randomOffset(3);
            if (Game.inBounds(x, y)) {
                int dx = targetX - x;
                int dy = targetY - y;
                int distance = MathUtil.abs(dx) + MathUtil.abs(dy);
                if (distance >= 3 && distance < 10 && x != targetX && y != targetY) {
                    boolean orderFlag = GameScreen.randomBool();
                    int lastKey = -1;

                    do {
                        int stepX = 0;
                        int stepY = 0;
                        if (orderFlag) {
                            if (GameScreen.randomBool()) {
                                if (dx != 0) {
                                    stepX = dx > 0 ? 1 : -1;
                                }
                            } else if (dy != 0) {
                                stepY = dy > 0 ? 1 : -1;
                            }
                        } else if (GameScreen.randomBool()) {
                            if (dy != 0) {
                                stepY = dy > 0 ? 1 : -1;
                            }
                        } else if (dx != 0) {
                            stepX = dx > 0 ? 1 : -1;
                        }

                        x += stepX;
                        y += stepY;
                        dx = targetX - x;
                        dy = targetY - y;
                        // cell key packs x and y into one int
                        int key = (x << 6) + y;
                        // A step along an aligned axis leaves the cell unchanged, so this keeps
                        // the same cell from being emitted twice in a row.
                        if (key != lastKey) {
                            // The last value grows as the target nears: 1000 at the target, 500
                            // one step away, 250 three steps away.
                            Game.encodeCommand(385875968, key, 1000 / (MathUtil.abs(dx) + MathUtil.abs(dy) + 1));
                            lastKey = key;
                        }
                    } while (dx != 0 || dy != 0);

                    return;
                }
            }
        }
    }

    /**
     * With a direction, called from a kind 2 cell: an open neighbour in that direction gains 100.
     * If that neighbour is also kind 2, the cell on the opposite side gains 100 instead, extending
     * a line of two. Example: with kind 2 at x=5 and x=6, looking right from 5 reaches 6, so x=4
     * gains 100 if it is kind 0 or 1. With no direction, a kind 1 cell gains 1 plus the open cells
     * in line with it.
     */
    private static final void spreadPressure(int x, int y, int dx, int dy) {
        if (dx != 0 || dy != 0) {
            int nx = x + dx;
            int ny = y + dy;
            if (Game.inBounds(nx, ny)) {
                if (cellKinds[ny][nx] <= 1) {
                    addPressure(nx, ny, 100);
                } else if (cellKinds[ny][nx] == 2) {
                    int ox = x - dx;
                    int oy = y - dy;
                    if (Game.inBounds(ox, oy) && cellKinds[oy][ox] <= 1) {
                        addPressure(ox, oy, 100);
                    }
                }

            }
        } else if (cellKinds[y][x] == 1) {

            int amount = 1;
            amount += runLength(x, y, -1, 0);
            amount += runLength(x, y, 1, 0);
            amount += runLength(x, y, 0, -1);
            amount += runLength(x, y, 0, 1);
            addPressure(x, y, amount);
        }


    }

    /**
     * Scores the current unit record at (x, y) by summing the positive pressure under its cells.
     * Their offsets are read as (dx, dy) pairs from unitData starting at index 8, and the cell
     * count is at index 2.
     */
    private static final void considerCandidate(int x, int y) {
        if (Game.canPlaceUnit(x, y, Game.unitData[currentPlayer][3])) {
            int hits = 0;
            int total = 0;
            int peak = 0;
            byte cellCount = Game.unitData[currentPlayer][2];
            int index = 8;

            for(int cell = 0; cell < cellCount; ++cell) {
                int cx = x + Game.unitData[currentPlayer][index++];
                int cy = y + Game.unitData[currentPlayer][index++];
                if (Game.inBounds(cx, cy) && pressure[cy][cx] > 0) {
                    total += pressure[cy][cx];
                    peak = MathUtil.max(peak, pressure[cy][cx]);
                    ++hits;
                }
            }

            // For type 24 at most four hits count: hits 6 and total 600 give 600*4/6 = 400.
            if (actionType == 24) {
                int divisor = MathUtil.max(1, hits);
                total = total * MathUtil.min(divisor, 4) / divisor;
            }

            // Types other than 0 need at least two covered cells with pressure. Once any cell
            // reached 200, a placement must itself cover a cell of 200 or more, and type 24 must
            // touch at most four.
            if ((actionType == 0 || hits > 1) && (maxPressure < 200 || peak >= 200 && (actionType != 24 || hits <= 4))) {
                if (total > bestScore) {
                    candidates.setSize(0);
                    bestScore = total;
                }

                // Equal scores are appended, including zero scores while bestScore is still 0.
                if (total >= bestScore) {
                    candidates.addElement(new int[]{x, y, actionType, rotation});
                }

            }
        }
    }

    /**
     * Advances slotCursor to the next usable type and returns it, or -1 once the list is
     * exhausted. Several type codes are always excluded. In fallback mode only type 0 passes;
     * other types pass at level 2, or otherwise on a random roll.
     */
    private static final int nextActionType() {
        actionType = -1;

        while(++slotCursor < GameScreen.slotTypes.length) {
            int type = GameScreen.slotTypes[slotCursor];
            if (Game.isActionAllowed(currentPlayer, type) && (!fallbackMode || type == 0) && type != 22 && type != 57 && type != 10 && type != 128 && type != 23
                    && (type == 0 || level == 2 || GameScreen.randomInt(SKIP_CHANCES[level]) == 0)) {
                actionType = type;
                break;
            }
        }

        return actionType;
    }

    private static final void addPressure(int x, int y, int amount) {
        pressure[y][x] += amount;
    }

    /**
     * Counts consecutive kind 1 cells from (x, y) in one direction, including the start, then
     * subtracts one for the start: two open cells left of an open start give 2, and a start that
     * is not kind 1 gives 0.
     */
    private static final int runLength(int x, int y, int dx, int dy) {
        int length;
        for(length = 0; Game.inBounds(x, y) && cellKinds[y][x] == 1; y += dy) {
            ++length;
            x += dx;
        }

        return MathUtil.max(0, length - 1);
    }

    /**
     * Opponent-marked cells become 4 when no unit is found, otherwise 3 or 2 depending on the 4
     * bit. Unmarked cells become 1 when isTileAllowed accepts them and 4 otherwise, except that
     * fallback mode first sends cells with the 1 bit to 0.
     */
    private static final int classifyCell(int x, int y) {
        int flags = Game.findUnitAt(x, y, otherPlayer);
        if (Game.isMarked(x, y, otherPlayer)) {
            if (flags == 0) {
                return 4;
            } else {
                return (flags & 4) != 0 ? 3 : 2;
            }
        }
        if (fallbackMode && (flags & 1) != 0) {
            return 0;
        }
        if (Game.isTileAllowed(x, y, 1)) {
            return 1;
        }
        return 4;
    }
}
