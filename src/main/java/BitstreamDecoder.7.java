/*
 * Runs per-tick unit logic over one flat byte array of records, where field k of unit u is stored
 * at k*101+u. Slots 1-50 belong to side 0 and slots 51-100 to side 1. assignRanges gives idle
 * units of a faction group copies of stored waypoint routes. spawnUnit and findFreeCell place
 * units on the board grid, and removeUnit clears them and updates the side counters. updateUnit
 * checks and aims one order slot of the record at cell, using getMoveCost, getDirection and
 * withinTurnLimit on a shared 31 by 31 offset table, and recalculateRegion sums a region's
 * structure supply and demand and marks which structures are served.
 */
import java.util.Random;

public final class BitstreamDecoder
{
    GameState state;
    PlayerState canvas;
    byte width;
    byte height;
    short[] cellScore = new short[400];

    private byte[][][] pathSteps = new byte[3][2][96];
    /**
     * Per-region amount that each qualifying structure adds to regionStats[region][3] in
     * recalculateRegion.
     */
    private byte[] primaryGain = new byte[2];
    byte[] secondaryGain = new byte[2];
    /**
     * Per-side percentage of a destroyed unit's per-type value that the opposing side adds to its
     * counter 4.
     */
    private byte[] killGainPercent = new byte[2];
    /**
     * Set to 1 or 2 by removeUnit when a side's counters 0 and 1 have both dropped to zero or
     * below; removeUnit only sets it while it is still 0.
     */
    byte attackFlag;
    /**
     * Compared with state.turn in recalculateRegion to decide whether a rise in supply clears
     * achieved[8].
     */
    private int side;

    /**
     * Record index read by updateUnit, getMoveCost, getDirection, withinTurnLimit and
     * computeFacing; callers must set it before calling them.
     */
    private int cell;
    /**
     * Written by updateUnit for the move slot: unitStats[3] of the type when the target is in
     * range, 0 when the order is dropped.
     */
    private int bestCost;
    private int bestScore;
    /**
     * Result of findFreeCell; keeps its previous value when no free cell is found.
     */
    private int cellX;
    private int cellY;

    /**
     * Flat byte tables; offsets[n] is where sub-table n starts, and it is then indexed by type,
     * direction or a packed offset.
     */
    private byte[] tables;
    private short[] offsets;
    private short[] shortTables;
    private short[] indexTable;
    /**
     * Grid indexed [y][x]: 0 and 121-123 count as free, 1-100 is the slot of the unit standing
     * there, and 127 and 1001-1200 are other values tested by removeUnit and updateUnit.
     */
    private short[][] board;

    byte[][][] levelTable = new byte[2][3][21];
    byte[][] watchRegions = new byte[3][9];
    boolean[] activeFlags = new boolean[3];
    byte leftDelay;
    byte defeatDelay;
    /**
     * Per faction group: a negative value disables assignRanges for that group, otherwise it
     * scales the wait until the next assignment in steps of 200 ticks.
     */
    byte[] activeQueue = new byte[3];
    /**
     * Earliest tick at which the group may be handed routes again.
     */
    int[] actionTimes = new int[3];
    /**
     * Tick by which the group's last dispatched route should be done; a new assignment waits 20
     * ticks past it.
     */
    int[] busyUntil = new int[3];

    /**
     * Per group, all routes concatenated as x,y pairs; routeStarts[g][r] and routeStarts[g][r+1]
     * bound route r, and rangeCounts[g] is the number of routes.
     */
    byte[][] routePoints = new byte[3][100];
    byte[][] routeStarts = new byte[3][11];
    byte[] rangeCounts = new byte[3];

    Random random;
    // unit records: field k of unit u is stored at k * 101 + u
    private byte[] unitData;
    /**
     * Per-side counters: [0] is the live unit count that spawnUnit caps at 50, [4], [5], [7] and
     * [9] change when a unit is killed.
     */
    short[][] counts;

