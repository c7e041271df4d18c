/*
 * Converts between ARGB colors and CAM16 appearance values, and searches for an ARGB color that
 * matches a requested hue, chroma and L* lightness. fromArgbWithConditions runs sRGB through XYZ,
 * cone responses, adaptation and compression to get hue, chroma, J and the CAM16-UCS coordinates,
 * and toArgbWith runs the same chain backwards. solveArgb binary-searches chroma downward from the
 * request. At each chroma, solveByLightness binary-searches J until the rendered color has the
 * requested L* and still reads as the requested hue. When no chroma works, or the request is
 * near-gray or at the lightness extremes, the result is a neutral gray of that L*.
 */
package app.color;

import app.graphics.ColorConversions;

class Cam16Color {
    /**
     * Largest gap in L* between the target and a rendered color that solveByLightness accepts.
     */
    private static final float LIGHTNESS_TOLERANCE = 0.2F;
    /**
     * The chroma search in solveArgb stops once its interval is narrower than this.
     */
    private static final float CHROMA_TOLERANCE = 0.4F;
    /**
     * Largest distanceTo value allowed between a rendered color and a color with the same J and
     * chroma at the requested hue.
     */
    private static final float HUE_TOLERANCE = 1F;

    private final float hue;
    private final float chroma;
    private final float lightness;
    private final float brightness;
    private final float colorfulness;
    private final float saturation;
    /**
     * jstar, redGreen and yellowBlue are the CAM16-UCS coordinates that distanceTo compares.
     */
    private final float jstar;
    private final float redGreen;
    private final float yellowBlue;

    /**
     * Holds CAM16 appearance values together with the CAM16-UCS coordinates,
     * in which the distance between two colors measures how different they look.
     */
    Cam16Color(
            float hue,
            float chroma,
            float lightness,
            float brightness,
            float colorfulness,
            float saturation,
            float jstar,
            float astar,
            float bstar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.colorfulness = colorfulness;
        this.saturation = saturation;
        this.jstar = jstar;
        this.redGreen = astar;
        this.yellowBlue = bstar;
    }

    /**
     * Binary-searches J over 0..100 for a color of the given hue and chroma whose rendered L* is
     * within LIGHTNESS_TOLERANCE of the target, and returns null if no step qualifies. Each later
     * accepted candidate replaces the one stored before it.
     */
    private static Cam16Color solveByLightness(float hue, float chroma, float lightness) {
        float start = 0F, end = 100F;
        float jt;

        // 1000 starts both records above any value an accepted candidate can hold, so the early
        // break below cannot fire before a candidate is stored.
        float bestDifference = 1000F;
        Cam16Color best = null;

        float bestDistance = 1000F;

        // The interval halves on each pass, so from a width of 100 it falls below 0.01 after 14
        // passes (100 / 16384 ≈ 0.006).
        while (Math.abs(start - end) > 0.01F) {
            jt = (end - start) / 2F + start;

            Cam16Color color = fromJchDefault(jt, chroma, hue);
            int argb = color.toArgb();

            float lstar = ColorSpaces.argbToLstar(argb);

            float difference = Math.abs(lightness - lstar);
            if (difference < LIGHTNESS_TOLERANCE) {
                // The rendered ARGB is read back because rounding to 8-bit channels can move its
                // chroma and J away from the requested ones.
                Cam16Color candidate = fromArgb(argb);

                // Compares the read-back color with one of the same J and chroma at the requested
                // hue, so the distance mainly reflects hue drift.
                float distance = candidate.distanceTo(fromJchDefault(candidate.getLightness(),
                        candidate.getChroma(), hue));

                if (distance <= HUE_TOLERANCE) {
                    best = candidate;

                    bestDifference = difference;
                    bestDistance = distance;
                }
            }

            // Stops early only on an exact match in both measures. Otherwise a rendered L* below
            // the target raises the lower J bound, and anything else lowers the upper bound.
            if (bestDifference == 0F && bestDistance == 0F) {
                break;
            } else if (lstar < lightness) {
                start = jt;
            } else {
                end = jt;
            }
        }

        return best;
    }

    static Cam16Color fromArgb(int argb) {
        return fromArgbWithConditions(argb, Cam16ViewingConditions.DEFAULT);
    }

