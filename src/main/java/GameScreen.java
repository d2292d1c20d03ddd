import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.TextMessage;

public final class GameScreen implements CommandListener {
    String[] textLines;
    private long startTime;
    private boolean loaded;
    int playerId;
    private int baseMin;
    private int baseMax;
    private int leftLimit;
    private int pendingKeyY;
    private int maxLevel;
    int stage;
    private int hold;
    private int cursorAnchor;
    private int highScore;
    private int misses;
    int phase;
    int cameraY2;
    private int phase2;
    private int mode2;
    int level;
    private boolean hasPending;
    private boolean paused;
    private boolean finished;
    int mode;
    private short[] itemIds = new short[100];
    private String[] itemNames = new String[100];
    int difficulty;
    private int bonus;
    int bonusLevel;
    int bonus2;
    private boolean dirty2;
    boolean hasFocus;
    private int cursor;
    boolean muted;
    byte cursorKind;
    int lastLevel;
    private int counter;
    int nextScreen;
    private byte flagR = 0;
    private int flagQ;
    private int pendingFlag;
    private int randomPower;
    String statusText;
    private byte[] keyOrder = {0, 2, 3, 4, 1};
    byte code;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    private byte targetY;
    private byte burstLevel;
    short cursorOffset;
    private short lastTarget;
    private short iconId;
    private short effectSprite;
    private int offsetX;
    private int offsetY;
    private byte hoverX;
    private byte hoverDir;
    private byte animFrame;
    byte bombCount;
    private byte idleTimer;
    private boolean animating;
    private short activeTrap;
    byte canvasIndex;
    short anchor;
    short pendingTarget;
    int savedTarget;
    int savedCooldown;
    private byte cursorFrame2;
    boolean actionPending;
    private short actionId;
    private int baseX;
    private int baseY;
    private int barWidth;
    private int barOffset;
    private short animDelay;
    byte[] commandIds = new byte[16];
    byte[] commandSlots = new byte[6];
    private int activeColumn;
    int cellCount;
    int cooldown;
    private int columnCount;
    private int maxRow;
    private int cursorBase;
    private int scrollTop;
    private int stepTimer;
    private int experience;
    private int rowOffset;
    int cursor2;
    private int colOffset;
    private int highlight;
    private int animStepB;
    int playerSlot;
    private int animStepA;
    private int pendingAnchorY;
    byte[] itemCounts = new byte[5];
    int action;
    private boolean keyPending;
    private boolean needsRedraw;
    private long bestTime = 9222809086901354495L;
    private int offsetX2;
    private int offsetY2;
    boolean dirty;
    private int anchorX3;
    private int anchorY4;
    private int dragDeltaX;
    private int dragDeltaY;
    int actionTarget;
    private short[] iconIds;
    private short[] spriteRanges;
    byte gold;
    private byte anchorX;
    private byte anchorY;
    int activeTool;
    byte checkValue;
    byte[] inputBuffer = new byte[14];
    byte[] textBuffer = new byte[20];
    byte[] pairBuffer = new byte[2];
    boolean fixed;
    private byte padding;
    int offsetX3;
    int offsetY3;
    private int cellWidthPx;
    private int cellHeightPx;
    private int offX;
    private int offY;
    private int baseX2;
    private int baseY3;
    private int cameraX;
    private int cameraY;
    private int extra;
    private boolean cameraDirty;
    byte[] markers = new byte[2];
    byte goalFlags;
    private byte subFrame;
    private byte dir;
    byte difficulty2;
    byte bonus3;
    byte blastRange;
    private int cursorPos;
    private byte[] scratch;
    byte[] packetBuffer;
    private byte[][] pageBuffers;
    private int[] pageLengths;
    int encodeLength;
    private int packetLength;
    private int tailLength;
    private boolean pendingSend;
    boolean turnEnded;
    private int bufferIndex;
    String phoneModel;
    String bugDescription;
    private byte[] digitBuffer = new byte[12];
    private byte mask;
    private byte[] codeBuffer = new byte[15];
    private byte codeLength;
    private byte[] messageBytes;
    private byte messageIndex;
    byte lastKey;
    private byte keyStateB;
    private long hash;
    int cursorFrame;
    private byte[] keypadChars;
    private byte[] keypadOffsets;
    int lastResult;
    private int readBitPos;
    byte[] textInput = new byte[30];
    int blinkTimer;
    private int opSize;
    private int scriptPos;
    private Image background;
    byte scriptLength;
    byte opIndex;
    int scriptOffset;
    private int scriptStep;
    private boolean running;
    private String caption;
    private int itemCount;
    short[] scoreValues = new short[50];
    private byte[] scoreFlags = new byte[50];
    private String[][] scoreNames = new String[3][50];
    byte subStep;
    private String textA;
    private String messageText;
    private String pendingText;
    byte lastCode;
    String requestUrl;
    private short[][] sideTotals = new short[2][7];
    private byte[] smsPrefix = {115, 109, 115, 58, 47, 47};
    private String[] recordNames = {"lic1", "lic2", "lic3", "cashz", "cash", "score"};
    private int bitIndex;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private byte[] cipherKey;
    private int xorPos;
    private TextMessage message;
    private int checkSeed;
    private int checkStep;
    private int checkLimit;
    private int checkBase;
    private RecordStore recordStore;
    private DataOutputStream recordOut;
    private DataInputStream recordIn;
    private boolean storeOpen;
    private int lastTick;
    private byte saveSlot;
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    ScoreUploader connection;
    GameConfig config;
    byte[] byteTable;
    short[] offsetTable;
    private short[] constTable;
    private short[] indexTable;
    private Graphics[] canvases;
    private byte[][] tileRows;
    private byte[] tileMap;
    private byte[][] tileColumns;
    private byte[] cells;
    private byte[][] layerData;
    private byte[][] unitData;
    private byte[][] objectData;
    private byte[][] effectData;
    private byte[][] terrainData;
    private short[][] cellMap;
    private Form reportForm;
    private TextField phoneField;
    private TextField descriptionField;
    private ChoiceGroup sendTypeGroup;
    private Command sendCommand;
    private Command backCommand;
    StringItem statusItem;
    private boolean sending;
    String reportText;
    int reportProgress;
    private int reportOffset;
    private int reportTotal;
    private boolean reportDone;
    private boolean reportEnabled;
    private int reportState;

