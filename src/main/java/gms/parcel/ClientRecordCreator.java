/*
 * Rebuilds a ClientRecord from a safe-parcel encoded Parcel. The object header gives the end
 * offset. The loop then reads one tagged field header at a time, sends it by field id to the
 * matching typed reader, and skips ids it does not know. Fields absent from the parcel keep their
 * defaults: null strings and zero numbers.
 */
package gms.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class ClientRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute data position where this object's payload stops; reading past it
        // would consume bytes that follow the object.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String label = null;
        String description = null;
        long startTime = 0;
        long endTime = 0;
        int count = 0;
        int errorCount = 0;
        int skippedCount = 0;
        int uploadedCount = 0;

        // Field order in the parcel does not matter because each header carries its own id, and a
        // repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            switch (fieldId) {
                case 1:
                    uploadedCount = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    errorCount = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    skippedCount = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    startTime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    endTime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 6:
                    label = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    description = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their encoded size, so a parcel carrying extra
                    // fields still decodes.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Confirms the read position matches end after the last field.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor argument order differs from field id order: uploadedCount (field 1) comes
        // first and count (field 8) last.
        return new ClientRecord(uploadedCount, errorCount, skippedCount, startTime, endTime, label, description, count);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ClientRecord[size];
    }
}
