/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex digits, or null when no
 * MD5 provider is available.
 */
package tj.formula55.global.passcodelock;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    public static String getMd5Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            byte[] hashBytes = digest.digest(text.getBytes());
            BigInteger number = new BigInteger(1, hashBytes);

            // BigInteger drops leading zero digits; a digest whose first byte is 0x0f prints as 31
            // digits, and the loop restores the missing 0.
            String hash = number.toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }
}
