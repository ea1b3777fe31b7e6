/*
 * Computes risk-based margin scenario arrays for an account's positions and groups them into class
 * groups and product groups. execute sends the positions through determineProductClassGroup, which
 * files each position under its PM class and product group and calls calcRiskArray. calcRiskArray
 * chooses the scenario moves and prices options with a pricing model, using a volatility taken
 * from TIMS quotes, a volatility curve or the component's own implied volatility;
 * scenarioSummation then turns each scenario into a capped profit or loss. The remaining public
 * methods update or query margin results stored on the account balance for position changes and
 * orders, and build price-move arrays.
 */
package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.calculator.curve.FivePointsCurve;
import com.mivirel.jasom.margins.service.calculator.curve.ThreePointsCurve;
import com.mivirel.jasom.margins.service.calculator.curve.VolatilityCurve;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.calculator.math.OptionsModel;
import com.mivirel.jasom.margins.service.calculator.math.PricingParameters;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginRequest.Pricing;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Option.OptionType;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.PMRequirement;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.riskbasedmargin.ClassGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.ProductGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RBHGroup;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskArray;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Every member is static and the class keeps no state of its own; per-call state lives in the
 * ClassGroup, PricingParameters and account balance objects passed in.
 */
public class RiskBasedMarginCalculator {

	/**
	 * Ten symmetric underlying moves from -15% to +15% in 3% steps, skipping zero; used when a PM
	 * requirement supplies no scenarios, and as the minimum length accepted by calcPriceMoves.
	 */
	private static final double[] DEFAULT_PRICEPOINTS = new double[] { -0.15, -0.12, -0.09, -0.06, -0.03, 0.03, 0.06,
			0.09, 0.12, 0.15 };
	/**
	 * 86,400,000 milliseconds; the int product fits without overflow before it is widened to long.
	 */
	public static final long FULL_DAY = 24 * 60 * 60 * 1000;
	/**
	 * 1/48 of a day (about 0.0208), the floor for days to expiration, so an expired option is
	 * priced as if half an hour remained.
	 */
	private static final double HALF_HOUR_IN_DAY = 0.5 / 24;

	/**
	 * Non-EPR form of execute.
	 */
	public static RBHGroup execute(Account account, List<Position> positions, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, boolean useTims, Pricing pricing) {
		return execute(account, positions, requestDateMillis, model, isForClearing, useTims, pricing, false);
	}

	/**
	 * Groups the positions first, then places each class group in a product group; a class group's
	 * product group is read from its first component, so it relies on that product group having
	 * been created while the positions were grouped.
	 */
	public static RBHGroup execute(Account account, List<Position> positions, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, boolean useTims, Pricing pricing, boolean epr) {
		RBHGroup result = new RBHGroup();
		Map<String, ProductGroup> productGroups = new HashMap<String, ProductGroup>(2);
		Map<String, ClassGroup> classGroups = new HashMap<String, ClassGroup>(2);
		determineProductClassGroup(positions, requestDateMillis, model, isForClearing, useTims, pricing, productGroups,
				classGroups, getInterestRate(account), epr);
		// Haircuts can be fixed only here, after every component has been added, because each one
		// depends on the whole class group's worst-loss index.
		for (Entry<String, ClassGroup> entry : classGroups.entrySet()) {
			ClassGroup classGroup = entry.getValue();
			determineRealHairCut(classGroup);
			String groupName;
			PMRequirement pmRequirement = classGroup.getFirstComponent().getPmRequirement();
			// Must match the naming rule in determineProductClassGroup; "00999" is the bucket for
			// EPR runs and for positions without PM data.
			if (epr || pmRequirement == null) {
				groupName = "00999";
			} else {
				groupName = pmRequirement.getProductGroup();
			}
			productGroups.get(groupName).addClassGroup(classGroup);
		}

		for (ProductGroup productGroup : productGroups.values()) {
			result.addProductGroup(productGroup);
		}
		return result;
	}

	/**
	 * For each component, the haircut is the negated risk at the class group's worst scenario.
	 * Example: worst index 3 and component risk -500 there gives a haircut of 500. A component
	 * array too short for that index falls back to its own worst index, and -1 selects the array
	 * minimum.
	 */
	public static void determineRealHairCut(ClassGroup newClassGroup) {
		int worstIndex = newClassGroup.getRiskArray().getWorstLossIndex();
		for (Component comp : newClassGroup.getComponents()) {
			RiskArray compRisk = newClassGroup.getComponentRiskArray(comp);
			int compWorstIndex = worstIndex < compRisk.getArraySize() ? worstIndex : compRisk.getWorstLossIndex();
			compRisk.setRealHairCut(compWorstIndex == -1 ? compRisk.getMinimum() : -compRisk.getRisk(compWorstIndex));
		}
	}

