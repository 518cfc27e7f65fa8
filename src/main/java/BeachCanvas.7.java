import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas holding the game state. The shown drawing code lays everything out for
 * a 240-pixel-wide screen, with the play area starting at y = 21.
 */
public class BeachCanvas extends FullCanvas implements Runnable {
       DirectGraphics directGraphics;
       final int screenWidth;
       final int screenHeight;
       final int halfWidth;
       final int halfHeight;
       final int charWidth;
       final int lineSpacing;
       final int textWidth;
       final int lineHeight;
       private int menuIndex;
       private int animFrame;
       private int frameCounter2;
       private int lastFrame;
       private int sceneId;
       private int pageCount;
       private int scrollOffset;
       private int selectedItem;
       private int itemCount;
       private int previousScene;
       private int branchIndex;
       private int dayCounter;
       private int affection;
       private int affectionAtLastChoice;
       private int comboCount;
       private int coins;
       private int chapter;
       private int cellType;
       private int state;
       private int bonusPoints;
       private int eventIndex;
       private int cursorRow;
       private int textPage;
       private int dialogIndex;
       private int idleTicks;
       private int giftCount;
       private int bonusFlag;
       private int failReason;
       private int dragOffset;
       private int daySteps;
       private boolean hasBackground;
       private boolean confirmPending;
       private String feedbackText;
       private String characterName;
       private String statusText;
       private int rotation;
       private int[][] grid;
       private byte[][] flags;
       private byte[][] branches;
       private byte[] itemCounts;
       private byte[] inventory;
       private byte[] cardTypes;
       private byte[] cardFlags;
       private Image[] arrowImages;
       private Image[] spriteImages;
       private Image[] uiImages;
       private Image[] backImages;
       private Image[] frameImages2;
       private Image background;
       private Image backgroundImage;

