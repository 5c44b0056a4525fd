import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: shows the game full screen and runs its frame loop until the game exits. */
public class GameMidlet extends MIDlet {

  private Game game;

  protected void startApp() {
    // startApp may run again after a pause; the check keeps one game and one loop thread.
    if (game == null) {
      game = new Game(this);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    game.exitRequested = true;
  }
}
