import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements CommandListener {
    int xOffset;
    int scrollBlend2;
    int field;
    byte cursorX;
    byte cursorY;
    private byte burstLevel;
    short cursorOffset;
    private short iconId;
    private short effectSprite;
    private int offsetX;
    private int offsetY;
    private byte hoverX;
    private byte hoverDir;
    private byte animFrame;
    byte bombCount;
    private byte idleTimer;
    private boolean animating;
    private short activeTrap;
    byte canvasIndex;
    private int baseX;
    private int baseY;
    private int barWidth;
    private int barOffset;
    byte[] columnHeights = new byte[6];
    int option;
    private short[] iconIds;
    private short[] spriteRanges;
    byte anchorX;
    private byte anchorY;
    private byte selectionCount;
    byte[] codes = new byte[2];
    int offsetX3;
    int offsetY3;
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

    private short[][] cellMap;

    private void paintMoveRange() {
        boolean highlighting = false;
        int highlightStart = 0;
        // Fill hidden cells with black, one rectangle per horizontal run of hidden cells
        for (int y = board.viewY - 1; y < board.viewY + board.viewRows + 1; y++) {
            if (y < 0 || y >= board.rows)
                continue;
            for (int x = board.viewX - 1; x < board.viewX + 6 + 1; x++) {
                if (x < 0)
                    continue;
                if (x >= board.columns) {
                    if (highlighting) {
                        // Past the board edge the rectangle reaches through column x, one cell
                        // beyond the last column.
                        int items = (x - highlightStart + 1);
                        canvases[canvasIndex].setColor(0);
                        // Graphics calls work in canvas pixels, so they add the board origin
                        // 15+offsetX3, 10+offsetY3 themselves. Cells are 30 by 20 pixels.
                        fillRect(canvases[canvasIndex], 15 + this.offsetX3 + (highlightStart - board.viewX) * 30, 10 + this.offsetY3 + (y - board.viewY) * 20, items * 30, 20);
                        highlighting = false;
                    }
                    continue;
                }
                int type = 0;
                // Fog bits hold 32 columns per int: column x is bit x&31 of word x>>5, so x=37
                // reads bit 5 of word 1. A clear layer-0 bit gives type 2 (black); a set layer-0
                // bit with a clear layer-1 bit gives type 1.
                if (gameState.playerSlot < 2 && (gameState.fogMasks[gameState.currentSide][0][x >> 5][y] >> (x & 31) & 1) == 0 || gameState.playerSlot == 2
                        && (((int[]) null)[y] >> (x & 31) & 1) == 0)
                    type = 2;
                else if (gameState.playerSlot < 2 && (gameState.fogMasks[gameState.currentSide][1][x >> 5][y] >> (x & 31) & 1) == 0)
                    type = 1;
                if (type == 2 && !highlighting) {
                    highlighting = true;
                    highlightStart = x;
                }
                // Hidden cells only extend the run. The last column of the scan window falls
                // through, so an open run is flushed there including that cell.
                if (type >= 2 && x + 1 < board.viewX + 6 + 1)
                    continue;
                if (highlighting) {
                    // The run spans highlightStart..x-1, plus x when x itself is hidden: a run
                    // starting at 2 that meets a visible cell at 5 covers 3 cells.
                    int items = (x - highlightStart + ((type == 2) ? 1 : 0));
                    canvases[canvasIndex].setColor(0);
                    fillRect(canvases[canvasIndex], 15 + this.offsetX3 + (highlightStart - board.viewX) * 30, 10 + this.offsetY3 + (y - board.viewY) * 20, items * 30, 20);
                    highlighting = false;
                }
            }

        }
        // Mark hidden cells that border a revealed cell
        if (gameState.playerSlot == 0)
            for (int y = board.viewY - 1; y < board.viewY + board.viewRows + 1; y++) {
                if (y < 0 || y >= board.rows)
                    continue;
                for (int x = board.viewX - 1; x < board.viewX + 6 + 1; x++) {
                    if (x < 0 || x >= board.columns)
                        continue;
                    if ((gameState.fogMasks[gameState.currentSide][0][x >> 5][y] >> (x & 31) & 1) == 0)
                        if ((x > 0 && (gameState.fogMasks[gameState.currentSide][0][x - 1 >> 5][y] >> (x - 1 & 31) & 1) != 0) || (x < board.columns - 1 && (
                            gameState.fogMasks[gameState.currentSide][0][x + 1 >> 5][y] >> (x + 1 & 31) & 1) != 0) || (y > 0 && (gameState.fogMasks[gameState.currentSide][0][x >> 5][y - 1] >> (x & 31) & 1) != 0) || (y < board.rows - 1 && (
                            gameState.fogMasks[gameState.currentSide][0][x >> 5][y + 1] >> (x & 31) & 1) != 0))
                            drawSprite(1848 + 3, (x - board.viewX) * 30 - 90, (y - board.viewY) * 20 - 60);
                }
            }
    }

    private void paintCell(int x, int y, int type) {
        // Cell codes: -1..-100 are units with id = -code, 1001..1200 stairs, 121..123 portals, 128
        // and up terrain. Stairs also pass the terrain test, so the order of the branches below
        // decides which one draws them.
        boolean isEnemy = (-this.cellMap[y][x]) >= 1 && (-this.cellMap[y][x]) <= 100;
        boolean isStairs = this.cellMap[y][x] >= 1001 && this.cellMap[y][x] <= 1200;
        boolean isTerrain = this.cellMap[y][x] >= 128;
        boolean isPortal = this.cellMap[y][x] >= 121 && this.cellMap[y][x] <= 123;
        // Unit fields sit in cells2 in blocks spaced 101 apart and indexed by id, e.g. code -7
        // reads its tile from cells2[5663]. Stairs give tile 15 or 16: 1075 gives 74/50 = 1, so
        // tile 16.
        int tile = isEnemy ? (this.cells2[5656 - this.cellMap[y][x]]) : (isStairs ? (15 + (this.cellMap[y][x] - 1001) % 100 / 50) : (isTerrain && this.cellMap[y][x] - 128 >= this.spriteRanges[14]) ? (this.iconIds[this.cellMap[y][x] - 128]) : -1);
        boolean hidden = (type == 1 && ((gameState.playerSlot < 2 && (gameState.fogMasks[gameState.currentSide][0][x >> 5][y] >> (x & 31) & 1) == 0) || (gameState.playerSlot == 2 && (((int[]) null)[y] >> (x & 31) & 1) == 0)));
        // Cells in the margin left of, above or below the view are skipped unless they hold an
        // object whose footprint (textBlocks[18] wide, [19] high) reaches into the view.
        if (x < this.board.viewX - 1 || y < this.board.viewY - 1 || y >= this.board.viewY + this.board.viewRows + 1)
            if (tile < 0 || (x < this.board.viewX - gameState.textBlocks[18][tile] || y <= this.board.viewY - gameState.textBlocks[19][tile]))
                return;
        // Only pass 1 can hide a cell. Stairs and cells without a tile stay hidden. An object is
        // still drawn if any cell of its footprint is revealed; the check starts one row above
        // when y > 0.
        if (hidden) {
            if (tile < 0 || isStairs)
                return;
            // Still drawn if any cell covered by the object is visible
            for (int ix = 0; ix < gameState.textBlocks[18][tile] && hidden; ix++) {
                for (int iy = ((y > 0) ? (-type) : 0); iy < gameState.textBlocks[19][tile] && hidden; iy++) {
                    hidden = ((gameState.playerSlot < 2 && (gameState.fogMasks[gameState.currentSide][0][x + ix >> 5][y + iy] >> (x + ix & 31) & 1) == 0) || (gameState.playerSlot == 2 && (((int[]) null)[y + iy] >> (x + ix & 31) & 1) == 0));
                }

            }
            if (hidden)
                return;
        }
        if (isPortal) {
            // Portals are drawn only while side 1 is current; for the other side nothing is drawn.
            if (gameState.currentSide == 1) {
                this.drawSprite(121 + this.cellMap[y][x] - 121 + 1316, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20);
                return;
            }
        } else if (isEnemy) {
            if (((gameState.playerSlot < 2 && (gameState.fogMasks[gameState.currentSide][1][x >> 5][y] >> (x & 31) & 1) != 0) || (gameState.playerSlot == 2 && (((int[]) null)[y] >> (x & 31) & 1) != 0)) || gameState.playerSlot > 2) {
                // Bit 0x02 of cells2[6060+id] marks a unit as handled, so a unit spanning several
                // cells is drawn once at its anchor cell (cells2[6363+id], cells2[6464+id]). This
                // method only sets the bit, never clears it.
                if ((this.cells2[6060 - this.cellMap[y][x]] & 0x02) == 0 && (this.cells2[6363 - this.cellMap[y][x]] != x || this.cells2[6464 - this.cellMap[y][x]] != y || type != 0)) {
                    // The unit body goes to canvas 0 at its anchor position. Afterwards
                    // canvasIndex is left equal to type.
                    this.canvasIndex = 0;
                    this.drawLayer(tile, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30 - this.offsetX3, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20 - this.offsetY3, 0, -this.cellMap[y][x]);
                    this.canvasIndex = (byte)type;
                }
                this.cells2[6060 - this.cellMap[y][x]] = (byte)(this.cells2[6060 - this.cellMap[y][x]] | 0x2);
            }
            if (this.cells2[6363 - this.cellMap[y][x]] == x && this.cells2[6464 - this.cellMap[y][x]] == y && (this.cells2[6060 - this.cellMap[y][x]] & 0x2) != 0) {
                this.paintUnit(x, y, type, tile);
                return;
            }
        } else {
            if (isStairs) {
                // Codes 1001..1100 use codes[0] and 1101..1200 use codes[1]. The last two digits
                // add 0..4 in steps of 20, e.g. 1150 gives codes[1] + 2.
                drawLayer(this.codes[this.cellMap[y][x] / 1101] + (this.cellMap[y][x] - 1001) % 100 / 20, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, 0);
                return;
            }
            if (isTerrain) {
                // Terrain below spriteRanges[14] is a flat sprite drawn in pass 1 only. Higher
                // codes are layered objects with a tile and a footprint.
                if (this.cellMap[y][x] - 128 < this.spriteRanges[14]) {
                    if (type == 1)
                        drawSprite(this.iconIds[this.cellMap[y][x] - 128], (x - this.board.viewX) * 30, (y - this.board.viewY) * 20);
                } else {
                    drawLayer(this.iconIds[this.cellMap[y][x] - 128], (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, 0);
                }
            }
        }
    }

    /**
     * Draws a unit at its anchor cell. The bars, marker and corner effect are drawn only in pass
     * 1.
     */
    private void paintUnit(int x, int y, int type, int tile) {
        drawLayer(tile, (x - this.board.viewX) * 30, (y - this.board.viewY) * 20, type, -this.cellMap[y][x]);
        // Any overlay needs byte 5454+id, read unsigned, to be neither 0 nor 255; the +1 wraps 255
        // to 0.
        if (type == 1 && ((int)this.cells2[5454 - this.cellMap[y][x]] + 1 & 0xFF) > 1) {
            int i = 0;
            // Bar length grows 10 px per 35 points of maximum above 100, where the maximum is the
            // unsigned byte at offsetTable[59]+tile. A maximum of 170 gives 30 + 2*10 = 50 px.
            // Division truncates toward zero, so 65 gives 20 and 80 gives 30.
            int w = 30 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35 * 10;
            int ww = gameState.textBlocks[3][1404] & 0xFF;
            // The health bar shows for the cursor's unit when it belongs to the current side, or
            // whenever bit 0x01 is set. Side is (id-1)/50: ids 1..50 are side 0, 51..100 side 1.
            if ((this.cursorOffset == this.cellMap[y][x] && (-this.cellMap[y][x] - 1) / 50 == gameState.currentSide) || (this.cells2[6060 - this.cellMap[y][x]] & 0x1) != 0) {
                this.drawSprite(1848 + 15 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35, (x - this.board.viewX) * 30 + this.gameState.textBlocks[18][tile] * 15 - 90, (y - this.board.viewY) * 20 - 60);
                // Without bit 0x01 the bar sprite steps from 1404 down to 1402 by thirds of
                // current/max: max 100 and current 40 give 39*3/100 = 1, so sprite 1403. Bit 0x01
                // picks 1406.
                this.barOffset = ((this.cells2[6060 - this.cellMap[y][x]] & 0x1) == 0) ? (1404 - ((this.cells2[5454 - this.cellMap[y][x]] & 0xFF) - 1) * 3 / (this.byteTable[this.offsetTable[59] + tile] & 0xFF)) : 1406;
                // Filled length in pixels is w*current/max. It is drawn as full ww-wide pieces and
                // then one piece of the remainder; with ww 16 and 50 px that is three pieces plus
                // 2 px.
                int tmp = w * (this.cells2[5454 - this.cellMap[y][x]] & 0xFF) / (this.byteTable[this.offsetTable[59] + tile] & 0xFF);
                this.barWidth = ww;
                for (; i < tmp / ww; i++)
                    this.drawPart(this.barOffset, this.baseX + i * this.barWidth, this.baseY);
                this.barWidth = tmp % ww;
                this.drawPart(this.barOffset, this.baseX + i * ww, this.baseY);
            }
            // A second bar, 5 px lower, is drawn for own-side units with a non-negative value at
            // 6868+id. The type entry at offsetTable[94] must not be a multiple of 3, except for
            // tiles 4 and 12, which use the limit at 6767+id instead of the table rate.
            if (this.cells2[6868 - this.cellMap[y][x]] >= 0 && (-this.cellMap[y][x] - 1) / 50 == gameState.currentSide && (this.byteTable[this.offsetTable[94] + tile] % 3 > 0 || tile == 4 || tile == 12)) {
                byte tile2 = (tile == 4 || tile == 12) ? 0 : this.board.tiles[this.byteTable[this.offsetTable[95 + (this.byteTable[this.offsetTable[94] + tile] << 1)] + this.byteTable[this.offsetTable[96 + (this.byteTable[this.offsetTable[94] + tile] << 1)] + this.columnHeights[this.byteTable[this.offsetTable[94] + tile]]] + this.cells2[6868 - this.cellMap[y][x]]]];
                this.drawSprite(1848 + 15 + ((this.byteTable[this.offsetTable[59] + tile] & 0xFF) - 100) / 35, (x - this.board.viewX) * 30 + this.gameState.textBlocks[18][tile] * 15 - 90, (y - this.board.viewY) * 20 - 60 + 5);
                int tmp = w * this.cells2[6565 - this.cellMap[y][x]] / ((tile == 4 || tile == 12) ? (this.cells2[6767 - this.cellMap[y][x]]) : (this.byteTable[this.offsetTable[42] + tile2] * this.board.rates[this.byteTable[this.offsetTable[94] + tile]] / 10));
                this.barWidth = ww;
                for (i = 0; i < tmp / ww; i++)
                    this.drawPart(1405, this.baseX + i * this.barWidth, this.baseY);
                this.barWidth = tmp % ww;
                this.drawPart(1405, this.baseX + i * ww, this.baseY);
            }
            // The marker sits over the footprint centre. Passing score+id as the frame offsets its
            // animation per unit.
            if (this.cells2[7171 - this.cellMap[y][x]] == 0)
                this.drawItem(269, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30 + (this.gameState.textBlocks[18][tile] - 1) * 15, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20 + (this.gameState.textBlocks[19][tile] - 1) * 10, (this.gameState.score - this.cellMap[y][x]), -1);
            // The corner effect draws effectSprite+0..3 at the footprint's top-left, top-right,
            // bottom-left and bottom-right cells. A negative burstLevel draws still sprites
            // instead of frame burstLevel.
            if (this.cursorOffset == this.cellMap[y][x] && this.effectSprite >= 0)
                if (this.burstLevel >= 0) {
                    this.drawItem(this.effectSprite + 0, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20, this.burstLevel, -1);
                    this.drawItem(this.effectSprite + 1, (this.cells2[6363 - this.cellMap[y][x]] + this.gameState.textBlocks[18][tile] - 1 - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20, this.burstLevel, -1);
                    this.drawItem(this.effectSprite + 2, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] + this.gameState.textBlocks[19][tile] - 1 - this.board.viewY) * 20, this.burstLevel, -1);
                    this.drawItem(this.effectSprite + 3, (this.cells2[6363 - this.cellMap[y][x]] + this.gameState.textBlocks[18][tile] - 1 - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] + this.gameState.textBlocks[19][tile] - 1 - this.board.viewY) * 20, this.burstLevel, -1);
                } else {
                    this.drawSprite(this.effectSprite + 0, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20);
                    this.drawSprite(this.effectSprite + 1, (this.cells2[6363 - this.cellMap[y][x]] + this.gameState.textBlocks[18][tile] - 1 - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] - this.board.viewY) * 20);
                    this.drawSprite(this.effectSprite + 2, (this.cells2[6363 - this.cellMap[y][x]] - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] + this.gameState.textBlocks[19][tile] - 1 - this.board.viewY) * 20);
                    this.drawSprite(this.effectSprite + 3, (this.cells2[6363 - this.cellMap[y][x]] + this.gameState.textBlocks[18][tile] - 1 - this.board.viewX) * 30, (this.cells2[6464 - this.cellMap[y][x]] + this.gameState.textBlocks[19][tile] - 1 - this.board.viewY) * 20);
                }
        }
    }

    private void paintSelection() {
        if (this.activeTrap >= 0)
            this.drawItem(this.activeTrap, (this.hoverX - this.board.viewX) * 30, (this.hoverDir - this.board.viewY) * 20, this.animFrame, -1);
        this.gameState.stage = 202410;
        // With shake, every cursor position is shifted by offsetX/offsetY. Both are zeroed
        // afterwards, so each offset lasts one call.
        if (gameState.shakeEnabled) {
            if (this.bombCount >= 0) {
                this.gameState.stage = 202420;
                // Codes 121 and up have a one-cell footprint; the others use the width and height
                // tables.
                byte bombTiles2 = (this.bombCount >= 121) ? (byte) 1 : this.gameState.textBlocks[18][this.bombCount];
                byte bombTiles3 = (this.bombCount >= 121) ? (byte) 1 : this.gameState.textBlocks[19][this.bombCount];
                for (int y0 = this.cursorY; y0 < this.cursorY + bombTiles3; y0++) {
                    // Sprite 2024 marks a cell that is empty, with animating set, and revealed on
                    // both fog layers (no fog check for slot 2 and up). Every other cell gets
                    // 2025.
                    for (int x0 = this.cursorX; x0 < this.cursorX + bombTiles2; x0++)
                        drawSprite(2024 + (((this.cellMap[y0][x0] == 0 && this.animating && (gameState.playerSlot >= 2 || (((gameState.fogMasks[gameState.currentSide][0][x0 >> 5][y0] >> (x0 & 31) & 1) != 0) && ((gameState.fogMasks[gameState.currentSide][1][x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) && (gameState.playerSlot != 2 || (((int[]) null)[y0] >> (x0 & 31) & 1) != 0))) ? 0 : 1), (x0 - board.viewX) * 30 - offsetX, (y0 - board.viewY) * 20 - offsetY);
                }
                gameState.stage = 202430;
                drawSprite(1999, (cursorX - board.viewX) * 30 - offsetX, (cursorY - board.viewY) * 20 - offsetY);
                drawSprite(2000, (cursorX + bombTiles2 - 1 - board.viewX) * 30 - offsetX, (cursorY - board.viewY) * 20 - offsetY);
                drawSprite(2001, (cursorX - board.viewX) * 30 - offsetX, (cursorY + bombTiles3 - 1 - board.viewY) * 20 - offsetY);
                drawSprite(2002, (cursorX + bombTiles2 - 1 - board.viewX) * 30 - offsetX, (cursorY + bombTiles3 - 1 - board.viewY) * 20 - offsetY);
                // The label sits one row above the cursor.
                hud.layoutText((cursorX - board.viewX) * 30 - offsetX + 2, (cursorY - 1 - board.viewY) * 20 - offsetY + 9, 0, "" + this.constTable[this.indexTable[6] + this.idleTimer] + "^", 0);
                hud.render(this.canvases[canvasIndex]);
                gameState.stage = 202440;
                // Codes from 121 draw a 20-segment outline around the cell centre, green
                // (0x00FF00) when animating, red otherwise. Segment i uses constTable entries
                // 2i..2i+3 from indexTable[8], so segments share endpoints and 42 entries are
                // read. Points are scaled to a quarter, e.g. 40 becomes 10 px.
                if (this.bombCount >= 121) {
                    this.canvases[this.canvasIndex].setColor(this.animating ? 65280 : 16711680);
                    for (int i = 0; i < 20; i++)
                        drawLine(this.canvases[this.canvasIndex], 15 + this.offsetX3 + (this.cursorX - this.board.viewX) * 30 + 15 - this.offsetX + this.constTable[this.indexTable[8] + (i << 1)] * 5 / 20, 10 + this.offsetY3 + (this.cursorY - this.board.viewY) * 20 + 10 - this.offsetY + this.constTable[this.indexTable[8] + (i << 1) + 1] * 5 / 20, 15 + this.offsetX3 + (this.cursorX - this.board.viewX) * 30 + 15 - this.offsetX + this.constTable[this.indexTable[8] + (i << 1) + 2] * 5 / 20, 10 + this.offsetY3 + (this.cursorY - this.board.viewY) * 20 + 10 - this.offsetY + this.constTable[this.indexTable[8] + (i << 1) + 3] * 5 / 20);
                }
            } else {
                this.gameState.stage = 202450;
                this.drawItem(this.iconId, (this.cursorX - this.board.viewX) * 30 - this.offsetX, (this.cursorY - this.board.viewY) * 20 - this.offsetY, this.gameState.score, -1);
                // The count appears only when positive and no rectangle selection is open.
                if (this.attrs[0][50] > 0 && this.anchorX < 0) {
                    this.hud.layoutText((this.cursorX + 1 - this.board.viewX) * 30 - this.offsetX - 7, (this.cursorY + 1 - this.board.viewY) * 20 - this.offsetY + 4, 0, "" + this.attrs[0][50], 0);
                    this.hud.render(this.canvases[this.canvasIndex]);
                }
            }
            this.offsetY = 0;
            this.offsetX = 0;
        } else if (this.bombCount >= 0) {
            this.gameState.stage = 202460;
            byte bombTiles2 = (this.bombCount >= 121) ? (byte) 1 : this.gameState.textBlocks[18][this.bombCount];
            byte bombTiles3 = (this.bombCount >= 121) ? (byte) 1 : this.gameState.textBlocks[19][this.bombCount];
            for (int y0 = this.cursorY; y0 < this.cursorY + bombTiles3; y0++) {
                for (int x0 = this.cursorX; x0 < this.cursorX + bombTiles2; x0++)
                    drawSprite(2024 + (((this.cellMap[y0][x0] == 0 && this.animating && (gameState.playerSlot >= 2 || (((gameState.fogMasks[gameState.currentSide][0][x0 >> 5][y0] >> (x0 & 31) & 1) != 0) && ((gameState.fogMasks[gameState.currentSide][1][x0 >> 5][y0] >> (x0 & 31) & 1) != 0))) && (gameState.playerSlot != 2 || (((int[]) null)[y0] >> (x0 & 31) & 1) != 0))) ? 0 : 1), (x0 - board.viewX) * 30, (y0 - board.viewY) * 20);
            }
            gameState.stage = 202470;
            drawSprite(1999, (cursorX - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSprite(2000, (cursorX + bombTiles2 - 1 - board.viewX) * 30, (cursorY - board.viewY) * 20);
            drawSprite(2001, (cursorX - board.viewX) * 30, (cursorY + bombTiles3 - 1 - board.viewY) * 20);
            drawSprite(2002, (cursorX + bombTiles2 - 1 - board.viewX) * 30, (cursorY + bombTiles3 - 1 - board.viewY) * 20);
            hud.layoutText((this.cursorX - this.board.viewX) * 30 + 2, (this.cursorY - 1 - this.board.viewY) * 20 + 9, 0, "" + this.constTable[this.indexTable[6] + this.idleTimer] + "^", 0);
            hud.render(this.canvases[this.canvasIndex]);
            this.gameState.stage = 202475;
            if (this.bombCount >= 121) {
                this.canvases[this.canvasIndex].setColor(this.animating ? 65280 : 16711680);
                for (int i = 0; i < 20; i++)
                    drawLine(this.canvases[this.canvasIndex], 15 + this.offsetX3 + (this.cursorX - this.board.viewX) * 30 + 15 + this.constTable[this.indexTable[8] + (i << 1)] * 5 / 20, 10 + this.offsetY3 + (this.cursorY - this.board.viewY) * 20 + 10 + this.constTable[this.indexTable[8] + (i << 1) + 1] * 5 / 20, 15 + this.offsetX3 + (this.cursorX - this.board.viewX) * 30 + 15 + this.constTable[this.indexTable[8] + (i << 1) + 2] * 5 / 20, 10 + this.offsetY3 + (this.cursorY - this.board.viewY) * 20 + 10 + this.constTable[this.indexTable[8] + (i << 1) + 3] * 5 / 20);
            }
        } else {
            this.gameState.stage = 202480;
            this.drawItem(this.iconId, (this.cursorX - this.board.viewX) * 30, (this.cursorY - this.board.viewY) * 20, this.gameState.score, -1);
            if (this.attrs[0][50] > 0 && this.anchorX < 0) {
                this.hud.layoutText((this.cursorX + 1 - this.board.viewX) * 30 - 7, (this.cursorY + 1 - this.board.viewY) * 20 + 4, 0, "" + this.attrs[0][50], 0);
                this.hud.render(this.canvases[this.canvasIndex]);
            }
        }
        this.gameState.stage = 202490;
        // The rectangle between anchor and cursor is clamped to the view plus a one-cell margin
        // and filled only in fast mode. Edges and corners are placed at the unclamped min and max;
        // only the loops are clamped.
        if (this.anchorX >= 0) {
            int minX = Math.max(this.board.viewX - 1, Math.min(this.cursorX, this.anchorX));
            int maxX = Math.min(this.board.viewX + 6, Math.max(this.cursorX, this.anchorX));
            int minY = Math.max(this.board.viewY - 1, Math.min(this.cursorY, this.anchorY));
            int maxY = Math.min(this.board.viewY + this.board.viewRows, Math.max(this.cursorY, this.anchorY));
            if (this.gameState.fastMode)
                for (int tmpX = minX; tmpX <= maxX; tmpX++) {
                    for (int tmpY = minY; tmpY <= maxY; tmpY++)
                        drawSprite(2023, (tmpX - this.board.viewX) * 30, (tmpY - this.board.viewY) * 20);
                }
            int i;
            for (i = minX; i <= maxX; i++) {
                drawSprite(2019, (i - this.board.viewX) * 30, (Math.min(this.cursorY, this.anchorY) - this.board.viewY) * 20);
                drawSprite(2020, (i - this.board.viewX) * 30, (Math.max(this.cursorY, this.anchorY) - this.board.viewY) * 20);
            }
            for (i = minY; i <= maxY; i++) {
                drawSprite(2021, (Math.min(this.cursorX, this.anchorX) - this.board.viewX) * 30, (i - this.board.viewY) * 20);
                drawSprite(2022, (Math.max(this.cursorX, this.anchorX) - this.board.viewX) * 30, (i - this.board.viewY) * 20);
            }
            drawSprite(1995, (Math.min(this.cursorX, this.anchorX) - this.board.viewX) * 30, (Math.min(this.cursorY, this.anchorY) - this.board.viewY) * 20);
            drawSprite(1996, (Math.max(this.cursorX, this.anchorX) - this.board.viewX) * 30, (Math.min(this.cursorY, this.anchorY) - this.board.viewY) * 20);
            drawSprite(1997, (Math.min(this.cursorX, this.anchorX) - this.board.viewX) * 30, (Math.max(this.cursorY, this.anchorY) - this.board.viewY) * 20);
            drawSprite(1998, (Math.max(this.cursorX, this.anchorX) - this.board.viewX) * 30, (Math.max(this.cursorY, this.anchorY) - this.board.viewY) * 20);
            // The selection count is shown at the cursor's lower-right.
            hud.layoutText(((this.cursorX + 1 - board.viewX) * 30) - 7, (this.cursorY + 1 - this.board.viewY) * 20 + 4, 0, "" + this.selectionCount, -1);
            hud.render(this.canvases[this.canvasIndex]);
        }
    }

}
