/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. Each call first derives a key from the passphrase into the shared
 * static key field, then initializes its cipher with it. Any failure is printed and reported as an
 * empty string.
 */
package app;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static SecretKeySpec key;

    /**
     * Hashes the UTF-8 passphrase with SHA-1, which gives 20 bytes, and keeps 16 of them as an
     * AES-128 key.
     */
    private static void deriveKey(String myKey) {
        try {
            byte[] key_bytes = myKey.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key_bytes = sha.digest(key_bytes);
            key_bytes = Arrays.copyOf(key_bytes, 16); // use only first 128 bit
            key = new SecretKeySpec(key_bytes, "AES");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static String encrypt(String text, String myKey) {
        try {
            deriveKey(myKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = text.getBytes("UTF-8");
            // Padding rounds up to whole 16-byte blocks: 5 bytes of text give 16 bytes (24 Base64
            // characters), and 16 bytes give 32, since a full block of padding is added.
            byte[] encrypted = cipher.doFinal(bytes);
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }
        return "";
    }

    public static String decrypt(String text, String myKey) {
        try {
            deriveKey(myKey);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed Base64 or a failed padding check throws here, so the method returns an
            // empty string.
            byte[] bytes = Base64.getDecoder().decode(text);
            byte[] decrypted = cipher.doFinal(bytes);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            System.out.println("Error while decrypting: " + e.toString());
        }
        return "";
    }
}
