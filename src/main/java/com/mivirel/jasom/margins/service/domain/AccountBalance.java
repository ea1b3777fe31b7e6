/*
 * Holds an account's balance figures and computes most of them on demand. A roll-up calls
 * clearValuesMap and then addValues for each sub-account, filling an enum map that the plain
 * getters read. Derived values such as equity, liquidation value and excesses are recalculated
 * from those amounts on every call. Type-dependent values are handed, together with this balance,
 * to the calculator of the account's trading funds type. Given cash-available figures and their
 * adjustments are kept apart so that a calculator can combine them, and values read before a
 * roll-up are those of the previous one.
 */
package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.Rollupable;
import com.mivirel.jasom.margins.service.calculator.accountmethod.MarginAccountMethods;
import com.mivirel.jasom.margins.service.domain.SubAccount.Amount;
import com.mivirel.jasom.margins.service.riskbasedmargin.RiskBasedMarginingResult;
import com.mivirel.jasom.margins.service.spanmargin.SPANMarginingResult;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;
import com.mivirel.jasom.margins.service.validation.ValidatableEntity;

import java.util.EnumMap;

/**
 * The account's totals. The rolled-up amounts are the sums of its sub-accounts; equity, cash and
 * excess values are derived from them here; the values that depend on the trading funds type come
 * from the type's account methods. NaN marks a value that is not set.
 */
public class AccountBalance implements ValidatableEntity, Cloneable {

    /**
     * The account's risk as computed by the risk-based calculations.
     */
    public static class TrueRisk {
        /**
         * Stays NaN until a risk-based calculation stores a value.
         */
        private double risk = Double.NaN;

        public double getRisk() {
            return risk;
        }

        public void setRisk(double risk) {
            this.risk = risk;
        }
    }

    /**
     * The back reference that every type-dependent getter and getNetCashAmount go through; an
     * account without a trading funds type makes the type-dependent getters throw
     * NullPointerException.
     */
    private Account account;
    /**
     * Refilled by each roll-up; addSettledCashAmount and addUnsettledCashAmount write here too, so
     * their effect lasts only until the next clear.
     */
    private EnumMap<Amount, Double> values = new EnumMap<Amount, Double>(Amount.class);
    private TrueRisk trueRisk = new TrueRisk();

    /** The cash available for trading and withdrawal as given, before the effects added here. */
    private double unadjustedCAT = Double.NaN;
    private double unadjustedCAW = Double.NaN;
    /**
     * The adjustments start at 0, not at NaN like the given values, so an account with no effects
     * reports a zero adjustment.
     */
    private double catAdjustment = 0d;
    private double cawAdjustment = 0d;
    private double cashReceipts = Double.NaN;
    private double smaAmount = Double.NaN;
    private double dayTradingBuyingPowerAmount = Double.NaN;
    private double startOfDayDayTradingBuyingPower = Double.NaN;
    private double buyingPowerAdjustment = Double.NaN;
    private double cashHold = Double.NaN;

    /**
     * Stored by the portfolio-margin, risk and SPAN calculations; of these, only the tdacPM and
     * SPAN results feed getMaintenanceRequirementAmount.
     */
    private RiskBasedMarginingResult tdacPMResult;
    private RiskBasedMarginingResult timsPMResult;
    private RiskBasedMarginingResult eprResult;
    private SPANMarginingResult spanResult;

    public AccountBalance(Account account) {
        this.account = account;
    }

    @Override
    public void acceptValidator(ConstraintsValidator validator) {
        validator.validateNotNull("account", account);
    }

