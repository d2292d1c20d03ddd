/*
 * Simulates combat on a tile grid. Shots are held in a ring buffer and resolved against units,
 * buildings and resource cells, and the damage, deaths, explosions, ground decals and short-lived
 * effects that follow are written into shared parallel arrays. resolveShot picks a hit kind and an
 * effect, then sends damage through applyDamage, which dispatches by target id to damageUnit,
 * damageBuilding or resource depletion. Explosive cells chain into explode, which reuses
 * applyDamage with shot kind 22. bucketShots groups visible shots into per-cell lists,
 * updateDecals ages decals, and runScriptOp steps a small looped script. bucketShots overwrites
 * the shared cursor shotIndex, which resolveShot and deepenDecal read, so these calls must not
 * interleave.
 */
import java.util.Random;

public final class World {
    byte mapWidth;
    byte mapHeight;
    byte viewX;
    byte viewY;
    // Next shot in the same screen cell; the heads live in visibleShots (see bucketShots()).
    short[] shotNext = new short[400];
    private byte[][] pairFlags = new byte[2][2];
    private byte[][][] frameTable = new byte[3][2][96];
    private byte[][][] playerSlots = new byte[2][3][10];
    private byte stateFlag;
    // Shots are kept in a ring buffer of 400 entries starting at shotStart.
    byte[] shotTileX = new byte[400];
    byte[] shotTileY = new byte[400];
    byte[] shotOffsetX = new byte[400];
    byte[] shotOffsetY = new byte[400];
    byte[] shotSource = new byte[400];
    /**
     * Target id in the mapCells coding (1..100 units, negative buildings, above 100 resources);
     * resolveShot sets it to 0 after impact, and bucketShots skips shots with 0.
     */
    byte[] shotTarget = new byte[400];
    /**
     * Compared in resolveShot with the tag stored for the target (entityData at 3030 plus a unit
     * id, or 5858 minus a building id); on a mismatch a single-target shot only clears itself.
     */
    byte[] shotTargetTag = new byte[400];
    byte[] shotStepX = new byte[400];
    byte[] shotStepY = new byte[400];
    byte[] shotTimer = new byte[400];
    byte[] shotType = new byte[400];
    int shotStart;
    int shotCount;
    /**
     * One entry per side, indexed by (id - 1) / 50, so ids 1..50 use entry 0 and 51..100 use entry
     * 1.
     */
    private byte[] buildingArmor = new byte[2];
    /**
     * Index 0..2 taken from explosive cell values 121..123; resolveShot sets it just before
     * explode reads it.
     */
    private int blastType;
    byte scriptFinished;
    /**
     * Reset to 0 whenever the local player's unit or building is damaged; if it was negative,
     * renderer indicator 9 is also cleared.
     */
    private int attackAlert;
    byte viewRows;
    /**
     * Script stored column-wise: row 0 holds the opcode, and rows 1, 2, 3 and 5 hold the operands
     * of the step at scriptPos.
     */
    byte[][] scriptOps = new byte[6][100];
    byte scriptMode;
    int scriptPos;
    int scriptLoopCount;
    byte[][] scriptValues = new byte[2][3];
    byte[] scriptTargets = new byte[3];
    int[] scriptTargetTicks = new int[3];
    int[] scriptValueTicks = new int[3];
    byte scriptWaiting;
    Random random;
    private byte[] deathDelayRange = {16, 10, 10, 3, 2};
    /**
     * Consecutive entries bound effect kind ranges: index i yields kinds effectRanges[i] up to
     * effectRanges[i+1] - 1, so index 14 gives 55..58.
     */
    private byte[] effectRanges = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    /**
     * Three entries per shot type, one for each hit kind 0, 1 and 2 from resolveShot; each entry
     * is an index into effectRanges.
     */
    private byte[] shotEffectIndex = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14,
            10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
    private byte[] rubbleEffect = {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    private byte[] blastEffect = {1, 4, 0};
    /**
     * damageUnit adds the random spread, adds 10 and subtracts 231, so death kind 0 gives delays
     * 10..25 and kind 1 gives 28..37.
     */
    private short[] deathDelayBase = {231, 249, 249, 259, 247};
    private int loopIndex;
    private int shotIndex;
    private int attackerX;
    private int attackerY;
    private int attackerId;
    /**
     * First sprite of each decal stage; the gap to the next entry is that stage's frame count, so
     * stage 0 has 1747 - 1741 = 6 frames.
     */
    short[] decalSpriteBase = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    Game game;
    Renderer renderer;
    /**
     * Heads of per-cell shot lists, indexed [row][column], for the view plus a one-cell border; -1
     * marks an empty list.
     */
    short[][] visibleShots;
    /**
     * Flat parameter store: paramOffsets[n] is where table n starts, and an entry is read at that
     * start plus a type index.
     */
    private byte[] params;
    private short[] paramOffsets;
    /**
     * Same layout for wider values; table 2 holds inclusive low and high cell-value pairs for the
     * two resource kinds.
     */
    private short[] valueRanges;
    private short[] valueRangeOffsets;
    // Map cell contents: 1..100 units, -1..-100 buildings, 1001..1200 resources, 121..123 explosives.
    private short[][] mapCells;
    private byte[][] decalHeads;
    private byte[] decalNext;
    /**
     * Decal slots 1..89 stored column-wise: rows 0-3 hold the cell and pixel offset, row 4 the age
     * (negative means free), row 5 the stage and row 6 the frame.
     */
    private byte[][] decals;
    /**
     * Per-entity store read at a fixed offset plus an id; for units, 0 and 101 give the tile, 202
     * and 303 the pixel offset, 1616 hit points and 2323 class.
     */
    private byte[] entityData;
    /**
     * Effect slots 0..49 stored column-wise: kind, state (-1 free), window column and row,
     * jittered pixel offsets, and the next slot in the cell's list.
     */
    private byte[][] effects;
    private byte[][] effectHeads;
    private byte[][] unitStats;
    private byte[][] shotStats;

    /**
     * Settles the shot at shotIndex: it picks a hit kind and an effect, damages one target or a
     * 3x3 splash, and sets off an explosive cell. Shot type 10 skips all of this, but every shot
     * ends spent.
     */
    private void resolveShot() {
        if (shotType[shotIndex] != 10) {
            // Kind 1 is a miss: a single-target shot at a unit that is dead or lies beyond the
            // class tolerance from params table 56 (X, then Y), measured in pixels with 30-by-20
            // tiles. Kind 2 is target 0 or a unit whose class bit is in mask 0x403f. Anything else
            // is kind 0.
            int hitKind = params[paramOffsets[47] + shotType[shotIndex]] == 0 && shotTarget[shotIndex] > 0 && shotTarget[shotIndex] <= 100 && (entityData[1616 + shotTarget[shotIndex]] <= 0
                    || Math.abs((entityData[0 + shotTarget[shotIndex]] - shotTileX[shotIndex]) * 30 + entityData[202 + shotTarget[shotIndex]] - shotOffsetX[shotIndex])
                    > params[paramOffsets[56] + (entityData[2323 + shotTarget[shotIndex]] << 1)] || Math.abs((entityData[101 + shotTarget[shotIndex]] - shotTileY[shotIndex]) * 20
                    + entityData[303 + shotTarget[shotIndex]] - shotOffsetY[shotIndex]) > params[paramOffsets[56] + (entityData[2323 + shotTarget[shotIndex]] << 1) + 1]) ? 1
                    : shotTarget[shotIndex] >= 0 && shotTarget[shotIndex] <= 100 && (shotTarget[shotIndex] <= 0 || (0x403f & 1 << entityData[2323 + shotTarget[shotIndex]]) != 0)
                    ? 2 : 0;
            // Masking with 0xffff keeps the modulo non-negative; type 0 with hit kind 0 maps to
            // index 14, giving kinds 55..58.
            int effect = effectRanges[shotEffectIndex[shotType[shotIndex] * 3 + hitKind]]
                    + (random.nextInt() & 0xffff) % (effectRanges[shotEffectIndex[shotType[shotIndex] * 3 + hitKind] + 1] - effectRanges[shotEffectIndex[shotType[shotIndex] * 3 + hitKind]]);
            // Params table 47, per shot type, is 0 for single-target shots; otherwise it is the
            // share, out of 12, of damage dealt to the cells around the impact.
            if (params[paramOffsets[47] + shotType[shotIndex]] == 0) {
                // Single-target shot: only hits if the target is still the one it was fired at.
                if (shotTarget[shotIndex] > 100 || shotTargetTag[shotIndex] == (shotTarget[shotIndex] > 0 ? entityData[3030 + shotTarget[shotIndex]] : entityData[5858 - shotTarget[shotIndex]])) {
                    // Effect kinds 45..50 appear at the target's position rather than at the
                    // shot's.
                    if (effect >= 45 && effect < 51) {
                        spawnEffect(entityData[0 + shotTarget[shotIndex]], entityData[101 + shotTarget[shotIndex]], entityData[202 + shotTarget[shotIndex]], entityData[303 + shotTarget[shotIndex]], effect);
                    } else {
                        spawnEffect(shotTileX[shotIndex], shotTileY[shotIndex], shotOffsetX[shotIndex], shotOffsetY[shotIndex], effect);
                    }
                    byte armor = shotTarget[shotIndex] > 100 ? (byte) 0
                            : shotTarget[shotIndex] > 0 ? unitStats[2][entityData[2323 + shotTarget[shotIndex]]] : buildingArmor[(-shotTarget[shotIndex] - 1) / 50];
                    // Damage is the lower of base*(10-armor)/10 and base-armor, with a floor of 1:
                    // base 20 and armor 3 give min(14, 17) = 14, while base 5 and armor 3 give
                    // min(3, 2) = 2.
                    applyDamage(shotTarget[shotIndex], shotSource[shotIndex], shotType[shotIndex],
                            Math.max(Math.min(shotStats[0][shotType[shotIndex]] * (10 - armor) / 10, shotStats[0][shotType[shotIndex]] - armor), 1), shotTileX[shotIndex],
                            shotTileY[shotIndex]);
                }
            } else {
                // Splash shot: damages the 3x3 cells around the impact, full damage at the centre.
                if (mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] >= 0 && (mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] < 124 || mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] == 127)) {
                    deepenDecal(shotTileX[shotIndex], shotTileY[shotIndex], shotOffsetX[shotIndex], shotOffsetY[shotIndex]);
                }
                // Rows and columns are clamped to the map, so an impact on an edge reaches fewer
                // than nine cells.
                for (int row = Math.max(shotTileY[shotIndex] - 1, 0); row <= Math.min(shotTileY[shotIndex] + 1, mapHeight - 1); row++) {
                    for (int col = Math.max(shotTileX[shotIndex] - 1, 0); col <= Math.min(shotTileX[shotIndex] + 1, mapWidth - 1); col++) {
                        if (mapCells[row][col] > 0 && mapCells[row][col] <= 100 || -mapCells[row][col] > 0 && -mapCells[row][col] <= 100
                                || mapCells[row][col] >= 1001 && mapCells[row][col] <= 1200) {
                            byte armor = mapCells[row][col] > 100 ? (byte) 0
                                    : mapCells[row][col] > 0 ? unitStats[2][entityData[2323 + mapCells[row][col]]]
                                    : buildingArmor[(-mapCells[row][col] - 1) / 50];
                            // Off-centre cells scale the armor-reduced damage by table 47's share
                            // over 12, so 14 with share 6 gives 7, still with a floor of 1.
                            applyDamage(mapCells[row][col], shotSource[shotIndex], shotType[shotIndex],
                                    Math.max(Math.min(shotStats[0][shotType[shotIndex]] * (10 - armor) / 10, shotStats[0][shotType[shotIndex]] - armor)
                                    * (col == shotTileX[shotIndex] && row == shotTileY[shotIndex] ? (byte) 12 : params[paramOffsets[47] + shotType[shotIndex]]) / 12,
                                    1), col, row);
                        }
                    }
                }
                // The explosive goes off after the splash and its cell is then set to 0, so a
                // later hit cannot trigger it again.
                if (mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] >= 121 && mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] <= 123) {
                    blastType = mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] - 121;
                    explode(shotTileX[shotIndex], shotTileY[shotIndex]);
                    mapCells[shotTileY[shotIndex]][shotTileX[shotIndex]] = 0;
                }
                spawnEffect(shotTileX[shotIndex], shotTileY[shotIndex], shotOffsetX[shotIndex], shotOffsetY[shotIndex], effect);
            }
        }
        shotTarget[shotIndex] = 0;
    }

    /**
     * Dispatches by target id: above 100 goes to the resource cell at (cellX, cellY), 1..100 to a
     * unit, and 0 or below to building -target. The two sides are told apart by (id - 1) / 50.
     */
    private void applyDamage(int target, int attacker, int shotKind, int damage, int cellX, int cellY) {
        if (target > 100) {
            if (mapCells[cellY][cellX] >= 1001 && mapCells[cellY][cellX] <= 1200) {
                for (int kind = 0; kind < 2; kind++) {
                    // Each resource kind owns an inclusive range of cell values; the value climbs
                    // by damage / hardness, and the resource is spent once the value would cross
                    // into the next hundred.
                    if (mapCells[cellY][cellX] >= valueRanges[valueRangeOffsets[2] + (kind << 1)] && mapCells[cellY][cellX] <= valueRanges[valueRangeOffsets[2] + (kind << 1) + 1]) {
                        // Example: cell 1095 hit for 10 gives 104 % 100 = 4, which is below 94, so
                        // the cell clears and leaves a stage-6 decal.
                        if ((mapCells[cellY][cellX] + damage / game.resourceHardness[kind] - 1001) % 100 < (mapCells[cellY][cellX] - 1001) % 100) {
                            mapCells[cellY][cellX] = 0;
                            addDecal((byte) cellX, (byte) cellY, (byte) 0, (byte) 0, (byte) 6);
                            if (cellX >= viewX && cellY >= viewY && cellX < viewX + 8 && cellY < viewY + viewRows) {
                                renderer.refreshState = 4;
                            }
                        } else {
                            mapCells[cellY][cellX] += damage / game.resourceHardness[kind];
                            // Redraw happens in view mode 1 when the gain is 20 or more or crosses
                            // a multiple of 20. For example, 1015 plus 10 moves from band 14 to
                            // band 4, so frame (1025-1001)%100/20 = 1 of bank 1025/1101 = 0 is
                            // drawn.
                            if (game.viewMode == 1 && (damage / game.resourceHardness[kind] >= 20
                                    || (mapCells[cellY][cellX] - damage / game.resourceHardness[kind] - 1001) % 20 > (mapCells[cellY][cellX] - 1001) % 20)) {
                                renderer.repaintDelay = 0;
                                renderer.drawSprite(renderer.resourceSprites[mapCells[cellY][cellX] / 1101] + (mapCells[cellY][cellX] - 1001) % 100 / 20,
                                        (cellX - viewX) * 30 + game.screenOffsetX, (cellY - viewY) * 20 + game.screenOffsetY, 0, 0);
                            }
                        }
                    }
                }
                return;
            }
        } else if (target > 0) {
            damageUnit((byte) target, damage, params[paramOffsets[48] + shotKind]);
            // A unit hit by an enemy (not by a blast) turns on its attacker.
            if (shotKind != 22 && (target - 1) / 50 != (attacker - 1) / 50 && entityData[target + 1616] > 0 && entityData[target + 1515] == 0
                    && entityData[target + 1919] == 0) {
                attackerId = attacker;
                // A building attacker's position is read at 5252 and 5353 minus its negative id.
                attackerX = attackerId > 0 ? entityData[0 + attackerId] : entityData[5252 - attackerId];
                attackerY = attackerId > 0 ? entityData[101 + attackerId] : entityData[5353 - attackerId];
                reactToAttack(target, 0, true);
                return;
            }
        } else {
            damageBuilding((byte) -target, damage);
            // Only the first non-blast enemy attacker is stored at 5555; later hits keep it.
            if (shotKind != 22 && (-target - 1) / 50 != (attacker - 1) / 50 && entityData[5555 - target] == 0) {
                entityData[5555 - target] = (byte) attacker;
            }
        }
    }

    private void damageUnit(byte unit, int damage, int deathKind) {
        // Units already at 0 or fewer hit points are ignored entirely, so the alert reset below
        // does not run for them.
        if (entityData[unit + 1616] <= 0) {
            return;
        }
        entityData[unit + 1616] -= damage;
        if (entityData[unit + 1616] <= 0) {
            entityData[unit + 1616] = -1;
            // -1 marks the unit dead. Classes in mask 0x403f get a delay from the deathDelay
            // tables, other classes get 2.
            entityData[unit + 1414] = (byte) ((0x403f & 1 << entityData[unit + 2323]) != 0
                    ? deathDelayBase[deathKind] + (random.nextInt() & 0xffff) % deathDelayRange[deathKind] + 10 - 231 : 2);
            entityData[unit + 1313] = 0;
            // Only classes outside the mask leave two random effects (kinds 11..14 and 27..31) and
            // a stage-6 decal.
            if ((0x403f & 1 << entityData[unit + 2323]) == 0) {
                spawnEffect(entityData[unit], entityData[unit + 101], entityData[unit + 202], entityData[unit + 303], 11 + (random.nextInt() & 0xffff) % 4);
                spawnEffect(entityData[unit], entityData[unit + 101], entityData[unit + 202], entityData[unit + 303], 27 + (random.nextInt() & 0xffff) % 5);
                addDecal(entityData[unit], entityData[unit + 101], entityData[unit + 202], entityData[unit + 303], (byte) 6);
            }
            removeEntity(unit);
        }
        if ((unit - 1) / 50 == game.localPlayer) {
            if (attackAlert < 0) {
                renderer.indicators[9] = 0;
            }
            attackAlert = 0;
        }
    }

    /**
     * Hit points at 5454 are read unsigned (0..255). Stored -1 (255) and 0 both make (hp + 1) &
     * 0xff at most 1, so the call returns.
     */
    final void damageBuilding(byte building, int damage) {
        if ((entityData[building + 5454] + 1 & 0xff) <= 1) {
            return;
        }
        // Example: unsigned 200 (stored -56) hit for 50 leaves 150 (stored -106), while 40 hit for
        // 50 destroys the building.
        if ((entityData[building + 5454] & 0xff) <= damage) {
            entityData[building + 5454] = -1;
            entityData[building + 6565] = 0;
            removeEntity(-building);
            // The rubble effect range comes from the building type at 5656, and the pick within it
            // uses game.tick instead of random.
            spawnEffect(entityData[building + 6363], entityData[building + 6464], (byte) 0, (byte) 0,
                    effectRanges[rubbleEffect[entityData[building + 5656]]] + game.tick % (effectRanges[rubbleEffect[entityData[building + 5656]] + 1] - effectRanges[rubbleEffect[entityData[building + 5656]]]));
            if ((building - 1) / 50 == game.localPlayer) {
                renderer.indicators[9] = 0;
                attackAlert = 0;
            }
        } else {
            entityData[building + 5454] -= damage;
        }
        if ((building - 1) / 50 == game.localPlayer) {
            if (attackAlert < 0) {
                renderer.indicators[9] = 0;
            }
            attackAlert = 0;
        }
    }

    /**
     * Rebuilds visibleShots from the ring buffer; each shot is pushed to the front of its cell's
     * list through shotNext, so a list runs opposite to ring order.
     */
    final void bucketShots() {
        loopIndex = 0;
        // Only rows 0..17 and columns 0..9 are reset, while bucket rows reach viewRows + 1.
        while (loopIndex < 10) {
            shotIndex = 0;
            while (shotIndex < 18) {
                visibleShots[shotIndex][loopIndex] = -1;
                shotIndex++;
            }
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < shotCount) {
            shotIndex = (shotStart + loopIndex) % 400;
            // The window extends one cell past the eight-column view on each side, and one row
            // above and below viewRows.
            if (shotTarget[shotIndex] != 0 && shotTileX[shotIndex] >= viewX - 1 && shotTileX[shotIndex] <= viewX + 8 && shotTileY[shotIndex] >= viewY - 1 && shotTileY[shotIndex] <= viewY + viewRows) {
                shotNext[shotIndex] = visibleShots[shotTileY[shotIndex] - viewY + 1][shotTileX[shotIndex] - viewX + 1];
                visibleShots[shotTileY[shotIndex] - viewY + 1][shotTileX[shotIndex] - viewX + 1] = (short) shotIndex;
            }
            loopIndex++;
        }
    }

    /**
     * Uses the first free slot among 1..89 and links it into the cell's list. With no free slot,
     * the off-screen decal with the highest stage above 6 is evicted and reused; with no candidate
     * either, the decal is dropped.
     */
    private void addDecal(byte x, byte y, byte offsetX, byte offsetY, byte stage) {
        byte evictStage = 6;
        byte evictSlot = 0;
        for (byte slot = 1; slot < 90; slot++) {
            if (decals[4][slot] < 0) {
                decals[0][slot] = x;
                decals[1][slot] = y;
                decals[2][slot] = offsetX;
                decals[3][slot] = offsetY;
                // Age starts at game.tick % 30, so the first stage change comes after a varying
                // number of aging steps.
                decals[4][slot] = (byte) (game.tick % 30);
                decals[5][slot] = stage;
                // Stages below 6 animate from frame 0; later stages take a fixed frame chosen from
                // the stage's frame count by tick.
                decals[6][slot] = (byte) (stage < 6 ? 0 : game.tick % (decalSpriteBase[stage + 1] - decalSpriteBase[stage]));
                decalNext[slot] = decalHeads[y][x];
                decalHeads[y][x] = slot;
                if (game.viewMode == 1 && x >= viewX - 1 && y >= viewY - 1 && x <= viewX + 8 && y <= viewY + viewRows) {
                    renderer.repaintDelay = 0;
                    renderer.drawDecal(decalSpriteBase[stage] + decals[6][slot], (x - game.cameraTileX) * 30 + offsetX - 90, (y - game.cameraTileY) * 20 + offsetY - 60);
                }
                return;
            }
            // Candidates must lie outside the view; the strict comparison keeps the earlier slot
            // on ties.
            if (decals[5][slot] > evictStage && (decals[0][slot] < viewX || decals[0][slot] > viewX + 8 || decals[1][slot] < viewY || decals[1][slot] > viewY + viewRows)) {
                evictSlot = slot;
                evictStage = decals[5][slot];
            }
            // No free slot: drop the chosen off-screen decal and retry from its slot.
            if (slot == 89 && evictSlot != 0) {
                decals[4][evictSlot] = -1;
                if (decalHeads[decals[1][evictSlot]][decals[0][evictSlot]] != evictSlot) {
                    for (byte link = decalHeads[decals[1][evictSlot]][decals[0][evictSlot]]; decalNext[link] != 0; link = decalNext[link]) {
                        if (decalNext[link] == evictSlot) {
                            decalNext[link] = decalNext[evictSlot];
                            break;
                        }
                    }
                } else {
                    decalHeads[decals[1][evictSlot]][decals[0][evictSlot]] = decalNext[evictSlot];
                }
                decalNext[evictSlot] = 0;
                // The loop's increment lands on the freed slot, which the free check then fills.
                slot = (byte) (evictSlot - 1);
            }
        }
    }

    /**
     * Acts only on the cell's head decal. With none, it adds a stage-8 decal. At stage 7 or above
     * it takes 15 off the age, and a negative result drops the stage by one and adds 30 (stage 8
     * at age 10 becomes stage 7 at age 25).
     */
    private void deepenDecal(byte x, byte y, byte offsetX, byte offsetY) {
        if (decalHeads[y][x] < 0) {
            addDecal(x, y, offsetX, offsetY, (byte) 8);
            return;
        }
        if (decals[5][decalHeads[y][x]] >= 7) {
            decals[4][decalHeads[y][x]] -= 15;
            if (decals[4][decalHeads[y][x]] < 0) {
                if (decals[5][decalHeads[y][x]] > 7) {
                    decals[5][decalHeads[y][x]]--;
                    decals[4][decalHeads[y][x]] += 30;
                    if (game.viewMode == 1 && x >= viewX - 1 && y >= viewY - 1 && x <= viewX + 8 && y <= viewY + viewRows) {
                        renderer.repaintDelay = 0;
                        renderer.drawDecal(decalSpriteBase[decals[5][decalHeads[y][x]]] + decals[6][decalHeads[y][x]], (x - game.cameraTileX) * 30 + shotOffsetX[shotIndex] - 90,
                                (y - game.cameraTileY) * 20 + shotOffsetY[shotIndex] - 60);
                        return;
                    }
                } else {
                    // Stage 7 cannot drop further, so the age is clamped at 0.
                    decals[4][decalHeads[y][x]] = 0;
                }
            }
        }
    }

    private void spawnEffect(byte x, byte y, byte offsetX, byte offsetY, int kind) {
        // Effects are stored only within a window starting three columns left of the view and two
        // rows above it; outside it, or with all 50 slots busy, the effect is dropped.
        if (x >= viewX - 3 && y >= viewY - 2 && x < viewX + 8 && y < viewY + viewRows) {
            for (byte slot = 0; slot < 50; slot++) {
                if (effects[1][slot] == -1) {
                    effects[1][slot] = 0;
                    effects[0][slot] = (byte) kind;
                    effects[2][slot] = (byte) (x - viewX + 3);
                    effects[3][slot] = (byte) (y - viewY + 2);
                    // Offsets jitter by -1, 0 or +1 from the tick; Y uses tick - 7 so its jitter
                    // differs from X.
                    effects[4][slot] = (byte) (offsetX - 1 + (game.tick & 0xffff) % 3);
                    effects[5][slot] = (byte) (offsetY - 1 + (game.tick - 7 & 0xffff) % 3);
                    effects[6][slot] = effectHeads[effects[3][slot]][effects[2][slot]];
                    effectHeads[effects[3][slot]][effects[2][slot]] = slot;
                    return;
                }
            }
        }
    }

    private void updateDecals() {
        for (byte slot = 1; slot < 90; slot++) {
            // Each live decal ages once every 16 ticks, when the low four bits of the tick equal
            // its slot. A decal in view stops at age 29 and only moves on after leaving the view.
            if (decals[4][slot] >= 0 && (slot & 0xf) == (game.tick & 0xf) && ((decals[4][slot] + 1) % 30 != 0 || decals[0][slot] < viewX
                    || decals[0][slot] >= viewX + 8 || decals[1][slot] < viewY || decals[1][slot] >= viewY + viewRows)) {
                decals[4][slot]++;
                if (decals[4][slot] >= 30) {
                    // A decal is removed once an animated stage (below 6) has run past its last
                    // frame, or when stage 9 times out. Stages 6..8 instead step to the next stage
                    // with a new frame.
                    if (decals[5][slot] < 6 && decals[6][slot] >= decalSpriteBase[decals[5][slot] + 1] - decalSpriteBase[decals[5][slot]] || decals[5][slot] == 9) {
                        decals[4][slot] = -1;
                        if (decalHeads[decals[1][slot]][decals[0][slot]] != slot) {
                            for (byte link = decalHeads[decals[1][slot]][decals[0][slot]]; decalNext[link] != 0; link = decalNext[link]) {
                                if (decalNext[link] == slot) {
                                    decalNext[link] = decalNext[slot];
                                    break;
                                }
                            }
                        } else {
                            decalHeads[decals[1][slot]][decals[0][slot]] = decalNext[slot];
                        }
                        decalNext[slot] = 0;
                    } else {
                        decals[4][slot] = 0;
                        if (decals[5][slot] < 6) {
                            decals[6][slot]++;
                        } else {
                            decals[5][slot]++;
                            decals[6][slot] = (byte) ((game.tick & 0xffff) % (decalSpriteBase[decals[5][slot] + 1] - decalSpriteBase[decals[5][slot]]));
                        }
                    }
                }
            }
        }
    }

    private void explode(byte x, byte y) {
        // Radius comes from params table 69 by blastType; the square is clipped to the map, and
        // only unit, building and resource cells take damage.
        for (int dx = -params[paramOffsets[69] + blastType]; dx <= params[paramOffsets[69] + blastType]; dx++) {
            for (int dy = -params[paramOffsets[69] + blastType]; dy <= params[paramOffsets[69] + blastType]; dy++) {
                int cellX = x + dx;
                int cellY = y + dy;
                if (cellX >= 0 && cellY >= 0 && cellX < mapWidth && cellY < mapHeight && (mapCells[cellY][cellX] > 0 && mapCells[cellY][cellX] <= 100
                        || -mapCells[cellY][cellX] > 0 && -mapCells[cellY][cellX] <= 100 || mapCells[cellY][cellX] >= 1001 && mapCells[cellY][cellX] <= 1200)) {
                    byte armor = mapCells[cellY][cellX] > 100 ? (byte) 0
                            : mapCells[cellY][cellX] > 0 ? unitStats[2][entityData[2323 + mapCells[cellY][cellX]]] : buildingArmor[(-mapCells[cellY][cellX] - 1) / 50];
                    // Damage falls off with distance according to the blast's falloff table.
                    int damage = params[paramOffsets[68] + blastType]
                            * params[paramOffsets[70 + blastType] + Math.abs(dy) * (params[paramOffsets[69] + blastType] + 1) + Math.abs(dx)] / 12;
                    applyDamage(mapCells[cellY][cellX], 0, 22, Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), cellX, cellY);
                }
            }
        }
        spawnEffect(x, y, (byte) 0, (byte) 0, effectRanges[blastEffect[blastType]] + (random.nextInt() & 0xffff) % (effectRanges[blastEffect[blastType] + 1] - effectRanges[blastEffect[blastType]]));
        deepenDecal(x, y, (byte) 0, (byte) 0);
    }

    private void runScriptOp() {
        // Never advances scriptPos itself; it only moves it back for loops.
        switch (scriptOps[0][scriptPos]) {
            case 20:
                // Operand values -29..29 set both value rows of slot operand 5. Larger values pick
                // row value/30 - 1 and store value % 30, so 37 sets row 0 to 7 and 65 sets row 1
                // to 5.
                if (scriptOps[3][scriptPos] / 30 == 0) {
                    scriptValues[0][scriptOps[5][scriptPos]] = scriptValues[1][scriptOps[5][scriptPos]] = scriptOps[3][scriptPos];
                } else {
                    scriptValues[scriptOps[3][scriptPos] / 30 - 1][scriptOps[5][scriptPos]] = (byte) (scriptOps[3][scriptPos] % 30);
                }
                scriptValueTicks[scriptOps[5][scriptPos]] = game.tick;
                return;
            case 21:
                scriptTargets[scriptOps[5][scriptPos]] = scriptOps[3][scriptPos];
                scriptTargetTicks[scriptOps[5][scriptPos]] = game.tick;
                return;
            case 22:
                // Loop start marker.
                return;
            case 23:
                // Loop end: jump back to the last marker until the count is reached (-1 loops forever).
                if (scriptLoopCount >= scriptOps[3][scriptPos] && scriptOps[3][scriptPos] != -1) {
                    scriptLoopCount = 0;
                    scriptWaiting = 0;
                    return;
                }
                // Walks back to the nearest start marker at or before this step, stopping at
                // position 0 if there is none.
                while (scriptOps[0][scriptPos] != 22 && scriptPos > 0) {
                    scriptPos--;
                }
                scriptLoopCount++;
                return;
            case 24:
                scriptMode = scriptOps[3][scriptPos];
                renderer.scriptPointX = scriptOps[1][scriptPos];
                renderer.scriptPointY = scriptOps[2][scriptPos];
                // Mode 2 marks the script finished; operands 1 and 2 always become the renderer's
                // script point.
                if (scriptMode == 2) {
                    scriptFinished = 1;
                }
                break;
            default:
                break;
        }
    }
}
