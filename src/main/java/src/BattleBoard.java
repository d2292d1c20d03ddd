import java.util.Random;

// Per-unit logic: picking the next slot, advancing animation and motion, stepping paths,
// updating direction, resetting a unit, and adding entries.
public final class BattleBoard {
    private static boolean debugMode = false;
    private static boolean paused2 = false;
    private byte[][] cellLinks;
    private int turnIndex;
    byte mapWidth;
    byte mapHeight;
    private static short MAX_PN_TANKS = 400;
    short[] cellCosts = new short[400];
    private static short LIMIT_P_COST = 131;
    private static short LIMIT_P_FLIGHT = 146;
    private static short LIMIT_P_ENERGY = 157;
    private static short LIMIT_P_ATTACK = 157;
    private static short NUM_C_TANKS = 158;
    byte[] cellX = new byte[400];
    byte[] cellY = new byte[400];
    byte[] endXs = new byte[400];
    byte[] endYs = new byte[400];
    byte[] cellTeam = new byte[400];
    byte[] cellState = new byte[400];
    byte[] cellPrevState = new byte[400];
    byte[] unitHealth = new byte[400];
    byte[] dys = new byte[400];
    byte[] excitationJ = new byte[400];
    byte[] cellTimer = new byte[400];
    byte[] cellLimit = new byte[400];
    byte[] excitationM = new byte[400];
    byte[] cellKind = new byte[400];
    byte[][][] cellStates = new byte[2][4][400];
    int curPos;
    int bestScore2;
    byte[] residualA = new byte[10 * 6];
    byte[] residualB = new byte[10 * 6];
    byte[] historyBuf = new byte[10 * 6];
    byte[] limitB = new byte[2];
    byte[] dataOne = new byte[14];
    private int lastIndex;
    private int side;
    private int cellIndex2;
    private byte[][][] neighbourCoords;
    boolean[] activated = new boolean[3];
    int[] equipTimes = new int[3];
    int[] countArr = new int[3];
    byte fineGainA;
    Random rng;
    private int index;
    GameCanvas board;
    MapScreen player;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private short[][] board2;
    private byte[] cellData;
    private short[][] dTable;
    private byte[][] attackTable;

