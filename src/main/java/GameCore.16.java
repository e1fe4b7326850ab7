import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas implements Runnable {
	public static final byte[] dataTable;
	public static Actor[] actors;
	public static NetworkLink link;
	public static int cheatProgress;
	public static boolean hintsEnabled;
	public static String infoText;
	public static int credits;
	public static int viewWidth;
	public static int viewHeight;
	public static int listScrollX;
	public static int listScrollY;
	public static Image backgroundImage;
	public static boolean vibrationEnabled;
	public static int menuItemCount;
	public static int selectedItem;
	public static int pressedKey;
	public static int releasedKey;
	public static int frameCounter;
	public static int cameraTileX;
	public static int cameraTileY;
	public static long lastFrameTime;
	public static int matchType;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int tickCount;
	public static boolean paused;
	public static boolean repaintAll;
	public static int[] keyQueue;
	public static int[] scoreTable;
	public static byte[] unlockFlags;
	public static int loadStep;
	public static byte[][] missionParams;
	public static int[][] statTable;
	public static int[][] pathTable;
	public static int[][] spawnTable;
	public static Entity focusEntity;
	public static int scrollX;
	public static int scrollY;
	public static int messageTimer;
	public static boolean scrolling;
	public static int effectTimer;
	public static int startMode;
	public static boolean demoLocked;
	public static boolean[] campaignUnlocked;
	public static boolean[] campaignCompleted;
	public static int[] levelsUnlocked;
	public static final int[] levelCounts;
	public static final int[] levelOffsets;
	public static int lastLevel;
	public static int currentCampaign;
	public static int levelToLoad;
	public static int continueState;
	public static Entity cameraTarget;
	public static int spawnPoint;
	public static boolean restartRequested;
	public static boolean tutorialDone;
	public static boolean ambientSound;
	public static boolean demoMode;
	public static int demoCounter;
	public static int shakeTimer;
	public static int comboCount;
	public static int bonusCount;
	public static int killCount;
	public static int shotCount;
	public static int[] unitStates;
	public static int[] playerTeams;
	public static int selectedPlayer;
	public static long playTime;
	public static boolean namesLoaded;
	public static int[] teamScores;
	public static int[] bestScores;
	public static int totalPoints;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int fadeLevel;
	public static int fadeStep;
	public static boolean transitionActive;
	public static int energy;
	public static int maxEnergy;
	public static int speed;
	public static int maxSpeed;
	public static int altitude;
	public static int heading;
	public static int throttle;
	public static int chosenOption;
	public static String[] playerNames;
	public static int playerCount;
	public static boolean versusMode;
	public static int pendingAction;
	public static boolean returnToSelect;
	public static boolean autoContinue;
	public static int winnerIndex;
	public static boolean searching;
	public static boolean matchStarted;
	public static int linkState;
	public static boolean hosting;
	public static int linkMode;
	public static boolean autoSave;
	public static int[] scriptStarts;
	/** Variables shared between the game and the menu scripts. */
	public static int[] scriptVars;
	public static int[] commandArgs;
	public static int[] optionOffsets;
	public static int[] optionSections;
	public static int[] optionValues;
	public static int[] labelOffsets;
	public static int[] labelSections;
	public static int[] commandBuffer;
	public static int[] currentCommand;
	public static String[] menuTexts;
	public static int[][] playerSlots;
	public static boolean[] timerReset;
	public static int historySize;
	public static int[] history;
	public static int currentScreen;
	public static int argCount;
	public static int scriptBase;
	public static int nextScreen;
	public static int tutorialStep;
	public static int optionCount;
	public static int selectedOption;
	public static boolean confirmed;
	public static boolean repaintNeeded;
	public static int[] stateStack;
	public static int stateStackDepth;
	public static byte[] saveData;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean musicAllowed;
	public static int keysHeld;
	public static int currentState;
	private static RecordStore recordStore;

	/** Executes the script command whose arguments are in commandArgs. */
	private static void executeCommand() {
		switch (commandArgs[0]) {
			case 0:
				return;
			case 1:
				if (commandArgs[1] == -1) {
					if (optionCount > 0) {
						runScript(optionSections[selectedOption], nextCommand(optionOffsets[selectedOption]));
						return;
					}
					break;
				}
				runScript(labelSections[commandArgs[1]], nextCommand(labelOffsets[commandArgs[1]]));
				return;
			case 2:
				nextScreen = commandArgs[1];
				openNextScreen();
				return;
			case 3:
				gotoScreen();
				return;
			case 4:
				showPopup(commandArgs[1]);
				return;
			case 5:
				if (argCount - 1 > 1 && commandArgs[1] > 0) {
					int target = commandArgs[1];
					while (currentScreen != target) {
						closeScreen();
					}
					break;
				}
				closeScreen();
				return;
			case 6:
				scriptVars[commandArgs[1]] = commandArgs[2];
				return;
			case 7:
				resetTimerVariables();
				return;
			case 8:
				addToVariable();
				return;
			case 9:
				selectedOption = commandArgs[1];
				return;
			case 10:
				callFunction(commandArgs[1], scriptBase, commandArgs, 3, argCount - 1);
				break;
			default:
				break;
		}
	}

	private static void addToVariable() {
		scriptVars[commandArgs[1]] += commandArgs[2];
	}

	private static void resetTimerVariables() {
		for (int i = 102; i < 122; i++) {
			scriptVars[i] = -10000000;
			timerReset[i - 102] = true;
		}
	}

	/** Runs the commands of a script section from the given offset to the section's end. */
	private static void runScript(int section, int offset) {
		int end = scriptStarts[section + 1];
		while (offset < end) {
			currentCommand = readCommand(offset);
			offset = nextCommand(offset);
			decodeArguments();
			if ((currentCommand[0] & 0xff) == 16) {
				continue;
			}
			if ((currentCommand[0] & 0xff) != 11) {
				return;
			}
			System.arraycopy(commandBuffer, 1, commandArgs, 0, argCount);
			executeCommand();
			if (confirmed) {
				break;
			}
		}
	}

	private static void gotoScreen() {
		int screen;
		if ((screen = commandArgs[1]) == 97) {
			clearStateStack();
			clearKeys();
		}
		int target = screen;
		changeScreen(screen, 0);
	}

	private static void pushState() {
		stateStack[stateStackDepth] = currentState;
		stateStackDepth++;
		selectedItem = -1;
	}

	private static void popState() {
		stateStackDepth--;
		if (currentState != stateStack[stateStackDepth]) {
			setState(stateStack[stateStackDepth]);
		}
	}

	private static void clearStateStack() {
		stateStackDepth = 0;
		selectedItem = -1;
	}

	/** Stores the value asked for by the command in script variable 66. */
	private static void queryValue() {
		int value = 0;
		if (commandBuffer[1] == 0) {
			value = statTable[commandBuffer[2]][commandBuffer[3] - 10];
		} else if (commandBuffer[1] == 1) {
			value = actors[commandBuffer[2]].getValue(3, 0);
		} else if (commandBuffer[1] == 2) {
			value = actors[commandBuffer[2]].getValue(6, 0);
		} else if (commandBuffer[1] == 3) {
			int index = commandBuffer[2];
			value = unlockFlags[index];
		} else if (commandBuffer[1] == 4) {
			value = statTable[commandBuffer[2]][19];
		} else if (commandBuffer[1] == 5) {
			value = saveData[36 + commandBuffer[2] * 3 + currentCampaign] & 3;
		} else if (commandBuffer[1] == 6) {
			value = saveData[36 + commandBuffer[2] * 3 + currentCampaign] >> 2;
		}
		scriptVars[66] = value;
	}

	private static byte toByte(boolean flag) {
		return (byte) (flag ? 1 : 0);
	}

	private static void setFlagVariable(int index, boolean flag) {
		scriptVars[index] = toByte(flag);
	}

	/** Formats milliseconds as mm:ss. */
	private static String formatTime(long millis) {
		long minutes = millis / 60000L;
		long seconds = millis / 1000L % 60L;
		return new StringBuffer().append("").append(minutes < 10L ? "0" : "").append(minutes).append(":")
				.append(seconds < 10L ? "0" : "").append(seconds).toString();
	}

	/** Copies the game state into the script variables and prepares the texts of the current screen. */
	private static void exportVariables() {
		setFlagVariable(1, soundEnabled);
		setFlagVariable(47, musicEnabled);
		setFlagVariable(15, vibrationEnabled);
		scriptVars[0] = getState();
		scriptVars[27] = -1;
		scriptVars[3] = -2000;
		scriptVars[5] = -1;
		scriptVars[14] = matchType;
		scriptVars[16] = credits;
		scriptVars[17] = levelsUnlocked[currentCampaign];
		scriptVars[26] = startMode;
		scriptVars[49] = playerCount;
		scriptVars[42] = 0;
		scriptVars[51] = toByte(demoMode && demoCounter == 0);
		scriptVars[53] = !isMultiplayer() && versusMode || versusMode && isMultiplayer() && (link.isServer() && winnerIndex == 0 || !link.isServer() && winnerIndex == 1) ? 1 : 0;
		scriptVars[55] = toByte(hasSavedGame());
		scriptVars[56] = -1;
		scriptVars[61] = -1;
		scriptVars[62] = 0;
		scriptVars[63] = 0;
		scriptVars[65] = actors[142] != null ? 1 : 0;
		scriptVars[18] = toByte(demoLocked);
		scriptVars[71] = lastLevel == levelOffsets[3] ? 1 : 0;
		scriptVars[72] = -1;
		scriptVars[73] = -1;
		scriptVars[82] = 0;
		scriptVars[88] = 0;
		scriptVars[87] = 0;
		scriptVars[89] = 15 - (getState() != 6 ? 0 : 1) - 0 - 0 - 0 - 0;
		scriptVars[91] = 0;
		scriptVars[92] = 12 - toByte(false) * 3 - toByte(false) - toByte(false);
		scriptVars[93] = toByte(levelsUnlocked[0] > 1 || levelsUnlocked[1] > 1 || levelsUnlocked[2] > 1);
		scriptVars[94] = playerCount > 0 && (playerSlots[0][2] == 4 || playerSlots[0][2] == 5) ? 100000 : 0;
		scriptVars[95] = playerCount > 1 && (playerSlots[1][2] == 4 || playerSlots[1][2] == 5) ? 50000 : 0;
		scriptVars[83] = toByte(GameData.fullVersion);
		scriptVars[77] = totalPoints;
		scriptVars[78] = toByte(campaignCompleted[0]);
		scriptVars[79] = toByte(campaignCompleted[1]);
		scriptVars[80] = toByte(campaignCompleted[2]);
		scriptVars[81] = saveData[6];
		setFlagVariable(97, autoSave);
		setFlagVariable(100, tutorialDone);
		if (currentScreen >= 147 && currentScreen < 165) {
			String text;
			int param;
			if ((text = new String(getText(295 + (currentScreen - 147) * 3 + 1))).indexOf("@@") > 0
					&& (param = saveData[36 + (currentScreen - 147) * 3 + currentCampaign] >> 2) != 0) {
				text = insertNumber(text, missionParams[currentScreen - 147][param - 1]);
			}
			menuTexts[0] = text;
		}
		if (currentScreen == 66) {
			menuTexts[0] = insertText(new String(getText(132)), new String(getText(122 + currentCampaign)));
			playerSlots[0][0] = 146 + currentCampaign;
		}
		if (currentScreen == 106) {
			scriptVars[85] = campaignUnlocked[1] ? 1 : 0;
			scriptVars[86] = campaignUnlocked[2] ? 1 : 0;
			if (currentCampaign != selectedOption + 0) {
				currentCampaign = selectedOption + 0;
				loadCampaign();
			}
		}
		scriptVars[67] = currentCampaign;
		switch (currentScreen) {
			case 108:
				menuTexts[0] = new StringBuffer().append(new String(getText(177))).append(" ").append(scriptVars[69] - levelOffsets[currentCampaign] + 1)
						.append(" - ").append(new String(getText(179 + scriptVars[69]))).toString();
			case 18:
				if (startMode == 1 && confirmed) {
					// Starting the campaign anew clears its progress
					levelsUnlocked[currentCampaign] = 1;
					campaignCompleted[currentCampaign] = false;
					saveData[9 + currentCampaign] = 0;
					saveData[12 + currentCampaign] = 0;
					saveData[15 + currentCampaign] = 0;
					saveData[18 + currentCampaign] = 0;
					saveData[21 + currentCampaign] = 0;
					saveData[24 + currentCampaign] = 0;
					saveData[27 + currentCampaign] = 0;
					saveData[30 + currentCampaign] = 0;
					saveData[33 + currentCampaign] = 0;
					for (int i = 0; i < 18; i++) {
						saveData[36 + i * 3 + currentCampaign] = 0;
					}
					for (int i = 0; i < levelCounts[currentCampaign]; i++) {
						writeInt(saveData, 247 + (i + levelOffsets[currentCampaign]) * 4, 0);
					}
					if (currentCampaign == 0) {
						unlockFlags[6] = 0;
						unlockFlags[5] = 0;
						unlockFlags[1] = 0;
					} else if (currentCampaign == 1) {
						unlockFlags[0] = 0;
						unlockFlags[7] = 0;
						unlockFlags[4] = 0;
						unlockFlags[8] = 0;
					} else if (currentCampaign == 2) {
						unlockFlags[10] = 0;
						unlockFlags[12] = 0;
						unlockFlags[11] = 0;
						unlockFlags[8] = 0;
					}
					totalPoints = 0;
					saveSettings();
				}
				break;
			case 43:
				{
					int i = 103;
					while (true) {
						if (i > 106) {
							break;
						}
						if (actors[i] != null) {
							scriptVars[90] = i;
							break;
						}
						i++;
					}
					break;
				}
			case 53:
				{
					int firstScore = playerTeams[0] == 1 ? teamScores[0] : teamScores[1];
					int secondScore = playerTeams[1] == 1 ? teamScores[0] : teamScores[1];
					menuTexts[0] = new String(new StringBuffer().append("").append(firstScore).toString());
					menuTexts[1] = new String(new StringBuffer().append("").append(secondScore).toString());
					break;
				}
			case 60:
				scriptVars[6] = energy >> 8;
				scriptVars[50] = getPlayerRank(selectedPlayer);
				break;
			case 63:
			case 64:
				scriptVars[54] = playerTeams[selectedPlayer];
				break;
			case 65:
			case 73:
				if (matchType == 0) {
					menuTexts[0] = new String(getText(versusMode ? 165 : 164));
					break;
				}
				if (winnerIndex < 0) {
					menuTexts[0] = new String(getText(72));
					break;
				}
				menuTexts[0] = new String(getText(79 + playerTeams[winnerIndex]));
				break;
			case 71:
				menuTexts[0] = formatTime(playTime);
				break;
			case 93:
				if (selectedItem < 11 && currentState != 20) {
					scriptVars[4] = 0;
				} else {
					if (selectedItem == 11) {
						tutorialStep = 1;
					}
					scriptVars[4] = 1;
				}
				if (isMultiplayer() && currentState == 20) {
					repaintNeeded = true;
					menuTexts[0] = new String(getText(57));
				}
				break;
			case 106:
				if (currentCampaign == 2 && !campaignUnlocked[2]) {
					menuTexts[0] = new String(getText(134));
					menuTexts[1] = "";
				} else if (currentCampaign == 1 && !campaignUnlocked[1]) {
					menuTexts[0] = new String(getText(133));
					menuTexts[1] = "";
				} else {
					menuTexts[0] = insertText(new String(getText(130)), new String(getText(50 + getDifficulty())));
					menuTexts[1] = insertNumber(new String(getText(129)), totalPoints);
				}
				listScrollX = 0;
				listScrollY = 0;
				break;
			case 167:
			case 168:
				{
					// Level list of all campaigns: names in the first column, best scores or times in the second
					int level = 0;
					int row = 0;
					scriptVars[49] = levelOffsets[2] + levelCounts[2] + 6;
					for (int campaign = 0; campaign < 3; campaign++) {
						menuTexts[row] = "";
						menuTexts[row + scriptVars[49]] = "";
						row++;
						menuTexts[row] = new StringBuffer().append("\0").append(new String(getText(125 + campaign))).append('\u0002')
								.toString();
						menuTexts[row + scriptVars[49]] = "";
						row++;
						for (int i = 0; i < levelCounts[0 + campaign]; i++) {
							menuTexts[row] = new StringBuffer().append(new String(getText(178))).append(i + 1).append(": ")
									.append(new String(getText(179 + level))).toString();
							menuTexts[row + scriptVars[49]] = currentScreen == 168 ? formatTime((long) (readShort(saveData, 199 + level * 2) * 1000)) : formatScore(bestScores[level]);
							level++;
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
		scriptVars[10] = -1;
		setFlagVariable(9, hintsEnabled);
		scriptVars[22] = 0;
		scriptVars[23] = 0;
		if (link != null) {
			if (scriptVars[20] != link.getStatus()) {
				repaintNeeded = true;
			}
			scriptVars[20] = link.getStatus();
			setFlagVariable(21, link.isReady());
			setFlagVariable(46, link.getRemoteDevice() != null);
		}
		setFlagVariable(45, link != null);
		scriptVars[24] = -1;
		scriptVars[43] = 0;
		scriptVars[44] = 0;
		scriptVars[48] = 0;
		scriptVars[68] = -1;
		if (currentScreen == 61) {
			System.arraycopy(playerNames, 0, menuTexts, 0, playerCount);
			namesLoaded = true;
			refreshPlayerList();
		}
		if (currentScreen == 122) {
			System.arraycopy(link.getDeviceNames(), 0, menuTexts, 0, link.getDeviceNames().length);
		}
		if (currentScreen == 123) {
			repaintNeeded = true;
			menuTexts[0] = link.getMessage();
			scriptVars[25] = link.getErrorCode();
		}
		if (currentScreen == 124) {
			menuTexts[0] = new String(getText(link.isConnected() ? 286 : 287));
			if (link.isConnected()) {
				menuTexts[1] = new String(getText(289));
			} else if (link.getErrorCode() == -2) {
				menuTexts[1] = new String(getText(63));
			} else {
				menuTexts[1] = " ";
			}
		}
		if (currentScreen == 126) {
			int searchState = link.getSearchState();
			String text = " ";
			if (searchState == 3) {
				text = new String(getText(61));
			} else if (searchState == 1) {
				text = new String(getText(60));
			}
			menuTexts[0] = text;
		}
	}

	private static void toggleSound() {
		soundEnabled = !soundEnabled;
	}

	private static void toggleMusic() {
		musicEnabled = !musicEnabled;
		if (!musicEnabled) {
			stopSound(1);
		}
	}

	private static void startAtSpawn(int spawn) {
		spawnPoint = spawn;
		Entity target;
		if (focusEntity != null && (target = focusEntity.getTarget()) != null) {
			cameraTarget.posX = target.posX;
			cameraTarget.posY = target.posY;
			int posX;
			cameraTileX = ((posX = cameraTarget.posX) >> 8) / 32;
			int posY;
			cameraTileY = ((posY = cameraTarget.posY) >> 8) / 16;
		}
		setGamePhase(4);
		if (ambientSound) {
			playSound(828);
		}
		transitionActive = false;
	}

	/** Applies the script variables changed by the menu scripts back to the game state. */
	private static void importVariables() {
		if (currentScreen != 106 && currentCampaign != scriptVars[67]) {
			currentCampaign = scriptVars[67];
			loadCampaign();
		}
		if (soundEnabled != (scriptVars[1] == 1)) {
			toggleSound();
		}
		if (musicEnabled != (scriptVars[47] == 1)) {
			toggleMusic();
		}
		if (vibrationEnabled != (scriptVars[15] == 1)) {
			vibrationEnabled = scriptVars[15] == 1;
			if (vibrationEnabled) {
				Display.getDisplay(GloftPZSF.instance).vibrate(200);
			}
			saveSettings();
		}
		if (autoSave != (scriptVars[97] == 1)) {
			autoSave = scriptVars[97] == 1;
			saveSettings();
		}
		if (!confirmed && getState() != scriptVars[0]) {
			if (scriptVars[0] == 90) {
				chosenOption = selectedOption;
			}
			if (scriptVars[0] == 11 && (currentScreen == 12 || currentScreen == 24)) {
				autoContinue = false;
			}
			if (scriptVars[0] != 21 && scriptVars[0] != 22) {
				clearKeys();
			}
			setState(scriptVars[0]);
			if (isMultiplayer() && scriptVars[0] == 11) {
				link.sendMessage((byte) 9, (byte) 1);
				matchStarted = true;
			}
		}
		matchType = scriptVars[14];
		if (credits != scriptVars[16]) {
			credits = scriptVars[16];
			saveSettings();
		}
		repaintNeeded = scriptVars[88] == 1;
		if (scriptVars[87] == 1) {
			actors[142].setAnimation(0);
		}
		if (scriptVars[91] == 1) {
			clearEffects();
		}
		if (scriptVars[82] == 1) {
			credits--;
			if (currentScreen == 22) {
				continueState = 0;
				changeScreen(24, 0);
				return;
			}
		}
		if (scriptVars[2] == 1) {
			setState(-1);
		}
		if (currentScreen == 108 || currentScreen == 20) {
			if (scriptVars[69] < levelOffsets[currentCampaign]) {
				scriptVars[69] = levelOffsets[currentCampaign];
			}
			if (scriptVars[69] >= levelOffsets[currentCampaign] + levelsUnlocked[currentCampaign]) {
				scriptVars[69] = levelOffsets[currentCampaign] + levelsUnlocked[currentCampaign] - 1;
			}
		}
		if (scriptVars[62] == 1) {
			saveProgress();
		}
		if (scriptVars[63] == 1) {
			loadProgress();
		}
		startMode = scriptVars[26];
		if (scriptVars[19] == 1) {
			prepareLevel(true);
			changeScreen(8, 0);
		}
		if (scriptVars[44] == 1 && musicAllowed) {
			playMusic(getMusicTrack());
		}
		if (scriptVars[27] >= 0) {
			if (scriptVars[44] == 1) {
				try {
					Thread.sleep(100L);
				} catch (Exception ignored) {}
			}
			playMusic(scriptVars[27]);
		}
		if (scriptVars[3] != -2000) {
			// -1999: last level, -2001: level chosen in the list, -2002: bonus level, negative: level of the selected option
			levelToLoad = scriptVars[3] != -1999 ? scriptVars[3] : lastLevel;
			if (levelToLoad == -2001) {
				levelToLoad = scriptVars[69];
			}
			if (levelToLoad == -2002) {
				levelToLoad = levelOffsets[3];
				autoContinue = false;
				if (currentScreen == 17) {
					currentCampaign = 0;
					startMode = 2;
					autoContinue = true;
				}
				returnToSelect = currentScreen == 19;
			}
			if (levelToLoad < 0) {
				levelToLoad = optionValues[selectedOption] - 367;
				if (currentScreen == 123) {
					levelToLoad = optionValues[history[historySize - 4 + 1]] - 367;
				}
			}
			if (startMode == 1) {
				scriptVars[26] = 0;
				startMode = 0;
			}
			if (currentScreen != 123) {
				setState(16);
			}
		}
		if (confirmed) {
			if (scriptVars[72] != -1) {
				unlockFlags[scriptVars[72]] |= 3;
			}
			if (scriptVars[73] != -1) {
				saveData[36 + scriptVars[73] * 3 + currentCampaign] |= 3;
			}
		}
		if (scriptVars[7] != -1) {
			clearKeys();
			startMatch(scriptVars[7] == 1, selectedPlayer);
		}
		if (scriptVars[10] >= 0) {
			unitStates[scriptVars[10]] = 6;
		}
		hintsEnabled = scriptVars[9] == 1;
		if (scriptVars[5] >= 0) {
			startAtSpawn(optionValues[selectedOption] - 528);
		}
		if (scriptVars[43] == 1) {
			if (link.isConnected()) {
				link.sendMessage((byte) 9, (byte) 1);
				try {
					Thread.sleep(500L);
				} catch (Exception ignored) {}
			}
			link.close();
			searching = false;
		}
		if (scriptVars[22] == 1) {
			link.startServer();
		}
		if (scriptVars[23] == 1) {
			link.startClient();
			hosting = false;
			linkState = 2;
		}
		if (scriptVars[24] > -1) {
			linkMode = scriptVars[24];
		}
		if (scriptVars[44] == 1 && isMultiplayer()) {
			if (!matchStarted) {
				link.sendMessage((byte) 4, (byte) 0);
			} else {
				link.sendEvent(3, false);
			}
		}
		if (scriptVars[48] == 1) {
			if (link.isBusy()) {
				showPopup(54);
			} else {
				link.connect();
			}
		}
		if (scriptVars[42] == 1) {
			restartLevel();
		}
		pendingAction = scriptVars[56];
		if (scriptVars[61] >= 0) {
			if (isMultiplayer()) {
				link.sendMessage((byte) 4, (byte) 0);
			}
			if (scriptVars[61] > 0) {
				scrollY = 0;
				scrollX = 0;
				scrolling = false;
				restartRequested = true;
			}
			closeScreen();
		}
	}

	/** Follows the key sequence of the cheat code and unlocks everything once it is complete. */
	private static void checkCheatCode() {
		if (cheatProgress < 5) {
			if (keysHeld != 0) {
				// Each byte of the constant is the key bit expected at that step
				if ((keysHeld & 1 << (int) (77326780163L >> (5 - cheatProgress - 1 << 3) & 0xffL)) != 0) {
					cheatProgress++;
					return;
				}
				cheatProgress = 0;
				return;
			}
		} else {
			for (int campaign = 0; campaign < 5; campaign++) {
				campaignUnlocked[campaign] = true;
				campaignCompleted[campaign] = true;
				levelsUnlocked[campaign] = levelCounts[campaign];
				demoLocked = false;
				if (campaign <= 2) {
					for (int level = 0; level < levelCounts[campaign]; level++) {
						if (bestScores[level + levelOffsets[campaign]] == 0) {
							bestScores[level + levelOffsets[campaign]] = 198765;
						}
						writeInt(saveData, 247 + (level + levelOffsets[campaign]) * 4, 198765);
					}
				}
			}
			loadCampaign();
			for (int i = 0; i < 13; i++) {
				unlockItem(i);
			}
			currentCampaign = 0;
			while (currentCampaign <= 2) {
				setPowerUp(15, true);
				setPowerUp(16, true);
				setPowerUp(10, true);
				setPowerUp(12, true);
				setPowerUp(13, true);
				setPowerUp(14, true);
				setPowerUp(17, true);
				setPowerUp(11, true);
				setItemCount(0, 100);
				setItemCount(1, 16);
				setItemCount(2, 6);
				setItemCount(3, 4);
				setItemCount(4, 8);
				setItemCount(5, 5);
				setItemCount(6, 3);
				setItemCount(7, 5);
				setItemCount(8, 3);
				setItemCount(9, 3);
				currentCampaign++;
			}
			currentCampaign = 0;
			saveData[6] = 1;
			saveSettings();
			cheatProgress = 0;
		}
	}
}