	/**
	 * Buckets positions into product groups and class groups. Without EPR, positions lacking a
	 * PMRequirement are skipped.
	 */
	private static void determineProductClassGroup(List<Position> positions, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, boolean useTims, Pricing pricing,
			Map<String, ProductGroup> productGroups, Map<String, ClassGroup> classGroups, double intRate, boolean epr) {
		for (Position position : positions) {
			PMRequirement pmRequirement = position.getPmRequirement();
			if (!epr && pmRequirement == null) {
				// Securities with no PM information are ruled out
				continue;
			}
			// Defaults used by EPR runs and when the PM requirement has no scenarios: ten
			// scenarios and an offset of 1.
			int scenarioCount = 10;
			double offset = 1;
			String groupName;
			String className;
			if (epr) {
				groupName = "00999";
				className = position.getClassGroupName();
			} else {
				groupName = pmRequirement.getProductGroup();
				className = pmRequirement.getClassGroup();
				double[] scenarios = pmRequirement.getScenarios(isForClearing);
				if (scenarios != null) {
					scenarioCount = scenarios.length;
				}
				offset = pmRequirement.getOffset(isForClearing);
			}

			// Scenario count and offset come from the first position that creates the group; later
			// positions with other settings do not change them.
			ProductGroup productGroup = productGroups.get(groupName);
			if (productGroup == null) {
				productGroup = new ProductGroup(groupName, scenarioCount, offset);
				productGroups.put(groupName, productGroup);
			}

			// Class groups are keyed by class name alone, so equal class names from different
			// product groups share one ClassGroup.
			ClassGroup classGroup = classGroups.get(className);
			if (classGroup == null) {
				classGroup = new ClassGroup(className, scenarioCount);
				// The flat-volatility flag is set once, from useTims, when the class group is
				// created.
				classGroup.getRiskArray().setFlatVolatility(useTims);
				classGroups.put(className, classGroup);
			}

			boolean temppForClearing = isForClearing;
			Boolean tempUseTims = useTims;
			// Non-options get a null useTims, which keeps them out of every TIMS and curve
			// volatility branch; options keep a non-null value because calcRiskArray unboxes it
			// for them.
			if (!position.getSecurity().isOption()) {

				tempUseTims = null;
			} else if (((Option)position.getSecurity()).isNSO() && pricing == Pricing.PreviousDay){
				temppForClearing = true;
			}
			RiskArray riskArray = calcRiskArray(classGroup, position, requestDateMillis, model, temppForClearing,
					tempUseTims, intRate, pricing, epr);

			classGroup.addComponent(position, riskArray);
		}
	}

	/**
	 * Falls back to 0 when the account has no rule engine; setOptionPricingParameters uses this
	 * rate only if neither quote supplies one.
	 */
	public static double getInterestRate(Account account) {
		return account.getRuleEngine() == null ? 0 : account.getRuleEngine().getInterestRate();
	}

	/**
	 * Convenience overloads that default epr to false and decayPoints to null as needed.
	 */
	public static RiskArray calcRiskArray(ClassGroup classGroup, Component component, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, Boolean useTims, double intRate, Pricing pricing) {
		return calcRiskArray(classGroup, component, requestDateMillis, model, isForClearing, useTims, intRate, pricing,
				false, null);
	}

	public static RiskArray calcRiskArray(ClassGroup classGroup, Component component, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, Boolean useTims, double intRate, Pricing pricing,
			boolean epr) {
		return calcRiskArray(classGroup, component, requestDateMillis, model, isForClearing, useTims, intRate, pricing,
				epr, null);
	}

	public static RiskArray calcRiskArray(ClassGroup classGroup, Component component, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, Boolean useTims, double intRate, Pricing pricing,
			Set<Double> decayPoints) {
		return calcRiskArray(classGroup, component, requestDateMillis, model, isForClearing, useTims, intRate, pricing,
				false, decayPoints);
	}

