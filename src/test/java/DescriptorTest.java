/*
 * Checks how the descriptor properties that Game's constructor reads change the menu: the primary
 * and secondary link entries, the question each asks, and the exit path in demo mode. Each test
 * passes Phone.start descriptor lines, reaches the main menu and chooses entries by their action
 * numbers. opensLink detects the link being opened only by finding its URL in the messages that
 * reach the Logger.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class DescriptorTest {

  static final String LINK = "actionName: More games\nactionURL: http://localhost:8080/more\n";

  /** Confirms the link's question; true when the phone was asked to open the link's URL. */
  static boolean opensLink(Game game) throws Exception {
    // Final so that the anonymous appender can append to it.
    final StringBuffer logged = new StringBuffer();
    LoggerAppender appender = new LoggerAppender() {
      public void append(LoggingEvent event) {
        logged.append(event.getMessage());
      }
    };
    // The appender is added just before the press and removed after it, so only messages logged in
    // that window are searched.
    Logger.addAppender(appender);
    Phone.press(game, Phone.YES);
    // Waits at most 40 × 50 ms = 2 s and stops early once the URL has been logged.
    for (int i = 0; i < 40 && logged.toString().indexOf("http://localhost:8080/more") < 0; i++) {
      Thread.sleep(50);
    }
    Logger.removeAppender(appender);
    return logged.toString().indexOf("http://localhost:8080/more") >= 0;
  }

  @Test
  public void primaryLinkAsksThenOpensTheUrlAndEnds() throws Exception {
    Phone.start(LINK + "hasPrimaryAction: true\n");
    Game game = Phone.mainMenu();
    Phone.choose(game, 50);
    assertEquals("More games", game.menu.title);
    assertEquals("Do you want to go on?", Game.dataList.elementAt(0));
    // Going back from the question returns to state 1 without opening anything.
    Phone.press(game, Phone.BACK);
    assertEquals(1, game.menu.state);
    Phone.choose(game, 50);
    assertTrue(opensLink(game));
    assertTrue(game.exitRequested);
  }

  @Test
  public void secondaryLinkOffersTheLinkAndIsNamedInHelp() throws Exception {
    Phone.start(LINK + "hasSecondaryAction: true\n");
    Game game = Phone.mainMenu();
    Phone.choose(game, 3);
    Phone.choose(game, 22);
    assertTrue(Game.dataList.indexOf("More games") > 0);
    Phone.press(game, Phone.BACK);
    Phone.press(game, Phone.BACK);
    Phone.choose(game, 51);
    assertTrue(((String) Game.dataList.elementAt(0)).startsWith("Find more"));
    assertTrue(opensLink(game));
    assertTrue(game.exitRequested);
  }

  @Test
  public void demoModeHidesContinueAndExitsThroughItsNotice() throws Exception {
    Phone.start("demoMode: true\n");
    Game game = Phone.mainMenu();
    Game.savedStage = 2;
    game.menu.setState(1);
    // With demo mode on, setState(1) puts action 96 first instead of continue, and the savedStage
    // of 2 seeded above reads 0 afterwards.
    assertEquals(96, game.menu.itemActions[0]);
    assertEquals(0, Game.savedStage);
    Phone.choose(game, 90);
    Phone.press(game, Phone.YES);
    // In demo mode a second YES leaves the notice at state 60; only BACK moves on to the closing
    // screen, mode 7.
    assertEquals(60, game.menu.state);
    Phone.press(game, Phone.YES);
    assertEquals(60, game.menu.state);
    Phone.press(game, Phone.BACK);
    assertEquals(7, game.menu.screenMode);
    // A single 3000 ms frame uses up the 3000 ms messageTimer that exitGame sets, so the CLOSING
    // phase sets exitRequested.
    game.frame(3000);
    assertTrue(game.exitRequested);
  }

  @Test
  public void demoModeOffersTheSecondaryLinkOnExit() throws Exception {
    Phone.start(LINK + "hasSecondaryAction: true\ndemoMode: true\n");
    Game game = Phone.mainMenu();
    Phone.choose(game, 90);
    Phone.press(game, Phone.YES);
    assertEquals("More games", game.menu.title);
    // With a secondary link in demo mode, the exit question leads to the link's screen instead of
    // ending the game.
    assertFalse(game.exitRequested);
    assertTrue(opensLink(game));
    assertTrue(game.exitRequested);
  }
}
