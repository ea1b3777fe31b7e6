/*
 * Groups an account's strategies into margin-matched combinations. For each underlying cusip in a
 * StrategyGroupSet, the list goes to a MatchingProcess configured with the hierarchy chosen by the
 * account's margin status and option approval level. setNakedTypes then counts, per underlying
 * cusip, the strategies whose setNakedType call returns true.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Equity;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.flattening.HashBag;
import com.mivirel.jasom.margins.service.matching.hierarchy.MarginHierarchy;

import java.util.Collection;
import java.util.List;

public class MatchingEngine {
	
	public void match(StrategyGroupSet strategygroup, Account acct, MarginHierarchy marginLevels, List<MarginsError> warnings) {
		// Cusips are visited in sorted order, since getCusips copies the keys into a TreeSet.
		for(String cusip : strategygroup.getCusips()) {
			match(strategygroup.getByCusip(cusip), acct, false, marginLevels, warnings);
		}
	}
	

	public List<Strategy> match(List<Strategy> strategies, Account acct, 
			boolean doException, MarginHierarchy marginLevels, List<MarginsError> warnings) {

		// Only a list whose first strategy has an Equity underlying is matched; an empty list or
		// another kind of underlying is returned as is. Checking just the first element relies on
		// every strategy in the list sharing one underlying.
		if(strategies.size() > 0 && strategies.get(0).getComponentStrategy().getUnderlyingSecurity() instanceof Equity){			
			MatchingProcess process = new MatchingProcess(strategies,
					marginLevels.getHierarchy(acct.isMarginAccount(), acct.getOptionLevelApproval()), warnings, acct.getAccountID());
			process.run();
		}
		
		return strategies;
	}
	
	public HashBag<String> setNakedTypes(Collection<Strategy> matches, Account account, OrderTransaction transaction, 
			boolean populateEffect ) {
		// Each counted strategy adds 1 under its underlying cusip, so two qualifying strategies on
		// one cusip give a count of 2.
		HashBag<String> cusips = new HashBag<String>(2);
		for( Strategy strategy : matches ) {
			if( strategy.setNakedType(account,  transaction, populateEffect) ) {
				cusips.add( strategy.getComponentStrategy().getUnderlyingSecurity().getCusip(), 1);
			}
		}
		
		return cusips;
	}

}