	/**
	 * Builds one component's risk array: chooses the scenarios, the base prices and the signed
	 * quantity, reprices options where needed, sums the scenarios, then records the minimum and
	 * the signed market value.
	 */
	public static RiskArray calcRiskArray(ClassGroup classGroup, Component component, long requestDateMillis,
			OptionPricingModel model, boolean isForClearing, Boolean useTims, double intRate, Pricing pricing,
			boolean epr, Set<Double> decayPoints) {
		if (model == null) {
			model = OptionPricingModel.DEFAULT;
		}
		Security security = component.getSecurity();
		Security underlyingSecurity = security.getMainUnderlyingSecurity();
		PMRequirement pmRequirement = component.getPmRequirement();
		double[] scenarios;

		double minimum = 0;
		// EPR runs, or components without PM data, take their moves from the underlying's EPR
		// price moves and keep a minimum of 0.
		if (!epr && pmRequirement != null) {
			minimum = pmRequirement.getMinimumValue();
			scenarios = pmRequirement.getScenarios(isForClearing);
			if (scenarios == null) {
				scenarios = DEFAULT_PRICEPOINTS;
			}
		} else {
			scenarios = underlyingSecurity.getEPRPriceMoves();
		}

		int size = scenarios.length;
		// Descending scenarios, such as +15% down to -15%, mark an inverse array; calcAlpha uses
		// this to flip the sign of the volatility stress.
		boolean isInverse = scenarios[0] > scenarios[size - 1];
		// Decay points replace the scenario moves, and isInverse stays as computed from the
		// original scenarios; the order follows the Set's iteration.
		if (decayPoints != null) {
			size = decayPoints.size();
			scenarios = new double[size];

			int i = 0;
			// For an Equity the moves are scaled by its leveraged ETF multiplier; with multiplier
			// 2, a point of 0.05 becomes 0.1.
			double multiplier = underlyingSecurity instanceof Equity ? ((Equity) underlyingSecurity)
					.getLeveragedETFMultiplier() : 1;
			for (Double point : decayPoints) {
				scenarios[i++] = multiplier == 1 ? point : point * multiplier;
			}
		}

		double[] riskPoints = null;
		double component_price;
		double underlying_price;
		boolean doCalc = true;
		// Clearing uses closing prices, drops the PM requirement so no add-on or smile scaling
		// applies, and uses the security's stored profit/loss values when present, which skips
		// pricing and sets the scenario count.
		if (isForClearing) {
			component_price = security.getClosingPrice();
			underlying_price = underlyingSecurity.getClosingPrice();
			pmRequirement = null;
			riskPoints = security.getProfitLossValues();
			if (riskPoints != null) {
				doCalc = false;
				size = riskPoints.length;
			}
		} else {
			// Outside clearing the underlying price starts as the component's own price, so
			// non-options are shocked on their own price; options replace it below.
			component_price = component.getCalculatedPrice();
			underlying_price = component_price;
		}

		// Mutual funds use aged quantity. Example: 2 contracts with multiplier 100 at 3.5 give
		// quantity 200 and market value 700, and a sell turns the quantity into -200 while market
		// value stays positive.
		double componentQuantity = security instanceof MutualFund ? component.getAgedQuantity() : component
				.getSecurityQuantity();
		double quantity = security.getSecurityMultiplier() * componentQuantity;
		double market_value = component_price * quantity;
		if (!component.isBuy()) {
			quantity *= -1;
		}

		PricingParameters fpp = null;
		VolatilityCurve curve = null;
		// Only options reach the model; useTims is unboxed here, so it must be non-null for
		// options.
		if (doCalc && security instanceof Option) {
			Option option = (Option) security;
			fpp = new PricingParameters();
			setOptionPricingParameters(fpp, option, requestDateMillis, intRate);
			if (!isForClearing) {
				underlying_price = component.getUnderlyingCalculatedPrice(underlyingSecurity);
			}
			fpp.setRootPrice(underlying_price);

			MarketQuoteInterface quote = option.getQuote();
			if (!useTims) {
				curve = getVolatilityCurve(quote, pmRequirement);
			}
			// Returns true only when the IV was implied from the market price.
			boolean isIvCaclulatedFromPrice = setComponentCalculatedIV(component, curve, fpp, model);

			// Clearing the volatility makes calcOptionPrice derive it again from TIMS, the curve
			// or the calculated IV.
			fpp.setVolatility(Double.NaN);
			// Reprice when the IV could not be derived from the price, or when a TIMS IV,
			// a VIX adjustment or a volatility curve is available
			if (!isIvCaclulatedFromPrice || useTims != null
					&& (useTims && quote != null && !Double.isNaN(quote.getImpliedVolatility())
							|| !useTims && (isVIX(option) || curve != null))) {
				// A valid model price becomes the base price, so scenario deltas are measured from
				// the model, and a zero move gives roughly zero risk.
				double option_price = calcOptionPrice(model, component, underlying_price, curve, fpp, useTims, isInverse);
				// Only non-real-time pricing retries with the averaged bump price.
				if (!isValidValue(option_price) && pricing != null && pricing != Pricing.RealTime) {
					option_price = calcNonRealtimeOptionPrice(component, model, useTims, pricing, isInverse,
							underlying_price, fpp, curve, option_price);
				}
				if (isValidValue(option_price)) {
					component_price = option_price;
				}
			}

		}

		double addOnRequirement = 0;
		// The add-on uses unsigned component quantity without the security multiplier. Example:
		// reqPerUnit 0.5 and 10 units give 5.
		if (!isForClearing && pmRequirement != null && isValidValue(pmRequirement.getReqPerUnit())) {
			addOnRequirement = Math.abs(pmRequirement.getReqPerUnit()) * componentQuantity;
		}

		RiskArray riskArray = scenarioSummation(classGroup, component, riskPoints, quantity, component_price,
				underlying_price, market_value, pricing, size, scenarios, doCalc, isForClearing, pmRequirement,
				addOnRequirement, model, curve, fpp, useTims, isInverse);
		double min = 0;
		if(!epr){
			// Only options outside EPR get a minimum: minimum times quantity, capped at market
			// value for longs. Example: minimum 10 and 5 units give 50, or 30 for a long worth 30.
			if (security instanceof Option) {
				min = minimum * componentQuantity;
				if (component.isBuy()) {
					min = Math.min(min, market_value);
				}
			}
		}
		riskArray.addMinimum(min);
		riskArray.addEquity(component.isBuy() ? market_value : -market_value);

		return riskArray;
	}

