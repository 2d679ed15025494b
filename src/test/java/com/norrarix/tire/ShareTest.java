/*
 * Covers sharing a car from its menu. A malformed address adds no share, while a valid one lists
 * the address and can be sent a request; a second request inside the wait is refused with the
 * seconds left. Across two installs, it checks that sharing, renaming and unsharing reach the
 * other account after a sync and a share push. It also checks that one address may share several
 * cars.
 */
package com.norrarix.tire;

import com.norrarix.tire.data.Incar;
import com.norrarix.tire.data.Share;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ShareList and the car settings open from the car screen's menu (tap=0, then popup=). */
public class ShareTest extends TestBase {
    @Test
    public void malformedEmailIsRefusedAndRequestAgainWaits300s() throws Exception {
        signIn("anna@example.com");
        steps("car=Volvo", "sync", "tap=0", "popup=incar_share", "menu=addShare", "type=bob@example", "choose=-1");
        assertEquals(0, Share.listAll().size());
        steps("menu=addShare", "type=bob@example.com", "choose=-1", "hold=0", "choose=0");
        assertTrue(host.screen().contains("row 0: TextView: bob@example.com"));
        assertTrue(host.screen().contains(host.app.getString(R.string.message_request_accepted)));
        steps("choose=-1", "hold=0", "choose=0");
        // Turns the format string into a pattern whose group captures the seconds the message
        // reports.
        Matcher refused = Pattern.compile(host.app.getString(R.string.message_request_too_fast)
                .replace("%d", "(\\d+)")).matcher(host.screen());
        // More than 280 of the 300 s wait must remain, since the refusal comes right after the
        // first request.
        assertTrue(refused.find() && Integer.parseInt(refused.group(1)) > 280);
    }

    @Test
    public void sharedCarRenameAndUnshareReachTheOtherAccount() throws Exception {
        signIn("bob@example.com");
        host.step("install=anna");
        signIn("anna@example.com");
        steps("car=Volvo", "sync", "tap=0", "popup=incar_share", "menu=addShare", "type=bob@example.com", "choose=-1",
                "sync", "install=first", "push=share");
        Incar shared = Incar.listAll().get(0);
        // Ownership 0 marks the car as shared with this account, not owned by it.
        assertEquals(0, (int) shared.ownership);
        assertEquals("Volvo", shared.name);

        steps("install=anna", "tap=0", "popup=incar_setting", "type=carName:Saab", "menu=tag_save", "sync",
                "install=first", "push=share");
        assertEquals("Saab", Incar.listAll().get(0).name);

        // choose=1 picks the second item of the share row's menu, which removes the share.
        steps("install=anna", "tap=0", "popup=incar_share", "hold=0", "choose=1", "sync", "install=first", "push=share");
        assertEquals(0, Incar.listAll().size());
    }

    @Test
    public void savingAShareOfASecondCarAddsIt() throws Exception {
        signIn("eva@example.com");
        for (String airpair : new String[]{"NX3", "NX4"}) {
            Share share = new Share();
            share.email = "finn@example.com";
            share.airpair = airpair;
            share.save();
        }
        // Two rows with the same email but a different airpair both stay.
        assertEquals(2, Share.listBy("email", "finn@example.com").size());
    }
}
