/*
 * Runs the whole game on one canvas: run, on its own thread, shows up to three logos, loads
 * images, animation and map tables, resource tables and sound data, builds the game components,
 * and then loops until stop clears running. Each pass of the loop handles a queued session action,
 * steps a staged level load, updates the logic, ticks the world and draws into the off-screen
 * buffer buffers[1]. The UI thread copies that buffer in paint. The two threads hand off through
 * repaintPending: requestRepaint sets it and may spin until paint clears it. Key events become
 * small key numbers in lastKey and actionInput for the logic to read. Visibility callbacks set
 * hidden and interrupted, which the loop waits on before it goes on.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Many fields are package-visible on purpose of shared use: GameLogic, GameWorld and the other
 * components reach back into this canvas through them, for example logic.canvas.pendingAction.
 */
public final class GameState extends Canvas implements Runnable {
    private boolean running;
    int bootState;
    byte gameMode;
    byte subMode;
    byte menuMode;
    private long frameStart;
    private long frameEnd;
    short[][] records = new short[18][10];
    private int leftSoftKey;
    private int rightSoftKey;
    int shakeX;
    int shakeY;
    /**
     * Index 1 is the 270x340 image that paint shows, and index 0 is the menu background that
     * renderFrame copies onto it; run creates only these two.
     */
    Image[] buffers = new Image[3];
    Graphics[] bufferGraphics = new Graphics[3];
    byte detailLevel;
    byte soundVolume;
    static byte musicTrack;
    private static byte playingTrack;
    boolean effectsEnabled;
    boolean showHints;
    boolean showTutorial;
    boolean vibrationEnabled;
    boolean lightsEnabled;
    boolean autoSave;
    byte memoryProfile;
    byte[] flagPair = new byte[2];
    byte[] resourceData;
    short[] resourceOffsets;
    short[] tableData;
    short[] tableOffsets;
    byte[][] tileMap = new byte[128][128];
    short[][] tileValues = new short[128][128];
    int[][][][] layerCache;
    int[][] sightPlane = new int[4][128];
    byte[][] slotData = new byte[5][51];
    byte[][] collisionMap;
    byte[] rowData;
    byte[][] rowLayers;
    byte viewX;
    byte viewY;
    byte[] saveData = new byte[7272];
    byte[][] eventData = new byte[7][50];
    byte[][] levelStats = new byte[18][11];
    byte pauseState;
    short[][] highScores = new short[2][11];
    byte phase;
    byte[][] itemData = new byte[5][19];
    byte[][] upgradeData = new byte[3][25];
    private int bytesRead;
    byte loadFlag;
    byte loadOrder;
    int loadCountdown;
    int menuDelay;
    String versionString;
    int versionNumber;
    int selectedLevel;
    byte currentPack;
    byte packHeader;
    String[] packNames;
    String[][] levelTexts = new String[4][5];
    byte[] levelParams = new byte[5];
    byte lastKey;
    boolean keyIsUp;
    int keyHeldFrames;
    byte actionInput;
    Image[][] images;
    short[][] mapLayouts;
    short[][] mapParams;
    byte[][] animFrames;
    short[][] animSequences;
    aow22 midlet;
    /**
     * The five bar arrays describe the stacked rectangles of the loading bar, drawn in index
     * order: a 100x5 frame, a 98x3 track, then three 1-pixel lines whose widths drawProgress sets.
     */
    private int[] barColors = {0, 5251341, 16704820, 16033043, 12010496};
    private byte[] barOffsetX = {0, 1, 1, 1, 1};
    private byte[] barOffsetY = {0, 1, 1, 2, 3};
    private byte[] barWidths = {100, 98, 0, 0, 0};
    private byte[] barHeights = {5, 3, 1, 1, 1};
    private InputStream input;
    // XOR key for the "u" resource
    private byte[] appListKey = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by the game thread before each repaint and cleared only at the end of paint, so a
     * waiting caller blocks until the frame has really been copied to the screen.
     */
    private boolean repaintPending;
    // XOR key for the "n" resource, mixed with "6290" at startup
    private byte[] textKey = {0, 0, 0, 0, 0, 0, 0, 0};
    private int keyIndex;
    /**
     * Only the first entry is read, by loadImages, which then reads up to twice that many entries
     * because each image may be followed by an alpha entry.
     */
    private byte[] imageCounts = {42, 42, 42};
    private boolean hidden = false;
    private boolean interrupted = false;
    private boolean initialized = false;
    /**
     * The three sound clips sit back to back in soundData, each offset being the sum of the
     * earlier lengths: 0, 10550, and 10550 + 7710 = 18260; 18260 + 8424 = 26684, the size of
     * soundData.
     */
    static short[] soundLengths;
    static short[] soundOffsets;
    static byte[] soundData;
    private boolean soundStopped;
    /**
     * Value -1 means no action is queued; run only dispatches a queued action while session.state
     * is -1, and several cases queue a follow-up action by setting this field again.
     */
    byte pendingAction = -1;
    boolean aborted;
    GameWorld world;
    private Scene scene;
    GameLogic logic;
    PortalManager portal;
    Controller controller;
    private SoundPlayer soundPlayer;
    private Session session;
    String infoText;
    /**
     * Stage of the level load driven by run: 0 idle, 1 and 2 the two stages done so far; it goes
     * back to 0 in the pass after stage 2.
     */
    byte loadStep = 0;
    /**
     * True in a loop pass that has just done a load stage; that pass then skips the frame start,
     * world tick and repaint.
     */
    private boolean stepTaken = false;
    boolean loadRequested = false;
    boolean startReady = false;
    /**
     * Set when the level starts, so run can switch to state 71 once more than 1000 ms have passed
     * in phase 1 while the session is in state 2.
     */
    private long loadStartTime;

