import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.TextMessage;

public final class GameScreen implements CommandListener {

	String[] entries;
	private long startTime;
	private boolean loaded;
	int playerId;
	private int baseMin;
	private int baseMax;
	private int leftLimit;
	private int pendingKeyY;
	private int maxLevel;
	int stage;
	int currentLevel;
	int phase;
	private int flag;
	private boolean hasPending;
	private boolean paused;
	private boolean finished;
	int mode;
	private short[] itemIds2 = new short[100];
	private String[] itemNames = new String[100];
	int difficulty;
	private boolean dirty2;
	boolean hasFocus;
	private int cursor;
	byte cursorKind;
	int lastLevel;
	private int counter;
	private byte flagR = 0;
	private int pendingCount;
	private int randomPower;
	byte code;
	byte cursorX;
	byte cursorY;
	short cursorOffset;
	private short stepCounter;
	private short effectSprite;
	private int offsetX;
	private int offsetY;
	byte bombCount;
	private boolean animating;
	byte canvasIndex;
	short anchor;
	private byte cursorFrame2;
	private short actionId;
	private short animDelay;
	int cellCount;
	int cooldown;
	private int columnCount;
	private int scrollTop;
	private int stepTimer;
	private int experience;
	private int rowOffset;
	int cursor2;
	private int colOffset;
	private int animStepB;
	int cursorPos2;
	private int animStepA;
	private int pendingAnchorY;
	int action;
	private boolean keyPending;
	private int offsetX2;
	private int offsetY2;
	boolean dirty;
	int actionTarget;
	private short[] iconIds;
	byte gold;
	private byte markRow;
	private byte markedCount;
	int activeTool;
	byte checkValue;
	boolean fixed;
	int offsetX3;
	int offsetY3;
	byte[] range = new byte[2];
	byte difficulty2;
	private int cursorPos;
	private byte[] buffer;
	private int[] bufferLengths;
	String label;
	private byte[] idBytes = new byte[12];
	byte lastKey;
	private int itemCount;
	short[] itemIds = new short[50];
	private TextMessage message;
	GameCanvas gameState;
	Board board;
	ScoreUploader connection;
	byte[] byteTable;
	short[] offsetTable;
	private short[] constTable;
	private short[] indexTable;
	private Graphics[] canvases;
	private byte[][] cellHeads;
	private byte[] nextLinks;
	private byte[][] unitAttrs;
	private byte[] cells2;
	private byte[][] attrs;
	private byte[][] unitData;
	private byte[][] layout;
	private byte[][] tileFlags;
	private short[][] cellMap;
	private int checksumRead;

