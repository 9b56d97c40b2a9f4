/*
 * Shows one working day: entries from the server merged with changes still waiting in the outbox,
 * plus buttons to book hours, material and absences and arrows to move day by day. onResume shows
 * the sign-in page until signed in; after that, render draws at once from what the phone holds,
 * and load sends the outbox, fetches the day in the background and calls render again on the main
 * thread. The fields date and server are the shared state, and server must always belong to date.
 * That is why move clears it and load drops a reply for a day no longer on screen. Deleting,
 * moving and unpinning always redraw; all of them except unpin also reload.
 */
package com.raltalia.nachkalkulation.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.api.DayView;
import com.raltalia.nachkalkulation.core.api.Me;
import com.raltalia.nachkalkulation.core.client.ApiException;
import com.raltalia.nachkalkulation.core.client.LocalDay;
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.Hours;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Money;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

/**
 * The whole working day on one screen: what has already been booked, and what is
 * still waiting to be sent.
 */
public class DayActivity extends Activity {

    /**
     * Request code for the sign-in flow; onActivityResult only reacts to results carrying this
     * code.
     */
    private static final int SIGN_IN = 1;
    /**
     * Menu item ids, offset from Menu.FIRST so they stay distinct; onOptionsItemSelected
     * dispatches on them.
     */
    private static final int MENU_ORDERS = Menu.FIRST;
    private static final int MENU_UNPIN = Menu.FIRST + 1;
    private static final int MENU_SIGN_OUT = Menu.FIRST + 2;

