/*
 * Starts the game once at its main menu with sound off and holds its frames, then drives the
 * running GameScreen through Phone's reflection. Tests set fields and call private methods, then
 * check return values and fields. Hand evaluation, betting answers, card totals, chip advances,
 * payouts, the key queue, resource loading, token splitting and saves are all checked this way.
 * Every test shares that one game and its state, so each test sets the fields it depends on, with
 * helpers such as table and pays grouping the usual setup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run through the game's own methods at its main menu, with its
 * frames held (the phone's pause flag) so that nothing else touches the state meanwhile.
 */
public class RulesTest {
   /**
    * Runs once before all tests, so the tests share one started game.
    */
   @BeforeClass
   public static void startAndHold() throws Exception {
      Phone.startToMenu(false);
      // The pause flag is static on the MIDlet class, hence the null target; while it is set the
      // game's frames are held.
      Phone.field(Phone.midlet.getClass(), "paused").set(null, true);
      // Waits out a paint already in progress so it cannot overlap the reflective calls that
      // follow.
      Phone.until("the last frame", () -> !(Boolean) Phone.get("painting"));
   }

   /** A hand's value by the method; a card is suit * 13 + rank, rank 0 the deuce, 12 the ace. */
   static int eval(String method, int... cards) throws Exception {
      // An int[] passed to call's Object... parameter stays a single argument, so the array itself
      // reaches the one-parameter methods.
      int[] h = cards.clone();
      // The same array h goes on to the evaluator, so the order sortByRank leaves in it is what
      // gets valued.
      Phone.call("sortByRank", h);
      return (Integer) Phone.call(method, h);
   }

   @Test
   public void evaluateHandRanksTheCategories() throws Exception {
      // Cards 8 to 12 are ranks 8 to 12 of suit 0, ten to ace of one suit, the top category.
      assertEquals(9000000, eval("evaluateHand", 8, 9, 10, 11, 12));
      // Cards 14 to 18 are suit 1, ranks 1 to 5, so the value is 8 million plus the top rank, 5.
      assertEquals(8000005, eval("evaluateHand", 14, 15, 16, 17, 18));
      // Cards 4, 17, 30 and 43 are rank 4 in all four suits: 7 million plus 4.
      assertEquals(7000004, eval("evaluateHand", 4, 17, 30, 43, 0));
      // Three of rank 7 and a pair of deuces: the value adds the rank of the three, 7.
      assertEquals(6000007, eval("evaluateHand", 7, 20, 33, 0, 13));
      assertEquals(5, eval("evaluateHand", 0, 2, 5, 9, 11) / 1000000);
      assertEquals(4000006, eval("evaluateHand", 2, 16, 30, 44, 6));
      assertEquals(3000009, eval("evaluateHand", 9, 22, 35, 0, 14));
      // Pairs of ranks 11 and 3 give 2000000 + 11 * 13 + 3 = 2000146.
      assertEquals(2000000 + 11 * 13 + 3, eval("evaluateHand", 3, 16, 11, 24, 0));
      // Card 23 is rank 10, which leaves one pair.
      assertEquals(1, eval("evaluateHand", 3, 16, 11, 23, 0) / 1000000);
      assertEquals(0, eval("evaluateHand", 0, 15, 4, 19, 9) / 1000000);
   }

   @Test
   public void evaluateHandBreaksTiesByTheHigherCards() throws Exception {
      // a pair of kings over a pair of queens, then the same pair with the better kicker
      assertTrue(eval("evaluateHand", 11, 24, 0, 1, 2) > eval("evaluateHand", 10, 23, 3, 4, 5));
      // Cards 37 and 50 are also kings; kickers of rank 0, 1 and 4 lose to 0, 1 and 5.
      assertTrue(eval("evaluateHand", 11, 24, 0, 1, 5) > eval("evaluateHand", 37, 50, 13, 14, 17));
      // two pairs: the top pair decides before the second one
      assertTrue(eval("evaluateHand", 9, 22, 0, 13, 5) > eval("evaluateHand", 8, 21, 7, 20, 5));
      // high card and flush compare from the top card down
      assertTrue(eval("evaluateHand", 12, 0, 14, 29, 44) > eval("evaluateHand", 11, 10, 22, 34, 44));
      // Both hands are flushes of the same ranks below the top card; the ace beats the king.
      assertTrue(eval("evaluateHand", 1, 3, 5, 7, 12) > eval("evaluateHand", 14, 16, 18, 20, 24));
   }

