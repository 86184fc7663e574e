/*
 * Checks for a newer build of this app, downloads it, verifies it and hands it to the system
 * installer. Progress is kept in SharedPreferences under downloadId, release, awaitPermission and
 * installSent, so an update survives pauses and activity restarts, and clearDownload resets all
 * four keys. The host drives it through resume, pause, close and result. check fetches release
 * data on a single worker thread and posts its decision to the main thread, and offer asks the
 * user before begin enqueues a DownloadManager job. A 700 ms poll and the completion broadcast
 * both feed inspectDownload, which passes a finished file to verify and then install.
 */
package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppUpdater {

    /**
     * Request codes passed to startActivityForResult: ALLOW_INSTALL for the unknown-sources
     * settings screen, INSTALL_UPDATE for the package installer. result() matches on them.
     */
    static final int ALLOW_INSTALL = 211;
    static final int INSTALL_UPDATE = 212;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final DownloadManager downloads;
    /**
     * One thread runs both network checks and file verification in order, so they never overlap.
     * close() interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every UI change and every preference decision made after background work is posted here, so
     * those fields are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Asked before an update is offered. When it reports false, the check is dropped and retried
     * on a later resume, because lastCheck is reset to 0.
     */
    private final BooleanSupplier ready;

    /**
     * Reschedules itself every 700 ms only while the updater is active and not closed, so pause()
     * or close() stops the chain. resume() removes any queued copy before posting a new one, which
     * keeps a single loop alive.
     */
    private final Runnable poll = () -> {
        if (this.active && !this.closed) {
            inspectDownload(false);
            main.postDelayed(this.poll, 700);
        }
    };

    private final BroadcastReceiver finished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to -1 and the stored id defaults to 0, so a broadcast never
            // matches when no download is recorded.
            if (intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1) == prefs.getLong("downloadId", 0))
                inspectDownload(false);
        }
    };

    private AlertDialog progress;
    private ProgressBar bar;
    private TextView status;
    private boolean checking;
    private boolean active;
    private boolean registered;
    /**
     * Volatile because the worker thread reads it in verify's copy loop to abort early.
     */
    private volatile boolean closed;
    private long lastCheck;
    /**
     * Set when a manual check arrives while another check is already running, so the running
     * check's result still produces a message.
     */
    private boolean manualPending;
    /**
     * True from the moment verify starts until its result reaches the main thread. While it is
     * set, inspectDownload returns at once, so polls cannot start a second verification.
     */
    private boolean verifying;
    /**
     * Raised by every clearDownload. verify captures it at start and drops its work when the value
     * has changed, so a cancelled or replaced download is never installed. It is volatile for the
     * worker's reads.
     */
    private volatile int transferGeneration;

    AppUpdater(Activity activity, BooleanSupplier ready) {
        this.activity = activity;
        this.ready = ready;
        // The receiver is registered once per resume/pause cycle. The registered flag stops a
        // repeated resume from registering it twice.
        prefs = activity.getSharedPreferences("vlo-app-updates", Context.MODE_PRIVATE);
        downloads = activity.getSystemService(DownloadManager.class);
    }

    void resume() {
        if (closed) return;
        active = true;
        if (!registered) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 registration takes an explicit export flag. The completion broadcast
            // comes from the system download service, which runs in another process, so the
            // receiver is exported.
            if (Build.VERSION.SDK_INT >= 33)
                activity.registerReceiver(finished, filter, Context.RECEIVER_EXPORTED);
            else activity.registerReceiver(finished, filter);
            registered = true;
        }
        // A stored release whose version code is at or below the installed one means the update
        // already went through, so its download and keys are cleared. A failure reading the
        // installed version leaves the pending release alone.
        AppRelease pending = pending();
        if (pending != null) {
            try {
                if (pending.code <= AppNotifications.installed(activity)) {
                    clearDownload();
                    pending = null;
                }
            } catch (Exception ignored) {
            }
        }
        // The user came back from the settings screen with install permission now granted, so the
        // deferred download starts.
        if (pending != null && prefs.getBoolean("awaitPermission", false)
                && activity.getPackageManager().canRequestPackageInstalls()) {
            prefs.edit().putBoolean("awaitPermission", false).apply();
            begin(pending);
        } else if (pending != null && prefs.getLong("downloadId", 0) > 0) {
            inspectDownload(false);
        } else if (pending != null && !prefs.getBoolean("awaitPermission", false)) {
            prefs.edit().remove("release").apply();
            pending = null;
        }
        main.removeCallbacks(poll);
        main.postDelayed(poll, 700);
        // The automatic check runs only when nothing is pending, more than 300,000 ms (5 minutes)
        // have passed since the last one, and the "updates" setting, true by default, is on.
        if (pending == null && System.currentTimeMillis() - lastCheck > 5 * 60 * 1000L
                && AppNotifications.prefs(activity).getBoolean("updates", true)) check(false);
    }

    /**
     * Dismissing the progress dialog here keeps it from outliving the paused activity's window.
     * showProgress rebuilds it on the next poll after resume.
     */
    void pause() {
        active = false;
        main.removeCallbacks(poll);
        if (registered) {
            try {
                activity.unregisterReceiver(finished);
            } catch (Exception ignored) {
            }
            registered = false;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * The order matters: pause first stops callbacks and the receiver, then the closed flag blocks
     * later resumes, and shutdownNow interrupts any copy in progress.
     */
    void close() {
        pause();
        closed = true;
        worker.shutdownNow();
    }

    /**
     * Messages are suppressed while paused or closed, because background results may arrive after
     * the user has left.
     */
    private void say(String text) {
        if (active && !closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when the stored text is not valid JSON or AppRelease's constructor throws.
     * Callers treat null as "no pending update".
     */
    private AppRelease pending() {
        try {
            return new AppRelease(new JSONObject(prefs.getString("release", "{}")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A manual check while a download is recorded shows that download's state instead of fetching
     * again. An automatic check in the same case does nothing.
     */
    void check(boolean manual) {
        if (closed) return;
        if (checking) {
            manualPending |= manual;
            return;
        }

        if (pending() != null && prefs.getLong("downloadId", 0) > 0) {
            if (manual) inspectDownload(true);
            return;
        }
        // checking and lastCheck are set on the main thread before the worker runs. Both result
        // paths clear checking on the main thread, so a request that arrives meanwhile is merged
        // rather than started.
        checking = true;
        lastCheck = System.currentTimeMillis();
        if (manual) say("Procurando uma atualização…");
        worker.submit(
                () -> {
                    try {
                        AppRelease release = AppRelease.fetch();
                        // The installed version is read on the worker too, so the main-thread
                        // lambda only compares the two values.
                        final long installed = AppNotifications.installed(activity);
                        main.post(
                                () -> {
                                    checking = false;
                                    final boolean notify = manual || manualPending;
                                    manualPending = false;
                                    // checking is cleared before this early return, so a check
                                    // that finishes while paused never leaves the updater stuck.
                                    if (closed || !active) return;
                                    if (!ready.getAsBoolean()) {
                                        lastCheck = 0;
                                        if (notify)
                                            say(
                                                    "Salve ou cancele a edição atual antes de atualizar.");
                                        return;
                                    }
                                    if (release.code <= installed) {
                                        if (notify) say("Seu aplicativo já está atualizado.");
                                        return;
                                    }
                                    if (release.minSdk > Build.VERSION.SDK_INT) {
                                        if (notify)
                                            say("Esta versão precisa de um Android mais recente.");
                                        return;
                                    }
                                    // Automatic checks prompt at most once per version code,
                                    // because offer records promptedVersion. Manual checks always
                                    // prompt.
                                    if (notify
                                            || prefs.getLong("promptedVersion", 0) != release.code)
                                        offer(release);
                                });
                    } catch (Exception e) {
                        main.post(
                                () -> {
                                    checking = false;
                                    final boolean notify = manual || manualPending;
                                    manualPending = false;
                                    if (notify)
                                        say(
                                                "Não foi possível verificar agora. Confira a conexão e tente novamente.");
                                });
                    }
                });
    }

    private void offer(AppRelease release) {
        // Recorded before the dialog is shown, so choosing "Depois" also silences automatic
        // prompts for this version.
        prefs.edit().putLong("promptedVersion", release.code).apply();
        // Formats the size in megabytes with a Brazilian decimal comma. For example, 15,728,640
        // bytes / 1,048,576 gives "15,0 MB".
        String size =
                String.format(
                        new Locale("pt", "BR"), "%.1f MB", release.size / (1024d * 1024d));
        new AlertDialog.Builder(activity)
                .setTitle("Nova atualização encontrada")
                .setMessage(
                        "VLO Livros "
                                + release.version
                                + " · "
                                + size
                                + "\n\nAtualizar agora? Seus livros e estantes serão mantidos.")
                .setNegativeButton("Depois", null)
                .setPositiveButton(
                        "Atualizar",
                        (dialog, which) -> {
                            // The release is stored before the permission detour, so resume or
                            // result() can still find it after the settings screen returns.
                            // installSent is reset so the new download will be verified.
                            prefs.edit()
                                    .putString("release", release.json())
                                    .putBoolean("installSent", false)
                                    .apply();
                            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Permitir a atualização")
                                        .setMessage(
                                                "Permita que o VLO Livros instale esta atualização. "
                                                        + "O Android vai pedir sua confirmação antes de instalar.")
                                        .setNegativeButton(
                                                "Agora não",
                                                (d, w) ->
                                                        prefs.edit()
                                                                .remove("release")
                                                                .remove("awaitPermission")
                                                                .apply())
                                        .setPositiveButton(
                                                "Permitir no Android",
                                                (d, w) -> {
                                                    // awaitPermission tells resume that the pending
                                                    // release should start once permission is granted,
                                                    // even if the activity was recreated in the
                                                    // meantime.
                                                    prefs.edit()
                                                            .putBoolean("awaitPermission", true)
                                                            .apply();
                                                    activity.startActivityForResult(
                                                            new Intent(
                                                                    Settings
                                                                            .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                                    Uri.parse(
                                                                            "package:"
                                                                                    + activity
                                                                                            .getPackageName())),
                                                            ALLOW_INSTALL);
                                                })
                                        .show();
                            } else begin(release);
                        })
                .show();
    }

    /**
     * When called while paused, it does nothing. result() sets awaitPermission first in that case,
     * so the next resume calls begin again.
     */
    private void begin(AppRelease release) {
        if (closed || !active) return;
        prefs.edit().remove("awaitPermission").apply();
        long existing = prefs.getLong("downloadId", 0);
        // An existing download id means a job is already queued, so its state is shown instead of
        // enqueuing a second one.
        if (existing > 0) {
            inspectDownload(true);
            return;
        }

        // The download goes to app-specific external storage, and DownloadManager writes it there.
        // verify later reads it through the download's URI, not this path.
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            say("Não foi possível abrir o armazenamento para atualizar.");
            return;
        }
        File apk = new File(directory, "VLO-Livros-" + release.code + ".apk");
        // Removes a leftover file with the same name from an earlier attempt.
        if (apk.exists()) apk.delete();

        try {
            DownloadManager.Request request =
                    new DownloadManager.Request(
                            Uri.parse(
                                    "https://updates.example/downloads/VLO-Livros.apk?v="
                                            + release.version));
            request.setTitle("VLO Livros " + release.version);
            request.setDescription("Baixando atualização");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedOverRoaming(false);
            request.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, apk.getName());
            long id = downloads.enqueue(request);
            // The id is persisted right after enqueueing, so polls, the broadcast and later
            // resumes can all find this job.
            prefs.edit()
                    .putString("release", release.json())
                    .putLong("downloadId", id)
                    .putBoolean("installSent", false)
                    .remove("awaitPermission")
                    .apply();
            showProgress();
        } catch (Exception e) {
            say("Não foi possível iniciar o download. Tente novamente.");
        }
    }

    /**
     * Does nothing if a dialog is already open, so repeated polls update one dialog. Its status
     * and bar fields are what inspectDownload and verify write to.
     */
    private void showProgress() {
        if (!active || closed || progress != null) return;
        // Converts 24 dp to pixels. At density 2.0 that is 48 px.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        status = new TextView(activity);
        status.setText("Preparando download…");
        status.setTextSize(15);
        status.setTypeface(activity.getResources().getFont(R.font.poppins_regular));
        status.setTextColor(0xFF1F2D26);
        body.addView(status);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF214B3C));
        bar.setMax(100);
        // Stays indeterminate until inspectDownload has a byte count to show.
        bar.setIndeterminate(true);
        body.addView(
                bar,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progress =
                new AlertDialog.Builder(activity)
                        .setTitle("Atualizando VLO Livros")
                        .setView(body)
                        .setCancelable(false)
                        .setNegativeButton(
                                "Cancelar download",
                                (dialog, which) -> {
                                    clearDownload();
                                    say("Download cancelado. Seus livros continuam salvos.");
                                })
                        .create();
        progress.show();
    }

    private void inspectDownload(boolean manual) {
        if (!active || closed || verifying) return;
        long id = prefs.getLong("downloadId", 0);
        AppRelease release = pending();
        if (id <= 0 || release == null) return;
        // The cursor is closed by try-with-resources. A missing row means the system dropped the
        // job, so the stored state is cleared.
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                clearDownload();
                if (manual) say("O download não está disponível. Verifique a atualização novamente.");
                return;
            }
            // This local status is the DownloadManager state code. The TextView is reached as
            // this.status further down.
            int status =
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // Once the installer has been launched, polls stop re-verifying. A manual check
                // can still run verify again.
                if (!prefs.getBoolean("installSent", false) || manual) verify(release, id);
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                clearDownload();
                say("Não foi possível baixar a atualização. Confira a conexão e tente novamente.");
                return;
            }
            // Any state other than successful or failed (pending, running, paused) reopens the
            // progress dialog if needed and shows the percentage.
            showProgress();
            long bytes =
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            if (bar != null) {
                bar.setIndeterminate(false);
                // The percentage uses the announced size. For example, 5,242,880 of 20,971,520
                // bytes gives 25, and the value is capped at 100.
                bar.setProgress((int) Math.min(100, bytes * 100 / release.size));
            }
            if (this.status != null)
                this.status.setText(
                        status == DownloadManager.STATUS_PAUSED
                                ? "Aguardando conexão para continuar…"
                                : "Baixando atualização… "
                                        + Math.min(100, bytes * 100 / release.size)
                                        + "%");
        } catch (Exception e) {
            if (manual) say("Não foi possível consultar o download.");
        }
    }

    /**
     * From API 28 the long version code is used. Earlier releases only have the int versionCode.
     */
    @SuppressWarnings("deprecation")
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * From API 28 the signers come from signingInfo when it is present. Otherwise the legacy
     * signatures array is used.
     */
    @SuppressWarnings("deprecation")
    private Signature[] signatures(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
    }

    /**
     * The copy, checks and rename run on the worker. Only the outcome is posted back, and it is
     * ignored if transferGeneration changed in the meantime.
     */
    private void verify(AppRelease release, long id) {
        final int generation = transferGeneration;
        verifying = true;
        showProgress();
        if (status != null) status.setText("Conferindo a atualização…");
        if (bar != null) bar.setIndeterminate(true);
        worker.submit(
                () -> {
                    Exception failure = null;
                    File source = null;
                    File installable = null;
                    try {
                        // The file is copied into private cache under a random name, so the checks
                        // and the installer work on a copy the download directory cannot change
                        // afterwards.
                        File directory = new File(activity.getCacheDir(), "updates");
                        //noinspection ResultOfMethodCallIgnored
                        directory.mkdirs();
                        source =
                                new File(
                                        directory,
                                        "verify-"
                                                + release.code
                                                + "-"
                                                + UUID.randomUUID()
                                                + ".apk");
                        try (InputStream input =
                                        activity.getContentResolver()
                                                .openInputStream(
                                                        downloads.getUriForDownloadedFile(id));
                                FileOutputStream output = new FileOutputStream(source)) {
                            if (input == null) throw new IllegalStateException();
                            byte[] buffer = new byte[64 * 1024];
                            long bytes = 0;
                            int count;
                            // Each 64 KiB chunk checks for close, a new generation or an
                            // interrupt, so cancelling stops a large copy quickly. The running
                            // total may not exceed the announced size.
                            while ((count = input.read(buffer)) != -1) {
                                if (closed
                                        || generation != transferGeneration
                                        || Thread.currentThread().isInterrupted())
                                    throw new InterruptedException();
                                bytes += count;
                                if (bytes > release.size) throw new IllegalStateException();
                                output.write(buffer, 0, count);
                            }
                            // The byte count must equal the announced size exactly, then the
                            // checksum must match release.sha256. Either failure raises an
                            // exception whose message becomes the toast.
                            if (bytes != release.size)
                                throw new IllegalStateException("O download está incompleto ou mudou. Tente baixar novamente.");
                        }
                        if (!ReleasePolicy.checksum(source).equals(release.sha256))
                            throw new IllegalStateException("O download está incompleto ou mudou. Tente baixar novamente.");

                        // The copy must be this app's package, the announced version, newer than
                        // the installed one and signed by the same certificates.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? PackageManager.GET_SIGNING_CERTIFICATES
                                : PackageManager.GET_SIGNATURES;
                        PackageManager manager = activity.getPackageManager();
                        PackageInfo candidate =
                                manager.getPackageArchiveInfo(source.getAbsolutePath(), flags);
                        PackageInfo current =
                                manager.getPackageInfo(activity.getPackageName(), flags);
                        if (candidate == null
                                || !"br.com.brivevio.livros".equals(candidate.packageName)
                                || code(candidate) != release.code
                                || code(candidate) <= code(current))
                            throw new IllegalStateException("Este arquivo não é uma atualização válida do VLO Livros.");
                        Signature[] newSign = signatures(candidate);
                        Signature[] oldSign = signatures(current);
                        // The signer sets must have the same length and the same members. Order
                        // does not matter, and Signature equality compares the certificate bytes.
                        if (newSign == null || oldSign == null || newSign.length != oldSign.length
                                || !new HashSet<>(Arrays.asList(newSign))
                                        .equals(new HashSet<>(Arrays.asList(oldSign))))
                            throw new IllegalStateException("A assinatura da atualização não corresponde ao aplicativo.");

                        // Checked again before the rename, since a cancel may have come while the
                        // package was being parsed.
                        if (closed || generation != transferGeneration)
                            throw new InterruptedException();
                        installable =
                                new File(
                                        directory,
                                        "VLO-Livros-"
                                                + release.code
                                                + "-"
                                                + UUID.randomUUID()
                                                + ".apk");
                        if (installable.exists()) installable.delete();
                        // The verified copy gets a fresh random name. Its File is captured so the
                        // main-thread step can delete it if the generation changed.
                        if (!source.renameTo(installable))
                            throw new IllegalStateException("Não foi possível preparar a instalação.");
                        File cached = installable;
                        main.post(
                                () -> {
                                    if (generation != transferGeneration) {
                                        cached.delete();
                                        return;
                                    }
                                    verifying = false;
                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }
                                    if (active && !closed) install(cached);
                                });
                        return;
                    } catch (Exception e) {
                        // Only the source copy is deleted here. clearDownload on the main thread
                        // then removes the download and every .apk in the cache folder.
                        if (source != null) source.delete();
                        failure = e;
                    }
                    final Exception result = failure;
                    main.post(
                            () -> {
                                // A newer generation means a cancel or a new download already
                                // reset the state, so this stale failure is not shown.
                                if (generation != transferGeneration) return;
                                verifying = false;
                                if (closed) return;
                                clearDownload();
                                say(
                                        result.getMessage() == null
                                                ? "Não foi possível conferir a atualização. Tente novamente."
                                                : result.getMessage());
                            });
                });
    }

    /**
     * Permission may have been revoked since the download began. In that case it is requested
     * again, and awaitPermission sends the flow back through begin after the settings screen.
     */
    private void install(File apk) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            prefs.edit().putBoolean("awaitPermission", true).apply();
            activity.startActivityForResult(
                    new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())),
                    ALLOW_INSTALL);
            return;
        }
        // The file is shared through a FileProvider under the package name plus ".files", with
        // read permission granted. EXTRA_RETURN_RESULT makes the installer report back to result()
        // with INSTALL_UPDATE.
        try {
            Uri uri =
                    FileProvider.getUriForFile(
                            activity, activity.getPackageName() + ".files", apk);
            Intent intent =
                    new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // Set before launching so the poll and the completion broadcast do not start a second
            // verification and install.
            prefs.edit().putBoolean("installSent", true).apply();
            activity.startActivityForResult(intent, INSTALL_UPDATE);
        } catch (Exception e) {
            say("Não foi possível abrir a instalação. Tente novamente em Ajustes.");
        }
    }

    /**
     * The generation is raised first, so any verification still running discards its result.
     * Removing the job also removes it from the download service. Every .apk in the updates cache
     * folder is deleted, whatever generation it came from.
     */
    private void clearDownload() {
        transferGeneration++;
        verifying = false;
        long id = prefs.getLong("downloadId", 0);
        if (id > 0) downloads.remove(id);
        prefs.edit()
                .remove("downloadId")
                .remove("release")
                .remove("awaitPermission")
                .remove("installSent")
                .apply();
        File[] temps = new File(activity.getCacheDir(), "updates").listFiles();
        if (temps != null)
            for (File temp : temps)
                if (temp.getName().endsWith(".apk")) //noinspection ResultOfMethodCallIgnored
                    temp.delete();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Returns true when the request code belongs to this updater, so the host can skip its own
     * handling.
     */
    boolean result(int request, int result) {
        if (request == ALLOW_INSTALL) {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                // The flag keeps the flow resumable if begin returns early because the activity is
                // not resumed yet. resume will then call begin again.
                prefs.edit().putBoolean("awaitPermission", true).apply();
                AppRelease release = pending();
                if (release != null) begin(release);
            } else {
                clearDownload();
                say("Você pode permitir a instalação depois em Ajustes.");
            }
            return true;
        }
        if (request == INSTALL_UPDATE) {
            // The stored state is cleared whatever the installer reports. On success the new
            // version is installed, and the check in resume would drop the release anyway.
            clearDownload();
            if (result != Activity.RESULT_OK) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                say(
                        "A instalação ficou para depois. Você pode retomá-la em "
                                + "Ajustes → Verificar atualizações.");
            }
            return true;
        }
        return false;
    }
}
