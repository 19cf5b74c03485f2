/*
 * Boots whatever activity the manifest marks as launcher, found at run time through the package
 * manager instead of a named class. It then runs the pending main-thread work, prints the view
 * tree to standard output and, in native graphics mode, saves a PNG of the screen.
 */
package com.syvavan.oymsgcapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the suite (its name does not end in Test). Starts the manifest's launcher activity:
 * {@code mvn -q test -Dtest=RunApp} prints its views; adding {@code -Drobolectric.graphicsMode=NATIVE}
 * also draws it to target/screen.png (needs Robolectric's native runtime: x86_64 only).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Runs everything queued on the main looper, so views added by posted work are in the tree
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The size comes from the layout that setup() ran; a decor view of zero width or
            // height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View v, String indent) {
        // Each line holds the simple class name, then #entry-name when the view has an id and the
        // quoted text for a TextView, such as EditText #et_doc ""; children follow depth-first,
        // indented two more spaces.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
