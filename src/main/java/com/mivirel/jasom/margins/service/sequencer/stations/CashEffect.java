/*
 * Applies the transaction's cash effect to the projected account, then adds the effect's trading
 * and withdrawal cash deltas to the projected balance.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * The transaction's cash effect, applied to the projected account, with its cash available for
 * trading and withdrawal.
 */
public class CashEffect extends PortfolioEffect {

    public CashEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        // This must run before the effect is read on the next line, because the two additions
        // below use whatever deltas the effect holds once this call returns.
        getMarginResult().getTransaction().cashEffect(getMarginResult().getProjectedAccount());
        Effect effect = getMarginResult().getTransaction().getEffect();
        AccountBalance balance = getMarginResult().getProjectedAccount().getAccountBalance();
        balance.addCashAvailableTradingWithMMF(effect.getDeltaCashAvailableForTradingWithMMF());
        balance.addCashAvailableWithdrawalWithMMF(effect.getDeltaCashAvailableForWithdrawalWithMMF());
    }
}
