/*
 * Groups static constants for Instagram API access: client credentials, the app's callback URI and
 * the API base address.
 */
package alvatra.shareit.Classes;

public class ApplicationData {
    public final static String CLIENT_ID = "YOUR_CLIENT_ID";
    public  final static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public final static String CALLBACK_URL = "instagram://connect";
    public final static String API_URL = "https://api.instagram.com";
}
