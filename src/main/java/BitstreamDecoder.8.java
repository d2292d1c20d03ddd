/**
 * Applies numbered upgrades by editing per-type stat tables, player counters and unit records, and
 * queues follow-up upgrades as bits in pendingUpgrades. It also keeps a grid of 8x8 cells with a
 * linked list per cell for each group: groups 0 and 1 hold the two sides' units, groups 2 and 3
 * their structures. Target searches read that grid: setSearchBounds must run before searchGrid,
 * which reads the bounds and scanGroup and returns its result in bestTarget, bestX, bestY and
 * bestDistance, which assignTarget then stores. updateVisibility rebuilds the current side's
 * visible layer from circles and rectangles drawn by markRow, then ORs it into the explored layer.
 */
public final class BitstreamDecoder {
   /**
    * revealCircle and revealRect stop at the first row at or beyond this value.
    */
   byte mapHeight;
   short[] shortBuffer = new short[400];
   /**
    * Indexed [side][kind]. Upgrades 1, 10, 25 and 34 each divide one entry by 3 with integer
    * division, so 10 becomes 3.
    */
   private byte[][] regenIntervals = new byte[2][2];
   private byte[][][] pathSteps = new byte[3][2][96];
   private byte[][][] branchRecords = new byte[2][3][10];
   private byte[] sideLimits = new byte[2];
   private byte[] sideModes = new byte[2];
   byte[] slotFlags = new byte[6];
   private byte[] sideTimers = new byte[2];
   private byte[] sideCounters = new byte[2];
   byte[] typeRemap = new byte[14];
   byte[] extraValues;
   byte[] structureRadii;
   /**
    * Bit n stands for upgrade n. Upgrades go up to 47, so the bits need a 64-bit long.
    */
   long pendingUpgrades;
   long appliedUpgrades;
   /**
    * While it is 0 or more, updateVisibility reveals the revealX/revealY circle and increments it.
    * Reaching 13 sets it to -1, so a count started at 0 reveals on 13 passes.
    */
   private byte revealTimer;
   private byte revealX;
   private byte revealY;
   private byte revealRadius;
   /**
    * Selects which side's visibility layers updateVisibility clears and markRow writes.
    */
   private int currentSide;
   /**
    * When assignTarget changes this unit's slot-0 target, highestMoveRange and selectedStat are
    * recomputed. searchGrid's direction filter also reads this unit's column 14.
    */
   private int selectedUnit;
   private int highestMoveRange;
   private int selectedStat;
   boolean[] statusFlags = new boolean[3];
   private byte upgradeTier;
   private short[] deathDelayBase = {231, 249, 249, 259, 247};
   /**
    * Layer that markRow writes for the current side when fogMode is below 2. updateVisibility
    * clears layer 1 and merges it into layer 0.
    */
   private byte visibilityLayer;
   /**
    * [group][cellY][cellX] holds the first entry of the cell's list, or -1 when the cell is empty.
    * An entry is a unit index minus the group's first index, which is read from data at
    * offsets[10] + group.
    */
   private byte[][][] gridHeads = new byte[5][8][8];
   /**
    * Next entry in the same cell's list; -1 ends the list.
    */
   private byte[][] gridNext = new byte[5][50];
   /**
    * Loop cursors of the current searchGrid pass, kept in fields.
    */
   private int scanCellX;
   private int scanCellY;
   int scanGroup;
   private int scanEntry;
   private int scanUnit;
   /**
    * setSearchBounds resets this to 127. In modes 0 and below, searchGrid returns true only if a
    * candidate lowered it.
    */
   private int bestDistance;
   private int scanDistance;
   private int targetX;
   private int targetY;
   private int deltaX;
   private int deltaY;
   private int minCellX;
   private int maxCellX;
   private int minCellY;
   private int maxCellY;
   private int bestX;
   private int bestY;
   /**
    * A positive value is a unit index, a negative value a structure index, and 0 means none. In
    * summing modes it holds the running sum instead.
    */
   private int bestTarget;
   /**
    * When nonzero in mode 0, and the selected unit's column 14 is nonzero, a candidate must also
    * pass withinTurnLimit with the direction taken from the low 3 bits of its distance-table byte.
    */
   private int directionFilter;
   private int rowIndex;
   private int wordIndex;
   private int wordMask;
   private int rowWidth;
   short[] decalSpriteBase = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
   GameState game;
   PlayerState player;
   /**
    * Byte table split into sections, each starting at offsets[k].
    */
   private byte[] data;
   private short[] offsets;
   /**
    * Flat records in columns of 101 bytes; column c of unit i is at c*101 + i, with i running from
    * 1 to 100. Column 0 is x, column 1 is y and column 23 is the type; structures use columns 52
    * and 53 for position and 56 for type.
    */
   private byte[] units;
   /**
    * Indexed [table][type], with the type taken from a unit's column 23.
    */
   private byte[][] unitStats;
   private byte[][] weaponStats;

