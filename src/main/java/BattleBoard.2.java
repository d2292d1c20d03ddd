import java.util.Random;

public final class BattleBoard {

	private static boolean paused = false;
	private static boolean paused2 = false;

	private int turnIndex;

	private static int midValue = 128;

	byte mapWidth;

	byte mapHeight;

	private static short CELL_LIMIT = 400;

	private static short alertCap = 134;

	private static short LIMIT_C = 158;

	private byte lpcHistory[][] = new byte[2][2];

	// branch index at which path tracing resumes for each buffer slot
	private byte resumeIndex[] = new byte[3];

	// number of cells stored in each buffer slot
	private byte lengthA[] = new byte[3];

	// per slot: x coordinates in [0], y coordinates in [1]
	private byte bufA[][][] = new byte[3][2][96];

	// maps a logical buffer to its slot in lengthA and bufA
	private byte countA[] = new byte[3];

	private byte branchPoints[][][] = new byte[2][3][10];
	private byte branchSaved[] = new byte[10];
	private byte branchCount;

	byte cellX[] = new byte[400];

	byte cellState[] = new byte[400];

	byte cellStates[][][] = new byte[2][4][400];

	int curPos;

	int bestScore2;

	byte historyBuf[] = new byte[60];

	private byte gainTableA[] = new byte[2];
	private byte gainTableB[] = new byte[2];

	byte damageTable2[] = new byte[6];

	private byte baseLimit[] = new byte[2];

	byte limitB[] = new byte[2];

	private byte baseCount[] = new byte[2];
	byte dataOne[] = new byte[14];
	byte dataTwo[];
	byte costTable3[];
	long blockedBits;
	long availableMask;
	long appliedFlags;
	private int lastIndex;

	byte victoryState;
	byte errorStateB;
	byte errorStateC;
	byte baseStrength;

	private int bestIdx;
	private byte bestValue;

	private int side;

	private int cellIndex2;

	private int bestValue2;

	private byte[][][] neighbourCoords;

	boolean activated[] = new boolean[3];
	byte slotIndex[] = new byte[3];
	boolean blockedFlags[] = new boolean[3];
	boolean buildBlocked[] = new boolean[3];
	private boolean dirty;
	private byte overflowCount;
	byte gainStateA;
	byte gainStateB;
	int bitPositionA;
	int lastCommandTick;
	int bitPositionC;

	byte equipped[][] = new byte[2][3];
	byte[] equipment = new byte[3];

	int countArr[] = new int[3];

	byte pendingRepeat;

	byte active2[] = new byte[3];
	byte[][] patternRows = new byte[3][10];

	byte fineGainA;
	byte fineGainF;
	int fineGainCount;

	Random rng;

	private byte lowDifficultyFlag;

	private int index;
	private int cellIndex;
	private int lengthQ;

	private boolean[] activeBands = new boolean[3];

	private int loopV;
	private int distW;
	private int distX;
	private int bestCand;
	private int lengthZ;
	private byte[][] moveBuf = new byte[2][50];
	private byte gainPrevA;
	private byte gainPrevB;
	private byte gainPrevC;
	private boolean active = true;
	private byte gainNextC;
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
	private byte[][] cellHeads;
	private byte[][] commandData;
	private byte[] cellData;
	private short[][] dTable;
	private byte[][] sTable;
	private byte[][] effectData;
	private byte[][] effectHeads;
	private byte[][] attackTable;
	private byte[][] adjustedValues;

