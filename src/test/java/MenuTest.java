import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

  @Before
  public void setUp() throws Exception {
    Phone.start("");
  }

  @Test
  public void startUpShowsLegalAndSplashThenTheLanguageList() {
    Game game = new Game(new GameMidlet());
    int[] shown = new int[8];
    while (game.menu.state == 130) {
      game.frame(100);
      shown[game.menu.screenMode] += 100;
    }
    assertEquals(4500, shown[1]);
    assertEquals(2500, shown[2]);
    assertEquals(120, game.menu.state);
    assertEquals(6, game.menu.screenMode);
  }

  @Test
  public void languageChoiceIsSavedAndApplied() throws Exception {
    Game game = Phone.game();
    assertEquals("English", game.menu.itemLabels[0]);
    assertEquals("Italiano", game.menu.itemLabels[1]);
    Phone.press(game, Phone.DOWN);
    assertEquals(1, Game.lastChoice);
    Phone.press(game, Phone.FIRE);
    assertEquals(1, game.menu.state);
    assertEquals(1, game.getChoice());
    assertEquals("Nuova partita", game.menu.itemLabels[0]);
  }

  @Test
  public void mainMenuSlidesBetweenEntries() {
    Game game = Phone.mainMenu();
    game.keyPressed(Phone.RIGHT);
    game.frame(50);
    game.keyReleased(Phone.RIGHT);
    assertEquals(1, game.menu.selectedIndex);
    game.frame(100);
    assertTrue(GameMenu.slidePos > GameMenu.centerX && GameMenu.slidePos < GameMenu.centerX + 180);
    game.frame(200);
    assertEquals(GameMenu.centerX, GameMenu.slidePos);
    Phone.press(game, Phone.LEFT);
    Phone.press(game, Phone.LEFT);
    assertEquals(90, game.menu.itemActions[game.menu.selectedIndex]);
  }
}