   /**
    * Each case applies its effect once per call and does not check appliedUpgrades, so calling it
    * twice stacks the increments. Chained effects are only queued through queueUpgrade, not
    * applied here. Numbers outside 0..47 do nothing.
    */
   final void applyUpgrade(int upgrade) {
      switch(upgrade) {
         case 0:
            this.unitStats[2][1] += 2;
            this.unitStats[2][3] += 2;
            this.unitStats[2][5] += 2;
            this.queueUpgrade(1);
            return;
         case 1:
            this.regenIntervals[0][1] /= 3;
            return;
         case 2:
            this.weaponStats[2][1] -= 2;
            return;
         case 3:
            this.weaponStats[0][1] += 2;
            this.unitStats[4][1] += 2;
            return;
         case 4:
            this.weaponStats[0][16] += 4;
            this.unitStats[4][3] += 4;
            return;
         case 5:
            this.player.upgradeLevels[1]++;
            this.queueUpgrade(6);
            return;
         case 6:
            // units and map data of type 18 become type 7
            this.typeRemap[3] = 7;
            // All 100 unit slots of both sides are rewritten.
            for(int unit = 1; unit <= 100; ++unit) {
               if(this.units[unit + 2323] == 18) {
                  this.units[unit + 2323] = 7;
               }
            }
            // The data section from offsets[118] up to offsets[119] is rewritten as well, so later
            // reads of it see the new type.
            for(int index = this.offsets[118]; index < this.offsets[119]; ++index) {
               if(this.data[index] == 18) {
                  this.data[index] = 7;
               }
            }
            return;
         case 7:
            this.weaponStats[0][11] += 5;
            this.weaponStats[0][13] += 8;
            this.unitStats[4][11] += 8;
            this.unitStats[4][17] += 8;
            this.unitStats[4][9] += 5;
            return;
         case 8:
            for(int unit = 1; unit <= 50; ++unit) {
               // 0x403f has bits 0-5 and 14 set, so only units whose type is not 0-5 or 14 are
               // changed. For example, type 7 gives 0x80, and 0x403f & 0x80 is 0, so it is
               // included. Case 27 inverts this test and case 32 reuses it, both for slots 51-100.
               if((0x403f & 1 << this.units[unit + 2323]) == 0) {
                  int variant = this.units[unit + 404] & 1;
                  byte stat = this.unitStats[0][this.units[unit + 2323]];
                  // Column 12 gets a new value through two lookups. Section offsets[20 +
                  // 2*variant] at the type's unitStats[0] entry gives a start inside section
                  // offsets[25 + variant], and the current column-12 value is added to it. This
                  // runs before unitStats[0] is decremented below, so it uses the old values.
                  this.units[unit + 1212] = this.data[this.offsets[variant + 25] + this.data[this.offsets[20 + (variant << 1)] + stat] + this.units[unit + 1212]];
               }
            }
            this.unitStats[0][7]--;
            this.unitStats[0][18]--;
            this.unitStats[0][9]--;
            this.unitStats[0][11]--;
            this.unitStats[0][17]--;
            this.unitStats[0][13]--;
            this.unitStats[0][16]--;
            // Each follow-up is queued only if its applied bit is clear.
            this.queueUpgrade(9);
            this.queueUpgrade(10);
            this.queueUpgrade(11);
            this.queueUpgrade(12);
            return;
         case 9:
            this.unitStats[2][7] += 2;
            this.unitStats[2][18] += 2;
            this.unitStats[2][9] += 2;
            this.unitStats[2][11] += 2;
            this.unitStats[2][17] += 2;
            this.unitStats[2][13] += 2;
            this.unitStats[2][16] += 2;
            return;
         case 10:
            this.regenIntervals[0][0] /= 3;
            return;
         case 11:
            this.weaponStats[2][11] -= 2;
            this.weaponStats[2][13] -= 2;
            return;
         case 12:
            // units and map data of type 17 become type 11
            this.typeRemap[5] = 11;
            for(int unit = 1; unit <= 100; ++unit) {
               if(this.units[unit + 2323] == 17) {
                  this.units[unit + 2323] = 11;
               }
            }
            this.player.unlockCounts[5]++;
            for(int index = this.offsets[118]; index < this.offsets[119]; ++index) {
               if(this.data[index] == 17) {
                  this.data[index] = 11;
               }
            }
            return;
         case 13:
            this.player.upgradeLevels[2]++;
            this.queueUpgrade(14);
            return;
         case 14:
            this.weaponStats[0][21] += 10;
            this.weaponStats[1][21] += 2;
            this.unitStats[3][16] += 2;
            this.unitStats[4][13] += 5;
            return;
         case 15:
            this.sideModes[0] = 8;
            this.refreshSide(0);
            return;
         case 16:
            this.sideLimits[0] = 9;
            return;
         case 17:
            this.game.bonusCounts[0] += 2;
            this.player.itemCounts[15]++;
            this.player.itemLimits[0] = 20;
            this.extraValues[15] = 20;
            return;
         case 18:
            this.player.upgradeLevels[0]++;
            return;
         case 19:
            this.slotFlags[1] = 7;
            return;
         case 20:
            this.slotFlags[2] = 7;
            return;
         case 21:
            this.sideTimers[0] = 120;
            return;
         case 22:
            this.sideCounters[0] = 30;
            return;
         case 23:
            this.player.timers[0] = 25;
            return;
         case 24:
            this.unitStats[2][0]++;
            this.unitStats[2][2]++;
            this.unitStats[2][4]++;
            this.unitStats[2][14]++;
            return;
         case 25:
            this.regenIntervals[1][1] /= 3;
            return;
         case 26:
            this.weaponStats[0][0]++;
            this.weaponStats[0][2]++;
            this.weaponStats[0][3]++;
            this.unitStats[4][0]++;
            this.unitStats[4][4]++;
            return;
         case 27:
            for(int unit = 51; unit <= 100; ++unit) {
               if((0x403f & 1 << this.units[unit + 2323]) != 0) {
                  int variant = this.units[unit + 404] & 1;
                  byte stat = this.unitStats[0][this.units[unit + 2323]];
                  this.units[unit + 1212] = this.data[this.offsets[variant + 25] + this.data[this.offsets[20 + (variant << 1)] + stat] + this.units[unit + 1212]];
               }
            }
            this.unitStats[0][0]--;
            this.unitStats[0][2]--;
            this.unitStats[0][4]--;
            this.unitStats[0][14]--;
            return;
         case 28:
            this.weaponStats[1][15]++;
            this.unitStats[3][2]++;
            this.unitStats[1][2]++;
            return;
         case 29:
            this.player.upgradeLevels[4]++;
            this.queueUpgrade(30);
            return;
         case 30:
            this.weaponStats[0][3] += 2;
            this.weaponStats[1][3] += 2;
            this.unitStats[1][14] += 2;
            this.unitStats[3][14] += 2;
            this.unitStats[1][4] += 2;
            this.unitStats[4][4] += 2;
            return;
         case 31:
            this.weaponStats[0][4]++;
            this.weaponStats[0][5]++;
            this.unitStats[4][6]++;
            this.unitStats[4][8]++;
            return;
         case 32:
            for(int unit = 51; unit <= 100; ++unit) {
               if((0x403f & 1 << this.units[unit + 2323]) == 0) {
                  int variant = this.units[unit + 404] & 1;
                  byte stat = this.unitStats[0][this.units[unit + 2323]];
                  this.units[unit + 1212] = this.data[this.offsets[variant + 25] + this.data[this.offsets[20 + (variant << 1)] + stat] + this.units[unit + 1212]];
               }
            }
            this.unitStats[0][6]--;
            this.unitStats[0][8]--;
            this.unitStats[0][10]--;
            this.unitStats[0][15]--;
            this.unitStats[0][12]--;
            this.queueUpgrade(33);
            this.queueUpgrade(34);
            this.queueUpgrade(35);
            return;
         case 33:
            this.unitStats[2][6]++;
            this.unitStats[2][8]++;
            this.unitStats[2][10]++;
            this.unitStats[2][15]++;
            this.unitStats[2][12]++;
            return;
         case 34:
            this.regenIntervals[1][0] /= 3;
            return;
         case 35:
            this.weaponStats[2][12] -= 2;
            this.weaponStats[2][14] -= 2;
            return;
         case 36:
            // Writes 15 into byte 10 of data section offsets[52].
            this.data[this.offsets[52] + 10] = 15;
            return;
         case 37:
            this.player.upgradeLevels[5]++;
            this.queueUpgrade(38);
            return;
         case 38:
            this.weaponStats[0][20] += 2;
            this.weaponStats[1][20] += 2;
            this.unitStats[1][12] += 2;
            return;
         case 39:
            this.sideModes[1] = 8;
            this.refreshSide(1);
            return;
         case 40:
            this.sideLimits[1] = 9;
            return;
         case 41:
            this.player.upgradeLevels[3]++;
            // Case 42, which this queues, raises upgradeLevels[3] again and moves the tier from 2
            // to 3.
            this.upgradeTier = 2;
            this.queueUpgrade(42);
            return;
         case 42:
            this.player.upgradeLevels[3]++;
            this.upgradeTier = 3;
            return;
         case 43:
            this.slotFlags[4] = 7;
            return;
         case 44:
            this.slotFlags[5] = 7;
            return;
         case 45:
            this.sideTimers[1] = 120;
            return;
         case 46:
            this.sideCounters[1] = 30;
            return;
         case 47:
            this.player.timers[1] = 25;
            break;
         default:
            break;
      }
   }

