import java.util.Random;

public final class BattleBoard {
    
    private static boolean paused = false;
    private static boolean paused2 = false;
    private int turnIndex;
    byte mapWidth, mapHeight;
    private static byte CMD_AUTO_ENHANCE = 21;
    private static byte CMD_GATHER_RESOURCES = 6;
    private static short MAP_ATTR_ALLY_ZONE = 133;
    private static short MAP_ATTR_ENEMY_ZONE = 134;
    byte[] unitHealth = new byte[400];
    byte[] excitationJ = new byte[400];
    int curPos;
    byte[] residualA = new byte[60];
    byte[] residualB = new byte[60];
    byte[] historyBuf = new byte[60];
    private byte[] baseCount = new byte[2];
    long blockedBits;
    long availableMask;
    byte victoryState;
    byte baseStrength;
    private int cellIndex2;
    byte gainStateA;
    byte gainStateB;
    int lastCommandTick;
    byte[][] equipped = new byte[2][3];
    byte[] equipment = new byte[3];
    int[] equipTimes = new int[3];
    int[] countArr = new int[3];
    int[] equipStamps = new int[3];
    byte[][] routeCells = new byte[3][100];
    byte[][] routeOffsets = new byte[3][11];
    byte[] routeCount = new byte[3];
    byte[] active2 = new byte[3];
    byte[][] patternRows = new byte[3][10];
    Random rng;
    private boolean active = true;
    private int accumG;
    private int accumH;
    GameCanvas board;
    MapScreen player;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private short[][] board2;
    // Unit and building attributes, one block of 101 entries per attribute
    private byte[] cellData;
    private short[][] dTable;
    private byte[][] sTable;
    private byte[][] attackTable;

