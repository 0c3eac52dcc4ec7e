/*
 * Reports call state to one CallStateListener by registering itself with TelephonyManager for
 * call-state events. The last state the system delivered is cached, and isCallIdle prefers it over
 * querying TelephonyManager. An idle state maps to onCallIdle, and any other state maps to
 * onCallStarted.
 */
package app.util.device;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.util.FileLogger;

public class TelephonyHelper extends PhoneStateListener {
    private TelephonyManager telephonyManager = null;
    private CallStateListener listener = null;
    /**
     * Null until the first callback. After unregistering with LISTEN_NONE it keeps the last
     * delivered state, so isCallIdle goes on returning that state instead of querying.
     */
    private Integer callState = null;
    private FileLogger logger = new FileLogger("TelephonyHelper");

    public TelephonyHelper(Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isCallIdle() {
        int callState = (this.callState != null ? this.callState : telephonyManager.getCallState());
        return (callState == TelephonyManager.CALL_STATE_IDLE);
    }

    public synchronized void setListener(CallStateListener listener) {
        this.listener = listener;

        if (listener != null) {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            logger.debug("enabled...");
        } else {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            logger.debug("disabled...");
        }
    }

    @Override
    public synchronized void onCallStateChanged(int state, String incomingNumber) {
        logger.debug("onCallStateChanged, state = " + state);
        callState = state;

        if (this.listener != null) {
            // Ringing and off-hook both call onCallStarted, so answering a ringing call fires it
            // twice in a row.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                this.listener.onCallIdle();
            } else {
                this.listener.onCallStarted();
            }
        }
    }

    public interface CallStateListener {
        void onCallIdle();
        void onCallStarted();
    }
}
