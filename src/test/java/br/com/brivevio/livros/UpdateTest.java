/*
 * Exercises the update check against a ReleaseServer whose URL each test puts in the
 * "vlo.releases" system property. The server starts before every test and the property is removed
 * after it. The manual check must report each outcome, and the automatic check must offer a
 * version only once and hold off while the book editor is open. A download must be checked against
 * the published file before install, and install permission is asked first when missing. Download
 * completion is faked through Robolectric's DownloadManager and ContentResolver shadows, keyed by
 * the id the app stores in its "vlo-app-updates" preferences.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import standin.ReleaseServer;

/** "Verificar atualizações" and the automatic check, against the release server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Created anew before each test and stopped after it.
     */
    ReleaseServer releases;
    Path apk;

    /** A stand-in APK file of the given size. */
    static Path apk(int size) throws Exception {
        // A temporary file filled from Random seeded with 7, so every call with the same size
        // produces the same bytes.
        Path apk = Files.createTempFile("VLO-Livros", ".apk");
        byte[] bytes = new byte[size];
        new Random(7).nextBytes(bytes);
        Files.write(apk, bytes);
        return apk;
    }

    /** A release stand-in describing the APK, with the app pointed at it. */
    static ReleaseServer serve(Path apk, String version, long code) throws Exception {
        ReleaseServer releases = new ReleaseServer(0, apk, version, code, 26);
        // The app reads this property to find the release server.
        System.setProperty("vlo.releases", releases.url());
        return releases;
    }

    @Before
    public void serve() throws Exception {
        // 3 * 1024 * 1024 / 2 = 1,572,864 bytes, which the offer shows as "1,5 MB".
        apk = apk(3 * 1024 * 1024 / 2);
        // 2.9.0 / 29000 is treated as the installed version, since upToDate expects it to be
        // reported as current.
        releases = serve(apk, "2.9.0", 29000);
    }

    @After
    public void stop() {
        // Activities close before the server stops, so no check still running reaches a stopped
        // server.
        Ui.finishAll();
        releases.stop();
        System.clearProperty("vlo.releases");
    }

    /**
     * Opens settings only when the button is not already visible, then waits for the given answer
     * on screen or as a toast.
     */
    static void checkFromSettings(Ui ui, String expected) {
        if (ui.find("Verificar atualizações") == null) BackupTest.openSettings(ui);
        ui.click("Verificar atualizações");
        ui.untilShown(expected);
    }

    /**
     * Starts the app and checks by hand while the installed version is served. A check that the
     * start began may still be running; the manual one joins it, so once its answer shows no
     * check is left running and a release the test serves next is the one fetched.
     */
    static Ui upToDate() {
        Ui ui = Ui.start();
        checkFromSettings(ui, "Seu aplicativo já está atualizado.");
        return ui;
    }

    @Test
    public void manualCheckAnswersEachCase() throws Exception {
        Ui ui = upToDate();
        // A higher version code than the served 29000, so the check offers it.
        releases.release(apk, "3.0.0", 30000, 26);
        checkFromSettings(ui, "Nova atualização encontrada");
        assertTrue(ui.shows("VLO Livros 3.0.0 · 1,5 MB"));
        ui.click("Depois");
        // Same release, but the last argument raised to 99 turns the offer into the message that a
        // newer Android is needed.
        releases.release(apk, "3.0.0", 30000, 99);
        checkFromSettings(ui, "Esta versão precisa de um Android mais recente.");
        // A version written as "3.0" makes the check report failure, not an offer.
        releases.release(apk, "3.0", 30000, 26);
        checkFromSettings(ui, "Não foi possível verificar agora. Confira a conexão e tente novamente.");
        assertFalse(ui.shows("Nova atualização encontrada"));
    }

    @Test
    public void automaticCheckOffersEachVersionOnceAndWaitsForTheEditor() {
        // Published before the app starts, so the check made at start finds it.
        releases.release(apk, "3.0.0", 30000, 26);
        Ui ui = Ui.start();
        ui.untilShown("Nova atualização encontrada");
        ui.click("Depois");
        // After "Depois", a restart and 1.5 s of real time must not offer the same version again.
        ui.recreate();
        ui.settle(1_500);
        assertFalse(ui.shows("Nova atualização encontrada"));

        releases.release(apk, "3.0.1", 30001, 26);
        // Opens the book editor; the restart keeps it open while a newer version waits.
        ui.click("＋");
        ui.recreate();
        ui.settle(1_500);
        assertTrue(ui.shows("Adicionar livro"));
        assertFalse(ui.shows("Nova atualização encontrada"));
        // Only once the editor is closed does the waiting offer appear.
        ui.click("Cancelar");
        ui.untilShown("Nova atualização encontrada");
        assertTrue(ui.shows("VLO Livros 3.0.1"));
    }

    static DownloadManager downloads(Ui ui) {
        return (DownloadManager) ui.activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The device's download finishing: the bytes it fetched become the downloaded file. */
    static void finishDownload(Ui ui, long id, byte[] bytes) {
        ShadowDownloadManager shadow = shadowOf(downloads(ui));
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request =
                org.robolectric.shadow.api.Shadow.extract(shadow.getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Uri file = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(ui.activity.getContentResolver());
        resolver.registerInputStream(file, new ByteArrayInputStream(bytes));
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    long offerAndAccept(Ui ui) {
        // Robolectric's download manager numbers downloads from 0, which the app (like the
        // device's, which starts at 1) treats as no download; an earlier download takes 0.
        if (shadowOf(downloads(ui)).getRequestCount() == 0)
            downloads(ui).enqueue(new DownloadManager.Request(Uri.parse("https://other.example/file")));
        releases.release(apk, "3.0.0", 30000, 26);
        checkFromSettings(ui, "Nova atualização encontrada");
        ui.click("Atualizar");
        // The id the app stored for its download; 0 when none is stored.
        long id = ui.activity.getSharedPreferences("vlo-app-updates", Context.MODE_PRIVATE).getLong("downloadId", 0);
        assertTrue(ui.shows("Atualizando VLO Livros"));
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = org.robolectric.shadow.api.Shadow.extract(shadowOf(downloads(ui)).getRequest(id));
        // The request must fetch the offered release's file, tagged with its version.
        assertTrue(request.getUri().toString().endsWith("VLO-Livros.apk?v=3.0.0"));
        return id;
    }

    @Test
    public void downloadIsVerifiedBeforeTheInstallerAndCanBeCancelled() throws Exception {
        Ui ui = upToDate();
        shadowOf(ui.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        long id = offerAndAccept(ui);
        byte[] served = fetch(releases.url() + "/downloads/VLO-Livros.apk");
        // Flipping one bit keeps the size but changes the content, so the check after download
        // must reject it.
        served[100] ^= 1;
        finishDownload(ui, id, served);
        // Moves the main looper's clock ahead 700 ms so work the app delayed can run.
        ui.later(700);
        ui.untilShown("O download está incompleto ou mudou. Tente baixar novamente.");
        // A rejected download clears the stored id.
        assertEquals(0, ui.activity.getSharedPreferences("vlo-app-updates", Context.MODE_PRIVATE).getLong("downloadId", 0));

        id = offerAndAccept(ui);
        finishDownload(ui, id, fetch(releases.url() + "/downloads/VLO-Livros.apk"));
        ui.later(700);
        // Size and checksum pass; the file is then checked as a package signed like the app,
        // which only the device's package manager can confirm.
        ui.until(() -> "Este arquivo não é uma atualização válida do VLO Livros.".equals(ui.toast()));

        id = offerAndAccept(ui);
        // Cancelling also clears the stored id while the books stay.
        ui.click("Cancelar download");
        assertEquals("Download cancelado. Seus livros continuam salvos.", ui.toast());
        assertEquals(0, ui.activity.getSharedPreferences("vlo-app-updates", Context.MODE_PRIVATE).getLong("downloadId", 0));
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenIsAskedFirst() {
        Ui ui = upToDate();
        // Without install permission, "Atualizar" first asks for it.
        shadowOf(ui.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        releases.release(apk, "3.0.0", 30000, 26);
        checkFromSettings(ui, "Nova atualização encontrada");
        ui.click("Atualizar");
        ui.click("Permitir no Android");
        shadowOf(ui.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Permission is granted before the settings screen answers, and the asked intent is
        // returned so its action can be checked.
        android.content.Intent asked = ui.answer(Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        // Once the permission comes back, the download starts.
        assertTrue(ui.shows("Atualizando VLO Livros"));
    }
}
