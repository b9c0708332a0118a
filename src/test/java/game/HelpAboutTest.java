package game;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAboutTest
{
   // Job 2: Help and About scroll their text, and Back returns to the menu; the menu wraps around.
   @Test
   public void showsHelpAndAbout() throws Exception
   {
      Emulator.toMenu();
      Letters letters = Emulator.screen().letters;
      Emulator.key(Canvas.DOWN);
      Emulator.key(Canvas.FIRE);
      Emulator.waitShown(15);
      String firstWord = letters.getText(12).substring(0, letters.getText(12).indexOf(' '));
      Emulator.waitShown(firstWord);
      Emulator.command(5);
      Emulator.waitShown(14);

      // Up from the first item wraps to the last, About.
      Emulator.key(Canvas.UP);
      Emulator.command(4);
      Emulator.waitShown(16);
      firstWord = letters.getText(11).substring(0, letters.getText(11).indexOf(' '));
      Emulator.waitShown(firstWord);
      Emulator.command(5);
      Emulator.waitShown(14);
   }
}
