/*
 * Tests notifications end to end: the settings switches and the Android permission request,
 * LibraryNotificationService run as a scheduled job against the backend and a release server on
 * loopback, and taps on the posted notifications that lead back into MainActivity. The backend
 * starts once for the class; each test gets its own release server offering 3.1.0, which @After
 * stops. readerWithNews sets up a reader with a friend's suggestion and a stranger's request, so
 * one job run has something of each kind to post. Tests turn kinds on and off by writing
 * AppNotifications.prefs directly between runs.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Constructor;

import standin.ReleaseServer;

/** Notification settings, the scheduled check and taps on its notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    ReleaseServer releases;
    java.nio.file.Path apk;

    @BeforeClass
    public static void backend() throws Exception {
        Phone.backend();
    }

    @Before
    public void serveReleases() throws Exception {
        apk = UpdateTest.apk(20_000);
        releases = UpdateTest.serve(apk, "3.1.0", 31000);
    }

    @After
    public void stop() {
        Ui.finishAll();
        releases.stop();
        // Clearing the property keeps this test's release server out of the tests that run after
        // it.
        System.clearProperty("vlo.releases");
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static void allow() {
        // Grants POST_NOTIFICATIONS through the application shadow; tests that expect a job to
        // post call this first.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The job scheduler's call: JobParameters as the system hands them to the service. */
    static JobParameters parameters() throws Exception {
        // Takes the declared constructor with the most parameters and fills its arguments by type:
        // ints get 301, the id of the job the settings test finds pending; booleans get false,
        // longs 0 and everything else null.
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        widest.setAccessible(true);
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = types[i] == int.class ? 301 : types[i] == boolean.class ? false : types[i] == long.class ? 0L : null;
        return (JobParameters) widest.newInstance(args);
    }

    /** Runs the scheduled job to its end and tells whether it asked to be rescheduled. */
    static boolean runJob(Ui ui) throws Exception {
        // onStartJob must return true, meaning the work goes on in the background; the test then
        // waits until the shadow sees jobFinished and returns the reschedule flag it was given.
        LibraryNotificationService service = Robolectric.setupService(LibraryNotificationService.class);
        assertTrue(service.onStartJob(parameters()));
        ShadowJobService shadow = shadowOf(service);
        ui.until(shadow::getIsJobFinished);
        return shadow.getIsRescheduleNeeded();
    }

    /** A reader with a profile, a friend who suggested a book and another who sent an invitation. */
    static Ui readerWithNews() throws Exception {
        // Mário becomes a friend and suggests a book with an empty cover; Nina only sends a
        // request, so she shows up as a friend request and not as a friend.
        Ui ui = FriendsTest.withProfile("Lia");
        Phone friend = new Phone("Mário"), stranger = new Phone("Nina");
        FriendsTest.befriend(ui, friend);
        friend.call("POST", "/api/recommendations", new JSONObject().put("handle", FriendsTest.myHandle(ui))
                .put("book", new JSONObject().put("id", "x1").put("title", "Lavoura Arcaica").put("author", "Raduan Nassar").put("cover", "")));
        stranger.call("POST", "/api/friends/request", new JSONObject().put("handle", FriendsTest.myHandle(ui)));
        return ui;
    }

    @Test
    public void settingsSwitchesPermissionAndCheckNow() throws Exception {
        Ui ui = Ui.start();
        BackupTest.openSettings(ui);
        ui.click("Notificações de amigos e atualizações");
        assertTrue(ui.shows("Permita as notificações no Android para receber os avisos."));
        ui.click("Permitir notificações");
        // The permission is requested with code 205; the test grants it and sends the result back
        // to the activity under the same code, after which job 301 is pending.
        assertEquals(205, shadowOf(ui.activity).getLastRequestedPermission().requestCode);
        allow();
        ui.activity.onRequestPermissionsResult(205, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ui.idle();
        assertNotNull(ui.activity.getSystemService(JobScheduler.class).getPendingJob(301));
        assertTrue(java.util.Arrays.asList(ui.activity.getPackageManager().getPackageInfo(ui.activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.ACCESS_NETWORK_STATE));
        assertTrue(ui.shows("Notificações permitidas no Android."));
        assertNotNull(ui.find("Configurar no Android"));

        // With the permission granted, an update notification for the served release shows up
        // without further action; turning updates off stores false and removes it, and turning all
        // three kinds off cancels job 301.
        ui.until(() -> notifications().getActiveNotifications().length == 1);
        assertEquals(AppNotifications.UPDATE, notifications().getActiveNotifications()[0].getId());
        ui.click("Atualizações do aplicativo");
        assertFalse(AppNotifications.prefs(ui.activity).getBoolean("updates", true));
        assertEquals(0, notifications().getActiveNotifications().length);
        ui.click("Pedidos de amizade");
        ui.click("Sugestões de leitura de amigos");
        assertNull(ui.activity.getSystemService(JobScheduler.class).getPendingJob(301));

        ui.click("Atualizações do aplicativo");
        // Removing notifiedVersion lets the same release be reported again, so "Verificar agora"
        // posts it once more.
        AppNotifications.prefs(ui.activity).edit().remove("notifiedVersion").apply();
        ui.click("Verificar agora");
        assertEquals("Verificação solicitada. Novidades aparecerão nas notificações.", ui.toast());
        ui.until(() -> notifications().getActiveNotifications().length == 1);
    }

    @Test
    public void scheduledJobNotifiesEachNewThingOnce() throws Exception {
        allow();
        Ui ui = readerWithNews();
        // The first run posts one notification for each kind, each under its own id; after
        // cancelAll, a second run posts nothing, because each item is notified only once.
        assertFalse(runJob(ui));
        Notification friends = shadowOf(notifications()).getNotification(AppNotifications.FRIENDS);
        Notification suggestion = shadowOf(notifications()).getNotification(AppNotifications.RECOMMENDATIONS);
        Notification update = shadowOf(notifications()).getNotification(AppNotifications.UPDATE);
        assertEquals("Nina quer ser seu amigo no VLO Livros.", shadowOf(friends).getContentText());
        assertEquals("Mário sugeriu “Lavoura Arcaica” para você!", shadowOf(suggestion).getContentText());
        assertTrue(shadowOf(update).getContentText().toString().contains("3.1.0"));
        assertEquals(R.drawable.ic_notification, friends.getSmallIcon().getResId());
        // Sending the suggestion's saved tap intent to the running activity opens the suggestions
        // screen with the book.
        ui.controller.newIntent(shadowOf(suggestion.contentIntent).getSavedIntent());
        ui.untilShown("Lavoura Arcaica");
        assertTrue(ui.shows("Sugestões de leitura"));

        notifications().cancelAll();
        assertFalse(runJob(ui));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void switchedOffKindsTooNewReleasesFailedChecksAndStoppedJobsPostNothing() throws Exception {
        allow();
        Ui ui = readerWithNews();
        // With friends and updates off, the run posts only the suggestion.
        AppNotifications.prefs(ui.activity).edit().putBoolean("friends", false).putBoolean("updates", false).apply();
        assertFalse(runJob(ui));
        assertEquals(1, notifications().getActiveNotifications().length);
        assertNotNull(shadowOf(notifications()).getNotification(AppNotifications.RECOMMENDATIONS));

        notifications().cancelAll();
        AppNotifications.prefs(ui.activity).edit().putBoolean("recommendations", false).putBoolean("updates", true).apply();
        // With the release served again with a last argument of 99 and only updates on, the run
        // posts nothing.
        releases.release(apk, "3.1.0", 31000, 99);
        assertFalse(runJob(ui));
        assertEquals(0, notifications().getActiveNotifications().length);
        // With the release server stopped the check fails: the job asks to be rescheduled and
        // posts nothing.
        releases.stop();
        assertTrue(runJob(ui));
        assertEquals(0, notifications().getActiveNotifications().length);

        AppNotifications.prefs(ui.activity).edit().putBoolean("friends", true).apply();
        // onStopJob returns true; even after 3 seconds the stopped job never reports finished and
        // posts nothing, though friends is on again.
        LibraryNotificationService service = Robolectric.setupService(LibraryNotificationService.class);
        JobParameters parameters = parameters();
        assertTrue(service.onStartJob(parameters));
        assertTrue(service.onStopJob(parameters));
        ui.settle(3_000);
        assertFalse(shadowOf(service).getIsJobFinished());
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void seenInTheAppIsNotNotifiedAndTapsOpenTheRightScreen() throws Exception {
        allow();
        Ui ui = readerWithNews();
        // Opening the friends list and the suggestions in the app counts as seen, so a run with
        // updates off then has nothing to post.
        ui.back();
        ui.click("Ver amigos");
        ui.untilShown("Nina");
        ui.back();
        ui.click("Sugestões de leitura");
        ui.untilShown("Lavoura Arcaica");
        AppNotifications.prefs(ui.activity).edit().putBoolean("updates", false).apply();
        assertFalse(runJob(ui));
        assertEquals(0, notifications().getActiveNotifications().length);

        // A new request from Otto arrives after the friends list was seen, so the next run reports
        // it.
        Phone another = new Phone("Otto");
        another.call("POST", "/api/friends/request", new JSONObject().put("handle", FriendsTest.myHandle(ui)));
        AppNotifications.prefs(ui.activity).edit().putBoolean("updates", true).apply();
        assertFalse(runJob(ui));
        assertEquals("Otto quer ser seu amigo no VLO Livros.",
                shadowOf(shadowOf(notifications()).getNotification(AppNotifications.FRIENDS)).getContentText());
        // Each saved tap intent is sent to the activity: the friends one leads to a screen showing
        // Otto, and the update one to the dialog about the new release, which "Depois" closes.
        for (int id : new int[]{AppNotifications.FRIENDS, AppNotifications.UPDATE}) {
            Intent tap = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();
            ui.controller.newIntent(tap);
            ui.idle();
            if (id == AppNotifications.FRIENDS) ui.untilShown("Otto");
            else ui.untilShown("Nova atualização encontrada");
        }
        ui.click("Depois");
        // The seen marker is stored under a key holding the user id; logging out removes it on a
        // background path, so the test polls instead of asserting right away.
        String key = "seenFriends:" + ProfileTest.user(ui).getString("id");
        assertTrue(AppNotifications.prefs(ui.activity).contains(key));
        Context context = ui.activity;
        OnlineClient online = new OnlineClient(context, ui.db(), context.getFilesDir());
        online.logout(new OnlineClient.Callback<Boolean>() {
            @Override public void success(Boolean value) { }
            @Override public void failure(Exception error) { }
        });
        ui.until(() -> !AppNotifications.prefs(context).contains(key));
    }
}
