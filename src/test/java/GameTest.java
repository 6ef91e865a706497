/*
 * Drives the game through the shared Phone harness by calling the canvas's key handlers directly,
 * then polling or asserting on its fields. It covers menu navigation, level choice and the story,
 * aiming and shooting, pausing, clearing and unlocking levels, the top-score table with its name
 * form, and progress kept over a restart. Each test begins on the main menu with an empty record
 * store, and startGame and endLevel reach play or a level's end quickly.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GameTest extends Phone {

	@Test
	public void menuScreensOpenAndGoBack() {
		// Each pass presses 8 once more, so item n is reached after n presses; item 3 is only
		// stepped past and never opened here.
		for (int item = 1; item <= 4; item++) {
			key(Canvas.KEY_NUM8);
			if (item == 3) {
				continue;
			}
			key(Canvas.KEY_NUM5);
			assertEquals(item, canvas.menuState);
			// Instructions, item 2, is left with * and the others with 5; either way menuState
			// must return to 0.
			key(item == 2 ? Canvas.KEY_STAR : Canvas.KEY_NUM5);
			assertEquals(0, canvas.menuState);
		}
	}

	@Test
	public void levelSelectCyclesUnlockedLevelsAndTheStoryLeadsToPlay() {
		// Unlocking level 1 gives two entries to cycle: 8 steps from 0 to 1 and wraps to 0, and 2
		// wraps from 0 back to 1.
		canvas.maxLevel = 1;
		key(Canvas.KEY_NUM5);
		waitFor(() -> canvas.levelSelect);
		key(Canvas.KEY_NUM8);
		assertEquals(1, canvas.selectedLevel);
		key(Canvas.KEY_NUM8);
		assertEquals(0, canvas.selectedLevel);
		key(Canvas.KEY_NUM2);
		assertEquals(1, canvas.selectedLevel);
		key(Canvas.KEY_NUM5);
		assertEquals(1, canvas.level);
		// storyPage above 1 shows the story is advancing by itself; 5 then skips to play, where
		// storyPage must read 1.
		waitFor(() -> canvas.storyPage > 1);
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.inGame);
		assertEquals(1, canvas.storyPage);
	}

	@Test
	public void storyThatEndsByItselfStartsALoadedLevel() {
		key(Canvas.KEY_NUM5);
		waitFor(() -> canvas.levelSelect);
		key(Canvas.KEY_NUM5);
		// Jumping storyPage to the first story's page count ends it with no key, so the canvas
		// must start the level itself; a background and ammo above zero show the level loaded.
		canvas.storyPage = canvas.storyText[0].length;
		waitFor(() -> canvas.inGame);
		assertTrue(canvas.background != null && canvas.weapons.getAmmo() > 0);
	}

	@Test
	public void crosshairStaysOnScreenShotsKillAndHitsAndClockRun() {
		startGame();
		// Holding key code -4 must carry heroX to screenWidth - 9 and stop there rather than leave
		// the screen.
		canvas.keyPressed(-4);
		waitFor(() -> canvas.heroX == canvas.screenWidth - 9);
		canvas.keyReleased(-4);
		canvas.keyPressed(Canvas.KEY_NUM2);
		sleep(1500);
		assertTrue(canvas.heroY > 0);
		canvas.keyReleased(-1);
		// Only enemies with more than 5 ticks of life are aimed at: at one tick per 100 ms, the
		// 250 ms hold spends about 3, so the enemy is still in view when the shot lands.
		waitFor(() -> {
			for (int i = 0; i < Enemies.COUNT; i++) {
				if (canvas.enemies.life[i] > 5) {
					canvas.heroX = canvas.enemies.x[i] + 1;
					canvas.heroY = canvas.enemies.y[i] + 3;
					canvas.keyPressed(-5);
					sleep(250);
					canvas.keyReleased(-5);
				}
			}
			return canvas.kills > 0;
		});
		// A kill must have spent at least one of the ROUNDS.
		assertTrue(canvas.weapons.getAmmo() < Weapons.ROUNDS);
		waitFor(() -> canvas.healthBar < 23);
		assertTrue(canvas.timeLeft < 10 * 120);
	}

	@Test
	public void pauseAndHoldStopTheClock() {
		// * opens the pause menu, whose item 0 becomes Continue; timeLeft must not move there nor
		// while # holds the game, and a second # must let it count down again.
		startGame();
		key(Canvas.KEY_STAR);
		assertEquals("Continue", canvas.menu.items[0]);
		int time = canvas.timeLeft;
		sleep(300);
		assertEquals(time, canvas.timeLeft);
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.inGame);
		key(Canvas.KEY_POUND);
		time = canvas.timeLeft;
		sleep(300);
		assertEquals(time, canvas.timeLeft);
		key(Canvas.KEY_POUND);
		int held = canvas.timeLeft;
		waitFor(() -> canvas.timeLeft < held);
	}

	@Test
	public void clearedLevelUnlocksTheNextWhoseTallyStartsAfresh() {
		// Setting 15 kills must end the level; the tally starts below 15, 5 jumps it to 15, and
		// the score becomes 15 + timeBonus.
		startGame();
		canvas.enemies.kills = 15;
		waitFor(() -> canvas.levelEnding);
		assertTrue(canvas.levelKills < 15);
		key(Canvas.KEY_NUM5);
		assertEquals(15, canvas.levelKills);
		waitFor(() -> canvas.levelClear);
		int firstScore = canvas.totalScore;
		assertEquals(15 + canvas.timeBonus, firstScore);
		// 5 moves to the unlocked level 1 and another 5 starts it; its tally must count only its
		// own 3 kills, adding 3 + timeBonus to the first score.
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.readyToStart);
		assertEquals(1, canvas.level);
		assertEquals(1, canvas.maxLevel);
		key(Canvas.KEY_NUM5);
		canvas.enemies.kills = 3;
		canvas.healthBar = 0;
		waitFor(() -> canvas.gameOver);
		assertEquals(3, canvas.levelKills);
		assertEquals(firstScore + 3 + canvas.timeBonus, canvas.totalScore);
	}

	@Test
	public void clearingTheThirdLevelEndsTheGame() {
		// With maxLevel 2, the 2 key wraps the selection from 0 to 2, so clearing that last level
		// must end the game with level 0.
		canvas.maxLevel = 2;
		key(Canvas.KEY_NUM5);
		waitFor(() -> canvas.levelSelect);
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		endLevel(30, 23);
		assertTrue(canvas.levelClear);
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.gameOver);
		assertEquals(0, canvas.level);
	}

	@Test
	public void topFiveScoreIsNamedAndListedAboveAnEqualOne() {
		// Copying the total into topScores[0] makes a tie, which commandAction must list above the
		// older entry, pushing the old first name, A, to slot 1.
		startGame();
		endLevel(2, 0);
		canvas.topScores[0] = canvas.totalScore;
		key(Canvas.KEY_NUM5);
		assertEquals(13, canvas.menuState);
		key(Canvas.KEY_POUND);
		waitFor(() -> midlet.display.getCurrent() == midlet.nameForm);
		// Empty, and holding the @ or $ delimiter: each is refused, so the form stays current.
		for (String refused : new String[] { "", "A@B", "C$" }) {
			midlet.nameField.setString(refused);
			midlet.commandAction(null, midlet.nameForm);
			assertSame(midlet.nameForm, midlet.display.getCurrent());
		}
		midlet.nameField.setString("ANN");
		midlet.commandAction(null, midlet.nameForm);
		waitFor(() -> midlet.display.getCurrent() == canvas);
		assertEquals(2, canvas.menuState);
		assertEquals("ANN", canvas.topNames[0]);
		assertEquals(canvas.totalScore, canvas.topScores[0]);
		assertEquals("A", canvas.topNames[1]);
		key(Canvas.KEY_NUM5);
		assertEquals(0, canvas.menuState);
		assertFalse(canvas.loading);
	}

	@Test
	public void yesOnTheSubmitDialogOpensTheNameFormWithoutANewGame() {
		// * on the score screen sets submitting, so the next OK on the name form goes to the
		// global scorecard in mode 2 rather than into the local table.
		startGame();
		endLevel(2, 0);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_STAR);
		assertTrue(canvas.submitting);
		assertFalse(canvas.loading);
		waitFor(() -> midlet.display.getCurrent() == midlet.nameForm);
	}

	@Test
	public void lowScoreAfterAPauseLeadsToAFreshNewGame() {
		// The pause turns item 0 into Continue; with every slot at 1000 the score is too low, and
		// # must restore New Game while keeping the old total until startGame clears it.
		startGame();
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM5);
		endLevel(2, 0);
		java.util.Arrays.fill(canvas.topScores, 1000);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_POUND);
		assertEquals(0, canvas.menuState);
		assertSame(canvas, midlet.display.getCurrent());
		assertEquals("New Game", canvas.menu.items[0]);
		assertNotEquals(0, canvas.totalScore);
		startGame();
		assertEquals(0, canvas.totalScore);
	}

	@Test
	public void unlockedLevelsAndTableOutliveARestart() {
		// Clearing level 0 unlocks level 1, and OK with totalScore 7 saves the table through
		// saveProgress; restart then runs startApp, which must read both back from the progress
		// record.
		startGame();
		endLevel(15, 23);
		key(Canvas.KEY_NUM5);
		canvas.totalScore = 7;
		midlet.nameField.setString("BOB");
		midlet.commandAction(null, midlet.nameForm);
		restart();
		waitFor(() -> canvas.inMenu);
		assertEquals(1, canvas.maxLevel);
		assertEquals("BOB", canvas.topNames[0]);
		assertEquals(7, canvas.topScores[0]);
	}
}
