/*
 * Runs the app under Robolectric with a signer set, then launches whatever activity the launcher
 * intent names and prints the screen. After each tap it prints the result, then renders the first
 * page into a PNG. print keeps the last dialog, toast and permission request it reported in
 * fields, so repeated calls report only what is new. Each permission request and exact-alarm
 * settings request is answered as allowed before the next tap.
 */
package br.com.pelnero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

/**
 * The start, not a test (the test run skips it): Robolectric plays the Android host. It launches
 * MainActivity as the launcher would, prints the screen, taps each button named in -Dtap (labels
 * separated by ';'), prints what followed (allowing, as the user, the permissions that the app
 * asks), and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The last dialog, toast and permission request already printed, compared by identity so each
     * is reported and answered once.
     */
    Dialog shownDialog; Toast shownToast; Object shownRequest;

    @Test public void launch() throws Exception {
        StandIn.start(Path.of("stubs/data"));
        Application app = RuntimeEnvironment.getApplication();
        // An installed app carries its signer; stubs/data/manifest.json names this one's digest.
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        Shadow.<ShadowSigningInfo>extract(signing).setSignatures(new Signature[] {new Signature("0123456789abcdef")});
        // Puts the signing info into the package info the package manager hands back, so the app
        // reads a signer for its own package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the activity the manifest marks
        // for launch starts, not a hard-coded one.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Threads alive before setup, handed to Screen.settle after it so it can tell which
        // threads setup started.
        var before = Screen.threads();
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        Screen.settle(before);
        print(activity, app);
        // With no -Dtap the split yields one empty label, which the isBlank check skips; labels
        // are stripped before use.
        for (String label : System.getProperty("tap", "").split(";")) {
            if (label.isBlank()) continue;
            System.out.println("\n== tap: " + label.strip());
            Screen.tap(activity, label.strip());
            print(activity, app);
        }

        // The page is the first child of the content view's first child; createBitmap throws if it
        // was laid out with zero width or height.
        View page = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // The background colour is painted first, since the page draws over whatever the canvas
        // already holds.
        Canvas canvas = new Canvas(shot); canvas.drawColor(MainActivity.BG); page.draw(canvas);
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist, or newOutputStream throws.
        try (OutputStream out = Files.newOutputStream(Path.of("target/screen.png"))) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("\nScreen written to target/screen.png");
    }

    void print(Activity activity, Application app) {
        Screen.texts(activity.getWindow().getDecorView()).forEach(t -> System.out.println("  " + t));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it shows and only if it differs from the one printed last
        // time.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) System.out.println("  dialog: " + Screen.texts(dialog.getWindow().getDecorView()));
        shownDialog = dialog;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        shownToast = toast;
        // The user allows what the app asks: the permission dialog, then the exact-alarm setting.
        var asked = shadowOf(activity).getLastRequestedPermission();
        // A new request is granted on the shadow application, then reported back as granted: the
        // new int array holds zeros, which equal PERMISSION_GRANTED.
        if (asked != null && asked != shownRequest) {
            System.out.println("  permissions asked and allowed: " + String.join(", ", asked.requestedPermissions));
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        shownRequest = asked;
        // Drains every activity start queued since the last print; a request for the exact-alarm
        // setting is answered by allowing it and refreshing the screen.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started activity: " + i);
            if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(i.getAction())) {
                System.out.println("  exact alarms allowed");
                ShadowAlarmManager.setCanScheduleExactAlarms(true);
                ((MainActivity) activity).refresh();
            }
        }
        // Drains queued service starts, printing each intent with its extras.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) System.out.println("  started service: " + i + " " + i.getExtras());
    }
}
