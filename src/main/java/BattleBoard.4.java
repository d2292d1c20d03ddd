import java.util.Random;

public final class BattleBoard 
{
	byte mapHeight;
	short[] cellCosts = new short[CELL_LIMIT]; 
	int turnIndex;
	private int lastIndex;
	private int side;
	private int cellIndex2;
	private int timerCount;
	private int dirIndex;
	byte victoryState; 
	byte errorState; 
	int commandCount;
	int bitPositionA;
	int lastCommandTick;
	byte turnCode; 
	private int bestValue2;
	private int bestScore;
	byte boundMinX;
	byte boundMinY;
	byte boundMaxX;
	byte boundMaxY;
	byte fineGainF;
	int fineGainCount;
	private static short CELL_LIMIT = 400;
	private static byte CELL_SHIP = 1;
	private static byte CELL_HIT = 2;
	private static byte CELL_MISS = 3;
	private static byte CELL_SUNK = 4;
	private static byte ACTION_BUILD = 31;
	private static byte ACTION_REPAIR = 15;
	private static byte ACTION_TRAIN = 5;
	private static byte ACTION_SCOUT = 21;
	private static byte ACTION_GATHER = 6;

	private static byte CELL_EMPTY = 0;

	byte[][] commandQueue = new byte[6][100];
	private boolean dirty;
	byte[][] regions = new byte[3][41];
	boolean[] activated = new boolean[3];

	byte[][][] cellStates = new byte[2][4][CELL_LIMIT];
	private byte[][] lpcHistory = new byte[2][2];
	private short[][] board2;
	private short[] indexTable;
	private byte[][][] neighbourCoords;
	private static short BASE_ONE = (short)('0' + 80); 
	private static short BASE_TWO = (short)('3' + 80);
	private static short BASE_THREE = (short)('=' + 80);
	private static short BASE_FOUR = (short)('>' + 80);
	private static short BASE_FIVE = (short)('?' + 80);
	private static short BASE_SIX = (short)('@' + 80);
	private short[] costTable2;
	private byte[] cellData;
	private short[] offsets;
	private byte[] lookupTable;
	
	private static short LIMIT_A = (short)('M' + 80); 
	private static short LIMIT_B = (short)('M' + 80); 
	private static short LIMIT_C = (short)('N' + 80); 
	private byte[][] attackTable;
	private byte[][] adjustedValues;
	private static boolean paused = false;
	private static boolean debugMode = false;
	GameCanvas board;
	MapScreen player;
	byte[][] slotTable = new byte[3][11];
	private boolean active = true;
	private int accumI;
	int outputCount;
	private int accumAd;
	Random rng;

