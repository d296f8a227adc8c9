package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FontData {
   public static int bitDepth;
   private static int[] glyphCodes;
   private static byte[][] glyphBitmaps;

   // Looks up the bitmap for a character code; unknown codes fall back to the first glyph
   public static byte[] getGlyph(int code) {
      // Requires glyphCodes sorted ascending and non-empty; load must have run first.
      int low = 0;
      int high = glyphCodes.length - 1;
      int index = 0;
      if (code == glyphCodes[0]) {
         index = 0;
      } else if (code != glyphCodes[high]) {
         boolean found = false;
         // Binary search narrows the range, a linear scan finishes it
         while (high - low > 10) {
            int mid = (high + low) / 2;
            if (code == glyphCodes[mid]) {
               index = mid;
               found = true;
               break;
            }

            if (code < glyphCodes[mid]) {
               high = mid;
            } else if (code > glyphCodes[mid]) {
               low = mid;
            }
         }

         if (!found) {
            // Scans low up to but not including high; a code matching none leaves index at 0.
            for (int i = low; i < high; ++i) {
               if (code == glyphCodes[i]) {
                  index = i;
                  break;
               }
            }
         }
      } else {
         index = high;
      }

      return glyphBitmaps[index];
   }

   public static void load(String path) throws IOException {
      InputStream in = (new Object()).getClass().getResourceAsStream(path);
      DataInputStream data = new DataInputStream(in);
      // The first value read from the stream gives the size of the buffer that holds the rest of
      // the file.
      byte[] buffer = new byte[GameScreen.readInt32Stream(data)];
      data.readFully(buffer);
      // The shared read cursor is reset so the readInt32 and readUnsignedByte calls walk this
      // buffer from its start.
      GameScreen.bufferPos = 0;
      bitDepth = GameScreen.readInt32(buffer);
      // The stored size is ignored; glyphs are always 16 pixels
      bitDepth = 16;
      int count = GameScreen.readInt32(buffer);
      glyphCodes = new int[count];
      // Bytes per row, rounded up: 16 gives 2, while 12 would give 2 as well.
      int rowBytes = bitDepth / 8 + (bitDepth % 8 == 0 ? 0 : 1);
      glyphBitmaps = new byte[count][];

      for(int glyph = 0; glyph < count; ++glyph) {
         glyphCodes[glyph] = GameScreen.readUnsignedShort(buffer);
         // rowBytes*rowBytes*8 bytes per glyph; for 16 pixels that is 2*2*8 = 32 bytes, which is
         // 16 rows of 2 bytes.
         glyphBitmaps[glyph] = new byte[rowBytes * rowBytes << 3];

         for(int i = 0; i < rowBytes * rowBytes << 3; ++i) {
            glyphBitmaps[glyph][i] = (byte)GameScreen.readUnsignedByte(buffer);
         }
      }

      data.close();
      in.close();
   }
}
