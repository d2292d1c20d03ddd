import java.util.Random;

/**
 * Plans unit movement on a grid. It lays three candidate paths between two points, keeps the
 * cheapest, and walks around each run of blocked cells along its edge. It then scores or retargets
 * the unit from the result. tracePaths, expandPath and mergePaths share the probe, pathSteps,
 * pathLengths, pathCost and branchRecords fields, and every method reads cell and side from fields
 * that must be set before it runs.
 */
public final class BitstreamDecoder {

	GameState state;

	private short[] indexTable;
	private short[] offsets, ranges;
	/**
	 * Indexed board[y][x]; the values in the 1..50 and 51..100 bands are used directly as unit
	 * indices into unitData.
	 */
	private short[][] board;
	/**
	 * Per-unit attributes are packed in blocks at multiples of 101 and read as unitData[block +
	 * cell], e.g. block 2323 is the unit's type number and 2828 its flag bits.
	 */
	private byte[] unitData;
	private byte[][] unitStats;

	short[] cellScore = new short[400];

	private byte[] tables; 
	private int bestTarget;
	private int targetY;
	private int targetX;
	private byte direction;
	private byte dirIndex;
	private byte branchCount;
	private int cell;
	/**
	 * history[0] and history[1] hold the x and y of each step of a unit's path, indexed
	 * [axis][unit][step].
	 */
	private byte[][][] history;
	/**
	 * [0] holds the step before each blocked run (x, y, step index) and [1] the first free step
	 * after it; [1][0] is -1 until the exit is found.
	 */
	private byte[][][] branchRecords = new byte[2][3][10];
	private boolean[] hitGoal = new boolean[3];
	private byte[][] coordBuf = new byte[2][50];
	private byte[] bestValues = new byte[10];
	private int counterM;
	private int counterN;
	/**
	 * When false, cellOpen lets the path pass through cells in the enemy unit range.
	 */
	private boolean checkBounds = true;
	private byte tempCost;
	private byte candidateCount;
	private byte candidateIndex;
	private byte[] delta = new byte[2];
	private int loopIndex;
	private int counterK;
	private int counterL;
	private int counterI;
	private int counterH;
	private int side;
	byte alertFlag;
	private byte totalScore;

	private byte[] pathIndex = new byte[3];
	/**
	 * Three candidate paths, each as [axis][step]; expandPath and mergePaths reuse the two slots
	 * that are not the current best as scratch.
	 */
	private byte[][][] pathSteps = new byte[3][2][96];
	private byte[] pathCost = new byte[3];
	private byte[] pathLengths = new byte[3];
	private byte stepBlocked, prevStepBlocked;
	/**
	 * Three (x, y) cursors, cursor k at indexes 2k and 2k+1.
	 */
	private byte[] probe = new byte[6];

	byte width;

	boolean[] dirty = new boolean[3];

	byte height;

	Random random;

	int[] distE = new int[3];

	boolean[] activeSides = new boolean[3];

	private int lookupInfluence(int i, int i1) {
		// Offsets from the position stored in blocks 1717/1818 to (i, i1) index a 31x31 table;
		// e.g. offsets of 0,0 read entry offsets[4]+480, and anything beyond 15 in either axis
		// yields 255.
		int i2 = unitData[1717 + cell] - i;
		int i3 = unitData[1818 + cell] - i1;
		if (i2 < -15 || i3 < -15 || i2 > 15 || i3 > 15)
			return 255;
		else
			return tables[offsets[4] + (i3 + 15) * 31 + 15 + i2] & 0xff;
	}
	
