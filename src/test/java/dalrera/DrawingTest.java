/*
 * Drives a 16 x 16 software rasteriser through the FFP calls and checks the pixels it writes. Each
 * test sets state and submits geometry, either between begin and end or through the rect calls. It
 * then flushes single-threaded and asserts on single pixels or on the count of lit pixels.
 * Coordinates -1..1 map to column (x + 1) * 8 and row (1 - y) * 8, so y grows upward while rows
 * grow downward. The picture helper renders into its own FFP and array, so pictures from different
 * render modes and techniques can be compared without touching the shared canvas.
 */
package dalrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Primitives, vertex attributes, matrices, culling, polygon styles, render modes and clip planes. */
public class DrawingTest extends Canvas {
  /**
   * Reads xy as consecutive (x, y) pairs, so vertex i comes from xy[2i] and xy[2i + 1]. The flush
   * at the end lets a caller assert on pixels straight after drawing.
   */
  private void draw(int mode, float... xy) {
    ffp.ffpBegin(mode);
    for (int i = 0; i < xy.length; i += 2) {
      ffp.ffpVertex2f(xy[i], xy[i + 1]);
    }
    ffp.ffpEnd();
    flush();
  }

  @Test
  public void redTriangleCoversTheCentreNotTheCorners() {
    ffp.ffpColor3f(1, 0, 0);
    // The vertices at plus or minus 0.8 map to columns and rows between 1.6 and 14.4, so pixel (8,
    // 8) is inside the triangle and all three tested corners are outside.
    draw(FFP_TRIANGLES, -0.8f, -0.8f, 0.8f, -0.8f, 0, 0.8f);
    assertEquals(0xFF0000, at(8, 8));
    assertEquals(0, at(0, 0));
    assertEquals(0, at(15, 15));
    assertEquals(0, at(0, 15));
    // The refused begin must leave no primitive open, otherwise the vertex call after it would be
    // accepted instead of failing with an invalid-operation error.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpBegin(777));
    refused("FFP_INVALID_OPERATION", () -> ffp.ffpVertex2f(0, 0));
  }

  @Test
  public void everyPrimitiveModeLandsWhereExpected() {
    ffp.ffpColor3f(1, 1, 1);
    // The point (0, 0) maps to column (0 + 1) * 8 = 8 and row (1 - 0) * 8 = 8. The point (-0.5,
    // 0.5) maps to column 4 and row 4.
    draw(FFP_POINTS, 0, 0, -0.5f, 0.5f);
    assertEquals(2, lit());
    assertEquals(0xFFFFFF, at(8, 8));
    assertEquals(0xFFFFFF, at(4, 4));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The last end is left to the next segment; the unpaired vertex draws nothing.
    draw(FFP_LINES, -0.8f, 0, 0.8f, 0, 0, -0.5f);
    // x = -0.8 and 0.8 map to columns 1.6 and 14.4, and columns 1 through 13 are lit, 13 pixels.
    assertEquals(13, lit());
    assertEquals(0xFFFFFF, at(1, 8));
    assertEquals(0xFFFFFF, at(13, 8));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The strip draws only the bottom and right edges, so the top edge at (8, 4) stays dark until
    // the loop adds the closing edges; lines leave the centre unfilled.
    draw(FFP_LINE_STRIP, -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f);
    assertEquals(0xFFFFFF, at(8, 12));
    assertEquals(0xFFFFFF, at(12, 8));
    assertEquals(0, at(8, 4));
    draw(FFP_LINE_LOOP, -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f);
    assertEquals(0xFFFFFF, at(8, 4));
    assertEquals(0xFFFFFF, at(4, 8));
    assertEquals(0, at(8, 8));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The two triangles cover y -1..0 across the full width, which is the lower half: 128 pixels.
    draw(FFP_TRIANGLE_STRIP, -1, -1, 1, -1, -1, 0, 1, 0);
    assertEquals(W * W / 2, lit());
    assertEquals(0xFFFFFF, at(15, 8));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The fan fills the quadrant x 0..1, y 0..1, the upper right: 64 pixels.
    draw(FFP_TRIANGLE_FAN, 0, 0, 1, 0, 1, 1, 0, 1);
    assertEquals(W * W / 4, lit());
    assertEquals(0xFFFFFF, at(12, 3));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    draw(FFP_QUADS, -1, -1, 0, -1, 0, 0, -1, 0);
    assertEquals(W * W / 4, lit());
    assertEquals(0xFFFFFF, at(3, 12));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The two quads span x -1..0.5 at full height, which is 1.5 / 2 * 16 = 12 columns of 16 rows.
    draw(FFP_QUAD_STRIP, -1, -1, -1, 1, 0, -1, 0, 1, 0.5f, -1, 0.5f, 1);
    assertEquals(12 * W, lit());

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // The integer rect fills the upper-right quadrant (64 pixels). The vector rect from -1 to -0.5
    // is a 4 x 4 block in the lower-left corner, adding 16.
    ffp.ffpRecti(0, 0, 1, 1);
    ffp.ffpRectfv(new float[] { -1, -1 }, new float[] { -0.5f, -0.5f });
    flush();
    assertEquals(W * W / 4 + 16, lit());
    assertEquals(0xFFFFFF, at(12, 3));
    assertEquals(0xFFFFFF, at(1, 14));
  }

