import javax.microedition.lcdui.CommandListener;

/**
 * Игровой экран: обработка нажатий, курсор, размещение объектов и прокрутка карты.
 */
public final class GameScreen implements CommandListener {

    private boolean hasFocus;
    private int baseMin;
    private int baseMax;
    private int cameraY;
    private int cameraX;
    int stage;
    int difficulty;
    int mode;
    int counter;
    private int leftLimit;
    boolean loaded;
    private int pendingKeyY;
    private int redrawCount;
    int cursor;
    private int bonus;
    String statusText;
    private byte[] keyOrder = new byte[]{0, 2, 3, 4, 1};
    byte code;
    byte cursorX;
    byte cursorY;
    private byte targetX;
    private byte targetY;
    short cursorOffset;
    private short effectSprite;
    private int offsetX;
    private int offsetY;
    byte bombCount;
    private byte idleTimer;
    private boolean animating;
    short anchor;
    int nextScreen;
    private byte cursorFrame;
    private short actionId;
    private short animDelay;
    byte[] commandIds = new byte[16];
    int selectionX;
    int selectionY;
    int selectionSize;
    int action;
    byte gold;
    private byte anchorX;
    private byte anchorY;
    int activeTool;
    byte[] keyBindings = new byte[2];
    private int extra;
    byte[] range = new byte[2];
    byte level;
    private byte[] buffer;
    byte[] saveBuffer;
    int encodeLength;
    private int bufferOffset;
    boolean counters;
    String label;
    private String[][] cells = new String[3][50];
    private int cellCount;
    GameCanvas gameState;
    Board board;
    byte[] byteTable;
    short[] offsetTable;
    private short[] constTable;
    private short[] indexTable;
    private byte[] cells2;
    private byte[][] attrs;
    private byte[][] unitData;
    private byte[][] layout;
    private short[][] cellMap;