	// Runs one game tick: queued commands first, then every living unit of both sides.
	final void update() {
		if (board.tick % 30 == 0)
			player.dialogState = 0;

		if (board.tick % 10 == 0) {
			BattleBoard boardScreen = this;

			if (board.localSide >= 0) {
				boardScreen.runActionOps();
				boardScreen.runSetupOps();
				if (boardScreen.board.localSide == 1)
					boardScreen.runPlaceOps();
				if (!boardScreen.dirty)
					boardScreen.runConfigOps();
			}
			// execute the queued commands whose delay has passed
			while ((boardScreen.bitPositionA < boardScreen.commandCount)
					&& (boardScreen.board.tick >= (boardScreen.lastCommandTick + ((boardScreen.commandQueue[4][boardScreen.bitPositionA] & 0xff)
							* 10)))
					&& ((boardScreen.fineGainF != 0)
							|| ((boardScreen.player.mapCode != 2) && (boardScreen.player.mapCode != 5)))) {
				// the trace line is built but never printed
				new StringBuffer().append(" Command ").append(
						boardScreen.bitPositionA).append(" = ").append(
						boardScreen.commandQueue[0][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[5][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[3][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[1][boardScreen.bitPositionA])
						.append(" ").append(
								boardScreen.commandQueue[2][boardScreen.bitPositionA])
						.append(" made on tick ").append(
								boardScreen.board.tick).toString();
				switch (boardScreen.commandQueue[0][boardScreen.bitPositionA]) {
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
					boardScreen.executeUnitCommand();
					break;
				case 25:
				case 26:
				case 27:
					boardScreen.executeGroupCommand();
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 34:
				case 35:
					boardScreen.executeChangeCommand();
					break;
				case 33:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
					boardScreen.executeSpecialCommand();
					break;
				default:
					break;
				}
				boardScreen.bitPositionA++;
				boardScreen.lastCommandTick = boardScreen.board.tick;
			}

			if (boardScreen.board.localSide >= 0) {
				boardScreen.applyRoutes();
				boardScreen.updateDialogs();
			}

		}

		if (board.gameMode < 2 && (board.tick & 3) == 0) {// every fourth tick
			for (side = 0;side < 2;side++ )
				if (side != board.localSide)
					refreshState();
		}

		for (side = 0; side < 2; side++)
			for (cellIndex2 = side * 50 + 1; cellIndex2 <= (side + 1) * 50; cellIndex2++)
				if (cellData[1616 + cellIndex2] != 0) {
					advanceAnimation();
					if (cellData[1616 + cellIndex2] > 0) {
						if ((fineGainF == 0)
								&& (board.tick % 50 == 0)
								&& (((player.mapCode == 2) && (side == board.viewSide)) || ((player.mapCode == 5)
										&& (side == board.viewSide) && ((cellData[2828 + cellIndex2] & 128) != 0)))
								&& cellData[0 + cellIndex2] >= boundMinX
								&& cellData[101 + cellIndex2] >= boundMinY
								&& (cellData[0 + cellIndex2] < boundMaxX)
								&& (cellData[101 + cellIndex2] < boundMaxY)) {
							cellData[2828 + cellIndex2] &= 127;
							fineGainF = 1;
						}
						// checked every 8th tick on map 3 for units inside the bounds

						if ((fineGainF == 0)
								&& (board.tick & 7) == 0
								&& (player.mapCode == 3)
								&& side == board.localSide
								&& cellData[0 + cellIndex2] >= boundMinX
								&& cellData[101 + cellIndex2] >= boundMinY
								&& cellData[0 + cellIndex2] < boundMaxX
								&& cellData[101 + cellIndex2] < boundMaxY) {
							fineGainCount += lookupTable[offsets[43] + cellData[2323 + cellIndex2]]
									* (1 + (10 - 1) * ((cellData[2828 + cellIndex2] >> 7) & 1));

							removeUnit(cellIndex2, false);
							
							if (fineGainCount >= 200)
								victoryState = 2;// loose
						}
						else {
							if ((cellData[1616 + cellIndex2] < lookupTable[offsets[42]
									+ cellData[2323 + cellIndex2]])
									&& (board.tick % lpcHistory[side][0x403f >> cellData[2323
											+ cellIndex2] & 1] == cellIndex2
											% lpcHistory[side][0x403f >> cellData[2323
													+ cellIndex2] & 1]))
								cellData[1616 + cellIndex2]++;
							lastIndex = -1;
							if (side != board.viewSide)
								updateTimers();
							for (dirIndex = 0; dirIndex < 3; dirIndex++)
								if ((lookupTable[offsets[34]
										+ cellData[2323 + cellIndex2]
										* (3) + dirIndex] < 0)
										|| ((cellData[2525 + dirIndex * 101 + cellIndex2] <= 0) && ((cellData[2828 + cellIndex2] & (1 << dirIndex)) == 0)))
									continue;
								else {
									// increase control counter and loop to 0
									cellData[2525 + dirIndex * 101 + cellIndex2] = (byte) ((cellData[2525 + dirIndex*101 + cellIndex2] + 1) % adjustedValues[2][lookupTable[offsets[34]
									        	                                      + cellData[2323 + cellIndex2]  *(3) + dirIndex]]);
									// counter reaches value
									if (((0x03f3 & (1 << lookupTable[offsets[34]
												+ cellData[2323 + cellIndex2]
												 * (3)+ dirIndex])))!= 0)
										if (cellData[2525 + dirIndex * 101 + cellIndex2] == lookupTable[offsets[46]
											        				+ lookupTable[offsets[34] +cellData[2323 + cellIndex2] * 3 + dirIndex]])	
											if (( rng.nextInt() & 1) == 0) // 50 % probability
												// reset control counter
												cellData[2525 + dirIndex * 101 + cellIndex2] = 0;
									if (cellData[2525 + dirIndex * 101 + cellIndex2] == 0)
									{
										// slot type 10 rolls a new random flag at the start of each cycle
										if (lookupTable[offsets[34] + cellData[2323 + cellIndex2]  * (3) + dirIndex] == 10)
										{
											cellData[2929 + cellIndex2] &= 127;
											cellData[2929 + cellIndex2] |= (nextRandom() & 1) << 7;
										}
									}
								}

							if ((cellData[2929 + cellIndex2] & (1 << 6)) != 0)
								propagateColors();
							else {
								if ((cellData[202 + cellIndex2] == 0)
										&& (cellData[303 + cellIndex2] == 0)) {
									bestValue2 = cellData[1919 + cellIndex2] != 0 ? attackTable[3][cellData[2323 + cellIndex2]] : 0;
									bestScore = countActive( 0);
								}

								if ((cellData[2424 + cellIndex2] != 0) || !handleThreat()) {
									if ((cellData[202 + cellIndex2] == 0)
											&& (cellData[303 + cellIndex2] == 0)
											&& ((cellData[1010 + cellIndex2] >= cellData[1111 + cellIndex2])
													|| (bestScore <= bestValue2))) {
										cellData[1414 + cellIndex2] = 0;
										cellData[1111 + cellIndex2] = 0;
										updateLayers();
									} else {
										cellData[1414 + cellIndex2] = 1;
										if ((cellData[202 + cellIndex2] == 0) && (cellData[303 + cellIndex2] == 0)) {
											if (!tryMove())
												updateLayers();
										} else {
											updateMotion();
											updateLayers();
										}
									}
								}
							}
						}
					}
				}

		if ((player.mapCode == 5) && ((board.tick == 20 * 100))
				&& (fineGainF < 1))
			victoryState = 2;// loose
		updateTurn();
	}
	
	// Updates the counter kept at offset 5151 for the current unit from the visibility masks.
	private void updateTimers() {
		if (cellData[5151 + cellIndex2] < 0) {
			if (board.gameMode < 2
					&& ((board.fogMasks[board.viewSide][1][cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0
							+ cellIndex2] & 31)) & 1) != 0)
				cellData[5151 + cellIndex2] = 0;
			if (board.gameMode == 2)
				if (((((int[]) null)[cellData[101 + cellIndex2]] >> (cellData[0 + cellIndex2] & 31)) & 1) != 0)
					cellData[5151 + cellIndex2] = 0;
			if (board.gameMode > 2) {
				cellData[5151 + cellIndex2] = 0;
				return;
			}
		} else
		if (cellData[5151 + cellIndex2] <= (board.stats[6][284]
				- board.stats[5][284])) {
			cellData[5151 + cellIndex2]++;
			return;
		} else {
			if (board.gameMode < 2
					&& ((board.fogMasks[board.viewSide][1][cellData[0 + cellIndex2] >> 5][cellData[101 + cellIndex2]] >> (cellData[0
							+ cellIndex2] & 31)) & 1) == 0)
				cellData[5151 + cellIndex2]++;

			if (board.gameMode == 2) {
				if (((((int[]) null)[cellData[101 + cellIndex2]] >> (cellData[0 + cellIndex2] & 31)) & 1) == 0)
					cellData[5151 + cellIndex2]++;
			}
		}
	}
	
	private void propagateColors() {
				if (cellData[1414 + cellIndex2] == 0) {
					if (cellData[404 + cellIndex2] != cellData[707 + cellIndex2])// not aligned
						turnStep(0);
					else {
						cellData[1414 + cellIndex2] = 3;
						cellData[1313 + cellIndex2] = 0;

						if ((0x403f >> cellData[2323 + cellIndex2] & 1) == 0) {
							cellData[404 + cellIndex2] = 0;
							cellData[707 + cellIndex2] = 0;
						}
						else
						if  ((0x1c000 >> cellData[2323 + cellIndex2] & 1) != 0) {
							cellData[404 + cellIndex2] = cellData[505 + cellIndex2];
							cellData[707 + cellIndex2] = cellData[505 + cellIndex2];
						}						
					}	
				}
				// turn the other slots towards the unit's direction
				for (dirIndex = 1; dirIndex < 3; dirIndex++) 
					if (lookupTable[offsets[32] + cellData[2323 + cellIndex2] * (3)+ dirIndex] < 0)
						continue;
					else {
							if (cellData[404 + cellIndex2] != cellData[404 + dirIndex * 101 + cellIndex2]) {
								cellData[707 + dirIndex * 101 + cellIndex2] = cellData[404 + cellIndex2];
									turnStep(dirIndex);
					}					
				}	
	}
	
	
	// Handles targets of the unit and its slots; returns true when the unit's tick is finished.
	private boolean handleThreat() {
		if (((cellData[2929 + cellIndex2] & (1 << 5)) != 0)) {
			handleEscape(board.localSide != side);
			return true;
		}

		if (cellData[1919 + cellIndex2] != 0)
			trackTarget(0);
		else {
			if ((cellData[0 + cellIndex2] == cellData[1717 + cellIndex2])
					&& (cellData[101 + cellIndex2] == cellData[1818 + cellIndex2])) {
				cellData[1515 + cellIndex2] = 0;

				if ((cellData[4545 + cellIndex2] > 0) && (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0))
					releaseCargo();
			}
		}
		// index 0 is the unit itself, 1..3 its slots

				if (attackTable[3][cellData[2323 + cellIndex2]] > 0) {
					for (accumAd = 0; accumAd < 4; accumAd++) {
						if (((accumAd == 0))
								&& (((cellData[1515 + cellIndex2] > 0) || ((cellData[1919 + cellIndex2] > 0)
								    && (cellData[1919 + cellIndex2] <= (100)) && (bestScore <= bestValue2)))))
								continue;
						// slot skipped when missing or when its target does not need to change
						if ((accumAd > 0)
						&& ((lookupTable[offsets[34] + cellData[2323 + cellIndex2] * (3) + accumAd - 1] == -1)
						|| ((cellData[1919 + cellIndex2] != 0)
						&& (cellData[1919 + cellIndex2] == cellData[1919 + accumAd * 101 + cellIndex2]))
						|| ((cellData[1919 + cellIndex2] == 0)
						&& (cellData[1919 + accumAd * 101 + cellIndex2] > 0))))
								continue;
						if ((accumAd > 0)
								&& (cellData[1919 + cellIndex2] != 0)
								&& (cellData[1919 + cellIndex2] <= (100))
								&& (cellData[1919 + accumAd * 101 + cellIndex2] > (100))) {
							cellData[2828 + cellIndex2] &= ~(1 << (accumAd - 1));
							cellData[1919 + accumAd * 101 + cellIndex2] = 0;
						}
						// a slot in range takes over the unit's target
						if ((accumAd > 0)
								&& (cellData[1919 + cellIndex2] != 0)
								&& (bestScore <= adjustedValues[1][lookupTable[offsets[34] + cellData[2323 + cellIndex2] * 3
										+ accumAd - 1]])
								&& ((cellData[1414 + cellIndex2] == 0) || canUseTable(getTileCost( 0), accumAd))) {
							if (cellData[1919 + accumAd * 101 + cellIndex2] != cellData[1919 + cellIndex2])
								cellData[2828 + cellIndex2] &= ~(1 << (accumAd - 1));
							cellData[1919 + accumAd * 101 + cellIndex2] = cellData[1919 + cellIndex2];
							cellData[3131 + accumAd * 101 + cellIndex2] = cellData[3131 + cellIndex2];
							continue;
						}
						// otherwise search a new target within range
						int limit = (cellData[1919 + accumAd * 101 + cellIndex2] != 0)
								&& (cellData[1919 + accumAd * 101 + cellIndex2] <= (100)) ? 2
								: 4;
						int value = ((accumAd == 0)
								&& (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0) && ((cellData[2828 + cellIndex2] & 64) == 0)) ? Math
								.max(attackTable[1][cellData[2323 + cellIndex2]],
										attackTable[3][cellData[2323 + cellIndex2]])
								: (accumAd > 0 ? adjustedValues[1][lookupTable[offsets[34]
										+ cellData[2323 + cellIndex2] * (3)+ accumAd - 1]]
										: attackTable[3][cellData[2323 + cellIndex2]]);

						markRange(cellData[0 + cellIndex2],
								cellData[101 + cellIndex2], value);
						for (accumI = (side ^ 1); accumI < limit; accumI += 2) {
							outputCount = accumI;

							if (findTarget(cellData[0 + cellIndex2], cellData[101 + cellIndex2],
									0, value, attackTable[3][cellData[2323
											+ cellIndex2]])) {
								assignTarget(cellIndex2, accumAd, true);
								break;
							}
						}

					}
				}
		if (side == board.localSide) {
			if ((bestScore <= attackTable[(((7 << 14) & (1 << cellData[2323
					+ cellIndex2])) == 0 ? 1
					: 3)][cellData[2323 + cellIndex2]])
					&& (cellData[1919 + cellIndex2] != 0)
					&& (cellData[1919 + cellIndex2] <= 100)) {
					if ((lookupTable[offsets[52] + cellData[2323 + cellIndex2]] >= 0)
							&& (costTable2[indexTable[4] + cellData[2323
									+ cellIndex2]] > 1)) {
						outputCount = side ^ 1;

						if ((cellData[1919 + cellIndex2] < 0)
								|| findTarget(cellData[1717 + cellIndex2],
										cellData[1818 + cellIndex2],
										costTable2[indexTable[4]
												+ cellData[2323 + cellIndex2]],
										5, 0))
							cellData[2929 + cellIndex2] |= (1 << 5);
					}
			} else if (((7 << 14) & (1 << cellData[2323 + cellIndex2])) != 0)
				cellData[2929 + cellIndex2] |= (1 << 5);
		}
		if ((cellData[2929 + cellIndex2] & (1 << 5)) != 0) {
			handleEscape(board.localSide != side);
			return true;
		}
		if ((cellData[1010 + cellIndex2] >= cellData[1111 + cellIndex2])
				&& (cellData[0 + cellIndex2] != cellData[1717 + cellIndex2] || cellData[101
				+ cellIndex2] != cellData[1818 + cellIndex2])
				&& (bestScore > bestValue2)) {
				applyEval(cellData[101 + cellIndex2],
					cellData[0 + cellIndex2],
					cellData[1818
							+ cellIndex2],
					cellData[1717
							+ cellIndex2]);
		}
		return false;
	}
	
	// Moves the unit along its route; returns true when the next route cell was blocked.
	private boolean tryMove() {

		short index = (board2[neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]][neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]]);
		if ((index != 0) && !(121 <= index && index <= 123)) {
			if ((index <= 50 * (side ^ 1))
					|| (index > 50 * ((side ^ 1) + 1))
					|| ((0x403f & (1 << cellData[index + 2323])) == 0)
					|| ((0x3f80 & (1 << cellData[2323 + cellIndex2])) == 0)
					|| ((cellData[index + 2828] & (1 << 3)) != 0)) {
				if ((cellData[4545 + cellIndex2] > 0) && (((7 << 14) & (1 << cellData[2323 + cellIndex2])) == 0))
					releaseCargo();
				int cover;
				if (cellData[1919 + cellIndex2] != 0)
					cover = 1;
				else {
					cover = 0;
					for (int step = cellData[1010 + cellIndex2]; step < cellData[1111 + cellIndex2]; step++)
						if (board2[neighbourCoords[1][cellIndex2][step]][neighbourCoords[0][cellIndex2][step]] == 0
								|| evaluateCell(neighbourCoords[0][cellIndex2][step],
										 neighbourCoords[1][cellIndex2][step]) == 0) {
							cover = 1;
							break;
						}
				}
				if (cover == 0)
					cover = countActive(0) > 5 ? 1 : 0;

				boolean stepped = false;
				if ((cover != 0) && (index > side * 50)
						&& (index <= (side + 1) * 50)
						&& (getCost( index))) {
					if ((cellData[1515 + cellIndex2] >= 5)
							|| (cellData[1515 + cellIndex2] <= -5)) {
						cellData[2828 + cellIndex2] |= (1 << 5);
						cellData[1515 + cellIndex2] = (byte) (cellData[1515 + cellIndex2] > 0 ? 1
								: 0);
					} else {
						cellData[1515 + cellIndex2] += (cellData[1515 + cellIndex2] > 0 ? 1
								: -1);
						cellData[1313 + cellIndex2] = 0;
						stepped = true;
					}
				}

				if (!stepped) {
					if (cover != 0) {
						cellData[707 + cellIndex2] = cellData[404 + cellIndex2];
					
						applyEval(cellData[101 + cellIndex2],
							cellData[0 + cellIndex2],
							cellData[1818 + cellIndex2],
							cellData[1717 + cellIndex2]);
					}

					else {
						cellData[1515 + cellIndex2] = 0;
						cellData[1717 + cellIndex2] = cellData[0 + cellIndex2];
						cellData[1818 + cellIndex2] = cellData[101 + cellIndex2];
						cellData[1919 + cellIndex2] = 0;
					}
				}
				cellData[2424 + cellIndex2] = (byte) ((cellData[2424 + cellIndex2] + 1) % (attackTable[0][cellData[2323 + cellIndex2]]));
				return true;
			}
			cellData[index + 2828] |= (1 << 3);
			cellData[5050 + cellIndex2] = cellData[index + 4949];
		}
		if (cellData[404 + cellIndex2] == cellData[707 + cellIndex2]) 
			cellData[707 + cellIndex2] = lookupTable[offsets[3]
                        			 		+ (((neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]) - (cellData[0 + cellIndex2] ) + 1) * (3))
                         			 		+ ((neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]) - (cellData[101 + cellIndex2])) + 1];
		if (cellData[404 + cellIndex2] != cellData[707 + cellIndex2]) { 
			turnStep( 0);
			}
		// facing the next cell: step onto it
		if (cellData[404 + cellIndex2] == cellData[707 + cellIndex2]) {
			if ((index == 0)	|| (121 <= index && index <= 123)) {
				cellData[5050 + cellIndex2] = (byte) index;
				board2[neighbourCoords[1][cellIndex2][cellData[1010 + cellIndex2]]][neighbourCoords[0][cellIndex2][cellData[1010 + cellIndex2]]] = 127;
			}
			cellData[1010 + cellIndex2]++;
			cellData[2828 + cellIndex2] |= (1 << 4);
			updateMotion();
		}
		return false;
	}
}