    private void initState() {
        startTime = 0L;
        loaded = false;
        playerId = 0;
        baseMin = 0;
        baseMax = 0;
        leftLimit = 0;
        pendingKeyY = 0;
        maxLevel = 0;
        stage = 0;
        hold = 0;
        cursorAnchor = 0;
        highScore = 0;
        misses = 0;
        phase = 0;
        cameraY2 = 0;
        hasPending = false;
        paused = false;
        mode = 0;
        difficulty = 0;
        bonus = 0;
        bonusLevel = 0;
        bonus2 = 0;
        dirty2 = true;
        hasFocus = false;
        cursor = 0;
        muted = false;
        cursorKind = 3;
        lastLevel = 0;
        counter = 0;
        nextScreen = 0;
        code = 4;
        cursorX = 0;
        cursorY = 0;
        targetX = 0;
        targetY = 0;
        burstLevel = 0;
        cursorOffset = 0;
        lastTarget = 0;
        iconId = 0;
        effectSprite = 0;
        offsetX = 0;
        offsetY = 0;
        hoverX = 0;
        hoverDir = 0;
        animFrame = 0;
        bombCount = 0;
        animating = false;
        activeTrap = 0;
        canvasIndex = 0;
        anchor = 0;
        pendingTarget = 0;
        cursorFrame2 = 0;
        actionPending = false;
        actionId = -1;
        baseX = 0;
        baseY = 0;
        barWidth = 0;
        barOffset = 0;
        animDelay = 0;
        activeColumn = 0;
        cellCount = 0;
        cooldown = 0;
        columnCount = 0;
        maxRow = 0;
        cursorBase = 0;
        scrollTop = 0;
        stepTimer = 0;
        experience = 0;
        rowOffset = -1;
        cursor2 = -1;
        colOffset = 0;
        highlight = 0;
        animStepB = 0;
        playerSlot = 0;
        animStepA = 0;
        pendingAnchorY = 0;
        action = 27;
        keyPending = true;
        needsRedraw = false;
        offsetX2 = 0;
        offsetY2 = 0;
        dirty = true;
        anchorX3 = 0;
        anchorY4 = 0;
        dragDeltaX = 0;
        dragDeltaY = 0;
        actionTarget = 0;
        gold = 0;
        anchorX = 0;
        anchorY = 0;
        activeTool = 0;
        checkValue = 0;
        fixed = false;
        padding = 0;
        offsetX3 = 0;
        offsetY3 = 0;
        cellWidthPx = 0;
        cellHeightPx = 0;
        offX = 0;
        offY = 0;
        baseX2 = 0;
        baseY3 = 0;
        cameraX = 0;
        cameraY = 0;
        extra = 2;
        cameraDirty = true;
        goalFlags = 0;
        subFrame = 0;
        dir = 0;
        difficulty2 = 0;
        bonus3 = 0;
        blastRange = 0;
        cursorPos = 0;
        encodeLength = 0;
        bufferIndex = 0;
        phoneModel = "k790";
        bugDescription = "no comment";
        mask = 0;
        lastKey = -1;
        keyStateB = 0;
        hash = 0L;
        cursorFrame = 0;
        caption = "";
        itemCount = 0;
        lastResult = 0;
        readBitPos = 0;
        blinkTimer = 0;
        opSize = 0;
        scriptPos = 0;
        scriptLength = 0;
        opIndex = 0;
        scriptOffset = 0;
        scriptStep = 0;
        running = true;
        caption = "";
        itemCount = 0;
        subStep = 0;
        textA = "";
        messageText = "";
        pendingText = "";
        lastCode = 0;
        bitIndex = 0;
        bitValue = 0;
        bitCount = 0;
        bitMask = 0;
        bitBuffer = 0L;
        xorPos = 0;
        requestUrl = "";
    }

