import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;
    static final int KEY_RIGHT = -4;
    private int level, animFrame, pageCount, backgroundPhase, scrollOffset, selectedItem;
    private int itemCount;
    private int chapter, state, gameState, cursorY, collected, hitCounter;
    private int bonusPoints;
    private int actionState, bubbleX;
    private int cursorRow;
    private int bobOffset;
    private int aimSpeed;
    private int animationStep, animationDelay;
    private int frameCounter;
    private int eventState;
    private int bufferIndex;
    private int bonus, bonusFlag;
    private int blinkCounter;
    private int comboLevel;
    private boolean demoMode;
    private boolean keyHeld;
    private boolean bonusUnlocked;
    private boolean alive;
    private String statusText;
    private int[][] grid, blocks, cellMarks;
    private byte[][] flags, flags2, branches;
    private byte[] itemCounts;
    private Image[] gameImages;
    final int screenWidth2;
    final int baseY;
    final int offsetY;
    final int menuX;
    final int lineHeight;

    private void handleSetupKey(int n) {
        // animationDelay is a phase here: 0 is choosing, 1 is set up and 2 is playing. Fire
        // advances the phase, and digits are handled only in phase 2.
        if (this.animationDelay != 2) {
            switch (n) {
                case -5:
                case 53:
                    if (this.animationDelay == 0) {
                        // branches must be read here, before it is set to null just below.
                        --this.itemCounts[this.branches[this.selectedItem][0]];
                        this.animationStep = 4;
                        this.loadLayout();
                        this.animationDelay = 1;
                        // paintPlayfield, updateMoles and tickGame run their game logic only while
                        // branches is null.
                        this.branches = null;
                        for (int i = 0; i < 3; ++i) {
                            this.grid[i][0] = this.getOptionCode(this.randomInt(2));
                        }
                        // Entries start at 240 and each next one lies 86 plus randomInt(120)
                        // farther on, so neighbours are at least 86 apart.
                        this.grid[0][1] = 240;
                        this.grid[1][1] = this.grid[0][1] + 86 + this.randomInt(120);
                        this.grid[2][1] = this.grid[1][1] + 86 + this.randomInt(120);
                    } else if (this.animationDelay == 1) {
                        this.loadLayout();
                        for (int j = 0; j < 3; ++j) {
                            this.grid[j][0] = this.getOptionCode(this.randomInt(2));
                        }
                        this.grid[0][1] = 240;
                        this.grid[1][1] = this.grid[0][1] + 86 + this.randomInt(120);
                        this.grid[2][1] = this.grid[1][1] + 86 + this.randomInt(120);
                    }
                    ++this.animationDelay;
                    break;
                case -3:
                case 52:
                    // The selection stops at 0.
                    this.selectedItem = ((this.selectedItem == 0) ? 0 : (this.selectedItem - 1));
                    break;
                case -4:
                case 54:
                    if (this.animationDelay != 2) {
                        // The selection stops at animationStep - 1.
                        this.selectedItem = ((this.selectedItem == this.animationStep - 1) ? (this.animationStep - 1) : (this.selectedItem + 1));
                    }
                    break;
            }
        } else if (n > 48 && n < 58) {
            this.itemCount = n - 48;
            for (int k = 0; k < 3; ++k) {
                // An entry matches when its top edge or its bottom edge (top + 43) lies in 44..87.
                // Example: y = 10 fails on its top, but its bottom at 53 matches.
                if (this.itemCount == this.grid[k][0] && ((this.grid[k][1] <= 87 && this.grid[k][1] >= 44) || (this.grid[k][1] + 43 <= 87 && this.grid[k][1] + 43 >= 44))) {
                    this.scrollOffset = 5;
                    // Scoring goes by distance from 44. A y of 43..45 is perfect for 20 points, a
                    // y within 13 of it (31..57) gives 10, and any other match gives 5.
                    if (this.grid[k][1] >= 43 && this.grid[k][1] <= 45) {
                        this.eventState = 0;
                        // chapter must be 0..2, or the index throws.
                        this.hitCounter = new int[] { 14, 27, 12 }[this.chapter];
                        this.collected += 20;
                        this.comboLevel = 3;
                    } else if (((this.grid[k][1] > 44) ? (this.grid[k][1] - 44) : (44 - this.grid[k][1])) <= 13) {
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
                        this.grid[k][1] = -100;
                    } else {
                        // A respawn goes behind whichever of the other two entries is farther.
                        // With them at 300 and 350, the new y is 436 plus randomInt(120).
                        int n2 = 240;
                        if (k == 0) {
                            n2 = ((this.grid[1][1] > this.grid[2][1]) ? this.grid[1][1] : this.grid[2][1]);
                        } else if (k == 1) {
                            n2 = ((this.grid[0][1] > this.grid[2][1]) ? this.grid[0][1] : this.grid[2][1]);
                        } else if (k == 2) {
                            n2 = ((this.grid[0][1] > this.grid[1][1]) ? this.grid[0][1] : this.grid[1][1]);
                        }
                        this.grid[k][1] = n2 + 86 + this.randomInt(120);
                        this.grid[k][0] = this.getOptionCode(this.randomInt(2));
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
        // -6 is the FullCanvas left soft key; it calls enterScene in every phase.
        if (n == -6) {
            this.enterScene();
        }
    }

    /**
     * Uses the same scoring as phase 2 of handleSetupKey. A respawned entry takes a plain
     * randomInt(9) + 1 code, and itemCount keeps the pressed digit.
     */
    private void handleDigitKey(int n) {
        if (n > 48 && n < 58) {
            this.itemCount = n - 48;
            for (int i = 0; i < 3; ++i) {
                if (this.itemCount == this.grid[i][0] && ((this.grid[i][1] <= 87 && this.grid[i][1] >= 44) || (this.grid[i][1] + 43 <= 87 && this.grid[i][1] + 43 >= 44))) {
                    this.scrollOffset = 5;
                    if (this.grid[i][1] >= 43 && this.grid[i][1] <= 45) {
                        this.eventState = 0;
                        this.hitCounter = new int[] { 14, 27, 12 }[this.chapter];
                        this.collected += 20;
                        this.comboLevel = 3;
                    } else if (((this.grid[i][1] > 44) ? (this.grid[i][1] - 44) : (44 - this.grid[i][1])) <= 13) {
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
                        this.grid[i][1] = -100;
                    } else {
                        int n2 = 240;
                        if (i == 0) {
                            n2 = ((this.grid[1][1] > this.grid[2][1]) ? this.grid[1][1] : this.grid[2][1]);
                        } else if (i == 1) {
                            n2 = ((this.grid[0][1] > this.grid[2][1]) ? this.grid[0][1] : this.grid[2][1]);
                        } else if (i == 2) {
                            n2 = ((this.grid[0][1] > this.grid[1][1]) ? this.grid[0][1] : this.grid[1][1]);
                        }
                        this.grid[i][1] = n2 + 86 + this.randomInt(120);
                        this.grid[i][0] = this.randomInt(9) + 1;
                    }
                    this.eventState = 4;
                    this.bonusUnlocked = true;
                    this.blinkCounter = 2;
                    break;
                }
            }
        }
        if (n == -6) {
            this.enterScene();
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
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.gameImages[28], 0, 21, 20);
        graphics.drawImage(this.gameImages[29], 0, 180 + this.bobOffset, 20);
        // 8192 is DirectGraphics FLIP_HORIZONTAL; it mirrors the left edge piece and anchors it
        // top-right at x 240.
        this.directGraphics.drawImage(this.gameImages[29], 240, 180 + this.bobOffset, 0x8 | 0x10, 8192);
        for (int i = 0; i < 13; ++i) {
            // Thirteen 16 px tiles fill x 16..223 between the two edge pieces.
            graphics.drawImage(this.gameImages[30], 16 + 16 * i, 180 + this.bobOffset, 20);
            graphics.drawImage(this.gameImages[31], 16 + 16 * i, 200 + this.bobOffset, 20);
        }
        if (this.gameState == 2 && this.branches == null) {
            graphics.drawImage(this.gameImages[32 + this.animFrame], 3, 184 + this.bobOffset, 20);  //left edge
            graphics.drawImage(this.gameImages[33 - this.animFrame], 237, 184 + this.bobOffset, 0x8 | 0x10);  //right edge
            for (int j = 0; j < this.grid.length; ++j) {
                // Bottom-left anchoring makes each target stand on the strip top.
                graphics.drawImage(this.gameImages[this.grid[j][1]], this.grid[j][0], 180 + this.bobOffset, 0x4 | 0x20);
            }
            if (this.bonusUnlocked) {
                // Only the first two of the five bonusPoints ticks draw the overlay. Here
                // animationDelay is the index of the last struck entry and animationStep is its y.
                if (this.bonusPoints == 0) {
                    graphics.drawImage(this.gameImages[34], this.grid[this.animationDelay][0] + this.gameImages[this.grid[this.animationDelay][1]].getWidth() / 2, this.animationStep + this.bobOffset, 0x1 | 0x2);
                    graphics.drawImage(this.gameImages[37], this.grid[this.animationDelay][0] + this.gameImages[this.grid[this.animationDelay][1]].getWidth() / 2, this.animationStep - 5 + this.bobOffset, 0x1 | 0x2);
                }
                if (this.bonusPoints == 1) {
                    graphics.drawImage(this.gameImages[35], this.grid[this.animationDelay][0] + this.gameImages[this.grid[this.animationDelay][1]].getWidth() / 2, this.animationStep + this.bobOffset, 0x1 | 0x2);
                    graphics.drawImage(this.gameImages[38], this.grid[this.animationDelay][0] + this.gameImages[this.grid[this.animationDelay][1]].getWidth() / 2, this.animationStep - 5 + this.bobOffset, 0x1 | 0x2);
                }
            }
            graphics.drawImage(this.gameImages[36], this.eventState, this.cursorRow, 0x3);
            for (int k = 0; k < this.frameCounter; ++k) {
                // One icon per remaining miss, 18 px apart.
                graphics.drawImage(this.gameImages[39], 105 + k * 18, 260, 0);
            }
        } else {
            graphics.drawImage(this.gameImages[32], 3, 184, 20);
            graphics.drawImage(this.gameImages[33], 237, 184, 0x8 | 0x10);
        }
        this.drawFrame(graphics);
        this.drawOutlinedText(new StringBuffer().append(this.collected).append("/").append(this.pageCount).toString(), 216, 13 - this.lineHeight / 2, graphics);
        if (this.gameState != 2) {
            this.drawPanel(0, 232, 88, graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * Fire resolves at once. Direction keys only latch keyHeld and the key, and updateMoles then
     * moves the aim 5 px per tick.
     */
    private void queueKey(final int bufferIndex) {
        switch (bufferIndex) {
            case -6: {
                this.enterScene();
                break;
            }
            case -5:
            case 53: {
                this.checkHit();
                break;
            }
            case -4:
            case -3:
            case -2:
            case 52:
            case 54:
            case 56: {
                this.keyHeld = true;
                this.bufferIndex = bufferIndex;
                break;
            }
            case -1:
            case 50: {
                this.keyHeld = true;
                this.bufferIndex = bufferIndex;
                break;
            }
        }
    }

    /**
     * In this mode eventState is the aim x and cursorRow is the aim y.
     */
    private void updateMoles() {
        if (this.keyHeld) {
            if (this.bufferIndex == -1 || this.bufferIndex == 50) {
                this.cursorRow -= 5;
            } else if (this.bufferIndex == -2 || this.bufferIndex == 56) {
                this.cursorRow += 5;
            } else if (this.bufferIndex == -3 || this.bufferIndex == 52) {
                this.eventState -= 5;
            } else if (this.bufferIndex == -4 || this.bufferIndex == 54) {
                this.eventState += 5;
            }
        }
        if (this.gameState == 2 && this.branches == null) {
            this.updateBob();
            this.animFrame = (this.animFrame + 1) % 2;
            for (int i = 0; i < this.grid.length; ++i) {
                // updateMoleSpeed runs once for each entry whose x is past 130.
                if (this.grid[i][0] > 110 && this.grid[i][0] > 130) {
                    this.updateMoleSpeed();
                }
            }
            for (int j = 0; j < this.grid.length; ++j) {
                final int[] array = this.grid[j];
                final int n = 0;
                array[n] -= this.bubbleX;
                // An entry that has moved past -30 respawns 90 plus randomInt(30) to the right of
                // the entry before it. Entry 0 follows entry 2, so the three keep a fixed cycle.
                if (this.grid[j][0] < -30) {
                    if (j != 0) {
                        this.grid[j][0] = this.grid[j - 1][0] + 90 + this.randomInt(30);
                    } else {
                        this.grid[j][0] = this.grid[2][0] + 90 + this.randomInt(30);
                    }
                    // The index is always even (22, 24, ...), so checkHit will accept the
                    // respawned target again.
                    this.grid[j][1] = this.randomInt(3) * 2 + 22;
                }
            }
            // The bonus overlay lasts five ticks and then clears.
            if (this.bonusUnlocked) {
                ++this.bonusPoints;
                if (this.bonusPoints >= 5) {
                    this.bonusPoints = 0;
                    this.bonusUnlocked = false;
                }
            }
        }
    }

    private void checkHit() {
        int n = 0;
        for (int i = 0; i < 3; ++i) {
            // A target scores only while its image index is even. A hit bumps it to the next odd
            // index, so the same target cannot score again until updateMoles respawns it with a
            // fresh even index. The horizontal test allows 2 px of slack on each side; the
            // vertical test spans the image's own height above the strip top at 180 + bobOffset.
            if (this.grid[i][0] + this.gameImages[this.grid[i][1]].getWidth() + 2 > this.eventState && this.grid[i][0] - 2 <= this.eventState && 180 + this.bobOffset - this.gameImages[this.grid[i][1]].getHeight() < this.cursorRow && 180 + this.bobOffset > this.cursorRow && this.grid[i][1] % 2 == 0) {
                this.bonusUnlocked = true;
                this.animationStep = this.cursorRow;
                this.animationDelay = i;
                n = 1;
                final int[] array = this.grid[this.animationDelay];
                final int n2 = 1;
                ++array[n2];
                ++this.collected;
                // Reaching pageCount hits wins the round; state becomes 1 only outside demo mode.
                if (this.collected == this.pageCount) {
                    this.onSmashHit();
                    if (!this.demoMode) {
                        this.state = 1;
                    }
                    this.setScene(3, true);
                    this.bobOffset = 0;
                }
                ++this.cursorY;
                // The speed steps up after 21 and 41 hits. The new negative value also sets the
                // direction, and updateBob flips the sign at the edges.
                if (this.cursorY == 21) {
                    this.aimSpeed = -5;
                } else if (this.cursorY == 41) {
                    this.aimSpeed = -8;
                }
                break;
            }
        }
        // Only a shot that hits nothing costs one of frameCounter.
        if (n == 0) {
            --this.frameCounter;
        }
        // At zero the round ends; in demo mode this clears alive instead.
        if (this.frameCounter == 0) {
            if (!this.demoMode) {
                this.onSmashMiss();
                this.setScene(3, true);
            } else {
                this.alive = false;
                this.setScene(3, true);
            }
            this.bobOffset = 0;
        }
    }

    /**
     * Speed bands by hit count. From 51 on, bubbleX keeps whatever value it last had.
     */
    private void updateMoleSpeed() {
        if (this.cursorY < 11) {
            this.bubbleX = 5;
        } else if (this.cursorY < 21) {
            this.bubbleX = 5 + this.randomInt(6);
        } else if (this.cursorY < 31) {
            this.bubbleX = 10;
        } else if (this.cursorY < 41) {
            this.bubbleX = 10 + this.randomInt(5);
        } else if (this.cursorY < 51) {
            this.bubbleX = 15;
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
            this.directGraphics.drawImage(this.gameImages[39], 200 - k * 48, 293, 0, 90);
            this.directGraphics.drawImage(this.gameImages[39], 213, 260 - k * 48, 0, 180);
            this.directGraphics.drawImage(this.gameImages[39], k * 48, 21, 0, 270);
        }
        if (this.gameState == 2 || this.gameState == 3 || this.gameState == 4) {
            for (int l = 0; l < this.grid.length; ++l) {
                for (int n = 0; n < this.grid.length; ++n) {
                    if (this.gameState != 4) {
                        graphics.drawImage(this.gameImages[48], 72 + n * 16, 110 + l * 16, 0);
                    }
                    if (((this.grid[l][n] != 41 && this.gameState == 2) || this.gameState == 3) && this.grid[l][n] != 40) {
                        this.drawCell(this.grid[l][n], l, n, graphics);
                    } else if (this.hitCounter > 0 && (this.hitCounter % 3 == 1 || this.hitCounter % 3 == 2) && this.grid[l][n] != 40) {
                        this.drawCell(this.grid[l][n], l, n, graphics);
                    }
                }
            }
            if (this.hitCounter <= 0) {
                // bonusPoints counts down 3, 2, 1 here in paint, so the feedback lasts three
                // repaints. The score text rises 4 px per repaint (offsets 0, 4, 8).
                if (this.bonusPoints == 0) {
                    graphics.drawImage(this.gameImages[44], 72 + this.bubbleX * 16, 118 + this.cursorRow * 16, 0);
                    graphics.setColor(2909856);
                    graphics.drawRect(72 + this.bubbleX * 16, 110 + this.cursorRow * 16, 15, 15);
                } else {
                    graphics.drawImage(this.gameImages[46], 80 + this.bubbleX * 16, 110 + this.cursorRow * 16, 0x3);
                    this.drawCell(45, this.cursorRow, this.bubbleX, graphics);
                    if (this.actionState != 0) {
                        // Here actionState is the score change. 65280 is green and 16711680 is
                        // red, and "+" is shown only for a gain.
                        graphics.setColor((this.actionState > 0) ? 65280 : 16711680);
                        graphics.drawString(new StringBuffer().append((this.actionState > 0) ? "+" : "").append(this.actionState).toString(), 80 + this.bubbleX * 16, 110 + this.cursorRow * 16 - (3 - this.bonusPoints) * 4, 0x20 | 0x1);
                    }
                    --this.bonusPoints;
                }
            }
        }
        this.drawFrame(graphics);
        if (this.gameState == 2) {
            this.drawOutlinedText(new StringBuffer().append("0:").append(this.pageCount).toString(), 24, 13 - this.lineHeight / 2, graphics);
        }
        this.drawOutlinedText(new StringBuffer().append(this.collected).append("/").append(this.cursorY).toString(), 216, 13 - this.lineHeight / 2, graphics);
        if (this.gameState != 2) {
            this.drawPanel(0, 232, 88, graphics);
        }
        this.paintOverlay(graphics);
    }

    /**
     * The order is: the reveal (hitCounter) runs out first, then animationDelay, then one
     * pageCount unit goes per ten ticks. The win test comes before the time-out, so reaching the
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
                    --this.pageCount;
                    if (this.pageCount == 0 || this.collected >= this.cursorY) {
                        if (this.collected >= this.cursorY) {
                            this.onSmashHit();
                        } else if (!this.demoMode) {
                            this.onSmashMiss();
                        } else {
                            this.alive = false;
                        }
                        this.setScene(3, true);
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
            final int randomInt = this.randomInt(this.grid.length);
            final int randomInt2 = this.randomInt(this.grid[randomInt].length);
            if (this.grid[randomInt][randomInt2] != 41) {
                this.grid[randomInt][randomInt2] = 41;
                --n2;
            }
        }
    }

    /**
     * Input is ignored while the reveal or the feedback runs. Fire turns 41 into 42, raising
     * collected (and bonus in demo mode), and turns 40 into 43.
     */
    private void handleActionKey(int n) {
        if (this.hitCounter == 0 && this.bonusPoints == 0) {
            switch (n) {
                case -5:
                case 53: {
                    if (this.bonusPoints == 0 && this.hitCounter == 0 && this.animationDelay == 0) {
                        this.bonusPoints = 3;
                        switch (this.grid[this.cursorRow][this.bubbleX]) {
                            case 41: {
                                this.grid[this.cursorRow][this.bubbleX] = 42;
                                ++this.collected;
                                if (this.demoMode) {
                                    ++this.bonus;
                                    break;
                                }
                                break;
                            }
                            case 40: {
                                this.grid[this.cursorRow][this.bubbleX] = 43;
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case -3:
                case 52: {
                    if (this.bubbleX > 0) {
                        --this.bubbleX;
                        break;
                    }
                    break;
                }
                case -4:
                case 54: {
                    // Columns are also bounded by grid.length, which holds because the board is
                    // square.
                    if (this.bubbleX < this.grid.length - 1) {
                        ++this.bubbleX;
                        break;
                    }
                    break;
                }
                case -1:
                case 50: {
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                        break;
                    }
                    break;
                }
                case -2:
                case 56: {
                    if (this.cursorRow < this.grid.length - 1) {
                        ++this.cursorRow;
                        break;
                    }
                    break;
                }
            }
        }
        if (n == -6) {
            this.enterScene();
        }
    }

    /**
     * Layouts with pageCount below 4 shift one column right, and those below 7 shift one row down.
     */
    private void paintLevel(final Graphics graphics) {
        for (int i = 0; i < 19; ++i) {
            for (int j = 0; j < 15; ++j) {
                graphics.drawImage(this.gameImages[40], 8 + j * 16, 14 + i * 16, 0);
            }
        }
        for (int k = 0; k < 6; ++k) {
            graphics.drawImage(this.gameImages[39], 0, 20 + k * 48, 0);
            this.directGraphics.drawImage(this.gameImages[39], 200 - k * 48, 293, 0, 90);
            this.directGraphics.drawImage(this.gameImages[39], 213, 260 - k * 48, 0, 180);
            this.directGraphics.drawImage(this.gameImages[39], k * 48, 21, 0, 270);
        }
        if (this.gameState == 2 || this.gameState == 3 || this.gameState == 4) {
            final int n = (this.pageCount < 4) ? 1 : 0;
            final int n2 = (this.pageCount < 7) ? 1 : 0;
            for (int l = 0; l < this.grid.length; ++l) {
                for (int n3 = 0; n3 < this.grid[l].length; ++n3) {
                    graphics.drawImage(this.gameImages[48], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
                    if (this.grid[l][n3] != 40) {
                        graphics.drawImage(this.gameImages[this.grid[l][n3]], 62 + (n + n3) * 16, 100 + (n2 + l) * 16, 0);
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
                if (this.bonusPoints == 0) {
                    // The player is drawn rotated by actionState and nudged 4 px toward the way it
                    // faces.
                    this.directGraphics.drawImage(this.gameImages[44], 70 + directionOffset[0] + (this.bubbleX + n) * 16, 108 + directionOffset[1] + (this.cursorRow + n2) * 16, 0x1 | 0x2, this.actionState);
                    graphics.setColor(2909856);
                    // The offset times 4 is 16 px, one cell, so the rectangle frames the faced
                    // cell.
                    graphics.drawRect(62 + directionOffset[0] * 4 + (this.bubbleX + n) * 16, 100 + directionOffset[1] * 4 + (this.cursorRow + n2) * 16, 15, 15);
                } else {
                    int bubbleX = this.bubbleX;
                    int cursorRow = this.cursorRow;
                    switch (this.actionState) {
                        case 0: {
                            --cursorRow;
                            break;
                        }
                        case 180: {
                            ++cursorRow;
                            break;
                        }
                        case 270: {
                            ++bubbleX;
                            break;
                        }
                        case 90: {
                            --bubbleX;
                            break;
                        }
                    }
                    // The feedback image goes on the faced cell, not the player's own cell.
                    graphics.drawImage(this.gameImages[46], 70 + (bubbleX + n) * 16, 108 + (cursorRow + n2) * 16, 0x3);
                    this.directGraphics.drawImage(this.gameImages[45], 70 + directionOffset[0] + (this.bubbleX + n) * 16, 108 + 2 * directionOffset[1] + (this.cursorRow + n2) * 16, 0x1 | 0x2, this.actionState);
                    --this.bonusPoints;
                }
            }
        }
        this.drawFrame(graphics);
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
    private void handleMoveKey(final int bufferIndex) {
         // The key is stored before the guard, so even ignored keys update bufferIndex.
         this.bufferIndex = bufferIndex;
        if (this.hitCounter == 0 && this.bonusPoints == 0) {
            switch (bufferIndex) {
                case -3:
                case 52: {
                    if (this.actionState != 90) {
                        this.actionState = 90;
                        break;
                    }
                    if (this.bubbleX > 0 && this.cursorRow < this.grid.length && this.grid[this.cursorRow][this.bubbleX - 1] != 41) {
                        --this.bubbleX;
                        break;
                    }
                    if (this.bubbleX > 0 && this.cursorRow >= this.grid.length) {
                        --this.bubbleX;
                        break;
                    }
                    break;
                }
                case -4:
                case 54: {
                    if (this.actionState != 270) {
                        this.actionState = 270;
                        break;
                    }
                    if (this.bubbleX < this.grid[0].length - 1 && this.cursorRow < this.grid.length && this.grid[this.cursorRow][this.bubbleX + 1] != 41) {
                        ++this.bubbleX;
                        break;
                    }
                    if (this.bubbleX < this.grid[0].length - 1 && this.cursorRow >= this.grid.length) {
                        ++this.bubbleX;
                        break;
                    }
                    break;
                }
                case -1:
                case 50: {
                    if (this.actionState != 0) {
                        this.actionState = 0;
                        break;
                    }
                    if (this.cursorRow > 0 && this.grid[this.cursorRow - 1][this.bubbleX] != 41) {
                        --this.cursorRow;
                        break;
                    }
                    break;
                }
                case -2:
                case 56: {
                    if (this.actionState != 180) {
                        this.actionState = 180;
                        break;
                    }
                    if (this.cursorRow < this.grid.length && this.cursorRow != this.grid.length - 1 && this.grid[this.cursorRow + 1][this.bubbleX] != 41) {
                        ++this.cursorRow;
                        break;
                    }
                    if (this.cursorRow == this.grid.length - 1) {
                        ++this.cursorRow;
                        break;
                    }
                    break;
                }
                case -5:
                case 53: {
                    if (this.bonusPoints == 0) {
                        this.bonusPoints = 3;
                        int n = this.bubbleX;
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
                        if (n >= 0 && n < this.grid[0].length && n2 >= 0 && n2 < this.grid.length) {
                            switch (this.grid[n2][n]) {
                                case 41: {
                                    this.grid[n2][n] = 42;
                                    break;
                                }
                                case 40: {
                                    this.grid[n2][n] = 43;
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
        if (bufferIndex == -6) {
            this.enterScene();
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
                            this.onSmashHit();
                            if (!this.demoMode) {
                                this.state = 1;
                            }
                        } else if (!this.demoMode) {
                            this.onSmashMiss();
                        } else {
                            this.alive = false;
                        }
                        this.setScene(3, true);
                    }
                }
            } else {
                --this.hitCounter;
            }
        }
    }
}
