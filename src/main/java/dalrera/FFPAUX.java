/*
 * Draws polyhedra, quadric surfaces (cylinder, cone, sphere, disk and partial disk) and a torus as
 * begin/vertex/end sequences on the FFP context passed to the constructor. It also builds
 * orthographic, perspective, pick and look-at matrices and does project/unproject math on top of
 * the same context. Public wrappers choose a primitive and shading, then forward to private
 * drawers. Those drawers share per-instance scratch arrays for normals, quad corners and matrices,
 * so each call overwrites what the previous call left there. The shape drawers read the context's
 * shade model and send either per-vertex or per-face normals. When a size is invalid or an array
 * is null, the method reports it through FFP.throwError and returns without drawing.
 */
package dalrera;

/**
 * Auxiliary shape, projection and view helpers drawn through an FFP context.
 */
public final class FFPAUX implements FFPC
{
	/**
	 * Unit face normals indexed as +X, +Y, -X, -Y, +Z, -Z. drawCubeFaces picks them by index, so
	 * reordering these rows would change which face gets which normal.
	 */
	private static final float[][] cubeNormals = 
	{
		{ 1.0f, 0.0f, 0.0f },
		{ 0.0f, 1.0f, 0.0f },
		{ -1.0f, 0.0f, 0.0f },
		{ 0.0f, -1.0f, 0.0f },
		{ 0.0f, 0.0f, 1.0f },
		{ 0.0f, 0.0f, -1.0f }
	};

	/**
	 * Each row has squared length 0.5257311² + 0.8506508² ≈ 0.2764 + 0.7236 = 1, so all twelve
	 * points lie on the unit sphere. drawTriangleFaceDirect normalizes them again anyway before
	 * drawing.
	 */
	private static final float[][] icosahedronVertices = 
	{
		{ -0.5257311f,	0.0f,			0.8506508f },
		{ 0.5257311f,	0.0f,			0.8506508f },
		{ -0.5257311f,	0.0f,			-0.8506508f },
		{ 0.5257311f,	0.0f,			-0.8506508f },
		{	0.0f,		0.8506508f,		0.5257311f },
		{	0.0f,		0.8506508f,		-0.5257311f },
		{	0.0f,		-0.8506508f,	0.5257311f },
		{	0.0f,		-0.8506508f,	-0.5257311f },
		{	0.8506508f,  0.5257311f,	0.0f },
		{ -0.8506508f,	0.5257311f,		0.0f },
		{ 0.8506508f,  -0.5257311f,		0.0f },
		{ -0.8506508f, -0.5257311f,		0.0f } 
	};

	/** Icosahedron vertex indices for faces */
	private static final int[][] icosahedronFaces = new int[20][];
	/**
	 * Fills the 20 index triples when the class loads. Each entry picks three rows of
	 * icosahedronVertices, so every index must stay between 0 and 11, or drawTriangleFace throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static
	{
		icosahedronFaces[ 0] = new int[] { 0,  4, 1 };
		icosahedronFaces[ 1] = new int[] { 0,  9, 4 };
		icosahedronFaces[ 2] = new int[] { 9,  5, 4 };
		icosahedronFaces[ 3] = new int[] { 4,  5, 8 };
		icosahedronFaces[ 4] = new int[] { 4,  8, 1 };
		icosahedronFaces[ 5] = new int[] { 8, 10, 1 };
		icosahedronFaces[ 6] = new int[] { 8,  3, 10 };
		icosahedronFaces[ 7] = new int[] { 5,  3, 8 };
		icosahedronFaces[ 8] = new int[] { 5,  2, 3 };
		icosahedronFaces[ 9] = new int[] { 2,  7, 3 };
		icosahedronFaces[10] = new int[] { 7, 10, 3 };
		icosahedronFaces[11] = new int[] { 7,  6, 10 };
		icosahedronFaces[12] = new int[] { 7, 11, 6 };
		icosahedronFaces[13] = new int[] { 11, 0, 6 };
		icosahedronFaces[14] = new int[] { 0,  1, 6 };
		icosahedronFaces[15] = new int[] { 6,  1, 10 };
		icosahedronFaces[16] = new int[] { 9,  0, 11 };
		icosahedronFaces[17] = new int[] { 9, 11, 2 };
		icosahedronFaces[18] = new int[] { 9,  2, 5 };
		icosahedronFaces[19] = new int[] { 7,  2, 11 };
	}

	/** Octahedron vertex positions */
	private static final float[][] octahedronVertices = 
	{
		{ 1.0f, 0.0f, 0.0f },
		{ -1.0f, 0.0f, 0.0f },
		{ 0.0f, 1.0f, 0.0f },
		{ 0.0f, -1.0f, 0.0f },
		{ 0.0f, 0.0f, 1.0f },
		{ 0.0f, 0.0f, -1.0f }
	};

	/** Octahedron vertex indices for faces */
	private static final int[][] octahedronFaces = 
	{
		{ 0, 4, 2 },
		{ 1, 2, 4 },
		{ 0, 3, 4 },
		{ 1, 4, 3 },
		{ 0, 2, 5 },
		{ 1, 5, 2 },
		{ 0, 5, 3 },
		{ 1, 3, 5 }
	};

	/**
	 * Four cube corners, each with zero or two minus signs. Their size does not affect the
	 * drawing: drawTriangleFaceDirect rescales each corner to unit length. The first row has
	 * length 3, so every component becomes about ±0.57735.
	 */
	private static final float[][] tetrahedronVertices = 
	{
		{ 1.7320508f,  1.7320508f, 1.7320508f },
		{ 1.7320508f, -1.7320508f, -1.7320508f },
		{ -1.7320508f, 1.7320508f, -1.7320508f },
		{ -1.7320508f, -1.7320508f, 1.7320508f }
	};

	/** Tetrahedron vertex indices for faces */
	private static final int[][] tetrahedronFaces = 
	{
		{ 0, 1, 3 },
		{ 2, 1, 0 },
		{ 3, 2, 0 },
		{ 1, 2, 3 }
	};

	/** Dodecahedron vertices (initialized lazily) */
	private static final float[][] dodecahedronVertices = new float[20][3];

	/** Flag indicating whether dodecahedron vertices have been initialized */
	private boolean dodecahedronReady = false;
	
	// Pre-allocated scratch vectors for face drawing
	private float[] normalA = new float[3];
	/**
	 * normalA, normalB and scratchNormal receive normalized copies of a triangle's corners in
	 * drawTriangleFaceDirect. scratchNormal also holds the pentagon face normal in
	 * drawPentagonFace, and triangleNormal holds the flat triangle normal. They are refilled for
	 * each face after the previous face's ffpEnd.
	 */
	private float[] normalB = new float[3];
	private float[] scratchNormal = new float[3];
	private float[] triangleNormal = new float[3];
	
	/**
	 * Every drawing and matrix call goes to this context. It is stored as given, with no null
	 * check, so a null context fails with NullPointerException on first use.
	 */
	private FFP ffpContext;

	public FFPAUX(FFP context) {
		this.ffpContext = context;
	}

	/** Scratch vectors for torus quads */
	private float[] torusP00 = new float[3];
	/**
	 * Corners (P) and matching unit normals (N) of the current torus quad. The first digit says
	 * whether the ring angle is the current (0) or next (1) step, and the second digit does the
	 * same for the tube angle; for example, P10 uses nextTheta and phi.
	 */
	private float[] torusP10 = new float[3];
	private float[] torusP11 = new float[3];
	private float[] torusP01 = new float[3];
	private float[] torusN00 = new float[3];
	private float[] torusN10 = new float[3];
	private float[] torusN11 = new float[3];
	private float[] torusN01 = new float[3];
	
	/**
	 * Draws a wireframe torus with 15 sides and 15 rings
	 */
	public final void auxWireTorus(float innerRadius, float outerRadius) {
		// Wire and solid tori differ only in primitive. FFP_LINE_LOOP outlines each quad on its
		// own, so edges shared by neighbouring quads are drawn twice, while FFP_QUADS fills them.
		// With 15 sides and 15 rings that makes 225 separate begin/end pairs.
		drawTorusQuads(innerRadius, outerRadius, 15, 15, FFP_LINE_LOOP);
	}
	
	/**
	 * Draws a solid torus with 15 sides and 15 rings
	 */
	public final void auxSolidTorus(float innerRadius, float outerRadius) {
		// Torus normals are sent per vertex whatever the context's shade model is, unlike the
		// sphere and cone wrappers, which pass a shade type based on it.
		drawTorusQuads(innerRadius, outerRadius, 15, 15, FFP_QUADS);
	}
	
	/**
	 * Draws a wireframe torus
	 */
	public final void auxWireTorus(float innerRadius, float outerRadius, int nsides, int rings) {
		// If nsides or rings is zero or less, drawTorusQuads runs no loop iterations, so nothing
		// is drawn and no division by zero happens.
		drawTorusQuads(innerRadius, outerRadius, nsides, rings, FFP_LINE_LOOP);
	}
	
	/**
	 * Draws a solid torus
	 */
	public final void auxSolidTorus(float innerRadius, float outerRadius, int nsides, int rings) {
		drawTorusQuads(innerRadius, outerRadius, nsides, rings, FFP_QUADS);
	}
	
