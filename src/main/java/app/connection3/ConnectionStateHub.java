/*
 * Broadcasts each ConnectionStateListener callback to every registered listener, so one hub can be
 * handed to ConnectionHandler, which calls it for reads, activity changes, exceptions and user
 * events, while any number of listeners subscribe. Each method loops over the same set and
 * forwards its arguments unchanged, in the set's iteration order. A listener that throws stops the
 * loop, so listeners after it miss that event, and the exception reaches the caller.
 */
package app.connection3;

import inke.protocol.ProtocolPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ConnectionStateHub implements ConnectionStateListener {

    /**
     * CopyOnWriteArraySet keeps insertion order, ignores an add of a listener already present by
     * equals, and lets each loop iterate over a snapshot, so adding or removing a listener during
     * a broadcast affects only later broadcasts.
     */
    public final CopyOnWriteArraySet<ConnectionStateListener> listeners = new CopyOnWriteArraySet<ConnectionStateListener>();

    @Override
    public void onUserEvent(Object evt) {
        for (ConnectionStateListener l : listeners) {
            // The set accepts null, so addListener(null) stores a null entry; this check, repeated
            // in each broadcast method, skips it instead of throwing NullPointerException.
            if (null != l) {
                l.onUserEvent(evt);
            }
        }
    }

    @Override
    public void onExceptionCaught(Throwable cause) {
        // ConnectionHandler calls this after the exception has already been forwarded down the
        // pipeline.
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onExceptionCaught(cause);
            }
        }
    }

    @Override
    public void onHandshakeStart(long uid) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onHandshakeStart(uid);
            }
        }
    }

    @Override
    public void onChannelRead(ProtocolPacket msg) {
        // Called by ConnectionHandler for each inbound packet, before the packet hub, so state
        // listeners see a packet first.
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onChannelRead(msg);
            }
        }
    }

    @Override
    public void onConnectTimeout(Throwable error, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onConnectTimeout(error, cost);
            }
        }
    }

    @Override
    public void onHandshakeFailed(long uid, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onHandshakeFailed(uid, cost);
            }
        }
    }

    @Override
    public void onLoginSuccess(long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onLoginSuccess(cost);
            }
        }
    }

    @Override
    public void onConnectStart(String host, int port) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onConnectStart(host, port);
            }
        }
    }

    @Override
    public void onLoginFailed(long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onLoginFailed(cost);
            }
        }
    }

    @Override
    public void onHandshakeSuccess(long uid, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onHandshakeSuccess(uid, cost);
            }
        }
    }

    @Override
    public void onChannelActive() {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onChannelActive();
            }
        }
    }

    @Override
    public void onChannelInactive() {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onChannelInactive();
            }
        }
    }

    @Override
    public void onConnectCanceled(String host, int port, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onConnectCanceled(host, port, cost);
            }
        }
    }

    @Override
    public void onHandshakeCancel(long uid, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onHandshakeCancel(uid, cost);
            }
        }
    }

    @Override
    public void onLoginStart() {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onLoginStart();
            }
        }
    }

    @Override
    public void onConnectSuccess(String host, int port, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onConnectSuccess(host, port, cost);
            }
        }
    }

    @Override
    public void onLoginCancel(long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onLoginCancel(cost);
            }
        }
    }

    @Override
    public void onConnectFailed(Throwable error, long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onConnectFailed(error, cost);
            }
        }
    }

    @Override
    public void onHandshakeTimeout(long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onHandshakeTimeout(cost);
            }
        }
    }

    @Override
    public void onLoginTimeout(long cost) {
        for (ConnectionStateListener l : listeners) {
            if (null != l) {
                l.onLoginTimeout(cost);
            }
        }
    }

    /**
     * Adding the same listener twice keeps one entry, so it still receives each event once.
     */
    public void addListener(ConnectionStateListener l) {
        listeners.add(l);
    }

    /**
     * Removes every listener; events broadcast afterwards reach no one until a listener is added
     * again.
     */
    public void clear() {
        listeners.clear();
    }

    /**
     * Removal matches by equals; removing a listener not in the set does nothing.
     */
    public void removeListener(ConnectionStateListener l) {
        listeners.remove(l);
    }
}
