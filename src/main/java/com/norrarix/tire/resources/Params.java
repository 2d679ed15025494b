/*
 * Builds a string-keyed parameter map. addParam returns the same instance so calls can chain, and
 * a repeated key replaces the earlier value.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

import java.util.HashMap;

public class Params extends Resource {
	
	private HashMap<String, Object> params;
	
	public Params() {
		this.params = new HashMap<>();
	}
	
	public Params addParam(String key, Object val) {
		params.put(key, val);
		return this;
	}
	
	public HashMap<String, Object> getParams() {
		return params;
	}
	
}
