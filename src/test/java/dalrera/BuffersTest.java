/*
 * Checks the frame-wide parts of FFP, namely viewport, clear masks, threaded flushing, depth, ID,
 * accumulation and coverage buffers and post-processing, by drawing rectangles and quads through
 * the Canvas ffp and reading results back with at, ffpGetFloatv and ffpGetIDAt. Depth and ID
 * values are read straight after drawing, while colours are read after a flush. flushed builds a
 * separate FFP bound to its own array, so thread counts can be compared without touching the
 * shared one.
 */
package dalrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Output, viewport, clearing, flushing and the per-pixel buffers. */
public class BuffersTest extends Canvas {
  @Test
  public void viewportLimitsDrawingAndReadsBack() {
    // The viewport spans columns 8 to 15 and rows 0 to 7; the rectangle from -1 to 1 fills exactly
    // that area, so (7, 4) and (12, 8) lie just outside it.
    ffp.ffpViewport(8, 0, 8, 8);
    assertArrayEquals(new int[] { 8, 0, 8, 8 }, ffp.ffpGetIntegerv(FFP_VIEWPORT, new int[4]));
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(0xFFFFFF, at(8, 0));
    assertEquals(0xFFFFFF, at(15, 7));
    assertEquals(0, at(7, 4));
    assertEquals(0, at(12, 8));
    ffp.ffpViewport(12, 12, 8, 8);
    // The requested 8 by 8 area starting at 12 is clipped to the 16-pixel output, which leaves 4
    // by 4.
    assertArrayEquals(new int[] { 12, 12, 4, 4 }, ffp.ffpGetIntegerv(FFP_VIEWPORT, new int[4]));
    // 10 ints cannot hold 4 by 4 = 16 pixels.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpVideoOutput(new int[10], 4, 4));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpViewport(0, 0, 0, 4));
  }

  @Test
  public void clearResetsTheBuffersOfItsBits() {
    ffp.ffpIDWritemask(1);
    ffp.ffpIDVal(5);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    // Copies the white frame into the accumulation buffer before the clear.
    ffp.ffpAccum(FFP_LOAD, 1);
    ffp.ffpClearColor(0, 0, 255);
    ffp.ffpClear(FFP_VIDEO_BUFFER | FFP_DEPTH_BUFFER | FFP_ID_BUFFER);
    assertEquals(0x0000FF, at(3, 3));
    assertEquals(1f, ffp.ffpGetFloatv(FFP_DEPTH_BUFFER, new float[W * W])[3], 0);
    assertEquals(0, ffp.ffpGetIDAt(3, 3));
    // The clear left the accumulation buffer alone, so returning it restores the white.
    ffp.ffpAccum(FFP_RETURN, 1);
    assertEquals(0xFFFFFF, at(3, 3));

    ffp.ffpIDVal(6);
    ffp.ffpRectf(-1, -1, 1, 1);
    ffp.ffpClear(FFP_VIDEO_BUFFER | FFP_ID_BUFFER);
    assertEquals(0, ffp.ffpGetIDAt(3, 3));
    // Without the depth bit the clear keeps the rectangle's depth; z 0 maps to 0.5, as z -0.5 maps
    // to 0.25 below.
    assertEquals(0.5f, ffp.ffpGetFloatv(FFP_DEPTH_BUFFER, new float[W * W])[3], 0);

    ffp.ffpClearAccum(255, 0, 0);
    ffp.ffpClear(FFP_ACCUM_BUFFER);
    ffp.ffpAccum(FFP_RETURN, 1);
    assertEquals(0xFF0000, at(3, 3));
  }

  /**
   * A smooth-shaded triangle with a red, a green and a blue corner, drawn on a fresh FFP and
   * flushed in the given mode.
   */
  private int[] flushed(int threads, int mode) {
    int[] out = new int[W * W];
    FFP other = bind(new FFP(), out);
    other.ffpVideoPropertyi(FFP_VIDEO_THREAD_COUNT, threads);
    other.ffpShadeModel(FFP_SMOOTH);
    other.ffpBegin(FFP_TRIANGLES);
    other.ffpColor3f(1, 0, 0);
    other.ffpVertex2f(-1, -1);
    other.ffpColor3f(0, 1, 0);
    other.ffpVertex2f(1, -1);
    other.ffpColor3f(0, 0, 1);
    other.ffpVertex2f(0, 1);
    other.ffpEnd();
    other.ffpFlush(mode);
    return out;
  }

