import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BeachCanvas extends FullCanvas implements Runnable {
	DirectGraphics directGraphics;//绘图设备操作工具包
	final int screenWidth2;
	final int oneValue;
	final int baseY;
	final int offsetY;
	final int cellSize;
	final int areaHeight;
	final int buttonHeight;
	final int charWidth;
	final int lineHeight;
	static final int KEY_RIGHT = -4;
	private int level;
	private int animFrame;
	private int frameCounter2;
	private int pageCount;
	private int backgroundPhase;
	private int scrollOffset;
	private int selectedItem;
	private int itemCount;
	private int delayFrames;
	private int affection;
	private int comboCount;
	private int coins;
	private int chapter;
	private int state;
	private int gameState;
	private int cursorY;
	private int collected;
	private int hitCounter;
	private int bonusPoints;
	private int actionState;
	private int bubbleX;
	private int animationStep;
	private int animationDelay;
	private int eventState;
	private int bufferIndex;
	private int bonusDelay;
	private int bonusFlag;
	private int blinkCounter;
	private int swayCounter;
	private int bobOffset2;
	private int comboLevel;
	private int counter;
	private int missCount;
	private int charIndex;
	private int firstRunFlag;
	private boolean paused;
	private boolean demoMode;
	private boolean bonusUnlocked;
	private boolean alive;
	private boolean autoAdvance;
	private boolean active;
	private boolean confirmOpen;
	private String[][] dialogLines;
	private String[][] altMenuTable;
	private String statusText;
	private int[][] grid;
	private int[][] blocks;
	private int[][] cellMarks;
	private byte[][] flags;
	private byte[][] branches;
	private byte caseIndex;
	int prevCoins, moodDelta;
	// 图片
	private Image[] arrowImages;
	private Image[] uiImages;
	private Image[] backImages;
	private Image[] digitImages;
	private Image[] gameImages;
	private Image[] bonusImages;
	private Image backgroundImage;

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
		if (!this.autoAdvance)
			return;
		switch (this.gameState) {
		case -1:
			// getLevelHints gives null for any caseIndex outside 0 to 7.
			String[] hints = getLevelHints(this.caseIndex);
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
				// Pinning animFrame at 20 holds the open panel. handleKey3 only accepts a key once
				// animFrame is past 19.
				this.animFrame = 20;
			}
			break;
		case 0:
		case 4:
			drawTypewriterText(g);
			if (this.gameState == 4)
				g.drawImage(this.gameImages[(this.alive ? 20 : 21)], 120, 160, 33);
			break;
		case 1:
		case 3:
			this.animFrame++;
			int face = 19;
			if (this.gameState == 3) {
				face = this.alive ? 20 : 21;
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
				if ((this.caseIndex == 0) && (this.gameState == 1))
					setScene(5, true);
				else {
					setScene(this.gameState + 1, this.gameState != 1);
					// In demo mode a win opens the retry/next menu and a loss plays the closing
					// animation.
					if ((demoMode) && (gameState == 4)) {
						if (alive) {
							setScene(6, true);
						} else {
							autoAdvance = false;
							loadImages("animation", 4);
							startAnimation(50, 8);
						}
					}
				}
				this.animFrame = 0;
			}
			break;
		case 5://准备画面
			drawCountdown(g);
			if (++this.animFrame == 30)
				setScene(2, false);
			break;
		case 6:
			// Set again on every paint, because setScene clears itemCount.
			this.itemCount = 2;
			drawMenuItems(new String[]{demoMode?"下一关":"再来一次", "离开"}, 60, g);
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
			
			if (this.counter < 2) {
				g.drawString("游戏教学", 120, 64, 17);
			}
			
			
			if(this.counter==0){
				if(this.frameCounter2==0){
					g.drawString("“", 20, 82, 0);
					g.drawImage(this.uiImages[1], 20 + this.charWidth, 82, 0);
					g.drawString("”", 20 + this.uiImages[1].getWidth() + this.charWidth, 82, 0);
				}
				else if(this.frameCounter2 == this.charIndex){
					g.drawString("“", 20, 82, 0);
					g.drawImage(this.digitImages[10], 20 + this.charWidth, 82, 0);
					g.drawString("”", 20 + this.digitImages[10].getWidth() + this.charWidth, 82, 0);
				}
				
				
				// While counter is 0, pages below charIndex come from dialogLines and later pages
				// from altMenuTable, offset by charIndex. Pages 0 and charIndex also draw a key
				// icon between quotes.
				if(this.frameCounter2 < this.charIndex){
					for (int i = 0; i < this.dialogLines[this.frameCounter2].length; i++) {
						if (this.dialogLines[this.frameCounter2][i] != null) {
						g.drawString(this.dialogLines[this.frameCounter2][i], 20, 82 + i * lineHeight, 0);
						}
					}	
				}
				else{
					for (int i = 0; i < this.altMenuTable[this.frameCounter2-this.charIndex].length; i++) {
			           if (this.altMenuTable[this.frameCounter2-this.charIndex][i] != null) {
						g.drawString(this.altMenuTable[this.frameCounter2-this.charIndex][i], 20, 82 + i * lineHeight, 0);
				       }
					}
				}
			}else{
				for (int i = 0; i < this.dialogLines[this.frameCounter2].length; i++) {
					if (this.dialogLines[this.frameCounter2][i] != null) {
						g.drawString(this.dialogLines[this.frameCounter2][i], 20, 82 + i * lineHeight, 0);
					}
				}
			}
			
			g.drawImage(this.arrowImages[0], 120, 315, 33);
			// The same arrow image rotated 180 degrees gives the upward arrow.
			this.directGraphics.drawImage(this.arrowImages[0], 120, 294, 33, 180);
			drawOutlinedText((this.frameCounter2 + 1) + "/" + this.pageCount, 120, 308 - this.lineHeight, g);
			drawButtons(-1, 1, g);
			this.animFrame = 20;
		}
	}	
	
	private void setScene(int state, boolean auto) {
		if (state == 3) {
			// By this point prevCoins must still hold the coin total from when the round began; it
			// is turned into the round's gain or loss. For example, 150 coins now against 100 at
			// the start shows "获得50".
			this.prevCoins = (this.coins - this.prevCoins);
			appendLine("您" + ((this.prevCoins >= 0) ? "获得" : "失去") + this.prevCoins + "的金钱，" + "好感度" + ((this.moodDelta >= 0) ? "增加" : "减少") + this.moodDelta + "。", -1);
		}
		
		this.gameState = state;
		this.autoAdvance = auto;
		this.frameCounter2 = 0;
		this.animFrame = 0;
		this.selectedItem = 0;
		this.itemCount = 0;
		this.scrollOffset = 0;
		this.bonusPoints = 0;
		// setScene zeroes the per-scene counters, so any value a scene needs must be set after
		// calling it.
		if (state == 5)
			this.bonusUnlocked = false;
	}

	private void handleKey3(int key) {
		switch (key) {
		case -1:
		case -2:
		case 50:
		case 56:
			if ((this.gameState > 4) && (this.itemCount != 0))
				moveSelection(key);
			break;
		case 53:
		case -5:
		case -6:
			// The left soft key outside scene 6 leaves through enterScene instead of confirming.
			if ((key == -6) && (this.gameState != 6)) {
				enterScene();
				break;
			}
			switch (this.gameState) {
			case -1:
				if (this.animFrame > 19) {
					this.paused=true;
					this.gameState = 1;
					setScene(1, true);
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
					if (demoMode) {
						this.comboCount += 1;
						setupStage();
					} else if (checkItemAffordable(this.caseIndex))//选中再来一次
				    {
						this.comboCount += 1;
						setupStage();
					} else {
						setScene(4, true);//进入4的画面
						this.state = 0;
					}
					break;
				case 1:
					if (demoMode) {
						autoAdvance = false;
						loadImages("animation", 4);
						startAnimation(50, 8);
					} else {
						this.state = 0;
						this.autoAdvance = false;
						setStage(10);
						// The confirm prompt appears only on the first exit.
						if (firstRunFlag == 0) {
							firstRunFlag = 1;
							this.confirmOpen = true;//弹出确认提示框
							this.counter=1;
						}
					}
					break;
				}
				break;
			}
			break;
		// The right soft key in scene 6 does the same as choosing 离开.
		case -7://软右键
			if (this.gameState == 6) {
				if (demoMode) {
					autoAdvance = false;
					loadImages("animation", 4);
					startAnimation(50, 8);
				} else {
					this.state = 0;
					this.autoAdvance = false;
					setStage(10);
					if (firstRunFlag == 0) {
						firstRunFlag = 1;
						this.confirmOpen = true;//弹出确认提示框
						this.counter=1;
					}
				}
			}
			break;
		}
	}

	private void onSmashHit() {
		this.branches = null;
		this.alive = true;

		if (!this.demoMode)//教学模式不统计数值
		{
			// Column 0 counts hits in a row and is zeroed on a miss. Column 1 counts every result,
			// hit or miss, and column 2 counts hits only.
			this.flags[this.caseIndex][0] += 1;
			this.flags[this.caseIndex][1] += 1;//获得+1
			this.flags[this.caseIndex][2] += 1;
			// Column 3 is a signed streak: a hit first clears any losing run, then counts up.
			// onSmashMiss does the reverse and counts down.
			if (this.flags[this.caseIndex][3] < 0)
				this.flags[this.caseIndex][3] = 0;
			this.flags[this.caseIndex][3] += 1;
			showFollowUp(this.caseIndex);//显示后续
			setWaitTime(this.caseIndex);//好感度+
			// moodDelta must hold the affection value from before the round. It is rewritten as
			// the change, measured after setWaitTime has added this case's amount.
			this.moodDelta = (this.affection - this.moodDelta);
			addMoney(getItemX(this.caseIndex));//金钱增加
			// Capped at 9 so the byte never runs past the largest value in use.
			this.flags[this.caseIndex][4] = ((byte) (this.flags[this.caseIndex][4] < 9 ? this.flags[this.caseIndex][4] + 1 : 9));
		} else {
			// Demo rounds leave the per-case flags alone and only count up to 9 here.
			this.missCount = (this.missCount < 9 ? this.missCount + 1 : 9);
		}
	}

	private void onSmashMiss() {
		this.branches = null;
		this.alive = false;
		if (this.flags[this.caseIndex][3] > 0)
			this.flags[this.caseIndex][3] = 0;
		this.flags[this.caseIndex][3] -= 1;
		showAltEvent(this.caseIndex);
		this.flags[this.caseIndex][0] = 0;
		this.flags[this.caseIndex][1] += 1;
		this.moodDelta = (this.affection - this.moodDelta);
	}

	private void setWaitTime(int caseIndex) {
		// One amount per case index 0 to 7. Any other caseIndex throws
		// ArrayIndexOutOfBoundsException.
		addAffection(new int[]{10, 45, 250, 20, 25, 45, 25, 20}[caseIndex]);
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
			if ((this.caseIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 8) && (this.hitCounter < 11) && (this.caseIndex == 1)) {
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
			if ((this.caseIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 8) && (this.caseIndex == 1)) {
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
			if ((this.caseIndex == 2) && (this.hitCounter > 0) || (this.hitCounter > 4) && (this.hitCounter < 9) && (this.caseIndex == 1)) {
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
		drawFrame(g);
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
					g.drawImage(this.backImages[this.branches[j][0]], 50 + 48 * j, 275, 3);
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
				this.bobOffset2 = (this.swayCounter / 5 % 4 - 1);
				this.bobOffset2 = (this.bobOffset2 == 2 ? 0 : this.bobOffset2);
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
					directGraphics.drawImage(bonusImages[(13 + this.blinkCounter % 2)], 65, 320, 40, 8192);
					g.drawImage(bonusImages[(13 + this.blinkCounter % 2)], 65, 320, 36);
					if (--this.blinkCounter == 0) {
						bonusUnlocked = false;
					}
				} else {
					g.drawImage(this.bonusImages[11], 44, 272 - this.bobOffset2 * 2, 0);
					if (this.caseIndex == 1)
						g.drawImage(this.gameImages[(73 + this.selectedItem)], 50, 277 - this.bobOffset2 * 2, 0);
					g.drawImage(bonusImages[16], 40, 320 - this.bobOffset2 * 2, 36);
				}
				// At a scroll speed of 10 or more the blocks stop bobbing.
				this.bobOffset2 = (this.bubbleX < 10 ? this.bobOffset2 : 0);
				for (int i = 0; i < this.grid.length; i++) {
					// Lights the hit marker when either the block's left edge or its edge plus 43
					// falls within x 44 to 87.
					if (((this.grid[i][1] <= 87) && (this.grid[i][1] >= 44)) || ((this.grid[i][1] + 43 <= 87) && (this.grid[i][1] + 43 >= 44))) {
						g.drawImage(this.bonusImages[12], 43, 271 - this.bobOffset2 * 2, 0);
					}
					g.drawImage(this.bonusImages[10], this.grid[i][1], 272 - this.bobOffset2 * 2, 0);
					g.drawImage(this.bonusImages[this.grid[i][0]], this.grid[i][1] + 10, 281 - this.bobOffset2 * 2, 0);
					g.drawImage(this.bonusImages[16], this.grid[i][1] - 4, 320 - this.bobOffset2 * 2, 36);
					g.drawImage(this.bonusImages[15], this.grid[i][1] + 5, 320, 36);
				}
				if (this.itemCount > 0) {
					if (this.caseIndex == 1) {
						g.drawImage(this.gameImages[(67 + this.bonusPoints % 2)], this.blocks[(this.itemCount - 1)][0] + 30, this.blocks[(this.itemCount - 1)][1] + 60, 33);
					} else {
						g.drawImage(this.gameImages[(69 + this.bonusPoints % 2)], this.blocks[(this.itemCount - 1)][0] + 30, this.blocks[(this.itemCount - 1)][1] + 60, 33);
					}
					// The hit effect lasts 6 frames, after which it is cleared.
					if (++this.bonusPoints > 5) {
						this.bonusPoints = 0;
						this.itemCount = 0;
					}
				}
			}
		}
		if (this.gameState == 2)
			drawOutlinedText("0:" + this.cursorY, 24, 13 - lineHeight / 2, g);
		drawOutlinedText("" + this.collected + "/" + this.pageCount, 210, 13 - lineHeight / 2, g);
		paintOverlay(g);
	}

	private void updateMelons()
	{
		if ((this.gameState != 2) || (this.animationDelay != 2))
			return;
		// Time is counted in passed blocks. When it reaches 0 the round is settled on collected
		// versus pageCount, and the blocks still move once more this frame.
		if (this.cursorY == 0) {
			if (this.collected >= this.pageCount) {
				onSmashHit();
				if (!demoMode) {
					state = 1;
				}
				setScene(3, true);
			} else {
				if (!demoMode) {
					onSmashMiss();
				} else {
					alive = false;
				}
				setScene(3, true);
			}
		}
		if (this.eventState != 0) {
			this.eventState -= 1;
		}
		for (int i = 0; i < 3; i++) {
			this.grid[i][1] -= this.bubbleX;
			// A block counts as passed once it is fully off the left edge. Parked blocks sit at
			// -100 and fail the second test, so each block costs the timer only once.
			if ((this.grid[i][1] < -this.bonusImages[10].getWidth()) && (this.grid[i][1] > -100)) {
				if (this.cursorY > 0) {
					this.cursorY -= 1;//游戏限时
				}
				// With 2 or fewer ticks left, passed blocks are parked instead of respawned, so
				// the row empties before time runs out.
				if (this.cursorY <= 2) {
					this.grid[i][1] = -100;
				} else {
					int lastX = 240;//最右边的方块的值
					if (i == 0) {
						lastX = this.grid[1][1] > this.grid[2][1] ? this.grid[1][1] : this.grid[2][1];
					} else if (i == 1) {
						lastX = this.grid[0][1] > this.grid[2][1] ? this.grid[0][1] : this.grid[2][1];
					} else if (i == 2) {
						lastX = this.grid[0][1] > this.grid[1][1] ? this.grid[0][1] : this.grid[1][1];
					}
					// A respawned block goes behind the rightmost of the other two. For example,
					// with the others at 150 and 230 it lands at 316 plus randomInt(120), which
					// keeps the blocks from overlapping.
					this.grid[i][1] = (lastX + 86 + randomInt(120));
					this.grid[i][0] = getOptionCode(randomInt(2));
				}
			}
		}
	}
	private void updateMelonsRandom()
	{
		if ((this.gameState != 2) || (this.animationDelay != 2))
			return;
		if (this.cursorY == 0) {
			if (this.collected >= this.pageCount) {
				onSmashHit();
				if (!demoMode) {
					state = 1;
				}
			} else if (!demoMode) {
				onSmashMiss();
			} else {
				alive = false;
			}
			setScene(3, true);
		}
		for (int i = 0; i < 3; i++) {
			this.grid[i][1] -= this.bubbleX;
			if ((this.grid[i][1] < -this.bonusImages[10].getWidth()) && (this.grid[i][1] > -100)) {
				if (this.cursorY > 0) {
					this.cursorY -= 1;//游戏限时
				}
				if (this.cursorY <= 2) {
					this.grid[i][1] = -100;
				} else {
					int lastX = 240;//最右边的方块的值
					if (i == 0) {
						lastX = this.grid[1][1] > this.grid[2][1] ? this.grid[1][1] : this.grid[2][1];
					} else if (i == 1) {
						lastX = this.grid[0][1] > this.grid[2][1] ? this.grid[0][1] : this.grid[2][1];
					} else if (i == 2) {
						lastX = this.grid[0][1] > this.grid[1][1] ? this.grid[0][1] : this.grid[1][1];
					}
					this.grid[i][1] = (lastX + 86 + randomInt(120));
					// Unlike updateMelons, the block kind comes straight from randomInt and
					// indexes bonusImages, and eventState is not counted down here.
					this.grid[i][0] = randomInt(9)+1;
				}
			}
		}
	}
	
}
