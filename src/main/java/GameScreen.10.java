import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Draws map objects, HUD options, stat lines and item panels onto canvases[canvasIndex], and
 * prepares an outgoing text message.
 */
public final class GameScreen implements CommandListener {
    int stage;
    int cameraY2;
    int phase2;
    int mode;
    String statusText;
    byte code;
    private byte spriteIndex;
    short cursorOffset;
    byte canvasIndex;
    private int barWidth;
    byte[] commandIds = new byte[16];
    byte[] columnHeights = new byte[6];
    private int activeColumn;
    int cooldown;
    private int columnCount;
    byte[] itemCounts = new byte[5];
    boolean dirty;
    private int anchorX3;
    private int anchorY4;
    private int dragDeltaX;
    private int dragDeltaY;
    int activeTool;
    byte[] enemyTable = new byte[14];
    byte[] itemIconTable = new byte[20];
    int offsetX3;
    int offsetY3;
    private int cursorPos;
    private int anchorX2;
    private int anchorY2;
    /**
     * Scratch buffer for the sampled path points: row 0 holds x and row 1 holds y. It has room for
     * at most 7 points per object.
     */
    private short[][] cellPositions = new short[2][7];
    private TextMessage message;
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    byte[] byteTable;
    short[] offsetTable;
    private short[] constTable;
    private short[] indexTable;
    private Graphics[] canvases;
    private byte[] cells2;
    private byte[][] attrs;
    private byte[][] counts;
    private short[][] cellMap;


    private void drawMapObjects(int cellX, int cellY) {
        // heads is offset by one in each axis, so a cell index of -1 still maps to slot 0. Each
        // cell's objects form a linked list through next, and the list ends at a negative index.
        for (short index = board.heads[cellY + 1][cellX + 1]; index >= 0; index = board.next[index]) {
            // Cells are 30 by 20 pixels. For example, cellX 4 with xOffset 0 gives 120 + 15 - 90 =
            // 45.
            int px = cellX * 30 + board.xOffset[index] + 15 - 90;
            // The object is lifted by a share of lifeValue, using integer division. For example,
            // lifeValue 8, lifeMax 3 and lifeMin 1 give 8 * 3 / 4 = 6 pixels.
            int py = cellY * 20 + board.yOffset[index] - board.lifeValue[index] * (board.lifeMax[index] + 1 - board.lifeMin[index]) / (board.lifeMax[index] + 1) + 10 - 60 - 10;
            switch (byteTable[offsetTable[48] + board.kind[index]]) {
                case 0: {
                    drawSprite( 1277 + (byteTable[offsetTable[49] + board.kind[index]] << 5) + board.frame[index], px, py);
                    break;
                }
                case 1: {
                    drawSprite(1341 + (byteTable[offsetTable[49] + board.kind[index]] << 5) + board.frame[index], px, py);
                    break;
                }
                case 2: {
                    if ((0 & 1 << board.kind[index]) != 0)
                        py -= byteTable[offsetTable[50] + 15 - board.lifeMax[index] + (board.lifeMin[index] << 1)] - byteTable[offsetTable[50] + 15 - board.lifeMax[index]];
                    if (board.path[1][0][index] >= 0)
                        drawSprite(1405 + (byteTable[offsetTable[49] + board.kind[index]] << 4) + board.frame[index], px, py);
                    int curX = px;
                    int curY = py;
                    byte byteVal = byteTable[offsetTable[49] + board.kind[index]];
                    int pos, step;
                    // Positions are measured in sevenths of a segment. The step is 4 with shake
                    // enabled and 2 without. Sampling starts one step in, so the segment's start
                    // point is never taken.
                    pos = step = 4 / (gameState.shakeEnabled ? 1 : 2);
                    int count = 0;
                    // Sample up to 7 points along the path segments
                    for (int seg = 0; seg < 4; seg++) {
                        // A zero-length segment ends the path, even if later segments are set.
                        if (board.path[0][seg][index] == 0 && board.path[1][seg][index] == 0)
                            break;
                        for (; pos < 7; pos += step, count++) {
                            if (count >= 7)
                                break;
                            cellPositions[0][count] = (short) (curX + board.path[0][seg][index] * pos / 7);
                            cellPositions[1][count] = (short) (curY + board.path[1][seg][index] * pos / 7);
                        }
                        // The leftover position carries into the next segment, so spacing stays
                        // even across segment joins. With step 4, samples fall at 4, then at 1 and
                        // 5 of the next segment.
                        pos -= 7;
                        curX += board.path[0][seg][index];
                        curY += board.path[1][seg][index];
                    }
                    // When the first segment's y is not negative, points are drawn first to last
                    // after the head sprite. Otherwise they are drawn last to first and the head
                    // is drawn after them, so the head always ends up on the expected side of the
                    // trail.
                    for (int k = board.path[1][0][index] >= 0 ? 0 : count - 1; (board.path[1][0][index] < 0 ||
                            k < count) && (board.path[1][0][index] >= 0 || k >= 0); k += board.path[1][0][index] >= 0 ? 1 : -1) {
                        drawSprite(1440 + byteTable[offsetTable[49] + board.kind[index]] * 7 + k, cellPositions[0][k], cellPositions[1][k]);
                    }
                    if (board.path[1][0][index] < 0)
                        drawSprite(1405 + (byteTable[offsetTable[49] + board.kind[index]] << 4) + board.frame[index], px, py);
                    break;
                }
                case 3: {
                    // Unlike the other cases, this uses the raw cell position without the centring
                    // and view offsets.
                    drawItem(59, cellX * 30 + board.xOffset[index], cellY * 20 + board.yOffset[index], board.lifeMin[index] - 1, index);
                    break;
                }
            }
        }
    }

