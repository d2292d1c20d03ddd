/*
 * Advances a two-sided unit simulation by one tick, with update driving everything. On ticks
 * divisible by 10 it replays recorded commands whose delay has passed and, when localSide is not
 * negative, runs periodic upkeep. Every fourth tick while stage is below 2 it advances the sides
 * other than localSide. It then walks unit ids 1–100, handling health regrowth, weapon cycle
 * counters, target search and stepping along a stored path. Helpers take no unit argument but read
 * the shared side, unit, slot, attackSlot, moveCost and attackRange fields, so these must be set
 * before each call.
 */
import java.util.Random;

public final class BitstreamDecoder {

    byte                                      curve;
    byte                                      chunk;
    byte                                      shift;
    short[]                                   tileValues = new short[400];
    /**
     * Two intervals per side. A unit's type bit in mask 16447 picks one, and the unit regrows on
     * ticks where tick % interval equals unit % interval.
     */
    private byte[][]                          regenIntervals = new byte[2][2];
    private byte[][][]                        pathSteps = new byte[3][2][96];
    private byte[][][]                        branchRecords = new byte[2][3][10];
    private byte                              statusByte;
    private byte                              modeByte;
    private byte                              valueByte;
    private byte[]                            run  = new byte[2];

    byte[]                            pos  = new byte[400];
    byte[]                            rx   = new byte[400];
    byte[]                            ry   = new byte[400];
    byte[]                            entryTypes  = new byte[60];
    byte[]                            entryValues = new byte[60];
    byte[]                            entryFlags  = new byte[60];
    private byte[]                    sideCounters = new byte[2];
    private byte[]                    sideLimits   = new byte[2];
    byte[]                            settings     = new byte[6];
    private byte[]                    sideStates   = new byte[2];
    byte[]                            sideResults  = new byte[2];
    byte[]                            options      = new byte[14];

    long lastStamp;

    private int counterU;
    byte attackFlag;
    /**
     * Cursor fields for the unit being processed. update and tryStep set them, and the helpers
     * read them instead of taking parameters.
     */
    private int side;
    private int unit;
    private int slot;
    private int attackRange;
    private int moveCost;

    /**
     * Stored path per unit: history[0][unit][step] holds x and history[1][unit][step] holds y. The
     * column at 1010 is the next step's index and the column at 1111 is where the path ends.
     */
    private byte[][][] history;

    boolean[]                                 dirty = new boolean[3];

    byte[][]                                  extra = new byte[3][9];

    boolean[]                                 sideFlags = new boolean[3];

    private boolean paused;

    byte[][]                                  rec  = new byte[6][100];

    /**
     * Commands from commandIndex up to commandCount - 1 are still pending in rec. lastCommandTick
     * is the tick the previous command ran, and each delay is measured from it.
     */
    int commandCount;
    int commandIndex;
    int lastCommandTick;
    /**
     * Rectangle, inclusive at destX1/destY1 and exclusive at destX2/destY2, that units are tested
     * against in modes 2, 3 and 5.
     */
    byte destX1;
    byte destY1;
    byte destX2;
    byte destY2;
    byte phase;
    /**
     * Sum credited as units inside the rectangle are removed in mode 3; reaching 200 sets
     * attackFlag to 2.
     */
    int collectedScore;

    Random random;

    private int loopIndex;
    int scanGroup;
    private int attackSlot;

    GameState state;
    PlayerState canvas;
    private byte[]                          tables;
    private short[]                        offsets;
    private short[]                        shortTables;
    private short[]                        shortOffsets;
    private short[][]                      board;
    /**
     * Flat per-unit table where column c of unit u sits at c + u and columns are 101 apart. Offset
     * 0 is x, 101 is y, 404 is facing, 707 is desired facing, 1616 is health (0 means an empty
     * slot) and 2323 is type.
     */
    private byte[]                         unitData;
    short[][]                              shortGrid;
    private byte[][]                          unitStats;
    private byte[][]                          weaponStats;

