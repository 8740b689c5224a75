/*
 * Mutable record of byte mode fields, four int coordinates, two long colors and two floats; reset
 * zeroes it for reuse, takes a new base color and keeps depth.
 */
package dalrera;

final class FrameState
{
    byte texMode=0;
    int units;
    byte modes=0;
    byte flags=0;
    int headU;
    int headV;
    int tailU;
    int tailV;
    long baseColor;
    long additiveColor;
    float invW;
    float depth;

    /**
     * Clears every field except depth, which keeps its previous value.
     */
    final void reset(long baseColor)
    {
        texMode=0;
        modes=flags=0;
        headU=headV=tailU=tailV=0;
        invW=0;
        units=0;
        this.baseColor=baseColor;
        additiveColor=0;
    }
}
