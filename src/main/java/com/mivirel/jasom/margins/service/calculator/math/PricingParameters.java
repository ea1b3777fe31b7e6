package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Set of parameters used for calculation of theoretical pricing and volatility. The parameters
 * include the root price, days till expiration, interest rate and so on.
 */
public class PricingParameters extends StockParameters {

    /**
     * The ratio between the current price of root and the price of its division.
     */
    double underlying_factor;

    /**
     * Specifies if this option is European or American.
     */
    boolean is_european;

    /**
     * Specifies if this option is the put or the call.
     */
    boolean is_put;

    /**
     * Specifies if this option is a futures option.
     */
    boolean is_futures_option;

    /**
     * Validation rejects only NaN and infinity here. Zero and negative strikes pass, and
     * MeanBinomial prices strikes at or below MIN_STRIKE without a tree.
     */
    double strike;

    public static int daysToExpiration(final long expiration) {
        // Measured against the current clock, so the result changes as days pass.
        return daysToExpiration(expiration, System.currentTimeMillis());
    }

    public static int daysToExpiration(final long expiration, final long time) {
        // The expiration day is taken in LOCAL timing but today in CST. The result goes negative
        // after expiry, which pricing treats as expired.
        return Timing.LOCAL.getByTime(expiration).day_id - Timing.CST.getByTime(time).day_id;
    }


    /**
     * Creates an empty set of pricing parameters.
     */
    public PricingParameters() {}

    /**
     * Creates a new set of pricing parameters for specific option.
     *
     * @param interest_rate the interest rate extracted for this option (as a decimal value).
     * @param yield the implied yield extracted for this option (as a decimal value).
     * @param volatility the volatility for this option (as a decimal value).
     * @param root_price the current price of the root of this option.
     * @param underlying_factor the ratio between the current price of root and the price of its division.
     * @param is_european <tt>true</tt> if opiton is European.
     * @param is_put <tt>true</tt> if opiton is the put.
     * @param days_to_expiration the time till expiration of this option (in days).
     * @param strike the strike price of this option.
     */
    public PricingParameters(
        final double interest_rate, final double yield, final double volatility,
        final double root_price, final double underlying_factor,
        final boolean is_european, final boolean is_put,
        final double days_to_expiration, final double strike)
    {
        super(yield, EMPTY_DOUBLES, EMPTY_DOUBLES, 0,
            interest_rate, volatility, root_price, days_to_expiration);
        this.underlying_factor = underlying_factor;
        this.is_european = is_european;
        this.is_put = is_put;
        this.strike = strike;
    }

    /**
     * Copy everything from the source parameters into the specified receiving parameters.
     *
     * @param source the source for all parameters being copied.
     */
    public PricingParameters(final PricingParameters source) {
        // Copies every field that takes part in equality; used for cache entries and for theta's
        // one-day-earlier pricing.
        super(source);
        this.underlying_factor = source.underlying_factor;
        this.is_european = source.is_european;
        this.is_put = source.is_put;
        this.strike = source.strike;
    }

    /**
     * Returns the ratio between the current price of root and the price of its division.
     *
     * @return the ratio between the current price of root and the price of its division.
     */
    public double getUnderlyingFactor() {
        return underlying_factor;
    }

    /**
     * Sets the ratio between the current price of root and the price of its division.
     *
     * @param ratio the new ratio between the current price of root and the price of its division.
     */
    public void setUnderlyingFactor(final double ratio) {
        this.underlying_factor = ratio;
    }

    /**
     * Indicates if the option is European or American.
     *
     * @return <tt>true</tt>, if the option is European.
     */
    public boolean isIsEuropean() {
        return is_european;
    }

    /**
     * Specifies that the option is European or American.
     *
     * @param yes true, if the option is European.
     */
    public void setIsEuropean(final boolean yes) {
        this.is_european = yes;
    }

    /**
     * Indicates if the option is European or American.
     *
     * @return <tt>true</tt>, if the option is European.
     */
    public boolean isEuropean() {
        return is_european;
    }

    /**
     * Specifies that the option is European or American.
     *
     * @param yes true, if the option is European.
     */
    public void setEuropean(final boolean yes) {
        this.is_european = yes;
    }

    /**
     * Indicates if the option is put.
     *
     * @return <tt>true</tt> if option is put.
     */
    public boolean isPut() {
        return is_put;
    }

    /**
     * Specifies that the option is put.
     *
     * @param yes true if the option is put.
     */
    public void setPut(final boolean yes) {
        this.is_put = yes;
    }

    public boolean isFuturesOption() {
        return is_futures_option;
    }

    public void setFuturesOption(final boolean yes) {
        this.is_futures_option = yes;
    }

    /**
     * Returns the strike price of this option.
     *
     * @return the strike price of this option.
     */
    public double getStrike() {
        return strike;
    }

    /**
     * Sets the strike price of this option.
     *
     * @param price the new strike price of this option.
     */
    public void setStrike(final double price) {
        this.strike = price;
    }

    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal objects always get equal
        // hashes. Yield and volatility are truncated to 4 decimals, so close values collide.
        return (int)(yield * 10000) ^ (int)(volatility * 10000) ^
            Decimal.compose(root_price) ^ (is_put ?  1 : 0) ^
            doubleHashCode(days_to_expiration) ^ Decimal.compose(strike);
    }

    private int doubleHashCode(double value) {
        // Same bit folding as Double.hashCode.
        long bits = Double.doubleToLongBits(value);
        return (int)(bits ^ (bits >>> 32));
    }

    /**
     * Indicates whether some other object is "equal to" this set of pricing parameters.
     */
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof PricingParameters))
            return false;
        final PricingParameters other = (PricingParameters)o;
        // Exact double comparison. is_futures_option is not compared, so sets differing only in it
        // are equal and share a cache entry.
        return this.yield == other.yield && this.volatility == other.volatility &&
            this.root_price == other.root_price && this.is_put == other.is_put &&
            this.days_to_expiration == other.days_to_expiration &&
            this.strike == other.strike && this.interest_rate == other.interest_rate &&
            this.underlying_factor == other.underlying_factor &&
            this.is_european == other.is_european && this.getEffectiveYield() == other.getEffectiveYield();
    }

    @Override
    public String toString() {
        return "[I: " + interest_rate + ", Y: " + yield + ", V: " + volatility + ", R: " +
            DoubleFormat.PRICE.format(root_price) + ", UF: " + underlying_factor + (is_european ? ", Euro" : ", Amer") +
            (is_put ? " PUT" : " CALL") + ", days: " + days_to_expiration +
            ", S: " + DoubleFormat.STRIKE.format(strike) + "]";
    }
}