	// Switches to another screen; keepHistory remembers the current one for the way back.
	final boolean setAction(int newAction, boolean keepHistory) {
		gameState.menuIndex = byteTable[32];
		gameState.menuSelection = byteTable[33];
		gameState.menuPage = byteTable[34];
		if (newAction == 1 && mode == 2 && gameState.hardcoreFlag != 0) {
			newAction = 92;
		}
		// Network screen: pick the request type from the screen it was opened on.
		if (newAction == 53) {
			if (action == 6) {
				animStepB = 6;
				cursorPos2 = 1;
				connection.requestType = 1;
			} else if (action == 80) {
				animStepB = 80;
				cursorPos2 = 2;
				connection.requestType = 1;
			} else if (action == 54) {
				connection.requestType = 2;
			} else if (action == 50) {
				connection.requestType = 3;
			} else if (action == 46) {
				connection.requestType = 4;
			} else if (action == 34 || action == 64) {
				connection.requestType = 6;
				animStepB = 64;
				cursorPos2 = 0;
			} else if (action == 83) {
				connection.requestType = 6;
			} else if (action == 85) {
				connection.requestType = 8;
			}

			// Source screens not listed above keep the previous requestType.
			connection.launch((byte) 2);
		}
		// String tables are loaded on the first visit to screen 48.
		if (newAction == 48 && gameState.stringTable == null) {
			gameState.loadStringTables(0);
		}
		if (newAction == 8) {
			columnCount = itemCount;
			stepTimer = 3;
		}
		if (newAction == 40) {
			cursor = 0;
			gameState.statusValues[0][10] = 0;
			saveSettings();
		}
		if (action == 13) {
			counter = cooldown;
		}
		// No entry of the current mode left to open.
		if ((newAction == 7 && maxLevel < 0 && mode == 1)
				|| newAction == 57) {
			int i1;
			// Scans this mode's 50-slot block of itemIds2, where negative means empty; for mode 2
			// that is slots 50 to 99. If the scan runs off the end, every slot is empty.
			for (i1 = (mode - 1) * 50; i1 < mode * 50 && itemIds2[i1] < 0; i1++) {
			}
			if (i1 >= mode * 50) {
				newAction = 44;
			}
		}
		if (newAction == 6 && mode == 2) {
			newAction = 80;
		}
		if ((newAction == 80 || (newAction == 5 && mode == 2))
				&& (phase & 3) != 3) {
			newAction = 66;
			lastLevel = currentLevel;
			cursorKind = 3;
			animStepB = 0;
			animStepA = 0;
			cursorPos2 = 2;
			pendingAnchorY = 2;
		}
		// Saves the return point while newAction is still 30, before the next step may turn it
		// into 31.
		if (newAction == 30 && action >= 0 && keepHistory) {
			animStepA = animStepB = action;
			pendingAnchorY = cursorPos2 = cooldown;
		}
		if (newAction == 30 && (phase & 3) == 3) {
			newAction = 31;
		}
		if (newAction == 30) {
			lastLevel = currentLevel;
			cursorKind = 3;
		}
		if (newAction == 4) {
			if (baseMin < 0 && baseMax <= 0) {
				action = 23;
				cooldown = 0;
				newAction = 10;
			}
		}
		else if (newAction == 16) {
			action = 16;
			cooldown = 0;
			// The caller gets false; action is set to 16 directly, and the history and redraw
			// steps are skipped.
			return false;
		}
		else if (newAction == 5 && ((mode == 1 && leftLimit < 0)
							|| (mode == 2 && pendingKeyY < 0))) {
			newAction = mode == 1 ? 6 : 80;
		}
		else if (newAction == 28 && mode != 0) {
			action = 28;
			cooldown = 0;
			newAction = 9;
		}
		if (newAction == 0) {
			stage = 0;
			gameState.autoPlay = false;
			gameState.eventHandled = false;
		}
		if (newAction == 84 && (flag <= 0 || flagR <= 0)) {
			newAction = 78;
		}
		if (newAction == 34 && action != 79
				&& lastLevel <= 3 && flag > 0 && flagR > 0) {
			action = 34;
			cooldown = 0;
			cursor2 = 0;
			newAction = 79;
		}
		if (newAction == 85 && (phase & 3) == 3) {
			newAction = 90;
		}
		if (action == 14) {
			actionTarget = 1 + cooldown;
			dirty = true;
		}
		// Remember or restore the previous screen and its cursor.
		if (keepHistory) {
			// Screens from 19 on (except 92), and targets 25 to 28, store no return screen
			// (rowOffset -1).
			if ((action >= 19 && action != 0 && action != 92)
					|| (newAction >= 25 && newAction < 29)) {
				rowOffset = -1;
				colOffset = 0;
			} else {
				rowOffset = action;
				cursor2 = cooldown;
				colOffset = scrollTop;
			}
			scrollTop = 0;
			cooldown = 0;
		} else {
			if (action != 28) {
				// Restores the saved cursor if one was stored; otherwise uses the screen's default
				// from the table at offsetTable[86].
				cooldown = cursor2 >= 0 ? cursor2
						: byteTable[offsetTable[86] + action];
				scrollTop = colOffset;
			} else {
				scrollTop = 0;
				cooldown = 0;
			}
			cursor2 = -1;
			rowOffset = -1;
			colOffset = 0;
		}
		// Full redraw unless both screens are flagged in the bit table.
		if (action < 0
				|| (byteTable[offsetTable[88] + (newAction >> 3)] & (1 << (newAction & 7)))
						== 0) {
			code = 4;
		}
		// The old action must stay readable until here, because the history and redraw steps above
		// depend on it.
		action = newAction;
		keyPending = true;
		if (action == 9) {
			actionTarget = -1;
		}
		if (byteTable[offsetTable[84] + action] >= 0) {
			// A negative table entry leaves actionTarget unchanged, and 127 maps to 216. Otherwise
			// screens from 19 on add 12, so entry 5 on screen 20 gives 17.
			actionTarget = byteTable[offsetTable[84] + action] == 127 ? 216
					: byteTable[offsetTable[84] + action]
							+ (action >= 19 ? 12 : 0);
			dirty = true;
		}
		if (action == 17) {
			actionTarget = byteTable[offsetTable[157] + difficulty2 + board.tileIndex] & 0xff;
			dirty = true;
		}
		if (action == 71 && gameState.eventHandled) {
			actionTarget += 8;
		}
		if (action == 73 && checksumRead != gameState.sessionId) {
			actionTarget += 11;
		}
		if (action == 96 && connection != null) {
			if (connection.status == 0) {
				// On status 0 the first response byte, minus 1, picks the target; otherwise the
				// offset is fixed at 3.
				actionTarget += connection.responseBuffer[0] - 1;
			} else {
				actionTarget += 3;
			}
		}
		return true;
	}

