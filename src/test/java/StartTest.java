/*
 * Checks that the intro plays several frames before the menu, that the selection wraps both ways,
 * and that Exit stops the canvas and ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone {

	@Test
	public void introThenMenuWrapsAndExitEndsTheMidlet() {
		assertTrue(canvas.introFrames > 2);
		assertEquals(0, canvas.menu.getSelection());
		key(Canvas.KEY_NUM2);
		assertEquals("Exit", canvas.menu.items[canvas.menu.getSelection()]);
		key(-2);
		assertEquals(0, canvas.menu.getSelection());
		// -1 moves from item 0 to Exit.
		key(-1);
		key(Canvas.KEY_NUM5);
		assertFalse(canvas.running);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
