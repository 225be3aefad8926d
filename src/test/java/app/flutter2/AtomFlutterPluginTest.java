/*
 * Exercises the atom method channel and its two event channels under Robolectric: what init sends
 * to Dart, how the setters' values show up in the atom map and the common query string, and how
 * the connection type is reported. Tests run in name order because the atom is inited once per
 * process, so initSendsTheSmidAndAUserChangeToDart sorts first.
 * whatTheSettersStoreReachesTheCommonQuery calls no init of its own, while the connection test
 * calls init again and expects true. Each test starts its own Dart app.
 */
package app.flutter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dart.Dart.args;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.atom.AtomManager;

import dart.Dart;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
// The atom is inited once a process: the test of its init goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AtomFlutterPluginTest {
    private static final String CHANNEL = "inke_atom";
    /**
     * Event channel that receives the smid once init has produced it.
     */
    private static final String SMID_CHANNEL = "inke_atom_channel_smid_generate";
    /**
     * Event channel that receives the uid when setUidSid changes it.
     */
    private static final String USERID_CHANNEL = "inke_atom_channel_userid_change";

    /** The common query string as key-value pairs, in order. */
    private static List<String> pairs(String query) {
        // Splits on "&" without decoding, so "uid=8002&sid=s-2" gives "uid=8002" and "sid=s-2";
        // the test values contain no characters that would need encoding.
        return Arrays.asList(query.split("&"));
    }

    @Test
    public void initSendsTheSmidAndAUserChangeToDart() {
        // ANDROID_ID is set before the app starts; getAppId later returns exactly this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Dart dart = Dart.startApp();
        // Both event channels are listened to before init, so the events init sends are captured.
        assertEquals(null, dart.listen(SMID_CHANNEL, null).value());
        assertEquals(null, dart.listen(USERID_CHANNEL, null).value());

        assertEquals(true, dart.call(CHANNEL, "init", null).value());
        // The smid arrives on its own after init, so the test pumps until the first event is
        // there.
        assertTrue(dart.pumpUntil(() -> !dart.events(SMID_CHANNEL).isEmpty()));
        assertEquals(true, dart.call(CHANNEL, "setUidSid", args("uid", "7001", "sid", "s-1")).value());
        // setUidSid with uid "7001" shows up as a "7001" event on the uid channel.
        assertTrue(dart.pumpUntil(() -> dart.events(USERID_CHANNEL).contains("7001")));

        String smid = (String) dart.events(SMID_CHANNEL).get(0);
        assertFalse(smid.isEmpty());
        assertEquals("a1b2c3d4e5f60718", dart.call(CHANNEL, "getAppId", null).value());
        Map<String, String> atom = dart.call(CHANNEL, "getAtomMap", null).value();
        // The atom map's smid is the same value the event channel delivered.
        assertEquals(smid, atom.get("smid"));
        // The app's identity from the manifest: license, version and channel codes and the app id.
        assertEquals("AH1.0.0_Android", atom.get("cv"));
        assertEquals("3000000000000000", atom.get("lc"));
        assertEquals("GF10000", atom.get("cc"));
        assertEquals("YXBwOkFI", atom.get("ik_appid"));
    }

    @Test
    public void whatTheSettersStoreReachesTheCommonQuery() {
        Dart dart = Dart.startApp();
        // Each row holds the method, the atom key it fills and the value, for example
        // setLocaleLanguage puts "en" under lca_lang.
        String[][] setters = {
                {"setLc", "lc", "0000000000000026"},
                {"setCc", "cc", "TG0001"},
                {"setCv", "cv", "IK9.1.0_Android"},
                {"setVv", "vv", "2.4.1"},
                {"setLogId", "logid", "log-77"},
                {"setCpu", "cpu", "arm64"},
                {"setRam", "ram", "8192"},
                {"setNdid", "ndid", "nd-5"},
                {"setSourceInfo", "source_info", "store"},
                {"setProto", "proto", "2"},
                {"setLocaleLanguage", "lca_lang", "en"},
                {"setLocaleCountry", "lca_coun", "US"},
                {"setAfid", "afid", "af-3"},
        };
        for (String[] setter : setters) {
            // The setter's name is the assertion message, so a failure names the setter; the value
            // goes as a bare string argument.
            assertEquals(setter[0], true, dart.call(CHANNEL, setter[0], setter[2]).value());
        }
        // setDevi is kept out of the table because its value is stored encoded, not as given.
        assertEquals(true, dart.call(CHANNEL, "setDevi", "dev-9").value());
        assertEquals(true, dart.call(CHANNEL, "setUidSid", args("uid", "8002", "sid", "s-2")).value());
        assertEquals(true, dart.call(CHANNEL, "setLatitudeAndLongitude",
                args("latitude", "31.23", "longitude", "121.47")).value());
        assertEquals(true, dart.call(CHANNEL, "setExtra", args("name", "room", "value", "r-12")).value());

        Map<String, String> atom = dart.call(CHANNEL, "getAtomMap", null).value();
        List<String> query = pairs(dart.call(CHANNEL, "getAtomString", null).value());
        for (String[] setter : setters) {
            assertEquals(setter[0], setter[2], atom.get(setter[1]));
            assertTrue(setter[0], query.contains(setter[1] + "=" + setter[2]));
        }
        // The device id goes out encoded, as evid.
        String evid = Base64.encodeToString("dev-9".getBytes(), Base64.NO_WRAP);
        assertEquals(evid, atom.get("evid"));
        assertTrue(query.contains("evid=" + evid));
        // An extra appears under its own name, so name room with value r-12 gives room=r-12.
        assertTrue(query.containsAll(Arrays.asList("uid=8002", "sid=s-2",
                "latitude=31.23", "longitude=121.47", "room=r-12")));
        assertEquals("8002", atom.get("uid"));
        assertEquals("s-2", atom.get("sid"));
        assertEquals("121.47", atom.get("longitude"));
        assertEquals("r-12", atom.get("room"));
        // After these setters, getOriginalAtomMap returns the same map as getAtomMap.
        assertEquals(atom, dart.call(CHANNEL, "getOriginalAtomMap", null).value());
        // A null value is answered with false.
        assertEquals(false, dart.call(CHANNEL, "setCv", null).value());
    }

    @Test
    public void whenTheCarrierShowsLteAdvancedProTheCellIsStill4G() {
        Dart dart = Dart.startApp();
        assertEquals(true, dart.call(CHANNEL, "init", null).value());
        // The device as the atom reads it: on an LTE cell, with the network and phone state permissions.
        Context context = AtomManager.getInstance().getContext();
        // The two permissions are granted so the atom can read the network and phone state.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given cellular transport with internet capability.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The network state is re-read after the shadows are set, so conn reflects an LTE cell.
        AtomManager.getInstance().refreshNetworkState();
        assertEquals("4G", dart.call(CHANNEL, "getAtomMap", null).<Map<String, String>>value().get("conn"));

        // Only the display info changes to the LTE Advanced Pro override; the network type stays
        // LTE, and conn is still expected to be 4G.
        shadowOf(telephony).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO));
        assertEquals("4G", dart.call(CHANNEL, "getAtomMap", null).<Map<String, String>>value().get("conn"));
    }
}
