/*
 * Provides table-based sine and cosine, integer and float clamps, a power-of-two log, and packing
 * between 8-bit RGB ints and longs that hold three 16-bit channels at bits 32, 16 and 0. The
 * static initializer fills the trigonometric tables once, before any call can read them. The
 * packing helpers build on one another: argbToLong feeds packShifted, and longToArgb ends in
 * packArgb.
 */
package dalrera;

final class FastMath
{
  private static final float[] sinTable = new float[2048];
  private static final float[] cosTable = new float[2048];
  
  static
  {
    // Each entry holds the value at the centre of its 1/2048-turn bucket, and the four
    // quarter-turn entries are then forced to exact 0, 1 and -1.
    for (int i = 0; i < 2048; i++)
    {
      sinTable[i] = ((float)Math.sin((i + 0.5F) / 2048.0F * 6.2831855F));
      cosTable[i] = ((float)Math.cos((i + 0.5F) / 2048.0F * 6.2831855F));
      if (i == 0)
      {
        sinTable[i] = 0.0F;cosTable[i] = 1.0F;
      }
      if (i == 512)
      {
        sinTable[i] = 1.0F;cosTable[i] = 0.0F;
      }
      if (i == 1024)
      {
        sinTable[i] = 0.0F;cosTable[i] = -1.0F;
      }
      if (i == 1536)
      {
        sinTable[i] = -1.0F;cosTable[i] = 0.0F;
      }
    }
  }
  
  static final float sin(float x)
  {
    // 325.9493 is 2048 / 2π, so the product is the bucket index, and the 0x7FF mask wraps it to
    // one turn; x = 1.0 gives index 325 and about 0.84.
    return sinTable[((int)(x * 325.9493F) & 0x7FF)];
  }
  
  static final float cos(float x)
  {
    return cosTable[((int)(x * 325.9493F) & 0x7FF)];
  }
  
  static final int clampInt(int value, int min, int max)
  {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
  
  static final float clampFloat(float value, float min, float max)
  {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
  
  static final int clampByte(int value)
  {
    if (value < 0) {
      return 0;
    }
    if (value > 255) {
      return 255;
    }
    return value;
  }
  
  static final int clampShort(int value)
  {
    if (value < 0) {
      return 0;
    }
    if (value > 65535) {
      return 65535;
    }
    return value;
  }
  
  private static long clampLong(long value)
  {
    if (value < 0L) {
      return 0L;
    }
    if (value > 65535L) {
      return 65535L;
    }
    return value;
  }
  
  static final int log2(int a)
  {
    // A value that is not a power of two gives -1. For 8 the loop runs three times and gives 3,
    // while 0 passes the first test and gives 0.
    if ((a & a - 1) != 0) {
      return -1;
    }
    if (a < 0) {
      return -1;
    }
    int value = a;
    int b = 1;int n = 0;
    int k = 0;
    while (b < value)
    {
      b <<= 1;
      k++;
      n = k;
    }
    if (value != a) {
      return -1;
    }
    return n;
  }
  
  static final int scaleToByte(float x)
  {
    return (int)(x * 255.0F);
  }
  
  static final long packClamped(long r, long g, long b)
  {
    return clampLong(r) << 32 | clampLong(g) << 16 | clampLong(b);
  }
  
  static final long pack16(long r, long g, long b)
  {
    return r << 32 | g << 16 | b;
  }
  
  static final long packShifted(long r, long g, long b)
  {
    // Each 8-bit channel lands in the high byte of its 16-bit field, so 0xFF becomes 0xFF00, which
    // longToArgb shifts back down exactly.
    return r << 40 | g << 24 | b << 8;
  }
  
  static final long argbToLong(int rgb)
  {
    return packShifted(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
  }
  
  static final int longToArgb(long rgb)
  {
    int r = (int)(rgb >> 32 & 0xFFFF) >> 8 & 0xFF;
    int g = (int)(rgb >> 16 & 0xFFFF) >> 8 & 0xFF;
    int b = (int)(rgb & 0xFFFF) >> 8 & 0xFF;
    return packArgb(r, g, b);
  }
  
  static final long floatsToLong(float r, float g, float b)
  {
    r *= 65535.0F;
    g *= 65535.0F;
    b *= 65535.0F;
    return pack16((int) r, (int) g, (int) b);
  }
  
  static final int packArgb(int r, int g, int b)
  {
    return r << 16 | g << 8 | b;
  }
  
  static final float toRadians(float x)
  {
    return x * 0.017453292F;
  }
}