	// Puts the own units inside the rectangle into list 0.
	private void collectUnits(int i1, int i2, int i3, int i4) {
		clearList(0);
		for (int i5 = Math.min(i1, i3); i5 <= Math.max(i1, i3); i5++) {
			for (int i6 = Math.min(i2, i4); i6 <= Math.max(i2, i4); i6++) {
				// Own unit ids for player slot s are s*50+1 to (s+1)*50, e.g. 51 to 100 for slot
				// 1, and must have a positive entry at cells2[1616+id].
				if (cellMap[i6][i5] > gameState.playerSlot * 50
						&& cellMap[i6][i5] <= (gameState.playerSlot + 1)
								* 50
						&& cells2[1616 + cellMap[i6][i5]] > 0) {
					attrs[0][attrs[0][50]] = (byte) cellMap[i6][i5];
					// Bit n of cells2[2929+id] marks membership of list n; bit 0 here is list 0.
					cells2[2929 + cellMap[i6][i5]] |= 1;
					attrs[0][50]++;
				}
			}
		}
	}

	// Copies list i1 into list i2; units leave the other lists they were in.
	private void moveList(int i1, int i2) {
		// An empty source leaves the destination list untouched.
		if (attrs[i1][50] <= 0) {
			return;
		}
		clearList(i2);
		for (int i3 = 0; i3 < attrs[i1][50]; i3++) {
			if (i2 > 0) {
				// Only lists 1 to 4 are exclusive: a unit copied into one of them is removed from
				// the others, which keep their order by shifting left.
				for (int i4 = 1; i4 <= 4; i4++) {
					if ((cells2[2929 + attrs[i1][i3]] & 1 << i4) != 0) {
						cells2[2929 + attrs[i1][i3]] &= ~(1 << i4);
						for (int i5 = 0; i5 < attrs[i4][50]; i5++) {
							if (attrs[i4][i5] == attrs[i1][i3]) {
								for (; i5 < attrs[i4][50] - 1; i5++) {
									attrs[i4][i5] = attrs[i4][i5 + 1];
								}
								attrs[i4][50]--;
								break;
							}
						}
					}
				}
			}
			attrs[i2][i3] = attrs[i1][i3];
			cells2[2929 + attrs[i2][i3]] |= 1 << i2;
		}
		attrs[i2][50] = attrs[i1][50];
		activeTool = Math.max(i1, i2);
	}

	// Empties a unit list; slot 50 holds its length.
	private void clearList(int i1) {
		// Bits must be cleared before the count is reset, because this loop is bounded by that
		// count.
		for (int i2 = 0; i2 < attrs[i1][50]; i2++) {
			cells2[2929 + attrs[i1][i2]] &= ~(1 << i1);
		}
		attrs[i1][50] = 0;
		activeTool = 0;
	}

