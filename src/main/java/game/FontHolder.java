/*
 * Provides one small, plain system font that other code can share for drawing text.
 */
package game;

import javax.microedition.lcdui.Font;

public class FontHolder
{
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
