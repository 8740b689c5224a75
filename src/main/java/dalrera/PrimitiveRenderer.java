/*
 * Turns a stream of submitted vertices into drawn points, lines and polygons. processPrimitive
 * runs once per vertex and calls captureVertex to store the current position, normal, color and
 * texture coordinates in one of four slots, in eye space. Once the primitive mode has filled
 * enough slots, it calls rasterizePoints, drawPair or drawVertices. Those methods light vertices
 * through loadVertexState, clip against user planes in eye space, transform with the context
 * stacks, clip against the view volume, run projectToScreen and pass the results to the context's
 * rasterizers. The slot arrays and scratch buffers are shared fields, so each call overwrites the
 * previous call's results.
 */
package dalrera;

// Collects vertices into points, lines and polygons, clips and projects them,
// and hands the results to the rasterizer.
final class PrimitiveRenderer extends ContextOwner implements FFPC {

    // Current vertex attributes: position, texture coordinates for both units.
    float[] position = new float[] { 0, 0, 0, 0 };
    /**
     * Current texture coordinate for the first unit; captureVertex copies it, or its
     * texture-matrix transform, into a slot unless sphere mapping replaces it.
     */
    float[] defaultTexCoord = new float[] { 0, 0 };
    /**
     * Source coordinate for the second unit; captureVertex uses it where the first unit uses
     * defaultTexCoord.
     */
    float[] zeroTexCoord = new float[] { 0, 0 };
    /**
     * Scratch 4-vector that receives the eye-space position in captureVertex, which then stores it
     * in a slot and hands it to sphereTexCoord.
     */
    private float[] tempVector = new float[4];

    // Per-slot normals and packed colors of the collected vertices.
    private float[][] normals = new float[4][4];
    /**
     * Slot colors are packed as defaultState is: the unpack code reads 16-bit channels at bits 32,
     * 16 and 0, and loadVertexState reads the high byte of each of those channels (bits 40, 24 and
     * 8) for the ambient value.
     */
    private long[] packedStates = new long[4];

    // Current packed vertex color.
    long defaultState = 281474976710655L;
    /**
     * Polygon handed to the clippers; drawVertices refills its first count entries on every call,
     * so it never carries data from one polygon to the next.
     */
    private VertexList vertexList = new VertexList();

    // Current normal.
    float[] defaultNormal = new float[] { 0, 0, 1 };

    // Per-slot positions of the collected vertices.
    private float[][] vertexPositions = new float[4][4];

    /**
     * Only values FFP_POINTS to FFP_QUAD_STRIP draw anything. Other values are ignored.
     */
    int primitiveMode;

    // Number of vertices collected so far for the current primitive.
    int stripState;

    /**
     * First-unit texture coordinates per slot, as left by captureVertex after sphere mapping and
     * the texture matrix.
     */
    private float[][] texCoords0 = new float[4][2];

    int pendingCount;

    // Number of polygons that reached the end of drawVertices.
    int triangleCount;

    /**
     * Second-unit texture coordinates per slot, filled the same way from zeroTexCoord or sphere
     * mapping.
     */
    private float[][] texCoords1 = new float[4][2];

    PrimitiveRenderer(RenderContext ctx) {
        super(ctx);
    }