    /**
     * A copy of this balance that belongs to the given account.
     */
    AccountBalance copy(Account owner) {
        try {
            // super.clone copies the fields shallowly, so the risk-based results stay shared with
            // the original while the map and TrueRisk are replaced below.
            AccountBalance copy = (AccountBalance) super.clone();
            // Re-pointed so that the copy reads the copy's sub-accounts and trading funds type,
            // not the original's.
            copy.account = owner;
            // A new map with the same entries, so later puts on either map stay apart.
            copy.values = new EnumMap<Amount, Double>(values);
            // A new TrueRisk, so setting the risk on the copy leaves the original unchanged.
            copy.trueRisk = new TrueRisk();
            copy.trueRisk.setRisk(trueRisk.getRisk());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public Account getAccount() {
        return account;
    }

    private MarginAccountMethods getMethods() {
        // Looked up on each call, so changing the account's trading funds type changes the results
        // at once.
        return account.getTradingFundsType().getMethods();
    }

    private double get(Amount amount) {
        return Amount.get(values, amount);
    }

    /**
     * Resets every rolled-up amount, cash included, to 0 before a roll-up.
     */
    public void clearValuesMap(Account.TradingFundsType tradingFundsType) {
        Amount.clear(values, true);
    }

    /**
     * Adds each amount of the Rollupable (a sub-account), cash included; NaN amounts are skipped.
     */
    public void addValues(Rollupable rollupable) {
        Amount.add(values, rollupable, true);
    }

    // Rolled-up amounts

    public double getLongMarketValue() {
        return get(Amount.LongMarketValue);
    }

    public double getShortMarketValue() {
        return get(Amount.ShortMarketValue);
    }

    public double getRealTimeLongMarketValue() {
        return get(Amount.RealTimeLongMarketValue);
    }

    public double getRealTimeShortMarketValue() {
        return get(Amount.RealTimeShortMarketValue);
    }

    public double getLongMarginValue() {
        return get(Amount.LongMarginValue);
    }

    public double getShortMarginValue() {
        return get(Amount.ShortMarginValue);
    }

    public double getRealTimeLongMarginValue() {
        return get(Amount.RealTimeLongMarginValue);
    }

    public double getRealTimeShortMarginValue() {
        return get(Amount.RealTimeShortMarginValue);
    }

    public double getLongOptionMarketValue() {
        return get(Amount.LongOptionMarketValue);
    }

    public double getShortOptionMarketValue() {
        return get(Amount.ShortOptionMarketValue);
    }

    public double getUnAllocatedLongOptionValue() {
        return get(Amount.UnAllocatedLongOptionValue);
    }

    public double getNonMarginableLongMarketValue() {
        return get(Amount.NonMarginableLongMarketValue);
    }

    public double getNonMarginableShortMarketValue() {
        return get(Amount.NonMarginableShortMarketValue);
    }

    public double getRegTRequirementAmount() {
        return get(Amount.RegTRequirement);
    }

    /**
     * The strategies' maintenance requirement plus the portfolio-margin requirement and the SPAN
     * margin of the positions that are margined by them instead.
     */
    public double getMaintenanceRequirementAmount() {
        // Example: a maintenance requirement of 1000 and a tdacPM requirement of 500, with no SPAN
        // result, give 1500; the TIMS and EPR results are never added here.
        double requirement = get(Amount.MaintenanceRequirement);
        if (tdacPMResult != null)
            requirement = DoubleMath.add(requirement, tdacPMResult.getRequirement());
        return spanResult == null ? requirement : DoubleMath.add(requirement, spanResult.getMargin());
    }

    public double getSRORequirementAmount() {
        return get(Amount.SRORequirement);
    }

    public double getSegregatedCashAmount() {
        return get(Amount.SegregatedCash);
    }

    public double getNonCappedRegTRequirement() {
        return get(Amount.NonCappedRegTRequirement);
    }

    public double getNonCappedMarginValue() {
        return get(Amount.NonCappedMarginValue);
    }

    public double getMoneyMarketFundAmount() {
        return get(Amount.MoneyMarketFund);
    }

    public double getAccruedInterestAmount() {
        return get(Amount.AccruedInterest);
    }

    public double getSavingsAmount() {
        return get(Amount.Savings);
    }

    public double getSettledCashAmount() {
        return get(Amount.SettledCash);
    }

    public void addSettledCashAmount(double amount) {
        // Adds straight into the map, not into the sub-accounts, so the next clearValuesMap wipes
        // it unless the roll-up brings it back.
        values.put(Amount.SettledCash, DoubleMath.add(getSettledCashAmount(), amount));
    }

    public double getUnsettledCashAmount() {
        return get(Amount.UnsettledCash);
    }

    public void addUnsettledCashAmount(double amount) {
        values.put(Amount.UnsettledCash, DoubleMath.add(getUnsettledCashAmount(), amount));
    }

    // Derived amounts

    public double getTotalCashAmount() {
        return DoubleMath.add(getSettledCashAmount(), getUnsettledCashAmount());
    }

    /**
     * The cash of the account's sub-accounts, read from them directly: the PM, PNR and SPAN
     * calculations need it before the roll-up.
     */
    public double getNetCashAmount() {
        // Starts at 0, so an account with no sub-accounts reports no cash rather than NaN.
        double cash = 0;
        for (SubAccount subAccount : account.getSubAccounts())
            cash = DoubleMath.add(cash, DoubleMath.add(subAccount.getSettledCashAmount(), subAccount.getUnsettledCashAmount()));
        return cash;
    }

    public double getLiquidationValue() {
        // Short market value counts as a positive amount to subtract. Example: cash 1000, long
        // 5000 and short 2000 give 4000.
        return DoubleMath.add(getTotalCashAmount(), DoubleMath.sub(getLongMarketValue(), getShortMarketValue()));
    }

    public double getRealTimeLiquidationValue() {
        return DoubleMath.add(getTotalCashAmount(), DoubleMath.sub(getRealTimeLongMarketValue(), getRealTimeShortMarketValue()));
    }

    /**
     * Total cash plus long margin value minus short margin value.
     */
    public double getEquityAmount() {
        // Example: cash of -2000 with a long margin value of 10000 and no short gives equity of
        // 8000.
        return DoubleMath.add(getTotalCashAmount(), DoubleMath.sub(getLongMarginValue(), getShortMarginValue()));
    }

    public double getNonCappedEquityAmount() {
        // The non-capped margin value is a single net amount, added without a long and short
        // split.
        return DoubleMath.add(getTotalCashAmount(), getNonCappedMarginValue());
    }

    /**
     * Equity as a percentage of the market value held long and short; NaN without any.
     */
    public double getEquityPercentage() {
        double marketValue = DoubleMath.add(getLongMarketValue(), getShortMarketValue());
        // Long and short market values are added, not netted. Example: equity 8000 over 10000 long
        // and 0 short gives 80.0, rounded to two places; only an exact zero total gives NaN.
        return marketValue == 0d ? Double.NaN : DoubleMath.round(DoubleMath.div(getEquityAmount(), marketValue) * 100d, 2);
    }

    public double getRegTExcessDeficiencyAmount() {
        // A positive result is an excess and a negative one a deficiency. Example: equity 8000
        // less a Reg T requirement of 5000 gives 3000.
        return DoubleMath.sub(getEquityAmount(), getRegTRequirementAmount());
    }

    public double getMaintenanceExcessDeficiencyAmount() {
        return DoubleMath.sub(getEquityAmount(), getMaintenanceRequirementAmount());
    }

    public double getSROExcessDeficiencyAmount() {
        return DoubleMath.sub(getEquityAmount(), getSRORequirementAmount());
    }

    // Amounts that depend on the trading funds type

    public double getCashAvailableTradingWithMMF() {
        // Each getter in this group passes this balance to the type's calculator, so the result is
        // computed from the balance's current roll-up, given values and adjustments.
        return getMethods().getCashAvailableTradingWithMMF(this);
    }

    public double getCashAvailableWithdrawalWithMMF() {
        return getMethods().getCashAvailableWithdrawalWithMMF(this);
    }

    public double getCashAvailableNonMarginableTradeAmount() {
        return getMethods().getCashAvailableNonMarginableTradeAmount(this);
    }

    public double getCashAvailableWithoutDebit() {
        return getMethods().getCashAvailableWithoutDebit(this);
    }

    public double getCashCallAmount() {
        return getMethods().getCashCallAmount(this);
    }

    public double getAvailableFundsAmount() {
        return getMethods().getAvailableFundsAmount(this);
    }

    public double getAvailableFundsnonMarginableTradeAmount() {
        return getMethods().getAvailableFundsnonMarginableTradeAmount(this);
    }

    public double getBuyingPowerWithMMFAmount() {
        return getMethods().getBuyingPowerWithMMFAmount(this);
    }

    public double getBuyingPowerNonMarginableTradeAmount() {
        return getMethods().getBuyingPowerNonMarginableTradeAmount(this);
    }

    public double getMinimumEquityCallAmount() {
        return getMethods().getMinimumEquityCallAmount(this);
    }

    public double getShortOptionEquityCallAmount() {
        return getMethods().getShortOptionEquityCallAmount(this);
    }

    public double getRegTCallAmount() {
        return getMethods().getRegTCallAmount(this);
    }

    public double getMaintenanceCallAmount() {
        return getMethods().getMaintenanceCallAmount(this);
    }

    public double getDTBPCallAmount() {
        return getMethods().getDTBPCallAmount(this);
    }

    public double getDayTradingEquityAmount() {
        return getMethods().getDayTradingEquityAmount(this);
    }

    public double getDayTradingEquityCallAmount() {
        return getMethods().getDayTradingEquityCallAmount(this);
    }

    // Given values and the effects applied to them

    /**
     * Sets the given cash available for trading, which getUnadjustedCAT returns.
     */
    public void setCashAvailableTradingWithMMF(double cashAvailableTradingWithMMF) {
        // Only the stored given value changes; getCashAvailableTradingWithMMF goes through the
        // calculator and may return a different number.
        this.unadjustedCAT = cashAvailableTradingWithMMF;
    }

    /**
     * Sets the given cash available for withdrawal, which getUnadjustedCAW returns.
     */
    public void setCashAvailableWithdrawalWithMMF(double cashAvailableWithdrawalWithMMF) {
        this.unadjustedCAW = cashAvailableWithdrawalWithMMF;
    }

    public double getUnadjustedCAT() {
        return unadjustedCAT;
    }

    public double getUnadjustedCAW() {
        return unadjustedCAW;
    }

    /**
     * Adds an effect to the cash available for trading; NaN is skipped.
     */
    public void addCashAvailableTradingWithMMF(double delta) {
        if (!Double.isNaN(delta))
            catAdjustment = DoubleMath.add(catAdjustment, delta);
    }

    public void addCashAvailableWithdrawalWithMMF(double delta) {
        // As with trading, NaN deltas are dropped, so an unset effect leaves the total unchanged.
        if (!Double.isNaN(delta))
            cawAdjustment = DoubleMath.add(cawAdjustment, delta);
    }

    public double getCATAdjustment() {
        return catAdjustment;
    }

    public double getCAWAdjustment() {
        return cawAdjustment;
    }

    public double getCashReceipts() {
        return cashReceipts;
    }

    public void setCashReceipts(double cashReceipts) {
        this.cashReceipts = cashReceipts;
    }

    public double getSmaAmount() {
        return smaAmount;
    }

    public void setSmaAmount(double smaAmount) {
        this.smaAmount = smaAmount;
    }

    public void addSmaAmount(double amount) {
        smaAmount = DoubleMath.add(smaAmount, amount);
    }

    public double getDayTradingBuyingPowerAmount() {
        return dayTradingBuyingPowerAmount;
    }

    public void setDayTradingBuyingPowerAmount(double dayTradingBuyingPowerAmount) {
        this.dayTradingBuyingPowerAmount = dayTradingBuyingPowerAmount;
    }

    public void addDayTradeBuyingPower(double amount) {
        dayTradingBuyingPowerAmount = DoubleMath.add(dayTradingBuyingPowerAmount, amount);
    }

    public double getStartOfDayDayTradingBuyingPower() {
        return startOfDayDayTradingBuyingPower;
    }

    public void setStartOfDayDayTradingBuyingPower(double startOfDayDayTradingBuyingPower) {
        this.startOfDayDayTradingBuyingPower = startOfDayDayTradingBuyingPower;
    }

    public double getBuyingPowerAdjustment() {
        return buyingPowerAdjustment;
    }

    public void setBuyingPowerAdjustment(double buyingPowerAdjustment) {
        this.buyingPowerAdjustment = buyingPowerAdjustment;
    }

    public double getCashHold() {
        return cashHold;
    }

    public void setCashHold(double cashHold) {
        this.cashHold = cashHold;
    }

    // Risk-based results; null when not computed

    public TrueRisk getTrueRisk() {
        // Returns the held object, not a copy, so callers set the risk on it directly.
        return trueRisk;
    }

    public RiskBasedMarginingResult getTDACPMResult() {
        return tdacPMResult;
    }

    public void setTDACPMResult(RiskBasedMarginingResult tdacPMResult) {
        // Changes getMaintenanceRequirementAmount and so the maintenance excess; null removes the
        // PM part.
        this.tdacPMResult = tdacPMResult;
    }

    public RiskBasedMarginingResult getTIMSPMResult() {
        return timsPMResult;
    }

    public void setTIMSPMResult(RiskBasedMarginingResult timsPMResult) {
        this.timsPMResult = timsPMResult;
    }

    public RiskBasedMarginingResult getEPRResult() {
        return eprResult;
    }

    public void setEPRResult(RiskBasedMarginingResult eprResult) {
        this.eprResult = eprResult;
    }

    public SPANMarginingResult getSPANResult() {
        return spanResult;
    }

    public void setSPANResult(SPANMarginingResult spanResult) {
        // Changes getMaintenanceRequirementAmount in the same way, for the SPAN margin.
        this.spanResult = spanResult;
    }
}
