/*
 * Sends one HTTP request built from an object and reads the reply. packRequest turns the object
 * into JSON, encrypts it and sets the URL. One of the execute methods then adds the encrypted text
 * as the "data" parameter, sends the request and stores the status and body. unpackResponse
 * decrypts that body and turns it into an object. Parameters, headers and the last response live
 * in the instance, so the calls must come in that order and one instance serves one request at a
 * time.
 */
package com.norrarix.tire.internet;

import com.norrarix.tire.crypto.SecureCipher;
import com.norrarix.tire.resources.Data;
import com.norrarix.tire.resources.ErrorResponse;
import com.norrarix.tire.utils.DeviceUtils;
import com.norrarix.tire.utils.Logger2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RestClient {

    /**
     * Each name appears at most once, since addParameters drops older pairs with the same name;
     * "data" is replaced on every execute.
     */
    private ArrayList<NameValuePair> parameters;
    private ArrayList<NameValuePair> httpRequestHeaders;
    private String url;
    private int responseCode;
    private String responseStatus;

    private HttpClient httpClient;

    /**
     * Only overwritten when a response has a body, so a reply without one leaves the previous text
     * in place.
     */
    private String responseString;

    private String encryptedResource;

    protected String tag;

    public RestClient() {
	parameters = new ArrayList<NameValuePair>();
	httpRequestHeaders = new ArrayList<NameValuePair>();
	url = null;
	responseCode = -1;
	responseStatus = null;
	responseString = null;
	encryptedResource = null;
    }

    public RestClient(String url) {
	this();
	tag = this.getClass().getSimpleName();
	this.url = url;
    }

    /**
     * Reads the whole stream line by line and ends each line with "\n", so "a\r\nb" becomes
     * "a\nb\n". On a read error it logs the error and returns what was read so far.
     */
    private static String convertStreamToString(InputStream is) {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	StringBuilder sb = new StringBuilder();

	String line = null;
	try {
	    while ((line = reader.readLine()) != null) {
		sb.append(line + "\n");
	    }
	    is.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return sb.toString();
    }

    private void setupClient() {
	BasicHttpParams httpParameters = new BasicHttpParams();

	// Set the timeout in milliseconds until a connection is established.
	int timeoutConnection = 60000;
	HttpConnectionParams.setConnectionTimeout(httpParameters,
		timeoutConnection);
	// Set the default socket timeout (SO_TIMEOUT)
	// in milliseconds which is the timeout for waiting for data.
	int timeoutSocket = 60000;
	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	// A new client is built for every request, so each call gets its own one-minute connect and
	// read timeouts.
	httpClient = new DefaultHttpClient(httpParameters);
    }

    /**
     * Removes every header with the same name before adding, so the last value given wins.
     */
    public void addHeader(String name, String value) {
	for (Iterator<NameValuePair> it = this.httpRequestHeaders.iterator(); it
		.hasNext();) {
	    NameValuePair pair = it.next();
	    if (pair.getName().equals(name)) {
		it.remove();
	    }
	}
	this.httpRequestHeaders.add(new BasicNameValuePair(name, value));
    }

    public void addParameters(String name, String value) {
	for (Iterator<NameValuePair> it = this.parameters.iterator(); it
		.hasNext();) {
	    NameValuePair pair = it.next();
	    if (pair.getName().equals(name)) {
		it.remove();
	    }
	}
	this.parameters.add(new BasicNameValuePair(name, value));
    }

    public int executeGET() throws IOException {
	addParameters("data", encryptedResource);

	// Appends the query mark once; a URL that already ends in "?" is used as it is.
	if (!url.endsWith("?")) {
	    url += "?";
	}

	Gson gson = new Gson();
	// The pair list is sent as Gson JSON text, URL-encoded, directly after '?', not as name=value
	// pairs.
	String parametersString = gson.toJson(parameters);

	HttpGet request = new HttpGet(url + URLEncoder.encode(parametersString, "UTF-8"));

	return executeRequest(request);
    }

    public int executePOST() throws IOException {
	addParameters("data", encryptedResource);

	HttpPost request = new HttpPost(url);

	// Never empty here because "data" was just added, so the form body is always set.
	if (!parameters.isEmpty()) {
	    request.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));
	}

	return executeRequest(request);
    }

    public int executePOSTUpload() throws IOException {
	addParameters("data", encryptedResource);

	HttpPost request = new HttpPost(url);

	if (!parameters.isEmpty()) {
	    MultipartEntity entity = new MultipartEntity(
		    HttpMultipartMode.BROWSER_COMPATIBLE);
	    String key, value;
	    AbstractContentBody contentBody;

	    for (NameValuePair entry : parameters) {
		key = entry.getName();
		value = entry.getValue();
		contentBody = null;

		// A "file" value is a storage path; a missing file is left out of the upload without an
		// error, and every other pair becomes a text part.
		if (key.equals("file")) {
		    File uploadFile = DeviceUtils.getStorageFile(value);
		    if (!uploadFile.exists()) {
			continue;
		    }
		    key = "file";
		    contentBody = new FileBody(uploadFile);
		} else {
		    contentBody = new StringBody(value);
		}

		entity.addPart(key, contentBody);
	    }

	    request.setEntity(entity);
	}

	return executeRequest(request);
    }

    public int executeRequest(HttpUriRequest request) throws IOException {
	try {

	    setupClient();

	    // Headers are copied onto each request, so headers added earlier also go out on later
	    // requests from this instance.
	    for (NameValuePair header : httpRequestHeaders) {
		request.addHeader(header.getName(), header.getValue());
	    }

	    HttpResponse response = httpClient.execute(request);

	    this.responseCode = response.getStatusLine().getStatusCode();

	    Logger2.logWtf("--responseCode--",
		    String.format("responseCode = %d", this.responseCode));

	    this.responseStatus = response.getStatusLine().getReasonPhrase();

	    Logger2.logWtf("--responseStatus--",
		    String.format("responseStatus = %s", this.responseStatus));

	    HttpEntity entity = response.getEntity();

	    if (entity != null) {
		InputStream instream = entity.getContent();
		this.responseString = convertStreamToString(instream);

		Logger2.info("--responseString--", String.format(
			"responseString = %s", this.responseString));

		// Closing the input stream will trigger connection release
		instream.close();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    // Shuts down this call's connection manager before passing the exception on to the caller.
	    httpClient.getConnectionManager().shutdown();

	    throw e;
	}
	return responseCode;
    }

    public String getErrorMessage() {
	return responseStatus;
    }

    public ArrayList<NameValuePair> getParameters() {
	return parameters;
    }

    public int getResponseCode() {
	return responseCode;
    }

    public String getResponseString() {
	return responseString;
    }

    public void packRequest(String url, Object object,
	    boolean exclusionStrategy) {
	Gson gson;

	if (exclusionStrategy)
	    gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
		    .create();
	else
	    gson = new Gson();

	String data = gson.toJson(object);

	this.encryptedResource = SecureCipher.encrypt(data);

	Logger2.logWtf("<<resquest parameters>>", data);

	setUrl(url);

	Logger2.logWtf("<<url>>", url);
    }

    public void setUrl(String url) {
	this.url = url;
    }

    public Object unpackResponse(Class<?> resultType) {
	Gson gson = new Gson();

	// The reply is first read as a Data wrapper; when that yields an object, its field is
	// decrypted and replaces responseString, so the steps below see the plain JSON.
	Object responseData = gson.fromJson(this.responseString, Data.class);
	if (responseData != null) {
	    String data = ((Data) responseData).getData();
	    this.responseString = SecureCipher.decrypt(data);
	    // The decrypted payload may hold tokens and keys, so only its size is logged
	    Logger2.logWtf("<<responseString>>", String.format(
		    "responseString length = %d",
		    this.responseString == null ? 0 : this.responseString
			    .length()));

	}

	// Any body containing the text "error": is read as an ErrorResponse, whatever resultType was
	// asked for; with no resultType the JSON becomes a HashMap.
	if (this.responseString.contains("\"error\":")) {
	    responseData = gson.fromJson(this.responseString,
		    ErrorResponse.class);
	} else {
	    if (resultType == null) {
		responseData = gson.fromJson(this.responseString, HashMap.class);
	    } else {
		responseData = gson.fromJson(this.responseString, resultType);
	    }
	}
	return responseData;
    }
}
