/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS7 padding, and carries the
 * ciphertext as Base64 text. The constructor derives the key and IV once. Each encrypt or decrypt
 * call re-initialises the one shared Cipher before use, so calls on one instance must not overlap
 * across threads.
 */
package com.solnomex.utils;

import android.util.Base64;

import com.solnomex.account.MLFunc;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public class AESEncode {
    public SecretKeySpec secretKey;
    public AlgorithmParameterSpec ivSpec;
    public Cipher cipher;

    public AESEncode() throws Exception{
        // The key string is hashed with SHA-256, whose 32-byte digest gives a 256-bit AES key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(MLFunc.getEnKey().getBytes("UTF-8"));

        byte[] temp = new byte[32];
        System.arraycopy(digest.digest(), 0, temp, 0, 32);

        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        secretKey = new SecretKeySpec(temp, "AES");
        ivSpec = getIV();
    }

    public String decrypt(String encrypted) throws Exception{
        // Null or empty input returns an empty string without touching the cipher, so an empty
        // string passes through either direction unchanged.
        if(null == encrypted || "".equals(encrypted)){
            return "";
        }else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] encryptedText = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] plain = cipher.doFinal(encryptedText);
            return new String(plain, "UTF-8");
        }
    }

    public String encrypt(String plain) throws Exception{
        if(null == plain || "".equals(plain)){
            return "";
        }else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            return new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
        }
    }

    public AlgorithmParameterSpec getIV() {
        byte[] iv = new byte[16];//16个位置的是0
        return new IvParameterSpec(iv);
    }
}
