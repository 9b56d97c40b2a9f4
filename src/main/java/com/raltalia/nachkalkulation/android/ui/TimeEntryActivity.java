/*
 * Screen for adding or editing one time entry on a given day. The create and edit intents carry
 * the day as an ISO date string and, when editing, the entry as JSON. onCreate restores both,
 * loads the orders and checks the stored pin. It then builds either a short form bound to the
 * pinned order or a full form with order and step spinners. Both forms share hoursStepper, which
 * changes the hours field, and both end in save, which validates the entry, stores it, and closes
 * the screen or shows the problems.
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
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.raltalia.nachkalkulation.core.model.WorkStep;
import com.raltalia.nachkalkulation.core.rules.EntryRules;
import com.raltalia.nachkalkulation.core.rules.Problems;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Adding and editing one time entry. */
public class TimeEntryActivity extends Activity {

    /**
     * Intent extra keys; FULL forces the full form even when a valid pin exists, and only the
     * "Anderer Auftrag" button sets it.
     */
    private static final String DATE = "date", ENTRY = "entry", FULL = "full";

    /**
     * The day is written with LocalDate.toString (for example 2024-03-05 becomes "2024-03-05") so
     * onCreate can read it back with LocalDate.parse.
     */
    public static Intent create(Context context, LocalDate date) {
        return new Intent(context, TimeEntryActivity.class).putExtra(DATE, date.toString());
    }

    /**
     * The presence of the ENTRY extra is what switches onCreate into edit mode, where the entry's
     * id and hours are reused.
     */
    public static Intent edit(Context context, TimeEntry entry) {
        return create(context, entry.date()).putExtra(ENTRY, Json.gson().toJson(entry));
    }

    private NachkalkulationApp app;
    private LocalDate date;
    private TimeEntry editing;
    private List<Order> orders;
    /**
     * Shared by the stepper buttons, the presets and save; it starts at one hour for new entries
     * and is replaced by the entry's hours in edit mode.
     */
    private BigDecimal hours = BigDecimal.ONE;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (NachkalkulationApp) getApplication();
        // The DATE extra is required, because LocalDate.parse fails when the string is missing.
        date = LocalDate.parse(getIntent().getStringExtra(DATE));
        String json = getIntent().getStringExtra(ENTRY);
        editing = json == null ? null : Json.gson().fromJson(json, TimeEntry.class);
        if (editing != null) hours = editing.hours();
        // The spinner positions in fullForm and the lookup in save index this list, so it is read
        // only once per screen.
        orders = app.orders();

        Pin pin = app.pin();
        // pinned is non-null only when a pin exists and pin.order finds its order among the loaded
        // orders.
        Order pinned = pin == null ? null : pin.order(orders);
        if (pin != null && pinned == null) {  // the pinned order is no longer among the open orders
            app.dropPin();
            Ui.toast(this, "Der fixierte Auftrag " + pin.orderNumber()
                    + " ist nicht mehr offen.");
        }

