import java.util.Random;

public final class BattleBoard {

    private static boolean paused = false;
    private static boolean paused2 = false;

    private int turnIndex;

    byte lastPitchLag2;
    byte lastPitchLag3;

    private static byte CELL_EMPTY = 0;
    private static byte CELL_SHIP = 1;
    private static byte CELL_HIT = 2;
    private static byte CELL_MISS = 3;
    private static byte CELL_SUNK = 4;

    private static byte ACTION_BUILD = 31;
    private static byte ACTION_REPAIR = 15;
    private static byte ACTION_TRAIN = 5;

    private static short floweredSlidingWindowSize = 132;
    private static short pulsesPerSecondEntry = 139;

    private byte[][] lpcHistory = new byte[2][2];

    byte[] cellPrevState = new byte[400];
    byte[] unitHealth = new byte[400];
    byte[] dataOne = new byte[14];
    byte[] dataTwo;
    long blockedBits;
    long availableMask;
    long appliedFlags;
    byte victoryState;
    byte errorStateC;
    byte baseStrength;
    private byte bestValue;
    private byte packetFlagB;
    private byte colArg;
    private byte packetFlagD;
    private int side;
    byte boxHeight;
    boolean[] activated = new boolean[3];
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
    byte[][] commandQueue = new byte[6][100];
    byte gainStateA;
    byte gainStateB;
    byte delay;
    int bitPositionA;
    int lastCommandTick;
    int bitPositionC;
    byte[][] equipped = new byte[2][3];
    byte[] equipment = new byte[3];
    int[] equipTimes = new int[3];
    int[] equipStamps = new int[3];
    byte pendingRepeat;
    byte[] active2 = new byte[3];
    byte[][] patternRows = new byte[3][10];
    byte fineGainA;
    byte boundMinX;
    byte boundMinY;
    byte boundMaxX;
    byte boundMaxY;
    byte fineGainF;
    int fineGainCount;
    Random rng;
    private byte markPass;
    private int index;
    private int cellIndex;
    private boolean active = true;
    private int accumG;
    private int accumH;
    GameCanvas board;
    MapScreen player;
    private byte[] lookupTable;
    private short[] offsets;
    private short[][] board2;
    private byte[] cellData;
    private short[][] dTable;

