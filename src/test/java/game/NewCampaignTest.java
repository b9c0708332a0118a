/*
 * Drives the new-campaign screens through the emulator with keys and commands, then checks what
 * GameLogic stored. Screens are recognised by waiting for a text id or for the first word of a
 * label, so each step waits for its screen before sending keys meant for it. The second test copes
 * with a campaign left active by an earlier test by stepping past Continue and answering the
 * overwrite question.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 3: the new-campaign screens, from the menu to the first turn.
 */
public class NewCampaignTest
{
   private static String text(int id)
   {
      return Emulator.screen().letters.getText(id);
   }

   /**
    * Sends command 7, the one checksTheChoices looks for as the confirm command, the given number
    * of times without waiting in between.
    */
   private static void next(int times) throws Exception
   {
      for (int i = 0; i < times; i++)
      {
         Emulator.command(7);
      }
   }

   /**
    * Sums the left side's group values; a finished setup must bring them to 100.
    */
   private static int total()
   {
      int total = 0;
      for (int i = 0; i < GameLogic.left.groupValues.length; i++)
      {
         total += GameLogic.left.groupValues[i];
      }
      return total;
   }

   @Test
   public void setsUpACampaign() throws Exception
   {
      Emulator.toMenu();
      Emulator.key(Canvas.FIRE);
      // The first setup screen is recognised by the first word of label 0 rather than by a text
      // id.
      Emulator.waitShown(Emulator.screen().letters.getLabel(0).split(" ")[0]);
      next(1);
      Emulator.waitShown(22);
      // Two presses right here give left.selected 2, as asserted below.
      Emulator.keys(Canvas.RIGHT, 2);
      next(1);
      Emulator.waitShown(17);
      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.RIGHT);
      Emulator.keys(Canvas.DOWN, 14);
      next(2);
      // The rival's faces skip yours.
      Emulator.waitShown(28);
      // Two presses land on 3, asserted below, since the player's 2 is skipped.
      Emulator.keys(Canvas.RIGHT, 2);
      next(1);
      Emulator.waitShown(29);
      Emulator.key(Canvas.UP);
      next(1);
      Emulator.waitShown(18);
      Emulator.key(Canvas.DOWN);
      next(2);
      Emulator.waitShown(19);
      Emulator.keys(Canvas.DOWN, 6);
      next(2);
      Emulator.waitShown(20);
      // The fifth default issue out, the one above it in.
      Emulator.key(Canvas.FIRE);
      Emulator.key(Canvas.UP);
      Emulator.key(Canvas.FIRE);
      next(2);
      Emulator.waitShown(21);
      Emulator.hold(Canvas.LEFT, 300);
      Emulator.key(Canvas.UP);
      Emulator.hold(Canvas.RIGHT, 1000);
      next(2);
      // Waits for game state 0, the first turn's screen, before reading what GameLogic stored.
      Emulator.waitState(0);

      assertTrue(GameLogic.active);
      assertEquals(0, GameLogic.turn);
      assertEquals(2, GameLogic.left.selected);
      assertEquals("AN     ", GameLogic.left.name);
      assertEquals(3, GameLogic.right.selected);
      assertEquals("Z      ", GameLogic.right.name);
      assertEquals(1, GameLogic.left.party);
      assertEquals(6, GameLogic.left.favorite);
      assertArrayEquals(new byte[] { 0, 9, 18, 27, 35 }, GameLogic.left.picks);
      // The held keys on screen 21 must end with the priorities summing to 100.
      assertEquals(100, total());
      Emulator.waitShown("AN");
      assertTrue(Emulator.shows("Z"));

      // With a campaign saved, a new one asks first: no returns to the menu, yes goes on.
      Emulator.toMenu();
      // With Continue now the first item, down and fire open New campaign, which first shows the
      // question screen 23.
      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.FIRE);
      Emulator.waitShown(23);
      // Command 9, no, goes back to menu 14 and leaves the campaign active, so nothing was
      // cleared.
      Emulator.command(9);
      Emulator.waitShown(14);
      assertTrue(GameLogic.active);
      Emulator.key(Canvas.DOWN);
      Emulator.command(4);
      Emulator.waitShown(23);
      // Command 8, yes, opens the first setup screen and clears GameLogic.active before any new
      // choice is made.
      Emulator.command(8);
      Emulator.waitShown(Emulator.screen().letters.getLabel(0).split(" ")[0]);
      assertFalse(GameLogic.active);
   }

   // Back goes one screen back and, from the first, to the menu; the confirm command waits for
   // exactly five issues and priorities at 100; headings cannot be picked.
   @Test
   public void checksTheChoices() throws Exception
   {
      Emulator.toMenu();
      // New campaign: the first item, or the second after Continue.
      Emulator.keys(Canvas.DOWN, GameLogic.active ? 1 : 0);
      Emulator.key(Canvas.FIRE);
      if (GameLogic.active)
      {
         Emulator.command(8);
      }
      next(1);
      Emulator.waitShown(22);
      // Command 5 is Back: from screen 22 to the first setup screen, then from there to the menu.
      Emulator.command(5);
      Emulator.waitShown(Emulator.screen().letters.getLabel(0).split(" ")[0]);
      Emulator.command(5);
      Emulator.waitShown(14);

      Emulator.key(Canvas.FIRE);
      Emulator.waitShown(Emulator.screen().letters.getLabel(0).split(" ")[0]);
      // Ten confirms with the defaults reach the issue screen 20, so the default choices pass
      // every earlier screen.
      next(10);
      Emulator.waitShown(20);
      // Fire takes the highlighted issue out, leaving four picks, so the confirm command, text 7,
      // is withdrawn.
      Emulator.key(Canvas.FIRE);
      assertFalse(Emulator.commands().contains(text(7)));
      // Up and down skip the groups' headings.
      for (int i = 0; i < 7; i++)
      {
         Emulator.key(Canvas.UP);
         // Headings sit at cursor positions divisible by 6, so no position reached by moving up
         // may be one.
         assertTrue(((Integer) Emulator.poll("cursor")).intValue() % 6 != 0);
      }
      // Fire on a non-heading issue restores five picks and with them the confirm command.
      Emulator.key(Canvas.FIRE);
      assertTrue(Emulator.commands().contains(text(7)));
      next(2);
      Emulator.waitShown(21);
      // Holding left moves the priorities off 100 and drops confirm; holding right for a second
      // brings them back to 100.
      Emulator.hold(Canvas.LEFT, 200);
      assertFalse(Emulator.commands().contains(text(7)));
      Emulator.hold(Canvas.RIGHT, 1000);
      assertTrue(Emulator.commands().contains(text(7)));
      next(2);
      Emulator.waitState(0);
      // The five picks must be distinct and within 0 to 44.
      java.util.Set<Byte> picks = new java.util.HashSet<Byte>();
      for (int i = 0; i < 5; i++)
      {
         assertTrue(GameLogic.left.picks[i] >= 0 && GameLogic.left.picks[i] < 45);
         picks.add(GameLogic.left.picks[i]);
      }
      assertEquals(5, picks.size());
      assertEquals(100, total());
   }
}
