/*
 * Holds the surface colours that Lighting's shade methods read, each with a channel average for
 * the single-intensity path. setMaterialParam updates a colour together with its average and
 * rebuilds the specular power table whenever shininess changes.
 */
package dalrera;

/**
 * Material (surface) ambient/diffuse/specular/emission colours with their
 * averaged intensities, plus shininess and a precomputed power table for
 * the specular term.
 */
final class Material extends ContextOwner implements FFPC {
	int[] ambient;
	int[] diffuse;
	int[] specular;
	int[] emission;
	/**
	 * Averages of the matching colour arrays, read by shadeMono; each must change with its array,
	 * as setMaterialParam does.
	 */
	int ambientBits;
	int diffuseBits;
	int specularBits;
	int emissionBits;
	int shininess;
	float specularNormalization;
	float[] powerTable;

	Material(RenderContext context) {
		super(context);
		this.ambient = new int[] { 7, 7, 7 };
		this.diffuse = new int[] { 156, 156, 156 };
		this.specular = new int[3];
		this.emission = new int[3];
		this.ambientBits = 7;
		this.diffuseBits = 156;
		this.specularBits = 0;
		this.emissionBits = 0;
		this.shininess = 0;
		this.specularNormalization = 0.31830987f;
		this.powerTable = new float[4096];
		// the table of the default shininess, built as for any shininess
		this.setMaterialParam(FFP_SHININESS, new int[] { 0 });
	}

	/**
	 * face is the parameter code; a code no case matches changes nothing. Colours need three
	 * values, shininess one.
	 */
	final void setMaterialParam(int face, int[] values) {
		switch (face) {
			case FFP_AMBIENT: {
				RenderContext.copyVec3Int(this.ambient, values);
				this.ambientBits = ColorMath.averageRgb(values);
				break;
			}
			case FFP_DIFFUSE: {
				RenderContext.copyVec3Int(this.diffuse, values);
				this.diffuseBits = ColorMath.averageRgb(values);
				break;
			}
			case FFP_SPECULAR: {
				RenderContext.copyVec3Int(this.specular, values);
				this.specularBits = ColorMath.averageRgb(values);
				break;
			}
			case FFP_SHININESS: {
				this.shininess = values[0];
				// Shininess 0 gives 8 / (8 * 3.1415927f), the constructor's starting value;
				// shininess 32 gives about 1.59.
				this.specularNormalization = (this.shininess + 8) / (8 * 3.1415927f);
				this.powerTable[0] = 0f;
				for (int i = 1; i < 4096; ++i) {
					double value;
					// Entry i holds (i/4095)^shininess, with values under 1e-10 stored as 0 so
					// shading drops them; shininess 0 makes every entry except index 0 equal 1.
					if ((value = Math.pow(i / 4095.0, this.shininess)) < 1.0E-10) {
						this.powerTable[i] = 0f;
					} else {
						this.powerTable[i] = (float) value;
					}
				}
				break;
			}
			case FFP_EMISSION: {
				RenderContext.copyVec3Int(this.emission, values);
				this.emissionBits = ColorMath.averageRgb(values);
				break;
			}
			// Code FFP_AMBIENT_AND_DIFFUSE sets ambient and diffuse to the same colour in one call.
			case FFP_AMBIENT_AND_DIFFUSE: {
				RenderContext.copyVec3Int(this.ambient, values);
				RenderContext.copyVec3Int(this.diffuse, values);
				this.ambientBits = ColorMath.averageRgb(values);
				this.diffuseBits = ColorMath.averageRgb(values);
				break;
			}
		}
	}
}
