package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import ng.Election;
import ui.GameCanvas;

/**
 * Runs the game in MicroEmulator's headless device, as the host starts it, and plays it as a
 * player does: keys and the commands on the soft keys, and reads back what the screen shows.
 */
public class Emulator
{
   private static Common host;

   // Starts the MIDlet in the headless device, or starts it again after it was exited.
   public static void start() throws Exception
   {
      if (host == null)
      {
         Headless.main(new String[] { "--appclassloader", "system", "ng.Election" });
         host = (Common) MIDletBridge.getMicroEmulator();
         Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
         exit.setAccessible(true);
         exit.setBoolean(host, false);
      }
      else
      {
         host.initMIDlet(false);
      }
   }

   public static GameScreen2 screen()
   {
      return ((GameCanvas) Election.display.getCurrent()).screen;
   }

   private static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   // Presses and releases the key of a game action, and gives the game a few frames.
   public static void key(int gameAction) throws Exception
   {
      int code = screen().canvas.getKeyCode(gameAction);
      display().keyPressed(code);
      display().keyReleased(code);
      Thread.sleep(200);
   }

   public static void keys(int gameAction, int times) throws Exception
   {
      for (int i = 0; i < times; i++)
      {
         key(gameAction);
      }
   }

   // The labels of the commands on the soft keys.
   public static List<String> commands() throws Exception
   {
      List<String> labels = new ArrayList<String>();
      for (Object command : commandList())
      {
         labels.add(((Command) command).getLabel());
      }
      return labels;
   }

   private static Vector commandList() throws Exception
   {
      Method get = Displayable.class.getDeclaredMethod("getCommands");
      get.setAccessible(true);
      return (Vector) get.invoke(Election.display.getCurrent());
   }

   // Chooses the command with this label, which must be on the soft keys.
   public static void command(String label) throws Exception
   {
      waitFor(label + " among the commands", () -> commands().contains(label));
      for (Object command : commandList())
      {
         if (((Command) command).getLabel().equals(label))
         {
            display().commandAction((Command) command, Election.display.getCurrent());
            Thread.sleep(200);
            return;
         }
      }
   }

   public static void command(int textId) throws Exception
   {
      command(screen().letters.getText(textId));
   }

   // The strings a full repaint of the current screen draws.
   public static List<String> shown()
   {
      Recorder recorder = new Recorder();
      try
      {
         screen().onResume();
         screen().paint(recorder);
      } catch (RuntimeException e)
      {
         // The game thread changed the screen while it was painted here: read it again.
      }
      return recorder.strings;
   }

   public static boolean shows(String text)
   {
      for (String s : shown())
      {
         if (s.contains(text))
         {
            return true;
         }
      }
      return false;
   }

   public static void waitShown(String text) throws Exception
   {
      waitFor("'" + text + "' on the screen", () -> shows(text));
   }

   public static void waitShown(int textId) throws Exception
   {
      waitShown(screen().letters.getText(textId));
   }

   public interface Condition
   {
      boolean holds() throws Exception;
   }

   public static void waitFor(String what, Condition condition) throws Exception
   {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.holds())
      {
         if (System.currentTimeMillis() > end)
         {
            throw new AssertionError("no " + what + "; shown: " + shown() + ", commands: " + commands());
         }
         Thread.sleep(50);
      }
   }

   // From the start to the main menu: splash, loading, press a key.
   public static void toMenu() throws Exception
   {
      start();
      waitFor("the press-a-key screen", () -> Election.display != null
            && Election.display.getCurrent() instanceof GameCanvas && screen().letters.letters != null
            && shows(screen().letters.getText(34)));
      key(Canvas.FIRE);
      waitShown(14);
   }

   private static class Recorder extends Graphics
   {
      final List<String> strings = new ArrayList<String>();

      public void drawString(String s, int x, int y, int anchor)
      {
         strings.add(s);
      }

      public void drawImage(Image image, int x, int y, int anchor)
      {
      }

      public void setColor(int color)
      {
      }

      public void setFont(Font font)
      {
      }

      public void fillRect(int x, int y, int w, int h)
      {
      }

      public void drawRect(int x, int y, int w, int h)
      {
      }

      public void setClip(int x, int y, int w, int h)
      {
      }

      public void clipRect(int x, int y, int w, int h)
      {
      }
   }
}
