/*
 * Each test drives the game on a new headless phone from its main menu through stage loading,
 * pausing, the stage end and high-score name entry. Entries are picked by action number through
 * Phone.choose, time passes through frames of a given length, and checks read the game's phase,
 * its menu state and Game's static fields. Some tests write those static fields directly, then
 * call setState so the rebuilt menu reflects them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StageTest {

  Game game;

  @Before
  public void setUp() throws Exception {
    // The descriptor gets only the version line, and the phone starts with an empty record store.
    Phone.start("");
    game = Phone.mainMenu();
  }

  /** Frames, each showing the loading bar, until the stage has loaded. */
  void load() {
    while (game.phase == Game.LOADING) {
      // The rectangle is the bottom 120 rows of the 240 by 320 screen, where the loading bar must
      // light at least one pixel on every loading frame.
      assertTrue(Phone.lit(game, 0, 200, 240, 120) > 0);
      game.frame(50);
    }
    // The loop ends on any phase other than LOADING, so this checks that loading ended in play.
    assertEquals(Game.PLAYING, game.phase);
  }

  @Test
  public void newGameAsksWhenAGameIsSavedThenLoadsStageZero() {
    Phone.choose(game, 96);
    assertEquals(Game.LOADING, game.phase);
    load();
    assertEquals(0, game.race.stage);
    // FIRE during play ends the stage, and quitting from the end menu leaves a saved game, so New
    // game must now ask before starting.
    Phone.press(game, Phone.FIRE);
    Phone.choose(game, 45);
    Phone.press(game, Phone.YES);
    Phone.choose(game, 96);
    assertEquals(96, game.menu.state);
    assertEquals("New game", game.menu.title);
    Phone.press(game, Phone.YES);
    load();
    assertEquals(0, game.stage);
  }

  @Test
  public void continueStartsTheSavedStage() {
    // A saved stage makes Continue, action 101, the main menu's first entry.
    Game.savedStage = 2;
    game.menu.setState(1);
    assertEquals(101, game.menu.itemActions[0]);
    Phone.choose(game, 101);
    load();
    assertEquals(2, game.race.stage);
  }

  @Test
  public void levelListShowsTheStagesReachedAndStartsOne() {
    // Three slots give three level entries, and one DOWN from the first picks stage 1.
    Game.slotCount = 3;
    game.menu.setState(1);
    Phone.choose(game, 12);
    assertEquals(3, game.menu.itemCount);
    assertEquals("Mountain pass", game.menu.itemLabels[2]);
    Phone.press(game, Phone.DOWN);
    Phone.press(game, Phone.FIRE);
    load();
    assertEquals(1, game.race.stage);
  }

  @Test
  public void pauseResumesRestartsAndQuits() {
    Phone.choose(game, 96);
    load();
    // A single 1000 ms frame scores 100.
    game.frame(1000);
    assertEquals(100, game.race.score);
    Phone.press(game, Phone.BACK);
    assertEquals(Game.PAUSED, game.phase);
    assertEquals(4, game.menu.state);
    Phone.choose(game, 2);
    assertEquals(3, game.menu.itemCount);
    Phone.press(game, Phone.BACK);
    assertEquals(4, game.menu.state);
    Phone.choose(game, 111);
    assertEquals(Game.PLAYING, game.phase);
    assertTrue(game.race.score > 100);
    Phone.press(game, Phone.BACK);
    Phone.choose(game, 110);
    load();
    assertEquals(0, game.race.score);
    Phone.press(game, Phone.BACK);
    // Quitting asks first, and BACK cancels back to the pause menu; the second time YES returns to
    // the main menu.
    Phone.choose(game, 45);
    Phone.press(game, Phone.BACK);
    assertEquals(4, game.menu.state);
    Phone.choose(game, 45);
    Phone.press(game, Phone.YES);
    assertEquals(Game.MENU, game.phase);
    assertEquals(1, game.menu.state);
    assertTrue(Phone.lit(game, 0, 0, 240, 320) > 0);
  }

  @Test
  public void stageEndSavesProgressAndOpensTheEndMenu() throws Exception {
    Phone.choose(game, 96);
    load();
    Phone.press(game, Phone.FIRE);
    assertEquals(5, game.menu.state);
    assertEquals(3, game.menu.itemCount);
    assertEquals(1, Game.savedStage);
    assertEquals(2, Game.slotCount);
    // saved(6) skips six ints and reads the seventh.
    assertEquals(1, Phone.saved(6));
    assertEquals(2, Phone.saved(7));
    // No score to enter: back to the main menu, which now offers Continue and the level list.
    Phone.choose(game, 45);
    Phone.press(game, Phone.YES);
    assertEquals(1, game.menu.state);
    assertEquals(101, game.menu.itemActions[0]);
    assertEquals(12, game.menu.itemActions[2]);
    // After the last stage the saved game starts again from stage 0.
    game.startStage(5);
    load();
    Phone.press(game, Phone.FIRE);
    assertEquals(0, Game.savedStage);
    assertEquals(6, Game.slotCount);
  }

  @Test
  public void aScoreThatMakesTheTableIsEnteredByName() throws Exception {
    Phone.choose(game, 96);
    load();
    // A 30100 ms frame scores 3010, just above the 3000 held in slot 3, so the score takes slot 2.
    game.frame(30100);
    Phone.press(game, Phone.FIRE);
    Phone.choose(game, 45);
    Phone.press(game, Phone.YES);
    assertEquals(16, game.menu.state);
    assertEquals(2, Game.editSlot);
    assertEquals(3010, Game.slotScores[2]);
    assertEquals("CAT", Game.slotNames[3]);
    assertEquals(3000, Game.slotScores[3]);
    assertEquals("GUS", Game.slotNames[7]);
    // Held UP changes the letter at once, then after the repeat delay.
    game.keyPressed(Phone.UP);
    // The first frame steps the letter at once, and these 200 ms stay inside the repeat delay; the
    // fifth frame, at 250 ms held, steps it again.
    for (int i = 0; i < 4; i++) {
      game.frame(50);
    }
    assertEquals('B', GameMenu.nameBuffer[0]);
    game.frame(50);
    game.keyReleased(Phone.UP);
    assertEquals('C', GameMenu.nameBuffer[0]);
    Phone.press(game, Phone.RIGHT);
    Phone.press(game, Phone.RIGHT);
    Phone.press(game, Phone.LEFT);
    Phone.press(game, Phone.DOWN);
    Phone.press(game, Phone.FIRE);
    assertEquals(15, game.menu.state);
    assertEquals("CB", Game.slotNames[2]);
    assertEquals("CB", game.menu.itemLabels[2]);
    assertEquals("3010", game.menu.itemValues[2]);
    // A new Game, built as at start-up, still shows the entered name.
    game = Phone.game();
    assertEquals("CB", Game.slotNames[2]);
  }
}
