/**
 * Names of the fonts, their colours and the images that GameMenu loads. A font's name picks a
 * device font by its words (small or large, bold); its colours are indexed by palette.
 */
public interface GameConfig {

  String[] fontNames = {"bold", "large bold", "small"};

  /**
   * Each row is a colour list that SpriteFont.setPalette indexes, so palettes run 0 to 2.
   */
  int[][] colorSchemes = {
    {0xFFFFFF, 0xFFFFFF, 0xFFCC00},
    {0xFFFFFF, 0xFFCC00, 0x808080},
    {0xFFFFFF, 0xFFFFFF, 0xFFCC00}
  };

  // Each image is loaded from "/" + name + ".png".
  String[] imageNames = {
    "legal", "splash", "backdrop", "frame", "logo", "arrowup", "arrowdown", "thumb", "arrows", "hint"
  };
}
