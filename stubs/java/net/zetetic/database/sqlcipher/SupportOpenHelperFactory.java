// Stand-in for SQLCipher for Android's SupportOpenHelperFactory (net.zetetic:sqlcipher-android): its
// AAR's native library is built for Android and does not load on this JVM. This replacement opens
// the database through the platform's SQLite, so the file is not encrypted and the password is not
// checked; everything else (Room's open helper, schema, queries) runs for real.
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory delegate = new FrameworkSQLiteOpenHelperFactory();

    /**
     * Ignored; SQLCipher's factory uses it as the key.
     */
    public SupportOpenHelperFactory(byte[] password) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return delegate.create(configuration);
    }
}
