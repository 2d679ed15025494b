package com.norrarix.tire;

import com.norrarix.tire.activities.Login;
import com.norrarix.tire.activities.Main;
import com.norrarix.tire.activities.TC;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends TestBase {
    @Test
    public void mainWithoutUserOpensLogin() {
        host.launch(Main.class, null);
        assertTrue(host.follow() instanceof Login);
    }

    @Test
    public void newEmailSignsInAndAgreeingOpensMain() {
        assertTrue(signIn("anna@example.com") instanceof Main);
    }
}