  @Test
  public void theColourAndTexCoordsGivenAreDrawn() {
    ffp.ffpColor3ub(0, 255, 0);
    ffp.ffpRectf(-1, -1, 0, 0);
    ffp.ffpColor3fv(new float[] { 0, 0, 1 });
    ffp.ffpRectf(0, 0, 1, 1);
    // A single byte of 255 sets all three channels, as the white at (3, 3) shows.
    ffp.ffpColor1ub(255);
    ffp.ffpRectf(-1, 0, 0, 1);
    flush();
    assertEquals(0x00FF00, at(3, 12));
    assertEquals(0x0000FF, at(12, 3));
    assertEquals(0xFFFFFF, at(3, 3));

    // Coordinates 0..1 span the texture's mask: a 2 x 2 texture's texel 1 starts at 1.
    texture(FFP_TEXTURE_2D, FFP_RGB, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF);
    texture(FFP_DM_TEXTURE_2D, FFP_RGB, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x7F7F7F);
    ffp.ffpBegin(FFP_QUADS);
    // All four vertices keep (1, 0) on unit 0, so the quad samples texel 1, green. The DM
    // coordinate stays (0, 0) until the last vertex, and the DM texel there is white, which leaves
    // the green as it is at (3, 12).
    ffp.ffpTexCoord2fv(new float[] { 1, 0 });
    ffp.ffpDMTexCoord2f(0, 0);
    ffp.ffpVertex2f(-1, -1);
    ffp.ffpVertex2f(0, -1);
    ffp.ffpVertex2f(0, 0);
    ffp.ffpDMTexCoord2i(1, 1);
    ffp.ffpVertex2f(-1, 0);
    ffp.ffpEnd();
    flush();
    assertEquals(0x00FF00, at(3, 12));
    // The rect takes the last coordinates set, (1, 0) on unit 0 and (1, 1) on the DM unit, so it
    // combines the green texel with the grey one.
    ffp.ffpRectf(0, -1, 1, 0);
    flush();
    // Unit 1 (modulate) multiplies unit 0's green by its grey texel.
    assertEquals(0x007F00, at(12, 12));
  }