    // Draw a line segment between two collected vertices.
    final void drawPair(int first, int second) {
        // Both ends are copied from their slots into pairVertices so clipping can overwrite them
        // without touching the slots; tmpColor carries the position through every later stage.
        for (int k = 0; k < 2; k++) {
            int index = k == 0 ? first : second;
            StateBuffer vertex = this.pairVertices[k];
            RenderContext.copyVec4(vertex.tmpColor, this.vertexPositions[index]);
            // Under smooth shading each end is lit on its own here; flat shading lights once after
            // clipping.
            if (this.context.state.shadeSmooth) {
                this.loadVertexState(index, false);
                long packedWord0 = this.context.lighting.resultDiffuse;
                long packedWord1 = this.context.lighting.resultSpecular;
                // Each packed word holds three 16-bit channels at bits 32, 16 and 0; for example
                // 0x000100020003 unpacks to 1, 2 and 3. Diffuse goes to tmpTarget and specular to
                // tmpIndex.
                vertex.tmpTarget[0] = (int) ((packedWord0 >> 32) & 0xFFFFL);
                vertex.tmpTarget[1] = (int) ((packedWord0 >> 16) & 0xFFFFL);
                vertex.tmpTarget[2] = (int) (packedWord0 & 0xFFFFL);
                vertex.tmpIndex[0] = (int) ((packedWord1 >> 32) & 0xFFFFL);
                vertex.tmpIndex[1] = (int) ((packedWord1 >> 16) & 0xFFFFL);
                vertex.tmpIndex[2] = (int) (packedWord1 & 0xFFFFL);
            }
            if (this.context.state.textureHeadEnabled) {
                Texture texture = this.context.head.texture;
                // The coordinate becomes 16.16 fixed point scaled by widthMask: u = 0.5 with
                // widthMask 255 gives 0.5 * 65536 * 255 = 8355840, which is 127.5 in 16.16.
                vertex.tmpLongA[0] = (long) (this.texCoords0[index][0] * 65536.0f * texture.widthMask);
                vertex.tmpLongA[1] = (long) (this.texCoords0[index][1] * 65536.0f * texture.heightMask);
            }
            if (this.context.state.textureTailEnabled) {
                Texture texture = this.context.tail.texture;
                vertex.tmpLongB[0] = (long) (this.texCoords1[index][0] * 65536.0f * texture.widthMask);
                vertex.tmpLongB[1] = (long) (this.texCoords1[index][1] * 65536.0f * texture.heightMask);
            }
        }

        StateBuffer[] pair = this.pairVertices;

        // User clip planes, in eye space as for polygons and points: cut the segment at each
        // enabled plane.
        if (this.context.planeClipper.enabled) {
            PlaneClipper planeClipper = this.context.planeClipper;
            // Only indices 0 to 5 are tested, and a plane whose planeValid entry is false is
            // skipped. clipSegment always receives the outside end first, and its result
            // overwrites that end, so after each plane both ends lie on its inside.
            for (int p = 0; p < 6; p++) {
                if (!planeClipper.planeValid[p]) continue;
                if (planeClipper.isInsidePlane(pair[0].tmpColor, p)) {
                    if (!planeClipper.isInsidePlane(pair[1].tmpColor, p)) {
                        pair[1].copyFrom(planeClipper.clipSegment(pair[1], pair[0], p));
                    }
                } else if (!planeClipper.isInsidePlane(pair[1].tmpColor, p)) {
                    return;  // both ends outside
                } else {
                    pair[0].copyFrom(planeClipper.clipSegment(pair[0], pair[1], p));
                }
            }
        }

        for (int k = 0; k < pair.length; k++) {
            // The ends were clipped in eye space, so only now does transformPosition move them on,
            // writing back into tmpColor.
            this.context.stacks.transformPosition(pair[k].tmpColor, pair[k].tmpColor);
        }

        // clipLine returns null when nothing of the segment lies in the view volume; otherwise its
        // first two entries are the visible ends.
        StateBuffer[] clipped = this.context.clipper.clipLine(pair);
        if (clipped == null) return;

        for (int k = 0; k < clipped.length; k++) {
            // The perspective divide and viewport mapping happen in place, after clipping, so w is
            // never zero for a vertex clipLine kept unless the clipper allows it.
            this.projectToScreen(clipped[k].tmpColor);
        }

        // Smooth lines pass each end's own unpacked colors, so drawLine can interpolate between
        // them.
        if (this.context.state.shadeSmooth) {
            this.context.state.drawLine(clipped[0].tmpColor[0], clipped[0].tmpColor[1],
                clipped[1].tmpColor[0], clipped[1].tmpColor[1],
                clipped[0].tmpColor[2], clipped[1].tmpColor[2],
                clipped[0].tmpColor[3], clipped[1].tmpColor[3],
                clipped[0].tmpTarget, clipped[1].tmpTarget,
                clipped[0].tmpIndex, clipped[1].tmpIndex,
                clipped[0].tmpLongA, clipped[1].tmpLongA,
                clipped[0].tmpLongB, clipped[1].tmpLongB);
            return;
        }

        // Flat shading: both ends use the color of slot 1.
        this.loadVertexState(1, false);
        long packedWord0 = this.context.lighting.resultDiffuse;
        long packedWord1 = this.context.lighting.resultSpecular;
        this.flatColor[0] = (int) ((packedWord0 >> 32) & 0xFFFFL);
        this.flatColor[1] = (int) ((packedWord0 >> 16) & 0xFFFFL);
        this.flatColor[2] = (int) (packedWord0 & 0xFFFFL);
        this.flatSpecular[0] = (int) ((packedWord1 >> 32) & 0xFFFFL);
        this.flatSpecular[1] = (int) ((packedWord1 >> 16) & 0xFFFFL);
        this.flatSpecular[2] = (int) (packedWord1 & 0xFFFFL);
        // flatColor and flatSpecular are passed for both ends, so drawLine sees one constant color
        // along the segment.
        this.context.state.drawLine(clipped[0].tmpColor[0], clipped[0].tmpColor[1],
            clipped[1].tmpColor[0], clipped[1].tmpColor[1],
            clipped[0].tmpColor[2], clipped[1].tmpColor[2],
            clipped[0].tmpColor[3], clipped[1].tmpColor[3],
            this.flatColor, this.flatColor,
            this.flatSpecular, this.flatSpecular,
            clipped[0].tmpLongA, clipped[1].tmpLongA,
            clipped[0].tmpLongB, clipped[1].tmpLongB);
    }