    /**
     * Forward CAM16 transform. The result holds hue in degrees, chroma, J and the CAM16-UCS
     * coordinates for the given viewing conditions.
     */
    static Cam16Color fromArgbWithConditions(int argb, Cam16ViewingConditions conditions) {
        float[] xyz = ColorSpaces.argbToXyz(argb);
        float x = xyz[0];
        float y = xyz[1];
        float z = xyz[2];
        // Linear XYZ, on the 0..100 scale from argbToXyz, is mapped to cone-like responses.
        float rt = (ColorSpaces.cam16Matrix[0][0] * x)
                + (ColorSpaces.cam16Matrix[0][1] * y)
                + (ColorSpaces.cam16Matrix[0][2] * z);
        float gt = (ColorSpaces.cam16Matrix[1][0] * x)
                + (ColorSpaces.cam16Matrix[1][1] * y)
                + (ColorSpaces.cam16Matrix[1][2] * z);
        float bt = (ColorSpaces.cam16Matrix[2][0] * x)
                + (ColorSpaces.cam16Matrix[2][1] * y)
                + (ColorSpaces.cam16Matrix[2][2] * z);

        // Per-channel factors from the viewing conditions apply chromatic adaptation.
        float rt1 = conditions.getRgbD()[0] * rt;
        float gt1 = conditions.getRgbD()[1] * gt;
        float bt1 = conditions.getRgbD()[2] * bt;

        // Compression works on the magnitude because a fractional power of a negative base is NaN;
        // the sign is restored below.
        float ra = (float) (Math.pow(conditions.getFl()
                * Math.abs(rt1) / 100.0, 0.42));
        float ga = (float) (Math.pow(conditions.getFl()
                * Math.abs(gt1) / 100.0, 0.42));
        float ba = (float) (Math.pow(conditions.getFl()
                * Math.abs(bt1) / 100.0, 0.42));

        // Each response lands in -400..400: a compressed value of 0 gives 0, and a large one
        // approaches 400.
        float r1 = Math.signum(rt1) * 400F * ra / (ra + 27.13F);
        float g1 = Math.signum(gt1) * 400F * ga / (ga + 27.13F);
        float b1 = Math.signum(bt1) * 400.F * ba / (ba + 27.13F);

        float redness = r1 * 11F;
        float greenness = g1 * -12F;
        float yellowness = b1;

        // a and b are the red-green and yellow-blue opponent axes. p2 is the achromatic signal
        // that feeds J, and u scales the chroma denominator.
        float a = (redness + greenness + yellowness) / 11F;
        float b = (r1 + g1 - (b1 * 2F)) / 9F;
        float u = (r1 * 20F + g1 * 20F + 21F * b1) / 20F;
        float p2 = (r1 * 40F + g1 * 20F + b1) / 20F;

        float t1 = (float) (Math.atan2(b, a));
        float h = t1 * 180F / (float) (Math.PI);

        // atan2 yields -180..180 degrees, so a negative hue is moved up a full turn; for example,
        // -90 becomes 270.
        if (h < 0F) {
            h += 360F;
        } else if (h >= 360F) {
            h -= 360F;
        }

        float hp = h * (float) Math.PI / 180F;

        // J is 100 times the achromatic signal relative to white, raised to c·z, so a color whose
        // signal equals the white's gets J = 100.
        float jt = 100F * (float) (Math.pow(p2 * conditions.getNbb() / conditions.getAw(),
                (float) conditions.getC() * (float) conditions.getZ()));

        float qt = (float) ((4F / conditions.getC())
                * (float) (Math.sqrt(jt / 100)
                * (conditions.getAw() + 4F)));

        float mt = (float) (qt * conditions.getFlRoot());

        float ht;
        if (h < 20.14) {
            ht = h + 360F;
        } else {
            ht = h;
        }

        float r2 = (float) (ht * Math.PI / 180F + 2F);
        // Eccentricity factor: cos + 3.8 lies in 2.8..4.8, so after the 0.25 step it varies with
        // hue between 0.7 and 1.2 times the constant, then it is scaled by the surround and
        // background factors.
        float et = (float) (Math.cos(r2)
                + 3.8)
                * 0.25F
                * 3846.1538F
                * conditions.getNc()
                * conditions.getNcb();

        float a1 = u + 0.305F;
        double b2 = 1.64 - Math.pow(0.29, conditions.getN());
        float b3 = (float) Math.pow(b2, 0.73);
        // t grows with the opponent magnitude and falls as u grows; chroma before J scaling is
        // t^0.9 times a background-dependent factor.
        float t = et * (float) Math.sqrt(a * a + b * b) / a1;
        float ct0 = b3 * (float) Math.pow(t, 0.9);

        // Chroma scales with the square root of J/100, so J = 25 halves it.
        float ct = ct0 * (float) (Math.sqrt(jt / 100.0));
        float st = conditions.getFlRoot() * ct;

        float mst = (float) Math.sqrt(ct0 * conditions.getC() / (conditions.getAw()
                + 4F)) * 50F;

        // Colorfulness is log-compressed into the radius of the CAM16-UCS plane, then split into a
        // and b by the hue angle.
        float wt = (float) Math.log(0.0228F * st + 1F) * 43.85965F;

        float a2 = wt * (float) Math.cos(hp);
        float b4 = wt * (float) Math.sin(hp);

        // The jstar argument holds 1.7J/(1+0.007J). For example, J = 50 gives 62.96.
        return new Cam16Color(h, ct, jt, mt, st, mst,
                1.7F * jt / (1 + (0.007F * jt)), a2, b4);
    }

