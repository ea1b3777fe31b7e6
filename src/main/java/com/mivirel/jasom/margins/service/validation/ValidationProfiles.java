/*
 * Names of the validation profiles that entities can test with isProfileEnabled to run rules for
 * only some kinds of account or trading.
 */
package com.mivirel.jasom.margins.service.validation;

public interface ValidationProfiles {

    String CASH2X = "Cash2X";
    String MARGIN = "Margin";
    String DAY_TRADE = "DayTrade";

}
