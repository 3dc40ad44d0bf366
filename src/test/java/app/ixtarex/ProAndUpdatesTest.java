package app.ixtarex;

import static app.ixtarex.HomeAndAccountsTest.find;
import static app.ixtarex.HomeAndAccountsTest.idle;
import static app.ixtarex.HomeAndAccountsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Pro subscription path, private-access unlock, app self-update, engine update, upload access. */
@RunWith(RobolectricTestRunner.class)
public class ProAndUpdatesTest {
    private Application app;
    private StandInServer server;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestHosts.serve("{}");
        // Automatic checks on resume find nothing unless a test offers a release.
        server.route("releases.example", new ReleaseStandIn(0, "", null));
    }

    @Test public void proJobsLeadToTheSubscriptionScreen() {
        // A Pro-gated job refuses and opens the subscription screen.
        assertFalse(ProAccess.require(app));
        assertStarted(shadowOf(app).getNextStartedActivity(), ProActivity.class);
        MainActivity home = home();
        find(home, UiStrings.t("Suscripci\u00f3n Pro \u203a")).performClick();
        assertStarted(shadowOf(home).getNextStartedActivity(), ProActivity.class);
        // Seven taps on the version label lead a user without Pro to the subscription, not
        // to the access-code dialog.
        View version = find(home, "1.0");
        for (int i = 0; i < 7; i++) version.performClick();
        idle();
        assertStarted(shadowOf(app).getNextStartedActivity(), ProActivity.class);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test public void subscriptionScreenSaysUnpaidAfterAskingTheServer() throws Exception {
        Activity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        idle();
        assertNotNull(find(pro, UiStrings.t("Sin suscripci\u00f3n")));
        find(pro, UiStrings.t("Suscribirme")).performClick();
        // Only the billing side's answer (no payment page) gives this text; a failure reads otherwise.
        waitFor(() -> find(pro, UiStrings.t("El pago no est\u00e1 disponible. Sigues sin suscripci\u00f3n.")) != null);
        assertNotNull(find(pro, UiStrings.t("Sin suscripci\u00f3n")));
        assertFalse(ProAccess.allowed(app));
        assertEquals("", ProAccess.certificate(app));
    }

    @Test public void updateCheckOpensTheOfferedRelease() throws Exception {
        File apk = File.createTempFile("release", ".apk");
        apk.deleteOnExit();
        byte[] bytes = "not really an apk".getBytes(StandardCharsets.UTF_8);
        Files.write(apk.toPath(), bytes);
        ReleaseStandIn release = new ReleaseStandIn(1000, "9.9.0", apk.toPath());
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        server.route("releases.example", exchange -> { release.handle(exchange); asked.incrementAndGet(); });
        grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        find(home, UiStrings.t("Buscar actualizaciones \u203a")).performClick();
        JSONObject offer = new JSONObject(updateOpened(home).getStringExtra("offer"));
        assertEquals(1000, offer.getInt("version_code"));
        assertEquals("9.9.0", offer.getString("version_name"));
        assertEquals(sha256(bytes), offer.getString("sha256"));
        assertEquals(bytes.length, offer.getLong("size"));
        // An offer found while home is not showing waits for its next resume.
        controller.pause();
        int before = asked.get();
        AppUpdates.check(home, true);
        waitFor(() -> asked.get() > before);
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        controller.resume();
        assertNotNull(updateOpened(home));
    }

    private static Intent updateOpened(Activity home) throws InterruptedException {
        AtomicReference<Intent> opened = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(UpdateActivity.class.getName())) opened.set(next);
            return opened.get() != null;
        });
        return opened.get();
    }

    @Test public void malformedOrMissingOffersAreReportedNotOpened() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] cases = {
                {"{\"available\": true, \"version_code\": 1000}", "La informaci\u00f3n de la actualizaci\u00f3n no es v\u00e1lida."},
                {"<html>", "La informaci\u00f3n de la actualizaci\u00f3n no es v\u00e1lida."},
                {"{\"available\": true, \"version_code\": 1000, \"version_name\": \"9.9\", \"url\": \"https://releases.example/a.apk\","
                        + " \"sha256\": \"00\", \"size\": -5}", "La informaci\u00f3n de la actualizaci\u00f3n no es v\u00e1lida."},
                {"{\"available\": false}", "Ixtarex est\u00e1 actualizado."},
                {"{\"available\": true, \"version_code\": 1, \"version_name\": \"1.0\"}", "Ixtarex est\u00e1 actualizado."},
                {null, "No se pudo buscar actualizaciones. Revisa la conexi\u00f3n."},
        };
        for (String[] c : cases) {
            server.route("releases.example", exchange -> {
                byte[] body = c[0] == null ? new byte[0] : c[0].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(c[0] == null ? 500 : 200, body.length == 0 ? -1 : body.length);
                if (body.length > 0) exchange.getResponseBody().write(body);
                exchange.close();
            });
            ShadowToast.reset();
            AppUpdates.check(home, true);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(c[0], UiStrings.t(c[1]), ShadowToast.getTextOfLatestToast());
            assertNull(c[0], shadowOf(home).getNextStartedActivity());
        }
    }

    @Test public void verificationRefusesAnUnsignedOrAlteredFile() throws Exception {
        byte[] bytes = "unsigned archive".getBytes(StandardCharsets.UTF_8);
        ReleaseOffer offer = new ReleaseOffer(1, 2, "2.0.0", "https://releases.example/downloads/App-2.0.0.apk",
                sha256(bytes), bytes.length, "", Collections.emptyMap());
        File file = File.createTempFile("unsigned", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        // The downloaded file is not a package signed by the app's key: refused before install.
        assertRefused(() -> UpdateDownloads.verifyPackage(app, file, offer), "invalid_apk");
        String pkg = app.getPackageName();
        String[] ours = {"30820abc"};
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 1, ours, pkg, 2, "2.0.0", null, offer), "signature");
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 1, ours, pkg, 2, "2.0.0", new String[0], offer), "signature");
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 1, ours, pkg, 2, "2.0.0", new String[] {"30820def"}, offer), "signature");
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 1, ours, "other.app", 2, "2.0.0", ours, offer), "package_version");
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 2, ours, pkg, 2, "2.0.0", ours, offer), "package_version");
        assertRefused(() -> UpdateFileVerifier.identity(pkg, 1, ours, pkg, 2, "2.1.0", ours, offer), "package_version");
        UpdateFileVerifier.identity(pkg, 1, ours, pkg, 2, "2.0.0", ours, offer);
        // Altered, longer or shorter bytes than offered are refused while copying.
        byte[] altered = bytes.clone();
        altered[0] ^= 1;
        assertRefused(() -> copy(altered, offer), "integrity");
        assertRefused(() -> copy("unsigned archive!".getBytes(StandardCharsets.UTF_8), offer), "size");
        assertRefused(() -> copy("unsigned".getBytes(StandardCharsets.UTF_8), offer), "integrity");
        assertRefused(() -> UpdateFileVerifier.copy(new ByteArrayInputStream(bytes), new ByteArrayOutputStream(),
                bytes.length, "ABC", () -> true), "metadata");
        assertEquals(bytes.length, copy(bytes, offer));
    }

    @Test public void engineManifestNotSignedByTheAppKeyIsRefused() throws Exception {
        String sha = sha256("engine".getBytes(StandardCharsets.UTF_8));
        String body = "IXTAREX-ENGINE-1\nserial=2\nname=engine-2\napkMin=1\napkMax=99\ngameCode=5\n"
                + "abi=arm64-v8a\nprotocol=14\nsize=4096\nsha256=" + sha + "\ngameSha256=" + sha
                + "\nmetadataSha256=" + sha + "\nurl=https://updates.example/engines/" + sha + ".so\nexpires="
                + (System.currentTimeMillis() / 1000 + 3600) + "\n";
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        java.security.KeyPair ours = generator.generateKeyPair();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(ours.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        byte[] manifest = (body + "signature=" + java.util.Base64.getEncoder().encodeToString(signer.sign()) + "\n")
                .getBytes(StandardCharsets.US_ASCII);
        long now = System.currentTimeMillis() / 1000;
        String foreign = java.util.Base64.getEncoder().encodeToString(ours.getPublic().getEncoded());
        // Signed by a key other than the app's: refused. The same bytes pass under their own key,
        // so the refusal is the signature's.
        assertRefused(() -> EngineManifest.verify(manifest, EngineTrust.PUBLIC_KEY, now), null);
        assertEquals(2, EngineManifest.verify(manifest, foreign, now).serial);
        manifest[body.indexOf("serial=2") + 7] = '3';
        assertRefused(() -> EngineManifest.verify(manifest, foreign, now), "signature");
    }

    @Test public void uploadAccessActionReportsItsOutcome() throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtra("action", "captureaccess");
        grantAll();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // The first commit's provider wire key is a placeholder, so the link step fails; the job
        // must still run off the main thread and tell the user, not crash.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(UiStrings.t("Acceso de PGSharp subido al servidor").equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    private interface Step { void run() throws Exception; }

    private static void assertRefused(Step step, String reason) {
        try {
            step.run();
            fail("accepted, expected refusal " + reason);
        } catch (Exception refused) {
            assertTrue(refused.toString(), refused instanceof IOException);
            if (reason != null) assertEquals(reason, refused.getMessage());
        }
    }

    private static int copy(byte[] bytes, ReleaseOffer offer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UpdateFileVerifier.copy(new ByteArrayInputStream(bytes), out, offer.size, offer.sha256, () -> true);
        return out.size();
    }

    private static void assertStarted(Intent intent, Class<?> activity) {
        assertNotNull("nothing was started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    private MainActivity home() {
        grantAll();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ops.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        FeedStore.prefs(app).edit().putBoolean("setup_engine_ok", true).apply();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
