/*
 * Runs script commands and timed per-group upkeep for a tile board, with all methods working on
 * shared arrays: the `board` grid, the per-unit byte table `unitData`, and the `tables`/`offsets`
 * data whose sections are located through `offsets`. `processUnitOrders`, `applyOrderState` and
 * `dispatchOrders` each switch on the opcode at `commands[0][scriptPc]`, handle their own opcodes
 * and ignore the rest. Those commands spawn units, set timers, structure lists, rally routes,
 * research, camera and reveal state. `placeStructures`, `regrowResources`, `placeHazards`,
 * `assignIdleUnits` and `updateProduction` act only in 10-tick windows of `state.tick`, and each
 * group gets its own window so groups take turns.
 */
import java.util.Random;

public final class BitstreamDecoder {
    // --- State arrays and fields ---
    byte viewX;
    byte viewY;
    short[] cellScore = new short[400];
    private byte[][][] pathSteps = new byte[3][2][96];
    private byte[][][] branchRecords = new byte[2][3][10];
    byte[] shotType = new byte[400];
    byte[] itemType = new byte[60];
    byte[] itemCount = new byte[60];
    byte[] freeSlots = new byte[60];
    private byte[] buildingArmor = new byte[2];
    private byte[] primaryGain = new byte[2];
    byte[] levelFactor = new byte[6];
    private byte[] baseIncome = new byte[2];
    byte[] costTable = new byte[14];
    byte[] lookupTable;
    long lastStamp;
    long flagMask;
    long researchMask;
    byte baseStrength;
    byte bonusStrength;
    private byte revealTimer;
    private byte revealX;
    private byte revealY;
    private byte revealRadius;
    private int side;
    byte viewRows;
    boolean[] dirty = new boolean[3];
    /**
     * Indexed [slot][group]: four bytes per placement area (x, y, width, height), with the area
     * count at index 20.
     */
    byte[][][] levelTable = new byte[2][3][21];
    /**
     * Per group: rectangles of four bytes (x, y, width, height), with the rectangle count at index
     * 40.
     */
    byte[][] hazardRegions = new byte[3][41];
    byte[][] resourceRegions = new byte[3][41];
    byte[] structureListIndex = new byte[3];
    /**
     * Per group: unit types to keep standing, with the entry count at index 50.
     */
    byte[][] structureLists;
    /**
     * Per group: rectangles stored as inclusive bounds (x1, y1, x2, y2), with the rectangle count
     * at index 8.
     */
    byte[][] watchRegions = new byte[3][9];
    boolean[] activeSides = new boolean[3];
    boolean[] activeFlags = new boolean[3];
    private boolean paused;
    private byte hazardCount;
    /**
     * Six rows indexed by `scriptPc`, so one column is one command.
     */
    byte[][] commands = new byte[6][100];
    byte modeS;
    byte modeT;
    int scriptPc;
    /**
     * Indexed [kind][group]; -1 means no production is pending for that kind and group.
     */
    byte[][] pendingLevels = new byte[2][3];
    byte[] activeQueue = new byte[3];
    /**
     * Holds the tick at which each group's production may next run.
     */
    int[] actionStamps = new int[3];
    byte battleFlag;
    byte[] sideEnabled = new byte[3];
    /**
     * Per group: up to four (x, y) waypoints, with the waypoint count at index 8 and the next
     * waypoint index at index 9.
     */
    byte[][] rallyRoute = new byte[3][10];
    byte alertFlag;
    byte destX1;
    byte destY1;
    byte destX2;
    byte destY2;
    byte phase;
    int phaseTimer;
    Random random;
    private byte deferredFlag;
    /**
     * Kept as a field, not a local, so every loop that uses it in this class shares one counter.
     */
    private int loopIndex;
    private int counterH;
    /**
     * Read right after each `findFreeCell` call as the spawn position.
     */
    private int cellX;
    private int cellY;
    GameState state;
    PlayerState canvas;

    private byte[] tables;
    private short[] offsets;
    private short[][] board;
    private byte[] unitData;
    short[][] counts;

