import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class BeachCanvas extends FullCanvas implements Runnable {

	DirectGraphics directGraph;
	Player musicPlayer;
	final int width;
	final int height;
	final int halfWidth;
	final int halfHeight;
	final int lineHeight;
	static final int RIGHT_KEY = -4;
	private int menuIndex;
	private int gameMenuIndex;
	/**
	 * 过关所需数量
	 */
	private int pageCount;
	private int pageIndex;
	private int animFrame;
	private int tickCounter;
	private int characterIndex;
	private int lineIndex;
	private int cellType;
	private int storyPhase;
	/**
	 * 游戏状态
	 */
	private int state;
	private int phaseStep;
	private int collected;
	private int scrollOffset;
	private int effectTimer;
	private int lane;
	private int playerX;
	private int playerY;
	private int distance;
	private int speed;
	private int level;
	private int bonusTimer;
	private int waveOffset;
	private int lastKey;
	private int timeLeft;
	private int crashTimer;
	private int chapter;
	private int frameCount;
	private boolean replayMode;
	private boolean practiceMode;
	private boolean keyActive;
	private boolean alive;
	private boolean choosingCharacter;
	private boolean paused;
	private String name;
	private String message;
	private int[][] decorations;
	private int[][] blocks;
	private int[][] dataTable;
	private byte[][] records;
	private byte[][] chapterProgress;
	private byte[] unlockedGames;
	private byte[] cards;
	private Image[] currentImages;
	private Image[] gameImages;
	private Image sceneImage;
	int deceleration;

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
				case -5:
				case -4:
				case -3:
				case -1:
				case KEY_NUM4:
				case '5':
				case '6':
					keyActive = true;
					lastKey = key;
					break;

				case '#':
					distance = 0;
					break;
			}
		}
		// 左软键
		if (key == -6) {
			onSoftKey();
		}
	}

	/**
	 * 运行时逻辑
	 */
	private void updateGame()
	{
		// 只在人物站在当前跑道中央时响应按键
		if ((keyActive)
				&& (this.playerX == 120 + (this.lane - 3) * 32))
		{
			// Lane bounds depend on level: up to level 3 lanes 2..4, level 4 lanes 1..4, from
			// level 5 lanes 1..5. Lane 3 is x 120, lane 1 is x 56 and lane 5 is x 184. These match
			// the block columns drawn from x 56 or x 88.
			int minLane = level > 3 ? 1 : 2;
			int maxLane = level < 5 ? 4 : 5;
			if ((this.lastKey == -1) || (this.lastKey == 50) || (this.lastKey == 53) || (this.lastKey == -5)) {
				// From rest the speed jumps to 4. Between 4 and 9 a press does nothing. From 10
				// on, each press adds 2, capped at 20, and sets effectTimer to 30.
				if (this.speed == 0)
					this.speed = 4;
				else if (this.speed >= 10) {
					this.effectTimer = 30;
					this.speed += 2;
					if (this.speed > 20) this.speed = 20;

				}

			} else if ((this.lastKey == -3) || (this.lastKey == 52)) {
				if (this.lane > minLane) this.lane -= 1;
			} else if (((this.lastKey == -4) || (this.lastKey == 54)) && (this.lane < maxLane)) this.lane += 1;
		}
		if (state == 2) {
			this.tickCounter += 1;
			// Every 10 frames timeLeft drops by one. Below 10 the speed climbs by 2 each period
			// (4, 6, 8, 10) and stops at 10. Above 10 it falls back by 2 only while no key is
			// held.
			if (this.tickCounter % 10 == 0) {
				if (this.timeLeft > 0) this.timeLeft -= 1;
				this.tickCounter = 0;
				if (this.timeLeft > 0) {
					if ((this.speed > 0) && (this.speed < 10)) {
						this.speed += 2;
					} else if ((this.speed > 10) && (!keyActive)) this.speed -= 2;
				}
			}
			// 1344 is 21 rows of 64 px.
			if (this.distance > 1344) {
				finishCourse();
			}
			// After time runs out the speed drops by deceleration each frame, and the result is
			// decided only once the player has stopped. Each item beyond pageCount is worth 10, so
			// 7 collected of 5 needed adds 20. Practice mode skips scoring and a loss only clears
			// alive.
			if ((this.timeLeft == 0) && (this.speed >= 0)) {
				keyActive = false;
				this.speed -= deceleration;
				if (this.speed <= 0) {
					this.speed = 0;
					if (this.collected >= this.pageCount) {
						winRace();
						if (!this.practiceMode) addScore((this.collected - this.pageCount) * 10);
					} else if (!this.practiceMode) {
						loseRace();
					} else {
						this.alive = false;
					}
					changeState(3, true);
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
		if ((state == 2) || (state == 1)) {
			drawPlayer(graphics);
			if (this.bonusTimer > 0) {
				this.bonusTimer -= 1;
				graphics.setColor(16182532);
				// The "+10" rises 3 px per frame: bonusTimer 4 down to 0 gives offsets 3 to 15.
				graphics.drawString("+10", this.playerX, this.playerY - (5 - this.bonusTimer) * 3, 33);
			}
			graphics.drawImage(this.gameImages[121], 120, 305, 3);
			graphics.setClip(59, 298, 126, 11);
			// Shifts the bar by speed*6 (120 px at speed 20) inside the 126×11 gauge clip. The
			// clip is then reset to the full 240×320 screen so later drawing is not cut.
			graphics.drawImage(this.gameImages[120], 0 + this.speed * 6, 305, 3);
			graphics.setClip(0, 0, 240, 320);
		}
		drawHud(graphics);
		if ((state > 1) && (state < 3))
			drawScrollingLine(String.valueOf(new StringBuffer("0:").append(this.timeLeft)), 24, 13 - this.lineHeight / 2, graphics);
		if ((state != 2) && (state != 1))
			drawFrame(0, 232, 88, graphics);
		drawScrollingLine(String.valueOf(new StringBuffer(String.valueOf(this.collected)).append("/").append(this.pageCount)), 216, 13 - this.lineHeight / 2, graphics);
		drawOverlay(graphics);
	}

	private void drawPlayer(Graphics graphics)
	{
		// The player is drawn 10 px lower while moving.
		this.playerY = (this.speed > 0 ? 270 : 260);
		if (this.crashTimer == 0)
		{
			if (this.playerX == 120 + (this.lane - 3) * 32) {
				graphics.drawImage(this.gameImages[103], this.playerX, this.playerY + 2 * (this.animFrame % 2), 3);
			} else if (this.playerX > 120 + (this.lane - 3) * 32) {
				this.playerX -= 6;
				// Snaps onto the lane centre instead of overshooting. Lanes are 32 px apart and
				// the 6 px step does not divide 32. updateGame takes a key only when playerX
				// equals the centre exactly, so without this clamp the player would never settle
				// and input would stay locked.
				if (this.playerX < 120 + (this.lane - 3) * 32) this.playerX = (120 + (this.lane - 3) * 32);
				graphics.drawImage(this.gameImages[104], this.playerX, this.playerY, 3);
			} else if (this.playerX < 120 + (this.lane - 3) * 32) {
				this.playerX += 6;
				if (this.playerX > 120 + (this.lane - 3) * 32) this.playerX = (120 + (this.lane - 3) * 32);
				// 水平翻转
				this.directGraph.drawImage(this.gameImages[104], this.playerX, this.playerY, 3, 8192);
			}
			if (this.speed > 0) {
				graphics.drawImage(this.gameImages[122], this.playerX, this.playerY + 2 * (this.animFrame % 2), 0x10 | 1);
				graphics.drawImage(this.gameImages[(124 + this.animFrame % 2)], this.playerX, this.playerY + 24, 0x10 | 1);
			}
		} else if (this.crashTimer != 0) {
			// crashTimer counts down from 5. At 5 and 4, images 126 and 127 are drawn over the
			// player. At 3 and 2, images 128 and 129 are shown alone. At 1 the race ends.
			// Rendering drives this countdown.
			if (this.crashTimer > 3) {
				graphics.drawImage(this.gameImages[103], this.playerX, this.playerY + 2 * (this.animFrame % 2), 3);
				graphics.drawImage(this.gameImages[(131 - this.crashTimer)], this.playerX, this.playerY + 2 * (this.animFrame % 2), 3);
			}
			else if (this.crashTimer > 1) {
				graphics.drawImage(this.gameImages[(131 - this.crashTimer)], this.playerX, this.playerY + 2 * (this.animFrame % 2), 3);
			} else if (this.crashTimer == 1) {
				if (!this.practiceMode)
					loseRace();
				else
					this.alive = false;
				changeState(3, true);
			}
			this.crashTimer -= 1;
		}
	}

	private void drawTrack(Graphics graphics) {
		if (this.speed > 0) {
			// Tests each pixel the player moves this frame and stops at the first hit, so speeds
			// up to 20 cannot jump over the narrow collision window.
			for (int i = 0; i < this.speed; i++) {
				int j = this.distance + i;
				if (checkCollision(this.playerX, j)) {
					break;
				}
			}
		}
		// Advances by the speed left after any hit, so a block that stops the player also stops
		// the scroll this frame.
		this.distance += this.speed;
		this.animFrame = ((this.animFrame + 1) % 20);
		// animFrame cycles 0..19. While stopped, the waves flip every 10 frames.
		if ((this.animFrame % 10 == 0) && (this.speed == 0)) this.waveOffset = (-this.waveOffset);
		for (int i = 0; i < 23; i++) {
			for (int j = 0; j < 8; j++) {
				graphics.drawImage(this.gameImages[100], j * 32, -16 + this.distance % 16 + i * 16, 0);
			}
		}
		if (state > 0) {
			for (int j = 0; j < this.decorations.length; j++) {
				if ((this.distance - this.decorations[j][1] > -this.gameImages[this.decorations[j][0]].getHeight()) && (this.distance - this.decorations[j][1] < 320)) {
					graphics.drawImage(this.gameImages[this.decorations[j][0]], j * 64, this.distance - this.decorations[j][1], 0);
				}
				else if (this.distance - this.decorations[j][1] > 320) {
					this.decorations[j][0] = (random(2) + 101);
					this.decorations[j][1] = (random(320) + this.distance);
				}
			}
			int i = level > 3 ? 56 : 88;
			int j = -(64 - this.distance % 64);
			// A block type indexes this table: 0→110, 1→112, 2→113, 3→106, 4→108, 5→118. Animated
			// types add 1 or 2 to the base image.
			int[] obstacleImages = {
					110, 112, 113, 106, 108, 118
			};
			for (int k = 0; k < this.blocks.length; k++) {
				// Draws the current 64 px row and up to six rows behind it. Example: at distance
				// 500, j is -12, row 7 is drawn at y -12 and row 6 at y 52. Every column uses
				// blocks[0].length as its row count.
				for (int i1 = this.distance / 64; i1 >= (this.distance < 384 ? 0 : this.distance / 64 - 5 - 1); i1--) {
					if ((i1 >= 0) && (i1 < this.blocks[0].length) && (this.blocks[k][i1] != -1)) {
						switch (this.blocks[k][i1]) {
						case 1:
							graphics.drawImage(this.gameImages[obstacleImages[this.blocks[k][i1]]], i + k * 32, j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							graphics.drawImage(this.gameImages[(116 + (this.animFrame < 10 ? 0 : 1))], i + k * 32, 11 + j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							break;
						case 4:
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.animFrame < 10 ? 0 : 1))], i + k * 32, j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							break;
						case 5:
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.animFrame >= 5 && (this.animFrame <= 10 || this.animFrame >= 15) ? 1 : 0))], i + k * 32, j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							break;
						case 2:
							int i2 = 0;
							if ((this.animFrame > 6) && (this.animFrame < 13))
								i2 = 1;
							else if ((this.animFrame > 12) && (this.animFrame < 20)) {
								i2 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + i2)], i + k * 32, -i2 + j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							graphics.drawImage(this.gameImages[(116 + ((i2 == 0) || (i2 == 2) ? 0 : 1))], i + k * 32, 14 + j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							break;
						case 3:
							int i3 = 0;
							if (this.animFrame < 5)
								i3 = -2;
							else if ((this.animFrame > 9) && (this.animFrame < 15)) {
								i3 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.animFrame < 15 ? this.animFrame > 9 ? 0 : 1 : 1))], i + k * 32, i3 + j + (this.distance / 64 - i1) * 64, 0x10 | 1);
							break;
						case 0:
							int i4 = 0;
							if (this.animFrame < 5)
								i4 = -2;
							else if ((this.animFrame > 9) && (this.animFrame < 15)) {
								i4 = 2;
							}
							graphics.drawImage(this.gameImages[(obstacleImages[this.blocks[k][i1]] + (this.animFrame < 15 ? this.animFrame > 9 ? 0 : 1 : 1))], i + k * 32, i4 + j + (this.distance / 64 - i1) * 64, 0x10 | 1);
						}
					}
				}
			}
		}

		for (int k = 0; k < 14; k++) {
			graphics.drawImage(this.gameImages[105], 30 + (k % 2 == 0 ? this.waveOffset : -this.waveOffset), this.waveOffset + -25 + this.distance % 25 + 4 + k * 25, 0);
			graphics.drawImage(this.gameImages[105], 200 + (k % 2 == 0 ? this.waveOffset : -this.waveOffset), this.waveOffset + -25 + this.distance % 25 + 4 + k * 25, 0);
		}
	}

	private boolean checkCollision(int x, int y)
	{
		boolean hit = false;
		int i1 = x;
		int i2 = y - this.playerY;
		int i3 = (y - this.playerY) / 64;
		int i4 = (y - this.playerY + this.gameImages[103].getHeight() / 2) / 64;
		for (int i5 = 0; i5 < this.blocks.length; i5++) {
			int i6 = this.level > 3 ? 56 : 88;
			// A hit needs the player within 20 px of the column centre and i2 in the last 20 px of
			// row i3, since i3 is i2/64 rounded down. Example: with playerY 270, y 450 gives i2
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
			if (this.bonusTimer == 0) {
				this.blocks[column][row] = -1;
				this.bonusTimer = 5;
				this.collected += 1;
			}
			break;
		case 0:
			this.blocks[column][row] = -1;
			this.speed = (this.speed >= 8 ? this.speed - 4 : this.speed < 4 ? this.speed : 4);
			break;
		case 1:
			this.speed = 0;
			break;
		case 2:
			this.speed = (this.speed >= 2 ? this.speed - 2 : 0);
			break;
		case 3:
			this.speed = 0;
			this.blocks[column][row] = -1;
			this.crashTimer = 5;
			break;
		case 4:
			this.speed = 2;
		}
	}

	private void drawGameMenu(Graphics graphics)
	{
		graphics.drawImage(this.currentImages[13], 0, 0, 0);
		drawBackground(graphics);
		for (int i = 0; i < 16; i++) {
			graphics.drawImage(this.currentImages[25], i * 16, 8, 0);
		}
		graphics.drawImage(this.currentImages[27], 120, 5, 17);
		drawSoftKeys(0, 1, graphics);
		String locked = "\u672a\u5f00\u542f";
		String[] titles = {
			unlockedGames[0] == 1 ? "\u6709\u5956\u5c04\u51fb" : locked,
			unlockedGames[1] == 1 ? "\u4eb2\u5bc6\u63a5\u89e6" : locked,
			unlockedGames[2] == 1 ? "\u975e\u5e38\u7537\u5973" : locked,
			unlockedGames[3] == 1 ? "\u6c99\u5730\u5bfb\u74dc" : locked,
			unlockedGames[4] == 1 ? "\u6c99\u6ee9\u5bfb\u5b9d" : locked,
			unlockedGames[5] == 1 ? "\u4e58\u98ce\u7834\u6d6a" : locked,
			unlockedGames[6] == 1 ? "\u7231\u4e0d\u7231\u6211" : locked,
			unlockedGames[7] == 1 ? "\u75af\u72c2\u53d1\u6cc4" : locked
		};
		if (!choosingCharacter) {
			for (int i = 0; i < titles.length; i++) {
				int color;
				// 未开启的项目用另一种颜色
				if (titles[i] == locked) {
					color = 15904728;
				} else {
					color = 16680912;
				}
				if (i == gameMenuIndex) {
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
				if (i == characterIndex) {
					drawScrollingLine(characters[i], 120, 50 + i * 30, graphics);
				} else {
					graphics.drawString(characters[i], 120, 50 + i * 30, 17);
				}
			}
		}
	}

	private void saveUnlockedGames(SaveStore saveStore)
	{
		saveStore.saveRecord(1, unlockedGames);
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
		byte[] data = saveStore.loadRecord(2);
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
			in.read(buffer);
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

		this.chapter = chapter;
		switch (type)
		{

			case 0:
			{
				switch (this.chapter) {
					case 1:
					{
						sceneImage = loadImage("title13");
						int[] slots = {
							-1, -1, 2, -1, 0, -1, 2, -1, 0, 2, -1, 0, -1, -1, 2, -1
						};
						startDialog(loadTalkLines(readTalkIndex(54)), slots);
						break;
					}

					case 2:
					{
						playSound(3);
						int[] slots = {
							-1, -1, 0, -1, 0, -1, 0, -1, 1, -1, -1, -1, -1, 2, -1
						};
						startDialog(loadTalkLines(readTalkIndex(55)), slots);
						break;
					}

					case 3:
					{
						int[] slots = { -1, -1, -1 };
						startDialog(loadTalkLines(readTalkIndex(56)), slots);
						break;
					}

					case 4:
					{
						sceneImage = loadImage("title13");
						int[] slots = {
							2, 2, -1, -1, 2, -1, 4, -1, -1, 1, -1, 2, -1, 0, -1, -1,
							0, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(59)), slots);
						break;
					}

					case 5:
					{
						playSound(5);
						int[] slots = { 0, 1, 0, 0, 0, 0 };
						startDialog(loadTalkLines(readTalkIndex(60)), slots);
						break;
					}

					case 6:
					{
						// decorations is reused here with six fields per entry. The race track
						// reads [0] as an image index and [1] as a position.
						decorations = new int[2][6];
						for (int i1 = 0; i1 < decorations.length; i1++) {
							decorations[i1][0] = 60 + random(160);
							decorations[i1][1] = 290 + random(50);
							decorations[i1][2] = 20 + random(15);
							decorations[i1][3] = 0;
							decorations[i1][4] = random(3);
							decorations[i1][5] = i1 * 5;
						}

						int[] slots = {
							2, 2, -1, -1, -1, -1, -1, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(61)), slots);
						// Each type's last chapter enters story phase 5.
						storyPhase = 5;
						phaseStep = 0;
						effectTimer = 0;
						break;
					}

				}
				break;
			}

			case 1: {
				switch (this.chapter) {
					case 1:
					{
						name = "怡青";
						int[] slots = {
							4, 4, 4, 0, -1, -1, 1, 0, -1, -1, 0, -1, 0, -1
						};
						startDialog(loadTalkLines(readTalkIndex(124)), slots);
						playSound(5);
						break;
					}

					case 2:
					{
						int[] slots = {
							-1, -1, -1, 3, 3, 3, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(125)), slots);
						sceneImage = loadImage("title13");
						break;
					}

					case 3:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(126));
						// The loaded text must have at least 15 lines. A null name is concatenated
						// as the text "null".
						lines[6] = name + lines[6];
						lines[9] = name + lines[9];
						lines[12] = name + lines[12];
						lines[14] = name + lines[14];
						startDialog(lines, new int[] {
							-1, 4, 4, 4, -1, -1, 1, -1, -1, 0, 0, 0, 1, 1, 0, -1, -1,
							-1
						});
						sceneImage = loadImage("title13");
						break;
					}

					case 4:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(127));
						lines[2] = name + lines[2];
						startDialog(lines, new int[] {
							-1, -1, 4, 4, 4
						});
						playSound(5);
						break;
					}

					case 5:
					{
						
						String[] lines = loadTalkLines(readTalkIndex(128));
						lines[3] = name + lines[3];
						lines[13] = name + lines[13];
						startDialog(lines, new int[] {
							-1, -1, 0, 2, 0, 1, 0, -1, -1, -1, -1, -1, 3, 0, 0, -1,
							-1, -1, -1, -1, -1, -1 
						});
						break;
					}

					case 6:
					{
						decorations = new int[2][6];
						for (int i1 = 0; i1 < decorations.length; i1++) {
							decorations[i1][0] = 60 + random(160);
							decorations[i1][1] = 290 + random(50);
							decorations[i1][2] = 20 + random(15);
							decorations[i1][3] = 0;
							decorations[i1][4] = random(3);
							decorations[i1][5] = i1 * 5;
						}

						startDialog(new String[] {
							"“听说今晚外面会有好看的东西，可到底是什么呢？”", " "
						}, new int[] {
							-1, -1
						});
						storyPhase = 5;
						phaseStep = 0;
						effectTimer = 0;
						break;
					}
				}

				break;
			}

			case 2: {
				switch (this.chapter) {
					case 1:
					{
						int[] slots = {
							-1, 1, 0, 3, 1, 1, 3, 1, 3, 1, 1, 1, 1, 3, 3, -1
						};
						startDialog(loadTalkLines(readTalkIndex(189)), slots);
						break;
					}

					case 2:
					{
						int[] slots = {
							0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 0, 0, 0, 0, 1,
							3, 1, 3, 3
						};
						startDialog(loadTalkLines(readTalkIndex(190)), slots);
						sceneImage = loadImage("title13");
						break;
					}

					case 3:
					{
						int[] slots = {
							-1, -1, -1, -1, -1, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(191)), slots);
						sceneImage = loadImage("title13");
						break;
					}

					case 4:
					{
						int[] slots = {
							-1, -1, -1, 0, -1, -1, -1, -1, 4, 0, 4, 0, -1, 1, -1, 3
						};
						startDialog(loadTalkLines(readTalkIndex(194)), slots);
						break;
					}

					case 5:
					{
						int[] slots = {
							-1, -1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
						};
						startDialog(loadTalkLines(readTalkIndex(195)), slots);
						playSound(5);
						break;
					}

					case 6:
					{
						int[] slots = {
							-1, -1, -1, 1, 3, 3, 1, -1, -1, -1, -1, -1, -1, -1, -1,
							3, 3, 1, 1, 1, 3, 3, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(196)), slots);
						break;
					}

					case 7:
					{
						int[] slots = {
							-1, -1, 1, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
						};
						startDialog(loadTalkLines(readTalkIndex(197)), slots);
						storyPhase = 5;
						phaseStep = 0;
						effectTimer = 0;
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
		// throws. cellType is 1..6, so cards needs six entries.
		cellType = rewards[type][(chapter - 1)];
		// Replays award no card, but progress is still marked and saved.
		if (!replayMode) cards[(cellType - 1)] += 1;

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
			if (this.musicPlayer != null) {
				// Closes the previous player first so only one is held. The new player is not
				// started here.
				this.musicPlayer.close();
			}
			this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer("/Image/sound").append(index).toString()), "audio/midi");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
