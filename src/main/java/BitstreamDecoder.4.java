/**
 * Advances the game state one tick at a time, working on flat byte arrays in which each field
 * occupies a fixed block of 101 entries indexed by unit or building slot. updateTick walks both
 * sides' building slots 1..100, removes destroyed buildings and settles the win rules, then runs
 * status, weapon and production logic for each live building. After that it ages the visual
 * effects, refreshes map, units and selection, and increments game.tick. The cursor fields side,
 * unitIndex, weaponSlot, targetId and the spawn and search coordinates are shared state: a caller
 * sets them and the helpers it calls read them, so those helpers only work inside the loops that
 * set them. findFreeRun separately looks for a run of free entries in slotOccupancy.
 */
public final class BitstreamDecoder {

    /**
     * Map size in cells; rally points of new units are clamped to 0..width-1 and 0..height-1.
     */
    byte width, height, mapDepth;
    byte mapKind;

    short[] costGrid = new short[400];

    private byte[][][] pathSteps = new byte[3][2][96];
    private byte[][][] branchRecords = new byte[2][3][10];

    private byte stateFlag;
    byte[] shotAge = new byte[400];
    byte[] shotLifetime = new byte[400];
    byte[] slotData = new byte[60];
    /**
     * Zero marks a free entry; findFreeRun looks for consecutive zeros here.
     */
    byte[] slotOccupancy = new byte[60];
    /**
     * Per-category build-time multiplier in tenths: 15 makes an item take 1.5 times its base time.
     */
    byte[] categoryFactors = new byte[6];
    /**
     * Per-side starting amount for each income payout in updateTick; it shrinks by 30% for each
     * further building paid on the same tick.
     */
    private byte[] baseIncome = new byte[2];
    /**
     * Maps a production type index to the unit type passed to spawnUnit and to the base-time
     * table.
     */
    byte[] buildTypes = new byte[14];
    /**
     * Bit n is set when upgrade n completes in a type 4 or 12 building, and cleared when such a
     * building is removed while its research entry is still non-negative.
     */
    long completedMask;
    long secondaryMask;
    private int focusIndex;
    /**
     * 0 while undecided; set to 1 when the enemy side meets enemyWinRule and to 2 when the local
     * side meets ownWinRule, and only changed while still 0.
     */
    byte gameOutcome;

    /**
     * Counts up by one each tick while non-negative and drops to -1 once it reaches 200.
     */
    private int eventTimer;
    /**
     * Cursors set by the tick loops and read by the helper methods they call.
     */
    private int side;
    private int unitIndex;
    private int weaponSlot;

    byte[][][] sideSlots = new byte[2][3][21];
    byte[][] teamStats = new byte[3][9];

    boolean[] enabledFlags = new boolean[3];

    /**
     * Rule 0 ends on both side counters 0 and 1 reaching zero, rule 1 ends once no standing
     * building of category multiple of three remains, and values above 50 end when any of the
     * side's first rule-50 building slots is empty or destroyed.
     */
    byte enemyWinRule;
    byte ownWinRule;
    /**
     * Counts the player's buildings of category multiple of three per group, decremented when one
     * is removed.
     */
    byte[] groupCounts = new byte[3];
    byte stageMode;
    int stageStep;

    private short[] deathDelayBase = {231, 249, 249, 259, 247};

    private int spawnX;
    private int spawnY;
    private int searchSide;

    int scanGroup;
    private int targetX;
    private int targetY;

    /**
     * Reference of the last found target: positive for a unit slot, negative for a building slot.
     */
    private int targetId;

    GameState game;
    PlayerState player;

    /**
     * Flat lookup data; sub-table k starts at offsets[k] and is read as tables[offsets[k] + i].
     */
    private byte[] tables;
    private short[] offsets;

    /**
     * Cell occupancy indexed [row][col]; a removed building's footprint is reset to 0.
     */
    private short[][] board;
    /**
     * Field f of slot i is unitData[base + i] with bases 101 apart; per-weapon fields repeat in
     * three consecutive blocks, so slot s of a field sits at base + s * 101.
     */
    private byte[] unitData;