	// Counts the own units inside the marked rectangle.
	private void countRange() {
		// A negative gold means no rectangle has been started; gold and markRow form the fixed
		// corner and the cursor the other.
		if (gold < 0) {
			return;
		}
		markedCount = 0;
		for (int i1 = Math.min(cursorX, gold); i1 <= Math.max(
				cursorX, gold); i1++) {
			for (int i2 = Math.min(cursorY, markRow); i2 <= Math
					.max(cursorY, markRow); i2++) {
				if (cellMap[i2][i1] > gameState.playerSlot * 50
						&& cellMap[i2][i1] <= (gameState.playerSlot + 1)
								* 50
						&& cells2[1616 + cellMap[i2][i1]] > 0) {
					markedCount++;
				}
			}
		}
	}

	final void centerOnCursor() {
		byte oldCol = board.viewCol;
		byte oldRow = board.viewRow;
		// The view is 6 columns wide; the cursor is put 3 columns from its left edge, clamped
		// inside the board.
		board.viewCol = (byte) Board.clamp(cursorX - 3, 0, board.width - 6);
		board.viewRow = (byte) Board.clamp(cursorY
				- board.viewHeight / 2, 0, board.height - board.viewHeight);
		shiftLayout(board.viewCol - oldCol, board.viewRow - oldRow);
		code = 4;
	}

	// Scrolls the cached layout grid and the unit positions by (i1, i2) cells.
	private void shiftLayout(int i1, int i2) {
		// Each loop runs in the direction of the shift so that every source cell is read before it
		// is overwritten. The grid is 9 columns by 13 rows, and cells shifted in from outside
		// become -1.
		for (int i3 = (i1 >= 0 ? 0 : 8); i1 >= 0
				? i3 < 9
				: i3 >= 0; i3 += i1 >= 0 ? 1 : -1) {
			for (int i4 = (i2 >= 0 ? 0 : 12); i2 >= 0
					? i4 < 13
					: i4 >= 0; i4 += i2 >= 0 ? 1 : -1) {
				if (i3 + i1 >= 0 && i4 + i2 >= 0 && i3 + i1 < 9
						&& i4 + i2 < 13) {
					layout[i4][i3] = layout[i4 + i2][i3 + i1];
				} else {
					layout[i4][i3] = -1;
				}
			}
		}
		for (int i5 = 0; i5 < 50; i5++) {
			if (unitData[1][i5] != -1) {
				unitData[2][i5] -= i1;
				unitData[3][i5] -= i2;
				if (unitData[2][i5] < 0 || unitData[3][i5] < 0
						|| unitData[2][i5] >= 9
						|| unitData[3][i5] >= 13) {
					// A unit pushed off the 9x13 grid loses both its frame and its link in
					// unitData[6], so no layout chain reaches it.
					unitData[6][i5] = unitData[1][i5] = -1;
				}
			}
		}
	}

	// Switches from level i1 to level i2 and rescales running values on the board.
	private void applyPhase(int i1, int i2) {
		gameState.gameSpeed = (byte) i2;
		gameState.shakeEnabled = i2 >= 2;
		gameState.fullRedraw = i2 >= 2;
		gameState.soundEnabled = i2 >= 1;
		gameState.muted = i2 >= 1;
		gameState.waitingInput = i2 >= 1;
		gameState.paused = i2 >= 1;
		gameState.fastMode = i2 >= 1;
		gameState.graphicsQuality = (byte) (i2 >= 1 ? 0 : 1);
		if ((rowOffset == 1 || rowOffset == 92) && mode != 2) {
			// Crossing from level 1 or below to 2 or above doubles each excess over goal and
			// halves the spans. Now 10 with goal 6 becomes 14, and the reverse step turns it back
			// to 10. Odd spans lose 1 when halved.
			if (i1 <= 1 && i2 >= 2) {
				for (int i3 = 0; i3 < 400; i3++) {
					int i4;
					if ((i4 = board.valueNow[i3]
							- board.valueGoal[i3]) > 0) {
						board.valueNow[i3] += i4;
						board.spanX[i3] /= 2;
						board.spanY[i3] /= 2;
					}
				}
			}
			if (i1 == 2 && i2 <= 1) {
				for (int i3 = 0; i3 < 400; i3++) {
					int i4;
					if ((i4 = board.valueNow[i3]
							- board.valueGoal[i3]) > 0) {
						board.valueNow[i3] -= i4 / 2;
						board.spanX[i3] <<= 1;
						board.spanY[i3] <<= 1;
					}
				}
			}
		}
		if (i2 == 0) {
			board.viewHeight = (byte) (11
					- Board.tileSize);
		}
		if (i2 >= 1) {
			board.viewHeight = 11;
			if (rowOffset == 1 || rowOffset == 92) {
				board.viewRow = (byte) Math
						.min(board.viewRow,
								board.height - 11);
			}
		}
		cursorPos = -100;
	}

