package dalrera;

/**
 * One light source: its parameters plus its membership in the lighting's
 * list of enabled lights.
 */
final class Light extends ContextOwner implements FFPC {
	boolean enabled;
	int[] ambient;
	int[] diffuse;
	int[] specular;
	int ambientScale;
	int diffuseScale;
	int specularScale;
	/*
	 * position[3] == 0 marks a directional light; eyeDirection then holds
	 * its normalized direction.
	 */
	float[] position;
	float[] eyeDirection;
	float constantAttenuation;
	float linearAttenuation;
	float quadraticAttenuation;
	float[] spotDirection;
	float spotExponent;
	float spotCutoff;
	float spotCosCutoff;
	float[] spotTable;
	/*
	 * Doubly-linked list of enabled lights; its head is
	 * {@link Lighting#firstLight}.
	 */
	private Light previousLight;
	Light nextLight;

	Light(RenderContext context) {
		super(context);
		this.enabled = false;
		this.ambient = new int[3];
		this.diffuse = new int[3];
		this.specular = new int[3];
		this.ambientScale = 0;
		this.diffuseScale = 0;
		this.specularScale = 0;
		this.position = new float[] { 0f, 0f, 1f, 0f };
		this.eyeDirection = new float[] { 0f, 0f, 1f, 0f };
		this.constantAttenuation = 1f;
		this.linearAttenuation = 0f;
		this.quadraticAttenuation = 0f;
		this.spotDirection = new float[] { 0f, 0f, -1f };
		this.spotExponent = 0f;
		this.spotCutoff = 180f;
		this.spotCosCutoff = -1f;
		// the table of the default exponent, built as Lighting.setLightParam builds it; index 0 stays 0
		this.spotTable = new float[1024];
		for (int i = 1; i < 1024; ++i) {
			this.spotTable[i] = (float) Math.pow(i / 1023.0, this.spotExponent);
		}
	}

	/**
	 * Pushes this light onto the head of the enabled list. It does nothing if the light is already
	 * enabled, so a light can never be linked twice.
	 */
	final void enable() {
		if (this.enabled) {
			return;
		}
		this.enabled = true;
		this.nextLight = this.context.lighting.firstLight;
		if (this.nextLight != null) {
			this.nextLight.previousLight = this;
		}
		this.previousLight = null;
		this.context.lighting.firstLight = this;
	}

	/**
	 * Unlinks this light in constant time and moves the list head on if this light was first. It
	 * does nothing if the light is already disabled. Its own links are left as they are, and
	 * enable() overwrites them.
	 */
	final void disable() {
		if (!this.enabled) {
			return;
		}
		this.enabled = false;
		if (this.nextLight != null) {
			this.nextLight.previousLight = this.previousLight;
		}
		if (this.previousLight == null) {
			this.context.lighting.firstLight = this.nextLight;
		} else {
			this.previousLight.nextLight = this.nextLight;
		}
	}
}
