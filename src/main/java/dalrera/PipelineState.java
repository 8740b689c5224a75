package dalrera;

/**
 * The pipeline's render state as FFP's public calls set it, the edge setup that both rasterizers
 * read, and the normal-mode drawing of triangles, lines and points into the pixel samples.
 */
final class PipelineState extends ContextOwner implements FFPC {
  // Shading: FFP_SMOOTH and FFP_PHONG.
  boolean shadeSmooth;
  boolean smoothHint;

  boolean textureHeadEnabled;
  boolean textureTailEnabled;

  /** FFP_FRONT, FFP_BACK. */
  boolean cullEnabled;
  int cullFace = FFP_BACK;

  /** FFP_POINT, FFP_LINE or FFP_FILL. */
  int frontPolygonMode = FFP_FILL;
  int backPolygonMode = FFP_FILL;

  /** FFP_RENDER_MODE_NORMAL draws here; FFP_RENDER_MODE_COVERAGE goes to TriangleRasterizer. */
  int renderMode = FFP_RENDER_MODE_NORMAL;
  boolean renderToCoverage;
  boolean coverageTest;
  boolean coverageWriteMask;

  boolean depthTest;
  boolean depthWrite = true;
  boolean idWrite;
  int id;

  /** FFP_RENDER_TECHNIQUE_FORWARD shades at draw time; deferred shades at ffpFlush. */
  boolean forwardShading;
  boolean alphaTest;
  int alphaRef;

  boolean polygonOffsetFill;
  boolean polygonOffsetLine;
  boolean polygonOffsetPoint;
  float polygonOffsetFactor;
  float polygonOffsetUnits;

  boolean lineStipple;
  int lineStippleFactor = 1;
  short lineStipplePattern = (short) 0xFFFF;
  int lineWidth = 1;
  int pointSize = 1;

  /** 32 rows of 4 bytes, row r at r | byte << 5. */
  boolean polygonStippleEnabled;
  byte[] polygonStipple = new byte[128];

  /** Flat colours of the polygon being drawn: front (primary) and two-sided back (secondary). */
  long primaryColorWord0, primaryColorWord1;
  long secondaryColorWord0, secondaryColorWord1;

  /** The colour of a coverage-mode triangle. */
  long baseColor;

  /** Screen x and y of the triangle's corners in argument order. */
  float[] scratchX = new float[3];
  float[] scratchY = new float[3];

  /** One triangle edge: x in 20-bit fixed point at row y, rows left and x step per row. */
  static final class Edge {
    int x;
    int y;
    int count;
    int step;
  }

  /**
   * Left edges run top to bottom from 0; right edges bottom to top, so the top one is at spanIndex.
   * Both cover the same rows and are used up by the rasterizer.
   */
  Edge[] leftEdges = { new Edge(), new Edge(), new Edge() };
  Edge[] rightEdges = { new Edge(), new Edge(), new Edge() };
  int spanIndex;

  /** Polygon offset of the triangle being drawn, in the 2^-52 depth fixed point. */
  long depthOffset;

  // One float step at depth 1, the unit of polygonOffsetUnits.
  private static final double DEPTH_UNIT = 0x1p-24;
  private static final double FIXED_DEPTH = 4503599627370496.0;

  // Per-corner and per-pixel attributes: z, 1/w, s/w, t/w of both units, diffuse, specular,
  // normal and eye position.
  private static final int ATTRIBUTES = 18;
  private StateBuffer[] corners = new StateBuffer[3];
  private double[][] values = new double[3][ATTRIBUTES];
  private double[][] planes = new double[ATTRIBUTES][3];
  private double[] pixel = new double[ATTRIBUTES];
  private float[] normal = new float[3];
  private float[] position = new float[3];

  PipelineState(RenderContext context) {
    super(context);
  }

