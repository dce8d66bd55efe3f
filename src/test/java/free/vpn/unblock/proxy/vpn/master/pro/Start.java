package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import co.mellevel.lib.ShadowVpnBuilder;

import standin.OpenVpnExecutable;
import standin.StandIns;

/**
 * Starts the app as the Android host would: the stand-in servers run and the openvpn stand-in is installed,
 * the Application and the launcher activity come from the manifest, started services run as Android runs them.
 * Then it writes a PNG of the screen (target/start.png) and prints the texts on it. Optional
 * -Dstart.clicks=id1,id2 taps views by id name as a user would, -Dstart.seconds=N runs that long per step.
 * Run: mvn -o -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowVpnBuilder.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature("30820122300d")};    // a signed install
        OpenVpnExecutable.install(new File(app.getApplicationInfo().dataDir, "lib"));
        ShadowVpnService.setPrepareResult(null);    // the user has granted the VPN permission in the system dialog

        // The launcher activity is read from the manifest rather than named here, so a change to
        // the manifest's launcher is followed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible before
        // the first run.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Six seconds by default. run takes ten 100 ms steps per second, e.g. 6 gives 60 steps.
        long seconds = Long.getLong("start.seconds", 6);
        run(app, seconds);
        // An empty property splits into one empty name, and empty names between commas are skipped
        // as well.
        for (String id : System.getProperty("start.clicks", "").split(",")) {
            if (!id.isEmpty()) {
                click(activity, id);
                run(app, seconds);
            }
        }

        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        // Only dialogs still showing are drawn over the activity, in the order they were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        // The image has the activity window's size and each dialog is centred on it, e.g. a 300 px
        // wide dialog on a 1080 px window is shifted 390 px.
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            // Save and restore undo the translation, so each window starts from the origin.
            int save = canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
            printTexts(window);
        }
        // A relative path, so it resolves against the working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Runs the main looper in step with the clock, letting the app's own threads work and starting services. */
    private static void run(Application app, long seconds) throws Exception {
        // Real sleep and looper time advance together, so the app's own threads and main-looper
        // timers keep pace, 100 ms per pass.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            // Started services do not run by themselves here. Each pending start is created and
            // given one start command, with flags 0 and startId 1.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls =
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
        }
    }

    private static void click(Activity activity, String idName) {
        // An unknown name gives id 0.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        // The activity is searched first. Dialogs are searched only while nothing is found, and
        // the first showing dialog that has the view wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (view == null && dialog.isShowing()) {
                view = dialog.findViewById(id);
            }
        }
        System.out.println("Tap " + idName + (view == null ? ": not on screen" : ""));
        if (view != null) {
            view.performClick();
        }
    }

    private static void printTexts(View view) {
        // A hidden or fully clipped view prints nothing, and neither do its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
