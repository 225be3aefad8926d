/*
 * Encrypts bytes with a public key and key id read from the private RSA-PREF shared preferences,
 * using built-in defaults when they are unset.
 */
package tech.fenmeria.tcpping.conn.utils.rsa;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.CryptoContext;
import app.crypto.CryptoTransform;

import ff.RsaUtils;

public class InKeRsaManager implements CryptoTransform {

    public Context context;

    public InKeRsaManager(Context context) {
        this.context = context;
    }

    @Override
    public CryptoContext createContext() {
        SharedPreferences preferences = getPreferences();

        String publicKey = preferences.getString("PUBLIC_KEY", "WSQpWK0QMCaQCSl3NAOLKAEKK4QXKNMLsAULqANsEWnOg/kwLblL+ffcQlj4jQ6MCtbxP8QwU1DiXlxt7ZR7qMbzTwBGe0l/YtYMD6BmAo4ffD56iugaKaV+RRNSoRjookhIRTMpSZzLWHgZqTE49jyPQYzQCzdcSiqXbSEpQ1Ie2T/1FBXsDoPYvzFo8eaXiY51KFQBCgGPD+xbzgSNKAKL");
        int publicId = preferences.getInt("PUBLIC_ID", 1);

        return new CryptoContext(publicId, publicKey);
    }

    @Override
    public byte[] transform(byte[] input) {
        // Rebuilds the context on each call, so a key stored in preferences takes effect from the
        // next call; the key given to encrypt comes from RsaUtils.deriveKey on the stored key and
        // the input.
        CryptoContext context = createContext();

        String randomStr = RsaUtils.deriveKey(context.publicKey, input);

        try {
            byte[] data = RsaUtils.encrypt(input, RsaUtils.parseKey(randomStr));
            return data;
        } catch (Exception e) {
            throw new RuntimeException("RSA 问题", e);
        }
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("RSA-PREF", Context.MODE_PRIVATE);
    }
}
