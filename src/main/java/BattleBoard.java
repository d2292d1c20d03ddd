import java.util.Random;

public final class BattleBoard {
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
    byte mapWidth;
    byte mapHeight;
    byte lastPitchLag2;
    byte lastPitchLag3;
    private static byte lspOrderLimit = 15;
    private static byte lspOrderLimitHalf = 15;

    private static short CELL_LIMIT = 400;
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

    private byte[] countA = new byte[3];
    private byte[] lengthA = new byte[3];
    private byte[][][] bufA = new byte[3][2][96];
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

    private static byte postFilterOrderA = 4;
    private static byte postFilterOrderB = 7;
    private static byte postFilterOrderC = 7;
    private static byte postFilterOrderD = 4;
    private static byte postFilterOrderE = 4;

    byte[][][] cellStates = new byte[2][4][400];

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

    private int lastIndex;
    private static byte ringTarget = 22;
    private static byte ringZero = 0;
    private static byte ringOne = 1;
    private static byte ringTwo = 2;

    byte victoryState;
    private static byte errorLimit = 50;
    byte errorStateB;
    byte errorStateC;
    byte baseStrength;

    private static int frameLimit = 200;
    private int bestIdx;
    private byte bestValue;
    private byte packetFlagB;
    private byte colArg;
    private byte packetFlagD;
    private static byte packetModeCode = 13;
    private int side;
    private int cellIndex2;
    private int dirIndex;
    private int bestValue2;
    private int bestScore;
    byte boxHeight;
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

    byte[][] commandQueue = new byte[6][100];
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


    byte gainStateA;
    byte gainStateB;
    byte delay;
    int bitPositionA;
    int lastCommandTick;
    int bitPositionC;

    byte[][] equipped = new byte[2][3];
    byte[] equipment = new byte[3];
    int[] equipTimes = new int[3];
    int[] countArr = new int[3];
    int[] equipStamps = new int[3];

    private static int pulseLimitAlt = 1500;
    private static byte pulseShift = 10;

    byte[][] routeCells = new byte[3][100];
    byte[][] routeOffsets = new byte[3][11];
    byte[] routeCount = new byte[3];
    byte pendingRepeat;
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
    private byte[][][] headIndex = new byte[5][blockSizeA][blockSizeB]; //blockSizeA and blockSizeB (8x8)
    private byte[][] nextIndex = new byte[5][maxFrameOrder];
    private int index = 0;
    private int cellIndex = 0;
    private int movedCount = 0;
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
    private int accumG = 0;
    private int accumH = 0;
    private int accumI = 0;
    private int accumJ = 0;
    private int accumK = 0;
    int outputCount = 0;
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
    private int accumAa = 0;
    private int accumAb = 0;
    private int accumAc = 0;
    private int accumAd = 0;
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

    GameCanvas board;
    MapScreen player;
    CodecSettings sharedSettings;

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
    private byte[] cellData;

    private short[][] dTable;
    private byte[][] sTable;
    private byte[][] effectData;
    private byte[][] effectHeads;

    private byte[][] attackTable;
    private byte[][] adjustedValues;

    public BattleBoard(GameCanvas sourceBoard) {
        board = sourceBoard;
        resetState();
        // share the board's tables instead of copying them
        cellLookup = board.cellLookup;
        lookupTable = board.charData;
        offsets = board.charOffsets;
        costTable2 = board.costTable2;
        indexTable = board.indexTable;

        cellData = board.cellData;
        dTable = board.dTable;
        sTable = board.sTable;
        effectData = board.effectData;
        effectHeads = board.effectHeads;

        attackTable = board.attackTable;
        adjustedValues = board.adjustedValues;

        board2 = board.board2;
        cellHeads = board.cellHeads;
        cellNext = board.cellNext;
        commandData = board.commandData;
    }

    // Resets the per-game state to its initial values.
    private void resetState() {
        rng = new Random();

        mapWidth = 0;
        mapHeight = 0;
        lastPitchLag2 = 0;
        lastPitchLag3 = 0;
        boxHeight = 16;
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

        lastIndex = 0;

        victoryState = 0;

        errorStateB = 0;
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
        commandCount = 0;

        gainStateA = 0;
        gainStateB = 0;
        delay = 0;
        bitPositionA = 0;
        lastCommandTick = 0;
        bitPositionC = 0;
        pendingRepeat = 0;

        fineGainA = 0;
    }
}
