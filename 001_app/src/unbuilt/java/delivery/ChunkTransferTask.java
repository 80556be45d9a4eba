/*
 * Sends one chunk's session id, module name, slice id and chunk number in a Bundle to a bound
 * remote service, when the task is run. The constructor fixes which call is made through taskType.
 * The remote reply comes back through a ChunkCallback, which is given the session and the getChunk
 * completion source. That callback gets mode 2 for the transfer notice and mode 1 for the file
 * descriptor request.
 */
package delivery;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.RemoteTask;

public final class ChunkTransferTask extends RemoteTask {

    public final TransferSession session;
    public final TaskCompletionSource completionSource;
    public final int sessionId;
    public final String moduleName;
    public final String sliceId;
    public final int chunkNumber;
    public final int taskType;

    public ChunkTransferTask(
            TransferSession transferSession,
            TaskCompletionSource notifyListener,
            int sessionId,
            String moduleName,
            String sliceId,
            int chunkNumber,
            TaskCompletionSource getChunk,
            int taskType) {
        // The first completion source goes to RemoteTask. The getChunk source, kept in
        // completionSource, is the one handed to the remote callback.
        super(notifyListener);
        this.taskType = taskType;
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.sliceId = sliceId;
        this.chunkNumber = chunkNumber;
        this.completionSource = getChunk;
        this.session = transferSession;
    }

    // Task type 0 reports a transferred chunk; any other type requests the chunk's file descriptor.
    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                TransferSession session = this.session;
                try {
                    // Both branches use the same four keys, so the service sees the same
                    // identifiers for the notice and for the request.
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", sessionId);
                    bundle.putString("module_name", moduleName);
                    bundle.putString("slice_id", sliceId);
                    bundle.putInt("chunk_number", chunkNumber);
                    session.connection.service.notifyChunkTransferred(
                            session.packageName, bundle, TransferSession.options(), new ChunkCallback(session, completionSource, 2));
                } catch (RemoteException e) {
                    // In this branch a RemoteException is only logged, and completionSource gets
                    // no result here.
                    TransferSession.logger.logException(e, "notifyChunkTransferred");
                }
                return;
            }
            default: {
                // These locals hold the values that go into the bundle and also into the error log
                // below.
                TaskCompletionSource tcs = this.completionSource;
                int chunkNumber = this.chunkNumber;
                String sliceId = this.sliceId;
                String moduleName = this.moduleName;
                int sessionId = this.sessionId;
                TransferSession session = this.session;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", sessionId);
                    bundle.putString("module_name", moduleName);
                    bundle.putString("slice_id", sliceId);
                    bundle.putInt("chunk_number", chunkNumber);
                    session.connection.service.getChunkFileDescriptor(
                            session.packageName, bundle, TransferSession.options(), new ChunkCallback(session, tcs, 1));
                } catch (RemoteException e) {
                    TransferSession.logger.logError("getChunkFileDescriptor(%s, %s, %d, session=%d)", moduleName, sliceId, chunkNumber, sessionId);
                    // Wrapping the RemoteException fails the task waiting on this source.
                    // trySetException has no effect if the source is already complete.
                    tcs.trySetException(new RuntimeException(e));
                }
                return;
            }
        }
    }
}
