/*
 * Computes an account's SPAN-style margin by repricing each position under a set of price and
 * volatility scenarios and adding the resulting risk arrays into combined commodities, which are
 * in turn grouped into commodity groups. execute drives the pipeline in a fixed order: build every
 * position's risk array, then apply intra-commodity spread and delivery charges per combined
 * commodity, then apply inter-commodity spread credits per commodity group, then compute intraday
 * margin on the result. Charges and credits run only after all positions are added, because both
 * consume the aggregated deltas that the nested TierDelta and InterCommodityDelta helpers draw
 * down spread by spread. The remaining public methods handle incremental order and transaction
 * updates through the SPANMarginingResult stored on the account's balance, creating it on first
 * use.
 */
package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.calculator.curve.VolatilityCurve;
import com.mivirel.jasom.margins.service.calculator.math.GreekSet;
import com.mivirel.jasom.margins.service.calculator.math.OptionPricingModel;
import com.mivirel.jasom.margins.service.calculator.math.OptionsModel;
import com.mivirel.jasom.margins.service.calculator.math.PricingParameters;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.FuturesOption;
import com.mivirel.jasom.margins.service.domain.MarketQuoteInterface;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.SPANRequirement;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.rate.caching.FuturesRule.QuotationMethod;
import com.mivirel.jasom.margins.service.rate.caching.FuturesRule.SOMCalcMethod;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity;
import com.mivirel.jasom.margins.service.spanmargin.CombinedCommodity.DeltaValue;
import com.mivirel.jasom.margins.service.spanmargin.CommodityGroup;
import com.mivirel.jasom.margins.service.spanmargin.FuturesSymbolUtil;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANRiskArray;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.ChargeSpread;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.Leg;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.SpreadChargeMethod;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.SpreadCreditMethod;
import com.mivirel.jasom.margins.service.spanmargin.SpreadChargeParameters.Tier;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * All methods are static and keep no fields, so every piece of state lives in the accounts,
 * commodities and results passed in.
 */
public class SPANMarginCalculator {
    /**
     * A top level method to compute the SPAN margin for the account.
     * 
     * @param account Account for which SPAN balance will be computed.
     * @param positions List of Positions in the target Account.
     * @param requestDateMillis Reference date to consider for calculation.
     * @param model OptionPricingModel to be used for option pricing.
     * 
     * @return SPANMarginingResult general SPAN result.
     */
    public static SPANMarginingResult execute(
        final Account account,
        final List<Position> positions,
        final long requestDateMillis,
        final OptionPricingModel model) {
        // The result starts from the account's net cash amount, which it later combines with the
        // group requirements.
        final SPANMarginingResult result = new SPANMarginingResult(
            account.getAccountBalance().getNetCashAmount());
        // Keyed by name so that every position sharing a combined commodity or commodity group
        // name feeds the same object.
        final Map<String, CombinedCommodity> combinedCommodities = new HashMap<>(2);
        final Map<String, CommodityGroup> commodityGroups = new HashMap<>(2);

        for (final Position position : positions) {
            final SPANRequirement spanRequirement = position.getSPANRequirement();

            if (spanRequirement != null) {
                final String combinedCommodityName = spanRequirement.getCombinedCommodity();
                final String commodityGroupName = spanRequirement.getCommodityGroup();
                // Falls back to 16 scenarios when the requirement carries no price offsets.
                final int scenarioCount = spanRequirement.getPriceOffset() == null ? 16
                    : spanRequirement.getPriceOffset().length;
                // A missing intra-commodity spread definition gives an initial-to-maintenance
                // ratio of 1.
                final double initialMaintenanceRatio = spanRequirement
                    .getIntraCommoditySpreadCharge() == null ? 1
                        : spanRequirement.getIntraCommoditySpreadCharge().getInitialMaintenanceRatio();
                final double intradayRate = spanRequirement.getIntradayRate();
                final SOMCalcMethod somCalcMethod = spanRequirement.getSomCalcMethod();
                // The group is created lazily, so its SOM method comes from the first position
                // seen with that group name and later positions do not change it.
                CommodityGroup commodityGroup = commodityGroups.get(commodityGroupName);
                if (commodityGroup == null) {
                    commodityGroup = new CommodityGroup(commodityGroupName, somCalcMethod);
                    commodityGroups.put(commodityGroupName, commodityGroup);
                }

                CombinedCommodity combinedCommodity = combinedCommodities.get(combinedCommodityName);

                if (combinedCommodity == null) {
                    // Scenario count, ratio, intraday rate and SOM method are likewise fixed by
                    // the first position that names this combined commodity.
                    combinedCommodity = new CombinedCommodity(combinedCommodityName, scenarioCount, initialMaintenanceRatio,
                        intradayRate, somCalcMethod);
                    combinedCommodities.put(combinedCommodityName, combinedCommodity);
                }

                // The risk array is built before the position is added, so on the first position
                // the combined commodity has no first component yet and calcRiskArray seeds its
                // underlying price points.
                final SPANRiskArray riskArray = calcRiskArray(combinedCommodity, position, requestDateMillis, model);

                combinedCommodity.addComponentRiskArray(position, riskArray);
            }
        }
        // Charges need the deltas of every position in the commodity, so they run only after the
        // position loop has finished.
        for (final CombinedCommodity combinedCommodity : combinedCommodities.values()) {
            calcCharge(combinedCommodity);
            // The group is found through the first component's group name; every name used here
            // was registered in the position loop.
            commodityGroups.get(combinedCommodity.getFirstComponent().getSPANRequirement()
                .getCommodityGroup())
                .addCombinedCommodity(combinedCommodity);

        }

        // Inter-commodity credits compare combined commodities with each other, so they run only
        // once every combined commodity has joined its group.
        for (final CommodityGroup commodityGroup : commodityGroups.values()) {
            calcCredit(commodityGroup);
            result.addCommodityGroup(commodityGroup);
        }

        result.calcIntradayMargin(false);

        return result;
    }