  /**
   * False, with nothing touched, when (b - a) x (c - a) >= 0 in screen coordinates (y down), so
   * a, b, c do not run counter-clockwise as seen, or when they cover no row. Otherwise fills the
   * edge lists: row r is covered when top < r <= bottom, column c when left < c <= right.
   */
  final boolean isFrontFacing(StateBuffer a, StateBuffer b, StateBuffer c) {
    float ax = a.tmpColor[0], ay = a.tmpColor[1];
    if ((b.tmpColor[0] - ax) * (c.tmpColor[1] - ay) - (b.tmpColor[1] - ay) * (c.tmpColor[0] - ax) >= 0) {
      return false;
    }
    if (Math.floor(Math.min(ay, Math.min(b.tmpColor[1], c.tmpColor[1])))
        == Math.floor(Math.max(ay, Math.max(b.tmpColor[1], c.tmpColor[1])))) {
      return false;
    }
    StateBuffer[] v = this.corners;
    v[0] = a;
    v[1] = b;
    v[2] = c;
    int top = 0;
    for (int i = 1; i < 3; i++) {
      if (v[i].tmpColor[1] < v[top].tmpColor[1]) {
        top = i;
      }
    }
    // From the top corner the walk goes down the left side, then up the right side.
    int left = 0;
    int right = 0;
    for (int i = 0; i < 3; i++) {
      float[] p = v[(top + i) % 3].tmpColor;
      float[] q = v[(top + i + 1) % 3].tmpColor;
      if (q[1] > p[1]) {
        left += setEdge(this.leftEdges[left], p, q);
      } else if (q[1] < p[1]) {
        right += setEdge(this.rightEdges[right], q, p);
      }
    }
    this.spanIndex = right - 1;
    return true;
  }

  // Returns 0 when the edge from upper to lower covers no row.
  private static int setEdge(Edge edge, float[] upper, float[] lower) {
    int first = (int) Math.floor(upper[1]) + 1;
    int last = (int) Math.floor(lower[1]);
    edge.count = last - first + 1;
    if (edge.count <= 0) {
      return 0;
    }
    double slope = (double) (lower[0] - upper[0]) / (lower[1] - upper[1]);
    edge.y = first;
    edge.step = (int) Math.rint(slope * 1048576);
    // Anchored at the lower end, so an edge shared by two triangles gives both the same x.
    edge.x = (int) Math.rint((lower[0] + (last - lower[1]) * slope) * 1048576) - (edge.count - 1) * edge.step;
    return 1;
  }

  /** Takes the depth gradients (2^-52 fixed point) of a filled triangle and sets depthOffset. */
  final void setGradients(long zdx, long zdy) {
    this.depthOffset = this.polygonOffsetFill ? (long) ((double) this.polygonOffsetFactor
        * Math.max(Math.abs(zdx), Math.abs(zdy)) + this.polygonOffsetUnits * DEPTH_UNIT * FIXED_DEPTH) : 0;
  }