    private static Cam16Color fromJchDefault(float lightness, float chroma, float hue) {
        return fromJch(lightness, chroma, hue, Cam16ViewingConditions.DEFAULT);
    }

    /**
     * Builds a color directly from J, chroma and hue without rendering it, deriving brightness,
     * colorfulness, saturation and the UCS coordinates from the viewing conditions.
     */
    private static Cam16Color fromJch(float lightness, float chroma, float hue, Cam16ViewingConditions conditions) {
        float qtn = (float) (4.0 / conditions.getC());
        float qt = (float) (qtn * Math.sqrt(lightness / 100F) * (conditions.getAw() + 4F) * conditions.getFlRoot());

        float mt = chroma * conditions.getFlRoot();

        float st = (float) Math.sqrt(chroma / Math.sqrt(lightness / 100F)
                * conditions.getC() / (conditions.getAw() + 4F)) * 50F;

        float wt = (float) (Math.log((0.0228 * mt) + 1F) * 43.85965F);
        float hp = (float) Math.PI * hue / 180F;

        float a = wt * (float) Math.cos(hp);
        float b = wt * (float) Math.sin(hp);

        return new Cam16Color(hue, chroma, lightness, qt, mt, st,
                1.7F * lightness / (1 + (0.007F * lightness)), a, b);
    }

    static int solveColorArgb(float hue, float chroma, float lightness) {
        return solveArgb(hue, chroma, lightness, Cam16ViewingConditions.DEFAULT);
    }

    static int solveArgb(float hue, float chroma, float lightness, Cam16ViewingConditions conditions) {
        // Chroma below 1, or a lightness that rounds to 0 or 100, leaves no hue to search for, so
        // a gray of that L* is returned. For example, lightness 99.6 rounds to 100 and yields
        // white.
        if ((chroma < 1.0) || Math.round(lightness) <= 0.0 || Math.round(lightness) >= 100.0) {
            return ColorSpaces.lstarToArgb(lightness);
        }

        // Hue is clamped to 0..360 rather than wrapped, so -30 becomes 0.
        float clampedHue = hue < 0.0 ? 0 : Math.min(360F, hue);

        // mid starts at the full requested chroma, so the first pass tests the request unchanged.
        float start = 0.0F, mid = chroma, end = chroma;

        Cam16Color best = null;

        boolean first = true;

        // Chroma is at least 1 here, so the loop runs at least once. Trace for an unreachable
        // chroma of 40: mid becomes 20; if 20 works, start is 20 and mid 30; if 30 fails, end is
        // 30 and mid 25; and so on until end - start < 0.4.
        while (Math.abs(start - end) >= CHROMA_TOLERANCE) {
            Cam16Color col = solveByLightness(clampedHue, mid, lightness);

            if (first) {
                if (col != null) {
                    // The search itself ran under DEFAULT conditions; only this final rendering
                    // uses the given ones.
                    return col.toArgbWith(conditions);
                } else {
                    first = false;
                    mid = (chroma - start) / 2F + start;
                }
            } else {
                // A failure lowers the upper bound, and a success raises the lower bound and keeps
                // that color, so best ends as the highest chroma that succeeded.
                if (col == null) {
                    end = mid;
                } else {
                    start = mid;
                    best = col;
                }
                mid = (end - start) / 2F + start;
            }
        }

        // No chroma succeeded at any step, so the result falls back to gray.
        if (best == null) {
            return ColorSpaces.lstarToArgb(lightness);
        } else {
            return best.toArgbWith(conditions);
        }
    }

    /**
     * Euclidean distance in CAM16-UCS, compressed as 1.41·d^0.63. A raw distance of about 0.58
     * gives 1, the HUE_TOLERANCE limit.
     */
    float distanceTo(Cam16Color other) {
        float dJ = getJstar() - other.getJstar();
        float dA = getRedGreen() - other.getRedGreen();
        float dB = getYellowBlue() - other.getYellowBlue();

        float dEPrime = (float) Math.sqrt(dJ * dJ + dA * dA + dB * dB);
        return (float) (1.41 * Math.pow(dEPrime, 0.63));
    }

