/*
 * Runs an ordered sequence of strategy-matching factories over the strategies of one underlying.
 * Every factory receives the same StrategyList and hierarchy, so the order of the calls is part of
 * the matching rules. analysisList selects which spread family is searched first, and
 * processResultLists closes the pass. Any exception stops the sequence and is recorded as a
 * warning rather than thrown to the caller.
 */
package com.mivirel.jasom.margins.service.matching;

import com.mivirel.jasom.margins.service.domain.Strategy;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;
import com.mivirel.jasom.margins.service.matching.hierarchy.Hierarchy;
import com.mivirel.jasom.margins.service.matching.strategy.DebitSpreadWithCalls;
import com.mivirel.jasom.margins.service.matching.strategyfactory.MatchingFactories;

import java.util.List;

public class MatchingProcess {
	private StrategyList strategies;
	private Hierarchy hierarchy;
	
	// One assumption here is that all components in this list must belong to the same cusip

	private List<MarginsError> warnings;
	
	public MatchingProcess(List<Strategy> strategies, Hierarchy hierarchy, List<MarginsError> warnings, String accountId){
		// The list is told, using the hierarchy's answers at construction time, whether naked
		// positions are allowed and whether DebitSpreadWithCalls is an allowed type.
		this.strategies = new StrategyList(strategies, accountId, hierarchy.isAllowNaked(), hierarchy.isAllowedType(DebitSpreadWithCalls.class, false));
		this.hierarchy = hierarchy;
		this.warnings = warnings;
	}

	public void run() {
		try {
			// The third argument differs by factory: false for box, cash-covered put, spread and
			// straddle matching, and true for condors, calendars, short spreads and build-ups.
			MatchingFactories.SHORTAGAINSTBOXFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			MatchingFactories.CASHCOVEREDPUTFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			
			 
			// The result of analysisList decides the order of the spread passes. Without long
			// equity, the put-based spreads, condors and calendars are searched before the
			// call-based ones; with long equity, the call-based ones come first.
			boolean hasLongEquity  = strategies.analysisList();
		if( !hasLongEquity ) {
			MatchingFactories.SPREADSTRATEGYWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			MatchingFactories.LONGCONDORSPREADWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.CALENDARSTRATEGYWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			
			MatchingFactories.SPREADSTRATEGYWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			MatchingFactories.LONGCONDORSPREADWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.CALENDARSTRATEGYWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
		}
		else {
			MatchingFactories.SPREADSTRATEGYWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			MatchingFactories.LONGCONDORSPREADWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.CALENDARSTRATEGYWITHCALLSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.SPREADSTRATEGYWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			MatchingFactories.LONGCONDORSPREADWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.CALENDARSTRATEGYWITHPUTSFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
		}

			
			// Short spreads, short straddles and build-ups run only after both the put and the
			// call families, and processResultLists must follow all of them.
			MatchingFactories.SHORTSPREADFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			MatchingFactories.SHORTSTRADDLEFACTORY.getFactory().findStrategies(strategies, hierarchy, false, warnings);
			
			MatchingFactories.BUILDUPFACTORY.getFactory().findStrategies(strategies, hierarchy, true, warnings);
			
			strategies.processResultLists();			
		} catch (Exception e) {
			addWarning(warnings, strategies, e);
		}		
	}

	public static void addWarning(List<MarginsError> warnings, StrategyList strategies, Exception e) {
		// A null list gives an empty identifier; otherwise the text names the list's account ID
		// and underlying cusip.
		MarginsError.addWarning(warnings, e, (strategies == null) ? "": "AccountID: " + strategies.getAccountId() + ", UnderlyingCusip: " + strategies.getUnderlyingCusip());		
	}
}
