/*
 * Keeps up to 128 lights, creating each on first use, and the list of enabled ones headed by
 * firstLight, which Light.enable and Light.disable link into and out of. For one vertex, each
 * shade method walks that list, reads the material's colours and power table through the context,
 * and adds emission, scene ambient and each light's attenuated, spot-weighted ambient, diffuse and
 * specular terms as integers. The work vectors are fields reused on every call, so one Lighting
 * must not shade two vertices at once. Each call overwrites resultDiffuse and resultSpecular,
 * which must be read before the next call.
 */
package dalrera;

/**
 * Light list management plus per-vertex lighting: {@link #shadeMono} sums a
 * single intensity, {@link #shadeColor} sums each colour channel. Both leave
 * their packed results in {@link #resultDiffuse} and {@link #resultSpecular}.
 */
final class Lighting extends ContextOwner implements FFPC {
	boolean dirty;
	boolean enabled;
	boolean ambientSent;
	int modelFlags;
	/**
	 * Indexed by the caller's light number; slots start null except slot 0 and are filled by
	 * setLightParam or enableLight, and an index outside 0..127 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	Light[] lights;
	/**
	 * Per-channel scene ambient read by shadeColor; shadeMono reads ambientScale instead, and
	 * nothing here keeps the two in step.
	 */
	int[] sceneAmbient;
	int ambientScale;
	boolean localViewer;
	boolean twoSided;
	private int[] tmpRgbInt;
	Light firstLight;
	/**
	 * Scratch vectors: A is the unit direction to the light, B the half vector, C spot and eye
	 * scratch, D the normal of the lit side.
	 */
	private float[] tmpVecA;
	private float[] tmpVecB;
	private float[] tmpVecC;
	private float[] tmpVecD;
	long resultDiffuse;
	long resultSpecular;

	Lighting(RenderContext context) {
		super(context);
		this.dirty = false;
		this.enabled = true;
		this.ambientSent = false;
		this.modelFlags = FFP_AMBIENT_AND_DIFFUSE;
		this.lights = new Light[128];
		this.sceneAmbient = new int[] { 7, 7, 7 };
		this.ambientScale = 7;
		this.localViewer = false;
		this.twoSided = false;
		this.tmpRgbInt = new int[3];
		this.tmpVecA = new float[3];
		this.tmpVecB = new float[3];
		this.tmpVecC = new float[3];
		this.tmpVecD = new float[3];
		this.resultDiffuse = 0L;
		this.resultSpecular = 0L;
		// Light 0 gets white diffuse and specular with scales 255, while other lights keep zero
		// colours; it is not enabled here.
		this.lights[0] = new Light(context);
		this.lights[0].diffuse[0] = 255;
		this.lights[0].diffuse[1] = 255;
		this.lights[0].diffuse[2] = 255;
		this.lights[0].diffuseScale = 255;
		this.lights[0].specular[0] = 255;
		this.lights[0].specular[1] = 255;
		this.lights[0].specular[2] = 255;
		this.lights[0].specularScale = 255;
	}

	/**
	 * Values needs one entry for scalar names, three for colours and spot direction, and four for
	 * position, since shading reads position[3]; a name no case matches leaves the light created
	 * but unchanged.
	 */
	final void setLightParam(int index, int name, float[] values) {
		if (this.lights[index] == null) {
			this.lights[index] = new Light(this.context);
		}
		final Light light = this.lights[index];
		switch (name) {
			case FFP_CONSTANT_ATTENUATION: {
				light.constantAttenuation = values[0];
				break;
			}
			case FFP_LINEAR_ATTENUATION: {
				light.linearAttenuation = values[0];
				break;
			}
			case FFP_QUADRATIC_ATTENUATION: {
				light.quadraticAttenuation = values[0];
				break;
			}
			case FFP_AMBIENT: {
				// The array feeds shadeColor and the channel average feeds shadeMono, so both are
				// set together.
				RenderContext.truncateVec3(light.ambient, values);
				light.ambientScale = ColorMath.averageRgb(light.ambient);
				break;
			}
			case FFP_DIFFUSE: {
				RenderContext.truncateVec3(light.diffuse, values);
				light.diffuseScale = ColorMath.averageRgb(light.diffuse);
				break;
			}
			case FFP_SPECULAR: {
				RenderContext.truncateVec3(light.specular, values);
				light.specularScale = ColorMath.averageRgb(light.specular);
				break;
			}
			case FFP_POSITION: {
				// Keeps the caller's array itself, so later writes to it move the light;
				// eyeDirection takes only its normalized xyz, which shading uses when w is 0.
				light.position = values;
				System.arraycopy(light.position, 0, light.eyeDirection, 0, 3);
				RenderContext.normalize(light.eyeDirection);
				break;
			}
			case FFP_SPOT_EXPONENT: {
				light.spotExponent = values[0];
				if (light.spotTable == null) {
					light.spotTable = new float[1024];
				}
				light.spotTable[0] = 0f;
				// Entry i holds (i/1023)^exponent so shading looks a cosine c up at index
				// (int)(c*1023); with exponent 2, entry 512 is about 0.25.
				for (int i = 1; i < 1024; ++i) {
					light.spotTable[i] = (float) Math.pow(i / 1023.0, light.spotExponent);
				}
				break;
			}
			case FFP_SPOT_CUTOFF: {
				light.spotCutoff = values[0];
				// Storing the cosine lets shading compare cosines instead of angles; cutoff 60
				// gives about 0.5, and shading skips the cone test only when the cutoff is exactly
				// 180.
				light.spotCosCutoff = (float) Math.cos(FastMath.toRadians(light.spotCutoff));
				break;
			}
			case FFP_SPOT_DIRECTION: {
				System.arraycopy(values, 0, light.spotDirection, 0, 3);
				RenderContext.normalize(light.spotDirection);
				break;
			}
		}
	}