   // marks an upgrade as pending unless it has already been applied
   private void queueUpgrade(int upgrade) {
      // The 1L literal keeps the shift 64-bit. An int shift would wrap, so upgrade 40 would test
      // bit 8.
      if((this.appliedUpgrades & 1L << upgrade) == 0L) {
         this.pendingUpgrades |= 1L << upgrade;
      }

   }

   /**
    * Returns min below min and max at or above max: clamp(9, 0, 7) is 7 and clamp(-2, 0, 7) is 0.
    */
   static int clamp(int value, int min, int max) {
      return value < min?min:(value < max?value:max);
   }

   /**
    * Stores the bestTarget left by an earlier search into target slot `slot` of the unit, which
    * lives in column 19 + slot.
    */
   private void assignTarget(int unit, int slot, boolean rescan) {
      // Types whose unitStats[3] entry is 0 or less take no target. With slot 0 and rescan set
      // they still search around themselves, in group (unit-1)/50; unit 73 gives group 1.
      if(this.unitStats[3][this.units[unit + 2323]] <= 0) {
         if(slot == 0 && rescan) {
            this.scanAround(this.units[unit], this.units[unit + 101], this.unitStats[1][this.units[unit + 2323]], (unit - 1) / 50);
         }
         return;
      }

      // Changing a target in slot 1 or higher clears bit slot-1 of column 28; slot 2 clears bit 1.
      if(slot > 0 && this.units[1919 + slot * 101 + unit] != this.bestTarget) {
         this.units[unit + 2828] &= ~(1 << slot - 1);
      }

      this.units[1919 + slot * 101 + unit] = (byte)this.bestTarget;
      // Column 31 + slot is filled only for targets up to 100. For a structure, 5858 - bestTarget
      // reaches column 58: bestTarget -3 reads units[5861].
      if(this.bestTarget <= 100) {
         // positive targets are units, negative ones are structures
         this.units[3131 + slot * 101 + unit] = this.bestTarget > 0?this.units[3030 + this.bestTarget]:this.units[5858 - this.bestTarget];
      }

      // A slot-0 target also records bestX and bestY in columns 17 and 18, zeroes column 11 and
      // copies column 4 into column 7.
      if(slot == 0) {
         this.units[unit + 1717] = (byte)this.bestX;
         this.units[unit + 1818] = (byte)this.bestY;
         this.units[unit + 1111] = 0;
         this.units[unit + 707] = this.units[unit + 404];
         if(unit == this.selectedUnit) {
            // Becomes the type's unitStats[3] entry while the selected unit has a slot-0 target,
            // and 0 otherwise.
            this.highestMoveRange = this.units[1919 + this.selectedUnit] != 0?this.unitStats[3][this.units[2323 + this.selectedUnit]]:0;
            this.selectedStat = this.computeSelectedStat(0);
         }

         if(rescan) {
            this.scanAround(this.units[unit], this.units[unit + 101], this.unitStats[1][this.units[unit + 2323]], (unit - 1) / 50);
         }
      }
   }

