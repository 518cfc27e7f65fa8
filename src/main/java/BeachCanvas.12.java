import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class BeachCanvas extends FullCanvas implements Runnable{
	final int baseY;
	final int colOffset;
	final int areaHeight;
	final int buttonHeight;
	final int areaWidth;
	final int charWidth;
	final int lineHeight;
	private int level;
	private int scene;
	private int animFrame;
	private int frameCounter2;
	private int cursorRow2;
	private int pageCount;
	private int busyTimer;
	private int scrollOffset;
	private int selectedItem;
	private int chapter;
	private int state;
	private int actionState;
	private int bonusDelay;
	private int giftCount;
	private int bonusFlag;
	private int frameTick;
	private int blinkPhase;
	private int counter;
	private int dayTimer;
	private int charIndex;
	private boolean hasBackground;
	private boolean confirmOpen;
	private boolean minigameFlag;
	private String[] lineTexts;
	private String[][] dialogLines;
	private String[][] altMenuTable;
	private String statusText;
	private int[][] cellMarks;
	private byte[][] flags2;
	private byte[] areaUnlocked;
	private boolean musicEnabled;
	private Image[] frameImages;
	private Image[] frameImages3;
	private Image[] uiImages;
	private Image[] buttonImages;
	private Image[] backImages;
	private Image[] frameImages2;
	private Image[] countdownNumbers;
	private Image backgroundImage;
	private Image overlayImage;
	static final int KEY_RIGHT = -4;
	DirectGraphics directGraphics;
	Player player;
	SaveStore saveStore;
	private void playMusic(int i, int j)
    {
        // Any current player is released first so only one Player is open at a time.
        stopMusic();
        try
        {
            if(musicEnabled)
            {
                playMusic(i);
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
        // The guard keeps a second hide from overwriting the scene saved in level with 17.
        if(scene != 17)
        {
            level = scene;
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
        g.drawImage(frameImages3[13], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawBackdrop(g);
        for(int i = 0; i < 16; i++)
            g.drawImage(frameImages3[25], i * 16, 8, Graphics.TOP | Graphics.LEFT);

        if(animFrame < 5)
        {
            g.drawImage(frameImages3[26], animFrame * 30, 5, Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            int i = 0xffffff;
            g.drawImage(frameImages3[27], 150, 5, Graphics.TOP | Graphics.RIGHT);
            for(int j = 0; j < menuTitles[frameCounter2].length; j++)
            {
                // A mark of 1 in flags2 picks the stronger pink for that entry.
                if(flags2[frameCounter2][j] == 1)
                    i = 0xfe87d0;
                else
                    i = 0xf2afd8;
                // The selected entry gets a white outline from four copies offset by 1 px, then
                // the coloured text on top. Rows are 30 px apart.
                if(j == selectedItem)
                {
                    g.setColor(0xffffff);
                    g.drawString(menuTitles[frameCounter2][j], 69, 55 + j * 30, 17);
                    g.drawString(menuTitles[frameCounter2][j], 71, 55 + j * 30, 17);
                    g.drawString(menuTitles[frameCounter2][j], 70, 56 + j * 30, 17);
                    g.drawString(menuTitles[frameCounter2][j], 70, 54 + j * 30, 17);
                    g.setColor(i);
                    g.fillArc(20, 60 + j * 30, 6, 6, 0, 360);
                    g.drawString(menuTitles[frameCounter2][j], 70, 55 + j * 30, 17);
                } else
                {
                    g.setColor(i);
                    g.drawString(menuTitles[frameCounter2][j], 70, 55 + j * 30, 17);
                }
            }

        }

        g.drawImage(buttonImages[frameCounter2], 160, 320, Graphics.BOTTOM | Graphics.HCENTER);
        switch(frameCounter2)
        {
        default:
            break;

        case 1:
            g.drawImage(buttonImages[3], 151, 320, Graphics.BOTTOM | Graphics.HCENTER);
            break;

        case 2:
            g.drawImage(buttonImages[4], 172, 317, Graphics.BOTTOM | Graphics.HCENTER);
            break;
        }
        drawButtons(0, 1, g);
    }

    private void drawBackdrop(Graphics g)
    {
        // frameTick runs 0 to 8, so frameTick / 3 + 1 picks images 1 to 3 and frameImages2 needs
        // at least four entries. The counter is shared with the other animation methods.
        frameTick = frameTick <= 7 ? frameTick + 1 : 0;
        g.drawImage(frameImages2[frameTick / 3 + 1], 0, 157, Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameImages2[0], 240, 77, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawHeartSprite(Graphics g)
    {
        // The positions are built on first use; resetAssets drops them so they are rebuilt later.
        if(cellMarks == null)
            cellMarks = (new int[][] {
                new int[] {
                    147, 29
                }, new int[] {
                    176, 20
                }, new int[] {
                    149, 25
                }
            });
        frameTick = frameTick <= 7 ? frameTick + 1 : 0;
        g.drawImage(frameImages2[frameTick / 3], 0, 21, Graphics.TOP | Graphics.LEFT);
        if(state != 5 && areaUnlocked[4] == 1)
        {
            // blinkPhase moves on once per frameTick cycle and wraps 0 to 3.
            blinkPhase = frameTick != 7 ? blinkPhase : blinkPhase + 1;
            blinkPhase = blinkPhase <= 3 ? blinkPhase : 0;
            // Phases 0, 1, 2, 3 map to sprites 0, 1, 2, 1, so the middle sprite shows twice per
            // loop.
            int i = blinkPhase % 2 != 0 ? 1 : blinkPhase;
            g.drawImage(frameImages2[3 + i], cellMarks[i][0], cellMarks[i][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawAnimation(Graphics g)
    {
        // Runs 0 to 9, so frameTick / 5 picks image 0 or 1.
        frameTick = frameTick <= 8 ? frameTick + 1 : 0;
        g.drawImage(frameImages2[frameTick / 5], 0, 31, Graphics.TOP | Graphics.LEFT);
    }

    private void loadImages(String s, int i)
    {
        frameImages2 = null;
        if(s == "game" && i == 2)
        {
            frameImages2 = new Image[2];
            frameImages2[0] = loadImage("game88");
            frameImages2[1] = loadImage("game89");
        } else
        {
            frameImages2 = loadImageArray(s, i);
        }
        hasBackground = true;
    }

    private void resetAssets()
    {
        hasBackground = false;
        frameImages2 = null;
        if(cellMarks != null)
            cellMarks = (int[][])null;
    }

    private int getTextColor(int i)
    {
        int j = 0;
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
        switch(counter)
        {
        case 0:
            text = (new String[] {
                "", "\u8868\u793A\u5F53\u524D\u62E5\u6709\u7684\u91D1\u94B1\uFF0C\u91D1\u94B1\u53EF\u4EE5\u53C2\u52A0\u5C0F\u6E38\u620F\u6216\u8005\u4E5F\u53EF\u4EE5\u7ED9\u81EA\u5DF1\u5FC3\u4EEA\u7684\u5973\u5B69\u8D2D\u4E70\u793C\u7269\uFF1B"
            });
            String extraText[] = (new String[] {
                "", "\u8868\u793A\u548C\u5973\u5B69\u7684\u597D\u611F\u5EA6\uFF0C\u901A\u8FC7\u53C2\u52A0\u5C0F\u6E38\u620F\u6216\u8005\u8D2D\u4E70\u6B63\u786E\u7684\u793C\u7269\u8D60\u4E88\u5973\u5B69\uFF0C\u90FD\u80FD\u535A\u5F97\u5973\u5B69\u7684\u6B22\u5FC3\u54E6\uFF0C\u597D\u611F\u5EA6\u8D8A\u9AD8\uFF0C\u5973\u5B69\u5BF9\u4F60\u7684\u4F9D\u8D56\u6027\u5C31\u8D8A\u5F3A\u54E6~"
            });
            altMenuTable = wrapTextPages(extraText, charWidth, lineHeight, 200, 140);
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
            // Area indices 2 to 5 from unlockNextItem map to areaNames 0 to 3.
            text = (new String[] {
                (new StringBuffer()).append(areaNames[dayTimer - 2]).append("\u5DF2\u7ECF\u5F00\u653E\uFF0C\u4E0D\u59A8\u53BB\u770B\u770B\u54E6~").toString()
            });
            break;

        default:
            text = null;
            break;
        }
        dialogLines = wrapTextPages(text, charWidth, lineHeight, 200, 140);
        pageCount = dialogLines.length;
        if(altMenuTable != null)
        {
            // The pages in altMenuTable come after the dialog pages, and charIndex marks where
            // they begin.
            charIndex = pageCount;
            pageCount += altMenuTable.length;
        }
        frameCounter2 = 0;
        animFrame = 0;
    }

    private void unlockNextItem()
    {
        // The loop does not stop at a match, so every qualifying area unlocks in one pass and
        // dayTimer keeps the highest one.
        for(int i = 2; i < 6; i++)
            if(areaUnlocked[i] == 0 && !isUnlocked(i))
            {
                areaUnlocked[i] = 1;
                dayTimer = i;
                confirmOpen = true;
                counter = 2;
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
        g.drawImage(backgroundImage, 0, -2 * (animFrame > (backgroundImage.getHeight() - 320) / 2 ? (backgroundImage.getHeight() - 320) / 2 : animFrame), 0);
        // The panel and text draw only while animFrame is exactly 10 past the scroll limit.
        if(animFrame == (backgroundImage.getHeight() - 320) / 2 + 10)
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
        directGraphics.drawImage(uiImages[9], k, j, 24, 8192);
        directGraphics.drawImage(uiImages[9], i, l, 36, 16384);
        directGraphics.drawImage(uiImages[9], k, l, 40, 180);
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
        // Without minigameFlag this is the load prompt. Otherwise the prompt changes when the
        // stored first byte already equals chapter.
        statusText = minigameFlag ? chapter != record[0] ? "\u662F\u5426\u5B58\u6863" : "\u5DF2\u6709\u5B58\u6863,\u662F\u5426\u66FF\u6362" : "\u662F\u5426\u8F7D\u5165\u5B58\u6863";
    }

    private Image loadImage2(String s)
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
            // loadImage2 then returns a null image.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/Image/").append(s).toString()));
            byte header[] = new byte[4];
            for(int i = 0; i < 4; i++)
                header[i] = stream.readByte();

            // The length is stored low byte first, so the header bytes 0x10 0x27 0x00 0x00 give
            // 10000 data bytes.
            int j = (header[3] & 0xff) << 24 | (header[2] & 0xff) << 16 | (header[1] & 0xff) << 8 | header[0] & 0xff;
            byte data[] = new byte[j];
            stream.read(data);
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
