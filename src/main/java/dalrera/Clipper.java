package dalrera;

/**
 * Clipping algorithms that view the scene transformed into 4D homogeneous coordinate space.
 * <p>
 * Everything after View transformation should be considered to be in homogeneous coordinate system,
 * including the modelviewProjection matrix. Hence, no perspective division is performed.
 */
final class Clipper extends ContextOwner {
  private float[] clipDist = new float[4];
  /**
   * intersect returns this shared vertex, so callers must copy it before the next intersect call.
   */
  private StateBuffer tmpVertex = new StateBuffer();

  /** Used in polygon clipping functions. */
  private VertexList[] clipBuffers = {
      new VertexList(9), new VertexList(10), new VertexList(11),
      new VertexList(12), new VertexList(13), new VertexList(14)
  };

  Clipper(RenderContext context) {
    super(context);
  }

  /** Interpolation function for two-component long vectors. */
  private static void lerpLongs(long[] to, long[] from, float quota, long[] store) {
    // Casting truncates toward zero.
    store[0] = (long) (from[0] + quota * (to[0] - from[0]));
    store[1] = (long) (from[1] + quota * (to[1] - from[1]));
  }

  /** Interpolation function for short rounded internal vectors. */
  private static void lerpInts(int[] to, int[] from, float quota, int[] store) {
    store[0] = (int) (from[0] + quota * (to[0] - from[0]));
    store[1] = (int) (from[1] + quota * (to[1] - from[1]));
    store[2] = (int) (from[2] + quota * (to[2] - from[2]));
  }

  /** Interpolation function for 3D vectors. */
  private static void lerpFloats(float[] to, float[] from, float quota, float[] store) {
    store[0] = from[0] + (to[0] - from[0]) * quota;
    store[1] = from[1] + (to[1] - from[1]) * quota;
    store[2] = from[2] + (to[2] - from[2]) * quota;
  }
  
  /**
   * A point passes when -w <= p[axis] <= w. Points exactly on the plane count as inside.
   */
  static boolean isInside(float[] point, int axis, int side) {
    if (side == 0) // Lower bound.
      return point[axis] >= -point[3];
    else // Upper bound.
      return point[axis] <= point[3];
  }

  /** Clip polygon in homogeneous coordinates against a single plane. */
  private VertexList clipPlane(VertexList in, int axis, int side, int buffer) {
    // Empty input passes through unchanged, so every later plane also sees zero vertices.
    if (in.count == 0) return in;

    // Each plane writes to its own buffer, so the list being read is never overwritten. A convex
    // polygon gains at most one vertex per plane.
    VertexList out = clipBuffers[buffer];
    out.count = 0;
    
    // Initialize the perimeter 2nd tail point before iterating through.
    int prev = in.count - 1;
    
    // Iterate through each 2-point segment of the perimeter.
    for (int k = 0; k < in.count; k++) {
      // For each edge, output the crossing point when the edge changes side, then the current
      // vertex if it is inside. intersect takes the outside vertex first.
      if (isInside(in.vertices[k].tmpColor, axis, side)) {
        if (isInside(in.vertices[prev].tmpColor, axis, side)) {
          // Both points are inside.
          out.vertices[out.count++].copyFrom(in.vertices[k]);
        } else {
          // Generate point between (k-1)th and kth.
          out.vertices[out.count++].copyFrom(intersect(in.vertices[prev], in.vertices[k], axis, side));
          // Return point kth.
          out.vertices[out.count++].copyFrom(in.vertices[k]);
        }
      } else if (isInside(in.vertices[prev].tmpColor, axis, side)) {
        // Only the (k-1)th is inside. Compute the interpolated point.
        out.vertices[out.count++].copyFrom(intersect(in.vertices[k], in.vertices[prev], axis, side));
      }

      // Move to next point pair.
      prev = k;
    }
    // The result lives in clipBuffers and is overwritten by the next clip.
    return out;
  }

  /** Clips polygon within the frustum. The polygon should be in homogeneous coordinate space. */
  final VertexList clipPolygon(VertexList in) {
    // Process standard 6 planes of the frustum.
    return clipPlane(
        clipPlane(
            clipPlane(
                clipPlane(
                    clipPlane(clipPlane(in, 0, 0, 0), 0, 1, 1), 1, 0, 2), 1, 1, 3), 2, 0, 4), 2, 1, 5);
  }