   @Test
   public void evaluateWildHandCountsDeucesAsWild() throws Exception {
      assertEquals(9000000, eval("evaluateWildHand", 8, 9, 10, 11, 12));
      // Cards 0, 13, 26 and 39 are the four deuces.
      assertEquals(8750000, eval("evaluateWildHand", 0, 13, 26, 39, 5));
      assertEquals(8500000, eval("evaluateWildHand", 0, 9, 10, 11, 12));
      // Three of rank 3 and two deuces make five of a kind.
      assertEquals(8250000, eval("evaluateWildHand", 3, 16, 29, 0, 13));
      // The deuce fills rank 6 between 3, 4, 5 and 7 of suit 0; the value carries no top rank.
      assertEquals(8000000, eval("evaluateWildHand", 0, 3, 4, 5, 7));
      assertEquals(7000000, eval("evaluateWildHand", 5, 18, 31, 0, 9));
      assertEquals(6000000, eval("evaluateWildHand", 5, 18, 9, 22, 0));
      assertEquals(3000000, eval("evaluateWildHand", 5, 18, 0, 9, 24));
      assertEquals(2000000, eval("evaluateWildHand", 5, 18, 9, 22, 24));
      // A pair with no deuce is worth nothing here.
      assertEquals(0, eval("evaluateWildHand", 5, 18, 9, 23, 25));
   }

   @Test
   public void decideBetAnswersOnlyFoldCallOrTheFixedRaises() throws Exception {
      // Every answer must be one of these six values.
      Set<Integer> allowed = new HashSet<>(Arrays.asList(-1, 0, 10, 25, 50, 100));
      for (int round = 0; round < 300; round++) {
         Phone.call("resetDecision", 9);
         Phone.set("bet", 200);
         Phone.set("opponentTopUps", round % 3);
         // The offsets 0, 7, 19, 30 and 44 differ mod 52, so the five cards are always distinct.
         int[] cards = {round % 52, (round + 7) % 52, (round + 19) % 52, (round + 30) % 52, (round + 44) % 52};
         int value = eval("evaluateHand", cards);
         int answer = (Integer) Phone.call("decideBet", cards, value, false, 100, round % 60, round % 120);
         assertTrue("answer " + answer, allowed.contains(answer));
         // past two top-ups she stops raising
         if (round % 3 == 2) assertTrue(answer <= 0);
      }
   }

   @Test
   public void applyComboSwapsCardsFromTheDeck() throws Exception {
      for (int round = 0; round < 100; round++) {
         Phone.call("resetDecision", 9);
         // After a fresh deck and five draws 47 cards remain, and each swapped card draws one
         // more.
         Phone.call("resetDeck");
         int[] cards = new int[5];
         for (int i = 0; i < 5; i++) cards[i] = (Integer) Phone.call("drawCard");
         int swapped = (Integer) Phone.call("applyCombo", cards);
         assertTrue(swapped >= 0 && swapped <= 5);
         assertEquals(47 - swapped, Phone.num("cardsRemaining"));
         Set<Integer> distinct = new HashSet<>();
         // add returns false on a repeat, so a card dealt twice fails the test.
         for (int card : cards) assertTrue(card >= 0 && card < 52 && distinct.add(card));
      }
   }

   static int total(int... cards) throws Exception {
      // The last argument true counts every card; false counts only those the flag array marks.
      return (Integer) Phone.call("computeHandTotal", cards, new int[11], cards.length, true);
   }

   @Test
   public void computeHandTotalCountsOneAceEleven() throws Exception {
      // An ace as 11 plus a king as 10 makes 21.
      assertEquals(21, total(12, 11));
      // Two aces: one counts 11 and the other 1, giving 12.
      assertEquals(12, total(12, 25));
      assertEquals(21, total(12, 25, 7));
      assertEquals(21, total(12, 25, 38, 6));
      // Nine, nine and ace: 9 + 9 + 1, since 11 for the ace would pass 21.
      assertEquals(19, total(7, 20, 12));
      // King, queen and deuce: 22 stays as it is.
      assertEquals(22, total(11, 10, 0));
      // only the shown cards count unless told otherwise
      assertEquals(10, (int) (Integer) Phone.call("computeHandTotal", new int[] {11, 12}, new int[] {1, 0}, 2, false));
   }

   /** A poker table of opponent 1 with no advances open. */
   static void table(int opponentRebuys, int newStagesLeft, int chips, int opponentChips, int bet) throws Exception {
      Phone.set("levelIndex", 0);
      Phone.set("freePlay", (byte) 0);
      Phone.set("topUpFlags", (byte) 0);
      Phone.set("goalStep", 0);
      Phone.set("opponentRebuys", opponentRebuys);
      Phone.set("newStagesLeft", (byte) newStagesLeft);
      Phone.set("chips", chips);
      Phone.set("opponentChips", opponentChips);
      Phone.set("bet", bet);
   }