    /**
     * Five member lists indexed by the bits of field 29; entry 50 is the list length, and the
     * lists are changed only when the removed unit belongs to the side to move.
     */
    private byte[][] unitGroups;
    /**
     * Row 0 selects per-type movement cost entries, row 1 is a range compared with distances, row
     * 3 is copied into bestCost.
     */
    private byte[][] unitStats;
    private byte[][] weaponStats;

    /**
     * A group is eligible when it is enabled, its action time has come and 20 ticks have passed
     * since busyUntil. Idle units of the moving side are counted (alive, in the group, no route,
     * bits 1 and 2 of field 29 clear), then handed routes in batches, with a new random route
     * chosen at the start of each batch. The next action time is rescheduled even when no unit was
     * idle.
     */
    private void assignRanges()
    {
        for (int group = 0; group < 3; ++group)
        {
            if (this.activeQueue[group] >= 0 && this.actionTimes[group] <= this.state.tick && this.state.tick >= this.busyUntil[group] + 20)
            {
                int count = 0;

                // Mode 1 scans the second side's slots 51-100; any other mode scans slots 1-50.
                for (int i = this.state.mode == 1 ? 51 : 1; i <= (this.state.mode == 1 ? 100 : 50); ++i)
                {
                    if (this.unitData[i + 1616] > 0 && this.unitData[i + 4848] == group && this.unitData[i + 4545] == 0 && (this.unitData[i + 2929] & 6) == 0)
                    {
                        ++count;
                    }
                }

                if (count != 0)
                {
                    this.busyUntil[group] = this.state.tick;
                    // Batch size. For example, 30 idle units with a random bit of 1 give
                    // 30/(2+1)+1 = 11, so units 1-11 share one route and units 12-22 get another.
                    int share = count / Math.max(count / 12 + (this.random.nextInt() & 1), 1) + 1;
                    int rangeIndex = 0;
                    int taken = 0;

                    for (int a = this.state.mode == 1 ? 51 : 1; a <= (this.state.mode == 1 ? 100 : 50); ++a)
                    {
                        if (this.unitData[a + 1616] > 0 && this.unitData[a + 4848] == group && this.unitData[a + 4545] == 0 && (this.unitData[a + 2929] & 6) == 0)
                        {
                            if (this.rangeCounts[group] <= 0)
                            {
                                break;
                            }

                            if (taken == 0)
                            {
                                // Masking to 16 bits keeps the value non-negative before the
                                // modulo, so the index falls in 0..rangeCounts-1.
                                rangeIndex = (this.random.nextInt() & '\uffff') % this.rangeCounts[group];
                            }

                            this.unitData[a + 4646] = -1;
                            int len = this.routeStarts[group][rangeIndex + 1] - this.routeStarts[group][rangeIndex];

                            int k;
                            for (k = 0; k < len; ++k)
                            {
                                // Waypoints occupy consecutive fields from 35, x then y, so
                                // waypoint w has its x in field 35+2w and its y in field 36+2w.
                                this.unitData[3535 + k * 101 + a] = this.routePoints[group][this.routeStarts[group][rangeIndex] + k];
                            }

                            // Field 45 holds the waypoint count; once it is nonzero, later idle
                            // scans skip the unit.
                            this.unitData[a + 4545] = (byte) (len / 2);
                            if (this.unitData[a + 4545] > 2)
                            {
                                // Offset from the unit to the waypoint three before the last one;
                                // routes of three or fewer waypoints add no busy time.
                                k = Math.abs(this.unitData[3535 + (this.unitData[a + 4545] - 3 << 1) * 101 + a] - this.unitData[a]);
                                int dy = Math.abs(this.unitData[3636 + (this.unitData[a + 4545] - 3 << 1) * 101 + a] - this.unitData[a + 101]);
                                // The |dx-dy| straight steps and min(dx,dy) diagonal steps are
                                // each weighted by a per-type table entry, then scaled by 5/4. For
                                // dx=6, dy=2 and weights 3 and 4, this gives (4*3+2*4)*5/4 = 25.
                                int cost = (Math.abs(k - dy) * this.tables[this.offsets[23] + this.unitStats[0][this.unitData[a + 2323]]] + Math.min(k, dy) * this.tables[this.offsets[24] + this.unitStats[0][this.unitData[a + 2323]]]) * 5 / 4;
                                // busyUntil keeps the latest finishing time of any unit dispatched
                                // in this pass.
                                if (this.busyUntil[group] < this.state.tick + cost)
                                {
                                    this.busyUntil[group] = this.state.tick + cost;
                                }
                            }

                            // When the counter wraps to 0, the next eligible unit triggers a new
                            // random route.
                            taken = (taken + 1) % share;
                        }
                    }
                }

                // For example, activeQueue 2 at tick 1000 gives a next action time between 1400
                // and 1599.
                this.actionTimes[group] = this.state.tick + this.activeQueue[group] * 200 + (this.random.nextInt() & '\uffff') % 200;
            }
        }

    }

