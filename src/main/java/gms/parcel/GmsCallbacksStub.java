/*
 * Binder receiving side for the IGmsCallbacks interface. dispatchTransaction unmarshals each
 * incoming transaction by code and forwards the arguments to the abstract callback methods that a
 * subclass implements. Codes 1 and 3 carry a status code, a binder and a typed object, while code
 * 2 carries a status code and a Bundle.
 */
package gms.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.x_2;

import stub.BinderStub;
import stub.ParcelHelper;

public abstract class GmsCallbacksStub extends BinderStub implements GmsCallbacks {
    public GmsCallbacksStub() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    // Unknown codes are reported as not handled, and nothing is written to reply.
                    return false;
                }
                // Arguments must be read in the same order the sending side wrote them: int,
                // binder, then typed object.
                int statusCode = data.readInt();
                IBinder binder = data.readStrongBinder();
                x_2 connectionInfo = ParcelHelper.readTypedObject(data, x_2.CREATOR);
                onPostInitCompleteWithConnectionInfo(statusCode, binder, connectionInfo);
            } else {
                int statusCode = data.readInt();
                Bundle resultBundle = ParcelHelper.readTypedObject(data, Bundle.CREATOR);
                onAccountValidationComplete(statusCode, resultBundle);
            }
        } else {
            int statusCode = data.readInt();
            IBinder binder = data.readStrongBinder();
            Bundle bundle = ParcelHelper.readTypedObject(data, Bundle.CREATOR);
            onPostInitComplete(statusCode, binder, bundle);
        }
        // Every handled code writes the no-exception marker before returning true, even though no
        // result value follows.
        reply.writeNoException();
        return true;
    }
}