	/**
	 * Draws a wireframe sphere with 16 slices and 16 stacks
	 */
	public final void auxWireSphere(float radius) {
		// The shade type follows the context: FFPAUX_SMOOTH when ffpGetInteger(FFP_SHADE_MODEL)
		// returns FFP_SMOOTH, otherwise FFPAUX_FLAT. Orientation is always FFPAUX_OUTSIDE and
		// texture coordinates are off (0).
		auxSphere(radius, 16, 16, FFPAUX_LINE, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a solid sphere with 16 slices and 16 stacks
	 */
	public final void auxSolidSphere(float radius) {
		// Uses the same shade-type choice as auxWireSphere. FFPAUX_FILL makes auxSphere emit one
		// quad strip per stack.
		auxSphere(radius, 16, 16, FFPAUX_FILL, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a wireframe sphere
	 */
	public final void auxWireSphere(float radius, int slices, int stacks) {
		// auxSphere rejects fewer than 2 slices, fewer than 1 stack or a negative radius with
		// FFP_INVALID_VALUE, and draws nothing.
		auxSphere(radius, slices, stacks, FFPAUX_LINE, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a solid sphere
	 */
	public final void auxSolidSphere(float radius, int slices, int stacks) {
		auxSphere(radius, slices, stacks, FFPAUX_FILL, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a wireframe cone
	 */
	public final void auxWireCone(float baseRadius, float height, int slices, int stacks) {
		// Uses the same shade-type choice as the sphere wrappers, with orientation FFPAUX_OUTSIDE
		// and no texture coordinates.
		auxCone(baseRadius, height, slices, stacks, FFPAUX_LINE, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a solid cone
	 */
	public final void auxSolidCone(float baseRadius, float height, int slices, int stacks) {
		// auxCone passes a top radius of 0, so the base circle sits at z = 0 and the tip at z =
		// height.
		auxCone(baseRadius, height, slices, stacks, FFPAUX_FILL, FFPAUX_OUTSIDE,
				(ffpContext.ffpGetInteger(FFP_SHADE_MODEL) == FFP_SMOOTH) ? FFPAUX_SMOOTH : FFPAUX_FLAT,
				0);
	}
	
	/**
	 * Draws a wireframe cube
	 */
	public final void auxWireCube(float size) {
		// size is a half extent: corners are at ±size, so auxWireCube(1) gives an edge length of
		// 2. Each face is its own line loop, so every cube edge is stroked twice.
		drawCubeFaces(size, FFP_LINE_LOOP);
	}
	
	/**
	 * Draws a solid cube
	 */
	public final void auxSolidCube(float size) {
		drawCubeFaces(size, FFP_QUADS);
	}
	
	/**
	 * Draws a wireframe tetrahedron
	 */
	public final void auxWireTetrahedron()
	{
		// Each face is a separate FFP_LINE_LOOP, so every shared edge is stroked twice. The solid
		// version sends each face as its own FFP_TRIANGLES batch of three vertices.
		drawTetrahedron(FFP_LINE_LOOP);
	}

	public final void auxSolidTetrahedron()
	{
		drawTetrahedron(FFP_TRIANGLES);
	}

	public final void auxWireIcosahedron()
	{
		// The index table has 20 faces, so one call issues 20 begin/end pairs.
		drawIcosahedron(FFP_LINE_LOOP);
	}

	public final void auxSolidIcosahedron()
	{
		drawIcosahedron(FFP_TRIANGLES);
	}

	public final void auxWireOctahedron()
	{
		// Eight faces give eight begin/end pairs per call.
		drawOctahedron(FFP_LINE_LOOP);
	}

	public final void auxSolidOctahedron()
	{
		drawOctahedron(FFP_TRIANGLES);
	}

	public final void auxWireDodecahedron()
	{
		drawDodecahedron(FFP_LINE_LOOP);
	}

	public final void auxSolidDodecahedron()
	{
		// A triangle fan of the five pentagon corners makes three triangles around the first
		// corner. This needs each face to be convex, with its corners listed in order around the
		// edge, as drawDodecahedron lists them.
		drawDodecahedron(FFP_TRIANGLE_FAN);
	}
	
	/**
	 * Draws cube faces with the given draw mode (wire or solid)
	 */
	private void drawCubeFaces(float size, int mode) {
		// +Z face
		ffpContext.ffpBegin(mode);
		// The normal is set once before the four vertices, so all corners of a face share it
		// whatever the shade model is.
		ffpContext.ffpNormal3fv(cubeNormals[4]);
		// Texture coordinates run from 0 to 1 across each face, so a bound texture appears once on
		// every face.
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, -size, size);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(size, -size, size);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(size, size, size);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, size, size);
		ffpContext.ffpEnd();

		// -Z face
		ffpContext.ffpBegin(mode);
		// Seen from +Z, these corners turn the opposite way from the +Z face's corners, so each of
		// the two faces turns counter-clockwise when seen from outside.
		ffpContext.ffpNormal3fv(cubeNormals[5]);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, -size, -size);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(size, size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(size, -size, -size);
		ffpContext.ffpEnd();

		// +Y face (top)
		ffpContext.ffpBegin(mode);
		ffpContext.ffpNormal3fv(cubeNormals[1]);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, size, size);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(size, size, size);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(size, size, -size);
		ffpContext.ffpEnd();

		// -Y face (bottom)
		ffpContext.ffpBegin(mode);
		ffpContext.ffpNormal3fv(cubeNormals[3]);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, -size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(size, -size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(size, -size, size);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, -size, size);
		ffpContext.ffpEnd();

		// +X face
		ffpContext.ffpBegin(mode);
		ffpContext.ffpNormal3fv(cubeNormals[0]);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(size, -size, -size);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(size, size, -size);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(size, size, size);
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(size, -size, size);
		ffpContext.ffpEnd();

		// -X face
		ffpContext.ffpBegin(mode);
		ffpContext.ffpNormal3fv(cubeNormals[2]);
		ffpContext.ffpTexCoord2f(0.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, -size, -size);
		ffpContext.ffpTexCoord2f(1.0f, 0.0f);
		ffpContext.ffpVertex3f(-size, -size, size);
		ffpContext.ffpTexCoord2f(1.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, size, size);
		ffpContext.ffpTexCoord2f(0.0f, 1.0f);
		ffpContext.ffpVertex3f(-size, size, -size);
		ffpContext.ffpEnd();
	}
	
	/**
	 * Each face goes through drawTriangleFace, which normalizes its corners, so the icosahedron is
	 * drawn with circumradius 1.
	 */
	private void drawIcosahedron(int mode) {
		// Faces are drawn in reverse order
		for (int i = 19; i >= 0; i--)
			drawTriangleFace(i, icosahedronVertices, icosahedronFaces, mode);
	}
	
	/**
	 * The six octahedron vertices are the unit axis points. Each face row takes one point from
	 * each of the ±X, ±Y and ±Z pairs, so the eight faces cover the eight octants.
	 */
	private void drawOctahedron(int mode) {
		// Faces are drawn in reverse order
		for (int i = 7; i >= 0; i--)
			drawTriangleFace(i, octahedronVertices, octahedronFaces, mode);
	}
	
	/**
	 * Looks up the three corner arrays by index and passes them on as they are.
	 * drawTriangleFaceDirect only reads them and writes its results into the scratch arrays.
	 */
	private void drawTriangleFace(int faceIdx, float[][] vertices, int[][] faces, int mode) {
		float[] v0 = vertices[faces[faceIdx][0]];
		float[] v1 = vertices[faces[faceIdx][1]];
		float[] v2 = vertices[faces[faceIdx][2]];
		
		drawTriangleFaceDirect(v0, v1, v2, mode);
	}
	
	/**
	 * Draws one triangle through normalized copies of its vertices, emitted in the order v0, v2, v1
	 */
	private void drawTriangleFaceDirect(float[] v0, float[] v1, float[] v2, int mode) {
		// D lets the copy loop index the corners. The weights below select N1 = v2, N2 = v0 and N3
		// = v1.
		float D[][] = new float[][] { v0, v1, v2 };
		
		float N1[];
		float N2[];
		float N3[];
		
		N1=normalA;
		N2=normalB;
		N3=scratchNormal;
		
		// Both outer loops run exactly once, since f and d only take the value 0. In each inner
		// sum one weight is 1 and the other two are 0, so each component is copied unchanged.
		for( int f=0;f<=0;f++ )
		{
			for( int d=0;d<=0;d++ )
			{
				for( int vertComp=0;vertComp<3;vertComp++ )
				{
					N1[ vertComp ]= (0.0f*D[0][vertComp])+(0.0f*D[1][vertComp])+(1.0f*D[2][vertComp]);
					N2[ vertComp ]= (1.0f*D[0][vertComp])+(0.0f*D[1][vertComp])+(0.0f*D[2][vertComp]);
					N3[ vertComp ]= (0.0f*D[0][vertComp])+(1.0f*D[1][vertComp])+(0.0f*D[2][vertComp]);
				}
			}
		}

		// Normalize all three copies in place
		{
			// Normalizing moves each corner onto the unit sphere, which is what lets the same
			// vector also serve as its smooth normal. A corner at the origin gives len = 0 and NaN
			// components, so corners must be nonzero. Example: (1.7320508, 1.7320508, 1.7320508)
			// has len 3 and becomes about (0.57735, 0.57735, 0.57735).
			float len = (float)Math.sqrt(N1[0]*N1[0]+N1[1]*N1[1]+N1[2]*N1[2]);
			N1[0]/=len; N1[1]/=len; N1[2]/=len;
		}
		{
			float len = (float)Math.sqrt(N2[0]*N2[0]+N2[1]*N2[1]+N2[2]*N2[2]);
			N2[0]/=len; N2[1]/=len; N2[2]/=len;
		}
		{
			float len = (float)Math.sqrt(N3[0]*N3[0]+N3[1]*N3[1]+N3[2]*N3[2]);
			N3[0]/=len; N3[1]/=len; N3[2]/=len;
		}

		// The shade model is read again for every face, so a change between calls changes how the
		// next shape is lit. With FFP_SMOOTH each corner's unit position doubles as its normal,
		// matching a sphere through the corners.
		if( ffpContext.ffpGetInteger( FFP_SHADE_MODEL )==FFP_SMOOTH )
			{// Use smooth shading vertex normals

			ffpContext.ffpBegin(mode);
				ffpContext.ffpNormal3fv( N2 );
				ffpContext.ffpVertex3fv( N2 );
				ffpContext.ffpNormal3fv( N1 );
				ffpContext.ffpVertex3fv( N1 );
				ffpContext.ffpNormal3fv( N3 );
				ffpContext.ffpVertex3fv( N3 );
			ffpContext.ffpEnd();
			}
			else
			{// Use flat shading via face normals

			// The face normal uses the three corners in the same order they are emitted below. Its
			// direction therefore follows the same winding, so changing one order without the
			// other would flip the lighting.
			auxFaceNormal333fv( N2, N1, N3, triangleNormal );

			ffpContext.ffpBegin(mode);
				ffpContext.ffpNormal3fv( triangleNormal );
				ffpContext.ffpVertex3fv( N2 );
				ffpContext.ffpVertex3fv( N1 );
				ffpContext.ffpVertex3fv( N3 );
			ffpContext.ffpEnd();
			}
	}
	
	/**
	 * Draws a dodecahedron (12 faces)
	 */
	private void drawDodecahedron(int mode) {
		// dodecahedronReady belongs to the instance while the vertex table is static, so each new
		// instance refills the shared table once. Each fill writes the literal values before
		// halving, so a second fill gives the same coordinates instead of halving them twice.
		if (!dodecahedronReady) {
			// After halving, (1, 1, 1) becomes (0.5, 0.5, 0.5) and (-0.618034, 0, 1.618034)
			// becomes (-0.309017, 0, 0.809017).
			dodecahedronVertices[0][0]=-0.618034f;dodecahedronVertices[0][1]=0.000000f;dodecahedronVertices[0][2]=1.618034f;
			dodecahedronVertices[1][0]=0.618034f;dodecahedronVertices[1][1]=0.000000f;dodecahedronVertices[1][2]=1.618034f;
			dodecahedronVertices[2][0]=-1.000000f;dodecahedronVertices[2][1]=-1.000000f;dodecahedronVertices[2][2]=-1.000000f;
			dodecahedronVertices[3][0]=-1.000000f;dodecahedronVertices[3][1]=-1.000000f;dodecahedronVertices[3][2]=1.000000f;
			dodecahedronVertices[4][0]=-1.000000f;dodecahedronVertices[4][1]=1.000000f;dodecahedronVertices[4][2]=-1.000000f;
			dodecahedronVertices[5][0]=-1.000000f;dodecahedronVertices[5][1]=1.000000f;dodecahedronVertices[5][2]=1.000000f;
			dodecahedronVertices[6][0]=1.000000f;dodecahedronVertices[6][1]=-1.000000f;dodecahedronVertices[6][2]=-1.000000f;
			dodecahedronVertices[7][0]=1.000000f;dodecahedronVertices[7][1]=-1.000000f;dodecahedronVertices[7][2]=1.000000f;
			dodecahedronVertices[8][0]=1.000000f;dodecahedronVertices[8][1]=1.000000f;dodecahedronVertices[8][2]=-1.000000f;
			dodecahedronVertices[9][0]=1.000000f;dodecahedronVertices[9][1]=1.000000f;dodecahedronVertices[9][2]=1.000000f;
			dodecahedronVertices[10][0]=1.618034f;dodecahedronVertices[10][1]=0.618034f;dodecahedronVertices[10][2]=0.000000f;
			dodecahedronVertices[11][0]=1.618034f;dodecahedronVertices[11][1]=-0.618034f;dodecahedronVertices[11][2]=0.000000f;
			dodecahedronVertices[12][0]=-1.618034f;dodecahedronVertices[12][1]=0.618034f;dodecahedronVertices[12][2]=0.000000f;
			dodecahedronVertices[13][0]=-1.618034f;dodecahedronVertices[13][1]=-0.618034f;dodecahedronVertices[13][2]=0.000000f;
			dodecahedronVertices[14][0]=-0.618034f;dodecahedronVertices[14][1]=0.000000f;dodecahedronVertices[14][2]=-1.618034f;
			dodecahedronVertices[15][0]=0.618034f;dodecahedronVertices[15][1]=0.000000f;dodecahedronVertices[15][2]=-1.618034f;
			dodecahedronVertices[16][0]=0.000000f;dodecahedronVertices[16][1]=1.618034f;dodecahedronVertices[16][2]=0.618034f;
			dodecahedronVertices[17][0]=0.000000f;dodecahedronVertices[17][1]=1.618034f;dodecahedronVertices[17][2]=-0.618034f;
			dodecahedronVertices[18][0]=0.000000f;dodecahedronVertices[18][1]=-1.618034f;dodecahedronVertices[18][2]=0.618034f;
			dodecahedronVertices[19][0]=0.000000f;dodecahedronVertices[19][1]=-1.618034f;dodecahedronVertices[19][2]=-0.618034f;

			// Halve every coordinate
			for( int vertIdx=0;vertIdx<dodecahedronVertices.length;vertIdx++ )
				for( int vertComp=0;vertComp<dodecahedronVertices[ 0 ].length;vertComp++ )
					dodecahedronVertices[ vertIdx ][ vertComp ] /= 2.0f;

			// Set only after the fill and halving are finished, so later draws on this instance
			// skip straight to the faces.
			dodecahedronReady = true;
		}

		// Each call lists one pentagon's five corner indices in order around its edge. The flat
		// normal comes from the first three, so their order decides which way that face's normal
		// points.
		drawPentagonFace( 0, 1, 9, 16, 5, mode );
		drawPentagonFace( 1, 0, 3, 18, 7, mode );
		drawPentagonFace( 1, 7, 11, 10, 9, mode );
		drawPentagonFace( 11, 7, 18, 19, 6, mode );
		drawPentagonFace( 8, 17, 16, 9, 10, mode );
		drawPentagonFace( 2, 14, 15, 6, 19, mode );
		drawPentagonFace( 2, 13, 12, 4, 14, mode );
		drawPentagonFace( 2, 19, 18, 3, 13, mode );
		drawPentagonFace( 3, 0, 5, 12, 13, mode );
		drawPentagonFace( 6, 15, 8, 10, 11, mode );
		drawPentagonFace( 4, 17, 8, 15, 14, mode );
		drawPentagonFace( 4, 12, 5, 16, 17, mode );
	}
	
	/**
	 * Draws a pentagon face using 5 vertices
	 */
	private void drawPentagonFace(int v0idx, int v1idx, int v2idx, int v3idx, int v4idx, int mode) {
		// Smooth shading passes each corner's position directly to ffpNormal3fv, so each normal
		// points from the centre through that corner.
		if( ffpContext.ffpGetInteger( FFP_SHADE_MODEL )==FFP_SMOOTH )
		{// Use smooth shading vertex normals
		ffpContext.ffpBegin(mode);
			ffpContext.ffpNormal3fv( dodecahedronVertices[ v0idx ] );
			ffpContext.ffpVertex3fv( dodecahedronVertices[ v0idx ] );
			ffpContext.ffpNormal3fv( dodecahedronVertices[ v1idx ] );
			ffpContext.ffpVertex3fv( dodecahedronVertices[ v1idx ] );
			ffpContext.ffpNormal3fv( dodecahedronVertices[ v2idx ] );
			ffpContext.ffpVertex3fv( dodecahedronVertices[ v2idx ] );
			ffpContext.ffpNormal3fv( dodecahedronVertices[ v3idx ] );
			ffpContext.ffpVertex3fv( dodecahedronVertices[ v3idx ] );
			ffpContext.ffpNormal3fv( dodecahedronVertices[ v4idx ] );
			ffpContext.ffpVertex3fv( dodecahedronVertices[ v4idx ] );
		ffpContext.ffpEnd();
		}
		else
		{// Use flat shading via face normals
			// Flat shading uses only the first three corners. Because a pentagon's corners are
			// coplanar, any three consecutive ones give the same plane.
			auxFaceNormal333fv( dodecahedronVertices[ v0idx ], dodecahedronVertices[ v1idx ], dodecahedronVertices[ v2idx ], scratchNormal );

			ffpContext.ffpBegin(mode);
				ffpContext.ffpNormal3fv( scratchNormal );
				ffpContext.ffpVertex3fv( dodecahedronVertices[ v0idx ] );
				ffpContext.ffpVertex3fv( dodecahedronVertices[ v1idx ] );
				ffpContext.ffpVertex3fv( dodecahedronVertices[ v2idx ] );
				ffpContext.ffpVertex3fv( dodecahedronVertices[ v3idx ] );
				ffpContext.ffpVertex3fv( dodecahedronVertices[ v4idx ] );
			ffpContext.ffpEnd();
		}
	}
	
	/**
	 * Faces go through the same normalize-and-emit path as the other triangle solids, so the
	 * tetrahedron is drawn with circumradius 1.
	 */
	private void drawTetrahedron(int mode) {
		// Faces are drawn in reverse order
		for (int i = 3; i >= 0; i--)
			drawTriangleFace(i, tetrahedronVertices, tetrahedronFaces, mode);
	}
	
	/**
	 * Draws a cone shape (cylinder with zero top radius)
	 */
	public final void auxCone(float baseRadius, float height, int slices, int stacks,
			int draw_param, int orientation_param, int shade_type_param, int tex_coords_param) {
		// The cone reuses every cylinder path. With topRadius 0 the last ring shrinks to the apex
		// at z = height.
		auxCylinder(baseRadius, 0.0f, height, slices, stacks, draw_param, orientation_param, shade_type_param, tex_coords_param);
	}
	
	/**
	 * Draws a cylinder shape
	 */
	public final void auxCylinder(float baseRadius, float topRadius, float height, 
			int slices, int stacks, int draw_param, int orientation_param, 
			int shade_type_param, int tex_coords_param) {
		// The check runs before any ffpBegin, so no primitive is left open. slices must be at
		// least 2 and stacks at least 1. Negative radii or height are rejected, but zero values
		// pass.
		if ((slices < 2) || (stacks <= 0) || (baseRadius < 0.0) || (topRadius < 0.0) || (height < 0.0)) {
			FFP.throwError(FFP_INVALID_VALUE, "auxCylinder() one or more parameters are too small");
			return;
		}
		
		float deltaRadius = baseRadius - topRadius;
		float radiusLength;
		
		// radiusLength is the slant length of the side, sqrt(Δr² + h²). It is zero only when both
		// radii are equal and the height is 0, a case that would otherwise divide by zero in the
		// normal terms.
		if ((radiusLength = (float)Math.sqrt(deltaRadius * deltaRadius + height * height)) == 0.0) {
			FFP.throwError(FFP_INVALID_VALUE, "auxCylinder() radii and/or height are invalid");
			return;
		}
		
		// Side normal: z component from the radius change, xy scale from the height
		float normalZ = deltaRadius / radiusLength;
		// Example: base 1, top 0, height 1 gives radiusLength √2 ≈ 1.414, normalZ ≈ 0.707 and
		// normalXY ≈ 0.707. Equal radii give normalZ 0 and normalXY 1, a vertical side.
		float normalXY = height / radiusLength;
		// normalSign flips only the x and y parts of side normals. normalZ is used with its
		// computed sign in every orientation.
		float normalSign = (orientation_param == FFPAUX_OUTSIDE) ? 1.0f : -1.0f;
		
		// A draw_param that matches no case draws nothing.
		switch (draw_param) {
			case FFPAUX_POINT:
				// Points
				ffpContext.ffpBegin(FFP_POINTS);
				// Points are emitted column by column: slices columns of stacks + 1 points each,
				// so 4 slices and 2 stacks give 12 points. Angle 0 lies on +Y because x uses sin
				// and y uses cos.
				for (int slice = 0; slice < slices; slice++) {
					float angle = 6.2831855f * slice / slices;
					float sinCur = (float)Math.sin(angle);
					float cosCur = (float)Math.cos(angle);
					
					switch (shade_type_param) {
						case FFPAUX_SMOOTH:
						case FFPAUX_FLAT:
							// Set once per column, before its points, so every point in the column
							// shares this normal. For other shade types no normal is sent.
							ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
							break;
						default:
							break;
					}
					
					for (int stack = 0; stack <= stacks; stack++) {
						// z rises linearly from 0 to height while the radius moves linearly from
						// baseRadius to topRadius. Example: base 2, top 0, height 4, stacks 4,
						// stack 1 gives z = 1 and radius 1.5.
						float z = stack * height / stacks;
						float radius = baseRadius - deltaRadius * ((float)stack / stacks);
						
						// Only a value of exactly 1 turns texture coordinates on. s = 1 -
						// slice/slices runs from 1 down towards 0 around the shape, and t =
						// stack/stacks runs from 0 at the base to 1 at the top. Both texture calls
						// receive the same pair.
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
				}
				ffpContext.ffpEnd();
				return;
			case FFPAUX_FILL:
				// Filled: one quad strip per stack
				for (int stack = 0; stack < stacks; stack++) {
					float zLow = stack * height / stacks;
					float zHigh = (stack + 1) * height / stacks;
					
					float radiusLow = baseRadius - deltaRadius * ((float)stack / stacks);
					float radiusHigh = baseRadius - deltaRadius * ((float)(stack + 1) / stacks);
					
					// Each stack is its own quad strip of slices + 1 vertex pairs. The extra pair
					// repeats angle 0 to close the seam.
					ffpContext.ffpBegin(FFP_QUAD_STRIP);
					for (int slice = 0; slice <= slices; slice++) {
						float angle = 6.2831855f * slice / slices;
						float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
						float sinCur;
						float cosCur;
						float sinHalf;
						float cosHalf;
						
						// The last column forces sin 0 and cos 1 instead of computing sin(2π) and
						// cos(2π), so the closing vertices match slice 0 exactly despite float
						// rounding. Its half angle uses -π/slices, the same direction as 2π(slices
						// - 0.5)/slices; with 4 slices both are -45° modulo a full turn.
						if (slice != slices) {
							sinCur = (float)Math.sin(angle);
							cosCur = (float)Math.cos(angle);
							sinHalf = (float)Math.sin(halfAngle);
							cosHalf = (float)Math.cos(halfAngle);
						}
						else {
							sinCur = 0.0f;
							cosCur = 1.0f;
							sinHalf = (float)Math.sin(-3.1415927f / slices);
							cosHalf = (float)Math.cos(-3.1415927f / slices);
						}
						
						// FFPAUX_SMOOTH puts the normal at each vertex's own angle. FFPAUX_FLAT uses the
						// midpoint of the preceding slice, so each facet carries one normal.
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
								break;
							default:
								break;
						}
						
						// Orientation FFPAUX_OUTSIDE emits the lower vertex before the upper one; any
						// other value swaps them, which reverses the strip winding.
						if (orientation_param == FFPAUX_OUTSIDE) {
							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							}
							ffpContext.ffpVertex3f(radiusLow * sinCur, radiusLow * cosCur, zLow);

							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)(stack + 1) / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)(stack + 1) / stacks);
							}
							ffpContext.ffpVertex3f(radiusHigh * sinCur, radiusHigh * cosCur, zHigh);
						}
						else {
							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)(stack + 1) / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)(stack + 1) / stacks);
							}
							ffpContext.ffpVertex3f(radiusHigh * sinCur, radiusHigh * cosCur, zHigh);

							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							}
							ffpContext.ffpVertex3f(radiusLow * sinCur, radiusLow * cosCur, zLow);
						}
					}
					ffpContext.ffpEnd();
				}
				return;
			case FFPAUX_LINE:
				// Inner ribs
				for (int stack = 1; stack < stacks; stack++) {
					float z = stack * height / stacks;
					float radius = baseRadius - deltaRadius * ((float)stack / stacks);
					
					// Each ring is an FFP_LINE_STRIP of slices + 1 points whose last point repeats
					// angle 0, which closes the circle.
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int slice = 0; slice <= slices; slice++) {
						float angle = 6.2831855f * slice / slices;
						float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
						float sinCur;
						float cosCur;
						float sinHalf;
						float cosHalf;
						
						if (slice != slices) {
							sinCur = (float)Math.sin(angle);
							cosCur = (float)Math.cos(angle);
							sinHalf = (float)Math.sin(halfAngle);
							cosHalf = (float)Math.cos(halfAngle);
						}
						else {
							sinCur = 0.0f;
							cosCur = 1.0f;
							sinHalf = (float)Math.sin(-3.1415927f / slices);
							cosHalf = (float)Math.cos(-3.1415927f / slices);
						}
						
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
								break;
							default:
								break;
						}
						
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
					ffpContext.ffpEnd();
				}
				// End cap loops
				for (int stack = 0; stack <= stacks; stack += stacks) {
					float z = stack * height / stacks;
					float radius = baseRadius - deltaRadius * ((float)stack / stacks);
					
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int slice = 0; slice <= slices; slice++) {
						float angle = 6.2831855f * slice / slices;
						float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
						float sinCur;
						float cosCur;
						float sinHalf;
						float cosHalf;
						
						if (slice != slices) {
							sinCur = (float)Math.sin(angle);
							cosCur = (float)Math.cos(angle);
							sinHalf = (float)Math.sin(halfAngle);
							cosHalf = (float)Math.cos(halfAngle);
						}
						else {
							sinCur = 0.0f;
							cosCur = 1.0f;
							sinHalf = (float)Math.sin(-3.1415927f / slices);
							cosHalf = (float)Math.cos(-3.1415927f / slices);
						}
						
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
								break;
							default:
								break;
						}
						
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
					ffpContext.ffpEnd();
				}
				// Lengthwise lines
				for (int slice = 0; slice < slices; slice++) {
					// One line per slice, running from z = 0 to z = height. Its normal is sent
					// before any of its points, so all points in the strip share it.
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					float angle = 6.2831855f * slice / slices;
					float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
					float sinCur;
					float cosCur;
					float sinHalf;
					float cosHalf;
					
					if (slice != slices) {
						sinCur = (float)Math.sin(angle);
						cosCur = (float)Math.cos(angle);
						sinHalf = (float)Math.sin(halfAngle);
						cosHalf = (float)Math.cos(halfAngle);
					}
					else {
						sinCur = 0.0f;
						cosCur = 1.0f;
						sinHalf = (float)Math.sin(-3.1415927f / slices);
						cosHalf = (float)Math.cos(-3.1415927f / slices);
					}
					
					switch (shade_type_param) {
						case FFPAUX_SMOOTH:
							ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
							break;
						case FFPAUX_FLAT:
							ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
							break;
						default:
							break;
					}
					
					for (int stack = 0; stack <= stacks; stack++) {
						float z = stack * height / stacks;
						float radius = baseRadius - deltaRadius * ((float)stack / stacks);

						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
					ffpContext.ffpEnd();
				}
				return;
			// Same output as FFPAUX_LINE without the interior rings.
			case FFPAUX_SILHOUETTE:
				// End cap loops
				for (int stack = 0; stack <= stacks; stack += stacks) {
					float z = stack * height / stacks;
					float radius = baseRadius - deltaRadius * ((float)stack / stacks);
					
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int slice = 0; slice <= slices; slice++) {
						float angle = 6.2831855f * slice / slices;
						float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
						float sinCur;
						float cosCur;
						float sinHalf;
						float cosHalf;
						
						if (slice != slices) {
							sinCur = (float)Math.sin(angle);
							cosCur = (float)Math.cos(angle);
							sinHalf = (float)Math.sin(halfAngle);
							cosHalf = (float)Math.cos(halfAngle);
						}
						else {
							sinCur = 0.0f;
							cosCur = 1.0f;
							sinHalf = (float)Math.sin(-3.1415927f / slices);
							cosHalf = (float)Math.cos(-3.1415927f / slices);
						}
						
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
								break;
							default:
								break;
						}
						
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
					ffpContext.ffpEnd();
				}
				// Lengthwise lines
				for (int slice = 0; slice < slices; slice++) {
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					float angle = 6.2831855f * slice / slices;
					float halfAngle = 6.2831855f * (slice - 0.5f) / slices;
					float sinCur;
					float cosCur;
					float sinHalf;
					float cosHalf;
					
					if (slice != slices) {
						sinCur = (float)Math.sin(angle);
						cosCur = (float)Math.cos(angle);
						sinHalf = (float)Math.sin(halfAngle);
						cosHalf = (float)Math.cos(halfAngle);
					}
					else {
						sinCur = 0.0f;
						cosCur = 1.0f;
						sinHalf = (float)Math.sin(-3.1415927f / slices);
						cosHalf = (float)Math.cos(-3.1415927f / slices);
					}
					
					switch (shade_type_param) {
						case FFPAUX_SMOOTH:
							ffpContext.ffpNormal3f(normalXY * sinCur * normalSign, normalXY * cosCur * normalSign, normalZ);
							break;
						case FFPAUX_FLAT:
							ffpContext.ffpNormal3f(normalXY * sinHalf * normalSign, normalXY * cosHalf * normalSign, normalZ);
							break;
						default:
							break;
					}
					
					for (int stack = 0; stack <= stacks; stack++) {
						float z = stack * height / stacks;
						float radius = baseRadius - deltaRadius * ((float)stack / stacks);

						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, z);
					}
					ffpContext.ffpEnd();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws a sphere shape
	 */
	public final void auxSphere(float radius, int slices, int stacks, int draw_param, int orientation_param, int shade_type_param, int tex_coords_param) {
		// These normal terms start at 0 so the compiler sees them assigned on every path through
		// the shade-type switches. Each case refills the ones it uses before they are read.
		float ringNormal0=0.0f;
		float firstNormalXY=0.0f;
		float secondNormalXY=0.0f;
		float ringNormal1=0.0f;
		float firstNormalZ=0.0f;
		float secondNormalZ=0.0f;
		// Checked before any ffpBegin. A radius of 0 passes, and every vertex then sits at the
		// origin.
		if ((slices < 2) || (stacks <= 0) || (radius < 0.0)) {
			FFP.throwError(FFP_INVALID_VALUE, "auxSphere() one or more parameters are too small");
			return;
		}
		
		// In the sphere, normalSign multiplies every normal term it builds, including z.
		final float normalSign = (orientation_param == FFPAUX_OUTSIDE) ? 1.0f : -1.0f;
		
		switch (draw_param) {
			case FFPAUX_POINT:
				// Points
				ffpContext.ffpBegin(FFP_POINTS);
				// phi runs from 0 to π, from the +Z pole (z = radius) to the -Z pole (z =
				// -radius). With 16 stacks and 16 slices this gives 17 rings of 16 points, 272 in
				// all, and each pole ring's points sit at or within rounding of its pole.
				for (int stack = 0; stack <= stacks; stack++) {
					float phi = 3.1415927f * stack / stacks;
					float ringRadius = (float)(radius * Math.sin(phi));
					float z = (float)(radius * Math.cos(phi));
					switch (shade_type_param) {
						case FFPAUX_SMOOTH:
						case FFPAUX_FLAT:
							ringNormal0 = (float)Math.sin(phi) * normalSign;
							ringNormal1 = (float)Math.cos(phi) * normalSign;
							break;
						default:
							break;
					}
					for (int slice = 0; slice < slices; slice++) {
						float theta = 6.2831855f * slice / slices;
						float sinTheta = (float)Math.sin(theta);
						float cosTheta = (float)Math.cos(theta);
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
							case FFPAUX_FLAT:
								// The normal is (sinφ·sinθ, sinφ·cosθ, cosφ) times normalSign,
								// which is the unit direction from the centre to the point.
								ffpContext.ffpNormal3f(sinTheta * ringNormal0, cosTheta * ringNormal0, ringNormal1);
								break;
							default:
								break;
						}

						// In the point style t = stack/stacks: 0 at the +Z pole and 1 at the -Z
						// pole.
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, (float)stack / stacks);
						}

						ffpContext.ffpVertex3f(ringRadius * sinTheta, ringRadius * cosTheta, z);
					}
				}
				ffpContext.ffpEnd();
				return;
			case FFPAUX_FILL:
				// Filled: one quad strip per stack
				for (int stack = 0; stack < stacks; stack++) {
					// Each strip spans latitude phiLow to phiHigh. Stack 0 touches the +Z pole,
					// where sin(0) makes radiusLow exactly 0.
					float phiLow = 3.1415927f * stack / stacks;
					float phiHigh = 3.1415927f * (stack + 1) / stacks;
					
					float zLow = (float)(radius * Math.cos(phiLow));
					float zHigh = (float)(radius * Math.cos(phiHigh));
					
					float radiusLow = (float)(radius * Math.sin(phiLow));
					float radiusHigh = (float)(radius * Math.sin(phiHigh));
					
					// In float, sin(π) is not exactly 0, so the bottom ring's radius is forced to
					// 0 to close the -Z pole exactly.
					if (stack == (stacks - 1)) {
						radiusHigh = 0.0f;
					}
					
					switch (shade_type_param) {
						case FFPAUX_SMOOTH:
						{
							float angleLow = 3.1415927f * stack / stacks;
							float angleHigh = 3.1415927f * (stack + 1) / stacks;
							
							// With FFPAUX_OUTSIDE the upper ring is emitted first in each pair, so the
							// first normal uses angleHigh. In both orientations each normal goes with
							// its own vertex.
							if (orientation_param == FFPAUX_OUTSIDE) {
								firstNormalXY = (float)Math.sin(angleHigh) * normalSign;
								firstNormalZ = (float)Math.cos(angleHigh) * normalSign;
								secondNormalXY = (float)Math.sin(angleLow) * normalSign;
								secondNormalZ = (float)Math.cos(angleLow) * normalSign;
								break;
							}
							firstNormalXY = (float)Math.sin(angleLow) * normalSign;
							firstNormalZ = (float)Math.cos(angleLow) * normalSign;
							secondNormalXY = (float)Math.sin(angleHigh) * normalSign;
							secondNormalZ = (float)Math.cos(angleHigh) * normalSign;
							break;
						}
						case FFPAUX_FLAT:
						{
							// FFPAUX_FLAT uses one latitude at the middle of the stack. Combined with
							// the half-slice angle below, it gives one normal per facet.
							float angleMid = 3.1415927f * (stack + 0.5f) / stacks;
							secondNormalXY = (float)Math.sin(angleMid) * normalSign;
							secondNormalZ = (float)Math.cos(angleMid) * normalSign;
							break;
						}
						default:
							break;
					}
					
					// Each strip has slices + 1 pairs. At slice == slices theta is 2π, so the last
					// pair meets the first one up to float rounding.
					ffpContext.ffpBegin(FFP_QUAD_STRIP);
					
					for (int slice = 0; slice <= slices; slice++) {
						float theta = 6.2831855f * slice / slices;
						// halfTheta is theta minus half a slice; with 16 slices, slice 1 gets
						// 11.25°.
						float halfTheta = 6.2831855f * (slice - 0.5f) / slices;
						
						float sinTheta = (float)Math.sin(theta);
						float cosTheta = (float)Math.cos(theta);
						float sinHalf = (float)Math.sin(halfTheta);
						float cosHalf = (float)Math.cos(halfTheta);
						
						// Under FFPAUX_FLAT no normal is sent before the first vertex of a pair.
						// The most recent normal sent at that point is the one before the previous
						// pair's second vertex.
						if (shade_type_param == FFPAUX_SMOOTH) {
							ffpContext.ffpNormal3f(sinTheta * firstNormalXY, cosTheta * firstNormalXY, firstNormalZ);
						}
						
						if (orientation_param == FFPAUX_OUTSIDE) {
							if (tex_coords_param == 1) {
								// Here t = 1 - stack/stacks, so the +Z pole gets t = 1 and the -Z
								// pole t = 0. s runs from 1 down towards 0 around the sphere.
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)(stack + 1) / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)(stack + 1) / stacks);
							}

							ffpContext.ffpVertex3f(radiusHigh * sinTheta, radiusHigh * cosTheta, zHigh);
						}
						else {
							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
							}

							ffpContext.ffpVertex3f(radiusLow * sinTheta, radiusLow * cosTheta, zLow);
						}
						
						switch (shade_type_param) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(sinTheta * secondNormalXY, cosTheta * secondNormalXY, secondNormalZ);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(sinHalf * secondNormalXY, cosHalf * secondNormalXY, secondNormalZ);
								break;
							default:
								break;
						}
						
						if (orientation_param == FFPAUX_OUTSIDE) {
							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
							}

							ffpContext.ffpVertex3f(radiusLow * sinTheta, radiusLow * cosTheta, zLow);
						}
						else {
							if (tex_coords_param == 1) {
								ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)(stack + 1) / stacks);
								ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)(stack + 1) / stacks);
							}

							ffpContext.ffpVertex3f(radiusHigh * sinTheta, radiusHigh * cosTheta, zHigh);
						}
					}
					ffpContext.ffpEnd();
				}
				return;
			// For the sphere, the line and silhouette styles draw the same latitude rings and
			// longitude lines.
			case FFPAUX_LINE:
			case FFPAUX_SILHOUETTE:
				// Latitude rings
				for (int stack = 1; stack < stacks; stack++) {
					// Poles are skipped (stack 1 to stacks - 1) because a ring there would have
					// radius 0. With stacks = 1 no rings are drawn, only longitude lines.
					float phi = 3.1415927f * stack / stacks;
					float ringRadius = (float)(radius * Math.sin(phi));
					float z = (float)(radius * Math.cos(phi));
					switch( shade_type_param ) {
						case FFPAUX_SMOOTH:
						case FFPAUX_FLAT:
							ringNormal0 = (float)Math.sin(phi) * normalSign;
							ringNormal1 = (float)Math.cos(phi) * normalSign;
							break;
						default:
							break;
					}

					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int slice = 0; slice <= slices; slice++) {
						float theta;
						// At slice == slices theta is set to 0, so the strip's last point equals
						// its first and the ring closes exactly.
						if (slice == slices) {
							theta = 0.0f;
						}
						else {
							theta = 6.2831855f * slice / slices;
						}
						float halfTheta = 6.2831855f * (slice - 0.5f) / slices;
						float sinTheta = (float)Math.sin(theta);
						float cosTheta = (float)Math.cos(theta);
						float sinHalf = (float)Math.sin(halfTheta);
						float cosHalf = (float)Math.cos(halfTheta);
						switch( shade_type_param ) {
							case FFPAUX_SMOOTH:
								ffpContext.ffpNormal3f(sinTheta * ringNormal0, cosTheta * ringNormal0, ringNormal1);
								break;
							case FFPAUX_FLAT:
								ffpContext.ffpNormal3f(sinHalf * ringNormal0, cosHalf * ringNormal0, ringNormal1);
								break;
							default:
								break;
						}
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
						}
						ffpContext.ffpVertex3f(ringRadius * sinTheta, ringRadius * cosTheta, z);
					}
					ffpContext.ffpEnd();
				}
				// Longitude lines
				for (int slice = 0; slice < slices; slice++) {
					float theta = 6.2831855f * slice / slices;
					float sinTheta = (float)Math.sin(theta);
					float cosTheta = (float)Math.cos(theta);
					switch( shade_type_param ) {
						case FFPAUX_SMOOTH:
						case FFPAUX_FLAT:
							// For longitude lines, ringNormal0 and ringNormal1 are reused to hold
							// this meridian's sinθ and cosθ times normalSign.
							ringNormal0 = sinTheta * normalSign;
							ringNormal1 = cosTheta * normalSign;
							break;
						default:
							break;
					}
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int stack = 0; stack <= stacks; stack++) {
						switch( shade_type_param ) {
							case FFPAUX_SMOOTH:
							{
								float normalPhi = 3.1415927f * stack / stacks;
								float sinPhi = (float)Math.sin(normalPhi) * normalSign;
								float cosPhi = (float)Math.cos(normalPhi) * normalSign;
								ffpContext.ffpNormal3f(ringNormal0 * sinPhi, ringNormal1 * sinPhi, cosPhi);
								break;
							}
							case FFPAUX_FLAT:
							{
								// FFPAUX_FLAT places the normal half a stack earlier in latitude; at
								// stack 0 that is -π/(2 · stacks).
								float normalPhi = 3.1415927f * (stack - 0.5f) / stacks;
								float sinPhi = (float)Math.sin(normalPhi) * normalSign;
								float cosPhi = (float)Math.cos(normalPhi) * normalSign;
								ffpContext.ffpNormal3f(ringNormal0 * sinPhi, ringNormal1 * sinPhi, cosPhi);
								break;
							}
							default:
								break;
						}
						float phi = 3.1415927f * stack / stacks;
						if (tex_coords_param == 1) {
							ffpContext.ffpDMTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
							ffpContext.ffpTexCoord2f(1.0f - (float)slice / slices, 1.0f - (float)stack / stacks);
						}
						// Each longitude runs from the +Z pole at stack 0 to the -Z pole, with
						// stacks + 1 points.
						ffpContext.ffpVertex3f(sinTheta * (float)(radius * Math.sin(phi)), cosTheta * (float)(radius * Math.sin(phi)), (float)(radius * Math.cos(phi)));
					}
					ffpContext.ffpEnd();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws a disk (ring) shape
	 */
	public final void auxDisk(float innerRadius, float outerRadius, int slices, int loops, 
			int draw_param, int orientation_param, int shade_type_param, int tex_coords_param) {
		// A full disk is a partial disk starting at 0° with a 360° sweep. auxPartialDisk then uses
		// slices segments and reuses angle 0 to close the circle.
		auxPartialDisk(innerRadius, outerRadius, slices, loops, 0.0f, 360.0f, 
			draw_param, orientation_param, shade_type_param, tex_coords_param);
	}
	
	/**
	 * Draws a partial disk shape
	 */
	public final void auxPartialDisk(float innerRadius, float outerRadius, int slices, int loops, 
			float startAngle, float sweepAngle, int draw_param, int orientation_param, 
			int shade_type_param, int tex_coords_param) {
		float texRadius = 0.0f;
		float nextTexRadius = 0.0f;
		// outerRadius must be positive and innerRadius must lie between 0 and outerRadius.
		// innerRadius equal to outerRadius is allowed; the line and silhouette styles draw it as a
		// single circle.
		if ((slices < 2) || (loops <= 0) || (outerRadius <= 0.0) || (innerRadius < 0.0) || (innerRadius > outerRadius)) {
			FFP.throwError(FFP_INVALID_VALUE, "auxDisk() or auxPartialDisk() one or more parameters are too small");
			return;
		}
		
		// Clamp and normalize sweep angle; a sweep of -360 or less is a full circle from 0
		if (sweepAngle <= -360.0f) {
			// Example: start 30 with sweep -90 becomes start -60 with sweep 90 through the sign
			// flip below. A sweep of 400 is clamped to 360, and then start is reset to 0.
			sweepAngle = 360.0f;
		}
		if (sweepAngle > 360.0f) {
			sweepAngle = 360.0f;
		}
		if (sweepAngle == 360.0f) {
			startAngle = 0.0f;
		}
		
		// A negative sweep becomes the same arc traced forwards: the start moves to the arc's
		// other end and the sweep becomes positive.
		if (sweepAngle < 0.0) {
			startAngle += sweepAngle;
			sweepAngle = -sweepAngle;
		}
		
		int sliceCount;
		
		// A full circle uses slices spokes, because a spoke at 360° would repeat the one at 0°. A
		// partial arc needs slices + 1 to include both ends; slices 4 with sweep 90 gives 5 spokes
		// 22.5° apart.
		if (sweepAngle == 360.0f) {
			sliceCount = slices;
		}
		else {
			sliceCount = slices + 1;
		}
		
		float deltaRadius = outerRadius - innerRadius;
		// Converts degrees to radians. Each segment adds sweepAngle·π/180/slices to this start.
		float startRad = (startAngle / 180.0f) * 3.1415927f;
		// The normal is set once, before any begin, and covers every vertex that follows: +Z for
		// FFPAUX_OUTSIDE, -Z otherwise. It is set only for shade types FFPAUX_SMOOTH and FFPAUX_FLAT.
		switch (shade_type_param) {
			case FFPAUX_SMOOTH:
			case FFPAUX_FLAT:
				if (orientation_param == FFPAUX_OUTSIDE) {
					ffpContext.ffpNormal3f(0.0f, 0.0f, 1.0f);
				}
				else {
					ffpContext.ffpNormal3f(0.0f, 0.0f, -1.0f);
				}
				break;
			default:
				break;
		}
		
		switch (draw_param) {
			case FFPAUX_POINT:
				// Points
				ffpContext.ffpBegin(FFP_POINTS);
				// Points go spoke by spoke, from the outer radius inwards, with loops + 1 points
				// per spoke.
				for (int segment = 0; segment < sliceCount; segment++) {
					float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
					float sinCur;
					float cosCur;
					
					if ((sweepAngle == 360.0) && (segment == slices)) {
						sinCur = startRad;
						cosCur = startRad + 1.0f;
					}
					else {
						sinCur = (float)Math.sin(theta);
						cosCur = (float)Math.cos(theta);
					}

					for (int ring = 0; ring <= loops; ring++) {
						// Ring 0 is the outer edge and ring = loops is the inner edge. For
						// example, outer 2, inner 1 and loops 2 give radii 2, 1.5 and 1.
						float radius = outerRadius - deltaRadius * ((float)ring / loops);
						
						if( tex_coords_param == 1 )
						{
							// The texture maps the outer circle onto a circle of diameter 1
							// centred at (0.5, 0.5). Radius 1 with an outer radius of 2 gives
							// 0.25, so angle 0 (sin 0, cos 1) lands at (0.5, 0.75).
							float pointTexRadius = radius / outerRadius / 2.0f;

							ffpContext.ffpDMTexCoord2f( pointTexRadius*sinCur + 0.5f, pointTexRadius*cosCur + 0.5f );
							ffpContext.ffpTexCoord2f( pointTexRadius*sinCur + 0.5f, pointTexRadius*cosCur + 0.5f );
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
					}
				}
				ffpContext.ffpEnd();
				return;
			case FFPAUX_FILL:
			{
				int ringCount;
				// With no hole, the innermost ring is drawn as a triangle fan from the centre
				// rather than as a quad strip that would shrink to a point, so the strips below
				// cover one ring fewer.
				if (innerRadius == 0.0) {
					// Center fan for the innermost ring
					ringCount = loops - 1;
					ffpContext.ffpBegin(FFP_TRIANGLE_FAN);
					
					if( tex_coords_param == 1 ){ ffpContext.ffpDMTexCoord2f( 0.5f, 0.5f ); ffpContext.ffpTexCoord2f( 0.5f, 0.5f ); }
					ffpContext.ffpVertex3f(0.0f, 0.0f, 0.0f);
					
					// The fan's rim is the ring just outside the centre. For inner 0, outer 3 and
					// loops 3 it has radius 1, and the strips then cover 3→2 and 2→1. With loops =
					// 1 the fan reaches the outer edge and no strips follow.
					float radius = outerRadius - deltaRadius * ((float)ringCount / loops);

					if( tex_coords_param == 1 ) texRadius = radius / outerRadius / 2.0f;

					// The fan walks slices + 1 rim points, so the last triangle closes back onto
					// the first rim point.
					for (int segment = 0; segment <= slices; segment++) {
						float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
						float sinCur;
						float cosCur;

						// For a 360° sweep startAngle was reset to 0, so startRad is 0 and this
						// gives sin 0, cos 1, exactly the angle-0 values. The last rim point
						// therefore lands on the first one with no rounding drift.
						if ((sweepAngle == 360.0) && (segment == slices)) {
							sinCur = startRad;
							cosCur = startRad + 1.0f;
						}
						else {
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
						}
						
						if( tex_coords_param == 1 )
						{
							ffpContext.ffpDMTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f );
							ffpContext.ffpTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f );
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
					}
					ffpContext.ffpEnd();
				}
				else {
					ringCount = loops;
				}

				// Each pass draws the band between radius and nextRadius as a quad strip, outer
				// point first and then inner, with slices + 1 pairs per band.
				for( int rad = 0; rad < ringCount; rad++ )
				{
					float radius = outerRadius - deltaRadius * ((float)rad / loops);
					float nextRadius = outerRadius - deltaRadius * ((float)(rad+1) / loops);

					if( tex_coords_param == 1 )
					{
						texRadius = radius / outerRadius / 2.0f;
						nextTexRadius = nextRadius / outerRadius / 2.0f;
					}

					ffpContext.ffpBegin(FFP_QUAD_STRIP);

					for( int segment=0;segment<=slices;segment++ )
					{
						float theta=startRad+(3.1415927f*sweepAngle/180.0f)*segment/slices;
						float sinCur;
						float cosCur;
						if( (sweepAngle==360.0)&&(segment==slices) )
							{
							sinCur=startRad;
							cosCur=startRad+1.0f;
							}
						else
							{
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
							}

						if( tex_coords_param==1 ){ ffpContext.ffpDMTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); ffpContext.ffpTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); }
						ffpContext.ffpVertex3f(radius*sinCur,radius*cosCur,0.0f);

						if( tex_coords_param==1 ){ ffpContext.ffpDMTexCoord2f( nextTexRadius*sinCur + 0.5f, nextTexRadius*cosCur + 0.5f ); ffpContext.ffpTexCoord2f( nextTexRadius*sinCur + 0.5f, nextTexRadius*cosCur + 0.5f ); }
						ffpContext.ffpVertex3f(nextRadius*sinCur,nextRadius*cosCur,0.0f);
					}

				ffpContext.ffpEnd();
				}
				return;
			}
			case FFPAUX_LINE:
				// When both radii match, every ring would lie on the same circle and the radial
				// lines would have no length, so one circle is drawn and the method returns. Its
				// texture circle spans the full 0-to-1 range.
				if (innerRadius == outerRadius) {
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					
					for (int segment = 0; segment <= slices; segment++) {
						float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
						float sinCur;
						float cosCur;
						
						if ((sweepAngle == 360.0) && (segment == slices)) {
							sinCur = startRad;
							cosCur = startRad + 1.0f;
						}
						else {
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
						}
						
						if( tex_coords_param==1 ){ ffpContext.ffpDMTexCoord2f( sinCur/2.0f + 0.5f, cosCur/2.0f + 0.5f ); ffpContext.ffpTexCoord2f( sinCur/2.0f + 0.5f, cosCur/2.0f + 0.5f ); }
						ffpContext.ffpVertex3f(innerRadius * sinCur, innerRadius * cosCur, 0.0f);
					}
					ffpContext.ffpEnd();
					return;
				}
				
				// Otherwise loops + 1 concentric arcs are drawn first, then sliceCount radial
				// lines running from the outer edge to the inner edge.
				for (int ring = 0; ring <= loops; ring++) {
					float radius = outerRadius - deltaRadius * ((float)ring / loops);
					
					if( tex_coords_param==1 ) texRadius = radius / outerRadius / 2.0f;

					ffpContext.ffpBegin(FFP_LINE_STRIP);
					
					for (int segment = 0; segment <= slices; segment++) {
						float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
						float sinCur;
						float cosCur;
						
						if ((sweepAngle == 360.0) && (segment == slices)) {
							sinCur = startRad;
							cosCur = startRad + 1.0f;
						}
						else {
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
						}
						
						if( tex_coords_param==1 ){ ffpContext.ffpDMTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); ffpContext.ffpTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); }
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
					}
					ffpContext.ffpEnd();
				}
				
				// Full circles get slices radial lines; partial arcs get slices + 1, so both
				// straight edges appear.
				for (int segment = 0; segment < sliceCount; segment++) {
					float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
					float sinCur;
					float cosCur;
					
					if ((sweepAngle == 360.0) && (segment == slices)) {
						sinCur = startRad;
						cosCur = startRad + 1.0f;
					}
					else {
						sinCur = (float)Math.sin(theta);
						cosCur = (float)Math.cos(theta);
					}
					
					ffpContext.ffpBegin(FFP_LINE_STRIP);
					for (int ring = 0; ring <= loops; ring++) {
						float radius = outerRadius - deltaRadius * ((float)ring / loops);
						if( tex_coords_param==1 )
						{
							float lineTexRadius = radius / outerRadius / 2.0f;

							ffpContext.ffpDMTexCoord2f( lineTexRadius*sinCur + 0.5f, lineTexRadius*cosCur + 0.5f );
							ffpContext.ffpTexCoord2f( lineTexRadius*sinCur + 0.5f, lineTexRadius*cosCur + 0.5f );
						}
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
					}
					ffpContext.ffpEnd();
				}
				return;
			case FFPAUX_SILHOUETTE:
				// Radial edges of a partial disk
				if (sweepAngle < 360.0) {
					for (int segment = 0; segment <= slices; segment += slices) {
						float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
						float sinCur;
						float cosCur;
						
						if ((sweepAngle == 360.0) && (segment == slices)) {
							sinCur = startRad;
							cosCur = startRad + 1.0f;
						}
						else {
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
						}
						
						ffpContext.ffpBegin(FFP_LINE_STRIP);
						for (int ring = 0; ring <= loops; ring++) {
							float radius = outerRadius - deltaRadius * ((float)ring / loops);
							if( tex_coords_param==1 )
							{
								texRadius = radius / outerRadius / 2.0f;

								ffpContext.ffpDMTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f );
								ffpContext.ffpTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f );
							}
							ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
						}
						ffpContext.ffpEnd();
					}
				}
				// Outer and inner boundary
				for (int ring = 0; ring <= loops; ring += loops) {
					// Stepping by loops visits ring 0 (outer) and ring = loops (inner). When the
					// radii are equal, the break after the first pass keeps the same circle from
					// being drawn twice.
					float radius = outerRadius - deltaRadius * ((float)ring / loops);
					
					if( tex_coords_param==1 ) texRadius = radius / outerRadius / 2.0f;

					ffpContext.ffpBegin(FFP_LINE_STRIP);
					
					for (int segment = 0; segment <= slices; segment++) {
						float theta = startRad + (3.1415927f * sweepAngle / 180.0f) * segment / slices;
						float sinCur;
						float cosCur;
						
						if ((sweepAngle == 360.0) && (segment == slices)) {
							sinCur = startRad;
							cosCur = startRad + 1.0f;
						}
						else {
							sinCur = (float)Math.sin(theta);
							cosCur = (float)Math.cos(theta);
						}
						
						if( tex_coords_param==1 ){ ffpContext.ffpDMTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); ffpContext.ffpTexCoord2f( texRadius*sinCur + 0.5f, texRadius*cosCur + 0.5f ); }
						ffpContext.ffpVertex3f(radius * sinCur, radius * cosCur, 0.0f);
					}
					ffpContext.ffpEnd();
					if (innerRadius == outerRadius) {
						break;
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Helper method to draw torus quads; outerRadius is the ring radius, innerRadius the tube radius
	 */
	private void drawTorusQuads(float innerRadius, float outerRadius, int nsides, int rings, int draw_mode) {
		// TWO_PI is used only for texture coordinates, which run from 0 at ring 0 towards 1 at the
		// far edge of the last ring.
		final float TWO_PI = 2.0f * (float)Math.PI;
		
		for (int ring = 0; ring < rings; ring++) {
			// theta steps around the ring and phi around the tube. A point sits at distance
			// outerRadius + innerRadius·cos(phi) from the z axis, at height innerRadius·sin(phi).
			// Example: outer 2, inner 0.5, theta 0, phi 0 gives (2.5, 0, 0). y uses -sin(theta),
			// so the rings advance clockwise as seen from +Z.
			float theta = ring * 2.0f * 3.1415927f / rings;
			float nextTheta = (ring + 1) * 2.0f * 3.1415927f / rings;
			
			for (int side = 0; side < nsides; side++) {
				float phi = side * 2.0f * 3.1415927f / nsides;
				float nextPhi = (side + 1) * 2.0f * 3.1415927f / nsides;
				
				// Calculate 4 vertices of the quad
				torusP00[0] = FastMath.cos(theta) * (outerRadius + innerRadius * FastMath.cos(phi));
				torusP00[1] = -FastMath.sin(theta) * (outerRadius + innerRadius * FastMath.cos(phi));
				torusP00[2] = innerRadius * FastMath.sin(phi);
				
				torusP10[0] = FastMath.cos(nextTheta) * (outerRadius + innerRadius * FastMath.cos(phi));
				torusP10[1] = -FastMath.sin(nextTheta) * (outerRadius + innerRadius * FastMath.cos(phi));
				torusP10[2] = innerRadius * FastMath.sin(phi);
				
				torusP11[0] = FastMath.cos(nextTheta) * (outerRadius + innerRadius * FastMath.cos(nextPhi));
				torusP11[1] = -FastMath.sin(nextTheta) * (outerRadius + innerRadius * FastMath.cos(nextPhi));
				torusP11[2] = innerRadius * FastMath.sin(nextPhi);
				
				torusP01[0] = FastMath.cos(theta) * (outerRadius + innerRadius * FastMath.cos(nextPhi));
				torusP01[1] = -FastMath.sin(theta) * (outerRadius + innerRadius * FastMath.cos(nextPhi));
				torusP01[2] = innerRadius * FastMath.sin(nextPhi);
				
				// Calculate normals
				torusN00[0] = FastMath.cos(theta) * FastMath.cos(phi);
				// Each normal is the unit direction from the tube's centre circle to the point,
				// (cosθ cosφ, -sinθ cosφ, sinφ). Its length is 1 for any angles, so no
				// normalization step is needed.
				torusN00[1] = -FastMath.sin(theta) * FastMath.cos(phi);
				torusN00[2] = FastMath.sin(phi);
				
				torusN10[0] = FastMath.cos(nextTheta) * FastMath.cos(phi);
				torusN10[1] = -FastMath.sin(nextTheta) * FastMath.cos(phi);
				torusN10[2] = FastMath.sin(phi);
				
				torusN11[0] = FastMath.cos(nextTheta) * FastMath.cos(nextPhi);
				torusN11[1] = -FastMath.sin(nextTheta) * FastMath.cos(nextPhi);
				torusN11[2] = FastMath.sin(nextPhi);
				
				torusN01[0] = FastMath.cos(theta) * FastMath.cos(nextPhi);
				torusN01[1] = -FastMath.sin(theta) * FastMath.cos(nextPhi);
				torusN01[2] = FastMath.sin(nextPhi);
				
				// Draw quad
				ffpContext.ffpBegin(draw_mode);
					// Corners are sent as P01, P11, P10, P00, each preceded by its texture calls
					// and normal. This order fixes the quad's winding, and with FFP_LINE_LOOP the
					// fourth corner joins back to the first.
					ffpContext.ffpDMTexCoord2f(theta / TWO_PI, nextPhi / TWO_PI);
					ffpContext.ffpTexCoord2f(theta / TWO_PI, nextPhi / TWO_PI);
					ffpContext.ffpNormal3fv(torusN01);
					ffpContext.ffpVertex3fv(torusP01);
					
					ffpContext.ffpDMTexCoord2f(nextTheta / TWO_PI, nextPhi / TWO_PI);
					ffpContext.ffpTexCoord2f(nextTheta / TWO_PI, nextPhi / TWO_PI);
					ffpContext.ffpNormal3fv(torusN11);
					ffpContext.ffpVertex3fv(torusP11);
					
					ffpContext.ffpDMTexCoord2f(nextTheta / TWO_PI, phi / TWO_PI);
					ffpContext.ffpTexCoord2f(nextTheta / TWO_PI, phi / TWO_PI);
					ffpContext.ffpNormal3fv(torusN10);
					ffpContext.ffpVertex3fv(torusP10);
					
					ffpContext.ffpDMTexCoord2f(theta / TWO_PI, phi / TWO_PI);
					ffpContext.ffpTexCoord2f(theta / TWO_PI, phi / TWO_PI);
					ffpContext.ffpNormal3fv(torusN00);
					ffpContext.ffpVertex3fv(torusP00);
				ffpContext.ffpEnd();
			}
		}
	}
	
	/**
	 * Calculates face normal from three vertices
	 */
	public static float[] auxFaceNormal333fv(float[] v1, float[] v2, float[] v3) {
		// Bad input is reported through FFP.throwError, and if that call returns, this method
		// returns null, so callers can receive null.
		if (v1 == null || v2 == null || v3 == null) {
			FFP.throwError(FFP_NULL_POINTER, "auxFaceNormal333fv(v1, v2, v3)");
			return null;
		}
		
		if (v1.length < 3 || v2.length < 3 || v3.length < 3) {
			FFP.throwError(FFP_INVALID_PARAM, "auxFaceNormal333fv(v1, v2, v3)");
			return null;
		}
		
		// A new array is allocated on each call; the four-argument overload writes into an array
		// the caller supplies instead.
		float[] normal = new float[3];
		
		// Calculate cross product: (v2 - v1) × (v3 - v1)
		normal[0] = (v2[1] - v1[1]) * (v3[2] - v1[2]) - (v2[2] - v1[2]) * (v3[1] - v1[1]);
		normal[1] = (v2[2] - v1[2]) * (v3[0] - v1[0]) - (v2[0] - v1[0]) * (v3[2] - v1[2]);
		normal[2] = (v2[0] - v1[0]) * (v3[1] - v1[1]) - (v2[1] - v1[1]) * (v3[0] - v1[0]);
		
		// Normalize
		float magnitude = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		// Collinear or repeated points give magnitude 0. The zero vector is then returned as it
		// is, with no division.
		if (magnitude > 0.0f) {
			float inverse = 1.0f / magnitude;
			normal[0] *= inverse;
			normal[1] *= inverse;
			normal[2] *= inverse;
		}
		
		return normal;
	}
	
	/**
	 * Calculates face normal from three vertices and stores result in provided array.
	 */
	public static void auxFaceNormal333fv(float[] v1, float[] v2, float[] v3, float[] dest) {
		// Same checks and maths as the returning overload, except that dest must be non-null with
		// at least 3 entries. If any check fails, dest is left unchanged.
		if (v1 == null || v2 == null || v3 == null) {
			FFP.throwError(FFP_NULL_POINTER, "auxFaceNormal333fv(v1, v2, v3)");
			return;
		}
		
		if (v1.length < 3 || v2.length < 3 || v3.length < 3) {
			FFP.throwError(FFP_INVALID_PARAM, "auxFaceNormal333fv(v1, v2, v3)");
			return;
		}
		
		if (dest == null) {
			FFP.throwError(FFP_NULL_POINTER, "auxFaceNormal333fv(dest)");
			return;
		}
		
		if (dest.length < 3) {
			FFP.throwError(FFP_INVALID_PARAM, "auxFaceNormal333fv(dest)");
			return;
		}
		
		// Calculate cross product: (v2 - v1) × (v3 - v1)
		dest[0] = (v2[1] - v1[1]) * (v3[2] - v1[2]) - (v2[2] - v1[2]) * (v3[1] - v1[1]);
		dest[1] = (v2[2] - v1[2]) * (v3[0] - v1[0]) - (v2[0] - v1[0]) * (v3[2] - v1[2]);
		dest[2] = (v2[0] - v1[0]) * (v3[1] - v1[1]) - (v2[1] - v1[1]) * (v3[0] - v1[0]);
		
		// Normalize
		float magnitude = (float) Math.sqrt(dest[0] * dest[0] + dest[1] * dest[1] + dest[2] * dest[2]);
		if (magnitude > 0.0f) {
			float inverse = 1.0f / magnitude;
			dest[0] *= inverse;
			dest[1] *= inverse;
			dest[2] *= inverse;
		}
	}
	
	/**
	 * Sets up a 2D orthographic projection matrix
	 */
	public final void auxOrtho2D(float left, float right, float bottom, float top) {
		// Near and far are fixed at -1 and 1, so geometry drawn at z = 0 lies between them.
		ffpContext.ffpOrtho(left, right, bottom, top, -1.0f, 1.0f);
	}
	
	/**
	 * Sets up a perspective projection matrix
	 */
	public final void auxPerspective(float fov, float aspect, float zNear, float zFar) {
		float top, bottom, left, right;
		
		// fov is the full vertical angle in degrees, and fov·π/360 is half of it in radians.
		// Example: fov 90, zNear 1 and aspect 2 give top 1, bottom -1, left -2, right 2. A zNear
		// of 0 makes all four edges 0.
		top = (float) (zNear * Math.tan(fov * Math.PI / 360.0));
		bottom = -top;
		left = bottom * aspect;
		right = top * aspect;
		
		ffpContext.ffpFrustum(left, right, bottom, top, zNear, zFar);
	}
	
	/**
	 * Scratch matrix for auxPickMatrix
	 */
	private float[] pickMatrix = new float[16];
	
	/**
	 * Sets up a picking matrix
	 */
	public final void auxPickMatrix(float x, float y, float width, float height, int[] viewport) {
		// Checked before any matrix maths, so a bad viewport leaves the current matrix untouched.
		if (viewport == null) {
			FFP.throwError(FFP_NULL_POINTER, "auxPickMatrix(viewport)");
			return;
		}
		
		if (viewport.length < 4) {
			FFP.throwError(FFP_INVALID_PARAM, "auxPickMatrix(viewport)");
			return;
		}
		
		// sx and sy scale the pick region up to the whole viewport, and tx and ty shift its centre
		// (x, y) to the middle. Example: viewport (0, 0, 100, 100) with a 10×10 region at (50, 50)
		// gives sx = sy = 10 and tx = ty = 0. A width or height of 0 would divide by zero.
		float sx = viewport[2] / width;
		float sy = viewport[3] / height;
		float tx = (viewport[2] + 2 * (viewport[0] - x)) / width;
		float ty = (viewport[3] + 2 * (viewport[1] - y)) / height;
		
		// Build scale and translation matrix
		pickMatrix[0] = sx;
		pickMatrix[5] = sy;
		// Only six slots are ever written. The other ten keep the zeros from allocation, so the
		// matrix holds just the scale and the x/y translation.
		pickMatrix[10] = 1.0f;
		pickMatrix[12] = tx;
		pickMatrix[13] = ty;
		pickMatrix[15] = 1.0f;
		
		// This multiplies into whatever matrix is current, so its effect depends on what the
		// caller loaded beforehand.
		ffpContext.ffpMultMatrixf(pickMatrix);
	}
	
	/**
	 * Projects 3D coordinates to window coordinates
	 */
	private float[] homogeneousVec = new float[4];
	
	/**
	 * Returns 1 on every path. win needs at least 3 entries and viewport at least 4.
	 */
	public final int auxProject(float objx, float objy, float objz, float[] model, float[] proj, int[] viewport, float[] win) {
		// homogeneousVec is an instance field that auxUnProject also uses, so the two methods
		// overwrite each other's values.
		homogeneousVec[0] = objx;
		homogeneousVec[1] = objy;
		homogeneousVec[2] = objz;
		homogeneousVec[3] = 1.0f;
		
		// Transpose both matrices before use
		float[] cols_mp = MatrixUtil.transposed(proj);
		float[] cols_mm = MatrixUtil.transposed(model);

		// vec = proj * (model * vec)
		homogeneousVec = MatrixUtil.multiplyVector(cols_mp, MatrixUtil.multiplyVector(cols_mm, homogeneousVec));
		
		// Perspective divide
		float w = 1.0f / homogeneousVec[3];
		// Dividing by w turns clip coordinates into normalized device coordinates, which lie
		// between -1 and 1 for visible points. A w of 0 gives infinities.
		homogeneousVec[0] *= w;
		homogeneousVec[1] *= w;
		homogeneousVec[2] *= w;
		
		// Map to window coordinates (viewport)
		win[0] = viewport[0] + (1.0f + homogeneousVec[0]) * viewport[2] / 2.0f;
		// Example: NDC x = 0 with viewport (0, 0, 640, 480) gives window x = 320, and NDC -1 maps
		// to the viewport's left edge. Depth is mapped from -1..1 to 0..1.
		win[1] = viewport[1] + (1.0f + homogeneousVec[1]) * viewport[3] / 2.0f;
		win[2] = (1.0f + homogeneousVec[2]) / 2.0f;
		
		return 1;
	}
	
	/**
	 * Unprojects window coordinates to 3D object coordinates
	 */
	private float[] projectionMatrix = new float[16];
	private float[] unprojectVec = new float[4];
	
	/**
	 * Reverses auxProject's mapping: the window position goes back to -1..1, through the inverse
	 * of the combined matrix, then a divide by w. It returns 0 and leaves obj unchanged when w is
	 * 0.
	 */
	public final int auxUnProject(float winx, float winy, float winz, float[] model, float[] proj, int[] viewport, float[] obj) {
		// Convert window to normalized device coordinates
		homogeneousVec[0] = (winx - viewport[0]) * 2.0f / viewport[2] - 1.0f;
		// Example: winx 320 in viewport (0, 0, 640, 480) gives 0, and winz 0.5 also gives 0.
		homogeneousVec[1] = (winy - viewport[1]) * 2.0f / viewport[3] - 1.0f;
		homogeneousVec[2] = winz * 2.0f - 1.0f;
		homogeneousVec[3] = 1.0f;
		
		// Transpose both matrices before use
		float[] projHom = MatrixUtil.transposed(proj);
		float[] modelHom = MatrixUtil.transposed(model);
		
		// projectionMatrix is replaced by the array that concat returns from the two transposed
		// matrices, and the inverse is taken of that result.
		projectionMatrix = MatrixUtil.concat(projHom, modelHom);
		
		// Compute inverse
		float[] inverseMatrix = MatrixUtil.invert(projectionMatrix);
		
		// Transform by inverse
		unprojectVec = MatrixUtil.multiplyVector(inverseMatrix, homogeneousVec);
		
		if (unprojectVec[3] == 0.0f) {
			return 0;
		}
		
		float w = 1.0f / unprojectVec[3];
		obj[0] = unprojectVec[0] * w;
		obj[1] = unprojectVec[1] * w;
		obj[2] = unprojectVec[2] * w;
		
		return 1;
	}
	
	/**
	 * Sets up a look-at view matrix
	 */
	private float[] lookAtMatrix = new float[16];
	private float[] lookRight = new float[3];
	private float[] lookUp = new float[3];
	private float[] lookForward = new float[3];
	
	/**
	 * Builds a camera basis from eye, center and up and multiplies it into the current matrix,
	 * followed by a translation by -eye.
	 */
	public final void auxLookAt(float eyex, float eyey, float eyez, float centerx, float centery, float centerz, float upx, float upy, float upz) {
		// Forward vector points from the center to the eye
		lookForward[0] = eyex - centerx;
		lookForward[1] = eyey - centery;
		lookForward[2] = eyez - centerz;
		
		float mag = (float) Math.sqrt(lookForward[0] * lookForward[0] + lookForward[1] * lookForward[1] + lookForward[2] * lookForward[2]);
		// If eye equals center, forward stays the zero vector, and the cross products below then
		// make right and up zero as well.
		if (mag != 0.0f) {
			lookForward[0] /= mag;
			lookForward[1] /= mag;
			lookForward[2] /= mag;
		}
		
		// Set up up vector
		lookUp[0] = upx;
		lookUp[1] = upy;
		lookUp[2] = upz;
		
		// Cross product: right = up x forward
		lookRight[0] = lookUp[1] * lookForward[2] - lookUp[2] * lookForward[1];
		lookRight[1] = -lookUp[0] * lookForward[2] + lookUp[2] * lookForward[0];
		lookRight[2] = lookUp[0] * lookForward[1] - lookUp[1] * lookForward[0];
		
		// Recompute up vector: up = forward x right
		lookUp[0] = lookForward[1] * lookRight[2] - lookForward[2] * lookRight[1];
		// Recomputing up from forward and right makes it perpendicular to both, even when the
		// given up was tilted.
		lookUp[1] = -lookForward[0] * lookRight[2] + lookForward[2] * lookRight[0];
		lookUp[2] = lookForward[0] * lookRight[1] - lookForward[1] * lookRight[0];
		
		// Normalize
		mag = (float) Math.sqrt(lookRight[0] * lookRight[0] + lookRight[1] * lookRight[1] + lookRight[2] * lookRight[2]);
		// Before normalizing, right's length is |up| times the sine of the angle between up and
		// forward, so up need not be unit length. An up parallel to forward leaves right as the
		// zero vector, and it stays zero here.
		if (mag != 0.0f) {
			lookRight[0] /= mag;
			lookRight[1] /= mag;
			lookRight[2] /= mag;
		}
		
		mag = (float) Math.sqrt(lookUp[0] * lookUp[0] + lookUp[1] * lookUp[1] + lookUp[2] * lookUp[2]);
		if (mag != 0.0f) {
			lookUp[0] /= mag;
			lookUp[1] /= mag;
			lookUp[2] /= mag;
		}
		
		// Build the matrix
		lookAtMatrix[0] = lookRight[0];
		// Indices 0, 4 and 8 take right; 1, 5 and 9 take up; 2, 6 and 10 take forward. Each basis
		// vector is spread with a stride of four rather than filling four consecutive slots.
		lookAtMatrix[1] = lookUp[0];
		lookAtMatrix[2] = lookForward[0];
		lookAtMatrix[3] = 0.0f;
		
		lookAtMatrix[4] = lookRight[1];
		lookAtMatrix[5] = lookUp[1];
		lookAtMatrix[6] = lookForward[1];
		lookAtMatrix[7] = 0.0f;
		
		lookAtMatrix[8] = lookRight[2];
		lookAtMatrix[9] = lookUp[2];
		lookAtMatrix[10] = lookForward[2];
		lookAtMatrix[11] = 0.0f;
		
		// No translation is stored in this matrix; the eye offset is applied by the separate call
		// below.
		lookAtMatrix[12] = 0.0f;
		lookAtMatrix[13] = 0.0f;
		lookAtMatrix[14] = 0.0f;
		lookAtMatrix[15] = 1.0f;
		
		// The rotation is multiplied in before the -eye translation. Rotation and translation do
		// not commute, so swapping these two calls would change the resulting view.
		ffpContext.ffpMultMatrixf(lookAtMatrix);
		
		// Apply translation
		ffpContext.ffpTranslatef(-eyex, -eyey, -eyez);
	}
}
