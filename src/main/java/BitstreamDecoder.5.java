/*
 * Runs per-unit steps and a ring buffer of moving shots over flat byte arrays. The per-unit
 * methods never set the fields cell and side, so callers set them first. Each of those methods
 * reads and writes unitData at a fixed base plus cell; for example, 0+cell and 101+cell are the
 * unit's tile x and y on board. addShot appends at the ring's tail. Each call to updateShots moves
 * every live entry, resolves hits against board values, and drops the finished run from the head.
 * Board values are read as ids 1..100, negated ids -1..-100, or codes 1001..1200.
 */
import java.util.Random;

public final class BitstreamDecoder {

    byte width, height;               // map width, height
    short[] cellScore = new short[400];

    private byte[][] regenIntervals = new byte[2][2];

    private byte[] pathLengths = new byte[3];
    private byte[][][] pathSteps = new byte[3][2][96];

    private byte[][][] branchRecords = new byte[2][3][10];

    private byte stateFlag;
    private byte phaseFlag;
    private byte turnFlag;
    private byte orderFlag;
    private byte levelFlag;

    // ring buffer of up to 400 entries, indexed from shotStart
    byte[] shotTileX = new byte[400];
    byte[] shotTileY = new byte[400];
    byte[] shotOffsetX = new byte[400];
    byte[] shotOffsetY = new byte[400];
    byte[] shotSource = new byte[400];
    byte[] shotTarget = new byte[400];
    byte[] shotTargetTag = new byte[400];
    byte[] shotStepX = new byte[400];
    byte[] shotStepY = new byte[400];
    byte[] shotDirection = new byte[400];
    byte[] shotAge = new byte[400];
    byte[] shotLifetime = new byte[400];
    byte[] shotExtra = new byte[400];
    byte[] shotType = new byte[400];
    /**
     * Indexed [axis][age][slot]. Axis 0 is x and axis 1 is y. Age 0 is the newest entry and holds
     * the negated step of the last move. Older entries shift up to age 3 on each move.
     */
    byte[][][] shotTrail = new byte[2][4][400];
    /**
     * Index of the oldest live entry. updateShots advances it past finished entries, and addShot
     * advances it when the ring is full.
     */
    int shotStart;
    /**
     * Ranges from 0 to 400. Live entries are shotStart..shotStart+shotCount-1, taken mod 400.
     */
    int shotCount;
    byte[] itemType = new byte[60];
    byte[] itemCount = new byte[60];
    /**
     * freeSlots[p] == cell marks slot p as owned by unit cell. selectTarget treats a unit's slots
     * as one contiguous run starting at unitData[6767+cell] and ending at the first slot it does
     * not own.
     */
    byte[] freeSlots = new byte[60];
    private byte[] buildingArmor = new byte[2];
    /**
     * Per-side cost multiplier in tenths: selectTarget charges base*rates[side]/10, so a rate of
     * 15 turns a base of 40 into 60.
     */
    byte[] rates = new byte[2];
    byte[] costTable = new byte[14];
    long timeStamp;
    private int counterU;
    private int side;
    private int cell;
    GameState state;
    GameCanvas canvas;
    private byte[] tables;
    private short[] offsets;
    private short[] ranges;
    private short[][] board;
    short[][] counts;
    private byte[][] unitStats;
    private byte[][] weaponStats;

