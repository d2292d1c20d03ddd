import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game screen's state and saves it to, and restores it from, a record store.
 */
public final class GameScreen implements CommandListener {
    String[] entries;
    private boolean loaded;
    int stage;
    int score;
    private int hold;
    private int cursorAnchor;
    private int highScore;
    private int misses;
    int coins;
    int actionTarget;
    private boolean paused;
    int mode;
    private String[] itemNames = new String[100];
    int difficulty;
    int bonusLevel;
    int bonus2;
    private boolean muted;
    boolean actionPending;
    byte code;
    int lastTarget;
    String label;
    private byte[] keyOrder = {0, 2, 3, 4, 1};
    byte canvasIndex;
    byte cursorX;
    byte cursorY;
    short iconId;
    private short effectSprite;
    private short frameIndex;
    private short frameCount;
    private boolean mouseHeld;
    byte cursorKind;
    int rescueTargetX;
    int hazardMaxPerColumn;
    boolean actionActive;
    byte[] commandIds = new byte[16];
    byte[] columnHeights = new byte[6];
    int savedCellCount;
    int cooldown;
    private int actionCooldown;
    private int scrollTop;
    int phaseTimeLimit;
    int offsetX2;
    byte[] itemCounts = new byte[5];
    int action;
    private boolean mousePressedOnce;
    private long hiddenMask = 9222809086901354495L;
    int offsetY;
    private short[] iconIds;
    byte itemLevel;
    int cursorTimer;
    byte[] itemIconTable = new byte[20];
    byte[] codes = new byte[2];
    int holdCounter;
    private int extra;
    byte bonus3;
    byte lastLevel;
    private byte[] buffer;
    byte[] saveBuffer;
    private byte[][] rowData;
    private int[] levelConditions;
    int cellCount;
    private int bufferOffset;
    private int tailLen;
    private boolean dirty;
    String title;
    String message;
    private byte[] idBytes = new byte[12];
    private byte[] keyBufferB = new byte[15];
    private byte[] activeKeyBuffer;
    private long timestamp;
    int tilesChecked;
    private byte[] scratch;
    int initAttempts;
    private String[][] cells = new String[3][50];
    private int bitCount;
    private long bitBuffer;
    private RecordStore store;
    GameState gameState;
    Board board;
    byte[] byteTable;
    short[] offsetTable;
    private byte[] cells2;
    private byte[][] attrs;
    private short[][] cellMap;
    private int checksum;

