/*
 * Replaces the order calculator's zero CAT/CAW rules: buys pass the cash effect through to both,
 * and sells add to CAT the proceeds of the quantity actually held. The parent's execute calls
 * these once per order part, after it sets price, quantity, multiplier, side and position, and
 * these rules read those fields.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.order;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;

public class CRTCashCalculator extends DefaultCashCalculator {

    /**
     * Creates a new instance of CRTCashCalculator.
     *
     * @param transaction order transaction entity to get info
     */
    public CRTCashCalculator(Account account, OrderTransaction transaction) {
        super(account, transaction);
    }

    public CRTCashCalculator(Account account, Order order) {
        super(account, order);
    }

    @Override
    public double calcCATEffect(double cashEffect) {
        double CAT = 0D;
        if (OrderPart.BuySellIndicator.Buy == getBuySellInd())
            CAT = cashEffect;
        else if (OrderPart.BuySellIndicator.Sell == getBuySellInd()) {
            Position position = getPosition();
            // Available quantity is settled minus unsettled-sell quantity. With no position, an
            // option counts as unlimited (Double.MAX_VALUE) and anything else as 0.
            double positionQty = (position == null
                        ?
                            (getPart().getSecurity().isOption()) ? Double.MAX_VALUE : 0D
                        :
                            DoubleMath.sub(position.getSettledQuantity(), position.getUnsettledSellQuantity()));
            // Proceeds are capped at what is held: price 10, quantity 100, multiplier 1 and 60
            // available give CAT 600.00. Zero or negative availability leaves CAT 0.
            if (positionQty > 0)
                CAT = DoubleMath.round(DoubleMath.mul(getPrice(), Math.min(getQuantity(), positionQty), getMultiplier()), 2);
        }
        return CAT;
    }

    @Override
    public double calcCAWEffect(double cashEffect) {
        double CAW = 0d;
        if (OrderPart.BuySellIndicator.Buy == getBuySellInd())
            CAW = cashEffect;
        return CAW;
    }
}
