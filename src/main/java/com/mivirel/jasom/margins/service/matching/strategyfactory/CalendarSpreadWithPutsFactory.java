/*
 * Supplies the put-specific pieces that the shared calendar-spread base needs. init fixes the two
 * put spread types it may produce, with a one-to-one leg ratio. getDebitSpreadList and
 * getShortOptionList hand the base class its candidates from the shared StrategyList.
 * createStrategy picks the concrete class for each matched bag of components.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.CreditSpreadWithPuts;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithPuts;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class CalendarSpreadWithPutsFactory extends
	AbstractCalendarSpreadFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(CreditSpreadWithPuts.class,
		DebitSpreadWithPuts.class);
	ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit,
	    HashBag<Component> components, Security underlying,
	    boolean allNaked) {
	// The side of the first key the bag returns decides the class. A buy yields
	// DebitSpreadWithPuts, and anything else yields CreditSpreadWithPuts. The bag must not be
	// empty, and the result depends on which key its iteration returns first.
	return components.keySet().iterator().next().isBuy() ? new DebitSpreadWithPuts(
		totalUnderlyingUnit, components, underlying, allNaked)
		: new CreditSpreadWithPuts(totalUnderlyingUnit, components,
			underlying, allNaked);
    }

    @Override
    protected Iterator<Strategy> getDebitSpreadList(StrategyList strategies) {
	return strategies.getDebitSpreadWithPutsIterator();
    }

    @Override
    protected Iterator<Strategy> getShortOptionList(StrategyList strategies) {
	return strategies.getShortPutIterator();
    }

}
