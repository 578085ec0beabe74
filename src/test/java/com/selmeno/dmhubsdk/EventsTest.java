/*
 * Exercises the DMHub SDK event pipeline against a local DMHubCollector set up by SdkTestCase.
 * Events go to the database first and are posted when the flush interval passes, when the bulk
 * limit is reached, or on an explicit flush. A failed post keeps them for a retry, rows older than
 * the data expiration are dropped, and Wi-Fi-only uploads wait for Wi-Fi. An HTTPS endpoint is
 * reached only with a certificate the SDK trusts. Background work is driven with the base class's
 * idle() and advance().
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selmeno.dmhubsdk.collector.DMHubCollector;
import com.selmeno.dmhubsdk.internal.SdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends SdkTestCase {

    private String[] stored() {
        // The tests read element 2 of the result as the number of stored rows, and null as nothing
        // stored.
        return DMHubDbAdapter.getInstance(app).pullRecords(APP_ID, true);
    }

    @Test
    public void eventsWaitForTheFlushIntervalThenArePostedAndDeleted() throws Exception {
        DMHubSDK.init(app, config().setFlushInterval(10000).build());
        idle();
        DMHubSDK.track("buy", new JSONObject().put("price", 3));
        DMHubSDK.trackMap("pick", Collections.<String, Object>singletonMap("color", "red"));
        // An empty event name is not stored. The four rows are first_open_mobile_app and
        // open_mobile_app from init, plus buy and pick.
        DMHubSDK.track("");
        idle();
        // Nothing is posted before the 10 s flush interval has passed.
        assertTrue(eventNames(APP_ID).isEmpty());
        assertEquals("4", stored()[2]);

        advance(10000);

        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app", "buy", "pick"), eventNames(APP_ID));
        assertEquals(3, event(APP_ID, "buy").optInt("price"));
        assertEquals("red", event(APP_ID, "pick").optString("color"));
        // The targetId of open_mobile_app is the murmurHash64 of "DMHub SDK", the same string the
        // lifecycle test sees as targetName.
        assertEquals(String.valueOf(SdkUtils.murmurHash64("DMHub SDK")), event(APP_ID, "open_mobile_app").optString("targetId"));
        assertNull(stored());
    }

    @Test
    public void eventDateIsWrittenWithLatinDigitsInEveryLocale() {
        Locale locale = Locale.getDefault();
        // ar-EG formats numbers with Arabic-Indic digits by default, and the date pattern below
        // accepts only ASCII digits. The finally block restores the default so later tests keep
        // the original locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            DMHubSDK.init(app, config().build());
            DMHubSDK.sCore.flush();
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(event(APP_ID, "open_mobile_app").optString("date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void unreadableDatabaseIsReadAsNothingStored() {
        // A directory at the database path makes the database unopenable, and pullRecords must
        // then return null instead of throwing.
        assertTrue(DMHubDbAdapter.getInstance(app).getDatabaseFile().mkdirs());
        assertNull(stored());
    }

    @Test
    public void reachingTheBulkUploadLimitPostsAtOnce() {
        // With a limit of 3, the two init events stay below it, and the third event triggers a
        // post without any flush.
        DMHubSDK.init(app, config().setBulkUploadLimit(3).build());
        idle();
        assertTrue(eventNames(APP_ID).isEmpty());

        DMHubSDK.track("third");
        idle();

        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app", "third"), eventNames(APP_ID));
    }

    @Test
    public void failedPostKeepsTheEventsAndRetriesLater() throws Exception {
        DMHubSDK.init(app, config().build());
        idle();
        // The port is saved so a new collector can listen at the same endpoint the SDK was started
        // with.
        int port = URI.create(collector.endpoint()).getPort();
        collector.stop();
        DMHubSDK.sCore.flush();
        idle();
        // After the failed post, both init rows are still stored.
        assertEquals("2", stored()[2]);

        collector = new DMHubCollector(port);
        // Within 60 s of fake time the SDK retries, and both rows are delivered and then deleted.
        advance(60000);

        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app"), eventNames(APP_ID));
        assertNull(stored());
    }

    @Test
    public void eventsOlderThanDataExpirationAreDropped() throws Exception {
        // The rows are stamped with the wall clock, so a real 400 ms sleep ages the first run's
        // rows past the 300 ms expiration. After the restart only the new open_mobile_app is
        // posted, and first_open_mobile_app is not emitted again.
        DMHubSDK.init(app, config().setDataExpiration(300).build());
        idle();
        forgetSdk();
        Thread.sleep(400); // the SDK stamps rows with the wall clock

        DMHubSDK.init(app, config().setDataExpiration(300).build());
        idle();
        DMHubSDK.sCore.flush();
        idle();

        assertEquals(Collections.singletonList("open_mobile_app"), eventNames(APP_ID));
    }

    @Test
    public void exitViewCarriesTheTimeSinceItsOpenView() throws Exception {
        DMHubSDK.init(app, config().build());
        DMHubSDK.trackOpenView("Home");
        idle();
        // viewDuration comes from the wall clock, so a real sleep is needed. The upper bound of
        // 10000 allows for a slow machine.
        Thread.sleep(300);
        DMHubSDK.trackExitView("Home");
        DMHubSDK.sCore.flush();
        idle();

        assertEquals("Home", event(APP_ID, "open_mobile_view").optString("targetName"));
        JSONObject exit = event(APP_ID, "exit_mobile_view");
        long viewDuration = exit.optLong("viewDuration");
        assertTrue(viewDuration >= 300 && viewDuration < 10000);
        assertEquals(String.valueOf(SdkUtils.murmurHash64("Home")), exit.optString("targetId"));
    }

    @Test
    public void uploadOnlyWifiWaitsForWifi() {
        // The default Robolectric network is not Wi-Fi, so the first flush posts nothing. Once a
        // connected Wi-Fi network is set, both init events are posted.
        DMHubSDK.init(app, config().setUploadOnlyWifi(true).build());
        idle();
        DMHubSDK.sCore.flush();
        idle();
        assertTrue(eventNames(APP_ID).isEmpty());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DMHubSDK.sCore.flush();
        idle();
        assertEquals(2, eventNames(APP_ID).size());
    }

    @Test
    public void httpsEndpointIsReachedOnlyWithATrustedCertificate() throws Exception {
        File keyStoreFile = File.createTempFile("collector", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "collector",
                "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        collector.stop();
        collector = new DMHubCollector(0, ssl);

        // a DMHub endpoint is checked against the system's trusted certificates, which lack the collector's
        DMHubSDK.init(app, config().setEndpoint(collector.endpoint().replace("://", "://dmhub@")).build());
        DMHubSDK.sCore.flush();
        idle();
        // With the untrusted certificate, no events reach the collector.
        assertTrue(eventNames(APP_ID).isEmpty());
        forgetSdk();

        DMHubSDK.init(app, config().build());
        // The socket factory that trusts the collector's certificate is set after init but before
        // the flush.
        DMHubSDK.setSSLSocketFactory(ssl.getSocketFactory());
        DMHubSDK.sCore.flush();
        idle();

        // The first run's rows are posted with the second run's new open_mobile_app, and
        // first_open_mobile_app appears only once.
        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app", "open_mobile_app"), eventNames(APP_ID));
    }
}
