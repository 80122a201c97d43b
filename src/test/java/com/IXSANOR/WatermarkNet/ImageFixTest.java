/*
 * Unit tests of ImageFix on hand-built gray images, with no screen involved. The first test paints
 * four checker marks near the corners and checks the centres that FindPoints writes into the
 * image. The second correlates random noise against an upside-down, brightened copy with
 * ImageCorr2. gray() allocates the images, and mark() and the noise loop write only the R array
 * after SetAsGray.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.IXSANOR.WatermarkNet.Image.Image;
import com.IXSANOR.WatermarkNet.Image.ImageFix;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the capture and the detection rest on: finding the marks, comparing labels. */
@RunWith(RobolectricTestRunner.class)
public class ImageFixTest extends AppTest {
    private static Image gray(int w, int h) {
        Image image = new Image();
        image.Allocate(w, h);
        image.SetAsGray();
        return image;
    }

    /** A size x size mark at (x, y): quadrants top-left, top-right, bottom-left, bottom-right. */
    private static void mark(Image image, int x, int y, int size, int... quadrants) {
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                // Quadrant index: rows in the top half give 0 and rows in the bottom half give 2,
                // and columns in the right half add 1. For size 8, the pixel at dx 5, dy 2 is
                // quadrant 1, top-right.
                int q = (dy < size / 2 ? 0 : 2) + (dx < size / 2 ? 0 : 1);
                // A 1 in quadrants paints white (255); any other value paints black.
                image.R[(y + dy) * image.Width + x + dx] = (byte) (quadrants[q] == 1 ? 255 : 0);
            }
        }
    }

    @Test
    public void checkerMarksOfType4AreFoundWhateverTheWorkMode() {
        ParamsManager pm = params();
        pm._PointType = 4;
        pm._WorkMode = 1;
        pm._ViewScale = 0;  // the scale then follows the carrier, here 120 of a 320 wide preview
        ScaleConvert.get(RuntimeEnvironment.getApplication()).SetParams(320, 240, 320, 240, 120, 120);
        int corner = ScaleConvert.get(RuntimeEnvironment.getApplication()).getPointSizeInPreview();
        // The marks, 2 * _MSize wide, must fit inside one point box at this preview scale.
        assertTrue(corner > 2 * pm._MSize);

        Image image = gray(200, 200);
        Arrays.fill(image.R, (byte) 128);
        // far places the other marks one point box in from the far edge; if corner were 50, far
        // would be 150 and those marks would start at 154.
        int size = 2 * pm._MSize, far = 200 - corner;
        // Diagonal corners share a pattern: top-left and bottom-right are 1,0,0,1, and the other
        // two are 0,1,1,0.
        mark(image, 4, 4, size, 1, 0, 0, 1);
        mark(image, 4, far + 4, size, 0, 1, 1, 0);
        mark(image, far + 4, far + 4, size, 1, 0, 0, 1);
        mark(image, far + 4, 4, size, 0, 1, 1, 0);
        assertTrue(new ImageFix(RuntimeEnvironment.getApplication()).FindPoints(image, false));
        // Expected centre is offset plus half the mark; with _MSize 4, size is 8 and centre is 8.
        int centre = 4 + size / 2;
        assertEquals(centre, image.Xa);
        assertEquals(centre, image.Ya);
        assertEquals(far + centre - 1, image.Yb);
        assertEquals(far + centre - 1, image.Xc);
    }

    @Test
    public void aBrighterLabelUpsideDownStillCorrelates() {
        params()._F_13 = params()._F_24 = 40;
        // A fixed seed, so the noise and therefore the scores are the same on every run.
        Random random = new Random(7);
        Image base = gray(160, 120);
        Image shot = gray(160, 120);
        // shot holds base reversed, pixel i landing at length-1-i, which is a 180-degree turn.
        // Values are scaled by 8/5 and capped, so v 100 gives 160 and v 200 gives 255.
        for (int i = 0; i < base.R.length; i++) {
            int v = random.nextInt(256);
            base.R[i] = (byte) v;
            // Upside down, and brighter: the light parts are as white as a byte goes.
            shot.R[base.R.length - 1 - i] = (byte) Math.min(255, v * 8 / 5);
        }
        double[] coor = new ImageFix(RuntimeEnvironment.getApplication()).ImageCorr2(shot, base);
        // coor[4] must be exactly 2.0 for this upside-down pair, and coor[0] to coor[3] are
        // per-corner scores, each above 0.9.
        assertEquals(2.0, coor[4], 0);
        for (int k = 0; k < 4; k++) {
            assertTrue("corner " + k + ": " + coor[k], coor[k] > 0.9);
        }
    }
}
