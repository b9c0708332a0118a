/*
 * Runs the game through Emulator to check saving and the end of a campaign. The first test plays
 * one turn of a seeded campaign and notes the left side's figures. It then exits until the MIDlet
 * is gone, starts the program again, and checks that Continue brings those figures back. The
 * second test jumps to turn 29, ends the turn, and checks the per-state result lines and the
 * winner screen.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ng.Election;

/**
 * Jobs 12 and 13: Continue resumes a saved campaign after the program is started again, and after
 * turn 30 the results and the winner are shown.
 */
public class ContinueTest
{
   /**
    * Works only while the game's canvas is the current display.
    */
   private static String text(int id)
   {
      return Emulator.screen().letters.getText(id);
   }

   @Test
   public void resumesAfterRestart() throws Exception
   {
      // The seed makes the random outcomes repeatable.
      Emulator.newCampaign(11);
      Emulator.command(10);
      Emulator.waitState(1);
      Emulator.command(8);
      Emulator.skipNews();
      Emulator.command(10);
      Emulator.skipNews();
      Emulator.command(10);
      Emulator.skipNews();
      Emulator.command(65);
      Emulator.skipNews();
      Emulator.endTurn();
      int funds = GameLogic.left.funds;
      // Cloned because the game changes the shares array in place.
      byte[] shares = GameLogic.left.shares.clone();
      int chance = GameLogic.left.getChance();
      Emulator.command(6);
      Emulator.waitShown(14);
      Emulator.command(6);
      // Waits until the bridge no longer reports an Election, meaning the MIDlet has been
      // destroyed.
      Emulator.waitFor("the program's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Election));

      // Because the MIDlet is gone, toMenu starts it again.
      Emulator.toMenu();
      Emulator.waitShown(0);
      Emulator.command(4);
      Emulator.waitState(1);
      assertEquals(1, GameLogic.turn);
      assertEquals(funds, GameLogic.left.funds);
      assertArrayEquals(shares, GameLogic.left.shares);
      assertEquals(chance, GameLogic.left.getChance());
      assertEquals("ALICE", GameLogic.left.name);
      assertEquals(1, GameLogic.right.selected);
   }

   @Test
   public void showsTheResultsAfterTurn30() throws Exception
   {
      Emulator.newCampaign(12);
      // One endTurn after toCampaign brings the turn counter to 30.
      GameLogic.turn = 29;
      Emulator.toCampaign();
      Emulator.endTurn();
      assertEquals(30, GameLogic.turn);
      assertEquals(java.util.Arrays.asList(text(10)), Emulator.commands());
      Emulator.command(10);
      Emulator.waitState(22);
      Emulator.waitShown(text(72));
      // The entries alternate: 2i holds state i's name, and 2i+1 holds text 71 with the leader. A
      // 50-to-50 tie goes to ALICE.
      String[] lines = (String[]) Emulator.game("hintLines");
      String[] states = Emulator.screen().letters.getSlotNames();
      for (int i = 0; i < states.length; i++)
      {
         assertEquals(states[i], lines[i * 2]);
         String leader = GameLogic.left.shares[i] >= GameLogic.right.shares[i] ? "ALICE" : "BOB";
         assertEquals(text(71) + " " + leader, lines[i * 2 + 1]);
      }

      Emulator.command(10);
      Emulator.waitState(23);
      // A tie in electoral votes also counts as a win for the left side.
      boolean won = GameLogic.left.getScore() >= GameLogic.right.getScore();
      Emulator.waitShown(text(won ? 70 : 69));
      assertTrue(Emulator.shows(won ? "ALICE" : "BOB"));
      Emulator.command(6);
      Emulator.waitShown(14);
      Emulator.command(4);
      Emulator.waitState(22);
   }
}