   // rebuilds the 8x8 cell lists of units (groups 0, 1) and structures (groups 2, 3)
   final void rebuildSpatialGrid() {
      // Any out-of-range index ends the rebuild at that point; cells linked so far stay linked.
      try {
         // All five groups are cleared, but only groups 0-3 are refilled below, so group 4 ends up
         // empty.
         for(int group = 0; group < 5; ++group) {
            for(int cellY = 0; cellY < 8; ++cellY) {
               for(int cellX = 0; cellX < 8; ++cellX) {
                  this.gridHeads[group][cellY][cellX] = -1;
               }
            }
         }

         for(int group = 0; group < 4; ++group) {
            int xBase = group < 2?0:5252;
            int yBase = group < 2?101:5353;
            int activeBase = group < 2?1616:5454;

            // Each group's index range runs from data at offsets[10] + group to data at
            // offsets[11] + group.
            for(int unit = this.data[this.offsets[10] + group]; unit <= this.data[this.offsets[11] + group]; ++unit) {
               // (v + 1) & 255 is 0 for -1 and 1 for 0, so only records whose active byte is
               // neither 0 nor -1 are linked.
               if((this.units[activeBase + unit] + 1 & 255) > 1) {
                  int cellX = this.units[xBase + unit] >> 4;
                  int cellY = this.units[yBase + unit] >> 4;
                  int entry = unit - this.data[this.offsets[10] + group];
                  // Entries are pushed to the front, so a cell lists them in reverse index order.
                  this.gridNext[group][entry] = this.gridHeads[group][cellY][cellX];
                  this.gridHeads[group][cellY][cellX] = (byte)entry;
               }
            }
         }
      } catch (Exception ignored) {
      }

   }

