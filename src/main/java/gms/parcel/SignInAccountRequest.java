/*
 * Parcelable request that bundles an Account, a session id and an optional GoogleSignInAccount,
 * serialized in the safe-parcel format. writeToParcel emits fields 1 to 4 inside an object header.
 * SignInAccountRequestCreator reads the same ids back into the package-private constructor.
 */
package gms.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class SignInAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInAccountRequest> CREATOR = new SignInAccountRequestCreator();
    final int version;
    private final int sessionId;
    @Nullable
    private final GoogleSignInAccount signInAccount;
    private final Account account;

    SignInAccountRequest(int version, Account account, int sessionId, @Nullable GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.sessionId = sessionId;
        this.signInAccount = signInAccount;
    }

    public SignInAccountRequest(Account account, int sessionId, @Nullable GoogleSignInAccount signInAccount) {
        // Public callers always get version 2; only the package-private constructor, which the
        // creator uses when decoding, takes a version from outside.
        this(2, account, sessionId, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // p marks where the header was written, so finishObjectHeader can fill in the payload
        // length once all fields are written.
        int p = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.version);
        SafeParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        SafeParcelWriter.writeInt(dest, 3, this.sessionId);
        // With the false flag, a null signInAccount is left out of the parcel, and the reader then
        // keeps its null default.
        SafeParcelWriter.writeParcelable(dest, 4, this.signInAccount, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, p);
    }
}
