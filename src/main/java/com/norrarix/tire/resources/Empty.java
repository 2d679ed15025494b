/*
 * Resource subclass with no fields or behaviour of its own.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

public class Empty extends Resource {
	
	public Empty() {}
	
}
