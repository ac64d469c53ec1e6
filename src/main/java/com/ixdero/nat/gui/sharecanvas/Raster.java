/*
 * Turns compressed picture data into 32-bit ARGB pixels and widens reduced-depth color channels to
 * full bytes. decode reads a short header for the chosen format, inflates the rest into the
 * caller's inflate_buffer with StreamUtil.decompressInto and fills destination with width * height
 * pixels. A channel mask keeps that channel's high bits: getDepth turns a mask into a bit count,
 * and unmaskInt spreads a value of that depth over eight bits. Both unpackPalette and the
 * masked-RGB path of decode rely on these two. The caller owns all buffers and the Inflater and
 * must size the buffers.
 */
package com.ixdero.nat.gui.sharecanvas;

import com.ixdero.nat.io.StreamUtil;

import java.util.zip.Inflater;

/**
 * Raster decoding and color conversions.
 */
public abstract class Raster {

  /**
   * Counts the contiguous set bits of the mask, starting at the highest bit.
   */
  public static int getDepth(int mask) {
    // Only bits 7 down to 0 are tested, so 0xF8 gives 5 and 0xFF gives 8, while a mask with bit 7
    // clear, such as 0x7F, gives 0.
    int d = 0;
    for (int i = 7; i >= 0; i--) {
      if ((mask & (1 << i)) == 0) {
        break;
      }
      d++;
    }
    return d;
  }

  
  /**
   * As unmaskInt, for a byte taken as unsigned.
   */
  public static byte unmaskByte(byte b, int depth) {
    return unmaskInt(b & 0xff, depth);
  }

  /**
   * Repeats the top bits of the color into the lower bits.
   *
   * @param color
   *          the masked color value.
   * @param depth
   *          number of significant bits in the color.
   */
  public static byte unmaskInt(int color, int depth) {
    if (depth != 0) {
      // Each pass ORs in a copy shifted down by another depth bits, filling the bits below the
      // significant ones. With color 0xA0 and depth 3 the loop runs for i = 1 and 2: 0xA0 | 0x14 =
      // 0xB4, then 0xB4 | 0x02 = 0xB6, which is the pattern 101 repeated. A depth of 0 leaves the
      // value unchanged.
      for (int i = 1; i <= 7 / depth; i++) {
        color = color | (color >> (depth * i));
      }
    }
    return (byte) (color & 0xff);
  }
  
  /**
   * @return the number of bytes per packed palette entry
   */
  public static int unpackPalette(byte[] data, byte[] target, int position, int color_count,
     int rmask, int gmask, int bmask) {
    
      // Palette entries are read from data starting at position and written three bytes each into
      // target from index 0. A total depth over 16 means one byte per channel; otherwise each
      // entry is a big-endian 16-bit word.
      int rmask_depth = getDepth(rmask);
      int gmask_depth = getDepth(gmask);
      int bmask_depth = getDepth(bmask);
      int rbg_depth = rmask_depth + gmask_depth + bmask_depth;
  
      int packed_length = rbg_depth > 16 ? 3 : 2;
      // The bounds are checked against the whole data array rather than a caller-given length, so
      // decode checks its own source_length after this returns.
      if (color_count < 0 || position < 0
          || position + color_count * packed_length > data.length
          || color_count * 3 > target.length) {
        throw new IllegalArgumentException("bad palette: " + color_count + " colors at " + position);
      }

      int length;
      if (rbg_depth == 24) {
        length = 3;
        System.arraycopy(data, position, target, 0, color_count * length);
      } else {
        if (rbg_depth > 16) {
          length = 3;
          for (int i = 0; i < color_count; i++) {
            int j = i * 3;
            int k = j + position;
            target[j + 0] = unmaskByte(data[k + 0], rmask_depth);
            target[j + 1] = unmaskByte(data[k + 1], gmask_depth);
            target[j + 2] = unmaskByte(data[k + 2], bmask_depth);
          }  
        } else {
          length = 2;    
          // These shifts line each packed field up with its mask bits: blue sits in the low bits,
          // green above it and red on top. For 5-6-5 masks 0xF8, 0xFC and 0xF8 the shifts are 3, 5
          // and 8. So (c << 8) >> 16 keeps the top byte RRRRRGGG, and masking it with 0xF8 leaves
          // red in bits 7 to 3.
          int blc = 8 - bmask_depth;
          int glc = blc + (8 - gmask_depth);
          int rlc = glc + (8 - rmask_depth);
          for (int i = 0; i < color_count; i++) {
            int j = i * 3;
            int k = i * 2 + position;
            int c = ((data[k] & 0xff) << 8) | (data[k+1] & 0xff);
            target[j + 0] = unmaskInt((c << rlc) >> 16 & rmask, rmask_depth);
            target[j + 1] = unmaskInt((c << glc) >> 8 & gmask, gmask_depth);
            target[j + 2] = unmaskInt((c << blc) & bmask, bmask_depth);
          }
        }
      }

      return length;
  }
  
