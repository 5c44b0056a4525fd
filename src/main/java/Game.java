import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and frame loop: keys, texts, settings and scores, and the stages around the
 * menu. Each frame hands on to the menu, the loading of a stage, the stage or the pause menu.
 */
public class Game extends Canvas implements Runnable {

  static final int MENU = 0;
  static final int LOADING = 1;
  static final int PLAYING = 2;
  static final int PAUSED = 3;
  static final int CLOSING = 4;

  static final int STAGES = 6;

  static final String[] defaultNames = {"ACE", "BOB", "CAT", "DAN", "EVE", "FOX", "GUS", "HAL"};

  // Ms since the last frame; messageTimer counts down by it.
  static int frameTime;
  static int messageTimer;

  // Read from the descriptor; each absent is off.
  static boolean demoMode;
  static boolean hasPrimaryAction;
  static boolean hasSecondaryAction;
  static String actionName;
  static String actionURL;

  // Settings, progress and scores, read and written by GameMenu's loadSettings and saveSettings.
  static int musicOn;
  static int soundOn;
  static int optionA;
  static int vibrate;
  static int savedStage;
  static int slotCount;
  static byte[] slotData = new byte[16];
  static String[] slotNames = new String[8];
  static int[] slotScores = new int[8];
  static int editSlot;
  static int currentLevel;

  // texts[language][id]; getText reads the current language.
  static String[][] texts;
  static boolean[] hasLanguage;
  static byte currentLanguage;

  static boolean wideScreen;
  static SpriteFont[] fonts = new SpriteFont[3];
  static int loadingText;
  static Vector dataList = new Vector();

  final MIDlet midlet;
  final Display display;
  final Audio audio = new Audio();
  final String version;
  final GameMenu menu;

  // Keys pressed since the last frame, and keys held, as bits.
  int keyState;
  int heldKeys;
  private int pressed;

  int confirmMode;
  int backMode;
  int stage = -1;
  volatile boolean exitRequested;

  int phase = MENU;
  Race race;
  int loaded;
  boolean ended;
  private int viewX;
  private int viewY;
  private int ticks;

  public Game(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    // Only a screen at least 320 pixels high is not wide.
    wideScreen = getHeight() < 320;
    display = Display.getDisplay(midlet);
    version = midlet.getAppProperty("MIDlet-Version");
    demoMode = "true".equals(midlet.getAppProperty("demoMode"));
    hasPrimaryAction = "true".equals(midlet.getAppProperty("hasPrimaryAction"));
    hasSecondaryAction = "true".equals(midlet.getAppProperty("hasSecondaryAction"));
    actionName = midlet.getAppProperty("actionName");
    actionURL = midlet.getAppProperty("actionURL");
    // First-start values, until the menu's start-up script loads the saved ones.
    musicOn = 1;
    soundOn = 1;
    optionA = 1;
    vibrate = 1;
    resetProgress(true);
    loadTexts("/language", null, 0);
    menu = new GameMenu(this);
  }

  // -------------------------------------------------------------------------
  // Frame loop
  // -------------------------------------------------------------------------
  public void run() {
    long last = System.currentTimeMillis();
    while (!exitRequested) {
      long now = System.currentTimeMillis();
      // Elapsed covers the frame's own work as well as the sleep.
      frame((int) (now - last));
      last = now;
      try {
        // With the 40 ms sleep there are at most 25 frames a second.
        Thread.sleep(40);
      } catch (InterruptedException e) {
        // The next frame comes sooner.
      }
    }
    // Reached only once exitRequested is set, by the closing timer or by destroyApp.
    midlet.notifyDestroyed();
  }

