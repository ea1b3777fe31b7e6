/*
 * Replaces missing account settings and NaN amounts on the balance, sub-accounts and open orders
 * with defaults, first on the current account and then on the projected one. Every replacement
 * goes through warn. It records a Defaulting warning only while withWarnings is set and the
 * result's error level allows it. The projected pass clears that flag, so it stays silent. An
 * order part with no flatten flag gets one from whether the account holds a flatten position for
 * the part's sub-account, security and side.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.AccountBalance;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;

/**
 * Gives missing values of the current account, its balance, sub-accounts and open orders a
 * default, with a Defaulting warning when the result's error level allows it. An order part
 * whose flatten flag is unknown flattens when the account holds the opposite side.
 */
public class DefaultValueStation extends PortfolioEffect {

    private static final int DEFAULT_DAY_TRADE_FACTOR = 4;

    /**
     * This flag is cleared before the projected pass and never set back within this object, so
     * warnings only come from the current account.
     */
    private boolean withWarnings = true;

    public DefaultValueStation(MarginResult marginResult) {
        super(marginResult);
    }

    /**
     * The projected copy was made before the defaults, so it gets them too, without warnings.
     */
    @Override
    protected void apply() {
        applyValues(getMarginResult().getCurrentAccount());
        // The projected account is absent when a balance request asks for no projection, so it is
        // only defaulted when present.
        if (getMarginResult().getProjectedAccount() != null) {
            withWarnings = false;
            applyValues(getMarginResult().getProjectedAccount());
        }
    }

    private void applyValues(Account account) {
        if (account.getTradingFundsType() == null) {
            // An account for which isMarginAccount is true defaults to Margin, and any other
            // account defaults to Cash. The warning reports the type that was chosen.
            account.setTradingFundsType(account.isMarginAccount() ? Account.TradingFundsType.Margin : Account.TradingFundsType.Cash);
            warn(account, MarginsError.Type.ACCOUNT, "tradingFundsType", account.getTradingFundsType());
        }
        if (account.getOptionLevelApproval() == null) {
            account.setOptionLevelApproval(Account.OptionLevel.None);
            warn(account, MarginsError.Type.ACCOUNT, "optionLevelApproval", Account.OptionLevel.None);
        }
        if (account.getDayTradeFactor() == null) {
            account.setDayTradeFactor(DEFAULT_DAY_TRADE_FACTOR);
            warn(account, MarginsError.Type.ACCOUNT, "dayTradeFactor", DEFAULT_DAY_TRADE_FACTOR);
        }
        if (account.getIncludeLongOption() == null) {
            account.setIncludeLongOption(false);
            warn(account, MarginsError.Type.ACCOUNT, "includeLongOption", false);
        }
        if (account.getIncludeNonMarginable() == null) {
            account.setIncludeNonMarginable(false);
            warn(account, MarginsError.Type.ACCOUNT, "includeNonMarginable", false);
        }
        AccountBalance balance = account.getAccountBalance();
        // isNaN emits the warning itself, so each NaN amount below warns once, with the value 0.
        if (isNaN(balance.getSmaAmount(), balance, "smaAmount"))
            balance.setSmaAmount(0d);
        if (isNaN(balance.getUnadjustedCAT(), balance, "cashAvailableTradingWithMMF"))
            balance.setCashAvailableTradingWithMMF(0d);
        if (isNaN(balance.getUnadjustedCAW(), balance, "cashAvailableWithdrawalWithMMF"))
            balance.setCashAvailableWithdrawalWithMMF(0d);
        if (isNaN(balance.getDayTradingBuyingPowerAmount(), balance, "dayTradingBuyingPowerAmount"))
            balance.setDayTradingBuyingPowerAmount(0d);
        if (isNaN(balance.getCashReceipts(), balance, "cashReceipts"))
            balance.setCashReceipts(0d);
        for (SubAccount subAccount : account.getSubAccounts())
            applyValue(subAccount);
        for (Order order : account.getOpenOrders(true)) {
            if (isNaN(order.getCommissionFeesAmount(), order, "commissionFeesAmount"))
                order.setCommissionFeesAmount(0d);
            // A flag that is already given is kept. A null flag becomes true when
            // getFlattenPositionInSubAccount finds a position for the part's sub-account type,
            // security and buy side, and false when it returns null.
            for (OrderPart part : order.getOrderParts())
                if (part.isFlatten() == null)
                    part.setIsFlatten(account.getFlattenPositionInSubAccount(part.getSubAccountType(), part.getSecurity(),
                            part.isBuy()) != null);
        }
    }

    /**
     * Missing cash amounts of the sub-account become 0.
     */
    void applyValue(SubAccount subAccount) {
        // Each cash amount is checked on its own, so a sub-account with several NaN amounts
        // produces one warning per field.
        if (isNaN(subAccount.getSettledCashAmount(), subAccount, "settledCashAmount"))
            subAccount.setSettledCashAmount(0d);
        if (isNaN(subAccount.getUnsettledCashBuyAmount(), subAccount, "unsettledCashBuyAmount"))
            subAccount.setUnsettledCashBuyAmount(0d);
        if (isNaN(subAccount.getUnsettledCashSellAmount(), subAccount, "unsettledCashSellAmount"))
            subAccount.setUnsettledCashSellAmount(0d);
    }

    /**
     * Returns true only for NaN and warns on the way. The reported value is always 0, matching
     * what every caller then sets. An Order source gets type ORDER, and any other source, balances
     * and sub-accounts included, gets type ACCOUNT.
     */
    private boolean isNaN(double value, Object source, String field) {
        if (!Double.isNaN(value))
            return false;
        warn(source, source instanceof Order ? MarginsError.Type.ORDER : MarginsError.Type.ACCOUNT, field, 0d);
        return true;
    }

    private void warn(Object source, MarginsError.Type type, String field, Object value) {
        MarginResult result = getMarginResult();
        // The warning is kept when Defaulting comes at or before the result's level in the
        // ErrorLevel enum order. The message joins the simple class name, the field and the value.
        // For example, a defaulted SMA amount reads "AccountBalance.smaAmount set to 0.0", and a
        // default factor reads "...dayTradeFactor set to 4".
        if (withWarnings && MarginsError.ErrorLevel.Defaulting.compareTo(result.getErrorLevel()) <= 0)
            result.addWarnings(new MarginsError(ErrorCode.DEFAULT_FIELD, MarginsError.ErrorLevel.Defaulting, type, source,
                    source.getClass().getSimpleName() + "." + field + " set to " + value));
    }
}