    // Script commands: row 0 holds the opcode, rows 1 and 2 a position, row 3 the argument, row 5 the group.
    private void processUnitOrders() {
        // A command's group (row 5) indexes three-element per-group arrays, so it is expected to
        // be 0..2 wherever it is used that way.
        switch (this.commands[0][this.scriptPc]) {
        case 25:
            this.modeS = this.commands[3][this.scriptPc];
            // Coordinates are read unsigned and scaled by ten, so a command at x 12 stores 120.
            this.counts[0][4] = (short)((this.commands[1][this.scriptPc] & 0xFF) * 10);
            this.counts[1][4] = (short)((this.commands[2][this.scriptPc] & 0xFF) * 10);
            return;
        case 26:
            // Argument n selects waypoint n, stored in bytes 2n and 2n+1; argument 2 writes bytes
            // 4 and 5.
            this.rallyRoute[this.commands[5][this.scriptPc]][(this.commands[3][this.scriptPc] << 1)] = this.commands[1][this.scriptPc];
            this.rallyRoute[this.commands[5][this.scriptPc]][(this.commands[3][this.scriptPc] << 1) + 1] = this.commands[2][this.scriptPc];
            return;
        case 27:
            // Groups below 3 spawn for owner 0 and the rest for owner 1.
            int owner = this.commands[5][this.scriptPc] < 3 ? 0 : 1;
            // Argument 47 splits into amount index 2, unit set (47 % 30) / 3 = 5 and group mode 47
            // / 30 = 1.
            int amountIndex = this.commands[3][this.scriptPc] % 3;
            int setIndex = this.commands[3][this.scriptPc] % 30 / 3;
            int groupMode = this.commands[3][this.scriptPc] / 30;
            // Under a battle flag the command is dropped when the player's count plus the flag
            // exceeds 50, and `scriptPc` is then not moved on below.
            if (this.battleFlag != 0 && this.counts[this.state.playerSide][0] + this.battleFlag > 50) {
                return;
            }

            // Arguments 72 and up spawn a fixed unit kind per owner: 72 spawns one, 73 three, and
            // higher values six.
            if (this.commands[3][this.scriptPc] >= 72) {
                this.counterH = 0;

                while (this.counterH < (this.commands[3][this.scriptPc] == 72 ? 1 : (this.commands[3][this.scriptPc] == 73 ? 3 : 6))) {
                    this.findFreeCell(this.commands[1][this.scriptPc], this.commands[2][this.scriptPc]);
                    this.spawnUnit(owner == 0 ? (byte)18 : 8, this.cellX, this.cellY, owner, this.commands[5][this.scriptPc], 1);
                    ++this.counterH;
                }
            } else {
                // Group mode picks which of the two kinds spawn: 0 gives kinds 0 and 1, 1 only
                // kind 0, 2 only kind 1, and 3 neither.
                this.loopIndex = groupMode / 2;

                while (this.loopIndex < 2 - (groupMode & 1)) {
                    // Each owner has two (list, set-start) table pairs per kind, so owner 1 with
                    // kind 1 uses offsets 122 and 123.
                    int tableIndex = 116 + (owner << 2) + (this.loopIndex << 1);
                    this.counterH = 0;

                    // The count is the table amount times the strength over ten: amount 4 with
                    // strength 15 spawns 6. At difficulty 0 the amount is used as is. Player units
                    // also stop at the level cap (50 in game mode 2), except under a battle flag.
                    while (this.counterH < this.tables[this.offsets[114 + this.loopIndex] + amountIndex] *
                            (this.canvas.difficulty > 0 ? (owner == this.state.aiSide ? this.bonusStrength : this.baseStrength) : 10) / 10 &&
                            (this.battleFlag != 0 || owner != this.state.playerSide ||
                                    this.counts[owner][0] < (this.canvas.gameMode != 2 ? this.tables[this.offsets[132] + this.canvas.levelIndex] : 50))) {
                        this.findFreeCell(this.commands[1][this.scriptPc], this.commands[2][this.scriptPc]);
                        // Draws uniformly from set entries [start, next start). With starts 3 and
                        // 7 this is one of entries 3..6.
                        byte unitKind = this.tables[this.offsets[tableIndex] + this.tables[this.offsets[tableIndex + 1] + setIndex] +
                                (this.random.nextInt() & '\uffff') % (
                                this.tables[this.offsets[tableIndex + 1] + setIndex + 1] - this.tables[this.offsets[tableIndex + 1] + setIndex]
                        )];
                        // Starts at the owner's lowest entry, so a candidate must be above owner*7
                        // to replace it.
                        int best = owner * 7;

                        // Pick the strongest variant the current tech levels allow
                        for (int techSlot = owner * 3 + 1; techSlot <= owner * 3 + 2; ++techSlot) {
                            // Each tech slot's current level gives a range [start, end) of
                            // candidate entries. The loop keeps the highest candidate that does
                            // not exceed the drawn kind. Drawing 5 from candidates 2, 4 and 6
                            // yields 4.
                            for (int entry = this.tables[this.offsets[96 + (techSlot << 1)] + this.canvas.techLevels[techSlot]]; entry < this.tables[this.offsets[96 + (techSlot << 1)] + this.canvas.techLevels[techSlot] + 1]; ++entry) {
                                byte candidate = this.tables[this.offsets[95 + (techSlot << 1)] + entry];
                                if (candidate > unitKind || best >= candidate) {
                                    continue;
                                }

                                best = candidate;
                            }
                        }

                        // The chosen entry is mapped through `costTable` to the unit type actually
                        // spawned.
                        this.spawnUnit(this.costTable[best], this.cellX, this.cellY, owner, this.commands[5][this.scriptPc], 0);
                        ++this.counterH;
                    }

                    ++this.loopIndex;
                }
            }

            // A positive battle flag is consumed by a single spawn command, which also moves
            // `scriptPc` on by one.
            if (this.battleFlag > 0) {
                this.battleFlag = 0;
                ++this.scriptPc;
            }
        default:
        }
    }

