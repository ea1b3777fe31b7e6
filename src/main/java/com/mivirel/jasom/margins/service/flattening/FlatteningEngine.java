/*
 * Projects how a set of open orders changes an account's strategy matches and margin requirements,
 * including orders that close ("flatten") existing positions, and raises conditional warnings for
 * over-flattening, naked positions and unmatched long options. execute is the single driver. It
 * records which cusips each order touches and groups orders by parent level. It chooses orders
 * whose cusips need a total rematch and rematches those. It then builds an OrderFlattensCreates
 * per order, spreads quantities among orders flattening the same strategy, rematches the remaining
 * strategies tier by tier and applies order effects. The cusip maps, cloned components and
 * per-tier strategy queue are filled by early steps and read by later ones, so the steps only work
 * in that order.
 */
package com.mivirel.jasom.margins.service.flattening;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.AbstractOption;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MarginTransactionRequest;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.Relationship;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.domain.Transaction;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.matching.MatchingEngine;
import com.mivirel.jasom.margins.service.matching.StrategyGroupSet;
import com.mivirel.jasom.margins.service.matching.strategy.ShortAgainstBox;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * An instance serves one execute call: affectedCusips, totalRematchCusips and clonedComponents are
 * filled as the steps run and are never cleared, and each OrderFlattensCreates is built with a
 * reference to this engine.
 */
public class FlatteningEngine
{
   /**
    * Sorts order parts by cusip, then by price, then by part count, then by quantity, then by
    * entry time, then by order id. For example, two buys on one cusip at 2.10 and 2.50 map to
    * -2.10 and -2.50, so the 2.50 buy comes first, while sells sort from the lowest price up. A
    * missing entry time or id sorts first.
    */
   private static final Ordering<OrderPart> OrderOrdering = Ordering
         .compound(Arrays.asList(Ordering.natural().onResultOf(new Function<OrderPart, String>()
            {
               @Override
               public String apply(OrderPart input)
               {
                  return input.getSecurity().getCusip();
               }
            }), Ordering.natural().onResultOf(new Function<OrderPart, Double>()
            {
               @Override
               public Double apply(OrderPart input)
               {
                  double result = input.getCalculatedPrice();
                  // Negating buy prices makes buys sort from highest price down within a cusip.
                  if (input.isBuy())
                  {
                     result = DoubleMath.mul(-1, result);
                  }
                  return result;
               }
            }), Ordering.natural().onResultOf(new Function<OrderPart, Integer>()
            {
               @Override
               public Integer apply(OrderPart input)
               {
                  // With equal price, orders with fewer parts come first.
                  return input.getOrder().getOrderParts().size();
               }
            }), Ordering.natural().onResultOf(new Function<OrderPart, Double>()
            {
               @Override
               public Double apply(OrderPart input)
               {
                  return input.getSecurityQuantity();
               }
            }), Ordering.natural().nullsFirst().onResultOf(new Function<OrderPart, Long>()
            {
               @Override
               public Long apply(OrderPart input)
               {
                  return input.getOrder().getDateTimeEnteredMillis();
               }
            }), Ordering.natural().nullsFirst().onResultOf(new Function<OrderPart, Long>()
            {
               @Override
               public Long apply(OrderPart input)
               {
                  return input.getOrder().getId();
               }
            })

         ));

   /**
    * In findUnmatchedLongOption, an account of one of these types makes any LC component end the
    * search with true at once, and its SU components are ignored.
    */
   private static final EnumSet<Account.TradingFundsType> CASH_ACCOUNT_TYPES = EnumSet.of(
         Account.TradingFundsType.Cash, Account.TradingFundsType.IRAMargin, Account.TradingFundsType.IRADayTrade);
   /**
    * Strategy types kept by UNMATCHED_LONG_STRATEGY_PREDICATE when projected matches are scanned
    * for unmatched long options.
    */
   private static final EnumSet<Strategy.StrategyType> UNMATCHED_LONG_TYPES = EnumSet.of(
         Strategy.StrategyType.Unallocated, Strategy.StrategyType.CoveredCall, Strategy.StrategyType.CoveredPut);
   private static final Predicate<Strategy> UNMATCHED_LONG_STRATEGY_PREDICATE = new Predicate<Strategy>()
   {
      @Override
      public boolean apply(Strategy input)
      {
         return UNMATCHED_LONG_TYPES.contains(input.getType());
      }
   };

   private final MarginResult marginResult;
   private final MatchingEngine matchingEngine;
   /**
    * One OrderFlattensCreates per order; keys are orders, never OCO relationships. Top-tier
    * candidates are added in generateAffectedCusips and all others in
    * generateOrderFlattensCreates. HashMap iteration decides which order is handled first in the
    * later loops.
    */
   private final Map<Order, OrderFlattensCreates> orders;
   /**
    * Per position, the flattened quantity keyed by relationship; checkOverFlattenException
    * compares the bag total to the position quantity.
    */
   protected Map<Component, HashBag<Relationship>> flattenedPositions;
   /**
    * Per component strategy, flattened quantity keyed by relationship; totalReMatch sums it per
    * component and getRemainQuantity compares it to one-time quantities.
    */
   protected Map<ComponentStrategy, HashBag<Relationship>> flattenedAssignments;
   /**
    * Per strategy, the fraction each order flattens, filled by addFlattenRatio; getFlattenRatio
    * sums the fractions and caps them at 1.
    */
   protected Map<Strategy, HashBag<Order>> flattenedStrategies;
   /**
    * Cusip to insertion-ordered set of the orders touching it, holding the Relationship instead of
    * the order for OCO orders so a whole OCO group counts once.
    */
   protected Map<String, Set> affectedCusips;

   /**
    * Same shape as affectedCusips, limited to cusips whose current matches are broken up and
    * matched again in totalReMatch.
    */
   private final Map<String, Set> totalRematchCusips;
   /**
    * Original current component to its clone. A component already present here is not cloned
    * again, and the map is handed to OrderFlattensCreates built after totalReMatch.
    */
   private final Map<Component, Component> clonedComponents;

   /**
    * Index is the order's parent level; index 0 holds the top tier.
    */
   private final List<List<Order>> openOrders;
   /**
    * Set once addProjectedMatch sees the same flatten order a second time. It makes the queued
    * strategies get matched before current positions are added. totalReMatch resets it, and
    * doReMatching sets it to true for the child tiers.
    */
   private boolean doPreMatch;
   /**
    * Orders seen by addProjectedMatch. It is read only while doPreMatch is false, which lets
    * doReMatching set it to null once the child tiers start.
    */
   private Set<Order> preMatchOrders;
   /**
    * Strategies queued by addProjectedMatch, one list per parent level; a slot stays null until
    * something is queued for that tier.
    */
   private final List<List<Strategy>> toBeMatched;
   private final boolean isUpdate;

   /**
    * matchingEngine stays null for SkipMatching, and each match call and checkNakedException test
    * for that. sortOrders runs last because it reads the transaction through getMarginResult, so
    * marginResult must already be assigned.
    */
   public FlatteningEngine(MarginResult marginResult, List<Order> openOrders, boolean isUpdate)
   {
      this.marginResult = marginResult;
      this.matchingEngine = marginResult.getMarginProcessingLevel() != MarginTransactionRequest.MarginProcessingLevel.SkipMatching ? new MatchingEngine()
            : null;
      this.orders = new HashMap<Order, OrderFlattensCreates>(openOrders.size());
      this.affectedCusips = new HashMap<String, Set>(openOrders.size());
      this.totalRematchCusips = new HashMap<String, Set>(openOrders.size());
      this.clonedComponents = new HashMap<Component, Component>(2);
      this.flattenedPositions = new HashMap<Component, HashBag<Relationship>>(2);
      this.flattenedAssignments = new HashMap<ComponentStrategy, HashBag<Relationship>>(2);
      this.flattenedStrategies = new HashMap<Strategy, HashBag<Order>>(2);
      this.doPreMatch = false;
      this.preMatchOrders = new HashSet<Order>(2);
      this.toBeMatched = new ArrayList<List<Strategy>>(1);
      this.isUpdate = isUpdate;

      this.openOrders = sortOrders(openOrders, isUpdate);
   }

