import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.TextMessage;

/**
 * Draws the map view, spawns units, and interprets the commands stored in saveBuffer.
 */
public final class GameScreen implements CommandListener
{
    int playerId;
    int phase;
    int cameraY2;
    
    private int extraFlag;
    private int flag;
    int mode;
    private short[] itemIds2 = new short[100];
    private String[] itemNames = new String[100];
    boolean hasFocus;
    boolean muted;
    byte cursorKind;
    private int flagQ;
    String statusText;
    byte code;
    
    private byte targetX;
    byte bombCount;
    byte canvasIndex;
    
    private byte cursorFrame2;
    boolean actionPending;
    private short actionId;
    
    private int baseX;
    private int baseY;
    private int barWidth;
    private int barOffset;
    private int activeColumn;
    int cooldown;
    
    private int columnCount;
    private int stepTimer;
    private int experience;
    int cursor2;
    
    private int highlight;
    private int animStepB;
    int cursorPos2;
    int action;
    
    private boolean needsRedraw;
    int actionTarget;
    int offsetX3;
    int offsetY3;
    
    private int cellWidthPx;
    private int cellHeightPx;
    private int offX;
    private int offY;
    
    private int baseX2;
    private int baseY3;
    private int cameraX;
    private int cameraY;
    
    private int extra;
    private boolean cameraDirty;
    byte[] saveBuffer;
    
    byte scriptLength;
    byte opIndex;
    
    int scriptPos;
    private int opSize;
    
    private boolean running;
    private String caption;
    
    private int itemCount;
    short[] itemIds = new short[50];
    
    private byte[] checks = new byte[50];
    
    private String[][] cells = new String[3][50];
    byte subStep;
    
    private String messageText;
    private TextMessage message;
    
    private RecordStore store;
    
    GameCanvas gameState;
    Board board;
    LevelLoader hud;
    
    ScoreUploader connection;
    
    byte[] byteTable;
    
    short[] offsetTable;
    private short[] constTable;
    private short[] indexTable;
    private Graphics[] canvases;
    private byte[] cells2;
    
    private short[][] cellMap;
    
