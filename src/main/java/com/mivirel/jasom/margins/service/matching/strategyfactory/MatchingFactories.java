/*
 * Registers one instance of each strategy factory as an enum constant, and callers reach that
 * instance through getFactory. Other factories name their delegates by these constants, as the
 * calendar and spread-strategy factories do in their factories lists. values() returns the
 * constants in declaration order.
 */
package com.mivirel.jasom.margins.service.matching.strategyfactory;

public enum MatchingFactories {
    /**
     * Each constant builds its factory once, when the enum class is initialized. Every user
     * therefore shares that single instance and any state it holds.
     */
    SHORTAGAINSTBOXFACTORY(new ShortAgainstBoxFactory()), CASHCOVEREDPUTFACTORY(
	    new CashCoveredPutFactory()), LONGCONDORSPREADWITHCALLSFACTORY(
	    new LongCondorSpreadWithCallsFactory()), SPREADWITHCALLSFACTORY(
	    new SpreadWithCallsFactory()), SPREADSTRATEGYWITHCALLSFACTORY(
	    new SpreadStrategyWithCallsFactory()), COVEREDCALLFACTORY(
	    new CoveredCallFactory()), CALENDARSPREADWITHCALLSFACTORY(
	    new CalendarSpreadWithCallsFactory()), CALENDARSTRATEGYWITHCALLSFACTORY(
	    new CalendarStrategyWithCallsFactory()), LONGCONDORSPREADWITHPUTSFACTORY(
	    new LongCondorSpreadWithPutsFactory()), SPREADWITHPUTSFACTORY(
	    new SpreadWithPutsFactory()), SPREADSTRATEGYWITHPUTSFACTORY(
	    new SpreadStrategyWithPutsFactory()), COVEREDPUTFACTORY(
	    new CoveredPutFactory()), CALENDARSPREADWITHPUTSFACTORY(
	    new CalendarSpreadWithPutsFactory()), CALENDARSTRATEGYWITHPUTSFACTORY(
	    new CalendarStrategyWithPutsFactory()), SHORTSPREADFACTORY(
	    new ShortSpreadFactory()), SHORTSTRADDLEFACTORY(
	    new ShortStraddleFactory()), BUILDUPFACTORY(new BuildupFactory());

    /**
     * The shared factory instance for this constant, set only by the constructor.
     */
    private AbstractStrategyFactory factory;

    MatchingFactories(AbstractStrategyFactory factory) {
	this.factory = factory;
    }

    public AbstractStrategyFactory getFactory() {
	return factory;
    }
}