   /**
    * Step order matters. totalReMatch fills clonedComponents, which generateOrderFlattensCreates
    * passes on. processMultipleFlatten needs an OrderFlattensCreates for every order.
    * doReMatching's result decides which current matches checkCurrentMatchesNakedType re-labels.
    */
   public void execute()
   {
      generateAffectedCusips();
      totalReMatch();
      generateOrderFlattensCreates();

      processMultipleFlatten();
      checkOverFlattenException();

      boolean matched = doReMatching();

      OrderEffectCalculator.processOrders(marginResult, orders.keySet(), false);
      checkCurrentMatchesNakedType(this.isUpdate, matched);
   }

   /**
    * In update mode only orders sharing a cusip with the transaction are kept. Otherwise cusips
    * stays null, and the short-circuit in the test never reads it. Each order lands once in the
    * list for its parent level, placed by its first part in sort order. Levels skipped over are
    * padded with empty lists, so a child tier whose parents are left out still has a top tier.
    */
   private List<List<Order>> sortOrders(List<Order> orders, boolean isUpdate)
   {
      List<String> cusips = null;
      if (isUpdate)
         cusips = getMarginResult().getTransaction().getAffectedCusips();
      // sort order parts
      List<OrderPart> allParts = new ArrayList<OrderPart>(orders.size());
      for (Order order : orders)
      {
         // In update mode an order is kept only if it shares at least one cusip with the
         // transaction; without update mode every order's parts are kept.
         if (!isUpdate || !Collections.disjoint(cusips, order.getAffectedCusip()))
            allParts.addAll(order.getOrderParts());
      }
      Collections.sort(allParts, OrderOrdering);
      // split orders by parent-child relationship level
      List<List<Order>> openOrders = new ArrayList<List<Order>>(1);
      for (OrderPart part : allParts)
      {
         Order order = part.getOrder();
         int tier = order.getParentLevel();
         if (openOrders.size() <= tier)
         {
            while (openOrders.size() <= tier)
               openOrders.add(new ArrayList<Order>(1));
         }
         List<Order> tierOrders = openOrders.get(tier);
         if (tierOrders == null)
         {
            tierOrders = new ArrayList<Order>(1);
            openOrders.set(tier, tierOrders);
         }
         if (!tierOrders.contains(order))
         {
            tierOrders.add(order);
         }
      }
      return openOrders;
   }

   /**
    * Fills affectedCusips from all tiers and chooses total-rematch orders in three passes. The
    * first pass takes top-tier non-OCO orders whose net option or equity count goes short. The
    * second takes OCO groups that share a cusip with other orders. The third takes any top-tier
    * order that is the only one touching some cusip.
    */
   private void generateAffectedCusips()
   {
      // generate affected cusip set if the cusip is only affected by one order
      for (int i = 0; i < openOrders.size(); i++)
      {
         List<Order> tierOrdrs = openOrders.get(i);
         for (Order order : tierOrdrs)
         {
            // Slot 0 accumulates the net put quantity and slot 1 the net call quantity, in
            // underlying units; adjustEquityCount later adds equity into the same slots.
            double[] quantities = new double[2];
            boolean hasEquity = false;
            // adjust total calls and puts in each affected cusip inside one
            // order
            for (OrderPart part : order.getOrderParts())
            {
               Security security = part.getSecurity();
               for (String cusip : security.getUnderlyingCusips())
               {
                  // Orders of every tier are recorded per underlying cusip, though only top-tier
                  // orders can be chosen in this loop.
                  addOrderToSetByCusip(cusip, order, affectedCusips);
               }
               adjustOptionCount(part, quantities);
               if (security instanceof Equity && !security.isMoneyMarketFund())
                  hasEquity = true;
            }
            // only orders of the top tier are checked here
            if (i == 0 && (quantities[0] < 0 || quantities[1] < 0 || hasEquity))
            {
               try
               {
                  // The clone map is null here because totalReMatch has not yet produced any
                  // clones.
                  OrderFlattensCreates ofc = new OrderFlattensCreates(order, this, null);
                  orders.put(order, ofc);
                  // OCO orders get their equity counted in the second loop instead, where shared
                  // cusips are checked first.
                  if (!isOCO(order))
                  {
                     for (OrderPart part : order.getOrderParts())
                     {
                        adjustEquityCount(part, quantities);
                     }
                     // if the net put or call quantity is negative, all naked
                     // positions of the affected cusips are re-matched
                     if (quantities[0] < 0 || quantities[1] < 0)
                        addToTotalRematchCusips(order, ofc);
                  }
               }
               catch(Exception e)
               {
                  MarginsError.addWarning(marginResult.getWarnings(), e,
                        order == null ? "" : String.valueOf(order.getId()));
               }
            }
         }
      }
      // At this point the map holds only top-tier orders admitted by the first loop, so only those
      // OCO orders are examined.
      for (Map.Entry<Order, OrderFlattensCreates> entry : orders.entrySet())
      {
         Order order = entry.getKey();
         OrderFlattensCreates ofc = entry.getValue();
         if (isOCO(order))
         {
            double[] quantities = new double[2];
            boolean singleOCO = false;
            for (OrderPart part : order.getOrderParts())
            {
               Security security = part.getSecurity();
               for (String cusip : security.getUnderlyingCusips())
               {
                  Set orders = affectedCusips.get(cusip);
                  // The break leaves only the cusip loop, so quantities still accumulate over
                  // every part of the OCO order.
                  if (orders != null && orders.size() == 1 && orders.contains(order.getRelationship()))
                  {
                     singleOCO = true;
                     break;
                  }
               }
               adjustOptionCount(part, quantities);
               adjustEquityCount(part, quantities);
            }
            // add OCO orders into total rematching unless a cusip is affected by the OCO group only
            if (!singleOCO && (quantities[0] < 0 || quantities[1] < 0))
            {
               addToTotalRematchCusips(order, ofc);
            }
         }
      }
      // A cusip touched by exactly one top-tier non-OCO order forces that order into total rematch
      // whatever its quantities. For example, a lone buy of calls on an otherwise untouched cusip
      // qualifies.
      for (Map.Entry<String, Set> entry : affectedCusips.entrySet())
      {
         String cusip = entry.getKey();
         Set set = entry.getValue();
         if (set.size() == 1)
         {
            Object obj = set.iterator().next();
            if (obj instanceof Order)
            {
               Order order = (Order)obj;
               if (order.getParentLevel() == 0)
               {
                  OrderFlattensCreates ofc = orders.get(obj);
                  if (ofc == null)
                  {
                     ofc = new OrderFlattensCreates(order, this, null);
                     orders.put(order, ofc);
                  }
                  // Skips orders the first two loops already sent to total rematch, so
                  // generateCreateFlattenPart is not invoked twice.
                  if (!ofc.isTotalRemetach())
                  {
                     addToTotalRematchCusips(order, ofc);
                  }
               }
            }
         }
      }
   }

   /**
    * Example: selling 2 puts with a multiplier of 100 subtracts 200 from slot 0; buying 3 calls
    * adds 300 to slot 1.
    */
   private static void adjustOptionCount(OrderPart part, double[] quantities)
   {
      // calculate total call/put quantities for each cusip
      Security security = part.getSecurity();
      if (security.isOption())
      {
         double quantity = DoubleMath.mul(
               part.getSecurityQuantity(),
               ((AbstractOption)security).getSecurityMultiplier(security.getMainUnderlyingSecurity()));
         quantities[((AbstractOption)security).isPut() ? 0 : 1] += part.isBuy() ? quantity : -quantity;
      }
   }

   /**
    * Non-flatten buys add to slot 1 and non-flatten sells add to slot 0. A flatten sell subtracts
    * from slot 1 and a flatten buy subtracts from slot 0. For example, a flatten sell of 100
    * shares lowers slot 1 by 100.
    */
   private static void adjustEquityCount(OrderPart part, double[] quantities)
   {
      // calculate total equity quantities for each type of orders and each cusip
      Security security = part.getSecurity();
      if (security instanceof Equity && !security.isMoneyMarketFund())
      {
         quantities[part.isFlatten() == part.isBuy() ? 0 : 1] += part.isFlatten() ? -part.getSecurityQuantity() : part
               .getSecurityQuantity();
      }
   }

