/*
 * Computes erf, erfc and a scaled erfc in double precision through one shared routine, calerf,
 * whose int selector picks the function, and inverts erf through an inverse standard normal
 * distribution function. calerf splits |x| into three ranges, each with its own rational
 * approximation built from the coefficient tables, then maps the result to the requested function
 * and the sign of x. normal is built on errorFunction and errorFunctionComplement, and
 * normalInverse calls normal in its refinement loop, so the two directions depend on each other.
 * All members are static and keep no state.
 */
package com.telvizo.math;

/*
 *  This  class computes the Gauss error function.
 */
public class ErrorFunction {
    //coefficients for error function
    private static final double P[] = {
                                          3.1611237438705655,
                                          1.13864154151050156E2,
                                          3.77485237685302021E2,
                                          3.20937758913846947E3,
                                          1.85777706184603153E-1};

    //coefficients for error function
    private static final double Q[] = {
                                          2.36012909523441209E1, 2.44024637934444173E2,
                                          1.28261652607737228E3, 2.84423683343917062E3};

    //coefficients for complementary error function
    private static final double R[] = {
                                          5.64188496988670089E-1, 8.88314979438837594,
                                          6.61191906371416295E1, 2.98635138197400131E2,
                                          8.81952221241769090E2, 1.71204761263407058E3,
                                          2.05107837782607147E3, 1.23033935479799725E3,
                                          2.15311535474403846E-8};

    //coefficients for complementary error function
    private static final double S[] = {
                                          1.57449261107098347E1, 1.17693950891312499E2,
                                          5.37181101862009858E2, 1.62138957456669019E3,
                                          3.29079923573345963E3, 4.36261909014324716E3,
                                          3.43936767414372164E3, 1.23033935480374942E3};

    //coefficients for complementary error function
    private static final double T[] = {
                                          3.05326634961232344E-1, 3.60344899949804439E-1,
                                          1.25781726111229246E-1, 1.60837851487422766E-2,
                                          6.58749161529837803E-4, 1.63153871373020978E-2};

    //coefficients for complementary error function
    private static final double U[] = {
                                          2.56852019228982242, 1.87295284992346047,
                                          5.27905102951428412E-1, 6.05183413124413191E-2,
                                          2.33520497626869185E-3};

    //threshold
    private static final double THRESH = 0.46875;