    private void applyOrderState() {
        switch (this.commands[0][this.scriptPc]) {
        case 28:
            // The byte cast wraps, so an argument plus base above 127 stores a negative timer.
            this.canvas.eventTimer = (byte)(this.commands[3][this.scriptPc] + this.canvas.timerBase);
            return;
        case 29:
            this.modeT = this.commands[3][this.scriptPc];
            // A negative event timer is restarted at 50. Otherwise the timer is left running and
            // the delay is set to 50.
            if (this.canvas.eventTimer < 0) {
                this.canvas.eventTimer = 50;
            } else {
                this.canvas.eventDelay = 50;
            }

            return;
        case 30:
            // Argument 0 cancels both production kinds for the group; 1 or 2 cancels only kind
            // argument-1.
            if (this.commands[3][this.scriptPc] == 0) {
                this.pendingLevels[0][this.commands[5][this.scriptPc]] = this.pendingLevels[1][this.commands[5][this.scriptPc]] = -1;
            } else {
                this.pendingLevels[this.commands[3][this.scriptPc] - 1][this.commands[5][this.scriptPc]] = -1;
            }

            return;
        case 31:
            this.activeQueue[this.commands[5][this.scriptPc]] = -1;
            return;
        case 32:
            this.structureListIndex[this.commands[5][this.scriptPc]] = this.commands[3][this.scriptPc];
            // Slot 50 holds the list length, taken from consecutive start indices: starts 4 and 9
            // give 5 entries. `placeStructures` reads it as the entry count.
            this.structureLists[this.commands[5][this.scriptPc]][50] = (byte)(this.tables[this.offsets[108] + this.structureListIndex[this.commands[5][this.scriptPc]] + 1] -
                    this.tables[this.offsets[108] + this.structureListIndex[this.commands[5][this.scriptPc]]]);

            // Copies the list's entries, each mapped through `lookupTable`, into the group's row
            // ahead of the count at index 50.
            for (this.loopIndex = 0; this.loopIndex < this.structureLists[this.commands[5][this.scriptPc]][50]; ++this.loopIndex) {
                this.structureLists[this.commands[5][this.scriptPc]][this.loopIndex] =
                        this.lookupTable[this.tables[this.offsets[107] + this.tables[this.offsets[108] + this.structureListIndex[this.commands[5][this.scriptPc]]] + this.loopIndex]];
            }

            return;
        case 34:
            this.canvas.alarmTimer = (byte)(this.commands[3][this.scriptPc] + this.canvas.timerBase);
            return;
        case 35:
            // The scanned slot range is 51..100 when the group is below 3 and `aiSide` is 1, and
            // 1..50 otherwise. The non-short-circuit `&` evaluates both tests but gives the same
            // result here.
            this.loopIndex = this.commands[5][this.scriptPc] < 3 &
                    this.state.aiSide == 1 ? 51 : 1;

            while (this.loopIndex <= (this.commands[5][this.scriptPc] < 3 &
                    this.state.aiSide == 1 ? 100 : 50)) {
                // Each unit whose group byte matches is reset: three fields are cleared, one is
                // copied from another, one is set to -1, the command's position is stored in two
                // fields, and a flag is set to 1.
                if (this.unitData[4848 + this.loopIndex] == this.commands[5][this.scriptPc]) {
                    this.unitData[1919 + this.loopIndex] = 0;
                    this.unitData[1515 + this.loopIndex] = 0;
                    this.unitData[1111 + this.loopIndex] = 0;
                    this.unitData[707 + this.loopIndex] = this.unitData[404 + this.loopIndex];
                    this.unitData[4646 + this.loopIndex] = -1;
                    this.unitData[3535 + this.loopIndex] = this.commands[1][this.scriptPc];
                    this.unitData[3636 + this.loopIndex] = this.commands[2][this.scriptPc];
                    this.unitData[4545 + this.loopIndex] = 1;
                }

                ++this.loopIndex;
            }
        default:
        }
    }

