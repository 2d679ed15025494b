/*
 * Provides the common base of web request and response bodies and the server endpoints they go to.
 * Each Endpoint reads the base URL anew on every toString, so a changed BASEURL preference applies
 * to later requests.
 */
package com.norrarix.tire.utils;

import com.norrarix.tire.R;

/**
 * Base of the web request and response types in com.norrarix.tire.resources; Gson serialises the
 * subclasses' own fields.
 */
public class Resource {

    public Resource() {}

    /**
     * Server endpoints; toString() is the absolute URL: the base URL (pref "BASEURL", else the
     * string resource base_url) followed by the path.
     */
    public enum Endpoint {
        UserLogin("user/login"),
        Sync("sync"),
        FileUpload("file/upload"),
        FileDownload("file/download");

        private final String path;

        Endpoint(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // The path is appended with no separator.
            return Application.getPreferences().getString("BASEURL", Application.getString(R.string.base_url)) + path;
        }
    }
}