  /**
   * 
   * @param format
   *          0 (palette), 1 (masked RGB) or 3 (32 bit per pixel)
   * @param source
   *          binary encoded picture data
   * @param source_index
   *          first byte in the source stream
   * @param source_length
   *          number of bytes in the source stream
   * @param destination
   *          receives width * height pixels
   * @param inflate_buffer
   *          intermediate buffer for the decompressed data
   * @param palette_buffer
   *          intermediate buffer for the unpacked palette,
   *          only for format 0
   * @param inflater
   *          inflater used for decompression
   */
  public static void decode(int format, byte[] source, int source_index, int source_length,  
    int width, int height, int[] destination, byte[] inflate_buffer, byte[] palette_buffer, Inflater inflater) throws Exception {
    
    int n = width * height;
    if (width < 0 || height < 0 || n > destination.length) {
      throw new IllegalArgumentException("bad size: " + width + "x" + height);
    }

    // Every branch fills destination row by row at index i * width + j and sets alpha to 0xff,
    // except format 3, which takes alpha from the data.
    switch (format) {
      case 0:
      {

        if (source_length < 4) {
          throw new IllegalArgumentException("truncated palette data");
        }

        // Format 0 layout is the red, green and blue mask bytes, a color count, the packed
        // palette, then a compressed stream of one palette index byte per pixel.
        int rmask = source[source_index] & 0xFF;
        int gmask = source[source_index + 1] & 0xFF;
        int bmask = source[source_index + 2] & 0xFF;
        int color_count = source[source_index+3] & 0xFF;
        
        int packed_length = unpackPalette(source, palette_buffer, source_index + 4, color_count, rmask, gmask, bmask);
        // The palette is unpacked before this check; the check keeps the compressed section from
        // starting past source_length.
        if (source_length - 4 < color_count * packed_length) {
          throw new IllegalArgumentException("truncated palette data");
        }
        
        int o = StreamUtil.decompressInto(inflate_buffer, source,
          source_index + 4 + color_count * packed_length,
          source_length - color_count * packed_length - 4, inflater);
        // The returned count must cover one byte per pixel; any extra bytes are ignored.
        if (o < n) {
          throw new RuntimeException("unable to decompress: " + 
                          StreamUtil.toHex(source, source_index, source_length));
        }

        int ibuf=0;
        for (int i=0; i<height; i++) {
          for (int j=0; j<width; j++) {
            // The index byte times 3 is the palette offset. Because ibuf has already been
            // advanced, the current pixel is written at ibuf - 1.
            int co = (inflate_buffer[ibuf++] & 0xFF) * 3;
            if (co + 2 >= palette_buffer.length) {
              throw new IllegalArgumentException("bad palette index: " + co / 3);
            }
            int color = (0xff000000 
              | ((palette_buffer[co] & 0xff) << 16) 
              | ((palette_buffer[co + 1] & 0xff) << 8) 
              | (palette_buffer[co + 2] & 0xff)
              );
            destination[ibuf - 1] = color;
          }
        }

      }
        break;

      case 1:

      {

        if (source_length < 3) {
          throw new IllegalArgumentException("truncated mask data");
        }

        // Format 1 starts with three mask bytes, followed by compressed pixels whose size depends
        // on the total mask depth.
        int rmask = source[source_index + 0] & 0xFF;
        int gmask = source[source_index + 1] & 0xFF;
        int bmask = source[source_index + 2] & 0xFF;

        int rmask_depth = getDepth(rmask);
        int gmask_depth = getDepth(gmask);
        int bmask_depth = getDepth(bmask);
        int rbg_depth = rmask_depth + gmask_depth + bmask_depth;

        if (rbg_depth == 24) {

          int o = StreamUtil.decompressInto(inflate_buffer, source,
              source_index + 3, source_length - 3, inflater);
          // Full depth requires exactly three bytes per pixel, which is stricter than the other
          // branches, since they accept extra output.
          if (o != n * 3) {
            throw new RuntimeException("unable to decompress: " + 
                            StreamUtil.toHex(source, source_index + 3, source_length - 3));
          }

          int ibuf=0;
          for (int i = 0; i < height; i++) {
            for (int j=0; j<width; j++) {
              int color = (0xff000000 | ((inflate_buffer[ibuf] & 0xff) << 16)
                  | ((inflate_buffer[ibuf + 1] & 0xff) << 8)
                  | (inflate_buffer[ibuf + 2] & 0xff)); 
              ibuf+=3;
              destination[i * width + j] = color;
            }
          }
          
          return;
        } else {
          int o = StreamUtil.decompressInto(inflate_buffer, source, source_index + 3,
              source_length - 3, inflater);
          // Above 8 bits each pixel takes three bytes, one per channel; at 8 bits or fewer a pixel
          // fits in one byte.
          if (o < (rbg_depth > 8 ? n * 3 : n)) {
            throw new RuntimeException("unable to decompress: " + 
                            StreamUtil.toHex(source, source_index + 3, source_length - 3));
          }

          if (rbg_depth > 8) {
            int ibuf=0;
            for (int i = 0; i < height; i++) {
              for (int j=0; j<width; j++) {
                int color = (0xff000000
                    | ((unmaskByte(inflate_buffer[ibuf], rmask_depth) & 0xff) << 16)
                    | ((unmaskByte(inflate_buffer[ibuf + 1], gmask_depth) & 0xff) << 8) 
                    | (unmaskByte(inflate_buffer[ibuf + 2], bmask_depth) & 0xff));
                ibuf+=3;
                destination[i * width + j] = color;    
              }
            }
            return;
          } else {
            int ibuf=0;
            
            // Each field is shifted so that its top bit reaches bit 7 before masking: blc = 8 -
            // bdepth, glc = blc - gdepth and rlc = glc - rdepth. All three are non-negative
            // because the depths sum to at most 8. For 3-3-2 masks 0xE0, 0xE0 and 0xC0 the shifts
            // are 6, 3 and 0, which split RRRGGGBB into its channels.
            int blc = 8 - bmask_depth;
            int glc = blc + (8 - gmask_depth) - 8;
            int rlc = glc + (8 - rmask_depth) - 8;
            
            for (int i = 0; i < height; i++) {
              for (int j=0; j<width; j++) {
                int c = inflate_buffer[ibuf++] & 0xff;
                int color = (0xff000000 
                    | ((unmaskInt((c << rlc) & rmask, rmask_depth) & 0xff) << 16)
                    | ((unmaskInt((c << glc) & gmask, gmask_depth) & 0xff) << 8) 
                    | (unmaskInt((c << blc) & bmask, bmask_depth) & 0xff)
                    );
                destination[i * width + j] = color;    
              }
            }
          }
        }

      }

        break;

      case 3:

      {

        // Format 3 has no header. Each pixel is four bytes, and the first byte becomes the top
        // byte of the int.
        int o = StreamUtil.decompressInto(inflate_buffer, source, source_index,
            source_length, inflater);
        if (o < n * 4) {
          throw new RuntimeException("unable to decompress: " + 
                          StreamUtil.toHex(source, source_index, source_length));
        }
        for (int i = 0; i < n; i++) {
          int color = ((inflate_buffer[i * 4] & 0xff) << 24)
              | ((inflate_buffer[i * 4+1] & 0xff) << 16)
              | ((inflate_buffer[i * 4+2] & 0xff) << 8) 
              | (inflate_buffer[i * 4+3] & 0xff); 
          destination[i] = color;
        }

      }

        break;

      // Any format other than 0, 1 or 3 is rejected.
      default:
        throw new IllegalArgumentException("bad format: " + format);

    }

  }  
  
}
