package app.diagnosis.handler;

import app.comm.CommSdk;
import app.zendaro.MessageListener;

import com.sybetro.meetfun.log.DiagnosisLogUploader;

import org.json.JSONObject;

/**
 * Listens to the long connection's bus messages for the server's diagnosis commands and hands them
 * to DiagnosisLogUploader: a "client_log" command asks the log uploader whether the server wants
 * the logs, which then uploads them and reports their URL, as its own status query at start does.
 */
public final class DiagnosisHandler {
    /**
     * One static listener for the process, so repeated registration cannot add a second.
     */
    private static final MessageListener listener = new MessageListener() {
        @Override
        public void onMessage(JSONObject packet) {
            DiagnosisLogUploader.getInstance().handleDiagnosisMessage(packet);
        }
    };

    /**
     * Read and written only inside the synchronized method, under the class lock.
     */
    private static boolean registered;

    private DiagnosisHandler() {
    }

    /**
     * Only the first call registers; later ones keep the one listener.
     */
    public static synchronized void registerListener() {
        if (registered) {
            return;
        }
        registered = true;
        // This class offers no way to remove the listener again; it stays for the process's life.
        CommSdk.getInstance().addMessageHandler(listener);
    }
}