    /**
     * Fills the first empty slot in player's 50-slot range and returns it. It returns -1 when the
     * side already has 50 units, when the cell holds anything other than 0 or 121-123, or when no
     * slot is empty. The position and move-target fields both start at the spawn cell, fields 4-9
     * share one random value from 0 to 7, and dir lands in bit 7 of field 28.
     */
    private int spawnUnit(byte type, int cx, int cy, int player, int faction, int dir)
    {
        if (this.counts[player][0] >= 50 || this.board[cy][cx] != 0 && (this.board[cy][cx] < 121 || this.board[cy][cx] > 123))
        {
            return -1;
        }

        for (byte slot = (byte) (player * 50 + 1); slot <= (player + 1) * 50; ++slot)
        {
            if (this.unitData[slot + 1616] == 0)
            {
                byte value = (byte) cx;
                this.unitData[slot + 1717] = value;
                this.unitData[slot] = value;
                value = (byte) cy;
                this.unitData[slot + 1818] = value;
                this.unitData[slot + 101] = value;
                this.unitData[slot + 202] = 0;
                this.unitData[slot + 303] = 0;
                this.unitData[slot + 2323] = type;
                // Field 16 starts at the per-type value from offsets[42]; the other methods treat
                // a positive field 16 as alive.
                this.unitData[slot + 1616] = this.tables[this.offsets[42] + type];
                this.unitData[slot + 505] = this.unitData[slot + 404] = this.unitData[slot + 606] = this.unitData[slot + 707] = this.unitData[slot + 808] = this.unitData[slot + 909] = (byte) (this.random.nextInt() & 7);
                this.unitData[slot + 1111] = 0;
                this.unitData[slot + 1212] = 0;
                this.unitData[slot + 1313] = 0;
                this.unitData[slot + 1414] = 0;
                this.unitData[slot + 4545] = 0;
                // Field 49 is what removeUnit writes back into the board cell, and it starts at 0
                // here.
                this.unitData[slot + 2222] = this.unitData[slot + 2121] = this.unitData[slot + 2020] = this.unitData[slot + 1919] = this.unitData[slot + 5050] = this.unitData[slot + 4949] = 0;
                // The unique id in field 30 is what updateUnit compares against the id remembered
                // in field 31+slot.
                this.unitData[slot + 3030] = this.state.nextId++;
                this.unitData[slot + 2424] = 0;
                this.unitData[slot + 1515] = 0;
                this.unitData[slot + 4848] = (byte) faction;
                this.unitData[slot + 2626] = this.unitData[slot + 2525] = this.unitData[slot + 2727] = 0;
                this.unitData[slot + 5151] = -1;
                this.unitData[slot + 2828] = (byte) (dir << 7);
                this.unitData[slot + 2929] = 0;
                // The board holds the slot number, and removeUnit clears the cell only while it
                // still holds that number.
                this.board[cy][cx] = slot;
                this.counts[player][0]++;
                this.linkUnit(slot);
                return slot;
            }
        }

        return -1;
    }

