package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import game.GameScreen2;

/**
 * The canvas the game draws on. It hands painting, keys and show/hide to the GameScreen2.
 */
public class GameCanvas extends Canvas
{
   public final GameScreen2 screen;

   public GameCanvas(GameScreen2 screen)
   {
      this.screen = screen;
   }

   // Keeps the canvas out of full-screen mode, so the soft keys stay with the game's commands.
   public final void init()
   {
      setFullScreenMode(false);
   }

   // The host's command list is not safe for two threads, and key releases change it from its own.
   public synchronized void addCommand(Command command)
   {
      super.addCommand(command);
   }

   public synchronized void removeCommand(Command command)
   {
      super.removeCommand(command);
   }

   protected void paint(Graphics g)
   {
      screen.paint(g);
   }

   protected void keyPressed(int keyCode)
   {
      screen.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode)
   {
      screen.keyReleased(keyCode);
   }

   protected void showNotify()
   {
      screen.onResume();
   }

   protected void hideNotify()
   {
      screen.onHide();
   }
}
