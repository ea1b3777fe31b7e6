package com.mivirel.jasom.margins.service.domain;

import com.mivirel.jasom.margins.service.calculator.DTBPCalculator;
import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.sequencer.workflow.Workflow;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.cash.StockTransactionCashAccountRequest;
import com.mivirel.jasom.margins.service.sequencer.workflow.transactionrequest.margin.StockTransactionMarginAccountRequest;
import com.mivirel.jasom.margins.service.validation.ConstraintsValidator;

import java.util.Collections;
import java.util.List;

/**
 * A trade or delivery of a security. Its position holds the security, side, quantity and
 * sub-account.
 */
public class StockTransaction extends PostableTransaction {

    private Position position;
    private double transactionPrice = Double.NaN;
    private Boolean isOutGoing;
    private Integer fromLocation;
    private Integer toLocation;

    @Override
    public void acceptValidator(ConstraintsValidator validator) {
        validator.validateNested("position", position, true);

        super.acceptValidator(validator);
    }

    @Override
    public void setPricing(MarginResult marginResult, boolean transactionRelated) {
        position.setPricing(marginResult, transactionRelated);
    }

    /**
     * Books the cash effect in the projected sub-account as unsettled cash of the trade's side, and
     * in the projected balance. It runs once the position has been merged into the sub-account.
     */
    public void adjustCash(MarginResult marginResult) {
        double cash = getEffect().getDeltaTotalCash();
        Account account = marginResult.getProjectedAccount();
        SubAccount subAccount = account.getSubAccountByType(getSubAccountType(), true);
        if (position.isBuy())
            subAccount.setUnsettledCashBuyAmount(DoubleMath.add(subAccount.getUnsettledCashBuyAmount(), cash));
        else
            subAccount.setUnsettledCashSellAmount(DoubleMath.add(subAccount.getUnsettledCashSellAmount(), cash));
        account.getAccountBalance().addUnsettledCashAmount(cash);
    }

    /**
     * As for cash, a cash sub-account, or an SMA-exempt trade, gives no SMA change. Otherwise, as
     * for an order, the SMA effect is the equity change and the requirement reallocation the
     * released non-capped Reg T requirement, which together move the SMA: buying 10000 of
     * marginable stock at 50% gives 0 and -5000.
     */
    @Override
    public void sMAEffect(MarginResult marginResult) {
        double sMAEffect = 0.0;
        double requirementReallocation = 0.0;
        if (!getSubAccountType().isCashAccount() && !isSMAExempt()) {
            requirementReallocation = DoubleMath.sub(0.0, notNaN(getEffect().getDeltaNonCappedRegTRequirement()));
            sMAEffect = DoubleMath.round(notNaN(getEffect().getDeltaEquity()), 2);
        }
        getEffect().setDeltaSMA(sMAEffect);
        getEffect().setRequirementReallocation(requirementReallocation);
    }

    /**
     * Only the cash a purchase pays out reduces day-trade buying power, as an outgoing cash
     * movement does; a sale does not restore it.
     */
    @Override
    public void dayTradeBuyingPowerEffect(MarginResult marginResult) {
        double dayTradingBuyingPowerEffect = 0.0;
        double cash = getEffect().getDeltaTotalCash();
        if (position.isBuy() && cash < 0) {
            dayTradingBuyingPowerEffect = DTBPCalculator.calcCashEffect(isRegulatoryDayTradeEffect(), cash,
                    marginResult.getCurrentAccount().getDayTradeFactor());
        }
        getEffect().setDeltaDayTradeBuyingPower(dayTradingBuyingPowerEffect);
    }

    private static double notNaN(double value) {
        return Double.isNaN(value) ? 0.0 : value;
    }

    @Override
    public void processTransactionRequest(MarginRequest request, MarginResult result) {
        Workflow workflow = request.getAccount().isMarginAccount()
                ? new StockTransactionMarginAccountRequest(request, result)
                : new StockTransactionCashAccountRequest(request, result);

        workflow.run();
    }

    /**
     * A mutual fund sold out of the margin sub-account.
     */
    public boolean isMFSellInMarginSubaccount() {
        return position.getSecurity() instanceof MutualFund && !position.isBuy()
                && position.getSubAccountType() == SubAccount.SubAccountType.Margin;
    }

    @Override
    public List<String> getAffectedCusips() {
        return position == null ? Collections.<String>emptyList() : position.getSecurity().getUnderlyingCusips();
    }

    @Override
    public SubAccount.SubAccountType getSubAccountType() {
        return position == null ? null : position.getSubAccountType();
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public double getTransactionPrice() {
        return transactionPrice;
    }

    public void setTransactionPrice(double transactionPrice) {
        this.transactionPrice = transactionPrice;
    }

    public Boolean isOutGoing() {
        return isOutGoing;
    }

    public void setIsOutGoing(Boolean isOutGoing) {
        this.isOutGoing = isOutGoing;
    }

    public Integer getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(Integer fromLocation) {
        this.fromLocation = fromLocation;
    }

    public Integer getToLocation() {
        return toLocation;
    }

    public void setToLocation(Integer toLocation) {
        this.toLocation = toLocation;
    }
}
