/*
 * Decodes a SessionConfig from safe-parcel data, including a nested ConfigInfo decoded through
 * ConfigInfo.CREATOR. The loop walks tagged fields until the object's end offset. It fills a
 * nested parcelable, two booleans, an int and two int arrays, and skips unrecognized ids.
 */
package gms.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class SessionConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Object fields default to null, so a parcel without fields 1, 4 or 6 yields a null
        // configInfo or null arrays rather than empty ones.
        ConfigInfo configInfo = null;
        int limit = 0;
        boolean enabled = false;
        boolean secondaryEnabled = false;
        int[] primaryIds = null;
        int[] secondaryIds = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            switch (fieldId) {
                case 1:
                    // The nested object's bytes lie inside this field, and reading continues after
                    // them with the next field header.
                    configInfo = SafeParcelReader.createParcelable(parcel, header, ConfigInfo.CREATOR);
                    break;
                case 2:
                    enabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondaryEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    primaryIds = SafeParcelReader.createIntArray(parcel, header);
                    break;
                case 5:
                    limit = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    secondaryIds = SafeParcelReader.createIntArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order follows field ids except for limit (field 5), which is passed between
        // primaryIds (field 4) and secondaryIds (field 6).
        return new SessionConfig(configInfo, enabled, secondaryEnabled, primaryIds, limit, secondaryIds);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SessionConfig[size];
    }
}
