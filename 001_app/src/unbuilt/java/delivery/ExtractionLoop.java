/*
 * Holds the collaborators of the extraction process, all set once in the constructor, along with a
 * running flag. It also reports failures: the pack state of the session found under the given code
 * is set to status 5. A StatusUpdateTask carrying that status is then passed to the
 * SessionRegistry. The registry's lock guards only the state change, and the update task is handed
 * over after the lock is released.
 */
package delivery;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import logging.PackLogger;
import remote.ServiceListener;
import tasks.StatusUpdateTask;

public final class ExtractionLoop {

    /**
     * Static, so one logger, tagged "ExtractorLooper", serves every instance.
     */
    public static final PackLogger logger = new PackLogger("ExtractorLooper", 1);
    public final SessionRegistry sessionRegistry;
    public final ServiceListener listener;
    public final FileStore fileStore;
    public final ExtractionNotifier notifier;
    public final ChunkValidator validator;
    public final ModuleInstaller installer;
    public final ProgressTracker tracker;
    public final ExtractionExecutor executor;
    public final ResultCallbacks resultCallbacks;
    /**
     * Starts false. AtomicBoolean lets threads read and flip the flag without taking a lock.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public ExtractionLoop(
            SessionRegistry sessionRegistry,
            ServiceListener listener,
            FileStore fileStore,
            ExtractionNotifier notifier,
            ChunkValidator validator,
            ModuleInstaller installer,
            ProgressTracker tracker,
            ExtractionExecutor executor,
            ResultCallbacks resultCallbacks) {
        this.sessionRegistry = sessionRegistry;
        this.listener = listener;
        this.fileStore = fileStore;
        this.notifier = notifier;
        this.validator = validator;
        this.installer = installer;
        this.tracker = tracker;
        this.executor = executor;
        this.resultCallbacks = resultCallbacks;
    }

    // Marks the session with status 5 under the registry lock and posts the update.
    public final void reportError(int errorCode, Exception exception) {
        SessionRegistry sessionRegistry = this.sessionRegistry;
        try {
            ReentrantLock lock = sessionRegistry.lock;
            try {
                // The status change is made while holding the registry lock. The finally block
                // releases the lock even when getSession throws.
                lock.lock();
                sessionRegistry.getSession(errorCode).packState.status = 5;
            } finally {
                lock.unlock();
            }
            // errorCode is used as the session key here and is passed to the task along with
            // status 5.
            sessionRegistry.execute(new StatusUpdateTask(errorCode, 5, sessionRegistry));
        } catch (ExtractionException innerException) {
            // An ExtractionException raised while updating is not rethrown. It is logged with the
            // message of the exception being reported.
            logger.logError("Error during error handling: %s", exception.getMessage());
        }
    }
}