   // negative values stand for structures
   final void addToGrid(int unit) {
      // The cell comes from the current position, so it must be set before this call.
      // removeFromGrid recomputes the cell the same way, so it must run before the position
      // changes. Unit 51 goes to group 1 and structure -51 to group 3.
      try {
         int group;
         int cellX;
         int cellY;
         if(unit > 0) {
            group = (unit - 1) / 50;
            cellX = this.units[unit] >> 4;
            cellY = this.units[unit + 101] >> 4;
         } else {
            unit = -unit;
            group = (unit - 1) / 50 + 2;
            cellX = this.units[unit + 5252] >> 4;
            cellY = this.units[unit + 5353] >> 4;
         }

         int entry = unit - this.data[this.offsets[10] + group];
         this.gridNext[group][entry] = this.gridHeads[group][cellY][cellX];
         this.gridHeads[group][cellY][cellX] = (byte)entry;
      } catch (Exception ignored) {
      }

   }

   private void removeFromGrid(int unit) {
      int group;
      int cellX;
      int cellY;
      if(unit > 0) {
         group = (unit - 1) / 50;
         cellX = this.units[unit] >> 4;
         cellY = this.units[unit + 101] >> 4;
      } else {
         unit = -unit;
         group = (unit - 1) / 50 + 2;
         cellX = this.units[unit + 5252] >> 4;
         cellY = this.units[unit + 5353] >> 4;
      }

      int entry = unit - this.data[this.offsets[10] + group];
      // The head entry is unlinked directly. Otherwise the list is walked to find the predecessor,
      // and an entry not found leaves the list unchanged.
      if(this.gridHeads[group][cellY][cellX] != entry) {
         for(byte current = this.gridHeads[group][cellY][cellX]; current != -1; current = this.gridNext[group][current]) {
            if(this.gridNext[group][current] == entry) {
               this.gridNext[group][current] = this.gridNext[group][entry];
               break;
            }
         }
      } else {
         this.gridHeads[group][cellY][cellX] = this.gridNext[group][entry];
      }

      // Clears the removed entry's link so a later push starts clean.
      this.gridNext[group][entry] = -1;
   }

