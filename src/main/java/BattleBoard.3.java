// The path-tracing and cell-evaluation part of the BattleBoard class.
// It holds the routines that trace a line between two cells, accumulate and extend
// candidate paths, merge them, and score single cells and distances against the board.
// Members used here and declared in other parts:
//   private int clampBetween(int value, int low, int high)
//   private int evaluateUnit(int cell)
public final class BattleBoard {

    private static boolean sharedFlag = false;
    private byte[][] auxGrid;
    private int auxValue;
    private static int midValue = 128;

    byte mapWidth;
    byte mapHeight;
    short[] cellCosts = new short[400];

    private byte[] lspQuantIndices = new byte[6];
    private byte[] countA = new byte[3];
    private byte[] lengthA = new byte[3];
    private byte[][][] bufA = new byte[3][2][96];
    private byte[] lspStageIndexC = new byte[3];
    private byte[][][] branchPoints = new byte[2][3][10];
    private byte[] branchSaved = new byte[10];

    private byte curFlag;
    private byte pitchIndexB;
    private byte directionCode;
    private byte pitchGainIndexB;
    private byte branchCount;
    private byte[] deltas = new byte[2];

    byte[] cellX = new byte[400];
    private int side;
    private int cellIndex2;
    boolean[] sideFlags = new boolean[3];
    private int index;
    private int cellIndex;
    private int movedCount;
    private int deltaX;
    private int deltaY;
    private int stepDir;
    private int currentPath;
    private boolean[] activeBands = new boolean[3];
    private boolean active = true;
    Board board;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable2;
    private short[] indexTable;
    private short[][] board2;
    private byte[] cellData;
    private byte[][] attackTable;

    private void tracePath(int ax, int ay, int bx, int by) {
        try {
            int fx = bx - ax, fy = by - ay;

            directionCode = 0;
            if (fx > 0) directionCode += 4;
            else fx = -fx;
            if (fy > 0) directionCode += 2;
            else fy = -fy;
            if (fx > fy) {
                directionCode++;
                deltas[0] = (byte) (fx - fy);
                deltas[1] = (byte) fy;
            } else {
                deltas[0] = (byte) (fy - fx);
                deltas[1] = (byte) fx;
            }
            for (index = 0; index < 3; index++)
                lspQuantIndices[index << 1] = (byte) ax;
            for (index = 0; index < 3; index++)
                lspQuantIndices[(index << 1) + 1] = (byte) ay;
            for (index = 0; index < 3; index++) {
                lengthA[index] = (byte) (deltas[0] + deltas[1]);
                countA[index] = 0;
            }

            for (deltaX = 0; deltaX < 2; deltaX++) {
                for (movedCount = 0, index = deltaX; index != 2 - 3 * deltaX; index += 1 - 2 * deltaX) {
                    for (cellIndex = 0; cellIndex < deltas[index]; cellIndex++) {
                        lspQuantIndices[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                        lspQuantIndices[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                        bufA[deltaX][0][movedCount] = lspQuantIndices[deltaX << 1];
                        bufA[deltaX][1][movedCount] = lspQuantIndices[(deltaX << 1) + 1];
                        countA[deltaX] += board2[lspQuantIndices[(deltaX << 1) + 1]][lspQuantIndices[(deltaX << 1)]] != 0 ? evaluateCell(lspQuantIndices[(deltaX << 1)], lspQuantIndices[(deltaX << 1) + 1]) : 0;
                        movedCount++;
                    }
                }
            }
            for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
                if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                    lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2)];
                    lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                    deltaX++;
                    cellIndex -= 50;
                } else {
                    lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                    lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                    deltaY++;
                    cellIndex += stepDir;
                }
                bufA[2][0][index] = lspQuantIndices[4];
                bufA[2][1][index] = lspQuantIndices[5];
                countA[2] += board2[lspQuantIndices[5]][lspQuantIndices[4]] != 0 ? evaluateCell(lspQuantIndices[4], lspQuantIndices[5]) : 0;
            }
            for (cellIndex = 1000, index = 0; index < 3; index++) {
                if (countA[index] < cellIndex) {
                    cellIndex = countA[index];
                    lspStageIndexC[0] = (byte) index;
                }
            }
            lspStageIndexC[1] = (byte) ((lspStageIndexC[0] + 1) % 3);
            lspStageIndexC[2] = (byte) ((lspStageIndexC[0] + 2) % 3);

