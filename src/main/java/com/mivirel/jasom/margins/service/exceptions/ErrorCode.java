/*
 * Fixed catalog of margin-service error codes, each pairing a numeric error number with a
 * human-readable description; toString joins both, so a code can be embedded directly in the text
 * that MarginsError.getMessage builds.
 */
package com.mivirel.jasom.margins.service.exceptions;

public enum ErrorCode {
	
		SERVICE_EXCEPTION( 200, "Internal service error:"),
		DATA_UNAVAILABLE( 101, "The data you requested is unavailable"),
		SERVICE_UNAVAILABLE( 201, "The service you requested is not available:"),
		
		SECURITY_NOT_FOUND( 301, "Security not found"),
		INVALID_SECURITY( 302, "Invalid Security. Missing essential fields"),	

		SUBACCOUNT_NOT_FOUND( 401, "Subaccount not found" ),
		OVER_FLATTEN( 402, "Flatten Order has more quantity then existing position."),
		
		REQUIRED_FIELD( 502, "Missing Required Field"),
		DEFAULT_FIELD( 503, "Missing Field set to default value"),
		
		NAKED_POSITION( 601, "Account is holding a naked position."),
		WILL_CREATE_BOX( 602, "Order Execution will create Short Against Box." ),
		WILL_BREAK_BOX( 603, "Order Execution will break Short Against Box." ),
		UNMATCHED_LONG_OPTION( 604, "Account is holding an unmatched long option." );
		
		private String description;
		private int errorNumber;
		
		ErrorCode(int errorNumber, String description) {
			this.description = description;
			this.errorNumber = errorNumber;
		}
		
		public String getDescription() {
			return description;
		}
		
		public int getErrorNumber() {
			return errorNumber;
		}
		
		/**
		 * Renders, for example, SUBACCOUNT_NOT_FOUND as ErrorCode#401[Subaccount not found]; every
		 * MarginsError message starts with this form.
		 */
		public String toString() {
			return "ErrorCode#" + getErrorNumber() + "[" + getDescription() + "]";
		}
	
	
}
