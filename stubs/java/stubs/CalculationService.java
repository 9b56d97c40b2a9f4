/*
 * Stand-in for the calculation service that ApiClient calls: every path it calls and no other,
 * doing the work with the project's core. The person comes from the sign-in stand-in's bearer
 * token (401 without); entries are kept in memory, each write checked with EntryRules (422 with
 * the problems); orders start as DemoOrders and are imported from bexio's orders in
 * stubs/data/bexio-orders.json; the persons and their carried-in balances are
 * stubs/data/persons.json.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalia.nachkalkulation.core.api.DayView;
import com.raltalia.nachkalkulation.core.api.ImportResult;
import com.raltalia.nachkalkulation.core.api.Me;
import com.raltalia.nachkalkulation.core.api.MonthReportView;
import com.raltalia.nachkalkulation.core.api.PostCalculationView;
import com.raltalia.nachkalkulation.core.api.ProblemsView;
import com.raltalia.nachkalkulation.core.bexio.BexioOrderMapper;
import com.raltalia.nachkalkulation.core.bexio.DemoOrders;
import com.raltalia.nachkalkulation.core.calc.DayCheck;
import com.raltalia.nachkalkulation.core.calc.DayLine;
import com.raltalia.nachkalkulation.core.calc.MonthReporter;
import com.raltalia.nachkalkulation.core.calc.PostCalculator;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Absence;
import com.raltalia.nachkalkulation.core.model.MaterialEntry;
import com.raltalia.nachkalkulation.core.model.Order;
import com.raltalia.nachkalkulation.core.model.OrderStatus;
import com.raltalia.nachkalkulation.core.model.TimeEntry;
import com.raltalia.nachkalkulation.core.model.WorkStep;
import com.raltalia.nachkalkulation.core.rules.EntryRules;
import com.raltalia.nachkalkulation.core.rules.Problems;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class CalculationService implements HttpHandler {

    /** bexio's order statuses that close an order, and the rate of labour that names no step. */
    private static final Set<String> CLOSED_STATUS_IDS = Set.of("6", "21");
    private static final long DEFAULT_RATE_RAPPEN = 95_00;

    /** One line of stubs/data/persons.json. */
    record Person(String id, String name, boolean chef, List<String> workSteps,
                  BigDecimal overtimeBefore, BigDecimal vacationDaysLeftBefore) {
    }

    private static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private final Path data;
    private final SignInService signIn;
    private final Map<String, Person> persons = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, TimeEntry> time = new LinkedHashMap<>();
    private final Map<String, MaterialEntry> material = new LinkedHashMap<>();
    private final Map<String, Absence> absences = new LinkedHashMap<>();

    CalculationService(Path data, List<Person> persons, SignInService signIn) {
        this.data = data;
        this.signIn = signIn;
        persons.forEach(p -> this.persons.put(p.id(), p));
        DemoOrders.all().forEach(o -> orders.put(o.number(), o));
    }

    static List<Person> persons(Path data) throws IOException {
        return Json.gson().fromJson(Files.readString(data.resolve("persons.json")),
                new TypeToken<List<Person>>() {}.getType());
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String person = authorization != null && authorization.startsWith("Bearer ")
                ? signIn.person(authorization.substring(7)) : null;
        if (person == null || !persons.containsKey(person)) {
            Http.json(exchange, 401, new ProblemsView(List.of("Nicht angemeldet.")));
            return;
        }
        String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
        for (int i = 0; i < path.length; i++) path[i] = Http.decode(path[i]);
        String route = exchange.getRequestMethod() + " " + path[0] + (path.length > 1 ? " " + path.length : "");
        try {
            Object answer = answer(exchange, route, path, person);
            if (answer == null) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                Http.json(exchange, 200, answer);
            }
        } catch (Problems problems) {
            Http.json(exchange, 422, new ProblemsView(problems.problems()));
        } catch (NotFound | java.time.DateTimeException e) {
            Http.json(exchange, 404, new ProblemsView(List.of("Nicht gefunden.")));
        }
    }

    private Object answer(HttpExchange exchange, String route, String[] path, String person)
            throws IOException {
        LocalDate today = LocalDate.now();
        return switch (route) {
            case "GET me" -> me(persons.get(person));
            case "GET orders" -> "true".equals(Http.form(exchange.getRequestURI().getRawQuery()).get("all"))
                    ? List.copyOf(orders.values())
                    : orders.values().stream().filter(o -> o.status() == OrderStatus.OPEN).toList();
            case "POST orders 2" -> {
                expect(path[1], "import");
                yield importOrders();
            }
            case "GET orders 3" -> {
                expect(path[2], "post-calculation");
                Order order = known(orders, path[1]);
                yield PostCalculationView.of(order, PostCalculator.of(order,
                        List.copyOf(time.values()), List.copyOf(material.values())));
            }
            case "GET days 2" -> day(person, LocalDate.parse(path[1]));
            case "POST time-entries", "PUT time-entries 2" -> {
                TimeEntry sent = read(exchange, TimeEntry.class);
                TimeEntry entry = new TimeEntry(path.length > 1 ? own(time, path[1], person).id() : sent.id(),
                        person, sent.date(), sent.orderNumber(), sent.stepCode(), sent.hours(), sent.note());
                EntryRules.checkTime(entry, orders.get(entry.orderNumber()), today);
                time.put(entry.id(), entry);
                yield entry;
            }
            case "POST material-entries", "PUT material-entries 2" -> {
                MaterialEntry sent = read(exchange, MaterialEntry.class);
                MaterialEntry entry = new MaterialEntry(path.length > 1 ? own(material, path[1], person).id() : sent.id(),
                        person, sent.date(), sent.orderNumber(), sent.article(), sent.quantity(),
                        sent.unit(), sent.unitPriceRappen());
                EntryRules.checkMaterial(entry, orders.get(entry.orderNumber()), today);
                material.put(entry.id(), entry);
                yield entry;
            }
            case "POST absences" -> {
                Absence sent = read(exchange, Absence.class);
                Absence absence = new Absence(sent.id(), person, sent.date(), sent.kind(), sent.halfDay());
                List<Absence> sameDay = where(absences, a -> a.person().equals(person)
                        && a.date().equals(absence.date()) && !a.id().equals(absence.id()));
                EntryRules.checkAbsence(absence, sameDay, today);
                absences.put(absence.id(), absence);
                yield absence;
            }
            case "DELETE time-entries 2" -> delete(time, path[1], person);
            case "DELETE material-entries 2" -> delete(material, path[1], person);
            case "DELETE absences 2" -> delete(absences, path[1], person);
            case "GET persons" -> List.copyOf(persons.keySet());
            case "GET reports 3" -> {
                Person who = known(persons, path[1]);
                yield MonthReportView.of(MonthReporter.of(who.id(), YearMonth.parse(path[2]),
                        where(time, e -> e.person().equals(who.id())),
                        where(absences, a -> a.person().equals(who.id())),
                        who.overtimeBefore(), who.vacationDaysLeftBefore()));
            }
            default -> throw new NotFound();
        };
    }

    private static Me me(Person person) {
        List<WorkStep> steps = new ArrayList<>();
        for (String code : person.workSteps()) steps.add(WorkStep.byCode(code));
        return new Me(person.id(), person.name(), person.chef(), steps);
    }

    private DayView day(String person, LocalDate date) {
        List<TimeEntry> myTime = where(time, e -> e.person().equals(person));
        List<Absence> myAbsences = where(absences, a -> a.person().equals(person));
        DayLine line = MonthReporter.day(person, date, myTime, myAbsences);
        return new DayView(
                myTime.stream().filter(e -> e.date().equals(date)).toList(),
                where(material, e -> e.person().equals(person) && e.date().equals(date)),
                myAbsences.stream().filter(a -> a.date().equals(date)).toList(),
                line, DayCheck.hints(line));
    }

    private ImportResult importOrders() throws IOException {
        JsonObject bexio = Json.gson().fromJson(
                Files.readString(data.resolve("bexio-orders.json")), JsonObject.class);
        JsonObject contacts = bexio.getAsJsonObject("contacts");
        BexioOrderMapper mapper = new BexioOrderMapper(CLOSED_STATUS_IDS, DEFAULT_RATE_RAPPEN);
        int inserted = 0;
        int updated = 0;
        int unchanged = 0;
        for (JsonElement element : bexio.getAsJsonArray("orders")) {
            JsonObject source = element.getAsJsonObject();
            JsonElement customer = contacts.get(source.get("contact_id").getAsString());
            Order order = mapper.map(source, customer == null ? "" : customer.getAsString());
            Order before = orders.put(order.number(), order);
            if (before == null) inserted++;
            else if (before.equals(order)) unchanged++;
            else updated++;
        }
        return new ImportResult(inserted, updated, unchanged);
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        try {
            return Json.gson().fromJson(Http.body(exchange), type);
        } catch (RuntimeException unreadable) {
            throw new Problems(List.of("Unlesbare Angaben: " + unreadable.getMessage()));
        }
    }

    private static <T> T known(Map<String, T> map, String key) {
        T value = map.get(key);
        if (value == null) throw new NotFound();
        return value;
    }

    /** The person's entry under that id; 404 for an unknown id or another person's entry. */
    private static <T> T own(Map<String, T> map, String id, String person) {
        T entry = known(map, id);
        if (!belongs(entry, person)) throw new NotFound();
        return entry;
    }

    private static Object delete(Map<String, ?> map, String id, String person) {
        own(map, id, person);
        map.remove(id);
        return null;
    }

    private static boolean belongs(Object entry, String person) {
        return person.equals(entry instanceof TimeEntry t ? t.person()
                : entry instanceof MaterialEntry m ? m.person() : ((Absence) entry).person());
    }

    private static <T> List<T> where(Map<String, T> map, Predicate<T> keep) {
        return map.values().stream().filter(keep).toList();
    }

    /** A path's fixed word other than the expected one: 404. */
    private static void expect(String word, String expected) {
        if (!word.equals(expected)) throw new NotFound();
    }
}