        boolean full = getIntent().getBooleanExtra(FULL, false);
        // Only new entries get the short form; edits always show the full form so order and step
        // stay changeable, and a stale pin is passed on as null.
        if (editing == null && pinned != null && !full) shortForm(pin);
        else fullForm(pinned == null ? null : pin);
    }

    private void shortForm(Pin pin) {
        LinearLayout page = Ui.page(this);
        Ui.text(page, Format.day(date, LocalDate.now()), 16, false);
        Ui.heading(page, pin.label());

        Ui.button(page, "Anderer Auftrag", v -> {
            // Starts a fresh screen with FULL set so the short form is skipped, and finish removes
            // this one so Back does not return to it.
            startActivity(create(this, date).putExtra(FULL, true));
            finish();
        });

        hoursStepper(page);
        EditText note = Ui.textField(page, "Kommentar (freiwillig)");
        TextView problems = Ui.problems(page);
        Ui.button(page, "Speichern",
                v -> save(pin.orderNumber(), pin.stepCode(), note.getText().toString(), problems));
    }

    private void fullForm(Pin pin) {
        LinearLayout page = Ui.page(this);
        Ui.text(page, Format.day(date, LocalDate.now()), 16, false);
        // With no orders the spinners would be empty and save would index an empty list, so the
        // form stops after the message.
        if (orders.isEmpty()) {
            Ui.text(page, "Noch keine Aufträge auf dem Telefon. Einmal mit Netz öffnen.", 16, false);
            return;
        }

        Ui.heading(page, "Auftrag");
        List<String> orderLabels = new ArrayList<>();
        for (Order o : orders) orderLabels.add(o.display());
        // An edited entry's order that is not loaded, or its step that is not a default one, is
        // offered as a last item, so that it stays selected and save keeps it.
        String own = editing != null ? editing.orderNumber() : null;
        if (own != null && orders.stream().noneMatch(o -> o.number().equals(own))) orderLabels.add(own);
        Spinner order = Ui.spinner(page, orderLabels);

        Ui.heading(page, "Arbeitsgang");
        List<String> stepLabels = new ArrayList<>();
        for (WorkStep w : WorkStep.DEFAULTS) stepLabels.add(w.label());
        String ownStep = editing != null ? editing.stepCode() : null;
        if (ownStep != null && WorkStep.DEFAULTS.stream().noneMatch(w -> w.code().equals(ownStep)))
            stepLabels.add(ownStep);
        Spinner step = Ui.spinner(page, stepLabels);

        // Preselection prefers the edited entry, then the pin; for example, editing order 4711
        // while pinned to 4800 selects 4711.
        String preOrder = editing != null ? editing.orderNumber()
                : pin != null ? pin.orderNumber() : null;
        String preStep = editing != null ? editing.stepCode()
                : pin != null ? pin.stepCode() : null;
        // An order number that is not found leaves the spinner on its first item, or on the own
        // one added last above.
        if (orderLabels.size() > orders.size()) order.setSelection(orders.size());
        if (stepLabels.size() > WorkStep.DEFAULTS.size()) step.setSelection(WorkStep.DEFAULTS.size());
        for (int i = 0; i < orders.size(); i++)
            if (orders.get(i).number().equals(preOrder)) order.setSelection(i);
        for (int i = 0; i < WorkStep.DEFAULTS.size(); i++)
            if (WorkStep.DEFAULTS.get(i).code().equals(preStep)) step.setSelection(i);

        // pre-checked when a new entry starts from a pin
        CheckBox fix = new CheckBox(this);
        fix.setText("Auftrag und Arbeitsgang fixieren");
        fix.setTextSize(16);
        fix.setChecked(pin != null && editing == null);
        page.addView(fix);

        hoursStepper(page);
        EditText note = Ui.textField(page, "Kommentar (freiwillig)");
        if (editing != null) note.setText(editing.note());
        TextView problems = Ui.problems(page);

        Ui.button(page, "Speichern", v -> {
            // Spinner positions map straight to list indexes because the label lists were built in
            // the same order as orders and WorkStep.DEFAULTS; a position past them is the own one.
            int at = order.getSelectedItemPosition(), stepAt = step.getSelectedItemPosition();
            String chosen = at < orders.size() ? orders.get(at).number() : own;
            String code = stepAt < WorkStep.DEFAULTS.size()
                    ? WorkStep.DEFAULTS.get(stepAt).code() : ownStep;
            Pin selected = new Pin(chosen, code);
            // An unchecked box only drops the pin when it equals this selection, so another
            // order's pin survives; the pin changes even if save then fails validation.
            if (fix.isChecked()) app.keepPin(selected);
            else if (selected.equals(app.pin())) app.dropPin();
            save(chosen, code, note.getText().toString(), problems);
        });
    }

    private void hoursStepper(LinearLayout page) {
        Ui.heading(page, "Stunden");
        LinearLayout row = Ui.row(this);
        page.addView(row);
        // The value view is created before the minus button so both lambdas can refer to it, but
        // it is added after the button to give the order minus, value, plus.
        TextView value = new TextView(this);
        Ui.button(row, "  −  ", v -> {
            hours = Format.step(hours, -1);
            value.setText(Format.hours(hours));
        });
        value.setText(Format.hours(hours));
        value.setTextSize(28);
        value.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        row.addView(value);
        Ui.button(row, "  +  ", v -> {
            hours = Format.step(hours, 1);
            value.setText(Format.hours(hours));
        });
        LinearLayout quick = Ui.row(this);
        page.addView(quick);
        // the quick values are final amounts, not steps on top
        for (String preset : new String[]{"1", "2", "4", "8.25"})
            Ui.button(quick, preset, v -> {
                // BigDecimal parses "8.25" exactly, with no binary rounding.
                hours = new BigDecimal(preset);
                value.setText(Format.hours(hours));
            });
    }

    private void save(String orderNumber, String step, String note, TextView problems) {
        // Edits keep the original id so the stored entry is replaced, while new entries get a
        // random UUID.
        String id = editing != null ? editing.id() : UUID.randomUUID().toString();
        TimeEntry entry = new TimeEntry(id, "", date, orderNumber, step, hours, note.trim());
        Order order = null;
        // The last order with a matching number wins; order stays null when none matches and is
        // passed to checkTime as null.
        for (Order o : orders) if (o.number().equals(orderNumber)) order = o;
        try {
            EntryRules.checkTime(entry, order, LocalDate.now());
            // usedOrder and finish run only when checking and saving both complete without an
            // exception, so any failure keeps the screen open with its message.
            Changes.save(app, PendingChange.insert(entry), PendingChange.update(entry), editing != null);
            app.usedOrder(orderNumber);
            finish();
        } catch (Problems e) {
            Ui.show(problems, e.problems());
        } catch (IOException e) {
            Ui.show(problems, List.of("Nicht gespeichert: " + e.getMessage()));
        }
    }
}