	private byte scoreMove(int fromX, int fromY, int toX, int toY) {
		totalScore = 0;
		// Type bits 14-16 (mask 0x1C000) or flag 0x40 skip path building; the unit's counter at
		// block 1515 is set to 5 so the step below takes it to 6, past the ±5 limit.
		if ((0x1C000 & 1 << unitData[2323 + cell]) != 0
				|| (unitData[2828 + cell] & 0x40) != 0) {
			if (unitData[1919 + cell] == 127)
				return 0;
			unitData[1919 + cell] = 0;
			unitData[1515 + cell] = 5;
		} else {
			candidateCount = findWaypoints(fromX, fromY, toX, toY);
			for (candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
				totalScore += appendPath(coordBuf[1][candidateIndex],
						coordBuf[0][candidateIndex],
						coordBuf[1][(candidateIndex + 1)],
						coordBuf[0][(candidateIndex + 1)], totalScore);
				// Stop summing once neither detour around an obstacle reached its goal.
				if (!hitGoal[0] && !hitGoal[1])
					break;
			}
		}
		if (totalScore == 0 && unitData[1919 + cell] == 0) {
			// A zero score pushes the counter one step further from zero (3 becomes 4, 0 becomes
			// -1); only reaching ±5 resets the target.
			unitData[1515 + cell] += unitData[1515 + cell] > 0 ? 1 : -1;
			if (unitData[1515 + cell] < 5 && unitData[1515 + cell] > -5)
				return totalScore;
			if (this.alertFlag != 0 && side == state.currentSide
					&& unitData[4646 + cell] == unitData[4545 + cell] - 3
					&& distE[unitData[4848 + cell]] > state.maxRisk) {
				// Undo the step so the counter stays at the limit until the risk condition clears.
				unitData[1515 + cell] -= unitData[1515 + cell] > 0 ? 1 : -1;
				return totalScore;
			}
			unitData[1515 + cell] = 0;
			// Reset the target at blocks 1717/1818 to the unit's current position at blocks 0/101.
			unitData[1717 + cell] = unitData[0 + cell];
			unitData[1818 + cell] = unitData[101 + cell];
			unitData[1919 + cell] = 0;
			if (unitData[4545 + cell] > 0)
				advanceCounter();
		}
		return totalScore;
	}

	private void updateMoveCost(int fromX, int fromY, int toX, int toY) {
		// Units whose stat at unitStats[3] is not positive just take the path score; others also
		// check it for enemies. Both clear flag 0x20, which isThreatened tests.
		if (unitStats[3][unitData[2323 + cell]] <= 0) {
			unitData[1111 + cell] = scoreMove(fromX, fromY, toX, toY);
			unitData[2828 + cell] &= 0xDF;			
			return;
		} else {			
			// Plan first with enemy cells counted as passable, then look for one on the path
			// within the stat's reach.
			checkBounds = false;
			unitData[1111 + cell] = scoreMove(fromX, fromY, toX, toY);			
			checkBounds = true;
			int min = Math.min(unitStats[3][unitData[2323 + cell]],
					unitData[1111 + cell]);
			// find the first step on the path that is occupied by an enemy unit
			byte index;
			for (index = 0; index < min
					&& (board[history[1][cell][index]][history[0][cell][index]] < ranges[indexTable[2]
							+ ((side ^ 1) << 1)]
							|| board[history[1][cell][index]][history[0][cell][index]] > ranges[indexTable[2]
									+ ((side ^ 1) << 1) + 1]); index++)
				;
			if (index < min) {
				byte candX = history[0][cell][index];
							byte candY = history[1][cell][index];
				int diff = unitData[1111 + cell] - unitData[1010 + cell];
				byte prevX = history[0][cell][unitData[1111 + cell] - 1];
				byte prevY = history[1][cell][unitData[1111 + cell] - 1];
				tempCost = 0;
				// Replan with enemies blocking to the path's last step; tempCost is read after
				// this call.
				unitData[1111 + cell] = scoreMove(unitData[101 + cell],
						unitData[0 + cell], prevY, prevX);
				// The unit targets the blocking enemy (bestTarget 126) when the detour costs too much
				// or either cost reaches 50.
				if (tempCost > diff + 10
						|| tempCost >= 50
						|| diff >= 50
						|| tempCost < diff) {
					bestTarget = 126;
					targetX = candX;
					targetY = candY;
					assignTarget(cell, 0, false);
				}
			}
			unitData[2828 + cell] &= 0xDF;
		}
	}
	
