/*
 * Checks two pieces the game starts from: that GameLogic.init restores a campaign written by
 * saveFirst and saveSecond, and that ImageLoader turns a hand-built packed stream into images of
 * the stored sizes. Each test first brings the emulator to the menu, and the first one reads its
 * Letters from the screen shown there.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import imaging.ImageLoader;

public class LettersTest
{
   // GameLogic.init finds no campaign on a first run, and finds a saved one again.
   @Test
   public void initFindsTheSavedCampaign() throws Exception
   {
      Emulator.toMenu();
      Letters letters = Emulator.screen().letters;
      // The first init expects no campaign: inactive, with the starting funds.
      GameLogic.init(letters);
      assertFalse(GameLogic.active);
      assertEquals(PlayerStats.startingFunds, GameLogic.left.funds);

      // The name is seven characters with its trailing spaces, and must come back exactly so.
      GameLogic.left.name = "SAVED  ";
      GameLogic.active = true;
      GameLogic.rebuildTables();
      GameLogic.left.funds = 1234;
      GameLogic.turn = 7;
      // Both save calls are made, and the single init below must restore name, funds, turn and
      // shares together.
      GameLogic.saveFirst();
      GameLogic.saveSecond();
      // A copy taken after saving, to compare against what init brings back.
      byte[] shares = GameLogic.left.shares.clone();

      GameLogic.init(letters);
      assertTrue(GameLogic.active);
      assertEquals("SAVED  ", GameLogic.left.name);
      assertEquals(1234, GameLogic.left.funds);
      assertEquals(7, GameLogic.turn);
      assertArrayEquals(shares, GameLogic.left.shares);
   }

   // ImageLoader rebuilds each image of a packed stream into a PNG of the stored size.
   @Test
   public void rebuildsPackedImages() throws Exception
   {
      Emulator.toMenu();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A six-byte table comes first, then the number of images that follow, 2.
      out.writeShort(6);
      out.write(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
      out.writeByte(2);
      int[][] sizes = { { 3, 2 }, { 5, 4 } };
      for (int[] size : sizes)
      {
         // Each row holds width + 1 bytes, a leading zero as PNG rows begin with a filter byte,
         // then one index per pixel; rows[1] = 1 gives the first pixel of row 0 entry 1 and every
         // other pixel entry 0. For 3x2 that is 4 * 2 = 8 bytes.
         byte[] rows = new byte[(size[0] + 1) * size[1]];
         rows[1] = 1;
         Deflater deflater = new Deflater();
         deflater.setInput(rows);
         deflater.finish();
         byte[] data = new byte[256];
         // The raw rows are at most 6 * 4 = 24 bytes, so the deflated data fits the 256-byte
         // buffer and length covers all of it.
         int length = deflater.deflate(data);
         out.writeByte(8);
         out.writeByte(1);
         out.writeByte(128);
         out.writeShort(size[0]);
         out.writeShort(size[1]);
         out.writeShort(length);
         out.write(data, 0, length);
      }
      Image[] images = new ImageLoader().readImages(new ByteArrayInputStream(bytes.toByteArray()), null);
      assertEquals(2, images.length);
      for (int i = 0; i < sizes.length; i++)
      {
         assertEquals(sizes[i][0], images[i].getWidth());
         assertEquals(sizes[i][1], images[i].getHeight());
      }
      int[] pixels = new int[2];
      // Reads the first two pixels of row 0: pixel 0 took entry 1 and comes back opaque as
      // 0xFF0000FF, pixel 1 took entry 0 and comes back as 0x80FF0000.
      images[0].getRGB(pixels, 0, 2, 0, 0, 2, 1);
      assertEquals(0xFF0000FF, pixels[0]);
      assertEquals(0x80FF0000, pixels[1]);
   }
}
