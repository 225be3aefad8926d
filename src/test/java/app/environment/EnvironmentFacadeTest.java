/*
 * Tests the environment switch. Each test starts the app and then simulates a new process: restart
 * resets the environment state and calls EnvironmentFacade.init again, and tests also call it
 * midway to show what survives. One test switches from QA to Production, then checks the order of
 * listener calls, AtomManager's client key and that the choice persists. The other shows that a
 * newer lastUpdateTime resets a stored switch to the default once.
 */
package app.environment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.atom.AtomManager;
import app.environment.callback.EnvironmentListener;
import app.environment.facade.EnvironmentFacade;
import app.host.FreshStart;

import dart.Dart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tech.fenmeria.ikenv.environment.IKEnvironment;

/** The environments of the manifest, as the start-up's first step (MainApplication) sets them up. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentFacadeTest {
    private Application app;

    @Before
    public void startApp() {
        Dart.startApp();
        app = RuntimeEnvironment.getApplication();
        // Starting from a fresh init makes each test begin at the manifest's default, QA.
        restart();
    }

    @After
    public void clear() {
        // Resets after each test so a stored environment does not leak into the next one.
        FreshStart.environment();
    }

    /** A new process of the app: the environment is set up again from the manifest and what is stored. */
    private void restart() {
        FreshStart.environment();
        EnvironmentFacade.init(app);
    }

    private static String token() {
        // The client key AtomManager holds; its per-environment value shows which environment
        // AtomManager was last given.
        return AtomManager.getInstance().getDeviceInfo().getClientKey();
    }

    @Test
    public void aSwitchIsKeptToldToListenersAndItsTokenReachesAtomManager() {
        assertEquals(IKEnvironment.QA, EnvironmentFacade.getEnvironment());
        assertEquals("qa-token", token());
        // A synchronized list, so listener calls made from any thread can add to it.
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        EnvironmentFacade.addListener(new EnvironmentListener() {
            @Override
            public void onEnvironmentCreated(IKEnvironment environment) {
                told.add("now " + environment + ", token " + token());
            }

            @Override
            public void onEnvironmentChanged(IKEnvironment last, IKEnvironment env) {
                told.add(last + " -> " + env);
            }
        });

        EnvironmentFacade.setEnvironment(IKEnvironment.Production);

        // The change callback comes first and the created callback second, and by then AtomManager
        // already holds the new token.
        assertEquals(Arrays.asList("qa -> production", "now production, token production-token"), told);
        assertEquals(IKEnvironment.Production, EnvironmentFacade.getEnvironment());
        // The default stays the manifest's QA even after a switch.
        assertEquals(IKEnvironment.QA, EnvironmentFacade.getDefaultEnvironment());
        assertEquals("http://127.0.0.1:18080", EnvironmentFacade.getAppKey());
        // After a restart the stored Production choice wins over the default.
        restart();
        assertEquals(IKEnvironment.Production, EnvironmentFacade.getEnvironment());
        assertEquals("production-token", token());
    }

    @Test
    public void afterAnAppUpdateTheStoredEnvironmentIsResetToTheDefaultOnce() {
        EnvironmentFacade.setEnvironment(IKEnvironment.Beta);

        // Moving lastUpdateTime forward one minute makes the next init see an app update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 60_000;
        restart();
        assertEquals(IKEnvironment.QA, EnvironmentFacade.getEnvironment());
        assertEquals("qa-token", token());

        // The same installed version again: a switch made after the update is kept.
        EnvironmentFacade.setEnvironment(IKEnvironment.Beta);
        // There has been no new update since the last init, so the stored Beta is kept.
        restart();
        assertEquals(IKEnvironment.Beta, EnvironmentFacade.getEnvironment());
        assertEquals("beta-token", token());
    }
}
