/*
 * Represents one account for the margin calculations: its settings and approvals, a balance that
 * derives its figures from the account, sub-accounts that own the positions, and open orders.
 * Positions enter through addPosition, which routes each one to the sub-account of its type and
 * creates that sub-account on first use; getPositions and getComponents rebuild flat lists from
 * the sub-accounts and orders on every call. The trading funds type picks the calculator that the
 * balance uses for its type-dependent values, so it has to be set before those values are read.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.PNRResult;
import com.mivirel.jasom.margins.service.calculator.accountmethod.CashAccountMethods;
import com.mivirel.jasom.margins.service.calculator.accountmethod.DayTradeAccountMethods;
import com.mivirel.jasom.margins.service.calculator.accountmethod.MarginAccountMethods;
import com.mivirel.jasom.margins.service.calculator.accountmethod.TwoXEquityAccountMethods;
import com.mivirel.jasom.margins.service.rate.RulesEngine;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Validation checks only the ID and the nested balance; the boxed settings may stay null and are
 * read as unset, as isMarginAccount does for the approval.
 */
public class Account implements ValidatableEntity, Cloneable {

    public enum OptionLevel {
        None, CoveredCalls, Long, Spreads, Full
    }

    /**
     * How the account's funds are computed; each type carries the calculator of its balance values.
     */
    public enum TradingFundsType {
        /**
         * Each constant builds its calculator once, so every account of a type shares one
         * instance, and any state that instance keeps is shared as well.
         */
        Cash(new CashAccountMethods()),
        TwoXEquity(new TwoXEquityAccountMethods()),
        Margin(new MarginAccountMethods()),
        DayTrade(new DayTradeAccountMethods()),
        /**
         * IRA margin and portfolio margining use the plain margin calculator, and IRA day trade
         * uses the day-trade one; code that must tell them apart has to test the constant, as
         * isDayTradeAccount does.
         */
        IRAMargin(new MarginAccountMethods()),
        IRADayTrade(new DayTradeAccountMethods()),
        PortfolioMargining(new MarginAccountMethods());

        /**
         * Typed as MarginAccountMethods, so each calculator class above is a MarginAccountMethods
         * or a subclass of it.
         */
        private final MarginAccountMethods methods;

        TradingFundsType(MarginAccountMethods methods) {
            this.methods = methods;
        }

        public MarginAccountMethods getMethods() {
            return methods;
        }
    }

    private String accountID;
    private Integer officeCode;
    private String marketSegment;
    private String accountType;
    private TradingFundsType tradingFundsType;
    private Boolean marginApproval;
    private OptionLevel optionLevelApproval;
    private Integer dayTradeFactor;
    private Boolean includeLongOption;
    private Boolean includeNonMarginable;
    private Currency accountCurrency;
    /**
     * NaN until set, unlike the boxed settings, which are null until set.
     */
    private double shortPutMaxLoss = Double.NaN;
    private RulesEngine ruleEngine;
    private PNRResult pnrResult;
    /**
     * Created pointing back at this account; clone gives the copy a balance that points at the
     * copy, so a projection's balance reads the projection's sub-accounts.
     */
    private AccountBalance accountBalance = new AccountBalance(this);
    /**
     * Lookups return the first sub-account of a type; addPosition keeps one per type by reusing
     * it, while addSubAccount appends without checking.
     */
    private List<SubAccount> subAccounts = new ArrayList<SubAccount>(3);
    private List<Order> openOrders = new ArrayList<Order>();

    @Override
    public void acceptValidator(ConstraintsValidator validator) {
        validator.validateNotBlank("accountID", accountID);
        validator.validateNested("accountBalance", accountBalance, true);
    }

    /**
     * The copy a projection works on: its own balance, sub-accounts, position lists and open-order
     * list, sharing the Position and Order objects with this account.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies the fields shallowly, so the settings, rule engine and PNR result
            // stay shared; the lines below replace the balance and the lists so that a projection
            // can change them without touching this account.
            Account copy = (Account) super.clone();
            copy.accountBalance = accountBalance.copy(copy);
            copy.subAccounts = new ArrayList<SubAccount>(subAccounts.size());
            for (SubAccount subAccount : subAccounts)
                copy.subAccounts.add((SubAccount) subAccount.clone());
            copy.openOrders = new ArrayList<Order>(openOrders);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable; rethrown unchecked so that clone
            // needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public boolean isMarginAccount() {
        // A null approval counts as not approved.
        return Boolean.TRUE.equals(marginApproval);
    }

    public boolean isDayTradeAccount() {
        // Looks at the trading funds type alone: margin approval plays no part, and the IRA
        // day-trade type counts too.
        return tradingFundsType == TradingFundsType.DayTrade || tradingFundsType == TradingFundsType.IRADayTrade;
    }

    public AccountBalance getAccountBalance() {
        return accountBalance;
    }

    public List<SubAccount> getSubAccounts() {
        return subAccounts;
    }

    public void addSubAccount(SubAccount subAccount) {
        subAccounts.add(subAccount);
    }

    public SubAccount getSubAccountByType(SubAccount.SubAccountType type) {
        return getSubAccountByType(type, false);
    }

    /**
     * With create set, a missing sub-account of the type is created and attached, so later calls
     * return that same instance.
     */
    public SubAccount getSubAccountByType(SubAccount.SubAccountType type, boolean create) {
        // Linear scan in which the first sub-account of the type wins.
        for (SubAccount subAccount : subAccounts) {
            if (subAccount.getSubAccountType() == type)
                return subAccount;
        }
        // Without create, a missing type gives null rather than an empty sub-account, so callers
        // must check the result.
        if (!create)
            return null;
        SubAccount subAccount = new SubAccount(type);
        addSubAccount(subAccount);
        return subAccount;
    }

