/*
 * Rebuilds indexed-colour PNG images from a compact stream that stores one shared palette and, per
 * image, only its header fields, transparency and compressed data. For each image it sizes a byte
 * buffer, writes the signature and the header, palette, optional transparency, data and end chunks
 * with their CRCs, then decodes the result with Image.createImage. writeInt and writeChunk append
 * at the shared buffer and offset fields, so one image is built at a time. The CRC table is built
 * on first use and kept until clearBuffers.
 */
package imaging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
   /**
    * Standard CRC-32 lookup table, built by readImages when null.
    */
   private int[] crcTable;
   /**
    * PNG bytes of the image being built; offset is the next write position.
    */
   private byte[] buffer;
   private int offset;

   public final void clearBuffers()
   {
      buffer = null;
      crcTable = null;
   }

   /**
    * Table-driven CRC-32: starts from all ones, folds in each byte through crcTable and inverts
    * the result; crcTable must already be built.
    */
   private int crc32(byte[] arr, int off, int len)
   {
      int crc = 0xffffffff;
      while (len-- > 0)
      {
         int val = arr[off++] & 0xff;
         crc = (crcTable[(crc ^ val) & 0xff] ^ (crc >>> 8));
      }
      return ~crc;
   }

   // Writes a PNG chunk: length, type, data and the CRC over type and data.
   private void writeChunk(int type, byte[] dat)
   {
      int crcStart = 0;
      // A null dat gives a zero-length chunk, as the end chunk requires.
      int len = dat == null ? 0 : dat.length;
      writeInt(buffer, offset, len);
      offset += 4;
      crcStart = offset;
      writeInt(buffer, offset, type);
      offset += 4;
      if ((dat != null))
      {
         System.arraycopy(dat, 0, buffer, offset, len);
         offset += len;
      }
      // The CRC covers the 4 type bytes plus the data, starting just after the length field.
      int crc = crc32(buffer, crcStart, len + 4);
      writeInt(buffer, offset, crc);
      offset += 4;
   }

   /**
    * Big-endian: 0x01020304 becomes bytes 01, 02, 03, 04 at offset to offset+3.
    */
   private void writeInt(byte[] buf, int offset, int x)
   {
      buf[offset + 3] = (byte) (x & 255);
      x >>>= 8;
      buf[offset + 2] = (byte) (x & 255);
      x >>>= 8;
      buf[offset + 1] = (byte) (x & 255);
      x >>>= 8;
      buf[offset] = (byte) (x);
   }

   // Rebuilds complete PNG files from the packed stream and decodes them.
   public final Image[] readImages(InputStream is, byte[] header)
   {
      DataInputStream dis = null;
      int idx = 0;
      Image[] result = null;
      try
      {
         if ((crcTable == null))
         {
            crcTable = new int[256];
            for (idx = 0; idx < 256; idx++)
            {
               int c = idx;
               int k = 0;
               for (; k < 8; k++)
               {
                  if ((c & 1) == (1))
                  {
                     c = 0xedb88320 ^ (c >>> 1);
                  }
                  else
                  {
                     c = c >>> 1;
                  }
               }
               crcTable[idx] = c;
            }
         }
         dis = new DataInputStream(is);
         // Stream layout: palette length and bytes, image count, then per image its bit depth,
         // transparency length and bytes, width, height, data length and data.
         short paletteLen = dis.readShort();
         byte[] palette = new byte[paletteLen];
         for (idx = 0; idx < paletteLen; idx++)
         {
            palette[idx] = dis.readByte();
         }
         // A supplied header replaces the stream's palette, but the stream's palette bytes are
         // still consumed so later reads stay aligned.
         if (header != null)
         {
            palette = header;
            paletteLen = (short) palette.length;
         }
         int numImages = (dis.readByte() & 255);
         result = new Image[numImages];
         byte[] pixels = null;
         byte[] transparency = null;
         for (idx = 0; idx < numImages; idx++)
         {
            byte bitDepth = dis.readByte();
            // Masking reads lengths as unsigned, so a byte of -1 means 255 and the shorts reach
            // 65535.
            int transparencyLen = dis.readByte() & 255;
            transparency = new byte[transparencyLen];
            for (int j = 0; j < transparencyLen; j++)
            {
               transparency[j] = dis.readByte();
            }
            int w = (dis.readShort() & 65535);
            int h = (dis.readShort() & 65535);
            int dataLen = (dis.readShort() & 65535);
            // signature (8) plus the complete IHDR chunk (25)
            int bufferSize = 33;
            // Each chunk adds 12 bytes (length, type, CRC) plus its data, and the final 12 is the
            // empty end chunk: a 48-byte palette with no transparency and 200 data bytes gives 33
            // + 60 + 212 + 12 = 317.
            bufferSize += paletteLen + 4 + 8;
            if (transparency.length > 0)
            {
               bufferSize += transparencyLen + 4 + 8;
            }
            bufferSize += dataLen + 4 + 8;
            bufferSize += 12;
            buffer = new byte[bufferSize];
            offset = 0;
            writeInt(buffer, offset, 0x89504e47);
            offset += 4;
            writeInt(buffer, offset, 0x0d0a1a0a);
            offset += 4;
            // Width, height and bit depth, then colour type 3 for palette indices; the remaining
            // three bytes stay zero.
            byte[] chunk = new byte[13];
            writeInt(chunk, 0, w);
            writeInt(chunk, 4, h);
            chunk[8] = bitDepth;
            chunk[9] = 3;
            writeChunk(0x49484452, chunk);
            writeChunk(0x504c5445, palette);
            if (transparency.length > 0)
            {
               writeChunk(0x74524e53, transparency);
            }
            pixels = new byte[dataLen];
            for (int j = 0; j < dataLen; j++)
            {
               pixels[j] = dis.readByte();
            }
            writeChunk(0x49444154, pixels);
            writeChunk(0x49454e44, null);
            // Each image is decoded from its own freshly built buffer.
            result[idx] = Image.createImage(buffer, 0, buffer.length);
         }
      } catch (Exception e)
      {
         // On failure, the index and trace are printed and the array is returned with later
         // entries null, or null itself if the failure came before it was allocated.
         System.out.println(idx);
         e.printStackTrace();
      } finally
      {
         try
         {
            dis.close();
         } catch (IOException ignored)
         {
         }
         // The buffer is dropped after every call, while crcTable is kept for the next call.
         buffer = null;
      }
      return (result);
   }
}
