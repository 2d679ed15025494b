/*
 * Stand-in of the maker's cloud service (the real service can't be had). A small HTTP server of
 * its own that speaks the app's transport: form field "data" = SecureCipher.encrypt(json), answer
 * {"data": SecureCipher.encrypt(replyJson)}, errors included. It keeps accounts, cars, sensors,
 * tire sensors, shares and photos in memory (optionally in a JSON file) and serves user/login,
 * sync, file/upload, file/download and elevation, and session/revoke (ends an account's sessions).
 */
package com.norrarix.tire.stubs;

import com.norrarix.tire.crypto.SecureCipher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final List<String> SENSOR_KEYS = Arrays.asList("airpair", "tirePos");
    private static final List<String> TIRE_KEYS = Arrays.asList("airpair", "tireAirpair", "tirePos");

    /** Elevation points the stand-in knows: latitude, longitude, metres. The nearest one answers. */
    private static final double[][] ELEVATIONS = {
	    { 0, 0, 0 },
	    { 51.5072, -0.1276, 11 },
	    { 48.8566, 2.3522, 35 },
	    { 52.3676, 4.9041, -2 },
	    { 47.3769, 8.5417, 408 },
	    { 46.0207, 7.7491, 1608 },
	    { 59.9139, 10.7522, 23 },
	    { 39.7392, -104.9903, 1609 },
	    { 37.3861, -122.0839, 32 },
	    { 40.7128, -74.0060, 10 },
	    { 19.4326, -99.1332, 2240 },
	    { -16.4897, -68.1193, 3640 },
	    { 27.7172, 85.3240, 1400 },
	    { 35.6762, 139.6503, 40 },
	    { 25.0330, 121.5654, 9 },
	    { -33.8688, 151.2093, 58 },
    };

    /** Everything the service keeps; written whole to the state file after each change. */
    static class State {
	Map<String, Account> accounts = new LinkedHashMap<>();
	Map<String, Session> sessions = new LinkedHashMap<>();
	/** Cars by airpair, as the owner holds them (email = owner, ownership 1). */
	Map<String, Map<String, String>> cars = new LinkedHashMap<>();
	List<Map<String, String>> sensors = new ArrayList<>();
	List<Map<String, String>> tireSensors = new ArrayList<>();
	/** Share rows as the app holds them: email = the sharee, airpair, ownership "0". */
	List<Map<String, String>> shares = new ArrayList<>();
	/** Records waiting for each account, in order; a session takes those after its cursor. */
	List<Entry> feed = new ArrayList<>();
	/** Uploaded photos by name, Base64. */
	Map<String, String> files = new LinkedHashMap<>();
	long seq;
    }

    static class Account {
	String email;
	String secretKey;
	int tcAgreed;
	Map<String, String> profile = new LinkedHashMap<>();
    }

    /** One sign-in of one install; each has its own token and place in the feed. */
    static class Session {
	String token;
	String email;
	long cursor;
    }

    static class Entry {
	long seq;
	String email;
	String origin;
	Record record;
    }

    /** The wire record, the app's AppLog expose set. */
    static class Record {
	int action;
	String tableName;
	String jValues;
	String jConditions;
    }

    private HttpServer server;
    private File stateFile;
    private State state = new State();
    /** Sync requests served since start. */
    private int syncs;

    public static void main(String[] args) throws IOException {
	int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
	CloudServer cloud = start(port, args.length > 1 ? new File(args[1]) : null);
	System.out.println("CloudServer listening on port " + cloud.getPort());
    }

    /** Starts a server on the port (0 = a free port). */
    public static CloudServer start(int port) throws IOException {
	return start(port, null);
    }

    public static CloudServer start(int port, File stateFile) throws IOException {
	CloudServer cloud = new CloudServer();
	cloud.stateFile = stateFile;
	if (stateFile != null && stateFile.exists()) {
	    try (Reader reader = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
		cloud.state = GSON.fromJson(reader, State.class);
	    }
	}
	cloud.server = HttpServer.create(new InetSocketAddress(port), 0);
	cloud.server.createContext("/", cloud::handle);
	cloud.server.start();
	return cloud;
    }

    public int getPort() {
	return server.getAddress().getPort();
    }

    public void stop() {
	server.stop(0);
    }

    /** The profile fields the account's installs sent (osVersion, appVersion, cloudMsgId, ...). */
    public synchronized Map<String, String> profile(String email) {
	Account account = state.accounts.get(email);
	return account == null ? null : new LinkedHashMap<>(account.profile);
    }

    public synchronized int syncCount() {
	return syncs;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
	try {
	    String path = exchange.getRequestURI().getPath();
	    switch (path) {
	    case "/user/login":
		login(exchange);
		break;
	    case "/sync":
		sync(exchange);
		break;
	    case "/file/upload":
		upload(exchange);
		break;
	    case "/file/download":
		download(exchange);
		break;
	    case "/elevation":
		elevation(exchange);
		break;
	    case "/session/revoke":
		revoke(exchange);
		break;
	    default:
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	    }
	    if (stateFile != null && exchange.getRequestMethod().equals("POST"))
		save();
	} catch (Exception e) {
	    e.printStackTrace();
	    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
	} finally {
	    exchange.close();
	}
    }

    /*
     * Endpoints
     */

    private void login(HttpExchange exchange) throws IOException {
	Map<String, String> form = parseQuery(new String(readBody(exchange), StandardCharsets.UTF_8));
	Map<?, ?> request = GSON.fromJson(SecureCipher.decrypt(form.get("data")), Map.class);
	String email = String.valueOf(request.get("email")).trim().toLowerCase();

	Account account = state.accounts.get(email);
	if (account == null) {
	    account = new Account();
	    account.email = email;
	    account.secretKey = randomHex(8);
	    state.accounts.put(email, account);
	}
	Session session = new Session();
	session.token = randomHex(16);
	session.email = email;
	session.cursor = state.seq;
	state.sessions.put(session.token, session);

	Map<String, Object> login = new LinkedHashMap<>();
	login.put("secretKey", account.secretKey);
	login.put("status", 1);
	login.put("tcAgreed", account.tcAgreed);
	login.put("token", session.token);
	Map<String, Object> reply = new LinkedHashMap<>();
	reply.put("login", login);
	reply.put("logs", snapshot(email));
	sendCipher(exchange, 200, reply);
    }

    private void sync(HttpExchange exchange) throws IOException {
	Map<String, String> form = parseQuery(new String(readBody(exchange), StandardCharsets.UTF_8));
	syncs++;
	Session session = state.sessions.get(form.get("token"));
	if (session == null) {
	    sendError(exchange, 401, "Unauthorized", "unknown token");
	    return;
	}
	Record[] records = GSON.fromJson(SecureCipher.decrypt(form.get("data")), Record[].class);
	if (records != null)
	    for (Record record : records)
		apply(session, record);

	List<Record> logs = new ArrayList<>();
	for (Entry entry : state.feed) {
	    if (entry.seq > session.cursor && entry.email.equals(session.email)
		    && !session.token.equals(entry.origin))
		logs.add(entry.record);
	}
	session.cursor = state.seq;

	Map<String, Object> reply = new LinkedHashMap<>();
	reply.put("logs", logs);
	sendCipher(exchange, 200, reply);
    }

    private void upload(HttpExchange exchange) throws IOException {
	// e.g. multipart/form-data; boundary=XYZ; charset=US-ASCII
	String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1]
		.split(";")[0].replace("\"", "");
	Map<String, byte[]> parts = parseMultipart(readBody(exchange), boundary);
	Map<?, ?> request = GSON.fromJson(SecureCipher.decrypt(
		new String(parts.get("data"), StandardCharsets.UTF_8)), Map.class);
	if (state.sessions.get(request.get("token")) == null) {
	    sendError(exchange, 401, "Unauthorized", "unknown token");
	    return;
	}
	byte[] file = parts.get("file");
	if (file == null) {
	    sendError(exchange, 400, "BadRequest", "no file part");
	    return;
	}
	String name = String.valueOf(request.get("name"));
	state.files.put(name, Base64.getEncoder().encodeToString(file));
	Map<String, Object> reply = new LinkedHashMap<>();
	reply.put("name", name);
	sendCipher(exchange, 200, reply);
    }

    private void download(HttpExchange exchange) throws IOException {
	Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
	if (state.sessions.get(query.get("token")) == null) {
	    send(exchange, 401, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
	    return;
	}
	String file = state.files.get(query.get("name"));
	if (file == null) {
	    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
	    return;
	}
	send(exchange, 200, "application/octet-stream", Base64.getDecoder().decode(file));
    }

    private void elevation(HttpExchange exchange) throws IOException {
	Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
	double lat = Double.parseDouble(query.get("lat"));
	double lon = Double.parseDouble(query.get("lon"));
	double[] nearest = ELEVATIONS[0];
	double best = Double.MAX_VALUE;
	for (double[] point : ELEVATIONS) {
	    double dLat = point[0] - lat;
	    double dLon = (point[1] - lon) * Math.cos(Math.toRadians(lat));
	    double distance = dLat * dLat + dLon * dLon;
	    if (distance < best) {
		best = distance;
		nearest = point;
	    }
	}
	Map<String, Object> reply = new LinkedHashMap<>();
	reply.put("elevation", Math.round(nearest[2]));
	send(exchange, 200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Ends every session of the account, as the service does when an account is reset: their tokens get the 401 error. */
    private void revoke(HttpExchange exchange) throws IOException {
	String email = parseQuery(exchange.getRequestURI().getRawQuery()).get("email");
	state.sessions.values().removeIf(session -> session.email.equals(email));
	send(exchange, 200, "text/plain", "revoked".getBytes(StandardCharsets.UTF_8));
    }

    /*
     * Data
     */

    /** Insert records of everything the account holds: its cars, the cars shared with it, their shares, sensors and tire sensors. */
    private List<Record> snapshot(String email) {
	List<Record> logs = new ArrayList<>();
	List<String> airpairs = new ArrayList<>();
	for (Map<String, String> car : state.cars.values()) {
	    if (car.get("email").equals(email) || findShare(email, car.get("airpair")) != null) {
		airpairs.add(car.get("airpair"));
		logs.add(record(1, "incar", carFor(car, email), new HashMap<String, String>()));
	    }
	}
	for (Map<String, String> share : state.shares) {
	    if (email.equals(share.get("email")) || email.equals(ownerOf(share.get("airpair"))))
		logs.add(record(1, "share", share, new HashMap<String, String>()));
	}
	for (Map<String, String> sensor : state.sensors)
	    if (airpairs.contains(sensor.get("airpair")))
		logs.add(record(1, "sensor", partFor(sensor, email), new HashMap<String, String>()));
	for (Map<String, String> tire : state.tireSensors)
	    if (airpairs.contains(tire.get("airpair")))
		logs.add(record(1, "tiresensor", partFor(tire, email), new HashMap<String, String>()));
	return logs;
    }

    /** Applies one uploaded record and queues what others must see of it. */
    private void apply(Session session, Record record) {
	Map<String, String> values = decode(record.jValues);
	Map<String, String> conditions = decode(record.jConditions);
	int action = record.action == 1 || record.action == 3 ? record.action : 2;
	switch (String.valueOf(record.tableName)) {
	case "user":
	    Account account = state.accounts.get(session.email);
	    values.keySet().removeAll(Arrays.asList("email", "token", "secretKey", "active"));
	    account.profile.putAll(values);
	    if (values.containsKey("tcAgreed"))
		account.tcAgreed = Integer.parseInt(values.get("tcAgreed"));
	    break;
	case "incar":
	    applyCar(session, action, values, conditions);
	    break;
	case "share":
	    applyShare(session, action, values, conditions);
	    break;
	case "sensor":
	    applyPart(session, "sensor", state.sensors, SENSOR_KEYS, action, values, conditions);
	    break;
	case "tiresensor":
	    applyPart(session, "tiresensor", state.tireSensors, TIRE_KEYS, action, values, conditions);
	    break;
	}
    }

    private void applyCar(Session session, int action, Map<String, String> values, Map<String, String> conditions) {
	String airpair = action == 1 || !conditions.containsKey("airpair") ? values.get("airpair") : conditions.get("airpair");
	if (airpair == null)
	    return;
	Map<String, String> car = state.cars.get(airpair);
	if (action == 1) {
	    car = new LinkedHashMap<>(values);
	    car.put("email", session.email);
	    car.put("ownership", "1");
	    state.cars.put(airpair, car);
	    for (String party : parties(airpair, session.email))
		push(party, session.token, record(1, "incar", carFor(car, party), new HashMap<String, String>()));
	    return;
	}
	if (car == null)
	    return;
	String owner = car.get("email");
	if (action == 2) {
	    values.remove("email");
	    values.remove("ownership");
	    car.putAll(values);
	    for (String party : parties(airpair, owner))
		push(party, session.token, record(2, "incar", values, carKey(airpair, party, owner)));
	    return;
	}
	if (!owner.equals(session.email)) {
	    // A sharee dropping a car leaves the share.
	    removeShare(session, session.email, airpair);
	    return;
	}
	List<String> parties = parties(airpair, owner);
	state.cars.remove(airpair);
	removeRows(state.sensors, airpair);
	List<Map<String, String>> tires = removeRows(state.tireSensors, airpair);
	removeRows(state.shares, airpair);
	for (String party : parties) {
	    if (party.equals(owner))
		for (Map<String, String> tire : tires)
		    push(party, session.token, record(3, "tiresensor", new HashMap<String, String>(), keyOf(tire, TIRE_KEYS)));
	    push(party, session.token, record(3, "incar", new HashMap<String, String>(), carKey(airpair, party, owner)));
	}
    }

    private void applyShare(Session session, int action, Map<String, String> values, Map<String, String> conditions) {
	if (action == 3) {
	    String email = conditions.get("email");
	    if (email != null)
		removeShare(session, email.toLowerCase(), conditions.get("airpair"));
	    return;
	}
	// An update is a repeated request: it adds the share only when the service lacks it.
	String email = values.get("email");
	String airpair = values.get("airpair");
	Map<String, String> car = airpair == null ? null : state.cars.get(airpair);
	if (email == null || car == null)
	    return;
	email = email.toLowerCase();
	String owner = car.get("email");
	if (email.equals(owner) || findShare(email, airpair) != null)
	    return;
	Map<String, String> share = new LinkedHashMap<>();
	share.put("email", email);
	share.put("airpair", airpair);
	share.put("ownership", "0");
	state.shares.add(share);

	push(owner, session.token, record(1, "share", share, new HashMap<String, String>()));
	push(email, session.token, record(1, "share", share, new HashMap<String, String>()));
	push(email, session.token, record(1, "incar", carFor(car, email), new HashMap<String, String>()));
	for (Map<String, String> sensor : state.sensors)
	    if (airpair.equals(sensor.get("airpair")))
		push(email, session.token, record(1, "sensor", partFor(sensor, email), new HashMap<String, String>()));
	for (Map<String, String> tire : state.tireSensors)
	    if (airpair.equals(tire.get("airpair")))
		push(email, session.token, record(1, "tiresensor", partFor(tire, email), new HashMap<String, String>()));
    }

    /** The owner's installs drop the share row; the sharee's installs drop the car. */
    private void removeShare(Session session, String email, String airpair) {
	Map<String, String> share = findShare(email, airpair);
	if (share == null)
	    return;
	state.shares.remove(share);
	String owner = ownerOf(airpair);
	push(owner, session.token, record(3, "share", new HashMap<String, String>(), share));
	push(email, session.token, record(3, "incar", new HashMap<String, String>(), carKey(airpair, email, owner)));
    }

    /** Sensors and tire sensors belong to a car: every party of the car gets their changes. */
    private void applyPart(Session session, String table, List<Map<String, String>> rows, List<String> keys,
	    int action, Map<String, String> values, Map<String, String> conditions) {
	values.remove("email");
	Map<String, String> key = keyOf(action == 1 || conditions.isEmpty() ? values : conditions, keys);
	String airpair = key.get("airpair");
	if (airpair == null)
	    return;
	List<String> parties = parties(airpair, session.email);
	Map<String, String> row = findRow(rows, key);
	if (action == 1) {
	    if (row != null)
		rows.remove(row);
	    rows.add(new LinkedHashMap<>(values));
	    for (String party : parties)
		push(party, session.token, record(1, table, partFor(values, party), new HashMap<String, String>()));
	} else if (row != null) {
	    if (action == 2)
		row.putAll(values);
	    else
		rows.remove(row);
	    for (String party : parties)
		push(party, session.token, record(action, table, action == 2 ? values : new HashMap<String, String>(), key));
	}
    }

    /** The owner and the sharees of a car; only the given e-mail while the car is unknown. */
    private List<String> parties(String airpair, String fallback) {
	List<String> parties = new ArrayList<>();
	String owner = ownerOf(airpair);
	parties.add(owner != null ? owner : fallback);
	for (Map<String, String> share : state.shares)
	    if (airpair.equals(share.get("airpair")) && !parties.contains(share.get("email")))
		parties.add(share.get("email"));
	return parties;
    }

    private String ownerOf(String airpair) {
	Map<String, String> car = state.cars.get(airpair);
	return car == null ? null : car.get("email");
    }

    private Map<String, String> findShare(String email, String airpair) {
	for (Map<String, String> share : state.shares)
	    if (share.get("email").equals(email) && share.get("airpair").equals(airpair))
		return share;
	return null;
    }

    private static Map<String, String> findRow(List<Map<String, String>> rows, Map<String, String> key) {
	for (Map<String, String> row : rows) {
	    boolean same = true;
	    for (Map.Entry<String, String> field : key.entrySet())
		same &= field.getValue().equals(row.get(field.getKey()));
	    if (same)
		return row;
	}
	return null;
    }

    private static List<Map<String, String>> removeRows(List<Map<String, String>> rows, String airpair) {
	List<Map<String, String>> removed = new ArrayList<>();
	for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
	    Map<String, String> row = it.next();
	    if (airpair.equals(row.get("airpair"))) {
		removed.add(row);
		it.remove();
	    }
	}
	return removed;
    }

    /** The car as the given account holds it: its own e-mail, ownership 1 for the owner, else 0. */
    private static Map<String, String> carFor(Map<String, String> car, String email) {
	Map<String, String> copy = new LinkedHashMap<>(car);
	copy.put("ownership", email.equals(car.get("email")) ? "1" : "0");
	copy.put("email", email);
	return copy;
    }

    /** The conditions that find the car in the given account's database. */
    private static Map<String, String> carKey(String airpair, String email, String owner) {
	Map<String, String> key = new LinkedHashMap<>();
	key.put("email", email);
	key.put("airpair", airpair);
	key.put("ownership", email.equals(owner) ? "1" : "0");
	return key;
    }

    /** A sensor row for the given account; the app's create handlers read btrReadLevel. */
    private static Map<String, String> partFor(Map<String, String> row, String email) {
	Map<String, String> copy = new LinkedHashMap<>(row);
	copy.put("email", email);
	copy.putIfAbsent("btrReadLevel", "0");
	return copy;
    }

    private static Map<String, String> keyOf(Map<String, String> row, List<String> keys) {
	Map<String, String> key = new LinkedHashMap<>();
	for (String name : keys)
	    if (row.get(name) != null)
		key.put(name, row.get(name));
	return key;
    }

    private void push(String email, String origin, Record record) {
	Entry entry = new Entry();
	entry.seq = ++state.seq;
	entry.email = email;
	entry.origin = origin;
	entry.record = record;
	state.feed.add(entry);
    }

    private static Record record(int action, String tableName, Map<String, String> values, Map<String, String> conditions) {
	Record record = new Record();
	record.action = action;
	record.tableName = tableName;
	record.jValues = encode(values);
	record.jConditions = encode(conditions);
	return record;
    }

    /** Base64 (line breaks allowed) of a JSON map of strings; the text "null" stands for no value and is dropped. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> decode(String token) {
	Map<String, String> map = new LinkedHashMap<>();
	if (token == null)
	    return map;
	String json = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8);
	Map<String, Object> parsed = GSON.fromJson(json, Map.class);
	if (parsed != null)
	    for (Map.Entry<String, Object> field : parsed.entrySet())
		if (field.getValue() != null && !"null".equals(String.valueOf(field.getValue())))
		    map.put(field.getKey(), String.valueOf(field.getValue()));
	return map;
    }

    private static String encode(Map<String, String> map) {
	return Base64.getEncoder().encodeToString(GSON.toJson(map).getBytes(StandardCharsets.UTF_8));
    }

    private void save() throws IOException {
	try (Writer writer = Files.newBufferedWriter(stateFile.toPath(), StandardCharsets.UTF_8)) {
	    GSON.toJson(state, writer);
	}
    }

    /*
     * Transport
     */

    private static void sendCipher(HttpExchange exchange, int status, Object reply) throws IOException {
	Map<String, String> envelope = new LinkedHashMap<>();
	envelope.put("data", SecureCipher.encrypt(GSON.toJson(reply)));
	send(exchange, status, "application/json", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int code, String type, String detail) throws IOException {
	Map<String, Object> message = new LinkedHashMap<>();
	message.put("cause", type);
	message.put("detail", detail);
	message.put("root", type);
	Map<String, Object> error = new LinkedHashMap<>();
	error.put("code", code);
	error.put("message", message);
	error.put("type", type);
	Map<String, Object> reply = new LinkedHashMap<>();
	reply.put("error", error);
	sendCipher(exchange, code, reply);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
	exchange.getResponseHeaders().set("Content-Type", contentType);
	exchange.sendResponseHeaders(status, body.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(body);
	}
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
	try (InputStream in = exchange.getRequestBody()) {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    int count;
	    while ((count = in.read(buffer)) != -1)
		out.write(buffer, 0, count);
	    return out.toByteArray();
	}
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
	Map<String, String> fields = new HashMap<>();
	if (query == null || query.isEmpty())
	    return fields;
	for (String pair : query.split("&")) {
	    int eq = pair.indexOf('=');
	    if (eq > 0)
		fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
			URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
	}
	return fields;
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
	Map<String, byte[]> parts = new HashMap<>();
	byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
	byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
	int start = indexOf(body, delimiter, 0);
	while (start >= 0) {
	    int headersStart = start + delimiter.length + 2;
	    int next = indexOf(body, delimiter, headersStart);
	    if (next < 0)
		break;
	    int headersEnd = indexOf(body, headerEnd, headersStart);
	    String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
	    int nameAt = headers.indexOf("name=\"") + 6;
	    String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
	    // The part ends with CRLF before the next delimiter.
	    parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
	    start = next;
	}
	return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
	outer: for (int i = from; i <= data.length - pattern.length; i++) {
	    for (int j = 0; j < pattern.length; j++)
		if (data[i + j] != pattern[j])
		    continue outer;
	    return i;
	}
	return -1;
    }

    private static String randomHex(int bytes) {
	byte[] random = new byte[bytes];
	RANDOM.nextBytes(random);
	StringBuilder hex = new StringBuilder();
	for (byte b : random)
	    hex.append(String.format("%02x", b));
	return hex.toString();
    }
}