  @Test
  public void matricesMoveTheQuadAndTheStacksRefuseOverAndUnderflow() {
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    // The push saves the identity so that the pop below can restore it exactly.
    ffp.ffpPushMatrix();
    ffp.ffpTranslatef(0.5f, 0.5f, 0);
    // Scale then translate maps the rect -1..1 to 0..1. In column-major order the x scale is at
    // index 0 and the x translation at index 12, and the rect lands on the upper-right quadrant.
    ffp.ffpScalef(0.5f, 0.5f, 1);
    float[] moved = ffp.ffpGetFloatv(FFP_MODELVIEW_MATRIX, new float[16]);
    assertEquals(0.5f, moved[12], 0);
    assertEquals(0.5f, moved[0], 0);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(W * W / 4, lit());
    assertEquals(0xFFFFFF, at(12, 3));
    ffp.ffpPopMatrix();
    assertArrayEquals(MatrixUtil.IDENTITY, ffp.ffpGetFloatv(FFP_MODELVIEW_MATRIX, new float[16]), 0);
    refused("FFP_STACK_UNDERFLOW", () -> ffp.ffpPopMatrix());
    // After the pop the stack is back at its base. The 64th push is refused and the depth stays
    // 63, so a refused push changes no state.
    for (int i = 0; i < 63; i++) {
      ffp.ffpPushMatrix();
    }
    refused("FFP_STACK_OVERFLOW", () -> ffp.ffpPushMatrix());
    assertEquals(63, ffp.ffpGetInteger(FFP_MODELVIEW_STACK_DEPTH));

    ffp.ffpLoadIdentity();
    // A 90-degree turn about z has sin 1, which sits at index 1, and -sin, which sits at index 4,
    // in column-major order.
    ffp.ffpRotatef(90, 0, 0, 1);
    float[] rotated = ffp.ffpGetFloatv(FFP_MODELVIEW_MATRIX, new float[16]);
    assertEquals(1f, rotated[1], 1e-6);
    assertEquals(-1f, rotated[4], 1e-6);
    // rows is a translation by (3, 4) written row by row. Loading it transposed and multiplying by
    // it again adds the translations to (6, 8), which sit at indices 12 and 13. Multiplying by the
    // identity changes nothing.
    float[] rows = { 1, 0, 0, 3, 0, 1, 0, 4, 0, 0, 1, 0, 0, 0, 0, 1 };
    ffp.ffpLoadTransposeMatrixf(rows);
    ffp.ffpMultTransposeMatrixf(rows);
    ffp.ffpMultMatrixf(MatrixUtil.IDENTITY);
    float[] twice = ffp.ffpGetFloatv(FFP_MODELVIEW_MATRIX, new float[16]);
    assertEquals(6f, twice[12], 0);
    assertEquals(8f, twice[13], 0);
    ffp.ffpLoadMatrixf(MatrixUtil.IDENTITY);

    // A frustum projects a farther quad smaller, about the centre.
    ffp.ffpMatrixMode(FFP_PROJECTION);
    ffp.ffpFrustum(-1, 1, -1, 1, 1, 10);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // With near = 1, a quad at z = -2 projects x / -z = plus or minus 0.5, which is columns and
    // rows 4..12: an 8 x 8 block of 64 pixels around the centre.
    quad(-1, -1, 1, 1, -2, 0);
    flush();
    assertEquals(W * W / 4, lit());
    assertEquals(0xFFFFFF, at(8, 8));
    assertEquals(0, at(2, 2));
    // The viewport name is not a matrix mode and is rejected as a parameter.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpMatrixMode(FFP_VIEWPORT));
  }

  @Test
  public void cullingDropsTheFaceItNames() {
    ffp.ffpEnable(FFP_CULL_FACE);
    ffp.ffpColor3f(1, 0, 0);
    // Counter-clockwise front on the left, clockwise back on the right.
    draw(FFP_TRIANGLES, -1, -1, 0, -1, -1, 1, 0, -1, 0, 1, 1, -1);
    assertEquals(0xFF0000, at(2, 8));
    assertEquals(0, at(8, 12));
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    ffp.ffpCullFace(FFP_FRONT);
    draw(FFP_TRIANGLES, -1, -1, 0, -1, -1, 1, 0, -1, 0, 1, 1, -1);
    assertEquals(0, at(2, 8));
    assertEquals(0xFF0000, at(8, 12));
    ffp.ffpDisable(FFP_CULL_FACE);
    draw(FFP_TRIANGLES, -1, -1, 0, -1, -1, 1);
    assertEquals(0xFF0000, at(2, 8));
    // Front-and-back is refused here, although polygon mode accepts it.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpCullFace(FFP_FRONT_AND_BACK));
  }

