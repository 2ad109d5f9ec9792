/*
 * Decodes a ConfigInfo from safe-parcel data. After the object header fixes the end offset, each
 * field header is read and routed by id to a boolean or int reader. Ids 1 to 5 map to version,
 * enabled, secondaryEnabled, interval and limit, and any other id is skipped. Missing fields stay
 * false or zero.
 */
package gms.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class ConfigInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        boolean secondaryEnabled = false;
        int interval = 0;
        int limit = 0;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // The nested inequality checks act as a switch on fieldId; the skip branch is reached
            // only when none of ids 1 to 5 matched.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                SafeParcelReader.skipUnknownField(parcel, header);
                            } else {
                                limit = SafeParcelReader.readInt(parcel, header);
                            }
                        } else {
                            interval = SafeParcelReader.readInt(parcel, header);
                        }
                    } else {
                        secondaryEnabled = SafeParcelReader.readBoolean(parcel, header);
                    }
                } else {
                    enabled = SafeParcelReader.readBoolean(parcel, header);
                }
            } else {
                version = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // version is passed first, matching field id 1, although its local was declared last.
        return new ConfigInfo(version, enabled, secondaryEnabled, interval, limit);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConfigInfo[size];
    }
}
