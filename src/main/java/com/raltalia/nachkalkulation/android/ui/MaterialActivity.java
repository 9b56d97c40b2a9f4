/*
 * Form for adding or editing one material position on a given day. create passes the day. edit
 * also passes the entry as JSON, which onCreate reads back to prefill the fields and keep the
 * entry's id. On Speichern the text is parsed, checked with EntryRules against the chosen order
 * and today's date, and handed to Changes.save; the screen then finishes.
 */
package com.raltalia.nachkalkulation.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.client.PendingChange;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Money;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.rules.EntryRules;
import com.raltalia.nachkalkulation.core.rules.Problems;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A bought material position: order, article, quantity, unit and unit price. */
public class MaterialActivity extends Activity {

    /**
     * Intent extra keys. DATE holds the date's ISO text, read back with LocalDate.parse; ENTRY is
     * present only when editing.
     */
    private static final String DATE = "date";
    private static final String ENTRY = "entry";

    public static Intent create(Context from, LocalDate date) {
        return new Intent(from, MaterialActivity.class).putExtra(DATE, date.toString());
    }

    /** Open an existing material position for editing. JSON carries the id across. */
    public static Intent edit(Context from, MaterialEntry entry) {
        return create(from, entry.date()).putExtra(ENTRY, Json.gson().toJson(entry));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        NachkalkulationApp app = (NachkalkulationApp) getApplication();
        // DATE is required; both factories always set it.
        LocalDate date = LocalDate.parse(getIntent().getStringExtra(DATE));
        String json = getIntent().getStringExtra(ENTRY);
        MaterialEntry editing = json == null ? null : Json.gson().fromJson(json, MaterialEntry.class);
        List<Order> orders = app.orders();

        LinearLayout page = Ui.page(this);
        Ui.text(page, Format.day(date, LocalDate.now()), 16, false);

        // Without orders there is nothing to book on, so only a hint is drawn and no save button
        // exists.
        if (orders.isEmpty()) {
            Ui.text(page, "Noch keine Aufträge auf dem Telefon. Einmal mit Netz öffnen.", 16, false);
            return;
        }

        Ui.heading(page, "Auftrag");
        List<String> labels = new ArrayList<>();
        for (Order order : orders) labels.add(order.display());
        // An edited entry's order that is not loaded is offered as a last item, so that it stays
        // selected and save keeps it.
        String own = editing != null ? editing.orderNumber() : null;
        if (own != null && orders.stream().noneMatch(o -> o.number().equals(own))) labels.add(own);
        Spinner order = Ui.spinner(page, labels);

        Pin pin = app.pin();
        // Preselection order: the edited entry's order, else the pinned order, else none, leaving
        // the spinner on its first item.
        String preselect = editing != null ? editing.orderNumber()
                : pin != null ? pin.orderNumber() : null;
        // Matches by order number; if that order is not in the list, the default selection stays,
        // or the own one added last above.
        if (labels.size() > orders.size()) order.setSelection(orders.size());
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).number().equals(preselect)) order.setSelection(i);
        }

        Ui.heading(page, "Material");
        EditText article = Ui.textField(page, "Artikel, z. B. Spanplatte 19 mm");
        EditText quantity = Ui.numberField(page, "Menge");
        EditText unit = Ui.textField(page, "Einheit, z. B. Stk, m², lfm");
        EditText price = Ui.numberField(page, "Preis pro Einheit in Fr.");

        if (editing != null) {
            article.setText(editing.article());
            quantity.setText(editing.quantity().toPlainString());
            unit.setText(editing.unit());
            // The price is stored in Rappen and shown in francs, so the field reads as it was
            // typed.
            price.setText(Money.francs(editing.unitPriceRappen()).toPlainString());
        }

        TextView problems = Ui.problems(page);

        Ui.button(page, "Speichern", v -> {
            BigDecimal amount = Format.quantity(quantity.getText().toString());
            long rappen = Format.rappen(price.getText().toString());
            // Both parsers signal bad input with a sentinel, which is caught here before any entry
            // is built; "45.00" would become 4500.
            if (amount == null || rappen < 0) {
                Ui.show(problems, List.of("Menge und Preis als Zahl eingeben, z. B. 2.5 und 45.00."));
                return;
            }
            // Spinner positions equal indices into orders, because the labels were added in the
            // same order; the own order past them is not loaded, so the rules find none.
            int at = order.getSelectedItemPosition();
            Order chosen = at < orders.size() ? orders.get(at) : null;
            String number = chosen != null ? chosen.number() : own;
            // A new entry gets a fresh random UUID; an edited one keeps its id so the change
            // replaces it.
            String id = editing != null ? editing.id() : UUID.randomUUID().toString();
            MaterialEntry entry = new MaterialEntry(
                    id, "", date, number, article.getText().toString().trim(),
                    amount, unit.getText().toString().trim(), rappen);
            try {
                // Problems carries the rule violations shown in the problems view; IOException
                // means the change could not be stored.
                EntryRules.checkMaterial(entry, chosen, LocalDate.now());
                // Changes.save gets both an insert and an update change, plus whether an existing
                // entry is being edited.
                Changes.save(app, PendingChange.insert(entry),
                        PendingChange.update(entry), editing != null);
                // The order is reported to app.usedOrder only after a successful save.
                app.usedOrder(number);
                finish();
            } catch (Problems rejected) {
                Ui.show(problems, rejected.problems());
            } catch (IOException e) {
                Ui.show(problems, List.of("Nicht gespeichert: " + e.getMessage()));
            }
        });
    }
}
