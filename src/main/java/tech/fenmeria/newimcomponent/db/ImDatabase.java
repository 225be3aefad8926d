/*
 * Declares the abstract Room database with its DAO accessor, plus the migrations that carry an
 * existing file from schema version 1 up to 5. Room runs them in version order on an older file.
 * Each one issues raw SQL only, so its column types, nullability, defaults and index names must
 * match the schema that the implementation checks in validateMigration.
 */
package tech.fenmeria.newimcomponent.db;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.im.repo.ImDao;

public abstract class ImDatabase extends RoomDatabase {

    /**
     * The subclass implements this by building the DAO once and returning that same instance on
     * every later call.
     */
    public abstract ImDao getImDao();

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite lets ALTER TABLE add a NOT NULL column only when it has a non-null default,
            // so existing rows receive 0.
            database.execSQL("ALTER TABLE conversations ADD COLUMN isLastMsgLocal INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'user_info' ('autoId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "'uid' INTEGER NOT NULL," +
                    "'nick' TEXT," +
                    "'portrait' TEXT," +
                    "'originDataString' TEXT)");
            // The index name matters because validation compares index names as well as columns.
            database.execSQL("CREATE UNIQUE INDEX 'index_user_info_uid' ON 'user_info' ('uid')");
            database.execSQL("ALTER TABLE conversations ADD COLUMN topSign INTEGER NOT NULL DEFAULT 0");
        }
    };

    public static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE conversations ADD COLUMN undisturbedSign INTEGER NOT NULL DEFAULT 0");
            // draft is nullable, so rows that existed before this step read it as null.
            database.execSQL("ALTER TABLE conversations ADD COLUMN draft TEXT");
        }
    };

    public static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'message_status' ('autoId' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
                    "'hostUid' INTEGER NOT NULL," +
                    "'messageId' INTEGER NOT NULL," +
                    "'conversationType' INTEGER NOT NULL," +
                    "'targetId' INTEGER NOT NULL," +
                    "'createTime' INTEGER NOT NULL," +
                    "'recallStatus' INTEGER NOT NULL," +
                    "'versionId' INTEGER NOT NULL)");
            // This is unique on messageId, so a second row with the same messageId is rejected.
            database.execSQL("CREATE UNIQUE INDEX 'index_message_status_messageId' ON 'message_status' ('messageId')");
            database.execSQL("CREATE INDEX 'index_message_status_versionId' ON 'message_status' ('versionId')");
        }
    };
}
