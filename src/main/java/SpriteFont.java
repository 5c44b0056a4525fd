import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font in one colour per palette. No glyph art exists, so it draws with the device font that
 * its name picks, and resolves the anchors itself: Graphics.drawString takes no VCENTER.
 */
public class SpriteFont {

  private final Font font;
  private final int[] colours;
  private int colour;

  public SpriteFont(String name, int[] colours) {
    int size = Font.SIZE_MEDIUM;
    if (name.indexOf("small") >= 0) {
      size = Font.SIZE_SMALL;
    } else if (name.indexOf("large") >= 0) {
      size = Font.SIZE_LARGE;
    }
    int style = name.indexOf("bold") >= 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    font = Font.getFont(Font.FACE_SYSTEM, style, size);
    this.colours = colours;
    // Starts with palette 0; setPalette needs an index within colours.
    colour = colours[0];
  }

  public int getHeight() {
    return font.getHeight();
  }

  public int stringWidth(String text) {
    return font.stringWidth(text);
  }

  public void setPalette(int palette) {
    colour = colours[palette];
  }

  public void draw(Graphics g, char c, int x, int y, int anchor) {
    draw(g, String.valueOf(c), x, y, anchor);
  }

  public void draw(Graphics g, String text, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      // Anchors become a top-left point because drawString always gets LEFT | TOP. Example:
      // HCENTER at x 120 with text 60 pixels wide draws from x 90.
      x -= font.stringWidth(text) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= font.stringWidth(text);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      // VCENTER places half the font height above y.
      y -= font.getHeight() >> 1;
    } else if ((anchor & Graphics.BASELINE) != 0) {
      y -= font.getBaselinePosition();
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= font.getHeight();
    }
    g.setFont(font);
    g.setColor(colour);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }
}
