package ng;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.GameScreen2;

/**
 * The MIDlet the host starts. It makes the GameScreen2, which shows its canvas, and runs the
 * screen's loop on a thread of its own.
 */
public class Election extends MIDlet
{
   public static Display display;
   private GameScreen2 screen;

   protected void startApp()
   {
      // startApp runs again when the host resumes the MIDlet, and the loop is still running then.
      if (screen == null)
      {
         display = Display.getDisplay(this);
         screen = new GameScreen2(this);
         new Thread(screen).start();
      }
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
   }

   public final void exit()
   {
      destroyApp(true);
      notifyDestroyed();
   }
}