    float getRedGreen() {
        return redGreen;
    }

    float getYellowBlue() {
        return yellowBlue;
    }

    float getChroma() {
        return chroma;
    }

    float getHue() {
        return hue;
    }

    float getLightness() {
        return lightness;
    }

    float getJstar() {
        return jstar;
    }

    /**
     * Inverse CAM16 transform from hue, chroma and J back to ARGB under the given conditions.
     */
    int toArgbWith(Cam16ViewingConditions conditions) {
        // Zero chroma or zero J gives 0 here, which also avoids dividing by sqrt(0).
        float ct = (getChroma() == 0.0 || getLightness() == 0.0) ? 0.0F
                : getChroma() / (float) (Math.sqrt(getLightness() / 100.0));

        // Undoes the forward step chroma = factor · t^0.9.
        float t = (float) Math.pow(ct / Math.pow(1.64 - Math.pow(0.29, conditions.getN()),
                0.73), 1.0 / 0.9);

        float hr = getHue() * (float) Math.PI / 180F;

        float et = (float) (0.25 * (Math.cos(hr + 2.0) + 3.8));

        // Recovers the achromatic signal from J by inverting J = 100·(A/Aw)^(c·z).
        float aw = (float) (conditions.getAw() * Math.pow(getLightness() / 100.0, 1.0
                / conditions.getC() / conditions.getZ()));

        float p1 = et * (3846.1538F) * conditions.getNc() * conditions.getNcb();
        float p2 = aw / conditions.getNbb();

        float hs = (float) Math.sin(hr);
        float hc = (float) Math.cos(hr);

        // gamma is the opponent magnitude solved from hue, t and the achromatic signal; a and b
        // are its components along the hue angle.
        float gamma = 23F * (p2 + 0.305F) * t / (23F * p1 + 11F * t * hc + 108F * t * hs);

        float a = gamma * hc;
        float b = gamma * hs;

        // A linear combination gives back the three compressed responses.
        float r1 = (460F * p2 + 451F * a + 288F * b) / 1403;
        float g1 = (460F * p2 - 891F * a - 261F * b) / 1403;
        float b1 = (460F * p2 - 220F * a - 6300F * b) / 1403;

        // Inverts the 400·a/(a + 27.13) compression; max(0, ...) keeps the base of the fractional
        // power from going negative.
        float rcA12 = (float) Math.max(0, 27.13 * Math.abs(r1) / (400.0 - Math.abs(r1)));
        float rcS = Math.signum(r1) * (100F / conditions.getFl()) * (float) Math.pow(rcA12, (1.0 / 0.42));

        float gcA12 = (float) Math.max(0, 27.13 * Math.abs(g1) / (400.0 - Math.abs(g1)));
        float gcS = Math.signum(g1) * (100F / conditions.getFl()) * (float) Math.pow(gcA12, (1.0 / 0.42));

        float bcA12 = (float) Math.max(0, 27.13 * Math.abs(b1) / (400.0 - Math.abs(b1)));
        float bcS = Math.signum(b1) * (100F / conditions.getFl()) * (float) Math.pow(bcA12, (1.0 / 0.42));

        // Dividing by the same factors undoes chromatic adaptation before the return to XYZ.
        float rt0 = rcS / conditions.getRgbD()[0];
        float gt0 = gcS / conditions.getRgbD()[1];
        float bt0 = bcS / conditions.getRgbD()[2];

        float xt = (ColorSpaces.cam16InverseMatrix[0][0] * rt0)
                + (ColorSpaces.cam16InverseMatrix[0][1] * gt0)
                + (ColorSpaces.cam16InverseMatrix[0][2] * bt0);
        float yt = (ColorSpaces.cam16InverseMatrix[1][0] * rt0)
                + (ColorSpaces.cam16InverseMatrix[1][1] * gt0)
                + (ColorSpaces.cam16InverseMatrix[1][2] * bt0);
        float zt = (ColorSpaces.cam16InverseMatrix[2][0] * rt0)
                + (ColorSpaces.cam16InverseMatrix[2][1] * gt0)
                + (ColorSpaces.cam16InverseMatrix[2][2] * bt0);

        return ColorConversions.xyzToArgb(xt, yt, zt);
    }

    int toArgb() {
        return toArgbWith(Cam16ViewingConditions.DEFAULT);
    }

}
