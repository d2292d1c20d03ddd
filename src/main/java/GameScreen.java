import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen implements CommandListener {
    String[] entries;
    private long startTime;
    private boolean loaded;
    int playerId;
    private int baseMin;
    private int baseMax;
    private int singleModeStage;
    private int twoPlayerStage;
    private int maxLevel;
    int stage;
    private int campaignDifficulty;
    private int levelDifficulty;
    private int highScore;
    private int misses;
    int phase;
    int cameraY2;
    private int extraFlag;
    private int flag;
    int phase2;
    private boolean hasPending;
    private boolean paused;
    private boolean finished;
    int mode;
    /**
     * Two banks of 50 slots, picked by mode.
     */
    private short[] mapIds = new short[100];
    private String[] mapNames = new String[100];
    int difficulty;
    private int bonus;
    int bonusLevel;
    int scoreCap;
    private boolean freshStart;
    boolean hasFocus;
    private int cursor;
    boolean muted;
    byte cursorKind;
    int lastLevel;
    private int counter;
    int nextScreen;
    private byte flagR = 0;
    private int flagQ;
    private int storedOption;
    private int randomPower;
    String statusText;
    /**
     * Status rows are listed in this key order, so key 1 comes last.
     */
    private byte[] keyOrder = {0, 2, 3, 4, 1};
    byte code;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    private byte targetY;
    private byte hoverFrame;
    short cursorOffset;
    private short lastTarget;
    private short cursorIcon;
    private short hoverSprite;
    private int offsetX;
    private int offsetY;
    private byte orderMarkerX;
    private byte orderMarkerY;
    private byte orderMarkerFrame;
    byte placeType;
    private byte buildItem;
    private boolean animating;
    private short orderMarker;
    byte canvasIndex;
    short currentState;
    short pendingTarget;
    int actionDuration;
    int savedCursorRow;
    private byte actionFrame;
    boolean actionPending;
    private short actionId;
    private int baseX;
    private int baseY;
    private int barWidth;
    private int barOffset;
    private short animDelay;
    byte[] commandIds = new byte[16];
    byte[] columnHeights = new byte[6];
    private int activeColumn;
    int levelFlagsId;
    int cursorRow;
    private int columnCount;
    private int maxRow;
    private int cursorBase;
    private int scrollTop;
    private int visibleRows;
    private int experience;
    private int returnScreen;
    int returnCursor;
    private int returnScroll;
    private int highlight;
    private int animStepB;
    int cursorPos2;
    private int animStepA;
    private int pendingAnchorY;
    byte[] itemCounts = new byte[5];
    int action;
    private boolean keyPending;
    private boolean needsRedraw;
    // a set bit shows the entry with that id
    private long hiddenMask = 9222809086901354495L;
    private int popupX;
    private int popupY;
    boolean dirty;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    int actionTarget;
    private short[] iconIds;
    private short[] spriteRanges;
    byte markX;
    private byte markY;
    private byte markedCount;
    int activeTool;
    byte checkValue;
    byte[] enemyTable = new byte[14];
    byte[] itemIconTable = new byte[20];
    byte[] codes = new byte[2];
    boolean fixed;
    private byte upgradeMode;
    int viewShiftX;
    int viewShiftY;
    private int mapWidth;
    private int mapHeight;
    private int mapX;
    private int mapY;
    private int mapLeft;
    private int mapTop;
    private int cameraX;
    private int cameraY;
    private int mapScale;
    private boolean cameraDirty;
    byte[] range = new byte[2];
    byte messageGroup;
    private byte subFrame;
    private byte animFrame;
    byte groupBase;
    byte victoryGroup;
    byte queuedGroup;
    private int cursorPos;
    private byte[] buffer;
    byte[] saveBuffer;
    /**
     * Five save blocks are kept in a ring. bufferIndex names the newest, and bufferLengths holds
     * the byte count of each.
     */
    private byte[][] bufferRing;
    private int[] bufferLengths;
    int encodeLength;
    private int bufferOffset;
    private int tailLen;
    private boolean dirtyFlag;
    boolean counters;
    private int bufferIndex;
    String phoneModel;
    String label;
    private byte[] idBytes = new byte[12];
    private byte idLength;
    private byte[] keyBufferB = new byte[15];
    private byte keyStateB;
    private byte[] inputText;
    private byte inputLength;
    byte lastKey;
    private byte keyCycle;
    private long hash;
    int cursorFrame;
    private byte[] keyChars;
    private byte[] keyCharOffsets;
    int lastResult;
    private int readBitPos;
    byte[] packet = new byte[30];
    int packetLength;
    private int minimapHalfWidth;
    private int minimapHalfHeight;
    private Image icon;
    byte scriptLength;
    byte opIndex;
    int scriptPos;
    private int opSize;
    private boolean running;
    String caption;
    private int itemCount;
    short[] itemIds = new short[50];
    /**
     * Check state and three text columns for up to 50 rows.
     */
    private byte[] checks = new byte[50];
    private String[][] cells = new String[3][50];
    byte subStep;
    private String textA;
    private String messageText;
    private String pendingText;
    byte cheatIndex;
    String requestUrl;
    /**
     * Scratch buffer for the sampled path points: row 0 holds x and row 1 holds y. It has room for
     * at most 7 points per object.
     */
    private short[][] cellPositions = new short[2][7];
    private byte[] smsPrefix = {115, 109, 115, 58, 47, 47};
    private String[] labels = new String[]{"lic1", "lic2", "lic3", "cashz", "cash", "score"};
    private int bitIndex;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private byte[] keyBytes;
    private int xorPos;
    private TextMessage message;
    private int hashPartA;
    private int hashPartB;
    private int hashPartC;
    private int hashPartD;
    private RecordStore store;
    private DataOutputStream recordOut;
    private DataInputStream recordIn;
    private boolean connected;
    private int scaleAnchorX;
    private byte scaleLevel;
    GameCanvas canvas;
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
    private byte[][] unitAttrs;
    private byte[] units;
    private byte[][] attrs;
    private byte[][] unitData;
    private byte[][] layout;
    private byte[][] tileFlags;
    private byte[][] counts;
    private short[][] cellMap;
    private Form reportForm;
    private TextField phoneField;
    private TextField descriptionField;
    private ChoiceGroup sendTypeGroup;
    private Command sendCommand;
    private Command backCommand;
    StringItem statusItem;
    private boolean sending;
    String saveName;
    int stageCode;
    private int checksumRead;
    private int cursorRowY;
    private boolean hasMore;
    private boolean ready;
    private int checksum;

    private void initState() {
        startTime = 0L;
        loaded = false;
        playerId = 0;
        baseMin = 0;
        baseMax = 0;
        singleModeStage = 0;
        twoPlayerStage = 0;
        maxLevel = 0;
        stage = 0;
        campaignDifficulty = 0;
        levelDifficulty = 0;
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
        scoreCap = 0;
        freshStart = true;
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
        hoverFrame = 0;
        cursorOffset = 0;
        lastTarget = 0;
        cursorIcon = 0;
        hoverSprite = 0;
        offsetX = 0;
        offsetY = 0;
        orderMarkerX = 0;
        orderMarkerY = 0;
        orderMarkerFrame = 0;
        placeType = 0;
        animating = false;
        orderMarker = 0;
        canvasIndex = 0;
        currentState = 0;
        pendingTarget = 0;
        actionFrame = 0;
        actionPending = false;
        actionId = -1;
        baseX = 0;
        baseY = 0;
        barWidth = 0;
        barOffset = 0;
        animDelay = 0;
        activeColumn = 0;
        levelFlagsId = 0;
        cursorRow = 0;
        columnCount = 0;
        maxRow = 0;
        cursorBase = 0;
        scrollTop = 0;
        visibleRows = 0;
        experience = 0;
        returnScreen = -1;
        returnCursor = -1;
        returnScroll = 0;
        highlight = 0;
        animStepB = 0;
        cursorPos2 = 0;
        animStepA = 0;
        pendingAnchorY = 0;
        action = 27;
        keyPending = true;
        needsRedraw = false;
        popupX = 0;
        popupY = 0;
        dirty = true;
        frameX = 0;
        frameY = 0;
        frameWidth = 0;
        frameHeight = 0;
        actionTarget = 0;
        markX = 0;
        markY = 0;
        markedCount = 0;
        activeTool = 0;
        checkValue = 0;
        fixed = false;
        upgradeMode = 0;
        viewShiftX = 0;
        viewShiftY = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapX = 0;
        mapY = 0;
        mapLeft = 0;
        mapTop = 0;
        cameraX = 0;
        cameraY = 0;
        mapScale = 2;
        cameraDirty = true;
        messageGroup = 0;
        subFrame = 0;
        animFrame = 0;
        groupBase = 0;
        victoryGroup = 0;
        queuedGroup = 0;
        cursorPos = 0;
        encodeLength = 0;
        bufferIndex = 0;
        phoneModel = "k790";
        label = "no comment";
        idLength = 0;
        lastKey = -1;
        keyCycle = 0;
        hash = 0L;
        cursorFrame = 0;
        caption = "";
        itemCount = 0;
        lastResult = 0;
        readBitPos = 0;
        packetLength = 0;
        minimapHalfWidth = 0;
        minimapHalfHeight = 0;
        scriptLength = 0;
        opIndex = 0;
        scriptPos = 0;
        opSize = 0;
        running = true;
        caption = "";
        itemCount = 0;
        subStep = 0;
        textA = "";
        messageText = "";
        pendingText = "";
        cheatIndex = 0;
        bitIndex = 0;
        bitValue = 0;
        bitCount = 0;
        bitMask = 0;
        bitBuffer = 0L;
        xorPos = 0;
        requestUrl = "";
    }

    public GameScreen(GameCanvas canvas) {
        String[] labels = {"A", "B", "C", "Z", "+", "S"};
        // placeholder key
        keyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        hashPartA = 4104;
        hashPartB = 66;
        hashPartC = 4163;
        hashPartD = 4106;
        connected = false;
        scaleAnchorX = -1000;
        scaleLevel = 0;
        ready = true;
        this.canvas = canvas;
        initState();
        byteTable = this.canvas.tileData;
        offsetTable = this.canvas.tileOffsets;
        constTable = this.canvas.tileTable;
        indexTable = this.canvas.tileGroupOffsets;
        saveBuffer = new byte[120000];
        bufferRing = new byte[5][17500];
        bufferLengths = new int[5];
        bufferIndex = 4;
        reportForm = new Form("Отправка бага");
        phoneField = new TextField("Модель телефона:", "", 50, TextField.ANY);
        descriptionField = new TextField("Краткое описание бага:", "", 1000, TextField.ANY);
        sendTypeGroup = new ChoiceGroup("Тип отправки:", ChoiceGroup.MULTIPLE);
        sendTypeGroup.append("Отправить сейв", null);
        sendCommand = new Command("Отправить", Command.OK, 1);
        backCommand = new Command("Назад", Command.BACK, 0);
        statusItem = new StringItem("Процесс отправки:", "");
        reportForm.append(phoneField);
        reportForm.append(descriptionField);
        reportForm.append(sendTypeGroup);
        reportForm.append(statusItem);
        reportForm.addCommand(sendCommand);
        reportForm.addCommand(backCommand);
        reportForm.setCommandListener(this);
        canvases = this.canvas.offscreenGraphics;
        units = this.canvas.unitTable;
        attrs = this.canvas.unitGroups;
        layout = this.canvas.enemyTable;
        tileFlags = this.canvas.collisionMap;
        unitData = this.canvas.itemNameTable;
        counts = this.canvas.skillTable;
        cellMap = this.canvas.cellMap;
        tileRows = this.canvas.cellEffectHeads;
        tileMap = this.canvas.cellEffectNext;
        unitAttrs = this.canvas.cellEffects;
        for (int i = 0; i < commandIds.length; i++) {
            commandIds[i] = -1;
        }
        actionTarget = 20;
        // start offsets of each key's group in keypadChars
        keyCharOffsets = new byte[]{0, 2, 5, 13, 21, 29, 37, 45, 54, 62, 71};
        keyChars = new byte[]{48, 32, 49, 46, 44, -32, -31, -30, -29, 50, 97, 98, 99, -28, -27, -26, -25, 51, 100,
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
            label = descriptionField.getString();
            if (phoneModel.equals("")) {
                statusItem.setText("Введите модель телефона");
                return;
            }
            if (label.equals("")) {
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
            if (canvas.gamePhase != 0) {
                canvas.gamePhase = 0;
                action = 1;
                code = 4;
            }
            canvas.host.display.setCurrent(canvas);
        }
    }

    final void handleStart() {
        canvas.stage = 900010;
        if (counters) {
            saveBuffer[0] = -2;
            bufferOffset = 1;
        } else if (bufferOffset <= 0) {
            saveBuffer[0] = canvas.gamePhase == 0 && action == 71 ? (byte) -3 : (byte) -1;
            bufferOffset = 1;
        }
        canvas.stage = 900011;
        if (saveBuffer[0] == -4) {
            config.exitFlag = true;
        }
        canvas.stage = 900012;
        // log outgoing packet: points (2 bytes), side, then the packet bytes
        if (saveBuffer[0] >= 0 && canvas.saveBuffer.length > canvas.saveLength + 500) {
            canvas.saveBuffer[canvas.saveLength] = (byte) (canvas.score >> 8);
            canvas.saveBuffer[canvas.saveLength + 1] = (byte) canvas.score;
            canvas.saveBuffer[canvas.saveLength + 2] = canvas.linkRole;
            canvas.saveLength += 3;
            for (int i = 0; i < bufferOffset; i++) {
                canvas.saveBuffer[canvas.saveLength++] += saveBuffer[i];
            }
        }
        canvas.stage = 900013;
        config.bufferLength = bufferOffset;
        config.state = 1;
        canvas.nextAction = 4;
        bufferOffset = 0;
        counters = false;
    }

    final void handleStop() {
        config.state = 2;
        canvas.nextAction = 5;
    }

    final boolean handleResponse() {
        bufferOffset = config.bufferLength;
        canvas.peerResumed = false;
        canvas.stage = 901010;
        // log incoming packet with the opponent's side
        if (saveBuffer[0] >= 0 && canvas.saveBuffer.length > canvas.saveLength + 500) {
            canvas.saveBuffer[canvas.saveLength] = (byte) (canvas.score >> 8);
            canvas.saveBuffer[canvas.saveLength + 1] = (byte) canvas.score;
            canvas.saveBuffer[canvas.saveLength + 2] = (byte) (canvas.linkRole ^ 1);
            canvas.saveLength += 3;
            for (int i = 0; i < bufferOffset; i++) {
                canvas.saveBuffer[canvas.saveLength++] += saveBuffer[i];
            }
        }
        canvas.stage = 901020;
        switch (saveBuffer[0]) {
            case -6:
                {
                    canvas.lastKeyCode = -1;
                    canvas.linkGame = false;
                    cursorRow = -1;
                    action = -1;
                    canvas.stage = 901160;
                    saveBuffer[0] = -6;
                    config.bufferLength = 1;
                    config.state = 1;
                    canvas.nextAction = 10;
                    bufferOffset = 0;
                    setAction(67, true);
                    bufferOffset = 0;
                    return false;
                }
            case -5:
                {
                    canvas.lastKeyCode = -1;
                    canvas.linkGame = false;
                    canvas.stage = 901150;
                    setAction(9, true);
                    break;
                }
            case -4:
                canvas.lastKeyCode = -1;
                canvas.linkGame = false;
                canvas.stage = 901140;
                config.closeSession();
                if (action != 25 && action != 26) {
                    setAction(72, true);
                }
                break;
            case -3:
                canvas.peerResumed = true;
                canvas.stage = 901130;
                break;
            case -2:
                canvas.lastKeyCode = -1;
                canvas.stage = 901120;
                if (canvas.gamePhase == 1 || canvas.gamePhase == 2) {
                    actionDuration = actionTarget;
                    savedCursorRow = cursorRow;
                    canvas.gamePhase = 0;
                    action = -1;
                    setAction(71, true);
                }
                if (canvas.linkRole == 0) {
                    tailLen = bufferOffset - 1;
                    for (int i = 0; i < tailLen; i++) {
                        saveBuffer[17500 - tailLen + i] = saveBuffer[i + 1];
                    }
                    break;
                }
                sendRequest();
                return true;
            case -1:
                canvas.stage = 901030;
                break;
            case 0:
                {
                    int pos = 2;
                    canvas.stage = 901040;
                    for (int i = 0; i < saveBuffer[1]; i++) {
                        units[1717 + saveBuffer[pos]] = saveBuffer[pos + 1];
                        units[1818 + saveBuffer[pos]] = saveBuffer[pos + 2];
                        units[1111 + saveBuffer[pos]] = 0;
                        units[4545 + saveBuffer[pos]] = 0;
                        units[1919 + saveBuffer[pos]] = saveBuffer[pos + 3];
                        units[3131 + saveBuffer[pos]] = saveBuffer[pos + 4];
                        units[707 + saveBuffer[pos]] = saveBuffer[pos + 5];
                        units[1515 + saveBuffer[pos]] = 1;
                        units[2828 + saveBuffer[pos]] &= 0xbf;
                        pos += 6;
                    }
                    break;
                }
            case 1:
                {
                    int pos = 2;
                    canvas.stage = 901050;
                    for (int i = 0; i < saveBuffer[1]; i++) {
                        units[2828 + saveBuffer[pos]] |= 0x40;
                        pos++;
                    }
                    break;
                }
            case 2:
                {
                    int pos = 2;
                    canvas.stage = 901060;
                    for (int i = 0; i < saveBuffer[1]; i++) {
                        units[2929 + saveBuffer[pos]] |= 0x20;
                        pos++;
                    }
                    break;
                }
            case 3:
                {
                    int pos = 3;
                    canvas.stage = 901070;
                    // release the unit's previous path slots
                    if (units[6767 + saveBuffer[1]] >= 0) {
                        for (int i = units[6767 + saveBuffer[1]]; i < 60 && board.queueOwners[i] == saveBuffer[1]; i++) {
                            board.queueOwners[i] = 0;
                        }
                        units[6767 + saveBuffer[1]] = -1;
                    }
                    canvas.stage = 901071;
                    if (saveBuffer[2] > 0) {
                        canvas.stage = 901072;
                        byte slot = board.findFreeSlot(saveBuffer[2]);
                        canvas.stage = 901073;
                        if (slot >= 0) {
                            for (byte j = 0; j < saveBuffer[2]; j++) {
                                board.queueOwners[slot + j] = saveBuffer[1];
                                board.queueTypes[slot + j] = saveBuffer[pos];
                                board.queueCounts[slot + j] = saveBuffer[pos + 1];
                                pos += 2;
                            }
                            units[6767 + saveBuffer[1]] = slot;
                        }
                    } else if (units[6868 + saveBuffer[1]] >= 0) {
                        canvas.stage = 901074;
                        byte slot = board.findFreeSlot(1);
                        canvas.stage = 901075;
                        if (slot >= 0) {
                            board.queueOwners[slot] = saveBuffer[1];
                            board.queueTypes[slot] = units[6868 + saveBuffer[1]];
                            board.queueCounts[slot] = 0;
                            units[6767 + saveBuffer[1]] = slot;
                        }
                    }
                    canvas.stage = 901076;
                    break;
                }
            case 4:
                canvas.stage = 901080;
                canvas.statusValues[canvas.playerSlot ^ 1][4] -= constTable[indexTable[6] + saveBuffer[2]];
                canvas.stage = 901081;
                if (saveBuffer[1] < 15) {
                    spawnUnit(saveBuffer[1], saveBuffer[3], saveBuffer[4], canvas.playerSlot ^ 1, 0, false);
                    break;
                }
                cellMap[saveBuffer[4]][saveBuffer[3]] = (short) (saveBuffer[1] >= 121 ? saveBuffer[1]
                        : 1001 + (canvas.playerSlot ^ 1) * 100);
                code = 4;
                break;
            case 5:
                canvas.stage = 901090;
                units[6868 + saveBuffer[1]] = saveBuffer[2];
                units[6767 + saveBuffer[1]] = 100;
                units[6565 + saveBuffer[1]] = 0;
                board.blockedBits |= 1L << saveBuffer[2];
                canvas.stage = 901091;
                canvas.statusValues[canvas.playerSlot ^ 1][4] -= constTable[indexTable[7] + saveBuffer[2]];
                break;
            case 6:
                canvas.stage = 901100;
                units[6161 + saveBuffer[1]] = saveBuffer[2];
                units[6262 + saveBuffer[1]] = saveBuffer[3];
                break;
            case 7:
                canvas.stage = 901110;
                board.takeDamage(saveBuffer[1], units[5454 + saveBuffer[1]] & 0xff);
                break;
            default:
                break;
        }
        bufferOffset = 0;
        return true;
    }

    final void endWait() {
        config.state = 2;
        canvas.nextAction = 11;
    }

    final void writeHeader() {
        saveBuffer[0] = (byte) stage;
        stageCode = (stage > 7) ? mapIds[stage - 7 - 1] : -1;
        if (stage > 7) {
            saveBuffer[1] = (byte) (stageCode >> 8);
            saveBuffer[2] = (byte) stageCode;
        }
        saveBuffer[3] = (byte) (canvas.sessionId >> 8);
        saveBuffer[4] = (byte) canvas.sessionId;
        saveBuffer[5] = (byte) (canvas.playerSlot ^ 1);
        saveBuffer[6] = (byte) levelFlagsId;
        saveBuffer[7] = (byte) ("k610".length());
        for (int i = 0 ; i < saveBuffer[7] ; i++) {
            saveBuffer[i + 8] = (byte) ("k610".charAt(i));
        }
        config.bufferLength = 8 + saveBuffer[7];
        config.state = 1;
        canvas.nextAction = 0;
        bufferOffset = 0;
    }

    final void beginSaving() {
        config.state = 2;
        canvas.nextAction = 8;
    }

    final void completeLoad() {
        if (saveBuffer[0] == 0) {
            if (config.selectedIndex < 0) {
                saveName = "";
                for (int i = 0 ; i < saveBuffer[1] ; i++) {
                    saveName += (char) (saveBuffer[i+2] & 0xFF);
                }
            }
            config.bufferLength = 1;
            if (action == 0x47) {
                saveState(false);
                dirtyFlag = true;
            }
            if (dirtyFlag) {
                freshStart = false;
                loadLevelData();
                loadState(action != 0x47);
                config.bufferLength += checksum;
            }
            config.state = 1;
            canvas.nextAction = 2;
            bufferOffset = 0;
        } else {
            config.reset();
            canvas.nextAction = -1;
        }
    }

    final void handleCancel() {
        canvas.eventHandled = false;
        if (action != 0x47) {
            setAction(9, true);
        } else {
            canvas.linkGame = true;
        }
    }

    final void startGame() {
        config.state = 2;
        canvas.nextAction = 1;
    }

    final void readHeader() {
        stage = saveBuffer[0];
        stageCode = ((saveBuffer[1]&0xFF)<<8) + (saveBuffer[2]&0xFF);
        if (stage > 7) {
            for (stage = (mode-1)*50 ;
                (stage < (mode*50)) && (mapIds[stage] != stageCode) ;
                stage++);
        }
        checksumRead = ((saveBuffer[3]&0xFF)<<8) + (saveBuffer[4]&0xFF);
        canvas.playerSlot = saveBuffer[5];
        levelFlagsId = saveBuffer[6];
        saveName = "";
        for (int i = 0 ; i < saveBuffer[7] ; i++) {
            saveName += (char) (saveBuffer[i+8] & 0xFF);
        }
        bufferOffset = 0;
        if ((stage < (mode * 50)) && (checksumRead == canvas.sessionId)) {
            if (stage > 7) stage += 8;
            freshStart = false;
            loadLevelData();
            saveBuffer[0] = 0;
            saveBuffer[1] = (byte) ("k610".length());
            for (int i = 0 ; i < saveBuffer[1] ; i++) {
                saveBuffer[i+2] = (byte) ("k610".charAt(i));
            }
            config.bufferLength = 2 + saveBuffer[1];
        } else {
            saveBuffer[0] = -1;
            setAction(0x49, true);
            config.bufferLength = 1;
        }
        config.state = 1;
        canvas.nextAction = 7;
    }

    final void handleExit() {
        if (action == 0x49) {
            config.reset();
            canvas.nextAction = -1;
        } else {
            config.state = 2;
            canvas.nextAction = 3;
        }
    }

    final void handleConfirm() {
        bufferOffset = config.bufferLength;
        dirtyFlag = bufferOffset > 1;
        if (dirtyFlag) {
            loadState(true);
        }
        bufferOffset = 0;
        canvas.eventHandled = false;
        if (action != 0x47) {
            setAction(9, true);
        } else {
            canvas.linkGame = true;
        }
    }

    private void loadLevelData() {
        board.reset();
        loadLevel(stage);
        cursor = 0;
        for (int i = 0 ; i < 6 ; i++) {
            columnHeights[i] = 0;
        }
        columnHeights[2] = byteTable[offsetTable[131] + Math.min(stage,7)];
        columnHeights[3] = byteTable[offsetTable[129] + Math.min(stage,7)];
        columnHeights[5] = byteTable[offsetTable[130] + Math.min(stage,7)];
        if (mode == 2) {
            board.applyLevelFlags(levelFlagsId);
        } else {
            levelFlagsId = 0;
        }
        for (int i = 0 ; i < enemyTable.length ; i++) {
            enemyTable[i] = byteTable[offsetTable[124] + i];
        }
        for (int i = 0 ; i < itemIconTable.length ; i++) {
            itemIconTable[i] = byteTable[offsetTable[125] + i];
        }
        scoreCap = bonusLevel = 2;
        orderMarker = -1;
        hoverFrame = -1;
        hoverSprite = -1;
        lastTarget = 0;
        cursorOffset = 0;
        activeTool = 0;
        currentState = -1;
        actionId = -1;
        placeType = -1;
        cursorX = units[5252 + canvas.playerSlot * 50 + 1];
        cursorY = units[5353 + canvas.playerSlot * 50 + 1];
        centerOnCursor();
        markX = -1;
        for (int i = 0 ; i < commandIds.length ; i++) {
            commandIds[i] = -1;
        }
        animDelay = 0;
        checkValue = -1;
        canvas.statusValues[canvas.playerSlot][4] =
            canvas.statusValues[canvas.playerSlot ^ 1][4] =
            1000;
        queuedGroup = -1;
        victoryGroup = -1;
        messageGroup = -1;
        pendingTarget = -1;
        range[1] = 20;
        range[0] = 20;
        codes[0] = 15;
        codes[1] = 25;
        if (freshStart) {
            for (int i = 0 ; i < 48 ; i++) {
                if ((board.blockedBits & (1L<<i)) != 0L) {
                    board.applyEffect(i);
                }
            }
        }
        switch (stage) {
            case 0:
                groupBase = 1;
                break;
            case 1:
                groupBase = 12;
                break;
            case 2:
                groupBase = 17;
                break;
            case 3:
                groupBase = 22;
                break;
            case 4:
                groupBase = 27;
                break;
            case 5:
                groupBase = 32;
                break;
            case 6:
                groupBase = 39;
                break;
            default:
                groupBase = 46;
        }
        paused = false;
        canvas.score = 0;
        canvas.linkPhase = 0;
        cursorPos = -100;
        config.selectedIndex = -1;
        canvas.bufferLengths[1] = canvas.bufferLengths[0] = 0;
        canvas.bufferReady[1] = canvas.bufferReady[0] = false;
        canvas.saveBuffer[0] = (byte) (stageCode);
        canvas.saveBuffer[1] = (byte) (canvas.playerSlot ^ canvas.linkRole);
        canvas.saveBuffer[2] = (byte) (levelFlagsId);
        canvas.saveBuffer[3] = (byte) (canvas.tickCount >> 24);
        canvas.saveBuffer[4] = (byte) (canvas.tickCount >> 16);
        canvas.saveBuffer[5] = (byte) (canvas.tickCount >> 8);
        canvas.saveBuffer[6] = (byte) (canvas.tickCount);
        canvas.saveLength = 7;
    }

    private void loadLevel(int level) {
        int i6;
        int i8;
        int i7;
        int i5;
        int i4;
        int i3;
        int i1;
        int i2;
        if (level <= 7) {
            canvas.loadResourceBytes("mi"+level);
        } else {
            loadRecordStore(level - 7 - 1);
        }
        readBitPos = 0;
        // a non-negative first byte names a separate tile map resource
        if ((i1 = (byte) readBits(1)) >= 0) {
            canvas.loadResourceBytes("m"+i1);
            readBitPos = 0;
            readTiles();
            if (level <= 7) {
                canvas.loadResourceBytes("mi"+level);
            } else {
                loadRecordStore(level - 7 - 1);
            }
            readBitPos = 1;
        } else {
            readTiles();
        }
        i2 = readBits(1);
        byte[][] tempBuffer;
        (tempBuffer = new byte[4][51])[0][50] = 0;
        for (i3 = 0 ; i3 < i2 ; i3++) {
            int i9 = readBits(1);
            int i10 = readBits(1);
            int i11 = readBits(1);
            int i12 = readBits(1);
            if ((i10 >= 0) &&
                (i11 >= 0) &&
                (i10 < board.width) &&
                (i11 < board.height)) {
                if (freshStart) {
                    if (i9 >= 15) {
                        cellMap[i11][i10] = (short) (1001 + ((((i9 - 15) / 10) * 100) + (((i9 - 15) % 5) * 20)));
                    } else {
                        spawnUnit((byte) i9, i10, i11, i9 / 8, i12, true);
                    }
                }
                if ((i9 < 15) && ((i9 / 8) == canvas.aiSide)) {
                    tempBuffer[0][tempBuffer[0][50]] = (byte) i9;
                    tempBuffer[1][tempBuffer[0][50]] = (byte) i10;
                    tempBuffer[2][tempBuffer[0][50]] = (byte) i11;
                    tempBuffer[3][tempBuffer[0][50]] = (byte) i12;
                    tempBuffer[0][50]++;
                }
            }
        }
        for (i5 = 0 ; i5 < 2 ; i5++) {
            for (i4 = 0 ; i4 < 3 ; i4++) {
                board.spawnZones[i5][i4][20] = (byte) readBits(1);
                for (i6 = 0 ; i6 < board.spawnZones[i5][i4][20] ; i6++) {
                    for (i7 = 0 ; i7 < 4 ; i7++) {
                        board.spawnZones[i5][i4][(i6 << 2) + i7] = (byte) readBits(1);
                    }
                }
            }
        }
        board.slotQueue[2][50] = 0;
        board.slotQueue[1][50] = 0;
        board.slotQueue[0][50] = 0;
        for (i6 = 0 ; i6 < tempBuffer[0][50] ; i6++) {
            byte tempInt4 = byteTable[offsetTable[109] + tempBuffer[0][i6]];
            for (i7 = 0 ; i7 < board.spawnZones[tempInt4][tempBuffer[3][i6]][20] ; i7++) {
                if ((tempBuffer[1][i6] >= board.spawnZones[tempInt4][tempBuffer[3][i6]][i7
                    << 2]) &&
                    (tempBuffer[2][i6] >= board.spawnZones[tempInt4][tempBuffer[3][i6]][(i7
                    << 2) + 1]) &&
                    (tempBuffer[1][i6] < (board.spawnZones[tempInt4][tempBuffer[3][i6]][i7 << 2]
                    + board.spawnZones[tempInt4][tempBuffer[3][i6]][(i7 << 2) + 2])) &&
                    (tempBuffer[2][i6] < (board.spawnZones[tempInt4][tempBuffer[3][i6]][(i7 << 2)
                    + 1] + board.spawnZones[tempInt4][tempBuffer[3][i6]][(i7 << 2) + 3]))) {
                    board.slotQueue[tempBuffer[3][i6]][board.slotQueue[tempBuffer[3][i6]][50]] =
                        tempBuffer[0][i6];
                    board.slotQueue[tempBuffer[3][i6]][50]++;
                    break;
                }
            }
            if ((tempInt4 == 1) && freshStart &&
                (i7 >= board.spawnZones[tempInt4][tempBuffer[3][i6]][20])) {
                units[6666 + i6 + (canvas.aiSide * 50) + 1] = 3;
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.regions[i8][40] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.regions[i8][40] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.regions[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.areaRects[i8][40] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.areaRects[i8][40] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.areaRects[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.slotCounts[i8] = (byte) readBits(1);
            i1 = readBits(1);
            for (i6 = 0 ; i6 < i1 ; i6++) {
                board.routeCells[i8][i6] = (byte) readBits(1);
            }
            for (i6 = 0 ; i6 < (board.slotCounts[i8] + 1) ; i6++) {
                board.routeOffsets[i8][i6] = (byte) readBits(1);
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.patternRows[i8][8] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.patternRows[i8][8] ; i6++) {
                for (i7 = 0 ; i7 < 2 ; i7++) {
                    board.patternRows[i8][(i6 << 1) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.attackZones[i8][8] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.attackZones[i8][8] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.attackZones[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        board.commandCount = readBits(1);
        for (i5 = 0 ; i5 < board.commandCount ; i5++) {
            for (i4 = 0 ; i4 < 6 ; i4++) {
                board.commandQueue[i4][i5] = (byte) readBits(1);
            }
        }
        if (level > 7) {
            int i10 = readBits(2);
            int i11 = 0;
            for (int i9 = 0 ; i9 < i10 ; i9++) {
                if ((i3 = readBits(1)) == 124) {
                    hud.setTextStart(i11 + 129 + 1,
                        (short) (hud.getTextStart(129) + i9 - i11));
                    i11++;
                } else {
                    hud.setCode(
                        hud.getTextStart(129) + i9 - i11,
                        byteTable[offsetTable[139] + i3]);
                    hud.setFlag(
                        hud.getTextStart(129) + i9 - i11,
                        byteTable[offsetTable[140] + i3]);
                }
            }
            readBits(2);
            i11 = readBits(2);
            int i12 = readBits(2);
            for (int i9 = 0 ; i9 < i11 + 1 ; i9++) {
                byteTable[offsetTable[157] + 46 + i9] = (byte) (129 + readBits(1));
            }
            for (int i9 = 0 ; i9 < i11 ; i9++) {
                byteTable[offsetTable[158] + 46 + i9] = (byte) readBits(1);
            }
            for (int i9 = 0 ; i9 < i12 ; i9++) {
                byteTable[offsetTable[159] + 129 + i9] = (byte) readBits(1);
            }
        }
    }

    private void readTiles() {
        int i2;
        int i1;
        board.width = (byte) readBits(1);
        board.height = (byte) readBits(1);
        for (i1 = 0 ; i1 < board.height ; i1++) {
            for (i2 = 0 ; i2 < board.width ; i2++) {
                cellMap[i1][i2] = 124;
                tileFlags[i1][i2] = 0;
            }
        }
        i1 = readBits(1);
        iconIds = canvas.tileSetSprites[i1];
        spriteRanges = canvas.tileSetRanges[i1];
        // run-length encoded tiles
        int runCount = readBits(2);
        int row = 0;
        int col = 0;
        for (int i3 = 0 ; i3 < runCount ; i3++) {
            int runLength = readBits(1);
            int tile = readBits(1);
            for (int i4 = 0 ; i4 < runLength ; i4++) {
                tileFlags[row][col] = (byte) tile;
                // pick a random tile from the range the tile falls in
                for (int i5 = 0 ; i5 < 5 ; i5++) {
                    if ((tileFlags[row][col] >= spriteRanges[i5]) && (tileFlags[row][col] < spriteRanges[i5 + 1])) {
                        tileFlags[row][col] = (byte) (spriteRanges[i5] + (board.rng.nextInt() & 0xFFFF) % (spriteRanges[i5 + 1] - spriteRanges[i5]));
                        break;
                    }
                }
                if (tileFlags[row][col] >= spriteRanges[13]) {
                    cellMap[row][col] = 126;
                }
                col++;
                if (col >= board.width) {
                    col -= board.width;
                    row++;
                }
            }
        }
        int objectCount = readBits(2);
        for (int i3 = 0 ; i3 < objectCount ; i3++) {
            int type = readBits(1);
            int x = readBits(1);
            int y = readBits(1);
            int i4 = type + spriteRanges[14];
            if ((x >= 0) &&
                (y >= 0) &&
                (x < board.width) &&
                (y < board.height)) {
                for (int i5 = x ; i5 < x + canvas.spriteBytes[18][iconIds[i4]] ; i5++) {
                    for (int i6 = y ; i6 < y + canvas.spriteBytes[19][iconIds[i4]] ; i6++) {
                        cellMap[i6][i5] = (short) ((i4 >= spriteRanges[13]) && (i4 < spriteRanges[15]) ? 126 : 125);
                    }
                }
                cellMap[y][x] = (short) (i4 + 128);
            }
        }
        // one visibility bit per cell, packed into 32-bit words per row
        for (int i3 = 0 ; i3 < board.height ; i3++) {
            for (int i4 = 0 ; i4 < (board.width - 1) / 32 + 1 ; i4++) {
                int mask = readBits(4);
                for (int i5 = i4 << 5 ; (i5 < ((i4 + 1) << 5)) && (i5 < board.width) ; i5++) {
                    if (((mask & (1 << (((i4 + 1) << 5) - 1 - i5))) == 0) &&
                        (cellMap[i3][i5] > 100) &&
                        (cellMap[i3][i5] < 1001)) {
                        cellMap[i3][i5] = 0;
                    }
                }
            }
        }
    }

    // reads a big-endian value of the given number of bytes from saveBuffer
    private int readBits(int byteCount)
    {
        int i3 = 0;
        for (int i1 = 0 ; i1 < byteCount ; i1++)
            i3 += (saveBuffer[readBitPos+i1]&0xFF)<<(((byteCount-1-i1))<<3);
        readBitPos += byteCount;
        return i3;
    }

    /**
     * Per-frame update: timers, end-of-round handling and the phase-specific logic
     * selected by the game phase (0, 1 or 2).
     */
    final void update() {
        // Runs every 150 frames during phase 1
        if (canvas.gamePhase == 1 && canvas.score % 150 == 5) {
            // This save never lands on the same tick as the one at score % 300 == 0, because
            // multiples of 300 always leave remainder 0 mod 150, never 5.
            writeSaveBlock();
        }
        canvas.stage = 101000;

        // After 2500 ticks on stage 1, leave phase 1 and open screen 29
        if (phase == 0 && stage == 1 && canvas.score >= 2500 && canvas.gamePhase == 1) {
            canvas.gamePhase = 0;
            action = 0;
            setAction(29, true);
            animStepA = -7;
            animStepB = 0;
            pendingAnchorY = -1;
            cursorPos2 = 0;
            actionTarget = 52;
            code = 4;
            // Clearing the key keeps it from being handled again by the next screen.
            canvas.lastKeyCode = -1;
            // Returning here also skips cooldowns, phase logic and key-hold counting for this
            // frame.
            return; // Skip rest of update this frame
        }

        // === ACTION ANIMATION STATE UPDATING ===
        canvas.stage = 102000;

        // Count down any active debounce timer
        if (canvas.keyActionPending > 0 && canvas.keyActionPending < 4) {
            canvas.keyActionPending--;
        }

        // Animate current action sequence if one is active
        if (actionId >= 0) {
            actionFrame++;
            // Check if action animation has completed its duration
            if (actionFrame > canvas.spriteShorts[6][actionId] - canvas.spriteShorts[5][actionId]) {
                // Finishing animation 271 in phase 0 is what moves play into phase 1.
                if (canvas.gamePhase == 0 && actionId == 271) {
                    canvas.gamePhase = 1;
                    code = 4;
                    // Commit any pending state changes
                    if (pendingTarget >= 0) {
                        if (canvas.soundEnabled) {
                            actionId = 270;
                            actionFrame = 0;
                        }
                        commitPendingState();
                    }
                }
                actionId = -1; // Stop animating this action
            }
        }

        // Every 300 ticks during phase 1
        if (mode != 2 && canvas.gamePhase == 1 && canvas.score % 300 == 0) {
            highScore = canvas.score;
            saveSessionStore();
        }

        // === ROUND COMPLETION ===
        canvas.stage = 103000;

        // && binds tighter than ||, so phase 2 completes only while aiSide is negative.
        if (board.state != 0 && (canvas.gamePhase == 1 || canvas.aiSide < 0 && canvas.gamePhase == 2)) {
            board.stateTicks++;

            // Results wait 50 ticks after board.state becomes nonzero.
            if (board.stateTicks >= 50) {
                if (board.state == 1) {
                    // Calculate score
                    canvas.statusValues[canvas.playerSlot][9] += canvas.statusValues[canvas.playerSlot][6] * 10 - canvas.statusValues[canvas.playerSlot][8] * 5;
                    // bonusLevel > 0 bounds the score by scoreCap * 100 instead of 100000.
                    int k0 = Board.clamp(canvas.statusValues[canvas.playerSlot][9], 0, bonusLevel > 0 ? scoreCap * 100 : 100000);
                    // The bonus shrinks by 1 per 20 ticks and is floored at 0; bonusLevel = 2 at score
                    // 4000 gives 1000 - 200 = 800.
                    int k1 = Math.max(bonusLevel * 500 - canvas.score / 20, 0);
                    if (mode != 2 && misses > 0) {
                        // Each miss cuts the bonus by 10% with truncation, so 800 becomes
                        // 720 and then 648.
                        for (int y0 = 0; y0 < misses; y0++) {
                            k1 = k1 * 9 / 10;
                        }
                    }
                    if (bonusLevel > 0) {
                        // With bonusLevel > 0, the bonus k1 is raised by the clamped score's share of
                        // scoreCap * 100. For example, k1 = 800, k0 = 5000 and scoreCap = 100 give 800 +
                        // 5000 * 400 / 10000 = 1000, which slot 0 halves to 500. This needs scoreCap
                        // != 0 and slot != 2, and the short cast wraps results above 32767.
                        canvas.statusValues[canvas.playerSlot][9] = (short) ((k1 + k0 * (k1 / 2) / (scoreCap * 100)) / (2 - difficulty));
                    } else {
                        canvas.statusValues[canvas.playerSlot][9] = (short) (k0 / (2 - difficulty));
                    }

                    if (mode == 0) {
                        canvas.statusValues[0][10] += canvas.statusValues[canvas.playerSlot][9];
                    } else if (mode == 1) {
                        if (stage > 6) {
                            cursor = stage;
                            saveSettings();
                        }
                    }
                    highScore = 0;
                    misses = 0;
                    saveSessionStore();
                }

                // Advance stage progress
                if (board.state == 1 && mode == 0) {
                    // Stages 1 to 5 advance by one; after that, stage becomes -1.
                    if (stage < 6) {
                        stage++;
                        baseMax = stage;
                        maxLevel = Math.max(baseMax, maxLevel);
                    } else {
                        stage = -1;
                        baseMin = stage;
                        baseMax = stage;
                    }
                    saveSettings();
                }

                // The subtraction above can drive totals negative, so both slots are floored at 0.
                if (canvas.statusValues[0][9] < 0) {
                    canvas.statusValues[0][9] = 0;
                }
                if (canvas.statusValues[1][9] < 0) {
                    canvas.statusValues[1][9] = 0;

                }
                canvas.gamePhase = 0;
                code = 4;
                action = -1;

                // Transition to the next screen
                if (victoryGroup >= 0 && board.state == 1) {
                    setAction(18, true);
                    subFrame = 0;
                    animFrame = 1;
                    messageGroup = victoryGroup;
                    // & 0xff reads the table byte as 0..255.
                    actionTarget = byteTable[offsetTable[157] + victoryGroup] & 0xff;
                    victoryGroup = -1;
                } else {
                    // board.state 1 opens screen 25, state 2 opens 26, and so on.
                    setAction(25 + board.state - 1, true);
                }
                if (canvas.soundEnabled) {
                    actionId = 270;
                    actionFrame = 0;
                }
                dirty = true;
            }
        }

        // === COOLDOWN TIMERS ===
        for (int i = 10; i < commandIds.length; i++) {
            if (commandIds[i] >= 0) {
                commandIds[i]++;
                // A cooldown counts up from 0 to its table limit and then returns to -1, which
                // means idle. Slots 10 to 15 tick in every phase, while slots 0 to 9 tick only in
                // updateMovement.
                if (commandIds[i] >= byteTable[offsetTable[126] + i]) {
                    commandIds[i] = -1;
                }
            }
        }

        // === PHASE-SPECIFIC UPDATES ===
        switch (canvas.gamePhase) {


            case 0:
                canvas.stage = 107000;
                if (animFrame != 0) {
                    tickFade();
                }

                // === MENU INPUT HANDLING ===
                canvas.stage = 108000;
                if (action == 46 || action == 84 || action == 87) {
                    handleText();
                } else if (action == 62) {
                    canvas.stage = 108100;
                    switch (canvas.lastKeyCode) {
                        case 6:           // Next entry

                            keyPending = true;
                            // Adding columnCount before the modulo keeps the operand non-negative,
                            // since Java's % keeps the dividend's sign. With 5 columns, cursor 4
                            // wraps to 0. columnCount must be positive.
                            cursorRow = (cursorRow + columnCount + 1) % columnCount;
                            canvas.lastKeyCode = -1;
                            break;

                        case 4:           // Previous entry

                            keyPending = true;
                            // With 5 columns, cursor 0 gives (0 + 5 - 1) % 5 = 4; a plain -1 % 5
                            // would give -1.
                            cursorRow = (cursorRow + columnCount - 1) % columnCount;
                            canvas.lastKeyCode = -1;
                            break;

                        case 10:
                        case 5:

                            cursorKind = 3;
                            lastLevel = 6;
                            nextScreen = cursorRow;
                            animStepA = 62;
                            animStepB = 62;
                            cursorPos2 = pendingAnchorY = cursorRow;
                            setAction(34, true);
                            canvas.lastKeyCode = -1;
                            break;

                        case 11:

                            setAction(0, false);
                            canvas.lastKeyCode = -1;
                            break;
                    }
                } else {
                    canvas.stage = 108200;
                    handleKeys();
                }
                break;
            case 1:

                canvas.stage = 104000;
                updateMovement();

                canvas.stage = 105000;
                if (messageGroup >= 0) {
                    // The pending skill moves into preselectedRow, and with sound on animation 271
                    // starts, so the phase-0 switch below waits until it ends.
                    if (actionId < 0 && currentState >= 0) {
                        pendingTarget = currentState;
                        animStepA = animStepB = cursorOffset;
                        pendingAnchorY = cursorPos2 = cursorRow;
                        actionDuration = actionTarget;
                        if (canvas.soundEnabled) {
                            actionId = 271;
                            actionFrame = 0;
                        }
                        currentState = -1;
                    }
                    // Only transition to phase 0 when no pending sequence
                    canvas.stage = 105100;
                    if (actionId < 0 && currentState < 0) {
                        canvas.gamePhase = 0;
                        action = -1;
                        // Values below 50 index the message-group table; larger ones open screen
                        // 17 instead.
                        if (messageGroup < 50) {
                            setAction(18, true);
                            subFrame = 0;
                            animFrame = 1;
                            actionTarget = byteTable[offsetTable[157] + messageGroup] & 0xff;
                        } else {
                            setAction(17, true);
                        }

                        if (canvas.soundEnabled) {
                            actionId = 270;
                            actionFrame = 0;
                        }
                        dirty = true;
                    }
                    canvas.lastKeyCode = -1;
                } else if (actionId < 0) {
                    canvas.stage = 106000;
                    // -1 means no skill is pending.
                    if (currentState == -1) {
                        processState();
                    } else {
                        updateTurnState();
                    }
                }
                break;
            case 2:
                canvas.stage = 109000;
                moveCursor();
                break;
        }

        // === GLOBAL KEY HOLD ===
        if (canvas.lastKeyCode != -1) {
            // A released key is cleared only after this frame has handled it.
            canvas.holdTicks++;
            if (canvas.keyWasReleased) {
                canvas.lastKeyCode = -1;
            }
        }
    }

    /**
     * Phase 1 update: advances overlay, flash, cooldown and hover animations and
     * picks the unit under or next to the cursor.
     */
    private void updateMovement() {
        if (orderMarker >= 0) {
            orderMarkerFrame++;
            if (orderMarkerFrame > canvas.spriteShorts[6][orderMarker] - canvas.spriteShorts[5][orderMarker]) {
                orderMarker = -1;
            }
        }

        if (checkValue >= 0) {
            checkValue++;
            if (checkValue >= 5) {
                checkValue = -1;
            }
        }

        for (int i = 0; i < 10; i++) {
            if (commandIds[i] >= 0) {
                commandIds[i]++;
                if (commandIds[i] >= byteTable[offsetTable[126] + i]) {
                    commandIds[i] = -1;
                }
            }
        }

        canvas.stage = 104100;

        if (hoverFrame >= 0 && hoverSprite >= 0) {
            hoverFrame++;
            if (hoverFrame > canvas.spriteShorts[6][hoverSprite] - canvas.spriteShorts[5][hoverSprite]) {
                hoverFrame = -1;
                // After the hover animation ends, a positive target steps the sprite back by 4,
                // e.g. 257 becomes 253. Otherwise it becomes 1995 after 261 and 2003 after
                // anything else.
                hoverSprite = (short) (cursorOffset > 0 ? hoverSprite - 4 : hoverSprite == 261 ? 1995 : 2003);
            }
        }

        // === TARGET UNDER CURSOR ===
        canvas.stage = 104200;
        boolean canAttack = true;
        if (animDelay == 0 && placeType < 0 && markX < 0 && currentState == -1) {
            cursorOffset = 0;
            targetX = cursorX;
            targetY = cursorY;
            boolean friendly;
            search:
            {
                // fogPlanes packs 32 columns per int, so cursorX >> 5 picks the word and cursorX
                // & 0x1f picks the bit; cursorX 37 reads bit 5 of word 1.
                if (canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][0][cursorX >> 5][cursorY] >> (cursorX & 0x1f) & 1) != 0
                        || canvas.graphicsQuality == 2 && (canvas.sightPlane[cursorX >> 5][cursorY] >> (cursorX & 0x1f) & 1) != 0
                        || canvas.graphicsQuality > 2) {
                    // Only nonzero grid values within -100..100 count as units here; positive and
                    // negative values read different units ranges.
                    if (-cellMap[cursorY][cursorX] <= 100 && cellMap[cursorY][cursorX] <= 100
                            && cellMap[cursorY][cursorX] != 0) {
                        boolean positive = cellMap[cursorY][cursorX] > 0;
                        // A side owns values in (slot * 50, (slot + 1) * 50], so slot 0 owns 1..50
                        // and slot 1 owns 51..100, by absolute value.
                        boolean ownSide = positive
                                ? cellMap[cursorY][cursorX] > canvas.playerSlot * 50
                                && cellMap[cursorY][cursorX] <= (canvas.playerSlot + 1) * 50
                                : -cellMap[cursorY][cursorX] > canvas.playerSlot * 50
                                && -cellMap[cursorY][cursorX] <= (canvas.playerSlot + 1) * 50;

                        // Unit must be alive to be targetable
                        boolean isAlive = positive ? units[1616 + cellMap[cursorY][cursorX]] > 0
                                : (units[5454 - cellMap[cursorY][cursorX]] + 1 & 0xff) > 1;

                        if (isAlive) {
                            if (canvas.graphicsQuality >= 2) {
                                cursorOffset = cellMap[cursorY][cursorX];
                                friendly = ownSide;
                                break search;
                            }
                            if ((canvas.fogPlanes[canvas.playerSlot][1][cursorX >> 5][cursorY] >> (cursorX & 0x1f) & 1) != 0
                                    || !positive && (units[6060 - cellMap[cursorY][cursorX]] & 2) != 0) {
                                cursorOffset = cellMap[cursorY][cursorX];
                                friendly = ownSide;
                                break search;
                            }
                        }
                    }
                    // When attrs[0][50] > 0, values 1001..1100 shifted by 100 per opposing slot
                    // also target the opponent; for playerSlot 0 that is 1101..1200.
                    if (attrs[0][50] > 0 && cellMap[cursorY][cursorX] >= 1001 + (canvas.playerSlot ^ 1) * 100
                            && cellMap[cursorY][cursorX] < 1001 + ((canvas.playerSlot ^ 1) + 1) * 100) {
                        cursorOffset = cellMap[cursorY][cursorX];
                        friendly = false;
                        break search;
                    }
                }

                // Otherwise pick the nearest living unit of the searched side around the cursor
                int side = attrs[0][50] <= 0 ? canvas.playerSlot : canvas.playerSlot ^ 1;
                int bestDistance = 10000;
                int bestX = 0;
                int bestY = 0;
                short nearest = 0;
                for (int row = Math.max(cursorY - 1, 0); row <= Math.min(cursorY + 1, board.height - 1); row++) {
                    for (int col = Math.max(cursorX - 1, 0); col <= Math.min(cursorX + 1, board.width - 1); col++) {
                        if ((canvas.graphicsQuality >= 2
                                || (canvas.fogPlanes[canvas.playerSlot][1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                                && (canvas.graphicsQuality != 2 || (canvas.sightPlane[col >> 5][row] >> (col & 0x1f) & 1) != 0)
                                && cellMap[row][col] > side * 50 && cellMap[row][col] <= (side + 1) * 50
                                && units[1616 + cellMap[row][col]] > 0) {
                            // This is a squared distance that weights a column step by 30 and a
                            // row step by 20, plus per-unit offsets from units. One column away
                            // with zero offsets gives 900.
                            int distance = ((col - cursorX) * 30 + units[202 + cellMap[row][col]])
                                    * ((col - cursorX) * 30 + units[202 + cellMap[row][col]]) + ((row - cursorY) * 20
                                    + units[303 + cellMap[row][col]])
                                    * ((row - cursorY) * 20 + units[303 + cellMap[row][col]]);
                            // The strict comparison keeps the first unit found on a tie, scanning
                            // row by row.
                            if (bestDistance > distance) {
                                bestDistance = distance;
                                nearest = cellMap[row][col];
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                // The search accepts only positive grid values, so nearest stays 0 when nothing
                // qualifies.
                if (nearest > 0) {
                    cursorOffset = nearest;
                    targetX = (byte) bestX;
                    targetY = (byte) bestY;
                    friendly = side == canvas.playerSlot;
                } else {
                    // With no target found, canAttack stays true.
                    friendly = true;
                }
            }
            canAttack = friendly;
        }

        // === HOVER SEQUENCE ===
        canvas.stage = 104300;
        // moveDelay wins first and gives 249. Otherwise a friendly target gives 251 when
        // attrs[0][50] > 0 or 250 when it is not, and anything else gives 252.
        cursorIcon = animDelay != 0 ? (short) 249 : canAttack ? attrs[0][50] > 0 ? (short) 251 : (short) 250 : (short) 252;

        // Only update hover info when target changes
        if (lastTarget != cursorOffset) {
            if (cursorOffset != 0 && (canAttack || attrs[0][50] > 0)) {
                // The base is 257 or 259 for positive units and 261 or 265 for negative ones.
                // Positive units whose units type bit is outside mask 0x403f (bits 0-5 and 14)
                // add 1.
                hoverSprite = (short) ((cursorOffset > 0 && (0x403f & 1 << units[2323 + cursorOffset]) == 0 ? 1 : 0)
                        + (cursorOffset < 0 ? canAttack ? 261 : 265 : canAttack ? 257 : 259));
                hoverFrame = 0;
            } else {
                hoverFrame = -1;
                hoverSprite = -1;
            }
            lastTarget = cursorOffset;
        }

        canvas.stage = 104400;
        if (stage == 2 && board.destinationState == 2) {
            // On stage 2 with tool 2, key 2 is fed in each frame until waitTicks exceeds 15, and
            // then the tool advances.
            if (board.destinationCount <= 15) {
                canvas.lastKeyCode = 2;
                board.destinationCount++;
                return;
            }
            canvas.lastKeyCode = -1;
            board.destinationState++;
        }
    }

    /**
     * Steps the message animation: a negative frame counts down through animation 285
     * and then moves to the next message, a positive one loops animation 289.
     */
    private void tickFade() {

        if (animFrame < 0) {
            animFrame--;
            // A negative animFrame counts frames elapsed as -animFrame - 1 against the length of
            // animation 285.
            if (-animFrame - 1 > canvas.spriteShorts[6][285] - canvas.spriteShorts[5][285]) {
                subFrame++;
                // A group's messages run from its table entry up to the next group's entry;
                // entries 10 and 13 give three messages, with subFrame 0 to 2.
                if (subFrame < (byteTable[offsetTable[157] + messageGroup + 1] & 0xff) - (byteTable[offsetTable[157] + messageGroup] & 0xff)) { // More messages remaining in this group
                    animFrame = 1;
                    actionTarget = (byteTable[offsetTable[157] + messageGroup] & 0xff) + subFrame;
                    dirty = true;
                } else if (queuedGroup >= 0) { // A queued group follows
                    messageGroup = queuedGroup;
                    queuedGroup = -1;
                    action = -1;
                    setAction(17, true);
                    dirty = true;
                    animFrame = 0;
                } else if (board.stateTicks >= 50) {
                    setAction(25 + board.state - 1, true);
                    messageGroup = -1;
                    animFrame = 0;
                } else {
                    // With sound on, phase 1 starts when animation 271 finishes in update();
                    // without sound it starts at once.
                    if (canvas.soundEnabled) {
                        actionId = 271;
                        actionFrame = 0;
                    } else {
                        canvas.gamePhase = 1;
                        code = 4;
                        if (pendingTarget >= 0) {
                            commitPendingState();
                        }
                    }
                    messageGroup = -1;
                    animFrame = 0;
                }
                return;
            }
        } else {
            animFrame++;
            // Positive frames loop animation 289 from the start.
            if (animFrame - 1 > canvas.spriteShorts[6][289] - canvas.spriteShorts[5][289]) {
                animFrame = 0;
            }
        }
    }

    /*
     * Игровой экран: обработка нажатий, курсор, размещение объектов и прокрутка карты.
     */
    private void processState() {
        switch (this.canvas.lastKeyCode) {
            case -1:
                return;
            case 1:
            case 3:
            case 7:
            case 9:
                this.canvas.stage = 106100;
                // While a placement, a pending area corner or a pending animDelay step is active,
                // the diagonal keys are consumed with no effect.
                if (this.animDelay != 0 || this.placeType >= 0 ||
                        this.markX >= 0) {
                    this.canvas.keyActionPending = 0;
                    this.canvas.lastKeyCode = -1;
                    break;
                }
                // With keyActionPending 4, a key whose byteTable value equals activeTool jumps the
                // cursor to a selected object. The key is consumed whether or not it matched.
                if (this.canvas.keyActionPending == 4) {
                    if (this.activeTool ==
                            this.byteTable[
                                    this.offsetTable[67] + this.canvas.lastKeyCode]) {
                        // attrs[0][50] is the count of selected entries, and attrs[0][0..count-1]
                        // are their indices. For each index, units[index] holds X and units[101
                        // + index] holds Y.
                        if (this.attrs[0][50] > 0) {
                            // курсор ставится на выделенный объект, ближайший к центру выделения
                            int centerX = 0;
                            int centerY = 0;
                            int bestDistance = 1000;
                            byte nearest = 0;
                            for (int i = 0; i < this.attrs[0][50]; i++) {
                                centerX += this.units[0 + this.attrs[0][i]];
                                centerY += this.units[101 + this.attrs[0][i]];
                            }

                            // This is an integer mean, so it truncates. For example, X values 2
                            // and 5 give a center of 3.
                            centerX /= this.attrs[0][50];
                            centerY /= this.attrs[0][50];
                            // Closeness is Manhattan distance. A tie keeps the earlier entry. The
                            // start value of 1000 lets the first entry win when the distance is
                            // under 1000.
                            for (int i = 0; i < this.attrs[0][50]; i++) {
                                int distance = Math.abs(centerX - this.units[0 + this.attrs[0][i]]) + Math.abs(centerY - this.units[101 + this.attrs[0][i]]);
                                if (distance < bestDistance) {
                                    bestDistance = distance;
                                    nearest = this.attrs[0][i];
                                }
                            }

                            this.cursorX = this.units[nearest + 0];
                            this.cursorY = this.units[nearest + 101];
                            centerOnCursor();
                        }
                    }
                    this.canvas.keyActionPending = 0;
                    this.canvas.lastKeyCode = -1;
                    break;
                }
                // A hold of 4 or more ticks passes the value as the second argument, and a short
                // press passes it as the first. Until one of these applies, lastKeyCode is kept,
                // so the key is seen again on the next call.
                if (this.canvas.holdTicks >= 4) { //длинное нажатие
                    requestMove(0,
                            this.byteTable[
                                    this.offsetTable[67] + this.canvas.lastKeyCode]);
                    this.canvas.lastKeyCode = -1;
                } else if (this.canvas.keyWasReleased) { //короткое нажатие
                    requestMove(this.byteTable[
                                    this.offsetTable[67] + this.canvas.lastKeyCode], 0);
                    this.canvas.lastKeyCode = -1;
                }
                break;
            case 2:
                this.canvas.stage = 106400;
                scrollUp();
                refreshView();
                break;
            case 4:
                this.canvas.stage = 106200;
                scrollLeft();
                refreshView();
                break;
            case 5: {
                this.canvas.stage = 106600;
                if (this.placeType < 0 && this.animDelay == 0) {
                    this.canvas.stage = 106610;
                    // The key is still down and no corner is pending, so the selection keeps
                    // growing. lastKeyCode is kept so this repeats every call.
                    if (this.markX == -1 && !this.canvas.keyWasReleased) {
                        this.canvas.stage = 106611;
                        updateSelection();
                        break;
                    }
                    // A pending corner exists, so the area from (markX, markY) to the cursor is
                    // selected and the corner is cleared.
                    if (this.markX != -1) {
                        this.canvas.stage = 106612;
                        selectArea(this.markX,
                                this.markY, this.cursorX, this.cursorY);
                        this.markX = -1;
                        this.canvas.keyActionPending = 0;
                    } else if (this.cursorOffset > this.canvas.playerSlot * 50 &&
                            this.cursorOffset <= (this.canvas.playerSlot + 1) * 50) {
                        this.canvas.stage = 106613;
                        selectArea(this.targetX,
                                this.targetY, this.targetX, this.targetY);
                        // When the target is one cell away, the view follows it by one scroll step
                        // on each axis.
                        if (this.targetX - this.cursorX == -1) {
                            scrollLeft();
                        } else if (this.targetX - this.cursorX == 1) {
                            scrollRight();
                        }
                        if (this.targetY - this.cursorY == -1) {
                            scrollUp();
                        } else if (this.targetY - this.cursorY == 1) {
                            scrollDown();
                        }
                    } else if (-this.cursorOffset > this.canvas.playerSlot * 50 &&
                            -this.cursorOffset <= (this.canvas.playerSlot + 1) * 50) {
                        this.canvas.stage = 106614;
                        prepareMove();
                    } else if (this.attrs[0][50] > 0) {
                        this.canvas.stage = 106615;
                        layoutItems();
                    }
                    this.canvas.stage = 106616;
                    // With keyActionPending 4, and no anchor set and no negated cursorOffset, the
                    // whole visible area is selected: 6 columns by viewHeight rows.
                    if (this.canvas.keyActionPending == 4) {
                        if (this.currentState < 0 && this.cursorOffset >= 0) {
                            selectArea(this.board.viewX, this.board.viewY,
                                    this.board.viewX +
                                            6 - 1, this.board.viewY +
                                            this.board.viewHeight - 1);
                        }
                        this.canvas.keyActionPending = 0;
                    }
                    this.canvas.lastKeyCode = -1;
                    break;
                }
                if (this.animDelay != 0) {
                    this.canvas.stage = 106620;
                    this.units[6161 - this.animDelay] = this.cursorX;
                    this.units[6262 - this.animDelay] = this.cursorY;
                    // Record 6 is 4 bytes long: the tag, the negated animDelay, then the cursor X
                    // and Y. It is only written when no event is pending.
                    if (this.canvas.aiSide < 0) {
                        this.saveBuffer[0] = 6;
                        this.saveBuffer[1] = (byte) -this.animDelay;
                        this.saveBuffer[2] = this.cursorX;
                        this.saveBuffer[3] = this.cursorY;
                        this.bufferOffset = 4;
                    }
                    // animDelay moves into cursorOffset and is then cleared, so this branch runs
                    // only once per pending step.
                    this.cursorOffset = this.animDelay;
                    this.animDelay = 0;
                    this.currentState = 135;
                    if (this.canvas.soundEnabled) {
                        this.actionId = 270;
                        this.actionFrame = 0;
                    }
                    this.canvas.lastKeyCode = -1;
                    break;
                }
                if (this.placeType >= 0) {
                    this.canvas.stage = 106630;
                    // Types below 15 go through spawnUnit and are refused once
                    // statusValues[slot][1] reaches 50. Refusing still consumes the key.
                    if (this.canvas.statusValues[this.canvas.playerSlot][1] >= 50 &&
                            this.placeType < 15) {
                        this.canvas.lastKeyCode = -1;
                    } else if (this.canvas.statusValues[this.canvas.playerSlot][4] >= this.constTable[this.indexTable[6] + this.buildItem]) {
                        byte startX = this.cursorX;
                        byte startY = this.cursorY;
                        byte type = this.placeType;
                        boolean canPlace = true;
                        rows:
                        for (int row = startY; row < startY + (type < 121 ? this.canvas.spriteBytes[19][type] : 1);
                             row++) {
                            for (int column = startX;
                                 column < startX + (type < 121 ? this.canvas.spriteBytes[18][type] : 1);
                                 column++) {
                                // Every footprint cell must be empty in cellMap. When
                                // graphicsQuality is below 2, bit (column & 31) of word (column >>
                                // 5) must also be set in both fogPlanes planes of the player. The
                                // first failing cell stops both loops.
                                if (this.cellMap[row][column] != 0 ||
                                        this.canvas.graphicsQuality < 2 &&
                                                ((this.canvas.fogPlanes[this.canvas.playerSlot][0][column >> 5][row] >>
                                                        (column & 0x1f) & 1) == 0 ||
                                                        (this.canvas.fogPlanes[this.canvas.playerSlot][1][column >> 5][row] >>
                                                                (column & 0x1f) & 1) == 0) ||
                                        this.canvas.graphicsQuality == 2 &&
                                                (this.canvas.sightPlane[column >> 5][row] >> (column & 0x1f) & 1) == 0) {
                                    canPlace = false;
                                    break rows;
                                }
                            }

                        }

                        if (canPlace) {
                            if (type >= 121 && this.animating) {
                                this.animating =
                                        isBlocked(startX, startY);
                            }
                            // Placement also needs the range result from checkPlacement, which is
                            // held in animating. For types 121 and above it is recomputed through
                            // isBlocked at this point.
                            canPlace = this.animating;
                        }
                        if (canPlace) {
                            this.canvas.statusValues[this.canvas.playerSlot][4] -= this.constTable[this.indexTable[6] + this.buildItem];
                            // Record 4 is 5 bytes long: the tag, the type, buildItem, X, and Y.
                            if (this.canvas.aiSide < 0) {
                                this.saveBuffer[0] = 4;
                                this.saveBuffer[1] = this.placeType;
                                this.saveBuffer[2] = this.buildItem;
                                this.saveBuffer[3] = this.cursorX;
                                this.saveBuffer[4] = this.cursorY;
                                this.bufferOffset = 5;
                            }
                            if (this.placeType < 15) {
                                spawnUnit(this.placeType,
                                        this.cursorX, this.cursorY,
                                        this.canvas.playerSlot, 0, false);
                            } else {
                                // A type of 121 or above is stored as itself. Any other type is
                                // stored as 1001 + slot*100, so slot 2 stores 1201.
                                this.cellMap[this.cursorY][this.cursorX] =
                                        (short) (this.placeType >= 121 ?
                                                this.placeType : 1001 +
                                                this.canvas.playerSlot * 100);
                                this.code = 4;
                            }
                        }
                    } else {
                        this.commandIds[5] = 0;
                    }
                    this.canvas.lastKeyCode = -1;
                }
            }
            break;
            case 6:
                this.canvas.stage = 106300;
                scrollRight();
                refreshView();
                break;
            case 8:
                this.canvas.stage = 106500;
                scrollDown();
                refreshView();
                break;
            case 10:
                this.canvas.gamePhase = 2;
                this.code = 4;
                this.canvas.lastKeyCode = -1;
                break;
            case 11:
                this.canvas.stage = 106700;
                cancelSelection();
                this.canvas.lastKeyCode = -1;
                break;
            default:
                break;
        }
        this.canvas.stage = 106800;
        // The scroll cases leave lastKeyCode set. That lets an arrow step during placement recheck
        // validity here.
        if (this.placeType >= 0 && (this.canvas.lastKeyCode == 4 ||
                this.canvas.lastKeyCode == 6 ||
                this.canvas.lastKeyCode == 2 ||
                this.canvas.lastKeyCode == 8)) {
            checkPlacement();
        }
    }

    // Проверяет валидность позиции для размещения при перемещении курсора
    private void checkPlacement() {
        // Stage 3 forbids two corners: X ≥ 74 with Y ≥ 73, and Y ≥ 70 with X ≤ 7.
        if (this.stage == 3 &&
                (this.cursorX >= 74 && this.cursorY >= 73 ||
                        this.cursorY >= 70 && this.cursorX <= 7)) {
            this.animating = false;
            return;
        } //проверка запретной зоны
        if (this.placeType >= 121) {
            this.animating =
                    isBlocked(this.cursorX, this.cursorY);
            return;
        }
        this.animating = false;
        byte sizeX = this.canvas.spriteBytes[18][this.placeType];
        byte sizeY = this.canvas.spriteBytes[19][this.placeType];
        // If the footprint would leave the board, the position stays invalid because animating is
        // already false.
        if (this.cursorX + sizeX > this.board.width ||
                this.cursorY + sizeY > this.board.height) {
            return;
        }
        for (int i = this.canvas.playerSlot * 50 + 1;
             i <= (this.canvas.playerSlot + 1) * 50 &&
                     !this.animating; i++) {
            // The term (byte + 1 & 0xff) > 1 rejects both 0 and -1. The object must also have bit
            // 0 of units[i+6060] clear, and a byteTable class divisible by 3.
            if ((this.units[i + 5454] + 1 & 0xff) > 1 &&
                    (this.units[i + 6060] & 1) == 0 &&
                    this.byteTable[
                            this.offsetTable[94] + this.units[i + 5656]] %
                            3 == 0) {
                // The squared distance from the footprint center to the object is compared with
                // range squared. For example, with size 3 at X 10 the center is 11. An object 3
                // cells away gives 9, which passes a range of 3. The loop stops at the first
                // object in range.
                this.animating = (this.cursorX + sizeX / 2 -
                                this.units[i + 5252]) * (this.cursorX +
                                sizeX / 2 - this.units[i + 5252]) +
                        (this.cursorY + sizeY / 2 -
                                this.units[i + 5353]) * (this.cursorY +
                                sizeY / 2 - this.units[i + 5353]) <=
                        this.range[this.canvas.playerSlot] *
                                this.range[this.canvas.playerSlot];
            }
        }

    }

    // Отмена текущего выделения или действия, возврат к предыдущему шагу
    private void cancelSelection() {
        // Cancel undoes one level per press, in this order: pending animDelay, placement,
        // selection, and finally leaving the screen.
        if (this.animDelay != 0) {
            this.canvas.stage = 106710;
            this.cursorOffset = this.animDelay;
            this.animDelay = 0;
            this.currentState = 135;
            if (this.canvas.soundEnabled) {
                this.actionId = 270;
                this.actionFrame = 0;
            }
        } else if (this.placeType >= 0) {
            this.canvas.stage = 106720;
            this.placeType = -1;
        } else if (this.markX >= 0 || this.attrs[0][50] > 0) {
            this.canvas.stage = 106730;
            this.markX = -1;
            clearList(0);
        } else {
            this.canvas.stage = 106740;
            this.canvas.gamePhase = 0;
            this.action = -1;
            setAction(1, true);
            if (this.canvas.soundEnabled) {
                this.actionId = 270;
                this.actionFrame = 0;
            }
            if (this.canvas.aiSide < 0) {
                sendRequest();
            }
        }
    }

    private void sendRequest() {
        // Record -2 is a single byte. With linkRole 1 the view state is appended after it, and
        // the offset takes the encoded length.
        this.saveBuffer[0] = -2;
        this.bufferOffset = 1;
        if (this.canvas.linkRole == 1) {
            startSave(1);
            this.bufferOffset = this.encodeLength;
        }
    }

    private void startSave(int length) {
        // buffer aliases saveBuffer. encodeLength is the write position and starts at length.
        this.buffer = this.saveBuffer;
        this.encodeLength = length;
        appendByte(this.board.viewX);
        appendByte(this.board.viewY);
        appendByte(this.cursorX);
        appendByte(this.cursorY);
        appendByte(this.mapScale);
        // bitCount is reset before attrs[1..4] are encoded.
        this.bitCount = 0;
        for (int i = 1; i <= 4; i++) {
            encodeBits(null,
                    this.attrs[i], null, null, 7, 0, 51, 0);
        }

    }

    final void applyMove(byte direction) {
        // The move is only accepted in gamePhase 1, or in phase 2 when the mode is 2.
        if (this.canvas.gamePhase == 1 ||
                this.mode == 2 && this.canvas.gamePhase == 2) {
            this.canvas.gamePhase = 0;
            this.action = -1;
            setAction(direction, true);
            if (this.mode == 2) {
                this.counters = true;
            }
            this.canvas.lastKeyCode = -1;
        }
    }

    /**
     * Прокручивает поле зрения на одну клетку влево.
     */
    private void scrollLeft() {
        if (this.cursorX > 0) {
            this.cursorX--;
            // The view scrolls once the cursor reaches its left edge, and only while viewX is
            // above 0.
            if (this.cursorX < this.board.viewX + 1 &&
                    this.board.viewX > 0) {
                this.board.viewX--;
                // The layout cache is 13 rows by 9 columns. Cells shift one column right, and the
                // new column 0 is filled with -1.
                for (int column = 8; column > 0; column--) {
                    for (int row = 0; row < 13; row++) {
                        this.layout[row][column] = this.layout[row][column - 1];
                    }

                }

                for (int row = 0; row < 13; row++) {
                    this.layout[row][0] = -1;
                }

                // unitData[2] is a cached column. Entries pushed to 9 or beyond are dropped by
                // setting rows 1 and 6 to -1.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[2][i]++;
                        if (this.unitData[2][i] >= 9) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.canvas.shakeEnabled) {
                    this.canvas.shakeX = -15;
                }
                // The first scroll sets a direction code from 0 to 3. Any further scroll before
                // code goes back to -1 turns it into 4.
                this.code = this.code == -1 ? (byte) 0 : (byte) 4;
            }
            // The shake offset is set on every cursor step, even when the view does not move.
            if (this.canvas.shakeEnabled) { //тряска карты при движении
                this.offsetX =
                        -15;
            }
        }
    }

    /**
     * Прокручивает поле зрения на одну клетку вправо.
     */
    private void scrollRight() {
        // While placing, the bound includes the footprint width. With width 3 on an 80-wide board,
        // cursorX stops at 77.
        if (this.cursorX +
                (this.placeType >= 0 ?
                        this.canvas.spriteBytes[18][this.placeType] - 1 :
                        0) < this.board.width - 1) {
            this.cursorX++;
            // The view scrolls when the footprint's right edge reaches viewX + 5, the last of the
            // 6 visible columns.
            if (this.cursorX +
                    (this.placeType >= 0 ?
                            this.canvas.spriteBytes[18][this.placeType] - 1 :
                            0) >= this.board.viewX + 6 - 1 &&
                    this.board.viewX + 6 < this.board.width) {
                this.board.viewX++;
                for (int column = 0; column < 8; column++) {
                    for (int row = 0; row < 13; row++) {
                        this.layout[row][column] = this.layout[row][column + 1];
                    }

                }

                for (int row = 0; row < 13; row++) {
                    this.layout[row][8] = -1;
                }

                // Columns that shift below 0 are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[2][i]--;
                        if (this.unitData[2][i] < 0) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.canvas.shakeEnabled) {
                    this.canvas.shakeX = 15;
                }
                this.code = this.code == -1 ? (byte) 1 : (byte) 4;
            }
            if (this.canvas.shakeEnabled) {
                this.offsetX = 15;
            }
        }
    }

    private void scrollUp() {
        if (this.cursorY > 0) {
            this.cursorY--;
            // The margin is 2 rows. In stage 2 on board variant 2, every upward step scrolls while
            // viewY is above 0.
            if ((this.cursorY < this.board.viewY + 2 ||
                    this.stage == 2 && this.board.destinationState == 2) &&
                    this.board.viewY > 0) {
                this.board.viewY--;
                for (int column = 0; column < 9; column++) {
                    for (int row = 12; row > 0; row--) {
                        this.layout[row][column] = this.layout[row - 1][column];
                    }

                }

                for (int column = 0; column < 9; column++) {
                    this.layout[0][column] = -1;
                }

                // unitData[3] is a cached row. Entries pushed to 13 or beyond are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[3][i]++;
                        if (this.unitData[3][i] >= 13) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.canvas.shakeEnabled) {
                    this.canvas.shakeY = -10;
                }
                this.code = this.code == -1 ? (byte) 2 : (byte) 4;
            }
            if (this.canvas.shakeEnabled) { //тряска карты при движении
                this.offsetY =
                        -10;
            }
        }
    }

    private void scrollDown() {
        // While placing, the bound includes the footprint height from spriteBytes[19].
        if (this.cursorY +
                (this.placeType >= 0 ?
                        this.canvas.spriteBytes[19][this.placeType] - 1 :
                        0) < this.board.height - 1) {
            this.cursorY++;
            // The view scrolls once the footprint's bottom edge comes within 2 rows of the visible
            // bottom, and only while more rows remain below.
            if (this.cursorY +
                    (this.placeType >= 0 ?
                            this.canvas.spriteBytes[19][this.placeType] - 1 : 0) >= this.board.viewY + this.board.viewHeight - 2 &&
                    this.board.viewY + this.board.viewHeight < this.board.height) {
                this.board.viewY++;
                for (int column = 0; column < 9; column++) {
                    for (int row = 0; row < 12; row++) {
                        this.layout[row][column] = this.layout[row + 1][column];
                    }

                }

                for (int column = 0; column < 9; column++) {
                    this.layout[12][column] = -1;
                }

                // Rows that shift below 0 are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[3][i]--;
                        if (this.unitData[3][i] < 0) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.canvas.shakeEnabled) {
                    this.canvas.shakeY = 10;
                }
                this.code = this.code == -1 ? (byte) 3 : (byte) 4;
            }
            if (this.canvas.shakeEnabled) {
                this.offsetY = 10;
            }
        }
    }

    /*
     * Turn input for one screen. The key in canvas.lastKeyCode drives currentState: modes 135, 136
     * and 137, prompt 139 (which returns to pendingTarget), 145, and -1 for none.
     */
    /**
     * Applies the selection of mode 135 or 137 to the board and the save buffer. Returns true when
     * the mode must stay open.
     */
    private boolean placeMarkers() {
        if (currentState == 135) {
            canvas.stage = 106984;
            // Save records are written only while no event is pending. Record 3 starts with kind,
            // owner and pair count.
            if (canvas.aiSide < 0) {
                saveBuffer[0] = 3;
                saveBuffer[1] = (byte) -cursorOffset;
                saveBuffer[2] = 0;
                bufferOffset = 3;
            }
            // Clear the slots previously taken by this owner
            if (units[6767 - cursorOffset] >= 0) {
                // An owner's slots form one contiguous run starting at the index kept in units,
                // so clearing stops at the first slot with another owner or at index 60.
                for (int i = units[6767 - cursorOffset]; i < 60 && board.queueOwners[i] == -cursorOffset; i++) {
                    board.queueOwners[i] = 0;
                }
                units[6767 - cursorOffset] = -1;
            }
            int selected = 0;
            for (int i = 0; i < columnCount; i++) {
                if (itemCounts[i] > 0) {
                    selected++;
                    if (canvas.aiSide < 0) {
                        saveBuffer[bufferOffset] = (byte) i;
                        saveBuffer[bufferOffset + 1] = itemCounts[i];
                        // saveBuffer[2] counts the (type, count) pairs after the 3-byte header, so
                        // the record is 3 + 2 × pairs bytes long; two types give 7 bytes.
                        saveBuffer[2]++;
                        bufferOffset += 2;
                    }
                }
            }
            canvas.stage = 106985;
            if (selected > 0) {
                byte slot;
                // One slot per item type with a nonzero count, in type order. If allocation
                // returns a negative value, the owner is left without a slot run, because the old
                // run was already cleared above.
                if ((slot = board.findFreeSlot(selected)) >= 0) {
                    int offset = 0;
                    for (byte type = 0; type < columnCount; type++) {
                        if (itemCounts[type] > 0) {
                            // Owners are stored as -cursorOffset, so a cursorOffset of -3 marks
                            // slots for owner 3 and keeps that owner's first slot in units[6770].
                            board.queueOwners[slot + offset] = (byte) -cursorOffset;
                            board.queueTypes[slot + offset] = type;
                            board.queueCounts[slot + offset] = itemCounts[type];
                            offset++;
                        }
                    }
                    units[6767 - cursorOffset] = slot;
                }
            } else if (units[6868 - cursorOffset] >= 0) {
                canvas.stage = 106986;
                byte slot;
                if ((slot = board.findFreeSlot(1)) >= 0) {
                    board.queueOwners[slot] = (byte) -cursorOffset;
                    board.queueTypes[slot] = units[6868 - cursorOffset];
                    board.queueCounts[slot] = 0;
                    units[6767 - cursorOffset] = slot;
                }
            }
        }
        if (currentState == 137) {
            canvas.stage = 106987;
            // cursorRow selects a bit in 64-bit masks, so it must stay within 0..63. The pick is
            // refused if that bit is already filled or is not set in blockedMask.
            if ((board.blockedBits & (1L << cursorRow)) != 0L || (board.availableMask & (1L << cursorRow)) == 0L) {
                return true;
            }
            // The cost is read from constTable at indexTable[7] + cursorRow and paid from status
            // value 4. Returning true here leaves the masks, units and the save buffer unchanged.
            if (canvas.statusValues[canvas.playerSlot][4] < constTable[indexTable[7] + cursorRow]) {
                commandIds[5] = 0;
                return true;
            }
            units[6868 - cursorOffset] = (byte) cursorRow;
            // Once a type is stored at 6868 - cursorOffset, keys 4 and 6 in this mode no longer
            // move the column.
            units[6767 - cursorOffset] = 100;
            units[6565 - cursorOffset] = 0;
            board.blockedBits |= (1L << cursorRow);
            canvas.statusValues[canvas.playerSlot][4] -= constTable[indexTable[7] + cursorRow];
            if (canvas.aiSide < 0) {
                saveBuffer[0] = 5;
                saveBuffer[1] = (byte) -cursorOffset;
                saveBuffer[2] = (byte) cursorRow;
                bufferOffset = 3;
            }
        }
        return false;
    }

    private void updateTurnState() {
        canvas.stage = 106900;
        // Input is not handled in these modes
        if (canvas.keyActionPending >= 1 && canvas.keyActionPending <= 2) {
            return;
        }
        switch (canvas.lastKeyCode) {
            case -1:
                return;
            case 0:
                canvas.stage = 106940;
                if (currentState == 135 || currentState == 136 || currentState == 137) {
                    actionTarget = -1;
                    // Two-level lookup: activeColumn and its height pick a row offset, and
                    // cursorRow indexes within that row. The entry is then moved into the range of
                    // the current mode's action targets.
                    byte entry = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cursorRow];
                    switch (currentState) {
                        case 135:
                            actionTarget = 154 + entry;
                            break;
                        case 136:
                            actionTarget = 134 + entry;
                            break;
                        case 137:
                            actionTarget = 168 + cursorRow;
                            break;
                        default:
                            break;
                    }
                    action = -1;
                    if (actionTarget >= 0) {
                        actionPending = true;
                        pendingTarget = currentState;
                        currentState = 139;
                        cursorPos2 = -1;
                        pendingAnchorY = -1;
                        dirty = true;
                    }
                }
                canvas.lastKeyCode = -1;
                return;
            case 1:
                canvas.stage = 106910;
                if (currentState == 135) {
                    animDelay = cursorOffset;
                    canvas.lastKeyCode = -1;
                    if (canvas.soundEnabled) {
                        actionId = 271;
                        actionFrame = 0;
                    }
                    currentState = -1;
                    return;
                } else if (currentState != 145) {
                    canvas.lastKeyCode = -1;
                    return;
                }
            case 3:
                canvas.stage = 106920;
                if (currentState == 135 || currentState == 136 || currentState == 137) {
                    actionPending = true;
                    action = -1;
                    pendingTarget = currentState;
                    currentState = 139;
                    actionTarget = 85;
                    cursorPos2 = -1;
                    pendingAnchorY = -1;
                    finished = true;
                    dirty = true;
                    canvas.lastKeyCode = -1;
                    return;
                } else {
                    canvas.stage = 106930;
                    if (currentState == 145) {
                        // The table at offsetTable[67] maps the key code to a 1-based column, and
                        // values above columnCount are ignored. With columnCount 4, a mapped 3
                        // sets cursorRow to 2.
                        if (byteTable[offsetTable[67] + canvas.lastKeyCode] <= columnCount) {
                            cursorRow = byteTable[offsetTable[67] + canvas.lastKeyCode] - 1;
                            applyMode();
                            currentState = -1;
                        }
                    }
                    canvas.lastKeyCode = -1;
                    return;
                }
            case 2:
                canvas.stage = 106960;
                if (!hud.atTop) {
                    hud.position--;
                }
                if (currentState == 135) {
                    // Counts rise up to a per-phase cap read at offsetTable[132]. Key 8 lowers
                    // them but never below 0.
                    if (itemCounts[cursorRow] < byteTable[offsetTable[132] + phase]) {
                        itemCounts[cursorRow]++;
                    }
                }
                // Keys 2, 4, 6 and 8 leave lastKeyCode set and clear only their own commandIds
                // entry.
                commandIds[12] = 0;
                return;
            case 4:
                canvas.stage = 106950;
                if (currentState == 137) {
                    if (units[6868 - cursorOffset] < 0 && findFreeSlot(cursorRow, -1) >= 0) {
                        cursorRow = findFreeSlot(cursorRow, -1);
                        dirty = true;
                    }
                } else if (!finished && cursorRow > 0) {
                    cursorRow--;
                }
                commandIds[10] = 0;
                return;
            case 5:
                canvas.stage = 106970;
                // Keys 5 and 10 break out of the switch into the confirm path below. Key 5 is
                // ignored once finished is set.
                if (!finished) {
                    if (currentState == 145) {
                        applyMode();
                    }
                    break;
                } else {
                    return;
                }
            case 6:
                if (currentState == 137) {
                    if (units[6868 - cursorOffset] < 0 && findFreeSlot(cursorRow, 1) >= 0) {
                        cursorRow = findFreeSlot(cursorRow, 1);
                        dirty = true;
                    }
                } else if (!finished && cursorRow < columnCount - 1) {
                    cursorRow++;
                }
                commandIds[11] = 0;
                return;
            case 7:
            case 9:
                canvas.stage = 106930;
                if (currentState == 145) {
                    if (byteTable[offsetTable[67] + canvas.lastKeyCode] <= columnCount) {
                        cursorRow = byteTable[offsetTable[67] + canvas.lastKeyCode] - 1;
                        applyMode();
                        currentState = -1;
                    }
                }
                canvas.lastKeyCode = -1;
                return;
            case 8:
                if (!hud.atBottom) {
                    hud.position++;
                }
                if (currentState == 135 && itemCounts[cursorRow] > 0) {
                    itemCounts[cursorRow]--;
                }
                commandIds[13] = 0;
                return;
            case 10:
                break;
            // Key 11 runs the same exit steps as the end of the confirm path.
            case 11:
                canvas.stage = 106990;
                hasPending = false;
                canvas.stage = 106991;
                if (currentState == 137 && units[6868 - cursorOffset] < 0) {
                    units[6565 - cursorOffset] = (byte) cursorRow;
                }
                if (pendingTarget >= 0) {
                    canvas.stage = 106992;
                    if (currentState == 139 && pendingTarget == 135 && !finished) {
                        cursorRow = 0;
                    }
                    currentState = pendingTarget;
                    pendingTarget = -1;
                    dirty = true;
                    finished = false;
                    canvas.lastKeyCode = -1;
                    return;
                } else {
                    if (currentState != 145) {
                        canvas.stage = 106993;
                        if (canvas.soundEnabled) {
                            actionId = 271;
                            actionFrame = 0;
                        }
                        finished = false;
                    }
                    currentState = -1;
                    canvas.lastKeyCode = -1;
                    return;
                }
            default:
                return;
        }
        // hasPending is set only by the mode-136 prompt below, so a confirm while it is set ends
        // the turn through event 34.
        canvas.stage = 106980;
        if (hasPending) {
            canvas.stage = 106981;
            hasPending = false;
            animStepA = -12;
            animStepB = -12;
            action = -12;
            canvas.gamePhase = 0;
            cursorKind = 3;
            lastLevel = phase;
            setAction(34, true);
            code = 4;
            canvas.lastKeyCode = -1;
            return;
        }
        if (finished) {
            canvas.stage = 106982;
            // The unit id is read unsigned, 0..255, from units at 5454 - cursorOffset.
            board.takeDamage((byte) -cursorOffset, units[5454 - cursorOffset] & 0xff);
            pendingTarget = -1;
            if (canvas.aiSide < 0) {
                saveBuffer[0] = 7;
                saveBuffer[1] = (byte) (-cursorOffset);
                bufferOffset = 2;
            }
        }
        if (currentState == 136) {
            canvas.stage = 106983;
            buildItem = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cursorRow];
            placeType = board.unitTypes[buildItem];
            // Types below 15 are diverted to the prompt in state 139 when status value 1 reaches
            // the per-phase threshold. Failing that, they are diverted when it reaches 50. Only
            // the first prompt sets hasPending.
            if (placeType < 15) {
                if (canvas.statusValues[canvas.playerSlot][1] >= byteTable[offsetTable[133] + phase]) {
                    // (byte) 255 stores -1.
                    placeType = (byte) 255;
                    actionPending = true;
                    action = -1;
                    currentState = 139;
                    actionTarget = 30;
                    cursorPos2 = 136;
                    pendingAnchorY = 136;
                    hasPending = true;
                    dirty = true;
                    return;
                }
            }
            if (placeType < 15 && canvas.statusValues[canvas.playerSlot][1] >= 50) {
                placeType = (byte) 255;
                actionPending = true;
                action = -1;
                currentState = 139;
                actionTarget = 37;
                dirty = true;
                return;
            } else {
                units[6868 - cursorOffset] = (byte) cursorRow;
                animating = true;
                // Keeps the unit's footprint inside the 6-column view with a one-cell margin.
                // Width comes from byteTable[18], and types 121 and up count as one cell. With
                // viewX 10 and width 2, cursor x is held to 11..13.
                cursorX = (byte) Board.clamp(cursorX, board.viewX + 1, board.viewX + 6 - (placeType >= 121 ? 1 : canvas.spriteBytes[18][placeType]) - 1);
                cursorY = (byte) Board.clamp(cursorY, board.viewY + 1, (board.viewY + board.viewHeight) - (placeType >= 121 ? 1 : canvas.spriteBytes[19][placeType]) - 1);
            }
        }
        // A true result keeps the current mode and leaves lastKeyCode as it is.
        if (placeMarkers()) {
            return;
        }
        canvas.stage = 106990;
        hasPending = false;
        canvas.stage = 106991;
        // In mode 137 with no type chosen, the highlighted column is remembered at 6565 -
        // cursorOffset.
        if (currentState == 137 && units[6868 - cursorOffset] < 0) {
            units[6565 - cursorOffset] = (byte) cursorRow;
        }
        if (pendingTarget >= 0) {
            canvas.stage = 106992;
            // Returning from the prompt to mode 135 without finishing restarts the column at 0.
            if (currentState == 139 && pendingTarget == 135 && !finished) {
                cursorRow = 0;
            }
            currentState = pendingTarget;
            pendingTarget = -1;
            dirty = true;
            finished = false;
            canvas.lastKeyCode = -1;
            return;
        }
        // Leaving any mode other than 145 sets actionId 271 when sound is enabled.
        if (currentState != 145) {
            canvas.stage = 106993;
            if (canvas.soundEnabled) {
                actionId = 271;
                actionFrame = 0;
            }
            finished = false;
        }
        currentState = -1;
        canvas.lastKeyCode = -1;
    }

    /**
     * Enters the saved pendingTarget mode and clears it. Mode 139 re-arms the action with
     * actionDuration, and modes 139 and 137 request a redraw.
     */
    private void commitPendingState() {
        currentState = pendingTarget;
        pendingTarget = -1;
        // cursorOffset and cursorRow are taken from animStepB and cursorPos2.
        cursorOffset = (short) animStepB;
        cursorRow = cursorPos2;
        if (currentState == 139) {
            actionPending = true;
            actionTarget = actionDuration;
        }
        if (currentState == 139 || currentState == 137) {
            dirty = true;
        }
    }

    private void moveCursor() {
        switch (canvas.lastKeyCode) {
            case -1:
                return;
            case 1:
            case 3:
                canvas.stage = 109100;
                // Keys 1 and 3 set mapScale to 1 and 2. mapScale divides the cell sizes used by keys 6
                // and 8, so it must be nonzero before those keys arrive.
                mapScale = (canvas.lastKeyCode + 1) / 2;
                code = 4;
                canvas.lastKeyCode = -1;
                return;
            case 2:
                canvas.stage = 109400;
                if (cameraY > 0) {
                    // The cursor steps 1 cell at difficulty 0 and 2 otherwise. It never goes below
                    // 0 or past the last row or column of the board.
                    cameraY = Math.max(cameraY - (canvas.keyActionPending == 0 ? 1 : 2), 0);
                    // When the cursor comes within 5 cells of the window edge, mapLeft or mapTop
                    // moves by 20 and code gives the direction: 0 left, 1 right, 2 up, 3 down.
                    if (mapTop > 0 && cameraY - mapTop < 5) {
                        mapTop -= 20;
                        code = 2;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                canvas.stage = 109200;
                if (cameraX > 0) {
                    cameraX = Math.max(cameraX - (canvas.keyActionPending == 0 ? 1 : 2), 0);
                    if (mapLeft > 0 && cameraX - mapLeft < 5) {
                        mapLeft -= 20;
                        code = 0;
                        return;
                    }
                    return;
                }
                return;
            case 5:
            case 10:
                {
                    canvas.stage = 109600;
                    cursorX = (byte) cameraX;
                    cursorY = (byte) cameraY;
                    byte oldViewX = board.viewX;
                    byte oldViewY = board.viewY;
                    // Centres a 6-column view on the cursor, clamped to the board; board width 20
                    // and cursor x 18 give viewX 12. shiftView takes the difference from the old
                    // view, so the old values must be read first.
                    board.viewX = (byte) Board.clamp(cursorX - 3, 0, board.width - 6);
                    board.viewY = (byte) Board.clamp(cursorY - board.viewHeight / 2, 0, board.height - board.viewHeight);
                    shiftLayout(board.viewX - oldViewX, board.viewY - oldViewY);
                    refreshView();
                    canvas.stage = 109610;
                    if (placeType >= 0) {
                        checkPlacement();
                    }
                }
                // falls through to close the cursor view
            case 11:
                canvas.stage = 109700;
                code = 4;
                canvas.gamePhase = 1;
                cameraDirty = true;
                canvas.lastKeyCode = -1;
                return;
            case 6:
                canvas.stage = 109300;
                if (cameraX < board.width - 1) {
                    cameraX = Math.min(cameraX + (canvas.keyActionPending == 0 ? 1 : 2), board.width - 1);
                    if (mapLeft < board.width - (mapWidth / mapScale) && (mapLeft + (mapWidth / mapScale)) - cameraX < 5) {
                        mapLeft += 20;
                        code = 1;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                canvas.stage = 109500;
                if (cameraY < board.height - 1) {
                    cameraY = Math.min(cameraY + (canvas.keyActionPending == 0 ? 1 : 2), board.height - 1);
                    if (mapTop < board.height - (mapHeight / mapScale) && (mapTop + (mapHeight / mapScale)) - cameraY < 5) {
                        mapTop += 20;
                        code = 3;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleKeys() {
        canvas.stage = 108210;
        boolean var3 = false;
        // && binds tighter than ||, so action 67 alone qualifies, while action 71 also needs no
        // pending config, a connection and connection mode 0. The config.state == -1 test applies
        // to both.
        if ((this.action == 67 || this.action == 71 && this.config.pending == null && this.canvas.eventHandled
                && this.canvas.linkRole == 0) && this.config.state == -1) {
            this.config.state = 0;
            this.canvas.nextAction = 6;
            this.canvas.lastKeyCode = -1;
            var3 = true;
        } else if (this.action == 69) {
            if (this.config.fetch()) {
                if (this.config.items.size() > 0) {
                    this.setAction(81, true);
                } else {
                    this.setAction(70, true);
                    this.returnCursor = -1;
                }
            } else {
                this.setAction(68, true);
            }

            this.canvas.lastKeyCode = -1;
            var3 = true;
        } else if (this.action == 71 && this.config.pending == null && this.canvas.eventHandled
                && this.canvas.linkRole == 1) {
            // Every listed item whose digits equal the player id is tried; the loop does not stop
            // at the first success.
            if (this.config.fetch() && this.config.items.size() > 0) {
                for (int i = 0; i < this.config.items.size(); ++i) {
                    int id = this.parseDigits((String) this.config.items.elementAt(i));
                    if (this.canvas.tickCount == id && this.config.open(i)) {
                        this.config.state = 2;
                        this.canvas.nextAction = 1;
                    }
                }
            }

            if (this.canvas.nextAction != 1) {
                this.setAction(74, true);
                // Four bytes are appended only with more than 500 bytes of headroom: session id
                // high byte, low byte, connection mode, then -1. For example, session 0x1234
                // writes 0x12, 0x34.
                if (this.canvas.saveBuffer.length > this.canvas.saveLength + 500) {
                    this.canvas.saveBuffer[this.canvas.saveLength] = (byte) (this.canvas.score >> 8);
                    this.canvas.saveBuffer[this.canvas.saveLength + 1] = (byte) this.canvas.score;
                    this.canvas.saveBuffer[this.canvas.saveLength + 2] = this.canvas.linkRole;
                    this.canvas.saveBuffer[this.canvas.saveLength + 3] = -1;
                    this.canvas.saveLength += 4;
                }
            }

            this.canvas.lastKeyCode = -1;
            var3 = true;
        } else if (this.highlight != 0) {
            this.highlight = 0;
            var3 = true;
        } else if (this.actionId >= 0) {
            this.canvas.lastKeyCode = -1;
            var3 = true;
        } else if (this.action == 18 && this.animFrame != 0) {
            this.canvas.lastKeyCode = -1;
            var3 = true;
        }

        // One of the branches above consumed this key.
        if (var3) {
            return;
        }

        int var4;
        byte command;
        // Overlay modes 1 and 2 swallow keys and leave pendingKey set.
        if (this.canvas.keyActionPending >= 1 && this.canvas.keyActionPending <= 2) return;

        // resolve the selected menu entry to its command byte
        var4 = this.cursorRow;
        // The entry's command byte is at the screen's start offset plus the cursor. For example, a
        // start of 10 with cursor 2 reads byteTable[offsetTable[80] + 12].
        command = this.byteTable[this.offsetTable[80]
                + (this.byteTable[this.offsetTable[81] + this.action] & 255) + var4];
        // True when this screen has at least one entry: the gap between this action's start offset
        // and the next action's. For example, starts of 10 and 13 mean 3 entries.
        var3 = (this.byteTable[this.offsetTable[81] + this.action + 1] & 255) - (this.byteTable[this.offsetTable[81]
                + this.action] & 255) > 0;
        // One flag bit per action: byte action >> 3, bit action & 7. For example, action 18 tests
        // bit 2 of byte 2.
        boolean scrollsText = (this.byteTable[this.offsetTable[89] + (this.action >> 3)] & 1 << (this.action & 7)) != 0;
        switch (this.canvas.lastKeyCode) {
            case -1 :
                return;
            case 1 :
                // Key 1 opens the report form with sending false, key 9 with sending true. Both
                // start from an empty description and the first type.
                this.sending = false;
                this.descriptionField.setString("");
                this.sendTypeGroup.setSelectedIndex(0, true);
                this.canvas.host.display.setCurrent(this.reportForm);
                this.canvas.lastKeyCode = -1;
                break;
            case 2 :
                if (scrollsText) {
                    if (!this.hud.atTop)
                        --this.hud.position;
                } else if (this.cursorRow > 0) {
                    int previous;
                    if ((previous = this.findNextItem(this.cursorRow, -1)) >= 0) {
                        this.cursorRow = previous;
                        // Scrolls up just far enough to show the cursor.
                        if (this.cursorRow < this.scrollTop)
                            this.scrollTop = this.cursorRow;
                        // Scroll direction for the highlight: 1 moving up, -1 moving down, 0
                        // without smooth scrolling.
                        this.highlight = this.canvas.fullRedraw ? 1 : 0;
                    }
                }

                this.commandIds[12] = 0;
                return;
            case 3 :
                this.canvas.lastKeyCode = -1;
                return;
            case 5 :
            case 10 :
                this.commandIds[14] = 0;
                // Action 52 never runs the script here. Action 48 only sets the language.
                if (!this.running && this.action != 52) {
                    if (this.action == 48) {
                        this.canvas.activeIndex = (byte) this.cursorRow;
                    } else {
                        if (this.action == 60) {
                            // Action 60 drops cached text before its script runs.
                            this.canvas.stringTable = null;
                        }

                        this.runScript();
                        // When the script did not start running, the key stays pending.
                        if (!this.running) return;
                    }
                }

                if (this.handleNavigation()) return;
                // a negative code or a screen change that failed runs the command directly
                if (var3 && (this.byteTable[this.offsetTable[83] + command] < 0
                        || !this.setAction(this.byteTable[this.offsetTable[83] + command], true))) {
                    byte entryCommand = this.byteTable[this.offsetTable[80]
                            + (this.byteTable[this.offsetTable[81] + this.action] & 255) + var4];
                    switch (this.byteTable[this.offsetTable[83] + entryCommand]) {
                        case -18 :
                        case -17 :
                        case -15 :
                        case -14 :
                        case -13 :
                        case -12 :
                        case -11 :
                        case -10 :
                        case -9 :
                        case -8 :
                            this.runCommand(entryCommand);
                            break;
                        case -7 :
                        case -2 :
                            this.handleCommand(entryCommand);
                            break;
                        case -6 :
                        case -5 :
                        case -4 :
                        case -3 :
                            this.canvas.stage = 108250;
                            switch (this.byteTable[this.offsetTable[83] + entryCommand]) {
                                case -6 :
                                    this.resetTurn();
                                    break;
                                case -5 :
                                    this.canvas.quit();
                                    break;
                                case -4 :
                                    try {
                                        // With no entry list, the config address is opened
                                        // directly; otherwise the list screen is shown.
                                        if (this.action == 0) {
                                            this.entries = this.canvas.launcher.getEntries();
                                            if (this.entries == null) {
                                                ((MIDlet) this.canvas.host)
                                                        .platformRequest(this.canvas.launcher.getUrl());
                                            } else {
                                                this.setAction(62, true);
                                            }
                                        } else if (this.action == 3) {
                                            ((MIDlet) this.canvas.host).platformRequest(this.canvas.launcher.url);
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                case -3 :
                                    this.saveState(true);
                                    // The saved stage goes into the current mode's slot: baseMin,
                                    // singleModeStage or twoPlayerStage.
                                    if (this.mode == 0)
                                        this.baseMin = this.stage;
                                    else if (this.mode == 1)
                                        this.singleModeStage = this.stage;
                                    else
                                        this.twoPlayerStage = this.stage;
                                    this.saveSettings();
                                    this.setAction(this.returnScreen, true);
                                    break;
                                default :
                                    break;
                            }
                            break;
                        default :
                            break;
                    }
                }

                if (this.action == 18) {
                    // Paging continues only while another row exists in this message and it shares
                    // the current row's step.
                    if (this.subFrame + 1 < (this.byteTable[this.offsetTable[157] + this.messageGroup + 1] & 0xFF)
                            - (this.byteTable[this.offsetTable[157] + this.messageGroup] & 0xFF)
                            && this.byteTable[this.offsetTable[159] + (this.byteTable[this.offsetTable[157]
                                    + this.messageGroup] & 0xFF) + this.subFrame] == this.byteTable[this.offsetTable[159]
                                            + (this.byteTable[this.offsetTable[157] + this.messageGroup]
                                                    & 0xFF) + this.subFrame + 1]) {
                        // the next row has the same step, so advance inline
                        ++this.subFrame;
                        this.actionTarget = (this.byteTable[this.offsetTable[157] + this.messageGroup] & 0xFF)
                                + this.subFrame;
                        this.dirty = true;
                    } else {
                        // A negative stopFlag makes later keys on action 18 be dropped by the
                        // check near the top.
                        this.animFrame = -1;
                    }
                }

                this.canvas.lastKeyCode = -1;
                return;
            case 7 :
                this.canvas.lastKeyCode = -1;
                return;
            case 8 :
                if (scrollsText) {
                    if (!this.hud.atBottom)
                        ++this.hud.position;
                } else if (this.cursorRow < this.columnCount - 1) {
                    int row;
                    if ((row = this.findNextItem(this.cursorRow, 1)) >= 0) {
                        this.cursorRow = row;
                        var4 = 0;

                        // Walks back visibleRows - 1 items to find the top row that keeps the cursor
                        // visible; scrollTop only moves down.
                        for (; var4 < this.visibleRows - 1 && row >= 0; ++var4) {
                            row = this.findNextItem(row, -1);
                        }

                        if (row > this.scrollTop)
                            this.scrollTop = row;
                        this.highlight = this.canvas.fullRedraw ? -1 : 0;
                    }
                }

                this.commandIds[13] = 0;
                return;
            case 9 :
                this.sending = true;
                this.descriptionField.setString("");
                this.sendTypeGroup.setSelectedIndex(0, true);
                this.canvas.host.display.setCurrent(this.reportForm);
                this.canvas.lastKeyCode = -1;
                return;
            case 11 :
                this.commandIds[15] = 0;
                if (!this.running && this.action != 53 && this.action != 60
                        && (this.byteTable[this.offsetTable[91] + (this.action >> 3)] & 1 << (this.action & 7)) != 0) {
                    this.runScript();
                    if (!this.running) return;
                }

                this.processInput();
                this.canvas.lastKeyCode = -1;
                break;
            default :
                break;
        }
    }

    final void finishLogin() {
        if (this.config.ready) {
            this.canvas.tickCount = this.playerId;
            this.writeHeader();
            return;
        }
        // A config that is not ready shows screen 68 and resets syncStep.
        this.setAction(68, true);
        this.canvas.nextAction = -1;
    }

    /**
     * Handles a confirmed selection on the current screen. Returns true when
     * the selection was consumed here.
     */
    private boolean handleNavigation() {
        this.canvas.stage = 108220;
        if (this.action == 28) {
            this.hasFocus = true;
            this.saveSettings();
        }

        if (this.action == 0) {
            this.canvas.playerSlot = 1;
            this.canvas.aiSide = 0;
        }

        if (this.action == 80 && this.cursorRow < 2) {
            this.canvas.linkRole = (byte) this.cursorRow;
            this.dirtyFlag = false;
        }

        if ((this.action == 19 || this.action == 25 || this.action == 26)
                    && this.mode == 2 && this.canvas.linkGame) {
            this.saveBuffer[0] = -4;
            this.bufferOffset = 1;
            this.canvas.linkGame = false;
        }

        if (this.action == 24 && this.mode == 2
                    && this.canvas.linkGame) {
            this.saveBuffer[0] = -5;
            this.bufferOffset = 1;
            this.canvas.linkGame = false;
        }

        if (this.action == 82) {
            this.animStepB = 82;
            this.cursorPos2 = this.cursorRow;
        }

        if (this.action == 76) {
            // The unlock needs a positive flag that matches randomPower. The flags are cleared and
            // saved either way.
            if (this.flag > 0 && this.flag == this.randomPower) {
                this.cameraY2 |= 1 << this.flagQ;
                // phase counts how many of bits 0 and 1 are set. For example, mask 3 gives 2 and
                // mask 2 gives 1.
                this.phase = (this.cameraY2 & 1) + (this.cameraY2 >> 1 & 1);
                this.saveProgressStore();
            }

            this.flagR = 0;
            this.flag = 0;
            this.saveSettings();
        }

        if (this.action == 91) this.canvas.playerSlot = (byte) this.cursorRow;

        // Cursor 0 gives 23, 1 gives 22, and anything else gives 20.
        if (this.action == 93)
            this.levelFlagsId = this.cursorRow == 0 ? 23 : (this.cursorRow == 1 ? 22 : 20);

        if (this.action == 94) {
            if (this.phoneModel != "" && this.phoneModel != null) this.sendLoginPacket();
            else this.initRandomKey();
        }

        if (this.action == 73) {
            this.config.state = -1;
            this.canvas.nextAction = -1;
            this.config.reset();
        }

        // Both returning branches below need mode 2.
        if (this.action == 17 && this.mode == 2) {
            this.messageGroup = -1;
            this.setAction(71, true);
            this.canvas.lastKeyCode = -1;
            return true;
        }

        if (this.action == 26 && this.mode == 2) {
            this.setAction(12, true);
            this.canvas.lastKeyCode = -1;
            return true;
        }

        // Cursor 0..2 picks the mode; only the third mode sets menuMode to -1.
        if (this.action == 0 && this.cursorRow < 3) {
            this.mode = this.cursorRow;
            this.canvas.aiSide = this.cursorRow < 2 ? 0 : -1;
            // Offers the resume prompt (screen 42) only when there is something to resume. Saving
            // 4 or 6 as the action makes the prompt return there.
            if ((this.mode == 0 && this.baseMax < 0 && this.canvas.statusValues[0][10] > 0) || (this.mode == 1
                    && this.cursor > 0)) {
                this.action = this.mode == 0 ? 4 : 6;
                this.animStepA = 0;
                this.animStepB = 0;
                this.cursorPos2 = this.pendingAnchorY = this.cursorRow;
                this.setAction(42, true);
                this.canvas.lastKeyCode = -1;
                return true;
            }
        }

        if ((this.action == 1 || this.action == 92) && this.cursorRow == 0
                    && this.canvas.aiSide < 0) {
            this.setAction(this.canvas.linkGame ? 71 : 72, true);
            this.canvas.lastKeyCode = -1;
            return true;
        }

        if (this.action == 72) {
            this.setAction(this.canvas.linkRole == 0 ? 1 : 0, true);
            this.canvas.lastKeyCode = -1;
            return true;
        }

        if (this.action == 81 && this.config.state == -1) {
            // A failed open shows screen 68.
            if (this.config.open(this.cursorRow)) {
                this.canvas.tickCount = this.parseDigits((String) this.config.items.elementAt(this.cursorRow));
                this.config.state = 2;
                this.canvas.nextAction = 1;
            } else {
                this.setAction(68, true);
            }

            this.canvas.lastKeyCode = -1;
            return true;
        }

        int var1;
        if (this.action == 57) {
            this.animStepB = 57;
            this.cursorPos2 = this.cursorRow;
            this.setAction(58, true);
            this.canvas.lastKeyCode = -1;
            return true;
        }

        if (this.action == 8) {
            if (this.itemIds[this.cursorRow] == 0) this.setAction(59, true);
            else {
                this.animStepA = 8;
                this.animStepB = 8;
                this.cursorPos2 = this.pendingAnchorY = this.cursorRow;
                this.setAction(this.checks[this.cursorRow] < 2 ? 54 : 55, true);
            }

            this.canvas.lastKeyCode = -1;
            return true;
        }

        if (this.action != 59 && this.action != 86) {
            if (this.action == 48) {
                this.canvas.activeIndex = (byte) this.cursorRow;

                // Copies tiles and attrs from [sizes[49], sizes[50]) to start at sizes[216], and
                // sets sizes[217] to the end. For example, 10..14 copied to 100 gives 105.
                for (var1 = 0; var1 < this.hud.sizes[1][50] - this.hud.sizes[1][49]; ++var1) {
                    this.hud.charCodes[1][var1 + this.hud.sizes[1][216]] = this.hud.charCodes[1][var1
                            + this.hud.sizes[1][49]];
                    this.hud.charFlags[1][var1 + this.hud.sizes[1][216]] = this.hud.charFlags[1][var1
                            + this.hud.sizes[1][49]];
                }

                this.hud.sizes[1][217] = (short) (this.hud.sizes[1][216] + this.hud.sizes[1][50]
                        - this.hud.sizes[1][49]);
                if (!this.running) {
                    // scriptPos is advanced by 5 only for readDialog and restored afterwards.
                    this.subStep = 2;
                    this.scriptPos += 5;
                    this.readDialog();
                    this.scriptPos -= 5;
                } else {
                    this.canvas.loadStringTables(2);
                }

                this.setAction(60, true);
                this.canvas.lastKeyCode = -1;
                return true;
            }

            if (this.action == 60) {
                this.canvas.stringTable = null;
                this.canvas.loadStringTables(1);
                if (this.canvas.versionCode == 4 && (this.canvas.activeIndex == 1 || this.canvas.activeIndex == 2)
                        && System.currentTimeMillis() >= 1241092746184L) {
                    // Overwrites two text entries with combined hash values for this device and
                    // language.
                    this.canvas.localizedStrings[0][3] = "" + (this.hashPartA | this.hashPartB);
                    this.canvas.localizedStrings[0][4] = "" + (this.hashPartC | this.hashPartD);
                }

                this.saveSettings();
            }

            if (this.action == 75 && this.loaded) {
                this.setAction(50, true);
                this.loaded = false;
                this.animStepA = 27;
                this.animStepB = 27;
                this.canvas.lastKeyCode = -1;
                return true;
            }

            if (this.action == 15) {
                // Advances only up to the last row; at the last row the key falls through as
                // unconsumed.
                if (this.actionTarget < (this.byteTable[this.offsetTable[157] + 1] & 0xFF) - 1) {
                    ++this.actionTarget;
                    this.dirty = true;
                    this.canvas.lastKeyCode = -1;
                    return true;
                }
            } else if (this.action == 7) {
                // var1 counts the fixed levels listed before the saved slots; only mode 1 has any.
                // A cursor past them picks the (cursor - var1)-th used slot in this mode's 50-slot
                // block (mode 1: 0..49, mode 2: 50..99).
                var1 = this.mode == 1 ? Math.min(this.maxLevel, this.byteTable[this.offsetTable[134] + this.phase])
                        : 0;
                if (this.cursorRow > var1) {
                    int var3 = 0;
                    int var4 = (this.mode - 1) * 50;

                    while (var4 < this.mode * 50) {
                        if (this.mapIds[var4] >= 0) {
                            ++var3;
                            if (var3 == this.cursorRow - var1) break;
                        }

                        ++var4;
                    }

                    // Stage holds the slot index plus 8. runCommand's delete branch compares
                    // singleModeStage and twoPlayerStage against the same encoding. For example, slot 53
                    // gives stage 61.
                    this.stage = var4 + 7 + 1;
                } else {
                    this.stage = this.mode == 1 ? this.cursorRow : 7;
                }

                if (this.mode == 1) this.setAction(10, true);
                else this.setAction(91, true);

                this.canvas.lastKeyCode = -1;
                return true;
            }

            if (this.action == 27) {
                this.bonus = 1;
                this.canvas.startMusic();
            }

            if (this.action == 10) {
                this.difficulty = this.cursorRow;
                if (this.mode == 0) {
                    this.campaignDifficulty = this.difficulty;
                } else {
                    this.levelDifficulty = this.difficulty;
                }

                this.saveSettings();
            }

            if (this.action == 12) {
                // The campaign's end, or a won downloaded map (its stage kept in cursor), offers the
                // score; the return cursor is reset.
                if (this.mode == 0 && this.stage < 0 || this.mode == 1 && this.stage > 6 && this.cursor > 0) {
                    this.action = 0;
                    this.animStepA = 0;
                    this.animStepB = 0;
                    this.pendingAnchorY = 0;
                    this.cursorPos2 = 0;
                    if (this.mode != 0) {
                        this.setAction(33, true);
                    } else {
                        this.setAction(47, true);
                    }

                    this.canvas.lastKeyCode = -1;
                    return true;
                }

                if (this.mode != 0) {
                    this.action = -1;
                    this.setAction(0, true);
                    this.canvas.lastKeyCode = -1;
                    return true;
                }
            }

            return false;
        }

        // Records the screen and cursor to return to before the kind list opens.
        this.animStepB = this.animStepA = this.action;
        this.cursorPos2 = this.pendingAnchorY = this.cursorRow;
        this.lastLevel = 4;

        // find the cursor-th kind that has a positive count
        for (var1 = 0, this.cursorKind = 0; this.cursorKind < 5; ++this.cursorKind) {
            // Kinds are visited in keyOrder, so with counts for kinds 0 and 3 only, cursor 1
            // selects kind 3.
            if (this.canvas.statusFlags[this.keyOrder[this.cursorKind]] > 0) {
                if (this.cursorRow == var1) break;
                ++var1;
            }
        }

        this.cursorKind = this.keyOrder[this.cursorKind];
        this.setAction(34, true);
        this.canvas.lastKeyCode = -1;
        return true;
    }

    /**
     * Runs a menu command identified by its command byte.
     */
    private void runCommand(byte command) {
        this.canvas.stage = 108230;
        switch (this.byteTable[this.offsetTable[83] + command]) {
            case -18 :
                try {
                    ((MIDlet) this.canvas.host).platformRequest("http://wap.studio.example/?p=mtog&l=ru");
                } catch (Exception var10) {
                }
                break;
            case -17 :
                // delete the selected saved slot
                int var2 = (this.mode - 1) * 50;
                int var5;

                for (var5 = 0; var2 < this.mode * 50; ++var2) {
                    if (this.mapIds[var2] >= 0) {
                        if (this.cursorPos2 == var5) break;
                        ++var5;
                    }
                }

                try {
                    // Slot 5 names store "aow205" and slot 57 names "aow257". A failed delete is
                    // ignored and the slot is still freed.
                    RecordStore.deleteRecordStore("aow2" + (var2 < 10 ? "20" : "2") + var2);
                } catch (Exception var9) {
                }

                this.mapIds[var2] = -1;
                // Clears the mode's remembered stage when it pointed at the deleted slot.
                if (this.mode == 1 && this.singleModeStage == var2 + 7 + 1)
                    this.singleModeStage = -1;
                else if (this.mode == 2 && this.twoPlayerStage == var2 + 7 + 1)
                    this.twoPlayerStage = -1;

                this.saveSettings();
                this.action = 6;
                this.setAction(57, true);
                break;
            case -15 :
                try {
                    ((MIDlet) this.canvas.host).platformRequest(this.messageText);
                } catch (Exception var10) {
                }

                this.action = -1;
                this.setAction(this.animStepA, true);
                break;
            case -14 :
                // With no screen to go back to, this hands off through anchor, stateChange and
                // code. Otherwise it restores the saved screen and cursor.
                if (this.animStepA < 0) {
                    this.currentState = (short) this.pendingAnchorY;
                    this.canvas.gamePhase = 1;
                    this.code = 4;
                } else {
                    this.setAction(this.animStepA, false);
                    this.cursorRow = this.pendingAnchorY;
                }
                break;
            case -13 :
                try {
                    // The address is built once and reused on later presses.
                    if (this.pendingText == "" || this.pendingText == null) {
                        this.pendingText = "http://studio.example/wap/?p="
                                + "score&game=" + "0" + "&mid=" + this.playerId + "&rating="
                                + (this.mode == 0 || this.stage <= 7 ? 0 : this.mapIds[this.stage - 7 - 1]) + "&page="
                                + 0 + "&count=25&center=1";
                    }

                    ((MIDlet) this.canvas.host).platformRequest(this.pendingText);
                } catch (Exception var10) {
                }

                this.setAction(this.animStepB, false);
                this.cursorRow = this.cursorPos2;
                break;
            case -12 :
                if (this.animStepB < 0) {
                    this.currentState = (short) this.cursorPos2;
                    this.canvas.gamePhase = 1;
                    this.code = 4;
                } else {
                    this.setAction(this.animStepB, false);
                    this.cursorRow = this.cursorPos2;
                }
                break;
            case -11 :
                break;
            case -10 :
                if (this.lastLevel == 6) {
                    if (this.computeChecksum((int) this.cursorKind, 6) == 0) {
                        this.setAction(62, true);
                    } else {
                        this.setAction(36, true);
                    }
                } else if (this.lastLevel <= 3) {
                    this.initRandomKey();
                    // Levels 0 and 1 always check kind 3; levels 2 and 3 check the chosen kind.
                    var2 = this.computeChecksum(this.lastLevel < 2 ? 3 : this.cursorKind,
                            this.lastLevel);
                    if (var2 == 0) {
                        this.flagR = 3;
                        this.flagQ = this.lastLevel;
                        this.storedOption = this.cursorKind;
                        this.saveSettings();
                        this.setAction(37, true);
                    } else {
                        this.flag = 0;
                        this.flagR = 0;
                        this.saveSettings();
                        this.setAction(35, true);
                    }
                } else if (this.lastLevel == 4) {
                    if (this.computeChecksum((int) this.cursorKind, 4) == 0) {
                        this.setAction(38, true);
                    } else {
                        this.setAction(36, true);
                    }
                } else if (this.lastLevel == 5) {
                    if (this.computeChecksum((int) this.cursorKind, 5) == 0) {
                        this.setAction(40, true);
                    } else {
                        this.setAction(41, true);
                    }
                }
                break;
            case -9 :
                // Cycles 0, 1, 2, 0.
                this.applyPhase(this.canvas.gameSpeed, (this.canvas.gameSpeed + 1) % 3);
                this.saveSettings();
                break;
            case -8 :
                // toggle music
                this.bonus ^= 1;
                // Turning music off also zeroes the volume level.
                if (this.bonus == 0) {
                    this.canvas.volumeLevel = 0;
                    this.canvas.stopMusic();
                } else {
                    this.canvas.startMusic();
                }
                break;
            default :
                break;
        }
    }

    /*
     * This class keeps menu, text-entry and selection state and turns key commands into actions
     * through the tables in data.
     */
    private void handleCommand(byte command) {
        canvas.stage = 108240;
        switch (byteTable[offsetTable[83] + command]) {
            case -7:
                messageGroup = -1;
                dirty = true;
                // With sound on, only the sound is queued and the method returns; phase and return
                // state are left unchanged on this path.
                if (canvas.soundEnabled) {
                    actionId = 271;
                    actionFrame = 0;
                    return;
                }
                canvas.gamePhase = 1;
                code = 4;
                if (pendingTarget >= 0) {
                    commitPendingState();
                    return;
                }
                break;
            case -2:
                if (mode == 0) {
                    // Play continues from baseMax while it is above baseMin. Past the chapter's
                    // entry in the offsets[134] table, prompt 9 with request type 3 comes first.
                    if (baseMax > baseMin) {
                        stage = baseMax;
                        if (stage > byteTable[offsetTable[134] + phase]) {
                            action = 0;
                            animStepB = 0;
                            cursorPos2 = 0;
                            animStepA = 9;
                            pendingAnchorY = 0;
                            lastLevel = phase;
                            cursorKind = 3;
                            setAction(29, true);
                            return;
                        }
                        actionTarget = 0;
                        setAction(9, true);
                        return;
                    }
                    stage = baseMin;
                } else {
                    stage = mode == 1 ? singleModeStage : twoPlayerStage;
                    if (mode == 2) {
                        canvas.linkRole = 0;
                    }
                }
                // resetTurn sets freshStart true before the same loadLevelData call.
                freshStart = false;
                loadLevelData();
                loadState(true);
                if (mode == 2) {
                    dirtyFlag = true;
                    if (action == 22) {
                        canvas.linkGame = false;
                        saveBuffer[0] = -6;
                        config.bufferLength = 1;
                        config.state = 1;
                        canvas.nextAction = 9;
                        bufferOffset = 0;
                    }
                    setAction(67, true);
                    return;
                }
                canvas.gamePhase = 1;
                code = 4;
                canvas.linkGame = true;
                break;
            default:
                break;
        }
    }

    private void resetTurn() {
        if (mode == 0) {
            if (stage == 0) {
                highScore = 0;
                misses = 0;
                baseMax = 0;
                // With baseMax now 0, only a negative maxLevel changes here.
                maxLevel = Math.max(baseMax, maxLevel);
                // This leaves baseMax 0 above baseMin, so handleCommand continues from baseMax.
                baseMin = -1;
                canvas.statusValues[0][10] = 0;
                saveSettings();
                saveSessionStore();
            } else {
                loadSessionStore();
                // A nonzero highScore on restart counts as a miss before it is cleared and saved.
                if (highScore > 0) {
                    misses++;
                    highScore = 0;
                    saveSessionStore();
                }
            }
        } else if (mode == 1) {
            highScore = 0;
            misses = 0;
            singleModeStage = -1;
            saveSessionStore();
        } else if (!dirtyFlag) {
            twoPlayerStage = -1;
        }
        // A resumed mode 2 game keeps its loaded level.
        if (mode != 2 || !dirtyFlag) {
            freshStart = true;
            loadLevelData();
        }
        if (mode == 2) {
            action = 1;
            cursorRow = 0;
            setAction(71, true);
        } else {
            canvas.gamePhase = 1;
            code = 4;
        }
        canvas.linkGame = true;
    }

    private void processInput() {
        canvas.stage = 108260;
        if (action == 28) {
            hasFocus = false;
            saveSettings();
        }
        if ((action == 14 || action == 82) && !needsRedraw) {
            returnScreen = 1;
            returnCursor = action == 82 ? 5 : 6;
        }
        if (action == 67 || canvas.eventHandled && action == 71) {
            canvas.nextAction = -1;
            config.reset();
        }
        // Actions 1, 92 and 17 skip the table at offsets[85] and fall through to action 71 or 72,
        // unless an event is pending.
        if (action != 1 && action != 92 && action != 17 || canvas.aiSide >= 0) {
            if (byteTable[offsetTable[85] + action] == -20) {
                connection.cancel();
                setAction(61, false);
                cursorRow = 0;
                return;
            }
            if (byteTable[offsetTable[85] + action] == -12) {
                if (animStepB < 0) {
                    currentState = (short) cursorPos2;
                    canvas.gamePhase = 1;
                    code = 4;
                    return;
                }
                setAction(animStepB, false);
                cursorRow = cursorPos2;
                return;
            }
            // This runs before the -2 check. A table entry of -2 or above therefore returns to
            // backAction whenever one is set, except for actions 0 and 95.
            if (action != 0 && action != 95 && byteTable[offsetTable[85] + action] >= -2 && returnScreen >= 0) {
                setAction(returnScreen, false);
                return;
            }
            if (byteTable[offsetTable[85] + action] == -2) {
                // A queued follow-up action takes priority over closing.
                if (queuedGroup >= 0) {
                    messageGroup = queuedGroup;
                    queuedGroup = -1;
                    action = -1;
                    setAction(17, true);
                    dirty = true;
                    return;
                }
                // The action follows the level, so level 1 gives 25.
                if (action == 18 && board.stateTicks >= 50) {
                    setAction(25 + board.state - 1, true);
                    return;
                }
                // Message indexes from 134 up close without a sound and restore returnSelection.
                if (action == 2 && actionTarget >= 134) {
                    cursorRow = cursorPos2;
                }
                if (canvas.soundEnabled && (action != 2 || actionTarget < 134)) {
                    actionId = 271;
                    actionFrame = 0;
                } else {
                    canvas.gamePhase = 1;
                    code = 4;
                    if (pendingTarget >= 0) {
                        commitPendingState();
                    }
                }
                messageGroup = -1;
                animFrame = 0;
                dirty = true;
                return;
            }
            if (byteTable[offsetTable[85] + action] >= 0) {
                if (action == 0) {
                    returnCursor = -1;
                }
                setAction(byteTable[offsetTable[85] + action], false);
            }
            return;
        }
        messageGroup = -1;
        setAction(canvas.linkGame ? 71 : 72, false);
    }

    private void handleText() {
        switch (canvas.lastKeyCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (action == 46) {
                    if (lastKey != canvas.lastKeyCode) {
                        // When the buffer is full, a new key is ignored and lastKey keeps the
                        // previous key.
                        if (inputLength < inputText.length) {
                            lastKey = (byte) canvas.lastKeyCode;
                            keyCycle = 0;
                            inputText[inputLength++] = keyChars[keyCharOffsets[lastKey]];
                            // use the upper-case form unless it follows a character of the upper range
                            if ((inputLength <= 1 || (inputText[inputLength - 2] & 0xff) < 192)
                                    && (inputText[inputLength - 1] & 0xff) >= 224) {
                                inputText[inputLength - 1] -= 32;
                            }
                        }
                    } else {
                        // same key again: cycle through the characters of that key
                        keyCycle = (byte) ((keyCycle + 1) % (keyCharOffsets[lastKey + 1] - keyCharOffsets[lastKey]));
                        // keyCharOffsets needs one entry past the last key, because the character
                        // count is offsets[k+1] - offsets[k]. For offsets 3 and 7 the cycle runs
                        // over characters 3..6.
                        inputText[inputLength - 1] = keyChars[keyCharOffsets[lastKey] + keyCycle];
                        if ((inputLength <= 1 || (inputText[inputLength - 2] & 0xff) < 192)
                                && (inputText[inputLength - 1] & 0xff) >= 224) {
                            inputText[inputLength - 1] -= 32;
                        }
                    }
                    hash = System.currentTimeMillis();
                } else {
                    if (inputLength < inputText.length) {
                        // The ASCII digit is stored, so key 7 gives 55.
                        inputText[inputLength++] = (byte) (48 + canvas.lastKeyCode);
                    }
                    // Digit entry has no cycling, so no key time is kept.
                    hash = 0L;
                }
                canvas.lastKeyCode = -1;
                return;
            case 10:
                if (action == 46) {
                    idLength = inputLength;
                    // Short ids go to action 43, and backAction 46 brings the entry back.
                    if (idLength < 6) {
                        setAction(43, true);
                        returnScreen = 46;
                    } else {
                        saveSettings();
                        // Packet layout: two bytes, a four-byte big-endian value, the id length,
                        // the id bytes, the misses byte, then the checksum. A six-byte id gives 14
                        // bytes plus the checksum before encoding.
                        if (mode == 0) {
                            packet[1] = 0;
                            packet[0] = 0;
                            packet[2] = (byte) (canvas.statusValues[0][10] >> 24);
                            packet[3] = (byte) (canvas.statusValues[0][10] >> 16);
                            packet[4] = (byte) (canvas.statusValues[0][10] >> 8);
                            packet[5] = (byte) canvas.statusValues[0][10];
                        } else {
                            packet[0] = 0;
                            // This reads menuValues[menuIndex - 8], so menuIndex must be at least
                            // 8 here.
                            packet[1] = (byte) mapIds[cursor - 7 - 1];
                            packet[2] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 24);
                            packet[3] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 16);
                            packet[4] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 8);
                            packet[5] = (byte) canvas.statusValues[canvas.playerSlot][9];
                        }
                        packet[6] = idLength;
                        for (int i = 0; i < idLength; i++) {
                            packet[i + 7] = idBytes[i];
                        }
                        packet[7 + idLength] = (byte) misses;
                        packetLength = 8 + idLength;
                        // trailing XOR checksum over the whole packet
                        packet[packetLength] = 0;
                        for (int i = 0; i < packetLength; i++) {
                            packet[packetLength] ^= packet[i];
                        }
                        packetLength++;
                        packetLength = encodeBase64(packet, 0, packetLength);
                        if (counter == 0) {
                            pendingText = "";
                            setAction(53, true);
                        } else {
                            lastLevel = 3;
                            cursorKind = 0;
                            if (sendRequest(cursorKind, 5) == 0) {
                                setAction(40, true);
                            } else {
                                setAction(41, true);
                            }
                        }
                    }
                } else if (action == 84) {
                    int code = 0;
                    for (int i = 0; i < inputLength && i < 4; i++) {
                        code = code * 10 + (inputText[i] - 48);
                    }
                    // Subtraction binds before the mask. Four digits "1234" give base 234, and
                    // "0999" gives -1 & 0x7fff = 32767. Only the first four digits count.
                    int base = code - 1000 & 0x7fff;
                    randomPower = 1;
                    // modular power of the entered code
                    for (int i = 0; i < constTable[27]; i++) {
                        randomPower *= base;
                        randomPower %= constTable[28];
                    }
                    int result = randomPower ^ flag;
                    for (int i = 0; i < 16; i++) {
                        // For a value of randomPower ^ flag from 0 to 131071, these sixteen folds
                        // OR every bit into bit 0 and shift the rest out. That leaves 0 on a match
                        // and 1 otherwise, so the next call picks action 76 or 77. For example, 5
                        // folds to 1.
                        result = result & 1 | result >> 1;
                    }
                    setAction(result + 76, true);
                    flagR -= result;
                    // On a match the multiplier is 1 and unlockKey stays. On a mismatch it is the
                    // OR of the two low bits of the just-decremented unlockState. Starting from 0,
                    // the misses give -1, -2, -3 and then -4, whose low bits are 00, so the fourth
                    // miss multiplies unlockKey by 0.
                    flag *= result ^ 1 | flagR & 1 | flagR >> 1 & 1;
                    saveProgressStore();
                    saveSettings();
                } else {
                    MessageSender sender = new MessageSender();
                    sender.address = "";
                    for (int i = 0; i < 6; i++) {
                        sender.address += (char) smsPrefix[i];
                    }
                    for (int i = 0; i < inputLength; i++) {
                        sender.address += (char) inputText[i];
                    }
                    requestUrl = "";
                    // Each byte is sign-extended on the cast, so only values 0..127 map directly
                    // to characters.
                    for (int i = offsetTable[145]; i < offsetTable[146]; i++) {
                        requestUrl += (char) byteTable[i];
                    }
                    requestUrl += statusText;
                    requestUrl += playerId;
                    sender.start(canvas);
                    // This blocks the caller in one-second sleeps until the sender stops running.
                    while (sender.running) {
                        Thread.yield();
                        GameCanvas.sleep(1000L);
                    }
                    setAction(82, false);
                    cursorRow = 3;
                }
                canvas.lastKeyCode = -1;
                return;
            case 11:
                {
                    canvas.lastKeyCode = -1;
                    hash = 0L;
                    // After a pending cycled key is cancelled, the next press starts a new
                    // character instead of cycling.
                    if (lastKey >= 0) {
                        lastKey = -1;
                        inputLength--;
                        return;
                    }
                    if (inputLength > 0) {
                        inputLength--;
                        return;
                    }
                    if (action == 46) {
                        setAction(animStepB, false);
                        cursorRow = cursorPos2;
                        return;
                    }
                    if (action == 84) {
                        setAction(83, true);
                        cursorRow = 1;
                        return;
                    }
                    returnCursor = 3;
                    setAction(82, false);
                    return;
                }
            default:
                return;
        }
    }

    private void updateSelection() {
        // This fires only when holdTicks equals exactly 4, so holding a key acts once rather than
        // on every tick.
        if (canvas.holdTicks == 4) {
            if (attrs[0][50] > 0) {
                currentState = 145;
                cursorRow = 0;
                maxRow = 0;
                upgradeMode = 1;
                for (int i = 0; i < attrs[0][50]; i++) {
                    if (byteTable[offsetTable[58] + units[2323 + attrs[0][i]]] > maxRow
                            && (byteTable[offsetTable[52] + 10] >= 0 || units[2323 + attrs[0][i]] != 10)) {
                        maxRow = byteTable[offsetTable[58] + units[2323 + attrs[0][i]]];
                    }
                    // upgradeMode drops to 0 as soon as any selected unit has an entry larger than
                    // its own type. It stays 1 only if none does.
                    if (byteTable[offsetTable[52] + units[2323 + attrs[0][i]]] >= 0
                            && byteTable[offsetTable[52] + units[2323 + attrs[0][i]]] > units[2323 + attrs[0][i]]) {
                        upgradeMode = 0;
                    }
                }
                columnCount = maxRow + 2;
                // The upper bound is 176 - 27 * (maxRank + 2). For maxRank 2 the popup is 108
                // wide, so x may range over 0..68.
                popupX = Board.clamp((cursorX - board.viewX) * 30, 0, 176 - 27 * (maxRow + 2));
                popupY = Board.clamp((cursorY - board.viewY + 1) * 20, 0, 199);
            } else {
                markX = cursorX;
                markY = cursorY;
                refreshView();
            }
            canvas.lastKeyCode = -1;
        }
    }

    private void prepareMove() {
        markX = -1;
        if (canvas.soundEnabled) {
            actionId = 270;
            actionFrame = 0;
        }
        if ((units[6060 - cursorOffset] & 1) == 0
                && (byteTable[offsetTable[94] + units[5656 - cursorOffset]] >= 0 || units[5656 - cursorOffset] == 4 || units[5656 - cursorOffset] == 12)) {
            if (units[5656 - cursorOffset] != 4 && units[5656 - cursorOffset] != 12) {
                canvas.stage = 106619;
                // Types in pairs share a screen, e.g. types 4 and 5 both give 134. Only the low
                // three bits count.
                currentState = (short) (136 - (units[5656 - cursorOffset] & 7) / 2);
                activeColumn = byteTable[offsetTable[94] + units[5656 - cursorOffset]];
                // The option count is the difference of two consecutive entries in the group's
                // table.
                columnCount = byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn] + 1]
                        - byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]];
                if (currentState == 135) {
                    // paused keeps this notice to one showing, and only chapters 0 and 1 get it.
                    if (!paused && canvas.statusValues[canvas.playerSlot][0] >= byteTable[offsetTable[132] + phase] && phase < 2) {
                        actionPending = true;
                        action = -1;
                        currentState = 139;
                        pendingTarget = 135;
                        actionTarget = 30;
                        cursorPos2 = -1;
                        pendingAnchorY = -1;
                        hasPending = true;
                        dirty = true;
                        paused = true;
                    }
                    int slot = 0;
                    // The slot entries from units[6767 - unitId] must be stored in ascending
                    // column order. The walk advances only on a matching column and owner, and
                    // every other option gets 0.
                    for (int i = 0; i < columnCount; i++) {
                        if (units[6767 - cursorOffset] >= 0 && board.queueTypes[units[6767 - cursorOffset] + slot] == i
                                && board.queueOwners[units[6767 - cursorOffset] + slot] == -cursorOffset) {
                            itemCounts[i] = board.queueCounts[units[6767 - cursorOffset] + slot];
                            slot++;
                        } else {
                            itemCounts[i] = 0;
                        }
                    }
                }
                if (currentState != 139) {
                    cursorRow = Math.max(units[6868 - cursorOffset], 0);
                }
                return;
            }
            canvas.stage = 106618;
            currentState = 137;
            cursorRow = units[6868 - cursorOffset];
            if (cursorRow < 0) {
                cursorRow = units[6565 - cursorOffset];
            }
            // Player 1's choices lie in 24..47, matching the halves that findFreeSlot searches.
            if (canvas.playerSlot == 1 && (cursorRow < 24 || cursorRow >= 48)) {
                cursorRow = 24;
            }
            dirty = true;
            return;
        }
        canvas.stage = 106617;
        action = -1;
        currentState = 139;
        actionTarget = 85;
        actionPending = true;
        finished = true;
        dirty = true;
    }

    private void layoutItems() {
        // n is the other player's index (playerSlot ^ 1). Kind 1 is unitId in (50n, 50n+50], kind
        // 2 is -unitId in that range, and kind 3 is 1001+100n up to 1100+100n. With playerSlot 0
        // these are 51..100, -100..-51 and 1101..1200.
        int targetKind = cursorOffset > (canvas.playerSlot ^ 1) * 50 && cursorOffset <= ((canvas.playerSlot ^ 1) + 1) * 50 ? 1
                : -cursorOffset > (canvas.playerSlot ^ 1) * 50 && -cursorOffset <= ((canvas.playerSlot ^ 1) + 1) * 50 ? 2
                : cursorOffset >= 1001 + (canvas.playerSlot ^ 1) * 100 && cursorOffset < 1001 + ((canvas.playerSlot ^ 1) + 1) * 100 ? 3 : 0;
        int listIndex = 0;
        if (canvas.aiSide < 0) {
            saveBuffer[0] = 0;
            saveBuffer[1] = 0;
            bufferOffset = 2;
        }
        for (int i = 0; i < attrs[0][50]; i++) {
            // Units flagged 0x20 by case 2 of applyMode are skipped and get no target or sync
            // record.
            if ((units[2929 + attrs[0][i]] & 0x60) == 0) {
                units[1717 + attrs[0][i]] = (byte) (targetKind == 2
                        ? counts[3][units[2323 + attrs[0][i]]] > 1 ? units[5252 - cursorOffset]
                        : Board.clamp(units[0 + attrs[0][i]], units[6363 - cursorOffset],
                        units[6363 - cursorOffset] + canvas.spriteBytes[18][units[5656 - cursorOffset]] - 1) : targetX);
                units[1818 + attrs[0][i]] = (byte) (targetKind == 2
                        ? counts[3][units[2323 + attrs[0][i]]] > 1 ? units[5353 - cursorOffset]
                        : Board.clamp(units[101 + attrs[0][i]], units[6464 - cursorOffset],
                        units[6464 - cursorOffset] + canvas.spriteBytes[19][units[5656 - cursorOffset]] - 1) : targetY);
                units[1111 + attrs[0][i]] = 0;
                units[4545 + attrs[0][i]] = 0;
                short mark;
                if (canvas.graphicsQuality < 2) {
                    // The visibility masks hold 32 columns per int. Word tileX >> 5 and bit tileX
                    // & 31 give the tile, so tileX 37 is word 1, bit 5.
                    mark = targetKind > 0 && counts[3][units[2323 + attrs[0][i]]] > 0
                            && ((canvas.fogPlanes[canvas.playerSlot][1][targetX >> 5][targetY] >> (targetX & 0x1f) & 1) != 0
                            || (canvas.fogPlanes[canvas.playerSlot][0][targetX >> 5][targetY] >> (targetX & 0x1f) & 1) != 0 && targetKind >= 2)
                            ? targetKind <= 2 ? cursorOffset : (short) 126 : (short) 0;
                } else if (canvas.graphicsQuality == 2) {
                    mark = targetKind > 0 && counts[3][units[2323 + attrs[0][i]]] > 0
                            && (canvas.sightPlane[targetX >> 5][targetY] >> (targetX & 0x1f) & 1) != 0
                            ? targetKind <= 2 ? cursorOffset : (short) 126 : (short) 0;
                } else {
                    mark = targetKind > 0 && counts[3][units[2323 + attrs[0][i]]] > 0
                            ? targetKind <= 2 ? cursorOffset : (short) 126 : (short) 0;
                }
                units[1919 + attrs[0][i]] = (byte) mark;
                units[3131 + attrs[0][i]] = targetKind == 3 ? (byte) 0
                        : targetKind == 1 ? units[3030 + cursorOffset] : units[5858 - cursorOffset];
                units[707 + attrs[0][i]] = units[404 + attrs[0][i]];
                units[1515 + attrs[0][i]] = 1;
                // This clears the 0x40 flag that case 1 of applyMode sets.
                units[2828 + attrs[0][i]] &= 0xbf;
                if (canvas.aiSide < 0) {
                    // Each record is six bytes: unit index, x, y, mark, the value from 3131 and
                    // the value from 707. syncBuffer[1] counts the records behind the two-byte
                    // header, which has type 0.
                    saveBuffer[bufferOffset] = attrs[0][i];
                    saveBuffer[bufferOffset + 1] = units[1717 + attrs[0][i]];
                    saveBuffer[bufferOffset + 2] = units[1818 + attrs[0][i]];
                    saveBuffer[bufferOffset + 3] = units[1919 + attrs[0][i]];
                    saveBuffer[bufferOffset + 4] = units[3131 + attrs[0][i]];
                    saveBuffer[bufferOffset + 5] = units[707 + attrs[0][i]];
                    saveBuffer[1]++;
                    bufferOffset += 6;
                }
                // The effect is overwritten for each laid-out unit with the same tile and sprite,
                // so a single effect remains.
                int sprite = targetKind > 0 ? 248 : 246;
                orderMarker = (short) sprite;
                orderMarkerX = targetX;
                orderMarkerY = targetY;
                orderMarkerFrame = 0;
            }
        }
        canvas.keyActionPending = 0;
    }

    private void applyMode() {
        switch (cursorRow) {
            case 0:
                canvas.stage = 106971;
                clearList(0);
                markX = cursorX;
                markY = cursorY;
                refreshView();
                break;
            case 1:
                canvas.stage = 106972;
                if (canvas.aiSide < 0) {
                    // This is a type 1 sync record: a header byte, a count, then one byte per unit
                    // index. Case 2 uses the same layout with type 2.
                    saveBuffer[0] = 1;
                    saveBuffer[1] = 0;
                    bufferOffset = 2;
                }
                canvas.stage = 106973;
                for (int i = 0; i < attrs[0][50]; i++) {
                    units[2828 + attrs[0][i]] |= 0x40;
                    if (canvas.aiSide < 0) {
                        saveBuffer[bufferOffset] = attrs[0][i];
                        saveBuffer[1]++;
                        bufferOffset++;
                    }
                }
                break;
            case 2:
                canvas.stage = 106974;
                if (canvas.aiSide < 0) {
                    saveBuffer[0] = 2;
                    saveBuffer[1] = 0;
                    bufferOffset = 2;
                }
                canvas.stage = 106975;
                for (int i = 0; i < attrs[0][50]; i++) {
                    // This pairs with the upgradeMode scan in updateSelection. Mode 0 flags units
                    // whose table entry exceeds their type, and mode 1 flags those whose entry is
                    // lower. A negative entry is never flagged.
                    if ((units[2929 + attrs[0][i]] & 0x60) == 0 && byteTable[offsetTable[52] + units[2323 + attrs[0][i]]] >= 0 && (upgradeMode == 0
                            && byteTable[offsetTable[52] + units[2323 + attrs[0][i]]] > units[2323 + attrs[0][i]]
                            || upgradeMode == 1 && byteTable[offsetTable[52] + units[2323 + attrs[0][i]]] < units[2323 + attrs[0][i]])) {
                        units[2929 + attrs[0][i]] |= 0x20;
                        if (canvas.aiSide < 0) {
                            saveBuffer[bufferOffset] = attrs[0][i];
                            saveBuffer[1]++;
                            bufferOffset++;
                        }
                    }
                }
                break;
            default:
                break;
        }
        canvas.lastKeyCode = -1;
    }

    final int findFreeSlot(int start, int step) {
        // The search excludes start itself. Player 0 covers slots 0..23 and any other player
        // 24..47; a negative step searches downward. From start 23 with step 1, player 0 gets -1.
        for (int slot = start + step; slot >= (canvas.playerSlot == 0 ? 0 : 24) && slot < (canvas.playerSlot == 0 ? 24 : 48); slot += step) {
            // 1L keeps slots 32..47 inside the long mask; an int shift would wrap.
            if ((board.blockedBits & 1L << slot) == 0L) {
                return slot;
            }
        }
        return -1;
    }

    // Switches to another screen; keepHistory remembers the current one for the way back.
    final boolean setAction(int newAction, boolean keepHistory) {
        canvas.menuIndex = byteTable[32];
        canvas.menuSelection = byteTable[33];
        canvas.menuPage = byteTable[34];
        if (newAction == 1 && mode == 2 && canvas.linkRole != 0) {
            newAction = 92;
        }
        // Network screen: pick the request type from the screen it was opened on.
        if (newAction == 53) {
            if (action == 6) {
                animStepB = 6;
                cursorPos2 = 1;
                connection.requestType = 1;
            } else if (action == 80) {
                animStepB = 80;
                cursorPos2 = 2;
                connection.requestType = 1;
            } else if (action == 54) {
                connection.requestType = 2;
            } else if (action == 50) {
                connection.requestType = 3;
            } else if (action == 46) {
                connection.requestType = 4;
            } else if (action == 34 || action == 64) {
                connection.requestType = 6;
                animStepB = 64;
                cursorPos2 = 0;
            } else if (action == 83) {
                connection.requestType = 6;
            } else if (action == 85) {
                connection.requestType = 8;
            }

            // Source screens not listed above keep the previous requestType.
            connection.launch((byte) 2);
        }
        // String tables are loaded on the first visit to screen 48.
        if (newAction == 48 && canvas.stringTable == null) {
            canvas.loadStringTables(0);
        }
        if (newAction == 8) {
            columnCount = itemCount;
            visibleRows = 3;
        }
        if (newAction == 40) {
            cursor = 0;
            canvas.statusValues[0][10] = 0;
            saveSettings();
        }
        if (action == 13) {
            counter = cursorRow;
        }
        // No entry of the current mode left to open.
        if ((newAction == 7 && maxLevel < 0 && mode == 1)
                || newAction == 57) {
            int i;
            // Scans this mode's 50-slot block of mapIds, where negative means empty; for mode 2
            // that is slots 50 to 99. If the scan runs off the end, every slot is empty.
            for (i = (mode - 1) * 50; i < mode * 50 && mapIds[i] < 0; i++) {
            }
            if (i >= mode * 50) {
                newAction = 44;
            }
        }
        if (newAction == 6 && mode == 2) {
            newAction = 80;
        }
        if ((newAction == 80 || (newAction == 5 && mode == 2))
                && (cameraY2 & 3) != 3) {
            newAction = 66;
            lastLevel = phase;
            cursorKind = 3;
            animStepB = 0;
            animStepA = 0;
            cursorPos2 = 2;
            pendingAnchorY = 2;
        }
        // Saves the return point while newAction is still 30, before the next step may turn it
        // into 31.
        if (newAction == 30 && action >= 0 && keepHistory) {
            animStepA = animStepB = action;
            pendingAnchorY = cursorPos2 = cursorRow;
        }
        if (newAction == 30 && (cameraY2 & 3) == 3) {
            newAction = 31;
        }
        if (newAction == 30) {
            lastLevel = phase;
            cursorKind = 3;
        }
        if (newAction == 4) {
            if (baseMin < 0 && baseMax <= 0) {
                action = 23;
                cursorRow = 0;
                newAction = 10;
            }
        }
        else if (newAction == 16) {
            action = 16;
            cursorRow = 0;
            // The caller gets false; action is set to 16 directly, and the history and redraw
            // steps are skipped.
            return false;
        }
        else if (newAction == 5 && ((mode == 1 && singleModeStage < 0)
                            || (mode == 2 && twoPlayerStage < 0))) {
            newAction = mode == 1 ? 6 : 80;
        }
        else if (newAction == 28 && mode != 0) {
            action = 28;
            cursorRow = 0;
            newAction = 9;
        }
        if (newAction == 0) {
            stage = 0;
            canvas.linkGame = false;
            canvas.eventHandled = false;
        }
        if (newAction == 84 && (flag <= 0 || flagR <= 0)) {
            newAction = 78;
        }
        if (newAction == 34 && action != 79
                && lastLevel <= 3 && flag > 0 && flagR > 0) {
            action = 34;
            cursorRow = 0;
            returnCursor = 0;
            newAction = 79;
        }
        if (newAction == 85 && (cameraY2 & 3) == 3) {
            newAction = 90;
        }
        if (action == 14) {
            actionTarget = 1 + cursorRow;
            dirty = true;
        }
        // Remember or restore the previous screen and its cursor.
        if (keepHistory) {
            // Screens from 19 on (except 92), and targets 25 to 28, store no return screen
            // (returnScreen -1).
            if ((action >= 19 && action != 0 && action != 92)
                    || (newAction >= 25 && newAction < 29)) {
                returnScreen = -1;
                returnScroll = 0;
            } else {
                returnScreen = action;
                returnCursor = cursorRow;
                returnScroll = scrollTop;
            }
            scrollTop = 0;
            cursorRow = 0;
        } else {
            if (action != 28) {
                // Restores the saved cursor if one was stored; otherwise uses the screen's default
                // from the table at offsetTable[86].
                cursorRow = returnCursor >= 0 ? returnCursor
                        : byteTable[offsetTable[86] + action];
                scrollTop = returnScroll;
            } else {
                scrollTop = 0;
                cursorRow = 0;
            }
            returnCursor = -1;
            returnScreen = -1;
            returnScroll = 0;
        }
        // Full redraw unless both screens are flagged in the bit table.
        if (action < 0
                || (byteTable[offsetTable[88] + (newAction >> 3)] & (1 << (newAction & 7)))
                        == 0) {
            code = 4;
        }
        // The old action must stay readable until here, because the history and redraw steps above
        // depend on it.
        action = newAction;
        keyPending = true;
        if (action == 9) {
            actionTarget = -1;
        }
        if (byteTable[offsetTable[84] + action] >= 0) {
            // A negative table entry leaves actionTarget unchanged, and 127 maps to 216. Otherwise
            // screens from 19 on add 12, so entry 5 on screen 20 gives 17.
            actionTarget = byteTable[offsetTable[84] + action] == 127 ? 216
                    : byteTable[offsetTable[84] + action]
                            + (action >= 19 ? 12 : 0);
            dirty = true;
        }
        if (action == 17) {
            actionTarget = byteTable[offsetTable[157] + groupBase + board.delay] & 0xff;
            dirty = true;
        }
        if (action == 71 && canvas.eventHandled) {
            actionTarget += 8;
        }
        if (action == 73 && checksumRead != canvas.sessionId) {
            actionTarget += 11;
        }
        if (action == 96 && connection != null) {
            if (connection.status == 0) {
                // On status 0 the first response byte, minus 1, picks the target; otherwise the
                // offset is fixed at 3.
                actionTarget += connection.responseBuffer[0] - 1;
            } else {
                actionTarget += 3;
            }
        }
        return true;
    }

    // Puts the own units inside the rectangle into list 0.
    private void selectArea(int i1, int i2, int i3, int i4) {
        clearList(0);
        for (int i5 = Math.min(i1, i3); i5 <= Math.max(i1, i3); i5++) {
            for (int i6 = Math.min(i2, i4); i6 <= Math.max(i2, i4); i6++) {
                // Own unit ids for player slot s are s*50+1 to (s+1)*50, e.g. 51 to 100 for slot
                // 1, and must have a positive entry at units[1616+id].
                if (cellMap[i6][i5] > canvas.playerSlot * 50
                        && cellMap[i6][i5] <= (canvas.playerSlot + 1)
                                * 50
                        && units[1616 + cellMap[i6][i5]] > 0) {
                    attrs[0][attrs[0][50]] = (byte) cellMap[i6][i5];
                    // Bit n of units[2929+id] marks membership of list n; bit 0 here is list 0.
                    units[2929 + cellMap[i6][i5]] |= 1;
                    attrs[0][50]++;
                }
            }
        }
    }

    // Copies list i1 into list i2; units leave the other lists they were in.
    private void requestMove(int i1, int i2) {
        // An empty source leaves the destination list untouched.
        if (attrs[i1][50] <= 0) {
            return;
        }
        clearList(i2);
        for (int i3 = 0; i3 < attrs[i1][50]; i3++) {
            if (i2 > 0) {
                // Only lists 1 to 4 are exclusive: a unit copied into one of them is removed from
                // the others, which keep their order by shifting left.
                for (int i4 = 1; i4 <= 4; i4++) {
                    if ((units[2929 + attrs[i1][i3]] & 1 << i4) != 0) {
                        units[2929 + attrs[i1][i3]] &= ~(1 << i4);
                        for (int i5 = 0; i5 < attrs[i4][50]; i5++) {
                            if (attrs[i4][i5] == attrs[i1][i3]) {
                                for (; i5 < attrs[i4][50] - 1; i5++) {
                                    attrs[i4][i5] = attrs[i4][i5 + 1];
                                }
                                attrs[i4][50]--;
                                break;
                            }
                        }
                    }
                }
            }
            attrs[i2][i3] = attrs[i1][i3];
            units[2929 + attrs[i2][i3]] |= 1 << i2;
        }
        attrs[i2][50] = attrs[i1][50];
        activeTool = Math.max(i1, i2);
    }

    // Empties a unit list; slot 50 holds its length.
    private void clearList(int i1) {
        // Bits must be cleared before the count is reset, because this loop is bounded by that
        // count.
        for (int i2 = 0; i2 < attrs[i1][50]; i2++) {
            units[2929 + attrs[i1][i2]] &= ~(1 << i1);
        }
        attrs[i1][50] = 0;
        activeTool = 0;
    }

    // Counts the own units inside the marked rectangle.
    private void refreshView() {
        // A negative markX means no rectangle has been started; markX and markY form the fixed
        // corner and the cursor the other.
        if (markX < 0) {
            return;
        }
        markedCount = 0;
        for (int i1 = Math.min(cursorX, markX); i1 <= Math.max(
                cursorX, markX); i1++) {
            for (int i2 = Math.min(cursorY, markY); i2 <= Math
                    .max(cursorY, markY); i2++) {
                if (cellMap[i2][i1] > canvas.playerSlot * 50
                        && cellMap[i2][i1] <= (canvas.playerSlot + 1)
                                * 50
                        && units[1616 + cellMap[i2][i1]] > 0) {
                    markedCount++;
                }
            }
        }
    }

    final void centerOnCursor() {
        byte oldCol = board.viewX;
        byte oldRow = board.viewY;
        // The view is 6 columns wide; the cursor is put 3 columns from its left edge, clamped
        // inside the board.
        board.viewX = (byte) Board.clamp(cursorX - 3, 0, board.width - 6);
        board.viewY = (byte) Board.clamp(cursorY
                - board.viewHeight / 2, 0, board.height - board.viewHeight);
        shiftLayout(board.viewX - oldCol, board.viewY - oldRow);
        code = 4;
    }

    // Scrolls the cached layout grid and the unit positions by (i1, i2) cells.
    private void shiftLayout(int i1, int i2) {
        // Each loop runs in the direction of the shift so that every source cell is read before it
        // is overwritten. The grid is 9 columns by 13 rows, and cells shifted in from outside
        // become -1.
        for (int i3 = (i1 >= 0 ? 0 : 8); i1 >= 0
                ? i3 < 9
                : i3 >= 0; i3 += i1 >= 0 ? 1 : -1) {
            for (int i4 = (i2 >= 0 ? 0 : 12); i2 >= 0
                    ? i4 < 13
                    : i4 >= 0; i4 += i2 >= 0 ? 1 : -1) {
                if (i3 + i1 >= 0 && i4 + i2 >= 0 && i3 + i1 < 9
                        && i4 + i2 < 13) {
                    layout[i4][i3] = layout[i4 + i2][i3 + i1];
                } else {
                    layout[i4][i3] = -1;
                }
            }
        }
        for (int i5 = 0; i5 < 50; i5++) {
            if (unitData[1][i5] != -1) {
                unitData[2][i5] -= i1;
                unitData[3][i5] -= i2;
                if (unitData[2][i5] < 0 || unitData[3][i5] < 0
                        || unitData[2][i5] >= 9
                        || unitData[3][i5] >= 13) {
                    // A unit pushed off the 9x13 grid loses both its frame and its link in
                    // unitData[6], so no layout chain reaches it.
                    unitData[6][i5] = unitData[1][i5] = -1;
                }
            }
        }
    }

    // Switches from level i1 to level i2 and rescales running values on the board.
    private void applyPhase(int i1, int i2) {
        canvas.gameSpeed = (byte) i2;
        canvas.shakeEnabled = i2 >= 2;
        canvas.fullRedraw = i2 >= 2;
        canvas.soundEnabled = i2 >= 1;
        canvas.muted = i2 >= 1;
        canvas.waitingInput = i2 >= 1;
        canvas.paused = i2 >= 1;
        canvas.fastMode = i2 >= 1;
        canvas.graphicsQuality = (byte) (i2 >= 1 ? 0 : 1);
        if ((returnScreen == 1 || returnScreen == 92) && mode != 2) {
            // Crossing from level 1 or below to 2 or above doubles each excess over goal and
            // halves the spans. Now 10 with goal 6 becomes 14, and the reverse step turns it back
            // to 10. Odd spans lose 1 when halved.
            if (i1 <= 1 && i2 >= 2) {
                for (int i3 = 0; i3 < 400; i3++) {
                    int i4;
                    if ((i4 = board.cellLimit[i3]
                            - board.cellTimer[i3]) > 0) {
                        board.cellLimit[i3] += i4;
                        board.stepXs[i3] /= 2;
                        board.stepYs[i3] /= 2;
                    }
                }
            }
            if (i1 == 2 && i2 <= 1) {
                for (int i3 = 0; i3 < 400; i3++) {
                    int i4;
                    if ((i4 = board.cellLimit[i3]
                            - board.cellTimer[i3]) > 0) {
                        board.cellLimit[i3] -= i4 / 2;
                        board.stepXs[i3] <<= 1;
                        board.stepYs[i3] <<= 1;
                    }
                }
            }
        }
        if (i2 == 0) {
            board.viewHeight = (byte) (11
                    - Board.lastFrameFlag);
        }
        if (i2 >= 1) {
            board.viewHeight = 11;
            if (returnScreen == 1 || returnScreen == 92) {
                board.viewY = (byte) Math
                        .min(board.viewY,
                                board.height - 11);
            }
        }
        cursorPos = -100;
    }

    // canvas.stage records how far painting got.
    final void refresh(boolean withOverlay) {
        fixed = true;
        // The stage values record how far painting got, so a failure can be placed.
        canvas.stage = 202100;
        // Rebuild the background strip that scrolled into view (code 4 = whole view).
        if (code != -1) {
            canvasIndex = 0;
            canvas.stage = 202110;
            if (code != 4) {
                canvases[1].drawImage(
                        canvas.frames[0], byteTable[offsetTable[12]
                                + (code << 1)] * 30,
                        byteTable[offsetTable[12] + (code << 1) + 1] * 20,
                        0);
                canvases[0]
                        .drawImage(
                                canvas.frames[1],
                                0, 0, 0);
            }
            canvas.stage = 202120;
            // Code 1 rebuilds columns viewCol+4 to viewCol+6 (14 to 16 for viewCol 10); code 0
            // rebuilds columns viewCol-1 and viewCol. Codes 2 and 3 do the same for rows, and code
            // 4 covers the whole view plus a margin.
            int i1 = code == 1 ? board.viewX + 6 - 2 : board.viewX - 1;
            int i2 = code == 0 ? board.viewX + 1
                    : board.viewX + 6 + 1;
            int i3 = code == 3 ? board.viewY + board.viewHeight - 2
                    : board.viewY - 1;
            int i4 = code == 2 ? board.viewY + 1
                    : board.viewY + board.viewHeight + 1;
            canvas.stage = 202130;
            for (int i5 = i3; i5 < i4; i5++) {
                if (i5 >= 0 && i5 < board.height) {
                    for (int i6 = i1; i6 < i2; i6++) {
                        if (i6 >= 0 && i6 < board.width) {
                            drawSprite(
                                    iconIds[tileFlags[i5][i6] & 0xff],
                                    (i6 - board.viewX) * 30,
                                    (i5 - board.viewY) * 20);
                        }
                    }
                }
            }
            canvas.stage = 202140;
            // One extra cell on every side, because unit sprites are drawn offset by -90 and -60
            // and so reach into neighbouring cells.
            for (int i5 = i3 - 1; i5 < i4 + 1; i5++) {
                if (i5 >= 0 && i5 < board.height) {
                    for (int i6 = i1 - 1; i6 < i2 + 1; i6++) {
                        if (i6 >= 0 && i6 < board.width) {
                            for (byte b1 = tileRows[i5][i6]; b1 >= 0; b1 = tileMap[b1]) {
                                drawSprite(
                                        board.getRangeBound(unitAttrs[5][b1])
                                                + unitAttrs[6][b1],
                                        (i6 - board.viewX) * 30
                                                + unitAttrs[2][b1] - 90,
                                        (i5 - board.viewY) * 20
                                                + unitAttrs[3][b1] - 60);
                            }
                        }
                    }
                }
            }
            canvas.stage = 202150;
            for (int i5 = board.viewY - 4; i5 < board.viewY + board.viewHeight
                    + 2; i5++) {
                if (i5 >= 0 && i5 < board.height) {
                    for (int i6 = board.viewX - 4; i6 < board.viewX + 6
                            + 1; i6++) {
                        if (i6 >= 0 && i6 < board.width) {
                            paintCell(i6, i5, 0);
                        }
                    }
                }
            }
            canvas.stage = 202160;
            code = -1;
        }
        // Paint board layer, selection layer, and HUD layer.
        canvas.stage = 202200;
        // At the right board edge the view shifts 4 pixels left.
        viewShiftX = -(board.viewX + 6 == board.width ? 4
                : 0);
        // At the bottom edge the shift is (20 - H % 20) % 20, with H 220 or 190: 0 or 10 pixels.
        // Without shake, 15 is added, so 190 at the bottom gives 5.
        viewShiftY = -(board.viewY + board.viewHeight == board.height
                ? (20 - (canvas.shakeEnabled ? 220
                        : 190) % 20) % 20
                : 0) + (canvas.shakeEnabled ? 0 : 15);
        canvasIndex = 1;
        canvases[canvasIndex].drawImage(
                canvas.frames[0], viewShiftX, viewShiftY, 0);
        if (!withOverlay) {
            canvasIndex = 0;
            canvases[canvasIndex].drawImage(
                    canvas.frames[1], 0, 0, 0);
        }
        canvas.stage = 202300;
        paintBoard();
        canvas.stage = 202400;
        paintSelection();
        canvas.stage = 202500;
        fixed = false;
        viewShiftY = 0;
        viewShiftX = 0;
        canvas.stage = 202600;
        drawLayer(133, 0, 0, 1, 0);
        canvas.stage = 202700;
        drawLayer(134, 0, 220, 1, 0);
        if (!withOverlay) {
            drawSprite(2154, 0, 0);
        }
        canvas.stage = 202800;
        drawLayer(144, 0, 220, 1, 0);
        canvas.stage = 202900;
        if (actionId < 0 || !withOverlay) {
            if (currentState < 0 || !withOverlay) {
                return;
            }
            drawLayer(currentState,
                    currentState != 145 ? 88 : popupX, currentState != 145 ? 110 : popupY,
                    1, 0);
        } else {
            drawItem(actionId, 88, 110, actionFrame, -1);
        }
    }

    private void paintBoard() {
        canvas.stage = 202310;
        for (int i1 = board.viewY - 4; i1 < board.viewY
                + board.viewHeight + 2; i1++) {
            if (i1 >= 0 && i1 < board.height) {
                for (int i2 = board.viewX - 4; i2 < board.viewX + 6 + 1; i2++) {
                    if (i2 >= 0 && i2 < board.width) {
                        // Visibility of the cell: 2 hidden, 1 partly seen, 0 visible.
                        int i3 = 0;
                        canvas.stage = 202320;
                        if (i2 >= board.viewX - 1
                                && i1 >= board.viewY - 1
                                && i2 < board.viewX + 6 + 1
                                && i1 < board.viewY + board.viewHeight + 1) {
                            // Sight is kept as 32-column bitmasks: column 37 is word 1, bit 5.
                            i3 = (canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][0][i2 >> 5][i1] >> (i2 & 0x1f) & 1) == 0) || (canvas.graphicsQuality == 2
                                            && (canvas.sightPlane[i2 >> 5][i1] >> (i2 & 0x1f) & 1) == 0)
                                                    ? 2
                                                            : (canvas.graphicsQuality < 2
                                                                    && (canvas.fogPlanes[canvas.playerSlot][1][i2 >> 5][i1] >> (i2 & 0x1f) & 1) == 0) ? 1
                                                                            : 0;
                        }
                        canvas.stage = 202330;
                        if (cellMap[i1][i2] >= 1
                                && cellMap[i1][i2] <= 100) {
                            if (i2 >= board.viewX - 1
                                    && i1 >= board.viewY - 1
                                    && i2 < board.viewX + 6 + 1
                                    && i1 < board.viewY + board.viewHeight + 1
                                    && (canvas.graphicsQuality >= 3
                                            || i3 == 0)) {
                                drawUnit(
                                        cellMap[i1][i2],
                                        (i2 - board.viewX) * 30,
                                        (i1 - board.viewY) * 20);
                            }
                        } else {
                            paintCell(i2, i1, 1);
                        }
                        canvas.stage = 202340;
                        if (((canvas.graphicsQuality >= 3)
                                || i3 < 2)
                                && i2 >= board.viewX - 3
                                && i1 >= board.viewY
                                        - 2
                                && i2 < board.viewX + 6
                                && i1 < board.viewY + board.viewHeight) {
                            // The layout grid starts 2 rows above and 3 columns left of the view,
                            // which matches its 9x13 size.
                            for (byte b1 = layout[i1 - board.viewY + 2][i2 - board.viewX + 3]; b1 >= 0; b1 = unitData[6][b1]) {
                                drawItem(unitData[0][b1],
                                        (i2 - board.viewX) * 30
                                                + unitData[4][b1],
                                        (i1 - board.viewY) * 20
                                                + unitData[5][b1],
                                        unitData[1][b1], -1);
                            }
                        }
                        canvas.stage = 202350;
                        if (i2 >= board.viewX - 1
                                && i1 >= board.viewY - 1
                                && i2 < board.viewX + 6 + 1
                                && i1 < board.viewY + board.viewHeight + 1) {
                            if ((canvas.graphicsQuality >= 3
                                    || i3 == 0)
                                    && i2 >= board.viewX - 1
                                    && i1 >= board.viewY - 1
                                    && i2 <= board.viewX + 6
                                    && i1 <= board.viewY + board.viewHeight) {
                                drawMapObjects(i2
                                        - board.viewX,
                                        i1 - board.viewY);
                            }
                            if (currentState == 135
                                    && units[6161
                                            - cursorOffset] == i2
                                    && units[6262
                                            - cursorOffset] == i1) {
                                drawSprite(
                                        1830,
                                        (i2 - board.viewX) * 30 - 90,
                                        (i1 - board.viewY) * 20 - 60);
                            }
                            if (canvas.graphicsQuality < 2
                                    && i3 == 1) {
                                drawSprite(1852
                                        + canvas.graphicsQuality,
                                        (i2 - board.viewX) * 30 - 90,
                                        (i1 - board.viewY) * 20 - 60);
                            }
                        }
                    }
                }
            }
        }
        canvas.stage = 202360;
        // Green rings around the qualifying own units.
        if (placeType >= 0) {
            canvases[canvasIndex].setColor(65280);
            for (int i1 = canvas.playerSlot * 50
                    + 1; i1 <= (canvas.playerSlot + 1) * 50; i1++) {
                // Adding 1 and masking rules out the byte values 0 and -1.
                if (((units[i1 + 5454] + 1) & 0xff) > 1
                        && (units[i1
                                + 6060] & 1) == 0
                        && byteTable[offsetTable[94] + units[i1
                                + 5656]] % 3 == 0) {
                    // Twenty segments from constTable pairs, scaled by range/20 and centred at
                    // (15, 10), the middle of a 30x20 cell.
                    for (int i2 = 0; i2 < 20; i2++) {
                        drawLine(
                                canvases[canvasIndex],
                                15 + viewShiftX
                                        + (units[i1 + 5252]
                                                - board.viewX)
                                                * 30
                                        + constTable[indexTable[8]
                                                + (i2 << 1)]
                                                * range[canvas.playerSlot] / 20,
                                10 + viewShiftY
                                        + (units[i1 + 5353]
                                                - board.viewY)
                                                * 20
                                        + constTable[indexTable[8]
                                                + (i2 << 1) + 1]
                                                * range[canvas.playerSlot] / 20,
                                15 + viewShiftX
                                        + (units[i1 + 5252]
                                                - board.viewX)
                                                * 30
                                        + constTable[indexTable[8]
                                                + (i2 << 1) + 2]
                                                * range[canvas.playerSlot] / 20,
                                10 + viewShiftY
                                        + (units[i1 + 5353]
                                                - board.viewY)
                                                * 20
                                        + constTable[indexTable[8]
                                                + (i2 << 1) + 3]
                                                * range[canvas.playerSlot] / 20);
                    }
                }
            }
        }
        canvas.stage = 202370;
        // From quality 3 on, the move range is not painted.
        if (canvas.graphicsQuality < 3) {
            paintMoveRange();
        }
    }

    private void paintMoveRange() {
        boolean highlighting = false;
        int highlightStart = 0;
        // Fill hidden cells with black, one rectangle per horizontal run of hidden cells
        for (int y = board.viewY - 1; y < board.viewY + board.viewHeight + 1; y++) {
            if (y < 0 || y >= board.height)
                continue;
            for (int x = board.viewX - 1; x < board.viewX + 6 + 1; x++) {
                if (x < 0)
                    continue;
                if (x >= board.width) {
                    if (highlighting) {
                        // Past the board edge the rectangle reaches through column x, one cell
                        // beyond the last column.
                        int items = (x - highlightStart + 1);
                        canvases[canvasIndex].setColor(0);
                        // Graphics calls work in canvas pixels, so they add the board origin
                        // 15+viewShiftX, 10+viewShiftY themselves. Cells are 30 by 20 pixels.
                        fillRect(canvases[canvasIndex], 15 + this.viewShiftX + (highlightStart - board.viewX) * 30, 10 + this.viewShiftY + (y - board.viewY) * 20, items * 30, 20);
                        highlighting = false;
                    }
                    continue;
                }
                int type = 0;
                // Fog bits hold 32 columns per int: column x is bit x&31 of word x>>5, so x=37
                // reads bit 5 of word 1. A clear layer-0 bit gives type 2 (black); a set layer-0
                // bit with a clear layer-1 bit gives type 1.
                if (canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][0][x >> 5][y] >> (x & 31) & 1) == 0 || canvas.graphicsQuality == 2
                        && (canvas.sightPlane[x >> 5][y] >> (x & 31) & 1) == 0)
                    type = 2;
                else if (canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][1][x >> 5][y] >> (x & 31) & 1) == 0)
                    type = 1;
                if (type == 2 && !highlighting) {
                    highlighting = true;
                    highlightStart = x;
                }
                // Hidden cells only extend the run. The last column of the scan window falls
                // through, so an open run is flushed there including that cell.
                if (type >= 2 && x + 1 < board.viewX + 6 + 1)
                    continue;
                if (highlighting) {
                    // The run spans highlightStart..x-1, plus x when x itself is hidden: a run
                    // starting at 2 that meets a visible cell at 5 covers 3 cells.
                    int items = (x - highlightStart + ((type == 2) ? 1 : 0));
                    canvases[canvasIndex].setColor(0);
                    fillRect(canvases[canvasIndex], 15 + this.viewShiftX + (highlightStart - board.viewX) * 30, 10 + this.viewShiftY + (y - board.viewY) * 20, items * 30, 20);
                    highlighting = false;
                }
            }

        }
        // Mark hidden cells that border a revealed cell
        if (canvas.graphicsQuality == 0)
            for (int y = board.viewY - 1; y < board.viewY + board.viewHeight + 1; y++) {
                if (y < 0 || y >= board.height)
                    continue;
                for (int x = board.viewX - 1; x < board.viewX + 6 + 1; x++) {
                    if (x < 0 || x >= board.width)
                        continue;
                    if ((canvas.fogPlanes[canvas.playerSlot][0][x >> 5][y] >> (x & 31) & 1) == 0)
                        if ((x > 0 && (canvas.fogPlanes[canvas.playerSlot][0][x - 1 >> 5][y] >> (x - 1 & 31) & 1) != 0) || (x < board.width - 1 && (
                            canvas.fogPlanes[canvas.playerSlot][0][x + 1 >> 5][y] >> (x + 1 & 31) & 1) != 0) || (y > 0 && (canvas.fogPlanes[canvas.playerSlot][0][x >> 5][y - 1] >> (x & 31) & 1) != 0) || (y < board.height - 1 && (
                            canvas.fogPlanes[canvas.playerSlot][0][x >> 5][y + 1] >> (x & 31) & 1) != 0))
                            drawSprite(1848 + 3, (x - board.viewX) * 30 - 90, (y - board.viewY) * 20 - 60);
                }
            }
    }

    private void paintCell(int x, int y, int type) {
        // Cell codes: -1..-100 are units with id = -code, 1001..1200 stairs, 121..123 portals, 128
        // and up terrain. Stairs also pass the terrain test, so the order of the branches below
        // decides which one draws them.
        boolean isEnemy = (-this.cellMap[y][x]) >= 1 && (-this.cellMap[y][x]) <= 100;
        boolean isStairs = this.cellMap[y][x] >= 1001 && this.cellMap[y][x] <= 1200;
        boolean isTerrain = this.cellMap[y][x] >= 128;
        boolean isPortal = this.cellMap[y][x] >= 121 && this.cellMap[y][x] <= 123;
        // Unit fields sit in units in blocks spaced 101 apart and indexed by id, e.g. code -7
        // reads its tile from units[5663]. Stairs give tile 15 or 16: 1075 gives 74/50 = 1, so
        // tile 16.
        int tile = isEnemy ? (this.units[5656 - this.cellMap[y][x]]) : (isStairs ? (15 + (this.cellMap[y][x] - 1001) % 100 / 50) : (isTerrain && this.cellMap[y][x] - 128 >= this.spriteRanges[14]) ? (this.iconIds[this.cellMap[y][x] - 128]) : -1);
        boolean hidden = (type == 1 && ((canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][0][x >> 5][y] >> (x & 31) & 1) == 0) || (canvas.graphicsQuality == 2 && (canvas.sightPlane[x >> 5][y] >> (x & 31) & 1) == 0)));
        // Cells in the margin left of, above or below the view are skipped unless they hold an
        // object whose footprint (spriteBytes[18] wide, [19] high) reaches into the view.
        if (x < this.board.viewX - 1 || y < this.board.viewY - 1 || y >= this.board.viewY + this.board.viewHeight + 1)
            if (tile < 0 || (x < this.board.viewX - canvas.spriteBytes[18][tile] || y <= this.board.viewY - canvas.spriteBytes[19][tile]))
                return;
        // Only pass 1 can hide a cell. Stairs and cells without a tile stay hidden. An object is
        // still drawn if any cell of its footprint is revealed; the check starts one row above
        // when y > 0.
        if (hidden) {
            if (tile < 0 || isStairs)
                return;
            // Still drawn if any cell covered by the object is visible
            for (int ix = 0; ix < canvas.spriteBytes[18][tile] && hidden; ix++) {
                for (int iy = ((y > 0) ? (-type) : 0); iy < canvas.spriteBytes[19][tile] && hidden; iy++) {
                    hidden = ((canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][0][x + ix >> 5][y + iy] >> (x + ix & 31) & 1) == 0) || (canvas.graphicsQuality == 2 && (canvas.sightPlane[x + ix >> 5][y + iy] >> (x + ix & 31) & 1) == 0));
                }

            }
            if (hidden)
                return;
        }
        if (isPortal) {
            // Portals are drawn only while side 1 is current; for the other side nothing is drawn.
            if (canvas.playerSlot == 1) {
                this.drawSprite(121 + this.cellMap[y][x] - 121 + 1316, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20);
                return;
            }
        } else if (isEnemy) {
            if (((canvas.graphicsQuality < 2 && (canvas.fogPlanes[canvas.playerSlot][1][x >> 5][y] >> (x & 31) & 1) != 0) || (canvas.graphicsQuality == 2 && (canvas.sightPlane[x >> 5][y] >> (x & 31) & 1) != 0)) || canvas.graphicsQuality > 2) {
                // Bit 0x02 of units[6060+id] marks a unit as handled, so a unit spanning several
                // cells is drawn once at its anchor cell (units[6363+id], units[6464+id]). This
                // method only sets the bit, never clears it.
                if ((this.units[6060 - this.cellMap[y][x]] & 0x02) == 0 && (this.units[6363 - this.cellMap[y][x]] != x || this.units[6464 - this.cellMap[y][x]] != y || type != 0)) {
                    // The unit body goes to canvas 0 at its anchor position. Afterwards
                    // canvasIndex is left equal to type.
                    this.canvasIndex = 0;
                    this.drawLayer(tile, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30 - this.viewShiftX, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20 - this.viewShiftY, 0, -this.cellMap[y][x]);
                    this.canvasIndex = (byte)type;
                }
                this.units[6060 - this.cellMap[y][x]] = (byte)(this.units[6060 - this.cellMap[y][x]] | 0x2);
            }
            if (this.units[6363 - this.cellMap[y][x]] == x && this.units[6464 - this.cellMap[y][x]] == y && (this.units[6060 - this.cellMap[y][x]] & 0x2) != 0) {
                this.paintUnit(x, y, type, tile);
                return;
            }
        } else {
            if (isStairs) {
                // Codes 1001..1100 use codes[0] and 1101..1200 use codes[1]. The last two digits
                // add 0..4 in steps of 20, e.g. 1150 gives codes[1] + 2.
                drawLayer(this.codes[this.cellMap[y][x] / 1101] + (this.cellMap[y][x] - 1001) % 100 / 20, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, 0);
                return;
            }
            if (isTerrain) {
                // Terrain below spriteRanges[14] is a flat sprite drawn in pass 1 only. Higher
                // codes are layered objects with a tile and a footprint.
                if (this.cellMap[y][x] - 128 < this.spriteRanges[14]) {
                    if (type == 1)
                        drawSprite(this.iconIds[this.cellMap[y][x] - 128], (x - this.board.viewX) * 30, (y - this.board.viewY) * 20);
                } else {
                    drawLayer(this.iconIds[this.cellMap[y][x] - 128], (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, 0);
                }
            }
        }
    }

    /**
     * Draws a unit at its anchor cell. The bars, marker and corner effect are drawn only in pass
     * 1.
     */
    private void paintUnit(int x, int y, int type, int tile) {
        drawLayer(tile, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, -this.cellMap[y][x]);
        // Any overlay needs byte 5454+id, read unsigned, to be neither 0 nor 255; the +1 wraps 255
        // to 0.
        if (type == 1 && (this.units[5454 - this.cellMap[y][x]] + 1 & 0xFF) > 1) {
            int i = 0;
            // Bar length grows 10 px per 35 points of maximum above 100, where the maximum is the
            // unsigned byte at offsetTable[59]+tile. A maximum of 170 gives 30 + 2*10 = 50 px.
            // Division truncates toward zero, so 65 gives 20 and 80 gives 30.
            int w = 30 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35 * 10;
            int ww = canvas.spriteBytes[3][1404] & 0xFF;
            // The health bar shows for the cursor's unit when it belongs to the current side, or
            // whenever bit 0x01 is set. Side is (id-1)/50: ids 1..50 are side 0, 51..100 side 1.
            if ((this.cursorOffset == this.cellMap[y][x] && (-this.cellMap[y][x] - 1) / 50 == canvas.playerSlot) || (this.units[6060 - this.cellMap[y][x]] & 0x1) != 0) {
                this.drawSprite(1848 + 15 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35, (x - this.board.viewX) * 30 + this.canvas.spriteBytes[18][tile] * 15 - 90, (y - this.board.viewY) * 20 - 60);
                // Without bit 0x01 the bar sprite steps from 1404 down to 1402 by thirds of
                // current/max: max 100 and current 40 give 39*3/100 = 1, so sprite 1403. Bit 0x01
                // picks 1406.
                this.barOffset = ((this.units[6060 - this.cellMap[y][x]] & 0x1) == 0) ? (1404 - ((this.units[5454 - this.cellMap[y][x]] & 0xFF) - 1) * 3 / (this.byteTable[this.offsetTable[59] + tile] & 0xFF)) : 1406;
                // Filled length in pixels is w*current/max. It is drawn as full ww-wide pieces and
                // then one piece of the remainder; with ww 16 and 50 px that is three pieces plus
                // 2 px.
                int tmp = w * (this.units[5454 - this.cellMap[y][x]] & 0xFF) / (this.byteTable[this.offsetTable[59] + tile] & 0xFF);
                this.barWidth = ww;
                for (; i < tmp / ww; i++)
                    this.drawPart(this.barOffset, this.baseX + i * this.barWidth, this.baseY);
                this.barWidth = tmp % ww;
                this.drawPart(this.barOffset, this.baseX + i * ww, this.baseY);
            }
            // A second bar, 5 px lower, is drawn for own-side units with a non-negative value at
            // 6868+id. The type entry at offsetTable[94] must not be a multiple of 3, except for
            // tiles 4 and 12, which use the limit at 6767+id instead of the table rate.
            if (this.units[6868 - this.cellMap[y][x]] >= 0 && (-this.cellMap[y][x] - 1) / 50 == canvas.playerSlot && (this.byteTable[this.offsetTable[94] + tile] % 3 > 0 || tile == 4 || tile == 12)) {
                byte tile2 = (tile == 4 || tile == 12) ? 0 : this.board.unitTypes[this.byteTable[this.offsetTable[95 + (this.byteTable[this.offsetTable[94] + tile] << 1)] + this.byteTable[this.offsetTable[96 + (this.byteTable[this.offsetTable[94] + tile] << 1)] + this.columnHeights[this.byteTable[this.offsetTable[94] + tile]]] + this.units[6868 - this.cellMap[y][x]]]];
                this.drawSprite(1848 + 15 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35, (x - this.board.viewX) * 30 + this.canvas.spriteBytes[18][tile] * 15 - 90, (y - this.board.viewY) * 20 - 60 + 5);
                int tmp = w * this.units[6565 - this.cellMap[y][x]] / ((tile == 4 || tile == 12) ? (this.units[6767 - this.cellMap[y][x]]) : (this.byteTable[this.offsetTable[42] + tile2] * this.board.buildTimeScales[this.byteTable[this.offsetTable[94] + tile]] / 10));
                this.barWidth = ww;
                for (i = 0; i < tmp / ww; i++)
                    this.drawPart(1405, this.baseX + i * this.barWidth, this.baseY);
                this.barWidth = tmp % ww;
                this.drawPart(1405, this.baseX + i * ww, this.baseY);
            }
            // The marker sits over the footprint centre. Passing score+id as the frame offsets its
            // animation per unit.
            if (this.units[7171 - this.cellMap[y][x]] == 0)
                this.drawItem(269, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30 + (this.canvas.spriteBytes[18][tile] - 1) * 15, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20 + (this.canvas.spriteBytes[19][tile] - 1) * 10, (this.canvas.score - this.cellMap[y][x]), -1);
            // The corner effect draws hoverSprite+0..3 at the footprint's top-left, top-right,
            // bottom-left and bottom-right cells. A negative hoverFrame draws still sprites
            // instead of frame hoverFrame.
            if (this.cursorOffset == this.cellMap[y][x] && this.hoverSprite >= 0)
                if (this.hoverFrame >= 0) {
                    this.drawItem(this.hoverSprite + 0, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20, this.hoverFrame, -1);
                    this.drawItem(this.hoverSprite + 1, (this.units[6363 - this.cellMap[y][x]] + this.canvas.spriteBytes[18][tile] - 1 - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20, this.hoverFrame, -1);
                    this.drawItem(this.hoverSprite + 2, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] + this.canvas.spriteBytes[19][tile] - 1 - this.board.viewY) * 20, this.hoverFrame, -1);
                    this.drawItem(this.hoverSprite + 3, (this.units[6363 - this.cellMap[y][x]] + this.canvas.spriteBytes[18][tile] - 1 - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] + this.canvas.spriteBytes[19][tile] - 1 - this.board.viewY) * 20, this.hoverFrame, -1);
                } else {
                    this.drawSprite(this.hoverSprite + 0, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20);
                    this.drawSprite(this.hoverSprite + 1, (this.units[6363 - this.cellMap[y][x]] + this.canvas.spriteBytes[18][tile] - 1 - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] - this.board.viewY) * 20);
                    this.drawSprite(this.hoverSprite + 2, (this.units[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] + this.canvas.spriteBytes[19][tile] - 1 - this.board.viewY) * 20);
                    this.drawSprite(this.hoverSprite + 3, (this.units[6363 - this.cellMap[y][x]] + this.canvas.spriteBytes[18][tile] - 1 - this.board.viewX) * 30, (this.units[6464 - this.cellMap[y][x]] + this.canvas.spriteBytes[19][tile] - 1 - this.board.viewY) * 20);
                }
        }
    }

    private void paintSelection() {
        if (this.orderMarker >= 0)
            this.drawItem(this.orderMarker, (this.orderMarkerX - this.board.viewX) * 30, (this.orderMarkerY - this.board.viewY) * 20, this.orderMarkerFrame, -1);
        this.canvas.stage = 202410;
        // With shake, every cursor position is shifted by offsetX/offsetY. Both are zeroed
        // afterwards, so each offset lasts one call.
        if (canvas.shakeEnabled) {
            if (this.placeType >= 0) {
                this.canvas.stage = 202420;
                // Codes 121 and up have a one-cell footprint; the others use the width and height
                // tables.
                byte footprintWidth = (this.placeType >= 121) ? (byte) 1 : this.canvas.spriteBytes[18][this.placeType];
                byte footprintHeight = (this.placeType >= 121) ? (byte) 1 : this.canvas.spriteBytes[19][this.placeType];
                for (int y0 = this.cursorY; y0 < this.cursorY + footprintHeight; y0++) {
                    // Sprite 2024 marks a cell that is empty, with animating set, and revealed on
                    // both fog layers (quality 2 checks its sight plane, 3 and up nothing). Every
                    // other cell gets 2025.
                    for (int x0 = this.cursorX; x0 < this.cursorX + footprintWidth; x0++)
                        drawSprite(2024 + (((this.cellMap[y0][x0] == 0 && this.animating && (canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][0][x0 >> 5][y0] >> (x0 & 31) & 1) != 0) && ((canvas.fogPlanes[canvas.playerSlot][1][x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) && (canvas.graphicsQuality != 2 || (canvas.sightPlane[x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) ? 0 : 1), (x0 - board.viewX) * 30 - offsetX, (y0 - board.viewY) * 20 - offsetY);
                }
                canvas.stage = 202430;
                drawSprite(1999, (cursorX - board.viewX) * 30 - offsetX, (cursorY - board.viewY) * 20 - offsetY);
                drawSprite(2000, (cursorX + footprintWidth - 1 - board.viewX) * 30 - offsetX, (cursorY - board.viewY) * 20 - offsetY);
                drawSprite(2001, (cursorX - board.viewX) * 30 - offsetX, (cursorY + footprintHeight - 1 - board.viewY) * 20 - offsetY);
                drawSprite(2002, (cursorX + footprintWidth - 1 - board.viewX) * 30 - offsetX, (cursorY + footprintHeight - 1 - board.viewY) * 20 - offsetY);
                // The label sits one row above the cursor.
                hud.drawText((cursorX - board.viewX) * 30 - offsetX + 2, (cursorY - 1 - board.viewY) * 20 - offsetY + 9, 0, "" + this.constTable[this.indexTable[6] + this.buildItem] + "^", 0);
                hud.render(this.canvases[canvasIndex]);
                canvas.stage = 202440;
                // Codes from 121 draw a 20-segment outline around the cell centre, green
                // (0x00FF00) when animating, red otherwise. Segment i uses constTable entries
                // 2i..2i+3 from indexTable[8], so segments share endpoints and 42 entries are
                // read. Points are scaled to a quarter, e.g. 40 becomes 10 px.
                if (this.placeType >= 121) {
                    this.canvases[this.canvasIndex].setColor(this.animating ? 65280 : 16711680);
                    for (int i = 0; i < 20; i++)
                        drawLine(this.canvases[this.canvasIndex], 15 + this.viewShiftX + (this.cursorX - this.board.viewX) * 30 + 15 - this.offsetX + this.constTable[this.indexTable[8] + (i << 1)] * 5 / 20, 10 + this.viewShiftY + (this.cursorY - this.board.viewY) * 20 + 10 - this.offsetY + this.constTable[this.indexTable[8] + (i << 1) + 1] * 5 / 20, 15 + this.viewShiftX + (this.cursorX - this.board.viewX) * 30 + 15 - this.offsetX + this.constTable[this.indexTable[8] + (i << 1) + 2] * 5 / 20, 10 + this.viewShiftY + (this.cursorY - this.board.viewY) * 20 + 10 - this.offsetY + this.constTable[this.indexTable[8] + (i << 1) + 3] * 5 / 20);
                }
            } else {
                this.canvas.stage = 202450;
                this.drawItem(this.cursorIcon, (this.cursorX - this.board.viewX) * 30 - this.offsetX, (this.cursorY - this.board.viewY) * 20 - this.offsetY, this.canvas.score, -1);
                // The count appears only when positive and no rectangle selection is open.
                if (this.attrs[0][50] > 0 && this.markX < 0) {
                    this.hud.drawText((this.cursorX + 1 - this.board.viewX) * 30 - this.offsetX - 7, (this.cursorY + 1 - this.board.viewY) * 20 - this.offsetY + 4, 0, "" + this.attrs[0][50], 0);
                    this.hud.render(this.canvases[this.canvasIndex]);
                }
            }
            this.offsetY = 0;
            this.offsetX = 0;
        } else if (this.placeType >= 0) {
            this.canvas.stage = 202460;
            byte footprintWidth = (this.placeType >= 121) ? (byte) 1 : this.canvas.spriteBytes[18][this.placeType];
            byte footprintHeight = (this.placeType >= 121) ? (byte) 1 : this.canvas.spriteBytes[19][this.placeType];
            for (int y0 = this.cursorY; y0 < this.cursorY + footprintHeight; y0++) {
                for (int x0 = this.cursorX; x0 < this.cursorX + footprintWidth; x0++)
                    drawSprite(2024 + (((this.cellMap[y0][x0] == 0 && this.animating && (canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][0][x0 >> 5][y0] >> (x0 & 31) & 1) != 0) && ((canvas.fogPlanes[canvas.playerSlot][1][x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) && (canvas.graphicsQuality != 2 || (canvas.sightPlane[x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) ? 0 : 1), (x0 - board.viewX) * 30, (y0 - board.viewY) * 20);
            }
            canvas.stage = 202470;
            drawSprite(1999, (cursorX - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSprite(2000, (cursorX + footprintWidth - 1 - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSprite(2001, (cursorX - board.viewX) * 30, (cursorY + footprintHeight - 1 - board.viewY) * 20);
            drawSprite(2002, (cursorX + footprintWidth - 1 - board.viewX) * 30, (cursorY + footprintHeight - 1 - board.viewY) * 20);
            hud.drawText((this.cursorX - this.board.viewX) * 30 + 2, (this.cursorY - 1 - this.board.viewY) * 20 + 9, 0, "" + this.constTable[this.indexTable[6] + this.buildItem] + "^", 0);
            hud.render(this.canvases[this.canvasIndex]);
            this.canvas.stage = 202475;
            if (this.placeType >= 121) {
                this.canvases[this.canvasIndex].setColor(this.animating ? 65280 : 16711680);
                for (int i = 0; i < 20; i++)
                    drawLine(this.canvases[this.canvasIndex], 15 + this.viewShiftX + (this.cursorX - this.board.viewX) * 30 + 15 + this.constTable[this.indexTable[8] + (i << 1)] * 5 / 20, 10 + this.viewShiftY + (this.cursorY - this.board.viewY) * 20 + 10 + this.constTable[this.indexTable[8] + (i << 1) + 1] * 5 / 20, 15 + this.viewShiftX + (this.cursorX - this.board.viewX) * 30 + 15 + this.constTable[this.indexTable[8] + (i << 1) + 2] * 5 / 20, 10 + this.viewShiftY + (this.cursorY - this.board.viewY) * 20 + 10 + this.constTable[this.indexTable[8] + (i << 1) + 3] * 5 / 20);
            }
        } else {
            this.canvas.stage = 202480;
            this.drawItem(this.cursorIcon, (this.cursorX - this.board.viewX) * 30, (this.cursorY - this.board.viewY) * 20, this.canvas.score, -1);
            if (this.attrs[0][50] > 0 && this.markX < 0) {
                this.hud.drawText((this.cursorX + 1 - this.board.viewX) * 30 - 7, (this.cursorY + 1 - this.board.viewY) * 20 + 4, 0, "" + this.attrs[0][50], 0);
                this.hud.render(this.canvases[this.canvasIndex]);
            }
        }
        this.canvas.stage = 202490;
        // The rectangle between anchor and cursor is clamped to the view plus a one-cell margin
        // and filled only in fast mode. Edges and corners are placed at the unclamped min and max;
        // only the loops are clamped.
        if (this.markX >= 0) {
            int minX = Math.max(this.board.viewX - 1, Math.min(this.cursorX, this.markX));
            int maxX = Math.min(this.board.viewX + 6, Math.max(this.cursorX, this.markX));
            int minY = Math.max(this.board.viewY - 1, Math.min(this.cursorY, this.markY));
            int maxY = Math.min(this.board.viewY + this.board.viewHeight, Math.max(this.cursorY, this.markY));
            if (this.canvas.fastMode)
                for (int tmpX = minX; tmpX <= maxX; tmpX++) {
                    for (int tmpY = minY; tmpY <= maxY; tmpY++)
                        drawSprite(2023, (tmpX - this.board.viewX) * 30, (tmpY - this.board.viewY) * 20);
                }
            int i;
            for (i = minX; i <= maxX; i++) {
                drawSprite(2019, (i - this.board.viewX) * 30, (Math.min(this.cursorY, this.markY) - this.board.viewY) * 20);
                drawSprite(2020, (i - this.board.viewX) * 30, (Math.max(this.cursorY, this.markY) - this.board.viewY) * 20);
            }
            for (i = minY; i <= maxY; i++) {
                drawSprite(2021, (Math.min(this.cursorX, this.markX) - this.board.viewX) * 30, (i - this.board.viewY) * 20);
                drawSprite(2022, (Math.max(this.cursorX, this.markX) - this.board.viewX) * 30, (i - this.board.viewY) * 20);
            }
            drawSprite(1995, (Math.min(this.cursorX, this.markX) - this.board.viewX) * 30, (Math.min(this.cursorY, this.markY) - this.board.viewY) * 20);
            drawSprite(1996, (Math.max(this.cursorX, this.markX) - this.board.viewX) * 30, (Math.min(this.cursorY, this.markY) - this.board.viewY) * 20);
            drawSprite(1997, (Math.min(this.cursorX, this.markX) - this.board.viewX) * 30, (Math.max(this.cursorY, this.markY) - this.board.viewY) * 20);
            drawSprite(1998, (Math.max(this.cursorX, this.markX) - this.board.viewX) * 30, (Math.max(this.cursorY, this.markY) - this.board.viewY) * 20);
            // The selection count is shown at the cursor's lower-right.
            hud.drawText(((this.cursorX + 1 - board.viewX) * 30) - 7, (this.cursorY + 1 - this.board.viewY) * 20 + 4, 0, "" + this.markedCount, -1);
            hud.render(this.canvases[this.canvasIndex]);
        }
    }

    /*
     * Draws map objects, HUD options, stat lines and item panels onto canvases[canvasIndex], and
     * prepares an outgoing text message.
     */
    private void drawMapObjects(int cellX, int cellY) {
        // heads is offset by one in each axis, so a cell index of -1 still maps to slot 0. Each
        // cell's objects form a linked list through next, and the list ends at a negative index.
        for (short index = board.shotHeads[cellY + 1][cellX + 1]; index >= 0; index = board.shotNext[index]) {
            // Cells are 30 by 20 pixels. For example, cellX 4 with xOffset 0 gives 120 + 15 - 90 =
            // 45.
            int px = cellX * 30 + board.endXs[index] + 15 - 90;
            // The object is lifted by a share of lifeValue, using integer division. For example,
            // lifeValue 8, lifeMax 3 and lifeMin 1 give 8 * 3 / 4 = 6 pixels.
            int py = cellY * 20 + board.endYs[index] - board.arcHeights[index] * (board.cellLimit[index] + 1 - board.cellTimer[index]) / (board.cellLimit[index] + 1) + 10 - 60 - 10;
            switch (byteTable[offsetTable[48] + board.cellKind[index]]) {
                case 0: {
                    drawSprite( 1277 + (byteTable[offsetTable[49] + board.cellKind[index]] << 5) + board.frames[index], px, py);
                    break;
                }
                case 1: {
                    drawSprite(1341 + (byteTable[offsetTable[49] + board.cellKind[index]] << 5) + board.frames[index], px, py);
                    break;
                }
                case 2: {
                    if ((0 & 1 << board.cellKind[index]) != 0)
                        py -= byteTable[offsetTable[50] + 15 - board.cellLimit[index] + (board.cellTimer[index] << 1)] - byteTable[offsetTable[50] + 15 - board.cellLimit[index]];
                    if (board.path[1][0][index] >= 0)
                        drawSprite(1405 + (byteTable[offsetTable[49] + board.cellKind[index]] << 4) + board.frames[index], px, py);
                    int curX = px;
                    int curY = py;
                    byte byteVal = byteTable[offsetTable[49] + board.cellKind[index]];
                    int pos, step;
                    // Positions are measured in sevenths of a segment. The step is 4 with shake
                    // enabled and 2 without. Sampling starts one step in, so the segment's start
                    // point is never taken.
                    pos = step = 4 / (canvas.shakeEnabled ? 1 : 2);
                    int count = 0;
                    // Sample up to 7 points along the path segments
                    for (int seg = 0; seg < 4; seg++) {
                        // A zero-length segment ends the path, even if later segments are set.
                        if (board.path[0][seg][index] == 0 && board.path[1][seg][index] == 0)
                            break;
                        for (; pos < 7; pos += step, count++) {
                            if (count >= 7)
                                break;
                            cellPositions[0][count] = (short) (curX + board.path[0][seg][index] * pos / 7);
                            cellPositions[1][count] = (short) (curY + board.path[1][seg][index] * pos / 7);
                        }
                        // The leftover position carries into the next segment, so spacing stays
                        // even across segment joins. With step 4, samples fall at 4, then at 1 and
                        // 5 of the next segment.
                        pos -= 7;
                        curX += board.path[0][seg][index];
                        curY += board.path[1][seg][index];
                    }
                    // When the first segment's y is not negative, points are drawn first to last
                    // after the head sprite. Otherwise they are drawn last to first and the head
                    // is drawn after them, so the head always ends up on the expected side of the
                    // trail.
                    for (int k = board.path[1][0][index] >= 0 ? 0 : count - 1; (board.path[1][0][index] < 0 ||
                            k < count) && (board.path[1][0][index] >= 0 || k >= 0); k += board.path[1][0][index] >= 0 ? 1 : -1) {
                        drawSprite(1440 + byteTable[offsetTable[49] + board.cellKind[index]] * 7 + k, cellPositions[0][k], cellPositions[1][k]);
                    }
                    if (board.path[1][0][index] < 0)
                        drawSprite(1405 + (byteTable[offsetTable[49] + board.cellKind[index]] << 4) + board.frames[index], px, py);
                    break;
                }
                case 3: {
                    // Unlike the other cases, this uses the raw cell position without the centring
                    // and view offsets.
                    drawItem(59, cellX * 30 + board.endXs[index], cellY * 20 + board.endYs[index], board.cellTimer[index] - 1, index);
                    break;
                }
            }
        }
    }

    private void drawMenuOption(int option, int part, int spriteId, int x, int y) {
        switch (option) {
            case 0: {
                if (part == 0) {
                    if (commandIds[4] >= 0)
                        drawItem(spriteId, x, y, commandIds[4], -1);
                } else if (part == 1) {
                    if (commandIds[6] >= 0)
                        drawItem(spriteId, x, y, commandIds[6], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(canvas.statusValues[canvas.playerSlot][0]).toString(), -1);
                break;
            }
            case 1: {
                if (part == 0) {
                    if (canvas.statusValues[canvas.playerSlot][2] > canvas.statusValues[canvas.playerSlot][3])
                        drawSprite(spriteId, x, y);
                } else if (part == 1) {
                    if (commandIds[8] >= 0)
                        drawItem(spriteId, x, y, commandIds[8], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(canvas.statusValues[canvas.playerSlot][2]).append("/").append(canvas.statusValues[canvas.playerSlot][3]).toString(), -1);
                break;
            }
            case 2: {
                if (part == 0) {
                    if (commandIds[5] >= 0)
                        drawItem(spriteId, x, y, commandIds[5], -1);
                } else if (part == 1) {
                    if (commandIds[7] >= 0)
                        drawItem(spriteId, x, y, commandIds[7], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(canvas.statusValues[canvas.playerSlot][4]).toString(), commandIds[5] >= 0 && commandIds[5] <= 1 ? 0 : -1);
                break;
            }
            case 3: {
                if (part == 0) {
                    // Part 0 draws nothing. It only records the half-width and half-height of the
                    // minimap window, which the other parts and drawUnitsAt read later.
                    minimapHalfWidth = x;
                    minimapHalfHeight = y;
                    break;
                }
                if (part == 2) {
                    if (commandIds[9] >= 0) {
                        drawItem(spriteId, x, y, commandIds[9], -1);
                        break;
                    }
                } else {
                    if (canvas.waitingInput) {
                        // The window is centred on the board scroll position and spans twice the
                        // recorded half-size in each axis.
                        int startX = board.viewX + 3 - minimapHalfWidth;
                        int startY = board.viewY + (board.viewHeight) / 2 - minimapHalfHeight;
                        if (canvas.shakeEnabled)
                            setClipRect(canvases[canvasIndex], 15 + viewShiftX - canvas.shakeX, 10 + viewShiftY - canvas.shakeY, x, y);
                        else setClipRect(canvases[canvasIndex], 15 + viewShiftX, 10 + viewShiftY, x, y);
                        for (int row = 0; row < (minimapHalfHeight << 1); row++) {
                            if ((startY + row) < 0 || (startY + row) >= board.height)
                                continue;
                            for (int col = 0; col < (minimapHalfWidth << 1); col++) {
                                // fogPlanes packs 32 columns per int, one bit each. Column 37
                                // reads word 1, bit 5.
                                if ((startX + col) < 0 || (startX + col) >= board.width || !((canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][0][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0)) && (canvas.graphicsQuality != 2 || ((canvas.sightPlane[(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0)))
                                    continue;
                                short value;
                                // Values 1 to 100 are drawn at every cell they cover. Values -1 to
                                // -100 are drawn only at the origin cell stored for them, so each
                                // one appears once.
                                if ((value = cellMap[startY + row][startX + col]) >= 1 && value <= 100) {
                                    if (canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][1][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0)) {
                                        // Ids 1 to 50 use the first sprite group, and ids 51 to
                                        // 100 shift the sprite by 4.
                                        drawSprite(2027 + byteTable[offsetTable[57] + units[value + 2323]] + (((value - 1) / 50) << 2), col - 90, row - 60);
                                        if (units[value + 5151] >= 0 && units[value + 5151] <= canvas.spriteShorts[6][284] - canvas.spriteShorts[5][284])
                                            drawItem(284, col, row,units[value + 5151], -1);
                                    }
                                } else if (-value >= 1 && -value <= 100 && ((units[6060 - value] >> 1) & 1) != 0 && units[5252 - value] == startX + col && units[5353 - value] == startY + row)
                                    drawSprite(2027 + (((-value - 1) / 50) << 2), col - 90, row - 60);
                            }
                        }
                        // Restores a 500 by 500 clip so later drawing is not cut to the minimap
                        // rectangle.
                        setClipRect(canvases[canvasIndex], 0, 0, 500, 500);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (canvas.waitingInput) {
                    drawSprite(spriteId, x, y);
                    break;
                }
                // The cached image is rebuilt only after the score has grown by at least 10 since
                // the last rebuild. The drawUnitsAt call records the new baseline.
                if (canvas.score - cursorPos >= 10)
                    drawUnitsAt(spriteId + 1);
                if (canvas.shakeEnabled)
                    canvases[canvasIndex].drawImage(canvas.frames[2], 15 + viewShiftX - canvas.shakeX, 10 + viewShiftY - canvas.shakeY, 0);
                else
                    canvases[canvasIndex].drawImage(canvas.frames[2], 15 + viewShiftX, 10 + viewShiftY, 0);
                break;
            }
            case 5: {
                drawSprite(spriteId + (canvas.paused ? 0 : 1), x, y);
                break;
            }
            case 6: {
                if (stage == 3 || stage == 4 || (stage == 5 && canvas.score < 2000 && board.destinationState < 1)) {
                    if (part == 0) {
                        drawSprite(spriteId, x, y);
                    } else {
                        int index = 0;
                        // The fill has 31 steps over the range. For example, stage 4 with score
                        // 9000 gives 31 * 9000 / 18000 = 15. Clamping keeps the result between 0
                        // and 31.
                        int max = stage == 3 ? 200 : stage == 4 ? 18000 : 2000;
                        int steps = 31 * Board.clamp(stage == 3 ? board.destinationCount : canvas.score, 0, max) / max;
                        // Bar is drawn as full-width pieces followed by one partial piece
                        for (; index < steps / (canvas.spriteBytes[3][1404] & 255); index++) {
                            barWidth = canvas.spriteBytes[3][1404] & 255;
                            drawPart(spriteId, x + index * barWidth, y);
                        }
                        // drawPart reads barWidth. With a piece width of 4 and 15 steps, three
                        // full pieces are drawn, then a final piece 3 pixels wide.
                        barWidth = steps % (canvas.spriteBytes[3][1404] & 255);
                        drawPart(spriteId, x + index * (canvas.spriteBytes[3][1404] & 255), y);
                    }
                }
                break;
            }
        }
    }

    private void drawUnitsAt(int spriteId) {
        // Draw onto canvas 2, then restore the active canvas
        byte savedCanvas = canvasIndex;
        canvasIndex = 2;
        drawSprite(spriteId, -15 + (canvas.shakeEnabled ? canvas.shakeX : 0), -10 + (canvas.shakeEnabled ? canvas.shakeY : 0));
        int startX = board.viewX + 3 - minimapHalfWidth;
        int startY = board.viewY + (board.viewHeight) / 2 - minimapHalfHeight;
        for (int dy = 0; dy < (minimapHalfHeight << 1); dy++) {
            if ((startY + dy) < 0 || (startY + dy) >= board.height)
                continue;
            for (int dx = 0; dx < (minimapHalfWidth << 1); dx++) {
                if ((startX + dx) < 0 || (startX + dx) >= board.width || !((canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][0][(startX + dx) >> 5][startY + dy] >> ((startX + dx) & 31)) & 1) != 0)) && (canvas.graphicsQuality != 2 || ((canvas.sightPlane[(startX + dx) >> 5][startY + dy] >> ((startX + dx) & 31)) & 1) != 0)))
                    continue;
                short value;
                if ((value = cellMap[startY + dy][startX + dx]) >= 1 && value <= 100) {
                    if (canvas.graphicsQuality >= 2 || (((canvas.fogPlanes[canvas.playerSlot][1][(startX + dx) >> 5][startY + dy] >> ((startX + dx) & 31)) & 1) != 0))
                        drawSprite(2027 + byteTable[offsetTable[57] + units[value + 2323]] + (((value - 1) / 50) << 2), dx - 90 - 15 + (canvas.shakeEnabled ? canvas.shakeX : 0), dy - 60 - 10 + (canvas.shakeEnabled ? canvas.shakeY : 0));
                } else if (-value >= 1 && -value <= 100 && ((units[6060 - value] >> 1) & 1) != 0 && units[5252 - value] == startX + dx && units[5353 - value] == startY + dy)
                    drawSprite(2027 + (((-value - 1) / 50) << 2), dx - 90 - 15 + (canvas.shakeEnabled ? canvas.shakeX : 0), dy - 60 - 10 + (canvas.shakeEnabled ? canvas.shakeY : 0));
            }
        }
        // Baseline for the 10-point threshold that decides when the image is redrawn again.
        cursorPos = canvas.score;
        canvasIndex = savedCanvas;
    }

    private void drawStatLine(int kind, int level, int spriteId, int x, int y) {
        switch (kind) {
            case 6: {
                drawSprite(spriteId + (canvas.paused ? 0 : 1), x, y);
                break;
            }
            case 15: {
                break;
            }
            default: {
                if (canvas.gamePhase == 2) {
                    // In phase 2, only kinds 3 and 4 show text. Level 2 shows "-" for kind 3 and
                    // "+" for kind 4, and higher levels show the table value.
                    if (kind > 2 && kind < 5 && level > 1)
                        hud.drawText(x, y, level == 2 ? 1 : 0, level == 2 ? (kind == 3 ? "-" : "+") : new StringBuffer().append("").append(byteTable[offsetTable[66] + kind - 3]).toString(), level == 2 ? -1 : 1);
                } else {
                    if (level == 1)
                        if (commandIds[kind + 0 - 2] >= 0)
                            drawItem(spriteId, x, y, commandIds[kind + 0 - 2], -1);
                    // Tool numbers run one below kind, so kind 1 matches tool 0.
                    if (kind - 1 == activeTool) {
                        if (level == 0)
                            drawSprite(spriteId, x, y);
                        else if (level > 1)
                            hud.drawText(x, y, level == 2 ? 1 : 0, new StringBuffer().append("").append(level == 2 ? attrs[kind - 1][50] : byteTable[offsetTable[66] + kind - 2]).toString(), level == 2 ? 0 : 2);
                    } else if (level > 1) {
                        hud.drawText(x, y, level == 2 ? 1 : 0, new StringBuffer().append("").append(level == 2 ? attrs[kind - 1][50] : byteTable[offsetTable[66] + kind - 2]).toString(), level == 2 ? -1 : 1);
                    }
                }
                break;
            }
        }
    }

    private void drawStockItem(int kind, int pass, int spriteId, int x, int y) {
        // Two table lookups choose the column's list, then its start for the current height.
        // cursorRow then selects the entry within that list.
        byte itemIndex = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cursorRow];
        byte unitType = board.unitTypes[itemIndex];
        switch (kind) {
            case 0: {
                // The previous arrow is hidden on the first entry, and the next arrow is hidden on
                // entry columnCount - 1.
                if (cursorRow > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (cursorRow < columnCount - 1) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // The increase control disappears at 50 and the decrease control at 0, which keeps
                // the shown counts within 0 to 50.
                if (itemCounts[cursorRow] < 50) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[12] >= 0)
                        drawItem(spriteId, x, y, commandIds[12], -1);
                }
                break;
            }
            case 3: {
                if (itemCounts[cursorRow] > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[13] >= 0)
                        drawItem(spriteId, x, y, commandIds[13], -1);
                }
                break;
            }
            case 4: {
                hud.drawTextId(x, y, 1, itemIndex + 71);
                break;
            }
            case 5: {
                drawSprite(spriteId + enemyTable[byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cursorRow]], x, y);
                break;
            }
            case 6: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(itemCounts[cursorRow]).toString(), -1);
                break;
            }
            case 7: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(counts[4][unitType]).toString(), -1);
                break;
            }
            case 8: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(counts[2][unitType]).toString(), -1);
                break;
            }
            case 9: {
                // Shows what remains out of 10.
                hud.drawText(x, y, 1, new StringBuffer().append("").append(10 - counts[0][unitType]).toString(), -1);
                break;
            }
            case 10: {
                // Scaled by levelScale tenths. For example, a base of 120 with a scale of 15 shows
                // 180.
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[5] + unitType] * board.priceScales[0] / 10).toString(), -1);
                break;
            }
            case 11: {
                // The progress bar appears only for the entry whose index matches the stored
                // in-progress index.
                if (cursorRow == units[6868 - cursorOffset]) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else {
                        int done = 0;
                        // A 52-pixel bar filled in proportion to progress over the required
                        // amount, which is the base times the multiplier tenths. For example,
                        // progress 6 against 12 * 10 / 10 gives 26 pixels, half full.
                        int total = 52 * units[6565 - cursorOffset] / (byteTable[offsetTable[42] + unitType] * board.buildTimeScales[byteTable[offsetTable[94] + units[5656 - cursorOffset]]] / 10);
                        for (; done < total / (canvas.spriteBytes[3][1407] & 255); done++) {
                            barWidth = canvas.spriteBytes[3][1407] & 255;
                            drawPart(spriteId, x + done * barWidth, y);
                        }
                        barWidth = total % (canvas.spriteBytes[3][1407] & 255);
                        drawPart(spriteId, x + done * (canvas.spriteBytes[3][1407] & 255), y);
                    }
                }
                break;
            }
        }
    }

    private void drawInfoItem(int kind, int pass, int spriteId, int x, int y) {
        byte itemIndex = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cursorRow];
        switch (kind) {
            case 0: {
                if (cursorRow > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (cursorRow < columnCount - 1) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // Text ids for this panel start at 85, where the stock panel's start at 71.
                hud.drawTextId(x, y, 1, itemIndex + 85);
                break;
            }
            case 3: {
                drawSprite(spriteId + itemIconTable[itemIndex], x, y);
                break;
            }
            case 4: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[6] + itemIndex]).toString(), -1);
                break;
            }
            case 5: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(byteTable[offsetTable[61] + itemIndex]).toString(), -1);
                break;
            }
        }
    }

    private void handlePointerEvent(int kind, int pass, int spriteId, int x, int y) {
        switch (kind) {
            case 0: {
                // The arrows show only while nothing is in progress, which a negative stored index
                // marks. Each also needs findFreeSlot to find a slot in its direction.
                if (units[6868 - cursorOffset] < 0 && findFreeSlot(cursorRow, -1) >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (units[6868 - cursorOffset] < 0 && findFreeSlot(cursorRow, 1) >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // Pass 0 records the top-left corner. Pass 1 turns the corner into a size and
                // starts the drag once, and clearing dirty stops that from repeating until dirty
                // is set again.
                if (dirty) {
                    if (pass == 0) {
                        this.frameX = x;
                        this.frameY = y;
                    } else {
                        this.frameWidth = x - this.frameX;
                        this.frameHeight = y - this.frameY;
                        this.hud.layoutText(this.frameX, this.frameY, this.frameWidth, this.frameHeight, 1, 86 + cursorRow, 1);
                        this.dirty = false;
                    }
                }
                // The HUD is painted on every second pass, whether or not a drag was just started.
                if (pass == 1)
                    this.hud.paint(this.canvases[canvasIndex]);
                break;
            }
            case 3: {
                if (pass == 0)
                    drawSprite(spriteId + cursorRow, x, y);
                else if ((board.availableMask & 1L << cursorRow) == 0L)
                    drawSprite(spriteId, x, y);
                else if ((board.blockedBits & 1L << cursorRow) != 0L && units[6868 - cursorOffset] < 0)
                    drawSprite(spriteId + 1, x, y);
                break;
            }
            case 4: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[7] + cursorRow]).toString(), -1);
                break;
            }
            case 5: {
                if (units[6868 - cursorOffset] >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else {
                        // A 34-pixel bar. For example, 5 of 10 gives 17 pixels.
                        barWidth = 34 * units[6565 - cursorOffset] / units[6767 - cursorOffset];
                        drawPart(spriteId, x, y);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the text message and keeps it in a field, ready to send. This method does not send
     * it.
     */
    final void fillMessage(MessageConnection connection)
    {
        // The "text" type yields a TextMessage, which makes the cast hold.
        message = (TextMessage) connection.newMessage("text");
        canvas.menuIndex += canvas.tileData[(canvas.tileOffsets[0] + 35)];
        message.setPayloadText(canvas.panel.requestUrl);
    }

    /*
     * Draws the map view, spawns units, and interprets the commands stored in saveBuffer.
     */
    private void drawMapView()
    {
        code = 4;
        this.canvas.stage = 203010;

        if (code != 4)
        {
            this.canvases[1].drawImage(this.canvas.frames[0], byteTable[offsetTable[12] + (code << 1)] * 20, byteTable[offsetTable[12] + (code << 1) + 1] * 20, 0);
            this.canvases[0].drawImage(this.canvas.frames[1], 0, 0, 0);
        }
        else
        {
            this.canvas.stage = 203020;
            refresh(false);
            code = 4;
            this.canvas.stage = 203030;

            if (this.cameraDirty)
            {
                // Recentres on the player only while cameraDirty is set. The +3 is the middle of
                // the 6-column player area that spawnUnit also tests against.
                this.cameraX = this.board.viewX + 3;
                this.cameraY = this.board.viewY + this.board.viewHeight / 2;
                this.cameraDirty = false;
            }
            // A board narrower than 160 px is shown whole and does not scroll.
            if (this.board.width * mapScale < 160)
            {
                this.mapWidth = this.board.width * mapScale;
                mapLeft = 0;
            }
            else
            {
                this.mapWidth = 160;
                // Keeps the visible window of mapWidth / mapScale columns inside the board.
                // Example: mapScale 4 shows 40 columns, so cameraX 50 gives first column 30, clamped
                // to 0..columns - 40.
                mapLeft = Board.clamp(this.cameraX - this.mapWidth / 2 / mapScale, 0, this.board.width - this.mapWidth / mapScale);
            }
            if (this.board.height * mapScale < 200)
            {
                this.mapHeight = this.board.height * mapScale;
                mapTop = 0;
            }
            else
            {
                this.mapHeight = 200;
                mapTop = Board.clamp(cameraY - this.mapHeight / 2 / mapScale, 0, this.board.height - this.mapHeight / mapScale);
            }
            this.canvas.stage = 203040;
            // Centres the map in a 176 by 220 area, so a map 160 px wide gets mapX 8.
            mapX = (176 - this.mapWidth) / 2;
            mapY = (220 - this.mapHeight) / 2;
            // углы рамки
            drawSprite(2043, mapX - 90, mapY - 60);
            drawSprite(2044, mapX + this.mapWidth - 90, mapY - 60);
            drawSprite(2045, mapX + this.mapWidth - 90, mapY + this.mapHeight - 60);
            drawSprite(2046, mapX - 90, mapY + this.mapHeight - 60);
            this.canvas.stage = 203050;
            // стороны рамки
            for (int i = 0; i < this.mapWidth; i += 20) drawSprite(2047, mapX + i - 90, mapY - 60);
            for (int i = 0; i < this.mapHeight; i += 20) drawSprite(2048, mapX + this.mapWidth - 90, mapY + i - 60);
            for (int i = 0; i < this.mapWidth; i += 20) drawSprite(2049, mapX + i - 90, mapY + this.mapHeight - 60);
            for (int i = 0; i < this.mapHeight; i += 20) drawSprite(2050, mapX - 90, mapY + i - 60);
            this.canvases[this.canvasIndex].setColor(0x721);
            fillRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + mapX, 10 + this.viewShiftY + mapY, this.mapWidth, this.mapHeight);
        }
        this.canvas.stage = 203060;
        setClipRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + mapX, 10 + this.viewShiftY + mapY, this.mapWidth, this.mapHeight);

        int left = code == 1 ? mapX + this.mapWidth - 20 : mapX;
        int right = code == 0 ? mapX + 20 : mapX + this.mapWidth;
        int top = code == 3 ? mapY + this.mapHeight - 20 : mapY;
        int bottom = code == 2 ? mapY + 1 : mapY + this.mapHeight;
        int runStart = 0;
        int runLength = 0;
        byte runColor = -1;
        int runShade = -1;

        this.canvas.stage = 203070;
        // клетки одного цвета подряд в строке закрашиваются одним прямоугольником
        for (int y = top; y < bottom; y += mapScale)
        {
            for (int x = left; x < right; x += mapScale)
            {
                // A pixel position maps back to a cellMap row and column through the scroll base
                // and the cell size mapScale.
                short cell = cellMap[mapTop + (y - mapY) / mapScale][mapLeft + (x - mapX) / mapScale]; // получить индекс типа клеточки
                int shade = 0;

                this.canvas.stage = 203080;
                if (this.canvas.graphicsQuality < 2)
                {
                    // проверить биты видимости клеточки
                    if ((this.canvas.fogPlanes[this.canvas.playerSlot][0][mapLeft + (x - mapX) / mapScale >> 5][mapTop + (y - mapY) / mapScale] >> (mapLeft + (x - mapX) / mapScale & 0x1F) & 0x01) == 0) cell = -101;
                    else if ((this.canvas.fogPlanes[this.canvas.playerSlot][1][mapLeft + (x - mapX) / mapScale >> 5][mapTop + (y - mapY) / mapScale] >> (mapLeft + (x - mapX) / mapScale & 0x1F) & 0x01) == 0)
                    {
                        // Cells -1 to -100 hold unit ids written by spawnUnit. A unit whose byte
                        // at units[6060 + id] has bit 1 clear is drawn as cell 0.
                        if (-cell >= 1 && -cell <= 100 && (this.units[6060 - cell] >> 1 & 0x01) == 0) cell = 0;
                        shade = 3;
                    }
                }

                this.canvas.stage = 203081;
                if (this.canvas.graphicsQuality == 2 && (this.canvas.sightPlane[mapLeft + (x - mapX) / mapScale >> 5][mapTop + (y - mapY) / mapScale] >> (mapLeft + (x - mapX) / mapScale & 0x1F) & 0x01) == 0) cell = -101;

                this.canvas.stage = 203082;
                for (int kind = 0; kind < 0x0F; kind++)
                {
                    // The kind is the first of 15 thresholds that the cell value does not exceed,
                    // so the thresholds have to rise with kind. A cell above all of them draws
                    // nothing and leaves the current run untouched.
                    if (cell <= this.constTable[this.indexTable[0x03] + kind])
                    {
                        this.canvas.stage = 203083;
                        // On the last cell of a row the open run is always flushed, so a rectangle
                        // never spans two rows.
                        if (x >= (right - mapScale)) // дошли до конца строки
                        {
                            this.canvas.stage = 203084;
                            // Runs are matched on the byte in table 0x4F plus shade, not on the
                            // RGB values. Neighbouring kinds that share that byte merge into one
                            // rectangle in the run's colour.
                            if (runColor == this.byteTable[this.offsetTable[0x4F] + kind] && runShade == shade)
                            {
                                runLength++;
                                fillRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + runStart, 10 + this.viewShiftY + y, runLength * mapScale, mapScale);
                            }
                            else
                            {
                                fillRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + runStart, 10 + this.viewShiftY + y, runLength * mapScale, mapScale);
                                // Shade 0 reads red, green and blue from tables 0x49, 0x4A and
                                // 0x4B. Shade 3 reads them from 0x4C, 0x4D and 0x4E.
                                this.canvases[this.canvasIndex].setColor(this.byteTable[this.offsetTable[0x49 + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4A + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4B + shade] + kind] & 0xFF);
                                fillRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + x, 10 + this.viewShiftY + y, mapScale, mapScale);
                            }
                            this.canvas.stage = 203085;
                            runLength = 0;
                            runColor = -1;
                        }
                        else // середина строки
                        {
                            if (runColor == this.byteTable[this.offsetTable[0x4F] + kind] && runShade == shade) runLength++;
                            else
                            {
                                this.canvas.stage = 203086;
                                // The old run must be filled before setColor, because fillRect
                                // paints with the current colour.
                                if (runLength > 0) fillRect(this.canvases[this.canvasIndex], 15 + this.viewShiftX + runStart, 10 + this.viewShiftY + y, runLength * mapScale, mapScale);
                                this.canvas.stage = 203087;
                                runLength = 1;
                                runColor = this.byteTable[this.offsetTable[0x4F] + kind];
                                runStart = x;
                                runShade = shade;
                                this.canvases[this.canvasIndex].setColor(this.byteTable[this.offsetTable[0x49 + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4A + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4B + shade] + kind] & 0xFF);
                            }
                        }
                        break;
                    }
                }
            }
        }
        this.canvas.stage = 203090;
        // The overlay grid is shifted by the scroll offset modulo its 20 px step, so it moves with
        // the map. Example: mapScale 4 and mapLeft 7 shift it 8 px left.
        for (int y = top - mapTop * mapScale % 20; y < bottom; y += 20) for (int x = left - mapLeft * mapScale % 20; x < right; x += 20) drawSprite(2051, x, y);
        // Widens the clip again so later drawing is not cut to the map window.
        setClipRect(this.canvases[this.canvasIndex], 0, 0, 500, 500);
        code = -1;
    }

    final void drawScreen()
    {
        if (code != -1)
        {
            canvasIndex = 0;
            // Bitset test on byte action >> 3 of table 0x57, bit action & 7. Example: action 10
            // checks bit 2 of byte 1. Table 0x59 below uses the same layout.
            if ((this.byteTable[this.offsetTable[0x57] + (action >> 3)] & (0x01 << (action & 7))) != 0 || (action == 2 && actionTarget >= 134))
            {
                refresh(false);
                needsRedraw = false;
            }
            else
            {
                drawSprite(2155, 0, 0);
                needsRedraw = true;
            }
            // Resetting code means this background step runs once until code is set again.
            code = -1;
        }
        canvasIndex = 1;
        this.canvases[canvasIndex].drawImage(this.canvas.frames[0], 0, 0, 0);
        if (this.actionId >= 0) drawItem(this.actionId, 88, 110, this.actionFrame, -1);
        else
        {
            if (action == 12 || action == 9) drawLayer(141, 88, 110, 1, 0);
            else if (action == 46 || action == 84 || action == 87) drawLayer(138, 88, 110, 1, 0);
            else if (action == 62) drawLayer(142, 88, 110, 1, 0);
            else if (action == 18) drawLayer(140, 88, 110, 1, 0);
            else if (action == 8) drawLayer(143, 88, 110, 1, 0);
            else
            {
                if ((this.byteTable[this.offsetTable[0x59] + (action >> 3)] & (0x01 << (action & 7))) != 0)
                {
                    this.actionPending = true;
                    drawLayer(139, 88, 110, 1, 0);
                }
                else
                {
                    this.actionPending = false;
                    drawLayer(139, 88, 110, 1, 0);
                    // The sprite index grows by one for every 10 experience above 40. Experience
                    // 65 gives +2, and anything up to 49 gives +0.
                    drawSprite(0x762 + Math.max((this.experience - 40) / 10, 0), -2, this.cursorRowY + ((this.highlight * 6) + 3) - 2 - 60);
                }
            }
        }
        drawLayer(144, 0, 220, 1, 0);
    }

    /**
     * Marks the cell with 0x05 and clears checkValue before asking canPlace, and returns true when
     * placement is refused. Coordinates are cast to byte, so they must lie in -128..127.
     */
    private boolean isBlocked(int x, int y)
    {
        this.board.computeBounds((byte) x, (byte) y, 0x05);

        this.board.scanGroup = 0;

        if (!this.board.scanRegion((byte) x, (byte) y, -1, 0x05, 1)) return true;

        else return false;
    }

    /**
     * Puts a unit with its top-left corner at x, y into the first free slot of its group. Returns
     * false when the group already counts 50 units or no slot is free.
     */
    final boolean spawnUnit(byte unitType, int x, int y, int group, int spawnUnit, boolean isBot)
    {
        byte unitId;

        if (this.canvas.statusValues[group][1] >= 50) return false;
        // занять первый свободный слот юнита в группе
        for (unitId = (byte) ((group * 50) + 1); unitId <= (group + 1) * 50; unitId++)
        {
            // A slot counts as taken only while its byte at offset 5454 is non-zero.
            if (units[unitId + 5454] == 0)
            {
                units[unitId + 6363] = (byte) x;
                units[unitId + 6464] = (byte) y;
                // Width comes from spriteBytes[18] and height from spriteBytes[19]. Example: width 4
                // at x 10 gives centre 12 and last column 13. The bottom value is y plus height,
                // one past the last row.
                units[unitId + 5252] = (byte) (x + this.canvas.spriteBytes[18][unitType] / 2);
                units[unitId + 5353] = (byte) (y + this.canvas.spriteBytes[19][unitType] / 2);
                units[unitId + 6161] = (byte) (units[unitId + 6363] + this.canvas.spriteBytes[18][unitType] - 1);
                units[unitId + 6262] = (byte) (units[unitId + 6464] + this.canvas.spriteBytes[19][unitType]);
                units[unitId + 5656] = unitType;
                if (isBot)
                {
                    units[unitId + 5454] = this.byteTable[this.offsetTable[0x3B] + unitType];
                    units[unitId + 6060] = 0;
                }
                else
                {
                    // Non-bots start at a tenth of the unsigned table value, so 200 gives 20. Bots
                    // take the table byte as it is.
                    units[unitId + 5454] = (byte) ((this.byteTable[this.offsetTable[0x3B] + unitType] & 0xFF) / 10);
                    units[unitId + 6060] = 1;
                }
                units[unitId + 6565] = units[unitId + 5959] = units[unitId + 5757] = units[unitId + 7070] = 0;
                units[unitId + 6868] = units[unitId + 6767] = -1;
                units[unitId + 6666] = (byte) spawnUnit;
                // The unit keeps the counter value from before the increment, so units are
                // numbered in spawn order.
                units[unitId + 5858] = this.canvas.spawnCount;
                units[unitId + 6969] = -1;
                units[unitId + 5555] = 0;
                this.canvas.spawnCount++;
                for (int l = y; l < y + this.canvas.spriteBytes[19][unitType]; l++)
                {
                    // The footprint in cellMap holds -unitId, which drawMapView reads as a unit
                    // cell.
                    for (int l1 = x; l1 < x + this.canvas.spriteBytes[18][unitType]; l1++) cellMap[l][l1] = (byte) -unitId;
                }
                this.canvas.statusValues[group][1]++;
                if (group == this.canvas.playerSlot)
                {
                    this.placeType = -1;
                    if (this.canvas.graphicsQuality == 2) this.board.markRadius(units[unitId + 5252], units[unitId + 5353], this.board.buildingSight[unitType]);
                }
                if (unitType == 12) units[unitId + 6565] = 24;
                this.board.linkCell(-unitId);
                this.board.recomputeSlotSums(group);
                if (group == this.canvas.aiSide && this.byteTable[this.offsetTable[0x5E] + unitType] % 3 == 0) this.board.squadBuildings[spawnUnit]++;
                // code is set to 4 when the footprint overlaps the player rectangle, 6 columns by
                // playerHeight rows from playerX, playerY.
                if ((x + this.canvas.spriteBytes[18][unitType]) > this.board.viewX && (y + this.canvas.spriteBytes[19][unitType]) > this.board.viewY && x < this.board.viewX + 6 && y < this.board.viewY + this.board.viewHeight) this.code = 4;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs commands from saveBuffer at scriptPos until scriptLength commands are done or a command
     * clears running to wait on a screen.
     */
    final void runScript()
    {
        byte p;

        this.running = true;
        // Returns with running still true when every command is already done.
        if (this.opIndex >= this.scriptLength) return;
        do
        {
            if (this.opIndex >= this.scriptLength || !this.running) break;
            // заголовок команды: длина (4 байта) и код (1 байт)
            this.opSize = (this.saveBuffer[this.scriptPos++] & 0xFF) << 24 | (this.saveBuffer[this.scriptPos++] & 0xFF) << 16 | (this.saveBuffer[this.scriptPos++] & 0xFF) << 8 | this.saveBuffer[this.scriptPos++] & 0xFF;
            p = this.saveBuffer[this.scriptPos++];
            this.opSize--;
            switch (p)
            {
                case 0:
                    readDialog();
                    break;

                case 1:
                {
                    this.messageText = "";
                    int t = this.saveBuffer[this.scriptPos] & 0xFF;
                    for (int i = 0; i < t; i++)
                    {
                        // Each byte, read unsigned, is mapped through tables 0x8B and 0x8C and
                        // written from writePos[1][0xD8] on. writePos[1][0xD9] then marks the end.
                        this.hud.charCodes[1][i + this.hud.sizes[1][0xD8]] = this.byteTable[this.offsetTable[0x8B] + (this.saveBuffer[(this.scriptPos + 1) + i] & 0xFF)];
                        this.hud.charFlags[1][i + this.hud.sizes[1][0xD8]] = this.byteTable[this.offsetTable[0x8C] + (this.saveBuffer[(this.scriptPos + 1) + i] & 0xFF)];
                    }
                    this.hud.sizes[1][0xD9] = (short) (this.hud.sizes[1][0xD8] + t);
                    int pos = t + 1;
                    // After the t mapped bytes come a length byte and that many bytes, each taken
                    // as one char.
                    int textLength = this.saveBuffer[this.scriptPos + pos] & 0xFF;
                    pos++;
                    for (int i2 = 0; i2 < textLength; i2++) this.messageText = this.messageText + ((char) (this.saveBuffer[pos + this.scriptPos + i2] & 0xFF));
                    setAction(0x33, true);
                    this.running = false;
                    break;
                }

                case 3:
                {
                    if (!this.muted)
                    {
                        // Bit 7 of the byte becomes bit 0 of j and bit 6 becomes bit 1, and phase
                        // counts the set bits. Example: 0xC0 gives j 3 and phase 2.
                        int j = this.saveBuffer[this.scriptPos] >> 7 & (0x01) | this.saveBuffer[this.scriptPos] >> 5 & (0x02);
                        if (this.cameraY2 != j)
                        {
                            this.cameraY2 = j;
                            this.phase = (this.cameraY2 & 0x01) + (this.cameraY2 >> 1 & 0x01);
                            if (this.flag != 0 && this.flagQ < 3) this.flag = 0;
                            saveProgressStore();
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Big-endian 32-bit id.
                    this.playerId = ((this.saveBuffer[this.scriptPos] & 0xFF) << 24) | ((this.saveBuffer[this.scriptPos + 1] & 0xFF) << 16) |
                        ((this.saveBuffer[this.scriptPos + 2] & 0xFF) << 8) | (this.saveBuffer[this.scriptPos + 3] & 0xFF);
                    saveProgressStore();
                    break;
                }

                case 5:
                {
                    loadMessage();
                    break;
                }

                case 6:
                {
                    loadTitle();
                    break;
                }

                case 7:
                {
                    int k = this.saveBuffer[this.scriptPos] & 0xFF;
                    int i1 = this.scriptPos + 1;
                    // extraFlag is taken from the first value byte, and only when the count byte
                    // is at least 1.
                    if (k >= 1)
                    {
                        this.extraFlag = this.saveBuffer[i1];
                        saveProgressStore();
                    }
                    break;
                }

                case 20:
                {
                    readItemTable();
                    break;
                }

                case 21:
                {
                    saveRecord();
                    break;
                }

                case 2:
                default:
                    break;
            }
            // Opcode 0 runs twice. While bit 0 of subStep is clear, subStep becomes 1, opIndex
            // steps back and scriptPos rewinds over the 5 header bytes (4 size, 1 code), so the
            // next pass re-reads the same command.
            if (p == 0 && (this.subStep & (0x01)) == 0) // команда 0 читается ещё раз на следующем шаге
            {
                this.subStep = (byte) (((this.subStep & (0x01)) + 1));
                this.opIndex--;
                this.scriptPos -= 5;
            }
            else this.scriptPos += this.opSize;
            this.opIndex++;
        } while (true);
        // With flag set and connection status 6, screen 0x59 is shown and the switch below is
        // skipped.
        if (this.running && this.flag != 0 && this.connection.status == 6)
        {
            setAction(0x59, true);
            return;
        }
        if (this.running && this.action != this.animStepB)
        {
            setAction(this.animStepB, false);
            this.cursorRow = this.cursorPos2;
            this.canvas.lastKeyCode = -1;
        }
    }

    /**
     * The payload is the caption length and bytes, then the item count, then per item a big-endian
     * 2-byte id, a check byte and three length-prefixed strings. itemCount must not exceed 50, the
     * size of itemIds, checks and cells.
     */
    private void readItemTable()
    {
        int i = this.saveBuffer[this.scriptPos] & 0xFF;
        this.caption = "";
        for (int i1 = 0; i1 < i; i1++) this.caption = this.caption + ((char) (this.saveBuffer[(this.scriptPos + 1) + i1] & 0xFF));
        int pos = i + 1;
        this.itemCount = this.saveBuffer[this.scriptPos + pos];
        pos++;
        for (int k = 0; k < this.itemCount; k++)
        {
            this.itemIds[k] = (short) (((this.saveBuffer[this.scriptPos + pos] & 0xFF) << 8) | (this.saveBuffer[this.scriptPos + pos + 1] & 0xFF));
            this.checks[k] = this.saveBuffer[this.scriptPos + pos + 2];
            pos += 3;
            for (int i2 = 0; i2 < 3; i2++)
            {
                int i3 = this.saveBuffer[this.scriptPos + pos] & 0xFF;
                pos++;
                this.cells[i2][k] = "";
                for (int i4 = 0; i4 < i3; i4++) this.cells[i2][k] = this.cells[i2][k] + ((char) (this.saveBuffer[(pos + this.scriptPos) + i4] & 0xFF));
                pos += i3;
            }
            if (this.checks[k] > 0)
            {
                // отметить, если такой элемент уже сохранён
                for (int j1 = (this.mode - 1) * 50; j1 < this.mode * 50; j1++)
                {
                    if (this.itemIds[k] != this.mapIds[j1])
                        continue;
                    this.checks[k]++;
                    break;
                }
            }
        }
        this.action = 6;
        setAction(0x08, true);
        this.running = false;
    }

    /**
     * The payload is a 2-byte id, the name length and bytes, then a 4-byte size i3 followed by i3
     * data bytes.
     */
    private void saveRecord()
    {
        short id = (short) (this.saveBuffer[this.scriptPos] << 8 | this.saveBuffer[this.scriptPos + 1] & 0xFF);
        String s = "";
        int i1 = this.saveBuffer[this.scriptPos + 2] & 0xFF;
        for (int i2 = 0; i2 < i1; i2++) s = s + ((char) (this.saveBuffer[(this.scriptPos + 3) + i2] & 0xFF));
        int i3 = ((this.saveBuffer[(3 + this.scriptPos) + i1] & 0xFF) << 24) | ((this.saveBuffer[(4 + this.scriptPos) + i1] & 0xFF) << 16) | ((this.saveBuffer[(5 + this.scriptPos) + i1] & 0xFF) << 8) | (this.saveBuffer[(6 + this.scriptPos) + i1] & 0xFF);
        // сохранить данные в первый свободный слот
        for (int slot = (this.mode - 1) * 50; slot < this.mode * 50; slot++)
        {
            // A slot is free when its id is negative. Only the first free slot is tried: if
            // writing it fails, the loop breaks and screen 0x38 is shown.
            if (this.mapIds[slot] >= 0) continue;
            boolean flag = false;

            try
            {
                // Slots below 10 get an extra 0 so the number part keeps two digits: slot 7 gives
                // "aow2207", slot 42 gives "aow2242".
                String storeName = (slot < 10 ? "aow220" : "aow22") + slot;
                try
                {
                    // The store is deleted first so it ends up holding only this record. The
                    // exception when no store exists is ignored.
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception exception2) { }

                this.store = RecordStore.openRecordStore(storeName, true);

                // The last two bytes of the 4-byte size are overwritten with its low 16 bits,
                // big-endian, and the record starts there. The record is a 2-byte length followed
                // by i3 payload bytes. Example: i3 = 300 writes 0x01, 0x2C and stores 302 bytes.
                // saveBuffer is changed in place.
                this.saveBuffer[5 + this.scriptPos + i1] = (byte) (i3 >> 8);
                this.saveBuffer[6 + this.scriptPos + i1] = (byte) i3;
                this.store.addRecord(this.saveBuffer, 5 + this.scriptPos + i1, (i3 + 2));
                this.store.closeRecordStore();
                flag = true;
            }
            catch (Exception exception1) { }

            // Only a successful write updates the slot tables and settings.
            if (flag)
            {
                this.mapIds[slot] = id;
                this.mapNames[slot] = s;
                saveSettings();
                this.action = -1;
                setAction(0x37, true);
                this.running = false;
                return;
            }
            break;
        }

        this.action = -1;
        setAction(0x38, true);
        this.running = false;
    }

    /**
     * j advances over every field even when nothing is stored, so later fields stay aligned. Pass
     * 0 builds stringTable, pass 1 loads only the activeIndex entry's strings and flags, and
     * subStep 2 reads that entry's character block.
     */
    private void readDialog()
    {
        int j = 0;
        this.canvas.versionCode = this.saveBuffer[this.scriptPos + j++];
        byte k = this.saveBuffer[this.scriptPos + j++];
        if (this.subStep == 0) this.canvas.stringTable = new String[k];
        for (byte k1 = 0; k1 < k; k1++)
        {
            if (this.subStep == 0) this.canvas.stringTable[k1] = "";
            byte i2 = this.saveBuffer[this.scriptPos + j++];
            for (byte i3 = 0; i3 < i2; i3++)
            {
                if (this.subStep == 0)
                {
                    this.canvas.stringTable[k1] += ((char) (this.saveBuffer[this.scriptPos + j++] & 0xFF));
                }
                else j++;
            }
            boolean flag = this.subStep == 1 && k1 == this.canvas.activeIndex;
            if (flag)
            {
                // The five status flags are cleared before the active entry's flags are read.
                for (byte j2 = 0; j2 < 5; j2++) this.canvas.statusFlags[j2] = 0;
            }
            byte i4 = this.saveBuffer[this.scriptPos + j++];
            for (byte i5 = 0; i5 < i4; i5++)
            {
                byte j3 = this.saveBuffer[this.scriptPos + j++];
                // Each string has four language variants, each one length-prefixed.
                for (byte lang = 0; lang < 4; lang++)
                {
                    if (flag) this.canvas.localizedStrings[lang][j3] = "";
                    byte i6 = this.saveBuffer[this.scriptPos + j++];
                    for (byte i7 = 0; i7 < i6; i7++)
                    {
                        if (flag)
                            this.canvas.localizedStrings[lang][j3] += ((char) (this.saveBuffer[this.scriptPos + j++] & 0xFF));
                        else j++;
                    }
                }
                if (flag) this.canvas.statusFlags[j3] = this.saveBuffer[this.scriptPos + j++];
                else j++;
            }
        }

        if (this.subStep == 2)
        {
            for (byte j1 = 0; j1 < k; j1++)
            {
                boolean activeEntry = j1 == this.canvas.activeIndex;
                // Big-endian 16-bit count of character bytes.
                int k2 = ((this.saveBuffer[this.scriptPos + j++] & 0xFF) << 8) + (this.saveBuffer[this.scriptPos + j++] & 0xFF);
                for (int j4 = 0; j4 < k2; j4++)
                {
                    if (activeEntry)
                    {
                        this.hud.charCodes[1][j4 + this.hud.sizes[1][0xD9]] = this.byteTable[this.offsetTable[0x8B] + (this.saveBuffer[this.scriptPos + j] & 0xFF)];
                        this.hud.charFlags[1][j4 + this.hud.sizes[1][0xD9]] = this.byteTable[this.offsetTable[0x8C] + (this.saveBuffer[this.scriptPos + j++] & 0xFF)];
                    }
                    else j++;
                }

                if (activeEntry)
                {
                    this.hud.sizes[1][0xD9] += k2;
                    // Nothing after the active entry is needed, so the loop stops here.
                    break;
                }
            }
        }
        // Pass 0 pauses the script on screen 0x34, and pass 1 saves settings.
        if (this.subStep == 0)
        {
            this.action = -1;
            setAction(0x34, true);
            this.running = false;
            return;
        }
        if (this.subStep == 1) saveSettings();
        return;
    }

    /**
     * The script at scriptPos holds a length byte, that many one-byte chars, a big-endian 2-byte
     * count, then count code bytes. Each code picks entries from the tables at offsetTable[139]
     * and [140], stored from hud.indices[1][216] on, and indices[1][217] becomes the end. Example:
     * length 3 puts the count at scriptPos+4 and the codes from scriptPos+6.
     */
    private void loadMessage() {
        textA = "";
        int len = saveBuffer[scriptPos] & 255;

        for (int i = 0; i < len; i++) {
            textA = new StringBuffer().append(textA).append((char)(saveBuffer[scriptPos + 1 + i] & 255)).toString();
        }

        len++;
        int count = ((saveBuffer[scriptPos + len] & 255) << 8) + (saveBuffer[scriptPos + len + 1] & 255);
        len += 2;

        for (int j = 0; j < count; j++) {
            hud.charCodes[1][j + hud.sizes[1][216]] = byteTable[offsetTable[139] + (saveBuffer[scriptPos + len + j] & 255)];
            hud.charFlags[1][j + hud.sizes[1][216]] = byteTable[offsetTable[140] + (saveBuffer[scriptPos + len + j] & 255)];
        }

        hud.sizes[1][217] = (short)(hud.sizes[1][216] + count);
        setAction(49, true);
        running = false;
    }

    private void loadTitle() {
        pendingText = "";
        // Masking gives lengths 0..255.
        int len = saveBuffer[scriptPos] & 255;

        for (int i = 0; i < len; i++) {
            pendingText = new StringBuffer().append(pendingText).append((char)(saveBuffer[scriptPos + 1 + i] & 255)).toString();
        }

        setAction(40, true);
        running = false;
    }

    private void initRandomKey() {
        Board boardRef;
        // nextInt() & 65535 keeps the draw in 0..65535, so flag lands in 150 .. constTable[26] -
        // 1. constTable[26] must exceed 150.
        flag = ((boardRef = board).rng.nextInt() & 65535) % (constTable[26] - 150) + 150;
        randomPower = 1;

        // modular power: flag ^ constTable[25] mod constTable[26]
        for (int i = 0; i < constTable[25]; i++) {
            // Reducing after each multiply keeps the product below constTable[26] squared. That
            // fits an int while constTable[26] is at most 46341. Example: flag 200, exponent 3,
            // modulus 997 steps through 200, 120, 72.
            randomPower *= flag;
            randomPower %= constTable[26];
        }
    }

    private int computeChecksum(int i1, int i2) {
        sendRequest(i1, i2);
        int first;
        int second;
        // sendRequest runs before the menu fields are read. The value starts as menuIndex ^ table
        // byte ^ menuSelection ^ menuPage.
        int value = (second = (first = canvas.menuIndex ^ byteTable[offsetTable[0] + 38]) ^ canvas.menuSelection) ^ canvas.menuPage;

        for (int i = 0; i < 8; i++) {
            value = value & 1 | value >> 1;
        }

        return value;
    }

    /**
     * Packs each value plus offset into bitWidth bits, most significant first. The sum must lie in
     * 0 .. 2^bitWidth - 1, since a larger one is added into the bits of earlier fields. Whole
     * bytes are flushed once 32 or more bits are pending, or at the last element. Fewer than 8
     * leftover bits stay in bitBuffer and lead the next call's output. Example: three 3-bit fields
     * make 9 bits, so one byte is written and 1 bit stays pending.
     */
    private void encodeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int bitWidth, int start, int count, int offset) {
        try {
            this.bitIndex = start;

            while (this.bitIndex < start + count) {
                this.bitBuffer <<= bitWidth;
                this.bitCount += bitWidth;
                if (flags != null) {
                    if (flags[this.bitIndex]) {
                        // A flag adds a single 1 bit and ignores offset.
                        this.bitBuffer += 1L;
                    }
                } else if (bytes != null) {
                    this.bitBuffer += bytes[this.bitIndex] + offset;
                } else if (shorts != null) {
                    this.bitBuffer += shorts[this.bitIndex] + offset;
                } else if (ints != null) {
                    this.bitBuffer += ints[this.bitIndex] + offset;
                }

                if (this.bitCount >= 32 || this.bitIndex == start + count - 1) {
                    while (this.bitCount >= 8) {
                        appendByte((int)(this.bitBuffer >> this.bitCount - 8));
                        this.bitCount -= 8;
                    }
                }

                this.bitIndex++;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reverses encodeBits. Each field is the next bitWidth bits, most significant first, minus
     * offset. bitBuffer and bitCount are fields, so leftover bits carry into the next call, and
     * calls must repeat the encoder's widths and order. An exception ends decoding quietly and
     * leaves the rest of the target unchanged.
     */
    private void decodeBits(boolean[] flags, byte[] bytes, short[] shorts, int[] ints, int bitWidth, int start, int count, int offset) {
        try {
            this.bitMask = 1;

            for (this.bitIndex = 0; this.bitIndex < bitWidth; this.bitIndex++) {
                this.bitMask <<= 1;
            }

            // bitMask ends as (1 << bitWidth) - 1, e.g. bitWidth 5 gives 31.
            this.bitMask--;
            this.bitIndex = start;

            while (this.bitIndex < start + count) {
                while (this.bitCount < bitWidth) {
                    this.bitBuffer <<= 8;
                    this.bitBuffer += readByte() & 255;
                    this.bitCount += 8;
                }

                this.bitValue = (int)(this.bitBuffer >> this.bitCount - bitWidth & this.bitMask);
                this.bitValue -= offset;
                if (flags != null) {
                    // Any value above zero reads as true. With offset 0, a stored 1 gives true and
                    // a stored 0 gives false.
                    if (this.bitValue > 0) {
                        flags[this.bitIndex] = true;
                    } else {
                        flags[this.bitIndex] = false;
                    }
                } else if (bytes != null) {
                    bytes[this.bitIndex] = (byte)this.bitValue;
                } else if (shorts != null) {
                    shorts[this.bitIndex] = (short)this.bitValue;
                } else if (ints != null) {
                    ints[this.bitIndex] = this.bitValue;
                }

                this.bitCount -= bitWidth;
                this.bitIndex++;
            }
        } catch (Exception ex) {
        }
    }

    private void loadRecordStore(int slot) {
        try {
            // Slots below 10 get a leading 0 so names have two digits: slot 3 opens "aow2203" and
            // slot 12 opens "aow2212".
            store = RecordStore.openRecordStore(new StringBuffer().append(slot < 10 ? "aow220" : "aow22").append(slot).toString(), true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);

                try {
                    // Record 1 holds a big-endian 2-byte length, then that many bytes. A short
                    // record stops the copy partway, and an empty store leaves saveBuffer
                    // unchanged.
                    int len = ((record[0] & 255) << 8) + (record[1] & 255);

                    for (int i = 0; i < len; i++) {
                        saveBuffer[i] = record[i + 2];
                    }
                } catch (Exception ex) {
                }
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Deleting first makes the new record record 1, which loadSessionStore reads. It holds two
     * big-endian ints.
     */
    private void saveSessionStore() {
        try {
            try {
                RecordStore.deleteRecordStore("aow223");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("aow223", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            recordOut = new DataOutputStream(stream);
            recordOut.writeInt(highScore);
            recordOut.writeInt(misses);
            byte[] bs = stream.toByteArray();
            recordOut.close();
            store.addRecord(bs, 0, bs.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void loadSessionStore() {
        try {
            int found = 1;
            store = RecordStore.openRecordStore("aow223", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);

                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    recordIn = new DataInputStream(stream);
                    highScore = recordIn.readInt();
                    misses = recordIn.readInt();
                } catch (Exception ex) {
                    found = 0;
                }

                if (recordIn != null) {
                    recordIn.close();
                }
            } else {
                found = 0;
            }

            store.closeRecordStore();
            // An empty store or a short record resets both values to 0.
            if (found == 0) {
                highScore = 0;
                misses = 0;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The record is 4 + 4 + 3 = 11 bytes. The loader reads the last three signed, so they must lie
     * in -128..127.
     */
    private void saveProgressStore() {
        try {
            try {
                RecordStore.deleteRecordStore("aow226");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("aow226", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            recordOut = new DataOutputStream(stream);
            recordOut.writeInt(playerId);
            recordOut.writeInt(canvas.launcher.sessionValue);
            recordOut.writeByte(phase);
            recordOut.writeByte(cameraY2);
            recordOut.writeByte(extraFlag);
            recordOut.close();
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
        } catch (Exception ex) {
        }

        // Closing has its own try so it still runs when writing fails.
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads int playerId, int sessionValue, then phase, cameraY2 and extraFlag as bytes, in
     * saveProgressStore's order. A read or validate failure builds a fresh profile and saves it.
     */
    final void loadProgress() {
        boolean ok = true;

        try {
            store = RecordStore.openRecordStore("aow226", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);

                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    recordIn = new DataInputStream(stream);
                    playerId = recordIn.readInt();
                    canvas.launcher.sessionValue = recordIn.readInt();
                    phase = recordIn.readByte();
                    cameraY2 = recordIn.readByte();
                    extraFlag = recordIn.readByte();
                } catch (Exception ex) {
                    ok = false;
                }

                if (recordIn != null) {
                    recordIn.close();
                }
            } else {
                ok = false;
            }

            if (ok) {
                ok = canvas.launcher.validate(canvas.launcher.sessionValue);
            }
        } catch (Exception ex) {
            ok = false;
        }

        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        try {
            if (!ok) {
                ready = false;
                playerId = 0;

                try {
                    // new_id is parsed as decimal digits. A missing property throws and leaves
                    // playerId at 0, which the range check below replaces.
                    String appProperty = ((MIDlet)canvas.host).getAppProperty("new_id");

                    for (int i = 0; i < appProperty.length(); i++) {
                        playerId *= 10;
                        playerId = playerId + (appProperty.charAt(i) - 48);
                    }
                } catch (Exception ex) {
                }

                // fall back to a random nine-digit id
                if (playerId < 100000000 || playerId >= 1000000000) {
                    // Masking clears the sign bit, so the remainder is 0..899999999 and the id is
                    // 100000000..999999999.
                    playerId = 100000000 + (board.rng.nextInt() & 2147483647) % 900000000;
                }

                canvas.launcher.validate(0);
                cameraY2 = 0;
                // phase counts the low two bits of cameraY2, e.g. 3 gives 2.
                phase = (cameraY2 & 1) + (cameraY2 >> 1 & 1);
                extraFlag = 0;
                saveProgressStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The field order here is the format loadSettings reads back, so both must change together.
     * Deleting first makes the new record record 1.
     */
    private void saveSettings() {
        try {
            try {
                RecordStore.deleteRecordStore("aow222");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("aow222", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            recordOut = new DataOutputStream(stream);
            recordOut.writeByte(canvas.versionCode);
            recordOut.writeByte(canvas.activeIndex);
            recordOut.writeByte(baseMin);
            recordOut.writeByte(baseMax);
            recordOut.writeByte(maxLevel);
            recordOut.writeByte(singleModeStage);
            recordOut.writeByte(twoPlayerStage);
            recordOut.writeBoolean(hasFocus);
            recordOut.writeByte(canvas.gameSpeed);
            recordOut.writeByte(campaignDifficulty);
            recordOut.writeByte(levelDifficulty);
            recordOut.writeShort(canvas.statusValues[0][10]);

            for (int i = 0; i < 100; i++) {
                recordOut.writeShort(mapIds[i]);
                // A negative id marks an empty slot and writes no name. Names are one byte per
                // char, so lengths up to 127 and chars 0..255 round-trip.
                if (mapIds[i] >= 0) {
                    recordOut.writeByte(mapNames[i].length());

                    for (int j = 0; j < mapNames[i].length(); j++) {
                        recordOut.writeByte((byte)mapNames[i].charAt(j));
                    }
                }
            }

            recordOut.write(idBytes);
            recordOut.writeByte(idLength);
            recordOut.writeLong(startTime);
            // Format version. loadSettings reads the encoded block only for 1 or more, and keeps
            // singleModeStage only for 2 or more.
            recordOut.writeByte(2);
            int active = 0;

            for (int i = 0; i < 5; i++) {
                if (canvas.statusFlags[i] > 0) {
                    active++;
                }
            }

            recordOut.writeByte(active);
            // The key index restarts at 0 here and in loadSettings, so both sides line up byte for
            // byte.
            xorPos = 0;

            for (int i = 0; i < 5; i++) {
                if (canvas.statusFlags[i] > 0) {
                    writeEncodedByte(i);

                    for (int j = 0; j < 4; j++) {
                        writeEncodedByte(canvas.localizedStrings[j][i].length());

                        for (int k = 0; k < canvas.localizedStrings[j][i].length(); k++) {
                            writeEncodedByte(canvas.localizedStrings[j][i].charAt(k));
                        }

                        // The flag follows each of the four strings, so a slot holds four copies
                        // and the reader keeps the last.
                        writeEncodedByte(canvas.statusFlags[i]);
                    }
                }
            }

            recordOut.writeByte(cursor);
            recordOut.writeShort(canvas.statusValues[canvas.playerSlot][9]);
            recordOut.writeInt(canvas.sessionId);
            // writeShort keeps 16 bits and readShort sign-extends, so flag comes back intact only
            // while flag ^ constTable[24] lies in 0..32767.
            recordOut.writeShort(flag ^ constTable[24]);
            recordOut.writeInt(phase2);
            recordOut.writeByte(flagR);
            recordOut.writeByte(flagQ);
            recordOut.writeByte(storedOption);
            byte[] bs = stream.toByteArray();
            recordOut.close();
            store.addRecord(bs, 0, bs.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // writes a byte XOR-ed with the rolling key
    private void writeEncodedByte(int value) {
        try {
            recordOut.writeByte(value ^ keyBytes[xorPos]);
            xorPos = (xorPos + 1) % keyBytes.length;
        } catch (Exception ex) {
        }
    }

    /**
     * Values 0..127 come back unchanged. Stored 128..255 come back negative, since readByte
     * sign-extends and the key byte is XOR-ed back the same way. A failed read returns 0 without
     * advancing the key.
     */
    private int readEncodedByte() {
        int value = 0;

        try {
            value = recordIn.readByte() ^ keyBytes[xorPos];
            xorPos = (xorPos + 1) % keyBytes.length;
        } catch (Exception ex) {
        }

        return value;
    }

    final void loadSettings() {
        try {
            boolean ok = true;
            byte version = 0;
            int savedSession = 0;
            store = RecordStore.openRecordStore("aow222", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);

                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    recordIn = new DataInputStream(stream);
                    canvas.versionCode = recordIn.readByte();
                    canvas.activeIndex = recordIn.readByte();
                    baseMin = recordIn.readByte();
                    baseMax = recordIn.readByte();
                    maxLevel = recordIn.readByte();
                    singleModeStage = recordIn.readByte();
                    twoPlayerStage = recordIn.readByte();
                    hasFocus = recordIn.readBoolean();
                    canvas.gameSpeed = recordIn.readByte();
                    campaignDifficulty = recordIn.readByte();
                    levelDifficulty = recordIn.readByte();
                    canvas.statusValues[0][10] = recordIn.readShort();

                    for (int i = 0; i < 100; i++) {
                        mapIds[i] = recordIn.readShort();
                        if (mapIds[i] >= 0) {
                            byte nameLength = recordIn.readByte();
                            mapNames[i] = "";

                            for (int j = 0; j < nameLength; j++) {
                                mapNames[i] = new StringBuffer().append(mapNames[i]).append((char)(recordIn.readByte() & 255)).toString();
                            }
                        }
                    }

                    recordIn.read(idBytes);
                    idLength = recordIn.readByte();
                    startTime = recordIn.readLong();

                    // The tail from the version byte on has its own catch. A record that ends
                    // early keeps ok true, with version left at 0 and later fields unchanged.
                    try {
                        if ((version = recordIn.readByte()) >= 1) {
                            byte count = recordIn.readByte();
                            xorPos = 0;

                            for (int i = 0; i < 5; i++) {
                                canvas.statusFlags[i] = 0;
                            }

                            for (int i = 0; i < count; i++) {
                                // An out-of-range slot throws here and skips every field after it.
                                int slot = readEncodedByte();

                                for (int j = 0; j < 4; j++) {
                                    int length = readEncodedByte();
                                    canvas.localizedStrings[j][slot] = "";

                                    for (int k = 0; k < length; k++) {
                                        canvas.localizedStrings[j][slot] = new StringBuffer().append(canvas.localizedStrings[j][slot]).append((char)readEncodedByte()).toString();
                                    }

                                    canvas.statusFlags[slot] = (byte)readEncodedByte();
                                }
                            }
                        }

                        cursor = recordIn.readByte();
                        canvas.statusValues[canvas.playerSlot][9] = recordIn.readShort();
                        savedSession = recordIn.readInt();
                        flag = recordIn.readShort() ^ constTable[24];
                        phase2 = recordIn.readInt();
                        flagR = recordIn.readByte();
                        flagQ = recordIn.readByte();
                        storedOption = recordIn.readByte();
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                    ok = false;
                }

                if (recordIn != null) {
                    recordIn.close();
                }
            } else {
                ok = false;
            }

            if (ok) {
                ok = canvas.launcher.validate(canvas.launcher.sessionValue);
            }

            store.closeRecordStore();
            // Stored settings are kept only when the record read and validated and ready is set.
            // loadProgress clears ready on failure.
            if (ok && ready) {
                if (version < 2) {
                    singleModeStage = -1;
                }
            } else {
                baseMin = -1;
                baseMax = -1;
                maxLevel = -1;
                singleModeStage = -1;
                twoPlayerStage = -1;

                for (int i = 0; i < 100; i++) {
                    mapIds[i] = -1;
                }

                idLength = 0;
                canvas.activeIndex = -1;
                canvas.versionCode = -1;
                // A startTime of 0 makes the 14-day test below pass, so a reset also sets loaded
                // and stamps the current time.
                startTime = 0L;
                cursor = 0;
            }

            // more than 14 days since the stored time
            long now;
            if ((now = System.currentTimeMillis()) - startTime > 1209600000L) {
                loaded = true;
                startTime = now;
            }

            // Defaults leave activeIndex at -1, so a reset goes to action 63. So does a record
            // whose session int differs from canvas.sessionId.
            if (canvas.activeIndex >= 0 && savedSession == canvas.sessionId) {
                if (version <= 0) {
                    canvas.loadStringTables(1);
                }

                if (loaded) {
                    setAction(50, true);
                    animStepA = 27;
                    animStepB = 27;
                    loaded = false;
                }
            } else {
                setAction(63, true);
            }

            if (canvas.versionCode == 4
                    && (canvas.activeIndex == 1 || canvas.activeIndex == 2)
                    && now >= 1241092746184L) {
                canvas.localizedStrings[0][3] = new StringBuffer().append("").append(hashPartA | hashPartB).toString();
                canvas.localizedStrings[0][4] = new StringBuffer().append("").append(hashPartC | hashPartD).toString();
            }

            applyPhase(-1, canvas.gameSpeed);
            // Writing back at once makes the defaults and a refreshed startTime persist.
            saveSettings();
        } catch (Exception ex) {
        }
    }

    /**
     * checksum counts appended bytes, not their values. encodeLength must stay below
     * buffer.length. An overflow throws, and inside encodeBits that silently ends packing.
     */
    private void appendByte(int value) {
        this.buffer[this.encodeLength++] = (byte)value;
        this.checksum++;
    }

    /**
     * Big-endian. The byte cast keeps the low 8 bits of each shift, so 0x01020304 gives 01 02 03
     * 04.
     */
    private void appendInt(int value) {
        for (int i = 0; i < 4; i++) {
            appendByte(value >> 24 - i * 8);
        }
    }

    private void appendLong(long value) {
        for (int i = 0; i < 8; i++) {
            appendByte(((int)(value >> (56 - i * 8)) & 255) & 255);
        }
    }

    /*
     * Holds the game screen's state and saves it to, and restores it from, a record store.
     */
    /**
     * Writes the game state to one record in a fixed order. isAuto picks the store for the current
     * mode, otherwise the single manual store is used. The field order must match loadState
     * exactly.
     */
    private void saveState(boolean isAuto) {
        this.encodeLength = 0;
        this.checksum = 0;
        try {
            this.buffer = this.saveBuffer;
            try {
                // Deleting first means the new store holds a single record with record ID 1, which
                // is the ID loadState reads. If the store does not exist yet the delete fails, and
                // that failure is ignored.
                RecordStore.deleteRecordStore(isAuto ? (this.mode == 0 ? "aow221" : (this.mode == 1 ? "aow224" : "aow225")) : "aow227");
            }
            catch (Exception e) {}
            this.store = RecordStore.openRecordStore(isAuto ? (this.mode == 0 ? "aow221" : (this.mode == 1 ? "aow224" : "aow225")) : "aow227", true);
            this.appendByte(this.canvas.playerSlot);
            this.appendByte(this.canvas.spawnCount);
            this.appendInt(this.canvas.score);
            this.appendInt(this.board.shotHead);
            this.appendInt(this.board.shotCount);
            this.appendByte(this.board.winCondition);
            this.appendByte(this.board.lossCondition);
            this.appendByte(this.bonusLevel);
            this.appendByte(this.scoreCap);
            this.appendByte(this.board.delay);
            this.appendByte(this.board.commandIndex);
            this.appendInt(this.board.lastCommandTick);
            this.appendInt(this.board.loopCount);
            this.appendByte(this.board.pendingRepeat);
            this.appendByte(this.board.squadsWait);
            this.appendByte(this.board.boundMinX);
            this.appendByte(this.board.boundMinY);
            this.appendByte(this.board.boundMaxX);
            this.appendByte(this.board.boundMaxY);
            this.appendByte(this.board.viewX);
            this.appendByte(this.board.viewY);
            this.appendLong(this.board.blockedBits);
            this.appendByte(this.board.state);
            this.appendByte(this.board.stateTicks);
            this.appendByte(this.board.playerStrength);
            this.appendByte(this.board.aiStrength);
            this.appendByte(this.cursorX);
            this.appendByte(this.cursorY);
            this.appendByte(this.mapScale);
            this.appendByte(this.victoryGroup);
            int i;
            // graphicsQuality decides what goes into the record here. Below 2 it is 2 x 4 x 128
            // ints, or 4096 bytes. A record only parses correctly under the same graphicsQuality
            // it was saved with.
            if (this.canvas.graphicsQuality < 2) {
                i = 0;
                while (i < 2) {
                    int j = 0;
                    while (j < 4) {
                        int k = 0;
                        while (k < 128) {
                            this.appendInt(this.canvas.fogPlanes[i][0][j][k]);
                            ++k;
                        }
                        ++j;
                    }
                    ++i;
                }
            } else if (this.canvas.graphicsQuality < 3) {
                i = 0;
                while (i < 4) {
                    int j = 0;
                    while (j < 128) {
                        this.appendInt(this.canvas.sightPlane[i][j]);
                        ++j;
                    }
                    ++i;
                }
            }
            // Cells holding 121..123 are stored as column, row and offset
            i = 0;
            int flowerCount = 0;
            while (i < this.board.height) {
                int j = 0;
                while (j < this.board.width) {
                    if (this.cellMap[i][j] >= 121 && this.cellMap[i][j] <= 123) {
                        ++flowerCount;
                    }
                    ++j;
                }
                ++i;
            }
            // The count is written ahead of the triples, which is why counting takes its own pass.
            // Column is written before row, matching the read order.
            this.appendInt(flowerCount);
            i = 0;
            while (i < this.board.height) {
                int j = 0;
                while (j < this.board.width) {
                    if (this.cellMap[i][j] >= 121 && this.cellMap[i][j] <= 123) {
                        // loadState indexes cellMap with these signed bytes as read, so a column
                        // or row must stay within 0..127.
                        this.appendByte(j);
                        this.appendByte(i);
                        this.appendByte(this.cellMap[i][j] - 121);
                    }
                    ++j;
                }
                ++i;
            }
            // Cells holding 1001..1200 are stored the same way
            i = 0;
            int heroCount = 0;
            while (i < this.board.height) {
                int j = 0;
                while (j < this.board.width) {
                    if (this.cellMap[i][j] >= 1001 && this.cellMap[i][j] <= 1200) {
                        ++heroCount;
                    }
                    ++j;
                }
                ++i;
            }
            this.appendInt(heroCount);
            i = 0;
            while (i < this.board.height) {
                int j = 0;
                while (j < this.board.width) {
                    if (this.cellMap[i][j] >= 1001 && this.cellMap[i][j] <= 1200) {
                        this.appendByte(j);
                        this.appendByte(i);
                        this.appendByte(this.cellMap[i][j] - 1001);
                    }
                    ++j;
                }
                ++i;
            }
            // bitCount must start at 0 so packing begins on a byte boundary. The decodeBits calls
            // in loadState must use the same widths, counts and order.
            this.bitCount = 0;
            this.encodeBits(null, null, this.canvas.statusValues[0], null, 18, 0, 10, 0x10000);
            this.encodeBits(null, null, this.canvas.statusValues[1], null, 18, 0, 10, 0x10000);
            int slot = 1;
            while (slot <= 4) {
                this.encodeBits(null, this.attrs[slot], null, null, 7, 0, 51, 0);
                ++slot;
            }
            int block = 0;
            int cellPointer = 0;
            // units holds 72 blocks of 101 bytes, and index 0 of each block is skipped, so block 2
            // covers units[203..302]. A bit width of 0 leaves the block out of the record, and
            // loadState then zeroes it.
            while (block < 72) {
                if (this.byteTable[this.offsetTable[8] + block] > 0) {
                    this.encodeBits(null, this.units, null, null, this.byteTable[this.offsetTable[8] + block], cellPointer + 1, 100, this.byteTable[this.offsetTable[9] + block] & 0xFF);
                }
                ++block;
                cellPointer += 101;
            }
            this.encodeBits(null, this.board.queueTypes, null, null, 5, 0, 60, 1);
            this.encodeBits(null, this.board.queueCounts, null, null, 6, 0, 60, 1);
            this.encodeBits(null, this.board.queueOwners, null, null, 7, 0, 60, 1);
            this.encodeBits(null, this.board.cellX, null, null, 7, 0, 400, 0);
            this.encodeBits(null, this.board.cellY, null, null, 7, 0, 400, 0);
            this.encodeBits(null, this.board.endXs, null, null, 5, 0, 400, 16);
            this.encodeBits(null, this.board.endYs, null, null, 5, 0, 400, 16);
            this.encodeBits(null, this.board.shooters, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.shotTargets, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.targetSerials, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.stepXs, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.stepYs, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.frames, null, null, 5, 0, 400, 0);
            this.encodeBits(null, this.board.cellTimer, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.cellLimit, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.arcHeights, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.cellKind, null, null, 5, 0, 400, 1);
            this.encodeBits(this.board.activated, null, null, null, 1, 0, 3, 0);
            this.encodeBits(null, this.board.slotIndex, null, null, 5, 0, 3, 0);
            this.encodeBits(null, this.board.squadBuildings, null, null, 5, 0, 3, 0);
            this.encodeBits(this.board.blockedFlags, null, null, null, 1, 0, 3, 0);
            this.encodeBits(this.board.buildBlocked, null, null, null, 1, 0, 3, 0);
            this.encodeBits(null, this.board.equipped[0], null, null, 5, 0, 3, 1);
            this.encodeBits(null, this.board.equipped[1], null, null, 5, 0, 3, 1);
            this.encodeBits(null, this.board.equipment, null, null, 5, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.bonusRows, 24, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.squadBusyUntil, 24, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.columnBonuses, 24, 0, 3, 1);
            if (this.bitCount > 0) {
                // Left-aligns the bits still pending in bitBuffer into one final byte, padded with
                // zero bits below them. With 3 bits pending, the shift is 5.
                this.appendByte((int)(this.bitBuffer << 8 - this.bitCount));
            }
            this.appendByte(this.levelFlagsId);
            this.appendByte(this.board.destinationState);
            // In mode 2, the tailLen bytes that end just before saveBuffer[17500] follow the
            // state.
            if (this.mode == 2) {
                i = 0;
                while (i < this.tailLen) {
                    this.appendByte(this.saveBuffer[17500 - this.tailLen + i]);
                    ++i;
                }
            }
            // The record length is the value of checksum, which was set to 0 at the start of this
            // method.
            this.store.addRecord(this.saveBuffer, 0, this.checksum);
            this.store.closeRecordStore();
        }
        catch (Exception e) {
            return;
        }
    }

    private byte readByte() {
        // encodeLength is the read cursor. Reading past the end of the buffer throws, and the catch
        // in loadState absorbs it.
        return this.buffer[this.encodeLength++];
    }

    private int readInt() {
        int value = 0;
        int i = 0;
        while (i < 4) {
            // Big-endian. The mask stops a negative byte from spreading its sign, so bytes 00 00
            // 01 2C give 300.
            value |= ((this.readByte() & 0xFF) << 24 - i * 8);
            ++i;
        }
        return value;
    }

    private long readLong() {
        long value = 0L;
        long factor = 0L;
        int i = 0;
        while (i < 8) {
            // The cast to long must come before the shift. An int shift by 56 would use only the
            // low five bits of the count and shift by 24.
            value |= ((long)(this.readByte() & 0xFF) << 56 - i * 8);
            ++i;
        }
        return value;
    }

    /**
     * Restores the state written by saveState, then rebuilds the derived cell map and the unit
     * links from it.
     */
    private void loadState(boolean isAuto) {
        // In mode 2 the record data starts at saveBuffer[1], so reading starts there.
        this.encodeLength = this.mode == 2 ? 1 : 0;
        this.checksum = 0;
        try {
            this.buffer = this.saveBuffer;
            if (this.mode == 2 && this.canvas.linkRole != 0) {
                // No store is opened on this path. The bytes already in saveBuffer are parsed,
                // with bufferOffset - 1 as the length.
                this.checksum = this.bufferOffset - 1;
                if (this.action == 71) {
                    this.startSave(17000);
                    this.encodeLength = 1;
                }
            } else {
                // Builds the same store name that saveState picks for this mode. With create set
                // to true, a missing store comes back empty and nothing is loaded.
                this.store = RecordStore.openRecordStore(!isAuto ? "aow227" : new StringBuffer().append("aow22").append(this.mode == 0 ? "1" : (this.mode == 1 ? "4" : "5")).toString(), true);
                if (this.store.getNumRecords() > 0) {
                    // getRecord returns the byte count copied, and the fields below are read only
                    // when it is above 0.
                    this.checksum = this.store.getRecord(1, this.saveBuffer, this.encodeLength);
                }
            }
            if (this.checksum > 0) {
                try {
                    this.canvas.playerSlot = this.readByte();
                    this.canvas.spawnCount = this.readByte();
                    this.canvas.score = this.readInt();
                    this.board.shotHead = this.readInt();
                    this.board.shotCount = this.readInt();
                    this.board.winCondition = this.readByte();
                    this.board.lossCondition = this.readByte();
                    this.bonusLevel = this.readByte();
                    this.scoreCap = this.readByte();
                    this.board.delay = this.readByte();
                    this.board.commandIndex = this.readByte();
                    this.board.lastCommandTick = this.readInt();
                    this.board.loopCount = this.readInt();
                    this.board.pendingRepeat = this.readByte();
                    this.board.squadsWait = this.readByte();
                    this.board.boundMinX = this.readByte();
                    this.board.boundMinY = this.readByte();
                    this.board.boundMaxX = this.readByte();
                    this.board.boundMaxY = this.readByte();
                    this.board.viewX = this.readByte();
                    this.board.viewY = this.readByte();
                    this.board.blockedBits = this.readLong();
                    this.board.state = this.readByte();
                    this.board.stateTicks = this.readByte();
                    this.board.playerStrength = this.readByte();
                    this.board.aiStrength = this.readByte();
                    this.cursorX = this.readByte();
                    this.cursorY = this.readByte();
                    this.mapScale = this.readByte();
                    this.victoryGroup = this.readByte();
                    if (this.canvas.graphicsQuality < 2) {
                        int i = 0;
                        while (i < 2) {
                            int j = 0;
                            while (j < 4) {
                                int k = 0;
                                while (k < 128) {
                                    this.canvas.fogPlanes[i][0][j][k] = this.readInt();
                                    ++k;
                                }
                                ++j;
                            }
                            ++i;
                        }
                    } else if (this.canvas.graphicsQuality < 3) {
                        int i = 0;
                        while (i < 4) {
                            int j = 0;
                            while (j < 128) {
                                this.canvas.sightPlane[i][j] = this.readInt();
                                ++j;
                            }
                            ++i;
                        }
                    }
                    int flowerCount = this.readInt();
                    int j = 0;
                    while (j < flowerCount) {
                        byte column = this.readByte();
                        byte row = this.readByte();
                        this.cellMap[row][column] = (short)(121 + this.readByte());
                        ++j;
                    }
                    int heroCount = this.readInt();
                    j = 0;
                    while (j < heroCount) {
                        byte column = this.readByte();
                        byte row = this.readByte();
                        // Hero offsets run from 0 to 199, which is past the signed byte range, so
                        // the byte is masked on read. For example, 1200 is saved as 199, read back
                        // as -57, and restored to 199 by & 255. Flower offsets 0..2 need no mask.
                        this.cellMap[row][column] = (short)(1001 + (this.readByte() & 255));
                        ++j;
                    }
                    this.bitCount = 0;
                    this.decodeBits(null, null, this.canvas.statusValues[0], null, 18, 0, 10, 0x10000);
                    this.decodeBits(null, null, this.canvas.statusValues[1], null, 18, 0, 10, 0x10000);
                    int k = 1;
                    while (k <= 4) {
                        this.decodeBits(null, this.attrs[k], null, null, 7, 0, 51, 0);
                        ++k;
                    }
                    int cursorPos = 0;
                    int offset = 0;
                    while (cursorPos < 72) {
                        if (this.byteTable[this.offsetTable[8] + cursorPos] > 0) {
                            this.decodeBits(null, this.units, null, null, this.byteTable[this.offsetTable[8] + cursorPos], offset + 1, 100, this.byteTable[this.offsetTable[9] + cursorPos] & 255);
                        } else {
                            // The block was left out of the record because its bit width was 0, so
                            // its 100 entries are zeroed.
                            int index = 1;
                            while (index < 101) {
                                this.units[offset + index] = 0;
                                ++index;
                            }
                        }
                        ++cursorPos;
                        offset += 101;
                    }
                    this.decodeBits(null, this.board.queueTypes, null, null, 5, 0, 60, 1);
                    this.decodeBits(null, this.board.queueCounts, null, null, 6, 0, 60, 1);
                    this.decodeBits(null, this.board.queueOwners, null, null, 7, 0, 60, 1);
                    this.decodeBits(null, this.board.cellX, null, null, 7, 0, 400, 0);
                    this.decodeBits(null, this.board.cellY, null, null, 7, 0, 400, 0);
                    this.decodeBits(null, this.board.endXs, null, null, 5, 0, 400, 16);
                    this.decodeBits(null, this.board.endYs, null, null, 5, 0, 400, 16);
                    this.decodeBits(null, this.board.shooters, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.shotTargets, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.targetSerials, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.stepXs, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.stepYs, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.frames, null, null, 5, 0, 400, 0);
                    this.decodeBits(null, this.board.cellTimer, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.cellLimit, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.arcHeights, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.cellKind, null, null, 5, 0, 400, 1);
                    this.decodeBits(this.board.activated, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(null, this.board.slotIndex, null, null, 5, 0, 3, 0);
                    this.decodeBits(null, this.board.squadBuildings, null, null, 5, 0, 3, 0);
                    this.decodeBits(this.board.blockedFlags, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(this.board.buildBlocked, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(null, this.board.equipped[0], null, null, 5, 0, 3, 1);
                    this.decodeBits(null, this.board.equipped[1], null, null, 5, 0, 3, 1);
                    this.decodeBits(null, this.board.equipment, null, null, 5, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.bonusRows, 24, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.squadBusyUntil, 24, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.columnBonuses, 24, 0, 3, 1);
                    this.levelFlagsId = this.readByte();
                    this.board.applyLevelFlags(this.levelFlagsId);
                    this.board.destinationState = this.readByte();
                    // The hardcore record carries a second set of these fields after the shared
                    // ones, and they overwrite the values read above.
                    if (this.mode == 2 && this.canvas.linkRole == 1) {
                        if (this.action == 71) {
                            this.encodeLength = 17000;
                        }
                        // Toggles playerSlot between 0 and 1.
                        this.canvas.playerSlot ^= 1;
                        this.board.viewX = this.readByte();
                        this.board.viewY = this.readByte();
                        this.cursorX = this.readByte();
                        this.cursorY = this.readByte();
                        this.mapScale = this.readByte();
                        this.bitCount = 0;
                        offset = 1;
                        while (offset <= 4) {
                            this.decodeBits(null, this.attrs[offset], null, null, 7, 0, 51, 0);
                            ++offset;
                        }
                        if (this.board.state != 0) {
                            // Swaps speed 1 with 2 and 3 with 4, and leaves 0 alone. For example,
                            // 1 becomes (0 ^ 1) + 1 = 2 and 2 becomes (1 ^ 1) + 1 = 1.
                            this.board.state = (byte)((this.board.state - 1 ^ 1) + 1);
                        }
                    }
                }
                catch (Exception e) {}
            }
            // Closes the store only on the path that opened it.
            if (this.mode != 2 || this.canvas.linkRole == 0) {
                this.store.closeRecordStore();
            }
            this.attrs[0][50] = 0;
            // Clears bit 0 of the current player's 50 bytes: units[2930..2979] for slot 0 and
            // units[2980..3029] for slot 1.
            int index = this.canvas.playerSlot * 50 + 1;
            while (index <= (this.canvas.playerSlot + 1) * 50) {
                this.units[index + 2929] = (byte)(this.units[index + 2929] & 254);
                ++index;
            }
            // A set seed bit is released unless a matching unit still refers to it
            int bit = 0;
            while (bit < 48) {
                if ((this.board.blockedBits & 1L << bit) != 0L) {
                    boolean unused = true;
                    // Bits 0..23 are checked against units 1..50, and bits 24..47 against units
                    // 51..100.
                    int unit = bit / 24 * 50 + 1;
                    while (unit <= (bit / 24 + 1) * 50) {
                        // (x + 1 & 255) > 1 holds only when the byte x is neither 0 nor -1.
                        if ((this.units[unit + 5454] + 1 & 255) > 1 && (this.units[unit + 5656] == 4 || this.units[unit + 5656] == 12) && this.units[unit + 6868] == bit) {
                            unused = false;
                            break;
                        }
                        ++unit;
                    }
                    if (unused) {
                        this.board.applyEffect(bit);
                    }
                }
                ++bit;
            }
            index = 0;
            while (index < 2) {
                this.board.recomputeSlotSums(index);
                ++index;
            }
            index = 1;
            while (index < 101) {
                // Resets units[5152..5251] to -1.
                this.units[index + 5151] = -1;
                ++index;
            }
            index = 1;
            while (index <= 100) {
                if (this.units[index + 5454] != 0) {
                    int dx = 0;
                    // Writes -index over the unit's footprint, whose width and height come from
                    // spriteBytes[18] and [19] for its type. A unit 7 with a 2 x 2 footprint at row
                    // 5, column 3 fills cellMap[5..6][3..4] with -7.
                    while (dx < this.canvas.spriteBytes[18][this.units[index + 5656]]) {
                        int dy = 0;
                        while (dy < this.canvas.spriteBytes[19][this.units[index + 5656]]) {
                            this.cellMap[this.units[index + 6464] + dy][this.units[index + 6363] + dx] = (short)(-index);
                            ++dy;
                        }
                        ++dx;
                    }
                }
                ++index;
            }
            byte unitIndex = 1;
            while (unitIndex <= 100) {
                // This runs after the footprints, so a unit only claims a cell that is still 0 and
                // never overwrites a footprint.
                if (this.units[unitIndex + 1616] != 0) {
                    if (this.cellMap[this.units[unitIndex + 101]][this.units[unitIndex + 0]] == 0) {
                        this.cellMap[this.units[unitIndex + 101]][this.units[unitIndex + 0]] = (short)unitIndex;
                    }
                    // When flag 16 is set, the neighbouring cell in direction units[unitIndex +
                    // 404] is set to 127, but only if it is 0. The column step comes from
                    // byteTable at offsetTable[1] + dir, and the row step from offsetTable[1] + 8
                    // + dir.
                    if ((this.units[unitIndex + 2828] & 16) != 0 && this.cellMap[this.units[unitIndex + 101] + this.byteTable[this.offsetTable[1] + 8 + this.units[unitIndex + 404]]][this.units[unitIndex + 0] + this.byteTable[this.offsetTable[1] + this.units[unitIndex + 404]]] == 0) {
                        this.cellMap[this.units[unitIndex + 101] + this.byteTable[this.offsetTable[1] + 8 + this.units[unitIndex + 404]]][this.units[unitIndex + 0] + this.byteTable[this.offsetTable[1] + this.units[unitIndex + 404]]] = 127;
                    }
                }
                ++unitIndex;
            }
            this.board.initBuckets();
            this.loadSessionStore();
            // highScore is never left above the current score. Each lowering counts one miss and
            // is saved again.
            if (this.highScore > this.canvas.score) {
                ++this.misses;
                this.highScore = this.canvas.score;
                this.saveSessionStore();
            }
            if (this.canvas.graphicsQuality < 2) {
                this.board.side = this.canvas.playerSlot;
                this.board.refreshState();
            }
            // In mode 0 difficulty comes from campaignDifficulty, and in every other mode from
            // levelDifficulty.
            if (this.mode == 0) {
                this.difficulty = this.campaignDifficulty;
            } else {
                this.difficulty = this.levelDifficulty;
            }
            byte queueIndex = 0;
            while (queueIndex < 3) {
                if (this.board.slotIndex[queueIndex] > 0) {
                    // The entry count is the difference between two consecutive start values, so
                    // starts 4 and 7 give 3 entries. The count is kept at index 50.
                    this.board.slotQueue[queueIndex][50] = (byte)(this.byteTable[this.offsetTable[108] + this.board.slotIndex[queueIndex] + 1] - this.byteTable[this.offsetTable[108] + this.board.slotIndex[queueIndex]]);
                    byte entry = 0;
                    while (entry < this.board.slotQueue[queueIndex][50]) {
                        this.board.slotQueue[queueIndex][entry] = this.board.buildingTypes[this.byteTable[this.offsetTable[107] + this.byteTable[this.offsetTable[108] + this.board.slotIndex[queueIndex]] + entry]];
                        ++entry;
                    }
                }
                ++queueIndex;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    // Serialises the current game state into the next slot of the five-slot ring buffer.
    private void writeSaveBlock() {
        this.encodeLength = 0;
        this.checksum = 0;

        try {
            // The index is advanced before writing, so afterwards bufferIndex always names the newest
            // block.
            this.bufferIndex = (this.bufferIndex + 1) % 5;
            this.buffer = this.bufferRing[this.bufferIndex];
            this.appendByte(this.canvas.playerSlot);
            this.appendByte(this.canvas.spawnCount);
            this.appendInt(this.canvas.score);
            this.appendInt(this.board.shotHead);
            this.appendInt(this.board.shotCount);
            this.appendByte(this.board.winCondition);
            this.appendByte(this.board.lossCondition);
            this.appendByte(this.bonusLevel);
            this.appendByte(this.scoreCap);
            this.appendByte(this.board.delay);
            this.appendByte(this.board.commandIndex);
            this.appendInt(this.board.lastCommandTick);
            this.appendInt(this.board.loopCount);
            this.appendByte(this.board.pendingRepeat);
            this.appendByte(this.board.squadsWait);
            this.appendByte(this.board.boundMinX);
            this.appendByte(this.board.boundMinY);
            this.appendByte(this.board.boundMaxX);
            this.appendByte(this.board.boundMaxY);
            this.appendByte(this.board.viewX);
            this.appendByte(this.board.viewY);
            this.appendLong(this.board.blockedBits);
            this.appendByte(this.board.state);
            this.appendByte(this.board.stateTicks);
            this.appendByte(this.board.playerStrength);
            this.appendByte(this.board.aiStrength);
            this.appendByte(this.cursorX);
            this.appendByte(this.cursorY);
            this.appendByte(this.mapScale);
            this.appendByte(this.victoryGroup);
            int i;
            int j;
            int k;
            // Quality below 2 writes 2 * 4 * 128 = 1024 ints.
            if (this.canvas.graphicsQuality < 2) {
                for(i = 0; i < 2; ++i) {
                    for(j = 0; j < 4; ++j) {
                        for(k = 0; k < 128; ++k) {
                            this.appendInt(this.canvas.fogPlanes[i][0][j][k]);
                        }
                    }
                }
            } else if (this.canvas.graphicsQuality < 3) {
                for(i = 0; i < 4; ++i) {
                    for(j = 0; j < 128; ++j) {
                        this.appendInt(this.canvas.sightPlane[i][j]);
                    }
                }
            }

            // The count is gathered in a first pass so it can precede the records. The reader learns
            // how many three-byte (column, row, kind) records follow.
            i = 0;

            for(j = 0; j < this.board.height; ++j) {
                for(k = 0; k < this.board.width; ++k) {
                    if (this.cellMap[j][k] >= 121 && this.cellMap[j][k] <= 123) {
                        ++i;
                    }
                }
            }

            this.appendInt(i);

            for(j = 0; j < this.board.height; ++j) {
                for(k = 0; k < this.board.width; ++k) {
                    if (this.cellMap[j][k] >= 121 && this.cellMap[j][k] <= 123) {
                        this.appendByte(k);
                        this.appendByte(j);
                        // Kinds 121..123 are stored as 0..2.
                        this.appendByte(this.cellMap[j][k] - 121);
                    }
                }
            }

            i = 0;

            for(j = 0; j < this.board.height; ++j) {
                for(k = 0; k < this.board.width; ++k) {
                    if (this.cellMap[j][k] >= 1001 && this.cellMap[j][k] <= 1200) {
                        ++i;
                    }
                }
            }

            this.appendInt(i);

            for(j = 0; j < this.board.height; ++j) {
                for(k = 0; k < this.board.width; ++k) {
                    if (this.cellMap[j][k] >= 1001 && this.cellMap[j][k] <= 1200) {
                        this.appendByte(k);
                        this.appendByte(j);
                        // Kinds 1001..1200 are stored as 0..199, which fits in one unsigned byte.
                        this.appendByte(this.cellMap[j][k] - 1001);
                    }
                }
            }

            // The remaining values are bit-packed.
            this.bitCount = 0;
            encodeBits(null, null, this.canvas.statusValues[0], null, 18, 0, 10, 65536);
            encodeBits(null, null, this.canvas.statusValues[1], null, 18, 0, 10, 65536);

            for(i = 1; i <= 4; ++i) {
                encodeBits(null, this.attrs[i], null, null, 7, 0, 51, 0);
            }

            i = 0;

            for(j = 0; j < 72; ++j) {
                if (this.byteTable[this.offsetTable[8] + j] > 0) {
                    encodeBits(null, this.units, null, null, this.byteTable[this.offsetTable[8] + j], i + 1, 100, this.byteTable[this.offsetTable[9] + j] & 255);
                }

                // The offset advances by 101 even when an entry is skipped, so table j always starts
                // at 101 * j + 1 whatever the earlier widths were.
                i += 101;
            }

            encodeBits(null, this.board.queueTypes, null, null, 5, 0, 60, 1);
            encodeBits(null, this.board.queueCounts, null, null, 6, 0, 60, 1);
            encodeBits(null, this.board.queueOwners, null, null, 7, 0, 60, 1);
            encodeBits(null, this.board.cellX, null, null, 7, 0, 400, 0);
            encodeBits(null, this.board.cellY, null, null, 7, 0, 400, 0);
            encodeBits(null, this.board.endXs, null, null, 5, 0, 400, 16);
            encodeBits(null, this.board.endYs, null, null, 5, 0, 400, 16);
            encodeBits(null, this.board.shooters, null, null, 8, 0, 400, 128);
            encodeBits(null, this.board.shotTargets, null, null, 8, 0, 400, 128);
            encodeBits(null, this.board.targetSerials, null, null, 8, 0, 400, 128);
            encodeBits(null, this.board.stepXs, null, null, 8, 0, 400, 128);
            encodeBits(null, this.board.stepYs, null, null, 8, 0, 400, 128);
            encodeBits(null, this.board.frames, null, null, 5, 0, 400, 0);
            encodeBits(null, this.board.cellTimer, null, null, 5, 0, 400, 1);
            encodeBits(null, this.board.cellLimit, null, null, 5, 0, 400, 1);
            encodeBits(null, this.board.arcHeights, null, null, 5, 0, 400, 1);
            encodeBits(null, this.board.cellKind, null, null, 5, 0, 400, 1);
            encodeBits(this.board.activated, null, null, null, 1, 0, 3, 0);
            encodeBits(null, this.board.slotIndex, null, null, 5, 0, 3, 0);
            encodeBits(null, this.board.squadBuildings, null, null, 5, 0, 3, 0);
            encodeBits(this.board.blockedFlags, null, null, null, 1, 0, 3, 0);
            encodeBits(this.board.buildBlocked, null, null, null, 1, 0, 3, 0);
            encodeBits(null, this.board.equipped[0], null, null, 5, 0, 3, 1);
            encodeBits(null, this.board.equipped[1], null, null, 5, 0, 3, 1);
            encodeBits(null, this.board.equipment, null, null, 5, 0, 3, 1);
            encodeBits(null, null, null, this.board.bonusRows, 24, 0, 3, 1);
            encodeBits(null, null, null, this.board.squadBusyUntil, 24, 0, 3, 1);
            encodeBits(null, null, null, this.board.columnBonuses, 24, 0, 3, 1);
            if (this.bitCount > 0) {
                // The last partial byte is sent left-aligned. For example, three pending bits 101
                // become 10100000.
                this.appendByte((int)(this.bitBuffer << 8 - this.bitCount));
            }

            this.appendByte(this.levelFlagsId);
            this.appendByte(this.board.destinationState);
            // sendSyncPacket reads this entry as the number of bytes to copy from the slot, so it
            // must equal what was appended here. If anything above throws, bufferIndex has already
            // moved on and the catch marks that slot empty.
            this.bufferLengths[this.bufferIndex] = this.checksum;
        } catch (Exception e) {
            this.bufferLengths[this.bufferIndex] = 0;
        }

    }

    private void sendLoginPacket() {
        this.encodeLength = 0;
        // Bytes 0..14 are laid out the same way as in sendSyncPacket. Keep the two in step.
        this.saveBuffer[0] = 100;
        this.saveBuffer[1] = 61;
        this.saveBuffer[2] = 2;
        this.saveBuffer[3] = 0;
        this.saveBuffer[4] = 0;
        this.saveBuffer[5] = (byte)(this.playerId >> 24);
        this.saveBuffer[6] = (byte)(this.playerId >> 16);
        this.saveBuffer[7] = (byte)(this.playerId >> 8);
        this.saveBuffer[8] = (byte)this.playerId;
        this.saveBuffer[9] = 8;
        this.saveBuffer[10] = (byte)(this.canvas.sessionId >> 24);
        this.saveBuffer[11] = (byte)(this.canvas.sessionId >> 16);
        this.saveBuffer[12] = (byte)(this.canvas.sessionId >> 8);
        this.saveBuffer[13] = (byte)this.canvas.sessionId;
        // The length gets a single byte, so a model name over 255 characters wraps its stated length
        // while all its characters are still copied.
        this.saveBuffer[14] = (byte)this.phoneModel.length();
        this.encodeLength = 15;

        int i;
        for(i = 0; i < this.phoneModel.length(); ++i) {
            short ch;
            // Shift Cyrillic letters into the single-byte range.
            if ((ch = (short)this.phoneModel.charAt(i)) > 127) {
                // This subtracts 848. For example, U+0410 (1040) becomes 192 and U+044F (1103) becomes
                // 255.
                ch = (short)(ch - 912 + 64);
            }

            this.saveBuffer[this.encodeLength + i] = (byte)ch;
        }

        this.encodeLength += this.phoneModel.length();
        this.saveBuffer[this.encodeLength] = (byte)(this.label.length() >> 8);
        this.saveBuffer[this.encodeLength + 1] = (byte)this.label.length();
        this.encodeLength += 2;

        for(i = 0; i < this.label.length(); ++i) {
            short ch;
            if ((ch = (short)this.label.charAt(i)) > 127) {
                ch = (short)(ch - 912 + 64);
            }

            this.saveBuffer[this.encodeLength + i] = (byte)ch;
        }

        this.encodeLength += this.label.length();
        // The block length counts the two-byte save length that follows plus the save bytes
        // themselves.
        i = 2 + this.canvas.saveLength;
        this.saveBuffer[this.encodeLength] = (byte)(i >>> 24);
        this.saveBuffer[this.encodeLength + 1] = (byte)(i >> 16);
        this.saveBuffer[this.encodeLength + 2] = (byte)(i >> 8);
        this.saveBuffer[this.encodeLength + 3] = (byte)i;
        this.encodeLength += 4;
        this.saveBuffer[this.encodeLength] = (byte)(this.canvas.saveLength >> 8);
        this.saveBuffer[this.encodeLength + 1] = (byte)this.canvas.saveLength;
        this.encodeLength += 2;

        for(i = 0; i < this.canvas.saveLength; ++i) {
            this.saveBuffer[this.encodeLength + i] = this.canvas.saveBuffer[i];
        }

        this.encodeLength += this.canvas.saveLength;
        // This field holds the count of bytes between the two-byte prefix and itself.
        this.saveBuffer[this.encodeLength] = (byte)(this.encodeLength - 2 >> 24);
        this.saveBuffer[this.encodeLength + 1] = (byte)(this.encodeLength - 2 >> 16);
        this.saveBuffer[this.encodeLength + 2] = (byte)(this.encodeLength - 2 >> 8);
        this.saveBuffer[this.encodeLength + 3] = (byte)(this.encodeLength - 2);
        this.encodeLength += 4;
        // XOR checksum over everything after the two-byte prefix.
        this.saveBuffer[this.encodeLength] = 0;

        for(i = 2; i < this.encodeLength; ++i) {
            this.saveBuffer[this.encodeLength] ^= this.saveBuffer[i];
        }

        // The checksum byte is included in what gets encoded. The first two bytes are left
        // unencoded, and encodeLength becomes the full packet length including them.
        this.encodeLength++;
        this.encodeLength = this.encodeBase64(this.saveBuffer, 2, this.encodeLength - 2);
        this.connection.launch((byte)0);
    }

    private void sendSyncPacket() {
        this.encodeLength = 0;
        this.saveBuffer[0] = 100;
        this.saveBuffer[1] = 61;
        this.saveBuffer[2] = 2;
        this.saveBuffer[3] = 0;
        this.saveBuffer[4] = 0;
        this.saveBuffer[5] = (byte)(this.playerId >> 24);
        this.saveBuffer[6] = (byte)(this.playerId >> 16);
        this.saveBuffer[7] = (byte)(this.playerId >> 8);
        this.saveBuffer[8] = (byte)this.playerId;
        this.saveBuffer[9] = 8;
        this.saveBuffer[10] = (byte)(this.canvas.sessionId >> 24);
        this.saveBuffer[11] = (byte)(this.canvas.sessionId >> 16);
        this.saveBuffer[12] = (byte)(this.canvas.sessionId >> 8);
        this.saveBuffer[13] = (byte)this.canvas.sessionId;
        this.saveBuffer[14] = (byte)this.phoneModel.length();
        this.encodeLength = 15;

        int i;
        for(i = 0; i < this.phoneModel.length(); ++i) {
            short ch;
            // Shift Cyrillic letters into the single-byte range.
            if ((ch = (short)this.phoneModel.charAt(i)) > 127) {
                ch = (short)(ch - 912 + 64);
            }

            this.saveBuffer[this.encodeLength + i] = (byte)ch;
        }

        this.encodeLength += this.phoneModel.length();
        this.saveBuffer[this.encodeLength] = (byte)(this.label.length() >> 8);
        this.saveBuffer[this.encodeLength + 1] = (byte)this.label.length();
        this.encodeLength += 2;

        for(i = 0; i < this.label.length(); ++i) {
            short ch;
            if ((ch = (short)this.label.charAt(i)) > 127) {
                ch = (short)(ch - 912 + 64);
            }

            this.saveBuffer[this.encodeLength + i] = (byte)ch;
        }

        this.encodeLength += this.label.length();
        // The 19 bytes are the nine header bytes below plus five two-byte block lengths.
        int size = 19;

        for(i = 0; i < 5; ++i) {
            size += this.bufferLengths[i];
        }

        this.saveBuffer[this.encodeLength] = (byte)(size >>> 24);
        this.saveBuffer[this.encodeLength + 1] = (byte)(size >> 16);
        this.saveBuffer[this.encodeLength + 2] = (byte)(size >> 8);
        this.saveBuffer[this.encodeLength + 3] = (byte)size;
        this.encodeLength += 4;
        this.saveBuffer[this.encodeLength] = (byte)this.baseMin;
        this.saveBuffer[this.encodeLength + 1] = (byte)this.baseMax;
        this.saveBuffer[this.encodeLength + 2] = (byte)this.singleModeStage;
        this.saveBuffer[this.encodeLength + 3] = (byte)this.phase;
        this.saveBuffer[this.encodeLength + 4] = this.canvas.gameSpeed;
        this.saveBuffer[this.encodeLength + 5] = (byte)this.difficulty;
        // For stage 8 this reads mapIds[0]. With 100 entries, stages up to 107 stay in range.
        this.saveBuffer[this.encodeLength + 6] = (byte)(this.stage > 7 ? this.mapIds[this.stage - 7 - 1] : 0);
        this.saveBuffer[this.encodeLength + 7] = (byte)this.stage;
        this.saveBuffer[this.encodeLength + 8] = (byte)this.mode;
        this.encodeLength += 9;

        // Save blocks are sent newest first.
        int slot;
        for(slot = 0; slot < 5; ++slot) {
            // The slot order runs backwards from bufferIndex with wraparound. For example,
            // bufferIndex 1 sends slots 1, 0, 4, 3, 2. Each length gets only two bytes, so a block
            // must stay below 65536 bytes.
            this.saveBuffer[this.encodeLength] = (byte)(this.bufferLengths[(-slot + this.bufferIndex + 5) % 5] >> 8);
            this.saveBuffer[this.encodeLength + 1] = (byte)(this.bufferLengths[(-slot + this.bufferIndex + 5) % 5]);
            this.encodeLength += 2;
        }

        for(slot = 0; slot < 5; ++slot) {
            for(i = 0; i < this.bufferLengths[(-slot + this.bufferIndex + 5) % 5]; ++i) {
                this.saveBuffer[this.encodeLength] = this.bufferRing[(-slot + this.bufferIndex + 5) % 5][i];
                ++this.encodeLength;
            }
        }

        this.saveBuffer[this.encodeLength] = (byte)(this.encodeLength - 2 >> 24);
        this.saveBuffer[this.encodeLength + 1] = (byte)(this.encodeLength - 2 >> 16);
        this.saveBuffer[this.encodeLength + 2] = (byte)(this.encodeLength - 2 >> 8);
        this.saveBuffer[this.encodeLength + 3] = (byte)(this.encodeLength - 2);
        this.encodeLength += 4;
        // XOR checksum over everything after the two-byte prefix.
        this.saveBuffer[this.encodeLength] = 0;

        for(i = 2; i < this.encodeLength; ++i) {
            this.saveBuffer[this.encodeLength] ^= this.saveBuffer[i];
        }

        this.encodeLength++;
        this.encodeLength = this.encodeBase64(this.saveBuffer, 2, this.encodeLength - 2);
        this.connection.launch((byte)0);
    }

    // Base64-style encoding in place with a custom alphabet; returns the new end offset.
    private int encodeBase64(byte[] data, int offset, int length) {
        byte[] alphabet = new byte[]{72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
        // Empty input returns 0, not offset.
        if (length <= 0) {
            return 0;
        } else {
            int outLength = 0;
            // The scratch area caps output at 120000 symbols, which is 90000 input bytes. data must
            // have room for the longer result after offset, since it is written back there.
            byte[] out = new byte[120000];

            for(int group = 0; group <= (length - 1) / 3; ++group) {
                int groupSize = Board.clamp(length - group * 3, 1, 3);
                int bits = 0;

                for(int j = 0; j < groupSize; ++j) {
                    bits += (data[group * 3 + j + offset] & 255) << 16 - j * 8;
                }

                for(int j = 0; j <= groupSize; ++j) {
                    out[outLength] = alphabet[bits >> 18 - j * 6 & 63];
                    ++outLength;
                }
            }

            for(int j = 0; j < outLength; ++j) {
                data[offset + j] = out[j];
            }

            // The return value is an absolute end index, not a count.
            return outLength + offset;
        }
    }

    /**
     * Any exception from drawRegion is turned into a false return. Transform 0 draws the region
     * unrotated and unmirrored.
     */
    static boolean drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
        try {
            graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws the parts listed for id from spriteShorts[14][id] through spriteShorts[15][id] inclusive.
     * Parts with kind 2 in spriteBytes[24] are dynamic. Ids below 15 are cell decorations drawn on
     * pass 1, and the rest go to per-screen handlers.
     */
    final void drawLayer(int id, int x, int y, int pass, int index) {
        byte group = 0;
        // With index 0 or less, maxLevel stays 0, so pass 0 shows only level-0 parts.
        int groupIndex = -1;
        int maxLevel = 0;
        if (index > 0) {
            // units is laid out as tables of 101 bytes, the same stride writeSaveBlock steps
            // through, so index + 5454 is entry index of table 54 (5454 = 54 * 101) and 6060, 6868,
            // 6969, 7070 and 7171 are tables 60, 68, 69, 70 and 71.
            if (this.units[index + 5454] == -1) {
                maxLevel = 7;
            } else {
                // The level drops from 7 as the ratio grows and is held within 4..7. For example, an
                // entry of 50 against a table value of 100 gives 7 - 200 / 100 = 5, and any entry at
                // or above the table value yields 4. The flag bit in table 60 forces 4.
                maxLevel = Board.clamp((this.units[index + 6060] & 1) != 0 ? 4 : 7 - ((this.units[index + 5454] & 255) << 2) / (this.byteTable[this.offsetTable[59] + id] & 255), 4, 7);
            }
        }

        for(int part = this.canvas.spriteShorts[14][id]; part <= this.canvas.spriteShorts[15][id]; ++part) {
            short partId = this.canvas.spriteShorts[16][part];
            if (this.canvas.spriteBytes[24][part] == 2) {
                if (id < 15) {
                    switch(this.canvas.spriteBytes[25][part]) {
                    case 1:
                        if (pass == 1 && this.canvas.spriteBytes[23][part] == 2 && this.units[index + 6969] >= 0 && this.units[index + 6969] < this.byteTable[this.offsetTable[46] + this.byteTable[this.offsetTable[60] + id]]) {
                            this.drawItem(partId + this.units[index + 7070], x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part], this.units[index + 6969], -1);
                        }
                        break;
                    case 2:
                        if (pass == 1 && this.canvas.spriteBytes[23][part] == 1) {
                            this.drawSprite(partId + this.units[index + 7070], x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        }
                        break;
                    case 10:
                        if (pass == 1 && ((this.units[index + 6060] & 1) != 0 || this.units[index + 7171] == 0 || (this.byteTable[this.offsetTable[94] + id] % 3 > 0 || id == 4 || id == 12) && this.units[index + 6868] < 0) && this.canvas.spriteBytes[23][part] == 1) {
                            this.drawSprite(partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        }
                    }
                } else {
                    // groupIndex counts parts within a run of equal group values and restarts at 0 when
                    // the value changes. Starting at group 0 and index -1 makes a leading run of group
                    // 0 count from 0 as well.
                    if (this.canvas.spriteBytes[25][part] != group) {
                        group = this.canvas.spriteBytes[25][part];
                        groupIndex = 0;
                    } else {
                        ++groupIndex;
                    }

                    switch(id) {
                    case 133:
                        this.drawMenuOption(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 134:
                        this.drawStatLine(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 135:
                        this.drawStockItem(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 136:
                        this.drawInfoItem(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 137:
                        this.handlePointerEvent(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 138:
                        int partX = x + this.canvas.spriteShorts[17][part];
                        int partY = y + this.canvas.spriteBytes[20][part];
                        // The input buffer is chosen once per pending key event. Action 46 edits idBytes
                        // with keyStateA, and the others edit keyBufferB. Action 87 first preloads one
                        // byte into keyBufferB.
                        if (this.keyPending) {
                            this.keyStateB = 0;
                            if (this.action == 87) {
                                this.keyBufferB[0] = 43;
                                this.keyStateB = 1;
                            }

                            this.inputText = this.action == 46 ? this.idBytes : this.keyBufferB;
                            this.inputLength = this.action == 46 ? this.idLength : this.keyStateB;
                            this.keyPending = false;
                        }

                        switch(group) {
                        case 0:
                            // hash holds a time in milliseconds. Once more than one second has passed
                            // since it was set, lastKey resets to -1, and a zero hash always counts as
                            // expired.
                            if (System.currentTimeMillis() - this.hash > 1000L) {
                                this.hash = 0L;
                                this.lastKey = -1;
                            }

                            // The prompt text id depends on the action: 64 for 46, 67 for 84, and 68
                            // otherwise.
                            this.hud.drawTextId(partX, partY, 1, 0 + (this.action == 46 ? 64 : (this.action == 84 ? 67 : 68)));
                            break;
                        case 1:
                            this.hud.drawChars(partX, partY + 2, 1, this.inputText, this.inputLength, -1);
                            // Blinking cursor.
                            if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
                                this.drawPart(partId, this.cursorFrame, partY);
                            }
                        }
                        break;
                    case 139:
                        if (this.actionPending) {
                            this.dispatchCommand(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        } else {
                            this.onListAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        }
                        break;
                    case 140:
                        this.onMenuAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 141:
                        this.onStatusAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 142:
                        this.onImageAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 143:
                        this.onListItemAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 144:
                        this.onOptionAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                        break;
                    case 145:
                        this.onEntryAction(group, groupIndex, partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                    }
                }
            } else if ((this.canvas.spriteBytes[24][part] == pass || id >= 133) && (this.canvas.spriteBytes[25][part] <= 0 || (pass != 0 || this.canvas.spriteBytes[25][part] == maxLevel) && (pass != 1 || this.canvas.spriteBytes[25][part] <= maxLevel))) {
                if (this.canvas.spriteBytes[23][part] == 0) {
                    this.drawPart(partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                } else if (this.canvas.spriteBytes[23][part] == 1) {
                    this.drawSprite(partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part]);
                } else if (this.canvas.spriteBytes[23][part] == 2 && this.units[index + 7171] != 0 && (this.units[index + 6060] & 1) == 0 && (this.byteTable[this.offsetTable[94] + id] % 3 <= 0 && id != 4 && id != 12 || this.units[index + 6868] >= 0)) {
                    this.drawItem(partId, x + this.canvas.spriteShorts[17][part], y + this.canvas.spriteBytes[20][part], this.canvas.score + id + index, -1);
                }
            }
        }

        // Text queued by hud while drawing parts is flushed once onto the current canvas.
        if (this.hud.pendingCount > 0) {
            this.hud.render(this.canvases[this.canvasIndex]);
        }

    }

    private void drawUnit(int unit, int x, int y) {
        if(this.canvas.playerSlot == 1) {
            if(this.units[unit + 4949] >= 121 && this.units[unit + 4949] <= 123) {
                this.drawSprite(1437 + this.units[unit + 4949] - 121, x, y);
            }

            if(this.units[unit + 5050] >= 121 && this.units[unit + 5050] <= 123) {
                this.drawSprite(1437 + this.units[unit + 5050] - 121, x + this.byteTable[this.offsetTable[1] + this.units[unit + 404]], y + this.byteTable[this.offsetTable[1] + 8 + this.units[unit + 404]]);
            }
        }

        // units holds rows of 101 entries indexed by unit, so unit + k*101 is field k of that unit.
        x += this.units[unit + 202];
        y += this.units[unit + 303];
        // Units 1..50 belong to slot 0 and 51..100 to slot 1. The same test appears below as (unit -
        // 1) / 50.
        if(this.units[unit + 1616] > 0 && unit > this.canvas.playerSlot * 50 && unit <= (this.canvas.playerSlot + 1) * 50 && (this.units[unit + 2929] & 1) != 0) {
            this.drawSprite(1811 + (3 - this.byteTable[this.offsetTable[57] + this.units[unit + 2323]]), x - 90, y - 60);
        }

        int frameSet;
        if(this.units[unit + 1414] >= 10) {
            frameSet = 231 + this.units[unit + 1414] - 10;
        } else {
            frameSet = this.board.getTableEntry(this.units[unit + 2323], this.units[unit + 1414]) + ((0xf & 1 << this.units[unit + 2323]) != 0 && this.units[unit + 1414] == 0 && (this.units[unit + 2828] & 7) != 0?8:0) + this.units[unit + 404];
        }

        // Start and end offsets are inclusive, hence the + 1.
        int frameCount = this.canvas.spriteShorts[12][frameSet] - this.canvas.spriteShorts[11][frameSet] + 1;
        // true while the unit lies inside the rectangle spanned by the selection start and the cursor
        boolean selected = this.markX >= 0 && unit > this.canvas.playerSlot * 50 && unit <= (this.canvas.playerSlot + 1) * 50 && Math.min(this.markX, this.cursorX) <= this.units[unit + 0] && Math.max(this.markX, this.cursorX) >= this.units[unit + 0] && Math.min(this.markY, this.cursorY) <= this.units[unit + 101] && Math.max(this.markY, this.cursorY) >= this.units[unit + 101];
        // A frame counter at or past frameCount falls back to the first frame.
        int frame = this.canvas.spriteShorts[11][frameSet] + (this.units[unit + 1313] < frameCount?this.units[unit + 1313]:0);
        short pose = this.canvas.spriteShorts[13][frame];
        int bodyX = x + this.canvas.spriteBytes[15][frame];
        int bodyY = y + this.canvas.spriteBytes[16][frame];
        // Units 51 and up draw kind 8 with the next image. The flag is cleared again once the parts
        // are drawn.
        this.connected = unit >= 51;
        // Layers 0..2 are always drawn. Each pass adds one more layer, taken from one of two tables
        // chosen by bit i of the unit's flags.
        byte layerMask = 7;

        for(int i = 0; i < 3; ++i) {
            layerMask |= 1 << this.byteTable[this.offsetTable[54 + (this.units[unit + 2828] >> i & 1)] + i];
        }

        for(int part = this.canvas.spriteShorts[8][pose]; part <= this.canvas.spriteShorts[9][pose]; ++part) {
            if((layerMask & 1 << this.canvas.spriteBytes[13][part]) != 0) {
                int sprite = this.canvas.spriteShorts[10][part];
                byte slot;
                if((slot = this.byteTable[this.offsetTable[53] + this.canvas.spriteBytes[13][part]]) > 0) {
                    if(this.units[unit + 2323] == 17) {
                        continue;
                    }

                    // Parts on slot layers take their sprite from that slot's row, relative to the
                    // unit's own base.
                    sprite += this.units[404 + slot * 101 + unit] - this.units[unit + 404];
                }

                if(this.canvas.spriteBytes[12][part] == 0) {
                    this.drawPart(sprite, bodyX + this.canvas.spriteBytes[10][part], bodyY + this.canvas.spriteBytes[11][part]);
                } else if(this.canvas.spriteBytes[12][part] == 1) {
                    this.drawSprite(sprite, bodyX + this.canvas.spriteBytes[10][part], bodyY + this.canvas.spriteBytes[11][part]);
                } else if(this.canvas.spriteBytes[13][part] <= 2) {
                    // Adding unit to the shared counter puts each unit's animation out of step with the
                    // others.
                    this.drawItem(sprite, bodyX + this.canvas.spriteBytes[10][part], bodyY + this.canvas.spriteBytes[11][part], this.canvas.score + unit, -1);
                } else if(this.units[2525 + slot * 101 + unit] <= this.canvas.spriteShorts[6][sprite] - this.canvas.spriteShorts[5][sprite]) {
                    layerMask &= ~(1 << this.byteTable[this.offsetTable[54] + this.canvas.spriteBytes[13][part] - 3]);
                    this.drawItem(sprite, bodyX + this.canvas.spriteBytes[10][part], bodyY + this.canvas.spriteBytes[11][part], this.units[2525 + slot * 101 + unit], -1);
                }
            }
        }

        this.connected = false;
        if(this.units[unit + 1616] > 0 && (unit - 1) / 50 == this.canvas.playerSlot) {
            if((this.units[unit + 2929] & 1) != 0 || this.cursorOffset == unit || selected) {
                this.drawSprite(1854 + (this.byteTable[this.offsetTable[42] + this.units[unit + 2323]] - 30) / 12, x - 90, y - 60);
                // bar length proportional to the unit's current value
                this.barWidth = (12 + ((this.byteTable[this.offsetTable[42] + this.units[unit + 2323]] - 30) / 12 << 1)) * this.units[unit + 1616] / this.byteTable[this.offsetTable[42] + this.units[unit + 2323]];
                // Yields 0..2 for values 1..maximum, so the part drawn is 1404, 1403 or 1402. With a
                // maximum of 54 and a value of 27: 26*3/54 = 1, giving 1403.
                this.barOffset = (this.units[unit + 1616] - 1) * 3 / this.byteTable[this.offsetTable[42] + this.units[unit + 2323]];
                this.drawPart(1404 - this.barOffset, this.baseX, this.baseY);
            }
        }

        if(this.units[unit + 1616] > 0) {
            if(this.cursorOffset == unit && this.hoverSprite >= 0) {
                this.drawItem(this.hoverSprite, x, y, Math.max(this.hoverFrame, 0), -1);
            }

            if(selected) {
                // Types 0..5 and 14 use marker 253, all others 254.
                this.drawItem(253 + ((0x403f & 1 << this.units[unit + 2323]) != 0?0:1), x, y, Math.max(this.hoverFrame, 0), -1);
            }

            if((unit - 1) / 50 == this.canvas.playerSlot && (this.units[unit + 2828] & 0x40) != 0) {
                this.drawSprite(1872, x - 90, y - 60);
            }

            if((this.units[unit + 2828] & 0x80) != 0) {
                // Gives 1870 for the player's own units and 1871 for the other side's.
                this.drawSprite(1870 + ((unit - 1) / 50 ^ this.canvas.playerSlot), x - 90, y - 60);
            }
        }

    }

    private void drawItem(int item, int x, int y, int frame, int spawnIndex) {
        try {
            // Wraps frame over the inclusive step range. For steps 5..8 and frame 9: 5 + 9 % 4 = 6.
            int step = this.canvas.spriteShorts[5][item] + frame % (this.canvas.spriteShorts[6][item] - this.canvas.spriteShorts[5][item] + 1);
            if(item == 59) {
                this.scaleAnchorX = x;
                this.scaleLevel = this.board.spawnCount[spawnIndex];
            }

            if(this.canvas.spriteBytes[9][step] == 0) {
                this.drawPart(this.canvas.spriteShorts[7][step], x + this.canvas.spriteBytes[7][step], y + this.canvas.spriteBytes[8][step]);
            } else {
                this.drawSprite(this.canvas.spriteShorts[7][step], x + this.canvas.spriteBytes[7][step], y + this.canvas.spriteBytes[8][step]);
            }

            // Resets the anchor so later parts are not scaled. Any value above -1000 turns scaling on
            // in drawPart.
            this.scaleAnchorX = -1000;
        } catch (Exception e) {
            this.scaleAnchorX = -1000;
            return;
        }
    }

    final void drawSprite(int composite, int x, int y) {
        // Entries from 2186 up are drawn only while muted is set.
        if(this.canvas.muted || composite < 2186) {
            for(int part = this.canvas.spriteShorts[0][composite]; part <= this.canvas.spriteShorts[1][composite]; ++part) {
                short sprite = this.canvas.spriteShorts[2][part];
                if(this.canvas.spriteBytes[6][part] == 0) {
                    this.drawPart(sprite, x + this.canvas.spriteShorts[3][part], y + this.canvas.spriteShorts[4][part]);
                } else {
                    this.drawSprite(sprite, x + this.canvas.spriteShorts[3][part], y + this.canvas.spriteShorts[4][part]);
                }

                // the first piece of a bar frame marks where the bar itself is drawn
                if(part == this.canvas.spriteShorts[0][composite] && composite >= 1854 && composite <= 1867) {
                    this.baseX = x + this.canvas.spriteShorts[3][part] + 1;
                    this.baseY = y + this.canvas.spriteShorts[4][part] + 1;
                }
            }

        }
    }

    private void drawPart(int sprite, int x, int y) {
        if(this.canvas.muted || sprite < 2099) {
            int kind = this.canvas.spriteBytes[0][sprite] & 255;

            try {
                // scale the part around the current anchor
                if(this.scaleAnchorX > -1000) {
                    y += (x - this.scaleAnchorX) * this.byteTable[this.offsetTable[14] + 32 + this.scaleLevel] / 100;
                    x = this.scaleAnchorX + (x - this.scaleAnchorX - 15 + (this.canvas.spriteBytes[3][sprite] & 255) / 2) * this.byteTable[this.offsetTable[14] + this.scaleLevel] / 100 - (this.canvas.spriteBytes[3][sprite] & 255) / 2 + 15;
                }

                // Adds the fixed screen margin and the view offset. Shake is not applied while fixed
                // is set.
                x += 15 + this.viewShiftX;
                y += 10 + this.viewShiftY;
                if(this.canvas.shakeEnabled && !this.fixed) {
                    x -= this.canvas.shakeX;
                    y -= this.canvas.shakeY;
                }

                switch(kind) {
                case 42:
                    this.canvases[this.canvasIndex].setColor(Palette.colors[this.canvas.spriteBytes[5][sprite] & 255]);
                    drawLine(this.canvases[this.canvasIndex], x + (this.canvas.spriteBytes[1][sprite] & 255), y + (this.canvas.spriteBytes[2][sprite] & 255), x + (this.canvas.spriteBytes[3][sprite] & 255), y + (this.canvas.spriteBytes[4][sprite] & 255));
                    break;
                case 43:
                    this.canvases[this.canvasIndex].setColor(Palette.colors[this.canvas.spriteBytes[5][sprite] & 255]);
                    fillRect(this.canvases[this.canvasIndex], x + (this.canvas.spriteBytes[1][sprite] & 255), y + (this.canvas.spriteBytes[2][sprite] & 255), this.canvas.spriteBytes[3][sprite] & 255, this.canvas.spriteBytes[4][sprite] & 255);
                    break;
                case 44:
                    this.canvases[this.canvasIndex].setColor(Palette.colors[this.canvas.spriteBytes[5][sprite] & 255]);
                    drawRect(this.canvases[this.canvasIndex], x + (this.canvas.spriteBytes[1][sprite] & 255), y + (this.canvas.spriteBytes[2][sprite] & 255), this.canvas.spriteBytes[3][sprite] & 255, this.canvas.spriteBytes[4][sprite] & 255);
                    break;
                case 45:
                    this.canvases[this.canvasIndex].setColor(Palette.colors[this.canvas.spriteBytes[5][sprite] & 255]);
                    // Kind 45 stores its rectangle in units of 4 pixels.
                    fillRect(this.canvases[this.canvasIndex], x + ((this.canvas.spriteBytes[1][sprite] & 255) << 2), y + ((this.canvas.spriteBytes[2][sprite] & 255) << 2), (this.canvas.spriteBytes[3][sprite] & 255) << 2, (this.canvas.spriteBytes[4][sprite] & 255) << 2);
                    break;
                default:
                    // Bytes are masked to read as 0..255. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawImageRegion(this.canvases[this.canvasIndex], this.canvas.sprites[0][kind + (kind == 8 && this.connected?1:0)], this.canvas.spriteBytes[1][sprite] & 255, this.canvas.spriteBytes[2][sprite] & 255, sprite >= 1402 && sprite <= 1407?this.barWidth:this.canvas.spriteBytes[3][sprite] & 255, this.canvas.spriteBytes[4][sprite] & 255, x, y, 20);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Blocks the caller, polling once a second until the sender stops. kind must index labels,
     * which means 0..5.
     */
    private int sendRequest(int entry, int kind) {
        int code = 0;
        MessageSender sender = new MessageSender();
        sender.errorText = this.canvas.localizedStrings[0][entry];
        // Kind 6 sends a stored entry as is. The other kinds build space-separated fields.
        if(kind == 6) {
            this.requestUrl = this.entries[this.nextScreen * 3 + 2];
        } else {
            GameCanvas gameConfig = this.canvas;
            this.requestUrl = new StringBuffer().append(this.canvas.localizedStrings[1][entry]).append("43 ").append(gameConfig.bufferLengths[1]).append(" ").append("aow22").append(" ").append(this.labels[kind]).append(" ").append(this.playerId).toString();
            if(kind <= 3) {
                this.requestUrl = new StringBuffer().append(this.requestUrl).append(" ").append(this.randomPower).toString();
            }

            if(kind == 5) {
                this.requestUrl = new StringBuffer().append(this.requestUrl).append(" ").toString();

                // packetLen must not exceed 30, the length of packet.
                for(int i = 0; i < this.packetLength; ++i) {
                    this.requestUrl = new StringBuffer().append(this.requestUrl).append((char)this.packet[i]).toString();
                }
            }
        }

        sender.address = "";

        for(int i = 0; i < 6; ++i) {
            sender.address = new StringBuffer().append(sender.address).append((char)this.smsPrefix[i]).toString();
        }

        sender.address = new StringBuffer().append(sender.address).append(sender.errorText.toString()).toString();
        sender.start(this.canvas);

        while(sender.running) {
            Thread.yield();
            GameCanvas.sleep(1000L);
        }

        int status;
        this.lastResult = status = sender.status;
        // menuPage keeps the status XORed with a table byte.
        this.canvas.menuPage = (byte)(this.byteTable[this.offsetTable[0] + 37] ^ status);
        return status;
    }

    /**
     * Empty or null text yields 0, since the exception is caught.
     */
    private int parseDigits(String text) {
        int value = 0;

        try {
            for(int i = 0; i < text.length(); ++i) {
                char digit;
                if((digit = text.charAt(i)) < '0' || digit > '9') {
                    return value;
                }

                value *= 10;
                value += digit - '0';
            }
        } catch (Exception e) {
        }

        return value;
    }

    /*
     * Each on...Action method draws one element of a screen: drawType picks the element, subAction its
     * part, addr the sprite base, and (x, y) its position.
     */
    private void dispatchCommand(int drawType, int subAction, int addr, int x, int y)
    {
        int command = -1;
        if (action < 0 && finished)
        {
            // Once finished with no action, the command is 85 plus a cell read at 5656 minus
            // cursorOffset.
            command = 85 + units[5656 - cursorOffset];
        } else if (action == 17 || actionTarget < 12)
        {
            command = byteTable[offsetTable[82] + action];

        } else if (actionTarget < 168 && (actionTarget < 22 || actionTarget >= 86))
        {
            // Targets 12 to 133 read table entries from 19 on, so target 100 reads entry 107.
            // Targets 134 to 153 map to 85 up and 154 to 167 to 71 up, so 140 gives 91 and 160
            // gives 77.
            command = actionTarget < 134 ? byteTable[offsetTable[82] + actionTarget - 12 + 19] :
                    actionTarget < 154 ? 85 + actionTarget - 134 :
                            actionTarget < 168 ? 71 + actionTarget - 154 : -1;
        }

        switch (drawType)
        {
            case 0: // draw tile or sprite
                if (command >= 0)
                {
                    switch (subAction)
                    {
                        case 0:
                            hud.drawTextId(x, y, 1, command);
                            break;
                        case 1:
                            drawSprite(addr, x, y);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: // remember the frame's corner
                // The corner comes from part 1 when a command is drawn and from part 0 when none
                // is, and only while dirty is set.
                if (command >= 0 && subAction == 1 || command < 0 && subAction == 0)
                    if (dirty)
                    {
                        frameX = x;
                        frameY = y;
                    }
                break;
            case 2: // draw the frame from the remembered corner
                if (dirty)
                {
                    frameWidth = x - frameX;
                    frameHeight = y - frameY;
                    hud.layoutText(frameX, frameY, frameWidth, frameHeight,
                            action == 17 || action == 15 ? 2 : 1, actionTarget,
                            action == 17 ? 0 : actionTarget >= 12 && actionTarget < 86 && action != 30 && action != 31 || actionTarget == 216 ? 3 : 1);
                    // Clearing dirty means the frame is measured and drawn once until dirty is set
                    // again; paint still runs on every call.
                    dirty = false;
                }
                hud.paint(canvases[canvasIndex]);
                break;
            case 3: // next-page marker
                if (!hud.atBottom)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (!hud.atTop)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
            case 5:
                if (action == 30 || action == 31)
                    drawSprite(addr + phase, x, y);
        }
    }

    private int findNextItem(int current, int step)
    {
        // Table 81 holds each action's start, with the next action's start as its end, both read
        // unsigned. An empty slice falls back to plain bounds of 0 to columnCount.
        if ((byteTable[offsetTable[81] + action + 1] & 0xFF) > (byteTable[offsetTable[81] + action] & 0xFF))
        {
            int index = (byteTable[offsetTable[81] + action] & 0xFF) + current;
            // The walk stays inside this action's start-to-end slice of table 80 and returns a
            // position relative to start, not an absolute index. With start 10, current -1 and
            // step 1, entry 10 is checked first and 0 is returned if it is shown.
            while (index + step >= (byteTable[offsetTable[81] + action] & 0xFF) && index + step < (byteTable[offsetTable[81] + action + 1] & 0xFF))
            {
                index += step;
                current += step;
                // entries from 64 up have no bit in the mask and are always shown
                if (byteTable[offsetTable[80] + index] >= 64 || (hiddenMask >> byteTable[offsetTable[80] + index] & 1L) != 0L)
                    return current;
            }
        } else
        {
            int next;
            if ((next = current + step) >= 0 && next < columnCount)
                return next;
        }
        // -1 means no further shown entry in that direction; it drives hasMore and the first
        // selection.
        return -1;
    }

    private void onListAction(int drawType, int subAction, int addr, int x, int y)
    {
        switch (drawType)
        {
            case 0: // draw tile or sprite
                byte id;
                if ((id = byteTable[offsetTable[82] + this.action]) >= 0)
                {
                    switch (subAction)
                    {
                        case 0:
                            hud.drawTextId(x, y, 1, id == 10 && mode == 2 ? 42 : id);
                            break;
                        case 1:
                            drawSprite(addr, x, y);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: // remember the list's top
                if (keyPending && (byteTable[offsetTable[82] + this.action] >= 0 && subAction == 1 || byteTable[offsetTable[82] + this.action] < 0 && subAction == 0))
                    frameY = y;
                break;
            case 2: // lay out and draw the list
                if (keyPending)
                {
                    frameHeight = y - frameY;
                    int previous = 0;
                    if (this.action == 81)
                        columnCount = config.items.size();
                    else if (this.action == 7)
                    {
                        columnCount = mode == 1 ? Math.min(maxLevel, byteTable[offsetTable[134] + phase]) + 1 : 1;
                        // Mode 1 uses slots 0 to 49 and mode 2 uses slots 50 to 99, so mode must
                        // be 1 or 2 here to stay inside the 100-slot arrays.
                        for (int i = (mode - 1) * 50; i < mode * 50; i++)
                            if (mapIds[i] >= 0)
                                columnCount++;
                    } else if (this.action == 57)
                    {
                        columnCount = 0;
                        for (int i = (mode - 1) * 50; i < mode * 50; i++)
                            if (mapIds[i] >= 0)
                                columnCount++;
                    } else if (this.action == 59 || this.action == 86)
                    {
                        columnCount = 0;
                        for (int i = 0; i < 5; i++)
                            if (canvas.statusFlags[i] > 0)
                                columnCount++;
                    } else if (this.action == 48)
                        this.columnCount = canvas.stringTable.length;
                    else
                    {
                        columnCount = (byteTable[offsetTable[81] + this.action + 1] & 0xFF) - (byteTable[offsetTable[81] + this.action] & 0xFF);

                        // Ids 56 and 57 are cleared from the mask up to stage 7 and set after it,
                        // so the action 93 list shows those entries only past stage 7.
                        if (this.action == 93)
                            if (stage <= 7)
                                hiddenMask &= 0xFCFFFFFFFFFFFFFFL;
                            else
                                hiddenMask |= 0x300000000000000L;
                        // previous counts entries hidden by the mask; the shown row count is
                        // columnCount minus previous.
                        for (int j = byteTable[offsetTable[81] + this.action] & 0xFF; j < (byteTable[offsetTable[81] + this.action + 1] & 0xFF); j++)
                        {
                            if ((hiddenMask >> byteTable[offsetTable[80] + j] & 1L) == 0L)
                                previous++;
                        }
                    }
                    // The list needs 12 pixels per shown row, less 5, so 5 shown rows need 55. If
                    // that is taller than the frame, rows start 2 below the top and only as many
                    // as fit are drawn. Otherwise the list is centred, so a frame 80 high puts the
                    // top 12 + 2 below the anchor.
                    cursorBase = (columnCount - previous) * 12 - 5;
                    if (cursorBase > frameHeight)
                    {
                        cursorBase = frameY + 2;
                        visibleRows = frameHeight / 12;
                    } else
                    {
                        cursorBase = frameY + (frameHeight - cursorBase) / 2 + 2;
                        visibleRows = columnCount - previous;
                    }
                    // A selection out of range, or at 0, is moved to the first shown entry.
                    if (cursorRow >= columnCount || cursorRow <= 0)
                        cursorRow = findNextItem(-1, 1);

                    // The layout above runs once per key press; later frames reuse cursorBase and
                    // visibleRows.
                    keyPending = false;
                }
                // lift starts at 4 and drops by 2 at the selected row and again at the row after
                // it, so rows from the selection down sit 2 and then 4 pixels lower than those
                // above.
                byte lift = 4;
                byte skipped = 0;
                int j = scrollTop;
                for (int i = 0; i < visibleRows; i++)
                {
                    // Status rows whose flag is 0 are skipped; the else branch undoes i and j so
                    // the slot is refilled by the next key in keyOrder.
                    if (this.action != 59 && this.action != 86 || canvas.statusFlags[keyOrder[i + this.scrollTop + skipped]] > 0)
                    {
                        if (cursorRow == findNextItem(j - 1, 1)
                                || cursorRow + 1 == j)
                            lift -= 2;

                        if (this.action == 81)
                            hud.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cursorRow != i + scrollTop && cursorRow + highlight != i + scrollTop ? 0 : highlight), 1, (String) config.items.elementAt(i + this.scrollTop), -1);
                        else if (this.action == 48)
                        {
                            hud.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cursorRow != i + scrollTop && cursorRow + highlight != i + scrollTop ? 0 : highlight), 1,
                                    canvas.stringTable[i + this.scrollTop], -1);
                        } else if (this.action == 59 || this.action == 86)
                        {
                            byte k = keyOrder[i + this.scrollTop + skipped];
                            hud.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cursorRow != i + scrollTop && cursorRow + highlight != i + scrollTop ? 0 : highlight), 1,
                                    "" + canvas.localizedStrings[2][k] + " - " + canvas.localizedStrings[3][k], -1);
                        } else if (action == 7 && i + this.scrollTop > (mode == 1 ? Math.min(maxLevel, byteTable[offsetTable[134] + phase]) : 0) || this.action == 57)
                        {
                            // For action 7 the first rows are levels and later rows walk the
                            // mode's bank of mapIds, counting only ids of 0 or more. l starts at
                            // the last level row, or at -1 for action 57, so item rows follow
                            // straight on.
                            int l = action == 7 ? (mode == 1 ? Math.min(maxLevel, byteTable[offsetTable[134] + phase]) : 0) : -1;
                            int m;
                            for (m = (mode - 1) * 50; m < mode * 50; m++)
                                if (mapIds[m] >= 0 && j == ++l)
                                    break;
                            hud.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cursorRow != i + scrollTop && cursorRow + highlight != i + scrollTop ? 0 : highlight), 1, mapNames[m], -1);
                        } else
                        {
                            if (this.action != 7)
                                while ((hiddenMask >> byteTable[offsetTable[80] + (byteTable[offsetTable[81] + this.action] & 0xFF) + j] & 1L) == 0L) // skip entries cleared in the mask
                                    j++;
                            // Action 7 draws tile 113 plus the level index in mode 1 and tile 120
                            // otherwise. Action 11 adds bonus to its first row and gameSpeed to
                            // the rest.
                            hud.drawTextId(88, cursorBase + i * 12 - lift - (highlight == 0 || cursorRow != j && findNextItem(cursorRow, highlight) != j ? 0 : highlight), 1, (action == 7 ? 113 + (mode == 1 ? j : 7) : byteTable[offsetTable[80] + (byteTable[offsetTable[81] + this.action] & 0xFF) + j]) + (action == 11 ? (i == 0 ? bonus : canvas.gameSpeed) : 0));
                        }
                        if (j == cursorRow)
                        {
                            if (highlight != 0)
                                experience = (hud.widths[hud.lastEntry] + experience) / 2;
                            else
                                experience = hud.widths[hud.lastEntry];
                        }
                        if (j == cursorRow)
                            cursorRowY = cursorBase + i * 12;
                    } else
                    {
                        i--;
                        skipped++;
                        j--;
                    }
                    j++;
                }
                // True when a shown entry follows the last drawn row, which enables the next-page
                // marker.
                hasMore = findNextItem(j - 1, 1) >= 0;
                break;
            case 3: // next-page marker
                if (hasMore)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (scrollTop > 0)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
        }
    }

    final TextMessage getMessage()
    {
        // Each call adds table 0 entry 36 to messageCount before returning, so two calls count
        // twice.
        canvas.menuSelection += byteTable[offsetTable[0] + 36];
        return message;
    }

    private void onMenuAction(int drawType, int subAction, int addr, int x, int y)
    {
        // Table 157 gives a start into table 159 for each goalFlags value, and subFrame picks the
        // id from there.
        byte id = byteTable[offsetTable[159] + (byteTable[offsetTable[157] + messageGroup] & 0xFF) + subFrame];

        switch (drawType)
        {
            case 0: // draw sprite or item
                // dir 0 draws the sprite, a negative dir draws item -dir-1 and a dir above 1 draws
                // item dir-1; dir 1 draws nothing here.
                if (animFrame == 0 && subAction == 0)
                    drawSprite(addr + id, x, y);
                else if (animFrame < 0 && subAction == 1)
                    drawItem(addr + id, x, y, -animFrame - 1, -1);
                else if (animFrame > 1 && subAction == 2)
                    drawItem(addr + id, x, y, animFrame - 1, -1);
                break;
            case 1: // remember the frame's corner
                if (dirty)
                {
                    frameX = x;
                    frameY = y;
                }
                break;
            case 2: // draw the frame from the remembered corner
                if (dirty)
                {
                    frameWidth = x - frameX;
                    frameHeight = y - frameY;
                    hud.layoutText(frameX, frameY, frameWidth, frameHeight, 2, actionTarget, 0);
                    dirty = false;
                }
                hud.paint(canvases[canvasIndex]);
                break;
            case 3: // next-page marker
                if (!hud.atBottom)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (!hud.atTop)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
            case 5:
                hud.drawTextId(x, y, 0, id + 124);
                break;
            case 6:
                hud.drawTextId(x, y, 0, id + 128);
                break;
            case 7:
                hud.drawTextId(x, y, 0, id + 132);
        }
    }

    private void onStatusAction(int drawType, int subAction, int addr, int x, int y)
    {
        // element 6 is only shown for action 12, all others only for other actions
        if (drawType == 6 && this.action == 12 || drawType != 6 && this.action != 12)
            return;
        switch (drawType)
        {
            case 0:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 0, 136);
                        break;
                    case 1:
                        // score counts tenths of a second: 36610 gives 3,661,000 ms, shown as
                        // 01:01:01. Hours are not capped, and score*100 must fit in an int, so
                        // score can be at most 21,474,836.
                        int scoreSecond = canvas.score * 100 / 1000 % 60;
                        int scoreMinute = canvas.score * 100 / 60000 % 60;
                        int scoreHour = canvas.score * 100 / 3600000;
                        hud.drawText(x, y, 2, (scoreHour < 10 ? "0" : "") + scoreHour + (scoreMinute < 10 ? ":0" : ":") + scoreMinute + (scoreSecond < 10 ? ":0" : ":") + scoreSecond, -1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        if (this.action == 12)
                            drawSprite(addr, x, y);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 1, 137);
                        break;
                    case 1:
                        hud.drawText(x, y, 0, "" + canvas.statusValues[canvas.playerSlot][5], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                hud.drawText(x, y, 2, "" + canvas.statusValues[canvas.playerSlot][6], -1);
                break;
            case 3:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 1, 138);
                        break;
                    case 1:
                        hud.drawText(x, y, 0, "" + canvas.statusValues[canvas.playerSlot][7], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                hud.drawText(x, y, 2, "" + canvas.statusValues[canvas.playerSlot][8], -1);
                break;
            case 5:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 0, 139);
                        break;
                    case 1:
                        hud.drawText(x, y, 2, "" + canvas.statusValues[canvas.playerSlot][9], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 1, 105 + (mode == 0 ? stage : 7));
                        break;
                    case 1:
                        if (stage <= 7)
                        {
                            hud.drawTextId(x, y, 1, 113 + stage);
                        } else
                        {
                            // Past stage 7 the name comes from mapNames, so stage 8 shows
                            // mapNames[0].
                            hud.drawText(x, y, 1, mapNames[stage - 7 - 1], -1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (subAction)
                {
                    case 0:
                        hud.drawTextId(x, y, 0, 140);
                        break;
                    case 1:
                        // Mode 0 reads field 10 of slot 0; other modes read field 9 of the
                        // player's slot.
                        hud.drawText(x, y, 2, "" + canvas.statusValues[mode == 0 ? 0 : canvas.playerSlot][mode == 0 ? 10 : 9], -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }


    }

    private void onImageAction(int drawType, int subAction, int addr, int x, int y)
    {
        if (this.action == 62)
        {
            if (keyPending)
            {
                // entries hold three strings per record, the first of which is drawn as its title;
                // cursorRow picks the record.
                columnCount = entries.length / 3;
                try
                {
                    // The path is "/r" plus the record index padded to two digits, so 7 gives
                    // "/r07". If loading fails, icon keeps its previous image.
                    icon = Image.createImage("/r" + (cursorRow >= 10 ? "" : "0") + cursorRow);
                } catch (Exception ignored)
                {
                }
                keyPending = false;
            }
            if (drawType == 1)
                switch (subAction)
                {
                    case 0:
                        hud.drawText(x, y, 1, entries[cursorRow * 3], -1);

                        break;
                    case 1:
                        // The icon is centred on the point 15 right of and 10 below (x, y).
                        drawImageRegion(canvases[canvasIndex], icon, 0, 0, icon.getWidth(), icon.getHeight(), x - icon.getWidth() / 2 + 15, y - icon.getHeight() / 2 + 10, 0);
                        break;
                    case 2:
                    case 3:
                        drawSprite(addr, x, y);
                    default:
                        break;
                }
        }
    }

    private void onListItemAction(int drawType, int subAction, int addr, int x, int y)
    {

        switch (drawType)
        {
            case 0: // caption
                hud.drawText(x, y, 1, caption, -1);
                break;
            case 1: // visible rows
            case 2:

            case 3:
                // Rows 1 to 3 show entries scrollTop to scrollTop+2; a row past columnCount stays
                // blank.
                if (columnCount < drawType)
                    return;


                switch (subAction)
                {
                    case 0:
                        if (cursorRow == scrollTop + drawType - 1)
                            drawSprite(addr, x, y);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // A check of 1 replaces the third column with ">", and any other non-zero
                        // value blanks it. A value of 2 or more also draws the part 4 sprite.
                        if (subAction == 3 && checks[scrollTop + drawType - 1] == 1)
                        {
                            hud.drawText(x, y, 2, ">", 0);
                            break;
                        }
                        if (subAction == 3 && checks[scrollTop + drawType - 1] != 0)
                            break;
                        // Columns 1, 2 and 3 use text styles 1, 0 and 2.
                        hud.drawText(x, y, subAction == 1 ? 1 : subAction == 2 ? 0 : 2, cells[subAction - 1][scrollTop + drawType - 1], -1);

                        break;
                    case 4:
                        if (checks[scrollTop + drawType - 1] >= 2)
                            drawSprite(addr, x, y);
                }

                break;
            case 4: // next-page marker
                // Shown while entries remain below the visibleRows rows on screen.
                if (scrollTop + visibleRows < columnCount)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 5: // previous-page marker
                if (scrollTop > 0)
                    switch (subAction)
                    {

                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
        }

    }

    private void onOptionAction(int drawType, int subAction, int addr, int x, int y)
    {

        switch (drawType)
        {
            case 0:
                // Bit action & 7 of byte action >> 3 in table 90 flags the action, so action 11
                // tests bit 3 of byte 1. The element shows outside phase 0, when the bit is set,
                // or for parts 0 and below while no redraw is pending.
                if (canvas.gamePhase != 0 || (byteTable[offsetTable[90] + (action >> 3)] & 1 << (action & 7)) != 0 || !needsRedraw && subAction <= 0)
                {
                    if (subAction == 2)
                    {
                        if (commandIds[14] >= 0)
                            drawItem(addr, x, y, commandIds[14], -1);
                    } else
                        drawSprite(addr + (subAction == 1 && currentState == -1 && canvas.gamePhase == 1 ? 1 : 0), x, y);
                }
                break;
            case 1:
                // Same test against table 91. Part 1 uses the next sprite only when every one of
                // the listed conditions holds.
                if (canvas.gamePhase != 0 || (byteTable[offsetTable[91] + (action >> 3)] & 1 << (action & 7)) != 0 || !needsRedraw && subAction <= 0)
                {
                    if (subAction == 2)
                    {
                        if (commandIds[15] >= 0)
                            drawItem(addr, x, y, commandIds[15], -1);
                    } else
                        drawSprite(addr + (subAction == 1 && placeType < 0 && markX < 0 && animDelay == 0 && currentState == -1 && canvas.gamePhase == 1 && attrs[0][50] == 0 ? 1 : 0), x, y);
                }
                break;
        }

    }

    private void onEntryAction(int drawType, int subAction, int addr, int x, int y)
    {
        switch (drawType)
        {
            case 0:
                drawSprite(addr + maxRow, x, y);
                break;
            case 15:
                break;
            default:
                // Rows 1 to maxRow+2 are drawn and element 15 never is. Row n shows table 66 entry
                // n-1 and counts as selected when n-1 equals cursorRow, which also gives its text
                // style 2.
                if (drawType > maxRow + 2)
                    return;


                switch (subAction)
                {
                    case 0:
                        if (drawType - 1 == cursorRow)
                            drawSprite(addr, x, y);
                        break;
                    case 1:
                        // Only row 3 shifts its part by upgradeMode.
                        drawPart(addr + (drawType == 3 ? upgradeMode : 0), x, y);
                        break;
                    case 2:
                        hud.drawText(x, y, 0, "" + byteTable[offsetTable[66] + drawType - 1], drawType - 1 == cursorRow ? 2 : 1);

                }


                break;
        }
    }

    final void paintFrame()
    {
        // The map view goes to canvas 0 only when code is not -1. Canvas 1 then gets frame 0 as
        // its background.
        if (code != -1)
        {
            canvasIndex = 0;
            drawMapView();
        }
        canvas.stage = 203100;
        canvasIndex = 1;
        canvases[canvasIndex].drawImage(canvas.frames[0], 0, 0, 0);

        // The clip keeps the sprite inside the view area, offset by the same 15 and 10 margin. It
        // is widened again afterwards so later drawing on this canvas is not cut off.
        setClipRect(canvases[canvasIndex], 15 + viewShiftX + mapX, 10 + viewShiftY + mapY, mapWidth, mapHeight);


        // The sprite moves by the camera's distance from its base, scaled by mapScale, less 200 on
        // each axis.
        drawSprite(2042, mapX + (cameraX - mapLeft) * mapScale - 200, mapY + (cameraY - mapTop) * mapScale - 200);

        setClipRect(canvases[canvasIndex], 0, 0, 500, 500);
    }
}
