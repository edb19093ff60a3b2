package com.pelnenia.pelnenia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.stubserver.ApiStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does (application, then the manifest's launcher activity) against
 * the API stand-in on the port that api_url names, for the start command and the tests.
 */
public class AppRunner {

    /**
     * Must equal the port in the api_url resource, because the app takes its base URL from there.
     */
    public static final int PORT = 8765;

    static {
        // Retrofit picks its platform from java.vm.name once; as on a device, its callbacks then
        // arrive on the main looper.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Passing true runs Platform's static initializer now, while the property still reads
            // Dalvik.
            Class.forName("retrofit2.Platform", true, AppRunner.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            // Put back so that later code sees the real VM name.
            System.setProperty("java.vm.name", vmName);
        }
    }
    private static ApiStubServer server;
    /** A scratch copy of stubs/data that tests may edit. */
    public static File dataDir;

    /**
     * One server per JVM, shared by every test. Synchronized so that two callers cannot start two
     * servers on the same port.
     */
    public static synchronized ApiStubServer server() throws IOException {
        if (server == null) {
            // Tests edit this copy, never stubs/data. Only the top-level entries are copied, and
            // the path is relative to the working directory.
            dataDir = Files.createTempDirectory("stub-data").toFile();
            for (File file : new File("stubs/data").listFiles()) {
                Files.copy(file.toPath(), new File(dataDir, file.getName()).toPath());
            }
            server = ApiStubServer.start(PORT, dataDir);
        }
        return server;
    }

    /** The launcher intent from the manifest, as the home screen would send it. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the activity that the intent resolves to, and lets it load its settings and feed. */
    public static ActivityController<LeftMenuActivity> launch(Intent intent) throws Exception {
        server();
        // The class is taken from the manifest's launcher entry, and the cast assumes it is
        // LeftMenuActivity.
        Class<LeftMenuActivity> activityClass = (Class<LeftMenuActivity>) Class.forName(
                launcherIntent().getComponent().getClassName());
        ActivityController<LeftMenuActivity> controller =
                Robolectric.buildActivity(activityClass, intent).setup();
        // Settings load first. The extra 1.5 s of idling lets the feed request answer and render.
        waitFor(() -> com.pelnenia.pelnenia.api.WebServiceHelper.getInstance().settingsLoaded, 20000);
        idle(1500);
        return controller;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Uses the wall clock. A condition that already holds returns at once, and each retry
        // idles at least 20 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            idle(20);
        }
    }

    /** Runs the main looper for a while, so network answers and posted work arrive. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once even when millis is 0. The 10 ms sleeps give network threads
        // time to post their results.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