    //cody function: jint 0 = erf, 1 = erfc, 2 = scaled erfc
    private static final double calerf(double arg, int jint) {
        // ret_val is overwritten on every path below; only the NaN case returns the input, and it
        // does so through x.
        double ret_val=0.0D;
        double y;
        double ysq, xden, xnum;
        int i;
        double del;
        double x;
        ret_val = arg;
        x = arg;

        // Special Case - X is NaN
        if (Double.isNaN(x)) {
            // NaN is returned unchanged, whatever jint asks for.
            return x;
        }

        //-------------------------------------------------------------------
        // evaluate  erf  for  |X| <= 0.46875
        //-------------------------------------------------------------------
        y = Math.abs(x);

        // For |x| up to THRESH, erf is computed directly as x times a rational function of x
        // squared; erfc and the scaled form are derived from that result.
        if (y <= THRESH) {
            ysq = 0.0;
            // Below 1.11e-16 ysq stays 0, so the result reduces to x*P[3]/Q[3], a straight line
            // through the origin.
            if (y > 1.11e-16) {
                ysq = y * y;
            }
            xnum = P[4] * ysq;
            xden = ysq;

            // Horner-style build: with the final adds below, the numerator is
            // P[4]ysq^4+P[0]ysq^3+P[1]ysq^2+P[2]ysq+P[3], and the denominator has leading
            // coefficient 1 because xden starts at ysq.
            for (i = 0; i < 3; ++i) {
                xnum = (xnum + P[i]) * ysq;
                xden = (xden + Q[i]) * ysq;
            }
            ret_val = x * (xnum + P[3]) / (xden + Q[3]);

            // erfc is 1 minus erf here, and the scaled form also multiplies by exp(x*x); for
            // example x = 0 gives erf 0, erfc 1 and scaled 1.
            if (jint != 0) {
                ret_val = 1.0 - ret_val;
            }

            if (jint == 2) {
                ret_val = Math.exp(ysq) * ret_val;
            }

            // Returning here skips the sign adjustment at the end, which this branch does not need
            // because the factor x already carries the sign.
            return ret_val;

        //-------------------------------------------------------------------
        // evaluate  erfc  for 0.46875 <= |X| <= 4.0
        //-------------------------------------------------------------------
        }
        else if (y <= 4.0) {
            // For 0.46875 < |x| <= 4 a rational function of y, with R[8] as the leading numerator
            // coefficient, gives the scaled value; the exp factors below turn it into erfc(|x|)
            // unless jint is 2.
            xnum = R[8] * y;
            xden = y;

            for (i = 0; i < 7; ++i) {
                xnum = (xnum + R[i]) * y;
                xden = (xden + S[i]) * y;
            }
            ret_val = (xnum + R[7]) / (xden + S[7]);

            if (jint != 2) {
                double temp = y * 16 / 16;
                del = (y - temp) * (y + temp);
                ret_val = Math.exp(-(temp * temp)) * Math.exp(-del) * ret_val;
            }
        }
        //-------------------------------------------------------------------
        // evaluate  erfc  for |X| > 4.0
        //-------------------------------------------------------------------
        else {
            // For |x| > 4 the value stays 0 when neither test below matches, as for erf or erfc
            // with y >= 26.543, or the scaled form with y >= 2.53E+307.
            ret_val = 0.0;

            if (jint == 2 && y >= 6.71E+7 && y < 2.53E+307) {
                // For the scaled form at very large y, only the leading term, a constant over y,
                // is kept.
                ret_val = 0.5641895835477563 / y;
            }
            else if (y < 26.543 || jint == 2 && y < 2.53E+307) {
                // Otherwise a rational function in 1/y^2 corrects that leading term, again giving
                // the scaled value first.
                ysq = 1 / (y * y);
                xnum = T[5] * ysq;
                xden = ysq;

                for (i = 0; i < 4; ++i) {
                    xnum = (xnum + T[i]) * ysq;
                    xden = (xden + U[i]) * ysq;
                }
                ret_val = ysq * (xnum + T[4]) / (xden + U[4]);
                ret_val = (0.5641895835477563 - ret_val) / y;

                if (jint != 2) {
                    double temp = y * 16 / 16;
                    del = (y - temp) * (y + temp);
                    ret_val = Math.exp(-(temp * temp)) * Math.exp(-del) * ret_val;
                }
            }
        }


        //-------------------------------------------------------------------
        // adjust the result for the requested function and the sign of X
        //-------------------------------------------------------------------
        if (jint == 0) {
            // Each branch that reaches here holds a value for |x|; for erf it becomes 1 -
            // erfc(|x|) and is negated for negative x, since erf is odd.
            ret_val = 1.0 - ret_val;
            if (x < 0.0) {
                ret_val = -ret_val;
            }
        }
        else if (jint == 1) {
            if (x < 0.0) {
                // Uses erfc(-y) = 2 - erfc(y).
                ret_val = 2.0 - ret_val;
            }
        }
        else {
            // For the scaled form with negative x the result is 2*exp(x*x) minus the scaled value
            // at |x|; below -26.628, infinity is returned without computing the exponential.
            if (x < 0.0) {
                if (x < -26.628) {
                    ret_val = Double.POSITIVE_INFINITY;
                }
                else {
                    double temp = x * 16 / 16;
                    del = (x - temp) * (x + temp);
                    ret_val = Math.exp(temp * temp) * Math.exp(del) * 2.0 - ret_val;
                }
            }
        }

        return ret_val;


    }

    /**
     * @param x value for which Gaussian error function is to be computed
     * @return Gaussian error function
     */
    public static double errorFunction(double x) {
        return calerf(x, 0);
    }

    /**
     * @param x value for which Gaussian error function is to be computed
     * @return Gaussian complementary error function
     */
    public static double errorFunctionComplement(double x) {
        return calerf(x, 1);
    }

    /**
     * @param x value for which Gaussian error function is to be computed
     * @return Gaussian inverse error function
     */
    public static double errorFunctionInverse(double x) {
        // Takes the normal quantile of (x+1)/2 and divides it by sqrt(2). Input outside [-1, 1]
        // makes normalInverse throw IllegalArgumentException, and x = 1 or -1 gives positive or
        // negative infinity. Example: x = 0 gives p = 0.5, a quantile of 0 and a result of 0.
        return normalInverse(0.5 * x + 0.5) / Math.sqrt(2.0);
    }

