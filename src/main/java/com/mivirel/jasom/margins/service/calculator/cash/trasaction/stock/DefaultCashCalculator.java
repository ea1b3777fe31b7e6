/*
 * Computes effects for a stock transaction. The constructor copies price, quantity, multiplier and
 * side from the transaction's position, mapping Long to Buy and anything else to Sell. execute
 * uses the net amount when present or derives it, then passes it to the CAT/CAW hooks, which are
 * zero here and overridden by subclasses. Finally it applies fees according to the side.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;

public class DefaultCashCalculator extends BaseCashCalculator<StockTransaction> {

    private double price;
    private double quantity;
    private double multiplier;
    private Position position;
    private OrderPart.BuySellIndicator buySellInd;
    private double netAmount;

    /**
     * Creates a new instance of DefaultCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public DefaultCashCalculator(Account account, StockTransaction transaction) {
        super(account, transaction);
        // The transaction's position must be non-null and carry a security; every field below is
        // read from it.
        position = transaction.getPosition();
        price = position.getTransactionPrice();
        quantity = position.getSecurityQuantity();
        multiplier = position.getSecurity().getSecurityMultiplier();
        buySellInd = (position.getLongShortIndicator() == Position.LongShort.Long) ?
                OrderPart.BuySellIndicator.Buy : OrderPart.BuySellIndicator.Sell;
        netAmount = transaction.getNetAmount();
        setCommissionFees(transaction.getCommissionFees());
    }

    @Override
    public void execute() {
        // A known net amount has the commission fees added, so net -1010 with fees 10 gives -1000.
        // When it is NaN, the effect is derived from price × quantity instead.
        double cashEffect = (!Double.isNaN(netAmount)) ? DoubleMath.add(netAmount, getCommissionFees()) : calcCashEffect();
        double CAT = calcCATEffect(cashEffect);
        double CAW = calcCAWEffect(cashEffect);

        setCashEffect(cashEffect);
        setCATEffect(CAT);
        setCAWEffect(CAW);
        // applyCommissionFees runs after the effects are stored, keyed on the side taken from the
        // position.
        applyCommissionFees(getBuySellInd());
    }

    @Override
    public double calcCashEffect() {
        // Receive-and-deliver transactions and Forex securities move no cash. Otherwise the effect
        // is price × quantity × multiplier, negative for buys and rounded to 2 places.
        return (getTransaction().getTransactionType() == Transaction.TransactionType.ReceiveandDeliver) ||
                (position.getSecurity() instanceof Forex) ? 0d :
                DoubleMath.round(DoubleMath.mul(price, quantity, multiplier,
                        (OrderPart.BuySellIndicator.Buy == buySellInd) ? -1d : 1d), 2);
    }

    @Override
    public double calcCATEffect(double cashEffect) {
        return 0d;
    }

    @Override
    public double calcCAWEffect(double cashEffect) {
        return 0d;
    }

    public OrderPart.BuySellIndicator getBuySellInd() {
        return buySellInd;
    }

    public void setBuySellInd(OrderPart.BuySellIndicator buySellInd) {
        this.buySellInd = buySellInd;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }
}
