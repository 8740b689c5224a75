/*
 * Holds the int constants that the rest of the pipeline passes around as flags, primitive modes,
 * state names, parameter values and error codes, grouped by their high byte (for example 0x3xx for
 * primitives, 0x7xx for lighting, 0xfxx for errors). Interface fields are implicitly public,
 * static and final, so a class that implements the interface, as Texture does to compare its
 * format with FFP_RGB, can use the names without qualifying them.
 */
package dalrera;

/** Various flags, enums and constants used throughout the pipeline. */
public interface FFPC {
    // Return values.
    int FFP_NONE = 0;
    /**
     * FFP_FALSE, FFPAUX_FALSE and FFP_NONE all equal 0, so code that gets one of these values back
     * cannot tell which name was meant.
     */
    int FFP_FALSE = 0;
    int FFP_TRUE = 1;
    int FFPAUX_FALSE = 0;
    int FFPAUX_TRUE = 1;

    // Buffer clearing flags.
    int FFP_VIDEO_BUFFER = 0x100;
    /**
     * The buffer clearing flags each occupy a separate bit (0x100 through 0x1000), so several
     * buffers can be combined with | and tested with &. For example, FFP_VIDEO_BUFFER |
     * FFP_DEPTH_BUFFER gives 0x300.
     */
    int FFP_DEPTH_BUFFER = 0x200;
    int FFP_COVERAGE_BUFFER = 0x400;
    int FFP_ACCUM_BUFFER = 0x800;
    int FFP_ID_BUFFER = 0x1000;

    // Geometric primitives.
    int FFP_POINTS = 0x300;
    /**
     * The primitive modes are consecutive values from 0x300 to 0x308. They are used as whole
     * codes, not bits, and 0x300 equals the combined video and depth clear flags.
     */
    int FFP_LINES = 0x301;
    int FFP_LINE_STRIP = 0x302;
    int FFP_LINE_LOOP = 0x303;
    int FFP_TRIANGLES = 0x304;
    int FFP_TRIANGLE_STRIP = 0x305;
    int FFP_TRIANGLE_FAN = 0x306;
    int FFP_QUADS = 0x307;
    int FFP_QUAD_STRIP = 0x308;

    // Standard states.
    int FFP_MATRIX_MODE = 0x500;
    /**
     * FFP_MODELVIEW and FFP_PROJECTION are the values that can be paired with FFP_MATRIX_MODE. The
     * six clip plane names run consecutively from 0x505 to 0x50a, so any plane i is
     * FFP_CLIP_PLANE0 + i.
     */
    int FFP_MODELVIEW = 0x501;
    int FFP_PROJECTION = 0x502;
    int FFP_TEXTURE_2D = 0x503;
    int FFP_DM_TEXTURE_2D = 0x504;
    int FFP_CLIP_PLANE0 = 0x505;
    int FFP_CLIP_PLANE1 = 0x506;
    int FFP_CLIP_PLANE2 = 0x507;
    int FFP_CLIP_PLANE3 = 0x508;
    int FFP_CLIP_PLANE4 = 0x509;
    int FFP_CLIP_PLANE5 = 0x50a;
    int FFP_FRONT = 0x600;
    int FFP_BACK = 0x601;
    int FFP_FRONT_AND_BACK = 0x602;
    int FFP_CULL_FACE = 0x603;
    int FFP_DEPTH_TEST = 0x604;
    int FFP_POINT = 0x605;
    int FFP_LINE = 0x606;
    int FFP_FILL = 0x607;
    int FFP_POLYGON_OFFSET_FILL = 0x608;
    int FFP_POLYGON_OFFSET_LINE = 0x609;
    int FFP_POLYGON_OFFSET_POINT = 0x60a;
    int FFP_LINE_STIPPLE = 0x60b;
    int FFP_LINE_STIPPLE_PATTERN = 0x60c;
    int FFP_LINE_STIPPLE_REPEAT = 0x60d;
    int FFP_POLYGON_STIPPLE = 0x60e;

