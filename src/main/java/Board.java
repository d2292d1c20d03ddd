/*
 * Runs the match simulation for both sides on fixed-size arrays, most of them shared with
 * GameCanvas. Each unit or building attribute is a 101-entry block of cellData indexed by slot
 * (1-50 side 0, 51-100 side 1), and cellMap names each cell's occupant: a unit slot, a negative
 * building slot, or a larger map-object value. tick runs one step: every tenth tick it executes
 * due script commands and AI upkeep, then it moves, aims and fires each living unit, and
 * updateTick finishes with buildings, projectiles, effects and the score counter. Board never
 * assigns screen and reset reads it, so screen must be set first.
 */
import java.util.Random;

public final class Board {
    private static boolean sentinelFlagA = false;
    private static boolean paused = false;
    private static boolean debugMode = false;
    private static boolean paused2 = false;

    private byte[][] cellLinks;
    private int blastType;
    private static int maxGain = 128;
    private static int midValue = 128;
    private static byte cellWidthScale = 30;
    private static byte cellHeightScale = 20;
    private static byte maxCount = 15;
    private static byte cursorLimit = 10;
    //Map width and height
    byte width;
    byte height;
    //Grid's top left corner x,y coordinates
    byte viewX;
    byte viewY;
    private static byte lspOrderLimit = 15;
    private static byte lspOrderLimitHalf = 15;

    private static short CELL_LIMIT = 400;
    //Linked lists and cell arrays
    short[] shotNext = new short[400];
    private static byte CELL_EMPTY = 0;
    private static byte CELL_SHIP = 1;
    private static byte CELL_HIT = 2;
    private static byte CELL_MISS = 3;
    private static byte CELL_SUNK = 4;
    private static byte ACTION_BUILD = 31;
    private static byte ACTION_REPAIR = 15;
    private static byte ACTION_TRAIN = 5;
    private static byte ACTION_SCOUT = 21;
    private static byte ACTION_GATHER = 6;

    private static byte modeSeven = 7;
    private static byte bitRateIndexD = 15;
    private static byte modeEight = 8;
    private static byte modeNine = 9;
    private static byte modeTen = 10;
    private static byte modeEleven = 11;
    private static byte modeTwelve = 12;
    private static byte modeThirteen = 13;
    private static byte modeFourteen = 14;
    private static byte modeFifteen = 15;
    private static byte modeSixteen = 16;
    private static byte modeSeventeen = 17;
    private static byte modeNineteen = 19;
    private static byte modeTwenty = 20;
    private static byte modeTwentyThree = 23;
    private static byte modeTwentyFive = 25;
    private static byte modeTwentySeven = 27;
    private static byte modeTwentyEight = 28;
    private static byte modeTwentyNine = 29;
    private static byte modeThirty = 30;
    private static byte modeThirtyOne = 31;
    private static byte modeThirtyTwo = 32;
    private static byte modeThirtyThree = 33;
    private static byte modeThirtyFour = 34;
    private static byte modeThirtyFive = 35;
    private static byte modeThirtySix = 36;
    private static byte modeThirtySeven = 37;
    private static byte modeThirtyEight = 38;
    private static byte modeThirtyNine = 39;
    private static byte modeForty = 40;
    private static byte modeFortyOne = 41;
    private static byte modeFortyTwo = 42;
    private static byte modeFortyThree = 43;
    private static byte modeFortyFive = 45;
    private static byte modeFortySix = 46;
    private static byte modeFortySeven = 47;
    private static byte modeFortyEight = 48;
    private static byte modeFortyNine = 49;
    private static byte modeFifty = 50;
    private static byte modeFiftyOne = 51;
    private static byte modeFiftyTwo = 52;
    private static byte modeFiftyThree = 53;
    private static byte modeFiftyFour = 54;
    private static byte modeFiftyFive = 55;
    private static byte modeFiftySix = 56;
    private static byte modeFiftySeven = 57;
    private static byte modeFiftyEight = 58;
    private static byte modeFiftyNine = 59;
    private static byte modeSixty = 60;
    private static byte modeSixtyOne = 61;
    private static byte modeSixtyTwo = 62;
    private static byte modeSixtyThree = 63;
    private static byte modeSixtyFour = 64;
    private static byte modeSixtyFive = 65;
    private static byte modeSixtySix = 66;
    private static byte modeSixtySeven = 67;
    private static byte modeSixtyEight = 68;
    private static byte modeSixtyNine = 69;
    private static byte modeSeventy = 70;
    private static byte modeSeventyOne = 71;
    private static byte modeSeventyTwo = 72;
    private static byte modeSeventyThree = 73;
    private static byte modeSeventyFour = 74;
    private static byte modeSeventyFive = 75;
    private static byte modeSeventySix = 76;
    private static byte modeSeventySeven = 77;
    private static byte modeSeventyEight = 78;
    private static byte modeSeventyNine = 79;
    private static byte modeEighty = 80;
    private static byte modeEightyOne = 81;
    private static byte modeEightyTwo = 82;
    private static byte modeEightyThree = 83;
    private static byte modeEightyFour = 84;
    private static byte modeEightyFive = 85;
    private static byte modeEightySix = 86;
    private static byte modeEightySeven = 87;
    private static byte modeEightyEight = 88;
    private static byte modeEightyNine = 89;
    private static byte modeNinety = 90;
    private static byte modeNinetyOne = 91;
    private static byte modeNinetyTwo = 92;
    private static byte modeNinetyThree = 93;
    private static byte modeNinetyFour = 94;
    private static byte modeNinetyFive = 95;
    private static byte modeNinetySix = 96;
    private static byte modeNinetySeven = 97;
    private static byte modeNinetyEight = 98;
    private static byte modeNinetyNine = 99;
    private static byte modeHundred = 100;
    private static byte modeHundredOne = 101;
    private static byte modeHundredTwo = 102;
    private static byte modeHundredThree = 103;
    private static byte modeHundredFour = 104;
    private static byte modeHundredFive = 105;
    private static byte modeHundredSix = 106;
    private static byte modeHundredSeven = 107;
    private static byte modeHundredEight = 108;
    private static byte modeHundredNine = 109;
    private static byte modeHundredTen = 110;
    private static byte modeHundredEleven = 111;
    private static byte modeHundredTwelve = 112;
    private static byte modeHundredThirteen = 113;
    private static byte modeHundredFourteen = 114;
    private static byte modeHundredFifteen = 115;
    private static byte modeHundredSixteen = 116;
    private static byte modeHundredSeventeen = 117;
    private static byte modeHundredEighteen = 118;
    private static byte modeHundredNineteen = 119;
    private static byte modeHundredTwenty = 120;
    private static byte modeHundredTwentyOne = 121;
    private static byte modeHundredTwentyTwo = 122;
    private static byte modeHundredTwentyThree = 123;
    private static byte modeHundredTwentyFour = 124;
    private static byte modeHundredTwentyFive = 125;
    private static byte modeHundredTwentySix = 126;
    private static byte modeHundredTwentySeven = 127;
    private static short BASE_ONE = 128;
    private static short BASE_TWO = 129;
    private static short BASE_THREE = 130;
    private static short BASE_FOUR = 131;
    private static short BASE_FIVE = 132;
    private static short BASE_SIX = 133;
    private static short LIMIT_A = 134;
    private static short LIMIT_B = 135;
    private static short LIMIT_C = 139;
    private static short codebookOffsetO = 140;
    private static short codebookOffsetP = 141;
    private static short PHASE_START = 142;
    private static short PHASE_ZERO = 143;
    private static short PHASE_ONE = 144;
    private static short PHASE_TWO = 145;
    private static short codebookOffsetT = 146;

    private static short cellWidthScaleAlt = 157;

    private static short subframeOffsetSeven = 157;
    private static short subframeOffsetEight = 158;
    private static short subframeOffsetNine = 159;
    private static byte subframeSizeZero = 0;
    private static byte subframeSizeTwo = 2;
    private static byte subframeSizeThree = 3;
    private static byte subframeSizeFour = 4;
    private static byte subframeSizeFive = 5;
    private static byte subframeSizeSix = 6;
    private static byte subframeSizeSeven = 7;
    private static byte subframeSizeEight = 8;
    private static byte subframeSizeNine = 9;

    private static byte pitchModeZero = 0;
    private static byte pitchModeOne = 1;

    private static byte lspModeZero = 0;
    private static byte lspModeOne = 1;
    private static byte lspModeTwo = 2;
    private static byte lspModeThree = 3;
    private static byte lspModeTen = 10;

    private static byte gainModeZero = 0;
    private static byte gainModeOne = 1;
    private static byte gainModeTwo = 2;
    private static byte gainModeThree = 3;
    private static byte gainModeFour = 4;
    private static byte gainModeFive = 5;
    private static byte gainModeSix = 6;
    private static byte gainModeSeven = 7;
    private static byte gainModeEight = 8;
    private static byte gainModeNine = 9;
    private static byte gainModeTen = 10;
    private static byte gainModeEleven = 11;
    private static byte gainModeTwelve = 12;
    private static byte gainModeThirteen = 13;
    private static byte gainModeFourteen = 14;
    private static byte gainModeFifteen = 15;
    private static byte gainModeSixteen = 16;
    private static byte gainModeSeventeen = 17;
    private static byte gainModeEighteen = 18;
    private static byte gainModeFourteenAlt = 14;

    private static int pulseLimit = 16256;
    private static int pulseBoundA = 16447;
    private static int pulseSpan = 114688;
    private static int pulseBoundB = 16447;
    private static int pulseBits = 15;
    private static int pulseUnit = 65536;

    /**
     * Two heal periods in ticks per side. tick adds one health point when score modulo the period
     * equals the slot modulo it, and the type's bit in 0x403f picks column 0 or 1. reset loads
     * them from table 16 and some effects divide them by 3. Example: period 6 heals slot 13 on
     * ticks 1, 7, 13 and so on.
     */
    private byte[][] healPeriods = new byte[2][2];
    private static byte excitationGainScale = 10;
    /**
     * Current cells of the three straight traces as x, y pairs: 0-1 and 2-3 for the two dog-leg
     * traces, 4-5 for the evenly mixed one. extendPaths reuses the pair of whichever slot it is
     * tracing.
     */
    private byte[] tracePoints = new byte[6];

    // branch index at which path tracing resumes for each buffer slot
    private byte[] countA = new byte[3];
    // number of cells stored in each buffer slot
    private byte[] lengthA = new byte[3];
    // per slot: x coordinates in [0], y coordinates in [1]
    private byte[][][] bufA = new byte[3][2][96];
    // maps a logical buffer to its slot in lengthA and bufA
    private byte[] slotOrder = new byte[3];
    /**
     * Up to 10 obstacles met on the chosen trace. [0] holds the last free cell before each blocked
     * run (x, y and its index in the trace, -1 for the start) and [1] the first free cell after it
     * (x, y, index); [1][0] stays -1 while no exit was found.
     */
    private byte[][][] branchPoints = new byte[2][3][10];
    /**
     * collisionMap value each branch exit cell held before tracePath marked it; every planner
     * restores these before it returns.
     */
    private byte[] branchSaved = new byte[10];

    private byte cellBlocked;
    private byte prevBlocked;
    private static byte pitchDeltaA = 5;
    private static byte pitchDeltaB = 5;
    /**
     * Octant code of the current trace vector: +4 when dx > 0, +2 when dy > 0, +1 when |dx| >
     * |dy|. Multiplied by four it selects two step pairs in table 0.
     */
    private byte directionCode;
    private byte followDir;
    private byte branchCount;

    /**
     * Step counts of the current trace: deltas[0] = |major| - |minor| uses the first step pair,
     * deltas[1] = |minor| the second. Example: dx 5 and dy 2 give 3 and 2, so every trace is 5
     * cells long.
     */
    private byte[] deltas = new byte[2];

    /**
     * Projectile ring buffer of 400 slots holding shotCount live entries from shotHead on.
     * addEntry appends, refresh moves and resolves entries and releases finished ones at the head,
     * and flush links the visible ones into shotHeads. shooters holds the firing slot, negative
     * for a building.
     */
    byte[] shooters = new byte[400];
    /**
     * Target of each entry: a unit slot, a negative building slot, or above 100 a map target. 0
     * marks a free or finished entry, which refresh and flush skip.
     */
    byte[] shotTargets = new byte[400];

    /**
     * Spawn serial of the target when the entry was fired; damage applies only while the target
     * still carries that serial, so a slot reused by a newly spawned unit or building is not hit.
     */
    byte[] targetSerials = new byte[400];

    /**
     * Pixels moved per tick; refresh adds them to endXs and endYs and carries whole cells into
     * cellX and cellY.
     */
    byte[] stepXs = new byte[400];
    byte[] stepYs = new byte[400];
    byte[] cellFlags = new byte[400];
    byte[] cellOwner = new byte[400];
    byte[] cellTarget = new byte[400];
    byte[] cellCounter = new byte[400];

    /**
     * Sprite direction chosen by quantizeRatio from the flight vector when the entry was added.
     */
    byte[] frames = new byte[400];
    /**
     * Ticks since launch; the entry is resolved once this exceeds cellLimit.
     */
    byte[] cellTimer = new byte[400];
    byte[] cellLimit = new byte[400];
    byte[] arcHeights = new byte[400];
    /**
     * Weapon kind of the entry, the column used in adjustedValues and in tables 38, 39, 47 and 48.
     * Kind 10 moves only on step refreshes and only during its first six ticks.
     */
    byte[] cellKind = new byte[400];
    byte[] spawnCount = new byte[400];

    private static byte postFilterOrderA = 4;
    private static byte postFilterOrderB = 7;
    private static byte postFilterOrderC = 7;
    private static byte postFilterOrderD = 4;
    private static byte postFilterOrderE = 4;

    /**
     * Trail of the last four steps, negated, for kinds whose table-48 class is 2; refresh shifts
     * it one place per move. [0] is x and [1] y.
     */
    byte[][][] path = new byte[2][4][400];

    int shotHead;
    int shotCount;

    private static byte pitchSearchMin = 15;
    private static byte pitchSearchRange = 60;

    /**
     * Production queue of 60 slots shared by every building: each owner holds a contiguous run
     * found by findFreeSlot. queueTypes is the item, queueCounts how many are still to build,
     * queueOwners the owning slot, 0 when free.
     */
    byte[] queueTypes = new byte[60];
    byte[] queueCounts = new byte[60];
    byte[] queueOwners = new byte[60];

    private static int historyStart = 0;
    private static int historyLength = 1011;

    private static byte bandCountA = 10;
    private static byte bandCountB = 2;

    private static byte bandCountC = 1;
    private static byte bandCountD = 12;
    private static byte bandCountE = 15;
    private static byte bandCountF = 8;
    private static byte bandCountG = 9;

    //Team data
    private byte[] buildingDefense = new byte[2];

    private static byte bandCountH = 6;
    private static byte bandCountI = 8;

    private byte[] gainTableB = new byte[2];


    private static byte bandCountJ = 10;
    private static byte bandCountK = 7;

    byte[] buildTimeScales = new byte[6];

    private static byte thresholdA = 100;
    private static byte thresholdB = 120;

    private byte[] baseIncome = new byte[2];

    private static byte thresholdC = 10;
    private static byte thresholdD = 9;

    byte[] priceScales = new byte[2];

    private static byte thresholdE = 20;
    private static byte thresholdF = 30;
    private static byte thresholdG = 100;

    private byte[] lootPercent = new byte[2];

    byte[] unitTypes = new byte[14];
    byte[] buildingTypes;

    byte[] buildingSight;

    private static byte frameTypeZero = 0;
    private static byte frameTypeOne = 1;
    private static byte frameTypeTwo = 2;
    private static byte frameTypeThree = 3;
    private static byte frameTypeFour = 4;
    private static byte frameTypeFive = 5;
    private static byte frameTypeSix = 6;
    private static byte frameTypeSeven = 7;
    private static byte frameTypeEight = 8;
    private static byte frameTypeNine = 9;
    private static byte frameTypeTen = 10;
    private static byte frameTypeEleven = 11;
    private static byte frameTypeTwelve = 12;
    private static byte frameTypeThirteen = 13;
    private static byte frameTypeFourteen = 14;
    private static byte frameTypeFifteen = 15;
    private static byte frameTypeSixteen = 16;
    private static byte frameTypeSeventeen = 17;
    private static byte frameTypeEighteen = 18;
    private static byte frameTypeNineteen = 19;
    private static byte frameTypeTwenty = 20;
    private static byte frameTypeTwentyOne = 21;
    private static byte frameTypeTwentyTwo = 22;
    private static byte frameTypeTwentyThree = 23;
    private static byte frameTypeTwentyFour = 24;
    private static byte frameTypeTwentyFive = 25;
    private static byte frameTypeTwentySix = 26;
    private static byte frameTypeTwentySeven = 27;
    private static byte frameTypeTwentyEight = 28;
    private static byte frameTypeTwentyNine = 29;
    private static byte frameTypeThirty = 30;
    private static byte frameTypeThirtyOne = 31;
    private static byte frameTypeThirtyTwo = 32;
    private static byte frameTypeThirtyThree = 33;
    private static byte frameTypeThirtyFour = 34;
    private static byte frameTypeThirtyFive = 35;
    private static byte frameTypeThirtySix = 36;
    private static byte frameTypeThirtySeven = 37;
    private static byte frameTypeThirtyEight = 38;
    private static byte frameTypeThirtyNine = 39;
    private static byte frameTypeForty = 40;
    private static byte frameTypeFortyOne = 41;
    private static byte frameTypeFortyTwo = 42;
    private static byte frameTypeFortyThree = 43;
    private static byte frameTypeFortyFour = 44;
    private static byte frameTypeFortyFive = 45;
    private static byte frameTypeFortySix = 46;
    private static byte frameTypeFortySeven = 47;
    private static byte frameTypeFortyEight = 48;

    private static byte frameTypeTwentyFourAlt = 24;
    private static byte frameTypeSixAlt = 6;

    /**
     * Effect bit sets: blockedBits holds effects finished or being researched, availableMask
     * effects that may be offered, appliedFlags effects already granted. reset packs blockedBits
     * and appliedFlags from tables 127 and 128, and the AI claims bits 0-23 or 24-47 depending on
     * its side.
     */
    long blockedBits;
    long availableMask;
    long appliedFlags;

    private static byte silenceMarker = -1;
    private static byte silenceZero = 0;
    private static byte silenceOne = 1;
    private static byte silenceTwo = 2;

    private static byte ringTarget = 22;
    private static byte ringZero = 0;
    private static byte ringOne = 1;
    private static byte ringTwo = 2;

    /**
     * Match outcome: 0 while running, 1 when a victory rule fires, 2 when a loss rule fires.
     */
    byte state;
    private static byte errorLimit = 50;
    byte stateTicks;
    byte playerStrength;
    byte aiStrength;

    private static int frameLimit = 200;
    /**
     * Ticks since the player last lost health, -1 when idle. Damage resets it to 0 and clears
     * commandIds[9] only when it was idle; updateTick counts it up and returns it to -1 at 200.
     */
    private int playerHitTicks;
    /**
     * Scripted reveal from opcode 37: refreshState marks the circle at revealX, revealY with
     * revealRadius until this counter reaches 13; -1 means no reveal.
     */
    private byte revealTicks;
    private byte revealX;
    private byte revealY;
    private byte revealRadius;
    private static byte packetModeCode = 13;
    /**
     * Side being processed. tick, updateTick and refreshState use it as their loop variable, and
     * evaluateCell, scanRegion and most unit helpers read it, so it has to match curUnit while
     * those run.
     */
    int side;
    /**
     * Slot of the unit or building being processed. Most helpers read it instead of taking a
     * parameter; getCost switches it to another unit and restores it before returning.
     */
    private int curUnit;
    private int dirIndex;
    /**
     * Attack range needed for the current target and the measured table distance to it, cached per
     * unit by tick and relaxCell for handleThreat, findNearest and validateMove.
     */
    private int attackRange;
    private int targetDistance;
    byte viewHeight;
    static byte lastFrameFlag;

    /**
     * Per slot, up to 50 route cells: [0] x and [1] y. cellData 1010 is the index of the next cell
     * and 1111 the route length.
     */
    private byte[][][] unitRoutes;

    private static byte pitchStepLimit = 10;
    private static int searchWindowA = 200;
    private static int searchWindowB = 800;
    private static int searchWindowC = 300;
    private static int searchWindowD = 200;
    private static int searchWindowE = 100;
    private static int searchWindowF = 420;
    private static byte searchStep = 3;
    boolean[] activated = new boolean[3];

    private static int minLagA = 20;
    private static int minLagB = 8;
    private static int maxLagA = 40;
    private static int maxLagB = 40;

    /**
     * Spawn zones per zone set (table 109 by type) and squad: up to five rectangles stored as x,
     * y, width, height, with the rectangle count at index 20.
     */
    byte[][][] spawnZones = new byte[2][3][21];

    /**
     * Per squad, up to ten rectangles (x, y, width, height) with their count at index 40.
     * plantDecoy draws cells from regions; markReservedAreas and opcode 33 fill empty cells of
     * areaRects.
     */
    byte[][] regions = new byte[3][41];
    byte[][] areaRects = new byte[3][41];
    /**
     * Build pattern chosen by opcode 32 per squad; slotQueue then lists its building types with
     * the count at index 50.
     */
    byte[] slotIndex = new byte[3];
    byte[][] slotQueue;
    /**
     * Per squad, two boxes of minX, minY, maxX, maxY with the count at index 8; a living enemy
     * unit inside any of them sets buildBlocked, which stops building and planting for that squad.
     */
    byte[][] attackZones = new byte[3][9];
    boolean[] blockedFlags = new boolean[3];
    boolean[] buildBlocked = new boolean[3];

    /**
     * Set while claimFreeBit starts research and cleared when a bit is claimed. When no bit is
     * free it stays set, and tick and claimFreeBit then skip further research.
     */
    private boolean dirty;
    /**
     * Number of values plantDecoy chooses from, since it writes 121 + random % overflowCount.
     * reset sets 1, so only 121; effects 41 and 42 raise it to 2 and 3.
     */
    private byte overflowCount;

    private static byte levelZero = 0;
    private static byte levelOne = 1;
    private static byte levelTwo = 2;
    private static byte levelThree = 3;
    private static byte levelFour = 4;
    private static byte levelFive = 5;
    private static byte levelSix = 6;

    private static byte levelLimit = 100;

    // Command scheduling
    byte[][] commandQueue = new byte[6][100];
    /**
     * Script commands, one per column of commandQueue: [0] opcode, [1] x, [2] y, [3] argument, [4]
     * unsigned delay in tens of ticks after the previous command, [5] squad or owner. commandCount
     * columns are loaded and commandIndex is the next to run.
     */
    int commandCount;

    private static byte mixModeTwenty = 20;
    private static byte mixModeTwentyOne = 21;
    private static byte mixModeTwentyTwo = 22;
    private static byte mixModeTwentyThree = 23;
    private static byte mixModeTwentyFour = 24;
    private static byte mixModeTwentyFive = 25;
    private static byte mixModeTwentySix = 26;
    private static byte mixModeTwentySeven = 27;
    private static byte mixModeTwentyEight = 28;
    private static byte mixModeTwentyNine = 29;
    private static byte mixModeThirty = 30;
    private static byte mixModeThirtyOne = 31;
    private static byte mixModeThirtyTwo = 32;
    private static byte mixModeThirtyThree = 33;
    private static byte mixModeThirtyFour = 34;
    private static byte mixModeThirtyFive = 35;
    private static byte mixModeThirtySix = 36;
    private static byte mixModeThirtySeven = 37;
    private static byte mixModeThirtyEight = 38;
    private static byte mixModeThirtyNine = 39;
    private static byte mixModeForty = 40;


    /**
     * Victory rule set by opcode 24, loss rule by opcode 25. 0: the side has no units and no
     * buildings left; 1: none of its buildings of table-94 class 0 remains; above 50: any of its
     * first n - 50 building slots is gone. reset sets -1, which matches no rule.
     */
    byte winCondition;
    byte lossCondition;
    byte delay;
    int commandIndex;
    int lastCommandTick;
    /**
     * Passes made by the current opcode 22/23 loop.
     */
    int loopCount;

    /**
     * Per production class (0 or 1) and squad, the order set issueOrders requests from the AI's
     * factories, -1 for none. Opcode 20 sets one or both classes and opcode 30 clears them.
     */
    byte[][] equipped = new byte[2][3];
    /**
     * Per squad, route interval factor from opcode 21 (-1 none): scheduleAllRoutes waits equipment
     * * 200 plus up to 199 ticks between dispatches.
     */
    byte[] equipment = new byte[3];
    /**
     * Tick from which scheduleAllRoutes may dispatch each squad again.
     */
    int[] bonusRows = new int[3];
    /**
     * Estimated tick when the last dispatched group reaches its route's third-last point; squad
     * waiting holds units there until then.
     */
    int[] squadBusyUntil = new int[3];
    /**
     * Tick of each squad's next issueOrders pass.
     */
    int[] columnBonuses = new int[3];

    private static int pulseLimitAlt = 1500;
    private static byte pulseShift = 10;

    /**
     * Predefined squad routes: routeCells holds coordinate pairs back to back, route r spans
     * routeOffsets[r] to routeOffsets[r + 1], and slotCounts is the number of routes.
     */
    byte[][] routeCells = new byte[3][100];
    byte[][] routeOffsets = new byte[3][11];
    byte[] slotCounts = new byte[3];
    /**
     * Count set by opcode 38. While it is non-zero the next opcode 27 spawns even past the
     * player's phase cap, gives up if that would take the player above 50 units, and afterwards
     * skips the following command.
     */
    byte pendingRepeat;
    // Core state
    byte[] squadBuildings = new byte[3];

    private static byte trackShift = 8;
    /**
     * Per squad up to four rally points as x, y pairs in entries 0-7, the count at 8 and the next
     * index at 9; issueOrders hands them out in turn.
     */
    byte[][] patternRows = new byte[3][10];
    /**
     * Set by opcode 33 argument 29: units at their route's third-last point wait there until
     * squadBusyUntil.
     */
    byte squadsWait;
    /**
     * Destination box from opcode 40, from x, y up to x + size, y + size, upper bounds exclusive.
     */
    byte boundMinX;
    byte boundMinY;
    byte boundMaxX;
    byte boundMaxY;
    /**
     * -1 after reset, 0 once opcode 40 arms the box, 1 when a qualifying unit enters it, 2 after
     * opcode 36 on stage 2. On stages 2 and 5 script commands wait while it is 0.
     */
    byte destinationState;
    /**
     * Stage 3 points earned by AI units entering the box; 200 ends the match with state 2.
     */
    int destinationCount;
    private static int fineGainLimit = 200;

