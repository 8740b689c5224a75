package dalrera;

// Rasterizes the texture unit's output into image pixels, handling multitexturing, dithering and
// post-processing, with configurable multithreaded workloads
final class PixelRenderer extends ContextOwner implements FFPC
{
	PixelRenderer ( RenderContext context )
	{
		super( context );

		// Field initializers have already run, so ditherMode and ditherParams hold
		// FFP_VIDEO_DITHER_MATRIX0 and 7, 9, 4.
		buildDitherTables( ditherParams[0], ditherParams[1], ditherParams[2] );
		buildGammaTable( 1.0f );
	}

	// Builds a gamma-corrected table converting 16-bit linear channel values into 8-bit sRGB values
	final void buildGammaTable ( float gammaExp )
	{
		for ( int i = 0; i < 65536; i++ )
		{
			float value = (float)( i / 65535.0 );
			// This is the sRGB encoding curve; 0.41666... is 1/2.4.
			double encoded = value < 0.0031308 ? 12.92 * value : 1.055 * Math.pow( value, 0.4166666666666667 ) - 0.055;
			gammaTable[i] = (byte)(int)( Math.round( 255 * Math.pow( encoded, 1.0 / gammaExp ) ) );
		}
	}

	// Converts a color with three packed 16-bit channels into packed 8-bit RGB
	final int toRgb ( long color )
	{
		// The byte from the table is sign-extended, so & 255 restores 128..255.
		int r = gammaTable[(int)( ( color >> 32 ) & 0xffff )] & 255;
		int g = gammaTable[(int)( ( color >> 16 ) & 0xffff )] & 255;
		int b = gammaTable[(int)( color & 0xffff )] & 255;

		return FastMath.packArgb( r, g, b );
	}

	final void setClearColor ( int r, int g, int b )
	{
		clearRgb = FastMath.packArgb( r, g, b );
		clearColor = FastMath.packShifted( r, g, b );
	}

	final void setAccumClearColor ( int r, int g, int b )
	{
		accumClearColor = FastMath.packShifted( r, g, b );
	}

	final void buildDitherTables ( int r, int g, int b )
	{
		// Build an Ordered dither offset lookup table
		orderTable = new byte[8 * 8];

		// Any other mode leaves orderTable all zeros. In mode FFP_VIDEO_DITHER_MATRIX0 the six bits
		// of x and x ^ y are interleaved, so each offset 0..63 appears exactly once.
		switch( ditherMode )
		{
			case FFP_VIDEO_DITHER_MATRIX0:
				for ( int x = 0; x < 8; x++ )
					for ( int y = 0; y < 8; y++ )
						orderTable[x | ( y << 3 )] = (byte)( ( x & 4 ) >> 2 | ( x & 2 ) << 1 | ( x & 1 ) << 4 | ( ( ( x ^ y ) & 4 ) >> 1 ) | ( ( ( x ^ y ) & 2 ) << 2 ) | ( ( ( x ^ y ) & 1 ) << 5 ) );

				break;

			case FFP_VIDEO_DITHER_MATRIX1:
				for ( int x = 0; x < 8; x++ )
					for ( int y = 0; y < 8; y++ )
						orderTable[x | ( y << 3 )] = (byte)( ( ( x ^ y ) & 4 ) >> 1 | ( ( x ^ y ) & 2 ) << 2 | ( ( x ^ y ) & 1 ) << 5 );

				break;

			case FFP_VIDEO_DITHER_MATRIX2:
				for ( int x = 0; x < 8; x++ )
					for ( int y = 0; y < 8; y++ )
						orderTable[x | ( y << 3 )] = (byte)( ( x & 4 ) >> 2 | ( x & 2 ) << 1 | ( ( x ^ y ) & 2 ) << 2 | ( ( x ^ y ) & 1 ) << 5 );

				break;

			case FFP_VIDEO_DITHER_MATRIX3:
				for ( int x = 0; x < 8; x++ )
					for ( int y = 0; y < 8; y++ )
						orderTable[x | ( y << 3 )] = (byte)( ( x & 4 ) >> 2 | ( x & 1 ) << 4 | ( ( ( x ^ y ) & 4 ) >> 1 ) | ( ( ( x ^ y ) & 1 ) << 5 ) );

				break;
		}

		// Build a per-channel quantization lookup table indexed by value and dither threshold
		float br = 0;

		float fr = r - 1;
		float fg = g - 1;
		float fb = b - 1;

		ditherTable = new byte[3 << 16];

		for ( int dr = 0; dr < 256; dr++, br += 1.0f / 256 )
		{
			// br stops at 255/256, so the top level stays at r - 1 (about 6.98 truncated to 6 by
			// default).
			float fad = (float)Math.pow( br, 2.0 / 3 );

			float offset = 0;
			for ( int dg = 0; dg < 256; dg++, offset += 1.0f / 256 )
			{
				// The bias is (255 - dg)/256, so a level rounds up only when its fraction reaches
				// (dg + 1)/256. This makes dg the dither threshold. For example, br 0.5 gives
				// fad*6 = 3.78, which becomes 4 at dg 0 and 3 at dg 255.
				float bias = 0.99609375f - offset;
				// Each channel stores its level multiplied by its stride in the color cube (red by
				// g*b, green by b), so adding the three lookups gives a palette index. With 7, 9,
				// 4 the largest sum is 6*36 + 8*4 + 3 = 251, which exceeds the signed byte range,
				// so entries must be read with & 255.
				ditherTable[dr | ( dg << 8 )] = (byte)( g * b * (int)( fad * fr + bias ) );
				ditherTable[dr | ( ( dg | 256 ) << 8 )] = (byte)( b * (int)( fad * fg + bias ) );
				ditherTable[dr | ( ( dg | 512 ) << 8 )] = (byte)(int)( fad * fb + bias );
			}
		}

		// Build the palette color table for the quantized color cube
		cubeTable = new int[256];
		for ( int i = 0; i < cubeTable.length; i++ )
		{
			// Integer division splits i into red, green and blue levels, and the 1.5 power undoes
			// the 2/3 curve used above. Entries past r*g*b (252 to 255 by default) wrap back to
			// red level 0.
			int tr = (int)( 63 * Math.pow( i / ( b * g ) % r / fr, 1.5 ) );
			int tg = (int)( 63 * Math.pow( i / b % g / fg, 1.5 ) );
			int tb = (int)( 63 * Math.pow( i % b / fb, 1.5 ) );

			// Each channel keeps 6 bits at the top of its 8-bit field, so the top level maps to 63
			// << 2 = 252.
			cubeTable[i] = ( tr << 18 ) | ( tg << 10 ) | ( tb << 2 );
		}
	}