    /**
     * Positions live in their sub-accounts; this list is built from them, sub-account by
     * sub-account, each in insertion order.
     */
    public List<Position> getPositions() {
        List<Position> positions = new ArrayList<Position>();
        for (SubAccount subAccount : subAccounts)
            positions.addAll(subAccount.getPositions());
        return positions;
    }

    public void addPosition(Position position) {
        // The position's own sub-account type decides where it goes.
        getSubAccountByType(position.getSubAccountType(), true).addPosition(position);
    }

    public Position getPositionInSubAccount(SubAccount.SubAccountType type, Security security) {
        SubAccount subAccount = getSubAccountByType(type);
        // Null both when the sub-account is missing and when it holds no position in the security.
        return subAccount == null ? null : subAccount.getPositionBySecurity(security);
    }

    /**
     * The position of the sub-account that an order part of the given side flattens: same
     * security, opposite side.
     */
    public Position getFlattenPositionInSubAccount(SubAccount.SubAccountType type, Security security, boolean isBuy) {
        Position position = getPositionInSubAccount(type, security);
        // Example: against a long position (isBuy true), a sell part (isBuy false) gets the
        // position back, while a buy part gets null because it would add to the position.
        return position != null && position.isBuy() != isBuy ? position : null;
    }

    /**
     * Positions first, then the parts of the open orders and of their related orders.
     */
    public List<Component> getComponents() {
        List<Component> components = new ArrayList<Component>(getPositions());
        // Related orders are included and each order appears once, so a part is not counted twice
        // when two open orders relate to each other.
        for (Order order : getOpenOrders(true))
            components.addAll(order.getOrderParts());
        return components;
    }

    /**
     * A copy in insertion order, so callers may remove from it.
     */
    public List<Order> getOpenOrders() {
        // Changes to the returned list leave the account alone; addOrder and removeOrder change
        // the account's own list.
        return new ArrayList<Order>(openOrders);
    }

    /**
     * With withRelated set, each order is followed by the orders of its relationship that are not
     * in the list yet.
     */
    public List<Order> getOpenOrders(boolean withRelated) {
        if (!withRelated)
            return getOpenOrders();
        // The LinkedHashSet drops orders already seen, by equals, and keeps first-seen order.
        // Example: open orders A and B related to each other give A, then B from A's relations;
        // B's own turn adds nothing new, so the result is [A, B].
        Set<Order> orders = new LinkedHashSet<Order>();
        for (Order order : openOrders) {
            orders.add(order);
            orders.addAll(order.getAllRelatedOrders());
        }
        return new ArrayList<Order>(orders);
    }

    public void addOrder(Order order) {
        openOrders.add(order);
    }

    public void removeOrder(Order order) {
        // Removes the first equal order; an order that is not in the list leaves it unchanged.
        openOrders.remove(order);
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public Integer getOfficeCode() {
        return officeCode;
    }

    public void setOfficeCode(Integer officeCode) {
        this.officeCode = officeCode;
    }

    public String getMarketSegment() {
        return marketSegment;
    }

    public void setMarketSegment(String marketSegment) {
        this.marketSegment = marketSegment;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public TradingFundsType getTradingFundsType() {
        return tradingFundsType;
    }

    public void setTradingFundsType(TradingFundsType tradingFundsType) {
        this.tradingFundsType = tradingFundsType;
    }

    public Boolean getMarginApproval() {
        return marginApproval;
    }

    public void setMarginApproval(Boolean marginApproval) {
        this.marginApproval = marginApproval;
    }

    public OptionLevel getOptionLevelApproval() {
        return optionLevelApproval;
    }

    public void setOptionLevelApproval(OptionLevel optionLevelApproval) {
        this.optionLevelApproval = optionLevelApproval;
    }

    public Integer getDayTradeFactor() {
        return dayTradeFactor;
    }

    public void setDayTradeFactor(Integer dayTradeFactor) {
        this.dayTradeFactor = dayTradeFactor;
    }

    public Boolean getIncludeLongOption() {
        return includeLongOption;
    }

    public void setIncludeLongOption(Boolean includeLongOption) {
        this.includeLongOption = includeLongOption;
    }

    public Boolean getIncludeNonMarginable() {
        return includeNonMarginable;
    }

    public void setIncludeNonMarginable(Boolean includeNonMarginable) {
        this.includeNonMarginable = includeNonMarginable;
    }

    public Currency getAccountCurrency() {
        return accountCurrency;
    }

    public void setAccountCurrency(Currency accountCurrency) {
        this.accountCurrency = accountCurrency;
    }

    public double getShortPutMaxLoss() {
        return shortPutMaxLoss;
    }

    public void setShortPutMaxLoss(double shortPutMaxLoss) {
        this.shortPutMaxLoss = shortPutMaxLoss;
    }

    public RulesEngine getRuleEngine() {
        return ruleEngine;
    }

    public void setRuleEngine(RulesEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }

    public PNRResult getPNRResult() {
        return pnrResult;
    }

    public void setPNRResult(PNRResult pnrResult) {
        this.pnrResult = pnrResult;
    }
}
