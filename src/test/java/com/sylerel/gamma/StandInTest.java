package com.sylerel.gamma;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test against the stand-in servers: started before each test with the app's settings pointed at them, stopped after. */
public abstract class StandInTest {
    protected StandInServer server;
    protected GammaApplication app;

    @Before
    public void startStandIn() throws Exception {
        server = new StandInServer();
        app = (GammaApplication) RuntimeEnvironment.getApplication();
        server.configure(app);
    }

    @After
    public void stopStandIn() {
        server.close();
    }
}
