/*
 * Tells the bound remote service that a module of a session has finished, sending the session id
 * and module name in a Bundle. The reply is handled by a ModuleCompletionCallback. That callback
 * gets the session, the notifyModuleCompleted completion source, the id, the name and the module
 * index. The index is therefore sent only to the callback and never to the service.
 */
package delivery;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import remote.RemoteTask;

public final class ModuleCompletedTask extends RemoteTask {

    public final TransferSession session;
    public final TaskCompletionSource completionSource;
    public final int sessionId;
    public final String moduleName;
    public final int moduleIndex;

    public ModuleCompletedTask(
            TransferSession transferSession,
            TaskCompletionSource checkServiceState,
            int sessionId,
            String moduleName,
            TaskCompletionSource notifyModuleCompleted,
            int moduleIndex) {
        // checkServiceState goes to RemoteTask; the callback built in run gets
        // notifyModuleCompleted.
        super(checkServiceState);
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.completionSource = notifyModuleCompleted;
        this.moduleIndex = moduleIndex;
        this.session = transferSession;
    }

    @Override
    public final void run() {
        TransferSession session = this.session;
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", sessionId);
            bundle.putString("module_name", moduleName);
            session.connection.service.notifyModuleCompleted(
                    session.packageName,
                    bundle,
                    TransferSession.options(),
                    new ModuleCompletionCallback(session, completionSource, sessionId, moduleName, moduleIndex));
        } catch (RemoteException e) {
            // A RemoteException is only logged, and no completion source is set here.
            TransferSession.logger.logException(e, "notifyModuleCompleted");
        }
    }
}