  /** One frame, elapsed ms after the last one. */
  void frame(int elapsed) {
    // Shares the lock with the key handlers and paint, so a key can't be half taken and a paint
    // never sees a phase change midway.
    synchronized (this) {
      frameTime = elapsed;
      messageTimer -= elapsed;
      // Each key press counts in exactly one frame: the bits are taken here and cleared.
      keyState = pressed;
      pressed = 0;
      switch (phase) {
        case MENU:
          menu.handleInput(frameTime);
          break;
        case LOADING:
          // One resource a frame, so the progress bar repaints between loads; PLAYING starts once
          // loaded reaches the resource count.
          race.load(loaded++);
          if (loaded == Race.resources.length) {
            phase = PLAYING;
          }
          break;
        case PLAYING:
          // In a stage the right soft key pauses and FIRE ends the stage.
          if ((keyState & 0x40000) != 0) {
            menu.setState(4);
            phase = PAUSED;
          } else if ((keyState & 0x1000) != 0) {
            endStage();
          } else {
            race.update(frameTime);
          }
          break;
        case PAUSED:
          int action = menu.pollAction();
          if (action == 111) {
            phase = PLAYING;
          } else if (action == 110) {
            startStage(stage);
          } else if (action == 114) {
            quit();
          }
          break;
        default:
          // CLOSING and any other phase end the loop once the timer set by exitGame runs down.
          exitRequested = messageTimer <= 0;
          break;
      }
    }
    // Outside the lock: serviceRepaints waits for paint, and paint takes the same lock.
    repaint();
    serviceRepaints();
  }

  protected synchronized void paint(Graphics g) {
    switch (phase) {
      case LOADING:
        menu.paintProgress(g, loaded, Race.resources.length);
        break;
      case PLAYING:
        race.paint(g);
        break;
      case PAUSED:
        menu.paintList(g);
        break;
      default:
        menu.paint(g);
        break;
    }
  }

