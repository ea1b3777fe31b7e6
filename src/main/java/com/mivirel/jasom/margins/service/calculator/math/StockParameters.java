package com.mivirel.jasom.margins.service.calculator.math;

/**
 * Holds the pricing inputs. The fields are package-visible and are read directly by the models.
 */
public class StockParameters extends DividendsParameters {
    double interest_rate;
    double volatility;
    double root_price;
    double days_to_expiration;

	public StockParameters()
	{
	}

	public StockParameters(StockParameters others)
	{
		// Copies the dividend data through the parent copy constructor, then the four stock
		// fields.
		super(others);
		interest_rate = others.interest_rate;
		volatility = others.volatility;
		root_price = others.root_price;
		days_to_expiration = others.days_to_expiration;
	}

    /**
     * Creates new stock parameters holder.
     *
     * @param yield_ the current yield level factor
     * @param dividends_ scheduled dividend values
     * @param days_to_dividends_ distance of dividends in days from now
     * @param frequency_ scheduled dividends per year
     * @param interest_rate_ interest rate
     * @param volatility_ standard deviation
     * @param root_price_ underlying stock root price
     * @param days_to_expiration_ number days to expiration
     * @see DividendsParameters
     */
	public StockParameters(
            double yield_,
            double[] dividends_,
            double[] days_to_dividends_,
            int frequency_,
            double interest_rate_,
            double volatility_,
            double root_price_,
            double days_to_expiration_)
    {
        super(yield_, dividends_, days_to_dividends_, frequency_);

        // Assign internal fields.
        interest_rate = interest_rate_;
        volatility = volatility_;
        root_price = root_price_;
        days_to_expiration = days_to_expiration_;
    }
    
    public double getInterestRate()
    {
        return interest_rate;
    }
    
    public void setInterestRate(double interest_rate)
    {
        this.interest_rate = interest_rate;
    }
    
    public double getVolatility()
    {
        return volatility;
    }
    
    public void setVolatility(double volatility)
    {
        this.volatility = volatility;
    }
    
    public double getRootPrice()
    {
        return root_price;
    }
    
    public void setRootPrice(double root_price)
    {
        this.root_price = root_price;
    }
    
    public double getDaysToExpiration()
    {
        return days_to_expiration;
    }
    
    public void setDaysToExpiration(double days_to_expiration)
    {
        this.days_to_expiration = days_to_expiration;
    }
    
     /**
     * Fit all data in reasonable ranges.
     */
    public void fitInRange()
    {
        // Interest.
        if (!(interest_rate >= 0.0)) // Also NaN check.
            interest_rate = 0.0;
        // NaN is already 0 after the previous test. This one caps values above 1000, including
        // +Infinity.
        if (!(interest_rate <= 1000.0)) // Also NaN check.
            interest_rate = 1000.0;

        // Yield.
        if (!(yield >= 0.0)) // Also NaN check.
            yield = 0.0;
        if (!(yield <= 1000.0)) // Also NaN check.
            yield = 1000.0;

        // Dividends are allowed to remain out of range.

        // Volatility.
        if (!(volatility >= 0.0)) // Also NaN check.
            volatility = 0.0;
        if (!(volatility <= 1000.0)) // Also NaN check.
            volatility = 1000.0;

        // Root price.
        if (!(root_price > 0.0) || Double.isInfinite(root_price))
            root_price = 0.00001;

        // days_to_expiration is left as is.
    }

    /**
     * Calculates average yield level for a given horizon.
     *
     * @return the yield value
     */
    public double getEffectiveYield()
    {
        // Extra entries in the longer of the two arrays are ignored.
        final int n =
            Math.min(dividends.length, days_to_dividends.length);

		// Plain yield is returned when there are no dividends or when root price or horizon is not
		// positive. This keeps the final division finite and guarantees n >= 1 for index n - 1
		// below.
		if (n == 0
				|| TosMath.compare(root_price, 0.0) <= 0
				|| TosMath.compare(days_to_expiration, 0.0) <= 0)
			return yield;

		double divsum = 0.0;
        // The loop expects days_to_dividends in ascending order: it stops at the first date on or
        // after expiration. Only dividends after today are counted.
        for (int i=0; i<n; i++)
        {
            // The horizon has reached.
            if (TosMath.compare(days_to_dividends[i],
                    days_to_expiration) >= 0)
            {
                break;
            }

            if (TosMath.compare(days_to_dividends[i], 0.0) > 0)
                divsum += dividends[i];
        }

        // Using the last dividend frequency, calculate
        // how many days after the last known dividend will
        // continue.
        //
		if (frequency > 0) {
            // The last entry is used even when the loop stopped earlier.
            final double day = days_to_dividends[n - 1];
            final double div = dividends[n - 1];

            if (TosMath.compare(day, days_to_expiration) < 0) {
				// Example: expiration 200 days, last dividend at day 20, frequency 4. Then
				// 180*4/365.2422 = 1.97, which floors to one more dividend. The tolerance keeps a
				// whole count from flooring down through rounding.
				divsum += div                   // Sum them.
						* Math.floor            //
								(((days_to_expiration - day)  // Count of dividends
										* frequency)          //     * frequency
								/ StockModel.DAYS_IN_YEAR     // in current horizon.
								+ 0.00000005);                // Rounding tolerance.
			}
		}
		// Annualised: a divsum of 1.0 over 182.6211 days at root price 100 adds
		// 1/182.6211*365.2422/100 = 0.02.
		return yield + (divsum / days_to_expiration)
                        * StockModel.DAYS_IN_YEAR / root_price;
    }

     public String toString() {
        StringBuilder strBuff = new StringBuilder();
        strBuff.append("StockParams(interest_rate: ").append(interest_rate);
        strBuff.append("; yield: ").append(yield);
        strBuff.append("; volatility: ").append(volatility);
        strBuff.append("; root_price: ").append(root_price);
        strBuff.append("; days_to_expiration: ").append(days_to_expiration);
        strBuff.append(")");
        return strBuff.toString();        
    }
}