	// gameState.stage records how far painting got.
	final void paintScene(boolean withOverlay) {
		fixed = true;
		// The stage values record how far painting got, so a failure can be placed.
		gameState.stage = 202100;
		// Rebuild the background strip that scrolled into view (code 4 = whole view).
		if (code != -1) {
			canvasIndex = 0;
			gameState.stage = 202110;
			if (code != 4) {
				canvases[1].drawImage(
						gameState.frames[0], byteTable[offsetTable[12]
								+ (code << 1)] * 30,
						byteTable[offsetTable[12] + (code << 1) + 1] * 20,
						0);
				canvases[0]
						.drawImage(
								gameState.frames[1],
								0, 0, 0);
			}
			gameState.stage = 202120;
			// Code 1 rebuilds columns viewCol+4 to viewCol+6 (14 to 16 for viewCol 10); code 0
			// rebuilds columns viewCol-1 and viewCol. Codes 2 and 3 do the same for rows, and code
			// 4 covers the whole view plus a margin.
			int i1 = code == 1 ? board.viewCol + 6 - 2 : board.viewCol - 1;
			int i2 = code == 0 ? board.viewCol + 1
					: board.viewCol + 6 + 1;
			int i3 = code == 3 ? board.viewRow + board.viewHeight - 2
					: board.viewRow - 1;
			int i4 = code == 2 ? board.viewRow + 1
					: board.viewRow + board.viewHeight + 1;
			gameState.stage = 202130;
			for (int i5 = i3; i5 < i4; i5++) {
				if (i5 >= 0 && i5 < board.height) {
					for (int i6 = i1; i6 < i2; i6++) {
						if (i6 >= 0 && i6 < board.width) {
							drawSprite(
									iconIds[tileFlags[i5][i6] & 0xff],
									(i6 - board.viewCol) * 30,
									(i5 - board.viewRow) * 20);
						}
					}
				}
			}
			gameState.stage = 202140;
			// One extra cell on every side, because unit sprites are drawn offset by -90 and -60
			// and so reach into neighbouring cells.
			for (int i5 = i3 - 1; i5 < i4 + 1; i5++) {
				if (i5 >= 0 && i5 < board.height) {
					for (int i6 = i1 - 1; i6 < i2 + 1; i6++) {
						if (i6 >= 0 && i6 < board.width) {
							for (byte b1 = cellHeads[i5][i6]; b1 >= 0; b1 = nextLinks[b1]) {
								drawSprite(
										board.tileAt(unitAttrs[5][b1])
												+ unitAttrs[6][b1],
										(i6 - board.viewCol) * 30
												+ unitAttrs[2][b1] - 90,
										(i5 - board.viewRow) * 20
												+ unitAttrs[3][b1] - 60);
							}
						}
					}
				}
			}
			gameState.stage = 202150;
			for (int i5 = board.viewRow - 4; i5 < board.viewRow + board.viewHeight
					+ 2; i5++) {
				if (i5 >= 0 && i5 < board.height) {
					for (int i6 = board.viewCol - 4; i6 < board.viewCol + 6
							+ 1; i6++) {
						if (i6 >= 0 && i6 < board.width) {
							paintCell(i6, i5, 0);
						}
					}
				}
			}
			gameState.stage = 202160;
			code = -1;
		}
		// Paint board layer, selection layer, and HUD layer.
		gameState.stage = 202200;
		// At the right board edge the view shifts 4 pixels left.
		offsetX3 = -(board.viewCol + 6 == board.width ? 4
				: 0);
		// At the bottom edge the shift is (20 - H % 20) % 20, with H 220 or 190: 0 or 10 pixels.
		// Without shake, 15 is added, so 190 at the bottom gives 5.
		offsetY3 = -(board.viewRow + board.viewHeight == board.height
				? (20 - (gameState.shakeEnabled ? 220
						: 190) % 20) % 20
				: 0) + (gameState.shakeEnabled ? 0 : 15);
		canvasIndex = 1;
		canvases[canvasIndex].drawImage(
				gameState.frames[0], offsetX3, offsetY3, 0);
		if (!withOverlay) {
			canvasIndex = 0;
			canvases[canvasIndex].drawImage(
					gameState.frames[1], 0, 0, 0);
		}
		gameState.stage = 202300;
		paintBoard();
		gameState.stage = 202400;
		paintSelection();
		gameState.stage = 202500;
		fixed = false;
		offsetY3 = 0;
		offsetX3 = 0;
		gameState.stage = 202600;
		drawLayer(133, 0, 0, 1, 0);
		gameState.stage = 202700;
		drawLayer(134, 0, 220, 1, 0);
		if (!withOverlay) {
			drawSprite(2154, 0, 0);
		}
		gameState.stage = 202800;
		drawLayer(144, 0, 220, 1, 0);
		gameState.stage = 202900;
		if (actionId < 0 || !withOverlay) {
			if (anchor < 0 || !withOverlay) {
				return;
			}
			drawLayer(anchor,
					anchor != 145 ? 88 : offsetX2, anchor != 145 ? 110 : offsetY2,
					1, 0);
		} else {
			drawItem(actionId, 88, 110, cursorFrame2, -1);
		}
	}