	/**
	 * If either bump price is NaN, the original price is returned unchanged. Example: an
	 * underlying of 50 is priced at 49.995 and 50.005.
	 */
	private static double calcNonRealtimeOptionPrice(Component component, OptionPricingModel model, Boolean useTims,
			Pricing pricing, boolean isInverse, double underlying_price, PricingParameters fpp, VolatilityCurve curve,
			double option_price) {
		// Price slightly below and above the underlying price and take the
		// average of both sides
		double new_underlying_price1 = underlying_price * .9999;
		double new_underlying_price2 = underlying_price * 1.0001;
		double option_price1 = calcOptionPrice(model, component, new_underlying_price1, curve, fpp, useTims, isInverse);
		double option_price2 = calcOptionPrice(model, component, new_underlying_price2, curve, fpp, useTims, isInverse);
		if (!Double.isNaN(option_price1) && !Double.isNaN(option_price2)) {
			option_price = (option_price1 + option_price2) / 2.0;
		}
		return option_price;
	}

	/**
	 * fpp carries state across scenarios: calcOptionPrice keeps a non-NaN volatility unless
	 * useTims is FALSE, so the TIMS volatility found first is reused for every scenario, while the
	 * curve path recomputes it for each root price.
	 */
	private static RiskArray scenarioSummation(ClassGroup classGroup, Component component, double[] riskPoints,
			double quantity, double component_price, double underlying_price, double market_value, Pricing pricing,
			int size, double[] scenarios, boolean doCalc, boolean isForClearing, PMRequirement pmRequirement,
			double addOnRequirement, OptionPricingModel model, VolatilityCurve curve, PricingParameters fpp,
			Boolean useTims, boolean isInverse) {
		Security security = component.getSecurity();
		/*
		 * A risk array is built for each scenario point summation. The risk
		 * array length is the same as the number of scenario points.
		 */
		RiskArray riskArray = new RiskArray(size, 1);
		for (int j = 0; j < size; ++j) {
			// Example: an underlying of 100 and a move of -0.15 give 85.
			double new_underlying_price = underlying_price * (1 + scenarios[j]);
			double new_component_price;
			double delta_component_price;
			if (doCalc) {
				new_component_price = security instanceof Option ? calcOptionPrice(model, component,
						new_underlying_price, curve, fpp, useTims, isInverse) : new_underlying_price;
				delta_component_price = new_component_price - component_price;
				delta_component_price = roundDelatPriceForEquity(security, pricing, quantity, delta_component_price);
			} else {
				// Stored profit/loss is per security multiplier; dividing by it and then
				// multiplying by quantity, which includes the multiplier, restores the full
				// amount.
				delta_component_price = riskPoints[j] / security.getSecurityMultiplier();
				new_component_price = component_price + delta_component_price;
			}

			double risk_value = delta_component_price * quantity;

			if (!isForClearing) {
				// Account add on margin requirement to add on requirement
				// without checking sign of risk value
				double newAddOnRequirement = addOnRequirement;
				// The add-on becomes the larger of the per-unit add-on and reqPerc times the
				// absolute risk. Example: risk -1000, reqPerc 0.1 and a per-unit add-on of 5 give
				// 100, so the risk becomes -1100.
				if (pmRequirement != null && isValidValue(pmRequirement.getReqPerc())) {
					newAddOnRequirement = Math.max(addOnRequirement,
							Math.abs(pmRequirement.getReqPerc() * risk_value));
				}
				risk_value -= newAddOnRequirement;
			}

			// A long cannot lose more than its market value, and a short cannot gain more than it.
			// Example: a long worth 700 with risk -900 is capped at -700.
			if (component.isBuy()) {
				if (risk_value < -market_value) {
					risk_value = -market_value;
				}
			} else {
				if (risk_value > market_value) {
					risk_value = market_value;
				}
			}
			riskArray.addRisk(j, risk_value);
			// For options the recorded volatility is the one fpp holds after this scenario's
			// pricing.
			riskArray.setPricePoint(j, new_component_price, fpp != null ? fpp.getVolatility()
					: security.getQuote() == null ? Double.NaN : security.getQuote().getImpliedVolatility());
			// Only the class group's first component, or the first one added when the group is
			// still empty, writes the group's underlying price points and the calculated price,
			// which is set once while it is still 0.
			if (classGroup != null) {
				Component firstComponent = classGroup.getFirstComponent();
				if (firstComponent == null || firstComponent == component) {
					classGroup.getRiskArray().setPricePoint(j, new_underlying_price, 0);
					if (classGroup.getRiskArray().getCalculatedPrice() == 0) {
						classGroup.getRiskArray().setCalculatedPrice(underlying_price);
					}
				}
			}
		}
		return riskArray;
	}
	/**
	 * Under previous-day pricing, non-option deltas that go against the position are truncated to
	 * thousandths and moved one step further away from zero, or two steps when the ten-thousandths
	 * digit is 9. Example: a short with delta 0.12345 gives 124/1000; with delta 0.12395 it gives
	 * 125/1000.
	 */
	private static double roundDelatPriceForEquity(Security security, Pricing pricing, double quantity,
			double delta_component_price) {
		if (!security.isOption() && pricing == Pricing.PreviousDay) {
			int deltaIntPrice = (int) (delta_component_price * 1000);
			int num = ((int) (delta_component_price * 10000)) % 10;
			if (delta_component_price > 0 && quantity < 0) {
				delta_component_price = (Math.abs(num) == 9) ? DoubleMath.div(deltaIntPrice + 2.0, 1000.0) : DoubleMath.div(deltaIntPrice + 1.0, 1000.0);
			} else if (delta_component_price < 0 && quantity > 0) {
				delta_component_price = (Math.abs(num) == 9) ? DoubleMath.div(deltaIntPrice - 2.0, 1000.0) : DoubleMath.div(deltaIntPrice - 1.0, 1000.0);
			}
		}
		return delta_component_price;
	}
	/**
	 * The interest rate comes from the underlying's quote, then the option's quote, then intRate;
	 * NaN moves to the next source. The yield is 0 when the option has no quote.
	 */
	public static void setOptionPricingParameters(PricingParameters fpp, AbstractOption<?> option,
			long requestDateMillis, double intRate) {
		fpp.setYield(option.getQuote() == null ? 0 : option.getQuote().getImpliedYield());
		fpp.setDaysToExpiration(capDayToExpiration(option, requestDateMillis));
		// Converts from option units to underlying units: the underlying's multiplier divided by
		// the option's.
		fpp.setUnderlyingFactor(option.getSecurityMultiplier(option.getMainUnderlyingSecurity())
				/ option.getSecurityMultiplier());
		fpp.setEuropean(option.isEuropeanStyleOption());
		fpp.setPut(option.getPutCallIndicator() == Option.PutCallIndicator.PUT);
		fpp.setStrike(option.getStrikePrice());
		double interestRate = Double.NaN;
		if (option.getMainUnderlyingSecurity().getQuote() != null) {
			interestRate = option.getMainUnderlyingSecurity().getQuote().getInterestRate();
		}
		if (Double.isNaN(interestRate) && option.getQuote() != null) {
			interestRate = option.getQuote().getInterestRate();
		}
		if (Double.isNaN(interestRate)) {
			interestRate = intRate;
		}

		fpp.setInterestRate(interestRate);
	}

