package com.ellarex.androidapp.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts the private data with AES, keyed from a timestamp. */
public final class PrivateDataCipher {
  private PrivateDataCipher() {
  }

  /** AES/CBC of the data under the SHA-256 of the timestamp, as Base64; "" when it can't. */
  public static String encrypt(String data, long timestamp) {
    try {
      byte[] key = MessageDigest.getInstance("SHA-256")
          .digest(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
          new IvParameterSpec(Arrays.copyOfRange(key, 16, 32)));
      return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) {
      return "";
    }
  }
}
