import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
    SaveStore saveStore;
    final int screenWidth;
    final int screenHeight;
    final int frameDelay;
    final int topMargin;
    final int bottomMargin;
    final int lineHeight;
    final int columnWidth;
    final int rowHeight;
    final int centerX;
    final int iconWidth;
    final int iconSpacing;
    final int centerY;
    static final int RIGHT_KEY = -4;
    private int tickCounter;
    private int screenState;
    private int bubbleFrame;
    private int scene;
    //lastFrame记录上一次的选择
    private int lastFrame;
    private int cursorRow;
    private int menuMode;
    private int stage;
    private int scrollOffset;
    private int selectedItem;
    private int itemCount;
    private int delayFrames;
    private int dayCounter;
    private int affection;
    private int comboCount;
    private int coins;
    private int chapter;
    private int currentArea;
    private int state;
    private int collected;
    private int stepCount;
    private int randomX;
    private int randomY;
    private int timerCount;
    private int animIndex;
    private int scoreValue;
    private int idleTicks;
    private int countdown;
    private int previousScreen;
    private int previousMenuMode;
    private int failReason;
    private int firstRunFlag;
    private boolean loadedSave;
    private boolean loaded;
    private boolean paused;
    private boolean demoMode;
    private boolean autoAdvance;
    //active表示二级菜单抬起
    private boolean active;
    private boolean fadeOut;
    private boolean hasBackground;
    private boolean inEvent;
    private boolean minigameFlag;
    private boolean confirmPending;
    private String feedbackText;
    private String characterName;
    private String statusText;
    private int[] indexTable;
    private int[][] grid;
    private byte[][] flags;
    private byte[][] branches;
    private byte caseIndex;
    private byte[] dataBlock;
    private byte[] clearedFlags;
    private byte[] itemCounts;
    private byte[] cardTypes;
    private byte[] cardFlags;
    private byte[] areaUnlocked;
    private boolean musicEnabled;
    private Image[] globalImages;
    private Image[] uiImages;
    private Image[] buttonImages;
    private Image[] countImages;
    private Image[] backImages;
    private Image[] bubbleImages;
    private Image[] digitImages;
    private Image[] frameImages2;
    private Image backgroundImage;
    private Image overlayImage;

    /**
     * Runs a 10-frame cycle and picks a new spot on frame 0. Frames 4 to 9 use images 2,2,3,3,4,4
     * and drift 20 px left and 15 px down per frame, so frame 9 draws at x-100, y+75.
     */
    private void drawBubbleAnim(Graphics g) {
        bubbleFrame = (bubbleFrame + 1) % 10;
        if (bubbleFrame == 0) {
            randomX = randomInt(240);
            randomY = randomInt(220);
        }
        if (bubbleImages == null) loadSprites(0, 4);
        if (bubbleFrame > 3) {
            g.drawImage(bubbleImages[(bubbleFrame - 4) / 2 + 2],
                randomX - (bubbleFrame - 4) * 20,
                randomY + (bubbleFrame - 4) * 15, 20);
        }
    }

    private void drawHeader(Graphics g) {
        drawTopBar(g);
        String[] titles = {"宾馆", "商店", "游泳池", "树林", "瞭望台", "海滩"};
        if (!loaded) {
            // dayCounter must be 1 to 8 to index the eight day characters.
            drawOutlinedText("第" + "一二三四五六七八".charAt(dayCounter - 1) + "天", 30, 13 - iconSpacing / 2, g);
            if (!inEvent) {
                // On the map (currentArea 0) the cursor area is named. Otherwise currentArea-1 is
                // used, since handleAction sets currentArea = scene+1.
                int idx = (currentArea == 0) ? scene : currentArea - 1;
                drawOutlinedText(titles[idx], 210, 13 - iconSpacing / 2, g);
            }
        } else {
            drawOutlinedText("事件回放", 35, 13 - iconSpacing / 2, g);
        }
    }

    private void drawTopBar(Graphics g) {
        g.drawImage(uiImages[7], 0 , 0 , 0);
    }

    private void drawProgressIcons(Graphics g) {
        int[][][] iconCoords = {{{102,85},{102,86},{0,0},{103,86}},
            {{106,89},{103,88},{105,88},{108,95}},
            {{120,91},{121,84},{120,82},{120,85}}};
        // Negative entries draw nothing. Values 10 and up drop the chapter overlay and use
        // value-10 as the count. A count of 0 draws no count image.
        if (indexTable[selectedItem] >= 0) {
            g.drawImage(buttonImages[chapter], 120, 232, 33);
            int idx;
            if (indexTable[selectedItem] < 10) {
                switch (chapter) {
                    case 1: g.drawImage(buttonImages[3], 110, 232, 33); break;
                    case 2: g.drawImage(buttonImages[4], 132, 228, 33); break;
                    default: break;
                }
                idx = indexTable[selectedItem];
            } else {
                idx = indexTable[selectedItem] - 10;
            }
            if (idx > 0) {
                g.drawImage(countImages[idx - 1], iconCoords[chapter][idx - 1][0], iconCoords[chapter][idx - 1][1], 0x14);
            }
        }
        drawTypewriterText(g);
    }

    /**
     * Draws one image per decimal digit, 8 px apart. The value must be non-negative, since a '-'
     * character would not parse as a digit.
     */
    private void drawNumber(int x, int y, int value, Graphics g) {
        if (digitImages == null) {
            digitImages = new Image[11];
            for (int i = 0; i < 11; i++) {
                // Images game77 to game86 are digits 0 to 9, and game87 is the extra icon at index
                // 10.
                digitImages[i] = loadImage("game" + (i + 77));
            }
        }
        String numStr = Integer.toString(value);
        for (int i = 0; i < numStr.length(); i++) {
            int j = Integer.parseInt(numStr.charAt(i) + "");
            g.drawImage(digitImages[j], x + i * 8, y, 0);
        }
    }

    private void drawScene(Graphics g) {
        if (hasBackground) {
            // The number of frames loaded selects the backdrop layout.
            if (frameImages2.length == 4) {
                g.drawImage(backgroundImage, 0, 0, 0);
                drawBackdrop(g);
            } else if (frameImages2.length == 6) {
                g.setColor(4904159);
                g.fillRect(0, 20, 240, 215);
                g.drawImage(backgroundImage, 18, 23, 20);
                drawHeartSprite(g);
            } else if (frameImages2.length == 2) {
                g.drawImage(backgroundImage, 0, 21, 20);
                drawAnimation(g);
            }
        } else {
            g.drawImage(backgroundImage, 0, 21, 20);
        }
        drawHeader(g);
        g.drawImage(uiImages[1], 60, 222, 3);
        drawNumber(45, 221, coins, g);
        // Index 10 is the extra icon in the digit strip. This relies on drawNumber on the line
        // above having loaded digitImages.
        g.drawImage(digitImages[10], 180, 222, 3);
        drawNumber(195, 221, affection, g);
        drawPanel(0, 232, 88, g);
        if (inEvent) {
            drawEventView(g);
        } else {
            if (!autoAdvance) {
                int[][] highlights = {{92,124},{57,162},{164,163},{142,112},{159,53},{19,84}};
                if (fadeOut) {
                    // == compares references, so this matches only when feedbackText was set from
                    // the same literal, as in handleAction.
                    if (comboCount == 10 || feedbackText == "此地区暂未开放") {
                        drawLockedIcons(g);
                    }
                    g.setColor(6422880);
                    g.drawString(feedbackText, 120, 320 - iconSpacing - 35, 0x10 | 1);
                    blinkCursor();
                } else {
                    if (state != 5) drawLockedIcons(g);
                    g.drawImage(uiImages[4], highlights[scene][0], highlights[scene][1], 0);
                    String[] descriptions = {
                        "你住的宾馆，任何时候回去都有一种舒心放松的感觉。",
                        "海滨的小商店，让你在品尝各种美食的同时，还可以尽情挑选有情趣的小物品送给美眉。",
                        "凉爽而清洁的池水，让你在炎炎夏日中也会偶尔选择在泳池中体验一下假日的岛上生活。",
                        "诗意、安静的树林，也是很容易和伴侣迷失流连的场所。",
                        "地处海边小山坡上的瞭望台，可以看到宁静的海面和碧空下的鸥鹭。",
                        "水天相连的美丽海滩，以及众多养眼的比基尼美女。"
                    };
                    drawScrollingLine(descriptions[scene], 320 - iconSpacing - 35, g);
                }
            } else if (!active) {
                String[] options;
                if (currentArea == 1) {
                    options = new String[]{"保存游戏", "载入存档", "休息", "离开"};
                    drawMenuItems(options, 0, g);
                } else {
                    itemCount = 3;
                    String thirdOption = (currentArea == 2) ? "进入商店" : "赠送物品";
                    options = new String[]{"小游戏", thirdOption, "离开"};
                    drawMenuItems(options, 0, g);
                }
            } else {
                String[][] itemDescriptions = {
                    {"有奖射击：外星生物入侵地球，快拿起武器维护世界安宁吧！"},
                    {"亲密接触：没有防晒霜的话可是亲密不了的哦~", "非常男女：没有防晒霜？那也没关系哦~"},
                    {"沙地寻瓜：拿上锤子，找出西瓜，用力砸下！", "沙滩寻宝：西瓜不是关键，隐藏的宝藏才是目标哦~"},
                    {"乘风破浪：勇往直前，驾驶摩托艇体验真正的海滩假日~"},
                    {"爱不爱我：爱我的话，让我打打有什么关系呢？", "疯狂发泄：使劲！用力！别泄气！把西瓜当作敌人的疯狂游戏~"}
                };
                if (currentArea == 1) {
                    String[] yesNo = {"是", "否"};
                    itemCount = 2;
                    drawMenuItems(yesNo, 0, g);
                    drawOutlinedText(this.statusText, 120, 320 - 2 * iconSpacing, g);
                } else if (confirmPending) {
                    drawDialogBox(g, new String[]{"是否进入游戏", "游戏费用：" + getItemPrice(caseIndex) + "$"}, 30, 80, 210, 200);
                } else {
                    String[] itemNames = {"有奖射击", "亲密接触", "非常男女", "沙地寻瓜", "沙滩寻宝", "乘风破浪", "爱不爱我", "疯狂发泄"};
                    String[] itemList = new String[dataBlock.length];
                    for (int i = 0; i < itemList.length; i++) {
                        // -2 marks a locked item; any other value indexes itemNames.
                        itemList[i] = dataBlock[i] == -2 ? "未开启" : itemNames[dataBlock[i]];
                    }
                    drawMenuItems(itemList, 0, g);
                    if (dataBlock[selectedItem] != -2) {
                        // scene 0 is the hotel, which has its own menu, so description rows start
                        // at scene 1. The row lengths match the dataBlock sizes from buildOptions.
                        drawScrollingLine(itemDescriptions[scene - 1][selectedItem], 320 - iconSpacing - 25, g);
                    }
                }
            }
        }
    }

    /**
     * scene is reused as the pause-menu cursor. The map cursor is kept in lastFrame, and the
     * screen and menu mode are kept for the return.
     */
    private void enterScene() {
        lastFrame = scene;
        scene = 0;
        previousScreen = screenState;
        previousMenuMode = menuMode;
        screenState = 12;
        // Mode 5 gets the five-entry list that adds "重新开始". Mode 4 gets four entries.
        if (demoMode) menuMode = 5;
        else menuMode = 4;
    }

    private void drawPauseMenu(Graphics g) {
        drawFrame(0, -1, 0, g);
        String[] menuOptions;
        int[] menuXPositions;
        if (menuMode == 4) {
            menuOptions = new String[]{"继续游戏", "音乐:" + (musicEnabled ? "开" : "关"), "帮助", "主菜单"};
            menuXPositions = new int[]{77, 52, 42, 68};
        } else {
            menuOptions = new String[]{"继续游戏", "重新开始", "音乐:" + (musicEnabled ? "开" : "关"), "帮助", "主菜单"};
            menuXPositions = new int[]{77, 52, 32, 42, 68};
        }
        for (int i = 0; i < menuOptions.length; i++) {
            drawButtonFrame(menuXPositions[i], 50 + 40 * i, g);
            drawOutlinedText(menuOptions[i], menuXPositions[i] + 58, 64 + 40 * i - iconWidth / 2, g);
        }
        // The highlight sits 27 px left of the selected button on the 40 px row pitch.
        g.drawImage(uiImages[4], menuXPositions[scene] - 27, 55 + 40 * scene, 0);
    }

    private void navigateUp() {
        // In state 5 every direction steps the same way: 4 goes to 5, and any other value goes
        // down by one.
        if (state == 5) {
            scene = (scene == 4) ? scene + 1 : scene - 1;
        } else {
            // Map links for up: 0→5, 2→1, 3→0. Other areas stay put.
            switch (scene) {
                case 0: scene = 5; break;
                case 2: scene = 1; break;
                case 3: scene = 0; break;
            }
        }
    }

    private void navigateDown() {
        if (state == 5) {
            scene = (scene == 4) ? scene + 1 : scene - 1;
        } else {
            // Map links for down: 0→3, 1→2, 5→0.
            switch (scene) {
                case 0: scene = 3; break;
                case 1: scene = 2; break;
                case 5: scene = 0; break;
            }
        }
    }

    private void navigateBack() {
        if (state == 5) {
            scene = (scene == 4) ? scene + 1 : scene - 1;
        } else {
            // Map links: 1→0, 2→3, 3→4.
            switch (scene) {
                case 1: scene = 0; break;
                case 2: scene = 3; break;
                case 3: scene = 4; break;
            }
        }
    }

    private void navigateNext() {
        if (state == 5) {
            scene = (scene == 4) ? scene + 1 : scene - 1;
        } else {
            // Map links: 0→1, 3→2, 4→3.
            switch (scene) {
                case 0: scene = 1; break;
                case 3: scene = 2; break;
                case 4: scene = 3; break;
            }
        }
    }

    private boolean isUnlocked(int area) {
        switch (area) {
            case 2: return chapter != 1 && dayCounter < 4;
            // For example, in chapter 1 area 3 stays open while dayCounter is below 4.
            case 3: return chapter < 2 && dayCounter < chapter * 2 + 2;
            // && binds tighter than ||, so this reads (chapter<2 && day<3) || day<2.
            case 4: return chapter < 2 && dayCounter < 3 || dayCounter < 2;
            case 5: return chapter > 0 && dayCounter < chapter + 1;
            default: return false;
        }
    }

    /**
     * Each press advances one level: map, area menu, item list or yes/no, then confirmation.
     */
    private void handleAction() {
        if (!loaded) lastFrame = scene;
        // A locked area only shows a message. The flag is not checked in state 5.
        if (state != 5 && areaUnlocked[scene] == 0) {
            fadeOut = true;
            feedbackText = "此地区暂未开放";
            return;
        }
        currentArea = scene + 1;
        if (!autoAdvance && !active && updateScene()) {
            setScene(11, 0);
            selectedItem = 0;
        } else if (!autoAdvance && !active) {
            autoAdvance = true;
            delayFrames = 5;
            selectedItem = 0;
            itemCount = 4;
            scrollOffset = 0;
        } else if (!active && delayFrames == 0) {
            if (currentArea != 1) {
                switch (selectedItem) {
                    case 0:
                        active = true;
                        delayFrames = 5;
                        buildOptions();
                        itemCount = dataBlock.length;
                        break;
                    case 1:
                        if (currentArea == 2) failReason = 0;
                        else failReason = 1;
                        autoAdvance = false;
                        active = false;
                        setStage(13);
                        break;
                    case 2:
                        autoAdvance = false;
                        currentArea = 0;
                        break;
                }
            } else {
                switch (selectedItem) {
                    case 0:
                        active = true;
                        delayFrames = 5;
                        selectedItem = 0;
                        minigameFlag = true;
                        updateSaveQuestion();
                        break;
                    case 1:
                        active = true;
                        delayFrames = 5;
                        selectedItem = 0;
                        minigameFlag = false;
                        updateSaveQuestion();
                        break;
                    case 2:
                        if (!checkStageAdvance()) {
                            autoAdvance = false;
                            state = 3;
                            setStage(11);
                        } else {
                            autoAdvance = false;
                            setScene(11, 0);
                            selectedItem = 0;
                            itemCount = 0;
                        }
                        break;
                    case 3:
                        autoAdvance = false;
                        enterMap(0);
                        break;
                }
            }
        } else if (delayFrames != 0) {
            delayFrames = 0;
        } else if (active && delayFrames == 0) {
            if (currentArea != 1) {
                if (!confirmPending) {
                    caseIndex = dataBlock[selectedItem];
                    if (!checkItemAffordable(caseIndex)) {
                        setScene(11, 0);
                        enterMap(currentArea);
                        active = false;
                        autoAdvance = false;
                    } else {
                        confirmPending = true;
                        // Starting the cursor on row 1 makes the second yes/no entry the default,
                        // so entering the game needs a deliberate move to row 0.
                        cursorRow = 1;
                    }
                } else {
                    confirmPending = false;
                    if (cursorRow == 0) {
                        comboCount++;
                        if (clearedFlags[caseIndex] == 0) {
                            clearedFlags[caseIndex] = 1;
                            // A first clear is written to the separate "beach2" store only once
                            // per item.
                            saveClears(new SaveStore("beach2"));
                        }
                        flags[caseIndex][3] = 0;
                        paused = false;
                        // These images are released before the mini-game stage (60 + item index,
                        // so 60 to 67) is entered.
                        backgroundImage = null;
                        digitImages = null;
                        overlayImage = null;
                        setStage(caseIndex + 60);
                        active = false;
                        autoAdvance = true;
                        collected = 0;
                        selectedItem = 0;
                        itemCount = 0;
                        scrollOffset = 0;
                    }
                }
            } else {
                if (selectedItem == 0) {
                    // minigameFlag is reused here: true means the hotel's save entry was chosen,
                    // false means load.
                    if (minigameFlag) {
                        saveGame();
                        setSingleLine("保存成功。", -1);
                        setScene(11, 0);
                        enterMap(currentArea);
                        active = false;
                        autoAdvance = false;
                        state = 7;
                    } else {
                        loadGame();
                        active = false;
                        if (!fadeOut) setStage(10);
                    }
                } else {
                    active = false;
                    autoAdvance = true;
                    delayFrames = 5;
                    itemCount = 4;
                    selectedItem = 0;
                }
            }
        }
        // Marks the area's card type on the first visit only.
        if (currentArea > 0 && cardTypes != null && cardTypes[currentArea - 1] == 0) {
            cardTypes[currentArea - 1] = 1;
        }
        if (currentArea <= 3) loadMapImage(currentArea);
    }

    /**
     * Each chapter owns six consecutive records starting at chapter*6+1, so chapter 0 uses records
     * 1 to 6 and chapter 2 uses 13 to 18.
     */
    private void saveGame() {
        int offset = chapter * 6 + 1;
        // Affection and coins are split into hundreds and remainder so each part fits in a byte;
        // 1234 is stored as 12 and 34. This round-trips only while value/100 stays within byte
        // range.
        byte[] info = new byte[]{(byte)chapter, (byte)(affection / 100), (byte)(affection % 100), (byte)(coins / 100), (byte)(coins % 100), (byte)dayCounter, (byte)comboCount, (byte)firstRunFlag};
        // Forty bytes hold the 8×5 flags table row by row; i=13 maps to flags[2][3].
        byte[] flatFlags = new byte[40];
        for (int i = 0; i < flatFlags.length; i++) {
            flatFlags[i] = flags[i / 5][i % 5];
        }
        // With no records yet, setRecord would have nothing to overwrite, so the first save
        // creates all eighteen records at once.
        if (saveStore.getRecordCount() > 0) {
            saveStore.setRecord(offset, info);
            saveStore.setRecord(offset + 1, cardTypes);
            saveStore.setRecord(offset + 2, cardFlags);
            saveStore.setRecord(offset + 3, flatFlags);
            saveStore.setRecord(offset + 4, itemCounts);
            saveStore.setRecord(offset + 5, areaUnlocked);
        } else {
            // first save: create the six records for each of the three chapters
            saveStore.addRecord(info);
            saveStore.addRecord(cardTypes);
            saveStore.addRecord(cardFlags);
            saveStore.addRecord(flatFlags);
            saveStore.addRecord(itemCounts);
            saveStore.addRecord(areaUnlocked);
            saveStore.addRecord(info);
            saveStore.addRecord(cardTypes);
            saveStore.addRecord(cardFlags);
            saveStore.addRecord(flatFlags);
            saveStore.addRecord(itemCounts);
            saveStore.addRecord(areaUnlocked);
            saveStore.addRecord(info);
            saveStore.addRecord(cardTypes);
            saveStore.addRecord(cardFlags);
            saveStore.addRecord(flatFlags);
            saveStore.addRecord(itemCounts);
            saveStore.addRecord(areaUnlocked);
        }
    }

    /**
     * Reads the same six-record slot that saveGame writes for the current chapter.
     */
    private void loadGame() {
        int offset = chapter * 6 + 1;
        if (saveStore.getRecordCount() != 0) {
            byte[] info = saveStore.getRecord(offset);
            // The first save copies the same info into all three chapter slots, so a slot whose
            // stored chapter differs from the current one counts as "no save".
            if (chapter == info[0]) {
                loadedSave = true;
                chapter = info[0];
                affection = info[1] * 100 + info[2];
                coins = info[3] * 100 + info[4];
                dayCounter = info[5];
                comboCount = info[6];
                firstRunFlag = info[7];
                cardTypes = saveStore.getRecord(offset + 1);
                cardFlags = saveStore.getRecord(offset + 2);
                byte[] flatFlags = saveStore.getRecord(offset + 3);
                for (int i = 0; i < flatFlags.length; i++) {
                    flags[i / 5][i % 5] = flatFlags[i];
                }
                itemCounts = saveStore.getRecord(offset + 4);
                areaUnlocked = saveStore.getRecord(offset + 5);
                // In chapter 1 the character name changes once cardFlags[4] has been set.
                if (chapter == 1 && cardFlags[4] >= 1) {
                    characterName = "怡青";
                }
            } else {
                // In screen state 9 the lookup is silent: loadedSave is cleared, but no message is
                // shown.
                if (screenState != 9) {
                    fadeOut = true;
                    autoAdvance = false;
                    feedbackText = "您还没有存档";
                }
                loadedSave = false;
            }
        } else {
            fadeOut = true;
            autoAdvance = false;
            feedbackText = "您还没有存档";
            loadedSave = false;
        }
    }

    /**
     * Areas 2 to 6 offer items 0 to 7 in order. Area 1 leaves dataBlock null.
     */
    private void buildOptions() {
        dataBlock = null;
        switch (currentArea) {
            case 2:
                dataBlock = new byte[1];
                dataBlock[0] = optionState(0);
                break;
            case 3:
                dataBlock = new byte[2];
                dataBlock[0] = optionState(1);
                dataBlock[1] = optionState(2);
                break;
            case 4:
                dataBlock = new byte[2];
                dataBlock[0] = optionState(3);
                dataBlock[1] = optionState(4);
                break;
            case 5:
                dataBlock = new byte[1];
                dataBlock[0] = optionState(5);
                break;
            case 6:
                dataBlock = new byte[2];
                dataBlock[0] = optionState(6);
                dataBlock[1] = optionState(7);
                break;
        }
    }

    private byte optionState(int index) {
        // -2 in column 0 marks an item as locked and is passed through unchanged.
        if (flags[index][0] == -2) return (byte) -2;
        return (byte) index;
    }

    private void resetItems(int area) {
        switch (area) {
            // Area 0 resets all eight items, locking 2, 4 and 7. Areas 4 and 5 unlock items 7 and
            // 4.
            case 0:
                flags[0][0] = -1;
                flags[1][0] = -1;
                flags[2][0] = -2;
                flags[3][0] = -1;
                flags[4][0] = -2;
                flags[5][0] = -1;
                flags[6][0] = -1;
                flags[7][0] = -2;
                break;
            case 4:
                flags[7][0] = -1;
                break;
            case 5:
                flags[4][0] = -1;
                break;
        }
        // Item 2 opens at 600 affection whatever the area.
        if (affection >= 600) {
            flags[2][0] = -1;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i][2] = 0;
        }
    }

    private void updateSubState() {
        // failReason is 0 for the shop and 1 for gifts, as set in handleAction.
        switch (failReason) {
            case 0:
                if (idleTicks == 0) purchaseItem();
                break;
            case 1:
                // An empty table or a value of 10 or more skips the affection change and sets
                // idleTicks to -10.
                if (branches.length == 0 || branches[selectedItem][0] >= 10) {
                    idleTicks = -10;
                } else {
                    adjustAffection(branches[selectedItem][0]);
                }
                break;
        }
    }
}
