/*
 * Encrypts short strings with an RSA public key written in the XML RSAKeyValue form, which carries
 * the modulus and exponent as Base64 elements. decodePublicKeyFromXml pulls both values out with
 * StringUtil.getMiddle and builds a PublicKey. encryptData applies the embedded key with PKCS#1
 * v1.5 padding and returns the ciphertext as Base64 text.
 */
package com.cynenix.mirhythm.util;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSAHelper {
    public static PublicKey decodePublicKeyFromXml(String encodedXml) throws Exception {
        encodedXml = encodedXml.replaceAll("\r","");
        encodedXml = encodedXml.replaceAll("\n","");
        String modulusBase64;
        BigInteger modulusInt = null;
        modulusBase64 = StringUtil.getMiddle(encodedXml, "<Modulus>", "</Modulus>");
        byte[] modulusBytes = Base64.decode(modulusBase64, Base64.DEFAULT);
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80
        // or more does not make the modulus negative.
        modulusInt = new BigInteger(1, modulusBytes);
        BigInteger expoInt = null;
        String expoBase64;
        expoBase64 = StringUtil.getMiddle(encodedXml, "<Exponent>", "</Exponent>");
        byte[] expoBytes = Base64.decode(expoBase64, Base64.DEFAULT);
        expoInt = new BigInteger(1, expoBytes);
        RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modulusInt, expoInt);
        PublicKey publicKey = null;
        try {
            KeyFactory keyFac = KeyFactory.getInstance("RSA");
            publicKey = keyFac.generatePublic(rsaPubKey);
        } catch (Exception e) {
            publicKey = null;
        }
        return publicKey;
    }

    public static String encryptData(String content) throws Exception {
        String publicKeyXml = "<RSAKeyValue><Modulus>r7Ao+BdYNL4upEQww62Ihs7KmHU8IoGJNW532+1xGqpbJbBxJBDu7KHAhfaNzEWv5xDf8bZIk7eBCBX92l7lyzf8IlniwVBwAHl2ftT+1Zvk5MmDQFeEaLfgHcydHVYK0z1oKzbcraO9/6/5v15fNRdHIiT2a/LjjBQusEMTXz8=</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
        PublicKey pubKey = decodePublicKeyFromXml(publicKeyXml);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        // PKCS#1 v1.5 fits at most the key length in bytes minus 11 per block, so longer UTF-8
        // content makes doFinal throw. Base64.DEFAULT output contains line breaks.
        byte[] data = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        String encodedContent = Base64.encodeToString(data, Base64.DEFAULT);
        return encodedContent;
    }
}