  @Test
  public void polygonModesOffsetAndStipples() {
    ffp.ffpColor3f(1, 1, 1);
    // The outline of the rect -0.5..0.5 runs along column 4 and row 4 and around to 12, so the
    // centre stays dark. Point mode for the front face leaves just the 4 corners.
    ffp.ffpPolygonMode(FFP_FRONT_AND_BACK, FFP_LINE);
    ffp.ffpRectf(-0.5f, -0.5f, 0.5f, 0.5f);
    flush();
    assertEquals(0xFFFFFF, at(4, 8));
    assertEquals(0xFFFFFF, at(8, 4));
    assertEquals(0, at(8, 8));
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    ffp.ffpPolygonMode(FFP_FRONT, FFP_POINT);
    ffp.ffpRectf(-0.5f, -0.5f, 0.5f, 0.5f);
    flush();
    assertEquals(4, lit());
    ffp.ffpPolygonMode(FFP_FRONT_AND_BACK, FFP_FILL);

    // A coplanar quad wins the depth test only with its offset.
    ffp.ffpEnable(FFP_DEPTH_TEST);
    ffp.ffpClear(FFP_VIDEO_BUFFER | FFP_DEPTH_BUFFER);
    ffp.ffpRectf(-1, -1, 1, 1);
    ffp.ffpColor3f(1, 0, 0);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(0xFFFFFF, at(8, 8));
    // A negative offset unit moves the red quad nearer, so it passes the depth test against the
    // white quad drawn at the same depth.
    ffp.ffpPolygonOffset(0, -1);
    ffp.ffpEnable(FFP_POLYGON_OFFSET_FILL);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(0xFF0000, at(8, 8));
    ffp.ffpDisable(FFP_DEPTH_TEST);

    // The polygon stipple leaves every other column.
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    int[] rows = new int[32];
    // Every stipple word alternates its bits, and 32 words cover 32 rows. Half the pixels are
    // kept, with column 0 lit and column 1 dark; they are red from the colour set earlier.
    java.util.Arrays.fill(rows, 0xAAAAAAAA);
    ffp.ffpPolygonStipple(rows);
    ffp.ffpEnable(FFP_POLYGON_STIPPLE);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(W * W / 2, lit());
    assertEquals(0xFF0000, at(0, 5));
    assertEquals(0, at(1, 5));
    ffp.ffpDisable(FFP_POLYGON_STIPPLE);
    // A four-byte pattern is refused as an invalid value.
    refused("FFP_INVALID_VALUE", () -> ffp.ffpPolygonStipple(new byte[4]));
  }

