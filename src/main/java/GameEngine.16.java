import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[][] gridTable;
    private static int dirtyFlags;
    static ImageSet[] sprites;
    private static ImageSet mainImageSet;
    private static BluetoothLink btLink;
    private static String namePlaceholder;
    static String placeholderText;
    static int gameOption;
    private static int spareCounter;
    private static int spareIndex;
    private static int blinkTimer;
    private static int moveStep;
    private static Graphics bufferGraphics;
    private static int spareValue;
    private static boolean thirdToggle;
    private static int frameCounter;
    private static int inputCounter;
    static int playMode;
    private static boolean stateFlag;
    private static long lastTime;
    private static TextLabel currentLabel;
    static int stepCount;
    private static byte[] saveBuffer;
    private static int[] queue;
    static boolean redrawFlag;
    static int offsetValue;
    private static byte[] unlockFlags;
    private static byte[][] levelItemIds;
    private static byte[] dataBuffer;
    private static int gameType;
    private static boolean featureFlag;
    private static boolean[] teamUnlocked;
    private static boolean[] campaignComplete;
    private static int[] teamProgress;
    private static int[] teamMissionCount;
    private static int[] teamFirstMission;
    private static int currentMission;
    static int selectedTeam;
    private static boolean resumeFlag;
    private static boolean fifthToggle;
    private static boolean challengeMode;
    private static int challengeState;
    public static int[] playerSlots;
    public static int localPlayer;
    private static long elapsedTime;
    private static boolean namesLoaded;
    private static int[] matchScores;
    private static int[] bestScores;
    private static int teamScore;
    private static int progressValue;
    private static String[] playerNames;
    private static int playerCount;
    private static boolean hostMode;
    private static int remoteSlot;
    private static boolean fourthToggle;
    private static int[] scriptOffsets;
    private static int[] scriptVars;
    private static int[] commandArgs;
    private static int[] entryItems;
    private static int[] entryScriptPos;
    private static int[] entryScriptIds;
    private static int[] actionScriptPos;
    private static int[] actionScriptIds;
    private static int[] opParams;
    private static int[] currentOp;
    private static String[] dynamicStrings;
    private static int[][] playerSetup;
    private static TextLabel[] labels;
    private static int[] labelKeys;
    private static boolean[] varDirty;
    private static boolean[] itemDirty;
    private static boolean selectionChanged;
    static int currentScreen;
    private static int opParamCount;
    private static int labelKey;
    private static int scriptContext;
    private static int textOutline;
    private static int textColor;
    private static int textAlign;
    private static ImageSet textFont;
    private static int textX;
    private static int lineSpacing;
    private static int selectionStep;
    private static int exitRequest;
    private static int selectionTimer;
    private static int entryCount;
    private static int selectedEntry;
    private static boolean scriptStopped;
    private static int textY;
    static boolean needsRedraw;
    private static int[] stateStack;
    private static int stateStackDepth;
    private static byte pendingByte;
    static short[] shortTable;
    static byte[] saveData;
    private static boolean firstToggle;
    private static boolean secondToggle;
    private static Graphics graphics = null;
    static int gameState;
    private static MIDlet midlet;

    // Draws a block of text lines, either paged (mode 0) or scrolling (mode 1).
    private static void drawTextBox() {
        int firstLine = opParams[1];
        int endLine = opParams[2];
        int boxX = opParams[3];
        int boxY = opParams[4];
        int boxWidth = opParams[5];
        int boxHeight = opParams[6];
        int mode = opParams[7];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(boxX, boxY, boxWidth + 1, boxHeight + 1);
        if (mode == 0) {
            int lineHeight = lineSpacing > textFont.getHeight() ? lineSpacing : textFont.getHeight();
            int pageCount = scriptVars[60];
            if (scriptVars[59] < 0) {
                scriptVars[59] = pageCount - 1;
            } else if (scriptVars[59] >= pageCount) {
                scriptVars[59] = 0;
            }
            int linesPerPage = boxHeight / lineHeight;
            int pageStart = 0;
            int page = 1;
            // pages break at the last empty line before the page end
            for (int line = 0 + (linesPerPage - 1); firstLine + line < endLine - 1; line += linesPerPage - 1) {
                int prevLine = line - linesPerPage + 1;
                for (; line > prevLine && getText(firstLine + line).length > 1; line--) {}
                if (page == scriptVars[59]) {
                    pageStart = line + (prevLine == line ? linesPerPage - 1 : 1);
                }
                if (prevLine == line) {
                    line = prevLine + linesPerPage - 1;
                } else {
                    line++;
                }
                page++;
            }
            int lineCount;
            int maxLines = lineCount = endLine - (firstLine + pageStart) < linesPerPage ? endLine - (firstLine + pageStart) : linesPerPage;
            for (; lineCount > 0 && getText(firstLine + pageStart + lineCount - 1).length > 1; lineCount--) {}
            if (lineCount == 0) {
                lineCount = maxLines;
            } else {
                lineCount--;
            }
            scriptVars[60] = page;
            textY = boxY + (boxHeight - lineHeight * lineCount) / 2;
            for (int i = pageStart; i < lineCount + pageStart; i++) {
                String s = new String(getText(firstLine + i));
                if (firstLine + i == 463 && s.indexOf(namePlaceholder) > -1) {
                    s = new StringBuffer().append(s.substring(0, s.indexOf(namePlaceholder))).append(placeholderText).toString();
                }
                textFont.drawString(s, textX, textY + (i - pageStart) * lineHeight, textAlign, textColor, textOutline);
            }
        } else if (mode == 1) {
            int minSpeed = opParams[8];
            int maxSpeed = opParams[9];
            int speed;
            if ((speed = scriptVars[58]) < minSpeed) {
                speed = minSpeed;
            }
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            scriptVars[58] = speed;
            textY = scriptVars[57];
            int lineHeight = lineSpacing > textFont.getHeight() ? lineSpacing : textFont.getHeight();
            int visibleLines = (boxY + boxHeight - textY) / lineHeight + 1;
            int maxVisibleLines = boxHeight / lineHeight + 1;
            // text scrolled fully out of the box: move on
            if (textY + lineHeight * (endLine - firstLine) < boxY && speed > 0 || textY > boxY + boxHeight && speed < 0) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                nextScreen();
                return;
            }
            if (speed <= 0 && visibleLines <= 1) {
                scriptVars[58] = opParams[10];
            } else {
                textY -= speed;
            }
            int skippedLines = 0;
            if (visibleLines > maxVisibleLines) {
                skippedLines = visibleLines - maxVisibleLines;
                visibleLines = maxVisibleLines;
            }
            for (int i = skippedLines; i < visibleLines + skippedLines && firstLine + i < endLine; i++) {
                String s = new String(getText(firstLine + i));
                if (firstLine + i == 463 && s.indexOf(namePlaceholder) > -1) {
                    s = new StringBuffer().append(s.substring(0, s.indexOf(namePlaceholder))).append(placeholderText).toString();
                }
                textFont.drawString(s, textX, scriptVars[57] + i * (lineSpacing > textFont.getHeight() ? lineSpacing : textFont.getHeight()), textAlign, textColor, textOutline);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Negative ids refer to runtime strings, others to the text resource.
    private static byte[] getText(int id) {
        if (id < 0) {
            return dynamicStrings[id + 10000].getBytes();
        }
        return loadText(id);
    }

    private static void setLabel(int style, int textId, int x, int y) {
        int key = labelKey;
        int i = 0;
        int slot;
        while (true) {
            if (i >= 20) {
                labelKeys[0] = key;
                slot = 0;
                break;
            }
            if (labelKeys[i] == key) {
                slot = i;
                break;
            }
            if (labelKeys[i] == -1) {
                labelKeys[i] = key;
                slot = i;
                break;
            }
            i++;
        }
        int index = slot;
        if (labels[index] == null) {
            labels[index] = new TextLabel(0, null, style, 0, 0, 3000);
        }
        labels[index].setTextId(textId);
        labels[index].setPosition(x, y);
    }

    private static void runCommand() {
        switch (commandArgs[0]) {
            case 0:
                return;
            case 1:
                if (commandArgs[1] == -1) {
                    if (entryCount > 0) {
                        runScript(entryScriptIds[selectedEntry], nextOpPos(entryScriptPos[selectedEntry]));
                        return;
                    }
                    break;
                }
                runScript(actionScriptIds[commandArgs[1]], nextOpPos(actionScriptPos[commandArgs[1]]));
                return;
            case 2:
                selectionStep = commandArgs[1];
                if (entryCount != 0 && entryItems[selectedEntry] >= 0) {
                    scriptVars[68] = entryItems[selectedEntry];
                    itemDirty[entryItems[selectedEntry]] = true;
                    if ((selectedEntry += selectionStep) < 0) {
                        selectedEntry = entryCount - 1;
                    }
                    if (selectedEntry >= entryCount) {
                        selectedEntry = 0;
                    }
                    itemDirty[entryItems[selectedEntry]] = true;
                    selectionTimer = -10000000;
                    dirtyFlags |= 0x2000;
                    selectionChanged = true;
                    return;
                }
                return;
            case 3:
                {
                    int action;
                    if ((action = commandArgs[1]) == 94) {
                        stateStackDepth = 0;
                        inputCounter = -1;
                        resetGame();
                    }
                    startAction(action, 0);
                    return;
                }
            case 4:
                callEvent(commandArgs[1]);
                return;
            case 5:
                if (opParamCount - 1 > 1 && commandArgs[1] > 0) {
                    int targetScreen = commandArgs[1];
                    while (currentScreen != targetScreen) {
                        nextScreen();
                    }
                    break;
                }
                nextScreen();
                return;
            case 6:
                scriptVars[commandArgs[1]] = commandArgs[2];
                return;
            case 7:
                for (int i = 102; i < 122; i++) {
                    scriptVars[i] = -10000000;
                    varDirty[i - 102] = true;
                }
                return;
            case 8:
                scriptVars[commandArgs[1]] += commandArgs[2];
                return;
            case 9:
                selectedEntry = commandArgs[1];
                return;
            case 10:
                callScript(commandArgs[1], scriptContext, commandArgs, 3, opParamCount - 1);
                break;
            default:
                break;
        }
    }

    private static void runScript(int script, int pos) {
        int end = scriptOffsets[script + 1];
        while (pos < end) {
            currentOp = readOp(pos);
            pos = nextOpPos(pos);
            prepareOp();
            if ((currentOp[0] & 0xff) == 16) {
                continue;
            }
            if ((currentOp[0] & 0xff) != 11) {
                break;
            }
            System.arraycopy(opParams, 1, commandArgs, 0, opParamCount);
            runCommand();
            if (scriptStopped) {
                break;
            }
        }
    }

    private static void pushState() {
        stateStack[stateStackDepth] = gameState;
        stateStackDepth++;
        inputCounter = -1;
    }

    private static void popState() {
        stateStackDepth--;
        if (gameState != stateStack[stateStackDepth]) {
            setGameState(stateStack[stateStackDepth]);
        }
    }

    private static byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    private static void setVarFlag(int index, boolean value) {
        scriptVars[index] = toByte(value);
    }

    // Formats milliseconds as mm:ss.
    private static String formatTime(long millis) {
        long minutes = millis / 60000L;
        long seconds = millis / 1000L % 60L;
        return new StringBuffer().append("").append(minutes < 10L ? "0" : "").append(minutes).append(":")
                .append(seconds < 10L ? "0" : "").append(seconds).toString();
    }

    private static void initScreenVars() {
        setVarFlag(1, firstToggle);
        setVarFlag(47, secondToggle);
        setVarFlag(15, thirdToggle);
        scriptVars[0] = gameState;
        scriptVars[27] = -1;
        scriptVars[3] = -2000;
        scriptVars[5] = -1;
        scriptVars[14] = playMode;
        scriptVars[16] = gameOption;
        scriptVars[17] = teamProgress[selectedTeam];
        scriptVars[26] = gameType;
        scriptVars[49] = playerCount;
        scriptVars[42] = 0;
        scriptVars[51] = toByte(challengeMode && challengeState == 0);
        int hostFlag;
        if (isConnected() || !hostMode) {
            if (hostMode && isConnected()) {
                if (btLink.isServer && remoteSlot == 0 || !btLink.isServer && remoteSlot == 1) {
                    hostFlag = 1;
                } else {
                    hostFlag = 0;
                }
            } else {
                hostFlag = 0;
            }
        } else {
            hostFlag = 1;
        }
        scriptVars[53] = hostFlag;
        scriptVars[55] = toByte(isFeatureAvailable());
        scriptVars[56] = -1;
        scriptVars[61] = -1;
        scriptVars[62] = 0;
        scriptVars[63] = 0;
        scriptVars[65] = sprites[142] != null ? 1 : 0;
        scriptVars[18] = toByte(featureFlag);
        scriptVars[71] = currentMission == teamFirstMission[3] ? 1 : 0;
        scriptVars[72] = -1;
        scriptVars[73] = -1;
        scriptVars[82] = 0;
        scriptVars[88] = 0;
        scriptVars[87] = 0;
        scriptVars[89] = 15 - (gameState == 6 ? 1 : 0) - 1 - 1;
        scriptVars[91] = 0;
        scriptVars[92] = 12 - toByte(false) * 3 - toByte(false) - toByte(false);
        scriptVars[93] = toByte(teamProgress[0] > 1 || teamProgress[1] > 1 || teamProgress[2] > 1);
        scriptVars[94] = playerCount > 0 && (playerSetup[0][2] == 4 || playerSetup[0][2] == 5) ? 100000 : 0;
        scriptVars[95] = playerCount > 1 && (playerSetup[1][2] == 4 || playerSetup[1][2] == 5) ? 50000 : 0;
        scriptVars[83] = toByte(Settings.optionEnabled);
        scriptVars[77] = teamScore;
        scriptVars[78] = toByte(campaignComplete[0]);
        scriptVars[79] = toByte(campaignComplete[1]);
        scriptVars[80] = toByte(campaignComplete[2]);
        scriptVars[81] = saveData[6];
        setVarFlag(97, fourthToggle);
        setVarFlag(100, fifthToggle);
        if (currentScreen >= 144 && currentScreen < 162) {
            String text;
            int itemId;
            if ((text = new String(loadText(296 + (currentScreen - 144) * 3 + 1))).indexOf("@@") > 0
                    && (itemId = saveData[36 + (currentScreen - 144) * 3 + selectedTeam] >> 2) != 0) {
                text = insertNumber(text, levelItemIds[currentScreen - 144][itemId - 1]);
            }
            dynamicStrings[0] = text;
        }
        if (currentScreen == 63) {
            dynamicStrings[0] = insertText(new String(loadText(133)), new String(loadText(123 + selectedTeam)));
            playerSetup[0][0] = 146 + selectedTeam;
        }
        if (currentScreen == 103) {
            scriptVars[85] = teamUnlocked[1] ? 1 : 0;
            scriptVars[86] = teamUnlocked[2] ? 1 : 0;
            if (selectedTeam != selectedEntry) {
                selectedTeam = selectedEntry;
                loadTeamData();
            }
        }
        scriptVars[67] = selectedTeam;
        switch (currentScreen) {
            case 105:
                dynamicStrings[0] = new StringBuffer().append(new String(loadText(178))).append(" ").append(scriptVars[69] - teamFirstMission[selectedTeam] + 1)
                        .append(" - ").append(new String(loadText(180 + scriptVars[69]))).toString();
                // falls through
            case 23:
                if (gameType == 1 && scriptStopped) {
                    // restart the selected team's campaign
                    teamProgress[selectedTeam] = 1;
                    campaignComplete[selectedTeam] = false;
                    saveData[9 + selectedTeam] = 0;
                    saveData[12 + selectedTeam] = 0;
                    saveData[15 + selectedTeam] = 0;
                    saveData[18 + selectedTeam] = 0;
                    saveData[21 + selectedTeam] = 0;
                    saveData[24 + selectedTeam] = 0;
                    saveData[27 + selectedTeam] = 0;
                    saveData[30 + selectedTeam] = 0;
                    saveData[33 + selectedTeam] = 0;
                    for (int i = 0; i < 18; i++) {
                        saveData[36 + i * 3 + selectedTeam] = 0;
                    }
                    for (int i = 0; i < teamMissionCount[selectedTeam]; i++) {
                        writeInt(saveData, 247 + (i + teamFirstMission[selectedTeam] << 2), 0);
                    }
                    if (selectedTeam == 0) {
                        unlockFlags[6] = 0;
                        unlockFlags[5] = 0;
                        unlockFlags[1] = 0;
                    } else if (selectedTeam == 1) {
                        unlockFlags[0] = 0;
                        unlockFlags[7] = 0;
                        unlockFlags[4] = 0;
                        unlockFlags[8] = 0;
                    } else if (selectedTeam == 2) {
                        unlockFlags[10] = 0;
                        unlockFlags[12] = 0;
                        unlockFlags[11] = 0;
                        unlockFlags[8] = 0;
                    }
                    teamScore = 0;
                    saveProgress();
                }
                break;
            case 42:
                {
                    int spriteId = 103;
                    while (true) {
                        if (spriteId > 106) {
                            break;
                        }
                        if (sprites[spriteId] != null) {
                            scriptVars[90] = spriteId;
                            break;
                        }
                        spriteId++;
                    }
                    break;
                }
            case 50:
                {
                    int firstScore = playerSlots[0] == 1 ? matchScores[0] : matchScores[1];
                    int secondScore = playerSlots[1] == 1 ? matchScores[0] : matchScores[1];
                    dynamicStrings[0] = new String(new StringBuffer().append("").append(firstScore).toString());
                    dynamicStrings[1] = new String(new StringBuffer().append("").append(secondScore).toString());
                    break;
                }
            case 57:
                scriptVars[6] = progressValue >> 8;
                scriptVars[50] = getPlayerStat(localPlayer);
                break;
            case 60:
            case 61:
                scriptVars[54] = playerSlots[localPlayer];
                break;
            case 62:
            case 70:
                if (playMode == 0) {
                    dynamicStrings[0] = new String(loadText(hostMode ? 166 : 165));
                    break;
                }
                if (remoteSlot < 0) {
                    dynamicStrings[0] = new String(loadText(72));
                    break;
                }
                dynamicStrings[0] = new String(loadText(79 + playerSlots[remoteSlot]));
                break;
            case 68:
                dynamicStrings[0] = formatTime(elapsedTime);
                break;
            case 90:
                if (inputCounter < 11 && gameState != 20) {
                    scriptVars[4] = 0;
                } else {
                    if (inputCounter == 11) {
                        exitRequest = 1;
                    }
                    scriptVars[4] = 1;
                }
                if (isConnected() && gameState == 20) {
                    needsRedraw = true;
                    dynamicStrings[0] = new String(loadText(57));
                }
                break;
            case 103:
                if (selectedTeam == 2 && !teamUnlocked[2]) {
                    dynamicStrings[0] = new String(loadText(135));
                    dynamicStrings[1] = "";
                } else if (selectedTeam == 1 && !teamUnlocked[1]) {
                    dynamicStrings[0] = new String(loadText(134));
                    dynamicStrings[1] = "";
                } else {
                    dynamicStrings[0] = insertText(new String(loadText(131)), new String(loadText(50 + getRankIndex())));
                    dynamicStrings[1] = insertNumber(new String(loadText(130)), teamScore);
                }
                blinkTimer = 0;
                moveStep = 0;
                break;
            case 164:
            case 165:
                {
                    // mission table: names in the first column, times or scores in the second
                    int mission = 0;
                    int row = 0;
                    scriptVars[49] = teamFirstMission[2] + teamMissionCount[2] + 6;
                    for (int team = 0; team < 3; team++) {
                        dynamicStrings[row] = "";
                        dynamicStrings[row + scriptVars[49]] = "";
                        row++;
                        dynamicStrings[row] = new StringBuffer().append("\0").append(new String(loadText(126 + team))).append('\u0002')
                                .toString();
                        dynamicStrings[row + scriptVars[49]] = "";
                        row++;
                        for (int m = 0; m < teamMissionCount[0 + team]; m++) {
                            dynamicStrings[row] = new StringBuffer().append(new String(loadText(179))).append(m + 1).append(": ")
                                    .append(new String(loadText(180 + mission))).toString();
                            dynamicStrings[row + scriptVars[49]] = currentScreen == 165 ? formatTime((long) (readShort(saveData, 199 + (mission << 1)) * 1000))
                                    : formatScore(bestScores[mission]);
                            mission++;
                            row++;
                        }
                    }
                    break;
                }
            default:
                scriptVars[6] = 0;
                break;
        }
        scriptVars[19] = 0;
        scriptVars[7] = -1;
        scriptVars[22] = 0;
        scriptVars[23] = 0;
        if (btLink != null) {
            int prevStatus = scriptVars[20];
            if (prevStatus != btLink.status) {
                needsRedraw = true;
            }
            scriptVars[20] = btLink.status;
            setVarFlag(21, btLink.connected);
            setVarFlag(46, btLink.connection != null);
        }
        setVarFlag(45, btLink != null);
        scriptVars[24] = -1;
        scriptVars[43] = 0;
        scriptVars[44] = 0;
        scriptVars[48] = 0;
        scriptVars[68] = -1;
        if (currentScreen == 58) {
            System.arraycopy(playerNames, 0, dynamicStrings, 0, playerCount);
            namesLoaded = true;
            updatePlayerList();
        }
        if (currentScreen == 119) {
            System.arraycopy(btLink.deviceNames, 0, dynamicStrings, 0, btLink.deviceNames.length);
        }
        if (currentScreen == 120) {
            needsRedraw = true;
            dynamicStrings[0] = btLink.device.getFriendlyName().toUpperCase();
            scriptVars[25] = btLink.errorCode;
        }
        if (currentScreen == 121) {
            dynamicStrings[0] = new String(loadText(btLink.isHost() ? 287 : 288));
            if (btLink.isHost()) {
                dynamicStrings[1] = new String(loadText(290));
            } else {
                if (btLink.errorCode == -2) {
                    dynamicStrings[1] = new String(loadText(63));
                } else {
                    dynamicStrings[1] = " ";
                }
            }
        }
        if (currentScreen == 123) {
            int linkState = btLink.linkState;
            String text = " ";
            if (linkState == 3) {
                text = new String(loadText(61));
            } else if (linkState == 1) {
                text = new String(loadText(60));
            }
            dynamicStrings[0] = text;
        }
    }

    // Draws the selected team's mission map with the marker moving to the current mission.
    private static void drawTeamMap() {
        int first = teamFirstMission[selectedTeam];
        int end = teamFirstMission[selectedTeam] + teamProgress[selectedTeam];
        int current = scriptVars[69];
        int palette = selectedTeam == 0 ? 1 : 2;
        int activePalette = selectedTeam == 0 ? 3 : 4;
        int markerIndex;
        int markerBase = markerIndex = 0 + current - teamFirstMission[0];
        int unusedOffset = 0;
        int prevIndex = markerBase - (current > first && !campaignComplete[selectedTeam] ? 1 : 0);
        int targetX = 120 + sprites[133].getFrameX(markerIndex);
        int targetY = 160 + sprites[133].getFrameY(markerIndex);
        int startX = 120 + sprites[133].getFrameX(prevIndex);
        int startY = 160 + sprites[133].getFrameY(prevIndex);
        int markerX;
        int markerY;
        if (moveStep <= 6 && prevIndex != markerIndex) {
            int stepX = (targetX - startX) / 6;
            int stepY = (targetY - startY) / 6;
            markerX = startX + stepX * moveStep;
            markerY = startY + stepY * moveStep;
            moveStep++;
        } else {
            markerX = targetX;
            markerY = targetY;
        }
        sprites[132].setPalette(0);
        for (int m = first; m < end; m++) {
            if (m != current) {
                sprites[132].setPalette(palette);
                if (m < end - 1 || campaignComplete[selectedTeam] || (frameCounter & 2) == 0 || blinkTimer > 12 || currentScreen == 106) {
                    drawFrame(132, 9 + m - teamFirstMission[0], 120, 160, 0);
                }
            }
        }
        sprites[132].setPalette(activePalette);
        if (current < end - 1 || campaignComplete[selectedTeam] || (frameCounter & 2) == 0 || blinkTimer > 12 || currentScreen == 106) {
            drawFrame(132, 9 + current - teamFirstMission[0], 120, 160, 0);
        }
        for (; first < end; first++) {
            if (current != first && (first < end - 1 || campaignComplete[selectedTeam])) {
                drawFrame(133, 24 + first - teamFirstMission[0], 120, 160, 0);
            }
        }
        drawFrame(133, 49, markerX, markerY, 0);
        blinkTimer++;
    }
}
