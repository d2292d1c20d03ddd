import javax.microedition.lcdui.CommandListener;

/**
 * Turn input for one screen. The key in gameState.lastKeyCode drives currentState: modes 135, 136
 * and 137, prompt 139 (which returns to pendingTarget), 145, and -1 for none.
 */
public final class GameScreen implements CommandListener {
    private int maxLevel;
    int stage;
    private int hold;
    private int cursorAnchor;
    int phase;
    int cameraY2;
    private boolean hasPending;
    private boolean finished;
    int counter;
    private String[] itemNames = new String[100];
    byte menuState;
    int lastLevel;
    int nextScreen;
    private int flagQ;
    private int flagR;
    String statusText;
    byte code;
    byte cursorX;
    byte cursorY;
    short cursorOffset;
    private short effectSprite;
    byte bombCount;
    private byte idleTimer;
    private boolean animating;
    short currentState;
    short pendingTarget;
    int actionDuration;
    private byte stateCounter;
    boolean actionPending;
    private short actionId;
    private short animDelay;
    byte[] commandIds = new byte[16];
    byte[] columnHeights = new byte[6];
    private int activeColumn;
    int cooldown;
    private int columnCount;
    int cursor2;
    private int animStepB;
    int cursorPos2;
    private int animStepA;
    private int pendingAnchorY;
    byte[] itemCounts = new byte[5];
    int action;
    boolean dirty;
    int actionTarget;
    byte[] codes = new byte[2];
    int offsetX3;
    private int cellWidthPx;
    private int cellHeightPx;
    private int baseX2;
    private int baseY3;
    private int cameraX;
    private int cameraY;
    private int extra;
    private boolean cursorMoved;
    byte difficulty2;
    byte[] saveBuffer;
    private int bufferOffset;
    String label;
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    byte[] byteTable;
    short[] offsetTable;
    private short[] constTable;
    private short[] indexTable;
    private byte[] cells2;

    /**
     * Applies the selection of mode 135 or 137 to the board and the save buffer. Returns true when
     * the mode must stay open.
     */
    private boolean placeMarkers() {
        if (currentState == 135) {
            gameState.stage = 106984;
            // Save records are written only while no event is pending. Record 3 starts with kind,
            // owner and pair count.
            if (gameState.pendingEvent < 0) {
                saveBuffer[0] = 3;
                saveBuffer[1] = (byte) -cursorOffset;
                saveBuffer[2] = 0;
                bufferOffset = 3;
            }
            // Clear the slots previously taken by this owner
            if (cells2[6767 - cursorOffset] >= 0) {
                // An owner's slots form one contiguous run starting at the index kept in cells2,
                // so clearing stops at the first slot with another owner or at index 60.
                for (int i = cells2[6767 - cursorOffset]; i < 60 && board.owners[i] == -cursorOffset; i++) {
                    board.owners[i] = 0;
                }
                cells2[6767 - cursorOffset] = -1;
            }
            int selected = 0;
            for (int i = 0; i < columnCount; i++) {
                if (itemCounts[i] > 0) {
                    selected++;
                    if (gameState.pendingEvent < 0) {
                        saveBuffer[bufferOffset] = (byte) i;
                        saveBuffer[bufferOffset + 1] = itemCounts[i];
                        // saveBuffer[2] counts the (type, count) pairs after the 3-byte header, so
                        // the record is 3 + 2 × pairs bytes long; two types give 7 bytes.
                        saveBuffer[2]++;
                        bufferOffset += 2;
                    }
                }
            }
            gameState.stage = 106985;
            if (selected > 0) {
                byte slot;
                // One slot per item type with a nonzero count, in type order. If allocation
                // returns a negative value, the owner is left without a slot run, because the old
                // run was already cleared above.
                if ((slot = board.allocateSlots(selected)) >= 0) {
                    int offset = 0;
                    for (byte type = 0; type < columnCount; type++) {
                        if (itemCounts[type] > 0) {
                            // Owners are stored as -cursorOffset, so a cursorOffset of -3 marks
                            // slots for owner 3 and keeps that owner's first slot in cells2[6770].
                            board.owners[slot + offset] = (byte) -cursorOffset;
                            board.types[slot + offset] = type;
                            board.counts[slot + offset] = itemCounts[type];
                            offset++;
                        }
                    }
                    cells2[6767 - cursorOffset] = slot;
                }
            } else if (cells2[6868 - cursorOffset] >= 0) {
                gameState.stage = 106986;
                byte slot;
                if ((slot = board.allocateSlots(1)) >= 0) {
                    board.owners[slot] = (byte) -cursorOffset;
                    board.types[slot] = cells2[6868 - cursorOffset];
                    board.counts[slot] = (byte) 0;
                    cells2[6767 - cursorOffset] = slot;
                }
            }
        }
        if (currentState == 137) {
            gameState.stage = 106987;
            // cooldown selects a bit in 64-bit masks, so it must stay within 0..63. The pick is
            // refused if that bit is already filled or is not set in blockedMask.
            if ((board.filledMask & (1L << cooldown)) != 0L || (board.blockedMask & (1L << cooldown)) == 0L) {
                return true;
            }
            // The cost is read from constTable at indexTable[7] + cooldown and paid from status
            // value 4. Returning true here leaves the masks, cells2 and the save buffer unchanged.
            if (gameState.statusValues[gameState.playerSlot][4] < constTable[indexTable[7] + cooldown]) {
                commandIds[5] = 0;
                return true;
            }
            cells2[6868 - cursorOffset] = (byte) cooldown;
            // Once a type is stored at 6868 - cursorOffset, keys 4 and 6 in this mode no longer
            // move the column.
            cells2[6767 - cursorOffset] = 100;
            cells2[6565 - cursorOffset] = 0;
            board.filledMask |= (1L << cooldown);
            gameState.statusValues[gameState.playerSlot][4] -= constTable[indexTable[7] + cooldown];
            if (gameState.pendingEvent < 0) {
                saveBuffer[0] = 5;
                saveBuffer[1] = (byte) -cursorOffset;
                saveBuffer[2] = (byte) cooldown;
                bufferOffset = 3;
            }
        }
        return false;
    }