  /** Clip line segment in homogeneous coordinates against a single plane. */
  private StateBuffer[] clipLineInPlane(StateBuffer[] in, int axis, int side) {
    // null means an earlier plane removed the whole segment; it is passed along unchanged.
    if (in == null)
      return null;
    // Endpoints are replaced in place, so the caller's array is modified.
    if (isInside(in[0].tmpColor, axis, side)) {
      if (!isInside(in[1].tmpColor, axis, side))
        in[1].copyFrom(intersect(in[1], in[0], axis, side));
    } else {
      // Both endpoints are outside this plane, so nothing remains.
      if (!isInside(in[1].tmpColor, axis, side))
        return null;
      in[0].copyFrom(intersect(in[0], in[1], axis, side));
    }
    return in;
  }

  /** Clip line segment in homogeneous coordinates against the view frustum. The line should be in homogeneous coordinate space. */
  final StateBuffer[] clipLine(StateBuffer[] in) {
    // Planes are applied in the order x low, x high, y low, y high, z low, z high.
    return clipLineInPlane(
        clipLineInPlane(
            clipLineInPlane(
                clipLineInPlane(clipLineInPlane(clipLineInPlane(in, 0, 0), 0, 1), 1, 0), 1, 1), 2, 0), 2, 1);
  }

  /**
   * Computes intersection between a line segment and a frustum plane. v1 is the inside point. Returns the shared temporary vertex.
   * <p>
   * Depending on the pipeline state, the other vertex attributes are interpolated as well.
   */
  private StateBuffer intersect(StateBuffer v0, StateBuffer v1, int axis, int side) {
    // Difference between both points in each dimension.
    clipDist[0] = v0.tmpColor[0] - v1.tmpColor[0];
    clipDist[1] = v0.tmpColor[1] - v1.tmpColor[1];
    clipDist[2] = v0.tmpColor[2] - v1.tmpColor[2];
    clipDist[3] = v0.tmpColor[3] - v1.tmpColor[3];

    // Project the out-of-bounds axis against w (distance to frustum plane).
    float quota;
    // quota solves (x1 + w1) + t * (dx + dw) = 0 along v1 + t * (v0 - v1). For v1 = (x 0, w 1) and
    // v0 = (x -3, w 1), t = -1 / -3 = 1/3, which gives x = -1 = -w.
    if (side == 0) {
      // Lower bound plane.
      quota = -(v1.tmpColor[axis] + v1.tmpColor[3]) / (clipDist[3] + clipDist[axis]);
    } else {
      // Upper bound plane.
      quota = (v1.tmpColor[axis] - v1.tmpColor[3]) / (clipDist[3] - clipDist[axis]);
    }

    // Assign x, y, z, w.
    tmpVertex.tmpColor[3] = v1.tmpColor[3] + quota * clipDist[3];
    // The other axes are interpolated. The clipped axis is then set to exactly ±w so rounding
    // cannot leave the point outside.
    if (axis != 2)
      tmpVertex.tmpColor[2] = v1.tmpColor[2] + quota * clipDist[2];
    if (axis != 1)
      tmpVertex.tmpColor[1] = v1.tmpColor[1] + quota * clipDist[1];
    if (axis != 0)
      tmpVertex.tmpColor[0] = v1.tmpColor[0] + quota * clipDist[0];
    if (side == 0)
      tmpVertex.tmpColor[axis] = -tmpVertex.tmpColor[3];
    else
      tmpVertex.tmpColor[axis] = tmpVertex.tmpColor[3];

    // Attributes are interpolated only when enabled. Otherwise tmpVertex keeps values from an
    // earlier call.
    if (context.state.shadeSmooth) {
      if (context.state.smoothHint) {
        // Interpolate modified surface normal.
        lerpFloats(v0.eyePosition,v1.eyePosition, quota, tmpVertex.eyePosition);
        // Interpolate point position in world coordinates.
        lerpFloats(v0.normal, v1.normal, quota, tmpVertex.normal);
      }
  
      // Interpolate point position in view coordinates.
      lerpInts(v0.tmpTarget, v1.tmpTarget, quota, tmpVertex.tmpTarget);
  
      // These integer results truncate toward zero.
      lerpInts(v0.tmpIndex, v1.tmpIndex, quota, tmpVertex.tmpIndex);
  
      // Two-sided lighting carries a second set of values that must be clipped too.
      if (context.lighting.twoSided) {
        lerpInts(v0.tmpMode, v1.tmpMode, quota, tmpVertex.tmpMode);
        lerpInts(v0.tmpCount, v1.tmpCount, quota, tmpVertex.tmpCount);
      }
    }

    if (context.state.textureHeadEnabled) {
      lerpLongs(v0.tmpLongA, v1.tmpLongA, quota, tmpVertex.tmpLongA);
    }
    if (context.state.textureTailEnabled) {
      lerpLongs(v0.tmpLongB, v1.tmpLongB, quota, tmpVertex.tmpLongB);
    }

    return tmpVertex;
  }
}
