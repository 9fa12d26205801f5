/*
 * Connects an Instagram account by the OAuth code flow: the WebView opens the authorize page under
 * apiUrl and catches the redirect to ApplicationData.CALLBACK_URL. A redirect carrying a code
 * starts requestAccessToken, which POSTs the code to /oauth/access_token on a worker thread and
 * reads the username from the JSON answer. A redirect without a code ends the activity at once
 * with the error description. Every outcome goes through finishWith, which shows a toast, sets the
 * result and finishes on the main thread.
 */
package alvatra.shareit.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import alvatra.shareit.Classes.ApplicationData;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Connects the user's Instagram account: the code sent to CALLBACK_URL is exchanged for a token.
 */
public class SocialActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Read once when the activity object is created, so the "instagram.api" property must be set
     * before the activity is built; tests point it at a local server.
     */
    String apiUrl = System.getProperty("instagram.api", ApplicationData.API_URL);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL returns false, so the WebView loads it itself; only the callback
                // redirect is handled here.
                if (!url.startsWith(ApplicationData.CALLBACK_URL))
                    return false;
                Uri callback = Uri.parse(url);
                String code = callback.getQueryParameter("code");
                if (code != null)
                    requestAccessToken(code);
                else
                    finishWith(RESULT_CANCELED, callback.getQueryParameter("error_description").replace('+', ' '));
                // Returning true stops the WebView from trying to load the callback URL.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(apiUrl + "/oauth/authorize/?client_id=" + ApplicationData.CLIENT_ID
                + "&redirect_uri=" + Uri.encode(ApplicationData.CALLBACK_URL) + "&response_type=code");
    }

    void requestAccessToken(final String code) {
        // Android does not allow network calls on the main thread, so the exchange runs here and
        // reports back only through finishWith.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "/oauth/access_token").openConnection();
                    // With output enabled and a body written, HttpURLConnection sends the request
                    // as a POST.
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(("client_id=" + ApplicationData.CLIENT_ID
                            + "&client_secret=" + ApplicationData.CLIENT_SECRET + "&grant_type=authorization_code"
                            + "&redirect_uri=" + URLEncoder.encode(ApplicationData.CALLBACK_URL, "UTF-8")
                            + "&code=" + URLEncoder.encode(code, "UTF-8")).getBytes("UTF-8"));
                    // getInputStream throws on error statuses, so a non-200 answer is read from
                    // the error stream to get its JSON message.
                    boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                    // The "\A" delimiter makes the Scanner return the whole stream as one token;
                    // an empty body makes next() throw, which ends in the catch below.
                    JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if (!ok)
                        throw new Exception(answer.optString("error_message"));
                    finishWith(RESULT_OK, "Connected to Instagram as " + answer.getJSONObject("user").getString("username"));
                } catch (Exception e) {
                    // Network errors, bad JSON or a missing "user" object all end here with
                    // RESULT_CANCELED.
                    finishWith(RESULT_CANCELED, "Could not connect to Instagram: " + e.getMessage());
                }
            }
        }).start();
    }

    /** Toasts the message and finishes with the result, on the main thread. */
    void finishWith(final int resultCode, final String message) {
        // Called both from the WebView client and from the worker thread; runOnUiThread runs the
        // block at once on the main thread and posts it from any other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                // No data intent goes with the result; the caller gets only the code.
                setResult(resultCode);
                finish();
            }
        });
    }
}
