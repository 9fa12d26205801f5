// Stand-in for Google+'s PlusShare (play-services-plus is not served): the members that
// SharingActivity calls. getIntent() is an ACTION_SEND to the Google+ app with type, text and stream.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder addStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
