/*
 * Stand-in for Google Play services' Google+ Person: id, display name, given name and picture URL,
 * each of the last three possibly absent (null).
 */
package com.google.android.gms.plus.model.people;

public class Person {
    public static final class Name {
        private final String mGivenName;

        Name(String givenName) {
            mGivenName = givenName;
        }

        public boolean hasGivenName() {
            return mGivenName != null;
        }

        public String getGivenName() {
            return mGivenName;
        }
    }

    public static final class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public boolean hasUrl() {
            return mUrl != null;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final String mId;
    private final String mDisplayName;
    private final Name mName;
    private final Image mImage;

    public Person(String id, String displayName, String givenName, String imageUrl) {
        mId = id;
        mDisplayName = displayName;
        mName = new Name(givenName);
        mImage = new Image(imageUrl);
    }

    public String getId() {
        return mId;
    }

    public boolean hasDisplayName() {
        return mDisplayName != null;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Name getName() {
        return mName;
    }

    public Image getImage() {
        return mImage;
    }
}