    /**
     * Method which calculates risk array for a specific Component.
     * 
     * @param combinedCommodity CombinedCommodity to use risk array for.
     * @param component Component for which Risk Array will be computed.
     * @param requestDateMillis Reference date to consider for calculation.
     * @param model OptionPricingModel to be used for calculation.
     * 
     * @return SPANRiskArray represents a risk array computed for a combination
     *         component, at the reference date using the model provided.
     */
    public static SPANRiskArray calcRiskArray(
        final CombinedCommodity combinedCommodity,
        final Component component,
        final long requestDateMillis,
        OptionPricingModel model) {
        final SPANRequirement spanRequirement = component.getSPANRequirement();
        // The number of price offsets sets the array size and the number of scenarios processed
        // below.
        final double[] scenarios = spanRequirement.getPriceOffset();
        final int size = scenarios.length;
        final Security security = component.getSecurity();
        final Security underlyingSecurity = security.getMainUnderlyingSecurity();
        double component_price = component.getCalculatedPrice();
        // For anything other than a futures option the underlying price is the component's own
        // price, so scenarios move the position's price directly.
        double underlying_price = component_price;
        final double componentQuantity = component.getSecurityQuantity();
        // Example: multiplier 50, quantity 2 and price 10 give quantity 100 and market value 1000;
        // the sign flip for a short comes after market_value is taken, so market_value stays
        // unsigned.
        double quantity = security.getSecurityMultiplier() * componentQuantity;
        final double market_value = component_price * quantity;
        if (!component.isBuy()) {
            quantity *= -1;
        }
        // Scenario losses are summed into this array; delta defaults to 1 for non-option
        // positions.
        final SPANRiskArray riskArray = new SPANRiskArray(size, SOMCalcMethod.SUM);
        PricingParameters fpp = null;
        double delta = 1;
        double volatility = 0;

        // Only futures options are repriced with the pricing model; every other security takes the
        // plain underlying move.
        if (security instanceof FuturesOption) {
            if (model == null) {
                model = OptionPricingModel.DEFAULT;
            }

            final FuturesOption option = (FuturesOption) security;

            fpp = new PricingParameters();
            final GreekSet greeks = new GreekSet();
            // Options on futures are priced with zero interest rate and yield, and an underlying
            // factor of 1, on the underlying futures price.
            RiskBasedMarginCalculator.setOptionPricingParameters(fpp, option, requestDateMillis, 0d);
            fpp.setFuturesOption(true);
            fpp.setInterestRate(0);
            fpp.setYield(0);
            fpp.setUnderlyingFactor(1);
            underlying_price = component.getUnderlyingCalculatedPrice(underlyingSecurity);
            fpp.setRootPrice(underlying_price);
            // The volatility may come from a value cached on the component, the quote, a
            // volatility curve or an implied solve; see calcImpliedVolatility.
            volatility = calcImpliedVolatility(model, component, fpp, requestDateMillis);
            fpp.setVolatility(volatility);

            // The model price replaces the market price as the base, so scenario differences
            // compare model price with model price; when pricing fails or gives zero, the market
            // price stays and delta becomes 0.
            final double option_price = calcOptionPrice(model, underlying_price, fpp, greeks);

            if (!Double.isNaN(option_price) && option_price != 0) {
                component_price = option_price;
                delta = greeks.getDelta();
            } else {
                delta = 0;
            }

            // Scenario prices use days to expiration from the next weekday, while the base price
            // above used the request date, so each scenario also carries roughly a day of time
            // decay.
            fpp.setDaysToExpiration(RiskBasedMarginCalculator.capDayToExpiration(option, adjustRequestDate(requestDateMillis)));
        }

        for (int j = 0; j < size; j++) {
            // The negated change is subtracted below, so the new price is the old price plus the
            // change. In Value quotation the change is per contract and is divided by the
            // multiplier; otherwise it is a fraction of price, e.g. 0.05 on 200 gives a new price
            // of 210.
            double delta_underlying_price = -spanRequirement.getPriceChange(j);

            if (spanRequirement.getPriceRangeQuotationMethod() == QuotationMethod.Value) {
                delta_underlying_price /= underlyingSecurity.getSecurityMultiplier();
            } else {
                delta_underlying_price *= underlying_price;
            }

            final double new_underlying_price = underlying_price - delta_underlying_price;
            double new_component_price;
            double delta_component_price;

            if (security instanceof FuturesOption) {
                // The scenario's volatility shift is applied to the base volatility and floored at
                // zero before repricing.
                fpp.setVolatility(Math.max(0, spanRequirement
                    .getVolatilityRangeQuotationMethod()
                    .calculate(volatility, spanRequirement.getVolatilityChange(j))));

                new_component_price = calcOptionPrice(model, new_underlying_price, fpp, null);
                // A positive difference means the price fell, which is a loss for a long (positive
                // quantity) and a gain for a short.
                delta_component_price = component_price - new_component_price;
            } else {
                new_component_price = new_underlying_price;
                delta_component_price = delta_underlying_price;
            }

            double risk_value = delta_component_price * quantity;

            // A long option's scenario loss is capped at the premium paid, and a short option's
            // scenario gain is capped at the premium received.
            if (security instanceof FuturesOption) {
                if (component.isBuy()) {
                    if (risk_value > market_value) {
                        risk_value = market_value;
                    }
                } else {
                    if (risk_value < -market_value) {
                        risk_value = -market_value;
                    }
                }
            }

            // Scenarios with a non-zero extreme move offset count only the covered fraction of
            // their risk.
            if (spanRequirement.getExtremeMoveOffset()[j] != 0) {
                risk_value *= spanRequirement.getExtremeMoveCoveredFraction();
            }

            riskArray.addRisk(j, risk_value);
            // Options record the scenario volatility just set in fpp; other securities record the
            // quote's implied volatility, or NaN without a quote.
            riskArray.setPricePoint(j, new_component_price, fpp != null ? fpp.getVolatility() : security
                .getQuote() == null ? Double.NaN : security.getQuote().getImpliedVolatility());

            // Only while the combined commodity is still empty does it take the underlying
            // scenario prices as its own price points.
            if (combinedCommodity != null && combinedCommodity.getFirstComponent() == null) {
                combinedCommodity.getRiskArray().setPricePoint(j, new_underlying_price, 0);
            }
        }

        // The delta is scaled by the delta scaling factor and the signed position quantity,
        // without the security multiplier used for risk values.
        riskArray.setDelta(delta * spanRequirement.getDeltaScalingFactor() * componentQuantity * (component.isBuy() ? 1 : -1));

        // Long positions add their market value as equity and short positions subtract it.
        final double equity = component.isBuy() ? market_value : -market_value;

        riskArray.addEquity(equity);

        if (security.isOption()) {
            // Only short options carry the short option minimum, scaled like the delta and tagged
            // by whether the option is a put.
            if (!component.isBuy()) {
                riskArray.addMinimum(spanRequirement.getShortOptionMinimum() * spanRequirement
                    .getDeltaScalingFactor() * componentQuantity, ((AbstractOption) security).isPut());
            }

            riskArray.addOptionValue(equity);
        }

        return riskArray;
    }

