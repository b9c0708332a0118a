/*
 * Reads the game's resources by short names and keeps the text lists for the other classes to ask
 * for. load() reads every text list through readLines, which splits readText's UTF-8 string on
 * '\n'. The number tables are runs of fixed-width digit fields that loadBytes parses, and
 * loadScores and loadFrames build on it. Images go through the single shared imageLoader. Each
 * saved record lives in its own RecordStore named "record" plus its id, always as record 1. Run
 * load() before any getter, because until then the arrays are null.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import imaging.ImageLoader;

/**
 * Loads the game's resources: the texts (one entry a line), the number tables, the images (packed
 * streams that ImageLoader rebuilds into PNGs) and the saved records.
 */
public class Letters
{
   /**
    * Used only by open, whose resource lookup goes through this MIDlet's class.
    */
   private final MIDlet midlet;
   private final ImageLoader imageLoader = new ImageLoader();
   /**
    * Null until load() has run; after that it holds one single-character string for each character
    * of the alphabet line.
    */
   public String[] letters;
   private String[] texts;
   private String[] labels;
   private String[] slotNames;
   private String[] itemTexts;
   private String[] groupTexts;
   private String[] optionTexts;
   private String[] questionTexts;
   private String[] optionNames;
   private String[] rewardTexts;
   private String[] eventTexts;
   private Image[] faces;

   public Letters(MIDlet midlet)
   {
      this.midlet = midlet;
   }

   public final void load()
   {
      texts = readLines("t");
      labels = readLines("l");
      slotNames = readLines("st");
      itemTexts = readLines("i");
      groupTexts = readLines("g");
      optionTexts = readLines("o");
      questionTexts = readLines("q");
      optionNames = readLines("a");
      rewardTexts = readLines("d");
      eventTexts = readLines("k");
      // Only the first line is used; an empty resource gives no lines, so the [0] lookup throws.
      String alphabet = readLines("ab")[0];
      letters = new String[alphabet.length()];
      for (int i = 0; i < letters.length; i++)
      {
         // Produces one string per character: "ABC" gives {"A", "B", "C"}.
         letters[i] = alphabet.substring(i, i + 1);
      }
   }

   public final String getText(int id)
   {
      // The ids count the lines of "t" from zero; an id outside that range throws.
      return texts[id];
   }

   public final String getLabel(int index)
   {
      return labels[index];
   }

   public final String[] getSlotNames()
   {
      // Returns the field itself, so a caller's changes show in later calls.
      return slotNames;
   }

   public final String[] getItemTexts()
   {
      return itemTexts;
   }

   public final String[] getGroupTexts()
   {
      return groupTexts;
   }

   public final String[] getOptionTexts()
   {
      return optionTexts;
   }

   public final String[] getQuestionTexts()
   {
      return questionTexts;
   }

   public final String[] getOptionNames()
   {
      return optionNames;
   }

   public final String[] getRewardTexts()
   {
      return rewardTexts;
   }

   public final String[] getEventTexts()
   {
      return eventTexts;
   }

   public final int[] loadScores()
   {
      byte[] votes = loadBytes("ev", 2);
      int[] scores = new int[votes.length];
      for (int i = 0; i < votes.length; i++)
      {
         // The signed byte widens with its sign kept, so a stored -3 reads as -3.
         scores[i] = votes[i];
      }
      return scores;
   }

   public final byte[] loadWeightTable()
   {
      // Each entry takes three characters.
      return loadBytes("w", 3);
   }

