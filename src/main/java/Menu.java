import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: the frames of a FontRenderer definition, then its actions, each a step
 * count and per step a frame and a time in 10 ms units. The frames are drawn at the position plus
 * their offset. A definition whose slot is not -1 also loads that FontRenderer slot with the same
 * image.
 */
public final class Menu {
   private static Vector sprites = new Vector();
   private static long clock;
   private static int elapsed;
   public short drawnAction;
   private int definitionId;
   private int imageId;
   private byte[] definition;
   private Image image;
   private int x;
   private int y;
   private int actionStart;
   private int step;
   private int time;
   private boolean loop;
   private boolean finished;
   private boolean visible = true;
   private boolean updated;
   private boolean live;

   public Menu(int definitionId, int imageId) {
      this(definitionId, imageId, true);
   }

   /**
    * Retains and loads both resources; dispose releases them. Without loop an action stays on its
    * last step once played, and isFinished turns true.
    */
   public Menu(int definitionId, int imageId, boolean loop) {
      this.definitionId = definitionId;
      this.imageId = imageId;
      GameScreen.retain(definitionId);
      GameScreen.retain(imageId);
      GameScreen.loadResources();
      this.definition = GameScreen.getBytes(definitionId);
      this.image = GameScreen.getImage(imageId);
      this.loop = loop;
      if (this.definition[0] != -1) {
         FontRenderer.load(this.definition, imageId);
      }
      this.setAction(0);
      sprites.addElement(this);
   }

   /**
    * Advances the clock that every update(boolean) of this frame uses.
    */
   public static void update() {
      long now = System.currentTimeMillis();
      elapsed = clock == 0L ? 0 : (int)(now - clock);
      clock = now;
   }

   /**
    * With null, closes a frame: the sprites updated since the last such call stay live and the
    * others stop being drawn. Otherwise draws the live, visible sprites at their current step.
    */
   public static void drawAll(Graphics g) {
      for(int i = 0; i < sprites.size(); ++i) {
         Menu sprite = (Menu)sprites.elementAt(i);
         if (g == null) {
            sprite.live = sprite.updated;
            sprite.updated = false;
         } else if (sprite.live && sprite.visible) {
            sprite.drawStep(sprite.actionStart + 1 + sprite.step * 2, g);
         }
      }
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Restarts from the action's first step.
    */
   public void setAction(int action) {
      this.actionStart = this.actionOffset(action);
      this.step = 0;
      this.time = 0;
      this.finished = false;
   }

   public void setLoop(boolean loop) {
      this.loop = loop;
   }

   public void start() {
      this.step = 0;
      this.time = 0;
      this.finished = false;
   }

   /**
    * One frame's tick by the clock of update(); every caller passes false.
    */
   public void update(boolean flag) {
      this.updated = true;
      int steps = this.definition[this.actionStart] & 255;
      this.time += elapsed;

      while(!this.finished && this.time >= (this.definition[this.actionStart + 2 + this.step * 2] & 255) * 10) {
         this.time -= (this.definition[this.actionStart + 2 + this.step * 2] & 255) * 10;
         if (this.step + 1 < steps) {
            ++this.step;
         } else if (this.loop) {
            this.step = 0;
         } else {
            this.finished = true;
         }
      }

   }

   public boolean isFinished() {
      return this.finished;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void dispose() {
      sprites.removeElement(this);
      GameScreen.release(this.definitionId);
      GameScreen.release(this.imageId);
   }

   /**
    * Draws the first step of action index as a still.
    */
   public void draw(int index, Graphics g) {
      this.drawStep(this.actionOffset(index) + 1, g);
   }

   private int actionOffset(int action) {
      int o = 2 + (this.definition[1] & 255) * 6 + 1;
      for(int i = 0; i < action; ++i) {
         o += 1 + (this.definition[o] & 255) * 2;
      }

      return o;
   }

   private void drawStep(int stepOffset, Graphics g) {
      int o = 2 + (this.definition[stepOffset] & 255) * 6;
      FontRenderer.drawFrame(this.definition, this.image, this.definition[stepOffset] & 255, this.x + this.definition[o + 4], this.y + this.definition[o + 5], g);
   }
}
