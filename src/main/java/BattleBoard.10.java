public final class BattleBoard
{	
	private static boolean paused = false;
	private static boolean debugMode = false;
	private static short codebookOffsetA = 129;
	private int turnIndex;
	private byte lpcHistory[][] = new byte[2][2];
	byte[] cellX = new byte[400];
	byte[] cellY = new byte[400];
	int bestScore2;
	private byte[] gainTableA = new byte[2],
			gainTableB = new byte[2];
	byte[] damageTable2 = new byte[6];
	private byte[] baseLimit = new byte[2],
			baseCount = new byte[2];
	byte[] dataOne = new byte[14];
	byte[] dataTwo;
	long availableMask,
			appliedFlags;
	private int side;
	private int cellIndex2;
	private int bestValue2;
	private int bestScore;
	boolean[] activated = new boolean[3];
	byte[][][] adaptiveCodebook = new byte[2][3][21];
	byte regions[][] = new byte[3][41];
	private boolean dirty;
	private byte overflowCount;
	int bitPositionC;
	int fineGainCount, outputCount;
	GameCanvas board;
	MapScreen player;
	private byte[] lookupTable;
	private short[] offsets;
	private short[][] board2;
	private byte[] cellData;
	private byte[][] attackTable;
	private byte[][] adjustedValues;
	

	
	private boolean validateMove(int slot)
	{
		int index1st_tmp = 0;
		if (slot > 0) index1st_tmp = getTileCost(slot);
		byte target = cellData[1919+slot*101+cellIndex2];
		int index1st = (target > 0 ? 0 : 5252);
		int index2nd = (target > 0 ? 101 : 5353);
		int increment = (target > 0 ? 1616 : 5454);
		int distance = (target > 0 ? 3030 : 5858);
		int targetIndex = Math.abs(target);
		int slot_tmp = targetDistance(cellData[0+cellIndex2], cellData[101+cellIndex2]) >> 3;
		boolean isDistance = slot_tmp <= attackTable[1][cellData[2323+cellIndex2]];
		int slot_tmp2 = cellDistance(slot);
		boolean inRange = slot_tmp2 <= attackTable[1][cellData[2323+cellIndex2]];
		if (slot == 0 && inRange)
		{
			if (targetIndex <= 100 && index1st == 0)
			{
				cellData[1717+cellIndex2] = cellData[index1st + targetIndex];
				cellData[1818+cellIndex2] = cellData[index2nd + targetIndex];
			}
			bestValue2 = attackTable[3][cellData[2323+cellIndex2]];
		}
		if (slot == 0 && inRange) bestScore = slot_tmp2;
		if (cellData[1919+cellIndex2] == 127 && slot > 0 && slot_tmp2 > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]])
		{
			cellData[2828+cellIndex2] &= ~(1 << (slot-1));
			cellData[1515+cellIndex2] = 0;
			cellData[1919+slot*101+cellIndex2] = cellData[1919+cellIndex2] = 0;
			return false;
		}
		if (targetIndex == 126 && (slot > 0 && slot_tmp2 > adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]]
				|| board2[cellData[1818+cellIndex2]][cellData[1717+cellIndex2]] < 1001 || board2[cellData[1818+cellIndex2]][cellData[1717+cellIndex2]] > 1200)
				|| targetIndex <= 100 && (((((cellData[increment+targetIndex]+1) & 0xff) <= 1 || cellData[3131+slot*101+cellIndex2] != cellData[distance+targetIndex])
				&& (inRange || cellData[1515+cellIndex2] <= 0)) || isDistance && !inRange
				|| (slot > 0 || (0x1c000 & 1 << cellData[2323+cellIndex2]) != 0 || (cellData[2828+cellIndex2] & 0x40) != 0)
				&& (slot_tmp2 > (slot > 0 ? adjustedValues[1][lookupTable[offsets[34] + cellData[2323+cellIndex2]*3+(slot-1)]] : attackTable[3][cellData[2323+cellIndex2]])
				|| slot_tmp2 <= ((65536 >> cellData[2323+cellIndex2]) & 1))
				|| slot > 0 && cellData[1414+cellIndex2] == 1 && !canUseTable(index1st_tmp, slot)))
		{
			if (slot > 0)
			{
				cellData[2828+cellIndex2] &= ~(1 << (slot-1));
			}
			else
			{
				cellData[1515+cellIndex2] = 0;
				cellData[1111+cellIndex2] = 0;
				cellData[1717+cellIndex2] = cellData[0+cellIndex2];
				cellData[1818+cellIndex2] = cellData[101+cellIndex2];
				bestScore = 0;
				bestValue2 = 0;
			}
			cellData[1919+slot*101+cellIndex2] = 0;
			return false;
		}
		if (slot != 0)
		{
			if ((cellData[2828+cellIndex2] & (1 << (slot-1))) == 0)
			{
				cellData[707+(slot-1)*101+cellIndex2] = (byte)index1st_tmp;
				if (cellData[404+(slot-1)*101+cellIndex2] == cellData[707+(slot-1)*101+cellIndex2]) cellData[2828+cellIndex2] |= 1 << (slot-1);
			}
			else
			{
				cellData[404+(slot-1)*101+cellIndex2] = cellData[707+(slot-1)*101+cellIndex2] = (byte)index1st_tmp;
				if (((0x403f & 1 << cellData[2323+cellIndex2]) != 0) && ((cellData[1414+cellIndex2] == 0) && (cellData[2323+cellIndex2] < 14)))
				{
					cellData[707+cellIndex2] = cellData[404+cellIndex2] = (byte)index1st_tmp;
				}
			}
		}
		return true;
	}

	private void updateSlot(byte attribute)
	{
		int increment, distance, abs, slot_tmp;
		increment = (cellData[5757+cellIndex2] > 0 ? 1616 : 5454);
		distance = (cellData[5757+cellIndex2] > 0 ? 3030 : 5858);
		abs = Math.abs(cellData[5757+cellIndex2]);
		if ((((int)cellData[increment + abs] + 1) & 0xff) <= 1 || cellData[5959+cellIndex2] != cellData[distance + abs])
		{
			cellData[5757+cellIndex2] = 0;
			return;
		}
		slot_tmp = currentCost();
		if (slot_tmp <= adjustedValues[1][attribute])
		{
			cellData[7070+cellIndex2] = (byte)getTileValue();
			return;
		}
		cellData[5757+cellIndex2] = 0;
	}

	private int cellDistance(int slot)
	{
		int xDelta, yDelta;
		byte target = cellData[1919+slot*101+cellIndex2];
		xDelta = (slot == 0 || target > 100) ? (int)cellData[1717+cellIndex2] : ((target > 0) ? (int)cellData[target+0] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] != 3 ? (int)cellData[5252-target] : clampBetween((int) cellData[0+cellIndex2], (int) cellData[6363-target], cellData[6363-target]+board.tableRows[18][cellData[5656-target]]-1))) - (int)cellData[0+cellIndex2];
		yDelta = (slot == 0 || target > 100) ? (int)cellData[1818+cellIndex2] : ((target > 0) ? (int)cellData[target+101] : (lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] != 3 ? (int)cellData[5353-target] : clampBetween((int) cellData[101+cellIndex2], (int) cellData[6464-target], cellData[6464-target]+board.tableRows[19][cellData[5656-target]]-1))) - (int)cellData[101+cellIndex2];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}


	private int currentCost()
	{
		int index1;
		index1 = Math.abs(cellData[5757+cellIndex2]);
		int xDelta = (cellData[5757+cellIndex2] > 0 ? cellData[0 + index1] : cellData[5252-cellData[5757+cellIndex2]]);
		xDelta -=	(int)cellData[5252+cellIndex2];
		int yDelta = (cellData[5757+cellIndex2] > 0 ? cellData[101 + index1] : cellData[5353-cellData[5757+cellIndex2]]);
		yDelta -=	(int)cellData[5353+cellIndex2];
		if ((xDelta > 15 || yDelta > 15) || (xDelta < -15 || yDelta < -15)) return 127;
		return (lookupTable[offsets[4] + 31*(yDelta+15) + xDelta + 15] & 0xff) >> 3;
	}

	private int getTileCost(int slot)
	{
		int index1st, tableValue;
		index1st = (cellData[1919+slot*101+cellIndex2] > 100 ? (int)cellData[1717+cellIndex2] : (cellData[1919+slot*101+cellIndex2] > 0 ? cellData[0+(int)cellData[1919+slot*101+cellIndex2]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] == 3 ? clampBetween((int) cellData[0+cellIndex2], (int) cellData[6363-(int)cellData[1919 + slot*101 + cellIndex2]], cellData[6363-(int)cellData[1919 + slot*101 + cellIndex2]]+board.tableRows[18][cellData[5656-(int)cellData[1919 + slot*101 + cellIndex2]]]-1) : cellData[5252-(int)cellData[1919 + slot*101 + cellIndex2]])))-(int)cellData[0+cellIndex2];
		tableValue = (cellData[1919+slot*101+cellIndex2] > 100 ? (int)cellData[1818+cellIndex2] :  (cellData[1919+slot*101+cellIndex2] > 0 ? cellData[101+(int)cellData[1919+slot*101+cellIndex2]] : (slot != 0 && lookupTable[offsets[48] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]] == 3? clampBetween((int) cellData[101+cellIndex2], (int) cellData[6464-(int)cellData[1919 + slot*101 + cellIndex2]], cellData[6464-(int)cellData[1919 + slot*101 + cellIndex2]]+board.tableRows[19][cellData[5656-(int)cellData[1919 + slot*101 + cellIndex2]]]-1) : cellData[5353-(int)cellData[1919 + slot*101 + cellIndex2]])))-(int)cellData[101+cellIndex2];

		if (Math.abs(index1st) > 15 || Math.abs(tableValue) > 15) return 0;
		return lookupTable[offsets[4] + index1st + 31*(tableValue+15) + 15] & 7;
	}

	private int getTileValue()
	{
		int index1st, tableValue;
		index1st = (cellData[5757+cellIndex2] > 0 ? cellData[0+(int)cellData[5757+cellIndex2]] : cellData[5252-(int)cellData[5757+cellIndex2]]);
		index1st -= (int)cellData[5252+cellIndex2];
		tableValue = (cellData[5757+cellIndex2] > 0 ? cellData[101+(int)cellData[5757+cellIndex2]] : cellData[5353-(int)cellData[5757+cellIndex2]]);
		tableValue -= (int)cellData[5353+cellIndex2];
		if (Math.abs(index1st) > 15 || Math.abs(tableValue) > 15) return 0;
		return lookupTable[offsets[4] + index1st + 31*(tableValue+15) + 15] & 7;
	}

	
	private boolean canUseTable(int tableIndex, int slot)
	{
		int mi = Math.min(tableIndex, cellData[404+cellIndex2]);
		int ma = Math.max(tableIndex, cellData[404+cellIndex2]);
        int a = ma - mi;
        int b = mi+8 - ma;
		if (Math.min(a,b) <= lookupTable[offsets[40] + lookupTable[offsets[34] + cellData[2323+cellIndex2]*3 + slot-1]])
		{
			return true;
		}
		return false;
	}

	static int clampBetween(int number, int min, int max)
	{
		if (number < min) return min;
		if (number < max) return number;
		return max;
	}

	
	final void recomputeSlotSums(int playerIndex)
	{
		short mmx;
		mmx = 0;
		if (this.side == this.board.localPlayer)
		{
			mmx = board.groupTotals[playerIndex][3];
		}
		board.groupTotals[playerIndex][3] = 0;
		board.groupTotals[playerIndex][2] = 0;
		for (int i = 1 + playerIndex*50; i <= (playerIndex+1)*50; i++)
		{
			if (((cellData[i+5454]+1) & 0xff) > 1)
			{
				if ((cellData[i+5656] == 1 || cellData[i+5656] == 9) && (cellData[i+6060]&1) == 0)
				{
					board.groupTotals[playerIndex][3] += gainTableB[playerIndex];
				}
				board.groupTotals[playerIndex][2] += lookupTable[offsets[61] + cellData[i+5656]];
			}
		}

		if (this.side == this.board.localPlayer && mmx < board.groupTotals[playerIndex][3]) player.cooldowns[8] = 0;
		int used = 0;
		for (int i = playerIndex*50+1; i <= (playerIndex+1)*50; i++)
		{
			if (((cellData[i+5454]+1) & 0xff) > 1)
			{
				if (used + lookupTable[offsets[61] + cellData[i+5656]] <= board.groupTotals[playerIndex][3])
				{
					this.cellData[i+7171] = 1;
					used += lookupTable[offsets[61] + cellData[i+5656]];
				}
				else
				{
					this.cellData[i+7171] = 0;
				}
			}
		}
	}
	
	final void applyEffect(int effectCode)
	{
		switch (effectCode)
		{
		default: break;
		case 0:
			attackTable[2][1] += 2;
			attackTable[2][3] += 2;
			attackTable[2][5] += 2;
			setFlag(1);
			break;
		case 1:
			lpcHistory[0][1] /= 3;
			break;
		case 16:
			gainTableA[0] = 9;
			break;
		case 18:
			player.counters[0]++;
			break;
		case 2:
			adjustedValues[2][1] -= 2;
			break;
		case 3:
			adjustedValues[0][1] += 2;
			attackTable[4][1] += 2;
			break;
		case 4:
			adjustedValues[0][16] += 4;
			attackTable[4][3] += 4;
			break;
		case 5:
			player.counters[1]++;
			setFlag(6);
			break;
		case 42:
			player.counters[3]++;
			overflowCount = 3;
			break;
		case 44:
			damageTable2[5] = 7;
			break;
		case 46:
			baseCount[1] = 30;
			break;
		case 47:
			player.effectScales[1] = 25;
			break;
		case 45:
			baseLimit[1] = 120;
			break;
		case 43:
			damageTable2[4] = 7;
			break;
		case 41:
			player.counters[3]++;
			overflowCount = 2;
			setFlag(42);
			break;
		case 40:
			gainTableA[1] = 9;
			break;
		case 17:
			board.stepCounters[0] += 2;
			player.itemOffsets[15]++;
			player.bonusCount[0] = 20;
			dataTwo[15] = 20;
			break;
		case 21:
			baseLimit[0] = 120;
			break;
		case 22:
			baseCount[0] = 30;
			break;
		case 23:
			player.effectScales[0] = 25;
			break;
		case 24:
			attackTable[2][0] += 1;
			attackTable[2][2] += 1;
			attackTable[2][4] += 1;
			attackTable[2][14] += 1;
			break;
		case 25:
			lpcHistory[1][1] /= 3;
			break;
		case 26:
			adjustedValues[0][0] += 1;
			adjustedValues[0][2] += 1;
			adjustedValues[0][3] += 1;
			attackTable[4][0] += 1;
			attackTable[4][4] += 1;
			break;
		case 31:
			adjustedValues[0][4] += 1;
			adjustedValues[0][5] += 1;
			attackTable[4][6] += 1;
			attackTable[4][8] += 1;
			break;
		case 33:
			attackTable[2][6] += 1;
			attackTable[2][8] += 1;
			attackTable[2][10] += 1;
			attackTable[2][15] += 1;
			attackTable[2][12] += 1;
			break;
		case 35:
			adjustedValues[2][12] -= 2;
			adjustedValues[2][14] -= 2;
			break;
		case 34:
			lpcHistory[1][0] /= 3;
			break;
		case 39:
			gainTableB[1] = 8;
			recomputeSlotSums(1);
			break;
		case 19:
			damageTable2[1] = 7;
			break;
		case 37:
			player.counters[5]++;
			setFlag(38);
			break;
		case 36:
			lookupTable[offsets[52] + 10] = 15;
			break;
		case 13:
			player.counters[2]++;
			setFlag(14);
			break;
		case 39-24:
			gainTableB[0] = 8;
			recomputeSlotSums(0);
			break;
		case 20:
			damageTable2[2] = 7;
			break;
		case 38:
			adjustedValues[0][20] += 2;
			adjustedValues[1][20] += 2;
			attackTable[1][12] += 2;
			break;
		case 7:
			adjustedValues[0][11] += 5;
			adjustedValues[0][13] += 8;
			attackTable[4][11] += 8;
			attackTable[4][17] += 8;
			attackTable[4][9] += 5;
			break;
		case 10:
			lpcHistory[0][0] /= 3;
			break;
		case 11:
			adjustedValues[2][11] -= 2;
			adjustedValues[2][13] -= 2;
			break;
		case 14:
			adjustedValues[0][21] += 10;
			adjustedValues[1][21] += 2;
			attackTable[3][16] += 2;
			attackTable[4][13] += 5;
			break;
		case 30:
			adjustedValues[0][3] += 2;
			adjustedValues[1][3] += 2;
			attackTable[1][14] += 2;
			attackTable[3][14] += 2;
			attackTable[1][4] += 2;
			attackTable[4][4] += 2;
			break;
		case 28:
			adjustedValues[1][15] += 1;
			attackTable[3][2] += 1;
			attackTable[1][2] += 1;
			break;
		case 29:
			player.counters[4]++;
			setFlag(30);
			break;
		case 8:
			for (int i = 1; i <= 50; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) == 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][7]--;
			attackTable[0][18]--;
			attackTable[0][9]--;
			attackTable[0][11]--;
			attackTable[0][17]--;
			attackTable[0][13]--;
			attackTable[0][16]--;
			setFlag(9);
			setFlag(10);
			setFlag(11);
			setFlag(12);
			break;
		case 9:
			attackTable[2][7] += 2;
			attackTable[2][18] += 2;
			attackTable[2][9] += 2;
			attackTable[2][11] += 2;
			attackTable[2][17] += 2;
			attackTable[2][13] += 2;
			attackTable[2][16] += 2;
			break;
		case 12:
			dataOne[5] = 11;
			for (int i = 1; i <= 100; i++)
			{
				if (cellData[i+2323] == 17) cellData[i+2323] = 11;
			}
			player.headerBytes[5]++;
			for (int i = offsets[118]; i < offsets[119]; i++)
			{
				if (lookupTable[i] == 17) lookupTable[i] = 11;
			}
			break;
		case 6:
			dataOne[3] = 7;
			for (int i = 1; i <= 100; i++)
			{
				if (cellData[i+2323] == 18) cellData[i+2323] = 7;
			}
			for (int i = offsets[118]; i < offsets[119]; i++)
			{
				if (lookupTable[i] == 18) lookupTable[i] = 7;
			}
			break;
		case 27:
			for (int i = 51; i <= 100; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) != 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][0]--;
			attackTable[0][2]--;
			attackTable[0][4]--;
			attackTable[0][14]--;
			break;
		case 32:
			for (int i = 51; i <= 100; i++)
			{
				if ((0x403f & 1<<cellData[i+2323]) == 0)
				{
					int move_tmp = cellData[i+404]&1;
					byte x = attackTable[0][cellData[i+2323]];
					cellData[i+1212] = lookupTable[offsets[move_tmp+25] + lookupTable[offsets[20+(move_tmp<<1)] + x] + cellData[i+1212]];
				}
			}
			attackTable[0][6]--;
			attackTable[0][8]--;
			attackTable[0][10]--;
			attackTable[0][15]--;
			attackTable[0][12]--;
			setFlag(33);
			setFlag(34);
			setFlag(35);
			break;
		}
	}
	
	// Marks an effect as available unless it has already been applied.
	private void setFlag(int index)
	{
		if ((appliedFlags & 1L<<index) != 0L) return;
		availableMask |= 1L<<index;
	}

	final int hashChar(String string, int position)
	{
		this.board.hashCounter = (byte) (this.board.hashCounter+1&63);
		return string.charAt(position) << (position%24);
	}

}
