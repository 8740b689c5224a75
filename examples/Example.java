/*
 * Renders one 320 by 240 frame through FFP into a plain int array, with FFPAUX building the camera
 * matrices and the sphere, then copies the array into a BufferedImage and writes it as a PNG. The
 * output array is bound and cleared first, and the projection and lookat matrices are set before
 * any vertex is sent. The textured quad is drawn and texturing is switched off before lighting and
 * Phong shading are switched on, so each primitive sees only its own state. ffpFlush runs before
 * the array is copied, because it produces the final pixel colours.
 */
import dalrera.FFP;
import dalrera.FFPAUX;
import dalrera.FFPC;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** Draws a lit, smooth-shaded sphere in front of a textured quad and writes the picture as a PNG. */
public class Example implements FFPC {
    public static void main(String[] args) throws Exception {
        int width = 320, height = 240;
        // One int per pixel, row after row, matching the scan width that setRGB is given below.
        int[] pixels = new int[width * height];
        FFP ffp = new FFP();
        FFPAUX aux = new FFPAUX(ffp);
        ffp.ffpVideoOutput(pixels, width, height);
        ffp.ffpVideoPropertyi(FFP_VIDEO_COLOR_DITHER, FFP_FALSE);
        ffp.ffpClearColor(0.1f, 0.1f, 0.2f);
        ffp.ffpClear(FFP_VIDEO_BUFFER | FFP_DEPTH_BUFFER);

        ffp.ffpMatrixMode(FFP_PROJECTION);
        // The cast keeps the aspect at 1.333 instead of the integer quotient 320 / 240 = 1.
        aux.auxPerspective(45, (float) width / height, 1, 20);
        ffp.ffpMatrixMode(FFP_MODELVIEW);
        // The eye sits 6 units from the sphere at the origin and 8 from the quad at z -2, both
        // inside the near 1 and far 20 planes.
        aux.auxLookAt(0, 0, 6, 0, 0, 0, 0, 1, 0);
        ffp.ffpEnable(FFP_DEPTH_TEST);

        // A checkerboard on a quad behind the sphere.
        int[] checker = new int[8 * 8];
        // i & 1 is the column parity and i >> 3 & 1 the row parity of the 8-wide grid; for example
        // i = 9 is row 1, column 1, 1 ^ 1 = 0, so white.
        for (int i = 0; i < checker.length; i++)
            checker[i] = ((i & 1) ^ (i >> 3 & 1)) == 0 ? 0xFFFFFF : 0x3060C0;
        ffp.ffpBindTexture(FFP_TEXTURE_2D, 1);
        ffp.ffpTexImage2D(FFP_TEXTURE_2D, FFP_RGB, checker, 8, 8);
        ffp.ffpEnable(FFP_TEXTURE_2D);
        ffp.ffpColor3f(1, 1, 1);
        ffp.ffpBegin(FFP_QUADS);
        // Texture coordinates 0 to 1 over the four corners stretch the 8 by 8 checker once across
        // the whole quad.
        ffp.ffpTexCoord2f(0, 0); ffp.ffpVertex3f(-2.5f, -1.5f, -2);
        ffp.ffpTexCoord2f(1, 0); ffp.ffpVertex3f(2.5f, -1.5f, -2);
        ffp.ffpTexCoord2f(1, 1); ffp.ffpVertex3f(2.5f, 1.5f, -2);
        ffp.ffpTexCoord2f(0, 1); ffp.ffpVertex3f(-2.5f, 1.5f, -2);
        ffp.ffpEnd();
        ffp.ffpDisable(FFP_TEXTURE_2D);

        // A red sphere, lit from the upper left, with a white highlight.
        ffp.ffpShadeModel(FFP_SMOOTH);
        ffp.ffpSmoothModel(FFP_PHONG);
        ffp.ffpEnable(FFP_LIGHTING);
        ffp.ffpEnableLight(0);
        ffp.ffpLightfv(0, FFP_POSITION, new float[] { -1, 1, 1, 0 });
        ffp.ffpMaterialfv(FFP_DIFFUSE, new float[] { 0.9f, 0.1f, 0.1f });
        ffp.ffpMaterialfv(FFP_SPECULAR, new float[] { 1, 1, 1 });
        ffp.ffpMaterialf(FFP_SHININESS, 32);
        aux.auxSolidSphere(1, 32, 16);

        ffp.ffpFlush(FFP_MULTI_THREADED);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        // The first argument names the output file; without one the picture goes to scene.png.
        ImageIO.write(image, "png", new File(args.length > 0 ? args[0] : "scene.png"));
    }
}
