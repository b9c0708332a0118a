package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the campaign's jobs rest on.
 */
public class GameLogicTest
{
   @BeforeClass
   public static void load() throws Exception
   {
      Emulator.toMenu();
   }

   // The interview answer that wins a point wins it, and the losing one loses it, whatever the
   // shuffle.
   @Test
   public void answerIsJudgedWhateverTheShuffle()
   {
      String[] questions = GameLogic.loader.getQuestionTexts();
      for (int round = 0; round < 60; round++)
      {
         for (int answer = 1; answer <= 3; answer++)
         {
            int question = GameLogic.cursor;
            List<String> shown = Arrays.asList(GameLogic.rotateOptions()).subList(1, 4);
            GameLogic.left.shares[0] = 50;
            GameLogic.chooseSide(shown.indexOf(questions[question * 4 + answer]));
            assertEquals(new int[] { 51, 50, 49 }[answer - 1], GameLogic.left.shares[0]);
         }
      }
   }

   // A state's share is the average of what the five issues keep of it: all kept, it is 100.
   // A new campaign's shares stay within 0-100 and add up to 100; the home state gets more.
   @Test
   public void newCampaignShares() throws Exception
   {
      Method compute = GameLogic.class.getDeclaredMethod("computeTable", byte[].class, byte.class,
            byte[].class, byte[].class);
      compute.setAccessible(true);
      byte[] output = new byte[51];
      byte[] kept = new byte[51 * 12];
      Arrays.fill(kept, (byte) 100);
      compute.invoke(null, new byte[] { 0, 1, 2, 3, 4 }, (byte) 7, output, kept);
      for (int i = 0; i < 51; i++)
      {
         assertEquals(100, output[i]);
      }

      int[] home = new int[2];
      for (int favorite = 0; favorite < 2; favorite++)
      {
         GameLogic.random.setSeed(3);
         GameLogic.left.picks = new byte[] { 0, 1, 2, 3, 4 };
         GameLogic.left.favorite = (byte) favorite;
         GameLogic.rebuildTables();
         for (int i = 0; i < 51; i++)
         {
            assertTrue(GameLogic.left.shares[i] >= 0 && GameLogic.left.shares[i] <= 100);
            assertEquals(100, GameLogic.left.shares[i] + GameLogic.right.shares[i]);
         }
         home[favorite] = GameLogic.left.shares[1];
      }
      assertTrue(home[1] >= home[0] + 4);
   }
}
