/*
 * Implements the command layer of a software fixed-function renderer. Each public ffp call checks
 * its arguments, then writes state into the shared RenderContext ctx or into the matrix stacks
 * held here. Nearly every state call is refused with FFP_INVALID_OPERATION while
 * ctx.transform.primitiveMode is nonzero, that is between ffpBegin and ffpEnd, and the vertex
 * calls require the opposite. Each vertex goes to ctx.transform.processPrimitive as soon as it is
 * given. ffpVideoOutput must attach a pixel array before ffpClear or ffpFlush; ffpFlush renders
 * into that array on one thread or on the viewport's pool, then post-processes it. Errors go
 * through throwError, which always throws a RuntimeException.
 */
package dalrera;

/**
 * Fixed Function Pipeline<br>
 * <br>
 * A simulation of a classical graphics pipeline.<br>
 * <br>
 * The <code>FFP</code> class is a <code>FFPC</code> instance.<br>
 * Use it via the <code>FFPC</code> interface.<br>
 */
public final class FFP implements FFPC
{
	/* Identification strings */
	private String vendor;
	private String renderer;
    private String version;
	
    /* Matrix Mode Index */
    private int matrixMode;
    
	/* Matrix stack index pointers */
	private int modelviewDepth, projectionDepth, texturestackDepth, dmTextureDepth;

	/*
	 * Matrix Stacks. 
	 */
	private float[][] modelviewStack;
	/**
	 * Each stack holds snapshots made by ffpPushMatrix, while the matrix in use lives in
	 * ctx.stacks; the depth field of the same name counts the saved entries.
	 */
	private float[][] projectionStack;
	private float[][] texturestack;
	private float[][] dmTextureStack;
	
	/**
	 * Counts how many slots of ctx.samplers hold a sampler: ffpBindTexture raises it when it
	 * creates one, and ffpDeleteTexture and ffpDeleteAllTextures lower it.
	 */
	private int textureCount;
	
	/* 
	 * Internal matrices that are reused.
	 */
	private float[] rotateMatrix, scaleMatrix; 
	private float[] translateMatrix, transposeMatrix;
	
	// Far plane of the last projection
	private float farPlane;
	
	// Each instance of the FFP has a render context
	private RenderContext ctx;
	
	/* Constructor */
	public FFP()
	{
	    // These three identification strings are returned unchanged by ffpGetString for names
	    // 3584, 3585 and 3586.
	    vendor      = "Envel Graphics";
	    renderer    = "Fixed-Function Pipeline (FFP)";
        version     = "1.0.4";
        
        // The active matrix starts as the modelview; multiplyCurrentMatrix, push, pop and the load
        // calls all branch on this value.
        matrixMode = 1281; // modelview
        
		// Capacities are 64 for modelview and 16 for the other three; ffpPushMatrix refuses a push
		// once depth plus one would reach the capacity.
		modelviewStack  = new float[64][];
		projectionStack = new float[16][];
		texturestack    = new float[16][];
		dmTextureStack      = new float[16][];

		// Depth 0 means nothing is saved; slot 0 of each stack is never written, because a push
		// stores at depth plus one and a pop reads the slot at the current depth before lowering
		// it.
		modelviewDepth       = 0;
		projectionDepth      = 0;
		texturestackDepth    = 0;
		dmTextureDepth      = 0;
		
		textureCount         = 0;
		
		// Scratch matrices for rotate, scale, translate and transpose, so those calls allocate
		// nothing; each call overwrites the previous contents, so none of them holds state from
		// one call to the next.
		rotateMatrix    = new float[16];
		scaleMatrix     = new float[16]; 
		translateMatrix = new float[16]; 
		transposeMatrix = new float[16];
		
		// Stays 0 until ffpOrtho or ffpFrustum stores their f; ffpFlush divides by it when it
		// shows depth instead of colour.
		farPlane = 0.0f;
		
		// All pipeline state except the matrix stacks, matrix mode and texture count lives in this
		// context.
		ctx = new RenderContext();
	}
	
	/* Error handler */
	static final void throwError(int error, String msg)
	{
		// Builds a message of the form "(NAME): msg" and always throws, so throwError never
		// returns normally. Example: FFP_STACK_OVERFLOW with "ffpPushMatrix" gives "FFP exited due
		// to error: (FFP_STACK_OVERFLOW): ffpPushMatrix"; a code outside the list is shown in hex
		// after the word unknown.
		String r_string  = "(";
		
		switch(error)
		{
			case FFP_NO_ERROR:           r_string += "FFP_NO_ERROR"; break;
			case FFP_STACK_OVERFLOW:     r_string += "FFP_STACK_OVERFLOW"; break;       
			case FFP_STACK_UNDERFLOW:    r_string += "FFP_STACK_UNDERFLOW"; break;      
			case FFP_INVALID_OPERATION:  r_string += "FFP_INVALID_OPERATION"; break; 
			case FFP_INVALID_VALUE:      r_string += "FFP_INVALID_VALUE"; break; 
			case FFP_INVALID_PARAM:      r_string += "FFP_INVALID_PARAM"; break;
			case FFP_OUT_OF_MEMORY:      r_string += "FFP_OUT_OF_MEMORY"; break; 
			case FFP_NULL_POINTER:       r_string += "FFP_NULL_POINTER"; break; 
			case FFP_RENDER_EXCEPTION:   r_string += "FFP_RENDER_EXCEPTION"; break; 
			default:                     r_string += "unknown "+Integer.toHexString(error); break;
		}
		
		r_string += "): " + msg;
		
		throw new RuntimeException("FFP exited due to error: "+r_string);
	}
	
	/* Multiply a matrix against the currently active matrix */
	private void multiplyCurrentMatrix(float[] matrix)
	{
		// Multiplies the matrix that matrixMode selects in ctx.stacks by the given one through
		// MatrixUtil.multiply. The modelview, texture and color matrices carry an identity flag
		// that is recomputed right after the product; projection has none. A mode outside the four
		// cases changes nothing, but ffpMatrixMode only ever stores these four.
		switch(matrixMode)
		{
			case 1281: // modelview
				MatrixUtil.multiply(ctx.stacks.modelview, matrix);
				ctx.stacks.modelviewIdentity = MatrixUtil.isIdentity(ctx.stacks.modelview);
				break;
			case 1282: // projection
				MatrixUtil.multiply(ctx.stacks.projection, matrix);
				break;
			case 1283: // texture
				MatrixUtil.multiply(ctx.stacks.texture, matrix);
				ctx.stacks.textureIdentity = MatrixUtil.isIdentity(ctx.stacks.texture);
				break;
			case 1284: // color
				MatrixUtil.multiply(ctx.stacks.dmTexture, matrix);
				ctx.stacks.dmTextureIdentity = MatrixUtil.isIdentity(ctx.stacks.dmTexture);	
				break;
		}
	}

	/**
	 * Integer channels are clamped by clampByte before the viewport stores them as the colour
	 * ffpClear writes.
	 */
	public final void ffpClearColor(int r, int g, int b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpClearColor"); return; }
		
		r = FastMath.clampByte(r);
		g = FastMath.clampByte(g);
		b = FastMath.clampByte(b);
		
		ctx.viewport.setClearColor(r, g, b);
	}
	
	public final void ffpClearColor(float r, float g, float b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpClearColor"); return; }
		
		// Float channels are scaled from 0..1 to 0..255 and clamped; 0.5 becomes 127.5, which the
		// int cast below truncates to 127, and -0.2 or 1.3 become 0 and 255.
		r = FastMath.clampFloat(r*(float)0xFF, 0f, 255f);
		g = FastMath.clampFloat(g*(float)0xFF, 0f, 255f);
		b = FastMath.clampFloat(b*(float)0xFF, 0f, 255f);
		
		ctx.viewport.setClearColor((int)r, (int)g, (int)b); // clamped above
	}
	
	/**
	 * Same clamping as ffpClearColor, but the result becomes the value ffpClear writes into the
	 * accumulation buffer for mask bit 0x800.
	 */
	public final void ffpClearAccum(int r, int g, int b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpClearAccum"); return; }
		
		r = FastMath.clampByte(r);
		g = FastMath.clampByte(g);
		b = FastMath.clampByte(b);
		
		ctx.viewport.setAccumClearColor(r, g, b);
	}
	
	public final void ffpClearAccum(float r, float g, float b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpClearAccum"); return; }
		
		r = FastMath.clampFloat(r*(float)0xFF, 0f, 255f);
		g = FastMath.clampFloat(g*(float)0xFF, 0f, 255f);
		b = FastMath.clampFloat(b*(float)0xFF, 0f, 255f);
		
		ctx.viewport.setAccumClearColor((int)r, (int)g, (int)b);
	}
	
	/**
	 * Clears the per-pixel buffers selected by mask bits 0x100 colour, 0x200 z scale, 0x400
	 * stencil (the covered and current flags), 0x800 accumulation and 0x1000 id. It needs
	 * ffpVideoOutput first, and a mask of zero returns after the checks without touching anything.
	 */
	public final void ffpClear(int mask)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpClear"); return; }
		
		if( ctx.viewport.pixels == null ) { throwError(FFP_NULL_POINTER, "ffpClear() no video memory detected"); return; }
		
		if( mask == 0 ) { return; }
		
		// All buffer bits set
		if ( (mask & 0x1F00) == 0x1F00 ) 
		{
			// All five bits set: one pass writes every buffer and the covered count is reset as
			// well. Bits outside 0x1F00 are never tested here or below.
			PixelRenderer ctx_v = ctx.viewport;
	
			for (int x = 0; x < ctx_v.pixels.length; x++)
			{
				// Depth goes back to 1.0, the same value ffpVideoOutput gives new samples.
				ctx_v.samples[x].reset(ctx_v.clearColor);
				ctx_v.samples[x].depth = 1.0f;
				ctx_v.accumBuffer[x] = ctx_v.accumClearColor;	
				ctx_v.covered[x] = false;
				ctx_v.current[x] = false;
				ctx_v.idBuffer[x] = 0;
				ctx_v.pixels[x] = ctx_v.clearRgb;
			}
	
			// coveredCount counts covered pixels and ffpCoverageBufferFilled compares it with
			// covered.length, so it returns to zero together with the flags.
			ctx_v.coveredCount = 0;
	
			return;
		}
		
	    PixelRenderer ctx_v = ctx.viewport; // pointer to viewport
	    // x starts at the pixel count, so --x > -1 visits indices length-1 down to 0.
	    int x = ctx.viewport.pixels.length; // x index
	    
	    boolean id   = (mask & 0x1000) != 0; // id grid
	    boolean acc  = (mask & 0x800) != 0;  // accum grid
	    boolean stc  = (mask & 0x400) != 0;  // stencil grid
	    boolean zscl = (mask & 0x200) != 0;  // z scale grid
	    boolean col  = (mask & 0x100) != 0;  // color grid
	
	    // Exactly colour and z scale: a dedicated loop without the per-pixel flag tests of the
	    // general case.
	    if( col && zscl && (stc == false) && (acc == false) && (id == false) ) // primary combined
	    {
	        while (--x > -1)
	        {
	        	ctx_v.samples[x].reset(ctx_v.clearColor);
	        	ctx_v.pixels[x] = ctx_v.clearRgb;
	        	ctx_v.samples[x].depth = 1f;
	        }
	
	        return;
	    }
	
	    // Exactly the colour bit and nothing else.
	    if( col && (zscl == false) && (stc == false) && (acc == false) && (id == false) ) // color grid
	    {
	        while (--x > -1)
	        {
	        	ctx_v.samples[x].reset(ctx_v.clearColor);
	        	ctx_v.pixels[x] = ctx_v.clearRgb;
	        }
	
	        return;
	    }
	
		// General case: each selected buffer is cleared pixel by pixel.
		while (--x > -1)	    {
		    if( col )
		    { ctx_v.samples[x].reset(ctx_v.clearColor); 
		    ctx_v.pixels[x] = ctx_v.clearRgb;  
		    }
		    if( zscl )
		    { ctx_v.samples[x].depth = 1.0f; }
		    if( acc )
			{ ctx_v.accumBuffer[x] = ctx_v.accumClearColor; }
			if( stc )
			{ ctx_v.covered[x] = false; ctx_v.current[x] = false; }
			if( id ) 
			{ ctx_v.idBuffer[x] = 0; }
		}
		
