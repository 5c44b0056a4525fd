import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the racing itself, which is not in these sources: it shows the stage's name and a
 * score that grows while the stage is played. Game loads its resources, pauses it and ends it.
 */
class Race {

  static final String[] resources = {"/road.png", "/car.png"};

  /**
   * One image per resource, filled in order by load.
   */
  final Image[] images = new Image[resources.length];
  final int stage;
  int time;
  int score;

  Race(int stage) {
    this.stage = stage;
  }

  /** Loads resource step; a missing image stays blank. */
  void load(int step) {
    try {
      images[step] = Image.createImage(resources[step]);
    } catch (Exception e) {
      // A missing image stays null, and paint draws nothing for it.
      images[step] = null;
    }
  }

  void update(int ms) {
    time += ms;
    // One point for every 10 ms played: 1 s gives 100.
    score = time / 10;
  }

  void paint(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (images[0] != null) {
      g.drawImage(images[0], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
    }
    if (images[1] != null) {
      g.drawImage(images[1], 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
    }
    Game.fonts[1].setPalette(0);
    // Drawn with the same text id that Game sets as loadingText.
    Game.fonts[1].draw(g, Game.getText(63 + stage), 120, 40, Graphics.TOP | Graphics.HCENTER);
    Game.fonts[0].setPalette(2);
    Game.fonts[0].draw(g, "" + score, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
  }
}