  // -------------------------------------------------------------------------
  // Keys: digit n is 1 << n, * 0x400, # 0x800, FIRE 0x1000, UP 0x2000, RIGHT 0x4000, DOWN 0x8000,
  // LEFT 0x10000, the left and right soft keys 0x20000 and 0x40000, clear 0x80000.
  // -------------------------------------------------------------------------
  protected synchronized void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    pressed |= bit;
    // pressed holds the key until the next frame even if it is released first; heldKeys holds it
    // until release.
    heldKeys |= bit;
  }

  protected synchronized void keyReleased(int keyCode) {
    heldKeys &= ~keyBit(keyCode);
  }

  int keyBit(int keyCode) {
    // The digit codes are consecutive, so digit 0 gives 1 and digit 9 gives 0x200.
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 1 << (keyCode - KEY_NUM0);
    }
    switch (keyCode) {
      case KEY_STAR:
        return 0x400;
      case KEY_POUND:
        return 0x800;
      // Raw codes for the soft keys and clear, checked before getGameAction.
      case -6:
        return 0x20000;
      case -7:
        return 0x40000;
      case -8:
        return 0x80000;
      default:
        break;
    }
    switch (getGameAction(keyCode)) {
      case FIRE:
        return 0x1000;
      case UP:
        return 0x2000;
      case RIGHT:
        return 0x4000;
      case DOWN:
        return 0x8000;
      case LEFT:
        return 0x10000;
      default:
        // A key with no mapping sets no bit.
        return 0;
    }
  }

  /** Sets the modes that GameMenu.getResult reads: which keys confirm and which go back. */
  void setKeyModes(int confirm, int back) {
    confirmMode = confirm;
    backMode = back;
  }

  // -------------------------------------------------------------------------
  // Texts: the resource holds a line per id, "id<TAB>text<TAB>text...", one column a language,
  // with \n for a line break inside a text.
  // -------------------------------------------------------------------------
  /** Reads the texts of every language in resource name and makes language current. */
  static void loadTexts(String name, Object unused, int current) {
    String[] lines = split(readResource(name), '\n');
    Vector rows = new Vector();
    int languages = 0;
    int last = 0;
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() > 0) {
        String[] cells = split(lines[i], '\t');
        rows.addElement(cells);
        // The widest row sets the language count; a shorter row leaves its missing texts null,
        // which getText turns into "".
        languages = Math.max(languages, cells.length - 1);
        last = Math.max(last, Integer.parseInt(cells[0].trim()));
      }
    }
    // Ids need not be contiguous: the table is sized by the largest id, and gaps stay null.
    texts = new String[languages][last + 1];
    hasLanguage = new boolean[languages];
    for (int i = 0; i < rows.size(); i++) {
      String[] cells = (String[]) rows.elementAt(i);
      int id = Integer.parseInt(cells[0].trim());
      for (int l = 1; l < cells.length; l++) {
        texts[l - 1][id] = unescape(cells[l].trim());
      }
    }
    for (int l = 0; l < languages; l++) {
      hasLanguage[l] = true;
    }
    currentLanguage = (byte) current;
  }

  static String getText(int id) {
    String text = texts[currentLanguage][id];
    return text == null ? "" : text;
  }

  /** The language id saved after the magic in record 1, or -1 when none is saved. */
  int getSavedLanguage() {
    try {
      // Opening with true creates an empty store; readInt on no bytes throws, which ends at -1.
      RecordStore rs = RecordStore.openRecordStore("jarbasename-0", true);
      byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : new byte[0];
      rs.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      if (in.readInt() == 191006) {
        return in.readInt();
      }
    } catch (Exception e) {
      // No record yet.
    }
    return -1;
  }

  /** Wraps text at \n and between words into lines no wider than width, added to dataList. */
  static void showText(String text, int font, int width) {
    String[] paragraphs = split(text, '\n');
    for (int p = 0; p < paragraphs.length; p++) {
      // Text after the last \n is a line only when it holds something.
      if (p == paragraphs.length - 1 && paragraphs[p].length() == 0) {
        break;
      }
      String[] words = split(paragraphs[p], ' ');
      String line = "";
      for (int w = 0; w < words.length; w++) {
        String longer = line.length() == 0 ? words[w] : line + " " + words[w];
        // A line breaks only when it already holds a word, so a single word wider than width gets
        // a line of its own.
        if (line.length() > 0 && fonts[font].stringWidth(longer) > width) {
          dataList.addElement(line);
          line = words[w];
        } else {
          line = longer;
        }
      }
      dataList.addElement(line);
    }
  }

  static void clearLines() {
    dataList.removeAllElements();
  }

  static String[] split(String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    // Empty parts are kept: "a,,b" gives a, "", b; text without the separator gives one part.
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  static String unescape(String text) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Only \n is an escape; any other backslash, or one at the very end, is kept as it is.
      if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
        c = '\n';
        i++;
      }
      b.append(c);
    }
    return b.toString();
  }

  static String readResource(String name) {
    try {
      InputStream in = Game.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      in.close();
      return new String(out.toByteArray(), "UTF-8");
    } catch (Exception e) {
      // A missing resource or a failed read gives "".
      return "";
    }
  }

  // -------------------------------------------------------------------------
  // The menu's backdrop
  // -------------------------------------------------------------------------
  /** Eased position from from to to after t of duration ms: the way left shrinks to the speed. */
  static int slideStep(int from, int to, int t, int duration, int speed) {
    // This also keeps a duration of 0 out of the division whenever t is not negative.
    if (t >= duration) {
      return to;
    }
    // left is the remaining share of the time in 256ths, and f is left to the power speed.
    // Example: duration 300, t 150, speed 2: left 128, f 64, so a quarter of the way remains.
    int left = ((duration - t) << 8) / duration;
    int f = 256;
    for (int i = 0; i < speed; i++) {
      f = f * left >> 8;
    }
    return to + ((from - to) * f >> 8);
  }

  void tick() {
    ticks++;
  }

  void setViewport(int x, int y) {
    viewX = x;
    viewY = y;
  }

  /** Draws the backdrop, moved by the viewport and one pixel a tick. */
  void drawBackground(Graphics g) {
    Image backdrop = GameMenu.background;
    if (backdrop == null) {
      g.setColor(0);
      // With no backdrop the screen is filled black.
      g.fillRect(0, 0, 240, 320);
      return;
    }
    // w and h are how far the backdrop reaches past the screen; the offsets stay below them, so
    // the screen stays covered.
    int w = backdrop.getWidth() - 240;
    int h = backdrop.getHeight() - 320;
    g.drawImage(backdrop, -((viewX + ticks) % w), -(viewY % h), Graphics.LEFT | Graphics.TOP);
  }

  /** The language list's preview: the highlighted row's language becomes the one getText reads. */
  void previewLanguage(int language, int n) {
    currentLanguage = (byte) language;
  }

  /**
   * Loads the backdrop's tile into image slot 2 and tiles it once over the backdrop that
   * drawBackground draws, one tile larger than the screen each way so that it can move.
   */
  void initAssets() {
    menu.loadImage(2);
    Image tile = GameMenu.images[2];
    // Cleared first so that a missing tile falls back to the black fill.
    GameMenu.background = null;
    if (tile != null) {
      int w = tile.getWidth();
      int h = tile.getHeight();
      // One tile larger each way, so any shift of up to one tile still covers 240 by 320.
      GameMenu.background = Image.createImage(240 + w, 320 + h);
      Graphics g = GameMenu.background.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240 + w, 320 + h);
      for (int x = 0; x < 240 + w; x += w) {
        for (int y = 0; y < 320 + h; y += h) {
          g.drawImage(tile, x, y, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  /** Stores the applied language with the settings; a demo keeps none of it. */
  void saveAssets() {
    menu.saveSettings();
  }

  /** Drops the menu's backdrop while a stage runs. */
  void releaseResources() {
    GameMenu.background = null;
  }

  /** Puts the progress and the score table back to their first-start values. */
  void resetProgress(boolean clear) {
    savedStage = 0;
    slotCount = 0;
    for (int i = 0; i < 16; i++) {
      slotData[i] = 0;
    }
    for (int i = 0; i < 8; i++) {
      slotNames[i] = defaultNames[i];
      // From 4000 at the top down to 500 in row 7, 500 apart.
      slotScores[i] = (8 - i) * 500;
    }
  }

  // -------------------------------------------------------------------------
  // Stages
  // -------------------------------------------------------------------------
  /** Leaves the menu and loads stage, one resource a frame, then plays it. */
  void startStage(int stage) {
    this.stage = stage;
    ended = false;
    menu.unload(false);
    race = new Race(stage);
    // The same text id that Race paints as the stage's name.
    loadingText = 63 + stage;
    loaded = 0;
    phase = LOADING;
  }

  /** Level 1 of the level list is stage 0. */
  void startLevel(int level, boolean again) {
    startStage(level - 1);
  }

  void endStage() {
    // The stage after the last one wraps round: stage 5 gives 0.
    savedStage = (stage + 1) % STAGES;
    // Never shrinks; for example, ending stage 0 makes at least 2 available, capped at STAGES.
    slotCount = Math.max(slotCount, Math.min(stage + 2, STAGES));
    menu.saveSettings();
    ended = true;
    menu.setState(5);
    phase = PAUSED;
  }

  /** Back to the menu: the name entry when an ended stage's score makes the table. */
  void quit() {
    // Row 8 means the score makes no entry.
    int row = 8;
    if (ended) {
      row = 0;
      // A score equal to an entry's goes below it, so a tie with row 7 makes no entry.
      while (row < 8 && slotScores[row] >= race.score) {
        row++;
      }
    }
    phase = MENU;
    menu.init(false);
    // Rebuilds the backdrop that releaseResources dropped.
    initAssets();
    if (row < 8) {
      // Moving down from the bottom drops row 7 and frees the new row.
      for (int i = 7; i > row; i--) {
        slotNames[i] = slotNames[i - 1];
        slotScores[i] = slotScores[i - 1];
      }
      slotNames[row] = "";
      slotScores[row] = race.score;
      editSlot = row;
      menu.setState(16);
    } else {
      menu.setState(1);
    }
  }

  void openAction() {
    try {
      midlet.platformRequest(actionURL);
    } catch (Exception e) {
      // A phone that can't open the link just ends the game.
    }
  }

  /** After the closing screen has shown for 3 s, the game ends. */
  void exitGame() {
    phase = CLOSING;
    // frame counts this down by the elapsed ms.
    messageTimer = 3000;
  }
}