    // Clip, project and rasterize a polygon made of the first count slots,
    // split into a triangle fan.
    private void drawVertices(int count) {
        // this.count keeps the collected vertex count after clipping changes current.count;
        // rasterizePoints, drawLineStrip and the flat-color lookup use it to index the slots.
        this.count = count;
        VertexList vl = this.vertexList;
        // Positions are copied into vl so that clipping works on copies; the slots stay intact for
        // the point and line polygon modes, which reread them.
        vl.count = count;
        for (int i = 0; i < count; i++) {
            RenderContext.copyVec4(vl.vertices[i].tmpColor, this.vertexPositions[i]);
        }

        // Colors are computed per vertex before clipping, so vertices that clipping creates get
        // whatever clipSegment and clipPolygon derive from these.
        if (this.context.state.shadeSmooth) {
            for (int i = 0; i < count; i++) {
                // The stored packed color is unpacked into both tmpTarget and tmpMode without
                // lighting. normal receives the slot's normal and eyePosition its position.
                if (this.context.state.smoothHint) {
                    // Keep position and normal for later color evaluation.
                    RenderContext.copyVec3(vl.vertices[i].normal, this.normals[i]);
                    RenderContext.copyVec3(vl.vertices[i].eyePosition, this.vertexPositions[i]);

                    long packedWord0 = this.packedStates[i];
                    vl.vertices[i].tmpTarget[0] = (int) ((packedWord0 >> 32) & 0xFFFFL);
                    vl.vertices[i].tmpTarget[1] = (int) ((packedWord0 >> 16) & 0xFFFFL);
                    vl.vertices[i].tmpTarget[2] = (int) (packedWord0 & 0xFFFFL);
                    vl.vertices[i].tmpMode[0] = (int) ((packedWord0 >> 32) & 0xFFFFL);
                    vl.vertices[i].tmpMode[1] = (int) ((packedWord0 >> 16) & 0xFFFFL);
                    vl.vertices[i].tmpMode[2] = (int) (packedWord0 & 0xFFFFL);
                } else {
                    // Light the vertex and unpack the resulting colors.
                    this.loadVertexState(i, false);
                    long packedWord0 = this.context.lighting.resultDiffuse;
                    long packedWord1 = this.context.lighting.resultSpecular;
                    vl.vertices[i].tmpTarget[0] = (int) ((packedWord0 >> 32) & 0xFFFFL);
                    vl.vertices[i].tmpTarget[1] = (int) ((packedWord0 >> 16) & 0xFFFFL);
                    vl.vertices[i].tmpTarget[2] = (int) (packedWord0 & 0xFFFFL);
                    vl.vertices[i].tmpIndex[0] = (int) ((packedWord1 >> 32) & 0xFFFFL);
                    vl.vertices[i].tmpIndex[1] = (int) ((packedWord1 >> 16) & 0xFFFFL);
                    vl.vertices[i].tmpIndex[2] = (int) (packedWord1 & 0xFFFFL);

                    // The back-face pass runs only under two-sided lighting, so tmpMode and
                    // tmpCount keep older values otherwise.
                    if (this.context.lighting.twoSided) {
                        // Passing true lights the back side; its colors go to tmpMode and
                        // tmpCount, and the coverage branch below reads tmpMode for back-facing
                        // triangles.
                        this.loadVertexState(i, true);
                        long emissionWord0 = this.context.lighting.resultDiffuse;
                        long emissionWord1 = this.context.lighting.resultSpecular;
                        vl.vertices[i].tmpMode[0] = (int) ((emissionWord0 >> 32) & 0xFFFFL);
                        vl.vertices[i].tmpMode[1] = (int) ((emissionWord0 >> 16) & 0xFFFFL);
                        vl.vertices[i].tmpMode[2] = (int) (emissionWord0 & 0xFFFFL);
                        vl.vertices[i].tmpCount[0] = (int) ((emissionWord1 >> 32) & 0xFFFFL);
                        vl.vertices[i].tmpCount[1] = (int) ((emissionWord1 >> 16) & 0xFFFFL);
                        vl.vertices[i].tmpCount[2] = (int) (emissionWord1 & 0xFFFFL);
                    }
                }
            }
        }

        // Texture coordinates as 16.16 fixed point scaled by the texture size.
        if (this.context.state.textureHeadEnabled) {
            Texture texture = this.context.head.texture;
            for (int i = 0; i < count; i++) {
                vl.vertices[i].tmpLongA[0] = (long) (this.texCoords0[i][0] * 65536.0f * texture.widthMask);
                vl.vertices[i].tmpLongA[1] = (long) (this.texCoords0[i][1] * 65536.0f * texture.heightMask);
            }
        }
        if (this.context.state.textureTailEnabled) {
            Texture texture = this.context.tail.texture;
            for (int i = 0; i < count; i++) {
                vl.vertices[i].tmpLongB[0] = (long) (this.texCoords1[i][0] * 65536.0f * texture.widthMask);
                vl.vertices[i].tmpLongB[1] = (long) (this.texCoords1[i][1] * 65536.0f * texture.heightMask);
            }
        }

        // User clip planes, one Sutherland-Hodgman pass per enabled plane.
        VertexList current = vl;
        // Each enabled plane writes into its own clipStates list, and that list becomes the next
        // plane's input, so vl itself is only read.
        if (this.context.planeClipper.enabled) {
            PlaneClipper planeClipper = this.context.planeClipper;
            for (int p = 0; p < 6; p++) {
                if (!planeClipper.planeValid[p]) continue;
                // Once a plane removes every vertex, the later planes are skipped.
                if (current.count == 0) break;
                VertexList output = planeClipper.clipStates[p];
                output.count = 0;
                // previous starts at the last vertex, so the closing edge from the last vertex
                // back to vertex 0 is tested first.
                int previous = current.count - 1;
                for (int k = 0; k < current.count; k++) {
                    // Inside to inside keeps the vertex; outside to inside adds the crossing point
                    // and then the vertex; inside to outside adds only the crossing point; outside
                    // to outside adds nothing. A triangle with one corner outside thus becomes two
                    // kept corners plus two crossing points, a quad.
                    if (planeClipper.isInsidePlane(current.vertices[k].tmpColor, p)) {
                        if (planeClipper.isInsidePlane(current.vertices[previous].tmpColor, p)) {
                            output.vertices[output.count++].copyFrom(current.vertices[k]);
                        } else {
                            output.vertices[output.count++].copyFrom(
                                planeClipper.clipSegment(current.vertices[previous], current.vertices[k], p));
                            output.vertices[output.count++].copyFrom(current.vertices[k]);
                        }
                    } else if (planeClipper.isInsidePlane(current.vertices[previous].tmpColor, p)) {
                        output.vertices[output.count++].copyFrom(
                            planeClipper.clipSegment(current.vertices[k], current.vertices[previous], p));
                    }
                    previous = k;
                }
                current = output;
            }
        }

        // A polygon wholly outside the user planes draws nothing and does not raise triangleCount.
        if (current.count == 0) return;

        // Transform and clip against the view volume.
        for (int i = 0; i < current.count; i++) {
            this.context.stacks.transformPosition(current.vertices[i].tmpColor, current.vertices[i].tmpColor);
        }
        // The result replaces current; a count of 0 means no part of the polygon lies in the view
        // volume.
        current = this.context.clipper.clipPolygon(current);
        if (current.count == 0) return;

        // Project to window space.
        for (int i = 0; i < current.count; i++) {
            this.projectToScreen(current.vertices[i].tmpColor);
        }

        // Flat shading: the last vertex gives the color of the whole polygon.
        if (!this.context.state.shadeSmooth) {
            // Flat color comes from the last collected slot, not from the last clipped vertex. The
            // second load lights the back face for the secondary words.
            this.loadVertexState(this.count - 1, false);
            // These words go into the shared state before any triangle is drawn, so every triangle
            // of the fan sees the same flat colors, and the coverage branch below reads them.
            this.context.state.primaryColorWord0 = this.context.lighting.resultDiffuse;
            this.context.state.primaryColorWord1 = this.context.lighting.resultSpecular;
            this.loadVertexState(this.count - 1, true);
            this.context.state.secondaryColorWord0 = this.context.lighting.resultDiffuse;
            this.context.state.secondaryColorWord1 = this.context.lighting.resultSpecular;
        }

        // Fan triangulation.
        for (int i = 2; i < current.count; i++) {
            StateBuffer v0 = current.vertices[0];
            StateBuffer v1 = current.vertices[i - 1];
            StateBuffer v2 = current.vertices[i];

            StateBuffer p0 = v0;
            StateBuffer p1 = v1;
            StateBuffer p2 = v2;
            // Screen x and y of the three corners go into shared scratch arrays of the state,
            // which the sort below indexes.
            float[] rasterX = this.context.state.scratchX;
            float[] rasterY = this.context.state.scratchY;
            rasterX[0] = p0.tmpColor[0];
            rasterX[1] = p1.tmpColor[0];
            rasterX[2] = p2.tmpColor[0];
            rasterY[0] = p0.tmpColor[1];
            rasterY[1] = p1.tmpColor[1];
            rasterY[2] = p2.tmpColor[1];
            // Sort the corners by y; sorted tells whether the order was flipped.
            int lowIdx, midIdx, highIdx; boolean sorted;
            // The six branches cover every order of the three y values, with ties falling to the
            // later branches. sorted is true exactly when low, mid, high is an odd permutation of
            // 0, 1, 2. Example: y = (0, 0, 1) takes the outer else with y0 < y2 and gives low 1,
            // mid 0, high 2, sorted true.
            if (rasterY[0] < rasterY[1]) {
                if (rasterY[1] < rasterY[2]) {
                    lowIdx = 0;
                    midIdx = 1;
                    highIdx = 2;
                    sorted = false;
                } else {
                    int tmpIdx = 1;
                    highIdx = tmpIdx;
                    tmpIdx = 2;
                    if (rasterY[0] < rasterY[2]) {
                        lowIdx = 0;
                        midIdx = tmpIdx;
                        sorted = true;
                    } else {
                        lowIdx = tmpIdx;
                        tmpIdx = 0;
                        midIdx = tmpIdx;
                        sorted = false;
                    }
                }
            } else {
                if (rasterY[0] < rasterY[2]) {
                    lowIdx = 1;
                    midIdx = 0;
                    highIdx = 2;
                    sorted = true;
                } else {
                    int tmpIdx = 0;
                    highIdx = tmpIdx;
                    if (rasterY[1] < rasterY[2]) {
                        lowIdx = 1;
                        midIdx = 2;
                        sorted = false;
                    } else {
                        lowIdx = 2;
                        midIdx = 1;
                        sorted = true;
                    }
                }
            }
            // area is the cross product of (high - low) and (mid - low) in window coordinates. Its
            // sign flips when sorting applied an odd permutation, which is why sorted is XORed in
            // below.
            float area = (rasterX[highIdx] - rasterX[lowIdx]) *
                (rasterY[midIdx] - rasterY[lowIdx]) -
                (rasterX[midIdx] - rasterX[lowIdx]) *
                (rasterY[highIdx] - rasterY[lowIdx]);
            this.signedArea[0] = area;
            // Zero area skips only this triangle; the fan continues with the next one.
            if (area == 0) continue;  // degenerate

            // Worked case: corners (0,0), (1,0), (0,1) give low 1, mid 0, high 2 and area
            // (0-1)*(0-0) - (0-1)*(1-0) = 1, with sorted true, so frontFacing is false. In general
            // frontFacing is true when (p1 - p0) x (p2 - p0) of the corners, in the order given,
            // is negative in window coordinates.
            boolean frontFacing = sorted ^ (area > 0);
            this.frontFacing[0] = frontFacing;

            // A culled polygon is skipped as a whole.
            if (this.context.state.cullEnabled) {
                // The facing of the first non-degenerate triangle decides the whole polygon. break
                // ends the fan, so the remaining triangles are not drawn. cullFace FFP_FRONT drops
                // front-facing polygons and FFP_BACK drops back-facing ones.
                if (frontFacing & (this.context.state.cullFace == FFP_FRONT)) {
                    break;
                }
                if ((frontFacing == false) &
                    (this.context.state.cullFace == FFP_BACK)) {
                    break;
                }
            }

            // Point and line polygon modes draw the whole polygon at once.
            boolean handled = false;
            // The mode is chosen by this triangle's facing. rasterizePoints and drawLineStrip work
            // from the collected slots, not the clipped list, so they redo clipping and projection
            // on their own.
            if (frontFacing) {
                switch (this.context.state.frontPolygonMode) {
                case FFP_POINT:
                    this.rasterizePoints();
                    handled = true;
                    break;
                case FFP_LINE:
                    this.drawLineStrip();
                    handled = true;
                    break;
                }
            } else {
                switch (this.context.state.backPolygonMode) {
                case FFP_POINT:
                    this.rasterizePoints();
                    handled = true;
                    break;
                case FFP_LINE:
                    this.drawLineStrip();
                    handled = true;
                    break;
                }
            }
            // Stopping the fan here keeps the points or outline from being drawn once per fan
            // triangle.
            if (handled) break;

            // Render mode FFP_RENDER_MODE_NORMAL goes to the state rasterizer. Coverage mode goes to
            // the triangle rasterizer.
            if (this.context.state.renderMode == FFP_RENDER_MODE_NORMAL) {
                // The three clipped vertices go to the state with their facing; the flat colors
                // set above are already in the shared state.
                this.context.state.drawTriangle(
                    current.vertices[0], current.vertices[i - 1], current.vertices[i], frontFacing);
            } else {
                // A coverage-mode triangle takes one colour: the flat one, or its first corner's.
                boolean back = !frontFacing && this.context.lighting.twoSided;
                // Back colors are used only when the triangle faces away and two-sided lighting is
                // on; otherwise v0's front colors are used.
                int[] corner = back ? v0.tmpMode : v0.tmpTarget;
                // Flat shading takes the whole packed primary or secondary word; smooth shading
                // repacks the three unpacked channels of corner 0 with FastMath.pack16.
                this.context.state.baseColor = !this.context.state.shadeSmooth
                    ? (back ? this.context.state.secondaryColorWord0 : this.context.state.primaryColorWord0)
                    : FastMath.pack16(corner[0], corner[1], corner[2]);
                this.context.rasterizer.rasterize(current.vertices[0], current.vertices[i - 1], current.vertices[i], frontFacing);
            }
        }
        // Reached by every polygon that survives clipping, including ones the fan loop culled,
        // skipped as degenerate or drew as points or lines.
        this.triangleCount++;
    }