	private void tracePaths(int fromX, int fromY, int toX, int toY) {
		try {
		int dy = toY - fromY;
		int dx = toX - fromX;
		// Octant code: +4 when x grows, +2 when y grows, +1 when x changes more. From (0,0) to
		// (5,2) this gives 7, with delta 3 and 2 for five steps in all.
		direction = 0;
		if (dx > 0)
			direction += 4;
		else
			dx = -dx;
		if (dy > 0)
			direction += 2;
		else
			dy = -dy;
		if (dx > dy) {
			direction++;
			delta[0] = (byte) (dx - dy);
			delta[1] = (byte) dy;
		} else {
			delta[0] = (byte) (dy - dx);
			delta[1] = (byte) dx;
		}
		loopIndex = 0;
		while (loopIndex < 3) {
			probe[loopIndex << 1] = (byte) fromX;
			probe[(loopIndex << 1) + 1] = (byte) fromY;
			loopIndex++;
		}
		
		loopIndex = 0;
		while (loopIndex < 3) {
			// Every candidate has the same length, the larger of |dx| and |dy|.
			pathLengths[loopIndex] = (byte) (delta[0] + delta[1]);
			pathCost[loopIndex] = 0;
			loopIndex++;
		}
		// two candidate paths: straight part first, then diagonal, and the reverse
		counterK = 0;
		for (;counterK < 2; counterK++) {
			counterI = 0;
			// counterK 0 visits delta[0] then delta[1]; counterK 1 runs loopIndex 1, 0 and stops
			// at -1.
			for (loopIndex = counterK; loopIndex != 2 - counterK * 3; loopIndex += 1 - counterK * 2) {
				for (counterH = 0; counterH < delta[loopIndex]; counterH++) {
						probe[counterK << 1] += tables[offsets[0] + (direction << 2) + (loopIndex << 1)];
						probe[(counterK << 1) + 1] += tables[offsets[0] + (direction << 2) + (loopIndex << 1) + 1];
					pathSteps[counterK][0][counterI] = probe[(counterK << 1)];
					pathSteps[counterK][1][counterI] = probe[(counterK << 1) + 1];
						// Cost counts steps onto non-empty cells that cellOpen reports as
						// blocking.
						pathCost[counterK] += board[probe[(counterK << 1) + 1]][probe[(counterK << 1)]] == 0 ? 0 : cellOpen(probe[(counterK << 1)],
								probe[(counterK << 1) + 1]);					
					counterI++;
				}
			}
		}
		// third candidate path: straight and diagonal steps interleaved
		counterK = 0;
		counterL = 0;
		// Error accumulator in fiftieths. For delta 3 and 2, counterM is 75 and the steps come out
		// straight, diagonal, straight, straight, diagonal. With no diagonal steps, the huge value
		// keeps every step straight.
		counterM = counterH = delta[1] > 0 ? delta[0] * 50 / delta[1] : 1000000;
		loopIndex = 0;
		while (loopIndex < delta[0] + delta[1]) {
			if (counterH >= 50 && counterK < delta[0] || counterL >= delta[1]) {
				probe[4] += tables[offsets[0] + (direction << 2)];
				probe[5] += tables[offsets[0] + (direction << 2) + 1];
				counterK++;
				counterH -= 50;
			} else {
				probe[4] += tables[offsets[0] + (direction << 2) + 2];
				probe[5] += tables[offsets[0] + (direction << 2) + 3];
				counterL++;
				counterH += counterM;
			}
				pathSteps[2][0][loopIndex] = probe[4];
				pathSteps[2][1][loopIndex] = probe[5];
				pathCost[2] += board[probe[5]][probe[4]] == 0 ? 0 :
					cellOpen(probe[4], probe[5]);
			loopIndex++;
		}		
		counterH = 1000;
		// Strict comparison, so ties keep the lowest path index.
		for (loopIndex = 0; loopIndex < 3; loopIndex++)
			if (pathCost[loopIndex] < counterH) {
				counterH = pathCost[loopIndex];
				pathIndex[0] = (byte) loopIndex;
			}
		// The other two indices follow in rotation, e.g. best 2 gives 0 then 1.
		pathIndex[1] = (byte) ((pathIndex[0] + 1) % 3);
		pathIndex[2] = (byte) ((pathIndex[0] + 2) % 3);
		
		stepBlocked = 0;
		branchCount = 0;
		
		// record where the cheapest path enters and leaves blocked cells
		if (pathCost[pathIndex[0]] > 0)
			for (loopIndex = 0; loopIndex < pathLengths[pathIndex[0]]; loopIndex++) {
				prevStepBlocked = stepBlocked;				
				byte bx = pathSteps[pathIndex[0]][0][loopIndex];
				byte by = pathSteps[pathIndex[0]][1][loopIndex];
				stepBlocked = board[by][bx] == 0 ?  0 : cellOpen(bx, by);
				// On entering a blocked run, store the last free position (the start point if the
				// first step is blocked) and its step index, -1 in that case.
				if (prevStepBlocked == 0 && stepBlocked != 0) {					
					// At most ten runs are recorded; an eleventh ends the trace.
					if (branchCount >= 10)
						return;					
					branchRecords[0][0][branchCount] = (byte) (loopIndex == 0 ? fromX : pathSteps[pathIndex[0]][0][loopIndex - 1]);
					branchRecords[0][1][branchCount] = (byte) (loopIndex == 0 ? fromY : pathSteps[pathIndex[0]][1][loopIndex - 1]);
					branchRecords[0][2][branchCount] = (byte) (loopIndex - 1);
					branchRecords[1][0][branchCount] = -1;
					branchCount++;
					
				} else if (prevStepBlocked != 0 && stepBlocked == 0) {					
					branchRecords[1][0][branchCount - 1] = bx;
					branchRecords[1][1][branchCount - 1] = by;
					branchRecords[1][2][branchCount - 1] = (byte) loopIndex;		
					bestValues[branchCount - 1] = state.cellValues[by][bx];
					// Marks the run's exit in cellValues with (byte)(256-k), that is -k for the
					// k-th run, keeping the old value in bestValues. expandPath decodes -k back to
					// run index k-1.
					state.cellValues[by][bx] = (byte) (256 - branchCount);
				}
			}		
		} catch (Exception e) {
			
		}
	}