    /**
     * Picks the next stocked slot in the unit's run after the one holding the current type
     * (unitData[6868+cell]), wrapping to the run's start. If no slot in the run has stock, it
     * releases the whole run and sets both fields to -1. Otherwise it records the new type and
     * prices it through tables, costTable and ranges. If the side can afford it, it takes one from
     * the slot's count; if not, it clears the type again. On both of those paths it zeroes
     * unitData[6565+cell].
     */
    private void selectTarget() {
        byte slot = unitData[6767 + cell];
        // A negative current type skips the search, so the pick starts at the run's first slot.
        if (unitData[6868 + cell] >= 0) {
            byte probe;
            // Searches only the owned run for the slot holding the current type. If none matches,
            // probe stops outside the run and the test below leaves slot at the run start.
            for (probe = unitData[6767 + cell]; probe < 60 && freeSlots[probe] == cell; probe++) {
                if (itemType[probe] == unitData[6868 + cell]) {
                    slot = probe;
                    break;
                }
            }
            // step past the current item, wrapping to the unit's first slot
            if (probe < 60 && freeSlots[probe] == cell && (++slot >= 60 || freeSlots[slot] != cell)) {
                slot = unitData[6767 + cell];
            }
        }
        // An empty pick scans forward and jumps back to the run start on leaving the run. Example:
        // run 10..12, slot 11 empty, 12 empty, 10 stocked gives next 12, then 13 (outside), then
        // 10, which is taken. Coming back round to slot means nothing has stock.
        if (itemCount[slot] == 0) {
            int next = slot + 1;
            while (next != slot) {
                if (next < 60 && freeSlots[next] == cell) {
                    if (itemCount[next] <= 0) {
                        next++;
                        continue;
                    }
                } else {
                    next = unitData[6767 + cell];
                    if (itemCount[next] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (next == slot) {
                slot = -1;
            } else {
                slot = (byte) next;
            }
        }
        if (slot == -1) {
            // Uses the shared loopIndex field as its counter while clearing ownership of the run.
            loopIndex = unitData[6767 + cell];
            while (loopIndex < 60 && freeSlots[loopIndex] == cell) {
                freeSlots[loopIndex] = 0;
                loopIndex++;
            }
            unitData[6868 + cell] = -1;
            unitData[6767 + cell] = -1;
            return;
        }
        unitData[6868 + cell] = itemType[slot];
        // Two-level table lookup: the realm comes from unitData[5656+cell], and the canvas's
        // variant for that realm selects the row that maps the item type to a costTable index.
        byte realmIndex = tables[offsets[94] +
                unitData[5656 + cell]];
        byte b2 = tables[offsets[95 + (realmIndex << 1)] +
                tables[offsets[96 + (realmIndex << 1)] +
                        canvas.realmVariant[realmIndex]] +
                unitData[6868 + cell]];
        int cost = ranges[indexTable[5] +
                costTable[b2]] * rates[side] / 10;
        // Requires counts[side][0] below 50. The player's side needs no funds and is never
        // charged; other sides need counts[side][4] >= cost and pay it.
        if (counts[side][0] < 50 && (side == state.playerSide || counts[side][4] >= cost)) {
            if (side != state.playerSide) {
                counts[side][4] -= cost;
            }
            itemCount[slot]--;
            // Keeps the on-screen count in step when screen 135 shows this unit (selectedId is the
            // negated cell), floored at 0.
            if (canvas.screenId == 135 && -canvas.selectedId == cell) {
                canvas.itemCounts[itemType[slot]] = (byte) Math.max(canvas.itemCounts[itemType[slot]] - 1, 0);
            }
        } else {
            unitData[6868 + cell] = -1;
        }
        unitData[6565 + cell] = 0;
    }

    /**
     * Advances the unit's frame counter unitData[1313+cell] and wraps it to 0 at the end of the
     * current animation span. At the wrap, a unit whose unitData[1616+cell] is 0 or less is
     * removed. A unit in state 3 changes its type through tables section 52 and returns to state
     * 0.
     */
    private void updateStage() {
        // States of 10 and up map straight to animation index 231+state-10, so state 12 gives 233.
        // Lower states use unitAnimations. Adding 8 picks an alternate set for mask types in state
        // 0 with any of the low three bits of unitData[2828+cell] set.
        int index = unitData[1414 + cell] >= 10 ? 231 + unitData[1414 + cell] - 10
                : unitAnimations[unitData[2323 + cell]][unitData[1414 + cell]] + ((0xf & 1 << this.unitData[2323 + cell]) != 0
                && this.unitData[1414 + cell] == 0 && (this.unitData[2828 + cell] & 7) != 0 ? 8 : 0);
        if (unitData[1313 + cell] >= state.frameTable[12][index] - state.frameTable[11][index]) {
            unitData[1313 + cell] = 0;
            if (unitData[1616 + cell] <= 0) {
                removeUnit(cell, true);
                return;
            }
            if (unitData[1414 + cell] == 3) {
                unitData[2323 + cell] = tables[offsets[52] + unitData[2323 + cell]];
                // Masking with 159 clears bits 5 and 6 and keeps the rest.
                unitData[2929 + cell] = (byte) (this.unitData[2929 + cell] & 159);
                unitData[1414 + cell] = 0;
                // 16447 and 114688 share only bit 14, so only type value 14 passes both tests.
                // That type copies its direction from 404 into 505 and 808 and zeroes 404 and 707.
                if ((16447 >> this.unitData[2323 + cell] & 1) != 0 && (114688 >> this.unitData[2323 + cell] & 1) != 0) {
                    unitData[505 + cell] = unitData[808 + cell] = unitData[404 + cell];
                    unitData[707 + cell] = 0;
                    unitData[404 + cell] = 0;
                    return;
                }
            }
        } else {
            unitData[1313 + cell] = (byte) (unitData[1313 + cell] + 1);
        }
    }

    /**
     * Advances the step counter unitData[1212+cell] modulo the path length L from tables section
     * 23 or 24. Which section is used depends on the parity of the direction unitData[404+cell].
     * It also recomputes the sub-tile offsets 202 (x) and 303 (y) from the direction's deltas. At
     * the middle step, the unit leaves its tile for the neighbouring one in that direction and
     * updates board.
     */
    private void stepDirection() {
        int index = unitData[404 + cell] & 1;
        int startIndex = unitStats[0][unitData[2323 + cell]];
        unitData[1212 + cell] = (byte) ((unitData[1212 + cell] + 1) % tables
                [offsets[23 + index] + startIndex]);
        unitData[202 + cell] = (byte) (tables
                [offsets[17 + index] + tables[offsets[20 + (index << 1)] + startIndex]
                + (tables[offsets[23 + index] + startIndex] + unitData[1212 + cell]
                * tables[offsets[1] + unitData[404 + cell]]) % tables[offsets[23 + index] + startIndex]]);
        unitData[303 + cell] = (byte) (tables
                [offsets[19 + (index << 1)] + tables[offsets[20 + (index << 1)] + startIndex]
                + (tables[offsets[23 + index] + startIndex] + unitData[1212 + cell]
                * tables[offsets[1] + 8 + unitData[404 + cell]]) % tables[offsets[23 + index] + startIndex]]);
        // The midpoint is (L+1)/2, so L=5 commits at step 3 and L=4 at step 2. For even L, a
        // negative delta adds a full tile (30 across, 20 down, the same sub-tile units updateShots
        // uses) so the offset stays continuous after the move.
        if (unitData[1212 + cell] == (tables[offsets[23 + index] + startIndex] + 1) / 2) {
            if ((tables[offsets[23 + index] + startIndex] & 1) == 0) {
                if (tables[offsets[1] + unitData[404 + cell]] < 0) {
                    unitData[202 + cell] += 30;
                }
                if (tables[offsets[1] + 8 + unitData[404 + cell]] < 0) {
                    unitData[303 + cell] += 20;
                }
            }
            // 1 when the step crosses into another 16x16 block
            if (unitData[101 + cell] >> 4 == (tables[offsets[1] + 8 + unitData[404 + cell]]
                    + unitData[101 + cell]) >> 4
                    && unitData[0 + cell] >> 4 == (tables[offsets[1] + unitData[404 + cell]] + unitData[0 + cell]) >> 4) {
                index = 0;
            } else {
                index = 1;
            }
            // Restores the leaving tile's saved value, or 127 while bit 3 of unitData[2828+cell]
            // is set.
            board[unitData[101 + cell]][unitData[0 + cell]] = ((unitData[2828 + cell] & 8) == 0 ?
                    unitData[4949 + cell] :
                    (byte) 127);
            unitData[4949 + cell] = unitData[5050 + cell];
            // clearCell and placeCell run only when the move crosses a 16x16 block boundary.
            if (index != 0) {
                clearCell(cell);
            }
            unitData[0 + cell] += tables[offsets[1] + unitData[404 + cell]];
            unitData[101 + cell] += tables[offsets[1] + 8 + unitData[404 + cell]];
            if (index != 0) {
                placeCell(cell);
            }
            short counter;
            // Checks for an occupant in the other side's id range. For side 0, (side^1)*50 gives
            // ids 51..100; for side 1, ids 1..50. A mask-type occupant with bit 3 set takes damage
            // equal to its own unitData[1616+id].
            if ((counter = board[unitData[101 + cell]][unitData[0 + cell]]) > (side ^ 1) * 50 &&
                    counter <= ((side ^ 1) + 1) * 50 && (0x403f & 1 << unitData[
                    counter + 2323]) != 0
                    && (unitData[counter + 2828] & 8) != 0) {
                damageSprite((byte) counter, unitData[counter + 1616], 4);
            }
            board[unitData[101 + cell]][unitData[0 + cell]] = (byte) cell;
            byte temp3 = unitData[2828 + cell];
            // Masking with 231 clears bits 3 and 4 once the unit is placed on the new tile.
            unitData[2828 + cell] = (byte) (temp3 & 231);
            if (state.gameMode == 2 && side == state.viewSide) {
                markVisible(this.unitData[0 + cell], this.unitData[101 + cell], unitStats[1][this.unitData[2323 + cell]]);
            }
        }
        // On side 0, when the step counter is back to 0 and the saved tile value is 121..123,
        // counterU becomes 0..2. Mask-type units on value 123 leave it unchanged.
        if (side == 0 && unitData[1212 + cell] == 0 && unitData[4949 + cell] >= 121 && unitData[4949 + cell] <= 123) {
            if (unitData[4949 + cell] == 123 && (0x403f & 1 << unitData[2323 + cell]) != 0) {
                return;
            }
            counterU = unitData[4949 + cell] - 121;
        }
    }

    /**
     * Walks a waypoint list. unitData[4646+cell] is the current index and unitData[4545+cell] is
     * the count. Waypoint k's x and y sit at 3535+202k and 3636+202k, since (k*101<<1) is 202k.
     * Once the index reaches the count, the count is zeroed. Otherwise, a waypoint that differs
     * from the destination (1717, 1818) becomes the new destination, clamped to the map.
     */
    private void updateTargets() {
        if (unitData[4646 + cell] >= 0) {
            int deltaX = unitData[(unitData[4646 + cell] * 101 << 1) + 3535 + cell] -
                    unitData[0 + cell];
            int deltaY = unitData[(unitData[4646 + cell] * 101 << 1) + 3636 + cell] -
                    unitData[101 + cell];
            // The index advances only when the waypoint lies within 15 tiles on each axis. The
            // window is flattened as 31*(dy+15)+dx+15, covering 0..960, and the table entry
            // shifted right by 3 must be at most 5. While alertFlag is set, the player side also
            // waits at index count-3 until state.tick reaches distE for this unit.
            if (deltaX <= 15 && deltaY <= 15 && deltaX >= -15 && deltaY >= -15 &&
                    (tables[offsets[4] + 31 * (deltaY + 15) + deltaX + 15] & 255) >> 3 <= 5
                    && (alertFlag == 0 || side != state.playerSide || unitData[4646 + cell] != unitData
                    [4545 + cell] - 3 || distE[unitData[4848 + cell]] <= state.tick)) {
                unitData[4646 + cell] = (byte) (unitData[4646 + cell] + 1);
            }
        } else {
            // A negative index starts the walk: -1 becomes 0 with no range check.
            unitData[4646 + cell] = (byte) (unitData[4646 + cell] + 1);
        }
        if (unitData[4646 + cell] >= unitData[4545 + cell]) {
            unitData[4545 + cell] = 0;
            return;
        }
        if (unitData[1717 + cell] != unitData[(unitData[4646 + cell] * 101 << 1) +
                3535 + cell] || unitData[
                1818 + cell] != unitData[(unitData[4646 + cell] * 101 << 1) + 3636
                + cell]) {
            unitData[1717 + cell] = (byte) clamp(unitData
                    [(unitData[4646 + cell] * 101 << 1) + 3535 + cell], 0, width - 1);
            unitData[1818 + cell] = (byte) clamp(unitData
                    [(unitData[4646 + cell] * 101 << 1) + 3636 + cell], 0, height - 1);
            unitData[707 + cell] = unitData[404 + cell];
            unitData[1111 + cell] = 0;
            unitData[1919 + cell] = 0;
            unitData[1515 + cell] = (byte) (canvas.commandMode == 3 && unitData[4848
                    + cell] > 0 ? 1 : 0);
        }
    }

    /**
     * Turns direction layer unit (stored at 404+unit*101) toward its target layer (707+unit*101).
     * The turn rate comes from tables section 32 for the unit's type. A rate of 0 or less snaps
     * directly. Otherwise the turn happens once every rate ticks, with cell added to the tick so
     * units turn on different ticks.
     */
    private void chooseDirection(int unit) {
        if (tables[offsets[32] + unitData[2323 + cell] * 3 + unit] <= 0) {
            unitData[404 + unit * 101 + cell] = unitData[707 + unit * 101 + cell];
        } else if ((state.tick + cell) % tables[offsets[32] + unitData[2323 + cell] * 3 +
                unit] == 0) {
            // The target minus current difference lies in -7..7, so +7 indexes 0..14 of a turn
            // table. The & 7 keeps the result among the eight directions 0..7.
            unitData[404 + unit * 101 + cell] = ((byte) (unitData[404 + unit * 101 +
                    cell] + tables[offsets[33] + 7 + unitData[707 + unit * 101 + cell] - unitData[
                    404 + unit * 101 + cell]] & 7));
        }
        // For mask types in state 0 with type below 14, a turned upper layer also sets the base
        // direction and its target.
        if (unit > 0 && (0x403f & 1 << unitData[
                2323 + cell]) != 0 && unitData[
                1414 + cell] == 0 && unitData[2323 + cell] < 14) {
            unitData[707 + cell] = (unitData[404 + cell] = unitData[404 + unit * 101 + cell]);
        }
    }

    int[] distE = new int[3];
    byte alertFlag;
    Random random;

    /**
     * Stops the unit's current action: clears its counters and state, clears the low three bits of
     * 2828, and sets bit 6 of 2929. A full reset also makes the current tile the destination and
     * empties the waypoint list. Types outside mask 16447 lose their base target direction.
     */
    private void resetUnit(boolean fullReset) {
        if (fullReset) {
            unitData[1717 + cell] = unitData[0 + cell];
            unitData[1818 + cell] = unitData[101 + cell];
            unitData[1919 + cell] = 0;
            unitData[4545 + cell] = 0;
        }
        unitData[1111 + cell] = 0;
        unitData[2222 + cell] = 0;
        unitData[2121 + cell] = 0;
        unitData[2020 + cell] = 0;
        unitData[1515 + cell] = 0;
        unitData[1414 + cell] = 0;
        unitData[2828 + cell] = ((byte) (unitData[2828 + cell] & 248));
        unitData[2929 + cell] |= 64;
        if ((16447 >> unitData[2323 + cell] & 1) == 0) {
            unitData[707 + cell] = 0;
        }
    }

    /**
     * Queues a shot from tile (tileX, tileY) with sub-tile offset (subX, subY). A target of 1..100
     * aims at that id's tile, above 100 at the shooter's destination, and 0 or below at
     * table-based coordinates. For targets of 100 or less, team must equal the target's tag or
     * nothing is queued.
     */
    private void addShot(int tileX, int tileY, int subX, int subY, int target, int shooter, int type, byte team, int extra) {
        if (target <= 100 && team != (target > 0 ? unitData[target + 3030] : unitData[5858 - target])) {
            return;
        }
        // Write just past the last live entry. For example, shotStart 398 with shotCount 5
        // writes slot 3.
        int slot = (shotStart + shotCount) % 400;
        int targetX = target > 0 ? target > 100 ? unitData[shooter + 1717] : unitData[target] :
                unitData[5252 - target];
        int targetY = target > 0 ? target > 100 ? unitData[shooter + 1818] : unitData[target + 101] :
                unitData[5353 - target];
        int dx = targetX - tileX;
        int dy = targetY - tileY;
        // Shooter types with bit 16 set double an adjacent distance, and a zero distance becomes
        // dx 2, so the shot has some travel.
        if ((0x10000 & 1 << unitData[shooter + 2323]) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }
        if (state.doubleSteps) {
            // Step count is a distance-table entry divided by the type's speed. For example, entry
            // 40 at speed 8 gives 5 steps, or 10 when doubleSteps is on.
            shotLifetime[slot] = ((byte) ((tables[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] << 1) / tables[offsets[38] + type]));
        } else {
            shotLifetime[slot] = ((byte) (tables[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] / tables[offsets[38] + type]));
        }
        // Total x travel in sub-tile units: 30 per tile, plus the target's own sub-offset. Targets
        // of 0 or below get an offset spread inside a table-defined box, hashed from the tile and
        // shooter. The shot's starting offset is then subtracted.
        int ax = dx * 30 + (target > 0 ? target > 100 ? 0 : unitData[target + 202] :
                tables[offsets[63] + (unitData[5656 - target] << 2)] + (tileX * 7 +
                        tileY * 5 + shooter * 10) % tables[offsets[63] +
                        (unitData[5656 - target] << 2) + 2]) - subX;
        int ay = dy * 20 + (target > 0 ? target > 100 ? 0 : unitData[target + 303] : tables[offsets[63] +
                (unitData[5656 - target] << 2) + 1] + (tileX * 10 + tileY * 7 + shooter * 5) %
                tables[offsets[63] + (unitData[5656 - target] << 2) + 3]) - subY;
        // bucketType selects both the thresholds in ranges (from indexTable[bucketType]) and how
        // many direction buckets there are.
        byte bucketType = tables[offsets[51] + tables[offsets[48] + type]];
        // This is the slope scaled by 1000. A zero ax uses ay*10000 instead, so a vertical shot
        // sorts past every finite slope without dividing by zero.
        int ratio = ax != 0 ? ay * 1000 / ax : ay * 10000;
        int bucket = 0;
        // Each half holds 16>>bucketType buckets. A negative ax searches the second half, using
        // the same thresholds.
        int bucketCount = 16 >> bucketType;
        if (ax >= 0) {
            for (; bucket < bucketCount && ratio > ranges[indexTable[bucketType] + bucket]; bucket++) {
            }
        } else {
            for (bucket = bucketCount; bucket < bucketCount << 1 && ratio > ranges[indexTable[bucketType] + bucket - bucketCount]; bucket++) {
            }
        }
        // Masking with 2*bucketCount-1 wraps the top value to 0. For bucketType 1 there are 8 per
        // half, and a negative-ax shot past every threshold gets 16, which becomes 0.
        shotDirection[slot] = (byte) (bucket & (bucketCount << 1) - 1);
        // Divide by shotLifetime+1 so that a step count of 0 still divides safely.
        shotStepX[slot] = ((byte) (ax / (shotLifetime[slot] + 1)));
        shotStepY[slot] = ((byte) (ay / (shotLifetime[slot] + 1)));
        if (type == 10) {
            if (state.doubleSteps) {
                shotLifetime[slot] /= 2;
            }
            // For type 10 the divisor is rounded down to even and held to 2..6, so shotLifetime 4
            // divides by 4. Speed is capped at half a tile (15 across, 10 down). shotLifetime is then
            // replaced by a frame span.
            shotStepX[slot] = ((byte) clamp(ax / clamp(shotLifetime[slot] + 1 & 0xFE, 2, 6), -15, 15));
            shotStepY[slot] = ((byte) clamp(ay / clamp(shotLifetime[slot] + 1 & 0xFE, 2, 6), -10, 10));
            shotLifetime[slot] = ((byte) (state.frameTable[6][59] - state.frameTable[5][59] + 1));
        }
        shotTarget[slot] = ((byte) target);
        shotTargetTag[slot] = team;
        shotSource[slot] = ((byte) shooter);
        // Random spread s from tables section 39: subtracting s - r%(2s) shifts each step by
        // -s..s-1, so s=3 adds -3..2.
        if (tables[offsets[39] + type] != 0) {
            shotStepX[slot] -= tables[offsets[39] + type] -
                    (random.nextInt() & 0xFFFF) % (tables[offsets[39] + type] << 1);
            shotStepY[slot] -= tables[offsets[39] + type] -
                    (random.nextInt() & 0xFFFF) % (tables[offsets[39] + type] << 1);
        }
        shotTileX[slot] = ((byte) tileX);
        shotTileY[slot] = ((byte) tileY);
        shotOffsetX[slot] = ((byte) subX);
        shotOffsetY[slot] = ((byte) subY);
        shotType[slot] = ((byte) type);
        shotExtra[slot] = ((byte) extra);
        shotAge[slot] = 0;
        // Trail history is zeroed only for type class 2, the only class updateShots records trails
        // for.
        if (tables[offsets[48] + type] == 2) {
            for (int k = 0; k < 4; k++) {
                shotTrail[1][k][slot] = 0;
                shotTrail[0][k][slot] = 0;
            }
        }
        // When full, the new entry was written at shotStart over the oldest one, so the start
        // moves forward one to drop it.
        shotCount++;
        if (shotCount > 400) {
            shotCount = 400;
            shotStart = (shotStart + 1) % 400;
        }
    }

    /**
     * Scratch state for updateShots: current ring slot, length of the finished head run, and tile
     * carries.
     */
    private int shotIndex;
    private int finishedCount;
    private int carryX;
    private int carryY;

    /**
     * Ages and moves every entry with a nonzero target. Type 10 ages only when forceMove is set
     * and moves only through age 6. Entries are hit-tested against board and retired when too old
     * or off the map. projectileActivity ends at 2 if any live entry was seen, otherwise 0.
     */
    final void updateShots(boolean forceMove) {
        boolean counting = true;
        finishedCount = 0;
        GameState.projectileActivity = 0;
        for (loopIndex = 0; loopIndex < shotCount; loopIndex++) {
            // finishedCount counts only the unbroken run of finished entries starting at shotStart.
            // Once one entry is still in flight, counting stops, and later finished entries stay
            // queued until everything before them is done.
            shotIndex = (shotStart + loopIndex) % 400;
            if (shotTarget[shotIndex] == 0) {
                if (counting) {
                    finishedCount++;
                }
            } else {
                GameState.projectileActivity = 2;
                if (shotType[shotIndex] != 10 || forceMove) {
                    shotAge[shotIndex]++;
                }
                if (shotType[shotIndex] != 10 || shotAge[shotIndex] <= 6 && forceMove) {
                    shotOffsetX[shotIndex] += shotStepX[shotIndex];
                    shotOffsetY[shotIndex] += shotStepY[shotIndex];
                    if (tables[offsets[48] + shotType[shotIndex]] == 2) {
                        for (int k = 3; k > 0; k--) {
                            shotTrail[0][k][shotIndex] = shotTrail[0][k - 1][shotIndex];
                            shotTrail[1][k][shotIndex] = shotTrail[1][k - 1][shotIndex];
                        }
                        shotTrail[0][0][shotIndex] = ((byte) -shotStepX[shotIndex]);
                        shotTrail[1][0][shotIndex] = ((byte) -shotStepY[shotIndex]);
                    }
                    if (tables[offsets[39] + shotType[shotIndex]] != 0) {
                        shotOffsetX[shotIndex] = ((byte) (shotOffsetX[shotIndex] + (random.nextInt() & 1)));
                        shotOffsetY[shotIndex] = ((byte) (shotOffsetY[shotIndex] + (random.nextInt() & 1)));
                    }
                    // Rounds offset/30 to the nearest tile. Adding 3000 keeps the dividend
                    // positive, so integer division acts as floor. Offset 16 gives 3031/30-100 = 1
                    // and leaves -14; offset -16 gives -1 and leaves 14. Offsets end in -15..14
                    // (y: -10..9).
                    carryX = (shotOffsetX[shotIndex] + 3000 + 15) / 30 - 100;
                    carryY = (shotOffsetY[shotIndex] + 2000 + 10) / 20 - 100;
                    shotTileX[shotIndex] = ((byte) (shotTileX[shotIndex] + carryX));
                    shotTileY[shotIndex] = ((byte) (shotTileY[shotIndex] + carryY));
                    shotOffsetX[shotIndex] = ((byte) (shotOffsetX[shotIndex] - carryX * 30));
                    shotOffsetY[shotIndex] = ((byte) (shotOffsetY[shotIndex] - carryY * 20));
                }
                if (shotTileX[shotIndex] >= 0 && shotTileY[shotIndex] >= 0 && shotTileX[shotIndex] < width
                        && shotTileY[shotIndex] < height) {
                    // Type 10 tests for hits only on even ages up to 6 while forced, and skips
                    // tiles holding ids 1..50, for which (v-1)/50 is 0.
                    if (shotType[shotIndex] == 10 && forceMove && shotAge[
                            shotIndex] <= 6 && (shotAge[shotIndex] & 1) == 0 && (board[shotTileY[shotIndex]][shotTileX[shotIndex]] <= 0
                            || board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 100
                            || (board[shotTileY[shotIndex]][shotTileX[shotIndex]] - 1) / 50 != 0)) {
                        // Mask-type unit occupants are attacked with their own unitData[1616+id]
                        // as the amount. Other occupants take max(min(base*(10-k)/10, base-k), 1).
                        // For example, base 20 and k 3 give 14; base 4 and k 3 give 1.
                        if (board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 0 && board[shotTileY[
                                shotIndex]][shotTileX[shotIndex]] <= 100 && (0x403f & 1 << unitData[
                                2323 + board[shotTileY[shotIndex]][shotTileX[shotIndex]]]) != 0) {
                            attackTarget(board[shotTileY[shotIndex]][shotTileX[shotIndex]], shotSource[
                                    shotIndex], shotType[shotIndex], unitData[1616 + board[shotTileY[shotIndex]][
                                    shotTileX[shotIndex]]], shotTileX[shotIndex], shotTileY[
                                    shotIndex]);
                        } else if ((board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 0 && board[shotTileY[
                                shotIndex]][shotTileX[shotIndex]] <= 100) || (
                                -board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 0 && -board[shotTileY[
                                        shotIndex]][shotTileX[shotIndex]] <= 100
                        ) || (board[shotTileY[shotIndex]][shotTileX[
                                shotIndex]] >= 1001 && board[shotTileY[shotIndex]][shotTileX[
                                shotIndex]] <= 1200)) {
                            byte kind;
                            // Codes above 100 (1001..1200) use a reduction of 0. Negated ids use
                            // buildingArmor for their half, (-v-1)/50.
                            if (board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 100) {
                                kind = 0;
                            } else if (board[shotTileY[shotIndex]][shotTileX[shotIndex]] > 0) {
                                kind = unitStats[2][unitData[2323 + board[shotTileY[shotIndex]][shotTileX[
                                        shotIndex]]]];
                            } else {
                                kind = buildingArmor[(-board[shotTileY[shotIndex]][
                                        shotTileX[shotIndex]]
                                        - 1) / 50];
                            }
                            attackTarget(board[shotTileY[shotIndex]][shotTileX[shotIndex]], shotSource[
                                    shotIndex], shotType[shotIndex], Math.max(Math.min(weaponStats[
                                    0][shotType[shotIndex]] * (10 - kind) / 10, weaponStats[
                                    0][shotType[
                                            shotIndex]] - kind), 1), shotTileX[shotIndex], shotTileY[
                                    shotIndex]);
                        }
                    }
                    // Past its lifetime, an entry counts as finished for the head run and
                    // updateUnit runs. A still-live entry ends the counted run.
                    if (shotAge[shotIndex] > shotLifetime[shotIndex]) {
                        if (counting) {
                            finishedCount++;
                        }
                        updateUnit();
                    } else {
                        counting = false;
                    }
                } else {
                    if (counting) {
                        finishedCount++;
                    }
                    // Off-map entries are retired by zeroing the target, so later passes count
                    // them as finished.
                    shotTarget[shotIndex] = 0;
                }
            }
        }
        // Drop the counted head run from the ring. This only works because the counted entries are
        // contiguous from shotStart.
        shotStart = ((shotStart + finishedCount) % 400);
        shotCount -= finishedCount;
    }

    /**
     * Base offsets into ranges. Entry 5 leads to item costs, and entries 0..3 lead to the
     * direction thresholds in addShot.
     */
    private short[] indexTable;
    /**
     * Flat per-unit storage: each field occupies a 101-entry block at base+id, and waypoints take
     * 202 entries each.
     */
    private byte[] unitData;

    /**
     * Shared counter used by both updateShots and selectTarget.
     */
    private int loopIndex;

}