   /**
    * Registers the order under every underlying cusip of every part. It then has its
    * OrderFlattensCreates generate parts with a null clone map, unlike the later call in
    * generateOrderFlattensCreates.
    */
   private void addToTotalRematchCusips(Order order, OrderFlattensCreates ofc)
   {
      for (OrderPart part : order.getOrderParts())
      {
         for (String cusip : part.getSecurity().getUnderlyingCusips())
         {
            addOrderToSetByCusip(cusip, order, totalRematchCusips);
         }
      }
      ofc.generateCreateFlattenPart(null);
   }

   /**
    * A null order is ignored. OCO orders are stored as their Relationship, and insertion order is
    * kept, which fixes the fallback choice in findOrderToRemoveRequirement.
    */
   private void addOrderToSetByCusip(String cusip, Order order, Map<String, Set> cusipSet)
   {
      if (order != null)
      {
         Set orders = cusipSet.get(cusip);
         if (orders == null)
         {
            orders = new LinkedHashSet(2);
            cusipSet.put(cusip, orders);
         }
         orders.add(!isOCO(order) ? order : order.getRelationship());
      }
   }

   private boolean isOCO(Order order)
   {
      return order.getRelationship() != null && order.getRelationship().getType() == Relationship.Type.Cancel;
   }

   /**
    * Breaks up current matches on total-rematch cusips into naked strategies reduced by the
    * quantity already flattened, and matches them with the queued top-tier strategies. It then
    * moves requirement values between the current strategies and the new matches per cloned
    * component. Flatten assignments of total-rematch orders are re-added as naked strategies
    * excluding that order, and everything is matched again. Warning checks run between these
    * steps.
    */
   private void totalReMatch()
   {
      if (!totalRematchCusips.isEmpty())
      {
         // The cast relies on projected and current matches being StrategyGroupSet instances.
         StrategyGroupSet toBeMatchedStrategies = (StrategyGroupSet)marginResult.getProjectedMatches();
         List<Strategy> tierStrategies = toBeMatched.isEmpty() ? null : toBeMatched.get(0);
         // add parent order as naked positions for current cusip affected
         if (tierStrategies != null)
            toBeMatchedStrategies.addAll(tierStrategies);
         // perform pre-matching if it's necessary
         Account projectedAccount = marginResult.getProjectedAccount();
         // Pre-matching runs only when some order was queued twice by addProjectedMatch, and only
         // if there is something to match.
         if (toBeMatchedStrategies.size() > 0 && doPreMatch && matchingEngine != null)
            matchingEngine.match(toBeMatchedStrategies, projectedAccount, marginResult.getMarginHierarchy(),
                  marginResult.getWarnings());

         // add naked position from current active matches
         boolean addedCurrentStrategy = false;
         StrategyGroupSet currentMatches = (StrategyGroupSet)marginResult.getCurrentMatches();
         // Total flattened quantity per component, summed over all flatten assignments of its
         // component strategies.
         HashBag<Component> flattened = new HashBag<Component>(2);
         for (Map.Entry<ComponentStrategy, HashBag<Relationship>> entry : flattenedAssignments.entrySet())
         {
            flattened.add(entry.getKey().getItem(), entry.getValue().getTotalCount());
         }
         for (String cusip : totalRematchCusips.keySet())
         {
            for (Strategy strategy : currentMatches.get(cusip))
            {
               for (ComponentStrategy cs : strategy.getStrategies())
               {
                  Component component = cs.getItem();
                  // A component cloned earlier, for example through another cusip of a multi-leg
                  // strategy, is not added twice.
                  if (clonedComponents.containsKey(component))
                     continue;
                  Double flattenQuantity = flattened.get(component);
                  if (flattenQuantity == null)
                     flattenQuantity = 0d;
                  // Example: a 500-share component with 200 flattened is cloned, and its naked
                  // strategy gets reduceQuantityByPercentage(200 / 500 = 0.4). A fully flattened
                  // component is left out.
                  if (component.getSecurityQuantity() > flattenQuantity)
                  {
                     Component projectedComponent = (Component)component.clone();
                     clonedComponents.put(component, projectedComponent);
                     Strategy nakedStrategy = projectedComponent.getNakedStrategy();
                     nakedStrategy.linkComponent();
                     if (flattenQuantity != 0)
                        nakedStrategy.reduceQuantityByPercentage(DoubleMath.div(flattenQuantity,
                              component.getSecurityQuantity()));
                     toBeMatchedStrategies.add(nakedStrategy);
                     addedCurrentStrategy = true;
                  }
               }
            }
         }
         // Skips the second match when pre-matching already ran and no current position was added.
         if ((!doPreMatch || addedCurrentStrategy) && matchingEngine != null)
            matchingEngine.match(toBeMatchedStrategies, projectedAccount, marginResult.getMarginHierarchy(),
                  marginResult.getWarnings());
         // adjust matching quantities
         HashBasedTable<Component, Double, HashBag<ComponentStrategy>> table = HashBasedTable.create();

         for (Map.Entry<Order, OrderFlattensCreates> entry : orders.entrySet())
         {
            OrderFlattensCreates ofc = entry.getValue();
            if (ofc.isTotalRemetach())
            {
               Order order = entry.getKey();

               for (Map.Entry<ComponentStrategy, Double> flattenEntry : ofc.getFlattenAssignments().entrySet())
               {
                  ComponentStrategy cs = flattenEntry.getKey();
                  double flattenQuantity = flattenEntry.getValue();
                  OrderEffectCalculator.adjustRequirementValues(projectedAccount, order, cs, flattenQuantity, false);

                  Component clonedComponent = clonedComponents.get(cs.getItem());
                  // Long option components are left out of the requirement pairing here and in the
                  // loop over clonedComponents.
                  if (clonedComponent != null && (!clonedComponent.isBuy() || !clonedComponent.getSecurity().isOption()))
                  {
                     double req = DoubleMath.div(cs.getMaintenanceRequirementAmount(), cs.getQuantity());
                     HashBag<ComponentStrategy> csBag = table.get(clonedComponent, req);
                     if (csBag == null)
                     {
                        csBag = new HashBag<ComponentStrategy>(2);
                        table.put(clonedComponent, req, csBag);
                     }
                     csBag.remove(cs, flattenQuantity);
                  }
               }
               for (OrderPart part : order.getOrderParts())
               {
                  for (ComponentStrategy cs : part.getStrategies())
                  {
                     Strategy strategy = cs.getStrategy();
                     // Requirement values of the order's new matches are applied, but naked ones
                     // only when they are one-time strategies of this order.
                     if (cs.getUnderlyingSecurity() != null && cs.getQuantity() > 0
                           && (!strategy.isNakedStrategy() || ofc.getOneTimeStrategies().containsKey(strategy)))
                     {
                        OrderEffectCalculator
                              .adjustRequirementValues(projectedAccount, order, cs, cs.getQuantity(), true);
                     }
                     if (cs.getStrategy() instanceof ShortAgainstBox)
                        part.addAffectBoxQuantity(cs.getQuantity());
                  }
               }
            }
         }

         for (Map.Entry<Component, Component> entry : clonedComponents.entrySet())
         {
            Component component = entry.getKey();
            Component clonedComponent = entry.getValue();
            if (component.isBuy() && component.getSecurity().isOption())
               continue;
            // The original component's current strategies are added to the table per per-unit
            // requirement, on top of the flattened quantities subtracted above.
            for (ComponentStrategy cs : component.getStrategies())
            {
               if (cs.getUnderlyingSecurity() != null && cs.getQuantity() > 0)
               {
                  double req = DoubleMath.div(cs.getMaintenanceRequirementAmount(), cs.getQuantity());
                  HashBag<ComponentStrategy> csBag = table.get(clonedComponent, req);
                  if (csBag == null)
                  {
                     csBag = new HashBag<ComponentStrategy>(2);
                     table.put(clonedComponent, req, csBag);
                  }
                  csBag.add(cs, cs.getQuantity());
               }
            }
            // A row view of the table for this clone, keyed by per-unit requirement; the pairing
            // below consumes it in place.
            Map<Double, HashBag<ComponentStrategy>> currentReqs = table.row(clonedComponent);
            HashBag<ComponentStrategy> projectedRequirement = new HashBag<ComponentStrategy>(2);
            HashBag<ComponentStrategy> projectedOrderRequirement = new HashBag<ComponentStrategy>(2);
            List<ComponentStrategy> orderCs = new ArrayList<ComponentStrategy>();
            // New matches without a flatten order are paired first, so matches tied to an order
            // take what current requirement is left.
            for (ComponentStrategy cs : clonedComponent.getStrategies())
            {
               if (cs.getUnderlyingSecurity() != null && cs.getQuantity() > 0)
               {
                  if (cs.getStrategy().getFlattenOrder() != null)
                  {
                     orderCs.add(cs);
                  }
                  else
                  {
                     removePairedRequirement(cs, currentReqs, projectedRequirement);
                  }
               }
            }
            for (ComponentStrategy cs : orderCs)
            {
               removePairedRequirement(cs, currentReqs, projectedOrderRequirement);
            }
            for (Map.Entry<ComponentStrategy, Double> bagEntry : projectedOrderRequirement.entrySet())
            {
               ComponentStrategy cs = bagEntry.getKey();
               removeUnpairedRequirement(cs, bagEntry.getValue(), cs.getStrategy().getFlattenOrder(), projectedAccount,
                     currentReqs);
            }
            for (Map.Entry<ComponentStrategy, Double> bagEntry : projectedRequirement.entrySet())
            {
               ComponentStrategy cs = bagEntry.getKey();
               // totalRematchCusips.get may return null for this cusip, in which case
               // findOrderToRemoveRequirement does nothing.
               findOrderToRemoveRequirement(
                     totalRematchCusips.get(cs.getUnderlyingSecurity().getCusip()),
                     marginResult.getTransaction() instanceof OrderTransaction ? ((OrderTransaction)marginResult
                           .getTransaction()).getOrder() : null, cs, bagEntry.getValue(), projectedAccount,
                     currentReqs);
            }
         }

         // check naked exception
         checkNakedException(false);
         // remove current active matches causing naked position
         boolean addedFlattenPosition = false;
         for (Map.Entry<Order, OrderFlattensCreates> entry : orders.entrySet())
         {
            OrderFlattensCreates ofc = entry.getValue();
            if (ofc.isTotalRemetach())
            {
               Order order = entry.getKey();
               boolean needed = false;
               for (String cusip : order.getAffectedCusip())
               {
                  Set totalRematch = totalRematchCusips.get(cusip);
                  Set affected = affectedCusips.get(cusip);
                  // An order qualifies when some cusip it touches also has orders that are not in
                  // total rematch, because sets of different sizes mean other orders share the
                  // cusip.
                  if (totalRematch == null || affected == null || totalRematch.size() != affected.size())
                  {
                     needed = true;// exclude cusip which is only affected by
                     // this order
                     break;
                  }
               }
               if (needed)
               {
                  for (Map.Entry<ComponentStrategy, Double> flattenEntry : ofc.getFlattenAssignments().entrySet())
                  {
                     ComponentStrategy cs = flattenEntry.getKey();
                     Component component = cs.getItem();
                     double flattenQuantity = flattenEntry.getValue();
                     Component clonedComponent = clonedComponents.get(component);
                     if (clonedComponent == null)
                     {
                        clonedComponent = (Component)component.clone();
                        clonedComponents.put(component, clonedComponent);
                     }
                     // Each flatten assignment becomes a separate naked strategy clone sized to
                     // the flattened quantity and carrying the order as excluded. doReMatching
                     // later removes these if they stay unmatched.
                     Strategy nakedStrategy = (Strategy)clonedComponent.getNakedStrategy().clone();
                     nakedStrategy.addExcludeOrder(order);
                     nakedStrategy.getComponentStrategy().setQuantity(flattenQuantity);
                     nakedStrategy.getComponentStrategy()
                           .setUnderlyingSecurity(cs.getUnderlyingSecurity());
                     toBeMatchedStrategies.add(nakedStrategy);
                     addedFlattenPosition = true;
                  }
               }
            }
         }
         if ((!doPreMatch || addedFlattenPosition) && matchingEngine != null)
            matchingEngine.match(toBeMatchedStrategies, projectedAccount, marginResult.getMarginHierarchy(),
                  marginResult.getWarnings());
         checkUnmatchedLongOptionForCoveredCallApprovalException();
         // reset
         if (tierStrategies != null)
            tierStrategies.clear();
         doPreMatch = false;
         preMatchOrders = new HashSet<Order>(2);
      }
   }

