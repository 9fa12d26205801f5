/*
 * Robolectric tests that drive SharingActivity through its real views and check what it does:
 * enabled and checked states, toasts, the clipboard, the intents it starts and whether the process
 * was killed. start() registers the Gallery provider under the "gallery" authority, so that picked
 * content URIs resolve to a MIME type, and launches the activity through the manifest's launcher
 * intent. The helpers pick, post and assertSent all take started intents from the shadow's queue
 * one by one, so each test has to assert them in the same order in which the activity starts them.
 */
package alvatra.shareit.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import alvatra.shareit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    /** Gives a picked uri the MIME type that its "type" parameter names, as a gallery would. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The "type" query parameter is the only thing Gallery reads from these URIs.
     */
    static final Uri IMAGE = Uri.parse("content://gallery/1?type=image/png");
    static final Uri VIDEO = Uri.parse("content://gallery/2?type=video/mp4");
    SharingActivity activity;
    ShadowActivity shadow;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("alvatra.shareit");
        // Checks that the manifest's launcher entry is SharingActivity before that same intent is
        // used to start it.
        assertEquals(SharingActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        activity = Robolectric.buildActivity(SharingActivity.class, launcher).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Views are clicked in the given order, and that order matters: a checkbox checked before a
     * radio button can be unchecked by that radio button.
     */
    void click(View... views) {
        for (View view : views)
            view.performClick();
    }

    /** Picks with the floating button and returns the request inside the chooser. */
    Intent pick(View radioButton, View fab, Uri picked) {
        click(radioButton, fab);
        Intent chooser = shadow.getNextStartedActivity();
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Clicking a checkbox toggles it, so passing a box that is already checked unchecks it.
     */
    void post(String text, View... views) {
        activity.et_share.setText(text);
        click(views);
        click(activity.findViewById(R.id.button_post));
    }

    /**
     * Intents wrapped in a chooser are unwrapped first; pkg null then means the send targets no
     * package, and a null text or stream means that extra is absent.
     */
    void assertSent(String pkg, String type, String text, Uri stream) {
        Intent intent = shadow.getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(pkg, intent.getPackage());
        assertEquals(type, intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stream, intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Facebook sharing is checked only by the class name of the activity it starts.
     */
    void assertFacebookDialog() {
        assertEquals("com.facebook.FacebookActivity", shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** The README's start command runs this, and looks at target/screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnTheSharingScreen() throws Exception {
        assertEquals(View.INVISIBLE, activity.fab_image.getVisibility());
        assertEquals(View.INVISIBLE, activity.fab_video.getVisibility());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, activity.getWindow().getAttributes().softInputMode);
        // Runs the main looper's pending tasks so the toolbar menu exists before its share item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_share));

        // NATIVE graphics mode makes draw() render real pixels; the PNG is written to
        // target/screen.png relative to the working directory.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
    }

    @Test
    public void contentTypeDisablesTheNetworksThatCannotTakeIt() {
        // Instagram is checked before Text is chosen, which shows that choosing Text both unchecks
        // and disables it.
        click(activity.checkBox_instagram, activity.radioButton_text);
        assertFalse(activity.checkBox_instagram.isChecked());
        assertFalse(activity.checkBox_instagram.isEnabled());

        click(activity.radioButton_image);
        assertTrue(activity.checkBox_instagram.isEnabled());
        assertEquals(View.VISIBLE, activity.fab_image.getVisibility());

        // Video unchecks and disables Twitter and swaps the image button for the video button;
        // choosing Text again enables Twitter and hides the video button.
        click(activity.checkBox_twitter, activity.radioButton_video);
        assertFalse(activity.checkBox_twitter.isChecked());
        assertFalse(activity.checkBox_twitter.isEnabled());
        assertEquals(View.INVISIBLE, activity.fab_image.getVisibility());
        assertEquals(View.VISIBLE, activity.fab_video.getVisibility());

        click(activity.radioButton_text);
        assertTrue(activity.checkBox_twitter.isEnabled());
        assertEquals(View.INVISIBLE, activity.fab_video.getVisibility());
    }

    @Test
    public void pickImageSetsTheUriAndTheBitmap() {
        Intent request = pick(activity.radioButton_image, activity.fab_image, IMAGE);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        assertEquals(IMAGE, activity.uri);
        assertNotNull(activity.bitmap);

        // A second pick that comes back RESULT_CANCELED leaves the earlier URI in place.
        click(activity.fab_image);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(IMAGE, activity.uri);
    }

    @Test
    public void postNeedsAContentTypeANetworkAndAFileAndKeepsTheForm() {
        // Each post clicks Google+ again, so it goes checked, then unchecked, then checked. With
        // no content type the type check fails first; with Video but no network the network check
        // fails; with Video and Google+ but nothing picked the file check fails. The form keeps
        // its values and nothing is started.
        post("hello", activity.checkBox_google);
        assertEquals("Please select content type you want to share!", ShadowToast.getTextOfLatestToast());
        post("hello", activity.checkBox_google, activity.radioButton_video);
        assertEquals("Please select at least one of the social media apps!", ShadowToast.getTextOfLatestToast());
        post("hello", activity.checkBox_google);
        assertEquals("Please pick the file you want to share!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.radioButton_video.isChecked() && activity.checkBox_google.isChecked());
        assertEquals("hello", activity.et_share.getText().toString());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void postText() {
        // Facebook is checked first, yet the sends come in this order: Google+, Twitter, then the
        // Facebook dialog. The text is also copied to the clipboard.
        post("Hi", activity.radioButton_text, activity.checkBox_FB, activity.checkBox_twitter, activity.checkBox_google);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertSent("com.google.android.apps.plus", "text/plain", "Hi", null);
        assertSent("com.twitter.android", "text/plain", "Hi", null);
        assertFacebookDialog();
    }

    @Test
    public void postImage() {
        pick(activity.radioButton_image, activity.fab_image, IMAGE);
        post("Look", activity.checkBox_FB, activity.checkBox_twitter, activity.checkBox_instagram, activity.checkBox_google);
        assertSent(null, "image/png", null, IMAGE);
        assertSent("com.google.android.apps.plus", "image/png", "Look", IMAGE);
        assertSent("com.twitter.android", "image/*", "Look", IMAGE);
        assertFacebookDialog();
    }

    @Test
    public void pickAndPostVideo() {
        // Twitter is left out because Video disables it. After a successful post the form is
        // reset, which shows as Twitter being enabled again and the text being empty.
        assertEquals("video/*", pick(activity.radioButton_video, activity.fab_video, VIDEO).getType());
        assertEquals(VIDEO, activity.uri);
        post("Watch", activity.checkBox_FB, activity.checkBox_instagram, activity.checkBox_google);
        assertSent(null, "video/mp4", null, VIDEO);
        assertSent("com.google.android.apps.plus", "video/mp4", "Watch", VIDEO);
        assertFacebookDialog();
        assertTrue(activity.checkBox_twitter.isEnabled());
        assertEquals("", activity.et_share.getText().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheProcess() {
        // Both presses show the same latest toast, but the count stays at 1, so the second press
        // adds no toast and only the second press kills the process.
        for (int press = 1; press <= 2; press++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("Press once again to logout!", ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(press == 2, ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }
}
