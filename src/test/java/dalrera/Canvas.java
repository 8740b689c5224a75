package dalrera;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;

/** A 16 x 16 output bound to a new FFP, cleared, with the colour dither off. */
abstract class Canvas implements FFPC {
  static final int W = 16;
  int[] px = new int[W * W];
  FFP ffp = new FFP();
  FFPAUX aux = new FFPAUX(ffp);

  @Before
  public void bind() {
    bind(ffp, px);
  }

  /** Also binds the second FFP of a test that compares two pictures. */
  static FFP bind(FFP ffp, int[] out) {
    ffp.ffpVideoOutput(out, W, W);
    ffp.ffpVideoPropertyi(FFP_VIDEO_COLOR_DITHER, FFP_FALSE);
    ffp.ffpClear(0x1F00);
    return ffp;
  }

  int at(int x, int y) {
    return px[x + y * W];
  }

  void flush() {
    ffp.ffpFlush(FFP_SINGLE_THREADED);
  }

  /** Pixels that are not black. */
  int lit() {
    int n = 0;
    for (int c : px) {
      if (c != 0) {
        n++;
      }
    }
    return n;
  }

  /** A quad from (x0, y0) to (x1, y1) at depth z with texture coordinates 0 to s. */
  void quad(float x0, float y0, float x1, float y1, float z, float s) {
    ffp.ffpBegin(FFP_QUADS);
    ffp.ffpTexCoord2f(0, 0);
    ffp.ffpVertex3f(x0, y0, z);
    ffp.ffpTexCoord2f(s, 0);
    ffp.ffpVertex3f(x1, y0, z);
    ffp.ffpTexCoord2f(s, s);
    ffp.ffpVertex3f(x1, y1, z);
    ffp.ffpTexCoord2f(0, s);
    ffp.ffpVertex3f(x0, y1, z);
    ffp.ffpEnd();
  }

  void texture(int target, int format, int... texels) {
    ffp.ffpBindTexture(target, target);
    int side = (int) Math.sqrt(texels.length);
    ffp.ffpTexImage2D(target, format, texels, side, side);
    ffp.ffpEnable(target);
  }

  static void refused(String error, Runnable call) {
    try {
      call.run();
      fail("accepted");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("FFP exited due to error: (" + error + ")"));
    }
  }
}
