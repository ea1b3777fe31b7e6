/*
 * Runs matching and margining for either the current or the projected account. It chooses SPAN for
 * futures, portfolio margin for the other components of a PortfolioMargining account, and Reg T
 * otherwise. The current pass groups every position by processor, hands each group over, then
 * clears and recomputes each position's component margin values. The projected pass copies the
 * current risk results onto the projected balance, always runs Reg T for the transaction, and also
 * runs the stock position's own processor when that is not Reg T. The isUpdate flag, settable only
 * through the protected constructor, is passed to every processStockTransaction call.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.processor.MarginingProcessor;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the account's margining processors: SPAN for futures, portfolio margin for the other
 * components of a portfolio-margin account, Reg T for the rest. The current pass processes the
 * current positions; the projected pass processes the stock transaction's position (none for
 * other transactions, which copies the current strategies).
 */
public class MatchingStation extends PortfolioEffect {

    private final boolean current;
    private final boolean isUpdate;

    public MatchingStation(MarginResult marginResult, boolean current) {
        this(marginResult, current, false);
    }

    protected MatchingStation(MarginResult marginResult, boolean current, boolean isUpdate) {
        super(marginResult);
        this.current = current;
        this.isUpdate = isUpdate;
    }

    /**
     * Futures go to SPAN whatever the account type. For example, an equity option goes to PM in a
     * PortfolioMargining account and to Reg T in a Margin account.
     */
    public static MarginingProcessor getProcessor(Account account, Component component) {
        if (component.isFutures())
            return MarginingProcessor.SPANMarginingProcessor;
        return account.getTradingFundsType() == Account.TradingFundsType.PortfolioMargining
                ? MarginingProcessor.PMMarginingProcessor : MarginingProcessor.RegTMarginingProcessor;
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        if (current) {
            // Reg T always runs, so the current matches are set even without positions.
            Map<MarginingProcessor, List<Position>> positions = new LinkedHashMap<MarginingProcessor, List<Position>>();
            // Reg T is inserted first into a LinkedHashMap, so it is processed before SPAN and PM,
            // and those follow in the order their first position appears.
            positions.put(MarginingProcessor.RegTMarginingProcessor, new ArrayList<Position>());
            Account account = result.getCurrentAccount();
            for (Position position : account.getPositions())
                positions.computeIfAbsent(getProcessor(account, position), p -> new ArrayList<Position>()).add(position);
            for (Map.Entry<MarginingProcessor, List<Position>> entry : positions.entrySet()) {
                entry.getKey().processCurrentPositions(result, entry.getValue());
                // Each position's margin values are redone by the processor that owns it, right
                // after that processor has handled its group.
                for (Position position : entry.getValue())
                    addComponentMarginValue(entry.getKey(), position);
            }
        } else {
            // This must come first, so the projected balance holds its own PM and SPAN results
            // before the processors below change them.
            copyRiskResults(result);
            Transaction transaction = result.getTransaction();
            Position position = transaction instanceof StockTransaction ? ((StockTransaction) transaction).getPosition() : null;
            MarginingProcessor regT = MarginingProcessor.RegTMarginingProcessor;
            // Without a stock position, which covers every other transaction type, only Reg T
            // runs, and it gets a null position.
            MarginingProcessor processor = position == null ? regT : getProcessor(result.getProjectedAccount(), position);
            // Reg T always runs, but it gets the position only when it owns it. For example, a
            // futures stock transaction gives Reg T null and SPAN the position.
            regT.processStockTransaction(result, processor == regT ? position : null, isUpdate);
            // The other processor's return value decides whether margin values are redone. The
            // projected position is looked up by sub-account type and security and may be null, in
            // which case nothing is added.
            if (processor != regT && processor.processStockTransaction(result, position, isUpdate)) {
                Position projectedPosition = result.getProjectedAccount().getPositionInSubAccount(
                        position.getSubAccountType(), position.getSecurity());
                if (projectedPosition != null)
                    addComponentMarginValue(processor, projectedPosition);
            }
        }
    }

    /**
     * The margin values are those of the component's current price and quantity.
     */
    private static void addComponentMarginValue(MarginingProcessor processor, Position position) {
        // The values are cleared first, so the processor's values are not added onto those left
        // from an earlier pass.
        position.clearMarginValues();
        processor.addComponentMarginValue(position);
    }

    /**
     * The projected balance starts from its own copies of the current portfolio margin and SPAN
     * results, which the projected processing then changes.
     */
    static void copyRiskResults(MarginResult result) {
        // A null current result leaves the matching projected field untouched rather than clearing
        // it.
        AccountBalance current = result.getCurrentAccount().getAccountBalance();
        AccountBalance projected = result.getProjectedAccount().getAccountBalance();
        if (current.getTDACPMResult() != null)
            projected.setTDACPMResult((RiskBasedMarginingResult) current.getTDACPMResult().clone());
        if (current.getTIMSPMResult() != null)
            projected.setTIMSPMResult((RiskBasedMarginingResult) current.getTIMSPMResult().clone());
        // Once both results are in place, the TDACPM result is compared with the TIMSPM result,
        // which may be null here.
        if (projected.getTDACPMResult() != null)
            projected.getTDACPMResult().compareWith(projected.getTIMSPMResult());
        if (current.getSPANResult() != null)
            projected.setSPANResult((SPANMarginingResult) current.getSPANResult().clone());
    }
}
