/*
 * Resource wrapping an error with a code, a type and a message of cause, detail and root, plus
 * constants for HTTP status codes 401, 404 and 500.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

public class ErrorResponse extends Resource {
	
	public static final int ERROR_CODE_401 = 401;
	public static final int ERROR_CODE_404 = 404;
	public static final int ERROR_CODE_500 = 500;
	
	private Error error;
	
	/**
	 * Reads through both the error and its message, so it throws NullPointerException if either is
	 * absent.
	 */
	public String getDetail() {
		return error.message.detail;
	}
	
	public Error getError() {
		return error;
	}
	
	public class Error {
		int code;
		Message message;
		String type;
		
		public int getCode() {
			return code;
		}
		
		public Message getMessage() {
			return message;
		}
		
		public String getType() {
			return type;
		}
		
		public class Message {
			String cause;
			public String detail;
			String root;
			
			public String getCause() {
				return cause;
			}
			
			public String getDetail() {
				return detail;
			}
			
			public String getRoot() {
				return root;
			}
		}
	}
	
}
