/*
 * Boots the app the way the launcher would and records the result. It finds the launcher activity
 * through the package manager, starts it and lets it run briefly. It then prints the visible text
 * and web pages, saves a PNG of the window and lists the requests StubServer logged.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command (see README): Android's way in, under Robolectric. The Application App is
 * created first, then the activity that the manifest names for MAIN/LAUNCHER is started, with the
 * stand-in server answering the app's hosts. Prints what the screen shows and draws it to
 * target/start-screen.png. Left out of the test run; run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
        // found is empty when nothing matches, and get(0) then throws.
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(app(), name);
        // The class is loaded by the name the package manager reported, so whichever activity is
        // declared as launcher is the one started.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
        // The sleep lets background threads, such as requests to StubServer, finish; idle() then
        // runs what they posted to the main thread.
        Thread.sleep(1500);
        idle();
        System.out.println("Started " + name);
        print(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this drawing real, and the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/start-screen.png");
        for (StubServer.Request r : StubServer.requests()) {
            System.out.println("Server got: " + r);
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are not printed, and children keep the same indent, so the output is a
        // flat list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
