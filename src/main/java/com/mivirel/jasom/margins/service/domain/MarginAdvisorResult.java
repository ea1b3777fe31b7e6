package com.mivirel.jasom.margins.service.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The advisor account the accounts were rolled up into, and the IDs of those accounts.
 */
public class MarginAdvisorResult extends MarginProcessResult {

    private final AdvisorAccount advisorAccount;
    private final List<String> accountIDs = new ArrayList<String>();

    public MarginAdvisorResult(AdvisorAccount advisorAccount) {
        this.advisorAccount = advisorAccount;
    }

    public AdvisorAccount getAdvisorAccount() {
        return advisorAccount;
    }

    public List<String> getAccountIDs() {
        return accountIDs;
    }

    public void addAccountID(String accountID) {
        accountIDs.add(accountID);
    }
}