    /**
     * Only sets defaults; the heavy loading happens in run, so nothing here may touch logic,
     * world, scene or session, which do not exist yet.
     */
    public GameState(aow22 midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        running = false;
        bootState = 23154512;
        gameMode = 0;
        subMode = 0;
        menuMode = 0;
        frameStart = 0L;
        frameEnd = 0L;
        leftSoftKey = -6;
        rightSoftKey = -7;
        shakeX = 0;
        shakeY = 0;
        detailLevel = 2;
        soundVolume = 0;
        musicTrack = 0;
        playingTrack = 0;
        effectsEnabled = true;
        showHints = true;
        showTutorial = true;
        vibrationEnabled = true;
        lightsEnabled = true;
        autoSave = true;
        memoryProfile = 0;
        viewX = 0;
        viewY = 0;
        pauseState = 0;
        phase = 0;
        bytesRead = 0;
        loadFlag = 1;
        loadOrder = 0;
        // loadFlag is 1 here, so loadCountdown starts at 1 ^ 1 = 0.
        loadCountdown = loadFlag ^ 1;
        menuDelay = 0;
        versionString = "";
        versionNumber = 0;
        currentPack = 0;
        packHeader = 0;
        keyIndex = 0;
        repaintPending = false;
        lastKey = -1;
        keyIsUp = true;
        keyHeldFrames = 0;
        actionInput = 0;
        hidden = false;
        interrupted = false;
        initialized = false;
        soundStopped = false;
    }

    /**
     * Ends both the game loop and the session loop before destroying the MIDlet, and so relies on
     * session, which run creates.
     */
    public final void stop() {
        running = false;
        session.running = false;
        midlet.notifyDestroyed();
    }

    private void drawProgress(int percent) {
        if (percent > 98) {
            percent = 98;
        }
        barWidths[2] = barWidths[3] = barWidths[4] = (byte) percent;
        for (int i = 0; i < 5; i++) {
            bufferGraphics[1].setColor(barColors[i]);
            bufferGraphics[1].fillRect(85 + barOffsetX[i], 312 + barOffsetY[i], barWidths[i], barHeights[i]);
        }
        // Waits for paint, so each step of the loading bar is on screen before the next loading
        // step begins.
        requestRepaint(true);
    }

    // Each entry of "/a" starts with a little-endian 16-bit size.
    private void loadResourceTables() {
        SystemUtil.gc();
        Thread.yield();
        // Fixed sizes: 160 entries in 5700 bytes and nine 16-bit tables in 1000 values; the
        // offsets are shorts, so every sum must stay within these arrays.
        resourceData = new byte[5700];
        resourceOffsets = new short[160];
        tableData = new short[1000];
        tableOffsets = new short[9];
        input = null;
        try {
            input = getClass().getResourceAsStream("/a");
            if (input != null) {
                resourceOffsets[0] = 0;
                // Entry i spans resourceOffsets[i] up to resourceOffsets[i + 1]; sizes 10 then 20
                // give offsets 0, 10, 30, and an entry of size 0 takes no bytes.
                for (int i = 0; i < 157; i++) {
                    int low = input.read() & 0xff;
                    int high = input.read() & 0xff;
                    int size = (high << 8) + low;
                    resourceOffsets[i + 1] = (short) (resourceOffsets[i] + size);
                    if (size > 0) {
                        input.read(resourceData, resourceOffsets[i], size);
                    }
                }
                // The nine tables hold 16-bit values and each size counts values, not bytes;
                // tableOffsets[0] stays 0 and the ninth table has no end offset stored.
                for (int i = 0; i < 9; i++) {
                    int low = input.read() & 0xff;
                    int high = input.read() & 0xff;
                    int size = (high << 8) + low;
                    if (i < 8) {
                        tableOffsets[i + 1] = (short) (tableOffsets[i] + size);
                    }
                    for (int j = 0; j < size; j++) {
                        int lowByte = input.read() & 0xff;
                        // The low byte is read before the high byte, so the bytes 0x34 then 0x12
                        // give 0x1234.
                        tableData[tableOffsets[i] + j] = (short) (((input.read() & 0xff) << 8) + lowByte);
                    }
                }
            }
            input.close();
            input = null;
            // Entries 157 to 159 come from "/d" after a four-byte header, with sizes 47, 46 and
            // 129; each of the first two is followed by 10 spare bytes, so entry 158 starts 57
            // bytes and entry 159 starts 56 bytes after the one before it.
            input = getClass().getResourceAsStream("/d");
            if (input != null) {
                for (int i = 0; i < 4; i++) {
                    input.read();
                }
                for (int i = 157; i < 160; i++) {
                    int size = 47;
                    switch (i) {
                        case 158:
                            size = 46;
                            break;
                        case 159:
                            size = 129;
                            break;
                        default:
                            break;
                    }
                    if (i < 159) {
                        resourceOffsets[i + 1] = (short) (resourceOffsets[i] + size + 10);
                    }
                    input.read(resourceData, resourceOffsets[i], size);
                }
            }
            input.close();
            input = null;
        } catch (IOException e) {
        }
    }

