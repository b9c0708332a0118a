package util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers for the screens: wrapping to a width, padding a row and writing numbers.
 */
public class TextFormat
{
   // Breaks text into lines no wider than width, at spaces and at every '\n' (an empty line stays).
   public static final String[] wrap(String text, Font font, int width)
   {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int start = 0;
      while (start <= text.length())
      {
         int end = text.indexOf('\n', start);
         if (end < 0)
         {
            end = text.length();
         }
         int wordStart = start;
         while (wordStart < end)
         {
            int wordEnd = text.indexOf(' ', wordStart);
            if (wordEnd < 0 || wordEnd > end)
            {
               wordEnd = end;
            }
            String word = text.substring(wordStart, wordEnd);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width)
            {
               lines.addElement(line.toString());
               line.setLength(0);
            }
            if (line.length() > 0)
            {
               line.append(' ');
            }
            line.append(word);
            wordStart = wordEnd + 1;
         }
         lines.addElement(line.toString());
         line.setLength(0);
         start = end + 1;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // Puts fill characters between left and right until the row is width pixels wide.
   public static final String pad(String left, String right, int width, Font font, char fill)
   {
      StringBuffer row = new StringBuffer(left);
      int used = font.stringWidth(left) + font.stringWidth(right);
      while (used + font.charWidth(fill) <= width)
      {
         row.append(fill);
         used += font.charWidth(fill);
      }
      return row.append(right).toString();
   }

   // Writes the number with a separator between groups of three digits: 250000 gives "250,000".
   public static final String formatNumber(int value, char separator)
   {
      String digits = String.valueOf(Math.abs(value));
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < digits.length(); i++)
      {
         if (i > 0 && (digits.length() - i) % 3 == 0)
         {
            result.append(separator);
         }
         result.append(digits.charAt(i));
      }
      if (value < 0)
      {
         result.insert(0, '-');
      }
      return result.toString();
   }
}
