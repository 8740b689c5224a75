/*
 * Runs renderRange over one sample range on a worker thread, then decrements the renderer's shared
 * counter slot and wakes any threads waiting on it once the count reaches zero.
 */
package dalrera;

final class RenderTask implements Runnable
{
	RenderTask ( PixelRenderer writer, int start, int end )
	{
		// Store rendering state
		this.renderer = writer;
		this.startRow = start;
		this.endRow = end;
	}

	@Override
	public final void run ()
	{
		renderer.renderRange( startRow, endRow );

		// Report ending to the CPU counter
		Slot cpu = renderer.counter;
		synchronized ( cpu )
		{
			// The decrement and the zero check share one lock, so exactly one finishing task sees
			// zero and calls notifyAll.
			cpu.index--;
			if ( cpu.index == 0 ) cpu.notifyAll();
		}
	}

	private PixelRenderer renderer;
	private final int startRow;
	private final int endRow;
}
