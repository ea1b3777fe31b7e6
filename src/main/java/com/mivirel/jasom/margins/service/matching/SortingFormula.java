/*
 * Builds Guava Orderings over Strategy from small key functions. Compound orderings chain these
 * keys, so each later key only breaks the ties left by earlier ones. Non-option items get a strike
 * derived from their calculated price or from sentinel values, which lets equities sort alongside
 * options.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.ComponentStrategy;
import com.mivirel.jasom.margins.service.domain.Option;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractCovered;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractMarried;
import com.mivirel.jasom.margins.service.matching.strategy.AbstractSpread;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Ordering;

import java.util.Arrays;

/**
 * Orderings used to sort strategies while matching them.
 */
public class SortingFormula {
	protected  static final Function<Strategy, Double> StrikeFunction = new Function<Strategy, Double>() {
		public Double apply(Strategy from) {
			return getStrike(from);
		}
	};
	
	protected static final Function<Strategy, Double> SpreadFunction = new Function<Strategy, Double>() {
		public Double apply(Strategy from) {
			// The cast requires every strategy sorted by this key to be an AbstractSpread; any
			// other type throws ClassCastException.
			return Math.abs( ((AbstractSpread) from).getSpread());
		}
	};
	protected static final Ordering<Strategy> StrikeComparator = Ordering.natural().onResultOf(StrikeFunction);
	
	protected static final Ordering<Strategy> ExpirationComparator = Ordering.natural().nullsLast().onResultOf(new Function<Strategy, Long>(){
		public Long apply(Strategy from) {
			Component component = from.getComponentStrategy().getItem();
			Long expiration = component.getComponentExpireMillis();
			// Buy legs keep their expiry millis and sell legs are negated. Example: a sell at 200,
			// a sell at 100 and a buy at 50 map to -200, -100 and 50, so later-dated sells come
			// first, then buys from earliest expiry. A null expiry sorts last.
			return (expiration != null) ? expiration * (component.isBuy() ? 1:-1): null;			
		};
	} );
	
	/**
	 * Reversed so that wider absolute spreads come first.
	 */
	protected static final Ordering<Strategy> SpreadComparator = Ordering.natural().onResultOf(SpreadFunction).reverse();
	
