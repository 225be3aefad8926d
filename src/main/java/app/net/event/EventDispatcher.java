/*
 * Extends the generic dispatcher with one method per ConnectEventListener callback. Each method
 * walks the inherited listeners collection and skips any listener that is not a
 * ConnectEventListener. It forwards its argument to the matching callback directly, in iteration
 * order, on the calling thread. Listeners of other types registered on the same dispatcher are
 * ignored by these methods, not rejected.
 */
package app.net.event;

import app.conn.handshake2.HandshakeResultEvent;
import app.events.LoginResultEvent;
import app.events2.EventListener2;
import app.net.address.HostAddress;
import app.net.connect.ConnectCancel;
import app.net.connect.ConnectFail;
import app.net.connect.ConnectSuccess;

/**
 * 事件派发器
 */
public class EventDispatcher extends app.events2.EventDispatcher {

    public void dispatchConnectCancel(ConnectCancel report) {
        // A listener that throws ends the loop, so listeners after it miss this event.
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectCancel(report);
            }
        }
    }

    /**
     * Failures are broadcast one at a time as they are passed in; nothing here gathers them into a
     * ConnectFailureBatch.
     */
    public void dispatchConnectFail(ConnectFail fail) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectFail(fail);
            }
        }
    }

    public void dispatchConnectStart(HostAddress hostAddress) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectStart(hostAddress);
            }
        }
    }

    public void dispatchConnectSuccess(ConnectSuccess success) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectSuccess(success);
            }
        }
    }

    public void dispatchRequestStart(LoginResultEvent event) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onRequestStart(event);
            }
        }
    }

    /**
     * The time value is passed through unchanged as the callback's cost argument.
     */
    public void dispatchConnectionAcquired(long time, HostAddress address) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectionAcquired(time, address);
            }
        }
    }

    public void dispatchRequestEnd(LoginResultEvent event) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onRequestEnd(event);
            }
        }
    }

    public void dispatchConnectionReleased(long time, HostAddress address) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectionReleased(time, address);
            }
        }
    }

    /**
     * Response start and end carry the handshake result event, while request start and end carry
     * the login result event.
     */
    public void dispatchResponseStart(HandshakeResultEvent event) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onResponseStart(event);
            }
        }
    }

    /**
     * Idle, like acquired and released, carries a duration and an address instead of an event
     * object.
     */
    public void dispatchConnectionIdle(long time, HostAddress address) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onConnectionIdle(time, address);
            }
        }
    }

    public void dispatchResponseEnd(HandshakeResultEvent event) {
        for (EventListener2 listener : listeners) {
            if (listener instanceof ConnectEventListener) {
                ((ConnectEventListener) listener).onResponseEnd(event);
            }
        }
    }
}
