package dalrera;

/**
 * Contains methods for performing arithmetic on color buffers.
 *
 * The 48-bit packed format holds three 16-bit color channels in the lower 48 bits of a long value.
 */
final class ColorMath {
  /**
   * Indexed by an 8-bit sRGB channel value; entries range from 0 to 65535.
   */
  private static final int[] linearTable = new int[256];

  static {
    // Lookup table converting 8-bit sRGB channel values to 16-bit linear intensities.
    int i;
    float f;
    for (i = 0; i < 256; i++) {
      f = (float) ((float) i / 255.0);
      // Uses the sRGB decoding curve: linear below 0.04045, otherwise ((f + 0.055) / 1.055) ^ 2.4.
      // Input 0 maps to 0 and 255 to 65535.
      linearTable[i] = (int) Math.round((f < .04045 ? 0.07739938080495357 * f : Math.pow((f + 0.055) * 0.9478672985781991, 2.4)) * 65535d);
    }
  }

  /** Averages the individual r/g/b components of a pixel and returns the result as a greyscale rgb value. */
  static final int averageRgb(int[] rgb) {
    // Integer division floors the result.
    return (rgb[0] + rgb[1] + rgb[2]) / 3;
  }

  /** Adds two packed colors together. Channels that overflow saturate at 0xffff. */
  static final long addPacked(long color0, long color1) {
    // The mask clears the lowest bit of red and green, so a carry from the channel below lands in
    // a zero bit. Those two bits are lost from the inputs.
    long sum = (color0 & 0x00fffefffeffffL) + (color1 & 0x00fffefffeffffL);
    // A carry sets bit 16, 32 or 48. Subtracting that bit shifted down by 16 spreads it into
    // 0xffff across the channel below.
    return ((sum & 0x00010001_00010000L) - ((sum & 0x00010001_00010000L) >> 16)) | sum;
  }

  /**
   * Multiplies packed 48-bit rgb values by a scalar. Results in a floor division after multiplication. The scalar value will be treated as a 16.16 value.
   */
  static long mulPacked(long in, long scalar) {
    // Detect simpler cases.
    if (scalar == 0) {
      return 0;
    } else if (scalar == 0x10000L) {
      return in;
    } else if (scalar == 0x8000L) {
      // Halve each channel.
      return (in & 0x00fffefffefffeL) >> 1;
    }

    // Channels stay separate only while each shifted product fits in 16 bits, which holds for
    // scalars up to 0x10000.
    return (((in >> 32) & 0xffff) * scalar) >>> 16 << 32 | (((in >> 16) & 0xffff) * scalar) >>> 16 << 16 | ((in & 0xffff) * scalar) >>> 16;
  }

  /** Multiplies the rgb channels of a 32-bit argb color by an alpha value. Uses a floor division after multiplication. */
  static int blendArgb(int color, int opacity) {
    if (opacity < 0)
      opacity = 0;
    if (opacity > 255)
      opacity = 255;
    int inv = 0xff ^ opacity;
    // Red and blue are scaled together in one int and green separately, then shifted down 8. A
    // channel of 200 at opacity 128 gives 100, and even opacity 255 turns 255 into 254.
    return (0 * inv + (color & 0x00FF00FF) * opacity & 0xFF00FF00 | 0 * inv + (color & 0x0000FF00) * opacity & 0x00FF0000) >>> 8;
  }

  /** Adds the two colors together and divides the result by two. Logic is not affected by color channel overflow. */
  static final long halfSum(long color0, long color1) {
    // Low bits are cleared before shifting so no channel spills into its neighbour. Each half is
    // floored.
    return ((color0 & 0x00fffefffeffffL) >> 1) + ((color1 & 0x00fffefffeffffL) >> 1);
  }

  /** Multiplies packed colors with limited 16-bit output values. Color channels will overflow and lose precision if the input values aren't valid. */
  static final long mulPackedShift(long color0, long color1) {
    return ((((color0 & 0xffffL) * (color1 & 0xffffL)) & 0x00000000_ffff0000L) | (((color0 & 0x00000000_ffff0000L) * ((color1 >> 16) & 0xffffL)) & 0x0000ffff_00000000L) | (((color0 & 0x0000ffff_00000000L) * ((color1 >> 32) & 0xffffL)) & 0xffff0000_00000000L)) >>> 16;
  }

  /** Interpolates between two packed colors. The interpolation parameter is given in 16.16 range. */
  static final long lerpPacked(long color0, long color1, int quota) {
    if (quota < 0)
      quota = 0;
    // For quota 0x8000, inv is 0x7fff, giving an even mix.
    int inv = 0xffff ^ quota;
    return ((((color0 & 0x0000ffff0000ffffL) * inv + (color1 & 0x0000ffff0000ffffL) * quota) & 0xffff0000ffff0000L) | (((color0 & 0x00000000ffff0000L) * inv + (color1 & 0x00000000ffff0000L) * quota) & 0x0000ffff00000000L)) >>> 16;
  }

  /** Transforms an integer color into a 48-bit linear color. */
  static final long toLinearPacked(int color) {
    // The alpha byte moves to bits 48 to 55, above the three linear 16-bit channels.
    return ((long) color << 24) & 0x00ff0000_00000000L | FastMath.pack16(linearTable[(color >> 16) & 0xff], linearTable[(color >> 8) & 0xff], linearTable[(color) & 0xff]) & 0x0000ffff_ffffffffL;
  }

  /** Averages the red, green and blue components of four color values. */
  static final int averageFour(int color0, int color1, int color2, int color3) {
    // Each channel is scaled by 64, the four are added, and the total is shifted down 8. The
    // result is the sum divided by 4, floored.
    return (((color0 & 0x00FF00FF) << 6) + ((color1 & 0x00FF00FF) << 6) + ((color2 & 0x00FF00FF) << 6) + ((color3 & 0x00FF00FF) << 6) & 0xFF00FF00 | ((color0 & 0x0000FF00) << 6) + ((color1 & 0x0000FF00) << 6) + ((color2 & 0x0000FF00) << 6) + ((color3 & 0x0000FF00) << 6) & 0x00FF0000) >>> 8;
  }
}