    // Draw the collected vertices as single pixels.
    private void rasterizePoints() {
        // Slot 0's colors serve every point when shading is flat; under smooth shading each point
        // loads its own colors below.
        this.loadVertexState(0, false);
        long packedWord0 = this.context.lighting.resultDiffuse;
        long packedWord1 = this.context.lighting.resultSpecular;

        // A disabled unit keeps its coordinates at 0.
        int fixedU0 = 0, fixedV0 = 0;
        int fixedU1 = 0, fixedV1 = 0;

        for (int i = 0; i < this.count; i++) {
            // workVertex is reused, so each point starts again from its slot's eye-space position.
            RenderContext.copyVec4(this.workVertex.tmpColor, this.vertexPositions[i]);

            // User clip planes.
            if (this.context.planeClipper.enabled) {
                PlaneClipper planeClipper = this.context.planeClipper;
                int planeIdx;
                // planeIdx reaches 6 only when no valid plane rejects the point; a break leaves it
                // lower.
                for (planeIdx = 0; planeIdx < 6; planeIdx++) {
                    if (!planeClipper.planeValid[planeIdx]) continue;
                    if (!planeClipper.isInsidePlane(this.workVertex.tmpColor, planeIdx)) break;
                }
                // A rejected point is skipped on its own.
                if (planeIdx != 6) continue;  // clipped out
            }

            this.context.stacks.transformPosition(this.workVertex.tmpColor, this.workVertex.tmpColor);

            float[] position = this.workVertex.tmpColor;
            // A point is kept only when all six Clipper.isInside tests pass; unlike lines and
            // polygons it is never cut, only kept or dropped.
            if (!(Clipper.isInside(position, 0, 0) && Clipper.isInside(position, 1, 0)
                    && Clipper.isInside(position, 2, 0) && Clipper.isInside(position, 0, 1)
                    && Clipper.isInside(position, 1, 1) && Clipper.isInside(position, 2, 1))) {
                continue;
            }

            this.projectToScreen(this.workVertex.tmpColor);

            // Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 3.6
            // becomes 4. The cast truncates toward zero, so any value above -1.5, such as -0.6,
            // also lands on 0.
            int screenX = (int) (this.workVertex.tmpColor[0] + 0.5f);
            int screenY = (int) (this.workVertex.tmpColor[1] + 0.5f);
            // Off-viewport points end the loop.
            if (screenX < 0 || screenX >= this.context.viewport.width) return;
            if (screenY < 0 || screenY >= this.context.viewport.height) return;

            if (this.context.state.shadeSmooth) {
                this.loadVertexState(i, false);

                packedWord0 = this.context.lighting.resultDiffuse;
                packedWord1 = this.context.lighting.resultSpecular;
            }

            if (this.context.state.textureHeadEnabled) {
                Texture texture = this.context.head.texture;
                // Same 16.16 scaling as for lines and polygons, but cast to int here.
                fixedU0 = (int) (this.texCoords0[i][0] * 65536.0f * texture.widthMask);
                fixedV0 = (int) (this.texCoords0[i][1] * 65536.0f * texture.heightMask);
            }
            if (this.context.state.textureTailEnabled) {
                Texture texture = this.context.tail.texture;
                fixedU1 = (int) (this.texCoords1[i][0] * 65536.0f * texture.widthMask);
                fixedV1 = (int) (this.texCoords1[i][1] * 65536.0f * texture.heightMask);
            }

            // Depth and w come from the projected workVertex, and the colors are either slot 0's
            // or this point's own.
            this.context.state.drawPoint(screenX, screenY, this.workVertex.tmpColor[2],
                this.workVertex.tmpColor[3], packedWord0, packedWord1,
                fixedU0, fixedV0, fixedU1, fixedV1);
        }
    }

