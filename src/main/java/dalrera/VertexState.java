package dalrera;

/**
 * Holds the state variables that describe a vertex.
 */
final class VertexState extends ContextOwner {
  /**
   * Four integer and four float components, all starting at zero.
   */
  int ix, iy, iz, iw;
  float fx, fy, fz, fw;

  /**
   * Each vertex state belongs to the context passed here.
   */
  VertexState(RenderContext context) {
    super(context);
  }
}
