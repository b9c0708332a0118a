package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import util.TextFormat;

/**
 * Jobs 4 to 11: a campaign turn, each screen played with keys and commands from a new campaign.
 */
public class TurnTest
{
   private static String text(int id)
   {
      return Emulator.screen().letters.getText(id);
   }

   // From the overview to the first map's first state, and on to its investment page.
   private static int toInvest() throws Exception
   {
      Emulator.toMap();
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(5);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(6);
      return ((Byte) Emulator.game("slot")).intValue();
   }

   private static byte[] shares()
   {
      return GameLogic.left.shares.clone();
   }

   private static void assertMoved(byte[] before, int delta)
   {
      for (int i = 0; i < before.length; i++)
      {
         assertEquals("state " + i, Math.max(0, Math.min(100, before[i] + delta)), GameLogic.left.shares[i]);
         assertEquals(100 - GameLogic.left.shares[i], GameLogic.right.shares[i]);
      }
   }

   // Job 4: the overview of both candidates; the lobby deal: yes takes the money and holds the
   // deal, no declines it.
   @Test
   public void overviewAndLobbyDeal() throws Exception
   {
      Emulator.newCampaign(1);
      Emulator.waitShown("ALICE");
      assertTrue(Emulator.shows("BOB"));
      assertTrue(Emulator.shows(GameLogic.getSplit()[0] + "%"));
      Emulator.key(Canvas.DOWN);
      Emulator.waitShown(GameLogic.left.formatBudget());
      Emulator.command(10);
      Emulator.waitState(1);
      int amount = GameLogic.rewardTable[GameLogic.index * 2];
      Emulator.waitShown(TextFormat.formatNumber(amount, ',') + "$");
      Emulator.command(8);
      Emulator.waitFor("the deal's money", () -> GameLogic.left.funds == PlayerStats.startingFunds + amount);
      assertTrue(GameLogic.left.getChance() >= 0);

      Emulator.newCampaign(1);
      Emulator.toMap();
      assertEquals(PlayerStats.startingFunds, GameLogic.left.funds);
      assertEquals(-1, GameLogic.left.getChance());
   }

   // Job 5: the three maps reach all 51 states, the status row names the state, the bars show
   // who leads, and fire opens the state.
   @Test
   public void mapsReachEveryState() throws Exception
   {
      Emulator.newCampaign(2);
      Emulator.toMap();
      int[] columns = { 4, 5, 8 };
      Set<String> seen = new HashSet<String>();
      for (int map = 0; map < 3; map++)
      {
         Emulator.waitState(2 + map);
         int leading = 0;
         int[] cells = Emulator.screen().frameData[map];
         for (int i = 0; i < cells.length; i++)
         {
            int slot = cells[i] >>> 16;
            leading += cells[i] != 0xFFFFFF && GameLogic.left.shares[slot] > GameLogic.right.shares[slot] ? 1 : 0;
         }
         List<Integer> bars = Emulator.bars();
         assertEquals(leading, bars.stream().filter(c -> c == 0x00FF00).count());
         for (int row = 0; row < cells.length / columns[map]; row++)
         {
            for (int column = 0; column < columns[map]; column++)
            {
               seen.add(Emulator.shown().get(0));
               Emulator.key(row % 2 == 0 ? Canvas.RIGHT : Canvas.LEFT);
            }
            Emulator.key(Canvas.DOWN);
         }
         if (map < 2)
         {
            Emulator.command(10);
            Emulator.skipNews();
         }
      }
      seen.retainAll(java.util.Arrays.asList(Emulator.screen().letters.getSlotNames()));
      assertEquals(51, seen.size());

      String name = Emulator.shown().get(0);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(5);
      Emulator.waitShown(name);
   }

