/*
 * Provides the shared fixture and helpers for the screen tests. Each test gets a fresh server, and
 * launch() builds the ticket and intent and takes the activity through setup. Polling helpers
 * advance Robolectric's paused main looper. Tests post room frames through post(), then use
 * waitFor() to wait for a condition on views read through view(), text(), chatLine() or bitmap().
 * closeAll() destroys the last activity if it is still alive and then stops the server.
 */
package com.weldemex.eslive.athena.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.entity.LiveTicket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import livestub.LiveServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the live-server stand-in with the example room and opens the player screen against it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LiveTestBase {
    /**
     * Format template for a pen stroke on page 0: points are x, y pairs, so the line runs at half
     * height from 10% to 90% of the width; %s takes the colour.
     */
    static final String STROKE = "{\"page\":0,\"type\":\"pen\",\"color\":\"%s\",\"thick\":0.05,\"points\":[0.1,0.5,0.9,0.5]}";

    LiveServer server;
    ActivityController<AthenaLivePlayerActivity> controller;
    AthenaLivePlayerActivity activity;

    @Before
    public void startServer() throws Exception {
        // Ports are passed as 0, 0; tests read the real ones back through httpUrl(), httpPort()
        // and wsPort().
        server = new LiveServer(new File("stubs/room.json"), new File("stubs/files"), 0, 0);
        server.start();
    }

    @After
    public void closeAll() {
        // Skipped when no screen was opened or a test already destroyed it.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    AthenaLivePlayerActivity launch(String token, String title, Intent intent) {
        // JSON in the shape of LiveTicket, carrying the server URL, the token and a student user.
        String ticket = "{\"extra\":{\"httpUrl\":\"" + server.httpUrl() + "\",\"token\":\"" + token + "\"},"
                + "\"user\":{\"role\":\"student\",\"nickname\":\"李雷\"}}";
        intent.putExtra(AthenaLivePlayerActivity.LIVE_TICKET, new Gson().fromJson(ticket, LiveTicket.class))
                .putExtra(AthenaLivePlayerActivity.COURSE_TITLE, title);
        controller = Robolectric.buildActivity(AthenaLivePlayerActivity.class, intent);
        activity = controller.get();
        // as the system does from the manifest, which Robolectric leaves to the host
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // setup() runs create, start and resume, so the activity's first requests start here.
        controller.setup();
        return activity;
    }

    /**
     * Opens the screen for a ticket and waits until the room is joined and its blackboard drawn.
     */
    AthenaLivePlayerActivity join(String token) {
        launch(token, "物理第一课", new Intent());
        waitFor("the room joined", () -> ((ImageView) view(R.id.bv_blackboard)).getDrawable() != null);
        return activity;
    }

    void post(String type, String data) {
        // Every frame goes to room r1 with sender id 100.
        server.post("r1", "100", type, data);
    }

    void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // Each round sleeps 20 ms of real time so socket and server threads can run, then
            // advances the main looper 50 ms so posted and delayed runnables execute, with a
            // 15-second wall-clock limit.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail() throws an AssertionError, which the catch below does not take, so the
                    // timeout message reaches the test unchanged; exceptions from the condition
                    // become AssertionErrors.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
                idle(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void idle(long millis) {
        // Moves the paused main looper's clock forward, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        // Unchecked cast to the caller's type; null if the id is not in the current layout.
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String chatLine(int index) {
        ListView list = view(R.id.lv_chat_message);
        // Builds the row through the adapter with no recycled view, so each row is expected to be
        // a TextView.
        return ((TextView) list.getAdapter().getView(index, null, list)).getText().toString();
    }

    static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    View controllerButton(int index) {
        return ((ViewGroup) ((ViewGroup) view(R.id.vg_live_controller)).getChildAt(0)).getChildAt(index);
    }

    static Bitmap bitmap(Object drawable) {
        // Fails with ClassCastException unless the drawable is a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
