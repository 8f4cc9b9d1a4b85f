package com.sytelor.app.charsoogh.services;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static com.sytelor.app.charsoogh.TestSupport.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytelor.app.charsoogh.activity.FinishAllApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {

    @Test
    public void refusedLicenceClosesTheApp() {
        Backend backend = backend();
        Robolectric.buildService(ServerService.class).create();

        Map<String, String> check = waitForRequest(backend, null);
        assertEquals("/license", check.get("path"));
        assertEquals("localhost:8765", check.get("domain"));
        assertEquals("yes", check.get("app"));

        Intent next = started(FinishAllApp.class);
        // The flag is needed because a service has no task of its own, and Android requires
        // NEW_TASK when an activity is started from a non-activity context.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the screen from the started intent and seeing it finishing shows that
        // FinishAllApp calls finish() during onCreate.
        FinishAllApp screen = Robolectric.buildActivity(FinishAllApp.class, next).create().get();
        assertTrue(screen.isFinishing());
    }
}
