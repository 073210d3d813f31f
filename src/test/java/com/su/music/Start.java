/*
 * Boots the app's launcher activity in Robolectric, then does the host's work of creating and
 * starting the service that the activity asked for. It moves the clock on so that loading can
 * finish. It then walks the visible view tree to print its texts and renders the activity window
 * into a PNG through native graphics.
 */
package com.su.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher activity that AndroidManifest.xml names, with
 * SUApplication, in Robolectric on the landscape TV-sized screen of robolectric.properties, prints the texts the screen shows
 * and writes target/screenshot-main.png. Run with -Dtest=Start; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent, so no activity class is
        // named here. The intent is null if no launcher is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // The host's part: the activity asks for its service after 500 ms; create and start it.
        Waits.advance(1000);
        // Robolectric only records startService calls. The service is therefore built and started
        // by hand, and null means the activity asked for none within the first second.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(
                    Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
        }
        // Four more seconds of clock let network loads and posted UI work settle before anything
        // is captured.
        Waits.advance(4000);

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window apart from the activity's decor view, so a showing dialog's
        // texts are printed separately. The screenshot covers only the activity window.
        if (dialog != null && dialog.isShowing()) printTexts(dialog.getWindow().getDecorView());
        // The root must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target directory must
        // exist, or FileOutputStream throws FileNotFoundException.
        File png = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped along with all their children, so hidden
        // texts never print. Empty TextViews are also skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
