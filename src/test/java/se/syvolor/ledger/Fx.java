/*
 * Starts the JavaFX toolkit once, on first use. After that it runs each piece of test work on the
 * JavaFX application thread and hands back its result or exception to the waiting test thread,
 * giving up after 60 seconds.
 */
package se.syvolor.ledger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Runs test code on the JavaFX thread (the toolkit needs a display: xvfb-run). */
public final class Fx {

    /**
     * Guarded by the synchronized call, because Platform.startup throws if it is called a second
     * time.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized <T> T call(Callable<T> work) throws Exception {
        if (!started) {
            // Without this, the toolkit would shut down when a test closes its last window, and
            // later work would never run.
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
            started = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Must not be called from the JavaFX thread itself, because the queued work could not run
        // while that thread waits here. Exceptions thrown by the work arrive wrapped in
        // ExecutionException.
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable work) throws Exception {
        call(() -> { work.run(); return null; });
    }
}
