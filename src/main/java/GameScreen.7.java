import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * This class keeps menu, text-entry and selection state and turns key commands into actions
 * through the tables in data.
 */
public final class GameScreen implements CommandListener {
    int channelId;
    private int baseMin;
    private int baseMax;
    private int leftLimit;
    private int pendingKeyY;
    private int maxLevel;
    int index3;
    private int reserveCount;
    private int highScore;
    private int misses;
    int chapter;
    private int lastScore;
    private int unlockKey;
    private boolean bonusShown;
    private boolean paused;
    private boolean blocked;
    int mode;
    private short[] menuValues = new short[100];
    int menuCount;
    private int menuTop;
    private boolean freshStart;
    boolean hasFocus;
    private int menuIndex;
    byte requestType;
    int requestArg;
    private int sendMode;
    int stepCount;
    private byte unlockState = 0;
    private int retryCount;
    private int retryDelay;
    private int flagR;
    String productCode;
    byte returnState;
    byte cursorX;
    byte cursorY;
    private byte tileX;
    private byte tileY;
    private byte tileLayer;
    short unitId;
    private short unitType;
    private byte effectX;
    private byte effectY;
    private byte effectFrame;
    private short effectSprite;
    short screenId;
    short pendingScreenId;
    int scrollOffset;
    private byte soundFrame;
    boolean infoMode;
    private short soundId;
    byte[] groupOffsets = new byte[6];
    private int groupIndex;
    int selection;
    private int optionCount;
    private int maxRank;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int backAction;
    int messageId;
    private int returnAction;
    int returnSelection;
    private int promptType;
    private int promptSelection;
    byte[] slotData = new byte[5];
    int action;
    private boolean inputLocked;
    private boolean needsRedraw;
    private int popupX;
    private int popupY;
    boolean dirty;
    int messageIndex;
    byte selectedX;
    private byte selectedY;
    byte[] keyBuffer = new byte[2];
    private byte upgradeMode;
    byte queuedAction;
    private byte keyRepeat;
    byte nextQueuedAction;
    byte[] syncBuffer;
    private int syncLength;
    private boolean resumed;
    String statusText;
    private byte[] idBytes = new byte[12];
    private byte idLength;
    private byte[] inputText;
    private byte inputLength;
    byte lastKey;
    private byte keyCycle;
    private long lastKeyTime;
    private byte[] keyChars;
    private byte[] keyCharOffsets;
    byte[] packet = new byte[30];
    int packetLength;
    private Image backgroundImage;
    private String[][] textLines = new String[3][50];
    private String replyText;
    String requestText;
    private byte[] smsPrefix = {115, 109, 115, 58, 47, 47};
    GameCanvas canvas;
    Board board;
    NetworkTask network;
    Settings settings;
    byte[] data;
    short[] offsets;
    private short[] constants;
    private byte[] units;
    private byte[][] selections;
    private byte[][] unitStats;

    private void handleCommand(byte command) {
        canvas.trace = 108240;
        switch (data[offsets[83] + command]) {
            case -7:
                queuedAction = -1;
                dirty = true;
                // With sound on, only the sound is queued and the method returns; phase and return
                // state are left unchanged on this path.
                if (canvas.soundEnabled) {
                    soundId = 271;
                    soundFrame = 0;
                    return;
                }
                canvas.gamePhase = 1;
                returnState = 4;
                if (pendingScreenId >= 0) {
                    showPendingScreen();
                    return;
                }
                break;
            case -2:
                if (mode == 0) {
                    // Play continues from baseMax while it is above baseMin. Past the chapter's
                    // entry in the offsets[134] table, prompt 9 with request type 3 comes first.
                    if (baseMax > baseMin) {
                        index3 = baseMax;
                        if (index3 > data[offsets[134] + chapter]) {
                            action = 0;
                            returnAction = 0;
                            returnSelection = 0;
                            promptType = 9;
                            promptSelection = 0;
                            requestArg = chapter;
                            requestType = 3;
                            startAction(29, true);
                            return;
                        }
                        messageIndex = 0;
                        startAction(9, true);
                        return;
                    }
                    index3 = baseMin;
                } else {
                    index3 = mode == 1 ? leftLimit : pendingKeyY;
                    if (mode == 2) {
                        canvas.hardcoreFlag = 0;
                    }
                }
                // resetTurn sets freshStart true before the same loadLevelData call.
                freshStart = false;
                loadLevelData();
                loadState(true);
                if (mode == 2) {
                    resumed = true;
                    if (action == 22) {
                        canvas.autoPlay = false;
                        syncBuffer[0] = -6;
                        settings.resetFlag = 1;
                        settings.skipFlag = 1;
                        canvas.nextAction = 9;
                        syncLength = 0;
                    }
                    startAction(67, true);
                    return;
                }
                canvas.gamePhase = 1;
                returnState = 4;
                canvas.autoPlay = true;
                break;
            default:
                break;
        }
    }

