import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;

    final int areaHeight;
    final int areaWidth;
    final int menuX;
    final int canvasHeight;
    final int screenWidth2;
    final int baseY;
    final int offsetY;
    final int cellSize;
    final int halfWidth;
    final int panelHeight;
    final int charWidth;
    final int lineHeight;
    final int charsPerLine;
    static final int KEY_RIGHT = -4;

    private int itemCount;
    private int scene;
    private int frameCounter2;
    private int scrollOffset;
    private int selectedItem;
    private int cursorY;
    private int delayFrames;
    private int branchIndex;
    private int optionCount;
    private int dayCounter;
    private int affection;
    private int comboCount;
    private int chapter;
    private int cellType;
    private int state;
    private int gameState;

    private int creditScroll;
    private int creditLineStart;
    private int delay;
    private int bufferIndex;
    private int bonusDelay;
    private int giftCount;
    private int dragOffset;
    private int bonusFlag;

    private boolean loaded;
    private boolean paused;
    private boolean bonusUnlocked;
    private boolean autoAdvance;
    private boolean flashOn;
    private boolean fadeOut;
    private boolean hasBackground;
    private String[] lineTexts;
    private String characterName;
    private String statusText;

    private int[] indexTable;
    private int[][] grid;
    private byte[][] flags;
    private byte[][] branches;
    private byte caseIndex;
    private byte[] itemCounts;

    private Image[] arrowImages;
    private Image[] frameImages3;
    private Image[] backImages;
    private Image[] bubbleImages;
    private Image[] gameImages;
    private Image[] bonusImages;
    private Image[] frameImages2;
    private Image background;
    private Image flashImage;
    private Image backgroundImage;

    private void showScene() {
        switch (chapter) {
            case 0:
                String[] levelLines = readLines(readLevelInfo(47));

                // The day-4 flag check comes before the affection tiers, so in that case the
                // fourth line is shown whatever the affection. The tiers are below 201, below 550,
                // then 550 and up.
                if (dayCounter == 4 && flags[1][2] != 0) {
                    setSingleLine(levelLines[3], 0);
                } else if (affection < 201) {
                    setSingleLine(levelLines[0], 0);
                } else if (affection < 550) {
                    setSingleLine(levelLines[1], 4);
                } else if (affection >= 550) {

                    setSingleLine(levelLines[2], 1);
                }
                break;
            case 1:
                if (dayCounter == 2 && flags[1][2] != 0) {
                    String[] followLines = new String[]{characterName + "：“……你不觉得有些事情应该继续下去么？”", "（今天那个特别的防晒霜？）", "你跟着她去了她的房间。"};
                    setLines(followLines, new int[]{1, 3, 3});
                } else if (affection < 200) {
                    String[] refuseLines = new String[]{"“等一下，小姐。”", characterName + "：“我很累了，有事明天再说。”"};
                    setLines(refuseLines, new int[]{4, 4});
                } else if (affection < 550) {
                    String[] inviteLines = new String[]{characterName + "：“送我回房间吧，有些东西想要给你。”", "“好的。”",
                            "你跟着她去了她的房间。"};
                    setLines(inviteLines, new int[]{1, 1, 3});
                } else if (affection >= 550) {
                    String[] warmLines = new String[]{characterName + "：“送我回房间吧，有些东西想要给你。”", "“好的。”",
                            "你跟着她去了她的房间。"};
                    setLines(warmLines, new int[]{1, 1, 3});
                }
                break;
            case 2:
                if (affection < 201) {
                    String[] lowLines = readLines(readLevelInfo(180));
                    setLinesWithDelay(lowLines, 0);
                } else if (affection < 550) {
                    int[] midIndices = new int[]{2, 3, -1};
                    String[] midLines = readLines(readLevelInfo(181));
                    setLines(midLines, midIndices);
                } else if (affection >= 550) {
                    int highIndices[] = new int[]{0, 1, 3, 4};
                    String[] highLines = readLines(readLevelInfo(182));
                    setLines(highLines, highIndices);
                }
                break;
            default:
                break;
        }
        // state advances after every branch, including chapters with no case.
        state++;
    }

    private void showReaction(int characterIndex) {
        String[][][] eventScripts = {{{"\u5b50\u7426：“这个，我太喜欢这个……。”", "完了……看样子她不喜欢这个礼物呢。"},
                {"\u5b50\u7426：“谢谢你，那我就不客气啦！”", "看样子她还比较喜欢这个礼物。"},
                {"\u5b50\u7426：“送我么！？哈哈，真是太谢谢你啦！！”", "看给她高兴的……"}},
                {{characterName + "：“……”", "她收下了……恩？她把礼物给丢垃圾桶里了……"}, {characterName + "：“谢谢……”", "她微微一笑……"},
                        {characterName + "：“送给我的？……”", "她注视着礼物，一脸开心的表情。"}},
                {{"“嘿，这是送给你的。”", "她正在发呆，没有理我。"}, {"“嘿，这是送给你的。”", "\u82cf\u5881：“谢谢你。”",
                        "她收下了，但并不是特别开心。"}, {"“嘿，这个送你了~”", "\u82cf\u5881：“送给我的？真的？好开心！”", "我话还没有说完礼物就被她抢去了。"}}};
        int[][][] indexTables = {{{4, 4}, {0, 0}, {2, 2}}, {{4, 4}, {0, 0}, {3, 3}}, {{4, 4, 4}, {0, 0, 0}, {3, 3, 3}}};
        // The reaction tier comes from characterIndex: below 10 gives 0, 10 to 29 gives 1, and 30
        // and up gives 2, so 25 picks the middle reply.
        int i = 0;
        if (characterIndex >= 10) {
            i++;
        }
        if (characterIndex >= 30) {
            i++;
        }
        // chapter selects the character's script set, so it must be 0 to 2. The index table must
        // be at least as long as the chosen lines.
        setLines(eventScripts[chapter][i], indexTables[chapter][i]);
        // State 6 is left alone so a pending item notice still reaches case 6 of finishScene.
        // Otherwise cellType 1 continues at state 3 and anything else at 100.
        if (state != 6) {
            if (cellType == 1) {
                state = 3;
            } else {
                state = 100;
            }
        }
    }

    private void setLines(String[] lines, int[] indexArray) {
        lineTexts = null;
        indexTable = null;
        lineTexts = lines;
        indexTable = indexArray;
        // The first line's colour is set here because advanceText only updates it when moving to a
        // later line.
        bonusFlag = getTextColor(0);
    }

    private void setSingleLine(String text, int index) {
        lineTexts = null;
        indexTable = null;
        String[] lines = {text};
        int[] indexArray = {index};
        lineTexts = lines;
        indexTable = indexArray;
        bonusFlag = getTextColor(0);
    }

    private void setLinesWithDelay(String[] lines, int delayIndex) {
        lineTexts = null;
        indexTable = null;
        lineTexts = lines;
        // Only one index is given for the whole script, and appendLine pads the missing ones with
        // 0.
        indexTable = new int[]{delayIndex};
        bonusFlag = getTextColor(0);
    }

    private void setLastLine(String text, int value) {
        // This overwrites the last line in place, so both arrays must be non-empty.
        lineTexts[lineTexts.length - 1] = text;
        indexTable[indexTable.length - 1] = value;
    }

    private void appendLine(String text, int value) {
        String[] newTexts = new String[lineTexts.length + 1];
        int[] newIndices = new int[indexTable.length + 1];
        for (int j = 0; j < lineTexts.length; j++) {
            newTexts[j] = lineTexts[j];
            // Indices missing from a shorter indexTable, as left by setLinesWithDelay, become 0.
            newIndices[j] = j < indexTable.length ? indexTable[j] : 0;
        }
        newTexts[newTexts.length - 1] = text;
        newIndices[newIndices.length - 1] = value;
        lineTexts = newTexts;
        indexTable = newIndices;
    }

    private void drawTypewriterText(Graphics graphics) {
        // cursorY is a position in the current line. Text is revealed in pages of charsPerLine
        // characters; count is how many characters of this page are shown and start is the page's
        // first character. For example, charsPerLine 30 and cursorY 47 give count 18 and start 30.
        int count = cursorY % charsPerLine + 1;
        int start = cursorY - count + 1;
        graphics.setColor(bonusFlag);
        for (int j = 0; j < count; j++) {
            // A page wraps onto two rows of 240 / charWidth - 1 characters (19 for charWidth 12).
            // Characters before that limit go at y = 255 and the rest at y = 280.
            graphics.drawChar(lineTexts[selectedItem].charAt(j + start), 10 + (j % (240 / charWidth - 1)) * charWidth,
                    j < 240 / charWidth - 1 ? 255 : 280, 0);
        }
        // One character is revealed per frame. Only when the page or line ends is the choice text
        // or the blinking arrow shown.
        if (hasMoreChars()) {
            cursorY++;
        } else {
            String choice = getChoiceText();
            if (choice != null) {
                // Choice text longer than 10 characters is split at its middle onto two rows.
                if (choice.length() > 10) {
                    String[] halves = new String[2];
                    halves[0] = choice.substring(0, choice.length() / 2);
                    halves[1] = choice.substring(choice.length() / 2, choice.length());
                    graphics.drawString(halves[0], 120, 250, 17);
                    graphics.drawString(halves[1], 120, 280, 17);
                    drawSideBorders(265);
                } else {
                    graphics.drawString(choice, 120, 280, 17);
                    drawSideBorders(281);
                }
            } else {
                blinkCursor();
            }
        }
    }

    private boolean hasMoreChars() {
        // This is false at the last character of the line and at the last character of each page,
        // the points where the reveal waits for a key.
        return cursorY < lineTexts[selectedItem].length() - 1
                && cursorY % charsPerLine != charsPerLine - 1;
    }

    /**
     * A key press ends the line, turns the page, or, mid-page, reveals the rest of the page at
     * once.
     */
    private void advanceText() {
        if (cursorY == lineTexts[selectedItem].length() - 1) {
            if (selectedItem == lineTexts.length - 1) {
                finishScene();
            } else {
                // Scene 11 events run on the line just finished, before selectedItem moves on, so
                // triggerEvents sees the old line index.
                if (scene == 11) {
                    triggerEvents();
                }
                selectedItem++;
                bonusFlag = getTextColor(selectedItem);
                cursorY = 0;
            }
        } else if (cursorY % charsPerLine == charsPerLine - 1) {
            cursorY++;
        } else {
            do {
                cursorY++;
            } while (hasMoreChars());
        }
    }

    private void finishScene() {
        bonusUnlocked = false;

        // The loaded flag and scene 18 take priority over the state switch.
        if (loaded) {
            bubbleImages = null;
            loaded = false;
            selectedItem = 0;
            setStage(16);
        } else if (scene == 18) {
            selectedItem = 0;
            cursorY = 2;
            scrollOffset = 0;
            backgroundImage = null;
            setScene(9, 3);
        } else {
            switch (state) {
                case 0:
                    giftCount = -1;
                    enterMap(0);
                    setStage(10);
                    break;
                case 1:
                    String message;
                    // Gifts are counted at itemCounts[0..2] and sunscreens from itemCounts[10] on,
                    // so the random sunscreen number is offset by 10.
                    if (caseIndex == 0) {
                        branches = new byte[1][1];
                        branches[0][0] = 2;
                        itemCounts[branches[0][0]]++;
                        message = "您获得：毛绒玩具";
                    } else if (caseIndex == 1) {
                        branches = new byte[1][1];
                        branches[0][0] = 1;
                        itemCounts[branches[0][0]]++;
                        message = "您获得：海菲思沐浴露";
                    } else if (caseIndex == 2) {
                        branches = new byte[1][1];
                        branches[0][0] = (byte) randomInt(4);
                        itemCounts[branches[0][0] + 10]++;
                        String[] sunscreenNames = new String[]{"欧来呀防晒霜", "滋生糖防晒霜", "KS-VI防晒霜",
                                "小医生防晒霜"};
                        message = "您获得：" + sunscreenNames[branches[0][0]];
                    } else if (caseIndex == 4) {
                        branches = new byte[1][1];
                        branches[0][0] = (byte) randomInt(3);
                        itemCounts[branches[0][0]]++;
                        String[] giftNames = new String[]{"芝士蛋糕", "毛绒玩具", "海菲思沐浴露"};
                        message = "您获得：" + giftNames[branches[0][0]];
                    } else {
                        message = null;
                    }
                    setSingleLine(message, -1);
                    selectedItem = 0;
                    cursorY = 0;
                    // State 6 sends the next finished line through case 6 below, which starts the
                    // stage or a scene.
                    state = 6;
                    break;
                case 2:
                    fadeOut = true;
                    setScene(10, 6);
                    state = 0;
                    break;
                case 3:

                    processInput(dayCounter, 1);

                    // With cellType 1 the text restarts from its first line and state stays 3;
                    // otherwise it returns to state 0.
                    if (cellType == 1) {
                        selectedItem = 0;
                        scrollOffset = 0;
                        cursorY = 0;
                    } else {
                        state = 0;
                    }
                    break;
                case 4:

                    setScene(14, 0);
                    break;
                case 5:
                    bubbleImages = null;
                    enterMap(1);
                    setScene(14, 0);
                    break;
                case 6:

                    if (gameState == 0) {
                        setupStage();
                    } else {
                        // Below 10 combos the scene repeats; from 10 on play returns to stage 10.
                        if (comboCount < 10) {
                            switchScene(6, true);
                            delayFrames = 5;
                        } else {
                            state = 0;
                            autoAdvance = false;
                            setStage(10);
                        }
                    }
                    break;
                case 7:
                    state = 0;
                    backImages = null;
                    gameImages = null;
                    if (bonusImages != null) {
                        bonusImages = null;
                    }

                    bonusUnlocked = false;

                    setScene(10, 6);
                    enterMap(cellType);
                    frameCounter2 = cellType - 1;
                    autoAdvance = true;
                    delayFrames = 5;
                    selectedItem = 0;
                    cursorY = 4;
                    scrollOffset = 0;
                    break;
                case 888:
                    loadMapImage(5);
                    background = loadImage("map8");
                    setStage(15);
                    break;
            }
        }

    }

    private void triggerEvents() {
        if (state == 0) {
            switch (cellType) {
                case 2:
                    // In chapter 1 this script has two extra lines first, so the event numbers are
                    // shifted by 2.
                    switch (selectedItem - (chapter != 1 ? 0 : 2)) {
                        case 0:
                            setStepCount(3);
                            break;
                        case 1:
                            int[][] firstScores = new int[][]{{0, 20, 10, 5}, {0, 10, 10, 20}, {0, 0, 30, 0}};
                            // addScore reads branchIndex, so it has to run before setStepCount
                            // resets it to 0.
                            addScore(firstScores);
                            setStepCount(1);

                            break;
                        case 2:
                            int[][] secondScores = new int[][]{{5, 10}, {10, 5}, {15, 0}};
                            addScore(secondScores);
                            setStepCount(3);

                            break;
                        case 3:
                            int[][] thirdScores = new int[][]{{15, 20, 10, 5}, {5, 15, 20, 10}, {0, 0, 10, 20}};
                            addScore(thirdScores);
                            subtractAffection(30);
                            showOutfitReply();
                            break;
                    }
                    break;
                case 3:
                    if (chapter == 0 && giftCount == 3) {
                        switch (selectedItem) {
                            case 1:
                                setStepCount(1);
                                subtractAffection(30);
                                break;
                            case 2:
                                setupLevelMenu(branchIndex);
                                break;
                            case 4:

                                if (!flashOn) {
                                    loadMapImage(3);
                                }
                                break;
                            case 5:

                                if (!flashOn) {
                                    loadMapImage(1);
                                }
                                break;
                        }
                    }
                    break;
                case 5:
                    if (chapter == 2 && giftCount == 3) {
                        switch (selectedItem) {
                            case 23:

                                if (!flashOn) {
                                    loadMapImage(1);
                                }
                                break;
                            case 22:
                                if (flashOn) {
                                    loadMapImage(1);
                                }
                                break;

                            case 11:
                                if (!flashOn) {
                                    backgroundImage = loadImage("title13");
                                }
                                break;
                            case 10:

                                if (!flashOn) {
                                    loadMapImage(2);
                                }
                                break;
                            case 9:

                                if (!flashOn) {
                                    loadMapImage(1);
                                }
                                break;
                            case 8:

                                if (!flashOn) {
                                    loadMapImage(3);
                                }
                                break;
                            case 7:
                                setupLevelMenu(branchIndex);
                                break;
                            case 6:
                                backgroundImage = loadImage("title13");
                                setStepCount(1);
                                subtractAffection(30);
                                break;
                        }
                    } else if (chapter == 1 && giftCount == 3) {
                        switch (selectedItem) {

                            case 14:
                                loadMapImage(1);
                                break;
                            case 1:
                                backgroundImage = loadImage("title13");
                                break;
                        }
                    }
                    break;
                case 6:
                    if (chapter == 0 && giftCount == 4) {
                        switch (selectedItem) {

                            case 14:
                                loadMapImage(1);
                                break;
                        }
                    }
                    break;
            }
        } else if (state == 888) {
            if (chapter == 2) {
                switch (selectedItem) {

                    case 2:
                        if (affection > 2000) {
                            backgroundImage = loadImage("title13");
                        } else if (affection > 1000) {
                            loadMapImage(1);
                        }
                        break;
                    case 1:
                        if (affection > 250) {
                            loadMapImage(2);
                        }
                        break;
                }
            }
        } else if (state == 5) {
            switch (chapter) {
                case 1:
                    if (cellType == 1 && selectedItem == 0) {
                        setStage(10);
                    } else if (selectedItem == 9) {
                        selectedItem = 11;
                    }
                    break;
                case 0:
                    switch (selectedItem) {
                        case 1:
                            backgroundImage = loadImage("map7");
                            background = loadImage("sp0");
                            break;
                        case 3:
                            selectedItem++;
                            break;
                    }
                    break;
                case 2:
                    switch (selectedItem) {
                        case 4:
                            backgroundImage = loadImage("map7");
                            background = loadImage("sp0");
                            break;
                        case 9:
                            selectedItem++;
                            break;
                    }
                    break;
            }
        }
    }

    private void setStepCount(int count) {
        branchIndex = 0;
        this.optionCount = count;
    }

    /**
     * Rows are chapters and columns are branches, so branchIndex must stay within the row; the
     * second table has only two columns. For example, chapter 1, branch 2 of the first table adds
     * 10.
     */
    private void addScore(int[][] scoreTable) {
        affection += scoreTable[chapter][branchIndex];
    }

    private void blinkCursor() {
        // This toggles between 0 and 1 each frame so the arrow bobs by 2 pixels.
        scrollOffset = (scrollOffset + 1) % 2;
        directGraphics.drawImage(arrowImages[0], 116, 305 + scrollOffset * 2, 0, 0);
    }

    private void drawScene2(Graphics graphics) {
        if (!bonusUnlocked) {
            if (hasBackground) {

                // The number of frame images picks the backdrop layout: 4 is full screen, 6 is
                // framed on a coloured field, and 2 is animated.
                if (frameImages2.length == 4) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawBackdrop(graphics);
                } else if (frameImages2.length == 6) {
                    graphics.setColor(0x4ad4df);
                    graphics.fillRect(0, 20, 240, 215);
                    graphics.drawImage(backgroundImage, 18, 23, 20);
                    drawHeartSprite(graphics);
                } else if (frameImages2.length == 2) {
                    graphics.drawImage(backgroundImage, 0, 21, 20);
                    drawAnimation(graphics);
                }
            } else {
                graphics.drawImage(backgroundImage, 0, 21, 20);
            }
            if (state == 5) {
                // These are the full-screen closing pictures. The same set of conditions below
                // keeps the text panel from covering them.
                if ((chapter == 2 && selectedItem > 4) || (chapter == 1 && cellType == 5) || (chapter == 0 && selectedItem > 1) || (chapter == 1 && cellType == 6)) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at y = 320.
                    graphics.drawImage(background, 0, 320, 36);
                }


                if ((chapter == 2 && selectedItem > 4 && giftCount == 7)
                        || (chapter == 1 && cellType == 5 && giftCount == 6)) {
                    drawBubbleAnim(graphics);
                    graphics.drawImage(background, 0, 320, 36);
                } else if ((chapter == 0 && selectedItem > 1 && giftCount == 6)
                        || (chapter == 1 && cellType == 6 && giftCount == 6)) {
                    drawParticles(graphics);
                    graphics.drawImage(background, 0, 320, 36);
                    if (flashImage != null) {
                        graphics.drawImage(flashImage, 45, 174, 0);
                    }
                }

            }
        } else {
            graphics.setColor(0x000000);
            // With bonusUnlocked set, a black band grows 20 pixels per cursorY step from y = 21.
            graphics.fillRect(0, 21, 240, cursorY * 20);
        }
        if (state != 5 || loaded) {
            drawHeader(graphics);
        }
        if (!(state == 5 && ((chapter == 2 && selectedItem > 4)
                || (chapter == 1 && cellType == 5)
                || (chapter == 0 && selectedItem > 1)
                || (chapter == 1 && cellType == 6)))) {
            drawPanel(0, 232, 88, graphics);
        }
        drawProgressIcons(graphics);
        if (state == 5) {
            drawCredits(graphics);
        }
    }

    private void drawCredits(Graphics graphics) {
        int ind = 0;
        int ind2 = 0;
        // ind is the line during which the crawl runs, and its words come from line ind + 1. The
        // header is drawn only while selectedItem is below ind2, which stays 0 in chapter 1.
        switch (chapter) {
            case 0:
                ind = 3;
                ind2 = 2;

                break;

            case 1:
                ind = 9;

                break;

            case 2:

                ind2 = 5;
                ind = 9;
                break;
        }
        if (selectedItem < ind2) {
            drawHeader(graphics);
        }
        if (selectedItem == ind) {

            graphics.setColor(0xff0160);
            graphics.setClip(0, 230, 240, 90 - lineHeight);

            // the text after this line scrolls upward word by word
            String[] parts = new String[(90 / lineHeight) + 1];

            int y = creditLineStart;

            for (int i = 0; i < parts.length; i++) {

                // Each entry is one word: the text from y up to the next space. The crawl text
                // must end in a space, since indexOf returns -1 when no space follows and
                // substring then fails.
                parts[i] = lineTexts[ind + 1].substring(y, lineTexts[ind + 1].indexOf((char) 32, y + 1));

                graphics.drawString(parts[i], 120, 320 - lineHeight - creditScroll + i * (lineHeight + 2), 17);

                y = lineTexts[ind + 1].indexOf((char) 32, y + 1) + 1;

                if (y == lineTexts[ind + 1].length()) {
                    break;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            creditScroll += 2;
            // Once the top word has scrolled one row past the band, creditLineStart moves to the
            // next word and the offset is pulled back by one row (lineHeight + 2), so the visible
            // rows stay continuous.
            if (creditScroll > 90 + (lineHeight + 2)) {
                creditLineStart = lineTexts[ind + 1].indexOf((char) 32, creditLineStart + 1) + 1;
                creditScroll -= lineHeight + 2;
                // After the last word has been dropped, the crawl restarts from the first word at
                // offset 0.
                if (creditLineStart == lineTexts[ind + 1].length()) {
                    creditLineStart = 0;
                    creditScroll = 0;
                }
            }
        }
    }

    private void loadSprites(int startIdx, int endIdx) {
        bubbleImages = null;

        // The array is sized endIdx + 1 so that image "sp"+i lands at index i, and slots below
        // startIdx stay null. For example, (5, 24) fills slots 5 to 24 of 25.
        bubbleImages = new Image[endIdx + 1];
        for (int i = startIdx; i < endIdx + 1; i++) {
            bubbleImages[i] = loadImage(new StringBuffer().append("sp").append(i).toString());
        }
    }


    private void drawParticles(Graphics graphics) {

        // Sprites are loaded on the first particle frame and kept until bubbleImages is cleared.
        if (bubbleImages == null) {
            loadSprites(5, 24);
        }
        // The clip keeps particles above y = 267, out of the text panel; the full 240x320 clip is
        // restored at the end.
        graphics.setClip(0, 0, 240, 267);
        // Each grid row is one particle: [0] x, [1] y, [2] rise per frame, [3] animation phase,
        // [4] sprite variant, [5] start delay in frames.
        for (int index = 0; index < grid.length; index++) {
            // A positive delay holds the particle back: it is neither moved nor drawn until the
            // counter runs down.
            if (grid[index][5] > 0) {
                grid[index][5]--;
                continue;
            }

            // Phase 11 is the last frame. The next call respawns the particle below the screen
            // with a new position, speed and variant, and a start phase of 0 - randomInt(4), so it
            // rises for extra frames.
            if (grid[index][3] == 11) {
                grid[index][0] = 60 + randomInt(160);
                grid[index][1] = 320 + randomInt(50);
                grid[index][2] = 20 + randomInt(15);
                grid[index][3] = 0 - randomInt(4);
                grid[index][4] = randomInt(3);
            } else {
                grid[index][3]++;
            }

            // Only rising phases move, and y is clamped at 40 so the particle stops near the top.
            if (grid[index][3] < 6) {
                grid[index][1] = grid[index][1] - grid[index][2];
                if (grid[index][1] < 40) {
                    grid[index][1] = 40;
                }
            }

            if (grid[index][3] < 8) {
                // Phases below 6 show the rising sprite 5 of the variant, and phases 6 and 7 show
                // sprite 6 or 7. Each variant owns seven consecutive slots, so variant 1 at phase
                // 7 is sprite 14.
                graphics.drawImage(
                        bubbleImages[(grid[index][3] < 6 ? 5 : grid[index][3]) + grid[index][4] * 7],
                        grid[index][0], grid[index][1], 3);
            } else {
                // Variant 2 at phase 11 would index 11 + 2*7 = 25, one past the 25-slot array that
                // loadSprites(5, 24) builds, so that case falls back to offset 0 and draws sprite
                // 11.
                int i1 = (grid[index][4] == 2 && grid[index][3] == 11) ? 0 : grid[index][4] * 7;
                // The same sprite is drawn twice, left-anchored (4|2) and then right-anchored and
                // flipped horizontally (8|2 with 8192), so the two mirrored halves meet at the
                // particle's x.
                graphics.drawImage(bubbleImages[grid[index][3] + i1], grid[index][0], grid[index][1],
                        4 | 2);
                directGraphics.drawImage(bubbleImages[grid[index][3] + i1], grid[index][0],
                        grid[index][1], 8 | 2, 8192);
                // Phase 8 brings in the flash overlay that drawScene2 draws at (45, 174), and
                // phase 11 removes it again.
                if (grid[index][3] == 8) {
                    flashImage = loadImage("sp00");
                } else if (grid[index][3] == 11) {
                    flashImage = null;
                }
            }

        }

        graphics.setClip(0, 0, 240, 320);

    }
}