    private void processState() {
        switch (this.gameState.lastKeyCode) {
            case -1:
                return;
            case 1:
            case 3:
            case 7:
            case 9:
                this.gameState.stage = 106100;
                // While a placement, a pending area corner or a pending animDelay step is active,
                // the diagonal keys are consumed with no effect.
                if (this.animDelay != 0 || this.bombCount >= 0 ||
                        this.gold >= 0) {
                    this.gameState.keyActionPending = 0;
                    this.gameState.lastKeyCode = -1;
                    break;
                }
                // With keyActionPending 4, a key whose byteTable value equals activeTool jumps the
                // cursor to a selected object. The key is consumed whether or not it matched.
                if (this.gameState.keyActionPending == 4) {
                    if (this.activeTool ==
                            this.byteTable[
                                    this.offsetTable[67] + this.gameState.lastKeyCode]) {
                        // attrs[0][50] is the count of selected entries, and attrs[0][0..count-1]
                        // are their indices. For each index, cells2[index] holds X and cells2[101
                        // + index] holds Y.
                        if (this.attrs[0][50] > 0) {
                            // курсор ставится на выделенный объект, ближайший к центру выделения
                            int centerX = 0;
                            int centerY = 0;
                            int bestDistance = 1000;
                            byte nearest = 0;
                            for (int i = 0; i < this.attrs[0][50]; i++) {
                                centerX += this.cells2[0 + this.attrs[0][i]];
                                centerY += this.cells2[101 + this.attrs[0][i]];
                            }

                            // This is an integer mean, so it truncates. For example, X values 2
                            // and 5 give a center of 3.
                            centerX /= this.attrs[0][50];
                            centerY /= this.attrs[0][50];
                            // Closeness is Manhattan distance. A tie keeps the earlier entry. The
                            // start value of 1000 lets the first entry win when the distance is
                            // under 1000.
                            for (int i = 0; i < this.attrs[0][50]; i++) {
                                int distance = Math.abs(centerX - this.cells2[0 + this.attrs[0][i]]) + Math.abs(centerY - this.cells2[101 + this.attrs[0][i]]);
                                if (distance < bestDistance) {
                                    bestDistance = distance;
                                    nearest = this.attrs[0][i];
                                }
                            }

                            this.cursorX = this.cells2[nearest + 0];
                            this.cursorY = this.cells2[nearest + 101];
                            finishPlacement();
                        }
                    }
                    this.gameState.keyActionPending = 0;
                    this.gameState.lastKeyCode = -1;
                    break;
                }
                // A hold of 4 or more ticks passes the value as the second argument, and a short
                // press passes it as the first. Until one of these applies, lastKeyCode is kept,
                // so the key is seen again on the next call.
                if (this.gameState.holdTicks >= 4) { //длинное нажатие
                    requestMove(0,
                            this.byteTable[
                                    this.offsetTable[67] + this.gameState.lastKeyCode]);
                    this.gameState.lastKeyCode = -1;
                } else if (this.gameState.keyWasReleased) { //короткое нажатие
                    requestMove(this.byteTable[
                                    this.offsetTable[67] + this.gameState.lastKeyCode], 0);
                    this.gameState.lastKeyCode = -1;
                }
                break;
            case 2:
                this.gameState.stage = 106400;
                scrollUp();
                refreshView();
                break;
            case 4:
                this.gameState.stage = 106200;
                scrollLeft();
                refreshView();
                break;
            case 5: {
                this.gameState.stage = 106600;
                if (this.bombCount < 0 && this.animDelay == 0) {
                    this.gameState.stage = 106610;
                    // The key is still down and no corner is pending, so the selection keeps
                    // growing. lastKeyCode is kept so this repeats every call.
                    if (this.gold == -1 && !this.gameState.keyWasReleased) {
                        this.gameState.stage = 106611;
                        updateSelection();
                        break;
                    }
                    // A pending corner exists, so the area from (gold, anchorX) to the cursor is
                    // selected and the corner is cleared.
                    if (this.gold != -1) {
                        this.gameState.stage = 106612;
                        selectArea(this.gold,
                                this.anchorX, this.cursorX, this.cursorY);
                        this.gold = -1;
                        this.gameState.keyActionPending = 0;
                    } else if (this.cursorOffset > this.gameState.playerSlot * 50 &&
                            this.cursorOffset <= (this.gameState.playerSlot + 1) * 50) {
                        this.gameState.stage = 106613;
                        selectArea(this.targetX,
                                this.targetY, this.targetX, this.targetY);
                        // When the target is one cell away, the view follows it by one scroll step
                        // on each axis.
                        if (this.targetX - this.cursorX == -1) {
                            scrollLeft();
                        } else if (this.targetX - this.cursorX == 1) {
                            scrollRight();
                        }
                        if (this.targetY - this.cursorY == -1) {
                            scrollUp();
                        } else if (this.targetY - this.cursorY == 1) {
                            scrollDown();
                        }
                    } else if (-this.cursorOffset > this.gameState.playerSlot * 50 &&
                            -this.cursorOffset <= (this.gameState.playerSlot + 1) * 50) {
                        this.gameState.stage = 106614;
                        prepareMove();
                    } else if (this.attrs[0][50] > 0) {
                        this.gameState.stage = 106615;
                        layoutItems();
                    }
                    this.gameState.stage = 106616;
                    // With keyActionPending 4, and no anchor set and no negated cursorOffset, the
                    // whole visible area is selected: 6 columns by viewHeight rows.
                    if (this.gameState.keyActionPending == 4) {
                        if (this.anchor < 0 && this.cursorOffset >= 0) {
                            selectArea(this.board.viewX, this.board.viewY,
                                    this.board.viewX +
                                            6 - 1, this.board.viewY +
                                            this.board.viewHeight - 1);
                        }
                        this.gameState.keyActionPending = 0;
                    }
                    this.gameState.lastKeyCode = -1;
                    break;
                }
                if (this.animDelay != 0) {
                    this.gameState.stage = 106620;
                    this.cells2[6161 - this.animDelay] = this.cursorX;
                    this.cells2[6262 - this.animDelay] = this.cursorY;
                    // Record 6 is 4 bytes long: the tag, the negated animDelay, then the cursor X
                    // and Y. It is only written when no event is pending.
                    if (this.gameState.pendingEvent < 0) {
                        this.saveBuffer[0] = 6;
                        this.saveBuffer[1] = (byte) -this.animDelay;
                        this.saveBuffer[2] = this.cursorX;
                        this.saveBuffer[3] = this.cursorY;
                        this.bufferOffset = 4;
                    }
                    // animDelay moves into cursorOffset and is then cleared, so this branch runs
                    // only once per pending step.
                    this.cursorOffset = this.animDelay;
                    this.animDelay = 0;
                    this.anchor = 135;
                    if (this.gameState.soundEnabled) {
                        this.actionId = 270;
                        this.cursorFrame = 0;
                    }
                    this.gameState.lastKeyCode = -1;
                    break;
                }
                if (this.bombCount >= 0) {
                    this.gameState.stage = 106630;
                    // Types below 15 go through spawnUnit and are refused once
                    // statusValues[slot][1] reaches 50. Refusing still consumes the key.
                    if (this.gameState.statusValues[this.gameState.playerSlot][1] >= 50 &&
                            this.bombCount < 15) {
                        this.gameState.lastKeyCode = -1;
                    } else if (this.gameState.statusValues[this.gameState.playerSlot][4] >= this.constTable[this.indexTable[6] + this.idleTimer]) {
                        byte startX = this.cursorX;
                        byte startY = this.cursorY;
                        byte type = this.bombCount;
                        boolean canPlace = true;
                        rows:
                        for (int row = startY; row < startY + (type < 121 ? this.gameState.textBlocks[19][type] : 1);
                             row++) {
                            for (int column = startX;
                                 column < startX + (type < 121 ? this.gameState.textBlocks[18][type] : 1);
                                 column++) {
                                // Every footprint cell must be empty in cellMap. When
                                // graphicsQuality is below 2, bit (column & 31) of word (column >>
                                // 5) must also be set in both pixelCache planes of the player. The
                                // first failing cell stops both loops.
                                if (this.cellMap[row][column] != 0 ||
                                        this.gameState.graphicsQuality < 2 &&
                                                ((this.gameState.pixelCache[this.gameState.playerSlot][0][column >> 5][row] >>
                                                        (column & 0x1f) & 1) == 0 ||
                                                        (this.gameState.pixelCache[this.gameState.playerSlot][1][column >> 5][row] >>
                                                                (column & 0x1f) & 1) == 0) ||
                                        this.gameState.graphicsQuality == 2 &&
                                                (((int[]) null)[row] >> (column & 0x1f) & 1) == 0) {
                                    canPlace = false;
                                    break rows;
                                }
                            }

                        }

                        if (canPlace) {
                            if (type >= 121 && this.animating) {
                                this.animating =
                                        isBlocked(startX, startY);
                            }
                            // Placement also needs the range result from checkPlacement, which is
                            // held in animating. For types 121 and above it is recomputed through
                            // isBlocked at this point.
                            canPlace = this.animating;
                        }
                        if (canPlace) {
                            this.gameState.statusValues[this.gameState.playerSlot][4] -= this.constTable[this.indexTable[6] + this.idleTimer];
                            // Record 4 is 5 bytes long: the tag, the type, idleTimer, X, and Y.
                            if (this.gameState.pendingEvent < 0) {
                                this.saveBuffer[0] = 4;
                                this.saveBuffer[1] = this.bombCount;
                                this.saveBuffer[2] = this.idleTimer;
                                this.saveBuffer[3] = this.cursorX;
                                this.saveBuffer[4] = this.cursorY;
                                this.bufferOffset = 5;
                            }
                            if (this.bombCount < 15) {
                                spawnUnit(this.bombCount,
                                        this.cursorX, this.cursorY,
                                        this.gameState.playerSlot, 0, false);
                            } else {
                                // A type of 121 or above is stored as itself. Any other type is
                                // stored as 1001 + slot*100, so slot 2 stores 1201.
                                this.cellMap[this.cursorY][this.cursorX] =
                                        (short) (this.bombCount >= 121 ?
                                                this.bombCount : 1001 +
                                                this.gameState.playerSlot * 100);
                                this.code = 4;
                            }
                        }
                    } else {
                        this.commandIds[5] = 0;
                    }
                    this.gameState.lastKeyCode = -1;
                }
            }
            break;
            case 6:
                this.gameState.stage = 106300;
                scrollRight();
                refreshView();
                break;
            case 8:
                this.gameState.stage = 106500;
                scrollDown();
                refreshView();
                break;
            case 10:
                this.gameState.gamePhase = 2;
                this.code = 4;
                this.gameState.lastKeyCode = -1;
                break;
            case 11:
                this.gameState.stage = 106700;
                cancelSelection();
                this.gameState.lastKeyCode = -1;
                break;
            default:
                break;
        }
        this.gameState.stage = 106800;
        // The scroll cases leave lastKeyCode set. That lets an arrow step during placement recheck
        // validity here.
        if (this.bombCount >= 0 && (this.gameState.lastKeyCode == 4 ||
                this.gameState.lastKeyCode == 6 ||
                this.gameState.lastKeyCode == 2 ||
                this.gameState.lastKeyCode == 8)) {
            checkPlacement();
        }
    }

