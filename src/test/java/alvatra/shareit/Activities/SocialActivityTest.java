/*
 * Runs SocialActivity's Instagram connection from end to end against InstagramServer, a local HTTP
 * server. connect() points apiUrl at that server through the "instagram.api" property, opens
 * SocialActivity from SharingActivity's share menu item and checks the authorize URL it loads. It
 * then feeds the WebView client a callback URL with the given query and waits for the activity to
 * finish. The tests check the toast and the result code for a valid code, a refused sign-in and an
 * unknown code.
 */
package alvatra.shareit.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import alvatra.shareit.Classes.ApplicationData;
import alvatra.shareit.R;

import instagram.InstagramServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {
    /** Opens SocialActivity from the menu, has Instagram's page call back with the query, and waits. */
    SocialActivity connect(InstagramServer server, String query) throws Exception {
        // This has to happen before SocialActivity is built, because its apiUrl is read when the
        // activity object is created.
        System.setProperty("instagram.api", server.url());
        SharingActivity sharing = Robolectric.buildActivity(SharingActivity.class).setup().get();
        // The toolbar menu exists only after pending main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) sharing.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // The activity is built from the intent that the menu action started, as if the system had
        // launched it.
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class,
                shadowOf(sharing).getNextStartedActivity()).setup().get();
        assertEquals(server.url() + "/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=instagram%3A%2F%2Fconnect"
                + "&response_type=code", shadowOf(social.webView).getLastLoadedUrl());
        // Calls the client directly as if the sign-in page had redirected; true means the activity
        // handled the URL itself.
        assertTrue(shadowOf(social.webView).getWebViewClient()
                .shouldOverrideUrlLoading(social.webView, ApplicationData.CALLBACK_URL + "?" + query));
        // The token exchange runs on a worker thread and finishes through runOnUiThread, so this
        // waits up to 500 rounds of 10 ms, about 5 seconds, and idles the main looper each round
        // so the posted finish can run.
        for (int i = 0; i < 500 && !social.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(social.isFinishing());
        return social;
    }

    @Test
    public void menuItemConnectsTheInstagramAccount() throws Exception {
        InstagramServer server = new InstagramServer();
        // signIn returns a fresh code that the server exchanges only once for "alva".
        SocialActivity social = connect(server, "code=" + server.signIn("alva"));
        assertEquals("Connected to Instagram as alva", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
        assertEquals(null, shadowOf(social).getResultIntent());
        server.stop();
    }

    @Test
    public void aRefusedSignInOrCodeCancels() throws Exception {
        InstagramServer server = new InstagramServer();
        // The error branch makes no network call and finishes straight from the WebView callback.
        SocialActivity social = connect(server, "error=access_denied&error_description=The+user+denied+your+request.");
        assertEquals("The user denied your request.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(social).getResultCode());

        // The same server is reused; an unknown code gets a 400 answer whose error_message ends up
        // in the toast.
        social = connect(server, "code=unknown");
        assertEquals("Could not connect to Instagram: No matching code found.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(social).getResultCode());
        server.stop();
    }
}
