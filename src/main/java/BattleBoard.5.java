public final class BattleBoard {

    private static boolean abanVersion = false;

    private static boolean enableOraDraw = false;

    private int turnIndex;

    private static byte cursorLimit = 10;

    byte mapWidth;

    byte mapHeight;

    byte lastPitchLag2;

    private static short codebookOffsetB = 129;

    private static short BASE_TWO = 131;

    private static short BASE_FIVE = 143;

    private static short codebookOffsetN = 144;

    private static short codebookOffsetO = 145;

    private static short codebookOffsetP = 146;

    private static int bandEnergyShift = 15;

    byte[] cellY = new byte[400];

    byte[] endYs = new byte[400];

    int curPos;

    byte[] historyBuf = new byte[60];

    byte[] damageTable2 = new byte[6];

    private byte[] baseLimit = new byte[2];

    byte[] dataOne = new byte[14];

    long blockedBits;

    long availableMask;

    private int trackedIndex;

    byte victoryState;

    private int bestIdx;

    private int side;

    private int cellIndex2;

    private int dirIndex;

    byte gainStateA;

    byte gainStateB;

    int lastCommandTick;

    byte[] active2 = new byte[3];

    byte fineGainF;

    int fineGainCount;

    private boolean active = true;

    private int accumG;

    private int accumH;

    private int accumI;

    int outputCount;

    private int accumAa;

    private int accumAb;

    private int accumAc;

    GameCanvas board;

    MapScreen player;

    private byte[] lookupTable;

    private short[] offsets;

    private short[][] board2;

    private byte[] cellData;

    private short[][] dTable;

    private byte[][] effectData;

    private byte[][] effectHeads;

    private byte[][] attackTable;

    private byte[][] adjustedValues;

    private void updateCellSlots() {
        dirIndex = 0;
        while (dirIndex < 3) {
            if (cellData[2020 + dirIndex * 101 + cellIndex2] != 0
                    && cellData[2525 + dirIndex * 101 + cellIndex2] == 0) {
                updateState(dirIndex + 1);
            }
            if (cellData[2020 + dirIndex * 101 + cellIndex2] != 0) {
                if ((dirIndex > 0 || cellData[1414 + cellIndex2] == 0)
                        && cellData[404 + dirIndex * 101
                                + cellIndex2] != cellData[707 + dirIndex * 101 + cellIndex2]) {
                    updateDirection(dirIndex);
                }
                if ((cellData[2828 + cellIndex2] & 1 << dirIndex) != 0) {
                    byte piece = lookupTable[offsets[34]
                            + cellData[2323 + cellIndex2] * 3 + dirIndex];
                    if ((lookupTable[offsets[46] + piece] == 0 && cellData[2525
                            + dirIndex * 101 + cellIndex2] == lookupTable[offsets[45] + piece])
                            || (lookupTable[offsets[46] + piece] != 0
                                    && cellData[2525 + dirIndex * 101
                                            + cellIndex2] % lookupTable[offsets[45]
                                                    + piece] == 1
                                    && cellData[2525 + dirIndex * 101
                                            + cellIndex2] < lookupTable[offsets[46]
                                                    + piece])
                            || (piece == 14 && cellData[2525 + dirIndex * 101
                                    + cellIndex2] == 2)) {
                        addEntry(cellData[0 + cellIndex2], cellData[101 + cellIndex2], cellData[202 + cellIndex2],
                                cellData[303 + cellIndex2], cellData[2020 + dirIndex * 101 + cellIndex2], cellIndex2,
                                piece, cellData[3232 + dirIndex * 101 + cellIndex2], 0,
                                -1);
                    }
                }
            }
            if (dirIndex > 0
                    && (114688 >> cellData[2323 + cellIndex2] & 1) == 0
                    && cellData[2020 + dirIndex * 101 + cellIndex2] == 0
                    && (cellData[2828 + cellIndex2] & 1 << dirIndex) == 0) {
                cellData[707 + dirIndex * 101
                        + cellIndex2] = cellData[404 + cellIndex2];
                if (cellData[707 + dirIndex * 101 + cellIndex2] != cellData[404
                        + dirIndex * 101 + cellIndex2]) {
                    updateDirection(dirIndex);
                }
            }
            dirIndex++;
        }
        if (cellData[202 + cellIndex2] == 0 && cellData[303 + cellIndex2] == 0) {
            cellData[2424 + cellIndex2] = (byte) ((cellData[2424 + cellIndex2] + 1)
                    % attackTable[0][cellData[2323 + cellIndex2]]);
        } else {
            cellData[2424 + cellIndex2] = (byte) -1;
        }
        if (trackedIndex != -1) {
            cellData[4949
                    + cellIndex2] = 0;
            spawnAroundPoint(cellData[0 + cellIndex2], cellData[101 + cellIndex2]);
        }
    }

    private void updateTick() {
        if (player.currentLevel == 2 && fineGainF == 2
                && fineGainCount % 3 == 1) {
            takeDamage((byte) (fineGainCount / 3 + 1),
                    cellData[5454 + fineGainCount / 3 + 1] & 255);
        }
        side = 0;
        while (side < 2) {
            int lastPitchLag = baseLimit[side];
            cellIndex2 = side * 50 + 1;
            while (cellIndex2 <= (side + 1) * 50) {
                if (cellData[5454 + cellIndex2] != 0) {
                    if (cellData[5454 + cellIndex2] == -1) {
                        cellData[6565 + cellIndex2]++;
                        if (cellData[6565 + cellIndex2] == 2) {
                            cellData[5454 + cellIndex2] = 0;
                            if ((cellData[5656 + cellIndex2] == 4
                                    || cellData[5656
                                            + cellIndex2] == 12)
                                    && cellData[6868 + cellIndex2] >= 0) {
                                blockedBits &= ~(1L
                                        << cellData[6868 + cellIndex2]);
                            }
                            for (int row = cellData[cellIndex2
                                    + 6464]; row < cellData[cellIndex2 + 6464]
                                            + board.unitSizes[19][cellData[cellIndex2
                                                    + 5656]]; row++) {
                                for (int col = cellData[cellIndex2
                                        + 6363]; col < cellData[cellIndex2 + 6363]
                                                + board.unitSizes[18][cellData[cellIndex2
                                                        + 5656]]; col++) {
                                    board2[row][col] = 0;
                                }
                            }
                            dTable[(cellIndex2 - 1) / 50][1]--;
                            recomputeSlotSums((cellIndex2 - 1) / 50);
                            player.animState = (byte) 4;
                            if ((cellIndex2 - 1) / 50 == board.handicapSide
                                    && lookupTable[offsets[94]
                                            + cellData[cellIndex2 + 5656]] % 3 == 0) {
                                active2[cellData[cellIndex2 + 6666]]--;
                            }
                            if ((cellIndex2 - 1) / 50 == board.playerSide) {
                                dTable[board.playerSide][8]++;
                                dTable[board.playerSide ^ 1][6]++;
                            } else {
                                dTable[board.playerSide][6]++;
                                dTable[board.playerSide ^ 1][8]++;
                            }
                            if (victoryState == 0) {
                                if ((cellIndex2 - 1) / 50 != board.playerSide) {
                                    if (gainStateA == 0
                                            && dTable[(cellIndex2 - 1) / 50][0] <= 0
                                            && dTable[(cellIndex2 - 1) / 50][1]
                                                    <= 0) {
                                        victoryState = (byte) 1;
                                    }
                                    if (gainStateA == 1) {
                                        victoryState = (byte) 1;
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= ((cellIndex2 - 1)
                                                        / 50 + 1)
                                                        * 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) > 1
                                                    && lookupTable[offsets[94]
                                                            + cellData[row
                                                                    + 5656]] % 3 == 0) {
                                                victoryState = (byte) 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (gainStateA > 50) {
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= (cellIndex2 - 1)
                                                        / 50 * 50
                                                        + gainStateA - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                victoryState = (byte) 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if ((cellIndex2 - 1) / 50 == board.playerSide) {
                                    if (gainStateB == 0
                                            && dTable[(cellIndex2 - 1) / 50][0] <= 0
                                            && dTable[(cellIndex2 - 1) / 50][1]
                                                    <= 0) {
                                        victoryState = (byte) 2;
                                    }
                                    if (gainStateB == 1) {
                                        victoryState = (byte) 2;
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= ((cellIndex2 - 1)
                                                        / 50 + 1)
                                                        * 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) > 1
                                                    && lookupTable[offsets[94]
                                                            + cellData[row
                                                                    + 5656]] % 3 == 0) {
                                                victoryState = (byte) 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (gainStateB > 50) {
                                        for (int row = (cellIndex2 - 1) / 50
                                                * 50 + 1; row <= (cellIndex2 - 1)
                                                        / 50 * 50
                                                        + gainStateB - 50; row++) {
                                            if ((cellData[row + 5454] + 1 & 255) <= 1) {
                                                victoryState = (byte) 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            addCommand(cellData[cellIndex2 + 5252],
                                    cellData[5353 + cellIndex2], (byte) 0,
                                    (byte) 0,
                                    lookupTable[offsets[64] + cellData[cellIndex2
                                            + 5656]]);
                        }
                    } else if (!updateUnitStatus()) {
                        byte target = lookupTable[offsets[60]
                                + cellData[cellIndex2 + 5656]];
                        if (target >= 0) {
                            updateTarget(target);
                        }
                        if (lookupTable[offsets[94] + cellData[cellIndex2
                                + 5656]] % 3 > 0) {
                            fireWeapon();
                        }
                        if ((cellData[cellIndex2 + 5656] == 4
                                || cellData[cellIndex2 + 5656] == 12)
                                && cellData[cellIndex2 + 6868] >= 0) {
                            if ((board.frameCount & 3) == 0) {
                                cellData[6565 + cellIndex2]++;
                            }
                            if (cellData[6565
                                    + cellIndex2] >= cellData[6767
                                            + cellIndex2]) {
                                cellData[6565 + cellIndex2] = cellData[cellIndex2
                                        + 6868];
                                applyEffect((int) cellData[cellIndex2
                                        + 6868]);
                                blockedBits |= 1L
                                        << cellData[cellIndex2
                                                + 6868];
                                cellData[6868 + cellIndex2] = (byte) -1;
                                if (-player.flagsShort == cellIndex2) {
                                    player.clipLeft = player.cursor2;
                                    player.cursor2 = player
                                            .findFreeSlot(player.cursor2, 1);
                                    if (player.cursor2 < 0) {
                                        player.cursor2 = player.clipLeft;
                                    }
                                    player.dirty = true;
                                }
                            }
                        }
                        if (side != board.handicapSide
                                && lookupTable[offsets[94]
                                        + cellData[cellIndex2 + 5656]] % 3 == 0
                                && (board.frameCount & 127) == 127) {
                            dTable[side][4] = (short) clampBetween(
                                    dTable[side][4] + lastPitchLag, 0,
                                    30000);
                            lastPitchLag = lastPitchLag * 7 / 10;
                            if (side == board.playerSide) {
                                player.cooldowns[7] = (byte) 0;
                            }
                        }
                    }
                }
                cellIndex2++;
            }
            side++;
        }
        for (byte idx = 0; idx < 50; idx++) {
            if (effectData[1][idx] != -1) {
                effectData[1][idx]++;
                if (effectData[1][idx] > board.effectTimes[6][effectData[0][idx]]
                        - board.effectTimes[5][effectData[0][idx]]) {
                    effectData[1][idx] = (byte) -1;
                    if (effectHeads[effectData[3][idx]][effectData[2][idx]] != idx) {
                        for (byte prev = effectHeads[effectData[3][idx]][effectData[2][idx]];
                                effectData[6][prev] >= 0;
                                prev = effectData[6][prev]) {
                            if (effectData[6][prev] == idx) {
                                effectData[6][prev] = effectData[6][idx];
                                break;
                            }
                        }
                    } else {
                        effectHeads[effectData[3][idx]][effectData[2][idx]] = effectData[6][idx];
                    }
                    effectData[6][idx] = (byte) -1;
                }
            }
        }
        advanceCommands();
        updateUnits(true);
        rebuildGrid();
        board.frameCount++;
        if (bestIdx >= 0) {
            bestIdx++;
            if (bestIdx >= 200) {
                bestIdx = -1;
            }
        }
    }

    private boolean updateUnitStatus() {
        if (cellData[5555 + cellIndex2] != 0
                && (board.frameCount & 15) == (cellIndex2 & 15)) {
            accumAc = cellData[5555 + cellIndex2];
            accumAa = accumAc > 0 ? cellData[0 + accumAc]
                    : cellData[5252 - accumAc];
            accumAb = accumAc > 0 ? cellData[101 + accumAc]
                    : cellData[5353 - accumAc];
            searchFrom(cellData[5252 + cellIndex2], cellData[5353 + cellIndex2],
                    7, side);
            cellData[5555 + cellIndex2] = (byte) 0;
        }
        if (cellData[7171 + cellIndex2] == 0) {
            cellData[5757 + cellIndex2] = (byte) 0;
            cellData[6969 + cellIndex2] = (byte) -1;
            return true;
        }
        if ((cellData[6060 + cellIndex2] & 1) != 0) {
            if (board.frameCount % 3 == cellIndex2 % 3) {
                cellData[5454 + cellIndex2]++;
                if ((cellData[5454 + cellIndex2]
                        & 255) >= (lookupTable[offsets[59]
                                + cellData[5656 + cellIndex2]] & 255)) {
                    cellData[6060 + cellIndex2] &= -2;
                    recomputeSlotSums(side);
                }
            }
            return true;
        }
        if (board.frameCount % 15 == cellIndex2 % 15 && (cellData[5454
                + cellIndex2] & 255) < (lookupTable[offsets[59]
                        + cellData[5656 + cellIndex2]] & 255)) {
            cellData[5454 + cellIndex2]++;
        }
        return false;
    }

    private void updateTarget(byte kind) {
        if ((board.frameCount + cellIndex2) % adjustedValues[2][kind] == 0) {
            if (cellData[5757 + cellIndex2] != 0) {
                byte kind2 = kind;
                int base = (cellData[5757 + cellIndex2]) > 0 ? 1616
                        : 5454;
                int base2 = (cellData[5757 + cellIndex2]) > 0 ? 3030
                        : 5858;
                int absTarget = Math.abs(cellData[5757 + cellIndex2]);
                if ((cellData[base + absTarget]
                        + 1 & 255) > 1
                        && cellData[5959 + cellIndex2] == cellData[base2 + absTarget]) {
                    int dx = (cellData[5757 + cellIndex2] > 0
                            ? cellData[0 + cellData[5757 + cellIndex2]]
                            : cellData[5252
                                    - cellData[5757 + cellIndex2]])
                            - cellData[5252 + cellIndex2];
                    int dy = (cellData[5757 + cellIndex2] > 0
                            ? cellData[101 + cellData[5757 + cellIndex2]]
                            : cellData[5353
                                    - cellData[5757 + cellIndex2]])
                            - cellData[5353 + cellIndex2];
                    // distance from the 31x31 lookup grid, or 127 when out of range
                    int distance;
                    if (-15 <= dx && dx <= 15 && -15 <= dy && dy <= 15) {
                        distance = (lookupTable[offsets[4]
                                + 31 * (dy + 15) + dx + 15] & 255) >> 3;
                    } else {
                        distance = 127;
                    }
                    if (distance <= adjustedValues[1][kind2]) {
                        cellData[7070 + cellIndex2] = (byte) getTileValue();
                    } else {
                        cellData[5757 + cellIndex2] = (byte) 0;
                    }
                } else {
                    cellData[5757 + cellIndex2] = (byte) 0;
                }
            }
            if (cellData[5757 + cellIndex2] == 0) {
                byte kind2 = kind;
                computeBounds(cellData[5252 + cellIndex2],
                        cellData[5353 + cellIndex2], (int) adjustedValues[1][kind2]);
                accumI = side ^ 1;
                while (accumI < 4) {
                    outputCount = accumI;
                    if (scanRegion(cellData[5252 + cellIndex2],
                            cellData[5353 + cellIndex2], -1,
                            adjustedValues[1][kind2], 0)) {
                        cellData[5757 + cellIndex2] = (byte) accumAc;
                        cellData[5959 + cellIndex2] = (accumAc > 0
                                ? cellData[3030 + accumAc]
                                : cellData[5858 - accumAc]);
                        cellData[7070 + cellIndex2] = (byte) getTileValue();
                        break;
                    }
                    accumI += 2;
                }
            }
        }
        if (cellData[6969 + cellIndex2] >= 0 || cellData[5757 + cellIndex2] != 0) {
            cellData[6969 + cellIndex2]++;
            if (cellData[6969 + cellIndex2] >= adjustedValues[2][kind]) {
                cellData[6969
                        + cellIndex2] = (byte) (cellData[5757
                                + cellIndex2] != 0 ? 0 : -1);
            }
        }
        if (cellData[5757 + cellIndex2] != 0
                && cellData[6969 + cellIndex2] < lookupTable[offsets[46]
                        + kind]
                && (cellData[6969 + cellIndex2]) % lookupTable[offsets[45]
                        + kind] == (kind == 9 ? 0 : 1)) {
            addEntry(cellData[5252 + cellIndex2], cellData[5353 + cellIndex2],
                    lookupTable[offsets[62]
                            + (cellData[5656 + cellIndex2] << 1)],
                    lookupTable[offsets[62]
                            + (cellData[5656 + cellIndex2] << 1) + 1],
                    cellData[5757 + cellIndex2], -cellIndex2,
                    kind, cellData[5959 + cellIndex2],
                    cellData[5656 + cellIndex2] != 7
                            && cellData[5656 + cellIndex2] != 14 ? 0 : 15,
                    -1);
        }
    }

    private void fireWeapon() {
        if (cellData[6868 + cellIndex2] >= 0) {
            byte type = lookupTable[offsets[94]
                    + cellData[5656 + cellIndex2]];
            byte ammoIdx = lookupTable[offsets[95 + (type << 1)]
                    + lookupTable[offsets[96 + (type << 1)]
                            + player.counters[type]]
                    + cellData[6868 + cellIndex2]];
            int damage = lookupTable[offsets[42] + dataOne[ammoIdx]]
                    * damageTable2[lookupTable[offsets[94]
                            + cellData[5656 + cellIndex2]]]
                    / 10;
            if (side == board.handicapSide && player.activeRowBase > 0) {
                damage = damage * 3 / 4;
            }
            if ((board.frameCount & 1) == 0) {
                cellData[6565 + cellIndex2]++;
                if (dTable[side][0] >= (side == board.playerSide && player.mode != 2
                        ? lookupTable[offsets[132] + player.depth]
                        : (byte) 50)
                        && cellData[6565 + cellIndex2] >= damage) {
                    cellData[6565 + cellIndex2] = (byte) (damage - 1);
                }
            }
            if (cellData[6565 + cellIndex2] >= damage) {
                launchMissile(127,
                        cellData[6363 + cellIndex2]
                                + board.unitSizes[18][cellData[5656 + cellIndex2]] / 2,
                        cellData[6464 + cellIndex2]
                                + board.unitSizes[19][cellData[5656 + cellIndex2]] - 1);
                int hit;
                if ((hit = resolveShot(dataOne[ammoIdx],
                        accumG, accumH, side,
                        cellData[6666 + cellIndex2], 0)) > 0
                        && (cellData[6161 + cellIndex2] < cellData[6363
                                + cellIndex2]
                                || cellData[6262 + cellIndex2] < cellData[6464
                                        + cellIndex2]
                                || cellData[6161 + cellIndex2] >= cellData[6363
                                        + cellIndex2]
                                            + board.unitSizes[18][cellData[5656
                                                    + cellIndex2]]
                                || cellData[6262 + cellIndex2] >= cellData[6464
                                        + cellIndex2]
                                            + board.unitSizes[19][cellData[5656
                                                    + cellIndex2]])) {
                    cellData[hit + 1717] = (byte) clampBetween(
                            (int) cellData[6161 + cellIndex2], 0, mapWidth - 1);
                    cellData[hit + 1818] = (byte) clampBetween(
                            (int) cellData[6262 + cellIndex2], 0, mapHeight - 1);
                }
                pickNextSlot();
                if (side == board.playerSide) {
                    player.cooldowns[6] = (byte) 0;
                }
            }
        } else if (cellData[6767 + cellIndex2] >= 0) {
            pickNextSlot();
        }
    }

    /** Returns the start of the first run of len empty entries in historyBuf, or -1. */
    final byte findFreeSlot(int len) {
        byte found = -1;
        byte start = 0;
        while (start <= 60 - len) {
            byte run;
            for (run = 0; run < len && historyBuf[start + run] == 0; run++);
            if (run >= len) {
                found = start;
                break;
            }
            start = (byte) ((byte) (start + run) + 1);
        }
        return found;
    }
}
