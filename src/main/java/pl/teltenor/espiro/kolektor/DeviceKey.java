/*
 * Derives a per-install identifier and an 8-byte key from it. The constructor first makes sure a
 * random UUID is stored in the package-named private preferences. It then picks an identifier: on
 * SDK below 29 it takes the MEID or IMEI, or the stored UUID when READ_PHONE_STATE is not granted.
 * Otherwise, or when that step fails, it uses ANDROID_ID, and as a last resort the constant "Dummy
 * ID". The chosen string is hashed with SHA-1 and MD5, and two CRC32 values over those digests
 * fill the key, which toString renders as grouped hex.
 */
package pl.teltenor.espiro.kolektor;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.zip.CRC32;

import app.logging.Logger;

public class DeviceKey
{
    /**
     * Equals 255; keeps only the lowest byte of a shifted CRC value.
     */
    private static final long BYTE_MASK = Long.parseLong("FF", 16);

    /**
     * Even indexes hold bytes of the SHA-1 CRC and odd indexes bytes of the combined CRC; filled
     * only by the constructor.
     */
    private byte[] key = new byte[8];

    /**
     * Identifier the key was derived from; after the constructor finishes it is never empty.
     */
    private String deviceId;

    DeviceKey(Context ctx)
    {
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(),
            Context.MODE_PRIVATE);

        String id = sp.getString(ctx.getString(R.string.pref_main_dev_id), null);
        // A missing or empty value is replaced and written with commit, so the same UUID is read
        // back on every later run.
        if (TextUtils.isEmpty(id))
        {
            // Generuj id urządzenia
            id = UUID.randomUUID().toString();
            // Zapisz id urządzenia
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(ctx.getString(R.string.pref_main_dev_id), id);
            editor.commit();
        }

        try
        {
            // From SDK 29 this block is skipped, deviceId stays null and the ANDROID_ID branch
            // below supplies it.
            if (Build.VERSION.SDK_INT < 29)
            {
                final TelephonyManager t =
                        (TelephonyManager) ctx.getSystemService(
                                Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    deviceId = id;
                    Logger.logError(
                            "LicenceKey",
                            "Unable to get IMEI dueto access denied");
                }
                else if (Build.VERSION.SDK_INT >= 26)
                    deviceId =
                        (t.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                            ? t.getMeid()
                            : t.getImei();
                else
                    //noinspection deprecation
                    deviceId = t.getDeviceId();
            }
        }
        catch (final Exception e)
        {
            // A failure here leaves deviceId as it was, so the ANDROID_ID fallback below still
            // runs.
            Logger.logError("LicenceKey", "Unable to get IMEI", e);
        }

        // Try with android id
        if (TextUtils.isEmpty(deviceId))
        {
            Logger.logDebug("LicenceKey", "Attempting to get android ID...");
            deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            Logger.logDebug("LicenceKey",
                String.format("Android ID: %s", deviceId));
        }

        if (TextUtils.isEmpty(deviceId))
        {
            // Last ditch.
            Logger.logDebug("LicenceKey", "Fallback ID :(");
            // Use some fallback code.
            deviceId = "Dummy ID";
        }

        // Interleave the CRC32 of the SHA-1 digest and of the running CRC over both digests
        byte[] sha1_key = hash(deviceId, "SHA-1");
        byte[] md5_key = hash(deviceId, "MD5");
        CRC32 statsCRC32 = new CRC32();
        statsCRC32.update(sha1_key);
        // Worked example: a CRC of 0x12345678 gives key[0]=0x78, key[2]=0x56, key[4]=0x34 and
        // key[6]=0x12.
        long crc32 = statsCRC32.getValue();
        key[0] = (byte) (crc32 & BYTE_MASK);
        key[2] = (byte) ((crc32 >> 8) & BYTE_MASK);
        key[4] = (byte) ((crc32 >> 16) & BYTE_MASK);
        key[6] = (byte) ((crc32 >> 24) & BYTE_MASK);
        statsCRC32.update(md5_key);
        long crc32_md5 = statsCRC32.getValue();
        key[1] = (byte) (crc32_md5 & BYTE_MASK);
        key[3] = (byte) ((crc32_md5 >> 8) & BYTE_MASK);
        key[5] = (byte) ((crc32_md5 >> 16) & BYTE_MASK);
        key[7] = (byte) ((crc32_md5 >> 24) & BYTE_MASK);
    }

    /**
     * Digests the string's bytes in the platform default charset; an unavailable algorithm is
     * logged and rethrown as RuntimeException, which aborts the constructor.
     */
    private byte[] hash(String input, String algorithm)
    {
        MessageDigest md;
        final byte[] bytesOfMessage = input.getBytes();
        try
        {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.logError("LicenceKey", e.getMessage(), e);
            throw new RuntimeException("Can't compute licence key");
        }
        md.update(bytesOfMessage);
        return md.digest();
    }

    /**
     * Returns the identifier string, not the derived key.
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public String toString()
    {
        // Groups the bytes as 4, 4 and 8 hex digits; a negative byte such as -1 prints as FF
        // because %X formats byte arguments as unsigned.
        return String.format("%02X%02X-%02X%02X-%02X%02X%02X%02X",
            key[0],
            key[1],
            key[2],
            key[3],
            key[4],
            key[5],
            key[6],
            key[7]);
    }
}