    private int baseY2;
    
    
    private void drawMapView()
    {
        code = 4;
        this.gameState.stage = 203010;
        
        if (code != 4)
        {
            this.canvases[1].drawImage(this.gameState.frames[0], byteTable[offsetTable[12] + (code << 1)] * 20, byteTable[offsetTable[12] + (code << 1) + 1] * 20, 0);
            this.canvases[0].drawImage(this.gameState.frames[1], 0, 0, 0);
        }
        else
        {
            this.gameState.stage = 203020;
            clearSelection(false);
            code = 4;
            this.gameState.stage = 203030;
            
            if (this.cameraDirty)
            {
                // Recentres on the player only while cameraDirty is set. The +3 is the middle of
                // the 6-column player area that spawnUnit also tests against.
                this.cameraX = this.board.playerX + 3;
                this.cameraY = this.board.playerY + this.board.playerHeight / 2;
                this.cameraDirty = false;
            }
            // A board narrower than 160 px is shown whole and does not scroll.
            if (this.board.columns * extra < 160)
            {
                this.cellWidthPx = this.board.columns * extra;
                baseX2 = 0;
            }
            else
            {
                this.cellWidthPx = 160;
                // Keeps the visible window of cellWidthPx / extra columns inside the board.
                // Example: extra 4 shows 40 columns, so cameraX 50 gives first column 30, clamped
                // to 0..columns - 40.
                baseX2 = Board.clamp(this.cameraX - this.cellWidthPx / 2 / extra, 0, this.board.columns - this.cellWidthPx / extra);
            }
            if (this.board.rows * extra < 200)
            {
                this.cellHeightPx = this.board.rows * extra;
                baseY3 = 0;
            }
            else
            {
                this.cellHeightPx = 200;
                baseY3 = Board.clamp(cameraY - this.cellHeightPx / 2 / extra, 0, this.board.rows - this.cellHeightPx / extra);
            }
            this.gameState.stage = 203040;
            // Centres the map in a 176 by 220 area, so a map 160 px wide gets offX 8.
            offX = (176 - this.cellWidthPx) / 2;
            offY = (220 - this.cellHeightPx) / 2;
            // углы рамки
            drawSprite(2043, offX - 90, offY - 60);
            drawSprite(2044, offX + this.cellWidthPx - 90, offY - 60);
            drawSprite(2045, offX + this.cellWidthPx - 90, offY + this.cellHeightPx - 60);
            drawSprite(2046, offX - 90, offY + this.cellHeightPx - 60);
            this.gameState.stage = 203050;
            // стороны рамки
            for (int i = 0; i < this.cellWidthPx; i += 20) drawSprite(2047, offX + i - 90, offY - 60);
            for (int i = 0; i < this.cellHeightPx; i += 20) drawSprite(2048, offX + this.cellWidthPx - 90, offY + i - 60);
            for (int i = 0; i < this.cellWidthPx; i += 20) drawSprite(2049, offX + i - 90, offY + this.cellHeightPx - 60);
            for (int i = 0; i < this.cellHeightPx; i += 20) drawSprite(2050, offX - 90, offY + i - 60);
            this.canvases[this.canvasIndex].setColor(0x721);
            fillRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + offX, 10 + this.offsetY3 + offY, this.cellWidthPx, this.cellHeightPx);
        }
        this.gameState.stage = 203060;
        setClipRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + offX, 10 + this.offsetY3 + offY, this.cellWidthPx, this.cellHeightPx);
        
        int left = code == 1 ? offX + this.cellWidthPx - 20 : offX;
        int right = code == 0 ? offX + 20 : offX + this.cellWidthPx;
        int top = code == 3 ? offY + this.cellHeightPx - 20 : offY;
        int bottom = code == 2 ? offY + 1 : offY + this.cellHeightPx;
        int runStart = 0;
        int runLength = 0;
        byte runColor = -1;
        int runShade = -1;
        
        this.gameState.stage = 203070;
        // клетки одного цвета подряд в строке закрашиваются одним прямоугольником
        for (int y = top; y < bottom; y += extra)
        {
            for (int x = left; x < right; x += extra)
            {
                // A pixel position maps back to a cellMap row and column through the scroll base
                // and the cell size extra.
                short cell = cellMap[baseY3 + (y - offY) / extra][baseX2 + (x - offX) / extra]; // получить индекс типа клеточки
                int shade = 0;
                
                this.gameState.stage = 203080;
                if (this.gameState.graphicsQuality < 2)
                {
                    // проверить биты видимости клеточки
                    if ((this.gameState.pixelCache[this.gameState.playerSlot][0][baseX2 + (x - offX) / extra >> 5][baseY3 + (y - offY) / extra] >> (baseX2 + (x - offX) / extra & 0x1F) & 0x01) == 0) cell = -101;
                    else if ((this.gameState.pixelCache[this.gameState.playerSlot][1][baseX2 + (x - offX) / extra >> 5][baseY3 + (y - offY) / extra] >> (baseX2 + (x - offX) / extra & 0x1F) & 0x01) == 0)
                    {
                        // Cells -1 to -100 hold unit ids written by spawnUnit. A unit whose byte
                        // at cells2[6060 + id] has bit 1 clear is drawn as cell 0.
                        if (-cell >= 1 && -cell <= 100 && (this.cells2[6060 - cell] >> 1 & 0x01) == 0) cell = 0;
                        shade = 3;
                    }
                }
                
                this.gameState.stage = 203081;
                if (this.gameState.graphicsQuality == 2 && (((int[]) null)[baseY3 + (y - offY) / extra] >> (baseX2 + (x - offX) / extra & 0x1F) & 0x01) == 0) cell = -101;
                
                this.gameState.stage = 203082;
                for (int kind = 0; kind < 0x0F; kind++)
                {
                    // The kind is the first of 15 thresholds that the cell value does not exceed,
                    // so the thresholds have to rise with kind. A cell above all of them draws
                    // nothing and leaves the current run untouched.
                    if (cell <= this.constTable[this.indexTable[0x03] + kind])
                    {
                        this.gameState.stage = 203083;
                        // On the last cell of a row the open run is always flushed, so a rectangle
                        // never spans two rows.
                        if (x >= (right - extra)) // дошли до конца строки
                        {
                            this.gameState.stage = 203084;
                            // Runs are matched on the byte in table 0x4F plus shade, not on the
                            // RGB values. Neighbouring kinds that share that byte merge into one
                            // rectangle in the run's colour.
                            if (runColor == this.byteTable[this.offsetTable[0x4F] + kind] && runShade == shade)
                            {
                                runLength++;
                                fillRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + runStart, 10 + this.offsetY3 + y, runLength * extra, extra);
                            }
                            else
                            {
                                fillRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + runStart, 10 + this.offsetY3 + y, runLength * extra, extra);
                                // Shade 0 reads red, green and blue from tables 0x49, 0x4A and
                                // 0x4B. Shade 3 reads them from 0x4C, 0x4D and 0x4E.
                                this.canvases[this.canvasIndex].setColor(this.byteTable[this.offsetTable[0x49 + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4A + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4B + shade] + kind] & 0xFF);
                                fillRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + x, 10 + this.offsetY3 + y, extra, extra);
                            }
                            this.gameState.stage = 203085;
                            runLength = 0;
                            runColor = -1;
                        }
                        else // середина строки
                        {
                            if (runColor == this.byteTable[this.offsetTable[0x4F] + kind] && runShade == shade) runLength++;
                            else
                            {
                                this.gameState.stage = 203086;
                                // The old run must be filled before setColor, because fillRect
                                // paints with the current colour.
                                if (runLength > 0) fillRect(this.canvases[this.canvasIndex], 15 + this.offsetX3 + runStart, 10 + this.offsetY3 + y, runLength * extra, extra);
                                this.gameState.stage = 203087;
                                runLength = 1;
                                runColor = this.byteTable[this.offsetTable[0x4F] + kind];
                                runStart = x;
                                runShade = shade;
                                this.canvases[this.canvasIndex].setColor(this.byteTable[this.offsetTable[0x49 + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4A + shade] + kind] & 0xFF, this.byteTable[this.offsetTable[0x4B + shade] + kind] & 0xFF);
                            }
                        }
                        break;
                    }
                }
            }
        }
        this.gameState.stage = 203090;
        // The overlay grid is shifted by the scroll offset modulo its 20 px step, so it moves with
        // the map. Example: extra 4 and baseX2 7 shift it 8 px left.
        for (int y = top - baseY3 * extra % 20; y < bottom; y += 20) for (int x = left - baseX2 * extra % 20; x < right; x += 20) drawSprite(2051, x, y);
        // Widens the clip again so later drawing is not cut to the map window.
        setClipRect(this.canvases[this.canvasIndex], 0, 0, 500, 500);
        code = -1;
    }
    
    final void drawScreen()
    {
        if (code != -1)
        {
            canvasIndex = 0;
            // Bitset test on byte action >> 3 of table 0x57, bit action & 7. Example: action 10
            // checks bit 2 of byte 1. Table 0x59 below uses the same layout.
            if ((this.byteTable[this.offsetTable[0x57] + (action >> 3)] & (0x01 << (action & 7))) != 0 || (action == 2 && actionTarget >= 134))
            {
                clearSelection(false);
                needsRedraw = false;
            }
            else
            {
                drawSprite(2155, 0, 0);
                needsRedraw = true;
            }
            // Resetting code means this background step runs once until code is set again.
            code = -1;
        }
        canvasIndex = 1;
        this.canvases[canvasIndex].drawImage(this.gameState.frames[0], 0, 0, 0);
        if (this.actionId >= 0) drawItem(this.actionId, 88, 110, this.cursorFrame2, -1);
        else
        {
            if (action == 12 || action == 9) drawLayer(141, 88, 110, 1, 0);
            else if (action == 46 || action == 84 || action == 87) drawLayer(138, 88, 110, 1, 0);
            else if (action == 62) drawLayer(142, 88, 110, 1, 0);
            else if (action == 18) drawLayer(140, 88, 110, 1, 0);
            else if (action == 8) drawLayer(143, 88, 110, 1, 0);
            else
            {
                if ((this.byteTable[this.offsetTable[0x59] + (action >> 3)] & (0x01 << (action & 7))) != 0)
                {
                    this.actionPending = true;
                    drawLayer(139, 88, 110, 1, 0);
                }
                else
                {
                    this.actionPending = false;
                    drawLayer(139, 88, 110, 1, 0);
                    // The sprite index grows by one for every 10 experience above 40. Experience
                    // 65 gives +2, and anything up to 49 gives +0.
                    drawSprite(0x762 + Math.max((this.experience - 40) / 10, 0), -2, this.baseY2 + ((this.highlight * 6) + 3) - 2 - 60);
                }
            }
        }
        drawLayer(144, 0, 220, 1, 0);
    }
    
    /**
     * Marks the cell with 0x05 and clears checkValue before asking canPlace, and returns true when
     * placement is refused. Coordinates are cast to byte, so they must lie in -128..127.
     */
    private boolean isBlocked(int x, int y)
    {
        this.board.markCell((byte) x, (byte) y, 0x05);
        
        this.board.checkValue = 0;
        
        if (!this.board.canPlace((byte) x, (byte) y, -1, 0x05, 1)) return true;
        
        else return false;
    }
    
    /**
     * Puts a unit with its top-left corner at x, y into the first free slot of its group. Returns
     * false when the group already counts 50 units or no slot is free.
     */
    final boolean spawnUnit(byte unitType, int x, int y, int group, int spawnUnit, boolean isBot)
    {
        byte unitId;
        
        if (this.gameState.statusValues[group][1] >= 50) return false;
        // занять первый свободный слот юнита в группе
        for (unitId = (byte) ((group * 50) + 1); unitId <= (group + 1) * 50; unitId++)
        {
            // A slot counts as taken only while its byte at offset 5454 is non-zero.
            if (cells2[unitId + 5454] == 0)
            {
                cells2[unitId + 6363] = (byte) x;
                cells2[unitId + 6464] = (byte) y;
                // Width comes from textBlocks[18] and height from textBlocks[19]. Example: width 4
                // at x 10 gives centre 12 and last column 13. The bottom value is y plus height,
                // one past the last row.
                cells2[unitId + 5252] = (byte) (x + this.gameState.textBlocks[18][unitType] / 2);
                cells2[unitId + 5353] = (byte) (y + this.gameState.textBlocks[19][unitType] / 2);
                cells2[unitId + 6161] = (byte) (cells2[unitId + 6363] + this.gameState.textBlocks[18][unitType] - 1);
                cells2[unitId + 6262] = (byte) (cells2[unitId + 6464] + this.gameState.textBlocks[19][unitType]);
                cells2[unitId + 5656] = unitType;
                if (isBot)
                {
                    cells2[unitId + 5454] = this.byteTable[this.offsetTable[0x3B] + unitType];
                    cells2[unitId + 6060] = 0;
                }
                else
                {
                    // Non-bots start at a tenth of the unsigned table value, so 200 gives 20. Bots
                    // take the table byte as it is.
                    cells2[unitId + 5454] = (byte) ((this.byteTable[this.offsetTable[0x3B] + unitType] & 0xFF) / 10);
                    cells2[unitId + 6060] = 1;
                }
                cells2[unitId + 6565] = cells2[unitId + 5959] = cells2[unitId + 5757] = cells2[unitId + 7070] = 0;
                cells2[unitId + 6868] = cells2[unitId + 6767] = -1;
                cells2[unitId + 6666] = (byte) spawnUnit;
                // The unit keeps the counter value from before the increment, so units are
                // numbered in spawn order.
                cells2[unitId + 5858] = this.gameState.spawnCount;
                cells2[unitId + 6969] = -1;
                cells2[unitId + 5555] = 0;
                this.gameState.spawnCount++;
                for (int l = y; l < y + this.gameState.textBlocks[19][unitType]; l++)
                {
                    // The footprint in cellMap holds -unitId, which drawMapView reads as a unit
                    // cell.
                    for (int l1 = x; l1 < x + this.gameState.textBlocks[18][unitType]; l1++) cellMap[l][l1] = (byte) -unitId;
                }
                this.gameState.statusValues[group][1]++;
                if (group == this.gameState.playerSlot)
                {
                    this.bombCount = -1;
                    if (this.gameState.graphicsQuality == 2) this.board.placeMarker(cells2[unitId + 5252], cells2[unitId + 5353], this.board.unitKinds[unitType]);
                }
                if (unitType == 12) cells2[unitId + 6565] = 24;
                this.board.setOccupant(-unitId);
                this.board.refreshColumn(group);
                if (group == this.gameState.pendingEvent && this.byteTable[this.offsetTable[0x5E] + unitType] % 3 == 0) this.board.spawnCounts[spawnUnit]++;
                // code is set to 4 when the footprint overlaps the player rectangle, 6 columns by
                // playerHeight rows from playerX, playerY.
                if ((x + this.gameState.textBlocks[18][unitType]) > this.board.playerX && (y + this.gameState.textBlocks[19][unitType]) > this.board.playerY && x < this.board.playerX + 6 && y < this.board.playerY + this.board.playerHeight) this.code = 4;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs commands from saveBuffer at scriptPos until scriptLength commands are done or a command
     * clears running to wait on a screen.
     */
    final void runScript()
    {
        byte p;
        
        this.running = true;
        // Returns with running still true when every command is already done.
        if (this.opIndex >= this.scriptLength) return;
        do
        {
            if (this.opIndex >= this.scriptLength || !this.running) break;
            // заголовок команды: длина (4 байта) и код (1 байт)
            this.opSize = (this.saveBuffer[this.scriptPos++] & 0xFF) << 24 | (this.saveBuffer[this.scriptPos++] & 0xFF) << 16 | (this.saveBuffer[this.scriptPos++] & 0xFF) << 8 | this.saveBuffer[this.scriptPos++] & 0xFF;
            p = this.saveBuffer[this.scriptPos++];
            this.opSize--;
            switch (p)
            {
                case 0:
                    readDialog();
                    break;
                
                case 1:
                {
                    this.messageText = "";
                    int t = this.saveBuffer[this.scriptPos] & 0xFF;
                    for (int i = 0; i < t; i++)
                    {
                        // Each byte, read unsigned, is mapped through tables 0x8B and 0x8C and
                        // written from writePos[1][0xD8] on. writePos[1][0xD9] then marks the end.
                        this.hud.charCodes[1][i + this.hud.writePos[1][0xD8]] = this.byteTable[this.offsetTable[0x8B] + (this.saveBuffer[(this.scriptPos + 1) + i] & 0xFF)];
                        this.hud.charFlags[1][i + this.hud.writePos[1][0xD8]] = this.byteTable[this.offsetTable[0x8C] + (this.saveBuffer[(this.scriptPos + 1) + i] & 0xFF)];
                    }
                    this.hud.writePos[1][0xD9] = (short) (this.hud.writePos[1][0xD8] + t);
                    int pos = t + 1;
                    // After the t mapped bytes come a length byte and that many bytes, each taken
                    // as one char.
                    int textLength = this.saveBuffer[this.scriptPos + pos] & 0xFF;
                    pos++;
                    for (int i2 = 0; i2 < textLength; i2++) this.messageText = this.messageText + ((char) (this.saveBuffer[pos + this.scriptPos + i2] & 0xFF));
                    setScreen(0x33, true);
                    this.running = false;
                    break;
                }
                
                case 3:
                {
                    if (!this.muted)
                    {
                        // Bit 7 of the byte becomes bit 0 of j and bit 6 becomes bit 1, and phase
                        // counts the set bits. Example: 0xC0 gives j 3 and phase 2.
                        int j = this.saveBuffer[this.scriptPos] >> 7 & (0x01) | this.saveBuffer[this.scriptPos] >> 5 & (0x02);
                        if (this.cameraY2 != j)
                        {
                            this.cameraY2 = j;
                            this.phase = (this.cameraY2 & 0x01) + (this.cameraY2 >> 1 & 0x01);
                            if (this.flag != 0 && this.flagQ < 3) this.flag = 0;
                            saveProgressStore();
                        }
                    }
                    break;
                }
                
                case 4:
                {
                    // Big-endian 32-bit id.
                    this.playerId = ((this.saveBuffer[this.scriptPos] & 0xFF) << 24) | ((this.saveBuffer[this.scriptPos + 1] & 0xFF) << 16) |
                        ((this.saveBuffer[this.scriptPos + 2] & 0xFF) << 8) | (this.saveBuffer[this.scriptPos + 3] & 0xFF);
                    saveProgressStore();
                    break;
                }
                
                case 5:
                {
                    loadMessage();
                    break;
                }
                
                case 6:
                {
                    loadTitle();
                    break;
                }
                
                case 7:
                {
                    int k = this.saveBuffer[this.scriptPos] & 0xFF;
                    int i1 = this.scriptPos + 1;
                    // extraFlag is taken from the first value byte, and only when the count byte
                    // is at least 1.
                    if (k >= 1)
                    {
                        this.extraFlag = this.saveBuffer[i1];
                        saveProgressStore();
                    }
                    break;
                }
                
                case 20:
                {
                    readItemTable();
                    break;
                }
                
                case 21:
                {
                    saveRecord();
                    break;
                }
                
                case 2:
                default:
                    break;
            }
            // Opcode 0 runs twice. While bit 0 of subStep is clear, subStep becomes 1, opIndex
            // steps back and scriptPos rewinds over the 5 header bytes (4 size, 1 code), so the
            // next pass re-reads the same command.
            if (p == 0 && (this.subStep & (0x01)) == 0) // команда 0 читается ещё раз на следующем шаге
            {
                this.subStep = (byte) (((this.subStep & (0x01)) + 1));
                this.opIndex--;
                this.scriptPos -= 5;
            }
            else this.scriptPos += this.opSize;
            this.opIndex++;
        } while (true);
        // With flag set and connection status 6, screen 0x59 is shown and the switch below is
        // skipped.
        if (this.running && this.flag != 0 && this.connection.status == 6)
        {
            setScreen(0x59, true);
            return;
        }
        if (this.running && this.action != this.animStepB)
        {
            setScreen(this.animStepB, false);
            this.cooldown = this.cursorPos2;
            this.gameState.lastKeyCode = -1;
        }
    }
    
    /**
     * The payload is the caption length and bytes, then the item count, then per item a big-endian
     * 2-byte id, a check byte and three length-prefixed strings. itemCount must not exceed 50, the
     * size of itemIds, checks and cells.
     */
    private void readItemTable()
    {
        byte i = this.saveBuffer[this.scriptPos];
        this.caption = "";
        for (int i1 = 0; i1 < i; i1++) this.caption = this.caption + ((char) (this.saveBuffer[(this.scriptPos + 1) + i1] & 0xFF));
        int pos = i + 1;
        this.itemCount = this.saveBuffer[this.scriptPos + pos];
        pos++;
        for (int k = 0; k < this.itemCount; k++)
        {
            this.itemIds[k] = (short) (((this.saveBuffer[this.scriptPos + pos] & 0xFF) << 8) | (this.saveBuffer[this.scriptPos + pos + 1] & 0xFF));
            this.checks[k] = this.saveBuffer[this.scriptPos + pos + 2];
            pos += 3;
            for (int i2 = 0; i2 < 3; i2++)
            {
                byte i3 = this.saveBuffer[this.scriptPos + pos];
                pos++;
                this.cells[i2][k] = "";
                for (int i4 = 0; i4 < i3; i4++) this.cells[i2][k] = this.cells[i2][k] + ((char) (this.saveBuffer[(pos + this.scriptPos) + i4] & 0xFF));
                pos += i3;
            }
            if (this.checks[k] > 0)
            {
                // отметить, если такой элемент уже сохранён
                for (int j1 = (this.mode - 1) * 50; j1 < this.mode * 50; j1++)
                {
                    if (this.itemIds[k] != this.itemIds2[j1])
                        continue;
                    this.checks[k]++;
                    break;
                }
            }
        }
        this.action = 6;
        setScreen(0x08, true);
        this.running = false;
    }
    
    /**
     * The payload is a 2-byte id, the name length and bytes, then a 4-byte size i3 followed by i3
     * data bytes.
     */
    private void saveRecord()
    {
        short id = (short) (this.saveBuffer[this.scriptPos] << 8 | this.saveBuffer[this.scriptPos + 1] & 0xFF);
        String s = "";
        byte i1 = this.saveBuffer[this.scriptPos + 2];
        for (int i2 = 0; i2 < i1; i2++) s = s + ((char) (this.saveBuffer[(this.scriptPos + 3) + i2] & 0xFF));
        int i3 = ((this.saveBuffer[(3 + this.scriptPos) + i1] & 0xFF) << 24) | ((this.saveBuffer[(4 + this.scriptPos) + i1] & 0xFF) << 16) | ((this.saveBuffer[(5 + this.scriptPos) + i1] & 0xFF) << 8) | (this.saveBuffer[(6 + this.scriptPos) + i1] & 0xFF);
        // сохранить данные в первый свободный слот
        for (int slot = (this.mode - 1) * 50; slot < this.mode * 50; slot++)
        {
            // A slot is free when its id is negative. Only the first free slot is tried: if
            // writing it fails, the loop breaks and screen 0x38 is shown.
            if (this.itemIds2[slot] >= 0) continue;
            boolean flag = false;
            
            try
            {
                // Slots below 10 get an extra 0 so the number part keeps two digits: slot 7 gives
                // "aow2207", slot 42 gives "aow2242".
                String s3 = (slot < 10 ? "aow220" : "aow22") + slot;
                try
                {
                    // The store is deleted first so it ends up holding only this record. The
                    // exception when no store exists is ignored.
                    RecordStore.deleteRecordStore(s3);
                }
                catch (Exception exception2) { }
                
                this.store = RecordStore.openRecordStore(s3, true);
                
                // The last two bytes of the 4-byte size are overwritten with its low 16 bits,
                // big-endian, and the record starts there. The record is a 2-byte length followed
                // by i3 payload bytes. Example: i3 = 300 writes 0x01, 0x2C and stores 302 bytes.
                // saveBuffer is changed in place.
                this.saveBuffer[5 + this.scriptPos + i1] = (byte) (i3 >> 8);
                this.saveBuffer[6 + this.scriptPos + i1] = (byte) i3;
                this.store.addRecord(this.saveBuffer, 5 + this.scriptPos + i1, (i3 + 2));
                this.store.closeRecordStore();
                flag = true;
            }
            catch (Exception exception1) { }
            
            // Only a successful write updates the slot tables and settings.
            if (flag)
            {
                this.itemIds2[slot] = id;
                this.itemNames[slot] = s;
                saveSettings();
                this.action = -1;
                setScreen(0x37, true);
                this.running = false;
                return;
            }
            break;
        }
        
        this.action = -1;
        setScreen(0x38, true);
        this.running = false;
    }
    
    /**
     * j advances over every field even when nothing is stored, so later fields stay aligned. Pass
     * 0 builds stringTable, pass 1 loads only the activeIndex entry's strings and flags, and
     * subStep 2 reads that entry's character block.
     */
    private void readDialog()
    {
        int j = 0;
        this.gameState.versionCode = this.saveBuffer[this.scriptPos + j++];
        byte k = this.saveBuffer[this.scriptPos + j++];
        if (this.subStep == 0) this.gameState.stringTable = new String[k];
        for (byte k1 = 0; k1 < k; k1++)
        {
            if (this.subStep == 0) this.gameState.stringTable[k1] = "";
            byte i2 = this.saveBuffer[this.scriptPos + j++];
            for (byte i3 = 0; i3 < i2; i3++)
            {
                if (this.subStep == 0)
                {
                    this.gameState.stringTable[k1] += ((char) (this.saveBuffer[this.scriptPos + j++] & 0xFF));
                }
                else j++;
            }
            boolean flag = this.subStep == 1 && k1 == this.gameState.activeIndex;
            if (flag)
            {
                // The five status flags are cleared before the active entry's flags are read.
                for (byte j2 = 0; j2 < 5; j2++) this.gameState.statusFlags[j2] = 0;
            }
            byte i4 = this.saveBuffer[this.scriptPos + j++];
            for (byte i5 = 0; i5 < i4; i5++)
            {
                byte j3 = this.saveBuffer[this.scriptPos + j++];
                // Each string has four language variants, each one length-prefixed.
                for (byte lang = 0; lang < 4; lang++)
                {
                    if (flag) this.gameState.localizedStrings[lang][j3] = "";
                    byte i6 = this.saveBuffer[this.scriptPos + j++];
                    for (byte i7 = 0; i7 < i6; i7++)
                    {
                        if (flag)
                            this.gameState.localizedStrings[lang][j3] += ((char) (this.saveBuffer[this.scriptPos + j++] & 0xFF));
                        else j++;
                    }
                }
                if (flag) this.gameState.statusFlags[j3] = this.saveBuffer[this.scriptPos + j++];
                else j++;
            }
        }
        
        if (this.subStep == 2)
        {
            for (byte j1 = 0; j1 < k; j1++)
            {
                boolean flag1 = j1 == this.gameState.activeIndex;
                // Big-endian 16-bit count of character bytes.
                int k2 = ((this.saveBuffer[this.scriptPos + j++] & 0xFF) << 8) + (this.saveBuffer[this.scriptPos + j++] & 0xFF);
                for (int j4 = 0; j4 < k2; j4++)
                {
                    if (flag1)
                    {
                        this.hud.charCodes[1][j4 + this.hud.writePos[1][0xD9]] = this.byteTable[this.offsetTable[0x8B] + (this.saveBuffer[this.scriptPos + j] & 0xFF)];
                        this.hud.charFlags[1][j4 + this.hud.writePos[1][0xD9]] = this.byteTable[this.offsetTable[0x8C] + (this.saveBuffer[this.scriptPos + j++] & 0xFF)];
                    }
                    else j++;
                }
                
                if (flag1)
                {
                    this.hud.writePos[1][0xD9] += k2;
                    // Nothing after the active entry is needed, so the loop stops here.
                    break;
                }
            }
        }
        // Pass 0 pauses the script on screen 0x34, and pass 1 saves settings.
        if (this.subStep == 0)
        {
            this.action = -1;
            setScreen(0x34, true);
            this.running = false;
            return;
        }
        if (this.subStep == 1) saveSettings();
        return;
    }

}
