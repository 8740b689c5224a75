/*
 * Keeps one texture unit's bound texture and environment settings, set through setTexEnv, and
 * fetches texels from it for the rasterizer. sample takes 16.16 fixed-point texel coordinates and,
 * depending on sampleIndex, reads the nearest texel, a dithered nearest texel or a bilinear blend
 * of four. It then returns the colour through ColorMath.toLinearPacked.
 */
package dalrera;

final class TextureSampler
  extends ContextOwner
  implements FFPC
{
  Texture texture;
  int unitIndex;
  boolean sphereMap = false;
  int blockFilter;
  byte envColorMode = 0;
  /**
   * filter is passed to sample as sampleIndex: 0 nearest, 1 dithered, 2 bilinear.
   */
  byte filter = 0;
  
  // 4x4 ordered dither offsets in 16.16 fixed point
  private static final int[] ditherMatrix = {
    0, 34952, 8738, 43690, 52428, 17476, 61166, 26214, 13107, 48059, 4369, 39321, 
    65536, 30583, 56797, 21845 };
  
  TextureSampler(RenderContext p, int unit)
  {
    super(p);
    this.unitIndex = unit;
  }
  
  /**
   * An unknown pname is ignored. An unknown param for a known pname falls to mode 2, or for
   * FFP_TEXTURE_SPHERE_MAP turns sphere mapping off.
   */
  final void setTexEnv(int pname, int param)
  {
    switch (pname)
    {
    case FFP_TEXTURE_FILTER: 
      if (param == FFP_NEAREST) {
        this.filter = 0;
      } else if (param == FFP_DITHER) {
        this.filter = 1;
      } else {
        this.filter = 2;
      }
      break;
    case FFP_TEXTURE_ENV_MODE: 
      if (param == FFP_MODULATE) {
        this.envColorMode = 0;
      } else if (param == FFP_DECAL) {
        this.envColorMode = 1;
      } else if (param == FFP_MIX) {
        this.envColorMode = 3;
      } else {
        this.envColorMode = 2;
      }
      break;
    case FFP_TEXTURE_BLOCK_FILTER: 
      this.blockFilter = (param == 1 ? 2 : 0);
      break;
    case FFP_TEXTURE_SPHERE_MAP: 
      this.sphereMap = (param == 1);
      break;
    }
  }
  
  final long sample(int x, int y, int sx, int sy, int sampleIndex)
  {
    int texel = 0;
    if (sampleIndex == 2)
    {
      int x0 = sx >> 16 & this.texture.widthMask;
      int x1 = x0 + 1 & this.texture.widthMask;
      int y0 = sy >> 16 & this.texture.heightMask;
      int y1 = y0 + 1 & this.texture.heightMask;
      // Coordinates wrap through the masks, and x is ORed into y << shiftX, so each row spans 1 <<
      // shiftX entries.
      int row0 = y0 << this.texture.shiftX;
      int row1 = y1 << this.texture.shiftX;
      int[] texels = this.texture.texels;
      
      // alpha is taken from the nearest texel, colour is filtered
      int t1 = texels[(x0 | row0)] & 0xFF000000;
      
      int c1 = texels[(x0 | row0)];
      int c2 = texels[(x1 | row0)];
      int c3 = texels[(x0 | row1)];
      int c4 = texels[(x1 | row1)];
      
      int k2 = sy >> 8 & 0xFF;
      int k1 = sx >> 8 & 0xFF;
      
      // k0, k3, k5 and k4 weight the four texels by the 8-bit x and y fractions; at k1 = k2 = 128
      // they come to 63, 64, 64 and 64.
      int k4 = k1 * k2 >> 8;
      int k3 = k1 - k4;
      int k5 = k2 - k4;
      int k0 = (0xFF ^ k1) * (0xFF ^ k2) >> 8;
      
      // Red and blue are blended together in separate 16-bit lanes, and green is blended alone;
      // each lane's products stay under 65536, so the masks keep each channel's high byte and the
      // shift returns it to place.
      texel = t1 | ((c1 & 0xFF00FF) * k0 + (c2 & 0xFF00FF) * k3 + (c3 & 0xFF00FF) * k5 + (c4 & 0xFF00FF) * k4 & 0xFF00FF00
        | (c1 & 0xFF00) * k0 + (c2 & 0xFF00) * k3 + (c3 & 0xFF00) * k5 + (c4 & 0xFF00) * k4 & 0xFF0000) >>> 8;
    }
    else
    {
      int offset;
      if (sampleIndex == 1)
      {
        // The 4x4 screen cell picks an offset for x and the mirrored entry for y; for example,
        // pixel (1, 0) adds 34952 to sx and 56797 to sy.
        offset = x & 0x3 | (y & 0x3) << 2;
        
        sx += ditherMatrix[offset];
        sy += ditherMatrix[(offset ^ 0xF)];
      }
      sx = sx >> 16 & this.texture.widthMask;
      sy = sy >> 16 & this.texture.heightMask;
      
      offset = sx | sy << this.texture.shiftX;
      texel = this.texture.texels[offset];
    }
    return ColorMath.toLinearPacked(texel);
  }
}