	private void expandPath() {
		// Any exception ends the method without rethrowing, keeping the fields already written.
		try {
		byte bt;
		counterM = 1;
		// follow the obstacle's edge, once turning each way
		for (counterK = 1; counterK < 3; counterK++) {
			counterN = pathIndex[counterK];
			pathLengths[counterN] = 0;
			hitGoal[counterK - 1] = false;
			// loopIndex must name the blocked run being expanded; the 3x3 table maps the unit step
			// into the run's first cell to a starting direction 0..7.
			dirIndex = tables[offsets[2] + (pathSteps[pathIndex[0]][0][branchRecords[0][2][loopIndex]+1] - branchRecords[0][0][loopIndex]) + ((pathSteps[pathIndex[0]][1][branchRecords[0][2][loopIndex]+1] - branchRecords[0][1][loopIndex]) * 3) + 4];
			probe[counterN << 1] = branchRecords[0][0][loopIndex];
			probe[(counterN << 1) + 1] = branchRecords[0][1][loopIndex];			
			for (counterH = 0; counterH < 50; counterH++) {
				for (counterL = 0; counterL < 8; counterL++) {					
					// offsets[1] holds eight x offsets followed by eight y offsets, one per
					// direction.
					byte nx = (byte) (probe[counterN << 1] + tables[offsets[1] + dirIndex]);
					byte ny = (byte) (probe[(counterN << 1) + 1] + tables[offsets[1] + 8 + dirIndex]);					
					if (nx >= width || ny >= height || nx < 0 || ny < 0)
						counterI = 2;
					else
						counterI = board[ny][nx] == 0 ? 0 :
								cellOpen(nx, ny);
					if (counterI == 2) {
						counterH = 130;
						break;
					} else if (counterI != 0)
						dirIndex = (byte) ((dirIndex + counterM) & 7);
					else {
						if ((dirIndex & 1) > 0) {
							// On a diagonal move, check the cell beside it for the exit marker of
							// this or a later run: -1 passes when loopIndex is 0 and gives run
							// index 0.
							if ((bt = state.cellValues[probe[(counterN << 1) + 1] + tables[offsets[1] + 8 + ((dirIndex + counterM) & 7)]]
								      						[probe[(counterN << 1)] + tables[offsets[1] + ((dirIndex + counterM) & 7)]]) < -loopIndex && bt >= -10) {								
								pathCost[counterN] = (byte) -(bt + 1);
								hitGoal[counterK - 1] = true;
								counterH = 130;
								break;
							} else if (probe[counterN << 1] + tables[offsets[1] + ((dirIndex + counterM) & 7)] == branchRecords[0][0][loopIndex]
							           && probe[(counterN << 1) + 1] + tables[offsets[1] + 8 + ((dirIndex + counterM) & 7)] == branchRecords[0][1][loopIndex]) {
								counterH = 130;
								break;
							}
						}
						probe[counterN << 1] += tables[offsets[1] + dirIndex];
						probe[(counterN << 1) + 1] += tables[offsets[1] + 8 + dirIndex];											
						break;
					}
				}
				// Stop when all eight directions are blocked or the walk is back at the entry
				// point.
				if (counterL >= 8 || probe[counterN << 1] == branchRecords[0][0][loopIndex]
				                                                                 				        		      && probe[(counterN << 1) + 1] == branchRecords[0][1][loopIndex]) {
					if (counterL >= 8)
						hitGoal[2] = false;
					break;
				}
				if (counterH > 127)
					break;				
				if ((bt = state.cellValues[probe[(counterN << 1) + 1]]
					      				[probe[(counterN << 1)]]) < -loopIndex && bt >= -10) {
					pathCost[counterN] = (byte)-(bt + 1);
					hitGoal[counterK - 1] = true;
					break;
				}
				pathSteps[counterN][0][counterH] = probe[(counterN << 1)];
				pathSteps[counterN][1][counterH] = probe[(counterN << 1) + 1];
				pathLengths[counterN]++;
				// Turn back two steps toward the obstacle so the next search hugs its edge.
				dirIndex = (byte) ((dirIndex - (counterM << 1)) & 7);							
			}
			counterM = -counterM;
		}				
		} catch (Exception e) {
			
		}
	}
	