    //Random number generator
    Random rng;
    /**
     * Random spread added to baseSpeeds, indexed the same way.
     */
    private byte[] randomSpread = {16, 10, 10, 3, 2};
    /**
     * Effect number ranges: an index i stands for a random effect in [damageTable[i],
     * damageTable[i + 1]). Example: index 0 picks 11 to 14.
     */
    private byte[] damageTable = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};

    /**
     * Three damageTable indices per weapon kind, chosen by processCell's outcome 0, 1 or 2 as kind
     * * 3 + outcome.
     */
    private byte[] tableCodes = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14,
            10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};

    /**
     * damageTable index of the destruction effect per building type, used by takeDamage.
     */
    private byte[] stepCostTable = {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};

    /**
     * damageTable index of the centre effect per blast type, used by spawnAroundPoint.
     */
    private byte[] tableModes = {1, 4, 0};

    /**
     * Frame-set numbers. damageUnit stores number + spread + 10 - 231 as the dying unit's state
     * 1414, which advanceAnimation turns back into 231 + state - 10; launchMissile stores number +
     * spread as a marker's frame set. Example: 249 becomes state 28 and frame set 249 again.
     */
    private short[] baseSpeeds = {231, 249, 249, 259, 247};

    /**
     * Fog plane markSpan writes: plane 1 is the visible plane refreshState clears and ORs into
     * plane 0; opcode 37 marks both.
     */
    private byte markPlane;

    private static final byte maxFrameOrder = 50;
    private static final byte minFrameOrder = 1;
    private static final byte frameOrderStep = 3;
    private static final byte historyDepth = 16;
    private static final byte blockSizeA = 8;
    private static final byte blockSizeB = 8;
    // Head of each 8x8 bucket's linked list of cells, per group.
    private byte[][][] headIndex = new byte[5][blockSizeA][blockSizeB]; //blockSizeA and blockSizeB (8x8)
    // Next cell in the same bucket, per group; -1 ends the list.
    private byte[][] nextIndex = new byte[5][maxFrameOrder];
    /**
     * Shared loop state. tracePath, extendPaths, mergePaths, buildPath, evaluateRegion and refresh
     * all use index, cellIndex and movedCount, and mergePaths moves the caller's index to skip
     * branches, so a helper that touches them changes the caller's loop.
     */
    private int index = 0;
    private int cellIndex;
    private int movedCount;
    private int waypointCount = 0;
    /**
     * Scratch values of the trace routines: deltaX and deltaY are trace counters and swap
     * temporaries, stepDir the step ratio or turning sense, currentPath the slot being traced.
     */
    private int deltaX = 0;

    private int deltaY = 0;
    private int stepDir = 0;
    private int currentPath = 0;
    private int loopV = 0;
    private int distSq = 0;
    private int bestDistSq = 0;
    private int bestCand = 0;
    private int candidateCount = 0;
    /**
     * Set by extendPaths when side 0 or 1 reached the exit of a later branch; entry 2 is only ever
     * cleared.
     */
    private boolean[] rejoined = new boolean[3];


    /**
     * Waypoints from buildPath, [0] x and [1] y; waypoint 0 is the start.
     */
    private byte[][] moveBuf = new byte[2][maxFrameOrder];
    private byte moveCount = 0;
    private byte routeLength = 0;
    private byte moveIndex = 0;
    private byte gainPrevD = 0;
    /**
     * False while applyEval plans a probe route: evaluateCell then treats cells in the other
     * side's value range as free, and evaluateRegion does not add to tracedLength.
     */
    private boolean active = true;
    private byte gainNextA = 0;
    private byte gainNextB = 0;
    /**
     * Total cells of the routes evaluateRegion built since it was last set to 0; applyEval and
     * tryShift compare it with the probe route.
     */
    private byte tracedLength = 0;
    private static final byte stateResetValue = 10;
    private int accumA = 0;
    private int accumB = 0;
    private int accumC = 0;
    private static final byte accumLimit = 100;
    private static final short accumCapA = 3000;
    private static final short accumCapB = 2000;
    private int accumD = 0;
    private int accumE = 0;
    private int accumF = 0;
    private static final byte accumShift = 12;
    /**
     * Result cell of findFreeCell.
     */
    private int freeX;
    private int freeY;
    private int groupIndex;
    private int bucketX = 0;
    private int bucketY = 0;
    /**
     * Bucket group scanRegion walks: 0 and 1 are the units of side 0 and 1, 2 and 3 their
     * buildings; table 10 gives each group's first slot.
     */
    int scanGroup;
    private int bucketEntry = 0;
    private int scanObject = 0;
    private int accumN = 0;
    private int bestDist = 0;
    private int scanDist = 0;
    private int scanX = 0;
    private int scanY = 0;
    private int scanDx = 0;
    private int scanDy = 0;
    /**
     * Bucket rectangle set by computeBounds, inclusive, each coordinate 0-7.
     */
    private int bucketMinX = 0;
    private int bucketMaxX = 0;
    private int bucketMinY = 0;
    private int bucketMaxY = 0;
    private int accumY = 0;
    private int accumZ = 0;
    /**
     * Output of scanRegion and input of relaxCell: the chosen target's cell.
     */
    private int targetX;
    private int targetY;
    /**
     * Chosen target: a unit slot, a negative building slot, or 126 for a map cell. With action
     * above 1 scanRegion uses it as a running health sum instead.
     */
    private int targetId;
    /**
     * 0 for the unit body and 1-3 for its extra slots, whose target, serial and facing sit one
     * 101-entry block further per slot.
     */
    private int weaponSlot;
    /**
     * Loop state of markRadius, markRows and markSpan.
     */
    private int markRow = 0;
    private int markWord = 0;
    private int markBits = 0;
    private int markWidth = 0;

    /**
     * Frame set per unit type and animation state 0-3 (cellData 1414). advanceAnimation adds 8 in
     * state 0 for types 0-3 while a ready flag is set.
     */
    private short[][] frameSets = {{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
            {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
            {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
            {40, 32, 40}, {8, 0, 8}};

    /**
     * Frame ranges of cell effect types: type t draws from costTable[t] up to costTable[t + 1];
     * spawnCellEffect picks a frame inside it.
     */
    private short[] costTable = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};

    private static boolean resetPending = false;

    // GameCanvas reference
    GameCanvas canvas;
    /**
     * Board never assigns screen; reset, tick and the script opcodes dereference it.
     */
    GameScreen screen;

    /**
     * Per cell around the view (13 rows by 8 columns, offset by one) the latest projectile there,
     * -1 for none, chained through shotNext; flush rebuilds it every tick.
     */
    short[][] shotHeads;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private byte[][] sourceVoicing;
    /**
     * Occupant of each cell, indexed [y][x]: 0 empty, 1-100 a unit slot, negative a building slot,
     * 121-123 values planted by plantDecoy, 127 a cell reserved by a unit stepping into it,
     * 1001-1200 map objects that count damage.
     */
    private short[][] cellMap;
    private byte[][] sourceSmoothing;
    private byte[] sourceGains;
    private byte[][] sourcePulses;
    private short[] sourceLevels;

    /**
     * Per cell [y][x] the first cell effect slot, chained through cellNext.
     */
    private byte[][] cellHeads;
    private byte[] cellNext;
    /**
     * Cell effect slots 1-89: [0] x, [1] y, [2] and [3] pixel offsets, [4] age in ticks or -1 when
     * free, [5] type, [6] frame within the type's range.
     */
    private byte[][] commandData;
    // Unit and building attributes, one block of 101 entries per attribute
    private byte[] cellData;

    /**
     * Per side counters: [0] units, [1] buildings, [2] demand and [3] supply from
     * recomputeSlotSums, [4] funds capped at 30000, [5] and [7] units destroyed and lost, [6] and
     * [8] buildings destroyed and lost, [9] a total moved by tables 43 and 44.
     */
    private short[][] dTable;
    /**
     * Five unit groups of the player, up to 50 slots each with the count at index 50; bit f of
     * cellData 2929 marks membership in group f.
     */
    private byte[][] unitGroups;
    private byte[][] effectData;
    private byte[][] effectHeads;

    private byte[][] attackTable;
    private byte[][] adjustedValues;

	private static short alertCap = 134;

	byte[] cellX = new byte[400];

    private static boolean sharedFlag = false;
    private byte[][] auxGrid;
    private int auxValue;
    boolean[] sideFlags = new boolean[3];
	private int timerCount;
	byte errorState; 
	byte turnCode; 
	byte[][] slotTable = new byte[3][11];

    private static boolean abanVersion = false;

    private static boolean enableOraDraw = false;

    private static short codebookOffsetB = 129;

    private static short codebookOffsetN = 144;

    private static int bandEnergyShift = 15;

    byte[] cellY = new byte[400];

    byte[] endYs = new byte[400];
    private int playerIndex;
    byte[] endXs = new byte[400];
    private static boolean debug = false;
    private int stepCount;
    private static byte VIEW_COLUMNS = 15;
    private static byte VIEW_ROWS = 10;
    private static byte MAX_COLUMN = 15;
    private static byte MAX_ROW = 15;
    private static byte PHASE_IDLE = 0;
    private static byte PHASE_RUN = 2;
    private static byte PHASE_END = 3;
    private static byte CODEBOOK_SIZE = 21;
    private static byte COMMAND_FIELDS = 6;
    private static short TABLE_BASE = 132;
    byte[] cellTypes = new byte[400];
    private boolean firstPass = true;

    private static short floweredSlidingWindowSize = 132;
    private static short pulsesPerSecondEntry = 139;
    private static byte CMD_AUTO_ENHANCE = 21;
    private static byte CMD_GATHER_RESOURCES = 6;
    private static short MAP_ATTR_ALLY_ZONE = 133;
    private static short MAP_ATTR_ENEMY_ZONE = 134;
	private static short codebookOffsetA = 129;
  
  private static short baseDelay = 131;
    private static short MAX_PN_TANKS = 400;
    private static short LIMIT_P_COST = 131;
    private static short LIMIT_P_FLIGHT = 146;
    private static short LIMIT_P_ENERGY = 157;
    private static short LIMIT_P_ATTACK = 157;
    private static short NUM_C_TANKS = 158;

    public Board(GameCanvas sourceCanvas) {
        canvas = sourceCanvas;
        resetState();
        // share the canvas's tables instead of copying them
        shotHeads = canvas.shotHeads;
        lookupTable = canvas.tileData;
        offsets = canvas.tileOffsets;
        costTable2 = canvas.tileTable;
        indexTable = canvas.tileGroupOffsets;

        cellData = canvas.unitTable;
        dTable = canvas.statusValues;
        unitGroups = canvas.unitGroups;
        effectData = canvas.itemNameTable;
        effectHeads = canvas.enemyTable;

        attackTable = canvas.skillTable;
        adjustedValues = canvas.questTable;

        cellMap = canvas.cellMap;
        cellHeads = canvas.cellEffectHeads;
        cellNext = canvas.cellEffectNext;
        commandData = canvas.cellEffects;
    }

    // Resets the per-game state to its initial values.
    private void resetState() {
        rng = new Random();

        width = 0;
        height = 0;
        viewX = 0;
        viewY = 0;
        viewHeight = 11;
        lastFrameFlag = 1;

        unitRoutes = new byte[2][101][maxFrameOrder];
        slotQueue = new byte[3][51];
        buildingTypes = new byte[20];
        buildingSight = new byte[15];

        markPlane = 0;

        cellBlocked = 0;
        prevBlocked = 0;

        directionCode = 0;
        followDir = 0;

        branchCount = 0;

        shotHead = 0;
        shotCount = 0;

        blockedBits = 0;
        availableMask = 0;
        appliedFlags = 0;

        blastType = 0;

        state = 0;

        stateTicks = 0;
        playerStrength = 0;
        aiStrength = 0;

        playerHitTicks = 0;
        revealTicks = 0;
        revealX = 0;

        revealY = 0;
        revealRadius = 0;

        side = 0;
        curUnit = 0;

        dirIndex = 0;
        attackRange = 0;

        targetDistance = 0;

        dirty = false;
        overflowCount = 0;
        commandCount = 0;

        winCondition = 0;
        lossCondition = 0;
        delay = 0;
        commandIndex = 0;
        lastCommandTick = 0;
        loopCount = 0;
        pendingRepeat = 0;

        squadsWait = 0;
    }

	/**
	 * Resets the working tables and state.
	 */
	final void reset() {
		try {
			// Clears a buffer
			for (index = 1
					; index <= 100
					; index++) {
				cellData[5454 + index] = 0;
			}

			for (index = 1
					; index <= 100
					; index++) {
				cellData[1616 + index] = 0;
				markerFrames[index] = -1;
				cellData[0 + index] = 0;
				cellData[101 + index] = 0;
				cellData[202 + index] = 0;
				cellData[303 + index] = 0;
			}

			for (index = 0
					; index < 2
					; index++) {
				for (cellIndex = 0
						; cellIndex < 10
						; cellIndex++) {
					dTable[index][cellIndex] = 0;
				}
			}

			for (index = 0
					; index <= 4
					; index++) {
				unitGroups[index][50] = 0;
			}

			shotCount = 0;

			shotHead = 0;

			for (index = 0
					; index < 400
					; index++) {
				shotTargets[index] = 0;
				for (cellIndex = 0
						; cellIndex < 4
						; cellIndex++) {
					path[1][cellIndex][index] = path[0][cellIndex][index] = 0;
				}
			}
			for (index = 0
					; index < 8
					; index++) {
				for (cellIndex = 0
						; cellIndex < 13
						; cellIndex++) {
					shotHeads[cellIndex][index] = -1;
				}

			}
			for (index = 0
					; index < 50
					; index++) {
				effectData[1][index] = effectData[6][index] = -1;
			}
			for (index = 0
					; index < 9
					; index++) {
				for (cellIndex = 0
						; cellIndex < 13
						; cellIndex++) {
					effectHeads[cellIndex][index] = -1;
				}
			}
			for (index = 0
					; index < 90
					; index++) {
				commandData[4][index] = -1;
			}
			for (index = 0
					; index < 128
					; index++) {
				for (cellIndex = 0
						; cellIndex < 128
						; cellIndex++) {
					cellHeads[cellIndex][index] = -1;
				}
				markerHeads[index] = 0;
			}

			initBuckets();

			for (index = 0
					; index < 4
					; index++) {
				for (cellIndex = 0
						; cellIndex < 128
						; cellIndex++) {
					if (canvas.graphicsQuality < 2) {
						canvas.fogPlanes[1][0][index][cellIndex] = canvas.fogPlanes[0][0][index][cellIndex] = 0;
					}
					else if (canvas.graphicsQuality < 3) {
						canvas.sightPlane[index][cellIndex] = 0;
					}
				}
			}

			// checks difficulty level if it is less than 2
			if (canvas.graphicsQuality < 2) {
				markPlane = 1;
			}

			for (index = 0
					; index < 5
					; index++) {
				for (cellIndex = 0
						; cellIndex < 19
						; cellIndex++) {
					attackTable[index][cellIndex] = lookupTable[offsets[27 + index] + cellIndex];
				}
			}

			for (index = 0
					; index < 3
					; index++) {
				for (cellIndex = 0
						; cellIndex < 25
						; cellIndex++) {
					adjustedValues[index][cellIndex] = lookupTable[offsets[35 + index] + cellIndex];
				}
			}

			for (index = 0
					; index < 2
					; index++) {
				canvas.sessionSlots[index] = 2;
				gainTableB[index] = 6;
				buildingDefense[index] = 8;

				buildTimeScales[index * 3] = buildTimeScales[index * 3 + 1] = buildTimeScales[index * 3 + 2] = 10;

				priceScales[index] = 10;
				baseIncome[index] = 100;
				lootPercent[index] = 20;

				for (cellIndex = 0
						; cellIndex < 2
						; cellIndex++) {
					healPeriods[index][cellIndex] = lookupTable[offsets[16] + (index << 1) + cellIndex];
				}
			}
			for (index = 0
					; index < 60
					; index++) {
				queueOwners[index] = 0;
			}

			appliedFlags = 0;
			blockedBits = 0;

			for (index = 0
					; index < 6
					; index++) {
				blockedBits |= (long) (lookupTable[offsets[127] + 6 * Math.min(screen.stage, 7) + index] & 0xFF) << (index << 3);
				appliedFlags |= (long) (lookupTable[offsets[128] + 6 * Math.min(screen.stage, 7) + index] & 0xFF) << (index << 3);
			}
			availableMask = 276740848984509L;

			lookupTable[offsets[52] + 10] = (byte) -1;
			blastType = -1;

			for (index = offsets[92]
					; index < offsets[93]
					; index++) {
				unitTypes[index - offsets[92]] = lookupTable[index];
			}
			for (index = offsets[93]
					; index < offsets[94]
					; index++) {
				buildingTypes[index - offsets[93]] = lookupTable[index];
			}
			for (index = offsets[65]
					; index < offsets[66]
					; index++) {
				buildingSight[index - offsets[65]] = lookupTable[index];
			}
			for (index = offsets[118]
					; index < offsets[119]
					; index++) {
				if (lookupTable[index] == 11)
					lookupTable[index] = 17;
				if (lookupTable[index] == 7)
					lookupTable[index] = 18;
			}

			state = 0;
			stateTicks = 0;
			playerStrength = 10;
			aiStrength = 10;

			playerHitTicks = -1;
			revealTicks = -1;
			loopCount = 0;
			lastCommandTick = 0;
			commandIndex = 0;
			lossCondition = (byte) -1;
			winCondition = (byte) -1;
			for (index = 0
					; index < 3
					; index++) {
				activated[index] = false;
				equipped[0][index] = equipped[1][index] = (byte) -1;
				equipment[index] = -1;
				slotIndex[index] = 0;
				blockedFlags[index] = false;
				buildBlocked[index] = false;
				for (cellIndex = 0
						; cellIndex <= 8
						; cellIndex++) {
					patternRows[index][cellIndex] = -1;
				}
				patternRows[index][9] = 0;
				squadBuildings[index] = 0;
				squadBusyUntil[index] = 0;
			}
			overflowCount = 1;
			dirty = false;
			pendingRepeat = 0;
			squadsWait = 0;
			destinationState = -0x1;
			destinationCount = 0;
			canvas.spawnCount = 0;

			if (canvas.aiSide < 0) {
				rng = new Random(canvas.sessionId);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void reseedRandom() {
		rng = new Random(canvas.sessionId);
	}

	final int nextRandom() {
		return rng.nextInt();
	}

	/**
	 * Traces one leg of a route and appends its cells to the unit's route
	 * at the given offset; returns the length of the leg.
	 */
	private byte evaluateRegion(int fromX, int fromY, int toX, int toY, int offset) {

		try {
			tracePath(fromY, fromX, toY, toX);

			for (index = 0
					; index < branchCount
					; index++) {
				extendPaths();

				if (rejoined[0] || rejoined[1]) {
					mergePaths(true);
					if (lengthA[slotOrder[0]] + offset >= 50) {
						break;
					}
					continue;
				}
				else {
					findNearest();
				}
				if (bestCand < 0) {
					lengthA[slotOrder[0]] = (byte) (branchPoints[0][2][index] + 1);
				}
				else {
					lengthA[slotOrder[(bestCand & 1) + 1]] = (byte) ((bestCand >> 1) + 1);
					rejoined[bestCand & 1] = true;
					mergePaths(false);
					rejoined[bestCand & 1] = false;
				}
				break;
			}
			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0)
					canvas.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
			}

			if (active && lengthA[slotOrder[0]] > 0) {
				tracedLength += lengthA[slotOrder[0]];
			}

			if (lengthA[slotOrder[0]] + offset >= 50) {
				lengthA[slotOrder[0]] = (byte) (50 - offset);
			}
			for (index = 0
					; index < lengthA[slotOrder[0]]
					; index++) {
				unitRoutes[0][curUnit][index + offset] = bufA[slotOrder[0]][0][index];
				unitRoutes[1][curUnit][index + offset] = bufA[slotOrder[0]][1][index];
			}
			cellData[1010 + curUnit] = cellData[1313 + curUnit] = (byte) 0;
		} catch (Exception e) {
		}
		return lengthA[slotOrder[0]];
	}

	/**
	 * Splits a route into waypoints stored in moveBuf; returns the number of legs.
	 */
	private byte buildPath(int fromX, int fromY, int toX, int toY) {

		try {
			moveBuf[0][0] = (byte) fromY;
			moveBuf[1][0] = (byte) fromX;
			waypointCount = 1;

			tracePath(fromY, fromX, toY, toX);

			for (index = 0
					; index < branchCount
					; index++) {
				extendPaths();

				if (rejoined[0] || rejoined[1]) {
					if (rejoined[0] && lengthA[slotOrder[1]] < lengthA[slotOrder[2]] || !rejoined[1]) {
						cellIndex = 1;
					}
					else {
						cellIndex = 2;
					}
					moveBuf[0][waypointCount] = bufA[slotOrder[cellIndex]][0][lengthA[slotOrder[cellIndex]] / 2];
					moveBuf[1][waypointCount] = bufA[slotOrder[cellIndex]][1][lengthA[slotOrder[cellIndex]] / 2];

					index = countA[slotOrder[cellIndex]];
					waypointCount++;
					continue;
				}
				else {
					findNearest();
				}

				moveBuf[0][waypointCount] = bestCand < 0 ? branchPoints[0][0][index] : bufA[slotOrder[(bestCand & 1) + 1]][0][bestCand >> 1];
				moveBuf[1][waypointCount] = bestCand < 0 ? branchPoints[0][1][index] : bufA[slotOrder[(bestCand & 1) + 1]][1][bestCand >> 1];

				for (loopV = 0
						; loopV < branchCount
						; loopV++) {
					if (branchPoints[1][0][loopV] >= 0) {
						canvas.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
					}
				}

				return (byte) waypointCount;
			}

			bestDistSq = 0;
			moveBuf[0][waypointCount] = (byte) toY;
			moveBuf[1][waypointCount] = (byte) toX;

			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0) {
					canvas.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
				}
			}
		} catch (Exception e) {
		}
		return (byte) waypointCount;
	}

	/**
	 * Finds the buffered cell closest (by squared distance) to the stored
	 * target cell; bestCand stays -1 when the current branch point is closer.
	 */
	private void findNearest() {
		// squared distance between the target cell and the current branch point
		bestDistSq = (cellData[1717 + curUnit] - branchPoints[0][0][index]) * (cellData[1717 + curUnit] - branchPoints[0][0][index]) + (cellData[1818 + curUnit] - branchPoints[0][1][index]) * (cellData[1818 + curUnit] - branchPoints[0][1][index]);
		bestCand = -1;
		if (bestDistSq > attackRange) {
			candidateCount = lengthA[slotOrder[lengthA[slotOrder[1]] > lengthA[slotOrder[2]] ? 1 : 2]] << 1;
			// calculates which length is longer, then multiplies it by 2 with bitshift operator
			for (loopV = 0
					; loopV < candidateCount
					; loopV++) {
				if (lengthA[slotOrder[(loopV & 1) + 1]] > loopV >> 1) {
					// squared distance between the target cell and the buffered cell
					distSq = (cellData[1717 + curUnit] - bufA[slotOrder[(loopV & 1) + 1]][0][loopV >> 1]) * (cellData[1717 + curUnit] - bufA[slotOrder[(loopV & 1) + 1]][0][loopV >> 1]) + (cellData[1818 + curUnit]
							- bufA[slotOrder[(loopV & 1) + 1]][1][loopV >> 1]) * (cellData[1818 + curUnit] - bufA[slotOrder[(loopV & 1) + 1]][1][loopV >> 1]);
					if (distSq < bestDistSq) {
						bestDistSq = distSq;
						bestCand = loopV;
						if (sampleDistance(bufA[slotOrder[(loopV & 1) + 1]][0][loopV >> 1], bufA[slotOrder[(loopV & 1) + 1]][1][loopV >> 1]) >> 3 <= attackRange) {
							break;
						}
					}
				}
			}
		}
	}

	private byte evaluateNode(int fromX, int fromY, int toX, int toY) {
		routeLength = 0;
		if ((0x1C000 & 1 << cellData[2323 + curUnit]) != 0 || (cellData[2828 + curUnit] & 64) != 0) {
			if (cellData[1919 + curUnit] == 127) {
				return routeLength;
			}
			cellData[1919 + curUnit] = (byte) 0;
			cellData[1515 + curUnit] = 5;
		}
		else {
			moveCount = buildPath(fromX, fromY, toX, toY);
			for (moveIndex = 0
					; moveIndex < moveCount
					; moveIndex++) {
				routeLength = (byte) (routeLength + evaluateRegion(moveBuf[1][moveIndex], moveBuf[0][moveIndex], moveBuf[1][moveIndex + 1], moveBuf[0][moveIndex + 1], routeLength));
				if (rejoined[0] || rejoined[1]) {
					continue;
				}
				break;
			}
		}
		if (routeLength != 0 || cellData[1919 + curUnit] != 0) {
			return routeLength;
		}
		cellData[1515 + curUnit] = (byte) (cellData[1515 + curUnit] + (cellData[1515 + curUnit] > 0 ? 1 : -1));
		if (cellData[1515 + curUnit] < 5 && cellData[1515 + curUnit] > -5) {
			return routeLength;
		}

		if (squadsWait != 0 && side == canvas.aiSide && cellData[4646 + curUnit] == cellData[4545 + curUnit] - 3 && squadBusyUntil[cellData[4848 + curUnit]] > canvas.score) {
			cellData[1515 + curUnit] -= cellData[1515 + curUnit] > 0 ? 1 : -1;
			return routeLength;
		}

		cellData[1515 + curUnit] = (byte) 0;
		cellData[1717 + curUnit] = cellData[0 + curUnit];
		cellData[1818 + curUnit] = cellData[101 + curUnit];
		cellData[1919 + curUnit] = (byte) 0;
		if (cellData[4545 + curUnit] > 0) stepPath();
		return routeLength;
	}

	private void applyEval(int fromX, int fromY, int toX, int toY) {
		if (attackTable[3][cellData[2323 + curUnit]] <= 0) {
			cellData[1111 + curUnit] = evaluateNode(fromX, fromY, toX, toY);
			byte[] _cellData = cellData;
			int flagIndex = 2828 + curUnit;
			_cellData[flagIndex] = (byte) (_cellData[flagIndex] & 223);

		} else {
			active = false;
			cellData[1111 + curUnit] = evaluateNode(fromX, fromY, toX, toY);
			active = true;
			int limit = Math.min(attackTable[3][cellData[2323 + curUnit]], cellData[1111 + curUnit]);
			byte pos;
			for (pos = 0;
					pos < limit
							&& (cellMap[unitRoutes[1][curUnit][pos]][unitRoutes[0][curUnit][pos]]
							< costTable2[indexTable[2] + ((side ^ 1) << 1)]
							|| cellMap[unitRoutes[1][curUnit][pos]][unitRoutes[0][curUnit][pos]]
							> costTable2[indexTable[2] + ((side ^ 1) << 1) + 1]);
					pos++) ;
			if (pos < limit) {
				byte nx = unitRoutes[0][curUnit][pos];
				byte ny = unitRoutes[1][curUnit][pos];
				byte sx = nx;
				int oldCost = cellData[1111 + curUnit]
						- cellData[1010 + curUnit];
				byte lx = unitRoutes[0][curUnit][cellData[1111 + curUnit] - 1];
				byte ly = unitRoutes[1][curUnit][cellData[1111 + curUnit] - 1];
				tracedLength = 0;
				cellData[1111 + curUnit] = evaluateNode(cellData[101 + curUnit],
						cellData[0 + curUnit], ly, lx);
				if (tracedLength > oldCost + 10
						|| tracedLength >= 50 || oldCost >= 50 || tracedLength < oldCost) {
					targetId = 126;
					targetX = sx;
					targetY = ny;
					relaxCell(curUnit, 0, false);
				}
			}
			cellData[2828 + curUnit] = (byte) (cellData[2828 + curUnit] & 223);
		}
	}

	private void tryShift(byte valueA, byte valueB) {
		int oldCount = cellData[1111 + curUnit] - cellData[1010 + curUnit];
		byte lastX = unitRoutes[0][curUnit][cellData[1111 + curUnit] - 1];

		byte lastY = unitRoutes[1][curUnit][cellData[1111 + curUnit] - 1];

		tracedLength = 0;
		cellData[1111 + curUnit] = evaluateNode(cellData[101 + curUnit], cellData[0 + curUnit], lastY, lastX);

		if (tracedLength > oldCount + 10 || tracedLength >= 50 || oldCount >= 50 || tracedLength < oldCount) {
			targetId = 126;
			this.targetX = valueA;
			this.targetY = valueB;
			relaxCell(curUnit, 0, false);
		}
	}

    // The path-tracing and cell-evaluation part of the Board class.
    // It holds the routines that trace a line between two cells, accumulate and extend
    // candidate paths, merge them, and score single cells and distances against the canvas.
    private void tracePath(int ax, int ay, int bx, int by) {
        try {
            int fx = bx - ax, fy = by - ay;

            directionCode = 0;
            if (fx > 0) directionCode += 4;
            else fx = -fx;
            if (fy > 0) directionCode += 2;
            else fy = -fy;
            if (fx > fy) {
                directionCode++;
                deltas[0] = (byte) (fx - fy);
                deltas[1] = (byte) fy;
            } else {
                deltas[0] = (byte) (fy - fx);
                deltas[1] = (byte) fx;
            }
            for (index = 0; index < 3; index++)
                tracePoints[index << 1] = (byte) ax;
            for (index = 0; index < 3; index++)
                tracePoints[(index << 1) + 1] = (byte) ay;
            for (index = 0; index < 3; index++) {
                lengthA[index] = (byte) (deltas[0] + deltas[1]);
                countA[index] = 0;
            }

            for (deltaX = 0; deltaX < 2; deltaX++) {
                for (movedCount = 0, index = deltaX; index != 2 - 3 * deltaX; index += 1 - 2 * deltaX) {
                    for (cellIndex = 0; cellIndex < deltas[index]; cellIndex++) {
                        tracePoints[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                        tracePoints[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                        bufA[deltaX][0][movedCount] = tracePoints[deltaX << 1];
                        bufA[deltaX][1][movedCount] = tracePoints[(deltaX << 1) + 1];
                        countA[deltaX] += cellMap[tracePoints[(deltaX << 1) + 1]][tracePoints[(deltaX << 1)]] != 0 ? evaluateCell(tracePoints[(deltaX << 1)], tracePoints[(deltaX << 1) + 1]) : 0;
                        movedCount++;
                    }
                }
            }
            for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
                if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                    tracePoints[4] += lookupTable[offsets[0] + (directionCode << 2)];
                    tracePoints[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                    deltaX++;
                    cellIndex -= 50;
                } else {
                    tracePoints[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                    tracePoints[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                    deltaY++;
                    cellIndex += stepDir;
                }
                bufA[2][0][index] = tracePoints[4];
                bufA[2][1][index] = tracePoints[5];
                countA[2] += cellMap[tracePoints[5]][tracePoints[4]] != 0 ? evaluateCell(tracePoints[4], tracePoints[5]) : 0;
            }
            for (cellIndex = 1000, index = 0; index < 3; index++) {
                if (countA[index] < cellIndex) {
                    cellIndex = countA[index];
                    slotOrder[0] = (byte) index;
                }
            }
            slotOrder[1] = (byte) ((slotOrder[0] + 1) % 3);
            slotOrder[2] = (byte) ((slotOrder[0] + 2) % 3);

            cellBlocked = 0;
            branchCount = 0;
            if (countA[slotOrder[0]] > 0) {
                for (index = 0; index < lengthA[slotOrder[0]]; index++) {
                    prevBlocked = cellBlocked;

                    byte newX = bufA[slotOrder[0]][0][index];
                    byte newY = bufA[slotOrder[0]][1][index];
                    cellBlocked = cellMap[newY][newX] != 0 ? evaluateCell(newX, newY) : 0;
                    if (prevBlocked == 0 && cellBlocked != 0) {
                        if (branchCount >= 10) break;
                        branchPoints[0][0][branchCount] = (byte) (index == 0 ? ax : bufA[slotOrder[0]][0][index - 1]);
                        branchPoints[0][1][branchCount] = (byte) (index == 0 ? ay : bufA[slotOrder[0]][1][index - 1]);
                        branchPoints[0][2][branchCount] = (byte) (index - 1);
                        branchPoints[1][0][branchCount] = (byte) -1;
                        branchCount++;
                    } else if (prevBlocked != 0 && cellBlocked == 0) {
                        branchPoints[1][0][branchCount - 1] = newX;
                        branchPoints[1][1][branchCount - 1] = newY;
                        branchPoints[1][2][branchCount - 1] = (byte) index;
                        branchSaved[branchCount - 1] = canvas.collisionMap[newY][newX];
                        // mark the exit cell with a negative id of its branch
                        canvas.collisionMap[newY][newX] = (byte) (256 - branchCount);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void setDirection(int ax, int ay) {
        int fx = ax, fy = ay;
        directionCode = 0;
        if (fx > 0) directionCode += 4;
        else fx = -fx;
        if (fy > 0) directionCode += 2;
        else fy = -fy;
        if (fx > fy) {
            directionCode++;
            deltas[0] = (byte) (fx - fy);
            deltas[1] = (byte) fy;
        } else {
            deltas[0] = (byte) (fy - fx);
            deltas[1] = (byte) fx;
        }
    }

    private void accumulateCosts() {
        for (index = 0; index < 3; index++) {
            lengthA[index] = (byte) (deltas[0] + deltas[1]);
            countA[index] = 0;
        }

        for (deltaX = 0; deltaX < 2; deltaX++) {
            for (movedCount = 0, index = deltaX; index != 2 - 3 * deltaX; index += 1 - 2 * deltaX) {
                for (cellIndex = 0; cellIndex < deltas[index]; cellIndex++) {
                    tracePoints[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                    tracePoints[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                    bufA[deltaX][0][movedCount] = tracePoints[deltaX << 1];
                    bufA[deltaX][1][movedCount] = tracePoints[(deltaX << 1) + 1];
                    countA[deltaX] += cellMap[tracePoints[(deltaX << 1) + 1]][tracePoints[(deltaX << 1)]] != 0 ? evaluateCell(tracePoints[(deltaX << 1)], tracePoints[(deltaX << 1) + 1]) : 0;
                    movedCount++;
                }
            }
        }
        for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
            if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                tracePoints[4] += lookupTable[offsets[0] + (directionCode << 2)];
                tracePoints[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                deltaX++;
                cellIndex -= 50;
            } else {
                tracePoints[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                tracePoints[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                deltaY++;
                cellIndex += stepDir;
            }
            bufA[2][0][index] = tracePoints[4];
            bufA[2][1][index] = tracePoints[5];
            countA[2] += cellMap[tracePoints[5]][tracePoints[4]] != 0 ? evaluateCell(tracePoints[4], tracePoints[5]) : 0;
        }
    }

    private void extendPaths() {
        try {
            for (stepDir = 1, deltaX = 1; deltaX < 3; stepDir = -stepDir, deltaX++) {
                currentPath = slotOrder[deltaX];
                lengthA[currentPath] = 0;

                rejoined[deltaX - 1] = false;

                followDir = lookupTable[offsets[2] + ((bufA[slotOrder[0]][0][branchPoints[0][2][index] + 1]) - (branchPoints[0][0][index])) + ((bufA[slotOrder[0]][1][branchPoints[0][2][index] + 1] - branchPoints[0][1][index]) * 3) + 4];
                tracePoints[currentPath << 1] = branchPoints[0][0][index];
                tracePoints[(currentPath << 1) + 1] = branchPoints[0][1][index];
                cellIndex = 0;
                trace:
                while (cellIndex < 50) {
                    deltaY = 0;
                    while (true) {
                        step:
                        {
                            if (deltaY < 8) {
                                byte newX = (byte) (tracePoints[currentPath << 1] + lookupTable[offsets[1] + followDir]);
                                byte newY = (byte) (tracePoints[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + followDir]);
                                // 2 marks a step off the map
                                movedCount = newX < width && newY < height && newX >= 0 && newY >= 0
                                        ? cellMap[newY][newX] != 0 ? evaluateCell(newX, newY) : 0 : 2;
                                if (movedCount == 2) {
                                    cellIndex = 130;
                                } else {
                                    if (movedCount != 0) {
                                        followDir = (byte) (followDir + stepDir & 7);
                                        deltaY++;
                                        continue;
                                    }
                                    if ((followDir & 1) > 0) {
                                        byte otherMover = canvas.collisionMap[tracePoints[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((followDir + stepDir) & 7)]][tracePoints[currentPath << 1] + lookupTable[offsets[1] + ((followDir + stepDir) & 7)]];
                                        if (otherMover < -index && otherMover >= -10) {
                                            countA[currentPath] = (byte) -(otherMover + 1);
                                            rejoined[deltaX - 1] = true;
                                            cellIndex = 130;
                                            break step;
                                        }
                                        if ((tracePoints[currentPath << 1] + lookupTable[offsets[1] + ((followDir + stepDir) & 7)]) == branchPoints[0][0][index] && (tracePoints[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((followDir + stepDir) & 7)]) == branchPoints[0][1][index]) {
                                            cellIndex = 130;
                                            break step;
                                        }
                                    }
                                    tracePoints[currentPath << 1] += lookupTable[offsets[1] + followDir];
                                    tracePoints[(currentPath << 1) + 1] += lookupTable[offsets[1] + 8 + followDir];
                                }
                            }
                        }
                        if (deltaY < 8 && (tracePoints[currentPath << 1] != branchPoints[0][0][index] || tracePoints[(currentPath << 1) + 1] != branchPoints[0][1][index])) {
                            if (cellIndex <= 127) {
                                byte otherMover = canvas.collisionMap[tracePoints[(currentPath << 1) + 1]][tracePoints[(currentPath << 1)]];
                                if (otherMover < -index && otherMover >= -10) {
                                    countA[currentPath] = (byte) -(otherMover + 1);
                                    rejoined[deltaX - 1] = true;
                                    break;
                                }
                                bufA[currentPath][0][cellIndex] = tracePoints[currentPath << 1];
                                bufA[currentPath][1][cellIndex] = tracePoints[(currentPath << 1) + 1];
                                lengthA[currentPath]++;
                                followDir = (byte) (followDir - (stepDir << 1) & 7);
                                cellIndex++;
                                continue trace;
                            }
                            break;
                        }
                        if (deltaY >= 8) {
                            rejoined[2] = false;
                        }
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private void mergePaths(boolean onlyLonger) {
        if (!rejoined[0] || (lengthA[slotOrder[1]] > lengthA[slotOrder[2]] && rejoined[1])) {
            deltaX = slotOrder[1];
            slotOrder[1] = slotOrder[2];
            slotOrder[2] = (byte) deltaX;
        }
        for (deltaX = 0; deltaX <= branchPoints[0][2][index]; deltaX++) {
            bufA[slotOrder[2]][0][deltaX] = bufA[slotOrder[0]][0][deltaX];
            bufA[slotOrder[2]][1][deltaX] = bufA[slotOrder[0]][1][deltaX];
        }
        lengthA[slotOrder[2]] = (byte) (branchPoints[0][2][index] + 1);

        for (deltaX = 0; deltaX <= lengthA[slotOrder[1]] && deltaX + lengthA[slotOrder[2]] < 50; deltaX++) {
            bufA[slotOrder[2]][0][deltaX + lengthA[slotOrder[2]]] = bufA[slotOrder[1]][0][deltaX];
            bufA[slotOrder[2]][1][deltaX + lengthA[slotOrder[2]]] = bufA[slotOrder[1]][1][deltaX];
        }
        lengthA[slotOrder[2]] = (byte) clamp(lengthA[slotOrder[2]] + lengthA[slotOrder[1]], 0, 50);
        deltaX = slotOrder[0];
        slotOrder[0] = slotOrder[2];
        slotOrder[2] = (byte) deltaX;
        if (!onlyLonger) return;
        if (lengthA[slotOrder[0]] < 50) {
            stepDir = branchPoints[1][2][countA[slotOrder[1]]];
            currentPath = lengthA[slotOrder[1]] - stepDir + branchPoints[0][2][index] + 1;
            for (deltaX = 0; deltaX <= lengthA[slotOrder[2]] - stepDir && deltaX + lengthA[slotOrder[0]] < 50; deltaX++) {
                bufA[slotOrder[0]][0][deltaX + lengthA[slotOrder[0]]] = bufA[slotOrder[2]][0][deltaX + stepDir];
                bufA[slotOrder[0]][1][deltaX + lengthA[slotOrder[0]]] = bufA[slotOrder[2]][1][deltaX + stepDir];
            }
            lengthA[slotOrder[0]] = (byte) clamp(lengthA[slotOrder[0]] + lengthA[slotOrder[2]] - stepDir, 0, 50);
            index = countA[slotOrder[1]];
            for (deltaX = index + 1; deltaX < branchCount; deltaX++) {
                branchPoints[0][2][deltaX] += currentPath;
                branchPoints[1][2][deltaX] += currentPath;
            }
        }
    }

    private byte evaluateCell(int newX, int newY) {
        if (cellMap[newY][newX] == curUnit) return 0;

        if (canvas.graphicsQuality < 2 && side != canvas.aiSide && ((canvas.fogPlanes[side][0][newX >> 5][newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (canvas.graphicsQuality == 2 && side == canvas.playerSlot && ((canvas.sightPlane[newX >> 5][newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (cellMap[newY][newX] >= 121 && cellMap[newY][newX] <= 123) return 0;
        if (!active && cellMap[newY][newX] >= costTable2[indexTable[2] + ((side ^ 1) << 1)] && cellMap[newY][newX] <= costTable2[indexTable[2] + ((side ^ 1) << 1) + 1])
            return 0;
        if (cellMap[newY][newX] > side * 50 && cellMap[newY][newX] <= (side + 1) * 50 && getCost(cellMap[newY][newX]))
            return 0;
        if (cellMap[newY][newX] > (side ^ 1) * 50 && cellMap[newY][newX] <= ((side ^ 1) + 1) * 50 && ((1 << cellData[2323 + cellMap[newY][newX]]) & 16447) != 0) {
            if (((1 << cellData[2323 + curUnit]) & 16256) != 0) return 0;
        }
        return 1;
    }

    private boolean getCost(int cellZ) {
        if (((1 << cellData[2323 + cellZ]) & 114688) != 0 || (cellData[2828 + cellZ] & 64) != 0) return false;

        if ((cellData[2828 + curUnit] & 32) != 0 && cellData[0 + curUnit] - cellData[0 + cellZ] >= -1 && cellData[0 + curUnit] - cellData[0 + cellZ] <= 1 && cellData[101 + curUnit] - cellData[101 + cellZ] >= -1 && cellData[101 + curUnit] - cellData[101 + cellZ] <= 1)
            return false;
        int temp = curUnit;
        curUnit = cellZ;
        int val = distanceToTarget(0);
        int max = cellData[1919 + curUnit] != 0 ? attackTable[3][cellData[2323 + curUnit]] : 0;
        curUnit = temp;
        return (val > max);
    }

    private int sampleDistance(int x, int y) {
        int dx = cellData[1717 + curUnit] - x;
        int dy = cellData[1818 + curUnit] - y;
        if (dx < -15 || dy < -15 || dx > 15 || dy > 15) return 255;
        return lookupTable[offsets[4] + ((dy + 15) * 31) + 15 + dx] & 255;
    }

	// Runs one game tick: queued commands first, then every living unit of both sides.
	final void tick() {
		if (canvas.score % 30 == 0)
			screen.checkValue = 0;

		if (canvas.score % 10 == 0) {
			if (canvas.aiSide >= 0) {
				placeQueuedShips();
				markReservedAreas();
				if (canvas.aiSide == 1)
					plantForPlayers();
				if (!dirty)
					claimFreeBit();
			}
			// execute the queued commands whose delay has passed
			while ((commandIndex < commandCount)
					&& (canvas.score >= (lastCommandTick + ((commandQueue[4][commandIndex] & 0xff)
							* 10)))
					&& ((destinationState != 0)
							|| ((screen.stage != 2) && (screen.stage != 5)))) {
				// the trace line is built but never printed
				new StringBuffer().append(" Command ").append(
						commandIndex).append(" = ").append(
						commandQueue[0][commandIndex])
						.append(" ").append(
								commandQueue[5][commandIndex])
						.append(" ").append(
								commandQueue[3][commandIndex])
						.append(" ").append(
								commandQueue[1][commandIndex])
						.append(" ").append(
								commandQueue[2][commandIndex])
						.append(" made on tick ").append(
								canvas.score).toString();
				switch (commandQueue[0][commandIndex]) {
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					runSetupOps();
					break;
				case 25:
				case 26:
				case 27:
					runPlaceOps();
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
				case 35:
					runConfigOps();
					break;
				case 33:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
					runActionOps();
					break;
				default:
					break;
				}
				commandIndex++;
				lastCommandTick = canvas.score;
			}

			if (canvas.aiSide >= 0) {
				issueOrders();
				scheduleAllRoutes();
			}

		}

		if (canvas.graphicsQuality < 2 && (canvas.score & 3) == 0) {// every fourth tick
			for (side = 0;side < 2;side++ )
				if (side != canvas.aiSide)
					refreshState();
		}

		for (side = 0; side < 2; side++)
			for (curUnit = side * 50 + 1; curUnit <= (side + 1) * 50; curUnit++)
				if (cellData[1616 + curUnit] != 0) {
					advanceAnimation();
					if (cellData[1616 + curUnit] > 0) {
						if ((destinationState == 0)
								&& (canvas.score % 50 == 0)
								&& (((screen.stage == 2) && (side == canvas.playerSlot)) || ((screen.stage == 5)
										&& (side == canvas.playerSlot) && ((cellData[2828 + curUnit] & 128) != 0)))
								&& cellData[0 + curUnit] >= boundMinX
								&& cellData[101 + curUnit] >= boundMinY
								&& (cellData[0 + curUnit] < boundMaxX)
								&& (cellData[101 + curUnit] < boundMaxY)) {
							cellData[2828 + curUnit] &= 127;
							destinationState = 1;
						}
						// checked every 8th tick on map 3 for units inside the bounds

						if ((destinationState == 0)
								&& (canvas.score & 7) == 0
								&& (screen.stage == 3)
								&& side == canvas.aiSide
								&& cellData[0 + curUnit] >= boundMinX
								&& cellData[101 + curUnit] >= boundMinY
								&& cellData[0 + curUnit] < boundMaxX
								&& cellData[101 + curUnit] < boundMaxY) {
							destinationCount += lookupTable[offsets[43] + cellData[2323 + curUnit]]
									* (1 + (10 - 1) * ((cellData[2828 + curUnit] >> 7) & 1));

							removeUnit(curUnit, false);
							
							if (destinationCount >= 200)
								state = 2;// loose
						}
						else {
							if ((cellData[1616 + curUnit] < lookupTable[offsets[42]
									+ cellData[2323 + curUnit]])
									&& (canvas.score % healPeriods[side][0x403f >> cellData[2323
											+ curUnit] & 1] == curUnit
											% healPeriods[side][0x403f >> cellData[2323
													+ curUnit] & 1]))
								cellData[1616 + curUnit]++;
							blastType = -1;
							if (side != canvas.playerSlot)
								updateTimers();
							for (dirIndex = 0; dirIndex < 3; dirIndex++)
								if ((lookupTable[offsets[34]
										+ cellData[2323 + curUnit]
										* (3) + dirIndex] < 0)
										|| ((cellData[2525 + dirIndex * 101 + curUnit] <= 0) && ((cellData[2828 + curUnit] & (1 << dirIndex)) == 0)))
									continue;
								else {
									// increase control counter and loop to 0
									cellData[2525 + dirIndex * 101 + curUnit] = (byte) ((cellData[2525 + dirIndex*101 + curUnit] + 1) % adjustedValues[2][lookupTable[offsets[34]
									        	                                      + cellData[2323 + curUnit]  *(3) + dirIndex]]);
									// counter reaches value
									if (((0x03f3 & (1 << lookupTable[offsets[34]
												+ cellData[2323 + curUnit]
												 * (3)+ dirIndex])))!= 0)
										if (cellData[2525 + dirIndex * 101 + curUnit] == lookupTable[offsets[46]
											        				+ lookupTable[offsets[34] +cellData[2323 + curUnit] * 3 + dirIndex]])	
											if (( rng.nextInt() & 1) == 0) // 50 % probability
												// reset control counter
												cellData[2525 + dirIndex * 101 + curUnit] = 0;
									if (cellData[2525 + dirIndex * 101 + curUnit] == 0)
									{
										// slot type 10 rolls a new random flag at the start of each cycle
										if (lookupTable[offsets[34] + cellData[2323 + curUnit]  * (3) + dirIndex] == 10)
										{
											cellData[2929 + curUnit] &= 127;
											cellData[2929 + curUnit] |= (nextRandom() & 1) << 7;
										}
									}
								}

							if ((cellData[2929 + curUnit] & (1 << 6)) != 0)
								propagateColors();
							else {
								if ((cellData[202 + curUnit] == 0)
										&& (cellData[303 + curUnit] == 0)) {
									attackRange = cellData[1919 + curUnit] != 0 ? attackTable[3][cellData[2323 + curUnit]] : 0;
									targetDistance = distanceToTarget( 0);
								}

								if ((cellData[2424 + curUnit] != 0) || !handleThreat()) {
									if ((cellData[202 + curUnit] == 0)
											&& (cellData[303 + curUnit] == 0)
											&& ((cellData[1010 + curUnit] >= cellData[1111 + curUnit])
													|| (targetDistance <= attackRange))) {
										cellData[1414 + curUnit] = 0;
										cellData[1111 + curUnit] = 0;
										updateLayers();
									} else {
										cellData[1414 + curUnit] = 1;
										if ((cellData[202 + curUnit] == 0) && (cellData[303 + curUnit] == 0)) {
											if (!tryMove())
												updateLayers();
										} else {
											updateMotion();
											updateLayers();
										}
									}
								}
							}
						}
					}
				}

		if ((screen.stage == 5) && ((canvas.score == 20 * 100))
				&& (destinationState < 1))
			state = 2;// loose
		updateTick();
	}
	
	// Updates the counter kept at offset 5151 for the current unit from the visibility masks.
	private void updateTimers() {
		if (cellData[5151 + curUnit] < 0) {
			if (canvas.graphicsQuality < 2
					&& ((canvas.fogPlanes[canvas.playerSlot][1][cellData[0 + curUnit] >> 5][cellData[101 + curUnit]] >> (cellData[0
							+ curUnit] & 31)) & 1) != 0)
				cellData[5151 + curUnit] = 0;
			if (canvas.graphicsQuality == 2)
				if (((canvas.sightPlane[cellData[0 + curUnit] >> 5][cellData[101 + curUnit]] >> (cellData[0 + curUnit] & 31)) & 1) != 0)
					cellData[5151 + curUnit] = 0;
			if (canvas.graphicsQuality > 2) {
				cellData[5151 + curUnit] = 0;
				return;
			}
		} else
		if (cellData[5151 + curUnit] <= (canvas.spriteShorts[6][284]
				- canvas.spriteShorts[5][284])) {
			cellData[5151 + curUnit]++;
			return;
		} else {
			if (canvas.graphicsQuality < 2
					&& ((canvas.fogPlanes[canvas.playerSlot][1][cellData[0 + curUnit] >> 5][cellData[101 + curUnit]] >> (cellData[0
							+ curUnit] & 31)) & 1) == 0)
				cellData[5151 + curUnit]++;

			if (canvas.graphicsQuality == 2) {
				if (((canvas.sightPlane[cellData[0 + curUnit] >> 5][cellData[101 + curUnit]] >> (cellData[0 + curUnit] & 31)) & 1) == 0)
					cellData[5151 + curUnit]++;
			}
		}
	}
	
	private void propagateColors() {
				if (cellData[1414 + curUnit] == 0) {
					if (cellData[404 + curUnit] != cellData[707 + curUnit])// not aligned
						updateDirection(0);
					else {
						cellData[1414 + curUnit] = 3;
						cellData[1313 + curUnit] = 0;

						if ((0x403f >> cellData[2323 + curUnit] & 1) == 0) {
							cellData[404 + curUnit] = 0;
							cellData[707 + curUnit] = 0;
						}
						else
						if  ((0x1c000 >> cellData[2323 + curUnit] & 1) != 0) {
							cellData[404 + curUnit] = cellData[505 + curUnit];
							cellData[707 + curUnit] = cellData[505 + curUnit];
						}						
					}	
				}
				// turn the other slots towards the unit's direction
				for (dirIndex = 1; dirIndex < 3; dirIndex++) 
					if (lookupTable[offsets[32] + cellData[2323 + curUnit] * (3)+ dirIndex] < 0)
						continue;
					else {
							if (cellData[404 + curUnit] != cellData[404 + dirIndex * 101 + curUnit]) {
								cellData[707 + dirIndex * 101 + curUnit] = cellData[404 + curUnit];
									updateDirection(dirIndex);
					}					
				}	
	}
	
	
	// Handles targets of the unit and its slots; returns true when the unit's tick is finished.
	private boolean handleThreat() {
		if (((cellData[2929 + curUnit] & (1 << 5)) != 0)) {
			handleEscape(canvas.aiSide != side);
			return true;
		}

		if (cellData[1919 + curUnit] != 0)
			validateMove(0);
		else {
			if ((cellData[0 + curUnit] == cellData[1717 + curUnit])
					&& (cellData[101 + curUnit] == cellData[1818 + curUnit])) {
				cellData[1515 + curUnit] = 0;

				if ((cellData[4545 + curUnit] > 0) && (((7 << 14) & (1 << cellData[2323 + curUnit])) == 0))
					stepPath();
			}
		}
		// index 0 is the unit itself, 1..3 its slots

				if (attackTable[3][cellData[2323 + curUnit]] > 0) {
					for (weaponSlot = 0; weaponSlot < 4; weaponSlot++) {
						if (((weaponSlot == 0))
								&& (((cellData[1515 + curUnit] > 0) || ((cellData[1919 + curUnit] > 0)
								    && (cellData[1919 + curUnit] <= (100)) && (targetDistance <= attackRange)))))
								continue;
						// slot skipped when missing or when its target does not need to change
						if ((weaponSlot > 0)
						&& ((lookupTable[offsets[34] + cellData[2323 + curUnit] * (3) + weaponSlot - 1] == -1)
						|| ((cellData[1919 + curUnit] != 0)
						&& (cellData[1919 + curUnit] == cellData[1919 + weaponSlot * 101 + curUnit]))
						|| ((cellData[1919 + curUnit] == 0)
						&& (cellData[1919 + weaponSlot * 101 + curUnit] > 0))))
								continue;
						if ((weaponSlot > 0)
								&& (cellData[1919 + curUnit] != 0)
								&& (cellData[1919 + curUnit] <= (100))
								&& (cellData[1919 + weaponSlot * 101 + curUnit] > (100))) {
							cellData[2828 + curUnit] &= ~(1 << (weaponSlot - 1));
							cellData[1919 + weaponSlot * 101 + curUnit] = 0;
						}
						// a slot in range takes over the unit's target
						if ((weaponSlot > 0)
								&& (cellData[1919 + curUnit] != 0)
								&& (targetDistance <= adjustedValues[1][lookupTable[offsets[34] + cellData[2323 + curUnit] * 3
										+ weaponSlot - 1]])
								&& ((cellData[1414 + curUnit] == 0) || withinArc(directionToTarget( 0), weaponSlot))) {
							if (cellData[1919 + weaponSlot * 101 + curUnit] != cellData[1919 + curUnit])
								cellData[2828 + curUnit] &= ~(1 << (weaponSlot - 1));
							cellData[1919 + weaponSlot * 101 + curUnit] = cellData[1919 + curUnit];
							cellData[3131 + weaponSlot * 101 + curUnit] = cellData[3131 + curUnit];
							continue;
						}
						// otherwise search a new target within range
						int limit = (cellData[1919 + weaponSlot * 101 + curUnit] != 0)
								&& (cellData[1919 + weaponSlot * 101 + curUnit] <= (100)) ? 2
								: 4;
						int value = ((weaponSlot == 0)
								&& (((7 << 14) & (1 << cellData[2323 + curUnit])) == 0) && ((cellData[2828 + curUnit] & 64) == 0)) ? Math
								.max(attackTable[1][cellData[2323 + curUnit]],
										attackTable[3][cellData[2323 + curUnit]])
								: (weaponSlot > 0 ? adjustedValues[1][lookupTable[offsets[34]
										+ cellData[2323 + curUnit] * (3)+ weaponSlot - 1]]
										: attackTable[3][cellData[2323 + curUnit]]);

						computeBounds(cellData[0 + curUnit],
								cellData[101 + curUnit], value);
						for (groupIndex = (side ^ 1); groupIndex < limit; groupIndex += 2) {
							scanGroup = groupIndex;

							if (scanRegion(cellData[0 + curUnit], cellData[101 + curUnit],
									0, value, attackTable[3][cellData[2323
											+ curUnit]])) {
								relaxCell(curUnit, weaponSlot, true);
								break;
							}
						}

					}
				}
		if (side == canvas.aiSide) {
			if ((targetDistance <= attackTable[(((7 << 14) & (1 << cellData[2323
					+ curUnit])) == 0 ? 1
					: 3)][cellData[2323 + curUnit]])
					&& (cellData[1919 + curUnit] != 0)
					&& (cellData[1919 + curUnit] <= 100)) {
					if ((lookupTable[offsets[52] + cellData[2323 + curUnit]] >= 0)
							&& (costTable2[indexTable[4] + cellData[2323
									+ curUnit]] > 1)) {
						scanGroup = side ^ 1;

						if ((cellData[1919 + curUnit] < 0)
								|| scanRegion(cellData[1717 + curUnit],
										cellData[1818 + curUnit],
										costTable2[indexTable[4]
												+ cellData[2323 + curUnit]],
										5, 0))
							cellData[2929 + curUnit] |= (1 << 5);
					}
			} else if (((7 << 14) & (1 << cellData[2323 + curUnit])) != 0)
				cellData[2929 + curUnit] |= (1 << 5);
		}
		if ((cellData[2929 + curUnit] & (1 << 5)) != 0) {
			handleEscape(canvas.aiSide != side);
			return true;
		}
		if ((cellData[1010 + curUnit] >= cellData[1111 + curUnit])
				&& (cellData[0 + curUnit] != cellData[1717 + curUnit] || cellData[101
				+ curUnit] != cellData[1818 + curUnit])
				&& (targetDistance > attackRange)) {
				applyEval(cellData[101 + curUnit],
					cellData[0 + curUnit],
					cellData[1818
							+ curUnit],
					cellData[1717
							+ curUnit]);
		}
		return false;
	}
	
	// Moves the unit along its route; returns true when the next route cell was blocked.
	private boolean tryMove() {

		short index = (cellMap[unitRoutes[1][curUnit][cellData[1010 + curUnit]]][unitRoutes[0][curUnit][cellData[1010 + curUnit]]]);
		if ((index != 0) && !(121 <= index && index <= 123)) {
			if ((index <= 50 * (side ^ 1))
					|| (index > 50 * ((side ^ 1) + 1))
					|| ((0x403f & (1 << cellData[index + 2323])) == 0)
					|| ((0x3f80 & (1 << cellData[2323 + curUnit])) == 0)
					|| ((cellData[index + 2828] & (1 << 3)) != 0)) {
				if ((cellData[4545 + curUnit] > 0) && (((7 << 14) & (1 << cellData[2323 + curUnit])) == 0))
					stepPath();
				int cover;
				if (cellData[1919 + curUnit] != 0)
					cover = 1;
				else {
					cover = 0;
					for (int step = cellData[1010 + curUnit]; step < cellData[1111 + curUnit]; step++)
						if (cellMap[unitRoutes[1][curUnit][step]][unitRoutes[0][curUnit][step]] == 0
								|| evaluateCell(unitRoutes[0][curUnit][step],
										 unitRoutes[1][curUnit][step]) == 0) {
							cover = 1;
							break;
						}
				}
				if (cover == 0)
					cover = distanceToTarget(0) > 5 ? 1 : 0;

				boolean stepped = false;
				if ((cover != 0) && (index > side * 50)
						&& (index <= (side + 1) * 50)
						&& (getCost( index))) {
					if ((cellData[1515 + curUnit] >= 5)
							|| (cellData[1515 + curUnit] <= -5)) {
						cellData[2828 + curUnit] |= (1 << 5);
						cellData[1515 + curUnit] = (byte) (cellData[1515 + curUnit] > 0 ? 1
								: 0);
					} else {
						cellData[1515 + curUnit] += (cellData[1515 + curUnit] > 0 ? 1
								: -1);
						cellData[1313 + curUnit] = 0;
						stepped = true;
					}
				}

				if (!stepped) {
					if (cover != 0) {
						cellData[707 + curUnit] = cellData[404 + curUnit];
					
						applyEval(cellData[101 + curUnit],
							cellData[0 + curUnit],
							cellData[1818 + curUnit],
							cellData[1717 + curUnit]);
					}

					else {
						cellData[1515 + curUnit] = 0;
						cellData[1717 + curUnit] = cellData[0 + curUnit];
						cellData[1818 + curUnit] = cellData[101 + curUnit];
						cellData[1919 + curUnit] = 0;
					}
				}
				cellData[2424 + curUnit] = (byte) ((cellData[2424 + curUnit] + 1) % (attackTable[0][cellData[2323 + curUnit]]));
				return true;
			}
			cellData[index + 2828] |= (1 << 3);
			cellData[5050 + curUnit] = cellData[index + 4949];
		}
		if (cellData[404 + curUnit] == cellData[707 + curUnit]) 
			cellData[707 + curUnit] = lookupTable[offsets[3]
                        			 		+ (((unitRoutes[0][curUnit][cellData[1010 + curUnit]]) - (cellData[0 + curUnit] ) + 1) * (3))
                         			 		+ ((unitRoutes[1][curUnit][cellData[1010 + curUnit]]) - (cellData[101 + curUnit])) + 1];
		if (cellData[404 + curUnit] != cellData[707 + curUnit]) { 
			updateDirection( 0);
			}
		// facing the next cell: step onto it
		if (cellData[404 + curUnit] == cellData[707 + curUnit]) {
			if ((index == 0)	|| (121 <= index && index <= 123)) {
				cellData[5050 + curUnit] = (byte) index;
				cellMap[unitRoutes[1][curUnit][cellData[1010 + curUnit]]][unitRoutes[0][curUnit][cellData[1010 + curUnit]]] = 127;
			}
			cellData[1010 + curUnit]++;
			cellData[2828 + curUnit] |= (1 << 4);
			updateMotion();
		}
		return false;
	}

    private void updateLayers() {
        dirIndex = 0;
        while (dirIndex < 3) {
            if (cellData[2020 + dirIndex * 101 + curUnit] != 0
                    && cellData[2525 + dirIndex * 101 + curUnit] == 0) {
                validateMove(dirIndex + 1);
            }
            if (cellData[2020 + dirIndex * 101 + curUnit] != 0) {
                if ((dirIndex > 0 || cellData[1414 + curUnit] == 0)
                        && cellData[404 + dirIndex * 101
                                + curUnit] != cellData[707 + dirIndex * 101 + curUnit]) {
                    updateDirection(dirIndex);
                }
                if ((cellData[2828 + curUnit] & 1 << dirIndex) != 0) {
                    byte piece = lookupTable[offsets[34]
                            + cellData[2323 + curUnit] * 3 + dirIndex];
                    if ((lookupTable[offsets[46] + piece] == 0 && cellData[2525
                            + dirIndex * 101 + curUnit] == lookupTable[offsets[45] + piece])
                            || (lookupTable[offsets[46] + piece] != 0
                                    && cellData[2525 + dirIndex * 101
                                            + curUnit] % lookupTable[offsets[45]
                                                    + piece] == 1
                                    && cellData[2525 + dirIndex * 101
                                            + curUnit] < lookupTable[offsets[46]
                                                    + piece])
                            || (piece == 14 && cellData[2525 + dirIndex * 101
                                    + curUnit] == 2)) {
                        addEntry(cellData[0 + curUnit], cellData[101 + curUnit], cellData[202 + curUnit],
                                cellData[303 + curUnit], cellData[2020 + dirIndex * 101 + curUnit], curUnit,
                                piece, cellData[3232 + dirIndex * 101 + curUnit], 0,
                                -1);
                    }
                }
            }
            if (dirIndex > 0
                    && (114688 >> cellData[2323 + curUnit] & 1) == 0
                    && cellData[2020 + dirIndex * 101 + curUnit] == 0
                    && (cellData[2828 + curUnit] & 1 << dirIndex) == 0) {
                cellData[707 + dirIndex * 101
                        + curUnit] = cellData[404 + curUnit];
                if (cellData[707 + dirIndex * 101 + curUnit] != cellData[404
                        + dirIndex * 101 + curUnit]) {
                    updateDirection(dirIndex);
                }
            }
            dirIndex++;
        }
        if (cellData[202 + curUnit] == 0 && cellData[303 + curUnit] == 0) {
            cellData[2424 + curUnit] = (byte) ((cellData[2424 + curUnit] + 1)
                    % attackTable[0][cellData[2323 + curUnit]]);
        } else {
            cellData[2424 + curUnit] = (byte) -1;
        }
        if (blastType != -1) {
            cellData[4949
                    + curUnit] = 0;
            spawnAroundPoint(cellData[0 + curUnit], cellData[101 + curUnit]);
        }
    }

    private void updateTick() {
        if (screen.stage == 2 && destinationState == 2
                && destinationCount % 3 == 1) {
            takeDamage((byte) (destinationCount / 3 + 1),
                    cellData[5454 + destinationCount / 3 + 1] & 255);
        }
        side = 0;
        while (side < 2) {
            int income = baseIncome[side];
            curUnit = side * 50 + 1;
            while (curUnit <= (side + 1) * 50) {
                if (cellData[5454 + curUnit] != 0) {
                    if (cellData[5454 + curUnit] == -1) {
                        cellData[6565 + curUnit]++;
                        if (cellData[6565 + curUnit] == 2) {
                            cellData[5454 + curUnit] = 0;
                            if ((cellData[5656 + curUnit] == 4
                                    || cellData[5656
                                            + curUnit] == 12)
                                    && cellData[6868 + curUnit] >= 0) {
                                blockedBits &= ~(1L
                                        << cellData[6868 + curUnit]);
                            }
                            for (int row = cellData[curUnit
                                    + 6464]; row < cellData[curUnit + 6464]
                                            + canvas.spriteBytes[19][cellData[curUnit
                                                    + 5656]]; row++) {
                                for (int col = cellData[curUnit
                                        + 6363]; col < cellData[curUnit + 6363]
                                                + canvas.spriteBytes[18][cellData[curUnit
                                                        + 5656]]; col++) {
                                    cellMap[row][col] = 0;
                                }
                            }
                            dTable[(curUnit - 1) / 50][1]--;
                            recomputeSlotSums((curUnit - 1) / 50);
                            screen.code = (byte) 4;
                            if ((curUnit - 1) / 50 == canvas.aiSide
                                    && lookupTable[offsets[94]
                                            + cellData[curUnit + 5656]] % 3 == 0) {
                                squadBuildings[cellData[curUnit + 6666]]--;
                            }
                            if ((curUnit - 1) / 50 == canvas.playerSlot) {
                                dTable[canvas.playerSlot][8]++;
                                dTable[canvas.playerSlot ^ 1][6]++;
                            } else {
                                dTable[canvas.playerSlot][6]++;
                                dTable[canvas.playerSlot ^ 1][8]++;
                            }
                            if (state == 0) {
                                if ((curUnit - 1) / 50 != canvas.playerSlot) {
                                    if (winCondition == 0
                                            && dTable[(curUnit - 1) / 50][0] <= 0
                                            && dTable[(curUnit - 1) / 50][1]
                                                    <= 0) {
                                        state = (byte) 1;
                                    }
                                    if (winCondition == 1) {
                                        state = (byte) 1;
                                        for (int row = (curUnit - 1) / 50
                                                * 50 + 1; row <= ((curUnit - 1)
                                                        / 50 + 1)
                                                        * 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) > 1
                                                    && lookupTable[offsets[94]
                                                            + cellData[row
                                                                    + 5656]] % 3 == 0) {
                                                state = (byte) 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (winCondition > 50) {
                                        for (int row = (curUnit - 1) / 50
                                                * 50 + 1; row <= (curUnit - 1)
                                                        / 50 * 50
                                                        + winCondition - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                state = (byte) 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if ((curUnit - 1) / 50 == canvas.playerSlot) {
                                    if (lossCondition == 0
                                            && dTable[(curUnit - 1) / 50][0] <= 0
                                            && dTable[(curUnit - 1) / 50][1]
                                                    <= 0) {
                                        state = (byte) 2;
                                    }
                                    if (lossCondition == 1) {
                                        state = (byte) 2;
                                        for (int row = (curUnit - 1) / 50
                                                * 50 + 1; row <= ((curUnit - 1)
                                                        / 50 + 1)
                                                        * 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) > 1
                                                    && lookupTable[offsets[94]
                                                            + cellData[row
                                                                    + 5656]] % 3 == 0) {
                                                state = (byte) 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (lossCondition > 50) {
                                        for (int row = (curUnit - 1) / 50
                                                * 50 + 1; row <= (curUnit - 1)
                                                        / 50 * 50
                                                        + lossCondition - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                state = (byte) 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            spawnCellEffect(cellData[curUnit + 5252],
                                    cellData[5353 + curUnit], (byte) 0,
                                    (byte) 0,
                                    lookupTable[offsets[64] + cellData[curUnit
                                            + 5656]]);
                        }
                    } else if (!updateUnitStatus()) {
                        byte target = lookupTable[offsets[60]
                                + cellData[curUnit + 5656]];
                        if (target >= 0) {
                            updateTarget(target);
                        }
                        if (lookupTable[offsets[94] + cellData[curUnit
                                + 5656]] % 3 > 0) {
                            produceUnit();
                        }
                        if ((cellData[curUnit + 5656] == 4
                                || cellData[curUnit + 5656] == 12)
                                && cellData[curUnit + 6868] >= 0) {
                            if ((canvas.score & 3) == 0) {
                                cellData[6565 + curUnit]++;
                            }
                            if (cellData[6565
                                    + curUnit] >= cellData[6767
                                            + curUnit]) {
                                cellData[6565 + curUnit] = cellData[curUnit
                                        + 6868];
                                applyEffect(cellData[curUnit
                                        + 6868]);
                                blockedBits |= 1L
                                        << cellData[curUnit
                                                + 6868];
                                cellData[6868 + curUnit] = (byte) -1;
                                if (-screen.cursorOffset == curUnit) {
                                    screen.returnCursor = screen.cursorRow;
                                    screen.cursorRow = screen
                                            .findFreeSlot(screen.cursorRow, 1);
                                    if (screen.cursorRow < 0) {
                                        screen.cursorRow = screen.returnCursor;
                                    }
                                    screen.dirty = true;
                                }
                            }
                        }
                        if (side != canvas.aiSide
                                && lookupTable[offsets[94]
                                        + cellData[curUnit + 5656]] % 3 == 0
                                && (canvas.score & 127) == 127) {
                            dTable[side][4] = (short) clamp(
                                    dTable[side][4] + income, 0,
                                    30000);
                            income = income * 7 / 10;
                            if (side == canvas.playerSlot) {
                                screen.commandIds[7] = (byte) 0;
                            }
                        }
                    }
                }
                curUnit++;
            }
            side++;
        }
        for (byte idx = 0; idx < 50; idx++) {
            if (effectData[1][idx] != -1) {
                effectData[1][idx]++;
                if (effectData[1][idx] > canvas.spriteShorts[6][effectData[0][idx]]
                        - canvas.spriteShorts[5][effectData[0][idx]]) {
                    effectData[1][idx] = (byte) -1;
                    if (effectHeads[effectData[3][idx]][effectData[2][idx]] != idx) {
                        for (byte prev = effectHeads[effectData[3][idx]][effectData[2][idx]];
                                effectData[6][prev] >= 0;
                                prev = effectData[6][prev]) {
                            if (effectData[6][prev] == idx) {
                                effectData[6][prev] = effectData[6][idx];
                                break;
                            }
                        }
                    } else {
                        effectHeads[effectData[3][idx]][effectData[2][idx]] = effectData[6][idx];
                    }
                    effectData[6][idx] = (byte) -1;
                }
            }
        }
        advanceCommands();
        refresh(true);
        flush();
        canvas.score++;
        if (playerHitTicks >= 0) {
            playerHitTicks++;
            if (playerHitTicks >= 200) {
                playerHitTicks = -1;
            }
        }
    }

    private boolean updateUnitStatus() {
        if (cellData[5555 + curUnit] != 0
                && (canvas.score & 15) == (curUnit & 15)) {
            targetId = cellData[5555 + curUnit];
            targetX = targetId > 0 ? cellData[0 + targetId]
                    : cellData[5252 - targetId];
            targetY = targetId > 0 ? cellData[101 + targetId]
                    : cellData[5353 - targetId];
            searchFrom(cellData[5252 + curUnit], cellData[5353 + curUnit],
                    7, side);
            cellData[5555 + curUnit] = (byte) 0;
        }
        if (cellData[7171 + curUnit] == 0) {
            cellData[5757 + curUnit] = (byte) 0;
            cellData[6969 + curUnit] = (byte) -1;
            return true;
        }
        if ((cellData[6060 + curUnit] & 1) != 0) {
            if (canvas.score % 3 == curUnit % 3) {
                cellData[5454 + curUnit]++;
                if ((cellData[5454 + curUnit]
                        & 255) >= (lookupTable[offsets[59]
                                + cellData[5656 + curUnit]] & 255)) {
                    cellData[6060 + curUnit] &= -2;
                    recomputeSlotSums(side);
                }
            }
            return true;
        }
        if (canvas.score % 15 == curUnit % 15 && (cellData[5454
                + curUnit] & 255) < (lookupTable[offsets[59]
                        + cellData[5656 + curUnit]] & 255)) {
            cellData[5454 + curUnit]++;
        }
        return false;
    }

    private void updateTarget(byte kind) {
        if ((canvas.score + curUnit) % adjustedValues[2][kind] == 0) {
            if (cellData[5757 + curUnit] != 0) {
                byte kind2 = kind;
                int base = (cellData[5757 + curUnit]) > 0 ? 1616
                        : 5454;
                int base2 = (cellData[5757 + curUnit]) > 0 ? 3030
                        : 5858;
                int absTarget = Math.abs(cellData[5757 + curUnit]);
                if ((cellData[base + absTarget]
                        + 1 & 255) > 1
                        && cellData[5959 + curUnit] == cellData[base2 + absTarget]) {
                    int dx = (cellData[5757 + curUnit] > 0
                            ? cellData[0 + cellData[5757 + curUnit]]
                            : cellData[5252
                                    - cellData[5757 + curUnit]])
                            - cellData[5252 + curUnit];
                    int dy = (cellData[5757 + curUnit] > 0
                            ? cellData[101 + cellData[5757 + curUnit]]
                            : cellData[5353
                                    - cellData[5757 + curUnit]])
                            - cellData[5353 + curUnit];
                    // distance from the 31x31 lookup grid, or 127 when out of range
                    int distance;
                    if (-15 <= dx && dx <= 15 && -15 <= dy && dy <= 15) {
                        distance = (lookupTable[offsets[4]
                                + 31 * (dy + 15) + dx + 15] & 255) >> 3;
                    } else {
                        distance = 127;
                    }
                    if (distance <= adjustedValues[1][kind2]) {
                        cellData[7070 + curUnit] = (byte) buildingTargetDirection();
                    } else {
                        cellData[5757 + curUnit] = (byte) 0;
                    }
                } else {
                    cellData[5757 + curUnit] = (byte) 0;
                }
            }
            if (cellData[5757 + curUnit] == 0) {
                byte kind2 = kind;
                computeBounds(cellData[5252 + curUnit],
                        cellData[5353 + curUnit], adjustedValues[1][kind2]);
                groupIndex = side ^ 1;
                while (groupIndex < 4) {
                    scanGroup = groupIndex;
                    if (scanRegion(cellData[5252 + curUnit],
                            cellData[5353 + curUnit], -1,
                            adjustedValues[1][kind2], 0)) {
                        cellData[5757 + curUnit] = (byte) targetId;
                        cellData[5959 + curUnit] = (targetId > 0
                                ? cellData[3030 + targetId]
                                : cellData[5858 - targetId]);
                        cellData[7070 + curUnit] = (byte) buildingTargetDirection();
                        break;
                    }
                    groupIndex += 2;
                }
            }
        }
        if (cellData[6969 + curUnit] >= 0 || cellData[5757 + curUnit] != 0) {
            cellData[6969 + curUnit]++;
            if (cellData[6969 + curUnit] >= adjustedValues[2][kind]) {
                cellData[6969
                        + curUnit] = (byte) (cellData[5757
                                + curUnit] != 0 ? 0 : -1);
            }
        }
        if (cellData[5757 + curUnit] != 0
                && cellData[6969 + curUnit] < lookupTable[offsets[46]
                        + kind]
                && (cellData[6969 + curUnit]) % lookupTable[offsets[45]
                        + kind] == (kind == 9 ? 0 : 1)) {
            addEntry(cellData[5252 + curUnit], cellData[5353 + curUnit],
                    lookupTable[offsets[62]
                            + (cellData[5656 + curUnit] << 1)],
                    lookupTable[offsets[62]
                            + (cellData[5656 + curUnit] << 1) + 1],
                    cellData[5757 + curUnit], -curUnit,
                    kind, cellData[5959 + curUnit],
                    cellData[5656 + curUnit] != 7
                            && cellData[5656 + curUnit] != 14 ? 0 : 15,
                    -1);
        }
    }

    private void produceUnit() {
        if (cellData[6868 + curUnit] >= 0) {
            byte type = lookupTable[offsets[94]
                    + cellData[5656 + curUnit]];
            byte typeIndex = lookupTable[offsets[95 + (type << 1)]
                    + lookupTable[offsets[96 + (type << 1)]
                            + screen.columnHeights[type]]
                    + cellData[6868 + curUnit]];
            int buildTime = lookupTable[offsets[42] + unitTypes[typeIndex]]
                    * buildTimeScales[lookupTable[offsets[94]
                            + cellData[5656 + curUnit]]]
                    / 10;
            if (side == canvas.aiSide && screen.difficulty > 0) {
                buildTime = buildTime * 3 / 4;
            }
            if ((canvas.score & 1) == 0) {
                cellData[6565 + curUnit]++;
                if (dTable[side][0] >= (side == canvas.playerSlot && screen.mode != 2
                        ? lookupTable[offsets[132] + screen.phase]
                        : (byte) 50)
                        && cellData[6565 + curUnit] >= buildTime) {
                    cellData[6565 + curUnit] = (byte) (buildTime - 1);
                }
            }
            if (cellData[6565 + curUnit] >= buildTime) {
                findFreeCell(127,
                        cellData[6363 + curUnit]
                                + canvas.spriteBytes[18][cellData[5656 + curUnit]] / 2,
                        cellData[6464 + curUnit]
                                + canvas.spriteBytes[19][cellData[5656 + curUnit]] - 1);
                int newUnit;
                if ((newUnit = spawnUnit(unitTypes[typeIndex],
                        freeX, freeY, side,
                        cellData[6666 + curUnit], 0)) > 0
                        && (cellData[6161 + curUnit] < cellData[6363
                                + curUnit]
                                || cellData[6262 + curUnit] < cellData[6464
                                        + curUnit]
                                || cellData[6161 + curUnit] >= cellData[6363
                                        + curUnit]
                                            + canvas.spriteBytes[18][cellData[5656
                                                    + curUnit]]
                                || cellData[6262 + curUnit] >= cellData[6464
                                        + curUnit]
                                            + canvas.spriteBytes[19][cellData[5656
                                                    + curUnit]])) {
                    cellData[newUnit + 1717] = (byte) clamp(
                            cellData[6161 + curUnit], 0, width - 1);
                    cellData[newUnit + 1818] = (byte) clamp(
                            cellData[6262 + curUnit], 0, height - 1);
                }
                pickNextSlot();
                if (side == canvas.playerSlot) {
                    screen.commandIds[6] = (byte) 0;
                }
            }
        } else if (cellData[6767 + curUnit] >= 0) {
            pickNextSlot();
        }
    }

    /** Returns the start of the first run of len empty entries in queueOwners, or -1. */
    final byte findFreeSlot(int len) {
        byte found = -1;
        byte start = 0;
        while (start <= 60 - len) {
            byte run;
            for (run = 0; run < len && queueOwners[start + run] == 0; run++);
            if (run >= len) {
                found = start;
                break;
            }
            start = (byte) ((byte) (start + run) + 1);
        }
        return found;
    }

    // Moves every live entry of the ring buffer and resolves the ones whose time is up
    final void refresh(boolean step) {
        int i;
        this.movedCount = 0;
        GameCanvas.musicTrack = 0;
        this.index = 0;
        boolean atHead = true;
        while (this.index < this.shotCount) {
            this.cellIndex = (this.shotHead + this.index) % 400;
            if (this.shotTargets[this.cellIndex] == 0) {
                if (atHead) {
                    this.movedCount++;
                }
                this.index++;
            } else {
                GameCanvas.musicTrack = 2;
                if (this.cellKind[this.cellIndex] != 10 || step) {
                    this.cellTimer[this.cellIndex] += 1;
                }
                if (this.cellKind[this.cellIndex] != 10 || (this.cellTimer[this.cellIndex] <= 6 && step)) {
                    this.endXs[this.cellIndex] += this.stepXs[this.cellIndex];
                    this.endYs[this.cellIndex] += this.stepYs[this.cellIndex];
                    if (this.lookupTable[this.offsets[48] + this.cellKind[this.cellIndex]] == 2) {
                        i = 3;
                        while (i > 0) {
                            this.path[0][i][this.cellIndex] = this.path[0][i - 1][this.cellIndex];
                            this.path[1][i][this.cellIndex] = this.path[1][i - 1][this.cellIndex];
                            i--;
                        }
                        this.path[0][0][this.cellIndex] = (byte) -this.stepXs[this.cellIndex];
                        this.path[1][0][this.cellIndex] = (byte) -this.stepYs[this.cellIndex];
                    }
                    if (this.lookupTable[this.offsets[39] + this.cellKind[this.cellIndex]] != 0) {
                        this.endXs[this.cellIndex] += this.rng.nextInt() & 1;
                        this.endYs[this.cellIndex] += this.rng.nextInt() & 1;
                    }
                    this.deltaX = (((this.endXs[this.cellIndex] + 3000) + 15) / 30) - 100;
                    this.deltaY = (((this.endYs[this.cellIndex] + 2000) + 10) / 20) - 100;
                    this.cellX[this.cellIndex] += this.deltaX;
                    this.cellY[this.cellIndex] += this.deltaY;
                    this.endXs[this.cellIndex] -= this.deltaX * 30;
                    this.endYs[this.cellIndex] -= this.deltaY * 20;
                }
                if (this.cellX[this.cellIndex] < 0 || this.cellY[this.cellIndex] < 0 || this.cellX[this.cellIndex] >= this.width || this.cellY[this.cellIndex] >= this.height) {
                    if (atHead) {
                        this.movedCount++;
                    }
                    this.shotTargets[this.cellIndex] = 0;
                    this.index++;
                } else {
                    if (this.cellKind[this.cellIndex] == 10 && step && this.cellTimer[this.cellIndex] <= 6 && (this.cellTimer[this.cellIndex] & 1) == 0 && (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || ((this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 1) / 50) != 0)) {
                        if (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || (16447 & (1 << this.cellData[this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323])) == 0) {
                            if ((this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1 && this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 100) || ((-this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) >= 1 && (-this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) <= 100) || (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1001 && this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 1200)) {
                                byte defense = this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 ? (byte) 0 : this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 0 ? this.attackTable[2][this.cellData[this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323]] : this.buildingDefense[((-this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) - 1) / 50];
                                resolveShot(this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.shooters[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                            }
                        } else {
                            resolveShot(this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.shooters[this.cellIndex], this.cellKind[this.cellIndex], this.cellData[this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 1616], this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                        }
                    }
                    if (this.cellTimer[this.cellIndex] > this.cellLimit[this.cellIndex]) {
                        if (atHead) {
                            this.movedCount++;
                        }
                        processCell();
                        this.index++;
                    } else {
                        atHead = false;
                        this.index++;
                    }
                }
            }
        }
        this.shotHead = (this.shotHead + this.movedCount) % 400;
        this.shotCount -= this.movedCount;
    }

    private void processCell() {
        if (this.cellKind[this.cellIndex] != 10) {
            // Row of the effect table: 1 when the target is gone or out of reach, 2 for a hit, 0 otherwise
            int outcome = this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0 && this.shotTargets[this.cellIndex] > 0 && this.shotTargets[this.cellIndex] <= 100 && (this.cellData[this.shotTargets[this.cellIndex] + 1616] <= 0 || Math.abs((((this.cellData[this.shotTargets[this.cellIndex] + 0] - this.cellX[this.cellIndex]) * 30) + this.cellData[this.shotTargets[this.cellIndex] + 202]) - this.endXs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.shotTargets[this.cellIndex] + 2323] << 1)] || Math.abs((((this.cellData[this.shotTargets[this.cellIndex] + 101] - this.cellY[this.cellIndex]) * 20) + this.cellData[this.shotTargets[this.cellIndex] + 303]) - this.endYs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.shotTargets[this.cellIndex] + 2323] << 1) + 1]) ? 1 : this.shotTargets[this.cellIndex] >= 0 && this.shotTargets[this.cellIndex] <= 100 && (this.shotTargets[this.cellIndex] <= 0 || (16447 & (1 << this.cellData[this.shotTargets[this.cellIndex] + 2323])) != 0) ? 2 : 0;
            int effect = this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]] + ((this.rng.nextInt() & 65535) % (this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome] + 1] - this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]]));
            if (this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0) {
                if (this.shotTargets[this.cellIndex] > 100 || this.targetSerials[this.cellIndex] == (this.shotTargets[this.cellIndex] > 0 ? this.cellData[this.shotTargets[this.cellIndex] + 3030] : this.cellData[5858 - this.shotTargets[this.cellIndex]])) {
                    if (effect < 45 || effect >= 51) {
                        addSpriteEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
                    } else {
                        addSpriteEffect(this.cellData[this.shotTargets[this.cellIndex] + 0], this.cellData[this.shotTargets[this.cellIndex] + 101], this.cellData[this.shotTargets[this.cellIndex] + 202], this.cellData[this.shotTargets[this.cellIndex] + 303], effect);
                    }
                    byte defense = this.shotTargets[this.cellIndex] > 100 ? (byte) 0 : this.shotTargets[this.cellIndex] > 0 ? this.attackTable[2][this.cellData[this.shotTargets[this.cellIndex] + 2323]] : this.buildingDefense[((-this.shotTargets[this.cellIndex]) - 1) / 50];
                    resolveShot(this.shotTargets[this.cellIndex], this.shooters[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                }
            } else {
                if (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 0 && (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 124 || this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] == 127)) {
                    stackCellEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex]);
                }
                for (int y = Math.max(this.cellY[this.cellIndex] - 1, 0); y <= Math.min(this.cellY[this.cellIndex] + 1, this.height - 1); y++) {
                    for (int x = Math.max(this.cellX[this.cellIndex] - 1, 0); x <= Math.min(this.cellX[this.cellIndex] + 1, this.width - 1); x++) {
                        if ((this.cellMap[y][x] >= 1 && this.cellMap[y][x] <= 100) || ((-this.cellMap[y][x]) >= 1 && (-this.cellMap[y][x]) <= 100) || (this.cellMap[y][x] >= 1001 && this.cellMap[y][x] <= 1200)) {
                            byte defense = this.cellMap[y][x] > 100 ? (byte) 0 : this.cellMap[y][x] > 0 ? this.attackTable[2][this.cellData[this.cellMap[y][x] + 2323]] : this.buildingDefense[((-this.cellMap[y][x]) - 1) / 50];
                            resolveShot(this.cellMap[y][x], this.shooters[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense) * (x == this.cellX[this.cellIndex] && y == this.cellY[this.cellIndex] ? (byte) 12 : this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]]) / 12, 1), x, y);
                        }
                    }
                }
                if (this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 121 && this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 123) {
                    this.blastType = this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 121;
                    spawnAroundPoint(this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                    this.cellMap[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] = 0;
                }
                addSpriteEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
            }
        }
        this.shotTargets[this.cellIndex] = 0;
    }

    private void resolveShot(int target, int attacker, int kind, int damage, int x, int y) {
        if (target > 100) {
            if (this.cellMap[y][x] < 1001 || this.cellMap[y][x] > 1200) {
                return;
            }
            for (int group = 0; group < 2; group++) {
                if (this.cellMap[y][x] < this.costTable2[this.indexTable[2] + (group << 1)] || this.cellMap[y][x] > this.costTable2[this.indexTable[2] + (group << 1) + 1]) {
                    continue;
                }
                if (((this.cellMap[y][x] + (damage / this.canvas.sessionSlots[group])) - 1001) % 100 < (this.cellMap[y][x] - 1001) % 100) {
                    this.cellMap[y][x] = 0;
                    spawnCellEffect((byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                    if (x >= this.viewX && y >= this.viewY && x < this.viewX + 6 && y < this.viewY + this.viewHeight) {
                        this.screen.code = 4;
                    }
                } else {
                    this.cellMap[y][x] += damage / this.canvas.sessionSlots[group];
                    if (this.canvas.gamePhase == 1 && (damage / this.canvas.sessionSlots[group] >= 20 || ((this.cellMap[y][x] - (damage / this.canvas.sessionSlots[group])) - 1001) % 20 > (this.cellMap[y][x] - 1001) % 20)) {
                        this.screen.canvasIndex = 0;
                        this.screen.drawLayer(this.screen.codes[this.cellMap[y][x] / 1101] + (((this.cellMap[y][x] - 1001) % 100) / 20), (x - this.viewX) * 30 + this.canvas.shakeX, (y - this.viewY) * 20 + this.canvas.shakeY, 0, 0);
                    }
                }
            }
            return;
        }
        if (target <= 0) {
            takeDamage((byte) (-target), damage);
            if (kind == 22 || (((-target) - 1) / 50) == ((attacker - 1) / 50) || this.cellData[5555 - target] != 0) {
                return;
            }
            this.cellData[5555 - target] = (byte) attacker;
            return;
        }
        damageUnit((byte) target, damage, this.lookupTable[this.offsets[48] + kind]);
        if (kind != 22) {
            if ((target - 1) / 50 == ((attacker - 1) / 50) || this.cellData[target + 1616] <= 0 || this.cellData[target + 1515] != 0 || this.cellData[target + 1919] != 0) {
                return;
            }
            this.targetId = attacker;
            this.targetX = this.targetId > 0 ? this.cellData[this.targetId + 0] : this.cellData[5252 - this.targetId];
            this.targetY = this.targetId > 0 ? this.cellData[this.targetId + 101] : this.cellData[5353 - this.targetId];
            relaxCell(target, 0, true);
        }
    }

    private void damageUnit(byte unit, int damage, int kind) {
        int timer;
        if (this.cellData[unit + 1616] <= 0) {
            return;
        }
        this.cellData[unit + 1616] -= damage;
        if (this.cellData[unit + 1616] <= 0) {
            this.cellData[unit + 1616] = -1;
            if ((16447 & (1 << this.cellData[unit + 2323])) != 0) {
                timer = ((this.baseSpeeds[kind] + ((this.rng.nextInt() & 65535) % this.randomSpread[kind])) + 10) - 231;
            } else {
                timer = 2;
            }
            this.cellData[unit + 1414] = (byte) timer;
            this.cellData[unit + 1313] = 0;
            if ((16447 & (1 << this.cellData[unit + 2323])) == 0) {
                addSpriteEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], 11 + ((this.rng.nextInt() & 65535) % 4));
                addSpriteEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], 27 + ((this.rng.nextInt() & 65535) % 5));
                spawnCellEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], (byte) 6);
            }
            unlinkCell(unit);
        }
        if ((unit - 1) / 50 == this.canvas.playerSlot) {
            if (this.playerHitTicks < 0) {
                this.screen.commandIds[9] = 0;
            }
            this.playerHitTicks = 0;
        }
    }

    final void takeDamage(byte unit, int damage) {
        if (((this.cellData[unit + 5454] + 1) & 255) <= 1) {
            return;
        }
        if ((this.cellData[unit + 5454] & 255) <= damage) {
            this.cellData[unit + 5454] = -1;
            this.cellData[unit + 6565] = 0;
            unlinkCell(-unit);
            addSpriteEffect(this.cellData[unit + 6363], this.cellData[unit + 6464], (byte) 0, (byte) 0, this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]] + this.canvas.score % (this.damageTable[this.stepCostTable[this.cellData[unit + 5656]] + 1] - this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]]));
            if ((unit - 1) / 50 == this.canvas.playerSlot) {
                this.screen.commandIds[9] = 0;
                this.playerHitTicks = 0;
            }
        } else {
            this.cellData[unit + 5454] -= damage;
        }
        if ((unit - 1) / 50 == this.canvas.playerSlot) {
            if (this.playerHitTicks < 0) {
                this.screen.commandIds[9] = 0;
            }
            this.playerHitTicks = 0;
        }
    }

    private void attackNeighbors() {
        for (int i = 0; i < 3; i++) {
            int x = this.cellData[this.curUnit + 0] + this.lookupTable[this.offsets[13] + (this.cellData[this.curUnit + 4747] * 6) + (i << 1)];
            int y = this.cellData[this.curUnit + 101] + this.lookupTable[this.offsets[13] + (this.cellData[this.curUnit + 4747] * 6) + (i << 1) + 1];
            if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
                if (this.cellMap[y][x] < 1 || this.cellMap[y][x] > 100 || this.cellData[this.cellMap[y][x] + 2323] == 5) {
                    if ((-this.cellMap[y][x]) >= 1 && (-this.cellMap[y][x]) <= 100) {
                        byte defense = this.buildingDefense[((-this.cellMap[y][x]) - 1) / 50];
                        resolveShot(this.cellMap[y][x], this.curUnit, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                    } else if (this.cellMap[y][x] >= 1001 && this.cellMap[y][x] <= 1200) {
                        resolveShot(this.cellMap[y][x], this.curUnit, 10, this.adjustedValues[0][10], x, y);
                    }
                } else if ((16447 & (1 << this.cellData[this.cellMap[y][x] + 2323])) != 0) {
                    damageUnit((byte) this.cellMap[y][x], (this.lookupTable[this.offsets[42] + this.cellData[this.cellMap[y][x] + 2323]] * (1 + (i / 2))) / 2 + 1, 3);
                } else {
                    byte defense = this.attackTable[2][this.cellData[this.cellMap[y][x] + 2323]];
                    resolveShot(this.cellMap[y][x], this.curUnit, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                }
            }
        }
    }

    final void flush() {
        this.index = 0;
        while (this.index < 8) {
            this.cellIndex = 0;
            while (this.cellIndex < 13) {
                this.shotHeads[this.cellIndex][this.index] = -1;
                this.cellIndex++;
            }
            this.index++;
        }
        this.index = 0;
        while (this.index < this.shotCount) {
            this.cellIndex = (this.shotHead + this.index) % 400;
            if (this.shotTargets[this.cellIndex] != 0 && this.cellX[this.cellIndex] >= this.viewX - 1 && this.cellX[this.cellIndex] <= this.viewX + 6 && this.cellY[this.cellIndex] >= this.viewY - 1 && this.cellY[this.cellIndex] <= this.viewY + this.viewHeight) {
                this.shotNext[this.cellIndex] = this.shotHeads[(this.cellY[this.cellIndex] - this.viewY) + 1][(this.cellX[this.cellIndex] - this.viewX) + 1];
                this.shotHeads[(this.cellY[this.cellIndex] - this.viewY) + 1][(this.cellX[this.cellIndex] - this.viewX) + 1] = (short) this.cellIndex;
            }
            this.index++;
        }
    }

    // Death animations outside the unit slots (frame set, cell, offset in the cell, frame, unit), listed by column
    private short[] markerSets = new short[101];
    private byte[] markerX = new byte[101];
    private byte[] markerY = new byte[101];
    private byte[] markerOffsetX = new byte[101];
    private byte[] markerOffsetY = new byte[101];
    private byte[] markerFrames = new byte[101];
    private byte[] markerUnits = new byte[101];
    private byte[] markerNext = new byte[101];
    private byte[] markerHeads = new byte[128];

    private void launchMissile(byte unit, int kind) {
        if ((this.cellData[unit + 2828] & 224) == 0) {
            return;
        }
        int bit = 0;
        int skip = (this.rng.nextInt() & 255) % 6;
        while (true) {
            if ((this.cellData[unit + 2828] & (1 << (7 - bit))) != 0) {
                if (skip <= 0) {
                    this.cellData[unit + 2828] &= ~(1 << (7 - bit));
                    short speed = (short) (this.baseSpeeds[kind] + ((this.rng.nextInt() & 65535) % this.randomSpread[kind]));
                    byte x = this.cellData[unit + 0];
                    byte y = this.cellData[unit + 101];
                    byte subX = (byte) (this.cellData[unit + 202] + this.lookupTable[this.offsets[41] + (bit << 1)]);
                    byte subY = (byte) (this.cellData[unit + 303] + this.lookupTable[this.offsets[41] + (bit << 1) + 1]);
                    // Store the new missile in the first free slot
                    for (byte slot = 1; slot < 101; slot++) {
                        if (this.markerFrames[slot] < 0) {
                            this.markerSets[slot] = speed;
                            this.markerX[slot] = x;
                            this.markerY[slot] = y;
                            this.markerOffsetX[slot] = subX;
                            this.markerOffsetY[slot] = subY;
                            this.markerFrames[slot] = 0;
                            this.markerUnits[slot] = unit;
                            this.markerNext[slot] = this.markerHeads[x];
                            this.markerHeads[x] = slot;
                            return;
                        }
                    }
                    return;
                }
                skip--;
            }
            bit = (bit + 1) % 3;
        }
    }

    private void addHitMarker(short target, byte listIndex, byte kind, byte amount, byte cellX, byte cellY) {
        for (byte slot = (byte) 1; slot < 101; ++slot) {
            if (this.markerFrames[slot] < 0) {
                this.markerSets[slot] = target;
                this.markerX[slot] = listIndex;
                this.markerY[slot] = kind;
                this.markerOffsetX[slot] = amount;
                this.markerOffsetY[slot] = cellX;
                this.markerFrames[slot] = 0;
                this.markerUnits[slot] = cellY;
                this.markerNext[slot] = this.markerHeads[listIndex];
                this.markerHeads[listIndex] = slot;
                return;
            }
        }
    }

    private void spawnCellEffect(byte cellX, byte cellY, byte offsetX, byte offsetY, byte type) {
        byte evictType = 6;
        byte evictSlot = 0;

        for (byte slot = (byte) 1; slot < 90; ++slot) {
            if (this.commandData[4][slot] < 0) {
                this.commandData[0][slot] = cellX;
                this.commandData[1][slot] = cellY;
                this.commandData[2][slot] = offsetX;
                this.commandData[3][slot] = offsetY;
                this.commandData[4][slot] = (byte) (this.canvas.score % 30);
                this.commandData[5][slot] = type;
                this.commandData[6][slot] = (byte) (type < 6 ? 0 : this.canvas.score % (this.costTable[type + 1] - this.costTable[type]));
                this.cellNext[slot] = this.cellHeads[cellY][cellX];
                this.cellHeads[cellY][cellX] = slot;
                if (this.canvas.gamePhase == 1 && cellX >= this.viewX - 1 && cellY >= this.viewY - 1
                        && cellX <= this.viewX + 6 && cellY <= this.viewY + this.viewHeight) {
                    this.screen.canvasIndex = 0;
                    this.screen.drawSprite
                            (this.costTable[type] + this.commandData[6][slot], (cellX - this.canvas.viewX) * 30 + offsetX - 90, (cellY - this.canvas.viewY) * 20
                                    + offsetY - 60);
                }
                break;
            }

            // Remember the effect of the highest type that lies outside the visible area
            if (this.commandData[5][slot] > evictType
                    && (this.commandData[0][slot] < this.viewX || this.commandData[0][slot] > this.viewX + 6
                    || this.commandData[1][slot] < this.viewY || this.commandData[1][slot] > this.viewY + this.viewHeight)) {
                evictSlot = slot;
                evictType = this.commandData[5][slot];
            }

            // No free slot: drop that effect and continue the search from its slot
            if (slot == 89 && evictSlot != 0) {
                this.commandData[4][evictSlot] = -1;
                if (this.cellHeads[this.commandData[1][evictSlot]][this.commandData[0][evictSlot]] != evictSlot) {
                    for (byte node = this.cellHeads[this.commandData[1][evictSlot]][this.commandData[0][evictSlot]]; this.cellNext[node] != 0; node =
                            this.cellNext[node]) {
                        if (this.cellNext[node] == evictSlot) {
                            this.cellNext[node] = this.cellNext[evictSlot];
                            break;
                        }
                    }
                } else {
                    this.cellHeads[this.commandData[1][evictSlot]][this.commandData[0][evictSlot]] = this.cellNext[evictSlot];
                }

                this.cellNext[evictSlot] = 0;
                slot = (byte) (evictSlot - 1);
            }
        }

    }

    private void stackCellEffect(byte cellX, byte cellY, byte offsetX, byte offsetY) {
        if (this.cellHeads[cellY][cellX] < 0) {
            this.spawnCellEffect(cellX, cellY, offsetX, offsetY, (byte) 8);
        } else if (this.commandData[5][this.cellHeads[cellY][cellX]] >= 7) {
            this.commandData[4][this.cellHeads[cellY][cellX]] = (byte) (this.commandData[4][this.cellHeads[cellY][cellX]] - 15);
            if (this.commandData[4][this.cellHeads[cellY][cellX]] < 0) {
                if (this.commandData[5][this.cellHeads[cellY][cellX]] > 7) {
                    this.commandData[5][this.cellHeads[cellY][cellX]] = (byte) (this.commandData[5][this.cellHeads[cellY][cellX]]
                            - 1);
                    this.commandData[4][this.cellHeads[cellY][cellX]] = (byte) (this.commandData[4][this.cellHeads[cellY][cellX]]
                            + 30);
                    if (this.canvas.gamePhase == 1 && cellX >= this.viewX - 1 && cellY >= this.viewY - 1 && cellX <=
                            this.viewX + 6 && cellY <= this.viewY + this.viewHeight) {
                        this.screen.canvasIndex = 0;
                        this.screen.drawSprite(this.costTable[this.commandData[5][this.cellHeads[cellY][cellX]]] + this.commandData[6][this.cellHeads[cellY][cellX]], (cellX - this.canvas.viewX) * 30 + this.endXs[this.cellIndex] - 90, (cellY - this.canvas.viewY) * 20 + this.endYs[this.cellIndex] - 60);
                    }
                } else {
                    this.commandData[4][this.cellHeads[cellY][cellX]] = 0;
                }
            }
        }

    }

    private void addSpriteEffect(byte cellX, byte cellY, byte offsetX, byte offsetY, int type) {
        if (cellX >= this.viewX - 3 && cellY >= this.viewY - 2 && cellX < this.viewX + 6 && cellY <
                this.viewY + this.viewHeight) {
            for (byte slot = 0; slot < 50; ++slot) {
                if (this.effectData[1][slot] == -1) {
                    this.effectData[1][slot] = 0;
                    this.effectData[0][slot] = (byte) type;
                    this.effectData[2][slot] = (byte) (cellX - this.viewX + 3);
                    this.effectData[3][slot] = (byte) (cellY - this.viewY + 2);
                    this.effectData[4][slot] = (byte) (offsetX - 1 + (this.canvas.score & 0xffff) % 3);
                    this.effectData[5][slot] = (byte) (offsetY - 1 + (this.canvas.score - 7 & 0xffff) % 3);
                    this.effectData[6][slot] = this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]];
                    this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]] = slot;
                    return;
                }
            }

        }
    }

    private void updateUnitTimers() {
        for (byte slot = (byte) 1; slot < 101; ++slot) {
            if (this.markerFrames[slot] >= 0) {
                this.markerFrames[slot]++;
                if (this.markerFrames[slot] > this.canvas.spriteShorts[12][this.markerSets[slot]] - this.canvas.spriteShorts[11][this.markerSets[slot]]) {
                    this.markerFrames[slot] = -1;
                    if (this.markerHeads[this.markerX[slot]] != slot) {
                        for (byte node = this.markerHeads[this.markerX[slot]]; this.markerNext[node] != 0; node = this.markerNext[node]) {
                            if (this.markerNext[node] == slot) {
                                this.markerNext[node] = this.markerNext[slot];
                                break;
                            }
                        }
                    } else {
                        this.markerHeads[this.markerX[slot]] = this.markerNext[slot];
                    }

                    this.markerNext[slot] = 0;
                }
            }
        }

    }

    private void advanceCommands() {
        for (byte slot = (byte) 1; slot < 90; ++slot) {
            if (this.commandData[4][slot] >= 0 && (slot & 15) == (this.canvas.score & 15)
                    && ((this.commandData[4][slot] + 1) % 30 != 0 || this.commandData[0][slot] < this.viewX
                    || this.commandData[0][slot] >= this.viewX + 6 || this.commandData[1][slot] < this.viewY
                    || this.commandData[1][slot] >= this.viewY + this.viewHeight)) {
                this.commandData[4][slot] = (byte) (this.commandData[4][slot] + 1);
                if (this.commandData[4][slot] >= 30) {
                    if ((this.commandData[5][slot] < 6 && this.commandData[6][slot] >= this.costTable[this.commandData[5][slot]
                            + 1] - this.costTable[this.commandData[5][slot]]) || this.commandData[5][slot] == 9) {
                        this.commandData[4][slot] = -1;
                        if (this.cellHeads[this.commandData[1][slot]][this.commandData[0][slot]] != slot) {
                            for (byte node = this.cellHeads[this.commandData[1][slot]][this.commandData[0][slot]]; this.cellNext[node] != 0; node =
                                    this.cellNext[node]) {
                                if (this.cellNext[node] == slot) {
                                    this.cellNext[node] = this.cellNext[slot];
                                    break;
                                }
                            }
                        } else {
                            this.cellHeads[this.commandData[1][slot]][this.commandData[0][slot]] = this.cellNext[slot];
                        }

                        this.cellNext[slot] = 0;
                    } else {
                        this.commandData[4][slot] = 0;
                        if (this.commandData[5][slot] < 6) {
                            ++this.commandData[6][slot];
                        } else {
                            ++this.commandData[5][slot];
                            this.commandData[6][slot] = (byte) ((this.canvas.score & 0xffff) % (this.costTable[this.commandData[5][slot]
                                    + 1] - this.costTable[this.commandData[5][slot]]));
                        }
                    }
                }
            }
        }

    }

    private void advanceEffects() {
        for (byte slot = 0; slot < 50; ++slot) {
            if (this.effectData[1][slot] != -1) {
                this.effectData[1][slot] = (byte) (this.effectData[1][slot] + 1);
                if (this.effectData[1][slot] > this.canvas.spriteShorts[6][this.effectData[0][slot]] - this.canvas.spriteShorts[5][this.effectData[0][slot]]) {
                    this.effectData[1][slot] = -1;
                    if (this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]] != slot) {
                        for (byte node = this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]]; this.effectData[6][node] >=
                                0; node = this.effectData[6][node]) {
                            if (this.effectData[6][node] == slot) {
                                this.effectData[6][node] = this.effectData[6][slot];
                                break;
                            }
                        }
                    } else {
                        this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]] = this.effectData[6][slot];
                    }

                    this.effectData[6][slot] = -1;
                }
            }
        }

    }

    private void spawnAroundPoint(byte centerX, byte centerY) {
        for (int dx = -this.lookupTable[this.offsets[69] + this.blastType]; dx <= this.lookupTable[this.offsets[69] + this.blastType]; ++dx) {
            for (int dy = -this.lookupTable[this.offsets[69] + this.blastType]; dy <= this.lookupTable[this.offsets[69] +
                    this.blastType]; ++dy) {
                int x = centerX + dx;
                int y = centerY + dy;
                if (x >= 0 && y >= 0 && x < this.width && y < this.height && (this.cellMap[y][x] >= 1 && this.cellMap[y][x] <= 100
                        || -this.cellMap[y][x] >= 1 && -this.cellMap[y][x] <= 100 || this.cellMap[y][x] >= 1001 && this.cellMap[y][x] <= 1200)) {
                    byte armor = this.cellMap[y][x] > 100 ? 0 : (this.cellMap[y][x] > 0 ? this.attackTable[2][this.cellData[2323
                            + this.cellMap[y][x]]] : this.buildingDefense[(-this.cellMap[y][x] - 1) / 50]);
                    int damage = this.lookupTable[this.offsets[68] + this.blastType]
                            * this.lookupTable[this.offsets[70 + this.blastType] + Math.abs(dy) * (this.lookupTable[this.offsets[69] + this.blastType] + 1)
                            + Math.abs(dx)] / 12;
                    this.resolveShot(this.cellMap[y][x], 0, 22, Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), x, y);
                }
            }
        }

        byte baseFrame = this.damageTable[this.tableModes[this.blastType]];
        this.addSpriteEffect(centerX, centerY, (byte) 0, (byte) 0, baseFrame + (this.rng.nextInt() & 0xffff) % (this.damageTable[this.tableModes[this.blastType] + 1] - this.damageTable[this.tableModes[this.blastType]]));
        this.stackCellEffect(centerX, centerY, (byte) 0, (byte) 0);
    }

    // Squad auto-management AI

    private void updateSquads() {
        if (this.canvas.aiSide >= 0) {
            byte squad;
            int placed;
            for (squad = 0; squad < 3; ++squad) {
                if (this.slotIndex[squad] >= 0 && this.squadBuildings[squad] > 0 && this.canvas.score % (this.activated[squad] ? (this.screen.difficulty == 0 ? 800 : 300) : 200) / 10 == squad + 1) {
                    long claimed = 0L;
                    placed = 0;

                    int unitSlot;
                    scan:
                    while (placed < this.slotQueue[squad][50]) {
                        unitSlot = this.canvas.aiSide == 1 ? 51 : 1;
                        byte unitType = this.slotQueue[squad][placed];

                        do {
                            if (unitSlot > (this.canvas.aiSide == 1 ? 100 : 50)) {
                                // No existing unit fills this queue entry: try to place a new one in a free spot
                                byte zoneSet = this.lookupTable[this.offsets[109] + unitType];

                                for (int attempt = 0; attempt < 20; ++attempt) {
                                    int zone = (this.rng.nextInt() & 0xffff) % this.spawnZones[zoneSet][squad][20];
                                    int spawnX = this.spawnZones[zoneSet][squad][zone << 2]
                                            + (this.rng.nextInt() & 0xffff) % this.spawnZones[zoneSet][squad][(zone << 2) + 2];
                                    int spawnY = this.spawnZones[zoneSet][squad][(zone << 2) + 1]
                                            + (this.rng.nextInt() & 0xffff) % this.spawnZones[zoneSet][squad][(zone << 2) + 3];
                                    int free = 1;

                                    for (int checkX = spawnX - 1; checkX <= spawnX + this.canvas.spriteBytes[18][unitType] && free != 0; ++checkX) {
                                        for (int checkY = spawnY - 1; checkY <= spawnY + this.canvas.spriteBytes[19][unitType] && free != 0; ++checkY) {
                                            if (this.cellMap[checkY][checkX] != 0) {
                                                free = 0;
                                            }
                                        }
                                    }

                                    if (free != 0) {
                                        this.screen.spawnUnit(unitType, spawnX, spawnY, this.canvas.aiSide, squad, false);
                                        break;
                                    }
                                }
                                break scan;
                            }

                            if ((this.cellData[unitSlot + 5454] + 1 & 255) > 1 && this.cellData[unitSlot + 5656] == unitType && this.cellData[unitSlot + 6666] == squad
                                    && (claimed & 1L << (unitSlot - (this.canvas.aiSide == 1 ? 51 : 1))) == 0L) {
                                claimed |= 1L << (unitSlot - (this.canvas.aiSide == 1 ? 51 : 1));
                                break;
                            }

                            ++unitSlot;
                        } while (true);

                        ++placed;
                    }

                    if (!this.activated[squad]) {
                        this.activated[squad] = placed >= this.slotQueue[squad][50];
                    }
                }
            }

            for (squad = 0; squad < 3; ++squad) {
                if (this.blockedFlags[squad] && this.squadBuildings[squad] > 0 && this.canvas.score % 200 / 10 == squad + 7) {
                    this.buildBlocked[squad] = false;

                    for (int unit = this.canvas.aiSide == 1 ? 1 : 51; unit <= (this.canvas.aiSide == 1 ? 50 : 100) && !this.buildBlocked[squad];
                         ++unit) {
                        if (this.cellData[unit + 1616] > 0) {
                            for (int zone = 0; zone < this.attackZones[squad][8]; ++zone) {
                                if (this.cellData[unit + 0] >= this.attackZones[squad][zone << 2] && this.cellData[unit + 101] >= this.attackZones[squad][(zone << 2) + 1] && this.cellData[unit + 0] <= this.attackZones[squad][(zone << 2) + 2] && this.cellData[unit + 101] <= this.attackZones[squad][(zone << 2) + 3]) {
                                    this.buildBlocked[squad] = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!this.buildBlocked[squad]) {
                        boolean built = false;

                        for (int area = 0; area < this.areaRects[squad][40] && !built; ++area) {
                            for (int x = this.areaRects[squad][area << 2]; x < this.areaRects[squad][area << 2] + this.areaRects[squad][(area << 2) + 2] && !built; ++x) {
                                for (int y = this.areaRects[squad][(area << 2) + 1]; y < this.areaRects[squad][(area << 2) + 1] + this.areaRects[squad][(area << 2) + 3] && !built; ++y) {
                                    if (this.cellMap[y][x] == 0) {
                                        this.cellMap[y][x] = (short) (this.canvas.aiSide == 1 ? 1101 : 1001);
                                        if (x > this.viewX && y > this.viewY && x < this.viewX + 6 && y < this.viewY + this.viewHeight) {
                                            this.screen.code = 4;
                                        }

                                        built = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.canvas.aiSide == 1) {
                for (squad = 0; squad < 3; ++squad) {
                    if (this.regions[squad][40] > 0 && this.squadBuildings[squad] > 0 && this.canvas.score % 100 / 10 == squad + 4 && !this.buildBlocked[squad]) {
                        this.plantDecoy(squad);
                    }
                }
            }

            if (!this.dirty && this.canvas.score % 420 / 10 == 12) {
                for (byte unit = this.canvas.aiSide == 1 ? (byte) 51 : (byte) 1; unit <= (this.canvas.aiSide == 1 ? 100 : 50) && !this.dirty; ++unit) {
                    if ((this.cellData[unit + 5454] + 1 & 255) > 1 && (this.cellData[unit + 5656] == 4 || this.cellData[unit + 5656] == 12) && this.cellData[unit + 6868] < 0 && this.rng.nextInt() % 10 < 4 * (1 + this.screen.difficulty)) {
                        this.dirty = true;

                        for (int bit = this.canvas.aiSide == 1 ? 24 : 0; bit < (this.canvas.aiSide == 1 ? 48 : 24); ++bit) {
                            if ((this.blockedBits & 1L << bit) == 0L && (this.availableMask & 1L << bit) != 0L && (this.appliedFlags & 1L << bit) == 0L) {
                                this.cellData[unit + 6868] = (byte) bit;
                                this.cellData[unit + 6767] = 100;
                                this.blockedBits |= 1L << bit;
                                this.dirty = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        while (this.commandIndex < this.commandCount && this.canvas.score >= this.lastCommandTick + (this.commandQueue[4][this.commandIndex] & 255) * 10 && (this.destinationState != 0 || this.screen.stage != 2 && this.screen.stage != 5)) {
            (new StringBuffer()).append(" Command ").append(this.commandIndex).append(" = ").append(this.commandQueue[0][this.commandIndex]).append(" ").append(this.commandQueue[5][this.commandIndex]).append(" ").append(this.commandQueue[3][this.commandIndex]).append(" ").append(this.commandQueue[1][this.commandIndex]).append(" ").append(this.commandQueue[2][this.commandIndex]).append(" made on tick ").append(this.canvas.score).toString();
            switch (this.commandQueue[0][this.commandIndex]) {
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    this.runSetupOps();
                    break;
                case 25:
                case 26:
                case 27:
                    this.runPlaceOps();
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                case 35:
                    this.runConfigOps();
                    break;
                case 33:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    this.runActionOps();
            }

            ++this.commandIndex;
            this.lastCommandTick = this.canvas.score;
        }

        if (this.canvas.aiSide >= 0) {
            this.issueOrders();
            this.scheduleAllRoutes();
        }

    }

    // Script opcodes 20-24: equipment, loop markers and level setup.
    private void runSetupOps() {
        switch (commandQueue[0][commandIndex]) {
            case 20:
                if (commandQueue[3][commandIndex] / 30 == 0) {
                    equipped[0][commandQueue[5][commandIndex]] = equipped[1][commandQueue[5][commandIndex]] = commandQueue[3][commandIndex];
                } else {
                    equipped[commandQueue[3][commandIndex] / 30 - 1][commandQueue[5][commandIndex]] = (byte) (commandQueue[3][commandIndex] % 30);
                }
                columnBonuses[commandQueue[5][commandIndex]] = canvas.score;
                return;
            case 21:
                equipment[commandQueue[5][commandIndex]] = commandQueue[3][commandIndex];
                bonusRows[commandQueue[5][commandIndex]] = canvas.score;
                return;
            case 22:
                return;
            case 23:
                if (loopCount >= commandQueue[3][commandIndex] && commandQueue[3][commandIndex] != -1) {
                    loopCount = 0;
                    pendingRepeat = 0;
                    return;
                }
                while (commandQueue[0][commandIndex] != 22 && commandIndex > 0) {
                    commandIndex--;
                }
                loopCount++;
                return;
            case 24:
                winCondition = commandQueue[3][commandIndex];
                screen.bonusLevel = commandQueue[1][commandIndex];
                screen.scoreCap = commandQueue[2][commandIndex];
                if (winCondition == 2) {
                    state = 1;
                }
                break;
        }
    }

    // Script opcodes 25-27: limits, patterns and unit spawning.
    private void runPlaceOps() {
        int kind;
        int variant;
        int group;
        int side;
        switch (commandQueue[0][commandIndex]) {
            case 25:
                lossCondition = commandQueue[3][commandIndex];
                dTable[0][4] = (short) ((commandQueue[1][commandIndex] & 255) * 10);
                dTable[1][4] = (short) ((commandQueue[2][commandIndex] & 255) * 10);
                return;
            case 26:
                patternRows[commandQueue[5][commandIndex]][commandQueue[3][commandIndex] << 1] = commandQueue[1][commandIndex];
                patternRows[commandQueue[5][commandIndex]][(commandQueue[3][commandIndex] << 1) + 1] = commandQueue[2][commandIndex];
                return;
            case 27:
                side = commandQueue[5][commandIndex] < 3 ? 0 : 1;
                kind = commandQueue[3][commandIndex] % 3;
                variant = commandQueue[3][commandIndex] % 30 / 3;
                group = commandQueue[3][commandIndex] / 30;
                if (pendingRepeat != 0 && dTable[canvas.playerSlot][0] + pendingRepeat > 50) {
                    break;
                }
                if (commandQueue[3][commandIndex] >= 72) {
                    cellIndex = 0;
                    while (cellIndex < (commandQueue[3][commandIndex] == 72 ? 1 : commandQueue[3][commandIndex] == 73 ? 3 : 6)) {
                        findFreeCell(127, commandQueue[1][commandIndex], commandQueue[2][commandIndex]);
                        spawnUnit(side == 0 ? (byte) 18 : (byte) 8, freeX, freeY, side, commandQueue[5][commandIndex], 1);
                        cellIndex++;
                    }
                } else {
                    index = group / 2;
                    while (index < 2 - (group & 1)) {
                        int base = 116 + (side << 2) + (index << 1);
                        cellIndex = 0;
                        while (cellIndex < lookupTable[offsets[114 + index] + kind]
                                * (screen.difficulty > 0 ? side == canvas.aiSide ? aiStrength : playerStrength : (byte) 10) / 10 && (pendingRepeat != 0
                                || side != canvas.playerSlot
                                || dTable[side][0] < (screen.mode != 2 ? lookupTable[offsets[132] + screen.phase] : (byte) 50))) {
                            findFreeCell(127, commandQueue[1][commandIndex], commandQueue[2][commandIndex]);
                            int pos = offsets[base] + lookupTable[offsets[base + 1] + variant];
                            byte pick = lookupTable[pos + (rng.nextInt() & 65535)
                                    % (lookupTable[offsets[base + 1] + variant + 1] - lookupTable[offsets[base + 1] + variant])];
                            int best = side * 7;
                            for (int k = side * 3 + 1; k <= side * 3 + 2; k++) {
                                for (int m = lookupTable[offsets[96 + (k << 1)] + screen.columnHeights[k]]; m
                                        < lookupTable[offsets[96 + (k << 1)] + screen.columnHeights[k] + 1]; m++) {
                                    byte val;
                                    if ((val = lookupTable[offsets[95 + (k << 1)] + m]) <= pick && best < val) {
                                        best = val;
                                    }
                                }
                            }
                            spawnUnit(unitTypes[best], freeX, freeY, side, commandQueue[5][commandIndex], 0);
                            cellIndex++;
                        }
                        index++;
                    }
                }
                if (pendingRepeat > 0) {
                    pendingRepeat = 0;
                    commandIndex++;
                    break;
                }
                break;
        }
    }

    // Script opcodes 28-32, 34 and 35.
    private void runConfigOps() {
        switch (commandQueue[0][commandIndex]) {
            case 28:
                screen.messageGroup = (byte) (commandQueue[3][commandIndex] + screen.groupBase);
                return;
            case 29:
                delay = commandQueue[3][commandIndex];
                if (screen.messageGroup < 0) {
                    screen.messageGroup = 50;
                    return;
                } else {
                    screen.queuedGroup = 50;
                    return;
                }
            case 30:
                if (commandQueue[3][commandIndex] == 0) {
                    byte[] table = equipped[0];
                    byte slot = commandQueue[5][commandIndex];
                    equipped[1][commandQueue[5][commandIndex]] = -1;
                    table[slot] = -1;
                    return;
                } else {
                    equipped[commandQueue[3][commandIndex] - 1][commandQueue[5][commandIndex]] = -1;
                    return;
                }
            case 31:
                equipment[commandQueue[5][commandIndex]] = -1;
                return;
            case 32:
                slotIndex[commandQueue[5][commandIndex]] = commandQueue[3][commandIndex];
                slotQueue[commandQueue[5][commandIndex]][50] = (byte) (lookupTable[offsets[108] + slotIndex[commandQueue[5][commandIndex]] + 1] - lookupTable[offsets[108] + slotIndex[commandQueue[5][commandIndex]]]);
                index = 0;
                while (index < slotQueue[commandQueue[5][commandIndex]][50]) {
                    slotQueue[commandQueue[5][commandIndex]][index] = buildingTypes[lookupTable[offsets[107] + lookupTable[offsets[108] + slotIndex[commandQueue[5][commandIndex]]] + index]];
                    index++;
                }
                return;
            case 34:
                screen.victoryGroup = (byte) (commandQueue[3][commandIndex] + screen.groupBase);
                return;
            case 35:
                int slot = commandQueue[5][commandIndex] < 3 && canvas.aiSide == 1 ? 51 : 1;
                while (true) {
                    index = slot;
                    if (index > (commandQueue[5][commandIndex] < 3 && canvas.aiSide == 1 ? 100 : 50)) {
                        return;
                    }
                    if (cellData[4848 + index] == commandQueue[5][commandIndex]) {
                        cellData[1919 + index] = 0;
                        cellData[1515 + index] = 0;
                        cellData[1111 + index] = 0;
                        cellData[707 + index] = cellData[404 + index];
                        cellData[4646 + index] = -1;
                        cellData[3535 + index] = commandQueue[1][commandIndex];
                        cellData[3636 + index] = commandQueue[2][commandIndex];
                        cellData[4545 + index] = 1;
                    }
                    slot = index + 1;
                }
            default:
                return;
        }
    }

    // Script opcodes 33 and 36-40.
    private void runActionOps() {
        byte owner;
        switch (commandQueue[0][commandIndex]) {
            case 33:
                if ((commandQueue[3][commandIndex] & 255) <= 1) {
                    blockedFlags[commandQueue[5][commandIndex]] = true;
                    if (commandQueue[3][commandIndex] == 1) {
                        owner = commandQueue[5][commandIndex];
                        for (int rect = 0; rect < areaRects[owner][40]; rect++) {
                            for (int col = areaRects[owner][rect << 2]; col < areaRects[owner][rect << 2] + areaRects[owner][(rect << 2) + 2]; col++) {
                                for (int row = areaRects[owner][(rect << 2) + 1]; row < areaRects[owner][(rect << 2) + 1] + areaRects[owner][(rect << 2) + 3]; row++) {
                                    if (cellMap[row][col] == 0) {
                                        cellMap[row][col] = canvas.aiSide == 1 ? (short) 1101 : (short) 1001;
                                        if (col > viewX && row > viewY && col < viewX + 6 && row < viewY + viewHeight) {
                                            screen.code = 4;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                if ((commandQueue[3][commandIndex] & 255) < 10) {
                    playerStrength = commandQueue[3][commandIndex];
                    return;
                }
                if ((commandQueue[3][commandIndex] & 255) < 20) {
                    aiStrength = (byte) (commandQueue[3][commandIndex] + 1);
                    return;
                }
                if ((commandQueue[3][commandIndex] & 255) < 29) {
                    applyLevelFlags(commandQueue[3][commandIndex] & 255);
                    return;
                }
                if ((commandQueue[3][commandIndex] & 255) < 30) {
                    squadsWait = 1;
                    return;
                }
                if ((commandQueue[3][commandIndex] & 255) >= 30 && regions[commandQueue[5][commandIndex]][40] > 0) {
                    index = 0;
                    while (index < (commandQueue[3][commandIndex] & 255)) {
                        plantDecoy(commandQueue[5][commandIndex]);
                        index++;
                    }
                }
                return;
            case 36:
                screen.placeType = -1;
                screen.markX = -1;
                screen.pendingTarget = -1;
                screen.cursorX = commandQueue[1][commandIndex];
                screen.cursorY = commandQueue[2][commandIndex];
                screen.centerOnCursor();
                if (destinationState == 1 && screen.stage == 2) {
                    destinationState++;
                    destinationCount = 0;
                    return;
                }
                return;
            case 37:
                revealTicks = 0;
                revealRadius = commandQueue[3][commandIndex];
                revealX = commandQueue[1][commandIndex];
                revealY = commandQueue[2][commandIndex];
                side = canvas.playerSlot;
                markPlane = 0;
                markRadius(revealX, revealY, revealRadius);
                markPlane = 1;
                markRadius(revealX, revealY, revealRadius);
                return;
            case 38:
                pendingRepeat = commandQueue[3][commandIndex];
                return;
            case 39:
                if (screen.hasFocus) {
                    screen.messageGroup = (byte) (commandQueue[3][commandIndex] + screen.groupBase);
                    return;
                }
                return;
            case 40:
                boundMinX = commandQueue[1][commandIndex];
                boundMinY = commandQueue[2][commandIndex];
                boundMaxX = (byte) (commandQueue[1][commandIndex] + commandQueue[3][commandIndex]);
                boundMaxY = (byte) (commandQueue[2][commandIndex] + commandQueue[3][commandIndex]);
                destinationState = 0;
                new StringBuffer().append("Destination ").append(boundMinX).append(" ").append(boundMinY).append(" ").append(boundMaxX).append(" ").append(boundMaxY).toString();
                return;
            default:
                return;
        }
    }

    final void applyLevelFlags(int levelId) {
        screen.levelFlagsId = levelId;
        switch (levelId) {
            case 20:
                break;
            case 21:
                appliedFlags |= 8192;
                appliedFlags |= 16384;
                appliedFlags |= 137438953472L;
                appliedFlags |= 274877906944L;
                break;
            case 22:
                appliedFlags |= 30720;
                appliedFlags |= 0x7800000000L;
                if (screen.mode == 2) {
                    screen.columnHeights[2] = 2;
                }
                screen.columnHeights[5] = 1;
                return;
            case 23:
                appliedFlags |= 0x117e80L;
                appliedFlags |= 0x157e00000000L;
                if (screen.mode == 2) {
                    screen.columnHeights[2] = 4;
                }
                screen.columnHeights[5] = 0;
            default:
                return;
        }
        screen.columnHeights[2] = 0;
        screen.columnHeights[5] = 2;
    }

    private void placeQueuedShips() {
        for (int side = 0; side < 3; side++) {
            if (slotIndex[side] >= 0 && squadBuildings[side] > 0 && canvas.score % (activated[side] ? screen.difficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                long mask = 0;
                int j = 0;
                while (j < slotQueue[side][50]) {
                    int s = canvas.aiSide == 1 ? 51 : 1;
                    byte unit = slotQueue[side][j];
                    for (; s <= (canvas.aiSide == 1 ? 100 : 50); s++) {
                        if ((cellData[s + 5454] + 1 & 255) > 1 && cellData[s + 5656] == unit && cellData[s + 6666] == side && (mask & 1L << s - (canvas.aiSide == 1 ? 51 : 1)) == 0) {
                            mask |= 1L << s - (canvas.aiSide == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (s <= (canvas.aiSide == 1 ? 100 : 50)) {
                        j++;
                    } else {
                        // One placement attempt per pass for the first missing unit.
                        byte kind = lookupTable[offsets[109] + unit];
                        for (int attempt = 0; attempt < 20; attempt++) {
                            int idx = (rng.nextInt() & 65535) % spawnZones[kind][side][20];
                            byte bx = spawnZones[kind][side][idx << 2];
                            int px = bx + (rng.nextInt() & 65535) % spawnZones[kind][side][(idx << 2) + 2];
                            byte by = spawnZones[kind][side][(idx << 2) + 1];
                            int py = by + (rng.nextInt() & 65535) % spawnZones[kind][side][(idx << 2) + 3];
                            int free = 1;
                            for (int dx = px - 1; dx <= px + canvas.spriteBytes[18][unit] && free != 0; dx++) {
                                for (int dy = py - 1; dy <= py + canvas.spriteBytes[19][unit] && free != 0; dy++) {
                                    if (cellMap[dy][dx] != 0) {
                                        free = 0;
                                    }
                                }
                            }
                            if (free != 0) {
                                screen.spawnUnit(unit, px, py, canvas.aiSide, side, false);
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!activated[side]) {
                    activated[side] = j >= slotQueue[side][50];
                }
            }
        }
    }

    private void markReservedAreas() {
        for (int side = 0; side < 3; side++) {
            if (blockedFlags[side] && squadBuildings[side] > 0 && canvas.score % 200 / 10 == side + 7) {
                buildBlocked[side] = false;
                for (int cell = canvas.aiSide == 1 ? 1 : 51; cell <= (canvas.aiSide == 1 ? 50 : 100) && !buildBlocked[side]; cell++) {
                    if (cellData[cell + 1616] > 0) {
                        for (int z = 0; z < attackZones[side][8]; z++) {
                            if (cellData[cell + 0] >= attackZones[side][z << 2] && cellData[cell + 101] >= attackZones[side][(z << 2) + 1] && cellData[cell + 0] <= attackZones[side][(z << 2) + 2] && cellData[cell + 101] <= attackZones[side][(z << 2) + 3]) {
                                buildBlocked[side] = true;
                                break;
                            }
                        }
                    }
                }
                if (!buildBlocked[side]) {
                    int found = 0;
                    for (int rect = 0; rect < areaRects[side][40] && found == 0; rect++) {
                        for (int col = areaRects[side][rect << 2]; col < areaRects[side][rect << 2] + areaRects[side][(rect << 2) + 2] && found == 0; col++) {
                            for (int row = areaRects[side][(rect << 2) + 1]; row < areaRects[side][(rect << 2) + 1] + areaRects[side][(rect << 2) + 3] && found == 0; row++) {
                                if (cellMap[row][col] == 0) {
                                    cellMap[row][col] = canvas.aiSide == 1 ? (short) 1101 : (short) 1001;
                                    if (col > viewX && row > viewY && col < viewX + 6 && row < viewY + viewHeight) {
                                        screen.code = 4;
                                    }
                                    found = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void plantForPlayers() {
        for (int side = 0; side < 3; side++) {
            if (regions[side][40] > 0 && squadBuildings[side] > 0 && canvas.score % 100 / 10 == side + 4 && !buildBlocked[side]) {
                plantDecoy(side);
            }
        }
    }

    private void plantDecoy(int side) {
        int pick = (rng.nextInt() & 65535) % regions[side][40];
        byte x0 = regions[side][pick << 2];
        int x = x0 + (rng.nextInt() & 65535) % regions[side][(pick << 2) + 2];
        byte y0 = regions[side][(pick << 2) + 1];
        int y = y0 + (rng.nextInt() & 65535) % regions[side][(pick << 2) + 3];
        if (cellMap[y][x] != 0) {
            return;
        }
        byte walls = 0;
        for (int dx = x - 1; dx <= x + 1; dx++) {
            for (int dy = y - 1; dy <= y + 1; dy++) {
                if (cellMap[dy][dx] >= 121 && cellMap[dy][dx] <= 123) {
                    walls++;
                }
            }
        }
        if (walls < 5) {
            short[] row = cellMap[y];
            row[x] = (short) (121 + (rng.nextInt() & 65535) % overflowCount);
        }
    }

    private void claimFreeBit() {
        if (canvas.score % 420 / 10 != 12) {
            return;
        }
        byte current = canvas.aiSide == 1 ? (byte) 51 : (byte) 1;
        while (true) {
            byte cell = current;
            if (current > (canvas.aiSide == 1 ? 100 : 50) || dirty) {
                return;
            }
            if ((cellData[cell + 5454] + 1 & 255) > 1 && (cellData[cell + 5656] == 4 || cellData[cell + 5656] == 12) && cellData[cell + 6868] < 0) {
                if (rng.nextInt() % 10 < 4 * (1 + screen.difficulty)) {
                    dirty = true;
                    for (int bit = canvas.aiSide == 1 ? 24 : 0; bit < (canvas.aiSide == 1 ? 48 : 24); bit++) {
                        if ((blockedBits & (1L << bit)) == 0 && (availableMask & (1L << bit)) != 0 && (appliedFlags & (1L << bit)) == 0) {
                            cellData[cell + 6868] = (byte) bit;
                            cellData[cell + 6767] = 100;
                            blockedBits |= 1L << bit;
                            dirty = false;
                            break;
                        }
                    }
                }
            }
            current = (byte) (cell + 1);
        }
    }

    // Queues new unit orders at the computer side's buildings once a group's timer has run out
    private void issueOrders() {
        for(int inf = 0; inf < 3; inf++) {
            if(this.columnBonuses[inf] <= this.canvas.score) {
                this.columnBonuses[inf] = this.canvas.score + 1500 * (4 - this.screen.difficulty) / 4;
                for(int id = 0; id < 2; id++) {
                    if(this.equipped[id][inf] >= 0) {
                        for(byte j = this.canvas.aiSide == 1 ? (byte)51 : (byte)1; j <= (this.canvas.aiSide == 1 ? 100 : 50); j++) {
                            if((this.cellData[j + 5454] + 1 & 0xFF) > 1 && this.cellData[j + 6666] == inf && this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] % 3 > 0 && this.cellData[j + 6767] < 0) {
                                int t = this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] - 1;
                                if(id == t) {
                                    byte p = this.equipped[id][inf];
                                    this.cellData[j + 6767] = this.findFreeSlot(1);
                                    if(this.cellData[j + 6767] >= 0) {
                                        this.queueTypes[this.cellData[j + 6767]] = this.lookupTable[this.offsets[110 + (t << 1)] + this.lookupTable[this.offsets[111 + (t << 1)] + p / 3] + ((this.rng.nextInt() & 0xFFFF) % (this.lookupTable[this.offsets[111 + (t << 1)] + p / 3 + 1] - this.lookupTable[this.offsets[111 + (t << 1)] + p / 3]))];
                                        this.queueCounts[this.cellData[j + 6767]] = (byte)(this.lookupTable[this.offsets[114 + t] + p % 3] * (this.screen.difficulty > 0 ? this.aiStrength : 10) / 10);
                                        this.queueOwners[this.cellData[j + 6767]] = j;
                                        new StringBuffer("Unit ORDER inf=").append(id).append(" set=").append(p).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3)]).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3) + 1]).append(" type=").append(this.queueTypes[this.cellData[j + 6767]]).toString();
                                    }
                                    if(this.patternRows[inf][8] > 0 && this.cellData[j + 6161] == this.cellData[j + 6363] + this.canvas.spriteBytes[18][this.cellData[j + 5656]] - 1 && this.cellData[j + 6262] == this.cellData[j + 6464] + this.canvas.spriteBytes[19][this.cellData[j + 5656]]) {
                                        this.cellData[j + 6161] = this.patternRows[inf][this.patternRows[inf][9] << 1];
                                        this.cellData[j + 6262] = this.patternRows[inf][(this.patternRows[inf][9] << 1) + 1];
                                        this.patternRows[inf][9] = (byte)((this.patternRows[inf][9] + 1) % this.patternRows[inf][8]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void scheduleAllRoutes() {
        for(int i = 0; i < 3; i++) {
            if(this.equipment[i] >= 0 && this.bonusRows[i] <= this.canvas.score && this.canvas.score >= this.squadBusyUntil[i] + 20) {
                int inf = i;
                int nb = 0;
                for(int j = this.canvas.aiSide == 1 ? 51 : 1; j <= (this.canvas.aiSide == 1 ? 100 : 50); j++) {
                    if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                        nb++;
                    }
                }

                if(nb != 0) {
                    this.squadBusyUntil[inf] = this.canvas.score;
                    int nbGroup = nb / 12;
                    int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
                    int gr = 0;
                    int ir = 0;
                    for(int j = this.canvas.aiSide == 1 ? 51 : 1; j <= (this.canvas.aiSide == 1 ? 100 : 50); j++) {
                        if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                            if(this.slotCounts[inf] <= 0) {
                                break;
                            }

                            if(ir == 0) {
                                gr = (this.rng.nextInt() & 0xFFFF) % this.slotCounts[inf];
                            }

                            this.cellData[j + 4646] = -1;
                            int nc = this.routeOffsets[inf][gr + 1] - this.routeOffsets[inf][gr];
                            for(int c = 0; c < nc; c++) {
                                this.cellData[3535 + c * 101 + j] = this.routeCells[inf][this.routeOffsets[inf][gr] + c];
                            }

                            this.cellData[j + 4545] = (byte)(nc / 2);
                            if(this.cellData[j + 4545] > 2) {
                                int lx = Math.abs(this.cellData[3535 + (this.cellData[j + 4545] - 3 << 1) * 101 + j] - this.cellData[j + 0]);
                                int ly = Math.abs(this.cellData[3535 + ((this.cellData[j + 4545] - 3 << 1) + 1) * 101 + j] - this.cellData[j + 101]);
                                int tleft = (Math.min(lx, ly) * this.lookupTable[this.offsets[24] + this.attackTable[0][this.cellData[j + 2323]]] + (Math.abs(lx - ly)) * this.lookupTable[this.offsets[23] + this.attackTable[0][this.cellData[j + 2323]]]) * 5 / 4;
                                if(this.squadBusyUntil[inf] < this.canvas.score + tleft) {
                                    this.squadBusyUntil[inf] = this.canvas.score + tleft;
                                }
                            }

                            ir = (ir + 1) % nbMax;
                        }
                    }
                }

                this.bonusRows[i] = this.canvas.score + this.equipment[i] * 200 + ((this.rng.nextInt() & 0xFFFF) % 200);
            }
        }

    }

    private void scheduleRoutesFor(int inf) {
        int nb = 0;

        for(int j = this.canvas.aiSide == 1 ? 51 : 1; j <= (this.canvas.aiSide == 1 ? 100 : 50); j++) {
            if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                ++nb;
            }
        }

        if(nb != 0) {
            this.squadBusyUntil[inf] = this.canvas.score;
            int nbGroup = nb / 12;
            int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
            int gr = 0;
            int ir = 0;

            for(int j = this.canvas.aiSide == 1 ? 51 : 1; j <= (this.canvas.aiSide == 1 ? 100 : 50); j++) {
                if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                    if(this.slotCounts[inf] <= 0) {
                        break;
                    }

                    if(ir == 0) {
                        gr = (this.rng.nextInt() & 0xFFFF) % this.slotCounts[inf];
                    }

                    this.cellData[j + 4646] = -1;
                    int nc = this.routeOffsets[inf][gr + 1] - this.routeOffsets[inf][gr];

                    for(int c = 0; c < nc; c++) {
                        this.cellData[3535 + c * 101 + j] = this.routeCells[inf][this.routeOffsets[inf][gr] + c];
                    }

                    this.cellData[j + 4545] = (byte)(nc / 2);
                    if(this.cellData[j + 4545] > 2) {
                        int lx = Math.abs(this.cellData[3535 + (this.cellData[j + 4545] - 3 << 1) * 101 + j] - this.cellData[j + 0]);
                        int ly = Math.abs(this.cellData[3535 + ((this.cellData[j + 4545] - 3 << 1) + 1) * 101 + j] - this.cellData[j + 101]);
                        int tleft = (Math.min(lx, ly) * this.lookupTable[this.offsets[24] + this.attackTable[0][this.cellData[j + 2323]]] + (Math.abs(lx - ly)) * this.lookupTable[this.offsets[23] + this.attackTable[0][this.cellData[j + 2323]]]) * 5 / 4;
                        if(this.squadBusyUntil[inf] < this.canvas.score + tleft) {
                            this.squadBusyUntil[inf] = this.canvas.score + tleft;
                        }
                    }

                    ir = (ir + 1) % nbMax;
                }
            }
        }

    }

    // Returns the new unit's slot, or -1 if the side is full or the cell is taken
    private int spawnUnit(byte utype, int x, int y, int side, int inf, int lvl) {
        if(this.dTable[side][0] >= 50) {
            return -1;
        } else if(this.cellMap[y][x] != 0 && (this.cellMap[y][x] < 121 || this.cellMap[y][x] > 123)) {
            return -1;
        } else {
            for(byte b = (byte)(side * 50 + 1); b <= (side + 1) * 50; ++b) {
                if(this.cellData[b + 1616] == 0) {
                    this.cellData[b + 0] = this.cellData[b + 1717] = (byte)x;
                    this.cellData[b + 101] = this.cellData[b + 1818] = (byte)y;
                    this.cellData[b + 202] = this.cellData[b + 303] = 0;
                    this.cellData[b + 2323] = utype;
                    this.cellData[b + 1616] = this.lookupTable[this.offsets[42] + utype];
                    this.cellData[b + 404] = this.cellData[b + 505] = this.cellData[b + 606] = this.cellData[b + 707] = this.cellData[b + 808] = this.cellData[b + 909] = (byte)(this.rng.nextInt() & 7);
                    this.cellData[b + 1111] = this.cellData[b + 1212] = this.cellData[b + 1313] = this.cellData[b + 1414] = 0;
                    this.cellData[b + 4545] = 0;
                    this.cellData[b + 1515] = this.cellData[b + 1919] = this.cellData[b + 2020] = this.cellData[b + 2121] = this.cellData[b + 2222] = 0;
                    this.cellData[b + 2424] = this.cellData[b + 2525] = this.cellData[b + 2626] = this.cellData[b + 2727] = 0;
                    this.cellData[b + 2929] = 0;
                    this.cellData[b + 3030] = this.canvas.spawnCount;
                    this.cellData[b + 4848] = (byte)inf;
                    ++this.canvas.spawnCount;
                    this.cellData[b + 4949] = this.cellData[b + 5050] = 0;
                    this.cellData[b + 5151] = -1;
                    this.cellData[b + 2828] = (byte)(lvl << 7);
                    this.cellMap[y][x] = (short)b;
                    ++this.dTable[side][0];
                    this.linkCell(b);
                    return b;
                }
            }

            return -1;
        }
    }

    // Searches outward around (x0, y0) for the nearest free cell and stores it in freeX/freeY
    private void findFreeCell(int side, int x0, int y0) {
        byte d = 0;
        byte v = 1;
        byte[] n = new byte[2];

        while(d < 127) {
            ++d;

            for(byte b = 0; b < 2; ++b) {
                for(byte m = 0; m < d; ++m) {
                    n[b] = (byte)(n[b] + v);
                    if(x0 + n[0] >= 0 && x0 + n[0] < this.width && y0 + n[1] >= 0 && y0 + n[1] < this.height && (this.cellMap[y0 + n[1]][x0 + n[0]] == 0 || this.cellMap[y0 + n[1]][x0 + n[0]] >= 121 && this.cellMap[y0 + n[1]][x0 + n[0]] <= 123)) {
                        this.freeX = x0 + n[0];
                        this.freeY = y0 + n[1];
                        return;
                    }
                }
            }

            v = (byte)(-v);
        }
    }

    // Frees a unit's slot and map cell; with countLoss the kill statistics and victory state are updated
    private void removeUnit(int index, boolean countLoss) {
        this.cellData[index + 1616] = 0;
        if(this.cellMap[this.cellData[index + 101]][this.cellData[index + 0]] == index) {
            this.cellMap[this.cellData[index + 101]][this.cellData[index + 0]] = (short)this.cellData[index + 4949];
        }

        if((this.cellData[index + 2828] & 16) != 0 && this.cellMap[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] == 127) {
            this.cellMap[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] = (short)this.cellData[index + 5050];
        }

        --this.dTable[(index - 1) / 50][0];

        if(index > this.canvas.playerSlot * 50 && index <= (this.canvas.playerSlot + 1) * 50) {
            for(int f = 0; f <= 4; ++f) {
                if((this.cellData[index + 2929] & 1 << f) != 0) {
                    for(int i = 0; i < this.unitGroups[f][50]; ++i) {
                        if(this.unitGroups[f][i] == index) {
                            for(; i < this.unitGroups[f][50] - 1; ++i) {
                                this.unitGroups[f][i] = this.unitGroups[f][i + 1];
                            }

                            --this.unitGroups[f][50];
                            if(f > 0) {
                                this.screen.commandIds[f - 1] = 0;
                                if(this.screen.activeTool == f && this.unitGroups[f][50] <= 0) {
                                    this.screen.activeTool = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            this.screen.commandIds[4] = 0;
        }

        if(countLoss) {
            if((index - 1) / 50 == this.canvas.playerSlot) {
                ++this.dTable[this.canvas.playerSlot][7];
                this.dTable[this.canvas.playerSlot][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
                ++this.dTable[this.canvas.playerSlot ^ 1][5];
                this.dTable[this.canvas.playerSlot ^ 1][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
            } else {
                ++this.dTable[this.canvas.playerSlot][5];
                this.dTable[this.canvas.playerSlot][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
                ++this.dTable[this.canvas.playerSlot ^ 1][7];
                this.dTable[this.canvas.playerSlot ^ 1][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
            }

            this.dTable[(index - 1) / 50 ^ 1][4] += this.costTable2[this.indexTable[5] + this.cellData[index + 2323]] * this.lootPercent[(index - 1) / 50 ^ 1] / 100;
            if(this.state == 0) {
                if((index - 1) / 50 != this.canvas.playerSlot && this.winCondition == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 1;
                }

                if((index - 1) / 50 == this.canvas.playerSlot && this.lossCondition == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 2;
                }

                if((index - 1) / 50 == this.canvas.playerSlot && this.screen.stage == 5 && (this.cellData[index + 2828] & 128) != 0) {
                    this.state = 2;
                }
            }
        }

    }

    // Removes a destroyed building from the map and checks the victory conditions
    private void killUnit(int index) {
        this.cellData[index + 5454] = 0;
        if((this.cellData[index + 5656] == 4 || this.cellData[index + 5656] == 12) && this.cellData[index + 6868] >= 0) {
            this.blockedBits &= ~(1L << this.cellData[index + 6868]);
        }

        for(int j = this.cellData[index + 6464]; j < this.cellData[index + 6464] + this.canvas.spriteBytes[19][this.cellData[index + 5656]]; ++j) {
            for(int i = this.cellData[index + 6363]; i < this.cellData[index + 6363] + this.canvas.spriteBytes[18][this.cellData[index + 5656]]; ++i) {
                this.cellMap[j][i] = 0;
            }
        }

        --this.dTable[(index - 1) / 50][1];
        this.recomputeSlotSums((index - 1) / 50);
        this.screen.code = 4;
        if((index - 1) / 50 == this.canvas.aiSide && this.lookupTable[this.offsets[94] + this.cellData[index + 5656]] % 3 == 0) {
            --this.squadBuildings[this.cellData[index + 6666]];
        }

        if((index - 1) / 50 == this.canvas.playerSlot) {
            ++this.dTable[this.canvas.playerSlot][8];
            ++this.dTable[this.canvas.playerSlot ^ 1][6];
        } else {
            ++this.dTable[this.canvas.playerSlot][6];
            ++this.dTable[this.canvas.playerSlot ^ 1][8];
        }

        if(this.state == 0) {
            int i;
            if((index - 1) / 50 != this.canvas.playerSlot) {
                if(this.winCondition == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 1;
                }

                if(this.winCondition == 1) {
                    this.state = 1;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.state = 0;
                            break;
                        }
                    }
                }

                if(this.winCondition > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.winCondition - 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) <= 1) {
                            this.state = 1;
                            break;
                        }
                    }
                }
            }

            if((index - 1) / 50 == this.canvas.playerSlot) {
                if(this.lossCondition == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 2;
                }

                if(this.lossCondition == 1) {
                    this.state = 2;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.state = 0;
                            break;
                        }
                    }
                }

                if(this.lossCondition > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.lossCondition - 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) <= 1) {
                            this.state = 2;
                            break;
                        }
                    }
                }
            }
        }

    }
	

	
	private boolean validateMove(int slot)
	{
		int direction = 0;
		if (slot > 0) direction = directionToTarget(slot);
		byte target = cellData[1919+slot*101+curUnit];
		int xBase = (target > 0 ? 0 : 5252);
		int yBase = (target > 0 ? 101 : 5353);
		int healthBase = (target > 0 ? 1616 : 5454);
		int serialBase = (target > 0 ? 3030 : 5858);
		int targetIndex = Math.abs(target);
		int destDistance = sampleDistance(cellData[0+curUnit], cellData[101+curUnit]) >> 3;
		boolean destInSight = destDistance <= attackTable[1][cellData[2323+curUnit]];
		int distance = distanceToTarget(slot);
		boolean inRange = distance <= attackTable[1][cellData[2323+curUnit]];
		if (slot == 0 && inRange)
		{
			if (targetIndex <= 100 && xBase == 0)
			{
				cellData[1717+curUnit] = cellData[xBase + targetIndex];
				cellData[1818+curUnit] = cellData[yBase + targetIndex];
			}
			attackRange = attackTable[3][cellData[2323+curUnit]];
		}
		if (slot == 0 && inRange) targetDistance = distance;
		if (cellData[1919+curUnit] == 127 && slot > 0 && distance > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+curUnit]*3+(slot-1)]])
		{
			cellData[2828+curUnit] &= ~(1 << (slot-1));
			cellData[1515+curUnit] = 0;
			cellData[1919+slot*101+curUnit] = cellData[1919+curUnit] = 0;
			return false;
		}
		if (targetIndex == 126 && (slot > 0 && distance > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+curUnit]*3+(slot-1)]]
				|| cellMap[cellData[1818+curUnit]][cellData[1717+curUnit]] < 1001 || cellMap[cellData[1818+curUnit]][cellData[1717+curUnit]] > 1200)
				|| targetIndex <= 100 && (((((cellData[healthBase+targetIndex]+1) & 0xff) <= 1 || cellData[3131+slot*101+curUnit] != cellData[serialBase+targetIndex])
				&& (inRange || cellData[1515+curUnit] <= 0)) || destInSight && !inRange
				|| (slot > 0 || (0x1c000 & 1 << cellData[2323+curUnit]) != 0 || (cellData[2828+curUnit] & 0x40) != 0)
				&& (distance > (slot > 0 ? adjustedValues[1][lookupTable[offsets[34] + cellData[2323+curUnit]*3+(slot-1)]] : attackTable[3][cellData[2323+curUnit]])
				|| distance <= ((65536 >> cellData[2323+curUnit]) & 1))
				|| slot > 0 && cellData[1414+curUnit] == 1 && !withinArc(direction, slot)))
		{
			if (slot > 0)
			{
				cellData[2828+curUnit] &= ~(1 << (slot-1));
			}
			else
			{
				cellData[1515+curUnit] = 0;
				cellData[1111+curUnit] = 0;
				cellData[1717+curUnit] = cellData[0+curUnit];
				cellData[1818+curUnit] = cellData[101+curUnit];
				targetDistance = 0;
				attackRange = 0;
			}
			cellData[1919+slot*101+curUnit] = 0;
			return false;
		}
		if (slot != 0)
		{
			if ((cellData[2828+curUnit] & (1 << (slot-1))) == 0)
			{
				cellData[707+(slot-1)*101+curUnit] = (byte)direction;
				if (cellData[404+(slot-1)*101+curUnit] == cellData[707+(slot-1)*101+curUnit]) cellData[2828+curUnit] |= 1 << (slot-1);
			}
			else
			{
				cellData[404+(slot-1)*101+curUnit] = cellData[707+(slot-1)*101+curUnit] = (byte)direction;
				if (((0x403f & 1 << cellData[2323+curUnit]) != 0) && ((cellData[1414+curUnit] == 0) && (cellData[2323+curUnit] < 14)))
				{
					cellData[707+curUnit] = cellData[404+curUnit] = (byte)direction;
				}
			}
		}
		return true;
	}

	private void updateSlot(byte attribute)
	{
		int healthBase, serialBase, target, distance;
		healthBase = (cellData[5757+curUnit] > 0 ? 1616 : 5454);
		serialBase = (cellData[5757+curUnit] > 0 ? 3030 : 5858);
		target = Math.abs(cellData[5757+curUnit]);
		if (((cellData[healthBase + target] + 1) & 0xff) <= 1 || cellData[5959+curUnit] != cellData[serialBase + target])
		{
			cellData[5757+curUnit] = 0;
			return;
		}
		distance = buildingTargetDistance();
		if (distance <= adjustedValues[1][attribute])
		{
			cellData[7070+curUnit] = (byte)buildingTargetDirection();
			return;
		}
		cellData[5757+curUnit] = 0;
	}

	private int distanceToTarget(int slot)
	{
		int xDelta, yDelta;
		byte target = cellData[1919+slot*101+curUnit];
		xDelta = ((slot == 0 || target > 100) ? cellData[1717+curUnit] : ((target > 0) ? cellData[target+0] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+curUnit]*3 + slot-1]] != 3 ? cellData[5252-target] : clamp(cellData[0+curUnit], cellData[6363-target], cellData[6363-target]+canvas.spriteBytes[18][cellData[5656-target]]-1)))) - cellData[0+curUnit];
		yDelta = ((slot == 0 || target > 100) ? cellData[1818+curUnit] : ((target > 0) ? cellData[target+101] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+curUnit]*3 + slot-1]] != 3 ? cellData[5353-target] : clamp(cellData[101+curUnit], cellData[6464-target], cellData[6464-target]+canvas.spriteBytes[19][cellData[5656-target]]-1)))) - cellData[101+curUnit];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}


	private int buildingTargetDistance()
	{
		int target;
		target = Math.abs(cellData[5757+curUnit]);
		int xDelta = (cellData[5757+curUnit] > 0 ? cellData[0 + target] : cellData[5252-cellData[5757+curUnit]]);
		xDelta -=	cellData[5252+curUnit];
		int yDelta = (cellData[5757+curUnit] > 0 ? cellData[101 + target] : cellData[5353-cellData[5757+curUnit]]);
		yDelta -=	cellData[5353+curUnit];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}

	private int directionToTarget(int slot)
	{
		int dx, dy;
		dx = (cellData[1919+slot*101+curUnit] > 100 ? cellData[1717+curUnit] : (cellData[1919+slot*101+curUnit] > 0 ? cellData[0+cellData[1919+slot*101+curUnit]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+curUnit]*3 + slot-1]] == 3 ? clamp(cellData[0+curUnit], cellData[6363-cellData[1919 + slot*101 + curUnit]], cellData[6363-cellData[1919 + slot*101 + curUnit]]+canvas.spriteBytes[18][cellData[5656-cellData[1919 + slot*101 + curUnit]]]-1) : cellData[5252-cellData[1919 + slot*101 + curUnit]])))-cellData[0+curUnit];
		dy = (cellData[1919+slot*101+curUnit] > 100 ? cellData[1818+curUnit] :  (cellData[1919+slot*101+curUnit] > 0 ? cellData[101+cellData[1919+slot*101+curUnit]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+curUnit]*3 + slot-1]] == 3? clamp(cellData[101+curUnit], cellData[6464-cellData[1919 + slot*101 + curUnit]], cellData[6464-cellData[1919 + slot*101 + curUnit]]+canvas.spriteBytes[19][cellData[5656-cellData[1919 + slot*101 + curUnit]]]-1) : cellData[5353-cellData[1919 + slot*101 + curUnit]])))-cellData[101+curUnit];

		if (Math.abs(dx) > 15 || Math.abs(dy) > 15) return 0;
		return lookupTable[offsets[4] + dx + 31*(dy+15) + 15] & 7;
	}

	private int buildingTargetDirection()
	{
		int dx, dy;
		dx = (cellData[5757+curUnit] > 0 ? cellData[0+cellData[5757+curUnit]] : cellData[5252-cellData[5757+curUnit]]);
		dx -= cellData[5252+curUnit];
		dy = (cellData[5757+curUnit] > 0 ? cellData[101+cellData[5757+curUnit]] : cellData[5353-cellData[5757+curUnit]]);
		dy -= cellData[5353+curUnit];
		if (Math.abs(dx) > 15 || Math.abs(dy) > 15) return 0;
		return lookupTable[offsets[4] + dx + 31*(dy+15) + 15] & 7;
	}

	
	private boolean withinArc(int direction, int slot)
	{
		int mi = Math.min(direction, cellData[404+curUnit]);
		int ma = Math.max(direction, cellData[404+curUnit]);
        int a = ma - mi;
        int b = mi+8 - ma;
		if (Math.min(a,b) <= lookupTable[offsets[40] + lookupTable[offsets[34] + cellData[2323+curUnit]*3 + slot-1]])
		{
			return true;
		}
		return false;
	}

	static int clamp(int number, int min, int max)
	{
		if (number < min) return min;
		if (number < max) return number;
		return max;
	}

	
	final void recomputeSlotSums(int playerIndex)
	{
		short mmx;
		mmx = 0;
		if (this.side == this.canvas.playerSlot)
		{
			mmx = dTable[playerIndex][3];
		}
		dTable[playerIndex][3] = 0;
		dTable[playerIndex][2] = 0;
		for (int i = 1 + playerIndex*50; i <= (playerIndex+1)*50; i++)
		{
			if (((cellData[i+5454]+1) & 0xff) > 1)
			{
				if ((cellData[i+5656] == 1 || cellData[i+5656] == 9) && (cellData[i+6060]&1) == 0)
				{
					dTable[playerIndex][3] += gainTableB[playerIndex];
				}
				dTable[playerIndex][2] += lookupTable[offsets[61] + cellData[i+5656]];
			}
		}

		if (this.side == this.canvas.playerSlot && mmx < dTable[playerIndex][3]) screen.commandIds[8] = 0;
		int used = 0;
		for (int i = playerIndex*50+1; i <= (playerIndex+1)*50; i++)
		{
			if (((cellData[i+5454]+1) & 0xff) > 1)
			{
				if (used + lookupTable[offsets[61] + cellData[i+5656]] <= dTable[playerIndex][3])
				{
					this.cellData[i+7171] = 1;
					used += lookupTable[offsets[61] + cellData[i+5656]];
				}
				else
				{
					this.cellData[i+7171] = 0;
				}
			}
		}
	}
	
	final void applyEffect(int effectCode)
	{
		switch (effectCode)
		{
		default: break;
		case 0:
			attackTable[2][1] += 2;
			attackTable[2][3] += 2;
			attackTable[2][5] += 2;
			setFlag(1);
			break;
		case 1:
			healPeriods[0][1] /= 3;
			break;
		case 16:
			buildingDefense[0] = 9;
			break;
		case 18:
			screen.columnHeights[0]++;
			break;
		case 2:
			adjustedValues[2][1] -= 2;
			break;
		case 3:
			adjustedValues[0][1] += 2;
			attackTable[4][1] += 2;
			break;
		case 4:
			adjustedValues[0][16] += 4;
			attackTable[4][3] += 4;
			break;
		case 5:
			screen.columnHeights[1]++;
			setFlag(6);
			break;
		case 42:
			screen.columnHeights[3]++;
			overflowCount = 3;
			break;
		case 44:
			buildTimeScales[5] = 7;
			break;
		case 46:
			lootPercent[1] = 30;
			break;
		case 47:
			screen.range[1] = 25;
			break;
		case 45:
			baseIncome[1] = 120;
			break;
		case 43:
			buildTimeScales[4] = 7;
			break;
		case 41:
			screen.columnHeights[3]++;
			overflowCount = 2;
			setFlag(42);
			break;
		case 40:
			buildingDefense[1] = 9;
			break;
		case 17:
			canvas.sessionSlots[0] += 2;
			screen.itemIconTable[15]++;
			screen.codes[0] = 20;
			buildingTypes[15] = 20;
			break;
		case 21:
			baseIncome[0] = 120;
			break;
		case 22:
			lootPercent[0] = 30;
			break;
		case 23:
			screen.range[0] = 25;
			break;
		case 24:
			attackTable[2][0] += 1;
			attackTable[2][2] += 1;
			attackTable[2][4] += 1;
			attackTable[2][14] += 1;
			break;
		case 25:
			healPeriods[1][1] /= 3;
			break;
		case 26:
			adjustedValues[0][0] += 1;
			adjustedValues[0][2] += 1;
			adjustedValues[0][3] += 1;
			attackTable[4][0] += 1;
			attackTable[4][4] += 1;
			break;
		case 31:
			adjustedValues[0][4] += 1;
			adjustedValues[0][5] += 1;
			attackTable[4][6] += 1;
			attackTable[4][8] += 1;
			break;
		case 33:
			attackTable[2][6] += 1;
			attackTable[2][8] += 1;
			attackTable[2][10] += 1;
			attackTable[2][15] += 1;
			attackTable[2][12] += 1;
			break;
		case 35:
			adjustedValues[2][12] -= 2;
			adjustedValues[2][14] -= 2;
			break;
		case 34:
			healPeriods[1][0] /= 3;
			break;
		case 39:
			gainTableB[1] = 8;
			recomputeSlotSums(1);
			break;
		case 19:
			buildTimeScales[1] = 7;
			break;
		case 37:
			screen.columnHeights[5]++;
			setFlag(38);
			break;
		case 36:
			lookupTable[offsets[52] + 10] = 15;
			break;
		case 13:
			screen.columnHeights[2]++;
			setFlag(14);
			break;
		case 39-24:
			gainTableB[0] = 8;
			recomputeSlotSums(0);
			break;
		case 20:
			buildTimeScales[2] = 7;
			break;
		case 38:
			adjustedValues[0][20] += 2;
			adjustedValues[1][20] += 2;
			attackTable[1][12] += 2;
			break;
		case 7:
			adjustedValues[0][11] += 5;
			adjustedValues[0][13] += 8;
			attackTable[4][11] += 8;
			attackTable[4][17] += 8;
			attackTable[4][9] += 5;
			break;
		case 10:
			healPeriods[0][0] /= 3;
			break;
		case 11:
			adjustedValues[2][11] -= 2;
			adjustedValues[2][13] -= 2;
			break;
		case 14:
			adjustedValues[0][21] += 10;
			adjustedValues[1][21] += 2;
			attackTable[3][16] += 2;
			attackTable[4][13] += 5;
			break;
		case 30:
			adjustedValues[0][3] += 2;
			adjustedValues[1][3] += 2;
			attackTable[1][14] += 2;
			attackTable[3][14] += 2;
			attackTable[1][4] += 2;
			attackTable[4][4] += 2;
			break;
		case 28:
			adjustedValues[1][15] += 1;
			attackTable[3][2] += 1;
			attackTable[1][2] += 1;
			break;
		case 29:
			screen.columnHeights[4]++;
			setFlag(30);
			break;
		case 8:
			for (int i = 1; i <= 50; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) == 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][7]--;
			attackTable[0][18]--;
			attackTable[0][9]--;
			attackTable[0][11]--;
			attackTable[0][17]--;
			attackTable[0][13]--;
			attackTable[0][16]--;
			setFlag(9);
			setFlag(10);
			setFlag(11);
			setFlag(12);
			break;
		case 9:
			attackTable[2][7] += 2;
			attackTable[2][18] += 2;
			attackTable[2][9] += 2;
			attackTable[2][11] += 2;
			attackTable[2][17] += 2;
			attackTable[2][13] += 2;
			attackTable[2][16] += 2;
			break;
		case 12:
			unitTypes[5] = 11;
			for (int i = 1; i <= 100; i++)
			{
				if (cellData[i+2323] == 17) cellData[i+2323] = 11;
			}
			screen.enemyTable[5]++;
			for (int i = offsets[118]; i < offsets[119]; i++)
			{
				if (lookupTable[i] == 17) lookupTable[i] = 11;
			}
			break;
		case 6:
			unitTypes[3] = 7;
			for (int i = 1; i <= 100; i++)
			{
				if (cellData[i+2323] == 18) cellData[i+2323] = 7;
			}
			for (int i = offsets[118]; i < offsets[119]; i++)
			{
				if (lookupTable[i] == 18) lookupTable[i] = 7;
			}
			break;
		case 27:
			for (int i = 51; i <= 100; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) != 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][0]--;
			attackTable[0][2]--;
			attackTable[0][4]--;
			attackTable[0][14]--;
			break;
		case 32:
			for (int i = 51; i <= 100; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) == 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][6]--;
			attackTable[0][8]--;
			attackTable[0][10]--;
			attackTable[0][15]--;
			attackTable[0][12]--;
			setFlag(33);
			setFlag(34);
			setFlag(35);
			break;
		}
	}
	
	// Marks an effect as available unless it has already been applied.
	private void setFlag(int index)
	{
		if ((appliedFlags & 1L<<index) != 0L) return;
		availableMask |= 1L<<index;
	}

	final int hashChar(String string, int position)
	{
		this.canvas.hashCounter = (byte) (this.canvas.hashCounter+1&63);
		return string.charAt(position) << (position%24);
	}
  private void relaxCell(int i, int lst, boolean propagate) {
    if (this.attackTable[3][this.cellData[i + 2323]] <= 0) {
      if (lst == 0 && propagate)
        searchFrom(this.cellData[i + 0], this.cellData[i + 101], this.attackTable[1][this.cellData[i + 2323]], (i - 1) / 50); 
      return;
    } 
    if (lst > 0 && this.cellData[1919 + lst * 101 + i] != this.targetId)
      this.cellData[i + 2828] = (byte)(this.cellData[i + 2828] & ~(1 << lst - 1)); 
    this.cellData[1919 + lst * 101 + i] = (byte)this.targetId;
    if (this.targetId <= 100)
      this.cellData[3131 + lst * 101 + i] = (this.targetId > 0) ? this.cellData[3030 + this.targetId] : this.cellData[5858 - this.targetId]; 
    if (lst == 0) {
      this.cellData[i + 1717] = (byte)this.targetX;
      this.cellData[i + 1818] = (byte)this.targetY;
      this.cellData[i + 1111] = 0;
      this.cellData[i + 707] = this.cellData[i + 404];
      if (i == this.curUnit) {
        this.attackRange = (this.cellData[1919 + this.curUnit] != 0) ? this.attackTable[3][this.cellData[2323 + this.curUnit]] : 0;
        this.targetDistance = distanceToTarget(0);
      } 
      if (propagate)
        searchFrom(this.cellData[i + 0], this.cellData[i + 101], this.attackTable[1][this.cellData[i + 2323]], (i - 1) / 50); 
    } 
  }
  
  final void initBuckets() {
    try {
      for (int j = 0; j < 5; j++) {
        for (int k = 0; k < 8; k++) {
          for (int l = 0; l < 8; l++)
            this.headIndex[j][k][l] = -1; 
        } 
      } 
      for (int i = 0; i < 4; i++) {
        int n = (i < 2) ? 0 : 5252;
        int p = (i < 2) ? 101 : 5353;
        int m = (i < 2) ? 1616 : 5454;
        for (int k = this.lookupTable[this.offsets[10] + i]; k <= this.lookupTable[this.offsets[11] + i]; k++) {
          if ((this.cellData[m + k] + 1 & 0xFF) > 1) {
            int col = this.cellData[n + k] >> 4;
            int row = this.cellData[p + k] >> 4;
            int idx = k - this.lookupTable[this.offsets[10] + i];
            this.nextIndex[i][idx] = this.headIndex[i][row][col];
            this.headIndex[i][row][col] = (byte)idx;
          } 
        } 
      } 
    } catch (Exception ignored) {}
  }
  
  final void linkCell(int i) {
    int row = 0, n = 0, p = 0;
    try {
      int col;
      if (i > 0) {
        col = (i - 1) / 50;
        n = this.cellData[i + 0] >> 4;
        p = this.cellData[i + 101] >> 4;
      } else {
        i = -i;
        col = (i - 1) / 50 + 2;
        n = this.cellData[i + 5252] >> 4;
        p = this.cellData[i + 5353] >> 4;
      } 
      int k = i - this.lookupTable[this.offsets[10] + col];
      this.nextIndex[col][k] = this.headIndex[col][p][n];
      this.headIndex[col][p][n] = (byte)k;
    } catch (Exception ignored) {}
  }
  
  private void unlinkCell(int i) {
    int row = 0, n = 0, p = 0;
    int col;
    if (i > 0) {
      col = (i - 1) / 50;
      n = this.cellData[i + 0] >> 4;
      p = this.cellData[i + 101] >> 4;
    } else {
      i = -i;
      col = (i - 1) / 50 + 2;
      n = this.cellData[i + 5252] >> 4;
      p = this.cellData[i + 5353] >> 4;
    } 
    int k = i - this.lookupTable[this.offsets[10] + col];
    if (this.headIndex[col][p][n] != k) {
      byte link = this.headIndex[col][p][n];
      while (link != -1) {
        if (this.nextIndex[col][link] == k) {
          this.nextIndex[col][link] = this.nextIndex[col][k];
          break;
        } 
        link = this.nextIndex[col][link];
      } 
    } else {
      this.headIndex[col][p][n] = this.nextIndex[col][k];
    } 
    this.nextIndex[col][k] = -1;
  }
  
  private void expandSquare() {
    if (this.attackTable[3][this.cellData[2323 + this.curUnit]] <= 0)
      return; 
    for (this.weaponSlot = 0; this.weaponSlot < 4; this.weaponSlot++) {
      if ((this.weaponSlot != 0 || (this.cellData[1515 + this.curUnit] <= 0 && (this.cellData[1919 + this.curUnit] <= 0 || this.cellData[1919 + this.curUnit] > 100 || this.targetDistance > this.attackRange))) && (this.weaponSlot <= 0 || (this.lookupTable[this.offsets[34] + this.cellData[2323 + this.curUnit] * 3 + this.weaponSlot - 1] != -1 && (this.cellData[1919 + this.curUnit] == 0 || this.cellData[1919 + this.curUnit] != this.cellData[1919 + this.weaponSlot * 101 + this.curUnit]) && (this.cellData[1919 + this.curUnit] != 0 || this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] <= 0)))) {
        if (this.weaponSlot > 0 && this.cellData[1919 + this.curUnit] != 0 && this.cellData[1919 + this.curUnit] <= 100 && this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] > 100) {
          this.cellData[2828 + this.curUnit] = (byte)(this.cellData[2828 + this.curUnit] & ~(1 << this.weaponSlot - 1));
          this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] = 0;
        } 
        if (this.weaponSlot <= 0 || this.cellData[1919 + this.curUnit] == 0 || this.targetDistance > this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.curUnit] * 3 + this.weaponSlot - 1]] || (this.cellData[1414 + this.curUnit] != 0 && !withinArc(directionToTarget(0), this.weaponSlot))) {
          int sense = 4;
          if (this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] != 0 && this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] <= 100)
            sense = 2; 
          int param = (this.weaponSlot == 0 && (0x1C000 & 1 << this.cellData[2323 + this.curUnit]) == 0 && (this.cellData[2828 + this.curUnit] & 0x40) == 0) ? Math.max(this.attackTable[1][this.cellData[2323 + this.curUnit]], this.attackTable[3][this.cellData[2323 + this.curUnit]]) : ((this.weaponSlot > 0) ? this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.curUnit] * 3 + this.weaponSlot - 1]] : this.attackTable[3][this.cellData[2323 + this.curUnit]]);
          computeBounds(this.cellData[0 + this.curUnit], this.cellData[101 + this.curUnit], param);
          for (this.groupIndex = this.side ^ 0x1; this.groupIndex < sense; this.groupIndex += 2) {
            this.scanGroup = this.groupIndex;
            if (scanRegion(this.cellData[0 + this.curUnit], this.cellData[101 + this.curUnit], 0, param, this.attackTable[3][this.cellData[2323 + this.curUnit]])) {
              relaxCell(this.curUnit, this.weaponSlot, true);
              break;
            } 
          } 
        } else {
          if (this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] != this.cellData[1919 + this.curUnit])
            this.cellData[2828 + this.curUnit] = (byte)(this.cellData[2828 + this.curUnit] & ~(1 << this.weaponSlot - 1)); 
          this.cellData[1919 + this.weaponSlot * 101 + this.curUnit] = this.cellData[1919 + this.curUnit];
          this.cellData[3131 + this.weaponSlot * 101 + this.curUnit] = this.cellData[3131 + this.curUnit];
        } 
      } 
    } 
  }
  
  private void searchTarget(byte kind) {
    byte param = this.adjustedValues[1][kind];
    computeBounds(this.cellData[5252 + this.curUnit], this.cellData[5353 + this.curUnit], param);
    for (this.groupIndex = this.side ^ 0x1; this.groupIndex < 4; this.groupIndex += 2) {
      this.scanGroup = this.groupIndex;
      if (scanRegion(this.cellData[5252 + this.curUnit], this.cellData[5353 + this.curUnit], -1, param, 0)) {
        this.cellData[5757 + this.curUnit] = (byte)this.targetId;
        this.cellData[5959 + this.curUnit] = (this.targetId > 0) ? this.cellData[3030 + this.targetId] : this.cellData[5858 - this.targetId];
        this.cellData[7070 + this.curUnit] = (byte)buildingTargetDirection();
        break;
      } 
    } 
  }
  
  private void searchFrom(byte x, byte y, int radius, int group) {
    computeBounds(x, y, radius);
    this.scanGroup = group;
    scanRegion(x, y, 1, radius, 0);
  }
  
  // Bucket range (16 units per bucket) covered by a square of the given radius.
  final void computeBounds(byte x, byte y, int radius) {
    this.bestDist = 127;
    this.bucketMinX = clamp(x - radius >> 4, 0, 7);
    this.bucketMaxX = clamp(x + radius >> 4, 0, 7);
    this.bucketMinY = clamp(y - radius >> 4, 0, 7);
    this.bucketMaxY = clamp(y + radius >> 4, 0, 7);
  }
  
  final boolean scanRegion(byte x, byte y, int action, int range, int reach) {
    int i = (this.scanGroup < 2) ? 0 : 5252;
    int j = (this.scanGroup < 2) ? 101 : 5353;
    int k = (this.scanGroup < 2) ? 1616 : 5454;
    byte bestPriority = -1;
    if (action != 1)
      this.targetId = 0; 
    for (this.bucketX = this.bucketMinX; this.bucketX <= this.bucketMaxX; this.bucketX++) {
      for (this.bucketY = this.bucketMinY; this.bucketY <= this.bucketMaxY; this.bucketY++) {
        for (this.bucketEntry = this.headIndex[this.scanGroup][this.bucketY][this.bucketX]; this.bucketEntry >= 0; this.bucketEntry = this.nextIndex[this.scanGroup][this.bucketEntry]) {
          this.scanObject = this.bucketEntry + this.lookupTable[this.offsets[10] + this.scanGroup];
          this.scanX = (this.scanGroup >= 2) ? clamp(x, this.cellData[6363 + this.scanObject], this.cellData[6363 + this.scanObject] + this.canvas.spriteBytes[18][this.cellData[5656 + this.scanObject]] - 1) : this.cellData[i + this.scanObject];
          this.scanY = (this.scanGroup >= 2) ? clamp(y, this.cellData[6464 + this.scanObject], this.cellData[6464 + this.scanObject] + this.canvas.spriteBytes[19][this.cellData[5656 + this.scanObject]] - 1) : this.cellData[j + this.scanObject];
          int objSide;
          if ((
            this.canvas.graphicsQuality >= 2 || (
            objSide = ((action == 1) ? (this.scanGroup & 0x1) : ((this.scanGroup & 0x1) ^ 0x1))) == this.canvas.aiSide || (this.canvas.fogPlanes[objSide][1][this.scanX >> 5][this.scanY] >> (this.scanX & 0x1F) & 0x1) != 0) && (this.canvas.graphicsQuality != 2 || (this.canvas.sightPlane[this.scanX >> 5][this.scanY] >> (this.scanX & 0x1F) & 0x1) != 0)) {
            this.scanDx = this.scanX - x;
            this.scanDy = this.scanY - y;
            this.scanDist = (this.lookupTable[this.offsets[4] + ((this.scanDy >= -15 && this.scanDy <= 15) ? (15 + this.scanDy) : 0) * 31 + ((this.scanDx >= -15 && this.scanDx <= 15) ? (15 + this.scanDx) : 0)] & 0xFF) >> 3;
            if (action <= 0) {
              if ((this.cellData[k + this.scanObject] + 1 & 0xFF) <= 1 || this.scanDist > range)
                continue; 
              if (action >= 0 && this.weaponSlot != 0 && this.cellData[1414 + this.curUnit] != 0 && !withinArc(this.lookupTable[this.offsets[4] + (15 + this.scanDy) * 31 + 15 + this.scanDx] & 0x7, this.weaponSlot))
                continue; 
              this.scanDist = (this.scanDist + range - 1) % (range + 1);
              byte priority = (this.scanGroup < 2) ? this.lookupTable[this.offsets[42] + this.cellData[2323 + this.scanObject]] : ((this.lookupTable[this.offsets[60] + this.cellData[5656 + this.scanObject]] >= 0) ? (byte)1 : (byte)0);
              if (priority > bestPriority || (this.scanDist < this.bestDist && priority == bestPriority)) {
                this.bestDist = this.scanDist;
                bestPriority = priority;
                this.targetX = (this.scanGroup >= 2 && reach > 1) ? this.cellData[i + this.scanObject] : this.scanX;
                this.targetY = (this.scanGroup >= 2 && reach > 1) ? this.cellData[j + this.scanObject] : this.scanY;
                this.targetId = this.scanObject * (1 - (this.scanGroup & 0xFE));
              } 
              continue;
            } 
            if (action == 1) {
              if (this.scanDist <= range && this.cellData[1515 + this.scanObject] <= 0 && this.cellData[1919 + this.scanObject] == 0 && (this.cellData[2929 + this.scanObject] & 0x60) == 0)
                relaxCell(this.scanObject, 0, false); 
              continue;
            } 
            if (this.scanDist > range)
              continue; 
            this.targetId += this.cellData[1616 + this.scanObject];
            if (this.targetId >= action)
              return true; 
          } 
        } 
      } 
    } 
    if (action <= 1 && this.bestDist < 127)
      return true; 
    return false;
  }
  
  final void refreshState() {
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.canvas.fogPlanes[this.side][1][i][k] = 0; 
    } 
    for (int j = this.side * 50 + 1; j <= (this.side + 1) * 50; j++) {
      if (this.cellData[j + 1616] != 0)
        markRadius(this.cellData[j + 0], this.cellData[j + 101], this.attackTable[1][this.cellData[j + 2323]]); 
    } 
    for (int j = (this.side ^ 0x1) * 50; j <= ((this.side ^ 0x1) + 1) * 50; j++) {
      if (this.cellData[j + 1616] != 0 && (this.cellData[j + 2828] & 0x7) != 0)
        markRadius(this.cellData[j + 0], this.cellData[j + 101], 0); 
    } 
    for (int j = this.side * 50 + 1; j <= (this.side + 1) * 50; j++) {
      if (this.cellData[j + 5454] != 0) {
        if ((this.cellData[j + 6060] & 0x1) == 0) {
          markRadius(this.cellData[j + 5252], this.cellData[j + 5353], this.buildingSight[this.cellData[j + 5656]]);
        } else {
          markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.canvas.spriteBytes[18][this.cellData[j + 5656]], this.canvas.spriteBytes[19][this.cellData[j + 5656]]);
        } 
      } 
    } 
    for (int j = (this.side ^ 0x1) * 50; j <= ((this.side ^ 0x1) + 1) * 50; j++) {
      if (this.cellData[j + 5454] != 0 && this.cellData[j + 5757] != 0)
        markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.canvas.spriteBytes[18][this.cellData[j + 5656]], this.canvas.spriteBytes[19][this.cellData[j + 5656]]); 
    } 
    if (this.revealTicks >= 0) {
      markRadius(this.revealX, this.revealY, this.revealRadius);
      this.revealTicks = (byte)(this.revealTicks + 1);
      if (this.revealTicks >= 13)
        this.revealTicks = -1; 
    } 
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.canvas.fogPlanes[this.side][0][i][k] |= this.canvas.fogPlanes[this.side][1][i][k]; 
    } 
  }
  
  final void markRadius(int i, int n, int th) {
    for (this.markRow = 0; this.markRow <= th << 1; this.markRow++) {
      if (n - th + this.markRow < 0)
        continue; 
      if (n - th + this.markRow >= this.height)
        return; 
      this.markWidth = Math.min(this.lookupTable[this.offsets[6] + 15 - th + this.markRow] - this.lookupTable[this.offsets[7] + th], (th << 1) + 1);
      markSpan(i - (this.markWidth >> 1), n - th + this.markRow, this.markWidth);
    } 
  }
  
  private void markRows(int i, int n, int w, int r) {
    for (this.markRow = 0; this.markRow < r; this.markRow++) {
      if (n + this.markRow < 0)
        continue; 
      if (n + this.markRow >= this.height)
        return; 
      markSpan(i, n + this.markRow, w);
    } 
  }
  
  // Sets w bits starting at column i in row n, split across four 32-bit words.
  private void markSpan(int i, int n, int w) {
    int region = (1 << w) - 1;
    for (this.markWord = 0; this.markWord < 4; this.markWord++) {
      this.markBits = 0;
      if (i >= this.markWord << 5) {
        if (i < this.markWord + 1 << 5)
          this.markBits = region << i - (this.markWord << 5); 
      } else if (i + w >= this.markWord << 5) {
        this.markBits = region >> (this.markWord << 5) - i;
      } 
      if (this.markBits != 0) {
        if (this.canvas.graphicsQuality < 2) {
          this.canvas.fogPlanes[this.side][this.markPlane][this.markWord][n] |= this.markBits;
          continue;
        } 
        this.canvas.sightPlane[this.markWord][n] |= this.markBits;
      } 
    } 
  }
  
  final short getTableEntry(int idx, int chan) {
    return this.frameSets[idx][chan];
  }
  
  final short getRangeBound(int idx) {
    return this.costTable[idx];
  }
  
  static void init() {}

    // Per-unit logic: picking the next slot, advancing animation and motion, stepping paths,
    // updating direction, resetting a unit, and adding entries.
    private void pickNextSlot() {
        byte queueSlot = this.cellData[6767 + this.curUnit];
        if (this.cellData[6868 + this.curUnit] >= 0) {
            byte scan;
            for (scan = this.cellData[6767 + this.curUnit];
                    scan < 10 * 6 && this.queueOwners[scan] == this.curUnit; scan++) {
                if (this.queueTypes[scan] == this.cellData[6868 + this.curUnit]) {
                    queueSlot = scan;
                    break;
                }
            }
            if (scan < 10 * 6
                    && this.queueOwners[scan] == this.curUnit
                    && (++queueSlot >= 10 * 6 || this.queueOwners[queueSlot] != this.curUnit)) {
                queueSlot = this.cellData[6767 + this.curUnit];
            }
        }
        if (this.queueCounts[queueSlot] == 0) {
            // Search the unit's slot run, wrapping to its start, for one with stock left.
            int next = queueSlot + 1;
            while (next != queueSlot) {
                if (next < 10 * 6 && this.queueOwners[next] == this.curUnit) {
                    if (this.queueCounts[next] <= 0) {
                        next++;
                        continue;
                    }
                } else {
                    next = this.cellData[6767 + this.curUnit];
                    if (this.queueCounts[next] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (next == queueSlot) {
                queueSlot = -1;
            } else {
                queueSlot = (byte) next;
            }
        }
        if (queueSlot == -1) {
            this.index = this.cellData[6767 + this.curUnit];
            while (this.index < 10 * 6 && this.queueOwners[this.index] == this.curUnit) {
                this.queueOwners[this.index++] = 0;
            }
            this.cellData[6868 + this.curUnit] = -1;
            this.cellData[6767 + this.curUnit] = -1;
            return;
        }
        this.cellData[6868 + this.curUnit] = this.queueTypes[queueSlot];
        byte typeIndex = this.lookupTable[this.offsets[94]
                + this.cellData[5656 + this.curUnit]];
        typeIndex = this.lookupTable[this.offsets[95 + 2 * typeIndex]
                + (this.lookupTable[this.offsets[96 + 2 * typeIndex]
                + this.screen.columnHeights[typeIndex]]
                + this.cellData[6868 + this.curUnit])];
        int costIndex = this.indexTable[5] + this.unitTypes[typeIndex];
        short cost = this.costTable2[costIndex];
        int price = cost * this.priceScales[this.side] / 10;
        if (this.dTable[this.side][0] >= 50
                || this.side != this.canvas.playerSlot
                && this.dTable[this.side][4] < price) {
            this.cellData[6868 + this.curUnit] = -1;
        } else {
            if (this.side != this.canvas.playerSlot) {
                this.dTable[this.side][4] = (short) (this.dTable[this.side][4] - price);
            }
            this.queueCounts[queueSlot] = (byte) (this.queueCounts[queueSlot] - 1);
            if (this.screen.currentState == 135
                    && -this.screen.cursorOffset == this.curUnit) {
                this.screen.itemCounts[this.queueTypes[queueSlot]] = (byte) Math
                        .max(this.screen.itemCounts[this
                                .queueTypes[queueSlot]] - 1, 0);
            }
        }
        this.cellData[6565 + this.curUnit] = 0;
    }

    private void advanceAnimation() {
        int frameSet = this.cellData[1414 + this.curUnit] >= 10
                ? 231 + this.cellData[1414 + this.curUnit] - 10
                : this.frameSets[this.cellData[2323 + this.curUnit]][this.cellData[1414
                + this.curUnit]]
                + ((0xf & 1 << this.cellData[2323 + this.curUnit]) != 0
                && this.cellData[1414
                + this.curUnit] == 0
                && (this.cellData[2828 + this.curUnit] & 7) != 0 ? 8 : 0);
        if (this.cellData[1313 + this.curUnit] < this.canvas.spriteShorts[12][frameSet] - this.canvas.spriteShorts[11][frameSet]) {
            this.cellData[1313 + this.curUnit] = (byte) (this.cellData[1313 + this.curUnit]
                    + 1);
        } else {
            this.cellData[1313 + this.curUnit] = 0;
            if (this.cellData[1616 + this.curUnit] <= 0) {
                removeUnit(this.curUnit, true);
            } else if (this.cellData[1414 + this.curUnit] == 3) {
                this.cellData[2323 + this.curUnit] = this.lookupTable[this.offsets[52]
                        + this.cellData[2323 + this.curUnit]];
                this.cellData[2929 + this.curUnit] = (byte) (this.cellData[2929
                        + this.curUnit] & 159);
                this.cellData[1414 + this.curUnit] = 0;
                if ((1 << this.cellData[2323 + this.curUnit] & 16447) != 0
                        && (1 << this.cellData[2323 + this.curUnit] & 114688) != 0) {
                    this.cellData[505 + this.curUnit] = this.cellData[808
                            + this.curUnit] = this.cellData[404
                            + this.curUnit];
                    this.cellData[707 + this.curUnit] = 0;
                    this.cellData[404 + this.curUnit] = 0;
                }
            }
        }
    }

    private void updateMotion() {
        int diagonal = this.cellData[404 + this.curUnit] & 1;
        byte speedClass = this.attackTable[0][this.cellData[2323 + this.curUnit]];
        this.cellData[1212 + this.curUnit] = (byte) ((this.cellData[1212
                + this.curUnit]
                + 1)
                % this.lookupTable[this.offsets[23 + diagonal] + speedClass]);
        this.cellData[202 + this.curUnit] = this.lookupTable[this.offsets[17
                + diagonal]
                + this.lookupTable[this.offsets[20
                + 2 * diagonal] + speedClass]
                + (this.lookupTable[this.offsets[23 + diagonal] + speedClass]
                + this.cellData[1212 + this.curUnit] * this.lookupTable[this.offsets[1]
                + this.cellData[404 + this.curUnit]])
                % this.lookupTable[this.offsets[23 + diagonal] + speedClass]];
        this.cellData[303 + this.curUnit] = this.lookupTable[this.offsets[19
                + 2 * diagonal]
                + this.lookupTable[this.offsets[20
                + 2 * diagonal] + speedClass]
                + (this.lookupTable[this.offsets[23 + diagonal] + speedClass]
                + this.cellData[1212 + this.curUnit] * this.lookupTable[this.offsets[1]
                + 8 + this.cellData[404 + this.curUnit]])
                % this.lookupTable[this.offsets[23 + diagonal] + speedClass]];
        if (this.cellData[1212 + this.curUnit] == (this.lookupTable[this.offsets[23 + diagonal] + speedClass] + 1) / 2) {
            if ((this.lookupTable[this.offsets[23 + diagonal] + speedClass] & 1) == 0) {
                if (this.lookupTable[this.offsets[1] + this.cellData[404 + this.curUnit]] < 0) {
                    this.cellData[202 + this.curUnit] = (byte) (this.cellData[202 + this.curUnit] + 30);
                }
                if (this.lookupTable[this.offsets[1] + 8 + this.cellData[404 + this.curUnit]] < 0) {
                    this.cellData[303 + this.curUnit] = (byte) (this.cellData[303 + this.curUnit] + 20);
                }
            }
            // True when the step stays within the same 16x16 block.
            boolean sameBlock = this.cellData[0 + this.curUnit]
                    >> 4 == (this.cellData[0 + this.curUnit]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.curUnit]]) >> 4
                    && this.cellData[101 + this.curUnit]
                    >> 4 == (this.cellData[101
                    + this.curUnit]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.curUnit]]) >> 4;
            this.cellMap[this.cellData[101 + this.curUnit]][this.cellData[0
                    + this.curUnit]] = (short) ((this.cellData[2828 + this.curUnit] & 8) == 0
                    ? this.cellData[4949 + this.curUnit] : Byte.MAX_VALUE);
            this.cellData[4949 + this.curUnit] = this.cellData[5050 + this.curUnit];
            if (!sameBlock) {
                unlinkCell(this.curUnit);
            }
            this.cellData[0 + this.curUnit] = (byte) (this.cellData[0
                    + this.curUnit]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.curUnit]]);
            this.cellData[101 + this.curUnit] = (byte) (this.cellData[101
                    + this.curUnit]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.curUnit]]);
            if (!sameBlock) {
                linkCell(this.curUnit);
            }
            int occupant;
            if ((occupant = this.cellMap[this.cellData[101 + this.curUnit]][this.cellData[0
                    + this.curUnit]]) > (this.side ^ 1) * 50
                    && occupant <= ((this.side ^ 1) + 1) * 50
                    && (1 << this.cellData[occupant + 2323] & 16447) != 0
                    && (this.cellData[occupant + 2828] & 8) != 0) {
                damageUnit((byte) occupant, this.cellData[occupant
                        + 1616], 4);
            }
            this.cellMap[this.cellData[101 + this.curUnit]][this.cellData[0
                    + this.curUnit]] = (byte) this.curUnit;
            this.cellData[2828 + this.curUnit] = (byte) (this.cellData[2828
                    + this.curUnit]
                    & 231);
            if (this.canvas.graphicsQuality == 2
                    && this.side == this.canvas.playerSlot) {
                markRadius(this.cellData[0 + this.curUnit],
                        this.cellData[101 + this.curUnit],
                        this.attackTable[1][this.cellData[2323 + this.curUnit]]);
            }
        }
        if (this.side == 0
                && this.cellData[1212 + this.curUnit] == 0
                && this.cellData[4949 + this.curUnit] >= 121
                && this.cellData[4949 + this.curUnit] <= 123
                && (this.cellData[4949
                + this.curUnit] != 123 || (1 << this.cellData[2323 + this.curUnit] & 16447) == 0)) {
            this.blastType = this.cellData[4949 + this.curUnit] - 121;
        }
    }

    private void evaluateMove(short occupant) {
        int replan;
        if ((replan = this.cellData[1919 + this.curUnit] != 0 ? 1 : 0) == 0) {
            for (int step = this.cellData[1010 + this.curUnit]; step < this.cellData[1111 + this.curUnit]; step+=1) {
                if (this.cellMap[this.unitRoutes[1][this.curUnit][step]][this.unitRoutes[0][this.curUnit][step]] == 0
                        || evaluateCell(this.unitRoutes[0][this.curUnit][step], this.unitRoutes[1][this.curUnit][step]) == 0) {
                    replan = 1;
                    break;
                }
            }
        }
        if (replan == 0) {
            replan = distanceToTarget(0) > 80 / 15 ? 1 : 0;
        }
        if (replan != 0
                && occupant > this.side * 50
                && occupant <= (this.side + 1) * 50
                && getCost(occupant)) {
            if (this.cellData[1515 + this.curUnit] < 5 && this.cellData[1515 + this.curUnit] > -5) {
                this.cellData[1515 + this.curUnit] = (byte) (this.cellData[1515
                        + this.curUnit]
                        + (this.cellData[1515 + this.curUnit] > 0 ? 1 : -1));
                this.cellData[1313 + this.curUnit] = 0;
                return;
            }
            this.cellData[2828 + this.curUnit] = (byte) (this.cellData[2828
                    + this.curUnit] | 32);
            this.cellData[1515 + this.curUnit] = (byte) (this.cellData[1515
                    + this.curUnit] > 0 ? 1 : 0);
        }
        if (replan != 0) {
            this.cellData[707 + this.curUnit] = this.cellData[404 + this.curUnit];
            applyEval(this.cellData[101 + this.curUnit],
                    this.cellData[0 + this.curUnit],
                    this.cellData[1818 + this.curUnit],
                    this.cellData[1717 + this.curUnit]);
        } else {
            this.cellData[1515 + this.curUnit] = 0;
            this.cellData[1717 + this.curUnit] = this.cellData[0 + this.curUnit];
            this.cellData[1818 + this.curUnit] = this.cellData[101 + this.curUnit];
            this.cellData[1919 + this.curUnit] = 0;
        }
    }

    private void stepPath() {
        if (this.cellData[4646 + this.curUnit] >= 0) {
            int dx = this.cellData[3535 + this.curUnit
                    + 2 * (this.cellData[4646
                    + this.curUnit]
                    * 101)] - this.cellData[0 + this.curUnit];
            int dy = this.cellData[3636 + this.curUnit
                    + 2 * (this.cellData[4646
                    + this.curUnit]
                    * 101)] - this.cellData[101 + this.curUnit];
            if (dx <= 15
                    && dy <= 15
                    && dx >= -15
                    && dy >= -15
                    && (this.lookupTable[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3 <= 5
                    && (this.squadsWait == 0
                    || this.side != this.canvas.playerSlot
                    || this.cellData[4646
                    + this.curUnit] != this.cellData[4545
                    + this.curUnit] - 3
                    || this.squadBusyUntil[this.cellData[4848
                    + this.curUnit]] <= this.canvas.score)) {
                this.cellData[4646 + this.curUnit] = (byte) (this.cellData[4646
                        + this.curUnit]
                        + 1);
            }
        } else {
            this.cellData[4646 + this.curUnit] = (byte) (this.cellData[4646
                    + this.curUnit]
                    + 1);
        }
        if (this.cellData[4646 + this.curUnit] >= this.cellData[4545 + this.curUnit]) {
            this.cellData[4545 + this.curUnit] = 0;
        } else if (this.cellData[1717 + this.curUnit] != this.cellData[3535 + this.curUnit
                + 2 * (this.cellData[4646 + this.curUnit]
                * 101)]
                || this.cellData[1818 + this.curUnit] != this.cellData[3636 + this.curUnit
                + 2 * (this.cellData[4646
                + this.curUnit]
                * 101)]) {
            this.cellData[1717 + this.curUnit] = (byte) clamp(this.cellData[3535
                    + this.curUnit
                    + 2 * (this.cellData[4646
                    + this.curUnit]
                    * 101)], 0, this.width - 1);
            this.cellData[1818 + this.curUnit] = (byte) clamp(this.cellData[3636
                    + this.curUnit
                    + 2 * (this.cellData[4646
                    + this.curUnit]
                    * 101)], 0, this.height - 1);
            this.cellData[707 + this.curUnit] = this.cellData[404 + this.curUnit];
            this.cellData[1111 + this.curUnit] = 0;
            this.cellData[1919 + this.curUnit] = 0;
            this.cellData[1515 + this.curUnit] = (byte) (this.screen.stage == 3
                    && this.cellData[4848 + this.curUnit] > 0 ? 1 : 0);
        }
    }

    private void updateDirection(int slot) {
        if (this.lookupTable[this.offsets[32] + this.cellData[2323 + this.curUnit] * 3
                + slot] <= 0) {
            this.cellData[404 + this.curUnit + slot * 101] = this.cellData[707
                    + this.curUnit + slot * 101];
        } else if ((this.canvas.score + this.curUnit) % this.lookupTable[this.offsets[32] + this.cellData[2323
                + this.curUnit] * 3 + slot] == 0) {
            this.cellData[404 + this.curUnit + slot * 101] = (byte) (this.cellData[404 + this.curUnit + slot * 101]
                    + this.lookupTable[this.offsets[33] + 7 + this.cellData[707 + this.curUnit + slot * 101]
                    - this.cellData[404 + this.curUnit + slot * 101]] & 7);
        }
        if (slot > 0
                && (1 << this.cellData[2323 + this.curUnit] & 16447) != 0
                && this.cellData[1414 + this.curUnit] == 0
                && this.cellData[2323 + this.curUnit] < 14) {
            this.cellData[707 + this.curUnit] = this.cellData[404 + this.curUnit] = this.cellData[404
                    + this.curUnit + slot * 101];
        }
    }

    private void handleEscape(boolean bl) {
        if (bl) {
            this.cellData[1717 + this.curUnit] = this.cellData[0 + this.curUnit];
            this.cellData[1818 + this.curUnit] = this.cellData[101 + this.curUnit];
            this.cellData[1919 + this.curUnit] = 0;
            this.cellData[4545 + this.curUnit] = 0;
        }
        this.cellData[2020 + this.curUnit] = this.cellData[2121 + this.curUnit] =
                this.cellData[2222 + this.curUnit] = 0;
        this.cellData[1111 + this.curUnit] = 0;
        this.cellData[1515 + this.curUnit] = 0;
        this.cellData[1414 + this.curUnit] = 0;
        this.cellData[2828 + this.curUnit] = (byte) (this.cellData[2828
                + this.curUnit]
                & 248);
        this.cellData[2929 + this.curUnit] = (byte) (this.cellData[2929 + this.curUnit] | 64);
        if ((1 << this.cellData[2323 + this.curUnit] & 16447) == 0) {
            this.cellData[707 + this.curUnit] = 0;
        }
    }

    // Appends an entry to the 400-slot ring buffer that starts at shotHead.
    private void addEntry(int fromX, int fromY, int offsetX, int offsetY, int target, int shooter, int kind, byte targetSerial, int arc,
                          int unused) {
        if (target > 100 || targetSerial == (target > 0 ? this.cellData[target + 3030] : this.cellData[5858 - target])) {
            int slot = (this.shotHead + this.shotCount) % 400;
            int dx = (target > 0 ? target > 100 ? this.cellData[shooter + 1717] : this.cellData[target + 0]
                    : this.cellData[5252 - target]) - fromX;
            int dy = (target > 0 ? target > 100 ? this.cellData[shooter + 1818] : this.cellData[target + 101]
                    : this.cellData[5353 - target]) - fromY;
            if ((1 << this.cellData[shooter + 2323] & 65536) != 0) {
                if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                    dx <<= 1;
                    dy <<= 1;
                }
                if (dx == 0 && dy == 0) {
                    dx = 2;
                }
            }
            if (this.canvas.fullRedraw) {
                this.cellLimit[slot] = (byte) ((this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(dy)
                        + Math.abs(dx)] << 1) / this.lookupTable[this.offsets[38] + kind]);
            } else {
                this.cellLimit[slot] = (byte) (this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(dy)
                        + Math.abs(dx)] / this.lookupTable[this.offsets[38] + kind]);
            }
            int pixelDx = dx * 30
                    + (target > 0 ? target > 100 ? 0 : this.cellData[target + 202]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - target] << 2)]
                    + (fromX * 7 + fromY * 5 + shooter * 10)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - target] << 2)
                    + 2]) - offsetX;
            int pixelDy = dy * 20
                    + (target > 0 ? target > 100 ? 0 : this.cellData[target + 303]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - target] << 2) + 1]
                    + (fromX * 10 + fromY * 7 + shooter * 5)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - target] << 2) + 3]) - offsetY;
            this.frames[slot] = quantizeRatio(pixelDx, pixelDy,
                    this.lookupTable[this.offsets[51] + this.lookupTable[this.offsets[48] + kind]]);
            this.stepXs[slot] = (byte) (pixelDx / (this.cellLimit[slot] + 1));
            this.stepYs[slot] = (byte) (pixelDy / (this.cellLimit[slot] + 1));
            if (kind == 10) {
                if (this.canvas.fullRedraw) {
                    this.cellLimit[slot] = (byte) (this.cellLimit[slot] / 2);
                }
                this.stepXs[slot] = (byte) clamp(
                        pixelDx / clamp(this.cellLimit[slot] + 1 & 254, 2, 6), -15,
                        15);
                this.stepYs[slot] = (byte) clamp(pixelDy / clamp(this.cellLimit[slot] + 1 & 254,
                        2,
                        6), -(80 / 8),
                        80 / 8);
                this.cellLimit[slot] = (byte) (this.canvas.spriteShorts[6][59] - this.canvas.spriteShorts[5][59] + 1);
            }
            this.shotTargets[slot] = (byte) target;
            this.targetSerials[slot] = targetSerial;
            this.shooters[slot] = (byte) shooter;
            if (this.lookupTable[this.offsets[39] + kind] != 0) {
                this.stepXs[slot] = (byte) (this.stepXs[slot] - (this.lookupTable[this.offsets[39]
                        + kind] - (this.rng.nextInt() & 65535)
                        % (this.lookupTable[this.offsets[39] + kind] << 1)));
                this.stepYs[slot] = (byte) (this.stepYs[slot] - (this.lookupTable[this.offsets[39]
                        + kind] - (this.rng.nextInt() & 65535)
                        % (this.lookupTable[this.offsets[39] + kind] << 1)));
            }
            this.cellX[slot] = (byte) fromX;
            this.cellY[slot] = (byte) fromY;
            this.endXs[slot] = (byte) offsetX;
            this.endYs[slot] = (byte) offsetY;
            this.cellKind[slot] = (byte) kind;
            this.arcHeights[slot] = (byte) arc;
            this.cellTimer[slot] = 0;
            if (this.lookupTable[this.offsets[48] + kind] == 2) {
                for (int seg = 0; seg < 2 * 2; seg++) {
                    this.path[1][seg][slot] = this.path[0][seg][slot] = 0;
                }
            }
            this.shotCount++;
            if (this.shotCount > 400) {
                this.shotCount = 400;
                this.shotHead = (this.shotHead + 1) % 400;
            }
        }
    }

    // Buckets the ratio i4/i3 against the thresholds in costTable2; the sign of i3 picks the half.
    private byte quantizeRatio(int i3, int i4, byte b) {
        int i5 = i3 != 0 ? i4 * 1000 / i3 : i4 * 10000;
        int i2 = 0;
        int i6 = 16 >> b;
        if (i3 >= 0) {
            for (; i2 < i6
                    && i5 > this.costTable2[this.indexTable[b + 0]
                    + i2]; i2++) {
            }
        } else {
            for (i2 = i6; i2 < i6 << 1; i2++) {
                if (i5 <= this.costTable2[this.indexTable[b + 0]
                        + i2 - i6]) {
                    break;
                }
            }
        }
        return (byte) (i2 & (i6 << 1) - 1);
    }
}
