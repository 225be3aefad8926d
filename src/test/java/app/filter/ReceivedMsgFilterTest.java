/*
 * Checks duplicate filtering of pushed packets. withMsgId builds a ConnPacket whose JSON header
 * may carry a msg-id. Each test wraps an ExpiringTimestampSet, run on the shared single-thread
 * scheduler, in a ReceivedMsgFilter. filterDuplicate hands back the packet to let it pass, or null
 * to drop it.
 */
package app.filter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.expiry.ExpiringTimestampSet;
import conn.codec.ConnPacket;

/**
 * The connection drops a pushed message whose header msg-id it has already seen while that id is
 * kept (two minutes in ConnectionRequestFactory); messages without a msg-id always pass.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedMsgFilterTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own scheduler; tearDown
     * stops it so no expiry task outlives the test.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    static ConnPacket withMsgId(Long msgId) throws Exception {
        ConnPacket p = new ConnPacket();
        JSONObject header = new JSONObject();
        // A null id leaves the key out of the header, which is the id-less message the filter must
        // let through.
        if (msgId != null) {
            header.put("msg-id", msgId);
        }
        p.setHeaderJson(header);
        return p;
    }

    @Test
    public void aRepeatedMsgIdIsDroppedAndOthersPass() throws Exception {
        ReceivedMsgFilter filter = new ReceivedMsgFilter(new ExpiringTimestampSet(2, TimeUnit.MINUTES, executor));

        ConnPacket first = withMsgId(1001L);
        // assertSame: a passing packet is returned as the very same object.
        assertSame(first, filter.filterDuplicate(first));
        assertNull(filter.filterDuplicate(withMsgId(1001L)));
        assertNotNull(filter.filterDuplicate(withMsgId(1002L)));
        // Two id-less packets in a row both pass, so a missing id is never recorded as seen.
        assertNotNull(filter.filterDuplicate(withMsgId(null)));
        assertNotNull(filter.filterDuplicate(withMsgId(null)));
    }

    @Test
    public void anIdIsForgottenAfterItsTime() throws Exception {
        ReceivedMsgFilter filter = new ReceivedMsgFilter(new ExpiringTimestampSet(200, TimeUnit.MILLISECONDS, executor));
        assertNotNull(filter.filterDuplicate(withMsgId(5L)));
        assertNull(filter.filterDuplicate(withMsgId(5L)));
        // 600 ms is three times the 200 ms keep time, which gives the scheduler room to forget id
        // 5 before the third call.
        Thread.sleep(600);
        assertNotNull(filter.filterDuplicate(withMsgId(5L)));
    }
}