  @Test
  public void lineWidthLineStippleAndPointSize() {
    ffp.ffpColor3f(1, 1, 1);
    // A width of 3 spreads the horizontal line over rows 7 to 9: 3 * 16 = 48 pixels.
    ffp.ffpLineWidth(3);
    draw(FFP_LINES, -1, 0, 1, 0);
    assertEquals(3 * W, lit());
    assertEquals(0xFFFFFF, at(5, 7));
    assertEquals(0xFFFFFF, at(5, 9));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    ffp.ffpLineWidth(1);
    // In 0x3333 the bits from the low end go on, on, off, off. With a repeat factor of 2 this
    // gives runs of 4 lit and 4 dark pixels, so 8 of 16 are lit, with column 3 lit and column 4
    // dark.
    ffp.ffpLineStipple(2, (short) 0x3333);
    ffp.ffpEnable(FFP_LINE_STIPPLE);
    draw(FFP_LINES, -1, 0, 1, 0);
    assertEquals(W / 2, lit());
    assertEquals(0xFFFFFF, at(3, 8));
    assertEquals(0, at(4, 8));

    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // Size 3 around pixel (8, 8) fills columns and rows 7 to 9: 9 pixels.
    ffp.ffpPointSize(3);
    draw(FFP_POINTS, 0, 0);
    assertEquals(9, lit());
    assertEquals(0xFFFFFF, at(7, 7));
    assertEquals(0xFFFFFF, at(9, 9));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpLineWidth(0));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpPointSize(17));
  }

  /**
   * Builds each picture on a fresh FFP bound to its own array, so the modes and techniques set
   * here cannot leak into the others. The coordinates reach 2 on a 2 x 2 texture and the vertex
   * depths differ, so both texel lookup and depth interpolation are exercised.
   */
  private int[] picture(int mode, int technique) {
    int[] out = new int[W * W];
    FFP other = bind(new FFP(), out);
    other.ffpRenderMode(mode);
    other.ffpRenderTechnique(technique);
    other.ffpBindTexture(FFP_TEXTURE_2D, 1);
    other.ffpTexImage2D(FFP_TEXTURE_2D, FFP_RGB, new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF }, 2, 2);
    other.ffpEnable(FFP_TEXTURE_2D);
    other.ffpColor3f(1, 1, 1);
    other.ffpBegin(FFP_TRIANGLES);
    other.ffpTexCoord2f(0, 0);
    other.ffpVertex3f(-1, -1, 0);
    other.ffpTexCoord2f(2, 0);
    other.ffpVertex3f(1, -1, 0.5f);
    other.ffpTexCoord2f(0, 2);
    other.ffpVertex3f(-1, 1, -0.5f);
    other.ffpEnd();
    other.ffpFlush(FFP_SINGLE_THREADED);
    return out;
  }

  @Test
  public void forwardAndDeferredGiveTheSamePictureInBothRenderModes() {
    // The deferred, normal-mode picture is the reference. Texel 0 (red) lies near the first
    // vertex, texel 1 (green) further right and texel 2 (blue) higher up.
    int[] deferred = picture(FFP_RENDER_MODE_NORMAL, FFP_RENDER_TECHNIQUE_DEFERRED);
    assertEquals(0xFF0000, deferred[2 + 13 * W]);
    assertEquals(0x00FF00, deferred[10 + 13 * W]);
    assertEquals(0x0000FF, deferred[2 + 4 * W]);
    assertArrayEquals(deferred, picture(FFP_RENDER_MODE_NORMAL, FFP_RENDER_TECHNIQUE_FORWARD));
    assertArrayEquals(deferred, picture(FFP_RENDER_MODE_COVERAGE, FFP_RENDER_TECHNIQUE_DEFERRED));
    // Coverage with the forward technique is checked at one sample pixel only.
    int[] coverageForward = picture(FFP_RENDER_MODE_COVERAGE, FFP_RENDER_TECHNIQUE_FORWARD);
    assertEquals(0x00FF00, coverageForward[10 + 13 * W]);
    // A render-mode constant passed as a technique is refused.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpRenderTechnique(FFP_RENDER_MODE_NORMAL));
  }

  @Test
  public void aClipPlaneCutsAwayHalfOfAQuadAndOfALine() {
    ffp.ffpMatrixMode(FFP_PROJECTION);
    // With -2..2 mapped onto 16 pixels, the plane (1, 0, 0, -1) keeps x - 1 >= 0, which starts at
    // column (1 + 2) * 4 = 12. The rect covers the upper rows and the line at y = -1 falls on row
    // 12.
    ffp.ffpOrtho(-2, 2, -2, 2, -1, 1);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpClipPlane(FFP_CLIP_PLANE0, new float[] { 1, 0, 0, -1 });
    ffp.ffpEnable(FFP_CLIP_PLANE0);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-2, 0, 2, 2);
    draw(FFP_LINES, -2, -1, 2, -1);
    // Eye-space x >= 1 is screen column 12 onwards, for the quad and the line alike.
    assertEquals(0xFFFFFF, at(12, 3));
    assertEquals(0, at(11, 3));
    assertEquals(0xFFFFFF, at(12, 12));
    assertEquals(0, at(11, 12));
    assertNotEquals(0, lit());
    ffp.ffpDisable(FFP_CLIP_PLANE0);
    // A plane needs four coefficients, so an array of 3 is refused.
    refused("FFP_INVALID_VALUE", () -> ffp.ffpClipPlane(FFP_CLIP_PLANE0, new float[3]));
  }
}
