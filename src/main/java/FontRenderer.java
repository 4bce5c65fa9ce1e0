import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static table of sprite sheets ("slots"): 1 icons, 2 the bitmap font, 3 the card back and
 * shadow, 5 digits and button plates. A definition starts with its slot number and frame count,
 * then each frame as x, y, width and height in its image and the x, y offset that Menu draws it
 * at; Menu reads the actions that follow.
 */
public final class FontRenderer {
   /**
    * Each slot's definition bytes; null until the slot is loaded and again after resetPage.
    */
   public static byte[][] definitions = new byte[6][];
   private static Image[] images = new Image[6];

   /**
    * An imageId of -1 leaves the slot without an image until setImage gives it one. The caller
    * may release the definition afterwards: the array is kept.
    */
   public static void load(byte[] definition, int imageId) {
      int slot = definition[0];
      definitions[slot] = definition;
      images[slot] = null;
      if (imageId >= 0) {
         GameScreen.retain(imageId);
         GameScreen.loadResources();
         images[slot] = GameScreen.getImage(imageId);
      }
   }

   /**
    * Swaps the image and keeps the frames, so both images need the same layout.
    */
   public static void setImage(int slot, Image image) {
      images[slot] = image;
   }

   public static void resetPage(int slot) {
      definitions[slot] = null;
      images[slot] = null;
   }

   public static int glyphWidth(int slot, int frame) {
      return definitions[slot][2 + frame * 6 + 2] & 255;
   }

   public static int glyphHeight(int slot, int frame) {
      return definitions[slot][2 + frame * 6 + 3] & 255;
   }

   /**
    * (x, y) is the frame's top-left corner. flags is always 0 in the callers. The clip is left on
    * the frame.
    */
   public static void drawGlyph(int slot, int frame, int x, int y, int flags, Graphics g) {
      drawFrame(definitions[slot], images[slot], frame, x, y, g);
   }

   static void drawFrame(byte[] definition, Image image, int frame, int x, int y, Graphics g) {
      int o = 2 + frame * 6;
      g.setClip(x, y, definition[o + 2] & 255, definition[o + 3] & 255);
      g.drawImage(image, x - (definition[o] & 255), y - (definition[o + 1] & 255), Graphics.TOP | Graphics.LEFT);
   }
}
