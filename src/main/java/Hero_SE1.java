import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It builds the screens once, restores the saved progress and starts the game loop.
 */
public final class Hero_SE1 extends MIDlet implements CommandListener {

	/**
	 * The delimiters of GameCanvas.loadScores, in their order. The last one leads to maxLevel.
	 */
	static final String DELIMITERS = "@/*~^()!#%&$";

	Display display;
	GameCanvas gameCanvas;
	Form nameForm;
	TextField nameField;
	ScoreCanvas scoreCanvas;
	int scoreMode;

	/**
	 * Set by GameCanvas.loadScores to the text after '$'.
	 */
	String extraData;

	protected void startApp() {
		if (display != null) {
			return;
		}
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
		nameForm = new Form("Top Score");
		nameField = new TextField("Your name", "", 5, TextField.ANY);
		nameForm.append(nameField);
		nameForm.addCommand(new Command("OK", Command.OK, 1));
		nameForm.setCommandListener(this);
		scoreCanvas = new ScoreCanvas(this);
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				gameCanvas.loadScores(new String(store.getRecord(1)));
				gameCanvas.maxLevel = Integer.parseInt(extraData);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		display.setCurrent(gameCanvas);
		new Thread(gameCanvas).start();
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.stop();
	}

	/**
	 * Writes the table and maxLevel in loadScores' format to the record store.
	 */
	void saveProgress() {
		String data = "";
		for (int i = 0; i < 6; i++) {
			data += gameCanvas.topNames[i] + DELIMITERS.charAt(2 * i)
					+ gameCanvas.topScores[i] + DELIMITERS.charAt(2 * i + 1);
		}
		byte[] bytes = (data + gameCanvas.maxLevel).getBytes();
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK on the name form. A name that is empty or holds a delimiter is refused and the form stays.
	 */
	public void commandAction(Command c, Displayable d) {
		String name = nameField.getString();
		if (name.length() == 0) {
			return;
		}
		for (int i = 0; i < DELIMITERS.length(); i++) {
			if (name.indexOf(DELIMITERS.charAt(i)) != -1) {
				return;
			}
		}
		if (gameCanvas.submitting) {
			scoreMode = 2;
			scoreCanvas.mode = 2;
			display.setCurrent(scoreCanvas);
			return;
		}
		// A tie goes above the older equal score; slot 5 drops out.
		int slot = 0;
		while (slot < 5 && gameCanvas.topScores[slot] > gameCanvas.totalScore) {
			slot++;
		}
		for (int i = 5; i > slot; i--) {
			gameCanvas.topNames[i] = gameCanvas.topNames[i - 1];
			gameCanvas.topScores[i] = gameCanvas.topScores[i - 1];
		}
		gameCanvas.topNames[slot] = name;
		gameCanvas.topScores[slot] = gameCanvas.totalScore;
		saveProgress();
		gameCanvas.menuState = 2;
		display.setCurrent(gameCanvas);
	}
}
