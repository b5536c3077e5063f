/*
 * Provides two static string helpers: one Base64-decodes a string and AES-decrypts it with a key
 * and IV fixed in the code, the other returns the hex SHA-256 digest of a string. Both catch every
 * exception and return a fallback value instead of throwing.
 */
package bririlin.schuecalmobileapp.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * Returns null on any failure, such as malformed Base64, bad padding after decryption or a
     * null argument, since each of these throws inside the try block.
     */
    public static String decryptQRCode(String keyEnc){

        try{
                // iv
                byte[] ivBuffer = ("0123456789123456").getBytes("UTF-8");
                IvParameterSpec iv = new IvParameterSpec(ivBuffer);
    
                // key
                byte[] keyBuffer = ("01234567891234560123456789123456").getBytes("UTF-8");
                // The 32-character string gives 32 bytes and so a 256-bit AES key; the IV above
                // gives 16 bytes, the block size CBC mode needs.
                SecretKeySpec key = new SecretKeySpec(keyBuffer, "AES");
    
                // cipher
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                // The decrypted bytes are turned into a String with the platform default charset.
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
    
                // decrypt
                byte[] decryptedEncrypted = cipher.doFinal(Base64.decode(keyEnc.getBytes("UTF-8"), Base64.DEFAULT));
    
                // convert to string
                return new String(decryptedEncrypted);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        return null;
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if hashing throws.
     */
    public static String SHA256(String stringToHash) {

        String hashtext = "";

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");

            byte[] thedigest;

            thedigest = md.digest(stringToHash.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < thedigest.length; i++) {
                // Masking with 0xff turns a byte of -1 into "ff" rather than "ffffffff".
                String hex = Integer.toHexString(0xff & thedigest[i]);
                // Pads one-digit values, so 0x0a becomes "0a" and every byte adds exactly two
                // characters.
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }

            hashtext = hexString.toString();

        } catch (Exception e) {
            Log.e("EncryptionHelper",
                    "Problem beim Zugriff auf den Service", e);

        }

        return hashtext;
    }
}
