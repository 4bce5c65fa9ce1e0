import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packed MIDlet in MicroEmulator's Headless host, with the phone stand-in's key codes
 * and the record store in memory, and reads the game's state from the classes the emulator
 * loaded.
 */
public class Phone {
   public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

   static MIDlet midlet;
   static Class<?> game;

   /** Starts the game and waits for its canvas; a game still running is ended first. */
   public static void start() throws Exception {
      MIDlet last = MIDletBridge.getCurrentMIDlet();
      if (canvas(last) != null) {
         set("keepRunning", false);
         until("the last game ends", () -> canvas(last) == null && MIDletBridge.getCurrentMIDlet() != last);
      }
      // MicroEmulator's MIDletBridge.closeMediaPlayers can fail halfway when a MIDlet with
      // players is destroyed, leaving closed players in its list for the next start.
      ((java.util.List<?>) field(MIDletBridge.class, "players").get(null)).clear();
      Headless.main(new String[] {"--device", "phone/device.xml", System.getProperty("midlet.jar")});
      until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != last && get("bufferImage") != null);
   }

   /** Starts the game and answers the sound question and the title screen. */
   public static void startToMenu(boolean sound) throws Exception {
      start();
      until("the sound question", () -> at(2, 5));
      if (!sound) press(DOWN);
      press(SELECT);
      until("the title", () -> at(2, 3));
      press('5');
      until("the main menu", () -> at(2, 2));
   }

   /** Picks the entry with this id in the main or pause menu. */
   public static void menu(int id) throws Exception {
      until("the menu entry " + id, () -> {
         byte[] ids = (byte[]) get("menuIds");
         if (ids[num("selectedIndex")] == id) return true;
         press(RIGHT);
         return false;
      });
      press(SELECT);
   }

   /** The main menu's unlock code, 1 9 8 4. */
   public static void unlockAll() throws Exception {
      for (char key : "1984".toCharArray()) press(key);
   }

   /** The game canvas of a MIDlet: null once destroyed, or for the emulator's launcher. */
   static Object canvas(MIDlet app) throws Exception {
      return app != null && app.getClass().getName().equals("GloftSEPO") ? app.getClass().getField("game").get(app) : null;
   }

   static Object instance() throws Exception {
      return canvas(MIDletBridge.getCurrentMIDlet());
   }

   static Class<?> game() throws Exception {
      MIDlet current = MIDletBridge.getCurrentMIDlet();
      if (current != midlet) {
         midlet = current;
         game = current.getClass().getClassLoader().loadClass("GameScreen");
      }
      return game;
   }

   static Field field(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** A field of the running GameScreen (static or of the canvas). */
   public static Object get(String name) throws Exception {
      return field(game(), name).get(instance());
   }

   public static int num(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   public static void set(String name, Object value) throws Exception {
      field(game(), name).set(instance(), value);
   }

   /** Runs a method of the running GameScreen (or a static one) on the calling thread. */
   public static Object call(String name, Object... args) throws Exception {
      for (Method m : game().getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(instance(), args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   public static boolean at(int layout, int mode) {
      try {
         return num("layout") == layout && num("inputMode") == mode;
      } catch (Exception e) {
         return false;
      }
   }

   /** A key press and release as the phone sends them, each held over a frame. */
   public static void press(int keyCode) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      display.keyPressed(keyCode);
      Thread.sleep(150);
      display.keyReleased(keyCode);
      Thread.sleep(150);
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void until(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " at (" + num("layout") + "," + num("inputMode") + ")");
         }
         Thread.sleep(50);
      }
   }

   /** Presses the key until the check holds, for screens that wait a while before taking keys. */
   public static void pressUntil(String what, int keyCode, Check check) throws Exception {
      until(what, () -> {
         if (check.ok()) return true;
         press(keyCode);
         return false;
      });
   }

   /** A record of the game's store, or null. */
   public static byte[] record(int id) throws Exception {
      RecordStore store = RecordStore.openRecordStore("GLPokerSave", true);
      try {
         return id < store.getNextRecordID() ? store.getRecord(id) : null;
      } finally {
         store.closeRecordStore();
      }
   }

   /** The colour of one pixel of the game's back buffer. */
   public static int pixel(int x, int y) throws Exception {
      int[] rgb = new int[1];
      ((Image) get("bufferImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }
}
