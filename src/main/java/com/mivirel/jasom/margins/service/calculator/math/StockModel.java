package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Lognormal price-move helpers and normal-distribution approximations. All day counts convert to
 * years by DAYS_IN_YEAR.
 */
public class StockModel
{
    /*
     * Days in year = 365.2422
     */
    public static final double DAYS_IN_YEAR = 365.2422;

    /*
     * Polynomial approximation coefficients for the normal distribution.
     */
    private static final double z1 = 0.049867347,
                                z2 = 0.0211410061,
                                z3 = 0.0032776263,
                                z4 = 0.0000380036,
                                z5 = 0.0000488906,
                                z6 = 0.000005383;

    // Beyond this point the asymptotic form is used.
    private static final double normal_switch_point
                                  = 4.902340403963323;

    private static final double normal_c                  // Multiplier
                                  = 1.0 / Math.sqrt(2.0 * Math.PI);

    /**
     * 65-% 1-dev confidence window in normal distribution.
     */
    public static final double NORMAL_65_WINDOW = 0.93459;

    /**
     * 75-% 1-dev confidence window in normal distribution.
     */
    public static final double NORMAL_75_WINDOW = 1.15035;

    /**
     * 85-% 1-dev confidence window in normal distribution.
     */
    public static final double NORMAL_85_WINDOW = 1.43953;

    /**
     * freq. constants.
     */

    private static final double     p10 =  3.67678770,
                                    q10 =  3.25845930,
                                    p11 = -0.097970465;

    /**
     * These are degree-4 polynomial coefficients for freq, evaluated by Horner from index 4 down.
     */
    private static final double[] p2 = {    7.37388830,
                                            6.86501850,
                                            3.03179930,
                                            0.56316962,
                                            4.3187787e-05},

                                  q2 = {    7.37396090,
                                            15.18490800,
                                            12.79553000,
                                            5.35421680,
                                            1.00000000};

    private static final double     p30 = -0.12436854,
                                    q30 =  0.44091706,
                                    p31 = -0.096821036;

    /**
     * Returns stock move probability.
     *
     * @param params stock parameters.
     * @param price level
     * @return probability (0..1)
     */
    public static double getProbability(StockParameters params, double price)
    {
        // Argument check.
        if (params.days_to_expiration < 0.0
            || Double.isNaN(price)
            || Double.isNaN(params.root_price))
        {
            return Double.NaN;
        }

        final double start_price = params.root_price;

        // Special case.
        if (params.days_to_expiration == 0.0)
        {
            // With zero horizon the price cannot move, so the result is a step. A price equal to
            // the start returns 1.
            return price < start_price ? 0.0 : 1.0;
        }
                                       // Converting days into years
        final double years =           // since interest values are based
            params.days_to_expiration  // on years.
                  / DAYS_IN_YEAR;

        final double v =              //
            (params.interest_rate - params.getEffectiveYield())
                                    - 0.5 * params.volatility
                                          * params.volatility;

        final double x =              //
            Math.log(price / start_price);

        final double volcorrect =        //
            params.volatility * Math.sqrt(years);

        // This is the probability that the price at expiry ends below price, since ln(S_T/S) is
        // normal with mean v*years and deviation volcorrect.
        return normal(          //
                   (x - v * years)           //
                         / volcorrect);
    }

    /**
     * Calculates probability that the stock price touches the barrier
     * at an interval prior to expiration.
     *
     * @param params stock parameters.
     * @param price level
     * @return probability (0..1)
     */
    public static double getTouchingProbability(
        StockParameters params, double price)
    {
        final double start_price = params.root_price;

        // Special case.
        if (params.days_to_expiration == 0.0)
        {
            // With no time left the result is 0, even when price equals start_price.
            return 0.0;
        }
                                       // Converting days into years
        final double years =           // since interest values are based
            params.days_to_expiration  // on years.
                  / DAYS_IN_YEAR;

        // Equal prices count as downward.
        final int g = // The type of direction.
            start_price < price ? 1 : -1;

        final double v =              //
            (params.interest_rate - params.getEffectiveYield())
                                    - 0.5 * params.volatility
                                          * params.volatility;

        final double x =              //
            Math.log(price / start_price);

        final double volcorrect =     //
            params.volatility * Math.sqrt(years);

        // First-passage probability with drift v. The second term is the path reflected at the
        // barrier, weighted by exp(2xv/volatility^2).
        return normal(                // Formula.
                 ( g * (-x + v * years))
                        / volcorrect)
                + Math.exp((2.0*x*v) / (params.volatility * params.volatility))
                      * normal(       //
                 ( g * (-x - v * years))
                        / volcorrect);
    }

