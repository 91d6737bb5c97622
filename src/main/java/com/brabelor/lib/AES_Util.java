/*
 * Encrypts and decrypts strings with AES in GCM mode, placing a random 12-byte IV in front of the
 * ciphertext and tag and Base64-encoding the result through Base64Coder. The raw bytes of the
 * static fields key or key2 are used directly as the AES key. They must therefore be set first,
 * and their byte length must be a valid AES key size (16, 24 or 32). decrypt reverses this layout
 * but always uses key.
 */
package com.brabelor.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_Util {
    public static String key;
    public static String key2;

    public static final int GCM_IV_LENGTH = 12;
    /**
     * This length is in bytes. It is multiplied by 8 where it is used, because GCMParameterSpec
     * takes bits, which gives 128.
     */
    public static final int GCM_TAG_LENGTH = 16;

    public static String encrypt(String stringToEncrypt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        return AES_Util.encrypt(stringToEncrypt, false);
    }

    public static String encrypt(String stringToEncrypt, boolean isKey2) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKey;
        // A null input returns an empty string instead of throwing.
        if (stringToEncrypt == null)
            return "";
        else {
            if (isKey2)
                secretKey = new SecretKeySpec(key2.getBytes(), "AES");
            else
                secretKey = new SecretKeySpec(key.getBytes(), "AES");

            // A fresh random IV is drawn for each call, since reusing an IV under the same GCM key
            // breaks its security. The IV is needed again to decrypt, so it is written into the
            // output.
            byte[] ivBytes = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH * 8, ivBytes));
            byte[] ciphertext = cipher.doFinal(stringToEncrypt.getBytes());

            // The output is the IV followed by the ciphertext, to which doFinal has appended the
            // 16-byte tag. For example, a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes before
            // Base64. String bytes use the platform default charset on both sides.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(ivBytes);
            byteArrayOutputStream.write(ciphertext);
            byteArrayOutputStream.close();
            return new String(Base64Coder.encode(byteArrayOutputStream.toByteArray()));
        }
    }

    public static String decrypt(String stringToDecrypt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte decryptByte[] = Base64Coder.decode(stringToDecrypt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(),"AES");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decryptByte);
        byte iv[] = new byte[GCM_IV_LENGTH];
        // Everything after the 12-byte IV is ciphertext plus tag. If the decoded input is shorter
        // than 12 bytes, this size is negative and the array allocation throws.
        byte ciphertext[] = new byte[decryptByte.length - GCM_IV_LENGTH];
        byteArrayInputStream.read(iv, 0, GCM_IV_LENGTH);
        byteArrayInputStream.read(ciphertext, 0, decryptByte.length - GCM_IV_LENGTH);
        byteArrayInputStream.close();
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv));
        // doFinal verifies the tag and throws AEADBadTagException, a subclass of
        // BadPaddingException, when the key, IV or data do not match.
        byte[] plaintext  = cipher.doFinal(ciphertext);
        return new String(plaintext);
    }
}
