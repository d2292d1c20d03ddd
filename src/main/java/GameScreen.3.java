import javax.microedition.lcdui.CommandListener;

public final class GameScreen implements CommandListener {

    String[] entries;
    private int min;
    private int current;
    private int max;
    int stage;
    private int profit;
    private int moveIdx;
    private int updateHighScore;
    private int ragePct;
    int id;
    private int cost;
    int mode;
    int slot;
    int rare;
    int iron;
    private int lastStage;
    byte cursorKind;
    int lastLevel;
    int nextScreen;
    private byte keyTable[] = {0, 2, 3, 4, 1};
    byte code;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    private byte targetY;
    private byte hoverFrame;
    short cursorOffset;
    private short lastTarget;
    private short actionId;
    private short hoverSprite;
    private byte skillCooldown;
    private byte overlayFrame;
    byte pendingEffect;
    private byte skillLevel;
    private boolean toggled;
    private short overlayAnim;
    short skillPending;
    short preselectedRow;
    int savedMessage;
    private byte actionFrame;
    private short actionLength;
    private short moveDelay;
    byte actionCooldown[] = new byte[16];
    int cursor;
    private int columnCount;
    private int costA;
    private int costB;
    private int costC;
    int selection;
    private int effectSpriteId;
    int specialTarget;
    private int selectedSequence;
    private int targetIndex;
    int action;
    private boolean keyPending;
    boolean needsRepaint;
    int messageIndex;
    byte showModal;
    int textPos;
    byte flashTicks;
    byte variable[] = new byte[2];
    byte targetType;
    private byte subFrame;
    private byte animFrame;
    byte iconAction;
    byte symbol;
    byte key;
    String label;
    private String caption;
    private String skills[][] = new String[3][50];
    GameCanvas gameState;
    Board board;
    byte wordSymbolIndices[];
    short tableOffsets[];
    private byte unitData[];
    private byte attrs[][];
    private short unitGrid[][];


