import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

/** What a player does that starts and ends at the main menu. */
public class MenuJobsTest {
   static void menuIds(int... ids) throws Exception {
      byte[] shown = new byte[Phone.num("menuCount")];
      System.arraycopy((byte[]) Phone.get("menuIds"), 0, shown, 0, shown.length);
      byte[] expected = new byte[ids.length];
      for (int i = 0; i < ids.length; i++) expected[i] = (byte) ids[i];
      assertArrayEquals(expected, shown);
   }

   /** Splash (image 31, drawn on the back buffer), loading, sound question, title, menu. */
   @Test
   public void startShowsSplashThenSoundQuestionTitleAndMenu() throws Exception {
      Phone.start();
      Phone.until("the splash", () -> Phone.at(1, 0) && Phone.pixel(65, 65) == 0xcc3333);
      Phone.until("the sound question", () -> Phone.at(2, 5));
      assertEquals(2490376, Phone.num("confirmId"));
      Phone.press(Phone.SELECT);
      Phone.until("the title", () -> Phone.at(2, 3));
      Phone.press('0');
      Phone.until("the main menu", () -> Phone.at(2, 2));
      menuIds(0, 1, 2, 3, 4, 5, 9);
   }

   /** Left and right cycle the entries and wrap; select runs the entry. */
   @Test
   public void mainMenuCyclesAndRunsTheEntry() throws Exception {
      Phone.startToMenu(true);
      assertEquals(0, Phone.num("selectedIndex"));
      Phone.press(Phone.RIGHT);
      assertEquals(1, Phone.num("selectedIndex"));
      Phone.press(Phone.LEFT);
      Phone.press(Phone.LEFT);
      assertEquals(6, Phone.num("selectedIndex"));
      Phone.press(Phone.LEFT);
      Phone.press(Phone.SELECT);
      Phone.until("help, entry 5", () -> Phone.num("layout") == 7);
   }

   /** The credits show the jar's MIDlet-Version, scroll, and go back to the menu. */
   @Test
   public void creditsShowTheVersionAndScrollBack() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(4);
      Phone.until("the credits page", () -> Phone.at(6, 2));
      assertEquals("1.0.0", Phone.get("versionText"));
      Phone.press(Phone.SELECT);
      Phone.until("the scrolling pages", () -> Phone.at(6, 1));
      Phone.until("the second page", () -> Phone.num("creditsOffset") == 11);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the main menu", () -> Phone.at(2, 2));
   }

   /** The help index opens a page; back goes to the index, then to the menu. */
   @Test
   public void helpOpensPagesAndReturnsToTheMenu() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(5);
      Phone.until("the help index", () -> Phone.at(7, 1) && Phone.num("helpPage") == 0);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.SELECT);
      Phone.until("page 3", () -> Phone.num("helpPage") == 3);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the index", () -> Phone.num("helpPage") == 0);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the main menu", () -> Phone.at(2, 2));
   }

   /** The answer and the menu toggle are saved (record 5); sound on plays the title track. */
   @Test
   public void soundIsSavedAndPlaysTheTitleTrack() throws Exception {
      Phone.start();
      Phone.until("the sound question", () -> Phone.at(2, 5));
      Phone.press(Phone.SELECT);
      Phone.until("the title", () -> Phone.at(2, 3));
      assertArrayEquals(new byte[] {1}, Phone.record(5));
      assertEquals(0, Phone.num("currentTrack"));
      assertEquals(Player.STARTED, ((Player[]) Phone.get("players"))[0].getState());
      Phone.press('5');
      Phone.until("the main menu", () -> Phone.at(2, 2));
      Phone.menu(3);
      assertEquals(false, Phone.get("soundEnabled"));
      assertArrayEquals(new byte[] {0}, Phone.record(5));
      assertEquals(-1, Phone.num("currentTrack"));
      assertEquals(Player.PREFETCHED, ((Player[]) Phone.get("players"))[7].getState());
   }

   /** 1 9 8 4 on the main menu marks every opponent beaten and saves it (record 3). */
   @Test
   public void unlockCodeMarksEveryOpponentBeaten() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      byte[] flags = Phone.record(3);
      for (int i = 0; i < 8; i++) assertEquals(1, flags[i]);
      assertEquals(1, ((byte[]) Phone.get("levelWins"))[3]);
   }

   /** With progress saved the menu offers clear data; yes clears records 1-3. */
   @Test
   public void clearDataClearsTheRecords() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      Phone.menu(4);
      Phone.until("the credits page", () -> Phone.at(6, 2));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the main menu", () -> Phone.at(2, 2));
      menuIds(0, 1, 2, 3, 4, 5, 6, 9);
      Phone.menu(6);
      Phone.until("the question", () -> Phone.at(2, 5));
      Phone.press(Phone.LEFT);
      Phone.press(Phone.SELECT);
      Phone.until("the main menu", () -> Phone.at(2, 2));
      for (int record = 1; record <= 3; record++) assertEquals(-1, Phone.record(record)[0]);
      assertEquals(0, ((byte[]) Phone.get("levelWins"))[0]);
      menuIds(0, 1, 2, 3, 4, 5, 9);
   }

   /** Exit asks first; no keeps the menu, yes ends the loop and destroys the MIDlet. */
   @Test
   public void exitAsksThenDestroysTheMidlet() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(9);
      Phone.until("the question", () -> Phone.at(2, 5));
      Phone.press(Phone.SELECT);
      Phone.until("the main menu", () -> Phone.at(2, 2));
      assertTrue((Boolean) Phone.get("keepRunning"));
      Phone.menu(9);
      Phone.until("the question", () -> Phone.at(2, 5));
      Phone.press(Phone.LEFT);
      Phone.press(Phone.SELECT);
      javax.microedition.midlet.MIDlet midlet = Phone.midlet;
      Phone.until("the MIDlet is destroyed", () -> Phone.canvas(midlet) == null);
      assertFalse((Boolean) Phone.field(Phone.game, "keepRunning").get(null));
   }
}
