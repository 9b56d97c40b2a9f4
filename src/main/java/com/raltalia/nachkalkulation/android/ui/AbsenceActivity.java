/*
 * Turns one start date, an absence kind, an optional half day and a count of working days into one
 * absence record per working day, and queues them as inserts in the outbox. The start date travels
 * as an ISO string extra set by create. On save the screen validates the count, collects the days
 * and checks each one with the entry rules. Only then does it queue them all, trigger a send and
 * close. Rule problems or storage errors stay on screen instead; a storage error takes the days
 * already queued out again, so that saving once more queues none of them twice.
 */
package com.raltalia.nachkalkulation.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.calc.ZurichHolidays;
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.AbsenceKind;
import com.raltalia.nachkalkulation.core.rules.EntryRules;
import com.raltalia.nachkalkulation.core.rules.Problems;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** New absence: pick the kind and how many working days from the given date,
 * one tap to save. */
public class AbsenceActivity extends Activity {
    private static final String DATE = "date";

    public static Intent create(Context context, LocalDate date) {
        return new Intent(context, AbsenceActivity.class).putExtra(DATE, date.toString());
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        NachkalkulationApp app = (NachkalkulationApp) getApplication();
        // Expects the extra written by create; an intent without it fails here.
        LocalDate from = LocalDate.parse(getIntent().getStringExtra(DATE));

        LinearLayout page = Ui.page(this);
        Ui.heading(page, "Ab " + Format.day(from, LocalDate.now()));

        List<String> kinds = new ArrayList<>();
        // Spinner positions follow enum order, which the save step relies on to map the selection
        // back to a kind.
        for (AbsenceKind kind : AbsenceKind.values()) kinds.add(kind.label());
        Spinner kind = Ui.spinner(page, kinds);
        CheckBox half = new CheckBox(this);
        half.setText("Halber Tag");
        half.setTextSize(16);
        page.addView(half);
        EditText days = Ui.numberField(page, "Anzahl Arbeitstage");
        days.setText("1");
        TextView problems = Ui.problems(page);

        Ui.button(page, "Speichern", view -> {
            int count;
            try {
                count = Integer.parseInt(days.getText().toString().trim());
            } catch (NumberFormatException e) {
                // Empty or non-numeric input becomes 0, so it gets the range message below.
                count = 0;
            }
            if (count < 1 || count > 60) {
                Ui.show(problems, List.of("Anzahl Arbeitstage zwischen 1 und 60."));
                return;
            }
            AbsenceKind chosen = AbsenceKind.values()[kind.getSelectedItemPosition()];
            // A half day only applies to a single-day absence.
            boolean isHalf = half.isChecked() && count == 1;
            List<PendingChange> queued = new ArrayList<>();
            try {
                // Weekends and holidays do not count as absent days.
                List<Absence> absences = new ArrayList<>();
                LocalDate day = from;
                // Counts working days, not calendar days. Starting on a Friday with count 2 and no
                // holidays, the loop adds Friday and Monday and steps over Saturday and Sunday.
                while (absences.size() < count) {
                    if (workingDay(day)) {
                        // Each day gets a fresh random id, so the records are separate entries.
                        absences.add(new Absence(UUID.randomUUID().toString(),
                                "", day, chosen, isHalf));
                    }
                    day = day.plusDays(1);
                }
                // Check every day before any of them goes into the outbox.
                for (Absence absence : absences) {
                    // Each day is checked against an empty list of existing entries and today's
                    // date; one Problems stops the save before anything is queued.
                    EntryRules.checkAbsence(absence, List.of(), LocalDate.now());
                }
                for (Absence absence : absences) {
                    PendingChange change = PendingChange.insert(absence);
                    app.outbox().add(change);
                    queued.add(change);
                }
                app.send(result -> {});
                finish();
            } catch (Problems e) {
                Ui.show(problems, e.problems());
            } catch (IOException e) {
                for (PendingChange change : queued) {
                    try {
                        app.outbox().discard(change);
                    } catch (IOException ignored) {
                        // Out of the queue already; the next write of the outbox stores that.
                    }
                }
                Ui.show(problems, List.of("Nicht gespeichert: " + e.getMessage()));
            }
        });
    }

    private static boolean workingDay(LocalDate day) {
        DayOfWeek dow = day.getDayOfWeek();
        // Besides Saturday and Sunday, any day for which ZurichHolidays returns a name is skipped.
        return dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY
                && ZurichHolidays.name(day) == null;
    }
}