    // Inverse of the standard normal distribution function, refined with two Halley steps
    private static double normalInverse(double x) throws IllegalArgumentException {
        double[] a = {
                         3.3871328727963665, 133.14166789178438, 1971.5909503065513, 13731.69376550946,
                         45921.95393154987, 67265.7709270087, 33430.57558358813, 2509.0809287301227};
        double[] b = {
                         1.0, 42.31333070160091, 687.1870074920579, 5394.196021424751,
                         21213.794301586597, 39307.89580009271, 28729.085735721943, 5226.495278852854};
        double[] c = {
                         1.4234371107496835, 4.630337846156546, 5.769497221460691, 3.6478483247632045,
                         1.2704582524523684, 0.2417807251774506, 0.022723844989269184, 0.0007745450142783414};
        double[] d = {
                         1.0, 2.053191626637759, 1.6763848301838038, 0.6897673349851,
                         0.14810397642748008, 0.015198666563616457, 0.0005475938084995345, 1.0507500716444169e-09};
        double[] e = {
                         6.657904643501103, 5.463784911164114, 1.7848265399172913, 0.29656057182850487,
                         0.026532189526576124, 0.0012426609473880784, 2.7115555687434876e-05, 2.0103343992922881e-07};
        double[] f = {
                         1.0, 0.599832206555888, 0.1369298809227358, 0.014875361290850615,
                         0.0007868691311456133, 1.8463183175100548e-05, 1.421511758316446e-07, 2.0442631033899397e-15};

        // p outside [0, 1] is rejected before any evaluation; the two endpoints return infinities
        // without refinement.
        if (x > 1.0) {
            throw new IllegalArgumentException("p>1");
        }
        if (x < 0.0) {
            throw new IllegalArgumentException("p<0");
        }

        double y;

        if (x == 1.0) {
            y = Double.POSITIVE_INFINITY;
        }
        else if (x == 0.0) {
            y = Double.NEGATIVE_INFINITY;
        }
        else {
            double q = x - 0.5;
            // Within 0.425 of 0.5, q times a rational function of r = 0.180625 - q*q is used; for
            // example p = 0.5 gives q = 0 and y = 0.
            if (Math.abs(q) <= 0.425) {
                // central region
                double r = 0.180625 - q * q;
                y = q * eval(a, r) / eval(b, r);
            }
            else {
                // tails
                double r = Math.sqrt(-Math.log(q < 0.0 ? x : 1.0 - x));
                // r comes from the smaller tail probability, p or 1 - p; r up to 5 uses tables c
                // and d, larger r uses e and f, and the sign is restored from q afterwards.
                if (r <= 5.0) {
                    double s = r - 1.6;
                    y = eval(c, s) / eval(d, s);
                }
                else {
                    double s = r - 5.0;
                    y = eval(e, s) / eval(f, s);
                }
                if (q < 0.0) {
                    y = -y;
                }
            }

            // Refine
            for (int k = 0; k < 2; k++) {
                // Each pass divides the residual x - normal(y) by a factor in exp(-y*y/2) and
                // applies a cubic correction in u; when normal(y) already equals x, u is 0 and y
                // is unchanged.
                double u = (x - normal(y)) / (Math.sqrt(0.15915494309189535) * Math.exp(-(y * y) / 2.0));
                y += (((2.0 * (y * y) + 1.0) * u / 3.0 + y) * u / 2.0 + 1.0) * u;
            }
        }

        return y;
    }

    // Standard normal distribution function
    public static double normal(double x) {
        double gcf_z = Math.sqrt(2.0);

        // Special Case - X is NaN
        if (Double.isNaN(x)) {
            return x;
        }
        // Non-negative x uses 1 + erf; negative x uses erfc of the positive argument, which avoids
        // subtracting nearly equal numbers far in the left tail. Example: x = 0 gives 0.5.
        if (x >= 0.0) {
            return 0.5 * (1 + errorFunction(x / gcf_z));
        }

        return 0.5 * errorFunctionComplement(-x / gcf_z);
    }

    //*  Horner's method , Evaluate a polynomial

    public static double eval(double[] a, double x) {
        // a[i] is the coefficient of x^i, evaluated from the highest degree down; eval({1,2,3}, 2)
        // steps y = 3, 8, 17, giving 1 + 2*2 + 3*4 = 17.
        double y = 0;
        for (int i = a.length - 1; i >= 0; i--) {
            y = y * x + a[i];
        }
        return y;
    }


}