    /**
     * Per-side counters: index 1 drops on each removed building, index 4 is clamped to 0..30000
     * when income arrives, and 6 and 8 are bumped in opposite directions on each removal.
     */
    short[][] sideStats;

    /**
     * Row 0 holds the kind, 1 the age (-1 when free), 2 and 3 the cell x and y, and 6 the next
     * effect in the same cell (-1 ends the chain).
     */
    private byte[][] effectSlots;
    /**
     * Head effect index of each cell's chain, indexed [y][x].
     */
    private byte[][] effectGrid;
    private byte[][] unitStats;
    private byte[][] weaponStats;

    /**
     * Runs the three weapon slots of the unit at unitIndex: starts a cycle when a slot has a
     * target but a zero counter, refreshes changed slots, fires when the counter hits a firing
     * point, then advances the animation frame.
     */
    private void updateUnitWeapons() {
        weaponSlot = 0;
        while (weaponSlot < 3) {
            if (unitData[2020 + weaponSlot * 101 + unitIndex] != 0 && unitData[2525 + weaponSlot * 101 + unitIndex] == 0) {
                startSlotCycle(weaponSlot + 1);
            }
            if (unitData[2020 + weaponSlot * 101 + unitIndex] != 0) {
                // Slot 0 is refreshed only while unitData[1414] is zero.
                if ((weaponSlot > 0 || unitData[1414 + unitIndex] == 0)
                        && unitData[404 + weaponSlot * 101 + unitIndex] != unitData[707 + weaponSlot * 101 + unitIndex]) {
                    refreshSlot(weaponSlot);
                }
                if ((unitData[2828 + unitIndex] & 1 << weaponSlot) != 0) {
                    byte weapon = tables[offsets[34] + unitData[2323 + unitIndex] * 3 + weaponSlot];
                    // && binds tighter than ||, giving three firing cases. A weapon with a zero
                    // burst limit fires once when the counter equals its interval; otherwise it
                    // fires when counter % interval is 1 below the limit, so interval 3 and limit
                    // 8 fire at 1, 4 and 7; weapon 14 also fires at counter 2.
                    if (tables[offsets[46] + weapon] == 0
                            && unitData[2525 + weaponSlot * 101 + unitIndex] == tables[offsets[45] + weapon]
                            || tables[offsets[46] + weapon] != 0
                            && unitData[2525 + weaponSlot * 101 + unitIndex] % tables[offsets[45] + weapon] == 1
                            && unitData[2525 + weaponSlot * 101 + unitIndex] < tables[offsets[46] + weapon]
                            || weapon == 14 && unitData[2525 + weaponSlot * 101 + unitIndex] == 2) {
                        // The unit itself is passed as owner with a positive index, unlike
                        // buildings, which pass a negated one.
                        spawnProjectile(unitData[0 + unitIndex], unitData[101 + unitIndex], unitData[202 + unitIndex], unitData[303 + unitIndex],
                                unitData[2020 + weaponSlot * 101 + unitIndex], unitIndex, weapon,
                                unitData[3232 + weaponSlot * 101 + unitIndex], 0);
                    }
                }
            }
            // 114688 has bits 14 to 16 set, so types 14, 15 and 16 never copy unitData[404] into
            // their empty slots.
            if (weaponSlot > 0 && (114688 >> unitData[2323 + unitIndex] & 1) == 0
                    && unitData[2020 + weaponSlot * 101 + unitIndex] == 0
                    && (unitData[2828 + unitIndex] & 1 << weaponSlot) == 0) {
                // Empty slots 1 and 2 without a firing bit take slot 0's value, and are refreshed
                // only if that differs from their own current value.
                unitData[707 + weaponSlot * 101 + unitIndex] = unitData[404 + unitIndex];
                if (unitData[707 + weaponSlot * 101 + unitIndex] != unitData[404 + weaponSlot * 101 + unitIndex]) {
                    refreshSlot(weaponSlot);
                }
            }
            weaponSlot++;
        }
        // From -1 the frame restarts at 0 because (-1 + 1) % n is 0; with n = 4 it then runs 0, 1,
        // 2, 3, 0.
        if (unitData[202 + unitIndex] == 0 && unitData[303 + unitIndex] == 0) {
            // The frame loops only while unitData[202] and unitData[303] are both zero. Otherwise it is
            // set to -1.
            unitData[2424 + unitIndex] = (byte) ((unitData[2424 + unitIndex] + 1) % unitStats[0][unitData[2323 + unitIndex]]);
        } else {
            unitData[2424 + unitIndex] = -1;
        }
        if (focusIndex != -1) {
            unitData[4949 + unitIndex] = 0;
            updateCell(unitData[0 + unitIndex], unitData[101 + unitIndex]);
        }
    }