    // Put the lit color of a collected vertex into the lighting engine's
    // packed words.
    private void loadVertexState(int index, boolean loadEmission) {
        // When lighting.dirty is false, the slot's packed color passes straight through with a
        // zero specular word. Otherwise the ambient is set from the slot color and a shading pass
        // runs on the slot's eye-space position and normal. Callers read resultDiffuse and
        // resultSpecular right after the call, before the next call overwrites them.
        if (this.context.lighting.dirty) {
            this.context.lighting.setAmbient(
                (int) ((this.packedStates[index] >> 40) & 0xFF),
                (int) ((this.packedStates[index] >> 24) & 0xFF),
                (int) ((this.packedStates[index] >> 8) & 0xFF));

            // lighting.enabled picks shadeColor over shadeMono; both get the same position, normal
            // and back-face flag.
            if (this.context.lighting.enabled) {
                this.context.lighting.shadeColor(
                    this.vertexPositions[index], this.normals[index],
                    loadEmission);
            } else {
                this.context.lighting.shadeMono(
                    this.vertexPositions[index], this.normals[index],
                    loadEmission);
            }
        } else {
            this.context.lighting.resultDiffuse = this.packedStates[index];
            this.context.lighting.resultSpecular = 0;
        }
    }

    /**
     * Single-element holder that each fan triangle overwrites with its area before the degenerate
     * test.
     */
    private float[] signedArea = new float[1];