    // Script opcodes 20-24: equipment, loop markers and level setup.
    private void runSetupOps() {
        switch (commandQueue[0][bitPositionA]) {
            case 20:
                if (commandQueue[3][bitPositionA] / 30 == 0) {
                    equipped[0][commandQueue[5][bitPositionA]] = equipped[1][commandQueue[5][bitPositionA]] = commandQueue[3][bitPositionA];
                } else {
                    equipped[commandQueue[3][bitPositionA] / 30 - 1][commandQueue[5][bitPositionA]] = (byte) (commandQueue[3][bitPositionA] % 30);
                }
                equipStamps[commandQueue[5][bitPositionA]] = board.tick;
                return;
            case 21:
                equipment[commandQueue[5][bitPositionA]] = commandQueue[3][bitPositionA];
                equipTimes[commandQueue[5][bitPositionA]] = board.tick;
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
                player.headerLen = commandQueue[1][bitPositionA];
                player.dataStart = commandQueue[2][bitPositionA];
                if (gainStateA == 2) {
                    victoryState = 1;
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
                if (pendingRepeat != 0 && dTable[board.currentSide][0] + pendingRepeat > 50) {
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
                                * (player.activeRowBase > 0 ? side == board.playerSide ? baseStrength : errorStateC : (byte) 10) / 10 && (pendingRepeat != 0
                                || side != board.currentSide
                                || dTable[side][0] < (player.mode != 2 ? lookupTable[offsets[132] + player.depth] : (byte) 50))) {
                            findFreeCell(127, commandQueue[1][bitPositionA], commandQueue[2][bitPositionA]);
                            byte[] table = lookupTable;
                            int pos = offsets[base] + lookupTable[offsets[base + 1] + variant];
                            BattleBoard self = this;
                            byte pick = table[pos + (rng.nextInt() & 65535)
                                    % (lookupTable[offsets[base + 1] + variant + 1] - lookupTable[offsets[base + 1] + variant])];
                            int best = side * 7;
                            for (int k = side * 3 + 1; k <= side * 3 + 2; k++) {
                                for (int m = lookupTable[offsets[96 + (k << 1)] + player.counters[k]]; m
                                        < lookupTable[offsets[96 + (k << 1)] + player.counters[k] + 1]; m++) {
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
                player.cellHeight = (byte) (commandQueue[3][bitPositionA] + player.speedLevel);
                return;
            case 29:
                delay = commandQueue[3][bitPositionA];
                if (player.cellHeight < 0) {
                    player.cellHeight = 50;
                    return;
                } else {
                    player.playerIndex = 50;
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
                player.dropCount = (byte) (commandQueue[3][bitPositionA] + player.speedLevel);
                return;
            case 35:
                BattleBoard self = this;
                int slot = commandQueue[5][bitPositionA] < 3 && board.playerSide == 1 ? 51 : 1;
                while (true) {
                    self.index = slot;
                    if (index > (commandQueue[5][bitPositionA] < 3 && board.playerSide == 1 ? 100 : 50)) {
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
                                        board2[row][col] = board.playerSide == 1 ? (short) 1101 : (short) 1001;
                                        if (col > lastPitchLag2 && row > lastPitchLag3 && col < lastPitchLag2 + 8 && row < lastPitchLag3 + boxHeight) {
                                            player.animState = 4;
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
                player.actionCode = -1;
                player.endX = -1;
                player.nextAction = -1;
                player.cursorCol = commandQueue[1][bitPositionA];
                player.cursorRow = commandQueue[2][bitPositionA];
                player.recenterView();
                if (fineGainF == 1 && player.currentLevel == 2) {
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
                side = board.currentSide;
                markPass = 0;
                markRadius(packetFlagB, colArg, packetFlagD);
                markPass = 1;
                markRadius(packetFlagB, colArg, packetFlagD);
                return;
            case 38:
                pendingRepeat = commandQueue[3][bitPositionA];
                return;
            case 39:
                if (player.isVisible) {
                    player.cellHeight = (byte) (commandQueue[3][bitPositionA] + player.speedLevel);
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
        player.level = levelId;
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
                    player.counters[2] = 2;
                }
                player.counters[5] = 1;
                return;
            case 23:
                appliedFlags |= 0x117e80L;
                appliedFlags |= 0x157e00000000L;
                if (player.mode == 2) {
                    player.counters[2] = 4;
                }
                player.counters[5] = 0;
            default:
                return;
        }
        player.counters[2] = 0;
        player.counters[5] = 2;
    }

    private void placeQueuedShips() {
        for (int side = 0; side < 3; side++) {
            if (slotIndex[side] >= 0 && active2[side] > 0 && board.tick % (activated[side] ? player.activeRowBase == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                long mask = 0;
                int j = 0;
                while (j < slotQueue[side][50]) {
                    int s = board.playerSide == 1 ? 51 : 1;
                    byte unit = slotQueue[side][j];
                    for (; s <= (board.playerSide == 1 ? 100 : 50); s++) {
                        if ((cellData[s + 5454] + 1 & 255) > 1 && cellData[s + 5656] == unit && cellData[s + 6666] == side && (mask & (long) (1 << s - (board.playerSide == 1 ? 51 : 1))) == 0) {
                            mask |= (long) (1 << s - (board.playerSide == 1 ? 51 : 1));
                            break;
                        }
                    }
                    if (s <= (board.playerSide == 1 ? 100 : 50)) {
                        j++;
                    } else {
                        // One placement attempt per pass for the first missing unit.
                        byte kind = lookupTable[offsets[109] + unit];
                        for (int attempt = 0; attempt < 20; attempt++) {
                            BattleBoard self = this;
                            int idx = (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][20];
                            byte bx = adaptiveCodebook[kind][side][idx << 2];
                            BattleBoard selfB = this;
                            int px = bx + (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][(idx << 2) + 2];
                            byte by = adaptiveCodebook[kind][side][(idx << 2) + 1];
                            BattleBoard selfC = this;
                            int py = by + (rng.nextInt() & 65535) % adaptiveCodebook[kind][side][(idx << 2) + 3];
                            int free = 1;
                            for (int dx = px - 1; dx <= px + board.unitStats[18][unit] && free != 0; dx++) {
                                for (int dy = py - 1; dy <= py + board.unitStats[19][unit] && free != 0; dy++) {
                                    if (board2[dy][dx] != 0) {
                                        free = 0;
                                    }
                                }
                            }
                            if (free != 0) {
                                player.addUnit(unit, px, py, board.playerSide, side, false);
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!activated[side]) {
                    activated[side] = j >= lookupTable[offsets[108] + slotIndex[side] + 1];
                }
            }
        }
    }

    private void markReservedAreas() {
        for (int side = 0; side < 3; side++) {
            if (blockedFlags[side] && active2[side] > 0 && board.tick % 200 / 10 == side + 7) {
                buildBlocked[side] = false;
                for (int cell = board.playerSide == 1 ? 1 : 51; cell <= (board.playerSide == 1 ? 50 : 100) && !buildBlocked[side]; cell++) {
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
                                    board2[row][col] = board.playerSide == 1 ? (short) 1101 : (short) 1001;
                                    if (col > lastPitchLag2 && row > lastPitchLag3 && col < lastPitchLag2 + 8 && row < lastPitchLag3 + boxHeight) {
                                        player.animState = 4;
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
            if (regions[side][40] > 0 && active2[side] > 0 && board.tick % 100 / 10 == side + 4 && !buildBlocked[side]) {
                plantDecoy(side);
            }
        }
    }

    private void plantDecoy(int side) {
        BattleBoard self = this;
        int pick = (rng.nextInt() & 65535) % regions[side][40];
        byte x0 = regions[side][pick << 2];
        BattleBoard selfB = this;
        int x = x0 + (rng.nextInt() & 65535) % regions[side][(pick << 2) + 2];
        byte y0 = regions[side][(pick << 2) + 1];
        BattleBoard selfC = this;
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
            BattleBoard selfD = this;
            row[x] = (short) (121 + (rng.nextInt() & 65535) % overflowCount);
        }
    }

    private void claimFreeBit() {
        if (board.tick % 420 / 10 != 12) {
            return;
        }
        byte current = board.playerSide == 1 ? (byte) 51 : (byte) 1;
        while (true) {
            byte cell = current;
            if (current > (board.playerSide == 1 ? 100 : 50) || dirty) {
                return;
            }
            if ((cellData[cell + 5454] + 1 & 255) > 1 && (cellData[cell + 5656] == 4 || cellData[cell + 5656] == 12) && cellData[cell + 6868] < 0) {
                BattleBoard self = this;
                if (rng.nextInt() % 10 < 4 * (1 + player.activeRowBase)) {
                    dirty = true;
                    for (int bit = board.playerSide == 1 ? 24 : 0; bit < (board.playerSide == 1 ? 48 : 24); bit++) {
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
}
