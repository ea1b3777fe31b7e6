/*
 * Carries one margin error or warning: a code, a severity level, a category, the object it came
 * from and free text. getMessage joins these into a single line. The static addWarning helper
 * turns a caught exception into an Error-level SERVICE_EXCEPTION entry, stamped with the current
 * time and holding the full stack trace, and appends it to the caller's list.
 */
package com.mivirel.jasom.margins.service.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MarginsError {
	

	
	public enum Type {
		SECURITY, POSITION, ORDER, ACCOUNT, OTHER;
	}
	public enum ErrorLevel{
		Error, Warning, Conditional, Defaulting, Informational;
	}
	/**
	 * SimpleDateFormat is not thread-safe, so getCurrentDateTimeString locks on this shared
	 * instance while formatting.
	 */
	private static final SimpleDateFormat DATE_FORMAT =  new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.SSS z");
	ErrorCode errorCode;
	ErrorLevel errorLevel;
	Type type;
	Object source;
	String message;

	public MarginsError(ErrorCode errorCode, ErrorLevel errorLevel, Type type, Object source, String message) {
		this.errorCode = errorCode;
		this.errorLevel = errorLevel;
		this.type = type;
		this.source = source;
		this.message = message;
		
	}
	
	public MarginsError.ErrorLevel getErrorLevel() {
		return errorLevel;
	}
	
	public void setErrorLevel(MarginsError.ErrorLevel type) {
		this.errorLevel = type;
	}
	
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public Object getSource() {
		return source;
	}
	
	public void setSource(Object source){
		this.source = source;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getMessage() {
		// Example: code SUBACCOUNT_NOT_FOUND, type ACCOUNT and message x give
		// ErrorCode#401[Subaccount not found],Source Type#ACCOUNT: x.
		return errorCode.toString() + ",Source Type#" + this.type + ": " + this.message;
	}
		
	public void setMessage(String message) {
		this.message = message;
	}


		
	public static String getCurrentDateTimeString() {  
	synchronized (DATE_FORMAT) {
		return DATE_FORMAT.format(new Date());
	}
	
	}

	public static void addWarning(List<MarginsError> warnings, Exception e, String id) {
		Writer execeptionWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(execeptionWriter);
		// The stack trace is captured as text so it travels inside the stored message; the same
		// trace is also printed to standard error below.
		e.printStackTrace(printWriter);
		
		id = "[" + getCurrentDateTimeString() + "] " + id;
		warnings.add(new MarginsError(ErrorCode.SERVICE_EXCEPTION, 
				MarginsError.ErrorLevel.Error, MarginsError.Type.OTHER, e, id + "    " + execeptionWriter.toString()));
		System.err.println(id);
		e.printStackTrace();
		
	}
}
