package com.norrarix.tire;

import com.norrarix.tire.activities.Login;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainWithoutUserOpensLogin() throws Exception {
        Host host = new Host();
        host.launch(Main.class, null);
        assertTrue(host.follow() instanceof Login);
        System.out.println(host.screen());
    }
}
