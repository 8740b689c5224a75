/*
 * Mutable holder for four integer edge values named left, top, right and bottom.
 */
package dalrera;

final class Bounds
{
    int left;
    int top;
    int right;
    int bottom;
}