    private void updateTurnState() {
        gameState.stage = 106900;
        // Input is not handled in these modes
        if (gameState.difficulty >= 1 && gameState.difficulty <= 2) {
            return;
        }
        switch (gameState.lastKeyCode) {
            case -1:
                return;
            case 0:
                gameState.stage = 106940;
                if (currentState == 135 || currentState == 136 || currentState == 137) {
                    actionTarget = -1;
                    // Two-level lookup: activeColumn and its height pick a row offset, and
                    // cooldown indexes within that row. The entry is then moved into the range of
                    // the current mode's action targets.
                    byte entry = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cooldown];
                    switch (currentState) {
                        case 135:
                            actionTarget = 154 + entry;
                            break;
                        case 136:
                            actionTarget = 134 + entry;
                            break;
                        case 137:
                            actionTarget = 168 + cooldown;
                            break;
                        default:
                            break;
                    }
                    action = -1;
                    if (actionTarget >= 0) {
                        actionPending = true;
                        pendingTarget = currentState;
                        currentState = 139;
                        cursorPos2 = -1;
                        pendingAnchorY = -1;
                        dirty = true;
                    }
                }
                gameState.lastKeyCode = -1;
                return;
            case 1:
                gameState.stage = 106910;
                if (currentState == 135) {
                    animDelay = cursorOffset;
                    gameState.lastKeyCode = -1;
                    if (gameState.soundEnabled) {
                        actionId = 271;
                        stateCounter = 0;
                    }
                    currentState = -1;
                    return;
                } else if (currentState != 145) {
                    gameState.lastKeyCode = -1;
                    return;
                }
            case 3:
                gameState.stage = 106920;
                if (currentState == 135 || currentState == 136 || currentState == 137) {
                    actionPending = true;
                    action = -1;
                    pendingTarget = currentState;
                    currentState = 139;
                    actionTarget = 85;
                    cursorPos2 = -1;
                    pendingAnchorY = -1;
                    finished = true;
                    dirty = true;
                    gameState.lastKeyCode = -1;
                    return;
                } else {
                    gameState.stage = 106930;
                    if (currentState == 145) {
                        // The table at offsetTable[67] maps the key code to a 1-based column, and
                        // values above columnCount are ignored. With columnCount 4, a mapped 3
                        // sets cooldown to 2.
                        if (byteTable[offsetTable[67] + gameState.lastKeyCode] <= columnCount) {
                            cooldown = byteTable[offsetTable[67] + gameState.lastKeyCode] - 1;
                            applyMode();
                            currentState = -1;
                        }
                    }
                    gameState.lastKeyCode = -1;
                    return;
                }
            case 2:
                gameState.stage = 106960;
                if (!hud.frozen) {
                    hud.ticks--;
                }
                if (currentState == 135) {
                    // Counts rise up to a per-phase cap read at offsetTable[132]. Key 8 lowers
                    // them but never below 0.
                    if (itemCounts[cooldown] < byteTable[offsetTable[132] + phase]) {
                        itemCounts[cooldown]++;
                    }
                }
                // Keys 2, 4, 6 and 8 leave lastKeyCode set and clear only their own commandIds
                // entry.
                commandIds[12] = (byte) 0;
                return;
            case 4:
                gameState.stage = 106950;
                if (currentState == 137) {
                    if (cells2[6868 - cursorOffset] < 0 && findFreeSlot(cooldown, -1) >= 0) {
                        cooldown = findFreeSlot(cooldown, -1);
                        dirty = true;
                    }
                } else if (!finished && cooldown > 0) {
                    cooldown--;
                }
                commandIds[10] = (byte) 0;
                return;
            case 5:
                gameState.stage = 106970;
                // Keys 5 and 10 break out of the switch into the confirm path below. Key 5 is
                // ignored once finished is set.
                if (!finished) {
                    if (currentState == 145) {
                        applyMode();
                    }
                    break;
                } else {
                    return;
                }
            case 6:
                if (currentState == 137) {
                    if (cells2[6868 - cursorOffset] < 0 && findFreeSlot(cooldown, 1) >= 0) {
                        cooldown = findFreeSlot(cooldown, 1);
                        dirty = true;
                    }
                } else if (!finished && cooldown < columnCount - 1) {
                    cooldown++;
                }
                commandIds[11] = (byte) 0;
                return;
            case 7:
            case 9:
                gameState.stage = 106930;
                if (currentState == 145) {
                    if (byteTable[offsetTable[67] + gameState.lastKeyCode] <= columnCount) {
                        cooldown = byteTable[offsetTable[67] + gameState.lastKeyCode] - 1;
                        applyMode();
                        currentState = -1;
                    }
                }
                gameState.lastKeyCode = -1;
                return;
            case 8:
                if (!hud.locked) {
                    hud.ticks++;
                }
                if (currentState == 135 && itemCounts[cooldown] > 0) {
                    itemCounts[cooldown]--;
                }
                commandIds[13] = (byte) 0;
                return;
            case 10:
                break;
            // Key 11 runs the same exit steps as the end of the confirm path.
            case 11:
                gameState.stage = 106990;
                hasPending = false;
                gameState.stage = 106991;
                if (currentState == 137 && cells2[6868 - cursorOffset] < 0) {
                    cells2[6565 - cursorOffset] = (byte) cooldown;
                }
                if (pendingTarget >= 0) {
                    gameState.stage = 106992;
                    if (currentState == 139 && pendingTarget == 135 && !finished) {
                        cooldown = 0;
                    }
                    currentState = pendingTarget;
                    pendingTarget = -1;
                    dirty = true;
                    finished = false;
                    gameState.lastKeyCode = -1;
                    return;
                } else {
                    if (currentState != 145) {
                        gameState.stage = 106993;
                        if (gameState.soundEnabled) {
                            actionId = 271;
                            stateCounter = 0;
                        }
                        finished = false;
                    }
                    currentState = -1;
                    gameState.lastKeyCode = -1;
                    return;
                }
            default:
                return;
        }
        // hasPending is set only by the mode-136 prompt below, so a confirm while it is set ends
        // the turn through event 34.
        gameState.stage = 106980;
        if (hasPending) {
            gameState.stage = 106981;
            hasPending = false;
            animStepA = -12;
            animStepB = -12;
            action = -12;
            gameState.nextScreen = 0;
            menuState = 3;
            lastLevel = phase;
            triggerEvent(34, true);
            code = 4;
            gameState.lastKeyCode = -1;
            return;
        }
        if (finished) {
            gameState.stage = 106982;
            // The unit id is read unsigned, 0..255, from cells2 at 5454 - cursorOffset.
            board.placeUnit((byte) -cursorOffset, cells2[5454 - cursorOffset] & 0xff);
            pendingTarget = -1;
            if (gameState.pendingEvent < 0) {
                saveBuffer[0] = 7;
                saveBuffer[1] = (byte) (-cursorOffset);
                bufferOffset = 2;
            }
        }
        if (currentState == 136) {
            gameState.stage = 106983;
            idleTimer = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cooldown];
            bombCount = board.unitTypes[idleTimer];
            // Types below 15 are diverted to the prompt in state 139 when status value 1 reaches
            // the per-phase threshold. Failing that, they are diverted when it reaches 50. Only
            // the first prompt sets hasPending.
            if (bombCount < 15) {
                if (gameState.statusValues[gameState.playerSlot][1] >= byteTable[offsetTable[133] + phase]) {
                    // (byte) 255 stores -1.
                    bombCount = (byte) 255;
                    actionPending = true;
                    action = -1;
                    currentState = 139;
                    actionTarget = 30;
                    cursorPos2 = 136;
                    pendingAnchorY = 136;
                    hasPending = true;
                    dirty = true;
                    return;
                }
            }
            if (bombCount < 15 && gameState.statusValues[gameState.playerSlot][1] >= 50) {
                bombCount = (byte) 255;
                actionPending = true;
                action = -1;
                currentState = 139;
                actionTarget = 37;
                dirty = true;
                return;
            } else {
                cells2[6868 - cursorOffset] = (byte) cooldown;
                animating = true;
                // Keeps the unit's footprint inside the 6-column view with a one-cell margin.
                // Width comes from byteTable[18], and types 121 and up count as one cell. With
                // viewX 10 and width 2, cursor x is held to 11..13.
                cursorX = (byte) Board.clamp(cursorX, board.viewX + 1, board.viewX + 6 - (bombCount >= 121 ? 1 : gameState.byteTable[18][bombCount]) - 1);
                cursorY = (byte) Board.clamp(cursorY, board.viewY + 1, (board.viewY + board.viewHeight) - (bombCount >= 121 ? 1 : gameState.byteTable[19][bombCount]) - 1);
            }
        }
        // A true result keeps the current mode and leaves lastKeyCode as it is.
        if (placeMarkers()) {
            return;
        }
        gameState.stage = 106990;
        hasPending = false;
        gameState.stage = 106991;
        // In mode 137 with no type chosen, the highlighted column is remembered at 6565 -
        // cursorOffset.
        if (currentState == 137 && cells2[6868 - cursorOffset] < 0) {
            cells2[6565 - cursorOffset] = (byte) cooldown;
        }
        if (pendingTarget >= 0) {
            gameState.stage = 106992;
            // Returning from the prompt to mode 135 without finishing restarts the column at 0.
            if (currentState == 139 && pendingTarget == 135 && !finished) {
                cooldown = 0;
            }
            currentState = pendingTarget;
            pendingTarget = -1;
            dirty = true;
            finished = false;
            gameState.lastKeyCode = -1;
            return;
        }
        // Leaving any mode other than 145 sets actionId 271 when sound is enabled.
        if (currentState != 145) {
            gameState.stage = 106993;
            if (gameState.soundEnabled) {
                actionId = 271;
                stateCounter = 0;
            }
            finished = false;
        }
        currentState = -1;
        gameState.lastKeyCode = -1;
    }

    /**
     * Enters the saved pendingTarget mode and clears it. Mode 139 re-arms the action with
     * actionDuration, and modes 139 and 137 request a redraw.
     */
    private void commitPendingState() {
        currentState = pendingTarget;
        pendingTarget = -1;
        // cursorOffset and cooldown are taken from animStepB and cursorPos2.
        cursorOffset = (short) animStepB;
        cooldown = cursorPos2;
        if (currentState == 139) {
            actionPending = true;
            actionTarget = actionDuration;
        }
        if (currentState == 139 || currentState == 137) {
            dirty = true;
        }
    }

    private void moveCursor() {
        switch (gameState.lastKeyCode) {
            case -1:
                return;
            case 1:
            case 3:
                gameState.stage = 109100;
                // Keys 1 and 3 set extra to 1 and 2. extra divides the cell sizes used by keys 6
                // and 8, so it must be nonzero before those keys arrive.
                extra = (gameState.lastKeyCode + 1) / 2;
                code = (byte) 4;
                gameState.lastKeyCode = -1;
                return;
            case 2:
                gameState.stage = 109400;
                if (cameraY > 0) {
                    // The cursor steps 1 cell at difficulty 0 and 2 otherwise. It never goes below
                    // 0 or past the last row or column of the board.
                    cameraY = Math.max(cameraY - (gameState.difficulty == 0 ? 1 : 2), 0);
                    // When the cursor comes within 5 cells of the window edge, baseX2 or baseY3
                    // moves by 20 and code gives the direction: 0 left, 1 right, 2 up, 3 down.
                    if (baseY3 > 0 && cameraY - baseY3 < 5) {
                        baseY3 -= 20;
                        code = (byte) 2;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                gameState.stage = 109200;
                if (cameraX > 0) {
                    cameraX = Math.max(cameraX - (gameState.difficulty == 0 ? 1 : 2), 0);
                    if (baseX2 > 0 && cameraX - baseX2 < 5) {
                        baseX2 -= 20;
                        code = (byte) 0;
                        return;
                    }
                    return;
                }
                return;
            case 5:
            case 10:
                {
                    gameState.stage = 109600;
                    cursorX = (byte) cameraX;
                    cursorY = (byte) cameraY;
                    byte oldViewX = board.viewX;
                    byte oldViewY = board.viewY;
                    // Centres a 6-column view on the cursor, clamped to the board; board width 20
                    // and cursor x 18 give viewX 12. shiftView takes the difference from the old
                    // view, so the old values must be read first.
                    board.viewX = (byte) Board.clamp(cursorX - 3, 0, board.width - 6);
                    board.viewY = (byte) Board.clamp(cursorY - board.viewHeight / 2, 0, board.height - board.viewHeight);
                    shiftView(board.viewX - oldViewX, board.viewY - oldViewY);
                    refreshView();
                    gameState.stage = 109610;
                    if (bombCount >= 0) {
                        checkPlacement();
                    }
                }
                // falls through to close the cursor view
            case 11:
                gameState.stage = 109700;
                code = (byte) 4;
                gameState.nextScreen = 1;
                cursorMoved = true;
                gameState.lastKeyCode = -1;
                return;
            case 6:
                gameState.stage = 109300;
                if (cameraX < board.width - 1) {
                    cameraX = Math.min(cameraX + (gameState.difficulty == 0 ? 1 : 2), board.width - 1);
                    if (baseX2 < board.width - (cellWidthPx / extra) && (baseX2 + (cellWidthPx / extra)) - cameraX < 5) {
                        baseX2 += 20;
                        code = (byte) 1;
                        return;
                    }
                    return;
                }
                return;
            case 8:
                gameState.stage = 109500;
                if (cameraY < board.height - 1) {
                    cameraY = Math.min(cameraY + (gameState.difficulty == 0 ? 1 : 2), board.height - 1);
                    if (baseY3 < board.height - (cellHeightPx / extra) && (baseY3 + (cellHeightPx / extra)) - cameraY < 5) {
                        baseY3 += 20;
                        code = (byte) 3;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

}
