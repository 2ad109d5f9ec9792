// Stand-in for the barcode value (shipped obfuscated as a2.a) that the com.notbytes.barcode_reader library returns:
// a Parcelable whose field c holds the decoded text.
package a2;

import android.os.Parcel;
import android.os.Parcelable;

public class a implements Parcelable {

    public static final Creator<a> CREATOR = new Creator<a>() {
        @Override
        public a createFromParcel(Parcel in) {
            return new a(in.readString());
        }

        @Override
        public a[] newArray(int size) {
            return new a[size];
        }
    };

    /** The decoded text. */
    public final String c;

    public a(String c) {
        this.c = c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(c);
    }
}