    // Проверяет валидность позиции для размещения при перемещении курсора
    private void checkPlacement() {
        // Stage 3 forbids two corners: X ≥ 74 with Y ≥ 73, and Y ≥ 70 with X ≤ 7.
        if (this.stage == 3 &&
                (this.cursorX >= 74 && this.cursorY >= 73 ||
                        this.cursorY >= 70 && this.cursorX <= 7)) {
            this.animating = false;
            return;
        } //проверка запретной зоны
        if (this.bombCount >= 121) {
            this.animating =
                    isBlocked(this.cursorX, this.cursorY);
            return;
        }
        this.animating = false;
        byte sizeX = this.gameState.textBlocks[18][this.bombCount];
        byte sizeY = this.gameState.textBlocks[19][this.bombCount];
        // If the footprint would leave the board, the position stays invalid because animating is
        // already false.
        if (this.cursorX + sizeX > this.board.width ||
                this.cursorY + sizeY > this.board.height) {
            return;
        }
        for (int i = this.gameState.playerSlot * 50 + 1;
             i <= (this.gameState.playerSlot + 1) * 50 &&
                     !this.animating; i++) {
            // The term (byte + 1 & 0xff) > 1 rejects both 0 and -1. The object must also have bit
            // 0 of cells2[i+6060] clear, and a byteTable class divisible by 3.
            if ((this.cells2[i + 5454] + 1 & 0xff) > 1 &&
                    (this.cells2[i + 6060] & 1) == 0 &&
                    this.byteTable[
                            this.offsetTable[94] + this.cells2[i + 5656]] %
                            3 == 0) {
                // The squared distance from the footprint center to the object is compared with
                // range squared. For example, with size 3 at X 10 the center is 11. An object 3
                // cells away gives 9, which passes a range of 3. The loop stops at the first
                // object in range.
                this.animating = (this.cursorX + sizeX / 2 -
                                this.cells2[i + 5252]) * (this.cursorX +
                                sizeX / 2 - this.cells2[i + 5252]) +
                        (this.cursorY + sizeY / 2 -
                                this.cells2[i + 5353]) * (this.cursorY +
                                sizeY / 2 - this.cells2[i + 5353]) <=
                        this.range[this.gameState.playerSlot] *
                                this.range[this.gameState.playerSlot];
            }
        }

    }

