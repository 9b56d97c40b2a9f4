/*
 * Runs the OAuth authorization-code sign-in against the configured issuer through AppAuth and
 * serves access tokens to the API client, refreshing them as needed. startSignIn discovers the
 * issuer's endpoints and launches the request. The host activity must then pass the result to
 * finishSignIn, which swaps in a new AuthState and exchanges the code for tokens. The AuthState is
 * the shared state: every read or replacement happens under this object's lock. It is saved as
 * JSON in its own private preferences file after each exchange or refresh and reloaded by the
 * constructor.
 */
package com.raltalia.nachkalkulation.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.raltalia.nachkalkulation.core.client.AccessTokenProvider;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the user in with Keycloak and keeps fresh tokens (AppAuth).
 */
public final class KeycloakAuth implements AccessTokenProvider {
    private static final Logger LOG = LoggerFactory.getLogger(KeycloakAuth.class);
    private static final Uri REDIRECT =
            Uri.parse("com.raltalia.nachkalkulation:/oauth2redirect");
    private static final String PREFS = "nachkalkulation-auth";
    private static final String STATE = "state";

    private final Context context;
    private final Uri issuer;
    private final String clientId;
    private final AuthorizationService service;
    /**
     * Replaced on sign-in and sign-out; accessToken works on a snapshot of the reference taken
     * under the lock.
     */
    private AuthState state;

    public KeycloakAuth(Context context, String issuer, String clientId) {
        this.context = context.getApplicationContext();
        this.issuer = Uri.parse(issuer);
        this.clientId = clientId;
        this.service = new AuthorizationService(this.context);
        this.state = load();
    }

    public synchronized boolean signedIn() {
        return state.isAuthorized();
    }

    public interface SignInCallback {
        /** {@code error} is a short, user-showable reason; null on success. */
        void done(boolean success, String error);
    }

    /** Starts the sign-in; the result arrives in the activity's
     * {@code onActivityResult} under {@code requestCode}. */
    public void startSignIn(Activity activity, int requestCode, SignInCallback onError) {
        // onError is only called when discovery fails; a launched request reports back through
        // onActivityResult, not through this callback.
        AuthorizationServiceConfiguration.fetchFromIssuer(issuer, (config, error) -> {
            if (config == null) {
                onError.done(false, "Anmeldung nicht erreichbar: " + message(error));
                return;
            }
            AuthorizationRequest request = new AuthorizationRequest.Builder(
                    config, clientId, "code", REDIRECT)
                    .setScope("openid profile offline_access")
                    .build();
            Intent intent = service.getAuthorizationRequestIntent(request);
            activity.startActivityForResult(intent, requestCode);
        });
    }

    /** Call from {@code onActivityResult} of the sign-in activity. */
    public void finishSignIn(Intent data, SignInCallback callback) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException error = AuthorizationException.fromIntent(data);
        synchronized (this) {
            // The previous sign-in is replaced even when the response is missing, so a cancelled
            // attempt leaves the user signed out.
            state = new AuthState(response, error);
        }
        if (response == null) {
            callback.done(false, "Anmeldung abgebrochen: " + message(error));
            return;
        }
        // Exchanges the authorization code for tokens.
        service.performTokenRequest(response.createTokenExchangeRequest(), (tokens, err) -> {
            synchronized (this) {
                state.update(tokens, err);
                save();
            }
            callback.done(tokens != null, tokens != null ? null : message(err));
        });
    }

    @Override
    public String accessToken() throws IOException {
        AuthState current;
        // The lock is held only to copy the reference, so signOut and finishSignIn are not blocked
        // while this method waits on the network.
        synchronized (this) {
            current = state;
        }
        if (!current.isAuthorized()) {
            throw new IOException("Nicht angemeldet.");
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> token = new AtomicReference<>();
        AtomicReference<AuthorizationException> failure = new AtomicReference<>();
        // AppAuth refreshes the token first when needed and then calls back. The latch turns this
        // into a blocking call that waits at most 30 seconds before giving up with an IOException.
        current.performActionWithFreshTokens(service, (accessToken, idToken, error) -> {
            token.set(accessToken);
            failure.set(error);
            done.countDown();
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new IOException("Die Anmeldung antwortet nicht.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Unterbrochen.", e);
        }
        synchronized (this) {
            // Saved before the failure check, so new tokens or an error recorded by the refresh
            // are persisted either way.
            save(); // refreshed tokens
        }
        if (failure.get() != null) {
            throw new IOException("Anmeldung nicht erneuert: " + message(failure.get()));
        }
        return token.get();
    }

    public synchronized void signOut() {
        state = new AuthState();
        prefs().edit().remove(STATE).apply();
    }

    private AuthState load() {
        String json = prefs().getString(STATE, null);
        if (json == null) {
            // No stored state gives a fresh, unauthorized AuthState, so signedIn reports false.
            return new AuthState();
        }
        try {
            return AuthState.jsonDeserialize(json);
        } catch (JSONException e) {
            // Unreadable stored JSON is treated like no sign-in instead of failing construction.
            LOG.warn("stored sign-in unreadable, signing out: {}", e.getMessage());
            return new AuthState();
        }
    }

    private void save() {
        prefs().edit().putString(STATE, state.jsonSerializeString()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String message(AuthorizationException error) {
        if (error == null) {
            return "unbekannt";
        }
        // Prefers the server's description, then the error code. A missing code shows as the text
        // "null", and a missing error as "unbekannt".
        return error.errorDescription != null
                ? error.errorDescription : String.valueOf(error.error);
    }
}