   /**
    * Charges an unpaired quantity to one of the orders recorded for the cusip, taking OCO groups
    * as their main order. Parts with PositionToOrder matches absorb it first, in set order. For
    * the remainder, the first order without such a match is preferred unless it is the transaction
    * order. After that comes the first other order, then the transaction order. For example, {T,
    * A} with T the transaction order and neither matched charges A.
    */
   private void findOrderToRemoveRequirement(Set objs, Order transOrder, ComponentStrategy cs, double quantity,
         Account projectedAccount, Map<Double, HashBag<ComponentStrategy>> currentReqs)
   {
      if (objs == null)
         return;
      Order notUsedOrder = null;
      Order notTransOrder = null;
      boolean hasTransOrder = false;
      for (Object obj : objs)
      {
         Order order;
         if (obj instanceof Order)
            order = (Order)obj;
         else
            order = ((Relationship)obj).getMainOrder();
         boolean used = false;
         for (OrderPart part : order.getOrderParts())
         {
            for (ComponentStrategy partCs : part.getStrategies())
            {
               // Each qualifying match takes up to its full quantity; once the remaining quantity
               // fits, the method returns without the fallback.
               if (partCs.getUnderlyingSecurity() != null && partCs.getQuantity() > 0
                     && partCs.getStrategy().getMatchForm() == Strategy.MatchForm.PositionToOrder)
               {
                  used = true;
                  if (quantity > partCs.getQuantity())
                  {
                     removeUnpairedRequirement(cs, partCs.getQuantity(), order, projectedAccount, currentReqs);
                     quantity = DoubleMath.sub(quantity, partCs.getQuantity());
                  }
                  else
                  {
                     removeUnpairedRequirement(cs, quantity, order, projectedAccount, currentReqs);
                     return;
                  }
               }
            }
         }
         if (!used && notUsedOrder == null)
            notUsedOrder = order;
         if (order == transOrder)
            hasTransOrder = true;
         else if (notTransOrder == null)
            notTransOrder = order;
      }
      // If no order qualifies, the quantity is charged with a null order.
      removeUnpairedRequirement(cs, quantity,
            notUsedOrder != null && notUsedOrder != transOrder ? notUsedOrder : (notTransOrder != null ? notTransOrder
                  : (hasTransOrder ? transOrder : null)), projectedAccount, currentReqs);
   }

   /**
    * Cancels cs's quantity against current entries that have exactly the same per-unit
    * requirement, in the bag's iteration order. Whatever is left goes into projectedRequirement.
    * Example: 300 against entries of 100 and 250 removes the first and leaves the second at 50.
    */
   private void removePairedRequirement(ComponentStrategy cs,
         Map<Double, HashBag<ComponentStrategy>> currentRequirement, HashBag<ComponentStrategy> projectedRequirement)
   {
      Component component = cs.getItem();
      double quantity = cs.getQuantity();
      // Keys are compared as exact doubles, so requirements differing by rounding fall into
      // separate buckets.
      double req = DoubleMath.div(cs.getMaintenanceRequirementAmount(), quantity);
      HashBag<ComponentStrategy> csBag = currentRequirement.get(req);
      if (csBag != null)
      {
         Iterator<Map.Entry<ComponentStrategy, Double>> iterator = csBag.entrySet().iterator();
         while (quantity > 0 && iterator.hasNext())
         {
            Map.Entry<ComponentStrategy, Double> entry = iterator.next();
            double entryQuantity = entry.getValue();
            if (entryQuantity > quantity)
            {
               entry.setValue(DoubleMath.sub(entryQuantity, quantity));
               quantity = 0;
            }
            else
            {
               quantity = DoubleMath.sub(quantity, entryQuantity);
               iterator.remove();
            }
         }
      }
      if (quantity > 0)
      {
         projectedRequirement.add(cs, quantity);
      }
   }