    // Отмена текущего выделения или действия, возврат к предыдущему шагу
    private void cancelSelection() {
        // Cancel undoes one level per press, in this order: pending animDelay, placement,
        // selection, and finally leaving the screen.
        if (this.animDelay != 0) {
            this.gameState.stage = 106710;
            this.cursorOffset = this.animDelay;
            this.animDelay = 0;
            this.anchor = 135;
            if (this.gameState.soundEnabled) {
                this.actionId = 270;
                this.cursorFrame = 0;
            }
        } else if (this.bombCount >= 0) {
            this.gameState.stage = 106720;
            this.bombCount = -1;
        } else if (this.gold >= 0 || this.attrs[0][50] > 0) {
            this.gameState.stage = 106730;
            this.gold = -1;
            resetSelection(0);
        } else {
            this.gameState.stage = 106740;
            this.gameState.gamePhase = 0;
            this.action = -1;
            startAction(1, true);
            if (this.gameState.soundEnabled) {
                this.actionId = 270;
                this.cursorFrame = 0;
            }
            if (this.gameState.pendingEvent < 0) {
                sendRequest();
            }
        }
    }

    private void sendRequest() {
        // Record -2 is a single byte. With hardcoreFlag 1 the view state is appended after it, and
        // the offset takes the encoded length.
        this.saveBuffer[0] = -2;
        this.bufferOffset = 1;
        if (this.gameState.hardcoreFlag == 1) {
            startSave(1);
            this.bufferOffset = this.encodeLength;
        }
    }

