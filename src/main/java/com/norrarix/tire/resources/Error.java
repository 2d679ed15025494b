/*
 * Resource describing an error as nested objects: an ErrorPortions holding an ErrorMessage, which
 * declares no fields. getMessage reads through the portions object, so it throws if none was set.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

public class Error extends Resource {
	
	public static final int ERROR_CODE_403 = 403;
	
	private ErrorPortions error;
	
	public ErrorPortions.ErrorMessage getMessage() {
		return error.getMessage();
	}
	
	public ErrorPortions getPortions() {
		return error;
	}
	
	public static class ErrorPortions {
		
		private ErrorMessage message;
		
		public ErrorMessage getMessage() {
			return message;
		}
		
		public static class ErrorMessage {
			
		}
	}
}
