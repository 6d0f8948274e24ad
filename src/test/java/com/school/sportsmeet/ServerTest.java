package com.school.sportsmeet;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.MeetServer;

/** Starts the stubs/ server for each test and drives the app's screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    MeetServer server;

    @Before public void startServer() throws Exception { server = MeetServer.start(0); }
    @After public void stopServer() { server.stop(); }

    String address() { return "http://127.0.0.1:" + server.port(); }

    /** Signs in through LoginActivity's form, as a judge does, and returns the sign-in screen. */
    LoginActivity signIn(String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.etServer)).setText(address());
        ((TextView) a.findViewById(R.id.etUser)).setText(user);
        ((TextView) a.findViewById(R.id.etPass)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> a.isFinishing() || a.findViewById(R.id.btnLogin).isEnabled());
        return a;
    }

    void signIn() { signIn("judge1", "123456"); }

    <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i == null ? new Intent() : i).setup().get();
    }

    /**
     * Idles the main looper until the condition holds; worker threads answer through it. The
     * looper's clock follows real time, so delayed posts such as the 600 ms polls run.
     */
    static void waitFor(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 15000, last = System.currentTimeMillis();
        while (!c.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) fail("timed out");
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    static void waitForToast(String text) { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The views of one class in a view tree, in order. */
    static <T extends View> List<T> views(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(views(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /** Every text that a view tree shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