    /**
     * Searches outward from (cx,cy) in a square spiral and never tests the centre itself. It
     * stores the first in-bounds cell holding 0 or 121-123 in cellX/cellY. Offsets are visited as
     * (1,0),(1,1), then, after the sign flips, (0,1),(-1,1),(-1,0),(-1,-1), then
     * (0,-1),(1,-1),(2,-1) and so on.
     */
    private void findFreeCell(int cx, int cy)
    {
        byte radius = 0;
        byte sign = 1;
        byte[] coord = new byte[2];

        // walk an outward square spiral until a free cell is found
        while (radius < 127)
        {
            ++radius;

            for (byte axis = 0; axis < 2; ++axis)
            {
                for (byte iter = 0; iter < radius; ++iter)
                {
                    coord[axis] += sign;
                    if (cx + coord[0] >= 0 && cx + coord[0] < this.width && cy + coord[1] >= 0 && cy + coord[1] < this.height && (this.board[cy + coord[1]][cx + coord[0]] == 0 || this.board[cy + coord[1]][cx + coord[0]] >= 121 && this.board[cy + coord[1]][cx + coord[0]] <= 123))
                    {
                        this.cellX = cx + coord[0];
                        this.cellY = cy + coord[1];
                        return;
                    }
                }
            }

            sign = (byte) (-sign);
        }

    }

