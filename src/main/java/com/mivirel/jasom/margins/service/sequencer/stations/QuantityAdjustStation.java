/*
 * Applies a stock transaction's position to the projected account. It finds or creates the target
 * sub-account and merges the transaction into any existing position on the same security. It
 * copies the merged requirements back onto the transaction, prices and stores the merged position,
 * then adjusts cash. For a mutual-fund sell flagged for margin whose security is also held in
 * Cash, a second merge is done in the Cash sub-account and the margin-side result is reversed and
 * zeroed.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.calculator.DoubleMath;
import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.MutualFund;
import com.mivirel.jasom.margins.service.domain.Position;
import com.mivirel.jasom.margins.service.domain.StockTransaction;
import com.mivirel.jasom.margins.service.domain.SubAccount;

public class QuantityAdjustStation extends PortfolioEffect {

    public QuantityAdjustStation(MarginResult marginResult) {
        super(marginResult);
    }

    @Override
    protected void apply() {
        MarginResult marginResult = getMarginResult();
        Account projectedAccount = marginResult.getProjectedAccount();
        // A transaction that is not a StockTransaction fails this cast, and execute turns the
        // exception into a warning.
        StockTransaction stockTransaction = (StockTransaction) marginResult.getTransaction();
        Position transactionPosition = stockTransaction.getPosition();
        SubAccount subAccount = checkSubAccount(transactionPosition.getSubAccountType());
        // Null when the sub-account does not yet hold this security.
        Position originalPosition = subAccount.getPositionBySecurity(transactionPosition.getSecurity());

        // When an original position exists, this call removes it from the sub-account, so until
        // the add below the sub-account holds neither the old nor the merged position.
        Position adjustedPosition = getAdjustedPosition(transactionPosition, subAccount,
                originalPosition, stockTransaction.isMFSellInMarginSubaccount());


        // These are null when the merge flipped the position to the other side, because
        // createAdjustedPosition clears them then.
        transactionPosition.setRegTRequirement(adjustedPosition.getRegTRequirement());
        transactionPosition.setMaintRequirement(adjustedPosition.getMaintRequirement());
        transactionPosition.setSRORequirement(adjustedPosition.getSRORequirement());


        try {
            adjustedPosition.initWithAccountValue(projectedAccount);
            adjustedPosition.setPricing(marginResult,false);
        } catch (RuntimeException e) {
            // Pricing failed: the original is put back so the security is not missing from the
            // sub-account, and the exception is rethrown for execute to record.
            if (originalPosition != null) {
                subAccount.addPosition(originalPosition);
            }
            throw e;
        }
        subAccount.addPosition(adjustedPosition);
        // Cash is adjusted only once the merged position has been priced and stored.
        stockTransaction.adjustCash(marginResult);
    }

    private Position getAdjustedPosition (Position transactionPosition,
                                          SubAccount subAccount,
                                          Position originalPosition,
                                          boolean isSellMFInMargin)
    {
        // Cleared first because createAdjustedPosition sets it only when the transaction offsets
        // an opposite-side holding.
        transactionPosition.setIsFlatten(false);
        Position adjustedPosition  = createAdjustedPosition(transactionPosition,originalPosition,subAccount);

        // if its a MF trade putting into margin and we have application level the marginCash subAccount has been created , then create a MF sell in cash if needed

        if (   adjustedPosition.isBuy() == transactionPosition.isBuy()  &&   isSellMFInMargin      )
        {
            // Reached only when the merge kept the transaction's side and the transaction is
            // flagged as a mutual-fund sell in margin. No Cash sub-account is created here;
            // without one, or without a Cash holding of the security, nothing more happens.
            SubAccount cashSubAccount = getMarginResult().getProjectedAccount().getSubAccountByType(
                    SubAccount.SubAccountType.Cash);

            if (cashSubAccount != null) {

               Position theOriginalPosition = cashSubAccount.getPositionBySecurity (transactionPosition.getSecurity());
               if (theOriginalPosition != null)
               {

                    SubAccount.SubAccountType transactionSubAccountType = transactionPosition.getSubAccountType ();
                    double transactionQuantity = transactionPosition.getSecurityQuantity();

                    // The transaction is pointed at Cash, with the adjusted quantity, only long
                    // enough to reuse createAdjustedPosition(). Its type and quantity are restored
                    // below, also when an exception is thrown in between.
                    try {
                        transactionPosition.setSubAccount(SubAccount.SubAccountType.Cash);
                        transactionPosition.setSecurityQuantity(adjustedPosition.getSecurityQuantity());
                        // This merge removes the Cash holding from cashSubAccount, and the add
                        // below puts the merged one back.
                        Position theAdjustedPosition = createAdjustedPosition(transactionPosition,theOriginalPosition,cashSubAccount);
                        theAdjustedPosition.initWithAccountValue(getMarginResult().getProjectedAccount());
                        theAdjustedPosition.setPricing(getMarginResult(),false);
                        cashSubAccount.addPosition(theAdjustedPosition);
                    } finally {
                        transactionPosition.setSubAccount  (transactionSubAccountType);
                        transactionPosition.setSecurityQuantity(transactionQuantity);
                    }

                    // Now manipulate the original position : switch the long short indicator and set quantity to zero so tha the position does not have
                    // any impact on the matching and on the rreqs
                    adjustedPosition.setLongShortIndicator(adjustedPosition.getLongShortIndicator().reverse());
                    adjustedPosition.setSecurityQuantity(0);

               }
            }

        }
        return adjustedPosition;
    }

    /**
     * Merges a transaction position into an existing one, or clones the transaction when there is
     * none. Same side adds quantities: long 100 plus long 30 gives long 130. Opposite sides flag
     * the transaction as flattening and keep the absolute difference. Long 100 against short 30
     * gives long 70. Against short 150 the side reverses, giving short 50 with requirements
     * cleared. Against short 100 it gives long 0.
     */
    private Position createAdjustedPosition(Position transactionPosition,
                                          Position originalPosition, SubAccount subAccount)
    {
        Position adjustedPosition = null;
        if (originalPosition == null){
            adjustedPosition = (Position) transactionPosition.clone();

            }
        else {
            boolean isMFInMargin = false;

            if (    (transactionPosition.getSecurity() instanceof MutualFund) &&
                    (transactionPosition.getSubAccountType() == SubAccount.SubAccountType.Margin)
               )
                isMFInMargin = true;

            adjustedPosition = (Position) originalPosition.clone();
            // The original is taken out of the sub-account here; callers add the merged result
            // back.
            subAccount.getPositions().remove(originalPosition);
            
            double originalQuantity = adjustedPosition.getSecurityQuantity();

            double adjustQuantity = transactionPosition.getSecurityQuantity();
            if (adjustedPosition.getLongShortIndicator() ==
                transactionPosition.getLongShortIndicator()) {
                // Aged quantities are combined only for a mutual fund traded in the Margin
                // sub-account.
                if (isMFInMargin)
                    adjustedPosition.setAgedQuantity(DoubleMath.add(adjustedPosition.getAgedQuantity(),transactionPosition.getAgedQuantity()));
                adjustedPosition.setSecurityQuantity(DoubleMath.add(originalQuantity, adjustQuantity));

                }
            else {
                transactionPosition.setIsFlatten(true);
                // The test is strictly greater, so an exact offset keeps the original side with
                // quantity zero.
                if (adjustQuantity > originalQuantity) {
                    adjustedPosition.setLongShortIndicator(adjustedPosition.getLongShortIndicator().reverse());
                    adjustedPosition.setRegTRequirement(null);
                    adjustedPosition.setMaintRequirement(null);
                    adjustedPosition.setSRORequirement(null);
                }

                //make adjustment if we are flattening a margin mF position. For trade selling a margin MF in excess of its holdings just record holdings.
                // For MF transactions not in margin age bucket adjustment is not needed.
                if (isMFInMargin ) {

                    // On a sell, the transaction's own aged quantity is capped at the holding's.
                    // Selling 80 aged against 50 held makes the transaction record 50 and drops
                    // the holding's aged quantity to 0.
                    if ( (!transactionPosition.isBuy()) && transactionPosition.getAgedQuantity() > adjustedPosition.getAgedQuantity() )
                        transactionPosition.setAgedQuantity(adjustedPosition.getAgedQuantity());

                    adjustedPosition.setAgedQuantity(DoubleMath.sub(adjustedPosition.getAgedQuantity(),transactionPosition.getAgedQuantity()));
                   
                }
                adjustedPosition.setSecurityQuantity(Math.abs(DoubleMath.sub(originalQuantity,
                        adjustQuantity)));
            }
        }
        return adjustedPosition;
    }
}
