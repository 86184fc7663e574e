/*
 * Turns friend invitations, reading suggestions and newer app releases into Android notifications,
 * with the per-kind switches and seen-item sets kept in one private preferences file. schedule
 * keeps a periodic JobScheduler job for LibraryNotificationService only while some kind is
 * switched on. check does the work: it asks the online client for invitations and pending
 * suggestions, then fetches the release manifest, and posts only what is new. friends and
 * recommendations compare each answer with the set stored for that user id and replace the set.
 * checkSoon runs check on one background thread, at most once a minute unless forced.
 */
package br.com.brivevio.livros;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friend invitations, reading suggestions and new app versions as Android notifications: the
 * settings behind them, the periodic job that looks for them, and what was already seen.
 */
final class AppNotifications {
    /**
     * These ids double as PendingIntent request codes in post, so a new notice of one kind
     * replaces the earlier one instead of stacking.
     */
    static final int FRIENDS = 201, UPDATE = 202, RECOMMENDATIONS = 203;
    static final int PERMISSION_REQUEST = 205;
    /**
     * schedule both cancels and schedules under this id, so there is at most one periodic job.
     */
    private static final int JOB = 301;
    private static final String CHANNEL = "avisos";
    /**
     * A single thread, so checks submitted through checkSoon run one after another.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only inside the class-locked block in checkSoon; 0 means the first call
     * always runs.
     */
    private static long lastCheck;

    /** True while MainActivity is resumed. */
    static volatile boolean foreground;

