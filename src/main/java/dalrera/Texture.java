package dalrera;

/**
 * Manages underlying textures that may be used in triangle texturing.
 */
final class Texture implements FFPC {
  /** Layout: 4 bytes per pixel in ARGB format. */
  int[] texels;
  
  int width, height;
  int widthMask, heightMask;
  int shiftX;
  private int shiftY;
  private int mipSize, mipShift;
  private int blockWidth, blockHeight;
  private long[] mipmaps;
  long average;
  private int format;
  
  /**
   * The masks and shifts assume w and h are powers of two, and texels must hold at least w * h
   * entries.
   */
  Texture(int format, int[] texels, int w, int h) {
    this.format = format;
    this.texels = new int[texels.length];
    width = w;
    height = h;
    // For a width of 64 this gives mask 63 and shiftX 6.
    widthMask = w - 1;
    heightMask = h - 1;
    shiftX = FastMath.log2(w);
    shiftY = FastMath.log2(h);
    // Clamped so a negative log2 result never becomes a negative shift.
    if (shiftX < 0) shiftX = 0;
    if (shiftY < 0) shiftY = 0;
    
    // RGB texels become fully opaque; other texels get their color premultiplied by their alpha.
    if (format == FFP_RGB) for (int i = 0; i < texels.length; i++)
      this.texels[i] = 0xff000000 | texels[i];
    else for (int i = 0; i < texels.length; i++) {
      this.texels[i] = (texels[i] & 0xff000000) |
        ColorMath.blendArgb(texels[i], texels[i] >>> 24);
    }
    
    // The mip grid is square and at most 8 by 8. A 256x64 texture gets an 8x8 grid of 32x8 texel
    // blocks.
    mipSize = Math.min(8, Math.min(w, h));
    mipShift = FastMath.log2(mipSize);
    blockWidth  = w / mipSize;
    blockHeight = h / mipSize;
    FastMath.log2(blockWidth * blockHeight);
    buildMips();
  }
  
  private void buildMips() {
    mipmaps = new long[mipSize * mipSize];
    for (int x = 0; x < mipSize; x++) {
      for (int y = 0; y < mipSize; y++) {
        // The index packs x and y as bits, which works because mipSize is a power of two.
        mipmaps[x | (y << mipShift)] = averageBlock(blockWidth * x, blockHeight * y, blockWidth, blockHeight);
      }
    }
    average = averageBlock(0, 0, width, height);
  }
  
  private long averageBlock(int x0, int y0, int w, int h) {
    int c;
    long r = 0, g = 0, b = 0;
    
    int area = w * h;
    
    for (int x = x0; x < x0 + w; x++) {
      for (int y = y0; y < y0 + h; y++) {
        // Only fully opaque texels are summed, but the sum is divided by the whole area, so
        // translucent texels count as black. The index assumes width == 1 << shiftX.
        if ((c = texels[x | (y << shiftX)]) >>> 24 == 0xff) {
          long color = ColorMath.toLinearPacked(c);
          r += (color >> 32) & 0xffff;
          g += (color >> 16) & 0xffff;
          b += color & 0xffff;
        }
      }
    }
    
    // Integer division floors each channel.
    return FastMath.pack16(r / area, g / area, b / area);
  }
  
  /** Reads the averaged block color at the given 16.16 coordinate in texture space. */
  final long sample(int u, int v) {
    // The wrapped integer texel coordinate is scaled onto the mip grid. With width 64 and mipShift
    // 3, u = 40.0 maps to column (40 << 3) >> 6 = 5.
    return mipmaps[((((u >> 16) & widthMask) << mipShift) >> shiftX) | ((((v >> 16) & heightMask) << mipShift) >> shiftY) << mipShift];
  }
  
  /** Updates a rectangular region of the texture. Coordinates are exclusive rectangular bounds in texture space. */
  final void updateRegion(int startX, int startY, int endX, int endY, int[] texels) {
    for (int x = 0, offset = startX, lx = endX - startX; offset < endX; x++, offset++) {
      for (int y = 0, off = startY; off < endY; y++, off++) {
        // Source rows are lx wide; destination rows are width wide.
        if (format == FFP_RGB) this.texels[offset + off * width] = 0xff000000 | texels[x + y * lx];
        else this.texels[offset + off * width] = (texels[x + y * lx] & 0xff000000) |
          ColorMath.blendArgb(texels[x + y * lx], texels[x + y * lx] >>> 24);
      }
    }
    // Mips are rebuilt over the whole texture, not just the updated region.
    buildMips();
  }
  
  final void updateRegionFlipped(int startX, int startY, int endX, int endY, int[] texels, int cols, int srcX, int srcY) {
    for (int x = srcX, rx = startX; rx < endX; x++, rx++) {
      // Source rows are read from the last row of the source rectangle at srcX, srcY upward while
      // destination rows go downward. Alpha is forced opaque whatever the format.
      for (int y = srcY + endY - startY - 1, ry = startY; ry < endY; y--, ry++) {
        this.texels[rx + ry * width] = 0xff000000 | texels[x + y * cols];
      }
    }
    buildMips();
  }
}
