/*
 * Checks the FFPAUX shapes, quadrics and view helpers by drawing them through the ffp and aux that
 * Canvas provides, then asserting on single pixels or on the value lit returns. The helper drawn
 * resets only the clear, the current matrix, a 0.4 scale and a white colour, so projection, depth
 * test, lighting and texture state set between calls carry over to the calls that follow within a
 * test.
 */
package dalrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FFPAUX shapes, quadrics and view helpers, drawn through an FFP. */
public class AuxTest extends Canvas {
  private int drawn(Runnable shape) {
    ffp.ffpClear(0x1F00);
    ffp.ffpLoadIdentity();
    // The scale follows the identity load, so every shape is drawn at 0.4 of its size under
    // whatever projection is current.
    ffp.ffpScalef(0.4f, 0.4f, 0.4f);
    ffp.ffpColor3f(1, 1, 1);
    shape.run();
    flush();
    // Returns lit after the flush; the tests compare it as a count, for example against half of a
    // filled disk.
    return lit();
  }

  @Test
  public void solidShapesCoverTheCentreAndWireShapesOutlineThem() {
    // Each row pairs a solid shape with the wire version of the same shape.
    Runnable[][] shapes = {
        { () -> aux.auxSolidCube(1), () -> aux.auxWireCube(1) },
        { () -> aux.auxSolidSphere(1), () -> aux.auxWireSphere(1) },
        { () -> aux.auxSolidCone(1, 1, 8, 2), () -> aux.auxWireCone(1, 1, 8, 2) },
        { () -> aux.auxSolidTetrahedron(), () -> aux.auxWireTetrahedron() },
        { () -> aux.auxSolidOctahedron(), () -> aux.auxWireOctahedron() },
        { () -> aux.auxSolidIcosahedron(), () -> aux.auxWireIcosahedron() },
        { () -> aux.auxSolidDodecahedron(), () -> aux.auxWireDodecahedron() } };
    for (Runnable[] shape : shapes) {
      drawn(shape[0]);
      // Each solid covers the centre in white, while its wire form only has to draw at least one
      // pixel.
      assertEquals(0xFFFFFF, at(8, 8));
      int wire = drawn(shape[1]);
      assertTrue(wire > 0);
    }
    drawn(() -> aux.auxWireCube(1));
    // Edges alone leave the centre of the wire cube unlit, which tells the wire form apart from
    // the solid one.
    assertEquals(0, at(8, 8));
    // The torus has its hole in the middle.
    drawn(() -> aux.auxSolidTorus(0.3f, 1));
    assertEquals(0, at(8, 8));
    // A pixel 4 rows from the centre falls on the ring itself.
    assertEquals(0xFFFFFF, at(8, 4));
    drawn(() -> aux.auxWireTorus(0.3f, 1, 8, 8));
    assertEquals(0xFFFFFF, at(8, 4));
  }

