/*
 * Runs the game's front-end menus. A boot script of (command, argument) pairs loads images, fonts
 * and settings one step per frame and switches between splash screens. After that, a numbered
 * state machine takes over: setState fills the parallel row arrays (label, value, action, data,
 * disabled) for each screen, handleInput and updateSelection turn key bits into an action, and
 * that action goes back into setState, usually one frame later through pendingState so that a
 * running slide can finish first. paint picks a drawing path by screenMode, and every panel
 * drawing method reads the static geometry that computeLayout fills in. Settings, stage progress,
 * slot data and eight named scores are kept in record 1 of a single record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMenu implements GameConfig {

  /**
   * Indexed by state number, so only states 0 to 13 can keep a cursor position. For toggle rows
   * (action 30), the value stored is the row's data, not 30, so selectIndex can tell the toggles
   * apart.
   */
  private int[] savedActions = new int[14];

  // Coppie (comando, argomento) eseguite da runScript()
  public static final short     script[]       = new short[] {
    2, 0,
    1, 1,
    4, 4,
    3, 0,
    3, 1,
    3, 2,
    2, 1,
    1, 2,
    5, 0,
    2, 3,
    2, 4,
    2, 5,
    2, 6,
    2, 7,
    2, 9,
    2, 8,
    1, 6
  };
  /**
   * Static, but assigned from the constructor argument, so the last GameMenu built decides which
   * Game every static method here uses.
   */
  public static Game game;
  /**
   * Index of the next command word in script; always even between calls, since each command takes
   * two shorts.
   */
  private static int scriptPos;
  /**
   * Current menu state; setState reads the old value before overwriting it, to save the cursor
   * into savedActions.
   */
  public int state = 0;
  /**
   * An action chosen on one frame and applied by processPendingState on a later frame; 0 means
   * nothing is pending.
   */
  private int            pendingState;
  /**
   * Chosen by runScript commands and by state 91; paint draws something only for 1, 2, 6 and 7.
   */
  public int screenMode;
  public int languageId = -1;
  /**
   * Static, so it survives the row rebuilds; states 1, 4 and 5 set it to themselves, and state 92
   * jumps back to it.
   */
  static int returnState;
  /**
   * Screen centre for the fixed 240x320 layout that all drawing here assumes.
   */
  static int centerX = 120;
  static int centerY = 160;
  /**
   * Slots are indexed by imageNames; a slot is null when its file failed to load or after
   * unload/runScript drops it, and drawCenteredImage skips null slots.
   */
  public static Image[]       images = new Image[10];
  public static Image background = null;
  private static int             panelYOffset;
  /**
   * Set to -78 by computeLayout and cycled by tickAnimation.
   */
  private static int             animTick;

  private static int             headerTop;
  private static int             listTop;
  private static int             headerHeight;
  private static int             listHeight;
  private static int             panelLeft;
  private static int             panelWidth;
  private static int             margin;
  private static int             slideDistance;
  private static int             contentTop;
  private static int             logoX;
  private static int             logoY;
  private static int             hintY;
  private static int             innerWidth;
  private static int             scrollHeight;
  private static int             innerLeft;
  private static int             scrollTop;
  private static int             scrollBottom;
  private static int             thumbTop;
  private static int             thumbStart;
  private static int             thumbTrack;
  private static int             innerTextWidth;
  /**
   * Together with the four arrays below, one entry per menu row, capped at 10 rows; itemCount says
   * how many are live.
   */
  String[]                        itemLabels    = new String[10];
  String[]                        itemValues    = new String[10];
  int[]                        itemActions   = new int[10];
  int[]                        itemData      = new int[10];
  /**
   * 1 marks a row drawn dimmed; it is set by index before the row itself is added.
   */
  int[]                        itemDisabled         = new int[10];
  int itemCount;
  int selectedIndex;
  int rowHeight;
  int rowSpacing;
  int firstRowOffset;
  /**
   * Top pixel of the first visible row, worked out by layoutItems from thumbStart plus
   * firstRowOffset.
   */
  int scrollY;
  int scrollCenterX;
  int bannerY;
  int bannerOffset;
  int dialogTimer;
  /**
   * How many rows of rowHeight fit in thumbTrack; updateSelection keeps scrollOffset within this
   * window.
   */
  int visibleRowCount;
  int listRowHeight;
  int visibleListCount;
  int scrollOffset;
  /**
   * Bit 1 is set when rows are hidden above the window, bit 2 when rows are hidden below it.
   */
  int scrollFlags;
  boolean hasMoreItems;
  boolean hasMoreListRows;
  boolean hasTitle;
  boolean selectMode;
  boolean fullScreenMode;
  String                    title;
  /**
   * Returned by getResult for a confirm when the selected row has no positive action;
   * secondaryResult is returned for a back press.
   */
  int primaryResult;
  int secondaryResult;

   /**
    * 0 when no slide is running; otherwise the milliseconds since startSlide, starting at 1.
    */
   static int slideTimer;
   static int slideDirection;
   static int slideFrom;
   static int slideTo;
   static int slideSpeed;
   static int slidePos;
  

  /**
   * Ring colours for drawListBackground, outermost first; their count sets how many pixels wide
   * the bevel is.
   */
  static final int[] bevelColors = {
    11312814, 7757183, 2166312
  };

  /**
   * Characters the name editor cycles through; the index wraps at both ends, so going back from
   * 'A' gives '-'.
   */
  private static String charset             = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";

  /**
   * Fixed at 8 characters, which matches the 8 chars per name that saveSettings writes; a 0 marks
   * an unused slot.
   */
  static char[] nameBuffer      = new char[8];
  static int nameLength;
  static int editIndex;
  static int blinkTimer = 0;
  static int cursorOn = 0;
  static int charIndex;

  /**
   * Milliseconds since the last repeated character change while a key is held; compared with
   * repeatDelay.
   */
  private static long            repeatTimer;
  private static int             repeatDelay;
  boolean musicStarted = false;

  // -------------------------------------------------------------------------
  // Initialisation e script loader
  // -------------------------------------------------------------------------
  public GameMenu(Game game) {
    // Must come first, because init and every other method here reach the game through this static
    // field.
    this.game = game;
    screenMode = 0;
    init(true);
    this.setState(130);
    initNameEditor();
  }

  /**
   * The viewport is reset on every call. With initialSetup true, nothing else happens, because the
   * boot script loads images itself; otherwise music restarts and the four images that unload
   * dropped are loaded again, except image 2, which unload also clears.
   */
  public void init(boolean initialSetup) {
    game.setViewport(0, 64);
    slideTimer = 0;
    if (initialSetup) {
      return;
    }

    startMusic();
    loadImage(4);
    loadImage(3);
    loadImage(9);
    loadImage(8);
  }

  /**
   * Drops the menu images so they can be collected; the flag is not read here.
   */
  public void unload(boolean preserveAssets) {
    game.releaseResources();
    stopMusic();
    images[9] = null;
    images[4] = null;
    images[3] = null;
    images[2] = null;
    images[8] = null;
  }

  // -------------------------------------------------------------------------
  // Input handler
  // -------------------------------------------------------------------------
  public void handleInput(int elapsed) {
    // Runs before the state switch, so the slide and animation advance every frame whatever the
    // state.
    tickSlide();
    switch (state) {
      case 120:

        // Confirming stores the highlighted language and saves it before state 99 loads that
        // language's texts.
        if ((game.keyState & 0x21020) != 0) {
          languageId = itemData[selectedIndex];
          saveSettings();
          setState(99);
        } else if ((game.keyState & 0x40000) != 0) {
          // secondaryResult is 0 on the first-run picker, so back does nothing there; when it is
          // set, the saved languageId is previewed again before leaving.
          if (this.secondaryResult != 0) {
            game.previewLanguage(languageId, 3);
            setState(secondaryResult);
          }
        } else {
          // Each change of row previews that row's language at once; the second argument is 3 when
          // the picker was opened with a return state, and 0 otherwise.
          int oldIndex = selectedIndex;
          updateSelection();
          if (oldIndex != selectedIndex) {
            int param = this.secondaryResult != 0 ? 3 : 0;
            game.previewLanguage(itemData[selectedIndex], param);
          }
        }
        break;

      case 130:
        // One script command per frame; runScript returns true only once every pair has run, and
        // only then are row heights read from fonts 0 and 2, which the script built.
        if (runScript()) {

          this.initListMetrics();
          languageId = game.getSavedLanguage();
          // A stored id from 0 to 32767 counts as valid and skips the picker; any other value,
          // such as the -1 default, opens the language list (state 120).
          if (languageId >= 0 && languageId < 32768) {
            this.setState(99);
          } else {
            this.setState(120);
          }
        }
        break;

      case 16:
        updateNameInput(elapsed);
        break;

      default:
        processPendingState();
        break;
    }
  }

  /**
   * Wraps around: the row before 0 is the last row, so with 5 rows prevIndex(0) gives 4; nextIndex
   * wraps the other way, giving 0 after row 4.
   */
  int prevIndex(int i) {
    if (i > 0) {
      return i - 1;
    }
    return itemCount - 1;
  }

  int nextIndex(int i) {
    if (i < itemCount - 1) {
      return i + 1;
    }
    return 0;
  }

  // -------------------------------------------------------------------------
  // Transizioni di stato
  // -------------------------------------------------------------------------
  public void setState(int state) {
    // Before leaving a menu state from 0 to 13, its highlighted action is stored in savedActions,
    // so restoreSelection() can put the cursor back there on return. savedActions has 14 entries,
    // one per state.
    int previousState = this.state;
    if (previousState <= 13) {

      this.savedActions[previousState] = this.getSelectedAction();
    }
    this.state = state;
    switch (this.state) {
      // Entered once a language is chosen: loads texts, clamps a negative stage to 0, starts music
      // and assets, saves assets unless in demo mode, then rewrites state to 1 and falls through
      // to build the main menu.
      case 99:
        Game.loadTexts("/language", null, languageId);
        if (game.stage < 0) {
          game.stage = 0;
        }
        startMusic();
        game.initAssets();
        if (!Game.demoMode) {
          game.saveAssets();
        }
        // Setting 1 here is needed so that savedActions and restoreSelection use slot 1 for the
        // main menu, not the out-of-range 99.
        this.state = 1;
      case 1:

        // Main menu: no title (text id 0), back leads to the quit confirmation (90), and
        // selectMode switches drawing to the one-row sliding carousel.
        showTextId(0, 1, 2, 0, 90);
        this.selectMode = true;
        returnState = 1;

        // In demo mode savedStage is forced to 0, so the resume entry never appears.
        if (Game.demoMode) {
          Game.savedStage = 0;
        }

        if (Game.savedStage > 0) {
          this.addLabelById(27, 101);
        }

        this.addLabelById(26, 96);

        if (Game.slotCount > 0) {
          this.addLabelById(36, 12);
        }

        this.addLabelById(38, 15);
        this.addLabelById(28, 2);
        this.addLabelById(29, 3);
        this.addLabelById(30, 24);

        if (Game.hasSecondaryAction) {
          this.addLabel(Game.actionName, 51);
        }

        if (Game.hasPrimaryAction) {
          this.addLabel(Game.actionName, 50);
        }

        this.addLabelById(33, 90);

        this.restoreSelection();
        break;
      case 2:
        this.showTextId(28, 1, 3, 0, 92);

        // The music row and the reset entry appear only when options were opened from the main
        // menu (returnState 1); states 4 and 5 get just sound, the sound-dependent option and
        // vibrate.
        if (returnState == 1) {
          this.addItemById(49, 30, 0);
          this.setLastValue(52 + Game.musicOn);
        }

        this.addItemById(50, 30, 1);
        this.setLastValue(52 + Game.soundOn);
        // La voce successiva appare disattivata quando l'audio è spento.
        itemDisabled[itemCount] = 1 - Game.soundOn;
        this.addItemById(51, 30, 2);
        // Shows text 52 while sound is off even if optionA is 1, because the flag is ANDed with
        // soundOn.
        this.setLastValue(52 + (Game.optionA & Game.soundOn));

        this.addItemById(57, 30, 3);
        this.setLastValue(52 + Game.vibrate);

        if (returnState == 1) {
          this.addLabelById(54, 93);
        }

        this.restoreSelection();
        break;
      case 3:
        this.showTextId(29, 1, 3, 0, 92);
        this.addLabelById(45, 20);
        this.addLabelById(46, 21);
        this.addLabelById(47, 22);
        this.addLabelById(48, 23);
        this.restoreSelection();
        break;
      // States 4 and 5 open full-screen lists that point options and help back to themselves; only
      // state 4 offers actions 111 and 110.
      case 4:
        this.showTextId(39, 1, 9, 0, 0);
        fullScreenMode = true;
        returnState = 4;
        this.addLabelById(58, 111);
        this.addLabelById(59, 110);
        this.addLabelById(34, 2);
        this.addLabelById(35, 3);
        this.addLabelById(62, 45);
        this.restoreSelection();
        break;
      case 5:
        this.showTextId(39, 1, 9, 0, 0);
        fullScreenMode = true;
        returnState = 5;
        this.addLabelById(34, 2);
        this.addLabelById(35, 3);
        this.addLabelById(62, 45);
        this.restoreSelection();
        break;
      case 12:
        this.showTextId(36, 1, 3, 0, 1);
        // One row per slot, with text ids from 63 up; the row data is the 1-based slot number,
        // which state 115 passes to startLevel.
        for (int i = 1; i <= Game.slotCount; i++) {
          this.addItemById(63 + i - 1, 115, i);
        }
        this.restoreSelection();
        break;
      case 15:
        this.showTextId(38, 0, 3, 0, 1);
        // Always eight rows with action 0, so confirming falls back to primaryResult, which is 1
        // here. Because showTextId reset itemCount to 0, index i here is also the row just added.
        for (int i = 0; i < 8; i++) {
          this.addLabel(Game.slotNames[i], 0);
          itemValues[i] = "" + Game.slotScores[i];
        }
        this.restoreSelection();
        break;
      case 16:
        // Name entry uses confirm mode 13 and back mode 0, with action 15; the footer text is
        // shown because no rows exist yet.
        this.showTextId(37, 13, 0, 15, 0);
        editIndex = Game.editSlot;
        startNameInput(Game.editSlot);
        this.showFooterId(75);
        break;
      // Help pages 20 to 23 are text-only screens whose back goes to the help list (3);
      // showFooterId only outputs text while the row list is empty.
      case 20:
        this.showTextId(40, 0, 3, 0, 3);
        this.showFooterId(69);
        this.restoreSelection();
        break;
      case 21:
        this.showTextId(41, 0, 3, 0, 3);
        this.showFooterId(70);
        this.restoreSelection();
        break;
      case 22:
        this.showTextId(42, 0, 3, 0, 3);
        this.showFooterId(71);
        // The extra text lines appear only when either external action is available.
        if (Game.hasPrimaryAction || Game.hasSecondaryAction) {
          this.showFooter("\n\n" + Game.actionName);
          this.showFooterId(72);
        }
        this.restoreSelection();
        break;
      case 23:
        this.showTextId(43, 0, 3, 0, 3);
        this.showFooterId(73);
        this.restoreSelection();
        break;
      case 24:
        this.showTextId(30, 0, 3, 0, 1);
        this.showFooter("Ghost Rider\n");
        this.showFooter(game.version + "\n\n");
        this.showFooterId(4);
        this.restoreSelection();
        break;
      case 30:
        // Each toggle flips a 0/1 flag with XOR. The settings are saved right away, and options
        // are rebuilt through state 2, which restores the cursor from savedActions.
        switch (this.getSelectedData()) {
          case 0:
            Game.musicOn ^= 1;
            game.audio.setMusicEnabled(Game.musicOn != 0);
            if (Game.musicOn != 0) {
              startMusic();
            }
            break;
          case 1:
            Game.soundOn ^= 1;
            game.audio.setSoundEnabled(Game.soundOn != 0);
            break;
          case 2:
            Game.optionA ^= 1;
            break;
          case 3:
            Game.vibrate ^= 1;
            if (Game.vibrate > 0) {
              game.display.vibrate(100);
            }
            break;
          default:
            break;
        }
        saveSettings();
        this.setState(2);
        break;
      case 45:
        this.showTextId(33, 4, 5, 114, 92);
        this.showFooterId(76);
        this.restoreSelection();
        break;
      case 50:
        // States 50 and 51 show confirmation dialogs titled with actionName; confirming leads to
        // 52 and back to the main menu.
        this.showDialog(Game.actionName, 4, 5, 52, 1);
        this.showFooterId(77);
        this.showFooterId(78);
        this.restoreSelection();
        break;
      case 51:
        this.showDialog(Game.actionName, 4, 5, 52, 1);
        this.showFooterId(81);
        this.restoreSelection();
        break;
      case 52:
        // Hands off to the game's action and then asks the game to exit.
        game.openAction();
        game.exitRequested = true;
        break;
      case 60:
        if (Game.hasSecondaryAction) {
          this.showDialog(Game.actionName, 4, 5, 52, 91);
        } else {
          this.showDialog(Game.actionName, 0, 2, 0, 91);
        }
        this.showFooterId(81);
        this.restoreSelection();
        break;
      case 90:
        // Quit confirmation: in demo mode, confirming goes to dialog 60 instead of straight to the
        // exit in 91.
        this.showTextId(33, 4, 5, Game.demoMode ? 60 : 91, 1);
        this.showFooterId(76);
        this.restoreSelection();
        break;
      case 91:
        saveSettings();
        loadImage(0);
        // Switches paint to the frame with the legal text lines, drawn over image 0, which was
        // just reloaded.
        screenMode = 7;
        game.exitGame();
        break;
      case 92:
        // Goes back to whichever of 1, 4 or 5 last set returnState.
        this.setState(returnState);
        break;
      case 93:
        showTextId(44, 4, 5, 94, 2);
        showFooterId(55);
        restoreSelection();
        break;
      case 94:
        game.resetProgress(true);
        saveSettings();
        setState(2);
        break;
      case 96:
        // With no saved stage, there is nothing to overwrite, so a new game starts without asking.
        if (Game.savedStage == 0) {
          this.setState(100);
          break;
        }
        this.showTextId(26, 4, 5, 100, 1);
        this.showFooterId(79);
        this.showFooterId(77);
        this.restoreSelection();
        break;
      case 100:
        // A new game clears slotData entry 12 and the level before starting stage 0; state 101
        // instead resumes savedStage.
        Game.slotData[12] = 0;
        Game.currentLevel = 0;
        game.startStage(0);
        break;
      case 101:
        Game.currentLevel = 0;
        game.startStage(Game.savedStage);
        break;

      case 115:
        // Starts the slot held in the selected row's data; the two states differ only in the
        // boolean passed on.
        game.startLevel(this.getSelectedData(), false);
        break;
      case 116:
        game.startLevel(this.getSelectedData(), true);
        break;
      case 120:
        // Rows are built with text id 6 while Game.currentLanguage points at each language, so
        // every row reads its own language's name.
        this.showDialog(null, 1, 0, 0, 0);
        // Una voce per ogni lingua disponibile, col nome nella lingua stessa.
        for (int i = 0; i < game.hasLanguage.length; i++) {
          if (game.hasLanguage[i]) {
            Game.currentLanguage = (byte) i;
            this.addItemById(6, 120, i);

          }
        }
        // languageId is taken from row 0, so at least one language must be flagged. Otherwise
        // itemData[0] holds whatever was there before.
        this.selectedIndex = 0;
        // Game.currentLanguage ends up as this first row, overriding the value set for each row
        // inside the loop.
        this.languageId = itemData[0];

        Game.currentLanguage = (byte) languageId;

        this.restoreSelection();
        break;
      case 130:
        scriptPos = 0;
        break;
      default:
        break;
    }

  }

  void enterState(int state) {
    setState(state);
  }

  /**
   * Actions of 100 and above are passed to the caller without changing state; values from 1 to 99
   * are applied through setState at once, and 0 is returned in both of those cases.
   */
  int pollAction() {
    int action = updateSelection();
    if (action >= 100) {
      return action;
    }
    if (action > 0) {
      setState(action);
    }
    return 0;
  }

  // -------------------------------------------------------------------------
  // Pittura della scena menu
  // -------------------------------------------------------------------------
  public void paint(Graphics g) {
    // Mode 1 is image 0 on black, 2 the splash image 1, 6 the panelled menu, and 7 image 0 with
    // legal text; any other value draws nothing.
    switch (screenMode) {
      case 1:
        paintFrame(g, false);
        break;
      case 2:
        paintSplash(g);
        break;
      case 6:
        paintScreen(g);
        break;
      case 7:
        paintFrame(g, true);
        break;
      default:
        break;
    }
  }

  void paintFrame(Graphics g, boolean drawLegal) {
    g.setColor(0, 0, 0);
    clearScreen(g);
    // On wide screens, the legal variant lifts the image and the bottom text by 20 pixels to make
    // room.
    drawCenteredImage(g, 0, drawLegal && Game.wideScreen ? 20 : 0);

    if (drawLegal) {
      g.setClip(0, 0, 240, 320);
      Game.fonts[0].setPalette(0);
      int lh = Game.fonts[0].getHeight();
      Game.fonts[0].draw(g, Game.getText(0) + " " + Game.getText(1), centerX, 0, Graphics.TOP | Graphics.HCENTER);
      // Bottom text baseline: text 3 sits on y 320 (300 when wide) and text 2 one font line above
      // it.
      int px = 320;
      if (Game.wideScreen) {
        px -= 20;
      }
      Game.fonts[0].draw(g, Game.getText(2), centerX, px - lh, Graphics.BOTTOM | Graphics.HCENTER);
      Game.fonts[0].draw(g, Game.getText(3), centerX, px, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  void paintSplash(Graphics g) {
    g.setColor(0, 0, 0);
    clearScreen(g);
    drawCenteredImage(g, 1, 0);
  }

  /**
   * Fills the whole canvas when it is bigger than 240x320; otherwise fills only the fixed area.
   * The caller sets the colour first.
   */
  void clearScreen(Graphics g) {
    int w;
    int h;
    h = game.getHeight();
    w = game.getWidth();
    if (h > 320 || w > 240) {
      g.setClip(0, 0, w, h);
      g.fillRect(0, 0, w, h);
    } else {
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
    }
  }

  void drawCenteredImage(Graphics g, int img, int yOffset) {
    if (images[img] != null) {
      // Shift binds looser than minus, so this is (240 - width) / 2; a yOffset of 20 raises the
      // image by 10 pixels.
      g.drawImage(images[img], 240 - images[img].getWidth() >> 1, 320 - yOffset - images[img].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Fixed geometry for 240x320, worked through: panelWidth = 240 - 30 = 210, capped to 200;
   * panelLeft = 20; contentTop = 20 + 64 + 20 = 104; listTop = 140; listHeight = 320 - 140 - 20 -
   * 20 = 140, so scrollBottom = 280. It reads the sizes of images 4 and 9, so those must be loaded
   * first.
   */
  void computeLayout() {
    animTick = -78;
    panelYOffset = -70;
    slideDistance = 180;
    margin = 15;
    panelWidth = 240 - (margin << 1);
    if (panelWidth > 200) {
      panelWidth = 200;
    }
    headerHeight = 64;
    int gap = 20;
    headerTop = gap;
    panelLeft = 240 - panelWidth >> 1;
    contentTop = headerTop + headerHeight + gap;
    listTop = contentTop + 16 + gap;
    listHeight = 320 - listTop - (margin + 5) - gap;
    // The hint image is placed so its bottom edge sits just above the list panel's bottom frame.
    hintY = listTop + listHeight - 9 - images[9].getHeight() + 8;
    logoX = panelLeft + (panelWidth - images[4].getWidth() >> 1);
    logoY = headerTop + ((headerHeight - images[4].getHeight()) >> 1);
    scrollTop = listTop;
    scrollBottom = listTop + listHeight;
    scrollHeight = scrollBottom - scrollTop;
    innerWidth = panelWidth;
    if (innerWidth < 200) {
      innerWidth = 200;
    }
    innerLeft = 240 - innerWidth >> 1;
    thumbTop = scrollTop;
    int inner = 9;
    thumbStart = thumbTop + inner;
    // With the numbers above: thumbStart = 149 and thumbTrack = 280 - 149 - 9 = 122, the height
    // both layoutItems and the scrollbar use; innerTextWidth = 200 - 18 = 182.
    thumbTrack = (scrollBottom - thumbStart) - inner;
    innerTextWidth = (innerWidth - (inner << 1));
  }

  void paintOverlay(Graphics g) {
    g.setClip(0, 0, 240, 320);
    game.drawBackground(g);
  }

  /**
   * Draws a 24-pixel tile border: corner tiles, then edge tiles spread evenly in 8.8 fixed point
   * so that the count need not divide the length. For w = 200: temp = 182, count = 8, spacing =
   * 206 * 256 / 9 = 5859, so about 22.9 pixels apart; the +127 rounds each position.
   */
  void drawFrame(Graphics g, int x, int y, int w, int h) {
    drawTile(g, 0, x - margin, y - margin);
    int temp = w - 18;
    int dxStep = 24;
    int count = (temp + dxStep - 1) / dxStep;
    int spacing;
    int acc;
    int dx;
    spacing = (temp + dxStep) * 256 / (count + 1);
    acc = ((x - margin) << 8) + 127;
    for (int i = 0; i < count; i++) {
      acc += spacing;
      dx = acc >> 8;
      drawTile(g, 1, dx, y - margin);
      drawTile(g, 1, dx, y + h - 9);
    }
    drawTile(g, 2, x + w - 9, y - margin);
    temp = h - 18;
    dxStep = 24;
    count = (temp + dxStep - 1) / dxStep;
    spacing = (temp + dxStep) * 256 / (count + 1);
    acc = ((y - margin) << 8) + 127;
    for (int i = 0; i < count; i++) {
      acc += spacing;
      dx = acc >> 8;
      drawTile(g, 4, x - margin, dx);
      drawTile(g, 4, x + w - 9, dx);
    }
    drawTile(g, 3, x - margin, y + h - 9);
    drawTile(g, 5, x + w - 9, y + h - 9);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Repeats only the left-side tile column of drawFrame, with a length shortened by margin + 3.
   */
  void drawLeftEdge(Graphics g, int x, int y, int w, int h) {
    int temp = h - margin - 3;
    int dxStep = 24;
    int count = (temp + dxStep - 1) / dxStep;
    int spacing;
    int acc;
    spacing = (temp + dxStep) * 256 / (count + 1);
    acc = ((y - margin) << 8) + 127;
    for (int i = 0; i < count; i++) {
      acc += spacing;
      drawTile(g, 4, x - margin, acc >> 8);
    }
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Cuts frame number frame from a horizontal strip of 24x24 cells in image 3; drawFrame uses 0,
   * 2, 3 and 5 for the corners, 1 for the top and bottom edges and 4 for the sides.
   */
  void drawTile(Graphics g, int frame, int x, int y) {
    g.drawRegion(images[3], frame * 24, 0, 24, 24, 0, x, y, Graphics.LEFT | Graphics.TOP);
  }

  void drawImageRegion(Graphics g, int img, int x, int y, int w, int h, int dx, int dy) {
    g.drawRegion(images[img], x, y, w, h, 0, dx, dy, Graphics.LEFT | Graphics.TOP);
  }

  void paintBackground(Graphics g) {
    // Header panel: red rising from 0 to 100 behind the centred logo (image 4); list panel: red
    // falling from 100 to 0. In carousel mode, the hint image and an extra left edge are added.
    fillGradient(g, panelLeft, headerTop, panelWidth, headerHeight, 0, 100);
    g.drawImage(images[4], logoX, logoY, Graphics.LEFT | Graphics.TOP);
    drawFrame(g, panelLeft, headerTop, panelWidth, headerHeight);
    fillGradient(g, panelLeft, listTop, panelWidth, listHeight, 100, 0);
    drawFrame(g, panelLeft, listTop, panelWidth, listHeight);
    if (selectMode) {
      g.drawImage(images[9], panelLeft - 8, hintY, Graphics.LEFT | Graphics.TOP);
      drawLeftEdge(g, panelLeft, listTop, panelWidth, listHeight);
    }
  }

  /**
   * Only the red channel changes, one scanline at a time, with an 8.8 fixed-point step. For h =
   * 64, a = 0 and b = 100: delta = 400, and the last row gets 25200 >> 8 = 98. h must be non-zero,
   * since it is the divisor.
   */
  void fillGradient(Graphics g, int x, int y, int w, int h, int a, int b) {
    int delta = (b - a) * 256 / h;
    int acc = a << 8;
    int i = y;
    for (; i < y + h; i++, acc += delta) {
      g.setColor(acc >> 8, 0, 0);
      g.fillRect(x, i, w, 1);
    }
  }

  public void paintProgress(Graphics g, int loaded, int total) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    int barW = 120;
    int barH = 11;
    int fill = 0;
    if (loaded < 0) {
      loaded = 0;
    }
    if (loaded > 0) {
      // Negative progress is clamped to an empty bar. For total = 4 and loaded = 3, fill = 120 * 3
      // / 4 = 90 of 120 pixels; total must be non-zero once loaded is positive.
      fill = barW * loaded / total;
    }
    int px = centerX - (barW >> 1);
    // Placed two bar heights above scrollBottom, so after computeLayout the bar's top is at 280 -
    // 22 = 258.
    int py = scrollBottom - (barH << 1);
    if (Game.loadingText > 0) {
      Game.fonts[1].setPalette(0);
      Game.fonts[1].draw(g, Game.getText(Game.loadingText), centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }
    Game.fonts[0].setPalette(1);
    Game.fonts[0].draw(g, Game.getText(7), centerX, py - barH, Graphics.BOTTOM | Graphics.HCENTER);
    g.setColor(8323072);
    g.fillRect(px, py, barW, barH);
    g.setColor(16764672);
    g.fillRect(px, py, fill, barH);
    g.setColor(0xFF, 0xFF, 0xFF);
    g.drawRect(px, py, barW, barH);
  }

  // -------------------------------------------------------------------------
  // Costruzione menu testuali
  // -------------------------------------------------------------------------
  public boolean runScript() {
    // Commands: 1 sets screenMode (waiting for Game.messageTimer to reach 0), 2 loads image p, 3
    // builds font p, 4 loads settings, and 5 updates audio. All images 3 to 9 are loaded before
    // the final mode-6 step calls computeLayout, which measures images 4 and 9.
    if (scriptPos >= script.length) {
      return true;
    }
    short c = script[scriptPos++];
    short p = script[scriptPos++];
    switch (c) {
      case 1:
        // Attende lo scadere del timer prima del comando successivo.
        if (Game.messageTimer > 0) {
          // Rewinding by one pair makes the same command run again on the next call, so a screen
          // stays up for its whole timer.
          scriptPos -= 2;
          return false;
        }
        screenMode = p;
        switch (screenMode) {
          case 1:
            Game.messageTimer = 4500;
            break;
          case 2:
            images[0] = null;
            Game.messageTimer = 2500;
            break;
          case 6:
            // Mode 6 is the panelled menu, so the layout is computed here, and the splash image 1
            // is no longer needed.
            computeLayout();
            images[1] = null;
            break;
          default:
            break;
        }
        break;
      case 2:
        loadImage(p);
        break;
      case 3:
        Game.fonts[p] = new SpriteFont(GameConfig.fontNames[p], GameConfig.colorSchemes[p]);
        break;
      case 4:
        loadSettings();
        break;
      case 5:
        game.audio.update();
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * The file name is "/" + imageNames[img] + ".png". Any failure leaves the slot null instead of
   * throwing.
   */
  void loadImage(int img) {
    String p = "/" + imageNames[img] + ".png";
    try {
      images[img] = Image.createImage(p);
    } catch (Exception e) {
      images[img] = null;
    }
  }

  public void showTextId(int id, int confirmMode, int backMode, int action, int returnState) {
    showDialog(id > 0 ? Game.getText(id) : null, confirmMode, backMode, action, returnState);
  }

  /**
   * Every screen starts here, because it clears all rows. confirmMode and backMode go to the game,
   * and getResult later reads them back from game.confirmMode and game.backMode.
   */
  public void showDialog(String text, int confirmMode, int backMode, int action, int returnState) {
    resetState();
    title = text;
    hasTitle = text != null;
    this.primaryResult = action;
    this.secondaryResult = returnState;
    dialogTimer = 0;
    bannerY = 20;
    bannerOffset = 65;
    game.setKeyModes(confirmMode, backMode);
  }

  public void resetState() {
    itemCount = 0;
    selectMode = false;
    hasMoreItems = false;
    hasMoreListRows = false;
    fullScreenMode = false;
    scrollOffset = 0;
    selectedIndex = -1;
    secondaryResult = 0;
    primaryResult = 0;
    // Only labels, values, actions and disabled flags are cleared; itemData keeps old values until
    // a row overwrites it.
    for (int i = 0; i < 10; i++) {
      itemLabels[i] = null;
      itemValues[i] = null;
      itemActions[i] = 0;
      itemDisabled[i] = 0;
    }
    Game.clearLines();
  }

  public void addLabelById(int id, int action) {
    addItem(Game.getText(id), action, 0);
  }

  public void addItemById(int id, int action, int data) {
    addItem(Game.getText(id), action, data);
  }

  public void addLabel(String text, int action) {
    addItem(text, action, 0);
  }

  public void addItem(String text, int action, int value) {
    // Rows past the tenth are dropped without notice, since every row array holds 10 entries.
    if (itemCount < 10) {
      itemLabels[itemCount] = text;
      itemActions[itemCount] = action;
      itemData[itemCount] = value;
      itemCount++;
    }
  }

  /**
   * Replaces the value text of the most recently added row, so at least one row must exist.
   */
  public void setLastValue(int textId) {
    int i = itemCount - 1;
    itemValues[i] = Game.getText(textId);
  }

  /**
   * Ignored once any row exists, so text screens must not add rows; after computeLayout, the width
   * passed is 182 - 6 = 176.
   */
  public void showFooterId(int id) {
    if (itemCount > 0) {
      return;
    }
    Game.showText(Game.getText(id), 2, innerTextWidth - 6);
  }

  public void showFooter(String text) {
    if (itemCount > 0) {
      return;
    }
    Game.showText(text, 2, innerTextWidth - 6);
  }

  /**
   * Either fits menu rows (font 0 height) or string-list lines (font 2 height) into thumbTrack and
   * spreads the leftover space. Example: rowHeight 20 and 8 rows give visibleRowCount = 122 / 20 =
   * 6, freeSpace = 2, rowSpacing = min(2 / 7, 10) = 0 and firstRowOffset = 1, with hasMoreItems
   * true.
   */
  public void layoutItems() {
    scrollY = centerY;
    scrollCenterX = centerX;
    int rowTop;
    int height;
    int rowHeight;
    int totalRows;
    int freeSpace;
    if (itemCount > 0) {
      rowTop = thumbStart;
      height = thumbTrack;
      visibleRowCount = thumbTrack / this.rowHeight;
      totalRows = Math.min(itemCount, visibleRowCount);
      rowHeight = this.rowHeight;
      hasMoreItems = itemCount > visibleRowCount;
    } else {
      rowTop = thumbStart;
      height = thumbTrack;
      visibleListCount = thumbTrack / listRowHeight;
      totalRows = Math.min(Game.dataList.size(), visibleListCount);
      rowHeight = listRowHeight;
      hasMoreListRows = Game.dataList.size() > visibleListCount;
    }
    freeSpace = height - totalRows * rowHeight;
    // Spacing is capped at half a row so short lists stay grouped instead of filling the whole
    // panel.
    rowSpacing = Math.min(freeSpace / (totalRows + 1), (rowHeight + 1) / 2);
    firstRowOffset = (freeSpace - (rowSpacing * (totalRows - 1))) / 2;

    scrollY = rowTop + firstRowOffset;
    scrollFlags = 0;
    // Scrolls just far enough that a cursor restored by selectIndex is inside the visible window.
    while (selectedIndex > scrollOffset + visibleRowCount - 1) {
      scrollOffset++;
    }
  }

  // Restituisce l'azione associata al tasto premuto in questo frame, 0 se nessuna.
  public int getResult() {
    int result = 0;
    // In confirm modes 1, 6, 7 and 11, any bit of 0x21020 picks the selected row's action, falling
    // back to primaryResult when that action is 0 or less; other modes react only to 0x20000 and
    // always give primaryResult.
    switch (game.confirmMode) {
      case 1:
      case 6:
      case 7:
      case 11:
        if ((game.keyState & 0x21020) != 0) {
          if (selectedIndex >= 0) {
            result = itemActions[selectedIndex];
          }
          if (result <= 0) {
            result = primaryResult;
          }
        }
        break;
      default:
        if ((game.keyState & 0x20000) != 0) {
          result = primaryResult;
        }

        break;
    }
    // Checked after the confirm check, so a back press in the same frame overrides it, even when
    // secondaryResult is 0.
    switch (game.backMode) {
        case 3:
        case 12:
          if ((game.keyState & 0xc0000) != 0) {
            result = secondaryResult;
          }

          break;
        default:
          if ((game.keyState & 0x40000) != 0) {
            result = secondaryResult;
          }

          break;
      }

    // Sound 15 plays for every non-zero result, including results that pollAction passes on
    // unchanged.
    if (result != 0) {
      game.audio.play(15);
    }
    return result;
  }

  public int getSelectedAction() {
    // Reads selectedIndex directly, so it must be a valid row index when called; setState calls it
    // on every change to states 0 to 13.
    int v = itemActions[selectedIndex];
    if (v == 30) {
      v = itemData[selectedIndex];
    }
    return v;
  }

  public int getSelectedData() {
    return itemData[selectedIndex];
  }

  /**
   * Falls back to row 0 when no row matches, which includes a saved action that is not on the
   * rebuilt screen.
   */
  public void selectIndex(int action) {
    this.selectedIndex = 0;
    for (int i = 0; i < itemCount; i++) {
      if (this.itemActions[i] == action || (this.itemActions[i] == 30 && this.itemData[i] == action)) {
        this.selectedIndex = i;
        break;
      }
    }
  }

  public int updateSelection() {
    scrollFlags = 0;
    // Which key bits move the cursor depends on selectMode. The navUp masks step to the next row
    // index and the navDown masks to the previous one, both wrapping.
    boolean navUp = selectMode ? (game.keyState & 0x4040) != 0 : (game.keyState & 0x8100) != 0;
    boolean navDown = selectMode ? (game.keyState & 0x10010) != 0 : (game.keyState & 0x2004) != 0;
    if (itemCount > 0) {
      if (selectedIndex >= 0) {

        int changed = 0;
        if (navUp) {
          // Moving forward past the last row wraps to row 0 and resets the scroll; in carousel
          // mode, a slide of type 11 starts.
          if (selectedIndex < itemCount - 1) {
            selectedIndex++;
            while (selectedIndex > scrollOffset + visibleRowCount - 1) {
              scrollOffset++;
            }
          } else {
            selectedIndex = 0;
            scrollOffset = 0;
          }
          changed = 1;
          if (selectMode) {
            startSlide(11);
          }
        }
        if (navDown) {
          if (selectedIndex > 0) {
            selectedIndex--;
            while (selectedIndex < scrollOffset) {
              scrollOffset--;
            }
          } else {
            // Moving back from row 0 wraps to the last row and scrolls to the end. For 8 rows with
            // 6 visible, selectedIndex = 7 and scrollOffset = 2.
            selectedIndex = itemCount - 1;
            scrollOffset = itemCount - visibleRowCount;
            if (scrollOffset < 0) {
              scrollOffset = 0;
            }
          }
          changed = 1;
          if (selectMode) {
            startSlide(10);
          }
        }

        if (changed != 0) {
          game.audio.play(16);
        }

        // In selection mode, the flags reflect the cursor position, not the scroll position.
        if (selectedIndex > 0) {
          scrollFlags |= 1;
        }
        if (selectedIndex < itemCount - 1) {
          scrollFlags |= 2;
        }

      } else {
        // Scorrimento pagine con frecce se non è stata ancora scelta una voce.
        if ((game.keyState & 0x8100) != 0 && scrollOffset < itemCount - visibleRowCount) {
          scrollOffset++;
        }
        if ((game.keyState & 0x2004) != 0 && scrollOffset > 0) {
          scrollOffset--;
        }
        if (scrollOffset > 0) {
          scrollFlags |= 1;
        }

      }

      if (scrollOffset < itemCount - visibleRowCount) {
        scrollFlags |= 2;
      }

    } else if (!Game.dataList.isEmpty()) {
      // String lists scroll on game.heldKeys rather than keyState, and only while lines are hidden
      // beyond the window.
      if ((game.heldKeys & 0x8100) != 0 && scrollOffset < Game.dataList.size() - visibleListCount) {
        scrollOffset++;
      }
      if ((game.heldKeys & 0x2004) != 0 && scrollOffset > 0) {
        scrollOffset--;
      }

      if (scrollOffset > 0) {
        scrollFlags |= 1;
      }
      if (scrollOffset < Game.dataList.size() - visibleListCount) {
        scrollFlags |= 2;
      }

    }
    return getResult();
  }

  /**
   * Type 10 brings the label in from centerX - 180 = -60 and type 11 from 300, both ending at
   * centerX; type 1 only stops the timer, and that type is what processPendingState waits for.
   */
  void startSlide(int type) {
    slideDirection = type;
    switch (slideDirection) {
      case 1:
        slideTimer = 0;
        return;
      case 10:
        slideFrom = centerX - slideDistance;
        slideTo = centerX;
        slideSpeed = 4;
        break;
      case 11:
        slideFrom = centerX + slideDistance;
        slideTo = centerX;
        slideSpeed = 4;
        break;
      default:
        break;
    }
    slidePos = slideFrom;
    slideTimer = 1;
  }

  /**
   * Game.slideStep turns the elapsed time out of 200 ms into a position; once the timer passes
   * 200, the slide ends with type 1.
   */
  void tickSlide() {
    int dt = Game.frameTime;
    tickAnimation();
    if (slideTimer > 0) {
      slideTimer += dt;
      slidePos = Game.slideStep(slideFrom, slideTo, slideTimer, 200, slideSpeed);
      if (slideTimer > 200) {
        startSlide(1);
      }
    }
  }

  public void tickAnimation() {
    // Cycles through 95 values: reaching 1 drops it to -94, so it stays between -94 and 0.
    if (++animTick > 0) {
      animTick -= 95;
    }
    game.tick();
  }

  /**
   * Row 0 is the default. Only states up to 13 have a saved cursor, and layoutItems must run after
   * the cursor is set, so its scroll correction can see it.
   */
  public void restoreSelection() {
    selectedIndex = 0;
    if (state <= 13) {
      selectIndex(savedActions[state]);
    }
    layoutItems();
  }

  // Esegue l'azione scelta solo dopo la fine dello scorrimento orizzontale.
  public void processPendingState() {
    // No input is read while a slide of type 10 or 11 runs. After a slide, type 1 is cleared to 0
    // first; then a chosen action waits one frame in pendingState before setState applies it.
    if (slideDirection == 1) {
      slideDirection = 0;
    }
    if (slideDirection == 0) {
      if (pendingState != 0) {
        setState(pendingState);
        pendingState = 0;
      } else {
        int action = updateSelection();
        if (action > 0) {
          pendingState = action;
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  // Salvataggio opzioni e high score
  // -------------------------------------------------------------------------
  void loadSettings() {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    byte[] data;
    RecordStore rs = null;

    try {
      // Record 1 layout, which saveSettings() writes in the same order: magic 191006, language id,
      // music, sound, optionA, vibrate, savedStage, slotCount, 16 slotData bytes, then 8 entries of
      // (int length, 8 chars, int score).
      rs = RecordStore.openRecordStore("jarbasename-0", true);
      // On first run, no record exists, so the defaults already in Game stay in effect.
      if (rs.getNumRecords() == 0) {
        return;
      }

      data = rs.getRecord(1);
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);

      // If the magic value does not match, nothing more is read and the record is left as it is.
      if (dis.readInt() != 191006) {
        return;
      }

      // The stored language id is skipped here and read through game.getSavedLanguage().
      dis.readInt();
      Game.musicOn = dis.readInt();
      Game.soundOn = dis.readInt();
      Game.optionA = dis.readInt();
      Game.vibrate = dis.readInt();
      Game.savedStage = dis.readInt();
      Game.slotCount = dis.readInt();
      dis.read(Game.slotData, 0, 16);
      
      int si,p;
      // Names take exactly 8 chars in the record whatever their length, so every entry is the same
      // size, and only the first p chars are kept.
      for (int i = 0; i < 8; i++) {
        // Ogni nome occupa sempre 8 caratteri, preceduti dalla lunghezza reale.
        p = dis.readInt();
        char[] array = new char[p];
        for (si = 0; si < 8; si++) {
          char ch = dis.readChar();
          if (si < p) {
            array[si] = ch;
          }
        }
        Game.slotNames[i] = new String(array);
        Game.slotScores[i] = dis.readInt();
      }

      // Audio is switched only after a complete read, so a partial read leaves the audio state as
      // it was.
      game.audio.setSoundEnabled(Game.soundOn != 0);
      game.audio.setMusicEnabled(Game.musicOn != 0);

    } catch (Exception ex) {
      // Any failure stops the load, but fields already read keep their new values.
      return;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ex) {
          // Already closed.
        }
      }
    }
  }

  void saveSettings() {
    RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    byte[] data;
    int i, si, len;
    char[] array;

    try {
      // The record is always 8 ints (32 bytes) + 16 + 8 × (4 + 16 + 4) = 240 bytes. Every
      // slotNames entry must be non-null for it to be written.
      rs = RecordStore.openRecordStore("jarbasename-0", true);
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeInt(191006);
      dos.writeInt(languageId);
      dos.writeInt(Game.musicOn);
      dos.writeInt(Game.soundOn);
      dos.writeInt(Game.optionA);
      dos.writeInt(Game.vibrate);
      dos.writeInt(Game.savedStage);
      dos.writeInt(Game.slotCount);
      dos.write(Game.slotData, 0, 16);
      // One buffer is shared by all names, so chars after a name's length come from an earlier
      // name; loadSettings discards them.
      array = new char[8];
      for (i = 0; i < 8; i++) {
        len = Math.min(Game.slotNames[i].length(), 8);
        Game.slotNames[i].getChars(0, len, array, 0);
        dos.writeInt(len);
        
        for (si = 0; si < 8; si++) {
          dos.writeChar(array[si]);
        }
        dos.writeInt(Game.slotScores[i]);
      }
      dos.close();
      data = baos.toByteArray();

      // Uses record id 1 throughout: the record is created on the first save and overwritten in
      // place after that.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception ex) {
      return;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ex) {
          // Already closed.
        }
      }
    }
  }

  /**
   * Reads font heights, so fonts 0 and 2 must exist; handleInput calls it only after the boot
   * script has built them.
   */
  public void initListMetrics() {
    scrollY = 0;
    scrollCenterX = centerX;
    rowHeight = Game.fonts[0].getHeight();
    listRowHeight = Game.fonts[2].getHeight();
  }

  void drawTitle(Graphics g) {
    drawText(g, title, centerX, contentTop, 0);
  }

  /**
   * All titles and carousel labels use font 1, with the baseline 13 pixels below top, centred on
   * x.
   */
  void drawText(Graphics g, String text, int x, int top, int palette) {
    Game.fonts[1].setPalette(palette);
    Game.fonts[1].draw(g, text, x, top + 13, Graphics.BASELINE | Graphics.HCENTER);
  }

  /**
   * Only the selected row is shown, centred. During a slide, the neighbour it replaced is drawn
   * 180 pixels away in palette 1, clipped to the panel.
   */
  void drawSlideList(Graphics g) {
    int offset = centerX;
    int prevIndex = prevIndex(selectedIndex);
    int nextIndex = nextIndex(selectedIndex);
    g.setClip((panelLeft - 1), 0, (panelWidth + 2), 320);
    if (slideTimer > 0) {
      offset = slidePos;
      if (slideDirection == 11) {
        // After a forward step (type 11), the new label comes in from the right, so the previous
        // row is drawn leaving on the left; type 10 mirrors this.
        drawText(g, itemLabels[prevIndex], (offset - slideDistance), contentTop, 1);
      } else if (slideDirection == 10) {
        drawText(g, itemLabels[nextIndex], (offset + slideDistance), contentTop, 1);
      }
    }
    drawText(g, itemLabels[selectedIndex], offset, contentTop, 0);
    g.setClip(0, 0, 240, 320);
    int halfWidth = panelWidth / 2;
    // The left and right 12x22 halves of image 8 are drawn just outside the panel edges as arrows.
    drawImageRegion(g, 8, 0, 0, 12, 22, ((centerX - halfWidth) - 12), contentTop - 2);
    drawImageRegion(g, 8, 12, 0, 12, 22, (centerX + halfWidth), contentTop - 2);
    g.setClip(0, 0, 240, 320);
  }

  void drawMenuItems(Graphics g) {
    if (itemCount <= 0) {
      return;
    }
    // Draws at most visibleRowCount rows from scrollOffset, each rowHeight + rowSpacing apart. For
    // the 200-pixel inner width, a row spans x = 23 to 217.
    int dy = scrollY;
    drawListBackground(g, centerX, dy);
    for (int i = scrollOffset; i < scrollOffset + visibleRowCount && i < itemCount; i++) {
      int dx = centerX;
      int x = (240 - innerWidth >> 1) + 3;
      int w = (240 + innerWidth >> 1) - 3;
      if (i == selectedIndex) {
        g.setColor(10493984);
        g.fillRect(x, dy, w - x, rowHeight);
        if (this.itemDisabled[i] == 1) {
          Game.fonts[0].setPalette(1);
        } else {
          Game.fonts[0].setPalette(2);
        }
      } else {
        Game.fonts[0].setPalette(1);
      }

      if (this.itemValues[i] == null) {
        Game.fonts[0].draw(g, itemLabels[i], dx, dy + 14, Graphics.BASELINE | Graphics.HCENTER);
      } else if (this.itemDisabled[i] == 1 && state == 2) {
        // Voce disattivata: disegnata a righe alterne.
        for (int line = dy + 1; line < dy + rowHeight - 1; line += 2) {
          // Dimmed rows on the options screen are drawn through 1-pixel clips on every other
          // scanline, so only half their pixel rows appear.
          g.setClip(0, line, 240, 1);
          Game.fonts[0].draw(g, itemLabels[i], x + 6, dy + 14, Graphics.BASELINE | Graphics.LEFT);
          Game.fonts[0].draw(g, itemValues[i], w - 6 - 1, dy + 14, Graphics.BASELINE | Graphics.RIGHT);
        }
        g.setClip(0, 0, 240, 320);
      } else {
        Game.fonts[0].draw(g, itemLabels[i], x + 6, dy + 14, Graphics.BASELINE | Graphics.LEFT);
        Game.fonts[0].draw(g, itemValues[i], w - 6 - 1, dy + 14, Graphics.BASELINE | Graphics.RIGHT);
      }
      // Rows are stepped by row height plus spacing, which matches the layout worked out by
      // layoutItems.
      dy += rowHeight + rowSpacing;
    }
    drawScrollbar(g, centerX, scrollY);

  }

  /**
   * The centerX parameter hides the static one; passing GameMenu.centerX gives an offset of 0. A
   * dark-red gradient is drawn, and then each ring colour traces one bevel line, moving inward.
   */
  void drawListBackground(Graphics g, int centerX, int rowTop) {
    int x = innerLeft + (centerX - GameMenu.centerX);
    int y = thumbTop;
    int h = scrollBottom - thumbTop;
    int w = innerWidth;
    int ring = bevelColors.length;
    fillGradient(g, x, y, w, h, 86, 32);
    // The top and left lines start at the corner, while the right and bottom lines start ring - 1
    // - i pixels in, so each ring meets the other correctly at the corners.
    for (int i = 0; i < ring; i++) {
      g.setColor(bevelColors[i]);
      g.fillRect(x + i, y + i, w - (i << 1) - 1, 1);
      g.fillRect(x + i, y + i, 1, h - (i << 1) - 1);
      g.fillRect((x + w - ring) + i, (y + ring - 1) - i, 1, h - ((ring - 1 - i) << 1));
      g.fillRect((x + ring - 1) - i, (y + h - ring) + i, w - ((ring - 1 - i) << 1), 1);
    }
  }

  /**
   * Drawn only when rows are hidden. The thumb moves over thumbTrack - 16 pixels: with thumbTrack
   * 122, max = 2 and scrollOffset = 1, it sits 106 / 2 = 53 pixels below thumbStart.
   */
  void drawScrollbar(Graphics g, int centerX, int rowTop) {
    int left = innerLeft + (centerX - GameMenu.centerX);
    int top = thumbTop;
    int w = innerWidth;
    int movement;
    if (hasMoreListRows || hasMoreItems) {
      g.drawImage(images[5], ((left + w) - 7), (top - 1), Graphics.LEFT | Graphics.TOP);
      g.drawImage(images[6], ((left + w) - 7), (scrollBottom - 3 - 1 - 1), Graphics.LEFT | Graphics.TOP);
      int max = hasMoreListRows ? Game.dataList.size() - visibleListCount : itemCount - visibleRowCount;
      movement = scrollOffset * (thumbTrack - 16) / max;
      g.drawImage(images[7], ((left + w) - 7), (thumbStart + movement), Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Carousel screens show only the sliding label. Name entry (state 16) draws its own panel
   * contents; every other state draws rows, then string lines, and each of these draws nothing
   * when it has no content.
   */
  public void paintScreen(Graphics g) {
    paintOverlay(g);
    paintBackground(g);

    if (selectMode) {
      drawSlideList(g);
    } else {
      if (hasTitle) {
        drawTitle(g);
      }
      if (state == 16) {
        drawListBackground(g, centerX, scrollY);
        drawNameInput(g, false);
        drawScrollbar(g, centerX, scrollY);
      } else {
        drawMenuItems(g);
        drawStringList(g);
      }
    }
  }

  /**
   * Lines come from Game.dataList in font 2, three pixels left of centre, starting at
   * scrollOffset.
   */
  public void drawStringList(Graphics g) {
    int top = scrollY;
    int center = centerX - 3;
    if (Game.dataList.isEmpty()) {
      return;
    }
    drawListBackground(g, centerX, scrollY);
    Game.fonts[2].setPalette(1);
    for (int i = scrollOffset; i < scrollOffset + visibleListCount && i < Game.dataList.size(); i++) {
      Game.fonts[2].draw(g, (String) Game.dataList.elementAt(i), center, top + 10, Graphics.BASELINE | Graphics.HCENTER);
      top += listRowHeight + rowSpacing;
    }
    drawScrollbar(g, centerX, scrollY);
  }

  /**
   * A plain black variant with no panels, showing either rows or string lines.
   */
  public void paintList(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (hasTitle) {
      drawTitle(g);
    }
    if (itemCount > 0) {
      drawMenuItems(g);
    } else {
      drawStringList(g);
    }

  }

  // -------------------------------------------------------------------------
  // Dati slot e score board
  // -------------------------------------------------------------------------
  void initNameEditor() {
    // The editor starts with the single character 'A', and charIndex follows it.
    nameBuffer[0] = 'A';
    nameLength = 1;
    charIndex = charset.indexOf(nameBuffer[nameLength - 1]);
    if (charIndex < 0) {
      charIndex = 0;
    }
  }

  /**
   * Setting repeatTimer equal to repeatDelay makes the first held key act at once.
   */
  void startNameInput(int index) {
    editIndex = index;
    blinkTimer = 0;
    cursorOn = 1;
    repeatTimer = 200L;
    repeatDelay = 200;
  }

  // -------------------------------------------------------------------------
  // Input del nome
  // -------------------------------------------------------------------------
  int updateNameInput(int elapsed) {
    // Advances the blink and repeat timers by elapsed milliseconds; the last character of the name
    // is the one being edited.
    repeatTimer += elapsed;
    blinkTimer += elapsed;

    if (blinkTimer >= 150) {
      blinkTimer = 0;
      cursorOn ^= 1;
    }
    int pos = nameLength - 1;
    // Tenendo premuto, il cambio di carattere accelera fino a 80 ms.
    if (repeatTimer >= repeatDelay) {
      // Each repeat shortens the delay by 10 ms while it is above 80: 200, 190, and so on down to
      // 80 after 12 changes.
      if ((game.heldKeys & 0x8100) != 0) {
        if (charIndex == 0) {
          charIndex = charset.length() - 1;
        } else {
          charIndex = charIndex - 1;
        }
        nameBuffer[pos] = charset.charAt(charIndex);
        repeatTimer = 0L;
        if (repeatDelay > 80) {
          repeatDelay = repeatDelay - 10;
        }
      } else if ((game.heldKeys & 0x2004) != 0) {
        if (charIndex == charset.length() - 1) {
          charIndex = 0;
        } else {
          charIndex = charIndex + 1;
        }
        nameBuffer[pos] = charset.charAt(charIndex);
        repeatTimer = 0L;
        if (repeatDelay > 80) {
          repeatDelay = repeatDelay - 10;
        }
      } else {
        // When no change key is held, the timer and delay are reset, so the next press acts at
        // once at full delay.
        repeatTimer = 200L;
        repeatDelay = 200;
      }
    }
    // Deleting zeroes the last slot; the first character can never be removed, so the name keeps
    // at least one character.
    if ((game.keyState & 0x90010) != 0 && pos > 0) {
      nameBuffer[pos] = 0;
      nameLength = nameLength - 1;
      pos = pos - 1;
      charIndex = charset.indexOf(nameBuffer[pos]);
      if (charIndex < 0) {
        charIndex = 0;
      }
    } else if ((game.keyState & 0x4040) != 0 && pos < 7) {
      // Appends up to 8 characters; an empty slot copies the current character, otherwise
      // charIndex follows the character already stored there.
      nameLength = nameLength + 1;
      pos = pos + 1;
      if (nameBuffer[pos] == 0) {
        nameBuffer[pos] = charset.charAt(charIndex);
      } else {
        charIndex = charset.indexOf(nameBuffer[pos]);
      }
      if (charIndex < 0) {
        charIndex = 0;
      }
    }
    // Confirming writes the first nameLength characters to the slot being edited, saves, and shows
    // the score board.
    if ((game.keyState & 0x21020) != 0) {
      Game.slotNames[editIndex] = new String(nameBuffer, 0, nameLength);
      saveSettings();
      setState(15);
    }

    return getResult();
  }

  /**
   * Shows the slot's score at the top, Game.dataList lines stacked upward from the panel bottom,
   * and 8 character cells between them at x = 50 to 190.
   */
  void drawNameInput(Graphics g, boolean v) {
    g.setClip(0, 0, 240, 320);
    int top = thumbStart;
    int y = top + thumbTrack;

    Game.fonts[0].setPalette(1);
    Game.fonts[0].draw(g, "" + Game.slotScores[editIndex], centerX, top, Graphics.TOP | Graphics.HCENTER);
    top += rowHeight;

    Game.fonts[2].setPalette(1);
    for (int i = Game.dataList.size() - 1; i >= 0; i--) {
      Game.fonts[2].draw(g, (String) Game.dataList.elementAt(i), centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
      y -= listRowHeight;
    }

    // Cells past the name length show '_'; the last character uses palette 1 on blink phases where
    // cursorOn is set.
    int x = 50;
    y = (y + top) >> 1;
    int i = 0;
    while (i < 8) {
      int col = 0;
      char chr = '_';
      if (i < nameLength) {
        chr = nameBuffer[i];
        if (i == nameLength - 1 && cursorOn > 0) {
          col = 1;
        }
      }
      Game.fonts[1].setPalette(col);
      Game.fonts[1].draw(g, chr, x, y, Graphics.HCENTER | Graphics.VCENTER);
      x += 20;
      i++;
    }

    g.setClip(0, 0, 240, 320);
  }

  void startMusic() {
    musicStarted = true;
    // Starts audio track 0 with a count of -1 and remembers this, so restartMusic() can start it
    // again.
    game.audio.play(0, -1);
  }

  void stopMusic() {
    musicStarted = false;
    game.audio.stop();
  }

  /**
   * Restarts only if music was started and not stopped since.
   */
  void restartMusic() {
    if (musicStarted) {
      startMusic();
    }
  }
}
