/*
 * Lets the user write a message, pick one content type (text, image or video) and tick social
 * networks, then hands the content to the share flow of each ticked network. onCreate binds the
 * views through initialize and wires radio listeners that set intentType, drop uri, and lock or
 * unlock network boxes that the chosen type cannot serve. The floating buttons start a picker, and
 * onActivityResult stores its result in uri and bitmap. post reads intentType, uri and bitmap, so
 * a file has to be picked after its type is chosen. The back button needs two quick presses to end
 * the process.
 */
package alvatra.shareit.Activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import alvatra.shareit.R;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SharingActivity extends AppCompatActivity {
    CheckBox checkBox_FB, checkBox_twitter, checkBox_instagram, checkBox_google;
    EditText et_share;
    /**
     * Request code for Google+ image and video shares; onActivityResult does nothing with it.
     */
    private static final int REQ_START_SHARE = 2;
    RadioButton radioButton_text, radioButton_image, radioButton_video;
    FloatingActionButton fab_image, fab_video;
    RadioGroup radioGroup;
    /**
     * 0 is text, 1 is image and 2 is video, set by the radio listeners; its default of 0 does no
     * harm because post first requires a checked radio button.
     */
    int intentType;
    /**
     * Shared by both pickers and the SocialActivity launch, so every one of their results reaches
     * the same branch in onActivityResult.
     */
    private static final int REQ_SELECT_PHOTO = 1;
    /**
     * The picked file; it is cleared when image or video is selected, but not when text is
     * selected and not by the reset at the end of post.
     */
    Uri uri;
    Bitmap bitmap;
    /**
     * Time of the last back press in milliseconds; being static, it starts at 0 and survives a
     * recreated activity in the same process.
     */
    private static long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any ShareDialog is built in post.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_sharing);
        // Must follow setContentView, since findViewById searches the inflated layout, and must
        // precede the visibility calls below, which would otherwise hit null fields.
        initialize();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        fab_image.setVisibility(View.INVISIBLE);
        fab_video.setVisibility(View.INVISIBLE);
        radioButton_text.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Text has no Instagram branch in post, so the box is cleared and locked; leaving
                // text, including through clearCheck in post, unlocks it again but always
                // unchecked.
                if (isChecked) {
                    intentType = 0;
                    checkBox_instagram.setChecked(false);
                    checkBox_instagram.setEnabled(false);
                    fab_image.setVisibility(View.INVISIBLE);
                    fab_video.setVisibility(View.INVISIBLE);
                }
                else {
                    checkBox_instagram.setChecked(false);
                    checkBox_instagram.setEnabled(true);
                }
            }
        });
        radioButton_image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    intentType = 1;
                    // A uri from an earlier pick is dropped, so post demands a fresh file of this
                    // type.
                    uri = null;
                    fab_image.setVisibility(View.VISIBLE);
                    fab_video.setVisibility(View.INVISIBLE);
                }
            }
        });
        radioButton_video.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    intentType = 2;
                    uri = null;
                    fab_image.setVisibility(View.INVISIBLE);
                    fab_video.setVisibility(View.VISIBLE);
                    // The video branch of post has no Twitter share, so the box stays locked while
                    // video is chosen.
                    checkBox_twitter.setChecked(false);
                    checkBox_twitter.setEnabled(false);

                }
                else {
                    checkBox_twitter.setChecked(false);
                    checkBox_twitter.setEnabled(true);
                }

            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if (item.getItemId() == R.id.action_share) {
            Intent myIntent = new Intent(this, SocialActivity.class);
            // SocialActivity is started with the photo request code, so any result from it that
            // carries data is stored as the picked uri.
            startActivityForResult(myIntent, REQ_SELECT_PHOTO);
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    public void initialize() {
        et_share = findViewById(R.id.share_text);
        radioButton_text = findViewById(R.id.radioButton_text);
        radioButton_image = findViewById(R.id.radioButton_image);
        radioButton_video = findViewById(R.id.radioButton_video);
        checkBox_FB = findViewById(R.id.checkBox_facebook);
        checkBox_twitter = findViewById(R.id.checkBox_twitter);
        checkBox_instagram = findViewById(R.id.checkBox_instagram);
        checkBox_google = findViewById(R.id.checkBox_google);
        fab_image = findViewById(R.id.fab_image);
        fab_video = findViewById(R.id.fab_video);
        radioGroup = findViewById(R.id.radioGroup);

    }

    public void pickImage(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick which app supplies the content; the result returns to
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_SELECT_PHOTO);
    }

    public void pickVideo(View view) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQ_SELECT_PHOTO);
    }

    /**
     * Checks a content type, a network and, for image or video, a picked file; only a post
     * resets the form.
     */
    public void post(View view) {
        if (!radioButton_text.isChecked() && !radioButton_image.isChecked() && !radioButton_video.isChecked()) {
            Toast.makeText(getApplicationContext(), "Please select content type you want to share!", Toast.LENGTH_LONG).show();
            return;
        }
        else {
            if (!checkBox_google.isChecked() && !checkBox_FB.isChecked() && !checkBox_instagram.isChecked() && !checkBox_twitter.isChecked()) {
                Toast.makeText(getApplicationContext(), "Please select at least one of the social media apps!", Toast.LENGTH_LONG).show();
                return;
            }
            else if (intentType != 0 && uri == null) {
                Toast.makeText(getApplicationContext(), "Please pick the file you want to share!", Toast.LENGTH_LONG).show();
                return;
            }
            else{
                // The typed text goes to the clipboard before any share opens; the Facebook text
                // share below carries no text of its own, only an empty link.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", et_share.getText().toString());
                clipboard.setPrimaryClip(clip);
            if (intentType == 0) {     //Text
                if (checkBox_FB.isChecked()) {
                    ShareContent linkContent = new ShareLinkContent.Builder().setContentTitle("")
                            .setContentDescription("").setContentUrl(Uri.EMPTY).build();
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.show(linkContent);
                }
                if (checkBox_twitter.isChecked()) {
                    TweetComposer.Builder builder = new TweetComposer.Builder(this).text(et_share.getText().toString());
                    builder.show();
                }
                if (checkBox_google.isChecked()) {
                    Intent shareIntent = new PlusShare.Builder(this)
                            .setType("text/plain")
                            .setText(et_share.getText().toString())
                            .getIntent();
                    // Request code 0 is not handled in onActivityResult.
                    startActivityForResult(shareIntent, 0);
                }
            }

            else if (intentType == 1) {  //image
                ContentResolver cr = getContentResolver();
                // ContentResolver.getType returns null when the provider reports no type, and that
                // value is passed to setType unchanged.
                String mime = cr.getType(uri);

                if (checkBox_FB.isChecked()) {
                    // bitmap is the image decoded in onActivityResult; it stays null when decoding
                    // threw.
                    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap)
                            .setCaption(et_share.getText().toString()).build();
                    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.show(content);
                }
                if (checkBox_twitter.isChecked()) {
                    // Twitter receives the uri itself rather than the decoded bitmap.
                    TweetComposer.Builder builder = new TweetComposer.Builder(this).text(et_share.getText().toString()).image(uri);
                    builder.show();
                }
                if (checkBox_google.isChecked()) {
                    PlusShare.Builder share = new PlusShare.Builder(this);
                    share.setText(et_share.getText().toString());
                    share.addStream(uri);
                    share.setType(mime);
                    Intent intent = share.getIntent();
                    startActivityForResult(intent, REQ_START_SHARE);

                }
                if (checkBox_instagram.isChecked()) {
                    createInstagramIntent(mime, uri);
                }
            }

            else if (intentType == 2) {    //video
                ContentResolver cr = getContentResolver();
                String mime = cr.getType(uri);
                if (checkBox_FB.isChecked()) {
                    // Facebook video receives the local uri, since no video data is decoded.
                    ShareVideo video = new ShareVideo.Builder().setLocalUrl(uri).build();
                    ShareVideoContent videoContent = new ShareVideoContent.Builder()
                            .setVideo(video)
                            .setContentDescription(et_share.getText().toString()).build();
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.show(videoContent);
                }
                if (checkBox_google.isChecked()) {
                    PlusShare.Builder share = new PlusShare.Builder(this);
                    share.setText(et_share.getText().toString());
                    share.addStream(uri);
                    share.setType(mime);
                    Intent intent = share.getIntent();
                    startActivityForResult(intent, REQ_START_SHARE);

                }
                if (checkBox_instagram.isChecked()) {
                    createInstagramIntent(mime, uri);
                }
            }
        }
        }
        // Reached only after a share attempt, because every failed check returns early; clearCheck
        // fires the unchecked branch of the listener for the chosen type, unlocking whichever box
        // that type had locked, while intentType and uri keep their last values.
        checkBox_instagram.setChecked(false);
        checkBox_google.setChecked(false);
        checkBox_FB.setChecked(false);
        checkBox_twitter.setChecked(false);
        radioGroup.clearCheck();
        fab_image.setVisibility(View.INVISIBLE);
        fab_video.setVisibility(View.INVISIBLE);
        et_share.setText("");
    }
    /**
     * Builds a plain ACTION_SEND with the file's MIME type and uri and lets the system chooser
     * list the apps that accept it; no app is targeted.
     */
    private void createInstagramIntent(String type, Uri mediaPath) {
        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, mediaPath);
        startActivity(Intent.createChooser(share, "Share to"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SELECT_PHOTO) {
            // A cancelled pick or an empty result leaves uri and bitmap as they were.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                uri = data.getData();
                bitmap = null;
                try {
                    // Decoding is also tried on video picks; any exception is only logged and
                    // leaves bitmap null, while uri keeps the pick.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within two seconds ends the process
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
        else {
            Toast.makeText(getBaseContext(), "Press once again to logout!", Toast.LENGTH_SHORT).show();
        }
        // Updated after both branches, so each press restarts the two-second window.
        back_pressed = System.currentTimeMillis();
    }
}
