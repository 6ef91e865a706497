/*
 * Runs the global scorecard against a score server process on port 18765, which test.jad names,
 * checking a fetch of the table, a named submission and the path with no server. The process is
 * kept between tests, started or stopped as each one needs, and destroyed after the class.
 */
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The global scorecard against stubs/ScoreServer.java, on the port that test.jad names. */
public class ScorecardTest extends Phone {

	static Process server;

	/**
	 * Starting polls until a socket connects, because start returns before the server listens;
	 * stopping waits for the process to end so the port is free.
	 */
	static void server(boolean on) throws Exception {
		if (!on && server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		} else if (on && server == null) {
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"stubs/ScoreServer.java", "18765").inheritIO().start();
			waitFor(() -> {
				try (Socket s = new Socket("localhost", 18765)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server(false);
	}

	static void openGlobalScorecard() {
		// Three presses of 8 move from New Game to item 3.
		for (int i = 0; i < 3; i++) {
			key(Canvas.KEY_NUM8);
		}
		key(Canvas.KEY_NUM5);
		assertEquals(3, canvas.menuState);
	}

	@Test
	public void globalScorecardListsTheServersTableAndHashGoesBack() throws Exception {
		server(true);
		openGlobalScorecard();
		// # goes back to the menu; 5 reopens the scorecard and * starts a fetch, menuState 12
		// while waiting, until the table arrives and menuState is 2.
		key(Canvas.KEY_POUND);
		assertEquals(0, canvas.menuState);
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_STAR);
		assertEquals(12, canvas.menuState);
		waitFor(() -> canvas.menuState == 2 && midlet.display.getCurrent() == canvas);
		// The server fills an empty sixth place with "-".
		assertEquals("-", canvas.topNames[5]);
	}

	@Test
	public void submittedScoreIsKeptAndListedByName() throws Exception {
		server(true);
		startGame();
		endLevel(2, 0);
		// commandAction hands SUE to ScoreCanvas in mode 2, which posts it with ?score=totalScore;
		// the server's own table must then start with SUE, @ and that score.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_STAR);
		midlet.nameField.setString("SUE");
		midlet.commandAction(null, midlet.nameForm);
		waitFor(() -> canvas.menuState == 2 && midlet.display.getCurrent() == canvas);
		assertEquals("SUE", canvas.topNames[0]);
		assertEquals(canvas.totalScore, canvas.topScores[0]);
		try (InputStream in = new URL("http://localhost:18765/scores").openStream()) {
			assertTrue(new java.util.Scanner(in).nextLine().startsWith("SUE@" + canvas.totalScore + "/"));
		}
	}

	@Test
	public void withNoServerItSaysSoAndTheMenuComesBack() throws Exception {
		// With no server, ScoreCanvas shows the failure for 2 seconds and sets menuState 0; three
		// presses of 2 go back from item 3 to New Game.
		server(false);
		openGlobalScorecard();
		key(Canvas.KEY_STAR);
		waitFor(() -> "Could not connect".equals(midlet.scoreCanvas.message));
		waitFor(() -> midlet.display.getCurrent() == canvas);
		assertEquals(0, canvas.menuState);
		for (int i = 0; i < 3; i++) {
			key(Canvas.KEY_NUM2);
		}
		startGame();
	}
}