   // Job 6: a state's page: invest in 10,000 steps up to 100,000 and in offices, never past the
   // budget; the statistics of both sides.
   @Test
   public void investsInAState() throws Exception
   {
      Emulator.newCampaign(3);
      int slot = toInvest();
      Emulator.keys(Canvas.RIGHT, 11);
      Emulator.waitShown("100,000$");
      Emulator.key(Canvas.DOWN);
      Emulator.keys(Canvas.RIGHT, 2);
      Emulator.key(Canvas.FIRE);
      Emulator.command(65);
      Emulator.skipNews();
      Emulator.waitState(5);
      assertEquals(PlayerStats.startingFunds - 200000, GameLogic.left.funds);
      assertEquals(4, GameLogic.left.levels[slot]);
      assertEquals(100000, GameLogic.left.holdings[slot]);

      Emulator.key(Canvas.FIRE);
      Emulator.waitState(6);
      Emulator.keys(Canvas.RIGHT, 6);
      Emulator.waitShown("50,000$");
      Emulator.key(Canvas.DOWN);
      Emulator.keys(Canvas.RIGHT, 2);
      Emulator.key(Canvas.FIRE);
      assertFalse(Emulator.commands().contains(text(65)));
      Emulator.command(5);
      Emulator.waitState(5);

      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(7);
      Emulator.waitShown(GameLogic.left.shares[slot] + "%");
      assertTrue(Emulator.shows(GameLogic.right.shares[slot] + "%"));
      assertTrue(Emulator.shows("100,000"));
      Emulator.command(5);
      Emulator.waitState(5);
      Emulator.command(5);
      Emulator.skipNews();
      Emulator.waitState(2);
   }

   // Job 7: a town hall in a state, once a turn: five questions move that state's share.
   @Test
   public void townHallMovesTheState() throws Exception
   {
      Emulator.newCampaign(4);
      int slot = toInvest();
      Emulator.keys(Canvas.DOWN, 2);
      Emulator.key(Canvas.FIRE);
      byte[] before = shares();
      Emulator.command(65);
      for (int question = 0; question < 5; question++)
      {
         Emulator.waitState(11);
         Emulator.command(4);
      }
      Emulator.waitState(12);
      Emulator.waitShown(text(53));
      int balance = GameLogic.balance;
      before[slot] = (byte) Math.max(0, Math.min(100, before[slot] + balance));
      assertMoved(before, 0);

      Emulator.command(10);
      Emulator.waitState(5);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(6);
      Emulator.waitShown(text(52));
   }

