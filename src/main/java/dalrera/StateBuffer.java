/*
 * Groups reusable colour, index, count, target, mode, long-pair, normal and eye-position arrays so
 * that one buffer's whole contents can be carried into another with a single copyFrom call.
 */
package dalrera;

/**
 * A set of scratch arrays; {@link #copyFrom} copies each of them element by
 * element from another buffer.
 */
final class StateBuffer {
    float[] tmpColor = new float[4];
    int[] tmpIndex = new int[3];
    int[] tmpCount = new int[3];
    int[] tmpTarget = new int[3];
    int[] tmpMode = new int[3];
    long[] tmpLongA = new long[2];
    long[] tmpLongB = new long[2];
    float[] normal = new float[3];
    float[] eyePosition = new float[3];

    /**
     * other must not be null; this buffer's array fields are never reassigned, so references
     * already held to them stay valid.
     */
    final void copyFrom(StateBuffer other) {
        RenderContext.copyVec4(tmpColor, other.tmpColor);
        RenderContext.copyVec3Int(tmpTarget, other.tmpTarget);
        RenderContext.copyVec3Int(tmpMode, other.tmpMode);
        RenderContext.copyVec3Int(tmpIndex, other.tmpIndex);
        RenderContext.copyVec3Int(tmpCount, other.tmpCount);
        RenderContext.copyVec2Long(tmpLongA, other.tmpLongA);
        RenderContext.copyVec2Long(tmpLongB, other.tmpLongB);
        RenderContext.copyVec3(normal, other.normal);
        RenderContext.copyVec3(eyePosition, other.eyePosition);
    }
}
