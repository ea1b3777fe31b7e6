package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;

/**
 * Day trading buying power (DTBP) changes. A negative result uses buying power.
 */
public class DTBPCalculator {

    private DTBPCalculator() {
    }

    /**
     * An outgoing cash movement uses its amount, times the day trade factor when it counts as a
     * regulatory day trade effect. For example, -1000 with factor 4 gives -4000.
     */
    public static double calcCashEffect(boolean isRegulatoryDayTradeEffect, double netAmount, Integer dayTradeFactor) {
        return isRegulatoryDayTradeEffect && dayTradeFactor != null ? DoubleMath.mul(netAmount, dayTradeFactor.intValue())
                : netAmount;
    }

    /**
     * The buying power one part uses. Closing quantity uses none: the part's quantity beyond the
     * flatten position, or all of it when no position is given and the part does not flatten.
     * Marginable parts use their market value, other parts the market value times the day trade
     * factor (the account's when none is given). Credit/debit limit parts use none here, since
     * the order adds its net amount itself.
     */
    public static double calcNonCashEffect(OrderPart part, Account account, Position flattenPosition, Integer dayTradeFactor,
            boolean isCreditDebitLimit) {
        if (isCreditDebitLimit)
            return 0d;
        double quantity = part.getSecurityQuantity();
        if (flattenPosition != null)
            quantity = Math.max(0d, DoubleMath.sub(quantity, flattenPosition.getSecurityQuantity()));
        else if (Boolean.TRUE.equals(part.isFlatten()))
            quantity = 0d;
        if (quantity == 0d)
            return 0d;
        double effect = -part.getMarketValue(false, quantity);
        if (part.isMarginable() && !part.getSecurity().isOption())
            return effect;
        Integer factor = dayTradeFactor != null ? dayTradeFactor : account.getDayTradeFactor();
        return factor == null ? effect : DoubleMath.mul(effect, factor.intValue());
    }

    /**
     * Adds the requirement reallocation and takes off the fee (NaN counts as 0), unless told to
     * leave either out.
     */
    public static double adjustDTBPByRRandFee(double dtbp, double requirementReallocation, double fee, boolean ignoreRR,
            boolean ignoreFee) {
        double result = dtbp;
        if (!ignoreRR && !Double.isNaN(requirementReallocation))
            result = DoubleMath.add(result, requirementReallocation);
        if (!ignoreFee && !Double.isNaN(fee))
            result = DoubleMath.sub(result, fee);
        return result;
    }
}
