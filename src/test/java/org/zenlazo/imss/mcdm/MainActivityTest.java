/*
 * Robolectric tests that start MainActivity from the package's launcher intent, find the WebView
 * as the first child of the content view, and get the bridge from the JavaScript interfaces the
 * WebView shadow recorded. The static helpers startApp, webView and bridge are shared with
 * TokenPathTest, which drives the token path through the same bridge. The tests check the WebView
 * setup, that showToast shows the given text, and that exitApp's dialog cannot be cancelled and
 * finishes the activity only on its positive button.
 */
package org.zenlazo.imss.mcdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Start the app from its launcher intent, as the device does
    static MainActivity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("org.zenlazo.imss.mcdm");
        // Fails early if the manifest's launcher activity is not MainActivity; with no launcher
        // intent, launch is null and this line throws.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // WebView and called loadUrl before this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView webView(MainActivity activity) {
        // setContentView(webView) puts the WebView straight under android.R.id.content, so it is
        // child 0 there.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The object the web page calls as "Android"
    static WebAppInterface bridge(MainActivity activity) {
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    @Test
    public void openTheAppShowsTheWebAppWithTheBridge() {
        MainActivity activity = startApp();
        WebView webView = webView(activity);

        assertEquals("org.zenlazo.imss.mcdm", activity.getPackageName());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        // Robolectric's WebView fetches nothing; the shadow only records the URL that loadUrl was
        // given.
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showToastShowsTheMessage() {
        bridge(startApp()).showToast("Hello from the page");

        // ShadowToast records toasts shown under Robolectric, so the text is read without any UI.
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAppFinishesOnYesOnlyAndCannotBeCancelled() throws InterruptedException {
        MainActivity activity = startApp();
        WebAppInterface bridge = bridge(activity);

        // The page's calls arrive on a background thread
        Thread page = new Thread(() -> bridge.exitApp("Leave?"));
        page.start();
        page.join();
        // The dialog appears only after the main looper runs what is queued on it, so the test
        // expects exitApp to post its work there.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave?", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No must dismiss the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // This call comes on the test thread instead; Yes must then finish the activity.
        bridge.exitApp("Leave?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