    // Lighting and shading.
    int FFP_LIGHTING = 0x700;
    /**
     * The lighting parameter names and shade model values share the 0x7xx range, each with its own
     * code.
     */
    int FFP_CONSTANT_ATTENUATION = 0x701;
    int FFP_LINEAR_ATTENUATION = 0x702;
    int FFP_QUADRATIC_ATTENUATION = 0x703;
    int FFP_AMBIENT = 0x704;
    int FFP_DIFFUSE = 0x705;
    int FFP_SPECULAR = 0x706;
    int FFP_SHININESS = 0x707;
    int FFP_EMISSION = 0x708;
    int FFP_POSITION = 0x709;
    int FFP_AMBIENT_AND_DIFFUSE = 0x70a;
    int FFP_COLOR_MATERIAL = 0x70b;
    int FFP_NORMALIZE = 0x70c;
    int FFP_LIGHT_MODEL_LOCAL_VIEWER = 0x70d;
    int FFP_LIGHT_MODEL_AMBIENT = 0x70e;
    int FFP_LIGHT_MODEL_RGB = 0x70f;
    int FFP_LIGHT_MODEL_TWO_SIDE = 0x710;
    int FFP_FLAT = 0x711;
    int FFP_SMOOTH = 0x712;
    int FFP_GOURAUD = 0x713;
    int FFP_PHONG = 0x714;
    int FFP_SPOT_EXPONENT = 0x715;
    int FFP_SPOT_CUTOFF = 0x716;
    int FFP_SPOT_DIRECTION = 0x717;

    // Buffer limits & other constants.
    int FFP_MAX_MODELVIEW_STACK_DEPTH = 0x800;
    int FFP_MAX_PROJECTION_STACK_DEPTH = 0x801;
    int FFP_MAX_TEXTURE_STACK_DEPTH = 0x802;
    int FFP_MAX_DM_TEXTURE_STACK_DEPTH = 0x803;
    int FFP_MAX_LIGHTS = 0x804;
    int FFP_MAX_TEXTURE_SIZE = 0x805;
    int FFP_MAX_ALLOCATED_TEXTURES = 0x806;
    int FFP_CURRENT_TEXTURES = 0x808;
    int FFP_SHADE_MODEL = 0x809;
    int FFP_SMOOTH_MODEL = 0x80a;
    int FFP_RETURN_COLOR_VIDEO = 0x80b;
    int FFP_RETURN_DEPTH_VIDEO = 0x80c;
    int FFP_POLYGON_MODE_FRONT = 0x80d;
    int FFP_POLYGON_MODE_BACK = 0x80e;

    // Matrix stacks.
    int FFP_MODELVIEW_MATRIX = 0x900;
    int FFP_MODELVIEW_STACK_DEPTH = 0x901;
    int FFP_PROJECTION_MATRIX = 0x902;
    int FFP_PROJECTION_STACK_DEPTH = 0x903;
    int FFP_TEXTURE_MATRIX = 0x904;
    int FFP_TEXTURE_STACK_DEPTH = 0x905;
    int FFP_DM_TEXTURE_MATRIX = 0x906;
    int FFP_DM_TEXTURE_STACK_DEPTH = 0x907;
    int FFP_VIEWPORT = 0x908;
    int FFP_RENDERED_POLYGON_COUNT = 0x909;
    int FFP_FRAME_POLYGON_COUNT = 0x90a;

    // Texturing.
    int FFP_MODULATE = 0xa00;
    int FFP_DECAL = 0xa01;
    int FFP_ADD = 0xa02;
    int FFP_MIX = 0xa03;
    int FFP_TEXTURE_ENV_MODE = 0xa04;
    int FFP_TEXTURE_FILTER = 0xa05;
    int FFP_NEAREST = 0xa06;
    int FFP_BILINEAR = 0xa07;
    int FFP_DITHER = 0xa08;
    int FFP_TEXTURE_BLOCK_FILTER = 0xa09;
    int FFP_TEXTURE_SPHERE_MAP = 0xa0a;
    int FFP_ALPHA_TEST = 0xa0b;
    int FFP_RGB = 0xa0c;
    int FFP_ARGB = 0xa0d;
    int FFP_FOG = 0xb05;

