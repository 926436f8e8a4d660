import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Main instance;
	private GameCanvas game;

	public void startApp() {
		// MIDP never calls initApp, and showNotify may call startApp again: create the game once.
		if (game == null) {
			initApp();
		}
	}

	public void pauseApp() {
		// game stays null until initApp runs; pausing before then changes nothing.
		if (game != null) {
			GameCanvas.idleTimedOut = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.writeRecord(0);
		GameCanvas.running = false;
	}

	public void initApp() {
		instance = this;
		game = new GameCanvas(this);
	}

}
