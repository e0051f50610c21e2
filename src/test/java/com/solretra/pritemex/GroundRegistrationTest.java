/*
 * Tests a new user's ground registration from the launcher. newUser gives each test a fresh
 * application, reset registration server state and a supported carrier. startAndAccept launches
 * the app, which hands over to the registration screen, and accepts the EULA. Four flows follow. A
 * full registration is checked down to the stored certificate, key, request sequence and derived
 * SIP password. An unsupported carrier switches to BVT mode, a missing phone permission ends in
 * the failure screen, and cancelling returns to the welcome screen, where five taps unlock the
 * debug settings.
 */
package com.solretra.pritemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MainActivity;
import com.solretra.businessaviationsip.SettingsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import servers.RegistrationServer;
import start.AppStart;
import start.Wait;

@RunWith(RobolectricTestRunner.class)
public class GroundRegistrationTest {

    private Application app;
    private SharedPreferences prefs;

    /**
     * The added carrier code is the one AppStart.prepareDevice sets as the SIM operator, so the
     * server accepts this phone unless a test removes it.
     */
    @Before
    public void newUser() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        RegistrationServer.reset();
        RegistrationServer.supportedCarriers.add("310260");
    }

    /**
     * AppStart.launch follows an activity that finishes in onCreate to the one it started, so for
     * an unregistered user MainActivity hands over to this screen. Otherwise the cast fails.
     */
    private GroundRegistrationActivity startAndAccept() throws Exception {
        Activity activity = AppStart.launch(MainActivity.class, new Intent(app, MainActivity.class));
        GroundRegistrationActivity registration = (GroundRegistrationActivity) activity;
        registration.findViewById(R.id.eula_checkbox).performClick();
        registration.findViewById(R.id.continue_button).performClick();
        return registration;
    }

    private String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.fragment_title)).getText().toString();
    }

    @Test
    public void newPhoneRegistersWithTheServerAndKeepsItsCertificate() throws Exception {
        // With this permission granted, the phone state can be read for registration.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GroundRegistrationActivity activity = startAndAccept();
        // The phone's SMS app sends the registration SMS; the phone network hands it to the server.
        Intent sms = Wait.next(() -> shadowOf(activity).getNextStartedActivity());
        // The plus sign is removed so the number matches whether or not it is written in
        // international form.
        assertEquals("smsto:" + RegistrationServer.psn, sms.getDataString().replace("+", ""));
        // The server receives the SMS body as though it came from this sender number, which is
        // stored as the msisdn.
        RegistrationServer.receiveSms("15550123", sms.getStringExtra("sms_body"));

        Wait.until(() -> prefs.getBoolean("reg", false));

        assertEquals(app.getString(R.string.setupSuccess), title(activity));
        assertEquals("15550123", prefs.getString("msisdn", null));
        // The certificate is the server CA's, for the key the phone made and kept.
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) x509.generateCertificate(
                new FileInputStream(new File(app.getFilesDir(), "cert.der")));
        // verify throws unless the certificate was signed with the CA's key, which fails the test.
        certificate.verify(x509.generateCertificate(getClass().getResourceAsStream("/ca.pem")).getPublicKey());
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File(app.getFilesDir(), "privatekey.der").toPath())));
        // An equal modulus shows the certificate was issued for the private key stored on the
        // phone.
        assertEquals(key.getModulus(), ((RSAPublicKey) certificate.getPublicKey()).getModulus());
        assertEquals("UID=" + prefs.getString("gdid", null), certificate.getSubjectX500Principal().getName());

        // OK closes registration; the next start opens the main screen.
        Wait.until(() -> activity.findViewById(R.id.ok) != null && activity.findViewById(R.id.ok).isShown());
        activity.findViewById(R.id.ok).performClick();
        // The next launch must stay on MainActivity, because the stored reg flag is now true.
        Wait.until(activity::isFinishing);
        Activity next = AppStart.launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(next instanceof MainActivity);
        // This phone's requests (a cancelled registration of an earlier test may still send its own).
        String gdid = prefs.getString("gdid", "");
        List<String> sent = new ArrayList<>();
        String tokenB = "";
        synchronized (RegistrationServer.class) {
            for (JSONObject request : RegistrationServer.requests) {
                String kind = request.keys().next();
                JSONObject body = request.getJSONObject(kind);
                if (gdid.equals(body.optString("SubscriberIdentity"))) {
                    sent.add(kind);
                    tokenB = body.optString("TK_B", tokenB);
                }
            }
        }
        assertEquals("CHelloRequest", sent.get(0));
        assertEquals("CSRRequest", sent.get(sent.size() - 1));
        // The SIP password: SHA-1 of the identity's bytes, each OR-ed with TK_B's (repeated), in hex.
        byte[] hashed = gdid.getBytes(StandardCharsets.UTF_8);
        byte[] tokenBytes = tokenB.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < hashed.length; i++) {
            hashed[i] |= tokenBytes[i % tokenBytes.length];
        }
        // BigInteger(1, ...) reads the digest as positive, and %040x restores leading zeros so all
        // 20 bytes give 40 hex digits.
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(hashed))),
                prefs.getString("password", null));
    }

    @Test
    public void unsupportedCarrierOffersBvtMode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without the SIM's carrier code in the supported list, registration is expected to offer
        // BVT mode instead.
        RegistrationServer.supportedCarriers.remove("310260");
        GroundRegistrationActivity activity = startAndAccept();

        Wait.until(() -> title(activity).equals(app.getString(R.string.bvt_title)));
        // Continuing in BVT mode stores its preferences and starts the main screen.
        activity.findViewById(R.id.continue_button).performClick();

        assertTrue(prefs.getBoolean("bvtModeEnabled", false));
        assertNotNull(prefs.getString("bvtUuid", null));
        // The stored code equals the SIM operator code set by AppStart.prepareDevice.
        assertEquals("310260", prefs.getString("mccMnc", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalWithoutPhonePermissionShowsTheFailure() throws Exception {
        // No permission is granted here, so the screen asks for it.
        GroundRegistrationActivity activity = startAndAccept();
        assertEquals(app.getString(R.string.reg_permissions_title), title(activity));
        // Registering without the permission sends no IMSI, and the server refuses (403).
        activity.showRegistrationInProgress();

        Wait.until(() -> title(activity).equals(app.getString(R.string.attemptFailed)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.try_again_failed_attempt).getVisibility());
    }

    @Test
    public void cancelReturnsToTheStartAndFiveTapsOpenTheSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GroundRegistrationActivity activity = startAndAccept();
        Wait.idle();
        // Cancel asks for confirmation, and its positive button returns to the welcome screen.
        activity.findViewById(R.id.cancel_button).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle();
        assertEquals(app.getString(R.string.welcome), title(activity));

        // Five taps on the watermark reveal the debug settings entry, which sets devModeAllowed
        // and opens SettingsActivity.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.watermark).performClick();
        }
        activity.findViewById(R.id.debug_settings).performClick();
        assertTrue(prefs.getBoolean("devModeAllowed", false));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