  /** Normal render mode: fills a clipped, projected screen triangle that culling kept. */
  final void drawTriangle(StateBuffer v0, StateBuffer v1, StateBuffer v2, boolean frontFacing) {
    if (!(frontFacing ? isFrontFacing(v0, v1, v2) : isFrontFacing(v2, v1, v0))) {
      return;
    }
    boolean back = !frontFacing && this.context.lighting.twoSided;
    boolean phong = this.shadeSmooth && this.smoothHint && this.context.lighting.dirty;
    StateBuffer[] v = this.corners;
    v[0] = v0;
    v[1] = v1;
    v[2] = v2;
    for (int i = 0; i < 3; i++) {
      double[] a = this.values[i];
      double invw = 1.0 / v[i].tmpColor[3];
      a[0] = v[i].tmpColor[2];
      a[1] = invw;
      a[2] = v[i].tmpLongA[0] * invw;
      a[3] = v[i].tmpLongA[1] * invw;
      a[4] = v[i].tmpLongB[0] * invw;
      a[5] = v[i].tmpLongB[1] * invw;
      for (int k = 0; k < 3; k++) {
        a[6 + k] = back ? v[i].tmpMode[k] : v[i].tmpTarget[k];
        a[9 + k] = back ? v[i].tmpCount[k] : v[i].tmpIndex[k];
        a[12 + k] = v[i].normal[k];
        a[15 + k] = v[i].eyePosition[k];
      }
    }
    // Plane equations: value = planes[k][0] + x * planes[k][1] + y * planes[k][2].
    double x0 = v0.tmpColor[0], y0 = v0.tmpColor[1];
    double dx1 = v1.tmpColor[0] - x0, dy1 = v1.tmpColor[1] - y0;
    double dx2 = v2.tmpColor[0] - x0, dy2 = v2.tmpColor[1] - y0;
    double det = dx1 * dy2 - dx2 * dy1;
    for (int k = 0; k < ATTRIBUTES; k++) {
      double d1 = this.values[1][k] - this.values[0][k];
      double d2 = this.values[2][k] - this.values[0][k];
      this.planes[k][1] = (d1 * dy2 - d2 * dy1) / det;
      this.planes[k][2] = (d2 * dx1 - d1 * dx2) / det;
      this.planes[k][0] = this.values[0][k] - x0 * this.planes[k][1] - y0 * this.planes[k][2];
    }
    setGradients((long) (this.planes[0][1] * FIXED_DEPTH), (long) (this.planes[0][2] * FIXED_DEPTH));
    double offset = this.depthOffset / FIXED_DEPTH;

    int width = this.context.viewport.width;
    int right = this.spanIndex;
    int left = 0;
    int y = this.leftEdges[0].y;
    int xl = this.leftEdges[0].x;
    int xr = this.rightEdges[right].x;
    do {
      for (int x = (xl >> 20) + 1; x <= xr >> 20; x++) {
        if (this.polygonStippleEnabled
            && (this.polygonStipple[(y & 31) | ((x >> 3) & 3) << 5] >> (7 - (x & 7)) & 1) == 0) {
          continue;
        }
        double[] a = this.pixel;
        for (int k = 0; k < ATTRIBUTES; k++) {
          a[k] = this.planes[k][0] + x * this.planes[k][1] + y * this.planes[k][2];
        }
        long diffuse;
        long specular;
        if (!this.shadeSmooth) {
          diffuse = back ? this.secondaryColorWord0 : this.primaryColorWord0;
          specular = back ? this.secondaryColorWord1 : this.primaryColorWord1;
        } else if (phong) {
          for (int k = 0; k < 3; k++) {
            this.normal[k] = (float) a[12 + k];
            this.position[k] = (float) a[15 + k];
          }
          this.context.transform.loadState(this.position, this.normal, back);
          diffuse = this.context.lighting.resultDiffuse;
          specular = this.context.lighting.resultSpecular;
        } else {
          diffuse = FastMath.packClamped((long) a[6], (long) a[7], (long) a[8]);
          // The Phong path leaves no specular in the corners.
          specular = this.smoothHint ? 0 : FastMath.packClamped((long) a[9], (long) a[10], (long) a[11]);
        }
        int o = x + y * width;
        if (fragment(o, x, y, (float) (a[0] + offset), diffuse, specular, a[2], a[3], a[4], a[5], (float) a[1])
            && this.polygonStippleEnabled) {
          // Marks the pixel for FFP_VIDEO_BLEND_STIPPLED_REGIONS.
          this.context.viewport.samples[o].flags |= 1;
        }
      }
      y++;
      if (--this.rightEdges[right].count == 0) {
        if (right == 0) {
          break;
        }
        xr = this.rightEdges[--right].x;
      } else {
        xr += this.rightEdges[right].step;
      }
      if (--this.leftEdges[left].count == 0) {
        xl = this.leftEdges[++left].x;
      } else {
        xl += this.leftEdges[left].step;
      }
    } while (true);
    this.context.transform.pendingCount += 1;
  }

