package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import ng.Election;

public class StartTest
{
   // Job 1: splash, loading, press a key, the menu; Exit in the menu ends the program.
   @Test
   public void startsToTheMenuAndExits() throws Exception
   {
      Emulator.toMenu();
      Letters letters = Emulator.screen().letters;
      assertTrue(Emulator.shows(letters.getText(1)));
      assertTrue(Emulator.shows(letters.getText(2)));
      assertTrue(Emulator.shows(letters.getText(3)));
      // A first run has no saved campaign to continue.
      assertFalse(Emulator.shows(letters.getText(0)));
      assertEquals(new HashSet<String>(Arrays.asList(letters.getText(6), letters.getText(4))),
            new HashSet<String>(Emulator.commands()));

      Emulator.command(6);
      Emulator.waitFor("the program's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Election));
   }
}
