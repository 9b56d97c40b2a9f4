/*
 * Turns one order JSON object into an Order. map walks the positions array, keeps only priced
 * position types, and sorts each one into labour hours or material: hours are summed per step code
 * from stepCode, keeping the first unit rate seen per step, while material is summed in rappen by
 * materialRappen. The private helpers text, number and plain are the shared readers that every
 * field access goes through. The mapper holds only immutable configuration, so one instance can
 * map any number of orders.
 */
package com.raltalia.nachkalkulation.core.bexio;

import com.raltalia.nachkalkulation.core.model.Money;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.PlannedStep;
import com.raltalia.nachkalkulation.core.model.WorkStep;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Translates one bexio order into our model and derives the planned steps from
 * its positions. Hours positions carry the normalized step code, with the rate
 * of the first position per step; everything else is material in rappen.
 */
public final class BexioOrderMapper {

    /** Fallback step for labour positions whose text names no known step. */
    public static final String GENERAL_LABOUR = "ARBEIT";

    /**
     * Positions of any other type are skipped entirely and add neither hours nor material.
     */
    private static final Set<String> PRICED = Set.of("KbPositionCustom", "KbPositionArticle");
    /**
     * unit_name is trimmed and lower-cased before this lookup, so "Std." and "STD." both match
     * "std.".
     */
    private static final Set<String> HOUR_UNITS =
            Set.of("h", "std", "std.", "stunde", "stunden", "hour", "hours");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Matches any tag up to the next ">"; plain replaces each match with a space so that words on
     * either side of a tag stay apart.
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");

    private final Set<String> closedStatusIds;
    /**
     * Becomes the order's default rate when no hours position maps to GENERAL_LABOUR.
     */
    private final long defaultRateRappen;

    public BexioOrderMapper(Set<String> closedStatusIds, long defaultRateRappen) {
        // Set.copyOf keeps an immutable snapshot and throws on null elements.
        this.closedStatusIds = Set.copyOf(closedStatusIds);
        this.defaultRateRappen = defaultRateRappen;
    }

    public Order map(JsonObject source, String customerName) {
        String number = text(source, "document_nr");
        if (number.isEmpty()) {
            // Used when document_nr is missing or blank; for example, id 42 gives "BX-42".
            number = "BX-" + text(source, "id");
        }

        // insertion-ordered accumulation: first appearance decides the step order
        Map<String, BigDecimal> hoursByStep = new LinkedHashMap<>();
        // Holds only the first position's unit price per step; later positions of the same step
        // still add their hours, but their price is dropped.
        Map<String, Long> rateByStep = new LinkedHashMap<>();
        long materialRappen = 0;

        JsonElement positions = source.get("positions");
        if (positions != null && positions.isJsonArray()) {
            for (JsonElement element : positions.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject position = element.getAsJsonObject();
                if (!PRICED.contains(text(position, "type"))) {
                    continue;
                }
                BigDecimal amount = number(position, "amount");
                // Read for every priced position, because materialRappen falls back to amount
                // times this price when there is no position_total.
                long unitRappen = Money.rappen(number(position, "unit_price"));
                String unit = text(position, "unit_name").toLowerCase(Locale.ROOT);
                String label = plain(text(position, "text"));

                // The unit alone is enough, and so is text starting with "arbeit" in any case:
                // "Arbeit Montage" with unit "Stk" still counts as hours.
                boolean isHours = HOUR_UNITS.contains(unit)
                        || label.toLowerCase(Locale.ROOT).startsWith("arbeit");
                if (isHours) {
                    String code = stepCode(label);
                    // Sums across positions, so "CNC" at 3 h and "CNC" at 2.5 h give CNC 5.5 h.
                    hoursByStep.merge(code, amount, BigDecimal::add);
                    rateByStep.putIfAbsent(code, unitRappen);
                } else {
                    materialRappen += materialRappen(position, amount, unitRappen);
                }
            }
        }

        List<PlannedStep> steps = new ArrayList<>();
        // Iterates in first-appearance order; the rate lookup never misses, because both maps
        // receive the same code in the same branch.
        hoursByStep.forEach((code, hours) ->
                steps.add(new PlannedStep(code, hours, rateByStep.get(code))));

        // Status ids are matched as text against the configured closed set, and every other id
        // gives OPEN.
        OrderStatus status = closedStatusIds.contains(text(source, "kb_item_status_id"))
                ? OrderStatus.CLOSED
                : OrderStatus.OPEN;

        // Only a step that resolved to GENERAL_LABOUR feeds the order's default rate; if every
        // labour position named a specific step, the configured default applies.
        long orderRateRappen = rateByStep.getOrDefault(GENERAL_LABOUR, defaultRateRappen);
        return new Order(number, customerName, plain(text(source, "title")), status,
                steps, materialRappen, orderRateRappen);
    }

    private static long materialRappen(JsonObject position, BigDecimal amount, long unitRappen) {
        String total = text(position, "position_total");
        if (!total.isEmpty()) {
            // A stated position_total wins outright, and any discount is ignored in that case;
            // non-numeric text throws NumberFormatException.
            return Money.rappen(new BigDecimal(total));
        }
        long gross = Money.times(amount, unitRappen);
        BigDecimal discount = number(position, "discount_in_percent");
        if (discount.signum() == 0) {
            return gross;
        }
        // A discount of 15 gives a factor of 0.85, which then scales the already-rounded gross
        // amount.
        BigDecimal factor = BigDecimal.ONE.subtract(discount.divide(HUNDRED));
        return Money.times(factor, gross);
    }

    /**
     * Step of an hours position: the leading token of its text, or the general
     * labour step when that token names no known step.
     */
    static String stepCode(String label) {
        // Splits on whitespace, colon, comma, hyphen or en dash with a limit of two, so "CNC:
        // Fräsen" yields "CNC"; an unknown or empty head falls back to GENERAL_LABOUR.
        String head = label.trim().split("[\\s:,\\-–]+", 2)[0];
        WorkStep step = WorkStep.byCode(head);
        // When byCode finds nothing for the umlaut spelling, the lookup is retried with
        // OBERFLAECHE.
        if (step == null && head.equalsIgnoreCase("Oberfläche")) {
            step = WorkStep.byCode("OBERFLAECHE");
        }
        return step == null ? GENERAL_LABOUR : step.code();
    }

    /** Strips html tags and non-breaking spaces down to plain, single-spaced text. */
    private static String plain(String html) {
        // Runs in this order so that "<p>A&nbsp;B</p>" becomes " A&nbsp;B ", then " A B ", and
        // finally "A B".
        return TAGS.matcher(html).replaceAll(" ")
                .replace("&nbsp;", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String text(JsonObject source, String name) {
        JsonElement value = source.get(name);
        // Missing fields and JSON null both read as an empty string; every other value comes back
        // trimmed.
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static BigDecimal number(JsonObject source, String name) {
        String value = text(source, name);
        // An empty field counts as zero, so a missing amount adds 0 h; non-numeric text throws
        // NumberFormatException.
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }
}
