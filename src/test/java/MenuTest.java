/*
 * Drives Game and GameMenu with frames and key presses to check the start-up screens, the language
 * choice, the sliding main menu, options, reset, help scrolling, About and scores, exit, restoring
 * saved settings, key bits and text wrapping. setUp gives every test a fresh Phone with an empty
 * descriptor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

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
    // Indexed by screenMode; each frame(100) adds 100 ms to the mode shown after it.
    int[] shown = new int[8];
    while (game.menu.state == 130) {
      game.frame(100);
      shown[game.menu.screenMode] += 100;
    }
    // Screen modes 1 and 2 must last 45 and 25 frames of 100 ms before the language list, state
    // 120, appears.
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
    // Moving down the list previews Italiano, so currentLanguage is already 1 before FIRE confirms
    // it.
    Phone.press(game, Phone.DOWN);
    assertEquals(1, Game.currentLanguage);
    Phone.press(game, Phone.FIRE);
    assertEquals(1, game.menu.state);
    // getSavedLanguage reads the id stored after the magic in record 1, so the choice reached the
    // record store.
    assertEquals(1, game.getSavedLanguage());
    assertEquals("Nuova partita", game.menu.itemLabels[0]);
  }

  @Test
  public void mainMenuSlidesBetweenEntries() {
    Game game = Phone.mainMenu();
    // RIGHT is held for one 50 ms frame; the slide then has to be partway after 100 ms more and
    // finished after a further 200 ms.
    game.keyPressed(Phone.RIGHT);
    game.frame(50);
    game.keyReleased(Phone.RIGHT);
    assertEquals(1, game.menu.selectedIndex);
    game.frame(100);
    assertTrue(GameMenu.slidePos > GameMenu.centerX && GameMenu.slidePos < GameMenu.centerX + 180);
    game.frame(200);
    assertEquals(GameMenu.centerX, GameMenu.slidePos);
    Phone.press(game, Phone.LEFT);
    // Two LEFT presses from entry 1 must land on the exit entry, action 90.
    Phone.press(game, Phone.LEFT);
    assertEquals(90, game.menu.itemActions[game.menu.selectedIndex]);
  }

  @Test
  public void optionsToggleAreSavedAtOnce() throws Exception {
    Game game = Phone.mainMenu();
    Phone.choose(game, 2);
    GameMenu menu = game.menu;
    assertEquals(5, menu.itemCount);
    // Toggling music must change Game.musicOn and the stored copy at once, with no separate save
    // step.
    Phone.press(game, Phone.FIRE);
    assertEquals(0, Game.musicOn);
    assertEquals(0, Phone.saved(2));
    assertEquals("Off", menu.itemValues[0]);
    Phone.press(game, Phone.DOWN);
    Phone.press(game, Phone.FIRE);
    assertEquals(0, Phone.saved(3));
    assertEquals(1, menu.selectedIndex);
    // With sound off the option under it is greyed and reads off, whatever it holds.
    assertEquals(1, menu.itemDisabled[2]);
    assertEquals("Off", menu.itemValues[2]);
    // The greyed option still holds 1 even though it reads Off.
    assertEquals(1, Game.optionA);
    Phone.choose(game, 3);
    assertEquals(0, Game.vibrate);
    assertEquals(0, Phone.saved(5));
    Phone.press(game, Phone.BACK);
    assertEquals(1, menu.state);
  }

  @Test
  public void resetAsksThenClearsProgressAndScores() throws Exception {
    Game game = Phone.mainMenu();
    // Seeds progress and a top score that reset has to undo, and that BACK from its question has
    // to keep.
    Game.savedStage = 2;
    Game.slotScores[0] = 9999;
    Phone.choose(game, 2);
    Phone.choose(game, 93);
    assertEquals(93, game.menu.state);
    Phone.press(game, Phone.BACK);
    assertEquals(2, game.menu.state);
    assertEquals(2, Game.savedStage);
    Phone.choose(game, 93);
    Phone.press(game, Phone.YES);
    assertEquals(2, game.menu.state);
    assertEquals(0, Game.savedStage);
    // 4000 is the first-start top score from resetProgress: (8 − 0) × 500.
    assertEquals(4000, Game.slotScores[0]);
    assertEquals(0, Phone.saved(6));
  }

  @Test
  public void helpPagesScrollWhenLongerThanThePanel() {
    Game game = Phone.mainMenu();
    Phone.choose(game, 3);
    Phone.choose(game, 20);
    GameMenu menu = game.menu;
    assertEquals("Controls", menu.title);
    // The highest scrollOffset: the lines in dataList minus the rows the panel shows; holding DOWN
    // for last + 3 frames must stop there.
    int last = Game.dataList.size() - menu.visibleListCount;
    assertTrue(last > 0);
    Phone.press(game, Phone.DOWN);
    assertEquals(1, menu.scrollOffset);
    game.keyPressed(Phone.DOWN);
    for (int i = 0; i < last + 3; i++) {
      game.frame(50);
    }
    game.keyReleased(Phone.DOWN);
    assertEquals(last, menu.scrollOffset);
    Phone.press(game, Phone.UP);
    assertEquals(last - 1, menu.scrollOffset);
    Phone.press(game, Phone.BACK);
    assertEquals(3, menu.state);
  }

  @Test
  public void aboutShowsTheVersionAndScoresShowTheTable() {
    Game game = Phone.mainMenu();
    Phone.choose(game, 24);
    // The second line of About is the MIDlet-Version property.
    assertEquals("1.0.0", Game.dataList.elementAt(1));
    Phone.press(game, Phone.BACK);
    Phone.choose(game, 15);
    assertEquals(8, game.menu.itemCount);
    // The first-start table from resetProgress: row 0 is ACE with (8 − 0) × 500 = 4000, row 7 has
    // (8 − 7) × 500 = 500.
    assertEquals("ACE", game.menu.itemLabels[0]);
    assertEquals("4000", game.menu.itemValues[0]);
    assertEquals("500", game.menu.itemValues[7]);
  }

  @Test
  public void exitAsksThenShowsTheClosingScreenAndEnds() {
    Game game = Phone.mainMenu();
    Phone.choose(game, 90);
    assertEquals("Are you sure?", Game.dataList.elementAt(0));
    Phone.press(game, Phone.BACK);
    assertEquals(1, game.menu.state);
    Phone.choose(game, 90);
    Phone.press(game, Phone.YES);
    assertEquals(7, game.menu.screenMode);
    // The closing screen must draw something in the top 20 rows and in the bottom 40 rows.
    assertTrue(Phone.lit(game, 0, 0, 240, 20) > 0);
    assertTrue(Phone.lit(game, 0, 280, 240, 40) > 0);
    game.frame(2900);
    assertFalse(game.exitRequested);
    game.frame(50);
    assertTrue(game.exitRequested);
  }

  @Test
  public void settingsAndScoresAreRestoredAtTheNextStart() {
    // Picks Italiano, sets a top score, then toggles music off, which saves everything; the next
    // Game must read all of it back and skip the language list, opening at state 1.
    Game game = Phone.game();
    Phone.press(game, Phone.DOWN);
    Phone.press(game, Phone.FIRE);
    Game.slotNames[0] = "ZED";
    Game.slotScores[0] = 9000;
    Phone.choose(game, 2);
    Phone.press(game, Phone.FIRE);
    Game next = Phone.game();
    assertEquals(1, next.menu.state);
    assertEquals("Nuova partita", next.menu.itemLabels[0]);
    assertEquals(0, Game.musicOn);
    assertEquals("ZED", Game.slotNames[0]);
    assertEquals(9000, Game.slotScores[0]);
  }

  @Test
  public void keysMapToBitsPressedSinceTheLastFrameAndHeld() {
    Game game = new Game(new GameMidlet());
    // Parallel to bits: digit n gives 1 << n, so 5 gives 0x20 and 9 gives 0x200; YES and BACK are
    // the left and right soft keys, and -8 is clear.
    int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_STAR,
        Canvas.KEY_POUND, Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.YES,
        Phone.BACK, -8};
    int[] bits = {1, 0x20, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000,
        0x20000, 0x40000, 0x80000};
    // Each key is checked on its own: after the press, frame copies the pressed bits into keyState
    // and clears them, so after the release and one more frame both values are 0.
    for (int i = 0; i < codes.length; i++) {
      game.keyPressed(codes[i]);
      game.frame(10);
      assertEquals(bits[i], game.keyState);
      assertEquals(bits[i], game.heldKeys);
      game.keyReleased(codes[i]);
      game.frame(10);
      assertEquals(0, game.keyState | game.heldKeys);
    }
    // A key pressed and let go between two frames still counts as pressed in the next one.
    game.keyPressed(Phone.FIRE);
    game.keyReleased(Phone.FIRE);
    game.frame(10);
    assertEquals(0x1000, game.keyState);
    assertEquals(0, game.heldKeys);
  }

  @Test
  public void textWrapsAtLineBreaksAndBetweenWords() {
    Phone.game();
    Game.clearLines();
    // The width fits "one two" exactly, so "three" wraps; the empty paragraph between the two \n
    // gives an empty line, and the text after the final \n gives none.
    Game.showText("one two three\n\nfour\n", 2, Game.fonts[2].stringWidth("one two"));
    assertEquals("[one two, three, , four]", Game.dataList.toString());
  }
}
