import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The global scorecard screen. mode 1 fetches the table, mode 2 submits a score.
 */
public final class ScoreCanvas extends Canvas {

	int mode;

	protected void paint(Graphics g) {
	}
}
