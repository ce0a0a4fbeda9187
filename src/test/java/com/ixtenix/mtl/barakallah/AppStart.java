/*
 * Builds an AppHost, which launches the launcher activity and waits until it settles. It then
 * prints the action bar title, the text of each row under the recycler view, the three
 * player-control texts and whether play or pause is visible. Finally it draws the decor view into
 * a bitmap and saves that as a PNG. The window size comes from the w400dp-h700dp qualifiers, and
 * native graphics mode makes the drawing produce real pixels.
 */
package com.ixtenix.mtl.barakallah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity in Robolectric, prints what the screen shows
 * and writes target/screen.png. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        Audio619889 activity = new AppHost().launch().get();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // Rows are read as the children of the recycler view's first child, which is cast to a
        // ViewGroup.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row: " + texts(rows.getChildAt(i)));
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println("Control: " + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
                + ", pause shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be
        // measured and laid out, which setup and settle in launch provide.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, so the target directory has
        // to exist there or the stream fails to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first: a TextView gives its own text, and any other view is
     * treated as a group whose children's texts are joined.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String child = texts(group.getChildAt(i));
            if (!child.isEmpty()) {
                // Empty texts are skipped and the rest are joined with " - ", so children "Intro",
                // "" and "3:20" give "Intro - 3:20".
                text.append(text.length() > 0 ? " - " : "").append(child);
            }
        }
        return text.toString();
    }
}
