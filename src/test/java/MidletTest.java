/*
 * Runs the real MIDlet on its own frame thread, so the test waits for menu states instead of
 * calling frame itself. await polls every 50 ms for up to 15 s, then sleeps 400 ms so the loop can
 * finish that step. press sends a press and a release with no frame in between; the pressed bits
 * still reach the next frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MidletTest {

  /** Waits, while the game's own loop runs, until the menu reaches state. */
  static void await(Game game, int state) throws Exception {
    for (int i = 0; i < 300 && game.menu.state != state; i++) {
      Thread.sleep(50);
    }
    assertEquals(state, game.menu.state);
    Thread.sleep(400);
  }

  static void press(Game game, int keyCode) {
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
  }

  @Test
  public void midletShowsTheGameRunsItsLoopAndEndsWithIt() throws Exception {
    Phone.start("");
    GameMidlet midlet = new GameMidlet();
    midlet.startApp();
    Thread.sleep(300);
    Game game = (Game) Display.getDisplay(midlet).getCurrent();
    assertTrue(game.isShown());
    // A height of 320 leaves Game.wideScreen false, since it is set only below 320.
    assertEquals(320, game.getHeight());
    await(game, 120);
    press(game, Phone.FIRE);
    await(game, 1);
    // LEFT from the first entry has to reach the exit entry, then YES leads to state 91, where the
    // loop ends and calls notifyDestroyed.
    press(game, Phone.LEFT);
    Thread.sleep(400);
    press(game, Phone.FIRE);
    await(game, 90);
    press(game, Phone.YES);
    await(game, 91);
    // notifyDestroyed marks the MIDlet destroyed.
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    // Waits at most 100 × 50 ms = 5 s for the loop to end.
    for (int i = 0; i < 100 && !destroyed.getBoolean(midlet); i++) {
      Thread.sleep(50);
    }
    assertTrue(destroyed.getBoolean(midlet));
  }
}