	final void setSample ( int sample, float depth, long baseColor, int u1, int v1, int u2, int v2, float invW, int texMode )
	{
		// Setup a pixel sample
		FrameState sample1 = samples[sample];

		// Prepare per-unit state info
		sample1.texMode = (byte)( texMode );
		sample1.units = 0;
		sample1.modes = 0;
		// This clears every bit except bit 0, including bit 8, which renderRange uses to skip a
		// sample.
		sample1.flags &= 1;

		// Prepare render information
		if ( ( texMode & 1 ) != 0 )
		{
			sample1.headU = u1;
			sample1.headV = v1;
			// units holds the head unit index in its high 16 bits and the tail index in its low 16
			// bits. modes packs the 2-bit filter and environment modes. Indices must stay below 65536
			// and modes within 0..3, or they spill into neighbouring fields.
			sample1.units |= context.head.unitIndex << 16;
			sample1.modes |= context.head.filter << 6;
			sample1.modes |= context.head.envColorMode << 2;
			sample1.flags |= context.head.blockFilter << 0;
		}

		if ( ( texMode & 2 ) != 0 )
		{
			sample1.tailU = u2;
			sample1.tailV = v2;
			sample1.units |= context.tail.unitIndex << 0;
			sample1.modes |= context.tail.filter << 4;
			sample1.modes |= context.tail.envColorMode;
			sample1.flags |= context.tail.blockFilter << 1;
		}

		sample1.depth = depth;
		sample1.baseColor = baseColor;
		sample1.invW = invW;
	}