   /**
    * Runs mode 1, so each free unit found within radius gets the current bestTarget as its slot-0
    * target. The radius doubles as the search range.
    */
   private void scanAround(byte x, byte y, int radius, int group) {
      this.setSearchBounds(x, y, radius);
      this.scanGroup = group;
      this.searchGrid(x, y, 1, radius, 0);
   }

   /**
    * Covers the cells of the square x±radius, y±radius: x=40 with radius 20 gives cells 1 to 3.
    */
   final void setSearchBounds(byte x, byte y, int radius) {
      this.bestDistance = 127;
      this.minCellX = clamp(x - radius >> 4, 0, 7);
      this.maxCellX = clamp(x + radius >> 4, 0, 7);
      this.minCellY = clamp(y - radius >> 4, 0, 7);
      this.maxCellY = clamp(y + radius >> 4, 0, 7);
   }

   // mode <= 0 picks the best target, mode 1 assigns targets to the units found,
   // a larger mode sums their values and stops once the sum reaches it
   final boolean searchGrid(byte x, byte y, int mode, int range, int option) {
      int xBase = this.scanGroup < 2?0:5252;
      int yBase = this.scanGroup < 2?101:5353;
      int activeBase = this.scanGroup < 2?1616:5454;
      // Starts below any priority, so the first qualifying candidate always wins.
      byte bestPriority = -1;
      // Mode 1 keeps bestTarget, because assignTarget stores that value into each unit it finds.
      if(mode != 1) {
         this.bestTarget = 0;
      }

      for(this.scanCellX = this.minCellX; this.scanCellX <= this.maxCellX; ++this.scanCellX) {
         for(this.scanCellY = this.minCellY; this.scanCellY <= this.maxCellY; ++this.scanCellY) {
            this.scanEntry = this.gridHeads[this.scanGroup][this.scanCellY][this.scanCellX];

            while(this.scanEntry >= 0) {
               // Turns the relative entry back into a unit index.
               this.scanUnit = this.scanEntry + this.data[this.offsets[10] + this.scanGroup];
               // structures are hit at their point closest to the origin
               this.targetX = this.scanGroup >= 2?clamp(x, this.units[6363 + this.scanUnit], this.units[6363 + this.scanUnit] + this.game.typeStats[18][this.units[5656 + this.scanUnit]] - 1):this.units[xBase + this.scanUnit];
               this.targetY = this.scanGroup >= 2?clamp(y, this.units[6464 + this.scanUnit], this.units[6464 + this.scanUnit] + this.game.typeStats[19][this.units[5656 + this.scanUnit]] - 1):this.units[yBase + this.scanUnit];
               int side;
               // A target counts when fogMode is above 2, at fogMode 2 when its sight plane bit is
               // set, and below 2 when the checked side is the local side or that side's current
               // visibility bit at the target is set. Mode 1 checks the scanned group's own side,
               // the other modes the opposite side.
               if((this.game.fogMode >= 2 || (side = mode == 1?this.scanGroup & 1:this.scanGroup & 1 ^ 1) == this.game.localSide || (this.game.visibilityBits[side][1][this.targetX >> 5][this.targetY] >> (this.targetX & 31) & 1) != 0) && (this.game.fogMode != 2 || (this.game.sightPlane[this.targetX >> 5][this.targetY] >> (this.targetX & 31) & 1) != 0)) {
                  this.deltaX = this.targetX - x;
                  this.deltaY = this.targetY - y;
                  // Distance comes from the 31x31 table at data offsets[4], centered at (15,15),
                  // as the byte's top 5 bits. A delta outside ±15 uses index 0 on that axis. For
                  // dx=3 and dy=-2 the table index is 13*31 + 18 = 421.
                  this.scanDistance = (this.data[this.offsets[4] + (this.deltaY >= -15 && this.deltaY <= 15?15 + this.deltaY:0) * 31 + (this.deltaX >= -15 && this.deltaX <= 15?15 + this.deltaX:0)] & 255) >> 3;
                  if(mode <= 0) {
                     // The unit's active byte must be neither 0 nor -1, as in the grid rebuild,
                     // and the distance must be within range. The direction filter applies only in
                     // mode 0.
                     if((this.units[activeBase + this.scanUnit] + 1 & 255) > 1 && this.scanDistance <= range && (mode < 0 || this.directionFilter == 0 || this.units[1414 + this.selectedUnit] == 0 || this.withinTurnLimit(this.data[this.offsets[4] + (15 + this.deltaY) * 31 + 15 + this.deltaX] & 7, this.directionFilter))) {
                        // Reorders distances: with range 5, distances 0, 1, 2 and 5 become 4, 5, 0
                        // and 3. Distances 0 and 1 therefore rank behind farther ones.
                        this.scanDistance = (this.scanDistance + range - 1) % (range + 1);
                        // Units take their priority from data section offsets[42] by type.
                        // Structures take 1 when their section offsets[60] byte is non-negative,
                        // else 0.
                        byte priority = this.scanGroup < 2?this.data[this.offsets[42] + this.units[2323 + this.scanUnit]]:(this.data[this.offsets[60] + this.units[5656 + this.scanUnit]] >= 0?(byte)1:(byte)0);
                        if(priority > bestPriority || this.scanDistance < this.bestDistance && priority == bestPriority) {
                           this.bestDistance = this.scanDistance;
                           bestPriority = priority;
                           // For structures, option above 1 records the stored position in columns
                           // 52 and 53 instead of the nearest point.
                           this.bestX = this.scanGroup >= 2 && option > 1?this.units[xBase + this.scanUnit]:this.targetX;
                           this.bestY = this.scanGroup >= 2 && option > 1?this.units[yBase + this.scanUnit]:this.targetY;
                           // structures are stored as negative targets
                           this.bestTarget = this.scanUnit * (1 - (this.scanGroup & 254));
                        }
                     }
                  } else if(mode == 1) {
                     // A unit takes a target only if it is in range, its column 15 is 0 or less,
                     // it has no slot-0 target, and bits 5 and 6 of column 29 are clear.
                     if(this.scanDistance <= range && this.units[1515 + this.scanUnit] <= 0 && this.units[1919 + this.scanUnit] == 0 && (this.units[2929 + this.scanUnit] & 96) == 0) {
                        this.assignTarget(this.scanUnit, 0, false);
                     }
                  } else if(this.scanDistance <= range) {
                     // Adds column 16 of each unit in range and stops as soon as the sum reaches
                     // mode: mode 5 with values 2, 2 and 1 returns at the third.
                     this.bestTarget += this.units[1616 + this.scanUnit];
                     if(this.bestTarget >= mode) {
                        return true;
                     }
                  }
               }

               this.scanEntry = this.gridNext[this.scanGroup][this.scanEntry];
            }
         }
      }

      // A summing mode that never reaches its total returns false.
      return mode <= 1 && this.bestDistance < 127;
   }