    // Moves the request date forward to the next weekday (Friday and Saturday
    // roll to Monday).
    private static long adjustRequestDate(final long requestDateInMillis) {
        // Sunday also lands on Monday because it adds one day, and Monday through Thursday move to
        // the following day; Calendar.add carries over month and year ends.
        final Calendar requestDate = CalendarUtil.getCalendar(requestDateInMillis);
        final int dayOfWeek = requestDate.get(Calendar.DAY_OF_WEEK);
        int dayToAdd = 1;

        if (dayOfWeek == Calendar.FRIDAY) {
            dayToAdd = 3;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            dayToAdd = 2;
        }

        requestDate.add(Calendar.DAY_OF_MONTH, dayToAdd);

        return requestDate.getTimeInMillis();
    }

    /**
     * Method which calculates the charge for a specific CombinedCommodity.
     * 
     * @param combinedCommodity CombinedCommodity for which charge will be
     *            computed.
     */
    public static void calcCharge(final CombinedCommodity combinedCommodity) {
        // The whole combined commodity is charged using its first component's requirement; a
        // commodity with no components gets no charge.
        final Component component = combinedCommodity.getFirstComponent();
        final SPANRequirement spanRequirement = component == null ? null : component.getSPANRequirement();

        if (spanRequirement != null) {
            // The intra-commodity spread step runs before the delivery charge step.
            calcIntraCommoditySpreadCharge(combinedCommodity, spanRequirement
                .getIntraCommoditySpreadCharge());
            calcDeliveryCharge(combinedCommodity, spanRequirement.getDeliveryCharge());
        }
    }

    /**
     * Pairs opposing deltas in different tiers of one combined commodity and charges each spread's
     * rate per spread formed; only the TABLE method is handled.
     */
    private static void calcIntraCommoditySpreadCharge(
        final CombinedCommodity combinedCommodity,
        final SpreadChargeParameters intraCommoditySpreadCharge) {
        if (intraCommoditySpreadCharge != null &&
            intraCommoditySpreadCharge.getChargeMethod() == SpreadChargeMethod.TABLE) {
            // Tier state is cached per tier number across all spreads, so delta used by an earlier
            // spread is no longer available to later ones in list order.
            final Map<Integer, TierDelta> tiersDelta = new HashMap<>(
                intraCommoditySpreadCharge.getTiers().size());

            for (final ChargeSpread chargeSpread : intraCommoditySpreadCharge.getSpreads()) {
                double availablePositiveSpread = 0;
                double availableNegativeSpread = 0;
                int firstSide = 1;
                boolean isFirst = true;
                final Set<Integer> usedTiers = new HashSet<>();
                boolean isSameTier = false;

                // Each leg limits two counts: positive spreads, where legs on the first leg's side
                // use long delta and the others short delta, and negative spreads, the mirror
                // case. Example: legs with sides 1 and -1 and ratio 1, tier A long 5 and tier B
                // short 3, give positive 3 and negative 0.
                for (final Leg leg : chargeSpread.getLegs()) {
                    if (isFirst) {
                        availablePositiveSpread = Double.MAX_VALUE;
                        availableNegativeSpread = Double.MAX_VALUE;
                        firstSide = leg.getSide();
                        isFirst = false;
                    }

                    // Set.add returns false on a repeat, which marks a spread with two legs in the
                    // same tier.
                    isSameTier = isSameTier || !usedTiers.add(leg.getTier());

                    TierDelta tierDelta = tiersDelta.get(leg.getTier());

                    // An unknown tier number is cached as null, so any spread with a leg in that
                    // tier gets zero availability.
                    if (tierDelta == null) {
                        final Tier tier = findTierById(intraCommoditySpreadCharge.getTiers(), leg
                            .getTier());
                        tierDelta = tier == null ? null : new TierDelta(combinedCommodity, tier);
                        tiersDelta.put(leg.getTier(), tierDelta);
                    }

                    if (tierDelta != null) {
                        availablePositiveSpread = tierDelta.getAvailableSpread(
                            availablePositiveSpread, firstSide == leg.getSide(), leg.getDelta());
                        availableNegativeSpread = tierDelta.getAvailableSpread(
                            availableNegativeSpread, firstSide != leg.getSide(), leg.getDelta());
                    } else {
                        availablePositiveSpread = 0;
                        availableNegativeSpread = 0;
                    }

                    // Once both directions are zero no later leg can raise them, so the scan
                    // stops.
                    if (availablePositiveSpread == 0 && availableNegativeSpread == 0) {
                        break;
                    }
                }

                // Two legs in one tier would both draw on that tier's delta, so only the larger
                // direction is kept.
                if (isSameTier) {
                    if (availablePositiveSpread >= availableNegativeSpread) {
                        availableNegativeSpread = 0;
                    } else {
                        availablePositiveSpread = 0;
                    }
                }

                if (availablePositiveSpread > 0 || availableNegativeSpread > 0) {
                    firstSide = 1;
                    isFirst = true;

                    // The second pass takes the agreed number of spreads out of every leg's tier,
                    // using the same side rule as the first pass.
                    for (final Leg leg : chargeSpread.getLegs()) {
                        if (isFirst) {
                            firstSide = leg.getSide();
                            isFirst = false;
                        }

                        final TierDelta tierDelta = tiersDelta.get(leg.getTier());

                        if (tierDelta != null) {
                            tierDelta.reduceDelta(availablePositiveSpread, availableNegativeSpread, leg
                                .getDelta(), firstSide == leg.getSide());
                        }
                    }

                    // The charge is the spread rate times the total spreads formed in both
                    // directions.
                    combinedCommodity.addCharge(chargeSpread.getRate() * (availablePositiveSpread + availableNegativeSpread));
                }
            }
        }
    }

