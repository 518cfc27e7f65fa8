import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    final int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
            .charWidth('\u56FD');

    /** 行高度 */
    final int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
            .getHeight();

    /** 每行字符数 */
    final int charsPerLine = (screenWidth / charWidth - 1) * 2;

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
    private int lastOption;

    private int dayCounter;

    private int affection;

    private int affectionAtLastChoice;

    private int comboCount;

    /** 金币数量 */
    private int coins;

    private int chapter;

    private int currentArea;

    private int state;

    private int gameState;

    private int cursorY;

    private int collected;

    private int hitCounter;

    private int columnIndex;

    /** 卡片滑动速度 */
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

    private int missesLeft;

    private int actionState;

    private int lastKey;

    private int timeLeft;

    private int bonusDelay;

    /** 商店提示横幅计时 */
    private int shopBannerTicks = 0;

    private int storyLevel;

    private int comboLevel;

    /** 返回的场景 */
    private int returnScene;

    /** 返回场景的菜单行数 */
    private int returnRowCount;

    private int shopMode;

    private int frameTick;

    private int blinkPhase;

    private int blinkCounter;

    private int swayCounter;

    private int swayOffset;

    private int comboBonus;

    private int textColor;

    private int gameLevel;

    private int openedArea;

    private int helpTopic;

    private int charIndex;

    private int blinkFrame;

    private int firstRunFlag;

    /** 气泡效果的位置 */
    private int randomX;

    private int randomY;

    private int targetsHit;

    /** 是否已加载保存游戏 */
    private boolean loadedSave = false;

    private boolean replaying = false;

    private boolean paused = false;

    /** 小游戏模式 */
    private boolean practiceMode = false;

    /** 按键保持标志 */
    private boolean keyHeld = false;

    private boolean bonusUnlocked = false;

    private boolean roundWon = false;

    /** 子菜单打开标志 */
    private boolean overlayOpen = false;

    private boolean active = false;

    private boolean flashOn = false;

    /** 提示消息显示标志 */
    private boolean messageShown = false;

    private boolean hasBackground = false;

    private boolean confirmOpen = false;

    private boolean saveChosen = false;

    /** 确认标志 */
    private boolean confirmPending = false;

    /** 状态消息 */
    private String feedbackText;

    private String[] lineTexts;

    private String[][] dialogLines;

    private String[][] extraPages;

    private String[] contactInfo;

    /** 状态文本 */
    private String statusText;

    private String characterName = "？？";

    private int[] lineFaces;

    private int fadeColor = 0;

    private int[][] valueGrid;

    /** 卡片横坐标 */
    private int[][] blocks;

    private int[][] spritePositions;

    private byte[][] flags;

    /** 关卡解锁标志 */
    private byte[][] chapterProgress = {
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0},
    };

    private byte[][] branches;

    /** 选中的小游戏 */
    private byte gameIndex;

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
    private Image[] logoImages;

    private Image[] backTiles;

    private Image[] arrowImages;

    private Image[] titleImages;

    private Image[] uiImages;

    private Image[] girlImages;

    private Image[] faceImages;

    private Image[] itemImages;

    private Image[] bubbleImages;

    private Image[] digitImages;

    private Image[] gameImages;

    private Image[] bonusImages;

    private Image[] animationImages;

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
            loadProgress(unlockStore);
        } else {
            unlockStore.addRecord(clearedFlags);
            unlockStore.addRecord(clearedFlags);
            saveProgress(unlockStore);
        }
    }

    /** 该方法由MIDP系统自动调用 */
    protected void paint(Graphics pGraphics) {
        // The DirectGraphics wrapper is built from the first Graphics passed in and reused on
        // every later paint.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(pGraphics);
        }
        // charWidth and lineHeight are measured with the same small plain system font, so the
        // text layout matches what is drawn.
        pGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (scene) {
            case 0:
                pGraphics.setColor(0xFFFFFF);
                pGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo is revealed left to right, 10 px per frame, inside a 20 px high clip.
                // Example: frame 5 shows 50 px, and frame 0 shows nothing. Frames 12 and 13 draw
                // it whole, and from frame 14 logoImages[3] is also drawn above it.
                if (animFrame < 12) {
                    // (240 - width) / 2 is the left edge of an image centered at x = 120.
                    pGraphics.setClip((240 - logoImages[2].getWidth()) / 2, 172,
                            animFrame * 10, 20);
                } else if (animFrame > 13) {
                    // Anchor 33 is HCENTER | BOTTOM, so this image sits directly above y = 172,
                    // where the next image's top edge (anchor 17, HCENTER | TOP) begins.
                    pGraphics.drawImage(logoImages[3], 120, 172, 33);
                }
                pGraphics.drawImage(logoImages[2], 120, 172, 17);
                break;

            case 1:
                pGraphics.setColor(0xFFFFFF);
                pGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 is HCENTER | VCENTER, which centers the image on the screen.
                pGraphics.drawImage(logoImages[4], 120, 160, 3);
                break;

            case 2:
                drawWipe(pGraphics, logoImages, animFrame);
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
                drawTitle(pGraphics);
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
                drawMapScreen(pGraphics);
                break;

            case 11:
                drawStoryScene(pGraphics);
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
                drawEndingPicture(pGraphics);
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
                drawGameMenu(pGraphics);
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
                            // to 2 must not run again, because they dereference logoImages.
                            logoImages = null;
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
                        // 25 && state != 5). The !messageShown guard makes the end-of-day message
                        // and currentArea get set only once, until a key press clears messageShown.
                        if ((comboCount == 10 || coins < 25 && state != 5)
                                && !messageShown) {
                            messageShown = true;
                            if (comboCount == 10) {
                                feedbackText = "今天很累了，该休息了。";
                            } else if (coins < 25) {
                                feedbackText = "不好，钱包空了，回去睡觉吧。";
                            }
                            currentArea = 1;
                        }
                        break;

                    case 18:
                        // The scroll limit is (height - 320) / 2 + 10 frames. Example: a 600 px
                        // image stops at 150.
                        if (animFrame < (backgroundImage.getHeight() - screenHeight) / 2
                                + 10) {
                            animFrame++;
                        }
                        break;

                    case 60:
                        updateShootingGame();
                        break;

                    case 61:
                        updateBlocks();
                        break;

                    case 62:
                        updateBlocksRandom();
                        break;

                    case 63:
                        updateTimer();
                        break;

                    case 64:
                        tickGame();
                        break;

                    case 65:
                        updateGame();
                        break;

                    case 67:
                        updateTargetGame();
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
                        if (!overlayOpen) {
                            setStage(5);
                        } else {
                            overlayOpen = false;
                        }
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    // The '5' key is fire, and '2', '8', '4' and '6' mirror up, down, left and
                    // right throughout.
                    case KEY_NUM5:
                        // The menu row is used directly as the index into clearedFlags. Rows must
                        // therefore stay below 8, and a locked entry (flag not 1) ignores the
                        // press.
                        gameIndex = (byte) selectedRow;
                        if (clearedFlags[gameIndex] == 1) {
                            gameLevel = 0;
                            comboLevel = 0;
                            practiceMode = true;
                            // Rows 1 and 2 take two presses. The first opens a 3-item submenu, and
                            // the second copies the chosen item into chapter before the game
                            // starts.
                            if (selectedRow == 1 || selectedRow == 2) {
                                if (!overlayOpen) {
                                    overlayOpen = true;
                                    delayFrames = 5;
                                    itemCount = 3;
                                    selectedItem = 0;
                                    scrollOffset = 0;
                                } else {
                                    chapter = selectedItem;
                                    selectedItem = 0;
                                    animationDelay = 1;
                                    animationStep = 4;
                                    // Mini-game scenes are numbered 60 + gameIndex, so rows 0 to 7
                                    // map to scenes 60 to 67. That is why paint, run and
                                    // keyPressed all handle 60 to 67.
                                    setStage(60 + gameIndex);
                                }
                            } else {
                                itemCount = 0;
                                selectedItem = 0;
                                scrollOffset = 0;
                                overlayOpen = true;
                                setStage(60 + gameIndex);
                            }
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case KEY_NUM8:
                    case KEY_NUM2:
                        if (!overlayOpen) {
                            moveMenuRow(keyCode);
                        } else {
                            moveMenuColumn(keyCode);
                        }
                        break;
                }
                break;

            case 13:
                shopBannerTicks = 0;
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
                    case KEY_NUM5:
                        // The purchase needs two presses. The first opens the yes/no prompt with
                        // the cursor on 1. confirmShopItem runs only if the cursor is on 0 when the
                        // second press comes.
                        if (confirmPending) {
                            if (cursorRow2 == 0) {
                                confirmShopItem();
                            }
                            confirmPending = false;
                        } else {
                            confirmPending = true;
                            cursorRow2 = 1;
                        }
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        cursorRow2 = cursorRow2 == 0 ? 1 : 0;
                        break;

                    case KEY_UP:
                    case KEY_NUM2:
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
                    case KEY_NUM8:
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
                    case KEY_NUM5:
                        // chapterProgress is 3 rows by 7 levels. The level passed to startChapter is
                        // 1-based.
                        if (chapterProgress[selectedRow][selectedItem] == 1) {
                            state = 0;
                            chapter = selectedRow;
                            savedRow = chapter;
                            replaying = true;
                            startChapter(chapter, selectedItem + 1);
                            setStage(11);
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        // itemCount must be set before the move so that wrapping uses this row's
                        // level count: 7 levels in row 2 and 6 in the others.
                        itemCount = selectedRow == 2 ? 7 : 6;
                        moveMenuColumn(keyCode);
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case KEY_NUM4:
                    case KEY_NUM6:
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
                    case KEY_NUM5:
                        // Resuming from pause assigns scene directly rather than calling setScene,
                        // so the paused scene's fields are left as they were.
                        scene = previousScene;
                        playMusic(musicTrack, -1);
                        break;
                }
                break;

            case 18:
                // 滚动未结束时直接跳到终点，否则继续
                if (animFrame < (backgroundImage.getHeight() - screenHeight) / 2 + 10) {
                    animFrame = (backgroundImage.getHeight() - screenHeight) / 2 + 10;
                    break;
                }
                advanceText();
                break;

            case 60:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    queueKey(keyCode);
                }
                break;

            case 61:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleSetupKey(keyCode);
                }
                break;

            case 62:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleDigitKey(keyCode);
                }
                break;

            case 63:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleActionKey(keyCode);
                }
                break;

            case 64:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleMoveKey(keyCode);
                }
                break;

            case 65:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    onGameKey(keyCode);
                }
                break;

            case 66:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleKeyAction(keyCode);
                }
                break;

            case 67:
                if (overlayOpen) {
                    handleOverlayKey(keyCode);
                } else {
                    handleKey(keyCode);
                }
                break;

            case 6:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // The page view returns to the main menu only when it was opened from
                        // there. Otherwise it goes to the pause menu, with a row count matching
                        // practiceMode.
                        if (returnScene == 5) {
                            setScene(returnScene, returnRowCount);
                        } else {
                            scene = 12;
                            if (!practiceMode) {
                                menuRowCount = 4;
                            } else {
                                menuRowCount = 5;
                            }
                            selectedRow = 0;
                        }
                        dialogLines = null;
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
                    case KEY_NUM5:
                        // The profile screen confirms in three stages. The first press picks the
                        // chapter and opens the submenu with a 5-frame delay. A press during the
                        // delay skips it, and only a press after the delay starts the game.
                        if (overlayOpen && delayFrames == 0) {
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
                                        overlayOpen = false;
                                    }
                                } else {
                                    initState();
                                    setStage(11);
                                    overlayOpen = false;
                                }
                            } else {
                                initState();
                                setStage(11);
                                overlayOpen = false;
                            }
                        } else if (overlayOpen && delayFrames != 0) {
                            delayFrames = 0;
                        } else {
                            chapter = selectedRow;
                            overlayOpen = true;
                            delayFrames = 5;
                        }
                        break;

                    case KEY_SOFT_RIGHT:
                        if (!overlayOpen) {
                            setStage(5);
                        } else {
                            overlayOpen = false;
                        }
                        break;

                    case KEY_UP:
                    case KEY_DOWN:
                    case KEY_NUM2:
                    case KEY_NUM8:
                        if (overlayOpen) {
                            moveMenuColumn(keyCode);
                        }
                        break;

                    case KEY_LEFT:
                    case KEY_RIGHT:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        // A new slide starts only once the previous one has finished (scrollOffset
                        // back at 0). Each slide lasts 5 frames at 28 px per frame, which moves
                        // the cards 140 px.
                        if (!overlayOpen && scrollOffset == 0) {
                            animFrame = 0;
                            if (keyCode == KEY_LEFT || keyCode == KEY_NUM4) {
                                // Moving left wraps row 0 to row 2. The card at index (selectedRow
                                // + 2) % 3 is parked at x = -160 and slides right, since
                                // eventState is +28.
                                selectedRow = selectedRow == 0 ? 2 : selectedRow - 1;
                                if (selectedRow == 0) {
                                    blocks[2][0] = -160;
                                } else if (selectedRow == 1) {
                                    blocks[0][0] = -160;
                                } else if (selectedRow == 2) {
                                    blocks[1][0] = -160;
                                }
                                eventState = 28;
                                scrollOffset = 5;
                            } else if (keyCode == KEY_RIGHT
                                    || keyCode == KEY_NUM6) {
                                // Moving right wraps row 2 to row 0. The card at index
                                // (selectedRow + 1) % 3 is parked at x = 400 and slides left,
                                // since eventState is -28.
                                selectedRow = selectedRow == 2 ? 0 : selectedRow + 1;
                                if (selectedRow == 0) {
                                    blocks[1][0] = 400;
                                } else if (selectedRow == 1) {
                                    blocks[2][0] = 400;
                                } else if (selectedRow == 2) {
                                    blocks[0][0] = 400;
                                }
                                eventState = -28;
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
                            dialogLines = null;
                            extraPages = null;
                            confirmOpen = false;
                            animFrame = -80;
                            // Closing the sub-dialog restores the 6-row scene-10 menu.
                            menuRowCount = 6;
                            selectedRow = 0;
                            break;

                        case KEY_UP:
                        case KEY_DOWN:
                        case KEY_NUM2:
                        case KEY_NUM8:
                            moveMenuRow(keyCode);
                            break;
                    }
                    return;
                }
                // While the end-of-day message is showing, any key only dismisses it and never
                // reaches the normal controls.
                if (!messageShown) {
                    switch (keyCode) {
                        case KEY_SOFT_LEFT:
                            if (!overlayOpen && !active) {
                                openPauseMenu();
                            } else {
                                handleAction();
                            }
                            break;

                        case KEY_FIRE:
                        case KEY_NUM5:
                            animFrame = -80;
                            handleAction();
                            break;

                        case KEY_LEFT:
                        case KEY_NUM4:
                            if (!confirmPending) {
                                if (!overlayOpen) {
                                    navigateLeft();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            } else {
                                cursorRow2 = cursorRow2 == 0 ? 1 : 0;
                            }
                            break;

                        case KEY_RIGHT:
                        case KEY_NUM6:
                            if (!confirmPending) {
                                if (!overlayOpen) {
                                    navigateRight();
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
                        case KEY_NUM2:
                            if (!confirmPending) {
                                if (!overlayOpen) {
                                    navigateUp();
                                } else {
                                    moveMenuColumn(keyCode);
                                }
                                animFrame = -80;
                            }
                            break;

                        case KEY_DOWN:
                        case KEY_NUM8:
                            if (!confirmPending) {
                                if (!overlayOpen) {
                                    navigateDown();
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
                                    overlayOpen = true;
                                    delayFrames = 5;
                                    itemCount = 4;
                                    selectedItem = 0;
                                } else {
                                    overlayOpen = false;
                                    enterMap(0);
                                }
                            } else {
                                confirmPending = false;
                            }
                            break;
                    }
                } else {
                    messageShown = false;
                    // Unlike the check in run, this condition ignores state. comboCount is cleared
                    // only after checkStageAdvance has run.
                    if (comboCount == 10
                            || coins < 25) {
                        loadMapImage(currentArea);

                        if (checkStageAdvance()) {
                            overlayOpen = false;
                            setScene(11, 0);
                            selectedItem = 0;
                            itemCount = 0;
                        } else {
                            overlayOpen = false;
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
                        openPauseMenu();
                        break;

                    case KEY_FIRE:
                    case KEY_NUM5:
                        advanceText();
                        break;

                    case KEY_LEFT:
                    case KEY_NUM4:
                        branchIndex = branchIndex == 0
                                ? 0
                                : branchIndex - 1;
                        break;

                    case KEY_RIGHT:
                    case KEY_NUM6:
                        // branchIndex runs from 0 to lastOption inclusive, so there are
                        // lastOption + 1 choices. It clamps at both ends and does not wrap.
                        branchIndex = branchIndex == lastOption
                                ? lastOption
                                : branchIndex + 1;
                        break;
                }
                break;

            case 12:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        // The pause menu has 4 rows in story mode and 5 in mini-game mode. The
                        // mini-game layout adds 重新开始 at row 1, so the later rows shift down
                        // by one.
                        if (!practiceMode) {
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
                            scene = returnScene;
                            menuRowCount = returnRowCount;
                            if (hasBackground) {
                                resetAssets();
                            }
                            setupMiniGame();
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
                    case KEY_NUM2:
                    case KEY_NUM8:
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
                    case KEY_NUM5:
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
                                    midlet.notifyDestroyed();
                                    break;
                                }
                            }
                        }
                        break;

                    case KEY_DOWN:
                    case KEY_UP:
                    case KEY_NUM2:
                    case KEY_NUM8:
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
                || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
            selectedRow = selectedRow == menuRowCount - 1
                    ? 0
                    : selectedRow + 1;
        } else if (keyCode == KEY_UP || keyCode == KEY_LEFT
                || keyCode == KEY_NUM4 || keyCode == KEY_NUM2) {
            selectedRow = selectedRow == 0
                    ? menuRowCount - 1
                    : selectedRow - 1;
        }
    }

    /** 移动菜单列 */
    private void moveMenuColumn(int keyCode) {
        if (keyCode == KEY_DOWN || keyCode == KEY_RIGHT
                || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
            // Same wrapping as moveMenuRow, but over selectedItem and itemCount. The shop list
            // (scene 13) clamps instead of wrapping.
            selectedItem = selectedItem == itemCount - 1 ? 0 : selectedItem + 1;
        } else if (keyCode == KEY_UP || keyCode == KEY_LEFT
                || keyCode == KEY_NUM4 || keyCode == KEY_NUM2) {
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

    /**
     * Starts the game thread and loads the logo, background and button images.
     */
    private void start() {
        // Start the thread for animation and the whole game.
        thread = new Thread(this);
        thread.start();
        // Load frames for the start logo.
        logoImages = new Image[5];
        byte index = 0;
        try {
            // An exception ends the loop, so later logo frames stay null.
            for (; index < logoImages.length; index++) {
                logoImages[index] = Image.createImage("/Image/logo" + index + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Save a pair of different pictures to alternate the background.
        backTiles = loadImageArray("back", 2);
        arrowImages = loadImageArray("botton", 2);

        setScene(0, 0);
    }

    /**
     * Switches to stage 4 and stores the given value.
     * 
     * @param scene
     *            value kept for stage 4
     */
    private void setStage(int scene) {
        // The argument is kept in pendingScene; the switch itself is always to stage 4 with data 0.
        setScene(4, 0);
        pendingScene = scene;
    }

    /**
     * Runs one loading step of the given stage. Each call advances the step
     * counter by one.
     * 
     * @param i
     *            stage ID
     */
    private void stepScene(int i) {
        // The counter is raised before the switch, so the first call after setScene runs step 1.
        // Each stage's last step calls setScene, which sets the counter back to 0 (or -80).
        ++animFrame;
        switch (i) {
            case 5: // Load title and menu images.
                if (animFrame == 1) {
                    countdownNumbers = null;
                    titleImages = null;
                    // The 28 slots hold title0 to title27.
                    titleImages = new Image[28];
                    loadImageRange(0, 10, titleImages, "title");
                } else if (animFrame == 2) {
                    loadImageRange(11, 20, titleImages, "title");
                } else if (animFrame == 3) {
                    loadImageRange(21, 24, titleImages, "title");
                } else if (animFrame == 4) {
                    loadImageRange(24, 27, titleImages, "title");
                } else if (animFrame == 5) {
                    uiImages = loadImageArray("menu", 11);
                } else if (animFrame == 6) {
                    lineTexts = null;
                    lineFaces = null;
                    faceImages = null;
                    backgroundImage = null;
                    faceImages = loadImageArray("face1", 4);
                    dialogLines = null;
                    contactInfo = null;
                    background = null;
                } else if (animFrame == 7) {
                    replaying = false;
                    state = 0;
                    bonusUnlocked = false;
                    practiceMode = false;
                    overlayOpen = false;
                    bubbleImages = null;
                    background = null;
                    flashImage = null;
                    musicTrack = 3;
                    playMusic(musicTrack, -1);
                    // setScene resets the step counter to 0 and stores 7 as the stage data.
                    setScene(i, 7);
                }
                break;
            case 6: // Game instructions.
                if (animFrame == 1) {
                    // Stages 9 and 16 release titleImages, so here only three title images are
                    // reloaded into a fresh 28-slot array.
                    if (titleImages == null) {
                        titleImages = new Image[28];
                        titleImages[13] = loadImage("title13");
                        titleImages[25] = loadImage("title25");
                        titleImages[27] = loadImage("title27");
                    }
                    loadImages("animation", 4);
                } else if (animFrame == 2) {
                    String helpText[] = new String[] {
                            "一. 故事概述",
                            "在气候宜人的假日沙滩和心仪的女孩度过自己的假日，与女孩一同游乐和送她们喜欢的礼物可是亲近对方的重要手段，多去各个地方闲逛也许还会有意想不到的收获。",
                            "可供选择的三个女孩子性格各异，接近她们是需要不同的方法和手段的，在七天之内让美媚倾心于你是游戏的主要目的。",
                            "二. 按键介绍",
                            "导航键和2，4，6，8控制方向，5键确定和加快对白。",
                            "三. 游戏规则",
                            "女孩的亲密度决定了游戏进程。",
                            "赠送道具和参与小游戏都可以增加亲密度，但是每天活动的次数是有限的，努力吧！",
                            "当每天的活动次数达到上限后会强制回宾馆休息。", "场景会随着时间的进程而逐个开启。" };
                    if (dialogLines == null) {
                        dialogLines = wrapTextPages(helpText, charWidth, lineHeight, 150, 250);
                    }
                    // dialogLines is built only once and kept across visits. Its length is the
                    // page count passed to setScene in step 3.
                    menuRowCount = dialogLines.length; // Number of pages
                } else if (animFrame == 3) {
                    setScene(i, menuRowCount);
                }
                break;
            case 7: // Developer contact information.
                if (animFrame == 1) {
                    if (titleImages == null) {
                        titleImages = new Image[28];
                        titleImages[13] = loadImage("title13");
                        titleImages[25] = loadImage("title25");
                        titleImages[27] = loadImage("title27");
                    }
                    loadImages("animation", 4);
                } else if (animFrame == 2) {
                    contactInfo = new String[] { "名称：蓝鲸互娱（样例）", "软件制作组", "简称：蓝鲸互娱", "客服邮箱：", "support@bluewhale.example",
                            "客服电话：", "012-34567890" };
                    menuRowCount = 1;
                } else if (animFrame == 3) {
                    setScene(i, menuRowCount);
                }
                break;
            case 9: // Load girl sprites and start the intro.
                if (animFrame == 1) {
                    titleImages = null;
                    faceImages = null;

                    // Three rows of four values. Column 0 is set here and the other columns in
                    // step 4.
                    blocks = new int[3][4];
                    blocks[0][0] = -20;
                    blocks[1][0] = 120;
                    blocks[2][0] = 260;
                } else if (animFrame == 2) {
                    girlImages = new Image[14];
                    loadImageRange(0, 6, girlImages, "girl");
                } else if (animFrame == 3) {
                    loadImageRange(7, 13, girlImages, "girl");

                } else if (animFrame == 4) {
                    blocks[0][1] = 1;
                    blocks[1][1] = 0;
                    blocks[2][1] = 2;
                    blocks[0][2] = 8;
                    blocks[1][2] = 10;
                    blocks[2][2] = 12;
                    blocks[0][3] = 30;
                    blocks[1][3] = 23;
                    blocks[2][3] = 30;
                } else if (animFrame == 5) {
                    setSingleLine("“在接下来的八天中，我将在这充满阳光和沙滩的小岛上度过，真不知道我在这期间会有什么样的艳遇呢？”", -1);
                    selectedItem = 0;
                    itemCount = 0;
                    musicTrack = 0;
                    loadMapImage(9);
                    playMusic(musicTrack, -1);
                    setScene(18, 0);
                }
                break;
            case 10: // Enter the map.
                if (animFrame == 1) {
                    countdownNumbers = null;
                    itemImages = null;
                    faceImages = null;
                    gameImages = null;
                    if (bonusImages != null) {
                        bonusImages = null;
                    }
                    overlayOpen = false;
                    bonusUnlocked = false;
                    background = null;
                    flashImage = null;
                    loadFaces(chapter);
                } else if (animFrame == 2) {
                    digitImages = new Image[11];
                    for (int i2 = 0; i2 < 11; i2++) {
                        digitImages[i2] = loadImage("game" + (i2 + 77));
                    }
                } else if (animFrame == 3) {
                    overlayImage = loadImage("nopass");
                    final int tracks[] = {0, 1, 3, 5, 6};
                    // musicTrack is also the playMusic argument, so the map music is picked at
                    // random from these five values.
                    musicTrack = tracks[randomInt(tracks.length)];
                    playMusic(musicTrack, -1);
                } else if (animFrame == 4) {
                    enterMap(0);
                    setScene(i, 6);
                    // This must come after setScene, which has just set selectedRow to
                    // savedRow. In state 5 that value is replaced by 5.
                    if (state == 5) {
                        selectedRow = 5;
                    }
                    if (confirmOpen) {
                        buildText();
                    }
                }
                break;
            case 11: // Return to the current map.
                if (animFrame == 1) {
                    if (!replaying) {
                        // This runs only while replaying is false; stage 5 clears it.
                        loadDayText(dayCounter, currentArea);
                    }
                } else if (animFrame == 2) {
                    faceImages = null;
                    loadFaces(chapter);
                } else if (animFrame == 3) {
                    enterMap(currentArea);
                    setScene(i, 0);
                }
                break;
            case 13: // Load the item list.
                if (animFrame == 1) {
                    rebuildItemList(shopMode);
                } else if (animFrame == 2) {
                    itemImages = loadImageArray("item", 15);
                } else if (animFrame == 3) {
                    cursorRow = 0;
                    // branches must be non-null here; the item count is its length.
                    itemCount = branches.length;
                    selectedItem = 0;
                    setScene(i, 0);
                }
                break;
            case 15:
                if (animFrame == 1) {
                    girlImages = null;
                    faceImages = null;
                    itemImages = null;
                    loadMapImage(5);
                } else if (animFrame == 2) {
                    setScene(i, 0);
                }
                break;
            case 16: // Load girl and title sprites.
                if (animFrame == 1) {
                    titleImages = null;
                    faceImages = null;
                    girlImages = loadImageArray("girl", 8);
                } else if (animFrame == 2) {
                    titleImages = new Image[28];
                    loadImageRange(24, 27, titleImages, "title");
                    titleImages[13] = loadImage("title13");
                } else if (animFrame == 3) {
                    selectedItem = 0;
                    delayFrames = 10;
                    scrollOffset = 0;
                    setScene(i, 3);
                }
                break;

            case 60: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[40];
                    gameImages[39] = loadImage("game87");
                    countdownNumbers = loadImageArray("num", 3);
                    loadGameImages(19, 21);
                } else if (animFrame == 2) {
                    loadGameImages(22, 30);
                } else if (animFrame == 3) {
                    loadGameImages(31, 38);
                } else if (animFrame == 4) {
                    shiftX = 5;
                    showGameIntro(gameIndex);
                } else if (animFrame == 5) {
                    musicTrack = 5;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;
            case 61: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[93];
                    // These 17 empty slots are replaced by the loaded "games" set in step 5.
                    bonusImages = new Image[17];
                    // Only chapters 0 to 2 load a sprite range here, plus one of 90 to 92. Any
                    // other chapter loads nothing in this step.
                    switch (chapter) {
                        case 0:
                            loadGameImages(49, 53);
                            loadGameImages(90, 90);
                            break;
                        case 1:
                            loadGameImages(54, 61);
                            loadGameImages(91, 91);
                            break;
                        case 2:
                            loadGameImages(62, 66);
                            loadGameImages(92, 92);
                            break;

                    }
                } else if (animFrame == 2) {
                    loadGameImages(67, 76);
                } else if (animFrame == 3) {
                    loadGameImages(19, 21);
                    itemImages = loadImageArray("item", 14);
                    // Only slots 9 to 13 of the 14 item sprites are kept for this mini-game.
                    for (int i2 = 0; i2 < 9; i2++) {
                        itemImages[i2] = null;
                    }
                } else if (animFrame == 4) {
                    loadGameImages(78, 89);
                    showGameIntro(gameIndex);
                } else if (animFrame == 5) {
                    bonusImages = loadImageArray("games", 17);
                    // Initial state of the mini-game.
                    savedX = 10;
                    savedY = 20;
                    savedStep = 10;
                } else if (animFrame == 6) {
                    musicTrack = 4;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;
            case 62: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[93];
                    bonusImages = new Image[17];
                    switch (chapter) {
                        case 0:
                            loadGameImages(49, 53);
                            loadGameImages(90, 90);
                            break;
                        case 1:
                            loadGameImages(54, 61);
                            loadGameImages(91, 91);
                            break;
                        case 2:
                            loadGameImages(62, 66);
                            loadGameImages(92, 92);
                            break;
                        default:
                            break;
                    }
                } else if (animFrame == 2) {
                    loadGameImages(69, 70);
                    loadGameImages(19, 21);
                } else if (animFrame == 3) {
                    loadGameImages(88, 89);
                    bonusImages = loadImageArray("games", 17);
                } else if (animFrame == 4) {
                    loadGameImages(78, 87);
                } else if (animFrame == 5) {
                    showGameIntro(gameIndex);
                } else if (animFrame == 6) {
                    musicTrack = 2;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;
            case 63: // Mini-game setup.
                if (animFrame == 1) {
                    bonusUnlocked = true;
                    gameImages = new Image[90];
                    loadGameImages(39, 43);
                } else if (animFrame == 2) {
                    loadGameImages(44, 48);
                    loadGameImages(19, 21);
                } else if (animFrame == 3) {
                    showGameIntro(gameIndex);
                } else if (animFrame == 4) {
                    musicTrack = 1;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;
            case 64: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[100];
                    loadGameImages(39, 43);
                } else if (animFrame == 2) {
                    loadGameImages(44, 48);
                    loadGameImages(19, 21);
                } else if (animFrame == 3) {
                    loadGameImages(98, 99);
                    showGameIntro(gameIndex);
                } else if (animFrame == 4) {
                    musicTrack = 5;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;
            case 65: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[130];
                } else if (animFrame == 2) {
                    loadGameImages(100, 107);
                } else if (animFrame == 3) {
                    loadGameImages(108, 116);
                } else if (animFrame == 4) {
                    loadGameImages(117, 121);
                } else if (animFrame == 5) {
                    loadGameImages(122, 125);
                } else if (animFrame == 6) {
                    loadGameImages(126, 129);
                } else if (animFrame == 7) {
                    loadGameImages(19, 21);
                    showGameIntro(gameIndex);
                } else if (animFrame == 8) {
                    // init the situation
                    eventState = 1;
                    aimSpeed = 0;
                    // The board fields are reused with other values than stage 61's 10, 20 and 10.
                    savedX = 10;
                    savedStep = 1;
                    savedY = 1;
                    musicTrack = 6;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                    break;
                }
                break;
            case 66: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[22];
                    loadGameImages(0, 8);
                } else if (animFrame == 2) {
                    loadGameImages(9, 16);
                } else if (animFrame == 3) {
                    loadGameImages(17, 21);
                } else if (animFrame == 4) {
                    //设置事件
                    showGameIntro(gameIndex);
                    // Five coordinate pairs, each matched by a one-value row in blocks. This
                    // replaces the 3-by-4 blocks built by stage 9.
                    valueGrid = new int[][] { { -31, -20 }, { -43, 1 }, { -23, 23 }, { 31, 16 }, { 36, -17 } };
                    blocks = new int[][] { { 163 }, { 168 }, { 158 }, { 165 }, { 173 } };
                } else if (animFrame == 5) {
                    musicTrack = 5;
                    cursorY = 0;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                }
                break;

            case 67: // Mini-game setup.
                if (animFrame == 1) {
                    gameImages = new Image[98];
                    loadGameImages(0, 4);
                } else if (animFrame == 2) {
                    loadGameImages(10, 12);
                    loadGameImages(17, 18);
                    loadGameImages(19, 21);
                } else if (animFrame == 3) {
                    loadGameImages(93, 97);
                } else if (animFrame == 4) {
                    //设置事件
                    showGameIntro(gameIndex);
                } else if (animFrame == 5) {
                    musicTrack = 1;
                    playMusic(musicTrack, -1);
                    setScene(i, 0);
                    animationDelay = 0;
                }
                break;

        }
    }

    /**
     * Switches to a stage and restarts its step counter.
     * 
     * @param scene
     *            stage ID
     * @param data
     *            page count or parameter of the stage
     */
    private void setScene(int scene, int data) {
        this.scene = scene;
        this.menuRowCount = data;
        animFrame = 0;
        // Scene 13, and scene 10 unless confirmOpen is set, start animFrame at -80. There it is
        // the x offset of the scrolling description line, which so starts at x 160.
        if (scene == 13 || (scene == 10 && !confirmOpen)) {
            animFrame = -80;
        }
        // Stages 10 and 16 resume from savedRow. Every other stage restarts selectedRow at 0,
        // and stage 9 forces it to 1.
        if (scene != 10 && scene != 16) {
            selectedRow = 0;
        } else {
            selectedRow = savedRow;
        }
        if (scene == 9) {
            selectedRow = 1;
        }
    }

    /**
     * Enters a map.
     * 
     * @param mapID
     */
    private void enterMap(int mapID) {
        currentArea = mapID;
        // Only IDs 0 to 3 load a new map image. Higher IDs keep the current backgroundImage and
        // only reset the selection.
        if (mapID <= 3) { // Loading new map.
            loadMapImage(mapID);
        }
        selectedItem = 0;
        scrollOffset = itemCount = 0;
    }

    /**
     * Load map image
     * 
     * @param map
     */
    private void loadMapImage(int map) {
        backgroundImage = loadImage("map" + map);
        // Map 0 brings six animation0 frames and map 3 two game frames. Every other map, including
        // 5 and 9 used by stages 15 and 9, calls resetAssets instead.
        if (map == 0) {
            // to load map0 animation
            loadImages("animation0", 6);
        } else if (map == 3) {
            loadImages("game", 2);
        } else {
            resetAssets();
        }
    }

    /**
     * Load face portraits of a girl.
     * 
     * @param ID
     *            girl ID
     */
    private void loadFaces(int ID) {
        // For set 0, slot 2 stays null. Code that draws faceImages[2], as drawTitle does, needs a
        // set other than 0.
        if (ID == 0) {
                // Set 0 has no image at index 2.
                faceImages = new Image[4];
                faceImages[0] = loadImage("face00");
                faceImages[1] = loadImage("face01");
                faceImages[3] = loadImage("face03");
        } else {
            faceImages = loadImageArray("face" + ID, 4);                
        }
    }

    /**
     * Load game images from front to back.
     * 
     * @param from
     * @param to
     */
    private void loadGameImages(int from, int to) {
        // The range is inclusive. gameImages must already hold more than `to` slots, so each
        // mini-game stage sizes it to its highest index plus one; stage 65 loads up to 129 and
        // allocates 130.
        for (int i2 = from; i2 < to + 1; i2++) {
            // Image 92 comes from item2.
            if (i2 == 92) {
                gameImages[i2] = loadImage("item2");
            } else {
                gameImages[i2] = loadImage("game" + i2);
            }
        }
    }

    /**
     * Loads one image by name; returns null if it can't be loaded.
     * 
     * @param index
     *            image name
     * @return the image or null
     */
    private Image loadImage(String index) {
        // This never throws; a failed load is logged and yields null.
        Image image = null;
        try {
            image = readImage(index);
        } catch (Exception ex) {
            image = null;
            System.err.println(ex);
        }
        // Fetching title13 also loads the animation set, the same side effect as in
        // loadImageRange.
        if (index == "title13") {
            loadImages("animation", 4);
        }
        return image;
    }

    /**
     * Loads the images id0 .. id(size - 1).
     * 
     * @param id
     *            name prefix of the images
     * @param size
     *            the image array length
     * @return the images, or null if one of them can't be loaded
     */
    private Image[] loadImageArray(String id, int size) {
        Image[] images = new Image[size];
        try {
            for (int block = 0; block < size; block++) {
                // Slot 14 of the item set is taken from game87.
                if (block == 14 && id == "item") {
                    images[block] = readImage("game87");
                } else {
                    images[block] = readImage(id + "" + block);
                }
            }
        } catch (Exception e) {
            // Any failure drops the whole array, so the caller gets null rather than a partly
            // filled one.
            images = null;
        }
        return images;
    }

    /**
     * Loads the images pre + from .. pre + to into the given array.
     * 
     * @param from
     * @param to
     * @param images
     *            target array
     * @param pre
     *            name prefix of the images
     */
    private void loadImageRange(int from, int to, Image[] images, String pre) {
        try {
            // Both ends are inclusive: 0 to 10 fills 11 slots. An exception ends the loop
            // silently, leaving the failed slot and all later ones as they were.
            for (int index = from; index < to + 1; index++) {
                images[index] = readImage(pre + "" + index);
                // Loading title13 this way also loads the four animation frames, as loadImage does
                // for the same name.
                if (pre == "title" && index == 13) {
                    loadImages("animation", 4);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Release girl images
     * 
     * @param mode
     */
    private void releaseGirlImages(int mode) {
        // Mode 0 keeps only slot 0 of the first five, mode 1 keeps 1 and 3, and mode 2 keeps 2 and
        // 4. Any other mode clears only slots 5 to 7. The array needs at least eight slots.
        if (mode == 0) {
            for (int i = 1; i < 5; i++) {
                girlImages[i] = null;
            }
        } else if (mode == 1) {
            girlImages[0] = null;
            girlImages[2] = null;
            girlImages[4] = null;
        } else if (mode == 2) {
            girlImages[0] = null;
            girlImages[1] = null;
            girlImages[3] = null;
        }
        girlImages[5] = null;
        girlImages[6] = null;
        girlImages[7] = null;
    }

    /**
     * Draw background
     * 
     * @param gc
     * @param type
     *            fill color
     */
    private void drawBackground(Graphics gc, int type) {
        gc.setColor(type);
        gc.fillRect(0, 0, screenWidth, screenHeight);
        // Circulate between two images.
        // Stage 13 always uses the first picture.
        backgroundPhase = (backgroundPhase + 1) % 2;
        if (scene == 13) {
            backgroundPhase = 0;
        }
        // Twenty strips 16 pixels apart cover the 320-pixel screen height.
        for (int row = 0; row < 20; row++) {
            gc.drawImage(backTiles[backgroundPhase], 0, 16 * row, 0);
        }
    }

    /**
     * Draw the left and right button images; -1 skips a button.
     * 
     * @param imageId1
     * @param imageId2
     * @param gc
     */
    private void drawButtons(int imageId1, int imageId2, Graphics gc) {
        if (imageId1 != -1) {
            // The buttons are anchored at the bottom corners with a 2-pixel margin: x 2 and 238, y
            // 318 on the 240 by 320 screen.
            gc.drawImage(arrowImages[imageId1], 2, 318, (Graphics.BOTTOM | Graphics.LEFT));
        }
        if (imageId2 != -1) {
            gc.drawImage(arrowImages[imageId2], 238, 318, (Graphics.BOTTOM | Graphics.RIGHT));
        }
    }

    /**
     * Draws the background and the buttons.
     * 
     * @param imageIds1
     * @param imageIds2
     * @param type
     *            background fill color
     * @param gr
     */
    private void drawFrame(int imageIds1, int imageIds2, int type, Graphics gr) {
        drawBackground(gr, type);
        drawButtons(imageIds1, imageIds2, gr);
    }

    /**
     * Draws a centered picture partly covered from the given step on.
     * 
     * @param gc
     * @param images
     * @param num
     *            step of the wipe
     */
    private void drawWipe(Graphics gc, Image[] images, int num) {
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        // This centers the first picture: a 200 by 100 image gives wipeX 20 and wipeY 110.
        int wipeX = (240 - width) >> 1;
        int wipeY = (320 - height) >> 1;
        // Black background.
        gc.setColor(0x000000);
        gc.fillRect(0, 0, screenWidth, screenHeight);
        // Everything up to the reset below is clipped to the picture's rectangle, so the fills
        // stay inside it.
        gc.setClip(wipeX, wipeY, width, height);
        gc.setColor(0xfc0c11);
        gc.fillRect(wipeX, wipeY, width, height);
        gc.setColor(0x000000);
        // The edge moves down by height/20 per step. With height 100, step 5 puts it 25 pixels
        // below the top and step 20 at the bottom.
        gc.fillRect(wipeX, wipeY + (num * height) / 20, width,
                height - (num * height) / 20);
        // images[1] is drawn at the moving edge before images[0], so the first picture lies on
        // top.
        gc.drawImage(images[1], wipeX, wipeY + (num * height) / 20, Graphics.TOP | Graphics.LEFT);
        gc.drawImage(images[0], wipeX, wipeY, (Graphics.TOP | Graphics.LEFT));
        // This restores the full-screen clip for later drawing.
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the title animation.
     * 
     * @param gc
     */
    private void drawTitle(Graphics gc) {
        gc.drawImage(titleImages[13], 0, 0, (Graphics.TOP | Graphics.LEFT));
        drawBackdrop(gc);
        // Title parts appear one by one as animFrame passes 6, 11, 16 and 21.
        if(animFrame>6) {
            gc.drawImage(titleImages[9], 6, 68, (Graphics.TOP | Graphics.LEFT));   
        }
        if(animFrame>11) {
            gc.drawImage(titleImages[10], 113, 101, (Graphics.TOP | Graphics.LEFT));
        }
        if(animFrame>16) {
            gc.drawImage(titleImages[11], 15, 188, (Graphics.TOP | Graphics.LEFT));
        }
        // Frames 22 to 27 show title5, with portrait 2 until frame 24. Frames 28 to 33 show
        // title6, with portrait 1 until frame 30.
        if(animFrame>21) {
            if(animFrame<28) {
                if(animFrame<25) {
                    gc.drawImage(faceImages[2], 62, 242, (Graphics.TOP | Graphics.LEFT));
                }
                gc.drawImage(titleImages[5], 48, 271, (Graphics.TOP | Graphics.LEFT));
            } else if(animFrame<34) {
                if(animFrame<31) {
                    gc.drawImage(faceImages[1], 60, 241, (Graphics.TOP | Graphics.LEFT));
                }
                gc.drawImage(titleImages[6], 10, 275, (Graphics.TOP | Graphics.LEFT));
            }
        }
        drawTitleIcon(gc);
        if(animFrame>19) {
            // Remainder 0 draws both rows, 1 draws only row 7 and 2 draws only row 0, so each row
            // blinks.
            if(animFrame%3!=1) {
                drawRowSprites(0, gc);
            }
            if(animFrame%3!=2) {
                drawRowSprites(7, gc);
            }
        }
        // The cursor sprite shows for frames 28 to 38; from frame 39 on, the title sprites slide
        // in instead.
        if(animFrame>27) {
            if(animFrame<39) {
                drawCursorSprite(gc);
            } else {
                if(animFrame>40) {
                    gc.drawImage(titleImages[16], 240, 320, (Graphics.RIGHT | Graphics.BOTTOM));
                }
                // title14 rises 42 pixels per frame and rests at 320 on frame 40. title15 then
                // drops 37 pixels per frame from frame 41 and is gone after frame 42. title16
                // shows from frame 41 on, beneath title15.
                if(animFrame<41) {
                    gc.drawImage(titleImages[14], 240, 320+(40-animFrame)*42, (Graphics.RIGHT | Graphics.BOTTOM));
                } else if(animFrame<43) {
                    gc.drawImage(titleImages[15], 240, 320+(animFrame-41)*37, (Graphics.RIGHT | Graphics.BOTTOM));
                }
                gc.drawImage(titleImages[8], 7, 8, (Graphics.TOP | Graphics.LEFT));
            }
        }
        if(animFrame>43) {
            drawTitleSprites(gc);
        }
    }

    /**
     * 绘制阶段场景中的精灵动画。
     * 参数：图形对象
     */
    private void drawTitleSprites(Graphics graphics) {
        drawButtons(0, -1, graphics);
        graphics.drawImage(titleImages[12], 200, 268, 0);
        graphics.drawImage(titleImages[12], 200, 308, 0);
        // Frames below 47 and from 49 on draw the sprite chosen by selectedRow. Frames 47 and 48
        // use cursorRow2 instead. Either index must be 0..3 because it selects
        // titleImages[17..20].
        if (animFrame < 47) {
            if (selectedRow != 3) {
                graphics.drawImage(titleImages[17 + selectedRow], 240, 276, 24);
            } else {
                graphics.drawImage(titleImages[17 + selectedRow], 240 - 30, 276, 24);
                // Value 3 shifts its image 30 pixels left and shows one 22-pixel-wide cell of
                // titleImages[24] through this clip. The cell is chosen by musicEnabled: shifting
                // the strip left by 22 reveals the second cell.
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(titleImages[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                // The clip must be reset to the full 240x320 screen or later drawing would be cut
                // to the 22x30 window.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else if (animFrame < 49) {
            if (cursorRow2 != 3) {
                graphics.drawImage(titleImages[17 + cursorRow2], 240, 276, 24);
            } else {
                graphics.drawImage(titleImages[17 + cursorRow2], 240 - 30, 276, 24);
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(titleImages[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Anchor 40 is BOTTOM|RIGHT. Frame 47 puts the bottom edge at 362 and frame 48 at 320,
            // so the image slides up to rest on the screen bottom.
            graphics.drawImage(titleImages[14], 240, 320 + (48 - animFrame) * 42, 40);
        } else {
            if (selectedRow != 3) {
                graphics.drawImage(titleImages[17 + selectedRow], 240, 276, 24);
            } else {
                graphics.drawImage(titleImages[17 + selectedRow], 240 - 30, 276, 24);
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(titleImages[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // From frame 49 the image slides down by 37 pixels per frame: bottom at 320, then 357,
            // and so on.
            graphics.drawImage(titleImages[15], 240, 320 + (animFrame - 49) * 37, 40);
        }

    }

    /**
     * 绘制带描边的文字。
     * 参数：文本、坐标和图形对象
     */
    private void drawOutlinedText(String text, int x, int y, Graphics graphics) {
        // 描边
        int[][] offsets = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        graphics.setColor(0x7100A5);
        // The outline is drawn first at four 1-pixel offsets. The white text is then drawn over
        // it, so this order must stay. Anchor 17 is TOP|HCENTER.
        for (int i = 0; i < 4; i++) {
            graphics.drawString(text, x + offsets[i][0], y + offsets[i][1], 17);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * 绘制按钮边框。
     * 参数：位置和图形对象
     */
    private void drawButtonFrame(int x, int y, Graphics graphics) {
        graphics.drawImage(uiImages[0], x - 3, y - 2, 0); // 左上角
        // 16384 and 8192 are DirectGraphics FLIP_VERTICAL and FLIP_HORIZONTAL, and 180 is a
        // rotation. One corner image is mirrored into all four corners of a 40x15 box.
        directGraphics.drawImage(uiImages[0], x - 3, y + 15 - 2, 0, DirectGraphics.FLIP_VERTICAL);//左下角
        directGraphics.drawImage(uiImages[0], x + 40 - 3, y - 2, 0, DirectGraphics.FLIP_HORIZONTAL);//右上角
        directGraphics.drawImage(uiImages[0], x + 40 - 3, y + 15 - 2, 0, DirectGraphics.ROTATE_180);//右下角
    }

    /**
     * 绘制菜单项。
     * 参数：菜单数组、偏移量和图形对象
     */
    private void drawMenuItems(String[] items, int offset, Graphics graphics) {
        if (delayFrames == 0) {
            for (int i = 0; i < items.length; i++) {
                int x = 60;
                int y = offset + (i + 1) * 40;
                drawButtonFrame(x, y, graphics);
                int textX = 115;
                int textY = offset + 53 + i * 40 - lineHeight / 2 + 3;
                drawOutlinedText(items[i], textX, textY, graphics);
            }
            graphics.drawImage(uiImages[4], 25, offset + 5 + (selectedItem + 1) * 40, 0);
        } else {
            // 菜单项滑入动画
            delayFrames--;
            for (int i = 0; i < items.length; i++) {
                int x = 60;
                int y = offset + (i + 1) * 40;
                x += 160 * (delayFrames + i * 3) / 5;
                drawButtonFrame(x, y, graphics);
            }
        }
    }

    /**
     * 绘制侧边边框。
     * 参数：垂直偏移量
     */
    private void drawSideBorders(int yOffset) {
        // 左侧边框
        directGraphics.drawImage(uiImages[2], 20, yOffset, 0, DirectGraphics.ROTATE_90);
        // 右侧边框
        directGraphics.drawImage(uiImages[2], 220, yOffset, 24, DirectGraphics.ROTATE_270);
    }

    /**
     * 绘制阶段图标。
     * 参数：图形对象
     */
    private void drawTitleIcon(Graphics graphics) {
        int baseX = 0;
        int baseY = 0;
        // 根据动画帧确定图标基础坐标
        switch (animFrame / 5) {
            case 1:
                baseX = 46;
                baseY = 102;
                break;
            case 2:
                baseX = 142;
                baseY = 144;
                break;
            case 3:
                baseX = 56;
                baseY = 227;
                break;
        }
        if (baseX == 0) return;
        // Each 5-frame group runs circle, sparkles, image 1, image 2, then a blank phase 4.
        switch (animFrame % 5) {
            case 0:
                graphics.setColor(0xFFFFFF);
                graphics.fillArc(baseX, baseY, 60, 60, 0, 360);
                graphics.setColor(0xABA2F6);
                graphics.drawArc(baseX, baseY, 60, 60, 0, 360);
                break;
            case 1:
                int[][] points = {{-36, -7}, {4, -37}, {6, 7}, {-20, 38}, {32, 35}, {47, -10}};
                for (int i = 0; i < points.length; i++) {
                    graphics.drawImage(titleImages[0], points[i][0] + baseX, points[i][1] + baseY, 0);
                }
                break;
            case 2:
            case 3:
                int imageIndex = animFrame % 5 - 1;
                // Anchor 6 is VCENTER|LEFT and the mirrored copy uses 10, VCENTER|RIGHT. The two
                // halves therefore meet at baseX + 30, the centre of the 60-pixel circle drawn in
                // phase 0.
                graphics.drawImage(titleImages[imageIndex], baseX + 30, baseY + 30, 6);
                directGraphics.drawImage(titleImages[imageIndex], baseX + 30, baseY + 30, 10, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
    }

    /**
     * 绘制行精灵。
     * 参数：偏移量和图形对象
     */
    private void drawRowSprites(int offset, Graphics graphics) {
        int[][] positions = {{-7, 70},
                {93, 54},
                {201, 128},
                {88, 176},
                {117, 225},
                {12, 202}};
        for (int i = 0; i < positions.length; i++) {
            // The first three positions use image 3 and the rest image 4. y moves at half the rate
            // of x.
            graphics.drawImage(titleImages[i < 3 ? 3 : 4], positions[i][0] + offset, positions[i][1] + offset / 2, 0);
        }
    }

    /**
     * 绘制光标精灵。
     * 参数：图形对象
     */
    private void drawCursorSprite(Graphics graphics) {
        int[][] positions = new int[][]{
                {24, 277},
                {2, 250},
                {10, 210},
                {38, 183},
                {72, 157},
                {103, 173},
                {131, 136},
                {174, 103},
                {205, 64},
                {187, 19},
                {148, 38}
        };
        // Valid only for animFrame 28..38, since the table has 11 entries.
        graphics.drawImage(titleImages[7], positions[animFrame - 28][0], positions[animFrame - 28][1], 0);
    }

    /**
     * 将文本格式化为页面。
     * 参数：文本字符串、宽度、高度等
     * 返回：格式化后的文本数组
     */
    private String[][] wrapTextPages(String[] text, int charWidth, int lineHeight, int dialogWidth, int dialogHeight) {
        String[][] formattedText = null;
        try {
            // Each line is cut into chunks of maxCharsPerLine + 1 characters. For example,
            // dialogWidth 200 and charWidth 12 give 200 / 12 - 1 = 15, so a 40-character line
            // becomes chunks of 16, 16 and 8, which is 3 lines. An empty string still counts as
            // one line.
            int maxCharsPerLine = dialogWidth / charWidth - 1;
            int maxLinesPerPage = dialogHeight / lineHeight - 1;
            int totalLines = 0;
            // 计算总行数
            for (int i = 0; i < text.length; i++) {
                if (text[i].length() % (maxCharsPerLine + 1) == 0) {
                    totalLines += text[i].length() / (maxCharsPerLine + 1) == 0 ? 1 : text[i].length() / (maxCharsPerLine + 1);
                } else {
                    totalLines += text[i].length() / (maxCharsPerLine + 1) + 1;
                }
            }
            // 创建页面数组
            formattedText = new String[totalLines / maxLinesPerPage + (totalLines % maxLinesPerPage == 0 ? 0 : 1)][maxLinesPerPage];
            int currentPage = 0;
            int currentLine = 0;
            // 分割文本
            for (int i = 0; i < text.length; i++) {
                if (text[i].length() <= maxCharsPerLine) {
                    formattedText[currentPage][currentLine] = text[i];
                    currentLine++;
                    if (currentLine == maxLinesPerPage) {
                        currentLine = 0;
                        currentPage++;
                    }
                } else {
                    // The step is maxCharsPerLine plus the j++, i.e. maxCharsPerLine + 1. This
                    // matches the chunk length and the count above, so the pages array never
                    // overflows.
                    for (int j = 0; j < text[i].length(); j += maxCharsPerLine, j++) {
                        formattedText[currentPage][currentLine] = text[i].substring(j, j + maxCharsPerLine + 1 > text[i].length() ? text[i].length() : j + maxCharsPerLine + 1);
                        currentLine++;
                        if (currentLine == maxLinesPerPage) {
                            currentLine = 0;
                            currentPage++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            formattedText = null;
        }
        return formattedText;
    }

    /**
     * 绘制页面视图。
     * 参数：图形对象
     */
    private void drawPageView(Graphics g) {
        g.drawImage(titleImages[13], 0, 0, 0);
        drawBackdrop(g);
        // 绘制页面框架
        for (int i = 0; i < 240 / 15; i++) {
            g.drawImage(titleImages[25], i * 16, 8, 0);
        }
        g.drawImage(titleImages[27], screenWidth / 2, 5, 17);
        g.setColor(0x620160);
        // 绘制文本
        for (int i = 0; i < dialogLines[selectedRow].length; i++) {
            // A page from wrapTextPages can be only partly filled, so its trailing null lines are
            // skipped.
            if (dialogLines[selectedRow][i] != null) {
                g.drawString(dialogLines[selectedRow][i], screenWidth / 2, 50 + i * lineHeight, 17);
            }
        }
        // 绘制导航箭头
        g.drawImage(arrowImages[0], screenWidth / 2, 315, 33);
        // The same arrow image rotated 180 degrees serves as the opposite arrow. Anchor 33 is
        // BOTTOM|HCENTER.
        directGraphics.drawImage(arrowImages[0], screenWidth / 2, 294, 33, DirectGraphics.ROTATE_180);
        drawOutlinedText((selectedRow + 1) + "/" + menuRowCount, screenWidth / 2, 309 - lineHeight, g);
        drawButtons(-1, 1, g);
    }

    /**
     * 绘制文本视图。
     * 参数：图形对象
     */
    private void drawTextView(Graphics g) {
        g.drawImage(titleImages[13], 0, 0, 0);
        drawBackdrop(g);
        // 绘制页面框架
        for (int i = 0; i < 240 / 15; i++) {
            g.drawImage(titleImages[25], i * 16, 8, 0);
        }
        g.drawImage(titleImages[27], screenWidth / 2, 5, 17);
        g.setColor(0x620160);
        // 绘制文本
        for (int i = 0; i < contactInfo.length; i++) {
            // No null check is made, so every contactInfo entry must be a non-null string.
            g.drawString(contactInfo[i], screenWidth / 2, 50 + i * lineHeight, 17);
        }
        // 绘制导航箭头
        g.drawImage(arrowImages[0], screenWidth / 2, 315, 33);
        directGraphics.drawImage(arrowImages[0], screenWidth / 2, 294, 33, DirectGraphics.ROTATE_180);
        drawOutlinedText((selectedRow + 1) + "/" + menuRowCount, screenWidth / 2, 309 - lineHeight, g);
        drawButtons(-1, 1, g);
    }

    /**
     * 绘制资料界面。
     * 参数：图形对象
     */
    private void drawProfileScreen(Graphics g) {
        String[][] profiles = {{"\u59d3\u540d\uff1a\u6021\u9752", "\u5e74\u9f84\uff1a24\u5c81", "\u8eab\u9ad8\uff1a169cm",
                "\u4f53\u91cd\uff1a48kg ", "\u4e09\u56f4\uff1a90D/62/91", "\u8840\u578b\uff1aO\u578b",
                "\u751f\u65e5\uff1a5.21",
                "\u6027\u683c\uff1a\u5be1\u8a00\uff0c\u559c\u6b22\u72ec\u6765\u72ec\u5f80\u3002",
                "\u7231\u597d\uff1a\u6ce1\u5427\uff0c\u7761\u89c9\uff0c\u8d2d\u7269\u3002"},
                {"\u59d3\u540d\uff1a\u5b50\u7426", "\u5e74\u9f84\uff1a17\u5c81", "\u8eab\u9ad8\uff1a159cm",
                "\u4f53\u91cd\uff1a42kg", "\u4e09\u56f4\uff1a80B/59/81", "\u8840\u578b\uff1aAB\u578b",
                "\u751f\u65e5\uff1a10.9",
                "\u6027\u683c\uff1a\u5f00\u6717\uff0c\u559c\u6b22\u65b0\u9c9c\u4e8b\u7269\u3002",
                "\u7231\u597d\uff1a\u70f9\u996a\uff0c\u6253\u7535\u8bdd\uff0c\u6d41\u884c\u4e50\u3002"},
                {"\u59d3\u540d\uff1a\u82cf\u5881", "\u5e74\u9f84\uff1a21\u5c81", "\u8eab\u9ad8\uff1a163cm",
                "\u4f53\u91cd\uff1a45kg", "\u4e09\u56f4\uff1a85C/57/86", "\u8840\u578b\uff1aB\u578b",
                "\u751f\u65e5\uff1a11.16", "\u6027\u683c\uff1a\u5355\u7eaf\uff0c\u7f9e\u6da9\uff0c\u5f88\u5014\u5f3a",
                "\u7231\u597d\uff1a\u8bfb\u4e66\uff0c\u9157\u9152\uff0c\u53d1\u5446"}};
        String[] lines;
        // The profile width is fixed at 200 pixels, so the wrap width here is independent of
        // dialogWidth.
        int totalLines = 0, maxCharsPerLine = 200 / charWidth - 1;
        for (int i = 0; i < profiles[selectedRow].length; i++) {
            if (profiles[selectedRow][i].length() % (maxCharsPerLine + 1) == 0) {
                totalLines += profiles[selectedRow][i].length() / (maxCharsPerLine + 1) == 0 ? 1 : profiles[selectedRow][i].length() / (maxCharsPerLine + 1);
            } else {
                totalLines += profiles[selectedRow][i].length() / (maxCharsPerLine + 1) + 1;
            }
        }
        lines = new String[totalLines];
        int k = 0;
        // 分割资料文本
        for (int i = 0; i < profiles[selectedRow].length; i++) {
            // This test uses "<" while the count above treats a line of exactly maxCharsPerLine
            // characters as one line. Such a line goes to the splitting loop and still yields
            // exactly one chunk, so lines[] is filled exactly.
            if (profiles[selectedRow][i].length() < maxCharsPerLine) {
                lines[k] = profiles[selectedRow][i];
                k++;
            } else {
                for (int j = 0; j < profiles[selectedRow][i].length(); j++) {
                    lines[k] = profiles[selectedRow][i].substring(j, j + maxCharsPerLine + 1 > profiles[selectedRow][i].length() ? profiles[selectedRow][i].length() : j + maxCharsPerLine + 1);
                    j += maxCharsPerLine;
                    k++;
                }
            }
        }
        backgroundPhase = 0;
        drawFrame(0, 1, 0, g);
        // While scrollOffset counts down, every block shifts eventState pixels per frame. The
        // focused button is drawn only once scrollOffset < 2, and its caption image appears only
        // at 0.
        if (scrollOffset != 0) {
            scrollOffset--;
            for (int i = 0; i < blocks.length; i++) {
                blocks[i][0] += eventState;
            }
        }
        // 绘制按钮
        for (int i = 0; i < blocks.length; i++) {
            if (i == selectedRow && scrollOffset < 2) {
                if (selectedRow == 0) {
                    g.drawImage(girlImages[blocks[i][2]], blocks[i][0], 200, 33);
                    g.drawImage(girlImages[blocks[i][1]], blocks[i][0], 200, 33);
                    g.drawImage(girlImages[3], blocks[i][0] - 10, 200, 33);
                } else if (selectedRow == 1) {
                    g.drawImage(girlImages[blocks[i][2]], blocks[i][0] - 2, 200, 33);
                    g.drawImage(girlImages[blocks[i][1]], blocks[i][0], 200, 33);
                } else if (selectedRow == 2) {
                    g.drawImage(girlImages[blocks[i][2]], blocks[i][0], 200, 33);
                    g.drawImage(girlImages[blocks[i][1]], blocks[i][0], 200, 33);
                    g.drawImage(girlImages[4], blocks[i][0] + 11, 196, 33);
                }
                if (scrollOffset == 0) {
                    g.drawImage(girlImages[blocks[i][1] + 5], blocks[selectedRow][3], 30, 0);
                }
            } else {
                // Unfocused blocks are culled unless x lies in -22..262, slightly beyond the
                // 240-pixel screen on both sides.
                if (blocks[i][0] >= -12 - 10 && blocks[i][0] <= 240 + 22) {
                    g.drawImage(girlImages[blocks[i][2] + 1], blocks[i][0], 200, 33);
                }
            }
        }
        // 绘制资料内容
        drawPanel(0, 200, 200 * 3 / 5, g);
        drawScrollingLines(lines, 210, 312, g);
        if (overlayOpen) {
            String[] options = {"继续游戏", "重新开始"};
            drawMenuItems(options, 240 - 200, g);
        } else {
            // blinkFrame cycles 0..5 and the overlay shows on frames 3..5, i.e. half of each
            // cycle.
            blinkFrame = (blinkFrame + 1) % 6;
            g.drawImage(uiImages[5], 20, 120, 0);
            directGraphics.drawImage(uiImages[5], 205, 120, 0, DirectGraphics.FLIP_HORIZONTAL);
            if (blinkFrame >= 3) {
                g.drawImage(uiImages[6], 20, 120, 0);
                directGraphics.drawImage(uiImages[6], 207, 120, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    /**
     * 绘制面板。
     * 参数：X坐标、Y坐标、高度和图形对象
     */
    private void drawPanel(int x, int y, int height, Graphics g) {
        g.drawImage(uiImages[3], x + 0, y, 0);
        directGraphics.drawImage(uiImages[3], x + 240 - 6, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        g.setColor(0xFF00FF);
        g.drawLine(x + 6, y, x + 240 - 7, y);
        g.drawRect(x + 0, y + 6, 239, height - 7);
        g.setColor(0xFFADFF);
        g.drawLine(x + 6, y + 1, x + 240 - 7, y + 1);
        g.drawRect(x + 1, y + 6, 237, height - 8);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 6, y + 2, 227, 1);
        g.drawRect(x + 2, y + 6, 235, height - 9);
        g.drawRect(x + 3, y + 6, 233, height - 10);
        g.setColor(0x99E6FF);
        g.drawRect(x + 6, y + 4, 227, 1);
        g.fillRect(x + 4, y + 6, 232, height - 10);
    }

    /**
     * 绘制滚动行文本。
     * 参数：文本、Y坐标和图形对象
     */
    private void drawScrollingLine(String str, int y, Graphics g) {
        g.setColor(0x620160);
        g.setClip(6, 0, 240 - 12, 320);
        // Scene 11 scrolls with scrollOffset, every other scene with animFrame.
        g.drawString(str, (scene == 11 ? scrollOffset : animFrame) + 240, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (scene == 11) {
            scrollOffset = stepScroll(scrollOffset, str);
        } else {
            animFrame = stepScroll(animFrame, str);
        }
    }

    /**
     * 绘制滚动多行文本。
     * 参数：文本数组、起始Y坐标、结束Y坐标和图形对象
     */
    private void drawScrollingLines(String[] lines, int startY, int endY, Graphics g) {
        g.setColor(0x8973D8);
        g.setClip(6, startY, 240 - 12, endY - startY);
        for (int i = 0; i < lines.length; i++) {
            // Lines start at endY and move up 3 pixels per frame. The counter wraps to 0 after
            // lines.length * lineHeight + 100 pixels.
            g.drawString(lines[i], 8, endY + i * lineHeight - (scene == 11 ? scrollOffset : animFrame), 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        animFrame = animFrame > lines.length * lineHeight + 100 ? 0 : animFrame + 3;
    }

    /**
     * 步进滚动文本。
     * 参数：当前偏移量和步进文本
     * 返回：更新后的偏移量
     */
    private int stepScroll(int scrollPos, String text) {
        // The position moves 5 pixels left per call. It resets to 0 once the string, measured with
        // the small system font, has fully left the screen past its 240-pixel starting offset.
        return (scrollPos < -(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text) + 240)) ? 0 : scrollPos - 5;
    }

    // 初始化一些状态信息
    private void initState() {
        // selectedRow must be 0..2. It maps to chapters 1, 0 and 2 respectively.
        chapter = (new int[]{1, 0, 2})[selectedRow];
        releaseGirlImages(chapter);
        currentArea = 1;
        comboCount = 0;
        affection = 0;
        dayCounter = 0;
        coins = 500;
        state = 0;
        helpTopic = 0;
        confirmOpen = true;
        firstRunFlag = 0;
        initArrays();
        if (chapter == 1) characterName = "？？";
        areaUnlocked = new byte[6];
        areaUnlocked[0] = 1;
        areaUnlocked[1] = 1;
        for (int i = 2; i < 6; i++) {
            if (areaUnlocked[i] == 0 && !isLocked(i)) {
                areaUnlocked[i] = 1;
            }
        }
    }

    // 初始化背包和卡牌
    private void initArrays() {
        // Inventory arrays (14 items)
        inventory = new byte[14];
        itemCounts = new byte[14];
        // Every inventory slot starts at 99, unlike the other arrays, which start at 0.
        for (int i = 0; i < 14; i++) inventory[i] = 99;// Reset inventory
        for (int i = 0; i < 14; i++) itemCounts[i] = 0;// Reset counters
        // Card arrays (6 slots)
        cardTypes = new byte[6];
        cardFlags = new byte[6];
        for (int i = 0; i < 6; i++) cardTypes[i] = 0;// Reset card types
        for (int i = 0; i < 6; i++) cardFlags[i] = 0;// Reset card flags
        // resetItems(0) runs before columns 1..4 are zeroed. Whatever it writes to those columns
        // is overwritten, and only column 0 keeps its value.
        flags = new byte[8][5];
        resetItems(0);
        // Reset flags array entries 1..4 to 0
        for (int i = 0; i < flags.length; i++) {
            flags[i][1] = 0;
            flags[i][2] = 0;
            flags[i][3] = 0;
            flags[i][4] = 0;
        }
    }

    private void loadDayText(int day, int area) {
        // Both are cleared first, so a null lineTexts after the handlers means none of them loaded
        // text. The fallback below then picks a stage or scene.
        lineTexts = null;
        lineFaces = null;
        if (state == 0) {
            if (day == 0) {
                runEventStep();
            } else if (day == 8) {
                showFinale();
            } else {
                switch (area) {
                    case 1:
                        showMorningGreeting();
                        break;
                }
            }
        } else if (state == 3) {
            showScene();
        }

        if (lineTexts == null) {
            if (state == 0) setStage(10);
            else setScene(14, 0);
        }

    }

    private void answerChoice(int choice) {
        int[] faces;
        if (chapter == 0) {
            if (choice == 0) {
                flashOn = false;
                addAffection(20);
                faces = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 0, 2, 0, 0};
                // The face array is passed together with the loaded lines. Chapter 0 and the
                // others each pick one of two texts and an affection change by choice.
                setLines(loadTalkLines(readTalkIndex(57)), faces);
            } else {
                flashOn = true;
                addAffection(50);
                faces = new int[]{0, 0, 0, -1, -1, -1, -1, -1, 4, 4, 1};
                setLines(loadTalkLines(readTalkIndex(58)), faces);
            }
        } else {
            if (choice == 0) {
                flashOn = false;
                addAffection(50);
                faces = new int[]{0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, 4, 4, 4, 4, 4, 3, 3, 2, 2, 2, 2, -1, 0, 0, 0, 0};
                setLines(loadTalkLines(readTalkIndex(192)), faces);
            } else {
                flashOn = true;
                subtractAffection(30);
                faces = new int[]{0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, 0, 0, 4, 4, 4, 0, 4, 0, -1, -1, -1, -1, 12, 12, 13, 13, 11, 11, 13, 13, 11, 13, 11, 11};
                setLines(loadTalkLines(readTalkIndex(193)), faces);
            }
        }
    }

    private void runEventStep() {
        int[] talkIndices = {1, 63, 131};
        int[][] faces = {{-1, 2, 0, 0}, {-1, -1, 3, 4, -1}, {-1, -1, 0, 3, 3}};
        // chapter must be 0..2, and it indexes both tables. Each chapter's face array is
        // passed together with its lines.
        setLines(loadTalkLines(readTalkIndex(talkIndices[chapter])), faces[chapter]);
        dayCounter++;
    }

    private void showGameIntro(int idx) {
        // The state is changed before any text is chosen, so it applies in demo mode too, and also
        // when idx matches no case.
        state = 6;
        gameState = 0;
        // In demo mode chapter and affection are never consulted; only the fixed challenge line is
        // shown.
        if(practiceMode){
            setSingleLine("小游戏模式，挑战您的极限", -1);
        }else{
            // Valid indexes are 0 to 7. Because there is no default case, any other value sets no
            // text.
            switch(idx){
                case 0:{
                    setLinesWithFace(loadTalkLines(readTalkIndex(173)), -1);
                    break;
                }    
                case 1:{
                    if(chapter != 1){
                        // Chapter 1 takes the other branch, so the middle entry is never read.
                        final int[] TEXT_IDS = {27, 0, 158};
                        int[] versions = {-1,-1};
                        setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), versions);
                    }else{
                        String[][] version = {
                            {characterName + "：“每次一个人擦防晒霜都特别费劲……”"},
                            {characterName + "：“……”", "（原来她也会有害羞的表情啊。）"}
                        };
                        int[][] itemList = {{-1}, {-1, -1}};
                        // The comparisons are strict, so affection of exactly 200 or exactly 450
                        // falls into the lower tier.
                        if(affection > 450){
                            setLines(version[1], itemList[1]);
                        }else if(affection > 200){
                            setLines(version[0], itemList[0]);
                        }
                    }
                    break;
                }    
                case 2:{
                    final int[] TEXT_IDS = {36, 98, 165};
                    setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                    break;
                }
                case 3:{
                    if(chapter == 0){
                        setLinesWithFace(loadTalkLines(readTalkIndex(4)), -1);
                    }else if(chapter == 1){
                        String[] version = loadTalkLines(readTalkIndex(69));
                        version[1] = characterName + version[1];
                        int[] itemList = {-1, -1};
                        if(affection > 200){//换台词
                            setLines(version, itemList);
                        }else{
                            setLinesWithFace(loadTalkLines(readTalkIndex(68)), -1);
                        }
                    }else if(chapter == 2){
                        if(affection > 200){
                            setLinesWithFace(loadTalkLines(readTalkIndex(138)), -1);
                        }else{
                            setLinesWithFace(loadTalkLines(readTalkIndex(137)), -1);
                        }
                    }
                    break;
                }
                case 4:{
                    switch(chapter){
                        case 0:{
                            if(affection > 200){
                                setLinesWithFace(loadTalkLines(readTalkIndex(10)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(9)), -1);
                            }
                            break;
                        }
                        case 1:{
                            if(affection > 200){
                                setLinesWithFace(loadTalkLines(readTalkIndex(74)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(73)), -1);
                            }
                            break;
                        }
                        case 2:{
                            if(affection > 200){
                                setLinesWithFace(loadTalkLines(readTalkIndex(143)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(142)), -1);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 5:{
                    switch(chapter){
                        case 0:
                        case 2:{
                            setLinesWithFace(loadTalkLines(readTalkIndex(40)), -1);
                            break;
                        }
                        case 1:{
                            // The text id is derived from affection tiers: above 450 gives 40 + 64
                            // = 104, above 200 gives 40 + 63 = 103, and 200 or less keeps 40.
                            int base = 40;
                            if(affection > 450){
                                base += 64;
                            }else if(affection > 200){
                                base += 63;
                            }
                            setLinesWithFace(loadTalkLines(readTalkIndex(base)), -1);
                            break;
                        }
                    }
                    break;
                }
                case 6:{
                    switch(chapter){
                        case 0:{
                            if(affection > 200){
                                setLinesWithFace(loadTalkLines(readTalkIndex(17)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(16)), -1);
                            }
                            break;
                        }
                        case 1:{
                            String[] version = {
                                characterName + "：“呵呵呵呵……”", 
                                "“这么大把锤子，被砸一下肯定很疼……”"
                            };
                            int[] itemList = {-1, -1};
                            setLines(version, itemList);
                            break;
                        }
                        case 2:{
                            if(affection > 200){
                                setLinesWithFace(loadTalkLines(readTalkIndex(148)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(147)), -1);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 7:{
                    // Rows are indexed by chapter. Column 0 is for affection above 200 and column
                    // 1 is for 200 or less.
                    int[][] TEXT_IDS = {{23, 22}, {85, 84}, {154, 153}};
                    if(affection > 200){
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), -1);
                    }else{
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][1])), -1);
                    }
                    break;
                }
            }
        }
    }

    private void showFollowUp(int idx) {
        switch (idx) {
            case 0: {
                final int[][] TEXT_IDS = {{45}, {112},{177, 176}};
                int[] versions = {-1,-1};
                // The chapter test must come first. Only the chapter 2 row has a second entry, so
                // index 1 is read only for chapter 2. For chapter 2, a flags[0][3] value below 3
                // picks text 176 and anything else picks 177.
                if(chapter == 2 && flags[0][3] < 3){
                    setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][1])), versions);
                }else{
                    setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), versions);
                }

                break;
            }
            case 1: {
                switch(chapter){
                    case 0:
                    case 2:
                        // Chapter 1 has its own case, so its empty row is never indexed. Each
                        // other row is ordered from the highest affection tier to the lowest.
                        final int[][] TEXT_IDS = {{32, 31, 30}, {}, {161, 160, 159}};
                        int[] versions = {-1,-1};
                        if(affection > 450){
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), versions);
                        }else if(affection > 200){
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][1])), versions);
                        }else{
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][2])), versions);
                        }
                        break;
                    case 1:{
                        if(affection > 450){
                            setSingleLine(characterName + "： “还不错，下次再继续帮我吧。”", -1);
                        }else if(affection > 200){
                            setLines(new String[]{characterName + "：“……。”", "她给了你一个微笑，然后去跳水了。"}, new int[]{-1,-1});
                        }else{
                            setSingleLine(" ", -1);
                        }
                    break;
                    }
                }
                break;
            }
            case 2: {
                switch(chapter){
                    case 0:
                    case 2:
                        final int[] TEXT_IDS = {37, 0, 166};
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                        break;
                    case 1:{
                        setLines(new String[]{characterName + "：“……”", "（她什么也没说，但是却用一种非常温柔的眼神看着你。）"}, new int[]{-1,-1});
                        break;
                    }
                }
                break;
            }
            case 3: {
                final int[] TEXT_IDS = {6, 70, 139};
                setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                break;
            }
            case 4: {
                switch(chapter){
                    case 0:{
                        // The text id here depends on the score in flags[4][3]: 10 gives 11 + 3 =
                        // 14, 5 gives 11 + 2 = 13, and any other value keeps 11. Only the score of
                        // 10 also resets state to 0.
                        int base = 11;
                        if(flags[4][3] == 10){
                            state = 0;
                            base += 3;
                        }else if(flags[4][3] == 5){
                            base += 2;
                        }                    
                        setLinesWithFace(loadTalkLines(readTalkIndex(base)), -1);
                        break;
                    }
                    case 1:{
                        if(flags[4][3] == 10){
                            state = 0;
                            setLines(new String[]{
                            characterName + "：“不错，你是第一个打破我记录的人呢……”", 
                            "她说完微微的一笑，然后走了。"}, new int[]{-1, -1});
                        }else if(flags[4][3] == 5){
                            setLines(new String[]{
                            "（你知道这个时候肯定有个人在看着你，然后故意摆出了一副胜利的姿态。）", 
                            characterName + "：“呵……现在高兴还早了点。”"}, new int[]{-1, -1});
                        }else{
                            String[] version = loadTalkLines(readTalkIndex(75));
                            version[1] = characterName+version[1];
                            setLines(version, new int[]{-1, -1});
                        }
                        break;
                    }
                    case 2:{
                        setLinesWithFace(loadTalkLines(readTalkIndex(144)), -1);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {41, 0, 170};
                        int[] versions = {-1,-1};
                        setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), versions);
                        break;
                    }
                    case 1:{
                        if(affection > 450){
                            setLinesWithFace(loadTalkLines(readTalkIndex(106)), -1);
                        }else{
                            setLinesWithFace(loadTalkLines(readTalkIndex(105)), -1);    
                        }
                    break;
                    }
                }

                break;
            }
            case 6: {
                final int[] TEXT_IDS = {18, 81,149};
                setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                break;
            }
            case 7: {
                switch(chapter){
                    case 0:
                    case 2:{
                        // The chapter 1 row is empty because chapter 1 takes its own case. Index 0
                        // is used when the score in flags[7][3] is exactly 10.
                        final int[][] TEXT_IDS = {{26,24}, {},{157,155}};
                        int[] versions = {-1, -1, -1};
                        if(flags[7][3] == 10){
                            state = 0;
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), versions);
                        }else{
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][1])), versions);
                        }
                        break;
                    }
                    case 1:{
                        setSingleLine(characterName + "：“做得不错嘛。”", -1);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void showAltEvent(int idx) {
        switch (idx) {
            case 0: {
                final int[] TEXT_IDS = {46, 113, 178};
                int[] versions = {-1,-1};
                setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), versions);
                break;
            }
            case 1: {
                switch(chapter){
                    case 0:
                    case 2:
                        final int[] TEXT_IDS = {33, 0, 162};
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                        break;
                    case 1:{
                        setSingleLine(characterName + "：“我还是自己来吧。”（她走到一边自己又开始擦了……因为我没擦好吧？）", -1);
                        break;}
                }
                break;
            }
            case 2: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {38, 0, 167};
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                        break;
                    }
                    case 1:
                        setSingleLine(characterName + "：“……”（她什么也没说，转身去游泳了）", -1);
                        break;
                }
                break;
            }
            case 3: {
                final int[] TEXT_IDS = {7, 71, 140};
                setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                break;
            }
            case 4: {
                final int[] TEXT_IDS = {12, 76, 145};
                setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                break;
            }
            case 5: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {42, 0, 171};
                        int[] versions = {-1,-1};
                        setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), versions);
                        break;
                    }
                    case 1:{
                        // A score of exactly -3 in flags[5][3] resets state to 0 and bypasses the
                        // affection check.
                        if(flags[5][3] == -3){
                            state = 0;
                            setSingleLine(characterName + "：“不过如此……”（她转身的时候一脸失望的表情……）", -1);
                        }else{
                            if(affection > 450){
                                setLinesWithFace(loadTalkLines(readTalkIndex(108)), -1);
                            }else{
                                setLinesWithFace(loadTalkLines(readTalkIndex(107)), -1);    
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // The chapter 1 row has a single entry, so chapter 1 may read only index 0.
                // Chapters 0 and 2 use index 0 only when flags[6][3] is exactly -3.
                int[][] TEXT_IDS = {{20,19}, {82},{151,150}};
                int[] versions = {-1, -1, -1, -1};
                switch(chapter){
                    case 0:
                    case 2:{
                        if(flags[6][3] == -3){
                            state = 0;
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), versions);
                        }else{
                            setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][1])), versions);
                        }
                        break;}
                    case 1:{
                        setLines(loadTalkLines(readTalkIndex(TEXT_IDS[chapter][0])), versions);
                        break;}
                }
                break;
            }
            case 7: {
                switch(chapter){
                    case 0:
                    case 2:{
                        final int[] TEXT_IDS = {25, 0, 156};
                        setLinesWithFace(loadTalkLines(readTalkIndex(TEXT_IDS[chapter])), -1);
                        break;
                    }
                    case 1:{
                        setSingleLine(characterName + "：“……”（她什么也没有说，应该是对我很失望吧。）", -1);
                        break;
                    }
                }
                break;
            }
        }
    }

    private void showFinale() {
        // The state is set before the chapter switch, so it applies even if chapter has no case.
        state = 888;
        switch(chapter){
            case 0:{
                // The tiers are strict: above 2000, above 1000, and everything else, including
                // zero and negative affection.
                if (affection > 2000) {
                    int[] itemList = {-1, -1, -1, -1};
                    setLines(loadTalkLines(readTalkIndex(50)), itemList);
                } else if (affection > 1000) {
                    int[] itemList = {-1, -1, 1, -1, 4, -1, 2, -1};
                    setLines(loadTalkLines(readTalkIndex(49)), itemList);
                } else {
                    int[] itemList = {0, -1};
                    setLines(loadTalkLines(readTalkIndex(48)), itemList);
                }
                break;
            }
            case 1:{
                if (affection > 2000) {
                    // Indices 5, 7 and 9 are prefixed with the character name, so text 120 must
                    // have at least 10 lines. Otherwise an ArrayIndexOutOfBoundsException is
                    // thrown.
                    String[] version = loadTalkLines(readTalkIndex(120));
                    version[5] = characterName + version[5];
                    version[7] = characterName + version[7];
                    version[9] = characterName + version[9];
                    int[] itemList = {-1, -1, 4, -1, 0, 2, 0, 1, 0, 2, 4, -1};
                    setLines(version, itemList);
                } else if (affection > 1000) {
                    // Indices 6, 8 and 10 get the name prefix, so text 119 must have at least 11
                    // lines.
                    String[] version = loadTalkLines(readTalkIndex(119));
                    version[6] = characterName + version[6];
                    version[8] = characterName + version[8];
                    version[10] = characterName + version[10];
                    int[] itemList = {-1, -1, 4, 0, -1, 1, 2, 0, 1, 0, 2, 3, -1, -1, -1};
                    setLines(version, itemList);
                } else {
                    int[] itemList = {-1, -1};
                    setLines(loadTalkLines(readTalkIndex(118)), itemList);
                }
                break;
            }
            case 2:{
                if (affection > 2000) {
                    int[] itemList = {-1, -1, -1, 2, 1, 3, 1, 4, 4, 1, 3};
                    setLines(loadTalkLines(readTalkIndex(185)), itemList);
                } else if (affection > 1000) {
                    int[] itemList = {-1, -1, -1, -1, 0, 0, 1, 3, -1};
                    setLines(loadTalkLines(readTalkIndex(184)), itemList);
                } else {
                    int[] itemList = {-1, -1, -1};
                    setLines(loadTalkLines(readTalkIndex(183)), itemList);
                }
                break;
            }
        }
    }

    private void showMorningGreeting(){
        switch(chapter){
            case 0:
                String[] greetingLines = loadTalkLines(readTalkIndex(2));
                // The three tests cover every int: 200 or less, 201 to 350, and 351 or more. The
                // final else-if is always true when it is reached.
                if(affection < 201){
                    setSingleLine(greetingLines[0],0);
                }else if(affection < 351){
                    setSingleLine(greetingLines[1],2);
                }else if(affection > 350){
                    setSingleLine(greetingLines[2],1);
                }
                break;
            case 1:
                if(affection < 201){
                    // Each literal string has a matching entry at the same index in the second
                    // array.
                    setLines(new String[]{
                            "“是那个女孩……”",
                            "“小姐！请问……”",
                            characterName + "：“你挡我的路了。”",
                            "女孩子看了你一眼，走掉了。"
                            }, new int[]{-1, 3, 4, -1});
                }else if(affection < 351){
                    setLines(new String[]{
                            "“恩？她又在呢……早上好！”",
                            characterName + "：“哦，早……”",
                            "“有什么我可以帮忙的吗？”",
                            characterName + "：“……帮我把这个搬进去吧。”",
                            "“哎？好的！”",
                            "（没想到竟然这么重，她一个女孩子是怎么挪动它的？）"
                            },
                            new int[]{3, 4, 4, 1, 4, -1});
                }else if(affection > 350){
                    setLines(new String[]{
                            characterName + "：“您早。”",
                            "“恩？早。”",
                            "（今天她的样子有点奇怪。）",
                            characterName + "：“陪我出去走走吧。”"
                            }, new int[]{1, 1, 1, 2});

                }
                break;
            case 2:
                if(affection < 201){
                    final int []group = {0,3,3};
                    setLines(loadTalkLines(readTalkIndex(132)),group);
                }
                else if(affection < 351){
                    final int []group = {0,1,1};
                    setLines(loadTalkLines(readTalkIndex(133)),group);
                }
                else if(affection > 350){
                    final int []group = {-1,-1,0,3,3};
                    setLines(loadTalkLines(readTalkIndex(135)),group);
                }
                break;
        }
    }

    /**
     * Only affectionAtLastChoice is compared against, so updating that baseline changes which
     * reply appears.
     */
    private void showOutfitReply() {
        // 根据亲密值与上次记录的差值显示不同回应
        int difference = affection - affectionAtLastChoice;
        switch (chapter) {
            case 0:
                if(difference>30){
                    setLastLine("好可爱，能帮我穿上吗？", 1);
                }else{
                    setLastLine("这个样式我很喜欢，谢谢。", 2);
                }
                
                break;
            case 1:
                if(difference>30){
                    setLastLine("还好了，我可以勉强穿上。", 1);
                }else{
                    setLastLine("恩，你能更有品味一点吗？", 0);
                }
                break;
            case 2:
                if(difference>30){
                    // In chapter 2 a gain of exactly 50 or more gets the top reply, 31 to 49 the
                    // middle one, and 30 or less, including any loss, the lowest.
                    if(difference>=50){
                        setLastLine("谢谢。", 3);
                    }else{
                        setLastLine("嗯？", 1);
                    }
                }else{
                    setLastLine("（一句话也没说，难道是不合适……）", 2);
                }
            break;
        }
    }

    private void showScene() {
        switch (chapter) {
            case 0:
                String[] levelLines = loadTalkLines(readTalkIndex(47));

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
                    String[] lowLines = loadTalkLines(readTalkIndex(180));
                    setLinesWithFace(lowLines, 0);
                } else if (affection < 550) {
                    int[] midIndices = new int[]{2, 3, -1};
                    String[] midLines = loadTalkLines(readTalkIndex(181));
                    setLines(midLines, midIndices);
                } else if (affection >= 550) {
                    int highIndices[] = new int[]{0, 1, 3, 4};
                    String[] highLines = loadTalkLines(readTalkIndex(182));
                    setLines(highLines, highIndices);
                }
                break;
            default:
                break;
        }
        // state advances after every branch, including chapters with no case.
        state++;
    }

    private void showReaction(int affectionChange) {
        String[][][] eventScripts = {{{"\u5b50\u7426：“这个，我太喜欢这个……。”", "完了……看样子她不喜欢这个礼物呢。"},
                {"\u5b50\u7426：“谢谢你，那我就不客气啦！”", "看样子她还比较喜欢这个礼物。"},
                {"\u5b50\u7426：“送我么！？哈哈，真是太谢谢你啦！！”", "看给她高兴的……"}},
                {{characterName + "：“……”", "她收下了……恩？她把礼物给丢垃圾桶里了……"}, {characterName + "：“谢谢……”", "她微微一笑……"},
                        {characterName + "：“送给我的？……”", "她注视着礼物，一脸开心的表情。"}},
                {{"“嘿，这是送给你的。”", "她正在发呆，没有理我。"}, {"“嘿，这是送给你的。”", "\u82cf\u5881：“谢谢你。”",
                        "她收下了，但并不是特别开心。"}, {"“嘿，这个送你了~”", "\u82cf\u5881：“送给我的？真的？好开心！”", "我话还没有说完礼物就被她抢去了。"}}};
        int[][][] indexTables = {{{4, 4}, {0, 0}, {2, 2}}, {{4, 4}, {0, 0}, {3, 3}}, {{4, 4, 4}, {0, 0, 0}, {3, 3, 3}}};
        // The reaction tier comes from affectionChange: below 10 gives 0, 10 to 29 gives 1, and 30
        // and up gives 2, so 25 picks the middle reply.
        int tier = 0;
        if (affectionChange >= 10) {
            tier++;
        }
        if (affectionChange >= 30) {
            tier++;
        }
        // chapter selects the character's script set, so it must be 0 to 2. The index table must
        // be at least as long as the chosen lines.
        setLines(eventScripts[chapter][tier], indexTables[chapter][tier]);
        // State 6 is left alone so a pending item notice still reaches case 6 of finishScene.
        // Otherwise currentArea 1 continues at state 3 and anything else at 100.
        if (state != 6) {
            if (currentArea == 1) {
                state = 3;
            } else {
                state = 100;
            }
        }
    }

    private void setLines(String[] lines, int[] indexArray) {
        lineTexts = null;
        lineFaces = null;
        lineTexts = lines;
        lineFaces = indexArray;
        // The first line's colour is set here because advanceText only updates it when moving to a
        // later line.
        textColor = getTextColor(0);
    }

    private void setSingleLine(String text, int index) {
        lineTexts = null;
        lineFaces = null;
        lineTexts = new String[] {text};
        lineFaces = new int[] {index};
        textColor = getTextColor(0);
    }

    private void setLinesWithFace(String[] lines, int face) {
        lineTexts = null;
        lineFaces = null;
        lineTexts = lines;
        // Only one index is given for the whole script, and appendLine pads the missing ones with
        // 0.
        lineFaces = new int[]{face};
        textColor = getTextColor(0);
    }

    private void setLastLine(String text, int value) {
        // This overwrites the last line in place, so both arrays must be non-empty.
        lineTexts[lineTexts.length - 1] = text;
        lineFaces[lineFaces.length - 1] = value;
    }

    private void appendLine(String text, int value) {
        String[] newTexts = new String[lineTexts.length + 1];
        int[] newIndices = new int[lineFaces.length + 1];
        for (int j = 0; j < lineTexts.length; j++) {
            newTexts[j] = lineTexts[j];
            // Indices missing from a shorter lineFaces, as left by setLinesWithFace, become 0.
            newIndices[j] = j < lineFaces.length ? lineFaces[j] : 0;
        }
        newTexts[newTexts.length - 1] = text;
        newIndices[newIndices.length - 1] = value;
        lineTexts = newTexts;
        lineFaces = newIndices;
    }

    private void drawTypewriterText(Graphics graphics) {
        // itemCount is a position in the current line. Text is revealed in pages of charsPerLine
        // characters; count is how many characters of this page are shown and start is the page's
        // first character. For example, charsPerLine 30 and itemCount 47 give count 18 and start 30.
        int count = itemCount % charsPerLine + 1;
        int start = itemCount - count + 1;
        graphics.setColor(textColor);
        for (int j = 0; j < count; j++) {
            // A page wraps onto two rows of screenWidth / charWidth - 1 characters (19 for
            // charWidth 12).
            // Characters before that limit go at y = 255 and the rest at y = 280.
            graphics.drawChar(lineTexts[selectedItem].charAt(j + start), 10 + (j % (screenWidth / charWidth - 1)) * charWidth,
                    j < screenWidth / charWidth - 1 ? 255 : 280, 0);
        }
        // One character is revealed per frame. Only when the page or line ends is the choice text
        // or the blinking arrow shown.
        if (hasMoreChars()) {
            itemCount++;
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
        return itemCount < lineTexts[selectedItem].length() - 1
                && itemCount % charsPerLine != charsPerLine - 1;
    }

    /**
     * A key press ends the line, turns the page, or, mid-page, reveals the rest of the page at
     * once.
     */
    private void advanceText() {
        if (itemCount == lineTexts[selectedItem].length() - 1) {
            if (selectedItem == lineTexts.length - 1) {
                finishScene();
            } else {
                // Scene 11 events run on the line just finished, before selectedItem moves on, so
                // triggerEvents sees the old line index.
                if (scene == 11) {
                    triggerEvents();
                }
                selectedItem++;
                textColor = getTextColor(selectedItem);
                itemCount = 0;
            }
        } else if (itemCount % charsPerLine == charsPerLine - 1) {
            itemCount++;
        } else {
            do {
                itemCount++;
            } while (hasMoreChars());
        }
    }

    private void finishScene() {
        bonusUnlocked = false;

        // The replaying flag and scene 18 take priority over the state switch.
        if (replaying) {
            bubbleImages = null;
            replaying = false;
            selectedItem = 0;
            setStage(16);
        } else if (scene == 18) {
            selectedItem = 0;
            itemCount = 2;
            scrollOffset = 0;
            backgroundImage = null;
            setScene(9, 3);
        } else {
            switch (state) {
                case 0:
                    storyLevel = -1;
                    enterMap(0);
                    setStage(10);
                    break;
                case 1:
                    String message;
                    // Gifts are counted at itemCounts[0..2] and sunscreens from itemCounts[10] on,
                    // so the random sunscreen number is offset by 10.
                    if (gameIndex == 0) {
                        branches = new byte[1][1];
                        branches[0][0] = 2;
                        itemCounts[branches[0][0]]++;
                        message = "您获得：毛绒玩具";
                    } else if (gameIndex == 1) {
                        branches = new byte[1][1];
                        branches[0][0] = 1;
                        itemCounts[branches[0][0]]++;
                        message = "您获得：海菲思沐浴露";
                    } else if (gameIndex == 2) {
                        branches = new byte[1][1];
                        branches[0][0] = (byte) randomInt(4);
                        itemCounts[branches[0][0] + 10]++;
                        String[] sunscreenNames = new String[]{"欧来呀防晒霜", "滋生糖防晒霜", "KS-VI防晒霜",
                                "小医生防晒霜"};
                        message = "您获得：" + sunscreenNames[branches[0][0]];
                    } else if (gameIndex == 4) {
                        branches = new byte[1][1];
                        branches[0][0] = (byte) randomInt(3);
                        itemCounts[branches[0][0]]++;
                        String[] giftNames = new String[]{"芝士蛋糕", "海菲思沐浴露", "毛绒玩具"};
                        message = "您获得：" + giftNames[branches[0][0]];
                    } else {
                        message = null;
                    }
                    setSingleLine(message, -1);
                    selectedItem = 0;
                    itemCount = 0;
                    // State 6 sends the next finished line through case 6 below, which starts the
                    // stage or a scene.
                    state = 6;
                    break;
                case 2:
                    messageShown = true;
                    setScene(10, 6);
                    state = 0;
                    break;
                case 3:

                    loadDayText(dayCounter, 1);

                    // With currentArea 1 the text restarts from its first line and state stays 3;
                    // otherwise it returns to state 0.
                    if (currentArea == 1) {
                        selectedItem = 0;
                        scrollOffset = 0;
                        itemCount = 0;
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
                        setupMiniGame();
                    } else {
                        // Below 10 combos the scene repeats; from 10 on play returns to stage 10.
                        if (comboCount < 10) {
                            setGameState(6, true);
                            delayFrames = 5;
                        } else {
                            state = 0;
                            overlayOpen = false;
                            setStage(10);
                        }
                    }
                    break;
                case 7:
                    state = 0;
                    itemImages = null;
                    gameImages = null;
                    if (bonusImages != null) {
                        bonusImages = null;
                    }

                    bonusUnlocked = false;

                    setScene(10, 6);
                    enterMap(currentArea);
                    selectedRow = currentArea - 1;
                    overlayOpen = true;
                    delayFrames = 5;
                    selectedItem = 0;
                    itemCount = 4;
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
            switch (currentArea) {
                case 2:
                    // In chapter 1 this script has two extra lines first, so the event numbers are
                    // shifted by 2.
                    switch (selectedItem - (chapter != 1 ? 0 : 2)) {
                        case 0:
                            startChoice(3);
                            break;
                        case 1:
                            int[][] firstScores = new int[][]{{0, 20, 10, 5}, {0, 10, 10, 20}, {0, 0, 30, 0}};
                            // addScore reads branchIndex, so it has to run before startChoice
                            // resets it to 0.
                            addScore(firstScores);
                            startChoice(1);

                            break;
                        case 2:
                            int[][] secondScores = new int[][]{{5, 10}, {10, 5}, {15, 0}};
                            addScore(secondScores);
                            startChoice(3);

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
                    if (chapter == 0 && storyLevel == 3) {
                        switch (selectedItem) {
                            case 1:
                                startChoice(1);
                                subtractAffection(30);
                                break;
                            case 2:
                                answerChoice(branchIndex);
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
                    if (chapter == 2 && storyLevel == 3) {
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
                                answerChoice(branchIndex);
                                break;
                            case 6:
                                backgroundImage = loadImage("title13");
                                startChoice(1);
                                subtractAffection(30);
                                break;
                        }
                    } else if (chapter == 1 && storyLevel == 3) {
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
                    if (chapter == 0 && storyLevel == 4) {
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
                    if (currentArea == 1 && selectedItem == 0) {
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

    private void startChoice(int count) {
        branchIndex = 0;
        this.lastOption = count;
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

    private void drawStoryScene(Graphics graphics) {
        if (!bonusUnlocked) {
            if (hasBackground) {

                // The number of frame images picks the backdrop layout: 4 is full screen, 6 is
                // framed on a coloured field, and 2 is animated.
                if (animationImages.length == 4) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawBackdrop(graphics);
                } else if (animationImages.length == 6) {
                    graphics.setColor(0x4ad4df);
                    graphics.fillRect(0, 20, 240, 215);
                    graphics.drawImage(backgroundImage, 18, 23, 20);
                    drawHeartSprite(graphics);
                } else if (animationImages.length == 2) {
                    graphics.drawImage(backgroundImage, 0, 21, 20);
                    drawAnimation(graphics);
                }
            } else {
                graphics.drawImage(backgroundImage, 0, 21, 20);
            }
            if (state == 5) {
                // These are the full-screen closing pictures. The same set of conditions below
                // keeps the text panel from covering them.
                if ((chapter == 2 && selectedItem > 4) || (chapter == 1 && currentArea == 5) || (chapter == 0 && selectedItem > 1) || (chapter == 1 && currentArea == 6)) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at y = 320.
                    graphics.drawImage(background, 0, 320, 36);
                }


                if ((chapter == 2 && selectedItem > 4 && storyLevel == 7)
                        || (chapter == 1 && currentArea == 5 && storyLevel == 6)) {
                    drawBubbleAnim(graphics);
                    graphics.drawImage(background, 0, 320, 36);
                } else if ((chapter == 0 && selectedItem > 1 && storyLevel == 6)
                        || (chapter == 1 && currentArea == 6 && storyLevel == 6)) {
                    drawParticles(graphics);
                    graphics.drawImage(background, 0, 320, 36);
                    if (flashImage != null) {
                        graphics.drawImage(flashImage, 45, 174, 0);
                    }
                }

            }
        } else {
            graphics.setColor(0x000000);
            // With bonusUnlocked set, a black band grows 20 pixels per itemCount step from y = 21.
            graphics.fillRect(0, 21, 240, itemCount * 20);
        }
        if (state != 5 || replaying) {
            drawHeader(graphics);
        }
        if (!(state == 5 && ((chapter == 2 && selectedItem > 4)
                || (chapter == 1 && currentArea == 5)
                || (chapter == 0 && selectedItem > 1)
                || (chapter == 1 && currentArea == 6)))) {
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

            int y = columnIndex;

            for (int i = 0; i < parts.length; i++) {

                // Each entry is one word: the text from y up to the next space. The crawl text
                // must end in a space, since indexOf returns -1 when no space follows and
                // substring then fails.
                parts[i] = lineTexts[ind + 1].substring(y, lineTexts[ind + 1].indexOf(' ', y + 1));

                graphics.drawString(parts[i], 120, 320 - lineHeight - cursorY + i * (lineHeight + 2), 17);

                y = lineTexts[ind + 1].indexOf(' ', y + 1) + 1;

                if (y == lineTexts[ind + 1].length()) {
                    break;
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            cursorY += 2;
            // Once the top word has scrolled one row past the band, columnIndex moves to the
            // next word and the offset is pulled back by one row (lineHeight + 2), so the visible
            // rows stay continuous.
            if (cursorY > 90 + (lineHeight + 2)) {
                columnIndex = lineTexts[ind + 1].indexOf(' ', columnIndex + 1) + 1;
                cursorY -= lineHeight + 2;
                // After the last word has been dropped, the crawl restarts from the first word at
                // offset 0.
                if (columnIndex == lineTexts[ind + 1].length()) {
                    columnIndex = 0;
                    cursorY = 0;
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
        for (int index = 0; index < valueGrid.length; index++) {
            // A positive delay holds the particle back: it is neither moved nor drawn until the
            // counter runs down.
            if (valueGrid[index][5] > 0) {
                valueGrid[index][5]--;
                continue;
            }

            // Phase 11 is the last frame. The next call respawns the particle below the screen
            // with a new position, speed and variant, and a start phase of 0 - randomInt(4), so it
            // rises for extra frames.
            if (valueGrid[index][3] == 11) {
                valueGrid[index][0] = 60 + randomInt(160);
                valueGrid[index][1] = 320 + randomInt(50);
                valueGrid[index][2] = 20 + randomInt(15);
                valueGrid[index][3] = 0 - randomInt(4);
                valueGrid[index][4] = randomInt(3);
            } else {
                valueGrid[index][3]++;
            }

            // Only rising phases move, and y is clamped at 40 so the particle stops near the top.
            if (valueGrid[index][3] < 6) {
                valueGrid[index][1] = valueGrid[index][1] - valueGrid[index][2];
                if (valueGrid[index][1] < 40) {
                    valueGrid[index][1] = 40;
                }
            }

            if (valueGrid[index][3] < 8) {
                // Phases below 6 show the rising sprite 5 of the variant, and phases 6 and 7 show
                // sprite 6 or 7. Each variant owns seven consecutive slots, so variant 1 at phase
                // 7 is sprite 14.
                graphics.drawImage(
                        bubbleImages[(valueGrid[index][3] < 6 ? 5 : valueGrid[index][3]) + valueGrid[index][4] * 7],
                        valueGrid[index][0], valueGrid[index][1], 3);
            } else {
                // Variant 2 at phase 11 would index 11 + 2*7 = 25, one past the 25-slot array that
                // loadSprites(5, 24) builds, so that case falls back to offset 0 and draws sprite
                // 11.
                int i1 = (valueGrid[index][4] == 2 && valueGrid[index][3] == 11) ? 0 : valueGrid[index][4] * 7;
                // The same sprite is drawn twice, left-anchored (4|2) and then right-anchored and
                // flipped horizontally (8|2 with 8192), so the two mirrored halves meet at the
                // particle's x.
                graphics.drawImage(bubbleImages[valueGrid[index][3] + i1], valueGrid[index][0], valueGrid[index][1],
                        4 | 2);
                directGraphics.drawImage(bubbleImages[valueGrid[index][3] + i1], valueGrid[index][0],
                        valueGrid[index][1], 8 | 2, DirectGraphics.FLIP_HORIZONTAL);
                // Phase 8 brings in the flash overlay that drawStoryScene draws at (45, 174), and
                // phase 11 removes it again.
                if (valueGrid[index][3] == 8) {
                    flashImage = loadImage("sp00");
                } else if (valueGrid[index][3] == 11) {
                    flashImage = null;
                }
            }

        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Runs a 10-frame cycle and picks a new spot on frame 0. Frames 4 to 9 use images 2,2,3,3,4,4
     * and drift 20 px left and 15 px down per frame, so frame 9 draws at x-100, y+75.
     */
    private void drawBubbleAnim(Graphics g) {
        animFrame = (animFrame + 1) % 10;
        if (animFrame == 0) {
            randomX = randomInt(240);
            randomY = randomInt(220);
        }
        if (bubbleImages == null) loadSprites(0, 4);
        if (animFrame > 3) {
            g.drawImage(bubbleImages[(animFrame - 4) / 2 + 2],
                randomX - (animFrame - 4) * 20,
                randomY + (animFrame - 4) * 15, 20);
        }
    }

    private void drawHeader(Graphics g) {
        drawTopBar(g);
        String[] titles = {"宾馆", "商店", "游泳池", "树林", "瞭望台", "海滩"};
        if (!replaying) {
            // dayCounter must be 1 to 8 to index the eight day characters.
            drawOutlinedText("第" + "一二三四五六七八".charAt(dayCounter - 1) + "天", 30, 13 - lineHeight / 2, g);
            if (!confirmOpen) {
                // On the map (currentArea 0) the cursor area is named. Otherwise currentArea-1 is
                // used, since handleAction sets currentArea = selectedRow+1.
                int idx = (currentArea == 0) ? selectedRow : currentArea - 1;
                drawOutlinedText(titles[idx], 210, 13 - lineHeight / 2, g);
            }
        } else {
            drawOutlinedText("事件回放", 35, 13 - lineHeight / 2, g);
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
        if (lineFaces[selectedItem] >= 0) {
            g.drawImage(girlImages[chapter], 120, 232, 33);
            int idx;
            if (lineFaces[selectedItem] < 10) {
                switch (chapter) {
                    case 1: g.drawImage(girlImages[3], 110, 232, 33); break;
                    case 2: g.drawImage(girlImages[4], 132, 228, 33); break;
                    default: break;
                }
                idx = lineFaces[selectedItem];
            } else {
                idx = lineFaces[selectedItem] - 10;
            }
            if (idx > 0) {
                g.drawImage(faceImages[idx - 1], iconCoords[chapter][idx - 1][0], iconCoords[chapter][idx - 1][1], 0x14);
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

    private void drawMapScreen(Graphics g) {
        if (hasBackground) {
            // The number of frames loaded selects the backdrop layout.
            if (animationImages.length == 4) {
                g.drawImage(backgroundImage, 0, 0, 0);
                drawBackdrop(g);
            } else if (animationImages.length == 6) {
                g.setColor(4904159);
                g.fillRect(0, 20, 240, 215);
                g.drawImage(backgroundImage, 18, 23, 20);
                drawHeartSprite(g);
            } else if (animationImages.length == 2) {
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
        if (confirmOpen) {
            paintTutorial(g);
        } else {
            if (!overlayOpen) {
                int[][] highlights = {{92,124},{57,162},{164,163},{142,112},{159,53},{19,84}};
                if (messageShown) {
                    // == compares references, so this matches only when feedbackText was set from
                    // the same literal, as in handleAction.
                    if (comboCount == 10 || feedbackText == "此地区暂未开放") {
                        drawLockedIcons(g);
                    }
                    g.setColor(6422880);
                    g.drawString(feedbackText, 120, 320 - lineHeight - 35, 0x10 | 1);
                    blinkCursor();
                } else {
                    if (state != 5) drawLockedIcons(g);
                    g.drawImage(uiImages[4], highlights[selectedRow][0], highlights[selectedRow][1], 0);
                    String[] descriptions = {
                        "你住的宾馆，任何时候回去都有一种舒心放松的感觉。",
                        "海滨的小商店，让你在品尝各种美食的同时，还可以尽情挑选有情趣的小物品送给美眉。",
                        "凉爽而清洁的池水，让你在炎炎夏日中也会偶尔选择在泳池中体验一下假日的岛上生活。",
                        "诗意、安静的树林，也是很容易和伴侣迷失流连的场所。",
                        "地处海边小山坡上的瞭望台，可以看到宁静的海面和碧空下的鸥鹭。",
                        "水天相连的美丽海滩，以及众多养眼的比基尼美女。"
                    };
                    drawScrollingLine(descriptions[selectedRow], 320 - lineHeight - 35, g);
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
                    drawOutlinedText(this.statusText, 120, 320 - 2 * lineHeight, g);
                } else if (confirmPending) {
                    drawDialogBox(g, new String[]{"是否进入游戏", "游戏费用：" + getGameFee(gameIndex) + "$"}, 30, 80, 210, 200);
                } else {
                    String[] itemNames = {"有奖射击", "亲密接触", "非常男女", "沙地寻瓜", "沙滩寻宝", "乘风破浪", "爱不爱我", "疯狂发泄"};
                    String[] itemList = new String[dataBlock.length];
                    for (int i = 0; i < itemList.length; i++) {
                        // -2 marks a locked item; any other value indexes itemNames.
                        itemList[i] = dataBlock[i] == -2 ? "未开启" : itemNames[dataBlock[i]];
                    }
                    drawMenuItems(itemList, 0, g);
                    if (dataBlock[selectedItem] != -2) {
                        // selectedRow 0 is the hotel, which has its own menu, so description rows start
                        // at selectedRow 1. The row lengths match the dataBlock sizes from buildOptions.
                        drawScrollingLine(itemDescriptions[selectedRow - 1][selectedItem], 320 - lineHeight - 25, g);
                    }
                }
            }
        }
    }

    /**
     * selectedRow is reused as the pause-menu cursor. The map cursor is kept in savedRow, and the
     * screen and menu mode are kept for the return.
     */
    private void openPauseMenu() {
        savedRow = selectedRow;
        selectedRow = 0;
        returnScene = scene;
        returnRowCount = menuRowCount;
        scene = 12;
        // Mode 5 gets the five-entry list that adds "重新开始". Mode 4 gets four entries.
        if (practiceMode) menuRowCount = 5;
        else menuRowCount = 4;
    }

    private void drawPauseMenu(Graphics g) {
        drawFrame(0, -1, 0, g);
        String[] menuOptions;
        int[] menuXPositions;
        if (menuRowCount == 4) {
            menuOptions = new String[]{"继续游戏", "音乐:" + (musicEnabled ? "开" : "关"), "帮助", "主菜单"};
            menuXPositions = new int[]{77, 52, 42, 68};
        } else {
            menuOptions = new String[]{"继续游戏", "重新开始", "音乐:" + (musicEnabled ? "开" : "关"), "帮助", "主菜单"};
            menuXPositions = new int[]{77, 52, 32, 42, 68};
        }
        for (int i = 0; i < menuOptions.length; i++) {
            drawButtonFrame(menuXPositions[i], 50 + 40 * i, g);
            drawOutlinedText(menuOptions[i], menuXPositions[i] + 58, 64 + 40 * i - charWidth / 2, g);
        }
        // The highlight sits 27 px left of the selected button on the 40 px row pitch.
        g.drawImage(uiImages[4], menuXPositions[selectedRow] - 27, 55 + 40 * selectedRow, 0);
    }

    private void navigateLeft() {
        // In state 5 every direction steps the same way: 4 goes to 5, and any other value goes
        // down by one.
        if (state == 5) {
            selectedRow = (selectedRow == 4) ? selectedRow + 1 : selectedRow - 1;
        } else {
            // Map links for left: 0→5, 2→1, 3→0. Other areas stay put.
            switch (selectedRow) {
                case 0: selectedRow = 5; break;
                case 2: selectedRow = 1; break;
                case 3: selectedRow = 0; break;
            }
        }
    }

    private void navigateRight() {
        if (state == 5) {
            selectedRow = (selectedRow == 4) ? selectedRow + 1 : selectedRow - 1;
        } else {
            // Map links for right: 0→3, 1→2, 5→0.
            switch (selectedRow) {
                case 0: selectedRow = 3; break;
                case 1: selectedRow = 2; break;
                case 5: selectedRow = 0; break;
            }
        }
    }

    private void navigateUp() {
        if (state == 5) {
            selectedRow = (selectedRow == 4) ? selectedRow + 1 : selectedRow - 1;
        } else {
            // Map links for up: 1→0, 2→3, 3→4.
            switch (selectedRow) {
                case 1: selectedRow = 0; break;
                case 2: selectedRow = 3; break;
                case 3: selectedRow = 4; break;
            }
        }
    }

    private void navigateDown() {
        if (state == 5) {
            selectedRow = (selectedRow == 4) ? selectedRow + 1 : selectedRow - 1;
        } else {
            // Map links for down: 0→1, 3→2, 4→3.
            switch (selectedRow) {
                case 0: selectedRow = 1; break;
                case 3: selectedRow = 2; break;
                case 4: selectedRow = 3; break;
            }
        }
    }

    private boolean isLocked(int area) {
        switch (area) {
            case 2: return chapter != 1 && dayCounter < 4;
            // For example, in chapter 1 area 3 stays locked while dayCounter is below 4.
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
        if (!replaying) savedRow = selectedRow;
        // A locked area only shows a message. The flag is not checked in state 5.
        if (state != 5 && areaUnlocked[selectedRow] == 0) {
            messageShown = true;
            feedbackText = "此地区暂未开放";
            return;
        }
        currentArea = selectedRow + 1;
        if (!overlayOpen && !active && startAreaEvent()) {
            setScene(11, 0);
            selectedItem = 0;
        } else if (!overlayOpen && !active) {
            overlayOpen = true;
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
                        if (currentArea == 2) shopMode = 0;
                        else shopMode = 1;
                        overlayOpen = false;
                        active = false;
                        setStage(13);
                        break;
                    case 2:
                        overlayOpen = false;
                        currentArea = 0;
                        break;
                }
            } else {
                switch (selectedItem) {
                    case 0:
                        active = true;
                        delayFrames = 5;
                        selectedItem = 0;
                        saveChosen = true;
                        updateSaveQuestion();
                        break;
                    case 1:
                        active = true;
                        delayFrames = 5;
                        selectedItem = 0;
                        saveChosen = false;
                        updateSaveQuestion();
                        break;
                    case 2:
                        if (!checkStageAdvance()) {
                            overlayOpen = false;
                            state = 3;
                            setStage(11);
                        } else {
                            overlayOpen = false;
                            setScene(11, 0);
                            selectedItem = 0;
                            itemCount = 0;
                        }
                        break;
                    case 3:
                        overlayOpen = false;
                        enterMap(0);
                        break;
                }
            }
        } else if (delayFrames != 0) {
            delayFrames = 0;
        } else if (active && delayFrames == 0) {
            if (currentArea != 1) {
                if (!confirmPending) {
                    gameIndex = dataBlock[selectedItem];
                    if (!canStartGame(gameIndex)) {
                        setScene(11, 0);
                        enterMap(currentArea);
                        active = false;
                        overlayOpen = false;
                    } else {
                        confirmPending = true;
                        // Starting the cursor on row 1 makes the second yes/no entry the default,
                        // so entering the game needs a deliberate move to row 0.
                        cursorRow2 = 1;
                    }
                } else {
                    confirmPending = false;
                    if (cursorRow2 == 0) {
                        comboCount++;
                        if (clearedFlags[gameIndex] == 0) {
                            clearedFlags[gameIndex] = 1;
                            // A first clear is written to the separate "beach2" store only once
                            // per item.
                            saveUnlockedGames(new SaveStore("beach2"));
                        }
                        flags[gameIndex][3] = 0;
                        paused = false;
                        // These images are released before the mini-game stage (60 + item index,
                        // so 60 to 67) is entered.
                        backgroundImage = null;
                        digitImages = null;
                        overlayImage = null;
                        setStage(gameIndex + 60);
                        active = false;
                        overlayOpen = true;
                        collected = 0;
                        selectedItem = 0;
                        itemCount = 0;
                        scrollOffset = 0;
                    }
                }
            } else {
                if (selectedItem == 0) {
                    // saveChosen is true when the hotel's save entry was chosen, false for load.
                    if (saveChosen) {
                        saveGame();
                        setSingleLine("保存成功。", -1);
                        setScene(11, 0);
                        enterMap(currentArea);
                        active = false;
                        overlayOpen = false;
                        state = 7;
                    } else {
                        loadGame();
                        active = false;
                        if (!messageShown) setStage(10);
                    }
                } else {
                    active = false;
                    overlayOpen = true;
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
            saveStore.saveRecord(offset, info);
            saveStore.saveRecord(offset + 1, cardTypes);
            saveStore.saveRecord(offset + 2, cardFlags);
            saveStore.saveRecord(offset + 3, flatFlags);
            saveStore.saveRecord(offset + 4, itemCounts);
            saveStore.saveRecord(offset + 5, areaUnlocked);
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
            byte[] info = saveStore.readRecord(offset);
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
                cardTypes = saveStore.readRecord(offset + 1);
                cardFlags = saveStore.readRecord(offset + 2);
                byte[] flatFlags = saveStore.readRecord(offset + 3);
                for (int i = 0; i < flatFlags.length; i++) {
                    flags[i / 5][i % 5] = flatFlags[i];
                }
                itemCounts = saveStore.readRecord(offset + 4);
                areaUnlocked = saveStore.readRecord(offset + 5);
                // In chapter 1 the character name changes once cardFlags[4] has been set.
                if (chapter == 1 && cardFlags[4] >= 1) {
                    characterName = "怡青";
                }
            } else {
                // In screen state 9 the lookup is silent: loadedSave is cleared, but no message is
                // shown.
                if (scene != 9) {
                    messageShown = true;
                    overlayOpen = false;
                    feedbackText = "您还没有存档";
                }
                loadedSave = false;
            }
        } else {
            messageShown = true;
            overlayOpen = false;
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
        if (flags[index][0] == -2) return -2;
        return (byte) index;
    }

    private void resetItems(int day) {
        switch (day) {
            // Day 0 resets all eight items, locking 2, 4 and 7. Days 4 and 5 unlock items 7 and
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
        // Item 2 opens at 600 affection whatever the day.
        if (affection >= 600) {
            flags[2][0] = -1;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i][2] = 0;
        }
    }

    private void confirmShopItem() {
        // shopMode is 0 for the shop and 1 for gifts, as set in handleAction.
        switch (shopMode) {
            case 0:
                if (shopBannerTicks == 0) purchaseItem();
                break;
            case 1:
                // An empty table or a value of 10 or more skips the affection change and sets
                // shopBannerTicks to -10.
                if (branches.length == 0 || branches[selectedItem][0] >= 10) {
                    shopBannerTicks = -10;
                } else {
                    adjustAffection(branches[selectedItem][0]);
                }
                break;
        }
    }

            private void purchaseItem()
     {
         int[] itemPrices = {50, 50, 50, 100, 150, 200, 200, 250, 300, 500, 800, 800, 800, 800};
         // The price is looked up by the item id stored in the list row, not by the row itself.
         // This table must match the prices table in paintShop entry for entry, 14 ids in all.
         if(coins >= itemPrices[branches[selectedItem][0]])
         {
             // A positive shopBannerTicks makes paintShop show the success banner, and a negative
             // one a failure message. In both cases paintShop winds the value back to zero.
             shopBannerTicks = 20;
             spendMoney(itemPrices[branches[selectedItem][0]]);
             itemCounts[branches[selectedItem][0]]++;
         } else
         {
             shopBannerTicks = -10;
         }
     }

 private void adjustAffection(int i)
     {
         int ai[][] = {
             {25, 0, 10, 25, 25, -25, 25, -10, 10, 25}, {
                 -25, 10, -25, 10, 0, 25, 25, 25, 10, 10
             }, {
                 10, 25, 10, -10, 10, 10, 25, 10, 25, -10
             }
         };
         // affectionAtLastChoice keeps the value from before this choice so the real change can be
         // measured after clamping.
         affectionAtLastChoice = affection;
         affection += ai[chapter][i];

         if(affection < 0)
         {
             affection = 0;
         }
         // The change is taken after clamping, so showReaction can get less than the table value.
         // For example, affection 10 with a -25 entry ends at 0 and passes -10, while feedbackText
         // still shows the table's 25 after "减少".
         int change = affection - affectionAtLastChoice;
         feedbackText = new StringBuffer().append("好感度").append(ai[chapter][i] >= 0 ? "增加":"减少").append(Math.abs(ai[chapter][i])).toString();
         showReaction(change);

         // Outside state 6 the gift is used up and the view goes back to scene 11, with the list
         // selection, blink phase and length reset.
         if(state != 6)
         {
             itemCounts[i]--;
             setScene(11, 0);
             selectedItem = 0;
             scrollOffset = 0;
             itemCount = 0;
             state = 2;
             menuRowCount = 6;
         }
     }

private void addAffection(int i)
     {
         affection += i;
     }

     /**
      * Affection never goes below 0 here. addAffection, by contrast, has no upper bound.
      */
     private void subtractAffection(int i)
     {
         affection -= i;

         if(affection < 0)
         {
             affection = 0;
         }
     }

     private void addMoney(int i)
     {
         coins += i;
     }

     /**
      * There is no balance check here. purchaseItem checks coins first, so on that path coins
      * stays at 0 or above.
      */
     private void spendMoney(int i)
     {
         coins -= i;
     }

     // Builds the list of (item id, count) pairs: 0 from the inventory, 1 from the bought items.
     private void rebuildItemList(int i) {
        switch(i)
        {
        case 0:
            int count = 0;
            for(int item = 0; item < 14; item++)
            {
                if(inventory[item] > 0)
                {
                    count++;
                }
            }

            // Two passes, count then fill, so the array is exactly as long as the number of ids
            // held. With nothing held it has length 0, and every later branches[...] lookup
            // depends on itemCount being 0.
            branches = new byte[count][2];
            int slot = 0;
            for(int item = 0; item < 14; item++)
            {
                if(inventory[item] > 0)
                {
                    branches[slot][0] = (byte)item;
                    branches[slot][1] = inventory[item];
                    slot++;
                }
            }

            break;

        case 1:
            int ownedCount = 0;
            for(int item = 0; item < itemCounts.length; item++)
            {
                if(itemCounts[item] > 0)
                {
                    ownedCount++;
                }
            }

            branches = new byte[ownedCount][2];
            int ownedSlot = 0;
            for(int item = 0; item < itemCounts.length; item++)
            {
                if(itemCounts[item] > 0)
                {
                    branches[ownedSlot][0] = (byte)item;
                    branches[ownedSlot][1] = itemCounts[item];
                    ownedSlot++;
                }
            }

            break;
        }
    }

    private void paintShop(Graphics g) {
            drawFrame(0, 1, 0, g);
            drawPanel(0, 240, 50, g);
            for (int i = 0; i < 4; i++) {
                g.setColor(0xffffff);
                g.fillArc(36, 23 + 50 * i, 37, 37, 0, 360);
            }

            if (this.itemCount != 0) {
                // blinking highlight behind the selected slot
                this.scrollOffset = (this.scrollOffset + 1) % 5;
                if ((this.scrollOffset == 0) || (this.scrollOffset == 1) || (this.scrollOffset == 2)) {
                    g.setColor(16773632);
                    g.fillArc(36, 23 + 50 * (this.selectedItem - this.cursorRow), 37, 37, 0, 360);
                }
            }
            for (int i = 0; i < 4; i++) {
                g.drawImage(this.uiImages[8], 120, 20 + 50 * i, 17);
            }

            if (this.itemCount == 0) {
                g.setColor(6422880);
                // Text is anchored top-centre, and lowering it by half a line centres it on y =
                // 265.
                g.drawString("您目前没有道具", 120, 265 - this.lineHeight / 2, 17);
            } else {
                String[] details = {
                        "芝士蛋糕",
                        "海菲思沐浴露",
                        "毛绒玩具",
                        "海鲜烧烤",
                        "冰镇橙汁",
                        "散文选集",
                        "一束玫瑰",
                        "红葡萄酒",
                        "音乐唱片",
                        "紫色睡衣",
                        "欧来呀防晒霜",
                        "滋生糖防晒霜",
                        "KS-VI防晒霜",
                        "小医生防晒霜"
                };
                String[] descriptions = {
                        "：奶油多多，滋味多多~",
                        "：玩了一天，快使用海菲思沐浴露来去掉身上的汗渍和污渍吧~",
                        "：毛茸茸，软绵绵，超级卡哇依的毛绒玩具限量发售啦~",
                        "：来点辣椒吗？啊，不要辣椒也很鲜美的~",
                        "：夏日炎炎，来杯清凉可口冰镇橙汁将是一种独特的享受~",
                        "：椰子树下，吊床上，看看作家们的结晶，没有比这更能陶冶情操的了~",
                        "：你爱我吗？那么送我一束玫瑰吧~",
                        "：不在乎天长地久，只在乎曾经拥有~",
                        "：限量发售，附赠音乐家亲笔签名~",
                        "：雍容华贵，方显女人本色~",
                        "：价格便宜，量又足，我们一直都用它~",
                        "：防晒精华，富含维他命ABCDEFG~",
                        "：防晒，美容和养颜~",
                        "：看这里，看这里，用了小医生，全部都没有晒黑哟~"
                };
                int prices[] = {50, 50, 50, 100, 150, 200, 200, 250, 300, 500, 800, 800, 800, 800};
                if (shopBannerTicks > 0) {
                    g.setColor(6422880);
                    g.drawString(new StringBuffer().append("成功购入：").append(details[this.branches[this.selectedItem][0]]).toString(), 120, 265 - this.lineHeight / 2, 17);
                } else if (shopBannerTicks < 0) {
                    g.setColor(6422880);
                    if (this.shopMode == 0) {
                        g.drawString("您的钱不够", 120, 265 - this.lineHeight / 2, 17);
                    } else {
                        g.drawString("不能赠送", 120, 265 - this.lineHeight / 2, 17);
                    }
                } else {
                    drawScrollingLine(new StringBuffer().append(details[this.branches[this.selectedItem][0]]).append(descriptions[this.branches[this.selectedItem][0]]).toString(), 265 - this.lineHeight / 2, g);
                }
                for (int i = 0; i < Math.min(this.itemCount, 4); i++) {
                    // cursorRow is the list index of the top visible slot, so slot i shows row
                    // cursorRow + i. At most 4 slots are drawn, 50 pixels apart.
                    int row = this.cursorRow + i;
                    g.drawImage(this.itemImages[this.branches[row][0]], 55, 40 + 50 * i, 3);
                    // currentArea 2 is the buying list and shows prices. Any other list shows how
                    // many of the item are held.
                    if (this.currentArea == 2) {
                        drawOutlinedText(new StringBuffer().append("").append(prices[this.branches[row][0]]).toString(), 175, 23 + 50 * i, g);
                    } else {
                        drawOutlinedText(new StringBuffer().append("x").append(this.branches[row][1]).toString(), 175, 23 + 50 * i, g);
                    }
                }

                if (this.confirmPending) {
                    if (this.currentArea == 2) {
                        drawDialogBox(g, new String[]{
                                "是否购买：",
                                new StringBuffer().append("").append(details[this.branches[this.selectedItem][0]]).toString(),
                                new StringBuffer().append("物品价格：").append(prices[this.branches[this.selectedItem][0]]).append("$").toString()
                        }, 30, 70, 210, 210);
                    } else {
                        drawDialogBox(g, new String[]{
                                "是否赠送：",
                                new StringBuffer().append("").append(details[this.branches[this.selectedItem][0]]).toString()
                        }, 30, 80, 210, 200);
                    }
                }
            }
            if ((this.itemCount > 4) && (!this.confirmPending)) {
                if (this.cursorRow != this.itemCount - 4) {
                    g.drawImage(this.arrowImages[0], 120, 235 - (this.animFrame % 2 == 0 ? 0 : 5), 0);
                }
                if (this.cursorRow != 0) {
                    // The up arrow reuses the down-arrow image, drawn through DirectGraphics with
                    // vertical flip (0x4000) and bottom-centre anchoring. Both arrows bob 5 pixels
                    // on odd animFrame values.
                    this.directGraphics.drawImage(this.arrowImages[0], 120, 20 - (this.animFrame % 2 == 0 ? 0 : 5), 33, DirectGraphics.FLIP_VERTICAL);
                }
            }
            // Counts the purchase banner back toward zero once per paint. The +20 from a purchase
            // shows success for 20 frames, and the -10 shows a failure message for 10 frames.
            if (this.shopBannerTicks != 0) {
                this.shopBannerTicks = this.shopBannerTicks > 0 ? this.shopBannerTicks - 1 : this.shopBannerTicks + 1;
            }
            g.drawImage(this.uiImages[1], 60, 305, 3);
            drawNumber(50, 304, coins, g);
            g.drawImage(this.itemImages[14], 180, 308, 3);
            drawNumber(195, 304, affection, g);
        }

        private void paintTransition(Graphics g) {
            this.selectedRow++;
            // The frame timeline is: frames 1 to 14 fade in, 15 to 24 show solid black, 25 to 38
            // fade back out, and from 39 the transition is finished. Day-end work happens at 23
            // and 24, while the screen is fully covered.
            if ((this.selectedRow > 14) && (this.selectedRow < 25)) {
                switch (this.selectedRow) {
                    case 23:
                        if (this.currentArea == 0) {
                            enterMap(1);
                        }
                        break;
                    // End of day: reset the stage state and combo, then pay the daily 250 coins
                    // and 25 affection. Then advance the day, restock for the new day and clear
                    // the step count. This runs once, on frame 24 only.
                    case 24: {
                            this.state = 0;
                            this.comboCount = 0;
                            addMoney(250);
                            addAffection(25);
                            this.dayCounter += 1;
                            resetItems(this.dayCounter);
                            this.openedArea = 0;
                            unlockAreas();
                        }
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 21, 240, 240);
            } else if (this.selectedRow < 39) {
                if (this.hasBackground) {
                    // The number of frame images chooses how the backdrop is drawn, with 4, 6 and
                    // 2 each using their own layout.
                    if (this.animationImages.length == 4) {
                        g.drawImage(this.backgroundImage, 0, 0, 0);
                        drawBackdrop(g);
                    } else if (this.animationImages.length == 6) {
                        g.setColor(4904159);
                        g.fillRect(0, 20, 240, 215);
                        g.drawImage(this.backgroundImage, 18, 23, 20);
                        drawHeartSprite(g);
                    } else if (this.animationImages.length == 2) {
                        g.drawImage(this.backgroundImage, 0, 21, 20);
                        drawAnimation(g);
                    }
                } else {
                    g.drawImage(this.backgroundImage, 0, 21, 0);
                }
                if (this.selectedRow > 0) {
                    // fade overlay: the alpha byte of the ARGB colour rises, then falls
                    if (this.selectedRow < 15) {
                        // 285212672 is 0x11000000, one step of 0x11 in the alpha byte. Going past
                        // 15 steps without the matching fade-out would carry into the sign bit and
                        // wrap.
                        this.fadeColor += 285212672;
                    } else if (this.selectedRow > 25) {
                        this.fadeColor -= 285212672;
                    }
                    int[] dx = {0, 240, 240, 0};
                    int[] dy = {21, 21, 240, 240};
                    // The overlay is a black polygon over the play area whose colour carries the
                    // alpha in its top byte. Starting from the 0 left by the reset below, 14
                    // fade-in frames add 0x11 each, reaching 0xEE. Frame 25 holds it, and frames
                    // 26 to 38 take 13 steps off, leaving 0x11.
                    this.directGraphics.fillPolygon(dx, 0, dy, 0, 4, this.fadeColor);
                }
            } else {
                // Clears the overlay alpha so the next transition fades in from fully transparent.
                this.fadeColor = 0;
                this.savedRow = 0;
                loadDayText(this.dayCounter, 1);
                setScene(11, 0);
                enterMap(1);
            }
            // The plain top bar image covers the first half of the transition, and the full header
            // comes back from frame 25.
            if (this.selectedRow < 25) {
                g.drawImage(this.uiImages[7], 0, 0, 0);
            } else {
                drawHeader(g);
            }
            drawPanel(0, 232, 88, g);
        }

        private boolean checkStageAdvance() {
            // Ending the day with fewer than 5 combo actions while 25 or more coins remain is
            // refused with a hint. Returning true here stops every stage check below.
            if ((this.comboCount < 5) && (this.coins >= 25)) {
                setSingleLine("这么早就休息，太浪费美好时光了啊~", 0);
                this.textColor = getTextColor(-1);
                return true;
            }

            // On day 7 only an affection above 1000 loads the ending level, which is 6 in chapters
            // 0 and 1 and 7 in chapter 2. Otherwise the method falls through and returns false.
            if (this.dayCounter == 7) {
                this.columnIndex = 0;
                switch (this.chapter) {
                    case 0:
                        if (this.affection > 1000) {
                            startChapter(this.chapter, 6);
                            return true;
                        }
                        break;
                    case 1:
                        if (this.affection > 1000) {
                            startChapter(this.chapter, 6);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.affection > 1000) {
                            startChapter(this.chapter, 7);
                            return true;
                        }
                        break;
                }
            } else if (((this.chapter == 1) && (this.affection > 499 - 50)) || ((this.chapter == 2) && (this.affection > 499))) {
                if (this.cardFlags[0] == 0) {
                    this.state = 4;
                    this.cardFlags[0] += 1;
                    if (this.chapter == 1) {
                        startChapter(this.chapter, 5);
                    } else {
                        startChapter(this.chapter, 6);
                    }
                    return true;
                }
            }

            return false;
        }

        private boolean startAreaEvent() {
            // Returns true when an event or level was started for the current chapter and cell.
            boolean flag = false;
            switch (this.chapter) {
                case 0:
                    flag = checkChapter0Events();
                    break;
                case 1:
                    if (this.state == 5) {
                        String[] lines = loadTalkLines(readTalkIndex(130));
                        lines[1] = new StringBuffer().append(this.characterName).append(lines[1]).toString();
                        lines[4] = new StringBuffer().append(this.characterName).append(lines[4]).toString();
                        lines[7] = new StringBuffer().append(this.characterName).append(lines[7]).toString();
                        lines[12] = new StringBuffer().append(this.characterName).append(lines[12]).toString();
                        setLines(lines, new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
                        this.backgroundImage = loadImage("map7");
                        this.background = loadImage("sp0");
                        return true;
                    }
                    flag = checkChapter1Events();
                    break;
                case 2:
                    flag = checkChapter2Events();
                    break;
            }
            return flag;
        }

        private boolean checkChapter0Events() {
            switch (this.currentArea) {
                case 2:
                    // A flags entry of -1 marks an unseen intro. Raising it to 0 keeps the intro
                    // from playing on the next visit.
                    if (this.flags[0][0] == -1) {
                        setLinesWithFace(loadTalkLines(readTalkIndex(43)), -1);
                        this.state = 7;
                        this.flags[0][0] += 1;
                        return true;
                    }
                    // cardFlags and cardTypes are indexed by currentArea - 1, so cell types 2 to 6
                    // use slots 1 to 5. 300 * 4 / 3 is a threshold of 400.
                    if (this.cardFlags[this.currentArea - 1] == 0) {
                        if (this.affection >= 300 * 4 / 3) {
                            int[] scriptIds = {1, -1, -1, -1, -1};
                            setLines(loadTalkLines(readTalkIndex(62)), scriptIds);
                            this.cardFlags[this.currentArea - 1] += 1;
                            this.affectionAtLastChoice = this.affection;
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (this.cardFlags[this.currentArea - 1] == 0) {
                        if (this.affection >= 700) {
                            if ((this.dayCounter == 5)) {
                                startChapter(this.chapter, 3);
                                return true;
                            }
                        }
                    }
                    // Checked after the day-5 event, so on day 6 this one still runs whatever the
                    // first did. It sets the flag to 1 before loading level 2.
                    if (this.cardFlags[this.currentArea - 1] != 2) {
                        if ((this.affection >= 800) && (this.dayCounter == 6)) {
                            this.cardFlags[this.currentArea - 1] = 1;
                            startChapter(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        int[] scriptIds = {0, 0};
                        this.state = 7;
                        setLines(loadTalkLines(readTalkIndex(3)), scriptIds);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(39)), 2);
                        return true;
                    }
                    if (this.cardFlags[this.currentArea - 1] == 0) {
                        if (this.affection >= 500) {
                            if (this.dayCounter == 3) {
                                startChapter(this.chapter, 5);
                                return true;
                            }
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(21)), -1);
                        return true;
                    }
                    // Day-gated events: day 1 needs 100 affection and an untouched flag, and day 2
                    // needs 300. The day-2 event sets the flag to 1 but stays allowed until the
                    // flag reaches 2.
                    if ((this.affection >= 100) && (this.dayCounter == 1) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        startChapter(this.chapter, 1);
                        return true;
                    }
                    if ((this.affection >= 300) && (this.dayCounter == 2) && (this.cardFlags[this.currentArea - 1] != 2)) {
                        this.cardFlags[this.currentArea - 1] = 1;
                        startChapter(this.chapter, 4);
                        return true;
                    }
                    break;
            }
            return false;
        }

        private boolean checkChapter1Events() {
            switch (this.currentArea) {
                case 2:
                    if (this.flags[0][0] == -1) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(110)), -1);
                        this.flags[0][0] += 1;
                        return true;
                    }
                    if (this.cardFlags[this.currentArea - 1] == 0) {
                        if (this.affection >= 300 * 4 / 3) {
                            int[] scriptIds = {1, 1, 1, -1, -1, -1, -1};
                            setLines(loadTalkLines(readTalkIndex(114)), scriptIds);
                            this.cardFlags[this.currentArea - 1] += 1;
                            return true;
                        }
                    }
                    break;
                case 3:
                    // Below 100 affection this dialogue plays on every visit, because it changes
                    // no flag and comes before the intro check.
                    if (this.affection < 100) {
                        setLinesWithFace(loadTalkLines(readTalkIndex(89)), -1);
                        return true;
                    }
                    if (this.flags[1][0] == -1) {
                        String[] dialog = loadTalkLines(readTalkIndex(90));
                        dialog[2] = new StringBuffer().append(this.characterName).append(dialog[2]).toString();
                        int[] scriptIds = {1, 4, 4};
                        setLines(dialog, scriptIds);
                        this.state = 7;
                        return true;
                    }
                    if (!hasSunscreen()) {
                        if (this.affection > 349) {
                            int[] scriptIds = {-1, 3};
                            setLines(loadTalkLines(readTalkIndex(97)), scriptIds);
                            this.state = 7;
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        int[] scriptIds = {4, -1};
                        this.state = 7;
                        setLines(loadTalkLines(readTalkIndex(67)), scriptIds);
                        return true;
                    }
                    if (this.flags[4][0] == -1) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(72)), -1);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        int[] scriptIds = {4, -1};
                        this.state = 7;
                        setLines(loadTalkLines(readTalkIndex(101)), scriptIds);
                        return true;
                    }
                    if (this.affection >= 400) {
                        if (this.cardFlags[this.currentArea - 1] == 0) {
                            if (this.dayCounter == 3) {
                                startChapter(this.chapter, 1);
                                return true;
                            }
                        }
                    }

                    // 400 * 3 / 2 is 600. The three checks are tried in order, so on day 3, 4 or 6
                    // the first one whose affection and flag conditions hold wins.
                    if ((this.affection >= 400 * 3 / 2) && (this.cardFlags[this.currentArea - 1] != 2)) {
                        if (this.dayCounter == 4) {
                            this.cardFlags[this.currentArea - 1] = 1;
                            startChapter(this.chapter, 3);
                            return true;
                        }
                    }

                    if ((this.affection >= 800) && (this.cardFlags[this.currentArea - 1] != 3)) {
                        if (this.dayCounter == 6) {
                            this.cardFlags[this.currentArea - 1] = 2;
                            startChapter(this.chapter, 4);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        this.state = 7;
                        String[] dialog = loadTalkLines(readTalkIndex(83));
                        dialog[3] = new StringBuffer().append(this.characterName).append(dialog[3]).toString();
                        int[] scriptIds = {-1, -1, -1, 2};
                        setLines(dialog, scriptIds);
                        return true;
                    }
                    // 199 - 50 makes this fire from 150 affection. Moving the flag to 1 is what
                    // later allows the day-2 event below, which needs 200.
                    if ((this.affection > 199 - 50) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        int[] scriptIds = {-1, 14, 13, 13};
                        setLines(loadTalkLines(readTalkIndex(88)), scriptIds);
                        this.cardFlags[this.currentArea - 1] += 1;
                        this.backgroundImage = loadImage("title13");
                        return true;
                    }
                    if ((this.affection >= 200) && (this.cardFlags[this.currentArea - 1] == 1)) {
                        if (this.dayCounter == 2) {
                            startChapter(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        private boolean checkChapter2Events() {
            switch (this.currentArea) {
                case 2:
                    if (this.flags[0][0] == -1) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(172)), -1);
                        this.flags[0][0] += 1;
                        return true;
                    }
                    if ((this.affection >= 300 * 4 / 3) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        int[] scriptIds = {1, -1, -1, -1, -1};
                        setLines(loadTalkLines(readTalkIndex(179)), scriptIds);
                        this.cardFlags[this.currentArea - 1] += 1;
                        return true;
                    }
                    break;
                case 3:
                    // 300 * 3 / 2 is 450 on day 4. The day-5 event needs 650 and is skipped once
                    // this cell's flag equals 1.
                    if ((this.affection >= 300 * 3 / 2) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        if (this.dayCounter == 4) {
                            startChapter(this.chapter, 1);
                            return true;
                        }
                    }

                    if ((this.affection >= 650) && (this.cardFlags[this.currentArea - 1] != 1)) {
                        if (this.dayCounter == 5) {
                            startChapter(this.chapter, 4);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        int[] scriptIds = {0, 2};
                        this.state = 7;
                        setLines(loadTalkLines(readTalkIndex(136)), scriptIds);
                        return true;
                    }
                    if (this.flags[4][0] == -1) {
                        this.state = 7;
                        setLinesWithFace(loadTalkLines(readTalkIndex(141)), -1);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.currentArea - 1] == 0) {
                        setLinesWithFace(loadTalkLines(readTalkIndex(168)), -1);
                        this.state = 7;
                        return true;
                    }
                    if ((this.affection >= 100) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        if (this.dayCounter == 2) {
                            startChapter(this.chapter, 3);
                            return true;
                        }
                    }

                    if ((this.affection >= 800) && (this.cardFlags[this.currentArea - 1] != 2)) {
                        if (this.dayCounter == 6) {
                            this.cardFlags[this.currentArea - 1] = 1;
                            startChapter(this.chapter, 5);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        int[] scriptIds = {0, 1};
                        this.state = 7;
                        setLines(loadTalkLines(readTalkIndex(152)), scriptIds);
                        return true;
                    }
                    if ((this.affection >= 300) && (this.cardFlags[this.currentArea - 1] == 0)) {
                        if (this.dayCounter == 3) {
                            startChapter(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        private String getChoiceText() {
            if (this.state == 0) {
                switch (this.currentArea) {
                    case 2: {
                            // Chapter 1's choice rows start 2 items later than the other
                            // chapters'. For example, selectedItem 3 in chapter 1 and selectedItem
                            // 1 elsewhere both map to offset 0, the A to D row.
                            int offset = this.selectedItem + (this.chapter == 1 ? -3 : -1);
                            if ((offset >= 0) && (offset < 3)) {
                                String[][] choices = {
                                        {"A", "B", "C", "D"},
                                        {"前扣式", "后扣式"},
                                        {"白色", "粉色", "紫色", "黑色"}
                                };
                                // branchIndex must fit the chosen row, which holds only 2 entries
                                // for offset 1 and 4 for the other rows.
                                return choices[offset][this.branchIndex];
                            }
                        }
                        break;
                    case 3:
                        if (this.chapter == 0) {
                            if (this.storyLevel == 3) {
                                if (this.selectedItem == 2) {
                                    String[] options = {
                                            "她肯定是迷路了，我得去找他。",
                                            "这里她很熟悉，肯定不会迷路的。"
                                    };
                                    return options[this.branchIndex];
                                }
                            }
                        }
                        break;
                    case 5:
                        if (this.chapter == 2) {
                            if (this.storyLevel == 3) {
                                if (this.selectedItem == 7) {
                                    String[] options = {
                                            "她肯定是迷路了，我得去找他。",
                                            "这里她很熟悉，肯定不会迷路的。"
                                    };
                                    return options[this.branchIndex];
                                }
                            }
                        }
                        break;
                }
            }

            // Null means the current state, cell and selection carry no choice text.
            return null;
        }

    private void drawEndingPicture(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The black bands drawn after the image crop it to rows 37 to 234. The talk image is
        // anchored bottom-left (36) at y 235, so it ends right on the lower band.
        graphics.drawImage(backgroundImage, 0, 25, 0);
        graphics.fillRect(0, 0, 240, 37);
        graphics.fillRect(0, 235, 240, 85);
        graphics.drawImage(background, 46, 235, 36);
    }

    // Checks whether the minigame can be started; shows a message and returns false otherwise
    private boolean canStartGame(int index) {
        // The checks run in this order. A negative index must be rejected before getGameFee,
        // whose table lookup would throw on it. Every rejection shows a single-line message and
        // sets state 7.
        if (index < 0) {
            setSingleLine("\u6e38\u620f\u672a\u5f00\u542f\u3002", -1);
            state = 7;
            return false;
        }
        if (coins < getGameFee(index)) {
            setSingleLine("\u60a8\u7684\u94b1\u4e0d\u591f\u3002", -1);
            state = 7;
            return false;
        }
        // Game 1 needs at least one item in slots 10 to 13.
        if (index == 1 && !hasSunscreen()) {
            setSingleLine("\u60a8\u6ca1\u6709\u643a\u5e26\u9632\u6652\u971c\u3002", -1);
            state = 7;
            return false;
        }
        return true;
    }

    private int getGameFee(int index) {
        // Valid indexes are 0 to 7, one entry per minigame, matching getGameReward by position.
        final int[] fees = {25, 100, 250, 50, 100, 100, 50, 150};
        return fees[index];
    }

    private int getGameReward(int index) {
        return (new int[]{50, 250, 0, 150, 350, 300, 150, 450})[index];
    }

    private boolean hasSunscreen() {
        for (int i = 10; i < 14; i++) {
            if (itemCounts[i] > 0) {
                return true;
            }
        }
        return false;
    }

    // Prepares the state of the currently selected minigame
    private void setupMiniGame() {
        if (!practiceMode) {
            // In demo mode, gameLevel keeps its current value instead of the stored skill level.
            gameLevel = flags[gameIndex][4];
        }
        switch (gameIndex) {
            case 0:
                branches = null;
                valueGrid = null;
                valueGrid = new int[3][2];
                // Three entries start at the right screen edge, x 240, and each next one lies 90
                // plus randomInt(30) further right. Their second value is 22 plus an even offset.
                valueGrid[0][0] = 240;
                valueGrid[0][1] = 22 + randomInt(3) * 2;
                valueGrid[1][0] = valueGrid[0][0] + 90 + randomInt(30);
                valueGrid[1][1] = 22 + randomInt(3) * 2;
                valueGrid[2][0] = valueGrid[1][0] + 90 + randomInt(30);
                valueGrid[2][1] = 22 + randomInt(3) * 2;
                roundWon = false;
                bonusUnlocked = false;
                columnIndex = 0;
                hitCounter = 0;
                cursorRow = 185;
                eventState = 120;
                animationDelay = -1;
                aimSpeed = -2;
                bobOffset = 0;
                cursorY = 0;
                missesLeft = 3;
                // For example, gameLevel 2 gives menuRowCount 15.
                menuRowCount = 5 * (gameLevel + 1);
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                break;
            case 1:
                if (!practiceMode) {
                    for (int j = 10; j < itemCounts.length; j++) {
                        if (itemCounts[j] > 0) {
                            itemCount++;
                        }
                    }
                    // The first pass counts the nonzero item slots from 10 upward to size the
                    // array. itemCount is then reset and reused as the write position, so
                    // afterwards it equals the number of rows. Each row holds the slot index and
                    // its count.
                    branches = new byte[itemCount][2];
                    itemCount = 0;
                    for (byte j = 10; j < itemCounts.length; j++) {
                        if (itemCounts[j] > 0) {
                            branches[itemCount][0] = j;
                            branches[itemCount][1] = itemCounts[j];
                            itemCount++;
                        }
                    }
                    animationStep = itemCount;
                    animationDelay = 0;
                } else {
                    animationDelay = 1;
                }
                cursorY = 30;
                // For example, gameLevel 0 gives 130 here and 190 in case 2.
                menuRowCount = 120 + (gameLevel + 1) * 10;
                columnIndex = 0;
                // This table is indexed by gameLevel, so gameLevel must be 0 to 9.
                shiftX = (new int[]{8, 8, 9, 10, 10, 11, 11, 12, 13, 15})[gameLevel];
                scrollOffset = 0;
                selectedItem = 0;
                bonusUnlocked = false;
                hitCounter = 0;
                cursorRow = 0;
                eventState = 0;
                blocks = null;
                valueGrid = new int[3][2];
                aimSpeed = 0;
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                gameState = 0;
                break;
            case 2:
                menuRowCount = 170 + (gameLevel + 1) * 20;
                cursorY = 30;
                scrollOffset = 0;
                itemCount = 0;
                selectedItem = 0;
                animationDelay = 2;
                bonusUnlocked = false;
                hitCounter = 0;
                columnIndex = 0;
                shiftX = (new int[]{8, 8, 9, 10, 10, 11, 11, 12, 13, 15})[gameLevel];
                loadLayout();
                valueGrid = null;
                valueGrid = new int[3][2];
                for (int j = 0; j < 3; j++) {
                    valueGrid[j][0] = randomInt(9) + 1;
                }
                // The entries start at x 240 as in case 0, with gaps of 86 plus randomInt(120).
                valueGrid[0][1] = 240;
                valueGrid[1][1] = valueGrid[0][1] + 86 + randomInt(120);
                valueGrid[2][1] = valueGrid[1][1] + 86 + randomInt(120);
                animationStep = randomInt(9) + 1;
                aimSpeed = 0;
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                gameState = 0;
                break;
            case 3:
                blocks = null;
                actionState = 0;
                columnIndex = 0;
                shiftX = 3;
                cursorRow = 3;
                animationDelay = 0;
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                valueGrid = null;
                // Below gameLevel 5 the board is 5x5 with 7 holes; from 5 to 9 it is 7x7 with 11.
                // The fill loop uses grid.length for both sides because the board is square.
                if (gameLevel < 5) {
                    menuRowCount = 20 - gameLevel;
                    cursorY = 7;
                    valueGrid = new int[5][5];
                    hitCounter = 30;
                } else if (gameLevel < 10) {
                    menuRowCount = 40 - gameLevel;
                    cursorY = 11;
                    valueGrid = new int[7][7];
                    hitCounter = 20;
                }
                for (int j = 0; j < valueGrid.length; j++) {
                    for (int k = 0; k < valueGrid.length; k++) {
                        valueGrid[j][k] = 40;
                    }
                }
                fillHoles(cursorY);
                break;
            case 4: {
                branches = null;
                menuRowCount = gameLevel;
                int fillLevel = 0;
                if (gameLevel < 5) {
                    animationDelay = 20 - gameLevel;
                    cursorY = 6;
                    fillLevel = 4;
                } else if (gameLevel < 10) {
                    animationDelay = 40 - gameLevel;
                    cursorY = 9;
                    fillLevel = 5;
                }
                actionState = 0;
                hitCounter = 30;
                columnIndex = 0;
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                // The board size switches at gameLevel 4 while the timer tier switches at 5, so
                // gameLevel 4 gets a 7x7 board with the first tier's values.
                int k = gameLevel < 4 ? 5 : 7;
                int l = gameLevel < 4 ? 5 : 7;
                valueGrid = new int[k][l];
                blocks = new int[k][l];
                for (int j = 0; j < valueGrid.length; j++) {
                    for (int ii = 0; ii < valueGrid[j].length; ii++) {
                        valueGrid[j][ii] = 40;
                        blocks[j][ii] = 40;
                    }
                }
                fillHoles(fillLevel);
                int j = cursorY;
                bonusUnlocked = true;
                // Places cursorY markers on cells that are not 41 in grid and not already marked.
                // The first one placed becomes -1 and the rest become 47. bonusUnlocked serves as
                // the first-placement flag and is left false afterwards. The loop ends only if
                // enough such cells exist.
                while (j != 0) {
                    int x = randomInt(blocks.length);
                    int y = randomInt(blocks[x].length);
                    if (blocks[x][y] != 47 && valueGrid[x][y] != 41 && blocks[x][y] != -1) {
                        blocks[x][y] = 47;
                        if (bonusUnlocked) {
                            blocks[x][y] = -1;
                            bonusUnlocked = false;
                        }
                        j--;
                    }
                }
                shiftX = 3;
                cursorRow = valueGrid.length;
                break;
            }
            case 5:
                timeLeft = 24;
                menuRowCount = 4 + gameLevel / 2;
                aimSpeed = 0;
                hitCounter = 0;
                actionState = 3;
                animationStep = 5;
                cursorRow = 260;
                shiftX = 120;
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                columnIndex = 0;
                animationDelay = 0;
                bonusUnlocked = false;
                cursorY = 0;
                lastKey = 0;
                bonusDelay = 0;
                valueGrid = new int[3][2];
                for (int j = 0; j < valueGrid.length; j++) {
                    valueGrid[j][0] = 101 + randomInt(2);
                    // The second value is a random height within the 320 px screen.
                    valueGrid[j][1] = randomInt(320);
                }
                // There is one row per animationStep (5) and 16 columns. randomizeBoard relies on
                // that row count.
                blocks = new int[animationStep][16];
                randomizeBoard();
                break;
            case 6:
                cursorY = 0;
                menuRowCount = gameLevel / 2 + 3;
                animFrame = 0;
                if (gameLevel < 4) {
                    delay = 9 - menuRowCount;
                    gotoTarget = 8 - menuRowCount;
                } else if (gameLevel < 6) {
                    delay = 10 - menuRowCount;
                    gotoTarget = 9 - menuRowCount;
                } else if (gameLevel < 9) {
                    delay = 4;
                    gotoTarget = 3;
                } else {
                    delay = 3;
                    gotoTarget = 3;
                }
                // The extra 3 frames are the tail that paintStage treats as coming after frame
                // cycleLength - 3. With gameLevel 0, menuRowCount is 3, which gives delay 6,
                // gotoTarget 5 and a cycle of 14 frames.
                cycleLength = delay + gotoTarget + 3;
                bonusUnlocked = false;
                columnIndex = 0;
                hitCounter = 0;
                actionState = randomInt(3);
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                break;
            case 7:
                setupCharacterStage(gameLevel);
                if (!practiceMode) {
                    spendMoney(getGameFee(gameIndex));
                }
                break;
            default:
                break;
        }
        collected = 0;
        overlayOpen = true;
        // The round starts at gameState -1, or at 1 when paused.
        if (!paused) {
            gameState = -1;
        } else {
            gameState = 1;
        }
        // These are taken after the entry price is paid, so prevCoins is the balance after
        // spending.
        if (!practiceMode) {
            prevCoins = coins;
            moodDelta = affection;
        }
    }

    private void setupCharacterStage(int i) {
        // For example, i = 3 gives 11 occupied cells and animationDelay 16. aimSpeed grows by 1
        // per level, starting from 7.
        cursorY = 5 + 2 * i;
        // The 5x4 board has 20 cells, and capping the count at 20 lets the placement loop below
        // finish. An i of 8 or more fills every cell.
        if (cursorY > 20) {
            cursorY = 20;
        }
        bonusUnlocked = false;
        columnIndex = 0;
        hitCounter = 0;
        if (i < 6) {
            animationDelay = 10 + i * 2;
        } else {
            if (i < 8) {
                animationDelay = 22;
            } else {
                animationDelay = 24;
            }
        }
        aimSpeed = 7 + i;
        actionState = 120;
        shiftX = 0;
        cursorRow = 0;
        valueGrid = new int[5][4];
        int j = cursorY;
        // Random cells are picked until cursorY distinct ones are set. A cell already at 1 is
        // retried without counting.
        while (j != 0) {
            int x = randomInt(5);
            int y = randomInt(4);
            if (valueGrid[x][y] == 1) {
                continue;
            }
            valueGrid[x][y] = 1;
            j--;
        }
    }

    private void randomizeBoard() {
        bobOffset = 0;
        for (int j = 0; j < blocks.length; j++) {
            for (int k = 0; k < blocks[j].length; k++) {
                blocks[j][k] = -1;
            }
        }
        // Columns 0, 4, 8 and 12 each get one 5 in a random row. The row comes from
        // randomInt(animationStep), so animationStep must equal the number of rows.
        for (int k = 0; k < blocks[0].length; k++) {
            if (k % 4 == 0) {
                int x = randomInt(animationStep);
                blocks[x][k] = 5;
            }
        }
        // Only columns divisible by 3 get further values below 5, and a column never holds more
        // than three filled cells, the 5 included. Columns 0 and 12 already start with one.
        for (int k = 0; k < blocks[0].length; k++) {
            int mod = 0;
            for (int y = 0; y < blocks.length; y++) {
                if (blocks[y][k] == 5) {
                    mod++;
                } else if (k % 3 == 0 && mod < 3) {
                    int l = randomInt(10);
                    if (l < 5) {
                        blocks[y][k] = l;
                        mod++;
                    }
                }
            }
        }
    }

    private void paintGame(Graphics g) {
        int x, y, w;
        // gameState 4 skips the clear, so the previous frame's pixels stay under the background.
        if (gameState != 4) {
            g.setColor(16773824);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.drawImage(gameImages[0], 0, 21, 0); //bg
        switch (gameState) {
            case 2:
                if (animFrame > 0) {
                    if (columnIndex < 7) {
                        g.drawImage(gameImages[2], 120, 145, 33);
                    }
                }

                if (columnIndex > 6) {
                    if (bonusUnlocked) {
                        x = shiftX * 50 + 10 + (cursorRow % 2 == 1 ? 25 : 0);
                        y = 152 + cursorRow * 25;
                        if (columnIndex == 8) {
                            drawBigSprite(x, y, g);
                        } else if (columnIndex == 7) {
                            // Painting stage 7 writes the hit cell as 4, and from then on that
                            // cell is drawn with the small sprite. Painting changes the board
                            // here.
                            valueGrid[cursorRow][shiftX] = 4;
                        }
                    }
                }

                for (int j = 0; j < valueGrid.length; j++) {
                    for (int k = 0; k < valueGrid[j].length; k++) {
                        // Odd rows are shifted 25 px right of even rows. Cells are 50 px wide and
                        // rows are 25 px apart.
                        w = j % 2 == 1 ? 35 : 10;
                        if (valueGrid[j][k] == 2) {
                            g.drawImage(gameImages[18], w + k * 50, 170 + j * 25, 0);
                        }

                        if (valueGrid[j][k] == 1) {
                            g.drawImage(gameImages[17], w + k * 50, 152 + j * 25, 0);
                        }
                        if (valueGrid[j][k] == 4) {
                            g.drawImage(gameImages[18], w + k * 50, 170 + j * 25, 0);
                            drawSmallSprite(w + k * 50, 152 + j * 25, g);
                        }

                    }
                }
                if (animFrame > 0 && columnIndex > 6) {
                    // Sprites at or right of the centre x 120 are flipped with DirectGraphics
                    // FLIP_HORIZONTAL (8192).
                    directGraphics.drawImage(gameImages[3], actionState, 150 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                    w = actionState < 120 ? -10 : 10;
                    if (columnIndex == 9) {
                        directGraphics.drawImage(gameImages[12], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                        directGraphics.drawImage(gameImages[4], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                        directGraphics.drawImage(gameImages[10], actionState + w, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                        g.drawImage(gameImages[11], actionState - w, 165 + cursorRow * 25, 33);
                    } else {
                        if (columnIndex == 8) {
                            directGraphics.drawImage(gameImages[12], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                            directGraphics.drawImage(gameImages[4], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                            directGraphics.drawImage(gameImages[10], actionState + w, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                            g.drawImage(gameImages[11], actionState - (w + 10), 165 + cursorRow * 25, 33);
                        }
                    }
                }
                if (columnIndex == 0) {
                    directGraphics.drawImage(uiImages[5], actionState, 140, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.ROTATE_90);
                }
                break;

            default:
                g.drawImage(gameImages[1], 116, 150, 33);
                break;
        }
        drawTopBar(g);
        drawOutlinedText(cursorY + "", 216, 13 - lineHeight / 2, g);
        drawOutlinedText("0:" + animationDelay, 24, 13 - lineHeight / 2, g);
        if (gameState != 2) {
            drawPanel(0, 232, 88, g);
        }
        paintOverlay(g);
    }

    private void drawBigSprite(int x, int y, Graphics g) {
        g.drawImage(gameImages[97], x, y + 16, 0);
        g.drawImage(gameImages[96], x + 20, y + 10, 0);
        g.drawImage(gameImages[94], x - 4, y + 1, 0);
        g.drawImage(gameImages[95], x - 15, y + 11, 0);
        g.drawImage(gameImages[95], x + 31, y - 2, 0);
        g.drawImage(gameImages[93], x - 25, y - 2, 0);
        g.drawImage(gameImages[93], x + 50, y + 9, 0);
    }

    private void drawSmallSprite(int x, int y, Graphics g) {
        g.drawImage(gameImages[97], x, y + 16, 0);
        g.drawImage(gameImages[96], x + 20, y + 10, 0);
        g.drawImage(gameImages[94], x - 8, y + 22, 0);
        g.drawImage(gameImages[95], x - 15, y + 18, 0);
        g.drawImage(gameImages[95], x + 28, y + 20, 0);
        g.drawImage(gameImages[93], x - 24, y + 20, 0);
        g.drawImage(gameImages[93], x + 49, y + 22, 0);
    }

    // Advances the timer and the moving aim of the target minigame
    private void updateTargetGame() {
        if (gameState == 2) {
            animFrame++;
            // The timer shown as "0:" + animationDelay drops by one every 10 frames. It ends the
            // round only when it goes below zero, so a shown 0 still lasts ten more frames.
            if (animFrame % 10 == 0) {
                animationDelay--;
                if (animationDelay < 0) {
                    animationDelay = 0;
                    if (cursorY == 0) {
                        onRoundWon();
                    } else if (!practiceMode) {
                        onRoundLost();
                    } else {
                        roundWon = false;
                    }
                    setGameState(3, true);
                }
            }
            if (columnIndex != 0) {
                columnIndex--;
            } else {
                shiftX = 0;
                cursorRow = 0;
            }
            // The aim bounces between x 10 and 230. It reverses only when it is past a limit and
            // still moving outward, so one overshooting step cannot flip it twice.
            if (actionState < 10 && aimSpeed < 0 || actionState > 230 && aimSpeed > 0) {
                aimSpeed = -aimSpeed;
            }
            if (columnIndex == 0) {
                actionState += aimSpeed;
            }
        }
    }

    private void handleKey(int keyCode) {
        // Fire with the fire key or '5'. The key is ignored while columnIndex still counts down
        // from an earlier shot, so only one shot runs at a time.
        if ((keyCode == KEY_FIRE || keyCode == KEY_NUM5) && columnIndex == 0) {
            bonusUnlocked = false;
            shiftX = 0;
            cursorRow = 0;
            // columnIndex runs from 10 down to 0 as the shot animation. paintGame draws stages 9,
            // 8 and 7, and the aim stays still until the count is back to 0.
            columnIndex = 10;
            if (actionState > 10 && actionState < 230) {
                int row = 0;
                while (row < valueGrid.length) {
                    // Rows are staggered, so the column is found with a 50 px offset on odd rows
                    // and 25 px on even rows. An aim x of 130 gives column 2 on an even row and 1
                    // on an odd row. Java division truncates toward zero, so an x from 11 to 49 on
                    // an odd row still gives column 0.
                    shiftX = (actionState - (row % 2 == 1 ? 50 : 25)) / 50;
                    // Rows are scanned top to bottom, and only the first row whose column holds a
                    // 1 is hit. A column of 4 or more lies past the board, so the scan moves on to
                    // the next row.
                    if (shiftX >= 4 || valueGrid[row][shiftX] != 1) {
                        row++;
                        continue;
                    }
                    bonusUnlocked = true;
                    valueGrid[row][shiftX] = 2;
                    cursorY--;
                    cursorRow = row;
                    if (cursorY == 0) {
                        // Zeroing the timer on the last target ends the round on the next tick of
                        // updateTargetGame, where the timer drops below zero and the hit result is
                        // taken.
                        animationDelay = 0;
                    }
                    targetsHit++;
                    break;
                }
                // When no row was hit, the shot marks row 0 with a 2 instead, except where that
                // cell already holds the finished hit state 4.
                int column = (actionState - 25) / 50;
                if (!bonusUnlocked && (column < 4) && (valueGrid[0][column] != 4)) {
                    valueGrid[0][column] = 2;
                }
            }
        }
        if (keyCode == KEY_SOFT_LEFT) {
            openPauseMenu();
        }
    }

    private void paintStage(Graphics g) {
        g.setColor(16773824);

        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(gameImages[0], 0, 21, 0); //bg

        g.drawImage(gameImages[16], 120, 200, 0);
        directGraphics.drawImage(gameImages[16], 120, 200, 24, DirectGraphics.FLIP_HORIZONTAL);
        switch (gameState) {
            case 2:
                // The stage advances here, in paint. Each paint call is one frame, so painting
                // more than once per tick speeds the game up.
                animFrame++;
                if (columnIndex != 0) {
                    columnIndex--;
                } else {
                    hitCounter = 0;
                }

                // Success is judged on the single frame cycleLength - 3 by comparing the queued
                // direction with actionState. An idle hitCounter is 0, so pressing nothing counts
                // as a match when actionState is 0.
                if (animFrame == cycleLength - 3 && hitCounter == actionState) {
                    hitCounter = -1;
                    collected++;
                    if (collected < 0) {
                        collected = 0;
                    }
                    bonusUnlocked = true;
                }
                // actionState 0, 1 and 2 place the target at the centre (120,193), the left
                // (68,185) and the right (174,185). State 2 is also drawn mirrored.
                int x = actionState == 0 ? 120 : actionState == 1 ? 68 : 174;
                int y = actionState == 0 ? 193 : 185;
                if (animFrame > 0 && animFrame <= cycleLength - 3) {
                    g.drawImage(gameImages[2], 120, 165, 33);
                } else {
                    directGraphics.drawImage(gameImages[3], 120, 165, 33, actionState < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                }

                if (hitCounter == -1) {
                    if (actionState > 0) {
                        drawEffect(actionState, g);
                    } else {
                        g.drawImage(gameImages[7], 120, 207, 33);
                    }

                    directGraphics.drawImage(gameImages[12], x + (actionState < 2 ? -1 : 0), y + 12, 33, actionState < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
                    for (int i = 0; i < 5; i++) {
                        g.drawImage(gameImages[13], x + valueGrid[i][0], y + valueGrid[i][1], 33);
                    }

                    drawAimer(x, y, animFrame, g);
                    g.drawImage(gameImages[11], x, y + 1, 33);
                } else {
                    if (animFrame == 0 || animFrame > cycleLength - 3) {
                        drawAimer(x, y, animFrame, g);
                    }

                    if (hitCounter == 0) {
                        g.drawImage(gameImages[5], 86, 142, 0);
                        if (bonusUnlocked) {
                            g.drawImage(gameImages[14], 110, 138, 0);
                        }
                    } else {
                        drawEffect(hitCounter, g);
                    }

                }

                if (animFrame > gotoTarget) {
                    drawSideIcon(g);
                }
                // At the end of each cycle a new random direction is drawn. After 10 cycles the
                // round ends, and it is won when collected has reached menuRowCount. The "0:" counter
                // shows the cycles left as 10 - cursorY.
                if (animFrame == cycleLength) {
                    cursorY++;
                    animFrame = 0;
                    actionState = randomInt(3);
                    if (hitCounter == -1) {
                        hitCounter = 0;
                    }
                    if (cursorY == 10) {
                        if (collected >= menuRowCount) {
                            onRoundWon();
                        } else if (!practiceMode) {
                            onRoundLost();
                        } else {
                            roundWon = false;
                        }
                        setGameState(3, true);
                    }
                }
                break;
            default:
                g.drawImage(gameImages[1], 116, 170, 33);
                g.drawImage(gameImages[5], 86, 142, 0);
                switch (gameState) {
                    case 0:
                    case 1:
                        // Before play, columnIndex is reused as a bob counter running 0 to 4. The
                        // five images are shown on four of every five frames, each frame 3 px
                        // lower than the last.
                        columnIndex = (columnIndex + 1) % 5;
                        if (columnIndex < 4) {
                            for (int i = 0; i < 5; i++) {
                                g.drawImage(gameImages[8], 95 + 10 * i, blocks[i][0] + 3 * columnIndex, 0);
                            }
                        }
                        break;
                    case 3:
                        if (animFrame < 7) {
                            // The image drops 6 px every second frame for the first 7 frames, from
                            // y 160 to 178.
                            g.drawImage(gameImages[9], 120, 160 + (animFrame / 2) * 6, 17);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        drawTopBar(g);
        drawOutlinedText("0:" + (10 - cursorY), 24, 13 - lineHeight / 2, g);
        drawOutlinedText(collected + "/" + menuRowCount, 216, 13 - lineHeight / 2, g);
        drawPanel(0, 232, 88, g);

        paintOverlay(g);
    }

    private void queueAction(int direction) {
        // A direction is taken only when idle and is held for four frames of columnIndex. Once
        // that runs out, paintStage resets hitCounter to 0.
        if (hitCounter == 0) {
            hitCounter = direction;
            columnIndex = 4;
            bonusUnlocked = false;
        }
    }

    private void handleKeyAction(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_LEFT:
                openPauseMenu();
                break;
            case KEY_RIGHT:
            case KEY_NUM6:
                queueAction(2);
                break;
            case KEY_LEFT:
            case KEY_NUM4:
                queueAction(1);
                break;
            default:
                break;
        }
    }

    private void drawAimer(int x, int y, int i, Graphics g) {
        directGraphics.drawImage(gameImages[4], x, y, 33, actionState < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
        // The extra image appears on one frame only, frame 27 - 4 * menuRowCount. With menuRowCount 5
        // that is frame 7.
        if (i == 27 - 4 * menuRowCount) {
            directGraphics.drawImage(gameImages[10], x + (actionState < 2 ? -20 : 20), y, 33, actionState < 2 ? 0 : DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    private void drawEffect(int i, Graphics g) {
        switch (i) {
            case 1:
                g.drawImage(gameImages[6], 83, 208, 33);
                if (columnIndex == 2) {
                    g.drawImage(gameImages[15], 91, 198, 33);
                }
                break;
            case 2:
                directGraphics.drawImage(gameImages[6], 157, 208, 33, DirectGraphics.FLIP_HORIZONTAL);
                if (columnIndex == 2) {
                    directGraphics.drawImage(gameImages[15], 165, 198, 33, DirectGraphics.FLIP_HORIZONTAL);
                }
                break;
            default:
                break;
        }
    }

    private void drawSideIcon(Graphics g) {
        // Odd selectedItem values shift the icon 5 px toward the centre.
        int i = (selectedItem % 2 == 0) ? 0 : 5;
        switch (actionState) {
            case 0:
                directGraphics.drawImage(uiImages[5], 120, 160 - i, 33, DirectGraphics.ROTATE_90);
                break;
            case 1:
                g.drawImage(uiImages[5], 2 + i, 190, 0);
                break;
            case 2:
                directGraphics.drawImage(uiImages[5], 215 - i, 190, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            default:
                break;
        }
    }

	private String[] getLevelHints(int x)
	{
		String[] result=null;
		
		switch(x)
		{
		default:
			break;
		case 0:
			result = new String[]{
					"•射击玩偶",
					"•2468移动准星",
					"•5键射击",
					"•三次未命中失败"};
			break;
			
			
		case 1:
			result = new String[]{
					"•根据屏幕提示按键",
					"•限时内达到要求分数"};
			break;
			
		case 2:
			result = new String[]{
					"•根据屏幕提示按键",
					"•限时内达到要求分数"};
			break;
	
		case 3:
			result = new String[]{
					"•打碎隐藏的西瓜",
					"•2468控制移动",
					"•5向前击打"};
			break;
			
		case 4:
			result = new String[]{
					"•寻找隐藏的宝物",
					"•2468控制移动",
					"•5向前击打"};
			break;
			
		
		case 5:
			result = new String[]{
					"•得到要求数量的金币",
					"•4和6控制方向",
					"•5控制加速"};
			break;
			
			
		case 6:
		    result = new String[]{
				    "•用头迎接女孩的锤子",
				    "•4和6控制移动方向",
				    "•达到要求分数胜利"};
            break;
  
            
		case 7:
            result = new String[]{
				    "•打碎所有西瓜",
				    "•5键击打",
				    "•需在限定时间内完成"};
            break;
			
		}
		
		return result;
	}

	
	private void paintOverlay(Graphics g) {
		if (!this.overlayOpen)
			return;
		switch (this.gameState) {
		case -1:
			// getLevelHints gives null for any gameIndex outside 0 to 7.
			String[] hints = getLevelHints(this.gameIndex);
			this.animFrame++;
			if (this.animFrame < 5) {
				// Frames 0 to 4 slide the panel in from x -176 to -36. Frames 5 to 9 raise it from
				// y 140 to 100 while it grows from 5 to 65 pixels high.
				drawPanel(-176 + this.animFrame * 176 / 5, 140, 10, g);
			}
			else if (this.animFrame < 10)
				drawPanel(0, 140 - (this.animFrame - 5) * 10, 5 + (this.animFrame - 5) * 15, g);
			else if (this.animFrame < 30) {
				drawPanel(0, 50, 160, g);
				g.setColor(9512591);
				g.drawString("游戏教学", 120, 64, 17);
				for (int i = 0; i < hints.length; i++) {
					g.drawString(hints[i], 20, 82 + i * (lineHeight + 2), 0);
				}
				// Pinning animFrame at 20 holds the open panel. handleOverlayKey only accepts a key once
				// animFrame is past 19.
				this.animFrame = 20;
			}
			break;
		case 0:
		case 4:
			drawTypewriterText(g);
			if (this.gameState == 4)
				g.drawImage(this.gameImages[(this.roundWon ? 20 : 21)], 120, 160, 33);
			break;
		case 1:
		case 3:
			this.animFrame++;
			int face = 19;
			if (this.gameState == 3) {
				face = this.roundWon ? 20 : 21;
			}
			if (this.animFrame < 10) {
				// The two faces slide in from both edges and meet at x 120 on frame 9 (9*240/18).
				// After that they are hidden on frames ending in 3, 4, 8 or 9, which makes them
				// blink.
				g.drawImage(this.gameImages[face], this.animFrame * 240 / 18, 160, 33);
				g.drawImage(this.gameImages[face], 240 - this.animFrame * 240 / 18, 160, 33);
			}
			else if ((this.animFrame % 5 != 3) && (this.animFrame % 5 != 4)) {
				g.drawImage(this.gameImages[face], 120, 160, 33);
			}
			if (this.animFrame == 30) {
				// Case 0 goes through the countdown scene 5 before play starts. Other cases go
				// from 1 to 2 waiting for input, or from 3 to 4 advancing on their own.
				if ((this.gameIndex == 0) && (this.gameState == 1))
					setGameState(5, true);
				else {
					setGameState(this.gameState + 1, this.gameState != 1);
					// In demo mode a win opens the retry/next menu and a loss plays the closing
					// animation.
					if ((practiceMode) && (gameState == 4)) {
						if (roundWon) {
							setGameState(6, true);
						} else {
							overlayOpen = false;
							loadImages("animation", 4);
							setScene(50, 8);
						}
					}
				}
				this.animFrame = 0;
			}
			break;
		case 5://准备画面
			drawCountdown(g);
			if (++this.animFrame == 30)
				setGameState(2, false);
			break;
		case 6:
			// Set again on every paint, because setScene clears itemCount.
			this.itemCount = 2;
			drawMenuItems(new String[]{practiceMode?"下一关":"再来一次", "离开"}, 60, g);
		}
	}

	private void paintTutorial(Graphics g)
	{
		//绘制边框
		this.animFrame++;
		if (this.animFrame < 5) {
			drawPanel(-176 + this.animFrame * 176 / 5, 140, 10, g);
		}
		else if (this.animFrame < 10) {
			drawPanel(0, 140 - (this.animFrame - 5) * 10, 5 + (this.animFrame - 5) * 15, g);
		}
		else if (this.animFrame < 30) {
			drawPanel(0, 50, 160, g);
			
			g.setColor(9512591);
			
			if (this.helpTopic < 2) {
				g.drawString("游戏教学", 120, 64, 17);
			}
			
			
			if(this.helpTopic==0){
				if(this.selectedRow==0){
					g.drawString("“", 20, 82, 0);
					g.drawImage(this.uiImages[1], 20 + this.charWidth, 82, 0);
					g.drawString("”", 20 + this.uiImages[1].getWidth() + this.charWidth, 82, 0);
				}
				else if(this.selectedRow == this.charIndex){
					g.drawString("“", 20, 82, 0);
					g.drawImage(this.digitImages[10], 20 + this.charWidth, 82, 0);
					g.drawString("”", 20 + this.digitImages[10].getWidth() + this.charWidth, 82, 0);
				}
				
				
				// While helpTopic is 0, pages below charIndex come from dialogLines and later pages
				// from extraPages, offset by charIndex. Pages 0 and charIndex also draw a key
				// icon between quotes.
				if(this.selectedRow < this.charIndex){
					for (int i = 0; i < this.dialogLines[this.selectedRow].length; i++) {
						if (this.dialogLines[this.selectedRow][i] != null) {
						g.drawString(this.dialogLines[this.selectedRow][i], 20, 82 + i * lineHeight, 0);
						}
					}	
				}
				else{
					for (int i = 0; i < this.extraPages[this.selectedRow-this.charIndex].length; i++) {
			           if (this.extraPages[this.selectedRow-this.charIndex][i] != null) {
						g.drawString(this.extraPages[this.selectedRow-this.charIndex][i], 20, 82 + i * lineHeight, 0);
				       }
					}
				}
			}else{
				for (int i = 0; i < this.dialogLines[this.selectedRow].length; i++) {
					if (this.dialogLines[this.selectedRow][i] != null) {
						g.drawString(this.dialogLines[this.selectedRow][i], 20, 82 + i * lineHeight, 0);
					}
				}
			}
			
			g.drawImage(this.arrowImages[0], 120, 315, 33);
			// The same arrow image rotated 180 degrees gives the upward arrow.
			this.directGraphics.drawImage(this.arrowImages[0], 120, 294, 33, DirectGraphics.ROTATE_180);
			drawOutlinedText((this.selectedRow + 1) + "/" + this.menuRowCount, 120, 308 - this.lineHeight, g);
			drawButtons(-1, 1, g);
			this.animFrame = 20;
		}
	}

	
	
	private void setGameState(int state, boolean auto) {
		if (state == 3) {
			// By this point prevCoins must still hold the coin total from when the round began; it
			// is turned into the round's gain or loss. For example, 150 coins now against 100 at
			// the start shows "获得50".
			this.prevCoins = (this.coins - this.prevCoins);
			appendLine("您" + ((this.prevCoins >= 0) ? "获得" : "失去") + Math.abs(this.prevCoins) + "的金钱，" + "好感度" + ((this.moodDelta >= 0) ? "增加" : "减少") + Math.abs(this.moodDelta) + "。", -1);
		}
		
		this.gameState = state;
		this.overlayOpen = auto;
		this.selectedRow = 0;
		this.animFrame = 0;
		this.selectedItem = 0;
		this.itemCount = 0;
		this.scrollOffset = 0;
		this.columnIndex = 0;
		// setScene zeroes the per-scene counters, so any value a scene needs must be set after
		// calling it.
		if (state == 5)
			this.bonusUnlocked = false;
	}

	private void handleOverlayKey(int key) {
		switch (key) {
		case KEY_UP:
		case KEY_DOWN:
		case KEY_NUM2:
		case KEY_NUM8:
			if ((this.gameState > 4) && (this.itemCount != 0))
				moveMenuColumn(key);
			break;
		case KEY_NUM5:
		case KEY_FIRE:
		case KEY_SOFT_LEFT:
			// The left soft key outside scene 6 leaves through openPauseMenu instead of confirming.
			if ((key == KEY_SOFT_LEFT) && (this.gameState != 6)) {
				openPauseMenu();
				break;
			}
			switch (this.gameState) {
			case -1:
				if (this.animFrame > 19) {
					this.paused=true;
					this.gameState = 1;
					setGameState(1, true);
				}
				break;
			case 0:
			case 4:
				advanceText();
				break;
			case 6:
				// While a delay is running, the first confirm only skips the delay.
				if (this.delayFrames != 0) {
					this.delayFrames = 0;
					return;
				}
				switch (this.selectedItem) {
				case 0:
					if (practiceMode) {
						this.comboCount += 1;
						setupMiniGame();
					} else if (canStartGame(this.gameIndex))//选中再来一次
				    {
						this.comboCount += 1;
						setupMiniGame();
					} else {
						setGameState(4, true);//进入4的画面
						this.state = 0;
					}
					break;
				case 1:
					if (practiceMode) {
						overlayOpen = false;
						loadImages("animation", 4);
						setScene(50, 8);
					} else {
						this.state = 0;
						this.overlayOpen = false;
						setStage(10);
						// The confirm prompt appears only on the first exit.
						if (firstRunFlag == 0) {
							firstRunFlag = 1;
							this.confirmOpen = true;//弹出确认提示框
							this.helpTopic=1;
						}
					}
					break;
				}
				break;
			}
			break;
		// The right soft key in scene 6 does the same as choosing 离开.
		case KEY_SOFT_RIGHT://软右键
			if (this.gameState == 6) {
				if (practiceMode) {
					overlayOpen = false;
					loadImages("animation", 4);
					setScene(50, 8);
				} else {
					this.state = 0;
					this.overlayOpen = false;
					setStage(10);
					if (firstRunFlag == 0) {
						firstRunFlag = 1;
						this.confirmOpen = true;//弹出确认提示框
						this.helpTopic=1;
					}
				}
			}
			break;
		}
	}

	private void onRoundWon() {
		this.branches = null;
		this.roundWon = true;

		if (!this.practiceMode)//教学模式不统计数值
		{
			// Column 0 counts hits in a row and is zeroed on a miss. Column 1 counts every result,
			// hit or miss, and column 2 counts hits only.
			this.flags[this.gameIndex][0] += 1;
			this.flags[this.gameIndex][1] += 1;//获得+1
			this.flags[this.gameIndex][2] += 1;
			// Column 3 is a signed streak: a hit first clears any losing run, then counts up.
			// onRoundLost does the reverse and counts down.
			if (this.flags[this.gameIndex][3] < 0)
				this.flags[this.gameIndex][3] = 0;
			this.flags[this.gameIndex][3] += 1;
			showFollowUp(this.gameIndex);//显示后续
			addGameAffection(this.gameIndex);//好感度+
			// moodDelta must hold the affection value from before the round. It is rewritten as
			// the change, measured after addGameAffection has added this case's amount.
			this.moodDelta = (this.affection - this.moodDelta);
			addMoney(getGameReward(this.gameIndex));//金钱增加
			// Capped at 9 so the byte never runs past the largest value in use.
			this.flags[this.gameIndex][4] = ((byte) (this.flags[this.gameIndex][4] < 9 ? this.flags[this.gameIndex][4] + 1 : 9));
		} else {
			// Demo rounds leave the per-case flags alone and only count up to 9 here.
			this.gameLevel = (this.gameLevel < 9 ? this.gameLevel + 1 : 9);
		}
	}

	private void onRoundLost() {
		this.branches = null;
		this.roundWon = false;
		if (this.flags[this.gameIndex][3] > 0)
			this.flags[this.gameIndex][3] = 0;
		this.flags[this.gameIndex][3] -= 1;
		showAltEvent(this.gameIndex);
		this.flags[this.gameIndex][0] = 0;
		this.flags[this.gameIndex][1] += 1;
		this.moodDelta = (this.affection - this.moodDelta);
	}

	private void addGameAffection(int gameIndex) {
		// One amount per case index 0 to 7. Any other gameIndex throws
		// ArrayIndexOutOfBoundsException.
		addAffection(new int[]{10, 45, 250, 20, 25, 45, 25, 20}[gameIndex]);
	}

	private void paintMascot(Graphics g) {
		// Everything below is drawn relative to (30, 60). The translate at the end must stay
		// paired with this one, so no branch may return early.
		g.translate(30, 60);
		switch (this.chapter) {
		case 0:
			g.drawImage(this.gameImages[49], 74, 18, 0);
			g.drawImage(this.gameImages[90], 19, 96, 0);
			if (this.eventState > 0) {
				g.drawImage(this.gameImages[53], 91, 39, 0);
				g.drawImage(this.gameImages[52], 90, 34, 0);
			}
			if (this.hitCounter > 0) {
				g.drawImage(this.gameImages[53], 91, 39, 0);
			}
			if ((this.gameIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 8) && (this.hitCounter < 11) && (this.gameIndex == 1)) {
				g.drawImage(this.gameImages[52], 90, 34, 0);
			}
			if ((this.hitCounter % 10 >= 5) || (this.hitCounter % 10 <= 0)) {
				g.drawImage(this.gameImages[50], 40, 108, 0);
			} else {
				g.drawImage(this.gameImages[51], 39, 108, 0);
			}
			break;
		case 1:
			g.drawImage(this.gameImages[54], 12, 21, 0);
			g.drawImage(this.gameImages[91], 40, 125, 0);
			if (this.eventState > 0) {
				g.drawImage(this.gameImages[61], 37, 39, 0);
				g.drawImage(this.gameImages[60], 34, 37, 0);
			}
			if (this.hitCounter > 0) {
				g.drawImage(this.gameImages[61], 37, 39, 0);
			}
			if ((this.gameIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 8) && (this.gameIndex == 1)) {
				g.drawImage(this.gameImages[60], 34, 37, 0);
			}
			if ((this.hitCounter == 1) || (this.hitCounter > 23)) {
				g.drawImage(this.gameImages[55], 74, 82, 0);
			}
			if ((this.hitCounter == 23) || (this.hitCounter == 2)) {
				g.drawImage(this.gameImages[56], 74, 66, 0);
			}
			if ((this.hitCounter == 22) || (this.hitCounter == 3)) {
				g.drawImage(this.gameImages[57], 74, 46, 0);
			}
			if ((this.hitCounter == 21) || ((this.hitCounter > 12) && (this.hitCounter < 17)) || (this.hitCounter == 4)) {
				g.drawImage(this.gameImages[58], 58, 44, 0);
			}
			if (((this.hitCounter > 16) && (this.hitCounter < 21)) || ((this.hitCounter > 4) && (this.hitCounter < 13))) {
				g.drawImage(this.gameImages[59], 52, 51, 0);
			}
			break;
		case 2:
			g.drawImage(this.gameImages[62], 6, 70, 0);
			g.drawImage(this.gameImages[92], 22, 138, 0);
			if (this.eventState > 0) {
				g.drawImage(this.gameImages[66], 24, 89, 0);
				g.drawImage(this.gameImages[65], 22, 88, 0);
			}
			if (this.hitCounter > 0) {
				g.drawImage(this.gameImages[66], 24, 89, 0);
			}
			if ((this.gameIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 4) && (this.hitCounter < 9) && (this.gameIndex == 1)) {
				g.drawImage(this.gameImages[65], 22, 88, 0);
			}
			if ((this.hitCounter % 8 >= 5) || (this.hitCounter % 8 <= 0)) {
				g.drawImage(this.gameImages[63], 95, 70, 0);
			} else {
				g.drawImage(this.gameImages[64], 91, 68, 0);
			}
		}
		// hitCounter falls by one per paint, so the poses above are timed in frames.
		if (this.hitCounter > 0) {
			this.hitCounter -= 1;
		}
		g.translate(-30, -60);
	}

	private void paintGameScreen(Graphics g) {
		if (this.backgroundImage == null)
			this.backgroundImage = loadImage("map3");
		g.drawImage(this.backgroundImage, 0, 21, 0);
		// Frames 0 to 4 of each 10 show image 88 and frames 5 to 9 show image 89.
		this.backgroundPhase = ((this.backgroundPhase + 1) % 10);//模拟帧图片动画
		int bgIndex = this.backgroundPhase < 5 ? 0 : 1;
		g.drawImage(this.gameImages[(88 + bgIndex)], 0, 31, 0);
		if ((this.animationDelay != 2) || (this.gameState >= 3) || (this.gameState == -1) || (this.gameState == 0))
		{
			drawPanel(0, 232, 88, g);
		} else {
			g.setColor(13160807);
			g.fillRect(0, 253, 240, 67);
		}
		drawTopBar(g);
		if ((this.gameState > 0) && (this.gameState < 4) && (this.animationDelay != 3))
		{
			paintMascot(g);//画角色
		}
		if ((this.gameState == 2) && (this.animationDelay != 3))
		{
			if (this.animationDelay == 0)//防晒霜选哪瓶的画面
			{
				drawOutlinedText("请选择防晒霜", 120, 160, g);
				for (int j = 0; j < this.animationStep; j++) {
					g.drawImage(this.gameImages[(j == this.selectedItem ? 72 : 71)], 50 + 48 * j, 275, 3);
					g.drawImage(this.itemImages[this.branches[j][0]], 50 + 48 * j, 275, 3);
				}
			} else if (this.animationDelay == 1)//抹油方式的画面
			{
				drawOutlinedText("请选择抹油方式", 120, 160, g);
				for (int j = 0; j < this.animationStep; j++) {
					g.drawImage(this.gameImages[(j == this.selectedItem ? 72 : 71)], 50 + 48 * j, 275, 3);
					g.drawImage(this.gameImages[(73 + j)], 50 + 48 * j, 275, 3);
				}
			} 
			else//果蔬游戏
			{
				this.swayCounter = ((this.swayCounter + 1) % 20);
				// swayCounter/5 runs 0 to 3, giving -1, 0, 1, 2. The 2 is folded to 0, so the bob
				// goes -1, 0, 1, 0 across 20 frames.
				this.swayOffset = (this.swayCounter / 5 % 4 - 1);
				this.swayOffset = (this.swayOffset == 2 ? 0 : this.swayOffset);
				g.drawImage(this.bonusImages[0], 0, 320, 36);
				if (this.scrollOffset > 0) {
					this.scrollOffset -= 1;
				//加分动画
					int[][] reward = {{16750080, 5}, {9830655, 10}, {16711680, 20}};
					// comboLevel must be 1 to 3 while scrollOffset is above 0. The text rises
					// comboLevel*2 pixels per frame over 5 frames.
					g.setColor(reward[(this.comboLevel - 1)][0]);
					g.drawString("+" + reward[(this.comboLevel - 1)][1], 40, 265 - (5 - this.scrollOffset) * this.comboLevel * 2, 0);
				}
				if (this.bonusUnlocked)
				{
					// A horizontally flipped copy anchored bottom-right at x 65, next to the
					// normal copy anchored bottom-left, gives a mirrored pair. Frames 13 and 14
					// alternate until blinkCounter reaches 0.
					directGraphics.drawImage(bonusImages[(13 + this.blinkCounter % 2)], 65, 320, 40, DirectGraphics.FLIP_HORIZONTAL);
					g.drawImage(bonusImages[(13 + this.blinkCounter % 2)], 65, 320, 36);
					if (--this.blinkCounter == 0) {
						bonusUnlocked = false;
					}
				} else {
					g.drawImage(this.bonusImages[11], 44, 272 - this.swayOffset * 2, 0);
					if (this.gameIndex == 1)
						g.drawImage(this.gameImages[(73 + this.selectedItem)], 50, 277 - this.swayOffset * 2, 0);
					g.drawImage(bonusImages[16], 40, 320 - this.swayOffset * 2, 36);
				}
				// At a scroll speed of 10 or more the blocks stop bobbing.
				this.swayOffset = (this.shiftX < 10 ? this.swayOffset : 0);
				for (int i = 0; i < this.valueGrid.length; i++) {
					// Lights the hit marker when either the block's left edge or its edge plus 43
					// falls within x 44 to 87.
					if (((this.valueGrid[i][1] <= 87) && (this.valueGrid[i][1] >= 44)) || ((this.valueGrid[i][1] + 43 <= 87) && (this.valueGrid[i][1] + 43 >= 44))) {
						g.drawImage(this.bonusImages[12], 43, 271 - this.swayOffset * 2, 0);
					}
					g.drawImage(this.bonusImages[10], this.valueGrid[i][1], 272 - this.swayOffset * 2, 0);
					g.drawImage(this.bonusImages[this.valueGrid[i][0]], this.valueGrid[i][1] + 10, 281 - this.swayOffset * 2, 0);
					g.drawImage(this.bonusImages[16], this.valueGrid[i][1] - 4, 320 - this.swayOffset * 2, 36);
					g.drawImage(this.bonusImages[15], this.valueGrid[i][1] + 5, 320, 36);
				}
				if (this.itemCount > 0) {
					if (this.gameIndex == 1) {
						g.drawImage(this.gameImages[(67 + this.columnIndex % 2)], this.blocks[(this.itemCount - 1)][0] + 30, this.blocks[(this.itemCount - 1)][1] + 60, 33);
					} else {
						g.drawImage(this.gameImages[(69 + this.columnIndex % 2)], this.blocks[(this.itemCount - 1)][0] + 30, this.blocks[(this.itemCount - 1)][1] + 60, 33);
					}
					// The hit effect lasts 6 frames, after which it is cleared.
					if (++this.columnIndex > 5) {
						this.columnIndex = 0;
						this.itemCount = 0;
					}
				}
			}
		}
		if (this.gameState == 2)
			drawOutlinedText("0:" + this.cursorY, 24, 13 - lineHeight / 2, g);
		drawOutlinedText("" + this.collected + "/" + this.menuRowCount, 210, 13 - lineHeight / 2, g);
		paintOverlay(g);
	}

	private void updateBlocks()
	{
		if ((this.gameState != 2) || (this.animationDelay != 2))
			return;
		// Time is counted in passed blocks. When it reaches 0 the round is settled on collected
		// versus menuRowCount, and the blocks still move once more this frame.
		if (this.cursorY == 0) {
			if (this.collected >= this.menuRowCount) {
				onRoundWon();
				if (!practiceMode) {
					state = 1;
				}
				setGameState(3, true);
			} else {
				if (!practiceMode) {
					onRoundLost();
				} else {
					roundWon = false;
				}
				setGameState(3, true);
			}
		}
		if (this.eventState != 0) {
			this.eventState -= 1;
		}
		for (int i = 0; i < 3; i++) {
			this.valueGrid[i][1] -= this.shiftX;
			// A block counts as passed once it is fully off the left edge. Parked blocks sit at
			// -100 and fail the second test, so each block costs the timer only once.
			if ((this.valueGrid[i][1] < -this.bonusImages[10].getWidth()) && (this.valueGrid[i][1] > -100)) {
				if (this.cursorY > 0) {
					this.cursorY -= 1;//游戏限时
				}
				// With 2 or fewer ticks left, passed blocks are parked instead of respawned, so
				// the row empties before time runs out.
				if (this.cursorY <= 2) {
					this.valueGrid[i][1] = -100;
				} else {
					int lastX = 240;//最右边的方块的值
					if (i == 0) {
						lastX = this.valueGrid[1][1] > this.valueGrid[2][1] ? this.valueGrid[1][1] : this.valueGrid[2][1];
					} else if (i == 1) {
						lastX = this.valueGrid[0][1] > this.valueGrid[2][1] ? this.valueGrid[0][1] : this.valueGrid[2][1];
					} else if (i == 2) {
						lastX = this.valueGrid[0][1] > this.valueGrid[1][1] ? this.valueGrid[0][1] : this.valueGrid[1][1];
					}
					// A respawned block goes behind the rightmost of the other two. For example,
					// with the others at 150 and 230 it lands at 316 plus randomInt(120), which
					// keeps the blocks from overlapping.
					this.valueGrid[i][1] = (lastX + 86 + randomInt(120));
					this.valueGrid[i][0] = getOptionCode(randomInt(2));
				}
			}
		}
	}

	private void updateBlocksRandom()
	{
		if ((this.gameState != 2) || (this.animationDelay != 2))
			return;
		if (this.cursorY == 0) {
			if (this.collected >= this.menuRowCount) {
				onRoundWon();
				if (!practiceMode) {
					state = 1;
				}
			} else if (!practiceMode) {
				onRoundLost();
			} else {
				roundWon = false;
			}
			setGameState(3, true);
		}
		for (int i = 0; i < 3; i++) {
			this.valueGrid[i][1] -= this.shiftX;
			if ((this.valueGrid[i][1] < -this.bonusImages[10].getWidth()) && (this.valueGrid[i][1] > -100)) {
				if (this.cursorY > 0) {
					this.cursorY -= 1;//游戏限时
				}
				if (this.cursorY <= 2) {
					this.valueGrid[i][1] = -100;
				} else {
					int lastX = 240;//最右边的方块的值
					if (i == 0) {
						lastX = this.valueGrid[1][1] > this.valueGrid[2][1] ? this.valueGrid[1][1] : this.valueGrid[2][1];
					} else if (i == 1) {
						lastX = this.valueGrid[0][1] > this.valueGrid[2][1] ? this.valueGrid[0][1] : this.valueGrid[2][1];
					} else if (i == 2) {
						lastX = this.valueGrid[0][1] > this.valueGrid[1][1] ? this.valueGrid[0][1] : this.valueGrid[1][1];
					}
					this.valueGrid[i][1] = (lastX + 86 + randomInt(120));
					// Unlike updateBlocks, the block kind comes straight from randomInt and
					// indexes bonusImages, and eventState is not counted down here.
					this.valueGrid[i][0] = randomInt(9)+1;
				}
			}
		}
	}

    private void handleSetupKey(int n) {
        // animationDelay is a phase here: 0 is choosing, 1 is set up and 2 is playing. Fire
        // advances the phase, and digits are handled only in phase 2.
        if (this.animationDelay != 2) {
            switch (n) {
                case KEY_FIRE:
                case KEY_NUM5:
                    if (this.animationDelay == 0) {
                        // branches must be read here, before it is set to null just below.
                        --this.itemCounts[this.branches[this.selectedItem][0]];
                        this.animationStep = 4;
                        this.loadLayout();
                        // paintPlayfield, updateShootingGame and tickGame run their game logic only
                        // while branches is null.
                        this.branches = null;
                        for (int i = 0; i < 3; ++i) {
                            this.valueGrid[i][0] = this.getOptionCode(this.randomInt(2));
                        }
                        // Entries start at 240 and each next one lies 86 plus randomInt(120)
                        // farther on, so neighbours are at least 86 apart.
                        this.valueGrid[0][1] = 240;
                        this.valueGrid[1][1] = this.valueGrid[0][1] + 86 + this.randomInt(120);
                        this.valueGrid[2][1] = this.valueGrid[1][1] + 86 + this.randomInt(120);
                    } else if (this.animationDelay == 1) {
                        this.loadLayout();
                        for (int j = 0; j < 3; ++j) {
                            this.valueGrid[j][0] = this.getOptionCode(this.randomInt(2));
                        }
                        this.valueGrid[0][1] = 240;
                        this.valueGrid[1][1] = this.valueGrid[0][1] + 86 + this.randomInt(120);
                        this.valueGrid[2][1] = this.valueGrid[1][1] + 86 + this.randomInt(120);
                    }
                    ++this.animationDelay;
                    break;
                case KEY_LEFT:
                case KEY_NUM4:
                    // The selection stops at 0.
                    this.selectedItem = ((this.selectedItem == 0) ? 0 : (this.selectedItem - 1));
                    break;
                case KEY_RIGHT:
                case KEY_NUM6:
                    if (this.animationDelay != 2) {
                        // The selection stops at animationStep - 1.
                        this.selectedItem = ((this.selectedItem == this.animationStep - 1) ? (this.animationStep - 1) : (this.selectedItem + 1));
                    }
                    break;
            }
        } else if (n >= KEY_NUM1 && n <= KEY_NUM9) {
            this.itemCount = n - KEY_NUM0;
            for (int k = 0; k < 3; ++k) {
                // An entry matches when its left edge or its right edge (left + 43) lies in 44..87.
                // Example: x = 10 fails on its left edge, but its right edge at 53 matches.
                if (this.itemCount == this.valueGrid[k][0] && ((this.valueGrid[k][1] <= 87 && this.valueGrid[k][1] >= 44) || (this.valueGrid[k][1] + 43 <= 87 && this.valueGrid[k][1] + 43 >= 44))) {
                    this.scrollOffset = 5;
                    // Scoring goes by distance from 44. An x of 43..45 is perfect for 20 points, an
                    // x within 13 of it (31..57) gives 10, and any other match gives 5.
                    if (this.valueGrid[k][1] >= 43 && this.valueGrid[k][1] <= 45) {
                        this.eventState = 0;
                        // chapter must be 0..2, or the index throws.
                        this.hitCounter = new int[] { 14, 27, 12 }[this.chapter];
                        this.collected += 20;
                        this.comboLevel = 3;
                    } else if (((this.valueGrid[k][1] > 44) ? (this.valueGrid[k][1] - 44) : (44 - this.valueGrid[k][1])) <= 13) {
                        this.collected += 10;
                        this.comboLevel = 2;
                    } else {
                        this.collected += 5;
                        this.comboLevel = 1;
                    }
                    if (this.cursorY > 0) {
                        --this.cursorY;
                    }
                    // Once cursorY falls to 2 or below, struck entries are parked at -100 instead
                    // of respawning, so the last ones wind down.
                    if (this.cursorY <= 2) {
                        this.valueGrid[k][1] = -100;
                    } else {
                        // A respawn goes behind whichever of the other two entries is farther.
                        // With them at 300 and 350, the new x is 436 plus randomInt(120).
                        int n2 = 240;
                        if (k == 0) {
                            n2 = ((this.valueGrid[1][1] > this.valueGrid[2][1]) ? this.valueGrid[1][1] : this.valueGrid[2][1]);
                        } else if (k == 1) {
                            n2 = ((this.valueGrid[0][1] > this.valueGrid[2][1]) ? this.valueGrid[0][1] : this.valueGrid[2][1]);
                        } else if (k == 2) {
                            n2 = ((this.valueGrid[0][1] > this.valueGrid[1][1]) ? this.valueGrid[0][1] : this.valueGrid[1][1]);
                        }
                        this.valueGrid[k][1] = n2 + 86 + this.randomInt(120);
                        this.valueGrid[k][0] = this.getOptionCode(this.randomInt(2));
                    }
                    this.eventState = 4;
                    this.bonusUnlocked = true;
                    this.blinkCounter = 2;
                    break;
                }
            }
            // itemCount is rerolled after every digit press, whether it hit or missed.
            this.itemCount = this.randomInt(9) + 1;
        }
        // The left soft key calls openPauseMenu in every phase.
        if (n == KEY_SOFT_LEFT) {
            this.openPauseMenu();
        }
    }

    /**
     * Uses the same scoring as phase 2 of handleSetupKey. A respawned entry takes a plain
     * randomInt(9) + 1 code, and itemCount keeps the pressed digit.
     */
    private void handleDigitKey(int n) {
        if (n >= KEY_NUM1 && n <= KEY_NUM9) {
            this.itemCount = n - KEY_NUM0;
            for (int i = 0; i < 3; ++i) {
                if (this.itemCount == this.valueGrid[i][0] && ((this.valueGrid[i][1] <= 87 && this.valueGrid[i][1] >= 44) || (this.valueGrid[i][1] + 43 <= 87 && this.valueGrid[i][1] + 43 >= 44))) {
                    this.scrollOffset = 5;
                    if (this.valueGrid[i][1] >= 43 && this.valueGrid[i][1] <= 45) {
                        this.eventState = 0;
                        this.hitCounter = new int[] { 14, 27, 12 }[this.chapter];
                        this.collected += 20;
                        this.comboLevel = 3;
                    } else if (((this.valueGrid[i][1] > 44) ? (this.valueGrid[i][1] - 44) : (44 - this.valueGrid[i][1])) <= 13) {
                        this.collected += 10;
                        this.comboLevel = 2;
                    } else {
                        this.collected += 5;
                        this.comboLevel = 1;
                    }
                    if (this.cursorY > 0) {
                        --this.cursorY;
                    }
                    if (this.cursorY <= 2) {
                        this.valueGrid[i][1] = -100;
                    } else {
                        int n2 = 240;
                        if (i == 0) {
                            n2 = ((this.valueGrid[1][1] > this.valueGrid[2][1]) ? this.valueGrid[1][1] : this.valueGrid[2][1]);
                        } else if (i == 1) {
                            n2 = ((this.valueGrid[0][1] > this.valueGrid[2][1]) ? this.valueGrid[0][1] : this.valueGrid[2][1]);
                        } else if (i == 2) {
                            n2 = ((this.valueGrid[0][1] > this.valueGrid[1][1]) ? this.valueGrid[0][1] : this.valueGrid[1][1]);
                        }
                        this.valueGrid[i][1] = n2 + 86 + this.randomInt(120);
                        this.valueGrid[i][0] = this.randomInt(9) + 1;
                    }
                    this.eventState = 4;
                    this.bonusUnlocked = true;
                    this.blinkCounter = 2;
                    break;
                }
            }
        }
        if (n == KEY_SOFT_LEFT) {
            this.openPauseMenu();
        }
    }

    /**
     * Loads this chapter's nine (x, y) pairs into blocks; chapter must be 0..2.
     */
    private void loadLayout() {
        this.blocks = new int[][][] { { { 95, 50 }, { 109, 63 }, { 121, 75 }, { 84, 81 }, { 106, 81 }, { 96, 102 }, { 73, 129 }, { 107, 122 }, { 115, 145 } }, { { 28, 42 }, { 47, 55 }, { 61, 70 }, { 40, 96 }, { 58, 99 }, { 73, 82 }, { 74, 127 }, { 107, 107 }, { 145, 126 } }, { { 12, 108 }, { 44, 90 }, { 31, 132 }, { 54, 111 }, { 78, 127 }, { 94, 140 }, { 111, 122 }, { 134, 138 }, { 144, 116 } } }[this.chapter];
    }

    /**
     * In this mode a grid row holds (x, image index). The strip at y 180 moves up and down with
     * bobOffset.
     */
    private void paintPlayfield(final Graphics graphics) {
        graphics.setColor(7683334);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.gameImages[28], 0, 21, 20);
        graphics.drawImage(this.gameImages[29], 0, 180 + this.bobOffset, 20);
        // 8192 is DirectGraphics FLIP_HORIZONTAL; it mirrors the left edge piece and anchors it
        // top-right at x 240.
        this.directGraphics.drawImage(this.gameImages[29], 240, 180 + this.bobOffset, 0x8 | 0x10, DirectGraphics.FLIP_HORIZONTAL);
        for (int i = 0; i < 13; ++i) {
            // Thirteen 16 px tiles fill x 16..223 between the two edge pieces.
            graphics.drawImage(this.gameImages[30], 16 + 16 * i, 180 + this.bobOffset, 20);
            graphics.drawImage(this.gameImages[31], 16 + 16 * i, 200 + this.bobOffset, 20);
        }
        if (this.gameState == 2 && this.branches == null) {
            graphics.drawImage(this.gameImages[32 + this.animFrame], 3, 184 + this.bobOffset, 20);  //left edge
            graphics.drawImage(this.gameImages[33 - this.animFrame], 237, 184 + this.bobOffset, 0x8 | 0x10);  //right edge
            for (int j = 0; j < this.valueGrid.length; ++j) {
                // Bottom-left anchoring makes each target stand on the strip top.
                graphics.drawImage(this.gameImages[this.valueGrid[j][1]], this.valueGrid[j][0], 180 + this.bobOffset, 0x4 | 0x20);
            }
            if (this.bonusUnlocked) {
                // Only the first two of the five columnIndex ticks draw the overlay. Here
                // animationDelay is the index of the last struck entry and animationStep is its y.
                if (this.columnIndex == 0) {
                    graphics.drawImage(this.gameImages[34], this.valueGrid[this.animationDelay][0] + this.gameImages[this.valueGrid[this.animationDelay][1]].getWidth() / 2, this.animationStep + this.bobOffset, 0x1 | 0x2);
                    graphics.drawImage(this.gameImages[37], this.valueGrid[this.animationDelay][0] + this.gameImages[this.valueGrid[this.animationDelay][1]].getWidth() / 2, this.animationStep - 5 + this.bobOffset, 0x1 | 0x2);
                }
                if (this.columnIndex == 1) {
                    graphics.drawImage(this.gameImages[35], this.valueGrid[this.animationDelay][0] + this.gameImages[this.valueGrid[this.animationDelay][1]].getWidth() / 2, this.animationStep + this.bobOffset, 0x1 | 0x2);
                    graphics.drawImage(this.gameImages[38], this.valueGrid[this.animationDelay][0] + this.gameImages[this.valueGrid[this.animationDelay][1]].getWidth() / 2, this.animationStep - 5 + this.bobOffset, 0x1 | 0x2);
                }
            }
            graphics.drawImage(this.gameImages[36], this.eventState, this.cursorRow, 0x3);
            for (int k = 0; k < this.missesLeft; ++k) {
                // One icon per remaining miss, 18 px apart.
                graphics.drawImage(this.gameImages[39], 105 + k * 18, 260, 0);
            }
        } else {
            graphics.drawImage(this.gameImages[32], 3, 184, 20);
            graphics.drawImage(this.gameImages[33], 237, 184, 0x8 | 0x10);
        }
        this.drawTopBar(graphics);
        this.drawOutlinedText(new StringBuffer().append(this.collected).append("/").append(this.menuRowCount).toString(), 216, 13 - this.lineHeight / 2, graphics);
        if (this.gameState != 2) {
            this.drawPanel(0, 232, 88, graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * Fire resolves at once. Direction keys only latch keyHeld and the key, and updateShootingGame
     * then moves the aim 5 px per tick.
     */
    private void queueKey(final int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_LEFT: {
                this.openPauseMenu();
                break;
            }
            case KEY_FIRE:
            case KEY_NUM5: {
                this.checkHit();
                break;
            }
            case KEY_RIGHT:
            case KEY_LEFT:
            case KEY_DOWN:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM8: {
                this.keyHeld = true;
                this.lastKey = keyCode;
                break;
            }
            case KEY_UP:
            case KEY_NUM2: {
                this.keyHeld = true;
                this.lastKey = keyCode;
                break;
            }
        }
    }

    /**
     * In this mode eventState is the aim x and cursorRow is the aim y.
     */
    private void updateShootingGame() {
        if (this.keyHeld) {
            if (this.lastKey == KEY_UP || this.lastKey == KEY_NUM2) {
                this.cursorRow -= 5;
            } else if (this.lastKey == KEY_DOWN || this.lastKey == KEY_NUM8) {
                this.cursorRow += 5;
            } else if (this.lastKey == KEY_LEFT || this.lastKey == KEY_NUM4) {
                this.eventState -= 5;
            } else if (this.lastKey == KEY_RIGHT || this.lastKey == KEY_NUM6) {
                this.eventState += 5;
            }
        }
        if (this.gameState == 2 && this.branches == null) {
            this.updateBob();
            this.animFrame = (this.animFrame + 1) % 2;
            for (int i = 0; i < this.valueGrid.length; ++i) {
                // updateTargetSpeed runs once for each entry whose x is past 130.
                if (this.valueGrid[i][0] > 110 && this.valueGrid[i][0] > 130) {
                    this.updateTargetSpeed();
                }
            }
            for (int j = 0; j < this.valueGrid.length; ++j) {
                this.valueGrid[j][0] -= this.shiftX;
                // An entry that has moved past -30 respawns 90 plus randomInt(30) to the right of
                // the entry before it. Entry 0 follows entry 2, so the three keep a fixed cycle.
                if (this.valueGrid[j][0] < -30) {
                    if (j != 0) {
                        this.valueGrid[j][0] = this.valueGrid[j - 1][0] + 90 + this.randomInt(30);
                    } else {
                        this.valueGrid[j][0] = this.valueGrid[2][0] + 90 + this.randomInt(30);
                    }
                    // The index is always even (22, 24, ...), so checkHit will accept the
                    // respawned target again.
                    this.valueGrid[j][1] = this.randomInt(3) * 2 + 22;
                }
            }
            // The bonus overlay lasts five ticks and then clears.
            if (this.bonusUnlocked) {
                ++this.columnIndex;
                if (this.columnIndex >= 5) {
                    this.columnIndex = 0;
                    this.bonusUnlocked = false;
                }
            }
        }
    }

    private void checkHit() {
        int n = 0;
        for (int i = 0; i < 3; ++i) {
            // A target scores only while its image index is even. A hit bumps it to the next odd
            // index, so the same target cannot score again until updateShootingGame respawns it with
            // a fresh even index. The horizontal test allows 2 px of slack on each side; the
            // vertical test spans the image's own height above the strip top at 180 + bobOffset.
            if (this.valueGrid[i][0] + this.gameImages[this.valueGrid[i][1]].getWidth() + 2 > this.eventState && this.valueGrid[i][0] - 2 <= this.eventState && 180 + this.bobOffset - this.gameImages[this.valueGrid[i][1]].getHeight() < this.cursorRow && 180 + this.bobOffset > this.cursorRow && this.valueGrid[i][1] % 2 == 0) {
                this.bonusUnlocked = true;
                this.animationStep = this.cursorRow;
                this.animationDelay = i;
                n = 1;
                ++this.valueGrid[this.animationDelay][1];
                ++this.collected;
                // Reaching menuRowCount hits wins the round; state becomes 1 only outside demo mode.
                if (this.collected == this.menuRowCount) {
                    this.onRoundWon();
                    if (!this.practiceMode) {
                        this.state = 1;
                    }
                    this.setGameState(3, true);
                    this.bobOffset = 0;
                }
                ++this.cursorY;
                // The speed steps up after 21 and 41 hits. The new negative value also sets the
                // direction, and updateBob flips the sign at the edges. At the +40 edge the value is
                // positive, so that the flip there turns the strip back.
                if (this.cursorY == 21) {
                    this.aimSpeed = (this.bobOffset >= 40) ? 5 : -5;
                } else if (this.cursorY == 41) {
                    this.aimSpeed = (this.bobOffset >= 40) ? 8 : -8;
                }
                break;
            }
        }
        // Only a shot that hits nothing costs one of missesLeft.
        if (n == 0) {
            --this.missesLeft;
        }
        // At zero the round ends; in demo mode this clears roundWon instead.
        if (this.missesLeft == 0) {
            if (!this.practiceMode) {
                this.onRoundLost();
                this.setGameState(3, true);
            } else {
                this.roundWon = false;
                this.setGameState(3, true);
            }
            this.bobOffset = 0;
        }
    }

    /**
     * Speed bands by hit count. From 51 on, shiftX keeps whatever value it last had.
     */
    private void updateTargetSpeed() {
        if (this.cursorY < 11) {
            this.shiftX = 5;
        } else if (this.cursorY < 21) {
            this.shiftX = 5 + this.randomInt(6);
        } else if (this.cursorY < 31) {
            this.shiftX = 10;
        } else if (this.cursorY < 41) {
            this.shiftX = 10 + this.randomInt(5);
        } else if (this.cursorY < 51) {
            this.shiftX = 15;
        }
    }

    /**
     * The sign flips once bobOffset is past ±40. The step is added after the check, so the value
     * can overshoot: at 38 with speed 5 it reaches 43 and then turns back.
     */
    private void updateBob() {
        if (this.bobOffset <= -40 || this.bobOffset >= 40) {
            this.aimSpeed = -this.aimSpeed;
        }
        this.bobOffset += this.aimSpeed;
    }

    /**
     * The board is square, since both loops use grid.length. Cell 40 is never drawn. Cell 41 stays
     * hidden in gameState 2 except during flashes, and gameState 3 shows everything.
     */
    private void paintBoard(final Graphics graphics) {
        // 19 rows by 15 columns of 16 px tiles from (8, 14) form the backdrop.
        for (int i = 0; i < 19; ++i) {
            for (int j = 0; j < 15; ++j) {
                graphics.drawImage(this.gameImages[40], 8 + j * 16, 14 + i * 16, 0);
            }
        }
        for (int k = 0; k < 6; ++k) {
            // The same border image goes on all four sides, rotated 90, 180 and 270 by
            // DirectGraphics.
            graphics.drawImage(this.gameImages[39], 0, 20 + k * 48, 0);
            this.directGraphics.drawImage(this.gameImages[39], 200 - k * 48, 293, 0, DirectGraphics.ROTATE_90);
            this.directGraphics.drawImage(this.gameImages[39], 213, 260 - k * 48, 0, DirectGraphics.ROTATE_180);
            this.directGraphics.drawImage(this.gameImages[39], k * 48, 21, 0, DirectGraphics.ROTATE_270);
        }
        if (this.gameState == 2 || this.gameState == 3 || this.gameState == 4) {
            for (int l = 0; l < this.valueGrid.length; ++l) {
                for (int n = 0; n < this.valueGrid.length; ++n) {
                    if (this.gameState != 4) {
                        graphics.drawImage(this.gameImages[48], 72 + n * 16, 110 + l * 16, 0);
                    }
                    if (((this.valueGrid[l][n] != 41 && this.gameState == 2) || this.gameState == 3) && this.valueGrid[l][n] != 40) {
                        this.drawCell(this.valueGrid[l][n], l, n, graphics);
                    } else if (this.hitCounter > 0 && (this.hitCounter % 3 == 1 || this.hitCounter % 3 == 2) && this.valueGrid[l][n] != 40) {
                        this.drawCell(this.valueGrid[l][n], l, n, graphics);
                    }
                }
            }
            if (this.hitCounter <= 0) {
                // columnIndex counts down 3, 2, 1 here in paint, so the feedback lasts three
                // repaints. The score text rises 4 px per repaint (offsets 0, 4, 8).
                if (this.columnIndex == 0) {
                    graphics.drawImage(this.gameImages[44], 72 + this.shiftX * 16, 110 + this.cursorRow * 16, 0);
                    graphics.setColor(2909856);
                    graphics.drawRect(72 + this.shiftX * 16, 110 + this.cursorRow * 16, 15, 15);
                } else {
                    graphics.drawImage(this.gameImages[46], 80 + this.shiftX * 16, 110 + this.cursorRow * 16, 0x3);
                    this.drawCell(45, this.cursorRow, this.shiftX, graphics);
                    if (this.actionState != 0) {
                        // Here actionState is the score change. 65280 is green and 16711680 is
                        // red, and "+" is shown only for a gain.
                        graphics.setColor((this.actionState > 0) ? 65280 : 16711680);
                        graphics.drawString(new StringBuffer().append((this.actionState > 0) ? "+" : "").append(this.actionState).toString(), 80 + this.shiftX * 16, 110 + this.cursorRow * 16 - (3 - this.columnIndex) * 4, 0x20 | 0x1);
                    }
                    --this.columnIndex;
                }
            }
        }
        this.drawTopBar(graphics);
        if (this.gameState == 2) {
            this.drawOutlinedText(new StringBuffer().append("0:").append(this.menuRowCount).toString(), 24, 13 - this.lineHeight / 2, graphics);
        }
        this.drawOutlinedText(new StringBuffer().append(this.collected).append("/").append(this.cursorY).toString(), 216, 13 - this.lineHeight / 2, graphics);
        if (this.gameState != 2) {
            this.drawPanel(0, 232, 88, graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * The order is: the reveal (hitCounter) runs out first, then animationDelay, then one
     * menuRowCount unit goes per ten ticks. The win test comes before the time-out, so reaching the
     * target on the last unit still wins.
     */
    private void updateTimer() {
        if (this.gameState == 2) {
            if (this.hitCounter != 0) {
                --this.hitCounter;
            }
            if (this.hitCounter == 0 && this.animationDelay != 0) {
                --this.animationDelay;
            }
            if (this.hitCounter == 0 && this.animationDelay == 0) {
                this.animFrame = (this.animFrame + 1) % 10;
                if (this.animFrame == 0) {
                    --this.menuRowCount;
                    if (this.menuRowCount == 0 || this.collected >= this.cursorY) {
                        if (this.collected >= this.cursorY) {
                            this.onRoundWon();
                        } else if (!this.practiceMode) {
                            this.onRoundLost();
                        } else {
                            this.roundWon = false;
                        }
                        this.setGameState(3, true);
                    }
                }
            }
        }
    }

    private void drawCell(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.drawImage(this.gameImages[n], 72 + n3 * 16, 110 + n2 * 16, 0);
    }

    /**
     * n must be between 0 and the number of cells not already 41. Picks that land on a 41 are
     * retried, so a larger or negative n never ends.
     */
    private void fillHoles(final int n) {
        int n2 = n;
        while (n2 != 0) {
            final int row = this.randomInt(this.valueGrid.length);
            final int col = this.randomInt(this.valueGrid[row].length);
            if (this.valueGrid[row][col] != 41) {
                this.valueGrid[row][col] = 41;
                --n2;
            }
        }
    }

    /**
     * Input is ignored while the reveal or the feedback runs. Fire turns 41 into 42, raising
     * collected (and bonus in demo mode), and turns 40 into 43.
     */
    private void handleActionKey(int n) {
        if (this.hitCounter == 0 && this.columnIndex == 0) {
            switch (n) {
                case KEY_FIRE:
                case KEY_NUM5: {
                    if (this.columnIndex == 0 && this.hitCounter == 0 && this.animationDelay == 0) {
                        this.columnIndex = 3;
                        switch (this.valueGrid[this.cursorRow][this.shiftX]) {
                            case 41: {
                                this.valueGrid[this.cursorRow][this.shiftX] = 42;
                                ++this.collected;
                                if (this.practiceMode) {
                                    ++this.bonusDelay;
                                    break;
                                }
                                break;
                            }
                            case 40: {
                                this.valueGrid[this.cursorRow][this.shiftX] = 43;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case KEY_LEFT:
                case KEY_NUM4: {
                    if (this.shiftX > 0) {
                        --this.shiftX;
                        break;
                    }
                    break;
                }
                case KEY_RIGHT:
                case KEY_NUM6: {
                    // Columns are also bounded by grid.length, which holds because the board is
                    // square.
                    if (this.shiftX < this.valueGrid.length - 1) {
                        ++this.shiftX;
                        break;
                    }
                    break;
                }
                case KEY_UP:
                case KEY_NUM2: {
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                        break;
                    }
                    break;
                }
                case KEY_DOWN:
                case KEY_NUM8: {
                    if (this.cursorRow < this.valueGrid.length - 1) {
                        ++this.cursorRow;
                        break;
                    }
                    break;
                }
            }
        }
        if (n == KEY_SOFT_LEFT) {
            this.openPauseMenu();
        }
    }

    /**
     * Layouts with menuRowCount below 4 shift one column right, and those below 7 shift one row down.
     */
    private void paintLevel(final Graphics graphics) {
        for (int i = 0; i < 19; ++i) {
            for (int j = 0; j < 15; ++j) {
                graphics.drawImage(this.gameImages[40], 8 + j * 16, 14 + i * 16, 0);
            }
        }
        for (int k = 0; k < 6; ++k) {
            graphics.drawImage(this.gameImages[39], 0, 20 + k * 48, 0);
            this.directGraphics.drawImage(this.gameImages[39], 200 - k * 48, 293, 0, DirectGraphics.ROTATE_90);
            this.directGraphics.drawImage(this.gameImages[39], 213, 260 - k * 48, 0, DirectGraphics.ROTATE_180);
            this.directGraphics.drawImage(this.gameImages[39], k * 48, 21, 0, DirectGraphics.ROTATE_270);
        }
        if (this.gameState == 2 || this.gameState == 3 || this.gameState == 4) {
            final int n = (this.menuRowCount < 4) ? 1 : 0;
            final int n2 = (this.menuRowCount < 7) ? 1 : 0;
            for (int l = 0; l < this.valueGrid.length; ++l) {
                for (int n3 = 0; n3 < this.valueGrid[l].length; ++n3) {
                    graphics.drawImage(this.gameImages[48], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
                    if (this.valueGrid[l][n3] != 40) {
                        graphics.drawImage(this.gameImages[this.valueGrid[l][n3]], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
                    }
                    if (this.blocks[l][n3] == 0) {
                        graphics.drawImage(this.gameImages[47], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
                    } else if (this.blocks[l][n3] == 1) {
                        // backgroundPhase toggles for every type-1 block drawn, so neighbouring
                        // blocks alternate between images 98 and 99.
                        this.backgroundPhase = (this.backgroundPhase + 1) % 2;
                        graphics.drawImage(this.gameImages[98 + this.backgroundPhase], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
                    }
                }
            }
            // Blocks other than 40 are covered with image 47 on two ticks out of three while
            // hitCounter runs.
            if (this.hitCounter != 0 && this.hitCounter % 3 != 0) {
                for (int n4 = 0; n4 < this.blocks.length; ++n4) {
                    for (int n5 = 0; n5 < this.blocks[n4].length; ++n5) {
                        if (this.blocks[n4][n5] != 40) {
                            graphics.drawImage(this.gameImages[47], 62 + (n5 + n) * 16, 100 + (n4 + n2) * 16, 0);
                        }
                    }
                }
            }
            if (this.hitCounter == 0) {
                final int[] directionOffset = this.getDirectionOffset(this.actionState);
                if (this.columnIndex == 0) {
                    // The player is drawn rotated by actionState and nudged 4 px toward the way it
                    // faces.
                    this.directGraphics.drawImage(this.gameImages[44], 70 + directionOffset[0] + (this.shiftX + n) * 16, 108 + directionOffset[1] + (this.cursorRow + n2) * 16, 0x1 | 0x2, this.actionState);
                    graphics.setColor(2909856);
                    // The offset times 4 is 16 px, one cell, so the rectangle frames the faced
                    // cell.
                    graphics.drawRect(62 + directionOffset[0] * 4 + (this.shiftX + n) * 16, 100 + directionOffset[1] * 4 + (this.cursorRow + n2) * 16, 15, 15);
                } else {
                    int facedColumn = this.shiftX;
                    int facedRow = this.cursorRow;
                    switch (this.actionState) {
                        case 0: {
                            --facedRow;
                            break;
                        }
                        case 180: {
                            ++facedRow;
                            break;
                        }
                        case 270: {
                            ++facedColumn;
                            break;
                        }
                        case 90: {
                            --facedColumn;
                            break;
                        }
                    }
                    // The feedback image goes on the faced cell, not the player's own cell.
                    graphics.drawImage(this.gameImages[46], 70 + (facedColumn + n) * 16, 108 + (facedRow + n2) * 16, 0x3);
                    this.directGraphics.drawImage(this.gameImages[45], 70 + directionOffset[0] + (this.shiftX + n) * 16, 108 + 2 * directionOffset[1] + (this.cursorRow + n2) * 16, 0x1 | 0x2, this.actionState);
                    --this.columnIndex;
                }
            }
        }
        this.drawTopBar(graphics);
        if (this.gameState == 2) {
            // A negative delay is shown as 0.
            this.drawOutlinedText(new StringBuffer().append("0:").append((this.animationDelay < 0) ? 0 : this.animationDelay).toString(), 24, 13 - this.lineHeight / 2, graphics);
        }
        this.drawOutlinedText(new StringBuffer().append(this.collected).append("/").append(this.cursorY).toString(), 216, 13 - this.lineHeight / 2, graphics);
        if (this.gameState != 2) {
            this.drawPanel(0, 232, 88, graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * 0 is up, 180 down, 270 right and 90 left. Any other value yields (0, 0).
     */
    private int[] getDirectionOffset(final int n) {
        final int[] array = new int[2];
        switch (n) {
            case 0: {
                array[0] = 0;
                array[1] = -4;
                break;
            }
            case 180: {
                array[0] = 0;
                array[1] = 4;
                break;
            }
            case 270: {
                array[0] = 4;
                array[1] = 0;
                break;
            }
            case 90: {
                array[0] = -4;
                array[1] = 0;
                break;
            }
        }
        return array;
    }

    /**
     * The first press in a new direction only turns the player; pressing again moves, but cells
     * holding 41 block the move. cursorRow may reach grid.length, a row just below the grid where
     * horizontal moves ignore the cells.
     */
    private void handleMoveKey(final int keyCode) {
         // The key is stored before the guard, so even ignored keys update lastKey.
         this.lastKey = keyCode;
        if (this.hitCounter == 0 && this.columnIndex == 0) {
            switch (lastKey) {
                case KEY_LEFT:
                case KEY_NUM4: {
                    if (this.actionState != 90) {
                        this.actionState = 90;
                        break;
                    }
                    if (this.shiftX > 0 && this.cursorRow < this.valueGrid.length && this.valueGrid[this.cursorRow][this.shiftX - 1] != 41) {
                        --this.shiftX;
                        break;
                    }
                    if (this.shiftX > 0 && this.cursorRow >= this.valueGrid.length) {
                        --this.shiftX;
                        break;
                    }
                    break;
                }
                case KEY_RIGHT:
                case KEY_NUM6: {
                    if (this.actionState != 270) {
                        this.actionState = 270;
                        break;
                    }
                    if (this.shiftX < this.valueGrid[0].length - 1 && this.cursorRow < this.valueGrid.length && this.valueGrid[this.cursorRow][this.shiftX + 1] != 41) {
                        ++this.shiftX;
                        break;
                    }
                    if (this.shiftX < this.valueGrid[0].length - 1 && this.cursorRow >= this.valueGrid.length) {
                        ++this.shiftX;
                        break;
                    }
                    break;
                }
                case KEY_UP:
                case KEY_NUM2: {
                    if (this.actionState != 0) {
                        this.actionState = 0;
                        break;
                    }
                    if (this.cursorRow > 0 && this.valueGrid[this.cursorRow - 1][this.shiftX] != 41) {
                        --this.cursorRow;
                        break;
                    }
                    break;
                }
                case KEY_DOWN:
                case KEY_NUM8: {
                    if (this.actionState != 180) {
                        this.actionState = 180;
                        break;
                    }
                    if (this.cursorRow < this.valueGrid.length && this.cursorRow != this.valueGrid.length - 1 && this.valueGrid[this.cursorRow + 1][this.shiftX] != 41) {
                        ++this.cursorRow;
                        break;
                    }
                    if (this.cursorRow == this.valueGrid.length - 1) {
                        ++this.cursorRow;
                        break;
                    }
                    break;
                }
                case KEY_FIRE:
                case KEY_NUM5: {
                    if (this.columnIndex == 0) {
                        this.columnIndex = 3;
                        int n = this.shiftX;
                        int n2 = this.cursorRow;
                        switch (this.actionState) {
                            case 0: {
                                --n2;
                                break;
                            }
                            case 180: {
                                ++n2;
                                break;
                            }
                            case 270: {
                                ++n;
                                break;
                            }
                            case 90: {
                                --n;
                                break;
                            }
                        }
                        // A faced cell outside the grid changes nothing, but the three feedback
                        // frames still start.
                        if (n >= 0 && n < this.valueGrid[0].length && n2 >= 0 && n2 < this.valueGrid.length) {
                            switch (this.valueGrid[n2][n]) {
                                case 41: {
                                    this.valueGrid[n2][n] = 42;
                                    break;
                                }
                                case 40: {
                                    this.valueGrid[n2][n] = 43;
                                    break;
                                }
                            }
                            // A block of -1 becomes 1 and unlocks the bonus, and a block of 47
                            // becomes 0. Both count toward collected.
                            switch (this.blocks[n2][n]) {
                                case -1: {
                                    this.blocks[n2][n] = 1;
                                    ++this.collected;
                                    this.bonusUnlocked = true;
                                    break;
                                }
                                case 47: {
                                    this.blocks[n2][n] = 0;
                                    ++this.collected;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
            }
        }
        if (lastKey == KEY_SOFT_LEFT) {
            this.openPauseMenu();
        }
    }

    /**
     * Uses the same countdown as updateTimer but on animationDelay. While hitCounter runs, only
     * hitCounter counts down.
     */
    private void tickGame() {
        if (this.gameState == 2 && this.branches == null) {
            if (this.hitCounter == 0) {
                ++this.animFrame;
                if (this.animFrame % 10 == 0) {
                    this.animFrame = 0;
                    --this.animationDelay;
                    // The win is checked first; state becomes 1 only outside demo mode.
                    if (this.animationDelay == 0 || this.collected >= this.cursorY) {
                        if (this.collected >= this.cursorY) {
                            this.onRoundWon();
                            if (!this.practiceMode) {
                                this.state = 1;
                            }
                        } else if (!this.practiceMode) {
                            this.onRoundLost();
                        } else {
                            this.roundWon = false;
                        }
                        this.setGameState(3, true);
                    }
                }
            } else {
                --this.hitCounter;
            }
        }
    }

	/**
	 * 按键事件
	 * @param key 按键编号值
	 */
	private void onGameKey(int key)
	{
		// Movement keys and '#' count only while time remains. '#' returns the course to its start
		// by zeroing distance. The left soft key works at any time.
		if (timeLeft > 0) {
			switch (key) {
				case KEY_FIRE:
				case KEY_RIGHT:
				case KEY_LEFT:
				case KEY_UP:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
					keyHeld = true;
					lastKey = key;
					break;

				case KEY_POUND:
					bobOffset = 0;
					break;
			}
		}
		// 左软键
		if (key == KEY_SOFT_LEFT) {
			openPauseMenu();
		}
	}

	/**
	 * 运行时逻辑
	 */
	private void updateGame()
	{
		// 只在人物站在当前跑道中央时响应按键
		if ((keyHeld)
				&& (this.shiftX == 120 + (this.actionState - 3) * 32))
		{
			// Lane bounds depend on level: up to level 3 lanes 2..4, level 4 lanes 1..4, from
			// level 5 lanes 1..5. Lane 3 is x 120, lane 1 is x 56 and lane 5 is x 184. These match
			// the block columns drawn from x 56 or x 88.
			int minLane = animationStep > 3 ? 1 : 2;
			int maxLane = animationStep < 5 ? 4 : 5;
			if ((this.lastKey == KEY_UP) || (this.lastKey == KEY_NUM2) || (this.lastKey == KEY_NUM5) || (this.lastKey == KEY_FIRE)) {
				// From rest the speed jumps to 4. Between 4 and 9 a press does nothing. From 10
				// on, each press adds 2, capped at 20, and sets columnIndex to 30.
				if (this.aimSpeed == 0)
					this.aimSpeed = 4;
				else if (this.aimSpeed >= 10) {
					this.columnIndex = 30;
					this.aimSpeed += 2;
					if (this.aimSpeed > 20) this.aimSpeed = 20;

				}

			} else if ((this.lastKey == KEY_LEFT) || (this.lastKey == KEY_NUM4)) {
				if (this.actionState > minLane) this.actionState -= 1;
			} else if (((this.lastKey == KEY_RIGHT) || (this.lastKey == KEY_NUM6)) && (this.actionState < maxLane)) this.actionState += 1;
		}
		if (gameState == 2) {
			this.scrollOffset += 1;
			// Every 10 frames timeLeft drops by one. Below 10 the speed climbs by 2 each period
			// (4, 6, 8, 10) and stops at 10. Above 10 it falls back by 2 only while no key is
			// held.
			if (this.scrollOffset % 10 == 0) {
				if (this.timeLeft > 0) this.timeLeft -= 1;
				this.scrollOffset = 0;
				if (this.timeLeft > 0) {
					if ((this.aimSpeed > 0) && (this.aimSpeed < 10)) {
						this.aimSpeed += 2;
					} else if ((this.aimSpeed > 10) && (!keyHeld)) this.aimSpeed -= 2;
				}
			}
			// 1344 is 21 rows of 64 px.
			if (this.bobOffset > 1344) {
				randomizeBoard();
			}
			// After time runs out the speed drops by savedStep each frame, and the result is
			// decided only once the player has stopped. Each item beyond menuRowCount is worth 10, so
			// 7 collected of 5 needed adds 20. Practice mode skips scoring and a loss only clears
			// roundWon.
			if ((this.timeLeft == 0) && (this.aimSpeed >= 0)) {
				keyHeld = false;
				this.aimSpeed -= savedStep;
				if (this.aimSpeed <= 0) {
					this.aimSpeed = 0;
					if (this.collected >= this.menuRowCount) {
						onRoundWon();
						if (!this.practiceMode) addMoney((this.collected - this.menuRowCount) * 10);
					} else if (!this.practiceMode) {
						onRoundLost();
					} else {
						this.roundWon = false;
					}
					setGameState(3, true);
				}
			}
		}
	}

	/**
	 * 游戏运行时绘图方法
	 * 
	 * @param graphics
	 */
	private void render(Graphics graphics)
	{
		drawTrack(graphics);
		if ((gameState == 2) || (gameState == 1)) {
			drawPlayer(graphics);
			if (this.animationDelay > 0) {
				this.animationDelay -= 1;
				graphics.setColor(16182532);
				// The "+10" rises 3 px per frame: animationDelay 4 down to 0 gives offsets 3 to 15.
				graphics.drawString("+10", this.shiftX, this.cursorRow - (5 - this.animationDelay) * 3, 33);
			}
			graphics.drawImage(this.gameImages[121], 120, 305, 3);
			graphics.setClip(59, 298, 126, 11);
			// Shifts the bar by speed*6 (120 px at speed 20) inside the 126×11 gauge clip. The
			// clip is then reset to the full 240×320 screen so later drawing is not cut.
			graphics.drawImage(this.gameImages[120], this.aimSpeed * 6, 305, 3);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		drawTopBar(graphics);
		if ((gameState > 1) && (gameState < 3))
			drawOutlinedText(String.valueOf(new StringBuffer("0:").append(this.timeLeft)), 24, 13 - this.lineHeight / 2, graphics);
		if ((gameState != 2) && (gameState != 1))
			drawPanel(0, 232, 88, graphics);
		drawOutlinedText(String.valueOf(new StringBuffer(String.valueOf(this.collected)).append("/").append(this.menuRowCount)), 216, 13 - this.lineHeight / 2, graphics);
		paintOverlay(graphics);
	}

	private void drawPlayer(Graphics graphics)
	{
		// The player is drawn 10 px lower while moving.
		this.cursorRow = (this.aimSpeed > 0 ? 270 : 260);
		if (this.bonusDelay == 0)
		{
			if (this.shiftX == 120 + (this.actionState - 3) * 32) {
				graphics.drawImage(this.gameImages[103], this.shiftX, this.cursorRow + 2 * (this.backgroundPhase % 2), 3);
			} else if (this.shiftX > 120 + (this.actionState - 3) * 32) {
				this.shiftX -= 6;
				// Snaps onto the lane centre instead of overshooting. Lanes are 32 px apart and
				// the 6 px step does not divide 32. updateGame takes a key only when shiftX
				// equals the centre exactly, so without this clamp the player would never settle
				// and input would stay locked.
				if (this.shiftX < 120 + (this.actionState - 3) * 32) this.shiftX = (120 + (this.actionState - 3) * 32);
				graphics.drawImage(this.gameImages[104], this.shiftX, this.cursorRow, 3);
			} else if (this.shiftX < 120 + (this.actionState - 3) * 32) {
				this.shiftX += 6;
				if (this.shiftX > 120 + (this.actionState - 3) * 32) this.shiftX = (120 + (this.actionState - 3) * 32);
				// 水平翻转
				this.directGraphics.drawImage(this.gameImages[104], this.shiftX, this.cursorRow, 3, DirectGraphics.FLIP_HORIZONTAL);
			}
			if (this.aimSpeed > 0) {
				graphics.drawImage(this.gameImages[122], this.shiftX, this.cursorRow + 2 * (this.backgroundPhase % 2), 0x10 | 1);
				graphics.drawImage(this.gameImages[(124 + this.backgroundPhase % 2)], this.shiftX, this.cursorRow + 24, 0x10 | 1);
			}
		} else if (this.bonusDelay != 0) {
			// bonusDelay counts down from 5. At 5 and 4, images 126 and 127 are drawn over the
			// player. At 3 and 2, images 128 and 129 are shown alone. At 1 the race ends.
			// Rendering drives this countdown.
			if (this.bonusDelay > 3) {
				graphics.drawImage(this.gameImages[103], this.shiftX, this.cursorRow + 2 * (this.backgroundPhase % 2), 3);
				graphics.drawImage(this.gameImages[(131 - this.bonusDelay)], this.shiftX, this.cursorRow + 2 * (this.backgroundPhase % 2), 3);
			}
			else if (this.bonusDelay > 1) {
				graphics.drawImage(this.gameImages[(131 - this.bonusDelay)], this.shiftX, this.cursorRow + 2 * (this.backgroundPhase % 2), 3);
			} else if (this.bonusDelay == 1) {
				if (!this.practiceMode)
					onRoundLost();
				else
					this.roundWon = false;
				setGameState(3, true);
			}
			this.bonusDelay -= 1;
		}
	}

	private void drawTrack(Graphics graphics) {
		if (this.aimSpeed > 0) {
			// Tests each pixel the player moves this frame and stops at the first hit, so speeds
			// up to 20 cannot jump over the narrow collision window.
			for (int i = 0; i < this.aimSpeed; i++) {
				if (checkCollision(this.shiftX, this.bobOffset + i)) {
					break;
				}
			}
		}
		// Advances by the speed left after any hit, so a block that stops the player also stops
		// the scroll this frame.
		this.bobOffset += this.aimSpeed;
		this.backgroundPhase = ((this.backgroundPhase + 1) % 20);
		// backgroundPhase cycles 0..19. While stopped, the waves flip every 10 frames.
		if ((this.backgroundPhase % 10 == 0) && (this.aimSpeed == 0)) this.eventState = (-this.eventState);
		for (int i = 0; i < 23; i++) {
			for (int j = 0; j < 8; j++) {
				graphics.drawImage(this.gameImages[100], j * 32, -16 + this.bobOffset % 16 + i * 16, 0);
			}
		}
		if (gameState > 0) {
			for (int j = 0; j < this.valueGrid.length; j++) {
				if ((this.bobOffset - this.valueGrid[j][1] > -this.gameImages[this.valueGrid[j][0]].getHeight()) && (this.bobOffset - this.valueGrid[j][1] < 320)) {
					graphics.drawImage(this.gameImages[this.valueGrid[j][0]], j * 64, this.bobOffset - this.valueGrid[j][1], 0);
				}
				else if (this.bobOffset - this.valueGrid[j][1] > 320) {
					this.valueGrid[j][0] = (randomInt(2) + 101);
					this.valueGrid[j][1] = (randomInt(320) + this.bobOffset);
				}
			}
			int i = animationStep > 3 ? 56 : 88;
			int j = -(64 - this.bobOffset % 64);
			// A block type indexes this table: 0→110, 1→112, 2→113, 3→106, 4→108, 5→118. Animated
			// types add 1 or 2 to the base image.
			int[] obstacleImages = {
					110, 112, 113, 106, 108, 118
			};
			for (int k = 0; k < this.blocks.length; k++) {
				// Draws the current 64 px row and up to six rows behind it. Example: at distance
				// 500, j is -12, row 7 is drawn at y -12 and row 6 at y 52. Every column uses
				// blocks[0].length as its row count.
				for (int i1 = this.bobOffset / 64; i1 >= (this.bobOffset < 384 ? 0 : this.bobOffset / 64 - 5 - 1); i1--) {
					if ((i1 >= 0) && (i1 < this.blocks[0].length) && (this.blocks[k][i1] != -1)) {
						switch (this.blocks[k][i1]) {
						case 1:
							graphics.drawImage(this.gameImages[obstacleImages[this.blocks[k][i1]]], i + k * 32, j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							graphics.drawImage(this.gameImages[(116 + (this.backgroundPhase < 10 ? 0 : 1))], i + k * 32, 11 + j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							break;
						case 4:
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.backgroundPhase < 10 ? 0 : 1))], i + k * 32, j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							break;
						case 5:
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.backgroundPhase >= 5 && (this.backgroundPhase <= 10 || this.backgroundPhase >= 15) ? 1 : 0))], i + k * 32, j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							break;
						case 2:
							int i2 = 0;
							if ((this.backgroundPhase > 6) && (this.backgroundPhase < 13))
								i2 = 1;
							else if ((this.backgroundPhase > 12) && (this.backgroundPhase < 20)) {
								i2 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + i2)], i + k * 32, -i2 + j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							graphics.drawImage(this.gameImages[(116 + ((i2 == 0) || (i2 == 2) ? 0 : 1))], i + k * 32, 14 + j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							break;
						case 3:
							int i3 = 0;
							if (this.backgroundPhase < 5)
								i3 = -2;
							else if ((this.backgroundPhase > 9) && (this.backgroundPhase < 15)) {
								i3 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.backgroundPhase < 15 ? this.backgroundPhase > 9 ? 0 : 1 : 1))], i + k * 32, i3 + j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
							break;
						case 0:
							int i4 = 0;
							if (this.backgroundPhase < 5)
								i4 = -2;
							else if ((this.backgroundPhase > 9) && (this.backgroundPhase < 15)) {
								i4 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.backgroundPhase < 15 ? this.backgroundPhase > 9 ? 0 : 1 : 1))], i + k * 32, i4 + j + (this.bobOffset / 64 - i1) * 64, 0x10 | 1);
						}
					}
				}
			}
		}

		for (int k = 0; k < 14; k++) {
			graphics.drawImage(this.gameImages[105], 30 + (k % 2 == 0 ? this.eventState : -this.eventState), this.eventState + -25 + this.bobOffset % 25 + 4 + k * 25, 0);
			graphics.drawImage(this.gameImages[105], 200 + (k % 2 == 0 ? this.eventState : -this.eventState), this.eventState + -25 + this.bobOffset % 25 + 4 + k * 25, 0);
		}
	}

	private boolean checkCollision(int x, int y)
	{
		boolean hit = false;
		int i1 = x;
		int i2 = y - this.cursorRow;
		int i3 = (y - this.cursorRow) / 64;
		for (int i5 = 0; i5 < this.blocks.length; i5++) {
			int i6 = this.animationStep > 3 ? 56 : 88;
			// A hit needs the player within 20 px of the column centre and i2 in the last 20 px of
			// row i3, since i3 is i2/64 rounded down. Example: with cursorRow 270, y 450 gives i2
			// 180, row 2 and |192 - 180| = 12, so it is a hit. y 400 gives i2 130 and a gap of 62,
			// so it is not. Rows are limited to 0..15, so every column of blocks needs at least 16
			// rows.
			if ((i3 >= 0) && (i3 < 16) && (i2 > 0) && (this.blocks[i5][i3] != -1) && (Math.abs(i6 + i5 * 32 - i1) < 20) && (Math.abs((i3 + 1) * 64 - i2) < 20)) {
				hitObstacle(i5, i3);
				hit = true;
				break;
			}
		}

		return hit;
	}

	private void hitObstacle(int column, int row)
	{
		// Type 5 is a pickup, taken only while no "+10" is showing. Types 0 and 3 disappear when
		// hit. Types 1, 2 and 4 stay, so they act again on every frame the player overlaps them.
		// Type 0 example: speed 10 becomes 6, 5 becomes 4, and 3 stays 3.
		switch (this.blocks[column][row]) {
		case 5:
			if (this.animationDelay == 0) {
				this.blocks[column][row] = -1;
				this.animationDelay = 5;
				this.collected += 1;
			}
			break;
		case 0:
			this.blocks[column][row] = -1;
			this.aimSpeed = (this.aimSpeed >= 8 ? this.aimSpeed - 4 : this.aimSpeed < 4 ? this.aimSpeed : 4);
			break;
		case 1:
			this.aimSpeed = 0;
			break;
		case 2:
			this.aimSpeed = (this.aimSpeed >= 2 ? this.aimSpeed - 2 : 0);
			break;
		case 3:
			this.aimSpeed = 0;
			this.blocks[column][row] = -1;
			this.bonusDelay = 5;
			break;
		case 4:
			this.aimSpeed = 2;
		}
	}

	private void drawGameMenu(Graphics graphics)
	{
		graphics.drawImage(this.titleImages[13], 0, 0, 0);
		drawBackdrop(graphics);
		for (int i = 0; i < 16; i++) {
			graphics.drawImage(this.titleImages[25], i * 16, 8, 0);
		}
		graphics.drawImage(this.titleImages[27], 120, 5, 17);
		drawButtons(0, 1, graphics);
		String locked = "\u672a\u5f00\u542f";
		String[] titles = {
			clearedFlags[0] == 1 ? "\u6709\u5956\u5c04\u51fb" : locked,
			clearedFlags[1] == 1 ? "\u4eb2\u5bc6\u63a5\u89e6" : locked,
			clearedFlags[2] == 1 ? "\u975e\u5e38\u7537\u5973" : locked,
			clearedFlags[3] == 1 ? "\u6c99\u5730\u5bfb\u74dc" : locked,
			clearedFlags[4] == 1 ? "\u6c99\u6ee9\u5bfb\u5b9d" : locked,
			clearedFlags[5] == 1 ? "\u4e58\u98ce\u7834\u6d6a" : locked,
			clearedFlags[6] == 1 ? "\u7231\u4e0d\u7231\u6211" : locked,
			clearedFlags[7] == 1 ? "\u75af\u72c2\u53d1\u6cc4" : locked
		};
		if (!overlayOpen) {
			for (int i = 0; i < titles.length; i++) {
				int color;
				// 未开启的项目用另一种颜色
				if (titles[i] == locked) {
					color = 15904728;
				} else {
					color = 16680912;
				}
				if (i == selectedRow) {
					// White copies offset one pixel in each direction outline the selected title
					// before the coloured text goes on top.
					graphics.setColor(16777215);
					graphics.drawString(titles[i], 119, 50 + i * 30, 17);
					graphics.drawString(titles[i], 121, 50 + i * 30, 17);
					graphics.drawString(titles[i], 120, 51 + i * 30, 17);
					graphics.drawString(titles[i], 120, 49 + i * 30, 17);
					graphics.setColor(color);
					graphics.drawString(titles[i], 120, 50 + i * 30, 17);
				} else {
					graphics.setColor(color);
					graphics.drawString(titles[i], 120, 50 + i * 30, 17);
				}
			}
		} else {
			String[] characters = { "\u5b50\u7426", "\u6021\u9752", "\u82cf\u5881" };
			for (int i = 0; i < characters.length; i++) {
				if (characters[i] == locked) {
					graphics.setColor(15904728);
				} else {
					graphics.setColor(16680912);
				}
				if (i == selectedItem) {
					drawOutlinedText(characters[i], 120, 50 + i * 30, graphics);
				} else {
					graphics.drawString(characters[i], 120, 50 + i * 30, 17);
				}
			}
		}
	}

	private void saveUnlockedGames(SaveStore saveStore)
	{
		saveStore.saveRecord(1, clearedFlags);
	}

	private void saveProgress(SaveStore saveStore) {
		byte[] data = new byte[21];
		for (int i = 0; i < data.length; i++) {
			// Flattens the 3×7 progress table row by row into 21 bytes, for example byte 9 is
			// chapterProgress[1][2]. loadProgress reads the same layout back.
			data[i] = chapterProgress[i / 7][i % 7];
		}
		saveStore.saveRecord(2, data);
	}

	private void loadProgress(SaveStore saveStore) {
		byte[] data = saveStore.readRecord(2);
		// More than 21 bytes would index past the third row.
		for (int i = 0; i < data.length; i++) {
			chapterProgress[i / 7][i % 7] = data[i];
		}
	}

	private String[] loadTalkLines(int[] range) {
		String text = readText("talk", range[0], range[1]);
		int count = 0;
		int pos = text.indexOf('\n');
		// The text must end with a newline. Otherwise indexOf returns -1, the search restarts from
		// the beginning and the loop never ends. Because readText drops the last byte of its
		// range, that newline must be the second-to-last byte. count ends as the number of
		// newlines minus one. Example: "a\nb\n" gives {"a", "b"}. Empty text makes the first
		// substring throw.
		while (pos != text.length() - 1) {
			count++;
			pos = text.indexOf('\n', pos + 1);
		}
		String[] lines = new String[count + 1];
		int line = 0;
		pos = text.indexOf('\n');
		int start = 0;
		do {
			lines[line] = text.substring(start, pos);
			start = pos + 1;
			pos = text.indexOf('\n', pos + 1);
			line++;
		} while (line != lines.length);

		return lines;
	}

	/**
	 * 读取资源文件中的一段文字，末尾一个字节不计入
	 * @param path 资源路径
	 * @param offset 起始偏移
	 * @param length 读取字节数
	 * @return
	 */
	public String readText(String path, int offset, int length) {
		String text = "";
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(path);
			if (offset > 0) {
				in.skip(offset);
			}
			byte[] buffer = new byte[length];
			new DataInputStream(in).readFully(buffer);
			in.close();

			// The last byte of the range is read but not decoded. A length of 0 makes this call
			// throw. On any exception an empty string is returned.
			text = new String(buffer, 0, length - 1, "UTF-8");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return text;
	}

	/**
	 * 从 talkData 的第 index 行读取“偏移;长度”
	 */
	public int[] readTalkIndex(int index)
	{
		int[] range = new int[2];
		String data = readText("talkData", 0, 1784);

		String line = null;
		int start = 0;
		int end = 0;
		int count = 0;
		if (index == 1) {
			line = data.substring(0, data.indexOf('\n'));
		} else {
			for (int i1 = 0; i1 < data.length(); i1++) {
				start = end;
				end = data.indexOf('\n', start + 1);
				count++;
				if (count == index) line = data.substring(start + 1, end);

			}

		}

		// Each line is "offset;length" in decimal, for example "120;45" gives {120, 45}.
		// loadTalkLines passes this range to readText on the talk resource.
		range[0] = Integer.parseInt(line.substring(0, line.indexOf(';')));
		range[1] = Integer.parseInt(line.substring(line.indexOf(';') + 1, line.length()));

		return range;
	}

	private void startChapter(int type, int chapter)
	{

		this.storyLevel = chapter;
		switch (type)
		{

			case 0:
			{
				switch (this.storyLevel) {
					case 1:
					{
						backgroundImage = loadImage("title13");
						int[] slots = {
							-1, -1, 2, -1, 0, -1, 2, -1, 0, 2, -1, 0, -1, -1, 2, -1
						};
						setLines(loadTalkLines(readTalkIndex(54)), slots);
						break;
					}

					case 2:
					{
						loadMapImage(3);
						int[] slots = {
							-1, -1, 0, -1, 0, -1, 0, -1, 1, -1, -1, -1, -1, 2, -1
						};
						setLines(loadTalkLines(readTalkIndex(55)), slots);
						break;
					}

					case 3:
					{
						int[] slots = { -1, -1, -1 };
						setLines(loadTalkLines(readTalkIndex(56)), slots);
						break;
					}

					case 4:
					{
						backgroundImage = loadImage("title13");
						int[] slots = {
							2, 2, -1, -1, 2, -1, 4, -1, -1, 1, -1, 2, -1, 0, -1, -1,
							0, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(59)), slots);
						break;
					}

					case 5:
					{
						loadMapImage(5);
						int[] slots = { 0, 1, 0, 0, 0, 0 };
						setLines(loadTalkLines(readTalkIndex(60)), slots);
						break;
					}

					case 6:
					{
						// valueGrid is reused here with six fields per entry. The race track
						// reads [0] as an image index and [1] as a position.
						valueGrid = new int[2][6];
						for (int i1 = 0; i1 < valueGrid.length; i1++) {
							valueGrid[i1][0] = 60 + randomInt(160);
							valueGrid[i1][1] = 290 + randomInt(50);
							valueGrid[i1][2] = 20 + randomInt(15);
							valueGrid[i1][3] = 0;
							valueGrid[i1][4] = randomInt(3);
							valueGrid[i1][5] = i1 * 5;
						}

						int[] slots = {
							2, 2, -1, -1, -1, -1, -1, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(61)), slots);
						// Each type's last chapter enters story phase 5.
						state = 5;
						cursorY = 0;
						columnIndex = 0;
						break;
					}

				}
				break;
			}

			case 1: {
				switch (this.storyLevel) {
					case 1:
					{
						characterName = "怡青";
						int[] slots = {
							4, 4, 4, 0, -1, -1, 1, 0, -1, -1, 0, -1, 0, -1
						};
						setLines(loadTalkLines(readTalkIndex(124)), slots);
						loadMapImage(5);
						break;
					}

					case 2:
					{
						int[] slots = {
							-1, -1, -1, 3, 3, 3, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(125)), slots);
						backgroundImage = loadImage("title13");
						break;
					}

					case 3:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(126));
						// The loaded text must have at least 15 lines.
						lines[6] = characterName + lines[6];
						lines[9] = characterName + lines[9];
						lines[12] = characterName + lines[12];
						lines[14] = characterName + lines[14];
						setLines(lines, new int[] {
							-1, 4, 4, 4, -1, -1, 1, -1, -1, 0, 0, 0, 1, 1, 0, -1, -1,
							-1
						});
						backgroundImage = loadImage("title13");
						break;
					}

					case 4:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(127));
						lines[2] = characterName + lines[2];
						setLines(lines, new int[] {
							-1, -1, 4, 4, 4
						});
						loadMapImage(5);
						break;
					}

					case 5:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(128));
						lines[3] = characterName + lines[3];
						lines[13] = characterName + lines[13];
						setLines(lines, new int[] {
							-1, -1, 0, 2, 0, 1, 0, -1, -1, -1, -1, -1, 3, 0, 0, -1,
							-1, -1, -1, -1, -1, -1 
						});
						break;
					}

					case 6:
					{
						valueGrid = new int[2][6];
						for (int i1 = 0; i1 < valueGrid.length; i1++) {
							valueGrid[i1][0] = 60 + randomInt(160);
							valueGrid[i1][1] = 290 + randomInt(50);
							valueGrid[i1][2] = 20 + randomInt(15);
							valueGrid[i1][3] = 0;
							valueGrid[i1][4] = randomInt(3);
							valueGrid[i1][5] = i1 * 5;
						}

						setLines(new String[] {
							"“听说今晚外面会有好看的东西，可到底是什么呢？”", " "
						}, new int[] {
							-1, -1
						});
						state = 5;
						cursorY = 0;
						columnIndex = 0;
						break;
					}
				}

				break;
			}

			case 2: {
				switch (this.storyLevel) {
					case 1:
					{
						int[] slots = {
							-1, 1, 0, 3, 1, 1, 3, 1, 3, 1, 1, 1, 1, 3, 3, -1
						};
						setLines(loadTalkLines(readTalkIndex(189)), slots);
						break;
					}

					case 2:
					{
						int[] slots = {
							0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 0, 0, 0, 0, 1,
							3, 1, 3, 3
						};
						setLines(loadTalkLines(readTalkIndex(190)), slots);
						backgroundImage = loadImage("title13");
						break;
					}

					case 3:
					{
						int[] slots = {
							-1, -1, -1, -1, -1, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(191)), slots);
						backgroundImage = loadImage("title13");
						break;
					}

					case 4:
					{
						int[] slots = {
							-1, -1, -1, 0, -1, -1, -1, -1, 4, 0, 4, 0, -1, 1, -1, 3
						};
						setLines(loadTalkLines(readTalkIndex(194)), slots);
						break;
					}

					case 5:
					{
						int[] slots = {
							-1, -1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
						};
						setLines(loadTalkLines(readTalkIndex(195)), slots);
						loadMapImage(5);
						break;
					}

					case 6:
					{
						int[] slots = {
							-1, -1, -1, 1, 3, 3, 1, -1, -1, -1, -1, -1, -1, -1, -1,
							3, 3, 1, 1, 1, 3, 3, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(196)), slots);
						break;
					}

					case 7:
					{
						int[] slots = {
							-1, -1, 1, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
						};
						setLines(loadTalkLines(readTalkIndex(197)), slots);
						state = 5;
						cursorY = 0;
						columnIndex = 0;
						break;
					}
				}

				break;
			}
		}
		// 每章每节对应的奖励编号
		int[] rewardsOfType0 = {
			6, 3, 3, 6, 5, 1
		};
		int[] rewardsOfType1 = {
			5, 6, 5, 5, 1, 1
		};
		int[] rewardsOfType2 = {
			3, 6, 5, 3, 5, 1, 1
		};
		int[][] rewards = {
			rewardsOfType0, rewardsOfType1, rewardsOfType2
		};
		// Chapter 7 exists only for type 2. Types 0 and 1 have six rewards, so chapter 7 there
		// throws. currentArea is 1..6, so cards needs six entries.
		currentArea = rewards[type][(chapter - 1)];
		// Replays award no card, but progress is still marked and saved.
		if (!replaying) cardFlags[(currentArea - 1)] += 1;

		chapterProgress[type][(chapter - 1)] = 1;
		SaveStore saveStore = new SaveStore("beach2");
		saveProgress(saveStore);
	}

	/**
	 * 加载音乐
	 * @param index
	 */
	private void loadSound(int index) {
		try {
			if (this.player != null) {
				// Closes the previous player first so only one is held. The new player is not
				// started here.
				this.player.close();
			}
			this.player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer("/Image/sound").append(index).toString()), "audio/midi");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void playMusic(int i, int j)
    {
        // Any current player is released first so only one Player is open at a time.
        stopMusic();
        try
        {
            if(musicEnabled)
            {
                loadSound(i);
                player.setLoopCount(j);
                player.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void stopMusic()
    {
        try
        {
            if(player != null)
            {
                player.stop();
                player.close();
                // Cleared so a later stopMusic call does nothing.
                player = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    
    protected void hideNotify()
    {
        // The guard keeps a second hide from overwriting the scene saved in previousScene with 17.
        if(scene != 17)
        {
            previousScene = scene;
            scene = 17;
            stopMusic();
        }
    }

	private void drawMenu(Graphics g)
    {
        String menuTitles[][] = {
            {
                "\u7F8E\u5473\u4FBF\u5F53", "\u521D\u6B21\u89C1\u9762", "\u8D70\u5931\u4E8B\u4EF6", "\u53D7\u4F24\u4E8B\u4EF6", "\u6D77\u4E0A\u65E5\u843D", "\u4E8C\u4EBA\u70DF\u82B1"
            }, {
                "\u521D\u6B21\u89C1\u9762", "\u4E00\u4E1D\u7761\u610F", "\u53D7\u4F24\u4E8B\u4EF6", "\u6D77\u4E0A\u65E5\u843D", "\u501F\u7528\u6D74\u5BA4", "\u70DF\u82B1/\u6D41\u661F"
            }, {
                "\u7F8E\u5473\u4FBF\u5F53", "\u804A\u5929", "\u8D70\u5931\u4E8B\u4EF6", "\u53D7\u4F24\u4E8B\u4EF6", "\u6D77\u4E0A\u65E5\u843D", "\u501F\u7528\u6D74\u5BA4", "\u770B\u6D41\u661F\u96E8"
            }
        };
        if(animFrame < 10)
            animFrame++;
        g.drawImage(titleImages[13], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawBackdrop(g);
        for(int i = 0; i < 16; i++)
            g.drawImage(titleImages[25], i * 16, 8, Graphics.TOP | Graphics.LEFT);

        if(animFrame < 5)
        {
            g.drawImage(titleImages[26], animFrame * 30, 5, Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            int i = 0xffffff;
            g.drawImage(titleImages[27], 150, 5, Graphics.TOP | Graphics.RIGHT);
            for(int j = 0; j < menuTitles[selectedRow].length; j++)
            {
                // A mark of 1 in chapterProgress picks the stronger pink for that entry.
                if(chapterProgress[selectedRow][j] == 1)
                    i = 0xfe87d0;
                else
                    i = 0xf2afd8;
                // The selected entry gets a white outline from four copies offset by 1 px, then
                // the coloured text on top. Rows are 30 px apart.
                if(j == selectedItem)
                {
                    g.setColor(0xffffff);
                    g.drawString(menuTitles[selectedRow][j], 69, 55 + j * 30, 17);
                    g.drawString(menuTitles[selectedRow][j], 71, 55 + j * 30, 17);
                    g.drawString(menuTitles[selectedRow][j], 70, 56 + j * 30, 17);
                    g.drawString(menuTitles[selectedRow][j], 70, 54 + j * 30, 17);
                    g.setColor(i);
                    g.fillArc(20, 60 + j * 30, 6, 6, 0, 360);
                    g.drawString(menuTitles[selectedRow][j], 70, 55 + j * 30, 17);
                } else
                {
                    g.setColor(i);
                    g.drawString(menuTitles[selectedRow][j], 70, 55 + j * 30, 17);
                }
            }

        }

        g.drawImage(girlImages[selectedRow], 160, 320, Graphics.BOTTOM | Graphics.HCENTER);
        switch(selectedRow)
        {
        default:
            break;

        case 1:
            g.drawImage(girlImages[3], 151, 320, Graphics.BOTTOM | Graphics.HCENTER);
            break;

        case 2:
            g.drawImage(girlImages[4], 172, 317, Graphics.BOTTOM | Graphics.HCENTER);
            break;
        }
        drawButtons(0, 1, g);
    }

    private void drawBackdrop(Graphics g)
    {
        // frameTick runs 0 to 8, so frameTick / 3 + 1 picks images 1 to 3 and animationImages needs
        // at least four entries. The counter is shared with the other animation methods.
        frameTick = frameTick <= 7 ? frameTick + 1 : 0;
        g.drawImage(animationImages[frameTick / 3 + 1], 0, 157, Graphics.TOP | Graphics.LEFT);
        g.drawImage(animationImages[0], 240, 77, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawHeartSprite(Graphics g)
    {
        // The positions are built on first use; resetAssets drops them so they are rebuilt later.
        if(spritePositions == null)
            spritePositions = (new int[][] {
                new int[] {
                    147, 29
                }, new int[] {
                    176, 20
                }, new int[] {
                    149, 25
                }
            });
        frameTick = frameTick <= 7 ? frameTick + 1 : 0;
        g.drawImage(animationImages[frameTick / 3], 0, 21, Graphics.TOP | Graphics.LEFT);
        if(state != 5 && areaUnlocked[4] == 1)
        {
            // blinkPhase moves on once per frameTick cycle and wraps 0 to 3.
            blinkPhase = frameTick != 7 ? blinkPhase : blinkPhase + 1;
            blinkPhase = blinkPhase <= 3 ? blinkPhase : 0;
            // Phases 0, 1, 2, 3 map to sprites 0, 1, 2, 1, so the middle sprite shows twice per
            // loop.
            int i = blinkPhase % 2 != 0 ? 1 : blinkPhase;
            g.drawImage(animationImages[3 + i], spritePositions[i][0], spritePositions[i][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawAnimation(Graphics g)
    {
        // Runs 0 to 9, so frameTick / 5 picks image 0 or 1.
        frameTick = frameTick <= 8 ? frameTick + 1 : 0;
        g.drawImage(animationImages[frameTick / 5], 0, 31, Graphics.TOP | Graphics.LEFT);
    }

    private void loadImages(String s, int i)
    {
        animationImages = null;
        if(s == "game" && i == 2)
        {
            animationImages = new Image[2];
            animationImages[0] = loadImage("game88");
            animationImages[1] = loadImage("game89");
        } else
        {
            animationImages = loadImageArray(s, i);
        }
        hasBackground = true;
    }

    private void resetAssets()
    {
        hasBackground = false;
        animationImages = null;
        spritePositions = null;
    }

    private int getTextColor(int i)
    {
        if(i == -1)
            return 0xe05a90;
        // Length is checked before charAt, so an empty line is never indexed.
        if(lineTexts[i].length() == 0)
            return 0x8973d8;
        if(lineTexts[i].charAt(0) == ' ')
            return 0x8973d8;
        if(lineTexts[i].charAt(0) == '\u201C')
            return 0x1c0fd0;
        // A full-width colon as the third character gives the same colour as index -1.
        if(lineTexts[i].length() >= 3 && lineTexts[i].charAt(2) == '\uFF1A')
            return 0xe05a90;
        else
            return 0x8973d8;
    }

    private void buildText()
    {
        String text[];
        switch(helpTopic)
        {
        case 0:
            text = (new String[] {
                "", "\u8868\u793A\u5F53\u524D\u62E5\u6709\u7684\u91D1\u94B1\uFF0C\u91D1\u94B1\u53EF\u4EE5\u53C2\u52A0\u5C0F\u6E38\u620F\u6216\u8005\u4E5F\u53EF\u4EE5\u7ED9\u81EA\u5DF1\u5FC3\u4EEA\u7684\u5973\u5B69\u8D2D\u4E70\u793C\u7269\uFF1B"
            });
            String extraText[] = (new String[] {
                "", "\u8868\u793A\u548C\u5973\u5B69\u7684\u597D\u611F\u5EA6\uFF0C\u901A\u8FC7\u53C2\u52A0\u5C0F\u6E38\u620F\u6216\u8005\u8D2D\u4E70\u6B63\u786E\u7684\u793C\u7269\u8D60\u4E88\u5973\u5B69\uFF0C\u90FD\u80FD\u535A\u5F97\u5973\u5B69\u7684\u6B22\u5FC3\u54E6\uFF0C\u597D\u611F\u5EA6\u8D8A\u9AD8\uFF0C\u5973\u5B69\u5BF9\u4F60\u7684\u4F9D\u8D56\u6027\u5C31\u8D8A\u5F3A\u54E6~"
            });
            extraPages = wrapTextPages(extraText, charWidth, lineHeight, 200, 140);
            break;

        case 1:
            text = (new String[] {
                "\u591A\u53C2\u52A0\u5404\u79CD\u6E38\u620F\u6D3B\u52A8\uFF0C\u662F\u5FEB\u901F\u63D0\u5347\u548C\u5973\u5B69\u7684\u597D\u611F\u5EA6\u7684\u6377\u5F84\u3002"
            });
            break;

        case 2:
            String areaNames[] = (new String[] {
                "\u6E38\u6CF3\u6C60", "\u6811\u6797", "\u77AD\u671B\u53F0", "\u6D77\u6EE9"
            });
            // Area indices 2 to 5 from unlockAreas map to areaNames 0 to 3.
            text = (new String[] {
                (new StringBuffer()).append(areaNames[openedArea - 2]).append("\u5DF2\u7ECF\u5F00\u653E\uFF0C\u4E0D\u59A8\u53BB\u770B\u770B\u54E6~").toString()
            });
            break;

        default:
            text = null;
            break;
        }
        dialogLines = wrapTextPages(text, charWidth, lineHeight, 200, 140);
        menuRowCount = dialogLines.length;
        if(extraPages != null)
        {
            // The pages in extraPages come after the dialog pages, and charIndex marks where
            // they begin.
            charIndex = menuRowCount;
            menuRowCount += extraPages.length;
        }
        selectedRow = 0;
        animFrame = 0;
    }

    private void unlockAreas()
    {
        // The loop does not stop at a match, so every qualifying area unlocks in one pass and
        // openedArea keeps the highest one.
        for(int i = 2; i < 6; i++)
            if(areaUnlocked[i] == 0 && !isLocked(i))
            {
                areaUnlocked[i] = 1;
                openedArea = i;
                confirmOpen = true;
                helpTopic = 2;
            }

    }

    /**
     * i must be 0 or 1; a selectedItem outside 0 to 3 yields 0.
     */
    private int getOptionCode(int i)
    {
        int code = 0;
        switch(selectedItem)
        {
        default:
            break;

        case 0:
            code = (new int[] {
                2, 4
            })[i];
            break;

        case 1:
            code = (new int[] {
                6, 8
            })[i];
            break;

        case 2:
            code = (new int[] {
                1, 3
            })[i];
            break;

        case 3:
            code = (new int[] {
                7, 9
            })[i];
            break;
        }
        return code;
    }

    private void drawIntro(Graphics g)
    {
        // Scrolls the background up 2 px per frame until its vertical middle fills the 320-px
        // screen; a 480-px image stops after 80 frames at y = -160.
        g.drawImage(backgroundImage, 0, -2 * (animFrame > (backgroundImage.getHeight() - screenHeight) / 2 ? (backgroundImage.getHeight() - screenHeight) / 2 : animFrame), 0);
        // The panel and text draw only while animFrame is exactly 10 past the scroll limit.
        if(animFrame == (backgroundImage.getHeight() - screenHeight) / 2 + 10)
        {
            drawPanel(0, 232, 88, g);
            drawTypewriterText(g);
        }
    }

    private void drawLockedIcons(Graphics g)
    {
        int positions[][] = {
            new int[] {
                158, 157
            }, new int[] {
                177, 110
            }, new int[] {
                188, 61
            }, new int[] {
                61, 96
            }
        };
        // Area indices 2 to 5 use positions 0 to 3, so areaUnlocked may hold at most six entries.
        for(int i = 2; i < areaUnlocked.length; i++)
            if(areaUnlocked[i] == 0)
                g.drawImage(overlayImage, positions[i - 2][0], positions[i - 2][1], 0);

    }

    /**
     * (i, j) is the top-left corner and (k, l) the bottom-right one. The corner images are taken
     * to be 16 px, since the edge lines start 16 px in.
     */
    private void drawRoundedFrame(Graphics g, int i, int j, int k, int l)
    {
        g.setColor(0xb4ff);
        g.fillRect(i + 6, j + 6, (k - i) - 12, (l - j) - 12);
        g.drawImage(uiImages[9], i, j, 0);
        // The one corner image is flipped horizontally, flipped vertically or turned 180 degrees
        // for the other three corners, with anchors TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
        directGraphics.drawImage(uiImages[9], k, j, 24, DirectGraphics.FLIP_HORIZONTAL);
        directGraphics.drawImage(uiImages[9], i, l, 36, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(uiImages[9], k, l, 40, DirectGraphics.ROTATE_180);
        g.setColor(0x597e);
        g.drawLine(i + 16, j, k - 16, j);
        g.drawLine(i + 16, l - 1, k - 16, l - 1);
        g.drawLine(i, j + 16, i, l - 16);
        g.drawLine(k - 1, j + 16, k - 1, l - 16);
        g.setColor(0x7bae);
        g.drawLine(i + 16, j + 1, k - 16, j + 1);
        g.drawLine(i + 16, l - 2, k - 16, l - 2);
        g.drawLine(i + 1, j + 16, i + 1, l - 16);
        g.drawLine(k - 2, j + 16, k - 2, l - 16);
        g.setColor(0xcafdff);
        g.drawLine(i + 16, j + 2, k - 16, j + 2);
        g.drawLine(i + 16, l - 3, k - 16, l - 3);
        g.drawLine(i + 2, j + 16, i + 2, l - 16);
        g.drawLine(k - 3, j + 16, k - 3, l - 16);
        g.setColor(0xeaff);
        g.drawLine(i + 16, j + 3, k - 16, j + 3);
        g.drawLine(i + 16, l - 4, k - 16, l - 4);
        g.drawLine(i + 3, j + 16, i + 3, l - 16);
        g.drawLine(k - 4, j + 16, k - 4, l - 16);
        g.setColor(0x95d3);
        g.drawLine(i + 16, j + 4, k - 16, j + 4);
        g.drawLine(i + 16, l - 5, k - 16, l - 5);
        g.drawLine(i + 4, j + 16, i + 4, l - 16);
        g.drawLine(k - 5, j + 16, k - 5, l - 16);
        g.setColor(0x3a2e4);
        // A 2-px band inside the five shaded border lines.
        g.fillRect(i + 16, j + 5, (k - i) - 22, 2);
        g.fillRect(i + 16, l - 7, (k - i) - 22, 2);
        g.fillRect(i + 5, j + 16, 2, ((l - j) - 16) - 6);
        g.fillRect(k - 7, j + 16, 2, ((l - j) - 16) - 6);
    }

    private void drawDialogBox(Graphics g, String lines[], int i, int j, int k, int l)
    {
        int choiceOffsets[] = {
            -charWidth * 2, charWidth * 2
        };
        drawRoundedFrame(g, i, j, k, l);
        g.setColor(0);
        // Scene 13 staggers the lines left, right and centre, so it expects two or three lines.
        if(scene == 13)
        {
            if(lines.length == 3)
            {
                g.drawString(lines[0], 30 + charWidth, j + lineHeight, 20);
                g.drawString(lines[1], 210 - charWidth, j + lineHeight * 2, 24);
                g.drawString(lines[2], 120, j + lineHeight * 3, 17);
            } else
            {
                g.drawString(lines[0], 30 + charWidth, j + lineHeight, 20);
                g.drawString(lines[1], 210 - charWidth, j + lineHeight * 2, 24);
            }
        } else
        {
            for(int i1 = 0; i1 < lines.length; i1++)
                g.drawString(lines[i1], 120, j + lineHeight * i1 + lineHeight, 17);

        }
        // cursorRow2 must be 0 or 1; it puts the marker under the left or right choice.
        g.drawImage(uiImages[10], 120 + choiceOffsets[cursorRow2], (l - lineHeight * 2) + 8, 3);
        drawOutlinedText("\u662F", 120 + choiceOffsets[0], l - lineHeight * 2, g);
        drawOutlinedText("\u5426", 120 + choiceOffsets[1], l - lineHeight * 2, g);
    }

    private void drawCountdown(Graphics g)
    {
        // animFrame 0-9 shows image 2, 10-19 image 1 and 20-29 image 0.
        g.drawImage(countdownNumbers[(29 - animFrame) / 10], 120, 150, 3);
    }

    private void updateSaveQuestion()
    {
        // Chapter 2 reads record 13. An empty store gives -1, which matches no chapter from 0 to
        // 127.
        int i = chapter * 6 + 1;
        byte record[];
        if(saveStore.getRecordCount() != 0)
            record = saveStore.readRecord(i);
        else
            record = (new byte[] {
                -1
            });
        // Without saveChosen this is the load prompt. Otherwise the prompt changes when the
        // stored first byte already equals chapter.
        statusText = saveChosen ? chapter != record[0] ? "\u662F\u5426\u5B58\u6863" : "\u5DF2\u6709\u5B58\u6863,\u662F\u5426\u66FF\u6362" : "\u662F\u5426\u8F7D\u5165\u5B58\u6863";
    }

    private Image readImage(String s)
    {
        Image image = null;
        try
        {
            byte data[] = readImageBytes(s);
            image = Image.createImage(data, 0, data.length);
        }
        catch(Exception e)
        {
            System.out.println("creatImage err!");
        }
        return image;
    }

    // Reads a little-endian length-prefixed resource and swaps back the scrambled byte pairs
    private byte[] readImageBytes(String s)
    {
        byte result[] = null;
        try
        {
            // A missing resource ends in an exception that is caught here, so callers get null and
            // readImage then returns a null image.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/Image/").append(s).toString()));
            byte header[] = new byte[4];
            for(int i = 0; i < 4; i++)
                header[i] = stream.readByte();

            // The length is stored low byte first, so the header bytes 0x10 0x27 0x00 0x00 give
            // 10000 data bytes.
            int j = (header[3] & 0xff) << 24 | (header[2] & 0xff) << 16 | (header[1] & 0xff) << 8 | header[0] & 0xff;
            byte data[] = new byte[j];
            stream.readFully(data);
            result = data;
            // Short data swaps every 10th pair: for 55 bytes, k runs 1 to 4 and swaps indices
            // 9/10, 19/20, 29/30 and 39/40.
            if(j < 100)
            {
                for(int k = 1; k < j / 10; k++)
                {
                    byte swapped = data[k * 10];
                    data[k * 10] = data[-1 + k * 10];
                    data[-1 + k * 10] = swapped;
                }

            } else
            {
                // Longer data swaps every 100th pair: for 350 bytes only 99/100 and 199/200 swap,
                // since i1 stops below 350 / 100 = 3.
                for(int i1 = 1; i1 < j / 100; i1++)
                {
                    byte swapped = data[i1 * 100];
                    data[i1 * 100] = data[-1 + i1 * 100];
                    data[-1 + i1 * 100] = swapped;
                }

            }
            stream.close();
        }
        catch(Exception e)
        {
            System.out.println("getStream err!");
        }
        return result;
    }
}
