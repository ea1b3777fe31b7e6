/*
 * Fills the transaction's effect with the difference, projected minus current, for each
 * requirement, market value, margin value, equity, available funds and buying power figure on the
 * two account balances. It only reads the balances as they stand, so both must already hold their
 * summed values when it runs. Each delta goes through DoubleMath.sub rather than plain
 * subtraction.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Effect;
import com.mivirel.jasom.margins.service.domain.MarginResult;

/**
 * Writes the projected minus current balance values into the transaction's effect: requirements,
 * market and margin values, equity, available funds and buying power. The cash, SMA and day
 * trading deltas come from their own stations.
 */
public class EffectCalculationStation extends PortfolioEffect {

    public EffectCalculationStation(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        // A projected account is required here. It only exists when the projected copy was created
        // from the request.
        AccountBalance c = result.getCurrentAccount().getAccountBalance();
        AccountBalance p = result.getProjectedAccount().getAccountBalance();
        Effect effect = result.getTransaction().getEffect();
        // The projected value comes first, so a positive delta means the transaction raises the
        // figure. For example, a projected Reg T requirement of 15000 against a current 10000
        // gives 5000.
        effect.setDeltaRegT(DoubleMath.sub(p.getRegTRequirementAmount(), c.getRegTRequirementAmount()));
        effect.setDeltaMaintenance(DoubleMath.sub(p.getMaintenanceRequirementAmount(), c.getMaintenanceRequirementAmount()));
        effect.setDeltaSRO(DoubleMath.sub(p.getSRORequirementAmount(), c.getSRORequirementAmount()));
        effect.setDeltaSegregatedCash(DoubleMath.sub(p.getSegregatedCashAmount(), c.getSegregatedCashAmount()));
        effect.setDeltaNonCappedRegTRequirement(DoubleMath.sub(p.getNonCappedRegTRequirement(), c.getNonCappedRegTRequirement()));
        // Long and short sides, their real-time variants and the option market values each get
        // their own delta, so none is netted against another.
        effect.setDeltaLongMarketValue(DoubleMath.sub(p.getLongMarketValue(), c.getLongMarketValue()));
        effect.setDeltaShortMarketValue(DoubleMath.sub(p.getShortMarketValue(), c.getShortMarketValue()));
        effect.setDeltaRealTimeLongMarketValue(DoubleMath.sub(p.getRealTimeLongMarketValue(), c.getRealTimeLongMarketValue()));
        effect.setDeltaRealTimeShortMarketValue(DoubleMath.sub(p.getRealTimeShortMarketValue(), c.getRealTimeShortMarketValue()));
        effect.setDeltaLongOptionMarketValue(DoubleMath.sub(p.getLongOptionMarketValue(), c.getLongOptionMarketValue()));
        effect.setDeltaShortOptionMarketValue(DoubleMath.sub(p.getShortOptionMarketValue(), c.getShortOptionMarketValue()));
        effect.setDeltaLongMarginValue(DoubleMath.sub(p.getLongMarginValue(), c.getLongMarginValue()));
        effect.setDeltaShortMarginValue(DoubleMath.sub(p.getShortMarginValue(), c.getShortMarginValue()));
        effect.setDeltaRealTimeLongMarginValue(DoubleMath.sub(p.getRealTimeLongMarginValue(), c.getRealTimeLongMarginValue()));
        effect.setDeltaRealTimeShortMarginValue(DoubleMath.sub(p.getRealTimeShortMarginValue(), c.getRealTimeShortMarginValue()));
        effect.setDeltaNonCappedMarginValue(DoubleMath.sub(p.getNonCappedMarginValue(), c.getNonCappedMarginValue()));
        // Equity, available funds and buying power are taken as the balances already hold them;
        // nothing is recomputed here.
        effect.setDeltaEquity(DoubleMath.sub(p.getEquityAmount(), c.getEquityAmount()));
        effect.setDeltaAvailableFunds(DoubleMath.sub(p.getAvailableFundsAmount(), c.getAvailableFundsAmount()));
        effect.setDeltaBuyingPowerWithMMF(DoubleMath.sub(p.getBuyingPowerWithMMFAmount(), c.getBuyingPowerWithMMFAmount()));
    }
}
