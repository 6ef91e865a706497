import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero's gun at the foot of the screen. A round is spent when the trigger is let go, so the
 * last round still shoots while the trigger is held.
 */
public final class Weapons {

	static final int ROUNDS = 60;
	static final int FLASH_MILLIS = 3000;

	/**
	 * Where the gun points: the crosshair's x.
	 */
	int aimX;

	Image gun;
	int mode;
	boolean trigger;
	int ammo;
	long flashUntil;

	public Weapons() {
		init();
	}

	void init() {
		try {
			gun = Image.createImage("/gun.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void release() {
		gun = null;
	}

	void reset() {
		mode = 0;
		trigger = false;
		ammo = ROUNDS;
	}

	/**
	 * 3 raises the gun, 0 lowers it.
	 */
	void setMode(int m) {
		mode = m;
	}

	void setTrigger(boolean pulled) {
		if (trigger && !pulled && ammo > 0) {
			ammo--;
		}
		trigger = pulled;
	}

	boolean isReady() {
		return mode == 3 && trigger;
	}

	int getAmmo() {
		return ammo;
	}

	/**
	 * An enemy's shot hits the hero; the flash shows for FLASH_MILLIS.
	 */
	void fire() {
		flashUntil = System.currentTimeMillis() + FLASH_MILLIS;
	}

	boolean isBusy() {
		return System.currentTimeMillis() < flashUntil;
	}

	void draw(Graphics g) {
		int bottom = g.getClipY() + g.getClipHeight();
		if (gun != null) {
			g.drawImage(gun, aimX + 5, bottom + (mode == 3 ? 0 : gun.getHeight() / 2),
					Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (isBusy()) {
			g.setColor(0xff0000);
			g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
		}
	}
}
