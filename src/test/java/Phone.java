import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game headless in MicroEmulator once a JVM; before each test the MIDlet is started
 * again with an empty record store, so each test begins on the main menu.
 */
public abstract class Phone {

	static Hero_SE1 midlet;
	static GameCanvas canvas;

	@Before
	public void fresh() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--propertiesjad", "src/test/resources/test.jad", "Hero_SE1" });
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Hero_SE1
					&& ((Hero_SE1) MIDletBridge.getCurrentMIDlet()).gameCanvas != null);
			midlet = (Hero_SE1) MIDletBridge.getCurrentMIDlet();
			canvas = midlet.gameCanvas;
		} else {
			try {
				RecordStore.deleteRecordStore("progress");
			} catch (Exception e) {
			}
			restart();
		}
		waitFor(() -> canvas.inMenu);
	}

	/** Stops the MIDlet and starts it again, as a user who quits and comes back. */
	static void restart() {
		midlet.destroyApp(true);
		midlet.display = null;
		midlet.startApp();
		canvas = midlet.gameCanvas;
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and lets go of a key. */
	static void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** From the menu: New Game, the first level, and 5 on the story. */
	static void startGame() {
		key(Canvas.KEY_NUM5);
		waitFor(() -> canvas.levelSelect);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		assertTrue(canvas.inGame);
	}

	/** Ends the level being played with these kills and health, skipping the tally with 5. */
	static void endLevel(int kills, int health) {
		canvas.enemies.kills = kills;
		canvas.healthBar = health;
		waitFor(() -> canvas.levelEnding);
		key(Canvas.KEY_NUM5);
		waitFor(() -> !canvas.levelEnding);
	}
}
