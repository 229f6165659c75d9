/*
 * Tests the app's registration with its server and the Update and Uninstall screens against a
 * MockWebServer. Before each test, installs.url and the JVM's HTTP proxy properties point at that
 * server, so both the app's calls and the connectivity probe's plain-HTTP request reach the
 * dispatcher. The dispatcher answers the version endpoint from latestVersion, can leave the probe
 * unanswered through probeAnswers, and answers everything else with an empty JSON object. Tests
 * set those fields before starting the app, and the dispatcher reads them on the server's thread.
 * After each test the JVM-wide properties are cleared so they do not leak into later tests.
 */
package veltafen.blocker;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import veltafen.blocker.main.MainFragment;
import veltafen.blocker.uninstall.UninstallFragment;
import veltafen.blocker.utils.UiUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration with the app's server, and the Update and Uninstall screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    /**
     * JUnit builds a new test instance for each test, so every test has its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    @Rule
    public final AppRunner runner = new AppRunner();
    /** What the server says is the latest version; null answers 500. */
    private String latestVersion = "2.0";
    /** False: the connectivity probe's connection is taken and never answered. */
    private boolean probeAnswers = true;

    @Before
    public void startServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A request sent through a proxy carries the absolute URL in its request line,
                // which is what lets the probe be told apart from the app's own calls by its host.
                if (!probeAnswers && request.getRequestLine().startsWith("GET http://www.google.com")) {
                    // NO_RESPONSE keeps the connection open and never writes a reply, so the probe
                    // waits on a connection that never answers.
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                if (request.getPath().endsWith("/latestversion.php")) {
                    // With latestVersion "2.0" the body is {"version":"2.0"}.
                    return latestVersion == null ? new MockResponse().setResponseCode(500)
                            : new MockResponse().setBody("{\"version\":\"" + latestVersion + "\"}");
                }
                // Registration and every other call get an empty JSON object.
                return new MockResponse().setBody("{}");
            }
        });
        // The server must be started before url(), getHostName() or getPort() can give its
        // address.
        server.start();
        // The app's server, and the proxy through which the connectivity probe reaches the web.
        System.setProperty("installs.url", server.url("/").toString());
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws IOException {
        // System properties are shared by the whole JVM, so leaving them set would send later
        // tests to a closed server.
        System.clearProperty("installs.url");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private RecordedRequest nextRegistration() throws InterruptedException {
        // Takes requests in arrival order, waiting up to one second for each and skipping the
        // probe and version calls; returns null once a second passes with no request.
        for (RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS); request != null;
             request = server.takeRequest(1, TimeUnit.SECONDS)) {
            if (request.getPath().equals("/appinstallation.php")) {
                return request;
            }
        }
        return null;
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String field : request.getBody().readUtf8().split("&")) {
            // The split limit of 2 keeps any '=' inside a value as part of that value.
            String[] pair = field.split("=", 2);
            // Decoding as UTF-8 turns form escapes back into text, for example "+" into a space.
            fields.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        return fields;
    }

    /**
     * Points the app's server at a port where nothing listens.
     */
    private void serverDown() throws IOException {
        // Starting the server reserves a port, and shutting it down after its URL is read leaves a
        // port that refuses connections.
        MockWebServer closed = new MockWebServer();
        closed.start();
        System.setProperty("installs.url", closed.url("/").toString());
        closed.shutdown();
    }

    @Test
    public void startRegistersTheInstallationOnce() throws Exception {
        runner.start();
        // Registration runs off the main thread, so the test polls until the flag is stored.
        AppRunner.waitFor(() -> runner.prefs().getBoolean("is_app_registered", false));

        RecordedRequest registration = nextRegistration();
        assertEquals("POST", registration.getMethod());
        Map<String, String> fields = form(registration);
        assertEquals("0", fields.get("mark"));
        // For example, manufacturer "acme", model "x1", SDK 28 and release "9" give "Acme X1:28
        // 9".
        assertEquals(UiUtils.capitalize(Build.MANUFACTURER) + " " + UiUtils.capitalize(Build.MODEL) + ":" + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE,
                fields.get("machineid"));
        assertEquals(runner.app.getString(R.string.app_version), fields.get("appver"));
        assertEquals("13003", fields.get("labelid"));
        String androidId = Settings.Secure.getString(runner.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the platform has no ANDROID_ID, the field is sent as "n/a".
        assertEquals(androidId == null ? "n/a" : androidId, fields.get("mac"));
        assertEquals("1", fields.get("isinstall"));
        assertEquals(Locale.getDefault().getISO3Language(), fields.get("isolang"));
        assertEquals(Locale.getDefault().getDisplayLanguage(), fields.get("langstr"));

        // A second activity starts after the first is torn down; with the flag already stored it
        // must send no registration within the three seconds plus nextRegistration's one-second
        // wait.
        runner.controller.pause().stop().destroy();
        new AppRunner().start();
        AppRunner.letTimePass(3000);
        assertNull(nextRegistration());
    }

    @Test
    public void unreachableServerStoresNotRegistered() throws Exception {
        serverDown();
        runner.start();
        // The test waits for the key to exist at all, since reading it with a default could not
        // show whether false was written.
        AppRunner.waitFor(() -> runner.prefs().contains("is_app_registered"));
        assertFalse(runner.prefs().getBoolean("is_app_registered", true));
    }

    @Test
    public void aProbeThatNeverAnswersStillLeadsToTheMainScreen() {
        // The probe's connection is accepted but never answered, and start must still reach the
        // main screen.
        probeAnswers = false;
        runner.start();
        assertTrue(runner.currentFragment() instanceof MainFragment);
    }

    private void openUpdateScreen() {
        runner.start();
        runner.tapMenuRow(2);
        // The progress bar hides once the version request has finished, whatever its outcome.
        AppRunner.waitFor(() -> runner.activity.findViewById(R.id.progress_bar_2).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void updateScreenShowsANewerVersionAndOpensTheStore() {
        openUpdateScreen();
        // The installed version shows as 1.0 while the server reports 2.0, so the status reads not
        // installed.
        assertEquals(runner.app.getString(R.string.shield_version_text) + "1.0", runner.text(R.id.text_first_line_2));
        assertEquals(runner.app.getString(R.string.update_status_not_installed), runner.text(R.id.text_second_line_2));

        runner.click(R.id.button_update_app);
        Intent store = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's package name.
        assertEquals("market://details?id=veltafen.blocker", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateButtonOnlyTellsWhenTheLatestIsInstalled() {
        // When the server's version equals the installed one, the status reads installed and the
        // button only shows a toast.
        latestVersion = "1.0";
        openUpdateScreen();
        assertEquals(runner.app.getString(R.string.update_status_installed), runner.text(R.id.text_second_line_2));

        runner.click(R.id.button_update_app);
        assertEquals(runner.app.getString(R.string.latest_version_already_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(runner.app).getNextStartedActivity());
    }

    @Test
    public void updateButtonDoesNothingWithoutAnAnswer() {
        latestVersion = null;
        openUpdateScreen();
        // After a 500 the status text is captured so the test can show that the click changes
        // nothing.
        String status = runner.text(R.id.text_second_line_2);

        runner.click(R.id.button_update_app);
        assertEquals(status, runner.text(R.id.text_second_line_2));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(runner.app).getNextStartedActivity());
    }

    @Test
    public void uninstallRemovesTheAdminThenCloses() {
        runner.start();
        runner.activateAdmin();
        runner.tapMenuRow(3);
        assertEquals(runner.app.getString(R.string.step_1), runner.text(R.id.step));

        // The first click removes the admin at once; after the 1000 ms fade the same Uninstall
        // screen moves to step 2.
        runner.click(R.id.remove_from_administrators);
        assertFalse(runner.devicePolicy().isAdminActive(runner.admin()));
        AppRunner.letTimePass(1000);
        assertTrue(runner.currentFragment() instanceof UninstallFragment);
        assertEquals(runner.app.getString(R.string.step_2), runner.text(R.id.step));

        runner.click(R.id.remove_from_administrators);
        // With the admin already gone, the second click finishes the activity.
        assertTrue(runner.activity.isFinishing());
    }

    @Test
    public void leavingDuringTheRemoveFadeStaysOnTheNewScreen() {
        runner.start();
        runner.activateAdmin();
        runner.tapMenuRow(3);
        // The fade runs as soon as time passes, so the user leaves first.
        runner.activity.findViewById(R.id.remove_from_administrators).performClick();
        // The user navigates to the main screen before the fade; the admin is still removed, and
        // the later step change does not pull the user back to Uninstall.
        runner.tapMenuRow(0);
        AppRunner.letTimePass(1000);
        assertFalse(runner.devicePolicy().isAdminActive(runner.admin()));
        assertTrue(runner.currentFragment() instanceof MainFragment);
    }

    @Test
    public void uninstallWithoutAdminStaysOnStepOne() {
        runner.start();
        runner.tapMenuRow(3);

        runner.click(R.id.remove_from_administrators);
        AppRunner.letTimePass(1000);
        // The toast joins the app name and the not-admin text, and the screen stays on step 1.
        assertEquals(runner.app.getString(R.string.app_name) + runner.app.getString(R.string.not_ndevice_admin),
                ShadowToast.getTextOfLatestToast());
        assertEquals(runner.app.getString(R.string.step_1), runner.text(R.id.step));
        assertFalse(runner.activity.isFinishing());
    }
}
