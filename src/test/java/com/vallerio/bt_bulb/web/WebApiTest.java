/*
 * Runs every web client against the stub server held by the shared test base and checks both sides
 * of each call. A test calls an API method and waits for its reply, either by blocking on the
 * returned observable or by running a Retrofit call synchronously. It then compares the reply's
 * fields with what the server recorded, such as form fields, query parameters, the JSON body and
 * the token sent. The account and controller tokens are set through static calls, so one test's
 * token would stay in place for the next.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.web.model.AccountResponse;
import com.vallerio.bt_bulb.web.model.CommandResponse;
import com.vallerio.bt_bulb.web.model.SendCommandRequest;

import com.vallerio.bt_bulb.AppTestCase;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each client against the stub server: what it sends and how it reads the answer. */
public class WebApiTest extends AppTestCase {
    /**
     * Clearing both tokens after each test means no test sends a token left by another, so the
     * tests pass in any order.
     */
    @After
    public void tearDown() {
        AccountClient.setToken(null);
        ControllerClient.setToken(null);
    }

    @Test
    public void accountApi() throws Exception {
        AccountApi api = AccountClient.getApi();
        // toBlocking().single() waits for the observable's one item and throws if it emits none or
        // more than one, so each call here must yield exactly one reply.
        AccountResponse signUp = api.signUp("ann@example.com", "secret1", "Ann").toBlocking().single();
        assertTrue(signUp.ok);
        assertEquals("Ann", server.last("POST", "/signup").form.get("name"));

        AccountResponse signIn = api.signIn("ann@example.com", "secret1").toBlocking().single();
        StubServer.Request sent = server.last("POST", "/signin");
        assertEquals("ann@example.com", sent.form.get("email"));
        assertEquals("secret1", sent.form.get("password"));
        assertTrue(signIn.ok);
        assertEquals("ann@example.com", signIn.user.email);
        // The creation time is checked with a margin rather than for equality: the time the client
        // parsed may differ from the one the server stored by up to 999 ms.
        assertTrue(Math.abs(signIn.user.createdAt.getTime() - server.accounts.get("ann@example.com").createdAt.getTime()) < 1000);
        assertFalse(api.signIn("ann@example.com", "wrong").toBlocking().single().ok);

        // Before a token is set, getUser is refused and the server records no token on the
        // request; after setToken, the same call succeeds and carries the sign-in token.
        assertFalse(api.getUser().toBlocking().single().ok);
        assertNull(server.last("POST", "/getUser").token);
        AccountClient.setToken(signIn.token);
        assertEquals("Ann", api.getUser().toBlocking().single().user.name);
        assertEquals(signIn.token, server.last("POST", "/getUser").token);

        assertTrue(api.updatePassword("secret1", "secret2").toBlocking().single().ok);
        assertEquals("secret2", server.last("POST", "/updatePwd").form.get("newPwd"));
        assertEquals("sent_email", api.forgotPassword("ann@example.com").toBlocking().single().status);
        assertTrue(api.logout("push-1").toBlocking().single().ok);
        assertEquals("push-1", server.last("POST", "/logout").form.get("pushId"));
    }