   // recomputes what the current side sees and adds it to its explored map
   final void updateVisibility() {
      // Layer 1 is 4 words by 128 rows, giving 128x128 bits.
      for(int word = 0; word < 4; ++word) {
         for(int row = 0; row < 128; ++row) {
            this.game.visibilityBits[this.currentSide][1][word][row] = 0;
         }
      }

      // Own units reveal a circle with their type's unitStats[1] radius.
      for(int unit = this.currentSide * 50 + 1; unit <= (this.currentSide + 1) * 50; ++unit) {
         if(this.units[unit + 1616] != 0) {
            this.revealCircle(this.units[unit], this.units[unit + 101], this.unitStats[1][this.units[unit + 2323]]);
         }
      }

      // The other side's units with any of the low 3 bits of column 28 set reveal a radius-0
      // circle, which is at most one cell.
      for(int unit = (this.currentSide ^ 1) * 50; unit <= ((this.currentSide ^ 1) + 1) * 50; ++unit) {
         if(this.units[unit + 1616] != 0 && (this.units[unit + 2828] & 7) != 0) {
            this.revealCircle(this.units[unit], this.units[unit + 101], 0);
         }
      }

      // Own structures reveal a circle from structureRadii by type. If bit 0 of column 60 is set
      // they reveal their typeStats[18] x typeStats[19] footprint instead.
      for(int unit = this.currentSide * 50 + 1; unit <= (this.currentSide + 1) * 50; ++unit) {
         if(this.units[unit + 5454] != 0) {
            if((this.units[unit + 6060] & 1) == 0) {
               this.revealCircle(this.units[unit + 5252], this.units[unit + 5353], this.structureRadii[this.units[unit + 5656]]);
            } else {
               this.revealRect(this.units[unit + 6363], this.units[unit + 6464], this.game.typeStats[18][this.units[unit + 5656]], this.game.typeStats[19][this.units[unit + 5656]]);
            }
         }
      }

      // The other side's structures whose column 57 is nonzero reveal their footprint.
      for(int unit = (this.currentSide ^ 1) * 50; unit <= ((this.currentSide ^ 1) + 1) * 50; ++unit) {
         if(this.units[unit + 5454] != 0 && this.units[unit + 5757] != 0) {
            this.revealRect(this.units[unit + 6363], this.units[unit + 6464], this.game.typeStats[18][this.units[unit + 5656]], this.game.typeStats[19][this.units[unit + 5656]]);
         }
      }

      if(this.revealTimer >= 0) {
         this.revealCircle(this.revealX, this.revealY, this.revealRadius);
         ++this.revealTimer;
         if(this.revealTimer >= 13) {
            this.revealTimer = -1;
         }
      }

      // Layer 0 only gains bits, so it accumulates every cell ever seen.
      for(int word = 0; word < 4; ++word) {
         for(int row = 0; row < 128; ++row) {
            this.game.visibilityBits[this.currentSide][0][word][row] |= this.game.visibilityBits[this.currentSide][1][word][row];
         }
      }

   }