    /**
     * Calculates underlying prices at an interval prior to expiration
     * that corresponds to the touching probability (the barrier is touched).
     *
     * @param params stock parameters.
     * @param g direction, 1 upward, -1 downward.
     * @param probability (0..1)
     * @return root price
     */
    public static double getPriceByTouchingProbability(
        StockParameters params, int g, double probability)
    {
        final double start_price = params.root_price;

        // Special case.
        if (params.days_to_expiration == 0.0)
        {
            return start_price;
        }

        final double years =          // As usually, converting days into years
            params.days_to_expiration // since interest values are based
                  / DAYS_IN_YEAR;     // on years.

        final double v =              //
            (params.interest_rate - params.getEffectiveYield())
                                    - 0.5 * params.volatility
                                          * params.volatility;

        final double volcorrect =     //
            params.volatility * Math.sqrt(years);

        // Allocate a computation range. The range is good
        // for derivations x = ln(base/underlying).
        //
        double high, low;
        // Bisection on x = ln(price/start_price). The ranges cover barriers up to about e^10
        // (22026) times the start price, or down to 1/22026 of it.
        if (g == 1)
        {
            high = 10.0;
            low = 0.0;
        }
        else if (g == -1)
        {
            high = 0.0;
            low = -10.0;
        }
        else
            throw new IllegalArgumentException("Invalid value for g = " + g);

        double x = 0.0;

        // Find result by surrounding.
        while(high - low > 0.000001)
        {
            // Each pass halves the range. Starting from width 10, it takes 24 passes to fall below
            // 1e-6.
            x = (high + low) / 2.0;

            final double test_probability = normal( //
                     ( g * (-x + v * years))         //
                            / volcorrect)            //
                +                                    //
                    Math.exp(                        //
                        (2.0 * x * v)                //
                   / (                               //
                        params.volatility            //
                            * params.volatility))    //
                  *  normal(                         //
                  (     g * (-x - v * years))        //
                            / volcorrect);           //

            // Touching probability falls as the barrier moves away from the start. Upward: a test
            // above the target means x is too close, so low moves up. XOR with g > 0 flips the
            // branch for the downward search. A target that cannot be reached converges to an end
            // of the range.
            if ((test_probability > probability) ^ (g > 0))
                high = x;
            else
                low = x;
        }

        // x is the last midpoint, within 1e-6 of the final range.
        return //
            start_price * Math.exp(x);
    }

    /**
     * Calculates underlying prices at specific date that corresponds
     * to specified normal value (how many deviations).
     *
     * @param params stock parameters.
     * @param normal_value number of deviations
     * @return root price
     */
    public static double getPriceByNormalValue(
        StockParameters params, double normal_value)
    {
        // Argument check.
        if (params.days_to_expiration < 0.0
            || Double.isNaN(normal_value)
            || Double.isNaN(params.root_price))
        {
            return Double.NaN;
        }

        final double start_price = params.root_price;  // Starting price.

        final double years = // Converting days into years
            params.days_to_expiration                  // since interest values are based
                  / DAYS_IN_YEAR;                      // on years.

        // Lognormal quantile. normal_value 0 gives the median, start_price * exp(v*years). Zero
        // days returns start_price.
        return start_price *
            Math.exp(years * (params.interest_rate - params.getEffectiveYield()
                - (params.volatility * params.volatility) / 2.0)
                    + normal_value * params.volatility * Math.sqrt(years));
    }

