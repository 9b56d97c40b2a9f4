/*
 * Lets the user browse orders and open one order's post-calculation, all on a single reused page.
 * The page's tag records what is showing: null for the order list, or the order number for a
 * single order. onBackPressed uses the tag to return to the list instead of leaving. Every fetch
 * runs through app.background and draws through app.onMain, and any failure ends in failed as a
 * toast.
 */
package com.raltalia.nachkalkulation.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.raltalia.nachkalkulation.android.NachkalkulationApp;
import com.raltalia.nachkalkulation.core.api.ImportResult;
import com.raltalia.nachkalkulation.core.api.PostCalculationView;
import com.raltalia.nachkalkulation.core.calc.PostCalculation;
import com.raltalia.nachkalkulation.core.calc.StepLine;
import com.raltalia.nachkalkulation.core.client.ApiException;
import com.raltalia.nachkalkulation.core.model.Money;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.WorkStep;

import java.io.IOException;
import java.util.List;

/**
 * One order's post-calculation: planned against actual, per work step and per person.
 * The numbers come from the server; the phone only draws them.
 */
public class PostCalculationActivity extends Activity {

    private NachkalkulationApp app;
    /**
     * Reused for every view; each view clears it with removeAllViews before drawing.
     */
    private LinearLayout page;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (NachkalkulationApp) getApplication();
        page = Ui.page(this);
        showOrders();
    }

    @Override
    public void onBackPressed() {
        // A set tag means a single order is open, so Back goes to the list instead of closing the
        // screen.
        if (page.getTag() != null) showOrders();
        else super.onBackPressed();
    }

    private void showOrders() {
        page.removeAllViews();
        // A null tag marks the list view for onBackPressed.
        page.setTag(null);
        Ui.button(page, "Aufträge aus Bexio holen", v -> importOrders());
        // Placeholder until listOrders replaces the whole page.
        Ui.text(page, "Lädt …", 16, false);
        app.background(() -> {
            try {
                List<Order> orders = app.api().orders(true);
                app.onMain(() -> listOrders(orders));
            } catch (IOException | ApiException e) {
                app.onMain(() -> failed(e));
            }
        });
    }

    private void listOrders(List<Order> orders) {
        page.removeAllViews();
        Ui.button(page, "Aufträge aus Bexio holen", v -> importOrders());
        Ui.heading(page, "Aufträge");
        for (Order order : orders) {
            // Closed orders stay in the list but are marked as closed.
            String closed = order.status() == OrderStatus.CLOSED ? " (abgeschlossen)" : "";
            Ui.button(page, order.display() + closed, v -> showOrder(order.number()));
        }
    }

    private void showOrder(String number) {
        page.removeAllViews();
        // The tag is set before loading, so Back already returns to the list while the calculation
        // loads; a result that arrives after that is dropped.
        page.setTag(number);
        Ui.text(page, "Lädt …", 16, false);
        app.background(() -> {
            try {
                PostCalculationView view = app.api().postCalculation(number);
                app.onMain(() -> {
                    if (number.equals(page.getTag())) render(view);
                });
            } catch (IOException | ApiException e) {
                app.onMain(() -> failed(e));
            }
        });
    }

    private void render(PostCalculationView view) {
        page.removeAllViews();
        PostCalculation calc = view.calculation();
        Ui.heading(page, view.order().display());

        Ui.text(page, "Stunden: " + Format.hours(view.actualHours())
                + " von " + Format.hours(view.plannedHours()) + " geplant", 18, true);
        Ui.text(page, "Total: Fr. " + Money.format(view.actualTotalRappen())
                + " von Fr. " + Money.format(view.plannedTotalRappen())
                + (view.deviationPercent() == null ? "" : " (" + view.deviationPercent().toPlainString() + " %)"),
                18, true);

        Ui.heading(page, "Arbeitsgänge");
        for (StepLine line : calc.steps()) {
            WorkStep step = WorkStep.byCode(line.stepCode());
            // Unknown step codes have no WorkStep, so the raw code is shown.
            String name = step == null ? line.stepCode() : step.label();
            Ui.text(page, name + ": " + Format.hours(line.actualHours())
                    + " / geplant " + Format.hours(line.plannedHours()), 16, false);
        }

        Ui.heading(page, "Material");
        Ui.text(page, "Fr. " + Money.format(calc.actualMaterialRappen())
                + " / geplant Fr. " + Money.format(calc.plannedMaterialRappen()), 16, false);

        Ui.heading(page, "Wer");
        for (var person : calc.hoursByPerson()) {
            Ui.text(page, person.person() + ": " + Format.hours(person.hours()), 16, false);
        }

        Ui.button(page, "Zurück zu den Aufträgen", v -> showOrders());
    }

    /**
     * Imports orders, then stores the refreshed list through app.keepOrders, reports inserted,
     * updated and unchanged counts in a toast, and reloads the list with showOrders.
     */
    private void importOrders() {
        app.background(() -> {
            try {
                ImportResult result = app.api().importOrders();
                app.keepOrders(app.api().orders());
                app.onMain(() -> {
                    Ui.toast(this, result.inserted() + " neu, " + result.updated()
                            + " geändert, " + result.unchanged() + " gleich.");
                    showOrders();
                });
            } catch (IOException | ApiException e) {
                app.onMain(() -> failed(e));
            }
        });
    }

    private void failed(Exception e) {
        // An ApiException shows its problems joined by spaces; any other failure is reported as no
        // connection with its message.
        String problems = e instanceof ApiException api ? String.join(" ", api.problems())
                : "Keine Verbindung: " + e.getMessage();
        Ui.toast(this, problems);
    }
}