   /**
    * Draws rows y-radius to y+radius, centered on x. Rows above 0 are skipped, and the first row
    * at or beyond mapHeight ends the loop.
    */
   final void revealCircle(int x, int y, int radius) {
      for(this.rowIndex = 0; this.rowIndex <= radius << 1; ++this.rowIndex) {
         if(y - radius + this.rowIndex >= 0) {
            if(y - radius + this.rowIndex >= this.mapHeight) {
               return;
            }

            // The width is the difference of two data-table entries, capped at 2r+1; radius 3
            // reads entries 12 to 18 of section offsets[6]. Half the width is subtracted from x,
            // so width 5 starts at x-2.
            this.rowWidth = Math.min(this.data[this.offsets[6] + 15 - radius + this.rowIndex] - this.data[this.offsets[7] + radius], (radius << 1) + 1);
            this.markRow(x - (this.rowWidth >> 1), y - radius + this.rowIndex, this.rowWidth);
         }
      }

   }

   /**
    * Marks rows y to y+height-1, each width bits wide starting at x.
    */
   private void revealRect(int x, int y, int width, int height) {
      for(this.rowIndex = 0; this.rowIndex < height; ++this.rowIndex) {
         if(y + this.rowIndex >= 0) {
            if(y + this.rowIndex >= this.mapHeight) {
               return;
            }

            this.markRow(x, y + this.rowIndex, width);
         }
      }

   }

   // sets width bits from x on in a row made of four 32-bit words
   private void markRow(int x, int row, int width) {
      // Width 5 gives binary 11111.
      int fullMask = (1 << width) - 1;

      for(this.wordIndex = 0; this.wordIndex < 4; ++this.wordIndex) {
         this.wordMask = 0;
         // The word holding x gets the mask shifted left by x's bit offset. Later words get it
         // shifted right by the bits already used. For x=30 and width 5, word 0 keeps bits 30-31
         // and word 1 gets 31 >> 2 = 7, which is bits 0-2.
         if(x >= this.wordIndex << 5) {
            if(x < this.wordIndex + 1 << 5) {
               this.wordMask = fullMask << x - (this.wordIndex << 5);
            }
         } else if(x + width >= this.wordIndex << 5) {
            this.wordMask = fullMask >> (this.wordIndex << 5) - x;
         }

         if(this.wordMask != 0) {
            // Below fogMode 2 each side has its own layers; otherwise the shared sightPlane is
            // marked.
            if(this.game.fogMode < 2) {
               this.game.visibilityBits[this.currentSide][this.visibilityLayer][this.wordIndex][row] |= this.wordMask;
            } else {
               this.game.sightPlane[this.wordIndex][row] |= this.wordMask;
            }
         }
      }

   }
}