	private void paintBoard() {
		gameState.stage = 202310;
		for (int i1 = board.viewRow - 4; i1 < board.viewRow
				+ board.viewHeight + 2; i1++) {
			if (i1 >= 0 && i1 < board.height) {
				for (int i2 = board.viewCol - 4; i2 < board.viewCol + 6 + 1; i2++) {
					if (i2 >= 0 && i2 < board.width) {
						// Visibility of the cell: 2 hidden, 1 partly seen, 0 visible.
						int i3 = 0;
						gameState.stage = 202320;
						if (i2 >= board.viewCol - 1
								&& i1 >= board.viewRow - 1
								&& i2 < board.viewCol + 6 + 1
								&& i1 < board.viewRow + board.viewHeight + 1) {
							// Sight is kept as 32-column bitmasks: column 37 is word 1, bit 5.
							i3 = (gameState.graphicsQuality < 2 && (gameState.pixelCache[gameState.playerSlot][0][i2 >> 5][i1] >> (i2 & 0x1f) & 1) == 0) || (gameState.graphicsQuality == 2
											&& (((int[]) null)[i1] >> (i2 & 0x1f) & 1) == 0)
													? 2
															: (gameState.graphicsQuality < 2
																	&& (gameState.pixelCache[gameState.playerSlot][1][i2 >> 5][i1] >> (i2 & 0x1f) & 1) == 0) ? 1
																			: 0;
						}
						gameState.stage = 202330;
						if (cellMap[i1][i2] >= 1
								&& cellMap[i1][i2] <= 100) {
							if (i2 >= board.viewCol - 1
									&& i1 >= board.viewRow - 1
									&& i2 < board.viewCol + 6 + 1
									&& i1 < board.viewRow + board.viewHeight + 1
									&& (gameState.graphicsQuality >= 3
											|| i3 == 0)) {
								drawCell(
										cellMap[i1][i2],
										(i2 - board.viewCol) * 30,
										(i1 - board.viewRow) * 20);
							}
						} else {
							paintCell(i2, i1, 1);
						}
						gameState.stage = 202340;
						if (((gameState.graphicsQuality >= 3)
								|| i3 < 2)
								&& i2 >= board.viewCol - 3
								&& i1 >= board.viewRow
										- 2
								&& i2 < board.viewCol + 6
								&& i1 < board.viewRow + board.viewHeight) {
							// The layout grid starts 2 rows above and 3 columns left of the view,
							// which matches its 9x13 size.
							for (byte b1 = layout[i1 - board.viewRow + 2][i2 - board.viewCol + 3]; b1 >= 0; b1 = unitData[6][b1]) {
								drawItem(unitData[0][b1],
										(i2 - board.viewCol) * 30
												+ unitData[4][b1],
										(i1 - board.viewRow) * 20
												+ unitData[5][b1],
										unitData[1][b1], -1);
							}
						}
						gameState.stage = 202350;
						if (i2 >= board.viewCol - 1
								&& i1 >= board.viewRow - 1
								&& i2 < board.viewCol + 6 + 1
								&& i1 < board.viewRow + board.viewHeight + 1) {
							if ((gameState.graphicsQuality >= 3
									|| i3 == 0)
									&& i2 >= board.viewCol - 1
									&& i1 >= board.viewRow - 1
									&& i2 <= board.viewCol + 6
									&& i1 <= board.viewRow + board.viewHeight) {
								drawMapObjects(i2
										- board.viewCol,
										i1 - board.viewRow);
							}
							if (anchor == 135
									&& cells2[6161
											- cursorOffset] == i2
									&& cells2[6262
											- cursorOffset] == i1) {
								drawSprite(
										1830,
										(i2 - board.viewCol) * 30 - 90,
										(i1 - board.viewRow) * 20 - 60);
							}
							if (gameState.graphicsQuality < 2
									&& i3 == 1) {
								drawSprite(1852
										+ gameState.graphicsQuality,
										(i2 - board.viewCol) * 30 - 90,
										(i1 - board.viewRow) * 20 - 60);
							}
						}
					}
				}
			}
		}
		gameState.stage = 202360;
		// Green rings around the qualifying own units.
		if (bombCount >= 0) {
			canvases[canvasIndex].setColor(65280);
			for (int i1 = gameState.playerSlot * 50
					+ 1; i1 <= (gameState.playerSlot + 1) * 50; i1++) {
				// Adding 1 and masking rules out the byte values 0 and -1.
				if (((cells2[i1 + 5454] + 1) & 0xff) > 1
						&& (cells2[i1
								+ 6060] & 1) == 0
						&& byteTable[offsetTable[94] + cells2[i1
								+ 5656]] % 3 == 0) {
					// Twenty segments from constTable pairs, scaled by range/20 and centred at
					// (15, 10), the middle of a 30x20 cell.
					for (int i2 = 0; i2 < 20; i2++) {
						drawLine(
								canvases[canvasIndex],
								15 + offsetX3
										+ (cells2[i1 + 5252]
												- board.viewCol)
												* 30
										+ constTable[indexTable[8]
												+ (i2 << 1)]
												* range[gameState.playerSlot] / 20,
								10 + offsetY3
										+ (cells2[i1 + 5353]
												- board.viewRow)
												* 20
										+ constTable[indexTable[8]
												+ (i2 << 1) + 1]
												* range[gameState.playerSlot] / 20,
								15 + offsetX3
										+ (cells2[i1 + 5252]
												- board.viewCol)
												* 30
										+ constTable[indexTable[8]
												+ (i2 << 1) + 2]
												* range[gameState.playerSlot] / 20,
								10 + offsetY3
										+ (cells2[i1 + 5353]
												- board.viewRow)
												* 20
										+ constTable[indexTable[8]
												+ (i2 << 1) + 3]
												* range[gameState.playerSlot] / 20);
					}
				}
			}
		}
		gameState.stage = 202370;
		// From quality 3 on, the move range is not painted.
		if (gameState.graphicsQuality < 3) {
			paintMoveRange();
		}
	}

}