	/**
	 * Predicate results are Booleans and false orders before true, so spreads failing the
	 * predicate lead: non-credit before credit, then, among those, non-put before put.
	 */
	private static final Ordering<Strategy> SpreadCreditComparator = Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsCreditSpreadPredicate));
	private static final Ordering<Strategy> IsPutComparator = Ordering.natural().onResultOf(Functions.forPredicate(StrategyFilters.IsPutPredicate));

	private static final Ordering<Strategy> SpreadTypeComparator = Ordering.compound(Arrays.asList( SpreadCreditComparator, IsPutComparator));
	
	private static final Function<Strategy, Double> SpreadStrikeFunction = new Function<Strategy, Double>() {
		public Double apply(Strategy from) {
			Boolean isPut = from.isPut();
			// Put strikes are negated, so ascending order walks calls from the lowest strike up
			// and puts from the highest strike down. Example: a call at 50 gives 50 and a put at
			// 60 gives -60. A null isPut makes the factor zero, so all such strategies tie.
			int factor = ( isPut == null ) ? 0 : isPut ? -1 : 1;
			return getComponentStrategyStrike(from.getComponentStrategy() ) * factor;
		}
	};

	protected static final Ordering<Strategy> SpreadStrikeComparator = Ordering.natural().onResultOf(SpreadStrikeFunction);
	
	private static final Ordering<Strategy> MuiltiDeliverableComparator = Ordering.natural().nullsFirst().onResultOf(new Function<Strategy, Boolean>(){
		public Boolean apply(Strategy from) {
			Security security = from.getComponentStrategy().getItem().getSecurity();
			// Non-options map to null and nullsFirst puts them ahead of options; among options,
			// single-deliverable (false) precedes multiple-deliverable (true).
			return security.isOption() ? ((Option) security).isMultipleDeliverable() : null;
		};
	});
	
	private static final Ordering<Strategy> QuantityComparator = Ordering.natural().onResultOf(new Function<Strategy, Double>(){
		public Double apply(Strategy from) {
			// Reversed so that larger quantities sort first.
			return from.getComponentStrategy().getQuantity();			
		};
	}).reverse();

	private static final Ordering<Strategy> OrderComparator = Ordering.natural().nullsFirst().onResultOf(new Function<Strategy, Order>(){
		public Order apply(Strategy from) {
			Component item = from.getComponentStrategy().getItem();
			// Only order parts carry an Order, and this key relies on Order's natural ordering;
			// position items map to null and nullsFirst puts them ahead.
			return (item instanceof OrderPart) ? ((OrderPart) item).getOrder() : null;			
		};
	});

	// Currently this is basically everything but strike, expiration and single item strategy
	protected static final Ordering<Strategy> OtherAttributeComparator = Ordering.compound(Arrays.asList(MuiltiDeliverableComparator, QuantityComparator, OrderComparator));


	/**
	 * Naked strategies are ordered mainly by expiration; deliverable type, quantity and order only
	 * break ties.
	 */
	protected static final Ordering<Strategy> NakedCommonComparator = Ordering.compound(Arrays.asList(ExpirationComparator, OtherAttributeComparator));
	/**
	 * Spreads are ordered by credit/put type first, then signed strike, then expiration, with the
	 * remaining attributes last.
	 */
	protected static final Ordering<Strategy> SpreadCommonComparator = Ordering.compound(Arrays.asList(SpreadTypeComparator, SpreadStrikeComparator, ExpirationComparator, OtherAttributeComparator));

	private static double getStrike( Strategy strategy ) {

		double strike = getComponentStrategyStrike(strategy.getComponentStrategy() );
		double otherStrike = getComponentStrategyStrike(strategy.getLastComponentStrategy() );
		Boolean isPut = strategy.isPut();


		// For covered and married strategies, puts take the lower strike of the two legs and calls
		// take the higher. Example: a put with strikes 50 and 40 uses 40; a call with 40 and 50
		// uses 50.
		if(( strategy instanceof AbstractCovered  || strategy instanceof AbstractMarried ) 
				&&
				( isPut == (strike > otherStrike))) {
			strike = otherStrike;
		}

		return strike;
	}

	private static double getComponentStrategyStrike( ComponentStrategy cs) {
		Component item = cs.getItem();
		// An equity with a margin value uses its calculated price; the 0 and MAX_VALUE sentinels
		// apply only when there is none.
		return item.getSecurity().isOption() ? cs.getComponentStrike() 
				: 
					item.hasMarginValue() 
					? item.getCalculatedPrice() 
							: item.isBuy() ? 0 : Double.MAX_VALUE;
		// long equities have a strike of 0 and short equities have a strike of infinity
	}
	protected static final Ordering<Strategy> getEquityComparator(boolean isPut){
		// False sorts before true, so strategies not led by the matching equity side (short equity
		// for puts, long equity for calls) sort first.
		return Ordering.natural().onResultOf(Functions.forPredicate(isPut ? StrategyFilters.IsShortEquityPredicate: StrategyFilters.IsLongEquityPredicate));
	}

	protected static final Ordering<Strategy> getTypeComparator(final boolean isPut) {
		// Orders the leading items. For puts: long options, then short equity, then short options,
		// then long equity. For calls: long options, then long equity, then short options, then
		// short equity. Within options on the same side, single-item strategies precede multi-item
		// ones.
		return new Ordering<Strategy>(){
			public int compare(Strategy o1, Strategy o2) {
				Component item1 = o1.getComponentStrategy().getItem(); 
				Component item2 = o2.getComponentStrategy().getItem();
				Boolean isOption1 = item1.getSecurity().isOption();
				Boolean isOption2 = item2.getSecurity().isOption();
				Boolean isBuy1 = item1.isBuy();
				Boolean isBuy2 = item2.isBuy();
				if( isOption1 ) {
					if( isOption2 ) {
						return ( isBuy1 == isBuy2 ) ? Boolean.valueOf( o2.isSingleItemStrategy() ).compareTo(o1.isSingleItemStrategy()) : isBuy2.compareTo(isBuy1);
					}
					else {
						return isBuy1 ? -1: ( isPut == isBuy2 ) ? -1 : 1;
					}
				}
				else {
					if( isOption2 ) {
						return isBuy2 ? 1 : ( isPut == isBuy1 ) ? 1 : -1;
					}
					else {
						return isBuy1.compareTo(isBuy2)*( isPut ? 1:-1 );
					}
				}
			}
		};
	}

	public static Long later(Long o1, Long o2) {
		// For equal values both later and earlier return the first argument.
		return ( o1.compareTo(o2) >= 0 ) ? o1: o2;
	}
	public static Long earlier(Long o1, Long o2) {
		return ( o1.compareTo(o2) <= 0 ) ? o1: o2;
	}


}
