/*
 * Finds the app's MAIN/LAUNCHER activity under Robolectric, starts it, and follows any chain of
 * activities that finish while starting another. It then paints the last activity's window, and
 * any dialog still showing, onto one 480x800 bitmap and writes it as a PNG. start(Intent) builds
 * and sets up an activity from the intent's explicit component, and draw() measures, lays out and
 * centres a view on the shared canvas. The dialog is drawn after the activity so that it lands on
 * top.
 */
package com.huawei.netassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the launcher's part. It starts the manifest's MAIN/LAUNCHER activity, follows
 * each activity started until one stays, and writes a PNG of that screen to target/.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Setting the package keeps the query to this app's own manifest entries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Only the first match is used; with no launcher entry the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        Activity activity = start(launch);
        Intent next;
        // If activity A calls finish() during setup and starts B, A is replaced by B, and so on.
        // The loop stops at the first activity that is not finishing or that started nothing;
        // getNextStartedActivity removes the intent it returns.
        while (activity.isFinishing()
                && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }

        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill so that transparent areas show as white in the PNG.
        canvas.drawColor(0xFFFFFFFF);
        draw(view, canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only one still showing is drawn.
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), canvas);
        }
        // The relative path resolves against the working directory, and the target directory must
        // already exist, as it does in a Maven run, or the stream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screen: "
                + png.getAbsolutePath());
    }

    /**
     * The intent must name a component, or getComponent() returns null; asSubclass throws
     * ClassCastException for a class that is not an Activity.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays the view out at the screen's size, centred, and draws it. */
    private static void draw(View view, Canvas canvas) {
        // AT_MOST lets a wrap-content view come out smaller than the canvas. For example, a
        // 400x300 dialog on 480x800 is shifted by (40, 250).
        int width = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.AT_MOST);
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // save/restore keeps this translation from carrying over to the next draw call on the same
        // canvas.
        canvas.save();
        canvas.translate((canvas.getWidth() - view.getMeasuredWidth()) / 2f,
                (canvas.getHeight() - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
