/*
 * Renders MainActivity after a registered launch at a fixed 360x640dp xhdpi size with native
 * graphics. It saves a PNG of the window to target/start.png and prints the action bar title and
 * every visible text. It asserts nothing; the output is for looking at.
 */
package com.bramevik.supervpnfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevik.supervpnfree.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start under Robolectric as its host: first launch, splash, checking, continue, the connect panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppHost {
    @Test
    public void walkToConnectPanel() throws Exception {
        register("example-device");
        MainActivity main = start().visible().get();
        View root = main.getWindow().getDecorView();
        // visible() attached the window, so the decor view has a laid-out size for the bitmap, and
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails when the target folder is missing, so it is created first.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        print(root);
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Walks the views depth-first and prints non-empty TextView text. A view that is not VISIBLE
     * is skipped together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
