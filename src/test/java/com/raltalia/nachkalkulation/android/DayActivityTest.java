/*
 * Robolectric tests of the day screen. They cover how it merges the service's entries with changes
 * waiting in the outbox, what it shows while the service is stopped, how the arrows move by days
 * and drop a late reply, how queued changes go out when the network returns, and what its menu
 * does. Each test that stops the service through Driver.stubs() starts it again in a finally
 * block, so later tests find it running.
 */
package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltalia.nachkalkulation.android.ui.DayActivity;
import com.raltalia.nachkalkulation.android.ui.Format;
import com.raltalia.nachkalkulation.android.ui.Screens;
import com.raltalia.nachkalkulation.android.ui.TimeEntryActivity;
import com.raltalia.nachkalkulation.core.calc.ZurichHolidays;
import com.raltalia.nachkalkulation.core.client.FileOutboxStore;
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Driver.BrowserApp.class)
public class DayActivityTest {

    /**
     * Builds an entry with a random id and an empty person, ready for the service or the outbox.
     */
    private static TimeEntry entry(LocalDate date, String order, String step, String hours, String note) {
        return new TimeEntry(UUID.randomUUID().toString(), "", date, order, step, new BigDecimal(hours), note);
    }

    @Test
    public void theDayMergesTheServiceWithTheOutboxAndOfflineShowsWhatThePhoneHolds() throws Exception {
        DayActivity day = Driver.signedIn("carla");
        NachkalkulationApp app = Driver.app(day);
        // Steps the screen back to a working day so the day's hour target applies, as the later
        // assertions expect.
        LocalDate date = Driver.workingDay(day);
        app.api().insertTime(entry(date, "AU-27001", "CNC", "2", ""));
        // A queued insert on the closed order, which the service will reject.
        app.outbox().add(PendingChange.insert(entry(date, "AU-26188", "BANK", "1", "")));
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(app);
        assertEquals("Carla Frei", app.me().name());
        assertFalse(app.orders().isEmpty());

        // From here the reload fails, and the screen must show what the phone holds: the last
        // loaded entries and the outbox.
        Driver.stubs().service.stop();
        try {
            app.outbox().add(PendingChange.insert(entry(date, "AU-27002", "AVOR", "1", "")));
            Driver.menu(day, "Aufträge neu laden");
            Driver.settle(app);
            String text = Screens.text(day);
            // The cached service entry (2 h) and the pending one (1 h) give 2 + 1 = 3 h. The
            // rejected 1 h on the closed order is not counted.
            assertTrue(text, text.contains("AU-27001 · CNC-Bearbeitung · 2 h\n"));
            assertTrue(text, text.contains("AU-27002 · Arbeitsvorbereitung · 1 h\n⏳ wird gesendet"));
            assertTrue(text, text.contains("3 h von 8.25 h"));
            assertTrue(text, text.contains("Erst 3.00 h von 8.25 h erfasst."));
            // The rejected change gets its own text colour and ends with the rule's message.
            TextView rejected = Screens.find(day, "AU-26188");
            assertEquals(0xFFB00020, rejected.getCurrentTextColor());
            assertTrue(rejected.getText().toString().endsWith(
                    "⚠ abgelehnt: Der Auftrag «AU-26188» ist abgeschlossen."));

            // Taps forward in step with the date until the first weekday that ZurichHolidays
            // names, so the screen ends on that holiday.
            LocalDate holiday = date;
            for (; holiday.getDayOfWeek().getValue() > 5 || ZurichHolidays.name(holiday) == null;
                    holiday = holiday.plusDays(1)) {
                Screens.tap(day, " ▶ ");
            }
            // One settle after all taps, so only the replies for the last day matter for the
            // assertion.
            Driver.settle(app);
            assertTrue(Screens.text(day).contains("Feiertag: " + ZurichHolidays.name(holiday)));
        } finally {
            Driver.stubs().service.start();
        }
    }

    @Test
    public void theArrowsMoveByOneDayAndALateReplyForAnotherDayIsDropped() throws Exception {
        DayActivity day = Driver.signedIn("carla");
        NachkalkulationApp app = Driver.app(day);
        LocalDate today = LocalDate.now();
        app.api().insertTime(entry(today.minusDays(1), "AU-27001", "AVOR", "1.5", "gestern"));

        Screens.tap(day, " ◀ ");
        assertTrue(Screens.text(day).contains(Format.day(today.minusDays(1), today)));
        // Runs the load for yesterday in the background but leaves its reply queued on the main
        // thread.
        Driver.finishBackground(app);
        Driver.stubs().service.stop();
        try {
            // Moving to today while yesterday's reply is still pending; the settle delivers both,
            // and the late one must not replace today's content.
            Screens.tap(day, " ▶ ");
            Driver.settle(app);
            assertTrue(Screens.text(day).contains("Heute, "));
            assertFalse(Screens.text(day), Screens.text(day).contains("gestern"));
        } finally {
            Driver.stubs().service.start();
        }
        // With the service back, returning to yesterday loads its entry again.
        Screens.tap(day, " ◀ ");
        Driver.settle(app);
        assertTrue(Screens.text(day).contains("AU-27001 · Arbeitsvorbereitung · 1.5 h\ngestern"));
    }

    @Test
    public void changesWaitOfflineAndGoOutWhenTheNetworkReturns() throws Exception {
        DayActivity day = Driver.signedIn("dario");
        NachkalkulationApp app = Driver.app(day);
        Driver.stubs().service.stop();
        try {
            Screens.tap(day, "+ Stunden");
            TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
            Screens.choose(Screens.views(form, Spinner.class).get(0), "AU-27002");
            Screens.tap(form, "Speichern");
            Driver.settle(app);
            // Saving while the service is down leaves exactly one change in the outbox file under
            // the app's files.
            assertEquals(1, new FileOutboxStore(new File(app.getFilesDir(), "outbox.json")).load().size());
        } finally {
            Driver.stubs().service.start();
        }
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Firing every registered network callback stands in for the network coming back, which
        // sends the outbox.
        shadowOf(network).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        Driver.settle(app);

        assertTrue(app.outbox().changes().isEmpty());
        List<TimeEntry> saved = app.api().day(LocalDate.now()).timeEntries();
        assertEquals(1, saved.size());
        // The sent entry carries the signed-in person's id.
        assertEquals("dario", saved.get(0).person());
    }

    @Test
    public void theMenuReloadsOrdersUnpinsAndSignsOut() {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // An empty order list that the reload must fill again.
        app.keepOrders(List.of());
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(app);
        assertFalse(app.orders().isEmpty());

        app.keepPin(new Pin("AU-27001", "CNC"));
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(app);
        // The pinned button label includes the step name; find fails the test when no such view
        // exists.
        Screens.find(day, "+ Stunden auf AU-27001 · CNC-Bearbeitung");
        Driver.menu(day, "Fixierten Auftrag lösen");
        assertNull(app.pin());
        assertFalse(Screens.text(day).contains("+ Stunden auf"));

        // Signing out clears both the sign-in and the loaded person, and the screen offers
        // Anmelden again.
        Driver.menu(day, "Abmelden");
        assertFalse(app.auth().signedIn());
        assertNull(app.me());
        Screens.find(day, "Anmelden");
    }
}
