/*
 * Draws strings in the FontData bitmap font, one glyph at a time, straight into a Graphics with
 * drawRGB. Text is measured and wrapped into lines, and '$' markers switch each glyph's per-row
 * gradient between the default colors and a highlight pair; balanceMarkers keeps those markers
 * paired on each line. Colors, the outline flag and the pixel buffer are all static, so a color
 * set or a marker left open carries over into later calls. FontData.load must have run before any
 * drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   /**
    * Set while a '$' has switched to the highlight colors; handleMarker toggles it and no draw
    * call clears it.
    */
   private static boolean markerActive;
   /**
    * Each set pixel's gradient RGB is OR'd into this value; -16777216 is 0xFF000000, an opaque
    * alpha byte.
    */
   private static int baseColor = -16777216;
   private static boolean outline;
   /**
    * One glyph's ARGB pixels, reused while its length still equals (size/8*8)*size, which is 256
    * ints for 16-pixel glyphs.
    */
   private static int[] pixels;
   private static int[] outlinePixels;
   /**
    * Outline copies are offset by up to this many pixels, and onScreen keeps the same margin from
    * every edge.
    */
   private static int outlineWidth = 1;
   /**
    * Default gradient ends, restored by resetColors: 0xD6EBFF at the top row, 0x4488CC toward the
    * bottom.
    */
   private static int colorTop = 14085119;
   private static int colorBottom = 4491468;
   private static int lineGap = 0;

   // MicroEmulator's drawRGB throws where a phone clips, so a glyph that would cross the screen
   // edge, outline included, is skipped.
   private static boolean onScreen(int size, int x, int y) {
      // With size 16 and width 1, x must be 1..223 and y 1..303; a glyph at x 224 gives 224+16+1 =
      // 241 and is dropped.
      return x >= outlineWidth && y >= outlineWidth && x + size + outlineWidth <= 240 && y + size + outlineWidth <= 320;
   }

   /**
    * Turns a 1-bit bitmap of size rows, size/8 bytes each, into ARGB pixels and draws them; a
    * 16-pixel glyph is 32 bytes.
    */
   private static void drawGlyph(Graphics g, int size, byte[] bitmap, int x, int y) {
      if (bitmap != null && onScreen(size, x, y)) {
         int rowBytes = size / 8;
         if (pixels == null || pixels.length != (rowBytes << 3) * size) {
            pixels = new int[(rowBytes << 3) * size];
         }

         // A new outline buffer is made for each glyph, and its set pixels are opaque black, so
         // the outline is a black silhouette of the glyph.
         if (outline) {
            outlinePixels = new int[(rowBytes << 3) * size];
         }

         int index = 0;
         for(int row = 0; row < size; ++row) {
            // Row 0 takes colorTop, and each later row moves further toward colorBottom.
            int color = blendColor(size, row % size);

            for(int col = 0; col < rowBytes; ++col) {
               for(int bit = 0; bit < 8; ++bit) {
                  // 128 >> bit tests bits from most to least significant, so bit 0 is the leftmost
                  // pixel of the byte.
                  if ((bitmap[row * rowBytes + col] & 128 >> bit) != 0) {
                     pixels[index] = baseColor | color;
                     if (outline) {
                        outlinePixels[index] = -16777216;
                     }
                  } else {
                     // Clear pixels still have to be written because the buffer is reused; alpha 0
                     // makes them transparent since drawRGB gets processAlpha true.
                     pixels[index] = 0;
                     if (outline) {
                        outlinePixels[index] = 0;
                     }
                  }

                  ++index;
               }
            }
         }

         // The silhouette is drawn at every offset within outlineWidth around (x, y), which is
         // eight copies for width 1, and the glyph then goes on top.
         if (outline && outlineWidth > 0) {
            for(int ox = x - outlineWidth; ox <= x + outlineWidth; ++ox) {
               for(int oy = y - outlineWidth; oy <= y + outlineWidth; ++oy) {
                  if (ox != x || oy != y) {
                     g.drawRGB(outlinePixels, 0, rowBytes << 3, ox, oy, size, size, true);
                  }
               }
            }
         }

         g.drawRGB(pixels, 0, rowBytes << 3, x, y, size, size, true);
      }
   }

   // Same as drawGlyph, but reads each row right to left, mirroring the glyph
   private static void drawGlyphReversed(Graphics g, int size, byte[] bitmap, int x, int y) {
      if (bitmap != null && onScreen(size, x, y)) {
         int rowBytes = size / 8;
         if (pixels == null || pixels.length != (rowBytes << 3) * size) {
            pixels = new int[(rowBytes << 3) * size];
         }

         if (outline) {
            outlinePixels = new int[(rowBytes << 3) * size];
         }

         int index = 0;
         for(int row = 0; row < size; ++row) {
            int color = blendColor(size, row % size);

            // Walking the bytes and bits backwards stores the rightmost pixel first.
            for(int col = rowBytes - 1; col >= 0; --col) {
               for(int bit = 7; bit >= 0; --bit) {
                  if ((bitmap[row * rowBytes + col] & 128 >> bit) != 0) {
                     pixels[index] = baseColor | color;
                     if (outline) {
                        outlinePixels[index] = -16777216;
                     }
                  } else {
                     pixels[index] = 0;
                     if (outline) {
                        outlinePixels[index] = 0;
                     }
                  }

                  ++index;
               }
            }
         }

         if (outline && outlineWidth > 0) {
            for(int ox = x - outlineWidth; ox <= x + outlineWidth; ++ox) {
               for(int oy = y - outlineWidth; oy <= y + outlineWidth; ++oy) {
                  if (ox != x || oy != y) {
                     g.drawRGB(outlinePixels, 0, rowBytes << 3, ox, oy, size, size, true);
                  }
               }
            }
         }

         g.drawRGB(pixels, 0, rowBytes << 3, x, y, size, size, true);
      }
   }

   public static void drawTextAligned(Graphics g, int size, String text, int x, int y, int anchor) {
      if (text != null && !text.equals("")) {
         // Vertical anchor: VCENTER lifts the text by half a glyph and BOTTOM by a whole one,
         // which assumes 16-pixel glyphs.
         if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= 8;
         } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= 16;
         }

         // Widths are measured at 12, so with HCENTER the text "AB" (6 + 6) moves x left by 6; '$'
         // markers count as 0 and do not shift the alignment.
         int width = textWidth(text, 12);
         if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= width / 2;
         } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= width;
         }

         char[] chars = text.toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            if (chars[i] == '$') {
               handleMarker(chars[i]);
            } else {
               // A char is below 65536, so this takes the mirrored path only for character code 1.
               if ((0 + chars[i]) % 1000000 != 1) {
                  drawGlyph(g, FontData.bitDepth, FontData.getGlyph(chars[i]), x, y);
               } else {
                  drawGlyphReversed(g, FontData.bitDepth, FontData.getGlyph(chars[i]), x, y);
               }

               x += charWidth(chars[i], 12);
            }
         }

      }
   }

   // '$' toggles between the highlight colors and the default gradient
   private static void handleMarker(char marker) {
      switch(marker) {
         case '$':
            if (markerActive) {
               resetColors();
            } else {
               // The highlight runs from white (0xFFFFFF) at the top to red (0xFF0000) at the
               // bottom.
               setColors(16777215, 16711680);
            }

            markerActive = !markerActive;
            break;
         default:
      }
   }

   public static void drawWrappedText(Graphics g, int size, String text, int x, int y, int width, int height) {
      if (text != null && !text.equals("")) {
         String[] lines = wrapText(text, 12, 100);

         for(int line = 0; line < lines.length; ++line) {
            textWidth(lines[line], 12);
            int penX = 66;
            char[] chars = lines[line].toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               if (chars[i] == '$') {
                  handleMarker(chars[i]);
               } else {
                  int penY = 100 + (line << 4);
                  if ((0 + chars[i]) % 1000000 != 1) {
                     drawGlyph(g, FontData.bitDepth, FontData.getGlyph(chars[i]), penX, penY);
                  } else {
                     drawGlyphReversed(g, FontData.bitDepth, FontData.getGlyph(chars[i]), penX, penY);
                  }

                  penX += charWidth(chars[i], 12);
               }
            }
         }

      }
   }

   // Draws only the first visibleChars characters of each line
   public static void drawTextClipped(Graphics g, int size, String text, int x, int y, int width, int height, int visibleChars) {
      String[] lines = wrapText(text, 12, -1);

      for(int line = 0; line < lines.length; ++line) {
         textWidth(lines[line], 12);
         int penX = 35;
         char[] chars = lines[line].toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            if (chars[i] == '$') {
               handleMarker(chars[i]);
            } else {
               int penY = y + (line << 4);
               if (i < visibleChars) {
                  if ((0 + chars[i]) % 1000000 != 1) {
                     drawGlyph(g, FontData.bitDepth, FontData.getGlyph(chars[i]), penX, penY);
                  } else {
                     drawGlyphReversed(g, FontData.bitDepth, FontData.getGlyph(chars[i]), penX, penY);
                  }
               }

               penX += charWidth(chars[i], 12);
            }
         }
      }

   }

   // ASCII characters take half the width, markers take none
   private static int charWidth(char c, int size) {
      int width = 0;
      if (c == '$') {
         width = 0;
      } else {
         width = size;
         if (c < 128) {
            width = size / 2;
         }
      }

      return width;
   }

   private static int textWidth(String text, int size) {
      int width = 0;
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         width += charWidth(chars[i], size);
      }

      return width;
   }

   /**
    * Sums the widths of the first maxChars characters, always at 12; "Hi!" with maxChars 2 gives
    * 12.
    */
   public static int measureWidth(String text, int size, int maxChars) {
      int width = 0;
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length && i < maxChars; ++i) {
         width += charWidth(chars[i], 12);
      }

      return width;
   }

   // Splits at newlines and, when maxWidth is not -1, before the first non-punctuation character past maxWidth
   public static String[] wrapText(String text, int size, int maxWidth) {
      String[] lines = new String[0];
      char[] chars = text.toCharArray();
      String current = "";
      Vector result = new Vector();

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '\n') {
            // A newline always ends the line, even an empty one, so "a\n\nb" gives "a", "", "b"; a
            // trailing newline adds no empty last line.
            result.addElement(current);
            current = "";
         } else if (maxWidth != -1 && textWidth(current, size) > maxWidth) {
            boolean punctuation = false;
            switch(chars[i]) {
               case '!':
               case ',':
               case '.':
               case '?':
               case 183:
               case 8220:
               case 8221:
               case 8230:
               case 12289:
               case 12290:
               case 12298:
               case 12299:
               case 65281:
               case 65288:
               case 65289:
               case 65292:
               case 65306:
               case 65307:
               case 65311:
                  punctuation = true;
               default:
                  if (!punctuation) {
                     result.addElement(current);
                     current = "";
                  }
            }
         }

         if (chars[i] != '\n') {
            current = new StringBuffer().append(current).append(chars[i]).toString();
         }
      }

      if (!current.equals("")) {
         result.addElement(current);
      }

      // With no lines the array stays empty.
      if (result.size() > 0) {
         lines = new String[result.size()];

         for(int i = 0; i < result.size(); ++i) {
            lines[i] = (String)result.elementAt(i);
         }
      }

      balanceMarkers(lines);
      return lines;
   }

   // Closes a highlight left open at the end of a line and reopens it on the next line
   private static void balanceMarkers(String[] lines) {
      boolean open = false;

      for(int line = 0; line < lines.length; ++line) {
         char[] chars = lines[line].toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            switch(chars[i]) {
               case '$':
                  open = !open;
                  break;
               default:
            }
         }

         // On the last line the highlight is only closed.
         if (open) {
            // For example, "$ab" and "cd$" become "$ab$" and "$cd$".
            lines[line] = new StringBuffer().append(lines[line]).append("$").toString();
            if (line + 1 < lines.length) {
               lines[line + 1] = new String(new StringBuffer().append("$").append(lines[line + 1]).toString());
            }
            // open is cleared because the next line now starts with its own '$', which its count
            // turns back on.
            open = !open;
         }
      }

   }

   // Vertical gradient from colorTop to colorBottom
   private static int blendColor(int size, int row) {
      int topRed = colorTop >> 16 & 255;
      int bottomRed = colorBottom >> 16 & 255;
      int topGreen = colorTop >> 8 & 255;
      int bottomGreen = colorBottom >> 8 & 255;
      int topBlue = colorTop & 255;
      int bottomBlue = colorBottom & 255;
      // Red with the default colors over 16 rows: 214 down to 68, a difference of 146. Row 8 gives
      // 214 - 146*8/16 = 141, and row 15 gives 214 - 136 = 78, so the bottom color itself is never
      // reached.
      int red = lerpChannel(size, topRed, bottomRed, row);
      int green = lerpChannel(size, topGreen, bottomGreen, row);
      int blue = lerpChannel(size, topBlue, bottomBlue, row);
      return red << 16 | green << 8 | blue;
   }

   private static int lerpChannel(int size, int from, int to, int row) {
      if (from == to) {
         return from;
      } else {
         int diff = from > to ? from - to : to - from;
         // Integer division rounds the step down, so with row below size the result stops short of
         // to.
         int step = diff * row / size;
         if (from > to) {
            return from - step;
         } else {
            return from + step;
         }
      }
   }

   /**
    * Only the gradient is restored; baseColor and the outline setting keep their current values.
    */
   public static void resetColors() {
      colorTop = 14085119;
      colorBottom = 4491468;
   }

   public static void setColors(int top, int bottom) {
      colorTop = top;
      colorBottom = bottom;
   }

   public static void setOutline(boolean enabled) {
      outline = enabled;
   }

   /**
    * Gives the alpha byte and any bits OR'd into every set pixel; resetBaseColor puts back opaque
    * 0xFF000000.
    */
   public static void setBaseColor(int color) {
      baseColor = color;
   }

   public static void resetBaseColor() {
      baseColor = -16777216;
   }
}