   @Test
   public void tryPayAdvancesAShortSideAndSettleBetTakesItBack() throws Exception {
      table(0, 3, 5, 50, 0);
      Phone.set("opponentTopUps", 0);
      Phone.set("playerTopUps", 0);
      // The player lacks 10 with 5 chips, so the call fails and advances 300: 5 + 300 = 305.
      assertFalse((Boolean) Phone.call("tryPay", 1, 10));
      assertEquals(305, Phone.num("chips"));
      assertTrue((Boolean) Phone.call("tryPay", 1, 10));
      // Her 50 is short of 60; she gets 150 and the call fails.
      assertFalse((Boolean) Phone.call("tryPay", 2, 60));
      assertEquals(50 + 150, Phone.num("opponentChips"));
      assertTrue((Boolean) Phone.call("tryPay", 2, 60));
      // The pot holds both payments, 10 + 60.
      assertEquals(70, Phone.num("bet"));
      // the player wins the pot; both advances are taken back, which leaves her below zero, so
      // she loses a stage and gets the next stage's money
      Phone.set("playerScore", 2000000);
      Phone.set("opponentScore", 1000000);
      Phone.call("settleBet", true);
      assertEquals(5 - 10 + 70, Phone.num("chips"));
      assertEquals(0, Phone.num("topUpFlags"));
      assertEquals(2, Phone.num("newStagesLeft"));
      assertEquals(1, Phone.num("opponentRebuys"));
      // 50 - 60 + 150 - 150 would be -10, so she gives a stage and the next stage's 150 is added:
      // 140.
      assertEquals(50 - 60 + 150, Phone.num("opponentChips"));
   }

   @Test(timeout = 10000)
   public void settleBetGivesHerStageBackPastHerThreshold() throws Exception {
      // She holds one rebuy, so a stage can be given back.
      table(1, 2, 200, 140, 100);
      Phone.set("stagesLeft", (byte) 3);
      Phone.set("playerScore", 1000000);
      Phone.set("opponentScore", 2000000);
      Phone.call("settleBet", true);
      assertEquals(3, Phone.num("newStagesLeft"));
      assertEquals(0, Phone.num("opponentRebuys"));
      // She wins the 100 pot and pays 150 to regain the stage: 140 + 100 - 150 = 90.
      assertEquals(140 + 100 - 150, Phone.num("opponentChips"));
      assertEquals(200, Phone.num("chips"));
      // at stage 0 she has no stage left to give up for money she lacks
      table(0, 0, 200, -50, 0);
      Phone.call("settleBet", true);
      assertEquals(0, Phone.num("newStagesLeft"));
      assertEquals(-50, Phone.num("opponentChips"));
   }

   static int pays(int... cards) throws Exception {
      Phone.set("playerCards", cards);
      Phone.set("bet", 10);
      Phone.set("chips", 0);
      // Pays by the table for a bet of 10 into chips set to 0.
      Phone.call("finishHand");
      return Phone.num("chips");
   }

   @Test
   public void finishHandPaysByTheTable() throws Exception {
      // The natural royal pays 250 times the bet.
      assertEquals(2500, pays(8, 9, 10, 11, 12));
      assertEquals(1500, pays(0, 13, 26, 39, 5));
      assertEquals(90, pays(0, 3, 4, 5, 7));
      // Ranks 1, 3, 6, 9 and 11 of suit 0: a flush, three times the bet.
      assertEquals(30, pays(1, 3, 6, 9, 11));
      // Two pairs return just the bet.
      assertEquals(10, pays(5, 18, 9, 22, 24));
      assertEquals(0, pays(5, 18, 9, 23, 25));
      assertEquals(0, Phone.num("bet"));
   }

   /**
    * State 1 queues a press of the mask and 0 a release.
    */
   static void key(int mask, int state) throws Exception {
      Phone.call("queueKey", mask, state);
   }

   @Test
   public void queuedKeysChangeTheStateOnlyByTheirNetResult() throws Exception {
      // Drains whatever an earlier test left queued.
      Phone.call("updateKeys", true);
      key(64, 1);
      Phone.call("updateKeys", true);
      assertEquals(64, Phone.num("keyState"));
      // A press shows in keyState at once but reaches heldKeys only on the next frame.
      assertEquals(0, Phone.num("heldKeys"));
      Phone.call("updateKeys", true);
      assertEquals(64, Phone.num("heldKeys"));
      // a press and release inside one frame change nothing
      key(8, 1);
      key(8, 0);
      key(64, 0);
      Phone.call("updateKeys", true);
      assertEquals(0, Phone.num("keyState"));
      // sixteen events overflow the ring: queue and state are dropped
      key(64, 1);
      for (int i = 0; i < 15; i++) key(8, i & 1);
      Phone.call("updateKeys", true);
      assertEquals(0, Phone.num("keyState"));
      assertEquals(Phone.num("queueWriteIndex"), Phone.num("queueReadIndex"));
      // a key held past 400 ms of frames repeats as a new press
      key(64, 1);
      Phone.call("updateKeys", true);
      // Three frames of 127 ms make 381 ms, still short of 400; the fourth makes 508.
      Phone.set("frameDelta", 127);
      for (int i = 0; i < 3; i++) Phone.call("updateKeys", true);
      assertEquals(64, Phone.num("heldKeys"));
      Phone.call("updateKeys", true);
      assertEquals(~64, Phone.num("heldKeys"));
      // Releasing the key leaves the state clear for later tests.
      key(64, 0);
      Phone.call("updateKeys", true);
   }

