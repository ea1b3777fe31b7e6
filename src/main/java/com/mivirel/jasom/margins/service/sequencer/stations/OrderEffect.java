package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.processor.MarginingProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The effect of each open order on the projected account, by the processor of its first part,
 * then added into the projected balance when applicable. After an update (any transaction other
 * than an order transaction) Reg T flattens again only the orders on the transaction's
 * underlyings and recomputes the others from what they used before. An order the earlier result
 * holds nothing of (no used legs, no strategy it flattens; a transaction result projects no
 * orders) is flattened afresh with them, and then the engine runs as a first projection.
 */
public class OrderEffect extends PortfolioEffect {

    public OrderEffect(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        MarginResult result = getMarginResult();
        Account account = result.getProjectedAccount();
        if (result.getProjectedMatches() == null)
            result.setProjectedMatches(new StrategyGroupSet());
        MatchingStation.copyRiskResults(result);
        Transaction transaction = result.getTransaction();
        boolean isUpdate = transaction != null && !(transaction instanceof OrderTransaction);
        List<Order> orders = account.getOpenOrders(true);
        Map<MarginingProcessor, List<Order>> byProcessor = new LinkedHashMap<MarginingProcessor, List<Order>>();
        for (Order order : orders)
            if (!order.getOrderParts().isEmpty())
                byProcessor.computeIfAbsent(MatchingStation.getProcessor(account, order.getOrderParts().get(0)),
                        p -> new ArrayList<Order>()).add(order);
        for (Map.Entry<MarginingProcessor, List<Order>> entry : byProcessor.entrySet()) {
            MarginingProcessor processor = entry.getKey();
            List<Order> processorOrders = entry.getValue();
            if (!isUpdate) {
                processor.processOrders(result, processorOrders, null, false);
            } else if (processor != MarginingProcessor.RegTMarginingProcessor) {
                processor.updateOrders(result, processorOrders, null, null);
            } else {
                List<Order> affected = new ArrayList<Order>();
                boolean fresh = false;
                for (Order order : processorOrders)
                    if (!Collections.disjoint(transaction.getAffectedCusips(), order.getAffectedCusip()))
                        affected.add(order);
                    else if (order.getusedCs().isEmpty()
                            && result.getProjectedMatches().stream().noneMatch(s -> s.getFlattenOrder() == order))
                        fresh = affected.add(order);
                processor.processOrders(result, affected, null, !fresh);
                processorOrders.removeAll(affected);
                processor.updateOrders(result, processorOrders, null, null);
            }
        }
        for (Order order : orders)
            if (order.isEffectApplicable() != 0)
                account.getTradingFundsType().getMethods().applyValues(account, order);
    }
}