  /**
   * Screen ends, depth, clip w, diffuse and specular 16-bit channels and texture coordinates of
   * both units at each end. Steps the major axis over the pixel centres from the first end up to,
   * not including, the last, so joined segments share no pixel and a zero-length line draws none.
   */
  final void drawLine(float x0, float y0, float x1, float y1, float z0, float z1, float w0, float w1,
      int[] c0, int[] c1, int[] s0, int[] s1, long[] ta0, long[] ta1, long[] tb0, long[] tb1) {
    float dx = x1 - x0;
    float dy = y1 - y0;
    boolean xMajor = Math.abs(dx) >= Math.abs(dy);
    float start = xMajor ? x0 : y0;
    float run = xMajor ? dx : dy;
    int first = (int) Math.floor(start + 0.5f);
    int last = (int) Math.floor(start + run + 0.5f);
    double iw0 = 1.0 / w0;
    double iw1 = 1.0 / w1;
    double offset = offset(this.polygonOffsetLine);
    PixelRenderer viewport = this.context.viewport;
    for (int m = first, i = 0; m != last; m += last > first ? 1 : -1, i++) {
      if (this.lineStipple && (this.lineStipplePattern >> ((i / this.lineStippleFactor) & 15) & 1) == 0) {
        continue;
      }
      double t = Math.max(0, Math.min(1, (m - start) / run));
      int x = xMajor ? m : (int) Math.floor(x0 + dx * t + 0.5);
      int y = xMajor ? (int) Math.floor(y0 + dy * t + 0.5) : m;
      float depth = (float) (lerp(z0, z1, t) + offset);
      long diffuse = FastMath.packClamped((long) lerp(c0[0], c1[0], t), (long) lerp(c0[1], c1[1], t), (long) lerp(c0[2], c1[2], t));
      long specular = FastMath.packClamped((long) lerp(s0[0], s1[0], t), (long) lerp(s0[1], s1[1], t), (long) lerp(s0[2], s1[2], t));
      // Line width widens the line along the minor axis.
      for (int k = -(this.lineWidth - 1) / 2; k <= this.lineWidth / 2; k++) {
        int px = xMajor ? x : x + k;
        int py = xMajor ? y + k : y;
        if (px >= 0 && py >= 0 && px < viewport.width && py < viewport.height) {
          fragment(px + py * viewport.width, px, py, depth, diffuse, specular,
              lerp(ta0[0] * iw0, ta1[0] * iw1, t), lerp(ta0[1] * iw0, ta1[1] * iw1, t),
              lerp(tb0[0] * iw0, tb1[0] * iw1, t), lerp(tb0[1] * iw0, tb1[1] * iw1, t), (float) lerp(iw0, iw1, t));
        }
      }
    }
  }

  /** x and y are the rounded centre, inside the output; the square of pointSize is clipped to it. */
  final void drawPoint(int x, int y, float z, float w, long diffuse, long specular, int u0, int v0, int u1, int v1) {
    float depth = (float) (z + offset(this.polygonOffsetPoint));
    float invw = 1 / w;
    PixelRenderer viewport = this.context.viewport;
    for (int py = Math.max(0, y - (this.pointSize - 1) / 2); py <= y + this.pointSize / 2 && py < viewport.height; py++) {
      for (int px = Math.max(0, x - (this.pointSize - 1) / 2); px <= x + this.pointSize / 2 && px < viewport.width; px++) {
        fragment(px + py * viewport.width, px, py, depth, diffuse, specular,
            u0 * invw, v0 * invw, u1 * invw, v1 * invw, invw);
      }
    }
  }

  private double offset(boolean enabled) {
    return enabled ? this.polygonOffsetUnits * DEPTH_UNIT : 0;
  }

  private static double lerp(double from, double to, double t) {
    return from + (to - from) * t;
  }

  /**
   * Depth and alpha tests, then the pixel sample; the forward technique and the alpha test shade it
   * at once, otherwise ffpFlush does. Returns false when the fragment is dropped.
   */
  private boolean fragment(int o, int x, int y, float depth, long diffuse, long specular,
      double u0w, double v0w, double u1w, double v1w, float invw) {
    PixelRenderer viewport = this.context.viewport;
    FrameState sample = viewport.samples[o];
    if (this.depthTest && depth >= sample.depth) {
      return false;
    }
    // As in TriangleRasterizer, a textured fragment passes when one of its units passes.
    if (this.alphaTest && (this.textureHeadEnabled || this.textureTailEnabled)
        && !(this.textureHeadEnabled && passes(this.context.head, x, y, u0w / invw, v0w / invw))
        && !(this.textureTailEnabled && passes(this.context.tail, x, y, u1w / invw, v1w / invw))) {
      return false;
    }
    int texMode = (this.textureHeadEnabled ? 1 : 0) | (this.textureTailEnabled ? 2 : 0);
    viewport.setSample(o, this.depthWrite ? depth : sample.depth, diffuse,
        (int) u0w, (int) v0w, (int) u1w, (int) v1w, invw, texMode);
    sample.additiveColor = specular;
    if (this.forwardShading || this.alphaTest) {
      viewport.renderRange(o, o + 1);
      sample.flags |= 8;
    }
    if (this.idWrite) {
      viewport.idBuffer[o] = this.id;
    }
    return true;
  }

  private boolean passes(TextureSampler sampler, int x, int y, double u, double v) {
    return (int) (sampler.sample(x, y, (int) u, (int) v, sampler.filter) >> 48 & 0xFF) > this.alphaRef;
  }
}