   // Reads a table of numbers that each take width characters; line breaks are skipped.
   public final byte[] loadBytes(String name, int width)
   {
      String text = readText(name);
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if (c != '\n' && c != '\r')
         {
            buffer.append(c);
         }
      }
      String digits = buffer.toString();
      // The count rounds down, so a trailing partial field is dropped.
      byte[] values = new byte[digits.length() / width];
      for (int i = 0; i < values.length; i++)
      {
         // Trimming lets spaces pad each field, and the int is cut to a byte: width 3 over "  5
         // 12-1 " gives 5, 12, -1.
         values[i] = (byte) Integer.parseInt(digits.substring(i * width, i * width + width).trim());
      }
      return values;
   }

   // The three maps' cells: state << 16 | x << 8 | y of the state's marker, 0xFFFFFF when empty.
   public final int[][] loadFrames()
   {
      String[] names = { "mcl", "mcm", "mcr" };
      int[][] frames = new int[names.length][];
      for (int m = 0; m < names.length; m++)
      {
         byte[] cells = loadBytes(names[m], 4);
         // Three bytes make one cell, and any leftover bytes are ignored.
         frames[m] = new int[cells.length / 3];
         for (int i = 0; i < frames[m].length; i++)
         {
            // A negative state byte marks the cell as empty.
            if (cells[i * 3] < 0)
            {
               frames[m][i] = 0xFFFFFF;
            }
            else
            {
               // For example, bytes 2, 10, 20 give 2 << 16 | 10 << 8 | 20 = 0x020A14.
               frames[m][i] = cells[i * 3] << 16 | cells[i * 3 + 1] << 8 | cells[i * 3 + 2];
            }
         }
      }
      return frames;
   }

   public final Image[] loadIcons()
   {
      return loadImages("ic");
   }

   public final Image[] loadBackgrounds()
   {
      return loadImages("bg");
   }

   // The six faces, then the frame they are drawn in.
   public final Image[] getFaceImages()
   {
      // Reads the faces on the first call only; later calls return the same array.
      if (faces == null)
      {
         faces = loadImages("fc");
      }
      return faces;
   }

   public final Image loadImage(String name)
   {
      // Only the first image in the stream is used.
      return loadImages(name)[0];
   }

   public final Image loadSplash()
   {
      return loadImage("spl");
   }

   public final void finishLoading()
   {
      imageLoader.clearBuffers();
   }

   private Image[] loadImages(String name)
   {
      return imageLoader.readImages(open(name), null);
   }

   public final void saveRecord(byte[] data, int id)
   {
      try
      {
         // Passing true creates the store if it is missing. The first save adds the record, and
         // later saves overwrite record 1.
         RecordStore store = RecordStore.openRecordStore("record" + id, true);
         if (store.getNumRecords() == 0)
         {
            store.addRecord(data, 0, data.length);
         }
         else
         {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e)
      {
         // Keeps only the message text of the failure.
         throw new IllegalStateException(e.toString());
      }
   }

   // A record not yet written reads as a single zero: no saved campaign.
   public final DataInputStream openRecord(int id) throws Exception
   {
      // The default is one zero byte, so a first readByte returns 0.
      byte[] data = new byte[1];
      // Passing true makes reading create an empty store as a side effect.
      RecordStore store = RecordStore.openRecordStore("record" + id, true);
      if (store.getNumRecords() > 0)
      {
         data = store.getRecord(1);
      }
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   private InputStream open(String name)
   {
      // The leading "/" resolves the name from the root of the resources, not from the class's
      // package.
      return midlet.getClass().getResourceAsStream("/" + name);
   }

   private String readText(String name)
   {
      StringBuffer text = new StringBuffer();
      try
      {
         // A missing resource gives a null stream, so the reader's constructor throws. That
         // failure, or any read failure, becomes an IllegalStateException naming the resource.
         InputStreamReader reader = new InputStreamReader(open(name), "UTF-8");
         for (int c = reader.read(); c >= 0; c = reader.read())
         {
            text.append((char) c);
         }
         reader.close();
      } catch (Exception e)
      {
         throw new IllegalStateException(name + ": " + e.toString());
      }
      return text.toString();
   }

   // One entry a line.
   private String[] readLines(String name)
   {
      String text = readText(name);
      Vector lines = new Vector();
      int start = 0;
      // The text is split on '\n' only, so a '\r' stays at the end of its line. "a\n\nb\n" gives
      // {"a", "", "b"}, because a final newline adds no empty entry.
      for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start))
      {
         lines.addElement(text.substring(start, end));
         start = end + 1;
      }
      if (start < text.length())
      {
         lines.addElement(text.substring(start));
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
