/*
 * Resource carrying one string payload, readable through getData.
 */
package com.norrarix.tire.resources;

import com.norrarix.tire.utils.Resource;

public class Response extends Resource {

    private String data;

    public String getData() {
        return data;
    }
}
