import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements CommandListener {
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
    private int extraFlag;
    private int flag;
    int phase2;
    int mode;
    private short[] itemIds2 = new short[100];
    private String[] itemNames = new String[100];
    boolean hasFocus;
    private int cursor;
    private byte flagR = 0;
    private int flagQ;
    private int storedOption;
    private int randomPower;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    short cursorOffset;
    int playerSlot;
    private byte cursorFrame2;
    byte[] commandIds = new byte[16];
    private int activeColumn;
    int cellCount;
    private int columnCount;
    private int maxRow;
    private int cursorBase;
    private int scrollTop;
    private int stepTimer;
    private int experience;
    private int animStepB;
    private int animStepA;
    byte checkValue;
    private boolean cameraDirty;
    private byte[] buffer;
    byte[] saveBuffer;
    int encodeLength;
    boolean counters;
    String label;
    private byte[] idBytes = new byte[12];
    private byte extraByte;
    int scriptPos;
    private boolean running;
    private String textA;
    private String pendingText;
    private int bitIndex;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private byte[] keyBytes;
    private int xorPos;
    private int hashPartA;
    private int hashPartB;
    private int hashPartC;
    private int hashPartD;
    private RecordStore store;
    private DataOutputStream recordOut;
    private DataInputStream recordIn;
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    byte[] byteTable;
    short[] offsetTable;
    private short[] constTable;
    private boolean ready;
    private int checksum;

    /**
     * The script at scriptPos holds a length byte, that many one-byte chars, a big-endian 2-byte
     * count, then count code bytes. Each code picks entries from the tables at offsetTable[139]
     * and [140], stored from hud.indices[1][216] on, and indices[1][217] becomes the end. Example:
     * length 3 puts the count at scriptPos+4 and the codes from scriptPos+6.
     */
    private void loadMessage() {
        textA = "";
        int len = saveBuffer[scriptPos];

        for (int i = 0; i < len; i++) {
            textA = new StringBuffer().append(textA).append((char)(saveBuffer[scriptPos + 1 + i] & 255)).toString();
        }

        len++;
        int count = ((saveBuffer[scriptPos + len] & 255) << 8) + (saveBuffer[scriptPos + len + 1] & 255);
        len += 2;

        for (int j = 0; j < count; j++) {
            hud.textCodes[1][j + hud.indices[1][216]] = byteTable[offsetTable[139] + (saveBuffer[scriptPos + len + j] & 255)];
            hud.textFlags[1][j + hud.indices[1][216]] = byteTable[offsetTable[140] + (saveBuffer[scriptPos + len + j] & 255)];
        }

        hud.indices[1][217] = (short)(hud.indices[1][216] + count);
        queueAction(49, true);
        running = false;
    }

    private void loadTitle() {
        pendingText = "";
        // Masking gives lengths 0..255.
        int len = saveBuffer[scriptPos] & 255;

        for (int i = 0; i < len; i++) {
            pendingText = new StringBuffer().append(pendingText).append((char)(saveBuffer[scriptPos + 1 + i] & 255)).toString();
        }

        queueAction(40, true);
        running = false;
    }

    private void initRandomKey() {
        Board boardRef;
        // nextInt() & 65535 keeps the draw in 0..65535, so flag lands in 150 .. constTable[26] -
        // 1. constTable[26] must exceed 150.
        flag = ((boardRef = board).random.nextInt() & 65535) % (constTable[26] - 150) + 150;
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
        int value = (second = (first = gameState.menuIndex ^ byteTable[offsetTable[0] + 38]) ^ gameState.menuSelection) ^ gameState.menuPage;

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
            recordOut.writeInt(gameState.launcher.sessionValue);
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
                    gameState.launcher.sessionValue = recordIn.readInt();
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
                ok = gameState.launcher.validate(gameState.launcher.sessionValue);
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
                    String appProperty = ((MIDlet)gameState.host).getAppProperty("new_id");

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
                    playerId = 100000000 + (board.random.nextInt() & 2147483647) % 900000000;
                }

                gameState.launcher.validate(0);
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
            recordOut.writeByte(gameState.versionCode);
            recordOut.writeByte(gameState.activeIndex);
            recordOut.writeByte(baseMin);
            recordOut.writeByte(baseMax);
            recordOut.writeByte(maxLevel);
            recordOut.writeByte(leftLimit);
            recordOut.writeByte(pendingKeyY);
            recordOut.writeBoolean(hasFocus);
            recordOut.writeByte(gameState.gameSpeed);
            recordOut.writeByte(hold);
            recordOut.writeByte(cursorAnchor);
            recordOut.writeShort(gameState.statusValues[0][10]);

            for (int i = 0; i < 100; i++) {
                recordOut.writeShort(itemIds2[i]);
                // A negative id marks an empty slot and writes no name. Names are one byte per
                // char, so lengths up to 127 and chars 0..255 round-trip.
                if (itemIds2[i] >= 0) {
                    recordOut.writeByte(itemNames[i].length());

                    for (int j = 0; j < itemNames[i].length(); j++) {
                        recordOut.writeByte((byte)itemNames[i].charAt(j));
                    }
                }
            }

            recordOut.write(idBytes);
            recordOut.writeByte(extraByte);
            recordOut.writeLong(startTime);
            // Format version. loadSettings reads the encoded block only for 1 or more, and keeps
            // leftLimit only for 2 or more.
            recordOut.writeByte(2);
            int active = 0;

            for (int i = 0; i < 5; i++) {
                if (gameState.statusFlags[i] > 0) {
                    active++;
                }
            }

            recordOut.writeByte(active);
            // The key index restarts at 0 here and in loadSettings, so both sides line up byte for
            // byte.
            xorPos = 0;

            for (int i = 0; i < 5; i++) {
                if (gameState.statusFlags[i] > 0) {
                    writeEncodedByte(i);

                    for (int j = 0; j < 4; j++) {
                        writeEncodedByte(gameState.localizedStrings[j][i].length());

                        for (int k = 0; k < gameState.localizedStrings[j][i].length(); k++) {
                            writeEncodedByte(gameState.localizedStrings[j][i].charAt(k));
                        }

                        // The flag follows each of the four strings, so a slot holds four copies
                        // and the reader keeps the last.
                        writeEncodedByte(gameState.statusFlags[i]);
                    }
                }
            }

            recordOut.writeByte(cursor);
            recordOut.writeShort(gameState.statusValues[gameState.playerSlot][9]);
            recordOut.writeInt(gameState.sessionId);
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
                    gameState.versionCode = recordIn.readByte();
                    gameState.activeIndex = recordIn.readByte();
                    baseMin = recordIn.readByte();
                    baseMax = recordIn.readByte();
                    maxLevel = recordIn.readByte();
                    leftLimit = recordIn.readByte();
                    pendingKeyY = recordIn.readByte();
                    hasFocus = recordIn.readBoolean();
                    gameState.gameSpeed = recordIn.readByte();
                    hold = recordIn.readByte();
                    cursorAnchor = recordIn.readByte();
                    gameState.statusValues[0][10] = recordIn.readShort();

                    for (int i = 0; i < 100; i++) {
                        itemIds2[i] = recordIn.readShort();
                        if (itemIds2[i] >= 0) {
                            byte nameLength = recordIn.readByte();
                            itemNames[i] = "";

                            for (int j = 0; j < nameLength; j++) {
                                itemNames[i] = new StringBuffer().append(itemNames[i]).append((char)(recordIn.readByte() & 255)).toString();
                            }
                        }
                    }

                    recordIn.read(idBytes);
                    extraByte = recordIn.readByte();
                    startTime = recordIn.readLong();

                    // The tail from the version byte on has its own catch. A record that ends
                    // early keeps ok true, with version left at 0 and later fields unchanged.
                    try {
                        if ((version = recordIn.readByte()) >= 1) {
                            byte count = recordIn.readByte();
                            xorPos = 0;

                            for (int i = 0; i < 5; i++) {
                                gameState.statusFlags[i] = 0;
                            }

                            for (int i = 0; i < count; i++) {
                                // An out-of-range slot throws here and skips every field after it.
                                int slot = readEncodedByte();

                                for (int j = 0; j < 4; j++) {
                                    int length = readEncodedByte();
                                    gameState.localizedStrings[j][slot] = "";

                                    for (int k = 0; k < length; k++) {
                                        gameState.localizedStrings[j][slot] = new StringBuffer().append(gameState.localizedStrings[j][slot]).append((char)readEncodedByte()).toString();
                                    }

                                    gameState.statusFlags[slot] = (byte)readEncodedByte();
                                }
                            }
                        }

                        cursor = recordIn.readByte();
                        gameState.statusValues[gameState.playerSlot][9] = recordIn.readShort();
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
                ok = gameState.launcher.validate(gameState.launcher.sessionValue);
            }

            store.closeRecordStore();
            // Stored settings are kept only when the record read and validated and ready is set.
            // loadProgress clears ready on failure.
            if (ok && ready) {
                if (version < 2) {
                    leftLimit = -1;
                }
            } else {
                baseMin = -1;
                baseMax = -1;
                maxLevel = -1;
                leftLimit = -1;
                pendingKeyY = -1;

                for (int i = 0; i < 100; i++) {
                    itemIds2[i] = -1;
                }

                extraByte = 0;
                gameState.activeIndex = -1;
                gameState.versionCode = -1;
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
            // whose session int differs from gameState.sessionId.
            if (gameState.activeIndex >= 0 && savedSession == gameState.sessionId) {
                if (version <= 0) {
                    gameState.loadStringTables(1);
                }

                if (loaded) {
                    queueAction(50, true);
                    animStepA = 27;
                    animStepB = 27;
                    loaded = false;
                }
            } else {
                queueAction(63, true);
            }

            if (gameState.versionCode == 4
                    && (gameState.activeIndex == 1 || gameState.activeIndex == 2)
                    && now >= 1241092746184L) {
                gameState.localizedStrings[0][3] = new StringBuffer().append("").append(hashPartA | hashPartB).toString();
                gameState.localizedStrings[0][4] = new StringBuffer().append("").append(hashPartC | hashPartD).toString();
            }

            setCursor(-1, gameState.gameSpeed);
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
}
