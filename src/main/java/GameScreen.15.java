import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements CommandListener {
   String[] entries;
   private boolean loaded;
   int playerId;
   int stage;
   int cameraY2;
   private boolean finished;
   int actionDuration;
   int nextScreen;
   private int randomPower;
   byte cursorX;
   byte cursorY;
   private byte subState;
   private byte burstLevel;
   short cursorOffset;
   private short effectSprite;
   byte canvasIndex;
   int cooldown;
   private int baseX;
   private int baseY;
   private int barWidth;
   private int barOffset;
   int mode;
   byte gold;
   private byte anchorX;
   boolean fixed;
   int offsetX3;
   int offsetY3;
   int lastResult;
   byte[] packet = new byte[30];
   int packetLen;
   private Image icon;
   private String caption;
   String requestUrl;
   private byte[] prefixBytes = new byte[]{115, 109, 115, 58, 47, 47};
   private String[] labels = new String[]{"lic1", "lic2", "lic3", "cashz", "cash", "score"};
   private boolean connected;
   private int anchorY3;
   private byte anchorIndex;
   GameCanvas gameState;
   Board board;
   GameData config;
   byte[] byteTable;
   short[] offsetTable;
   private Graphics[] canvases;
   private byte[] cells2;

   private void drawUnit(int unit, int x, int y) {
      if(this.gameState.playerSlot == 1) {
         if(this.cells2[unit + 4949] >= 121 && this.cells2[unit + 4949] <= 123) {
            this.drawComposite(1437 + this.cells2[unit + 4949] - 121, x, y);
         }

         if(this.cells2[unit + 5050] >= 121 && this.cells2[unit + 5050] <= 123) {
            this.drawComposite(1437 + this.cells2[unit + 5050] - 121, x + this.byteTable[this.offsetTable[1] + this.cells2[unit + 404]], y + this.byteTable[this.offsetTable[1] + 8 + this.cells2[unit + 404]]);
         }
      }

      // cells2 holds rows of 101 entries indexed by unit, so unit + k*101 is field k of that unit.
      x += this.cells2[unit + 202];
      y += this.cells2[unit + 303];
      // Units 1..50 belong to slot 0 and 51..100 to slot 1. The same test appears below as (unit -
      // 1) / 50.
      if(this.cells2[unit + 1616] > 0 && unit > this.gameState.playerSlot * 50 && unit <= (this.gameState.playerSlot + 1) * 50 && (this.cells2[unit + 2929] & 1) != 0) {
         this.drawComposite(1811 + (3 - this.byteTable[this.offsetTable[57] + this.cells2[unit + 2323]]), x - 90, y - 60);
      }

      int frameSet;
      if(this.cells2[unit + 1414] >= 10) {
         frameSet = 231 + this.cells2[unit + 1414] - 10;
      } else {
         frameSet = this.board.tileIndex(this.cells2[unit + 2323], this.cells2[unit + 1414]) + ((0xf & 1 << this.cells2[unit + 2323]) != 0 && this.cells2[unit + 1414] == 0 && (this.cells2[unit + 2828] & 7) != 0?8:0) + this.cells2[unit + 404];
      }

      // Start and end offsets are inclusive, hence the + 1.
      int frameCount = this.gameState.textOffsets[12][frameSet] - this.gameState.textOffsets[11][frameSet] + 1;
      // true while the unit lies inside the rectangle spanned by the selection start and the cursor
      boolean selected = this.gold >= 0 && unit > this.gameState.playerSlot * 50 && unit <= (this.gameState.playerSlot + 1) * 50 && Math.min(this.gold, this.cursorX) <= this.cells2[unit + 0] && Math.max(this.gold, this.cursorX) >= this.cells2[unit + 0] && Math.min(this.anchorX, this.cursorY) <= this.cells2[unit + 101] && Math.max(this.anchorX, this.cursorY) >= this.cells2[unit + 101];
      // A frame counter at or past frameCount falls back to the first frame.
      int frame = this.gameState.textOffsets[11][frameSet] + (this.cells2[unit + 1313] < frameCount?this.cells2[unit + 1313]:0);
      short pose = this.gameState.textOffsets[13][frame];
      int bodyX = x + this.gameState.textBlocks[15][frame];
      int bodyY = y + this.gameState.textBlocks[16][frame];
      // Units 51 and up draw kind 8 with the next image. The flag is cleared again once the parts
      // are drawn.
      this.connected = unit >= 51;
      // Layers 0..2 are always drawn. Each pass adds one more layer, taken from one of two tables
      // chosen by bit i of the unit's flags.
      byte layerMask = 7;

      for(int i = 0; i < 3; ++i) {
         layerMask |= 1 << this.byteTable[this.offsetTable[54 + (this.cells2[unit + 2828] >> i & 1)] + i];
      }

      for(int part = this.gameState.textOffsets[8][pose]; part <= this.gameState.textOffsets[9][pose]; ++part) {
         if((layerMask & 1 << this.gameState.textBlocks[13][part]) != 0) {
            int sprite = this.gameState.textOffsets[10][part];
            byte slot;
            if((slot = this.byteTable[this.offsetTable[53] + this.gameState.textBlocks[13][part]]) > 0) {
               if(this.cells2[unit + 2323] == 17) {
                  continue;
               }

               // Parts on slot layers take their sprite from that slot's row, relative to the
               // unit's own base.
               sprite += this.cells2[404 + slot * 101 + unit] - this.cells2[unit + 404];
            }

            if(this.gameState.textBlocks[12][part] == 0) {
               this.drawPart(sprite, bodyX + this.gameState.textBlocks[10][part], bodyY + this.gameState.textBlocks[11][part]);
            } else if(this.gameState.textBlocks[12][part] == 1) {
               this.drawComposite(sprite, bodyX + this.gameState.textBlocks[10][part], bodyY + this.gameState.textBlocks[11][part]);
            } else if(this.gameState.textBlocks[13][part] <= 2) {
               // Adding unit to the shared counter puts each unit's animation out of step with the
               // others.
               this.drawItem(sprite, bodyX + this.gameState.textBlocks[10][part], bodyY + this.gameState.textBlocks[11][part], this.gameState.score + unit, -1);
            } else if(this.cells2[2525 + slot * 101 + unit] <= this.gameState.textOffsets[6][sprite] - this.gameState.textOffsets[5][sprite]) {
               layerMask &= ~(1 << this.byteTable[this.offsetTable[54] + this.gameState.textBlocks[13][part] - 3]);
               this.drawItem(sprite, bodyX + this.gameState.textBlocks[10][part], bodyY + this.gameState.textBlocks[11][part], this.cells2[2525 + slot * 101 + unit], -1);
            }
         }
      }

      this.connected = false;
      if(this.cells2[unit + 1616] > 0 && (unit - 1) / 50 == this.gameState.playerSlot) {
         if((this.cells2[unit + 2929] & 1) != 0 || this.cursorOffset == unit || selected) {
            this.drawComposite(1854 + (this.byteTable[this.offsetTable[42] + this.cells2[unit + 2323]] - 30) / 12, x - 90, y - 60);
            // bar length proportional to the unit's current value
            this.barWidth = (12 + ((this.byteTable[this.offsetTable[42] + this.cells2[unit + 2323]] - 30) / 12 << 1)) * this.cells2[unit + 1616] / this.byteTable[this.offsetTable[42] + this.cells2[unit + 2323]];
            // Yields 0..2 for values 1..maximum, so the part drawn is 1404, 1403 or 1402. With a
            // maximum of 54 and a value of 27: 26*3/54 = 1, giving 1403.
            this.barOffset = (this.cells2[unit + 1616] - 1) * 3 / this.byteTable[this.offsetTable[42] + this.cells2[unit + 2323]];
            this.drawPart(1404 - this.barOffset, this.baseX, this.baseY);
         }
      }

      if(this.cells2[unit + 1616] > 0) {
         if(this.cursorOffset == unit && this.effectSprite >= 0) {
            this.drawItem(this.effectSprite, x, y, Math.max(this.burstLevel, 0), -1);
         }

         if(selected) {
            // Types 0..5 and 14 use marker 253, all others 254.
            this.drawItem(253 + ((0x403f & 1 << this.cells2[unit + 2323]) != 0?0:1), x, y, Math.max(this.burstLevel, 0), -1);
         }

         if((unit - 1) / 50 == this.gameState.playerSlot && (this.cells2[unit + 2828] & 0x40) != 0) {
            this.drawComposite(1872, x - 90, y - 60);
         }

         if((this.cells2[unit + 2828] & 0x80) != 0) {
            // Gives 1870 for the player's own units and 1871 for the other side's.
            this.drawComposite(1870 + ((unit - 1) / 50 ^ this.gameState.playerSlot), x - 90, y - 60);
         }
      }

   }

   private void drawItem(int item, int x, int y, int frame, int spawnIndex) {
      try {
         // Wraps frame over the inclusive step range. For steps 5..8 and frame 9: 5 + 9 % 4 = 6.
         int step = this.gameState.textOffsets[5][item] + frame % (this.gameState.textOffsets[6][item] - this.gameState.textOffsets[5][item] + 1);
         if(item == 59) {
            this.anchorY3 = x;
            this.anchorIndex = this.board.spawnCount[spawnIndex];
         }

         if(this.gameState.textBlocks[9][step] == 0) {
            this.drawPart(this.gameState.textOffsets[7][step], x + this.gameState.textBlocks[7][step], y + this.gameState.textBlocks[8][step]);
         } else {
            this.drawComposite(this.gameState.textOffsets[7][step], x + this.gameState.textBlocks[7][step], y + this.gameState.textBlocks[8][step]);
         }

         // Resets the anchor so later parts are not scaled. Any value above -1000 turns scaling on
         // in drawPart.
         this.anchorY3 = -1000;
      } catch (Exception e) {
         return;
      }
   }

   final void drawComposite(int composite, int x, int y) {
      // Entries from 2186 up are drawn only while muted is set.
      if(this.gameState.muted || composite < 2186) {
         for(int part = this.gameState.textOffsets[0][composite]; part <= this.gameState.textOffsets[1][composite]; ++part) {
            short sprite = this.gameState.textOffsets[2][part];
            if(this.gameState.textBlocks[6][part] == 0) {
               this.drawPart(sprite, x + this.gameState.textOffsets[3][part], y + this.gameState.textOffsets[4][part]);
            } else {
               this.drawComposite(sprite, x + this.gameState.textOffsets[3][part], y + this.gameState.textOffsets[4][part]);
            }

            // the first piece of a bar frame marks where the bar itself is drawn
            if(part == this.gameState.textOffsets[0][composite] && composite >= 1854 && composite <= 1867) {
               this.baseX = x + this.gameState.textOffsets[3][part] + 1;
               this.baseY = y + this.gameState.textOffsets[4][part] + 1;
            }
         }

      }
   }

   private void drawPart(int sprite, int x, int y) {
      if(this.gameState.muted || sprite < 2099) {
         int kind = this.gameState.textBlocks[0][sprite] & 255;

         try {
            // scale the part around the current anchor
            if(this.anchorY3 > -1000) {
               y += (x - this.anchorY3) * this.byteTable[this.offsetTable[14] + 32 + this.anchorIndex] / 100;
               x = this.anchorY3 + (x - this.anchorY3 - 15 + (this.gameState.textBlocks[3][sprite] & 255) / 2) * this.byteTable[this.offsetTable[14] + this.anchorIndex] / 100 - (this.gameState.textBlocks[3][sprite] & 255) / 2 + 15;
            }

            // Adds the fixed screen margin and the view offset. Shake is not applied while fixed
            // is set.
            x += 15 + this.offsetX3;
            y += 10 + this.offsetY3;
            if(this.gameState.shakeEnabled && !this.fixed) {
               x -= this.gameState.shakeX;
               y -= this.gameState.shakeY;
            }

            switch(kind) {
            case 42:
               this.canvases[this.canvasIndex].setColor(Palette.colors[this.gameState.textBlocks[5][sprite] & 255]);
               drawLine(this.canvases[this.canvasIndex], x + (this.gameState.textBlocks[1][sprite] & 255), y + (this.gameState.textBlocks[2][sprite] & 255), x + (this.gameState.textBlocks[3][sprite] & 255), y + (this.gameState.textBlocks[4][sprite] & 255));
               break;
            case 43:
               this.canvases[this.canvasIndex].setColor(Palette.colors[this.gameState.textBlocks[5][sprite] & 255]);
               fillRect(this.canvases[this.canvasIndex], x + (this.gameState.textBlocks[1][sprite] & 255), y + (this.gameState.textBlocks[2][sprite] & 255), this.gameState.textBlocks[3][sprite] & 255, this.gameState.textBlocks[4][sprite] & 255);
               break;
            case 44:
               this.canvases[this.canvasIndex].setColor(Palette.colors[this.gameState.textBlocks[5][sprite] & 255]);
               drawRect(this.canvases[this.canvasIndex], x + (this.gameState.textBlocks[1][sprite] & 255), y + (this.gameState.textBlocks[2][sprite] & 255), this.gameState.textBlocks[3][sprite] & 255, this.gameState.textBlocks[4][sprite] & 255);
               break;
            case 45:
               this.canvases[this.canvasIndex].setColor(Palette.colors[this.gameState.textBlocks[5][sprite] & 255]);
               // Kind 45 stores its rectangle in units of 4 pixels.
               fillRect(this.canvases[this.canvasIndex], x + ((this.gameState.textBlocks[1][sprite] & 255) << 2), y + ((this.gameState.textBlocks[2][sprite] & 255) << 2), (this.gameState.textBlocks[3][sprite] & 255) << 2, (this.gameState.textBlocks[4][sprite] & 255) << 2);
               break;
            default:
               // Bytes are masked to read as 0..255. Anchor 20 is Graphics.TOP | Graphics.LEFT.
               drawRegion(this.canvases[this.canvasIndex], this.gameState.images[0][kind + (kind == 8 && this.connected?1:0)], this.gameState.textBlocks[1][sprite] & 255, this.gameState.textBlocks[2][sprite] & 255, sprite >= 1402 && sprite <= 1407?this.barWidth:this.gameState.textBlocks[3][sprite] & 255, this.gameState.textBlocks[4][sprite] & 255, x, y, 20);
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Blocks the caller, polling once a second until the sender stops. kind must index labels,
    * which means 0..5.
    */
   private int sendRequest(int entry, int kind) {
      int code = 0;
      MessageSender sender = new MessageSender();
      sender.errorText = this.gameState.localizedStrings[0][entry];
      // Kind 6 sends a stored entry as is. The other kinds build space-separated fields.
      if(kind == 6) {
         this.requestUrl = this.entries[this.nextScreen * 3 + 2];
      } else {
         GameConfig gameConfig = this.gameState.config;
         this.requestUrl = new StringBuffer().append(this.gameState.localizedStrings[1][entry]).append("43 ").append(gameConfig.bufferLengths[1]).append(" ").append("aow22").append(" ").append(this.labels[kind]).append(" ").append(this.playerId).toString();
         if(kind <= 3) {
            this.requestUrl = new StringBuffer().append(this.requestUrl).append(" ").append(this.randomPower).toString();
         }

         if(kind == 5) {
            this.requestUrl = new StringBuffer().append(this.requestUrl).append(" ").toString();

            // packetLen must not exceed 30, the length of packet.
            for(int i = 0; i < this.packetLen; ++i) {
               this.requestUrl = new StringBuffer().append(this.requestUrl).append((char)this.packet[i]).toString();
            }
         }
      }

      sender.address = "";

      for(int i = 0; i < 6; ++i) {
         sender.address = new StringBuffer().append(sender.address).append((char)this.prefixBytes[i]).toString();
      }

      sender.address = new StringBuffer().append(sender.address).append(sender.errorText.toString()).toString();
      sender.start(this.gameState);

      while(sender.running) {
         Thread.yield();
         GameCanvas.sleep(1000L);
      }

      int status;
      this.lastResult = status = sender.status;
      // menuPage keeps the status XORed with a table byte.
      this.gameState.menuPage = (byte)(this.byteTable[this.offsetTable[0] + 37] ^ status);
      return status;
   }

   /**
    * Empty or null text yields 0, since the exception is caught.
    */
   private int parseDigits(String text) {
      int value = 0;

      try {
         for(int i = 0; i < text.length(); ++i) {
            value *= 10;
            char digit;
            if((digit = text.charAt(i)) < '0' || digit > '9') {
               return value;
            }

            value += digit - 48;
         }
      } catch (Exception e) {
      }

      return value;
   }
}
