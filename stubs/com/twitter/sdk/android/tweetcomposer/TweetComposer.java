// Stand-in for Twitter Kit's TweetComposer (not served): the members that SharingActivity calls.
// show() sends the text, and the image when one is given, to the Twitter app.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android").setType("text/plain");

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder image(Uri imageUri) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, imageUri);
            return this;
        }

        public void show() {
            context.startActivity(intent);
        }
    }
}
