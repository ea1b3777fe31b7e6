/*
 * Fills in the covered-put specifics for the shared covered-strategy base. CoveredPut is the only
 * result type, with a one-to-one leg ratio. createStrategy wraps each matched component bag in a
 * CoveredPut. Candidates come from the StrategyList's covered-put iterator, and finalProcess calls
 * addCoveredPutToList on that same list.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

import com.mivirel.jasom.margins.service.domain.Component;
import com.mivirel.jasom.margins.service.domain.Security;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.StrategyList;
import com.mivirel.jasom.margins.service.matching.strategy.CoveredPut;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

public class CoveredPutFactory extends AbstractCoveredFactory {

    @Override
    protected void init() {
	matchTypes = ImmutableList.of(CoveredPut.class);
	ratio = new double[] { 1, 1 };
    }

    @Override
    protected Strategy createStrategy(int totalUnderlyingUnit,
	    HashBag<Component> components, Security underlying,
	    boolean allNaked) {
	return new CoveredPut(totalUnderlyingUnit, components, underlying,
		allNaked);
    }

    @Override
    protected Iterator<Strategy> getCoveredList(StrategyList strategies) {
	return strategies.getCoveredPutIterator();
    }

    @Override
    protected void finalProcess(StrategyList strategies) {
	strategies.addCoveredPutToList();
    }

}
