import java.util.Random;

public final class Board {
    private static boolean sentinelFlagA = false;
    private static boolean paused = false;
    private static boolean debugMode = false;
    private static boolean paused2 = false;

    private byte[][] cellLinks;
    private int turnIndex;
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
    short[] cellCosts = new short[400];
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

    private byte[][] lpcHistory = new byte[2][2];
    private static byte excitationGainScale = 10;
    private byte[] lspQuantIndices = new byte[6];

    // branch index at which path tracing resumes for each buffer slot
    private byte[] countA = new byte[3];
    // number of cells stored in each buffer slot
    private byte[] lengthA = new byte[3];
    // per slot: x coordinates in [0], y coordinates in [1]
    private byte[][][] bufA = new byte[3][2][96];
    // maps a logical buffer to its slot in lengthA and bufA
    private byte[] lspStageIndexC = new byte[3];
    private byte[][][] branchPoints = new byte[2][3][10];
    private byte[] branchSaved = new byte[10];

    private byte curFlag;
    private byte pitchIndexB;
    private static byte pitchDeltaA = 5;
    private static byte pitchDeltaB = 5;
    private byte directionCode;
    private byte pitchGainIndexB;
    private byte branchCount;

    private byte[] deltas = new byte[2];

    byte[] cellTeam = new byte[400];
    byte[] cellState = new byte[400];

    byte[] cellPrevState = new byte[400];

    byte[] unitHealth = new byte[400];
    byte[] dys = new byte[400];
    byte[] cellFlags = new byte[400];
    byte[] cellOwner = new byte[400];
    byte[] cellTarget = new byte[400];
    byte[] cellCounter = new byte[400];

    byte[] excitationJ = new byte[400];
    byte[] cellTimer = new byte[400];
    byte[] cellLimit = new byte[400];
    byte[] excitationM = new byte[400];
    byte[] cellKind = new byte[400];
    byte[] spawnCount = new byte[400];

    private static byte postFilterOrderA = 4;
    private static byte postFilterOrderB = 7;
    private static byte postFilterOrderC = 7;
    private static byte postFilterOrderD = 4;
    private static byte postFilterOrderE = 4;

    byte[][][] path = new byte[2][4][400];

    int curPos;
    int bestScore2;

    private static byte pitchSearchMin = 15;
    private static byte pitchSearchRange = 60;

    byte[] residualA = new byte[60];
    byte[] residualB = new byte[60];
    byte[] historyBuf = new byte[60];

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
    private byte[] gainTableA = new byte[2];

    private static byte bandCountH = 6;
    private static byte bandCountI = 8;

    private byte[] gainTableB = new byte[2];


    private static byte bandCountJ = 10;
    private static byte bandCountK = 7;

    byte[] damageTable2 = new byte[6];

    private static byte thresholdA = 100;
    private static byte thresholdB = 120;

    private byte[] baseLimit = new byte[2];

    private static byte thresholdC = 10;
    private static byte thresholdD = 9;

    byte[] limitB = new byte[2];

    private static byte thresholdE = 20;
    private static byte thresholdF = 30;
    private static byte thresholdG = 100;

    private byte[] baseCount = new byte[2];

    byte[] dataOne = new byte[14];
    byte[] dataTwo;

    byte[] costTable3;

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

    byte state;
    private static byte errorLimit = 50;
    byte stateTicks;
    byte errorStateC;
    byte baseStrength;

    private static int frameLimit = 200;
    private int bestIdx;
    private byte bestValue;
    private byte packetFlagB;
    private byte colArg;
    private byte packetFlagD;
    private static byte packetModeCode = 13;
    int side;
    private int cellIndex2;
    private int dirIndex;
    private int bestValue2;
    private int bestScore;
    byte viewHeight;
    static byte lastFrameFlag;

    private byte[][][] neighbourCoords;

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

    byte[][][] adaptiveCodebook = new byte[2][3][21];

    byte[][] regions = new byte[3][41];
    byte[][] areaRects = new byte[3][41];
    byte[] slotIndex = new byte[3];
    byte[][] slotQueue;
    byte[][] attackZones = new byte[3][9];
    boolean[] blockedFlags = new boolean[3];
    boolean[] buildBlocked = new boolean[3];

    private boolean dirty;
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
    int groupCount;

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


    byte gainStateA;
    byte gainStateB;
    byte delay;
    int bitPositionA;
    int tileCount;
    int bitPositionC;

    byte[][] equipped = new byte[2][3];
    byte[] equipment = new byte[3];
    int[] bonusRows = new int[3];
    int[] countArr = new int[3];
    int[] columnBonuses = new int[3];

    private static int pulseLimitAlt = 1500;
    private static byte pulseShift = 10;

    byte[][] routeCells = new byte[3][100];
    byte[][] routeOffsets = new byte[3][11];
    byte[] slotCounts = new byte[3];
    byte pendingRepeat;
    // Core state
    byte[] active2 = new byte[3];

    private static byte trackShift = 8;
    byte[][] patternRows = new byte[3][10];
    byte fineGainA;
    byte boundMinX;
    byte boundMinY;
    byte boundMaxX;
    byte boundMaxY;
    byte fineGainF;
    int fineGainCount;
    private static int fineGainLimit = 200;

