/*
 * Keeps an RSA public key and its id in app-private SharedPreferences named RSA-PREF and uses that
 * key to encrypt byte arrays. getKey and setKey read and write the same two entries, so a key
 * stored through setKey is used by later encrypt calls.
 */
package tech.fenmeria.comm.conn.core.rsa;

import android.content.Context;
import android.content.SharedPreferences;

import crypto.RsaUtil;

import app.crypto2.Encryptor;
import app.crypto2.RsaKey;

public class InKeRsaManager implements Encryptor {
    public Context context;

    public InKeRsaManager(Context context) {
        this.context = context;
    }

    @Override
    public byte[] encrypt(byte[] input) {
        // The key is read on every call, so a key replaced through setKey takes effect on the next
        // encryption.
        RsaKey key = getKey();

        final String publicKey = key.publicKey;
        // The input is encoded with the public key, that result is decoded to bytes, and those
        // bytes are then passed with the input to RsaUtil.encrypt.
        final String randomTokenEncoded = RsaUtil.encode(publicKey, input);

        // Any exception from decoding or encrypting is rethrown as an unchecked RuntimeException,
        // with the cause attached.
        try {
            final byte[] randomToken = RsaUtil.decode(randomTokenEncoded);
            return RsaUtil.encrypt(input, randomToken);
        } catch (Exception e) {
            throw new RuntimeException("RSA 问题", e);
        }
    }

    @Override
    public RsaKey getKey() {
        SharedPreferences pref = getPreferences();

        // When nothing has been stored yet, the built-in default key string and id 1 are returned.
        String publicKey = pref.getString("PUBLIC_KEY", "WSQpWK0QMCaQCSl3NAOLKAEKK4QXKNMLsAULqANsEWnOg/kwLblL+ffcQlj4jQ6MCtbxP8QwU1DiXlxt7ZR7qMbzTwBGe0l/YtYMD6BmAo4ffD56iugaKaV+RRNSoRjookhIRTMpSZzLWHgZqTE49jyPQYzQCzdcSiqXbSEpQ1Ie2T/1FBXsDoPYvzFo8eaXiY51KFQBCgGPD+xbzgSNKAKL");
        int publicKeyId = pref.getInt("PUBLIC_ID", 1);

        return new RsaKey(publicKeyId, publicKey);
    }

    @Override
    public void setKey(RsaKey key) {
        getPreferences()
                .edit()
                .putInt("PUBLIC_ID", key.publicId)
                .putString("PUBLIC_KEY", key.publicKey)
                .apply();
    }

    /**
     * The preferences are looked up on every call, so context must be non-null.
     */
    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("RSA-PREF", Context.MODE_PRIVATE);
    }
}
