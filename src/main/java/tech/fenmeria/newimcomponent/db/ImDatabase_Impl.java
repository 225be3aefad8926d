/*
 * Concrete Room database that opens the SQLite file through the configured open-helper factory and
 * supplies the callbacks Room drives on it. Those callbacks create every table on a fresh file,
 * drop them, check the schema after migrations and, on open, record the database and start the
 * invalidation tracker. Four tables are handled, and their names are repeated in the create, drop,
 * clear, validate and tracker code, so adding or renaming a table means editing each place. The
 * DAO is built lazily against this instance and shared by all callers.
 */
package tech.fenmeria.newimcomponent.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.im.repo.ChatDaoImpl;
import app.im.repo.ImDao;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImDatabase_Impl extends ImDatabase {
  // The cached DAO is volatile so that the unlocked read in getImDao sees an instance fully
  // published by the locked write.
  public volatile ImDao _imDao;

  // Room calls this when the database is first needed; the returned helper opens the named file
  // and routes create, migrate and open events into the RoomOpenHelper callback built here.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 6 passed to the delegate is the schema version a new file is created at and that an
    // existing file is compared against on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This runs only for a file that has no schema yet; its columns and indices must agree
        // exactly with validateMigration, since a migrated file is checked against the same
        // description.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`autoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hostUid` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `conversationType` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `versionId` INTEGER NOT NULL, `topSign` INTEGER NOT NULL, `undisturbedSign` INTEGER NOT NULL, `originDataString` TEXT, `isLastMsgLocal` INTEGER NOT NULL, `draft` TEXT)");
        // Uniqueness over (hostUid, targetId, conversationType) allows only one conversation row
        // per host, target and type.
        _db.execSQL("CREATE UNIQUE INDEX `index_conversations_hostUid_targetId_conversationType` ON `conversations` (`hostUid`, `targetId`, `conversationType`)");
        _db.execSQL("CREATE  INDEX `index_conversations_versionId` ON `conversations` (`versionId`)");
        _db.execSQL("CREATE  INDEX `index_conversations_unreadCount` ON `conversations` (`unreadCount`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`autoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hostUid` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `conversationType` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `sequenceId` INTEGER NOT NULL, `versionId` INTEGER NOT NULL, `originDataString` TEXT, `isLocal` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_chat_messages_hostUid_targetId_conversationType` ON `chat_messages` (`hostUid`, `targetId`, `conversationType`)");
        // Uniqueness over the pair (messageId, sequenceId) means a messageId may repeat only with
        // a different sequenceId.
        _db.execSQL("CREATE UNIQUE INDEX `index_chat_messages_messageId_sequenceId` ON `chat_messages` (`messageId`, `sequenceId`)");
        _db.execSQL("CREATE  INDEX `index_chat_messages_sequenceId` ON `chat_messages` (`sequenceId`)");
        _db.execSQL("CREATE  INDEX `index_chat_messages_versionId` ON `chat_messages` (`versionId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user_info` (`autoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `nick` TEXT, `portrait` TEXT, `originDataString` TEXT)");
        _db.execSQL("CREATE UNIQUE INDEX `index_user_info_uid` ON `user_info` (`uid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message_status` (`autoId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hostUid` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `conversationType` INTEGER NOT NULL, `targetId` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `recallStatus` INTEGER NOT NULL, `versionId` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_message_status_messageId` ON `message_status` (`messageId`)");
        _db.execSQL("CREATE  INDEX `index_message_status_versionId` ON `message_status` (`versionId`)");
        // Room keeps the schema identity hash in row 42 of room_master_table; on later opens
        // RoomOpenHelper compares it with the hash passed to its constructor and refuses to open
        // the file if they differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2579c28e0d83e527e2ad93a0de0bc570\")");
      }

      // Room uses this when it recreates the file instead of migrating; it drops only the four
      // entity tables, after which createAllTables rebuilds them.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `conversations`");
        _db.execSQL("DROP TABLE IF EXISTS `chat_messages`");
        _db.execSQL("DROP TABLE IF EXISTS `user_info`");
        _db.execSQL("DROP TABLE IF EXISTS `message_status`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks registered on the database builder and is null when none
        // were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is initialised before user callbacks run,
        // so any query those callbacks issue in onOpen finds the database ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Room calls this after migrations have run; for each table it builds the expected schema,
      // compares it with TableInfo.read of the real file, and on the first mismatch throws
      // IllegalStateException carrying both descriptions, which stops the open.
      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(12);
        // The Column arguments are name, type affinity, not-null flag and primary-key position; 1
        // marks autoId as the only key column, and 0 marks a column outside the key.
        _columnsConversations.put("autoId", new TableInfo.Column("autoId", "INTEGER", true, 1));
        _columnsConversations.put("hostUid", new TableInfo.Column("hostUid", "INTEGER", true, 0));
        _columnsConversations.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsConversations.put("conversationType", new TableInfo.Column("conversationType", "INTEGER", true, 0));
        _columnsConversations.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
        _columnsConversations.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0));
        _columnsConversations.put("versionId", new TableInfo.Column("versionId", "INTEGER", true, 0));
        _columnsConversations.put("topSign", new TableInfo.Column("topSign", "INTEGER", true, 0));
        _columnsConversations.put("undisturbedSign", new TableInfo.Column("undisturbedSign", "INTEGER", true, 0));
        // notNull is false here because the create statement gives originDataString no NOT NULL
        // constraint.
        _columnsConversations.put("originDataString", new TableInfo.Column("originDataString", "TEXT", false, 0));
        _columnsConversations.put("isLastMsgLocal", new TableInfo.Column("isLastMsgLocal", "INTEGER", true, 0));
        _columnsConversations.put("draft", new TableInfo.Column("draft", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        // Index names, uniqueness and column order all take part in the comparison, so an index
        // created under a different name by a migration fails this check.
        final HashSet<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(3);
        _indicesConversations.add(new TableInfo.Index("index_conversations_hostUid_targetId_conversationType", true, Arrays.asList("hostUid","targetId","conversationType")));
        _indicesConversations.add(new TableInfo.Index("index_conversations_versionId", false, Arrays.asList("versionId")));
        _indicesConversations.add(new TableInfo.Index("index_conversations_unreadCount", false, Arrays.asList("unreadCount")));
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        final TableInfo _existingConversations = TableInfo.read(_db, "conversations");
        if (! _infoConversations.equals(_existingConversations)) {
          throw new IllegalStateException("Migration didn't properly handle conversations(tech.fenmeria.newimcomponent.db.table.ConversationTableEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMessages = new HashMap<String, TableInfo.Column>(10);
        _columnsChatMessages.put("autoId", new TableInfo.Column("autoId", "INTEGER", true, 1));
        _columnsChatMessages.put("hostUid", new TableInfo.Column("hostUid", "INTEGER", true, 0));
        _columnsChatMessages.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0));
        _columnsChatMessages.put("conversationType", new TableInfo.Column("conversationType", "INTEGER", true, 0));
        _columnsChatMessages.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsChatMessages.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsChatMessages.put("sequenceId", new TableInfo.Column("sequenceId", "INTEGER", true, 0));
        _columnsChatMessages.put("versionId", new TableInfo.Column("versionId", "INTEGER", true, 0));
        _columnsChatMessages.put("originDataString", new TableInfo.Column("originDataString", "TEXT", false, 0));
        _columnsChatMessages.put("isLocal", new TableInfo.Column("isLocal", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessages = new HashSet<TableInfo.Index>(4);
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_hostUid_targetId_conversationType", false, Arrays.asList("hostUid","targetId","conversationType")));
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_messageId_sequenceId", true, Arrays.asList("messageId","sequenceId")));
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_sequenceId", false, Arrays.asList("sequenceId")));
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_versionId", false, Arrays.asList("versionId")));
        final TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages);
        final TableInfo _existingChatMessages = TableInfo.read(_db, "chat_messages");
        if (! _infoChatMessages.equals(_existingChatMessages)) {
          throw new IllegalStateException("Migration didn't properly handle chat_messages(tech.fenmeria.newimcomponent.db.table.ChatMsgTableEntity).\n"
                  + " Expected:\n" + _infoChatMessages + "\n"
                  + " Found:\n" + _existingChatMessages);
        }
        // user_info expects exactly the columns and unique uid index that MIGRATION_2_3 creates,
        // so that migration and this check must change together.
        final HashMap<String, TableInfo.Column> _columnsUserInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsUserInfo.put("autoId", new TableInfo.Column("autoId", "INTEGER", true, 1));
        _columnsUserInfo.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0));
        _columnsUserInfo.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
        _columnsUserInfo.put("portrait", new TableInfo.Column("portrait", "TEXT", false, 0));
        _columnsUserInfo.put("originDataString", new TableInfo.Column("originDataString", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserInfo = new HashSet<TableInfo.Index>(1);
        _indicesUserInfo.add(new TableInfo.Index("index_user_info_uid", true, Arrays.asList("uid")));
        final TableInfo _infoUserInfo = new TableInfo("user_info", _columnsUserInfo, _foreignKeysUserInfo, _indicesUserInfo);
        final TableInfo _existingUserInfo = TableInfo.read(_db, "user_info");
        if (! _infoUserInfo.equals(_existingUserInfo)) {
          throw new IllegalStateException("Migration didn't properly handle user_info(tech.fenmeria.newimcomponent.db.table.UserInfoTableEntity).\n"
                  + " Expected:\n" + _infoUserInfo + "\n"
                  + " Found:\n" + _existingUserInfo);
        }
        // message_status mirrors MIGRATION_4_5: eight not-null columns and two indices, of which
        // only the messageId index is unique.
        final HashMap<String, TableInfo.Column> _columnsMessageStatus = new HashMap<String, TableInfo.Column>(8);
        _columnsMessageStatus.put("autoId", new TableInfo.Column("autoId", "INTEGER", true, 1));
        _columnsMessageStatus.put("hostUid", new TableInfo.Column("hostUid", "INTEGER", true, 0));
        _columnsMessageStatus.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0));
        _columnsMessageStatus.put("conversationType", new TableInfo.Column("conversationType", "INTEGER", true, 0));
        _columnsMessageStatus.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 0));
        _columnsMessageStatus.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsMessageStatus.put("recallStatus", new TableInfo.Column("recallStatus", "INTEGER", true, 0));
        _columnsMessageStatus.put("versionId", new TableInfo.Column("versionId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageStatus = new HashSet<TableInfo.Index>(2);
        _indicesMessageStatus.add(new TableInfo.Index("index_message_status_messageId", true, Arrays.asList("messageId")));
        _indicesMessageStatus.add(new TableInfo.Index("index_message_status_versionId", false, Arrays.asList("versionId")));
        final TableInfo _infoMessageStatus = new TableInfo("message_status", _columnsMessageStatus, _foreignKeysMessageStatus, _indicesMessageStatus);
        final TableInfo _existingMessageStatus = TableInfo.read(_db, "message_status");
        if (! _infoMessageStatus.equals(_existingMessageStatus)) {
          throw new IllegalStateException("Migration didn't properly handle message_status(tech.fenmeria.newimcomponent.db.table.MsgStatusTableEntity).\n"
                  + " Expected:\n" + _infoMessageStatus + "\n"
                  + " Found:\n" + _existingMessageStatus);
        }
      }
    }, "2579c28e0d83e527e2ad93a0de0bc570", "1369a70dfe6a184aabd1b8086bddf813");
    // The two strings after the delegate are the identity hash that createAllTables writes and a
    // second hash RoomOpenHelper also accepts when checking an existing file; the helper
    // configured here needs only the file name and that callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the builder decides which SQLite implementation opens the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // The deletes run synchronously, so a call on the main thread throws before the file is
    // touched.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or, if one delete
      // fails, the whole transaction is rolled back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `conversations`");
      _db.execSQL("DELETE FROM `chat_messages`");
      _db.execSQL("DELETE FROM `user_info`");
      _db.execSQL("DELETE FROM `message_status`");
      super.setTransactionSuccessful();
    } finally {
      // The cleanup sits in finally, so it runs even when a delete has thrown.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped while a caller's outer
      // transaction is still open, and freed pages are then not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // These are the table names watched for change notifications; they must match the real table
    // names for observers to hear about writes.
    return new InvalidationTracker(this, "conversations","chat_messages","user_info","message_status");
  }

  @Override
  public ImDao getImDao() {
    // Once the DAO exists, this path returns it without taking the lock.
    if (_imDao != null) {
      return _imDao;
    } else {
      synchronized(this) {
        // The null check is repeated under the lock so that two threads that both saw null still
        // create only one ChatDaoImpl.
        if(_imDao == null) {
          _imDao = new ChatDaoImpl(this);
        }
        return _imDao;
      }
    }
  }
}
