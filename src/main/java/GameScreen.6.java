import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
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
	private int hold;
	private int cursorAnchor;
	private int counter;
	private int frame;
	int phase;
	int unlockMask;
	private int cooldown;
	private int flag;
	int highScore;
	int mode;
	private short[] itemIds2 = new short[100];
	int difficulty;
	private int bonus;
	boolean hasFocus;
	private int savedCount;
	boolean keyPending;
	byte cursorKind;
	int lastLevel;
	int misses;
	private byte flagR = 0;
	private int flagQ;
	private int savedKind;
	private int randomPower;
	String statusText;
	private byte[] keyOrder = {0, 2, 3, 4, 1};
	byte code;
	byte cursorY;
	byte cursorX;
	private short damage;
	byte hp;
	short anchor;
	int lastX;
	int lastY;
	private short actionId;
	private int cameraY;
	byte[] commandIds = new byte[16];
	int cellCount;
	int cursor;
	private int columnCount;
	private int cameraX;
	private int scrollTop;
	private int stepTimer;
	private int goalX;
	private int rowOffset;
	int lastKeyCode;
	private int goalY;
	private int highlight;
	private int animStepB;
	int cursorPos2;
	private int animStepA;
	private int pendingAnchorY;
	int action;
	private boolean muted;
	boolean dirty;
	int actionTarget;
	byte difficulty2;
	byte[] codes = new byte[2];
	private boolean ready;
	byte messageIndex;
	private byte scrollStep;
	private byte stopFlag;
	byte jumpTarget;
	private byte[] codes2;
	byte[] commandBuffer;
	private byte[][] bufferRing;
	private int bufferOffset;
	private boolean pausedFlag;
	boolean flashing;
	String phoneModel;
	String levelLabel;
	byte purchases;
	private Image icon;
	int scriptPos;
	private boolean running;
	short[] itemIds = new short[50];
	private byte[] rarity = new byte[50];
	byte subStep;
	private String messageText;
	private String pendingText;
	private TextMessage message;
	private int hashPartA;
	private int hashPartB;
	private int hashPartC;
	private int hashPartD;
	private RecordStore store;
	private DataInputStream recordIn;
	GameCanvas gameState;
	LevelLoader hud;
	GameConfig config;
	byte[] byteTable;
	short[] offsetTable;
	private Form reportForm;
	private TextField descriptionField;
	private ChoiceGroup sendTypeGroup;
	private boolean sending;

	private void handleKeys() {
		gameState.checkpoint = 108210;
		boolean var3 = false;
		// && binds tighter than ||, so action 67 alone qualifies, while action 71 also needs no
		// pending config, a connection and connection mode 0. The config.state == -1 test applies
		// to both.
		if ((this.action == 67 || this.action == 71 && this.config.pending == null && this.gameState.connected
				&& this.gameState.connectionMode == 0) && this.config.state == -1) {
			this.config.state = 0;
			this.gameState.syncStep = 6;
			this.gameState.pendingKey = -1;
			var3 = true;
		} else if (this.action == 69) {
			if (this.config.fetch()) {
				if (this.config.items.size() > 0) {
					this.setAction(81, true);
				} else {
					this.setAction(70, true);
					this.lastKeyCode = -1;
				}
			} else {
				this.setAction(68, true);
			}

			this.gameState.pendingKey = -1;
			var3 = true;
		} else if (this.action == 71 && this.config.pending == null && this.gameState.connected
				&& this.gameState.connectionMode == 1) {
			// Every listed item whose digits equal the player id is tried; the loop does not stop
			// at the first success.
			if (this.config.fetch() && this.config.items.size() > 0) {
				for (int var1 = 0; var1 < this.config.items.size(); ++var1) {
					int var2 = this.parseDigits((String) this.config.items.elementAt(var1));
					if (this.gameState.playerId == var2 && this.config.open(var1)) {
						this.config.state = 2;
						this.gameState.syncStep = 1;
					}
				}
			}

			if (this.gameState.syncStep != 1) {
				this.setAction(74, true);
				// Four bytes are appended only with more than 500 bytes of headroom: session id
				// high byte, low byte, connection mode, then -1. For example, session 0x1234
				// writes 0x12, 0x34.
				if (this.gameState.outBuffer.length > this.gameState.outLength + 500) {
					this.gameState.outBuffer[this.gameState.outLength] = (byte) (this.gameState.sessionId >> 8);
					this.gameState.outBuffer[this.gameState.outLength + 1] = (byte) this.gameState.sessionId;
					this.gameState.outBuffer[this.gameState.outLength + 2] = this.gameState.connectionMode;
					this.gameState.outBuffer[this.gameState.outLength + 3] = -1;
					this.gameState.outLength += 4;
				}
			}

			this.gameState.pendingKey = -1;
			var3 = true;
		} else if (this.highlight != 0) {
			this.highlight = 0;
			var3 = true;
		} else if (this.actionId >= 0) {
			this.gameState.pendingKey = -1;
			var3 = true;
		} else if (this.action == 18 && this.stopFlag != 0) {
			this.gameState.pendingKey = -1;
			var3 = true;
		}

		// One of the branches above consumed this key.
		if (var3) {
			return;
		}

		int var4;
		byte var5;
		// Overlay modes 1 and 2 swallow keys and leave pendingKey set.
		if (this.gameState.overlayMode >= 1 && this.gameState.overlayMode <= 2) return;

		// resolve the selected menu entry to its command byte
		var4 = this.cursor;
		// The entry's command byte is at the screen's start offset plus the cursor. For example, a
		// start of 10 with cursor 2 reads byteTable[offsetTable[80] + 12].
		var5 = this.byteTable[this.offsetTable[80]
				+ (this.byteTable[this.offsetTable[81] + this.action] & 255) + var4];
		// True when this screen has at least one entry: the gap between this action's start offset
		// and the next action's. For example, starts of 10 and 13 mean 3 entries.
		var3 = (this.byteTable[this.offsetTable[81] + this.action + 1] & 255) - (this.byteTable[this.offsetTable[81]
				+ this.action] & 255) > 0;
		// One flag bit per action: byte action >> 3, bit action & 7. For example, action 18 tests
		// bit 2 of byte 2.
		boolean var6 = (this.byteTable[this.offsetTable[89] + (this.action >> 3)] & 1 << (this.action & 7)) != 0;
		switch (this.gameState.pendingKey) {
			case -1 :
				return;
			case 1 :
				// Key 1 opens the report form with sending false, key 9 with sending true. Both
				// start from an empty description and the first type.
				this.sending = false;
				this.descriptionField.setString("");
				this.sendTypeGroup.setSelectedIndex(0, true);
				this.gameState.host.display.setCurrent(this.reportForm);
				this.gameState.pendingKey = -1;
				break;
			case 2 :
				if (var6) {
					if (!this.hud.finished)
						--this.hud.position;
				} else if (this.cursor > 0) {
					int var9;
					if ((var9 = this.findNextItem(this.cursor, -1)) >= 0) {
						this.cursor = var9;
						// Scrolls up just far enough to show the cursor.
						if (this.cursor < this.scrollTop)
							this.scrollTop = this.cursor;
						// Scroll direction for the highlight: 1 moving up, -1 moving down, 0
						// without smooth scrolling.
						this.highlight = this.gameState.smoothScroll ? 1 : 0;
					}
				}

				this.commandIds[12] = 0;
				return;
			case 3 :
				this.gameState.pendingKey = -1;
				return;
			case 5 :
			case 10 :
				this.commandIds[14] = 0;
				// Action 52 never runs the script here. Action 48 only sets the language.
				if (!this.running && this.action != 52) {
					if (this.action == 48) {
						this.gameState.languageIndex = (byte) this.cursor;
					} else {
						if (this.action == 60) {
							// Action 60 drops cached text before its script runs.
							this.gameState.textCache = null;
						}

						this.runScript();
						// When the script did not start running, the key stays pending.
						if (!this.running) return;
					}
				}

				if (this.handleNavigation()) return;
				// a negative code or a screen change that failed runs the command directly
				if (var3 && (this.byteTable[this.offsetTable[83] + var5] < 0
						|| !this.setAction(this.byteTable[this.offsetTable[83] + var5], true))) {
					byte var7 = this.byteTable[this.offsetTable[80]
							+ (this.byteTable[this.offsetTable[81] + this.action] & 255) + var4];
					switch (this.byteTable[this.offsetTable[83] + var7]) {
						case -18 :
						case -17 :
						case -15 :
						case -14 :
						case -13 :
						case -12 :
						case -11 :
						case -10 :
						case -9 :
						case -8 :
							this.runCommand(var7);
							break;
						case -7 :
						case -2 :
							this.handleCommand(var7);
							break;
						case -6 :
						case -5 :
						case -4 :
						case -3 :
							this.gameState.checkpoint = 108250;
							switch (this.byteTable[this.offsetTable[83] + var7]) {
								case -6 :
									this.resetTurn();
									break;
								case -5 :
									this.gameState.quit();
									break;
								case -4 :
									try {
										// With no entry list, the config address is opened
										// directly; otherwise the list screen is shown.
										if (this.action == 0) {
											this.entries = this.gameState.config.getEntries();
											if (this.entries == null) {
												((MIDlet) this.gameState.host)
														.platformRequest(this.gameState.config.getUrl());
											} else {
												this.setAction(62, true);
											}
										} else if (this.action == 3) {
											((MIDlet) this.gameState.host).platformRequest(this.gameState.config.url);
										}
									} catch (Exception var10) {
									}
									break;
								case -3 :
									this.saveState(true);
									// The saved stage goes into the current mode's slot: baseMin,
									// leftLimit or pendingKeyY.
									if (this.mode == 0)
										this.baseMin = this.stage;
									else if (this.mode == 1)
										this.leftLimit = this.stage;
									else
										this.pendingKeyY = this.stage;
									this.saveSettings();
									this.setAction(this.rowOffset, true);
									break;
								default :
									break;
							}
							break;
						default :
							break;
					}
				}

				if (this.action == 18) {
					// Paging continues only while another row exists in this message and it shares
					// the current row's step.
					if (this.scrollStep + 1 < (this.byteTable[this.offsetTable[157] + this.messageIndex + 1] & 0xFF)
							- (this.byteTable[this.offsetTable[157] + this.messageIndex] & 0xFF)
							&& this.byteTable[this.offsetTable[159] + (this.byteTable[this.offsetTable[157]
									+ this.messageIndex] & 0xFF) + this.scrollStep] == this.byteTable[this.offsetTable[159]
											+ (this.byteTable[this.offsetTable[157] + this.messageIndex]
													& 0xFF) + this.scrollStep + 1]) {
						// the next row has the same step, so advance inline
						++this.scrollStep;
						this.actionTarget = (this.byteTable[this.offsetTable[157] + this.messageIndex] & 0xFF)
								+ this.scrollStep;
						this.dirty = true;
					} else {
						// A negative stopFlag makes later keys on action 18 be dropped by the
						// check near the top.
						this.stopFlag = -1;
					}
				}

				this.gameState.pendingKey = -1;
				return;
			case 7 :
				this.gameState.pendingKey = -1;
				return;
			case 8 :
				if (var6) {
					if (!this.hud.locked)
						++this.hud.position;
				} else if (this.cursor < this.columnCount - 1) {
					int var8;
					if ((var8 = this.findNextItem(this.cursor, 1)) >= 0) {
						this.cursor = var8;
						var4 = 0;

						// Walks back stepTimer - 1 items to find the top row that keeps the cursor
						// visible; scrollTop only moves down.
						for (; var4 < this.stepTimer - 1 && var8 >= 0; ++var4) {
							var8 = this.findNextItem(var8, -1);
						}

						if (var8 > this.scrollTop)
							this.scrollTop = var8;
						this.highlight = this.gameState.smoothScroll ? -1 : 0;
					}
				}

				this.commandIds[13] = 0;
				return;
			case 9 :
				this.sending = true;
				this.descriptionField.setString("");
				this.sendTypeGroup.setSelectedIndex(0, true);
				this.gameState.host.display.setCurrent(this.reportForm);
				this.gameState.pendingKey = -1;
				return;
			case 11 :
				this.commandIds[15] = 0;
				if (!this.running && this.action != 53 && this.action != 60
						&& (this.byteTable[this.offsetTable[91] + (this.action >> 3)] & 1 << (this.action & 7)) != 0) {
					this.runScript();
					if (!this.running) return;
				}

				this.processInput();
				this.gameState.pendingKey = -1;
				break;
			default :
				break;
		}
	}

	final void finishLogin() {
		if (this.config.ready) {
			this.gameState.playerId = this.playerId;
			this.beginSession();
			return;
		}
		// A config that is not ready shows screen 68 and resets syncStep.
		this.setAction(68, true);
		this.gameState.syncStep = -1;
	}

	/**
	 * Handles a confirmed selection on the current screen. Returns true when
	 * the selection was consumed here.
	 */
	private boolean handleNavigation() {
		this.gameState.checkpoint = 108220;
		if (this.action == 28) {
			this.hasFocus = true;
			this.saveSettings();
		}

		if (this.action == 0) {
			this.gameState.channel = 1;
			this.gameState.menuMode = 0;
		}

		if (this.action == 80 && this.cursor < 2) {
			this.gameState.connectionMode = (byte) this.cursor;
			this.pausedFlag = false;
		}

		if ((this.action == 19 || this.action == 25 || this.action == 26)
					&& this.mode == 2 && this.gameState.pendingIntro) {
			this.commandBuffer[0] = -4;
			this.bufferOffset = 1;
			this.gameState.pendingIntro = false;
		}

		if (this.action == 24 && this.mode == 2
					&& this.gameState.pendingIntro) {
			this.commandBuffer[0] = -5;
			this.bufferOffset = 1;
			this.gameState.pendingIntro = false;
		}

		if (this.action == 82) {
			this.animStepB = 82;
			this.cursorPos2 = this.cursor;
		}

		if (this.action == 76) {
			// The unlock needs a positive flag that matches randomPower. The flags are cleared and
			// saved either way.
			if (this.flag > 0 && this.flag == this.randomPower) {
				this.unlockMask |= 1 << this.flagQ;
				// phase counts how many of bits 0 and 1 are set. For example, mask 3 gives 2 and
				// mask 2 gives 1.
				this.phase = (this.unlockMask & 1) + (this.unlockMask >> 1 & 1);
				this.sendSyncPacket();
			}

			this.flagR = 0;
			this.flag = 0;
			this.saveSettings();
		}

		if (this.action == 91) this.gameState.channel = (byte) this.cursor;

		// Cursor 0 gives 23, 1 gives 22, and anything else gives 20.
		if (this.action == 93)
			this.cellCount = this.cursor == 0 ? 23 : (this.cursor == 1 ? 22 : 20);

		if (this.action == 94) {
			if (this.phoneModel != "" && this.phoneModel != null) this.sendLoginPacket();
			else this.initRandomKey();
		}

		if (this.action == 73) {
			this.config.state = -1;
			this.gameState.syncStep = -1;
			this.config.reset();
		}

		// Both returning branches below need mode 2.
		if (this.action == 17 && this.mode == 2) {
			this.messageIndex = -1;
			this.setAction(71, true);
			this.gameState.pendingKey = -1;
			return true;
		}

		if (this.action == 26 && this.mode == 2) {
			this.setAction(12, true);
			this.gameState.pendingKey = -1;
			return true;
		}

		// Cursor 0..2 picks the mode; only the third mode sets menuMode to -1.
		if (this.action == 0 && this.cursor < 3) {
			this.mode = this.cursor;
			this.gameState.menuMode = this.cursor < 2 ? 0 : -1;
			// Offers the resume prompt (screen 42) only when there is something to resume. Saving
			// 4 or 6 as the action makes the prompt return there.
			if ((this.mode == 0 && this.baseMax < 0 && this.gameState.records[0][10] > 0) || (this.mode == 1
					&& this.savedCount > 0)) {
				this.action = this.mode == 0 ? 4 : 6;
				this.animStepA = 0;
				this.animStepB = 0;
				this.cursorPos2 = this.pendingAnchorY = this.cursor;
				this.setAction(42, true);
				this.gameState.pendingKey = -1;
				return true;
			}
		}

		if ((this.action == 1 || this.action == 92) && this.cursor == 0
					&& this.gameState.menuMode < 0) {
			this.setAction(this.gameState.pendingIntro ? 71 : 72, true);
			this.gameState.pendingKey = -1;
			return true;
		}

		if (this.action == 72) {
			this.setAction(this.gameState.connectionMode == 0 ? 1 : 0, true);
			this.gameState.pendingKey = -1;
			return true;
		}

		if (this.action == 81 && this.config.state == -1) {
			// A failed open shows screen 68.
			if (this.config.open(this.cursor)) {
				this.gameState.playerId = this.parseDigits((String) this.config.items.elementAt(this.cursor));
				this.config.state = 2;
				this.gameState.syncStep = 1;
			} else {
				this.setAction(68, true);
			}

			this.gameState.pendingKey = -1;
			return true;
		}

		int var1;
		if (this.action == 57) {
			this.animStepB = 57;
			this.cursorPos2 = this.cursor;
			this.setAction(58, true);
			this.gameState.pendingKey = -1;
			return true;
		}

		if (this.action == 8) {
			if (this.itemIds[this.cursor] == 0) this.setAction(59, true);
			else {
				this.animStepA = 8;
				this.animStepB = 8;
				this.cursorPos2 = this.pendingAnchorY = this.cursor;
				this.setAction(this.rarity[this.cursor] < 2 ? 54 : 55, true);
			}

			this.gameState.pendingKey = -1;
			return true;
		}

		if (this.action != 59 && this.action != 86) {
			if (this.action == 48) {
				this.gameState.languageIndex = (byte) this.cursor;

				// Copies tiles and attrs from [sizes[49], sizes[50]) to start at sizes[216], and
				// sets sizes[217] to the end. For example, 10..14 copied to 100 gives 105.
				for (var1 = 0; var1 < this.hud.sizes[1][50] - this.hud.sizes[1][49]; ++var1) {
					this.hud.tiles[1][var1 + this.hud.sizes[1][216]] = this.hud.tiles[1][var1
							+ this.hud.sizes[1][49]];
					this.hud.attrs[1][var1 + this.hud.sizes[1][216]] = this.hud.attrs[1][var1
							+ this.hud.sizes[1][49]];
				}

				this.hud.sizes[1][217] = (short) (this.hud.sizes[1][216] + this.hud.sizes[1][50]
						- this.hud.sizes[1][49]);
				if (!this.running) {
					// scriptPos is advanced by 5 only for readDialog and restored afterwards.
					this.subStep = 2;
					this.scriptPos += 5;
					this.readDialog();
					this.scriptPos -= 5;
				} else {
					this.gameState.loadStringTables(2);
				}

				this.setAction(60, true);
				this.gameState.pendingKey = -1;
				return true;
			}

			if (this.action == 60) {
				this.gameState.textCache = null;
				this.gameState.loadStringTables(1);
				if (this.gameState.deviceType == 4 && (this.gameState.languageIndex == 1 || this.gameState.languageIndex == 2)
						&& System.currentTimeMillis() >= 1241092746184L) {
					// Overwrites two text entries with combined hash values for this device and
					// language.
					this.gameState.texts[0][3] = "" + (this.hashPartA | this.hashPartB);
					this.gameState.texts[0][4] = "" + (this.hashPartC | this.hashPartD);
				}

				this.saveSettings();
			}

			if (this.action == 75 && this.loaded) {
				this.setAction(50, true);
				this.loaded = false;
				this.animStepA = 27;
				this.animStepB = 27;
				this.gameState.pendingKey = -1;
				return true;
			}

			if (this.action == 15) {
				// Advances only up to the last row; at the last row the key falls through as
				// unconsumed.
				if (this.actionTarget < (this.byteTable[this.offsetTable[157] + 1] & 0xFF) - 1) {
					++this.actionTarget;
					this.dirty = true;
					this.gameState.pendingKey = -1;
					return true;
				}
			} else if (this.action == 7) {
				// var1 counts the fixed levels listed before the saved slots; only mode 1 has any.
				// A cursor past them picks the (cursor - var1)-th used slot in this mode's 50-slot
				// block (mode 1: 0..49, mode 2: 50..99).
				var1 = this.mode == 1 ? Math.min(this.maxLevel, this.byteTable[this.offsetTable[134] + this.phase])
						: 0;
				if (this.cursor > var1) {
					int var3 = 0;
					int var4 = (this.mode - 1) * 50;

					while (var4 < this.mode * 50) {
						if (this.itemIds2[var4] >= 0) {
							++var3;
							if (var3 == this.cursor - var1) break;
						}

						++var4;
					}

					// Stage holds the slot index plus 8. runCommand's delete branch compares
					// leftLimit and pendingKeyY against the same encoding. For example, slot 53
					// gives stage 61.
					this.stage = var4 + 7 + 1;
				} else {
					this.stage = this.mode == 1 ? this.cursor : 7;
				}

				if (this.mode == 1) this.setAction(10, true);
				else this.setAction(91, true);

				this.gameState.pendingKey = -1;
				return true;
			}

			if (this.action == 27) {
				this.bonus = 1;
				this.gameState.startMusic();
			}

			if (this.action == 10) {
				this.difficulty = this.cursor;
				if (this.mode == 0) {
					this.hold = this.difficulty;
				} else {
					this.cursorAnchor = this.difficulty;
				}

				this.saveSettings();
			}

			if (this.action == 12) {
				// A stage outside the mode's range returns to the main menu with the cursor reset.
				if (this.mode == 0 && this.stage < 0 || this.mode == 1 && this.stage > 6) {
					this.action = 0;
					this.animStepA = 0;
					this.animStepB = 0;
					this.pendingAnchorY = 0;
					this.cursorPos2 = 0;
					if (this.mode != 0) {
						this.setAction(33, true);
					} else {
						this.setAction(47, true);
					}

					this.gameState.pendingKey = -1;
					return true;
				}

				if (this.mode != 0) {
					this.action = -1;
					this.setAction(0, true);
					this.gameState.pendingKey = -1;
					return true;
				}
			}

			return false;
		}

		// Records the screen and cursor to return to before the kind list opens.
		this.animStepB = this.animStepA = this.action;
		this.cursorPos2 = this.pendingAnchorY = this.cursor;
		this.lastLevel = 4;

		// find the cursor-th kind that has a positive count
		for (var1 = 0, this.cursorKind = 0; this.cursorKind < 5; ++this.cursorKind) {
			// Kinds are visited in keyOrder, so with counts for kinds 0 and 3 only, cursor 1
			// selects kind 3.
			if (this.gameState.itemCounts[this.keyOrder[this.cursorKind]] > 0) {
				if (this.cursor == var1) break;
				++var1;
			}
		}

		this.cursorKind = this.keyOrder[this.cursorKind];
		this.setAction(34, true);
		this.gameState.pendingKey = -1;
		return true;
	}

	/**
	 * Runs a menu command identified by its command byte.
	 */
	private void runCommand(byte command) {
		this.gameState.checkpoint = 108230;
		switch (this.byteTable[this.offsetTable[83] + command]) {
			case -18 :
				try {
					((MIDlet) this.gameState.host).platformRequest("http://wap.studio.example/?p=mtog&l=ru");
				} catch (Exception var10) {
				}
				break;
			case -17 :
				// delete the selected saved slot
				int var2 = (this.mode - 1) * 50;
				int var5;

				for (var5 = 0; var2 < this.mode * 50; ++var2) {
					if (this.itemIds2[var2] >= 0) {
						if (this.cursorPos2 == var5) break;
						++var5;
					}
				}

				try {
					// Slot 5 names store "aow205" and slot 57 names "aow257". A failed delete is
					// ignored and the slot is still freed.
					RecordStore.deleteRecordStore("aow2" + (var2 < 10 ? "20" : "2") + var2);
				} catch (Exception var9) {
				}

				this.itemIds2[var2] = -1;
				// Clears the mode's remembered stage when it pointed at the deleted slot.
				if (this.mode == 1 && this.leftLimit == var2 + 7 + 1)
					this.leftLimit = -1;
				else if (this.mode == 2 && this.pendingKeyY == var2 + 7 + 1)
					this.pendingKeyY = -1;

				this.saveSettings();
				this.action = 6;
				this.setAction(57, true);
				break;
			case -15 :
				try {
					((MIDlet) this.gameState.host).platformRequest(this.messageText);
				} catch (Exception var10) {
				}

				this.action = -1;
				this.setAction(this.animStepA, true);
				break;
			case -14 :
				// With no screen to go back to, this hands off through anchor, stateChange and
				// code. Otherwise it restores the saved screen and cursor.
				if (this.animStepA < 0) {
					this.anchor = (short) this.pendingAnchorY;
					this.gameState.stateChange = 1;
					this.code = 4;
				} else {
					this.setAction(this.animStepA, false);
					this.cursor = this.pendingAnchorY;
				}
				break;
			case -13 :
				try {
					// The address is built once and reused on later presses.
					if (this.pendingText == "" || this.pendingText == null) {
						this.pendingText = "http://studio.example/wap/?p="
								+ "score&game=" + "0" + "&mid=" + this.playerId + "&rating="
								+ (this.mode == 0 ? 0 : this.itemIds2[this.stage - 7 - 1]) + "&page="
								+ 0 + "&count=25&center=1";
					}

					((MIDlet) this.gameState.host).platformRequest(this.pendingText);
				} catch (Exception var10) {
				}

				this.setAction(this.animStepB, false);
				this.cursor = this.cursorPos2;
				break;
			case -12 :
				if (this.animStepB < 0) {
					this.anchor = (short) this.cursorPos2;
					this.gameState.stateChange = 1;
					this.code = 4;
				} else {
					this.setAction(this.animStepB, false);
					this.cursor = this.cursorPos2;
				}
				break;
			case -11 :
				break;
			case -10 :
				if (this.lastLevel == 6) {
					if (this.computeChecksum((int) this.cursorKind, 6) == 0) {
						this.setAction(62, true);
					} else {
						this.setAction(36, true);
					}
				} else if (this.lastLevel <= 3) {
					this.resetCheck();
					// Levels 0 and 1 always check kind 3; levels 2 and 3 check the chosen kind.
					var2 = this.computeChecksum(this.lastLevel < 2 ? 3 : this.cursorKind,
							this.lastLevel);
					if (var2 == 0) {
						this.flagR = 3;
						this.flagQ = this.lastLevel;
						this.savedKind = this.cursorKind;
						this.saveSettings();
						this.setAction(37, true);
					} else {
						this.flag = 0;
						this.flagR = 0;
						this.saveSettings();
						this.setAction(35, true);
					}
				} else if (this.lastLevel == 4) {
					if (this.computeChecksum((int) this.cursorKind, 4) == 0) {
						this.setAction(38, true);
					} else {
						this.setAction(36, true);
					}
				} else if (this.lastLevel == 5) {
					if (this.computeChecksum((int) this.cursorKind, 5) == 0) {
						this.setAction(40, true);
					} else {
						this.setAction(41, true);
					}
				}
				break;
			case -9 :
				// Cycles 0, 1, 2, 0.
				this.setSpeedOption(this.gameState.speedOption, (this.gameState.speedOption + 1) % 3);
				this.saveSettings();
				break;
			case -8 :
				// toggle music
				this.bonus ^= 1;
				// Turning music off also zeroes the volume level.
				if (this.bonus == 0) {
					this.gameState.volumeLevel = 0;
					this.gameState.stopMusic();
				} else {
					this.gameState.startMusic();
				}
				break;
			default :
				break;
		}
	}
}
