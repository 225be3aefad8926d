package app.pritedex;

import static org.junit.Assert.assertEquals;

import dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * luban_comm answers what needs no link: not connected before any start, and config's empty
 * answer; a method it does not have is not implemented.
 */
@RunWith(RobolectricTestRunner.class)
public class LubanCommPluginTest {
    private static final String CHANNEL = "luban_comm";

    @Test
    public void answersWithoutALink() {
        Dart dart = Dart.startApp();

        assertEquals(false, dart.call(CHANNEL, "isAvailable", null).value());
        assertEquals("", dart.call(CHANNEL, "config", null).value());
        assertEquals(Dart.Reply.Kind.NOT_IMPLEMENTED, dart.call(CHANNEL, "nothing", null).kind);
    }
}
