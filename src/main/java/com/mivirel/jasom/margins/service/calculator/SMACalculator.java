package com.mivirel.jasom.margins.service.calculator;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.SubAccount;

/**
 * Special memorandum account (SMA) changes of an order. Marginable parts change SMA only through
 * the Reg T requirement reallocation; a part without loan value is paid from or credited to SMA in
 * full.
 */
public class SMACalculator {

    private SMACalculator() {
    }

    /**
     * A part without loan value moves SMA by its market value: down on a buy, up on a sell. For a
     * credit/debit limit order the order adds the difference to its net amount afterwards.
     */
    public static double calcSMAEffect(OrderPart part, boolean isCreditDebitLimit) {
        if (part.isMarginable() && !part.getSecurity().isOption())
            return 0d;
        double value = part.getMarketValue(false);
        return part.isBuy() ? -value : value;
    }

    /**
     * The reallocation holds the Reg T change, which the parts' SMA effects do not cover: a part
     * without loan value owes no requirement and a short option's requirement is on top of its
     * premium. Cash accounts have no reallocation.
     */
    public static double adjustRRBySMA(double requirementReallocation, double partSMA, OrderPart part,
            MarginResult marginResult, boolean isCreditDebitLimit) {
        return marginResult.getCurrentAccount().isMarginAccount() ? requirementReallocation : 0d;
    }

    /**
     * Fees (NaN counts as 0) come off the SMA unless the order's sub-account, or the component's
     * when the order has none, is a cash sub-account.
     */
    public static double adjustSMAByFee(double sma, double fees, SubAccount.SubAccountType subAccountType, Component component) {
        SubAccount.SubAccountType type = subAccountType != null ? subAccountType : component.getSubAccountType();
        return Double.isNaN(fees) || (type != null && type.isCashAccount()) ? sma : DoubleMath.sub(sma, fees);
    }
}