    private void resetTurn() {
        if (mode == 0) {
            if (index3 == 0) {
                highScore = 0;
                misses = 0;
                baseMax = 0;
                // With baseMax now 0, only a negative maxLevel changes here.
                maxLevel = Math.max(baseMax, maxLevel);
                // This leaves baseMax 0 above baseMin, so handleCommand continues from baseMax.
                baseMin = -1;
                canvas.statusValues[0][10] = 0;
                saveSettings();
                saveSessionStore();
            } else {
                loadSessionStore();
                // A nonzero highScore on restart counts as a miss before it is cleared and saved.
                if (highScore > 0) {
                    misses++;
                    highScore = 0;
                    saveSessionStore();
                }
            }
        } else if (mode == 1) {
            highScore = 0;
            misses = 0;
            leftLimit = -1;
            saveSessionStore();
        } else if (!resumed) {
            pendingKeyY = -1;
        }
        // A resumed mode 2 game keeps its loaded level.
        if (mode != 2 || !resumed) {
            freshStart = true;
            loadLevelData();
        }
        if (mode == 2) {
            action = 1;
            selection = 0;
            startAction(71, true);
        } else {
            canvas.gamePhase = 1;
            returnState = 4;
        }
        canvas.autoPlay = true;
    }

    private void processInput() {
        canvas.trace = 108260;
        if (action == 28) {
            hasFocus = false;
            saveSettings();
        }
        if ((action == 14 || action == 82) && !needsRedraw) {
            backAction = 1;
            messageId = action == 82 ? 5 : 6;
        }
        if (action == 67 || canvas.eventHandled && action == 71) {
            canvas.nextAction = -1;
            settings.reset();
        }
        // Actions 1, 92 and 17 skip the table at offsets[85] and fall through to action 71 or 72,
        // unless an event is pending.
        if (action != 1 && action != 92 && action != 17 || canvas.pendingEvent >= 0) {
            if (data[offsets[85] + action] == -20) {
                network.stop();
                startAction(61, false);
                selection = 0;
                return;
            }
            if (data[offsets[85] + action] == -12) {
                if (returnAction < 0) {
                    screenId = (short) returnSelection;
                    canvas.gamePhase = 1;
                    returnState = 4;
                    return;
                }
                startAction(returnAction, false);
                selection = returnSelection;
                return;
            }
            // This runs before the -2 check. A table entry of -2 or above therefore returns to
            // backAction whenever one is set, except for actions 0 and 95.
            if (action != 0 && action != 95 && data[offsets[85] + action] >= -2 && backAction >= 0) {
                startAction(backAction, false);
                return;
            }
            if (data[offsets[85] + action] == -2) {
                // A queued follow-up action takes priority over closing.
                if (nextQueuedAction >= 0) {
                    queuedAction = nextQueuedAction;
                    nextQueuedAction = -1;
                    action = -1;
                    startAction(17, true);
                    dirty = true;
                    return;
                }
                // The action follows the level, so level 1 gives 25.
                if (action == 18 && board.turnCount >= 50) {
                    startAction(25 + board.level - 1, true);
                    return;
                }
                // Message indexes from 134 up close without a sound and restore returnSelection.
                if (action == 2 && messageIndex >= 134) {
                    selection = returnSelection;
                }
                if (canvas.soundEnabled && (action != 2 || messageIndex < 134)) {
                    soundId = 271;
                    soundFrame = 0;
                } else {
                    canvas.gamePhase = 1;
                    returnState = 4;
                    if (pendingScreenId >= 0) {
                        showPendingScreen();
                    }
                }
                queuedAction = -1;
                keyRepeat = 0;
                dirty = true;
                return;
            }
            if (data[offsets[85] + action] >= 0) {
                if (action == 0) {
                    messageId = -1;
                }
                startAction(data[offsets[85] + action], false);
            }
            return;
        }
        queuedAction = -1;
        startAction(canvas.autoPlay ? 71 : 72, false);
    }

