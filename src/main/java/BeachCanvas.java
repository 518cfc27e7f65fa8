import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 海滩游戏画布
 * 处理界面绘制、主循环和按键
 */
public class BeachCanvas extends FullCanvas implements Runnable {

    /** midlet类 */
    static BeachMIDlet midlet;

    /** 主游戏线程 */
    Thread thread;

    /** 直接图形绘制 */
    DirectGraphics directGraphics;

    /** 随机数生成器 */
    Random random;

    /** 用于保存游戏数据的实例 */
    SaveStore saveStore;

    /** 多媒体播放器 */
    Player player;

    final int hundredValue = 100;

    /* 以下常量与场景编号相同 */
    final int zeroValue = 0;

    final int oneValue = 1;

    final int twoValue = 2;

    final int threeValue = 3;

    final int fourValue = 4;

    final int fiveValue = 5;

    final int sixValue = 6;

    final int sevenValue = 7;

    final int eightValue = 8;

    final int nineValue = 9;

    final int tenValue = 10;

    final int elevenValue = 11;

    final int twelveValue = 12;

    final int thirteenValue = 13;

    final int fourteenValue = 14;

    final int fifteenValue = 15;

    final int sixteenValue = 16;

    final int seventeenValue = 17;

    final int eighteenValue = 18;

    final int fiftyValue = 50;

    final int sixtyValue = 60;

    final int sixtyOneValue = 61;

    final int sixtyTwoValue = 62;

    final int sixtyThreeValue = 63;

    final int sixtyFourValue = 64;

    final int sixtyFiveValue = 65;

    final int sixtySixValue = 66;

    final int sixtySevenValue = 67;

    /** 屏幕宽度 */
    final int screenWidth = 240;

    /** 屏幕高度 */
    final int screenHeight = 320;

    /** 字符宽度 */
    final int charWidth = Font.getFont(0, 0, 8)
            .charWidth('\u56FD');

    /** 行高度 */
    final int lineHeight = Font.getFont(0, 0, 8)
            .getHeight();

    /** 每行字符数 */
    final int charsPerLine = (240 / charWidth - 1) * 2;

    /** 向上方向 */
    static final int KEY_UP = -1;

    /** 向下方向 */
    static final int KEY_DOWN = -2;

    /** 向左方向 */
    static final int KEY_LEFT = -3;

    /** 向右方向 */
    static final int KEY_RIGHT = -4;

    /** 确认/开火键 */
    static final int KEY_FIRE = -5;

    /** 左软键 */
    static final int KEY_SOFT_LEFT = -6;

    /** 右软键 */
    static final int KEY_SOFT_RIGHT = -7;

    /** 暂停前的场景 */
    private int previousScene;

    /** 背景音乐编号 */
    private int musicTrack;

    /** 当前游戏场景 */
    private int scene;

    /** 动画帧索引 */
    private int animFrame;

    /** 当前选中的菜单行 */
    private int selectedRow;

    /** 保存的菜单行 */
    private int savedRow;

    /** 是/否选项光标 */
    private int cursorRow2;

    /** 菜单行数 */
    private int menuRowCount;

    /** 装载完成后要进入的场景 */
    private int pendingScene;

    private int backgroundPhase;

    /** 滚动计数 */
    private int scrollOffset;

    /** 当前选中项 */
    private int selectedItem;

    /** 项目数量 */
    private int itemCount;

    /** 延迟帧数 */
    private int delayFrames;

    /** 分支索引 */
    private int branchIndex;

    /** 选项数量 */
    private int optionCount;

    private int dayCounter;

    private int affection;

    private int affectionAtLastChoice;

    private int comboCount;

    /** 金币数量 */
    private int coins;

    private int chapter;

    private int cellType;

    private int state;

    private int gameState;

    private int cursorY;

    private int collected;

    private int hitCounter;

    private int columnIndex;

    private int eventState;

    private int delay;

    private int gotoTarget;

    private int cycleLength;

    private int shiftX;

    /** 列表可见区域的首行 */
    private int cursorRow;

    private int bobOffset;

    private int aimSpeed;

    private int animationStep;

    private int animationDelay;

    private int frameCounter;

    /** 卡片滑动速度 */
    private int actionState;

    private int bufferIndex;

    private int cellSize2;

    private int bonusDelay;

