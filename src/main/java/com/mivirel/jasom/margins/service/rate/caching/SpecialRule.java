package com.mivirel.jasom.margins.service.rate.caching;

public class SpecialRule extends Rule {
	private static final long serialVersionUID = 1L;

	public enum SpecialRuleType {
		/**
		 * Only EPR_ACCT_CUSIP changes behaviour in this class: it gets a sloped rate and a
		 * fallback in getRate().
		 */
		CUSIP, ACCT, ACCT_CUSIP, FIRM, FIRM_CUSIP, BRANCH, BRANCH_CUSIP, EPR_CUSIP, EPR_ACCT, EPR_ACCT_CUSIP
	};

	/**
	 * NaN marks a value that was never set; rates are passed through ensureNotNaN before use.
	 */
	private double lowerRate = Double.NaN;
	private double midRate = Double.NaN;
	private double upperRate = Double.NaN;
	/**
	 * These flags stay null until set.
	 */
	private Boolean currency;
	private Boolean display;
	private Boolean ignoreConcentration;
	private double startPoint = Double.NaN;
	private double endPoint = Double.NaN;
	private String accountId;
	private String cusip;
	private SpecialRuleType type;

	/**
	 * Constructor.
	 */
	public SpecialRule() {
		super();
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public SpecialRuleType getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(SpecialRuleType type) {
		this.type = type;
	}

	/**
	 * Gets the account id.
	 * 
	 * @return the account id
	 */
	public String getAccountId() {
		return accountId;
	}

	/**
	 * Sets the account id.
	 * 
	 */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Gets the cusip.
	 * 
	 * @return the cusip
	 */
	public String getCusip() {
		return cusip;
	}

	/**
	 * Sets the cusip.
	 * 
	 * @param cusip
	 *            the new cusip
	 */
	public void setCusip(String cusip) {
		this.cusip = cusip;
	}

	/**
	 * Checks if is display.
	 * 
	 * @return the boolean
	 */
	public Boolean isDisplay() {
		return display;
	}

	/**
	 * Sets the display.
	 * 
	 * @param display
	 *            the new display
	 */
	public void setDisplay(Boolean display) {
		this.display = display;
	}

	/**
	 * Checks if is currency.
	 * 
	 * @return the boolean
	 */
	public Boolean isCurrency() {
		return currency;
	}

	/**
	 * Sets the currency.
	 * 
	 * @param currency
	 *            the new currency
	 */
	public void setCurrency(Boolean currency) {
		this.currency = currency;
	}

	/**
	 * Checks if is ignore concentration.
	 * 
	 * @return the boolean
	 */
	public Boolean isIgnoreConcentration() {
		return ignoreConcentration;
	}

	/**
	 * Sets the ignore concentration.
	 * 
	 * @param ignoreConcentration
	 *            the new ignore concentration
	 */
	public void setIgnoreConcentration(Boolean ignoreConcentration) {
		this.ignoreConcentration = ignoreConcentration;
	}

	/**
	 * Gets the lower rate.
	 * 
	 * @return the lower rate
	 */
	public double getLowerRate() {
		return lowerRate;
	}

	/**
	 * Sets the lower rate.
	 * 
	 * @param lowerRate
	 *            the new lower rate
	 */
	public void setLowerRate(double lowerRate) {
		this.lowerRate = lowerRate;
	}

	/**
	 * Gets the mid rate.
	 * 
	 * @return the mid rate
	 */
	public double getMidRate() {
		return midRate;
	}

	/**
	 * Sets the mid rate.
	 * 
	 * @param midRate
	 *            the new mid rate
	 */
	public void setMidRate(double midRate) {
		this.midRate = midRate;
	}

	/**
	 * Gets the upper rate.
	 * 
	 * @return the upper rate
	 */
	public double getUpperRate() {
		return upperRate;
	}

	/**
	 * Sets the upper rate.
	 * 
	 * @param upperRate
	 *            the new upper rate
	 */
	public void setUpperRate(double upperRate) {
		this.upperRate = upperRate;
	}

	/**
	 * Gets the start point.
	 * 
	 * @return the start point
	 */
	public double getStartPoint() {
		return startPoint;
	}

	/**
	 * Sets the start point.
	 * 
	 * @param startPoint
	 *            the new start point
	 */
	public void setStartPoint(double startPoint) {
		this.startPoint = startPoint;
	}

	/**
	 * Gets the end point.
	 * 
	 * @return the end point
	 */
	public double getEndPoint() {
		return endPoint;
	}

	/**
	 * Sets the end point.
	 * 
	 * @param endPoint
	 *            the new end point
	 */
	public void setEndPoint(double endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * This has a side effect: the fallback is written back with setRate, so later calls return it
	 * directly.
	 */
	@Override
	public double getRate() {
		double rate = super.getRate();

		// A missing EPR_ACCT_CUSIP rate falls back to the upper or the
		// negated lower rate, depending on the slope direction.
		if ((type == SpecialRuleType.EPR_ACCT_CUSIP)
				&& (Double.isNaN(rate) || rate == 0.0)) {
			// If either point is NaN, this test is false and the negated lower rate is used.
			if (startPoint < endPoint)
				setRate(rate = upperRate);
			else
				setRate(rate = -lowerRate);
		}

		return rate;
	}

	/**
	 * A null level is treated as Normal.
	 */
	@Override
	protected double getEffectiveRate(double price, double normalRate,
			CachingRulesEngine.ConcentrationLevel level) {
		double rate;

		// Only EPR_ACCT_CUSIP rules use a sloped rate.
		if (type == SpecialRuleType.EPR_ACCT_CUSIP) {
			// The concentration level is ignored here; the price alone sets where the rate falls
			// on the slope.
			rate = calcSlopeRate(price, Rule.ensureNotNaN(normalRate));
		} else {
			if (level == null)
				level = CachingRulesEngine.ConcentrationLevel.Normal;

			switch (level) {
			case Lower:
				rate = getLowerRate();
				break;

			case Mid:
				rate = getMidRate();
				break;

			case Upper:
				rate = getUpperRate();
				break;

			// Normal, and any level not listed above, uses the plain rate, including the EPR
			// fallback in getRate().
			default:
				rate = getRate();
				break;
			}
		}
		
		return ensureNotNaN(rate);
	}

	/**
	 * Example: normal 0.30, rate 0.50, start 10, end 20. Price 15 gives 0.40, price 25 is capped
	 * at 0.50, and price 5 is raised to 0.30. If rate is below normal, the result is always rate.
	 */
	private double calcSlopeRate(double price, double normalRate) {
		// With no price there is no point on the slope, so the normal rate is returned.
		if (java.lang.Double.isNaN(price))
			return normalRate;

		// This may trigger the EPR fallback in getRate() and store it.
		double rate = getRate();

		// start=end means flat rate.
		if (Double.isNaN(startPoint) || Double.isNaN(endPoint)
				|| startPoint == endPoint)
			return rate;

		// Linear interpolation from normalRate at startPoint to rate at endPoint.
		double slopeRate = (rate - normalRate) / (endPoint - startPoint)
				* (price - startPoint) + normalRate;

		// rate bounded between normal and maximum.
		return Math.min(Math.max(slopeRate, normalRate), rate);
	}

}
