package dalrera;

/**
 * The current modelview, projection, texture (unit 0) and DM texture (unit 1) matrices, and the
 * transforms that PrimitiveRenderer runs through them. FFP's stacks hold only saved copies.
 */
final class TransformState extends ContextOwner {
  /**
   * Not final: ffpPopMatrix installs the saved array itself as the current matrix.
   */
  float[] modelview = MatrixUtil.IDENTITY.clone();
  float[] projection = MatrixUtil.IDENTITY.clone();
  float[] texture = MatrixUtil.IDENTITY.clone();
  float[] dmTexture = MatrixUtil.IDENTITY.clone();

  boolean modelviewIdentity = true;
  boolean textureIdentity = true;
  boolean dmTextureIdentity = true;

  /** Set by FFP_NORMALIZE; transformed normals are then scaled to unit length. */
  boolean normalize;

  /** Scratch for captureVertex. */
  float[] tempMatrix = new float[16];

  private float[] normal = new float[3];
  private float[] texCoord = new float[4];

  TransformState(RenderContext context) {
    super(context);
  }

  /** Eye space to clip space; captureVertex has already applied the modelview. */
  final void transformPosition(float[] src, float[] dest) {
    MatrixUtil.transformVector(projection, src, dest);
  }

  /** Returns a shared array, overwritten by the next call; n itself is left unchanged. */
  final float[] transformNormal(float[] n) {
    MatrixUtil.transformVec3(modelview, n, normal);
    if (normalize) {
      RenderContext.normalize(normal);
    }
    return normal;
  }

  final float[] transformTexCoord0(float[] st, float[] out) {
    return transformTexCoord(texture, st, out);
  }

  final float[] transformTexCoord1(float[] st, float[] out) {
    return transformTexCoord(dmTexture, st, out);
  }

  private float[] transformTexCoord(float[] matrix, float[] st, float[] out) {
    // st has two elements; r is 0 and q is 1.
    texCoord[0] = st[0];
    texCoord[1] = st[1];
    texCoord[2] = 0;
    texCoord[3] = 1;
    return MatrixUtil.transformXY(matrix, texCoord, out);
  }
}