    private void pickNextSlot() {
        byte sb2 = this.cellData[6767 + this.cellIndex2];
        if (this.cellData[6868 + this.cellIndex2] >= 0) {
            byte b3;
            for (b3 = this.cellData[6767 + this.cellIndex2];
                    b3 < 10 * 6 && this.historyBuf[b3] == this.cellIndex2; b3++) {
                if (this.residualA[b3] == this.cellData[6868 + this.cellIndex2]) {
                    sb2 = b3;
                    break;
                }
            }
            if (b3 < 10 * 6
                    && this.historyBuf[b3] == this.cellIndex2
                    && (++sb2 >= 10 * 6 || this.historyBuf[sb2] != this.cellIndex2)) {
                sb2 = this.cellData[6767 + this.cellIndex2];
            }
        }
        if (this.residualB[sb2] == 0) {
            // Search the unit's slot run, wrapping to its start, for one with stock left.
            int i3 = sb2 + 1;
            while (i3 != sb2) {
                if (i3 < 10 * 6 && this.historyBuf[i3] == this.cellIndex2) {
                    if (this.residualB[i3] <= 0) {
                        i3++;
                        continue;
                    }
                } else {
                    i3 = this.cellData[6767 + this.cellIndex2];
                    if (this.residualB[i3] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (i3 == sb2) {
                sb2 = -1;
            } else {
                sb2 = (byte) i3;
            }
        }
        if (sb2 == -1) {
            this.index = this.cellData[6767 + this.cellIndex2];
            while (this.index < 10 * 6 && this.historyBuf[this.index] == this.cellIndex2) {
                this.historyBuf[this.index++] = 0;
            }
            this.cellData[6868 + this.cellIndex2] = -1;
            this.cellData[6767 + this.cellIndex2] = -1;
            return;
        }
        this.cellData[6868 + this.cellIndex2] = this.residualA[sb2];
        byte b = this.lookupTable[this.offsets[94]
                + this.cellData[5656 + this.cellIndex2]];
        b = this.lookupTable[this.offsets[95 + 2 * b]
                + (this.lookupTable[this.offsets[96 + 2 * b]
                + this.player.counters[b]]
                + this.cellData[6868 + this.cellIndex2])];
        int i4 = this.indexTable[5] + this.dataOne[b];
        short s = this.costTable2[i4];
        int i2 = s * this.limitB[this.side] / 10;
        if (this.dTable[this.side][0] >= 50
                || this.side != this.board.humanSide
                && this.dTable[this.side][4] < i2) {
            this.cellData[6868 + this.cellIndex2] = -1;
        } else {
            if (this.side != this.board.humanSide) {
                this.dTable[this.side][4] = (short) (this.dTable[this.side][4] - i2);
            }
            this.residualB[sb2] = (byte) (this.residualB[sb2] - 1);
            if (this.player.actionType == 135
                    && -this.player.flagsShort == this.cellIndex2) {
                this.player.counts[this.residualA[sb2]] = (byte) Math
                        .max(this.player.counts[this
                                .residualA[sb2]] - 1, 0);
            }
        }
        this.cellData[6565 + this.cellIndex2] = 0;
    }

    private void advanceAnimation() {
        int i2 = this.cellData[1414 + this.cellIndex2] >= 10
                ? 231 + this.cellData[1414 + this.cellIndex2] - 10
                : this.lspCodebookA[this.cellData[2323 + this.cellIndex2]][this.cellData[1414
                + this.cellIndex2]]
                + ((0xf & 1 << this.cellData[2323 + this.cellIndex2]) != 0
                && this.cellData[1414
                + this.cellIndex2] == 0
                && (this.cellData[2828 + this.cellIndex2] & 7) != 0 ? 8 : 0);
        if (this.cellData[1313 + this.cellIndex2] < this.board.thresholds[12][i2] - this.board.thresholds[11][i2]) {
            this.cellData[1313 + this.cellIndex2] = (byte) (this.cellData[1313 + this.cellIndex2]
                    + 1);
        } else {
            this.cellData[1313 + this.cellIndex2] = 0;
            if (this.cellData[1616 + this.cellIndex2] <= 0) {
                removeUnit(this.cellIndex2, true);
            } else if (this.cellData[1414 + this.cellIndex2] == 3) {
                this.cellData[2323 + this.cellIndex2] = this.lookupTable[this.offsets[52]
                        + this.cellData[2323 + this.cellIndex2]];
                this.cellData[2929 + this.cellIndex2] = (byte) (this.cellData[2929
                        + this.cellIndex2] & 159);
                this.cellData[1414 + this.cellIndex2] = 0;
                if ((1 << this.cellData[2323 + this.cellIndex2] & 16447) != 0
                        && (1 << this.cellData[2323 + this.cellIndex2] & 114688) != 0) {
                    this.cellData[505 + this.cellIndex2] = this.cellData[808
                            + this.cellIndex2] = this.cellData[404
                            + this.cellIndex2];
                    this.cellData[707 + this.cellIndex2] = 0;
                    this.cellData[404 + this.cellIndex2] = 0;
                }
            }
        }
    }

    private void updateMotion() {
        int i2 = this.cellData[404 + this.cellIndex2] & 1;
        byte b = this.attackTable[0][this.cellData[2323 + this.cellIndex2]];
        this.cellData[1212 + this.cellIndex2] = (byte) ((this.cellData[1212
                + this.cellIndex2]
                + 1)
                % this.lookupTable[this.offsets[23 + i2] + b]);
        this.cellData[202 + this.cellIndex2] = (byte) this.lookupTable[this.offsets[17
                + i2]
                + this.lookupTable[this.offsets[20
                + 2 * i2] + b]
                + (this.lookupTable[this.offsets[23 + i2] + b]
                + this.cellData[1212 + this.cellIndex2] * this.lookupTable[this.offsets[1]
                + this.cellData[404 + this.cellIndex2]])
                % this.lookupTable[this.offsets[23 + i2] + b]];
        this.cellData[303 + this.cellIndex2] = (byte) this.lookupTable[this.offsets[19
                + 2 * i2]
                + this.lookupTable[this.offsets[20
                + 2 * i2] + b]
                + (this.lookupTable[this.offsets[23 + i2] + b]
                + this.cellData[1212 + this.cellIndex2] * this.lookupTable[this.offsets[1]
                + 8 + this.cellData[404 + this.cellIndex2]])
                % this.lookupTable[this.offsets[23 + i2] + b]];
        if (this.cellData[1212 + this.cellIndex2] == (this.lookupTable[this.offsets[23 + i2] + b] + 1) / 2) {
            if ((this.lookupTable[this.offsets[23 + i2] + b] & 1) == 0) {
                if (this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]] < 0) {
                    this.cellData[202 + this.cellIndex2] = (byte) (this.cellData[202 + this.cellIndex2] + 30);
                }
                if (this.lookupTable[this.offsets[1] + 8 + this.cellData[404 + this.cellIndex2]] < 0) {
                    this.cellData[303 + this.cellIndex2] = (byte) (this.cellData[303 + this.cellIndex2] + 20);
                }
            }
            // True when the step stays within the same 16x16 block.
            boolean bl = this.cellData[0 + this.cellIndex2]
                    >> 4 == (this.cellData[0 + this.cellIndex2]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]]) >> 4
                    && this.cellData[101 + this.cellIndex2]
                    >> 4 == (this.cellData[101
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.cellIndex2]]) >> 4;
            this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]] = (short) ((this.cellData[2828 + this.cellIndex2] & 8) == 0
                    ? this.cellData[4949 + this.cellIndex2] : Byte.MAX_VALUE);
            this.cellData[4949 + this.cellIndex2] = this.cellData[5050 + this.cellIndex2];
            if (!bl) {
                unlinkCell(this.cellIndex2);
            }
            this.cellData[0 + this.cellIndex2] = (byte) (this.cellData[0
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1] + this.cellData[404 + this.cellIndex2]]);
            this.cellData[101 + this.cellIndex2] = (byte) (this.cellData[101
                    + this.cellIndex2]
                    + this.lookupTable[this.offsets[1]
                    + 8 + this.cellData[404 + this.cellIndex2]]);
            if (!bl) {
                linkCell(this.cellIndex2);
            }
            int i3;
            if ((i3 = this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]]) > (this.side ^ 1) * 50
                    && i3 <= ((this.side ^ 1) + 1) * 50
                    && (1 << this.cellData[i3 + 2323] & 16447) != 0
                    && (this.cellData[i3 + 2828] & 8) != 0) {
                damageUnit((byte) i3, this.cellData[i3
                        + 1616], 4);
            }
            this.board2[this.cellData[101 + this.cellIndex2]][this.cellData[0
                    + this.cellIndex2]] = (byte) this.cellIndex2;
            this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                    + this.cellIndex2]
                    & 231);
            if (this.board.phase == 2
                    && this.side == this.board.activeSide) {
                markRadius(this.cellData[0 + this.cellIndex2],
                        this.cellData[101 + this.cellIndex2],
                        this.attackTable[1][this.cellData[2323 + this.cellIndex2]]);
            }
        }
        if (this.side == 0
                && this.cellData[1212 + this.cellIndex2] == 0
                && this.cellData[4949 + this.cellIndex2] >= 121
                && this.cellData[4949 + this.cellIndex2] <= 123
                && (this.cellData[4949
                + this.cellIndex2] != 123 || (1 << this.cellData[2323 + this.cellIndex2] & 16447) == 0)) {
            this.lastIndex = this.cellData[4949 + this.cellIndex2] - 121;
        }
    }

    private void evaluateMove(short s) {
        int i3;
        if ((i3 = this.cellData[1919 + this.cellIndex2] != 0 ? 1 : 0) == 0) {
            for (int i2 = this.cellData[1010 + this.cellIndex2]; i2 < this.cellData[1111 + this.cellIndex2]; i2+=1) {
                if (this.board2[this.neighbourCoords[1][this.cellIndex2][i2]][this.neighbourCoords[0][this.cellIndex2][i2]] == 0
                        || evaluateCell(this.neighbourCoords[0][this.cellIndex2][i2], this.neighbourCoords[1][this.cellIndex2][i2]) == 0) {
                    i3 = 1;
                    break;
                }
            }
        }
        if (i3 == 0) {
            i3 = countActive(0) > 80 / 15 ? 1 : 0;
        }
        if (i3 != 0
                && s > this.side * 50
                && s <= (this.side + 1) * 50
                && getCost(s)) {
            if (this.cellData[1515 + this.cellIndex2] < 5 && this.cellData[1515 + this.cellIndex2] > -5) {
                this.cellData[1515 + this.cellIndex2] = (byte) (this.cellData[1515
                        + this.cellIndex2]
                        + (this.cellData[1515 + this.cellIndex2] > 0 ? 1 : -1));
                this.cellData[1313 + this.cellIndex2] = 0;
                return;
            }
            this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                    + this.cellIndex2] | 32);
            this.cellData[1515 + this.cellIndex2] = (byte) (this.cellData[1515
                    + this.cellIndex2] > 0 ? 1 : 0);
        }
        if (i3 != 0) {
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2];
            applyEval(this.cellData[101 + this.cellIndex2],
                    this.cellData[0 + this.cellIndex2],
                    this.cellData[1818 + this.cellIndex2],
                    this.cellData[1717 + this.cellIndex2]);
        } else {
            this.cellData[1515 + this.cellIndex2] = 0;
            this.cellData[1717 + this.cellIndex2] = this.cellData[0 + this.cellIndex2];
            this.cellData[1818 + this.cellIndex2] = this.cellData[101 + this.cellIndex2];
            this.cellData[1919 + this.cellIndex2] = 0;
        }
    }

    private void stepPath() {
        if (this.cellData[4646 + this.cellIndex2] >= 0) {
            int i2 = this.cellData[3535 + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)] - this.cellData[0 + this.cellIndex2];
            int i3 = this.cellData[3636 + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)] - this.cellData[101 + this.cellIndex2];
            if (i2 <= 15
                    && i3 <= 15
                    && i2 >= -15
                    && i3 >= -15
                    && (this.lookupTable[this.offsets[4] + 31 * (i3 + 15) + i2 + 15] & 255) >> 3 <= 5
                    && (this.fineGainA == 0
                    || this.side != this.board.humanSide
                    || this.cellData[4646
                    + this.cellIndex2] != this.cellData[4545
                    + this.cellIndex2] - 3
                    || this.countArr[this.cellData[4848
                    + this.cellIndex2]] <= this.board.tick)) {
                this.cellData[4646 + this.cellIndex2] = (byte) (this.cellData[4646
                        + this.cellIndex2]
                        + 1);
            }
        } else {
            this.cellData[4646 + this.cellIndex2] = (byte) (this.cellData[4646
                    + this.cellIndex2]
                    + 1);
        }
        if (this.cellData[4646 + this.cellIndex2] >= this.cellData[4545 + this.cellIndex2]) {
            this.cellData[4545 + this.cellIndex2] = 0;
        } else if (this.cellData[1717 + this.cellIndex2] != this.cellData[3535 + this.cellIndex2
                + 2 * (this.cellData[4646 + this.cellIndex2]
                * 101)]
                || this.cellData[1818 + this.cellIndex2] != this.cellData[3636 + this.cellIndex2
                + 2 * (this.cellData[4646
                + this.cellIndex2]
                * 101)]) {
            this.cellData[1717 + this.cellIndex2] = (byte) clampBetween(this.cellData[3535
                    + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)], 0, this.mapWidth - 1);
            this.cellData[1818 + this.cellIndex2] = (byte) clampBetween(this.cellData[3636
                    + this.cellIndex2
                    + 2 * (this.cellData[4646
                    + this.cellIndex2]
                    * 101)], 0, this.mapHeight - 1);
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2];
            this.cellData[1111 + this.cellIndex2] = 0;
            this.cellData[1919 + this.cellIndex2] = 0;
            this.cellData[1515 + this.cellIndex2] = (byte) (this.player.currentLevel == 3
                    && this.cellData[4848 + this.cellIndex2] > 0 ? 1 : 0);
        }
    }

    private void updateDirection(int i2) {
        if (this.lookupTable[this.offsets[32] + this.cellData[2323 + this.cellIndex2] * 3
                + i2] <= 0) {
            this.cellData[404 + this.cellIndex2 + i2 * 101] = this.cellData[707
                    + this.cellIndex2 + i2 * 101];
        } else if ((this.board.tick + this.cellIndex2) % this.lookupTable[this.offsets[32] + this.cellData[2323
                + this.cellIndex2] * 3 + i2] == 0) {
            this.cellData[404 + this.cellIndex2 + i2 * 101] = (byte) (this.cellData[404 + this.cellIndex2 + i2 * 101]
                    + this.lookupTable[this.offsets[33] + 7 + this.cellData[707 + this.cellIndex2 + i2 * 101]
                    - this.cellData[404 + this.cellIndex2 + i2 * 101]] & 7);
        }
        if (i2 > 0
                && (1 << this.cellData[2323 + this.cellIndex2] & 16447) != 0
                && this.cellData[1414 + this.cellIndex2] == 0
                && this.cellData[2323 + this.cellIndex2] < 14) {
            this.cellData[707 + this.cellIndex2] = this.cellData[404 + this.cellIndex2] = this.cellData[404
                    + this.cellIndex2 + i2 * 101];
        }
    }

    private void resetUnit(boolean bl) {
        if (bl) {
            this.cellData[1717 + this.cellIndex2] = this.cellData[0 + this.cellIndex2];
            this.cellData[1818 + this.cellIndex2] = this.cellData[101 + this.cellIndex2];
            this.cellData[1919 + this.cellIndex2] = 0;
            this.cellData[4545 + this.cellIndex2] = 0;
        }
        this.cellData[2020 + this.cellIndex2] = this.cellData[2121 + this.cellIndex2] =
                this.cellData[2222 + this.cellIndex2] = 0;
        this.cellData[1111 + this.cellIndex2] = 0;
        this.cellData[1515 + this.cellIndex2] = 0;
        this.cellData[1414 + this.cellIndex2] = 0;
        this.cellData[2828 + this.cellIndex2] = (byte) (this.cellData[2828
                + this.cellIndex2]
                & 248);
        this.cellData[2929 + this.cellIndex2] = (byte) (this.cellData[2929 + this.cellIndex2] | 64);
        if ((1 << this.cellData[2323 + this.cellIndex2] & 16447) == 0) {
            this.cellData[707 + this.cellIndex2] = 0;
        }
    }

    // Appends an entry to the 400-slot ring buffer that starts at curPos.
    private void addEntry(int i3, int i4, int i5, int i6, int i7, int i8, int i9, byte b, int i10,
                          int i11) {
        if (i7 > 100 || b == (i7 > 0 ? this.cellData[i7 + 3030] : this.cellData[5858 - i7])) {
            int i12 = (this.curPos + this.bestScore2) % 400;
            int i14 = (i7 > 0 ? i7 > 100 ? this.cellData[i8 + 1717] : this.cellData[i7 + 0]
                    : this.cellData[5252 - i7]) - i3;
            int i15 = (i7 > 0 ? i7 > 100 ? this.cellData[i8 + 1818] : this.cellData[i7 + 101]
                    : this.cellData[5353 - i7]) - i4;
            if ((1 << this.cellData[i8 + 2323] & 65536) != 0) {
                if (Math.abs(i14) <= 1 && Math.abs(i15) <= 1) {
                    i14 <<= 1;
                    i15 <<= 1;
                }
                if (i14 == 0 && i15 == 0) {
                    i14 = 2;
                }
            }
            if (this.board.halfCost) {
                this.cellLimit[i12] = (byte) ((this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(i15)
                        + Math.abs(i14)] << 1) / this.lookupTable[this.offsets[38] + i9]);
            } else {
                this.cellLimit[i12] = (byte) (this.lookupTable[this.offsets[5]
                        + 21 * Math.abs(i15)
                        + Math.abs(i14)] / this.lookupTable[this.offsets[38] + i9]);
            }
            int i13 = i14 * 30
                    + (i7 > 0 ? i7 > 100 ? 0 : this.cellData[i7 + 202]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - i7] << 2)]
                    + (i3 * 7 + i4 * 5 + i8 * 10)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - i7] << 2)
                    + 2]) - i5;
            int i16 = i15 * 20
                    + (i7 > 0 ? i7 > 100 ? 0 : this.cellData[i7 + 303]
                    : this.lookupTable[this.offsets[63]
                    + (this.cellData[5656
                    - i7] << 2) + 1]
                    + (i3 * 10 + i4 * 7 + i8 * 5)
                    % this.lookupTable[this.offsets[63]
                    + (this.cellData[5656 - i7] << 2) + 3]) - i6;
            this.excitationJ[i12] = quantizeRatio(i13, i16,
                    this.lookupTable[this.offsets[51] + this.lookupTable[this.offsets[48] + i9]]);
            this.unitHealth[i12] = (byte) (i13 / (this.cellLimit[i12] + 1));
            this.dys[i12] = (byte) (i16 / (this.cellLimit[i12] + 1));
            if (i9 == 10) {
                if (this.board.halfCost) {
                    this.cellLimit[i12] = (byte) (this.cellLimit[i12] / 2);
                }
                this.unitHealth[i12] = (byte) clampBetween(
                        i13 / clampBetween(this.cellLimit[i12] + 1 & 254, 2, 6), -15,
                        15);
                this.dys[i12] = (byte) clampBetween(i16 / clampBetween(this.cellLimit[i12] + 1 & 254,
                        2,
                        6), -(80 / 8),
                        80 / 8);
                this.cellLimit[i12] = (byte) (this.board.thresholds[6][59] - this.board.thresholds[5][59] + 1);
            }
            this.cellState[i12] = (byte) i7;
            this.cellPrevState[i12] = b;
            this.cellTeam[i12] = (byte) i8;
            if (this.lookupTable[this.offsets[39] + i9] != 0) {
                this.unitHealth[i12] = (byte) (this.unitHealth[i12] - (this.lookupTable[this.offsets[39]
                        + i9] - (this.rng.nextInt() & '\uffff')
                        % (this.lookupTable[this.offsets[39] + i9] << 1)));
                this.dys[i12] = (byte) (this.dys[i12] - (this.lookupTable[this.offsets[39]
                        + i9] - (this.rng.nextInt() & '\uffff')
                        % (this.lookupTable[this.offsets[39] + i9] << 1)));
            }
            this.cellX[i12] = (byte) i3;
            this.cellY[i12] = (byte) i4;
            this.endXs[i12] = (byte) i5;
            this.endYs[i12] = (byte) i6;
            this.cellKind[i12] = (byte) i9;
            this.excitationM[i12] = (byte) i10;
            this.cellTimer[i12] = 0;
            if (this.lookupTable[this.offsets[48] + i9] == 2) {
                for (int i17 = 0; i17 < 2 * 2; i17++) {
                    this.cellStates[1][i17][i12] = this.cellStates[0][i17][i12] = 0;
                }
            }
            this.bestScore2++;
            if (this.bestScore2 > 400) {
                this.bestScore2 = 400;
                this.curPos = (this.curPos + 1) % 400;
            }
        }
    }

    // Buckets the ratio i4/i3 against the thresholds in costTable2; the sign of i3 picks the half.
    private byte quantizeRatio(int i3, int i4, byte b) {
        int i5 = i3 != 0 ? i4 * 1000 / i3 : i4 * 10000;
        int i2 = 0;
        int i6 = 16 >> b;
        if (i3 >= 0) {
            for (; i2 < i6
                    && i5 > this.costTable2[this.indexTable[b + 0]
                    + i2]; i2++) {
            }
        } else {
            for (i2 = i6; i2 < i6 << 1; i2++) {
                if (i5 <= this.costTable2[this.indexTable[b + 0]
                        + i2 - i6]) {
                    break;
                }
            }
        }
        return (byte) (i2 & (i6 << 1) - 1);
    }

}
