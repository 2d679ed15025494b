/*
 * Checks syncing with the test server. The profile stored on Main's first resume reaches the
 * server, and cars reach a second install both by sign-in and by a sync push. A revoked token logs
 * the user out and drops local rows, and both a push and the daily alarm start a sync. It also
 * checks how server changes are applied to local tables and what the web client puts on the wire,
 * using the JDK's small HTTP server as an echo.
 */
package com.norrarix.tire;

import com.norrarix.tire.activities.Login;
import com.norrarix.tire.data.AppLog;
import com.norrarix.tire.data.BaseModel;
import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Sensor;
import com.norrarix.tire.data.Share;
import com.norrarix.tire.data.User;
import com.norrarix.tire.internet.RestClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SyncTest extends TestBase {
    @Test
    public void mainResumeStoresProfileAndSyncSendsIt() throws Exception {
        signIn("anna@example.com");
        User user = User.getOneBy("email", "anna@example.com");
        Map<String, String> sent = server.profile("anna@example.com");
        assertNotNull(user.cloudMsgId);
        for (String field : new String[]{"osVersion", "appVersion", "cloudMsgId", "product", "lang"}) {
            // Reads each field by reflection, and the message names the field that differs.
            assertEquals(field, User.class.getField(field).get(user), sent.get(field));
        }
        // No change is left in AppLog after the sync.
        assertEquals(0, AppLog.listAll().size());
    }

    @Test
    public void carReachesSecondInstallBySignInAndBySync() throws Exception {
        signIn("anna@example.com");
        steps("car=Volvo", "sync", "install=second");
        signIn("anna@example.com");
        assertEquals("Volvo", Incar.listAll().get(0).name);
        // The second car is made on the first install and reaches the second only through the
        // push.
        steps("install=first", "car=Saab", "sync", "install=second", "push=sync");
        assertEquals(2, Incar.listAll().size());
        // Two cars with four sensor rows each.
        assertEquals(8, Sensor.listAll().size());
    }

    @Test
    public void rejectedTokenShowsUnauthorisedThenLoginAndDropsRows() throws Exception {
        signIn("anna@example.com");
        // revoke makes the server refuse the token, so the sync started by the push is rejected.
        steps("car=Volvo", "sync", "revoke=anna@example.com", "push=sync");
        assertTrue(host.screen().contains(host.app.getString(R.string.title_unauth)));
        host.step("choose=-1");
        assertTrue(host.activity() instanceof Login);
        // Cars, sensors and users are counted together, so zero means every one of these tables is
        // empty.
        assertEquals(0, Incar.listAll().size() + Sensor.listAll().size() + User.listAll().size());
    }

    @Test
    public void pushAndDailyAlarmEachRunASync() {
        signIn("anna@example.com");
        int before = server.syncCount();
        host.step("push=sync");
        assertEquals(before + 1, server.syncCount());
        // Moves the clock 15 minutes, when the daily alarm is due, then waits up to 20000 for the
        // second sync.
        host.advance(15 * 60000);
        host.waitFor(() -> server.syncCount() == before + 2, 20000);
    }

    /** Changes from the service match their table in any case, and skip rows this install lacks. */
    @Test
    public void serverChangesMatchTheTableInAnyCaseAndSkipMissingRows() throws Exception {
        signIn("gil@example.com");
        Share share = new Share();
        share.email = "hal@example.com";
        share.airpair = "NX5";
        share.create();
        HashMap<String, String> key = new HashMap<>(), values = new HashMap<>();
        key.put("airpair", "NX5");
        values.put("ownership", "1");
        // The table is named "Share" here and "share" below; both must reach the same table.
        BaseModel.updateByHashMap("Share", key, values, true, false);
        assertEquals("1", Share.getOneBy("airpair", "NX5").ownership);
        key.put("airpair", "NX6");
        // NX6 has no row, so the update and the delete have nothing to change and must not add a
        // row.
        BaseModel.updateByHashMap("share", key, values, true, false);
        BaseModel.deleteByHashMap("share", key, true, false);
        assertNull(Share.getOneBy(true, true, "airpair", "NX6"));
        key.put("airpair", "NX5");
        // The NX5 row is deleted, leaving no share.
        BaseModel.deleteByHashMap("Share", key, false, false);
        assertEquals(0, Share.listAll().size());
    }

    /** The web client sends its headers, and a GET its parameters URL-encoded after '?'. */
    @Test
    public void webClientSendsHeadersAndAnEncodedGetQuery() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer echo = HttpServer.create(new InetSocketAddress(0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestURI().getQuery())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        RestClient client = new RestClient();
        client.packRequest("http://localhost:" + echo.getAddress().getPort() + "/", "hi", false);
        client.addHeader("X-Test", "on");
        client.executeGET();
        echo.stop(0);
        // getQuery decodes the escapes, so the reply holds the JSON the client packed: a parameter
        // list whose first entry is named data.
        assertTrue(client.getResponseString(), client.getResponseString().startsWith("on [{\"name\":\"data\""));
    }
}
