import java.util.Random;

public final class BattleBoard {
    private static boolean debug = false;
    private int stepCount;
    private static byte VIEW_COLUMNS = 15;
    private static byte VIEW_ROWS = 10;
    byte mapWidth;
    byte mapHeight;
    byte lastPitchLag2;
    byte lastPitchLag3;
    private static byte MAX_COLUMN = 15;
    private static byte MAX_ROW = 15;
    private static byte PHASE_IDLE = 0;
    private static byte PHASE_START = 1;
    private static byte PHASE_RUN = 2;
    private static byte PHASE_END = 3;
    private static byte CODEBOOK_SIZE = 21;
    private static byte COMMAND_FIELDS = 6;
    private static short TABLE_BASE = 132;
    byte[] cellTypes = new byte[400];
    byte[] endXs = new byte[400];
    byte[] endYs = new byte[400];
    byte[] cellFlags = new byte[400];
    private byte[] gainTableA = new byte[2];
    long blockedBits;
    long availableMask;
    long appliedFlags;
    private int turnIndex;
    byte boxHeight;
    boolean[] activated = new boolean[3];
    byte[][][] adaptiveCodebook = new byte[2][3][21];
    byte[][] regions = new byte[3][41];
    byte[][] snapshotBoard = new byte[3][41];
    byte[] slotIndex = new byte[3];
    byte[][] slotQueue;
    byte[][] attackZones = new byte[3][9];
    boolean[] blockedFlags = new boolean[3];
    boolean[] buildBlocked = new boolean[3];
    private boolean dirty;
    // Command scheduling
    byte[][] commandQueue = new byte[6][100];
    int commandCount;
    int lastCommandTick;
    int bitPositionA;
    // Core state
    byte[] active2 = new byte[3];
    byte fineGainF;
    Random rng;
    private byte[] damageTable = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] tableModes = {1, 4, 0};
    private int cellIndex;
    private boolean firstPass = true;
    private short[] costTable = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    // GameCanvas reference
    GameCanvas board;
    MapScreen player;
    private byte[] lookupTable;
    private short[] offsets;
    private short[][] board2;
    private byte[][] cellHeads;
    private byte[] cellNext;
    private byte[][] commandData;
    private byte[] cellData;
    private byte[][] effectData;
    private byte[][] effectHeads;
    private byte[][] attackTable;

    private void addHitMarker(short target, byte listIndex, byte kind, byte amount, byte cellX, byte cellY) {
        for (byte slot = (byte) 1; slot < 101; ++slot) {
            if (((byte[]) null)[slot] < 0) {
                ((short[]) null)[slot] = target;
                ((byte[]) null)[slot] = listIndex;
                ((byte[]) null)[slot] = kind;
                ((byte[]) null)[slot] = amount;
                ((byte[]) null)[slot] = cellX;
                ((byte[]) null)[slot] = 0;
                ((byte[]) null)[slot] = cellY;
                ((byte[]) null)[slot] = ((byte[]) null)[listIndex];
                ((byte[]) null)[listIndex] = slot;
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
                this.commandData[4][slot] = (byte) (this.board.tick % 30);
                this.commandData[5][slot] = type;
                this.commandData[6][slot] = (byte) (type < 6 ? 0 : this.board.tick % (this.costTable[type + 1] - this.costTable[type]));
                this.cellNext[slot] = this.cellHeads[cellY][cellX];
                this.cellHeads[cellY][cellX] = slot;
                if (this.board.showView == 1 && cellX >= this.lastPitchLag2 - 1 && cellY >= this.lastPitchLag3 - 1
                        && cellX <= this.lastPitchLag2 + 8 && cellY <= this.lastPitchLag3 + this.boxHeight) {
                    this.player.graphicsIndex = 0;
                    this.player.drawGroup
                            (this.costTable[type] + this.commandData[6][slot], (cellX - this.board.offsetX) * 30 + offsetX - 90, (cellY - this.board.offsetY) * 20
                                    + offsetY - 60);
                }
                break;
            }

            // Remember the effect of the highest type that lies outside the visible area
            if (this.commandData[5][slot] > evictType
                    && (this.commandData[0][slot] < this.lastPitchLag2 || this.commandData[0][slot] > this.lastPitchLag2 + 8
                    || this.commandData[1][slot] < this.lastPitchLag3 || this.commandData[1][slot] > this.lastPitchLag3 + this.boxHeight)) {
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
                    if (this.board.showView == 1 && cellX >= this.lastPitchLag2 - 1 && cellY >= this.lastPitchLag3 - 1 && cellX <=
                            this.lastPitchLag2 + 8 && cellY <= this.lastPitchLag3 + this.boxHeight) {
                        this.player.graphicsIndex = 0;
                        this.player.drawGroup(this.costTable[this.commandData[5][this.cellHeads[cellY][cellX]]] + this.commandData[6][this.cellHeads[cellY][cellX]], (cellX - this.board.offsetX) * 30 + this.endXs[this.cellIndex] - 90, (cellY - this.board.offsetY) * 20 + this.endYs[this.cellIndex] - 60);
                    }
                } else {
                    this.commandData[4][this.cellHeads[cellY][cellX]] = 0;
                }
            }
        }

    }

    private void addSpriteEffect(byte cellX, byte cellY, byte offsetX, byte offsetY, int type) {
        if (cellX >= this.lastPitchLag2 - 3 && cellY >= this.lastPitchLag3 - 2 && cellX < this.lastPitchLag2 + 8 && cellY <
                this.lastPitchLag3 + this.boxHeight) {
            for (byte slot = 0; slot < 50; ++slot) {
                if (this.effectData[1][slot] == -1) {
                    this.effectData[1][slot] = 0;
                    this.effectData[0][slot] = (byte) type;
                    this.effectData[2][slot] = (byte) (cellX - this.lastPitchLag2 + 3);
                    this.effectData[3][slot] = (byte) (cellY - this.lastPitchLag3 + 2);
                    this.effectData[4][slot] = (byte) (offsetX - 1 + (this.board.tick & 0xffff) % 3);
                    this.effectData[5][slot] = (byte) (offsetY - 1 + (this.board.tick - 7 & 0xffff) % 3);
                    this.effectData[6][slot] = this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]];
                    this.effectHeads[this.effectData[3][slot]][this.effectData[2][slot]] = slot;
                    return;
                }
            }

        }
    }

    private void updateUnitTimers() {
        for (byte slot = (byte) 1; slot < 101; ++slot) {
            if (((byte[]) null)[slot] >= 0) {
                ((byte[]) null)[slot]++;
                if (((byte[]) null)[slot] > this.board.rangeTable[12][((short[]) null)[slot]] - this.board.rangeTable[11][((short[]) null)[slot]]) {
                    ((byte[]) null)[slot] = -1;
                    if (((byte[]) null)[((byte[]) null)[slot]] != slot) {
                        for (byte node = ((byte[]) null)[((byte[]) null)[slot]]; ((byte[]) null)[node] != 0; node = ((byte[]) null)[node]) {
                            if (((byte[]) null)[node] == slot) {
                                ((byte[]) null)[node] = ((byte[]) null)[slot];
                                break;
                            }
                        }
                    } else {
                        ((byte[]) null)[((byte[]) null)[slot]] = ((byte[]) null)[slot];
                    }

                    ((byte[]) null)[slot] = 0;
                }
            }
        }

    }

    private void advanceCommands() {
        for (byte slot = (byte) 1; slot < 90; ++slot) {
            if (this.commandData[4][slot] >= 0 && (slot & 15) == (this.board.tick & 15)
                    && ((this.commandData[4][slot] + 1) % 30 != 0 || this.commandData[0][slot] < this.lastPitchLag2
                    || this.commandData[0][slot] >= this.lastPitchLag2 + 8 || this.commandData[1][slot] < this.lastPitchLag3
                    || this.commandData[1][slot] >= this.lastPitchLag3 + this.boxHeight)) {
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
                            this.commandData[6][slot] = (byte) ((this.board.tick & 0xffff) % (this.costTable[this.commandData[5][slot]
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
                if (this.effectData[1][slot] > this.board.rangeTable[6][this.effectData[0][slot]] - this.board.rangeTable[5][this.effectData[0][slot]]) {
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
                if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight && (this.board2[y][x] >= 1 && this.board2[y][x] <= 100
                        || -this.board2[y][x] >= 1 && -this.board2[y][x] <= 100 || this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200)) {
                    byte armor = this.board2[y][x] > 100 ? 0 : (this.board2[y][x] > 0 ? this.attackTable[2][this.cellData[2323
                            + this.board2[y][x]]] : this.gainTableA[(-this.board2[y][x] - 1) / 50]);
                    int damage = this.lookupTable[this.offsets[68] + this.turnIndex]
                            * this.lookupTable[this.offsets[70 + this.turnIndex] + Math.abs(dy) * (this.lookupTable[this.offsets[69] + this.turnIndex] + 1)
                            + Math.abs(dx)] / 12;
                    this.addHitMarker(this.board2[y][x], (byte) 0, (byte) 22, (byte) Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), (byte) x, (byte) y);
                }
            }
        }

        byte baseFrame = this.damageTable[this.tableModes[this.turnIndex]];
        this.addSpriteEffect(centerX, centerY, (byte) 0, (byte) 0, baseFrame + (this.rng.nextInt() & 0xffff) % (this.damageTable[this.tableModes[this.turnIndex] + 1] - this.damageTable[this.tableModes[this.turnIndex]]));
        this.stackCellEffect(centerX, centerY, (byte) 0, (byte) 0);
    }

    // Squad auto-management AI

    private void updateSquads() {
        if (this.board.side >= 0) {
            byte squad;
            int placed;
            for (squad = 0; squad < 3; ++squad) {
                if (this.slotIndex[squad] >= 0 && this.active2[squad] > 0 && this.board.tick % (this.activated[squad] ? (this.player.activeRowBase == 0 ? 800 : 300) : 200) / 10 == squad + 1) {
                    long claimed = 0L;
                    placed = 0;

                    int unitSlot;
                    scan:
                    while (placed < this.slotQueue[squad][50]) {
                        unitSlot = this.board.side == 1 ? 51 : 1;
                        byte unitType = this.slotQueue[squad][placed];

                        do {
                            if (unitSlot > (this.board.side == 1 ? 100 : 50)) {
                                // No existing unit fills this queue entry: try to place a new one in a free spot
                                byte zoneSet = this.lookupTable[this.offsets[109] + unitType];

                                for (int attempt = 0; attempt < 20; ++attempt) {
                                    int zone = (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][20];
                                    int spawnX = this.adaptiveCodebook[zoneSet][squad][zone << 2]
                                            + (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 2];
                                    int spawnY = this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 1]
                                            + (this.rng.nextInt() & 0xffff) % this.adaptiveCodebook[zoneSet][squad][(zone << 2) + 3];
                                    int free = 1;

                                    for (int checkX = spawnX - 1; checkX <= spawnX + this.board.sizeTable[18][unitType] && free != 0; ++checkX) {
                                        for (int checkY = spawnY - 1; checkY <= spawnY + this.board.sizeTable[19][unitType] && free != 0; ++checkY) {
                                            if (this.board2[checkY][checkX] != 0) {
                                                free = 0;
                                            }
                                        }
                                    }

                                    if (free != 0) {
                                        this.player.placeUnit(unitType, spawnX, spawnY, this.board.side, squad, false);
                                        break;
                                    }
                                }
                                break scan;
                            }

                            if ((this.cellData[unitSlot + 5454] + 1 & 255) > 1 && this.cellData[unitSlot + 5656] == unitType && this.cellData[unitSlot + 6666] == squad
                                    && (claimed & 1L << (unitSlot - (this.board.side == 1 ? 51 : 1))) == 0L) {
                                claimed |= 1L << (unitSlot - (this.board.side == 1 ? 51 : 1));
                                break;
                            }

                            ++unitSlot;
                        } while (true);

                        ++placed;
                    }

                    if (!this.activated[squad]) {
                        this.activated[squad] = placed >= this.lookupTable[this.offsets[108] + this.slotIndex[squad] + 1];
                    }
                }
            }

            for (squad = 0; squad < 3; ++squad) {
                if (this.blockedFlags[squad] && this.active2[squad] > 0 && this.board.tick % 200 / 10 == squad + 7) {
                    this.buildBlocked[squad] = false;

                    for (int unit = this.board.side == 1 ? 1 : 51; unit <= (this.board.side == 1 ? 50 : 100) && !this.buildBlocked[squad];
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

                        for (int area = 0; area < this.snapshotBoard[squad][40] && !built; ++area) {
                            for (int x = this.snapshotBoard[squad][area << 2]; x < this.snapshotBoard[squad][area << 2] + this.snapshotBoard[squad][(area << 2) + 2] && !built; ++x) {
                                for (int y = this.snapshotBoard[squad][(area << 2) + 1]; y < this.snapshotBoard[squad][(area << 2) + 1] + this.snapshotBoard[squad][(area << 2) + 3] && !built; ++y) {
                                    if (this.board2[y][x] == 0) {
                                        this.board2[y][x] = (short) (this.board.side == 1 ? 1101 : 1001);
                                        if (x > this.lastPitchLag2 && y > this.lastPitchLag3 && x < this.lastPitchLag2 + 8 && y < this.lastPitchLag3 + this.boxHeight) {
                                            this.player.animState = 4;
                                        }

                                        built = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.board.side == 1) {
                for (squad = 0; squad < 3; ++squad) {
                    if (this.regions[squad][40] > 0 && this.active2[squad] > 0 && this.board.tick % 100 / 10 == squad + 4 && !this.buildBlocked[squad]) {
                        this.plantDecoy(squad);
                    }
                }
            }

            if (!this.dirty && this.board.tick % 420 / 10 == 12) {
                for (byte unit = this.board.side == 1 ? (byte) 51 : (byte) 1; unit <= (this.board.side == 1 ? 100 : 50) && !this.dirty; ++unit) {
                    if ((this.cellData[unit + 5454] + 1 & 255) > 1 && (this.cellData[unit + 5656] == 4 || this.cellData[unit + 5656] == 12) && this.cellData[unit + 6868] < 0 && this.rng.nextInt() % 10 < 4 * (1 + this.player.activeRowBase)) {
                        this.dirty = true;

                        for (int bit = this.board.side == 1 ? 24 : 0; bit < (this.board.side == 1 ? 48 : 24); ++bit) {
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

        while (this.lastCommandTick < this.commandCount && this.board.tick >= this.bitPositionA + (this.commandQueue[4][this.lastCommandTick] & 255) * 10 && (this.fineGainF != 0 || this.player.currentLevel != 2 && this.player.currentLevel != 5)) {
            (new StringBuffer()).append(" Command ").append(this.lastCommandTick).append(" = ").append(this.commandQueue[0][this.lastCommandTick]).append(" ").append(this.commandQueue[5][this.lastCommandTick]).append(" ").append(this.commandQueue[3][this.lastCommandTick]).append(" ").append(this.commandQueue[1][this.lastCommandTick]).append(" ").append(this.commandQueue[2][this.lastCommandTick]).append(" made on tick ").append(this.board.tick).toString();
            switch (this.commandQueue[0][this.lastCommandTick]) {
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

            ++this.lastCommandTick;
            this.bitPositionA = this.board.tick;
        }

        if (this.board.side >= 0) {
            this.issueOrders();
            this.scheduleAllRoutes();
        }

    }
}