    // Queues new unit orders at the computer side's buildings once a group's timer has run out
    private void issueOrders() {
        for(int inf = 0; inf < 3; inf++) {
            if(this.equipStamps[inf] <= this.board.gameTime) {
                this.equipStamps[inf] = this.board.gameTime + 1500 * (4 - this.player.activeRowBase) / 4;
                for(int id = 0; id < 2; id++) {
                    if(this.equipped[id][inf] >= 0) {
                        for(byte j = this.board.aiSide == 1 ? (byte)51 : (byte)1; j <= (this.board.aiSide == 1 ? 100 : 50); j++) {
                            if((this.cellData[j + 5454] + 1 & 0xFF) > 1 && this.cellData[j + 6666] == inf && this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] % 3 > 0 && this.cellData[j + 6767] < 0) {
                                int t = this.lookupTable[this.offsets[94] + this.cellData[j + 5656]] - 1;
                                if(id == t) {
                                    byte p = this.equipped[id][inf];
                                    this.cellData[j + 6767] = this.findFreeSlot(1);
                                    if(this.cellData[j + 6767] >= 0) {
                                        this.residualA[this.cellData[j + 6767]] = this.lookupTable[this.offsets[110 + (t << 1)] + this.lookupTable[this.offsets[111 + (t << 1)] + p / 3] + ((this.rng.nextInt() & 0xFFFF) % (this.lookupTable[this.offsets[111 + (t << 1)] + p / 3 + 1] - this.lookupTable[this.offsets[111 + (t << 1)] + p / 3]))];
                                        this.residualB[this.cellData[j + 6767]] = (byte)(this.lookupTable[this.offsets[114 + t] + p % 3] * (this.player.activeRowBase > 0 ? this.baseStrength : 10) / 10);
                                        this.historyBuf[this.cellData[j + 6767]] = j;
                                        new StringBuffer("Unit ORDER inf=").append(id).append(" set=").append(p).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3)]).append(" ").append(this.lookupTable[this.offsets[111 + (t << 1)] + (p / 3) + 1]).append(" type=").append(this.residualA[this.cellData[j + 6767]]).toString();
                                    }
                                    if(this.patternRows[inf][8] > 0 && this.cellData[j + 6161] == this.cellData[j + 6363] + this.board.buildingInfo[18][this.cellData[j + 5656]] - 1 && this.cellData[j + 6262] == this.cellData[j + 6464] + this.board.buildingInfo[19][this.cellData[j + 5656]]) {
                                        this.cellData[j + 6161] = this.patternRows[inf][this.patternRows[inf][9] << 1];
                                        this.cellData[j + 6262] = this.patternRows[inf][(this.patternRows[inf][9] << 1) + 1];
                                        this.patternRows[inf][9] = (byte)((this.patternRows[inf][9] + 1) % this.patternRows[inf][8]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void scheduleAllRoutes() {
        for(int i = 0; i < 3; i++) {
            if(this.equipment[i] >= 0 && this.equipTimes[i] <= this.board.gameTime && this.board.gameTime >= this.countArr[i] + 20) {
                int inf = i;
                int nb = 0;
                for(int j = this.board.aiSide == 1 ? 51 : 1; j <= (this.board.aiSide == 1 ? 100 : 50); j++) {
                    if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                        nb++;
                    }
                }

                if(nb != 0) {
                    this.countArr[inf] = this.board.gameTime;
                    int nbGroup = nb / 12;
                    int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
                    int gr = 0;
                    int ir = 0;
                    for(int j = this.board.aiSide == 1 ? 51 : 1; j <= (this.board.aiSide == 1 ? 100 : 50); j++) {
                        if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                            if(this.routeCount[inf] <= 0) {
                                break;
                            }

                            if(ir == 0) {
                                gr = (this.rng.nextInt() & 0xFFFF) % this.routeCount[inf];
                            }

                            this.cellData[j + 4646] = -1;
                            int nc = this.routeOffsets[inf][gr + 1] - this.routeOffsets[inf][gr];
                            for(int c = 0; c < nc; c++) {
                                this.cellData[3535 + c * 101 + j] = this.routeCells[inf][this.routeOffsets[inf][gr] + c];
                            }

                            this.cellData[j + 4545] = (byte)(nc / 2);
                            if(this.cellData[j + 4545] > 2) {
                                int lx = Math.abs(this.cellData[3535 + (this.cellData[j + 4545] - 3 << 1) * 101 + j] - this.cellData[j + 0]);
                                int ly = Math.abs(this.cellData[3535 + ((this.cellData[j + 4545] - 3 << 1) + 1) * 101 + j] - this.cellData[j + 101]);
                                int tleft = (Math.min(lx, ly) * this.lookupTable[this.offsets[24] + this.attackTable[0][this.cellData[j + 2323]]] + (Math.abs(lx - ly)) * this.lookupTable[this.offsets[23] + this.attackTable[0][this.cellData[j + 2323]]]) * 5 / 4;
                                if(this.countArr[inf] < this.board.gameTime + tleft) {
                                    this.countArr[inf] = this.board.gameTime + tleft;
                                }
                            }

                            ir = (ir + 1) % nbMax;
                        }
                    }
                }

                this.equipTimes[i] = this.board.gameTime + this.equipment[i] * 200 + ((this.rng.nextInt() & 0xFFFF) % 200);
            }
        }

    }

    private void scheduleRoutesFor(int inf) {
        int nb = 0;

        for(int j = this.board.aiSide == 1 ? 51 : 1; j <= (this.board.aiSide == 1 ? 100 : 50); j++) {
            if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                ++nb;
            }
        }

        if(nb != 0) {
            this.countArr[inf] = this.board.gameTime;
            int nbGroup = nb / 12;
            int nbMax = nb / Math.max(nbGroup + (this.rng.nextInt() & 1), 1) + 1;
            int gr = 0;
            int ir = 0;

            for(int j = this.board.aiSide == 1 ? 51 : 1; j <= (this.board.aiSide == 1 ? 100 : 50); j++) {
                if(this.cellData[j + 1616] > 0 && this.cellData[j + 4848] == inf && this.cellData[j + 4545] == 0 && (this.cellData[j + 2929] & 6) == 0) {
                    if(this.routeCount[inf] <= 0) {
                        break;
                    }

                    if(ir == 0) {
                        gr = (this.rng.nextInt() & 0xFFFF) % this.routeCount[inf];
                    }

                    this.cellData[j + 4646] = -1;
                    int nc = this.routeOffsets[inf][gr + 1] - this.routeOffsets[inf][gr];

                    for(int c = 0; c < nc; c++) {
                        this.cellData[3535 + c * 101 + j] = this.routeCells[inf][this.routeOffsets[inf][gr] + c];
                    }

                    this.cellData[j + 4545] = (byte)(nc / 2);
                    if(this.cellData[j + 4545] > 2) {
                        int lx = Math.abs(this.cellData[3535 + (this.cellData[j + 4545] - 3 << 1) * 101 + j] - this.cellData[j + 0]);
                        int ly = Math.abs(this.cellData[3535 + ((this.cellData[j + 4545] - 3 << 1) + 1) * 101 + j] - this.cellData[j + 101]);
                        int tleft = (Math.min(lx, ly) * this.lookupTable[this.offsets[24] + this.attackTable[0][this.cellData[j + 2323]]] + (Math.abs(lx - ly)) * this.lookupTable[this.offsets[23] + this.attackTable[0][this.cellData[j + 2323]]]) * 5 / 4;
                        if(this.countArr[inf] < this.board.gameTime + tleft) {
                            this.countArr[inf] = this.board.gameTime + tleft;
                        }
                    }

                    ir = (ir + 1) % nbMax;
                }
            }
        }

    }

    // Returns the new unit's slot, or -1 if the side is full or the cell is taken
    private int spawnUnit(byte utype, int x, int y, int side, int inf, int lvl) {
        if(this.dTable[side][0] >= 50) {
            return -1;
        } else if(this.board2[y][x] != 0 && (this.board2[y][x] < 121 || this.board2[y][x] > 123)) {
            return -1;
        } else {
            for(byte b = (byte)(side * 50 + 1); b <= (side + 1) * 50; ++b) {
                if(this.cellData[b + 1616] == 0) {
                    this.cellData[b + 0] = this.cellData[b + 1717] = (byte)x;
                    this.cellData[b + 101] = this.cellData[b + 1818] = (byte)y;
                    this.cellData[b + 202] = this.cellData[b + 303] = 0;
                    this.cellData[b + 2323] = utype;
                    this.cellData[b + 1616] = this.lookupTable[this.offsets[42] + utype];
                    this.cellData[b + 404] = this.cellData[b + 505] = this.cellData[b + 606] = this.cellData[b + 707] = this.cellData[b + 808] = this.cellData[b + 909] = (byte)(this.rng.nextInt() & 7);
                    this.cellData[b + 1111] = this.cellData[b + 1212] = this.cellData[b + 1313] = this.cellData[b + 1414] = 0;
                    this.cellData[b + 4545] = 0;
                    this.cellData[b + 1515] = this.cellData[b + 1919] = this.cellData[b + 2020] = this.cellData[b + 2121] = this.cellData[b + 2222] = 0;
                    this.cellData[b + 2424] = this.cellData[b + 2525] = this.cellData[b + 2626] = this.cellData[b + 2727] = 0;
                    this.cellData[b + 2929] = 0;
                    this.cellData[b + 3030] = this.board.unitSerial;
                    this.cellData[b + 4848] = (byte)inf;
                    ++this.board.unitSerial;
                    this.cellData[b + 4949] = this.cellData[b + 5050] = 0;
                    this.cellData[b + 5151] = -1;
                    this.cellData[b + 2828] = (byte)(lvl << 7);
                    this.board2[y][x] = (short)b;
                    ++this.dTable[side][0];
                    this.linkCell(b);
                    return b;
                }
            }

            return -1;
        }
    }

    // Searches outward around (x0, y0) for the nearest free cell and stores it in accumG/accumH
    private void findFreeCell(int side, int x0, int y0) {
        byte d = 0;
        byte v = 1;
        byte[] n = new byte[2];

        while(d < 127) {
            ++d;

            for(byte b = 0; b < 2; ++b) {
                for(byte m = 0; m < d; ++m) {
                    n[b] = (byte)(n[b] + v);
                    if(x0 + n[0] >= 0 && x0 + n[0] < this.mapWidth && y0 + n[1] >= 0 && y0 + n[1] < this.mapHeight && (this.board2[y0 + n[1]][x0 + n[0]] == 0 || this.board2[y0 + n[1]][x0 + n[0]] >= 121 && this.board2[y0 + n[1]][x0 + n[0]] <= 123)) {
                        this.accumG = x0 + n[0];
                        this.accumH = y0 + n[1];
                        return;
                    }
                }
            }

            v = (byte)(-v);
        }
    }

    // Frees a unit's slot and map cell; with countLoss the kill statistics and victory state are updated
    private void removeUnit(int index, boolean countLoss) {
        this.cellData[index + 1616] = 0;
        if(this.board2[this.cellData[index + 101]][this.cellData[index + 0]] == index) {
            this.board2[this.cellData[index + 101]][this.cellData[index + 0]] = (short)this.cellData[index + 4949];
        }

        if((this.cellData[index + 2828] & 16) != 0 && this.board2[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] == 127) {
            this.board2[this.cellData[index + 101] + this.lookupTable[this.offsets[1] + 8 + this.cellData[index + 404]]][this.cellData[index + 0] + this.lookupTable[this.offsets[1] + this.cellData[index + 404]]] = (short)this.cellData[index + 5050];
        }

        --this.dTable[(index - 1) / 50][0];

        if(index > this.board.playerSide * 50 && index <= (this.board.playerSide + 1) * 50) {
            for(int f = 0; f <= 4; ++f) {
                if((this.cellData[index + 2929] & 1 << f) != 0) {
                    for(int i = 0; i < this.sTable[f][50]; ++i) {
                        if(this.sTable[f][i] == index) {
                            for(; i < this.sTable[f][50] - 1; ++i) {
                                this.sTable[f][i] = this.sTable[f][i + 1];
                            }

                            --this.sTable[f][50];
                            if(f > 0) {
                                this.player.groupState[f - 1] = 0;
                                if(this.player.activeGroup == f && this.sTable[f][50] <= 0) {
                                    this.player.activeGroup = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            this.player.groupState[4] = 0;
        }

        if(countLoss) {
            if((index - 1) / 50 == this.board.playerSide) {
                ++this.dTable[this.board.playerSide][7];
                this.dTable[this.board.playerSide][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
                ++this.dTable[this.board.playerSide ^ 1][5];
                this.dTable[this.board.playerSide ^ 1][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
            } else {
                ++this.dTable[this.board.playerSide][5];
                this.dTable[this.board.playerSide][9] += this.lookupTable[this.offsets[43] + this.cellData[index + 2323]];
                ++this.dTable[this.board.playerSide ^ 1][7];
                this.dTable[this.board.playerSide ^ 1][9] -= this.lookupTable[this.offsets[44] + this.cellData[index + 2323]];
            }

            this.dTable[(index - 1) / 50 ^ 1][4] += this.costTable2[this.indexTable[5] + this.cellData[index + 2323]] * this.baseCount[(index - 1) / 50 ^ 1] / 100;
            if(this.victoryState == 0) {
                if((index - 1) / 50 != this.board.playerSide && this.gainStateA == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.victoryState = 1;
                }

                if((index - 1) / 50 == this.board.playerSide && this.gainStateB == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.victoryState = 2;
                }

                if((index - 1) / 50 == this.board.playerSide && this.player.gameMode == 5 && (this.cellData[index + 2828] & 128) != 0) {
                    this.victoryState = 2;
                }
            }
        }

    }

    // Removes a destroyed building from the map and checks the victory conditions
    private void killUnit(int index) {
        this.cellData[index + 5454] = 0;
        if((this.cellData[index + 5656] == 4 || this.cellData[index + 5656] == 12) && this.cellData[index + 6868] >= 0) {
            this.blockedBits &= ~(1L << this.cellData[6868 + this.cellIndex2]);
        }

        for(int j = this.cellData[index + 6464]; j < this.cellData[index + 6464] + this.board.buildingInfo[19][this.cellData[index + 5656]]; ++j) {
            for(int i = this.cellData[index + 6363]; i < this.cellData[index + 6363] + this.board.buildingInfo[18][this.cellData[index + 5656]]; ++i) {
                this.board2[j][i] = 0;
            }
        }

        --this.dTable[(index - 1) / 50][1];
        this.recomputeSlotSums((index - 1) / 50);
        this.player.refreshState = 4;
        if((index - 1) / 50 == this.board.aiSide && this.lookupTable[this.offsets[94] + this.cellData[index + 5656]] % 3 == 0) {
            --this.active2[this.cellData[index + 6666]];
        }

        if((index - 1) / 50 == this.board.playerSide) {
            ++this.dTable[this.board.playerSide][8];
            ++this.dTable[this.board.playerSide ^ 1][6];
        } else {
            ++this.dTable[this.board.playerSide][6];
            ++this.dTable[this.board.playerSide ^ 1][8];
        }

        if(this.victoryState == 0) {
            int i;
            if((index - 1) / 50 != this.board.playerSide) {
                if(this.gainStateA == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.victoryState = 1;
                }

                if(this.gainStateA == 1) {
                    this.victoryState = 1;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.victoryState = 0;
                            break;
                        }
                    }
                }

                if(this.gainStateA > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.gainStateA - 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) <= 1) {
                            this.victoryState = 1;
                            break;
                        }
                    }
                }
            }

            if((index - 1) / 50 == this.board.playerSide) {
                if(this.gainStateB == 0 && this.dTable[(index - 1) / 50][0] <= 0 && this.dTable[(index - 1) / 50][1] <= 0) {
                    this.victoryState = 2;
                }

                if(this.gainStateB == 1) {
                    this.victoryState = 2;

                    for(i = (index - 1) / 50 * 50 + 1; i <= ((index - 1) / 50 + 1) * 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) > 1 && this.lookupTable[this.offsets[94] + this.cellData[i + 5656]] % 3 == 0) {
                            this.victoryState = 0;
                            break;
                        }
                    }
                }

                if(this.gainStateB > 50) {
                    for(i = (index - 1) / 50 * 50 + 1; i <= (index - 1) / 50 * 50 + this.gainStateB - 50; ++i) {
                        if((this.cellData[i + 5454] + 1 & 0xFF) <= 1) {
                            this.victoryState = 2;
                            break;
                        }
                    }
                }
            }
        }

    }

}