    public GameScreen(GameCanvas gameState) {
        String[] labels = {"A", "B", "C", "Z", "+", "S"};
        // placeholder key
        cipherKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        checkSeed = 4104;
        checkStep = 66;
        checkLimit = 4163;
        checkBase = 4106;
        storeOpen = false;
        lastTick = -1000;
        saveSlot = 0;
        reportEnabled = true;
        this.gameState = gameState;
        initState();
        byteTable = this.gameState.tileData;
        offsetTable = this.gameState.tileOffsets;
        constTable = this.gameState.tileTable;
        indexTable = this.gameState.tileGroupOffsets;
        packetBuffer = new byte[120000];
        pageBuffers = new byte[5][17500];
        pageLengths = new int[5];
        bufferIndex = 4;
        reportForm = new Form("Отправка бага");
        phoneField = new TextField("Модель телефона:", "", 50, 0);
        descriptionField = new TextField("Краткое описание бага:", "", 1000, 0);
        sendTypeGroup = new ChoiceGroup("Тип отправки:", 2);
        sendTypeGroup.append("Отправить сейв", null);
        sendCommand = new Command("Отправить", 4, 1);
        backCommand = new Command("Назад", 2, 0);
        statusItem = new StringItem("Процесс отправки:", "");
        reportForm.append(phoneField);
        reportForm.append(descriptionField);
        reportForm.append(sendTypeGroup);
        reportForm.append(statusItem);
        reportForm.addCommand(sendCommand);
        reportForm.addCommand(backCommand);
        reportForm.setCommandListener(this);
        canvases = this.gameState.canvases;
        cells = this.gameState.cells;
        layerData = this.gameState.layerData;
        objectData = this.gameState.objectData;
        effectData = this.gameState.effectData;
        unitData = this.gameState.unitData;
        terrainData = this.gameState.terrainData;
        cellMap = this.gameState.cellMap;
        tileRows = this.gameState.tileRows;
        tileMap = this.gameState.tileMap;
        tileColumns = this.gameState.tileColumns;
        for (int i = 0; i < commandIds.length; i++) {
            commandIds[i] = -1;
        }
        actionTarget = 20;
        // start offsets of each key's group in keypadChars
        keypadOffsets = new byte[]{0, 2, 5, 13, 21, 29, 37, 45, 54, 62, 71};
        keypadChars = new byte[]{48, 32, 49, 46, 44, -32, -31, -30, -29, 50, 97, 98, 99, -28, -27, -26, -25, 51, 100,
                101, 102, -24, -23, -22, -21, 52, 103, 104, 105, -20, -19, -18, -17, 53, 106, 107, 108, -16, -15, -14,
                -13, 54, 109, 110, 111, -12, -11, -10, -9, 55, 112, 113, 114, 115, -8, -7, -6, -5, 56, 116, 117, 118,
                -4, -3, -2, -1, 57, 119, 120, 121, 122};
    }

    public final void commandAction(Command c, Displayable d) {
        if (connection.status >= 1 && c != backCommand) {
            statusItem.setText("Идет отправка");
            return;
        }
        if (c == sendCommand) {
            phoneModel = phoneField.getString();
            bugDescription = descriptionField.getString();
            if (phoneModel.equals("")) {
                statusItem.setText("Введите модель телефона");
                return;
            }
            if (bugDescription.equals("")) {
                statusItem.setText("Введите описание бага");
                return;
            }
            if (sending) {
                sendSyncPacket();
                return;
            }
            sendLoginPacket();
            return;
        }
        if (c == backCommand) {
            if (gameState.gamePhase != 0) {
                gameState.gamePhase = 0;
                action = 1;
                code = 4;
            }
            gameState.host.display.setCurrent(gameState);
        }
    }

