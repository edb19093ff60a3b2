package com.quavonix.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, now or after a delay, and background work whose result is handed
 * back to the main thread.
 */
public class UiHandler {

    /**
     * Bound to the main looper, so every posted task runs on the main thread whatever thread posts
     * it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A step for the main thread. cancel runs when the task is posted, before run, so a task can
     * stop the work it replaces.
     */
    public abstract static class UiTask implements Runnable {

        public void cancel() {}
    }

    /**
     * doInBackground runs on its own thread, then onPostExecute on the main thread.
     */
    public interface Task {

        void doInBackground();

        void onPostExecute();
    }

    /**
     * Calls task.cancel at once, on the caller's thread, then queues task.run on the main thread,
     * also when the caller is already on it.
     */
    public static void post( UiTask task ) {
        task.cancel();
        handler.post(task);
    }

    /**
     * Queues task.run on the main thread after delayMillis; 0 runs it after the work already
     * queued, for example once the current layout pass is done.
     */
    public static void postDelayed( long delayMillis, UiTask task ) {
        // Unlike post, cancel is not called here.
        handler.postDelayed(task, delayMillis);
    }

    public static void execute( final Task task ) {
        // A new thread for each call; nothing limits how many run at once.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the thread ends and onPostExecute never runs.
                task.doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute();
                    }
                });
            }
        });
        thread.start();
    }
}