    /** 空闲计数器 */
    private int idleTicks = 0;

    private int giftCount;

    private int comboLevel;

    /** 返回的场景 */
    private int returnScene;

    /** 返回场景的菜单行数 */
    private int returnRowCount;

    private int failReason;

    private int frameTick;

    private int blinkPhase;

    private int blinkCounter;

    private int rowIndex;

    private int bobOffset2;

    private int comboBonus;

    private int dragOffset;

    private int missCount;

    private int dayTimer;

    private int counter;

    private int charIndex;

    private int blinkFrame;

    private int firstRunFlag;

    /** 是否已加载保存游戏 */
    private boolean loadedSave = false;

    private boolean loaded = false;

    private boolean paused = false;

    /** 小游戏模式 */
    private boolean demoMode = false;

    /** 按键保持标志 */
    private boolean keyHeld = false;

    private boolean bonusUnlocked = false;

    private boolean alive = false;

    /** 子菜单打开标志 */
    private boolean autoAdvance = false;

    private boolean active = false;

    private boolean flashOn = false;

    /** 当天结束提示标志 */
    private boolean fadeOut = false;

    private boolean hasBackground = false;

    private boolean confirmOpen = false;

    private boolean minigameFlag = false;

    /** 确认标志 */
    private boolean confirmPending = false;

    /** 状态消息 */
    private String feedbackText;

    private String[] lineTexts;

    private String[][] dialogLines;

    private String[][] altMenuTable;

    private String[] contactInfo;

    /** 状态文本 */
    private String statusText = "？？";

    private String characterName;

    private int[] valueTable;

    private int rotation = 0;

    private int[][] valueGrid;

    /** 卡片横坐标 */
    private int[][] blocks;

    private int[][] extraGrid;

    private byte[][] flags;

    /** 关卡解锁标志 */
    private byte[][] flags2 = {
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
    };

    private byte[][] branches;

    /** 选中的小游戏 */
    private byte caseIndex;

    int prevCoins;

    int moodDelta;

    private byte[] dataBlock;

    /** 小游戏解锁标志 */
    private byte[] clearedFlags = {0, 0, 0, 0, 0, 0, 0, 0};

    private byte[] itemCounts;

    private byte[] inventory;

    private byte[] cardTypes;

    private byte[] cardFlags;

    private byte[] areaUnlocked;

    /** 音乐开关 */
    private boolean musicEnabled;

    /** 开场图片 */
    private Image[] frameImages;

    private Image[] altImages;

    private Image[] arrowImages;

    private Image[] frameImages3;

    private Image[] uiImages;

    private Image[] buttonImages;

    private Image[] countImages;

    private Image[] backImages;

    private Image[] bubbleImages;

    private Image[] digitImages;

    private Image[] gameImages;

    private Image[] bonusImages;

    private Image[] frameImages2;

    private Image[] countdownNumbers;

    private Image background;

    private Image flashImage;

    /** 介绍画面图片 */
    private Image backgroundImage;

    private Image overlayImage;

    int savedX;

    int savedY;

    int savedStep;

    /** 初始化成员变量。 */
    public BeachCanvas(BeachMIDlet midlet_) {
        start();
        random = new Random();
        midlet = midlet_;
        saveStore = new SaveStore("beach");
        // Record 1 of the "beach2" store holds clearedFlags. On the first run, the default flags
        // are written twice so that the store is not empty on the next launch.
        SaveStore unlockStore = new SaveStore("beach2");
        if (unlockStore.getRecordCount() != 0) {
            clearedFlags = unlockStore.readRecord(1);
            loadUnlocks(unlockStore);
        } else {
            unlockStore.addRecord(clearedFlags);
            unlockStore.addRecord(clearedFlags);
            saveUnlocks(unlockStore);
        }

        Object placeholder = null;
    }

