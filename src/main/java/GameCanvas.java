/*
 * Runs the game screen as a set of flags that a 100 ms loop in run(), the key callbacks and
 * paint() all read and change. paint() tests showIntro, levelSelect, readyToStart, loading,
 * menuState, inMenu, inGame, levelEnding, levelClear and gameOver in that order, and the first one
 * that matches decides what is drawn. paint() also moves the story typing and the end-of-level
 * tally forward, so both advance once per repaint. Enemies run on their own thread, started in
 * beginPlay(), and each tick reads their kill count while Weapons holds aim, trigger and ammo. Top
 * scores arrive as one delimited string through loadScores() and are shown by drawTopScores().
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Read once at construction. All centring, clamping and text layout below use these cached
	 * sizes.
	 */
	int screenWidth = getWidth();
	int screenHeight = getHeight();

	/**
	 * Counts intro paints. run() leaves the intro once this exceeds 2, so the intro image is
	 * painted at least three times.
	 */
	int introFrames = 0;
	/**
	 * Width in pixels of the red health fill inside a frame 24 pixels wide that starts at x=57, so
	 * 23 fills it. Each hit in run() removes one pixel, and reaching 0 ends the level.
	 */
	int healthBar = 23;
	/**
	 * Overwritten from enemies.getKills() on every unpaused tick.
	 */
	int kills = 0;

	/**
	 * Top-left corner of the 10x10 crosshair, reset to the screen centre whenever a level is
	 * prepared.
	 */
	int heroX;
	int heroY;

	/**
	 * Number of story lines shown so far, counted from 1. During the score tally it is reused to
	 * count a short pause of repaints.
	 */
	int storyPage = 1;

	/**
	 * Characters shown of the newest story line. One more is added per repaint, which gives the
	 * typing effect.
	 */
	int storyChars = 1;

	/**
	 * Lines scrolled off the top. A story line is drawn at y = (line - storyScroll) * 12 + 12.
	 */
	int storyScroll = 0;
	/**
	 * Selects the row in levelTargets, carOffsets and storyText, and the image files, so level 1
	 * loads /car1.png and /bg1.png.
	 */
	int level = 0;
	/**
	 * Counted in tenths of a second, since run() takes one off per 100 ms tick. 1200 therefore
	 * shows as 2:00 through formatTime(timeLeft / 10).
	 */
	int timeLeft = 10 * 120;
	/**
	 * Tally counter that paint() raises by one per repaint until it equals kills. It is also the
	 * kills part of the level score.
	 */
	int levelKills = 0;

	/**
	 * Counts up to timeLeft / 20 in the tally. For example, 400 tenths left (40 seconds) gives a
	 * bonus of 20.
	 */
	int timeBonus = 0;
	int menuState = 0;

	// menuState values:
	// 0 = menu
	// 1 = instructions
	// 2 = top scores
	// 3 = global scorecard
	// 4 = about
	// 12 = updating score
	// 13 = submit score dialog
	int totalScore = 0;

	/**
	 * Fixed size of the submit dialog, regardless of the actual screen size.
	 */
	int dialogWidth = 128;
	int dialogHeight = 128;

	/**
	 * Six slots: drawTopScores shows the first five, and the sixth receives the finished score in
	 * the # handler.
	 */
	String[] topNames = new String[] { "A", "B", "C", "D", "E", "F" };
	int[] topScores = { 0, 0, 0, 0, 0, 0 };

	/**
	 * Cleared by stop(), which ends the loop in run() after its current sleep.
	 */
	boolean running = true;

	boolean showIntro = true;
	boolean inMenu = false;
	boolean inGame = false;
	boolean levelSelect = false;
	boolean submitting = false;

	boolean loading = false;
	boolean readyToStart = false;
	boolean levelEnding = false;
	boolean gameOver = false;
	boolean levelClear = false;
	boolean onHold = false;
	/**
	 * False means the next beginPlay() must run resetGame() and zero totalScore. It is cleared
	 * whenever a new game is chosen.
	 */
	boolean resetDone = true;

	/**
	 * 0 means the first menu item starts a new game, and 2 means it resumes a paused one.
	 * handleAction branches on this value.
	 */
	int menuChoice;
	int selectedLevel;
	/**
	 * Highest level reached. Level select wraps at it, and handleAction saves progress when level
	 * rises above it.
	 */
	int maxLevel;

	/**
	 * 0 is still, 1 right, 2 left, 3 down and 4 up. It is set on key press, cleared on release and
	 * applied by each tick.
	 */
	short moveDir;

	Hero_SE1 midlet;

	String[] levelNames = new String[] { "Level 1", "Level 2", "Level 3" };

	Image background = null;
	Image carImage = null;
	Image introImage = null;

	Random random;

	Thread thread;

	/**
	 * Row per level: the kills needed to clear it, and the divisor for enemy hit chance (a smaller
	 * divisor means more hits).
	 */
	int[][] levelTargets = {
			// kills required, hit frequency divisor
			{ 15, 10 },
			{ 20, 5 },
			{ 30, 2 } };

	/**
	 * Top-left position of the car image for each level.
	 */
	int[][] carOffsets = {
			// x, y
			{ 0, 67 }, { 0, 94 }, { 50, 74 } };

	/**
	 * Indexed as storyText[level][line][char]. The story for the current level is typed out before
	 * play begins.
	 */
	char[][][] storyText = {
			{
			{
			'A', ' ', 'p', 'r', 'e', 'e', 'm', 'p', 't', 'i', 'v', 'e' },
			{
			'n', 'e', 'u', 't', 'r', 'a', 'l', 'i', 'z', 'a', 't', 'i', 'o',
			'n', ' ', 'd', 'r', 'i', 'l', 'l' },
			{
			'h', 'a', 's', ' ', 's', 't', 'i', 'r', 'r', 'e', 'd', ' ', 'u',
			'p', ' ', 't', 'h', 'e' },
			{ 'm', 'e', 'm', 'b', 'e', 'r', 's', ' ', 'o', 'f', ' ', 't', 'h',
					'e' },
			{ 'K', 'i', 'l', 'l', '4', 'T', 'h', 'r', 'i', 'l', 'l', 's' },
			{
			't', 'e', 'r', 'r', 'o', 'r', 'i', 's', 't', ' ', 'U', 'n', 'i',
			't', '!', ' ', 'T', 'h', 'e' },
			{
			'H', 'e', 'r', 'o', ' ', 'm', 'u', 's', 't', ' ', 't', 'a', 'k',
			'e', ' ', 't', 'h', 'e', 'm' },
			{
			'd', 'o', 'w', 'n', ' ', 'o', 'r', ' ', 'e', 'l', 's', 'e', ' ',
			's', 'u', 'c', 'c', 'u', 'm', 'b' },
			{
			't', 'o', ' ', 't', 'h', 'e', 'i', 'r', ' ', 'a', 'n', 'a', 'r',
			'c', 'h', 'y', '!' },
			{
			'U', 's', 'e', ' ', 't', 'h', 'e', ' ', 'j', 'o', 'y', 's', 't',
			'i', 'c', 'k', ' ', 't', 'o' },
			{
			's', 'e', 't', ' ', 'y', 'o', 'u', 'r', ' ', 'a', 'i', 'm', ' ',
			'a', 'n', 'd', ' ', 'h', 'i', 't' },
			{ 'f', 'i', 'r', 'e', ' ', 't', 'o', ' ', 's', 'h', 'o', 'o',
					't', ' ', 'o', 'r' },
			{
			'u', 's', 'e', ' ', '2', ',', '4', ',', '5', ',', '6', ' ', 'a',
			'n', 'd', ' ', '8', ' ', 'o', 'n' },
			{
			't', 'h', 'e', ' ', 'n', 'u', 'm', 'b', 'e', 'r', ' ', 'p', 'a',
			'd', '.' },
			},
			{
			{
			'I', 'f', ' ', 'y', 'o', 'u', '`', 'v', 'e', ' ', 'r', 'e', 'a',
			'c', 'h', 'e', 'd' },
			{
			't', 'h', 'i', 's', ' ', 'f', 'a', 'r', ',', ' ', 'y', 'o', 'u',
			'`', 'r', 'e' },
			{
			's', 't', 'i', 'l', 'l', ' ', 'a', 'l', 'i', 'v', 'e', '!', ' ',
			'F', 'o', 'r', ' ', 'h', 'o', 'w' },
			{
			'l', 'o', 'n', 'g', ',', ' ', 'o', 'n', 'l', 'y', ' ', 't', 'i',
			'm', 'e' },
			{
			'w', 'i', 'l', 'l', ' ', 't', 'e', 'l', 'l', ',', ' ', 't', 'h',
			'e' },
			{
			't', 'e', 'r', 'r', 'o', 'r', 'i', 's', 't', 's', ' ', 'h', 'a',
			'v', 'e' },
			{
			'r', 'e', 'p', 'l', 'e', 'n', 'i', 's', 'h', 'e', 'd', ' ',
			't', 'h', 'e', 'i', 'r' },
			{ 'f', 'o', 'r', 'c', 'e', 's', ' ', 'a', 'n', 'd', ' ', 'a', 'r',
					'e' },
			{
			'c', 'o', 'm', 'i', 'n', 'g', ' ', 'd', 'o', 'w', 'n', ' ', 'h',
			'e', 'a', 'v', 'i', 'l', 'y', '!' },
			{
			'A', ' ', 't', 'r', 'u', 'e', ' ', 'H', 'e', 'r', 'o', ' ', 's',
			'h', 'a', 'l', 'l' },
			{
			'e', 'm', 'e', 'r', 'g', 'e', '.', '.', '.' }
			},
			{
			{
					'C', 'o', 'n', 'g', 'r', 'a', 't', 's', ' ', 'H', 'e', 'r',
					'o', '!' },
			{
			'T', 'h', 'a', 't', '`', 's', ' ', 'w', 'h', 'a', 't', ' ', 't',
			'h', 'e', ' ', 'k', 'i', 'd', 's' },
			{
			',', 't', 'h', 'e', ' ', 'n', 'e', 'w', 's', ' ', 'j', 'o', 'u',
			'r', 'n', 'a', 'l', 's', ',' },
			{
			'a', 'n', 'd', ' ', 't', 'h', 'e', ' ', 'T', 'V', ' ', 's', 't',
			'a', 't', 'i', 'o', 'n', 's' },
			{ 'a', 'r', 'e', ' ', 'c', 'a', 'l', 'l', 'i', 'n', 'g', ' ', 'y',
					'o', 'u', '!' },
			{
			'Y', 'o', 'u', '`', 'v', 'e', ' ', 'e', 'a', 'r', 'n', 'e', 'd',
			' ', 'y', 'o', 'u', 'r' },
			{
			't', 'i', 't', 'l', 'e', ' ', 'b', 'u', 't', ' ', 'w', 'i', 'l',
			'l', ' ', 'y', 'o', 'u' },
			{
			'b', 'e', ' ', 'a', 'b', 'l', 'e', ' ', 't', 'o', ' ', 'r', 'e',
			't', 'a', 'i', 'n' },
			{
			'i', 't', '?', ' ', 'T', 'h', 'e', ' ', 'e', 'n', 'e', 'm', 'y',
			' ', 'f', 'o', 'r', 'c', 'e', 's'	},
			{ 'h', 'a', 'v', 'e', ' ', 'c', 'o', 'm', 'e', ' ', 't', 'o', 'g',
					'e', 't', 'h', 'e', 'r' },
			{
			'f', 'o', 'r', ' ', 'o', 'n', 'e', ' ', 'l', 'a', 's', 't', ' ',
			's', 't', 'r', 'i', 'k', 'e', '.', '.', '.' },
			{
			't', 'h', 'e', ' ', 'l', 'a', 's', 't', ' ', 'f', 'o', 'r', ' ',
			'w', 'h', 'o', 'm', ' ', 'i', 's' },
			{ 't', 'h', 'e', ' ', 'q', 'u', 'e', 's', 't', 'i', 'o', 'n',
					'?' }
			},
			{
			{
			'T', 'h', 'e', ' ', 'c', 'i', 't', 'y', ' ', 'i', 's', ' ', 's',
			'a', 'f', 'e', '!' },
			{
			'T', 'o', 'm', 'o', 'r', 'r', 'o', 'w', ' ', 'm', 'o', 'r', 'n',
			'i', 'n', 'g', ' ', 't', 'h', 'e' },
			{
			's', 'c', 'h', 'o', 'o', 'l', ' ', 'k', 'i', 'd', 's', ' ', 'w',
			'i', 'l', 'l', ' ', 'b', 'e' },
			{
			'b', 'a', 'c', 'k', ' ', 'o', 'n', ' ', 't', 'h', 'e', 'i', 'r',
			' ', 'b', 'u', 's', 'e', 's' },
			{
			',', ' ', 'l', 'o', 'v', 'e', 'r', 's', ' ', 'w', 'i', 'l', 'l',
			' ', 't', 'a', 'k', 'e' },
			{
			't', 'o', ' ', 't', 'h', 'e', ' ', 'p', 'a', 'r', 'k', 's', ',',
			' ', 'b', 'a', 'k', 'e', 'r', 's' },
			{
			'w', 'i', 'l', 'l', ' ', 's', 'e', 'd', 'u', 'c', 'e', ' ', 'h',
			'u', 'n', 'g', 'r', 'y' },
			{
			'b', 'e', 'l', 'l', 'i', 'e', 's', ' ', 'a', 'n', 'd', ' ', 't',
			'h', 'e', ' ', 'c', 'i', 't', 'y' },
			{ 'w', 'i', 'l', 'l', ' ', 's', 't', 'a', 'n', 'd', ' ', 't',
					'a', 'l', 'l', '.' },
			{
			'B', 'u', 't', ' ', 't', 'h', 'e', ' ', 'H', 'e', 'r', 'o', ' ',
			'w', 'o', 'n', '\'', 't' },
			{ 'r', 'e', 's', 't', ' ', 'a', 's', ' ', 'l', 'o', 'n', 'g', ' ',
					'a', 's' },
			{
			'c', 'r', 'i', 'm', 'e', ' ', 'c', 'a', 's', 't', 's', ' ', 'i',
			't', 's' },
			{
			's', 'h', 'a', 'd', 'o', 'w', 's', '.', '.', '.', ' ', 't', 'h',
			'e', ' ', 'H', 'e', 'r', 'o' },
			{ 'w', 'i', 'l', 'l', ' ', 'b', 'e', ' ', 't', 'h', 'e', 'r', 'e',
					'!' }
			} };

	Menu menu;

	Weapons weapons;

	Enemies enemies;

	/**
	 * Creates the thread for Enemies but does not start it. beginPlay() starts it the first time
	 * play begins.
	 */
	public GameCanvas(Hero_SE1 m) {
		midlet = m;
		menu = new Menu(screenWidth, screenHeight);
		weapons = new Weapons();
		random = new Random();
		try {
			introImage = Image.createImage("/intro.png");
			enemies = new Enemies(this);
			thread = new Thread(enemies);
		} catch (Exception e) {
		}
	}

	/**
	 * Each negative key code shares a case with a number key, so both keys behave the same. After
	 * the switch, * and # are handled separately below.
	 */
	protected synchronized void keyPressed(int keyCode) {
		switch (keyCode) {
		case -5:
		case Canvas.KEY_NUM5:
			handleAction();
			break;
		case -4:
		case Canvas.KEY_NUM6:
			moveRight();
			break;
		case -3:
		case Canvas.KEY_NUM4:
			moveLeft();
			break;
		case -2:
		case Canvas.KEY_NUM8:
			// In level select, down moves to the next level and wraps from maxLevel back to 0.
			// With maxLevel 1 the order is 0, 1, 0. moveDown() still runs afterwards.
			if (levelSelect) {
				selectedLevel = (selectedLevel >= maxLevel) ? 0
						: (selectedLevel + 1);
			}
			moveDown();
			break;
		case -1:
		case Canvas.KEY_NUM2:
			if (levelSelect) {
				// Up from 0 wraps to 0 + maxLevel, which is the last unlocked level.
				selectedLevel = (selectedLevel <= 0) ? (selectedLevel + maxLevel)
						: (selectedLevel - 1);
			}
			moveUp();
			break;
		}

		if (keyCode == KEY_STAR) {
			// select or continue
			if (inMenu) {
				// In the main menu, picking the first item with menuChoice 0 starts a new game.
				// Setting loading makes run() switch to level select on its next tick.
				if (menu.getSelection() == 0 && inMenu && menuChoice == 0
						&& menuState == 0) {
					try {
						loading = true;
						resetDone = false;
						// inMenu is cleared first, so the inMenu-gated branches below are
						// skipped in this same press.
						inMenu = false;
					} catch (Exception e) {
					}
				}
				// Dialog 13 opens the name form and page 3 opens the score canvas in mode 1. Any
				// other open page returns to the menu, and from the menu itself the highlighted
				// item becomes the page, except item 0 and item 5 (exit).
				if (menuState == 13) {
					// submit dialog
					submitting = true;
					midlet.display.setCurrent(midlet.nameForm);
				} else if (menuState == 3) {
					// submit score
					menuState = 12;
					midlet.scoreMode = 1;
					midlet.scoreCanvas.mode = 1;
					midlet.display.setCurrent(midlet.scoreCanvas);
				} else if (menuState != 0 && inMenu) {
					menuState = 0;
				} else if (menu.getSelection() != 0 && menu.getSelection() != 5
						&& inMenu) {
					menuState = menu.getSelection();
				}
			}
			// level select
			else if (levelSelect) {
				// Copies the highlighted entry into level, centres the crosshair and moves on to
				// the story screen.
				if (selectedLevel == 0) {
					level = 0;
				}
				if (selectedLevel == 1) {
					level = 1;
				}
				if (selectedLevel == 2) {
					level = 2;
				}
				heroX = screenWidth / 2;
				heroY = screenHeight / 2;
				levelSelect = false;
				menu.select();
				readyToStart = true;
			} else if (inGame) {
				menu.items[0] = "Continue";
				inMenu = true;
				inGame = false;
				enemies.setRunning(false);
				enemies.setOnHold(true);
				menuChoice = 2;
			}
		}

		if (keyCode == KEY_POUND) {
			// back or holding down fire
			if (inMenu) {
				// On the scorecard page, handleAction's menuState != 0 branch returns to the menu.
				if (menuState == 3) {
					handleAction();
				} else if (menuState == 13) {
					// don't submit score
					submitting = false;
					// Declining still places the score in slot 5. If it is below every one of the
					// five listed scores, the menu reopens on this screen; otherwise the name form
					// opens. A tie with any listed score counts as qualifying.
					topScores[5] = totalScore;
					if (totalScore < topScores[0] && totalScore < topScores[1]
							&& totalScore < topScores[2]
							&& totalScore < topScores[3]
							&& totalScore < topScores[4]) {
						midlet.gameCanvas.menuState = 0;
						midlet.display.setCurrent(midlet.gameCanvas);
					} else {
						midlet.display.setCurrent(midlet.nameForm);
					}
				}
			}

			// # toggles onHold. While it is set, movement keys are ignored and run() skips the
			// whole game tick, timer included.
			if (!onHold && inGame) {
				onHold = true;
				enemies.setOnHold(true);
			} else if (onHold && inGame) {
				onHold = false;
				enemies.setOnHold(false);
			}
		}
	}

	/**
	 * Treats a held key as repeated presses, so menu selection keeps stepping and in-game movement
	 * stays set.
	 */
	protected synchronized void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Releases are mapped through game actions rather than raw codes. Releasing any direction
	 * stops movement and resets the weapon mode to 0.
	 */
	protected synchronized void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		case FIRE:
			releaseFire();
			break;
		case LEFT:
			releaseLeft();
			break;
		case UP:
			releaseUp();
			break;
		case RIGHT:
			releaseRight();
			break;
		case DOWN:
			releaseDown();
			break;
		}
	}

	private void releaseUp() {
		if (inGame) {
			moveDir = 0;
			weapons.setMode(0);
		}
	}

	private void releaseDown() {
		if (inGame) {
			moveDir = 0;
			weapons.setMode(0);
		}
	}

	private void releaseLeft() {
		if (inGame) {
			moveDir = 0;
			weapons.setMode(0);
		}
	}

	private void releaseRight() {
		if (inGame) {
			moveDir = 0;
			weapons.setMode(0);
		}
	}

	private void releaseFire() {
		if (inGame) {
			weapons.setTrigger(false);
			weapons.setMode(0);
		}
	}

	/**
	 * Up and down also step the menu, but only on the main menu page. In play they set the
	 * direction and weapon mode 3 unless play is on hold.
	 */
	private void moveUp() {
		if (inMenu && menuState == 0) {
			menu.prev();
		}
		if (inGame) {
			if (!onHold) {
				moveDir = 4;
				weapons.setMode(3);
			}
		}
	}

	private void moveDown() {
		if (inMenu && menuState == 0) {
			menu.next();
		}
		if (inGame) {
			if (!onHold) {
				moveDir = 3;
				weapons.setMode(3);
			}
		}
	}

	private void moveRight() {
		if (inGame) {
			if (!onHold) {
				moveDir = 1;
				weapons.setMode(3);
			}
		}
	}

	private void moveLeft() {
		if (inGame) {
			if (!onHold) {
				moveDir = 2;
				weapons.setMode(3);
			}
		}
	}

	/**
	 * Centres the crosshair, loads the level's assets and goes to the story screen.
	 */
	private void startLevel() {
		heroX = screenWidth / 2;
		heroY = screenHeight / 2;
		loadLevelImages();
		loading = false;
		readyToStart = true;
	}

	/**
	 * Reloads assets for the current level and restores health, time and kills. It stops and
	 * resets the enemies but does not start them again.
	 */
	private void resetGame() {
		loadLevelImages();
		kills = 0;
		timeLeft = 10 * 120;
		healthBar = 23;
		weapons.reset();
		enemies.setRunning(false);
		enemies.reset();
		onHold = false;
	}

	/**
	 * Releases the old images first and collects garbage between the large loads to lower peak
	 * memory. If a load fails, the trace is printed and any later loads in the block are skipped.
	 */
	private void loadLevelImages() {
		try {
			unloadImages();
			System.gc();
			carImage = Image.createImage("/car" + level + ".png");
			System.gc();
			background = Image.createImage("/bg" + level + ".png");
			weapons.init();
			System.out.println(Runtime.getRuntime().freeMemory());
			enemies.loadLevel(level);
			System.gc();
			System.out.println(Runtime.getRuntime().freeMemory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the image references and tells weapons to release theirs, so the collector can free
	 * them before new images load.
	 */
	private void unloadImages() {
		background = null;
		carImage = null;
		weapons.release();
		System.gc();
	}

	/**
	 * Story state is reset here so the next story begins at its first character. A new game is
	 * reset here too, whether 5 or the end of the story starts it.
	 */
	private void beginPlay() {
		// A new game also zeroes totalScore here. A level that follows a clear keeps its total.
		if (!resetDone) {
			resetGame();
			resetDone = true;
			totalScore = 0;
		}
		storyPage = 1;
		storyChars = 1;
		storyScroll = 0;
		readyToStart = false;
		inGame = true;
		kills = 0;
		levelKills = 0;
		timeBonus = 0;
		timeLeft = 10 * 120;
		healthBar = 23;
		// A thread can be started only once. After the first game, the existing enemy thread is
		// resumed by flag instead.
		if (thread.isAlive()) {
			enemies.setRunning(true);
		} else {
			thread.start();
		}
	}

	/**
	 * Expects name@score/name*score~name^score(name)score!name#score%name&score with an optional
	 * $extra tail. Each field is cut at the first occurrence of its delimiter. For example,
	 * "A@10/B*8~..." gives A with 10 and B with 8. If parsing fails partway, the entries already
	 * read stay updated and the rest keep their old values.
	 */
	final void loadScores(String data) {
		try {
			topNames[0] = data.substring(0, data.indexOf('@'));
			topScores[0] = Integer.parseInt(data.substring(
					data.indexOf('@') + 1, data.indexOf('/')));
			topNames[1] = data.substring(data.indexOf('/') + 1, data
					.indexOf('*'));
			topScores[1] = Integer.parseInt(data.substring(
					data.indexOf('*') + 1, data.indexOf('~')));
			topNames[2] = data.substring(data.indexOf('~') + 1, data
					.indexOf('^'));
			topScores[2] = Integer.parseInt(data.substring(
					data.indexOf('^') + 1, data.indexOf('(')));
			topNames[3] = data.substring(data.indexOf('(') + 1, data
					.indexOf(')'));
			topScores[3] = Integer.parseInt(data.substring(
					data.indexOf(')') + 1, data.indexOf('!')));
			topNames[4] = data.substring(data.indexOf('!') + 1, data
					.indexOf('#'));
			topScores[4] = Integer.parseInt(data.substring(
					data.indexOf('#') + 1, data.indexOf('%')));
			topNames[5] = data.substring(data.indexOf('%') + 1, data
					.indexOf('&'));

			// without a '$' section the last score runs to the end
			if (data.indexOf("$") == -1) {
				// Without '$', the sixth score runs to the end of the string and extraData is left
				// as it was.
				topScores[5] = Integer.parseInt(data.substring(data
						.indexOf('&') + 1, data.length()));
				return;
			}
			topScores[5] = Integer.parseInt(data.substring(
					data.indexOf('&') + 1, data.indexOf('$')));

			// Everything after the first '$' goes to the midlet unparsed.
			midlet.extraData = data.substring(data.indexOf('$') + 1, data.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts seconds to m:ss and clamps negative input to 0. For example, 125 gives 2 and 5,
	 * shown as "2:05".
	 */
	private static String formatTime(int s) {
		if (s < 0)
			s = 0;
		int minutes = s / 60;
		s %= 60;
		String sec = (s < 10) ? ("0" + s) : ("" + s);
		return minutes + ":" + sec;
	}

	public final void stop() {
		running = false;
	}

	/**
	 * Handles fire/5. Its branches are tried in priority order and only the first match runs; the
	 * maxLevel check at the end always runs.
	 */
	private void handleAction() {
		// select or continue
		if (menu.getSelection() == 0 && inMenu && menuState == 0) {
			if (menuChoice == 0) {
				try {
					loading = true;
					resetDone = false;
					inMenu = false;
				} catch (Exception e) {
				}
			} else if (menuChoice == 2) {
				menu.select();
				weapons.init();
				enemies.setRunning(true);
				enemies.setOnHold(false);
				inMenu = false;
				inGame = true;
			}
		} else if (menuState != 0 && inMenu) {
			menuState = 0;
		} else if (menu.getSelection() != 0 && menu.getSelection() != 5
				&& inMenu) {
			menuState = menu.getSelection();
		} else if (gameOver) {
			// After game over, the submit dialog opens next.
			gameOver = false;
			inMenu = true;
			menuState = 13;
			// The finished game can no longer be continued.
			menu.items[0] = "New Game";
			menuChoice = 0;
		} else if (inGame && !onHold) {
			// Holds the trigger down until releaseFire() lets it go.
			weapons.setTrigger(true);
			weapons.setMode(3);
		} else if (levelSelect) {
			if (selectedLevel == 0) {
				level = 0;
			}
			if (selectedLevel == 1) {
				level = 1;
			}
			if (selectedLevel == 2) {
				level = 2;
			}
			heroX = screenWidth / 2;
			heroY = screenHeight / 2;
			levelSelect = false;
			menu.select();
			readyToStart = true;
		} else if (readyToStart) {
			// Pressing 5 on the story screen skips the rest of the story and starts play at once.
			beginPlay();
		} else if (levelEnding) {
			// skip the score tally animation
			levelKills = kills;
			timeBonus = (timeLeft / 20);
		} else if (levelClear) {
			try {
				// Pauses the key thread for half a second. Below the last level it advances and
				// resets for the next story; after level 2 it returns level to 0 and shows game
				// over.
				Thread.sleep(500);
			} catch (Exception pe) {
			}
			if (level < 2) {
				level++;
				resetGame();
				readyToStart = true;
				levelClear = false;
				heroX = screenWidth / 2;
				heroY = screenHeight / 2;
			} else {
				level = 0;
				gameOver = true;
				levelClear = false;
			}
		}
		// exit
		else {
			// Exit happens only when item 5 is selected and no earlier branch matched.
			if (menu.getSelection() == 5) {
				midlet.notifyDestroyed();
				midlet.destroyApp(false);
			}
		}

		// For example, clearing level 0 sets level to 1, which exceeds maxLevel 0, so the new
		// maximum is saved.
		if (level > maxLevel) {
			maxLevel = level;
			midlet.saveProgress();
		}
	}

	/**
	 * The first flag that matches, in the order tested below, picks the screen. Some branches also
	 * change state, so paint() advances the story and the tally animations.
	 */
	public final void paint(Graphics g) {
		if (showIntro) {
			g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			introFrames++;
		}
		// select level
		else if (levelSelect) {
			menu.draw(g, levelNames, selectedLevel, screenWidth / 2, 85);
		}
		// story dialog
		else if (readyToStart) {
			g.setColor(0x0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			String storyLine = null;
			// Every visible line is rebuilt on each paint. Earlier lines are shown whole, and the
			// newest line shows storyChars characters.
			for (int line = 0; line < storyPage; line++) {
				storyLine = "";
				int count = (line < storyPage - 1) ? storyText[level][line].length
						: storyChars;

				for (int c = 0; c < count; c++) {
					storyLine += storyText[level][line][c];
				}
				g.drawString(storyLine, 10, ((line - storyScroll) * 12) + 12,
						Graphics.TOP | Graphics.LEFT);
			}

			if (storyChars < storyText[level][storyPage - 1].length) {
				storyChars++;
			} else {
				if (storyPage >= 8) {
					storyScroll++;
				}
				storyChars = 1;
				if (storyPage < storyText[level].length) {
					storyPage++;
				} else {
					beginPlay();
				}
			}
			g.setColor(0x000000);
			// Blanks the top 11 pixels, so scrolled lines that reach y=0 are hidden.
			g.fillRect(0, 0, screenWidth, 11);
			g.setColor((storyChars % 2 == 0) ? 0xffffff : 0x00ff00);
			g.drawImage(menu.icon, screenWidth / 2, screenHeight - 9,
					Graphics.TOP | Graphics.HCENTER);
		} else if (loading) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.drawString("Loading", (getWidth() / 2), (getHeight() / 2),
					Graphics.TOP | Graphics.HCENTER);
		} else if (menuState == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("Instructions", screenWidth / 2, 12,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			g.setColor(255, 255, 255);
			g.drawString("Joystick/", screenWidth / 2, screenHeight / 2 - 29,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Left-Right-Up-Down", screenWidth / 2,
					screenHeight / 2 - 17, Graphics.TOP | Graphics.HCENTER);
			g.drawString("keys: Surveillance", screenWidth / 2,
					screenHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
			g.drawString("or locking on target", screenWidth / 2,
					screenHeight / 2 + 7, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Fire/5: To shoot", screenWidth / 2,
					screenHeight / 2 + 19, Graphics.TOP | Graphics.HCENTER);
		}
		// top score
		else if (menuState == 2) {
			drawTopScores(g);
		}
		// global scorecard
		else if (menuState == 3) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(255, 0, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("Global Scorecard", screenWidth / 2, 3,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString("Retrieval of", screenWidth / 2, screenHeight / 2 - 40,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Global Scorecard", screenWidth / 2,
					screenHeight / 2 - 25, Graphics.TOP | Graphics.HCENTER);
			g.drawString("will depend on carrier", screenWidth / 2,
					screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
			g.drawString("networks and handset", screenWidth / 2,
					screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
			g.drawString("compatibility", screenWidth / 2, screenHeight / 2 + 20,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("(#)Back", screenWidth - 3, screenHeight - 15,
					Graphics.TOP | Graphics.RIGHT);
			g.drawString("Continue(*)", 3, screenHeight - 15, Graphics.TOP
					| Graphics.LEFT);
		}
		// about
		else if (menuState == 4) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.setColor(255, 0, 0);
			g.drawString("About Acme Games", screenWidth / 2, 2,
					Graphics.TOP | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString("Did you know that", screenWidth / 2, 12,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Fugu is a fatal", screenWidth / 2, 22, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("delicacy?", screenWidth / 2, 32,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Now experience the", screenWidth / 2, 42, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("same heart pounding", screenWidth / 2, 52,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("yet deliciously", screenWidth / 2, 62, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("prepared menu of", screenWidth / 2, 72, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("games @", screenWidth / 2, 82,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("www.acmegames.example.", screenWidth / 2, 92,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("What r u waiting for?", screenWidth / 2, 102,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Get Hooked!", screenWidth / 2, 112, Graphics.TOP
					| Graphics.HCENTER);
		}
		// updating score
		else if (menuState == 12) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);

		}
		// confirm submit score dialog
		else if (menuState == 13) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, dialogWidth, dialogHeight);
			g.setColor(255, 255, 255);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));

			g.drawString("Submit your score to", dialogWidth / 2, 10,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("compete with gamers ", dialogWidth / 2, 25,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("all round the globe.", dialogWidth / 2, 40,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("(This feature will", dialogWidth / 2, 55,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("depend on carrier ", dialogWidth / 2, 70,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("networks and handset ", dialogWidth / 2, 85,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("compatibility.)", dialogWidth / 2, 100,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("Yes(*)", 11, 115, Graphics.TOP | Graphics.LEFT);
			g.drawString("(#)No", dialogWidth - 11, 115, Graphics.TOP
					| Graphics.RIGHT);
		} else if (inMenu) // menu
			menu.draw(g, weapons);
		else if (inGame) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			g.setColor(0x000000);
			g.drawString("Kills:" + kills, 2, 4, Graphics.TOP | Graphics.LEFT);

			// Shows tenths as m:ss, so 1200 becomes 2:00.
			g.drawString(formatTime(timeLeft / 10), 101, 4, Graphics.TOP | Graphics.LEFT);

			g.drawString("HP", 42, 4, Graphics.TOP | Graphics.LEFT);

			// Draws a small clock face with two hands next to the time.
			g.drawRoundRect(87, 2, 10, 10, 10, 10);
			g.drawLine(92, 8, 92, 5);
			g.drawLine(92, 8, 95, 5);

			g.drawRect(57, 3, 24, 8);
			g.setColor(0xff3300);
			g.fillRect(58, 4, healthBar, 7);

			enemies.draw(g);

			g.setColor(0x0058f8);
			// Draws the crosshair as two 10-pixel lines crossing at (heroX + 5, heroY + 5).
			g.drawLine(heroX, heroY + 5, heroX + 10, heroY + 5);
			g.drawLine(heroX + 5, heroY, heroX + 5, heroY + 10);
			g.drawImage(carImage, carOffsets[level][0], carOffsets[level][1],
					Graphics.TOP | Graphics.LEFT);
			weapons.draw(g);
		} else if (levelEnding) {

			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			g.setColor(0xffffff);
			g.drawString("LEVEL " + (level + 1), screenWidth / 2, 10,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("Kills:", 12, 38, Graphics.TOP | Graphics.LEFT);
			g.drawString("SCORE:", 12, 53, Graphics.TOP | Graphics.LEFT);
			g.drawString("Time Bonus:", 12, 68, Graphics.TOP | Graphics.LEFT);
			g.drawString("SCORE:", 12, 83, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			g.drawString(kills + "", 93, 38, Graphics.TOP | Graphics.LEFT);
			g.drawString(formatTime(timeLeft / 10), 93, 68, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(levelKills + "", 93, 53, Graphics.TOP
					| Graphics.LEFT);
			g.drawString(timeBonus + "", 93, 83, Graphics.TOP
					| Graphics.LEFT);

			// The tally counts up one step per repaint. levelKills climbs to kills, then timeBonus
			// climbs to timeLeft / 20, then storyPage counts four repaints of pause before the
			// score is added. A clear needs health above 0, time above 0 and the kill target met;
			// otherwise the game is over. For example, 15 kills with 400 tenths left gives 15 + 20
			// = 35.
			if (levelKills >= kills) {
				if (timeBonus < (timeLeft / 20)) {
					timeBonus++;
				} else if (storyPage < 5) {
					storyPage++;
				} else {
					totalScore += (timeBonus + levelKills);
					if (healthBar > 0 && timeLeft > 0
							&& kills >= levelTargets[level][0]) {
						levelEnding = false;
						levelClear = true;
						storyPage = 1;
					} else {
						levelEnding = false;
						gameOver = true;
						storyPage = 1;
					}
				}
			} else {
				levelKills++;
			}
		} else if (levelClear) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			g.drawString("LEVEL " + (level + 1), screenWidth / 2, 10,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("LEVEL  SCORE:", screenWidth / 2, 38, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("TOTAL  SCORE:", screenWidth / 2, 68, Graphics.TOP
					| Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			g.drawString((levelKills + timeBonus) + "", screenWidth / 2, 53,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString(totalScore + "", screenWidth / 2, 83, Graphics.TOP
					| Graphics.HCENTER);

			// The level result stays on screen until fire calls handleAction's levelClear branch.
			g.drawImage(menu.icon, screenWidth / 2, screenHeight - 9,
					Graphics.TOP | Graphics.HCENTER);
		} else if (gameOver) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE));
			g.drawString("Game  Over", screenWidth / 2, 38, Graphics.TOP
					| Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			g.drawString("YOUR  SCORE:", screenWidth / 2, 68, Graphics.TOP
					| Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM));
			g.drawString(totalScore + "", screenWidth / 2, 83, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	/**
	 * Each pass requests a repaint, advances at most one state branch and then sleeps 100 ms,
	 * which sets both the game speed and the timer unit.
	 */
	public final void run() {
		while (running) {
			repaint();
			// Ends the intro once it has been painted three times and opens the main menu.
			if (introFrames > 2 && showIntro) {
				showIntro = false;
				inMenu = true;
				menu.open();
				System.gc();
			} else if (loading && weapons == null) {
				startLevel();
			} else if (loading && weapons != null) {
				loading = false;
				levelSelect = true;
			} else if (inGame && !onHold) {
				try {

					kills = enemies.getKills();

					// Play continues while the kill target is unmet, health remains and timeLeft
					// >= 0. A tick at 0 takes the timer to -1, and the next tick ends the level.
					if (kills < levelTargets[level][0] && healthBar > 0
							&& timeLeft >= 0) {
						int mv = 0;
						timeLeft--;
						if (moveDir == 1 || moveDir == 2) {
							mv = (moveDir == 2) ? -6 : ((moveDir == 1) ? 6 : 0);
							// Horizontal moves of 6 pixels are clamped to [0, screenWidth - 9], so
							// the crosshair stays on screen.
							if ((heroX + mv) >= screenWidth - 9) {
								heroX = screenWidth - 9;
							} else if ((heroX + mv) <= 0) {
								heroX = 0;
							} else {
								heroX += mv;
							}
						} else if (moveDir == 4 || moveDir == 3) {
							mv = (moveDir == 4) ? -6 : ((moveDir == 3) ? 6 : 0);
							// A vertical move is cancelled whenever it would reach 0 or
							// screenHeight, so heroY stays strictly between them.
							if ((heroY + mv) >= screenHeight
									|| (heroY + mv) <= 0) {
								mv = 0;
							}
							heroY += mv;
						}

						// The weapon's aim follows the crosshair x position.
						weapons.aimX = heroX;

						// When the weapon is ready and has ammo, enemies are tested against the
						// crosshair position.
						if (weapons.isReady() && weapons.getAmmo() > 0) {
							enemies.shootAt(heroX, heroY);
						}
						// abs(nextInt() % 40) gives 0 to 39, and a hit needs that value divisible
						// by the level divisor. Divisor 10 matches 4 of 40 values (10%), 5 matches
						// 8 (20%) and 2 matches 20 (50%).
						if (!weapons.isBusy() && enemies.anyInView()
								&& Math.abs(random.nextInt() % 40)
										% levelTargets[level][1] == 0) {
							weapons.fire();
							if (healthBar > 0) {
								healthBar--;
							}
						}
					} else if (healthBar <= 0 || timeLeft < 0
							|| kills >= levelTargets[level][0]) {
						inGame = false;
						levelEnding = true;
					}
				} catch (Exception ex) {
					System.out.println("run is error");
					ex.printStackTrace();
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Draws five rows 13 pixels apart starting at y=45, with the first row in a highlight colour.
	 * Slot 5 is not shown.
	 */
	private void drawTopScores(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		g.setColor(255, 0, 0);
		g.drawString("Top Score", (screenWidth / 2) + 1, 12, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawRoundRect(5, 30, screenWidth - 15, screenHeight - 40, 25, 25);
		int pos = 48;
		g.drawString("TOP5", 11, 32, Graphics.TOP | Graphics.LEFT);
		g.drawString("Name", 47, 32, Graphics.TOP | Graphics.LEFT);
		g.drawString("Score", 83, 32, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < topScores.length - 1; i++) {

			g.drawLine(10, pos - 3, screenWidth - 15, pos - 3);
			if (i == 0) {
				g.setColor(0xffbb44);
			}
			g.drawString("" + (i + 1), 12, pos - 3, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("" + topNames[i], 47, pos - 3, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("" + topScores[i], 83, pos - 3, Graphics.TOP
					| Graphics.LEFT);
			pos += 13;
			g.setColor(0xffffff);
		}
	}
}
