package com.mivirel.jasom.margins.service.domain;

/**
 * A transaction posted to the account's books (cash or stock), as opposed to a what-if order.
 */
public abstract class PostableTransaction extends Transaction {

    private Boolean isRegulatoryDayTradeEffect;
    private Boolean isSMAExempt;
    private Boolean isCancelling;

    public boolean isRegulatoryDayTradeEffect() {
        return Boolean.TRUE.equals(isRegulatoryDayTradeEffect);
    }

    public void setIsRegulatoryDayTradeEffect(Boolean isRegulatoryDayTradeEffect) {
        this.isRegulatoryDayTradeEffect = isRegulatoryDayTradeEffect;
    }

    public boolean isSMAExempt() {
        return Boolean.TRUE.equals(isSMAExempt);
    }

    public void setIsSMAExempt(Boolean isSMAExempt) {
        this.isSMAExempt = isSMAExempt;
    }

    public void setIsCancelling(Boolean isCancelling) {
        this.isCancelling = isCancelling;
    }
}