    /**
     * For each spread, the first leg's tier number selects the first tier with that number, and
     * every delta month in that tier's time range is charged at rate on its allocated part and at
     * rate2 on its unallocated part.
     */
    private static void calcDeliveryCharge(final CombinedCommodity combinedCommodity,
        final SpreadChargeParameters deliveryCharge) {
        if (deliveryCharge != null &&
            deliveryCharge.getChargeMethod() == SpreadChargeMethod.TABLE) {
            for (final ChargeSpread chargeSpread : deliveryCharge.getSpreads()) {
                final int tierID = chargeSpread.getLegs().get(0).getTier();

                for (final Tier tier : deliveryCharge.getTiers()) {
                    if (tier.getNumber() == tierID) {
                        final Map<Long, DeltaValue> deltas = combinedCommodity.getDeltaValue(tier
                            .getStartTime(), tier.getEndTime());

                        for (final DeltaValue delta : deltas.values()) {
                            combinedCommodity.addCharge(Math.abs(delta.getAllocated()) * chargeSpread.getRate() +
                                Math.abs(delta.getUnallocated()) * chargeSpread.getRate2());
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Method which calculates the SPAN credit applicable for a specific
     * CommodityGroup.
     * 
     * @param commodityGroup CommodityGroup for which credit will be computed.
     */
    public static void calcCredit(final CommodityGroup commodityGroup) {
        final Map<String, List<Tier>> tiers = new HashMap<>();
        // Spreads from every combined commodity in the group are merged and processed in ascending
        // priority order.
        final Set<ChargeSpread> spreads = new TreeSet<>(new Comparator<ChargeSpread>() {
            @Override
            public int compare(final ChargeSpread o1, final ChargeSpread o2) {
                return (o1.getPriority() - o2.getPriority());
            }
        });

        for (final String cc : commodityGroup.getCombinedCommodities()) {

            final CombinedCommodity combinedCommodity = commodityGroup
                .getCombinedCommodity(cc);

            // The group's previous effect and each risk array's credits are removed first, so
            // running this again replaces earlier credits instead of adding to them.
            commodityGroup.removeEffect(combinedCommodity);
            combinedCommodity.getRiskArray().clearCredit();

            final Component component = combinedCommodity.getFirstComponent();
            final SPANRequirement spanRequirement = component == null ? null : component.getSPANRequirement();

            if (spanRequirement != null) {
                final SpreadChargeParameters spreadCredit = spanRequirement.getInterCommoditySpreadCredit();

                if (spreadCredit != null) {
                    if (spreadCredit.getTiers() != null) {
                        // Tier lists are kept per combined commodity name so that delta-based tier
                        // spreads can find the tiers of each leg's commodity.
                        tiers.put(cc, spreadCredit.getTiers());
                    }
                    if (spreadCredit.getSpreads() != null) {
                        spreads.addAll(spreadCredit.getSpreads());
                    }
                }
            }
        }

        // Delta state is shared by all spreads and keyed by commodity name and tier number, with 0
        // meaning the whole commodity, so higher-priority spreads use up delta first.
        final Table<String, Integer, InterCommodityDelta> risks = HashBasedTable.create();

        for (final ChargeSpread chargeSpread : spreads) {
            if (chargeSpread.getCreditMethod() == SpreadCreditMethod.SCANNING_BASED) {
                calcScanningBasedInterCommodityCredit(commodityGroup, chargeSpread, risks);
            } else {
                calcDeltaBasedInterCommodityCredit(commodityGroup, chargeSpread, tiers, risks);
            }
        }

        // With credits set, each combined commodity's effect is added back to the group.
        for (final String cc : commodityGroup.getCombinedCommodities()) {

            final CombinedCommodity combinedCommodity = commodityGroup
                .getCombinedCommodity(cc);

            commodityGroup.addEffect(combinedCommodity);
        }
    }

    /**
     * Credits the risk removed by offsetting legs: the sum of each leg's standalone worst loss
     * minus the worst loss of the legs' scaled arrays added together, with gains discounted by the
     * spread rate.
     */
    private static void calcScanningBasedInterCommodityCredit(
        final CommodityGroup commodityGroup,
        final ChargeSpread chargeSpread,
        final Table<String, Integer, InterCommodityDelta> risks) {
        // NaN marks that no leg has contributed yet, so the first contributing leg sets the count
        // instead of being compared with it.
        double availableSpread = Double.NaN;
        double originalRisk = 0;
        final Map<Leg, Double> legs = new HashMap<>(chargeSpread.getLegs().size());
        SPANRiskArray riskArray = null;

        for (final Leg leg : chargeSpread.getLegs()) {
            final String name = leg.geName();
            final CombinedCommodity cc = commodityGroup.getCombinedCommodity(name);

            if (cc != null) {
                InterCommodityDelta risk = risks.get(name, 0);

                if (risk == null) {
                    risk = new InterCommodityDelta(cc, null);
                    risks.put(name, 0, risk);
                }

                // Legs whose commodity is missing from the group or has no delta left are skipped
                // rather than stopping the spread.
                if (risk.hasRisk()) {
                    final SPANRiskArray spanRiskArray = cc.getRiskArray();
                    // Scales the commodity's whole risk array to the leg's delta; e.g. leg delta 2
                    // on an array delta of -4 gives a factor of 0.5.
                    final double delta = leg.getDelta() / Math.abs(spanRiskArray.getDelta());
                    // Standalone leg risk counts only losses; a leg whose worst case is a gain
                    // contributes zero.
                    final double originalLegRisk = Math.max(0, spanRiskArray.getWorstRisk() * delta);

                    originalRisk += originalLegRisk;

                    if (riskArray == null) {
                        riskArray = (SPANRiskArray) spanRiskArray.clone();
                        riskArray.clear();
                    }

                    for (int i = 0; i < spanRiskArray.getArraySize(); i++) {
                        double iRisk = spanRiskArray.getRisk(i) * delta;

                        // Scenario gains offset other legs' losses only at the spread rate.
                        if (iRisk < 0) {
                            iRisk *= chargeSpread.getRate();
                        }

                        riskArray.addRisk(i, iRisk);
                    }

                    // The number of spreads is the smallest absolute remaining delta-to-ratio
                    // quotient across contributing legs.
                    final double newAvailableSpread = Math.abs(risk.getAvailableSpread(
                        Double.NaN, true, leg.getDelta()));
                    availableSpread = Double.isNaN(availableSpread) ? newAvailableSpread : Math
                        .min(availableSpread, newAvailableSpread);

                    legs.put(leg, originalLegRisk);
                }
            }
        }

        // A credit needs at least two contributing legs; with none, the count stays NaN and the
        // size check skips it.
        if (availableSpread != 0 && legs.size() > 1) {
            // Example: standalone risks 100 and 80 and a combined worst of 60 give a credit of
            // 120, and the first leg receives 100/180 of it, times the spread count.
            final double credit = originalRisk - Math.max(0, riskArray.getWorstRisk());

            if (credit > 0) {
                for (final Entry<Leg, Double> entry : legs.entrySet()) {
                    final Leg leg = entry.getKey();
                    final String name = leg.geName();
                    final InterCommodityDelta risk = risks.get(name, 0);

                    // The direction of the reduction follows the sign of the leg's remaining delta
                    // divided by its ratio.
                    risk.reduceDelta(availableSpread, leg.getDelta(), risk
                        .getAvailableSpread(Double.NaN, true, leg.getDelta()) > 0);
                    commodityGroup.getCombinedCommodity(name).addCredit(entry.getValue() / originalRisk * credit * availableSpread);
                }
            }
        }
    }

    /**
     * Counts how many spreads the legs' remaining deltas allow and credits each leg its
     * commodity's price risk per unit delta, times the rate in percent, the spread count and the
     * leg ratio.
     */
    private static void calcDeltaBasedInterCommodityCredit(
        final CommodityGroup commodityGroup,
        final ChargeSpread chargeSpread,
        final Map<String, List<Tier>> tiers,
        final Table<String, Integer, InterCommodityDelta> risks) {
        double availableSpread = 0;
        int firstSide = 1;
        boolean isFirst = true;

        for (final Leg leg : chargeSpread.getLegs()) {
            if (isFirst) {
                // For the first leg, NaN tells getAvailableSpread to start from that leg's own
                // signed delta-to-ratio quotient.
                availableSpread = Double.NaN;
                firstSide = leg.getSide();
                isFirst = false;
            }

            String name = leg.geName();
            final CombinedCommodity cc = commodityGroup.getCombinedCommodity(name);

            // A leg naming a commodity that is absent from the group cancels the whole spread.
            if (cc == null) {
                availableSpread = 0;
                break;
            } else {
                // Only the tier-based method splits deltas by tier; other methods use the whole
                // commodity under tier 0.
                final int tierId = chargeSpread.getCreditMethod() == SpreadCreditMethod.DELTA_BASED_TIER ? leg
                    .getTier() : 0;
                InterCommodityDelta risk = risks.get(name, tierId);

                if (risk == null) {

                    final Tier tier = tierId == 0 ? null : findTierById(tiers.get(name), tierId);
                    risk = new InterCommodityDelta(cc, tier);
                    risks.put(name, tierId, risk);
                }

                // Example: first leg delta +4 with ratio 1 gives 4; an opposite-side leg with
                // delta -6 and ratio 2 allows 3, so 3 spreads are formed.
                if (risk.hasRisk()) {
                    availableSpread = risk.getAvailableSpread(availableSpread, firstSide == leg
                        .getSide(), leg.getDelta());
                } else {
                    availableSpread = 0;
                }

                if (availableSpread == 0) {
                    break;
                }
            }
        }

        if (availableSpread != 0) {
            firstSide = 1;
            isFirst = true;

            for (final Leg leg : chargeSpread.getLegs()) {
                if (isFirst) {
                    firstSide = leg.getSide();
                    isFirst = false;
                }

                final String name = leg.geName();
                final int tierId = chargeSpread.getCreditMethod() == SpreadCreditMethod.DELTA_BASED_TIER ? leg
                    .getTier() : 0;
                final InterCommodityDelta risk = risks.get(name, tierId);

                // Continuing the example, the first leg's delta drops from 4 to 1 and the second
                // leg's from -6 to 0.
                risk.reduceDelta(availableSpread, leg.getDelta(), firstSide == leg.getSide());

                // weightedRisk was fixed when the entry was created, so it reflects the commodity
                // before any spread used its delta.
                commodityGroup.getCombinedCommodity(name).addCredit(
                    risk.weightedRisk * (chargeSpread.getRate() / 100) * Math.abs(availableSpread) * leg.getDelta());
            }
        }
    }

    /**
     * Returns the first tier with the number, or null for a null list or no match.
     */
    private static Tier findTierById(final List<Tier> list, final int tierId) {
        if (list != null) {
            for (final Tier t : list) {
                if (t.getNumber() == tierId) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Sets the root price and clamps parameters in place before pricing, so fpp keeps the last
     * price passed in; invalid parameters give NaN instead of a model call.
     */
    private static double calcOptionPrice(
        final OptionPricingModel model,
        final double underlying_price,
        final PricingParameters fpp,
        final GreekSet greeks) {
        fpp.setRootPrice(underlying_price);
        fpp.fitInRange();

        OptionsModel mod = model.getModel();
        final String errorMessage = OptionsModel.isValidForPricing(fpp);

        return errorMessage == null ? mod.priceOption(fpp, greeks) : Double.NaN;
    }

    /**
     * Tries, in order, the component's cached volatility, the quote's implied volatility, the
     * volatility curve at the strike and an implied solve from the market price.
     */
    private static double calcImpliedVolatility(
        final OptionPricingModel model,
        final Component component,
        final PricingParameters fpp,
        final long requestDateMillis) {
        final FuturesOption option = (FuturesOption) component.getSecurity();

        // A cached NaN is ignored here, so a failed solve is attempted again on the next call.
        if (!Double.isNaN(component.getCalculatedIV())) {
            return component.getCalculatedIV();
        }

        final MarketQuoteInterface quote = option.getQuote();

        if (quote != null && !Double.isNaN(quote.getImpliedVolatility())) {
            return quote.getImpliedVolatility();
        }

        final double daysToExpiration = fpp.getDaysToExpiration();
        // For the curve and the solve, days to expiration are temporarily taken from one day
        // (86,400,000 ms) before the request date and restored before each later return.
        fpp.setDaysToExpiration(RiskBasedMarginCalculator.capDayToExpiration(option, requestDateMillis - 86400000));

        final VolatilityCurve curve = RiskBasedMarginCalculator
            .getVolatilityCurve(option.getQuote(), null);

        if (curve != null) {
            final double volatility = curve.getStrikeVolatility(option.getStrikePrice(), RiskBasedMarginCalculator
                .getForwardPrice(fpp));

            // A zero from the curve is treated as no value and falls through to the implied solve.
            if (volatility != 0.0) {
                component.setCalculatedIV(volatility);
                fpp.setDaysToExpiration(daysToExpiration);

                return volatility;
            }
        }

        final double market_price = component.getCalculatedPrice();
        fpp.fitInRange();
        double volatility;

        OptionsModel mod = model.getModel();
        final String errorMessage = OptionsModel.isValidForVolatility(fpp, market_price);

        volatility = errorMessage == null ? mod.impliedVolatility(
            fpp, market_price, null) : Double.NaN;
        // The solved volatility is cached even when it is NaN; the quote's volatility is returned
        // without caching.
        component.setCalculatedIV(volatility);

        fpp.setDaysToExpiration(daysToExpiration);

        return volatility;
    }

    /**
     * Updates the SPAN result of the account for a position change.
     * 
     * @param requestDateMillis Reference date to consider for calculation.
     * @param model OptionPricingModel to be used for option pricing.
     * @param account Account for which SPAN balance will be computed.
     * @param oldPosition Position target for update.
     * @param newPosition Position with additional data.
     * @param netCash Net cash amount passed to the SPAN result update.
     */
    public static void updateTransactionRiskArray(
        final long requestDateMillis,
        final OptionPricingModel model,
        final Account account,
        final Position oldPosition,
        final Position newPosition,
        final double netCash) {
        // Only an update that keeps the same security, or has no old position, is applied to the
        // stored result.
        if (oldPosition == null || oldPosition.getSecurity().equals(newPosition.getSecurity())) {
            findSPANResult(account).updateCommodityGroup(requestDateMillis, model, oldPosition, newPosition, netCash);
        }
    }

    /**
     * Adds a new Risk Array in case of an outstanding order.
     * 
     * @param requestDateMillis Reference date to consider for calculation.
     * @param model OptionPricingModel to be used for option pricing.
     * @param account Account for which SPAN balance will be computed.
     * @param part OrderPart for which the Risk array is generated.
     * 
     * @return SPANRiskArray associated with the current order.
     */
    public static SPANRiskArray getOrderRiskArray(
        final long requestDateMillis,
        final OptionPricingModel model,
        final Account account,
        final OrderPart part) {
        // Creates the account's SPAN result first when it has none.
        return findSPANResult(account).addOrderRiskArray(requestDateMillis, model, part);
    }

    /**
     * The order effect calculate the SPAN margin difference between previous
     * state and the state after the placement of the current order.
     * 
     * @param account Account for which SPAN balance will be computed.
     * @param commodityGroupName CommodityGroup for which the Risk array is
     *            generated.
     * @param combinedCommodity CombinedCommodity to use risk array for.
     * 
     * @return Double represents the SPAN margin difference between previous
     *         state and the state after the placement of the current order.
     */
    public static double getOrderEffect(
        final Account account,
        final String commodityGroupName,
        final CombinedCommodity combinedCommodity,
        final CombinedCommodity orderCombinedCommodity,
        final boolean isLimitOrder,
        final double cashEffect) {
        // Reads the stored result directly, so the account is expected to hold a SPAN result
        // already.
        final SPANMarginingResult spanMargin = account.getAccountBalance().getSPANResult();
        final double requirement = spanMargin.getMargin();

        // The effect is the margin with the order applied minus the current margin, rounded to two
        // decimals.
        return DoubleMath.round(spanMargin.getOrderEffect(commodityGroupName, combinedCommodity, orderCombinedCommodity, isLimitOrder, cashEffect) -
            requirement, 2);
    }

    private static SPANMarginingResult findSPANResult(final Account account) {
        SPANMarginingResult spanMargin = account.getAccountBalance().getSPANResult();

        // Lazily creates and stores a result seeded with net cash, so later calls on the same
        // account reuse it.
        if (spanMargin == null) {
            spanMargin = new SPANMarginingResult(account.getAccountBalance().getNetCashAmount());
            account.getAccountBalance().setSPANResult(spanMargin);
        }

        return spanMargin;
    }

    /**
     * This method copies the risk array from the projected account in real
     * account object.
     * 
     * @param account Account for which SPAN balance will be computed.
     * @param existingProjectedAccount The projected account correspondent to
     *            the account specified in first argument.
     * @param part OrderPart for which the Risk array is generated.
     * 
     * @return SPANRiskArray associated with the current order.
     */
    public static SPANRiskArray copyOrderRiskArray(
        final Account account,
        final Account existingProjectedAccount,
        final OrderPart part) {
        // Both accounts get a stored SPAN result if they lack one before the order's risk array is
        // copied.
        return findSPANResult(account).copyOrderRiskArray(findSPANResult(existingProjectedAccount), part);
    }

    /**
     * Tracks the long and short unallocated delta remaining in one tier of a combined commodity
     * while intra-commodity spreads use it up.
     */
    private static class TierDelta {
        /**
         * Delta values of the tier's months, walked in key order when used delta is reallocated.
         */
        private final SortedMap<Long, DeltaValue> deltas;

        /**
         * positiveDelta sums positive unallocated deltas; negativeDelta sums the others and so is
         * zero or negative.
         */
        private double positiveDelta = 0;
        private double negativeDelta = 0;

        /**
         * A tier with end time 0 covers the single month at its start time; otherwise it covers
         * the start-to-end range.
         */
        public TierDelta(final CombinedCommodity combinedCommodity, final Tier tier) {
            if (tier.getEndTime() == 0) {
                deltas = new TreeMap<>();

                final DeltaValue delta = combinedCommodity.getDeltaValue(tier.getStartTime());

                if (delta != null) {
                    deltas.put(tier.getStartTime(), delta);
                    addDelta(delta);
                }
            } else {
                deltas = combinedCommodity.getDeltaValue(tier.getStartTime(), tier.getEndTime());

                for (final DeltaValue deltaValue : deltas.values()) {
                    addDelta(deltaValue);
                }
            }
        }

        private void addDelta(final DeltaValue deltaValue) {
            if (deltaValue.getUnallocated() > 0) {
                positiveDelta += deltaValue.getUnallocated();
            } else {
                negativeDelta += deltaValue.getUnallocated();
            }
        }

        /**
         * The used amount is taken from the running totals and then spread over the months in
         * order, each reallocateDelta returning what is left; e.g. usePositive with 3 positive
         * spreads and ratio 1 takes 3 from positiveDelta.
         */
        protected void reduceDelta(
            final double availablePositiveSpread,
            final double availableNegativeSpread,
            final double deltaRatio,
            final boolean usePositive) {
            double posDelta = (usePositive ? availablePositiveSpread : availableNegativeSpread) * deltaRatio;
            double negDelta = (usePositive ? availableNegativeSpread : availablePositiveSpread) * -deltaRatio;

            positiveDelta -= posDelta;
            negativeDelta -= negDelta;

            for (final DeltaValue deltaValue : deltas.values()) {
                posDelta = deltaValue.reallocateDelta(posDelta);
                negDelta = deltaValue.reallocateDelta(negDelta);

                if (posDelta == 0 && negDelta == 0) {
                    break;
                }
            }
        }

        /**
         * Limits the count to this tier's delta on the chosen side divided by the leg ratio; a
         * zero count passes through unchanged and an empty side gives zero.
         */
        protected double getAvailableSpread(
            double availableSpread,
            final boolean usePositive,
            final double deltaRatio) {
            if (availableSpread != 0.0) {
                final double delta = usePositive ? positiveDelta : -negativeDelta;

                availableSpread = delta == 0 ? 0 : Math.min(availableSpread, delta / deltaRatio);
            }

            return availableSpread;
        }
    }

    /**
     * Tracks one commodity's, or one tier's, delta still available for inter-commodity credit,
     * with its price risk per unit of delta.
     */
    private static class InterCommodityDelta {
        /**
         * Computed once in the constructor and not updated when delta is later reduced.
         */
        private final double weightedRisk;
        private final SortedMap<Long, DeltaValue> deltas;
        /**
         * Sum of getAvailableForCredit over the covered months; reduced as spreads use it.
         */
        private double delta;

        public InterCommodityDelta(final CombinedCommodity combinedCommodity, final Tier tier) {
            SPANRiskArray riskArray = null;

            // A tier with end time 0 covers one month; a month with no delta value leaves delta 0
            // and no risk array, so this entry has no risk.
            if (tier != null && tier.getEndTime() == 0) {
                deltas = new TreeMap<>();

                final DeltaValue delta = combinedCommodity.getDeltaValue(tier.getStartTime());

                if (delta != null) {
                    deltas.put(tier.getStartTime(), delta);
                    this.delta = delta.getAvailableForCredit();
                    riskArray = calcRiskArray(combinedCommodity, deltas);
                }
            } else {
                // Without a tier the range bounds stay 0 and the commodity's own risk array is
                // used instead of one rebuilt from the months.
                long startTime = 0;
                long endTime = 0;

                if (tier != null) {
                    startTime = tier.getStartTime();
                    endTime = tier.getEndTime();
                }
                deltas = combinedCommodity.getDeltaValue(startTime, endTime);

                for (final DeltaValue deltaValue : deltas.values()) {
                    this.delta += deltaValue.getAvailableForCredit();
                }

                riskArray = tier == null ? combinedCommodity.getRiskArray() : calcRiskArray(
                    combinedCommodity, deltas);
            }

            // Price risk per unit of absolute delta, or 0 when there is no delta.
            weightedRisk = delta == 0 ? 0 : calcFuturePriceRisk(riskArray) / Math.abs(delta);
        }

        protected boolean hasRisk() {
            return delta != 0.0;
        }

        /**
         * With NaN the count becomes this delta divided by the ratio, keeping its sign. Otherwise
         * a same-side leg must have delta with the count's sign and an opposite-side leg the
         * opposite sign, or the count drops to 0; the magnitude is then capped at this leg's delta
         * over ratio.
         */
        protected double getAvailableSpread(
            double availableSpread,
            final boolean sameSide,
            final double deltaRatio) {
            if (Double.isNaN(availableSpread)) {
                availableSpread = delta == 0 ? 0 : delta / deltaRatio;
            } else if (availableSpread != 0.0) {
                if (delta == 0 || sameSide != delta * availableSpread > 0) {
                    availableSpread = 0.0;
                } else {
                    final double newSpread = Math.abs(delta / deltaRatio);

                    availableSpread = availableSpread > 0 ? Math.min(availableSpread, newSpread) : Math
                        .max(availableSpread, -newSpread);
                }
            }

            return availableSpread;
        }

        protected void reduceDelta(
            final double availableSpread,
            final double deltaRatio,
            final boolean sameSide) {
            // A same-side leg gives up count times ratio and an opposite-side leg the negative of
            // it, which moves each delta toward zero.
            double deltaChange = (sameSide ? availableSpread : -availableSpread) * deltaRatio;

            delta -= deltaChange;

            // The change is passed month by month through reallocateForCredit until nothing is
            // left.
            for (final DeltaValue deltaValue : deltas.values()) {
                deltaChange = deltaValue.reallocateForCredit(deltaChange);

                if (deltaChange == 0) {
                    break;
                }
            }
        }

        /**
         * Rebuilds a risk array from only the components whose underlying futures contract month
         * is a key in the given deltas; returns null when there are none.
         */
        private SPANRiskArray calcRiskArray(
            final CombinedCommodity combinedCommodity,
            final SortedMap<Long, DeltaValue> deltas) {
            if (deltas.isEmpty()) {
                return null;
            }

            // Cloning and clearing keeps the commodity array's shape and price points while
            // dropping its risk values.
            final SPANRiskArray spanRiskArray = (SPANRiskArray) combinedCommodity.getRiskArray().clone();

            spanRiskArray.clear();

            for (final Component component : combinedCommodity.getComponents()) {
                final Security futures = component.getSecurity().getMainUnderlyingSecurity();

                if (deltas.containsKey(FuturesSymbolUtil.getContractMonth(futures.getSymbol(), futures.getExpirationDateMillis()))) {
                    spanRiskArray.addFrom(combinedCommodity.getComponentRiskArray(component));
                }
            }

            return spanRiskArray;
        }

        /**
         * Estimates loss from price moves alone: the worst scenario averaged with its pair, minus
         * the average of scenarios 0 and 1, floored at zero.
         */
        private double calcFuturePriceRisk(final SPANRiskArray riskArray) {
            double risk = 0;

            if (riskArray != null) {
                final int worstLossIndex = riskArray.getWorstLossIndexInternal();

                // Scenarios are read as pairs (0,1), (2,3) and so on, except the last two, which
                // are taken alone.
                if (worstLossIndex < riskArray.getArraySize() - 2) {
                    final int pairedIndex = (worstLossIndex % 2 == 0) ? worstLossIndex + 1 : worstLossIndex - 1;

                    risk = (riskArray.getRisk(worstLossIndex) + riskArray.getRisk(pairedIndex)) / 2;
                } else {
                    risk = riskArray.getRisk(worstLossIndex);
                }

                // Example: worst index 5 with risks 120 and 100 at 5 and 4 averages 110; scenarios
                // 0 and 1 at 10 and -2 average 4, so the risk is 106.
                risk = risk - (riskArray.getRisk(0) + riskArray.getRisk(1)) / 2;
                risk = Math.max(0, risk);
            }

            return risk;
        }
    }
}
