import java.util.Random;

public final class BattleBoard {

    private static boolean paused = false;
    private byte[][] cellLinks;
    //Map width and height
    byte mapWidth;
    byte mapHeight;
    private static byte cellWidthScale = 30;
    private static byte cellHeightScale = 20;
    private int playerIndex;
    //Grid's top left corner x,y coordinates
    byte lastPitchLag2;
    byte lastPitchLag3;
    //Linked lists and cell arrays
    short[] cellCosts = new short[400];
    byte[] cellX = new byte[400];
    byte[] cellY = new byte[400];
    byte[] endXs = new byte[400];
    byte[] endYs = new byte[400];
    byte[] cellTeam = new byte[400];
    byte[] cellState = new byte[400];
    byte[] cellPrevState = new byte[400];
    byte[] unitHealth = new byte[400];
    byte[] dys = new byte[400];
    byte[] cellTimer = new byte[400];
    byte[] cellLimit = new byte[400];
    byte[] cellKind = new byte[400];
    byte[][][] cellStates = new byte[2][4][400];
    int curPos;
    int bestScore2;
    //Team data
    private byte[] gainTableA = new byte[2];
    long availableMask;
    private int lastIndex;
    private int bestIdx;
    private int cellIndex2;
    byte boxHeight;
    byte gainStateB;
    //Random number generator
    Random rng;
    private byte[] randomSpread = new byte[] {16, 10, 10, 3, 2};
    private byte[] damageTable = new byte[] {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] stepCostTable = new byte[] {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    private short[] baseSpeeds = new short[] {231, 249, 249, 259, 247};
    private int index;
    private int cellIndex;
    private int movedCount;
    private int deltaX;
    private int deltaY;
    private int accumAa;
    private int accumAb;
    private int accumAc;
    GameCanvas board;
    MapScreen player;
    short[][] cellLookup;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private short[][] board2;
    private byte[] cellData;
    private byte[][] attackTable;
    private byte[][] adjustedValues;

    // Moves every live entry of the ring buffer and resolves the ones whose time is up
    final void updateUnits(boolean step) {
        int i;
        this.movedCount = 0;
        GameCanvas.canvasState = 0;
        this.index = 0;
        boolean atHead = true;
        while (this.index < this.bestScore2) {
            this.cellIndex = (this.curPos + this.index) % 400;
            if (this.cellState[this.cellIndex] == 0) {
                if (atHead) {
                    this.movedCount++;
                }
                this.index++;
            } else {
                GameCanvas.canvasState = 2;
                if (this.cellKind[this.cellIndex] != 10 || step) {
                    this.cellTimer[this.cellIndex] += 1;
                }
                if (this.cellKind[this.cellIndex] != 10 || (this.cellTimer[this.cellIndex] <= 6 && step)) {
                    this.endXs[this.cellIndex] += this.unitHealth[this.cellIndex];
                    this.endYs[this.cellIndex] += this.dys[this.cellIndex];
                    if (this.lookupTable[this.offsets[48] + this.cellKind[this.cellIndex]] == 2) {
                        i = 3;
                        while (i > 0) {
                            this.cellStates[0][i][this.cellIndex] = this.cellStates[0][i - 1][this.cellIndex];
                            this.cellStates[1][i][this.cellIndex] = this.cellStates[1][i - 1][this.cellIndex];
                            i--;
                        }
                        this.cellStates[0][0][this.cellIndex] = (byte) -this.unitHealth[this.cellIndex];
                        this.cellStates[1][0][this.cellIndex] = (byte) -this.dys[this.cellIndex];
                    }
                    if (this.lookupTable[this.offsets[39] + this.cellKind[this.cellIndex]] != 0) {
                        this.endXs[this.cellIndex] += this.rng.nextInt() & 1;
                        this.endYs[this.cellIndex] += this.rng.nextInt() & 1;
                    }
                    this.deltaX = (((this.endXs[this.cellIndex] + 3000) + 15) / 30) - 100;
                    this.deltaY = (((this.endYs[this.cellIndex] + 2000) + 10) / 20) - 100;
                    this.cellX[this.cellIndex] += this.deltaX;
                    this.cellY[this.cellIndex] += this.deltaY;
                    this.endXs[this.cellIndex] -= this.deltaX * 30;
                    this.endYs[this.cellIndex] -= this.deltaY * 20;
                }
                if (this.cellX[this.cellIndex] < 0 || this.cellY[this.cellIndex] < 0 || this.cellX[this.cellIndex] >= this.mapWidth || this.cellY[this.cellIndex] >= this.mapHeight) {
                    if (atHead) {
                        this.movedCount++;
                    }
                    this.cellState[this.cellIndex] = 0;
                    this.index++;
                } else {
                    if (this.cellKind[this.cellIndex] == 10 && step && this.cellTimer[this.cellIndex] <= 6 && (this.cellTimer[this.cellIndex] & 1) == 0 && (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || ((this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 1) / 50) != 0)) {
                        if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 1 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 || (16447 & (1 << this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323])) == 0) {
                            if ((this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 100) || ((-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) >= 1 && (-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) <= 100) || (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 1001 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 1200)) {
                                byte defense = this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 100 ? (byte) 0 : this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] > 0 ? this.attackTable[2][this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 2323]] : this.gainTableA[((-this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]]) - 1) / 50];
                                resolveShot(this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                            }
                        } else {
                            resolveShot(this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], this.cellData[this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] + 1616], this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                        }
                    }
                    if (this.cellTimer[this.cellIndex] > this.cellLimit[this.cellIndex]) {
                        if (atHead) {
                            this.movedCount++;
                        }
                        processCell();
                        this.index++;
                    } else {
                        atHead = false;
                        this.index++;
                    }
                }
            }
        }
        this.curPos = (this.curPos + this.movedCount) % 400;
        this.bestScore2 -= this.movedCount;
    }

    private void processCell() {
        if (this.cellKind[this.cellIndex] != 10) {
            // Row of the effect table: 1 when the target is gone or out of reach, 2 for a hit, 0 otherwise
            int outcome = this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0 && this.cellState[this.cellIndex] > 0 && this.cellState[this.cellIndex] <= 100 && (this.cellData[this.cellState[this.cellIndex] + 1616] <= 0 || Math.abs((((this.cellData[this.cellState[this.cellIndex] + 0] - this.cellX[this.cellIndex]) * 30) + this.cellData[this.cellState[this.cellIndex] + 202]) - this.endXs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.cellState[this.cellIndex] + 2323] << 1)] || Math.abs((((this.cellData[this.cellState[this.cellIndex] + 101] - this.cellY[this.cellIndex]) * 20) + this.cellData[this.cellState[this.cellIndex] + 303]) - this.endYs[this.cellIndex]) > this.lookupTable[this.offsets[56] + (this.cellData[this.cellState[this.cellIndex] + 2323] << 1) + 1]) ? 1 : this.cellState[this.cellIndex] >= 0 && this.cellState[this.cellIndex] <= 100 && (this.cellState[this.cellIndex] <= 0 || (16447 & (1 << this.cellData[this.cellState[this.cellIndex] + 2323])) != 0) ? 2 : 0;
            int effect = this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]] + ((this.rng.nextInt() & 65535) % (this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome] + 1] - this.damageTable[this.tableCodes[(this.cellKind[this.cellIndex] * 3) + outcome]]));
            if (this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]] == 0) {
                if (this.cellState[this.cellIndex] > 100 || this.cellPrevState[this.cellIndex] == (this.cellState[this.cellIndex] > 0 ? this.cellData[this.cellState[this.cellIndex] + 3030] : this.cellData[5858 - this.cellState[this.cellIndex]])) {
                    if (effect < 45 || effect >= 51) {
                        addEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
                    } else {
                        addEffect(this.cellData[this.cellState[this.cellIndex] + 0], this.cellData[this.cellState[this.cellIndex] + 101], this.cellData[this.cellState[this.cellIndex] + 202], this.cellData[this.cellState[this.cellIndex] + 303], effect);
                    }
                    byte defense = this.cellState[this.cellIndex] > 100 ? (byte) 0 : this.cellState[this.cellIndex] > 0 ? this.attackTable[2][this.cellData[this.cellState[this.cellIndex] + 2323]] : this.gainTableA[((-this.cellState[this.cellIndex]) - 1) / 50];
                    resolveShot(this.cellState[this.cellIndex], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense), 1), this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                }
            } else {
                if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 0 && (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] < 124 || this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] == 127)) {
                    updateCommandAt(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex]);
                }
                for (int y = Math.max(this.cellY[this.cellIndex] - 1, 0); y <= Math.min(this.cellY[this.cellIndex] + 1, this.mapHeight - 1); y++) {
                    for (int x = Math.max(this.cellX[this.cellIndex] - 1, 0); x <= Math.min(this.cellX[this.cellIndex] + 1, this.mapWidth - 1); x++) {
                        if ((this.board2[y][x] >= 1 && this.board2[y][x] <= 100) || ((-this.board2[y][x]) >= 1 && (-this.board2[y][x]) <= 100) || (this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200)) {
                            byte defense = this.board2[y][x] > 100 ? (byte) 0 : this.board2[y][x] > 0 ? this.attackTable[2][this.cellData[this.board2[y][x] + 2323]] : this.gainTableA[((-this.board2[y][x]) - 1) / 50];
                            resolveShot(this.board2[y][x], this.cellTeam[this.cellIndex], this.cellKind[this.cellIndex], Math.max(Math.min((this.adjustedValues[0][this.cellKind[this.cellIndex]] * (10 - defense)) / 10, this.adjustedValues[0][this.cellKind[this.cellIndex]] - defense) * (x == this.cellX[this.cellIndex] && y == this.cellY[this.cellIndex] ? (byte) 12 : this.lookupTable[this.offsets[47] + this.cellKind[this.cellIndex]]) / 12, 1), x, y);
                        }
                    }
                }
                if (this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] >= 121 && this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] <= 123) {
                    this.lastIndex = this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] - 121;
                    spawnAroundPoint(this.cellX[this.cellIndex], this.cellY[this.cellIndex]);
                    this.board2[this.cellY[this.cellIndex]][this.cellX[this.cellIndex]] = 0;
                }
                addEffect(this.cellX[this.cellIndex], this.cellY[this.cellIndex], this.endXs[this.cellIndex], this.endYs[this.cellIndex], effect);
            }
        }
        this.cellState[this.cellIndex] = 0;
    }

    private void resolveShot(int target, int attacker, int kind, int damage, int x, int y) {
        if (target > 100) {
            if (this.board2[y][x] < 1001 || this.board2[y][x] > 1200) {
                return;
            }
            for (int group = 0; group < 2; group++) {
                if (this.board2[y][x] < this.costTable2[this.indexTable[2] + (group << 1)] || this.board2[y][x] > this.costTable2[this.indexTable[2] + (group << 1) + 1]) {
                    continue;
                }
                if (((this.board2[y][x] + (damage / this.board.speedDivisors[group])) - 1001) % 100 < (this.board2[y][x] - 1001) % 100) {
                    this.board2[y][x] = 0;
                    addEffect((byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                    if (x >= this.lastPitchLag2 && y >= this.lastPitchLag3 && x < this.lastPitchLag2 + 8 && y < this.lastPitchLag3 + this.boxHeight) {
                        this.player.animState = 4;
                    }
                } else {
                    this.board2[y][x] += damage / this.board.speedDivisors[group];
                    if (this.board.gameState == 1 && (damage / this.board.speedDivisors[group] >= 20 || ((this.board2[y][x] - (damage / this.board.speedDivisors[group])) - 1001) % 20 > (this.board2[y][x] - 1001) % 20)) {
                        this.player.graphicsIndex = 0;
                        this.player.drawLayer(this.player.bonusCount[this.board2[y][x] / 1101] + (((this.board2[y][x] - 1001) % 100) / 20), (x - this.lastPitchLag2) * 30 + this.board.offsetX, (y - this.lastPitchLag3) * 20 + this.board.offsetY, 0, 0);
                    }
                }
            }
            return;
        }
        if (target <= 0) {
            takeDamage((byte) (-target), damage);
            if (kind == 22 || (((-target) - 1) / 50) == ((attacker - 1) / 50) || this.cellData[5555 - target] != 0) {
                return;
            }
            this.cellData[5555 - target] = (byte) attacker;
            return;
        }
        damageUnit((byte) target, damage, this.lookupTable[this.offsets[48] + kind]);
        if (kind != 22) {
            if ((target - 1) / 50 == ((attacker - 1) / 50) || this.cellData[target + 1616] <= 0 || this.cellData[target + 1515] != 0 || this.cellData[target + 1919] != 0) {
                return;
            }
            this.accumAc = attacker;
            this.accumAa = this.accumAc > 0 ? this.cellData[this.accumAc + 0] : this.cellData[5252 - this.accumAc];
            this.accumAb = this.accumAc > 0 ? this.cellData[this.accumAc + 101] : this.cellData[5353 - this.accumAc];
            relaxCell(target, 0, true);
        }
    }

    private void damageUnit(byte unit, int damage, int kind) {
        int timer;
        if (this.cellData[unit + 1616] <= 0) {
            return;
        }
        this.cellData[unit + 1616] -= damage;
        if (this.cellData[unit + 1616] <= 0) {
            this.cellData[unit + 1616] = -1;
            if ((16447 & (1 << this.cellData[unit + 2323])) != 0) {
                timer = ((this.baseSpeeds[kind] + ((this.rng.nextInt() & 65535) % this.randomSpread[kind])) + 10) - 231;
            } else {
                timer = 2;
            }
            this.cellData[unit + 1414] = (byte) timer;
            this.cellData[unit + 1313] = 0;
            if ((16447 & (1 << this.cellData[unit + 2323])) == 0) {
                addEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], 11 + ((this.rng.nextInt() & 65535) % 4));
                addEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], 27 + ((this.rng.nextInt() & 65535) % 5));
                addEffect(this.cellData[unit + 0], this.cellData[unit + 101], this.cellData[unit + 202], this.cellData[unit + 303], (byte) 6);
            }
            unlinkCell(unit);
        }
        if ((unit - 1) / 50 == this.board.playerSide) {
            if (this.bestIdx < 0) {
                this.player.cooldowns[9] = 0;
            }
            this.bestIdx = 0;
        }
    }

    final void takeDamage(byte unit, int damage) {
        if (((this.cellData[unit + 5454] + 1) & 255) <= 1) {
            return;
        }
        if ((this.cellData[unit + 5454] & 255) <= damage) {
            this.cellData[unit + 5454] = -1;
            this.cellData[unit + 6565] = 0;
            unlinkCell(-unit);
            addEffect(this.cellData[unit + 6363], this.cellData[unit + 6464], (byte) 0, (byte) 0, this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]] + this.board.frameCounter % (this.damageTable[this.stepCostTable[this.cellData[unit + 5656]] + 1] - this.damageTable[this.stepCostTable[this.cellData[unit + 5656]]]));
            if ((unit - 1) / 50 == this.board.playerSide) {
                this.player.cooldowns[9] = 0;
                this.bestIdx = 0;
            }
        } else {
            this.cellData[unit + 5454] -= damage;
        }
        if ((unit - 1) / 50 == this.board.playerSide) {
            if (this.bestIdx < 0) {
                this.player.cooldowns[9] = 0;
            }
            this.bestIdx = 0;
        }
    }

    private void attackNeighbors() {
        for (int i = 0; i < 3; i++) {
            int x = this.cellData[this.cellIndex2 + 0] + this.lookupTable[this.offsets[13] + (this.cellData[this.cellIndex2 + 4747] * 6) + (i << 1)];
            int y = this.cellData[this.cellIndex2 + 101] + this.lookupTable[this.offsets[13] + (this.cellData[this.cellIndex2 + 4747] * 6) + (i << 1) + 1];
            if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
                if (this.board2[y][x] < 1 || this.board2[y][x] > 100 || this.cellData[this.board2[y][x] + 2323] == 5) {
                    if ((-this.board2[y][x]) >= 1 && (-this.board2[y][x]) <= 100) {
                        byte defense = this.gainTableA[((-this.board2[y][x]) - 1) / 50];
                        resolveShot(this.board2[y][x], this.cellIndex2, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                    } else if (this.board2[y][x] >= 1001 && this.board2[y][x] <= 1200) {
                        resolveShot(this.board2[y][x], this.cellIndex2, 10, this.adjustedValues[0][10], x, y);
                    }
                } else if ((16447 & (1 << this.cellData[this.board2[y][x] + 2323])) != 0) {
                    damageUnit((byte) this.board2[y][x], (this.lookupTable[this.offsets[42] + this.cellData[this.board2[y][x] + 2323]] * (1 + (i / 2))) / 2 + 1, 3);
                } else {
                    byte defense = this.attackTable[2][this.cellData[this.board2[y][x] + 2323]];
                    resolveShot(this.board2[y][x], this.cellIndex2, 10, Math.max(Math.min((this.adjustedValues[0][10] * (10 - defense)) / 10, this.adjustedValues[0][10] - defense), 1), x, y);
                }
            }
        }
    }

    final void rebuildGrid() {
        this.index = 0;
        while (this.index < 10) {
            this.cellIndex = 0;
            while (this.cellIndex < 18) {
                this.cellLookup[this.cellIndex][this.index] = -1;
                this.cellIndex++;
            }
            this.index++;
        }
        this.index = 0;
        while (this.index < this.bestScore2) {
            this.cellIndex = (this.curPos + this.index) % 400;
            if (this.cellState[this.cellIndex] != 0 && this.cellX[this.cellIndex] >= this.lastPitchLag2 - 1 && this.cellX[this.cellIndex] <= this.lastPitchLag2 + 8 && this.cellY[this.cellIndex] >= this.lastPitchLag3 - 1 && this.cellY[this.cellIndex] <= this.lastPitchLag3 + this.boxHeight) {
                this.cellCosts[this.cellIndex] = this.cellLookup[(this.cellY[this.cellIndex] - this.lastPitchLag3) + 1][(this.cellX[this.cellIndex] - this.lastPitchLag2) + 1];
                this.cellLookup[(this.cellY[this.cellIndex] - this.lastPitchLag3) + 1][(this.cellX[this.cellIndex] - this.lastPitchLag2) + 1] = (short) this.cellIndex;
            }
            this.index++;
        }
    }

    private void launchMissile(byte unit, int kind) {
        if ((this.cellData[unit + 2828] & 224) == 0) {
            return;
        }
        int bit = 0;
        int skip = (this.rng.nextInt() & 255) % 6;
        while (true) {
            if ((this.cellData[unit + 2828] & (1 << (7 - bit))) != 0) {
                if (skip <= 0) {
                    this.cellData[unit + 2828] &= ~(1 << (7 - bit));
                    short speed = (short) (this.baseSpeeds[kind] + ((this.rng.nextInt() & 65535) % this.randomSpread[kind]));
                    byte x = this.cellData[unit + 0];
                    byte y = this.cellData[unit + 101];
                    byte subX = (byte) (this.cellData[unit + 202] + this.lookupTable[this.offsets[41] + (bit << 1)]);
                    byte subY = (byte) (this.cellData[unit + 303] + this.lookupTable[this.offsets[41] + (bit << 1) + 1]);
                    // Store the new missile in the first free slot
                    for (byte slot = 1; slot < 101; slot++) {
                        if (((byte[]) null)[slot] < 0) {
                            ((short[]) null)[slot] = speed;
                            ((byte[]) null)[slot] = x;
                            ((byte[]) null)[slot] = y;
                            ((byte[]) null)[slot] = subX;
                            ((byte[]) null)[slot] = subY;
                            ((byte[]) null)[slot] = 0;
                            ((byte[]) null)[slot] = unit;
                            ((byte[]) null)[slot] = ((byte[]) null)[x];
                            ((byte[]) null)[x] = slot;
                            return;
                        }
                    }
                    return;
                }
                skip--;
            }
            bit = (bit + 1) % 3;
        }
    }
}
