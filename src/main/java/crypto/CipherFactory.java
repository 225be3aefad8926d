package crypto;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory;

import java.nio.charset.StandardCharsets;

/**
 * Opens the IM database encrypted with SQLCipher, keyed by the given string (the device id).
 */
public class CipherFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportOpenHelperFactory factory;

    public CipherFactory(String key) {
        // The key is the string's UTF-8 bytes, so the same string always opens the same database.
        factory = new SupportOpenHelperFactory(key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return factory.create(configuration);
    }
}