	/**
	 * Enabling an already enabled light changes nothing, as Light.enable returns early.
	 */
	final void enableLight(int i) {
		if (this.lights[i] == null) {
			this.lights[i] = new Light(this.context);
		}
		this.lights[i].enable();
	}

	/**
	 * Does nothing until ambientSent is set. The colour goes to setMaterialParam under modelFlags,
	 * which is FFP_AMBIENT_AND_DIFFUSE by default (ambient and diffuse together).
	 */
	final void setAmbient(int red, int green, int blue) {
		if (this.ambientSent) {
			this.tmpRgbInt[0] = red;
			this.tmpRgbInt[1] = green;
			this.tmpRgbInt[2] = blue;
			this.context.material.setMaterialParam(this.modelFlags, this.tmpRgbInt);
		}
	}

	/**
	 * Normalizes normal in place, so the caller's array changes; backFace chooses which side of
	 * the surface is lit.
	 */
	final void shadeMono(float[] position, float[] normal, boolean backFace) {
		RenderContext.normalize(normal);
		// Emission is shifted 8 bits to match the scale of the products of two intensities summed
		// with it; emission 10 with ambient 7 times 7 starts at 2560 + 49 = 2609.
		int result = (this.context.material.emissionBits << 8) + this.ambientScale * this.context.material.ambientBits;
		int specular = 0;
		// normal of the side being lit
		if (backFace) {
			this.tmpVecD[0] = -normal[0];
			this.tmpVecD[1] = -normal[1];
			this.tmpVecD[2] = -normal[2];
		} else {
			this.tmpVecD[0] = normal[0];
			this.tmpVecD[1] = normal[1];
			this.tmpVecD[2] = normal[2];
		}
		// Only enabled lights are on this list, newest first; with none enabled only emission and
		// scene ambient remain.
		for (Light light = this.firstLight; light != null; light = light.nextLight) {
			int ambient;
			ambient = light.ambientScale * this.context.material.ambientBits;
			float attenuation;
			// A w of 0 marks a directional light: fixed direction and no distance falloff.
			if (light.position[3] == 0f) {
				this.tmpVecA[0] = light.eyeDirection[0];
				this.tmpVecA[1] = light.eyeDirection[1];
				this.tmpVecA[2] = light.eyeDirection[2];
				attenuation = 1.0f;
			} else {
				this.tmpVecA[0] = light.position[0] - position[0];
				this.tmpVecA[1] = light.position[1] - position[1];
				this.tmpVecA[2] = light.position[2] - position[2];
				// The length normalize returns is the distance d in 1/(c + d*(l + d*q)); with c=1,
				// l=0.5, q=0 and d=2 the attenuation is 0.5.
				final float distance = RenderContext.normalize(this.tmpVecA);
				attenuation = 1.0f / (light.constantAttenuation + (distance * (light.linearAttenuation + (distance * light.quadraticAttenuation))));
			}
			final float diffuseFactor;
			// A light behind the lit side adds only its attenuated ambient, with no spot factor,
			// diffuse or specular.
			if ((diffuseFactor = RenderContext.dot(this.tmpVecA, this.tmpVecD)) <= 0f) {
				result += attenuation * ambient;
			} else {
				float spot;
				if (light.spotCutoff == 180f) {
					spot = 1f;
				} else {
					this.tmpVecC[0] = -this.tmpVecA[0];
					this.tmpVecC[1] = -this.tmpVecA[1];
					this.tmpVecC[2] = -this.tmpVecA[2];
					final float spotCos;
					// Outside the cone, or with the spot pointing away, spot is 0 and the light
					// adds nothing, its ambient included.
					if ((spotCos = RenderContext.dot(this.tmpVecC, light.spotDirection)) <= 0f || spotCos < light.spotCosCutoff) {
						spot = 0f;
					} else {
						// spotCos lies in (0,1] here, so the index stays within 0..1023; a cosine
						// of 0.5 reads entry 511.
						spot = light.spotTable[(int) (spotCos * 1023.0f)];
					}
				}
				// Truncated per light; factor 0.5 with scales 255 and 156 gives 19890.
				final int diffuse = (int) (diffuseFactor * light.diffuseScale * this.context.material.diffuseBits);
				// half vector between the light direction and the eye direction
				if (this.localViewer) {
					this.tmpVecC[0] = position[0];
					this.tmpVecC[1] = position[1];
					this.tmpVecC[2] = position[2];
					RenderContext.normalize(this.tmpVecC);
					this.tmpVecB[0] = this.tmpVecA[0] - this.tmpVecC[0];
					this.tmpVecB[1] = this.tmpVecA[1] - this.tmpVecC[1];
					this.tmpVecB[2] = this.tmpVecA[2] - this.tmpVecC[2];
				} else {
					this.tmpVecB[0] = this.tmpVecA[0];
					this.tmpVecB[1] = this.tmpVecA[1];
					this.tmpVecB[2] = this.tmpVecA[2] + 1f;
				}
				float specularTerm;
				if ((specularTerm = RenderContext.dot(this.tmpVecB, this.tmpVecD)) <= 0f) {
					specularTerm = 0f;
				} else {
					float specularFactor;
					// Dividing by |B| gives the cosine between normal and half vector; a value
					// above 1 can only come from rounding and takes the pow path, since its table
					// index would pass 4095.
					if ((specularFactor = specularTerm / (float) Math.sqrt(this.tmpVecB[0] * this.tmpVecB[0] + this.tmpVecB[1] * this.tmpVecB[1] + this.tmpVecB[2] * this.tmpVecB[2])) > 1f) {
						specularFactor = (float) Math.pow(specularFactor, this.context.material.shininess);
					} else {
						// f = 0.5 reads entry 2047, which is (2047/4095)^shininess.
						specularFactor = this.context.material.powerTable[(int) (specularFactor * 4095f)];
					}
					if (specularFactor <= 0f || diffuseFactor <= 0f) {
						specularTerm = 0f;
					} else {
						specularTerm = (int) (specularFactor * this.context.material.specularNormalization * diffuseFactor * light.specularScale * this.context.material.specularBits);
					}
				}
				final float weight = spot * attenuation;
				// The compound assignment casts back to int, so each light's contribution is
				// truncated before the next is added.
				result += weight * (ambient + diffuse);
				specular += weight * specularTerm;
			}
		}
		// The one intensity fills all three channels, giving grey.
		this.resultDiffuse = FastMath.packClamped(result, result, result);
		this.resultSpecular = FastMath.packClamped(specular, specular, specular);
	}