    private NachkalkulationApp app;
    /**
     * The day on screen; starts at today and changes only through move.
     */
    private LocalDate date = LocalDate.now();
    /**
     * The server's view of date, or null until load returns for it; render is also called while it
     * is null.
     */
    private DayView server;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (NachkalkulationApp) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only in onCreate, so the day is never drawn while signed
        // out.
        if (!app.auth().signedIn()) {
            signInPage("");
            return;
        }
        // render comes first so the phone's own data shows immediately; load then refreshes it
        // when the server answers.
        render();
        load();
    }

    /**
     * Draws the sign-in page. Whatever problem startSignIn reports back is shown by redrawing this
     * same page on the main thread.
     */
    private void signInPage(String error) {
        LinearLayout page = Ui.page(this);
        Ui.logo(page, 96);
        Ui.heading(page, "Nachkalkulation");
        Ui.text(page, "Melde dich mit deinem Konto von Form & Schliff an.", 16, false);
        Ui.button(page, "Anmelden", v -> app.auth().startSignIn(this, SIGN_IN, (signedIn, problem) ->
                app.onMain(() -> signInPage(problem))));
        // Null or empty means there is nothing to show, which is why onResume and sign-out pass
        // "".
        if (error != null && !error.isEmpty()) {
            Ui.show(Ui.problems(page), List.of(error));
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Without data, nothing happens and the sign-in page stays as it is.
        if (code == SIGN_IN && data != null) {
            // Drawing is posted through app.onMain, as in every other callback here; on failure
            // the problem goes back onto the sign-in page.
            app.auth().finishSignIn(data, (signedIn, problem) -> app.onMain(() -> {
                if (signedIn) {
                    render();
                    load();
                } else {
                    signInPage(problem);
                }
            }));
        }
    }

    /** Fetches the server's side of the day and redraws. */
    private void load() {
        // Captures the date at call time so that a reply arriving after the user has moved to
        // another day can be recognised and dropped.
        LocalDate day = date;
        // Send whatever is waiting first, then ask the server for the day.
        app.send(changed -> { });
        app.background(() -> {
            try {
                // me and the orders are stored in app before the day is fetched, so they are kept
                // even if the day request then fails.
                Me me = app.api().me();
                app.keepMe(me);
                app.keepOrders(app.api().orders());
                DayView fetched = app.api().day(day);
                app.onMain(() -> {
                    // Applies the result only if the screen still shows the same day; otherwise
                    // server would hold another date's data.
                    if (day.equals(date)) {
                        server = fetched;
                        render();
                    }
                });
            } catch (IOException | ApiException e) {
                // Offline: show what the phone already has.
                app.onMain(this::render);
            }
        });
    }

    /**
     * Merges server and the outbox into a LocalDay, then draws the whole page anew: navigation,
     * totals, hints, booking buttons and one tappable line per entry. Before app.me() has a value,
     * an empty person is passed.
     */
    private void render() {
        Me me = app.me();
        LocalDay day = LocalDay.of(me == null ? "" : me.person(), date, server,
                app.outbox().changes());

        LinearLayout page = Ui.page(this);
        Ui.logo(page, 40);

        // Date and navigation.
        LinearLayout nav = Ui.row(this);
        page.addView(nav);
        Ui.button(nav, " ◀ ", v -> move(-1));
        TextView heading = Ui.text(nav, Format.day(date, LocalDate.now()), 18, true);
        heading.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        Ui.button(nav, " ▶ ", v -> move(1));

        // Shows credited hours against the target. When the target comes back as zero,
        // Hours.DAY_TARGET is shown instead, so a goal always appears.
        Ui.text(page, Format.hours(day.day().creditedHours()) + " von "
                + Format.hours(day.day().targetHours().signum() == 0
                ? Hours.DAY_TARGET
                : day.day().targetHours()), 28, true).setTextColor(Ui.NAVY);

        for (String hint : day.hints()) {
            Ui.text(page, hint, 16, false).setTextColor(Ui.ORANGE);
        }
        if (day.day().holiday() != null) {
            Ui.text(page, "Feiertag: " + day.day().holiday(), 16, false);
        }

        // Booking.
        Pin pin = app.pin();
        // With a pinned order there are two hour buttons: the plain one, and one that adds the
        // "full" extra to the same intent.
        if (pin != null) {
            Ui.button(page, "+ Stunden auf " + pin.label(), v ->
                    startActivity(TimeEntryActivity.create(this, date)));
            Ui.button(page, "+ Stunden auf anderen Auftrag", v ->
                    startActivity(TimeEntryActivity.create(this, date).putExtra("full", true)));
        } else {
            Ui.button(page, "+ Stunden", v ->
                    startActivity(TimeEntryActivity.create(this, date)));
        }
        Ui.button(page, "+ Material", v ->
                startActivity(MaterialActivity.create(this, date)));
        Ui.button(page, "+ Abwesenheit", v ->
                startActivity(AbsenceActivity.create(this, date)));

        // Post-calculation, only for the boss.
        if (me != null && me.chef()) {
            Ui.button(page, "Nachkalkulation", v -> startActivity(
                    new Intent(this, PostCalculationActivity.class)));
        }

        if (!day.timeEntries().isEmpty()) Ui.heading(page, "Stunden");
        for (LocalDay.Row<TimeEntry> row : day.timeEntries()) {
            TimeEntry e = row.entry();
            // Unknown step codes have no WorkStep, so the raw code is shown instead.
            WorkStep step = WorkStep.byCode(e.stepCode());
            String line = e.orderNumber() + " · "
                    + (step == null ? e.stepCode() : step.label()) + " · "
                    + Format.hours(e.hours()) + (e.note().isEmpty() ? "" : "\n" + e.note());
            TextView view = entryLine(page, line, row);
            // Tapping offers both change and delete; time and material entries can be edited.
            view.setOnClickListener(v -> choose(line,
                    () -> startActivity(TimeEntryActivity.edit(this, e)),
                    () -> delete(PendingChange.Kind.TIME_DELETE, e.id())));
        }

        if (!day.materialEntries().isEmpty()) Ui.heading(page, "Material");
        for (LocalDay.Row<MaterialEntry> row : day.materialEntries()) {
            MaterialEntry e = row.entry();
            String line = e.orderNumber() + " · " + e.quantity().stripTrailingZeros().toPlainString()
                    + " " + e.unit() + " " + e.article() + " · Fr. " + Money.format(e.totalRappen());
            TextView view = entryLine(page, line, row);
            view.setOnClickListener(v -> choose(line,
                    () -> startActivity(MaterialActivity.edit(this, e)),
                    () -> delete(PendingChange.Kind.MATERIAL_DELETE, e.id())));
        }

        if (!day.absences().isEmpty()) Ui.heading(page, "Abwesenheit");
        for (LocalDay.Row<Absence> row : day.absences()) {
            Absence a = row.entry();
            String line = a.kind().label() + (a.halfDay() ? " (halber Tag)" : "");
            TextView view = entryLine(page, line, row);
            // Absences pass null for change, so choose offers only delete and cancel.
            view.setOnClickListener(v -> choose(line, null,
                    () -> delete(PendingChange.Kind.ABSENCE_DELETE, a.id())));
        }
    }

    /** One booked line, with what has become of it. */
    private TextView entryLine(LinearLayout page, String line, LocalDay.Row<?> row) {
        // Covers every State. A pending row gets an hourglass note; a rejected one gets
        // row.problems() and is also coloured red below.
        String suffix = switch (row.state()) {
            case SAVED -> "";
            case PENDING -> "\n⏳ wird gesendet, sobald Netz da ist";
            case REJECTED -> "\n⚠ abgelehnt: " + row.problems();
        };
        TextView view = Ui.text(page, line + suffix, 17, false);
        // A 48 dp minimum height keeps each line large enough to tap.
        view.setMinHeight(Ui.dp(this, 48));
        if (row.state() == LocalDay.State.REJECTED) view.setTextColor(Ui.RED);
        return view;
    }

    /**
     * When change is null, no Ändern button is added; remove is always offered.
     */
    private void choose(String title, Runnable change, Runnable remove) {
        var dialog = new AlertDialog.Builder(this).setTitle(title);
        if (change != null) dialog.setPositiveButton("Ändern", (d, w) -> change.run());
        dialog.setNegativeButton("Löschen", (d, w) -> remove.run())
                .setNeutralButton("Abbrechen", null)
                .show();
    }

    /**
     * If Changes.delete throws IOException, only a toast reports it; the page is redrawn and
     * reloaded either way.
     */
    private void delete(PendingChange.Kind kind, String id) {
        try {
            Changes.delete(app, kind, id);
        } catch (IOException e) {
            Ui.toast(this, "Nicht gelöscht: " + e.getMessage());
        }
        render();
        load();
    }

    /**
     * Shifts by days, for example -1 from the left arrow. server is cleared first so the new day
     * never shows the old day's server data while load runs.
     */
    private void move(int days) {
        date = date.plusDays(days);
        server = null;
        render();
        load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ORDERS, 0, "Aufträge neu laden");
        menu.add(Menu.NONE, MENU_UNPIN, 0, "Fixierten Auftrag lösen");
        menu.add(Menu.NONE, MENU_SIGN_OUT, 0, "Abmelden");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Runs the full load, which refreshes the orders along with the day.
            case MENU_ORDERS -> load();
            case MENU_UNPIN -> {
                // Unpinning changes only the booking buttons, so a redraw is enough without a
                // reload.
                app.dropPin();
                render();
            }
            case MENU_SIGN_OUT -> {
                // Signs out, calls app.forget, then shows the sign-in page directly.
                app.auth().signOut();
                app.forget();
                signInPage("");
            }
            // Unknown items go to the base class; every handled item returns true below.
            default -> { return super.onOptionsItemSelected(item); }
        }
        return true;
    }
}
