/*
 * Base for order part setters. It supplies the real-time price step shared by its subclasses, plus
 * two predicates for them.
 */
package com.mivirel.jasom.margins.service.pricing.order;

import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.pricing.PricingData;
import com.mivirel.jasom.margins.service.pricing.PricingSetter;

public abstract class OrderPricingSetter extends PricingSetter<OrderPart> {

    @Override
    protected void setRealTimePrice(PricingData<OrderPart> target) {

        OrderPart part = target.getTarget();
        Security security = part.getSecurity();
        // Average-priced parts take the PM real-time price. Other parts pass true to
        // getRealTimePrice for sells and false for buys.
        part.setRealTimePrice( part.isAveragePricing() ? security.getPMRealTimePrice() : security.getRealTimePrice(!part.isBuy()));
    }

    /**
     * True only for a sell of an option that is futures or PM calculated.
     */
    protected boolean isPMOrFuturesSellOption(OrderPart part) {
        return !part.isBuy() && part.getSecurity().isOption() && (part.isFutures() || part.isPMCalc());
    }

    /**
     * True only for a sell of an Equity held in a Short sub-account.
     */
    protected boolean isShortSell(OrderPart part) {
        return  !part.isBuy() && part.getSecurity() instanceof Equity && part.getSubAccountType() ==  SubAccount.SubAccountType.Short;
    }
}
