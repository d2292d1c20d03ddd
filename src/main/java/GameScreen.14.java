import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements CommandListener {
   private boolean loaded   = false;
   int       playerId;
   private int       baseMin;
   private int       baseMax;
   private int       leftLimit;
   int       stage;
   int       phase;
   int       cameraY2;
   int       phase2;
   private boolean   paused   = false;
   private boolean   finished = false;
   int       mode;
   private short[]   itemIds2 = new short[100];
   int       difficulty;
   int       bonusLevel;
   int       bonus2;
   private boolean   dirty2;
   byte      cursorX;
   byte      cursorY;
   private byte      targetX;
   private boolean   animating;
   byte      canvasIndex;
   int       coins;
   boolean   actionPending;
   int       cellCount;
   int       cooldown;
   private int       rowOffset;
   private int       colOffset;
   private int       highlight;
   int       action;
   private boolean   keyPending;
   byte      gold;
   byte      checkValue;
   private int       extra;
   byte      bonus3;
   private byte[]    buffer;
   byte[]    saveBuffer;
   /**
    * Five save blocks are kept in a ring. bufferIndex names the newest, and bufferLengths holds
    * the byte count of each.
    */
   private byte[][]  bufferRing;
   private int[]     bufferLengths;
   int       encodeLength;
   private int       bufferIndex;
   String    phoneModel;
   String    label;
   private byte[]    idBytes = new byte[12];
   private byte      keyStateA;
   private byte[]    keyBufferB = new byte[15];
   private byte      keyStateB;
   private byte[]    activeKeyBuffer;
   private byte      activeKeyState;
   byte      lastKey;
   int       cursorFrame;
   private long      hash;
   private String    caption;
   private int       bitCount;
   private long      bitBuffer;
   GameCanvas  gameState;
   Board     board;
   LevelLoader  hud;
   ScoreUploader     connection;
   byte[]    byteTable;
   short[]   offsetTable;
   private Graphics[] canvases;
   private byte[]    cells2;
   private byte[][]  attrs;
   private short[][] cellMap;
   private int       checksum;

   // Serialises the current game state into the next slot of the five-slot ring buffer.
   private void writeSaveBlock() {
      this.encodeLength = 0;
      this.checksum = 0;

      try {
         // The index is advanced before writing, so afterwards bufferIndex always names the newest
         // block.
         this.bufferIndex = (this.bufferIndex + 1) % 5;
         this.buffer = this.bufferRing[this.bufferIndex];
         this.appendByte(this.gameState.playerSlot);
         this.appendByte(this.gameState.spawnCount);
         this.appendInt(this.gameState.score);
         this.appendInt(this.board.totalScore);
         this.appendInt(this.board.bestScore);
         this.appendByte(this.board.level);
         this.appendByte(this.board.lives);
         this.appendByte(this.bonusLevel);
         this.appendByte(this.bonus2);
         this.appendByte(this.board.moveCount);
         this.appendByte(this.board.comboCount);
         this.appendInt(this.board.elapsedTime);
         this.appendInt(this.board.timeLimit);
         this.appendByte(this.board.streak);
         this.appendByte(this.board.bombCount);
         this.appendByte(this.board.hintCount);
         this.appendByte(this.board.shuffleCount);
         this.appendByte(this.board.undoCount);
         this.appendByte(this.board.freezeCount);
         this.appendByte(this.board.colorCount);
         this.appendByte(this.board.targetCount);
         this.fillMessage(this.board.message);
         this.appendByte(this.board.goalType);
         this.appendByte(this.board.goalValue);
         this.appendByte(this.board.goalProgress);
         this.appendByte(this.board.bonusType);
         this.appendByte(this.cursorX);
         this.appendByte(this.cursorY);
         this.appendByte(this.extra);
         this.appendByte(this.bonus3);
         int i;
         int j;
         int k;
         // Quality below 2 writes 2 * 4 * 128 = 1024 ints.
         if (this.gameState.graphicsQuality < 2) {
            for(i = 0; i < 2; ++i) {
               for(j = 0; j < 4; ++j) {
                  for(k = 0; k < 128; ++k) {
                     this.appendInt(this.gameState.pixelCache[i][0][j][k]);
                  }
               }
            }
         } else if (this.gameState.graphicsQuality < 3) {
            for(i = 0; i < 4; ++i) {
               for(j = 0; j < 128; ++j) {
                  this.appendInt(((int[])null)[j]);
               }
            }
         }

         // The count is gathered in a first pass so it can precede the records. The reader learns
         // how many three-byte (column, row, kind) records follow.
         i = 0;

         for(j = 0; j < this.board.rows; ++j) {
            for(k = 0; k < this.board.columns; ++k) {
               if (this.cellMap[j][k] >= 121 && this.cellMap[j][k] <= 123) {
                  ++i;
               }
            }
         }

         this.appendInt(i);

         for(j = 0; j < this.board.rows; ++j) {
            for(k = 0; k < this.board.columns; ++k) {
               if (this.cellMap[j][k] >= 121 && this.cellMap[j][k] <= 123) {
                  this.appendByte(k);
                  this.appendByte(j);
                  // Kinds 121..123 are stored as 0..2.
                  this.appendByte(this.cellMap[j][k] - 121);
               }
            }
         }

         i = 0;

         for(j = 0; j < this.board.rows; ++j) {
            for(k = 0; k < this.board.columns; ++k) {
               if (this.cellMap[j][k] >= 1001 && this.cellMap[j][k] <= 1200) {
                  ++i;
               }
            }
         }

         this.appendInt(i);

         for(j = 0; j < this.board.rows; ++j) {
            for(k = 0; k < this.board.columns; ++k) {
               if (this.cellMap[j][k] >= 1001 && this.cellMap[j][k] <= 1200) {
                  this.appendByte(k);
                  this.appendByte(j);
                  // Kinds 1001..1200 are stored as 0..199, which fits in one unsigned byte.
                  this.appendByte(this.cellMap[j][k] - 1001);
               }
            }
         }

         // The remaining values are bit-packed.
         this.bitCount = 0;
         encodeBits(null, null, this.gameState.statusValues[0], null, 18, 0, 10, 65536);
         encodeBits(null, null, this.gameState.statusValues[1], null, 18, 0, 10, 65536);

         for(i = 1; i <= 4; ++i) {
            encodeBits(null, this.attrs[i], null, null, 7, 0, 51, 0);
         }

         i = 0;

         for(j = 0; j < 72; ++j) {
            if (this.byteTable[this.offsetTable[8] + j] > 0) {
               encodeBits(null, this.cells2, null, null, this.byteTable[this.offsetTable[8] + j], i + 1, 100, this.byteTable[this.offsetTable[9] + j] & 255);
            }

            // The offset advances by 101 even when an entry is skipped, so table j always starts
            // at 101 * j + 1 whatever the earlier widths were.
            i += 101;
         }

         encodeBits(null, this.board.tileKinds, null, null, 5, 0, 60, 1);
         encodeBits(null, this.board.tileCounts, null, null, 6, 0, 60, 1);
         encodeBits(null, this.board.tileScores, null, null, 7, 0, 60, 1);
         encodeBits(null, this.board.cellTypes, null, null, 7, 0, 400, 0);
         encodeBits(null, this.board.cellStates, null, null, 7, 0, 400, 0);
         encodeBits(null, this.board.cellShiftX, null, null, 5, 0, 400, 16);
         encodeBits(null, this.board.cellShiftY, null, null, 5, 0, 400, 16);
         encodeBits(null, this.board.cellColors, null, null, 8, 0, 400, 128);
         encodeBits(null, this.board.cellOverlays, null, null, 8, 0, 400, 128);
         encodeBits(null, this.board.cellLocks, null, null, 8, 0, 400, 128);
         encodeBits(null, this.board.cellTimers, null, null, 8, 0, 400, 128);
         encodeBits(null, this.board.cellCharges, null, null, 8, 0, 400, 128);
         encodeBits(null, this.board.cellFlags, null, null, 5, 0, 400, 0);
         encodeBits(null, this.board.northWalls, null, null, 5, 0, 400, 1);
         encodeBits(null, this.board.eastWalls, null, null, 5, 0, 400, 1);
         encodeBits(null, this.board.southWalls, null, null, 5, 0, 400, 1);
         encodeBits(null, this.board.westWalls, null, null, 5, 0, 400, 1);
         encodeBits(this.board.unlockedModes, null, null, null, 1, 0, 3, 0);
         encodeBits(null, this.board.modeStars, null, null, 5, 0, 3, 0);
         encodeBits(null, this.board.modeRanks, null, null, 5, 0, 3, 0);
         encodeBits(this.board.modeCleared, null, null, null, 1, 0, 3, 0);
         encodeBits(this.board.modePerfect, null, null, null, 1, 0, 3, 0);
         encodeBits(null, this.board.modeBest[0], null, null, 5, 0, 3, 1);
         encodeBits(null, this.board.modeBest[1], null, null, 5, 0, 3, 1);
         encodeBits(null, this.board.modeAttempts, null, null, 5, 0, 3, 1);
         encodeBits(null, null, null, this.board.modeScores, 24, 0, 3, 1);
         encodeBits(null, null, null, this.board.modeTimes, 24, 0, 3, 1);
         encodeBits(null, null, null, this.board.modeMoves, 24, 0, 3, 1);
         if (this.bitCount > 0) {
            // The last partial byte is sent left-aligned. For example, three pending bits 101
            // become 10100000.
            this.appendByte((int)(this.bitBuffer << 8 - this.bitCount));
         }

         this.appendByte(this.cellCount);
         this.appendByte(this.board.saveVersion);
         // sendSyncPacket reads this entry as the number of bytes to copy from the slot, so it
         // must equal what was appended here. If anything above throws, bufferIndex has already
         // moved on and this entry keeps its earlier value.
         this.bufferLengths[this.bufferIndex] = this.checksum;
      } catch (Exception e) {
      }

   }

   private void sendLoginPacket() {
      this.encodeLength = 0;
      // Bytes 0..14 are laid out the same way as in sendSyncPacket. Keep the two in step.
      this.saveBuffer[0] = 100;
      this.saveBuffer[1] = 61;
      this.saveBuffer[2] = 2;
      this.saveBuffer[3] = 0;
      this.saveBuffer[4] = 0;
      this.saveBuffer[5] = (byte)(this.playerId >> 24);
      this.saveBuffer[6] = (byte)(this.playerId >> 16);
      this.saveBuffer[7] = (byte)(this.playerId >> 8);
      this.saveBuffer[8] = (byte)this.playerId;
      this.saveBuffer[9] = 8;
      this.saveBuffer[10] = (byte)(this.gameState.checkValue >> 24);
      this.saveBuffer[11] = (byte)(this.gameState.checkValue >> 16);
      this.saveBuffer[12] = (byte)(this.gameState.checkValue >> 8);
      this.saveBuffer[13] = (byte)this.gameState.checkValue;
      // The length gets a single byte, so a model name over 255 characters wraps its stated length
      // while all its characters are still copied.
      this.saveBuffer[14] = (byte)this.phoneModel.length();
      this.encodeLength = 15;

      int i;
      for(i = 0; i < this.phoneModel.length(); ++i) {
         short ch;
         // Shift Cyrillic letters into the single-byte range.
         if ((ch = (short)this.phoneModel.charAt(i)) > 127) {
            // This subtracts 848. For example, U+0410 (1040) becomes 192 and U+044F (1103) becomes
            // 255.
            ch = (short)(ch - 912 + 64);
         }

         this.saveBuffer[this.encodeLength + i] = (byte)ch;
      }

      this.encodeLength += this.phoneModel.length();
      this.saveBuffer[this.encodeLength] = (byte)(this.label.length() >> 8);
      this.saveBuffer[this.encodeLength + 1] = (byte)this.label.length();
      this.encodeLength += 2;

      for(i = 0; i < this.label.length(); ++i) {
         short ch;
         if ((ch = (short)this.label.charAt(i)) > 127) {
            ch = (short)(ch - 912 + 64);
         }

         this.saveBuffer[this.encodeLength + i] = (byte)ch;
      }

      this.encodeLength += this.label.length();
      // The block length counts the two-byte save length that follows plus the save bytes
      // themselves.
      i = 2 + this.gameState.saveLength;
      this.saveBuffer[this.encodeLength] = (byte)(i >>> 24);
      this.saveBuffer[this.encodeLength + 1] = (byte)(i >> 16);
      this.saveBuffer[this.encodeLength + 2] = (byte)(i >> 8);
      this.saveBuffer[this.encodeLength + 3] = (byte)i;
      this.encodeLength += 4;
      this.saveBuffer[this.encodeLength] = (byte)(this.gameState.saveLength >> 8);
      this.saveBuffer[this.encodeLength + 1] = (byte)this.gameState.saveLength;
      this.encodeLength += 2;

      for(i = 0; i < this.gameState.saveLength; ++i) {
         this.saveBuffer[this.encodeLength + i] = this.gameState.saveBuffer[i];
      }

      this.encodeLength += this.gameState.saveLength;
      // This field holds the count of bytes between the two-byte prefix and itself.
      this.saveBuffer[this.encodeLength] = (byte)(this.encodeLength - 2 >> 24);
      this.saveBuffer[this.encodeLength + 1] = (byte)(this.encodeLength - 2 >> 16);
      this.saveBuffer[this.encodeLength + 2] = (byte)(this.encodeLength - 2 >> 8);
      this.saveBuffer[this.encodeLength + 3] = (byte)(this.encodeLength - 2);
      this.encodeLength += 4;
      // XOR checksum over everything after the two-byte prefix.
      this.saveBuffer[this.encodeLength] = 0;

      for(i = 2; i < this.encodeLength; ++i) {
         this.saveBuffer[this.encodeLength] ^= this.saveBuffer[i];
      }

      // The checksum byte is included in what gets encoded. The first two bytes are left
      // unencoded, and encodeLength becomes the full packet length including them.
      this.encodeLength++;
      this.encodeLength = this.encodeBase64(this.saveBuffer, 2, this.encodeLength - 2);
      this.connection.launch((byte)0);
   }

   private void sendSyncPacket() {
      this.encodeLength = 0;
      this.saveBuffer[0] = 100;
      this.saveBuffer[1] = 61;
      this.saveBuffer[2] = 2;
      this.saveBuffer[3] = 0;
      this.saveBuffer[4] = 0;
      this.saveBuffer[5] = (byte)(this.playerId >> 24);
      this.saveBuffer[6] = (byte)(this.playerId >> 16);
      this.saveBuffer[7] = (byte)(this.playerId >> 8);
      this.saveBuffer[8] = (byte)this.playerId;
      this.saveBuffer[9] = 8;
      this.saveBuffer[10] = (byte)(this.gameState.checkValue >> 24);
      this.saveBuffer[11] = (byte)(this.gameState.checkValue >> 16);
      this.saveBuffer[12] = (byte)(this.gameState.checkValue >> 8);
      this.saveBuffer[13] = (byte)this.gameState.checkValue;
      this.saveBuffer[14] = (byte)this.phoneModel.length();
      this.encodeLength = 15;

      int i;
      for(i = 0; i < this.phoneModel.length(); ++i) {
         short ch;
         // Shift Cyrillic letters into the single-byte range.
         if ((ch = (short)this.phoneModel.charAt(i)) > 127) {
            ch = (short)(ch - 912 + 64);
         }

         this.saveBuffer[this.encodeLength + i] = (byte)ch;
      }

      this.encodeLength += this.phoneModel.length();
      this.saveBuffer[this.encodeLength] = (byte)(this.label.length() >> 8);
      this.saveBuffer[this.encodeLength + 1] = (byte)this.label.length();
      this.encodeLength += 2;

      for(i = 0; i < this.label.length(); ++i) {
         short ch;
         if ((ch = (short)this.label.charAt(i)) > 127) {
            ch = (short)(ch - 912 + 64);
         }

         this.saveBuffer[this.encodeLength + i] = (byte)ch;
      }

      this.encodeLength += this.label.length();
      // The 19 bytes are the nine header bytes below plus five two-byte block lengths.
      int size = 19;

      for(i = 0; i < 5; ++i) {
         size += this.bufferLengths[i];
      }

      this.saveBuffer[this.encodeLength] = (byte)(size >>> 24);
      this.saveBuffer[this.encodeLength + 1] = (byte)(size >> 16);
      this.saveBuffer[this.encodeLength + 2] = (byte)(size >> 8);
      this.saveBuffer[this.encodeLength + 3] = (byte)size;
      this.encodeLength += 4;
      this.saveBuffer[this.encodeLength] = (byte)this.baseMin;
      this.saveBuffer[this.encodeLength + 1] = (byte)this.baseMax;
      this.saveBuffer[this.encodeLength + 2] = (byte)this.leftLimit;
      this.saveBuffer[this.encodeLength + 3] = (byte)this.phase;
      this.saveBuffer[this.encodeLength + 4] = this.gameState.gameSpeed;
      this.saveBuffer[this.encodeLength + 5] = (byte)this.difficulty;
      // For stage 8 this reads itemIds2[0]. With 100 entries, stages up to 107 stay in range.
      this.saveBuffer[this.encodeLength + 6] = (byte)(this.stage > 7 ? this.itemIds2[this.stage - 7 - 1] : 0);
      this.saveBuffer[this.encodeLength + 7] = (byte)this.stage;
      this.saveBuffer[this.encodeLength + 8] = (byte)this.mode;
      this.encodeLength += 9;

      // Save blocks are sent newest first.
      int slot;
      for(slot = 0; slot < 5; ++slot) {
         // The slot order runs backwards from bufferIndex with wraparound. For example,
         // bufferIndex 1 sends slots 1, 0, 4, 3, 2. Each length gets only two bytes, so a block
         // must stay below 65536 bytes.
         this.saveBuffer[this.encodeLength] = (byte)(this.bufferLengths[(-slot + this.bufferIndex + 5) % 5] >> 8);
         this.saveBuffer[this.encodeLength + 1] = (byte)(this.bufferLengths[(-slot + this.bufferIndex + 5) % 5]);
         this.encodeLength += 2;
      }

      for(slot = 0; slot < 5; ++slot) {
         for(i = 0; i < this.bufferLengths[(-slot + this.bufferIndex + 5) % 5]; ++i) {
            this.saveBuffer[this.encodeLength] = this.bufferRing[(-slot + this.bufferIndex + 5) % 5][i];
            ++this.encodeLength;
         }
      }

      this.saveBuffer[this.encodeLength] = (byte)(this.encodeLength - 2 >> 24);
      this.saveBuffer[this.encodeLength + 1] = (byte)(this.encodeLength - 2 >> 16);
      this.saveBuffer[this.encodeLength + 2] = (byte)(this.encodeLength - 2 >> 8);
      this.saveBuffer[this.encodeLength + 3] = (byte)(this.encodeLength - 2);
      this.encodeLength += 4;
      // XOR checksum over everything after the two-byte prefix.
      this.saveBuffer[this.encodeLength] = 0;

      for(i = 2; i < this.encodeLength; ++i) {
         this.saveBuffer[this.encodeLength] ^= this.saveBuffer[i];
      }

      this.encodeLength++;
      this.encodeLength = this.encodeBase64(this.saveBuffer, 2, this.encodeLength - 2);
      this.connection.launch((byte)0);
   }

   // Base64-style encoding in place with a custom alphabet; returns the new end offset.
   private int encodeBase64(byte[] data, int offset, int length) {
      byte[] alphabet = new byte[]{72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
      // Empty input returns 0, not offset.
      if (length <= 0) {
         return 0;
      } else {
         int outLength = 0;
         // The scratch area caps output at 120000 symbols, which is 90000 input bytes. data must
         // have room for the longer result after offset, since it is written back there.
         byte[] out = new byte[120000];

         for(int group = 0; group <= (length - 1) / 3; ++group) {
            int groupSize = Board.clamp(length - group * 3, 1, 3);
            int bits = 0;

            for(int j = 0; j < groupSize; ++j) {
               bits += (data[group * 3 + j + offset] & 255) << 16 - j * 8;
            }

            for(int j = 0; j <= groupSize; ++j) {
               out[outLength] = alphabet[bits >> 18 - j * 6 & 63];
               ++outLength;
            }
         }

         for(int j = 0; j < outLength; ++j) {
            data[offset + j] = out[j];
         }

         // The return value is an absolute end index, not a count.
         return outLength + offset;
      }
   }

   /**
    * Any exception from drawRegion is turned into a false return. Transform 0 draws the region
    * unrotated and unmirrored.
    */
   static boolean drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      try {
         graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * Draws the parts listed for id from textOffsets[14][id] through textOffsets[15][id] inclusive.
    * Parts with kind 2 in textBlocks[24] are dynamic. Ids below 15 are cell decorations drawn on
    * pass 1, and the rest go to per-screen handlers.
    */
   final void drawLayer(int id, int x, int y, int pass, int index) {
      byte group = 0;
      // With index 0 or less, maxLevel stays 0, so pass 0 shows only level-0 parts.
      int groupIndex = -1;
      int maxLevel = 0;
      if (index > 0) {
         // cells2 is laid out as tables of 101 bytes, the same stride writeSaveBlock steps
         // through, so index + 5454 is entry index of table 54 (5454 = 54 * 101) and 6060, 6868,
         // 6969, 7070 and 7171 are tables 60, 68, 69, 70 and 71.
         if (this.cells2[index + 5454] == -1) {
            maxLevel = 7;
         } else {
            // The level drops from 7 as the ratio grows and is held within 4..7. For example, an
            // entry of 50 against a table value of 100 gives 7 - 200 / 100 = 5, and any entry at
            // or above the table value yields 4. The flag bit in table 60 forces 4.
            maxLevel = Board.clamp((this.cells2[index + 6060] & 1) != 0 ? 4 : 7 - ((this.cells2[index + 5454] & 255) << 2) / (this.byteTable[this.offsetTable[59] + id] & 255), 4, 7);
         }
      }

      for(int part = this.gameState.textOffsets[14][id]; part <= this.gameState.textOffsets[15][id]; ++part) {
         short partId = this.gameState.textOffsets[16][part];
         if (this.gameState.textBlocks[24][part] == 2) {
            if (id < 15) {
               switch(this.gameState.textBlocks[25][part]) {
               case 1:
                  if (pass == 1 && this.gameState.textBlocks[23][part] == 2 && this.cells2[index + 6969] >= 0 && this.cells2[index + 6969] < this.byteTable[this.offsetTable[46] + this.byteTable[this.offsetTable[60] + id]]) {
                     this.drawItem(partId + this.cells2[index + 7070], x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part], this.cells2[index + 6969], -1);
                  }
                  break;
               case 2:
                  if (pass == 1 && this.gameState.textBlocks[23][part] == 1) {
                     this.drawSprite(partId + this.cells2[index + 7070], x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  }
                  break;
               case 10:
                  if (pass == 1 && ((this.cells2[index + 6060] & 1) != 0 || this.cells2[index + 7171] == 0 || (this.byteTable[this.offsetTable[94] + id] % 3 > 0 || id == 4 || id == 12) && this.cells2[index + 6868] < 0) && this.gameState.textBlocks[23][part] == 1) {
                     this.drawSprite(partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  }
               }
            } else {
               // groupIndex counts parts within a run of equal group values and restarts at 0 when
               // the value changes. Starting at group 0 and index -1 makes a leading run of group
               // 0 count from 0 as well.
               if (this.gameState.textBlocks[25][part] != group) {
                  group = this.gameState.textBlocks[25][part];
                  groupIndex = 0;
               } else {
                  ++groupIndex;
               }

               switch(id) {
               case 133:
                  this.drawMenuOption(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 134:
                  this.drawStatLine(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 135:
                  this.drawStockItem(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 136:
                  this.drawInfoItem(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 137:
                  this.handlePointerEvent(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 138:
                  int partX = x + this.gameState.textOffsets[17][part];
                  int partY = y + this.gameState.textBlocks[20][part];
                  int textX = partX;
                  short glyph = partId;
                  byte subGroup = group;
                  GameScreen screen = this;
                  // The input buffer is chosen once per pending key event. Action 46 edits idBytes
                  // with keyStateA, and the others edit keyBufferB. Action 87 first preloads one
                  // byte into keyBufferB.
                  if (this.keyPending) {
                     screen.keyStateB = 0;
                     if (screen.action == 87) {
                        screen.keyBufferB[0] = 43;
                        screen.keyStateB = 1;
                     }

                     screen.activeKeyBuffer = screen.action == 46 ? screen.idBytes : screen.keyBufferB;
                     screen.activeKeyState = screen.action == 46 ? screen.keyStateA : screen.keyStateB;
                     screen.keyPending = false;
                  }

                  switch(subGroup) {
                  case 0:
                     // hash holds a time in milliseconds. Once more than one second has passed
                     // since it was set, lastKey resets to -1, and a zero hash always counts as
                     // expired.
                     if (System.currentTimeMillis() - screen.hash > 1000L) {
                        screen.hash = 0L;
                        screen.lastKey = -1;
                     }

                     // The prompt text id depends on the action: 64 for 46, 67 for 84, and 68
                     // otherwise.
                     screen.hud.drawText(textX, partY, 1, 0 + (screen.action == 46 ? 64 : (screen.action == 84 ? 67 : 68)));
                     break;
                  case 1:
                     screen.hud.drawChars(textX, partY + 2, 1, screen.activeKeyBuffer, screen.activeKeyState, -1);
                     // Blinking cursor.
                     if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
                        screen.drawPart(glyph, screen.cursorFrame, partY);
                     }
                  }
                  break;
               case 139:
                  if (this.actionPending) {
                     this.dispatchCommand(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  } else {
                     this.onListAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  }
                  break;
               case 140:
                  this.onMenuAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 141:
                  this.onStatusAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 142:
                  this.onImageAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 143:
                  this.onListItemAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 144:
                  this.onOptionAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
                  break;
               case 145:
                  this.onEntryAction(group, groupIndex, partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
               }
            }
         } else if ((this.gameState.textBlocks[24][part] == pass || id >= 133) && (this.gameState.textBlocks[25][part] <= 0 || (pass != 0 || this.gameState.textBlocks[25][part] == maxLevel) && (pass != 1 || this.gameState.textBlocks[25][part] <= maxLevel))) {
            if (this.gameState.textBlocks[23][part] == 0) {
               this.drawPart(partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
            } else if (this.gameState.textBlocks[23][part] == 1) {
               this.drawSprite(partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part]);
            } else if (this.gameState.textBlocks[23][part] == 2 && this.cells2[index + 7171] != 0 && (this.cells2[index + 6060] & 1) == 0 && (this.byteTable[this.offsetTable[94] + id] % 3 <= 0 && id != 4 && id != 12 || this.cells2[index + 6868] >= 0)) {
               this.drawItem(partId, x + this.gameState.textOffsets[17][part], y + this.gameState.textBlocks[20][part], this.gameState.score + id + index, -1);
            }
         }
      }

      // Text queued by hud while drawing parts is flushed once onto the current canvas.
      if (this.hud.pendingCount > 0) {
         this.hud.flush(this.canvases[this.canvasIndex]);
      }

   }
}
