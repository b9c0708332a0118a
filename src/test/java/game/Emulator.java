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

   // Holds the key down for a while: the priorities change while it is held.
   public static void hold(int gameAction, int millis) throws Exception
   {
      int code = screen().canvas.getKeyCode(gameAction);
      display().keyPressed(code);
      Thread.sleep(millis);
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
      return paint().strings;
   }

   // The colours of the lead bars a full repaint of a map draws.
   public static List<Integer> bars()
   {
      return paint().bars;
   }

   private static Recorder paint()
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
      return recorder;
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

   // To the main menu: from the start (splash, loading, press a key), or by Exit from a campaign.
   public static void toMenu() throws Exception
   {
      if (host != null && MIDletBridge.getCurrentMIDlet() instanceof Election)
      {
         if (field(screen(), "state").equals(Byte.valueOf((byte) 10)))
         {
            // Leaves the campaign as its Exit command does, from whichever screen it is on.
            screen().commandAction(screen().backCommand, null);
         }
         waitShown(14);
         return;
      }
      start();
      waitFor("the press-a-key screen", () -> Election.display != null
            && Election.display.getCurrent() instanceof GameCanvas && screen().letters.letters != null
            && shows(screen().letters.getText(34)));
      key(Canvas.FIRE);
      waitShown(14);
   }

   private static Object field(Object owner, String name) throws Exception
   {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   public static Object game(String name) throws Exception
   {
      return field(field(screen(), "gameScreen"), name);
   }

   public static Object poll(String name) throws Exception
   {
      return field(field(screen(), "pollScreen"), name);
   }

   // The campaign screen's state, once it is set up.
   public static int state() throws Exception
   {
      return Boolean.TRUE.equals(game("initialized")) ? ((Byte) game("state")).intValue() : -1;
   }

   public static void waitState(int state) throws Exception
   {
      waitFor("campaign screen " + state, () -> state() == state);
   }

   // Answers the news screens (interview, deal, trick, the rival's news) until none is shown.
   public static void skipNews() throws Exception
   {
      Thread.sleep(300);
      for (int s = waitSettled(); s >= 15 && s <= 18; s = waitSettled())
      {
         command(s == 18 ? 10 : 4);
      }
   }

   private static int waitSettled() throws Exception
   {
      waitFor("a campaign screen", () -> state() >= 0);
      return state();
   }

   // From the overview past the lobby deal (declined) to the first map.
   public static void toMap() throws Exception
   {
      command(10);
      waitState(1);
      command(9);
      skipNews();
      waitState(2);
   }

   // Through the three maps to the campaign menu.
   public static void toCampaign() throws Exception
   {
      toMap();
      command(10);
      skipNews();
      command(10);
      skipNews();
      command(65);
      skipNews();
      waitState(8);
   }

   // From the campaign menu to the next turn's overview, through the debate where there is one.
   public static void endTurn() throws Exception
   {
      command(65);
      skipNews();
      while (state() == 13)
      {
         command(4);
         waitSettled();
      }
      if (state() == 14)
      {
         command(10);
         skipNews();
      }
      waitState(20);
   }

   // A new campaign set up as the new-campaign screens leave it, entered by Continue in the menu.
   public static void newCampaign(long seed) throws Exception
   {
      toMenu();
      GameLogic.random.setSeed(seed);
      GameLogic.reset();
      GameLogic.left.name = "ALICE";
      GameLogic.right.name = "BOB";
      GameLogic.right.selected = 1;
      GameLogic.active = true;
      GameLogic.rebuildTables();
      GameLogic.saveFirst();
      GameLogic.saveSecond();
      screen().showMenu();
      command(4);
      waitState(0);
   }

   private static class Recorder extends Graphics
   {
      final List<String> strings = new ArrayList<String>();
      final List<Integer> bars = new ArrayList<Integer>();
      private int color;

      public void drawString(String s, int x, int y, int anchor)
      {
         strings.add(s);
      }

      public void drawImage(Image image, int x, int y, int anchor)
      {
      }

      public void setColor(int color)
      {
         this.color = color;
      }

      public void setFont(Font font)
      {
      }

      // The maps' lead bars are 2 by 10.
      public void fillRect(int x, int y, int w, int h)
      {
         if (w == 2 && h == 10)
         {
            bars.add(color);
         }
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
