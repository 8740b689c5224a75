package dalrera;

/** Binds an instance to a rendering context */
class ContextOwner {
  /**
   * Set once at construction; subclasses reach shared pipeline state through it.
   */
  protected RenderContext context;

  ContextOwner(RenderContext context) {
    this.context = context;
  }
}
