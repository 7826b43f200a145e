package app.media2.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption under a public key given as Base64 X.509 (PEM body, line breaks allowed), with
 * PKCS#1 v1.5 padding; the cipher text comes back as Base64 without line breaks.
 */
public final class RsaEncryptor {
    private RsaEncryptor() {
    }

    public static String encrypt(String content, String key) throws Exception {
        byte[] keyBytes = Base64.decode(key.replaceAll("\\s", ""), Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