  @Test
  public void everyThreadCountFlushesTheSameImage() {
    int[] single = flushed(FFP_THREAD_COUNT_ALL, FFP_SINGLE_THREADED);
    assertNotEquals(0, single[8 + 12 * W]);
    // Runs every thread-count constant from ALL up to QUARTER and checks each multi-threaded flush
    // against the single-threaded image.
    for (int threads = FFP_THREAD_COUNT_ALL; threads <= FFP_THREAD_COUNT_QUARTER; threads++) {
      assertArrayEquals(single, flushed(threads, FFP_MULTI_THREADED));
    }
    // 0 is neither flush mode.
    refused("FFP_INVALID_PARAM", () -> ffp.ffpFlush(0));
  }

  @Test(timeout = 10000)
  public void aThreadedFlushResolvesThePixelsLeftOverByTheSlices() {
    int[] out = new int[9];
    ffp.ffpVideoOutput(out, 3, 3);
    ffp.ffpVideoPropertyi(FFP_VIDEO_COLOR_DITHER, FFP_FALSE);
    ffp.ffpClearColor(255, 255, 255);
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    // Zeroing the array after the clear shows that the flush writes all 9 pixels again, including
    // any that the slices leave over.
    java.util.Arrays.fill(out, 0);
    ffp.ffpFlush(FFP_MULTI_THREADED);
    for (int c : out) {
      assertEquals(0xFFFFFF, c);
    }
    // A slice whose queuing is interrupted is still resolved, and the flush returns.
    java.util.Arrays.fill(out, 0);
    // The interrupt flag is set before the flush, and the 10-second timeout catches a flush that
    // never returns.
    Thread.currentThread().interrupt();
    ffp.ffpFlush(FFP_MULTI_THREADED);
    for (int c : out) {
      assertEquals(0xFFFFFF, c);
    }
  }

  @Test
  public void depthTestKeepsTheNearerSurface() {
    ffp.ffpEnable(FFP_DEPTH_TEST);
    ffp.ffpColor3f(1, 0, 0);
    // The red quad at z -0.5 is nearer than the green one at 0.5, so red wins where they overlap;
    // depth is (z + 1) / 2, giving 0.25, 0.75 and 1 for the cleared background.
    quad(-1, -1, 0.5f, 0.5f, -0.5f, 0);
    ffp.ffpColor3f(0, 1, 0);
    quad(-0.5f, -0.5f, 1, 1, 0.5f, 0);
    flush();
    assertEquals(0xFF0000, at(6, 10));
    assertEquals(0x00FF00, at(14, 2));
    float[] depth = ffp.ffpGetFloatv(FFP_DEPTH_BUFFER, new float[W * W]);
    assertEquals(0.25f, depth[6 + 10 * W], 1e-6);
    assertEquals(0.75f, depth[14 + 2 * W], 1e-6);
    assertEquals(1f, depth[0], 0);

    ffp.ffpDepthWritemask(0);
    ffp.ffpColor3f(0, 0, 1);
    // The nearer blue quad passes the test, but with the write mask off the stored depth stays
    // 0.25.
    quad(-1, -1, 1, 1, -0.9f, 0);
    assertEquals(0.25f, ffp.ffpGetFloatv(FFP_DEPTH_BUFFER, new float[W * W])[6 + 10 * W], 1e-6);
    refused("FFP_INVALID_PARAM", () -> ffp.ffpDepthWritemask(2));
  }

  @Test
  public void depthViewShowsGreyLevels() {
    ffp.ffpMatrixMode(FFP_PROJECTION);
    ffp.ffpOrtho(-1, 1, -1, 1, -1, 10);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpColor3f(1, 0, 0);
    quad(-1, -1, 1, 1, -4, 0);
    // Switching back to colour and flushing again shows the red without a redraw.
    ffp.ffpVideoReturnData(FFP_RETURN_DEPTH_VIDEO);
    flush();
    // depth (4 + 1) / 11 times w 1 over the far plane 10, scaled by 2550
    int grey = (int) (5f / 11 / 10 * 2550);
    assertEquals(grey * 0x010101, at(8, 8));
    ffp.ffpVideoReturnData(FFP_RETURN_COLOR_VIDEO);
    flush();
    assertEquals(0xFF0000, at(8, 8));
  }