   @Test
   public void resourcesLoadOnRetainAndFreeOnRelease() throws Exception {
      // Reflection hands back the live array, so later reads see what loadResources changes.
      byte[] states = (byte[]) Phone.get("states");
      Phone.call("retain", 19);
      Phone.call("retain", 19);
      // retain alone loads nothing; the image only appears after loadResources.
      assertNull(Phone.call("getImage", 19));
      Phone.call("loadResources");
      assertEquals(130, ((javax.microedition.lcdui.Image) Phone.call("getImage", 19)).getWidth());
      assertEquals(7, states[19]);
      Phone.call("release", 19);
      Phone.call("loadResources");
      assertNull(Phone.call("getImage", 19));
      assertEquals(4, states[19]);
      assertEquals(1, Phone.num("loaderState"));
      int[] counters = (int[]) Phone.get("counters");
      // For each of the 11 files the two counters at 11 + file and 22 + file must sum to zero.
      for (int file = 0; file < 11; file++) assertEquals(0, counters[11 + file] + counters[22 + file]);
      assertEquals("RIVAL", Phone.call("getString", 2490368));
   }

   @Test
   public void nextTokenSplitsOnBars() throws Exception {
      // tokenEnd holds the parse position across calls, so it is reset before each string.
      Phone.set("tokenEnd", 0);
      String[] expected = {"a", "", "b", null, null};
      // "a||b" yields a, an empty token and b, then null on every later call.
      for (String token : expected) assertEquals(token, Phone.call("nextToken", "a||b"));
      Phone.set("tokenEnd", 0);
      assertEquals("a", Phone.call("nextToken", "a|"));
      assertEquals("", Phone.call("nextToken", "a|"));
      assertNull(Phone.call("nextToken", "a|"));
      Phone.set("tokenEnd", 0);
      // An empty string still yields one empty token.
      assertEquals("", Phone.call("nextToken", ""));
      assertNull(Phone.call("nextToken", ""));
      assertEquals(2, Phone.call("countSeparators", "a||b"));
   }

   @Test
   public void saveGameAndLoadGameKeepEveryGameType() throws Exception {
      Phone.set("isQuickGame", false);
      for (int type = 0; type < 3; type++) {
         Phone.set("gameType", type);
         Phone.set("levelIndex", 2);
         Phone.set("stagesLeft", (byte) 2);
         Phone.set("actingSide", (byte) 2);
         Phone.set("freePlay", (byte) 1);
         Phone.set("opponentTopUps", 3);
         Phone.set("opponentChips", 1234);
         Phone.set("chips", 70000);
         Phone.call("saveGame");
         Phone.set("levelIndex", 0);
         Phone.set("stagesLeft", (byte) 0);
         Phone.set("freePlay", (byte) 0);
         Phone.set("opponentChips", 0);
         Phone.set("chips", 0);
         // An impossible type makes the loaded gameType come from the record alone.
         Phone.set("gameType", 9);
         Phone.call("loadGame");
         assertEquals(type, Phone.num("gameType"));
         assertEquals(2, Phone.num("levelIndex"));
         assertEquals(3, Phone.num("currentLevel"));
         assertEquals(2, Phone.num("stagesLeft"));
         assertEquals(1, Phone.num("freePlay"));
         assertEquals(70000, Phone.num("chips"));
         // Only game type 0 keeps the opponent's chips.
         assertEquals(type == 0 ? 1234 : 0, Phone.num("opponentChips"));
         assertNotNull(Phone.get("playerCards"));
      }
   }

   @Test
   public void hasSaveSkipsAClearedRecord() throws Exception {
      Phone.call("writeRecord", 1, new byte[] {2, 0}, 2);
      assertTrue((Boolean) Phone.call("hasSave", 1));
      // A record holding just -1 counts as no save.
      Phone.call("writeRecord", 1, new byte[] {-1}, 1);
      assertFalse((Boolean) Phone.call("hasSave", 1));
      assertArrayEquals(new byte[] {-1}, Phone.record(1));
      // Record 7 is never written in these tests.
      assertFalse((Boolean) Phone.call("hasSave", 7));
   }
}