    /**
     * Writes the game state to one record in a fixed order. isAuto picks the store for the current
     * mode, otherwise the single manual store is used. The field order must match loadState
     * exactly.
     */
    private void saveState(boolean isAuto) {
        this.cellCount = 0;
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
            this.appendByte(this.gameState.playerSlot);
            this.appendByte(this.gameState.spawnCount);
            this.appendInt(this.gameState.score);
            this.appendInt(this.board.level);
            this.appendInt(this.board.started);
            this.appendByte(this.board.rowIndex);
            this.appendByte(this.board.order);
            this.appendByte(this.bonusLevel);
            this.appendByte(this.bonus2);
            this.appendByte(this.board.shots);
            this.appendByte(this.board.markers);
            this.appendInt(this.board.tileData);
            this.appendInt(this.board.tileCount);
            this.appendByte(this.board.names);
            this.appendByte(this.board.turnCount);
            this.appendByte(this.board.flagged);
            this.appendByte(this.board.mask);
            this.appendByte(this.board.step);
            this.appendByte(this.board.sequence);
            this.appendByte(this.board.points);
            this.appendByte(this.board.lives);
            this.parseDigits(this.board.seed);
            this.appendByte(this.board.speed);
            this.appendByte(this.board.timer);
            this.appendByte(this.board.phase);
            this.appendByte(this.board.waves);
            this.appendByte(this.cursorX);
            this.appendByte(this.cursorY);
            this.appendByte(this.extra);
            this.appendByte(this.bonus3);
            int i;
            // graphicsQuality decides what goes into the record here. Below 2 it is 2 x 4 x 128
            // ints, or 4096 bytes. A record only parses correctly under the same graphicsQuality
            // it was saved with.
            if (this.gameState.graphicsQuality < 2) {
                i = 0;
                while (i < 2) {
                    int j = 0;
                    while (j < 4) {
                        int k = 0;
                        while (k < 128) {
                            this.appendInt(this.gameState.shapeData[i][0][j][k]);
                            ++k;
                        }
                        ++j;
                    }
                    ++i;
                }
            } else if (this.gameState.graphicsQuality < 3) {
                i = 0;
                while (i < 4) {
                    int j = 0;
                    while (j < 128) {
                        this.appendInt(((int[]) null)[j]);
                        ++j;
                    }
                    ++i;
                }
            }
            // Cells holding 121..123 are stored as column, row and offset
            i = 0;
            int flowerCount = 0;
            while (i < this.board.rows) {
                int j = 0;
                while (j < this.board.columns) {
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
            while (i < this.board.rows) {
                int j = 0;
                while (j < this.board.columns) {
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
            while (i < this.board.rows) {
                int j = 0;
                while (j < this.board.columns) {
                    if (this.cellMap[i][j] >= 1001 && this.cellMap[i][j] <= 1200) {
                        ++heroCount;
                    }
                    ++j;
                }
                ++i;
            }
            this.appendInt(heroCount);
            i = 0;
            while (i < this.board.rows) {
                int j = 0;
                while (j < this.board.columns) {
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
            this.encodeBits(null, null, this.gameState.statusValues[0], null, 18, 0, 10, 0x10000);
            this.encodeBits(null, null, this.gameState.statusValues[1], null, 18, 0, 10, 0x10000);
            int slot = 1;
            while (slot <= 4) {
                this.encodeBits(null, this.attrs[slot], null, null, 7, 0, 51, 0);
                ++slot;
            }
            int slot2 = 0;
            int cellPointer = 0;
            // cells2 holds 72 blocks of 101 bytes, and index 0 of each block is skipped, so slot 2
            // covers cells2[203..302]. A bit width of 0 leaves the block out of the record, and
            // loadState then zeroes it.
            while (slot2 < 72) {
                if (this.byteTable[this.offsetTable[8] + slot2] > 0) {
                    this.encodeBits(null, this.cells2, null, null, this.byteTable[this.offsetTable[8] + slot2], cellPointer + 1, 100, this.byteTable[this.offsetTable[9] + slot2] & 0xFF);
                }
                ++slot2;
                cellPointer += 101;
            }
            this.encodeBits(null, this.board.tileA, null, null, 5, 0, 60, 1);
            this.encodeBits(null, this.board.tileB, null, null, 6, 0, 60, 1);
            this.encodeBits(null, this.board.tileC, null, null, 7, 0, 60, 1);
            this.encodeBits(null, this.board.rowLayout, null, null, 7, 0, 400, 0);
            this.encodeBits(null, this.board.colLayout, null, null, 7, 0, 400, 0);
            this.encodeBits(null, this.board.upperLayer, null, null, 5, 0, 400, 16);
            this.encodeBits(null, this.board.lowerLayer, null, null, 5, 0, 400, 16);
            this.encodeBits(null, this.board.byteLayerA, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.byteLayerB, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.byteLayerC, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.tileD, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.tileE, null, null, 8, 0, 400, 128);
            this.encodeBits(null, this.board.overlay, null, null, 5, 0, 400, 0);
            this.encodeBits(null, this.board.shadow, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.light, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.flags, null, null, 5, 0, 400, 1);
            this.encodeBits(null, this.board.mark, null, null, 5, 0, 400, 1);
            this.encodeBits(this.board.cursorPos, null, null, null, 1, 0, 3, 0);
            this.encodeBits(null, this.board.queue, null, null, 5, 0, 3, 0);
            this.encodeBits(null, this.board.ammo, null, null, 5, 0, 3, 0);
            this.encodeBits(this.board.hazards, null, null, null, 1, 0, 3, 0);
            this.encodeBits(this.board.startHp, null, null, null, 1, 0, 3, 0);
            this.encodeBits(null, this.board.pairs[0], null, null, 5, 0, 3, 1);
            this.encodeBits(null, this.board.pairs[1], null, null, 5, 0, 3, 1);
            this.encodeBits(null, this.board.extraBytes, null, null, 5, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.bonusRows, 24, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.rowBonuses, 24, 0, 3, 1);
            this.encodeBits(null, null, null, this.board.columnBonuses, 24, 0, 3, 1);
            if (this.bitCount > 0) {
                // Left-aligns the bits still pending in bitBuffer into one final byte, padded with
                // zero bits below them. With 3 bits pending, the shift is 5.
                this.appendByte((int)(this.bitBuffer << 8 - this.bitCount));
            }
            this.appendByte(this.savedCellCount);
            this.appendByte(this.board.tally);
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
        // cellCount is the read cursor. Reading past the end of the buffer throws, and the catch
        // in loadState absorbs it.
        return this.buffer[this.cellCount++];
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
        this.cellCount = this.mode == 2 ? 1 : 0;
        this.checksum = 0;
        try {
            this.buffer = this.saveBuffer;
            if (this.mode == 2 && this.gameState.hardcoreFlag != 0) {
                // No store is opened on this path. The bytes already in saveBuffer are parsed,
                // with bufferOffset - 1 as the length.
                this.checksum = this.bufferOffset - 1;
                if (this.action == 71) {
                    this.startSave(17000);
                    this.cellCount = 1;
                }
            } else {
                // Builds the same store name that saveState picks for this mode. With create set
                // to true, a missing store comes back empty and nothing is loaded.
                this.store = RecordStore.openRecordStore(!isAuto ? "aow227" : new StringBuffer().append("aow22").append(this.mode == 0 ? "1" : (this.mode == 1 ? "4" : "5")).toString(), true);
                if (this.store.getNumRecords() > 0) {
                    // getRecord returns the byte count copied, and the fields below are read only
                    // when it is above 0.
                    this.checksum = this.store.getRecord(1, this.saveBuffer, this.cellCount);
                }
            }
            if (this.checksum > 0) {
                try {
                    this.gameState.playerSlot = this.readByte();
                    this.gameState.spawnCount = this.readByte();
                    this.gameState.score = this.readInt();
                    this.board.level = this.readInt();
                    this.board.started = this.readInt();
                    this.board.rowIndex = this.readByte();
                    this.board.order = this.readByte();
                    this.bonusLevel = this.readByte();
                    this.bonus2 = this.readByte();
                    this.board.shots = this.readByte();
                    this.board.markers = this.readByte();
                    this.board.tileData = this.readInt();
                    this.board.tileCount = this.readInt();
                    this.board.names = this.readByte();
                    this.board.turnCount = this.readByte();
                    this.board.flagged = this.readByte();
                    this.board.mask = this.readByte();
                    this.board.step = this.readByte();
                    this.board.sequence = this.readByte();
                    this.board.points = this.readByte();
                    this.board.lives = this.readByte();
                    this.board.seed = this.readLong();
                    this.board.speed = this.readByte();
                    this.board.timer = this.readByte();
                    this.board.phase = this.readByte();
                    this.board.waves = this.readByte();
                    this.cursorX = this.readByte();
                    this.cursorY = this.readByte();
                    this.extra = this.readByte();
                    this.bonus3 = this.readByte();
                    if (this.gameState.graphicsQuality < 2) {
                        int i = 0;
                        while (i < 2) {
                            int j = 0;
                            while (j < 4) {
                                int k = 0;
                                while (k < 128) {
                                    this.gameState.shapeData[i][0][j][k] = this.readInt();
                                    ++k;
                                }
                                ++j;
                            }
                            ++i;
                        }
                    } else if (this.gameState.graphicsQuality < 3) {
                        int i = 0;
                        while (i < 4) {
                            int j = 0;
                            while (j < 128) {
                                ((int[]) null)[j] = this.readInt();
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
                    this.decodeBits(null, null, this.gameState.statusValues[0], null, 18, 0, 10, 0x10000);
                    this.decodeBits(null, null, this.gameState.statusValues[1], null, 18, 0, 10, 0x10000);
                    int k = 1;
                    while (k <= 4) {
                        this.decodeBits(null, this.attrs[k], null, null, 7, 0, 51, 0);
                        ++k;
                    }
                    int cursorPos = 0;
                    int offset = 0;
                    while (cursorPos < 72) {
                        if (this.byteTable[this.offsetTable[8] + cursorPos] > 0) {
                            this.decodeBits(null, this.cells2, null, null, this.byteTable[this.offsetTable[8] + cursorPos], offset + 1, 100, this.byteTable[this.offsetTable[9] + cursorPos] & 255);
                        } else {
                            // The block was left out of the record because its bit width was 0, so
                            // its 100 entries are zeroed.
                            int index = 1;
                            while (index < 101) {
                                this.cells2[offset + index] = 0;
                                ++index;
                            }
                        }
                        ++cursorPos;
                        offset += 101;
                    }
                    this.decodeBits(null, this.board.tileA, null, null, 5, 0, 60, 1);
                    this.decodeBits(null, this.board.tileB, null, null, 6, 0, 60, 1);
                    this.decodeBits(null, this.board.tileC, null, null, 7, 0, 60, 1);
                    this.decodeBits(null, this.board.rowLayout, null, null, 7, 0, 400, 0);
                    this.decodeBits(null, this.board.colLayout, null, null, 7, 0, 400, 0);
                    this.decodeBits(null, this.board.upperLayer, null, null, 5, 0, 400, 16);
                    this.decodeBits(null, this.board.lowerLayer, null, null, 5, 0, 400, 16);
                    this.decodeBits(null, this.board.byteLayerA, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.byteLayerB, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.byteLayerC, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.tileD, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.tileE, null, null, 8, 0, 400, 128);
                    this.decodeBits(null, this.board.overlay, null, null, 5, 0, 400, 0);
                    this.decodeBits(null, this.board.shadow, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.light, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.flags, null, null, 5, 0, 400, 1);
                    this.decodeBits(null, this.board.mark, null, null, 5, 0, 400, 1);
                    this.decodeBits(this.board.cursorPos, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(null, this.board.queue, null, null, 5, 0, 3, 0);
                    this.decodeBits(null, this.board.ammo, null, null, 5, 0, 3, 0);
                    this.decodeBits(this.board.hazards, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(this.board.startHp, null, null, null, 1, 0, 3, 0);
                    this.decodeBits(null, this.board.pairs[0], null, null, 5, 0, 3, 1);
                    this.decodeBits(null, this.board.pairs[1], null, null, 5, 0, 3, 1);
                    this.decodeBits(null, this.board.extraBytes, null, null, 5, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.bonusRows, 24, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.rowBonuses, 24, 0, 3, 1);
                    this.decodeBits(null, null, null, this.board.columnBonuses, 24, 0, 3, 1);
                    this.savedCellCount = this.readByte();
                    this.board.setPosition(this.savedCellCount);
                    this.board.tally = this.readByte();
                    // The hardcore record carries a second set of these fields after the shared
                    // ones, and they overwrite the values read above.
                    if (this.mode == 2 && this.gameState.hardcoreFlag == 1) {
                        if (this.action == 71) {
                            this.cellCount = 17000;
                        }
                        // Toggles playerSlot between 0 and 1.
                        this.gameState.playerSlot ^= 1;
                        this.board.points = this.readByte();
                        this.board.lives = this.readByte();
                        this.cursorX = this.readByte();
                        this.cursorY = this.readByte();
                        this.extra = this.readByte();
                        this.bitCount = 0;
                        offset = 1;
                        while (offset <= 4) {
                            this.decodeBits(null, this.attrs[offset], null, null, 7, 0, 51, 0);
                            ++offset;
                        }
                        if (this.board.speed != 0) {
                            // Swaps speed 1 with 2 and 3 with 4, and leaves 0 alone. For example,
                            // 1 becomes (0 ^ 1) + 1 = 2 and 2 becomes (1 ^ 1) + 1 = 1.
                            this.board.speed = (byte)((this.board.speed - 1 ^ 1) + 1);
                        }
                    }
                }
                catch (Exception e) {}
            }
            // Closes the store only on the path that opened it.
            if (this.mode != 2 || this.gameState.hardcoreFlag == 0) {
                this.store.closeRecordStore();
            }
            this.attrs[0][50] = 0;
            // Clears bit 0 of the current player's 50 bytes: cells2[2930..2979] for slot 0 and
            // cells2[2980..3029] for slot 1.
            int index = this.gameState.playerSlot * 50 + 1;
            while (index <= (this.gameState.playerSlot + 1) * 50) {
                this.cells2[index + 2929] = (byte)(this.cells2[index + 2929] & 254);
                ++index;
            }
            // A set seed bit is released unless a matching unit still refers to it
            int bit = 0;
            while (bit < 48) {
                if ((this.board.seed & 1L << bit) != 0L) {
                    boolean unused = true;
                    // Bits 0..23 are checked against units 1..50, and bits 24..47 against units
                    // 51..100.
                    int unit = bit / 24 * 50 + 1;
                    while (unit <= (bit / 24 + 1) * 50) {
                        // (x + 1 & 255) > 1 holds only when the byte x is neither 0 nor -1.
                        if ((this.cells2[unit + 5454] + 1 & 255) > 1 && (this.cells2[unit + 5656] == 4 || this.cells2[unit + 5656] == 12) && this.cells2[unit + 6868] == bit) {
                            unused = false;
                            break;
                        }
                        ++unit;
                    }
                    if (unused) {
                        this.board.markUsed(bit);
                    }
                }
                ++bit;
            }
            index = 0;
            while (index < 2) {
                this.board.updateSlot(index);
                ++index;
            }
            index = 1;
            while (index < 101) {
                // Resets cells2[5152..5251] to -1.
                this.cells2[index + 5151] = -1;
                ++index;
            }
            index = 1;
            while (index <= 100) {
                if (this.cells2[index + 5454] != 0) {
                    int dx = 0;
                    // Writes -index over the unit's footprint, whose width and height come from
                    // textBlocks[18] and [19] for its type. A unit 7 with a 2 x 2 footprint at row
                    // 5, column 3 fills cellMap[5..6][3..4] with -7.
                    while (dx < this.gameState.textBlocks[18][this.cells2[index + 5656]]) {
                        int dy = 0;
                        while (dy < this.gameState.textBlocks[19][this.cells2[index + 5656]]) {
                            this.cellMap[this.cells2[index + 6464] + dy][this.cells2[index + 6363] + dx] = (short)(-index);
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
                if (this.cells2[unitIndex + 1616] != 0) {
                    if (this.cellMap[this.cells2[unitIndex + 101]][this.cells2[unitIndex + 0]] == 0) {
                        this.cellMap[this.cells2[unitIndex + 101]][this.cells2[unitIndex + 0]] = (short)unitIndex;
                    }
                    // When flag 16 is set, the neighbouring cell in direction cells2[unitIndex +
                    // 404] is set to 127, but only if it is 0. The column step comes from
                    // byteTable at offsetTable[1] + dir, and the row step from offsetTable[1] + 8
                    // + dir.
                    if ((this.cells2[unitIndex + 2828] & 16) != 0 && this.cellMap[this.cells2[unitIndex + 101] + this.byteTable[this.offsetTable[1] + 8 + this.cells2[unitIndex + 404]]][this.cells2[unitIndex + 0] + this.byteTable[this.offsetTable[1] + this.cells2[unitIndex + 404]]] == 0) {
                        this.cellMap[this.cells2[unitIndex + 101] + this.byteTable[this.offsetTable[1] + 8 + this.cells2[unitIndex + 404]]][this.cells2[unitIndex + 0] + this.byteTable[this.offsetTable[1] + this.cells2[unitIndex + 404]]] = 127;
                    }
                }
                ++unitIndex;
            }
            this.board.refresh();
            this.loadSessionStore();
            // highScore is never left above the current score. Each lowering counts one miss and
            // is saved again.
            if (this.highScore > this.gameState.score) {
                ++this.misses;
                this.highScore = this.gameState.score;
                this.saveSessionStore();
            }
            if (this.gameState.graphicsQuality < 2) {
                this.board.advance();
            }
            // In mode 0 difficulty comes from hold, and in every other mode from cursorAnchor.
            if (this.mode == 0) {
                this.difficulty = this.hold;
            } else {
                this.difficulty = this.cursorAnchor;
            }
            byte queueIndex = 0;
            while (queueIndex < 3) {
                if (this.board.queue[queueIndex] > 0) {
                    // The entry count is the difference between two consecutive start values, so
                    // starts 4 and 7 give 3 entries. The count is kept at index 50.
                    this.board.rowCounts[queueIndex][50] = (byte)(this.byteTable[this.offsetTable[108] + this.board.queue[queueIndex] + 1] - this.byteTable[this.offsetTable[108] + this.board.queue[queueIndex]]);
                    byte entry = 0;
                    while (entry < this.board.rowCounts[queueIndex][50]) {
                        this.board.rowCounts[queueIndex][entry] = this.board.offsets[this.byteTable[this.offsetTable[107] + this.byteTable[this.offsetTable[108] + this.board.queue[queueIndex]] + entry]];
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

}
