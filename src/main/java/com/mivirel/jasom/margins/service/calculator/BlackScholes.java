/*
 * Prices calls and puts with the Black–Scholes formulas, including a continuous yield Q, and
 * derives their Greeks and implied volatilities. Every pricing and Greek method passes the same
 * six arguments, in the same order, to getD1. Those that need d2 hand that result to getD2. The
 * implied-volatility solvers call the price and vega methods repeatedly inside a Newton loop. The
 * class holds only constants, so its static methods share no mutable state.
 */
package com.mivirel.jasom.margins.service.calculator;

public class BlackScholes {

	private static final double d1 = 0.049867347;
	private static final double d2 = 0.0211410061;
	private static final double d3 = 0.0032776263;
	private static final double d4 = 0.0000380036;
	private static final double d5 = 0.0000488906;
	private static final double d6 = 0.000005383;
	private static final double half = 0.5;
	private static final double one = 1.;
	private static final double two = 2.;
	private static final double zero = 0.;
	/**
	 * Normal density scale factor, about 0.3989; normPdf(0) returns exactly this value.
	 */
	private static final double inv2pi = 1./Math.sqrt(2*Math.PI);
	
	private static final int IV_MAXITER = 50;
	private static final double IV_TOLERANCE = 1e-6;

	public BlackScholes() {};
	
	public static double normPdf(double x) {
		return inv2pi*Math.exp(-half*x*x);
	}

	/**
	 * Approximates the standard normal CDF as one minus half over a sixth-degree polynomial raised
	 * to the 16th power. For x = 0 the polynomial is 1, so the result is exactly 0.5.
	 */
	public static double normCdf(double x) {
		// Negative inputs use the symmetry N(x) = 1 - N(-x), so the polynomial is only ever
		// evaluated at non-negative x.
		if (x < 0.) {
			return one - normCdf(-x);
		}
		double temp = one + d1 * x + d2 * x * x + d3 * x * x * x + d4 * x * x
				* x * x + d5 * x * x * x * x * x + d6 * x * x * x * x * x * x;
		return one - half / Math.pow(temp, 16.);
	}
	
	/**
	 * Example: with S equal to X, R equal to Q, SIG 0.2 and T 1, the log term is 0 and the result
	 * is 0.02 / 0.2 = 0.1. If SIG or T is zero, the division yields infinity or NaN.
	 */
	private static double getD1(double S, double X, double R, double T, double SIG, double Q) {
		return (Math.log(S/X) + (R-Q + half*SIG*SIG) * T) / (SIG*Math.sqrt(T));
	}

	/**
	 * Continuing that example, d2 = 0.1 - 0.2 = -0.1.
	 */
	private static double getD2(double d1, double SIG, double T) {
		return d1 - SIG * Math.sqrt(T);
	}
	
	public static double gamma(double S, double X, double R, double T, double SIG, double Q){
		return Math.exp(-Q*T)*normPdf(getD1(S, X, R, T, SIG, Q)) / (S*SIG*Math.sqrt(T));
	}

	public static double vega(double S, double X, double R, double T, double SIG, double Q) {
		double vega = S * Math.sqrt(T) * normPdf(getD1(S, X, R, T, SIG, Q))
				* Math.exp(-Q * T);
		return vega;
	}

    public static double callDelta(double S, double X, double R, double T, double SIG, double Q) {
            return Math.exp(-Q*T) * normCdf(getD1(S, X, R, T, SIG, Q));
    }

    public static double putDelta(double S, double X, double R, double T, double SIG, double Q) {
            return Math.exp(-Q*T) * (normCdf(getD1(S, X, R, T, SIG, Q)) - 1);
    }

    public static double callTheta(double S, double X, double R, double T, double SIG, double Q) {
            double d1 = getD1(S, X, R, T, SIG, Q);
            double d2 = getD2(d1, SIG, T);
            double theta = -S*normPdf(d1)*SIG*Math.exp(-Q*T)*half / Math.sqrt(T) - R*X*Math.exp(-R*T)*normCdf(d2) + Q*S*normCdf(d1)*Math.exp(-Q*T);
            // The formula's value is divided by 252 before returning, and putTheta scales the same
            // way.
            return theta / 252.;
    }