	/*
	 * Same as shadeMono, but with the ambient, diffuse and specular terms
	 * summed separately for each colour channel.
	 */
	final void shadeColor(float[] position, float[] normal, boolean backFace) {
		RenderContext.normalize(normal);
		// Per-channel colour arrays replace the averaged values shadeMono uses.
		int red = (this.context.material.emission[0] << 8) + this.sceneAmbient[0] * this.context.material.ambient[0];
		int green = (this.context.material.emission[1] << 8) + this.sceneAmbient[1] * this.context.material.ambient[1];
		int blue = (this.context.material.emission[2] << 8) + this.sceneAmbient[2] * this.context.material.ambient[2];
		int specularRed = 0;
		int specularGreen = 0;
		int specularBlue = 0;
		// normal of the side being lit
		if (backFace) {
			this.tmpVecD[0] = -normal[0];
			this.tmpVecD[1] = -normal[1];
			this.tmpVecD[2] = -normal[2];
		} else {
			this.tmpVecD[0] = normal[0];
			this.tmpVecD[1] = normal[1];
			this.tmpVecD[2] = normal[2];
		}
		for (Light light = this.firstLight; light != null; light = light.nextLight) {
			final int ambientRed = light.ambient[0] * this.context.material.ambient[0];
			final int ambientGreen = light.ambient[1] * this.context.material.ambient[1];
			final int ambientBlue = light.ambient[2] * this.context.material.ambient[2];
			float attenuation;
			if (light.position[3] == 0f) {
				this.tmpVecA[0] = light.eyeDirection[0];
				this.tmpVecA[1] = light.eyeDirection[1];
				this.tmpVecA[2] = light.eyeDirection[2];
				attenuation = 1.0f;
			} else {
				this.tmpVecA[0] = light.position[0] - position[0];
				this.tmpVecA[1] = light.position[1] - position[1];
				this.tmpVecA[2] = light.position[2] - position[2];
				final float distance = RenderContext.normalize(this.tmpVecA);
				attenuation = 1.0f / (light.constantAttenuation + (distance * (light.linearAttenuation + (distance * light.quadraticAttenuation))));
			}
			final float diffuseFactor;
			if ((diffuseFactor = RenderContext.dot(this.tmpVecA, this.tmpVecD)) <= 0f) {
				red += attenuation * ambientRed;
				green += attenuation * ambientGreen;
				blue += attenuation * ambientBlue;
			} else {
				float spot;
				if (light.spotCutoff == 180f) {
					spot = 1f;
				} else {
					this.tmpVecC[0] = -this.tmpVecA[0];
					this.tmpVecC[1] = -this.tmpVecA[1];
					this.tmpVecC[2] = -this.tmpVecA[2];
					final float spotCos;
					if ((spotCos = RenderContext.dot(this.tmpVecC, light.spotDirection)) <= 0f || spotCos < light.spotCosCutoff) {
						spot = 0f;
					} else {
						spot = light.spotTable[(int) (spotCos * 1023.0f)];
					}
				}
				// Channels multiply separately, so a pure red light on a pure green material gives
				// no diffuse.
				final int diffuseRed = (int) (diffuseFactor * light.diffuse[0] * this.context.material.diffuse[0]);
				final int diffuseGreen = (int) (diffuseFactor * light.diffuse[1] * this.context.material.diffuse[1]);
				final int diffuseBlue = (int) (diffuseFactor * light.diffuse[2] * this.context.material.diffuse[2]);
				// half vector between the light direction and the eye direction
				if (this.localViewer) {
					this.tmpVecC[0] = position[0];
					this.tmpVecC[1] = position[1];
					this.tmpVecC[2] = position[2];
					RenderContext.normalize(this.tmpVecC);
					this.tmpVecB[0] = this.tmpVecA[0] - this.tmpVecC[0];
					this.tmpVecB[1] = this.tmpVecA[1] - this.tmpVecC[1];
					this.tmpVecB[2] = this.tmpVecA[2] - this.tmpVecC[2];
				} else {
					this.tmpVecB[0] = this.tmpVecA[0];
					this.tmpVecB[1] = this.tmpVecA[1];
					this.tmpVecB[2] = this.tmpVecA[2] + 1f;
				}
				final float halfDot;
				float specRed;
				float specGreen;
				float specBlue;
				if ((halfDot = RenderContext.dot(this.tmpVecB, this.tmpVecD)) <= 0f) {
					specRed = 0f;
					specGreen = 0f;
					specBlue = 0f;
				} else {
					float specularFactor;
					if ((specularFactor = halfDot / (float) Math.sqrt(this.tmpVecB[0] * this.tmpVecB[0] + this.tmpVecB[1] * this.tmpVecB[1] + this.tmpVecB[2] * this.tmpVecB[2])) > 1f) {
						specularFactor = (float) Math.pow(specularFactor, this.context.material.shininess);
					} else {
						specularFactor = this.context.material.powerTable[(int) (specularFactor * 4095f)];
					}
					if (specularFactor <= 0f || diffuseFactor <= 0f) {
						specRed = 0f;
						specGreen = 0f;
						specBlue = 0f;
					} else {
						// Each product is truncated to int before being stored in a float, as in
						// shadeMono.
						specRed = (int) (specularFactor * this.context.material.specularNormalization * diffuseFactor * light.specular[0] * this.context.material.specular[0]);
						specGreen = (int) (specularFactor * this.context.material.specularNormalization * diffuseFactor * light.specular[1] * this.context.material.specular[1]);
						specBlue = (int) (specularFactor * this.context.material.specularNormalization * diffuseFactor * light.specular[2] * this.context.material.specular[2]);
					}
				}
				final float weight = attenuation * spot;
				red += weight * (ambientRed + diffuseRed);
				green += weight * (ambientGreen + diffuseGreen);
				blue += weight * (ambientBlue + diffuseBlue);
				specularRed += weight * specRed;
				specularGreen += weight * specGreen;
				specularBlue += weight * specBlue;
			}
		}
		// Each channel sum is clamped and packed on its own.
		this.resultDiffuse = FastMath.packClamped(red, green, blue);
		this.resultSpecular = FastMath.packClamped(specularRed, specularGreen, specularBlue);
	}
}