   /**
    * Applies cs's quantity to the order, then releases an equal amount from current requirements,
    * nearest per-unit requirement first, and reverses each consumed entry on the same order.
    * Example: for a requirement of 5 and keys 2, 7 and 4.5, buckets are used in the order 4.5, 7,
    * 2.
    */
   private void removeUnpairedRequirement(ComponentStrategy cs, double quantity, Order order,
         Account projectedAccount, Map<Double, HashBag<ComponentStrategy>> currentReqs)
   {
      OrderEffectCalculator.adjustRequirementValues(projectedAccount, order, cs, quantity, true);
      double req = DoubleMath.div(cs.getMaintenanceRequirementAmount(), cs.getQuantity());
      // order requirement keys by distance to the requirement of cs
      List<Double> keys = new LinkedList<Double>();
      // With fewer than two keys there is nothing to order.
      if (currentReqs.size() < 2)
      {
         keys.addAll(currentReqs.keySet());
      }
      else
      {
         for (Double reqKey : currentReqs.keySet())
         {
            boolean added = false;
            ListIterator<Double> iterator = keys.listIterator();
            while (iterator.hasNext())
            {
               Double currentReq = iterator.next();
               // Insertion sort on a linked list: the new key goes before the first key that lies
               // farther from req, so ties keep insertion order.
               if (Math.abs(DoubleMath.sub(currentReq, req)) > Math.abs(DoubleMath.sub(reqKey, req)))
               {
                  iterator.set(reqKey);
                  iterator.add(currentReq);
                  added = true;
                  break;
               }
            }
            if (!added)
               keys.add(reqKey);
         }
      }
      for (Double key : keys)
      {
         Iterator<Map.Entry<ComponentStrategy, Double>> iterator = currentReqs.get(key).entrySet().iterator();
         while (quantity > 0 && iterator.hasNext())
         {
            Map.Entry<ComponentStrategy, Double> entry = iterator.next();
            double entryQuantity = entry.getValue();
            if (entryQuantity > quantity)
            {
               OrderEffectCalculator.adjustRequirementValues(projectedAccount, order, entry.getKey(), quantity, false);
               entry.setValue(DoubleMath.sub(entryQuantity, quantity));
               quantity = 0;
            }
            else
            {
               OrderEffectCalculator
                     .adjustRequirementValues(projectedAccount, order, entry.getKey(), entryQuantity, false);
               quantity = DoubleMath.sub(quantity, entryQuantity);
               iterator.remove();
            }
         }
      }
   }

   /**
    * Builds an OrderFlattensCreates for every order that lacks one. For existing ones not in total
    * rematch, it regenerates their parts with the clones made by totalReMatch. Failures become
    * warnings per order.
    */
   private void generateOrderFlattensCreates()
   {
      for (List<Order> tierOrdrs : openOrders)
      {
         for (Order order : tierOrdrs)
         {
            try
            {
               OrderFlattensCreates ofc = orders.get(order);
               if (ofc == null)
               {
                  orders.put(order, new OrderFlattensCreates(order, this, clonedComponents));
               }
               else if (!ofc.isTotalRemetach())
               {
                  ofc.generateCreateFlattenPart(clonedComponents);
               }
            }
            catch(Exception e)
            {
               MarginsError.addWarning(marginResult.getWarnings(), e,
                     order == null ? "" : String.valueOf(order.getId()));
            }
         }
      }
   }

   /**
    * When several orders flatten the same strategy, this takes each order's one-time component
    * strategy quantity beyond its own assignment. It books that quantity against the other orders'
    * flatten assignments. For multi-part other orders it also creates matching flatten parts for
    * their remaining legs.
    */
   private void processMultipleFlatten()
   {
      // cache of security quantities per order
      Map<Order, HashBag<Security>> orderSecurities = new HashMap<Order, HashBag<Security>>(2);
      // loop flatten orders which flatten multiple positions
      for (Map.Entry<Order, OrderFlattensCreates> entry : orders.entrySet())
      {
         // records quantity already assigned to other flatten orders so that we do not repeat
         // assignments
         Map<ComponentStrategy, HashBag<Order>> processedCs = new HashMap<ComponentStrategy, HashBag<Order>>(2);
         for (Map.Entry<ComponentStrategy, Double> onetimecs : entry.getValue().getOneTimeComponentStrategies()
               .entrySet())
         {
            double quantity = getRemainQuantity(onetimecs.getKey(), entry.getValue(), onetimecs.getValue(), processedCs);
            if (quantity > 0)
            {
               for (Map.Entry<Order, Double> flattenOrder : flattenedStrategies.get(onetimecs.getKey().getStrategy())
                     .entrySet())
               {
                  HashBag<ComponentStrategy> otherFlattenAssignments;
                  Double value;
                  // The order's own assignment was already excluded in getRemainQuantity.
                  if (entry.getKey() == flattenOrder.getKey())
                     continue;
                  otherFlattenAssignments = orders.get(flattenOrder.getKey()).getFlattenAssignments();
                  value = otherFlattenAssignments.get(onetimecs.getKey());
                  if (value != null)
                  {
                     double processedQuantity = Math.min(quantity, value);
                     // generate flatten orders parts by distributing between multiple flatten orders for a position
                     if (flattenOrder.getKey().getOrderParts().size() > 1)
                     {
                        generateOtherOrderParts(orderSecurities, flattenOrder.getKey(), otherFlattenAssignments,
                              onetimecs.getKey().getItem().getSecurity(), processedQuantity, processedCs,
                              entry.getKey(), entry.getValue());
                     }
                     addProcessedQuantity(processedCs, onetimecs.getKey(), flattenOrder.getKey(), processedQuantity);
                     quantity = DoubleMath.sub(quantity, processedQuantity);
                  }
                  if (quantity <= 0)
                     break;
               }
            }
         }
      }
   }

   /**
    * Example: cs flattened 300 in total, 100 of it by this order, with a one-time quantity of 250
    * gives min(250, 200) = 200. If 50 is already booked for cs, 150 remains. A cs that nobody
    * flattens yields 0.
    */
   private double getRemainQuantity(ComponentStrategy cs, OrderFlattensCreates ofc, double quantity,
         Map<ComponentStrategy, HashBag<Order>> processedCs)
   {
      HashBag<Relationship> flattenAssignment = flattenedAssignments.get(cs);
      if (flattenAssignment == null)
         return 0;
      Double value = ofc.getFlattenAssignments().get(cs);
      quantity = Math.min(
            quantity,
            value == null ? flattenAssignment.getTotalCount() : DoubleMath.sub(flattenAssignment.getTotalCount(), value));
      if (quantity <= 0)
         return 0;
      HashBag<Order> orders = processedCs.get(cs);
      if (orders != null)
         quantity = DoubleMath.sub(quantity, orders.getTotalCount());
      return quantity;
   }

   /**
    * Spreads the booked quantity over the other legs of otherOrder in proportion. Example: if
    * otherOrder holds 10 contracts of security X and 1000 shares of Y and 4 contracts of X are
    * booked, the ratio is 0.4. That means 400 shares of Y must be covered first by existing
    * one-time strategies, then by new flatten parts.
    */
   private void generateOtherOrderParts(Map<Order, HashBag<Security>> orderSecurities, Order otherOrder,
         HashBag<ComponentStrategy> flattenAssignments, Security security, double quantity,
         Map<ComponentStrategy, HashBag<Order>> processedCs, Order order, OrderFlattensCreates ofc)
   {
      HashBag<Security> orderSecurity = getOrderSecurity(orderSecurities, otherOrder);
      // calculate the ratio for a position to be flattened
      double ratio = DoubleMath.div(quantity, orderSecurity.get(security));
      // handle all flatten order parts
      for (Map.Entry<Security, Double> entry : orderSecurity.entrySet())
      {
         // exclude flatten order part generated from current flatten order part
         if (entry.getKey().equals(security))
            continue;
         for (OrderPart part : otherOrder.getOrderParts())
         {
            // locate the order part of this security
            if (part.getSecurity().equals(entry.getKey()))
            {// generate corresponding order part
               // 1. prorate one time flatten order part quantity by ratio
               quantity = DoubleMath.mul(entry.getValue(), ratio);
               // 2. exclude the part which is already covered by one time component strategies
               if ((quantity = excludeExistedComponentStrategy(ofc.getOneTimeComponentStrategies(), flattenAssignments,
                     processedCs, part, quantity)) > 0)
               { // 3. generate flatten parts for the rest from the flatten
                  // assignments
                  quantity = excludeFlattenedQuantity(flattenAssignments, processedCs, part, ofc, order, quantity);
               }
               // Only the first part holding that security is processed, since the bag already
               // sums parts of the same security.
               break;
            }
         }
      }
   }

