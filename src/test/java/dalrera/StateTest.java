/*
 * Switches on each capability in ENABLES alone and checks that only it reads as enabled, then sets
 * matrix, shading, polygon and stipple state and reads each value back through getInteger,
 * getIntegerv, getFloatv and getString. Queries inside begin and end, and unknown query names, are
 * checked to be refused.
 */
package dalrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** State queries: each setter reads back under its own name. */
public class StateTest extends Canvas {
  private static final int[] ENABLES = { FFP_TEXTURE_2D, FFP_DM_TEXTURE_2D, FFP_CLIP_PLANE0, FFP_CLIP_PLANE5,
      FFP_CULL_FACE, FFP_DEPTH_TEST, FFP_POLYGON_OFFSET_FILL, FFP_POLYGON_OFFSET_LINE, FFP_POLYGON_OFFSET_POINT,
      FFP_LINE_STIPPLE, FFP_POLYGON_STIPPLE, FFP_LIGHTING, FFP_COLOR_MATERIAL, FFP_NORMALIZE, FFP_ALPHA_TEST,
      FFP_FOG };

  @Test
  public void eachEnableReadsBackAloneAndEachSetterReadsBack() {
    // Each code is disabled again before the next pass, so the inner loop can require that exactly
    // one reads as enabled.
    for (int code : ENABLES) {
      ffp.ffpEnable(code);
      for (int other : ENABLES) {
        assertEquals(Integer.toHexString(other), other == code, ffp.ffpIsEnabled(other));
      }
      ffp.ffpDisable(code);
      assertFalse(ffp.ffpIsEnabled(code));
    }
    refused("FFP_INVALID_PARAM", () -> ffp.ffpEnable(FFP_SHADE_MODEL));
    refused("FFP_INVALID_PARAM", () -> ffp.ffpIsEnabled(FFP_SHADE_MODEL));

    ffp.ffpMatrixMode(FFP_PROJECTION);
    ffp.ffpPushMatrix();
    // Ortho over a width of 4 gives an x scale of 2 / 4 = 0.5 at index 0, and the push raises the
    // projection depth from 0 to 1.
    ffp.ffpOrtho(-2, 2, -1, 1, -1, 1);
    assertEquals(FFP_PROJECTION, ffp.ffpGetInteger(FFP_MATRIX_MODE));
    assertEquals(1, ffp.ffpGetInteger(FFP_PROJECTION_STACK_DEPTH));
    assertEquals(0.5f, ffp.ffpGetFloatv(FFP_PROJECTION_MATRIX, new float[16])[0], 0);
    // Texture targets double as matrix modes, each selecting its own texture matrix.
    ffp.ffpMatrixMode(FFP_TEXTURE_2D);
    ffp.ffpScalef(2, 2, 1);
    assertEquals(2f, ffp.ffpGetFloatv(FFP_TEXTURE_MATRIX, new float[16])[5], 0);
    ffp.ffpMatrixMode(FFP_DM_TEXTURE_2D);
    ffp.ffpTranslatef(1, 0, 0);
    assertEquals(1f, ffp.ffpGetFloatv(FFP_DM_TEXTURE_MATRIX, new float[16])[12], 0);

    ffp.ffpShadeModel(FFP_SMOOTH);
    ffp.ffpSmoothModel(FFP_PHONG);
    // Setting only the back mode leaves the front at its fill default.
    ffp.ffpPolygonMode(FFP_BACK, FFP_LINE);
    ffp.ffpLineStipple(3, (short) 0x00FF);
    assertEquals(FFP_SMOOTH, ffp.ffpGetInteger(FFP_SHADE_MODEL));
    assertEquals(FFP_PHONG, ffp.ffpGetInteger(FFP_SMOOTH_MODEL));
    assertEquals(FFP_FILL, ffp.ffpGetInteger(FFP_POLYGON_MODE_FRONT));
    assertEquals(FFP_LINE, ffp.ffpGetInteger(FFP_POLYGON_MODE_BACK));
    assertEquals(0x00FF, ffp.ffpGetInteger(FFP_LINE_STIPPLE_PATTERN));
    assertEquals(3, ffp.ffpGetInteger(FFP_LINE_STIPPLE_REPEAT));
    assertArrayEquals(new int[] { FFP_LINE }, ffp.ffpGetIntegerv(FFP_POLYGON_MODE_BACK, new int[1]));
    assertEquals(64, ffp.ffpGetInteger(FFP_MAX_MODELVIEW_STACK_DEPTH));
    assertEquals(128, ffp.ffpGetInteger(FFP_MAX_LIGHTS));
    assertEquals("1.0.4", ffp.ffpGetString(FFP_VERSION));
    assertEquals("Envel Graphics", ffp.ffpGetString(FFP_VENDOR));

    assertEquals(FFP_NONE, ffp.ffpGetCurrentMode());
    ffp.ffpBegin(FFP_LINES);
    assertEquals(FFP_LINES, ffp.ffpGetCurrentMode());
    // State queries are refused between begin and end, and end closes the primitive again.
    refused("FFP_INVALID_OPERATION", () -> ffp.ffpGetInteger(FFP_SHADE_MODEL));
    ffp.ffpEnd();
    refused("FFP_INVALID_PARAM", () -> ffp.ffpGetString(FFP_RENDER_MODE_NORMAL));
    refused("FFP_INVALID_PARAM", () -> ffp.ffpGetFloatv(FFP_VIEWPORT, new float[16]));
  }
}