    // The two ends of the line being drawn.
    private StateBuffer[] pairVertices = new StateBuffer[] { new StateBuffer(), new StateBuffer() };

    // Scratch vertex for point drawing.
    private StateBuffer workVertex = new StateBuffer();

    // Unpacked flat-shading colors for lines.
    private int[] flatColor = new int[3];
    private int[] flatSpecular = new int[3];

    // Number of vertices of the polygon being drawn.
    private int count;

    /**
     * Single-element holder that each non-degenerate fan triangle overwrites with its facing.
     */
    private boolean[] frontFacing = new boolean[1];

    /**
     * Scratch unit vector for sphereTexCoord.
     */
    private float[] normalizedDirection = new float[3];

    // Handle one submitted vertex according to the current primitive mode.
    final void processPrimitive() {
        // Called once per submitted vertex after the current attributes are set. stripState says
        // how many slots are filled and which slot the vertex goes to. Four slots are the only
        // storage, enough for the largest primitive, a quad.
        switch (this.primitiveMode) {
        case FFP_POINTS:
            // Single points, drawn right away.
            this.captureVertex(0);
            // count = 1 limits rasterizePoints to slot 0, the vertex just captured.
            this.count = 1;
            this.rasterizePoints();
            break;

        case FFP_LINES:
            // Separate lines: every second vertex completes a segment.
            if (this.stripState == 1) {
                this.captureVertex(1);
                this.drawPair(0, 1);
                this.stripState = 0;
            } else {
                this.captureVertex(0);
                this.stripState = 1;
            }
            break;

        case FFP_LINE_STRIP:
            // Connected lines: each end point starts the next segment.
            if (this.stripState == 1) {
                this.captureVertex(1);
                this.drawPair(0, 1);
                // Slot 1 is copied down to slot 0 and stripState stays 1, so the next vertex forms
                // a segment with this one.
                this.copyVertex(1, 0);
            } else {
                this.captureVertex(0);
                this.stripState = 1;
            }
            break;

        case FFP_LINE_LOOP:
            // Connected lines that keep the first vertex in slot 0.
            if (this.stripState == 2) {
                // Slot 0 is written only by the first vertex, and segments use slots 1 and 2, so
                // slot 0 keeps the first vertex for the whole loop.
                this.captureVertex(2);
                this.drawPair(1, 2);
                this.copyVertex(2, 1);
            } else {
                this.captureVertex(0);
                this.copyVertex(0, 1);
                this.stripState = 2;
            }
            break;

        case FFP_TRIANGLES:
            // Separate triangles.
            if (this.stripState == 2) {
                this.captureVertex(2);
                this.drawVertices(3);
                this.stripState = 0;
            } else {
                // stripState++ puts the first two vertices in slots 0 and 1 and leaves stripState
                // at 2.
                this.captureVertex(this.stripState++);
            }
            break;

        case FFP_TRIANGLE_STRIP:
            // Triangle strip: the new vertex replaces slot 0 and slot 1 in turn.
            if (this.stripState != 0 && this.stripState != 1) {
                this.captureVertex(2);
                this.drawVertices(3);
                if (this.stripState == 2) {
                    this.copyVertex(2, 0);
                    this.stripState = 3;
                } else {
                    this.copyVertex(2, 1);
                    this.stripState = 2;
                }
            } else {
                this.captureVertex(this.stripState++);
            }
            break;

        case FFP_TRIANGLE_FAN:
            // Triangle fan around slot 0.
            if (this.stripState == 2) {
                this.captureVertex(2);
                this.drawVertices(3);
                this.copyVertex(2, 1);
            } else {
                this.captureVertex(this.stripState++);
            }
            break;

        case FFP_QUADS:
            // Separate quads.
            if (this.stripState == 3) {
                // The fourth vertex completes the quad and stripState returns to 0, so the next
                // vertex starts a new quad in slot 0.
                this.captureVertex(3);
                this.drawVertices(4);
                this.stripState = 0;
            } else {
                this.captureVertex(this.stripState++);
            }
            break;

        case FFP_QUAD_STRIP:
            // Quad strip: vertices arrive in pairs, the last pair is kept.
            if (this.stripState == 3) {
                this.captureVertex(2);
                this.drawVertices(4);
                this.copyVertex(3, 0);
                this.copyVertex(2, 1);
                this.stripState = 2;
            } else if (this.stripState == 2) {
                this.captureVertex(3);
                this.stripState = 3;
            } else {
                this.captureVertex(this.stripState++);
            }
            break;

        // Any other mode captures nothing and leaves stripState as it was.
        default:
            break;
        }
    }

