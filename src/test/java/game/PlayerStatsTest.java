/*
 * Exercises PlayerStats directly and through GameLogic's static left and right sides: share
 * changes clamped to 0-100 and mirrored, investments turned into levels and spending totals,
 * scheduled tricks and held deals taken in order, save and load as two records in one stream, and
 * the two resets. The class setup brings the emulator to the menu once, since several tests use
 * GameLogic's tables. Tests that use GameLogic.left and right share that static state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules one candidate's figures keep, as GameLogic uses them.
 */
public class PlayerStatsTest
{
   @BeforeClass
   public static void load() throws Exception
   {
      Emulator.toMenu();
   }

   @Test
   public void sharesStayInRangeAndAddUp()
   {
      GameLogic.active = true;
      GameLogic.rebuildTables();
      GameLogic.applyBonus(0);
      // State 4 is pushed past both ends: left +200 clamps to 100 and right -200 to 0, then left
      // -30 and right +30 give 70 and 30, still adding up to 100.
      GameLogic.left.changeShareAt(4, 200);
      GameLogic.right.changeShareAt(4, -200);
      GameLogic.left.changeShare(-30);
      GameLogic.right.changeShare(30);
      for (int i = 0; i < 51; i++)
      {
         assertTrue(GameLogic.left.shares[i] >= 0 && GameLogic.left.shares[i] <= 100);
         assertEquals(100, GameLogic.left.shares[i] + GameLogic.right.shares[i]);
      }
      assertEquals(70, GameLogic.left.shares[4]);
      // getSplit gives the two national figures, which must also add up to 100.
      int[] split = GameLogic.getSplit();
      assertEquals(100, split[0] + split[1]);
   }

   @Test
   public void tiersGiveOfficesAndCountAsSpending()
   {
      PlayerStats side = new PlayerStats();
      // In this class 10,000 alone gives level 1 and 100,000 alone level 4; all three investments
      // here reach level 7.
      side.investIn(3, 10000);
      side.investIn(3, 50000);
      side.investIn(3, 100000);
      // fundSlot sets holdings without raising levels, and formatTotal counts it as spending:
      // 10,000 + 50,000 + 100,000 + 20,000 = 180,000.
      side.fundSlot(3, 20000);
      assertEquals(7, side.levels[3]);
      assertEquals(20000, side.holdings[3]);
      assertEquals("180,000$", side.formatTotal());
      assertEquals("7", side.formatCounts());
      assertEquals(1, side.shareGainAt(3));
      assertEquals(35000, side.incomeAt(3));
   }

   @Test
   public void trickFallsDueOnItsTurnOnce()
   {
      PlayerStats side = new PlayerStats();
      // Scheduled out of turn order, yet takeEvent below returns the turn-5 trick first, so it
      // goes by turn, not by insertion.
      side.scheduleEvent(6, 9);
      side.scheduleEvent(5, 7);
      assertFalse(side.hasEventOn(4));
      assertTrue(side.hasEventOn(5));
      assertEquals(7, side.takeEvent());
      assertFalse(side.hasEventOn(5));
      assertTrue(side.hasEventOn(6));
      assertEquals(9, side.takeEvent());
      assertFalse(side.hasEventOn(30));
      // Each tier draws from its own range: tier 0 from 0-13, tier 1 from 14-19, tier 2 from
      // 20-22.
      for (int tier = 0; tier < 3; tier++)
      {
         int item = side.pickItem(tier);
         assertTrue(item >= new int[] { 0, 14, 20 }[tier] && item < new int[] { 14, 20, 23 }[tier]);
      }
   }

   @Test
   public void heldDealRaisesTheChanceAndComesOutOnce()
   {
      PlayerStats side = new PlayerStats();
      // -1 means no deal is held; a held chance of 0 stays distinct from it.
      assertEquals(-1, side.getChance());
      // Deals come out in the order added: chance 10 shows first and takeReward returns its 3,
      // then the 0-chance deal returns 4.
      side.addReward(10, 3);
      side.addReward(0, 4);
      assertEquals(10, side.getChance());
      assertEquals(3, side.takeReward());
      assertEquals(0, side.getChance());
      assertEquals(4, side.takeReward());
      assertEquals(-1, side.getChance());
   }

   @Test
   public void recordsRoundTrip() throws Exception
   {
      PlayerStats side = new PlayerStats();
      side.name = "ROUND  ";
      side.selected = 4;
      side.party = 1;
      side.favorite = 50;
      side.picks[2] = 44;
      side.groupValues[8] = 19;
      side.funds = 987654;
      side.shares[50] = 77;
      // 100,000 into slot 50 gives level 4, checked after loading.
      side.investIn(50, 100000);
      side.fundSlot(0, 30000);
      side.scheduleEvent(12, 22);
      side.addReward(15, 13);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Both records go into one stream, true then false, and must be loaded in that same order.
      side.save(new DataOutputStream(bytes), true);
      side.save(new DataOutputStream(bytes), false);

      PlayerStats loaded = new PlayerStats();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      loaded.load(in, true);
      loaded.load(in, false);
      assertEquals("ROUND  ", loaded.name);
      assertEquals(4, loaded.selected);
      assertEquals(1, loaded.party);
      assertEquals(50, loaded.favorite);
      assertEquals(44, loaded.picks[2]);
      assertEquals(19, loaded.groupValues[8]);
      assertEquals(987654, loaded.funds);
      assertEquals(77, loaded.shares[50]);
      assertEquals(4, loaded.levels[50]);
      assertEquals(30000, loaded.holdings[0]);
      assertEquals(15, loaded.getChance());
      assertTrue(loaded.hasEventOn(12));
      assertEquals(22, loaded.takeEvent());
      // The stream ends right after the second record, so load reads exactly what save wrote.
      assertEquals(-1, in.read());
   }

   // A new turn keeps the campaign; a new campaign starts clean, also after another.
   @Test
   public void newCampaignStartsClean()
   {
      GameLogic.active = true;
      PlayerStats side = GameLogic.left;
      side.funds = 5;
      side.investIn(1, 10000);
      side.fundSlot(1, 10000);
      side.scheduleEvent(3, 1);
      side.addReward(2, 2);
      side.recordIncome(40000);
      // PlayerStats.reset clears income and the spending total but keeps funds and levels.
      side.reset();
      assertEquals("0$", side.formatIncome());
      assertEquals("0$", side.formatTotal());
      assertEquals(5, side.funds);
      assertEquals(1, side.levels[1]);

      // GameLogic.reset also restores the starting funds and clears levels, holdings and the held
      // deal of GameLogic.left.
      GameLogic.reset();
      assertEquals(PlayerStats.startingFunds, side.funds);
      assertEquals(0, side.levels[1]);
      assertEquals(0, side.holdings[1]);
      assertFalse(side.hasEventOn(30));
      assertEquals(-1, side.getChance());
   }
}
