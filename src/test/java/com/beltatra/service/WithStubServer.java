package com.beltatra.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.beltatra.stubserver.StubServer;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Tests of the program's core against the in-process stand-in server: the server, the login
 * setting pointed at it, and a created CoreService with its binder, for each test.
 */
public abstract class WithStubServer {
    protected StubServer server;
    protected Application app;
    protected ServiceController<CoreService> core;
    protected CoreService.CoreBinder binder;

    @Before
    public void startServerAndCoreService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startStubServer(app);
        core = Robolectric.buildService(CoreService.class).create();
        binder = (CoreService.CoreBinder) core.get().onBind(new Intent(app, CoreService.class));
    }

    /**
     * Starts the stand-in server on a free port, with the crash reporter off, and points the
     * application's login setting at it.
     */
    public static StubServer startStubServer(Application app) throws Exception {
        // the crash reporter would end the test JVM on a background task's exception
        CrashReport.enableBugly(false);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        StubServer server = StubServer.start(0);
        // the setting that points the login at this machine's server
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Authorize_DebugMode", true)
                .putString("Authorize_DebugServer", server.baseUrl()).commit();
        return server;
    }

    @After
    public void stopServerAndCoreService() {
        core.destroy();
        server.stop();
    }

    /**
     * Whether the application has sent a broadcast of this action. Background threads add to the
     * list, so a copy is read.
     */
    protected boolean broadcastSent(String action) {
        return List.copyOf(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Runs the main looper and the services CoreService starts, and waits for the real threads
     * (HTTP, database) until the condition holds.
     */
    protected void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
                    core.withIntent(started).startCommand(0, 1);
                }
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
