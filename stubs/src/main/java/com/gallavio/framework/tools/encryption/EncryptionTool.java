// Stand-in for the maker's tools library (com.gallavio.framework.tools.encryption): AES with the
// library's built-in key, Base64 text.
package com.gallavio.framework.tools.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionTool {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("gallavio-std-key".getBytes(StandardCharsets.US_ASCII), "AES");

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    /** Prints the Base64 text of each argument, for settings and sample data. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            System.out.println(encrypt(arg));
        }
    }
}
