import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏的主画布类，负责游戏的整体流程控制、界面绘制和用户交互。
 * 继承自FullCanvas类，实现Runnable接口以支持多线程。
 */
public class BeachCanvas extends FullCanvas implements Runnable {
    DirectGraphics directGraphics;
    final int baseY;
    final int dialogWidth;
    final int menuX;
    final int dialogHeight;
    final int panelMargin;
    final int boxWidth;
    // 单个字符宽度
    final int charWidth;
    // 文本行高
    final int lineHeight;

    // =============== 全局变量定义 =================
    // 各种游戏状态和数据变量
    private int frameSkip;
    private int scene;
    private int animFrame;
    private int frameCounter2;
    private int cursorRow2;
    private int pageCount;
    private int backgroundPhase;
    private int scrollOffset;
    private int selectedItem;
    private int delayFrames;
    private int dayCounter;
    private int affection;
    private int comboCount;
    private int coins;
    private int chapter;
    private int cellType;
    private int state;
    private int eventoverflag;
    private int actionState;
    private int delay;
    private int eventState;
    private int bonusDelay;
    private int bonusFlag;
    private int counter;
    private int blinkFrame;
    private int firstRunFlag;
    // 布尔值状态变量
    private boolean autoAdvance;
    private boolean active;
    private boolean flashOn;
    private boolean confirmOpen;
    // 数据数组和对象
    private String[] lineTexts;
    private String[][] dialogLines;
    private String[] contactInfo;
    private String characterName;
    private String statusText;
    private int[] indexTable;
    private int[][] blocks;
    private byte[][] flags;
    private byte caseIndex;
    int prevCoins;
    private byte[] itemCounts;
    private byte[] inventory;
    private byte[] cardTypes;
    private byte[] cardFlags;
    private byte[] areaUnlocked;
    private boolean musicEnabled;
    // 图片
    private Image[] arrowImages;
    private Image[] frameImages3;
    private Image[] uiImages;
    private Image[] buttonImages;