    /**
     * Per-frame update: timers, end-of-round handling and the phase-specific logic
     * selected by the game phase (0, 1 or 2).
     */
    final void update() {
        // Runs every 150 frames during phase 1
        if (gameState.gamePhase == 1 && gameState.score % 150 == 5) {
            // This save never lands on the same tick as the one at score % 300 == 0, because
            // multiples of 300 always leave remainder 0 mod 150, never 5.
            writeSaveBlock();
        }
        gameState.stage = 101000;

        // After 2500 ticks on stage 1, leave phase 1 and open screen 29
        if (id == 0 && stage == 1 && gameState.score >= 2500 && gameState.gamePhase == 1) {
            gameState.gamePhase = 0;
            action = 0;
            beginAction(29, true);
            selectedSequence = -7;
            effectSpriteId = 0;
            targetIndex = -1;
            specialTarget = 0;
            messageIndex = 52;
            code = 4;
            // Clearing the key keeps it from being handled again by the next screen.
            gameState.lastKeyCode = -1;
            // Returning here also skips cooldowns, phase logic and key-hold counting for this
            // frame.
            return; // Skip rest of update this frame
        }

        // === ACTION ANIMATION STATE UPDATING ===
        gameState.stage = 102000;

        // Count down any active debounce timer
        if (gameState.keyActionPending > 0 && gameState.keyActionPending < 4) {
            gameState.keyActionPending--;
        }

        // Animate current action sequence if one is active
        if (actionLength >= 0) {
            actionFrame++;
            // Check if action animation has completed its duration
            if (actionFrame > gameState.textOffsets[6][actionLength] - gameState.textOffsets[5][actionLength]) {
                // Finishing animation 271 in phase 0 is what moves play into phase 1.
                if (gameState.gamePhase == 0 && actionLength == 271) {
                    gameState.gamePhase = 1;
                    code = 4;
                    // Commit any pending state changes
                    if (preselectedRow >= 0) {
                        if (gameState.soundEnabled) {
                            actionLength = 270;
                            actionFrame = 0;
                        }
                        commitPendingState();
                    }
                }
                actionLength = -1; // Stop animating this action
            }
        }

        // Every 300 ticks during phase 1
        if (mode != 2 && gameState.gamePhase == 1 && gameState.score % 300 == 0) {
            updateHighScore = gameState.score;
            saveSessionStore();
        }

        // === ROUND COMPLETION ===
        gameState.stage = 103000;

        // && binds tighter than ||, so phase 2 completes only while pendingEvent is negative.
        if (board.state != 0 && (gameState.gamePhase == 1 || gameState.pendingEvent < 0 && gameState.gamePhase == 2)) {
            board.stateTicks++;

            // Results wait 50 ticks after board.state becomes nonzero.
            if (board.stateTicks >= 50) {
                if (board.state == 1) {
                    // Calculate score
                    gameState.statusValues[gameState.playerSlot][9] += gameState.statusValues[gameState.playerSlot][6] * 10 - gameState.statusValues[gameState.playerSlot][8] * 5;
                    // rare > 0 bounds the score by iron * 100 instead of 100000.
                    int k0 = Board.clamp(gameState.statusValues[gameState.playerSlot][9], 0, rare > 0 ? iron * 100 : 100000);
                    // The bonus shrinks by 1 per 20 ticks and is floored at 0; rare = 2 at score
                    // 4000 gives 1000 - 200 = 800.
                    int k1 = Math.max(rare * 500 - gameState.score / 20, 0);
                    if (mode != 2 && ragePct > 0) {
                        // Each ragePct point cuts the bonus by 10% with truncation, so 800 becomes
                        // 720 and then 648.
                        for (int y0 = 0; y0 < ragePct; y0++) {
                            k1 = k1 * 9 / 10;
                        }
                    }
                    if (rare > 0) {
                        // With rare > 0, the bonus k1 is raised by the clamped score's share of
                        // iron * 100. For example, k1 = 800, k0 = 5000 and iron = 100 give 800 +
                        // 5000 * 400 / 10000 = 1000, which slot 0 halves to 500. This needs iron
                        // != 0 and slot != 2, and the short cast wraps results above 32767.
                        gameState.statusValues[gameState.playerSlot][9] = (short) ((k1 + k0 * (k1 / 2) / (iron * 100)) / (2 - slot));
                    } else {
                        gameState.statusValues[gameState.playerSlot][9] = (short) (k0 / (2 - slot));
                    }

                    if (mode == 0) {
                        gameState.statusValues[0][10] += gameState.statusValues[gameState.playerSlot][9];
                    } else if (mode == 1) {
                        if (stage > 6) {
                            lastStage = stage;
                            experience();
                        }
                    }
                    updateHighScore = 0;
                    ragePct = 0;
                    saveSessionStore();
                }

                // Advance stage progress
                if (board.state == 1 && mode == 0) {
                    // Stages 1 to 5 advance by one; after that, stage becomes -1.
                    if (stage < 6) {
                        stage++;
                        current = stage;
                        max = Math.max(current, max);
                    } else {
                        stage = -1;
                        min = stage;
                        current = stage;
                    }
                    experience();
                }

                // The subtraction above can drive totals negative, so both slots are floored at 0.
                if (gameState.statusValues[0][9] < 0) {
                    gameState.statusValues[0][9] = 0;
                }
                if (gameState.statusValues[1][9] < 0) {
                    gameState.statusValues[1][9] = 0;

                }
                gameState.gamePhase = 0;
                code = 4;
                action = -1;

                // Transition to the next screen
                if (symbol >= 0 && board.state == 1) {
                    beginAction(18, true);
                    subFrame = 0;
                    animFrame = 1;
                    targetType = symbol;
                    // & 0xff reads the table byte as 0..255.
                    messageIndex = wordSymbolIndices[tableOffsets[157] + symbol] & 0xff;
                    symbol = -1;
                } else {
                    // board.state 1 opens screen 25, state 2 opens 26, and so on.
                    beginAction(25 + board.state - 1, true);
                }
                if (gameState.soundEnabled) {
                    actionLength = 270;
                    actionFrame = 0;
                }
                needsRepaint = true;
            }
        }

        // === COOLDOWN TIMERS ===
        for (int i = 10; i < actionCooldown.length; i++) {
            if (actionCooldown[i] >= 0) {
                actionCooldown[i]++;
                // A cooldown counts up from 0 to its table limit and then returns to -1, which
                // means idle. Slots 10 to 15 tick in every phase, while slots 0 to 9 tick only in
                // updateMovement.
                if (actionCooldown[i] >= wordSymbolIndices[tableOffsets[126] + i]) {
                    actionCooldown[i] = -1;
                }
            }
        }

        // === PHASE-SPECIFIC UPDATES ===
        switch (gameState.gamePhase) {


            case 0:
                gameState.stage = 107000;
                if (animFrame != 0) {
                    tickFade();
                }

                // === MENU INPUT HANDLING ===
                gameState.stage = 108000;
                if (action == 46 || action == 84 || action == 87) {
                    handleText();
                } else if (action == 62) {
                    gameState.stage = 108100;
                    switch (gameState.lastKeyCode) {
                        case 6:           // Next entry

                            keyPending = true;
                            // Adding columnCount before the modulo keeps the operand non-negative,
                            // since Java's % keeps the dividend's sign. With 5 columns, cursor 4
                            // wraps to 0. columnCount must be positive.
                            cursor = (cursor + columnCount + 1) % columnCount;
                            gameState.lastKeyCode = -1;
                            break;

                        case 4:           // Previous entry

                            keyPending = true;
                            // With 5 columns, cursor 0 gives (0 + 5 - 1) % 5 = 4; a plain -1 % 5
                            // would give -1.
                            cursor = (cursor + columnCount - 1) % columnCount;
                            gameState.lastKeyCode = -1;
                            break;

                        case 10:
                        case 5:

                            cursorKind = 3;
                            lastLevel = 4;
                            nextScreen = cursor;
                            selectedSequence = 62;
                            effectSpriteId = 62;
                            specialTarget = targetIndex = cursor;
                            beginAction(34, true);
                            gameState.lastKeyCode = -1;
                            break;

                        case 11:

                            beginAction(0, false);
                            gameState.lastKeyCode = -1;
                            break;
                    }
                } else {
                    gameState.stage = 108200;
                    handleDirection();
                }
                break;
            case 1:

                gameState.stage = 104000;
                updateMovement();

                gameState.stage = 105000;
                if (targetType >= 0) {
                    // The pending skill moves into preselectedRow, and with sound on animation 271
                    // starts, so the phase-0 switch below waits until it ends.
                    if (actionLength < 0 && skillPending >= 0) {
                        preselectedRow = skillPending;
                        selectedSequence = effectSpriteId = cursorOffset;
                        targetIndex = specialTarget = cursor;
                        savedMessage = messageIndex;
                        if (gameState.soundEnabled) {
                            actionLength = 271;
                            actionFrame = 0;
                        }
                        skillPending = -1;
                    }
                    // Only transition to phase 0 when no pending sequence
                    gameState.stage = 105100;
                    if (actionLength < 0 && skillPending < 0) {
                        gameState.gamePhase = 0;
                        action = -1;
                        // Values below 50 index the message-group table; larger ones open screen
                        // 17 instead.
                        if (targetType < 50) {
                            beginAction(18, true);
                            subFrame = 0;
                            animFrame = 1;
                            messageIndex = wordSymbolIndices[tableOffsets[157] + targetType] & 0xff;
                        } else {
                            beginAction(17, true);
                        }

                        if (gameState.soundEnabled) {
                            actionLength = 270;
                            actionFrame = 0;
                        }
                        needsRepaint = true;
                    }
                    gameState.lastKeyCode = -1;
                } else if (actionLength < 0) {
                    gameState.stage = 106000;
                    // -1 means no skill is pending.
                    if (skillPending == -1) {
                        processState();
                    } else {
                        moveCursor();
                    }
                }
                break;
            case 2:
                gameState.stage = 109000;
                updateTurnState();
                break;
        }

        // === GLOBAL KEY HOLD ===
        if (gameState.lastKeyCode != -1) {
            // A released key is cleared only after this frame has handled it.
            gameState.holdTicks++;
            if (gameState.keyWasReleased) {
                gameState.lastKeyCode = -1;
            }
        }
    }