	/**
	 * Example: expiration 12 hours after the request gives 0.5 days; expiration already passed
	 * gives the 1/48 floor.
	 */
	public static double capDayToExpiration(AbstractOption<?> option, long requestDateMillis) {
		return Math.max(HALF_HOUR_IN_DAY,
				(option.getExpirationDateMillis().longValue() - requestDateMillis) / (FULL_DAY * 1D));
	}

	/**
	 * Mutates fpp, setting its root price and possibly its volatility, and returns NaN when
	 * OptionsModel reports the parameters invalid for pricing.
	 */
	public static double calcOptionPrice(OptionPricingModel model, Component component, double underlying_price,
			VolatilityCurve curve, PricingParameters fpp, Boolean useTims, boolean isInverse) {
		fpp.setRootPrice(underlying_price);
		if (Double.isNaN(fpp.getVolatility()) || Boolean.FALSE.equals(useTims)) {
			// Either volatility was not provided or useTims is set to false
			fpp.setVolatility(calcImpliedVolatility(model, component, curve, fpp, useTims, isInverse));
			adjustVolatilityForNearExpiration(fpp, component);
		}
		fpp.fitInRange();

		return OptionsModel.isValidForPricing(fpp) == null ? model.getModel().priceOption(fpp, null) : Double.NaN;

	}