    @Test
    public void controllerApi() throws Exception {
        ControllerApi api = ControllerClient.getApi();
        ControllerClient.setToken("t1");
        Bulb bulb = new Bulb("AA:BB:CC:DD:EE:01");
        bulb.name = "Desk";
        bulb.remoteId = "r1";

        // The command bytes 0x71, 0x23, 0x94 are expected to reach the server as the hex text
        // 712394, and the reply gives the same text back as the data of its first response.
        CommandResponse reply = api.sendCommand(new SendCommandRequest(new byte[]{0x71, 0x23, (byte) 0x94}, bulb)).toBlocking().single();
        StubServer.Request sent = server.last("PUT", "/bulbs");
        assertEquals("712394", sent.json.getAsJsonObject().get("data").getAsString());
        assertEquals(bulb.address, sent.json.getAsJsonObject().get("bulb").getAsString());
        assertEquals("t1", sent.token);
        assertEquals("712394", reply.responses.get(0).data);

        // syncBulbs wraps the bulb in a RemoteBulb; the server keeps bulbs by address, so the name
        // stored under the bulb's address shows the name was sent.
        assertTrue(api.syncBulbs(Collections.singletonList(new com.vallerio.bt_bulb.web.model.RemoteBulb(bulb))).toBlocking().single().ok);
        assertEquals("Desk", server.bulbs.get(bulb.address).get("name").getAsString());
        assertTrue(api.getBulbs().toBlocking().single().ok);
        // getBulbs is checked only by its method: the last request the server recorded must be a
        // GET.
        assertEquals("GET", server.requests.get(server.requests.size() - 1).method);

        Group group = new Group();
        group.name = "Kitchen";
        group.remoteId = "g1";
        // createGroup and updateGroup are both sent with empty requests, and only one PUT to
        // /groups is counted, so exactly one of the two uses PUT on that path.
        assertTrue(api.createGroup(new com.vallerio.bt_bulb.web.model.GroupRequest()).toBlocking().single().ok);
        assertTrue(api.updateGroup(new com.vallerio.bt_bulb.web.model.GroupRequest()).toBlocking().single().ok);
        assertEquals(1, server.count("PUT", "/groups"));
        assertTrue(api.updateGroupBulbs(new com.vallerio.bt_bulb.web.model.GroupBulbsRequest(group, Arrays.asList(bulb))).toBlocking().single().ok);
        assertEquals(bulb.address, server.last("PUT", "/groupBulbs").json.getAsJsonObject().getAsJsonArray("bulbs").get(0).getAsString());
        assertTrue(api.getGroups().toBlocking().single().ok);
        assertTrue(api.deleteGroup("g1").toBlocking().single().ok);
        // deleteGroup passes the group id as a query parameter.
        assertEquals("g1", server.last("DELETE", "/groups").query.get("id"));
    }

    @Test
    public void feedbackTrackingAndOtherApis() throws Exception {
        // The feedback API reports success in a success field, not in the ok field that the
        // account and controller replies use.
        assertTrue(FeedbackClient.getApi().storeDevicePushId("push-2", "Android").toBlocking().single().success);
        assertEquals("Android", server.pushIds.get("push-2"));
        assertTrue(FeedbackClient.getApi().storeMessage("hello").toBlocking().single().success);
        // Reading messages is called only for its side effect; the assertion reads the server's
        // stored list, not the reply.
        FeedbackClient.getApi().getMessages().toBlocking().single();
        assertEquals("hello", server.messages.get(0));

        // Tracking calls are Retrofit Call objects run with execute(), so success here means an
        // HTTP 2xx status, not a field of the body.
        assertTrue(BoosterClient.getTrackingApi().trackDevice("u1", "AA:01").execute().isSuccessful());
        StubServer.Request track = server.last("GET", "/track.vendor.devices");
        // The client adds the device type BTBULB itself; the test passes only the user id and
        // device id.
        assertEquals("BTBULB", track.query.get("device_type"));
        assertEquals("AA:01", track.query.get("device_id"));
        assertTrue(BoosterClient.getTrackingApi().trackBulbLog("log").execute().isSuccessful());
        BoosterClient.getTrackingApi().sendBulbFeedback("ann@example.com", 5).toBlocking().single();
        // The rating 5 is passed as an int and arrives as the query text "5".
        assertEquals("5", server.last("POST", "/bulb_feedback").query.get("rate"));

        AnalyticsClient.getApi().sendMetric("m", "d", "t", "n", "u", "e", "r", 3, "l", "s").toBlocking().single();
        StubServer.Request metric = server.last("GET", "/465");
        // version 0.0.23, deviceType android and value 1 are not among the ten arguments given, so
        // the client must add them to the query.
        assertEquals("0.0.23", metric.query.get("version"));
        assertEquals("android", metric.query.get("deviceType"));
        assertEquals("1", metric.query.get("value"));

        EmailVerificationClient.getApi().verifyEmail().toBlocking().single();
        assertEquals(1, server.count("GET", "/email/verify"));
        // Facebook sign-in with the token fb is expected to be refused.
        assertFalse(FacebookClient.getApi().authenticateFacebook("fb").toBlocking().single().ok);

        assertTrue(AmazonClient.getApi().addAmazonCustomer("Ann", "Lee", "ann@example.com", "o-1").execute().isSuccessful());
        StubServer.Request customer = server.last("POST", "/api/smartbulb/addAmazonCustomer.php");
        // The four arguments arrive in order as the form fields firstName, lastName, email and
        // orderId.
        assertEquals(Arrays.asList("Ann", "Lee", "ann@example.com", "o-1"), Arrays.asList(customer.form.get("firstName"),
                customer.form.get("lastName"), customer.form.get("email"), customer.form.get("orderId")));
    }
}