            curFlag = 0;
            branchCount = 0;
            if (countA[lspStageIndexC[0]] > 0) {
                for (index = 0; index < lengthA[lspStageIndexC[0]]; index++) {
                    pitchIndexB = curFlag;

                    byte newX = bufA[lspStageIndexC[0]][0][index];
                    byte newY = bufA[lspStageIndexC[0]][1][index];
                    curFlag = board2[newY][newX] != 0 ? evaluateCell(newX, newY) : 0;
                    if (pitchIndexB == 0 && curFlag != 0) {
                        if (branchCount >= 10) break;
                        branchPoints[0][0][branchCount] = (byte) (index == 0 ? ax : bufA[lspStageIndexC[0]][0][index - 1]);
                        branchPoints[0][1][branchCount] = (byte) (index == 0 ? ay : bufA[lspStageIndexC[0]][1][index - 1]);
                        branchPoints[0][2][branchCount] = (byte) (index - 1);
                        branchPoints[1][0][branchCount] = (byte) -1;
                        branchCount++;
                    } else if (pitchIndexB != 0 && curFlag == 0) {
                        branchPoints[1][0][branchCount - 1] = newX;
                        branchPoints[1][1][branchCount - 1] = newY;
                        branchPoints[1][2][branchCount - 1] = (byte) index;
                        branchSaved[branchCount - 1] = board.marks[newY][newX];
                        // mark the exit cell with a negative id of its branch
                        board.marks[newY][newX] = (byte) (256 - branchCount);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void setDirection(int ax, int ay) {
        int fx = ax, fy = ay;
        directionCode = 0;
        if (fx > 0) directionCode += 4;
        else fx = -fx;
        if (fy > 0) directionCode += 2;
        else fy = -fy;
        if (fx > fy) {
            directionCode++;
            deltas[0] = (byte) (fx - fy);
            deltas[1] = (byte) fy;
        } else {
            deltas[0] = (byte) (fy - fx);
            deltas[1] = (byte) fx;
        }
    }

    private void accumulateCosts() {
        for (index = 0; index < 3; index++) {
            lengthA[index] = (byte) (deltas[0] + deltas[1]);
            countA[index] = 0;
        }

        for (deltaX = 0; deltaX < 2; deltaX++) {
            for (movedCount = 0, index = deltaX; index != 2 - 3 * deltaX; index += 1 - 2 * deltaX) {
                for (cellIndex = 0; cellIndex < deltas[index]; cellIndex++) {
                    lspQuantIndices[deltaX << 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1)];
                    lspQuantIndices[(deltaX << 1) + 1] += lookupTable[offsets[0] + (directionCode << 2) + (index << 1) + 1];
                    bufA[deltaX][0][movedCount] = lspQuantIndices[deltaX << 1];
                    bufA[deltaX][1][movedCount] = lspQuantIndices[(deltaX << 1) + 1];
                    countA[deltaX] += board2[lspQuantIndices[(deltaX << 1) + 1]][lspQuantIndices[(deltaX << 1)]] != 0 ? evaluateCell(lspQuantIndices[(deltaX << 1)], lspQuantIndices[(deltaX << 1) + 1]) : 0;
                    movedCount++;
                }
            }
        }
        for (deltaX = 0, deltaY = 0, cellIndex = stepDir = deltas[1] > 0 ? (deltas[0] * 50) / deltas[1] : 1000000, index = 0; index < deltas[0] + deltas[1]; index++) {
            if ((cellIndex >= 50 && deltaX < deltas[0]) || deltaY >= deltas[1]) {
                lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2)];
                lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 1];
                deltaX++;
                cellIndex -= 50;
            } else {
                lspQuantIndices[4] += lookupTable[offsets[0] + (directionCode << 2) + 2];
                lspQuantIndices[5] += lookupTable[offsets[0] + (directionCode << 2) + 3];
                deltaY++;
                cellIndex += stepDir;
            }
            bufA[2][0][index] = lspQuantIndices[4];
            bufA[2][1][index] = lspQuantIndices[5];
            countA[2] += board2[lspQuantIndices[5]][lspQuantIndices[4]] != 0 ? evaluateCell(lspQuantIndices[4], lspQuantIndices[5]) : 0;
        }
    }

    private void extendPaths() {
        try {
            for (stepDir = 1, deltaX = 1; deltaX < 3; stepDir = -stepDir, deltaX++) {
                currentPath = lspStageIndexC[deltaX];
                lengthA[currentPath] = 0;

                activeBands[deltaX - 1] = false;

                pitchGainIndexB = lookupTable[offsets[2] + ((bufA[lspStageIndexC[0]][0][branchPoints[0][2][index] + 1]) - (branchPoints[0][0][index])) + ((bufA[lspStageIndexC[0]][1][branchPoints[0][2][index] + 1] - branchPoints[0][1][index]) * 3) + 4];
                lspQuantIndices[currentPath << 1] = branchPoints[0][0][index];
                lspQuantIndices[(currentPath << 1) + 1] = branchPoints[0][1][index];
                cellIndex = 0;
                trace:
                while (cellIndex < 50) {
                    deltaY = 0;
                    while (true) {
                        step:
                        {
                            if (deltaY < 8) {
                                byte newX = (byte) (lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + pitchGainIndexB]);
                                byte newY = (byte) (lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + pitchGainIndexB]);
                                // 2 marks a step off the map
                                movedCount = newX < mapWidth && newY < mapHeight && newX >= 0 && newY >= 0
                                        ? board2[newY][newX] != 0 ? evaluateCell(newX, newY) : 0 : 2;
                                if (movedCount == 2) {
                                    cellIndex = 130;
                                } else {
                                    if (movedCount != 0) {
                                        pitchGainIndexB = (byte) (pitchGainIndexB + stepDir & 7);
                                        deltaY++;
                                        continue;
                                    }
                                    if ((pitchGainIndexB & 1) > 0) {
                                        byte otherMover = board.marks[lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((pitchGainIndexB + stepDir) & 7)]][lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + ((pitchGainIndexB + stepDir) & 7)]];
                                        if (otherMover < -index && otherMover >= -10) {
                                            countA[currentPath] = (byte) -(otherMover + 1);
                                            activeBands[deltaX - 1] = true;
                                            cellIndex = 130;
                                            break step;
                                        }
                                        if ((lspQuantIndices[currentPath << 1] + lookupTable[offsets[1] + ((pitchGainIndexB + stepDir) & 7)]) == branchPoints[0][0][index] && (lspQuantIndices[(currentPath << 1) + 1] + lookupTable[offsets[1] + 8 + ((pitchGainIndexB + stepDir) & 7)]) == branchPoints[0][1][index]) {
                                            cellIndex = 130;
                                            break step;
                                        }
                                    }
                                    lspQuantIndices[currentPath << 1] += lookupTable[offsets[1] + pitchGainIndexB];
                                    lspQuantIndices[(currentPath << 1) + 1] += lookupTable[offsets[1] + 8 + pitchGainIndexB];
                                }
                            }
                        }
                        if (deltaY < 8 && (lspQuantIndices[currentPath << 1] != branchPoints[0][0][index] || lspQuantIndices[(currentPath << 1) + 1] != branchPoints[0][1][index])) {
                            if (cellIndex <= 127) {
                                byte otherMover = board.marks[lspQuantIndices[(currentPath << 1) + 1]][lspQuantIndices[(currentPath << 1)]];
                                if (otherMover < -index && otherMover >= -10) {
                                    countA[currentPath] = (byte) -(otherMover + 1);
                                    activeBands[deltaX - 1] = true;
                                    break;
                                }
                                bufA[currentPath][0][cellIndex] = lspQuantIndices[currentPath << 1];
                                bufA[currentPath][1][cellIndex] = lspQuantIndices[(currentPath << 1) + 1];
                                lengthA[currentPath]++;
                                pitchGainIndexB = (byte) (pitchGainIndexB - (stepDir << 1) & 7);
                                cellIndex++;
                                continue trace;
                            }
                            break;
                        }
                        if (deltaY >= 8) {
                            activeBands[2] = false;
                        }
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private void mergePaths(boolean onlyLonger) {
        if (!activeBands[0] || (lengthA[lspStageIndexC[1]] > lengthA[lspStageIndexC[2]] && activeBands[1])) {
            deltaX = lspStageIndexC[1];
            lspStageIndexC[1] = lspStageIndexC[2];
            lspStageIndexC[2] = (byte) deltaX;
        }
        for (deltaX = 0; deltaX <= branchPoints[0][2][index]; deltaX++) {
            bufA[lspStageIndexC[2]][0][deltaX] = bufA[lspStageIndexC[0]][0][deltaX];
            bufA[lspStageIndexC[2]][1][deltaX] = bufA[lspStageIndexC[0]][1][deltaX];
        }
        lengthA[lspStageIndexC[2]] = (byte) (branchPoints[0][2][index] + 1);

        for (deltaX = 0; deltaX <= lengthA[lspStageIndexC[1]] && deltaX + lengthA[lspStageIndexC[2]] < 50; deltaX++) {
            bufA[lspStageIndexC[2]][0][deltaX + lengthA[lspStageIndexC[2]]] = bufA[lspStageIndexC[1]][0][deltaX];
            bufA[lspStageIndexC[2]][1][deltaX + lengthA[lspStageIndexC[2]]] = bufA[lspStageIndexC[1]][1][deltaX];
        }
        lengthA[lspStageIndexC[2]] = (byte) clampBetween(lengthA[lspStageIndexC[2]] + lengthA[lspStageIndexC[1]], 0, 50);
        deltaX = lspStageIndexC[0];
        lspStageIndexC[0] = lspStageIndexC[2];
        lspStageIndexC[2] = (byte) deltaX;
        if (!onlyLonger) return;
        if (lengthA[lspStageIndexC[0]] < 50) {
            stepDir = branchPoints[1][2][countA[lspStageIndexC[1]]];
            currentPath = lengthA[lspStageIndexC[1]] - stepDir + branchPoints[0][2][index] + 1;
            for (deltaX = 0; deltaX <= lengthA[lspStageIndexC[2]] - stepDir && deltaX + lengthA[lspStageIndexC[0]] < 50; deltaX++) {
                bufA[lspStageIndexC[0]][0][deltaX + lengthA[lspStageIndexC[0]]] = bufA[lspStageIndexC[2]][0][deltaX + stepDir];
                bufA[lspStageIndexC[0]][1][deltaX + lengthA[lspStageIndexC[0]]] = bufA[lspStageIndexC[2]][1][deltaX + stepDir];
            }
            lengthA[lspStageIndexC[0]] = (byte) clampBetween(lengthA[lspStageIndexC[0]] + lengthA[lspStageIndexC[2]] - stepDir, 0, 50);
            index = countA[lspStageIndexC[1]];
            for (deltaX = index + 1; deltaX < branchCount; deltaX++) {
                branchPoints[0][2][deltaX] += currentPath;
                branchPoints[1][2][deltaX] += currentPath;
            }
        }
    }

    private byte evaluateCell(int newX, int newY) {
        if (board2[newY][newX] == cellIndex2) return 0;

        if (board.mode < 2 && side != board.viewerSide && ((board.visibilityMasks[side][0][newX >> 5][newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (board.mode == 2 && side == board.fogSide && ((((int[]) null)[newY] >> (newX & 31)) & 1) == 0)
            return 0;
        if (board2[newY][newX] >= 121 && board2[newY][newX] <= 123) return 0;
        if (!active && board2[newY][newX] >= costTable2[indexTable[2] + ((side ^ 1) << 1)] && board2[newY][newX] <= costTable2[indexTable[2] + ((side ^ 1) << 1) + 1])
            return 0;
        if (board2[newY][newX] > side * 50 && board2[newY][newX] <= (side + 1) * 50 && getCost(board2[newY][newX]))
            return 0;
        if (board2[newY][newX] > (side ^ 1) * 50 && board2[newY][newX] <= ((side ^ 1) + 1) * 50 && ((1 << cellData[2323 + board2[newY][newX]]) & 16447) != 0) {
            if (((1 << cellData[2323 + cellIndex2]) & 16256) != 0) return 0;
        }
        return 1;
    }

    private boolean getCost(int cellZ) {
        if (((1 << cellData[2323 + cellZ]) & 114688) != 0 || (cellData[2828 + cellZ] & 64) != 0) return false;

        if ((cellData[2828 + cellIndex2] & 32) != 0 && cellData[0 + cellIndex2] - cellData[0 + cellZ] >= -1 && cellData[0 + cellIndex2] - cellData[0 + cellZ] <= 1 && cellData[101 + cellIndex2] - cellData[101 + cellZ] >= -1 && cellData[101 + cellIndex2] - cellData[101 + cellZ] <= 1)
            return false;
        int temp = cellIndex2;
        cellIndex2 = cellZ;
        int val = evaluateUnit(0);
        int max = cellData[1919 + cellIndex2] != 0 ? attackTable[3][cellData[2323 + cellIndex2]] : 0;
        cellIndex2 = temp;
        return (val > max);
    }

    private int sampleDistance(int x, int y) {
        int deltaY = cellData[1717 + cellIndex2] - x;
        int deltaX = cellData[1818 + cellIndex2] - y;
        if (deltaY < -15 || deltaX < -15 || deltaY > 15 || deltaX > 15) return 255;
        return lookupTable[offsets[4] + ((deltaX + 15) * 31) + 15 + deltaY] & 255;
    }
}