    /**
     * copyVec calls take the destination first, as everywhere in this class; all five per-slot
     * attributes move together so the slot stays consistent.
     */
    private void copyVertex(int src, int dst) {
        RenderContext.copyVec4(this.vertexPositions[dst], this.vertexPositions[src]);
        this.packedStates[dst] = this.packedStates[src];
        RenderContext.copyVec3(this.normals[dst], this.normals[src]);
        RenderContext.copyVec2(this.texCoords0[dst], this.texCoords0[src]);
        RenderContext.copyVec2(this.texCoords1[dst], this.texCoords1[src]);
    }

    // Compute lit colors for an arbitrary position and normal.
    final void loadState(float[] position, float[] normal, boolean useEmission) {
        // Unlike loadVertexState, no ambient is set first, and the fallback is defaultState, the
        // current color, rather than a slot's color.
        if (this.context.lighting.dirty) {
            if (this.context.lighting.enabled) {
                this.context.lighting.shadeColor(
                    position, normal, useEmission);
            } else {
                this.context.lighting.shadeMono(
                    position, normal, useEmission);
            }
        } else {
            this.context.lighting.resultDiffuse = this.defaultState;
            this.context.lighting.resultSpecular = 0;
        }
    }

    // Perspective divide followed by the viewport transform.
    private void projectToScreen(float[] v) {

        // w = 0 collapses the vertex to the origin before the viewport mapping, instead of
        // dividing by zero.
        if (v[3] != 0) {
            float invW = 1.0f / v[3];
            v[0] *= invW;
            v[1] *= invW;
            v[2] *= invW;
        } else {
            v[0] = 0;
            v[1] = 0;
            v[2] = 0;
        }
        VertexState vertex = this.context.vertex;
        // The negated factor on y makes window y grow as normalized y falls.
        v[0] = vertex.fx * v[0] + vertex.fz;
        v[1] = -vertex.fy * v[1] + vertex.fw;
        // z in -1..1 maps to 0..1: -1 gives 0, 0 gives 0.5 and 1 gives 1.
        v[2] = 0.5f * v[2] + 0.5f;
    }

