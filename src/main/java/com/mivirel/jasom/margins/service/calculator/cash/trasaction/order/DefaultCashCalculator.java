/*
 * Computes cash, CAT and CAW effects for an order. execute gives Exchange orders zero effects.
 * Otherwise it uses a known net amount, or when that is NaN it walks each order part. For each
 * part it loads the part, price, quantity, multiplier, side and position, which calcCashEffect and
 * the CAT/CAW hooks read, and sums their results. The side left set at the end is passed to
 * applyCommissionFees.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.order;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.calculator.cash.BaseCashCalculator;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.Forex;
import com.mivirel.jasom.margins.service.domain.Order;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.OrderTransaction;
import com.mivirel.jasom.margins.service.domain.Position;

public class DefaultCashCalculator extends BaseCashCalculator<OrderTransaction> {

    /**
     * Per-part working state, overwritten on each loop pass in execute; calcCashEffect and the
     * CAT/CAW hooks depend on it being set before they run.
     */
    private double price;
    private double quantity;
    private double multiplier;
    private Position position;
    private OrderPart.BuySellIndicator buySellInd;
    private OrderPart part;
    private Order order;
    private double netAmount;

    /**
     * Creates a new instance of DefaultCashCalculator.
     *
     * @param transaction order transaction entity to get info
     */
    public DefaultCashCalculator(Account account, OrderTransaction transaction) {
        // The delegated constructor first sets netAmount from the order; the transaction's net
        // amount then replaces it.
        this(account, transaction.getOrder());
        netAmount = transaction.getNetAmount();
    }

    public DefaultCashCalculator(Account account, Order order) {
        // No transaction is handed to the base class; all data comes from the order.
        super(account, null);
        this.order = order;
        netAmount = order.getNetOrderAmount();
        setCommissionFees(order.getCommissionFeesAmount());
    }

    @Override
    public void execute() {
        double totalCashEffect = 0d;
        double cashEffect = 0d;
        double totalCATEffect = 0d;
        double totalCAWEffect = 0d;
        // Exchange orders leave all three totals at zero and the side as last set (null on a fresh
        // instance), yet applyCommissionFees is still called.
        if (Order.OrderInstruction.Exchange != order.getInstruction()) {
            // NaN marks an unknown net amount, so the effects are rebuilt part by part.
            if (Double.isNaN(netAmount)) {
                for (OrderPart part : order.getOrderParts()) {
                    setPart(part);
                    setMultiplier(part.getSecurity().getSecurityMultiplier());
                    setPrice(part.getTransactionPrice());
                    setQuantity(part.getSecurityQuantity());
                    setBuySellInd(part.getInstruction());

                    cashEffect = calcCashEffect();
                    totalCashEffect = DoubleMath.add(totalCashEffect, cashEffect);

                    // The position must be set before the CAT/CAW hooks run, since the CRT
                    // subclass's sell rule reads it.
                    Position position = getAccount().getPositionInSubAccount(part.getSubAccountType(), part.getSecurity());
                    setPosition(position);

                    totalCATEffect = DoubleMath.add(totalCATEffect, calcCATEffect(cashEffect));
                    totalCAWEffect = DoubleMath.add(totalCAWEffect, calcCAWEffect(cashEffect));
                }
                // For multi-part orders the overall side comes from the net total: parts -1000 and
                // +400 give -600, so Buy; zero or more means Sell. A single-part order keeps that
                // part's side.
                if (order.getOrderParts().size() > 1)
                    setBuySellInd((totalCashEffect >= 0) ? OrderPart.BuySellIndicator.Sell : OrderPart.BuySellIndicator.Buy);

            } else {
                // With a known net amount the CAT/CAW hooks are bypassed. A non-negative amount is
                // treated as a sell with CAW 0, a negative one as a buy that also reduces CAW; CAT
                // equals the amount either way.
                if (netAmount >= 0) {
                    totalCashEffect = netAmount;
                    totalCATEffect = totalCashEffect;
                    setBuySellInd(OrderPart.BuySellIndicator.Sell);
                } else {
                    totalCashEffect = netAmount;
                    totalCATEffect = totalCashEffect;
                    totalCAWEffect = totalCashEffect;
                    setBuySellInd(OrderPart.BuySellIndicator.Buy);
                }
            }
        }

        setCashEffect(totalCashEffect);
        setCATEffect(totalCATEffect);
        setCAWEffect(totalCAWEffect);
        applyCommissionFees(getBuySellInd());
    }

    @Override
    public double calcCashEffect() {
        return calcCashEffect(price);
    }

    /**
     * Forex parts move no cash. Otherwise the effect is price × quantity × multiplier, negated for
     * buys and rounded to 2 places: buying 100 at 12.345 with multiplier 1 gives -1234.50. This
     * requires part to be set.
     */
    public double calcCashEffect(double thePrice) {
        return (part.getSecurity() instanceof Forex) ? 0d :
                DoubleMath.round(DoubleMath.mul(thePrice, quantity, multiplier,
                        (OrderPart.BuySellIndicator.Buy == buySellInd) ? -1d : 1d), 2);
    }


    /**
     * The default rule adds nothing to CAT or CAW on the per-part path; subclasses override it.
     */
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

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public OrderPart getPart() {
        return part;
    }

    public void setPart(OrderPart part) {
        this.part = part;
    }
}
