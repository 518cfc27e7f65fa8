import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
    /*
     * Declared images and so on.
     */
    Thread thread;
    private Image[] frameImages; // Frame images for the startup logo.
    private Image[] altImages; // Alternating background images.
    private Image[] arrowImages; // Button sprites drawn at the bottom corners.
    private Image[] frameImages3; // Title screen images.
    private Image[] uiImages; // Menu sprites.
    private Image[] buttonImages; // Girl sprites.
    private Image[] countImages; // Face portraits.
    private Image[] backImages; // Item sprites.
    private Image[] bubbleImages;
    private Image[] digitImages;
    private Image[] gameImages; // Mini-game sprites.
    private Image[] bonusImages; // Mini-game sprites loaded from the "games" set.
    private Image[] countdownNumbers; // Number sprites.
    private Image background;
    private Image flashImage;
    private Image backgroundImage; // Current map image.
    private Image overlayImage;
    private int[] indexTable;
    private int[][] grid; // Coordinate pairs used by a mini-game.
    private int[][] blocks;
    private byte[][] branches;

    /*
     * Declared integers.
     */
    final int screenWidth2;
    final int fourValue;
    final int baseY;
    final int canvasHeight;
    final int cellSize;
    final int charWidth;
    final int lineHeight;
    private int frameSkip;
    private int scene; // Current stage ID.
    private int animFrame; // Step counter within the current stage.
    private int frameCounter2;
    private int lastFrame;
    private int cursorRow2;
    private int pageCount; // Page count or parameter of the current stage.
    private int busyTimer;
    private int backgroundPhase; // Index of the alternating background image.
    private int scrollOffset;
    private int selectedItem;
    private int itemCount;
    private int delayFrames;
    private int dayCounter;
    private int chapter;
    private int cellType; // Current map.
    private int state;
    private int cursorY;
    private int actionState;
    private int bubbleX;
    private int cursorRow;
    private int aimSpeed;
    private int animationDelay;
    private int eventState;
    private int bonusDelay;
    private int bonusFlag;
    private int failReason;
    private int charIndex;
    /*
     * Declared booleans.
     */
    private boolean loaded;
    private boolean demoMode;
    private boolean bonusUnlocked;
    private boolean autoAdvance;
    private boolean active;
    private boolean confirmOpen;
    /*
     * Declared Strings.
     */
    private String[] lineTexts;
    private String[][] dialogLines; // Paged text of the instructions screen.
    private String[] contactInfo; // Contact details shown on the about screen.
    /*
     * Declared bytes.
     */
    private byte caseIndex;
    int prevCoins;
    int boardWidth;
    int boardHeight;
    int boardDepth;

    /**
     * Starts the game thread and loads the logo, background and button images.
     */
    private void start() {
        // Start the thread for animation and the whole game.
        thread = new Thread(this);
        thread.start();
        // Load frames for the start logo.
        frameImages = new Image[5];
        byte index = 0;
        try {
            // An exception ends the loop, so later logo frames stay null.
            for (; index < frameImages.length; index++) {
                frameImages[index] = Image.createImage("/Image/logo" + index + ".png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Save a pair of different pictures to alternate the background.
        altImages = loadImageArray("back", 2);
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
        // The argument is kept in busyTimer; the switch itself is always to stage 4 with data 0.
        setScene(4, 0);
        busyTimer = scene;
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
                    frameImages3 = null;
                    // The 28 slots hold title0 to title27.
                    frameImages3 = new Image[28];
                    loadImageRange(0, 10, frameImages3, "title");
                } else if (animFrame == 2) {
                    loadImageRange(11, 20, frameImages3, "title");
                } else if (animFrame == 3) {
                    loadImageRange(21, 24, frameImages3, "title");
                } else if (animFrame == 4) {
                    loadImageRange(24, 27, frameImages3, "title");
                } else if (animFrame == 5) {
                    uiImages = loadImageArray("menu", 11);
                } else if (animFrame == 6) {
                    lineTexts = null;
                    indexTable = null;
                    countImages = null;
                    backgroundImage = null;
                    countImages = loadImageArray("face1", 4);
                    dialogLines = null;
                    contactInfo = null;
                    background = null;
                } else if (animFrame == 7) {
                    loaded = false;
                    state = 0;
                    bonusUnlocked = false;
                    demoMode = false;
                    autoAdvance = false;
                    bubbleImages = null;
                    background = null;
                    flashImage = null;
                    frameSkip = 3;
                    playMusic(frameSkip, -1);
                    // setScene resets the step counter to 0 and stores 7 as the stage data.
                    setScene(i, 7);
                }
                break;
            case 6: // Game instructions.
                if (animFrame == 1) {
                    // Stages 9 and 16 release frameImages3, so here only three title images are
                    // reloaded into a fresh 28-slot array.
                    if (frameImages3 == null) {
                        frameImages3 = new Image[28];
                        frameImages3[13] = loadImage("title13");
                        frameImages3[25] = loadImage("title25");
                        frameImages3[27] = loadImage("title27");
                    }
                    loadImages("animation", 4);
                } else if (animFrame == 2) {
                    String authorlyric[] = new String[] {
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
                        dialogLines = wrapTextPages(authorlyric, charWidth, lineHeight, 150, 250);
                    }
                    // dialogLines is built only once and kept across visits. Its length is the
                    // page count passed to setScene in step 3.
                    pageCount = dialogLines.length; // Number of pages
                } else if (animFrame == 3) {
                    setScene(i, pageCount);
                }
                break;
            case 7: // Developer contact information.
                if (animFrame == 1) {
                    if (frameImages3 == null) {
                        frameImages3 = new Image[28];
                        frameImages3[13] = loadImage("title13");
                        frameImages3[25] = loadImage("title25");
                        frameImages3[27] = loadImage("title27");
                    }
                    loadImages("animation", 4);
                } else if (animFrame == 2) {
                    contactInfo = new String[] { "名称：蓝鲸互娱（样例）", "软件制作组", "简称：蓝鲸互娱", "客服邮箱：", "support@bluewhale.example",
                            "客服电话：", "012-34567890" };
                    pageCount = 1;
                } else if (animFrame == 3) {
                    setScene(i, pageCount);
                }
                break;
            case 9: // Load girl sprites and start the intro.
                if (animFrame == 1) {
                    frameImages3 = null;
                    countImages = null;

                    // Three rows of four values. Column 0 is set here and the other columns in
                    // step 4.
                    blocks = new int[3][4];
                    blocks[0][0] = -20;
                    blocks[1][0] = 120;
                    blocks[2][0] = 260;
                } else if (animFrame == 2) {
                    buttonImages = new Image[14];
                    loadImageRange(0, 6, buttonImages, "girl");
                } else if (animFrame == 3) {
                    loadImageRange(7, 13, buttonImages, "girl");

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
                    frameSkip = 0;
                    loadMapImage(9);
                    playMusic(frameSkip, -1);
                    setScene(18, 0);
                }
                break;
            case 10: // Enter the map.
                if (animFrame == 1) {
                    countdownNumbers = null;
                    backImages = null;
                    countImages = null;
                    gameImages = null;
                    if (bonusImages != null) {
                        bonusImages = null;
                    }
                    autoAdvance = false;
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
                    final int AreaArray[] = {0, 1, 3, 5, 6};
                    // frameSkip is also the playMusic argument, so the map music is picked at
                    // random from these five values.
                    frameSkip = AreaArray[randomInt(AreaArray.length)];
                    playMusic(frameSkip, -1);
                } else if (animFrame == 4) {
                    enterMap(0);
                    setScene(i, 6);
                    // This must come after setScene, which has just set frameCounter2 to
                    // lastFrame. In state 5 that value is replaced by 5.
                    if (state == 5) {
                        frameCounter2 = 5;
                    }
                    if (confirmOpen) {
                        buildText();
                    }
                }
                break;
            case 11: // Return to the current map.
                if (animFrame == 1) {
                    if (!loaded) {
                        // This runs only while loaded is false; stage 5 clears it.
                        processInput(dayCounter, cellType);
                    }
                } else if (animFrame == 2) {
                    countImages = null;
                    loadFaces(chapter);
                } else if (animFrame == 3) {
                    enterMap(cellType);
                    setScene(i, 0);
                }
                break;
            case 13: // Load the item list.
                if (animFrame == 1) {
                    rebuildItemList(failReason);
                } else if (animFrame == 2) {
                    backImages = loadImageArray("item", 15);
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
                    buttonImages = null;
                    countImages = null;
                    backImages = null;
                    loadMapImage(5);
                } else if (animFrame == 2) {
                    setScene(i, 0);
                }
                break;
            case 16: // Load girl and title sprites.
                if (animFrame == 1) {
                    frameImages3 = null;
                    countImages = null;
                    buttonImages = loadImageArray("girl", 8);
                } else if (animFrame == 2) {
                    frameImages3 = new Image[28];
                    loadImageRange(24, 27, frameImages3, "title");
                    frameImages3[13] = loadImage("title13");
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
                    bubbleX = 5;
                    showEvent(caseIndex);
                } else if (animFrame == 5) {
                    frameSkip = 5;
                    playMusic(frameSkip, -1);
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
                    backImages = loadImageArray("item", 14);
                    // Only slots 9 to 13 of the 14 item sprites are kept for this mini-game.
                    for (int i2 = 0; i2 < 9; i2++) {
                        backImages[i2] = null;
                    }
                } else if (animFrame == 4) {
                    loadGameImages(78, 89);
                    showEvent(caseIndex);
                } else if (animFrame == 5) {
                    bonusImages = loadImageArray("games", 17);
                    // Initial state of the mini-game.
                    boardWidth = 10;
                    boardHeight = 20;
                    boardDepth = 10;
                } else if (animFrame == 6) {
                    frameSkip = 4;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                } else if (animFrame == 6) {
                    frameSkip = 2;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                } else if (animFrame == 4) {
                    frameSkip = 1;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                } else if (animFrame == 4) {
                    frameSkip = 5;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                } else if (animFrame == 8) {
                    // init the situation
                    eventState = 1;
                    aimSpeed = 0;
                    // The board fields are reused with other values than stage 61's 10, 20 and 10.
                    boardWidth = 10;
                    boardDepth = 1;
                    boardHeight = 1;
                    frameSkip = 6;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                    // Five coordinate pairs, each matched by a one-value row in blocks. This
                    // replaces the 3-by-4 blocks built by stage 9.
                    grid = new int[][] { { -31, -20 }, { -43, 1 }, { -23, 23 }, { 31, 16 }, { 36, -17 } };
                    blocks = new int[][] { { 163 }, { 168 }, { 158 }, { 165 }, { 173 } };
                } else if (animFrame == 5) {
                    frameSkip = 5;
                    cursorY = 0;
                    playMusic(frameSkip, -1);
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
                    showEvent(caseIndex);
                } else if (animFrame == 5) {
                    frameSkip = 1;
                    playMusic(frameSkip, -1);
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
        this.pageCount = data;
        animFrame = 0;
        // Stage 13, and stage 10 unless confirmOpen is set, start the step counter at -80.
        // stepScene then makes 80 calls that match no step and reaches step 1 on the 81st.
        if (scene == 13 || (scene == 10 && !confirmOpen)) {
            animFrame = -80; // Delay before loading starts.
        }
        // Stages 10 and 16 resume from lastFrame. Every other stage restarts frameCounter2 at 0,
        // and stage 9 forces it to 1.
        if (scene != 10 && scene != 16) {
            frameCounter2 = 0;
        } else {
            frameCounter2 = lastFrame;
        }
        if (scene == 9) {
            frameCounter2 = 1;
        }
    }

    /**
     * Enters a map.
     * 
     * @param mapID
     */
    private void enterMap(int mapID) {
        cellType = mapID;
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
        // For set 0, slot 2 stays null. Code that draws countImages[2], as drawStage does, needs a
        // set other than 0.
        if (ID == 0) {
                // Set 0 has no image at index 2.
                countImages = new Image[4];
                countImages[0] = loadImage("face00");
                countImages[1] = loadImage("face01");
                countImages[3] = loadImage("face03");
        } else {
            countImages = loadImageArray("face" + ID, 4);                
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
            image = loadImage2(index);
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
                    images[block] = loadImage2("game87");
                } else {
                    images[block] = loadImage2(id + "" + block);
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
                images[index] = loadImage2(pre + "" + index);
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
                buttonImages[i] = null;
            }
        } else if (mode == 1) {
            buttonImages[0] = null;
            buttonImages[2] = null;
            buttonImages[4] = null;
        } else if (mode == 2) {
            buttonImages[0] = null;
            buttonImages[1] = null;
            buttonImages[3] = null;
        }
        buttonImages[5] = null;
        buttonImages[6] = null;
        buttonImages[7] = null;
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
        gc.fillRect(0, 0, 240, 320);
        // Circulate between two images.
        // Stage 13 always uses the first picture.
        backgroundPhase = (backgroundPhase + 1) % 2;
        if (scene == 13) {
            backgroundPhase = 0;
        }
        // Twenty strips 16 pixels apart cover the 320-pixel screen height.
        for (int row = 0; row < 20; row++) {
            gc.drawImage(altImages[backgroundPhase], 0, 16 * row, 0);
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
        gc.fillRect(0, 0, 240, 320);
        // Everything up to the reset below is clipped to the picture's rectangle, so the fills
        // stay inside it.
        gc.setClip(wipeX, wipeY, width, height);
        gc.setColor(0xfc0c11);
        gc.fillRect(wipeX, wipeY, width, height);
        gc.setColor(0x000000);
        // The edge moves down by height/20 per step. With height 100, step 5 puts it 25 pixels
        // below the top and step 20 at the bottom.
        gc.fillRect(wipeX, wipeY + (num * height) / 20, width,
                height + 77 - (wipeY + (num * height) / 20));
        // images[1] is drawn at the moving edge before images[0], so the first picture lies on
        // top.
        gc.drawImage(images[1], wipeX, wipeY + (num * height) / 20, Graphics.TOP | Graphics.LEFT);
        gc.drawImage(images[0], wipeX, wipeY, (Graphics.TOP | Graphics.LEFT));
        // This restores the full-screen clip for later drawing.
        gc.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the title animation.
     * 
     * @param gc
     */
    private void drawStage(Graphics gc) {
        gc.drawImage(frameImages3[13], 0, 0, (Graphics.TOP | Graphics.LEFT));
        drawBackdrop(gc);
        // Title parts appear one by one as animFrame passes 6, 11, 16 and 21.
        if(animFrame>6) {
            gc.drawImage(frameImages3[9], 6, 68, (Graphics.TOP | Graphics.LEFT));   
        }
        if(animFrame>11) {
            gc.drawImage(frameImages3[10], 113, 101, (Graphics.TOP | Graphics.LEFT));
        }
        if(animFrame>16) {
            gc.drawImage(frameImages3[11], 15, 188, (Graphics.TOP | Graphics.LEFT));
        }
        // Frames 22 to 27 show title5, with portrait 2 until frame 24. Frames 28 to 33 show
        // title6, with portrait 1 until frame 30.
        if(animFrame>21) {
            if(animFrame<28) {
                if(animFrame<25) {
                    gc.drawImage(countImages[2], 62, 242, (Graphics.TOP | Graphics.LEFT));
                }
                gc.drawImage(frameImages3[5], 48, 271, (Graphics.TOP | Graphics.LEFT));
            } else if(animFrame<34) {
                if(animFrame<31) {
                    gc.drawImage(countImages[1], 60, 241, (Graphics.TOP | Graphics.LEFT));
                }
                gc.drawImage(frameImages3[6], 10, 275, (Graphics.TOP | Graphics.LEFT));
            }
        }
        drawStageIcon(gc);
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
                    gc.drawImage(frameImages3[16], 240, 320, (Graphics.RIGHT | Graphics.BOTTOM));
                }
                // title14 rises 42 pixels per frame and rests at 320 on frame 40. title15 then
                // drops 37 pixels per frame from frame 41 and is gone after frame 42. title16
                // shows from frame 41 on, beneath title15.
                if(animFrame<41) {
                    gc.drawImage(frameImages3[14], 240, 320+(40-animFrame)*42, (Graphics.RIGHT | Graphics.BOTTOM));
                } else if(animFrame<43) {
                    gc.drawImage(frameImages3[15], 240, 320+(animFrame-41)*37, (Graphics.RIGHT | Graphics.BOTTOM));
                }
                gc.drawImage(frameImages3[8], 7, 8, (Graphics.TOP | Graphics.LEFT));
            }
        }
        if(animFrame>43) {
            drawStageSprites(gc);
        }
    }

}