    private void drawMenuOption(int option, int part, int spriteId, int x, int y) {
        switch (option) {
            case 0: {
                if (part == 0) {
                    if (commandIds[4] >= 0)
                        drawItem(spriteId, x, y, commandIds[4], -1);
                } else if (part == 1) {
                    if (commandIds[6] >= 0)
                        drawItem(spriteId, x, y, commandIds[6], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(gameState.statusValues[gameState.playerSlot][0]).toString(), -1);
                break;
            }
            case 1: {
                if (part == 0) {
                    if (gameState.statusValues[gameState.playerSlot][2] > gameState.statusValues[gameState.playerSlot][3])
                        drawSprite(spriteId, x, y);
                } else if (part == 1) {
                    if (commandIds[8] >= 0)
                        drawItem(spriteId, x, y, commandIds[8], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(gameState.statusValues[gameState.playerSlot][2]).append("/").append(gameState.statusValues[gameState.playerSlot][3]).toString(), -1);
                break;
            }
            case 2: {
                if (part == 0) {
                    if (commandIds[5] >= 0)
                        drawItem(spriteId, x, y, commandIds[5], -1);
                } else if (part == 1) {
                    if (commandIds[7] >= 0)
                        drawItem(spriteId, x, y, commandIds[7], -1);
                } else
                    hud.drawText(x, y, 0, new StringBuffer().append("").append(gameState.statusValues[gameState.playerSlot][4]).toString(), commandIds[5] >= 0 && commandIds[5] <= 1 ? 0 : -1);
                break;
            }
            case 3: {
                if (part == 0) {
                    // Part 0 draws nothing. It only records the half-width and half-height of the
                    // minimap window, which the other parts and drawUnitsAt read later.
                    anchorX2 = x;
                    anchorY2 = y;
                    break;
                }
                if (part == 2) {
                    if (commandIds[9] >= 0) {
                        drawItem(spriteId, x, y, commandIds[9], -1);
                        break;
                    }
                } else {
                    if (gameState.waitingInput) {
                        // The window is centred on the board scroll position and spans twice the
                        // recorded anchor in each axis.
                        int startX = board.scrollX + 3 - anchorX2;
                        int startY = board.scrollY + (board.viewHeight) / 2 - anchorY2;
                        if (gameState.shakeEnabled)
                            setClipRect(canvases[canvasIndex], 15 + offsetX3 - gameState.shakeX, 10 + offsetY3 - gameState.shakeY, x, y);
                        else setClipRect(canvases[canvasIndex], 15 + offsetX3, 10 + offsetY3, x, y);
                        for (int row = 0; row < (anchorY2 << 1); row++) {
                            if ((startY + row) < 0 || (startY + row) >= board.rows)
                                continue;
                            for (int col = 0; col < (anchorX2 << 1); col++) {
                                // pixelCache packs 32 columns per int, one bit each. Column 37
                                // reads word 1, bit 5.
                                if ((startX + col) < 0 || (startX + col) >= board.columns || !((gameState.graphicsQuality >= 2 || (((gameState.pixelCache[gameState.playerSlot][0][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0)) && (gameState.graphicsQuality != 2 || ((((int[]) null)[startY + row] >> ((startX + col) & 31)) & 1) != 0)))
                                    continue;
                                short value;
                                // Values 1 to 100 are drawn at every cell they cover. Values -1 to
                                // -100 are drawn only at the origin cell stored for them, so each
                                // one appears once.
                                if ((value = cellMap[startY + row][startX + col]) >= (byte) 1 && value <= (byte) 100) {
                                    if (gameState.graphicsQuality >= 2 || (((gameState.pixelCache[gameState.playerSlot][1][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0)) {
                                        // Ids 1 to 50 use the first sprite group, and ids 51 to
                                        // 100 shift the sprite by 4.
                                        drawSprite(2027 + byteTable[offsetTable[57] + cells2[value + 2323]] + (((value - 1) / 50) << 2), col - 90, row - 60);
                                        if (cells2[value + 5151] >= (byte)0 && cells2[value + 5151] <= gameState.textOffsets[6][284] - gameState.textOffsets[5][284])
                                            drawItem(284, col, row,cells2[value + 5151], -1);
                                    }
                                } else if (-value >= (byte)1 && -value <= (byte)100 && ((cells2[6060 - value] >> 1) & 1) != 0 && cells2[5252 - value] == startX + col && cells2[5353 - value] == startY + row)
                                    drawSprite(2027 + (((-value - 1) / 50) << 2), col - 90, row - 60);
                            }
                        }
                        // Restores a 500 by 500 clip so later drawing is not cut to the minimap
                        // rectangle.
                        setClipRect(canvases[canvasIndex], (byte)0, (byte)0, (short)500, (short)500);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (gameState.waitingInput) {
                    drawSprite(spriteId, x, y);
                    break;
                }
                // The cached image is rebuilt only after the score has grown by at least 10 since
                // the last rebuild. The drawUnitsAt call records the new baseline.
                if (gameState.score - cursorPos >= 10)
                    drawUnitsAt(spriteId + 1);
                if (gameState.shakeEnabled)
                    canvases[canvasIndex].drawImage(gameState.frames[2], 15 + offsetX3 - gameState.shakeX, 10 + offsetY3 - gameState.shakeY, 0);
                else
                    canvases[canvasIndex].drawImage(gameState.frames[2], 15 + offsetX3, 10 + offsetY3, 0);
                break;
            }
            case 5: {
                drawSprite(spriteId + (gameState.paused ? 0 : 1), x, y);
                break;
            }
            case 6: {
                if (stage == 3 || stage == 4 || (stage == 5 && gameState.score < 2000 && board.selectedIndex < 1)) {
                    if (part == 0) {
                        drawSprite(spriteId, x, y);
                    } else {
                        int index = 0;
                        // The fill has 31 steps over the range. For example, stage 4 with score
                        // 9000 gives 31 * 9000 / 18000 = 15. Clamping keeps the result between 0
                        // and 31.
                        int max = stage == 3 ? 200 : stage == 4 ? 18000 : 2000;
                        int steps = 31 * Board.clamp(stage == 3 ? board.score : gameState.score, 0, max) / max;
                        // Bar is drawn as full-width pieces followed by one partial piece
                        for (; index < steps / (gameState.textBlocks[3][1404] & 255); index++) {
                            barWidth = gameState.textBlocks[3][1404] & 255;
                            drawPart(spriteId, x + index * barWidth, y);
                        }
                        // drawPart reads barWidth. With a piece width of 4 and 15 steps, three
                        // full pieces are drawn, then a final piece 3 pixels wide.
                        barWidth = steps % (gameState.textBlocks[3][1404] & 255);
                        drawPart(spriteId, x + index * (gameState.textBlocks[3][1404] & 255), y);
                    }
                }
                break;
            }
        }
    }

    private void drawUnitsAt(int spriteId) {
        // Draw onto canvas 2, then restore the active canvas
        byte savedCanvas = canvasIndex;
        canvasIndex = (byte)2;
        drawSprite(spriteId, -15 + (gameState.shakeEnabled ? gameState.shakeX : 0), -10 + (gameState.shakeEnabled ? gameState.shakeY : 0));
        int startX = board.scrollX + 3 - anchorX2;
        int startY = board.scrollY + (board.viewHeight) / 2 - anchorY2;
        for (int dy = 0; dy < (anchorX2 << 1); dy++) {
            if ((startY + dy) < 0 || (startY + dy) >= board.rows)
                continue;
            for (int dx = 0; dx < (anchorY2 << 1); dx++) {
                if ((startX + dx) < 0 || (startX + dx) >= board.columns || !((gameState.graphicsQuality >= 2 || (((gameState.pixelCache[gameState.playerSlot][0][(startX + dx) >> 5][startY + dy] >> ((startX + dx) & 31)) & 1) != 0)) && (gameState.graphicsQuality != 2 || ((((int[]) null)[startY + dy] >> ((startX + dx) & 31)) & 1) != 0)))
                    continue;
                short value;
                if ((value = cellMap[startY + dy][startX + dx]) >= (byte) 1 && value <= (byte) 100) {
                    if (gameState.graphicsQuality >= 2 || (((gameState.pixelCache[gameState.playerSlot][1][(startX + dx) >> 5][startY + dy] >> ((startX + dx) & 31)) & 1) != 0))
                        drawSprite(2027 + byteTable[offsetTable[57] + cells2[value + 2323]] + (((value - 1) / 50) << 2), dx - 90 - 15 + (gameState.shakeEnabled ? gameState.shakeX : 0), dy - 60 - 10 + (gameState.shakeEnabled ? gameState.shakeY : 0));
                } else if (-value >= (byte)1 && -value <= (byte)100 && ((cells2[6060 - value] >> 1) & 1) != 0 && cells2[5252 - value] == startX + dx && cells2[5353 - value] == startY + dy)
                    drawSprite(2027 + (((-value - 1) / 50) << 2), dx - 90 - 15 + (gameState.shakeEnabled ? gameState.shakeX : 0), dy - 60 - 10 + (gameState.shakeEnabled ? gameState.shakeY : 0));
            }
        }
        // Baseline for the 10-point threshold that decides when the image is redrawn again.
        cursorPos = gameState.score;
        canvasIndex = savedCanvas;
    }

    private void drawStatLine(int kind, int level, int spriteId, int x, int y) {
        switch (kind) {
            case 6: {
                drawSprite(spriteId + (gameState.paused ? 0 : 1), x, y);
                break;
            }
            case 15: {
                break;
            }
            default: {
                if (gameState.gamePhase == 2) {
                    // In phase 2, only kinds 3 and 4 show text. Level 2 shows "-" for kind 3 and
                    // "+" for kind 4, and higher levels show the table value.
                    if (kind > 2 && kind < 5 && level > 1)
                        hud.drawText(x, y, level == 2 ? 1 : 0, level == 2 ? (kind == 3 ? "-" : "+") : new StringBuffer().append("").append(byteTable[offsetTable[66] + kind - 3]).toString(), level == 2 ? -1 : 1);
                } else {
                    if (level == 1)
                        if (commandIds[kind + 0 - 2] >= 0)
                            drawItem(spriteId, x, y, commandIds[kind + 0 - 2], -1);
                    // Tool numbers run one below kind, so kind 1 matches tool 0.
                    if (kind - 1 == activeTool) {
                        if (level == 0)
                            drawSprite(spriteId, x, y);
                        else if (level > 1)
                            hud.drawText(x, y, level == 2 ? 1 : 0, new StringBuffer().append("").append(level == 2 ? (int) attrs[kind - 1][50] : (int) byteTable[offsetTable[66] + kind - 2]).toString(), level == 2 ? (byte) 0 : 2);
                    } else if (level > 1) {
                        hud.drawText(x, y, level == 2 ? 1 : 0, new StringBuffer().append("").append(level == 2 ? (int) attrs[kind - 1][50] : (int) byteTable[offsetTable[66] + kind - 2]).toString(), level == 2 ? -1 : 1);
                    }
                }
                break;
            }
        }
    }

    private void drawStockItem(int kind, int pass, int spriteId, int x, int y) {
        // Two table lookups choose the column's list, then its start for the current height.
        // cooldown then selects the entry within that list.
        byte itemIndex = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cooldown];
        byte unitType = board.unitType[itemIndex];
        switch (kind) {
            case 0: {
                // The previous arrow is hidden on the first entry, and the next arrow is hidden on
                // entry columnCount - 1.
                if (cooldown > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (cooldown < columnCount - 1) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // The increase control disappears at 50 and the decrease control at 0, which keeps
                // the shown counts within 0 to 50.
                if (itemCounts[cooldown] < 50) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[12] >= 0)
                        drawItem(spriteId, x, y, commandIds[12], -1);
                }
                break;
            }
            case 3: {
                if (itemCounts[cooldown] > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[13] >= 0)
                        drawItem(spriteId, x, y, commandIds[13], -1);
                }
                break;
            }
            case 4: {
                hud.drawValue(x, y, 1, itemIndex + 71);
                break;
            }
            case 5: {
                drawSprite(spriteId + enemyTable[byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cooldown]], x, y);
                break;
            }
            case 6: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(itemCounts[cooldown]).toString(), -1);
                break;
            }
            case 7: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(counts[4][unitType]).toString(), -1);
                break;
            }
            case 8: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(counts[2][unitType]).toString(), -1);
                break;
            }
            case 9: {
                // Shows what remains out of 10.
                hud.drawText(x, y, 1, new StringBuffer().append("").append(10 - counts[0][unitType]).toString(), -1);
                break;
            }
            case 10: {
                // Scaled by levelScale tenths. For example, a base of 120 with a scale of 15 shows
                // 180.
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[5] + unitType] * board.levelScale[0] / 10).toString(), -1);
                break;
            }
            case 11: {
                // The progress bar appears only for the entry whose index matches the stored
                // in-progress index.
                if (cooldown == cells2[6868 - cursorOffset]) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else {
                        int done = 0;
                        // A 52-pixel bar filled in proportion to progress over the required
                        // amount, which is the base times the multiplier tenths. For example,
                        // progress 6 against 12 * 10 / 10 gives 26 pixels, half full.
                        int total = 52 * cells2[6565 - cursorOffset] / (byteTable[offsetTable[42] + unitType] * board.multiplier[byteTable[offsetTable[94] + cells2[5656 - cursorOffset]]] / 10);
                        for (; done < total / (gameState.textBlocks[3][1407] & 255); done++) {
                            barWidth = gameState.textBlocks[3][1407] & 255;
                            drawPart(spriteId, x + done * barWidth, y);
                        }
                        barWidth = total % (gameState.textBlocks[3][1407] & 255);
                        drawPart(spriteId, x + done * (gameState.textBlocks[3][1407] & 255), y);
                    }
                }
                break;
            }
        }
    }

    private void drawInfoItem(int kind, int pass, int spriteId, int x, int y) {
        byte itemIndex = byteTable[offsetTable[95 + (activeColumn << 1)] + byteTable[offsetTable[96 + (activeColumn << 1)] + columnHeights[activeColumn]] + cooldown];
        switch (kind) {
            case 0: {
                if (cooldown > 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (cooldown < columnCount - 1) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // Text ids for this panel start at 85, where the stock panel's start at 71.
                hud.drawValue(x, y, 1, itemIndex + 85);
                break;
            }
            case 3: {
                drawSprite(spriteId + itemIconTable[itemIndex], x, y);
                break;
            }
            case 4: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[6] + itemIndex]).toString(), -1);
                break;
            }
            case 5: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(byteTable[offsetTable[61] + itemIndex]).toString(), -1);
                break;
            }
        }
    }

    private void handlePointerEvent(int kind, int pass, int spriteId, int x, int y) {
        switch (kind) {
            case 0: {
                // The arrows show only while nothing is in progress, which a negative stored index
                // marks. Each also needs findFreeSlot to find a slot in its direction.
                if (cells2[6868 - cursorOffset] < 0 && findFreeSlot(cooldown, -1) >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[10] >= 0)
                        drawItem(spriteId, x, y, commandIds[10], -1);
                }
                break;
            }
            case 1: {
                if (cells2[6868 - cursorOffset] < 0 && findFreeSlot(cooldown, 1) >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else if (commandIds[11] >= 0)
                        drawItem(spriteId, x, y, commandIds[11], -1);
                }
                break;
            }
            case 2: {
                // Pass 0 records the top-left corner. Pass 1 turns the corner into a size and
                // starts the drag once, and clearing dirty stops that from repeating until dirty
                // is set again.
                if (dirty) {
                    if (pass == 0) {
                        this.anchorX3 = x;
                        this.anchorY4 = y;
                    } else {
                        this.dragDeltaX = x - this.anchorX3;
                        this.dragDeltaY = y - this.anchorY4;
                        this.hud.startDrag(this.anchorX3, this.anchorY4, this.dragDeltaX, this.dragDeltaY, 1, 86 + cooldown, (byte) 1);
                        this.dirty = false;
                    }
                }
                // The HUD is painted on every second pass, whether or not a drag was just started.
                if (pass == 1)
                    this.hud.paint(this.canvases[canvasIndex]);
                break;
            }
            case 3: {
                if (pass == 0)
                    drawSprite(spriteId + cooldown, x, y);
                else if ((board.flagsA & 1L << cooldown) == 0L)
                    drawSprite(spriteId, x, y);
                else if ((board.flagsB & 1L << cooldown) != 0L && cells2[6868 - cursorOffset] < 0)
                    drawSprite(spriteId + 1, x, y);
                break;
            }
            case 4: {
                hud.drawText(x, y, 1, new StringBuffer().append("").append(constTable[indexTable[7] + cooldown]).toString(), -1);
                break;
            }
            case 5: {
                if (cells2[6868 - cursorOffset] >= 0) {
                    if (pass == 0)
                        drawSprite(spriteId, x, y);
                    else {
                        // A 34-pixel bar. For example, 5 of 10 gives 17 pixels.
                        barWidth = 34 * cells2[6565 - cursorOffset] / cells2[6767 - cursorOffset];
                        drawPart(spriteId, x, y);
                    }
                }
                break;
            }
        }
    }

	/**
	 * Builds the text message and keeps it in a field, ready to send. This method does not send
	 * it.
	 */
	final void fillMessage(MessageConnection connection)
	{
		// The "text" type yields a TextMessage, which makes the cast hold.
		message = (TextMessage) connection.newMessage("text");
		gameState.menuIndex += gameState.tileData[(gameState.tileOffsets[0] + 35)];
		message.setPayloadText(gameState.panel.requestUrl);
	}
}