   // Job 8: dirty tricks are scheduled against the rival; an ad moves the national share, once a
   // turn.
   @Test
   public void dirtyTricksAndAds() throws Exception
   {
      Emulator.newCampaign(5);
      Emulator.toCampaign();
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(9);
      Emulator.key(Canvas.FIRE);
      Emulator.command(65);
      Emulator.skipNews();
      Emulator.waitState(8);
      assertEquals(PlayerStats.startingFunds - GameLogic.capThresholds[0], GameLogic.left.funds);
      assertFalse(GameLogic.right.hasEventOn(GameLogic.turn));
      assertTrue(GameLogic.right.hasEventOn(GameLogic.turn + 4));

      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(10);
      Emulator.key(Canvas.FIRE);
      byte[] before = shares();
      Emulator.command(65);
      Emulator.waitFor("the campaign menu", () -> Emulator.state() == 8 || Emulator.state() == 15);
      assertMoved(before, GameLogic.bonusTable[1]);
      assertEquals(PlayerStats.startingFunds - GameLogic.capThresholds[0] - GameLogic.bonusTable[0],
            GameLogic.left.funds);
      Emulator.skipNews();
      Emulator.waitState(8);

      // The ad is spent for this turn: down stays on the tricks.
      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.FIRE);
      Emulator.waitState(9);
   }

   // Job 9: the national debate on the first turn: five questions move every state's share.
   @Test
   public void debateMovesTheNation() throws Exception
   {
      Emulator.newCampaign(6);
      Emulator.toCampaign();
      Emulator.command(65);
      Emulator.skipNews();
      byte[] before = shares();
      for (int question = 0; question < 5; question++)
      {
         Emulator.waitState(13);
         Emulator.command(4);
      }
      Emulator.waitState(14);
      Emulator.waitShown(text(53));
      assertMoved(before, GameLogic.balance);
   }

   // Job 10: the news: an interview (the winning answer gains a point), a held deal coming out,
   // a trick hitting you, and the rival's news; each response moves the shares by its table row.
   @Test
   public void newsMovesTheShares() throws Exception
   {
      long seed = 7;
      do
      {
         Emulator.newCampaign(seed++);
         Emulator.command(10);
         Emulator.waitState(1);
         Emulator.command(9);
         Emulator.waitFor("a screen", () -> Emulator.state() >= 0);
      } while (Emulator.state() != 15);
      String[] questions = Emulator.screen().letters.getQuestionTexts();
      List<String> answers = java.util.Arrays.asList((String[]) Emulator.game("labels"));
      Emulator.keys(Canvas.DOWN, answers.indexOf(questions[GameLogic.cursor * 4 + 1]));
      byte[] before = shares();
      Emulator.command(4);
      Emulator.waitFor("the answer", () -> Emulator.state() != 15);
      assertMoved(before, 1);

      Emulator.newCampaign(8);
      GameLogic.left.addReward(100, 2);
      GameLogic.left.scheduleEvent(0, 3);
      Emulator.command(10);
      Emulator.waitState(1);
      Emulator.command(9);
      Emulator.waitState(17);
      Emulator.waitShown(text(49));
      before = shares();
      Emulator.key(Canvas.DOWN);
      Emulator.command(4);
      Emulator.waitFor("the response", () -> Emulator.state() != 17);
      assertMoved(before, GameLogic.optionsB[3 * 3 + 1]);
      assertFalse(GameLogic.left.hasEventOn(GameLogic.turn));

      while (Emulator.state() != 16)
      {
         Emulator.command(Emulator.state() == 15 ? 4 : 10);
         Emulator.waitFor("a screen", () -> Emulator.state() >= 0);
      }
      before = shares();
      Emulator.command(4);
      Emulator.waitFor("the response", () -> Emulator.state() != 16);
      assertMoved(before, GameLogic.optionsA[2 * 3]);
      assertEquals(-1, GameLogic.left.getChance());

      Emulator.newCampaign(9);
      GameLogic.right.scheduleEvent(0, 20);
      Emulator.toCampaign();
      Emulator.command(65);
      Emulator.skipNews();
      for (int question = 0; question < 5; question++)
      {
         Emulator.waitState(13);
         Emulator.command(4);
      }
      Emulator.waitState(14);
      before = shares();
      Emulator.command(10);
      Emulator.waitState(18);
      Emulator.waitShown(Emulator.screen().letters.getEventTexts()[20].split(" ")[0]);
      assertMoved(before, 10);
   }

   // Job 11: the end of the turn: the rival acts, income comes in, the turn advances and is saved;
   // Exit leaves to the menu, which now offers Continue.
   @Test
   public void endOfTurn() throws Exception
   {
      Emulator.newCampaign(10);
      Emulator.toCampaign();
      Emulator.endTurn();
      assertEquals(1, GameLogic.turn);
      byte[] saved = new byte[4096];
      int length = Emulator.screen().letters.openRecord(2).read(saved);
      assertEquals(1, saved[length - 1]);
      assertTrue(GameLogic.right.funds != PlayerStats.startingFunds);
      Emulator.keys(Canvas.DOWN, 3);
      Emulator.waitShown(GameLogic.left.formatIncome());
      assertFalse(GameLogic.left.formatIncome().equals("0$"));
      Emulator.key(Canvas.DOWN);
      Emulator.waitShown(GameLogic.right.formatTotal());
      assertFalse(GameLogic.right.formatTotal().equals("0$"));

      Emulator.command(6);
      Emulator.waitShown(14);
      assertTrue(Emulator.shows(text(0)));
   }
}