	private void mergePaths(boolean merge) {
		// Make pathIndex[1] the chosen detour: the first one unless it missed, or both hit and it
		// is longer.
		if (!hitGoal[0]
				|| pathLengths[pathIndex[1]] > pathLengths[pathIndex[2]]
				&& hitGoal[1]) {
			counterK = pathIndex[1];
			pathIndex[1] = pathIndex[2];
			pathIndex[2] = (byte) counterK;
		}
		// Build in slot pathIndex[2] the best path up to the entry point, then the detour, capped
		// at 50 steps.
		for (counterK = 0; counterK <= branchRecords[0][2][loopIndex]; counterK++) {
			pathSteps[pathIndex[2]][0][counterK] = pathSteps[pathIndex[0]][0][counterK];
			pathSteps[pathIndex[2]][1][counterK] = pathSteps[pathIndex[0]][1][counterK];
		}
		pathLengths[pathIndex[2]] = (byte) (branchRecords[0][2][loopIndex] + 1);
		for (counterK = 0; counterK <= pathLengths[pathIndex[1]]
		                                         && counterK + pathLengths[pathIndex[2]] < 50; counterK++) {
			pathSteps[pathIndex[2]][0][counterK + pathLengths[pathIndex[2]]] = pathSteps[pathIndex[1]][0][counterK];
			pathSteps[pathIndex[2]][1][counterK + pathLengths[pathIndex[2]]] = pathSteps[pathIndex[1]][1][counterK];
		}
		pathLengths[pathIndex[2]] = (byte) clampCount(pathLengths[pathIndex[2]] + pathLengths[pathIndex[1]], 0, 50);
		counterK = pathIndex[0];
		// The built path becomes the best; the old best moves to pathIndex[2] so its tail can be
		// appended.
		pathIndex[0] = pathIndex[2];
		pathIndex[2] = (byte) counterK;
		if (merge
				&& pathLengths[pathIndex[0]] < 50) {
			// The detour's pathCost holds the index of the run it reached; its exit step starts
			// the tail.
			counterM = branchRecords[1][2][pathCost[pathIndex[1]]];
			// Shift for later step indexes. Entry at 3, a detour of 6 and an exit at 7 give 3, so
			// old step 7 becomes 10.
			counterN = pathLengths[pathIndex[1]] - counterM + branchRecords[0][2][loopIndex] + 1;			
			for (counterK = 0; counterK <= pathLengths[pathIndex[2]] - counterM
					&& counterK + pathLengths[pathIndex[0]] < 50; counterK++) {
				pathSteps[pathIndex[0]][0][counterK + pathLengths[pathIndex[0]]] = pathSteps[pathIndex[2]][0][counterK + counterM];
				pathSteps[pathIndex[0]][1][counterK + pathLengths[pathIndex[0]]] = pathSteps[pathIndex[2]][1][counterK + counterM];
			}
			pathLengths[pathIndex[0]] = (byte) clampCount(pathLengths[pathIndex[0]]
					+ pathLengths[pathIndex[2]] - counterM, 0, 50);
			// Continue from the reached run, whose later records are renumbered for the new path.
			loopIndex = pathCost[pathIndex[1]];
			for (counterK = loopIndex + 1; counterK < branchCount; counterK++) {
				branchRecords[0][2][counterK] += counterN;
				branchRecords[1][2][counterK] += counterN;
			}
		}
	}

