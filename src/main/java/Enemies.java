import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The enemy thread. Enemies pop up at random places over the background, walk for a while and
 * hide again. The thread ends when the canvas stops running.
 */
public final class Enemies implements Runnable {

	static final int COUNT = 3;

	GameCanvas canvas;
	Random random = new Random();
	Image image;

	int[] x = new int[COUNT];
	int[] y = new int[COUNT];
	int[] dx = new int[COUNT];
	/**
	 * Ticks an enemy stays in view; 0 means hidden.
	 */
	int[] life = new int[COUNT];

	int kills;
	boolean running;
	boolean onHold;

	public Enemies(GameCanvas c) {
		canvas = c;
	}

	void loadLevel(int level) throws IOException {
		image = Image.createImage("/enemy" + level + ".png");
		place();
	}

	synchronized void reset() {
		kills = 0;
		place();
	}

	/**
	 * Hides every enemy; each pops up again after a random wait.
	 */
	private synchronized void place() {
		for (int i = 0; i < COUNT; i++) {
			life[i] = 0;
		}
	}

	void setRunning(boolean r) {
		running = r;
	}

	/**
	 * While set, the enemies hold still.
	 */
	void setOnHold(boolean h) {
		onHold = h;
	}

	synchronized boolean anyInView() {
		for (int i = 0; i < COUNT; i++) {
			if (life[i] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The hero's shot, with the crosshair drawn from (ax, ay): the enemy under its centre dies.
	 */
	synchronized void shootAt(int ax, int ay) {
		for (int i = 0; i < COUNT; i++) {
			if (life[i] > 0 && ax + 5 >= x[i] && ax + 5 < x[i] + image.getWidth()
					&& ay + 5 >= y[i] && ay + 5 < y[i] + image.getHeight()) {
				life[i] = 0;
				kills++;
				return;
			}
		}
	}

	int getKills() {
		return kills;
	}

	synchronized void draw(Graphics g) {
		for (int i = 0; i < COUNT; i++) {
			if (life[i] > 0) {
				g.drawImage(image, x[i], y[i], Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * One step: enemies in view walk and turn at the edges, hidden ones may pop up.
	 */
	private synchronized void move() {
		int right = canvas.screenWidth - image.getWidth();
		for (int i = 0; i < COUNT; i++) {
			if (life[i] > 0) {
				life[i]--;
				if (x[i] + dx[i] < 0 || x[i] + dx[i] > right) {
					dx[i] = -dx[i];
				}
				x[i] += dx[i];
			} else if (random.nextInt(15) == 0) {
				x[i] = random.nextInt(right);
				y[i] = 16 + random.nextInt(canvas.screenHeight / 2);
				dx[i] = random.nextInt(2) == 0 ? -1 : 1;
				life[i] = 30 + random.nextInt(40);
			}
		}
	}

	public void run() {
		// beginPlay starts the thread after resetGame has set running false.
		running = true;
		while (canvas.running) {
			if (running && !onHold) {
				move();
				canvas.repaint();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
