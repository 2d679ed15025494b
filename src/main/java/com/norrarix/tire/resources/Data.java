/*
 * Resource holding a single string payload, exposed read-only through getData.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

public class Data extends Resource {
	
	private String data;
	
	public String getData() {
		return data;
	}
	
}