    // Reads a level resource into the level data buffer.
    final void loadLevel(String path) {
        // Collects garbage and yields first so the level buffer fill does not run alongside freed
        // objects from the previous level.
        SystemUtil.gc();
        Thread.yield();
        input = null;
        try {
            input = getClass().getResourceAsStream(path);
            if (input != null) {
                try {
                    // bytesRead counts the bytes copied into logic.levelData, which must be large
                    // enough for the whole file; a read error keeps the bytes read so far.
                    bytesRead = 0;
                    int value;
                    while ((value = input.read()) != -1) {
                        logic.levelData[bytesRead] = (byte) value;
                        bytesRead++;
                    }
                } catch (Exception e) {
                }
            }
            input.close();
            input = null;
        } catch (IOException e) {
        }
    }

    /**
     * Mode 0 reads pack names, mode 1 the four texts and parameter of each level of currentPack,
     * and mode 2 also appends the sprite list of currentPack to the scene.
     */
    final void loadTexts(int mode) {
        SystemUtil.gc();
        Thread.yield();
        input = null;
        // Each byte is decoded with the key byte at keyIndex, so the index is reset here and every
        // byte of the stream must be read in order, even those that are skipped.
        keyIndex = 0;
        try {
            input = getClass().getResourceAsStream("n");
            if (input != null) {
                try {
                    // Layout: a header byte, a pack count, then for each pack a name (length and
                    // bytes), a level count and, per level, its index, four texts (length and
                    // bytes) and one parameter byte.
                    packHeader = (byte) readTextByte();
                    int packCount = readTextByte();
                    if (mode == 0) {
                        packNames = new String[packCount];
                    }
                    for (int pack = 0; pack < packCount; pack++) {
                        if (mode == 0) {
                            packNames[pack] = "";
                        }
                        int nameLength = readTextByte();
                        for (int i = 0; i < nameLength; i++) {
                            if (mode == 0) {
                                packNames[pack] = new StringBuffer().append(packNames[pack]).append((char) readTextByte()).toString();
                            } else {
                                readTextByte();
                            }
                        }
                        int levelCount = readTextByte();
                        for (int i = 0; i < levelCount; i++) {
                            // The level index picks a slot in levelTexts and levelParams, which
                            // have five slots, so it must be 0 to 4.
                            int level = readTextByte();
                            boolean selected = mode == 1 && pack == currentPack;
                            for (int lang = 0; lang < 4; lang++) {
                                if (selected) {
                                    levelTexts[lang][level] = "";
                                }
                                int length = readTextByte();
                                for (int c = 0; c < length; c++) {
                                    if (selected) {
                                        levelTexts[lang][level] = new StringBuffer().append(levelTexts[lang][level]).append((char) readTextByte()).toString();
                                    } else {
                                        readTextByte();
                                    }
                                }
                            }
                            if (selected) {
                                levelParams[level] = (byte) readTextByte();
                            } else {
                                readTextByte();
                            }
                        }
                    }
                    // The sprite lists follow all packs; each has a big-endian 16-bit count, so
                    // the bytes 1 and 4 give 260 ids.
                    if (mode == 2) {
                        for (int pack = 0; pack < packCount; pack++) {
                            boolean selected = pack == currentPack;
                            int count = (readTextByte() << 8) + readTextByte();
                            for (int i = 0; i < count; i++) {
                                if (selected) {
                                    int id = readTextByte();
                                    // Each id is looked up in resource entries 139 and 140 and
                                    // written after the sprites the scene already has, whose count
                                    // is scene.slots[1][221].
                                    scene.spriteIds[1][i + scene.slots[1][221]] = resourceData[resourceOffsets[139] + id];
                                    scene.spriteAttrs[1][i + scene.slots[1][221]] = resourceData[resourceOffsets[140] + id];
                                } else {
                                    readTextByte();
                                }
                            }
                            // Only the selected pack's count is added, and reading stops there
                            // because later packs are not needed.
                            if (selected) {
                                scene.slots[1][221] += count;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any error while reading the texts opens portal.fallbackUrl and shuts the
                    // application down.
                    midlet.platformRequest(portal.fallbackUrl);
                    stop();
                }
            }
            input.close();
            input = null;
        } catch (Exception e) {
            try {
                midlet.platformRequest(portal.fallbackUrl);
            } catch (Exception e1) {
            }
            stop();
        }
    }

    /**
     * The key index wraps after the last key byte, so the key repeats every eight bytes; the
     * result is masked to 0..255, and on an IOException 0 is returned without moving the key
     * index.
     */
    private int readTextByte() {
        int value = 0;
        try {
            value = input.read() ^ textKey[keyIndex];
            keyIndex = (keyIndex + 1) % textKey.length;
        } catch (IOException e) {
        }
        return value & 0xff;
    }

    /**
     * The info text is read raw, one char per byte with no key applied, and is appended one char
     * at a time until end of stream.
     */
    private void loadInfoText() {
        SystemUtil.gc();
        Thread.yield();
        input = null;
        keyIndex = 0;
        try {
            input = getClass().getResourceAsStream("f");
            if (input != null) {
                try {
                    infoText = "";
                    int value;
                    while ((value = input.read()) != -1) {
                        infoText = new StringBuffer().append(infoText).append((char) (value & 0xff)).toString();
                    }
                } catch (Exception e) {
                }
            }
            input.close();
            input = null;
        } catch (Exception e) {
        }
    }

    /**
     * Same rotating key scheme as readTextByte but with appListKey, and the result is not masked
     * to 0..255.
     */
    private int readAppByte() {
        int value = 0;
        try {
            value = input.read() ^ appListKey[keyIndex];
            keyIndex = (keyIndex + 1) % appListKey.length;
        } catch (IOException e) {
        }
        return value;
    }

    /**
     * The links between logic, world, scene and controller are set before anything below calls
     * into them.
     */
    private void initComponents() {
        logic.world = world;
        logic.scene = scene;
        world.logic = logic;
        logic.controller = controller;
        SystemUtil.gc();
        Thread.yield();
        input = null;
        keyIndex = 0;
        try {
            input = getClass().getResourceAsStream("u");
            if (input != null) {
                try {
                    // The "u" list is a count byte followed by names, each a length byte and that
                    // many chars.
                    int count = readAppByte();
                    portal.appNames = new String[count];
                    for (int i = 0; i < portal.appNames.length; i++) {
                        int length = readAppByte();
                        portal.appNames[i] = "";
                        for (int j = 0; j < length; j++) {
                            portal.appNames[i] = new StringBuffer().append(portal.appNames[i]).append((char) readAppByte()).toString();
                        }
                    }
                } catch (Exception e) {
                }
            }
            input.close();
            input = null;
        } catch (Exception e) {
        }
        loadInfoText();
        portal.init();
        controller.logic = logic;
        logic.session = session;
        // The session is given the same array as logic.levelData, so both see bytes that loadLevel
        // writes.
        session.buffer = logic.levelData;
        portal.version = portal.midlet.getAppProperty("MIDlet-Version");
        // The digits are taken from fixed positions 0, 2 and 4 to 5 of the MIDlet-Version value:
        // "1.2.03" gives "1" + "2" + "03" = 1203; a value shorter than six chars throws.
        versionNumber = Integer.parseInt(new StringBuffer().append(portal.version.substring(0, 1)).append(portal.version.substring(2, 3))
                .append(portal.version.substring(4, 6)).toString());
        versionString = portal.version;
        // Sets bit 3 (value 8) of the first byte of resource entry 90.
        resourceData[resourceOffsets[90]] |= 8;
        for (int i = 0; i < 3; i++) {
            scene.initLayer(i);
        }
    }

    public final void run() {
        try {
            // Must happen before any call to loadTexts, which decodes with textKey.
            for (int i = 0; i < textKey.length; i++) {
                textKey[i] ^= (byte) "6290".charAt(i % 4);
            }
            buffers[1] = Image.createImage(270, 340);
            bufferGraphics[1] = buffers[1].getGraphics();
            // Logos /l0 to /l2 are each drawn centred on a full background; logo 0 makes this
            // canvas current whether it loaded or not, and a missing logo is simply skipped
            // without delay.
            for (byte logo = 0; logo < 3; logo++) {
                boolean shown = true;
                try {
                    bufferGraphics[1].setColor(logo != 1 ? 0xffffff : 0x103c);
                    bufferGraphics[1].fillRect(0, 0, 270, 340);
                    // The logo is centred in the 270x340 buffer.
                    bufferGraphics[1].drawImage(Image.createImage(new StringBuffer("/l").append(logo).toString()), 135, 170, Graphics.HCENTER | Graphics.VCENTER);
                } catch (IOException e) {
                    shown = false;
                }
                if (logo == 0) {
                    midlet.display.setCurrent(this);
                } else if (shown) {
                    repaint();
                }
                if (shown) {
                    // Logos 0 and 1 stay for 2000 ms, logo 2 for 50 ms.
                    delay(logo == 0 ? 2000L : logo == 1 ? 2000 : 50);
                }
            }
            drawProgress(5);
            loadImages();
            SystemUtil.gc();
            delay(10L);
            loadAnimations();
            SystemUtil.gc();
            delay(10L);
            loadMapLayouts();
            buffers[0] = Image.createImage(270, 340);
            bufferGraphics[0] = buffers[0].getGraphics();
            collisionMap = new byte[128][128];
            rowData = new byte[90];
            rowLayers = new byte[7][90];
            // The layer cache is only allocated for memory profiles 0 and 1; memoryProfile is 0
            // from the constructor.
            if (memoryProfile < 2) {
                layerCache = new int[2][2][4][128];
            }
            // The resource tables must be in place before initComponents and loadTexts, which
            // index resourceData through resourceOffsets.
            loadResourceTables();
            drawProgress(50);
            logic = new GameLogic(this);
            drawProgress(60);
            world = new GameWorld(this);
            drawProgress(70);
            scene = new Scene(this);
            drawProgress(80);
            controller = new Controller();
            drawProgress(90);
            portal = new PortalManager(midlet, this);
            drawProgress(95);
            // Music stays off until enableAudio raises soundVolume to 2.
            soundVolume = 0;
            try {
                SystemUtil.gc();
                Thread.yield();
                soundLengths = new short[]{10550, 7710, 8424};
                soundOffsets = new short[]{0, 10550, 18260};
                soundData = new byte[26684];
                InputStream stream = getClass().getResourceAsStream("/s0");
                // All three clips come from "/s0" in one read of 26684 bytes; any error leaves
                // soundData partly filled or empty and loading goes on.
                stream.read(soundData, 0, 26684);
                stream.close();
            } catch (Exception e) {
            }
            session = new Session(this);
            drawProgress(100);
            // The component wiring needs every object built above, so it runs last, before the
            // logic loads its resources and sets its first state.
            initComponents();
            logic.loadResources();
            logic.initState();
            initialized = true;
            running = true;
            bootState = 0;
            // Sets light 0 to level 75 through DeviceControl.setLights.
            DeviceControl.setLights(0, 75);
            while (running) {
                long now = SystemUtil.currentTimeMillis();
                if (loadStartTime + 1000L < now && phase == 1 && session.state == 2) {
                    logic.switchState((byte) 71);
                }
                // A new frame only starts when no load stage ran in the last pass;
                // handleInterruption may block here while the application is hidden.
                if (!stepTaken && loadStep == 0) {
                    frameStart = now;
                    handleInterruption();
                    viewX = world.scrollX;
                    viewY = world.scrollY;
                }
                try {
                    // Queued actions run only while the session is idle (state -1).
                    if (session.state == -1 && pendingAction != -1) {
                        // A negative session counter resets the session, returns to the menu with
                        // screen 74 and drops the action and any load in progress.
                        if (session.counter < 0) {
                            session.counter = 0;
                            session.reset();
                            phase = 0;
                            logic.openScreen(74, true);
                            pendingAction = -1;
                            aborted = true;
                            loadStep = 0;
                            lastKey = -1;
                        }
                        switch (pendingAction) {
                            // Cases 0, 9 and 10 put the session into state 2 and queue a follow-up
                            // (8, 11 and 1), which runs once the session is back at -1.
                            case 0:
                                logic.session.state = 2;
                                logic.canvas.pendingAction = 8;
                                break;
                            case 1:
                                logic.retryAction();
                                break;
                            case 2:
                                logic.canvas.aborted = false;
                                if (logic.screen != 71) {
                                    logic.openScreen(9, true);
                                } else {
                                    logic.canvas.loadRequested = true;
                                }
                                pendingAction = -1;
                                break;
                            case 3:
                                logic.closeAction();
                                pendingAction = -1;
                                break;
                            case 5:
                                if (logic.tryFinish()) {
                                    pendingAction = -1;
                                }
                                break;
                            case 6:
                                if (logic.session.ready) {
                                    logic.canvas.selectedLevel = logic.choice;
                                    logic.confirmAction();
                                } else {
                                    logic.openScreen(68, true);
                                    logic.canvas.pendingAction = -1;
                                }
                                break;
                            // Action 7 resets the session on screen 73; otherwise it queues action
                            // 3, which closes once the session is idle again.
                            case 7:
                                if (logic.screen == 73) {
                                    logic.session.reset();
                                    logic.canvas.pendingAction = -1;
                                } else {
                                    logic.session.state = 2;
                                    logic.canvas.pendingAction = 3;
                                }
                                break;
                            case 8:
                                logic.cancelAction();
                                break;
                            case 9:
                                logic.session.state = 2;
                                logic.canvas.pendingAction = 11;
                                break;
                            case 10:
                                logic.session.state = 2;
                                logic.canvas.pendingAction = 1;
                                break;
                            case 11:
                                logic.confirmAction();
                                break;
                            default:
                                break;
                        }
                    }
                    stepTaken = false;
                    // Level loading runs only when requested, after the countdown has gone
                    // negative, when not aborted, and when the logic is not busy or the session is
                    // idle.
                    if (loadRequested && loadCountdown < 0 && !aborted && (!logic.busy || session.state == -1)) {
                        // With a nonzero loadOrder the level is begun first and prepared in the
                        // next pass; with loadOrder 0 it is prepared first and begun in the next
                        // pass; each stage takes one whole pass.
                        if (session.state == -1 && loadCountdown < 0 && loadStep == 0 && loadOrder != 0) {
                            logic.beginLevel();
                            loadStep = 1;
                            stepTaken = true;
                            loadStartTime = SystemUtil.currentTimeMillis();
                        }
                        // Logic updates still run during loading, before the first stage for
                        // loadOrder 0 and before the second stage otherwise.
                        if (session.state == -1 && !stepTaken && (loadCountdown >= 0 || loadStep == 0 && loadOrder == 0 || loadStep == 1 && loadOrder != 0)) {
                            logic.update();
                        }
                        if (session.state == -1 && loadCountdown < 0 && !stepTaken) {
                            if (loadOrder == 0) {
                                if (loadStep == 0) {
                                    logic.prepareLevel();
                                    loadStep = 1;
                                    stepTaken = true;
                                } else if (loadStep == 1) {
                                    logic.beginLevel();
                                    loadStep = 2;
                                    stepTaken = true;
                                    loadStartTime = SystemUtil.currentTimeMillis();
                                    renderFrame();
                                }
                            } else if (loadStep == 1) {
                                logic.prepareLevel();
                                loadStep = 2;
                                stepTaken = true;
                                renderFrame();
                            }
                        }
                    } else {
                        boolean wasMenu = phase == 0;
                        logic.update();
                        // skip the frame in which the game was just entered from the menu
                        if (!(wasMenu && phase != 0 && menuDelay == 0)) {
                            renderFrame();
                        }
                    }
                } catch (Exception e) {
                }
                // A load that has finished, while in the menu on screen 71 with startReady set,
                // switches to phase 1 and starts a fade at step 4.
                if (session.state == -1 && !stepTaken && loadCountdown < 0 && loadStep == 2 && phase == 0 && logic.screen == 71 && startReady) {
                    phase = 1;
                    logic.fadeStep = 4;
                    if (logic.pendingScreen >= 0) {
                        logic.screen = -1;
                        // Screen 139 also unlocks and selects the default item; screens 139 and
                        // 137 set bonusReady.
                        if (logic.pendingScreen == 139) {
                            logic.unlocked = true;
                            logic.selectedItem = logic.defaultItem;
                        }
                        logic.previousScreen = logic.startScreen;
                        if (logic.pendingScreen == 139 || logic.pendingScreen == 137) {
                            logic.bonusReady = true;
                        }
                    }
                }
                // The world ticks when no load is running or after its last stage; phase 2 ticks
                // only once the countdown is negative, and loadStep goes back to 0, so stage 2
                // lasts one pass.
                if (!loadRequested || aborted || session.state == -1 && !stepTaken && (loadCountdown >= 0 || loadStep == 2)) {
                    try {
                        switch (phase) {
                            case 1:
                                world.tick();
                                break;
                            case 2:
                                if (loadCountdown < 0) {
                                    world.tick();
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                    loadStep = 0;
                }
                // The frame is shown and timed only when no load stage ran in this pass.
                if (!stepTaken && (loadStep == 0 || logic.busy && session.state != -1)) {
                    requestRepaint(true);
                    frameEnd = SystemUtil.currentTimeMillis();
                }
                if (!stepTaken && (loadStep == 0 || logic.busy && session.state != -1)) {
                    // With effects on during play each 100 ms frame is shown twice: the logic
                    // frame, then a world frame drawn while the previous repaint is still pending,
                    // each padded to 50 ms.
                    if (effectsEnabled && phase == 1) {
                        delay(50L - (frameEnd - frameStart));
                        frameStart = SystemUtil.currentTimeMillis();
                        logic.render(true);
                        requestRepaint(false);
                        world.draw(false);
                        world.drawHud();
                        while (repaintPending) {
                            Thread.yield();
                        }
                        frameEnd = SystemUtil.currentTimeMillis();
                        delay(50L - (frameEnd - frameStart));
                        continue;
                    }
                    // Otherwise one frame per 100 ms: a frame that took 30 ms sleeps 70 ms.
                    delay(100L - (frameEnd - frameStart));
                    continue;
                }
                // In a pass that did a load stage the loop only sleeps 1 ms and goes straight to
                // the next stage.
                delay(1L);
            }
        } catch (Exception e) {
        }
    }

    private void renderFrame() {
        // Display mode 2 turns screen shake off for good, as nothing here sets effectsEnabled back
        // to true.
        if (logic.displayMode == 2) {
            effectsEnabled = false;
        }
        switch (phase) {
            case 0:
                // The menu background in buffer 0 is redrawn only when a fade step is pending, and
                // fadeStep is then set to -1 so this happens once.
                if (logic.fadeStep != -1) {
                    logic.bufferIndex = 0;
                    // Tests bit (screen & 7) of byte flagOffsets[87] + (screen >> 3); for screen
                    // 10 that is bit 2 of the second byte, and a clear bit shows text 2152 instead
                    // of the rendered screen.
                    if ((logic.flags[logic.flagOffsets[87] + (logic.screen >> 3)] & 1 << (logic.screen & 7)) == 0
                            && (logic.screen != 2 || logic.selectedItem < 138)) {
                        logic.drawText(2152, 0, 0);
                        logic.hintShown = true;
                    } else {
                        logic.render(false);
                        logic.hintShown = false;
                    }
                    logic.fadeStep = -1;
                }
                logic.bufferIndex = 1;
                // Each menu frame starts from a copy of the background, so overlays drawn below
                // never build up across frames.
                logic.graphics[logic.bufferIndex].drawImage(logic.canvas.buffers[0], 0, 0, 0);
                if (logic.overlayImage >= 0) {
                    logic.drawAnimation(logic.overlayImage, 120, 160, logic.overlayFrame, -1);
                } else if (logic.screen == 12 || logic.screen == 9) {
                    logic.drawSprite(141, 120, 160, 1, 0);
                } else if (logic.screen == 46 || logic.screen == 84 || logic.screen == 87) {
                    logic.drawSprite(138, 120, 160, 1, 0);
                } else if (logic.screen == 62) {
                    logic.drawSprite(142, 120, 160, 1, 0);
                } else if (logic.screen == 18) {
                    logic.drawSprite(140, 120, 160, 1, 0);
                } else if (logic.screen == 8) {
                    logic.drawSprite(143, 120, 160, 1, 0);
                } else if ((logic.flags[logic.flagOffsets[89] + (logic.screen >> 3)] & 1 << (logic.screen & 7)) == 0) {
                    logic.unlocked = false;
                    logic.drawSprite(139, 120, 160, 1, 0);
                    // The text id grows by one every 10 points of progress above 40: progress 75
                    // gives 1890 + 3 = 1893, and progress 30 gives (30 - 40) / 10 = -1, raised to
                    // 0, so 1890.
                    logic.drawText(1890 + Math.max((logic.progress - 40) / 10, 0), 30, logic.textTop + 6 * logic.lineCount + 3 - 2 - 60);
                } else {
                    logic.unlocked = true;
                    logic.drawSprite(139, 120, 160, 1, 0);
                }
                // Sprite 144 is drawn last at (0, 320), over every menu screen.
                logic.drawSprite(144, 0, 320, 1, 0);
                return;
            case 1:
                logic.render(true);
                return;
            case 2:
                logic.renderPaused();
                break;
            default:
                break;
        }
    }

    /**
     * With wait set the game thread spins until paint has run; without it the caller must wait on
     * repaintPending itself, as run does.
     */
    private void requestRepaint(boolean wait) {
        repaintPending = true;
        repaint();
        if (wait) {
            while (repaintPending) {
                Thread.yield();
            }
        }
    }

    /**
     * The buffer is drawn at (-15, -10), so screen point (0, 0) shows buffer point (15, 10); the
     * shake offsets are applied only with effects on and reset each paint, so a shake lasts one
     * frame.
     */
    protected final void paint(Graphics graphics) {
        if (effectsEnabled) {
            graphics.drawImage(buffers[1], -15 + shakeX, -10 + shakeY, 0);
        } else {
            graphics.drawImage(buffers[1], -15, -10, 0);
        }
        shakeY = 0;
        shakeX = 0;
        // Cleared last, so a waiting game thread only goes on after the buffer has been copied.
        repaintPending = false;
    }

    protected final void keyPressed(int keyCode) {
        byte previousKey = lastKey;
        lastKey = mapKey(keyCode);
        // In play, keys 5, 1, 3, 7 and 9 set actionInput to 3 on a fresh press and to 4 if an
        // action was already pending.
        if ((lastKey == 5 || lastKey == 1 || lastKey == 3 || lastKey == 7 || lastKey == 9) && phase == 1) {
            if (actionInput == 0) {
                actionInput = 3;
            } else {
                actionInput = 4;
            }
        }
        // An unmapped key keeps the previous lastKey, so stray keys neither cancel nor replace the
        // current key.
        if (lastKey != -1) {
            keyIsUp = false;
            keyHeldFrames = 0;
        } else {
            lastKey = previousKey;
        }
        SystemUtil.currentTimeMillis();
    }

    protected final void keyReleased(int keyCode) {
        // A release only counts when it is for the key in lastKey.
        if (lastKey != mapKey(keyCode)) {
            return;
        }
        keyIsUp = true;
        // 0xeaa has bits 1, 3, 5, 7, 9, 10 and 11 set; those keys stay in lastKey after release,
        // while keys 0, 2, 4, 6 and 8 are cleared once keyHeldFrames is positive.
        if (keyHeldFrames > 0 && lastKey != -1 && (0xeaa & 1 << lastKey) == 0) {
            lastKey = -1;
        }
    }

    private byte mapKey(int keyCode) {
        int key = -1;
        // Soft-key codes match with either sign: the left soft key and star give 10, the right
        // soft key and pound give 11.
        if (keyCode != leftSoftKey && keyCode != -leftSoftKey && keyCode != Canvas.KEY_STAR) {
            if (keyCode != rightSoftKey && keyCode != -rightSoftKey && keyCode != Canvas.KEY_POUND) {
                switch (keyCode) {
                    case Canvas.KEY_NUM0:
                        key = 0;
                        break;
                    case Canvas.KEY_NUM1:
                        key = 1;
                        break;
                    case Canvas.KEY_NUM3:
                        key = 3;
                        break;
                    case Canvas.KEY_NUM7:
                        key = 7;
                        break;
                    case Canvas.KEY_NUM9:
                        key = 9;
                        break;
                    default:
                        break;
                }
                if (key != -1) {
                    return (byte) key;
                }
                // Game actions are checked together with the matching digit, FIRE before the
                // directions: 5 fire, 2 up, 8 down, 4 left, 6 right; anything else gives -1.
                int action = getGameAction(keyCode);
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    key = 5;
                } else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                    key = 2;
                } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                    key = 8;
                } else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                    key = 4;
                } else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                    key = 6;
                }
            } else {
                key = 11;
            }
        } else {
            key = 10;
        }
        return (byte) key;
    }

    /**
     * A zero or negative time, such as a frame that overran its budget, still sleeps 1 ms, and an
     * interrupt ends the sleep early.
     */
    static void delay(long millis) {
        if (millis <= 0L) {
            millis = 1L;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Odd entries hold the alpha channel of the preceding image.
    private void loadImages() {
        // Entries are read until count << 1 (84) entries or a first size byte of 255; even index i
        // goes to image i >> 1.
        byte count = imageCounts[0];
        images = new Image[1][count];
        int[] pixels = new int[17415];
        byte[] alpha = new byte[17415];
        byte[] data = new byte[33000];
        int index = 0;
        for (int file = 0; file <= 0; file++) {
            new StringBuffer("Load images /i\tIMG_COUNT:").append(count);
            try {
                DataInputStream stream = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer("/i").append(file).toString()));
                int first;
                for (int n = 0; n < count << 1 && (first = stream.readByte() & 0xff) != 255; n++) {
                    int size;
                    // Each entry size is 24-bit big-endian: the bytes 0, 1, 0 give 256, and an
                    // entry of size 0 is skipped but still counts.
                    if ((size = first << 16 | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff) > 0) {
                        stream.read(data, 0, size);
                    }
                    try {
                        if (size > 0) {
                            if ((index & 1) == 0) {
                                images[0][index >> 1] = Image.createImage(data, 0, size);
                            } else {
                                Image image = Image.createImage(data, 0, size);
                                int width = images[0][index >> 1].getWidth();
                                int height = images[0][index >> 1].getHeight();
                                // The low byte of each alpha-image pixel becomes the top byte of
                                // the matching colour pixel; width * height must fit the
                                // 17415-entry buffers.
                                image.getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int p = 0; p < width * height; p++) {
                                    alpha[p] = (byte) pixels[p];
                                }
                                images[0][index >> 1].getRGB(pixels, 0, width, 0, 0, width, height);
                                for (int p = 0; p < width * height; p++) {
                                    pixels[p] = alpha[p] << 24 | pixels[p] & 0xffffff;
                                }
                                // The old image is dropped and memory collected before the RGB
                                // copy is built, so both do not stay in memory at once.
                                images[0][index >> 1] = null;
                                SystemUtil.gc();
                                delay(10L);
                                images[0][index >> 1] = Image.createRGBImage(pixels, width, height, true);
                            }
                        }
                    } catch (Exception e) {
                    }
                    SystemUtil.gc();
                    delay(10L);
                    Thread.yield();
                    index++;
                }
                stream.close();
                SystemUtil.gc();
            } catch (Exception e) {
            }
        }
    }