    private void dispatchOrders() {
        switch (this.commands[0][this.scriptPc]) {
        case 33:
            // Arguments are read unsigned. 0 or 1 activates resource regrowth for the group, and 1
            // also fills every empty resource cell at once. 2..9 set base strength directly. 10..19
            // set bonus strength to arg+1, giving 11..20. 20..28 apply research, 29 raises the
            // alert, and 30+ places that many hazards when the group has hazard regions.
            if ((this.commands[3][this.scriptPc] & 255) > 1) {
                if ((this.commands[3][this.scriptPc] & 255) < 10) {
                    this.baseStrength = this.commands[3][this.scriptPc];
                } else if ((this.commands[3][this.scriptPc] & 255) < 20) {
                    this.bonusStrength = (byte)(this.commands[3][this.scriptPc] + 1);
                } else if ((this.commands[3][this.scriptPc] & 255) < 29) {
                    this.applyResearch(this.commands[3][this.scriptPc] & 255);
                } else if ((this.commands[3][this.scriptPc] & 255) < 30) {
                    this.alertFlag = 1;
                } else if ((this.commands[3][this.scriptPc] & 255) >= 30 &&
                        this.hazardRegions[this.commands[5][this.scriptPc]][40] > 0) {
                    this.loopIndex = 0;

                    while (this.loopIndex < (this.commands[3][this.scriptPc] & 255)) {
                        this.placeHazard(this.commands[5][this.scriptPc]);
                        ++this.loopIndex;
                    }
                }
            } else {
                // Marks the group for `regrowResources`, which then adds one resource cell per
                // window.
                this.activeSides[this.commands[5][this.scriptPc]] = true;
                if (this.commands[3][this.scriptPc] == 1) {
                    // Fill every empty cell of the group's resource regions
                    for (int region = 0; region < this.resourceRegions[this.commands[5][this.scriptPc]][40]; ++region) {
                        // Walks each rectangle from (x, y) up to but not including (x+width,
                        // y+height).
                        for (int x = this.resourceRegions[this.commands[5][this.scriptPc]][region << 2]; x < this.resourceRegions[this.commands[5][this.scriptPc]][region << 2] +
                                this.resourceRegions[this.commands[5][this.scriptPc]][(region << 2) + 2]; ++x) {
                            for (int y = this.resourceRegions[this.commands[5][this.scriptPc]][(region << 2) + 1]; y < this.resourceRegions[this.commands[5][this.scriptPc]][
                                    (region << 2) + 1] + this.resourceRegions[this.commands[5][this.scriptPc]][(region << 2) + 3]; ++y) {
                                if (this.board[y][x] == 0) {
                                    // Resource cells are 1001, or 1101 when `aiSide` is 1.
                                    this.board[y][x] = (short)(1001 + (this.state.aiSide == 1 ? 100 : 0));
                                    // A redraw is requested only when the cell lies strictly
                                    // inside the eight-column window of `viewRows` rows that
                                    // starts at (`viewX`, `viewY`).
                                    if (x > this.viewX && y > this.viewY && x < this.viewX + 8 && y < this.viewY + this.viewRows) {
                                        this.canvas.redrawCount = 4;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return;
        case 36:
            // Clears all three selections before moving the camera.
            this.canvas.selectedUnit = this.canvas.selectedTarget = this.canvas.selectedGroup = -1;
            this.canvas.cameraX = this.commands[1][this.scriptPc];
            this.canvas.cameraY = this.commands[2][this.scriptPc];
            this.canvas.centerCamera();
            // Moves the phase from 1 to 2, restarting its timer, when centering leaves the camera
            // in state 2.
            if (this.phase == 1 && this.canvas.cameraState == 2) {
                ++this.phase;
                this.phaseTimer = 0;
            }
            return;
        case 37:
            this.revealTimer = 0;
            this.revealRadius = this.commands[3][this.scriptPc];
            this.revealX = this.commands[1][this.scriptPc];
            this.revealY = this.commands[2][this.scriptPc];
            // `side` and the reveal fields are set before both calls. `revealCircle` runs once
            // with `deferredFlag` 0 and once with 1.
            this.side = this.state.playerSide;
            this.deferredFlag = 0;
            this.revealCircle(this.revealX, this.revealY, this.revealRadius);
            this.deferredFlag = 1;
            this.revealCircle(this.revealX, this.revealY, this.revealRadius);
            return;
        case 38:
            // Read by spawn command 27 as an extra unit allowance, then cleared there.
            this.battleFlag = this.commands[3][this.scriptPc];
            return;
        case 39:
            // Unlike command 28, this only changes the event timer while it is active.
            if (this.canvas.timerActive) {
                this.canvas.eventTimer = (byte)(this.commands[3][this.scriptPc] + this.canvas.timerBase);
            }

            return;
        case 40:
            this.destX1 = this.commands[1][this.scriptPc];
            this.destY1 = this.commands[2][this.scriptPc];
            // Builds a square from the position and the argument as its size: (10, 5) with
            // argument 3 gives (13, 8).
            this.destX2 = (byte)(this.commands[1][this.scriptPc] + this.commands[3][this.scriptPc]);
            this.destY2 = (byte)(this.commands[2][this.scriptPc] + this.commands[3][this.scriptPc]);
            this.phase = 0;
            new StringBuffer("Destination ")
                    .append(this.destX1)
                    .append(" ")
                    .append(this.destY1)
                    .append(" ")
                    .append(this.destX2)
                    .append(" ")
                    .append(this.destY2);
        default:
        }
    }

    final void applyResearch(int researchId) {
        // The id is stored even when no case matches, so an unknown id changes `researchLevel` and
        // nothing else.
        this.canvas.researchLevel = researchId;
        switch (researchId) {
        case 20:
            break;
        case 21:
            // Each pair sets the same bit 24 positions apart, one in each of the two 24-bit ranges
            // `assignIdleUnits` scans: bit 13 and bit 37 here.
            this.researchMask |= 0x2000L;
            this.researchMask |= 0x4000L;
            this.researchMask |= 0x2000000000L;
            this.researchMask |= 0x4000000000L;
            break;
        case 22:
            // Bits 11..14 and bits 35..38 are set, again 24 apart.
            this.researchMask |= 0x7800L;
            this.researchMask |= 0x7800000000L;
            if (this.canvas.gameMode == 2) {
                this.canvas.techLevels[2] = 2;
            }

            this.canvas.techLevels[5] = 1;
            // Returns so that the tech levels set here are not overwritten by the shared tail
            // below.
            return;
        case 23:
            this.researchMask |= 0x117e80L;
            this.researchMask |= 0x157e00000000L;
            if (this.canvas.gameMode == 2) {
                this.canvas.techLevels[2] = 4;
            }

            this.canvas.techLevels[5] = 0;
        // Id 23 falls through to this return and keeps its own tech levels; ids 20 and 21 break to
        // the tail instead.
        default:
            return;
        }

        this.canvas.techLevels[2] = 0;
        this.canvas.techLevels[5] = 2;
    }

    private void placeStructures() {
        for (int group = 0; group < 3; ++group) {
            // The window period is 200 ticks until the group is marked dirty, then 800 at
            // difficulty 0 or 300 otherwise. At tick 215 with period 200, 15 / 10 = 1 selects
            // group 0.
            if (this.structureListIndex[group] >= 0 && this.sideEnabled[group] > 0 &&
                    this.state.tick % (this.dirty[group] ? (this.canvas.difficulty == 0 ? 800 : 300) : 200) / 10 == group + 1) {
                // Bit i marks unit slot base+i as already matched, so two entries of the same type
                // need two distinct units.
                long bf = 0L;

                int entry;
                for (entry = 0; entry < this.structureLists[group][50]; ++entry) {
                    int offset = this.state.aiSide == 1 ? 51 : 1;
                    byte unitType = this.structureLists[group][entry];

                    // Look for an existing unit of this type not yet matched to another entry
                    while (offset <= (this.state.aiSide == 1 ? 100 : 50)) {
                        // The first test passes unless the byte is 0 or -1, since -1 + 1 and 0 + 1
                        // both fail after masking with 255.
                        if ((this.unitData[offset + 5454] + 1 & 255) > 1 &&
                                this.unitData[offset + 5656] == unitType && this.unitData[offset + 6666] == group &&
                                (bf & 1L << offset - (this.state.aiSide == 1 ? 51 : 1)) == 0L) {
                            bf |= 1L << offset - (this.state.aiSide == 1 ? 51 : 1);
                            break;
                        }

                        ++offset;
                    }

                    // A matched entry needs nothing built.
                    if (offset <= (this.state.aiSide == 1 ? 100 : 50)) {
                        continue;
                    }

                    // The slot picks which `levelTable` placement areas this unit type may use.
                    byte slot = this.tables[this.offsets[109] + unitType];

                    // Up to 20 random tries: pick an area, then a point inside it.
                    for (int attempt = 0; attempt < 20; ++attempt) {
                        int area = (this.random.nextInt() & '\uffff') % this.levelTable[slot][group][20];
                        int x = this.levelTable[slot][group][area << 2] +
                                (this.random.nextInt() & '\uffff') % this.levelTable[slot][group][(area << 2) + 2];
                        int y = this.levelTable[slot][group][(area << 2) + 1] +
                                (this.random.nextInt() & '\uffff') % this.levelTable[slot][group][(area << 2) + 3];
                        boolean free = true;

                        // The emptiness check covers from one cell before the point to
                        // `unitStats[18]` and `unitStats[19]` cells after it, which leaves a
                        // one-cell border around the footprint.
                        for (int cx = x - 1; cx <= x + this.state.unitStats[18][unitType] && free; ++cx) {
                            for (int cy = y - 1; cy <= y + this.state.unitStats[19][unitType] && free; ++cy) {
                                if (this.board[cy][cx] != 0) {
                                    free = false;
                                }
                            }
                        }

                        if (free) {
                            this.canvas.placeUnit(unitType, x, y, this.state.aiSide, group, false);
                            break;
                        }
                    }
                    // Only the first unmatched entry is handled per window, whether or not
                    // placement succeeded, so any later entries wait for later windows.
                    break;
                }

                // Dirty is set only when every entry matched a unit, and it is never cleared here,
                // which switches the group to the longer period.
                if (!this.dirty[group]) {
                    this.dirty[group] = entry >= this.structureLists[group][50];
                }
            }
        }

    }

    private void regrowResources() {
        for (int group = 0; group < 3; ++group) {
            // Uses window group+7 of the 200-tick cycle, clear of `placeStructures`' windows 1..3.
            if (this.activeSides[group] && this.sideEnabled[group] > 0 && this.state.tick % 200 / 10 == group + 7) {
                // `activeFlags` is recomputed only here, for groups marked by command 33;
                // `placeHazards` also reads it.
                this.activeFlags[group] = false;

                // Scans the unit slot range opposite to the one used elsewhere for `aiSide`: 1..50
                // when `aiSide` is 1.
                for (int offset = this.state.aiSide == 1 ? 1 : 51; offset <= (this.state.aiSide == 1 ? 50 : 100) && !this.activeFlags[group]; ++offset) {
                    if (this.unitData[offset + 1616] > 0) {
                        for (int region = 0; region < this.watchRegions[group][8]; ++region) {
                            // A qualifying unit whose two position bytes fall inside any watch
                            // rectangle, bounds included, blocks regrowth for this window.
                            if (this.unitData[offset] >= this.watchRegions[group][region << 2] && this.unitData[offset + 101] >= this.watchRegions[group][(region << 2) + 1] &&
                                    this.unitData[offset] <= this.watchRegions[group][(region << 2) + 2] && this.unitData[offset + 101] <= this.watchRegions[group][(region << 2) + 3]) {
                                this.activeFlags[group] = true;
                                break;
                            }
                        }
                    }
                }

                // Places exactly one resource cell: the first empty one, by region, then x, then y.
                if (!this.activeFlags[group]) {
                    boolean placed = false;

                    for (int region = 0; region < this.resourceRegions[group][40] && !placed; ++region) {
                        for (int x = this.resourceRegions[group][region << 2]; x < this.resourceRegions[group][region << 2] + this.resourceRegions[group][(region << 2) + 2] && !placed; ++x) {
                            for (int y = this.resourceRegions[group][(region << 2) + 1]; y < this.resourceRegions[group][(region << 2) + 1] + this.resourceRegions[group][(region << 2) + 3] && !placed; ++y) {
                                if (this.board[y][x] == 0) {
                                    this.board[y][x] = (short)(1001 + (this.state.aiSide == 1 ? 100 : 0));
                                    if (x > this.viewX && y > this.viewY && x < this.viewX + 8 && y < this.viewY + this.viewRows) {
                                        this.canvas.redrawCount = 4;
                                    }

                                    placed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void placeHazards() {
        // Each group runs in its own 10-tick window of a 100-tick cycle (group 0 at ticks 40..49).
        // Groups currently blocked by `activeFlags` are skipped.
        for (int group = 0; group < 3; ++group) {
            if (this.hazardRegions[group][40] > 0 && this.sideEnabled[group] > 0 &&
                    this.state.tick % 100 / 10 == group + 4 && !this.activeFlags[group]) {
                this.placeHazard(group);
            }
        }

    }

    private void placeHazard(int group) {
        // Picks a random rectangle and then a random cell inside it. If that cell is occupied,
        // nothing is placed this time.
        int hazardIndex = (this.random.nextInt() & '\uffff') % this.hazardRegions[group][40];
        int x = this.hazardRegions[group][hazardIndex << 2] +
                (this.random.nextInt() & '\uffff') % this.hazardRegions[group][(hazardIndex << 2) + 2];
        int y = this.hazardRegions[group][(hazardIndex << 2) + 1] +
                (this.random.nextInt() & '\uffff') % this.hazardRegions[group][(hazardIndex << 2) + 3];
        if (this.board[y][x] == 0) {
            byte nearby = 0;

            // Count hazard tiles (121..123) around the chosen cell
            for (int cx = x - 1; cx <= x + 1; ++cx) {
                for (int cy = y - 1; cy <= y + 1; ++cy) {
                    if (this.board[cy][cx] >= 121 && this.board[cy][cx] <=
                            123) {
                        ++nearby;
                    }
                }
            }

            // Neighbourhoods that already hold five or more hazard tiles stay as they are.
            if (nearby < 5) {
                // With `hazardCount` 3 the tile is one of 121, 122 or 123.
                this.board[y][x] = (short)(121 + (this.random.nextInt() & '\uffff') %
                        this.hazardCount);
            }
        }

    }

    private void assignIdleUnits() {
        // Runs only during ticks 120..129 of each 420-tick cycle.
        if (this.state.tick % 420 / 10 != 12) {
            return;
        }
        int unit = this.state.aiSide == 1 ? 51 : 1;

        // `paused` ends the scan. If no free bit is found, it stays set and later scans stop too
        // until something clears it.
        while (unit <= (this.state.aiSide == 1 ? 100 : 50) && !this.paused) {
            // Only live units of type 4 or 12 whose slot at base 6868 is negative qualify.
            if ((this.unitData[unit + 5454] + 1 & 255) > 1 && (this.unitData[unit + 5656] == 4 || this.unitData[unit + 5656] == 12) && this.unitData[unit + 6868] < 0) {
                // `nextInt` can be negative, so the remainder spans -9..9 and negative remainders
                // always pass. At difficulty 0 the test passes on -9..3.
                if (this.random.nextInt() % 10 < 4 * (1 + this.canvas.difficulty)) {
                    this.paused = true;

                    // Each side owns a 24-bit range of the masks: bits 0..23, or 24..47 when
                    // `aiSide` is 1.
                    for (int bit = this.state.aiSide == 1 ? 24 : 0; bit < (this.state.aiSide == 1 ? 48 : 24); ++bit) {
                        // A bit qualifies when it is set in `flagMask` and not yet taken in
                        // `lastStamp` or in `researchMask`. The first such bit is given to the
                        // unit and marked as taken.
                        if ((this.lastStamp & 1L << bit) == 0L && (this.flagMask & 1L << bit) != 0L &&
                                (this.researchMask & 1L << bit) == 0L) {
                            this.unitData[unit + 6868] = (byte)bit;
                            this.unitData[unit + 6767] = 100;
                            this.lastStamp |= 1L << bit;
                            this.paused = false;
                            break;
                        }
                    }
                }
            }

            ++unit;
        }

    }

    private void updateProduction() {
        for (int group = 0; group < 3; ++group) {
            if (this.actionStamps[group] <= this.state.tick) {
                // The next run is scheduled 1500*(4-difficulty)/4 ticks ahead: 1500 at difficulty
                // 0 and 750 at difficulty 2.
                this.actionStamps[group] = this.state.tick + 1500 * (4 - this.canvas.difficulty) / 4;

                for (int kind = 0; kind < 2; ++kind) {
                    if (this.pendingLevels[kind][group] >= 0) {
                        int unit = this.state.aiSide == 1 ? 51 : 1;

                        while (unit <= (this.state.aiSide == 1 ? 100 : 50)) {
                            // A producer is a live unit of the group whose table class modulo 3 is
                            // nonzero and whose queue slot is negative, meaning it is idle.
                            if ((this.unitData[unit + 5454] + 1 & 255) > 1 && this.unitData[unit + 6666] == group && this.tables[this.offsets[94] + this.unitData[unit + 5656]] % 3 > 0 && this.unitData[unit + 6767] < 0) {
                                // Class 1 produces kind 0 and class 2 produces kind 1.
                                int producerKind = this.tables[this.offsets[94] + this.unitData[unit + 5656]] - 1;
                                if (kind == producerKind) {
                                    byte level = this.pendingLevels[kind][group];
                                    // A negative result leaves the producer idle and skips the
                                    // order.
                                    this.unitData[unit + 6767] = this.findFreeRun(1);
                                    if (this.unitData[unit + 6767] >= 0) {
                                        // Level 7 draws the type from set 7 / 3 = 2 and takes the
                                        // amount from index 7 % 3 = 1.
                                        this.itemType[this.unitData[unit + 6767]] = this.tables[this.offsets[110 + (producerKind << 1)] + this.tables[this.offsets[111 + (producerKind << 1)] + level / 3] +
                                                (this.random.nextInt() & '\uffff') % (this.tables[this.offsets[111 + (producerKind << 1)] + level / 3 + 1] - this.tables[this.offsets[111 + (producerKind << 1)] + level / 3])];
                                        // Uses `bonusStrength` whatever the owner, unlike the
                                        // spawn command: amount 4 with bonus 15 makes 6.
                                        this.itemCount[this.unitData[unit + 6767]] = (byte)(this.tables[this.offsets[114 + producerKind] + level % 3] * (this.canvas.difficulty > 0 ? this.bonusStrength : 10) / 10);
                                        // Records which unit owns the queue slot.
                                        this.freeSlots[this.unitData[unit + 6767]] = (byte)unit;
                                        new StringBuffer("Unit ORDER inf=").append(kind).append(" set=").append(level).append(" ").append(this.tables[this.offsets[111 + (producerKind << 1)] + level / 3]).append(" ").append(this.tables[this.offsets[111 + (producerKind << 1)] + level / 3 + 1]).append(" type=").append(this.itemType[this.unitData[unit + 6767]]);
                                    }

                                    // Send the producer's rally point on to the next waypoint of the route
                                    if (this.rallyRoute[group][8] > 0 && this.unitData[unit + 6161] == this.unitData[unit + 6363] + this.state.unitStats[18][this.unitData[unit + 5656]] - 1 &&
                                            this.unitData[unit + 6262] == this.unitData[unit + 6464] + this.state.unitStats[19][this.unitData[unit + 5656]]) {
                                        this.unitData[unit + 6161] = this.rallyRoute[group][this.rallyRoute[group][9] << 1];
                                        this.unitData[unit + 6262] = this.rallyRoute[group][(this.rallyRoute[group][9] << 1) + 1];
                                        this.rallyRoute[group][9] = (byte)((this.rallyRoute[group][9] + 1) % this.rallyRoute[group][8]);
                                    }
                                }
                            }

                            ++unit;
                        }
                    }
                }
            }
        }

    }
}
