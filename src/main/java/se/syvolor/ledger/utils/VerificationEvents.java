package se.syvolor.ledger.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * Global notifiering av förändringar i verifikat.
 * Notifierar registrerade lyssnare i JavaFX Application Thread.
 */
public final class VerificationEvents {
    private VerificationEvents() {}

    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Registrera en lyssnare. */
    public static void addListener(Runnable r) {
        if (r != null) listeners.add(r);
    }

    /** Ta bort en lyssnare. */
    public static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /** Meddela att verifikat ändrats; kör lyssnarna på JavaFX-tråden. */
    public static void notifyChanged() {
        for (Runnable r : listeners) {
            try {
                // On the FX thread, listeners run synchronously; from other threads they are
                // queued with runLater, so they run later and in order.
                if (Platform.isFxApplicationThread()) {
                    r.run();
                } else {
                    Platform.runLater(r);
                }
            } catch (IllegalStateException ignored) {
                // Ignorera om toolkit ännu inte är startad
            } catch (Exception e) {
                System.err.println("VerificationEvents listener failed: " + e.getMessage());
            }
        }
    }
}