		// Only the stencil bit clears the covered flags, so only it resets their count.
		if( stc )
		{ ctx_v.coveredCount = 0; }				 		
	}

	/**
	 * Only 0 or 1 is accepted; any other value, even 2, is FFP_INVALID_PARAM rather than being
	 * read as true.
	 */
	public final void ffpDepthWritemask(int write)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpDepthWritemask"); return; }
		
		if( write != 0 && write != 1 ) { throwError(FFP_INVALID_PARAM, "ffpDepthWritemask"); return; }
		
		ctx.state.depthWrite = write == 1;
	}
	
	/**
	 * Same 0 or 1 rule, for writing ids; ffpIDVal sets the id written and ffpGetIDAt reads it
	 * back.
	 */
	public final void ffpIDWritemask(int write)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpIDWritemask"); return; }
		
		if( write != 0 && write != 1 ) { throwError(FFP_INVALID_PARAM, "ffpIDWritemask"); return; }
		
		ctx.state.idWrite = write == 1;
	}
	
	/**
	 * Any int is accepted as the id; there is no range check.
	 */
	public final void ffpIDVal(int id)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpIDVal"); return; }
		
		ctx.state.id = id;
	}
	
	/**
	 * Refused inside a primitive like the other queries.
	 */
	public final int ffpGetIDAt(int x, int y)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpGetIDAt"); return 0; }
		
		try
		{
			// The id buffer is row-major with the output width as its row length; an index
			// outside the buffer becomes FFP_INVALID_VALUE.
			return ctx.viewport.idBuffer[x+y*ctx.viewport.width];
		}
		catch(Exception e)
		{
			throwError(FFP_INVALID_VALUE, "ffpGetIDAt(x or y)");
		}
		
		return 0;
	}
	
	/**
	 * Applies op to every pixel of the accumulation buffer or of the output. value is clamped to
	 * 0..1 and turned into a 16.16 factor x, so 0.5 gives 0x8000 and any value of 1 or more gives
	 * 0x10000. An unknown op falls to the default and raises FFP_INVALID_PARAM.
	 */
	public final void ffpAccum(int op, float value)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpAccum"); return; }
		
		switch(op)
		{
			case 2562:
			case 2833:
			case 2834:
			case 2835:
			case 2836:
			{
				final PixelRenderer  ctx_v = ctx.viewport; // pointer to viewport
			    // The loops index the accumulation buffer with the output pixel count;
			    // ffpVideoOutput allocates both from one count, so their lengths agree.
			    final int   cx = ctx_v.pixels.length;      // pixel count

			    // 16.16 fixed point factor
			    final int   x  = (int) (FastMath.clampFloat(value, 0.0f, 1.0f) * 0x10000);

			    switch (op)
			    {
			    	case 2562: // add a constant
			    	{
			    		// The constant added to all three channels is derived from the fixed
			    		// factor by clampShort.
			    		int channel = FastMath.clampShort(x);
			    		// pack16 builds one packed long with the same channel value in each of the
			    		// three colour places of the accumBuffer layout.
			    		long add = FastMath.pack16((long) channel, (long) channel, (long) channel);
			    		
			    		for (int i = 0; i < cx; i++)
			    			ctx_v.accumBuffer[i] = ColorMath.addPacked(ctx_v.accumBuffer[i], add);
			    		
			    		return;
			    	}
			    	case 2833: // accumulate
			    	{
			    		// A factor of exactly 0x10000, from a value of 1 or more, skips mulPacked
			    		// and adds the pixels unscaled; any smaller factor scales each pixel
			    		// first.
			    		if( x != 0x10000 )
			    		{
							for (int i = 0; i < cx; i++)
								ctx_v.accumBuffer[i] = ColorMath.addPacked(ctx_v.accumBuffer[i], ColorMath.mulPacked(FastMath.argbToLong(ctx_v.pixels[i]), x));
							
							return;
			    		}
			    		
						for (int i = 0; i < cx; i++)
							ctx_v.accumBuffer[i] = ColorMath.addPacked(ctx_v.accumBuffer[i], FastMath.argbToLong(ctx_v.pixels[i]));
			    		
					    return;
			    	}
			    	case 2834: // load
			    	{
			    		// Load overwrites instead of adding; the factor test works as in
			    		// accumulate.
			    		if( x != 0x10000 )
			    		{
							for (int i = 0; i < cx; i++)
								ctx_v.accumBuffer[i] = ColorMath.mulPacked(FastMath.argbToLong(ctx_v.pixels[i]), x);
							
							return;
			    		}
			    		
						for (int i = 0; i < cx; i++)
							ctx_v.accumBuffer[i] = FastMath.argbToLong(ctx_v.pixels[i]);
			    		
					    return;
			    	}
			    	case 2835: // return
			    	{
					    // Return writes the accumulation back into the output through longToArgb,
					    // replacing the rendered colours.
					    for (int i = 0; i < cx; i++)
							ctx_v.pixels[i] = FastMath.longToArgb(ctx_v.accumBuffer[i]);
					    
					    return;
			    	}
			    	case 2836: // multiply
			    	{
			    		// Multiply scales the accumulated values in place by the same 16.16
			    		// factor.
			    		for (int i = 0; i < cx; i++)
							ctx_v.accumBuffer[i] = ColorMath.mulPacked(ctx_v.accumBuffer[i], x);
			    		
			    		return;
			    	}
			    }
			    
			    return;
			}
			default:
			{
	            throwError(FFP_INVALID_PARAM, "ffpAccum(op)");
	            return;
			}
		}
	}

	/**
	 * Sets integer video properties. Only the thread count case checks for an open primitive, so
	 * dither, stipple blending and the dither matrix may change between ffpBegin and ffpEnd.
	 */
	public final void ffpVideoPropertyi(int property, int video_param)
	{		
		switch(property)
		{
			case 2824:
			{
				// Both boolean properties accept only 0 and 1.
				if( video_param != 1 && video_param != 0 )
				{ throwError(FFP_INVALID_VALUE, "ffpVideoPropertyi(FFP_TRUE or FFP_FALSE)"); return; }
				
				ctx.viewport.dither = video_param == 1;
				
				return;
			}
			case 2826:
			{
				if( video_param != 1 && video_param != 0 )
				{ throwError(FFP_INVALID_VALUE, "ffpVideoPropertyi(FFP_TRUE or FFP_FALSE)"); return; }
				
				ctx.viewport.blendStippled = video_param == 1;
				
				return;
			}
			case 2827: // dither matrix
			{
				// The dither matrix must be one of 2828 to 2831 inclusive and is stored as
				// ditherMode unchanged.
				if( video_param > 2831 || video_param < 2828  )
				{ throwError(FFP_INVALID_VALUE, "ffpVideoPropertyi(dither matrix)"); return; }
				
				ctx.viewport.ditherMode = video_param;
				
				return;
			}
			case 2837: // thread count
			{
				if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpVideoPropertyi"); return; }
				
				// Make sure the thread count is in a valid range
				if( video_param != 2836 && video_param != 2837 && video_param != 2838 
					&& video_param != 2839 )
				{ throwError(FFP_INVALID_VALUE, "ffpVideoPropertyi(FFP_THREAD_COUNT...)"); return; }
				
				// A count that differs from the old one replaces ctx_v.pool with a new
				// ThreadPool of that size.
				PixelRenderer ctx_v = ctx.viewport;
								
				// Save the old count
				int count_old = ctx_v.threads;
				
				// Set the thread count
				switch(video_param)
				{					
					// Example with 6 cores: 2836 gives 6, 2837 gives (int) 4.5 = 4, 2838 gives 3
					// and 2839 gives 1; with 2 cores 2839 gives 0, which the check below raises to
					// 1.
					case 2836:
					{
						ctx_v.threads = ctx_v.cores;
						break;
					}
					case 2837:
					{
						ctx_v.threads = (int)(0.75f * ctx_v.cores);
						break;
					}
					case 2838:
					{
						ctx_v.threads = ctx_v.cores >> 1;
						break;						
					}
					case 2839:
					{
						ctx_v.threads = ctx_v.cores >> 2;
						break;						
					}
				}
				
				// A fraction of a few cores can round to none; keep one thread
				if( ctx_v.threads < 1 )
					ctx_v.threads = 1;
				
				/* If the count is different then recreate the Thread Pool */
				if( ctx_v.threads != count_old )
					ctx_v.pool = new ThreadPool(ctx_v.threads);
				
				break;
			}
			default: throwError(FFP_INVALID_PARAM, "ffpVideoPropertyi(property)"); return;
		}		
	}
	
	/**
	 * Only the gamma property exists; the value is clamped to 0.5..1.5 before the viewport
	 * rebuilds its gamma table, so 2.2 is used as 1.5.
	 */
	public final void ffpVideoPropertyf(int property, float video_param)
	{
        switch(property)
        {
            case 2832: // gamma
            {
            	// Make sure the gamma remains in control
            	video_param = FastMath.clampFloat(video_param, 0.5f, 1.5f);
            	
            	ctx.viewport.buildGammaTable(video_param);
            	
            	break;
            }
            default:
            {
                throwError(FFP_INVALID_PARAM, "ffpVideoPropertyf(property)");
                return;
            }
        }		
	}
	
	/**
	 * 2059 returns color and 2060 depth; with depth, ffpFlush replaces the picture with a gray
	 * image of the z scale.
	 */
	public final void ffpVideoReturnData(int return_data)
	{
		// The flag is read by ffpFlush after rendering and does not change what is rendered.
		switch(return_data)
		{
			case 2059:
			{
				ctx.viewport.returnColor = true;
				break;
			}
			case 2060:
			{
				ctx.viewport.returnColor = false;
				break;
			}
			default:
			{
                throwError(FFP_INVALID_PARAM, "ffpVideoReturnData(return_data)");
                return;				
			}
		}
	}
	
	/**
	 * Rejects a product above 256, any single count above 256 and any count of zero or below, then
	 * has the viewport build its dither tables. Example: 6, 6, 6 gives 216 and passes, while 8, 8,
	 * 8 gives 512 and is rejected. Unlike ffpColormapEntry there is no open-primitive check.
	 */
	public final void ffpColormapCreate(int r, int g, int b)
	{
        if( (r * g * b) > 256 )
        { throwError(FFP_INVALID_VALUE, "ffpColormapCreate(r, g, b) (r * g * b) cannot exceed 256"); return; }

        if( r > 256 || g > 256 || b > 256 )
        { throwError(FFP_INVALID_VALUE, "ffpColormapCreate(r or g or b) individual values in parameter "
        		+ "cannot exceed 256"); return; }

        if( r <= 0 || g <= 0 || b <= 0 )
        { throwError(FFP_INVALID_VALUE, "ffpColormapCreate(r or g or b) individual values in param must be > 0"); return; }
		
        ctx.viewport.buildDitherTables(r, g, b);
	}
	
	/**
	 * Writes one of the 256 cube table entries that the dither pass of ffpFlush maps into, as
	 * 0xRRGGBB. Example: 255, 128, 0 becomes 0xFF8000.
	 */
	public final void ffpColormapEntry(int index, int r, int g, int b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpColormapEntry"); return; }
		
		if( index < 0 || index > 255 )
		{ throwError(FFP_INVALID_VALUE, "ffpColormapEntry(index)"); return; }

		r = FastMath.clampByte(r);
		g = FastMath.clampByte(g);
		b = FastMath.clampByte(b);
		
		ctx.viewport.cubeTable[index] = (r << 16) | (g << 8) | b;
	}
	
	public final void ffpColormapEntry(int index, float r, float g, float b)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpColormapEntry"); return; }
		
		if( index < 0 || index > 255 )
		{ throwError(FFP_INVALID_VALUE, "ffpColormapEntry(index)"); return; }

		// Same conversion as ffpClearColor: 0.5 becomes 127 after the cast.
		r = FastMath.clampFloat(r*(float)0xFF, 0f, 255f);
		g = FastMath.clampFloat(g*(float)0xFF, 0f, 255f);
		b = FastMath.clampFloat(b*(float)0xFF, 0f, 255f);
		
		ctx.viewport.cubeTable[index] = ((int)r << 16) | ((int)g << 8) | (int)b;
	}

	/**
	 * Only 1536 and 1537 are accepted; ffpPolygonMode stores 1536 in the front mode and 1537 in
	 * the back mode.
	 */
	public final void ffpCullFace(int mode)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpCullFace"); return; }
		
		if( mode != 1536 && mode != 1537 )
		{ throwError(FFP_INVALID_PARAM, "ffpCullFace(mode)"); return; }
		
		ctx.state.cullFace = mode;
	}
	
	/**
	 * factor is clamped to 1..255 rather than rejected, so 0 becomes 1 and 300 becomes 255; the
	 * pattern is stored as given.
	 */
	public final void ffpLineStipple(int factor, short pattern)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpLineStipple"); return; }
		
		ctx.state.lineStippleFactor = FastMath.clampInt(factor, 1, 255);
		ctx.state.lineStipplePattern = pattern;
	}
	
	/**
	 * Zero or negative widths are errors, but large ones are clamped, so 15 is stored as 10.
	 */
	public final void ffpLineWidth(int width)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpLineWidth"); return; }
		
		if( width <= 0 )
		{ throwError(FFP_INVALID_VALUE, "ffpLineWidth(width)"); return; }
		
		ctx.state.lineWidth = FastMath.clampInt(width, 1, 10);
	}
	
	/**
	 * face 1536 sets the front mode, 1537 the back mode and 1538 both; mode must be one of 1541 to
	 * 1543.
	 */
	public final void ffpPolygonMode(int face, int mode)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpPolygonMode"); return; }
		
		if( face != 1536 && face != 1537 && face != 1538 )
		{ throwError(FFP_INVALID_PARAM, "ffpPolygonMode(face)"); return; }
		
		if( mode != 1541 && mode != 1542 && mode != 1543 )
		{ throwError(FFP_INVALID_PARAM, "ffpPolygonMode(mode)"); return; }
		
		if( face == 1536 )
			ctx.state.frontPolygonMode = mode;
		if( face == 1537 )
			ctx.state.backPolygonMode = mode;
		if( face == 1538 ) // both faces
		{ 
			ctx.state.frontPolygonMode = mode; 
			ctx.state.backPolygonMode = mode; 
		}
	}
	
	/**
	 * Factor and units are stored without any range check.
	 */
	public final void ffpPolygonOffset(float factor, float units)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpPolygonOffset"); return; }
		
		ctx.state.polygonOffsetFactor = factor;
		ctx.state.polygonOffsetUnits = units;
	}
	
	/**
	 * Loads a 32 by 32 stipple from 128 bytes, four per row, first row first. Each byte goes to
	 * index (31 ^ y) | (w << 5): rows are flipped, so row 0 lands at 31 and row 31 at 0, and the
	 * byte column w picks a block of 32 entries. Example: y 0, w 1 stores at 63.
	 */
	public final void ffpPolygonStipple(byte[] pattern)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpPolygonStipple"); return; }		
		
		if( pattern.length != 128 ) { throwError(FFP_INVALID_VALUE, "ffpPolygonStipple(mask)"); return; }
		
	    int i = 0;
		for (int y = 0; y < 32; y++)
		{
			for (int w = 0; w < 4; w++)
			{
				ctx.state.polygonStipple[(31 ^ y) | (w << 5)] = pattern[i++];
			}
		}		
	}
	
	/**
	 * Same layout as the byte form; the cast keeps only the low byte of each short.
	 */
	public final void ffpPolygonStipple(short[] pattern)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpPolygonStipple"); return; }		
		
		if( pattern.length != 128 ) { throwError(FFP_INVALID_VALUE, "ffpPolygonStipple(mask)"); return; }
		
	    int i = 0;
		for (int y = 0; y < 32; y++)
		{
			for (int w = 0; w < 4; w++)
			{
				ctx.state.polygonStipple[(31 ^ y) | (w << 5)] = (byte) pattern[i++];
			}
		}		
	}
	
	/**
	 * One int per row, 32 rows; its four bytes, highest first, go to the four blocks at row 31 ^
	 * i. Example: row 0 holding 0x11223344 stores 0x11 at 31, 0x22 at 63, 0x33 at 95 and 0x44 at
	 * 127.
	 */
	public final void ffpPolygonStipple(int[] pattern)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpPolygonStipple"); return; }		
		
		if( pattern.length != 32 ) { throwError(FFP_INVALID_VALUE, "ffpPolygonStipple(mask)"); return; }
		
		for (int i = 0; i < 32; i++)
		{
			final int a = pattern[i];
			ctx.state.polygonStipple[0x1F ^ i       ] = (byte) (a >> 24);
			ctx.state.polygonStipple[0x1F ^ i | 0x20] = (byte) (a >> 16);
			ctx.state.polygonStipple[0x1F ^ i | 0x40] = (byte) (a >> 8);
			ctx.state.polygonStipple[0x1F ^ i | 0x60] = (byte) a;
		}		
	}
	
	/**
	 * The reference is clamped to 0..255 by clampByte before it is stored.
	 */
	public final void ffpAlphaRef(int ref)
	{
		if( ctx.transform.primitiveMode != 0 ) { throwError(FFP_INVALID_OPERATION, "ffpAlphaRef"); return; }		
		
		ref = FastMath.clampByte(ref);
		
		ctx.state.alphaRef = ref;
	}
	
	public final void ffpEnable(int state)
	{
		ffpState(state, true);
	}
	
	public final void ffpDisable(int state)
	{
		ffpState(state, false);
	}
	
	/**
	 * Shared by ffpEnable and ffpDisable; flag only decides which message an error carries. An
	 * unknown state raises FFP_INVALID_PARAM and changes nothing.
	 */
	public final void ffpState(int state, boolean flag)
	{
		if( ctx.transform.primitiveMode != 0 )
		{
			if( flag == true )
			{ throwError(FFP_INVALID_OPERATION, "ffpEnable or ffpState(state, true)"); return; }
			else // false
			{ throwError(FFP_INVALID_OPERATION, "ffpDisable or ffpState(state, false)"); return; }
		}
		
        switch (state)
        {
        	// Texture
	        case 1283: // Texture Head
	        {
	        	ctx.state.textureHeadEnabled = flag;
	        	break;
	        }
	        case 1284: // Texture Tail
	        {
	        	ctx.state.textureTailEnabled = flag;
	        	break;
	        }
	        // Clip Planes
	        case 1285:
	        // States 1285 to 1290 map to plane slots 0 to 5, the same mapping ffpClipPlane and
	        // ffpIsEnabled use.
	        case 1286:
	        case 1287:
	        case 1288:
	        case 1289:
	        case 1290:
	        {
	        	ctx.planeClipper.planeValid[state-1285] = flag;
	        	
	        	// Remember whether any plane is still enabled
	        	ctx.planeClipper.enabled = false;
	        	// enabled ends true as soon as one of the six planes is on, and false only
	        	// when none are.
	        	for (int i = 0; i < 6; i++)
	        	{
	        		ctx.planeClipper.enabled = ctx.planeClipper.planeValid[i];
	        		if( ctx.planeClipper.enabled )
	        			break;
	        	}
	        	break;
	        }
	        case 1539:
	        {
	        	ctx.state.cullEnabled = flag;
	        	break;
	        }
	        case 1540:
	        {
	        	ctx.state.depthTest = flag;
	        	break;
	        }
	        case 1544:
	        {       
	        	ctx.state.polygonOffsetFill = flag;
	        	break;
	        }
	        case 1545:
	        {
	        	ctx.state.polygonOffsetLine = flag;
	        	break;
	        }
	        case 1546:
	        {
	        	ctx.state.polygonOffsetPoint = flag;
	        	break;
	        }
	        case 1547:
	        {
	        	ctx.state.lineStipple = flag;
	        	break;
	        }	        
	        case 1550:
	        {
	        	ctx.state.polygonStippleEnabled = flag;
	        	break;
	        }
	        // Lights
	        case 1792:
	        {
	        	// This state is kept in lighting.dirty, and ffpIsEnabled reads the same field
	        	// back.
	        	ctx.lighting.dirty = flag;        		
	        	break;
	        }
	        case 1803:
	        {
	        	// Turning this state off also reloads transform.defaultState with a fixed packed
	        	// value, replacing the colour the ffpColor calls set; turning it on leaves
	        	// defaultState alone.
	        	ctx.lighting.ambientSent = flag;
	        	
	        	if( flag == false ) // Default
	        	{ ctx.transform.defaultState = 281474976710655L; }
	        	break;
	        }
	        case 1804:
	        {
	        	ctx.stacks.normalize = flag;
	        	break;
	        }
	        case 2571:
	        {
	        	ctx.state.alphaTest = flag;
	        	break;
	        }
	        case 2821:
	        {
	        	ctx.viewport.fogEnabled = flag;
	        	break;
	        }
	        default:
	        {
        		if( flag == true )
        		{ throwError(FFP_INVALID_PARAM, "ffpEnable(state)"); return; }
        		else // false
        		{ throwError(FFP_INVALID_PARAM, "ffpDisable(state)"); return; }
	        }
        }
	}
	
	/**
	 * Reads back the same field ffpState writes for each case; an unknown state raises
	 * FFP_INVALID_PARAM.
	 */
	public final boolean ffpIsEnabled(int state)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpIsEnabled"); return false; }
		
        switch (state)
        {
        	// Texture
	        case 1283: // Texture Head
	        {
	        	return ctx.state.textureHeadEnabled;
	        }
	        case 1284: // Texture Tail
	        {
	        	return ctx.state.textureTailEnabled;
	        }
	        // Clip Planes
	        case 1285:
	        case 1286:
	        case 1287:
	        case 1288:
	        case 1289:
	        case 1290:
	        {
	        	return ctx.planeClipper.planeValid[state-1285];
	        }
	        case 1539:
	        {
	        	return ctx.state.cullEnabled;
	        }
	        case 1540:
	        {
	        	return ctx.state.depthTest;
	        }
	        case 1544:
	        {       
	        	return ctx.state.polygonOffsetFill;
	        }
	        case 1545:
	        {
	        	return ctx.state.polygonOffsetLine;
	        }
	        case 1546:
	        {
	        	return ctx.state.polygonOffsetPoint;
	        }
	        case 1547:
	        {
	        	return ctx.state.lineStipple;
	        }
	        case 1550:
	        {
	        	return ctx.state.polygonStippleEnabled;
	        }
	        // Lights
	        case 1792:
	        {
	        	return ctx.lighting.dirty;        		
	        }
	        case 1803:
	        {
	        	return ctx.lighting.ambientSent;
	        }
	        case 1804:
	        {
	        	return ctx.stacks.normalize;
	        }
	        case 2571:
	        {
	        	return ctx.state.alphaTest;
	        }
	        case 2821:
	        {
	        	return ctx.viewport.fogEnabled;
	        }
	        default:
	        {
        		throwError(FFP_INVALID_PARAM, "ffpIsEnabled(state)"); return false;
	        }
        }
	}
	
	/**
	 * Copies a 4x4 matrix or the whole z scale into params and returns that same array. params
	 * must hold at least 16 floats for every property. Any exception inside the try, including the
	 * FFP_INVALID_PARAM thrown for a short z-scale array, is caught and thrown again as
	 * FFP_INVALID_PARAM.
	 */
	public final float[] ffpGetFloatv(int property_name, float[] params)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpGetFloatv"); return null; }
		
		if( params == null )
		{ throwError(FFP_NULL_POINTER, "ffpGetFloatv(params)"); return null; }
		else if( params.length < 16 )
		{ throwError(FFP_INVALID_PARAM, "ffpGetFloatv(params)"); return null; }
		
		try
		{
			float[] mat;
			
			switch (property_name)
			{
				case 512: // z scale
				{
					// The z scale needs one float per output sample, for example 76800 for a 320
					// by 240 output.
					if( params.length < ctx.viewport.samples.length )
					{ throwError(FFP_INVALID_PARAM, "ffpGetFloatv(params)"); return null; }
					
					for (int i = 0; i < ctx.viewport.samples.length; i++) 
					{
						params[i] = ctx.viewport.samples[i].depth;
					}
					
					return params;
				}
				case 2304:
				{
					mat = ctx.stacks.modelview;
					break;
				}
				case 2306:
				{
					mat = ctx.stacks.projection;
					break;
				}
				case 2308:
				{
					mat = ctx.stacks.texture;
					break;
				}
				case 2310:
				{
					mat = ctx.stacks.dmTexture;
					break;
				}
				default:
				{
					throwError(FFP_INVALID_PARAM, "ffpGetFloatv(property)");
					return null;
				}
			}
			
			// Matrix properties copy the 16 elements in array order, without transposing.
			for (int i = 0; i < 16; i++)
				params[i] = mat[i];
			
			return params;
		}
		catch(Exception e)
		{ throwError(FFP_INVALID_PARAM, "ffpGetFloatv(params)"); return null; }
	}
	
	/**
	 * Writes the answer into data[0], or into the first 4 or cubeTable.length elements for
	 * viewport and colour map, and returns data; every property needs at least one element.
	 */
	public final int[] ffpGetIntegerv(int prop_name, int[] data)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpGetIntegerv"); return null; }
		
		if( data == null )
		{ throwError(FFP_NULL_POINTER, "ffpGetIntegerv(params)"); return null; }
		else if( data.length <= 0 )
		{ throwError(FFP_INVALID_PARAM, "ffpGetIntegerv(params)"); return null; }
		
		try
		{
			switch(prop_name)
			{
				case 1280:
				{
					data[0] = matrixMode;
					return data;
				}
				// Implementation limits
				case 2048:
				{
					// These fixed numbers equal limits checked elsewhere in this class: 64 and 16
					// are the stack capacities, 128 the light count and 2048 the largest viewport
					// side.
					data[0] = 64;
					return data;
				}
				case 2049:
				{
					data[0] = 16;
					return data;
				}
				case 2050:
				{
					data[0] = 16;
					return data;
				}
				case 2051:
				{
					data[0] = 16;
					return data;
				}
				case 2052:
				{
					data[0] = 128;
					return data;
				}
				case 2053:
				{
					data[0] = 2048;
					return data;
				}
				case 2054:
				{
					data[0] = 32768;
					return data;
				}
				case 2056:
				{
					data[0] = textureCount;
					return data;
				}
				case 2057:
				{
					// Shade and smooth settings are stored as booleans and turned back into their
					// constants here.
					data[0] = ctx.state.shadeSmooth ? 1810 : 1809;
					return data;
				}
				case 2058:
				{
					data[0] = ctx.state.smoothHint ? 1812 : 1811;
					return data;
				}
				case 2061:
				{
					data[0] = ctx.state.frontPolygonMode;
					return data;
				}
				case 2062:
				{
					data[0] = ctx.state.backPolygonMode;
					return data;
				}
				case 2305:
				{
					data[0] = modelviewDepth;
					return data;
				}
				case 2307:
				{
					data[0] = projectionDepth;
					return data;
				}
				case 2309:
				{
					data[0] = texturestackDepth;
					return data;
				}
				case 2311:
				{
					data[0] = dmTextureDepth;
					return data;
				}
				case 2312: // viewport x, y, w, h
				{
					if( data.length < 4 ) 
					{ throwError(FFP_INVALID_PARAM, "ffpGetIntegerv(params)"); return null; }
					
					// The viewport comes back as x, y, width and height from the ix, iy, iz and iw
					// fields ffpViewport stores.
					data[0] = ctx.vertex.ix;
					data[1] = ctx.vertex.iy;
					data[2] = ctx.vertex.iz;
					data[3] = ctx.vertex.iw;
					
					return data;
				}
				case 2825: // color map
				{
					// The colour map needs one int per cubeTable entry.
					if( data.length < ctx.viewport.cubeTable.length )
					{ throwError(FFP_INVALID_PARAM, "ffpGetIntegerv(params)"); return null; }
					
					for (int i = 0; i < ctx.viewport.cubeTable.length; i++) 
					{
						data[i] = ctx.viewport.cubeTable[i];
					}
					
					return data;
				}
				default:
				{
	            	throwError(FFP_INVALID_PARAM, "ffpGetIntegerv(property)");
	            	return null;
				}
			}
		}
		catch(Exception e)
		{ throwError(FFP_INVALID_PARAM, "ffpGetIntegerv(params)"); return null; }
	}
	
	/**
	 * Single-value form of ffpGetIntegerv with extra properties: 1548 and 1549 give the line
	 * stipple pattern and factor, and 2313 and 2314 the pendingCount and triangleCount that
	 * ffpFlush resets. The pattern is a short, so (short) 0xF0F0 comes back as -3856.
	 */
	public final int ffpGetInteger(int property)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpGetInteger"); return -1; }
		
		switch(property)
		{
			case 1280:
			{
				return matrixMode;
			}
			case 1548:
			{
				return ctx.state.lineStipplePattern;
			}
			case 1549:
			{
				return ctx.state.lineStippleFactor;
			}
			// Implementation limits
			case 2048:
			{
				return 64;
			}
			case 2049:
			{
				return 16;
			}
			case 2050:
			{
				return 16;
			}
			case 2051:
			{
				return 16;
			}
			case 2052:
			{
				return 128;
			}
			case 2053:
			{
				return 2048;
			}
			case 2054:
			{
				return 32768;
			}
			case 2056:
			{
				return textureCount;
			}
			case 2057:
			{
				return ctx.state.shadeSmooth ? 1810 : 1809;
			}
			case 2058:
			{
				return ctx.state.smoothHint ? 1812 : 1811;
			}
			case 2061:
			{
				return ctx.state.frontPolygonMode;
			}
			case 2062:
			{
				return ctx.state.backPolygonMode;
			}
			case 2305:
			{
				return modelviewDepth;
			}
			case 2307:
			{
				return projectionDepth;
			}
			case 2309:
			{
				return texturestackDepth;
			}
			case 2311:
			{
				return dmTextureDepth;
			}
			case 2313:
			{
				return ctx.transform.pendingCount;
			}
			case 2314:
			{
				return ctx.transform.triangleCount;
			}
			default:
			{
            	throwError(FFP_INVALID_PARAM, "ffpGetInteger(property)");
            	return -1;
			}
		}
	}
	
	/**
	 * Returns 0 outside ffpBegin and ffpEnd, otherwise the mode ffpBegin was given; it has no mode
	 * check, so it can be called inside a primitive.
	 */
	public final int ffpGetCurrentMode()
	{
		return ctx.transform.primitiveMode;
	}
	
	/**
	 * Only 3328 and 3329 are accepted; ffpCoverageWritemask, ffpCoverageBufferFilled and
	 * ffpRenderToCoverageBuffer require 3329.
	 */
	public final void ffpRenderMode(int mode)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRenderMode"); return; }
				
		switch(mode)
		{
			case 3328:
			case 3329: // coverage buffer
			{
				ctx.state.renderMode = mode;
				break;
			}
			default:
            {
        		throwError(FFP_INVALID_PARAM, "ffpRenderMode(mode)");
        		return;
            }
		}
	}
	
	/**
	 * 3330 turns forwardShading on and 3331 turns it off.
	 */
	public final void ffpRenderTechnique(int technique)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRenderTechnique"); return; }
		
		switch(technique)
		{
			case 3330:
			case 3331:
			{
				ctx.state.forwardShading = technique == 3330;
				
				break;
			}
			default: throwError(FFP_INVALID_PARAM, "ffpRenderTechnique(technique)"); return;
		}
	}
		
	/**
	 * Returns the identification strings the constructor set.
	 */
	public final String ffpGetString(int name)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpGetString"); return null; }
		
		switch (name)
		{
	        case 3584:     return vendor;
	        case 3585:     return renderer;
	        case 3586:     return version;        
	        default:
	        {
	        	throwError(FFP_INVALID_PARAM, "ffpGetString(name)");
	        	return null;
	        }
		}
	}
	
	/**
	 * Attaches the caller's array as the output and sizes every per-pixel buffer to its length, so
	 * width * height must equal vram.length exactly. Existing samples, flags, accumulation and ids
	 * are replaced, not carried over, and depth restarts at 1.0; the viewport is then reset to the
	 * whole output. Example: 320 by 240 needs 76800 ints and allocates 76800 FrameState objects.
	 */
	public final void ffpVideoOutput(int[] vram, int width, int height)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVideoOutput"); return; }
				
		if( vram == null )
		{ throwError(FFP_NULL_POINTER, "ffpVideoOutput(output)"); return; }
		else if( vram.length != width * height )
		{ throwError(FFP_INVALID_PARAM, "ffpVideoOutput() output length must equal (width * height)"); return; }
		
		// Width and height must be stored before the ffpViewport call below, which clips against
		// them.
		ctx.viewport.pixels = vram;		
		ctx.viewport.width = width;
		ctx.viewport.height = height;
		
		{
	        PixelRenderer ctx_v = ctx.viewport; // pointer to viewport
	        int i, n = ctx.viewport.pixels.length; // counter
	
	        // Each FrameState is created on its own; a bare array would hold nulls, and ffpClear
	        // calls reset on every element.
	        ctx_v.samples = new FrameState[n];
	
	        for (i = 0; i < n; i++)
	        { ctx_v.samples[i] = new FrameState(); }
	
	        ctx_v.covered = new boolean[n];
	        ctx_v.current = new boolean[n];
	        ctx_v.accumBuffer = new long[n];
	        ctx_v.idBuffer = new int[n];
	
	        for (i = 0; i < n; i++)
	        { ctx_v.samples[i].depth = 1.0f; }
		}
		
		// reset viewport
		ffpViewport(0, 0, width, height);
	}
	
	/* Renders the pending work into the video output buffer */
	public final void ffpFlush(int thread_param)
	{
		// Renders and post-processes the output. Mode 2823 splits the pixels among
		// ctx.viewport.threads RenderTask objects on the pool, while 2822 calls renderRange over
		// all pixels on the calling thread. Then, in this order, depth replaces colour when
		// returnColor is off, flagged pixels are blended, and dithering maps colours through the
		// tables, so dithering sees the final colours. Any exception in these steps is thrown
		// again as FFP_RENDER_EXCEPTION, and statistics are reset only when none was thrown.
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpFlush"); return; }
		
		// throwError throws, so an unknown thread_param or a missing output ends the call here
		// even without a return.
		if( thread_param != 2822 && thread_param != 2823 )
		{ throwError(FFP_INVALID_PARAM, "ffpFlush(thread_param)"); }
		
		if( ctx.viewport.pixels == null )
		{ throwError(FFP_NULL_POINTER, "ffpFlush() no video memory detected"); }
		
		try
		{
			PixelRenderer ctx_v = ctx.viewport;
					
			if( thread_param == 2823 ) // thread pool
			{
				// The pool is created lazily with the current thread count; ffpVideoPropertyi
				// replaces it when the count changes.
				if( ctx_v.pool == null )
					ctx_v.pool = new ThreadPool(ctx_v.threads);
				
				// Start the threadpool sweep
				ctx_v.counter.index = ctx_v.threads;			
		
				// Store the size
				int size = ctx_v.pixels.length / ctx_v.threads;
				// Slices are size pixels long and the last runs to the end. Example: 1000 pixels
				// on 3 threads gives size 333 and slices [0,333), [333,666) and [666,1000).
				int start = 0;
				int end = size;
				
				// Queue one task per thread
				for (int i = 0; i < ctx_v.threads; i++) 
				{
					// The last task also takes the remainder of the division
					RenderTask task = new RenderTask(ctx_v, start, i == ctx_v.threads - 1 ? ctx_v.pixels.length : end);
					
					try
					{
						TaskQueue queue = ctx_v.pool.queue;
						
						// Bounded circular queue: wait on notFull while every slot is taken, store
						// at tail, wrap tail to 0 at the end, and wake one consumer
						// through notEmpty. The lock is released in finally even when the wait is
						// interrupted.
						queue.lock.lockInterruptibly();
						try
						{
							// Wait while the queue is full
							while (queue.size == queue.tasks.length)
								queue.notFull.await();
							
							queue.tasks[queue.tail] = task;
							if (++queue.tail == queue.tasks.length)
								queue.tail = 0;
							queue.size++;
							
							// signal wakes one waiting consumer and is called while the lock is
							// still held, before finally releases it.
							queue.notEmpty.signal();
						}
						finally
						{
							queue.lock.unlock();
						}
					}
					catch (InterruptedException e)
					{
						// An interrupted enqueue prints the trace and renders its slice here, so
						// the counter still reaches zero; the loop then advances to the next slice.
						e.printStackTrace();
						task.run();
					}
					
					start += size;
					end += size;
				}
									
				// Wait for a counter
				try 
				{
					// The calling thread waits on counter's monitor, which the synchronized block
					// holds, until its index, set to the thread count before queueing, is no
					// longer positive. An exception during the wait is ignored and the flush goes
					// on.
					synchronized(ctx_v.counter) 
					{
						while(ctx_v.counter.index > 0) 
							ctx_v.counter.wait();
					}
				} 
				catch (Exception e) 
				{}
			}
			else // single threaded
			{ ctx_v.renderRange(0, ctx_v.pixels.length); }
	
			// Returning depth shows the z scale as gray levels
			if( ctx_v.returnColor == false ) 
			{	
				int i, g;
				
				for (i = 0; i < ctx_v.pixels.length; i++) 
				{
					FrameState sample = ctx_v.samples[i];
					
					// Example: depth 2, invW 1, farPlane 100 gives 2 / 1 / 100 * 2550 = 51;
					// anything above 255 clamps to white. farPlane comes from the last ffpOrtho or
					// ffpFrustum.
					g = (int)(sample.depth / sample.invW / farPlane * 2550.0f);
					// clampByte keeps the gray level within 0..255 before packing.
					g = FastMath.clampByte(g);
					
					// packArgb gets the same level for all three channels, so the picture is gray.
					ctx_v.pixels[i] = FastMath.packArgb(g,g,g);
				}
			}
			
			// Average flagged pixels with their neighbours
			if( ctx_v.blendStippled == true )
			{
			    final int[] cx = ctx_v.pixels;
			    final FrameState[] samples = ctx_v.samples;
			    final int x = ctx_v.width;
			    final int y = ctx_v.height;
			    
			    int _x  = x - 1;
			    int _y2 = y - 1;
			    // Starting at index 1 and skipping one index per row limits the walk to rows
			    // 0..height-2 and columns 1..width-1, so the largest index read, i + width at the
			    // last pixel, is width * height - 1.
			    int i   = 1;
			    
			    for (int _y = 0; _y < _y2; _y++)
			    {
			    	for (int dx = 0; dx < _x; dx++)
			    	{
			    		// Only pixels whose FrameState.flags has bit 0 set change; each becomes
			    		// the average of itself, the next pixel, the pixel one row below and the
			    		// one below and to the left.
			    		if( (samples[i].flags & 1) != 0 )
			    		{
			    			cx[i] = ColorMath.averageFour(cx[i], cx[i + 1], cx[i + x], cx[i + _x]);
			    		}
			    	    
			    	    i++;
			    	}
			    	// Skip the first pixel of the next row, so each row starts at x = 1
			    	i++;
			    }
			}

            // Map the output through the dither tables
            if ( ctx_v.dither == true )
            {
                int i = 0;
                int w = ctx_v.width;
                int h = ctx_v.height;

                for (int y = 0; y < h; y++)
                {
                    for (int x = 0; x < w; x++)
                    {
                        int c = ctx_v.pixels[i];
                        // rc is the order table entry for the pixel's place in an 8 by 8 tile,
                        // shifted left by 2 and masked to a byte, since << binds before &.
                        // Example: x 3, y 2 reads orderTable[3 | 16], entry 19.
                        int rc = ctx_v.orderTable[(x & 7) | (y & 7) << 3] << 2 & 0xFF;

                        // Each channel byte is combined with rc and a channel block at 0, 0x10000
                        // or 0x20000 to index ditherTable; the three bytes found are summed to
                        // pick a cubeTable entry, and a sum past its end would come out as
                        // FFP_RENDER_EXCEPTION.
                        ctx_v.pixels[i] = ctx_v.cubeTable[(ctx_v.ditherTable[(c >> 16) & 0xFF | rc << 8] & 0xFF)
                                + (ctx_v.ditherTable[(c >> 8) & 0xFF | (rc | 0x100) << 8] & 0xFF)
                                + (ctx_v.ditherTable[c & 0xFF | (rc | 0x200) << 8] & 0xFF)];

                        i++;
                    }
                }
            }
		}
		catch(ArrayIndexOutOfBoundsException e)
        { throwError(FFP_RENDER_EXCEPTION, "ffpFlush() video memory array index out of bounds!"); }
		catch(Exception e)
        { throwError(FFP_RENDER_EXCEPTION, "ffpFlush() video rendering error!"); }
		
		// Reset statistics after render		
		ffpResetStatistics();
	}
	
	/**
	 * Runs at the end of every successful ffpFlush; triangleCount and pendingCount can be read
	 * through ffpGetInteger 2314 and 2313 before flushing.
	 */
	public final void ffpResetStatistics()
	{
		ctx.transform.triangleCount = 0;				
		ctx.transform.pendingCount = 0;
	}
	
	/**
	 * Copies the four coefficients into a new array before storing them, so later changes to
	 * equation do not reach the clipper. plane 1285..1290 selects slots 0..5; enabling a plane is
	 * separate, through ffpEnable.
	 */
	public final void ffpClipPlane(int plane, float[] equation)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpClipPlane"); return; }
		
		if( equation == null )
		{ throwError(FFP_NULL_POINTER, "ffpClipPlane(equation)"); return; }
		else if( equation.length != 4 )
		{ throwError(FFP_INVALID_VALUE, "ffpClipPlane(equation)"); return; }
		
		float[] a = {equation[0], equation[1], equation[2], equation[3]};
		
		if( plane < 1285 || plane-1285 >= 6)
		{ throwError(FFP_INVALID_PARAM, "ffpClipPlane"); return; }
		
		ctx.planeClipper.setPlane(plane-1285, a);
	}
	
	/**
	 * Selects which matrix the push, pop, load, multiply, rotate, scale, translate, ortho and
	 * frustum calls act on.
	 */
	public final void ffpMatrixMode(int mode)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpMatrixMode"); return; }
		
		switch (mode)
		{
	        case 1281: // modelview
	        case 1282: // projection
	        case 1283: // texture
	        case 1284: // color
	        {
	            matrixMode = mode;
	            return;
	        }
	        default:
	        {
	            throwError(FFP_INVALID_PARAM, "ffpMatrixMode(mode)");
	            return;
	        }
		}
	}
	
	/**
	 * Builds an orthographic matrix with translation in elements 12 to 14, the same layout
	 * ffpFrustum uses, and multiplies it into the active matrix rather than replacing it. Example:
	 * left 0, right 640 gives cr[0] = 2/640 = 0.003125 and cr[12] = -640/640 = -1.
	 */
	public final void ffpOrtho(float left, float right, float bottom, float top, float n, float f)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpOrtho"); return; }
		
		float[] cr = new float[16];
		cr[0] =  2f / (right - left); 
		cr[5] =  2f / (top - bottom);
		cr[10] = -2f / (f - n);
		cr[12] = -(right + left) / (right - left);
		cr[13] = -(top + bottom) / (top - bottom);
		cr[14] = -(f + n) / (f - n);
		cr[15] = 1f;
		
		// store far
		farPlane = f;
		
		// farPlane was stored whatever the active matrix is, so the last ffpOrtho or ffpFrustum
		// decides the depth view's scale.
		multiplyCurrentMatrix(cr);
	}
	
	/**
	 * Builds a perspective matrix and multiplies it into the active matrix. Example: n 1, f 100
	 * gives cr[10] = -101/99, about -1.0202, and cr[14] = -200/99, about -2.0202, while cr[11] =
	 * -1 puts the negated z into w.
	 */
	public final void ffpFrustum(float left, float right, float bottom, float top, float n, float f)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpFrustum"); return; }
		
		// A near or far of zero or below throws here, since throwError never returns, and no
		// matrix is built.
		if( n <= 0 || f <= 0 )
		{ throwError(FFP_INVALID_VALUE, "ffpFrustum(near or far)"); }
		
		float[] cr = new float[16];
		cr[0] = (n * 2) / (right - left);
		cr[5] = (n * 2) / (top - bottom);
		cr[8] = (right + left) / (right - left);
		cr[9] = (top + bottom) / (top - bottom);
		cr[10] = -(f + n) / (f - n);
		cr[11] = -1f;
		cr[14] = -(f * 2 * n) / (f - n);
		
		// store far
		farPlane = f;
		
		multiplyCurrentMatrix(cr);
	}
	
	/**
	 * Checks the rectangle, clips it to the output size from ffpVideoOutput, and stores the
	 * integer rectangle plus float half sizes and centres. Sides above 2048 and negative corners
	 * are errors, while a rectangle that runs past the output is shortened. Example on a 640 by
	 * 480 output: x 600, width 100 clips to width 40.
	 */
	public final void ffpViewport(int x, int y, int width, int height)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpViewport"); return; }
		
		// Empty size check
		if( width <= 0 || height <= 0 ) 
		{ throwError(FFP_INVALID_VALUE, "ffpViewport(width or height)"); return; }
		
		// Out of bounds check
		if( width > 2048 || height > 2048 )
		{ throwError(FFP_INVALID_VALUE, "ffpViewport(width or height)"); return; }
		
        if( x < 0 && y < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpViewport(x and y)"); return; }

        if( x < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpViewport(x)"); return; }

        if( y < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpViewport(y)"); return; }

        /* If starts outside size, then clamp to space outside */
        if( x >= ctx.viewport.width ) { x = ctx.viewport.width; }
        if( y >= ctx.viewport.height ) { y = ctx.viewport.height; }

        if( ( x + width ) > ctx.viewport.width )
        { width = ctx.viewport.width - x; }

        if( ( y + height ) > ctx.viewport.height )
        { height = ctx.viewport.height - y; }

        // A start at or past the output edge clips to zero width or height and is rejected here.
        if( width * height <= 0 ) /* Zero size 0 or less */
        { throwError(FFP_INVALID_VALUE, "ffpViewport(clipped width [" + width +  "] * height [" + height + "] is invalid)"); return; }

        /* Load the viewport */
        ctx.vertex.ix = x;
        ctx.vertex.iy = y; 
        ctx.vertex.iz = width;
        ctx.vertex.iw = height;
        // fx and fy are half sizes and fz and fw centres shifted by half a pixel. Example: x 0,
        // width 640 gives fx 320 and fz 319.5.
        ctx.vertex.fx = width / 2f;
        ctx.vertex.fy = height / 2f;
        ctx.vertex.fz = ctx.vertex.fx + x - 0.5f;
        ctx.vertex.fw = ctx.vertex.fy + y - 0.5f;
	}
	
	/**
	 * Saves a copy of the active matrix on its stack, so at most 63 modelview or 15 other pushes
	 * can be outstanding. A fresh 16-float buffer is made for each push, so later changes to the
	 * active matrix leave the saved copy as it was.
	 */
	public final void ffpPushMatrix()
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpPushMatrix"); return; }
		
		float[] buffer = new float[16];
		
		switch (matrixMode)
		{		
			case 1281: // modelview
			{
				if ((modelviewDepth + 1) >= 64)
				{ throwError(FFP_STACK_OVERFLOW, "ffpPushMatrix"); return; }
	
				// Store the matrix
				System.arraycopy(ctx.stacks.modelview, 0, buffer, 0, 16);
	
				modelviewStack[modelviewDepth + 1] = buffer;
	
				modelviewDepth++;
				
				break;
			}
			case 1282: // projection
			{
				if ((projectionDepth + 1) >= 16)
				{ throwError(FFP_STACK_OVERFLOW, "ffpPushMatrix"); return; }
	
				// Store the matrix
				System.arraycopy(ctx.stacks.projection, 0, buffer, 0, 16);
	
				projectionStack[projectionDepth + 1] = buffer;
	
				projectionDepth++;
				
				break;
			}
			case 1283: // texture
			{
				if ((texturestackDepth + 1) >= 16)
				{ throwError(FFP_STACK_OVERFLOW, "ffpPushMatrix"); return; }
	
				// Store the matrix
				System.arraycopy(ctx.stacks.texture, 0, buffer, 0, 16);
	
				texturestack[texturestackDepth + 1] = buffer;
	
				texturestackDepth++;
				
				break;
			}
			case 1284: // color
			{
				if ((dmTextureDepth + 1) >= 16)
				{ throwError(FFP_STACK_OVERFLOW, "ffpPushMatrix"); return; }
	
				// Store the matrix
				System.arraycopy(ctx.stacks.dmTexture, 0, buffer, 0, 16);
	
				dmTextureStack[dmTextureDepth + 1] = buffer;
	
				dmTextureDepth++;
				
				break;
			}
		}
	}
	
	/**
	 * Restores the latest push by installing the saved array itself as the active matrix, then
	 * recomputes the identity flag for the modes that have one. A pop at depth 0 is
	 * FFP_STACK_UNDERFLOW.
	 */
	public final void ffpPopMatrix()
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpPopMatrix"); return; }
		
		switch (matrixMode)
		{		
			case 1281: // modelview
			{
				if ((modelviewDepth - 1) < 0)
				{ throwError(FFP_STACK_UNDERFLOW, "ffpPopMatrix"); return; }
	
				// Pop the matrix
				ctx.stacks.modelview = modelviewStack[modelviewDepth];
	
				modelviewDepth--;
	
				ctx.stacks.modelviewIdentity = MatrixUtil.isIdentity(ctx.stacks.modelview);
				
				break;
			}
			case 1282: // projection
			{
				if ((projectionDepth - 1) < 0)
				{ throwError(FFP_STACK_UNDERFLOW, "ffpPopMatrix"); return; }
	
				// Pop the matrix
				ctx.stacks.projection = projectionStack[projectionDepth];
	
				projectionDepth--;
				
				break;
			}
			case 1283: // texture
			{
				if ((texturestackDepth - 1) < 0)
				{ throwError(FFP_STACK_UNDERFLOW, "ffpPopMatrix"); return; }
	
				// Pop the matrix
				ctx.stacks.texture = texturestack[texturestackDepth];
	
				texturestackDepth--;
	
				ctx.stacks.textureIdentity = MatrixUtil.isIdentity(ctx.stacks.texture);
				
				break;
			}
			case 1284: // color
			{
				if ((dmTextureDepth - 1) < 0)
				{ throwError(FFP_STACK_UNDERFLOW, "ffpPopMatrix"); return; }
	
				// Pop the matrix
				ctx.stacks.dmTexture = dmTextureStack[dmTextureDepth];
	
				dmTextureDepth--;
	
				ctx.stacks.dmTextureIdentity = MatrixUtil.isIdentity(ctx.stacks.dmTexture);

				break;
			}
		}
	}
	
	/**
	 * Copies identity into the existing active array rather than replacing it, and sets the
	 * identity flag without testing.
	 */
	public final void ffpLoadIdentity()
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLoadIdentity"); return; }
		
		switch (matrixMode)
		{
			case 1281: // modelview
			{
				MatrixUtil.copy(ctx.stacks.modelview, MatrixUtil.IDENTITY);
				ctx.stacks.modelviewIdentity = true;
				break;
			}
			case 1282: // projection
			{
				MatrixUtil.copy(ctx.stacks.projection, MatrixUtil.IDENTITY);
				break;
			}
			case 1283: // texture
			{
				MatrixUtil.copy(ctx.stacks.texture, MatrixUtil.IDENTITY);
				ctx.stacks.textureIdentity = true;
				break;
			}
			case 1284: // color
			{
				MatrixUtil.copy(ctx.stacks.dmTexture, MatrixUtil.IDENTITY);
				ctx.stacks.dmTextureIdentity = true;
				break;
			}
		}
	}
	
	/**
	 * Requires exactly 16 floats, copied into the active array; the identity flag is computed from
	 * m.
	 */
	public final void ffpLoadMatrixf(final float[] m)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLoadMatrixf"); return; }
		
		if( m == null )
		{ throwError(FFP_NULL_POINTER, "ffpLoadMatrixf(m)"); return; }
		else if( m.length != 16 )
		{ throwError(FFP_INVALID_PARAM, "ffpLoadMatrixf(m)"); return; }
		
		switch (matrixMode)
		{
			case 1281: // modelview
			{
				MatrixUtil.copy(ctx.stacks.modelview, m);
				ctx.stacks.modelviewIdentity = MatrixUtil.isIdentity(m);
				break;
			}
			case 1282: // projection
			{
				MatrixUtil.copy(ctx.stacks.projection, m);
				break;
			}
			case 1283: // texture
			{
				MatrixUtil.copy(ctx.stacks.texture, m);
				ctx.stacks.textureIdentity = MatrixUtil.isIdentity(m);
				break;
			}
			case 1284: // color
			{
				MatrixUtil.copy(ctx.stacks.dmTexture, m);
				ctx.stacks.dmTextureIdentity = MatrixUtil.isIdentity(m);
				break;
			}
		}
	}
	
	/**
	 * Requires exactly 16 floats; multiplyCurrentMatrix keeps the identity flags current.
	 */
	public final void ffpMultMatrixf(final float[] m)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpMultMatrixf"); return; }
		
		if( m == null )
		{ throwError(FFP_NULL_POINTER, "ffpMultMatrixf(m)"); return; }
		else if( m.length != 16 )
		{ throwError(FFP_INVALID_PARAM, "ffpMultMatrixf(m)"); return; }
		
		// Multiply the current active matrix and the matrix
		multiplyCurrentMatrix(m);
	}
	
	/**
	 * Transposes in the shared transposeMatrix scratch, so m is left unchanged, then copies the
	 * result into the active matrix.
	 */
	public final void ffpLoadTransposeMatrixf(final float[] m)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLoadTransposeMatrixf"); return; }
		
		if( m == null )
		{ throwError(FFP_NULL_POINTER, "ffpLoadTransposeMatrixf(m)"); return; }
		else if( m.length != 16 )
		{ throwError(FFP_INVALID_PARAM, "ffpLoadTransposeMatrixf(m)"); return; }
		
		switch (matrixMode)
		{
			case 1281: // modelview
			{
				MatrixUtil.copy(transposeMatrix, m);
				MatrixUtil.transpose(transposeMatrix);
				MatrixUtil.copy(ctx.stacks.modelview, transposeMatrix);
				ctx.stacks.modelviewIdentity = MatrixUtil.isIdentity(transposeMatrix);
				break;
			}
			case 1282: // projection
			{
				MatrixUtil.copy(transposeMatrix, m);
				MatrixUtil.transpose(transposeMatrix);
				MatrixUtil.copy(ctx.stacks.projection, transposeMatrix);
				break;
			}
			case 1283: // texture
			{
				MatrixUtil.copy(transposeMatrix, m);
				MatrixUtil.transpose(transposeMatrix);
				MatrixUtil.copy(ctx.stacks.texture, transposeMatrix);
				ctx.stacks.textureIdentity = MatrixUtil.isIdentity(transposeMatrix);
				break;
			}
			case 1284: // color
			{
				MatrixUtil.copy(transposeMatrix, m);
				MatrixUtil.transpose(transposeMatrix);
				MatrixUtil.copy(ctx.stacks.dmTexture, transposeMatrix);
				ctx.stacks.dmTextureIdentity = MatrixUtil.isIdentity(transposeMatrix);
				break;
			}
		}
	}
	
	public final void ffpMultTransposeMatrixf(final float[] m)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpMultTransposeMatrixf"); return; }
		
		if( m == null )
		{ throwError(FFP_NULL_POINTER, "ffpMultTransposeMatrixf(m)"); return; }
		else if( m.length != 16 )
		{ throwError(FFP_INVALID_PARAM, "ffpMultTransposeMatrixf(m)"); return; }
		
		// Transpose the matrix
		MatrixUtil.copy(transposeMatrix, m);
		MatrixUtil.transpose(transposeMatrix);
		
		// Multiply the active matrix and the matrix
		multiplyCurrentMatrix(transposeMatrix);
	}
	
	/**
	 * setRotation fills rotateMatrix and may return null, in which case the active matrix is left
	 * unchanged.
	 */
	public final void ffpRotatef(float angle, float x, float y, float z)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRotatef"); return; }
		
		float[] mat = MatrixUtil.setRotation(rotateMatrix, angle, x, y, z);
		
		if( mat != null )
		{ multiplyCurrentMatrix(mat); }
	}
	
	public final void ffpScalef(float x, float y, float z)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpScalef"); return; }
		
		float[] mat = MatrixUtil.setScale(scaleMatrix, x, y, z);
		
		multiplyCurrentMatrix(mat);
	}
	
	public final void ffpTranslatef(float x, float y, float z)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpTranslatef"); return; }
		
		float[] mat = MatrixUtil.setTranslation(translateMatrix, x, y, z);
		
		multiplyCurrentMatrix(mat);
	}
	
	/**
	 * Opens a primitive. A texture unit with no sampler bound, or a sampler with no texture, is
	 * switched off first; the null checks on head and tail come first because the second pair
	 * reads head.texture and tail.texture only while the flag is still on. This happens before the
	 * mode is checked, so even a rejected call can turn texturing off. Accepted modes are 768 to
	 * 776, and stripState restarts at 0.
	 */
	public final void ffpBegin(int mode)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpBegin"); return; }
		
		// Disable texturing when no texture is bound
		if( ctx.state.textureHeadEnabled == true && ctx.head == null )
			ctx.state.textureHeadEnabled = false;		
		if( ctx.state.textureTailEnabled == true && ctx.tail == null )
			ctx.state.textureTailEnabled = false;

		if( ctx.state.textureHeadEnabled == true && ctx.head.texture == null )
			ctx.state.textureHeadEnabled = false;		
		if( ctx.state.textureTailEnabled == true && ctx.tail.texture == null )
			ctx.state.textureTailEnabled = false;
		
		switch (mode)
		{
	        case 768:
	        case 769:
	        case 770:
	        case 771:
	        case 772:
	        case 773:
	        case 774:
	        case 775:
	        case 776:
	        {
	        	// Start the primitive pipeline
	        	ctx.transform.primitiveMode = mode;
	        	
	        	// Set the strip state
	        	ctx.transform.stripState = 0;
	            
	            return;
	        }
	        default:
	        {
	        	throwError(FFP_INVALID_PARAM, "ffpBegin(mode)");
	        	return;
	        }
		}
	}
	
	/**
	 * Closes the open primitive; with none open it is FFP_INVALID_OPERATION. In mode 771 with
	 * stripState 2 a final drawPair(1, 0) runs before the mode returns to 0, which allows state
	 * calls again.
	 */
	public final void ffpEnd()
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpEnd"); return; }
		
		PrimitiveRenderer ctx_t = ctx.transform;
		
		if( ctx_t.primitiveMode == 771 
				&& ctx_t.stripState == 2 )
		{ ctx_t.drawPair(1,0); }
		
		// Stop the primitive pipeline
		ctx.transform.primitiveMode = 0;
	}
	
	/**
	 * Draws the rectangle as mode 775 through the corners (x1,y1), (x2,y1), (x2,y2), (x1,y2) in
	 * that order at z 0. A call inside a primitive is refused here, before ffpBegin would refuse
	 * it under its own name.
	 */
	public final void ffpRectf(float x1, float y1, float x2, float y2)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRectf"); return; }
		
		ffpBegin(775);
		ffpVertex2f(x1, y1);
		ffpVertex2f(x2, y1);
		ffpVertex2f(x2, y2);
		ffpVertex2f(x1, y2);
		ffpEnd();
	}
	
	public final void ffpRecti(int x1, int y1, int x2, int y2)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRecti"); return; }
		
		ffpBegin(775);
		ffpVertex2i(x1, y1);
		ffpVertex2i(x2, y1);
		ffpVertex2i(x2, y2);
		ffpVertex2i(x1, y2);
		ffpEnd();
	}
	
	/**
	 * v1 and v2 are opposite corners, and only their first two elements are read.
	 */
	public final void ffpRectfv(float[] v1, float[] v2)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRectfv"); return; }
		
		if( v1 == null || v2 == null )
		{ throwError(FFP_NULL_POINTER, "ffpRectfv(v1 or v2)"); return; }
		else if( v1.length < 2 || v2.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpRectfv(v1 or v2)"); return; }
		
		ffpBegin(775);
		ffpVertex2f(v1[0], v1[1]);
		ffpVertex2f(v2[0], v1[1]);
		ffpVertex2f(v2[0], v2[1]);
		ffpVertex2f(v1[0], v2[1]);
		ffpEnd();
	}
	
	public final void ffpRectiv(int[] v1, int[] v2)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRectiv"); return; }
		
		if( v1 == null || v2 == null )
		{ throwError(FFP_NULL_POINTER, "ffpRectiv(v1 or v2)"); return; }
		else if( v1.length < 2 || v2.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpRectiv(v1 or v2)"); return; }
		
		ffpBegin(775);
		ffpVertex2i(v1[0], v1[1]);
		ffpVertex2i(v2[0], v1[1]);
		ffpVertex2i(v2[0], v2[1]);
		ffpVertex2i(v1[0], v2[1]);
		ffpEnd();
	}
	
	/**
	 * Sets the current position with z 0 and w 1 and hands it to processPrimitive; the position
	 * array is reused, so it holds only the latest vertex.
	 */
	public final void ffpVertex2i(int x, int y)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex2i"); return; }
		
		ctx.transform.position[0] = x;
		ctx.transform.position[1] = y;
		ctx.transform.position[2] = 0;
		ctx.transform.position[3] = 1;
		
		// Process the Primitive
		ctx.transform.processPrimitive();		
	}
	
	public final void ffpVertex2iv(int[] v)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex2iv"); return; }
		
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpVertex2iv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpVertex2iv(v)"); return; }
		
		ffpVertex2i(v[0], v[1]);
	}
	
	public final void ffpVertex2f(float x, float y)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex2f"); return; }
		
		ctx.transform.position[0] = x;
		ctx.transform.position[1] = y;
		ctx.transform.position[2] = 0;
		ctx.transform.position[3] = 1;
		
		// Process the Primitive
		ctx.transform.processPrimitive();		
	}
	
	public final void ffpVertex2fv(float[] v)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex2fv"); return; }
		
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpVertex2fv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpVertex2fv(v)"); return; }
		
		ffpVertex2f(v[0], v[1]);
	}
	
	/**
	 * Same as ffpVertex2f with a caller-given z.
	 */
	public final void ffpVertex3f(float x, float y, float z)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex3f"); return; }
		
		ctx.transform.position[0] = x;
		ctx.transform.position[1] = y;
		ctx.transform.position[2] = z;
		ctx.transform.position[3] = 1;
		
		// Process the Primitive
		ctx.transform.processPrimitive();		
	}
	
	public final void ffpVertex3fv(float[] v)
	{
		if( ctx.transform.primitiveMode == 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpVertex3fv"); return; }
		
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpVertex3fv(v)"); return; }
		else if( v.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpVertex3fv(v)"); return; }
		
		ffpVertex3f(v[0], v[1], v[2]);
	}
	
	/**
	 * Normals, colours and texture coordinates have no primitive-mode check, so they may change
	 * between vertices inside ffpBegin and ffpEnd; the normal is stored as given.
	 */
	public final void ffpNormal3f(float x, float y, float z)
	{
		ctx.transform.defaultNormal[0] = x;
		ctx.transform.defaultNormal[1] = y;
		ctx.transform.defaultNormal[2] = z;
	}
	
	public final void ffpNormal3fv(float[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpNormal3fv(v)"); return; }
		else if( v.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpNormal3fv(v)"); return; }
		
		ffpNormal3f(v[0], v[1], v[2]);
	}

	/**
	 * Sets the current colour in two places, transform.defaultState in packShifted form and the
	 * lighting ambient as three bytes; gray is clamped to 0..255 first, so 300 becomes 255.
	 */
	public final void ffpColor1ub(int gray)
	{
		gray = FastMath.clampByte(gray);
		      
		ctx.transform.defaultState = FastMath.packShifted(gray, gray, gray);
		 
		ctx.lighting.setAmbient(gray, gray, gray);
	}
	
	public final void ffpColor1ubv(int[] gray)
	{
		if( gray == null )
		{ throwError(FFP_NULL_POINTER, "ffpColor1ubv(gray)"); return; }
		else if( gray.length <= 0 )
		{ throwError(FFP_INVALID_PARAM, "ffpColor1ubv(gray)"); return; }
		
		ffpColor1ub(gray[0]);
	}
	
	/**
	 * Float colours are clamped to 0..1, packed by floatsToLong for defaultState, and reach the
	 * lighting ambient through scaleToByte.
	 */
	public final void ffpColor1f(float gray)
	{
		gray = FastMath.clampFloat(gray, 0f, 1f);
		      
		ctx.transform.defaultState = FastMath.floatsToLong(gray, gray, gray);
		 
		int _i = FastMath.scaleToByte(gray);
	      
	    ctx.lighting.setAmbient(_i, _i, _i);
	}
	
	public final void ffpColor1fv(float[] gray)
	{
		if( gray == null )
		{ throwError(FFP_NULL_POINTER, "ffpColor1fv(gray)"); return; }
		else if( gray.length <= 0 )
		{ throwError(FFP_INVALID_PARAM, "ffpColor1fv(gray)"); return; }
		
		ffpColor1f(gray[0]);
	}
	
	/**
	 * Each channel is clamped on its own before both the packed colour and the ambient are set.
	 */
	public final void ffpColor3ub(int r, int g, int b)
	{
		r = FastMath.clampByte(r);
		g = FastMath.clampByte(g);
		b = FastMath.clampByte(b);
		      
		ctx.transform.defaultState = FastMath.packShifted(r, g, b);
		 
		ctx.lighting.setAmbient(r, g, b);
	}
	
	public final void ffpColor3ubv(int[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpColor3ubv(v)"); return; }
		else if( v.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpColor3ubv(v)"); return; }
		
		ffpColor3ub(v[0], v[1], v[2]);
	}
	
	public final void ffpColor3f(float r, float g, float b)
	{
		r = FastMath.clampFloat(r, 0f, 1f);
		g = FastMath.clampFloat(g, 0f, 1f);
		b = FastMath.clampFloat(b, 0f, 1f);
		      
		ctx.transform.defaultState = FastMath.floatsToLong(r, g, b);
		      
		ctx.lighting.setAmbient(FastMath.scaleToByte(r), FastMath.scaleToByte(g), FastMath.scaleToByte(b));
	}
	
	public final void ffpColor3fv(float[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpColor3fv(v)"); return; }
		else if( v.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpColor3fv(v)"); return; }
		
		ffpColor3f(v[0], v[1], v[2]);
	}
	
	public final void ffpTexCoord2f(float s, float t)
	{		
		ctx.transform.defaultTexCoord[0] = s;
		ctx.transform.defaultTexCoord[1] = t;
	}
	
	public final void ffpTexCoord2fv(float[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpTexCoord2fv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpTexCoord2fv(v)"); return; }
		
		ffpTexCoord2f(v[0], v[1]);
	}
	
	/**
	 * These coordinates go to transform.zeroTexCoord, apart from the ones ffpTexCoord2f sets.
	 */
	public final void ffpDMTexCoord2f(float s, float t)
	{
		ctx.transform.zeroTexCoord[0] = s;
		ctx.transform.zeroTexCoord[1] = t;
	}
	
	public final void ffpDMTexCoord2fv(float[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpDMTexCoord2fv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpDMTexCoord2fv(v)"); return; }
		
		ffpDMTexCoord2f(v[0], v[1]);
	}
	
	/**
	 * Integer coordinates are stored as floats in the same array, so 3 becomes 3.0.
	 */
	public final void ffpTexCoord2i(int s, int t)
	{		
		ctx.transform.defaultTexCoord[0] = s;
		ctx.transform.defaultTexCoord[1] = t;
	}
	
	public final void ffpTexCoord2iv(int[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpTexCoord2iv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpTexCoord2iv(v)"); return; }
		
		ffpTexCoord2i(v[0], v[1]);
	}
	
	public final void ffpDMTexCoord2i(int s, int t)
	{
		ctx.transform.zeroTexCoord[0] = s;
		ctx.transform.zeroTexCoord[1] = t;
	}
	
	public final void ffpDMTexCoord2iv(int[] v)
	{
		if( v == null )
		{ throwError(FFP_NULL_POINTER, "ffpDMTexCoord2iv(v)"); return; }
		else if( v.length < 2 )
		{ throwError(FFP_INVALID_PARAM, "ffpDMTexCoord2iv(v)"); return; }
		
		ffpDMTexCoord2i(v[0], v[1]);
	}
	
	/**
	 * 1809 clears shadeSmooth and 1810 sets it; ffpGetIntegerv 2057 reports the same pair.
	 */
	public final void ffpShadeModel(int param)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpShadeModel"); return; }
		
		if( param != 1809 && param != 1810 )
		{ throwError(FFP_INVALID_PARAM, "ffpShadeModel(param)"); return; }
		
		ctx.state.shadeSmooth = param != 1809;
	}
	
	/**
	 * 1812 sets smoothHint and 1811 clears it.
	 */
	public final void ffpSmoothModel(int param)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpSmoothModel"); return; }
		
		if( param != 1812 && param != 1811 )
		{ throwError(FFP_INVALID_PARAM, "ffpSmoothModel(param)"); return; }
		
		ctx.state.smoothHint = param == 1812;
	}
	
	/**
	 * 1805, 1807 and 1808 set localViewer, enabled and twoSided in ctx.lighting, each from 0 or 1
	 * only.
	 */
	public final void ffpLightModeli(int mode, int param)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightModeli"); return; }
		
		switch (mode)
		{
			case 1805:
			{
				if( param != 0 && param != 1 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightModeli(int)"); return; }
				
				ctx.lighting.localViewer = param == 1;
				return;
			}
			case 1807:
			{
				if( param != 0 && param != 1 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightModeli(int)"); return; }
				
				ctx.lighting.enabled = param == 1;
				return;
			}
			case 1808:
			{
				if( param != 0 && param != 1 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightModeli(int)"); return; }
				
				ctx.lighting.twoSided = param == 1;
				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightModeli(property)");
				return;
			}
		}
	}
	
	/**
	 * Copies three ints as the scene ambient and stores their average from averageRgb as
	 * ambientScale.
	 */
	public final void ffpLightModeliv(int mode, int[] params)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightModeliv"); return; }
		
		if( params.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightModeliv(param)"); return; }
		
		switch (mode)
		{
			case 1806: // scene ambient
			{				
				int[] s = new int[3];
				s[0] = params[0];
				s[1] = params[1];
				s[2] = params[2];
				
				ctx.lighting.sceneAmbient = s;
				
				ctx.lighting.ambientScale = 
				ColorMath.averageRgb(s);
				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightModeliv(property)");
				return;
			}	
		}
	}
	
	/**
	 * Float form of ffpLightModeliv; each channel goes through scaleToByte before the average is
	 * taken.
	 */
	public final void ffpLightModelfv(int mode, float[] params)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightModelfv"); return; }
		
		if( params.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightModelfv(param)"); return; }
		
		switch (mode)
		{
			case 1806: // scene ambient
			{				
				int[] s = new int[3];
				s[0] = FastMath.scaleToByte(params[0]);
				s[1] = FastMath.scaleToByte(params[1]);
				s[2] = FastMath.scaleToByte(params[2]);
				
				ctx.lighting.sceneAmbient = s;
				
				ctx.lighting.ambientScale = 
				ColorMath.averageRgb(s);
				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightModelfv(property)");
				return;
			}	
		}
	}
	
	/**
	 * Light numbers run from 0 to 127, and enabling is handed to lighting.enableLight.
	 */
	public final void ffpEnableLight(int light)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpEnableLight"); return; }
		
		// Check against the max lights
		if( light < 0 || light >= 128 ) 
		{ throwError(FFP_INVALID_PARAM, "ffpEnableLight(light)"); return; }
		
		ctx.lighting.enableLight(light);
	}
	
	/**
	 * A light slot that is still null has nothing to disable, so the call does nothing for it.
	 */
	public final void ffpDisableLight(int light)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpDisableLight"); return; }
		
		// Check against the max lights
		if( light < 0 || light >= 128 ) 
		{ throwError(FFP_INVALID_PARAM, "ffpDisableLight(light)"); return; }
		
	
	    if( ctx.lighting.lights[light] != null )
	    { ctx.lighting.lights[light].disable(); }
	
	    return;
	}
	
	/**
	 * A light slot that is still null reports false.
	 */
	public final boolean ffpIsLightEnabled(int light)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpIsLightEnabled"); return false; }
		
		// Check against the max lights
		if( light < 0 || light >= 128 ) 
		{ throwError(FFP_INVALID_PARAM, "ffpIsLightEnabled(light)"); return false; }
		
	
	    if( ctx.lighting.lights[light] == null )
	    { return false; }
	
	    return ctx.lighting.lights[light].enabled;
	}
	
	/**
	 * Integer colour values become floats unscaled, while ffpLightfv passes its floats through
	 * scaleToByte; only the first three elements are read.
	 */
	public final void ffpLightiv(int light, int pname, int[] params)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightiv"); return; }

		// Check against the max lights
		if( light < 0 || light >= 128 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightiv(light)"); return; }
		
		if( params.length < 3 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightiv(params)"); return; }
		
		float[] param = new float[3];
				
		for (int i = 0; i < 3; i++)
		{ param[i] = params[i]; }
		
		switch (pname)
		{
			case 1796:
			case 1797:
			case 1798:
			{
				ctx.lighting.setLightParam(light, pname, param);

				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightiv(property)");
				return;
			}
		}
	}
	
	/**
	 * Each parameter has its own range: 1793 to 1795 must be 0 or more, 1813 within 0..128, and
	 * 1814 within 0..90 or exactly 180. The value goes to setLightParam in a one-element array.
	 */
	public final void ffpLightf(int light, int pname, float param)
	{
		float[] parameters = new float[1];
		
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightf"); return; }

		// Check against the max lights
		if( light < 0 || light >= 128 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightf(light)"); return; }
		
		switch (pname)
		{
			case 1793:
			case 1794:
			case 1795:
			{
				if( param < 0 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightf(param)"); return; }

				parameters[0] = param;

				ctx.lighting.setLightParam(light, pname, parameters);

				return;
			}
			case 1813:
			{
				if( param < 0 || param > 128 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightf(param)"); return; }
				
				parameters[0] = param;

				ctx.lighting.setLightParam(light, pname, parameters);

				return;
			}
			case 1814:
			{
				if( ( param < 0 || param > 90 ) && param != 180 )
				{ throwError(FFP_INVALID_VALUE, "ffpLightf(param)"); return; }
				
				parameters[0] = param;

				ctx.lighting.setLightParam(light, pname, parameters);

				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightf(property)"); return; 
			}
		}
	}
	
	/**
	 * Position and spot direction are transformed when this is called, by the current modelview
	 * and by transformNormal, so the modelview must be set before these calls for the light to
	 * follow it.
	 */
	public final void ffpLightfv(int light, int pname, float[] params)
	{
		float[] lightPos;
		
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpLightfv"); return; }
		
		// Check against the max lights
		if( light < 0 || light >= 128 )
		{ throwError(FFP_INVALID_PARAM, "ffpLightfv(light)"); return; }
		
		switch (pname)
		{
			case 1796:
			case 1797:
			case 1798:
			{
				if( params.length < 3 )
				{ throwError(FFP_INVALID_PARAM, "ffpLightfv(params)"); return; }

                float[] s = new float[3];

				System.arraycopy(params, 0, s, 0, 3);
				
				// Colour floats pass through scaleToByte, the conversion ffpColor3f uses for the
				// ambient, and back to float.
				s[0] = (float)(FastMath.scaleToByte(s[0]));
				s[1] = (float)(FastMath.scaleToByte(s[1]));
				s[2] = (float)(FastMath.scaleToByte(s[2]));

				ctx.lighting.setLightParam(light, pname, s);

				return;
			}
			case 1801: // position
			{
				if( params.length < 4 )
				{ throwError(FFP_INVALID_PARAM, "ffpLightfv(params)"); return; }
				
                float[] a = new float[4];

				// All four components are copied, so w comes from the caller and is transformed
				// too.
				System.arraycopy(params, 0, a, 0, 4);
				
				// Transform it
				MatrixUtil.transformVector(ctx.stacks.modelview, a, a);
				
				ctx.lighting.setLightParam(light, pname, a);

				return;
			}			
			case 1815: // spot direction
			{
				if( params.length < 3 )
				{ throwError(FFP_INVALID_PARAM, "ffpLightfv(params)"); return; }
				
				// v has four slots but only three are filled; v[3] stays 0.0 and the transformed
				// direction replaces the first three.
				float[] v = new float[4];
				System.arraycopy(params, 0, v, 0, 3);
				
				lightPos = ctx.stacks.transformNormal(v);

				RenderContext.copyVec3(v, lightPos);

				ctx.lighting.setLightParam(light, pname, v);

				return;
			}
			default:
			{
				throwError(FFP_INVALID_PARAM, "ffpLightfv(property)");
				return;
			}
		}
	}

	/**
	 * Only shininess is accepted, clamped to 0..128 in a one-element array; material calls have no
	 * primitive-mode check.
	 */
	public final void ffpMateriali(int pname, int param)
	{
		if( pname == 1799 ) // shininess
		{ 
			int[] s = {FastMath.clampInt(param, 0, 128)};
			ctx.material.setMaterialParam(pname, s); }
		else // Unknown
		{ throwError(FFP_INVALID_PARAM, "ffpMateriali(property)"); return; }
	}
	
	/**
	 * The float is clamped to 0..128 and then truncated, so 12.9 becomes 12.
	 */
	public final void ffpMaterialf(int pname, float param)
	{
		if( pname == 1799 ) // shininess
		{ 
			int[] s = {(int)FastMath.clampFloat(param, 0.0f, 128.0f)};
			ctx.material.setMaterialParam(pname, s); }
    	else // Unknown
    	{ throwError(FFP_INVALID_PARAM, "ffpMaterialf(property)"); return; }
	}
	
	/**
	 * The five colour parameters take three ints as given; shininess takes the first element
	 * clamped to 0..128.
	 */
	public final void ffpMaterialiv(int pname, int[] param)
	{
		switch (pname)
		{
	        case 1796:
	        case 1797:
	        case 1798:
	        case 1800:
	        case 1802:
            {
				if( param.length < 3 )
				{ throwError(FFP_INVALID_PARAM, "ffpMaterialiv(params)"); return; }
				
	            int[] s = new int[3];

	            s[0] = param[0];
	            s[1] = param[1];
	            s[2] = param[2];

	            ctx.material.setMaterialParam(pname, s);

	            return;
	        }
			case 1799: // shininess
	        {
	        	if( param.length <= 0 )
				{ throwError(FFP_INVALID_PARAM, "ffpMaterialiv(params)"); return; }

				int[] shin = {FastMath.clampInt(param[0], 0, 128)};
	
	            ctx.material.setMaterialParam(pname, shin);
	            return;
	        }
	        default:
	        {
	        	throwError(FFP_INVALID_PARAM, "ffpMaterialiv(property)");
	        	return;
	        }
		}
	}
	
	/**
	 * Float colours go through scaleToByte into ints; shininess is clamped and truncated as in
	 * ffpMaterialf.
	 */
	public final void ffpMaterialfv(int pname, float[] param)
	{
		switch (pname)
		{
	        case 1796:
	        case 1797:
	        case 1798:
	        case 1800:
	        case 1802:
            {
				if( param.length < 3 )
				{ throwError(FFP_INVALID_PARAM, "ffpMaterialfv(params)"); return; }
				
	            int[] s = new int[3];

	            s[0] = FastMath.scaleToByte(param[0]);
	            s[1] = FastMath.scaleToByte(param[1]);
	            s[2] = FastMath.scaleToByte(param[2]);

	            ctx.material.setMaterialParam(pname, s);

	            return;
	        }
			case 1799: // shininess
	        {
	        	if( param.length <= 0 )
				{ throwError(FFP_INVALID_PARAM, "ffpMaterialfv(params)"); return; }

				int[] shin = {(int)FastMath.clampFloat(param[0], 0.0f, 128.0f)};
	
	            ctx.material.setMaterialParam(pname, shin);
	            return;
	        }
	        default:
	        {
	        	throwError(FFP_INVALID_PARAM, "ffpMaterialfv(property)");
	        	return;
	        }
		}
	}
	
	/**
	 * Stores one of the five material parameter names in lighting.modelFlags; a later call
	 * replaces it, so only one is held at a time.
	 */
	public final void ffpColorMaterial(int mask)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpColorMaterial"); return; }
		
		switch (mask)
		{
	        case 1796:
	        case 1797:
	        case 1798:
	        case 1800:
	        case 1802:
	        {
	            ctx.lighting.modelFlags = mask;
	
	            return;
	        }
	        default:
	        {
	            throwError(FFP_INVALID_PARAM, "ffpColorMaterial(mode)");
	            return;
	        }
		}
	}
	
	/**
	 * Binds slot texture to the head (1283) or tail (1284) target, creating its TextureSampler on
	 * first use and counting it. Rebinding an existing slot creates nothing and leaves
	 * textureCount alone. A call inside a primitive is refused only while a texture unit is
	 * enabled.
	 */
	public final void ffpBindTexture(int target, int texture)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpBindTexture"); return; }
		}

		TextureSampler sampler;
		
		// Valid texture index range
		if( texture < 0 )
		{ throwError(FFP_INVALID_VALUE, "ffpBindTexture(id)"); return; }

		// Out of texture index range
		if( texture >= ctx.samplers.length )
		{ throwError(FFP_INVALID_VALUE, "ffpBindTexture(id)"); return; }
		
		if( target != 1283 && target != 1284 )
		{ throwError(FFP_INVALID_VALUE, "ffpBindTexture(type)"); return; }
		
		sampler = ctx.samplers[texture];

		// Does the texture descriptor exist?
		if( sampler == null ) // create it
		{
			ctx.samplers[texture] = new TextureSampler( ctx,texture );
			sampler = ctx.samplers[texture];
			
			textureCount++;
		}

        if ( target == 1283 )
        {
        	ctx.head = sampler;
        }
        else // 1284
        {
        	ctx.tail = sampler;
        }
	}	
	
	/**
	 * Reports whether the slot holds a sampler; ffpBindTexture creates one and ffpDeleteTexture
	 * clears it.
	 */
	public final boolean ffpIsTexture(int texture)
	{
		// Disallow texture queries inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpIsTexture"); return false; }
		}
		
		if( ctx.samplers[texture] != null )
		{ return true; }
		
		// Does not exist?
		return false;
	}

	/**
	 * Forwards one checked environment setting to the bound head or tail sampler. 2564 takes 2560
	 * to 2563, 2565 takes 2566 to 2568, and 2569 and 2570 take 0 or 1. A target with no sampler
	 * bound is FFP_NULL_POINTER.
	 */
	public final void ffpTexParameteri(int target, int pname, int param)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpTexParameteri"); return; }
		}

	    if( target != 1283 && target != 1284 )
	    { throwError(FFP_INVALID_VALUE, "ffpTexParameteri(type)"); return; }

	    if( ctx.head == null && target == 1283 )
	    { throwError(FFP_NULL_POINTER, "ffpTexParameteri() no active texture"); return; }

        if( ctx.tail == null && target == 1284 )
        { throwError(FFP_NULL_POINTER, "ffpTexParameteri() no active texture"); return; }
        
        switch (pname)
        {
	        case 2564:
	        {
	        	if( param != 2560 && param != 2562 && param != 2561 && param != 2563 )
	        	{ throwError(FFP_INVALID_PARAM, "ffpTexParameteri(param)"); return; }

	        	if(target == 1283 )
                {
                	ctx.head.setTexEnv(pname, param);
                }
                else
                {
                	ctx.tail.setTexEnv(pname, param);
                }

                return;
	        }
	        case 2565:
	        {
	        	if( param != 2566 && param != 2567 && param != 2568 )
	        	{ throwError(FFP_INVALID_VALUE, "ffpTexParameteri(param)"); return; }

	        	if(target == 1283 )
                {
                	ctx.head.setTexEnv(pname, param);
                }
                else
                {
                	ctx.tail.setTexEnv(pname, param);
                }
                
                return;
	        }
	        case 2569:
	        {
	        	if( param != 0 && param != 1 )
	        	{ throwError(FFP_INVALID_VALUE, "ffpTexParameteri(param)"); return; }

	        	if(target == 1283 )
                {
	        		ctx.head.setTexEnv(pname, param);
                }
                else
                {
	        		ctx.tail.setTexEnv(pname, param);
                }
                
                return;
	        }
	        case 2570:
	        {
	        	if( param != 0 && param != 1 )
	        	{ throwError(FFP_INVALID_VALUE, "ffpTexParameteri(param)"); return; }

	        	if(target == 1283 )
                {
	        		ctx.head.setTexEnv(pname, param);
                }
                else
                {
	        		ctx.tail.setTexEnv(pname, param);
                }
                
                return;
	        }
        	default:
        	{
        		throwError(FFP_INVALID_PARAM, "ffpTexParameteri(property)");
        		return;
        	}
        }
	}

	/**
	 * Replaces a rectangle of the bound texture with pixels. Sizes run 0..2048 and the rectangle
	 * must fit inside the texture's width and height; updateRegion receives the start corner and
	 * the end corner, offset plus size.
	 */
	public final void ffpTexSubImage2D(int target, int xoffset, int yoffset, int width, int height, int[] pixels)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpTexSubImage2D"); return; }
		}

	    if( target != 1283 && target != 1284 )
	    { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(type)"); return; }

	    if( ctx.head == null && target == 1283 )
	    { throwError(FFP_NULL_POINTER, "ffpTexSubImage2D() no active texture"); return; }

        if( ctx.tail == null && target == 1284 )
        { throwError(FFP_NULL_POINTER, "ffpTexSubImage2D() no active texture"); return; }

        // width, height
        if( width < 0 || width > 2048 )
        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(width)"); return; }

        if( height < 0 || height > 2048 )
        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(height)"); return; }
        
        // x, y
        if( xoffset < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(xoffset)"); return; }
        
        if( yoffset < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(yoffset)"); return; }
        
        if( target == 1283 )
        {
	        if( (xoffset + width) > ctx.head.texture.width )
	        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(xoffset + width)"); return; }
	        
	        if( (yoffset + height) > ctx.head.texture.height)
	        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(yoffset + height)"); return; }
	        
	        ctx.head.texture.updateRegion(xoffset, yoffset, xoffset+width, yoffset+height, pixels);
        }
        else // 1284
        {
        	if( (xoffset + width) > ctx.tail.texture.width )
	        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(xoffset + width)"); return; }
	        
	        if( (yoffset + height) > ctx.tail.texture.height)
	        { throwError(FFP_INVALID_VALUE, "ffpTexSubImage2D(yoffset + height)"); return; }
        	
	        ctx.tail.texture.updateRegion(xoffset, yoffset, xoffset+width, yoffset+height, pixels);
        }
	}
	
	/**
	 * Copies a rectangle of the output into the bound texture. The source is clipped to the output
	 * as in ffpViewport, and a source clipped to nothing is rejected; the clipped size must then
	 * fit in the texture.
	 */
	public final void ffpCopyTexSubImage2D(int target, int xoffset, int yoffset, 
									 int _x, int _y, int width, int height)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpCopyTexSubImage2D"); return; }
		}

	    if( target != 1283 && target != 1284 )
	    { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(type)"); return; }

	    if( ctx.head == null && target == 1283 )
	    { throwError(FFP_NULL_POINTER, "ffpCopyTexSubImage2D() no active texture"); return; }

        if( ctx.tail == null && target == 1284 )
        { throwError(FFP_NULL_POINTER, "ffpCopyTexSubImage2D() no active texture"); return; }

        // width, height
        if( width < 0 || width > ctx.viewport.width )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(width)"); return; }

        if( height < 0 || height > ctx.viewport.height )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(height)"); return; }
        
        // x, y
        if( xoffset < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(xoffset)"); return; }
        
        if( yoffset < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(yoffset)"); return; }
        
        /* If starts outside size, then clamp to space outside */
        if( _x >= ctx.viewport.width ) { _x = ctx.viewport.width; }
        if( _y >= ctx.viewport.height ) { _y = ctx.viewport.height; }

        if( ( _x + width ) > ctx.viewport.width )
        { width = ctx.viewport.width - _x; }

        if( ( _y + height ) > ctx.viewport.height )
        { height = ctx.viewport.height - _y; }

        if( width * height <= 0 ) /* Zero size 0 or less */
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(clipped width [" + width + "] * height [" + height + "] is invalid)"); return; }
        
        if( target == 1283 )
        {
	        if( (xoffset + width) > ctx.head.texture.width )
	        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(xoffset + width)"); return; }
	        
	        if( (yoffset + height) > ctx.head.texture.height)
	        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(yoffset + height)"); return; }
	        
	        // The output is passed with its row length, width, and the source corner for reading.
	        ctx.head.texture.updateRegionFlipped(xoffset, yoffset, xoffset+width, yoffset+height, 
	        		ctx.viewport.pixels, ctx.viewport.width, _x, _y);
        }
        else // 1284
        {
        	if( (xoffset + width) > ctx.tail.texture.width )
	        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(xoffset + width)"); return; }
	        
	        if( (yoffset + height) > ctx.tail.texture.height)
	        { throwError(FFP_INVALID_VALUE, "ffpCopyTexSubImage2D(yoffset + height)"); return; }
        	
	        ctx.tail.texture.updateRegionFlipped(xoffset, yoffset, xoffset+width, yoffset+height,
	        		ctx.viewport.pixels, ctx.viewport.width, _x, _y);
        }
	}
	
	/**
	 * Replaces the bound sampler's texture with a new Texture built from pixels. Sizes must be
	 * 0..2048 and pass the log2 test, pixels must hold at least width * height values, and format
	 * must be 2572 or 2573.
	 */
	public final void ffpTexImage2D(int target, int format, int[] pixels, int width, int height)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpTexImage2D"); return; }
		}

	    if( target != 1283 && target != 1284 )
	    { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(type)"); return; }

	    if( ctx.head == null && target == 1283 )
	    { throwError(FFP_NULL_POINTER, "ffpTexImage2D() no active texture"); return; }

        if( ctx.tail == null && target == 1284 )
        { throwError(FFP_NULL_POINTER, "ffpTexImage2D() no active texture"); return; }

        // width, height
        if( width < 0 || width > 2048 )
        { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(width)"); return; }

        if( height < 0 || height > 2048 )
        { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(height)"); return; }
        
        // Must be a power of two on both sides
        if( FastMath.log2(width) < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(width)"); return; }
        
        if( FastMath.log2(height) < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(height)"); return; }

        // Null check
	    if( pixels == null )
        { throwError(FFP_NULL_POINTER, "ffpTexImage2D(data)"); return; }
	    else if( pixels.length < width*height )
	    { throwError(FFP_INVALID_PARAM, "ffpTexImage2D(data)"); return; }
	    
	    if( format != 2572 && format != 2573 )
	    { throwError(FFP_INVALID_VALUE, "ffpTexImage2D(format)"); return; }
	    
	    if( target == 1283 )
        {
	    	ctx.head.texture = new Texture(format, pixels, width, height);
        }
        else // 1284
        {
        	ctx.tail.texture = new Texture(format, pixels, width, height);
        }
	}
	
	/**
	 * Builds a new texture in format 2572 from a rectangle of the output. The size limits and log2
	 * test apply before clipping, and the copy is flipped vertically.
	 */
	public final void ffpCopyTexImage2D(int target, int _x, int _y, int width, int height)
	{
		// Disallow texture changes inside begin/end while texturing is enabled
		if( ctx.state.textureHeadEnabled == true || ctx.state.textureTailEnabled == true ) 
		{
			if( ctx.transform.primitiveMode != 0 )
			{ throwError(FFP_INVALID_OPERATION, "ffpCopyTexImage2D"); return; }
		}

	    if( target != 1283 && target != 1284 )
	    { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(type)"); return; }

	    if( ctx.head == null && target == 1283 )
	    { throwError(FFP_NULL_POINTER, "ffpCopyTexImage2D() no active texture"); return; }

        if( ctx.tail == null && target == 1284 )
        { throwError(FFP_NULL_POINTER, "ffpCopyTexImage2D() no active texture"); return; }

        // width, height
        if( width < 0 || width > ctx.viewport.width )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(width)"); return; }

        if( height < 0 || height > ctx.viewport.height )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(height)"); return; }

        // Must be a power of two on both sides
        if( FastMath.log2(width) < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(width)"); return; }
        
        if( FastMath.log2(height) < 0 )
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(height)"); return; }
        
        /* If starts outside size, then clamp to space outside */
        if( _x >= ctx.viewport.width ) { _x = ctx.viewport.width; }
        if( _y >= ctx.viewport.height ) { _y = ctx.viewport.height; }

        if( ( _x + width ) > ctx.viewport.width )
        { width = ctx.viewport.width - _x; }

        if( ( _y + height ) > ctx.viewport.height )
        { height = ctx.viewport.height - _y; }

        if( width * height <= 0 ) /* Zero size 0 or less */
        { throwError(FFP_INVALID_VALUE, "ffpCopyTexImage2D(clipped width [" + width +  "] * height [" + height + "] is invalid)"); return; }
        
        // Copy the pixels, flipped vertically
	    int[] pixels = new int[width*height];
	    int x_size = _x + width;
	    int y_size = _y + height;
	    
	    // _x advances with x_t, so the source and destination columns move together, while the
	    // inner loop reads source rows upward from _y as y counts down. Example: height 4 copies
	    // source rows _y to _y+3 into rows 3, 2, 1 and 0.
	    for (int x_t = 0; _x < x_size; _x++, x_t++) 
	    {
			for (int y = height - 1, y_t = _y; y_t < y_size; y_t++, y--) 
			{
	    		pixels[x_t + y * width] = ctx.viewport.pixels[_x + y_t * ctx.viewport.width];
			}  
	    }
	    
	    // Store the pixels when allocated
	    if( target == 1283 )
        {
	    	ctx.head.texture = new Texture(2572, pixels, width, height);
        }
        else // 1284
        {
        	ctx.tail.texture = new Texture(2572, pixels, width, height);
        }
	}
	
	/**
	 * Both bindings are compared and cleared before the slot is emptied, because the comparisons
	 * need the sampler still in place.
	 */
	public final void ffpDeleteTexture(int texture)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpDeleteTexture"); return; }
		
		// Unbind it if active
		if( ctx.head == ctx.samplers[texture] )
			ctx.head = null;
		if( ctx.tail == ctx.samplers[texture] )
			ctx.tail = null;
		
		// Only a slot that held a sampler lowers the count
		if( ctx.samplers[texture] != null )
			textureCount--;
		
		ctx.samplers[texture] = null;
	}
	
	/**
	 * Clears every sampler slot and both bindings, and sets textureCount to 0 in one step.
	 */
	public final void ffpDeleteAllTextures()
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpDeleteAllTextures"); return; }
		
		// Nullify previous actives
		ctx.head = null;
		ctx.tail = null;
		
		// Clear the cache
		for (int i = 0; i < ctx.samplers.length; i++) 
		{
			ctx.samplers[i] = null;
		}
		
		textureCount = 0;
	}
	
	/**
	 * Sizes 1 to 16 are accepted.
	 */
	public final void ffpPointSize(int size)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpPointSize"); return; }
		
        if( size <= 0 || size > 16 )
        { throwError(FFP_INVALID_VALUE, "ffpPointSize(size)"); return; }

        ctx.state.pointSize = size;
	}
	
	/**
	 * Rounds half up before the integer checks: 2.4 gives 2, 2.5 gives 3, and 0.4 gives 0, which
	 * is rejected.
	 */
	public final void ffpPointSize(float size)
	{
		ffpPointSize((int)(size+0.5f));
	}
	
	public final void ffpFogColor(int r, int g, int b)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpFogColor"); return; }
		
		r = FastMath.clampByte(r);
		g = FastMath.clampByte(g);
		b = FastMath.clampByte(b);
		
		// Fog color is stored as viewport.fogColor in the packShifted form the current color
		// uses.
		ctx.viewport.fogColor = FastMath.packShifted(r, g, b);
	}
	
	/**
	 * start must be below the current rangeEnd before it is clamped to 0..1, and rangeScale is
	 * recomputed. Example: start 0.2 with end 0.8 gives rangeScale 1/0.6, about 1.667.
	 */
	public final void ffpFogStart(float start)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpFogStart"); return; }
		
		if( start >= ctx.viewport.rangeEnd )
		{ throwError(FFP_INVALID_VALUE, "ffpFogStart"); return; }
		
		start = FastMath.clampFloat(start, 0f, 1f);
		
		ctx.viewport.rangeStart = start;
		ctx.viewport.rangeScale = 1f / (ctx.viewport.rangeEnd - ctx.viewport.rangeStart);
	}
	
	/**
	 * end must be above the current rangeStart; the scale is recomputed as in ffpFogStart.
	 */
	public final void ffpFogEnd(float end)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpFogEnd"); return; }
		
		if( end <= ctx.viewport.rangeStart )
		{ throwError(FFP_INVALID_VALUE, "ffpFogEnd"); return; }
		
		end = FastMath.clampFloat(end, 0f, 1f);
		
		ctx.viewport.rangeEnd = end;
		ctx.viewport.rangeScale = 1f / (ctx.viewport.rangeEnd - ctx.viewport.rangeStart);
	}
	
	/**
	 * Same rules as ffpFogStart, for the fadeStart, fadeEnd and fadeScale fields.
	 */
	public final void ffpTexBlockFilterStart(float start)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpTexBlockFilterStart"); return; }
		
		if( start >= ctx.viewport.fadeEnd )
		{ throwError(FFP_INVALID_VALUE, "ffpTexBlockFilterStart"); return; }
		
		start = FastMath.clampFloat(start, 0f, 1f);
		
		ctx.viewport.fadeStart = start;
		ctx.viewport.fadeScale = 1f / (ctx.viewport.fadeEnd - ctx.viewport.fadeStart);
	}
	
	public final void ffpTexBlockFilterEnd(float end)
	{
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpTexBlockFilterEnd"); return; }
		
		if( end <= ctx.viewport.fadeStart )
		{ throwError(FFP_INVALID_VALUE, "ffpTexBlockFilterEnd"); return; }
		
		end = FastMath.clampFloat(end, 0f, 1f);
		
		ctx.viewport.fadeEnd = end;
		ctx.viewport.fadeScale = 1f / (ctx.viewport.fadeEnd - ctx.viewport.fadeStart);
	}	
	
	/**
	 * Needs render mode 3329 from ffpRenderMode and an argument of 0 or 1.
	 */
	public final void ffpCoverageWritemask(int write)
	{
		// Safety check
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpCoverageWritemask"); return; }
		
		// Must be in utilise coverage buffer mode
		if( ctx.state.renderMode != 3329 )
		{ throwError(FFP_INVALID_OPERATION, "ffpCoverageWritemask"); return; }
		
		if( write != 0 && write != 1 )
		{ throwError(FFP_INVALID_PARAM, "ffpCoverageWritemask"); return; }
		
		ctx.state.coverageWriteMask = write == 1;
	}
	
	/**
	 * Filled means viewport.coveredCount has reached one per pixel; ffpClear with the
	 * stencil bit resets it.
	 */
	public final boolean ffpCoverageBufferFilled()
	{
		// Safety check
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpCoverageBufferFilled"); return false; }
		
		// Must be in utilise coverage buffer mode
		if( ctx.state.renderMode != 3329 )
		{ throwError(FFP_INVALID_OPERATION, "ffpCoverageBufferFilled"); return false; }
		
		// Filled when the covered count reaches the buffer size
		if( ctx.viewport.coveredCount == ctx.viewport.covered.length )
		{ return true; }
		
		return false;
	}
	
	/**
	 * Same requirements as ffpCoverageWritemask, for the renderToCoverage flag.
	 */
	public final void ffpRenderToCoverageBuffer(int cov)
	{
		// Safety check
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRenderToCoverageBuffer"); return; }
		
		// Must be in utilise coverage buffer mode
		if( ctx.state.renderMode != 3329 )
		{ throwError(FFP_INVALID_OPERATION, "ffpRenderToCoverageBuffer"); return; }
		
		if( cov != 0 && cov != 1 )
		{ throwError(FFP_INVALID_PARAM, "ffpRenderToCoverageBuffer"); return; }
		
		ctx.state.renderToCoverage = cov == 1;
	}
	
	/**
	 * Unlike the other coverage calls, this one does not require render mode 3329.
	 */
	public final void ffpCoverageTest(int cov)
	{
		// Safety check
		if( ctx.transform.primitiveMode != 0 )
		{ throwError(FFP_INVALID_OPERATION, "ffpCoverageTest"); return; }
		
		if( cov != 0 && cov != 1 )
		{ throwError(FFP_INVALID_PARAM, "ffpCoverageTest"); return; }
		
		ctx.state.coverageTest = cov == 1;
	}
}