    /**
     * 绘制阶段场景中的精灵动画。
     * 参数：图形对象
     */
    private void drawStageSprites(Graphics graphics) {
        drawButtons(0, -1, graphics);
        graphics.drawImage(frameImages3[12], 200, 268, 0);
        graphics.drawImage(frameImages3[12], 200, 308, 0);
        // Frames below 47 and from 49 on draw the sprite chosen by frameCounter2. Frames 47 and 48
        // use cursorRow2 instead. Either index must be 0..3 because it selects
        // frameImages3[17..20].
        if (animFrame < 47) {
            if (frameCounter2 != 3) {
                graphics.drawImage(frameImages3[17 + frameCounter2], 240, 276, 24);
            } else {
                graphics.drawImage(frameImages3[17 + frameCounter2], 240 - 30, 276, 24);
                // Value 3 shifts its image 30 pixels left and shows one 22-pixel-wide cell of
                // frameImages3[24] through this clip. The cell is chosen by musicEnabled: shifting
                // the strip left by 22 reveals the second cell.
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(frameImages3[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                // The clip must be reset to the full 240x320 screen or later drawing would be cut
                // to the 22x30 window.
                graphics.setClip(0, 0, 240, 320);
            }
        } else if (animFrame < 49) {
            if (cursorRow2 != 3) {
                graphics.drawImage(frameImages3[17 + cursorRow2], 240, 276, 24);
            } else {
                graphics.drawImage(frameImages3[17 + cursorRow2], 240 - 30, 276, 24);
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(frameImages3[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            // Anchor 40 is BOTTOM|RIGHT. Frame 47 puts the bottom edge at 362 and frame 48 at 320,
            // so the image slides up to rest on the screen bottom.
            graphics.drawImage(frameImages3[14], 240, 320 + (48 - animFrame) * 42, 40);
        } else {
            if (frameCounter2 != 3) {
                graphics.drawImage(frameImages3[17 + frameCounter2], 240, 276, 24);
            } else {
                graphics.drawImage(frameImages3[17 + frameCounter2], 240 - 30, 276, 24);
                graphics.setClip(240 - 30, 276, 22, 30);
                graphics.drawImage(frameImages3[24], (240 - 30) - ((musicEnabled ? 0 : 1) * 22), 276, 0);
                graphics.setClip(0, 0, 240, 320);
            }
            // From frame 49 the image slides down by 37 pixels per frame: bottom at 320, then 357,
            // and so on.
            graphics.drawImage(frameImages3[15], 240, 320 + (animFrame - 49) * 37, 40);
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
        directGraphics.drawImage(uiImages[0], x - 3, y + 15 - 2, 0, 16384);//左下角
        directGraphics.drawImage(uiImages[0], x + 40 - 3, y - 2, 0, 8192);//右上角
        directGraphics.drawImage(uiImages[0], x + 40 - 3, y + 15 - 2, 0, 180);//右下角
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
        directGraphics.drawImage(uiImages[2], 20, yOffset, 0, 90);
        // 右侧边框
        directGraphics.drawImage(uiImages[2], 220, yOffset, 24, 270);
    }

    /**
     * 绘制阶段图标。
     * 参数：图形对象
     */
    private void drawStageIcon(Graphics graphics) {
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
                    graphics.drawImage(frameImages3[0], points[i][0] + baseX, points[i][1] + baseY, 0);
                }
                break;
            case 2:
            case 3:
                int imageIndex = animFrame % 5 - 1;
                // Anchor 6 is VCENTER|LEFT and the mirrored copy uses 10, VCENTER|RIGHT. The two
                // halves therefore meet at baseX + 30, the centre of the 60-pixel circle drawn in
                // phase 0.
                graphics.drawImage(frameImages3[imageIndex], baseX + 30, baseY + 30, 6);
                directGraphics.drawImage(frameImages3[imageIndex], baseX + 30, baseY + 30, 10, 8192);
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
            graphics.drawImage(frameImages3[i < 3 ? 3 : 4], positions[i][0] + offset, positions[i][1] + offset / 2, 0);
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
        graphics.drawImage(frameImages3[7], positions[animFrame - 28][0], positions[animFrame - 28][1], 0);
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
        g.drawImage(frameImages3[13], 0, 0, 0);
        drawBackdrop(g);
        // 绘制页面框架
        for (int i = 0; i < 240 / 15; i++) {
            g.drawImage(frameImages3[25], i * 16, 8, 0);
        }
        g.drawImage(frameImages3[27], 240 / 2, 5, 17);
        g.setColor(0x620160);
        // 绘制文本
        for (int i = 0; i < dialogLines[frameCounter2].length; i++) {
            // A page from wrapTextPages can be only partly filled, so its trailing null lines are
            // skipped.
            if (dialogLines[frameCounter2][i] != null) {
                g.drawString(dialogLines[frameCounter2][i], 240 / 2, 50 + i * lineHeight, 17);
            }
        }
        // 绘制导航箭头
        g.drawImage(arrowImages[0], 240 / 2, 315, 33);
        // The same arrow image rotated 180 degrees serves as the opposite arrow. Anchor 33 is
        // BOTTOM|HCENTER.
        directGraphics.drawImage(arrowImages[0], 240 / 2, 294, 33, 180);
        drawOutlinedText((frameCounter2 + 1) + "/" + pageCount, 240 / 2, 309 - lineHeight, g);
        drawButtons(-1, 1, g);
    }

    /**
     * 绘制文本视图。
     * 参数：图形对象
     */
    private void drawTextView(Graphics g) {
        g.drawImage(frameImages3[13], 0, 0, 0);
        drawBackdrop(g);
        // 绘制页面框架
        for (int i = 0; i < 240 / 15; i++) {
            g.drawImage(frameImages3[25], i * 16, 8, 0);
        }
        g.drawImage(frameImages3[27], 240 / 2, 5, 17);
        g.setColor(0x620160);
        // 绘制文本
        for (int i = 0; i < contactInfo.length; i++) {
            // No null check is made, so every contactInfo entry must be a non-null string.
            g.drawString(contactInfo[i], 240 / 2, 50 + i * lineHeight, 17);
        }
        // 绘制导航箭头
        g.drawImage(arrowImages[0], 240 / 2, 315, 33);
        directGraphics.drawImage(arrowImages[0], 240 / 2, 294, 33, 180);
        drawOutlinedText((frameCounter2 + 1) + "/" + pageCount, 240 / 2, 309 - lineHeight, g);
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
        for (int i = 0; i < profiles[frameCounter2].length; i++) {
            if (profiles[frameCounter2][i].length() % (maxCharsPerLine + 1) == 0) {
                totalLines += profiles[frameCounter2][i].length() / (maxCharsPerLine + 1) == 0 ? 1 : profiles[frameCounter2][i].length() / (maxCharsPerLine + 1);
            } else {
                totalLines += profiles[frameCounter2][i].length() / (maxCharsPerLine + 1) + 1;
            }
        }
        lines = new String[totalLines];
        int k = 0;
        // 分割资料文本
        for (int i = 0; i < profiles[frameCounter2].length; i++) {
            // This test uses "<" while the count above treats a line of exactly maxCharsPerLine
            // characters as one line. Such a line goes to the splitting loop and still yields
            // exactly one chunk, so lines[] is filled exactly.
            if (profiles[frameCounter2][i].length() < maxCharsPerLine) {
                lines[k] = profiles[frameCounter2][i];
                k++;
            } else {
                for (int j = 0; j < profiles[frameCounter2][i].length(); j++) {
                    lines[k] = profiles[frameCounter2][i].substring(j, j + maxCharsPerLine + 1 > profiles[frameCounter2][i].length() ? profiles[frameCounter2][i].length() : j + maxCharsPerLine + 1);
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
            if (i == frameCounter2 && scrollOffset < 2) {
                if (frameCounter2 == 0) {
                    g.drawImage(buttonImages[blocks[i][2]], blocks[i][0], 200, 33);
                    g.drawImage(buttonImages[blocks[i][1]], blocks[i][0], 200, 33);
                    g.drawImage(buttonImages[3], blocks[i][0] - 10, 200, 33);
                } else if (frameCounter2 == 1) {
                    g.drawImage(buttonImages[blocks[i][2]], blocks[i][0] - 2, 200, 33);
                    g.drawImage(buttonImages[blocks[i][1]], blocks[i][0], 200, 33);
                } else if (frameCounter2 == 2) {
                    g.drawImage(buttonImages[blocks[i][2]], blocks[i][0], 200, 33);
                    g.drawImage(buttonImages[blocks[i][1]], blocks[i][0], 200, 33);
                    g.drawImage(buttonImages[4], blocks[i][0] + 11, 196, 33);
                }
                if (scrollOffset == 0) {
                    g.drawImage(buttonImages[blocks[i][1] + 5], blocks[frameCounter2][3], 30, 0);
                }
            } else {
                // Unfocused blocks are culled unless x lies in -22..262, slightly beyond the
                // 240-pixel screen on both sides.
                if (blocks[i][0] >= -12 - 10 && blocks[i][0] <= 240 + 22) {
                    g.drawImage(buttonImages[blocks[i][2] + 1], blocks[i][0], 200, 33);
                }
            }
        }
        // 绘制资料内容
        drawPanel(0, 200, 200 * 3 / 5, g);
        drawScrollingLines(lines, 210, 312, g);
        if (autoAdvance) {
            String[] options = {"继续游戏", "重新开始"};
            drawMenuItems(options, 240 - 200, g);
        } else {
            // blinkFrame cycles 0..5 and the overlay shows on frames 3..5, i.e. half of each
            // cycle.
            blinkFrame = (blinkFrame + 1) % 6;
            int coinOffset = blinkFrame < 3 ? 0 : 1;
            g.drawImage(uiImages[5], 20, 120, 0);
            directGraphics.drawImage(uiImages[5], 205, 120, 0, 8192);
            if (coinOffset == 1) {
                g.drawImage(uiImages[6], 20, 120, 0);
                directGraphics.drawImage(uiImages[6], 207, 120, 0, 8192);
            }
        }
    }

    /**
     * 绘制面板。
     * 参数：X坐标、Y坐标、高度和图形对象
     */
    private void drawPanel(int x, int y, int height, Graphics g) {
        g.drawImage(uiImages[3], x + 0, y, 0);
        directGraphics.drawImage(uiImages[3], x + 240 - 6, y, 0, 8192);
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
        g.setClip(0, 0, 240, 320);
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
        g.setClip(0, 0, 240, 320);
        animFrame = animFrame > lines.length * lineHeight + 100 ? 0 : animFrame + 3;
    }

    /**
     * 步进滚动文本。
     * 参数：当前偏移量和步进文本
     * 返回：更新后的偏移量
     */
    private int stepScroll(int scrollPos, String name) {
        // The position moves 5 pixels left per call. It resets to 0 once the string, measured with
        // the small system font, has fully left the screen past its 240-pixel starting offset.
        return (scrollPos < -(Font.getFont(0, 0, 8).stringWidth(name) + 240)) ? 0 : scrollPos - 5;
    }

    // 初始化一些状态信息
    private void initState() {
        // frameCounter2 must be 0..2. It maps to chapters 1, 0 and 2 respectively.
        chapter = (new int[]{1, 0, 2})[frameCounter2];
        releaseGirlImages(chapter);
        cellType = 1;
        comboCount = 0;
        affection = 0;
        dayCounter = 0;
        coins = 500;
        state = 0;
        counter = 0;
        confirmOpen = true;
        firstRunFlag = 0;
        initArrays();
        if (chapter == 1) characterName = "？？";
        areaUnlocked = new byte[6];
        areaUnlocked[0] = 1;
        areaUnlocked[1] = 1;
        for (int i = 2; i < 6; i++) {
            if (areaUnlocked[i] == 0 && !isUnlocked(i)) {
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

    private void processInput(int buttonId, int action) {
        // Both are cleared first, so a null lineTexts after the handlers means none of them loaded
        // text. The fallback below then picks a stage or scene.
        lineTexts = null;
        indexTable = null;
        if (state == 0) {
            if (buttonId == 0) {
                runEventStep();
            } else if (buttonId == 8) {
                showFinale();
            } else {
                switch (action) {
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

    private void setupLevelMenu(int chosenLevel) {
        int[] unlockConditions;
        if (chapter == 0) {
            if (chosenLevel == 0) {
                flashOn = false;
                addAffection(20);
                unlockConditions = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 0, 2, 0, 0};
                // The condition array is passed together with the loaded lines. Chapter 0 and the
                // others each pick one of two texts and an affection change by chosenLevel.
                setLines(readLines(readLevelInfo(57)), unlockConditions);
            } else {
                flashOn = true;
                addAffection(50);
                unlockConditions = new int[]{0, 0, 0, -1, -1, -1, -1, -1, 4, 4, 1};
                setLines(readLines(readLevelInfo(58)), unlockConditions);
            }
        } else {
            if (chosenLevel == 0) {
                flashOn = false;
                addAffection(50);
                unlockConditions = new int[]{0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, 4, 4, 4, 4, 4, 3, 3, 2, 2, 2, 2, -1, 0, 0, 0, 0};
                setLines(readLines(readLevelInfo(192)), unlockConditions);
            } else {
                flashOn = true;
                subtractAffection(30);
                unlockConditions = new int[]{0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, 0, 0, 4, 4, 4, 0, 4, 0, -1, -1, -1, -1, 12, 12, 13, 13, 11, 11, 13, 13, 11, 13, 11, 11};
                setLines(readLines(readLevelInfo(193)), unlockConditions);
            }
        }
    }

    private void runEventStep() {
        int[] levelIndices = {1, 63, 131};
        int[][] unlockConditions = {{-1, 2, 0, 0}, {-1, -1, 3, 4, -1}, {-1, -1, 0, 3, 3}};
        // chapter must be 0..2, and it indexes both tables. Each chapter's condition array is
        // passed together with its lines.
        setLines(readLines(readLevelInfo(levelIndices[chapter])), unlockConditions[chapter]);
        dayCounter++;
    }


}
