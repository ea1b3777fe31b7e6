/*
 * Pairs short calls with long calls or other components into two- and three-component call
 * strategies. The pass needs both a short call and a long call. Short calls are the candidates,
 * and getLongSideList supplies long calls for each candidate's strike. createStrategy picks one of
 * seven classes from the bag's size, whether its second component is an option, and the buy side
 * of its components.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.Collar;
import com.mivirel.jasom.margins.service.matching.strategy.Conversion;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredCall;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategy.MarriedCall;
import com.mivirel.jasom.margins.service.matching.strategy.ReverseConversion;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class SpreadWithCallsFactory extends AbstractSpreadFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(DebitSpreadWithCalls.class,
		CreditSpreadWithCalls.class, CoveredCall.class,
		MarriedCall.class, Conversion.class, Collar.class,
		ReverseConversion.class);
	// One-to-one ratio between the short call and the leg matched against it.
	ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit,
	    HashBag<Component> components, Security underlying,
	    boolean allNaked) {
	// Reads the first two keys from the bag's iteration, and a third only for bags whose size is
	// not 2. A bag with fewer keys than are read throws NoSuchElementException.
	Iterator<Component> iterator = components.keySet().iterator();
	Component component0 = iterator.next();
	Component component1 = iterator.next();

	// With size 2 and an option second key, a bought second key gives DebitSpreadWithCalls and a
	// sold one gives CreditSpreadWithCalls. With size 2 and a non-option second key, a bought
	// first key gives MarriedCall and a sold one gives CoveredCall. Otherwise a sold third key
	// gives ReverseConversion. A bought third key gives Conversion when the first two strikes are
	// equal, and Collar when they differ. For example, strikes 50 and 55 with a bought third key
	// give Collar.
	return components.size() == 2 ? component1.getSecurity().isOption() ?
	  component1.isBuy() ? new DebitSpreadWithCalls(
	  totalUnderlyingUnit, components, underlying, allNaked) : new CreditSpreadWithCalls(
	  totalUnderlyingUnit, components, underlying, allNaked) :
	  component0.isBuy() ? new MarriedCall(
	  totalUnderlyingUnit, components, underlying, allNaked) : new CoveredCall(
	  totalUnderlyingUnit, components, underlying, allNaked) :
	  
	   iterator.next().isBuy() ? component0.getComponentStrike(underlying)
		  == component1.getComponentStrike(underlying) ? new Conversion(
		  totalUnderlyingUnit, components, underlying, allNaked)
		  : new Collar(totalUnderlyingUnit, components, underlying,
			  allNaked) : new ReverseConversion(totalUnderlyingUnit, components,underlying,allNaked);
    }

    @Override
    protected boolean hasEnoughToMatch(StrategyList strategies) {
	// The pass needs a short call to anchor each match and a long call to pair against it.
	return strategies.hasShortCall() && strategies.hasLongCall();
    }

    @Override
    protected Iterator<Strategy> getMatchingList(StrategyList strategies) {
	return strategies.getShortCallIterator();
    }

    @Override
    protected Iterator<Strategy> getLongSideList(StrategyList strategies,
	    Strategy strategy) {
	// Passes the short call's own strike as the lookup argument. For example, a short 50 call asks
	// for long calls with 50.
	return strategies.getLongCallIterator(strategy.getComponentStrategy()
		.getComponentStrike());
    }

}
