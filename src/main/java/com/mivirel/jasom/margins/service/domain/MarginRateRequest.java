/*
 * Pairs the account whose rules are searched with the security a rate is wanted for. Both are
 * fixed by the constructor and have no setters, so a request cannot be pointed elsewhere after it
 * is built.
 */
package com.mivirel.jasom.margins.service.domain;

/**
 * The margin rate the account's rules give a security.
 */
public class MarginRateRequest extends MarginProcessRequest {

    private final Account account;
    private final Security security;

    public MarginRateRequest(Account account, Security security) {
        this.account = account;
        this.security = security;
    }

    public Account getAccount() {
        return account;
    }

    public Security getSecurity() {
        return security;
    }
}