    // Draw the polygon outline as line segments.
    private void drawLineStrip() {
        // previous starts at the last slot, so the closing edge is drawn first; for count 3 the
        // calls are (2,0), (0,1) and (1,2). Each drawPair call redoes lighting, clipping and
        // projection from the slots.
        int previous = this.count - 1;
        for (int i = 0; i < this.count; i++) {
            this.drawPair(previous, i);
            previous = i;
        }
    }

    /**
     * Scratch output for the texture-matrix transforms in captureVertex.
     */
    private float[] tmpTexCoord = new float[2];

    // Store the current vertex in the given slot: eye-space position,
    // normal, color and texture coordinates.
    private void captureVertex(int index) {
        // With a non-identity modelview, the position goes through MatrixUtil.transformVector into
        // stacks.tempMatrix and is copied out, and the normal goes through transformNormal. Either
        // way tempVector ends up holding the eye-space position, which is stored and also feeds
        // sphere mapping.
        if (!this.context.stacks.modelviewIdentity) {
            float[] transformed = this.tempVector;
            TransformState stacks = this.context.stacks;
            MatrixUtil.transformVector(
                stacks.modelview,
                this.position, stacks.tempMatrix);
            RenderContext.copyVec4(transformed, stacks.tempMatrix);
            RenderContext.copyVec3(this.normals[index],
                stacks.transformNormal(this.defaultNormal));
        } else {
            RenderContext.copyVec4(this.tempVector, this.position);
            RenderContext.copyVec3(this.normals[index], this.defaultNormal);
        }
        RenderContext.copyVec4(this.vertexPositions[index], this.tempVector);
        // Every captured slot takes the current color, so changing the color later does not alter
        // slots already filled.
        this.packedStates[index] = this.defaultState;

        // Texture coordinates for both units.
        if (this.context.state.textureHeadEnabled) {
            // Sphere mapping replaces the submitted coordinate, and the texture matrix is then
            // applied to the generated one when it is not identity.
            if (this.context.head.sphereMap) {
                this.sphereTexCoord(
                    this.tempVector,
                    this.normals[index],
                    this.texCoords0[index]);
                if (!this.context.stacks.textureIdentity) {
                    RenderContext.copyVec2(this.texCoords0[index],
                        this.context.stacks.transformTexCoord0(
                            this.texCoords0[index], this.tmpTexCoord));
                }
            } else if (!this.context.stacks.textureIdentity) {
                RenderContext.copyVec2(this.texCoords0[index],
                    this.context.stacks.transformTexCoord0(
                        this.defaultTexCoord, this.tmpTexCoord));
            } else {
                RenderContext.copyVec2(this.texCoords0[index], this.defaultTexCoord);
            }
        }
        if (this.context.state.textureTailEnabled) {
            // The second unit mirrors the first but checks dmTextureIdentity, uses
            // transformTexCoord1 and starts from zeroTexCoord.
            if (this.context.tail.sphereMap) {
                this.sphereTexCoord(
                    this.tempVector,
                    this.normals[index],
                    this.texCoords1[index]);
                if (!this.context.stacks.dmTextureIdentity) {
                    RenderContext.copyVec2(this.texCoords1[index],
                        this.context.stacks.transformTexCoord1(
                            this.texCoords1[index], this.tmpTexCoord));
                }
            } else if (!this.context.stacks.dmTextureIdentity) {
                RenderContext.copyVec2(this.texCoords1[index],
                    this.context.stacks.transformTexCoord1(
                        this.zeroTexCoord, this.tmpTexCoord));
            } else {
                RenderContext.copyVec2(this.texCoords1[index], this.zeroTexCoord);
            }
        }
    }

    // Sphere-map texture coordinates from the reflection of the view
    // direction about the normal.
    private void sphereTexCoord(float[] position, float[] normal, float[] out) {
        float[] unit = this.normalizedDirection;
        // The eye-space position is normalized to a view direction; the eye sits at the origin in
        // eye space.
        float length = (float) Math.sqrt(position[0] * position[0] + position[1] * position[1]
            + position[2] * position[2]);
        float[] direction;
        if (length > 0.0f) {
            float invLength = 1.0f / length;
            unit[0] = position[0] * invLength;
            unit[1] = position[1] * invLength;
            unit[2] = position[2] * invLength;
            direction = unit;
        } else {
            // A zero-length position is used as is, so direction is zero and the reflection
            // becomes (0, 0, 1) after the +1, giving m = 2 and out = (0.5, 0.5).
            direction = position;
        }
        // r = d - 2(n·d)n reflects the direction about the normal, which assumes the normal has
        // unit length.
        float twoDot = 2.0f * RenderContext.dot(normal, direction);
        float rx = direction[0] - normal[0] * twoDot;
        float ry = direction[1] - normal[1] * twoDot;
        float rz = direction[2] - normal[2] * twoDot + 1.0f;
        // Example: direction (0,0,-1) with normal (0,0,1) gives twoDot -2, r = (0, 0, 1) plus 1 on
        // z = (0,0,2), m = 4 and out = (0.5, 0.5).
        float m = 2.0f * (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // m is zero only when the reflection is exactly (0, 0, -1); the centre of the map is used
        // then, which avoids dividing by zero.
        if (m == 0.0f) {
            out[0] = 0.5f;
            out[1] = 0.5f;
            return;
        }
        out[0] = rx / m + 0.5f;
        out[1] = ry / m + 0.5f;
    }

}