  @Test
  public void quadricStylesOrientationsNormalsAndTexCoords() {
    // Inner radius 0 and outer radius 2, shrunk by the 0.4 scale to 0.8.
    int filled = drawn(() -> aux.auxDisk(0, 2, 16, 2, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    assertEquals(0xFFFFFF, at(8, 8));
    int outline = drawn(() -> aux.auxDisk(0, 2, 16, 2, FFPAUX_SILHOUETTE, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    assertEquals(0, at(8, 8));
    assertEquals(0xFFFFFF, at(8, 1));
    // The silhouette draws only the outer boundary, so it lights less than half of what the filled
    // disk does.
    assertTrue(outline < filled / 2);
    drawn(() -> aux.auxDisk(0, 2, 16, 2, FFPAUX_LINE, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    assertEquals(0xFFFFFF, at(8, 4));
    int points = drawn(() -> aux.auxDisk(0.5f, 2, 16, 2, FFPAUX_POINT, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    // The bound of 48 allows 16 slices on each of the 3 rings that 2 loops give from inner radius
    // 0.5 out to 2; points that land on the same pixel lower the count.
    assertTrue(points > 16 && points <= 48);
    // A quarter from +y toward +x.
    drawn(() -> aux.auxPartialDisk(0, 2, 16, 2, 0, 90, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    assertEquals(0xFFFFFF, at(10, 5));
    // With a 90-degree sweep, a pixel on one side of the centre is covered and its mirror across
    // the diagonal is not.
    assertEquals(0, at(5, 10));
    // A sweep of -360 is the whole disk.
    assertEquals(filled, drawn(() -> aux.auxPartialDisk(0, 2, 16, 2, 30, -360, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE)));

    // Lit from the front, the outside of a sphere faces the light and its inside does not.
    ffp.ffpMatrixMode(FFP_PROJECTION);
    // The depth range from -2 to 2 holds the whole sphere of radius 2 times 0.4 = 0.8.
    ffp.ffpOrtho(-1, 1, -1, 1, -2, 2);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpEnable(FFP_DEPTH_TEST);
    ffp.ffpEnable(FFP_LIGHTING);
    ffp.ffpEnableLight(0);
    drawn(() -> aux.auxSphere(2, 16, 8, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    int outside = at(8, 8);
    drawn(() -> aux.auxSphere(2, 16, 8, FFPAUX_FILL, FFPAUX_INSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    // Only the low byte, the blue channel, is compared, and the outside must be brighter than the
    // inside by more than 0x80.
    assertTrue((outside & 0xFF) > (at(8, 8) & 0xFF) + 0x80);
    drawn(() -> aux.auxSphere(2, 16, 8, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_NONE, FFPAUX_FALSE));
    // Without normals, lighting gives the centre a different colour than smooth normals do.
    assertNotEquals(outside, at(8, 8));
    ffp.ffpDisable(FFP_LIGHTING);

    // Texture coordinates wrap the sphere; a cylinder is seen from its side.
    texture(FFP_TEXTURE_2D, FFP_RGB, 0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00);
    ffp.ffpMatrixMode(FFP_TEXTURE_2D);
    // Scaling the texture matrix by 2 repeats the red and green texels twice over the coordinates
    // the sphere generates.
    ffp.ffpScalef(2, 2, 1);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    drawn(() -> aux.auxSphere(2, 16, 8, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_TRUE));
    assertNotEquals(at(3, 8), at(12, 8));
    ffp.ffpDisable(FFP_TEXTURE_2D);
    drawn(() -> {
      // The rotation turns the cylinder's axis so that it is seen from its side, which covers (8,
      // 10) and leaves (8, 5) empty.
      ffp.ffpRotatef(90, 1, 0, 0);
      aux.auxCylinder(1, 1, 2, 16, 2, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_FLAT, FFPAUX_FALSE);
    });
    assertEquals(0xFFFFFF, at(8, 10));
    assertEquals(0, at(8, 5));
    drawn(() -> aux.auxCone(2, 2, 16, 2, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
    assertEquals(0xFFFFFF, at(8, 8));
    // A single slice is refused.
    refused("FFP_INVALID_VALUE", () -> aux.auxDisk(0, 2, 1, 2, FFPAUX_FILL, FFPAUX_OUTSIDE, FFPAUX_SMOOTH, FFPAUX_FALSE));
  }

  @Test
  public void viewHelpersProjectUnprojectLookAndPick() {
    ffp.ffpMatrixMode(FFP_PROJECTION);
    aux.auxPerspective(90, 1, 1, 10);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    aux.auxLookAt(0, 0, 5, 0, 0, 0, 0, 1, 0);
    float[] model = ffp.ffpGetFloatv(FFP_MODELVIEW_MATRIX, new float[16]);
    float[] proj = ffp.ffpGetFloatv(FFP_PROJECTION_MATRIX, new float[16]);
    int[] viewport = ffp.ffpGetIntegerv(FFP_VIEWPORT, new int[4]);
    float[] win = new float[3];
    assertEquals(1, aux.auxProject(1, 2, -1, model, proj, viewport, win));
    // The eye is 6 away: x 1 and y 2 land at 1/6 and 2/6 of the half-width from the centre.
    assertEquals(8 + 8f / 6, win[0], 1e-4);
    assertEquals(8 + 16f / 6, win[1], 1e-4);
    float[] obj = new float[3];
    assertEquals(1, aux.auxUnProject(win[0], win[1], win[2], model, proj, viewport, obj));
    // Unprojecting the window point gives back the object point to within 1e-3.
    assertArrayEquals(new float[] { 1, 2, -1 }, obj, 1e-3f);

    // The look-at point is drawn at the centre.
    ffp.ffpColor3f(1, 1, 1);
    ffp.ffpBegin(FFP_POINTS);
    ffp.ffpVertex3f(0, 0, 0);
    ffp.ffpEnd();
    flush();
    // Only one pixel lights, and it is the centre.
    assertEquals(1, lit());
    assertEquals(0xFFFFFF, at(8, 8));

    // A pick matrix around window (12, 12) blows that corner up to the whole output.
    ffp.ffpMatrixMode(FFP_PROJECTION);
    ffp.ffpLoadIdentity();
    // The pick region centred at (12, 12) with size 8 spans 8 to 16 on each axis; the rectangle
    // from 12 to 16 is half of each axis, so it fills a quarter of the output, W * W / 4 pixels.
    aux.auxPickMatrix(12, 12, 8, 8, viewport);
    aux.auxOrtho2D(0, 16, 0, 16);
    ffp.ffpMatrixMode(FFP_MODELVIEW);
    ffp.ffpLoadIdentity();
    ffp.ffpClear(FFP_VIDEO_BUFFER);
    ffp.ffpRectf(12, 12, 16, 16);
    flush();
    assertEquals(W * W / 4, lit());

    // (2, 0, 0) x (0, 3, 0) = (0, 0, 6), which normalizes to (0, 0, 1).
    assertArrayEquals(new float[] { 0, 0, 1 },
        FFPAUX.auxFaceNormal333fv(new float[] { 0, 0, 0 }, new float[] { 2, 0, 0 }, new float[] { 0, 3, 0 }), 0);
    refused("FFP_NULL_POINTER", () -> FFPAUX.auxFaceNormal333fv(null, new float[3], new float[3]));
  }
}