            private void purchaseItem()
     {
         int[] itemPrices = {50, 50, 50, 100, 150, 200, 200, 250, 300, 500, 800, 800, 800, 800};
         // The price is looked up by the item id stored in the list row, not by the row itself.
         // This table must match the prices table in paintShop entry for entry, 14 ids in all.
         if(coins >= itemPrices[branches[selectedItem][0]])
         {
             // A positive idleTicks makes paintShop show the success banner, and a negative one a
             // failure message. In both cases paintShop winds the value back to zero.
             idleTicks = 20;
             spendMoney(itemPrices[branches[selectedItem][0]]);
             itemCounts[branches[selectedItem][0]]++;
         } else
         {
             idleTicks = -10;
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
         // still shows the raw -25.
         int change = affection - affectionAtLastChoice;
         feedbackText = new StringBuffer().append("好感度").append(ai[chapter][i] >= 0 ? "增加":"减少").append(ai[chapter][i]).toString();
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
             pageCount = 6;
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
                if (idleTicks > 0) {
                    g.setColor(6422880);
                    g.drawString(new StringBuffer().append("成功购入：").append(details[this.branches[this.selectedItem][0]]).toString(), 120, 265 - this.lineHeight / 2, 17);
                } else if (idleTicks < 0) {
                    g.setColor(6422880);
                    if (this.failReason == 0) {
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
                    int index = i + (this.selectedItem < 4 ? 0 : this.selectedItem - 3);
                    int row = this.cursorRow + i;
                    g.drawImage(this.backImages[this.branches[row][0]], 55, 40 + 50 * i, 3);
                    // cellType 2 is the buying list and shows prices. Any other list shows how
                    // many of the item are held.
                    if (this.cellType == 2) {
                        drawOutlinedText(new StringBuffer().append("").append(prices[this.branches[row][0]]).toString(), 175, 23 + 50 * i, g);
                    } else {
                        drawOutlinedText(new StringBuffer().append("x").append(this.branches[row][1]).toString(), 175, 23 + 50 * i, g);
                    }
                }

                if (this.confirmPending) {
                    if (this.cellType == 2) {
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
                if (this.cursorRow != 10) {
                    g.drawImage(this.arrowImages[0], 120, 235 - (this.animFrame % 2 == 0 ? 0 : 5), 0);
                }
                if (this.cursorRow != 0) {
                    // The up arrow reuses the down-arrow image, drawn through DirectGraphics with
                    // vertical flip (0x4000) and bottom-centre anchoring. Both arrows bob 5 pixels
                    // on odd animFrame values.
                    this.directGraphics.drawImage(this.arrowImages[0], 120, 20 - (this.animFrame % 2 == 0 ? 0 : 5), 33, 16384);
                }
            }
            // Counts the purchase banner back toward zero once per paint. The +20 from a purchase
            // shows success for 20 frames, and the -10 shows a failure message for 10 frames.
            if (this.idleTicks != 0) {
                this.idleTicks = this.idleTicks > 0 ? this.idleTicks - 1 : this.idleTicks + 1;
            }
            g.drawImage(this.uiImages[1], 60, 305, 3);
            drawNumber(50, 304, coins, g);
            g.drawImage(this.backImages[14], 180, 308, 3);
            drawNumber(195, 304, affection, g);
        }

        private void paintTransition(Graphics g) {
            this.frameCounter2++;
            // The frame timeline is: frames 1 to 14 fade in, 15 to 24 show solid black, 25 to 38
            // fade back out, and from 39 the transition is finished. Day-end work happens at 23
            // and 24, while the screen is fully covered.
            if ((this.frameCounter2 > 14) && (this.frameCounter2 < 25)) {
                switch (this.frameCounter2) {
                    case 23:
                        if (this.cellType == 0) {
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
                            this.daySteps = 0;
                            unlockNextItem();
                        }
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 21, 240, 240);
            } else if (this.frameCounter2 < 39) {
                if (this.hasBackground) {
                    // The number of frame images chooses how the backdrop is drawn, with 4, 6 and
                    // 2 each using their own layout.
                    if (this.frameImages2.length == 4) {
                        g.drawImage(this.backgroundImage, 0, 0, 0);
                        drawBackdrop(g);
                    } else if (this.frameImages2.length == 6) {
                        g.setColor(4904159);
                        g.fillRect(0, 20, 240, 215);
                        g.drawImage(this.backgroundImage, 18, 23, 20);
                        drawHeartSprite(g);
                    } else if (this.frameImages2.length == 2) {
                        g.drawImage(this.backgroundImage, 0, 21, 20);
                        drawAnimation(g);
                    }
                } else {
                    g.drawImage(this.backgroundImage, 0, 21, 0);
                }
                if (this.frameCounter2 > 0) {
                    // fade overlay: the alpha byte of the ARGB colour rises, then falls
                    if (this.frameCounter2 < 15) {
                        // 285212672 is 0x11000000, one step of 0x11 in the alpha byte. Going past
                        // 15 steps without the matching fade-out would carry into the sign bit and
                        // wrap.
                        this.rotation += 285212672;
                    } else if (this.frameCounter2 > 25) {
                        this.rotation -= 285212672;
                    }
                    int[] dx = {0, 240, 240, 0};
                    int[] dy = {21, 21, 240, 240};
                    // The overlay is a black polygon over the play area whose colour carries the
                    // alpha in its top byte. Starting from the 0 left by the reset below, 14
                    // fade-in frames add 0x11 each, reaching 0xEE. Frame 25 holds it, and frames
                    // 26 to 38 take 13 steps off, leaving 0x11.
                    this.directGraphics.fillPolygon(dx, 0, dy, 0, 4, this.rotation);
                }
            } else {
                // Clears the overlay alpha so the next transition fades in from fully transparent.
                this.rotation = 0;
                this.lastFrame = 0;
                processInput(this.dayCounter, 1);
                setScene(11, 0);
                enterMap(1);
            }
            // The plain top bar image covers the first half of the transition, and the full header
            // comes back from frame 25.
            if (this.frameCounter2 < 25) {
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
                this.dragOffset = getTextColor(-1);
                return true;
            }

            // On day 7 only an affection above 1000 loads the ending level, which is 6 in chapters
            // 0 and 1 and 7 in chapter 2. Otherwise the method falls through and returns false.
            if (this.dayCounter == 7) {
                this.bonusPoints = 0;
                switch (this.chapter) {
                    case 0:
                        if (this.affection > 1000) {
                            loadLevel(this.chapter, 6);
                            return true;
                        }
                        break;
                    case 1:
                        if (this.affection > 1000) {
                            loadLevel(this.chapter, 6);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.affection > 1000) {
                            loadLevel(this.chapter, 7);
                            return true;
                        }
                        break;
                }
            } else if (((this.chapter == 1) && (this.affection > 499 - 50)) || ((this.chapter == 2) && (this.affection > 499))) {
                if (this.cardFlags[0] == 0) {
                    this.state = 4;
                    this.cardFlags[0] += 1;
                    if (this.chapter == 1) {
                        loadLevel(this.chapter, 5);
                    } else {
                        loadLevel(this.chapter, 6);
                    }
                    return true;
                }
            }

            return false;
        }

        private boolean updateScene() {
            // Returns true when an event or level was started for the current chapter and cell.
            boolean flag = false;
            switch (this.chapter) {
                case 0:
                    flag = checkChapter0Events();
                    break;
                case 1:
                    if (this.state == 5) {
                        String[] lines = readLines(readLevelInfo(130));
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
            switch (this.cellType) {
                case 2:
                    // A flags entry of -1 marks an unseen intro. Raising it to 0 keeps the intro
                    // from playing on the next visit.
                    if (this.flags[0][0] == -1) {
                        setLinesWithDelay(readLines(readLevelInfo(43)), -1);
                        this.state = 7;
                        this.flags[0][0] += 1;
                        return true;
                    }
                    // cardFlags and cardTypes are indexed by cellType - 1, so cell types 2 to 6
                    // use slots 1 to 5. 300 * 4 / 3 is a threshold of 400.
                    if (this.cardFlags[this.cellType - 1] == 0) {
                        if (this.affection >= 300 * 4 / 3) {
                            int[] scriptIds = {1, -1, -1, -1, -1};
                            setLines(readLines(readLevelInfo(62)), scriptIds);
                            this.cardFlags[this.cellType - 1] += 1;
                            this.affectionAtLastChoice = this.affection;
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (this.cardFlags[this.cellType - 1] == 0) {
                        if (this.affection >= 700) {
                            if ((this.dayCounter == 5)) {
                                loadLevel(this.chapter, 3);
                                return true;
                            }
                        }
                    }
                    // Checked after the day-5 event, so on day 6 this one still runs whatever the
                    // first did. It sets the flag to 1 before loading level 2.
                    if (this.cardFlags[this.cellType - 1] != 2) {
                        if ((this.affection >= 800) && (this.dayCounter == 6)) {
                            this.cardFlags[this.cellType - 1] = 1;
                            loadLevel(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        int[] scriptIds = {0, 0};
                        this.state = 7;
                        setLines(readLines(readLevelInfo(3)), scriptIds);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(39)), 2);
                        return true;
                    }
                    if (this.cardFlags[this.cellType - 1] == 0) {
                        if (this.affection >= 500) {
                            if (this.dayCounter == 3) {
                                loadLevel(this.chapter, 5);
                                return true;
                            }
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(21)), -1);
                        return true;
                    }
                    // Day-gated events: day 1 needs 100 affection and an untouched flag, and day 2
                    // needs 300. The day-2 event sets the flag to 1 but stays allowed until the
                    // flag reaches 2.
                    if ((this.affection >= 100) && (this.dayCounter == 1) && (this.cardFlags[this.cellType - 1] == 0)) {
                        loadLevel(this.chapter, 1);
                        return true;
                    }
                    if ((this.affection >= 300) && (this.dayCounter == 2) && (this.cardFlags[this.cellType - 1] != 2)) {
                        this.cardFlags[this.cellType - 1] = 1;
                        loadLevel(this.chapter, 4);
                        return true;
                    }
                    break;
            }
            return false;
        }

        private boolean checkChapter1Events() {
            switch (this.cellType) {
                case 2:
                    if (this.flags[0][0] == -1) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(110)), -1);
                        this.flags[0][0] += 1;
                        return true;
                    }
                    if (this.cardFlags[this.cellType - 1] == 0) {
                        if (this.affection >= 300 * 4 / 3) {
                            int[] scriptIds = {1, 1, 1, -1, -1, -1, -1};
                            setLines(readLines(readLevelInfo(114)), scriptIds);
                            this.cardFlags[this.cellType - 1] += 1;
                            return true;
                        }
                    }
                    break;
                case 3:
                    // Below 100 affection this dialogue plays on every visit, because it changes
                    // no flag and comes before the intro check.
                    if (this.affection < 100) {
                        setLinesWithDelay(readLines(readLevelInfo(89)), -1);
                        return true;
                    }
                    if (this.flags[1][0] == -1) {
                        String[] dialog = readLines(readLevelInfo(90));
                        dialog[2] = new StringBuffer().append(this.characterName).append(dialog[2]).toString();
                        int[] scriptIds = {1, 4, 4};
                        setLines(dialog, scriptIds);
                        this.state = 7;
                        return true;
                    }
                    if (!hasSunscreen()) {
                        if (this.affection > 349) {
                            int[] scriptIds = {-1, 3};
                            setLines(readLines(readLevelInfo(97)), scriptIds);
                            this.state = 7;
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        int[] scriptIds = {4, -1};
                        this.state = 7;
                        setLines(readLines(readLevelInfo(67)), scriptIds);
                        return true;
                    }
                    if (this.flags[4][0] == -1) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(72)), -1);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        int[] scriptIds = {4, -1};
                        this.state = 7;
                        setLines(readLines(readLevelInfo(101)), scriptIds);
                        return true;
                    }
                    if (this.affection >= 400) {
                        if (this.cardFlags[this.cellType - 1] == 0) {
                            if (this.dayCounter == 3) {
                                loadLevel(this.chapter, 1);
                                return true;
                            }
                        }
                    }

                    // 400 * 3 / 2 is 600. The three checks are tried in order, so on day 3, 4 or 6
                    // the first one whose affection and flag conditions hold wins.
                    if ((this.affection >= 400 * 3 / 2) && (this.cardFlags[this.cellType - 1] != 2)) {
                        if (this.dayCounter == 4) {
                            this.cardFlags[this.cellType - 1] = 1;
                            loadLevel(this.chapter, 3);
                            return true;
                        }
                    }

                    if ((this.affection >= 800) && (this.cardFlags[this.cellType - 1] != 3)) {
                        if (this.dayCounter == 6) {
                            this.cardFlags[this.cellType - 1] = 2;
                            loadLevel(this.chapter, 4);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        this.state = 7;
                        String[] dialog = readLines(readLevelInfo(83));
                        dialog[3] = new StringBuffer().append(this.characterName).append(dialog[3]).toString();
                        int[] scriptIds = {-1, -1, -1, 2};
                        setLines(dialog, scriptIds);
                        return true;
                    }
                    // 199 - 50 makes this fire from 150 affection. Moving the flag to 1 is what
                    // later allows the day-2 event below, which needs 200.
                    if ((this.affection > 199 - 50) && (this.cardFlags[this.cellType - 1] == 0)) {
                        int[] scriptIds = {-1, 14, 13, 13};
                        setLines(readLines(readLevelInfo(88)), scriptIds);
                        this.cardFlags[this.cellType - 1] += 1;
                        this.backgroundImage = loadImage("title13");
                        return true;
                    }
                    if ((this.affection >= 200) && (this.cardFlags[this.cellType - 1] == 1)) {
                        if (this.dayCounter == 2) {
                            loadLevel(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        private boolean checkChapter2Events() {
            switch (this.cellType) {
                case 2:
                    if (this.flags[0][0] == -1) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(172)), -1);
                        this.flags[0][0] += 1;
                        return true;
                    }
                    if ((this.affection >= 300 * 4 / 3) && (this.cardFlags[this.cellType - 1] == 0)) {
                        int[] scriptIds = {1, -1, -1, -1, -1};
                        setLines(readLines(readLevelInfo(179)), scriptIds);
                        this.cardFlags[this.cellType - 1] += 1;
                        return true;
                    }
                    break;
                case 3:
                    // 300 * 3 / 2 is 450 on day 4. The day-5 event needs 650 and is skipped once
                    // this cell's flag equals 1.
                    if ((this.affection >= 300 * 3 / 2) && (this.cardFlags[this.cellType - 1] == 0)) {
                        if (this.dayCounter == 4) {
                            loadLevel(this.chapter, 1);
                            return true;
                        }
                    }

                    if ((this.affection >= 650) && (this.cardFlags[this.cellType - 1] != 1)) {
                        if (this.dayCounter == 5) {
                            loadLevel(this.chapter, 4);
                            return true;
                        }
                    }
                    break;
                case 4:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        int[] scriptIds = {0, 2};
                        this.state = 7;
                        setLines(readLines(readLevelInfo(136)), scriptIds);
                        return true;
                    }
                    if (this.flags[4][0] == -1) {
                        this.state = 7;
                        setLinesWithDelay(readLines(readLevelInfo(141)), -1);
                        return true;
                    }
                    break;
                case 5:
                    if (this.cardTypes[this.cellType - 1] == 0) {
                        setLinesWithDelay(readLines(readLevelInfo(168)), -1);
                        this.state = 7;
                        return true;
                    }
                    if ((this.affection >= 100) && (this.cardFlags[this.cellType - 1] == 0)) {
                        if (this.dayCounter == 2) {
                            loadLevel(this.chapter, 3);
                            return true;
                        }
                    }

                    if ((this.affection >= 800) && (this.cardFlags[this.cellType - 1] != 2)) {
                        if (this.dayCounter == 6) {
                            this.cardFlags[this.cellType - 1] = 1;
                            loadLevel(this.chapter, 5);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.flags[7][0] == -1) {
                        int[] scriptIds = {0, 1};
                        this.state = 7;
                        setLines(readLines(readLevelInfo(152)), scriptIds);
                        return true;
                    }
                    if ((this.affection >= 300) && (this.cardFlags[this.cellType - 1] == 0)) {
                        if (this.dayCounter == 3) {
                            loadLevel(this.chapter, 2);
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        private String getChoiceText() {
            if (this.state == 0) {
                switch (this.cellType) {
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
                            if (this.giftCount == 3) {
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
                            if (this.giftCount == 3) {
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
    }
