/*
 * Base for the steps of a margin calculation chain; each step holds a shared MarginResult and a
 * link to the next step. execute runs the subclass's apply and records any exception as a warning
 * in the result's error list, tagged with the concrete class name. It then runs the next step, so
 * a failing step does not stop later ones. checkSubAccount gives subclasses a sub-account of the
 * projected account, creating and registering a defaulted one when it is absent.
 */
package com.mivirel.jasom.margins.service.sequencer.stations;

import com.mivirel.jasom.margins.service.domain.Account;
import com.mivirel.jasom.margins.service.domain.MarginResult;
import com.mivirel.jasom.margins.service.domain.SubAccount;
import com.mivirel.jasom.margins.service.exceptions.ErrorCode;
import com.mivirel.jasom.margins.service.exceptions.MarginsError;

public abstract class PortfolioEffect {

	private PortfolioEffect next;
    private MarginResult marginResult;

    public PortfolioEffect(MarginResult marginResult)
    {
        this.marginResult = marginResult;
    }

	public void execute()
	{
		try
		{
			apply();
		}
		catch(Exception e)
		{
			MarginsError.addWarning(getMarginResult().getErrors(), e, getClass().getSimpleName());
		}

		// The next step is called from inside this one, so the call stack grows by one frame per
		// step in the chain.
		if(getNext() != null)
			getNext().execute();
	}

	protected abstract void apply();

	public PortfolioEffect getNext()
	{
		return next;
	}

	public boolean isFinal()
	{
		return (getNext() == null);
	}

	public void setNext(PortfolioEffect next)
	{
		this.next = next;
	}

    public MarginResult getMarginResult() {
        return marginResult;
    }

    public void setMarginResult(MarginResult marginResult) {
        this.marginResult = marginResult;
    }

    protected SubAccount checkSubAccount(SubAccount.SubAccountType subAccountType)
    {
        Account account = marginResult.getProjectedAccount();
        SubAccount subAccount = account.getSubAccountByType(subAccountType);
        if(subAccount == null)
        {
            subAccount = new SubAccount(subAccountType);
            // Enum compareTo compares declaration order, so this informational warning is added
            // only when the result's error level is declared at or after Informational.
            if(MarginsError.ErrorLevel.Informational.compareTo(getMarginResult().getErrorLevel()) <= 0)
                marginResult.addWarnings(new MarginsError(ErrorCode.SUBACCOUNT_NOT_FOUND, MarginsError.ErrorLevel.Informational,
                    MarginsError.Type.OTHER, subAccount, "New " + subAccountType.toString() + " SubAccount created for the Transaction"));
            new DefaultValueStation(marginResult).applyValue(subAccount);
            subAccount.clearValuesMap(account.getTradingFundsType());
            account.addSubAccount(subAccount);
        }

        return subAccount;
    }
}
