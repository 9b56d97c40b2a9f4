/*
 * Robolectric tests of the post-calculation screen and the service calls behind it. The screen is
 * offered only after signing in as a different id than the first test uses. They check the
 * per-order comparison of planned against booked hours and money, going back from an order, the
 * toast on failure, importing orders, and the month sheet read through app.api(). The open helper
 * starts the screen from the day and settles, so the order list is loaded before a test reads it.
 */
package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.raltalia.nachkalkulation.android.ui.DayActivity;
import com.raltalia.nachkalkulation.android.ui.PostCalculationActivity;
import com.raltalia.nachkalkulation.android.ui.Screens;
import com.raltalia.nachkalkulation.core.api.MonthReportView;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.TimeEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Driver.BrowserApp.class)
public class PostCalculationTest {

    /**
     * True when any button on the day screen reads exactly Nachkalkulation.
     */
    private static boolean offersPostCalculation(DayActivity day) {
        return Screens.views(day, Button.class).stream().anyMatch(b -> b.getText().toString().equals("Nachkalkulation"));
    }

    private static PostCalculationActivity open(DayActivity day) {
        Screens.tap(day, "Nachkalkulation");
        PostCalculationActivity screen = Driver.started(day, PostCalculationActivity.class);
        Driver.settle(Driver.app(day));
        return screen;
    }

    @Test
    public void theBossSeesEachOrdersPlanAgainstWhatWasBooked() throws Exception {
        DayActivity day = Driver.signedIn("beat");
        // The first person is not offered the screen; the button only appears after signing in as
        // the second.
        assertFalse(offersPostCalculation(day));
        Driver.menu(day, "Abmelden");
        Driver.signIn(day, "anna");
        Driver.await("the boss's day", () -> offersPostCalculation(day));
        NachkalkulationApp app = Driver.app(day);
        LocalDate today = LocalDate.now();
        // Entries inserted with an empty person are counted for the signed-in person, as the Wer
        // section shows.
        app.api().insertTime(new TimeEntry("pc-1", "", today, "AU-27003", "BANK", new BigDecimal("2"), ""));
        app.api().insertTime(new TimeEntry("pc-2", "", today, "AU-27003", "cnc", new BigDecimal("1"), ""));
        // The price is in hundredths, so 100_00 is Fr. 100.00.
        app.api().insertMaterial(new MaterialEntry("pc-3", "", today, "AU-27003", "Glas", BigDecimal.ONE, "Stk", 100_00));

        PostCalculationActivity screen = open(day);
        assertTrue(Screens.text(screen).contains("AU-26188 Sitzbank Empfang (abgeschlossen)"));
        Screens.tap(screen, "AU-27003");
        Driver.settle(app);
        String text = Screens.text(screen);
        // Total deviation is (385.00 − 6295.00) / 6295.00 ≈ −93.88 %, shown as −93.9 %. The
        // lowercase cnc booking appears under CNC-Bearbeitung with 0 h planned.
        assertTrue(text, text.contains("Stunden: 3 h von 41 h geplant\nTotal: Fr. 385.00 von Fr. 6'295.00 (-93.9 %)\n"
                + "Arbeitsgänge\nArbeitsvorbereitung: 0 h / geplant 6 h\nBankraum: 2 h / geplant 18 h\n"));
        assertTrue(text, text.contains("Stationäre Maschinen: 0 h / geplant 6 h\nCNC-Bearbeitung: 1 h / geplant 0 h\n"
                + "Oberfläche: 0 h / geplant 6 h\nMontage: 0 h / geplant 5 h\n"
                + "Material\nFr. 100.00 / geplant Fr. 2'400.00\nWer\nanna: 3 h\n"));

        // Back from an order's detail returns to the order list instead of closing the screen.
        screen.onBackPressed();
        Driver.settle(app);
        assertTrue(Screens.text(screen).contains("Aufträge\n"));
        assertFalse(screen.isFinishing());
        Screens.tap(screen, "AU-27003");
        Driver.settle(app);
        // The button leads back to the list just as Back does.
        Screens.tap(screen, "Zurück zu den Aufträgen");
        Driver.settle(app);
        assertTrue(Screens.text(screen).contains("AU-27001 Einbauschrank Korridor\n"));
    }

    @Test
    public void aFailureShowsAsAToast() {
        DayActivity day = Driver.signedIn("anna");
        Driver.stubs().service.stop();
        try {
            open(day);
            // With the service stopped, the load fails and the screen reports it as a toast with
            // this prefix.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Keine Verbindung: "));
        } finally {
            try {
                Driver.stubs().service.start();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void ordersAreImportedFromBexio() {
        DayActivity day = Driver.signedIn("anna");
        NachkalkulationApp app = Driver.app(day);
        PostCalculationActivity screen = open(day);

        Screens.tap(screen, "Aufträge aus Bexio holen");
        Driver.settle(app);
        // The first import reports its counts and adds the new order both to the screen and to the
        // app's orders.
        assertEquals("1 neu, 1 geändert, 1 gleich.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.text(screen).contains("AU-27010 Treppe Eiche\n"));
        assertTrue(app.orders().stream().anyMatch(o -> o.number().equals("AU-27010")));
        Screens.tap(screen, "Aufträge aus Bexio holen");
        Driver.settle(app);
        // A second import finds all three orders unchanged.
        assertEquals("0 neu, 0 geändert, 3 gleich.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMonthSheetCountsWhatThePersonBooked() throws Exception {
        NachkalkulationApp app = Driver.app(Driver.signedIn("anna"));
        LocalDate monday = LocalDate.of(2026, 2, 2);
        app.api().insertTime(new TimeEntry("ms-1", "", monday, "AU-27001", "CNC", new BigDecimal("9"), ""));
        app.api().insertAbsence(new Absence("ms-2", "", monday.plusDays(1), AbsenceKind.FERIEN, false));
        app.api().insertAbsence(new Absence("ms-3", "", monday.plusDays(2), AbsenceKind.FERIEN, true));
        app.api().insertTime(new TimeEntry("ms-4", "", monday.plusDays(2), "AU-27001", "CNC", new BigDecimal("4"), ""));

        assertEquals(List.of("anna", "beat", "carla", "dario"), app.api().persons());
        MonthReportView sheet = app.api().monthReport("anna", YearMonth.of(2026, 2));
        // compareTo is used because BigDecimal.equals also compares scale, so 165 and 165.00 would
        // differ.
        assertEquals(0, new BigDecimal("165").compareTo(sheet.targetHours()));
        assertEquals(0, new BigDecimal("25.375").compareTo(sheet.creditedHours()));
        // Overtime is credited minus target: 25.375 − 165 = −139.625.
        assertEquals(0, new BigDecimal("-139.625").compareTo(sheet.overtime()));
        assertEquals(0, new BigDecimal("-127.125").compareTo(sheet.overtimeAfter()));
        assertEquals(0, new BigDecimal("1.5").compareTo(sheet.vacationDays()));
        assertEquals(0, new BigDecimal("16.5").compareTo(sheet.vacationDaysLeftAfter()));
        // The report holds one row per calendar day of the month.
        assertEquals(28, sheet.report().days().size());
    }
}