	/**
	 * Applies only above 100% volatility with 8 or fewer days left. Example: 1.4 with 5 days left
	 * becomes 1.0.
	 */
	private static void adjustVolatilityForNearExpiration(PricingParameters fpp, Component component) {
		if (!Double.isNaN(fpp.getVolatility()) && fpp.getVolatility() > 1 && fpp.getDaysToExpiration() <= 8) {
			// Applies to non-equity options, and to options whose
			// pmRequirement has a PM product group other than 00999
			if (!((Option) component.getSecurity()).isEquityOption()
					|| (component.getPmRequirement() != null && !"00999".equals(component.getPmRequirement()
							.getProductGroup()))) {
				// IV capped at 100% near expiration
				fpp.setVolatility(1D);
			}

		}
	}

	/**
	 * Falls back to the component's calculated IV when useTims is null, when TIMS has no IV, when
	 * there is no curve, or when the curve path throws.
	 */
	private static double calcImpliedVolatility(OptionPricingModel model, Component component,
			VolatilityCurve curve, PricingParameters fpp, Boolean useTims, boolean isInverse) {
		Option option = (Option) component.getSecurity();
		if (useTims != null) {
			if (useTims) {
				MarketQuoteInterface quote = option.getQuote();
				if (quote != null && !Double.isNaN(quote.getImpliedVolatility())) {
					// Calculate based on TIMS IV
					return quote.getImpliedVolatility();
				}
			} else {
				if (isVIX(option)) {
					// Example: a calculated IV of 0.8 gives 1.16 for a put and 1.04 for a call.
					return component.getCalculatedIV() * (option.isPut() ? 1.45 : 1.3);
				}
				if (curve != null) {
					try {
						// Calculate based on virtual curve which is a function
						// of root price and option strike price
						double strike_price = option.getStrikePrice();
						double forward_price = getForwardPrice(fpp);
						double volatility = curve.getStrikeVolatility(strike_price, forward_price);
						if (!isValidValue(volatility)) {
							volatility = component.getCalculatedIV();
						}

						// Stresses the curve volatility by the log move of the root price.
						// Example: root 90 against an underlying price of 100 gives ln 0.9 ≈
						// -0.105; a broad-based alpha of -3 multiplies the volatility by about
						// 1.37.
						double newIVStress = Math.log(fpp.getRootPrice() / option.getUnderlyingPrice(component));
						// when move is downward, newIVStress is < 0
						double alpha = calcAlpha(option, isInverse);
						return Math.exp(Math.log(volatility) + alpha * newIVStress);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}

		}
		return component.getCalculatedIV();
	}

	/**
	 * Compares the underlying's symbol with "VIX".
	 */
	private static boolean isVIX(Option option) {
		return option.getUnderlyingSecurity() != null && "VIX".equals(option.getUnderlyingSecurity().getSymbol());
	}

	/**
	 * Example: root 100, rate 0.05, yield 0 and 365.2422 days give about 105.13.
	 */
	protected static double getForwardPrice(PricingParameters fpp) {
		fpp.fitInRange();
		return fpp.getRootPrice()
				* Math.exp((fpp.getInterestRate() - fpp.getYield()) * fpp.getDaysToExpiration() / 365.2422);
	}

	/**
	 * VIX alphas depend only on put or call; the others change sign for inverse scenarios and
	 * scale by option type.
	 */
	private static double calcAlpha(Option option, boolean isInverse) {
		double alpha;
		if (isVIX(option)) {
			alpha = option.isPut() ? 3 : -2;
		} else if (option.getOptionType() == OptionType.BroadBasedOption) {
			alpha = isInverse ? 3 : -3;
		} else if (option.getOptionType() == OptionType.NarrowBasedOption) {
			alpha = isInverse ? 1.8 : -1.8;
		} else {
			alpha = isInverse ? 1 : -1;
		}
		return alpha;
	}

	/**
	 * Sets the component's calculated IV from the market price if possible, else from the curve at
	 * strike and forward, else from the quote IV; only the first source returns true.
	 */
	protected static boolean setComponentCalculatedIV(Component component, VolatilityCurve curve,
			PricingParameters fpp, OptionPricingModel model) {

		double market_price = component.getCalculatedPrice();
		fpp.fitInRange();
		if (OptionsModel.isValidForVolatility(fpp, market_price) == null) {
			if (setCalculatedIV(component, model.getModel().impliedVolatility(fpp, market_price, null))) {
				return true;
			}
		}
		Option option = (Option) component.getSecurity();
		if (curve != null) {
			if (setCalculatedIV(component,
					curve.getStrikeVolatility(option.getStrikePrice(), getForwardPrice(fpp)))) {
				return false;
			}
		}
		if (option.getQuote() != null) {
			setCalculatedIV(component, option.getQuote().getImpliedVolatility());
		}

		return false;
	}

	private static boolean setCalculatedIV(Component component, double volatility) {
		if (isValidValue(volatility)) {
			component.setCalculatedIV(volatility);
			return true;
		}
		return false;
	}

	/**
	 * Zero counts as invalid along with NaN and infinities, so a zero volatility or price is never
	 * used.
	 */
	private static boolean isValidValue(double value) {
		return value != 0 && !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Five curve parameters take priority; a null from that builder falls back to the three-point
	 * smile, and any curve built gets the quote's IV limits.
	 */
	public static VolatilityCurve getVolatilityCurve(MarketQuoteInterface quote, PMRequirement pmRequirement) {
		VolatilityCurve curve = null;
		if (quote != null) {
			// Recreate virtual curve based on 5 curve params or 3 smile params
			curve = new FivePointsCurve.Builder(quote.getIvCurveAlpha(), quote.getIvCurveBeta(), quote.getIvCurveRho(),
					quote.getIvCurveMu(), quote.getIvCurveSigma()).build();
			if (curve == null) {
				double ivSmileBase = quote.getIvSmileBase();
				double ivSmileDelta1 = quote.getIvSmileDelta1();
				double ivSmileDelta2 = quote.getIvSmileDelta2();
				if (pmRequirement != null) {
					if (!Double.isNaN(ivSmileBase) && !Double.isNaN(pmRequirement.getSmileBase())) {
						// Scaling uses the square root of 1 plus the PM value, floored at 0.
						// Example: base 0.2 and PM 0.21 give 0.2 × 1.1 = 0.22.
						ivSmileBase *= Math.sqrt(Math.max(1 + pmRequirement.getSmileBase(), 0));
					}
					if (!Double.isNaN(ivSmileDelta1) && !Double.isNaN(pmRequirement.getSmileDelta1())) {
						ivSmileDelta1 *= Math.sqrt(Math.max(1 + pmRequirement.getSmileDelta1(), 0));
					}
					if (!Double.isNaN(ivSmileDelta2) && !Double.isNaN(pmRequirement.getSmileDelta2())) {
						double value = pmRequirement.getSmileDelta2();
						// The PM value's sign is flipped for a positive delta2. Example: delta2
						// 0.05 and PM 0.21 give 0.05 × sqrt(1.21) = 0.055.
						if (ivSmileDelta2 > 0) {
							value *= -1;
						}

						ivSmileDelta2 *= Math.sqrt(Math.max(1 - value, 0));
					}
				}
				curve = new ThreePointsCurve.Builder(ivSmileBase, ivSmileDelta1, ivSmileDelta2).build();
			}
			if (curve != null) {
				double lowLimit = quote.getIvCurveLowerLimit();
				double highLimit = quote.getIvCurveUpperLimit();
				curve.setIvCurveLowerLimit(lowLimit);
				curve.setIvCurveUpperLimit(highLimit);
			}
		}
		return curve;
	}

	/**
	 * Acts only for a new position or one on the same security; the TIMS result is created on
	 * demand with a null second group.
	 */
	public static void updateTransactionRiskArray(long requestDateMillis, OptionPricingModel model, Pricing pricing,
			boolean includeTIMS, Account account, Position oldPosition, Position newPosition) {
		if (oldPosition == null || oldPosition.getSecurity().equals(newPosition.getSecurity())) {
			findPMResult(account).updateProductGroup(requestDateMillis, model, pricing, getInterestRate(account),
					oldPosition, newPosition);
			if (includeTIMS) {
				RiskBasedMarginingResult timsPMResult = account.getAccountBalance().getTIMSPMResult();
				if (timsPMResult == null) {
					timsPMResult = new RiskBasedMarginingResult(new RBHGroup(), null);
					account.getAccountBalance().setTIMSPMResult(timsPMResult);
				}
				timsPMResult.updateProductGroup(requestDateMillis, model, pricing, getInterestRate(account),
						oldPosition, newPosition);
			}
		}
	}

	/**
	 * Creates the stored PM result first if the account has none.
	 */
	public static RiskArray[] getOrderRiskArray(long requestDateMillis, OptionPricingModel model, Pricing pricing,
			Account account, OrderPart part) {
		return findPMResult(account).addOrderRiskArray(requestDateMillis, model, pricing, getInterestRate(account),
				part);
	}

	/**
	 * Returns the requirement with the order minus the current requirement, rounded to 2 places;
	 * it expects a stored PM result to exist.
	 */
	public static double getOrderEffect(Account account, String productName, String className, RiskArray[] riskArray,
 boolean isLimitOrder) {
		RiskBasedMarginingResult rbMargin = account.getAccountBalance().getTDACPMResult();
		double requirement = rbMargin.getRequirement();
		return DoubleMath.round(rbMargin.getOrderEffect(productName, className, riskArray, isLimitOrder) - requirement, 2);
	}

	/**
	 * Creates a result on first use and stores it on the account balance.
	 */
	private static RiskBasedMarginingResult findPMResult(Account account) {
		RiskBasedMarginingResult rbMargin = account.getAccountBalance().getTDACPMResult();
		if (rbMargin == null) {
			rbMargin = (RiskBasedMarginingResult) new RiskBasedMarginingResult(new RBHGroup(), new RBHGroup())
					.clone();
			account.getAccountBalance().setTDACPMResult(rbMargin);
		}
		return rbMargin;
	}

	/**
	 * Parsed values are used only when there are at least ten of them; otherwise moves are
	 * generated from number and the loss and gain bounds. Note that String.split treats the
	 * delimiter as a regular expression.
	 */
	public static double[] calcPriceMoves(String pricePointArray, String delimiter, Integer number, double maxLoss,
			double maxGain) {
		double[] result = null;
		if (pricePointArray != null) {
			String[] stringArray = pricePointArray.split(delimiter);
			if (stringArray.length >= DEFAULT_PRICEPOINTS.length) {
				result = new double[stringArray.length];
				for (int i = 0; i < stringArray.length; i++) {
					result[i] = Double.parseDouble(stringArray[i]);
				}
			}
		}
		if (result == null && number != null && !Double.isNaN(maxLoss) && !Double.isNaN(maxGain)) {
			// At least 5 per side; number uses integer division, so 7 gives 3, which is raised to
			// 5.
			int half = Math.max(5, number / 2);
			// Bounds of the same sign are made opposite: both positive negates maxLoss, and both
			// negative negates maxGain.
			if (maxLoss * maxGain > 0) {
				if (maxLoss > 0) {
					maxLoss = -maxLoss;
				} else if (maxGain < 0) {
					maxGain = -maxGain;
				}
			}
			result = new double[2 * half];
			// Example: number 10 with bounds -0.15 and 0.15 gives -0.15, -0.12, …, -0.03, 0.03, …,
			// 0.15, the same as DEFAULT_PRICEPOINTS.
			for (int i = 0; i < 2 * half; i++) {
				if (i < half) {
					result[i] = DoubleMath.round(maxLoss * (half - i) / half, 3);
				} else {
					result[i] = DoubleMath.round(maxGain * (1 + i - half) / half, 3);
				}
			}
		}
		return result;
	}

	/**
	 * Both accounts get a PM result created if they lack one.
	 */
	public static RiskArray[] copyOrderRiskArray(Account account, Account existingProjectedAccount, OrderPart part) {
		return findPMResult(account).copyOrderRiskArray(findPMResult(existingProjectedAccount), part);
	}

}
