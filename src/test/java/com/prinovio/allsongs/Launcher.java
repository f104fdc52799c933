/*
 * Prints the playlist screen in text and then as an image, for a manual look rather than an
 * assertion. Services are bound first, the activity goes through setup, and host.run lets their
 * startup work land before anything is read. The text shows the title, each row with "> " on the
 * current one, the title line, which button shows and the two modes; then the whole window is
 * drawn into a bitmap and written as a PNG.
 */
package com.prinovio.allsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: AndroidHost does Android's part (services,
 * the MediaPlayer's decoder), Audio106721 goes through create, start and resume, and the screen
 * is printed and saved as target/screenshot.png. Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    @Test
    public void launch() throws Exception {
        // Services are bound before the activity is built so the screen finds them when it starts.
        final AndroidHost host = new AndroidHost().bindScreenServices();
        final Audio106721 activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        host.run();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        final ListAdapter adapter = activity.getListAdapter();
        // The null check keeps the loop safe when no adapter has been set yet; nothing is printed
        // for rows then.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final String mark = activity.playlist.isCurrentIndex(i) ? "> " : "  ";
            System.out.println(mark + ((AudioItem) adapter.getItem(i)).getTitle());
        }
        System.out.println("title line: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // The play and pause buttons swap places, so a visible play button means the player is not
        // playing.
        final boolean playShows = activity.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        System.out.println("button: " + (playShows ? "play" : "pause"));
        System.out.println("shuffle: " + activity.getPlaylistMode() + ", repeat: " + activity.getRepeatMode());

        final View decor = activity.getWindow().getDecorView();
        // The decor view has its size after setup, and NATIVE graphics mode makes draw produce
        // real pixels rather than a blank bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
