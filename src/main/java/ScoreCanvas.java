import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The global scorecard screen. When shown it talks HTTP, off the screen's thread, to the address
 * in the Score-URL attribute: mode 1 fetches the table, mode 2 posts the name from the name form
 * with ?score=totalScore and gets the table back. The answer, in loadScores' format, is shown on
 * Top Score; a failure is shown here, then the menu comes back.
 */
public final class ScoreCanvas extends Canvas implements Runnable {

	int mode;

	Hero_SE1 midlet;
	String message;

	public ScoreCanvas(Hero_SE1 m) {
		midlet = m;
	}

	protected void showNotify() {
		message = "Connecting...";
		new Thread(this).start();
	}

	public void run() {
		GameCanvas game = midlet.gameCanvas;
		HttpConnection connection = null;
		try {
			String url = midlet.getAppProperty("Score-URL");
			if (mode == 2) {
				url += "?score=" + game.totalScore;
			}
			connection = (HttpConnection) Connector.open(url);
			if (mode == 2) {
				connection.setRequestMethod(HttpConnection.POST);
				OutputStream out = connection.openOutputStream();
				out.write(midlet.nameField.getString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("The server answered " + connection.getResponseCode());
			}
			InputStream in = connection.openInputStream();
			StringBuffer data = new StringBuffer();
			for (int c = in.read(); c != -1; c = in.read()) {
				data.append((char) c);
			}
			in.close();
			game.loadScores(data.toString());
			game.menuState = 2;
		} catch (Exception e) {
			message = "Could not connect";
			repaint();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
			}
			game.menuState = 0;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		midlet.display.setCurrent(game);
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("Global Scorecard", getWidth() / 2, 12, Graphics.TOP | Graphics.HCENTER);
		g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
