package com.tordefen.datingpro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Settings;
import com.tordefen.stubs.server.BackendServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;

/**
 * The app under Robolectric against the backend replacement, which listens where api_url points.
 * After each test the server's state and the app's singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static BackendServer server;
    private static Runnable stopServer;

    /**
     * Installs the keystore stand-in and starts the server once; while another test run holds the
     * port, waits for it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        java.security.Security.removeProvider("AndroidKeyStore");
        java.security.Security.addProvider(new AndroidKeystore());
        // Test classes of another Robolectric sandbox in this JVM (the start's native graphics) run their own server.
        Object running = System.getProperties().get("backend.stop");
        if (running != null && running != stopServer) {
            ((Runnable) running).run();
            server = null;
        }
        long end = System.currentTimeMillis() + 30 * 60 * 1000;
        while (server == null) {
            try {
                server = BackendServer.start(8089);
                stopServer = server::stop;
                System.getProperties().put("backend.stop", stopServer);
            } catch (java.net.BindException e) {
                assertTrue("port 8089 stays taken", System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void resetState() throws Exception {
        // Replies still on their way must not reach the next test's app.
        Field client = ApiClient.class.getDeclaredField("asyncClient");
        client.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(ApiClient.getInstance())).getThreadPool();
        // So must pictures still downloading for an earlier screen's user.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle());
        server.reset();
        resetSingletons();
    }

    /** Runs the main looper until the condition holds, while replies arrive (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Like await, but moves the main looper's clock stepMillis a turn: for the app's polling and
     * for the pictures Picasso hands over in batches 200 ms apart.
     */
    public static void poll(long stepMillis, BooleanSupplier condition) {
        await(() -> {
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The texts of a list's row at that position. */
    public static List<String> row(RecyclerView list, int position) {
        return texts(list.getLayoutManager().findViewByPosition(position));
    }

    /**
     * Logs in as the user with that e-mail and password, then runs the app's init. It first lets
     * the app's own start-up init (a guest token, then the texts) finish: a guest token arriving
     * after the user's would replace it.
     */
    public static void login(String email, String password) {
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        String guestToken = ApiClient.getInstance().getToken();
        ApiClient.getInstance().requestToken(email, password, new ApiResponseHandler());
        await(() -> !ApiClient.getInstance().getToken().equals(guestToken));
        final boolean[] done = {false};
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        assertTrue("not logged in", Settings.isUserLogin());
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity));
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Opens the screen that the activity started last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", next != null);
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that are shown in the view's tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Clears every singleton of the app, so the next test's app starts as a new process would. */
    static void resetSingletons() throws Exception {
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/tordefen"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                Class<?> type = Class.forName(name.replace(File.separatorChar, '.').replaceAll("\\.class$", ""), false, AppHarness.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType().isAssignableFrom(type)
                            && !field.getType().equals(Object.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        // The indicators' last counts, which start at 0 with the process.
        for (Field field : ApplicationDating.class.getFields()) {
            if (field.getName().endsWith("CountForNotify")) {
                field.setInt(null, 0);
            }
        }
    }
}
