/*
 * Scan-converts one triangle whose left and right edge lists were already prepared in
 * context.state, walking rows from leftEdges[0].y until the last right edge runs out. After the
 * front-facing test, one of three row loops runs. A coverage-only pass marks current and covered
 * flags. A forward pass samples up to two TextureSampler units, combines them with baseColor,
 * applies fog and writes colour, depth and id. A deferred pass hands per-pixel depth, colour and
 * texture values to viewport.setSample. Depth, 1/w and texture coordinates are plane-interpolated
 * from per-triangle gradients.
 */
package dalrera;

final class TriangleRasterizer
  extends ContextOwner
  implements FFPC
{
  TriangleRasterizer(RenderContext context)
  {
    super(context);
  }
  
  /**
   * The triangle is culled when isFrontFacing rejects it. conventionCCW only picks the vertex
   * order that is tested; false tests v3, v2, v1. A culled triangle does not add to pendingCount.
   */
  final void rasterize(StateBuffer v1, StateBuffer v2, StateBuffer v3, boolean conventionCCW)
  {
    if (conventionCCW) {
      if (!this.context.state.isFrontFacing(v1, v2, v3)) {
        return;
      }
    } else if (!this.context.state.isFrontFacing(v3, v2, v1)) {
      return;
    }
    // The coverage-only path touches no colour, depth or id; it only marks pixels in current and
    // covered, then ends at the same pendingCount step.
    if (this.context.state.renderToCoverage)
    {
      // spanCount starts at the state's spanIndex and walks rightEdges downward, while leftSpan
      // walks leftEdges upward from 0; each edge carries a row count and a per-row x step.
      int spanCount = this.context.state.spanIndex;int leftSpan = 0;
      int y = this.context.state.leftEdges[0].y;
      int xRight = this.context.state.rightEdges[spanCount].x;
      // Edge x values keep 20 fractional bits, and a row covers pixels (xLeft >> 20) + 1 through
      // xRight >> 20, so whole parts 10 and 14 give pixels 11 to 14.
      int xLeft = this.context.state.leftEdges[0].x;
      int width = this.context.viewport.width;
      // offset indexes the row's first pixel in the row-major per-pixel arrays, which hold width
      // entries per row.
      int offset = y * width;
      int spanLength;
      int innerOffset;
      if (this.context.state.coverageTest)
      {
        spanLength = 0;
        boolean flagWrite = this.context.state.coverageWriteMask;
        boolean[] covered = this.context.viewport.covered;
        boolean[] current = this.context.viewport.current;
        do
        {
          // spanLength first holds the pixel count and, when positive, is reused as the exclusive
          // end offset of the inner loop.
          if (((spanLength = (xRight >> 20) - (xLeft >> 20)) > 0) && 
            (spanLength = (innerOffset = offset + (xLeft >> 20) + 1) + spanLength) > innerOffset) {
            do
            {
              // In this mode only pixels already set in current and not yet in covered are touched.
              if ((!covered[innerOffset]) && (current[innerOffset]))
              {
                current[innerOffset] = true;
                if (flagWrite)
                {
                  covered[innerOffset] = true;
                  // viewport.coveredCount is raised once for each newly covered pixel.
                  this.context.viewport.coveredCount += 1;
                }
              }
              innerOffset++;
            } while (innerOffset < spanLength);
          }
          // The right edge is stepped before the left, so when rightEdges[0] runs out the loop
          // ends before leftSpan can move past the last left edge.
          offset += width;
          this.context.state.rightEdges[spanCount].count--;
          if (this.context.state.rightEdges[spanCount].count == 0) {
            if (spanCount == 0) {
              break;
            }
            // An exhausted right edge hands over to the next lower entry, which restarts x at that
            // edge's own start instead of the stepped value.
            spanCount--;
            xRight = this.context.state.rightEdges[spanCount].x;
          }
          else
          {
            xRight += this.context.state.rightEdges[spanCount].step;
          }
          this.context.state.leftEdges[leftSpan].count--;
          if (this.context.state.leftEdges[leftSpan].count == 0)
          {
            // Likewise, an exhausted left edge gives way to the next entry and its start x.
            leftSpan++;
            xLeft = this.context.state.leftEdges[leftSpan].x;
          }
          else
          {
            xLeft += this.context.state.leftEdges[leftSpan].step;
          }
        } while (true);
        // Only triangles that passed the facing test reach this count.
        this.context.transform.pendingCount += 1;
        return;
      }
      // Without onlyCovered, every pixel not yet in covered is set in current.
      spanLength = 0;
      boolean flagWrite = this.context.state.coverageWriteMask;
      boolean[] covered = this.context.viewport.covered;
      boolean[] current = this.context.viewport.current;
      do
      {
        if (((spanLength = (xRight >> 20) - (xLeft >> 20)) > 0) && 
          (spanLength = (innerOffset = offset + (xLeft >> 20) + 1) + spanLength) > innerOffset) {
          do
          {
            // Pixels already in covered keep their flags unchanged.
            if (!covered[innerOffset])
            {
              current[innerOffset] = true;
              if (flagWrite)
              {
                covered[innerOffset] = true;
                this.context.viewport.coveredCount += 1;
              }
            }
            innerOffset++;
          } while (innerOffset < spanLength);
        }
        offset += width;
        this.context.state.rightEdges[spanCount].count--;
        if (this.context.state.rightEdges[spanCount].count == 0) {
          if (spanCount == 0) {
            break;
          }
          spanCount--;
          xRight = this.context.state.rightEdges[spanCount].x;
        }
        else
        {
          xRight += this.context.state.rightEdges[spanCount].step;
        }
        this.context.state.leftEdges[leftSpan].count--;
        if (this.context.state.leftEdges[leftSpan].count == 0)
        {
          leftSpan++;
          xLeft = this.context.state.leftEdges[leftSpan].x;
        }
        else
        {
          xLeft += this.context.state.leftEdges[leftSpan].step;
        }
      } while (true);
      this.context.transform.pendingCount += 1;
      return;
    }
    // The plane setup below pairs scratch entries 0, 1 and 2 with v1, v2 and v3.
    float x1 = this.context.state.scratchX[0];float x2 = this.context.state.scratchX[1];float x3 = this.context.state.scratchX[2];
    float y1 = this.context.state.scratchY[0];float y2 = this.context.state.scratchY[1];float y3 = this.context.state.scratchY[2];
    
    // The head and tail flags choose units 0 and 1; a disabled unit skips its setup and its
    // per-pixel work.
    boolean tex0 = this.context.state.textureHeadEnabled;
    boolean tex1 = this.context.state.textureTailEnabled;
    
    int count = this.context.state.spanIndex;
    int spanIndex = 0;
    
    // Bit 0 marks texture unit 0 and bit 1 marks unit 1, in the form passed to setSample.
    int texMode = 0;
    if (tex0) {
      texMode |= 0x1;
    }
    if (tex1) {
      texMode |= 0x2;
    }
    double tex0vw0 = 0.0D;double tex0uw0 = 0.0D;
    double tex1vw0 = 0.0D;double tex1uw0 = 0.0D;
    double tex0vw = 0.0D;double tex0uw = 0.0D;
    double tex1vw = 0.0D;double tex1uw = 0.0D;
    
    double tex0vwdx = 0.0D;double tex0vwdy = 0.0D;
    double tex0uwdx = 0.0D;double tex0uwdy = 0.0D;
    
    double tex1vwdx = 0.0D;double tex1vwdy = 0.0D;
    double tex1uwdx = 0.0D;double tex1uwdy = 0.0D;
    
    float dx21 = x2 - x1;float dx31 = x3 - x1;
    float dy21 = y2 - y1;float dy31 = y3 - y1;
    // det is the cross product of the two edge vectors, and each gradient below is divided by it.
    float oneOverDet = 1.0F / (dx31 * dy21 - dx21 * dy31);
    
    int y = this.context.state.leftEdges[0].y;
    int xr = this.context.state.rightEdges[count].x;
    int xl = this.context.state.leftEdges[0].x;
    
    // depth is interpolated in fixed point with 52 fractional bits
    long z0 = (long)(v1.tmpColor[2] * 4503599627370496.0F);
    long z1 = (long)(v2.tmpColor[2] * 4503599627370496.0F);
    long z2 = (long)(v3.tmpColor[2] * 4503599627370496.0F);
    
    // Attributes divided by w vary linearly across the screen, so 1/w and the texture coordinates
    // times 1/w are interpolated, and each pixel multiplies back by w.
    float invw1 = 1.0F / v1.tmpColor[3];
    float invw2 = 1.0F / v2.tmpColor[3];
    float invw3 = 1.0F / v3.tmpColor[3];
    
    long zdiffx = 0L;long zdiffy = 0L;
    
    long zdiff21 = z1 - z0;long zdiff31 = z2 - z0;
    
    // These solve the plane through the three values: for vertices (0,0), (1,0) and (0,1) with z
    // equal to x, det is -1, zdiffx is 1 and zdiffy is 0.
    zdiffx = (long)((zdiff31 * dy21 - zdiff21 * dy31) * oneOverDet);
    zdiffy = (long)((zdiff21 * dx31 - zdiff31 * dx21) * oneOverDet);
    
    this.context.state.setGradients(zdiffx, zdiffy);
    
    // zbase extrapolates the plane to pixel (0, 0); zstart moves it to the first row and adds
    // depthOffset, so a pixel's depth is zstart plus zdiffx times its x.
    long zbase = (long)(z0 - x1 * zdiffx - y1 * zdiffy);
    long zstart = (long)(zbase + this.context.state.depthOffset + zdiffy * y);
    
    float diffw1 = invw2 - invw1;float diffw2 = invw3 - invw1;
    float invwdx = (diffw2 * dy21 - diffw1 * dy31) * oneOverDet;
    float invwdy = (diffw1 * dx31 - diffw2 * dx21) * oneOverDet;
    
    // invwbase is likewise the 1/w value at column 0 of the first row.
    float invwbase = invw1 - x1 * invwdx - y1 * invwdy + invwdy * y;
    if (tex0)
    {
      // Unit 0 reads u from tmpLongA[0] and v from tmpLongA[1]; after the multiply back by w these
      // become the 16.16 coordinates that TextureSampler.sample takes.
      long s1w1 = (long)(v1.tmpLongA[0] * invw1);
      long s2w2 = (long)(v2.tmpLongA[0] * invw2);
      long s3w3 = (long)(v3.tmpLongA[0] * invw3);
      
      long diffs1 = s2w2 - s1w1;long diffs2 = s3w3 - s1w1;
      
      tex0uwdx = (diffs2 * dy21 - diffs1 * dy31) * oneOverDet;
      tex0uwdy = (diffs1 * dx31 - diffs2 * dx21) * oneOverDet;
      
      tex0uw0 = s1w1 - x1 * tex0uwdx - y1 * tex0uwdy + tex0uwdy * y;
      
      long t1w1 = (long)(v1.tmpLongA[1] * invw1);
      long t2w2 = (long)(v2.tmpLongA[1] * invw2);
      long t3w3 = (long)(v3.tmpLongA[1] * invw3);
      
      long difft1 = t2w2 - t1w1;
      long difft2 = t3w3 - t1w1;
      
      tex0vwdx = (difft2 * dy21 - difft1 * dy31) * oneOverDet;
      tex0vwdy = (difft1 * dx31 - difft2 * dx21) * oneOverDet;
      
      tex0vw0 = t1w1 - x1 * tex0vwdx - y1 * tex0vwdy + tex0vwdy * y;
    }
    if (tex1)
    {
      // Unit 1 repeats the same setup from tmpLongB.
      long s1w1 = (long)(v1.tmpLongB[0] * invw1);
      long s2w2 = (long)(v2.tmpLongB[0] * invw2);
      long s3w3 = (long)(v3.tmpLongB[0] * invw3);
      
      long diffs1 = s2w2 - s1w1;
      long diffs2 = s3w3 - s1w1;
      
      tex1uwdx = (diffs2 * dy21 - diffs1 * dy31) * oneOverDet;
      tex1uwdy = (diffs1 * dx31 - diffs2 * dx21) * oneOverDet;
      
      tex1uw0 = s1w1 - x1 * tex1uwdx - y1 * tex1uwdy + tex1uwdy * y;
      
      long t1w1 = (long)(v1.tmpLongB[1] * invw1);
      long t2w2 = (long)(v2.tmpLongB[1] * invw2);
      long t3w3 = (long)(v3.tmpLongB[1] * invw3);
      
      long difft1 = t2w2 - t1w1;
      long difft2 = t3w3 - t1w1;
      
      tex1vwdx = (difft2 * dy21 - difft1 * dy31) * oneOverDet;
      tex1vwdy = (difft1 * dx31 - difft2 * dx21) * oneOverDet;
      
      tex1vw0 = t1w1 - x1 * tex1vwdx - y1 * tex1vwdy + tex1vwdy * y;
    }
    int width = this.context.viewport.width;
    // buffer holds the per-pixel FrameState entries whose depth and flags the passes below read
    // and write.
    FrameState[] buffer = this.context.viewport.samples;
    
    int offset = y * width;
    int yStretch = y;
    int flagSet;
    // flagSet = 1 makes every pixel eligible. 0 restricts drawing to pixels already set in current.
    if (this.context.state.coverageTest) {
      flagSet = 0;
    } else {
      flagSet = 1;
    }
    // depthWrite and idWrite decide whether drawn pixels store their depth in buffer and the
    // triangle's id in idBuffer.
    boolean pixelDepth = this.context.state.depthWrite;
    boolean pixelSample = this.context.state.idWrite;
    
    int[] sample = this.context.viewport.idBuffer;
    int sampleIndex = this.context.state.id;
    
    boolean pixelFlag = this.context.state.coverageWriteMask;
    boolean[] coverage = this.context.viewport.covered;
    // shade0 is the starting colour of every pixel before the texture units combine into it.
    long shade0 = this.context.state.baseColor;
    // Shading mode: colours are sampled, combined and written here. Otherwise raw attributes go to
    // setSample.
    if ((this.context.state.forwardShading) || (this.context.state.alphaTest))
    {
      // textured and shaded pixels are written directly
      int[] texels = this.context.viewport.pixels;
      
      TextureSampler t0 = this.context.head;
      TextureSampler t1 = this.context.tail;
      
      // For each enabled unit, mode1 holds its environment mode, mask2 whether the block blend
      // applies, and mode2 the filter passed to sample; a disabled unit keeps zeros and is
      // skipped.
      int mode1 = 0;
      int mask2 = 0;
      int mode1a = 0;
      int mask2a = 0;
      int mode2 = 0;
      int mode2a = 0;
      
      // With the alpha test off every texel passes.
      int alphaLimit = this.context.state.alphaTest ? this.context.state.alphaRef : -1;
      
      // Without this flag an untextured triangle would never pass the coverageCount test below.
      int noTexFlag = 0;
      if ((!tex0) && (!tex1)) {
        noTexFlag = 1;
      }
      if (tex0)
      {
        mode1 = t0.envColorMode;
        // blockFilter 2 adds a depth-driven blend toward the texture's average colour.
        mask2 = t0.blockFilter == 2 ? 1 : 0;
        mode2 = t0.filter;
      }
      if (tex1)
      {
        mode1a = t1.envColorMode;
        mask2a = t1.blockFilter == 2 ? 1 : 0;
        mode2a = t1.filter;
      }
      do
      {
        // A row whose right whole x is not past the left one draws nothing, yet the edges and row
        // values still advance.
        int spanLength = (xr >> 20) - (xl >> 20);
        int xStart = (xl >> 20) + 1;
        if (spanLength > 0)
        {
          int innerOffset = offset + xStart;
          int spanEnd = innerOffset + spanLength;
          // Depth, 1/w and the texture products are evaluated at the span's first pixel from the
          // row's column-0 values, then stepped by the x gradients per pixel.
          long zi = zstart + zdiffx * xStart;
          float invwi = invwbase + invwdx * xStart;
          if (tex0)
          {
            tex0uw = tex0uw0 + tex0uwdx * xStart;
            tex0vw = tex0vw0 + tex0vwdx * xStart;
          }
          if (tex1)
          {
            tex1uw = tex1uw0 + tex1uwdx * xStart;
            tex1vw = tex1vw0 + tex1vwdx * xStart;
          }
          while (innerOffset < spanEnd)
          {
            // A pixel already set in covered is never drawn again.
            if (((flagSet != 0) || (this.context.viewport.current[innerOffset])) && 
              (!coverage[innerOffset]))
            {
              // covered is set before the alpha test, so with pixelFlag a pixel whose texels all
              // fail still counts as covered.
              if (pixelFlag)
              {
                coverage[innerOffset] = true;
                this.context.viewport.coveredCount += 1;
              }
              if (!this.context.state.renderToCoverage)
              {
                long shade = shade0;
                
                // Depth leaves fixed point by dividing by 2^52.
                float depth = (float)zi / 4503599627370496.0F;
                
                int alpha = 0;
                // w undoes the 1/w weighting; alpha here carries the u coordinate, not an alpha
                // value.
                float w = 1.0F / invwi;
                int coverageCount = 0;
                if (tex0)
                {
                  alpha = (int)(tex0uw * w);
                  int av = (int)(tex0vw * w);
                  long alphaColor = 0L;
                  if (mask2 != 0)
                  {
                    long f_t = t0.sample(innerOffset, yStretch, alpha, av, mode2);
                    long i_t = t0.texture.sample(alpha, av);
                    // The block blend keeps the filtered texel's alpha and mixes the unfiltered
                    // and filtered colours by a depth weight. It then mixes that result with the
                    // texture's average colour by a depth-squared weight.
                    alphaColor = f_t & 0xFF000000000000L | ColorMath.lerpPacked(t0.texture.average, ColorMath.lerpPacked(i_t, f_t, this.context.viewport.toHighIndex(depth)), this.context.viewport.toHighIndex(depth * depth));
                  }
                  else
                  {
                    alphaColor = t0.sample(innerOffset, yStretch, alpha, av, mode2);
                  }
                  // Alpha sits in bits 48 to 55. With alphaRef 128, a texel alpha of 128 fails and
                  // 129 passes; with the test off, the limit -1 lets 0 pass.
                  int a = (int)((alphaColor & 0xFF000000000000L) >> 48);
                  if (a > alphaLimit)
                  {
                    // Mode 0 multiplies, 2 adds and 3 takes the halved sum; any other mode, such
                    // as decal's 1, replaces the colour.
                    if (mode1 == 0) {
                      shade = ColorMath.mulPackedShift(alphaColor, shade);
                    } else if (mode1 == 2) {
                      shade = ColorMath.addPacked(alphaColor, shade);
                    } else if (mode1 == 3) {
                      shade = ColorMath.halfSum(alphaColor, shade);
                    } else {
                      shade = alphaColor;
                    }
                    // coverageCount counts the units whose texel passed the alpha test.
                    coverageCount++;
                  }
                }
                if (tex1)
                {
                  alpha = (int)(tex1uw * w);
                  int av = (int)(tex1vw * w);
                  long alphaColor = 0L;
                  if (mask2a != 0)
                  {
                    long f_t = t1.sample(innerOffset, yStretch, alpha, av, mode2a);
                    long i_t = t1.texture.sample(alpha, av);
                    alphaColor = f_t & 0xFF000000000000L | ColorMath.lerpPacked(t1.texture.average, ColorMath.lerpPacked(i_t, f_t, this.context.viewport.toHighIndex(depth)), this.context.viewport.toHighIndex(depth * depth));
                  }
                  else
                  {
                    alphaColor = t1.sample(innerOffset, yStretch, alpha, av, mode2a);
                  }
                  int a = (int)((alphaColor & 0xFF000000000000L) >> 48);
                  if (a > alphaLimit)
                  {
                    if (mode1a == 0) {
                      shade = ColorMath.mulPackedShift(alphaColor, shade);
                    } else if (mode1a == 2) {
                      shade = ColorMath.addPacked(alphaColor, shade);
                    } else if (mode1a == 3) {
                      shade = ColorMath.halfSum(alphaColor, shade);
                    } else {
                      shade = alphaColor;
                    }
                    coverageCount++;
                  }
                }
                // A textured pixel is written when at least one unit passed; unit 1 combines into
                // the result of unit 0.
                if ((noTexFlag != 0) || (coverageCount != 0))
                {
                  // With fog, the final colour is mixed toward fogColor by a depth-derived
                  // weight.
                  if (this.context.viewport.fogEnabled) {
                    texels[innerOffset] = this.context.viewport.toRgb(ColorMath.lerpPacked(this.context.viewport.fogColor, shade, this.context.viewport.toLowIndex(depth)));
                  } else {
                    texels[innerOffset] = this.context.viewport.toRgb(shade);
                  }
                  // Flag value 8 marks a pixel whose final colour this pass wrote, and the
                  // deferred pass clears it.
                  this.context.viewport.samples[innerOffset].flags |= 8;
                  if (pixelDepth) {
                    buffer[innerOffset].depth = depth;
                  }
                  if (pixelSample) {
                    sample[innerOffset] = sampleIndex;
                  }
                }
              }
            }
            // Interpolants advance for every pixel, drawn or skipped, so they stay in step with
            // innerOffset.
            innerOffset++;zi += zdiffx;invwi += invwdx;
            if (tex0)
            {
              tex0uw += tex0uwdx;
              tex0vw += tex0vwdx;
            }
            if (tex1)
            {
              tex1uw += tex1uwdx;
              tex1vw += tex1vwdx;
            }
          }
        }
        // yStretch is the screen row passed to sample for the dither pattern.
        yStretch++;
        offset += width;
        zstart += zdiffy;invwbase += invwdy;
        if (tex0)
        {
          tex0uw0 += tex0uwdy;
          tex0vw0 += tex0vwdy;
        }
        if (tex1)
        {
          tex1uw0 += tex1uwdy;
          tex1vw0 += tex1vwdy;
        }
        // Edge stepping matches the coverage pass, with the right edge first.
        this.context.state.rightEdges[count].count--;
        if (this.context.state.rightEdges[count].count == 0) {
          if (count == 0) {
            break;
          }
          count--;
          xr = this.context.state.rightEdges[count].x;
        }
        else
        {
          xr += this.context.state.rightEdges[count].step;
        }
        this.context.state.leftEdges[spanIndex].count--;
        if (this.context.state.leftEdges[spanIndex].count == 0)
        {
          spanIndex++;
          xl = this.context.state.leftEdges[spanIndex].x;
        }
        else
        {
          xl += this.context.state.leftEdges[spanIndex].step;
        }
      } while (true);
      this.context.transform.pendingCount += 1;
      return;
    }
    // the interpolated attributes are handed to the viewport unshaded
    do
    {
      // The deferred pass walks spans exactly as the forward pass does.
      int spanLength = (xr >> 20) - (xl >> 20);
      int xStart = (xl >> 20) + 1;
      if (spanLength > 0)
      {
        int innerOffset = offset + xStart;
        int spanEnd = innerOffset + spanLength;
        long zi = zstart + zdiffx * xStart;
        float invwi = invwbase + invwdx * xStart;
        if (tex0)
        {
          tex0uw = tex0uw0 + tex0uwdx * xStart;
          tex0vw = tex0vw0 + tex0vwdx * xStart;
        }
        if (tex1)
        {
          tex1uw = tex1uw0 + tex1uwdx * xStart;
          tex1vw = tex1vw0 + tex1vwdx * xStart;
        }
        while (innerOffset < spanEnd)
        {
          if (((flagSet != 0) || (this.context.viewport.current[innerOffset])) && 
            (!coverage[innerOffset]))
          {
            if (pixelFlag)
            {
              coverage[innerOffset] = true;
              this.context.viewport.coveredCount += 1;
            }
            if (pixelDepth) {
              // Texture values are handed over still multiplied by 1/w, with invwi alongside, and
              // a disabled unit passes 0; depth comes from zi only when depthWrite is on.
              this.context.viewport.setSample(innerOffset, zi / 4503599627370496.0F, shade0, (int)tex0uw, (int)tex0vw, (int)tex1uw, (int)tex1vw, invwi, texMode);
            } else {
              // Without depthWrite, the pixel's stored depth is passed back in place of zi.
              this.context.viewport.setSample(innerOffset, buffer[innerOffset].depth, shade0, (int)tex0uw, (int)tex0vw, (int)tex1uw, (int)tex1vw, invwi, texMode);
            }
            if (pixelSample) {
              sample[innerOffset] = sampleIndex;
            }
            // Clearing flag value 8 separates pixels handed to setSample from those the forward
            // pass wrote.
            this.context.viewport.samples[innerOffset].flags &= ~8;
          }
          innerOffset++;zi += zdiffx;invwi += invwdx;
          if (tex0)
          {
            tex0uw += tex0uwdx;
            tex0vw += tex0vwdx;
          }
          if (tex1)
          {
            tex1uw += tex1uwdx;
            tex1vw += tex1vwdx;
          }
        }
      }
      offset += width;
      zstart += zdiffy;invwbase += invwdy;
      if (tex0)
      {
        tex0uw0 += tex0uwdy;
        tex0vw0 += tex0vwdy;
      }
      if (tex1)
      {
        tex1uw0 += tex1uwdy;
        tex1vw0 += tex1vwdy;
      }
      this.context.state.rightEdges[count].count--;
      if (this.context.state.rightEdges[count].count == 0) {
        if (count == 0) {
          break;
        }
        count--;
        xr = this.context.state.rightEdges[count].x;
      }
      else
      {
        xr += this.context.state.rightEdges[count].step;
      }
      this.context.state.leftEdges[spanIndex].count--;
      if (this.context.state.leftEdges[spanIndex].count == 0)
      {
        spanIndex++;
        xl = this.context.state.leftEdges[spanIndex].x;
      }
      else
      {
        xl += this.context.state.leftEdges[spanIndex].step;
      }
    } while (true);
    this.context.transform.pendingCount += 1;
  }
}
