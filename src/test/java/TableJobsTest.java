import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a player does from the menu to the table and around it. */
public class TableJobsTest {
   static final int[] VIDEO_POKER_PAYS = {2000000, 1, 3000000, 2, 4000000, 3, 5000000, 3, 6000000, 4, 7000000, 5,
         8000000, 9, 8250000, 15, 8500000, 25, 8750000, 150, 9000000, 250};

   static void quickGame() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(0);
      Phone.until("the table", () -> Phone.at(3, 14));
   }

   /** Career: opponent 1, her page, then the game type (0 poker, 1 blackjack, 2 video poker). */
   static void career(int gameType) throws Exception {
      Phone.menu(1);
      Phone.until("the picker", () -> Phone.at(3, 4));
      Phone.press(Phone.SELECT);
      Phone.until("her page", () -> Phone.at(3, 10));
      Phone.until("the game types", () -> {
         Phone.press('5');
         return Phone.at(3, 12);
      });
      for (int i = 0; i < gameType; i++) Phone.press(Phone.RIGHT);
      Phone.press(Phone.SELECT);
      Phone.until("the table", () -> Phone.at(3, 14));
   }

   static void quickGameToMyTurn() throws Exception {
      quickGame();
      Phone.until("my turn", () -> Phone.num("tablePhase") == 10 && myPokerTurn());
   }

   static void waitFor(int tableState) throws Exception {
      Phone.until("table state " + tableState, () -> Phone.num("tablePhase") == tableState);
   }

   static boolean myPokerTurn() throws Exception {
      return Phone.num("actingSide") == 1 && !(Boolean) Phone.get("choiceMade") && Phone.num("delayTimer") == 0;
   }

   /**
    * Calls or checks at every bet and draws no card, up to the result of the hand. Returns
    * whether the showdown named both hands; chips[0] keeps the chips seen before the result.
    */
   static boolean playPokerHand(int[] chips) throws Exception {
      boolean[] showdown = {false};
      Phone.until("the result of the hand", () -> {
         if (Phone.get("statusText") == null) chips[0] = Phone.num("chips");
         int state = Phone.num("tablePhase");
         if ((state == 10 || state == 13) && myPokerTurn()) Phone.press(Phone.SELECT);
         if (state == 11 && !(Boolean) Phone.get("choiceMade")) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
         }
         String[] said = (String[]) Phone.get("queuedMessages");
         showdown[0] |= said[0] != null && said[0].startsWith("SHE: ") && said[1] != null && said[1].startsWith("YOU: ");
         return Phone.get("statusText") != null;
      });
      return showdown[0];
   }

   /** Bets $10 at a video poker table and draws with no card held; returns the chips before. */
   static int playVideoPokerHand() throws Exception {
      waitFor(9);
      int before = Phone.num("chips");
      Phone.press(Phone.SELECT);
      waitFor(11);
      Phone.until("the hold choice", () -> {
         Phone.press(Phone.DOWN);
         Phone.press(Phone.SELECT);
         return Phone.num("tablePhase") != 11;
      });
      waitFor(13);
      return before;
   }

   /** A quick game picks an unlocked opponent and game type and reaches the table. */
   @Test
   public void quickGameReachesTheTable() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(0);
      Phone.until("the level loader", () -> Phone.at(3, 13));
      Phone.until("the table", () -> Phone.at(3, 14));
      assertEquals(true, Phone.get("isQuickGame"));
      assertEquals(0, Phone.num("levelIndex"));
      assertEquals(0, Phone.num("gameType"));
      assertEquals(3, Phone.num("stagesLeft"));
   }

   /** The picker moves between opponents, a locked one can't be picked, the first can. */
   @Test
   public void careerPicksAnUnlockedOpponentAndGameType() throws Exception {
      Phone.startToMenu(true);
      Phone.menu(1);
      Phone.until("the picker", () -> Phone.at(3, 4));
      Phone.press(Phone.RIGHT);
      Phone.until("the move to opponent 2", () -> Phone.at(3, 4) && Phone.num("currentLevel") == 2);
      Phone.press(Phone.SELECT);
      Thread.sleep(300);
      assertTrue(Phone.at(3, 4));
      Phone.press(Phone.LEFT);
      Phone.until("the move to opponent 1", () -> Phone.at(3, 4) && Phone.num("currentLevel") == 1);
      Phone.press(Phone.SELECT);
      Phone.until("her page", () -> Phone.at(3, 10));
      Phone.press('5');
      Phone.press('5');
      Phone.until("the game types", () -> Phone.at(3, 12));
      assertEquals(1, Phone.num("unlockedGameTypes"));
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.SELECT);
      Phone.until("the table", () -> Phone.at(3, 14));
      assertEquals(0, Phone.num("gameType"));
      assertEquals(false, Phone.get("isQuickGame"));
   }

   /** A career game saved after a hand (record 1) is continued from the menu. */
   @Test
   public void continueLoadsTheSavedGame() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      career(2);
      playVideoPokerHand();
      Phone.press(Phone.SELECT);
      waitFor(9);
      int chips = Phone.num("chips");
      assertEquals(2, Phone.record(1)[0]);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the pause menu", () -> Phone.at(2, 5));
      Phone.menu(11);
      Phone.until("the main menu", () -> Phone.at(2, 2));
      Phone.menu(1);
      Phone.until("the saved table", () -> Phone.at(3, 14));
      waitFor(9);
      assertEquals(chips, Phone.num("chips"));
      assertEquals(2, Phone.num("gameType"));
   }

   /** Free view opens any opponent and steps through her unlocked stages. */
   @Test
   public void freeViewStepsThroughTheStages() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      Phone.menu(2);
      Phone.until("the picker", () -> Phone.at(3, 4));
      assertEquals(true, Phone.get("freeView"));
      Phone.press(Phone.SELECT);
      Phone.until("her stages", () -> Phone.at(3, 8));
      assertEquals(3, Phone.num("stagesLeft"));
      Phone.press('5');
      Phone.press('5');
      assertEquals(1, Phone.num("stagesLeft"));
      Phone.press('1');
      assertEquals(2, Phone.num("stagesLeft"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the picker", () -> Phone.at(3, 4));
   }

   /**
    * A poker hand goes through both bets and the draw to the showdown (unless she folds),
    * the pot goes to the winner and the next hand is dealt.
    */
   @Test
   public void pokerHandEndsInAShowdownThatPaysThePot() throws Exception {
      quickGame();
      int[] chips = new int[1];
      boolean showdown = playPokerHand(chips);
      assertTrue(showdown || "SHE GIVES UP!".equals(((String[]) Phone.get("choiceLabels"))[1]));
      int pot = Phone.num("bet");
      assertTrue(pot >= 20);
      boolean won = "YOU WIN".equals(Phone.get("statusText"));
      assertEquals(won ? chips[0] + pot : chips[0], Phone.num("chips"));
      Phone.until("the next deal", () -> Phone.num("tablePhase") == 4 || Phone.num("layout") != 3);
   }

   /** A fold gives her the pot, and the fold text shows all three of its lines. */
   @Test
   public void pokerFoldShowsTheWholeFoldText() throws Exception {
      quickGameToMyTurn();
      Phone.pressUntil("the fold option", Phone.RIGHT, () -> Phone.num("selectedOption") == 2);
      Phone.press(Phone.SELECT);
      assertEquals("YOU LOSE", Phone.get("statusText"));
      assertArrayEquals(new String[] {"TOO BAD!", "SHE TAKES", "THE POT."}, (String[]) Phone.get("choiceLabels"));
   }

   /** A blackjack hand: bet, deal, stand, the dealer draws to 17, the result is paid. */
   @Test
   public void blackjackHandIsDealtPlayedAndPaid() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      career(1);
      waitFor(9);
      assertEquals(300, Phone.num("chips"));
      Phone.press(Phone.SELECT);
      assertEquals(290, Phone.num("chips"));
      Phone.until("the result", () -> {
         if (Phone.num("tablePhase") == 12 && Phone.num("selectedOption") != 3) Phone.press(Phone.RIGHT);
         if (Phone.num("tablePhase") == 12 && Phone.num("selectedOption") == 3) Phone.press(Phone.SELECT);
         return Phone.get("statusText") != null || (Boolean) Phone.get("isPush");
      });
      int player = Phone.num("playerScore"), dealer = Phone.num("opponentScore");
      int chips = Phone.num("chips");
      if ((Boolean) Phone.get("isPush")) {
         assertEquals(300, chips);
      } else if ("YOU LOSE".equals(Phone.get("statusText"))) {
         assertEquals(290, chips);
      } else {
         assertTrue(chips == 310 || chips == 315);
         assertTrue(player <= 21 && (dealer > 21 || dealer < player || chips == 315));
      }
      assertTrue(dealer >= 17 || player > 21 || player == 21);
   }

   /** Video poker: bet, five cards, draw, the hand judged with wild deuces and paid. */
   @Test
   public void videoPokerPaysTheHandByTheTable() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      career(2);
      int before = playVideoPokerHand();
      int value = (Integer) Phone.call("evaluateWildHand", ((int[]) Phone.get("playerCards")).clone());
      int pays = 0;
      for (int i = 0; i < VIDEO_POKER_PAYS.length; i += 2) if (VIDEO_POKER_PAYS[i] == value) pays = VIDEO_POKER_PAYS[i + 1];
      assertEquals(before - 10 + 10 * pays, Phone.num("chips"));
   }

   /** Losing the last chips shows the game-over text, then a key goes to the menu. */
   @Test
   public void losingTheLastChipsEndsTheGame() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      career(2);
      Phone.until("the game over text", () -> {
         if (Phone.at(3, 14) && Phone.num("tablePhase") == 9) {
            Phone.set("chips", 10);
            playVideoPokerHand();
            Phone.press(Phone.SELECT);
         }
         return Phone.at(3, 16);
      });
      Phone.pressUntil("the main menu", '5', () -> Phone.at(2, 2));
   }

   /**
    * Chips past the goal take her last stage: congratulations, then stop saves the best
    * score (record 2) and her beaten count (record 3) and goes back to the picker.
    */
   @Test
   public void reachingTheGoalSavesTheScoreAndTheLevel() throws Exception {
      Phone.startToMenu(true);
      Phone.unlockAll();
      career(2);
      waitFor(9);
      Phone.set("chips", 5000);
      playVideoPokerHand();
      Phone.press(Phone.SELECT);
      waitFor(5);
      Phone.press(Phone.SELECT);
      Phone.until("the congratulations", () -> Phone.at(3, 17));
      assertEquals(2, Phone.record(3)[0]);
      Phone.pressUntil("continue or stop", '5', () -> Phone.at(3, 18) && Phone.num("selectedOption") == 0);
      Phone.press(Phone.DOWN);
      int chips = Phone.num("chips");
      Phone.press(Phone.SELECT);
      byte[] scores = Phone.record(2);
      assertEquals(chips, ((scores[16] & 255) << 24) + ((scores[17] & 255) << 16) + ((scores[18] & 255) << 8) + (scores[19] & 255));
      Phone.until("the new best score", () -> (Boolean) Phone.get("newBestScore"));
      Phone.press('5');
      Phone.until("the picker", () -> Phone.at(3, 4));
   }

   /** The pause menu resumes the table, opens the rules and ends the game. */
   @Test
   public void pauseMenuResumesShowsRulesAndEnds() throws Exception {
      quickGameToMyTurn();
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the pause menu", () -> Phone.at(2, 5));
      MenuJobsTest.menuIds(10, 3, 22, 23, 24, 17, 18);
      Phone.press(Phone.SELECT);
      Phone.until("the table", () -> Phone.at(3, 14) && Phone.num("tablePhase") == 10);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the pause menu", () -> Phone.at(2, 5));
      Phone.menu(24);
      Phone.until("the rules page", () -> Phone.at(7, 1) && Phone.num("helpPage") == 3);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.until("the pause menu", () -> Phone.at(2, 5));
      Phone.menu(18);
      Phone.until("the new best score", () -> (Boolean) Phone.get("newBestScore"));
      Phone.press('5');
      Phone.until("the main menu", () -> Phone.at(2, 2));
   }

   /** Another screen pauses the game (keys cleared, music stopped); back, the hand goes on. */
   @Test
   public void phonePauseKeepsTheHand() throws Exception {
      quickGameToMyTurn();
      Display display = Display.getDisplay(Phone.midlet);
      Displayable canvas = display.getCurrent();
      MIDletBridge.getMIDletAccess().pauseApp();
      display.setCurrent(new Form("call"));
      Phone.until("the pause", () -> (Boolean) Phone.field(Phone.midlet.getClass(), "paused").get(null) && Phone.num("tablePhase") == 2);
      assertEquals(0, Phone.num("keyState"));
      assertEquals(-1, Phone.num("currentTrack"));
      assertEquals(10, Phone.num("savedTablePhase"));
      MIDletBridge.getMIDletAccess().startApp();
      Phone.until("the pause menu", () -> Phone.at(2, 5));
      Phone.press(Phone.SELECT);
      Phone.until("the same hand", () -> Phone.at(3, 14) && Phone.num("tablePhase") == 10);
   }

   /** Left alone at the table, the opponent's idle effects start after 20 s; a key ends them. */
   @Test
   public void idleOpponentStartsHerEffects() throws Exception {
      quickGameToMyTurn();
      Phone.until("an idle effect", () -> Phone.num("effectType") == 3 || Phone.num("effectType") == 4);
      assertTrue(Phone.num("elapsedTicks") > 20000);
      Phone.press(Phone.LEFT);
      assertEquals(0, Phone.num("effectType"));
   }
}
