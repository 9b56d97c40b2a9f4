/*
 * Feeds order JSON through BexioOrderMapper and compares the Order it builds. The mapper gets a
 * set of status ids and a default rate in rappen, and the customer name is passed apart from the
 * JSON. The first test traces how positions become step hours, material or nothing. The second
 * covers the number, the open status and the default rate.
 */
package com.raltalia.nachkalkulation.core.bexio;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.PlannedStep;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class BexioOrderMapperTest {

    /**
     * The tests show status id 6 mapping to CLOSED and 5 to OPEN. 90_00 comes back as the default
     * rate when no general labour is planned.
     */
    private static final BexioOrderMapper MAPPER = new BexioOrderMapper(Set.of("6"), 90_00);

    private static Order map(String json) {
        return MAPPER.map(Json.gson().fromJson(json, JsonObject.class), "Kunde");
    }

    @Test
    public void positionsBecomeStepHoursOrMaterialAndTheOrderItsPlan() {
        // CNC takes 3 + 2.5 = 5.5 h at the first row's 130_00. ARBEIT takes the 2 Stk of "Arbeit
        // Montage" plus Zuschnitt's 1.5 h = 3.5 h at 98_50, which also becomes the order's rate.
        // STUNDEN counts as hours, and the umlaut folds to OBERFLAECHE. Material is 3 × 20 less
        // 15% = 51_00, plus Beschläge' given total 45_50 rather than 10 × 5 less 10%. The text
        // position is ignored. HTML and &nbsp; are stripped from the title, and id 77 becomes
        // BX-77.
        Order order = map("""
                {"id": 77, "title": "<p>Treppe&nbsp;Eiche</p>", "kb_item_status_id": 6, "positions": [
                  {"type": "KbPositionCustom", "text": "<b>CNC</b>: Fräsen", "amount": "3", "unit_name": "Std.", "unit_price": "130.00"},
                  {"type": "KbPositionCustom", "text": "CNC nachfräsen", "amount": "2.5", "unit_name": "h", "unit_price": "140"},
                  {"type": "KbPositionArticle", "text": "Arbeit Montage", "amount": "2", "unit_name": "Stk", "unit_price": "98.50"},
                  {"type": "KbPositionCustom", "text": "Oberfläche ölen", "amount": "1", "unit_name": "STUNDEN", "unit_price": "95"},
                  {"type": "KbPositionArticle", "text": "Spanplatte", "amount": "3", "unit_name": "m2", "unit_price": "20.00",
                   "discount_in_percent": "15"},
                  {"type": "KbPositionArticle", "text": "Beschläge", "amount": "10", "unit_name": "Stk", "unit_price": "5.00",
                   "position_total": "45.50", "discount_in_percent": "10"},
                  {"type": "KbPositionText", "text": "Hinweis", "amount": "5", "unit_name": "h"},
                  {"type": "KbPositionCustom", "text": "Zuschnitt", "amount": "1.5", "unit_name": "h", "unit_price": "90"}]}
                """);

        assertEquals(new Order("BX-77", "Kunde", "Treppe Eiche", OrderStatus.CLOSED, List.of(
                new PlannedStep("CNC", new BigDecimal("5.5"), 130_00),
                new PlannedStep("ARBEIT", new BigDecimal("3.5"), 98_50),
                new PlannedStep("OBERFLAECHE", new BigDecimal("1"), 95_00)), 51_00 + 45_50, 98_50), order);
    }

    @Test
    public void anOrderWithoutGeneralLabourTakesTheDefaultRate() {
        Order order = map("""
                {"id": 5, "document_nr": " AU-1 ", "kb_item_status_id": 5, "positions": [
                  {"type": "KbPositionCustom", "text": "Montage", "amount": "1", "unit_name": "h", "unit_price": "100"}]}
                """);
        // A trimmed document_nr is used as the number instead of the BX- form built from the id.
        assertEquals("AU-1", order.number());
        assertEquals(OrderStatus.OPEN, order.status());
        // The only position, Montage, does not count as general labour, so the mapper's default
        // rate is used.
        assertEquals(90_00, order.defaultRateRappen());
        assertEquals(0, order.plannedMaterialRappen());
    }
}
