/*
 * Holds one ad entry built either from a server JSON object or from a Parcel, and writes itself
 * back to a Parcel so it can move between Android components. The JSON constructor sets the valid
 * flag once. The Parcel path restores that flag rather than re-checking it. Callers test isValid
 * or isEmpty before showing the ad, and use isImgAd to choose between the text and image forms.
 */
package com.fenbera.w2u.admore;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenbera.w2u.utils.AppLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class AdMoreItem implements Parcelable {
    private static final String TAG = AdMoreItem.class.getSimpleName();
    public static final byte TYPE_OF_TEXT = 0;
    public static final byte TYPE_OF_IMAGE = 1;

    /**
     * Read-only set used both while parsing and in getType; a type byte outside it marks the item
     * invalid or makes getType throw.
     */
    public static final Set<Byte> ALLOWED_TYPES = Collections.unmodifiableSet(new HashSet<Byte>() {
        {
            add(TYPE_OF_TEXT);
            add(TYPE_OF_IMAGE);
        }
    });
    private String titleAd;
    private String subtitleAd;
    private String bodyAd;
    private String linkAd;
    private String imgLink;
    private byte type;
    private boolean valid;

    /**
     * Keys "t", "b" and "l" are required: a missing one makes getString throw, the catch logs it
     * and valid stays false, while fields read before the failure keep their values. "s" and "i"
     * fall back to empty strings, and a missing "type" means text.
     */
    public AdMoreItem(JSONObject ad) {
        valid = false;
        if (ad == null) {
            return;
        }

        try {
            titleAd = ad.getString("t");
            bodyAd = ad.getString("b");
            linkAd = ad.getString("l");
            subtitleAd = ad.optString("s", "");
            imgLink = ad.optString("i", "");
            type = (byte)ad.optInt("type", TYPE_OF_TEXT);
            if (!ALLOWED_TYPES.contains(type)) {
                throw new Exception("Type of ad is not valid.");
            }
            valid = true;
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field, and the stored valid byte is trusted as written.
     */
    public AdMoreItem(Parcel source) {
        titleAd = source.readString();
        subtitleAd = source.readString();
        bodyAd = source.readString();
        linkAd = source.readString();
        imgLink = source.readString();
        type = source.readByte();
        valid = source.readByte() == 1;
    }
    public String getTitleAd() {
        return titleAd;
    }

    public String getSubtitleAd() {
        return subtitleAd;
    }

    public String getBodyAd() {
        return bodyAd;
    }

    public String getLinkAd() {
        return linkAd;
    }

    public String getImgLink() {
        return imgLink;
    }

    /**
     * Checks the type again, so an item restored from a Parcel with an unknown type byte is
     * refused here too.
     */
    public int getType() throws Exception {
        if (!ALLOWED_TYPES.contains(type)) {
            throw new Exception("Type of ad is not valid.");
        }
        return type;
    }

    /**
     * Any type failure counts as not an image, so callers fall back to the text form.
     */
    public boolean isImgAd() {
        try {
            return getType() == TYPE_OF_IMAGE;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEmpty() {
        return !valid;
    }

    public static final Creator<AdMoreItem> CREATOR = new Creator() {
        @Override
        public AdMoreItem createFromParcel(Parcel source) {
            return new AdMoreItem(source);
        }

        @Override
        public AdMoreItem[] newArray(int size) {
            return new AdMoreItem[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titleAd);
        dest.writeString(subtitleAd);
        dest.writeString(bodyAd);
        dest.writeString(linkAd);
        dest.writeString(imgLink);
        dest.writeByte(type);
        dest.writeByte((byte) (valid ? 1 : 0));
    }
}