    /**
     * One simulation step: buildings of both sides first, then effect aging, then the map, unit
     * and selection refreshes; game.tick is incremented only after all of these, so every check in
     * a pass sees the same tick value.
     */
    private void updateTick() {
        // Fires on every third step; stageStep 4 calls updateCell with x 2 and y taken from
        // building slot 2's state entry.
        if (player.inputMode == 2 && stageMode == 2 && stageStep % 3 == 1) {
            updateCell((byte) (stageStep / 3 + 1), unitData[5454 + stageStep / 3 + 1] & 0xff);
        }
        side = 0;
        while (side < 2) {
            // The income restarts from baseIncome for each side, so the decay never carries over
            // between sides.
            int income = baseIncome[side];
            // Side 0 owns slots 1..50 and side 1 owns 51..100, so (slot - 1) / 50 recovers the
            // side.
            unitIndex = side * 50 + 1;
            while (unitIndex <= (side + 1) * 50) {
                // A state of 0 is an empty slot and -1 a destroyed building waiting for removal;
                // the building is removed on the tick its counter at 6565 reaches 2.
                if (unitData[5454 + unitIndex] != 0) {
                    if (unitData[5454 + unitIndex] == -1) {
                        unitData[6565 + unitIndex]++;
                        if (unitData[6565 + unitIndex] == 2) {
                            // the building is removed: free its cells and update the side's counters
                            int dead = unitIndex;
                            unitData[dead + 5454] = 0;
                            if ((unitData[dead + 5656] == 4 || unitData[dead + 5656] == 12) && unitData[dead + 6868] >= 0) {
                                completedMask &= ~(1L << unitData[6868 + unitIndex]);
                            }
                            // Clears the footprint: a building of width 2 and height 3 at col 5,
                            // row 7 frees cols 5-6 on rows 7-9.
                            for (int row = unitData[dead + 6464]; row
                                    < unitData[dead + 6464] + game.unitSizes[19][unitData[dead + 5656]]; row++) {
                                for (int col = unitData[dead + 6363]; col
                                        < unitData[dead + 6363] + game.unitSizes[18][unitData[dead + 5656]]; col++) {
                                    board[row][col] = 0;
                                }
                            }
                            sideStats[(dead - 1) / 50][1]--;
                            recountSide((dead - 1) / 50);
                            player.alertType = 4;
                            if ((dead - 1) / 50 == game.playerSide && tables[offsets[94] + unitData[dead + 5656]] % 3 == 0) {
                                groupCounts[unitData[dead + 6666]]--;
                            }
                            // A local loss bumps local counter 8 and the opponent's counter 6; an
                            // enemy loss does the reverse.
                            if ((dead - 1) / 50 == game.localSide) {
                                sideStats[game.localSide][8]++;
                                sideStats[game.localSide ^ 1][6]++;
                            } else {
                                sideStats[game.localSide][6]++;
                                sideStats[game.localSide ^ 1][8]++;
                            }
                            if (gameOutcome == 0) {
                                if ((dead - 1) / 50 != game.localSide) {
                                    if (enemyWinRule == 0 && sideStats[(dead - 1) / 50][0] <= 0 && sideStats[(dead - 1) / 50][1] <= 0) {
                                        gameOutcome = 1;
                                    }
                                    if (enemyWinRule == 1) {
                                        gameOutcome = 1;
                                        for (int other = (dead - 1) / 50 * 50 + 1; other <= ((dead - 1) / 50 + 1) * 50; other++) {
                                            // (v + 1) & 0xff is above 1 for every state except 0
                                            // and -1, so this picks buildings still standing.
                                            if ((unitData[other + 5454] + 1 & 0xff) > 1
                                                    && tables[offsets[94] + unitData[other + 5656]] % 3 == 0) {
                                                gameOutcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (enemyWinRule > 50) {
                                        // With a rule of 53 the loop checks only the side's first
                                        // three slots, and one empty or destroyed slot decides the
                                        // game.
                                        for (int other = (dead - 1) / 50 * 50 + 1; other <= (dead - 1) / 50 * 50 + enemyWinRule - 50; other++) {
                                            if ((unitData[other + 5454] + 1 & 0xff) <= 1) {
                                                gameOutcome = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if ((dead - 1) / 50 == game.localSide) {
                                    if (ownWinRule == 0 && sideStats[(dead - 1) / 50][0] <= 0 && sideStats[(dead - 1) / 50][1] <= 0) {
                                        gameOutcome = 2;
                                    }
                                    if (ownWinRule == 1) {
                                        gameOutcome = 2;
                                        for (int other = (dead - 1) / 50 * 50 + 1; other <= ((dead - 1) / 50 + 1) * 50; other++) {
                                            if ((unitData[other + 5454] + 1 & 0xff) > 1
                                                    && tables[offsets[94] + unitData[other + 5656]] % 3 == 0) {
                                                gameOutcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (ownWinRule > 50) {
                                        for (int other = (dead - 1) / 50 * 50 + 1; other <= (dead - 1) / 50 * 50 + ownWinRule - 50; other++) {
                                            if ((unitData[other + 5454] + 1 & 0xff) <= 1) {
                                                gameOutcome = 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Leaves a removal effect on the building's cell, its kind chosen per
                            // building type.
                            placeEffect(unitData[5252 + unitIndex], unitData[5353 + unitIndex], (byte) 0, (byte) 0,
                                    tables[offsets[64] + unitData[5656 + unitIndex]]);
                        }
                    } else if (!updateBuildingStatus()) {
                        byte weapon;
                        // A negative table entry marks a building type without a weapon.
                        if ((weapon = tables[offsets[60] + unitData[5656 + unitIndex]]) >= 0) {
                            updateBuildingWeapon(weapon);
                        }
                        if (tables[offsets[94] + unitData[5656 + unitIndex]] % 3 > 0) {
                            updateProduction();
                        }
                        // Research in types 4 and 12 advances every fourth tick, so a target of 20
                        // takes 80 ticks from 0; on completion the counter is set to the upgrade
                        // id and the research entry returns to -1.
                        if ((unitData[5656 + unitIndex] == 4 || unitData[5656 + unitIndex] == 12) && unitData[6868 + unitIndex] >= 0) {
                            if ((game.tick & 3) == 0) {
                                unitData[6565 + unitIndex]++;
                            }
                            if (unitData[6565 + unitIndex] >= unitData[6767 + unitIndex]) {
                                unitData[6565 + unitIndex] = unitData[6868 + unitIndex];
                                applyUpgrade(unitData[6868 + unitIndex]);
                                completedMask |= 1L << unitData[6868 + unitIndex];
                                unitData[6868 + unitIndex] = -1;
                                // A building selection is stored negated; if stepping the choice
                                // returns a negative value, the previous choice is kept.
                                if (-player.selection == unitIndex) {
                                    player.previousChoice = player.currentChoice;
                                    player.currentChoice = player.stepChoice(player.currentChoice, 1);
                                    if (player.currentChoice < 0) {
                                        player.currentChoice = player.previousChoice;
                                    }
                                    player.choiceChanged = true;
                                }
                            }
                        }
                        // Non-player sides are paid every 128 ticks, once per building of category
                        // multiple of three; with a base of 100 the payouts on one tick are 100,
                        // 70, 49 and so on.
                        if (side != game.playerSide && tables[offsets[94] + unitData[5656 + unitIndex]] % 3 == 0
                                && (game.tick & 0x7f) == 127) {
                            sideStats[side][4] = (short) clamp(sideStats[side][4] + income, 0, 30000);
                            income = income * 7 / 10;
                            if (side == game.localSide) {
                                player.alertTimers[7] = 0;
                            }
                        }
                    }
                }
                unitIndex++;
            }
            side++;
        }
        // age the effects and unlink expired ones from their grid cell
        for (byte effect = 0; effect < 50; effect++) {
            if (effectSlots[1][effect] != -1) {
                effectSlots[1][effect]++;
                if (effectSlots[1][effect] > game.effectFrames[6][effectSlots[0][effect]] - game.effectFrames[5][effectSlots[0][effect]]) {
                    effectSlots[1][effect] = -1;
                    // A non-head effect is spliced out by finding its predecessor in the chain; a
                    // head is replaced by its successor.
                    if (effectGrid[effectSlots[3][effect]][effectSlots[2][effect]] != effect) {
                        for (byte prev = effectGrid[effectSlots[3][effect]][effectSlots[2][effect]]; effectSlots[6][prev] >= 0; prev = effectSlots[6][prev]) {
                            if (effectSlots[6][prev] == effect) {
                                effectSlots[6][prev] = effectSlots[6][effect];
                                break;
                            }
                        }
                    } else {
                        effectGrid[effectSlots[3][effect]][effectSlots[2][effect]] = effectSlots[6][effect];
                    }
                    // Clears the link so a reused slot does not carry a stale successor.
                    effectSlots[6][effect] = -1;
                }
            }
        }
        refreshMap();
        refreshUnits(true);
        updateSelection();
        game.tick++;
        if (eventTimer >= 0) {
            eventTimer++;
            if (eventTimer >= 200) {
                eventTimer = -1;
            }
        }
    }

    /**
     * Returns true when the building must skip weapons and production this tick: while 7171 is
     * zero, which also drops its target and idles its fire counter, and while bit 0 of 6060 is
     * set, when the state grows every third tick up to the type's maximum. Otherwise the state
     * regains one point every 15 ticks up to that maximum, and it returns false.
     */
    private boolean updateBuildingStatus() {
        // The pending reference is handled on one tick in 16, chosen by the slot's low bits, so
        // slot 18 acts when tick & 15 is 2.
        if (unitData[5555 + unitIndex] != 0 && (game.tick & 0xf) == (unitIndex & 0xf)) {
            targetId = unitData[5555 + unitIndex];
            // Positive references are units, located through unitData[0] and unitData[101]. Negative
            // ones are buildings, located through unitData[5252] and unitData[5353] at the negated
            // index.
            targetX = targetId > 0 ? unitData[0 + targetId] : unitData[5252 - targetId];
            targetY = targetId > 0 ? unitData[101 + targetId] : unitData[5353 - targetId];
            raiseAlert(unitData[5252 + unitIndex], unitData[5353 + unitIndex], 7, side);
            unitData[5555 + unitIndex] = 0;
        }
        if (unitData[7171 + unitIndex] == 0) {
            unitData[5757 + unitIndex] = 0;
            unitData[6969 + unitIndex] = -1;
            return true;
        }
        if ((unitData[6060 + unitIndex] & 1) != 0) {
            // unitIndex % 3 spreads buildings across the three ticks.
            if (game.tick % 3 == unitIndex % 3) {
                unitData[5454 + unitIndex]++;
                // Both sides are masked with 0xff so states above 127 compare as 128..255 instead
                // of negatives.
                if ((unitData[5454 + unitIndex] & 0xff) >= (tables[offsets[59] + unitData[5656 + unitIndex]] & 0xff)) {
                    unitData[6060 + unitIndex] &= 0xfe;
                    recountSide(side);
                }
            }
            return true;
        }
        if (game.tick % 15 == unitIndex % 15
                && (unitData[5454 + unitIndex] & 0xff) < (tables[offsets[59] + unitData[5656 + unitIndex]] & 0xff)) {
            unitData[5454 + unitIndex]++;
        }
        return false;
    }

    /**
     * Target upkeep runs once per weapon period, offset by unitIndex; the fire counter and firing
     * check run on every tick.
     */
    private void updateBuildingWeapon(byte weapon) {
        if ((game.tick + unitIndex) % weaponStats[2][weapon] == 0) {
            if (unitData[5757 + unitIndex] != 0) {
                byte targetRef;
                // Unit targets use alive entries at 1616 and tags at 3030, building targets 5454
                // and 5858; a target is kept only while it is alive and its tag still matches the
                // one stored at acquisition.
                int aliveBase = (targetRef = unitData[5757 + unitIndex]) > 0 ? 1616 : 5454;
                int tagBase = targetRef > 0 ? 3030 : 5858;
                int target = Math.abs(targetRef);
                if ((unitData[aliveBase + target] + 1 & 0xff) > 1 && unitData[5959 + unitIndex] == unitData[tagBase + target]) {
                    int dx = (unitData[5757 + unitIndex] > 0 ? unitData[0 + unitData[5757 + unitIndex]]
                            : unitData[5252 - unitData[5757 + unitIndex]]) - unitData[5252 + unitIndex];
                    int dy = (unitData[5757 + unitIndex] > 0 ? unitData[101 + unitData[5757 + unitIndex]]
                            : unitData[5353 - unitData[5757 + unitIndex]]) - unitData[5353 + unitIndex];
                    // Distances come from a 31 by 31 table indexed by (dy + 15) * 31 + dx + 15,
                    // keeping the bits above the low three; dx 3 and dy -2 read entry 421, and
                    // offsets beyond 15 count as 127.
                    if ((dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                            ? (tables[offsets[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3 : 127) <= weaponStats[1][weapon]) {
                        unitData[7070 + unitIndex] = (byte) computeFacing();
                    } else {
                        unitData[5757 + unitIndex] = 0;
                    }
                } else {
                    unitData[5757 + unitIndex] = 0;
                }
            }
            if (unitData[5757 + unitIndex] == 0) {
                byte range = weaponStats[1][weapon];
                setSearchBounds(unitData[5252 + unitIndex], unitData[5353 + unitIndex], range);
                // Side 0 scans groups 1 then 3, and side 1 scans 0 then 2.
                searchSide = side ^ 1;
                while (searchSide < 4) {
                    scanGroup = searchSide;
                    // On success targetId holds the found reference, stored here with its current
                    // tag.
                    if (searchGrid(unitData[5252 + unitIndex], unitData[5353 + unitIndex], -1, range, 0)) {
                        unitData[5757 + unitIndex] = (byte) targetId;
                        unitData[5959 + unitIndex] = targetId > 0 ? unitData[3030 + targetId] : unitData[5858 - targetId];
                        unitData[7070 + unitIndex] = (byte) computeFacing();
                        break;
                    }
                    searchSide += 2;
                }
            }
        }
        // The counter keeps running while a target exists or a cycle is under way; at the weapon
        // period it wraps to 0 with a target or -1 without.
        if (unitData[6969 + unitIndex] >= 0 || unitData[5757 + unitIndex] != 0) {
            unitData[6969 + unitIndex]++;
            if (unitData[6969 + unitIndex] >= weaponStats[2][weapon]) {
                unitData[6969 + unitIndex] = (byte) (unitData[5757 + unitIndex] != 0 ? 0 : -1);
            }
        }
        // Fires below the burst limit when counter % interval is 1, or 0 for weapon 9; the negated
        // slot marks a building owner, and types 7 and 14 pass 15 as the last argument.
        if (unitData[5757 + unitIndex] != 0 && unitData[6969 + unitIndex] < tables[offsets[46] + weapon]
                && unitData[6969 + unitIndex] % tables[offsets[45] + weapon] == (weapon == 9 ? 0 : 1)) {
            spawnProjectile(unitData[5252 + unitIndex], unitData[5353 + unitIndex], tables[offsets[62] + (unitData[5656 + unitIndex] << 1)],
                    tables[offsets[62] + (unitData[5656 + unitIndex] << 1) + 1], unitData[5757 + unitIndex], -unitIndex, weapon,
                    unitData[5959 + unitIndex],
                    unitData[5656 + unitIndex] != 7 && unitData[5656 + unitIndex] != 14 ? 0 : 15);
        }
    }

    /**
     * Advances the queued item of a producing building and spawns it once its counter reaches the
     * build time.
     */
    private void updateProduction() {
        if (unitData[6868 + unitIndex] >= 0) {
            byte category = tables[offsets[94] + unitData[5656 + unitIndex]];
            // The category's list start, plus the offset for the player's level in that category,
            // plus the queued choice gives the type index.
            byte typeIndex = tables[offsets[95 + (category << 1)]
                    + tables[offsets[96 + (category << 1)] + player.categoryLevels[category]] + unitData[6868 + unitIndex]];
            // A base time of 40 with factor 15 gives 60, and the player's boost cuts that to 45.
            int buildTime = tables[offsets[42] + buildTypes[typeIndex]]
                    * categoryFactors[tables[offsets[94] + unitData[5656 + unitIndex]]] / 10;
            if (side == game.playerSide && player.buildBoost > 0) {
                buildTime = buildTime * 3 / 4;
            }
            if ((game.tick & 1) == 0) {
                unitData[6565 + unitIndex]++;
                // At or above the side's limit (a per-difficulty value for the local side unless
                // its control type is 2, otherwise 50), the counter is held at buildTime - 1, so
                // production waits.
                if (sideStats[side][0] >= (side == game.localSide && player.controlType != 2
                        ? tables[offsets[132] + player.difficulty] : (byte) 50)
                        && unitData[6565 + unitIndex] >= buildTime) {
                    unitData[6565 + unitIndex] = (byte) (buildTime - 1);
                }
            }
            if (unitData[6565 + unitIndex] >= buildTime) {
                // Spawns from the horizontal middle of the building's bottom row.
                locateSpawn(unitData[6363 + unitIndex] + game.unitSizes[18][unitData[5656 + unitIndex]] / 2,
                        unitData[6464 + unitIndex] + game.unitSizes[19][unitData[5656 + unitIndex]] - 1);
                int spawned;
                if ((spawned = spawnUnit(buildTypes[typeIndex], spawnX, spawnY, side, unitData[6666 + unitIndex], 0)) > 0
                        && (unitData[6161 + unitIndex] < unitData[6363 + unitIndex]
                        || unitData[6262 + unitIndex] < unitData[6464 + unitIndex]
                        || unitData[6161 + unitIndex] >= unitData[6363 + unitIndex] + game.unitSizes[18][unitData[5656 + unitIndex]]
                        || unitData[6262 + unitIndex] >= unitData[6464 + unitIndex] + game.unitSizes[19][unitData[5656 + unitIndex]])) {
                    // send the new unit to the rally point if it lies outside the building
                    unitData[spawned + 1717] = (byte) clamp(unitData[6161 + unitIndex], 0, width - 1);
                    unitData[spawned + 1818] = (byte) clamp(unitData[6262 + unitIndex], 0, height - 1);
                }
                // Runs whether or not spawnUnit succeeded.
                finishProduction();
                if (side == game.localSide) {
                    player.alertTimers[6] = 0;
                }
            }
            return;
        }
        // With no item queued but 6767 still non-negative, production is finished as well.
        if (unitData[6767 + unitIndex] >= 0) {
            finishProduction();
        }
    }

    // Returns the start of the first run of free entries of the given length, or -1 if there is none.
    final byte findFreeRun(int length) {
        byte start = -1;
        byte run;
        // After a failed run pos skips past the occupied entry: for length 3 and occupancy
        // 0,0,1,0,0,0 it tries 0, stops at 2, then returns 3. A length above 60 skips the loop and
        // returns -1.
        for (byte pos = 0; pos <= 60 - length; pos = (byte) (pos + run + 1)) {
            // count free entries from pos
            for (run = 0; run < length && slotOccupancy[pos + run] == 0; run++) {}
            if (run >= length) {
                start = pos;
                break;
            }
        }
        return start;
    }
}
