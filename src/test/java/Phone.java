import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless large phone, given descriptor lines, with this MIDlet as
 * its host. The game under test is built as GameMidlet builds it and driven a frame at a time.
 */
public class Phone extends MIDlet {

  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int YES = -6;
  static final int BACK = -7;

  protected void startApp() {
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /** A new phone, with an empty record store, whose descriptor holds the given lines. */
  static void start(String descriptor) throws Exception {
    // The descriptor lives in a temporary file that stays until the JVM exits, because the
    // emulator reads it by path.
    File jad = File.createTempFile("phone", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    // The version line comes first. An empty descriptor leaves it as the only line, and any other
    // lines must carry their own newlines.
    out.write("MIDlet-Version: 1.0.0\n" + descriptor);
    out.close();
    Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
        "--propertiesjad", jad.getPath(), "Phone"});
  }

  /** The game started and run through its start-up screens. */
  static Game game() {
    Game game = new Game(new GameMidlet());
    // This loop has no frame cap, so it never returns if the game never leaves state 130.
    while (game.menu.state == 130) {
      game.frame(100);
    }
    return game;
  }

  /** The game at its main menu, in English. */
  static Game mainMenu() {
    Game game = game();
    if (game.menu.state == 120) {
      press(game, FIRE);
    }
    return game;
  }

  /** One press: a frame with the key, then frames past the main menu's slide. */
  static void press(Game game, int keyCode) {
    game.keyPressed(keyCode);
    game.frame(50);
    game.keyReleased(keyCode);
    game.frame(300);
    game.frame(50);
  }

  /** Moves the highlight to the entry of action, then confirms it. */
  static void choose(Game game, int action) {
    GameMenu menu = game.menu;
    // The loop stops after 10 moves, and FIRE then confirms whatever is highlighted, even if it is
    // not the wanted action.
    for (int i = 0; i < 10 && menu.getSelectedAction() != action; i++) {
      press(game, menu.selectMode ? RIGHT : DOWN);
    }
    press(game, FIRE);
  }

  /** Int n of record 1, as saveSettings writes it. */
  static int saved(int n) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("jarbasename-0", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
    rs.closeRecordStore();
    // Each skipped int is 4 bytes, so saved(6) reads bytes 24 to 27 of the record.
    for (int i = 0; i < n; i++) {
      in.readInt();
    }
    return in.readInt();
  }

  /** How many pixels of the game's screen in the rectangle aren't black. */
  static int lit(Game game, int x, int y, int w, int h) {
    // The rectangle must lie inside this 240 by 320 image, or getRGB throws.
    Image screen = Image.createImage(240, 320);
    game.paint(screen.getGraphics());
    int[] rgb = new int[w * h];
    screen.getRGB(rgb, 0, w, x, y, w, h);
    int n = 0;
    for (int i = 0; i < rgb.length; i++) {
      // Alpha is masked off, so opaque black (0xFF000000) counts as unlit.
      n += (rgb[i] & 0xFFFFFF) != 0 ? 1 : 0;
    }
    return n;
  }
}