   /**
    * Caches per order the summed quantity of each security over its parts, so parts repeating a
    * security add together.
    */
   private HashBag<Security> getOrderSecurity(Map<Order, HashBag<Security>> orderSecurities, Order order)
   {
      HashBag<Security> orderSecurity = orderSecurities.get(order);
      if (orderSecurity == null)
      {
         orderSecurity = new HashBag<Security>(2);
         for (OrderPart part : order.getOrderParts())
            orderSecurity.add(part.getSecurity(), part.getSecurityQuantity());
         orderSecurities.put(order, orderSecurity);
      }
      return orderSecurity;
   }

   /**
    * Covers part of the quantity with this order's one-time component strategies on the same
    * security and sub-account but opposite side, limited to those also in the other order's
    * flatten assignments. Each use is booked under the other order so it is not counted twice.
    */
   private double excludeExistedComponentStrategy(HashBag<ComponentStrategy> oneTimeComponentStrategies,
         HashBag<ComponentStrategy> flattenAssignments, Map<ComponentStrategy, HashBag<Order>> processedCs,
         OrderPart part, double quantity)
   {
      for (Map.Entry<ComponentStrategy, Double> oneTimeComponentStrategy : oneTimeComponentStrategies.entrySet())
      {
         // check cs component with the order part by symbol, sub-account and
         // opposite side
         if (!isRelatedComponent(part, oneTimeComponentStrategy.getKey().getItem(), false))
            continue;
         // skip cs which is not in flatten assignments
         Double value = flattenAssignments.get(oneTimeComponentStrategy.getKey());
         if (value == null)
            continue;
         // exclude processed quantity for cs used by other order
         double existQuantity = Math.min(value, oneTimeComponentStrategy.getValue());
         existQuantity = excludeProcessedQuantity(processedCs, oneTimeComponentStrategy.getKey(), part.getOrder(),
               existQuantity);
         if (!(existQuantity > 0))
            continue;
         // assign
         existQuantity = Math.min(quantity, existQuantity);
         addProcessedQuantity(processedCs, oneTimeComponentStrategy.getKey(), part.getOrder(), existQuantity);
         quantity = DoubleMath.sub(quantity, existQuantity);
         if (quantity <= 0)
            break;
      }
      return quantity;
   }

   /**
    * Covers the rest from single-item flatten assignments on the opposite side of the part,
    * creating a new flatten part for the current order from each unbooked amount.
    */
   private double excludeFlattenedQuantity(HashBag<ComponentStrategy> flattenAssignments,
         Map<ComponentStrategy, HashBag<Order>> processedCs, OrderPart part, OrderFlattensCreates ofc, Order order,
         double quantity)
   {
      for (Map.Entry<ComponentStrategy, Double> flattenAssignment : flattenAssignments.entrySet())
      {
         if (!flattenAssignment.getKey().getStrategy().isSingleItemStrategy()
               || !isRelatedComponent(part, flattenAssignment.getKey().getItem(), false))
            continue;
         double flattenQuantity = flattenAssignment.getValue();
         // exclude processed quantity for cs used by other order
         flattenQuantity = excludeProcessedQuantity(processedCs, flattenAssignment.getKey(), part.getOrder(),
               flattenQuantity);
         if (!(flattenQuantity > 0))
            continue;
         quantity = generateFlattenParts(order, ofc, flattenAssignment.getKey(), quantity, flattenQuantity);
         if (quantity <= 0)
            break;
      }
      return quantity;
   }

   /**
    * Deducts only what was booked for this particular order, unlike getRemainQuantity, which
    * deducts the total booked for cs.
    */
   private double excludeProcessedQuantity(Map<ComponentStrategy, HashBag<Order>> processedCs, ComponentStrategy cs,
         Order order, double quantity)
   {
      HashBag<Order> orders = processedCs.get(cs);
      if (orders != null)
      {
         Double value = orders.get(order);
         if (value != null)
            quantity = DoubleMath.sub(quantity, value);
      }
      return quantity;
   }

   private void addProcessedQuantity(Map<ComponentStrategy, HashBag<Order>> processedCs, ComponentStrategy cs,
         Order order, double quantity)
   {
      HashBag<Order> orders = processedCs.get(cs);
      if (orders == null)
      {
         orders = new HashBag<Order>(2);
         processedCs.put(cs, orders);
      }
      orders.add(order, quantity);
   }

   /**
    * Example: needing 400 against an assignment of 300 creates a 300 naked clone for the order and
    * returns 100 still to cover.
    */
   private double generateFlattenParts(Order order, OrderFlattensCreates ofc, ComponentStrategy cs, double quantity,
         double flattenQuantity)
   {
      double usedQuantity = Math.min(quantity, flattenQuantity);
      Strategy clonedNakedPart = cloneNakedComponent(cs, usedQuantity, null, order);
      // add matched strategy to one time strategies and projected match
      addProjectedMatch(clonedNakedPart);
      ofc.getOneTimeStrategies().add(clonedNakedPart, usedQuantity);
      // map original flattened strategy to one time part order
      order.getExcessBin().add(cs.getStrategy(), DoubleMath.div(usedQuantity, cs.getQuantity()));
      order.getExcessBin().compareAndReplace(cs.getStrategy(), 1, false);
      quantity = DoubleMath.sub(quantity, usedQuantity);
      return quantity;
   }

   /**
    * OrderPart is passed as a Component. isSame true requires the same side; false requires
    * opposite sides, as for a flatten part against the position it closes.
    */
   private boolean isRelatedComponent(Component comp, Component otherComp, boolean isSame)
   {
      return comp.getSecurity().equals(otherComp.getSecurity())
            && comp.getSubAccountType() == otherComp.getSubAccountType()
            && isSame == (comp.isBuy() == otherComp.isBuy());
   }

   /**
    * Warns when flattened quantities on a position exceed its size and the transaction order is
    * one of the orders doing it. Without a relationship, the order counts if one of its parts
    * resolves to that same position object; with one, the position's bag must hold its
    * relationship.
    */
   private void checkOverFlattenException()
   {
      if (needConditionalWarning() && marginResult.getTransaction() instanceof OrderTransaction)
      {
         Order order = ((OrderTransaction)marginResult.getTransaction()).getOrder();
         for (Map.Entry<Component, HashBag<Relationship>> entry : flattenedPositions.entrySet())
         {
            boolean found = false;
            Component position = entry.getKey();
            HashBag<Relationship> quantities = entry.getValue();
            if (quantities.getTotalCount() > position.getSecurityQuantity())
            {
               if (order.getRelationship() == null)
               {
                  for (OrderPart part : order.getOrderParts())
                  {
                     if (position == marginResult.getProjectedAccount().getFlattenPositionInSubAccount(
                           part.getSubAccountType(), part.getSecurity(), part.isBuy()))
                     {
                        found = true;
                        break;
                     }
                  }
               }
               else if (quantities.containsKey(order.getRelationship()))
               {
                  found = true;
               }
               if (found)
                  addConditionalWarning(ErrorCode.OVER_FLATTEN, MarginsError.Type.POSITION, position,
                        "Over Flatten By Multiple Orders");
            }
         }
      }
   }