  @Test
  public void idBufferPicksTheShape() {
    ffp.ffpIDWritemask(1);
    ffp.ffpIDVal(7);
    ffp.ffpRectf(-1, -1, 0, 0);
    // Y -1 is the bottom rows, so (2, 12) lies in the lower-left quadrant and (12, 2) does not.
    assertEquals(7, ffp.ffpGetIDAt(2, 12));
    assertEquals(0, ffp.ffpGetIDAt(12, 2));
    ffp.ffpIDWritemask(0);
    ffp.ffpIDVal(8);
    ffp.ffpRectf(-1, -1, 1, 1);
    // With the write mask off, the second rectangle leaves the ID buffer at 0.
    assertEquals(0, ffp.ffpGetIDAt(12, 2));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpGetIDAt(W, W));
  }

  @Test
  public void accumulationOperations() {
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    ffp.ffpAccum(FFP_LOAD, 0.5f);
    ffp.ffpAccum(FFP_RETURN, 1);
    // The accumulation buffer counts 1 as full intensity: loading at 0.5 returns 0x7F.
    assertEquals(0x7F7F7F, at(5, 5));
    ffp.ffpAccum(FFP_ACCUM, 0.5f);
    ffp.ffpAccum(FFP_MULT, 0.5f);
    ffp.ffpAccum(FFP_RETURN, 1);
    // The frame now holds 0x7F, so ACCUM adds about 0.25 to the buffer, giving 0.75, and MULT
    // halves that to about 0.375, which returns as 0x5F.
    assertEquals(0x5F5F5F, at(5, 5));
    ffp.ffpAccum(FFP_ADD, 1);
    ffp.ffpAccum(FFP_RETURN, 1);
    // Adding 1 pushes the value past full intensity, and the return clamps it to white.
    assertEquals(0xFFFFFF, at(5, 5));
    refused("FFP_INVALID_PARAM", () -> ffp.ffpAccum(FFP_VIDEO_GAMMA, 1));
  }

  @Test
  public void postProcessingGammaDitherAndStippleBlend() {
    ffp.ffpColor3f(0.2f, 0.2f, 0.2f);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    int plain = at(3, 3);
    ffp.ffpVideoPropertyf(FFP_VIDEO_GAMMA, 1.5f);
    flush();
    // A gamma of 1.5 makes the 0.2 grey brighter than it is with a gamma of 1.
    assertTrue((at(3, 3) & 0xFF) > (plain & 0xFF));
    ffp.ffpVideoPropertyf(FFP_VIDEO_GAMMA, 1);

    // The dither maps every pixel through the colormap.
    ffp.ffpVideoPropertyi(FFP_VIDEO_COLOR_DITHER, FFP_TRUE);
    for (int i = 0; i < 256; i++) {
      // Every colormap entry has green only, so any pixel the dither maps has red and blue at 0.
      ffp.ffpColormapEntry(i, 0, i, 0);
    }
    flush();
    int[] matrix0 = px.clone();
    for (int c : matrix0) {
      assertEquals(0, c & 0xFF00FF);
    }
    ffp.ffpVideoPropertyi(FFP_VIDEO_DITHER_MATRIX, FFP_VIDEO_DITHER_MATRIX1);
    ffp.ffpColormapCreate(7, 9, 4);
    flush();
    assertFalse(java.util.Arrays.equals(matrix0, px));
    refused("FFP_INVALID_VALUE", () -> ffp.ffpVideoPropertyi(FFP_VIDEO_DITHER_MATRIX, FFP_VIDEO_DITHER_MATRIX3 + 1));
    // The accepted 7 x 9 x 4 makes 252 entries, while the refused 8 x 8 x 5 makes 320, more than
    // the 256 loaded above.
    refused("FFP_INVALID_VALUE", () -> ffp.ffpColormapCreate(8, 8, 5));

    // Stippled pixels are averaged with their neighbours.
    ffp.ffpVideoPropertyi(FFP_VIDEO_COLOR_DITHER, FFP_FALSE);
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    byte[] columns = new byte[128];
    // 0xAA sets bits 7, 5, 3 and 1, so even columns are drawn and odd columns are skipped.
    java.util.Arrays.fill(columns, (byte) 0xAA);
    ffp.ffpPolygonStipple(columns);
    ffp.ffpEnable(FFP_POLYGON_STIPPLE);
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(0xFFFFFF, at(4, 4));
    ffp.ffpVideoPropertyi(FFP_VIDEO_BLEND_STIPPLED_REGIONS, FFP_TRUE);
    flush();
    // A drawn white pixel averaged with its unlit neighbours becomes 0x7F7F7F, and the skipped
    // pixel at (5, 4) stays black.
    assertEquals(0x7F7F7F, at(4, 4));
    assertEquals(0x7F7F7F, at(8, 14));
    assertEquals(0, at(5, 4));
  }

  @Test
  public void statisticsCountDrawnPolygonsUntilTheFlush() {
    ffp.ffpRectf(-1, -1, 0, 0);
    ffp.ffpBegin(FFP_TRIANGLES);
    ffp.ffpVertex2f(0, 0);
    ffp.ffpVertex2f(1, 0);
    ffp.ffpVertex2f(1, 1);
    ffp.ffpEnd();
    assertEquals(3, ffp.ffpGetInteger(FFP_RENDERED_POLYGON_COUNT));
    // The rectangle and the triangle give 3 in the rendered count and 2 in the frame count.
    assertEquals(2, ffp.ffpGetInteger(FFP_FRAME_POLYGON_COUNT));
    flush();
    // The flush resets the rendered count; the frame count is reset only by ffpResetStatistics.
    assertEquals(0, ffp.ffpGetInteger(FFP_RENDERED_POLYGON_COUNT));
    ffp.ffpRectf(-1, -1, 0, 0);
    ffp.ffpResetStatistics();
    assertEquals(0, ffp.ffpGetInteger(FFP_FRAME_POLYGON_COUNT));
  }

  @Test
  public void coverageBufferFillsAndMasksLaterDrawing() {
    ffp.ffpRenderMode(FFP_RENDER_MODE_COVERAGE);
    ffp.ffpCoverageWritemask(1);
    ffp.ffpColor3f(1, 0, 0);
    ffp.ffpRectf(-1, -1, 0, 1);
    assertFalse(ffp.ffpCoverageBufferFilled());
    ffp.ffpColor3f(0, 1, 0);
    ffp.ffpRectf(-1, -1, 1, 1);
    // The green rectangle fills only the right half that the red one left uncovered, after which
    // the buffer reports full.
    assertTrue(ffp.ffpCoverageBufferFilled());
    flush();
    assertEquals(0xFF0000, at(3, 3));
    assertEquals(0x00FF00, at(12, 3));

    // Rendering to the coverage buffer marks only; the coverage test draws only where marked.
    ffp.ffpClear(0x1F00);
    ffp.ffpCoverageWritemask(0);
    ffp.ffpRenderToCoverageBuffer(1);
    ffp.ffpRectf(-1, -1, 0, 1);
    ffp.ffpRenderToCoverageBuffer(0);
    ffp.ffpCoverageTest(1);
    ffp.ffpColor3f(0, 0, 1);
    ffp.ffpRectf(-1, -1, 1, 1);
    flush();
    assertEquals(0x0000FF, at(3, 3));
    // The red rectangle marked the left half without colouring it, and the blue rectangle drawn
    // under the coverage test appears only there.
    assertEquals(0, at(12, 3));
    // The write mask is off, so half the buffer stays unmarked.
    assertFalse(ffp.ffpCoverageBufferFilled());

    ffp.ffpRenderMode(FFP_RENDER_MODE_NORMAL);
    // Outside coverage mode the query is refused.
    refused("FFP_INVALID_OPERATION", () -> ffp.ffpCoverageBufferFilled());
  }
}