    /**
     * Phase 1 update: advances overlay, flash, cooldown and hover animations and
     * picks the unit under or next to the cursor.
     */
    private void updateMovement() {
        if (overlayAnim >= 0) {
            overlayFrame++;
            if (overlayFrame > gameState.textOffsets[6][overlayAnim] - gameState.textOffsets[5][overlayAnim]) {
                overlayAnim = -1;
            }
        }

        if (flashTicks >= 0) {
            flashTicks++;
            if (flashTicks >= 5) {
                flashTicks = -1;
            }
        }

        for (int i = 0; i < 10; i++) {
            if (actionCooldown[i] >= 0) {
                actionCooldown[i]++;
                if (actionCooldown[i] >= wordSymbolIndices[tableOffsets[126] + i]) {
                    actionCooldown[i] = -1;
                }
            }
        }

        gameState.stage = 104100;

        if (hoverFrame >= 0 && hoverSprite >= 0) {
            hoverFrame++;
            if (hoverFrame > gameState.textOffsets[6][hoverSprite] - gameState.textOffsets[5][hoverSprite]) {
                hoverFrame = -1;
                // After the hover animation ends, a positive target steps the sprite back by 4,
                // e.g. 257 becomes 253. Otherwise it becomes 1995 after 261 and 2003 after
                // anything else.
                hoverSprite = (short) (cursorOffset > 0 ? hoverSprite - 4 : hoverSprite == 261 ? 1995 : 2003);
            }
        }

        // === TARGET UNDER CURSOR ===
        gameState.stage = 104200;
        boolean canAttack = true;
        if (moveDelay == 0 && pendingEffect < 0 && showModal < 0 && skillPending == -1) {
            cursorOffset = 0;
            targetX = cursorX;
            targetY = cursorY;
            boolean friendly;
            search:
            {
                // pixelCache packs 32 columns per int, so cursorX >> 5 picks the word and cursorX
                // & 0x1f picks the bit; cursorX 37 reads bit 5 of word 1.
                if (gameState.graphicsQuality < 2 && (gameState.pixelCache[gameState.playerSlot][0][cursorX >> 5][cursorY] >> (cursorX & 0x1f) & 1) != 0
                        || gameState.graphicsQuality == 2 && (((int[]) null)[cursorY] >> (cursorX & 0x1f) & 1) != 0
                        || gameState.graphicsQuality > 2) {
                    // Only nonzero grid values within -100..100 count as units here; positive and
                    // negative values read different unitData ranges.
                    if (-unitGrid[cursorY][cursorX] <= 100 && unitGrid[cursorY][cursorX] <= 100
                            && unitGrid[cursorY][cursorX] != 0) {
                        boolean positive = unitGrid[cursorY][cursorX] > 0;
                        // A side owns values in (slot * 50, (slot + 1) * 50], so slot 0 owns 1..50
                        // and slot 1 owns 51..100, by absolute value.
                        boolean ownSide = positive
                                ? unitGrid[cursorY][cursorX] > gameState.playerSlot * 50
                                && unitGrid[cursorY][cursorX] <= (gameState.playerSlot + 1) * 50
                                : -unitGrid[cursorY][cursorX] > gameState.playerSlot * 50
                                && -unitGrid[cursorY][cursorX] <= (gameState.playerSlot + 1) * 50;

                        // Unit must be alive to be targetable
                        boolean isAlive = positive ? unitData[1616 + unitGrid[cursorY][cursorX]] > 0
                                : (unitData[5454 - unitGrid[cursorY][cursorX]] + 1 & 0xff) > 1;

                        if (isAlive) {
                            if (gameState.graphicsQuality >= 2) {
                                cursorOffset = unitGrid[cursorY][cursorX];
                                friendly = ownSide;
                                break search;
                            }
                            if ((gameState.pixelCache[gameState.playerSlot][1][cursorX >> 5][cursorY] >> (cursorX & 0x1f) & 1) != 0
                                    || !positive && (unitData[6060 - unitGrid[cursorY][cursorX]] & 2) != 0) {
                                cursorOffset = unitGrid[cursorY][cursorX];
                                friendly = ownSide;
                                break search;
                            }
                        }
                    }
                    // When attrs[0][50] > 0, values 1001..1100 shifted by 100 per opposing slot
                    // also target the opponent; for playerSlot 0 that is 1101..1200.
                    if (attrs[0][50] > 0 && unitGrid[cursorY][cursorX] >= 1001 + (gameState.playerSlot ^ 1) * 100
                            && unitGrid[cursorY][cursorX] < 1001 + ((gameState.playerSlot ^ 1) + 1) * 100) {
                        cursorOffset = unitGrid[cursorY][cursorX];
                        friendly = false;
                        break search;
                    }
                }

                // Otherwise pick the nearest living unit of the searched side around the cursor
                int side = attrs[0][50] <= 0 ? gameState.playerSlot : gameState.playerSlot ^ 1;
                int bestDistance = 10000;
                int bestX = 0;
                int bestY = 0;
                short nearest = 0;
                for (int row = Math.max(cursorY - 1, 0); row <= Math.min(cursorY + 1, board.rows - 1); row++) {
                    for (int col = Math.max(cursorX - 1, 0); col <= Math.min(cursorX + 1, board.columns - 1); col++) {
                        if ((gameState.graphicsQuality >= 2
                                || (gameState.pixelCache[gameState.playerSlot][1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                                && (gameState.graphicsQuality != 2 || (((int[]) null)[row] >> (col & 0x1f) & 1) != 0)
                                && unitGrid[row][col] > side * 50 && unitGrid[row][col] <= (side + 1) * 50
                                && unitData[1616 + unitGrid[row][col]] > 0) {
                            // This is a squared distance that weights a column step by 30 and a
                            // row step by 20, plus per-unit offsets from unitData. One column away
                            // with zero offsets gives 900.
                            int distance = ((col - cursorX) * 30 + unitData[202 + unitGrid[row][col]])
                                    * ((col - cursorX) * 30 + unitData[202 + unitGrid[row][col]]) + ((row - cursorY) * 20
                                    + unitData[303 + unitGrid[row][col]])
                                    * ((row - cursorY) * 20 + unitData[303 + unitGrid[row][col]]);
                            // The strict comparison keeps the first unit found on a tie, scanning
                            // row by row.
                            if (bestDistance > distance) {
                                bestDistance = distance;
                                nearest = unitGrid[row][col];
                                bestX = col;
                                bestY = row;
                            }
                        }
                    }
                }
                // The search accepts only positive grid values, so nearest stays 0 when nothing
                // qualifies.
                if (nearest > 0) {
                    cursorOffset = nearest;
                    targetX = (byte) bestX;
                    targetY = (byte) bestY;
                    friendly = side == gameState.playerSlot;
                } else {
                    // With no target found, canAttack stays true.
                    friendly = true;
                }
            }
            canAttack = friendly;
        }

        // === HOVER SEQUENCE ===
        gameState.stage = 104300;
        // moveDelay wins first and gives 249. Otherwise a friendly target gives 251 when
        // attrs[0][50] > 0 or 250 when it is not, and anything else gives 252.
        actionId = moveDelay != 0 ? (short) 249 : canAttack ? attrs[0][50] > 0 ? (short) 251 : (short) 250 : (short) 252;

        // Only update hover info when target changes
        if (lastTarget != cursorOffset) {
            if (cursorOffset != 0 && (canAttack || attrs[0][50] > 0)) {
                // The base is 257 or 259 for positive units and 261 or 265 for negative ones.
                // Positive units whose unitData type bit is outside mask 0x403f (bits 0-5 and 14)
                // add 1.
                hoverSprite = (short) ((cursorOffset > 0 && (0x403f & 1 << unitData[2323 + cursorOffset]) == 0 ? 1 : 0)
                        + (cursorOffset < 0 ? canAttack ? 261 : 265 : canAttack ? 257 : 259));
                hoverFrame = 0;
            } else {
                hoverFrame = -1;
                hoverSprite = -1;
            }
            lastTarget = cursorOffset;
        }

        gameState.stage = 104400;
        if (stage == 2 && board.activeTool == 2) {
            // On stage 2 with tool 2, key 2 is fed in each frame until waitTicks exceeds 15, and
            // then the tool advances.
            if (board.waitTicks <= 15) {
                gameState.lastKeyCode = 2;
                board.waitTicks++;
                return;
            }
            gameState.lastKeyCode = -1;
            board.activeTool++;
        }
    }

    /**
     * Steps the message animation: a negative frame counts down through animation 285
     * and then moves to the next message, a positive one loops animation 289.
     */
    private void tickFade() {

        if (animFrame < 0) {
            animFrame--;
            // A negative animFrame counts frames elapsed as -animFrame - 1 against the length of
            // animation 285.
            if (-animFrame - 1 > gameState.textOffsets[6][285] - gameState.textOffsets[5][285]) {
                subFrame++;
                // A group's messages run from its table entry up to the next group's entry;
                // entries 10 and 13 give three messages, with subFrame 0 to 2.
                if (subFrame < (wordSymbolIndices[tableOffsets[157] + targetType + 1] & 0xff) - (wordSymbolIndices[tableOffsets[157] + targetType] & 0xff)) { // More messages remaining in this group
                    animFrame = 1;
                    messageIndex = (wordSymbolIndices[tableOffsets[157] + targetType] & 0xff) + subFrame;
                    needsRepaint = true;
                } else if (key >= 0) { // A queued group follows
                    targetType = key;
                    key = -1;
                    action = -1;
                    beginAction(17, true);
                    needsRepaint = true;
                    animFrame = 0;
                } else if (board.stateTicks >= 50) {
                    beginAction(25 + board.state - 1, true);
                    targetType = -1;
                    animFrame = 0;
                } else {
                    // With sound on, phase 1 starts when animation 271 finishes in update();
                    // without sound it starts at once.
                    if (gameState.soundEnabled) {
                        actionLength = 271;
                        actionFrame = 0;
                    } else {
                        gameState.gamePhase = 1;
                        code = 4;
                        if (preselectedRow >= 0) {
                            commitPendingState();
                        }
                    }
                    targetType = -1;
                    animFrame = 0;
                }
                return;
            }
        } else {
            animFrame++;
            // Positive frames loop animation 289 from the start.
            if (animFrame - 1 > gameState.textOffsets[6][289] - gameState.textOffsets[5][289]) {
                animFrame = 0;
            }
        }
    }
}