    public static double putTheta(double S, double X, double R, double T, double SIG, double Q) {
            double d1 = getD1(S, X, R, T, SIG, Q);
            double d2 = getD2(d1, SIG, T);
            double theta = -S*normPdf(d1)*SIG*Math.exp(-Q*T)*half / Math.sqrt(T) + R*X*Math.exp(-R*T)*normCdf(-d2) - Q*S*normCdf(-d1)*Math.exp(-Q*T);
            return theta / 252.;
    }

    public static double callRho(double S, double X, double R, double T, double SIG, double Q) {
            double d1 = getD1(S, X, R, T, SIG, Q);
            double d2 = getD2(d1, SIG, T);
            double rho = X*T*Math.exp(-R*T)*normCdf(d2);
            // The result is scaled by 0.01, as is putRho.
            return rho*0.01;
    }

    public static double putRho(double S, double X, double R, double T, double SIG, double Q) {
            double d1 = getD1(S, X, R, T, SIG, Q);
            double d2 = getD2(d1, SIG, T);
            double rho = -X*T*Math.exp(-R*T)*normCdf(-d2);
            return rho*0.01;
    }

	public static double callPrice(double S, double X, double R, double T,
			double SIG, double Q) {
		double d1 = getD1(S, X, R, T, SIG, Q);
		double d2 = getD2(d1, SIG, T);

		return normCdf(d1) * S * Math.exp(-Q * T) - normCdf(d2) * X
				* Math.exp(-R * T);
	}

	/**
	 * Shorthand for callPrice with Q fixed at zero.
	 */
	public static double callPrice(double S, double X, double R, double T,
			double SIG) {
		
		return callPrice(S, X, R, T, SIG, zero);

	}

	public static double putPrice(double S, double X, double R, double T,
			double SIG, double Q) {
		double d1 = getD1(S, X, R, T, SIG, Q);
		double d2 = getD2(d1, SIG, T);

		return -normCdf(-d1) * S * Math.exp(-Q * T) + normCdf(-d2) * X
				* Math.exp(-R * T);
	}

	public static double putPrice(double S, double X, double R, double T,
			double SIG) {
		
		return putPrice(S, X, R, T, SIG, zero);

	}

	/**
	 * Solves for the volatility that reproduces price C using Newton steps from a starting guess
	 * of 1.0. Each step subtracts the pricing error divided by vega. The loop stops when two
	 * successive estimates differ by at most TOL, or after MAXITER steps, and returns the last
	 * estimate.
	 */
	public static double callIv(double S, double X, double R, double T,
			double C, int MAXITER, double Q, double TOL) {
		double ov = 1.;
		double iv=ov;
		for (int i = 0; i < MAXITER; i++) {
			iv = ov - (callPrice(S, X, R, T, ov, Q) - C) / vega(S, X, R, T, ov, Q);
			// A zero vega makes the step infinite or NaN. In that case ov stays unchanged, so the
			// next pass starts from the same guess.
			if (Double.isInfinite(iv) || Double.isNaN(iv)) {
				// the previous guess is kept; 0.01 is returned if no iteration converges
				iv= 0.01;
			} else {
				if (Math.abs(iv - ov) <= TOL) {
					break;
				}
				// Only a finite estimate becomes the next guess.
				ov = iv;
			}
		}
		return iv;
	}

	public static double callIv(double S, double X, double R, double T,
			double C) {
		// Uses 50 iterations, zero yield and a 1e-6 tolerance.
		return callIv(S, X, R, T, C, IV_MAXITER, zero, IV_TOLERANCE);
	}

	/**
	 * Mirrors callIv using putPrice; it shares the same vega, which has one formula for calls and
	 * puts.
	 */
	public static double putIv(double S, double X, double R, double T,
			double C, int MAXITER, double Q, double TOL) {
		double ov = 1.;
		double iv=ov;
		for (int i = 0; i < MAXITER; i++) {
			iv = ov - (putPrice(S, X, R, T, ov, Q) - C) / vega(S, X, R, T, ov, Q);
			if (Double.isInfinite(iv) || Double.isNaN(iv)) {
				iv= 0.01;
			} else {
				if (Math.abs(iv - ov) <= TOL) {
					break;
				}
				ov = iv;
			}
		}
		return iv;
	}

	public static double putIv(double S, double X, double R, double T,
			double C) {
		// Same defaults as the short form of callIv.
		return putIv(S, X, R, T, C, IV_MAXITER, zero,IV_TOLERANCE);
	}

}