	/**
	 * Returns 1 when the cell blocks the path and 0 when it can be crossed; an empty cell is never
	 * passed here.
	 */
	private byte cellOpen(int x, int y) {	
		if (board[y][x] == cell)
			return 0;
		// Visibility planes pack 32 columns per int: x 37 reads word 1, bit 5. A cell this side
		// cannot see counts as free.
		if (state.phase < 2 && side != state.currentSide && (state.visibility[side][0][x >> 5][y]
				>> (x & 31) & 1) == 0)
			return 0;
		if (state.phase == 2 && side == state.homeSide && ((state.sightPlane[x >> 5][y]
				>> (x & 31)) & 1) == 0)
			return 0;
		if (board[y][x] >= 121 && board[y][x] <= 123)
			return 0;
		if (!checkBounds && (board[y][x] >= ranges[indexTable[2]
						+ ((side ^ 1) << 1)] && board[y][x] <= ranges[indexTable[2]
								+ ((side ^ 1) << 1) + 1]))
			return 0;
		// For side 0 the own band is 1..50 and the other 51..100; side 1 swaps them.
		if (board[y][x] > side * 50 && board[y][x] <= (side + 1) * 50
				&& isThreatened(board[y][x]))
			return 0;
		if (board[y][x] > (side ^ 1) * 50
				&& board[y][x] <= ((side ^ 1) + 1) * 50
				&& ((0x403F & 1 << unitData[2323 + board[y][x]]) != 0
						&& (0x3F80 & 1 << unitData[2323 + cell]) != 0))
			return 0;
		return 1;
	}

	private boolean isThreatened(int i) {
		if ((0x1C000 & 1 << unitData[i + 2323]) != 0
				|| (unitData[i + 2828] & 0x40) != 0)
			return false;
		else {
			// With flag 0x20 set, a unit within one of the current one in both blocks 0 and 101 is
			// not treated as moving.
			if ((unitData[2828 + cell] & 0x20) != 0
					&& (unitData[0 + cell] - unitData[i]) >= -1
					&& (unitData[0 + cell] - unitData[i]) <= 1
					&& (unitData[101 + cell] - unitData[i + 101]) >= -1
					&& (unitData[101 + cell] - unitData[i + 101]) <= 1)
				return false;
			// evaluate the other unit as if it were the current one
			int j = cell;
			// getMoveCost and the reads below use cell, so it is swapped to the other unit and
			// restored before returning.
			cell = i;
			int k = getMoveCost(0);
			byte byte0 = unitData[1919 + cell] != 0 ? unitStats[3][unitData[2323 + cell]]
					: (byte) 0;
			cell = j;
			if (k > byte0)
				return true;
			else
				return false;
		}
	}
}