    private void startSave(int length) {
        // buffer aliases saveBuffer. encodeLength is the write position and starts at length.
        this.buffer = this.saveBuffer;
        this.encodeLength = length;
        appendByte(this.board.viewX);
        appendByte(this.board.viewY);
        appendByte(this.cursorX);
        appendByte(this.cursorY);
        appendByte(this.extra);
        // cellCount is reset before attrs[1..4] are encoded.
        this.cellCount = 0;
        for (int i = 1; i <= 4; i++) {
            encodeBits(null,
                    this.attrs[i], null, null, 7, 0, 51, 0);
        }

    }

    final void applyMove(byte direction) {
        // The move is only accepted in gamePhase 1, or in phase 2 when the mode is 2.
        if (this.gameState.gamePhase == 1 ||
                this.mode == 2 && this.gameState.gamePhase == 2) {
            this.gameState.gamePhase = 0;
            this.action = -1;
            startAction(direction, true);
            if (this.mode == 2) {
                this.counters = true;
            }
            this.gameState.lastKeyCode = -1;
        }
    }


    /**
     * Прокручивает поле зрения на одну клетку влево.
     */
    private void scrollLeft() {
        if (this.cursorX > 0) {
            this.cursorX--;
            // The view scrolls once the cursor reaches its left edge, and only while viewX is
            // above 0.
            if (this.cursorX < this.board.viewX + 1 &&
                    this.board.viewX > 0) {
                this.board.viewX--;
                // The layout cache is 13 rows by 9 columns. Cells shift one column right, and the
                // new column 0 is filled with -1.
                for (int column = 8; column > 0; column--) {
                    for (int row = 0; row < 13; row++) {
                        this.layout[row][column] = this.layout[row][column - 1];
                    }

                }

                for (int row = 0; row < 13; row++) {
                    this.layout[row][0] = -1;
                }

                // unitData[2] is a cached column. Entries pushed to 9 or beyond are dropped by
                // setting rows 1 and 6 to -1.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[2][i]++;
                        if (this.unitData[2][i] >= 9) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.gameState.shakeEnabled) {
                    this.gameState.shakeX = -15;
                }
                // The first scroll sets a direction code from 0 to 3. Any further scroll before
                // code goes back to -1 turns it into 4.
                this.code = this.code == -1 ? (byte) 0 : (byte) 4;
            }
            // The shake offset is set on every cursor step, even when the view does not move.
            if (this.gameState.shakeEnabled) { //тряска карты при движении
                this.offsetX =
                        -15;
            }
        }
    }

    /**
     * Прокручивает поле зрения на одну клетку вправо.
     */
    private void scrollRight() {
        // While placing, the bound includes the footprint width. With width 3 on an 80-wide board,
        // cursorX stops at 77.
        if (this.cursorX +
                (this.bombCount >= 0 ?
                        this.gameState.textBlocks[18][this.bombCount] - 1 :
                        0) < this.board.width - 1) {
            this.cursorX++;
            // The view scrolls when the footprint's right edge reaches viewX + 5, the last of the
            // 6 visible columns.
            if (this.cursorX +
                    (this.bombCount >= 0 ?
                            this.gameState.textBlocks[18][this.bombCount] - 1 :
                            0) >= this.board.viewX + 6 - 1 &&
                    this.board.viewX + 6 < this.board.width) {
                this.board.viewX++;
                for (int column = 0; column < 8; column++) {
                    for (int row = 0; row < 13; row++) {
                        this.layout[row][column] = this.layout[row][column + 1];
                    }

                }

                for (int row = 0; row < 13; row++) {
                    this.layout[row][8] = -1;
                }

                // Columns that shift below 0 are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[2][i]--;
                        if (this.unitData[2][i] < 0) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.gameState.shakeEnabled) {
                    this.gameState.shakeX = 15;
                }
                this.code = this.code == -1 ? (byte) 1 : (byte) 4;
            }
            if (this.gameState.shakeEnabled) {
                this.offsetX = 15;
            }
        }
    }

    private void scrollUp() {
        if (this.cursorY > 0) {
            this.cursorY--;
            // The margin is 2 rows. In stage 2 on board variant 2, every upward step scrolls while
            // viewY is above 0.
            if ((this.cursorY < this.board.viewY + 2 ||
                    this.stage == 2 && this.board.variant == 2) &&
                    this.board.viewY > 0) {
                this.board.viewY--;
                for (int column = 0; column < 9; column++) {
                    for (int row = 12; row > 0; row--) {
                        this.layout[row][column] = this.layout[row - 1][column];
                    }

                }

                for (int column = 0; column < 9; column++) {
                    this.layout[0][column] = -1;
                }

                // unitData[3] is a cached row. Entries pushed to 13 or beyond are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[3][i]++;
                        if (this.unitData[3][i] >= 13) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.gameState.shakeEnabled) {
                    this.gameState.shakeY = -10;
                }
                this.code = this.code == -1 ? (byte) 2 : (byte) 4;
            }
            if (this.gameState.shakeEnabled) { //тряска карты при движении
                this.offsetY =
                        -10;
            }
        }
    }

    private void scrollDown() {
        // While placing, the bound includes the footprint height from textBlocks[19].
        if (this.cursorY +
                (this.bombCount >= 0 ?
                        this.gameState.textBlocks[19][this.bombCount] - 1 :
                        0) < this.board.height - 1) {
            this.cursorY++;
            // The view scrolls once the footprint's bottom edge comes within 2 rows of the visible
            // bottom, and only while more rows remain below.
            if (this.cursorY +
                    (this.bombCount >= 0 ?
                            this.gameState.textBlocks[19][this.bombCount] - 1 : 0) >= this.board.viewY + this.board.viewHeight - 2 &&
                    this.board.viewY + this.board.viewHeight < this.board.height) {
                this.board.viewY++;
                for (int column = 0; column < 9; column++) {
                    for (int row = 0; row < 12; row++) {
                        this.layout[row][column] = this.layout[row + 1][column];
                    }

                }

                for (int column = 0; column < 9; column++) {
                    this.layout[12][column] = -1;
                }

                // Rows that shift below 0 are dropped.
                for (int i = 0; i < 50; i++) {
                    if (this.unitData[1][i] != -1) {
                        this.unitData[3][i]--;
                        if (this.unitData[3][i] < 0) {
                            this.unitData[6][i] = -1;
                            this.unitData[1][i] = -1;
                        }
                    }
                }

                if (this.gameState.shakeEnabled) {
                    this.gameState.shakeY = 10;
                }
                this.code = this.code == -1 ? (byte) 3 : (byte) 4;
            }
            if (this.gameState.shakeEnabled) {
                this.offsetY = 10;
            }
        }
    }
}
