/*
 * Wraps a symmetric key kept in the device key store under the alias BuildConfig.ENC_KEY, creating
 * it on first use, and encrypts or decrypts strings with it. Every failure is turned into an empty
 * string.
 */
package com.belvivan.Util;

import android.content.Context;

import com.belvivan.BuildConfig;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import javax.crypto.SecretKey;

public class EncryptData {

    private final SecretKey key;

    /**
     * The key is resolved once per instance; because it is generated only when the alias is
     * absent, later instances reuse it and can decrypt earlier output.
     */
    public EncryptData(Context content) {

        Store store = new Store(content);
        if (!store.hasKey(BuildConfig.ENC_KEY)) {
            key = store.generateSymmetricKey(BuildConfig.ENC_KEY, null);
        } else key = store.getSymmetricKey(BuildConfig.ENC_KEY, null);
    }

    public String encrypt(String data) {
        String encData = "";
        if (data == null||data.isEmpty()) return encData;

        try {
            Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
            String encrypteData  = crypto.encrypt(data, key);
            if (encrypteData !=null) {
                encData =encrypteData;
            }
        } catch (Exception e) {
            // Encryption failure yields an empty string
        }
        return encData;
    }

    public String decrypt(String data) {
        String decData = "";
        // The literal text "null" counts as no data, and a decrypted "null" is also mapped to an
        // empty string, so an empty result covers absent, failed and "null" values alike.
        if (data == null||data.trim().isEmpty()||data.equals("null")) return decData;
        try {
            Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
            String decDataRaw = crypto.decrypt(data, key);
            if (decDataRaw != null&&!decDataRaw.equals("null")) {
                decData = decDataRaw;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decData;
    }
}
