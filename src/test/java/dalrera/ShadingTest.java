/*
 * Checks the per-pixel stages of the FFP on the shared 16 x 16 canvas: alpha test, flat and smooth
 * shading, Gouraud against Phong, lights, materials, texture environment modes, texture copies,
 * sphere mapping, fog and the block filter. red and green pull single channels out of packed
 * 0xRRGGBB values, so lit results can be compared against thresholds rather than exact colours.
 * sphereCentre resets the projection and modelview before drawing, so it can run twice in one
 * test. twoSided builds its own FFP and array, so its clipped and unclipped pictures can be
 * compared pixel by pixel.
 */
package dalrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Alpha test, shading, lights, materials, textures, fog and the texture block filter. */
public class ShadingTest extends Canvas {
  /**
   * The shift binds tighter than the mask, so this is (c >> 8) & 0xFF.
   */
  private static int green(int c) {
    return c >> 8 & 0xFF;
  }

  private static int red(int c) {
    return c >> 16 & 0xFF;
  }

  @Test
  public void alphaTestDropsTexelsAtOrBelowTheReference() {
    // The texel alphas are 0xFF, 0x00, 0xC0 and 0xFF. With coordinates 0..2 the quadrants
    // lower-left, lower-right, upper-left and upper-right take texels 0 to 3. A reference of 0xD0
    // drops the 0x00 and 0xC0 texels; lowering it to 0x80 lets the 0xC0 texel through.
    texture(FFP_TEXTURE_2D, FFP_ARGB, 0xFFFF0000, 0x00FF0000, 0xC0FF0000, 0xFFFF0000);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpEnable(FFP_ALPHA_TEST);
    ffp.ffpAlphaRef(0xD0);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    // Premultiplying by 255 / 256 leaves an opaque 0xFF at 0xFE.
    assertEquals(0xFE0000, at(3, 12));
    assertEquals(0, at(12, 12));
    assertEquals(0, at(3, 3));
    assertEquals(0xFE0000, at(12, 3));
    ffp.ffpAlphaRef(0x80);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0, at(12, 12));
    assertNotEquals(0, at(3, 3));
    // With the test off nothing is dropped, also where the coverage mode shades at once.
    ffp.ffpDisable(FFP_ALPHA_TEST);
    // The blue clear colour tells a skipped pixel apart from a drawn one. The alpha-0 texel is
    // drawn and premultiplies to black.
    ffp.ffpRenderMode(FFP_RENDER_MODE_COVERAGE);
    ffp.ffpRenderTechnique(FFP_RENDER_TECHNIQUE_FORWARD);
    ffp.ffpClearColor(0, 0, 255);
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0, at(12, 12));
  }

  @Test
  public void smoothBlendsVertexColoursAndFlatTakesTheLast() {
    // Flat shading takes the colour of the last vertex, blue, for the whole triangle. Smooth
    // shading keeps each corner close to its own vertex colour and mixes red and green inside. The
    // loop ends on smooth, which the read-back below relies on.
    for (int model : new int[] { FFP_FLAT, FFP_SMOOTH }) {
      ffp.ffpShadeModel(model);
      ffp.ffpBegin(FFP_TRIANGLES);
      ffp.ffpColor3f(1, 0, 0);
      ffp.ffpVertex2f(-1, -1);
      ffp.ffpColor3f(0, 1, 0);
      ffp.ffpVertex2f(1, -1);
      ffp.ffpColor3f(0, 0, 1);
      ffp.ffpVertex2f(-1, 1);
      ffp.ffpEnd();
      flush();
      if (model == FFP_FLAT) {
        assertEquals(0x0000FF, at(2, 13));
      } else {
        assertTrue(red(at(1, 14)) > 0xE0);
        assertTrue(green(at(13, 14)) > 0xE0);
        assertTrue((at(1, 2) & 0xFF) > 0xE0);
        assertTrue(red(at(5, 9)) > 0 && green(at(5, 9)) > 0);
      }
    }
    assertEquals(FFP_SMOOTH, ffp.ffpGetInteger(FFP_SHADE_MODEL));
    // Phong is a smooth model, not a shade model, so the shade-model call refuses it.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpShadeModel(FFP_PHONG));
  }

  /**
   * Resets the buffers and both matrices so that each call starts from the same state. A white
   * specular colour with shininess 64 makes a narrow highlight on a sphere of few vertices.
   */
  private int sphereCentre(int smooth) {
    ffp.ffpClear(0x1F00);
    ffp.ffpMatrixMode(FFP_PROJECTION);
    ffp.ffpLoadIdentity();
    ffp.ffpOrtho(-1, 1, -1, 1, -2, 2);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpLoadIdentity();
    ffp.ffpShadeModel(FFP_SMOOTH);
    ffp.ffpSmoothModel(smooth);
    ffp.ffpEnable(FFP_LIGHTING);
    ffp.ffpEnableLight(0);
    ffp.ffpMaterialfv(FFP_SPECULAR, new float[] { 1, 1, 1 });
    ffp.ffpMaterialf(FFP_SHININESS, 64);
    ffp.ffpEnable(FFP_DEPTH_TEST);
    // A coarse sphere turned so that the middle of a face looks at the viewer and the light.
    ffp.ffpRotatef(45, 0, 1, 0);
    ffp.ffpRotatef(90, 1, 0, 0);
    aux.auxSolidSphere(1, 4, 2);
    flush();
    return at(8, 8);
  }

  @Test
  public void phongShowsTheHighlightBetweenTheVertices() {
    // Gouraud interpolates colours lit at the vertices, which lie off the highlight. Phong lights
    // each pixel, so its centre is at least 0x20 brighter in the low channel.
    int gouraud = sphereCentre(FFP_GOURAUD);
    int phong = sphereCentre(FFP_PHONG);
    assertTrue((phong & 0xFF) > 0xF0);
    assertTrue((phong & 0xFF) > (gouraud & 0xFF) + 0x20);
    assertEquals(FFP_PHONG, ffp.ffpGetInteger(FFP_SMOOTH_MODEL));
  }

  @Test
  public void lightsBrightenFacesTurnedToThemAndTwoSidedLightsTheBack() {
    ffp.ffpEnable(FFP_LIGHTING);
    ffp.ffpEnableLight(0);
    assertTrue(ffp.ffpIsLightEnabled(0));
    ffp.ffpColor3f(1, 1, 1);
    // A normal toward the viewer is lit by light 0, and the normal turned away gives at least 0x80
    // less red.
    ffp.ffpNormal3f(0, 0, 1);
    ffp.ffpRectf(-1, -1, 0, 1);
    ffp.ffpNormal3fv(new float[] { 0, 0, -1 });
    ffp.ffpRectf(0, -1, 1, 1);
    flush();
    int facing = at(3, 8);
    assertTrue(red(facing) > red(at(12, 8)) + 0x80);

    // A point light: the constant attenuation halves what it adds.
    ffp.ffpLightfv(0, FFP_POSITION, new float[] { 0, 0, 1, 1 });
    ffp.ffpLightf(0, FFP_CONSTANT_ATTENUATION, 2);
    ffp.ffpNormal3f(0, 0, 1);
    ffp.ffpRectf(-1, -1, 0, 1);
    flush();
    // Moving the light to (0, 0, 1) with constant attenuation 2 dims the facing half. Disabling
    // the only light leaves it under 0x10.
    assertTrue(red(at(3, 8)) < red(facing));
    ffp.ffpDisableLight(0);
    ffp.ffpRectf(-1, -1, 0, 1);
    flush();
    assertTrue(red(at(3, 8)) < 0x10);
    ffp.ffpEnableLight(1);
    // Index 128 lies past the 128 lights that StateTest reads as the maximum. A cutoff of 100 is
    // refused, while the next test accepts 20.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpEnableLight(128));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpLightf(1, FFP_SPOT_CUTOFF, 100));
  }

  @Test
  public void aSpotWithTheDefaultExponentLightsOnlyInsideItsCone() {
    int[] out = new int[32 * 32];
    // Rebinds the shared FFP to a 32 x 32 output, so index 16 + 16 * 32 is the centre and 1 + 1 *
    // 32 is near a corner.
    ffp.ffpVideoOutput(out, 32, 32);
    ffp.ffpClear(0x1F00);
    ffp.ffpShadeModel(FFP_SMOOTH);
    ffp.ffpSmoothModel(FFP_PHONG);
    ffp.ffpEnable(FFP_LIGHTING);
    ffp.ffpEnableLight(1);
    // Only light 0 starts with a diffuse colour.
    ffp.ffpLightfv(1, FFP_DIFFUSE, new float[] { 1, 1, 1 });
    ffp.ffpLightfv(1, FFP_POSITION, new float[] { 0, 0, 1, 1 });
    ffp.ffpLightfv(1, FFP_SPOT_DIRECTION, new float[] { 0, 0, -1 });
    // From z = 1, a 20-degree cone reaches about tan 20 = 0.36 units on the plane z = 0, so the
    // centre is lit while the corner, about 1.3 units out, stays dark.
    ffp.ffpLightf(1, FFP_SPOT_CUTOFF, 20);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpNormal3f(0, 0, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertTrue(red(out[16 + 16 * 32]) > 0x80);
    assertTrue(red(out[1 + 1 * 32]) < 0x10);
  }

  private int[] twoSided(boolean clipped) {
    int[] out = new int[W * W];
    FFP other = bind(new FFP(), out);
    other.ffpEnable(FFP_LIGHTING);
    other.ffpLightModeli(FFP_LIGHT_MODEL_RGB, 0);
    other.ffpLightModeli(FFP_LIGHT_MODEL_TWO_SIDE, 1);
    other.ffpEnableLight(0);
    other.ffpShadeModel(FFP_SMOOTH);
    // The plane (1, 0, 0, 0) keeps x >= 0, so clipping cuts the triangle at the vertical middle
    // and adds new vertices along that line.
    other.ffpClipPlane(FFP_CLIP_PLANE0, new float[] { 1, 0, 0, 0 });
    if (clipped) {
      other.ffpEnable(FFP_CLIP_PLANE0);
    }
    // Clockwise, so the back faces the viewer; its normal points away, to the back.
    other.ffpBegin(FFP_TRIANGLES);
    other.ffpNormal3f(0.6f, 0, -0.8f);
    other.ffpVertex2f(-1, -1);
    other.ffpNormal3f(0, 0, -1);
    other.ffpVertex2f(-1, 1);
    other.ffpNormal3f(-0.6f, 0, -0.8f);
    other.ffpVertex2f(1, 1);
    other.ffpEnd();
    other.ffpFlush(FFP_SINGLE_THREADED);
    return out;
  }

  @Test
  public void twoSidedLightingKeepsTheBackColoursOfClippedVertices() {
    // The packed colours are compared as plain numbers within 0x020202 wherever the clipped
    // picture drew, so lighting at the vertices made by clipping must match the back-face lighting
    // of the whole triangle. The left-side pixel (2, 2) is lit in the whole picture but clipped
    // away in the cut one.
    int[] whole = twoSided(false);
    int[] cut = twoSided(true);
    assertTrue(red(whole[2 + 2 * W]) > 0x80);
    for (int y = 0; y < W; y++) {
      for (int x = 8; x < W; x++) {
        if (cut[x + y * W] != 0) {
          assertEquals(whole[x + y * W], cut[x + y * W], 0x020202);
        }
      }
    }
    assertEquals(0, cut[2 + 2 * W]);
  }

  @Test
  public void materialColoursTheLitSurface() {
    ffp.ffpEnable(FFP_LIGHTING);
    ffp.ffpEnableLight(0);
    ffp.ffpNormal3f(0, 0, 1);
    // With colour material off, the red diffuse material decides the colour and the white current
    // colour does not. Once the diffuse material tracks the colour, the green current colour takes
    // over.
    ffp.ffpMaterialfv(FFP_DIFFUSE, new float[] { 1, 0, 0 });
    ffp.ffpRectf(-1, -1, 0, 1);
    flush();
    assertTrue(red(at(3, 8)) > 0xF0);
    assertTrue(green(at(3, 8)) < 0x10);

    ffp.ffpEnable(FFP_COLOR_MATERIAL);
    ffp.ffpColorMaterial(FFP_DIFFUSE);
    ffp.ffpColor3f(0, 1, 0);
    ffp.ffpRectf(0, -1, 1, 1);
    flush();
    assertTrue(green(at(12, 8)) > 0xF0);
    assertTrue(red(at(12, 8)) < 0x10);
    ffp.ffpMateriali(FFP_SHININESS, 300);
    // A position is not a material property, so it is refused.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpMaterialfv(FFP_POSITION, new float[3]));
  }

  @Test
  public void textureImagesEnvModesAndCopies() {
    texture(FFP_TEXTURE_2D, FFP_RGB, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF);
    assertTrue(ffp.ffpIsTexture(FFP_TEXTURE_2D));
    // Decal shows the texels as they are. Modulate multiplies them by red (green becomes 0, white
    // becomes red), add gives red + green = yellow, and mix gives equal red and green above 0x80.
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_DECAL);
    ffp.ffpColor3f(1, 0, 0);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0xFF0000, at(3, 12));
    assertEquals(0x00FF00, at(12, 12));
    assertEquals(0x0000FF, at(3, 3));
    assertEquals(0xFFFFFF, at(12, 3));
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_MODULATE);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0, at(12, 12));
    assertEquals(0xFF0000, at(12, 3));
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_ADD);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0xFFFF00, at(12, 12));
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_MIX);
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertTrue(red(at(12, 12)) > 0x80 && red(at(12, 12)) == green(at(12, 12)));

    // A sub image replaces one texel.
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_DECAL);
    // Replaces texel (1, 1), the white upper-right one, with black.
    ffp.ffpTexSubImage2D(FFP_TEXTURE_2D, 1, 1, 1, 1, new int[] { 0x000000 });
    quad(-1, -1, 1, 1, 0, 2);
    flush();
    assertEquals(0, at(12, 3));

    // Copies read the output flipped: the bottom source row becomes texture row 0.
    ffp.ffpDisable(FFP_TEXTURE_2D);
    ffp.ffpColor3f(0, 0, 1);
    ffp.ffpRectf(-1, -1, 0, 1);
    ffp.ffpColor3f(0, 1, 0);
    ffp.ffpRectf(0, -1, 1, 0);
    flush();
    ffp.ffpCopyTexImage2D(FFP_TEXTURE_2D, 8, 4, 8, 8);
    // The sub image reads its source rectangle at (8, 12), green, not the blue at the origin.
    ffp.ffpCopyTexSubImage2D(FFP_TEXTURE_2D, 4, 4, 8, 12, 4, 4);
    ffp.ffpEnable(FFP_TEXTURE_2D);
    float[][] texcoords = { { 0, 0 }, { 0.15f, 0.9f }, { 0.9f, 0.9f } };
    int[] copied = { 0x00FF00, 0, 0x00FF00 };
    // The rect takes the current coordinate at each vertex, so the whole canvas shows one texel of
    // the copy, which is then read at (5, 5).
    for (int i = 0; i < 3; i++) {
      ffp.ffpTexCoord2fv(texcoords[i]);
      ffp.ffpRectf(-1, -1, 1, 1);
      flush();
      assertEquals(copied[i], at(5, 5));
    }

    // Deleting an empty slot leaves the count alone.
    assertEquals(1, ffp.ffpGetInteger(FFP_CURRENT_TEXTURES));
    ffp.ffpDeleteTexture(99);
    assertEquals(1, ffp.ffpGetInteger(FFP_CURRENT_TEXTURES));
    ffp.ffpDeleteTexture(FFP_TEXTURE_2D);
    assertEquals(0, ffp.ffpGetInteger(FFP_CURRENT_TEXTURES));
    assertFalse(ffp.ffpIsTexture(FFP_TEXTURE_2D));
    refused("FFP_NULL_POINTER", () -> ffp.ffpTexImage2D(FFP_TEXTURE_2D, FFP_RGB, new int[4], 2, 2));
    ffp.ffpBindTexture(FFP_TEXTURE_2D, 3);
    refused("FFP_INVALID_VALUE", () -> ffp.ffpTexImage2D(FFP_TEXTURE_2D, FFP_RGB, new int[12], 4, 3));
  }

  @Test
  public void sphereMapGeneratesTheCoordinates() {
    // A 4 x 4 texture, red at texel 0 and green at texel (1, 1) = index 5, black elsewhere.
    int[] texels = new int[16];
    texels[0] = 0xFF0000;
    texels[1 + 4] = 0x00FF00;
    texture(FFP_TEXTURE_2D, FFP_RGB, texels);
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_ENV_MODE, FFP_DECAL);
    ffp.ffpMatrixMode(FFP_PROJECTION);
    // Near 1, far 10 and a shift to z = -5 keep the small rect inside the depth range.
    ffp.ffpOrtho(-1, 1, -1, 1, 1, 10);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpTranslatef(0, 0, -5);
    ffp.ffpTexCoord2f(0, 0);
    ffp.ffpRectf(-0.1f, -0.1f, 0.1f, 0.1f);
    flush();
    assertEquals(0xFF0000, at(8, 8));
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_SPHERE_MAP, 1);
    ffp.ffpRectf(-0.1f, -0.1f, 0.1f, 0.1f);
    flush();
    // The view direction reflected straight back maps to the middle, texel (1, 1) of 4 x 4.
    assertEquals(0x00FF00, at(8, 8));
  }

  @Test
  public void fogTurnsFarPixelsToTheFogColour() {
    // The quad runs from z = -1 on the bottom row to 1 on the top row. Fog between 0.4 and 0.6
    // leaves the bottom red, turns the top wholly to the blue fog colour and mixes the two in the
    // middle.
    ffp.ffpEnable(FFP_FOG);
    ffp.ffpFogColor(0, 0, 255);
    ffp.ffpFogStart(0.4f);
    ffp.ffpFogEnd(0.6f);
    ffp.ffpColor3f(1, 0, 0);
    ffp.ffpBegin(FFP_QUADS);
    ffp.ffpVertex3f(-1, -1, -1);
    ffp.ffpVertex3f(1, -1, -1);
    ffp.ffpVertex3f(1, 1, 1);
    ffp.ffpVertex3f(-1, 1, 1);
    ffp.ffpEnd();
    flush();
    assertEquals(0xFF0000, at(8, 15));
    assertEquals(0x0000FF, at(8, 0));
    int middle = at(8, 8);
    assertTrue(red(middle) > 0 && (middle & 0xFF) > 0);
    // An end below the start is refused.
    refused("FFP_INVALID_VALUE", () -> ffp.ffpFogEnd(0.3f));
  }

  @Test
  public void blockFilterBlendsFarTexelsToTheAverage() {
    texture(FFP_TEXTURE_2D, FFP_RGB, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF);
    // The upper quad at z = 0.9 lies beyond the filter end of 0.8, so every one of its pixels gets
    // the same grey, with equal channels. The first W * W / 2 entries of px are its rows 0 to 7.
    // The lower quad at -0.9 keeps its texels.
    ffp.ffpTexParameteri(FFP_TEXTURE_2D, FFP_TEXTURE_BLOCK_FILTER, 1);
    ffp.ffpTexBlockFilterStart(0.2f);
    ffp.ffpTexBlockFilterEnd(0.8f);
    ffp.ffpColor3f(1, 1, 1);
    quad(-1, 0, 1, 1, 0.9f, 2);
    quad(-1, -1, 1, 0, -0.9f, 2);
    flush();
    int average = at(0, 0);
    assertTrue(red(average) > 0x80 && red(average) == green(average) && green(average) == (average & 0xFF));
    for (int i = 0; i < W * W / 2; i++) {
      assertEquals(average, px[i]);
    }
    assertEquals(0xFF0000, at(3, 12));
    assertEquals(0x00FF00, at(12, 12));
    // A start above the end is refused.
    refused("FFP_INVALID_VALUE", () -> ffp.ffpTexBlockFilterStart(0.9f));
  }
}