    /**
     * Marks the unit dead, restores the board cells it held and decrements its side's unit count.
     * For the side to move, it also removes the unit from each group list it is in. The owner side
     * is (unit-1)/50, so slot 50 belongs to side 0 and slot 51 to side 1.
     */
    private void removeUnit(int unit, boolean killed)
    {
        this.unitData[unit + 1616] = 0;
        if (this.board[this.unitData[unit + 101]][this.unitData[unit]] == unit)
        {
            this.board[this.unitData[unit + 101]][this.unitData[unit]] = this.unitData[unit + 4949];
        }

        // With bit 4 of field 28 set, the cell next to the unit in direction field 4 (dx from
        // tables[offsets[1]+d], dy from the entry 8 further on) is checked for 127 and, if it
        // holds 127, gets field 50 back.
        if ((this.unitData[unit + 2828] & 16) != 0 && this.board[this.unitData[unit + 101] + this.tables[this.offsets[1] + 8 + this.unitData[unit + 404]]][this.unitData[unit] + this.tables[this.offsets[1] + this.unitData[unit + 404]]] == 127)
        {
            this.board[this.unitData[unit + 101] + this.tables[this.offsets[1] + 8 + this.unitData[unit + 404]]][this.unitData[unit] + this.tables[this.offsets[1] + this.unitData[unit + 404]]] = this.unitData[unit + 5050];
        }

        this.counts[(unit - 1) / 50][0]--;
        if (unit > this.state.turn * 50 && unit <= (this.state.turn + 1) * 50)
        {
            for (int group = 0; group <= 4; ++group)
            {
                if ((this.unitData[unit + 2929] & 1 << group) != 0)
                {
                    // entry 50 of each group holds its member count
                    for (int pos = 0; pos < this.unitGroups[group][50]; ++pos)
                    {
                        if (this.unitGroups[group][pos] == unit)
                        {
                            // Later members shift down one place, closing the gap and keeping
                            // their order.
                            while (pos < this.unitGroups[group][50] - 1)
                            {
                                this.unitGroups[group][pos] = this.unitGroups[group][pos + 1];
                                ++pos;
                            }

                            this.unitGroups[group][50]--;
                            if (group > 0)
                            {
                                this.canvas.achieved[group - 1] = 0;
                                if (this.canvas.focusSlot == group && this.unitGroups[group][50] <= 0)
                                {
                                    this.canvas.focusSlot = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Any removal of one of the moving side's units clears achieved[4].
            this.canvas.achieved[4] = 0;
        }

        if (killed)
        {
            // Both branches do the same bookkeeping and differ only in whether the owner is named
            // turn or turn^1. The owner's counter 7 increments and its counter 9 loses the
            // offsets[44] value, while the other side's counter 5 increments and its counter 9
            // gains the offsets[43] value.
            if ((unit - 1) / 50 == this.state.turn)
            {
                ++this.counts[this.state.turn][7];
                this.counts[this.state.turn][9] -= this.tables[this.offsets[44] + this.unitData[unit + 2323]];
                ++this.counts[this.state.turn ^ 1][5];
                this.counts[this.state.turn ^ 1][9] += this.tables[this.offsets[43] + this.unitData[unit + 2323]];
            }
            else
            {
                ++this.counts[this.state.turn][5];
                this.counts[this.state.turn][9] += this.tables[this.offsets[43] + this.unitData[unit + 2323]];
                ++this.counts[this.state.turn ^ 1][7];
                this.counts[this.state.turn ^ 1][9] -= this.tables[this.offsets[44] + this.unitData[unit + 2323]];
            }

            // Integer division truncates: a per-type value of 150 at 40 percent adds 60.
            this.counts[(unit - 1) / 50 ^ 1][4] += this.shortTables[this.indexTable[5] + this.unitData[unit + 2323]] * this.killGainPercent[(unit - 1) / 50 ^ 1] / 100;
            // Results 1 and 2 need the owner's counters 0 and 1 at or below zero and the matching
            // delay at zero. A moving-side loss of a unit with bit 7 of field 28 set during stage
            // 5 also yields 2.
            if (this.attackFlag == 0)
            {
                if ((unit - 1) / 50 != this.state.turn && this.leftDelay == 0 && this.counts[(unit - 1) / 50][0] <= 0 && this.counts[(unit - 1) / 50][1] <= 0)
                {
                    this.attackFlag = 1;
                }

                if ((unit - 1) / 50 == this.state.turn && this.defeatDelay == 0 && this.counts[(unit - 1) / 50][0] <= 0 && this.counts[(unit - 1) / 50][1] <= 0)
                {
                    this.attackFlag = 2;
                }

                if ((unit - 1) / 50 == this.state.turn && this.canvas.stage == 5 && (this.unitData[unit + 2828] & 128) != 0)
                {
                    this.attackFlag = 2;
                }
            }
        }

    }

    // slot 0 is the move order, higher slots index the type's weapon entries
    private boolean updateUnit(int unit)
    {
        // Checks order slot unit of the record at cell, clearing it and returning false when it
        // can no longer be carried out; otherwise a weapon slot's aim fields are turned toward
        // dir. The target is field 19+slot: a positive value is a unit slot, zero or negative is
        // the negated index of a structure record using fields from 52 on, and 126 and 127 are
        // read through the board and fields 17/18.
        int dir = 0;
        if (unit > 0)
        {
            dir = this.getDirection(unit);
        }

        byte target;
        // Positive targets read unit fields 0, 1, 16 and 30; other targets read structure fields
        // 52, 53, 54 and 58 at |target|.
        int xBase = (target = this.unitData[1919 + unit * 101 + this.cell]) > 0 ? 0 : 5252;
        int yBase = target > 0 ? 101 : 5353;
        int aliveBase = target > 0 ? 1616 : 5454;
        int idBase = target > 0 ? 3030 : 5858;
        int targetIndex = Math.abs(target);
        int nearby = this.lookupInfluence(this.unitData[0 + this.cell], this.unitData[101 + this.cell]) >> 3 <= this.unitStats[1][this.unitData[2323 + this.cell]] ? 1 : 0;
        int dist;
        int inRange = (dist = this.getMoveCost(unit)) <= this.unitStats[1][this.unitData[2323 + this.cell]] ? 1 : 0;
        // For the move slot in range, the destination follows a living unit target, and bestCost
        // and bestScore are set.
        if (unit == 0 && inRange != 0)
        {
            if (targetIndex <= 100 && xBase == 0)
            {
                this.unitData[1717 + this.cell] = this.unitData[xBase + targetIndex];
                this.unitData[1818 + this.cell] = this.unitData[yBase + targetIndex];
            }

            this.bestCost = this.unitStats[3][this.unitData[2323 + this.cell]];
        }

        if (unit == 0 && inRange != 0)
        {
            this.bestScore = dist;
        }

        boolean valid = true;
        // A move target of 127 cancels any weapon slot whose distance exceeds its weapon's range,
        // clearing both targets.
        if (this.unitData[1919 + this.cell] == 127 && unit > 0 && dist > this.weaponStats[1][this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + (unit - 1)]])
        {
            this.unitData[2828 + this.cell] = (byte) (this.unitData[2828 + this.cell] & ~(1 << unit - 1));
            this.unitData[1515 + this.cell] = 0;
            this.unitData[1919 + unit * 101 + this.cell] = this.unitData[1919 + this.cell] = 0;
            valid = false;
        }
        else if (targetIndex == 126 && (unit > 0 && dist > this.weaponStats[1][this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + (unit - 1)]] || this.board[this.unitData[1818 + this.cell]][this.unitData[1717 + this.cell]] < 1001 || this.board[this.unitData[1818 + this.cell]][this.unitData[1717 + this.cell]] > 1200) || targetIndex <= 100 && (((this.unitData[aliveBase + targetIndex] + 1 & 255) <= 1 || this.unitData[3131 + unit * 101 + this.cell] != this.unitData[idBase + targetIndex]) && (inRange != 0 || this.unitData[1515 + this.cell] <= 0) || nearby != 0 && inRange == 0 || (unit > 0 || (114688 & 1 << this.unitData[2323 + this.cell]) != 0 || (this.unitData[2828 + this.cell] & 64) != 0) && (dist > (unit > 0 ? this.weaponStats[1][this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + (unit - 1)]] : this.unitStats[3][this.unitData[2323 + this.cell]]) || dist <= (65536 >> this.unitData[2323 + this.cell] & 1)) || unit > 0 && this.unitData[1414 + this.cell] == 1 && !this.withinTurnLimit(dir, unit)))
        {
            // The slot is dropped when any of these holds: marker 126 is out of weapon range or
            // its cell lies outside 1001-1200; a unit or structure target is dead or has a new id,
            // while in range or with field 15 not positive; the record is nearby but out of range;
            // the distance is past range or at the minimum for weapon slots, types 14-16 or bit 6
            // of field 28; or a turn-limited weapon must turn too far. A dead target has field
            // value 0 or -1, the only values where (v+1)&255 <= 1. The minimum distance is 1 for
            // type 16 and 0 for other types.
            if (unit > 0)
            {
                this.unitData[2828 + this.cell] = (byte) (this.unitData[2828 + this.cell] & ~(1 << unit - 1));
            }
            else
            {
                this.unitData[1515 + this.cell] = 0;
                this.unitData[1111 + this.cell] = 0;
                this.unitData[1717 + this.cell] = this.unitData[0 + this.cell];
                this.unitData[1818 + this.cell] = this.unitData[101 + this.cell];
                this.bestScore = 0;
                this.bestCost = 0;
            }

            this.unitData[1919 + unit * 101 + this.cell] = 0;
            valid = false;
        }
        else if (unit != 0)
        {
            // Bit slot-1 of field 28 marks the weapon as aimed. Until it is set, only the wanted
            // direction in field 7+slot-1 changes, and the bit is set once the facing in field
            // 4+slot-1 matches it.
            if ((this.unitData[2828 + this.cell] & 1 << unit - 1) == 0)
            {
                this.unitData[707 + (unit - 1) * 101 + this.cell] = (byte) dir;
                if (this.unitData[404 + (unit - 1) * 101 + this.cell] == this.unitData[707 + (unit - 1) * 101 + this.cell])
                {
                    this.unitData[2828 + this.cell] = (byte) (this.unitData[2828 + this.cell] | 1 << unit - 1);
                }
            }
            else
            {
                this.unitData[707 + (unit - 1) * 101 + this.cell] = this.unitData[404 + (unit - 1) * 101 + this.cell] = (byte) dir;
                // For types below 14 whose bit is set in the literal mask, with field 14 at 0, the
                // first slot's facing fields follow this weapon as well.
                if ((16447 & 1 << this.unitData[2323 + this.cell]) != 0 && this.unitData[1414 + this.cell] == 0 && this.unitData[2323 + this.cell] < 14)
                {
                    this.unitData[404 + this.cell] = this.unitData[707 + this.cell] = (byte) dir;
                }
            }
        }

        return valid;
    }

    /**
     * Returns the distance from the record at cell to the slot's target, taken from the upper five
     * bits of the entry at offsets[4] indexed by dy+15 and dx+15, or 127 when either offset
     * exceeds 15. For dx=dy=0, entry 31*15+15 = 480 is read. A weapon slot aims at a unit's
     * position or at structure fields 52/53. When the weapon kind from offsets[48] is 3, it aims
     * at a point that pickTarget chooses within the structure's span from fields 63/64. The move
     * slot and markers use fields 17/18.
     */
    private int getMoveCost(int unit)
    {
        byte target = this.unitData[1919 + unit * 101 + this.cell];
        int dx = (unit != 0 && target <= 100 ? (target > 0 ? this.unitData[target] : (this.tables[this.offsets[48] + this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + unit - 1]] != 3 ? this.unitData[5252 - target] : this.pickTarget(this.unitData[0 + this.cell], this.unitData[6363 - target], this.unitData[6363 - target] + this.state.structureTables[18][this.unitData[5656 - target]] - 1))) : this.unitData[1717 + this.cell]) - this.unitData[0 + this.cell];
        int dy = (unit != 0 && target <= 100 ? (target > 0 ? this.unitData[target + 101] : (this.tables[this.offsets[48] + this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + unit - 1]] != 3 ? this.unitData[5353 - target] : this.pickTarget(this.unitData[101 + this.cell], this.unitData[6464 - target], this.unitData[6464 - target] + this.state.structureTables[19][this.unitData[5656 - target]] - 1))) : this.unitData[1818 + this.cell]) - this.unitData[101 + this.cell];
        return dx > 15 || dy > 15 || dx < -15 || dy < -15 ? 127 : (this.tables[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3;
    }

    /**
     * Uses the same target choice as getMoveCost, except that targets above 100 always read fields
     * 17/18, and it returns the low three bits of the same table entry as one of eight directions,
     * or 0 outside the table.
     */
    private int getDirection(int unit)
    {
        byte target;
        int dx = ((target = this.unitData[1919 + unit * 101 + this.cell]) > 100 ? this.unitData[1717 + this.cell] : (target > 0 ? this.unitData[target] : (unit != 0 && this.tables[this.offsets[48] + this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + unit - 1]] == 3 ? this.pickTarget(this.unitData[0 + this.cell], this.unitData[6363 - target], this.unitData[6363 - target] + this.state.structureTables[18][this.unitData[5656 - target]] - 1) : this.unitData[5252 - target]))) - this.unitData[0 + this.cell];
        int dy = (target > 100 ? this.unitData[1818 + this.cell] : (target > 0 ? this.unitData[target + 101] : (unit != 0 && this.tables[this.offsets[48] + this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + unit - 1]] == 3 ? this.pickTarget(this.unitData[101 + this.cell], this.unitData[6464 - target], this.unitData[6464 - target] + this.state.structureTables[19][this.unitData[5656 - target]] - 1) : this.unitData[5353 - target]))) - this.unitData[101 + this.cell];
        return Math.abs(dx) <= 15 && Math.abs(dy) <= 15 ? this.tables[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 7 : 0;
    }

    /**
     * Direction from the structure record at cell (fields 52/53) to its target in field 57, which
     * is a unit slot when positive and a negated structure index otherwise.
     */
    private int computeFacing()
    {
        int dx = (this.unitData[5757 + this.cell] > 0 ? this.unitData[0 + this.unitData[5757 + this.cell]] : this.unitData[5252 - this.unitData[5757 + this.cell]]) - this.unitData[5252 + this.cell];
        int dy = (this.unitData[5757 + this.cell] > 0 ? this.unitData[101 + this.unitData[5757 + this.cell]] : this.unitData[5353 - this.unitData[5757 + this.cell]]) - this.unitData[5353 + this.cell];
        return Math.abs(dx) <= 15 && Math.abs(dy) <= 15 ? this.tables[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 7 : 0;
    }

    /**
     * Compares the turn from the first facing field to direction against the slot weapon's limit
     * at offsets[40]. For example, facing 1 and direction 7 give min(6, 1+8-7) = 2 steps.
     */
    private boolean withinTurnLimit(int direction, int slot)
    {
        int min = Math.min(direction, this.unitData[404 + this.cell]);
        int max = Math.max(direction, this.unitData[404 + this.cell]);
        // angular distance between two of the eight directions
        return Math.min(max - min, min + 8 - max) <= this.tables[this.offsets[40] + this.tables[this.offsets[34] + this.unitData[2323 + this.cell] * 3 + (slot - 1)]];
    }

    /**
     * Rebuilds region's supply (regionStats[region][3]) and demand (regionStats[region][2]) from
     * its 50 structure records, then serves structures greedily in slot order and marks each one
     * in field 71.
     */
    final void recalculateRegion(int region)
    {
        short previous = 0;
        if (this.side == this.state.turn)
        {
            previous = this.state.regionStats[region][3];
        }

        this.state.regionStats[region][3] = 0;
        this.state.regionStats[region][2] = 0;

        int i;
        for (i = region * 50 + 1; i <= (region + 1) * 50; ++i)
        {
            // The same dead test as in updateUnit: field values 0 and -1 are skipped.
            if ((this.unitData[i + 5454] + 1 & 255) > 1)
            {
                // Kinds 1 and 9 with bit 0 of field 60 clear each add primaryGain to supply.
                if ((this.unitData[i + 5656] == 1 || this.unitData[i + 5656] == 9) && (this.unitData[i + 6060] & 1) == 0)
                {
                    this.state.regionStats[region][3] += this.primaryGain[region];
                }

                this.state.regionStats[region][2] += this.tables[this.offsets[61] + this.unitData[i + 5656]];
            }
        }

        if (this.side == this.state.turn && previous < this.state.regionStats[region][3])
        {
            this.canvas.achieved[8] = 0;
        }

        i = 0;

        for (int unit = region * 50 + 1; unit <= (region + 1) * 50; ++unit)
        {
            if ((this.unitData[unit + 5454] + 1 & 255) > 1)
            {
                // The greedy pass does not stop at the first miss. With supply 10 and demands 4,
                // 5, 3, 1 in order, the first two are served (total 9), 3 is refused (12 > 10),
                // and 1 is still served (total 10).
                if (i + this.tables[this.offsets[61] + this.unitData[unit + 5656]] <= this.state.regionStats[region][3])
                {
                    this.unitData[unit + 7171] = 1;
                    i += this.tables[this.offsets[61] + this.unitData[unit + 5656]];
                }
                else
                {
                    this.unitData[unit + 7171] = 0;
                }
            }
        }

    }
}
