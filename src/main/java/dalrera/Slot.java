package dalrera;

/**
 * An entity anchored in memory by another.
 */
final class Slot {
  /**
   * A plain mutable value with no bounds checked here.
   */
  int index;
}