    final void flushPacket() {
        gameState.stage = 900010;
        if (turnEnded) {
            packetBuffer[0] = -2;
            packetLength = 1;
        } else if (packetLength <= 0) {
            packetBuffer[0] = gameState.gamePhase == 0 && action == 71 ? (byte) -3 : (byte) -1;
            packetLength = 1;
        }
        gameState.stage = 900011;
        if (packetBuffer[0] == -4) {
            config.exitFlag = true;
        }
        gameState.stage = 900012;
        // log outgoing packet: points (2 bytes), side, then the packet bytes
        if (packetBuffer[0] >= 0 && gameState.saveBuffer.length > gameState.saveLength + 500) {
            gameState.saveBuffer[gameState.saveLength] = (byte) (gameState.points >> 8);
            gameState.saveBuffer[gameState.saveLength + 1] = (byte) gameState.points;
            gameState.saveBuffer[gameState.saveLength + 2] = gameState.isNormalMode;
            gameState.saveLength += 3;
            for (int i = 0; i < packetLength; i++) {
                gameState.saveBuffer[gameState.saveLength++] += packetBuffer[i];
            }
        }
        gameState.stage = 900013;
        config.length = packetLength;
        config.state = 1;
        gameState.nextAction = 4;
        packetLength = 0;
        turnEnded = false;
    }

    final void beginWait() {
        config.state = 2;
        gameState.nextAction = 5;
    }

