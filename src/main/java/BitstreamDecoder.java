/*
 * Holds path-search buffers, 400-slot shot arrays and many per-side counters, and resets them from
 * a shared GameState. The constructor makes most array fields aliases of GameState's arrays, so
 * writes here change GameState's own data. initTables then clears those arrays, loads per-level
 * constants from the tables byte array through the offsets index, and sets per-side defaults.
 * appendPath and findWaypoints both call tracePaths, run expandPath for each branch, and fall back
 * to searchNearest to pick a nearer step on one of two side paths. appendPath copies the result
 * into the per-cell history, while findWaypoints lists waypoints in coordBuf. The search methods
 * pass data through fields rather than arguments: loopIndex is the current branch, cell picks the
 * unit, bestIndex carries the choice and counterO is a shared scratch index.
 */
import java.util.Random;

public final class BitstreamDecoder {
    byte width;
    byte height;
    byte viewX;
    byte viewY;
    short[] cellScore = new short[400];
    /**
     * Two bytes per side, read by initTables from four consecutive table bytes starting at
     * offsets[16].
     */
    private byte[][] regenIntervals = new byte[2][2];
    private byte[] probe = new byte[6];
    private byte[] pathCost = new byte[3];
    private byte[] pathLengths = new byte[3];
    /**
     * Three path buffers, each with a row of x steps (index 0) and y steps (index 1) of up to 96
     * entries; pathLengths gives each buffer's used length.
     */
    private byte[][][] pathSteps = new byte[3][2][96];
    /**
     * Maps roles to buffers: role 0 is the main path copied into history, roles 1 and 2 are the
     * two side paths that searchNearest probes.
     */
    private byte[] pathIndex = new byte[3];
    /**
     * Plane 0 holds per-branch x, y and a value appendPath uses as a length minus one; plane 1
     * holds bestGrid coordinates to restore, with a negative first value meaning no entry.
     */
    private byte[][][] branchRecords = new byte[2][3][10];
    /**
     * Saved bestGrid values, written back after a search at the coordinates in branchRecords plane
     * 1 with the same index.
     */
    private byte[] bestValues = new byte[10];
    private byte stepBlocked;
    private byte prevStepBlocked;
    private byte direction;
    private byte dirIndex;
    private byte branchCount;
    private byte[] delta = new byte[2];
    /**
     * Parallel arrays: slot i of each array describes the same shot, and initTables sets shotStart
     * and shotCount to zero.
     */
    byte[] shotTileX = new byte[400];
    byte[] shotTileY = new byte[400];
    byte[] shotOffsetX = new byte[400];
    byte[] shotOffsetY = new byte[400];
    byte[] shotSource = new byte[400];
    byte[] shotTarget = new byte[400];
    byte[] shotTargetTag = new byte[400];
    byte[] shotStepX = new byte[400];
    byte[] shotStepY = new byte[400];
    byte[] shotDirection = new byte[400];
    byte[] shotAge = new byte[400];
    byte[] shotLifetime = new byte[400];
    byte[] shotExtra = new byte[400];
    byte[] shotType = new byte[400];
    /**
     * initTables zeroes all four entries of both planes for every one of the 400 slots.
     */
    byte[][][] shotTrail = new byte[2][4][400];
    int shotStart;
    int shotCount;
    byte[] itemType = new byte[60];
    byte[] itemCount = new byte[60];
    byte[] freeSlots = new byte[60];
    private byte[] buildingArmor = new byte[2];
    private byte[] primaryGain = new byte[2];
    /**
     * Three entries per side, so side s uses indices 3s to 3s+2; initTables sets each to 10.
     */
    byte[] levelFactor = new byte[6];
    private byte[] baseIncome = new byte[2];
    byte[] rightSlots = new byte[2];
    private byte[] killGainPercent = new byte[2];
    byte[] costTable = new byte[14];
    byte[] lookupTable;
    byte[] tableV;
    /**
     * Set by initTables to six table bytes for the current level, packed with the lowest byte
     * first.
     */
    long lastStamp;
    long flagMask;
    long researchMask;
    private int counterU;
    byte attackFlag;
    byte phaseH;
    byte baseStrength;
    byte bonusStrength;
    private int cooldown;
    private byte revealTimer;
    private byte revealX;
    private byte revealY;
    private byte revealRadius;
    private int side;
    private int cell;
    private int index;
    private int bestCost;
    private int bestScore;
    byte viewRows;
    /**
     * Static, so resetFields in any instance resets it for every instance.
     */
    static byte blockType;
    /**
     * Allocated by resetFields as two planes (x steps, then y steps) of 101 cells with 50 step
     * slots each; appendPath writes the main path here.
     */
    private byte[][][] history;
    boolean[] dirty = new boolean[3];
    byte[][][] levelTable = new byte[2][3][21];
    byte[][] hazardRegions = new byte[3][41];
    byte[][] resourceRegions = new byte[3][41];
    byte[] structureListIndex = new byte[3];
    byte[][] structureLists;
    byte[][] watchRegions = new byte[3][9];
    boolean[] activeSides = new boolean[3];
    boolean[] activeFlags = new boolean[3];
    private boolean paused;
    private byte hazardCount;
    byte[][] commands = new byte[6][100];
    int commandCount;
    byte leftDelay;
    byte modeS;
    byte modeT;
    int scriptPc;
    int countD;
    int countE;
    byte[][] pendingLevels = new byte[2][3];
    byte[] activeQueue = new byte[3];
    int[] actionTimes = new int[3];
    int[] distE = new int[3];
    int[] actionStamps = new int[3];
    byte[][] qTable = new byte[3][100];
    byte[][] rTable = new byte[3][11];
    byte[] rangeCounts = new byte[3];
    byte battleFlag;
    byte[] sideEnabled = new byte[3];
    byte[][] rallyRoute = new byte[3][10];
    byte alertFlag;
    byte destX1;
    byte destY1;
    byte destX2;
    byte destY2;
    byte phase;
    int phaseTimer;
    Random random;
    private byte[] deathDelayRange = new byte[]{16, 10, 10, 3, 2};
    private byte[] effectRanges = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] shotEffectIndex = new byte[]{
            14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14,
            10, 12, 13, 9, 11, 13, 9, 11, 14, 10, 12, 3, 9, 3, 2, 2,
            2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2,
            2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0,
            0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12
    };
    private byte[] rubbleEffect = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    private byte[] blastEffect = new byte[]{1, 4, 0};
    private short[] deathDelayBase = new short[]{231, 249, 249, 259, 247};
    private byte deferredFlag;
    private byte[][][] weightTable = new byte[5][8][8];
    private byte[][] paramTable = new byte[5][50];
    private int loopIndex;
    private int counterH, counterI, counterJ, counterK, counterL, counterM, counterN;
    /**
     * hitGoal[k] pairs with the side path in buffer pathIndex[k+1]; appendPath sets one entry only
     * for the span of its mergePaths(false) call.
     */
    private boolean[] hitGoal = new boolean[3];
    private int counterO;
    private int candDistance;
    private int curDistance;
    /**
     * Encodes a probe index: the low bit selects side path 1 or 2, and the rest shifted right by
     * one is the step, so 7 means step 3 of pathIndex[2]; -1 means no nearer step.
     */
    private int bestIndex;
    private int searchLimit;
    /**
     * Waypoints from findWaypoints, with x in row 0 and y in row 1; slot 0 always holds the start
     * point.
     */
    private byte[][] coordBuf = new byte[2][50];
    private byte candidateCount;
    private byte totalScore;
    private byte candidateIndex;
    /**
     * When true, appendPath adds each positive path length to tempCost before clamping it to the
     * history row.
     */
    private boolean checkBounds = true;
    private byte tempCost;
    private int cellX;
    private int cellY;
    private int nextSide;
    private int sumW;
    private int sumX;
    int scanLevel;
    private int thresholdZ;
    private int sumAA;
    private int sumAB, sumAC, sumAD, sumAE, sumAF, levelAG, levelAH, levelAI, levelAJ, levelAK;
    private int targetX;
    private int targetY;
    private int bestTarget;
    private int dirIndex2;
    private int levelAP, levelAQ, levelAR, levelAS;
    short[][] unitAnimations = new short[][]{
            {142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
            {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24},
            {107, 99, 107, 115}, {40, 32, 40}, {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222},
            {117, 117, 117, 116}, {66, 66, 66, 65}, {40, 32, 40}, {8, 0, 8}
    };
    short[] decalSpriteBase = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    GameState state;
    PlayerState canvas;
    short[][] sideTable;
    private byte[] tables;
    private short[] offsets;
    private short[] ranges;
    private short[] indexTable;
    private short[][] board;
    private byte[][] byteMatrixV;
    private byte[] byteArrayAG;
    private byte[][] decals;
    private byte[] unitData;
    short[][] counts;
    private byte[][] unitGroups, effectSlots, byteMatrixZ, unitStats, weaponStats;

    /**
     * Zeroes the scalar state, allocates history, structureLists, lookupTable and tableV afresh,
     * and creates an unseeded Random; initTables replaces it with a seeded one when seedMode is
     * negative.
     */
    private void resetFields() {
        random = new Random();
        width = 0;
        height = 0;
        viewX = 0;
        viewY = 0;
        viewRows = 16;
        blockType = 1;
        history = new byte[2][101][50];
        structureLists = new byte[3][51];
        lookupTable = new byte[20];
        tableV = new byte[15];
        deferredFlag = 0;
        stepBlocked = 0;
        prevStepBlocked = 0;
        direction = 0;
        dirIndex = 0;
        branchCount = 0;
        shotStart = 0;
        shotCount = 0;
        lastStamp = 0L;
        flagMask = 0L;
        researchMask = 0L;
        counterU = 0;
        attackFlag = 0;
        phaseH = 0;
        baseStrength = 0;
        bonusStrength = 0;
        cooldown = 0;
        revealTimer = 0;
        revealX = 0;
        revealY = 0;
        revealRadius = 0;
        side = 0;
        cell = 0;
        index = 0;
        bestCost = 0;
        bestScore = 0;
        paused = false;
        hazardCount = 0;
        commandCount = 0;
        leftDelay = 0;
        modeS = 0;
        modeT = 0;
        scriptPc = 0;
        countD = 0;
        countE = 0;
        battleFlag = 0;
        alertFlag = 0;
    }

    /**
     * resetFields runs first, then the arrays are bound to GameState's arrays as references, not
     * copies; canvas is not set here and must be assigned before initTables, which reads
     * canvas.level.
     */
    public BitstreamDecoder(GameState state) {
        this.state = state;
        resetFields();
        sideTable = this.state.sideData;
        tables = this.state.tableData;
        offsets = this.state.offsetData;
        ranges = this.state.rangeData;
        indexTable = this.state.indexData;
        unitData = this.state.unitStore;
        counts = this.state.countsData;
        unitGroups = this.state.matrixX;
        effectSlots = this.state.matrixY;
        byteMatrixZ = this.state.matrixZ;
        unitStats = this.state.matrixA;
        weaponStats = this.state.matrixB;
        board = this.state.boardData;
        byteMatrixV = this.state.matrixV;
        byteArrayAG = this.state.byteArrayData;
        decals = this.state.matrixW;
    }

    /**
     * An exception ends the method silently at that point, so later steps are skipped; for
     * example, a null canvas stops it before lastStamp and everything after it are set.
     */
    final void initTables() {
        try {
            // unitData slots 5455 to 5554 are cleared, then the loop below clears entries 1 to 100
            // of the rows starting at 1616, 0, 101, 202 and 303; entry 0 of each of the last four
            // rows is left untouched.
            for (loopIndex = 1; loopIndex <= 100; ++loopIndex) {
                unitData[5454 + loopIndex] = 0;
            }

            for (loopIndex = 1; loopIndex <= 100; ++loopIndex) {
                unitData[1616 + loopIndex] = 0;
                unitData[0 + loopIndex] = 0;
                unitData[101 + loopIndex] = 0;
                unitData[202 + loopIndex] = 0;
                unitData[303 + loopIndex] = 0;
            }

            for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                for (counterH = 0; counterH < 10; ++counterH) {
                    counts[loopIndex][counterH] = 0;
                }
            }

            for (loopIndex = 0; loopIndex <= 4; ++loopIndex) {
                unitGroups[loopIndex][50] = 0;
            }

            shotCount = 0;
            shotStart = 0;

            for (loopIndex = 0; loopIndex < 400; ++loopIndex) {
                shotTarget[loopIndex] = 0;

                for (counterH = 0; counterH < 4; ++counterH) {
                    shotTrail[0][counterH][loopIndex] = shotTrail[1][counterH][loopIndex] = 0;
                }
            }

            // Fills the first ten entries of each of the 18 sideTable rows with -1.
            for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
                for (counterH = 0; counterH < 18; ++counterH) {
                    sideTable[counterH][loopIndex] = -1;
                }
            }

            for (loopIndex = 0; loopIndex < 50; ++loopIndex) {
                effectSlots[1][loopIndex] = effectSlots[6][loopIndex] = -1;
            }

            for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
                for (counterH = 0; counterH < 18; ++counterH) {
                    byteMatrixZ[counterH][loopIndex] = -1;
                }
            }

            for (loopIndex = 0; loopIndex < 90; ++loopIndex) {
                decals[4][loopIndex] = -1;
            }

            // Fills the whole 128x128 byteMatrixV with -1; this happens before rebuildSpatialGrid
            // is called.
            for (loopIndex = 0; loopIndex < 128; ++loopIndex) {
                for (counterH = 0; counterH < 128; ++counterH) {
                    byteMatrixV[counterH][loopIndex] = -1;
                }
            }

            this.rebuildSpatialGrid();

            for (loopIndex = 0; loopIndex < 4; ++loopIndex) {
                for (counterH = 0; counterH < 128; ++counterH) {
                    // Stages 0 and 1 clear both score grids, stage 2 the sight plane. Stage 3 and
                    // above touch neither.
                    if (this.state.stage < 2) {
                        this.state.scoreGrid[0][0][loopIndex][counterH] = this.state.scoreGrid[1][0][loopIndex][counterH] = 0;
                    } else if (this.state.stage < 3) {
                        this.state.sightPlane[loopIndex][counterH] = 0;
                    }
                }
            }

            // The same stage test as the score-grid clearing above selects when deferredFlag is
            // raised.
            if (this.state.stage < 2) {
                this.deferredFlag = 1;
            }

            // Rows of 19 bytes for five unit kinds come from offsets entries 27 to 31; the loop
            // below reads rows of 25 bytes for three weapon kinds from entries 35 to 37.
            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                for (counterH = 0; counterH < 19; ++counterH) {
                    unitStats[loopIndex][counterH] = this.tables[this.offsets[27 + loopIndex] + counterH];
                }
            }

            for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                for (counterH = 0; counterH < 25; ++counterH) {
                    weaponStats[loopIndex][counterH] = this.tables[this.offsets[35 + loopIndex] + counterH];
                }
            }

            // Each of the two sides gets the same starting values; only regenIntervals differs per
            // side, because it is read from the table.
            for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                this.state.lanes[loopIndex] = 2;
                this.primaryGain[loopIndex] = 6;
                this.buildingArmor[loopIndex] = 8;
                this.levelFactor[loopIndex * 3]= this.levelFactor[loopIndex * 3 + 1]= this.levelFactor[loopIndex * 3 + 2] = 10;
                this.baseIncome[loopIndex] = 100;
                this.rightSlots[loopIndex] = 10;
                this.killGainPercent[loopIndex] = 20;

                for (counterH = 0; counterH < 2; ++counterH) {
                    // Four consecutive table bytes form the 2x2 regenIntervals table in row-major order.
                    this.regenIntervals[loopIndex][counterH] = this.tables[this.offsets[16] + (loopIndex << 1) + counterH];
                }
            }

            for (loopIndex = 0; loopIndex < 60; ++loopIndex) {
                this.freeSlots[loopIndex] = 0;
            }

            this.researchMask = 0L;
            this.lastStamp = 0L;

            // pack six table bytes per level into 48-bit values, lowest byte first
            for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
                // A level above 7 reads row 7, so each table holds eight rows of six bytes; level
                // 2 reads bytes 12 to 17, and byte k fills bits 8k to 8k+7, with the & 255 keeping
                // negative bytes from sign-extending over higher bytes.
                this.lastStamp |= (long)(this.tables[this.offsets[127] + 6 * Math.min(this.canvas.level, 7) + loopIndex] & 255) << (loopIndex << 3);
                this.researchMask |= (long)(this.tables[this.offsets[128] + 6 * Math.min(this.canvas.level, 7) + loopIndex] & 255) << (loopIndex << 3);
            }

            this.flagMask = 276740848984509L;
            // tables is the same array as state.tableData, so this write changes GameState's table
            // itself.
            this.tables[this.offsets[52] + 10] = -1;
            this.counterU = -1;

            // Copies the byte range from offsets[92] up to offsets[93]; each range must fit its
            // target, which is 14 bytes for costTable, 20 for lookupTable and 15 for tableV.
            for (loopIndex = this.offsets[92]; loopIndex < this.offsets[93]; ++loopIndex) {
                this.costTable[loopIndex - this.offsets[92]] = this.tables[loopIndex];
            }

            for (loopIndex = this.offsets[93]; loopIndex < this.offsets[94]; ++loopIndex) {
                this.lookupTable[loopIndex - this.offsets[93]] = this.tables[loopIndex];
            }

            for (loopIndex = this.offsets[65]; loopIndex < this.offsets[66]; ++loopIndex) {
                this.tableV[loopIndex - this.offsets[65]] = this.tables[loopIndex];
            }

            // Remaps values in the shared table in place; a second call makes no further change,
            // since neither 17 nor 18 is remapped.
            for (loopIndex = this.offsets[118]; loopIndex < this.offsets[119]; ++loopIndex) {
                if (this.tables[loopIndex] == 11) {
                    this.tables[loopIndex] = 17;
                }

                if (this.tables[loopIndex] == 7) {
                    this.tables[loopIndex] = 18;
                }
            }

            this.attackFlag = 0;
            this.phaseH = 0;
            this.baseStrength = 10;
            this.bonusStrength = 10;
            this.cooldown = -1;
            this.revealTimer = -1;
            this.countE = 0;
            this.countD = 0;
            this.scriptPc = 0;
            this.modeS = (byte) -1;
            this.leftDelay = (byte) -1;

            for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
                this.dirty[loopIndex] = false;
                this.pendingLevels[0][loopIndex] = this.pendingLevels[1][loopIndex] = -1;
                this.activeQueue[loopIndex] = -1;
                this.structureListIndex[loopIndex] = 0;
                this.activeSides[loopIndex] = false;
                this.activeFlags[loopIndex] = false;

                // Entries 0 to 8 of each rallyRoute row become -1 and entry 9 becomes 0.
                for (counterH = 0; counterH <= 8; ++counterH) {
                    this.rallyRoute[loopIndex][counterH] = -1;
                }

                this.rallyRoute[loopIndex][9] = 0;
                this.sideEnabled[loopIndex] = 0;
                this.distE[loopIndex] = 0;
            }

            this.hazardCount = 1;
            this.paused = false;
            this.battleFlag = 0;
            this.alertFlag = 0;
            this.phase = -1;
            this.phaseTimer = 0;
            this.state.pendingCount = 0;
            // With a negative seedMode, state.seed makes the random sequence repeat from run to
            // run.
            if (this.state.seedMode < 0) {
                this.random = new Random(this.state.seed);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the path length, clamped so that historyOffset plus the length never exceeds 50, the
     * width of a history row. With offset 45 and a length of 8, the result is 5 and slots 45..49
     * are written. Note that the parameter order is y before x, but tracePaths takes x before y.
     */
    private byte appendPath(int y0, int x0, int y1, int x1, int historyOffset) {
        try {
            // Arguments go back to x-before-y order here.
            this.tracePaths(x0, y0, x1, y1);

            // loopIndex is a field that searchNearest reads as the current branch, so it must not
            // be reused by anything the loop calls.
            for (loopIndex = 0; loopIndex < this.branchCount; ++loopIndex) {
                expandPath();
                if (this.hitGoal[0] || this.hitGoal[1]) {
                    this.mergePaths(true);
                    // Once the main path plus historyOffset fills the 50-slot row, no further
                    // branches are expanded.
                    if (this.pathLengths[this.pathIndex[0]] + historyOffset >= 50) {
                        break;
                    }
                    continue;
                }

                this.searchNearest();
                if (this.bestIndex < 0) {
                    // With no nearer side-path step, the main path is cut to one more than the
                    // branch record's third value.
                    this.pathLengths[this.pathIndex[0]] = (byte) (this.branchRecords[0][2][loopIndex] + 1);
                } else {
                    // bestIndex 5 gives buffer pathIndex[2] a length of 3 (steps 0 to 2), and
                    // hitGoal[1] is raised so that mergePaths sees that side as reached.
                    this.pathLengths[this.pathIndex[(this.bestIndex & 1) + 1]] = (byte) ((this.bestIndex >> 1) + 1);
                    this.hitGoal[this.bestIndex & 1] = true;
                    this.mergePaths(false);
                    this.hitGoal[this.bestIndex & 1] = false;
                }
                break;
            }

            // Writes each saved bestValues entry back to bestGrid, indexed by the second then the
            // first coordinate in branchRecords plane 1; records with a negative first coordinate
            // are skipped.
            for (this.counterO = 0; this.counterO < this.branchCount; ++this.counterO) {
                if (this.branchRecords[1][0][this.counterO] >= 0) {
                    this.state.bestGrid[this.branchRecords[1][1][this.counterO]][this.branchRecords[1][0][this.counterO]] = this.bestValues[this.counterO];
                }
            }

            // tempCost therefore counts the full length, not the clamped one.
            if (this.checkBounds && this.pathLengths[this.pathIndex[0]] > 0) {
                this.tempCost = (byte) (this.tempCost + this.pathLengths[this.pathIndex[0]]);
            }

            if (this.pathLengths[this.pathIndex[0]] + historyOffset >= 50) {
                this.pathLengths[this.pathIndex[0]] = (byte) (50 - historyOffset);
            }

            // Copies the main path's x and y steps into this cell's history rows starting at
            // historyOffset.
            for (loopIndex = 0; loopIndex < this.pathLengths[this.pathIndex[0]]; ++loopIndex) {
                this.history[0][this.cell][loopIndex + historyOffset] = this.pathSteps[this.pathIndex[0]][0][loopIndex];
                this.history[1][this.cell][loopIndex + historyOffset] = this.pathSteps[this.pathIndex[0]][1][loopIndex];
            }

            // Both per-cell unitData entries are cleared whenever a path is appended.
            this.unitData[1010 + this.cell] = 0;
            this.unitData[1313 + this.cell] = 0;
        } catch (Exception e) {
        }

        return this.pathLengths[this.pathIndex[0]];
    }

    /**
     * Fills coordBuf with the start point, one waypoint per branch handled and then the end point,
     * and returns the index of the last point written, so a result of 2 means slots 0 to 2 are
     * filled; like appendPath, it takes y before x. If a branch reaches neither goal, the nearest
     * point becomes the last waypoint, and the method returns early without appending (x1, y1).
     */
    private byte findWaypoints(int y0, int x0, int y1, int x1) {
        try {
            this.coordBuf[0][0] = (byte) x0;
            this.coordBuf[1][0] = (byte) y0;
            counterJ = 1;
            tracePaths(x0, y0, x1, y1);

            // counterJ moves in step with the branch loop, so each branch handled adds exactly one
            // waypoint.
            for (loopIndex = 0; loopIndex < branchCount; ++loopIndex, ++counterJ) {
                expandPath();
                if (!hitGoal[0] && !hitGoal[1]) {
                    searchNearest();
                    coordBuf[0][counterJ] = bestIndex < 0
                            ? branchRecords[0][0][loopIndex]
                            : pathSteps[pathIndex[(bestIndex & 1) + 1]][0][bestIndex >> 1];

                    coordBuf[1][counterJ] = bestIndex < 0
                            ? branchRecords[0][1][loopIndex]
                            : pathSteps[pathIndex[(bestIndex & 1) + 1]][1][bestIndex >> 1];

                    for (counterO = 0; counterO < branchCount; ++counterO) {
                        if (branchRecords[1][0][counterO] >= 0) {
                            state.bestGrid[branchRecords[1][1][counterO]][branchRecords[1][0][counterO]] = bestValues[counterO];
                        }
                    }

                    return (byte) counterJ;
                }

                // Parsed as (hitGoal[0] && shorter path 1) || !hitGoal[1]; with both goals hit and
                // lengths 6 and 10, side path 1 is chosen and its step 3 becomes the waypoint.
                counterH = hitGoal[0] && pathLengths[pathIndex[1]] < pathLengths[pathIndex[2]] || !hitGoal[1] ? 1 : 2;

                coordBuf[0][counterJ] = pathSteps[pathIndex[counterH]][0][pathLengths[pathIndex[counterH]] / 2];
                coordBuf[1][counterJ] = pathSteps[pathIndex[counterH]][1][pathLengths[pathIndex[counterH]] / 2];
                // Jumps the branch loop to the chosen buffer's pathCost plus one (after the loop's
                // increment), instead of to the next branch.
                loopIndex = pathCost[pathIndex[counterH]];
            }

            // Reached only when every branch handled hit a goal, so the end point closes the list.
            curDistance = 0;
            coordBuf[0][counterJ] = (byte) x1;
            coordBuf[1][counterJ] = (byte) y1;

            // Restores the saved bestGrid cells on this path too, as the early return does.
            for (counterO = 0; counterO < branchCount; ++counterO) {
                if (branchRecords[1][0][counterO] >= 0) {
                    state.bestGrid[branchRecords[1][1][counterO]][branchRecords[1][0][counterO]] = bestValues[counterO];
                }
            }
        } catch (Exception e) {
        }

        return (byte) counterJ;
    }

    /**
     * Takes the squared distance from the unit at (unitData[1717+cell], unitData[1818+cell]) to
     * the branch point chosen by loopIndex; for a unit at (13,8) and a branch at (10,4) this is
     * 9+16=25. Only when this exceeds bestCost does it probe the side paths for a closer step. It
     * leaves the choice in bestIndex and the matching distance in curDistance.
     */
    private void searchNearest() {
    	curDistance = (unitData[1717 + cell] - branchRecords[0][0][loopIndex])
                * (unitData[1717 + cell] - branchRecords[0][0][loopIndex])
                + (unitData[1818 + cell] - branchRecords[0][1][loopIndex])
                * (unitData[1818 + cell] - branchRecords[0][1][loopIndex]);

    	bestIndex = -1;
        if (curDistance > bestCost) {
        	// Probes up to twice the longer side path's length (a tie takes path 2); even indices
        	// probe pathIndex[1], odd ones probe pathIndex[2], each at step counterO>>1.
        	searchLimit = pathLengths[pathIndex[pathLengths[pathIndex[1]] > pathLengths[pathIndex[2]] ? 1 : 2]] << 1;

            for (counterO = 0; counterO < searchLimit; ++counterO) {
                // Skips probes past the end of the shorter path.
                if (pathLengths[pathIndex[(counterO & 1) + 1]] > counterO >> 1) {
                	candDistance = (unitData[1717 + cell] - pathSteps[pathIndex[(counterO & 1) + 1]][0][counterO >> 1])
                            * (unitData[1717 + cell] - pathSteps[pathIndex[(counterO & 1) + 1]][0][counterO >> 1])
                            + (unitData[1818 + cell] - pathSteps[pathIndex[(counterO & 1) + 1]][1][counterO >> 1])
                            * (unitData[1818 + cell] - pathSteps[pathIndex[(counterO & 1) + 1]][1][counterO >> 1]);

                    if (candDistance < curDistance) {
                    	curDistance = candDistance;
                    	bestIndex = counterO;
                        // The shift binds before the comparison, so the search stops at the first
                        // closer step whose influence divided by 8 is at most bestCost; otherwise
                        // it keeps the closest step seen.
                        if (this.lookupInfluence(
                                pathSteps[pathIndex[(counterO & 1) + 1]][0][counterO >> 1],
                                pathSteps[pathIndex[(counterO & 1) + 1]][1][counterO >> 1]
                        ) >> 3 <= bestCost) {
                            break;
                        }
                    }
                }
            }
        }
    }
}
