/*
 * Turns any throwable that escapes a thread into a SERVICE_EXCEPTION entry (level Error, type
 * OTHER) on the shared MarginResult, with the account ID prefixed to the exception's message.
 */
package com.mivirel.jasom.margins.service.exceptions;

import com.mivirel.jasom.margins.service.domain.MarginResult;

public class MarginUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private String accountID;

	private MarginResult result;

	public MarginUncaughtExceptionHandler(String accountID, MarginResult result) {
		this.accountID = accountID;
		this.result = result;
	}

	public void uncaughtException(Thread t, Throwable e) {

		result.addException(new MarginsError(ErrorCode.SERVICE_EXCEPTION,
				MarginsError.ErrorLevel.Error, MarginsError.Type.OTHER, e, accountID + "    "
						+ e.getMessage()));
	}
}
