/*
 * Asks the package manager for the launcher intent and builds whatever activity it names. The test
 * therefore follows the manifest's launcher entry rather than naming a class, and expects the
 * sign-in page with its logo.
 */
package com.raltalia.nachkalkulation.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.raltalia.nachkalkulation.android.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheSignInPageWithTheLogo() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NachkalkulationApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity, which
        // fails the test before setup runs.
        Activity day = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();

        assertTrue(Screens.text(day).contains("Anmelden"));
        // The first visible ImageView in layout order is taken as the logo. The cast below fails
        // if its drawable is not a bitmap.
        ImageView logo = Screens.views(day, ImageView.class).get(0);
        BitmapDrawable drawable = (BitmapDrawable) logo.getDrawable();
        // getPixel returns a packed ARGB int, so the expected value includes full alpha in its top
        // byte.
        assertEquals(0xFF1A3A6B, drawable.getBitmap().getPixel(10, 10));
    }
}