    //Random number generator
    Random rng;
    private byte[] randomSpread = {16, 10, 10, 3, 2};
    private byte[] damageTable = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};

    private byte[] tableCodes = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14,
            10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};

    private byte[] stepCostTable = {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};

    private byte[] tableModes = {1, 4, 0};

    private short[] baseSpeeds = {231, 249, 249, 259, 247};

    private byte fieldI;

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
    private int index = 0;
    private int cellIndex;
    private int movedCount;
    private int lengthQ = 0;
    private int deltaX = 0;

    private int deltaY = 0;
    private int stepDir = 0;
    private int currentPath = 0;
    private int loopV = 0;
    private int distW = 0;
    private int distX = 0;
    private int bestCand = 0;
    private int lengthZ = 0;
    private boolean[] activeBands = new boolean[3];


    private byte[][] moveBuf = new byte[2][maxFrameOrder];
    private byte gainPrevA = 0;
    private byte gainPrevB = 0;
    private byte gainPrevC = 0;
    private byte gainPrevD = 0;
    private boolean active = true;
    private byte gainNextA = 0;
    private byte gainNextB = 0;
    private byte gainNextC = 0;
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
    private int accumG;
    private int accumH;
    private int accumI;
    private int accumJ = 0;
    private int accumK = 0;
    int outputCount;
    private int accumL = 0;
    private int accumM = 0;
    private int accumN = 0;
    private int accumO = 0;
    private int accumP = 0;
    private int accumQ = 0;
    private int accumR = 0;
    private int accumS = 0;
    private int accumT = 0;
    private int accumU = 0;
    private int accumV = 0;
    private int accumW = 0;
    private int accumX = 0;
    private int accumY = 0;
    private int accumZ = 0;
    private int accumAa;
    private int accumAb;
    private int accumAc;
    private int accumAd;
    private int accumAe = 0;
    private int accumAf = 0;
    private int accumAg = 0;
    private int accumAh = 0;

    private short[][] lspCodebookA = {{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
            {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
            {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
            {40, 32, 40}, {8, 0, 8}};

    private short[] costTable = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};

    private static boolean resetPending = false;

    // GameCanvas reference
    GameCanvas board;
    GameScreen player;

    short[][] cellLookup;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private byte[][] sourceVoicing;
    private short[][] board2;
    private byte[][] sourceSmoothing;
    private byte[] sourceGains;
    private byte[][] sourcePulses;
    private short[] sourceLevels;

    private byte[][] cellHeads;
    private byte[] cellNext;
    private byte[][] commandData;
    // Unit and building attributes, one block of 101 entries per attribute
    private byte[] cellData;

    private short[][] dTable;
    private byte[][] sTable;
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

    public Board(GameCanvas sourceBoard) {
        board = sourceBoard;
        resetState();
        // share the board's tables instead of copying them
        cellLookup = board.mapTiles;
        lookupTable = board.tileData;
        offsets = board.tileOffsets;
        costTable2 = board.tileTable;
        indexTable = board.tileGroupOffsets;

        cellData = board.scriptData;
        dTable = board.statusValues;
        sTable = board.dialogText;
        effectData = board.itemNameTable;
        effectHeads = board.enemyTable;

        attackTable = board.skillTable;
        adjustedValues = board.questTable;

        board2 = board.heightMap;
        cellHeads = board.screenBuffer;
        cellNext = board.screenRow;
        commandData = board.animationTable;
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

        neighbourCoords = new byte[2][101][maxFrameOrder];
        slotQueue = new byte[3][51];
        dataTwo = new byte[20];
        costTable3 = new byte[15];

        fieldI = 0;

        curFlag = 0;
        pitchIndexB = 0;

        directionCode = 0;
        pitchGainIndexB = 0;

        branchCount = 0;

        curPos = 0;
        bestScore2 = 0;

        blockedBits = 0;
        availableMask = 0;
        appliedFlags = 0;

        turnIndex = 0;

        state = 0;

        stateTicks = 0;
        errorStateC = 0;
        baseStrength = 0;

        bestIdx = 0;
        bestValue = 0;
        packetFlagB = 0;

        colArg = 0;
        packetFlagD = 0;

        side = 0;
        cellIndex2 = 0;

        dirIndex = 0;
        bestValue2 = 0;

        bestScore = 0;

        dirty = false;
        overflowCount = 0;
        groupCount = 0;

        gainStateA = 0;
        gainStateB = 0;
        delay = 0;
        bitPositionA = 0;
        tileCount = 0;
        bitPositionC = 0;
        pendingRepeat = 0;

        fineGainA = 0;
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
				sTable[index][50] = 0;
			}

			bestScore2 = 0;

			curPos = 0;

			for (index = 0
					; index < 400
					; index++) {
				cellState[index] = 0;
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
					cellLookup[cellIndex][index] = -1;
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
					if (board.graphicsQuality < 2) {
						board.pixelCache[1][0][index][cellIndex] = board.pixelCache[0][0][index][cellIndex] = 0;
					}
					else if (board.graphicsQuality < 3) {
						board.sightPlane[index][cellIndex] = 0;
					}
				}
			}

			// checks difficulty level if it is less than 2
			if (board.graphicsQuality < 2) {
				fieldI = 1;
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
				board.sessionSlots[index] = 2;
				gainTableB[index] = 6;
				gainTableA[index] = 8;

				damageTable2[index * 3] = damageTable2[index * 3 + 1] = damageTable2[index * 3 + 2] = 10;

				limitB[index] = 10;
				baseLimit[index] = 100;
				baseCount[index] = 20;

				for (cellIndex = 0
						; cellIndex < 2
						; cellIndex++) {
					lpcHistory[index][cellIndex] = lookupTable[offsets[16] + (index << 1) + cellIndex];
				}
			}
			for (index = 0
					; index < 60
					; index++) {
				historyBuf[index] = 0;
			}

			appliedFlags = 0;
			blockedBits = 0;

			for (index = 0
					; index < 6
					; index++) {
				blockedBits |= (long) (lookupTable[offsets[127] + 6 * Math.min(player.stage, 7) + index] & 0xFF) << (index << 3);
				appliedFlags |= (long) (lookupTable[offsets[128] + 6 * Math.min(player.stage, 7) + index] & 0xFF) << (index << 3);
			}
			availableMask = 276740848984509L;

			lookupTable[offsets[52] + 10] = (byte) -1;
			turnIndex = -1;

			for (index = offsets[92]
					; index < offsets[93]
					; index++) {
				dataOne[index - offsets[92]] = lookupTable[index];
			}
			for (index = offsets[93]
					; index < offsets[94]
					; index++) {
				dataTwo[index - offsets[93]] = lookupTable[index];
			}
			for (index = offsets[65]
					; index < offsets[66]
					; index++) {
				costTable3[index - offsets[65]] = lookupTable[index];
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
			errorStateC = 10;
			baseStrength = 10;

			bestIdx = -1;
			bestValue = -1;
			bitPositionC = 0;
			tileCount = 0;
			bitPositionA = 0;
			gainStateB = (byte) -1;
			gainStateA = (byte) -1;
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
				active2[index] = 0;
				countArr[index] = 0;
			}
			overflowCount = 1;
			dirty = false;
			pendingRepeat = 0;
			fineGainA = 0;
			fineGainF = -0x1;
			fineGainCount = 0;
			board.spawnCount = 0;

			if (board.pendingEvent < 0) {
				rng = new Random(board.sessionId);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void reseedRandom() {
		rng = new Random(board.sessionId);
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

				if (activeBands[0] || activeBands[1]) {
					mergePaths(true);
					if (lengthA[lspStageIndexC[0]] + offset >= 50) {
						break;
					}
					continue;
				}
				else {
					findNearest();
				}
				if (bestCand < 0) {
					lengthA[lspStageIndexC[0]] = (byte) (branchPoints[0][2][index] + 1);
				}
				else {
					lengthA[lspStageIndexC[(bestCand & 1) + 1]] = (byte) ((bestCand >> 1) + 1);
					activeBands[bestCand & 1] = true;
					mergePaths(false);
					activeBands[bestCand & 1] = false;
				}
				break;
			}
			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0)
					board.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
			}

			if (active && lengthA[lspStageIndexC[0]] > 0) {
				gainNextC += lengthA[lspStageIndexC[0]];
			}

			if (lengthA[lspStageIndexC[0]] + offset >= 50) {
				lengthA[lspStageIndexC[0]] = (byte) (50 - offset);
			}
			for (index = 0
					; index < lengthA[lspStageIndexC[0]]
					; index++) {
				neighbourCoords[0][cellIndex2][index + offset] = bufA[lspStageIndexC[0]][0][index];
				neighbourCoords[1][cellIndex2][index + offset] = bufA[lspStageIndexC[0]][1][index];
			}
			cellData[1010 + cellIndex2] = cellData[1313 + cellIndex2] = (byte) 0;
		} catch (Exception e) {
		}
		return lengthA[lspStageIndexC[0]];
	}

	/**
	 * Splits a route into waypoints stored in moveBuf; returns the number of legs.
	 */
	private byte buildPath(int fromX, int fromY, int toX, int toY) {

		try {
			moveBuf[0][0] = (byte) fromY;
			moveBuf[1][0] = (byte) fromX;
			lengthQ = 1;

			tracePath(fromY, fromX, toY, toX);

			for (index = 0
					; index < branchCount
					; index++) {
				extendPaths();

				if (activeBands[0] || activeBands[1]) {
					if (activeBands[0] && lengthA[lspStageIndexC[1]] < lengthA[lspStageIndexC[2]] || !activeBands[1]) {
						cellIndex = 1;
					}
					else {
						cellIndex = 2;
					}
					moveBuf[0][lengthQ] = bufA[lspStageIndexC[cellIndex]][0][lengthA[lspStageIndexC[cellIndex]] / 2];
					moveBuf[1][lengthQ] = bufA[lspStageIndexC[cellIndex]][1][lengthA[lspStageIndexC[cellIndex]] / 2];

					index = countA[lspStageIndexC[cellIndex]];
					lengthQ++;
					continue;
				}
				else {
					findNearest();
				}

				moveBuf[0][lengthQ] = bestCand < 0 ? branchPoints[0][0][index] : bufA[lspStageIndexC[(bestCand & 1) + 1]][0][bestCand >> 1];
				moveBuf[1][lengthQ] = bestCand < 0 ? branchPoints[0][1][index] : bufA[lspStageIndexC[(bestCand & 1) + 1]][1][bestCand >> 1];

				for (loopV = 0
						; loopV < branchCount
						; loopV++) {
					if (branchPoints[1][0][loopV] >= 0) {
						board.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
					}
				}

				return (byte) lengthQ;
			}

			distX = 0;
			moveBuf[0][lengthQ] = (byte) toY;
			moveBuf[1][lengthQ] = (byte) toX;

			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0) {
					board.collisionMap[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
				}
			}
		} catch (Exception e) {
		}
		return (byte) lengthQ;
	}

	/**
	 * Finds the buffered cell closest (by squared distance) to the stored
	 * target cell; bestCand stays -1 when the current branch point is closer.
	 */
	private void findNearest() {
		// squared distance between the target cell and the current branch point
		distX = (cellData[1717 + cellIndex2] - branchPoints[0][0][index]) * (cellData[1717 + cellIndex2] - branchPoints[0][0][index]) + (cellData[1818 + cellIndex2] - branchPoints[0][1][index]) * (cellData[1818 + cellIndex2] - branchPoints[0][1][index]);
		bestCand = -1;
		if (distX > bestValue2) {
			lengthZ = lengthA[lspStageIndexC[lengthA[lspStageIndexC[1]] > lengthA[lspStageIndexC[2]] ? 1 : 2]] << 1;
			// calculates which length is longer, then multiplies it by 2 with bitshift operator
			for (loopV = 0
					; loopV < lengthZ
					; loopV++) {
				if (lengthA[lspStageIndexC[(loopV & 1) + 1]] > loopV >> 1) {
					// squared distance between the target cell and the buffered cell
					distW = (cellData[1717 + cellIndex2] - bufA[lspStageIndexC[(loopV & 1) + 1]][0][loopV >> 1]) * (cellData[1717 + cellIndex2] - bufA[lspStageIndexC[(loopV & 1) + 1]][0][loopV >> 1]) + (cellData[1818 + cellIndex2]
							- bufA[lspStageIndexC[(loopV & 1) + 1]][1][loopV >> 1]) * (cellData[1818 + cellIndex2] - bufA[lspStageIndexC[(loopV & 1) + 1]][1][loopV >> 1]);
					if (distW < distX) {
						distX = distW;
						bestCand = loopV;
						if (sampleDistance(bufA[lspStageIndexC[(loopV & 1) + 1]][0][loopV >> 1], bufA[lspStageIndexC[(loopV & 1) + 1]][1][loopV >> 1]) >> 3 <= bestValue2) {
							break;
						}
					}
				}
			}
		}
	}

	private byte evaluateNode(int fromX, int fromY, int toX, int toY) {
		gainPrevB = 0;
		if ((0x1C000 & 1 << cellData[2323 + cellIndex2]) != 0 || (cellData[2828 + cellIndex2] & 64) != 0) {
			if (cellData[1919 + cellIndex2] == 127) {
				return gainPrevB;
			}
			cellData[1919 + cellIndex2] = (byte) 0;
			cellData[1515 + cellIndex2] = 5;
		}
		else {
			gainPrevA = buildPath(fromX, fromY, toX, toY);
			for (gainPrevC = 0
					; gainPrevC < gainPrevA
					; gainPrevC++) {
				gainPrevB = (byte) (gainPrevB + evaluateRegion(moveBuf[1][gainPrevC], moveBuf[0][gainPrevC], moveBuf[1][gainPrevC + 1], moveBuf[0][gainPrevC + 1], gainPrevB));
				if (activeBands[0] || activeBands[1]) {
					continue;
				}
				break;
			}
		}
		if (gainPrevB != 0 || cellData[1919 + cellIndex2] != 0) {
			return gainPrevB;
		}
		cellData[1515 + cellIndex2] = (byte) (cellData[1515 + cellIndex2] + (cellData[1515 + cellIndex2] > 0 ? 1 : -1));
		if (cellData[1515 + cellIndex2] < 5 && cellData[1515 + cellIndex2] > -5) {
			return gainPrevB;
		}

		if (fineGainA != 0 && side == board.pendingEvent && cellData[4646 + cellIndex2] == cellData[4545 + cellIndex2] - 3 && countArr[cellData[4848 + cellIndex2]] > board.score) {
			cellData[1515 + cellIndex2] -= cellData[1515 + cellIndex2] > 0 ? 1 : -1;
			return gainPrevB;
		}

		cellData[1515 + cellIndex2] = (byte) 0;
		cellData[1717 + cellIndex2] = cellData[0 + cellIndex2];
		cellData[1818 + cellIndex2] = cellData[101 + cellIndex2];
		cellData[1919 + cellIndex2] = (byte) 0;
		if (cellData[4545 + cellIndex2] > 0) stepPath();
		return gainPrevB;
	}

	private void applyEval(int fromX, int fromY, int toX, int toY) {
		if (attackTable[3][cellData[2323 + cellIndex2]] <= 0) {
			cellData[1111 + cellIndex2] = evaluateNode(fromX, fromY, toX, toY);
			byte[] _cellData = cellData;
			int flagIndex = 2828 + cellIndex2;
			_cellData[flagIndex] = (byte) (_cellData[flagIndex] & 223);

		} else {
			active = false;
			cellData[1111 + cellIndex2] = evaluateNode(fromX, fromY, toX, toY);
			active = true;
			int limit = Math.min(attackTable[3][cellData[2323 + cellIndex2]], cellData[1111 + cellIndex2]);
			byte pos;
			for (pos = 0;
					pos < limit
							&& (board2[neighbourCoords[1][cellIndex2][pos]][neighbourCoords[0][cellIndex2][pos]]
							< costTable2[indexTable[2] + ((side ^ 1) << 1)]
							|| board2[neighbourCoords[1][cellIndex2][pos]][neighbourCoords[0][cellIndex2][pos]]
							> costTable2[indexTable[2] + ((side ^ 1) << 1) + 1]);
					pos++) ;
			if (pos < limit) {
				byte nx = neighbourCoords[0][cellIndex2][pos];
				byte ny = neighbourCoords[1][cellIndex2][pos];
				byte sx = nx;
				Board self = this;
				int oldCost = self.cellData[1111 + self.cellIndex2]
						- self.cellData[1010 + self.cellIndex2];
				byte lx = self.neighbourCoords[0][self.cellIndex2][self.cellData[1111 + self.cellIndex2] - 1];
				byte ly = self.neighbourCoords[1][self.cellIndex2][self.cellData[1111 + self.cellIndex2] - 1];
				self.gainNextC = 0;
				self.cellData[1111 + self.cellIndex2] = self.evaluateNode(self.cellData[101 + self.cellIndex2],
						self.cellData[0 + self.cellIndex2], ly, lx);
				if (self.gainNextC > oldCost + 10
						|| self.gainNextC >= 50 || oldCost >= 50 || self.gainNextC < oldCost) {
					self.accumAc = 126;
					self.accumAa = sx;
					self.accumAb = ny;
					self.relaxCell(self.cellIndex2, 0, false);
				}
			}
			cellData[2828 + cellIndex2] = (byte) (cellData[2828 + cellIndex2] & 223);
		}
	}

	private void tryShift(byte valueA, byte valueB) {
		int oldCount = cellData[1111 + cellIndex2] - cellData[1010 + cellIndex2];
		byte lastX = neighbourCoords[0][cellIndex2][(int) cellData[1111 + cellIndex2] - 1];

		byte lastY = neighbourCoords[1][cellIndex2][(int) cellData[1111 + cellIndex2] - 1];

		gainNextC = 0;
		cellData[1111 + cellIndex2] = evaluateNode(cellData[101 + cellIndex2], cellData[0 + cellIndex2], lastY, lastX);

		if (gainNextC > oldCount + 10 || gainNextC >= 50 || oldCount >= 50 || gainNextC < oldCount) {
			accumAc = 126;
			this.accumAa = valueA;
			this.accumAb = valueB;
			relaxCell(cellIndex2, 0, false);
		}
	}

    // The path-tracing and cell-evaluation part of the Board class.
    // It holds the routines that trace a line between two cells, accumulate and extend
    // candidate paths, merge them, and score single cells and distances against the board.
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
                lspQuantIndices[index << 1] = (byte) ax;
            for (index = 0; index < 3; index++)
                lspQuantIndices[(index << 1) + 1] = (byte) ay;
            for (index = 0; index < 3; index++) {
                lengthA[index] = (byte) (deltas[0] + deltas[1]);
                countA[index] = 0;
            }

            for (deltaX = 0; deltaX < 2; deltaX++) {
                for (movedCount = 0, index = deltaX; index != 2 - 3 * deltaX; index += 1 - 2 * deltaX) {
                    for (cellIndex = 0; cellIndex < deltas[index]; cellIndex++) {
                        lspQuantIndices[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                        lspQuantIndices[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                        bufA[deltaX][0][movedCount] = lspQuantIndices[deltaX << 1];
                        bufA[deltaX][1][movedCount] = lspQuantIndices[(deltaX << 1) + 1];
                        countA[deltaX] += board2[lspQuantIndices[(deltaX << 1) + 1]][lspQuantIndices[(deltaX << 1)]] != 0 ? evaluateCell(lspQuantIndices[(deltaX << 1)], lspQuantIndices[(deltaX << 1) + 1]) : 0;
                        movedCount++;
                    }
                }
            }
            for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
                if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                    lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2)];
                    lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                    deltaX++;
                    cellIndex -= 50;
                } else {
                    lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                    lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                    deltaY++;
                    cellIndex += stepDir;
                }
                bufA[2][0][index] = lspQuantIndices[4];
                bufA[2][1][index] = lspQuantIndices[5];
                countA[2] += board2[lspQuantIndices[5]][lspQuantIndices[4]] != 0 ? evaluateCell(lspQuantIndices[4], lspQuantIndices[5]) : 0;
            }
            for (cellIndex = 1000, index = 0; index < 3; index++) {
                if (countA[index] < cellIndex) {
                    cellIndex = countA[index];
                    lspStageIndexC[0] = (byte) index;
                }
            }
            lspStageIndexC[1] = (byte) ((lspStageIndexC[0] + 1) % 3);
            lspStageIndexC[2] = (byte) ((lspStageIndexC[0] + 2) % 3);

            curFlag = 0;
            branchCount = 0;
            if (countA[lspStageIndexC[0]] > 0) {
                for (index = 0; index < lengthA[lspStageIndexC[0]]; index++) {
                    pitchIndexB = curFlag;

                    byte newX = bufA[lspStageIndexC[0]][0][index];
                    byte newY = bufA[lspStageIndexC[0]][1][index];
                    curFlag = board2[newY][newX] != 0 ? evaluateCell(newX, newY) : 0;
                    if (pitchIndexB == 0 && curFlag != 0) {
                        if (branchCount >= 10) break;
                        branchPoints[0][0][branchCount] = (byte) (index == 0 ? ax : bufA[lspStageIndexC[0]][0][index - 1]);
                        branchPoints[0][1][branchCount] = (byte) (index == 0 ? ay : bufA[lspStageIndexC[0]][1][index - 1]);
                        branchPoints[0][2][branchCount] = (byte) (index - 1);
                        branchPoints[1][0][branchCount] = (byte) -1;
                        branchCount++;
                    } else if (pitchIndexB != 0 && curFlag == 0) {
                        branchPoints[1][0][branchCount - 1] = newX;
                        branchPoints[1][1][branchCount - 1] = newY;
                        branchPoints[1][2][branchCount - 1] = (byte) index;
                        branchSaved[branchCount - 1] = board.collisionMap[newY][newX];
                        // mark the exit cell with a negative id of its branch
                        board.collisionMap[newY][newX] = (byte) (256 - branchCount);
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
                    lspQuantIndices[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                    lspQuantIndices[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                    bufA[deltaX][0][movedCount] = lspQuantIndices[deltaX << 1];
                    bufA[deltaX][1][movedCount] = lspQuantIndices[(deltaX << 1) + 1];
                    countA[deltaX] += board2[lspQuantIndices[(deltaX << 1) + 1]][lspQuantIndices[(deltaX << 1)]] != 0 ? evaluateCell(lspQuantIndices[(deltaX << 1)], lspQuantIndices[(deltaX << 1) + 1]) : 0;
                    movedCount++;
                }
            }
        }
        for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
            if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2)];
                lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                deltaX++;
                cellIndex -= 50;
            } else {
                lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                deltaY++;
                cellIndex += stepDir;
            }
            bufA[2][0][index] = lspQuantIndices[4];
            bufA[2][1][index] = lspQuantIndices[5];
            countA[2] += board2[lspQuantIndices[5]][lspQuantIndices[4]] != 0 ? evaluateCell(lspQuantIndices[4], lspQuantIndices[5]) : 0;
        }
    }

    private void extendPaths() {
        try {
            for (stepDir = 1, deltaX = 1; deltaX < 3; stepDir = -stepDir, deltaX++) {
                currentPath = lspStageIndexC[deltaX];
                lengthA[currentPath] = 0;

                activeBands[deltaX - 1] = false;

                pitchGainIndexB = lookupTable[offsets[2] + ((bufA[lspStageIndexC[0]][0][branchPoints[0][2][index] + 1]) - (branchPoints[0][0][index])) + ((bufA[lspStageIndexC[0]][1][branchPoints[0][2][index] + 1] - branchPoints[0][1][index]) * 3) + 4];
                lspQuantIndices[currentPath << 1] = branchPoints[0][0][index];
                lspQuantIndices[(currentPath << 1) + 1] = branchPoints[0][1][index];
                cellIndex = 0;
                trace:
                while (cellIndex < 50) {
                    deltaY = 0;
                    while (true) {
                        step:
                        {
                            if (deltaY < 8) {
                                byte newX = (byte) (lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + pitchGainIndexB]);
                                byte newY = (byte) (lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + pitchGainIndexB]);
                                // 2 marks a step off the map
                                movedCount = newX < width && newY < height && newX >= 0 && newY >= 0
                                        ? board2[newY][newX] != 0 ? evaluateCell(newX, newY) : 0 : 2;
                                if (movedCount == 2) {
                                    cellIndex = 130;
                                } else {
                                    if (movedCount != 0) {
                                        pitchGainIndexB = (byte) (pitchGainIndexB + stepDir & 7);
                                        deltaY++;
                                        continue;
                                    }
                                    if ((pitchGainIndexB & 1) > 0) {
                                        byte otherMover = board.collisionMap[lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((pitchGainIndexB + stepDir) & 7)]][lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + ((pitchGainIndexB + stepDir) & 7)]];
                                        if (otherMover < -index && otherMover >= -10) {
                                            countA[currentPath] = (byte) -(otherMover + 1);
                                            activeBands[deltaX - 1] = true;
                                            cellIndex = 130;
                                            break step;
                                        }
                                        if ((lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + ((pitchGainIndexB + stepDir) & 7)]) == branchPoints[0][0][index] && (lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((pitchGainIndexB + stepDir) & 7)]) == branchPoints[0][1][index]) {
                                            cellIndex = 130;
                                            break step;
                                        }
                                    }
                                    lspQuantIndices[currentPath << 1] += lookupTable[offsets[1] + pitchGainIndexB];
                                    lspQuantIndices[(currentPath << 1) + 1] += lookupTable[offsets[1] + 8 + pitchGainIndexB];
                                }
                            }
                        }
                        if (deltaY < 8 && (lspQuantIndices[currentPath << 1] != branchPoints[0][0][index] || lspQuantIndices[(currentPath << 1) + 1] != branchPoints[0][1][index])) {
                            if (cellIndex <= 127) {
                                byte otherMover = board.collisionMap[lspQuantIndices[(currentPath << 1) + 1]][lspQuantIndices[(currentPath << 1)]];
                                if (otherMover < -index && otherMover >= -10) {
                                    countA[currentPath] = (byte) -(otherMover + 1);
                                    activeBands[deltaX - 1] = true;
                                    break;
                                }
                                bufA[currentPath][0][cellIndex] = lspQuantIndices[currentPath << 1];
                                bufA[currentPath][1][cellIndex] = lspQuantIndices[(currentPath << 1) + 1];
                                lengthA[currentPath]++;
                                pitchGainIndexB = (byte) (pitchGainIndexB - (stepDir << 1) & 7);
                                cellIndex++;
                                continue trace;
                            }
                            break;
                        }
                        if (deltaY >= 8) {
                            activeBands[2] = false;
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
        if (!activeBands[0] || (lengthA[lspStageIndexC[1]] > lengthA[lspStageIndexC[2]] && activeBands[1])) {
            deltaX = lspStageIndexC[1];
            lspStageIndexC[1] = lspStageIndexC[2];
            lspStageIndexC[2] = (byte) deltaX;
        }
        for (deltaX = 0; deltaX <= branchPoints[0][2][index]; deltaX++) {
            bufA[lspStageIndexC[2]][0][deltaX] = bufA[lspStageIndexC[0]][0][deltaX];
            bufA[lspStageIndexC[2]][1][deltaX] = bufA[lspStageIndexC[0]][1][deltaX];
        }
        lengthA[lspStageIndexC[2]] = (byte) (branchPoints[0][2][index] + 1);

        for (deltaX = 0; deltaX <= lengthA[lspStageIndexC[1]] && deltaX + lengthA[lspStageIndexC[2]] < 50; deltaX++) {
            bufA[lspStageIndexC[2]][0][deltaX + lengthA[lspStageIndexC[2]]] = bufA[lspStageIndexC[1]][0][deltaX];
            bufA[lspStageIndexC[2]][1][deltaX + lengthA[lspStageIndexC[2]]] = bufA[lspStageIndexC[1]][1][deltaX];
        }
        lengthA[lspStageIndexC[2]] = (byte) clamp(lengthA[lspStageIndexC[2]] + lengthA[lspStageIndexC[1]], 0, 50);
        deltaX = lspStageIndexC[0];
        lspStageIndexC[0] = lspStageIndexC[2];
        lspStageIndexC[2] = (byte) deltaX;
        if (!onlyLonger) return;
        if (lengthA[lspStageIndexC[0]] < 50) {
            stepDir = branchPoints[1][2][countA[lspStageIndexC[1]]];
            currentPath = lengthA[lspStageIndexC[1]] - stepDir + branchPoints[0][2][index] + 1;
            for (deltaX = 0; deltaX <= lengthA[lspStageIndexC[2]] - stepDir && deltaX + lengthA[lspStageIndexC[0]] < 50; deltaX++) {
                bufA[lspStageIndexC[0]][0][deltaX + lengthA[lspStageIndexC[0]]] = bufA[lspStageIndexC[2]][0][deltaX + stepDir];
                bufA[lspStageIndexC[0]][1][deltaX + lengthA[lspStageIndexC[0]]] = bufA[lspStageIndexC[2]][1][deltaX + stepDir];
            }
            lengthA[lspStageIndexC[0]] = (byte) clamp(lengthA[lspStageIndexC[0]] + lengthA[lspStageIndexC[2]] - stepDir, 0, 50);
            index = countA[lspStageIndexC[1]];
            for (deltaX = index + 1; deltaX < branchCount; deltaX++) {
                branchPoints[0][2][deltaX] += currentPath;
                branchPoints[1][2][deltaX] += currentPath;
            }
        }
    }

    private byte evaluateCell(int newX, int newY) {
        if (board2[newY][newX] == cellIndex2) return 0;

        if (board.graphicsQuality < 2 && side != board.pendingEvent && ((board.pixelCache[side][0][newX >> 5][newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (board.graphicsQuality == 2 && side == board.playerSlot && ((board.sightPlane[newX >> 5][newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (board2[newY][newX] >= 121 && board2[newY][newX] <= 123) return 0;
        if (!active && board2[newY][newX] >= costTable2[indexTable[2] + ((side ^ 1) << 1)] && board2[newY][newX] <= costTable2[indexTable[2] + ((side ^ 1) << 1) + 1])
            return 0;
        if (board2[newY][newX] > side * 50 && board2[newY][newX] <= (side + 1) * 50 && getCost(board2[newY][newX]))
            return 0;
        if (board2[newY][newX] > (side ^ 1) * 50 && board2[newY][newX] <= ((side ^ 1) + 1) * 50 && ((1 << cellData[2323 + board2[newY][newX]]) & 16447) != 0) {
            if (((1 << cellData[2323 + cellIndex2]) & 16256) != 0) return 0;
        }
        return 1;
    }

    private boolean getCost(int cellZ) {
        if (((1 << cellData[2323 + cellZ]) & 114688) != 0 || (cellData[2828 + cellZ] & 64) != 0) return false;

        if ((cellData[2828 + cellIndex2] & 32) != 0 && cellData[0 + cellIndex2] - cellData[0 + cellZ] >= -1 && cellData[0 + cellIndex2] - cellData[0 + cellZ] <= 1 && cellData[101 + cellIndex2] - cellData[101 + cellZ] >= -1 && cellData[101 + cellIndex2] - cellData[101 + cellZ] <= 1)
            return false;
        int temp = cellIndex2;
        cellIndex2 = cellZ;
        int val = countActive(0);
        int max = cellData[1919 + cellIndex2] != 0 ? attackTable[3][cellData[2323 + cellIndex2]] : 0;
        cellIndex2 = temp;
        return (val > max);
    }

    private int sampleDistance(int x, int y) {
        int deltaY = cellData[1717 + cellIndex2] - x;
        int deltaX = cellData[1818 + cellIndex2] - y;
        if (deltaY < -15 || deltaX < -15 || deltaY > 15 || deltaX > 15) return 255;
        return lookupTable[offsets[4] + ((deltaX + 15) * 31) + 15 + deltaY] & 255;
    }

	// Runs one game tick: queued commands first, then every living unit of both sides.
	final void tick() {
		if (board.score % 30 == 0)
			player.checkValue = 0;

		if (board.score % 10 == 0) {
			Board boardScreen = this;

			if (board.pendingEvent >= 0) {
				boardScreen.placeQueuedShips();
				boardScreen.markReservedAreas();
				if (boardScreen.board.pendingEvent == 1)
					boardScreen.plantForPlayers();
				if (!boardScreen.dirty)
					boardScreen.claimFreeBit();
			}
			// execute the queued commands whose delay has passed
			while ((boardScreen.bitPositionA < boardScreen.groupCount)
					&& (boardScreen.board.score >= (boardScreen.tileCount + ((boardScreen.commandQueue[4][boardScreen.bitPositionA] & 0xff)
							* 10)))
					&& ((boardScreen.fineGainF != 0)
							|| ((boardScreen.player.stage != 2) && (boardScreen.player.stage != 5)))) {
				// the trace line is built but never printed
				new StringBuffer().append(" Command ").append(
						boardScreen.bitPositionA).append(" = ").append(
						boardScreen.commandQueue[0][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[5][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[3][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[1][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[2][boardScreen.bitPositionA])
						.append(" made on tick ").append(
								boardScreen.board.score).toString();
				switch (boardScreen.commandQueue[0][boardScreen.bitPositionA]) {
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					boardScreen.runSetupOps();
					break;
				case 25:
				case 26:
				case 27:
					boardScreen.runPlaceOps();
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
				case 35:
					boardScreen.runConfigOps();
					break;
				case 33:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
					boardScreen.runActionOps();
					break;
				default:
					break;
				}
				boardScreen.bitPositionA++;
				boardScreen.tileCount = boardScreen.board.score;
			}

			if (boardScreen.board.pendingEvent >= 0) {
				boardScreen.issueOrders();
				boardScreen.scheduleAllRoutes();
			}

		}

		if (board.graphicsQuality < 2 && (board.score & 3) == 0) {// every fourth tick
			for (side = 0;side < 2;side++ )
				if (side != board.pendingEvent)
					refreshState();
		}

		for (side = 0; side < 2; side++)
			for (cellIndex2 = side * 50 + 1; cellIndex2 <= (side + 1) * 50; cellIndex2++)
				if (cellData[1616 + cellIndex2] != 0) {
					advanceAnimation();
					if (cellData[1616 + cellIndex2] > 0) {
						if ((fineGainF == 0)
								&& (board.score % 50 == 0)
								&& (((player.stage == 2) && (side == board.playerSlot)) || ((player.stage == 5)
										&& (side == board.playerSlot) && ((cellData[2828 + cellIndex2] & 128) != 0)))
								&& cellData[0 + cellIndex2] >= boundMinX
								&& cellData[101 + cellIndex2] >= boundMinY
								&& (cellData[0 + cellIndex2] < boundMaxX)
								&& (cellData[101 + cellIndex2] < boundMaxY)) {
							cellData[2828 + cellIndex2] &= 127;
							fineGainF = 1;
						}
						// checked every 8th tick on map 3 for units inside the bounds

						if ((fineGainF == 0)
								&& (board.score & 7) == 0
								&& (player.stage == 3)
								&& side == board.pendingEvent
								&& cellData[0 + cellIndex2] >= boundMinX
								&& cellData[101 + cellIndex2] >= boundMinY
								&& cellData[0 + cellIndex2] < boundMaxX
								&& cellData[101 + cellIndex2] < boundMaxY) {
							fineGainCount += lookupTable[offsets[43] + cellData[2323 + cellIndex2]]
									* (1 + (10 - 1) * ((cellData[2828 + cellIndex2] >> 7) & 1));

							removeUnit(cellIndex2, false);
							
							if (fineGainCount >= 200)
								state = 2;// loose
						}
						else {
							if ((cellData[1616 + cellIndex2] < lookupTable[offsets[42]
									+ cellData[2323 + cellIndex2]])
									&& (board.score % lpcHistory[side][0x403f >> cellData[2323
											+ cellIndex2] & 1] == cellIndex2
											% lpcHistory[side][0x403f >> cellData[2323
													+ cellIndex2] & 1]))
								cellData[1616 + cellIndex2]++;
							turnIndex = -1;
							if (side != board.playerSlot)
								updateTimers();
							for (dirIndex = 0; dirIndex < 3; dirIndex++)
								if ((lookupTable[offsets[34]
										+ cellData[2323 + cellIndex2]
										* (3) + dirIndex] < 0)
										|| ((cellData[2525 + dirIndex * 101 + cellIndex2] <= 0) && ((cellData[2828 + cellIndex2] & (1 << dirIndex)) == 0)))
									continue;
								else {
									// increase control counter and loop to 0
									cellData[2525 + dirIndex * 101 + cellIndex2] = (byte) ((cellData[2525 + dirIndex*101 + cellIndex2] + 1) % adjustedValues[2][lookupTable[offsets[34]
									        	                                      + cellData[2323 + cellIndex2]  *(3) + dirIndex]]);
									// counter reaches value
									if (((0x03f3 & (1 << lookupTable[offsets[34]
												+ cellData[2323 + cellIndex2]
												 * (3)+ dirIndex])))!= 0)
										if (cellData[2525 + dirIndex * 101 + cellIndex2] == lookupTable[offsets[46]
											        				+ lookupTable[offsets[34] +cellData[2323 + cellIndex2] * 3 + dirIndex]])	
											if (( rng.nextInt() & 1) == 0) // 50 % probability
												// reset control counter
												cellData[2525 + dirIndex * 101 + cellIndex2] = 0;
									if (cellData[2525 + dirIndex * 101 + cellIndex2] == 0)
									{
										// slot type 10 rolls a new random flag at the start of each cycle
										if (lookupTable[offsets[34] + cellData[2323 + cellIndex2]  * (3) + dirIndex] == 10)
										{
											cellData[2929 + cellIndex2] &= 127;
											cellData[2929 + cellIndex2] |= (nextRandom() & 1) << 7;
										}
									}
								}

							if ((cellData[2929 + cellIndex2] & (1 << 6)) != 0)
								propagateColors();
							else {
								if ((cellData[202 + cellIndex2] == 0)
										&& (cellData[303 + cellIndex2] == 0)) {
									bestValue2 = cellData[1919 + cellIndex2] != 0 ? attackTable[3][cellData[2323 + cellIndex2]] : 0;
									bestScore = countActive( 0);
								}

								if ((cellData[2424 + cellIndex2] != 0) || !handleThreat()) {
									if ((cellData[202 + cellIndex2] == 0)
											&& (cellData[303 + cellIndex2] == 0)
											&& ((cellData[1010 + cellIndex2] >= cellData[1111 + cellIndex2])
													|| (bestScore <= bestValue2))) {
										cellData[1414 + cellIndex2] = 0;
										cellData[1111 + cellIndex2] = 0;
										updateLayers();
									} else {
										cellData[1414 + cellIndex2] = 1;
										if ((cellData[202 + cellIndex2] == 0) && (cellData[303 + cellIndex2] == 0)) {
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

		if ((player.stage == 5) && ((board.score == 20 * 100))
				&& (fineGainF < 1))
			state = 2;// loose
		updateTick();
	}
	
	// Updates the counter kept at offset 5151 for the current unit from the visibility masks.
	private void updateTimers() {
		if (cellData[5151 + cellIndex2] < 0) {
			if (board.graphicsQuality < 2
					&& ((board.pixelCache[board.playerSlot][1][cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0
							+ cellIndex2] & 31)) & 1) != 0)
				cellData[5151 + cellIndex2] = 0;
			if (board.graphicsQuality == 2)
				if (((board.sightPlane[cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0 + cellIndex2] & 31)) & 1) != 0)
					cellData[5151 + cellIndex2] = 0;
			if (board.graphicsQuality > 2) {
				cellData[5151 + cellIndex2] = 0;
				return;
			}
		} else
		if (cellData[5151 + cellIndex2] <= (board.textOffsets[6][284]
				- board.textOffsets[5][284])) {
			cellData[5151 + cellIndex2]++;
			return;
		} else {
			if (board.graphicsQuality < 2
					&& ((board.pixelCache[board.playerSlot][1][cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0
							+ cellIndex2] & 31)) & 1) == 0)
				cellData[5151 + cellIndex2]++;

			if (board.graphicsQuality == 2) {
				if (((board.sightPlane[cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0 + cellIndex2] & 31)) & 1) == 0)
					cellData[5151 + cellIndex2]++;
			}
		}
	}
	
	private void propagateColors() {
				if (cellData[1414 + cellIndex2] == 0) {
					if (cellData[404 + cellIndex2] != cellData[707 + cellIndex2])// not aligned
						updateDirection(0);
					else {
						cellData[1414 + cellIndex2] = 3;
						cellData[1313 + cellIndex2] = 0;

						if ((0x403f >> cellData[2323 + cellIndex2] & 1) == 0) {
							cellData[404 + cellIndex2] = 0;
							cellData[707 + cellIndex2] = 0;
						}
						else
						if  ((0x1c000 >> cellData[2323 + cellIndex2] & 1) != 0) {
							cellData[404 + cellIndex2] = cellData[505 + cellIndex2];
							cellData[707 + cellIndex2] = cellData[505 + cellIndex2];
						}						
					}	
				}
				// turn the other slots towards the unit's direction
				for (dirIndex = 1; dirIndex < 3; dirIndex++) 
					if (lookupTable[offsets[32] + cellData[2323 + cellIndex2] * (3)+ dirIndex] < 0)
						continue;
					else {
							if (cellData[404 + cellIndex2] != cellData[404 + dirIndex * 101 + cellIndex2]) {
								cellData[707 + dirIndex * 101 + cellIndex2] = cellData[404 + cellIndex2];
									updateDirection(dirIndex);
					}					
				}	
	}
	
	
	// Handles targets of the unit and its slots; returns true when the unit's tick is finished.
	private boolean handleThreat() {
		if (((cellData[2929 + cellIndex2] & (1 << 5)) != 0)) {
			handleEscape(board.pendingEvent != side);
			return true;
		}

		if (cellData[1919 + cellIndex2] != 0)
			validateMove(0);
		else {
			if ((cellData[0 + cellIndex2] == cellData[1717 + cellIndex2])
					&& (cellData[101 + cellIndex2] == cellData[1818 + cellIndex2])) {
				cellData[1515 + cellIndex2] = 0;

				if ((cellData[4545 + cellIndex2] > 0) && (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0))
					stepPath();
			}
		}
		// index 0 is the unit itself, 1..3 its slots

				if (attackTable[3][cellData[2323 + cellIndex2]] > 0) {
					for (accumAd = 0; accumAd < 4; accumAd++) {
						if (((accumAd == 0))
								&& (((cellData[1515 + cellIndex2] > 0) || ((cellData[1919 + cellIndex2] > 0)
								    && (cellData[1919 + cellIndex2] <= (100)) && (bestScore <= bestValue2)))))
								continue;
						// slot skipped when missing or when its target does not need to change
						if ((accumAd > 0)
						&& ((lookupTable[offsets[34] + cellData[2323 + cellIndex2] * (3) + accumAd - 1] == -1)
						|| ((cellData[1919 + cellIndex2] != 0)
						&& (cellData[1919 + cellIndex2] == cellData[1919 + accumAd * 101 + cellIndex2]))
						|| ((cellData[1919 + cellIndex2] == 0)
						&& (cellData[1919 + accumAd * 101 + cellIndex2] > 0))))
								continue;
						if ((accumAd > 0)
								&& (cellData[1919 + cellIndex2] != 0)
								&& (cellData[1919 + cellIndex2] <= (100))
								&& (cellData[1919 + accumAd * 101 + cellIndex2] > (100))) {
							cellData[2828 + cellIndex2] &= ~(1 << (accumAd - 1));
							cellData[1919 + accumAd * 101 + cellIndex2] = 0;
						}
						// a slot in range takes over the unit's target
						if ((accumAd > 0)
								&& (cellData[1919 + cellIndex2] != 0)
								&& (bestScore <= adjustedValues[1][lookupTable[offsets[34] + cellData[2323 + cellIndex2] * 3
										+ accumAd - 1]])
								&& ((cellData[1414 + cellIndex2] == 0) || canUseTable(getTileCost( 0), accumAd))) {
							if (cellData[1919 + accumAd * 101 + cellIndex2] != cellData[1919 + cellIndex2])
								cellData[2828 + cellIndex2] &= ~(1 << (accumAd - 1));
							cellData[1919 + accumAd * 101 + cellIndex2] = cellData[1919 + cellIndex2];
							cellData[3131 + accumAd * 101 + cellIndex2] = cellData[3131 + cellIndex2];
							continue;
						}
						// otherwise search a new target within range
						int limit = (cellData[1919 + accumAd * 101 + cellIndex2] != 0)
								&& (cellData[1919 + accumAd * 101 + cellIndex2] <= (100)) ? 2
								: 4;
						int value = ((accumAd == 0)
								&& (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0) && ((cellData[2828 + cellIndex2] & 64) == 0)) ? Math
								.max(attackTable[1][cellData[2323 + cellIndex2]],
										attackTable[3][cellData[2323 + cellIndex2]])
								: (accumAd > 0 ? adjustedValues[1][lookupTable[offsets[34]
										+ cellData[2323 + cellIndex2] * (3)+ accumAd - 1]]
										: attackTable[3][cellData[2323 + cellIndex2]]);

						computeBounds(cellData[0 + cellIndex2],
								cellData[101 + cellIndex2], value);
						for (accumI = (side ^ 1); accumI < limit; accumI += 2) {
							outputCount = accumI;

							if (scanRegion(cellData[0 + cellIndex2], cellData[101 + cellIndex2],
									0, value, attackTable[3][cellData[2323
											+ cellIndex2]])) {
								relaxCell(cellIndex2, accumAd, true);
								break;
							}
						}

					}
				}
		if (side == board.pendingEvent) {
			if ((bestScore <= attackTable[(((7 << 14) & (1 << cellData[2323
					+ cellIndex2])) == 0 ? 1
					: 3)][cellData[2323 + cellIndex2]])
					&& (cellData[1919 + cellIndex2] != 0)
					&& (cellData[1919 + cellIndex2] <= 100)) {
					if ((lookupTable[offsets[52] + cellData[2323 + cellIndex2]] >= 0)
							&& (costTable2[indexTable[4] + cellData[2323
									+ cellIndex2]] > 1)) {
						outputCount = side ^ 1;

						if ((cellData[1919 + cellIndex2] < 0)
								|| scanRegion(cellData[1717 + cellIndex2],
										cellData[1818 + cellIndex2],
										costTable2[indexTable[4]
												+ cellData[2323 + cellIndex2]],
										5, 0))
							cellData[2929 + cellIndex2] |= (1 << 5);
					}
			} else if (((7 << 14) & (1 << cellData[2323 + cellIndex2])) != 0)
				cellData[2929 + cellIndex2] |= (1 << 5);
		}
		if ((cellData[2929 + cellIndex2] & (1 << 5)) != 0) {
			handleEscape(board.pendingEvent != side);
			return true;
		}
		if ((cellData[1010 + cellIndex2] >= cellData[1111 + cellIndex2])
				&& (cellData[0 + cellIndex2] != cellData[1717 + cellIndex2] || cellData[101
				+ cellIndex2] != cellData[1818 + cellIndex2])
				&& (bestScore > bestValue2)) {
				applyEval(cellData[101 + cellIndex2],
					cellData[0 + cellIndex2],
					cellData[1818
							+ cellIndex2],
					cellData[1717
							+ cellIndex2]);
		}
		return false;
	}
	
	// Moves the unit along its route; returns true when the next route cell was blocked.
	private boolean tryMove() {

		short index = (board2[neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]][neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]]);
		if ((index != 0) && !(121 <= index && index <= 123)) {
			if ((index <= 50 * (side ^ 1))
					|| (index > 50 * ((side ^ 1) + 1))
					|| ((0x403f & (1 << cellData[index + 2323])) == 0)
					|| ((0x3f80 & (1 << cellData[2323 + cellIndex2])) == 0)
					|| ((cellData[index + 2828] & (1 << 3)) != 0)) {
				if ((cellData[4545 + cellIndex2] > 0) && (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0))
					stepPath();
				int cover;
				if (cellData[1919 + cellIndex2] != 0)
					cover = 1;
				else {
					cover = 0;
					for (int step = cellData[1010 + cellIndex2]; step < cellData[1111 + cellIndex2]; step++)
						if (board2[neighbourCoords[1][cellIndex2][step]][neighbourCoords[0][cellIndex2][step]] == 0
								|| evaluateCell(neighbourCoords[0][cellIndex2][step],
										 neighbourCoords[1][cellIndex2][step]) == 0) {
							cover = 1;
							break;
						}
				}
				if (cover == 0)
					cover = countActive(0) > 5 ? 1 : 0;

				boolean stepped = false;
				if ((cover != 0) && (index > side * 50)
						&& (index <= (side + 1) * 50)
						&& (getCost( index))) {
					if ((cellData[1515 + cellIndex2] >= 5)
							|| (cellData[1515 + cellIndex2] <= -5)) {
						cellData[2828 + cellIndex2] |= (1 << 5);
						cellData[1515 + cellIndex2] = (byte) (cellData[1515 + cellIndex2] > 0 ? 1
								: 0);
					} else {
						cellData[1515 + cellIndex2] += (cellData[1515 + cellIndex2] > 0 ? 1
								: -1);
						cellData[1313 + cellIndex2] = 0;
						stepped = true;
					}
				}

				if (!stepped) {
					if (cover != 0) {
						cellData[707 + cellIndex2] = cellData[404 + cellIndex2];
					
						applyEval(cellData[101 + cellIndex2],
							cellData[0 + cellIndex2],
							cellData[1818 + cellIndex2],
							cellData[1717 + cellIndex2]);
					}

					else {
						cellData[1515 + cellIndex2] = 0;
						cellData[1717 + cellIndex2] = cellData[0 + cellIndex2];
						cellData[1818 + cellIndex2] = cellData[101 + cellIndex2];
						cellData[1919 + cellIndex2] = 0;
					}
				}
				cellData[2424 + cellIndex2] = (byte) ((cellData[2424 + cellIndex2] + 1) % (attackTable[0][cellData[2323 + cellIndex2]]));
				return true;
			}
			cellData[index + 2828] |= (1 << 3);
			cellData[5050 + cellIndex2] = cellData[index + 4949];
		}
		if (cellData[404 + cellIndex2] == cellData[707 + cellIndex2]) 
			cellData[707 + cellIndex2] = lookupTable[offsets[3]
                        			 		+ (((neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]) - (cellData[0 + cellIndex2] ) + 1) * (3))
                         			 		+ ((neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]) - (cellData[101 + cellIndex2])) + 1];
		if (cellData[404 + cellIndex2] != cellData[707 + cellIndex2]) { 
			updateDirection( 0);
			}
		// facing the next cell: step onto it
		if (cellData[404 + cellIndex2] == cellData[707 + cellIndex2]) {
			if ((index == 0)	|| (121 <= index && index <= 123)) {
				cellData[5050 + cellIndex2] = (byte) index;
				board2[neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]][neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]] = 127;
			}
			cellData[1010 + cellIndex2]++;
			cellData[2828 + cellIndex2] |= (1 << 4);
			updateMotion();
		}
		return false;
	}

    private void updateLayers() {
        dirIndex = 0;
        while (dirIndex < 3) {
            if (cellData[2020 + dirIndex * 101 + cellIndex2] != 0
                    && cellData[2525 + dirIndex * 101 + cellIndex2] == 0) {
                validateMove(dirIndex + 1);
            }
            if (cellData[2020 + dirIndex * 101 + cellIndex2] != 0) {
                if ((dirIndex > 0 || cellData[1414 + cellIndex2] == 0)
                        && cellData[404 + dirIndex * 101
                                + cellIndex2] != cellData[707 + dirIndex * 101 + cellIndex2]) {
                    updateDirection(dirIndex);
                }
                if ((cellData[2828 + cellIndex2] & 1 << dirIndex) != 0) {
                    byte piece = lookupTable[offsets[34]
                            + cellData[2323 + cellIndex2] * 3 + dirIndex];
                    if ((lookupTable[offsets[46] + piece] == 0 && cellData[2525
                            + dirIndex * 101 + cellIndex2] == lookupTable[offsets[45] + piece])
                            || (lookupTable[offsets[46] + piece] != 0
                                    && cellData[2525 + dirIndex * 101
                                            + cellIndex2] % lookupTable[offsets[45]
                                                    + piece] == 1
                                    && cellData[2525 + dirIndex * 101
                                            + cellIndex2] < lookupTable[offsets[46]
                                                    + piece])
                            || (piece == 14 && cellData[2525 + dirIndex * 101
                                    + cellIndex2] == 2)) {
                        addEntry(cellData[0 + cellIndex2], cellData[101 + cellIndex2], cellData[202 + cellIndex2],
                                cellData[303 + cellIndex2], cellData[2020 + dirIndex * 101 + cellIndex2], cellIndex2,
                                piece, cellData[3232 + dirIndex * 101 + cellIndex2], 0,
                                -1);
                    }
                }
            }
            if (dirIndex > 0
                    && (114688 >> cellData[2323 + cellIndex2] & 1) == 0
                    && cellData[2020 + dirIndex * 101 + cellIndex2] == 0
                    && (cellData[2828 + cellIndex2] & 1 << dirIndex) == 0) {
                cellData[707 + dirIndex * 101
                        + cellIndex2] = cellData[404 + cellIndex2];
                if (cellData[707 + dirIndex * 101 + cellIndex2] != cellData[404
                        + dirIndex * 101 + cellIndex2]) {
                    updateDirection(dirIndex);
                }
            }
            dirIndex++;
        }
        if (cellData[202 + cellIndex2] == 0 && cellData[303 + cellIndex2] == 0) {
            cellData[2424 + cellIndex2] = (byte) ((cellData[2424 + cellIndex2] + 1)
                    % attackTable[0][cellData[2323 + cellIndex2]]);
        } else {
            cellData[2424 + cellIndex2] = (byte) -1;
        }
        if (turnIndex != -1) {
            cellData[4949
                    + cellIndex2] = 0;
            spawnAroundPoint(cellData[0 + cellIndex2], cellData[101 + cellIndex2]);
        }
    }

    private void updateTick() {
        if (player.stage == 2 && fineGainF == 2
                && fineGainCount % 3 == 1) {
            takeDamage((byte) (fineGainCount / 3 + 1),
                    cellData[5454 + fineGainCount / 3 + 1] & 255);
        }
        side = 0;
        while (side < 2) {
            int lastPitchLag = baseLimit[side];
            cellIndex2 = side * 50 + 1;
            while (cellIndex2 <= (side + 1) * 50) {
                if (cellData[5454 + cellIndex2] != 0) {
                    if (cellData[5454 + cellIndex2] == -1) {
                        cellData[6565 + cellIndex2]++;
                        if (cellData[6565 + cellIndex2] == 2) {
                            cellData[5454 + cellIndex2] = 0;
                            if ((cellData[5656 + cellIndex2] == 4
                                    || cellData[5656
                                            + cellIndex2] == 12)
                                    && cellData[6868 + cellIndex2] >= 0) {
                                blockedBits &= ~(1L
                                        << cellData[6868 + cellIndex2]);
                            }
                            for (int row = cellData[cellIndex2
                                    + 6464]; row < cellData[cellIndex2 + 6464]
                                            + board.textBlocks[19][cellData[cellIndex2
                                                    + 5656]]; row++) {
                                for (int col = cellData[cellIndex2
                                        + 6363]; col < cellData[cellIndex2 + 6363]
                                                + board.textBlocks[18][cellData[cellIndex2
                                                        + 5656]]; col++) {
                                    board2[row][col] = 0;
                                }
                            }
                            dTable[(cellIndex2 - 1) / 50][1]--;
                            recomputeSlotSums((cellIndex2 - 1) / 50);
                            player.code = (byte) 4;
                            if ((cellIndex2 - 1) / 50 == board.pendingEvent
                                    && lookupTable[offsets[94]
                                            + cellData[cellIndex2 + 5656]] % 3 == 0) {
                                active2[cellData[cellIndex2 + 6666]]--;
                            }
                            if ((cellIndex2 - 1) / 50 == board.playerSlot) {
                                dTable[board.playerSlot][8]++;
                                dTable[board.playerSlot ^ 1][6]++;
                            } else {
                                dTable[board.playerSlot][6]++;
                                dTable[board.playerSlot ^ 1][8]++;
                            }
                            if (state == 0) {
                                if ((cellIndex2 - 1) / 50 != board.playerSlot) {
                                    if (gainStateA == 0
                                            && dTable[(cellIndex2 - 1) / 50][0] <= 0
                                            && dTable[(cellIndex2 - 1) / 50][1]
                                                    <= 0) {
                                        state = (byte) 1;
                                    }
                                    if (gainStateA == 1) {
                                        state = (byte) 1;
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= ((cellIndex2 - 1)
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
                                    if (gainStateA > 50) {
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= (cellIndex2 - 1)
                                                        / 50 * 50
                                                        + gainStateA - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                state = (byte) 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if ((cellIndex2 - 1) / 50 == board.playerSlot) {
                                    if (gainStateB == 0
                                            && dTable[(cellIndex2 - 1) / 50][0] <= 0
                                            && dTable[(cellIndex2 - 1) / 50][1]
                                                    <= 0) {
                                        state = (byte) 2;
                                    }
                                    if (gainStateB == 1) {
                                        state = (byte) 2;
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= ((cellIndex2 - 1)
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
                                    if (gainStateB > 50) {
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= (cellIndex2 - 1)
                                                        / 50 * 50
                                                        + gainStateB - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                state = (byte) 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            spawnCellEffect(cellData[cellIndex2 + 5252],
                                    cellData[5353 + cellIndex2], (byte) 0,
                                    (byte) 0,
                                    lookupTable[offsets[64] + cellData[cellIndex2
                                            + 5656]]);
                        }
                    } else if (!updateUnitStatus()) {
                        byte target = lookupTable[offsets[60]
                                + cellData[cellIndex2 + 5656]];
                        if (target >= 0) {
                            updateTarget(target);
                        }
                        if (lookupTable[offsets[94] + cellData[cellIndex2
                                + 5656]] % 3 > 0) {
                            fireWeapon();
                        }
                        if ((cellData[cellIndex2 + 5656] == 4
                                || cellData[cellIndex2 + 5656] == 12)
                                && cellData[cellIndex2 + 6868] >= 0) {
                            if ((board.score & 3) == 0) {
                                cellData[6565 + cellIndex2]++;
                            }
                            if (cellData[6565
                                    + cellIndex2] >= cellData[6767
                                            + cellIndex2]) {
                                cellData[6565 + cellIndex2] = cellData[cellIndex2
                                        + 6868];
                                applyEffect((int) cellData[cellIndex2
                                        + 6868]);
                                blockedBits |= 1L
                                        << cellData[cellIndex2
                                                + 6868];
                                cellData[6868 + cellIndex2] = (byte) -1;
                                if (-player.cursorOffset == cellIndex2) {
                                    player.returnCursor = player.cursorRow;
                                    player.cursorRow = player
                                            .findFreeSlot(player.cursorRow, 1);
                                    if (player.cursorRow < 0) {
                                        player.cursorRow = player.returnCursor;
                                    }
                                    player.dirty = true;
                                }
                            }
                        }
                        if (side != board.pendingEvent
                                && lookupTable[offsets[94]
                                        + cellData[cellIndex2 + 5656]] % 3 == 0
                                && (board.score & 127) == 127) {
                            dTable[side][4] = (short) clamp(
                                    dTable[side][4] + lastPitchLag, 0,
                                    30000);
                            lastPitchLag = lastPitchLag * 7 / 10;
                            if (side == board.playerSlot) {
                                player.commandIds[7] = (byte) 0;
                            }
                        }
                    }
                }
                cellIndex2++;
            }
            side++;
        }
        for (byte idx = 0; idx < 50; idx++) {
            if (effectData[1][idx] != -1) {
                effectData[1][idx]++;
                if (effectData[1][idx] > board.textOffsets[6][effectData[0][idx]]
                        - board.textOffsets[5][effectData[0][idx]]) {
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
        board.score++;
        if (bestIdx >= 0) {
            bestIdx++;
            if (bestIdx >= 200) {
                bestIdx = -1;
            }
        }
    }

    private boolean updateUnitStatus() {
        if (cellData[5555 + cellIndex2] != 0
                && (board.score & 15) == (cellIndex2 & 15)) {
            accumAc = cellData[5555 + cellIndex2];
            accumAa = accumAc > 0 ? cellData[0 + accumAc]
                    : cellData[5252 - accumAc];
            accumAb = accumAc > 0 ? cellData[101 + accumAc]
                    : cellData[5353 - accumAc];
            searchFrom(cellData[5252 + cellIndex2], cellData[5353 + cellIndex2],
                    7, side);
            cellData[5555 + cellIndex2] = (byte) 0;
        }
        if (cellData[7171 + cellIndex2] == 0) {
            cellData[5757 + cellIndex2] = (byte) 0;
            cellData[6969 + cellIndex2] = (byte) -1;
            return true;
        }
        if ((cellData[6060 + cellIndex2] & 1) != 0) {
            if (board.score % 3 == cellIndex2 % 3) {
                cellData[5454 + cellIndex2]++;
                if ((cellData[5454 + cellIndex2]
                        & 255) >= (lookupTable[offsets[59]
                                + cellData[5656 + cellIndex2]] & 255)) {
                    cellData[6060 + cellIndex2] &= -2;
                    recomputeSlotSums(side);
                }
            }
            return true;
        }
        if (board.score % 15 == cellIndex2 % 15 && (cellData[5454
                + cellIndex2] & 255) < (lookupTable[offsets[59]
                        + cellData[5656 + cellIndex2]] & 255)) {
            cellData[5454 + cellIndex2]++;
        }
        return false;
    }

    private void updateTarget(byte kind) {
        if ((board.score + cellIndex2) % adjustedValues[2][kind] == 0) {
            if (cellData[5757 + cellIndex2] != 0) {
                byte kind2 = kind;
                int base = (cellData[5757 + cellIndex2]) > 0 ? 1616
                        : 5454;
                int base2 = (cellData[5757 + cellIndex2]) > 0 ? 3030
                        : 5858;
                int absTarget = Math.abs(cellData[5757 + cellIndex2]);
                if ((cellData[base + absTarget]
                        + 1 & 255) > 1
                        && cellData[5959 + cellIndex2] == cellData[base2 + absTarget]) {
                    int dx = (cellData[5757 + cellIndex2] > 0
                            ? cellData[0 + cellData[5757 + cellIndex2]]
                            : cellData[5252
                                    - cellData[5757 + cellIndex2]])
                            - cellData[5252 + cellIndex2];
                    int dy = (cellData[5757 + cellIndex2] > 0
                            ? cellData[101 + cellData[5757 + cellIndex2]]
                            : cellData[5353
                                    - cellData[5757 + cellIndex2]])
                            - cellData[5353 + cellIndex2];
                    // distance from the 31x31 lookup grid, or 127 when out of range
                    int distance;
                    if (-15 <= dx && dx <= 15 && -15 <= dy && dy <= 15) {
                        distance = (lookupTable[offsets[4]
                                + 31 * (dy + 15) + dx + 15] & 255) >> 3;
                    } else {
                        distance = 127;
                    }
                    if (distance <= adjustedValues[1][kind2]) {
                        cellData[7070 + cellIndex2] = (byte) getTileValue();
                    } else {
                        cellData[5757 + cellIndex2] = (byte) 0;
                    }
                } else {
                    cellData[5757 + cellIndex2] = (byte) 0;
                }
            }
            if (cellData[5757 + cellIndex2] == 0) {
                byte kind2 = kind;
                computeBounds(cellData[5252 + cellIndex2],
                        cellData[5353 + cellIndex2], (int) adjustedValues[1][kind2]);
                accumI = side ^ 1;
                while (accumI < 4) {
                    outputCount = accumI;
                    if (scanRegion(cellData[5252 + cellIndex2],
                            cellData[5353 + cellIndex2], -1,
                            adjustedValues[1][kind2], 0)) {
                        cellData[5757 + cellIndex2] = (byte) accumAc;
                        cellData[5959 + cellIndex2] = (accumAc > 0
                                ? cellData[3030 + accumAc]
                                : cellData[5858 - accumAc]);
                        cellData[7070 + cellIndex2] = (byte) getTileValue();
                        break;
                    }
                    accumI += 2;
                }
            }
        }
        if (cellData[6969 + cellIndex2] >= 0 || cellData[5757 + cellIndex2] != 0) {
            cellData[6969 + cellIndex2]++;
            if (cellData[6969 + cellIndex2] >= adjustedValues[2][kind]) {
                cellData[6969
                        + cellIndex2] = (byte) (cellData[5757
                                + cellIndex2] != 0 ? 0 : -1);
            }
        }
        if (cellData[5757 + cellIndex2] != 0
                && cellData[6969 + cellIndex2] < lookupTable[offsets[46]
                        + kind]
                && (cellData[6969 + cellIndex2]) % lookupTable[offsets[45]
                        + kind] == (kind == 9 ? 0 : 1)) {
            addEntry(cellData[5252 + cellIndex2], cellData[5353 + cellIndex2],
                    lookupTable[offsets[62]
                            + (cellData[5656 + cellIndex2] << 1)],
                    lookupTable[offsets[62]
                            + (cellData[5656 + cellIndex2] << 1) + 1],
                    cellData[5757 + cellIndex2], -cellIndex2,
                    kind, cellData[5959 + cellIndex2],
                    cellData[5656 + cellIndex2] != 7
                            && cellData[5656 + cellIndex2] != 14 ? 0 : 15,
                    -1);
        }
    }

    private void fireWeapon() {
        if (cellData[6868 + cellIndex2] >= 0) {
            byte type = lookupTable[offsets[94]
                    + cellData[5656 + cellIndex2]];
            byte ammoIdx = lookupTable[offsets[95 + (type << 1)]
                    + lookupTable[offsets[96 + (type << 1)]
                            + player.columnHeights[type]]
                    + cellData[6868 + cellIndex2]];
            int damage = lookupTable[offsets[42] + dataOne[ammoIdx]]
                    * damageTable2[lookupTable[offsets[94]
                            + cellData[5656 + cellIndex2]]]
                    / 10;
            if (side == board.pendingEvent && player.difficulty > 0) {
                damage = damage * 3 / 4;
            }
            if ((board.score & 1) == 0) {
                cellData[6565 + cellIndex2]++;
                if (dTable[side][0] >= (side == board.playerSlot && player.mode != 2
                        ? lookupTable[offsets[132] + player.phase]
                        : (byte) 50)
                        && cellData[6565 + cellIndex2] >= damage) {
                    cellData[6565 + cellIndex2] = (byte) (damage - 1);
                }
            }
            if (cellData[6565 + cellIndex2] >= damage) {
                findFreeCell(127,
                        cellData[6363 + cellIndex2]
                                + board.textBlocks[18][cellData[5656 + cellIndex2]] / 2,
                        cellData[6464 + cellIndex2]
                                + board.textBlocks[19][cellData[5656 + cellIndex2]] - 1);
                int hit;
                if ((hit = spawnUnit(dataOne[ammoIdx],
                        accumG, accumH, side,
                        cellData[6666 + cellIndex2], 0)) > 0
                        && (cellData[6161 + cellIndex2] < cellData[6363
                                + cellIndex2]
                                || cellData[6262 + cellIndex2] < cellData[6464
                                        + cellIndex2]
                                || cellData[6161 + cellIndex2] >= cellData[6363
                                        + cellIndex2]
                                            + board.textBlocks[18][cellData[5656
                                                    + cellIndex2]]
                                || cellData[6262 + cellIndex2] >= cellData[6464
                                        + cellIndex2]
                                            + board.textBlocks[19][cellData[5656
                                                    + cellIndex2]])) {
                    cellData[hit + 1717] = (byte) clamp(
                            (int) cellData[6161 + cellIndex2], 0, width - 1);
                    cellData[hit + 1818] = (byte) clamp(
                            (int) cellData[6262 + cellIndex2], 0, height - 1);
                }
                pickNextSlot();
                if (side == board.playerSlot) {
                    player.commandIds[6] = (byte) 0;
                }
            }
        } else if (cellData[6767 + cellIndex2] >= 0) {
            pickNextSlot();
        }
    }

    /** Returns the start of the first run of len empty entries in historyBuf, or -1. */
    final byte findFreeSlot(int len) {
        byte found = -1;
        byte start = 0;
        while (start <= 60 - len) {
            byte run;
            for (run = 0; run < len && historyBuf[start + run] == 0; run++);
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
        while (this.index < this.bestScore2) {
            this.cellIndex = (this.curPos + this.index) % 400;
            if (this.cellState[this.cellIndex] == 0) {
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
                    this.endXs[this.cellIndex] += this.unitHealth[this.cellIndex];
                    this.endYs[this.cellIndex] += this.dys[this.cellIndex];
                    if (this.lookupTable[this.offsets[48] + this.cellKind[this.cellIndex]] == 2) {
                        i = 3;
                        while (i > 0) {
                            this.path[0][i][this.cellIndex] = this.path[0][i - 1][this.cellIndex];
                            this.path[1][i][this.cellIndex] = this.path[1][i - 1][this.cellIndex];
                            i--;
                        }
                        this.path[0][0][this.cellIndex] = (byte) -this.unitHealth[this.cellIndex];
                        this.path[1][0][this.cellIndex] = (byte) -this.dys[this.cellIndex];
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
                    this.cellState[this.cellIndex] = 0;
                    this.index++;
                } else {
                    if (this.cellKind[this.cellIndex] == 10 && step && this.cellTimer[this.cellIndex] <= 6 && (this.cellTimer[this.cellIndex] & 1) == 0 && (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || ((this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 1) / 50) != 0)) {
                        if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || (16447 & (1 << this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323])) == 0) {
                            if ((this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 100) || ((-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) >= 1 && (-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) <= 100) || (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1001 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 1200)) {
                                byte defense = this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 ? (byte) 0 : this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 0 ? this.attackTable[2][this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323]] : this.gainTableA[((-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) - 1) / 50];
                                resolveShot(this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                            }
                        } else {
                            resolveShot(this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 1616], this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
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
        this.curPos = (this.curPos + this.movedCount) % 400;
        this.bestScore2 -= this.movedCount;
    }

    private void processCell() {
        if (this.cellKind[this.cellIndex] != 10) {
            // Row of the effect table: 1 when the target is gone or out of reach, 2 for a hit, 0 otherwise
            int outcome = this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0 && this.cellState[this.cellIndex] > 0 && this.cellState[this.cellIndex] <= 100 && (this.cellData[this.cellState[this.cellIndex] + 1616] <= 0 || Math.abs((((this.cellData[this.cellState[this.cellIndex] + 0] - this.cellX[this.cellIndex]) * 30) + this.cellData[this.cellState[this.cellIndex] + 202]) - this.endXs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.cellState[this.cellIndex] + 2323] << 1)] || Math.abs((((this.cellData[this.cellState[this.cellIndex] + 101] - this.cellY[this.cellIndex]) * 20) + this.cellData[this.cellState[this.cellIndex] + 303]) - this.endYs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.cellState[this.cellIndex] + 2323] << 1) + 1]) ? 1 : this.cellState[this.cellIndex] >= 0 && this.cellState[this.cellIndex] <= 100 && (this.cellState[this.cellIndex] <= 0 || (16447 & (1 << this.cellData[this.cellState[this.cellIndex] + 2323])) != 0) ? 2 : 0;
            int effect = this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]] + ((this.rng.nextInt() & 65535) % (this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome] + 1] - this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]]));
            if (this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0) {
                if (this.cellState[this.cellIndex] > 100 || this.cellPrevState[this.cellIndex] == (this.cellState[this.cellIndex] > 0 ? this.cellData[this.cellState[this.cellIndex] + 3030] : this.cellData[5858 - this.cellState[this.cellIndex]])) {
                    if (effect < 45 || effect >= 51) {
                        addSpriteEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
                    } else {
                        addSpriteEffect(this.cellData[this.cellState[this.cellIndex] + 0], this.cellData[this.cellState[this.cellIndex] + 101], this.cellData[this.cellState[this.cellIndex] + 202], this.cellData[this.cellState[this.cellIndex] + 303], effect);
                    }
                    byte defense = this.cellState[this.cellIndex] > 100 ? (byte) 0 : this.cellState[this.cellIndex] > 0 ? this.attackTable[2][this.cellData[this.cellState[this.cellIndex] + 2323]] : this.gainTableA[((-this.cellState[this.cellIndex]) - 1) / 50];
                    resolveShot(this.cellState[this.cellIndex], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                }
            } else {
                if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 0 && (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 124 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] == 127)) {
                    stackCellEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex]);
                }
                for (int y = Math.max(this.cellY[this.cellIndex] - 1, 0); y <= Math.min(this.cellY[this.cellIndex] + 1, this.height - 1); y++) {
                    for (int x = Math.max(this.cellX[this.cellIndex] - 1, 0); x <= Math.min(this.cellX[this.cellIndex] + 1, this.width - 1); x++) {
                        if ((this.board2[y][x] >= 1 && this.board2[y][x] <= 100) || ((-this.board2[y][x]) >= 1 && (-this.board2[y][x]) <= 100) || (this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200)) {
                            byte defense = this.board2[y][x] > 100 ? (byte) 0 : this.board2[y][x] > 0 ? this.attackTable[2][this.cellData[this.board2[y][x] + 2323]] : this.gainTableA[((-this.board2[y][x]) - 1) / 50];
                            resolveShot(this.board2[y][x], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense) * (x == this.cellX[this.cellIndex] && y == this.cellY[this.cellIndex] ? (byte) 12 : this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]]) / 12, 1), x, y);
                        }
                    }
                }
                if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 121 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 123) {
                    this.turnIndex = this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 121;
                    spawnAroundPoint(this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                    this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] = 0;
                }
                addSpriteEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
            }
        }
        this.cellState[this.cellIndex] = 0;
    }

    private void resolveShot(int target, int attacker, int kind, int damage, int x, int y) {
        if (target > 100) {
            if (this.board2[y][x] < 1001 || this.board2[y][x] > 1200) {
                return;
            }
            for (int group = 0; group < 2; group++) {
                if (this.board2[y][x] < this.costTable2[this.indexTable[2] + (group << 1)] || this.board2[y][x] > this.costTable2[this.indexTable[2] + (group << 1) + 1]) {
                    continue;
                }
                if (((this.board2[y][x] + (damage / this.board.sessionSlots[group])) - 1001) % 100 < (this.board2[y][x] - 1001) % 100) {
                    this.board2[y][x] = 0;
                    spawnCellEffect((byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                    if (x >= this.viewX && y >= this.viewY && x < this.viewX + 6 && y < this.viewY + this.viewHeight) {
                        this.player.code = 4;
                    }
                } else {
                    this.board2[y][x] += damage / this.board.sessionSlots[group];
                    if (this.board.gamePhase == 1 && (damage / this.board.sessionSlots[group] >= 20 || ((this.board2[y][x] - (damage / this.board.sessionSlots[group])) - 1001) % 20 > (this.board2[y][x] - 1001) % 20)) {
                        this.player.canvasIndex = 0;
                        this.player.drawLayer(this.player.codes[this.board2[y][x] / 1101] + (((this.board2[y][x] - 1001) % 100) / 20), (x - this.viewX) * 30 + this.board.shakeX, (y - this.viewY) * 20 + this.board.shakeY, 0, 0);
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
            this.accumAc = attacker;
            this.accumAa = this.accumAc > 0 ? this.cellData[this.accumAc + 0] : this.cellData[5252 - this.accumAc];
            this.accumAb = this.accumAc > 0 ? this.cellData[this.accumAc + 101] : this.cellData[5353 - this.accumAc];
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
        if ((unit - 1) / 50 == this.board.playerSlot) {
            if (this.bestIdx < 0) {
                this.player.commandIds[9] = 0;
            }
            this.bestIdx = 0;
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
            addSpriteEffect(this.cellData[unit + 6363], this.cellData[unit + 6464], (byte) 0, (byte) 0, this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]] + this.board.score % (this.damageTable[this.stepCostTable[this.cellData[unit + 5656]] + 1] - this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]]));
            if ((unit - 1) / 50 == this.board.playerSlot) {
                this.player.commandIds[9] = 0;
                this.bestIdx = 0;
            }
        } else {
            this.cellData[unit + 5454] -= damage;
        }
        if ((unit - 1) / 50 == this.board.playerSlot) {
            if (this.bestIdx < 0) {
                this.player.commandIds[9] = 0;
            }
            this.bestIdx = 0;
        }
    }

    private void attackNeighbors() {
        for (int i = 0; i < 3; i++) {
            int x = this.cellData[this.cellIndex2 + 0] + this.lookupTable[this.offsets[13] + (this.cellData[this.cellIndex2 + 4747] * 6) + (i << 1)];
            int y = this.cellData[this.cellIndex2 + 101] + this.lookupTable[this.offsets[13] + (this.cellData[this.cellIndex2 + 4747] * 6) + (i << 1) + 1];
            if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
                if (this.board2[y][x] < 1 || this.board2[y][x] > 100 || this.cellData[this.board2[y][x] + 2323] == 5) {
                    if ((-this.board2[y][x]) >= 1 && (-this.board2[y][x]) <= 100) {
                        byte defense = this.gainTableA[((-this.board2[y][x]) - 1) / 50];
                        resolveShot(this.board2[y][x], this.cellIndex2, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                    } else if (this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200) {
                        resolveShot(this.board2[y][x], this.cellIndex2, 10, this.adjustedValues[0][10], x, y);
                    }
                } else if ((16447 & (1 << this.cellData[this.board2[y][x] + 2323])) != 0) {
                    damageUnit((byte) this.board2[y][x], (this.lookupTable[this.offsets[42] + this.cellData[this.board2[y][x] + 2323]] * (1 + (i / 2))) / 2 + 1, 3);
                } else {
                    byte defense = this.attackTable[2][this.cellData[this.board2[y][x] + 2323]];
                    resolveShot(this.board2[y][x], this.cellIndex2, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                }
            }
        }
    }

    final void flush() {
        this.index = 0;
        while (this.index < 8) {
            this.cellIndex = 0;
            while (this.cellIndex < 13) {
                this.cellLookup[this.cellIndex][this.index] = -1;
                this.cellIndex++;
            }
            this.index++;
        }
        this.index = 0;
        while (this.index < this.bestScore2) {
            this.cellIndex = (this.curPos + this.index) % 400;
            if (this.cellState[this.cellIndex] != 0 && this.cellX[this.cellIndex] >= this.viewX - 1 && this.cellX[this.cellIndex] <= this.viewX + 6 && this.cellY[this.cellIndex] >= this.viewY - 1 && this.cellY[this.cellIndex] <= this.viewY + this.viewHeight) {
                this.cellCosts[this.cellIndex] = this.cellLookup[(this.cellY[this.cellIndex] - this.viewY) + 1][(this.cellX[this.cellIndex] - this.viewX) + 1];
                this.cellLookup[(this.cellY[this.cellIndex] - this.viewY) + 1][(this.cellX[this.cellIndex] - this.viewX) + 1] = (short) this.cellIndex;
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
                this.commandData[4][slot] = (byte) (this.board.score % 30);
                this.commandData[5][slot] = type;
                this.commandData[6][slot] = (byte) (type < 6 ? 0 : this.board.score % (this.costTable[type + 1] - this.costTable[type]));
                this.cellNext[slot] = this.cellHeads[cellY][cellX];
                this.cellHeads[cellY][cellX] = slot;
                if (this.board.gamePhase == 1 && cellX >= this.viewX - 1 && cellY >= this.viewY - 1
                        && cellX <= this.viewX + 6 && cellY <= this.viewY + this.viewHeight) {
                    this.player.canvasIndex = 0;
                    this.player.drawSprite
                            (this.costTable[type] + this.commandData[6][slot], (cellX - this.board.hudHealth) * 30 + offsetX - 90, (cellY - this.board.hudEnergy) * 20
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
                    if (this.board.gamePhase == 1 && cellX >= this.viewX - 1 && cellY >= this.viewY - 1 && cellX <=
                            this.viewX + 6 && cellY <= this.viewY + this.viewHeight) {
                        this.player.canvasIndex = 0;
                        this.player.drawSprite(this.costTable[this.commandData[5][this.cellHeads[cellY][cellX]]] + this.commandData[6][this.cellHeads[cellY][cellX]], (cellX - this.board.hudHealth) * 30 + this.endXs[this.cellIndex] - 90, (cellY - this.board.hudEnergy) * 20 + this.endYs[this.cellIndex] - 60);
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
                    this.effectData[4][slot] = (byte) (offsetX - 1 + (this.board.score & 0xffff) % 3);
                    this.effectData[5][slot] = (byte) (offsetY - 1 + (this.board.score - 7 & 0xffff) % 3);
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
                if (this.markerFrames[slot] > this.board.textOffsets[12][this.markerSets[slot]] - this.board.textOffsets[11][this.markerSets[slot]]) {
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
            if (this.commandData[4][slot] >= 0 && (slot & 15) == (this.board.score & 15)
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
                            this.commandData[6][slot] = (byte) ((this.board.score & 0xffff) % (this.costTable[this.commandData[5][slot]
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
                if (this.effectData[1][slot] > this.board.textOffsets[6][this.effectData[0][slot]] - this.board.textOffsets[5][this.effectData[0][slot]]) {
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
        for (int dx = -this.lookupTable[this.offsets[69] + this.turnIndex]; dx <= this.lookupTable[this.offsets[69] + this.turnIndex]; ++dx) {
            for (int dy = -this.lookupTable[this.offsets[69] + this.turnIndex]; dy <= this.lookupTable[this.offsets[69] +
                    this.turnIndex]; ++dy) {
                int x = centerX + dx;
                int y = centerY + dy;
                if (x >= 0 && y >= 0 && x < this.width && y < this.height && (this.board2[y][x] >= 1 && this.board2[y][x] <= 100
                        || -this.board2[y][x] >= 1 && -this.board2[y][x] <= 100 || this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200)) {
                    byte armor = this.board2[y][x] > 100 ? 0 : (this.board2[y][x] > 0 ? this.attackTable[2][this.cellData[2323
                            + this.board2[y][x]]] : this.gainTableA[(-this.board2[y][x] - 1) / 50]);
                    int damage = this.lookupTable[this.offsets[68] + this.turnIndex]
                            * this.lookupTable[this.offsets[70 + this.turnIndex] + Math.abs(dy) * (this.lookupTable[this.offsets[69] + this.turnIndex] + 1)
                            + Math.abs(dx)] / 12;
                    this.resolveShot(this.board2[y][x], 0, 22, Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), x, y);
                }
            }
        }

        byte baseFrame = this.damageTable[this.tableModes[this.turnIndex]];
        this.addSpriteEffect(centerX, centerY, (byte) 0, (byte) 0, baseFrame + (this.rng.nextInt() & 0xffff) % (this.damageTable[this.tableModes[this.turnIndex] + 1] - this.damageTable[this.tableModes[this.turnIndex]]));
        this.stackCellEffect(centerX, centerY, (byte) 0, (byte) 0);
    }

    // Squad auto-management AI

    private void updateSquads() {
        if (this.board.pendingEvent >= 0) {
            byte squad;
            int placed;
            for (squad = 0; squad < 3; ++squad) {
                if (this.slotIndex[squad] >= 0 && this.active2[squad] > 0 && this.board.score % (this.activated[squad] ? (this.player.difficulty == 0 ? 800 : 300) : 200) / 10 == squad + 1) {
                    long claimed = 0L;
                    placed = 0;

                    int unitSlot;
                    scan:
                    while (placed < this.slotQueue[squad][50]) {
                        unitSlot = this.board.pendingEvent == 1 ? 51 : 1;
                        byte unitType = this.slotQueue[squad][placed];

                        do {
                            if (unitSlot > (this.board.pendingEvent == 1 ? 100 : 50)) {
                                // No existing unit fills this queue entry: try to place a new one in a free spot
                                byte zoneSet = this.lookupTable[this.offsets[109] + unitType];

                                for (int attempt = 0; attempt < 20; ++attempt) {
                                    int zone = (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][20];
                                    int spawnX = this.adaptiveCodebook[zoneSet][squad][zone << 2]
                                            + (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 2];
                                    int spawnY = this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 1]
                                            + (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 3];
                                    int free = 1;

                                    for (int checkX = spawnX - 1; checkX <= spawnX + this.board.textBlocks[18][unitType] && free != 0; ++checkX) {
                                        for (int checkY = spawnY - 1; checkY <= spawnY + this.board.textBlocks[19][unitType] && free != 0; ++checkY) {
                                            if (this.board2[checkY][checkX] != 0) {
                                                free = 0;
                                            }
                                        }
                                    }

                                    if (free != 0) {
                                        this.player.spawnUnit(unitType, spawnX, spawnY, this.board.pendingEvent, squad, false);
                                        break;
                                    }
                                }
                                break scan;
                            }

                            if ((this.cellData[unitSlot + 5454] + 1 & 255) > 1 && this.cellData[unitSlot + 5656] == unitType && this.cellData[unitSlot + 6666] == squad
                                    && (claimed & 1L << (unitSlot - (this.board.pendingEvent == 1 ? 51 : 1))) == 0L) {
                                claimed |= 1L << (unitSlot - (this.board.pendingEvent == 1 ? 51 : 1));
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
                if (this.blockedFlags[squad] && this.active2[squad] > 0 && this.board.score % 200 / 10 == squad + 7) {
                    this.buildBlocked[squad] = false;

                    for (int unit = this.board.pendingEvent == 1 ? 1 : 51; unit <= (this.board.pendingEvent == 1 ? 50 : 100) && !this.buildBlocked[squad];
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
                                    if (this.board2[y][x] == 0) {
                                        this.board2[y][x] = (short) (this.board.pendingEvent == 1 ? 1101 : 1001);
                                        if (x > this.viewX && y > this.viewY && x < this.viewX + 6 && y < this.viewY + this.viewHeight) {
                                            this.player.code = 4;
                                        }

                                        built = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.board.pendingEvent == 1) {
                for (squad = 0; squad < 3; ++squad) {
                    if (this.regions[squad][40] > 0 && this.active2[squad] > 0 && this.board.score % 100 / 10 == squad + 4 && !this.buildBlocked[squad]) {
                        this.plantDecoy(squad);
                    }
                }
            }

            if (!this.dirty && this.board.score % 420 / 10 == 12) {
                for (byte unit = this.board.pendingEvent == 1 ? (byte) 51 : (byte) 1; unit <= (this.board.pendingEvent == 1 ? 100 : 50) && !this.dirty; ++unit) {
                    if ((this.cellData[unit + 5454] + 1 & 255) > 1 && (this.cellData[unit + 5656] == 4 || this.cellData[unit + 5656] == 12) && this.cellData[unit + 6868] < 0 && this.rng.nextInt() % 10 < 4 * (1 + this.player.difficulty)) {
                        this.dirty = true;

                        for (int bit = this.board.pendingEvent == 1 ? 24 : 0; bit < (this.board.pendingEvent == 1 ? 48 : 24); ++bit) {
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

        while (this.bitPositionA < this.groupCount && this.board.score >= this.tileCount + (this.commandQueue[4][this.bitPositionA] & 255) * 10 && (this.fineGainF != 0 || this.player.stage != 2 && this.player.stage != 5)) {
            (new StringBuffer()).append(" Command ").append(this.bitPositionA).append(" = ").append(this.commandQueue[0][this.bitPositionA]).append(" ").append(this.commandQueue[5][this.bitPositionA]).append(" ").append(this.commandQueue[3][this.bitPositionA]).append(" ").append(this.commandQueue[1][this.bitPositionA]).append(" ").append(this.commandQueue[2][this.bitPositionA]).append(" made on tick ").append(this.board.score).toString();
            switch (this.commandQueue[0][this.bitPositionA]) {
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

            ++this.bitPositionA;
            this.tileCount = this.board.score;
        }

        if (this.board.pendingEvent >= 0) {
            this.issueOrders();
            this.scheduleAllRoutes();
        }

    }

    // Script opcodes 20-24: equipment, loop markers and level setup.
    private void runSetupOps() {
        switch (commandQueue[0][bitPositionA]) {
            case 20:
                if (commandQueue[3][bitPositionA] / 30 == 0) {
                    equipped[0][commandQueue[5][bitPositionA]] = equipped[1][commandQueue[5][bitPositionA]] = commandQueue[3][bitPositionA];
                } else {
                    equipped[commandQueue[3][bitPositionA] / 30 - 1][commandQueue[5][bitPositionA]] = (byte) (commandQueue[3][bitPositionA] % 30);
                }
                columnBonuses[commandQueue[5][bitPositionA]] = board.score;
                return;
            case 21:
                equipment[commandQueue[5][bitPositionA]] = commandQueue[3][bitPositionA];
                bonusRows[commandQueue[5][bitPositionA]] = board.score;
                return;
            case 22:
                return;
            case 23:
                if (bitPositionC >= commandQueue[3][bitPositionA] && commandQueue[3][bitPositionA] != -1) {
                    bitPositionC = 0;
                    pendingRepeat = 0;
                    return;
                }
                while (commandQueue[0][bitPositionA] != 22 && bitPositionA > 0) {
                    bitPositionA--;
                }
                bitPositionC++;
                return;
            case 24:
                gainStateA = commandQueue[3][bitPositionA];
                player.bonusLevel = commandQueue[1][bitPositionA];
                player.scoreCap = commandQueue[2][bitPositionA];
                if (gainStateA == 2) {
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
        switch (commandQueue[0][bitPositionA]) {
            case 25:
                gainStateB = commandQueue[3][bitPositionA];
                dTable[0][4] = (short) ((commandQueue[1][bitPositionA] & 255) * 10);
                dTable[1][4] = (short) ((commandQueue[2][bitPositionA] & 255) * 10);
                return;
            case 26:
                patternRows[commandQueue[5][bitPositionA]][commandQueue[3][bitPositionA] << 1] = commandQueue[1][bitPositionA];
                patternRows[commandQueue[5][bitPositionA]][(commandQueue[3][bitPositionA] << 1) + 1] = commandQueue[2][bitPositionA];
                return;
            case 27:
                side = commandQueue[5][bitPositionA] < 3 ? 0 : 1;
                kind = commandQueue[3][bitPositionA] % 3;
                variant = commandQueue[3][bitPositionA] % 30 / 3;
                group = commandQueue[3][bitPositionA] / 30;
                if (pendingRepeat != 0 && dTable[board.playerSlot][0] + pendingRepeat > 50) {
                    break;
                }
                if (commandQueue[3][bitPositionA] >= 72) {
                    cellIndex = 0;
                    while (cellIndex < (commandQueue[3][bitPositionA] == 72 ? 1 : commandQueue[3][bitPositionA] == 73 ? 3 : 6)) {
                        findFreeCell(127, commandQueue[1][bitPositionA], commandQueue[2][bitPositionA]);
                        spawnUnit(side == 0 ? (byte) 18 : (byte) 8, accumG, accumH, side, commandQueue[5][bitPositionA], 1);
                        cellIndex++;
                    }
                } else {
                    index = group / 2;
                    while (index < 2 - (group & 1)) {
                        int base = 116 + (side << 2) + (index << 1);
                        cellIndex = 0;
                        while (cellIndex < lookupTable[offsets[114 + index] + kind]
                                * (player.difficulty > 0 ? side == board.pendingEvent ? baseStrength : errorStateC : (byte) 10) / 10 && (pendingRepeat != 0
                                || side != board.playerSlot
                                || dTable[side][0] < (player.mode != 2 ? lookupTable[offsets[132] + player.phase] : (byte) 50))) {
                            findFreeCell(127, commandQueue[1][bitPositionA], commandQueue[2][bitPositionA]);
                            byte[] table = lookupTable;
                            int pos = offsets[base] + lookupTable[offsets[base + 1] + variant];
                            Board self = this;
                            byte pick = table[pos + (rng.nextInt() & 65535)
                                    % (lookupTable[offsets[base + 1] + variant + 1] - lookupTable[offsets[base + 1] + variant])];
                            int best = side * 7;
                            for (int k = side * 3 + 1; k <= side * 3 + 2; k++) {
                                for (int m = lookupTable[offsets[96 + (k << 1)] + player.columnHeights[k]]; m
                                        < lookupTable[offsets[96 + (k << 1)] + player.columnHeights[k] + 1]; m++) {
                                    byte val;
                                    if ((val = lookupTable[offsets[95 + (k << 1)] + m]) <= pick && best < val) {
                                        best = val;
                                    }
                                }
                            }
                            spawnUnit(dataOne[best], accumG, accumH, side, commandQueue[5][bitPositionA], 0);
                            cellIndex++;
                        }
                        index++;
                    }
                }
                if (pendingRepeat > 0) {
                    pendingRepeat = 0;
                    bitPositionA++;
                    break;
                }
                break;
        }
    }

    // Script opcodes 28-32, 34 and 35.
    private void runConfigOps() {
        switch (commandQueue[0][bitPositionA]) {
            case 28:
                player.messageGroup = (byte) (commandQueue[3][bitPositionA] + player.groupBase);
                return;
            case 29:
                delay = commandQueue[3][bitPositionA];
                if (player.messageGroup < 0) {
                    player.messageGroup = 50;
                    return;
                } else {
                    player.queuedGroup = 50;
                    return;
                }
            case 30:
                if (commandQueue[3][bitPositionA] == 0) {
                    byte[] table = equipped[0];
                    byte slot = commandQueue[5][bitPositionA];
                    equipped[1][commandQueue[5][bitPositionA]] = -1;
                    table[slot] = -1;
                    return;
                } else {
                    equipped[commandQueue[3][bitPositionA] - 1][commandQueue[5][bitPositionA]] = -1;
                    return;
                }
            case 31:
                equipment[commandQueue[5][bitPositionA]] = -1;
                return;
            case 32:
                slotIndex[commandQueue[5][bitPositionA]] = commandQueue[3][bitPositionA];
                slotQueue[commandQueue[5][bitPositionA]][50] = (byte) (lookupTable[offsets[108] + slotIndex[commandQueue[5][bitPositionA]] + 1] - lookupTable[offsets[108] + slotIndex[commandQueue[5][bitPositionA]]]);
                index = 0;
                while (index < slotQueue[commandQueue[5][bitPositionA]][50]) {
                    slotQueue[commandQueue[5][bitPositionA]][index] = dataTwo[lookupTable[offsets[107] + lookupTable[offsets[108] + slotIndex[commandQueue[5][bitPositionA]]] + index]];
                    index++;
                }
                return;
            case 34:
                player.victoryGroup = (byte) (commandQueue[3][bitPositionA] + player.groupBase);
                return;
            case 35:
                Board self = this;
                int slot = commandQueue[5][bitPositionA] < 3 && board.pendingEvent == 1 ? 51 : 1;
                while (true) {
                    self.index = slot;
                    if (index > (commandQueue[5][bitPositionA] < 3 && board.pendingEvent == 1 ? 100 : 50)) {
                        return;
                    }
                    if (cellData[4848 + index] == commandQueue[5][bitPositionA]) {
                        cellData[1919 + index] = 0;
                        cellData[1515 + index] = 0;
                        cellData[1111 + index] = 0;
                        cellData[707 + index] = cellData[404 + index];
                        cellData[4646 + index] = -1;
                        cellData[3535 + index] = commandQueue[1][bitPositionA];
                        cellData[3636 + index] = commandQueue[2][bitPositionA];
                        cellData[4545 + index] = 1;
                    }
                    self = this;
                    slot = self.index + 1;
                }
            default:
                return;
        }
    }

    // Script opcodes 33 and 36-40.
    private void runActionOps() {
        byte owner;
        switch (commandQueue[0][bitPositionA]) {
            case 33:
                if ((commandQueue[3][bitPositionA] & 255) <= 1) {
                    blockedFlags[commandQueue[5][bitPositionA]] = true;
                    if (commandQueue[3][bitPositionA] == 1) {
                        owner = commandQueue[5][bitPositionA];
                        for (int rect = 0; rect < areaRects[owner][40]; rect++) {
                            for (int col = areaRects[owner][rect << 2]; col < areaRects[owner][rect << 2] + areaRects[owner][(rect << 2) + 2]; col++) {
                                for (int row = areaRects[owner][(rect << 2) + 1]; row < areaRects[owner][(rect << 2) + 1] + areaRects[owner][(rect << 2) + 3]; row++) {
                                    if (board2[row][col] == 0) {
                                        board2[row][col] = board.pendingEvent == 1 ? (short) 1101 : (short) 1001;
                                        if (col > viewX && row > viewY && col < viewX + 6 && row < viewY + viewHeight) {
                                            player.code = 4;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                if ((commandQueue[3][bitPositionA] & 255) < 10) {
                    errorStateC = commandQueue[3][bitPositionA];
                    return;
                }
                if ((commandQueue[3][bitPositionA] & 255) < 20) {
                    baseStrength = (byte) (commandQueue[3][bitPositionA] + 1);
                    return;
                }
                if ((commandQueue[3][bitPositionA] & 255) < 29) {
                    applyLevelFlags(commandQueue[3][bitPositionA] & 255);
                    return;
                }
                if ((commandQueue[3][bitPositionA] & 255) < 30) {
                    fineGainA = 1;
                    return;
                }
                if ((commandQueue[3][bitPositionA] & 255) >= 30 && regions[commandQueue[5][bitPositionA]][40] > 0) {
                    index = 0;
                    while (index < (commandQueue[3][bitPositionA] & 255)) {
                        plantDecoy(commandQueue[5][bitPositionA]);
                        index++;
                    }
                }
                return;
            case 36:
                player.placeType = -1;
                player.markX = -1;
                player.pendingTarget = -1;
                player.cursorX = commandQueue[1][bitPositionA];
                player.cursorY = commandQueue[2][bitPositionA];
                player.centerOnCursor();
                if (fineGainF == 1 && player.stage == 2) {
                    fineGainF++;
                    fineGainCount = 0;
                    return;
                }
                return;
            case 37:
                bestValue = 0;
                packetFlagD = commandQueue[3][bitPositionA];
                packetFlagB = commandQueue[1][bitPositionA];
                colArg = commandQueue[2][bitPositionA];
                side = board.playerSlot;
                fieldI = 0;
                markRadius(packetFlagB, colArg, packetFlagD);
                fieldI = 1;
                markRadius(packetFlagB, colArg, packetFlagD);
                return;
            case 38:
                pendingRepeat = commandQueue[3][bitPositionA];
                return;
            case 39:
                if (player.hasFocus) {
                    player.messageGroup = (byte) (commandQueue[3][bitPositionA] + player.groupBase);
                    return;
                }
                return;
            case 40:
                boundMinX = commandQueue[1][bitPositionA];
                boundMinY = commandQueue[2][bitPositionA];
                boundMaxX = (byte) (commandQueue[1][bitPositionA] + commandQueue[3][bitPositionA]);
                boundMaxY = (byte) (commandQueue[2][bitPositionA] + commandQueue[3][bitPositionA]);
                fineGainF = 0;
                new StringBuffer().append("Destination ").append(boundMinX).append(" ").append(boundMinY).append(" ").append(boundMaxX).append(" ").append(boundMaxY).toString();
                return;
            default:
                return;
        }
    }

    final void applyLevelFlags(int levelId) {
        player.levelFlagsId = levelId;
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
                if (player.mode == 2) {
                    player.columnHeights[2] = 2;
                }
                player.columnHeights[5] = 1;
                return;
            case 23:
                appliedFlags |= 0x117e80L;
                appliedFlags |= 0x157e00000000L;
                if (player.mode == 2) {
                    player.columnHeights[2] = 4;
                }
                player.columnHeights[5] = 0;
            default:
                return;
        }
        player.columnHeights[2] = 0;
        player.columnHeights[5] = 2;
    }

    private void placeQueuedShips() {
        for (int side = 0; side < 3; side++) {
            if (slotIndex[side] >= 0 && active2[side] > 0 && board.score % (activated[side] ? player.difficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                long mask = 0;
                int j = 0;
                while (j < slotQueue[side][50]) {
                    int s = board.pendingEvent == 1 ? 51 : 1;
                    byte unit = slotQueue[side][j];
                    for (; s <= (board.pendingEvent == 1 ? 100 : 50); s++) {
                        if ((cellData[s + 5454] + 1 & 255) > 1 && cellData[s + 5656] == unit && cellData[s + 6666] == side && (mask & 1L << s - (board.pendingEvent == 1 ? 51 : 1)) == 0) {
                            mask |= 1L << s - (board.pendingEvent == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (s <= (board.pendingEvent == 1 ? 100 : 50)) {
                        j++;
                    } else {
                        // One placement attempt per pass for the first missing unit.
                        byte kind = lookupTable[offsets[109] + unit];
                        for (int attempt = 0; attempt < 20; attempt++) {
                            Board self = this;
                            int idx = (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][20];
                            byte bx = adaptiveCodebook[kind][side][idx << 2];
                            Board selfB = this;
                            int px = bx + (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][(idx << 2) + 2];
                            byte by = adaptiveCodebook[kind][side][(idx << 2) + 1];
                            Board selfC = this;
                            int py = by + (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][(idx << 2) + 3];
                            int free = 1;
                            for (int dx = px - 1; dx <= px + board.textBlocks[18][unit] && free != 0; dx++) {
                                for (int dy = py - 1; dy <= py + board.textBlocks[19][unit] && free != 0; dy++) {
                                    if (board2[dy][dx] != 0) {
                                        free = 0;
                                    }
                                }
                            }
                            if (free != 0) {
                                player.spawnUnit(unit, px, py, board.pendingEvent, side, false);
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
            if (blockedFlags[side] && active2[side] > 0 && board.score % 200 / 10 == side + 7) {
                buildBlocked[side] = false;
                for (int cell = board.pendingEvent == 1 ? 1 : 51; cell <= (board.pendingEvent == 1 ? 50 : 100) && !buildBlocked[side]; cell++) {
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
                                if (board2[row][col] == 0) {
                                    board2[row][col] = board.pendingEvent == 1 ? (short) 1101 : (short) 1001;
                                    if (col > viewX && row > viewY && col < viewX + 6 && row < viewY + viewHeight) {
                                        player.code = 4;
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
            if (regions[side][40] > 0 && active2[side] > 0 && board.score % 100 / 10 == side + 4 && !buildBlocked[side]) {
                plantDecoy(side);
            }
        }
    }

    private void plantDecoy(int side) {
        Board self = this;
        int pick = (rng.nextInt() & 65535) % regions[side][40];
        byte x0 = regions[side][pick << 2];
        Board selfB = this;
        int x = x0 + (rng.nextInt() & 65535) % regions[side][(pick << 2) + 2];
        byte y0 = regions[side][(pick << 2) + 1];
        Board selfC = this;
        int y = y0 + (rng.nextInt() & 65535) % regions[side][(pick << 2) + 3];
        if (board2[y][x] != 0) {
            return;
        }
        byte walls = 0;
        for (int dx = x - 1; dx <= x + 1; dx++) {
            for (int dy = y - 1; dy <= y + 1; dy++) {
                if (board2[dy][dx] >= 121 && board2[dy][dx] <= 123) {
                    walls++;
                }
            }
        }
        if (walls < 5) {
            short[] row = board2[y];
            Board selfD = this;
            row[x] = (short) (121 + (rng.nextInt() & 65535) % overflowCount);
        }
    }

    private void claimFreeBit() {
        if (board.score % 420 / 10 != 12) {
            return;
        }
        byte current = board.pendingEvent == 1 ? (byte) 51 : (byte) 1;
        while (true) {
            byte cell = current;
            if (current > (board.pendingEvent == 1 ? 100 : 50) || dirty) {
                return;
            }
            if ((cellData[cell + 5454] + 1 & 255) > 1 && (cellData[cell + 5656] == 4 || cellData[cell + 5656] == 12) && cellData[cell + 6868] < 0) {
                Board self = this;
                if (rng.nextInt() % 10 < 4 * (1 + player.difficulty)) {
                    dirty = true;
                    for (int bit = board.pendingEvent == 1 ? 24 : 0; bit < (board.pendingEvent == 1 ? 48 : 24); bit++) {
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
            if(this.columnBonuses[inf] <= this.board.score) {
                this.columnBonuses[inf] = this.board.score + 1500 * (4 - this.player.difficulty) / 4;
                for(int id = 0; id < 2; id++) {
                    if(this.equipped[id][inf] >= 0) {
                        for(byte j = this.board.pendingEvent == 1 ? (byte)51 : (byte)1; j <= (this.board.pendingEvent == 1 ? 100 : 50); j++) {
                            if((this.cellData[j + 5454] + 1 & 0xFF) > 1 && this.cellData[j + 6666] == inf && this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] % 3 > 0 && this.cellData[j + 6767] < 0) {
                                int t = this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] - 1;
                                if(id == t) {
                                    byte p = this.equipped[id][inf];
                                    this.cellData[j + 6767] = this.findFreeSlot(1);
                                    if(this.cellData[j + 6767] >= 0) {
                                        this.residualA[this.cellData[j + 6767]] = this.lookupTable[this.offsets[110 + (t << 1)] + this.lookupTable[this.offsets[111 + (t << 1)] + p / 3] + ((this.rng.nextInt() & 0xFFFF) % (this.lookupTable[this.offsets[111 + (t << 1)] + p / 3 + 1] - this.lookupTable[this.offsets[111 + (t << 1)] + p / 3]))];
                                        this.residualB[this.cellData[j + 6767]] = (byte)(this.lookupTable[this.offsets[114 + t] + p % 3] * (this.player.difficulty > 0 ? this.baseStrength : 10) / 10);
                                        this.historyBuf[this.cellData[j + 6767]] = j;
                                        new StringBuffer("Unit ORDER inf=").append(id).append(" set=").append(p).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3)]).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3) + 1]).append(" type=").append(this.residualA[this.cellData[j + 6767]]).toString();
                                    }
                                    if(this.patternRows[inf][8] > 0 && this.cellData[j + 6161] == this.cellData[j + 6363] + this.board.textBlocks[18][this.cellData[j + 5656]] - 1 && this.cellData[j + 6262] == this.cellData[j + 6464] + this.board.textBlocks[19][this.cellData[j + 5656]]) {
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
            if(this.equipment[i] >= 0 && this.bonusRows[i] <= this.board.score && this.board.score >= this.countArr[i] + 20) {
                int inf = i;
                int nb = 0;
                for(int j = this.board.pendingEvent == 1 ? 51 : 1; j <= (this.board.pendingEvent == 1 ? 100 : 50); j++) {
                    if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                        nb++;
                    }
                }

                if(nb != 0) {
                    this.countArr[inf] = this.board.score;
                    int nbGroup = nb / 12;
                    int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
                    int gr = 0;
                    int ir = 0;
                    for(int j = this.board.pendingEvent == 1 ? 51 : 1; j <= (this.board.pendingEvent == 1 ? 100 : 50); j++) {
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
                                if(this.countArr[inf] < this.board.score + tleft) {
                                    this.countArr[inf] = this.board.score + tleft;
                                }
                            }

                            ir = (ir + 1) % nbMax;
                        }
                    }
                }

                this.bonusRows[i] = this.board.score + this.equipment[i] * 200 + ((this.rng.nextInt() & 0xFFFF) % 200);
            }
        }

    }

    private void scheduleRoutesFor(int inf) {
        int nb = 0;

        for(int j = this.board.pendingEvent == 1 ? 51 : 1; j <= (this.board.pendingEvent == 1 ? 100 : 50); j++) {
            if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                ++nb;
            }
        }

        if(nb != 0) {
            this.countArr[inf] = this.board.score;
            int nbGroup = nb / 12;
            int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
            int gr = 0;
            int ir = 0;

            for(int j = this.board.pendingEvent == 1 ? 51 : 1; j <= (this.board.pendingEvent == 1 ? 100 : 50); j++) {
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
                        if(this.countArr[inf] < this.board.score + tleft) {
                            this.countArr[inf] = this.board.score + tleft;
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
        } else if(this.board2[y][x] != 0 && (this.board2[y][x] < 121 || this.board2[y][x] > 123)) {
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
                    this.cellData[b + 3030] = this.board.spawnCount;
                    this.cellData[b + 4848] = (byte)inf;
                    ++this.board.spawnCount;
                    this.cellData[b + 4949] = this.cellData[b + 5050] = 0;
                    this.cellData[b + 5151] = -1;
                    this.cellData[b + 2828] = (byte)(lvl << 7);
                    this.board2[y][x] = (short)b;
                    ++this.dTable[side][0];
                    this.linkCell(b);
                    return b;
                }
            }

            return -1;
        }
    }

    // Searches outward around (x0, y0) for the nearest free cell and stores it in accumG/accumH
    private void findFreeCell(int side, int x0, int y0) {
        byte d = 0;
        byte v = 1;
        byte[] n = new byte[2];

        while(d < 127) {
            ++d;

            for(byte b = 0; b < 2; ++b) {
                for(byte m = 0; m < d; ++m) {
                    n[b] = (byte)(n[b] + v);
                    if(x0 + n[0] >= 0 && x0 + n[0] < this.width && y0 + n[1] >= 0 && y0 + n[1] < this.height && (this.board2[y0 + n[1]][x0 + n[0]] == 0 || this.board2[y0 + n[1]][x0 + n[0]] >= 121 && this.board2[y0 + n[1]][x0 + n[0]] <= 123)) {
                        this.accumG = x0 + n[0];
                        this.accumH = y0 + n[1];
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
        if(this.board2[this.cellData[index + 101]][this.cellData[index + 0]] == index) {
            this.board2[this.cellData[index + 101]][this.cellData[index + 0]] = (short)this.cellData[index + 4949];
        }

        if((this.cellData[index + 2828] & 16) != 0 && this.board2[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] == 127) {
            this.board2[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] = (short)this.cellData[index + 5050];
        }

        --this.dTable[(index - 1) / 50][0];

        if(index > this.board.playerSlot * 50 && index <= (this.board.playerSlot + 1) * 50) {
            for(int f = 0; f <= 4; ++f) {
                if((this.cellData[index + 2929] & 1 << f) != 0) {
                    for(int i = 0; i < this.sTable[f][50]; ++i) {
                        if(this.sTable[f][i] == index) {
                            for(; i < this.sTable[f][50] - 1; ++i) {
                                this.sTable[f][i] = this.sTable[f][i + 1];
                            }

                            --this.sTable[f][50];
                            if(f > 0) {
                                this.player.commandIds[f - 1] = 0;
                                if(this.player.activeTool == f && this.sTable[f][50] <= 0) {
                                    this.player.activeTool = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            this.player.commandIds[4] = 0;
        }

        if(countLoss) {
            if((index - 1) / 50 == this.board.playerSlot) {
                ++this.dTable[this.board.playerSlot][7];
                this.dTable[this.board.playerSlot][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
                ++this.dTable[this.board.playerSlot ^ 1][5];
                this.dTable[this.board.playerSlot ^ 1][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
            } else {
                ++this.dTable[this.board.playerSlot][5];
                this.dTable[this.board.playerSlot][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
                ++this.dTable[this.board.playerSlot ^ 1][7];
                this.dTable[this.board.playerSlot ^ 1][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
            }

            this.dTable[(index - 1) / 50 ^ 1][4] += this.costTable2[this.indexTable[5] + this.cellData[index + 2323]] * this.baseCount[(index - 1) / 50 ^ 1] / 100;
            if(this.state == 0) {
                if((index - 1) / 50 != this.board.playerSlot && this.gainStateA == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 1;
                }

                if((index - 1) / 50 == this.board.playerSlot && this.gainStateB == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 2;
                }

                if((index - 1) / 50 == this.board.playerSlot && this.player.stage == 5 && (this.cellData[index + 2828] & 128) != 0) {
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

        for(int j = this.cellData[index + 6464]; j < this.cellData[index + 6464] + this.board.textBlocks[19][this.cellData[index + 5656]]; ++j) {
            for(int i = this.cellData[index + 6363]; i < this.cellData[index + 6363] + this.board.textBlocks[18][this.cellData[index + 5656]]; ++i) {
                this.board2[j][i] = 0;
            }
        }

        --this.dTable[(index - 1) / 50][1];
        this.recomputeSlotSums((index - 1) / 50);
        this.player.code = 4;
        if((index - 1) / 50 == this.board.pendingEvent && this.lookupTable[this.offsets[94] + this.cellData[index + 5656]] % 3 == 0) {
            --this.active2[this.cellData[index + 6666]];
        }

        if((index - 1) / 50 == this.board.playerSlot) {
            ++this.dTable[this.board.playerSlot][8];
            ++this.dTable[this.board.playerSlot ^ 1][6];
        } else {
            ++this.dTable[this.board.playerSlot][6];
            ++this.dTable[this.board.playerSlot ^ 1][8];
        }

        if(this.state == 0) {
            int i;
            if((index - 1) / 50 != this.board.playerSlot) {
                if(this.gainStateA == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 1;
                }

                if(this.gainStateA == 1) {
                    this.state = 1;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.state = 0;
                            break;
                        }
                    }
                }

                if(this.gainStateA > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.gainStateA - 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) <= 1) {
                            this.state = 1;
                            break;
                        }
                    }
                }
            }

            if((index - 1) / 50 == this.board.playerSlot) {
                if(this.gainStateB == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.state = 2;
                }

                if(this.gainStateB == 1) {
                    this.state = 2;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.state = 0;
                            break;
                        }
                    }
                }

                if(this.gainStateB > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.gainStateB - 50; ++i) {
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
		int index1st_tmp = 0;
		if (slot > 0) index1st_tmp = getTileCost(slot);
		byte target = cellData[1919+slot*101+cellIndex2];
		int index1st = (target > 0 ? 0 : 5252);
		int index2nd = (target > 0 ? 101 : 5353);
		int increment = (target > 0 ? 1616 : 5454);
		int distance = (target > 0 ? 3030 : 5858);
		int targetIndex = Math.abs(target);
		int slot_tmp = sampleDistance(cellData[0+cellIndex2], cellData[101+cellIndex2]) >> 3;
		boolean isDistance = slot_tmp <= attackTable[1][cellData[2323+cellIndex2]];
		int slot_tmp2 = countActive(slot);
		boolean inRange = slot_tmp2 <= attackTable[1][cellData[2323+cellIndex2]];
		if (slot == 0 && inRange)
		{
			if (targetIndex <= 100 && index1st == 0)
			{
				cellData[1717+cellIndex2] = cellData[index1st + targetIndex];
				cellData[1818+cellIndex2] = cellData[index2nd + targetIndex];
			}
			bestValue2 = attackTable[3][cellData[2323+cellIndex2]];
		}
		if (slot == 0 && inRange) bestScore = slot_tmp2;
		if (cellData[1919+cellIndex2] == 127 && slot > 0 && slot_tmp2 > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]])
		{
			cellData[2828+cellIndex2] &= ~(1 << (slot-1));
			cellData[1515+cellIndex2] = 0;
			cellData[1919+slot*101+cellIndex2] = cellData[1919+cellIndex2] = 0;
			return false;
		}
		if (targetIndex == 126 && (slot > 0 && slot_tmp2 > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]]
				|| board2[cellData[1818+cellIndex2]][cellData[1717+cellIndex2]] < 1001 || board2[cellData[1818+cellIndex2]][cellData[1717+cellIndex2]] > 1200)
				|| targetIndex <= 100 && (((((cellData[increment+targetIndex]+1) & 0xff) <= 1 || cellData[3131+slot*101+cellIndex2] != cellData[distance+targetIndex])
				&& (inRange || cellData[1515+cellIndex2] <= 0)) || isDistance && !inRange
				|| (slot > 0 || (0x1c000 & 1 << cellData[2323+cellIndex2]) != 0 || (cellData[2828+cellIndex2] & 0x40) != 0)
				&& (slot_tmp2 > (slot > 0 ? adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]] : attackTable[3][cellData[2323+cellIndex2]])
				|| slot_tmp2 <= ((65536 >> cellData[2323+cellIndex2]) & 1))
				|| slot > 0 && cellData[1414+cellIndex2] == 1 && !canUseTable(index1st_tmp, slot)))
		{
			if (slot > 0)
			{
				cellData[2828+cellIndex2] &= ~(1 << (slot-1));
			}
			else
			{
				cellData[1515+cellIndex2] = 0;
				cellData[1111+cellIndex2] = 0;
				cellData[1717+cellIndex2] = cellData[0+cellIndex2];
				cellData[1818+cellIndex2] = cellData[101+cellIndex2];
				bestScore = 0;
				bestValue2 = 0;
			}
			cellData[1919+slot*101+cellIndex2] = 0;
			return false;
		}
		if (slot != 0)
		{
			if ((cellData[2828+cellIndex2] & (1 << (slot-1))) == 0)
			{
				cellData[707+(slot-1)*101+cellIndex2] = (byte)index1st_tmp;
				if (cellData[404+(slot-1)*101+cellIndex2] == cellData[707+(slot-1)*101+cellIndex2]) cellData[2828+cellIndex2] |= 1 << (slot-1);
			}
			else
			{
				cellData[404+(slot-1)*101+cellIndex2] = cellData[707+(slot-1)*101+cellIndex2] = (byte)index1st_tmp;
				if (((0x403f & 1 << cellData[2323+cellIndex2]) != 0) && ((cellData[1414+cellIndex2] == 0) && (cellData[2323+cellIndex2] < 14)))
				{
					cellData[707+cellIndex2] = cellData[404+cellIndex2] = (byte)index1st_tmp;
				}
			}
		}
		return true;
	}

	private void updateSlot(byte attribute)
	{
		int increment, distance, abs, slot_tmp;
		increment = (cellData[5757+cellIndex2] > 0 ? 1616 : 5454);
		distance = (cellData[5757+cellIndex2] > 0 ? 3030 : 5858);
		abs = Math.abs(cellData[5757+cellIndex2]);
		if ((((int)cellData[increment + abs] + 1) & 0xff) <= 1 || cellData[5959+cellIndex2] != cellData[distance + abs])
		{
			cellData[5757+cellIndex2] = 0;
			return;
		}
		slot_tmp = currentCost();
		if (slot_tmp <= adjustedValues[1][attribute])
		{
			cellData[7070+cellIndex2] = (byte)getTileValue();
			return;
		}
		cellData[5757+cellIndex2] = 0;
	}

	private int countActive(int slot)
	{
		int xDelta, yDelta;
		byte target = cellData[1919+slot*101+cellIndex2];
		xDelta = ((slot == 0 || target > 100) ? (int)cellData[1717+cellIndex2] : ((target > 0) ? (int)cellData[target+0] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] != 3 ? (int)cellData[5252-target] : clamp((int) cellData[0+cellIndex2], (int) cellData[6363-target], cellData[6363-target]+board.textBlocks[18][cellData[5656-target]]-1)))) - (int)cellData[0+cellIndex2];
		yDelta = ((slot == 0 || target > 100) ? (int)cellData[1818+cellIndex2] : ((target > 0) ? (int)cellData[target+101] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] != 3 ? (int)cellData[5353-target] : clamp((int) cellData[101+cellIndex2], (int) cellData[6464-target], cellData[6464-target]+board.textBlocks[19][cellData[5656-target]]-1)))) - (int)cellData[101+cellIndex2];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}


	private int currentCost()
	{
		int index1;
		index1 = Math.abs(cellData[5757+cellIndex2]);
		int xDelta = (cellData[5757+cellIndex2] > 0 ? cellData[0 + index1] : cellData[5252-cellData[5757+cellIndex2]]);
		xDelta -=	(int)cellData[5252+cellIndex2];
		int yDelta = (cellData[5757+cellIndex2] > 0 ? cellData[101 + index1] : cellData[5353-cellData[5757+cellIndex2]]);
		yDelta -=	(int)cellData[5353+cellIndex2];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}

	private int getTileCost(int slot)
	{
		int index1st, tableValue;
		index1st = (cellData[1919+slot*101+cellIndex2] > 100 ? (int)cellData[1717+cellIndex2] : (cellData[1919+slot*101+cellIndex2] > 0 ? cellData[0+(int)cellData[1919+slot*101+cellIndex2]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] == 3 ? clamp((int) cellData[0+cellIndex2], (int) cellData[6363-(int)cellData[1919 + slot*101 + cellIndex2]], cellData[6363-(int)cellData[1919 + slot*101 + cellIndex2]]+board.textBlocks[18][cellData[5656-(int)cellData[1919 + slot*101 + cellIndex2]]]-1) : cellData[5252-(int)cellData[1919 + slot*101 + cellIndex2]])))-(int)cellData[0+cellIndex2];
		tableValue = (cellData[1919+slot*101+cellIndex2] > 100 ? (int)cellData[1818+cellIndex2] :  (cellData[1919+slot*101+cellIndex2] > 0 ? cellData[101+(int)cellData[1919+slot*101+cellIndex2]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] == 3? clamp((int) cellData[101+cellIndex2], (int) cellData[6464-(int)cellData[1919 + slot*101 + cellIndex2]], cellData[6464-(int)cellData[1919 + slot*101 + cellIndex2]]+board.textBlocks[19][cellData[5656-(int)cellData[1919 + slot*101 + cellIndex2]]]-1) : cellData[5353-(int)cellData[1919 + slot*101 + cellIndex2]])))-(int)cellData[101+cellIndex2];

		if (Math.abs(index1st) > 15 || Math.abs(tableValue) > 15) return 0;
		return lookupTable[offsets[4] + index1st + 31*(tableValue+15) + 15] & 7;
	}

	private int getTileValue()
	{
		int index1st, tableValue;
		index1st = (cellData[5757+cellIndex2] > 0 ? cellData[0+(int)cellData[5757+cellIndex2]] : cellData[5252-(int)cellData[5757+cellIndex2]]);
		index1st -= (int)cellData[5252+cellIndex2];
		tableValue = (cellData[5757+cellIndex2] > 0 ? cellData[101+(int)cellData[5757+cellIndex2]] : cellData[5353-(int)cellData[5757+cellIndex2]]);
		tableValue -= (int)cellData[5353+cellIndex2];
		if (Math.abs(index1st) > 15 || Math.abs(tableValue) > 15) return 0;
		return lookupTable[offsets[4] + index1st + 31*(tableValue+15) + 15] & 7;
	}

	
	private boolean canUseTable(int tableIndex, int slot)
	{
		int mi = Math.min(tableIndex, cellData[404+cellIndex2]);
		int ma = Math.max(tableIndex, cellData[404+cellIndex2]);
        int a = ma - mi;
        int b = mi+8 - ma;
		if (Math.min(a,b) <= lookupTable[offsets[40] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]])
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
		if (this.side == this.board.playerSlot)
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

		if (this.side == this.board.playerSlot && mmx < dTable[playerIndex][3]) player.commandIds[8] = 0;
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
			lpcHistory[0][1] /= 3;
			break;
		case 16:
			gainTableA[0] = 9;
			break;
		case 18:
			player.columnHeights[0]++;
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
			player.columnHeights[1]++;
			setFlag(6);
			break;
		case 42:
			player.columnHeights[3]++;
			overflowCount = 3;
			break;
		case 44:
			damageTable2[5] = 7;
			break;
		case 46:
			baseCount[1] = 30;
			break;
		case 47:
			player.range[1] = 25;
			break;
		case 45:
			baseLimit[1] = 120;
			break;
		case 43:
			damageTable2[4] = 7;
			break;
		case 41:
			player.columnHeights[3]++;
			overflowCount = 2;
			setFlag(42);
			break;
		case 40:
			gainTableA[1] = 9;
			break;
		case 17:
			board.sessionSlots[0] += 2;
			player.itemIconTable[15]++;
			player.codes[0] = 20;
			dataTwo[15] = 20;
			break;
		case 21:
			baseLimit[0] = 120;
			break;
		case 22:
			baseCount[0] = 30;
			break;
		case 23:
			player.range[0] = 25;
			break;
		case 24:
			attackTable[2][0] += 1;
			attackTable[2][2] += 1;
			attackTable[2][4] += 1;
			attackTable[2][14] += 1;
			break;
		case 25:
			lpcHistory[1][1] /= 3;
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
			lpcHistory[1][0] /= 3;
			break;
		case 39:
			gainTableB[1] = 8;
			recomputeSlotSums(1);
			break;
		case 19:
			damageTable2[1] = 7;
			break;
		case 37:
			player.columnHeights[5]++;
			setFlag(38);
			break;
		case 36:
			lookupTable[offsets[52] + 10] = 15;
			break;
		case 13:
			player.columnHeights[2]++;
			setFlag(14);
			break;
		case 39-24:
			gainTableB[0] = 8;
			recomputeSlotSums(0);
			break;
		case 20:
			damageTable2[2] = 7;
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
			lpcHistory[0][0] /= 3;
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
			player.columnHeights[4]++;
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
			dataOne[5] = 11;
			for (int i = 1; i <= 100; i++)
			{
				if (cellData[i+2323] == 17) cellData[i+2323] = 11;
			}
			player.enemyTable[5]++;
			for (int i = offsets[118]; i < offsets[119]; i++)
			{
				if (lookupTable[i] == 17) lookupTable[i] = 11;
			}
			break;
		case 6:
			dataOne[3] = 7;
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
		this.board.hashCounter = (byte) (this.board.hashCounter+1&63);
		return string.charAt(position) << (position%24);
	}
  private void relaxCell(int i, int lst, boolean propagate) {
    if (this.attackTable[3][this.cellData[i + 2323]] <= 0) {
      if (lst == 0 && propagate)
        searchFrom(this.cellData[i + 0], this.cellData[i + 101], this.attackTable[1][this.cellData[i + 2323]], (i - 1) / 50); 
      return;
    } 
    if (lst > 0 && this.cellData[1919 + lst * 101 + i] != this.accumAc)
      this.cellData[i + 2828] = (byte)(this.cellData[i + 2828] & (1 << lst - 1 ^ 0xFFFFFFFF)); 
    this.cellData[1919 + lst * 101 + i] = (byte)this.accumAc;
    if (this.accumAc <= 100)
      this.cellData[3131 + lst * 101 + i] = (this.accumAc > 0) ? this.cellData[3030 + this.accumAc] : this.cellData[5858 - this.accumAc]; 
    if (lst == 0) {
      this.cellData[i + 1717] = (byte)this.accumAa;
      this.cellData[i + 1818] = (byte)this.accumAb;
      this.cellData[i + 1111] = 0;
      this.cellData[i + 707] = this.cellData[i + 404];
      if (i == this.cellIndex2) {
        this.bestValue2 = (this.cellData[1919 + this.cellIndex2] != 0) ? this.attackTable[3][this.cellData[2323 + this.cellIndex2]] : 0;
        this.bestScore = countActive(0);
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
    if (this.attackTable[3][this.cellData[2323 + this.cellIndex2]] <= 0)
      return; 
    for (this.accumAd = 0; this.accumAd < 4; this.accumAd++) {
      if ((this.accumAd != 0 || (this.cellData[1515 + this.cellIndex2] <= 0 && (this.cellData[1919 + this.cellIndex2] <= 0 || this.cellData[1919 + this.cellIndex2] > 100 || this.bestScore > this.bestValue2))) && (this.accumAd <= 0 || (this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1] != -1 && (this.cellData[1919 + this.cellIndex2] == 0 || this.cellData[1919 + this.cellIndex2] != this.cellData[1919 + this.accumAd * 101 + this.cellIndex2]) && (this.cellData[1919 + this.cellIndex2] != 0 || this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] <= 0)))) {
        if (this.accumAd > 0 && this.cellData[1919 + this.cellIndex2] != 0 && this.cellData[1919 + this.cellIndex2] <= 100 && this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] > 100) {
          this.cellData[2828 + this.cellIndex2] = (byte)(this.cellData[2828 + this.cellIndex2] & (1 << this.accumAd - 1 ^ 0xFFFFFFFF));
          this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] = 0;
        } 
        if (this.accumAd <= 0 || this.cellData[1919 + this.cellIndex2] == 0 || this.bestScore > this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1]] || (this.cellData[1414 + this.cellIndex2] != 0 && !canUseTable(getTileCost(0), this.accumAd))) {
          int sense = 4;
          if (this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] != 0 && this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] <= 100)
            sense = 2; 
          int param = (this.accumAd == 0 && (0x1C000 & 1 << this.cellData[2323 + this.cellIndex2]) == 0 && (this.cellData[2828 + this.cellIndex2] & 0x40) == 0) ? Math.max(this.attackTable[1][this.cellData[2323 + this.cellIndex2]], this.attackTable[3][this.cellData[2323 + this.cellIndex2]]) : ((this.accumAd > 0) ? this.adjustedValues[1][this.lookupTable[this.offsets[34] + this.cellData[2323 + this.cellIndex2] * 3 + this.accumAd - 1]] : this.attackTable[3][this.cellData[2323 + this.cellIndex2]]);
          computeBounds(this.cellData[0 + this.cellIndex2], this.cellData[101 + this.cellIndex2], param);
          for (this.accumI = this.side ^ 0x1; this.accumI < sense; this.accumI += 2) {
            this.outputCount = this.accumI;
            if (scanRegion(this.cellData[0 + this.cellIndex2], this.cellData[101 + this.cellIndex2], 0, param, this.attackTable[3][this.cellData[2323 + this.cellIndex2]])) {
              relaxCell(this.cellIndex2, this.accumAd, true);
              break;
            } 
          } 
        } else {
          if (this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] != this.cellData[1919 + this.cellIndex2])
            this.cellData[2828 + this.cellIndex2] = (byte)(this.cellData[2828 + this.cellIndex2] & (1 << this.accumAd - 1 ^ 0xFFFFFFFF)); 
          this.cellData[1919 + this.accumAd * 101 + this.cellIndex2] = this.cellData[1919 + this.cellIndex2];
          this.cellData[3131 + this.accumAd * 101 + this.cellIndex2] = this.cellData[3131 + this.cellIndex2];
        } 
      } 
    } 
  }
  
  private void searchTarget(byte kind) {
    byte param = this.adjustedValues[1][kind];
    computeBounds(this.cellData[5252 + this.cellIndex2], this.cellData[5353 + this.cellIndex2], param);
    for (this.accumI = this.side ^ 0x1; this.accumI < 4; this.accumI += 2) {
      this.outputCount = this.accumI;
      if (scanRegion(this.cellData[5252 + this.cellIndex2], this.cellData[5353 + this.cellIndex2], -1, param, 0)) {
        this.cellData[5757 + this.cellIndex2] = (byte)this.accumAc;
        this.cellData[5959 + this.cellIndex2] = (this.accumAc > 0) ? this.cellData[3030 + this.accumAc] : this.cellData[5858 - this.accumAc];
        this.cellData[7070 + this.cellIndex2] = (byte)getTileValue();
        break;
      } 
    } 
  }
  
  private void searchFrom(byte x, byte y, int radius, int group) {
    computeBounds(x, y, radius);
    this.outputCount = group;
    scanRegion(x, y, 1, radius, 0);
  }
  
  // Bucket range (16 units per bucket) covered by a square of the given radius.
  final void computeBounds(byte x, byte y, int radius) {
    this.accumO = 127;
    this.accumU = clamp(x - radius >> 4, 0, 7);
    this.accumV = clamp(x + radius >> 4, 0, 7);
    this.accumW = clamp(y - radius >> 4, 0, 7);
    this.accumX = clamp(y + radius >> 4, 0, 7);
  }
  
  final boolean scanRegion(byte x, byte y, int action, int range, int reach) {
    int i = (this.outputCount < 2) ? 0 : 5252;
    int j = (this.outputCount < 2) ? 101 : 5353;
    int k = (this.outputCount < 2) ? 1616 : 5454;
    byte bestPriority = -1;
    if (action != 1)
      this.accumAc = 0; 
    for (this.accumJ = this.accumU; this.accumJ <= this.accumV; this.accumJ++) {
      for (this.accumK = this.accumW; this.accumK <= this.accumX; this.accumK++) {
        for (this.accumL = this.headIndex[this.outputCount][this.accumK][this.accumJ]; this.accumL >= 0; this.accumL = this.nextIndex[this.outputCount][this.accumL]) {
          this.accumM = this.accumL + this.lookupTable[this.offsets[10] + this.outputCount];
          this.accumQ = (this.outputCount >= 2) ? clamp(x, this.cellData[6363 + this.accumM], this.cellData[6363 + this.accumM] + this.board.textBlocks[18][this.cellData[5656 + this.accumM]] - 1) : this.cellData[i + this.accumM];
          this.accumR = (this.outputCount >= 2) ? clamp(y, this.cellData[6464 + this.accumM], this.cellData[6464 + this.accumM] + this.board.textBlocks[19][this.cellData[5656 + this.accumM]] - 1) : this.cellData[j + this.accumM];
          int objSide;
          if ((
            this.board.graphicsQuality >= 2 || (
            objSide = ((action == 1) ? (this.outputCount & 0x1) : ((this.outputCount & 0x1) ^ 0x1))) == this.board.pendingEvent || (this.board.pixelCache[objSide][1][this.accumQ >> 5][this.accumR] >> (this.accumQ & 0x1F) & 0x1) != 0) && (this.board.graphicsQuality != 2 || (this.board.sightPlane[this.accumQ >> 5][this.accumR] >> (this.accumQ & 0x1F) & 0x1) != 0)) {
            this.accumS = this.accumQ - x;
            this.accumT = this.accumR - y;
            this.accumP = (this.lookupTable[this.offsets[4] + ((this.accumT >= -15 && this.accumT <= 15) ? (15 + this.accumT) : 0) * 31 + ((this.accumS >= -15 && this.accumS <= 15) ? (15 + this.accumS) : 0)] & 0xFF) >> 3;
            if (action <= 0) {
              if ((this.cellData[k + this.accumM] + 1 & 0xFF) <= 1 || this.accumP > range)
                continue; 
              if (action >= 0 && this.accumAd != 0 && this.cellData[1414 + this.cellIndex2] != 0 && !canUseTable(this.lookupTable[this.offsets[4] + (15 + this.accumT) * 31 + 15 + this.accumS] & 0x7, this.accumAd))
                continue; 
              this.accumP = (this.accumP + range - 1) % (range + 1);
              byte priority = (this.outputCount < 2) ? this.lookupTable[this.offsets[42] + this.cellData[2323 + this.accumM]] : ((this.lookupTable[this.offsets[60] + this.cellData[5656 + this.accumM]] >= 0) ? (byte)1 : (byte)0);
              if (priority > bestPriority || (this.accumP < this.accumO && priority == bestPriority)) {
                this.accumO = this.accumP;
                bestPriority = priority;
                this.accumAa = (this.outputCount >= 2 && reach > 1) ? this.cellData[i + this.accumM] : this.accumQ;
                this.accumAb = (this.outputCount >= 2 && reach > 1) ? this.cellData[j + this.accumM] : this.accumR;
                this.accumAc = this.accumM * (1 - (this.outputCount & 0xFE));
              } 
              continue;
            } 
            if (action == 1) {
              if (this.accumP <= range && this.cellData[1515 + this.accumM] <= 0 && this.cellData[1919 + this.accumM] == 0 && (this.cellData[2929 + this.accumM] & 0x60) == 0)
                relaxCell(this.accumM, 0, false); 
              continue;
            } 
            if (this.accumP > range)
              continue; 
            this.accumAc += this.cellData[1616 + this.accumM];
            if (this.accumAc >= action)
              return true; 
          } 
        } 
      } 
    } 
    if (action <= 1 && this.accumO < 127)
      return true; 
    return false;
  }
  
  final void refreshState() {
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.board.pixelCache[this.side][1][i][k] = 0; 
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
          markRadius(this.cellData[j + 5252], this.cellData[j + 5353], this.costTable3[this.cellData[j + 5656]]);
        } else {
          markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.board.textBlocks[18][this.cellData[j + 5656]], this.board.textBlocks[19][this.cellData[j + 5656]]);
        } 
      } 
    } 
    for (int j = (this.side ^ 0x1) * 50; j <= ((this.side ^ 0x1) + 1) * 50; j++) {
      if (this.cellData[j + 5454] != 0 && this.cellData[j + 5757] != 0)
        markRows(this.cellData[j + 6363], this.cellData[j + 6464], this.board.textBlocks[18][this.cellData[j + 5656]], this.board.textBlocks[19][this.cellData[j + 5656]]); 
    } 
    if (this.bestValue >= 0) {
      markRadius(this.packetFlagB, this.colArg, this.packetFlagD);
      this.bestValue = (byte)(this.bestValue + 1);
      if (this.bestValue >= 13)
        this.bestValue = -1; 
    } 
    for (int i = 0; i < 4; i++) {
      for (int k = 0; k < 128; k++)
        this.board.pixelCache[this.side][0][i][k] |= this.board.pixelCache[this.side][1][i][k]; 
    } 
  }
  
  final void markRadius(int i, int n, int th) {
    for (this.accumAe = 0; this.accumAe <= th << 1; this.accumAe++) {
      if (n - th + this.accumAe < 0)
        continue; 
      if (n - th + this.accumAe >= this.height)
        return; 
      this.accumAh = Math.min(this.lookupTable[this.offsets[6] + 15 - th + this.accumAe] - this.lookupTable[this.offsets[7] + th], (th << 1) + 1);
      markSpan(i - (this.accumAh >> 1), n - th + this.accumAe, this.accumAh);
    } 
  }
  
  private void markRows(int i, int n, int w, int r) {
    for (this.accumAe = 0; this.accumAe < r; this.accumAe++) {
      if (n + this.accumAe < 0)
        continue; 
      if (n + this.accumAe >= this.height)
        return; 
      markSpan(i, n + this.accumAe, w);
    } 
  }
  
  // Sets w bits starting at column i in row n, split across four 32-bit words.
  private void markSpan(int i, int n, int w) {
    int region = (1 << w) - 1;
    for (this.accumAf = 0; this.accumAf < 4; this.accumAf++) {
      this.accumAg = 0;
      if (i >= this.accumAf << 5) {
        if (i < this.accumAf + 1 << 5)
          this.accumAg = region << i - (this.accumAf << 5); 
      } else if (i + w >= this.accumAf << 5) {
        this.accumAg = region >> (this.accumAf << 5) - i;
      } 
      if (this.accumAg != 0) {
        if (this.board.graphicsQuality < 2) {
          this.board.pixelCache[this.side][this.fieldI][this.accumAf][n] |= this.accumAg;
          continue;
        } 
        this.board.sightPlane[this.accumAf][n] |= this.accumAg;
      } 
    } 
  }
  
  final short getTableEntry(int idx, int chan) {
    return this.lspCodebookA[idx][chan];
  }
  
  final short getRangeBound(int idx) {
    return this.costTable[idx];
  }
  
  static void init() {}

    // Per-unit logic: picking the next slot, advancing animation and motion, stepping paths,
    // updating direction, resetting a unit, and adding entries.
    private void pickNextSlot() {
        byte sb2 = this.cellData[6767 + this.cellIndex2];
        if (this.cellData[6868 + this.cellIndex2] >= 0) {
            byte b3;
            for (b3 = this.cellData[6767 + this.cellIndex2];
                    b3 < 10 * 6 && this.historyBuf[b3] == this.cellIndex2; b3++) {
                if (this.residualA[b3] == this.cellData[6868 + this.cellIndex2]) {
                    sb2 = b3;
                    break;
                }
            }
            if (b3 < 10 * 6
                    && this.historyBuf[b3] == this.cellIndex2
                    && (++sb2 >= 10 * 6 || this.historyBuf[sb2] != this.cellIndex2)) {
                sb2 = this.cellData[6767 + this.cellIndex2];
            }
        }
        if (this.residualB[sb2] == 0) {
            // Search the unit's slot run, wrapping to its start, for one with stock left.
            int i3 = sb2 + 1;
            while (i3 != sb2) {
                if (i3 < 10 * 6 && this.historyBuf[i3] == this.cellIndex2) {
                    if (this.residualB[i3] <= 0) {
                        i3++;
                        continue;
                    }
                } else {
                    i3 = this.cellData[6767 + this.cellIndex2];
                    if (this.residualB[i3] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (i3 == sb2) {
                sb2 = -1;
            } else {
                sb2 = (byte) i3;
            }
        }
        if (sb2 == -1) {
            this.index = this.cellData[6767 + this.cellIndex2];
            while (this.index < 10 * 6 && this.historyBuf[this.index] == this.cellIndex2) {
                this.historyBuf[this.index++] = 0;
            }
            this.cellData[6868 + this.cellIndex2] = -1;
            this.cellData[6767 + this.cellIndex2] = -1;
            return;
        }
        this.cellData[6868 + this.cellIndex2] = this.residualA[sb2];
        byte b = this.lookupTable[this.offsets[94]
                + this.cellData[5656 + this.cellIndex2]];
        b = this.lookupTable[this.offsets[95 + 2 * b]
                + (this.lookupTable[this.offsets[96 + 2 * b]
                + this.player.columnHeights[b]]
                + this.cellData[6868 + this.cellIndex2])];
        int i4 = this.indexTable[5] + this.dataOne[b];
        short s = this.costTable2[i4];
        int i2 = s * this.limitB[this.side] / 10;
        if (this.dTable[this.side][0] >= 50
                || this.side != this.board.playerSlot
                && this.dTable[this.side][4] < i2) {
            this.cellData[6868 + this.cellIndex2] = -1;
        } else {
            if (this.side != this.board.playerSlot) {
                this.dTable[this.side][4] = (short) (this.dTable[this.side][4] - i2);
            }
            this.residualB[sb2] = (byte) (this.residualB[sb2] - 1);
            if (this.player.currentState == 135
                    && -this.player.cursorOffset == this.cellIndex2) {
                this.player.itemCounts[this.residualA[sb2]] = (byte) Math
                        .max(this.player.itemCounts[this
                                .residualA[sb2]] - 1, 0);
            }
        }
        this.cellData[6565 + this.cellIndex2] = 0;
    }

    private void advanceAnimation() {
        int i2 = this.cellData[1414 + this.cellIndex2] >= 10
                ? 231 + this.cellData[1414 + this.cellIndex2] - 10
                : this.lspCodebookA[this.cellData[2323 + this.cellIndex2]][this.cellData[1414
                + this.cellIndex2]]
                + ((0xf & 1 << this.cellData[2323 + this.cellIndex2]) != 0
                && this.cellData[1414
                + this.cellIndex2] == 0
                && (this.cellData[2828 + this.cellIndex2] & 7) != 0 ? 8 : 0);
        if (this.cellData[1313 + this.cellIndex2] < this.board.textOffsets[12][i2] - this.board.textOffsets[11][i2]) {
            this.cellData[1313 + this.cellIndex2] = (byte) (this.cellData[1313 + this.cellIndex2]
                    + 1);
        } else {
            this.cellData[1313 + this.cellIndex2] = 0;
            if (this.cellData[1616 + this.cellIndex2] <= 0) {
                removeUnit(this.cellIndex2, true);
            } else if (this.cellData[1414 + this.cellIndex2] == 3) {
                this.cellData[2323 + this.cellIndex2] = this.lookupTable[this.offsets[52]
                        + this.cellData[2323 + this.cellIndex2]];
                this.cellData[2929 + this.cellIndex2] = (byte) (this.cellData[2929
                        + this.cellIndex2] & 159);
                this.cellData[1414 + this.cellIndex2] = 0;
                if ((1 << this.cellData[2323 + this.cellIndex2] & 16447) != 0
                        && (1 << this.cellData[2323 + this.cellIndex2] & 114688) != 0) {
                    this.cellData[505 + this.cellIndex2] = this.cellData[808
                            + this.cellIndex2] = this.cellData[404
                            + this.cellIndex2];
                    this.cellData[707 + this.cellIndex2] = 0;
                    this.cellData[404 + this.cellIndex2] = 0;
                }
            }
        }
    }

    private void updateMotion() {
        int i2 = this.cellData[404 + this.cellIndex2] & 1;
        byte b = this.attackTable[0][this.cellData[2323 + this.cellIndex2]];
        this.cellData[1212 + this.cellIndex2] = (byte) ((this.cellData[1212
                + this.cellIndex2]
                + 1)
                % this.lookupTable[this.offsets[23 + i2] + b]);
        this.cellData[202 + this.cellIndex2] = (byte) this.lookupTable[this.offsets[17
                + i2]
                + this.lookupTable[this.offsets[20
                + 2 * i2] + b]
                + (this.lookupTable[this.offsets[23 + i2] + b]
                + this.cellData[1212 + this.cellIndex2] * this.lookupTable[this.offsets[1]
                + this.cellData[404 + this.cellIndex2]])
                % this.lookupTable[this.offsets[23 + i2] + b]];
        this.cellData[303 + this.cellIndex2] = (byte) this.lookupTable[this.offsets[19
                + 2 * i2]
                + this.lookupTable[this.offsets[20
                + 2 * i2] + b]
                + (this.lookupTable[this.offsets[23 + i2] + b]
                + this.cellData[1212 + this.cellIndex2] * this.lookupTable[this.offsets[1]
                + 8 + this.cellData[404 + this.cellIndex2]])
                % this.lookupTable[this.offsets[23 + i2] + b]];
        if (this.cellData[1212 + this.cellIndex2] == (this.lookupTable[this.offsets[23 + i2] + b] + 1) / 2) {
            if ((this.lookupTable[this.offsets[23 + i2] + b] & 1) == 0) {
                if (this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]] < 0) {
                    this.cellData[202 + this.cellIndex2] = (byte) (this.cellData[202 + this.cellIndex2] + 30);
                }
                if (this.lookupTable[this.offsets[1] + 8 + this.cellData[404 + this.cellIndex2]] < 0) {
                    this.cellData[303 + this.cellIndex2] = (byte) (this.cellData[303 + this.cellIndex2] + 20);
                }
            }
            // True when the step stays within the same 16x16 block.
            boolean bl = this.cellData[0 + this.cellIndex2]
                    >> 4 == (this.cellData[0 + this.cellIndex2]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]]) >> 4
                    && this.cellData[101 + this.cellIndex2]
                    >> 4 == (this.cellData[101
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.cellIndex2]]) >> 4;
            this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]] = (short) ((this.cellData[2828 + this.cellIndex2] & 8) == 0
                    ? this.cellData[4949 + this.cellIndex2] : Byte.MAX_VALUE);
            this.cellData[4949 + this.cellIndex2] = this.cellData[5050 + this.cellIndex2];
            if (!bl) {
                unlinkCell(this.cellIndex2);
            }
            this.cellData[0 + this.cellIndex2] = (byte) (this.cellData[0
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]]);
            this.cellData[101 + this.cellIndex2] = (byte) (this.cellData[101
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.cellIndex2]]);
            if (!bl) {
                linkCell(this.cellIndex2);
            }
            int i3;
            if ((i3 = this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]]) > (this.side ^ 1) * 50
                    && i3 <= ((this.side ^ 1) + 1) * 50
                    && (1 << this.cellData[i3 + 2323] & 16447) != 0
                    && (this.cellData[i3 + 2828] & 8) != 0) {
                damageUnit((byte) i3, this.cellData[i3
                        + 1616], 4);
            }
            this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]] = (byte) this.cellIndex2;
            this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                    + this.cellIndex2]
                    & 231);
            if (this.board.graphicsQuality == 2
                    && this.side == this.board.playerSlot) {
                markRadius(this.cellData[0 + this.cellIndex2],
                        this.cellData[101 + this.cellIndex2],
                        this.attackTable[1][this.cellData[2323 + this.cellIndex2]]);
            }
        }
        if (this.side == 0
                && this.cellData[1212 + this.cellIndex2] == 0
                && this.cellData[4949 + this.cellIndex2] >= 121
                && this.cellData[4949 + this.cellIndex2] <= 123
                && (this.cellData[4949
                + this.cellIndex2] != 123 || (1 << this.cellData[2323 + this.cellIndex2] & 16447) == 0)) {
            this.turnIndex = this.cellData[4949 + this.cellIndex2] - 121;
        }
    }

    private void evaluateMove(short s) {
        int i3;
        if ((i3 = this.cellData[1919 + this.cellIndex2] != 0 ? 1 : 0) == 0) {
            for (int i2 = this.cellData[1010 + this.cellIndex2]; i2 < this.cellData[1111 + this.cellIndex2]; i2+=1) {
                if (this.board2[this.neighbourCoords[1][this.cellIndex2][i2]][this.neighbourCoords[0][this.cellIndex2][i2]] == 0
                        || evaluateCell(this.neighbourCoords[0][this.cellIndex2][i2], this.neighbourCoords[1][this.cellIndex2][i2]) == 0) {
                    i3 = 1;
                    break;
                }
            }
        }
        if (i3 == 0) {
            i3 = countActive(0) > 80 / 15 ? 1 : 0;
        }
        if (i3 != 0
                && s > this.side * 50
                && s <= (this.side + 1) * 50
                && getCost(s)) {
            if (this.cellData[1515 + this.cellIndex2] < 5 && this.cellData[1515 + this.cellIndex2] > -5) {
                this.cellData[1515 + this.cellIndex2] = (byte) (this.cellData[1515
                        + this.cellIndex2]
                        + (this.cellData[1515 + this.cellIndex2] > 0 ? 1 : -1));
                this.cellData[1313 + this.cellIndex2] = 0;
                return;
            }
            this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                    + this.cellIndex2] | 32);
            this.cellData[1515 + this.cellIndex2] = (byte) (this.cellData[1515
                    + this.cellIndex2] > 0 ? 1 : 0);
        }
        if (i3 != 0) {
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2];
            applyEval(this.cellData[101 + this.cellIndex2],
                    this.cellData[0 + this.cellIndex2],
                    this.cellData[1818 + this.cellIndex2],
                    this.cellData[1717 + this.cellIndex2]);
        } else {
            this.cellData[1515 + this.cellIndex2] = 0;
            this.cellData[1717 + this.cellIndex2] = this.cellData[0 + this.cellIndex2];
            this.cellData[1818 + this.cellIndex2] = this.cellData[101 + this.cellIndex2];
            this.cellData[1919 + this.cellIndex2] = 0;
        }
    }

    private void stepPath() {
        if (this.cellData[4646 + this.cellIndex2] >= 0) {
            int i2 = this.cellData[3535 + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)] - this.cellData[0 + this.cellIndex2];
            int i3 = this.cellData[3636 + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)] - this.cellData[101 + this.cellIndex2];
            if (i2 <= 15
                    && i3 <= 15
                    && i2 >= -15
                    && i3 >= -15
                    && (this.lookupTable[this.offsets[4] + 31 * (i3 + 15) + i2 + 15] & 255) >> 3 <= 5
                    && (this.fineGainA == 0
                    || this.side != this.board.playerSlot
                    || this.cellData[4646
                    + this.cellIndex2] != this.cellData[4545
                    + this.cellIndex2] - 3
                    || this.countArr[this.cellData[4848
                    + this.cellIndex2]] <= this.board.score)) {
                this.cellData[4646 + this.cellIndex2] = (byte) (this.cellData[4646
                        + this.cellIndex2]
                        + 1);
            }
        } else {
            this.cellData[4646 + this.cellIndex2] = (byte) (this.cellData[4646
                    + this.cellIndex2]
                    + 1);
        }
        if (this.cellData[4646 + this.cellIndex2] >= this.cellData[4545 + this.cellIndex2]) {
            this.cellData[4545 + this.cellIndex2] = 0;
        } else if (this.cellData[1717 + this.cellIndex2] != this.cellData[3535 + this.cellIndex2
                + 2 * (this.cellData[4646 + this.cellIndex2]
                * 101)]
                || this.cellData[1818 + this.cellIndex2] != this.cellData[3636 + this.cellIndex2
                + 2 * (this.cellData[4646
                + this.cellIndex2]
                * 101)]) {
            this.cellData[1717 + this.cellIndex2] = (byte) clamp(this.cellData[3535
                    + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)], 0, this.width - 1);
            this.cellData[1818 + this.cellIndex2] = (byte) clamp(this.cellData[3636
                    + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)], 0, this.height - 1);
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2];
            this.cellData[1111 + this.cellIndex2] = 0;
            this.cellData[1919 + this.cellIndex2] = 0;
            this.cellData[1515 + this.cellIndex2] = (byte) (this.player.stage == 3
                    && this.cellData[4848 + this.cellIndex2] > 0 ? 1 : 0);
        }
    }

    private void updateDirection(int i2) {
        if (this.lookupTable[this.offsets[32] + this.cellData[2323 + this.cellIndex2] * 3
                + i2] <= 0) {
            this.cellData[404 + this.cellIndex2 + i2 * 101] = this.cellData[707
                    + this.cellIndex2 + i2 * 101];
        } else if ((this.board.score + this.cellIndex2) % this.lookupTable[this.offsets[32] + this.cellData[2323
                + this.cellIndex2] * 3 + i2] == 0) {
            this.cellData[404 + this.cellIndex2 + i2 * 101] = (byte) (this.cellData[404 + this.cellIndex2 + i2 * 101]
                    + this.lookupTable[this.offsets[33] + 7 + this.cellData[707 + this.cellIndex2 + i2 * 101]
                    - this.cellData[404 + this.cellIndex2 + i2 * 101]] & 7);
        }
        if (i2 > 0
                && (1 << this.cellData[2323 + this.cellIndex2] & 16447) != 0
                && this.cellData[1414 + this.cellIndex2] == 0
                && this.cellData[2323 + this.cellIndex2] < 14) {
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2] = this.cellData[404
                    + this.cellIndex2 + i2 * 101];
        }
    }

    private void handleEscape(boolean bl) {
        if (bl) {
            this.cellData[1717 + this.cellIndex2] = this.cellData[0 + this.cellIndex2];
            this.cellData[1818 + this.cellIndex2] = this.cellData[101 + this.cellIndex2];
            this.cellData[1919 + this.cellIndex2] = 0;
            this.cellData[4545 + this.cellIndex2] = 0;
        }
        this.cellData[2020 + this.cellIndex2] = this.cellData[2121 + this.cellIndex2] =
                this.cellData[2222 + this.cellIndex2] = 0;
        this.cellData[1111 + this.cellIndex2] = 0;
        this.cellData[1515 + this.cellIndex2] = 0;
        this.cellData[1414 + this.cellIndex2] = 0;
        this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                + this.cellIndex2]
                & 248);
        this.cellData[2929 + this.cellIndex2] = (byte) (this.cellData[2929 + this.cellIndex2] | 64);
        if ((1 << this.cellData[2323 + this.cellIndex2] & 16447) == 0) {
            this.cellData[707 + this.cellIndex2] = 0;
        }
    }

    // Appends an entry to the 400-slot ring buffer that starts at curPos.
    private void addEntry(int i3, int i4, int i5, int i6, int i7, int i8, int i9, byte b, int i10,
                          int i11) {
        if (i7 > 100 || b == (i7 > 0 ? this.cellData[i7 + 3030] : this.cellData[5858 - i7])) {
            int i12 = (this.curPos + this.bestScore2) % 400;
            int i14 = (i7 > 0 ? i7 > 100 ? this.cellData[i8 + 1717] : this.cellData[i7 + 0]
                    : this.cellData[5252 - i7]) - i3;
            int i15 = (i7 > 0 ? i7 > 100 ? this.cellData[i8 + 1818] : this.cellData[i7 + 101]
                    : this.cellData[5353 - i7]) - i4;
            if ((1 << this.cellData[i8 + 2323] & 65536) != 0) {
                if (Math.abs(i14) <= 1 && Math.abs(i15) <= 1) {
                    i14 <<= 1;
                    i15 <<= 1;
                }
                if (i14 == 0 && i15 == 0) {
                    i14 = 2;
                }
            }
            if (this.board.fullRedraw) {
                this.cellLimit[i12] = (byte) ((this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(i15)
                        + Math.abs(i14)] << 1) / this.lookupTable[this.offsets[38] + i9]);
            } else {
                this.cellLimit[i12] = (byte) (this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(i15)
                        + Math.abs(i14)] / this.lookupTable[this.offsets[38] + i9]);
            }
            int i13 = i14 * 30
                    + (i7 > 0 ? i7 > 100 ? 0 : this.cellData[i7 + 202]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - i7] << 2)]
                    + (i3 * 7 + i4 * 5 + i8 * 10)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - i7] << 2)
                    + 2]) - i5;
            int i16 = i15 * 20
                    + (i7 > 0 ? i7 > 100 ? 0 : this.cellData[i7 + 303]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - i7] << 2) + 1]
                    + (i3 * 10 + i4 * 7 + i8 * 5)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - i7] << 2) + 3]) - i6;
            this.excitationJ[i12] = quantizeRatio(i13, i16,
                    this.lookupTable[this.offsets[51] + this.lookupTable[this.offsets[48] + i9]]);
            this.unitHealth[i12] = (byte) (i13 / (this.cellLimit[i12] + 1));
            this.dys[i12] = (byte) (i16 / (this.cellLimit[i12] + 1));
            if (i9 == 10) {
                if (this.board.fullRedraw) {
                    this.cellLimit[i12] = (byte) (this.cellLimit[i12] / 2);
                }
                this.unitHealth[i12] = (byte) clamp(
                        i13 / clamp(this.cellLimit[i12] + 1 & 254, 2, 6), -15,
                        15);
                this.dys[i12] = (byte) clamp(i16 / clamp(this.cellLimit[i12] + 1 & 254,
                        2,
                        6), -(80 / 8),
                        80 / 8);
                this.cellLimit[i12] = (byte) (this.board.textOffsets[6][59] - this.board.textOffsets[5][59] + 1);
            }
            this.cellState[i12] = (byte) i7;
            this.cellPrevState[i12] = b;
            this.cellTeam[i12] = (byte) i8;
            if (this.lookupTable[this.offsets[39] + i9] != 0) {
                this.unitHealth[i12] = (byte) (this.unitHealth[i12] - (this.lookupTable[this.offsets[39]
                        + i9] - (this.rng.nextInt() & '\uffff')
                        % (this.lookupTable[this.offsets[39] + i9] << 1)));
                this.dys[i12] = (byte) (this.dys[i12] - (this.lookupTable[this.offsets[39]
                        + i9] - (this.rng.nextInt() & '\uffff')
                        % (this.lookupTable[this.offsets[39] + i9] << 1)));
            }
            this.cellX[i12] = (byte) i3;
            this.cellY[i12] = (byte) i4;
            this.endXs[i12] = (byte) i5;
            this.endYs[i12] = (byte) i6;
            this.cellKind[i12] = (byte) i9;
            this.excitationM[i12] = (byte) i10;
            this.cellTimer[i12] = 0;
            if (this.lookupTable[this.offsets[48] + i9] == 2) {
                for (int i17 = 0; i17 < 2 * 2; i17++) {
                    this.path[1][i17][i12] = this.path[0][i17][i12] = 0;
                }
            }
            this.bestScore2++;
            if (this.bestScore2 > 400) {
                this.bestScore2 = 400;
                this.curPos = (this.curPos + 1) % 400;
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