	// Render a range of pixel samples (for use in workload parallelization)
	final void renderRange ( int start, int end )
	{
		try
		{
			// Prepare current coordinates from the first sample of the range
			int tx = start % width;
			int ty = start / width;

			int lx = width - 2;

			// Cache reference to texture samplers
			TextureSampler[] samplers = context.samplers;

			boolean useFog = fogEnabled;
			long fogC = fogColor;

			for ( int i = start; i < end; i++ )
			{
				// Get next pixel sample's state
				FrameState sample = samples[i];

				if ( ( sample.flags & 8 ) == 0 )
				{
					// Prepare default pixel color
					long tc;
					long ac = tc = sample.baseColor;
					long additive = sample.additiveColor;

					// Prepare current inverse scaling factor
					float fs = 1;

					// Use the inverse scaling factor when any texture unit is sampled
					if ( ( sample.texMode & 1 ) != 0 || ( sample.texMode & 2 ) != 0 )
						fs = 1 / sample.invW;

					if ( ( sample.texMode & 1 ) != 0 )
					{
						// Prepare head sample coordinate
						int u1 = (int)( sample.headU * fs );
						int v1 = (int)( sample.headV * fs );

						TextureSampler ts = samplers[( sample.units >> 16 ) & 0xffff];
						long pixelColor;

						if ( ( sample.flags & 2 ) != 0 )
						{
							// Sample color from all mip-maps if triLERP is enabled
							long c = ColorMath.lerpPacked( ts.texture.sample( u1, v1 ), ts.sample( tx, ty, u1, v1, sample.modes >> 6 & 3 ), toHighIndex( sample.depth ) );
							pixelColor = ColorMath.lerpPacked( ts.texture.average, c, toHighIndex( sample.depth * sample.depth ) );
						}
						else
							pixelColor = ts.sample( tx, ty, u1, v1, sample.modes >> 6 & 3 );

						// Apply render information
						int ef = sample.modes >> 2 & 3;
						if ( ef == 0 )
							tc = ColorMath.mulPackedShift( pixelColor, ac );
						else if ( ef == 2 )
							tc = ColorMath.addPacked( pixelColor, ac );
						else if ( ef == 3 )
							tc = ColorMath.halfSum( pixelColor, ac );
						else
							tc = pixelColor;
					}

					if ( ( sample.texMode & 2 ) != 0 )
					{
						// Prepare tail sample coordinate
						int u2 = (int)( sample.tailU * fs );
						int v2 = (int)( sample.tailV * fs );

						TextureSampler ts = samplers[sample.units & 0xffff];
						long pixelColor;

						if ( ( sample.flags & 4 ) != 0 )
						{
							// Sample color from all mip-maps if triLERP is enabled
							long c = ColorMath.lerpPacked( ts.texture.sample( u2, v2 ), ts.sample( tx, ty, u2, v2, sample.modes >> 4 & 3 ), toHighIndex( sample.depth ) );
							pixelColor = ColorMath.lerpPacked( ts.texture.average, c, toHighIndex( sample.depth * sample.depth ) );
						}
						else
							pixelColor = ts.sample( tx, ty, u2, v2, sample.modes >> 4 & 3 );

						// Apply render information
						int ef = sample.modes & 3;
						// The tail combines with the head's result rather than the base color, so
						// the head must be applied first.
						if ( ef == 0 )
							tc = ColorMath.mulPackedShift( pixelColor, tc );
						else if ( ef == 2 )
							tc = ColorMath.addPacked( pixelColor, tc );
						else if ( ef == 3 )
							tc = ColorMath.halfSum( pixelColor, tc );
						else
							tc = pixelColor;
					}

					// Add the sample's additive color to the final pixel color
					tc = ColorMath.addPacked( tc, additive );

					if ( useFog )
						pixels[i] = toRgb( ColorMath.lerpPacked( fogC, tc, toLowIndex( sample.depth ) ) );
					else
						pixels[i] = toRgb( tc );
				}

				// Step to next pixel position
				if ( tx > lx )
				{
					++ty;
					tx = 0;
				}
				else
					++tx;
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			// Any out-of-range index ends the whole range with error 3847.
			FFP.throwError( FFP_RENDER_EXCEPTION, "ffpFlush() video memory array index out of bounds!" );
		}
		catch ( Exception e )
		{
			FFP.throwError( FFP_RENDER_EXCEPTION, "ffpFlush() video rendering error!" );
		}
	}

	// Calculates the low blend value
	final int toLowIndex ( float fold )
	{
		// With the defaults this is (1.0 - fold) * 33.3. A fold of 0.985 gives 32767, a fold of
		// 1.0 or more gives 0, and a fold of 0.97 or less gives 65535.
		float scale = ( rangeEnd - fold ) * rangeScale;
		if ( scale < 0 ) scale = 0;
		if ( scale > 1 ) scale = 1;

		return (int)( scale * 0xffff );
	}

	// Calculates the high blend value
	final int toHighIndex ( float fold )
	{
		float scale = ( fadeEnd - fold ) * fadeScale;
		if ( scale < 0 ) scale = 0;
		if ( scale > 1 ) scale = 1;

		return (int)( scale * 0xffff );
	}

	// Address of software video buffer
	int[] pixels;

	// Coverage buffer, and the pixels the current coverage pass marked
	boolean[] covered, current;

	// Number of covered pixels
	int coveredCount;

	// Size of the output
	int width, height;

	// Pixel sample states and associated per-sample data
	FrameState[] samples;
	long[] accumBuffer;
	int[] idBuffer;

	// Fog range
	float rangeStart = 0.97f;
	float rangeEnd = 1.00f;
	/**
	 * This is computed once from the initial values, so changing rangeStart or rangeEnd later
	 * requires rangeScale to be recomputed. The same applies to fadeScale.
	 */
	float rangeScale = 1 / ( rangeEnd - rangeStart );

	// Texture block filter range for mip-map interpolation
	float fadeStart = 0.97f;
	float fadeEnd = 1.00f;
	float fadeScale = 1 / ( fadeEnd - fadeStart );

	// Accumulation and color clear colors
	long accumClearColor = 0;
	long clearColor = 0;

	// Fog color, and the clear color as packed RGB
	long fogColor = 0;
	int clearRgb = 0;

	// Image post-processing flags
	boolean blendStippled = false;
	boolean dither = true;

	// Point dither setting, and workspace to store parameters
	int ditherMode = FFP_VIDEO_DITHER_MATRIX0;
	private int[] ditherParams = { 7, 9, 4 };

	// Dither and Gamma tables
	byte[] ditherTable;
	byte[] orderTable;
	int[] cubeTable;
	private final byte[] gammaTable = new byte[65536];

	// Return color (or depth) at flush, and fog
	boolean returnColor = true;
	boolean fogEnabled = false;

	// Processor count and worker thread count
	int cores = Runtime.getRuntime().availableProcessors();
	int threads = cores;

	// Multithreading synchronizer
	Slot counter = new Slot();

	// Multithreading worker pool
	ThreadPool pool;
}