    /**
     * "/d0" holds 26 byte arrays then 18 short arrays, each after a big-endian 16-bit length; a
     * read error leaves the rest null.
     */
    private void loadAnimations() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d0"));
            animFrames = new byte[26][];
            animSequences = new short[18][];
            for (int i = 0; i < 26; i++) {
                short length = stream.readShort();
                animFrames[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    animFrames[i][j] = stream.readByte();
                }
            }
            for (int i = 0; i < 18; i++) {
                short length = stream.readShort();
                animSequences[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    animSequences[i][j] = stream.readShort();
                }
            }
            stream.close();
            SystemUtil.gc();
        } catch (Exception e) {
        }
    }

    /**
     * "/ml" starts with a layout count byte; each layout is a length-prefixed list of shorts
     * followed by exactly 30 parameter shorts.
     */
    private void loadMapLayouts() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/ml"));
            byte count = stream.readByte();
            mapLayouts = new short[count][];
            mapParams = new short[count][30];
            for (int i = 0; i < count; i++) {
                short length = stream.readShort();
                mapLayouts[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    mapLayouts[i][j] = stream.readShort();
                }
                for (int j = 0; j < 30; j++) {
                    mapParams[i][j] = stream.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hiding the canvas counts as an interruption, so the loop waits in handleInterruption until
     * showNotify.
     */
    public final void hideNotify() {
        suspend();
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * The music is stopped once per interruption: soundStopped stays set until handleInterruption
     * clears it, and nothing is stopped before the game has finished loading.
     */
    public final void suspend() {
        hidden = true;
        interrupted = true;
        if (initialized && !soundStopped) {
            stopMusic();
        }
        soundStopped = true;
    }

    public final void resetMIDlet() {
        hidden = false;
    }

    /**
     * Volume 2 is the only value that makes handleInterruption restart music after an
     * interruption.
     */
    final void enableAudio() {
        soundVolume = 2;
        updateMusic();
    }

    private void updateMusic() {
        // In the menu, or for tracks 0 and 1, the track is the parity of five low bits: musicTrack
        // 0, screen 3, previous screen 2, stage 1, area 0 give 0 ^ 1 ^ 0 ^ 1 ^ 0 = 0.
        if (musicTrack < 2 || phase == 0) {
            musicTrack = (byte) (musicTrack & 1 ^ logic.screen & 1 ^ logic.previousScreen & 1 ^ logic.stage & 1 ^ logic.area & 1);
        }
        // The player is rebuilt when there is none, when it is unrealized or when the track
        // changed; otherwise the running player is kept and only its volume is set.
        if (soundPlayer == null || soundPlayer.getState() <= Player.UNREALIZED || musicTrack != playingTrack) {
            playingTrack = musicTrack;
            stopMusic();
            new StringBuffer("/s").append(musicTrack);
            soundPlayer = new SoundPlayer("audio/midi");
        }
        SoundPlayer music = soundPlayer;
        byte volume = soundVolume;
        try {
            // Without a player there is nothing to play, so the call returns without error.
            if (music.player == null) {
                return;
            }
            music.volumeControl = (VolumeControl) music.player.getControl("VolumeControl");
            if (volume == 0) {
                music.stop();
                return;
            }
            // soundVolume 2 gives level 40; volume 0 stops playback instead. start is skipped when
            // the player is already STARTED.
            music.volumeControl.setLevel(volume * 20);
            if (music.player.getState() != Player.STARTED) {
                music.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the player before closing it.
     */
    final void stopMusic() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            SoundPlayer music = soundPlayer;
            // A CLOSED player is not closed again. The reference is dropped so the next
            // updateMusic builds a new player.
            if (music.player != null && music.player.getState() != Player.CLOSED) {
                music.player.close();
            }
            soundPlayer = null;
        }
    }

    // Waits while the application is hidden and restarts the music afterwards.
    private void handleInterruption() {
        // Runs at the start of each frame; the short sleep gives other threads time even when
        // nothing is interrupted.
        delay(10L);
        if (interrupted) {
            // The logic moves to state 1 before the wait, so the game is already paused when the
            // application is shown again.
            logic.switchState((byte) 1);
        }
        if (interrupted) {
            while (hidden) {
                Thread.yield();
                delay(10L);
            }
        }
        interrupted = false;
        soundStopped = false;
        // Music restarts only if audio was turned on and the player is missing or not playing.
        if (soundVolume == 2 && (soundPlayer == null || soundPlayer != null && soundPlayer.getState() != Player.STARTED)) {
            updateMusic();
        }
    }

    /**
     * Touch input is ignored; all input comes through the key handlers.
     */
    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
