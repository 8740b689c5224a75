package dalrera;

/**
 * Entry container class for the rendering pipeline. Holds the base objects that will interact with the methods defined in this package.
 *
 * Each context owned object would hold information relative to it's class, object or it's current active state.
 */
final class RenderContext {
  // Pipeline section objects.

  /** Takes in paths and clips them against the view frustum. */
  Clipper clipper = new Clipper(this);

  /**
   * Fields are created in declaration order while this context is still being constructed. A
   * constructor here must not use a context field declared after its own.
   */
  PlaneClipper planeClipper = new PlaneClipper(this);

  PrimitiveRenderer transform = new PrimitiveRenderer(this);

  Lighting lighting = new Lighting(this);

  Material material = new Material(this);

  /** The main state machine. Controls the state of the pipeline subcomponents. */
  PipelineState state = new PipelineState(this);

  TriangleRasterizer rasterizer = new TriangleRasterizer(this);

  PixelRenderer viewport = new PixelRenderer(this);

  TransformState stacks = new TransformState(this);

  /** Vertex state. */
  VertexState vertex = new VertexState(this);

  /** Texture sampler slots (2^15 entries). */
  TextureSampler[] samplers = new TextureSampler[32768];

  /** First and last sampler of the sampler list. */
  TextureSampler head, tail;

  /**
   * Only the first three components are used.
   */
  static float dot(float[] v1, float[] v2) {
    return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
  }

  /**
   * A zero-length vector is left unchanged and 0 is returned.
   */
  static float normalize(float[] vector) {
    float mag = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
    if (mag > 0) {
      float r = 1f / mag;
      vector[0] *= r;
      vector[1] *= r;
      vector[2] *= r;
    }
    return mag;
  }

  /** Copies the contents of a 4D float array to another. */
  static void copyVec4(float[] to, float[] from) {
    // The destination is the first argument in all these copy helpers.
    to[0] = from[0];
    to[1] = from[1];
    to[2] = from[2];
    to[3] = from[3];
  }

  /** Copies the contents of one 3D integer array into another. */
  static void copyVec3Int(int[] to, int[] from) {
    to[0] = from[0];
    to[1] = from[1];
    to[2] = from[2];
  }

  /** Copies the contents of a 3D float array to another. */
  static void copyVec3(float[] to, float[] from) {
    to[0] = from[0];
    to[1] = from[1];
    to[2] = from[2];
  }

  /** Copies the values of a 3D float vector into a 3D integer vector, truncating toward zero. */
  static void truncateVec3(int[] to, float[] from) {
    // Casting truncates toward zero, so -1.7 becomes -1.
    to[0] = (int) from[0];
    to[1] = (int) from[1];
    to[2] = (int) from[2];
  }

  /** Copies the contents of a 2D float array to another. */
  static void copyVec2(float[] to, float[] from) {
    to[0] = from[0];
    to[1] = from[1];
  }

  /** Copies the contents of a 2D long array to another. */
  static void copyVec2Long(long[] to, long[] from) {
    to[0] = from[0];
    to[1] = from[1];
  }
}
