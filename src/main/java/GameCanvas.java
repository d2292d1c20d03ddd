/*
 * Runs a full-screen game on its own thread. run() sets up offscreen images, shows splash screens,
 * loads resources behind a progress bar, builds and links the game objects, and then loops until
 * quit() clears running. Each loop pass does the following in order: honour a pending pause,
 * dispatch any queued nextAction, update the panel and draw for the current gamePhase, tick the
 * Board engine, and pace the frame. paint() only copies frames[1] to the screen, and
 * requestRepaint() and paint() hand off through the repaintPending flag. Key events become small
 * codes in lastKeyCode. The stage field records how far a pass got, so error captions can name
 * where an exception was thrown.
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
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable {
    byte[][] buffers = new byte[2][50000];
    int[] bufferLengths = new int[2];
    boolean[] bufferReady = new boolean[2];
    /**
     * Holds 4-byte records that run() appends after a link reset; saveLength is the count of bytes
     * used so far.
     */
    byte[] saveBuffer = new byte[40000];
    int saveLength;
    /**
     * When true, the first exception caught in run() or updateEngine() produces an error caption,
     * and the flag then clears itself, so only one error is ever reported.
     */
    boolean reportErrors;
    /**
     * Progress marker that the loop sets before and after each major call. For example, 100000
     * means the normal-branch panel.update() started, and 199999 means it returned.
     */
    int stage;
    /**
     * Loop condition for run(); quit() clears it, and the loop ends at the start of its next pass.
     */
    private boolean running = false;
    int signature = 23154512;
    byte menuIndex = 0;
    byte menuSelection = 0;
    byte menuPage = 0;
    byte hashCounter;
    boolean pausedFlag = false;
    boolean cheatEnabled = false;
    private long lastFrameTime = 0L;
    private long lastRenderTime = 0L;
    short[][] shotHeads = new short[13][8];
    /**
     * Soft-key codes; mapKeyCode accepts either sign of each value, because devices differ in how
     * they report these keys.
     */
    private int softKeyLeft = -6;
    private int softKeyRight = -7;
    int shakeX = 0;
    int shakeY = 0;
    /**
     * frames[1] is the 206x240 screen image that paint() shows, frames[0] is a second image of the
     * same size, and frames[2] is 41x41. Each has its Graphics at the same index of
     * offscreenGraphics.
     */
    Image[] frames = new Image[3];
    Graphics[] offscreenGraphics = new Graphics[3];
    byte gameSpeed = 2;
    byte volumeLevel = 0;
    /**
     * Static, so the value outlives one canvas; the constructor resets it together with
     * lastMusicTrack.
     */
    static byte musicTrack = 0;
    private static byte lastMusicTrack = 0;
    boolean shakeEnabled = true;
    boolean fullRedraw = true;
    boolean soundEnabled = true;
    boolean muted = true;
    boolean waitingInput = true;
    boolean paused = true;
    boolean fastMode = true;
    byte graphicsQuality = 0;
    byte[] sessionSlots = new byte[2];
    byte[] tileData;
    short[] tileOffsets;
    short[] tileTable;
    short[] tileGroupOffsets;
    byte[][] collisionMap = new byte[128][128];
    short[][] cellMap = new short[128][128];
    /**
     * Created only when graphicsQuality is below 2, as [player][plane][row][column].
     */
    int[][][][] fogPlanes;
    /**
     * Used in place of fogPlanes when graphicsQuality is 2.
     */
    int[][] sightPlane = new int[4][128];
    byte[][] unitGroups = new byte[5][51];
    byte[][] cellEffectHeads;
    byte[] cellEffectNext;
    byte[][] cellEffects;
    byte viewX = 0;
    byte viewY = 0;
    byte[] unitTable = new byte[7272];
    byte[][] itemNameTable = new byte[7][50];
    byte[][] enemyTable = new byte[13][9];
    byte spawnCount = 0;
    short[][] statusValues = new short[2][11];
    byte gamePhase = 0;
    byte[][] skillTable = new byte[5][19];
    byte[][] questTable = new byte[3][25];
    private int loadIndex = 0;
    byte playerSlot = 1;
    byte linkRole = 0;
    int aiSide;
    int score = 0;
    String versionString = "";
    int sessionId = 0;
    int tickCount;
    byte activeIndex = 0;
    byte versionCode = 0;
    /**
     * Filled by loadStringTables mode 0, one name per entry of resource "n".
     */
    String[] stringTable;
    /**
     * Filled by loadStringTables mode 1, indexed by four variants and then by a sub-entry index
     * below 5.
     */
    String[][] localizedStrings = new String[4][5];
    byte[] statusFlags = new byte[5];
    /**
     * Current key as returned by mapKeyCode, or -1 for none.
     */
    byte lastKeyCode = -1;
    boolean keyWasReleased = true;
    /**
     * Reset to 0 on each mapped key press; keyReleased only clears a key when this is positive.
     */
    int holdTicks = 0;
    /**
     * Set to 3 on the first of keys 1, 3, 5, 7 or 9 in phase 1, and to 4 on any later one while it
     * is still non-zero.
     */
    byte keyActionPending = 0;
    Image[][] sprites;
    short[][] tileSetSprites;
    short[][] tileSetRanges;
    byte[][] spriteBytes;
    short[][] spriteShorts;
    AppHost host;
    /**
     * Five loading-bar layers, drawn in order by drawLoadingBar. Each layer uses the colour, x
     * offset, y offset, width and height at the same index. The widths at indexes 2 to 4 are
     * overwritten with the current progress.
     */
    private int[] barColors = new int[]{0, 5251341, 16704820, 16033043, 12010496};
    private byte[] barOffsetX = new byte[]{0, 1, 1, 1, 1};
    private byte[] barOffsetY = new byte[]{0, 1, 1, 2, 3};
    private byte[] barValues = new byte[]{100, 98, 0, 0, 0};
    private byte[] barHeights = new byte[]{5, 3, 1, 1, 1};
    /**
     * Shared by every loader. readEncryptedByte reads from whatever stream is open here, so it is
     * only meaningful while loadStringTables holds the "n" stream.
     */
    private InputStream resourceStream;
    private boolean repaintPending;
    // placeholder key
    private byte[] xorKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Position in xorKey for the next byte. loadStringTables resets it to 0, so every load decodes
     * from the start of the key.
     */
    private int xorKeyIndex = 0;
    /**
     * Only the first element is read, as the number of images that loadImages expects.
     */
    private byte[] imageHeader = new byte[]{42, 42, 42};
    /**
     * True between hideNotify or pause() and showNotify or resume(); waitForPause spins while it
     * stays true.
     */
    private boolean isHidden = false;
    private boolean pauseRequested = false;
    /**
     * Set once loading is done. pause() only stops music after this point, because no player
     * exists before it.
     */
    private boolean started = false;
    /**
     * Static track tables filled by loadSoundData; each offset is the sum of the lengths before
     * it.
     */
    static short[] trackLengths;
    static short[] trackOffsets;
    static byte[] soundData;
    /**
     * Makes pause() stop the music only once per suspension; waitForPause clears it.
     */
    private boolean suspendedFlag = false;
    /**
     * -1 means no action is queued. Other values are only dispatched by run() while config.state
     * is -1.
     */
    byte nextAction = -1;
    boolean eventHandled;
    Board engine;
    private LevelLoader levelLoader;
    GameScreen panel;
    Launcher launcher;
    ScoreUploader connection;
    private SoundPlayer soundPlayer;
    private GameConfig config;
    /**
     * Step of the current link turn, from 0 through 1 to 2; run() resets it to 0 after the engine
     * has ticked.
     */
    byte linkPhase = 0;
    /**
     * Cleared at the start of each loop dispatch and set again when a link step was done in this
     * pass. While it is set, view updates, repaint and normal pacing are skipped.
     */
    private boolean actionInProgress = false;
    boolean linkGame = false;
    boolean peerResumed = false;
    /**
     * Time of the last link step. With its initial 0, the idle check in run() fires on the first
     * eligible pass.
     */
    private long lastActionTime;
    /**
     * Updated by every key press and by the backlight refresh, so the 5 s backlight timer counts
     * from whichever came last.
     */
    private long lastKeyTime;

    /**
     * Clears the static track state, so that updateMusic in a new instance compares against track
     * 0 rather than a stale value.
     */
    public GameCanvas(AppHost appHost) {
        this.setFullScreenMode(true);
        this.host = appHost;
        musicTrack = 0;
        lastMusicTrack = 0;
    }

    /**
     * Clearing running ends run() at its next loop check, and config.running is cleared as well
     * before the host MIDlet is destroyed.
     */
    public final void quit() {
        this.running = false;
        this.config.running = false;
        this.host.notifyDestroyed();
    }

    /**
     * Draws into frames[1] through offscreenGraphics[1], so run() must create those first. Splash
     * 0 is shown by making this canvas current instead of repainting, which happens even when its
     * image is missing.
     */
    private void showSplashScreens() {
        boolean shown;
        // Splash images "/l0" to "/l2" are centred. They stay up
        // for 2 s, 2 s and 50 ms. A missing image gets no repaint and no wait.
        for (byte splash = 0; splash < 3; splash = (byte)(splash + 1)) {
            shown = true;
            try {
                // Splash 1 gets its own background colour; splashes 0 and 2 use white (16777215).
                this.offscreenGraphics[1].setColor(splash == 1 ? 4156 : 16777215);
                this.offscreenGraphics[1].fillRect(0, 0, 206, 240);
                this.offscreenGraphics[1].drawImage(Image.createImage(new StringBuffer().append("/l").append(splash).toString()), 103, 120, Graphics.HCENTER | Graphics.VCENTER);
            } catch (IOException iOException) {
                shown = false;
            }
            if (splash == 0) {
                this.host.display.setCurrent(this);
            } else if (shown) {
                this.repaint();
            }
            if (!shown) continue;
            GameCanvas.sleep(splash == 0 ? 2000 : (splash == 1 ? 2000 : 50));
        }
    }

    /**
     * Draws all five layers and then waits for the paint to finish. Progress is clamped to 98, so
     * the filled layers never exceed the 98-pixel layer 1. For example, drawLoadingBar(50) draws
     * layers 2 to 4 as 50 pixels wide starting at x=54, while drawLoadingBar(100) draws them 98
     * wide.
     */
    private void drawLoadingBar(int progressPercent) {
        int layers = 5;
        if (progressPercent > 98) {
            progressPercent = 98;
        }
        byte fill = (byte)progressPercent;
        this.barValues[2] = fill;
        this.barValues[3] = fill;
        this.barValues[4] = fill;
        for (int layer = 0; layer < layers; ++layer) {
            this.offscreenGraphics[1].setColor(this.barColors[layer]);
            this.offscreenGraphics[1].fillRect(53 + this.barOffsetX[layer], 212 + this.barOffsetY[layer], this.barValues[layer], this.barHeights[layer]);
        }
        this.requestRepaint(true);
    }

    /**
     * Builds the tile tables from two resources. In "/a", 157 blocks each have a little-endian
     * 16-bit length followed by that many bytes, and tileOffsets holds the running sums. For
     * example, bytes 0x10 0x02 give 16 + 512 = 528. Nine groups follow, each a little-endian count
     * and then that many little-endian shorts stored into tileTable from tileGroupOffsets[group].
     * An IOException returns early and leaves the tables partly filled.
     */
    private void loadResources() {
        System.gc();
        Thread.yield();
        this.tileData = new byte[5700];
        this.tileOffsets = new short[160];
        this.tileTable = new short[1000];
        this.tileGroupOffsets = new short[9];
        this.resourceStream = null;
        try {
            this.resourceStream = this.getClass().getResourceAsStream("/a");
            if (this.resourceStream != null) {
                int block;
                int low;
                this.tileOffsets[0] = 0;
                for (block = 0; block < 157; ++block) {
                    low = this.resourceStream.read() & 255;
                    int high = (this.resourceStream.read() & 255) << 8;
                    int length = high + low;
                    this.tileOffsets[block + 1] = (short)(this.tileOffsets[block] + length);
                    // Zero-length blocks take no space, so the next block starts at the same
                    // offset.
                    if (length <= 0) continue;
                    this.resourceStream.read(this.tileData, this.tileOffsets[block], length);
                }
                for (int group = 0; group < 9; ++group) {
                    low = this.resourceStream.read() & 255;
                    int high = (this.resourceStream.read() & 255) << 8;
                    int count = high + low;
                    // tileGroupOffsets has 9 slots, so the count of the last group is used for
                    // reading but is not turned into a further offset.
                    if (group < 8) {
                        this.tileGroupOffsets[group + 1] = (short)(this.tileGroupOffsets[group] + count);
                    }
                    for (int i = 0; i < count; ++i) {
                        int valueLow = this.resourceStream.read() & 255;
                        int valueHigh = (this.resourceStream.read() & 255) << 8;
                        this.tileTable[this.tileGroupOffsets[group] + i] = (short)(valueHigh + valueLow);
                    }
                }
            }
            this.resourceStream.close();
            this.resourceStream = null;
            // "/d" starts with 4 bytes that are skipped. It then holds blocks 157 to 159 with
            // fixed sizes of 47, 46 and 129. Each offset advances by the size plus 10, leaving 10
            // bytes free after blocks 157 and 158. Block 159 sets no next offset, because
            // tileOffsets ends at index 159.
            this.resourceStream = this.getClass().getResourceAsStream("/d");
            if (this.resourceStream != null) {
                for (int i = 0; i < 4; ++i) {
                    this.resourceStream.read();
                }
                int size = 47;
                for (int block = 157; block < 160; ++block) {
                    size = 47;
                    switch (block) {
                        case 158: {
                            size = 46;
                            break;
                        }
                        case 159: {
                            size = 129;
                            break;
                        }
                    }
                    if (block < 159) {
                        this.tileOffsets[block + 1] = (short)(this.tileOffsets[block] + size + 10);
                    }
                    this.resourceStream.read(this.tileData, this.tileOffsets[block], size);
                }
            }
            this.resourceStream.close();
            this.resourceStream = null;
        } catch (IOException iOException) {
            return;
        }
    }

    /**
     * Copies a whole resource into panel.saveBuffer one byte at a time, so panel must exist.
     * loadIndex ends as the number of bytes copied. An exception inside the read loop, such as
     * running past the buffer, stops the copy quietly and leaves loadIndex at the count reached.
     */
    final void loadResourceBytes(String resourcePath) {
        System.gc();
        Thread.yield();
        this.resourceStream = null;
        try {
            this.resourceStream = this.getClass().getResourceAsStream(resourcePath);
            if (this.resourceStream != null) {
                try {
                    this.loadIndex = 0;
                    int value = 0;
                    while (true) {
                        if ((value = this.resourceStream.read()) == -1) break;
                        this.panel.saveBuffer[this.loadIndex] = (byte)value;
                        ++this.loadIndex;
                    }
                } catch (Exception exception) {
                    // empty catch block
                }
            }
            this.resourceStream.close();
            this.resourceStream = null;
        } catch (IOException iOException) {
            return;
        }
    }

    /**
     * Reads resource "n" through readEncryptedByte. The layout is a version byte and an entry
     * count; each entry then has a length-prefixed name and a count of sub-entries, where each
     * sub-entry is an index, four length-prefixed strings and a flag byte. Mode 0 keeps the names,
     * mode 1 keeps the sub-entries of entry activeIndex only, and mode 2 additionally reads a
     * patch section after the entries. Bytes that are not kept are still read through
     * readEncryptedByte, so the key position stays in step with the data.
     */
    final void loadStringTables(int loadMode) {
        System.gc();
        Thread.yield();
        this.resourceStream = null;
        this.xorKeyIndex = 0;
        try {
            // Without a leading slash the name is resolved relative to this class's package. This
            // class declares none, so the lookup is at the resource root.
            this.resourceStream = this.getClass().getResourceAsStream("n");
            if (this.resourceStream != null) {
                try {
                    int n2;
                    boolean bl;
                    this.versionCode = (byte)this.readEncryptedByte();
                    int n3 = this.readEncryptedByte();
                    if (loadMode == 0) {
                        this.stringTable = new String[n3];
                    }
                    for (n2 = 0; n2 < n3; ++n2) {
                        int n4;
                        int n5;
                        if (loadMode == 0) {
                            this.stringTable[n2] = "";
                        }
                        n5 = this.readEncryptedByte();
                        for (n4 = 0; n4 < n5; ++n4) {
                            if (loadMode == 0) {
                                String[] arrstring = this.stringTable;
                                int n6 = n2;
                                // Each decoded byte becomes one char, so the strings carry
                                // single-byte character codes only.
                                arrstring[n6] = new StringBuffer().append(arrstring[n6]).append((char)this.readEncryptedByte()).toString();
                                continue;
                            }
                            this.readEncryptedByte();
                        }
                        n5 = this.readEncryptedByte();
                        for (n4 = 0; n4 < n5; ++n4) {
                            int n7;
                            int n8 = this.readEncryptedByte();
                            bl = loadMode == 1 && n2 == this.activeIndex;
                            for (n7 = 0; n7 < 4; ++n7) {
                                int n9;
                                if (bl) {
                                    this.localizedStrings[n7][n8] = "";
                                }
                                n9 = this.readEncryptedByte();
                                for (int i2 = 0; i2 < n9; ++i2) {
                                    if (bl) {
                                        String[] arrstring = this.localizedStrings[n7];
                                        arrstring[n8] = new StringBuffer().append(arrstring[n8]).append((char)this.readEncryptedByte()).toString();
                                        continue;
                                    }
                                    this.readEncryptedByte();
                                }
                            }
                            if (bl) {
                                this.statusFlags[n8] = (byte)this.readEncryptedByte();
                                continue;
                            }
                            this.readEncryptedByte();
                        }
                    }
                    // Each entry's patch count is read high byte first, unlike the little-endian
                    // counts of "/a"; for example, 0x01 then 0x2C gives 300. Only the active
                    // entry's bytes are kept, and the loop stops after that entry, so later
                    // entries are never read.
                    if (loadMode == 2) {
                        for (int i3 = 0; i3 < n3; ++i3) {
                            int n10;
                            int n11;
                            bl = i3 == this.activeIndex;
                            n10 = this.readEncryptedByte() << 8;
                            n11 = n10 + this.readEncryptedByte();
                            for (n2 = 0; n2 < n11; ++n2) {
                                if (bl) {
                                    int n12 = this.readEncryptedByte();
                                    // Each patch byte indexes tile blocks 139 and 140. The results
                                    // are appended at sizes[1][217], which then advances by
                                    // the count, so repeated mode 2 loads keep appending.
                                    this.levelLoader.charCodes[1][n2 + this.levelLoader.sizes[1][217]] = this.tileData[this.tileOffsets[139] + n12];
                                    this.levelLoader.charFlags[1][n2 + this.levelLoader.sizes[1][217]] = this.tileData[this.tileOffsets[140] + n12];
                                    continue;
                                }
                                this.readEncryptedByte();
                            }
                            if (!bl) continue;
                            short[] arrs = this.levelLoader.sizes[1];
                            arrs[217] = (short)(arrs[217] + n11);
                            break;
                        }
                    }
                } catch (Exception exception) {
                    ((MIDlet)this.host).platformRequest(this.launcher.getUrl());
                    this.quit();
                }
            }
            this.resourceStream.close();
            this.resourceStream = null;
        } catch (Exception exception) {
            try {
                ((MIDlet)this.host).platformRequest(this.launcher.getUrl());
            } catch (Exception exception2) {
                // empty catch block
            }
            this.quit();
        }
    }

    /**
     * Returns the next stream byte XORed with the current key byte, then moves the key position on
     * modulo the key length, so with 8 key bytes position 7 is followed by 0. On IOException it
     * returns 0 and the key position does not advance.
     */
    private int readEncryptedByte() {
        int n2 = 0;
        try {
            n2 = this.resourceStream.read();
            n2 ^= this.xorKey[this.xorKeyIndex];
            this.xorKeyIndex = (this.xorKeyIndex + 1) % this.xorKey.length;
        } catch (IOException iOException) {
            // empty catch block
        }
        return n2;
    }

    /**
     * Links the objects created in run() to each other and must run after all of them exist.
     * config.saveBuffer becomes the same array as panel.saveBuffer. Bit value 8 is set in the
     * first byte of tile block 90, and the three level parts are then loaded in order 0, 1 and 2.
     */
    private void wireComponents() {
        this.panel.board = this.engine;
        this.panel.hud = this.levelLoader;
        this.engine.screen = this.panel;
        this.panel.connection = this.connection;
        this.launcher.prepare();
        this.panel.muted = false;
        this.connection.game = this.panel;
        this.panel.config = this.config;
        this.config.saveBuffer = this.panel.saveBuffer;
        this.sessionId = this.launcher.readSessionId();
        this.versionString = this.launcher.versionName;
        byte[] arrby = this.tileData;
        int n2 = this.tileOffsets[90];
        arrby[n2] = (byte)(arrby[n2] | 8);
        for (int part = 0; part < 3; ++part) {
            this.levelLoader.loadPart(part);
        }
    }

    public final void run() {
        try {
            // Each key byte is XORed with the character of "k610" at its position modulo 4. This
            // happens before any string table is decoded.
            for (int i2 = 0; i2 < this.xorKey.length; ++i2) {
                byte[] arrby = this.xorKey;
                arrby[i2] = (byte)(arrby[i2] ^ "k610".charAt(i2 % "k610".length()));
            }
            // frames[1] is created first because the splash screens and the loading bar both draw
            // into it.
            this.frames[1] = Image.createImage(206, 240);
            this.offscreenGraphics[1] = this.frames[1].getGraphics();
            this.showSplashScreens();
            this.drawLoadingBar(5);
            this.loadImages();
            this.frames[0] = Image.createImage(206, 240);
            this.offscreenGraphics[0] = this.frames[0].getGraphics();
            this.frames[2] = Image.createImage(41, 41);
            this.offscreenGraphics[2] = this.frames[2].getGraphics();
            this.cellEffectHeads = new byte[128][128];
            this.cellEffectNext = new byte[90];
            this.cellEffects = new byte[7][90];
            // fogPlanes exists only below quality 2. Code that touches it checks the same
            // condition.
            if (this.graphicsQuality < 2) {
                this.fogPlanes = new int[2][2][4][128];
            }
            this.loadResources();
            this.drawLoadingBar(50);
            this.panel = new GameScreen(this);
            this.drawLoadingBar(60);
            this.engine = new Board(this);
            this.drawLoadingBar(70);
            this.levelLoader = new LevelLoader(this);
            this.drawLoadingBar(80);
            this.connection = new ScoreUploader();
            this.drawLoadingBar(90);
            this.launcher = new Launcher(this.host);
            this.drawLoadingBar(95);
            this.volumeLevel = 0;
            this.loadSoundData();
            this.config = new GameConfig(this);
            this.drawLoadingBar(100);
            this.wireComponents();
            this.panel.loadProgress();
            this.panel.loadSettings();
            this.started = true;
            this.running = true;
            this.signature = 0;
            while (this.running) {
                long now = System.currentTimeMillis();
                // While linkGame is on, the backlight is set every 5 s.
                if (this.linkGame && this.lastKeyTime + 5000 < now) {
                    DeviceControl.setLights(0, 100);
                    this.lastKeyTime = now;
                }
                // In phase 1 with config.state 2, more than 1 s without a link step sends move 71
                // to the panel.
                if (this.lastActionTime + 1000 < now && this.gamePhase == 1 && this.config.state == 2) {
                    this.panel.applyMove((byte) 71);
                }
                // Outside a link step this is the start of a frame: the frame time is stamped, the
                // loop blocks while paused, and the engine's view position is copied.
                if (!this.actionInProgress && this.linkPhase == 0) {
                    this.lastFrameTime = now;
                    this.waitForPause();
                    this.viewX = this.engine.viewX;
                    this.viewY = this.engine.viewY;
                }
                try {
                    if (this.config.state == -1 && this.nextAction != -1) {
                        // A negative linkStatus ends the link session. Config is reset, the game
                        // returns to phase 0, action 74 is shown, a score record is saved and
                        // nextAction is cleared, so the switch below does nothing on this pass.
                        if (this.config.linkStatus < 0) {
                            this.config.linkStatus = 0;
                            this.config.reset();
                            this.gamePhase = 0;
                            this.panel.setAction(74, true);
                            // A 4-byte record is appended: score high byte, score low byte,
                            // linkRole and a -1 terminator. This happens only with more than
                            // 500 bytes of room left. Only the low 16 bits of the score are kept;
                            // for example, score 1000 is stored as 0x03, 0xE8.
                            if (this.saveBuffer.length > this.saveLength + 500) {
                                this.saveBuffer[this.saveLength] = (byte)(this.score >> 8);
                                this.saveBuffer[this.saveLength + 1] = (byte)this.score;
                                this.saveBuffer[this.saveLength + 2] = this.linkRole;
                                this.saveBuffer[this.saveLength + 3] = -1;
                                this.saveLength += 4;
                            }
                            this.nextAction = -1;
                            this.eventHandled = true;
                            this.linkPhase = 0;
                            this.lastKeyCode = -1;
                        }
                        // Cases 2 and 3 run once and clear nextAction. Case 5 clears it only when
                        // handleResponse returns true. The other cases leave nextAction as it is,
                        // so unless the called method changes it, the same call repeats on every
                        // pass.
                        switch (this.nextAction) {
                            case 0: {
                                this.panel.beginSaving();
                                break;
                            }
                            case 1: {
                                this.panel.readHeader();
                                break;
                            }
                            case 11: {
                                this.panel.writeHeader();
                                break;
                            }
                            case 5: {
                                if (!this.panel.handleResponse()) break;
                                this.nextAction = -1;
                                break;
                            }
                            case 9: {
                                this.panel.endWait();
                                break;
                            }
                            case 10: {
                                this.panel.startGame();
                                break;
                            }
                            case 8: {
                                this.panel.completeLoad();
                                break;
                            }
                            case 6: {
                                this.panel.finishLogin();
                                break;
                            }
                            case 7: {
                                this.panel.handleExit();
                                break;
                            }
                            case 3: {
                                this.panel.handleConfirm();
                                this.nextAction = -1;
                                break;
                            }
                            case 2: {
                                this.panel.handleCancel();
                                this.nextAction = -1;
                            }
                        }
                    }
                    this.actionInProgress = false;
                    // Link-turn branch. With linkRole 0, the first pass calls update() and
                    // handleStart() and moves to phase 1; the next pass calls handleStop(), moves
                    // to phase 2 and draws. With any other role, the first pass calls handleStop()
                    // and moves to phase 1; the next pass calls update() and handleStart(), moves
                    // to phase 2 and draws. A later pass in phase 2 then ticks the engine and
                    // resets to phase 0.
                    if (this.linkGame && this.aiSide < 0 && !this.eventHandled && (!this.panel.counters || this.config.state == -1)) {
                        if (this.config.state == -1 && this.aiSide < 0 && this.linkPhase == 0 && this.linkRole != 0) {
                            this.panel.handleStop();
                            this.linkPhase = 1;
                            this.actionInProgress = true;
                            this.lastActionTime = System.currentTimeMillis();
                        }
                        if (this.config.state == -1 && !this.actionInProgress && (this.aiSide >= 0 || this.linkPhase == 0 && this.linkRole == 0 || this.linkPhase == 1 && this.linkRole != 0)) {
                            this.stage = 300000;
                            this.panel.update();
                            this.stage = 399999;
                        }
                        if (this.config.state == -1 && this.aiSide < 0 && !this.actionInProgress) {
                            if (this.linkRole == 0) {
                                if (this.linkPhase == 0) {
                                    this.panel.handleStart();
                                    this.linkPhase = 1;
                                    this.actionInProgress = true;
                                } else if (this.linkPhase == 1) {
                                    this.panel.handleStop();
                                    this.linkPhase = 2;
                                    this.actionInProgress = true;
                                    this.lastActionTime = System.currentTimeMillis();
                                    this.stage = 400000;
                                    this.handlePhaseAction();
                                    this.stage = 499999;
                                }
                            } else if (this.linkPhase == 1) {
                                this.panel.handleStart();
                                this.linkPhase = 2;
                                this.actionInProgress = true;
                                this.stage = 400000;
                                this.handlePhaseAction();
                                this.stage = 499999;
                            }
                        }
                    } else {
                        // Normal branch. Drawing is skipped for the one pass in which update() has
                        // just moved the game out of phase 0 while the score is still 0, for
                        // example when a new game starts from the menu.
                        boolean wasPhase0 = this.gamePhase == 0;
                        this.stage = 100000;
                        this.panel.update();
                        this.stage = 199999;
                        boolean skipPhaseAction = wasPhase0 && this.gamePhase != 0 && this.score == 0;
                        if (!skipPhaseAction) {
                            this.stage = 200000;
                            this.handlePhaseAction();
                            this.stage = 299999;
                        }
                    }
                } catch (Exception exception) {
                    // The caption records the exception, the stage and the panel state, plus
                    // stageCode when the panel is in mode 2. For example, e=201000 means
                    // drawScreen threw during phase 0. Link play is switched off and action 94
                    // shows the caption.
                    if (this.reportErrors) {
                        this.reportErrors = false;
                        this.linkGame = false;
                        this.panel.label = "k610";
                        this.panel.caption = new StringBuffer().append(exception.toString()).append(" ").append("k610").append(new StringBuffer().append(" e=").append(this.stage).toString()).append(" panel=").append(this.panel.currentState).append(this.panel.mode == 2 ? new StringBuffer().append(" m_id=").append(this.panel.stageCode).toString() : "").toString();
                        this.panel.action = 0;
                        this.panel.cursorRow = 0;
                        this.panel.setAction(94, true);
                    }
                }
                // Once the peer has sent packet -3, the end of an auto-play cycle with action 71
                // switches straight back into phase 1.
                if (this.config.state == -1 && !this.actionInProgress && this.aiSide < 0 && this.linkPhase == 2 && this.gamePhase == 0 && this.panel.action == 71 && this.peerResumed) {
                    this.gamePhase = 1;
                    this.panel.code = 4;
                    // A negative currentState skips the restore. Otherwise the action is cleared
                    // and the saved cursor row comes back; state 139 also re-arms its pending
                    // action with the full duration.
                    if (this.panel.currentState >= 0) {
                        this.panel.action = -1;
                        if (this.panel.currentState == 139) {
                            this.panel.actionPending = true;
                            this.panel.actionTarget = this.panel.actionDuration;
                        }
                        this.panel.cursorRow = this.panel.savedCursorRow;
                        if (this.panel.currentState == 139 || this.panel.currentState == 137) {
                            this.panel.dirty = true;
                        }
                    }
                }
                // The engine advances when linkGame is off, when an event was handled, or once an
                // auto-play cycle finishes.
                if (!this.linkGame || this.eventHandled || this.config.state == -1 && !this.actionInProgress && (this.aiSide >= 0 || this.linkPhase == 2)) {
                    this.updateEngine();
                    // Starts the next link turn from its first step.
                    this.linkPhase = 0;
                }
                // Waits for the repaint to be painted, so the time taken to draw counts toward the
                // frame.
                if (!this.actionInProgress && (this.linkPhase == 0 || this.panel.counters && this.config.state != -1)) {
                    this.requestRepaint(true);
                    this.lastRenderTime = System.currentTimeMillis();
                }
                if (!this.actionInProgress && (this.linkPhase == 0 || this.panel.counters && this.config.state != -1)) {
                    // In phase 1 with shake enabled, the frame is split into two halves of about
                    // 50 ms, with a second refresh and a paint between them. Otherwise the frame
                    // is padded to 100 ms; for example, 30 ms of work leaves a 70 ms sleep. During
                    // a link step the loop sleeps only 1 ms, so it keeps polling.
                    if (this.shakeEnabled && this.gamePhase == 1) {
                        GameCanvas.sleep(50L - (this.lastRenderTime - this.lastFrameTime));
                        this.lastFrameTime = System.currentTimeMillis();
                        this.panel.refresh(true);
                        this.requestRepaint(false);
                        this.engine.refresh(false);
                        this.engine.flush();
                        while (this.repaintPending) {
                            Thread.yield();
                        }
                        this.lastRenderTime = System.currentTimeMillis();
                        GameCanvas.sleep(50L - (this.lastRenderTime - this.lastFrameTime));
                    } else {
                        GameCanvas.sleep(100L - (this.lastRenderTime - this.lastFrameTime));
                    }
                } else {
                    GameCanvas.sleep(1L);
                }

                // Unless link play is active in phase 1 or 2 and config reports an errorCode of 0
                // or more, the pass ends here. A non-negative errorCode shows an "ASYNCH" caption
                // with the code, the save name on the side given by linkRole, and the session id,
                // and stops link play and error reporting.
                if (this.gamePhase != 1 && this.gamePhase != 2 || this.aiSide >= 0 || this.config.errorCode < 0) continue;
                this.reportErrors = false;
                this.linkGame = false;
                this.panel.label = "";
                this.panel.caption = new StringBuffer().append("ASYNCH ").append(this.config.errorCode).append(" ").append(this.linkRole == 0 ? new StringBuffer().append("k610 ").append(this.panel.saveName).toString() : new StringBuffer().append(this.panel.saveName).append(" ").append("k610").toString()).append(" ").append(this.sessionId).toString();
                this.panel.action = 0;
                this.panel.cursorRow = 0;
                this.panel.setAction(94, true);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Mode 2 turns shake off, and this class never sets it back to true. The stage values here
     * narrow the 200000 range down to the phase that was drawing. A gamePhase outside 0 to 2 draws
     * nothing.
     */
    private void handlePhaseAction() {
        if (this.panel.mode == 2) {
            this.shakeEnabled = false;
        }
        switch (this.gamePhase) {
            case 0: {
                this.stage = 201000;
                this.panel.drawScreen();
                break;
            }
            case 1: {
                this.stage = 202000;
                this.panel.refresh(true);
                break;
            }
            case 2: {
                this.stage = 203000;
                this.panel.paintFrame();
            }
        }
    }

    /**
     * The engine ticks in phase 1, and in phase 2 only while aiSide is negative. Its exceptions
     * are caught here with the same one-time caption, minus the panel state, so they never reach
     * the catch in run().
     */
    private void updateEngine() {
        try {
            this.stage = 500000;
            switch (this.gamePhase) {
                case 2: {
                    if (this.aiSide < 0) {
                        this.engine.tick();
                        break;
                    }
                    break;
                }
                case 1: {
                    this.engine.tick();
                }
            }
            this.stage = 599999;
        } catch (Exception exception) {
            if (this.reportErrors) {
                this.reportErrors = false;
                this.linkGame = false;
                this.panel.label = "k610";
                this.panel.caption = new StringBuffer().append(exception.toString()).append(" ").append("k610").append(new StringBuffer().append(" e=").append(this.stage).toString()).append(this.panel.mode == 2 ? new StringBuffer().append(" m_id=").append(this.panel.stageCode).toString() : "").toString();
                this.panel.action = 0;
                this.panel.cursorRow = 0;
                this.panel.setAction(94, true);
            }
        }
    }

    /**
     * The flag is set before repaint() so that paint() cannot clear it before it is set. With
     * waitForPaint, the calling thread yields until paint() has run.
     */
    private void requestRepaint(boolean waitForPaint) {
        this.repaintPending = true;
        this.repaint();
        if (waitForPaint) {
            while (this.repaintPending) {
                Thread.yield();
            }
        }
    }

    /**
     * The 206x240 image is drawn at (-15, -10) plus any shake offset. The offset is cleared after
     * each paint, so a shake lasts one frame. Clearing repaintPending last releases
     * requestRepaint's wait only after the image is drawn.
     */
    protected final void paint(Graphics graphics) {
        if (this.shakeEnabled) {
            graphics.drawImage(this.frames[1], -15 + this.shakeX, -10 + this.shakeY, 0);
        } else {
            graphics.drawImage(this.frames[1], -15, -10, 0);
        }
        this.shakeY = 0;
        this.shakeX = 0;
        this.repaintPending = false;
    }

    /**
     * In phase 1, keys 3, 7, 9, 7 step panel.cheatIndex from 0 to 4. A wrong key resets the index
     * but is compared again with the first element, so 3, 7, 3 leaves the index at 1. Once all
     * four have matched, the next key is used up as a command and the index returns to 0, so each
     * command needs the whole sequence again.
     */
    protected final void keyPressed(int keyCode) {
        byte previousKey = this.lastKeyCode;
        this.lastKeyCode = this.mapKeyCode(keyCode);
        if (this.gamePhase == 1) {
            // key sequence that unlocks the cheat keys
            byte[] cheatSequence = new byte[]{3, 7, 9, 7};
            if (this.panel.cheatIndex >= 4) {
                this.panel.cheatIndex = 0;
                switch (this.lastKeyCode) {
                    case 1: {
                        this.pausedFlag = !this.pausedFlag;
                        break;
                    }
                    case 3: {
                        this.cheatEnabled = !this.cheatEnabled;
                        if (this.graphicsQuality < 2) {
                            // Setting every word to -1 sets all bits in both fog planes of the
                            // current player.
                            for (int i2 = 0; i2 < 4; ++i2) {
                                for (int i3 = 0; i3 < 128; ++i3) {
                                    int[] row = this.fogPlanes[this.playerSlot][0][i2];
                                    this.fogPlanes[this.playerSlot][1][i2][i3] = -1;
                                    row[i3] = -1;
                                }
                            }
                        }
                        if (this.graphicsQuality == 2) {
                            for (int i2 = 0; i2 < 4; ++i2) {
                                for (int i3 = 0; i3 < 128; ++i3) {
                                    this.sightPlane[i2][i3] = -1;
                                }
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Adds 5000 to status value 4 of the current player, clamped to 0 to
                        // 30000; for example, 27000 becomes 30000.
                        this.statusValues[this.playerSlot][4] = (short) Board.clamp(this.statusValues[this.playerSlot][4] + 5000, 0, 30000);
                        break;
                    }
                    case 9: {
                        this.engine.state = 1;
                        this.engine.stateTicks = 50;
                        break;
                    }
                }
                // A consumed command key becomes -1 and is then replaced by the previous key
                // below, so the game never sees it.
                this.lastKeyCode = -1;
            } else {
                if (cheatSequence[this.panel.cheatIndex] != this.lastKeyCode) {
                    this.panel.cheatIndex = 0;
                }
                if (cheatSequence[this.panel.cheatIndex] == this.lastKeyCode) {
                    this.panel.cheatIndex++;
                }
            }
        }
        if ((this.lastKeyCode == 5 || this.lastKeyCode == 1 || this.lastKeyCode == 3 || this.lastKeyCode == 7 || this.lastKeyCode == 9) && this.gamePhase == 1) {
            if (this.keyActionPending == 0) {
                this.keyActionPending = 3;
            } else {
                this.keyActionPending = 4;
            }
        }
        // Unmapped keys keep the previous key and its hold state. Any key press, mapped or not,
        // updates lastKeyTime.
        if (this.lastKeyCode != -1) {
            this.keyWasReleased = false;
            this.holdTicks = 0;
        } else {
            this.lastKeyCode = previousKey;
        }
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Releases of keys other than the current one are ignored. Mask 0xEAA has bits 1, 3, 5, 7, 9,
     * 10 and 11 set, so those keys stay latched after release. Keys 0, 2, 4, 6 and 8 are cleared
     * once they were held for at least one tick; for example, key 4 gives 1<<4 = 16, and 0xEAA &
     * 16 = 0.
     */
    protected final void keyReleased(int keyCode) {
        if (this.lastKeyCode != this.mapKeyCode(keyCode)) {
            return;
        }
        this.keyWasReleased = true;
        if (this.holdTicks > 0 && this.lastKeyCode != -1 && (0xEAA & 1 << this.lastKeyCode) == 0) {
            this.lastKeyCode = -1;
        }
    }

    /**
     * Soft keys, star and pound map to 10 and 11. Digits 0, 1, 3, 7 and 9 map directly, before
     * game actions are checked, so a device that gives those keys a game action still gets the
     * digit. Next, fire, up, down, left and right or digits 5, 2, 8, 4 and 6 map to 5, 2, 8, 4 and
     * 6; anything else gives -1.
     */
    private byte mapKeyCode(int keyCode) {
        int key = -1;
        if (keyCode == this.softKeyLeft || keyCode == -this.softKeyLeft || keyCode == Canvas.KEY_STAR) {
            key = 10;
        } else if (keyCode == this.softKeyRight || keyCode == -this.softKeyRight || keyCode == Canvas.KEY_POUND) {
            key = 11;
        } else {
            switch (keyCode) {
                case Canvas.KEY_NUM0: {
                    key = 0;
                    break;
                }
                case Canvas.KEY_NUM1: {
                    key = 1;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    key = 3;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    key = 7;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    key = 9;
                }
            }
            if (key != -1) return (byte)key;
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                key = 5;
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                key = 2;
            } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                key = 8;
            } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                key = 4;
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                key = 6;
            }
        }
        return (byte)key;
    }

    /**
     * Non-positive delays become 1 ms, so frame pacing whose work overran the frame never passes a
     * negative value to Thread.sleep, which would throw. Interrupts are ignored.
     */
    static void sleep(long millis) {
        if (millis <= 0L) {
            millis = 1L;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedException) {
            // empty catch block
        }
    }

    /**
     * Reads up to twice imageHeader[0] entries from "/i0". Each entry has a 3-byte big-endian
     * length, and a first byte of 255 ends the list. Even entries are images; each odd entry is a
     * mask whose lowest colour byte becomes the alpha of the image before it. For example, mask
     * 0xFF8080 and colour 0x123456 give 0x80123456. Pixel buffers hold 17415 values, which limits
     * width times height for masked images.
     */
    private void loadImages() {
        int imageCount = this.imageHeader[0];
        this.sprites = new Image[1][imageCount];
        Image mask = null;
        int[] pixels = new int[17415];
        byte[] alpha = new byte[17415];
        byte[] entry = new byte[33000];
        int highByte = 0;
        int index = 0;
        for (int file = 0; file < 1; ++file) {
            new StringBuffer().append("Load images /i\tIMG_COUNT:").append(imageCount).toString();
            try {
                DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/i").append(file).toString()));
                for (int i = 0; i < imageCount << 1; ++i) {
                    if ((highByte = dataInputStream.readByte() & 255) == 255) break;
                    int length = highByte << 16;
                    length|= (dataInputStream.readByte() & 255) << 8;
                    length|= dataInputStream.readByte() & 255;
                    if (length > 0) {
                        dataInputStream.read(entry, 0, length);
                    }
                    try {
                        if (length > 0) {
                            // Even entries are images. Odd entries belong to the image before
                            // them, so index advances even when an entry is empty or fails to
                            // decode, which keeps the pairs aligned.
                            if ((index & 1) == 0) {
                                this.sprites[0][index >> 1] = Image.createImage(entry, 0, length);
                            } else {
                                // odd entries carry the alpha mask for the preceding image
                                int pixel;
                                mask = Image.createImage(entry, 0, length);
                                int width = this.sprites[0][index >> 1].getWidth();
                                int height = this.sprites[0][index >> 1].getHeight();
                                mask.getRGB(pixels, 0, width, 0, 0, width, height);
                                for (pixel = 0; pixel < width * height; ++pixel) {
                                    alpha[pixel] = (byte)pixels[pixel];
                                }
                                this.sprites[0][index >> 1].getRGB(pixels, 0, width, 0, 0, width, height);
                                for (pixel = 0; pixel < width * height; ++pixel) {
                                    // The byte's sign extension is shifted out beyond 32 bits, so
                                    // a mask value of 0x80 still gives alpha 0x80.
                                    pixels[pixel] = alpha[pixel] << 24 | (pixels[pixel] & 16777215);
                                }
                                // The old image is dropped and collected before the RGB copy is
                                // created, which lowers peak memory.
                                this.sprites[0][index >> 1] = null;
                                System.gc();
                                GameCanvas.sleep(10L);
                                this.sprites[0][index >> 1] = Image.createRGBImage(pixels, width, height, true);
                            }
                        }
                    } catch (Exception exception) {
                        // empty catch block
                    }
                    System.gc();
                    GameCanvas.sleep(10L);
                    Thread.yield();
                    ++index;
                }
                dataInputStream.close();
                System.gc();
            } catch (Exception exception) {
                // empty catch block
            }
        }
        System.gc();
        GameCanvas.sleep(10L);
        this.loadSpriteTables();
        System.gc();
        GameCanvas.sleep(10L);
        this.loadTileSets();
    }

    /**
     * "/d0" holds 26 byte arrays followed by 18 short arrays, each prefixed by a big-endian short
     * length. A failure returns and leaves the remaining slots null.
     */
    private void loadSpriteTables() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/d0"));
            this.spriteBytes = new byte[26][];
            this.spriteShorts = new short[18][];
            for (int i = 0; i < 26; ++i) {
                int length = dataInputStream.readShort();
                this.spriteBytes[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    this.spriteBytes[i][j] = dataInputStream.readByte();
                }
            }
            for (int i = 0; i < 18; ++i) {
                int length = dataInputStream.readShort();
                this.spriteShorts[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    this.spriteShorts[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    private void loadTileSets() {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ml"));
            // The count is a signed byte, so at most 127 tile sets. Each has a length-prefixed
            // short list followed by exactly 30 short parameters.
            byte count = dataInputStream.readByte();
            this.tileSetSprites = new short[count][];
            this.tileSetRanges = new short[count][30];
            for (int i = 0; i < count; ++i) {
                int length = dataInputStream.readShort();
                this.tileSetSprites[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    this.tileSetSprites[i][j] = dataInputStream.readShort();
                }
                for (int j = 0; j < 30; ++j) {
                    this.tileSetRanges[i][j] = dataInputStream.readShort();
                }
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Hiding the canvas goes through pause(), which sets pauseRequested; the loop then blocks in
     * waitForPause until the canvas is shown again.
     */
    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.isHidden = false;
    }

    /**
     * Music is stopped only once per suspension and only after loading finished. pauseRequested
     * stays set until waitForPause handles it.
     */
    public final void pause() {
        this.isHidden = true;
        this.pauseRequested = true;
        if (this.started && !this.suspendedFlag) {
            this.stopMusic();
        }
        this.suspendedFlag = true;
    }

    public final void resume() {
        this.isHidden = false;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * The three track offsets are cumulative: 0, then 9711, then 9711 + 7498 = 17209. The last
     * track ends at 17209 + 8424 = 25633, which is the size of the buffer read from "/s0".
     */
    private void loadSoundData() {
        try {
            System.gc();
            Thread.yield();
            GameCanvas.trackLengths = new short[]{9711, 7498, 8424};
            GameCanvas.trackOffsets = new short[]{0, 9711, 17209};
            GameCanvas.soundData = new byte[25633];
            InputStream inputStream = this.getClass().getResourceAsStream("/s0");
            inputStream.read(GameCanvas.soundData, 0, 25633);
            inputStream.close();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Level 4 becomes volume 80 in updateMusic.
     */
    final void startMusic() {
        this.volumeLevel = 4;
        this.updateMusic();
    }

    private void updateMusic() {
        // Tracks 0 and 1, or any track in phase 0, are recomputed as the XOR of the low bits,
        // giving 0 or 1. For example, track 0, action 71, cursorRow 0, cursorX 1 and cursorY 0
        // give 0^1^0^1^0 = 0.
        if (musicTrack < 2 || this.gamePhase == 0) {
            musicTrack = (byte)((musicTrack & 1) ^ (this.panel.action & 1) ^ (this.panel.cursorRow & 1) ^ (this.panel.cursorX & 1) ^ (this.panel.cursorY & 1));
        }
        // A new player is made when there is none, when it is unrealized or closed, or when the
        // track changed.
        if (this.soundPlayer == null || this.soundPlayer.playerState() <= Player.UNREALIZED || musicTrack != lastMusicTrack) {
            lastMusicTrack = musicTrack;
            this.stopMusic();
            new StringBuffer().append("/s").append(musicTrack).toString();
            this.soundPlayer = new SoundPlayer("audio/midi");
        }
        try {
            if (this.soundPlayer.player == null) {
                return;
            }
            this.soundPlayer.volumeControl = (VolumeControl) this.soundPlayer.player.getControl("VolumeControl");
            // Volume 0 stops the player but keeps it, while any other level is set at 20 per step
            // and starts the player if it is not already playing. Exceptions are ignored.
            if (this.volumeLevel == 0) {
                this.soundPlayer.stop();
                return;
            }
            this.soundPlayer.volumeControl.setLevel(this.volumeLevel * 20);
            if (this.soundPlayer.player.getState() != Player.STARTED) {
                this.soundPlayer.start();
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Dropping the reference makes the next updateMusic create a new player.
     */
    final void stopMusic() {
        if (this.soundPlayer != null) {
            this.soundPlayer.stop();
            // An already closed player is not closed again.
            if (this.soundPlayer.player != null && this.soundPlayer.player.getState() != Player.CLOSED) {
                this.soundPlayer.player.close();
            }
            this.soundPlayer = null;
        }
    }

    /**
     * Called at the start of each frame. On a pending pause, move 1 is sent to the panel, then the
     * loop sleeps in 10 ms steps until the canvas is shown again. Afterwards both pause flags are
     * cleared, and music at volume 4 is restarted if no player is playing.
     */
    private void waitForPause() {
        if (this.pauseRequested) {
            this.panel.applyMove((byte) 1);
        }
        if (this.pauseRequested) {
            while (this.isHidden) {
                Thread.yield();
                GameCanvas.sleep(10L);
            }
        }
        this.pauseRequested = false;
        this.suspendedFlag = false;
        if (this.volumeLevel == 4 && (this.soundPlayer == null || this.soundPlayer != null && this.soundPlayer.playerState() != Player.STARTED)) {
            this.updateMusic();
        }
    }
}
