import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu and the level list. Item i opens menuState i; item 0 starts a game.
 */
public final class Menu {

	String[] items = new String[] { "New Game", "Instructions", "Top Score",
			"Global Scorecard", "About", "Exit" };

	/**
	 * Drawn under the story and level-clear screens.
	 */
	Image icon;

	int width;
	int height;
	int selection;

	public Menu(int w, int h) {
		width = w;
		height = h;
		try {
			icon = Image.createImage("/icon.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void next() {
		selection = (selection + 1) % items.length;
	}

	void prev() {
		selection = (selection + items.length - 1) % items.length;
	}

	int getSelection() {
		return selection;
	}

	/**
	 * Shows the menu on its first item when the intro ends.
	 */
	void open() {
		select();
	}

	/**
	 * Puts the selection back on the first item.
	 */
	void select() {
		selection = 0;
	}

	void draw(Graphics g, Weapons weapons) {
		draw(g, items, selection, width / 2, 10);
		weapons.draw(g);
	}

	/**
	 * Clears the screen and lists names from (x, y) down, the selected one in red.
	 */
	void draw(Graphics g, String[] names, int selected, int x, int y) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		for (int i = 0; i < names.length; i++) {
			g.setColor(i == selected ? 0xff0000 : 0xffffff);
			g.drawString(names[i], x, y + i * 16, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