    // Advanced capabilities.
    int FFP_SINGLE_THREADED = 0xb06;
    int FFP_MULTI_THREADED = 0xb07;
    int FFP_VIDEO_COLOR_DITHER = 0xb08;
    int FFP_COLORMAP = 0xb09;
    int FFP_VIDEO_BLEND_STIPPLED_REGIONS = 0xb0a;
    int FFP_VIDEO_DITHER_MATRIX = 0xb0b;
    int FFP_VIDEO_DITHER_MATRIX0 = 0xb0c;
    int FFP_VIDEO_DITHER_MATRIX1 = 0xb0d;
    int FFP_VIDEO_DITHER_MATRIX2 = 0xb0e;
    int FFP_VIDEO_DITHER_MATRIX3 = 0xb0f;
    int FFP_VIDEO_GAMMA = 0xb10;
    int FFP_ACCUM = 0xb11;
    int FFP_LOAD = 0xb12;
    int FFP_RETURN = 0xb13;
    int FFP_MULT = 0xb14;
    int FFP_VIDEO_THREAD_COUNT = 0xb15;
    /**
     * FFP_THREAD_COUNT_ALL and FFP_THREAD_COUNT_THREE_QUARTERS reuse the values of FFP_MULT and
     * FFP_VIDEO_THREAD_COUNT. A switch therefore cannot have case labels for both names of a pair,
     * and only the context of a call can tell them apart.
     */
    int FFP_THREAD_COUNT_ALL = 0xb14;
    int FFP_THREAD_COUNT_THREE_QUARTERS = 0xb15;
    int FFP_THREAD_COUNT_HALF = 0xb16;
    int FFP_THREAD_COUNT_QUARTER = 0xb17;
    /**
     * The FFPAUX drawing modes sit in the 0xc00 range, so they are distinct from the similar
     * FFP_POINT, FFP_LINE and FFP_FILL codes in the 0x6xx range.
     */
    int FFPAUX_POINT = 0xc00;
    int FFPAUX_FILL = 0xc01;
    int FFPAUX_LINE = 0xc02;
    int FFPAUX_SILHOUETTE = 0xc03;
    int FFPAUX_OUTSIDE = 0xc04;
    int FFPAUX_INSIDE = 0xc05;
    int FFPAUX_SMOOTH = 0xc06;
    int FFPAUX_FLAT = 0xc07;
    int FFPAUX_NONE = 0xc08;
    int FFP_RENDER_MODE_NORMAL = 0xd00;
    int FFP_RENDER_MODE_COVERAGE = 0xd01;
    int FFP_RENDER_TECHNIQUE_FORWARD = 0xd02;
    int FFP_RENDER_TECHNIQUE_DEFERRED = 0xd03;

    // OpenGL-compatibility constants.
    int FFP_VENDOR = 0xe00;
    int FFP_RENDERER = 0xe01;
    int FFP_VERSION = 0xe02;

    // OpenGL-compatible error codes.
    int FFP_INVALID_PARAM = 0xf00;
    /**
     * The error codes run consecutively from 0xf00 to 0xf07. Because FFP_NO_ERROR equals FFP_NONE,
     * a result of 0 means no error, and any nonzero result names one of these codes.
     */
    int FFP_INVALID_VALUE = 0xf01;
    int FFP_INVALID_OPERATION = 0xf02;
    int FFP_STACK_OVERFLOW = 0xf03;
    int FFP_STACK_UNDERFLOW = 0xf04;
    int FFP_OUT_OF_MEMORY = 0xf05;
    int FFP_NULL_POINTER = 0xf06;
    int FFP_RENDER_EXCEPTION = 0xf07;
    int FFP_NO_ERROR = FFP_NONE;
}