    private void handleText() {
        switch (canvas.lastKeyCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (action == 46) {
                    if (lastKey != canvas.lastKeyCode) {
                        // When the buffer is full, a new key is ignored and lastKey keeps the
                        // previous key.
                        if (inputLength < inputText.length) {
                            lastKey = (byte) canvas.lastKeyCode;
                            keyCycle = 0;
                            inputText[inputLength++] = keyChars[keyCharOffsets[lastKey]];
                            // use the upper-case form unless it follows a character of the upper range
                            if ((inputLength <= 1 || (inputText[inputLength - 2] & 0xff) < 192)
                                    && (inputText[inputLength - 1] & 0xff) >= 224) {
                                inputText[inputLength - 1] -= 32;
                            }
                        }
                    } else {
                        // same key again: cycle through the characters of that key
                        keyCycle = (byte) ((keyCycle + 1) % (keyCharOffsets[lastKey + 1] - keyCharOffsets[lastKey]));
                        // keyCharOffsets needs one entry past the last key, because the character
                        // count is offsets[k+1] - offsets[k]. For offsets 3 and 7 the cycle runs
                        // over characters 3..6.
                        inputText[inputLength - 1] = keyChars[keyCharOffsets[lastKey] + keyCycle];
                        if ((inputLength <= 1 || (inputText[inputLength - 2] & 0xff) < 192)
                                && (inputText[inputLength - 1] & 0xff) >= 224) {
                            inputText[inputLength - 1] -= 32;
                        }
                    }
                    lastKeyTime = System.currentTimeMillis();
                } else {
                    if (inputLength < inputText.length) {
                        // The ASCII digit is stored, so key 7 gives 55.
                        inputText[inputLength++] = (byte) (48 + canvas.lastKeyCode);
                    }
                    // Digit entry has no cycling, so no key time is kept.
                    lastKeyTime = 0L;
                }
                canvas.lastKeyCode = -1;
                return;
            case 10:
                if (action == 46) {
                    idLength = inputLength;
                    // Short ids go to action 43, and backAction 46 brings the entry back.
                    if (idLength < 6) {
                        startAction(43, true);
                        backAction = 46;
                    } else {
                        saveSettings();
                        // Packet layout: two bytes, a four-byte big-endian value, the id length,
                        // the id bytes, the misses byte, then the checksum. A six-byte id gives 14
                        // bytes plus the checksum before encoding.
                        if (mode == 0) {
                            packet[1] = 0;
                            packet[0] = 0;
                            packet[2] = (byte) (canvas.statusValues[0][10] >> 24);
                            packet[3] = (byte) (canvas.statusValues[0][10] >> 16);
                            packet[4] = (byte) (canvas.statusValues[0][10] >> 8);
                            packet[5] = (byte) canvas.statusValues[0][10];
                        } else {
                            packet[0] = 0;
                            // This reads menuValues[menuIndex - 8], so menuIndex must be at least
                            // 8 here.
                            packet[1] = (byte) menuValues[menuIndex - 7 - 1];
                            packet[2] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 24);
                            packet[3] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 16);
                            packet[4] = (byte) (canvas.statusValues[canvas.playerSlot][9] >> 8);
                            packet[5] = (byte) canvas.statusValues[canvas.playerSlot][9];
                        }
                        packet[6] = idLength;
                        for (int i = 0; i < idLength; i++) {
                            packet[i + 7] = idBytes[i];
                        }
                        packet[7 + idLength] = (byte) misses;
                        packetLength = 8 + idLength;
                        // trailing XOR checksum over the whole packet
                        packet[packetLength] = 0;
                        for (int i = 0; i < packetLength; i++) {
                            packet[packetLength] ^= packet[i];
                        }
                        packetLength++;
                        packetLength = encodePacket(packet, 0, packetLength);
                        if (sendMode == 0) {
                            replyText = "";
                            startAction(53, true);
                        } else {
                            requestArg = 3;
                            requestType = 0;
                            if (sendRequest(requestType, 3) == 0) {
                                startAction(40, true);
                            } else {
                                startAction(41, true);
                            }
                        }
                    }
                } else if (action == 84) {
                    int code = 0;
                    for (int i = 0; i < inputLength && i < 4; i++) {
                        code = code * 10 + (inputText[i] - 48);
                    }
                    // Subtraction binds before the mask. Four digits "1234" give base 234, and
                    // "0999" gives -1 & 0x7fff = 32767. Only the first four digits count.
                    int base = code - 1000 & 0x7fff;
                    flagR = 1;
                    // modular power of the entered code
                    for (int i = 0; i < constants[27]; i++) {
                        flagR *= base;
                        flagR %= constants[28];
                    }
                    int result = flagR ^ unlockKey;
                    for (int i = 0; i < 16; i++) {
                        // For a value of flagR ^ unlockKey from 0 to 131071, these sixteen folds
                        // OR every bit into bit 0 and shift the rest out. That leaves 0 on a match
                        // and 1 otherwise, so the next call picks action 76 or 77. For example, 5
                        // folds to 1.
                        result = result & 1 | result >> 1;
                    }
                    startAction(result + 76, true);
                    unlockState -= result;
                    // On a match the multiplier is 1 and unlockKey stays. On a mismatch it is the
                    // OR of the two low bits of the just-decremented unlockState. Starting from 0,
                    // the misses give -1, -2, -3 and then -4, whose low bits are 00, so the fourth
                    // miss multiplies unlockKey by 0.
                    unlockKey *= result ^ 1 | unlockState & 1 | unlockState >> 1 & 1;
                    saveUnlockState();
                    saveSettings();
                } else {
                    SmsSender sender = new SmsSender();
                    sender.address = "";
                    for (int i = 0; i < 6; i++) {
                        sender.address += (char) smsPrefix[i];
                    }
                    for (int i = 0; i < inputLength; i++) {
                        sender.address += (char) inputText[i];
                    }
                    requestText = "";
                    // Each byte is sign-extended on the cast, so only values 0..127 map directly
                    // to characters.
                    for (int i = offsets[145]; i < offsets[146]; i++) {
                        requestText += (char) data[i];
                    }
                    requestText += productCode;
                    requestText += channelId;
                    sender.start(canvas);
                    // This blocks the caller in one-second sleeps until the sender stops running.
                    while (sender.running) {
                        Thread.yield();
                        GameCanvas.sleep(1000L);
                    }
                    startAction(82, false);
                    selection = 3;
                }
                canvas.lastKeyCode = -1;
                return;
            case 11:
                {
                    canvas.lastKeyCode = -1;
                    lastKeyTime = 0L;
                    // After a pending cycled key is cancelled, the next press starts a new
                    // character instead of cycling.
                    if (lastKey >= 0) {
                        lastKey = -1;
                        inputLength--;
                        return;
                    }
                    if (inputLength > 0) {
                        inputLength--;
                        return;
                    }
                    if (action == 46) {
                        startAction(returnAction, false);
                        selection = returnSelection;
                        return;
                    }
                    if (action == 84) {
                        startAction(83, true);
                        selection = 1;
                        return;
                    }
                    messageId = 3;
                    startAction(82, false);
                    return;
                }
            default:
                return;
        }
    }

    private void updateSelection() {
        // This fires only when holdTicks equals exactly 4, so holding a key acts once rather than
        // on every tick.
        if (canvas.holdTicks == 4) {
            if (selections[0][50] > 0) {
                screenId = 145;
                selection = 0;
                maxRank = 0;
                upgradeMode = 1;
                for (int i = 0; i < selections[0][50]; i++) {
                    if (data[offsets[58] + units[2323 + selections[0][i]]] > maxRank
                            && (data[offsets[52] + 10] >= 0 || units[2323 + selections[0][i]] != 10)) {
                        maxRank = data[offsets[58] + units[2323 + selections[0][i]]];
                    }
                    // upgradeMode drops to 0 as soon as any selected unit has an entry larger than
                    // its own type. It stays 1 only if none does.
                    if (data[offsets[52] + units[2323 + selections[0][i]]] >= 0
                            && data[offsets[52] + units[2323 + selections[0][i]]] > units[2323 + selections[0][i]]) {
                        upgradeMode = 0;
                    }
                }
                optionCount = maxRank + 2;
                // The upper bound is 176 - 27 * (maxRank + 2). For maxRank 2 the popup is 108
                // wide, so x may range over 0..68.
                popupX = Board.clamp((cursorX - board.originX) * 30, 0, 176 - 27 * (maxRank + 2));
                popupY = Board.clamp((cursorY - board.originY + 1) * 20, 0, 199);
            } else {
                selectedX = cursorX;
                selectedY = cursorY;
                finishMove();
            }
            canvas.lastKeyCode = -1;
        }
    }

    private void prepareMove() {
        selectedX = -1;
        if (canvas.soundEnabled) {
            soundId = 270;
            soundFrame = 0;
        }
        if ((units[6060 - unitId] & 1) == 0
                && (data[offsets[94] + units[5656 - unitId]] >= 0 || units[5656 - unitId] == 4 || units[5656 - unitId] == 12)) {
            if (units[5656 - unitId] != 4 && units[5656 - unitId] != 12) {
                canvas.trace = 106619;
                // Types in pairs share a screen, e.g. types 4 and 5 both give 134. Only the low
                // three bits count.
                screenId = (short) (136 - (units[5656 - unitId] & 7) / 2);
                groupIndex = data[offsets[94] + units[5656 - unitId]];
                // The option count is the difference of two consecutive entries in the group's
                // table.
                optionCount = data[offsets[96 + (groupIndex << 1)] + groupOffsets[groupIndex] + 1]
                        - data[offsets[96 + (groupIndex << 1)] + groupOffsets[groupIndex]];
                if (screenId == 135) {
                    // paused keeps this notice to one showing, and only chapters 0 and 1 get it.
                    if (!paused && canvas.statusValues[canvas.playerSlot][0] >= data[offsets[132] + chapter] && chapter < 2) {
                        infoMode = true;
                        action = -1;
                        screenId = 139;
                        pendingScreenId = 135;
                        messageIndex = 30;
                        returnSelection = -1;
                        promptSelection = -1;
                        bonusShown = true;
                        dirty = true;
                        paused = true;
                    }
                    int slot = 0;
                    // The slot entries from units[6767 - unitId] must be stored in ascending
                    // column order. The walk advances only on a matching column and owner, and
                    // every other option gets 0.
                    for (int i = 0; i < optionCount; i++) {
                        if (units[6767 - unitId] >= 0 && board.slotColumns[units[6767 - unitId] + slot] == i
                                && board.slotOwners[units[6767 - unitId] + slot] == -unitId) {
                            slotData[i] = board.slotValues[units[6767 - unitId] + slot];
                            slot++;
                        } else {
                            slotData[i] = 0;
                        }
                    }
                }
                if (screenId != 139) {
                    selection = Math.max(units[6868 - unitId], 0);
                }
                return;
            }
            canvas.trace = 106618;
            screenId = 137;
            selection = units[6868 - unitId];
            if (selection < 0) {
                selection = units[6565 - unitId];
            }
            // Player 1's choices lie in 24..47, matching the halves that findFreeSlot searches.
            if (canvas.playerSlot == 1 && (selection < 24 || selection >= 48)) {
                selection = 24;
            }
            dirty = true;
            return;
        }
        canvas.trace = 106617;
        action = -1;
        screenId = 139;
        messageIndex = 85;
        infoMode = true;
        blocked = true;
        dirty = true;
    }

    private void layoutItems() {
        // n is the other player's index (playerSlot ^ 1). Kind 1 is unitId in (50n, 50n+50], kind
        // 2 is -unitId in that range, and kind 3 is 1001+100n up to 1100+100n. With playerSlot 0
        // these are 51..100, -100..-51 and 1101..1200.
        int targetKind = unitId > (canvas.playerSlot ^ 1) * 50 && unitId <= ((canvas.playerSlot ^ 1) + 1) * 50 ? 1
                : -unitId > (canvas.playerSlot ^ 1) * 50 && -unitId <= ((canvas.playerSlot ^ 1) + 1) * 50 ? 2
                : unitId >= 1001 + (canvas.playerSlot ^ 1) * 100 && unitId < 1001 + ((canvas.playerSlot ^ 1) + 1) * 100 ? 3 : 0;
        int listIndex = 0;
        if (canvas.pendingEvent < 0) {
            syncBuffer[0] = 0;
            syncBuffer[1] = 0;
            syncLength = 2;
        }
        for (int i = 0; i < selections[0][50]; i++) {
            // Units flagged 0x20 by case 2 of applyMode are skipped and get no target or sync
            // record.
            if ((units[2929 + selections[0][i]] & 0x60) == 0) {
                units[1717 + selections[0][i]] = (byte) (targetKind == 2
                        ? unitStats[3][units[2323 + selections[0][i]]] > 1 ? (int) units[5252 - unitId]
                        : Board.clamp((int) units[0 + selections[0][i]], (int) units[6363 - unitId],
                        units[6363 - unitId] + canvas.areaSizes[18][units[5656 - unitId]] - 1) : (int) tileX);
                units[1818 + selections[0][i]] = (byte) (targetKind == 2
                        ? unitStats[3][units[2323 + selections[0][i]]] > 1 ? (int) units[5353 - unitId]
                        : Board.clamp((int) units[101 + selections[0][i]], (int) units[6464 - unitId],
                        units[6464 - unitId] + canvas.areaSizes[19][units[5656 - unitId]] - 1) : (int) tileY);
                units[1111 + selections[0][i]] = 0;
                units[4545 + selections[0][i]] = 0;
                short mark;
                if (canvas.linkMode < 2) {
                    // The visibility masks hold 32 columns per int. Word tileX >> 5 and bit tileX
                    // & 31 give the tile, so tileX 37 is word 1, bit 5.
                    mark = targetKind > 0 && unitStats[3][units[2323 + selections[0][i]]] > 0
                            && ((canvas.visibilityMasks[canvas.playerSlot][1][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0
                            || (canvas.visibilityMasks[canvas.playerSlot][0][tileX >> 5][tileY] >> (tileX & 0x1f) & 1) != 0 && targetKind >= 2)
                            ? targetKind <= 2 ? unitId : (short) 126 : (short) 0;
                } else if (canvas.linkMode == 2) {
                    mark = targetKind > 0 && unitStats[3][units[2323 + selections[0][i]]] > 0
                            && (((int[]) null)[tileY] >> (tileX & 0x1f) & 1) != 0
                            ? targetKind <= 2 ? unitId : (short) 126 : (short) 0;
                } else {
                    mark = targetKind > 0 && unitStats[3][units[2323 + selections[0][i]]] > 0
                            ? targetKind <= 2 ? unitId : (short) 126 : (short) 0;
                }
                units[1919 + selections[0][i]] = (byte) mark;
                units[3131 + selections[0][i]] = targetKind == 3 ? (byte) 0
                        : targetKind == 1 ? units[3030 + unitId] : units[5858 - unitId];
                units[707 + selections[0][i]] = units[404 + selections[0][i]];
                units[1515 + selections[0][i]] = 1;
                // This clears the 0x40 flag that case 1 of applyMode sets.
                units[2828 + selections[0][i]] &= 0xbf;
                if (canvas.pendingEvent < 0) {
                    // Each record is six bytes: unit index, x, y, mark, the value from 3131 and
                    // the value from 707. syncBuffer[1] counts the records behind the two-byte
                    // header, which has type 0.
                    syncBuffer[syncLength] = selections[0][i];
                    syncBuffer[syncLength + 1] = units[1717 + selections[0][i]];
                    syncBuffer[syncLength + 2] = units[1818 + selections[0][i]];
                    syncBuffer[syncLength + 3] = units[1919 + selections[0][i]];
                    syncBuffer[syncLength + 4] = units[3131 + selections[0][i]];
                    syncBuffer[syncLength + 5] = units[707 + selections[0][i]];
                    syncBuffer[1]++;
                    syncLength += 6;
                }
                // The effect is overwritten for each laid-out unit with the same tile and sprite,
                // so a single effect remains.
                int sprite = targetKind > 0 ? 248 : 246;
                effectSprite = (short) sprite;
                effectX = tileX;
                effectY = tileY;
                effectFrame = 0;
            }
        }
        canvas.keyActionPending = 0;
    }

    private void applyMode() {
        switch (selection) {
            case 0:
                canvas.trace = 106971;
                selectGroup(0);
                selectedX = cursorX;
                selectedY = cursorY;
                finishMove();
                break;
            case 1:
                canvas.trace = 106972;
                if (canvas.pendingEvent < 0) {
                    // This is a type 1 sync record: a header byte, a count, then one byte per unit
                    // index. Case 2 uses the same layout with type 2.
                    syncBuffer[0] = 1;
                    syncBuffer[1] = 0;
                    syncLength = 2;
                }
                canvas.trace = 106973;
                for (int i = 0; i < selections[0][50]; i++) {
                    units[2828 + selections[0][i]] |= 0x40;
                    if (canvas.pendingEvent < 0) {
                        syncBuffer[syncLength] = selections[0][i];
                        syncBuffer[1]++;
                        syncLength++;
                    }
                }
                break;
            case 2:
                canvas.trace = 106974;
                if (canvas.pendingEvent < 0) {
                    syncBuffer[0] = 2;
                    syncBuffer[1] = 0;
                    syncLength = 2;
                }
                canvas.trace = 106975;
                for (int i = 0; i < selections[0][50]; i++) {
                    // This pairs with the upgradeMode scan in updateSelection. Mode 0 flags units
                    // whose table entry exceeds their type, and mode 1 flags those whose entry is
                    // lower. A negative entry is never flagged.
                    if ((units[2929 + selections[0][i]] & 0x60) == 0 && data[offsets[52] + units[2323 + selections[0][i]]] >= 0 && (upgradeMode == 0
                            && data[offsets[52] + units[2323 + selections[0][i]]] > units[2323 + selections[0][i]]
                            || upgradeMode == 1 && data[offsets[52] + units[2323 + selections[0][i]]] < units[2323 + selections[0][i]])) {
                        units[2929 + selections[0][i]] |= 0x20;
                        if (canvas.pendingEvent < 0) {
                            syncBuffer[syncLength] = selections[0][i];
                            syncBuffer[1]++;
                            syncLength++;
                        }
                    }
                }
                break;
            default:
                break;
        }
        canvas.lastKeyCode = -1;
    }

    final int findFreeSlot(int start, int step) {
        // The search excludes start itself. Player 0 covers slots 0..23 and any other player
        // 24..47; a negative step searches downward. From start 23 with step 1, player 0 gets -1.
        for (int slot = start + step; slot >= (canvas.playerSlot == 0 ? 0 : 24) && slot < (canvas.playerSlot == 0 ? 24 : 48); slot += step) {
            // 1L keeps slots 32..47 inside the long mask; an int shift would wrap.
            if ((board.occupiedMask & 1L << slot) == 0L) {
                return slot;
            }
        }
        return -1;
    }
}
