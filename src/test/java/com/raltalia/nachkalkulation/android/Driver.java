package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.raltalia.nachkalkulation.android.ui.DayActivity;
import com.raltalia.nachkalkulation.android.ui.Screens;
import com.raltalia.nachkalkulation.core.calc.ZurichHolidays;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.Stubs;

/** Runs the app as a user does, against the stand-ins of stubs/. */
public final class Driver {

    private Driver() {
    }

    /** The app in a host that has a browser, there before AppAuth looks for one in onCreate. */
    public static class BrowserApp extends NachkalkulationApp {
        @Override
        public void onCreate() {
            String browser = "org.example.browser";
            PackageInfo info = new PackageInfo();
            info.packageName = browser;
            info.signatures = new Signature[] {new Signature("0123")};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = browser;
            ShadowPackageManager packages = shadowOf(getPackageManager());
            packages.installPackage(info);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = browser;
            resolve.activityInfo.name = browser + ".Browser";
            resolve.filter = new IntentFilter(Intent.ACTION_VIEW);
            resolve.filter.addCategory(Intent.CATEGORY_BROWSABLE);
            resolve.filter.addDataScheme("http");
            resolve.filter.addDataScheme("https");
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.fromParts("http", "", null)), resolve);
            super.onCreate();
        }
    }

    /** Runs what the main thread was given until the condition holds. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            sleep();
        }
        fail("waited in vain for " + what);
    }

    public static <T> T await(String what, Supplier<T> value) {
        Object[] found = new Object[1];
        await(what, () -> (found[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    /** Waits until the app's background thread has done all it was given, then runs its replies. */
    public static void settle(NachkalkulationApp app) {
        for (int round = 0; round < 2; round++) {
            finishBackground(app);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app's background thread has done all it was given; its replies wait. */
    public static void finishBackground(NachkalkulationApp app) {
        CountDownLatch done = new CountDownLatch(1);
        app.background(done::countDown);
        try {
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the menu item with that title. */
    public static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Goes back from today to the last working day that is no holiday, and gives that day. */
    public static LocalDate workingDay(DayActivity day) {
        LocalDate date = LocalDate.now();
        while (date.getDayOfWeek().getValue() > 5 || ZurichHolidays.name(date) != null) {
            Screens.tap(day, " ◀ ");
            date = date.minusDays(1);
        }
        settle(app(day));
        return date;
    }

    /** The activity that the app started last, created and shown. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Stubs stubs() {
        try {
            return Stubs.running();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the day screen, signed out. */
    public static DayActivity launch() {
        stubs();
        return Robolectric.buildActivity(DayActivity.class).setup().get();
    }

    /** Launches the day and signs in as the person, until the day shows. */
    public static DayActivity signedIn(String person) {
        DayActivity day = launch();
        signIn(day, person);
        await("the day", () -> Screens.text(day).contains("Stunden"));
        settle(app(day));
        return day;
    }

    /**
     * "Anmelden", then what AppAuth and the browser do: the sign-in page of the stand-in with the
     * person (null: the user leaves the browser), the redirect back into the app, the result.
     */
    public static void signIn(DayActivity day, String person) {
        Screens.tap(day, "Anmelden");
        ShadowActivity.IntentForResult request = await("AppAuth's request", () -> {
            ShadowActivity.IntentForResult next = shadowOf(day).getNextStartedActivityForResult();
            // Past what was started without a result: the browser, the redirect.
            while (next != null && next.requestCode < 0) next = shadowOf(day).getNextStartedActivityForResult();
            return next;
        });
        ActivityController<AuthorizationManagementActivity> management = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, request.intent).setup();
        Uri page = shadowOf(management.get()).getNextStartedActivity().getData();
        management.pause();
        if (person != null) {
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(page, person)));
            RedirectUriReceiverActivity receiver = Robolectric.buildActivity(
                    RedirectUriReceiverActivity.class, redirect).create().get();
            management.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        management.resume();
        shadowOf(day).receiveResult(request.intent, shadowOf(management.get()).getResultCode(),
                shadowOf(management.get()).getResultIntent());
    }

    /** The browser: the sign-in page with the person's id sent, the redirect it answers with. */
    private static String browse(Uri page, String person) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(page + "&login_hint=" + person).openConnection();
            http.setInstanceFollowRedirects(false);
            try {
                return http.getHeaderField("Location");
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static NachkalkulationApp app(Activity activity) {
        return (NachkalkulationApp) activity.getApplication();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
