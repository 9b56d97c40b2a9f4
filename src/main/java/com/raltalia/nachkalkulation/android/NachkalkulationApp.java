/*
 * Builds and holds the app-wide sign-in, API client and outbox, and stores small app data as JSON
 * in one private preferences file. onCreate wires them in dependency order: the auth object goes
 * into the API client, and the outbox is backed by a JSON file in the app's files directory.
 * Outbox sending always runs on one background thread and reports back through a main-thread
 * Handler. It also starts whenever the default network becomes available. Orders, the signed-in
 * person and the pin are kept as Gson JSON strings, and recent order numbers as newline-joined
 * text.
 */
package com.raltalia.nachkalkulation.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.raltalia.nachkalkulation.android.auth.KeycloakAuth;
import com.raltalia.nachkalkulation.core.api.Me;
import com.raltalia.nachkalkulation.core.client.ApiClient;
import com.raltalia.nachkalkulation.core.client.FileOutboxStore;
import com.raltalia.nachkalkulation.core.client.Outbox;
import com.raltalia.nachkalkulation.core.client.Pin;
import com.raltalia.nachkalkulation.core.client.RecentOrders;
import com.raltalia.nachkalkulation.core.json.Json;
import com.raltalia.nachkalkulation.core.model.Order;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hand-wired dependencies for the whole app, reachable as
 * {@code ((NachkalkulationApp) context.getApplicationContext())}.
 */
public class NachkalkulationApp extends Application {
    private static final Logger LOG = LoggerFactory.getLogger(NachkalkulationApp.class);
    private static final String PREFS = "nachkalkulation";

    private KeycloakAuth auth;
    private ApiClient api;
    private Outbox outbox;
    /**
     * A single thread means sends started by the network callback and by screens run one after
     * another, never in parallel.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        auth = new KeycloakAuth(this, BuildConfig.KEYCLOAK_ISSUER, BuildConfig.KEYCLOAK_CLIENT_ID);
        api = new ApiClient(BuildConfig.SERVER, auth);
        try {
            // If the outbox file cannot be opened, the IOException is rethrown unchecked, so the
            // app fails at startup rather than running without an outbox.
            outbox = new Outbox(new FileOutboxStore(new File(getFilesDir(), "outbox.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // When the network returns, push what waits in the outbox.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // The result of this automatic send is ignored.
                        send(result -> {});
                    }
                });
    }

    public KeycloakAuth auth() { return auth; }

    public ApiClient api() { return api; }

    public Outbox outbox() { return outbox; }

    /** Runs work off the UI thread. */
    public void background(Runnable work) { background.execute(work); }

    public void onMain(Runnable work) { main.post(work); }

    /** Sends whatever is in the outbox when signed in; reports back on the UI thread. */
    public void send(Consumer<Outbox.Result> done) {
        // When signed out, nothing happens and done is never called, so callers cannot rely on
        // hearing back.
        if (!auth.signedIn()) return;
        background(() -> {
            try {
                Outbox.Result result = outbox.send(api);
                onMain(() -> done.accept(result));
            } catch (IOException e) {
                // On a storage failure only a warning is logged and done is not called.
                LOG.warn("outbox not saved: {}", e.getMessage());
            }
        });
    }

    /** Last orders kept, sorted by the recently used ones; empty if none were kept. */
    public List<Order> orders() {
        String json = prefs().getString("orders", null);
        if (json == null) return List.of();
        List<Order> orders = Json.gson().fromJson(json, new TypeToken<List<Order>>() {}.getType());
        return RecentOrders.sort(orders, recentOrders());
    }

    public void keepOrders(List<Order> orders) {
        prefs().edit().putString("orders", Json.gson().toJson(orders)).apply();
    }

    /** The signed in person as last kept, or null. */
    public Me me() {
        String json = prefs().getString("me", null);
        return json != null ? Json.gson().fromJson(json, Me.class) : null;
    }

    public void keepMe(Me me) {
        prefs().edit().putString("me", Json.gson().toJson(me)).apply();
    }

    // The order numbers used recently, kept one per line.
    public List<String> recentOrders() {
        String joined = prefs().getString("recent", "");
        // An empty stored string means no recent orders and gives an immutable empty list.
        // Otherwise the result is a mutable list split at line breaks, so "A1\nB2" gives [A1, B2].
        return joined.isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(joined.split("\n")));
    }

    public void usedOrder(String order) {
        // Reads the current list, lets RecentOrders.use place the order in it, and writes it back
        // joined with line breaks.
        prefs().edit().putString("recent",
                String.join("\n", RecentOrders.use(recentOrders(), order))).apply();
    }

    /** The kept pin, or null. */
    public Pin pin() {
        String json = prefs().getString("pin", null);
        return json != null ? Json.gson().fromJson(json, Pin.class) : null;
    }

    public void keepPin(Pin pin) {
        prefs().edit().putString("pin", Json.gson().toJson(pin)).apply();
    }

    public void dropPin() {
        prefs().edit().remove("pin").apply();
    }

    /** Forgets everything kept in the app's preferences. */
    public void forget() {
        // Only this preferences file is cleared; the sign-in state that KeycloakAuth keeps in its
        // own preferences file stays.
        prefs().edit().clear().apply();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
