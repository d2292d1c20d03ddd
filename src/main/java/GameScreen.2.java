import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen implements CommandListener {
    private long startTime;
    private boolean loaded;
    int playerId;
    int mode; // 0-7: built-in maps, above 7: maps from the record store
    int cameraY2;
    int phase2;
    private boolean paused;
    private boolean finished;
    int mapSet;
    private short[] itemIds2 = new short[100];
    int bonusLevel;
    int bonus2;
    private boolean dirty2;
    boolean hasFocus;
    private int cursor;
    byte cursorKind;
    String statusText;
    byte code;
    byte cursorX;
    byte cursorY;
    private byte burstLevel;
    short cursorOffset;
    private short lastTarget;
    private short effectSprite;
    private byte hoverX;
    byte bombCount;
    private short activeTrap;
    short anchor;
    short pendingTarget;
    int actionDuration;
    private short actionId;
    private short animDelay;
    byte[] commandIds = new byte[16];
    byte[] columnHeights = new byte[6];
    int cellCount;
    int action;
    private boolean keyPending;
    int actionTarget;
    private short[] iconIds;
    private short[] spriteRanges;
    byte gold;
    int activeTool;
    byte checkValue;
    byte[] enemyTable = new byte[14];
    byte[] itemIconTable = new byte[20];
    byte[] codes = new byte[2];
    byte[] range = new byte[2];
    byte goalFlags;
    byte difficulty2;
    byte bonus3;
    byte blastRange;
    private int cursorPos;
    byte[] saveBuffer;
    private int bufferOffset;
    private boolean dirtyFlag;
    String label;
    private int readBitPos; // read position in saveBuffer
    private Image icon;
    private String[][] cells = new String[3][50];
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    GameConfig config;
    byte[] byteTable;
    short[] offsetTable;
    private byte[] cells2;
    private byte[][] tileFlags;
    private short[][] cellMap;
    String saveName;
    int stageCode;
    private int checksumRead;
    private int checksum;

    final void writeHeader() {
        saveBuffer[0] = (byte) mode;
        stageCode = (mode > 7) ? itemIds2[mode - 7 - 1] : -1;
        if (mode > 7) {
            saveBuffer[1] = (byte) (stageCode >> 8);
            saveBuffer[2] = (byte) stageCode;
        }
        saveBuffer[3] = (byte) (gameState.sessionId >> 8);
        saveBuffer[4] = (byte) gameState.sessionId;
        saveBuffer[5] = (byte) (gameState.playerSlot ^ 1);
        saveBuffer[6] = (byte) cellCount;
        saveBuffer[7] = (byte) ("k610".length());
        for (int i1 = 0 ; i1 < saveBuffer[7] ; i1++) {
            saveBuffer[i1 + 8] = (byte) ("k610".charAt(i1));
        }
        config.bufferLength = 8 + saveBuffer[7];
        config.stateFlag = 1;
        gameState.nextAction = 0;
        bufferOffset = 0;
    }

    final void beginSaving() {
        config.stateFlag = 2;
        gameState.nextAction = 8;
    }
    final void completeLoad() {
        if (saveBuffer[0] == 0) {
            if (config.selectedIndex < 0) {
                saveName = "";
                for (int i1 = 0 ; i1 < saveBuffer[1] ; i1++) {
                    saveName += (char) (saveBuffer[i1+2] & 0xFF);
                }
            }
            config.bufferLength = 1;
            if (action == 0x47) {
                saveState(false);
                dirtyFlag = true;
            }
            if (dirtyFlag) {
                dirty2 = false;
                loadLevelData();
                loadState(action != 0x47);
                config.bufferLength += checksum;
            }
            config.stateFlag = 1;
            gameState.nextAction = 2;
            bufferOffset = 0;
        } else {
            config.clear();
            gameState.nextAction = -1;
        }
    }
    final void handleCancel() {
        gameState.eventHandled = false;
        if (action != 0x47) {
            setAction(9, true);
        } else {
            gameState.autoPlay = true;
        }
    }
    final void startGame() {
        config.stateFlag = 2;
        gameState.nextAction = 1;
    }
    final void readHeader() {
        mode = saveBuffer[0];
        stageCode = ((saveBuffer[1]&0xFF)<<8) + (saveBuffer[2]&0xFF);
        if (mode > 7) {
            for (mode = (mapSet-1)*50 ;
                (mode < (mapSet*50)) && (itemIds2[mode] != stageCode) ;
                mode++);
        }
        checksumRead = ((saveBuffer[3]&0xFF)<<8) + (saveBuffer[4]&0xFF);
        gameState.playerSlot = saveBuffer[5];
        cellCount = saveBuffer[6];
        saveName = "";
        for (int i1 = 0 ; i1 < saveBuffer[7] ; i1++) {
            saveName += (char) (saveBuffer[i1+8] & 0xFF);
        }
        bufferOffset = 0;
        if ((mode < (mapSet * 50)) && (checksumRead == gameState.sessionId)) {
            if (mode > 7) mode += 8;
            dirty2 = false;
            loadLevelData();
            saveBuffer[0] = 0;
            saveBuffer[1] = (byte) ("k610".length());
            for (int i1 = 0 ; i1 < saveBuffer[1] ; i1++) {
                saveBuffer[i1+2] = (byte) ("k610".charAt(i1));
            }
            config.bufferLength = 2 + saveBuffer[1];
        } else {
            saveBuffer[0] = -1;
            setAction(0x49, true);
            config.bufferLength = 1;
        }
        config.stateFlag = 1;
        gameState.nextAction = 7;
    }
    final void handleExit() {
        if (action == 0x49) {
            config.clear();
            gameState.nextAction = -1;
        } else {
            config.stateFlag = 2;
            gameState.nextAction = 3;
        }
    }
    final void handleConfirm() {
        bufferOffset = config.bufferLength;
        dirtyFlag = bufferOffset > 1;
        if (dirtyFlag) {
            loadState(true);
        }
        bufferOffset = 0;
        gameState.eventHandled = false;
        if (action != 0x47) {
            setAction(9, true);
        } else {
            gameState.autoPlay = true;
        }
    }

    private void loadLevelData() {
        board.reset();
        loadLevel(mode);
        cursor = 0;
        for (int i1 = 0 ; i1 < 6 ; i1++) {
            columnHeights[i1] = 0;
        }
        columnHeights[2] = byteTable[offsetTable[131] + Math.min(mode,7)];
        columnHeights[3] = byteTable[offsetTable[129] + Math.min(mode,7)];
        columnHeights[5] = byteTable[offsetTable[130] + Math.min(mode,7)];
        if (mapSet == 2) {
            board.setCount(cellCount);
        } else {
            cellCount = 0;
        }
        for (int i1 = 0 ; i1 < enemyTable.length ; i1++) {
            enemyTable[i1] = byteTable[offsetTable[124] + i1];
        }
        for (int i1 = 0 ; i1 < itemIconTable.length ; i1++) {
            itemIconTable[i1] = byteTable[offsetTable[125] + i1];
        }
        bonus2 = bonusLevel = 2;
        activeTrap = -1;
        burstLevel = -1;
        effectSprite = -1;
        lastTarget = 0;
        cursorOffset = 0;
        activeTool = 0;
        anchor = -1;
        actionId = -1;
        bombCount = -1;
        cursorX = cells2[5252 + gameState.playerSlot * 50 + 1];
        cursorY = cells2[5353 + gameState.playerSlot * 50 + 1];
        resetView();
        gold = -1;
        for (int i1 = 0 ; i1 < commandIds.length ; i1++) {
            commandIds[i1] = -1;
        }
        animDelay = 0;
        checkValue = -1;
        short[] statusRow;
        (statusRow = gameState.statusValues[gameState.playerSlot])[4] =
            gameState.statusValues[gameState.playerSlot ^ 1][4] =
            1000;
        blastRange = -1;
        bonus3 = -1;
        goalFlags = -1;
        pendingTarget = -1;
        byte[] range = this.range;
            this.range[1] = 20;
            range[0] = 20;
        (codes = this.codes)[0] = 15;
        codes[1] = 25;
        if (dirty2) {
            for (int i1 = 0 ; i1 < 48 ; i1++) {
                if ((board.unlockMask & (1L<<i1)) != 0L) {
                    board.unlock(i1);
                }
            }
        }
        switch (mode) {
            case 0:
                difficulty2 = 1;
                break;
            case 1:
                difficulty2 = 12;
                break;
            case 2:
                difficulty2 = 17;
                break;
            case 3:
                difficulty2 = 22;
                break;
            case 4:
                difficulty2 = 27;
                break;
            case 5:
                difficulty2 = 32;
                break;
            case 6:
                difficulty2 = 39;
                break;
            default:
                difficulty2 = 46;
        }
        paused = false;
        gameState.score = 0;
        gameState.autoPlayPhase = 0;
        cursorPos = -100;
        config.selectedIndex = -1;
        int[] lengths;
        (lengths = gameState.bufferLengths)[1] = lengths[0] = 0;
        boolean[] ready;
        (ready = gameState.bufferReady)[1] = ready[0] = false;
        gameState.saveBuffer[0] = (byte) (stageCode);
        gameState.saveBuffer[1] = (byte) (gameState.playerSlot ^ gameState.hardcoreFlag);
        gameState.saveBuffer[2] = (byte) (cellCount);
        gameState.saveBuffer[3] = (byte) (gameState.tickCount >> 24);
        gameState.saveBuffer[4] = (byte) (gameState.tickCount >> 16);
        gameState.saveBuffer[5] = (byte) (gameState.tickCount >> 8);
        gameState.saveBuffer[6] = (byte) (gameState.tickCount);
        gameState.saveLength = 7;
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
            gameState.loadResourceBytes("mi"+level);
        } else {
            loadRecordStore(level - 7 - 1);
        }
        readBitPos = 0;
        // a non-negative first byte names a separate tile map resource
        if ((i1 = (byte) readBits(1)) >= 0) {
            gameState.loadResourceBytes("m"+i1);
            readBitPos = 0;
            readTiles();
            gameState.loadResourceBytes("mi"+level);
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
                if (dirty2) {
                    if (i9 >= 15) {
                        cellMap[i11][i10] = (short) (1001 + ((((i9 - 15) / 10) * 100) + (((i9 - 15) % 5) * 20)));
                    } else {
                        spawnUnit((byte) i9, i10, i11, i9 / 8, i12, true);
                    }
                }
                if ((i9 < 15) && ((i9 / 8) == gameState.pendingEvent)) {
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
                board.spawnTable[i5][i4][20] = (byte) readBits(1);
                for (i6 = 0 ; i6 < board.spawnTable[i5][i4][20] ; i6++) {
                    for (i7 = 0 ; i7 < 4 ; i7++) {
                        board.spawnTable[i5][i4][(i6 << 2) + i7] = (byte) readBits(1);
                    }
                }
            }
        }
        byte[] tempList2;
        byte[] tempList3;
        tempList2 = board.zoneTable[0];
        tempList3 = board.zoneTable[1];
        board.zoneTable[2][50] = 0;
        tempList3[50] = 0;
        tempList2[50] = 0;
        for (i6 = 0 ; i6 < tempBuffer[0][50] ; i6++) {
            byte tempInt4 = byteTable[offsetTable[109] + tempBuffer[0][i6]];
            for (i7 = 0 ; i7 < board.spawnTable[tempInt4][tempBuffer[3][i6]][20] ; i7++) {
                if ((tempBuffer[1][i6] >= board.spawnTable[tempInt4][tempBuffer[3][i6]][i7
                    << 2]) &&
                    (tempBuffer[2][i6] >= board.spawnTable[tempInt4][tempBuffer[3][i6]][(i7
                    << 2) + 1]) &&
                    (tempBuffer[1][i6] < (board.spawnTable[tempInt4][tempBuffer[3][i6]][i7 << 2]
                    + board.spawnTable[tempInt4][tempBuffer[3][i6]][(i7 << 2) + 2])) &&
                    (tempBuffer[2][i6] < (board.spawnTable[tempInt4][tempBuffer[3][i6]][(i7 << 2)
                    + 1] + board.spawnTable[tempInt4][tempBuffer[3][i6]][(i7 << 2) + 3]))) {
                    board.zoneTable[tempBuffer[3][i6]][board.zoneTable[tempBuffer[3][i6]][50]] =
                        tempBuffer[0][i6];
                    board.zoneTable[tempBuffer[3][i6]][50]++;
                    break;
                }
            }
            if ((tempInt4 == 1) && dirty2 &&
                (i7 >= board.spawnTable[tempInt4][tempBuffer[3][i6]][20])) {
                cells2[6666 + i6 + (gameState.pendingEvent * 50) + 1] = 3;
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.slotTable[i8][40] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.slotTable[i8][40] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.slotTable[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.itemTable[i8][40] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.itemTable[i8][40] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.itemTable[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.slotCounts[i8] = (byte) readBits(1);
            i1 = readBits(1);
            for (i6 = 0 ; i6 < i1 ; i6++) {
                board.slotValues[i8][i6] = (byte) readBits(1);
            }
            for (i6 = 0 ; i6 < (board.slotCounts[i8] + 1) ; i6++) {
                board.slotIds[i8][i6] = (byte) readBits(1);
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.pathTable[i8][8] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.pathTable[i8][8] ; i6++) {
                for (i7 = 0 ; i7 < 2 ; i7++) {
                    board.pathTable[i8][(i6 << 1) + i7] = (byte) readBits(1);
                }
            }
        }
        for (i8 = 0 ; i8 < 3 ; i8++) {
            board.gridTable[i8][8] = (byte) readBits(1);
            for (i6 = 0 ; i6 < board.gridTable[i8][8] ; i6++) {
                for (i7 = 0 ; i7 < 4 ; i7++) {
                    board.gridTable[i8][(i6 << 2) + i7] = (byte) readBits(1);
                }
            }
        }
        board.groupCount = readBits(1);
        for (i5 = 0 ; i5 < board.groupCount ; i5++) {
            for (i4 = 0 ; i4 < 6 ; i4++) {
                board.stateTable[i4][i5] = (byte) readBits(1);
            }
        }
        if (level > 7) {
            int i10 = readBits(2);
            int i11 = 0;
            for (int i9 = 0 ; i9 < i10 ; i9++) {
                if ((i3 = readBits(1)) == 124) {
                    hud.setCell(i11 + 129 + 1,
                        (short) (hud.getCell(129) + i9 - i11));
                    i11++;
                } else {
                    hud.setCell(
                        hud.getCell(129) + i9 - i11,
                        byteTable[offsetTable[139] + i3]);
                    hud.setIcon(
                        hud.getCell(129) + i9 - i11,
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
        iconIds = gameState.iconIdSets[i1];
        spriteRanges = gameState.spriteRangeSets[i1];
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
                        tileFlags[row][col] = (byte) (spriteRanges[i5] + (board.random.nextInt() & 0xFFFF) % (spriteRanges[i5 + 1] - spriteRanges[i5]));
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
                for (int i5 = x ; i5 < x + gameState.spriteInfo[18][iconIds[i4]] ; i5++) {
                    for (int i6 = y ; i6 < y + gameState.spriteInfo[19][iconIds[i4]] ; i6++) {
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
}