   /**
    * Replaces projected strategies that are partly flattened with reduced clones, rematches the
    * top tier with current matches from affected cusips, then rematches each child tier in turn.
    * Results go to the OrderFlattensCreates of the tier's orders. Returns true only when some
    * strategies were queued for rematching.
    */
   private boolean doReMatching()
   {
      boolean result = false;
      StrategyGroupSet toBeMatchedStrategies = (StrategyGroupSet)marginResult.getProjectedMatches();
      if (!totalRematchCusips.isEmpty())
      {
         List<Strategy> clonedStrategies = new ArrayList<Strategy>(2);
         Iterator<Strategy> itr = toBeMatchedStrategies.iterator();
         while (itr.hasNext())
         {
            Strategy strategy = itr.next();
            // Fully flattened strategies (ratio 1) are dropped and partial ones are replaced after
            // the loop, so the iterator never sees its own additions.
            double ratio = getFlattenRatio(strategy);
            if (ratio != 0)
            {
               if (ratio != 1)
               {
                  Strategy cloneStrategy = (Strategy)strategy.clone();
                  cloneStrategy.reduceQuantityByPercentage(ratio);
                  clonedStrategies.add(cloneStrategy);
               }
               itr.remove();
            }
         }
         toBeMatchedStrategies.addAll(clonedStrategies);
      }
      if (toBeMatched.size() > 0)
      {
         List<Strategy> tierStrategies = toBeMatched.get(0);
         if (tierStrategies != null)
            toBeMatchedStrategies.addAll(tierStrategies);
         if (toBeMatchedStrategies.size() > 0 && doPreMatch && matchingEngine != null)
            matchingEngine.match(toBeMatchedStrategies, marginResult.getProjectedAccount(),
                  marginResult.getMarginHierarchy(), marginResult.getWarnings());
         // add current active matches to previous rematch
         boolean addedCurrentStrategy = false;
         StrategyGroupSet currentStrategies = (StrategyGroupSet)marginResult.getCurrentMatches();
         for (String cusip : currentStrategies.getCusips())
         {
            // Cusips already handled in totalReMatch are skipped here.
            if (affectedCusips.containsKey(cusip) && !totalRematchCusips.containsKey(cusip))
            {
               for (Strategy strategy : currentStrategies.getByCusip(cusip))
               {
                  double ratio;
                  // For a complex strategy the assignment to ratio is short-circuited, but
                  // continue follows at once, so ratio is always assigned when read below.
                  if (strategy.isComplexStrategy() || (ratio = getFlattenRatio(strategy)) == 1)
                     continue;
                  Strategy cloneStrategy = (Strategy)strategy.clone();
                  if (ratio != 0)
                  {
                     cloneStrategy.reduceQuantityByPercentage(ratio);
                  }
                  toBeMatchedStrategies.add(cloneStrategy);
                  addedCurrentStrategy = true;
               }
            }
         }
         if ((!doPreMatch || addedCurrentStrategy) && matchingEngine != null)
            matchingEngine.match(toBeMatchedStrategies, marginResult.getProjectedAccount(),
                  marginResult.getMarginHierarchy(), marginResult.getWarnings());
         // process the rematch results
         processMatchResult(toBeMatchedStrategies, openOrders.get(0));
         // rematch the naked positions of the child tiers
         doPreMatch = true;
         preMatchOrders = null;
         for (int i = 1; i < toBeMatched.size(); i++)
         {
            tierStrategies = toBeMatched.get(i);
            if (tierStrategies != null)
            {
               toBeMatchedStrategies.addAll(tierStrategies);
               if (matchingEngine != null)
                  matchingEngine.match(toBeMatchedStrategies, marginResult.getProjectedAccount(), marginResult
                        .getMarginHierarchy(), marginResult.getWarnings());
               processMatchResult(toBeMatchedStrategies, openOrders.get(i));
            }
         }
         checkNakedException(true);
         checkUnmatchedLongOptionForCoveredCallApprovalException();
         // With a null list this removes strategies without a flatten order outside total-rematch
         // cusips.
         processMatchResult(toBeMatchedStrategies, null);
         result = true;
      }
      if (!totalRematchCusips.isEmpty())
      {
         // Drops the excluded-order naked strategies added in totalReMatch that stayed unmatched
         // and have no flatten order.
         Iterator<Strategy> itr = toBeMatchedStrategies.iterator();
         while (itr.hasNext())
         {
            Strategy strategy = itr.next();
            if (strategy.isNakedStrategy() && strategy.getMatchForm() == Strategy.MatchForm.Position
                  && strategy.getFlattenOrder() == null && !strategy.getExcludeOrders().isEmpty())
               itr.remove();
         }
      }
      return result;
   }

   /**
    * Only for accounts approved for CoveredCalls under an order transaction. It warns once, at the
    * first affected cusip whose unallocated or covered projected matches show more long options
    * than the positions offset.
    */
   private void checkUnmatchedLongOptionForCoveredCallApprovalException()
   {
      Account projectedAccount = marginResult.getProjectedAccount();
      if (needConditionalWarning()
            && projectedAccount.getOptionLevelApproval() == Account.OptionLevel.CoveredCalls
            && marginResult.getTransaction() instanceof OrderTransaction)
      {// check long calls and puts
         StrategyGroupSet projectedMatches = (StrategyGroupSet)marginResult.getProjectedMatches();
         boolean isCashAccount = CASH_ACCOUNT_TYPES.contains(projectedAccount.getTradingFundsType());
         boolean isFlatten = ((OrderTransaction)marginResult.getTransaction()).getOrder().isFlatten();
         for (String affectedCusip : marginResult.getTransaction().getAffectedCusips())
         {
            Iterator<Strategy> matches = Iterators.filter(projectedMatches.getByCusip(affectedCusip).iterator(),
                  UNMATCHED_LONG_STRATEGY_PREDICATE);
            if (!findUnmatchedLongOption(matches, isCashAccount, isFlatten))
               continue;
            addConditionalWarning(ErrorCode.UNMATCHED_LONG_OPTION, MarginsError.Type.ACCOUNT, projectedAccount,
                  ErrorCode.UNMATCHED_LONG_OPTION.getDescription());
            break;
         }
      }
   }

   /**
    * Nets option units per flatten order: LP adds and LU subtracts in the put bag, LC adds and SU
    * subtracts in the call bag. The null key collects positions.
    */
   private boolean findUnmatchedLongOption(Iterator<Strategy> matches, boolean isCashAccount, boolean isFlatten)
   {
      HashBag<Order> orderExtraPutOptionQuantity = new HashBag<Order>(2);
      HashBag<Order> orderExtraCallOptionQuantity = new HashBag<Order>(2);
      while (matches.hasNext())
      {
         Strategy strategy = matches.next();
         ComponentStrategy componentStrategy = strategy.getLastComponentStrategy();
         Order flattenOrder = strategy.getFlattenOrder();
         // A position whose flatten order is not a flatten is booked under the null key with other
         // positions.
         if (componentStrategy.getItem() instanceof Position && flattenOrder != null && !flattenOrder.isFlatten())
            flattenOrder = null;
         switch(componentStrategy.getItem().getComponentType())
         {
         case LP:
            orderExtraPutOptionQuantity.add(flattenOrder, componentStrategy.getTotalUnderlyingUnit());
            break;
         case LU:
            orderExtraPutOptionQuantity.remove(flattenOrder, componentStrategy.getTotalUnderlyingUnit());
            break;
         case LC:
            if (!isCashAccount)
               orderExtraCallOptionQuantity.add(flattenOrder, componentStrategy.getTotalUnderlyingUnit());
            else
               return true;
            break;
         case SU:
            if (!isCashAccount)
               orderExtraCallOptionQuantity.remove(flattenOrder, componentStrategy.getTotalUnderlyingUnit());
            break;
         default:
            break;
         }
      }
      return checkExtraOptionQuantity(orderExtraPutOptionQuantity, isFlatten)
            || checkExtraOptionQuantity(orderExtraCallOptionQuantity, isFlatten);
   }

   /**
    * Example: order extras of +200 against positions of -300 give -100, so false; against -100
    * they give +100, so true. Negative per-order values are ignored, and for a flatten transaction
    * a positive position total alone is enough.
    */
   private static boolean checkExtraOptionQuantity(HashBag<Order> orderExtraOptionQuantity, boolean isFlatten)
   {
      Double positionOptionQuantity = orderExtraOptionQuantity.get(null);
      if (positionOptionQuantity == null)
         positionOptionQuantity = 0d;
      double orderOptionQuantity = 0;
      for (Map.Entry<Order, Double> entry : orderExtraOptionQuantity.entrySet())
      {
         double orderQuantity = entry.getValue();
         if (entry.getKey() == null)
            continue;
         if (orderQuantity > 0)
            orderOptionQuantity += orderQuantity;
      }
      return (isFlatten || orderOptionQuantity > 0) && orderOptionQuantity + positionOptionQuantity > 0;
   }

