/*
 * Robolectric tests that book hours, material and absences through the forms the way a user taps
 * them, then read the service back through app.api() to check what was stored. Each test signs in
 * with Driver and opens a form from the day screen. Driver.started then picks that form out of the
 * intents the day screen started. The save helper taps Speichern, requires the form to finish and
 * settles the background thread, so the booking has reached the service before the test looks it
 * up. The lookup helpers find today's entries by note or article, so those texts must differ
 * within a test.
 */
package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.raltalia.nachkalkulation.android.ui.AbsenceActivity;
import com.raltalia.nachkalkulation.android.ui.DayActivity;
import com.raltalia.nachkalkulation.android.ui.MaterialActivity;
import com.raltalia.nachkalkulation.android.ui.Screens;
import com.raltalia.nachkalkulation.android.ui.TimeEntryActivity;
import com.raltalia.nachkalkulation.core.bexio.DemoOrders;
import com.raltalia.nachkalkulation.core.calc.ZurichHolidays;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Driver.BrowserApp.class)
public class BookingTest {

    /**
     * Read once when the class loads; the forms opened from an unmoved day screen are expected to
     * book on this date, and every lookup helper reads this day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** Taps the day's line and the dialog's button. */
    private static void onLine(DayActivity day, String line, int button) {
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(Driver.app(day));
        // The line text is the day screen's rendering of the entry, e.g. order, step name and
        // hours, then the note on the next line.
        Screens.tap(day, line);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The second settle lets a deletion reach the service before the caller checks for it.
        Driver.settle(Driver.app(day));
    }

    /**
     * Gives the first of today's time entries with that note, or null when there is none, which is
     * how the tests assert a deletion.
     */
    private static TimeEntry time(NachkalkulationApp app, String note) throws Exception {
        for (TimeEntry e : app.api().day(TODAY).timeEntries()) if (e.note().equals(note)) return e;
        return null;
    }

    /**
     * Same lookup for material, matched by article; null when nothing on today matches.
     */
    private static MaterialEntry material(NachkalkulationApp app, String article) throws Exception {
        for (MaterialEntry e : app.api().day(TODAY).materialEntries()) if (e.article().equals(article)) return e;
        return null;
    }

    /**
     * Taps Speichern directly when a test expects the form to stay open; this helper is for saves
     * that must succeed.
     */
    private static void save(Activity form) {
        Screens.tap(form, "Speichern");
        // The screen text is the failure message, so any rule problem the form shows is printed
        // when it stays open.
        assertTrue(Screens.text(form), form.isFinishing());
        Driver.settle(Driver.app(form));
    }

    @Test
    public void theFullFormBooksHoursOnTheChosenOrderAndStepAndPinsThem() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // Marking the order as used is what makes it the preselected first choice, as the first
        // assertion checks.
        app.usedOrder("AU-27002");
        Screens.tap(day, "+ Stunden");
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
        List<Spinner> spinners = Screens.views(form, Spinner.class);
        assertEquals("AU-27002 Küchenfronten neu", spinners.get(0).getSelectedItem());
        Screens.choose(spinners.get(1), "CNC");
        // The tap on 4 replaces the 8.25 chosen before it, and the plus button adds a quarter
        // hour: 4 + 0.25 = 4.25, the stored value.
        Screens.tap(form, "8.25");
        Screens.tap(form, "4");
        Screens.tap(form, "  +  ");
        Screens.type(form, "Kommentar", "Fronten fräsen");
        ((CheckBox) Screens.find(form, "Auftrag und Arbeitsgang fixieren")).setChecked(true);
        save(form);

