/*
 * Holds the matrices and white point used by the CAM16 code, and converts between ARGB, linear XYZ
 * on a 0..100 scale, and CIE L*. Channels pass through the sRGB transfer curve before any matrix
 * is applied.
 */
package app.color;

import android.graphics.Color;

import app.graphics.ColorConversions;

final class ColorSpaces {
    /**
     * Maps XYZ to the cone responses used by Cam16Color.fromArgbWithConditions.
     */
    static final float[][] cam16Matrix = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}
    };

    /**
     * Takes cone responses back to XYZ in Cam16Color.toArgbWith.
     */
    static final float[][] cam16InverseMatrix = {
            {1.8620678f, -1.0112547f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.0158415f, -0.03412294f, 1.0499644f}
    };

    /**
     * D65 white on a scale where white has Y = 100.
     */
    static final float[] whitePoint = {95.047f, 100.0f, 108.883f};

    /**
     * Linear sRGB to XYZ. The middle row alone gives Y, which is what argbToY uses.
     */
    static final float[][] srgbToXyz = {
            {0.41233894f, 0.35762063f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.9503448f}
    };


    /**
     * Returns a neutral gray of the given L*, because x, y and z come from the same relative value
     * scaled by the white point. For L* = 50, fy = 66/116 and Y ≈ 18.42. The L* > 8 and fy³ >
     * 0.008856452 tests switch at the same point.
     */
    static int lstarToArgb(float lstar) {
        if (lstar < 1f) {
            return 0xFF000000;
        } else if (lstar > 99f) {
            return 0xFFFFFFFF;
        }

        float fy = (lstar + 16f) / 116f;
        float y = lstar > 8f ? fy * fy * fy : lstar / 903.2963f;

        float fyCubed = fy * fy * fy;
        float x = fyCubed > 0.008856452f ? fyCubed : (116f * fy - 16f) / 903.2963f;
        float z = fyCubed > 0.008856452f ? fyCubed : (116f * fy - 16f) / 903.2963f;

        x = x * whitePoint[0];
        y = y * whitePoint[1];
        z = z * whitePoint[2];

        return ColorConversions.xyzToArgb(x, y, z);
    }

    static float argbToLstar(int argb) {
        return yToLstar(argbToY(argb));
    }

    /**
     * Takes Y on 0..100; below the 0.008856452 knee the curve is linear. For Y = 18.42,
     * cbrt(0.1842) ≈ 0.569, which gives L* ≈ 50.
     */
    static float yToLstar(float y) {
        float yn = y / 100f;
        if (yn <= 0.008856452f) {
            return 903.2963f * yn;
        } else {
            return 116.0f * (float) Math.cbrt(yn) - 16.0f;
        }
    }

    /**
     * amount is not clamped, so values outside 0..1 extrapolate.
     */
    static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }

    /**
     * Decodes the sRGB transfer curve to linear light on 0..100; for example, 255 gives 100 and 0
     * gives 0.
     */
    static float linearizeChannel(int channelValue) {
        float normalized = channelValue / 255.0f;

        float linear;
        if (normalized <= 0.04045f) {
            linear = normalized / 12.92f;
        } else {
            linear = (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f);
        }

        linear = linear * 100f;
        return linear;
    }

    /**
     * Alpha is ignored; only the three color channels are used.
     */
    static float[] argbToXyz(int argb) {
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);

        float linearRed = linearizeChannel(red);
        float linearGreen = linearizeChannel(green);
        float linearBlue = linearizeChannel(blue);

        float x = (srgbToXyz[0][0] * linearRed)
                + (srgbToXyz[0][1] * linearGreen)
                + (srgbToXyz[0][2] * linearBlue);
        float y = (srgbToXyz[1][0] * linearRed)
                + (srgbToXyz[1][1] * linearGreen)
                + (srgbToXyz[1][2] * linearBlue);
        float z = (srgbToXyz[2][0] * linearRed)
                + (srgbToXyz[2][1] * linearGreen)
                + (srgbToXyz[2][2] * linearBlue);

        return new float[] {x, y, z};
    }

    static float argbToY(int argb) {
        int red = Color.red(argb);
        int green = Color.green(argb);
        int blue = Color.blue(argb);

        float linearRed = linearizeChannel(red);
        float linearGreen = linearizeChannel(green);
        float linearBlue = linearizeChannel(blue);

        float y = (srgbToXyz[1][0] * linearRed)
                + (srgbToXyz[1][1] * linearGreen)
                + (srgbToXyz[1][2] * linearBlue);

        return y;
    }


    /**
     * Inverse of yToLstar, returning Y on 0..100; L* = 50 gives about 18.42.
     */
    static float lstarToY(float lStar) {
        float y;

        if (lStar > 8) {
            y = (float) (Math.pow((lStar + 16.0) / 116.0, 3.0));
        } else {
            y = lStar / 903.2963f;
        }
        y = (100 * y);

        return y;
    }

}