   /**
    * Assigns naked types to projected matches through the matching engine and warns if any cusip
    * comes back naked. With excludeTotalRematch set, strategies on total-rematch cusips are
    * checked only when their flatten order is not in total rematch.
    */
   private void checkNakedException(boolean excludeTotalRematch)
   {
      if (matchingEngine == null)
         return;
      Account projectedAccount = marginResult.getProjectedAccount();
      Transaction transaction = marginResult.getTransaction();
      if (!(transaction instanceof OrderTransaction))
         transaction = null;
      Set<Strategy> strategies = marginResult.getProjectedMatches();
      if (excludeTotalRematch && !totalRematchCusips.isEmpty())
      {
         Set<Strategy> newSet = new HashSet<Strategy>(2);
         for (String cusip : ((StrategyGroupSet)strategies).getCusips())
         {
            List<Strategy> list = ((StrategyGroupSet)strategies).getByCusip(cusip);
            if (!totalRematchCusips.containsKey(cusip))
            {
               newSet.addAll(list);
            }
            else
            {
               for (Strategy strategy : list)
               {
                  if (strategy.getFlattenOrder() != null && !isTotalRematchOrder(strategy.getFlattenOrder()))
                     newSet.add(strategy);
               }
            }
         }
         strategies = newSet;
      }
      HashBag<String> nakedCusips = matchingEngine.setNakedTypes(strategies, projectedAccount,
            (OrderTransaction)transaction, true);
      if (needConditionalWarning() && !nakedCusips.isEmpty())
         addConditionalWarning(ErrorCode.NAKED_POSITION, MarginsError.Type.ACCOUNT, projectedAccount,
               "Order causes Naked Position.");
   }

   /**
    * True for every strategy except a ShortAgainstBox.
    */
   protected static boolean isStrategyNeedToBreak(Strategy strategy)
   {
      return !(strategy instanceof ShortAgainstBox);
   }

   /**
    * Clones a single-item strategy as is; otherwise it clones the component's naked strategy and
    * gives it cs's underlying. With an order, the clone is tied to that order and records cs's
    * strategy as its original. The clone is copied again at zero quantity and re-tied before the
    * final quantity is set.
    */
   protected Strategy cloneNakedComponent(ComponentStrategy cs, double remainQuantity,
         Map<Component, Component> cloneComponentMap, Order order)
   {
      Strategy cloneNakedComponent;
      if (cs.getStrategy().isSingleItemStrategy())
      {
         cloneNakedComponent = cs.getStrategy().cloneStrategyWithClonedComponents(cloneComponentMap);
      }
      else
      {
         cloneNakedComponent = cs.getItem().getNakedStrategy().cloneStrategyWithClonedComponents(cloneComponentMap);
         cloneNakedComponent.getComponentStrategy().setUnderlyingSecurity(cs.getUnderlyingSecurity());
      }
      cloneNakedComponent.getOriginalStrategies().clear();
      if (order != null)
      {
         cloneNakedComponent.setFlattenOrder(order);
         cloneNakedComponent.getOriginalStrategies().add(cs.getStrategy(), 1);
         cloneNakedComponent.getComponentStrategy().setQuantity(0);
         cloneNakedComponent = (Strategy)cloneNakedComponent.clone();
         cloneNakedComponent.setFlattenOrder(order);
      }
      cloneNakedComponent.getComponentStrategy().setQuantity(remainQuantity);
      return cloneNakedComponent;
   }

   /**
    * With a tier's order list, passes each strategy whose flatten order is in the list and not in
    * total rematch to that order's OrderFlattensCreates. With null, it removes strategies without
    * a flatten order outside total-rematch cusips instead.
    */
   private void processMatchResult(StrategyGroupSet toBeMachedStrategies, List<Order> openOrders)
   {
      Iterator<Strategy> itr = toBeMachedStrategies.iterator();
      while (itr.hasNext())
      {
         Strategy strategy = itr.next();
         Order order = strategy.getFlattenOrder();
         try
         {
            if (order == null)
            {
               if (openOrders == null && !isTotalRematchCusip(strategy.getComponentStrategy().getUnderlyingSecurity()))
                  itr.remove();
            }
            else if (openOrders != null && openOrders.contains(order) && !isTotalRematchOrder(order))
            {
               orders.get(order).addReMatchingResults(strategy);
            }
         }
         catch(Exception e)
         {
            MarginsError.addWarning(getMarginResult().getWarnings(), e,
                  order == null ? "" : String.valueOf(order.getId()));
         }
      }
   }

   private boolean isTotalRematchCusip(Security security)
   {
      return security != null && totalRematchCusips.containsKey(security.getCusip());
   }

   protected boolean isTotalRematchOrder(Order order)
   {
      OrderFlattensCreates ofc;
      return order != null && (ofc = orders.get(order)) != null && ofc.isTotalRemetach();
   }

   /**
    * Outside update mode, re-labels naked types of current matches. Unaffected cusips go through
    * the matching engine. On affected cusips outside total rematch, a strategy is re-labelled when
    * it is complex, or when nothing was rematched and it is not fully flattened. The projected
    * short put max loss is always copied from the current account.
    */
   private void checkCurrentMatchesNakedType(boolean isUpdate, boolean matched)
   {
      Account projectedAccount = marginResult.getProjectedAccount();
      if (!isUpdate)
      {
         StrategyGroupSet currentStrategies = (StrategyGroupSet)marginResult.getCurrentMatches();
         for (String cusip : currentStrategies.getCusips())
         {
            List<Strategy> strategies = currentStrategies.getByCusip(cusip);
            if (!affectedCusips.containsKey(cusip))
            {
               if (matchingEngine != null)
                  matchingEngine.setNakedTypes(strategies, projectedAccount, null, true);
            }
            else if (!totalRematchCusips.containsKey(cusip))
            {
               for (Strategy strategy : strategies)
               {
                  if (!strategy.isComplexStrategy()
                        && (matched || getFlattenRatio(strategy) == 1))
                     continue;
                  strategy.setNakedType(projectedAccount, null, true);
               }
            }
         }
      }
      projectedAccount.setShortPutMaxLoss(marginResult.getCurrentAccount().getShortPutMaxLoss());
   }

   /**
    * Queues a strategy for the rematch of its flatten order's parent level, or tier 0 without an
    * order. Example: with one tier present and tier 3 requested, three null slots are appended
    * first.
    */
   protected void addProjectedMatch(Strategy strategy)
   {
      Order order = strategy.getFlattenOrder();
      int tier = 0;
      if (order != null)
      {
         if (!doPreMatch)
         {
            // Set.add returns false for an order already present, so a second strategy for the
            // same order turns pre-matching on.
            doPreMatch = !preMatchOrders.add(order);
         }
         tier = order.getParentLevel();
      }
      if (toBeMatched.size() <= tier)
      {
         toBeMatched.addAll(Collections.nCopies(tier - toBeMatched.size() + 1, (List<Strategy>)null));
      }
      List<Strategy> tierStrategies = toBeMatched.get(tier);
      if (tierStrategies == null)
      {
         tierStrategies = new ArrayList<Strategy>(1);
         toBeMatched.set(tier, tierStrategies);
      }
      tierStrategies.add(strategy);
   }

   protected boolean isTransactionOrder(Order order)
   {
      Transaction transaction = marginResult.getTransaction();
      boolean isTransactionOrder = transaction != null && transaction instanceof OrderTransaction
            && ((OrderTransaction)transaction).isTransactionOrder(order);
      return isTransactionOrder;
   }

   protected void addConditionalWarning(ErrorCode code, MarginsError.Type type, Object obj, String message)
   {
      marginResult.addWarnings(new MarginsError(code, MarginsError.ErrorLevel.Conditional, type, obj, message));
   }

   /**
    * True when the result's error level is Conditional or a constant declared after it.
    */
   protected boolean needConditionalWarning()
   {
      return MarginsError.ErrorLevel.Conditional.compareTo(marginResult.getErrorLevel()) <= 0;
   }

   protected MarginResult getMarginResult()
   {
      return marginResult;
   }

   /**
    * A zero fraction is ignored, so no empty bag is created for the strategy.
    */
   protected void addFlattenRatio(Strategy strategy, Order order, double value)
   {
      if (value != 0)
      {
         HashBag<Order> ratios = flattenedStrategies.get(strategy);
         if (ratios == null)
         {
            ratios = new HashBag<Order>(2);
            flattenedStrategies.put(strategy, ratios);
         }
         ratios.add(order, value);
      }
   }

   /**
    * Example: two orders flattening 0.6 and 0.7 of the same strategy give 1, meaning fully
    * flattened; an unflattened strategy gives 0.
    */
   private double getFlattenRatio(Strategy strategy)
   {
      HashBag<Order> flattenCounts = flattenedStrategies.get(strategy);
      return flattenCounts == null ? 0 : Math.min(1, flattenCounts.getTotalCount());
   }
}