    /** 该方法由MIDP系统自动调用 */
    protected void paint(Graphics pGraphics) {
        // The DirectGraphics wrapper is built from the first Graphics passed in and reused on
        // every later paint.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(pGraphics);
        }
        // Font.getFont(0, 0, 8) is the small plain system font. charWidth and lineHeight are
        // measured with the same font, so the text layout matches what is drawn.
        pGraphics.setFont(Font.getFont(0, 0, 8));
        switch (scene) {
            case 0:
                pGraphics.setColor(0xFFFFFF);
                pGraphics.fillRect(0, 0, 240, 320);
                // The logo is revealed left to right, 10 px per frame, inside a 20 px high clip.
                // Example: frame 5 shows 50 px, and frame 0 shows nothing. Frames 12 and 13 draw
                // it whole, and from frame 14 frameImages[3] is also drawn above it.
                if (animFrame < 12) {
                    // (240 - width) / 2 is the left edge of an image centered at x = 120.
                    pGraphics.setClip((240 - frameImages[2].getWidth()) / 2, 172,
                            animFrame * 10, 20);
                } else if (animFrame > 13) {
                    // Anchor 33 is HCENTER | BOTTOM, so this image sits directly above y = 172,
                    // where the next image's top edge (anchor 17, HCENTER | TOP) begins.
                    pGraphics.drawImage(frameImages[3], 120, 172, 33);
                }
                pGraphics.drawImage(frameImages[2], 120, 172, 17);
                break;

            case 1:
                pGraphics.setColor(0xFFFFFF);
                pGraphics.fillRect(0, 0, 240, 320);
                // Anchor 3 is HCENTER | VCENTER, which centers the image on the screen.
                pGraphics.drawImage(frameImages[4], 120, 160, 3);
                break;

            case 2:
                drawWipe(pGraphics, frameImages, animFrame);
                break;

            case 3:
                backgroundPhase = 0;
                drawFrame(0, 1, 0, pGraphics);
                pGraphics.setColor(0xFF00CC);
                pGraphics.drawString("您需要音乐么？", 120, 160, 33);
                break;

            case 4:
                drawBackground(pGraphics, 0);
                pGraphics.setColor(0xFF00CC);
                pGraphics.drawString("装载中……", 120, 160, 33);
                break;

            case 5:
                drawStage(pGraphics);
                break;

            case 6:
                drawPageView(pGraphics);
                break;

            case 7:
                drawTextView(pGraphics);
                break;

            case 9:
                drawProfileScreen(pGraphics);
                break;

            case 10:
                drawScene(pGraphics);
                break;

            case 11:
                drawScene2(pGraphics);
                break;

            case 12:
                drawPauseMenu(pGraphics);
                break;

            case 13:
                paintShop(pGraphics);
                break;

            case 14:
                paintTransition(pGraphics);
                break;

            case 15:
                drawFrame2(pGraphics);
                break;

            case 16:
                drawMenu(pGraphics);
                break;

            case 17:
                drawFrame(0, -1, 0, pGraphics);
                pGraphics.setColor(0xFF00CC);
                pGraphics.drawString("游戏暂停", 120, 160, 33);
                break;

            case 18:
                drawIntro(pGraphics);
                break;

            case 50:
                drawMenu2(pGraphics);
                break;

            case 60:
                paintPlayfield(pGraphics);
                break;

            case 61:
                paintGameScreen(pGraphics);
                break;

            case 62:
                paintGameScreen(pGraphics);
                break;

            case 63:
                paintBoard(pGraphics);
                break;

            case 64:
                paintLevel(pGraphics);
                break;

            case 65:
                render(pGraphics);
                break;

            case 66:
                paintStage(pGraphics);
                break;

            case 67:
                paintGame(pGraphics);
                break;
        }
    }

    /** 游戏主循环，每帧约100毫秒 */
    public void run() {
        // The loop only ends through an exception. Any exception thrown by an update, sleep or
        // paint ends the game thread after it is printed.
        try {
            while (true) {
                long startTime = System.currentTimeMillis();
                switch (scene) {

                    // At about 100 ms per frame, scene 0 lasts about 2 s (20 frames) and scene 1
                    // about 1 s (10 frames).
                    case 0:
                        animFrame++;
                        if (animFrame == 20) {
                            setScene(1, 0);
                        }
                        break;

                    case 1:
                        animFrame++;
                        if (animFrame == 10) {
                            setScene(2, 0);
                        }
                        break;

                    case 2:
                        animFrame++;
                        if (animFrame > 30) {
                            setScene(3, 0);
                            // The intro images are released here. After this point paint cases 0
                            // to 2 must not run again, because they dereference frameImages.
                            frameImages = (Image[]) null;
                        }
                        break;

                    case 4:
                        stepScene(pendingScene);
                        break;

                    // Scene 5 idles by cycling animFrame through 44, 45 and 46. A menu move sets
                    // it to 47, it plays 47 to 51, and at 51 it drops back to 44.
                    case 5:
                        if (animFrame == 46) {
                            animFrame = 44;
                            break;
                        }
                        if (animFrame > 50) {
                            animFrame = 44;
                            break;
                        }
                        animFrame++;
                        break;

                    case 10:
                        // && binds tighter than ||, so this reads as comboCount == 10 || (coins <
                        // 25 && state != 5). The !fadeOut guard makes the end-of-day message and
                        // cellType get set only once, until a key press clears fadeOut.
                        if ((comboCount == 10 || coins < 25 && state != 5)
                                && !fadeOut) {
                            fadeOut = true;
                            if (comboCount == 10) {
                                feedbackText = "今天很累了，该休息了。";
                            } else if (coins < 25) {
                                feedbackText = "不好，钱包空了，回去睡觉吧。";
                            }
                            cellType = 1;
                        }
                        break;

                    case 18:
                        // The scroll limit is (height - 320) / 2 + 10 frames. Example: a 600 px
                        // image stops at 150.
                        if (animFrame < (backgroundImage.getHeight() - 320) / 2
                                + 10) {
                            animFrame++;
                        }
                        break;

                    case 60:
                        updateMoles();
                        break;

                    case 61:
                        updateMelons();
                        break;

                    case 62:
                        updateMelonsRandom();
                        break;

                    case 63:
                        updateTimer();
                        break;

                    case 64:
                        tickGame();
                        break;

                    case 65:
                        update();
                        break;

                    case 67:
                        updateTick();
                        break;
                }
                // Pads each frame to about 100 ms. Example: 30 ms of work leaves a 70 ms sleep.
                // Work of 100 ms or more gets no sleep, and the frame runs long.
                long processTime = System.currentTimeMillis() - startTime;

                if (processTime < 100) {
                    Thread.sleep(100 - processTime);
                }

                repaint();
                // serviceRepaints blocks until the pending paint finishes, so the next update
                // never runs while a frame is still being drawn.
                serviceRepaints();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /** 返回 0 到 j-1 之间的随机数 */
    private int randomInt(int j) {
        // Clearing the sign bit makes the remainder non-negative, so the result is in 0..j-1.
        // Example: nextInt() = -7 becomes 0x7FFFFFF9, and that value % 4 gives 1. j must be
        // positive, because j = 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % j;
    }

    /** 按键处理 */
    public synchronized void keyPressed(int keyCode) {
        switch (scene) {
            case 3:
                if (keyCode == KEY_SOFT_LEFT) {
                    musicEnabled = true;
                    setStage(5);
                } else if (keyCode == KEY_SOFT_RIGHT) {
                    musicEnabled = false;
                    setStage(5);
                }
                break;

            case 50:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        if (!autoAdvance) {
                            setStage(5);
                        } else {
                            autoAdvance = false;
                        }
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    // 53 is the '5' key. 50, 56, 52 and 54 ('2', '8', '4', '6') mirror up, down,
                    // left and right throughout.
                    case 53:
                        // The menu row is used directly as the index into clearedFlags. Rows must
                        // therefore stay below 8, and a locked entry (flag not 1) ignores the
                        // press.
                        caseIndex = (byte) selectedRow;
                        if (clearedFlags[caseIndex] == 1) {
                            counter = 0;
                            comboLevel = 0;
                            demoMode = true;
                            // Rows 1 and 2 take two presses. The first opens a 3-item submenu, and
                            // the second copies the chosen item into chapter before the game
                            // starts.
                            if (selectedRow == 1 || selectedRow == 2) {
                                if (!autoAdvance) {
                                    autoAdvance = true;
                                    delayFrames = 5;
                                    itemCount = 3;
                                    selectedItem = 0;
                                    scrollOffset = 0;
                                } else {
                                    chapter = selectedItem;
                                    selectedItem = 0;
                                    animationDelay = 1;
                                    animationStep = 4;
                                    // Mini-game scenes are numbered 60 + caseIndex, so rows 0 to 7
                                    // map to scenes 60 to 67. That is why paint, run and
                                    // keyPressed all handle 60 to 67.
                                    setStage(60 + caseIndex);
                                }
                            } else {
                                itemCount = 0;
                                selectedItem = 0;
                                scrollOffset = 0;
                                autoAdvance = true;
                                setStage(60 + caseIndex);
                            }
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case 56:
                    case 50:
                        if (!autoAdvance) {
                            moveMenuRow(keyCode);
                        } else {
                            moveMenuColumn(keyCode);
                        }
                        break;
                }
                break;

            case 13:
                idleTicks = 0;
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        if (confirmPending) {
                            confirmPending = false;
                        } else {
                            setStage(10);
                        }
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // The purchase needs two presses. The first opens the yes/no prompt with
                        // the cursor on 1. updateSubState runs only if the cursor is on 0 when the
                        // second press comes.
                        if (confirmPending) {
                            if (cursorRow2 == 0) {
                                updateSubState();
                            }
                            confirmPending = false;
                        } else {
                            confirmPending = true;
                            cursorRow2 = 1;
                        }
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case 52:
                    case 54:
                        cursorRow2 = cursorRow2 == 0 ? 1 : 0;
                        break;

                    case KEY_UP:
                    case 50:
                        if (!confirmPending) {
                            selectedItem = selectedItem == 0 ? 0 : selectedItem - 1;
                            // Moving up scrolls the view only when the selection goes above the
                            // first visible row.
                            cursorRow = selectedItem >= cursorRow ? cursorRow
                                    : cursorRow - 1;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                            animFrame = -80;
                        }
                        break;

                    case KEY_DOWN:
                    case 56:
                        if (!confirmPending) {
                            selectedItem = selectedItem == itemCount - 1 ? itemCount - 1
                                    : selectedItem + 1;
                            // Four list rows are visible, starting at cursorRow. The view scrolls
                            // down one row only when the selection passes cursorRow + 3.
                            cursorRow = cursorRow + 3 >= selectedItem ? cursorRow
                                    : cursorRow + 1;
                            // The upper clamp must come before the clamp to 0. With fewer than
                            // four items, itemCount - 4 is negative, and the next check brings it
                            // back to 0. Example: with itemCount 10, cursorRow never exceeds 6.
                            if (cursorRow > itemCount - 4) {
                                cursorRow = itemCount - 4;
                            }
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                            animFrame = -80;
                        }
                        break;
                }
                break;

            case 15:
                setStage(5);
                break;

            case 16:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setStage(5);
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // flags2 is 3 rows by 7 levels. The level passed to loadLevel is 1-based.
                        if (flags2[selectedRow][selectedItem] == 1) {
                            state = 0;
                            chapter = selectedRow;
                            savedRow = chapter;
                            loaded = true;
                            loadLevel(chapter, selectedItem + 1);
                            setStage(11);
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case 50:
                    case 56:
                        // itemCount must be set before the move so that wrapping uses this row's
                        // level count: 7 levels in row 2 and 6 in the others.
                        itemCount = selectedRow == 2 ? 7 : 6;
                        moveMenuColumn(keyCode);
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case 52:
                    case 54:
                        moveMenuRow(keyCode);
                        // Switching rows always returns the level cursor to the first level.
                        selectedItem = 0;
                        animFrame = 0;
                        break;
                }
                break;

            case 17:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // Resuming from pause assigns scene directly rather than calling setScene,
                        // so the paused scene's fields are left as they were.
                        scene = previousScene;
                        playMusic(musicTrack, -1);
                        break;
                }
                break;

            case 18:
                // 滚动未结束时直接跳到终点，否则继续
                if (animFrame < (backgroundImage.getHeight() - 320) / 2 + 10) {
                    animFrame = (backgroundImage.getHeight() - 320) / 2 + 10;
                    break;
                }
                advanceText();
                break;

            case 60:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    queueKey(keyCode);
                }
                break;

            case 61:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleSetupKey(keyCode);
                }
                break;

            case 62:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleDigitKey(keyCode);
                }
                break;

            case 63:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleActionKey(keyCode);
                }
                break;

            case 64:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleMoveKey(keyCode);
                }
                break;

            case 65:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleKey2(keyCode);
                }
                break;

            case 66:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleKeyAction(keyCode);
                }
                break;

            case 67:
                if (autoAdvance) {
                    handleKey3(keyCode);
                } else {
                    handleKey(keyCode);
                }
                break;

            case 6:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // The page view returns to the main menu only when it was opened from
                        // there. Otherwise it goes to the pause menu, with a row count matching
                        // demoMode.
                        if (returnScene == 5) {
                            setScene(returnScene, returnRowCount);
                        } else {
                            scene = 12;
                            if (!demoMode) {
                                menuRowCount = 4;
                            } else {
                                menuRowCount = 5;
                            }
                            selectedRow = 0;
                        }
                        dialogLines = (String[][]) null;
                        contactInfo = null;
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                        moveMenuRow(keyCode);
                        break;
                }
                break;

            case 7:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setScene(returnScene, returnRowCount);
                        contactInfo = null;
                        break;
                }
                break;

            case 9:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // The profile screen confirms in three stages. The first press picks the
                        // chapter and opens the submenu with a 5-frame delay. A press during the
                        // delay skips it, and only a press after the delay starts the game.
                        if (autoAdvance && delayFrames == 0) {
                            if (selectedItem == 0) {
                                // Item 0 continues from the save when one exists, and loadedSave
                                // then chooses between scene 10 and scene 11. Every other path
                                // starts fresh at scene 11.
                                if (saveStore.getRecordCount() != 0) {
                                    initState();
                                    loadGame();
                                    if (loadedSave) {
                                        confirmOpen = false;
                                        setStage(10);
                                    } else {
                                        setStage(11);
                                        autoAdvance = false;
                                    }
                                } else {
                                    initState();
                                    setStage(11);
                                    autoAdvance = false;
                                }
                            } else {
                                initState();
                                setStage(11);
                                autoAdvance = false;
                            }
                        } else if (autoAdvance && delayFrames != 0) {
                            delayFrames = 0;
                        } else {
                            chapter = selectedRow;
                            autoAdvance = true;
                            delayFrames = 5;
                        }
                        break;

                    case KEY_SOFT_RIGHT:
                        if (!autoAdvance) {
                            setStage(5);
                        } else {
                            autoAdvance = false;
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case 50:
                    case 56:
                        if (autoAdvance) {
                            moveMenuColumn(keyCode);
                        }
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case 52:
                    case 54:
                        // A new slide starts only once the previous one has finished (scrollOffset
                        // back at 0). Each slide lasts 5 frames at 28 px per frame, which moves
                        // the cards 140 px.
                        if (!autoAdvance && scrollOffset == 0) {
                            animFrame = 0;
                            if (keyCode == KEY_LEFT || keyCode == 52) {
                                // Moving left wraps row 0 to row 2. The card at index (selectedRow
                                // + 2) % 3 is parked at x = -160 and slides right, since
                                // actionState is +28.
                                selectedRow = selectedRow == 0 ? 2 : selectedRow - 1;
                                if (selectedRow == 0) {
                                    blocks[2][0] = -160;
                                } else if (selectedRow == 1) {
                                    blocks[0][0] = -160;
                                } else if (selectedRow == 2) {
                                    blocks[1][0] = -160;
                                }
                                actionState = 28;
                                scrollOffset = 5;
                            } else if (keyCode == KEY_RIGHT
                                    || keyCode == 54) {
                                // Moving right wraps row 2 to row 0. The card at index
                                // (selectedRow + 1) % 3 is parked at x = 400 and slides left,
                                // since actionState is -28.
                                selectedRow = selectedRow == 2 ? 0 : selectedRow + 1;
                                if (selectedRow == 0) {
                                    blocks[1][0] = 400;
                                } else if (selectedRow == 1) {
                                    blocks[2][0] = 400;
                                } else if (selectedRow == 2) {
                                    blocks[0][0] = 400;
                                }
                                actionState = -28;
                                scrollOffset = 5;
                            }
                        }
                        break;
                }
                break;

            case 10:
                // With the sub-dialog open, only close and row moves are handled, and the return
                // keeps the key away from the normal scene-10 controls.
                if (confirmOpen) {
                    switch (keyCode) {
                        case KEY_SOFT_RIGHT:
                            dialogLines = (String[][]) null;
                            altMenuTable = (String[][]) null;
                            confirmOpen = false;
                            animFrame = -80;
                            // Closing the sub-dialog restores the 6-row scene-10 menu.
                            menuRowCount = 6;
                            selectedRow = 0;
                            break;

                        case KEY_UP:
                        case KEY_DOWN:
                        case 50:
                        case 56:
                            moveMenuRow(keyCode);
                            break;
                    }
                    return;
                }
                // While the end-of-day message is showing, any key only dismisses it and never
                // reaches the normal controls.
                if (!fadeOut) {
                    switch (keyCode) {
                        case KEY_SOFT_LEFT:
                            if (!autoAdvance && !active) {
                                enterScene();
                            } else {
                                handleAction();
                            }
                            break;

                        case KEY_FIRE:
                        case 53:
                            animFrame = -80;
                            handleAction();
                            break;

                        case KEY_LEFT:
                        case 52:
                            if (!confirmPending) {
                                if (!autoAdvance) {
                                    navigateUp();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            } else {
                                cursorRow2 = cursorRow2 == 0 ? 1 : 0;
                            }
                            break;

                        case KEY_RIGHT:
                        case 54:
                            if (!confirmPending) {
                                if (!autoAdvance) {
                                    navigateDown();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            } else {
                                cursorRow2 = cursorRow2 == 0
                                        ? 1
                                        : 0;
                            }
                            break;

                        case KEY_UP:
                        case 50:
                            if (!confirmPending) {
                                if (!autoAdvance) {
                                    navigateBack();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            }
                            break;

                        case KEY_DOWN:
                        case 56:
                            if (!confirmPending) {
                                if (!autoAdvance) {
                                    navigateNext();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            }
                            break;

                        // When active is set, the right soft key turns into a 4-item submenu with
                        // a 5-frame delay. Otherwise it leaves to the map.
                        case KEY_SOFT_RIGHT:
                            if (!confirmPending) {
                                if (active) {
                                    active = false;
                                    autoAdvance = true;
                                    delayFrames = 5;
                                    itemCount = 4;
                                    selectedItem = 0;
                                } else {
                                    autoAdvance = false;
                                    enterMap(0);
                                }
                            } else {
                                confirmPending = false;
                            }
                            break;
                    }
                } else {
                    fadeOut = false;
                    // Unlike the check in run, this condition ignores state. comboCount is cleared
                    // only after checkStageAdvance has run.
                    if (comboCount == 10
                            || coins < 25) {
                        loadMapImage(cellType);

                        if (checkStageAdvance()) {
                            autoAdvance = false;
                            setScene(11, 0);
                            selectedItem = 0;
                            itemCount = 0;
                        } else {
                            autoAdvance = false;
                            state = 3;
                            setStage(11);
                        }
                        comboCount = 0;
                    } else {
                        enterMap(0);
                    }
                }
                break;

            case 11:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                        enterScene();
                        break;

                    case KEY_FIRE:
                    case 53:
                        advanceText();
                        break;

                    case KEY_LEFT:
                    case 52:
                        branchIndex = branchIndex == 0
                                ? 0
                                : branchIndex - 1;
                        break;

                    case KEY_RIGHT:
                    case 54:
                        // branchIndex runs from 0 to optionCount inclusive, so there are
                        // optionCount + 1 choices. It clamps at both ends and does not wrap.
                        branchIndex = branchIndex == optionCount
                                ? optionCount
                                : branchIndex + 1;
                        break;
                }
                break;

            case 12:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        // The pause menu has 4 rows in story mode and 5 in mini-game mode. The
                        // mini-game layout adds setupStage at row 1, so the later rows shift down
                        // by one.
                        if (!demoMode) {
                            if (selectedRow == 0) {
                                scene = returnScene;
                                menuRowCount = returnRowCount;
                                selectedRow = savedRow;
                                if (hasBackground) {
                                    resetAssets();
                                }
                                // Returning to scene 10 reloads its 6 animation0 frames.
                                if (scene == 10) {
                                    loadImages("animation0", 6);
                                }
                            } else if (selectedRow == 1) {
                                // 切换音乐
                                musicEnabled = !musicEnabled;
                                if (musicEnabled) {
                                    playMusic(musicTrack, -1);
                                } else {
                                    stopMusic();
                                }
                            } else if (selectedRow == 2) {
                                setStage(6);
                            } else if (selectedRow == 3) {
                                setStage(5);
                            }
                        } else if (selectedRow == 0) {
                            scene = returnScene;
                            menuRowCount = returnRowCount;
                            if (hasBackground) {
                                resetAssets();
                            }
                        } else if (selectedRow == 1) {
                            setupStage();
                            scene = returnScene;
                            menuRowCount = returnRowCount;
                            if (hasBackground) {
                                resetAssets();
                            }
                        } else if (selectedRow == 2) {
                            // 切换音乐
                            musicEnabled = !musicEnabled;
                            if (musicEnabled) {
                                playMusic(musicTrack, -1);
                            } else {
                                stopMusic();
                            }
                        } else if (selectedRow == 3) {
                            setStage(6);
                        } else if (selectedRow == 4) {
                            setStage(5);
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case 50:
                    case 56:
                        moveMenuRow(keyCode);
                        break;
                }
                break;

            case 5:
                // Any key during the opening animation (frames below 43) jumps straight to the
                // idle loop and is consumed. Frame 43 itself falls through, but confirm still
                // needs 44 or more.
                if (animFrame < 43) {
                    animFrame = 44;
                    return;
                }
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case 53:
                        if (animFrame >= 44) {
                            switch (selectedRow) {
                                case 0:
                                    setStage(9);
                                    break;

                                case 1:
                                    // 8 rows, one per entry in clearedFlags.
                                    setScene(50, 8);
                                    break;

                                case 2:
                                    savedRow = 0;

                                    setStage(16);
                                    break;

                                case 3: {
                                    // 切换音乐
                                    musicEnabled = !musicEnabled;
                                    if (musicEnabled) {
                                        playMusic(musicTrack, -1);
                                    } else {
                                        stopMusic();
                                    }
                                    break;
                                }

                                case 4: {
                                    returnScene = 5;
                                    // 7 rows, matching main menu cases 0 to 6, so the menu comes
                                    // back intact.
                                    returnRowCount = 7;
                                    setStage(6);
                                    break;
                                }

                                case 5: {
                                    returnScene = 5;
                                    returnRowCount = 7;
                                    setStage(7);
                                    break;
                                }

                                // notifyDestroyed ends the MIDlet without calling destroyApp.
                                case 6: {
                                    ((MIDlet) midlet).notifyDestroyed();
                                    break;
                                }
                            }
                        }
                        break;

                    case KEY_DOWN:
                    case KEY_UP:
                    case 50:
                    case 56:
                        // Moves are accepted only before frame 50. Setting 47 restarts the
                        // highlight animation, and cursorRow2 keeps the row that was selected
                        // before the move.
                        if (animFrame < 50) {
                            animFrame = 47;
                            cursorRow2 = selectedRow;
                            moveMenuRow(keyCode);
                        }
                        break;
                }
                break;
        }
    }

    /** 移动菜单行 */
    private void moveMenuRow(int keyCode) {
        // Right and '6' count as down, and left and '4' count as up, so the same code serves
        // horizontal menus. Both ends wrap, and menuRowCount must be at least 1.
        if (keyCode == KEY_DOWN || keyCode == KEY_RIGHT
                || keyCode == 54 || keyCode == 56) {
            selectedRow = selectedRow == menuRowCount - 1
                    ? 0
                    : selectedRow + 1;
        } else if (keyCode == KEY_UP || keyCode == KEY_LEFT
                || keyCode == 52 || keyCode == 50) {
            selectedRow = selectedRow == 0
                    ? menuRowCount - 1
                    : selectedRow - 1;
        }
    }

    /** 移动菜单列 */
    private void moveMenuColumn(int keyCode) {
        if (keyCode == KEY_DOWN || keyCode == KEY_RIGHT
                || keyCode == 54 || keyCode == 56) {
            // Same wrapping as moveMenuRow, but over selectedItem and itemCount. The shop list
            // (scene 13) clamps instead of wrapping.
            selectedItem = selectedItem == itemCount - 1 ? 0 : selectedItem + 1;
        } else if (keyCode == KEY_UP || keyCode == KEY_LEFT
                || keyCode == 52 || keyCode == 50) {
            selectedItem = selectedItem == 0
                    ? itemCount - 1
                    : selectedItem - 1;
        }
    }

    /** 键释放处理 */
    public void keyReleased(int i) {
        // keyHeld is cleared by the release of any key, not only the key that set it.
        keyHeld = false;
    }
}
