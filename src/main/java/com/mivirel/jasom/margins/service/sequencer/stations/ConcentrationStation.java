/*
 * Computes, for each component of the current or projected account, what percent of the account's
 * total absolute position market value lies on that component's main underlying security. A first
 * pass over the positions sums the values per underlying cusip and overall. A second pass gives
 * each component a new Underlying concentration built from those sums.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Concentration;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Position;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each component of the current (or projected) account the concentration of its
 * underlying: the share, in percent, of the market value its positions hold in all the account's
 * positions.
 */
public class ConcentrationStation extends PortfolioEffect {

    private final boolean current;

    public ConcentrationStation(MarginResult marginResult, boolean current) {
        super(marginResult);
        this.current = current;
    }

    @Override
    protected void apply() {
        Account account = current ? getMarginResult().getCurrentAccount() : getMarginResult().getProjectedAccount();
        Map<String, Double> values = new HashMap<String, Double>();
        double total = 0d;
        for (Position position : account.getPositions()) {
            // The absolute value is used so that short positions add to the exposure instead of
            // cancelling longs. A NaN value is skipped and goes into neither sum.
            double value = Math.abs(position.getMarketValue(false));
            if (Double.isNaN(value))
                continue;
            // Positions that share an underlying cusip add up. For example, an option worth 200
            // and a stock worth 300 on the same underlying give 500.
            values.merge(getUnderlyingCusip(position), value, Double::sum);
            total += value;
        }
        for (Component component : account.getComponents()) {
            Double value = values.get(getUnderlyingCusip(component));
            Concentration concentration = new Concentration(Concentration.ConcentrationType.Underlying);
            // The concentration is not applicable when no position has this underlying or the
            // total is zero, which also avoids a division by zero. Otherwise, for example, 500 out
            // of a 2000 total gives 25.
            concentration.setApplicable(value != null && total > 0d);
            if (concentration.isApplicable())
                concentration.setPercentage(value / total * 100d);
            component.setConcentration(concentration);
        }
    }

    /**
     * Grouping uses the main underlying's cusip, so a derivative and its underlying land in the
     * same bucket.
     */
    private static String getUnderlyingCusip(Component component) {
        return component.getSecurity().getMainUnderlyingSecurity().getCusip();
    }
}