    private AppNotifications() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vlo-notifications", Context.MODE_PRIVATE);
    }

    private static boolean anyOn(SharedPreferences p) {
        // Every switch defaults to true, so a preferences file that was never written counts as
        // everything on.
        return p.getBoolean("friends", true) || p.getBoolean("recommendations", true) || p.getBoolean("updates", true);
    }

    /** The periodic check runs about every 15 minutes while any kind of notice is on. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!anyOn(prefs(context))) {
            // With every kind off the job is dropped; turning a kind on later needs another call
            // to schedule.
            scheduler.cancel(JOB);
            return;
        }
        // Scheduling the same id replaces any pending job; 15 × 60 × 1000 = 900000 ms, and any
        // network connection is enough.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, LibraryNotificationService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    static boolean allowed(Context context) {
        // Below API 33 there is no runtime permission, so only the app-level switch is checked.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Asks for the permission once on its own (request 205, answered in
     * onRequestPermissionsResult), and again each time the user asks for it.
     */
    static void ask(Activity activity, boolean user) {
        // Nothing can be requested below 33, and a granted permission needs no request, so both
        // paths go straight to scheduling.
        if (allowed(activity) || Build.VERSION.SDK_INT < 33) {
            schedule(activity);
            return;
        }
        SharedPreferences p = prefs(activity);
        // An automatic request is made once per install; the flag is written before the dialog, so
        // a refusal is not followed by another automatic prompt.
        if (!user && p.getBoolean("asked", false)) return;
        p.edit().putBoolean("asked", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
    }

    static void systemSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
    }

    /** Runs a check in the background; unless forced, at most once a minute. */
    static void checkSoon(Context context, boolean force) {
        // The application context keeps the background task from holding on to an Activity.
        Context app = context.getApplicationContext();
        synchronized (AppNotifications.class) {
            long now = System.currentTimeMillis();
            // Example: lastCheck = 10:00:00 and a call at 10:00:30 gives 30000 < 60000, so the
            // call is dropped; a forced call always runs and restarts the minute.
            if (!force && now - lastCheck < 60_000) return;
            // The time is stored before the check runs, so a check that fails still counts toward
            // the one-minute limit.
            lastCheck = now;
        }
        // This flag is never set and the retry answer is ignored, so a failed check started here
        // simply waits for the next one.
        worker.submit(() -> check(app, new AtomicBoolean()));
    }

    /** Returns false when the check should be retried (the network failed), true when done. */
    static boolean check(Context context, AtomicBoolean cancelled) {
        SharedPreferences p = prefs(context);
        // Returning true here means there is nothing to retry.
        if (!allowed(context) || !anyOn(p)) return true;
        try {
            if (p.getBoolean("friends", true) || p.getBoolean("recommendations", true)) {
                // The database and online client are opened only when a kind that needs them is
                // on; the finally block closes the database even when a call throws.
                LibraryDb db = new LibraryDb(context);
                try {
                    OnlineClient online = new OnlineClient(context, db, new File(context.getFilesDir(), "covers"));
                    // The user id keys the seen sets, so each profile keeps its own history; a
                    // missing id becomes "".
                    String user = online.cachedUser().optString("id");
                    // Cancellation is checked before each network call and again before acting on
                    // its answer, so a cancelled job posts nothing new.
                    if (p.getBoolean("friends", true) && !cancelled.get()) {
                        JSONObject invites = online.notificationInvites();
                        if (invites != null && !cancelled.get()) friends(context, user, invites, true);
                    }
                    if (p.getBoolean("recommendations", true) && !cancelled.get()) {
                        JSONObject pending = online.notificationRecommendations();
                        if (pending != null && !cancelled.get()) recommendations(context, user, pending, true);
                    }
                } finally {
                    db.close();
                }
            }
            if (p.getBoolean("updates", true) && !cancelled.get()) {
                AppRelease release = AppRelease.fetch();
                // A release needing a newer SDK than this device is never announced.
                if (!cancelled.get() && release.minSdk <= Build.VERSION.SDK_INT
                        && NotificationPolicy.updateAvailable(installed(context), release.code, p.getLong("notifiedVersion", 0))) {
                    // The version is recorded before posting, so it is announced only once even if
                    // posting fails.
                    p.edit().putLong("notifiedVersion", release.code).apply();
                    post(context, UPDATE, "update", "Nova versão do VLO Livros",
                            "A versão " + release.version + " está pronta para instalar.");
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a non-200 reply or a manifest that AppRelease rejects,
            // returns false (retry) unless the job was cancelled, in which case it counts as done.
            return cancelled.get();
        }
    }

    /**
     * notify=false records the current invitations as seen without posting. When several are new,
     * the text gives their count; when exactly one is new, it names the first invitation that was
     * not in the old set.
     */
    static void friends(Context context, String userId, JSONObject response, boolean notify) {
        Set<String> current = new HashSet<>();
        String name = "";
        JSONArray incoming = response.optJSONArray("incoming");
        // A copy of the old set, taken before remember overwrites it, because the name must come
        // from an invitation that was not seen before.
        Set<String> known = new HashSet<>(prefs(context).getStringSet("seenFriends:" + userId, new HashSet<>()));
        for (int i = 0; incoming != null && i < incoming.length(); i++) {
            JSONObject item = incoming.optJSONObject(i);
            if (item == null) continue;
            // The key combines the handle and the creation time; an unreadable time becomes 0
            // through time. An empty key is skipped.
            String key = NotificationPolicy.requestKey(item.optString("handle"), time(item.optString("createdAt")));
            if (key.isEmpty()) continue;
            current.add(key);
            // The display name falls back to the handle when the item has no name.
            if (name.isEmpty() && !known.contains(key)) name = item.optString("name", item.optString("handle"));
        }
        // The stored set becomes exactly the current list, so invitations that left the list are
        // forgotten and would count as new if they came back.
        Set<String> unseen = remember(context, "seenFriends:" + userId, current);
        // The switch is read again because callers other than check can reach this method.
        if (!notify || unseen.isEmpty() || !prefs(context).getBoolean("friends", true)) return;
        post(context, FRIENDS, "friends", "Novo pedido de amizade",
                unseen.size() == 1 ? name + " quer ser seu amigo no VLO Livros."
                        : unseen.size() + " leitores querem ser seus amigos no VLO Livros.");
    }

    /**
     * Same scheme as friends, keyed by each item's id; items without an id are ignored and never
     * stored.
     */
    static void recommendations(Context context, String userId, JSONObject response, boolean notify) {
        Set<String> current = new HashSet<>();
        String text = "";
        JSONArray items = response.optJSONArray("items");
        Set<String> known = new HashSet<>(prefs(context).getStringSet("seenRecommendations:" + userId, new HashSet<>()));
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optString("id").isEmpty()) continue;
            current.add(item.optString("id"));
            JSONObject sender = item.optJSONObject("sender"), book = item.optJSONObject("book");
            // The text describes only the first item not in the old set; a missing sender or book
            // is passed on as null.
            if (text.isEmpty() && !known.contains(item.optString("id")))
                text = NotificationPolicy.recommendationText(sender == null ? null : sender.optString("name"),
                        book == null ? null : book.optString("title"));
        }
        Set<String> unseen = remember(context, "seenRecommendations:" + userId, current);
        if (!notify || unseen.isEmpty() || !prefs(context).getBoolean("recommendations", true)) return;
        // For example, three new items give the title "3 novas sugestões de leitura", with the
        // text of only the first.
        post(context, RECOMMENDATIONS, "recommendations",
                unseen.size() == 1 ? "Nova sugestão de leitura" : unseen.size() + " novas sugestões de leitura", text);
    }

    static void dismissRecommendations(Context context) {
        context.getSystemService(NotificationManager.class).cancel(RECOMMENDATIONS);
    }

    /** Logout and account deletion: the next profile starts with no seen invitations. */
    static void forgetFriends(Context context) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor edit = p.edit();
        // Removes the invitation sets of every user; the suggestion sets stay.
        for (String key : p.getAll().keySet()) if (key.startsWith("seenFriends:")) edit.remove(key);
        edit.apply();
    }

    @SuppressWarnings("deprecation")
    static long installed(Context context) {
        try {
            // Returns 0 when the package is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Stores current as what was seen and returns what is new in it. */
    private static synchronized Set<String> remember(Context context, String key, Set<String> current) {
        SharedPreferences p = prefs(context);
        // A missing key reads as an empty set, so on the first run every current item is unseen.
        Set<String> unseen = NotificationPolicy.unseen(current, p.getStringSet(key, new HashSet<>()));
        p.edit().putStringSet(key, current).apply();
        return unseen;
    }

    private static long time(String iso) {
        try {
            // Any parse failure, including a null or empty value, gives 0 through the catch.
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    private static void post(Context context, int id, String action, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel again does not reset the user's settings for it, so calling
        // this on every post is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Amigos e atualizações", NotificationManager.IMPORTANCE_DEFAULT));
        // MainActivity receives the kind of notice through the extra; CLEAR_TOP brings an existing
        // instance forward instead of stacking another.
        Intent open = new Intent(context, MainActivity.class).putExtra("notificationAction", action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