    final boolean handleResponse() {
        packetLength = config.length;
        gameState.cheatMode = false;
        gameState.stage = 901010;
        // log incoming packet with the opponent's side
        if (packetBuffer[0] >= 0 && gameState.saveBuffer.length > gameState.saveLength + 500) {
            gameState.saveBuffer[gameState.saveLength] = (byte) (gameState.points >> 8);
            gameState.saveBuffer[gameState.saveLength + 1] = (byte) gameState.points;
            gameState.saveBuffer[gameState.saveLength + 2] = (byte) (gameState.isNormalMode ^ 1);
            gameState.saveLength += 3;
            for (int i = 0; i < packetLength; i++) {
                gameState.saveBuffer[gameState.saveLength++] += packetBuffer[i];
            }
        }
        gameState.stage = 901020;
        switch (packetBuffer[0]) {
            case -6:
                {
                    gameState.activeSelection = -1;
                    gameState.turnActive = false;
                    cooldown = -1;
                    action = -1;
                    gameState.stage = 901160;
                    packetBuffer[0] = -6;
                    config.length = 1;
                    config.state = 1;
                    gameState.nextAction = 10;
                    packetLength = 0;
                    setAction(67, true);
                    packetLength = 0;
                    return false;
                }
            case -5:
                {
                    gameState.activeSelection = -1;
                    gameState.turnActive = false;
                    gameState.stage = 901150;
                    setAction(9, true);
                    break;
                }
            case -4:
                gameState.activeSelection = -1;
                gameState.turnActive = false;
                gameState.stage = 901140;
                config.closeSession();
                if (action != 25 && action != 26) {
                    setAction(72, true);
                }
                break;
            case -3:
                gameState.cheatMode = true;
                gameState.stage = 901130;
                break;
            case -2:
                gameState.activeSelection = -1;
                gameState.stage = 901120;
                if (gameState.gamePhase == 1 || gameState.gamePhase == 2) {
                    savedTarget = actionTarget;
                    savedCooldown = cooldown;
                    gameState.gamePhase = 0;
                    action = -1;
                    setAction(71, true);
                }
                if (gameState.isNormalMode == 0) {
                    tailLength = packetLength - 1;
                    for (int i = 0; i < tailLength; i++) {
                        packetBuffer[17500 - tailLength + i] = packetBuffer[i + 1];
                    }
                    break;
                }
                startTurn();
                return true;
            case -1:
                gameState.stage = 901030;
                break;
            case 0:
                {
                    int pos = 2;
                    gameState.stage = 901040;
                    for (int i = 0; i < packetBuffer[1]; i++) {
                        cells[1717 + packetBuffer[pos]] = packetBuffer[pos + 1];
                        cells[1818 + packetBuffer[pos]] = packetBuffer[pos + 2];
                        cells[1111 + packetBuffer[pos]] = 0;
                        cells[4545 + packetBuffer[pos]] = 0;
                        cells[1919 + packetBuffer[pos]] = packetBuffer[pos + 3];
                        cells[3131 + packetBuffer[pos]] = packetBuffer[pos + 4];
                        cells[707 + packetBuffer[pos]] = packetBuffer[pos + 5];
                        cells[1515 + packetBuffer[pos]] = 1;
                        cells[2828 + packetBuffer[pos]] &= 0xbf;
                        pos += 6;
                    }
                    break;
                }
            case 1:
                {
                    int pos = 2;
                    gameState.stage = 901050;
                    for (int i = 0; i < packetBuffer[1]; i++) {
                        cells[2828 + packetBuffer[pos]] |= 0x40;
                        pos++;
                    }
                    break;
                }
            case 2:
                {
                    int pos = 2;
                    gameState.stage = 901060;
                    for (int i = 0; i < packetBuffer[1]; i++) {
                        cells[2929 + packetBuffer[pos]] |= 0x20;
                        pos++;
                    }
                    break;
                }
            case 3:
                {
                    int pos = 3;
                    gameState.stage = 901070;
                    // release the unit's previous path slots
                    if (cells[6767 + packetBuffer[1]] >= 0) {
                        for (int i = cells[6767 + packetBuffer[1]]; i < 60 && board.pathOwner[i] == packetBuffer[1]; i++) {
                            board.pathOwner[i] = 0;
                        }
                        cells[6767 + packetBuffer[1]] = -1;
                    }
                    gameState.stage = 901071;
                    if (packetBuffer[2] > 0) {
                        gameState.stage = 901072;
                        byte slot = board.findSlot(packetBuffer[2]);
                        gameState.stage = 901073;
                        if (slot >= 0) {
                            for (byte j = 0; j < packetBuffer[2]; j++) {
                                board.pathOwner[slot + j] = packetBuffer[1];
                                board.pathX[slot + j] = packetBuffer[pos];
                                board.pathY[slot + j] = packetBuffer[pos + 1];
                                pos += 2;
                            }
                            cells[6767 + packetBuffer[1]] = slot;
                        }
                    } else if (cells[6868 + packetBuffer[1]] >= 0) {
                        gameState.stage = 901074;
                        byte slot = board.findSlot(1);
                        gameState.stage = 901075;
                        if (slot >= 0) {
                            board.pathOwner[slot] = packetBuffer[1];
                            board.pathX[slot] = cells[6868 + packetBuffer[1]];
                            board.pathY[slot] = 0;
                            cells[6767 + packetBuffer[1]] = slot;
                        }
                    }
                    gameState.stage = 901076;
                    break;
                }
            case 4:
                gameState.stage = 901080;
                gameState.playerStats[gameState.playerIndex ^ 1][4] -= constTable[indexTable[6] + packetBuffer[2]];
                gameState.stage = 901081;
                if (packetBuffer[1] < 15) {
                    spawnUnit(packetBuffer[1], packetBuffer[3], packetBuffer[4], gameState.playerIndex ^ 1, 0, false);
                    break;
                }
                cellMap[packetBuffer[4]][packetBuffer[3]] = (short) (packetBuffer[1] >= 121 ? (int) packetBuffer[1]
                        : 1001 + (gameState.playerIndex ^ 1) * 100);
                code = 4;
                break;
            case 5:
                gameState.stage = 901090;
                cells[6868 + packetBuffer[1]] = packetBuffer[2];
                cells[6767 + packetBuffer[1]] = 100;
                cells[6565 + packetBuffer[1]] = 0;
                board.factoryMask |= 1L << packetBuffer[2];
                gameState.stage = 901091;
                gameState.playerStats[gameState.playerIndex ^ 1][4] -= constTable[indexTable[7] + packetBuffer[2]];
                break;
            case 6:
                gameState.stage = 901100;
                cells[6161 + packetBuffer[1]] = packetBuffer[2];
                cells[6262 + packetBuffer[1]] = packetBuffer[3];
                break;
            case 7:
                gameState.stage = 901110;
                board.updateUnit(packetBuffer[1], cells[5454 + packetBuffer[1]] & 0xff);
                break;
            default:
                break;
        }
        packetLength = 0;
        return true;
    }

    final void endWait() {
        config.state = 2;
        gameState.nextAction = 11;
    }
}