	/**
	 * Resets the working tables and state.
	 */
	final void initTables() {
		try {
			// Clears a buffer
			for (index = 1
					; index <= 100
					; index++) {
				cellData[5454 + index] = 0;
			}

			for (index = 1
					; index <= 100
					; index++) {
				cellData[1616 + index] = 0;
				cellData[0 + index] = 0;
				cellData[101 + index] = 0;
				cellData[202 + index] = 0;
				cellData[303 + index] = 0;
			}

			for (index = 0
					; index < 2
					; index++) {
				for (cellIndex = 0
						; cellIndex < 10
						; cellIndex++) {
					dTable[index][cellIndex] = 0;
				}
			}

			for (index = 0
					; index <= 4
					; index++) {
				sTable[index][50] = 0;
			}

			bestScore2 = 0;

			curPos = 0;

			for (index = 0
					; index < 400
					; index++) {
				cellState[index] = 0;
				for (cellIndex = 0
						; cellIndex < 4
						; cellIndex++) {
					cellStates[1][cellIndex][index] = cellStates[0][cellIndex][index] = 0;
				}
			}
			for (index = 0
					; index < 10
					; index++) {
				for (cellIndex = 0
						; cellIndex < 18
						; cellIndex++) {
					cellLookup[cellIndex][index] = -1;
				}

			}
			for (index = 0
					; index < 50
					; index++) {
				effectData[1][index] = effectData[6][index] = -1;
			}
			for (index = 0
					; index < 11
					; index++) {
				for (cellIndex = 0
						; cellIndex < 18
						; cellIndex++) {
					effectHeads[cellIndex][index] = -1;
				}
			}
			for (index = 0
					; index < 90
					; index++) {
				commandData[4][index] = -1;
			}
			for (index = 0
					; index < 128
					; index++) {
				for (cellIndex = 0
						; cellIndex < 128
						; cellIndex++) {
					cellHeads[cellIndex][index] = -1;
				}
			}

			initBuckets();

			for (index = 0
					; index < 4
					; index++) {
				for (cellIndex = 0
						; cellIndex < 128
						; cellIndex++) {
					if (board.difficultyLevel < 2) {
						board.levelRows[1][0][index][cellIndex] = board.levelRows[0][0][index][cellIndex] = 0;
					}
					else if (board.difficultyLevel < 3) {
						// always throws; the catch below ends the initialisation
						((int[]) null)[cellIndex] = 0;
					}
				}
			}

			// checks difficulty level if it is less than 2
			if (board.difficultyLevel < 2) {
				lowDifficultyFlag = 1;
			}

			for (index = 0
					; index < 5
					; index++) {
				for (cellIndex = 0
						; cellIndex < 19
						; cellIndex++) {
					attackTable[index][cellIndex] = lookupTable[offsets[27 + index] + cellIndex];
				}
			}

			for (index = 0
					; index < 3
					; index++) {
				for (cellIndex = 0
						; cellIndex < 25
						; cellIndex++) {
					adjustedValues[index][cellIndex] = lookupTable[offsets[35 + index] + cellIndex];
				}
			}

			for (index = 0
					; index < 2
					; index++) {
				board.sideLimits[index] = 2;
				gainTableB[index] = 6;
				gainTableA[index] = 8;

				damageTable2[index * 3] = damageTable2[index * 3 + 1] = damageTable2[index * 3 + 2] = 10;

				limitB[index] = 10;
				baseLimit[index] = 100;
				baseCount[index] = 20;

				for (cellIndex = 0
						; cellIndex < 2
						; cellIndex++) {
					lpcHistory[index][cellIndex] = lookupTable[offsets[16] + (index << 1) + cellIndex];
				}
			}
			for (index = 0
					; index < 60
					; index++) {
				historyBuf[index] = 0;
			}

			appliedFlags = 0;
			blockedBits = 0;

			for (index = 0
					; index < 6
					; index++) {
				blockedBits |= (long) (lookupTable[offsets[127] + 6 * Math.min(player.currentLevel, 7) + index] & 0xFF) << (index << 3);
				appliedFlags |= (long) (lookupTable[offsets[128] + 6 * Math.min(player.currentLevel, 7) + index] & 0xFF) << (index << 3);
			}
			availableMask = 276740848984509L;

			lookupTable[offsets[52] + 10] = (byte) -1;
			lastIndex = -1;

			for (index = offsets[92]
					; index < offsets[93]
					; index++) {
				dataOne[index - offsets[92]] = lookupTable[index];
			}
			for (index = offsets[93]
					; index < offsets[94]
					; index++) {
				dataTwo[index - offsets[93]] = lookupTable[index];
			}
			for (index = offsets[65]
					; index < offsets[66]
					; index++) {
				costTable3[index - offsets[65]] = lookupTable[index];
			}
			for (index = offsets[118]
					; index < offsets[119]
					; index++) {
				if (lookupTable[index] == 11)
					lookupTable[index] = 17;
				if (lookupTable[index] == 7)
					lookupTable[index] = 18;
			}

			victoryState = 0;
			errorStateB = 0;
			errorStateC = 10;
			baseStrength = 10;

			bestIdx = -1;
			bestValue = -1;
			bitPositionC = 0;
			lastCommandTick = 0;
			bitPositionA = 0;
			gainStateB = (byte) -1;
			gainStateA = (byte) -1;
			for (index = 0
					; index < 3
					; index++) {
				activated[index] = false;
				equipped[0][index] = equipped[1][index] = (byte) -1;
				equipment[index] = -1;
				slotIndex[index] = 0;
				blockedFlags[index] = false;
				buildBlocked[index] = false;
				for (cellIndex = 0
						; cellIndex <= 8
						; cellIndex++) {
					patternRows[index][cellIndex] = -1;
				}
				patternRows[index][9] = 0;
				active2[index] = 0;
				countArr[index] = 0;
			}
			overflowCount = 1;
			dirty = false;
			pendingRepeat = 0;
			fineGainA = 0;
			fineGainF = -0x1;
			fineGainCount = 0;
			board.selection = 0;

			if (board.focusSlot < 0) {
				rng = new Random(board.seed);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void reseedRandom() {
		rng = new Random(board.seed);
	}

	final int nextRandom() {
		return rng.nextInt();
	}

	/**
	 * Traces one leg of a route and appends its cells to the unit's route
	 * at the given offset; returns the length of the leg.
	 */
	private byte evaluateRegion(int fromX, int fromY, int toX, int toY, int offset) {

		try {
			tracePath(fromY, fromX, toY, toX);

			for (index = 0
					; index < branchCount
					; index++) {
				extendPaths();

				if (activeBands[0] || activeBands[1]) {
					mergePaths(true);
					if (lengthA[countA[0]] + offset >= 50) {
						break;
					}
					continue;
				}
				else {
					findNearest();
				}
				if (bestCand < 0) {
					lengthA[countA[0]] = (byte) (branchPoints[0][2][index] + 1);
				}
				else {
					lengthA[countA[(bestCand & 1) + 1]] = (byte) ((bestCand >> 1) + 1);
					activeBands[bestCand & 1] = true;
					mergePaths(false);
					activeBands[bestCand & 1] = false;
				}
				break;
			}
			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0)
					board.cells[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
			}

			if (active && lengthA[countA[0]] > 0) {
				gainNextC += lengthA[countA[0]];
			}

			if (lengthA[countA[0]] + offset >= 50) {
				lengthA[countA[0]] = (byte) (50 - offset);
			}
			for (index = 0
					; index < lengthA[countA[0]]
					; index++) {
				neighbourCoords[0][cellIndex2][index + offset] = bufA[countA[0]][0][index];
				neighbourCoords[1][cellIndex2][index + offset] = bufA[countA[0]][1][index];
			}
			cellData[1010 + cellIndex2] = cellData[1313 + cellIndex2] = (byte) 0;
		} catch (Exception e) {
		}
		return lengthA[countA[0]];
	}

	/**
	 * Splits a route into waypoints stored in moveBuf; returns the number of legs.
	 */
	private byte buildPath(int fromX, int fromY, int toX, int toY) {

		try {
			moveBuf[0][0] = (byte) fromY;
			moveBuf[1][0] = (byte) fromX;
			lengthQ = 1;

			tracePath(fromY, fromX, toY, toX);

			for (index = 0
					; index < branchCount
					; index++) {
				extendPaths();

				if (activeBands[0] || activeBands[1]) {
					if (activeBands[0] && lengthA[countA[1]] < lengthA[countA[2]] || !activeBands[1]) {
						cellIndex = 1;
					}
					else {
						cellIndex = 2;
					}
					moveBuf[0][lengthQ] = bufA[countA[cellIndex]][0][lengthA[countA[cellIndex]] / 2];
					moveBuf[1][lengthQ] = bufA[countA[cellIndex]][1][lengthA[countA[cellIndex]] / 2];

					index = resumeIndex[countA[cellIndex]];
					lengthQ++;
					continue;
				}
				else {
					findNearest();
				}

				moveBuf[0][lengthQ] = bestCand < 0 ? branchPoints[0][0][index] : bufA[countA[(bestCand & 1) + 1]][0][bestCand >> 1];
				moveBuf[1][lengthQ] = bestCand < 0 ? branchPoints[0][1][index] : bufA[countA[(bestCand & 1) + 1]][1][bestCand >> 1];

				for (loopV = 0
						; loopV < branchCount
						; loopV++) {
					if (branchPoints[1][0][loopV] >= 0) {
						board.cells[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
					}
				}

				return (byte) lengthQ;
			}

			distX = 0;
			moveBuf[0][lengthQ] = (byte) toY;
			moveBuf[1][lengthQ] = (byte) toX;

			for (loopV = 0
					; loopV < branchCount
					; loopV++) {
				if (branchPoints[1][0][loopV] >= 0) {
					board.cells[branchPoints[1][1][loopV]][branchPoints[1][0][loopV]] = branchSaved[loopV];
				}
			}
		} catch (Exception e) {
		}
		return (byte) lengthQ;
	}

	/**
	 * Finds the buffered cell closest (by squared distance) to the stored
	 * target cell; bestCand stays -1 when the current branch point is closer.
	 */
	private void findNearest() {
		// squared distance between the target cell and the current branch point
		distX = (cellData[1717 + cellIndex2] - branchPoints[0][0][index]) * (cellData[1717 + cellIndex2] - branchPoints[0][0][index]) + (cellData[1818 + cellIndex2] - branchPoints[0][1][index]) * (cellData[1818 + cellIndex2] - branchPoints[0][1][index]);
		bestCand = -1;
		if (distX > bestValue2) {
			lengthZ = lengthA[countA[lengthA[countA[1]] > lengthA[countA[2]] ? 1 : 2]] << 1;
			// calculates which length is longer, then multiplies it by 2 with bitshift operator
			for (loopV = 0
					; loopV < lengthZ
					; loopV++) {
				if (lengthA[countA[(loopV & 1) + 1]] > loopV >> 1) {
					// squared distance between the target cell and the buffered cell
					distW = (cellData[1717 + cellIndex2] - bufA[countA[(loopV & 1) + 1]][0][loopV >> 1]) * (cellData[1717 + cellIndex2] - bufA[countA[(loopV & 1) + 1]][0][loopV >> 1]) + (cellData[1818 + cellIndex2]
							- bufA[countA[(loopV & 1) + 1]][1][loopV >> 1]) * (cellData[1818 + cellIndex2] - bufA[countA[(loopV & 1) + 1]][1][loopV >> 1]);
					if (distW < distX) {
						distX = distW;
						bestCand = loopV;
						if (sampleDistance(bufA[countA[(loopV & 1) + 1]][0][loopV >> 1], bufA[countA[(loopV & 1) + 1]][1][loopV >> 1]) >> 3 <= bestValue2) {
							break;
						}
					}
				}
			}
		}
	}

	private byte evaluateNode(int fromX, int fromY, int toX, int toY) {
		gainPrevB = 0;
		if ((0x1C000 & 1 << cellData[2323 + cellIndex2]) != 0 || (cellData[2828 + cellIndex2] & 64) != 0) {
			if (cellData[1919 + cellIndex2] == 127) {
				return gainPrevB;
			}
			cellData[1919 + cellIndex2] = (byte) 0;
			cellData[1515 + cellIndex2] = 5;
		}
		else {
			gainPrevA = buildPath(fromX, fromY, toX, toY);
			for (gainPrevC = 0
					; gainPrevC < gainPrevA
					; gainPrevC++) {
				gainPrevB = (byte) (gainPrevB + evaluateRegion(moveBuf[1][gainPrevC], moveBuf[0][gainPrevC], moveBuf[1][gainPrevC + 1], moveBuf[0][gainPrevC + 1], gainPrevB));
				if (activeBands[0] || activeBands[1]) {
					continue;
				}
				break;
			}
		}
		if (gainPrevB != 0 || cellData[1919 + cellIndex2] != 0) {
			return gainPrevB;
		}
		cellData[1515 + cellIndex2] = (byte) (cellData[1515 + cellIndex2] + (cellData[1515 + cellIndex2] > 0 ? 1 : -1));
		if (cellData[1515 + cellIndex2] < 5 && cellData[1515 + cellIndex2] > -5) {
			return gainPrevB;
		}

		if (fineGainA != 0 && side == board.focusSlot && cellData[4646 + cellIndex2] == cellData[4545 + cellIndex2] - 3 && countArr[cellData[4848 + cellIndex2]] > board.maxCount) {
			cellData[1515 + cellIndex2] -= cellData[1515 + cellIndex2] > 0 ? 1 : -1;
			return gainPrevB;
		}

		cellData[1515 + cellIndex2] = (byte) 0;
		cellData[1717 + cellIndex2] = cellData[0 + cellIndex2];
		cellData[1818 + cellIndex2] = cellData[101 + cellIndex2];
		cellData[1919 + cellIndex2] = (byte) 0;
		if (cellData[4545 + cellIndex2] > 0) stepPath();
		return gainPrevB;
	}

	private void applyEval(int fromX, int fromY, int toX, int toY) {
		if (attackTable[3][cellData[2323 + cellIndex2]] <= 0) {
			cellData[1111 + cellIndex2] = evaluateNode(fromX, fromY, toX, toY);
			byte[] _cellData = cellData;
			int flagIndex = 2828 + cellIndex2;
			_cellData[flagIndex] = (byte) (_cellData[flagIndex] & 223);

		} else {
			active = false;
			cellData[1111 + cellIndex2] = evaluateNode(fromX, fromY, toX, toY);
			active = true;
			int limit = Math.min(attackTable[3][cellData[2323 + cellIndex2]], cellData[1111 + cellIndex2]);
			byte pos;
			for (pos = 0;
					pos < limit
							&& (board2[neighbourCoords[1][cellIndex2][pos]][neighbourCoords[0][cellIndex2][pos]]
							< costTable2[indexTable[2] + ((side ^ 1) << 1)]
							|| board2[neighbourCoords[1][cellIndex2][pos]][neighbourCoords[0][cellIndex2][pos]]
							> costTable2[indexTable[2] + ((side ^ 1) << 1) + 1]);
					pos++) ;
			if (pos < limit) {
				byte nx = neighbourCoords[0][cellIndex2][pos];
				byte ny = neighbourCoords[1][cellIndex2][pos];
				byte sx = nx;
				BattleBoard self = this;
				int oldCost = self.cellData[1111 + self.cellIndex2]
						- self.cellData[1010 + self.cellIndex2];
				byte lx = self.neighbourCoords[0][self.cellIndex2][self.cellData[1111 + self.cellIndex2] - 1];
				byte ly = self.neighbourCoords[1][self.cellIndex2][self.cellData[1111 + self.cellIndex2] - 1];
				self.gainNextC = 0;
				self.cellData[1111 + self.cellIndex2] = self.evaluateNode(self.cellData[101 + self.cellIndex2],
						self.cellData[0 + self.cellIndex2], ly, lx);
				if (self.gainNextC > oldCost + 10
						|| self.gainNextC >= 50 || oldCost >= 50 || self.gainNextC < oldCost) {
					self.accumAc = 126;
					self.accumAa = sx;
					self.accumAb = ny;
					self.relaxCell(self.cellIndex2, 0, false);
				}
			}
			cellData[2828 + cellIndex2] = (byte) (cellData[2828 + cellIndex2] & 223);
		}
	}

	private void tryShift(byte valueA, byte valueB) {
		int oldCount = cellData[1111 + cellIndex2] - cellData[1010 + cellIndex2];
		byte lastX = neighbourCoords[0][cellIndex2][(int) cellData[1111 + cellIndex2] - 1];

		byte lastY = neighbourCoords[1][cellIndex2][(int) cellData[1111 + cellIndex2] - 1];

		gainNextC = 0;
		cellData[1111 + cellIndex2] = evaluateNode(cellData[101 + cellIndex2], cellData[0 + cellIndex2], lastY, lastX);

		if (gainNextC > oldCount + 10 || gainNextC >= 50 || oldCount >= 50 || gainNextC < oldCount) {
			accumAc = 126;
			this.accumAa = valueA;
			this.accumAb = valueB;
			relaxCell(cellIndex2, 0, false);
		}
	}
}
