/*
 * Draws text with system fonts from three sets, each loaded from the resource "/t" plus the set
 * number, holding a font size and style, an anchor, four colours, a glyph table and up to 217
 * texts stored as glyph indices with per-glyph colour flags. Single-line text is queued by
 * drawText, drawTextId or drawChars into shared pending buffers, then painted and cleared by
 * render. Boxed text is word-wrapped by layoutText and drawn by paint, scrolled through position,
 * with atTop and atBottom reporting the ends. Every screen position passes through the same offset
 * and shake adjustment.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LevelLoader {
    byte[][] charCodes = new byte[3][];
    byte[][] charFlags = new byte[3][];
    /**
     * Prefix offsets per set: text t occupies sizes[p][t] up to sizes[p][t+1] in charCodes and
     * charFlags; slot 0 stays 0.
     */
    short[][] sizes = new short[3][218];
    int pendingCount = 0;
    /**
     * Index of the newest queued entry, so a caller can read its width from widths.
     */
    int lastEntry = 0;
    int[] widths = new int[100];
    int position = 0;
    boolean atBottom = true;
    boolean atTop = true;
    private GameCanvas canvas;
    private Font[] fonts = new Font[3];
    private int[] anchors = new int[3];
    private int[][] colors = new int[3][4];
    private char[][] glyphs = new char[3][];
    private byte[] pendingCodes = new byte[2000];
    private byte[] pendingFlags = new byte[2000];
    /**
     * Entry i spans pendingStarts[i] to pendingStarts[i+1]; slot 0 is never written and stays 0,
     * so filling restarts at the buffer's start after each render.
     */
    private int[] pendingStarts = new int[101];
    private int[] pendingX = new int[100];
    private int[] pendingY = new int[100];
    private int[] pendingParts = new int[100];
    private int[] pendingColors = new int[100];
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int boxPart;
    private int boxAlign;
    private int lineCount = 0;
    private int[] lineStarts;
    private int[] lineEnds;

    public LevelLoader(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
    }

    final void loadPart(int part) {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/t" + part));
            // Resource order: size byte, style byte, anchor byte, four colour ints, glyph count
            // and chars, total code length, text count, then each text's length, codes and flags.
            int size = dataInputStream.readByte();
            this.fonts[part] = Font.getFont(Font.FACE_SYSTEM, dataInputStream.readByte(), size);
            this.anchors[part] = dataInputStream.readByte();
            for (int i = 0; i < 4; ++i) {
                this.colors[part][i] = dataInputStream.readInt();
            }
            this.glyphs[part] = new char[dataInputStream.readUnsignedShort()];
            for (int i = 0; i < this.glyphs[part].length; ++i) {
                this.glyphs[part][i] = dataInputStream.readChar();
            }
            this.charCodes[part] = new byte[dataInputStream.readUnsignedShort()];
            this.charFlags[part] = new byte[this.charCodes[part].length];
            int count = dataInputStream.readUnsignedShort();
            short[] offsets = this.sizes[part];
            for (int text = 0; text < 217; ++text) {
                // Texts past the stored count get length 0, so their start and end offsets match
                // and they draw nothing.
                int length = text < count ? dataInputStream.readUnsignedShort() : 0;
                offsets[text + 1] = (short)(offsets[text] + length);
                dataInputStream.readFully(this.charCodes[part], offsets[text], length);
                dataInputStream.readFully(this.charFlags[part], offsets[text], length);
            }
            dataInputStream.close();
        } catch (Exception exception) {
            // A missing or short resource is ignored, leaving that set partly filled.
            return;
        }
    }

    /**
     * This and the three setters act on set 1 only; offsets written here are used as given by
     * every later draw.
     */
    final short getTextStart(int index) {
        return this.sizes[1][index];
    }

    final void setTextStart(int index, short offset) {
        this.sizes[1][index] = offset;
    }

    final void setCode(int index, byte code) {
        this.charCodes[1][index] = code;
    }

    final void setFlag(int index, byte flag) {
        this.charFlags[1][index] = flag;
    }

    final void drawText(int x, int y, int font, String text, int style) {
        int start = this.pendingStarts[this.pendingCount];
        for (int i = 0; i < text.length(); ++i) {
            // Only the low byte of each char indexes the two canvas tables, so codes run 0 to 255.
            int c = text.charAt(i) & 255;
            this.pendingCodes[start + i] = this.canvas.tileData[this.canvas.tileOffsets[139] + c];
            this.pendingFlags[start + i] = this.canvas.tileData[this.canvas.tileOffsets[140] + c];
        }
        // Style s gives colour slot s + 1 to glyphs whose flag is 0; drawTextId passes slot 0.
        this.queue(x, y, font, start + text.length(), style + 1);
    }

    final void drawTextId(int x, int y, int font, int text) {
        int start = this.pendingStarts[this.pendingCount];
        int from = this.sizes[font][text];
        int length = this.sizes[font][text + 1] - from;
        System.arraycopy(this.charCodes[font], from, this.pendingCodes, start, length);
        System.arraycopy(this.charFlags[font], from, this.pendingFlags, start, length);
        this.queue(x, y, font, start + length, 0);
    }

    final void drawChars(int x, int y, int font, byte[] chars, byte count, int style) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            text.append((char)(chars[i] & 255));
        }
        this.drawText(x, y, font, text.toString(), style);
    }

    private void queue(int x, int y, int font, int end, int color) {
        int entry = this.pendingCount;
        this.pendingStarts[entry + 1] = end;
        // The width is measured when queued, so render can apply the set's anchor without
        // measuring again.
        this.pendingX[entry] = this.screenX(x);
        this.pendingY[entry] = this.screenY(y);
        this.pendingParts[entry] = font;
        this.pendingColors[entry] = color;
        this.widths[entry] = this.width(font, this.pendingCodes, this.pendingStarts[entry], end);
        this.lastEntry = entry;
        this.pendingCount = entry + 1;
    }

    final void render(Graphics graphics) {
        for (int i = 0; i < this.pendingCount; ++i) {
            int part = this.pendingParts[i];
            int x = this.pendingX[i];
            // With HCENTER a 40-pixel entry at x 100 starts at 80, with RIGHT at 60; otherwise x
            // is its left edge.
            if ((this.anchors[part] & Graphics.HCENTER) != 0) {
                x -= this.widths[i] / 2;
            } else if ((this.anchors[part] & Graphics.RIGHT) != 0) {
                x -= this.widths[i];
            }
            this.drawGlyphs(graphics, part, this.pendingCodes, this.pendingFlags, this.pendingStarts[i], this.pendingStarts[i + 1], x, this.pendingY[i], this.pendingColors[i]);
        }
        this.pendingCount = 0;
    }

    final void layoutText(int x, int y, int width, int height, int font, int text, int align) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.boxPart = font;
        this.boxAlign = align;
        int from = this.sizes[font][text];
        int to = this.sizes[font][text + 1];
        // A text of n glyphs needs at most n lines, so n + 1 slots always suffice.
        this.lineStarts = new int[to - from + 1];
        this.lineEnds = new int[to - from + 1];
        this.lineCount = 0;
        while (from < to) {
            int end = from;
            int space = -1;
            int lineWidth = 0;
            while (end < to) {
                char c = this.glyphs[font][this.charCodes[font][end] & 255];
                if (c == '\n') break;
                lineWidth += this.fonts[font].charWidth(c);
                // A break needs at least one glyph on the line, so a glyph wider than the box
                // still gets its own line and the loop always advances. Example: width 30, 6-pixel
                // glyphs, "ab cdef": e reaches 36, the break backs up to the space at index 2,
                // giving "ab"; the space is then skipped and "cdef" follows.
                if (lineWidth > width && end > from) {
                    if (space > from) {
                        end = space;
                    }
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                ++end;
            }
            this.lineStarts[this.lineCount] = from;
            this.lineEnds[this.lineCount] = end;
            ++this.lineCount;
            from = end;
            if (from < to) {
                // One space or newline at a break is consumed so the next line does not start with
                // it.
                char c = this.glyphs[font][this.charCodes[font][from] & 255];
                if (c == ' ' || c == '\n') {
                    ++from;
                }
            }
        }
        this.position = 0;
        this.atTop = true;
        this.atBottom = this.lineCount <= this.rows();
    }

    final void paint(Graphics graphics) {
        int rows = this.rows();
        // Recomputed from position on every paint, so scrolling only needs to change position.
        this.atTop = this.position <= 0;
        this.atBottom = this.position + rows >= this.lineCount;
        // Fewer lines are drawn near the end; a position past lineCount makes this negative and
        // nothing is drawn.
        int shown = Math.min(rows, this.lineCount - this.position);
        int lineHeight = this.fonts[this.boxPart].getHeight();
        int y = this.screenY(this.boxY);
        // Bit 2 of the alignment centres the shown lines vertically in the box; bit 1 centres each
        // line horizontally.
        if ((this.boxAlign & 2) != 0) {
            y += (this.boxHeight - shown * lineHeight) / 2;
        }
        for (int i = 0; i < shown; ++i) {
            int line = this.position + i;
            int x = this.screenX(this.boxX);
            if ((this.boxAlign & 1) != 0) {
                x += (this.boxWidth - this.width(this.boxPart, this.charCodes[this.boxPart], this.lineStarts[line], this.lineEnds[line])) / 2;
            }
            this.drawGlyphs(graphics, this.boxPart, this.charCodes[this.boxPart], this.charFlags[this.boxPart], this.lineStarts[line], this.lineEnds[line], x, y, 0);
            y += lineHeight;
        }
    }

    private int rows() {
        // At least one row, even when the box is shorter than a line.
        return Math.max(1, this.boxHeight / this.fonts[this.boxPart].getHeight());
    }

    private int screenX(int x) {
        x += 15 + this.canvas.panel.viewShiftX;
        if (this.canvas.shakeEnabled && !this.canvas.panel.fixed) {
            x -= this.canvas.shakeX;
        }
        return x;
    }

    private int screenY(int y) {
        y += 10 + this.canvas.panel.viewShiftY;
        if (this.canvas.shakeEnabled && !this.canvas.panel.fixed) {
            y -= this.canvas.shakeY;
        }
        return y;
    }

    private int width(int part, byte[] codes, int from, int to) {
        int width = 0;
        for (int i = from; i < to; ++i) {
            width += this.fonts[part].charWidth(this.glyphs[part][codes[i] & 255]);
        }
        return width;
    }

    private void drawGlyphs(Graphics graphics, int part, byte[] codes, byte[] flags, int from, int to, int x, int y, int color) {
        graphics.setFont(this.fonts[part]);
        for (int i = from; i < to; ++i) {
            char c = this.glyphs[part][codes[i] & 255];
            // A nonzero glyph flag picks its own colour slot; a zero flag falls back to the
            // entry's colour.
            graphics.setColor(this.colors[part][flags[i] != 0 ? flags[i] : color]);
            graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.fonts[part].charWidth(c);
        }
    }
}