    final void update() {
        // Clears canvas.frameCounter once every 30 ticks.
        if (state.tick % 30 == 0) {
            canvas.frameCounter = 0;
        }
        // Upkeep and replay run only here, so a command's delay in rec[4] is in steps of 10 ticks.
        // A delay of 3 after a command on tick 120 lets the next one run on the first pass with
        // tick 150 or later. While phase is 0, modes 2 and 5 hold replay back.
        if (state.tick % 10 == 0) {
            if (state.localSide >= 0) {
                placeStructures();
                regrowResources();
                if (state.localSide == 1) {
                    placeHazards();
                }
                if (!paused) {
                    assignIdleUnits();
                }
            }
            // 依次执行已到期的指令
            while (commandIndex < commandCount && state.tick >= lastCommandTick + (rec[4][commandIndex] & 0xff) * 10
                    && (phase != 0 || canvas.mode != 2 && canvas.mode != 5)) {
                new StringBuffer(" Command ").append(commandIndex).append(" = ").append(rec[0][commandIndex]).append(" ")
                        .append(rec[5][commandIndex]).append(" ").append(rec[3][commandIndex]).append(" ").append(rec[1][commandIndex])
                        .append(" ").append(rec[2][commandIndex]).append(" made on tick ").append(state.tick);
                // Dispatches on the command code in rec[0]; codes outside 20–40 are consumed with
                // no effect.
                switch (rec[0][commandIndex]) {
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        runCommand20To24();
                        break;
                    case 25:
                    case 26:
                    case 27:
                        processUnitOrders();
                        break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34:
                    case 35:
                        applyOrderState();
                        break;
                    case 33:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                        dispatchOrders();
                        break;
                    default:
                        break;
                }
                // Stamping lastCommandTick after each command makes the next delay count from this
                // tick, so commands with delay 0 run in the same pass.
                commandIndex++;
                lastCommandTick = state.tick;
            }
            if (state.localSide >= 0) {
                finishScriptUpdate();
                assignRanges();
            }
        }
        // 每4帧更新非本地阵营
        if (state.stage < 2 && (state.tick & 3) == 0) {
            // With localSide -1 both sides are advanced here.
            side = 0;
            while (side < 2) {
                if (side != state.localSide) {
                    updateOpponentSide();
                }
                side++;
            }
        }

        // 遍历双方所有存活单位
        side = 0;
        while (side < 2) {
            // Side 0 scans ids 1–50 and side 1 scans ids 51–100, matching the 101-byte column
            // stride.
            unit = side * 50 + 1;
            while (unit <= (side + 1) * 50) {
                // updateStage runs for every occupied slot. The rest runs only if health is still
                // positive afterwards.
                if (unitData[1616 + unit] != 0) {
                    updateStage();
                    if (unitData[1616 + unit] > 0) {
                        // Once every 50 ticks, an active-side unit inside the rectangle moves
                        // phase from 0 to 1 and clears bit 7 of its 2828 column. This applies in
                        // mode 2, or in mode 5 only for units with that bit set.
                        if (phase == 0 && state.tick % 50 == 0 && (canvas.mode == 2 && side == state.activeSide
                                || canvas.mode == 5 && side == state.activeSide && (unitData[2828 + unit] & 0x80) != 0)
                                && unitData[unit] >= destX1 && unitData[101 + unit] >= destY1 && unitData[unit] < destX2
                                && unitData[101 + unit] < destY2) {
                            unitData[2828 + unit] &= 0x7f;
                            phase = 1;
                        }
                        if (phase == 0 && (state.tick & 7) == 0 && canvas.mode == 3 && side == state.localSide
                                && unitData[unit] >= destX1 && unitData[101 + unit] >= destY1 && unitData[unit] < destX2
                                && unitData[101 + unit] < destY2) {
                            // The type's table value is multiplied by 10 when bit 7 of the 2828
                            // column is set, else by 1, so a value of 5 adds 50 or 5. The unit is
                            // then removed and its remaining update is skipped.
                            collectedScore += tables[offsets[43] + unitData[2323 + unit]] * (1 + (unitData[2828 + unit] >> 7 & 1) * 9);
                            removeUnit(unit, false);
                            if (collectedScore >= 200) {
                                attackFlag = 2;
                            }
                        } else {
                            // 恢复血量
                            if (unitData[1616 + unit] < tables[offsets[42] + unitData[2323 + unit]] && state.tick
                                    % regenIntervals[side][16447 >> unitData[2323 + unit] & 1]
                                    == unit % regenIntervals[side][16447 >> unitData[2323 + unit] & 1]) {
                                // Health grows by one up to the type's table maximum. With
                                // interval 5, unit 7 gains on ticks 2, 7, 12 and so on, which
                                // spreads units across ticks.
                                unitData[1616 + unit]++;
                            }
                            counterU = -1;
                            if (side != state.activeSide) {
                                updateVisibility();
                            }
                            // Each of the three weapon slots advances its counter in the 2525
                            // column. A slot ticks only if its weapon entry is non-negative and
                            // either its counter is running or its bit in the 2828 column is set.
                            slot = 0;
                            while (slot < 3) {
                                if (tables[offsets[34] + unitData[2323 + unit] * 3 + slot] >= 0
                                        && (unitData[2525 + slot * 101 + unit] > 0 || (unitData[2828 + unit] & 1 << slot) != 0)) {
                                    // The counter wraps at the weapon's cycle length in
                                    // weaponStats[2]; with length 4 it runs 1, 2, 3, 0.
                                    unitData[2525 + slot * 101 + unit] = (byte) ((unitData[2525 + slot * 101 + unit] + 1)
                                            % weaponStats[2][tables[offsets[34] + unitData[2323 + unit] * 3 + slot]]);
                                    // For weapons whose bit is set in 0x3f3, reaching the value at
                                    // offsets[46] ends the cycle early with probability one half.
                                    if ((0x3f3 & 1 << tables[offsets[34] + unitData[2323 + unit] * 3 + slot]) != 0 && unitData[2525
                                            + slot * 101 + unit] == tables[offsets[46] + tables[offsets[34] + unitData[2323 + unit] * 3 + slot]]
                                            && (random.nextInt() & 1) == 0) {
                                        unitData[2525 + slot * 101 + unit] = 0;
                                    }
                                    // Each time weapon 10 completes a cycle, bit 7 of the 2929
                                    // column is re-rolled at random.
                                    if (unitData[2525 + slot * 101 + unit] == 0
                                            && tables[offsets[34] + unitData[2323 + unit] * 3 + slot] == 10) {
                                        unitData[2929 + unit] &= 0x7f;
                                        unitData[2929 + unit] |= (random.nextInt() & 1) << 7;
                                    }
                                }
                                slot++;
                            }
                            // Units with bit 0x40 of the 2929 column only turn and skip the
                            // movement and targeting below.
                            if ((unitData[2929 + unit] & 0x40) != 0) {
                                updateDisabledUnit();
                            } else {
                                // attackRange and moveCost are refreshed only when the 202 and 303
                                // columns are both zero; otherwise the fields keep their previous
                                // values.
                                if (unitData[202 + unit] == 0 && unitData[303 + unit] == 0) {
                                    attackRange = unitData[1919 + unit] != 0 ? unitStats[3][unitData[2323 + unit]] : 0;
                                    moveCost = getMoveCost(0);
                                }
                                // A nonzero 2424 column skips tryStep. tryStep returning true
                                // means the unit was reset, and nothing more happens for it this
                                // tick.
                                if (unitData[2424 + unit] != 0 || !tryStep()) {
                                    if (unitData[202 + unit] == 0 && unitData[303 + unit] == 0
                                            && (unitData[1010 + unit] >= unitData[1111 + unit] || moveCost <= attackRange)) {
                                        // The path is used up or the target is within attackRange,
                                        // so the move state and path end are cleared before
                                        // processLevels.
                                        unitData[1414 + unit] = 0;
                                        unitData[1111 + unit] = 0;
                                        processLevels();
                                    } else {
                                        // At a cell boundary tryFollowPath enters the next path
                                        // cell, and processLevels runs only when it returns false.
                                        // Between cells the unit keeps stepping in its current
                                        // direction.
                                        unitData[1414 + unit] = 1;
                                        if (unitData[202 + unit] == 0 && unitData[303 + unit] == 0) {
                                            if (!tryFollowPath()) {
                                                processLevels();
                                            }
                                        } else {
                                            stepDirection();
                                            processLevels();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                unit++;
            }
            side++;
        }

        // In mode 5, reaching tick 2000 with phase at 0 or below sets attackFlag to 2.
        if (canvas.mode == 5 && state.tick == 2000 && phase <= 0) {
            attackFlag = 2;
        }

        updateFrame();
    }

    /**
     * A negative 5151 value becomes 0 once the unit's cell is seen. From 0 it counts up
     * unconditionally while it is at most timings[6][284] - timings[5][284], and after that only
     * on ticks when the cell is unseen.
     */
    private void updateVisibility() {
        if (unitData[5151 + unit] < 0) {
            // Sight bits pack 32 x positions per int per row: x 37 reads word 1, bit 5.
            if (state.stage < 2
                    && (state.regionBits[state.activeSide][1][unitData[unit] >> 5][unitData[101 + unit]] >> (unitData[unit] & 0x1f) & 1) != 0) {
                unitData[5151 + unit] = 0;
            }
            if (state.stage == 2 && (state.sightPlane[unitData[unit] >> 5][unitData[101 + unit]] >> (unitData[unit] & 0x1f) & 1) != 0) {
                unitData[5151 + unit] = 0;
            }
            // Past stage 2 the value is set to 0 regardless of sight.
            if (state.stage > 2) {
                unitData[5151 + unit] = 0;
                return;
            }
        } else {
            // The column is a byte, so counting past 127 wraps to -128 and the first branch
            // applies again.
            if (unitData[5151 + unit] <= state.timings[6][284] - state.timings[5][284]) {
                unitData[5151 + unit]++;
                return;
            }
            if (state.stage < 2
                    && (state.regionBits[state.activeSide][1][unitData[unit] >> 5][unitData[101 + unit]] >> (unitData[unit] & 0x1f) & 1) == 0) {
                unitData[5151 + unit]++;
            }
            if (state.stage == 2 && (state.sightPlane[unitData[unit] >> 5][unitData[101 + unit]] >> (unitData[unit] & 0x1f) & 1) == 0) {
                unitData[5151 + unit]++;
            }
        }
    }

    /**
     * The body turns only while the 1414 column is 0. Once aligned, that column becomes 3 and the
     * 1313 column is cleared. Types outside mask 16447 then set both facings to 0, and types in
     * 114688 take the 505 column. Weapon slots with a non-negative entry at offsets[32] are then
     * turned toward the body facing.
     */
    private void updateDisabledUnit() {
        if (unitData[1414 + unit] == 0) {
            // 更新朝向
            if (unitData[404 + unit] != unitData[707 + unit]) {
                chooseDirection(0);
            } else {
                unitData[1414 + unit] = 3;
                unitData[1313 + unit] = 0;
                if ((16447 >> unitData[2323 + unit] & 1) == 0) {
                    unitData[404 + unit] = unitData[707 + unit] = 0;
                } else if ((114688 >> unitData[2323 + unit] & 1) != 0) {
                    unitData[404 + unit] = unitData[707 + unit] = unitData[505 + unit];
                }
            }
        }
        // 武器槽朝向跟随单位朝向
        slot = 1;
        // Starts at 1 because slot 0's facing is the body's own entry in column 404.
        while (slot < 3) {
            if (tables[offsets[32] + unitData[2323 + unit] * 3 + slot] >= 0
                    && unitData[404 + unit] != unitData[404 + slot * 101 + unit]) {
                unitData[707 + slot * 101 + unit] = unitData[404 + unit];
                chooseDirection(slot);
            }
            slot++;
        }
    }

    /**
     * Returns true after resetUnit when bit 0x20 of the 2929 column is set, either on entry or
     * after targeting. Otherwise it returns false, possibly having replanned the path with
     * refineMove.
     */
    private boolean tryStep() {
        if ((unitData[2929 + unit] & 0x20) != 0) {
            resetUnit(state.localSide != side);
            return true;
        }
        // With a target in the 1919 column the unit is updated toward it. Without one, arriving at
        // the destination in columns 1717/1818 clears the 1515 counter.
        if (unitData[1919 + unit] != 0) {
            updateUnit(0);
        } else if (unitData[unit] == unitData[1717 + unit] && unitData[101 + unit] == unitData[1818 + unit]) {
            unitData[1515 + unit] = 0;
            if (unitData[4545 + unit] > 0 && (0x1c000 & 1 << unitData[2323 + unit]) == 0) {
                updateTargets();
            }
        }
        // Only types with a positive unitStats[3] search. attackSlot 0 is the unit itself and 1–3
        // use weapon entry attackSlot - 1; each slot's target is at 1919 + attackSlot * 101.
        if (unitStats[3][unitData[2323 + unit]] > 0) {
            // 依次检查单位本身(0)和三个武器槽(1~3)
            attackSlot = 0;
            while (attackSlot < 4) {
                // Slot 0 is considered only if the 1515 counter is not positive and the unit lacks
                // a target in 1–100 within attackRange. A weapon slot needs a weapon and a target
                // different from the unit's. If the unit has no target, the slot's target must not
                // be positive.
                if ((attackSlot != 0 || unitData[1515 + unit] <= 0
                        && (unitData[1919 + unit] <= 0 || unitData[1919 + unit] > 100 || moveCost > attackRange)) && (attackSlot
                        <= 0 || tables[offsets[34] + unitData[2323 + unit] * 3 + attackSlot - 1] != -1 && (unitData[1919
                        + unit] == 0 || unitData[1919 + unit] != unitData[1919 + attackSlot * 101 + unit])
                        && (unitData[1919 + unit] != 0 || unitData[1919 + attackSlot * 101 + unit] <= 0))) {
                    // A weapon slot aimed at a value above 100 is cleared when the unit itself
                    // holds a target in 1–100.
                    if (attackSlot > 0 && unitData[1919 + unit] != 0 && unitData[1919 + unit] <= 100
                            && unitData[1919 + attackSlot * 101 + unit] > 100) {
                        unitData[2828 + unit] &= ~(1 << attackSlot - 1);
                        unitData[1919 + attackSlot * 101 + unit] = 0;
                    }
                    // The slot searches on its own when it is slot 0, or the unit has no target,
                    // or the target is beyond the weapon range in weaponStats[1], or the 1414
                    // column is nonzero and the slot cannot turn far enough. Otherwise it takes
                    // over the unit's target.
                    if (attackSlot <= 0 || unitData[1919 + unit] == 0
                            || moveCost > weaponStats[1][tables[offsets[34] + unitData[2323 + unit] * 3 + attackSlot - 1]]
                            || unitData[1414 + unit] != 0 && !withinTurnLimit(getDirection(0), attackSlot)) {
                        // loopIndex starts at side ^ 1 and steps by 2. With scanEnd 2 only that
                        // index is tried; with 4, index side ^ 1 + 2 is tried as well. For side 0
                        // that is 1, then 3.
                        int scanEnd = unitData[1919 + attackSlot * 101 + unit] != 0 && unitData[1919 + attackSlot * 101 + unit] <= 100
                                ? 2 : 4;
                        // Slot 0 of types outside mask 0x1c000, without bit 0x40 of the 2828
                        // column, uses the larger of unitStats[1] and unitStats[3].
                        int searchRange = attackSlot == 0 && (0x1c000 & 1 << unitData[2323 + unit]) == 0
                                && (unitData[2828 + unit] & 0x40) == 0
                                ? Math.max(unitStats[1][unitData[2323 + unit]], unitStats[3][unitData[2323 + unit]])
                                : attackSlot > 0
                                ? weaponStats[1][tables[offsets[34] + unitData[2323 + unit] * 3 + attackSlot - 1]]
                                : unitStats[3][unitData[2323 + unit]];
                        setSearchBounds(unitData[unit], unitData[101 + unit], searchRange);
                        loopIndex = side ^ 1;
                        while (true) {
                            if (loopIndex >= scanEnd) {
                                break;
                            }
                            scanGroup = loopIndex;
                            if (searchGrid(unitData[unit], unitData[101 + unit], 0, searchRange,
                                    unitStats[3][unitData[2323 + unit]])) {
                                // The first group with a hit gets the target, and the scan stops.
                                assignTarget(unit, attackSlot, true);
                                break;
                            }
                            loopIndex += 2;
                        }
                    } else {
                        // The slot's 2828 bit is cleared only when its target actually changes;
                        // the 3131 column is copied along with the target.
                        if (unitData[1919 + attackSlot * 101 + unit] != unitData[1919 + unit]) {
                            unitData[2828 + unit] &= ~(1 << attackSlot - 1);
                        }
                        unitData[1919 + attackSlot * 101 + unit] = unitData[1919 + unit];
                        unitData[3131 + attackSlot * 101 + unit] = unitData[3131 + unit];
                    }
                }
                attackSlot++;
            }
        }
        // A local-side unit sets bit 0x20 when its target in 1–100 is within type range, the type
        // has both table entries, and searchGrid around the destination finds group side ^ 1.
        // Types in mask 0x1c000 also set the bit when that range test fails.
        if (side == state.localSide) {
            if (moveCost <= unitStats[(0x1c000 & 1 << unitData[2323 + unit]) == 0 ? 1 : 3][unitData[2323 + unit]]
                    && unitData[1919 + unit] != 0 && unitData[1919 + unit] <= 100) {
                if (tables[offsets[52] + unitData[2323 + unit]] >= 0 && shortTables[shortOffsets[4] + unitData[2323 + unit]] > 1) {
                    scanGroup = side ^ 1;
                    if (unitData[1919 + unit] < 0
                            || searchGrid(unitData[1717 + unit], unitData[1818 + unit], shortTables[shortOffsets[4] + unitData[2323 + unit]], 5, 0)) {
                        unitData[2929 + unit] |= 0x20;
                    }
                }
            } else if ((0x1c000 & 1 << unitData[2323 + unit]) != 0) {
                unitData[2929 + unit] |= 0x20;
            }
        }
        if ((unitData[2929 + unit] & 0x20) != 0) {
            // 立即停止移动
            resetUnit(state.localSide != side);
            return true;
        }
        // With the path used up, the destination not reached and the target out of range, a new
        // path is planned; refineMove takes y before x.
        if (unitData[1010 + unit] >= unitData[1111 + unit]
                && (unitData[unit] != unitData[1717 + unit] || unitData[101 + unit] != unitData[1818 + unit]) && moveCost > attackRange) {
            refineMove(unitData[101 + unit], unitData[unit], unitData[1818 + unit], unitData[1717 + unit]);
        }
        return false;
    }

    /**
     * Tries to move the unit into the next cell of its stored path, based on that cell's board
     * value s. A value of 0 or 121–123 is free. An other-side unit claimable by type masks 0x403f
     * and 0x3f80, with bit 8 of its 2828 column clear, is claimed and the move continues. Anything
     * else blocks, and the method returns true.
     */
    private boolean tryFollowPath() {
        short s;
        if ((s = board[history[1][unit][unitData[1010 + unit]]][history[0][unit][unitData[1010 + unit]]]) != 0 && (s < 121 || s > 123)) {
            if (s <= (side ^ 1) * 50 || s > ((side ^ 1) + 1) * 50 || (0x403f & 1 << unitData[s + 2323]) == 0
                    || (0x3f80 & 1 << unitData[2323 + unit]) == 0 || (unitData[s + 2828] & 8) != 0) {
                if (unitData[4545 + unit] > 0 && (0x1c000 & 1 << unitData[2323 + unit]) == 0) {
                    updateTargets();
                }
                short blocker = s;
                int replan;
                // 路线上有格子被占用时需要重新规划
                if ((replan = unitData[1919 + unit] != 0 ? 1 : 0) == 0) {
                    // Without a target, the remaining path is scanned, and a replan is needed at
                    // the first step whose board cell is 0 or whose cellOpen result is 0.
                    for (int step = unitData[1010 + unit]; step < unitData[1111 + unit]; step++) {
                        if (board[history[1][unit][step]][history[0][unit][step]] == 0
                                || cellOpen(history[0][unit][step], history[1][unit][step]) == 0) {
                            replan = 1;
                            break;
                        }
                    }
                }
                if (replan == 0) {
                    // Otherwise a getMoveCost(0) above 5 also forces a replan.
                    replan = getMoveCost(0) > 5 ? 1 : 0;
                }
                decide: {
                    // If the blocker is a threatened unit of the same side, this unit waits by
                    // moving its 1515 counter one step further from zero (0 goes to -1). Once the
                    // counter reaches ±5, bit 0x20 of 2828 is set, the counter drops to 1 or 0,
                    // and the replan proceeds.
                    if (replan != 0 && blocker > side * 50 && blocker <= (side + 1) * 50 && isThreatened(blocker)) {
                        if (unitData[1515 + unit] < 5 && unitData[1515 + unit] > -5) {
                            unitData[1515 + unit] += unitData[1515 + unit] > 0 ? 1 : -1;
                            unitData[1313 + unit] = 0;
                            break decide;
                        }
                        unitData[2828 + unit] |= 0x20;
                        unitData[1515 + unit] = (byte) (unitData[1515 + unit] > 0 ? 1 : 0);
                    }
                    // A replan keeps the current facing as the desired one. With no replan the
                    // unit stops: its destination becomes its current cell and its target is
                    // dropped.
                    if (replan != 0) {
                        unitData[707 + unit] = unitData[404 + unit];
                        refineMove(unitData[101 + unit], unitData[unit], unitData[1818 + unit],
                                unitData[1717 + unit]);
                    } else {
                        unitData[1515 + unit] = 0;
                        unitData[1717 + unit] = unitData[unit];
                        unitData[1818 + unit] = unitData[101 + unit];
                        unitData[1919 + unit] = 0;
                    }
                }
                // Counts blocked attempts modulo unitStats[0][type], so with 4 it runs 1, 2, 3, 0.
                // While the count is nonzero, update skips tryStep for this unit.
                unitData[2424 + unit] = (byte) ((unitData[2424 + unit] + 1) % unitStats[0][unitData[2323 + unit]]);
                return true;
            }
            // Claims the other unit by setting bit 8 of its 2828 column and copying its 4949
            // column into this unit's 5050 column.
            unitData[s + 2828] |= 8;
            unitData[5050 + unit] = unitData[s + 4949];
        }
        // The desired facing comes from a 3×3 table at offsets[3] indexed by the step delta as
        // (dx+1)*3 + dy+1; dx 1, dy 0 reads entry 7.
        if (unitData[404 + unit] == unitData[707 + unit]) {
            unitData[707 + unit] = tables[offsets[3] + (history[0][unit][unitData[1010 + unit]] - unitData[unit] + 1) * 3
                    + history[1][unit][unitData[1010 + unit]] - unitData[101 + unit] + 1];
        }
        if (unitData[404 + unit] != unitData[707 + unit]) {
            chooseDirection(0);
        }
        // The cell is entered only once the body faces the step. A free cell's board value is
        // saved in the 5050 column and the cell is marked 127, then the path index advances and
        // bit 0x10 of 2828 is set.
        if (unitData[404 + unit] == unitData[707 + unit]) {
            if (s == 0 || s >= 121 && s <= 123) {
                unitData[5050 + unit] = (byte) s;
                board[history[1][unit][unitData[1010 + unit]]][history[0][unit][unitData[1010 + unit]]] = 127;
            }
            unitData[1010 + unit]++;
            unitData[2828 + unit] |= 0x10;
            stepDirection();
        }
        return false;
    }

}
