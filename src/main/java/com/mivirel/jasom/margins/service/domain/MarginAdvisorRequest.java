/*
 * Holds the list of accounts for the request kinds that act on an advisor's accounts. Accounts
 * stay in the order they were added.
 */
package com.mivirel.jasom.margins.service.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A request on an advisor's accounts.
 */
public abstract class MarginAdvisorRequest extends MarginProcessRequest {

    /**
     * The list is created once and getAccounts returns it live, so accounts can be added through
     * either method. Duplicates are kept.
     */
    private final List<Account> accounts = new ArrayList<Account>();

    public List<Account> getAccounts() {
        return accounts;
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }
}
