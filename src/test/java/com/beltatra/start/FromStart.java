package com.beltatra.start;

import android.app.Application;

import com.beltatra.helper.UpdateManager;
import com.beltatra.service.WithStubServer;
import com.beltatra.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests that start the program against the in-process stand-in server: the server (started as for
 * WithStubServer's tests), the login and update settings pointed at it, and the device (Host) that
 * runs the program, for each test.
 * A subclass's own @Before (under another name) runs after this one.
 */
abstract class FromStart {
    StubServer server;
    Host host;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WithStubServer.startStubServer(app);
        UpdateManager.updateUrl = server.baseUrl() + "/update";
        host = new Host(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