    /**
     * Normal distribution.
     *
     * @param x value to use
     * @return the normal distribution value.
     */
    public static double normal(double x)
    {
        // Get absolute x value.
        //
        final double y = x >= 0.0 ? x : -x;

        double z;

        // Beyond the switch point, the leading asymptotic tail term (the density divided by y) is
        // used.
        if (y > normal_switch_point)                // Super-normal ranges ?
        {
            z =                                     //
                (normal_c / y                       //
                    * Math.exp(-0.5 * y * y));      //
        }
        else                                        // Regular branch.
        {
            z =
                1.0 + y *
                        (z1 + y
                        * (z2 + y
                        * (z3 + y
                        * (z4 + y
                        * (z5 + y
                        * z6)))));
            // Three squarings and then z*z give the 16th power, so z = 0.5 / poly^16. At x = 0 the
            // poly is 1, giving 0.5.
            z *= z;
            z *= z;
            z *= z;
            z = 0.5 / (z * z);
        }

        // The tail z is computed for |x|. Symmetry gives 1 - z for non-negative x.
        return x >= 0.0 ? 1.0 - z : z;
    }

    /**
     * Normal distribution with compensation
     * for negative divisions in caclulations.
     *
     * @param x value to use
     * @param y base value
     * @param v power value
     * @return the normal distribution value.
     */
    public static double normalCompensated(double x, double y, double v)
    {
        // For large negative x, the tail and y^v are combined inside one exp, so neither
        // underflows or overflows alone. This branch needs y > 0 for the log.
        if (x < -(normal_switch_point))     // Negative "double" routine.
        {
            return                          //
                (normal_c / (-x)            //
                    * Math.exp(-0.5 * x * x + v * Math.log(y)));
        }

        // Normal value.
        return StockModel.normal(x) * Math.pow(y, v);
    }

    /**
     * Inverse of cumulative normal density.
     *
     * @param p probability (0..1)
     * @return normal distribution argument
     */
    public static double gausin(double p)
    {
        if (p <= 0.0 || p >= 1.0)
            throw new IllegalArgumentException
            ("gausin, (p <= 0.0 || p >= 1.0)");

        // The exact midpoint returns at once.
        if (p == 0.5)
            return 0.0;

        // Value inside [0..0.5]
        double x = p > 0.5 ? 1.0 - p : p;

        // Rough approximation.
        x =                             //
            Math.sqrt(                  //
                - 2.0 * Math.log(x));   //

        // More accurate approximation.
        x  -=                           //
            ((( (x * 7.45551)           //
                  + 450.636) * x        //
                      + 1271.059))      //
                / ((((x + 110.4212)     //
                        * x + 750.365)  //
                            * x + 500.756));

        // The approximation works on the folded tail. A lower-half p takes the negative root.
        if (p < 0.5)
            x = -x;

        // One correction against freq: the residual p - freq(x) is scaled by exp(0.5*x*x),
        // following the inverse of the density shape, like a Newton step.
        return                               //
            x + ((p - freq(x)) * 2.50662827) //
                 * Math.exp(0.5 * x * x);    //
    }

    // Cumulative normal distribution, used by gausin.
    //
    private static double freq(double x)
    {
        double  a, b, q, h, hc;

        a = Math.abs(x) * 0.707106782373095;

        if(a < 0.5)                          // erf(x) below 0.5
        {
            q = a * a;                       // Polynomials
                 h = a * (p10 + p11 * q) / (q10 + q); // defined for [-0.5 .. 0.5]
                     hc = 1.0 - h;           //
        }                                    //
        else
        {
            if(a < 4.0)                      // erfc(x) below 4
            {                                //
                // Horner evaluation of the degree-4 numerator and denominator, starting from the
                // highest coefficients.
                q = p2[4];                   // Polynomials
                b = q2[4];                   // defined for [0,5 .. 4]
                                             //
                for (int n=3 ; n>=0 ; n--)   //
                {                            //
                    q = p2[n] + a * q;       //
                    b = q2[n] + a * b;       //
                }                            //
                                             //
                hc = Math.exp(-a * a) * q / b; //
                h = 1.0 - hc;                //
            }                                //
            else                             //
            {                                // erfc(x) above 4
                b = 1.0 / (a * a);           //
                q = b                        // Polynomials
                      * (p30 + p31 * b)      // defined for [4 .. infinitive]
                           / (q30 + b)       //
                                 + 0.56418958;
                     hc = Math.exp(-a * a)   //
                          * q / a;           //
                         h = 1.0 - hc;       //
             }                               //
        }                                    //
                                             //
        if(x > 0.0)                          //
            return 0.5 + h * 0.5;            //
        // For x <= 0 the result is the lower tail hc/2. freq(0) gives exactly 0.5.
        return hc * 0.5;                     //
    }
}
