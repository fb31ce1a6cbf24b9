import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the loading screen, which creates the game canvas, is made once and shown.
 */
public final class MazeMIDlet extends MIDlet {

	private Dilbert loadingScreen;

	protected void startApp() {
		if (loadingScreen == null) {
			GameCanvas.midlet = this;
			loadingScreen = new Dilbert();
			GameCanvas.show(loadingScreen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
