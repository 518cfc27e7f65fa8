import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;
    final int screenWidth2;
    final int baseY;
    final int areaHeight;
    final int buttonHeight;
    final int halfWidth;
    final int lineHeight;
    static final int KEY_RIGHT = -4;
    private int level;
    private int animFrame;
    private int pageCount;
    private int scrollOffset;
    private int selectedItem;
    private int itemCount;
    private int affection;
    private int coins;
    private int state;
    private int gameState;
    private int cursorY;
    private int collected;
    private int hitCounter;
    private int bonusPoints;
    private int actionState;
    private int delay;
    private int gotoTarget;
    private int cycleLength;
    private int targetColumn;
    private int cursorRow;
    private int bobOffset;
    private int aimSpeed;
    private int animationStep;
    private int animationDelay;
    private int frameCounter;
    private int eventState;
    private int bufferIndex;
    private int layout;
    private int effectState;
    private int eventTimer;
    private int actresIndex;
    private int delay2;
    private int missCount;
    private boolean paused;
    private boolean demoMode;
    private boolean bonusUnlocked;
    private boolean alive;
    private boolean active;
    private boolean showDialog;
    private String[][] dialogLines;
    private String statusText;
    private int[][] grid;
    private int[][] blocks;
    private int[][] relations;
    private byte[][] skillPoints;
    private byte[][] tempCases;
    private byte[][] cases;
    private byte caseIndex;
    int prevCoins;
    int moodDelta;
    private byte[] itemCounts;
    private Image[] dialogImages;
    private Image[] menuImages;
    private Image[] playImages;
    private Image img_dialog_talk;
    private Image dialog_extlk;

    private void drawFrame2(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The black bands drawn after the image crop it to rows 37 to 234. The talk image is
        // anchored bottom-left (36) at y 235, so it ends right on the lower band.
        graphics.drawImage(dialog_extlk, 0, 25, 0);
        graphics.fillRect(0, 0, 240, 37);
        graphics.fillRect(0, 235, 240, 85);
        graphics.drawImage(img_dialog_talk, 46, 235, 36);
    }

    // Checks whether the minigame can be started; shows a message and returns false otherwise
    private boolean canStartGame(int index) {
        // The checks run in this order. A negative index must be rejected before getItemPrice,
        // whose table lookup would throw on it. Every rejection shows a single-line message and
        // sets state 7.
        if (index < 0) {
            setSingleLine("\u6e38\u620f\u672a\u5f00\u542f\u3002", -1);
            state = 7;
            return false;
        }
        if (coins < getItemPrice(index)) {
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

    private int getItemPrice(int index) {
        // Valid indexes are 0 to 7, one entry per minigame, matching getItemReward by position.
        final int[] i = {25, 100, 250, 50, 100, 100, 50, 150};
        return i[index];
    }

    private int getItemReward(int index) {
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
    private void setupCaseParameters() {
        if (!demoMode) {
            // In demo mode, missCount keeps its current value instead of the stored skill level.
            missCount = skillPoints[caseIndex][4];
        }
        switch (caseIndex) {
            case 0:
                cases = (byte[][]) null;
                grid = (int[][]) null;
                grid = new int[3][2];
                // Three entries start at the right screen edge, x 240, and each next one lies 90
                // plus randomInt(30) further right. Their second value is 22 plus an even offset.
                grid[0][0] = 240;
                grid[0][1] = 22 + randomInt(3) * 2;
                grid[1][0] = grid[0][0] + 90 + randomInt(30);
                grid[1][1] = 22 + randomInt(3) * 2;
                grid[2][0] = grid[1][0] + 90 + randomInt(30);
                grid[2][1] = 22 + randomInt(3) * 2;
                alive = false;
                bonusUnlocked = false;
                bonusPoints = 0;
                hitCounter = 0;
                cursorRow = 185;
                eventState = 120;
                animationDelay = -1;
                aimSpeed = -2;
                bobOffset = 0;
                cursorY = 0;
                frameCounter = 3;
                // For example, missCount 2 gives pageCount 15.
                pageCount = 5 * (missCount + 1);
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                break;
            case 1:
                if (!demoMode) {
                    for (int j = 10; j < itemCounts.length; j++) {
                        if (itemCounts[j] > 0) {
                            itemCount++;
                        }
                    }
                    // The first pass counts the nonzero item slots from 10 upward to size the
                    // array. itemCount is then reset and reused as the write position, so
                    // afterwards it equals the number of rows. Each row holds the slot index and
                    // its count.
                    cases = new byte[itemCount][2];
                    itemCount = 0;
                    for (byte j = 10; j < itemCounts.length; j++) {
                        if (itemCounts[j] > 0) {
                            cases[itemCount][0] = j;
                            cases[itemCount][1] = itemCounts[j];
                            itemCount++;
                        }
                    }
                    animationStep = itemCount;
                    animationDelay = 0;
                } else {
                    animationDelay = 1;
                }
                cursorY = 30;
                // For example, missCount 0 gives 130 here and 190 in case 2.
                pageCount = 120 + (missCount + 1) * 10;
                bonusPoints = 0;
                // This table is indexed by missCount, so missCount must be 0 to 9.
                targetColumn = (new int[]{8, 8, 9, 10, 10, 11, 11, 12, 13, 15})[missCount];
                scrollOffset = 0;
                selectedItem = 0;
                bonusUnlocked = false;
                hitCounter = 0;
                cursorRow = 0;
                eventState = 0;
                blocks = (int[][]) null;
                grid = new int[3][2];
                aimSpeed = 0;
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                gameState = 0;
                break;
            case 2:
                pageCount = 170 + (missCount + 1) * 20;
                cursorY = 30;
                scrollOffset = 0;
                itemCount = 0;
                selectedItem = 0;
                animationDelay = 2;
                bonusUnlocked = false;
                hitCounter = 0;
                bonusPoints = 0;
                targetColumn = (new int[]{8, 8, 9, 10, 10, 11, 11, 12, 13, 15})[missCount];
                loadLayout();
                grid = (int[][]) null;
                grid = new int[3][2];
                for (int j = 0; j < 3; j++) {
                    grid[j][0] = randomInt(9) + 1;
                }
                // The entries start at x 240 as in case 0, with gaps of 86 plus randomInt(120).
                grid[0][1] = 240;
                grid[1][1] = grid[0][1] + 86 + randomInt(120);
                grid[2][1] = grid[1][1] + 86 + randomInt(120);
                animationStep = randomInt(9) + 1;
                aimSpeed = 0;
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                gameState = 0;
                break;
            case 3:
                blocks = (int[][]) null;
                actionState = 0;
                bonusPoints = 0;
                targetColumn = 3;
                cursorRow = 3;
                animationDelay = 0;
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                grid = (int[][]) null;
                // Below missCount 5 the board is 5x5 with 7 holes; from 5 to 9 it is 7x7 with 11.
                // The fill loop uses grid.length for both sides because the board is square.
                if (missCount < 5) {
                    pageCount = 20 - missCount;
                    cursorY = 7;
                    grid = new int[5][5];
                    hitCounter = 30;
                } else if (missCount < 10) {
                    pageCount = 40 - missCount;
                    cursorY = 11;
                    grid = new int[7][7];
                    hitCounter = 20;
                }
                for (int j = 0; j < grid.length; j++) {
                    for (int k = 0; k < grid.length; k++) {
                        grid[j][k] = 40;
                    }
                }
                fillHoles(cursorY);
                break;
            case 4: {
                cases = (byte[][]) null;
                pageCount = missCount;
                int fillLevel = 0;
                if (missCount < 5) {
                    animationDelay = 20 - missCount;
                    cursorY = 6;
                    fillLevel = 4;
                } else if (missCount < 10) {
                    animationDelay = 40 - missCount;
                    cursorY = 9;
                    fillLevel = 5;
                }
                actionState = 0;
                hitCounter = 30;
                bonusPoints = 0;
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                // The board size switches at missCount 4 while the timer tier switches at 5, so
                // missCount 4 gets a 7x7 board with the first tier's values.
                int k = missCount < 4 ? 5 : 7;
                int l = missCount < 4 ? 5 : 7;
                grid = new int[k][l];
                blocks = new int[k][l];
                for (int j = 0; j < grid.length; j++) {
                    for (int ii = 0; ii < grid[j].length; ii++) {
                        grid[j][ii] = 40;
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
                    if (blocks[x][y] != 47 && grid[x][y] != 41 && blocks[x][y] != -1) {
                        blocks[x][y] = 47;
                        if (bonusUnlocked) {
                            blocks[x][y] = -1;
                            bonusUnlocked = false;
                        }
                        j--;
                    }
                }
                targetColumn = 3;
                cursorRow = grid.length;
                break;
            }
            case 5:
                layout = 24;
                pageCount = 4 + missCount / 2;
                aimSpeed = 0;
                hitCounter = 0;
                actionState = 3;
                animationStep = 5;
                cursorRow = 260;
                targetColumn = 120;
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                bonusPoints = 0;
                animationDelay = 0;
                bonusUnlocked = false;
                cursorY = 0;
                bufferIndex = 0;
                effectState = 0;
                grid = new int[3][2];
                for (int j = 0; j < grid.length; j++) {
                    grid[j][0] = 101 + randomInt(2);
                    // The second value is a random height within the 320 px screen.
                    grid[j][1] = randomInt(320);
                }
                // There is one row per animationStep (5) and 16 columns. randomizeBoard relies on
                // that row count.
                blocks = new int[animationStep][16];
                randomizeBoard();
                break;
            case 6:
                cursorY = 0;
                pageCount = missCount / 2 + 3;
                animFrame = 0;
                if (missCount < 4) {
                    delay = 9 - pageCount;
                    gotoTarget = 8 - pageCount;
                } else if (missCount < 6) {
                    delay = 10 - pageCount;
                    gotoTarget = 9 - pageCount;
                } else if (missCount < 9) {
                    delay = 4;
                    gotoTarget = 3;
                } else {
                    delay = 3;
                    gotoTarget = 3;
                }
                // The extra 3 frames are the tail that paintStage treats as coming after frame
                // cycleLength - 3. With missCount 0, pageCount is 3, which gives delay 6,
                // gotoTarget 5 and a cycle of 14 frames.
                cycleLength = delay + gotoTarget + 3;
                bonusUnlocked = false;
                bonusPoints = 0;
                hitCounter = 0;
                actionState = randomInt(3);
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                break;
            case 7:
                setupCharacterStage(missCount);
                if (!demoMode) {
                    spendMoney(getItemPrice(caseIndex));
                }
                break;
            default:
                break;
        }
        collected = 0;
        active = true;
        // The round starts at gameState -1, or at 1 when paused.
        if (!paused) {
            gameState = -1;
        } else {
            gameState = 1;
        }
        // These are taken after the entry price is paid, so prevCoins is the balance after
        // spending.
        if (!demoMode) {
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
        bonusPoints = 0;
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
        targetColumn = 0;
        cursorRow = 0;
        grid = new int[5][4];
        int j = cursorY;
        // Random cells are picked until cursorY distinct ones are set. A cell already at 1 is
        // retried without counting.
        while (j != 0) {
            int x = randomInt(5);
            int y = randomInt(4);
            if (grid[x][y] == 1) {
                continue;
            }
            grid[x][y] = 1;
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
        int j = 0;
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
            g.fillRect(0, 0, 240, 320);
        }
        g.drawImage(playImages[0], 0, 21, 0); //bg
        switch (gameState) {
            case 2:
                if (animFrame > 0) {
                    if (bonusPoints < 7) {
                        g.drawImage(playImages[2], 120, 145, 33);
                    }
                }

                if (bonusPoints > 6) {
                    if (bonusUnlocked) {
                        x = targetColumn * 50 + 10 + (cursorRow == 1 ? 25 : 0);
                        y = 152 + cursorRow * 25;
                        if (bonusPoints == 8) {
                            drawBigSprite(x, y, g);
                        } else if (bonusPoints == 7) {
                            // Painting stage 7 writes the hit cell as 4, and from then on that
                            // cell is drawn with the small sprite. Painting changes the board
                            // here.
                            grid[cursorRow][targetColumn] = 4;
                        }
                    }
                }

                for (int j = 0; j < grid.length; j++) {
                    for (int k = 0; k < grid[j].length; k++) {
                        // Odd rows are shifted 25 px right of even rows. Cells are 50 px wide and
                        // rows are 25 px apart.
                        w = j % 2 == 1 ? 35 : 10;
                        if (grid[j][k] == 2) {
                            g.drawImage(playImages[18], w + k * 50, 170 + j * 25, 0);
                        }

                        if (grid[j][k] == 1) {
                            g.drawImage(playImages[17], w + k * 50, 152 + j * 25, 0);
                        }
                        if (grid[j][k] == 4) {
                            g.drawImage(playImages[18], w + k * 50, 170 + j * 25, 0);
                            drawSmallSprite(w + k * 50, 152 + j * 25, g);
                        }

                    }
                }
                if (animFrame > 0 && bonusPoints > 6) {
                    // Sprites at or right of the centre x 120 are flipped with DirectGraphics
                    // FLIP_HORIZONTAL (8192).
                    directGraphics.drawImage(playImages[3], actionState, 150 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                    w = actionState < 120 ? -10 : 10;
                    if (bonusPoints == 9) {
                        directGraphics.drawImage(playImages[12], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                        directGraphics.drawImage(playImages[4], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                        directGraphics.drawImage(playImages[10], actionState + w, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                        g.drawImage(playImages[11], actionState - w, 165 + cursorRow * 25, 33);
                    } else {
                        if (bonusPoints == 8) {
                            directGraphics.drawImage(playImages[12], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                            directGraphics.drawImage(playImages[4], actionState, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                            directGraphics.drawImage(playImages[10], actionState + w, 165 + cursorRow * 25, 33, actionState < 120 ? 0 : 8192);
                            g.drawImage(playImages[11], actionState - (w + 10), 165 + cursorRow * 25, 33);
                        }
                    }
                }
                if (bonusPoints == 0) {
                    directGraphics.drawImage(menuImages[5], actionState, 140, Graphics.VCENTER | Graphics.HCENTER, 90);
                }
                break;

            default:
                g.drawImage(playImages[1], 116, 150, 33);
                break;
        }
        drawFrame(g);
        drawOutlinedText(cursorY + "", 216, 13 - lineHeight / 2, g);
        drawOutlinedText("0:" + animationDelay, 24, 13 - lineHeight / 2, g);
        if (gameState != 2) {
            drawPanel(0, 232, 88, g);
        }
        paintOverlay(g);
    }

    private void drawBigSprite(int x, int y, Graphics g) {
        g.drawImage(playImages[97], x, y + 16, 0);
        g.drawImage(playImages[96], x + 20, y + 10, 0);
        g.drawImage(playImages[94], x - 4, y + 1, 0);
        g.drawImage(playImages[95], x - 15, y + 11, 0);
        g.drawImage(playImages[95], x + 31, y - 2, 0);
        g.drawImage(playImages[93], x - 25, y - 2, 0);
        g.drawImage(playImages[93], x + 50, y + 9, 0);
    }

    private void drawSmallSprite(int x, int y, Graphics g) {
        g.drawImage(playImages[97], x, y + 16, 0);
        g.drawImage(playImages[96], x + 20, y + 10, 0);
        g.drawImage(playImages[94], x - 8, y + 22, 0);
        g.drawImage(playImages[95], x - 15, y + 18, 0);
        g.drawImage(playImages[95], x + 28, y + 20, 0);
        g.drawImage(playImages[93], x - 24, y + 20, 0);
        g.drawImage(playImages[93], x + 49, y + 22, 0);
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
                        hitBell();
                    } else if (!demoMode) {
                        missBell();
                    } else {
                        alive = false;
                    }
                    setScene(3, true);
                }
            }
            if (bonusPoints != 0) {
                bonusPoints--;
            } else {
                targetColumn = 0;
                cursorRow = 0;
            }
            // The aim bounces between x 10 and 230. It reverses only when it is past a limit and
            // still moving outward, so one overshooting step cannot flip it twice.
            if (actionState < 10 && aimSpeed < 0 || actionState > 230 && aimSpeed > 0) {
                aimSpeed = -aimSpeed;
            }
            if (bonusPoints == 0) {
                actionState += aimSpeed;
            }
        }
    }

    private void handleKey(int keyCode) {
        // Fire with key code -5 or 53. The key is ignored while bonusPoints still counts down from
        // an earlier shot, so only one shot runs at a time.
        if ((keyCode == -5 || keyCode == 53) && bonusPoints == 0) {
            bonusUnlocked = false;
            targetColumn = 0;
            cursorRow = 0;
            // bonusPoints runs from 10 down to 0 as the shot animation. paintGame draws stages 9,
            // 8 and 7, and the aim stays still until the count is back to 0.
            bonusPoints = 10;
            if (actionState > 10 && actionState < 230) {
                int row = 0;
                while (row < grid.length) {
                    // Rows are staggered, so the column is found with a 50 px offset on odd rows
                    // and 25 px on even rows. An aim x of 130 gives column 2 on an even row and 1
                    // on an odd row. Java division truncates toward zero, so an x from 11 to 49 on
                    // an odd row still gives column 0.
                    targetColumn = (actionState - (row % 2 == 1 ? 50 : 25)) / 50;
                    // Rows are scanned top to bottom, and only the first row whose column holds a
                    // 1 is hit. A column of 4 or more lies past the board, so the scan moves on to
                    // the next row.
                    if (targetColumn >= 4 || grid[row][targetColumn] != 1) {
                        row++;
                        continue;
                    }
                    bonusUnlocked = true;
                    grid[row][targetColumn] = 2;
                    cursorY--;
                    cursorRow = row;
                    if (cursorY == 0) {
                        // Zeroing the timer on the last target ends the round on the next tick of
                        // updateTargetGame, where the timer drops below zero and the hit result is
                        // taken.
                        animationDelay = 0;
                    }
                    actresIndex++;
                    break;
                }
                // When no row was hit, the shot marks row 0 with a 2 instead, except where that
                // cell already holds the finished hit state 4.
                int row24 = (actionState - 25) / 50;
                if (!bonusUnlocked && (row24 < 4) && (grid[0][row24] != 4)) {
                    grid[0][row24] = 2;
                }
            }
        }
        if (keyCode == -6) {
            SelectActor();
        }
    }

    private void paintStage(Graphics g) {
        g.setColor(16773824);

        g.fillRect(0, 0, 240, 320);
        g.drawImage(playImages[0], 0, 21, 0); //bg

        g.drawImage(playImages[16], 120, 200, 0);
        directGraphics.drawImage(playImages[16], 120, 200, 24, 8192);
        switch (gameState) {
            case 2:
                // The stage advances here, in paint. Each paint call is one frame, so painting
                // more than once per tick speeds the game up.
                animFrame++;
                if (bonusPoints != 0) {
                    bonusPoints--;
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
                    g.drawImage(playImages[2], 120, 165, 33);
                } else {
                    directGraphics.drawImage(playImages[3], 120, 165, 33, actionState < 2 ? 0 : 8192);
                }

                if (hitCounter == -1) {
                    if (actionState > 0) {
                        drawEffect(actionState, g);
                    } else {
                        g.drawImage(playImages[7], 120, 207, 33);
                    }

                    directGraphics.drawImage(playImages[12], x + (actionState < 2 ? -1 : 0), y + 12, 33, actionState < 2 ? 0 : 8192);
                    for (int i = 0; i < 5; i++) {
                        g.drawImage(playImages[13], x + grid[i][0], y + grid[i][1], 33);
                    }

                    drawAimer(x, y, animFrame, g);
                    g.drawImage(playImages[11], x, y + 1, 33);
                } else {
                    if (animFrame == 0 || animFrame > cycleLength - 3) {
                        drawAimer(x, y, animFrame, g);
                    }

                    if (hitCounter == 0) {
                        g.drawImage(playImages[5], 86, 142, 0);
                        if (bonusUnlocked) {
                            g.drawImage(playImages[14], 110, 138, 0);
                        }
                    } else {
                        drawEffect(hitCounter, g);
                    }

                }

                if (animFrame > gotoTarget) {
                    drawSideIcon(g);
                }
                // At the end of each cycle a new random direction is drawn. After 10 cycles the
                // round ends, and it is won when collected has reached pageCount. The "0:" counter
                // shows the cycles left as 10 - cursorY.
                if (animFrame == cycleLength) {
                    cursorY++;
                    animFrame = 0;
                    actionState = randomInt(3);
                    if (hitCounter == -1) {
                        hitCounter = 0;
                    }
                    if (cursorY == 10) {
                        if (collected >= pageCount) {
                            hitBell();
                        } else if (!demoMode) {
                            missBell();
                        } else {
                            alive = false;
                        }
                        setScene(3, true);
                    }
                }
                break;
            default:
                g.drawImage(playImages[1], 116, 170, 33);
                g.drawImage(playImages[5], 86, 142, 0);
                switch (gameState) {
                    case 0:
                    case 1:
                        // Before play, bonusPoints is reused as a bob counter running 0 to 4. The
                        // five images are shown on four of every five frames, each frame 3 px
                        // lower than the last.
                        bonusPoints = (bonusPoints + 1) % 5;
                        if (bonusPoints < 4) {
                            for (int i = 0; i < 5; i++) {
                                g.drawImage(playImages[8], 95 + 10 * i, blocks[i][0] + 3 * bonusPoints, 0);
                            }
                        }
                        break;
                    case 3:
                        if (animFrame < 7) {
                            // The image drops 6 px every second frame for the first 7 frames, from
                            // y 160 to 178.
                            g.drawImage(playImages[9], 120, 160 + (animFrame / 2) * 6, 17);
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        drawFrame(g);
        drawOutlinedText("0:" + (10 - cursorY), 24, 13 - lineHeight / 2, g);
        drawOutlinedText(collected + "/" + pageCount, 216, 13 - lineHeight / 2, g);
        drawPanel(0, 232, 88, g);

        paintOverlay(g);
    }

    private void queueAction(int state) {
        // A direction is taken only when idle and is held for four frames of bonusPoints. Once
        // that runs out, paintStage resets hitCounter to 0.
        if (hitCounter == 0) {
            hitCounter = state;
            bonusPoints = 4;
            bonusUnlocked = false;
        }
    }

    private void handleKeyAction(int keyCode) {
        switch (keyCode) {
            case -6:
                SelectActor();
                break;
            case -4:
            case 54:
                queueAction(2);
                break;
            case -3:
            case 52:
                queueAction(1);
                break;
            default:
                break;
        }
    }

    private void drawAimer(int x, int y, int i, Graphics g) {
        directGraphics.drawImage(playImages[4], x, y, 33, actionState < 2 ? 0 : 8192);
        // The extra image appears on one frame only, frame 27 - 4 * pageCount. With pageCount 5
        // that is frame 7.
        if (i == 27 - 4 * pageCount) {
            directGraphics.drawImage(playImages[10], x + (actionState < 2 ? -20 : 20), y, 33, actionState < 2 ? 0 : 8192);
        }
    }

    private void drawEffect(int i, Graphics g) {
        switch (i) {
            case 1:
                g.drawImage(playImages[6], 83, 208, 33);
                if (bonusPoints == 2) {
                    g.drawImage(playImages[15], 91, 198, 33);
                }
                break;
            case 2:
                directGraphics.drawImage(playImages[6], 157, 208, 33, 8192);
                if (bonusPoints == 2) {
                    directGraphics.drawImage(playImages[15], 165, 198, 33, 8192);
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
                directGraphics.drawImage(menuImages[5], 120, 160 - i, 33, 90);
                break;
            case 1:
                g.drawImage(menuImages[5], 2 + i, 190, 0);
                break;
            case 2:
                directGraphics.drawImage(menuImages[5], 215 - i, 190, 0, 8192);
                break;
            default:
                break;
        }
    }

}