        TimeEntry saved = time(app, "Fronten fräsen");
        // The id comes from the saved entry because the form creates it. The person is the
        // signed-in id and the date is TODAY.
        assertEquals(new TimeEntry(saved.id(), "beat", TODAY, "AU-27002", "CNC", new BigDecimal("4.25"),
                "Fronten fräsen"), saved);
        assertEquals(new Pin("AU-27002", "CNC"), app.pin());
    }

    @Test
    public void problemsFromTheRulesStayOnTheForm() {
        DayActivity day = Driver.signedIn("beat");
        // Keeps only the fourth demo order, which the expected message names as closed.
        Driver.app(day).keepOrders(List.of(DemoOrders.all().get(3)));
        // One day forward, so the booking lies in the future and breaks a second rule.
        Screens.tap(day, " ▶ ");
        Screens.tap(day, "+ Stunden");
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
        // Tapped directly rather than through save, since the form must stay open with its
        // problems.
        Screens.tap(form, "Speichern");

        assertFalse(form.isFinishing());
        // Both problems are shown, one per line, in the order the rules report them.
        assertTrue(Screens.text(form).contains("Der Auftrag «AU-26188» ist abgeschlossen.\n"
                + "Arbeit kann nicht im Voraus erfasst werden."));
    }

    @Test
    public void thePinnedOrderHasTheShortFormAndAnotherOrderTheFullOne() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // The pin only shows on the day screen after a reload, which also supplies the step name
        // Montage for the button label.
        app.keepPin(new Pin("AU-27001", "MONTAGE"));
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(app);
        Screens.tap(day, "+ Stunden auf AU-27001 · Montage");
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
        // The short form has no spinners; the order and the step come from the pin, as the stored
        // step code confirms.
        assertTrue(Screens.views(form, Spinner.class).isEmpty());
        Screens.tap(form, "2");
        Screens.type(form, "Kommentar", "kurz");
        save(form);
        assertEquals(new BigDecimal("2"), time(app, "kurz").hours());
        assertEquals("MONTAGE", time(app, "kurz").stepCode());

        Screens.tap(day, "+ Stunden auf AU-27001");
        TimeEntryActivity pinned = Driver.started(day, TimeEntryActivity.class);
        // This finishes the short form and starts the full one, with the pinned order preselected.
        Screens.tap(pinned, "Anderer Auftrag");
        assertTrue(pinned.isFinishing());
        TimeEntryActivity full = Driver.started(pinned, TimeEntryActivity.class);
        assertEquals("AU-27001 Einbauschrank Korridor", Screens.views(full, Spinner.class).get(0).getSelectedItem());
    }

    @Test
    public void aPinWhoseOrderIsNoLongerOpenIsDroppedWithAToast() {
        DayActivity day = Driver.signedIn("beat");
        // Pins the order the rules treat as closed, so opening the pinned form must drop the pin.
        Driver.app(day).keepPin(new Pin("AU-26188", "BANK"));
        Driver.menu(day, "Aufträge neu laden");
        Driver.settle(Driver.app(day));
        Screens.tap(day, "+ Stunden auf");
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);

        // The form falls back to the full form with spinners, and the app forgets the pin.
        assertEquals("Der fixierte Auftrag AU-26188 ist nicht mehr offen.", ShadowToast.getTextOfLatestToast());
        assertNull(Driver.app(day).pin());
        assertFalse(Screens.views(form, Spinner.class).isEmpty());
    }

    @Test
    public void aTimeEntryIsChangedUnderItsIdOrDeletedFromItsLine() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // Inserted straight into the service with an empty person; the line shows the step name
        // Arbeitsvorbereitung for AVOR.
        TimeEntry entry = app.api().insertTime(new TimeEntry(UUID.randomUUID().toString(), "", TODAY,
                "AU-27001", "AVOR", new BigDecimal("3"), "zu ändern"));

        onLine(day, "AU-27001 · Arbeitsvorbereitung · 3 h\nzu ändern", DialogInterface.BUTTON_POSITIVE);
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
        // One quarter hour more: 3 + 0.25 = 3.25.
        Screens.tap(form, "  +  ");
        save(form);
        assertEquals(new BigDecimal("3.25"), time(app, "zu ändern").hours());
        // The same id proves the change replaced the entry rather than adding a second one.
        assertEquals(entry.id(), time(app, "zu ändern").id());

        // The line text now carries the changed hours, and the negative button deletes the entry.
        onLine(day, "AU-27001 · Arbeitsvorbereitung · 3.25 h\nzu ändern", DialogInterface.BUTTON_NEGATIVE);
        assertNull(time(app, "zu ändern"));
    }

    @Test
    public void anEditKeepsAnOrderNoLongerLoadedAndAStepOutsideTheList() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // A lowercase step code; the day line still names it CNC-Bearbeitung, but the form must
        // keep the raw code.
        app.api().insertTime(new TimeEntry(UUID.randomUUID().toString(), "", TODAY,
                "AU-27001", "cnc", new BigDecimal("2"), "alt"));
        onLine(day, "AU-27001 · CNC-Bearbeitung · 2 h\nalt", DialogInterface.BUTTON_POSITIVE);
        // Changed after the dialog but before the form starts, so the form builds its lists
        // without the entry's order.
        app.keepOrders(List.of(DemoOrders.all().get(1)));
        TimeEntryActivity form = Driver.started(day, TimeEntryActivity.class);
        List<Spinner> spinners = Screens.views(form, Spinner.class);
        // The form keeps the entry's order and its step, even though neither is in the loaded
        // lists.
        assertEquals("AU-27001", spinners.get(0).getSelectedItem());
        assertEquals("cnc", spinners.get(1).getSelectedItem());
        Screens.tap(form, "Speichern");
        // Saving with the kept order fails with the message that the order does not exist.
        assertTrue(Screens.text(form).contains("Den Auftrag «AU-27001» gibt es nicht."));

        // Choosing a loaded order lets the save pass, while the step code stays as it was.
        Screens.choose(spinners.get(0), "AU-27002");
        save(form);
        assertEquals("AU-27002", time(app, "alt").orderNumber());
        assertEquals("cnc", time(app, "alt").stepCode());
    }

    @Test
    public void materialIsBookedWithItsNumbersCheckedAndChanged() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        Screens.tap(day, "+ Material");
        MaterialActivity form = Driver.started(day, MaterialActivity.class);
        Screens.choose(Screens.views(form, Spinner.class).get(0), "AU-27001");
        // A quantity that is not a number is caught before any rule, with its own message.
        Screens.type(form, "Menge", "viel");
        // A comma is accepted as the decimal separator; the price is stored in hundredths, so
        // 45,50 becomes 4550.
        Screens.type(form, "Preis", "45,50");
        Screens.type(form, "Einheit", "m²");
        Screens.tap(form, "Speichern");
        assertTrue(Screens.text(form).contains("Menge und Preis als Zahl eingeben"));
        Screens.type(form, "Menge", "2.5");
        Screens.tap(form, "Speichern");
        // With both numbers valid, the missing article is the next problem reported.
        assertTrue(Screens.text(form).contains("Der Artikel fehlt."));
        Screens.type(form, "Artikel", "Spanplatte 19 mm");
        save(form);
        MaterialEntry saved = material(app, "Spanplatte 19 mm");
        assertEquals(new MaterialEntry(saved.id(), "beat", TODAY, "AU-27001", "Spanplatte 19 mm",
                new BigDecimal("2.5"), "m²", 4550), saved);

        // The line total is quantity times price: 2.5 × 45.50 = 113.75.
        onLine(day, "AU-27001 · 2.5 m² Spanplatte 19 mm · Fr. 113.75", DialogInterface.BUTTON_POSITIVE);
        MaterialActivity change = Driver.started(day, MaterialActivity.class);
        // The fourth text field holds the price, shown back with a point and two decimals.
        assertEquals("45.50", Screens.views(change, EditText.class).get(3).getText().toString());
        Screens.type(change, "Menge", "3");
        save(change);
        assertEquals(new BigDecimal("3"), material(app, "Spanplatte 19 mm").quantity());
        assertEquals(saved.id(), material(app, "Spanplatte 19 mm").id());

        // Tapped by the start of the line, which now reads 3 × 45.50 = 136.50.
        onLine(day, "AU-27001 · 3 m² Spanplatte", DialogInterface.BUTTON_POSITIVE);
        // Even with its order no longer loaded, the edit form keeps the entry's order selected.
        app.keepOrders(List.of(DemoOrders.all().get(1)));
        change = Driver.started(day, MaterialActivity.class);
        assertEquals("AU-27001", Screens.views(change, Spinner.class).get(0).getSelectedItem());
    }

    @Test
    public void materialIsDeletedFromItsLine() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        NachkalkulationApp app = Driver.app(day);
        // 4 pieces at 12.50 (1250 in hundredths) give the line total 50.00.
        app.api().insertMaterial(new MaterialEntry(UUID.randomUUID().toString(), "", TODAY,
                "AU-27002", "Beschläge", new BigDecimal("4"), "Stk", 1250));

        onLine(day, "AU-27002 · 4 Stk Beschläge · Fr. 50.00", DialogInterface.BUTTON_NEGATIVE);
        assertNull(material(app, "Beschläge"));
    }

    @Test
    public void anAbsenceFillsWorkingDaysAndOneOfThemIsDeleted() throws Exception {
        DayActivity day = Driver.signedIn("dario");
        NachkalkulationApp app = Driver.app(day);
        Screens.tap(day, "+ Abwesenheit");
        AbsenceActivity form = Driver.started(day, AbsenceActivity.class);
        // Above the allowed range of 1 to 60 working days, so the form stays open with that
        // message.
        Screens.type(form, "Anzahl Arbeitstage", "61");
        Screens.tap(form, "Speichern");
        assertTrue(Screens.text(form).contains("Anzahl Arbeitstage zwischen 1 und 60."));
        Screens.choose(Screens.views(form, Spinner.class).get(0), "Schule");
        Screens.type(form, "Anzahl Arbeitstage", "6");
        save(form);

        List<Absence> days = new java.util.ArrayList<>();
        // Walks forward from TODAY until six absences are found. Each weekday (getValue 1 to 5)
        // that ZurichHolidays does not name must hold exactly one; weekends and holidays must hold
        // none. E.g. from a Thursday with no holidays: Thursday, Friday, then Monday to Thursday.
        for (LocalDate date = TODAY; days.size() < 6; date = date.plusDays(1)) {
            List<Absence> absences = app.api().day(date).absences();
            boolean working = date.getDayOfWeek().getValue() <= 5 && ZurichHolidays.name(date) == null;
            assertEquals(date.toString(), working ? 1 : 0, absences.size());
            days.addAll(absences);
        }
        assertEquals(AbsenceKind.SCHULE, days.get(0).kind());

        // Tapping the first line labelled Schule on the day screen and choosing the negative
        // button deletes it. The check is on the first working day found.
        onLine(day, "Schule", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.api().day(days.get(0).date()).absences().isEmpty());
    }
}
