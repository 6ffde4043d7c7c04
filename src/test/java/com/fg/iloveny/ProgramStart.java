package com.fg.iloveny;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Starts the program under Robolectric, its host here, as a user would: the launcher activity from
 * the manifest, the location permission, a location fix, the splash's requests to the stand-in web
 * service, Home, then each section of the drawer. Prints what each screen shows and saves a
 * screenshot of it under target/screens/. Run it with: mvn -B test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    private int screen = 0;

    @Test
    public void start() throws Exception {
        firstPictureCallsOnTheMainThread();
        Harness.service();
        System.out.println("Stand-in web service: " + Harness.service().getBaseUrl());

        Intent launcher = Harness.app().getPackageManager().getLaunchIntentForPackage(Harness.app().getPackageName());
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        show("splash", splash.get());
        System.out.println("Dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        Harness.grantLocationAndFix(splash, Harness.LATITUDE, Harness.LONGITUDE);

        MainActivity home = Harness.launch(MainActivity.class, Harness.nextStarted(MainActivity.class));
        Harness.settle(3000);
        show("home-walkthrough", home);
        for (int page = 0; page < 5 && home.findViewById(R.id.walkthrough_next) != null && home.findViewById(R.id.walkthrough_next).isShown(); page++) {
            home.findViewById(R.id.walkthrough_next).performClick();
            Harness.drawFrames(home, 800);
        }
        show("home", home);

        String[] sections = {"Search", "Virtual Reality", "Discover NY", "Regions", "Inspiration", "Events", "Listings",
                "Attractions", "Food & Drink", "Places to Stay", "Taste NY", "Path Through History", "Favorites", "Audio Tours", "More", "Home"};
        for (String section : sections) {
            openSection(home, section);
            show(section.toLowerCase().replace(" & ", "-").replace(' ', '-'), home);
        }
    }

    /**
     * Robolectric's native graphics looks up the Java classes it needs on the first picture
     * decode, encode and buffer call, and can't from a worker thread (JniConstants: Class not
     * found), while the app decodes on its own threads: the host makes those first calls here.
     */
    private static void firstPictureCallsOnTheMainThread() throws Exception {
        Bitmap picture = BitmapFactory.decodeFile("stubs/media/camera.jpg");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        picture.copyPixelsToBuffer(ByteBuffer.allocate(picture.getByteCount()));
    }

    private void openSection(MainActivity activity, String title) {
        activity.findViewById(R.id.action_bar_menu).performClick();
        Harness.settle(400);
        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (Harness.texts(row).contains(title)) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                break;
            }
        }
        Harness.settle(2500);
        // Listings only opens its sub-items and keeps the drawer open.
        if (title.equals("Listings")) {
            activity.findViewById(R.id.action_bar_menu).performClick();
            Harness.settle(400);
        }
    }

    /** Prints what the screen shows and saves its screenshot. */
    private void show(String name, Activity activity) throws Exception {
        screen++;
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + " (" + name + "): " + Harness.texts(decor));

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("%02d-%s.png", screen, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
