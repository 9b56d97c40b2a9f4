/*
 * Drives sign-in end to end through the Driver helpers under Robolectric. The tests cover a
 * successful sign-in that lands on the day screen, a refusal and a cancel that stay on the sign-in
 * page, and an issuer that cannot be reached. The third test stops the shared sign-in stub and
 * restarts it in a finally block, so later tests find it running again.
 */
package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltalia.nachkalkulation.android.auth.KeycloakAuth;
import com.raltalia.nachkalkulation.android.ui.DayActivity;
import com.raltalia.nachkalkulation.android.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Driver.BrowserApp.class)
public class SignInTest {

    @Test
    public void signInShowsTheDayAndIsKeptForTheNextStart() {
        DayActivity day = Driver.signedIn("beat");

        assertTrue(Screens.text(day), Screens.text(day).contains("von 8.25 h"));
        // A second KeycloakAuth, built from the same issuer and client id, must also report
        // signedIn. This shows the sign-in outlives the auth object that made it.
        assertTrue(new KeycloakAuth(day, BuildConfig.KEYCLOAK_ISSUER, BuildConfig.KEYCLOAK_CLIENT_ID).signedIn());
    }

    @Test
    public void aRefusedOrCancelledSignInShowsOnTheSignInPage() {
        DayActivity day = Driver.launch();

        Driver.signIn(day, "nobody");
        Driver.await("the refusal", () -> Screens.text(day).contains("Anmeldung abgebrochen: Unbekannte Person"));
        // A null person is the cancel case, and only the shorter message without a reason is
        // awaited.
        Driver.signIn(day, null);
        Driver.await("the cancel", () -> Screens.text(day).contains("Anmeldung abgebrochen"));
        assertFalse(Driver.app(day).auth().signedIn());
    }

    @Test
    public void anUnreachableIssuerShowsOnTheSignInPage() throws Exception {
        DayActivity day = Driver.launch();
        Driver.stubs().signIn.stop();
        try {
            Screens.tap(day, "Anmelden");
            Driver.await("the problem", () -> Screens.text(day).contains("Anmeldung nicht erreichbar"));
        } finally {
            // The stub comes from Driver.stubs() and is shared between tests, so it is restarted
            // here even when the await fails.
            Driver.stubs().signIn.start();
        }
    }
}
