import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.TextMessage;

/**
 * Each on...Action method draws one element of a screen: drawType picks the element, subAction its
 * part, addr the sprite base, and (x, y) its position.
 */
public final class GameEngine implements CommandListener
{

    private void dispatchCommand(int drawType, int subAction, int addr, int x, int y)
    {
        int command = -1;
        if (action < 0 && finished)
        {
            // Once finished with no action, the command is 85 plus a cell read at 5656 minus
            // cursorOffset.
            command = 85 + cells2[5656 - cursorOffset];
        } else if (action == 17 || actionTarget < 12)
        {
            command = tableData[tableOffsets[82] + action];

        } else if (actionTarget < 168 && (actionTarget < 22 || actionTarget >= 86))
        {
            // Targets 12 to 133 read table entries from 19 on, so target 100 reads entry 107.
            // Targets 134 to 153 map to 85 up and 154 to 167 to 71 up, so 140 gives 91 and 160
            // gives 77.
            command = actionTarget < 134 ? tableData[tableOffsets[82] + actionTarget - 12 + 19] :
                    actionTarget < 154 ? 85 + actionTarget - 134 :
                            actionTarget < 168 ? 71 + actionTarget - 154 : -1;
        }

        switch (drawType)
        {
            case 0: // draw tile or sprite
                if (command >= 0)
                {
                    switch (subAction)
                    {
                        case 0:
                            levelLoader.drawTile(x, y, 1, command);
                            break;
                        case 1:
                            drawSprite(addr, x, y);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: // remember the frame's corner
                // The corner comes from part 1 when a command is drawn and from part 0 when none
                // is, and only while dirty is set.
                if (command >= 0 && subAction == 1 || command < 0 && subAction == 0)
                    if (dirty)
                    {
                        anchorX3 = x;
                        anchorY4 = y;
                    }
                break;
            case 2: // draw the frame from the remembered corner
                if (dirty)
                {
                    dragDeltaX = x - anchorX3;
                    dragDeltaY = y - anchorY4;
                    levelLoader.dragTile(anchorX3, anchorY4, dragDeltaX, dragDeltaY,
                            action == 17 || action == 15 ? 2 : 1, actionTarget,
                            action == 17 ? 0 : actionTarget >= 12 && actionTarget < 86 && action != 30 && action != 31 || actionTarget == 216 ? 3 : 1);
                    // Clearing dirty means the frame is measured and drawn once until dirty is set
                    // again; setTarget still runs on every call.
                    dirty = false;
                }
                levelLoader.setTarget(canvases[canvasIndex]);
                break;
            case 3: // next-page marker
                if (!levelLoader.atEnd)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (!levelLoader.done)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
            case 5:
                if (action == 30 || action == 31)
                    drawSprite(addr + phase, x, y);
        }
    }

    private int findNextItem(int current, int step)
    {
        // Table 81 holds each action's start, with the next action's start as its end, both read
        // unsigned. An empty slice falls back to plain bounds of 0 to columnCount.
        if ((tableData[tableOffsets[81] + action + 1] & 0xFF) > (tableData[tableOffsets[81] + action] & 0xFF))
        {
            int index = (tableData[tableOffsets[81] + action] & 0xFF) + current;
            // The walk stays inside this action's start-to-end slice of table 80 and returns a
            // position relative to start, not an absolute index. With start 10, current -1 and
            // step 1, entry 10 is checked first and 0 is returned if it is shown.
            while (index + step >= (tableData[tableOffsets[81] + action] & 0xFF) && index + step < (tableData[tableOffsets[81] + action + 1] & 0xFF))
            {
                index += step;
                current += step;
                // entries from 64 up have no bit in the mask and are always shown
                if (tableData[tableOffsets[80] + index] >= 64 || (hiddenMask >> tableData[tableOffsets[80] + index] & 1L) != 0L)
                    return current;
            }
        } else
        {
            int next;
            if ((next = current + step) >= 0 && next < columnCount)
                return next;
        }
        // -1 means no further shown entry in that direction; it drives hasMore and the first
        // selection.
        return -1;
    }


    private void onListAction(int drawType, int subAction, int addr, int x, int y)
    {
        switch (drawType)
        {
            case 0: // draw tile or sprite
                byte id;
                if ((id = tableData[tableOffsets[82] + this.action]) >= 0)
                {
                    switch (subAction)
                    {
                        case 0:
                            levelLoader.drawTile(x, y, 1, id == 10 && mode == 2 ? 42 : (int) id);
                            break;
                        case 1:
                            drawSprite(addr, x, y);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1: // remember the list's top
                if (keyPending && (tableData[tableOffsets[82] + this.action] >= 0 && subAction == 1 || tableData[tableOffsets[82] + this.action] < 0 && subAction == 0))
                    anchorY4 = y;
                break;
            case 2: // lay out and draw the list
                if (keyPending)
                {
                    dragDeltaY = y - anchorY4;
                    int previous = 0;
                    if (this.action == 81)
                        columnCount = config.listItems.size();
                    else if (this.action == 7)
                    {
                        columnCount = mode == 1 ? Math.min(maxLevel, tableData[tableOffsets[134] + phase]) + 1 : 1;
                        // Mode 1 uses slots 0 to 49 and mode 2 uses slots 50 to 99, so mode must
                        // be 1 or 2 here to stay inside the 100-slot arrays.
                        for (int i = (mode - 1) * 50; i < mode * 50; i++)
                            if (itemIds2[i] >= 0)
                                columnCount++;
                    } else if (this.action == 57)
                    {
                        columnCount = 0;
                        for (int i = (mode - 1) * 50; i < mode * 50; i++)
                            if (itemIds2[i] >= 0)
                                columnCount++;
                    } else if (this.action == 59 || this.action == 86)
                    {
                        columnCount = 0;
                        for (int i = 0; i < 5; i++)
                            if (gameState.statusFlags[i] > 0)
                                columnCount++;
                    } else if (this.action == 48)
                        this.columnCount = gameState.stringTable.length;
                    else
                    {
                        columnCount = (tableData[tableOffsets[81] + this.action + 1] & 0xFF) - (tableData[tableOffsets[81] + this.action] & 0xFF);

                        // Ids 56 and 57 are cleared from the mask up to stage 7 and set after it,
                        // so the action 93 list shows those entries only past stage 7.
                        if (this.action == 93)
                            if (stage <= 7)
                                hiddenMask &= 0xFCFFFFFFFFFFFFFFL;
                            else
                                hiddenMask |= 0x300000000000000L;
                        // previous counts entries hidden by the mask; the shown row count is
                        // columnCount minus previous.
                        for (int j = tableData[tableOffsets[81] + this.action] & 0xFF; j < (tableData[tableOffsets[81] + this.action + 1] & 0xFF); j++)
                        {
                            if ((hiddenMask >> tableData[tableOffsets[80] + j] & 1L) == 0L)
                                previous++;
                        }
                    }
                    // The list needs 12 pixels per shown row, less 5, so 5 shown rows need 55. If
                    // that is taller than the frame, rows start 2 below the top and only as many
                    // as fit are drawn. Otherwise the list is centred, so a frame 80 high puts the
                    // top 12 + 2 below the anchor.
                    cursorBase = (columnCount - previous) * 12 - 5;
                    if (cursorBase > dragDeltaY)
                    {
                        cursorBase = anchorY4 + 2;
                        stepTimer = dragDeltaY / 12;
                    } else
                    {
                        cursorBase = anchorY4 + (dragDeltaY - cursorBase) / 2 + 2;
                        stepTimer = columnCount - previous;
                    }
                    // A selection out of range, or at 0, is moved to the first shown entry.
                    if (cooldown >= columnCount || cooldown <= 0)
                        cooldown = findNextItem(-1, 1);

                    // The layout above runs once per key press; later frames reuse cursorBase and
                    // stepTimer.
                    keyPending = false;
                }
                // lift starts at 4 and drops by 2 at the selected row and again at the row after
                // it, so rows from the selection down sit 2 and then 4 pixels lower than those
                // above.
                byte lift = 4;
                byte skipped = 0;
                int j = scrollTop;
                for (int i = 0; i < stepTimer; i++)
                {
                    // Status rows whose flag is 0 are skipped; the else branch undoes i and j so
                    // the slot is refilled by the next key in keyOrder.
                    if (this.action != 59 && this.action != 86 || gameState.statusFlags[keyOrder[i + skipped]] > 0)
                    {
                        if (cooldown == findNextItem(j - 1, 1)
                                || cooldown + 1 == j)
                            lift -= 2;

                        if (this.action == 81)
                            levelLoader.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cooldown != i + scrollTop && cooldown + highlight != i + scrollTop ? 0 : highlight), 1, (String) config.listItems.elementAt(i + this.scrollTop), -1);
                        else if (this.action == 48)
                        {
                            levelLoader.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cooldown != i + scrollTop && cooldown + highlight != i + scrollTop ? 0 : highlight), 1,
                                    gameState.stringTable[i + this.scrollTop], -1);
                        } else if (this.action == 59 || this.action == 86)
                        {
                            byte k = keyOrder[i + this.scrollTop + skipped];
                            levelLoader.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cooldown != i + scrollTop && cooldown + highlight != i + scrollTop ? 0 : highlight), 1,
                                    "" + gameState.localizedStrings[2][k] + " - " + gameState.localizedStrings[3][k], -1);
                        } else if (action == 7 && i + this.scrollTop > (mode == 1 ? Math.min(maxLevel, tableData[tableOffsets[134] + phase]) : 0) || this.action == 57)
                        {
                            // For action 7 the first rows are levels and later rows walk the
                            // mode's bank of itemIds2, counting only ids of 0 or more. l starts at
                            // the last level row, or at -1 for action 57, so item rows follow
                            // straight on.
                            int l = action == 7 ? (mode == 1 ? Math.min(maxLevel, tableData[tableOffsets[134] + phase]) : 0) : -1;
                            int m;
                            for (m = (mode - 1) * 50; m < mode * 50; m++)
                                if (itemIds2[m] >= 0 && j == ++l)
                                    break;
                            levelLoader.drawText(88, cursorBase + i * 12 - lift - (highlight == 0 || cooldown != i + scrollTop && cooldown + highlight != i + scrollTop ? 0 : highlight), 1, itemNames[m], -1);
                        } else
                        {
                            if (this.action != 7)
                                while ((hiddenMask >> tableData[tableOffsets[80] + (tableData[tableOffsets[81] + this.action] & 0xFF) + j] & 1L) == 0L) // skip entries cleared in the mask
                                    j++;
                            // Action 7 draws tile 113 plus the level index in mode 1 and tile 120
                            // otherwise. Action 11 adds bonus to its first row and gameSpeed to
                            // the rest.
                            levelLoader.drawTile(88, cursorBase + i * 12 - lift - (highlight == 0 || cooldown != j && findNextItem(cooldown, highlight) != j ? 0 : highlight), 1, (action == 7 ? 113 + (mode == 1 ? j : 7) : tableData[tableOffsets[80] + (tableData[tableOffsets[81] + this.action] & 0xFF) + j]) + (action == 11 ? (i == 0 ? bonus : (int) gameState.gameSpeed) : 0));
                        }
                        if (j == cooldown)
                        {
                            if (highlight != 0)
                                experience = (levelLoader.delays[levelLoader.frameIndex] + experience) / 2;
                            else
                                experience = levelLoader.delays[levelLoader.frameIndex];
                        }
                        if (j == cooldown)
                            baseY2 = cursorBase + i * 12;
                    } else
                    {
                        i--;
                        skipped++;
                        j--;
                    }
                    j++;
                }
                // True when a shown entry follows the last drawn row, which enables the next-page
                // marker.
                hasMore = findNextItem(j - 1, 1) >= 0;
                break;
            case 3: // next-page marker
                if (hasMore)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (scrollTop > 0)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
        }
    }

    final TextMessage getMessage()
    {
        // Each call adds table 0 entry 36 to messageCount before returning, so two calls count
        // twice.
        gameState.messageCount += tableData[tableOffsets[0] + 36];
        return message;
    }

    private void onMenuAction(int drawType, int subAction, int addr, int x, int y)
    {
        // Table 157 gives a start into table 159 for each goalFlags value, and subFrame picks the
        // id from there.
        byte id = tableData[tableOffsets[159] + (tableData[tableOffsets[157] + goalFlags] & 0xFF) + subFrame];

        switch (drawType)
        {
            case 0: // draw sprite or item
                // dir 0 draws the sprite, a negative dir draws item -dir-1 and a dir above 1 draws
                // item dir-1; dir 1 draws nothing here.
                if (dir == 0 && subAction == 0)
                    drawSprite(addr + id, x, y);
                else if (dir < 0 && subAction == 1)
                    drawItem(addr + id, x, y, -dir - 1, -1);
                else if (dir > 1 && subAction == 2)
                    drawItem(addr + id, x, y, dir - 1, -1);
                break;
            case 1: // remember the frame's corner
                if (dirty)
                {
                    anchorX3 = x;
                    anchorY4 = y;
                }
                break;
            case 2: // draw the frame from the remembered corner
                if (dirty)
                {
                    dragDeltaX = x - anchorX3;
                    dragDeltaY = y - anchorY4;
                    levelLoader.dragTile(anchorX3, anchorY4, dragDeltaX, dragDeltaY, 2, actionTarget, 0);
                    dirty = false;
                }
                levelLoader.setTarget(canvases[canvasIndex]);
                break;
            case 3: // next-page marker
                if (!levelLoader.atEnd)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 4: // previous-page marker
                if (!levelLoader.done)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
            case 5:
                levelLoader.drawTile(x, y, 0, id + 124);
                break;
            case 6:
                levelLoader.drawTile(x, y, 0, id + 128);
                break;
            case 7:
                levelLoader.drawTile(x, y, 0, id + 132);
        }
    }

    private void onStatusAction(int drawType, int subAction, int addr, int x, int y)
    {
        // element 6 is only shown for action 12, all others only for other actions
        if (drawType == 6 && this.action == 12 || drawType != 6 && this.action != 12)
            return;
        switch (drawType)
        {
            case 0:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 0, 136);
                        break;
                    case 1:
                        // score counts tenths of a second: 36610 gives 3,661,000 ms, shown as
                        // 01:01:01. Hours are not capped, and score*100 must fit in an int, so
                        // score can be at most 21,474,836.
                        int score1 = gameState.score * 100 / 1000 % 60;
                        int scoreMinute = gameState.score * 100 / 60000 % 60;
                        int scoreHour = gameState.score * 100 / 3600000;
                        levelLoader.drawText(x, y, 2, (scoreHour < 10 ? "0" : "") + scoreHour + (scoreMinute < 10 ? ":0" : ":") + scoreMinute + (score1 < 10 ? ":0" : ":") + score1, -1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        if (this.action == 12)
                            drawSprite(addr, x, y);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 1, 137);
                        break;
                    case 1:
                        levelLoader.drawText(x, y, 0, "" + gameState.statusValues[gameState.playerSlot][5], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                levelLoader.drawText(x, y, 2, "" + gameState.statusValues[gameState.playerSlot][6], -1);
                break;
            case 3:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 1, 138);
                        break;
                    case 1:
                        levelLoader.drawText(x, y, 0, "" + gameState.statusValues[gameState.playerSlot][7], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                levelLoader.drawText(x, y, 2, "" + gameState.statusValues[gameState.playerSlot][8], -1);
                break;
            case 5:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 0, 139);
                        break;
                    case 1:
                        levelLoader.drawText(x, y, 2, "" + gameState.statusValues[gameState.playerSlot][9], -1);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 1, 105 + (mode == 0 ? stage : 7));
                        break;
                    case 1:
                        if (stage <= 7)
                        {
                            levelLoader.drawTile(x, y, 1, 113 + stage);
                        } else
                        {
                            // Past stage 7 the name comes from itemNames, so stage 8 shows
                            // itemNames[0].
                            levelLoader.drawText(x, y, 1, itemNames[stage - 7 - 1], -1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawTile(x, y, 0, 140);
                        break;
                    case 1:
                        // Mode 0 reads field 10 of slot 0; other modes read field 9 of the
                        // player's slot.
                        levelLoader.drawText(x, y, 2, "" + gameState.statusValues[mode == 0 ? 0 : gameState.playerSlot][mode == 0 ? 10 : 9], -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }


    }

    private void onImageAction(int drawType, int subAction, int addr, int x, int y)
    {
        if (this.action == 62)
        {
            if (keyPending)
            {
                // entries hold three strings per record, the first of which is drawn as its title;
                // cooldown picks the record.
                columnCount = entries.length / 3;
                try
                {
                    // The path is "/r" plus the record index padded to two digits, so 7 gives
                    // "/r07". If loading fails, icon keeps its previous image.
                    icon = Image.createImage("/r" + (cooldown >= 10 ? "" : "0") + cooldown);
                } catch (Exception ignored)
                {
                }
                keyPending = false;
            }
            if (drawType == 1)
                switch (subAction)
                {
                    case 0:
                        levelLoader.drawText(x, y, 1, entries[cooldown * 3], -1);

                        break;
                    case 1:
                        // The icon is centred on the point 15 right of and 10 below (x, y).
                        drawImageRegion(canvases[canvasIndex], icon, 0, 0, icon.getWidth(), icon.getHeight(), x - icon.getWidth() / 2 + 15, y - icon.getHeight() / 2 + 10, 0);
                        break;
                    case 2:
                    case 3:
                        drawSprite(addr, x, y);
                    default:
                        break;
                }
        }
    }

    private void onListItemAction(int drawType, int subAction, int addr, int x, int y)
    {

        switch (drawType)
        {
            case 0: // caption
                levelLoader.drawText(x, y, 1, caption, -1);
                break;
            case 1: // visible rows
            case 2:

            case 3:
                // Rows 1 to 3 show entries scrollTop to scrollTop+2; a row past columnCount stays
                // blank.
                if (columnCount < drawType)
                    return;


                switch (subAction)
                {
                    case 0:
                        if (cooldown == scrollTop + drawType - 1)
                            drawSprite(addr, x, y);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // A check of 1 replaces the third column with ">", and any other non-zero
                        // value blanks it. A value of 2 or more also draws the part 4 sprite.
                        if (subAction == 3 && checks[scrollTop + drawType - 1] == 1)
                        {
                            levelLoader.drawText(x, y, 2, ">", 0);
                            break;
                        }
                        if (subAction == 3 && checks[scrollTop + drawType - 1] != 0)
                            break;
                        // Columns 1, 2 and 3 use text styles 1, 0 and 2.
                        levelLoader.drawText(x, y, subAction == 1 ? 1 : subAction == 2 ? 0 : 2, cellTexts[subAction - 1][scrollTop + drawType - 1], -1);

                        break;
                    case 4:
                        if (checks[scrollTop + drawType - 1] >= 2)
                            drawSprite(addr, x, y);
                }

                break;
            case 4: // next-page marker
                // Shown while entries remain below the stepTimer rows on screen.
                if (scrollTop + stepTimer < columnCount)
                    switch (subAction)
                    {
                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[13] >= 0)
                                drawItem(addr, x, y, commandIds[13], -1);
                            break;
                    }
                break;
            case 5: // previous-page marker
                if (scrollTop > 0)
                    switch (subAction)
                    {

                        case 0:
                            drawPart(addr, x, y);
                            break;
                        default:
                            if (commandIds[12] >= 0)
                                drawItem(addr, x, y, commandIds[12], -1);
                            break;
                    }
                break;
        }

    }

    private void onOptionAction(int drawType, int subAction, int addr, int x, int y)
    {

        switch (drawType)
        {
            case 0:
                // Bit action & 7 of byte action >> 3 in table 90 flags the action, so action 11
                // tests bit 3 of byte 1. The element shows outside phase 0, when the bit is set,
                // or for parts 0 and below while no redraw is pending.
                if (gameState.gamePhase != 0 || (tableData[tableOffsets[90] + (action >> 3)] & 1 << (action & 7)) != 0 || !needsRedraw && subAction <= 0)
                {
                    if (subAction == 2)
                    {
                        if (commandIds[14] >= 0)
                            drawItem(addr, x, y, commandIds[14], -1);
                    } else
                        drawSprite(addr + (subAction == 1 && anchor == -1 && gameState.gamePhase == 1 ? 1 : 0), x, y);
                }
                break;
            case 1:
                // Same test against table 91. Part 1 uses the next sprite only when every one of
                // the listed conditions holds.
                if (gameState.gamePhase != 0 || (tableData[tableOffsets[91] + (action >> 3)] & 1 << (action & 7)) != 0 || !needsRedraw && subAction <= 0)
                {
                    if (subAction == 2)
                    {
                        if (commandIds[15] >= 0)
                            drawItem(addr, x, y, commandIds[15], -1);
                    } else
                        drawSprite(addr + (subAction == 1 && bombCount < 0 && gold < 0 && animDelay == 0 && anchor == -1 && gameState.gamePhase == 1 && attrs[0][50] == 0 ? 1 : 0), x, y);
                }
                break;
        }

    }

    private void onEntryAction(int drawType, int subAction, int addr, int x, int y)
    {
        switch (drawType)
        {
            case 0:
                drawSprite(addr + maxRow, x, y);
                break;
            case 15:
                break;
            default:
                // Rows 1 to maxRow+2 are drawn and element 15 never is. Row n shows table 66 entry
                // n-1 and counts as selected when n-1 equals cooldown, which also gives its text
                // style 2.
                if (drawType > maxRow + 2)
                    return;


                switch (subAction)
                {
                    case 0:
                        if (drawType - 1 == cooldown)
                            drawSprite(addr, x, y);
                        break;
                    case 1:
                        // Only row 3 shifts its part by padding.
                        drawPart(addr + (drawType == 3 ? padding : 0), x, y);
                        break;
                    case 2:
                        levelLoader.drawText(x, y, 0, "" + tableData[tableOffsets[66] + drawType - 1], drawType - 1 == cooldown ? 2 : 1);

                }


                break;
        }
    }

    final void paintFrame()
    {
        // The map view goes to canvas 0 only when code is not -1. Canvas 1 then gets frame 0 as
        // its background.
        if (code != -1)
        {
            canvasIndex = 0;
            drawMapView();
        }
        gameState.stage = 203100;
        canvasIndex = 1;
        canvases[canvasIndex].drawImage(gameState.frames[0], 0, 0, 0);

        // The clip keeps the sprite inside the view area, offset by the same 15 and 10 margin. It
        // is widened again afterwards so later drawing on this canvas is not cut off.
        setClipRect(canvases[canvasIndex], 15 + offsetX3 + offX, 10 + offsetY3 + offY, cellWidthPx, cellHeightPx);


        // The sprite moves by the camera's distance from its base, scaled by extra, less 200 on
        // each axis.
        drawSprite(2042, offX + (cameraX - baseX2) * extra - 200, offY + (cameraY - baseY3) * extra - 200);

        setClipRect(canvases[canvasIndex], 0, 0, 500, 500);
    }

    String[] entries;
    private long startTime;
    private boolean loaded;
    private int maxLevel;
    int stage;
    int phase;
    int cellCount;
    int rowCount;
    private boolean paused;
    private boolean finished;
    int mode;
    /**
     * Two banks of 50 slots, picked by mode.
     */
    private short[] itemIds2 = new short[100];
    private String[] itemNames = new String[100];
    private int bonus;
    private boolean animating;
    boolean soundOn;
    byte cursorKind;
    String statusText;
    /**
     * Status rows are listed in this key order, so key 1 comes last.
     */
    private byte[] keyOrder = new byte[]{0, 2, 3, 4, 1};
    byte code;
    byte cursorY;
    short cursorOffset;
    byte bombCount;
    private boolean changed;
    byte canvasIndex;
    short anchor;
    int slotIndex;
    int coins;
    private int cursorX;
    private short animDelay;
    byte[] commandIds = new byte[16];
    int ticks;
    int cooldown;
    private int columnCount;
    private int maxRow;
    private int cursorBase;
    private int scrollTop;
    private int stepTimer;
    private int experience;
    private int highlight;
    int action;
    private boolean keyPending;
    private boolean needsRedraw;
    // a set bit shows the entry with that id
    private long hiddenMask = 9222809086901354495L;
    boolean dirty;
    private int anchorX3;
    private int anchorY4;
    private int dragDeltaX;
    private int dragDeltaY;
    int actionTarget;
    byte gold;
    private byte padding;
    int offsetX3;
    int offsetY3;
    private int cellWidthPx;
    private int cellHeightPx;
    private int offX;
    private int offY;
    private int baseX2;
    private int baseY3;
    private int cameraX;
    private int cameraY;
    private int extra;
    byte goalFlags;
    private byte subFrame;
    private byte dir;
    boolean muted;
    String label;
    private Image icon;
    private String caption;
    /**
     * Check state and three text columns for up to 50 rows.
     */
    private byte[] checks = new byte[50];
    private String[][] cellTexts = new String[3][50];
    private TextMessage message;
    private RecordStore store;
    GameCanvas gameState;
    LevelLoader levelLoader;
    GameConfig config;
    byte[] tableData;
    short[] tableOffsets;
    private Graphics[] canvases;
    private byte[] cells2;
    private byte[][] attrs;
    private int baseY2;
    private boolean hasMore;
}
