/*
 * Replaces the stock calculator's zero CAT/CAW rules: buys pass the cash effect through to both,
 * and trade sells add to CAT the proceeds of the quantity held in the transaction's sub-account.
 * The parent's execute calls both with the cash effect it computed.
 */
package com.mivirel.jasom.margins.service.calculator.cash.trasaction.stock;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.OrderPart;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.Transaction;

public class CRTCashCalculator extends DefaultCashCalculator {

    /**
     * Creates a new instance of CRTCashCalculator.
     *
     * @param transaction Transaction to calculate the Cash Available to Withdraw/Trade amounts with.
     */
    public CRTCashCalculator(Account account, StockTransaction transaction) {
        super(account, transaction);
    }

    @Override
    public double calcCATEffect(double cashEffect) {
        double CAT = 0D;
        if (OrderPart.BuySellIndicator.Buy == getBuySellInd())
            CAT = cashEffect;
        else if (OrderPart.BuySellIndicator.Sell == getBuySellInd() &&
                (getTransaction().getTransactionType() == Transaction.TransactionType.Trade)) {
            // The holding is looked up in the account by sub-account type and security, not taken
            // from the transaction's own position.
            Position subAccountPosition = getAccount().getPositionInSubAccount(getTransaction().getSubAccountType(), getTransaction().getPosition().getSecurity());
            double positionQty =  subAccountPosition == null ?
                            (getTransaction().getPosition().getSecurity().isOption()) ? Double.MAX_VALUE : 0D
                        :
                            DoubleMath.sub(subAccountPosition.getSettledQuantity(), subAccountPosition.getUnsettledSellQuantity());
            // Price 20, quantity 50, multiplier 100 and 30 available give CAT 60000.00 (20 × 30 ×
            // 100); an option with no position uses the full 50.
            if (positionQty > 0)
                CAT = DoubleMath.round(DoubleMath.mul(getPrice(), Math.min(getQuantity(), positionQty), getMultiplier()), 2);
        }
        return CAT;
    }

    @Override
    public double calcCAWEffect(double cashEffect) {
        double CAW = 0d;
        if (OrderPart.BuySellIndicator.Buy == getBuySellInd())
            CAW = cashEffect;
        return CAW;
    }
}
