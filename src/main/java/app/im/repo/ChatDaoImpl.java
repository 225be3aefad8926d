/*
 * Maps four SQLite tables (chat_messages, conversations, user_info and message_status) to and from
 * their record objects on top of one Room database handle. The constructor prepares reusable
 * insert, update and delete statements with fixed SQL. Each query method instead takes a pooled
 * RoomSQLiteQuery, binds its arguments by position, and maps rows through column indexes looked up
 * by name. Every query method closes its cursor and releases its query in a finally block. Writes
 * follow a single pattern: begin a transaction, run the statement or the inherited logic, mark the
 * transaction successful, then end it in finally so that an exception rolls the work back. The SQL
 * string, not the parameter names, shows which column each argument filters.
 */
package app.im.repo;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.chat.model.ChatMessageRecord;
import app.chat.model.ConversationRecord;
import app.chat.model.MessageStatusRecord;
import app.chat.model.UserInfoRecord;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Room-generated implementation of {@link ImDao}; every write runs inside its own transaction.
 */
public final class ChatDaoImpl extends ImDao {
  /**
   * Database that every method runs on. Reads go through query(), and writes are bracketed by its
   * beginTransaction/endTransaction pair. Every adapter and shared statement below is bound to
   * this same instance.
   */
  public final RoomDatabase __db;

  /**
   * Cached compiled INSERT OR REPLACE for chat_messages. insert(list) binds and executes it once
   * per element, and insertAndReturnId returns the row id of the single row it writes.
   */
  public final EntityInsertionAdapter<ChatMessageRecord> __insertionAdapterOfChatMessageRecord;

  /**
   * Insert-or-replace adapter for conversations, used by both insertConversation and
   * updateConversations. Both therefore replace a conflicting row instead of editing it in place.
   */
  public final EntityInsertionAdapter<ConversationRecord> __insertionAdapterOfConversationRecord;

  /**
   * Insert-or-replace adapter for user_info, used by insertUser and updateUsers.
   */
  public final EntityInsertionAdapter<UserInfoRecord> __insertionAdapterOfUserInfoRecord;

  /**
   * Insert-or-replace adapter for message_status, used by updateFriends.
   */
  public final EntityInsertionAdapter<MessageStatusRecord> __insertionAdapterOfMessageStatusRecord;

  /**
   * UPDATE OR REPLACE keyed on autoId. Unlike the insertion adapters it never creates a row, so a
   * record whose autoId matches no row changes nothing.
   */
  public final EntityDeletionOrUpdateAdapter<ConversationRecord> __updateAdapterOfConversationRecord;

  /**
   * Each SharedSQLiteStatement below holds one fixed DELETE. acquire() hands out the cached
   * compiled statement and release() marks it free again. A caller that skipped release would
   * force later calls to compile fresh statements, which is why every user releases in finally.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteChatMessagesBySequence;

  public final SharedSQLiteStatement __preparedStmtOfDeleteChatMessagesByConversation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteChatMessageByMessage;

  public final SharedSQLiteStatement __preparedStmtOfDeleteConversationByConversation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteChatMessagesByHost;

  public final SharedSQLiteStatement __preparedStmtOfDeleteConversationsByHost;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAllUserInfo;

  public final SharedSQLiteStatement __preparedStmtOfDeleteMessageStatusByHost;

  /**
   * Only creates the adapter and statement objects. No SQL is compiled until each one is first
   * acquired, so building the DAO does not touch the database file.
   */
  public ChatDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageRecord = new EntityInsertionAdapter<ChatMessageRecord>(__db) {
      @Override
      public String createQuery() {
        // Ten columns, in the same order that bind() fills indexes 1 to 10. nullif(?, 0) turns an
        // autoId of 0 into NULL so that SQLite picks the key of an unsaved record. A non-zero
        // autoId names an existing key, and OR REPLACE overwrites that row.
        return "INSERT OR REPLACE INTO `chat_messages`(`autoId`,`hostUid`,`messageId`,`conversationType`,`targetId`,`createTime`,`sequenceId`,`versionId`,`originDataString`,`isLocal`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChatMessageRecord entity) {
        // Bound raw; the nullif in the SQL decides what 0 means. For example, autoId 0 is stored
        // as NULL and gets a new key, while autoId 42 replaces row 42.
        statement.bindLong(1, entity.autoId);
        statement.bindLong(2, entity.hostUid);
        statement.bindLong(3, entity.messageId);
        statement.bindLong(4, entity.conversationType);
        statement.bindLong(5, entity.targetId);
        statement.bindLong(6, entity.createTime);
        statement.bindLong(7, entity.sequenceId);
        statement.bindLong(8, entity.versionId);
        // SQLite's bindString rejects null, so a missing payload is bound explicitly as SQL NULL.
        if (entity.originDataString == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.originDataString);
        }
        // Booleans are stored as integers 0 and 1. The readers below treat any non-zero value as
        // true.
        final int _tmp = entity.isLocal ? 1 : 0;
        statement.bindLong(10, _tmp);
      }
    };
    this.__insertionAdapterOfConversationRecord = new EntityInsertionAdapter<ConversationRecord>(__db) {
      @Override
      public String createQuery() {
        // Twelve placeholders in bind() order, with the same nullif rule for autoId.
        return "INSERT OR REPLACE INTO `conversations`(`autoId`,`hostUid`,`targetId`,`conversationType`,`updateTime`,`unreadCount`,`versionId`,`topSign`,`undisturbedSign`,`originDataString`,`isLastMsgLocal`,`draft`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ConversationRecord entity) {
        statement.bindLong(1, entity.autoId);
        statement.bindLong(2, entity.hostUid);
        statement.bindLong(3, entity.targetId);
        statement.bindLong(4, entity.conversationType);
        statement.bindLong(5, entity.updateTime);
        statement.bindLong(6, entity.unreadCount);
        statement.bindLong(7, entity.versionId);
        statement.bindLong(8, entity.topSign);
        statement.bindLong(9, entity.undisturbedSign);
        // Both nullable text columns (payload here, draft below) use the same null check before
        // binding.
        if (entity.originDataString == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.originDataString);
        }
        // isLastMsgLocal is stored as 0 or 1, like isLocal in chat_messages.
        final int _tmp = entity.isLastMsgLocal ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.draft == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.draft);
        }
      }
    };
    this.__insertionAdapterOfUserInfoRecord = new EntityInsertionAdapter<UserInfoRecord>(__db) {
      @Override
      public String createQuery() {
        // Five columns with the nullif rule on autoId. nick, portrait and the payload may each be
        // null and are then bound as SQL NULL.
        return "INSERT OR REPLACE INTO `user_info`(`autoId`,`uid`,`nick`,`portrait`,`originDataString`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, UserInfoRecord entity) {
        statement.bindLong(1, entity.autoId);
        statement.bindLong(2, entity.uid);
        if (entity.nick == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.nick);
        }
        if (entity.portrait == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.portrait);
        }
        if (entity.originDataString == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.originDataString);
        }
      }
    };
    this.__insertionAdapterOfMessageStatusRecord = new EntityInsertionAdapter<MessageStatusRecord>(__db) {
      @Override
      public String createQuery() {
        // Eight columns, all numeric, so bind() needs no null checks. autoId 0 again becomes NULL
        // through nullif.
        return "INSERT OR REPLACE INTO `message_status`(`autoId`,`hostUid`,`messageId`,`conversationType`,`targetId`,`createTime`,`recallStatus`,`versionId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MessageStatusRecord entity) {
        statement.bindLong(1, entity.autoId);
        statement.bindLong(2, entity.hostUid);
        statement.bindLong(3, entity.messageId);
        statement.bindLong(4, entity.conversationType);
        statement.bindLong(5, entity.targetId);
        statement.bindLong(6, entity.createTime);
        statement.bindLong(7, entity.recallStatus);
        statement.bindLong(8, entity.versionId);
      }
    };
    this.__updateAdapterOfConversationRecord = new EntityDeletionOrUpdateAdapter<ConversationRecord>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column, autoId included, from the entity and locates the row by the
        // thirteenth parameter. With OR REPLACE, a unique-constraint clash caused by the new
        // values deletes the other row instead of failing the update.
        return "UPDATE OR REPLACE `conversations` SET `autoId` = ?,`hostUid` = ?,`targetId` = ?,`conversationType` = ?,`updateTime` = ?,`unreadCount` = ?,`versionId` = ?,`topSign` = ?,`undisturbedSign` = ?,`originDataString` = ?,`isLastMsgLocal` = ?,`draft` = ? WHERE `autoId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ConversationRecord entity) {
        statement.bindLong(1, entity.autoId);
        statement.bindLong(2, entity.hostUid);
        statement.bindLong(3, entity.targetId);
        statement.bindLong(4, entity.conversationType);
        statement.bindLong(5, entity.updateTime);
        statement.bindLong(6, entity.unreadCount);
        statement.bindLong(7, entity.versionId);
        statement.bindLong(8, entity.topSign);
        statement.bindLong(9, entity.undisturbedSign);
        if (entity.originDataString == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.originDataString);
        }
        final int _tmp = entity.isLastMsgLocal ? 1 : 0;
        statement.bindLong(11, _tmp);
        if (entity.draft == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.draft);
        }
        // The WHERE key is the entity's own autoId, so the matched row's key is written back
        // unchanged. For example, autoId 7 updates row 7, while autoId 0 matches only a row
        // actually stored with key 0.
        statement.bindLong(13, entity.autoId);
      }
    };
    this.__preparedStmtOfDeleteChatMessagesBySequence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes messages of one conversation whose sequenceId equals the given value exactly and
        // whose messageId is 0. Rows with a non-zero messageId are never touched by this
        // statement.
        final String _query = "DELETE FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND sequenceId = ? AND messageId = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChatMessagesByConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message of one conversation, identified by host, target and type.
        final String _query = "DELETE FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChatMessageByMessage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on messageId and sequenceId alone, across all hosts and conversations.
        final String _query = "DELETE FROM chat_messages WHERE messageId = ? AND sequenceId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConversationByConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the conversation row itself. Its messages in chat_messages stay.
        final String _query = "DELETE FROM conversations WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChatMessagesByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes all messages stored for one host, in every conversation.
        final String _query = "DELETE FROM chat_messages WHERE hostUid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConversationsByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every conversation row of one host.
        final String _query = "DELETE FROM conversations WHERE hostUid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllUserInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so this empties user_info for every uid.
        final String _query = "DELETE FROM user_info";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessageStatusByHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every message_status row of one host.
        final String _query = "DELETE FROM message_status WHERE hostUid = ? ";
        return _query;
      }
    };
  }

  /**
   * Reads one message_status row by messageId only, with no host filter. If several rows share
   * that messageId, the first row SQLite returns wins. A result of null means no row matched.
   */
  @Override
  public MessageStatusRecord getFriend(long messageId) {
    final String _sql = "SELECT * FROM message_status WHERE messageId =?";
    // Pooled query object sized for one argument. It has to be released after the cursor closes,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    // Runs outside any explicit transaction, so it sees whatever has been committed, plus this
    // thread's own open transaction if there is one.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are resolved by name once, so the column order of SELECT * does not matter. A
      // missing column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfRecallStatus = _cursor.getColumnIndexOrThrow("recallStatus");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final MessageStatusRecord _result;
      // Only the first row is mapped. An empty cursor yields null rather than an exception.
      if (_cursor.moveToFirst()) {
        _result = new MessageStatusRecord();
        _result.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _result.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _result.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _result.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _result.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.recallStatus = _cursor.getInt(_cursorIndexOfRecallStatus);
        _result.versionId = _cursor.getLong(_cursorIndexOfVersionId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Batch lookup of message_status rows by messageId, with no host filter, returned newest
   * createTime first.
   */
  @Override
  public List<MessageStatusRecord> getFriends(List<Long> messageId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM message_status WHERE messageId IN(");
    // Appends one placeholder per element. For [5, 9, 12] the SQL ends with IN(?,?,?)ORDER BY
    // createTime DESC and the ids bind to indexes 1 to 3. An empty list gives IN(), which SQLite
    // accepts and which matches nothing. A list longer than SQLite's host-parameter limit fails to
    // compile.
    final int _inputSize = messageId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")ORDER BY createTime DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : messageId) {
      // Null elements are bound as SQL NULL, which IN never matches, so they simply drop out of
      // the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfRecallStatus = _cursor.getColumnIndexOrThrow("recallStatus");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      // The list is pre-sized from getCount(). The loop then maps rows in cursor order, which is
      // the createTime DESC order of the query.
      final List<MessageStatusRecord> _result = new ArrayList<MessageStatusRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MessageStatusRecord _item_1;
        _item_1 = new MessageStatusRecord();
        _item_1.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item_1.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item_1.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _item_1.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item_1.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item_1.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item_1.recallStatus = _cursor.getInt(_cursorIndexOfRecallStatus);
        _item_1.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every message of one conversation whose versionId is at or above the given value.
   * Ordering is by createTime ascending, because there is no DESC, and there is no LIMIT. For
   * example, stored versions 3, 5 and 8 with a bound value of 5 return the rows for 5 and 8.
   */
  @Override
  public List<ChatMessageRecord> getMessagesBefore(long hostUid, long targetId,
      int conversationType, long versionId) {
    // The trailing space after createTime does not change the query.
    final String _sql = "SELECT * FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND versionId >= ? ORDER BY createTime ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    _argIndex = 4;
    _statement.bindLong(_argIndex, versionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfSequenceId = _cursor.getColumnIndexOrThrow("sequenceId");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLocal = _cursor.getColumnIndexOrThrow("isLocal");
      final List<ChatMessageRecord> _result = new ArrayList<ChatMessageRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatMessageRecord _item;
        _item = new ChatMessageRecord();
        _item.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _item.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _item.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _item.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        // isLocal is read back from its integer column. Any non-zero value becomes true.
        _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.isLocal = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads MAX(versionId) from message_status, filtered by host uid, target pid and conversation
   * type.
   */
  @Override
  public long getTopSign(long uid, long pid, int type) {
    final String _sql = "SELECT MAX(versionId) FROM message_status WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pid);
    _argIndex = 3;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      // An aggregate without GROUP BY always returns exactly one row, so moveToFirst succeeds and
      // the 0L branch is not reached here. When nothing matches, that row holds NULL, and the
      // value getLong returns for it depends on the Cursor implementation.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the unreadCount stored on one conversation row rather than counting rows. Returns 0
   * when no such conversation exists. If several rows match, the first one returned wins.
   */
  @Override
  public int countConversation(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT unreadCount FROM conversations WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is unreadCount, the only column selected.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a single user_info row by uid, or null when it is absent.
   */
  @Override
  public UserInfoRecord getUser(long uid) {
    final String _sql = "SELECT * FROM user_info WHERE uid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfPortrait = _cursor.getColumnIndexOrThrow("portrait");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final UserInfoRecord _result;
      // Only the first row is used if uid appears more than once.
      if (_cursor.moveToFirst()) {
        _result = new UserInfoRecord();
        _result.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.nick = _cursor.getString(_cursorIndexOfNick);
        _result.portrait = _cursor.getString(_cursorIndexOfPortrait);
        _result.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same placeholder expansion as getFriends but has no ORDER BY, so the result order is
   * whatever SQLite produces. Null ids never match, and an empty list returns an empty list.
   */
  @Override
  public List<UserInfoRecord> getUsers(List<Long> uid) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM user_info WHERE uid IN(");
    final int _inputSize = uid.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Closes the IN list. Nothing follows, unlike the ordered batch queries.
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : uid) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfPortrait = _cursor.getColumnIndexOrThrow("portrait");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final List<UserInfoRecord> _result = new ArrayList<UserInfoRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UserInfoRecord _item_1;
        _item_1 = new UserInfoRecord();
        _item_1.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item_1.uid = _cursor.getLong(_cursorIndexOfUid);
        _item_1.nick = _cursor.getString(_cursorIndexOfNick);
        _item_1.portrait = _cursor.getString(_cursorIndexOfPortrait);
        _item_1.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Inserts or replaces one message and returns the row id SQLite reports for it. If the caller
   * already holds a transaction, this one nests inside it and commits only with the outer
   * transaction.
   */
  @Override
  public long insertMessage(ChatMessageRecord message) {
    __db.beginTransaction();
    try {
      // With nullif, a record whose autoId is 0 receives the key that SQLite assigns, and this
      // call returns it. Nothing here writes that key back into the record.
      final long _result = __insertionAdapterOfChatMessageRecord.insertAndReturnId(message);
      // Skipped when the insert throws, so endTransaction then rolls the work back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All rows are written in one transaction. If any element fails, the rows already written in
   * this call are rolled back too. An empty list commits nothing.
   */
  @Override
  public void insertMessages(List<ChatMessageRecord> messages) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatMessageRecord.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces one conversation and returns its row id, with the same nullif handling of
   * autoId 0.
   */
  @Override
  public long insertConversation(ConversationRecord conversation) {
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfConversationRecord.insertAndReturnId(conversation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Goes through the insertion adapter, so each record is inserted, or replaces a conflicting row,
   * rather than being updated in place. Records without an existing row are therefore created.
   */
  @Override
  public void updateConversations(List<ConversationRecord> conversations) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfConversationRecord.insert(conversations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces the given message_status rows in one transaction. A failure on any element
   * undoes the whole batch.
   */
  @Override
  public void updateFriends(List<MessageStatusRecord> friends) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageStatusRecord.insert(friends);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces one user and returns its row id.
   */
  @Override
  public long insertUser(UserInfoRecord user) {
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfUserInfoRecord.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts or replaces each user in one transaction.
   */
  @Override
  public void updateUsers(List<UserInfoRecord> users) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserInfoRecord.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates one conversation located by its autoId. The affected-row count from handle() is
   * discarded, so a record with no matching row passes without error.
   */
  @Override
  public void updateConversation(ConversationRecord conversation) {
    __db.beginTransaction();
    try {
      __updateAdapterOfConversationRecord.handle(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Applies the UPDATE OR REPLACE to each record inside one transaction. Records whose autoId has
   * no row are skipped, not inserted, and a failure undoes the updates already made in this call.
   */
  @Override
  public void replaceConversations(List<ConversationRecord> conversations) {
    __db.beginTransaction();
    try {
      __updateAdapterOfConversationRecord.handleMultiple(conversations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the base class's saveConversation inside this transaction. Every statement it issues on
   * this database therefore commits or rolls back together, and its return value is passed through
   * unchanged.
   */
  @Override
  public long saveConversation(ConversationRecord conversation) {
    __db.beginTransaction();
    try {
      final long _result = super.saveConversation(conversation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the base class's replaceMessage in one transaction and passes its return value through.
   */
  @Override
  public long replaceMessage(ChatMessageRecord message) {
    __db.beginTransaction();
    try {
      final long _result = super.replaceMessage(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the base class's deleteUserData in one transaction, so its steps land all together or
   * not at all.
   */
  @Override
  public void deleteUserData(long uid) {
    __db.beginTransaction();
    try {
      super.deleteUserData(uid);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired before the transaction opens and released in finally after it ends,
   * so the cached statement is freed even when the delete throws.
   */
  @Override
  public void deleteConversationsOf(long hostUid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversationsByHost.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, hostUid);
      // The deleted-row count is ignored; zero matches is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteConversationsByHost.release(_stmt);
    }
  }

  /**
   * Deletes every message stored for hostUid, in every conversation.
   */
  @Override
  public void deleteMessagesByUid(long hostUid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatMessagesByHost.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, hostUid);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatMessagesByHost.release(_stmt);
    }
  }

  /**
   * Clears the whole user_info table. There is no argument and no filter, so every user row is
   * removed.
   */
  @Override
  public void deleteOrphans() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUserInfo.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUserInfo.release(_stmt);
    }
  }

  /**
   * Wraps the base class's resetConversation in one transaction.
   */
  @Override
  public void resetConversation(long hostUid, long targetId, int conversationType) {
    __db.beginTransaction();
    try {
      super.resetConversation(hostUid, targetId, conversationType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes all messages of one conversation. The conversation row itself remains.
   */
  @Override
  public void deleteConversationMessages(long hostUid, long targetId, int conversationType) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatMessagesByConversation.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binds in the order of the SQL: host, then target, then conversation type.
      _stmt.bindLong(_argIndex, hostUid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, targetId);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, conversationType);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatMessagesByConversation.release(_stmt);
    }
  }

  /**
   * Deletes every message_status row of the given host.
   */
  @Override
  public void deleteFriendsOf(long hostUid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessageStatusByHost.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, hostUid);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessageStatusByHost.release(_stmt);
    }
  }

  /**
   * Runs the conversations delete for the given host, target and type. It removes that
   * conversation row and leaves chat_messages untouched.
   */
  @Override
  public void deleteMessageRange(long hostUid, long targetId, int conversationType) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversationByConversation.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, hostUid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, targetId);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, conversationType);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteConversationByConversation.release(_stmt);
    }
  }

  /**
   * minSequenceId feeds an equality test, and only rows whose messageId is 0 qualify. For example,
   * 40 removes the messageId-0 rows with sequenceId 40 in that conversation, while a row with
   * sequenceId 39 stays.
   */
  @Override
  public void deleteMessagesBefore(long hostUid, long targetId, int conversationType,
      long minSequenceId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatMessagesBySequence.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, hostUid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, targetId);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, conversationType);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, minSequenceId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatMessagesBySequence.release(_stmt);
    }
  }

  /**
   * Runs the delete-by-message statement. It removes the chat_messages rows whose messageId equals
   * messageId and whose sequenceId equals _genId, in any conversation of any host.
   */
  @Override
  public void updateSign(long messageId, long _genId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatMessageByMessage.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, messageId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, _genId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatMessageByMessage.release(_stmt);
    }
  }

  /**
   * idRange fills the messageId placeholder and sequenceRange fills sequenceId. Both are exact
   * matches, bound ahead of host, target and type. Returns the first matching message, or null.
   */
  @Override
  public ChatMessageRecord getMessage(long hostUid, long targetId, int conversationType,
      long idRange, long sequenceRange) {
    final String _sql = "SELECT * FROM chat_messages WHERE messageId = ? AND sequenceId = ? AND hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // Follows the placeholder order of the SQL, not the order of the method's parameters.
    _statement.bindLong(_argIndex, idRange);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sequenceRange);
    _argIndex = 3;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 4;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfSequenceId = _cursor.getColumnIndexOrThrow("sequenceId");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLocal = _cursor.getColumnIndexOrThrow("isLocal");
      final ChatMessageRecord _result;
      if (_cursor.moveToFirst()) {
        _result = new ChatMessageRecord();
        _result.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _result.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _result.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _result.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _result.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _result.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _result.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
        // isLocal is converted from 0/1 back to a boolean.
        _result.isLocal = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the ids of messages whose versionId is strictly below the bound, newest createTime
   * first, with at most limit rows. A negative limit means no upper bound in SQLite.
   */
  @Override
  public List<Long> getMessageIds(long hostUid, long targetId, int conversationType, long versionId,
      int limit) {
    final String _sql = "SELECT messageId FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND versionId < ? ORDER BY createTime DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    _argIndex = 4;
    _statement.bindLong(_argIndex, versionId);
    _argIndex = 5;
    // LIMIT is bound as a parameter, so an int value is all it takes.
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // A NULL messageId is kept as a null element rather than skipped, so the list size always
        // equals the row count.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same filter, order and limit as getMessageIds but returns full records. For example,
   * versionId 100 with limit 20 returns up to 20 messages whose versionId is below 100, newest
   * first.
   */
  @Override
  public List<ChatMessageRecord> getMessagesPage(long hostUid, long targetId, int conversationType,
      long versionId, int limit) {
    final String _sql = "SELECT * FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND versionId < ? ORDER BY createTime DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    _argIndex = 4;
    _statement.bindLong(_argIndex, versionId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfSequenceId = _cursor.getColumnIndexOrThrow("sequenceId");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLocal = _cursor.getColumnIndexOrThrow("isLocal");
      final List<ChatMessageRecord> _result = new ArrayList<ChatMessageRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatMessageRecord _item;
        _item = new ChatMessageRecord();
        _item.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _item.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _item.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _item.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.isLocal = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one conversation by host, target and type, or null when none is stored.
   */
  @Override
  public ConversationRecord getConversation(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT * FROM conversations WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfTopSign = _cursor.getColumnIndexOrThrow("topSign");
      final int _cursorIndexOfUndisturbedSign = _cursor.getColumnIndexOrThrow("undisturbedSign");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLastMsgLocal = _cursor.getColumnIndexOrThrow("isLastMsgLocal");
      final int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
      final ConversationRecord _result;
      // If several rows match, only the first one is mapped.
      if (_cursor.moveToFirst()) {
        _result = new ConversationRecord();
        _result.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _result.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _result.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _result.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _result.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _result.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _result.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _result.topSign = _cursor.getInt(_cursorIndexOfTopSign);
        _result.undisturbedSign = _cursor.getInt(_cursorIndexOfUndisturbedSign);
        _result.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLastMsgLocal);
        _result.isLastMsgLocal = _tmp != 0;
        _result.draft = _cursor.getString(_cursorIndexOfDraft);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * sort is bound to topSign, and the bind order differs from the parameter order: hostUid,
   * versionId, sort, then limit. For example, (7, 500, 20, 1) returns up to 20 conversations of
   * host 7 with topSign 1 and versionId below 500, latest updateTime first.
   */
  @Override
  public List<ConversationRecord> getConversations(long hostUid, long versionId, int limit,
      int sort) {
    final String _sql = "SELECT * FROM conversations WHERE hostUid = ? AND versionId < ? AND topSign = ? ORDER BY updateTime DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, versionId);
    _argIndex = 3;
    // The third placeholder is topSign, which takes the sort argument.
    _statement.bindLong(_argIndex, sort);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfTopSign = _cursor.getColumnIndexOrThrow("topSign");
      final int _cursorIndexOfUndisturbedSign = _cursor.getColumnIndexOrThrow("undisturbedSign");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLastMsgLocal = _cursor.getColumnIndexOrThrow("isLastMsgLocal");
      final int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
      final List<ConversationRecord> _result = new ArrayList<ConversationRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ConversationRecord _item;
        _item = new ConversationRecord();
        _item.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _item.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _item.topSign = _cursor.getInt(_cursorIndexOfTopSign);
        _item.undisturbedSign = _cursor.getInt(_cursorIndexOfUndisturbedSign);
        _item.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLastMsgLocal);
        _item.isLastMsgLocal = _tmp != 0;
        _item.draft = _cursor.getString(_cursorIndexOfDraft);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every conversation of one host with no ORDER BY, so the row order is whatever SQLite
   * produces.
   */
  @Override
  public List<ConversationRecord> getConversationsOf(long hostUid) {
    final String _sql = "SELECT * FROM conversations WHERE hostUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
      final int _cursorIndexOfUnreadCount = _cursor.getColumnIndexOrThrow("unreadCount");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfTopSign = _cursor.getColumnIndexOrThrow("topSign");
      final int _cursorIndexOfUndisturbedSign = _cursor.getColumnIndexOrThrow("undisturbedSign");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLastMsgLocal = _cursor.getColumnIndexOrThrow("isLastMsgLocal");
      final int _cursorIndexOfDraft = _cursor.getColumnIndexOrThrow("draft");
      final List<ConversationRecord> _result = new ArrayList<ConversationRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ConversationRecord _item;
        _item = new ConversationRecord();
        _item.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.unreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
        _item.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _item.topSign = _cursor.getInt(_cursorIndexOfTopSign);
        _item.undisturbedSign = _cursor.getInt(_cursorIndexOfUndisturbedSign);
        _item.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLastMsgLocal);
        _item.isLastMsgLocal = _tmp != 0;
        _item.draft = _cursor.getString(_cursorIndexOfDraft);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters on targetId only, across all hosts and conversation types, and returns just the
   * payload strings, latest updateTime first. Null ids drop out, and an empty list gives an empty
   * result.
   */
  @Override
  public List<String> getOriginData(List<Long> targetId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT originDataString FROM conversations WHERE targetId IN(");
    final int _inputSize = targetId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY updateTime DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : targetId) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Only column 0, originDataString, is read for each row.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item_1;
        _item_1 = _cursor.getString(0);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the smallest versionId among the conversation's non-local messages (isLocal = 0). It
   * reads a single aggregate row, as getTopSign does.
   */
  @Override
  public long countMessages(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT MIN(versionId) FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND isLocal = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * sinceId is bound to targetId and limit to conversationType, and the result is MAX(sequenceId).
   * For example, (7, 300, 1) reads the highest sequenceId in host 7's type-1 conversation with
   * target 300.
   */
  @Override
  public long countUnread(long hostUid, long sinceId, int limit) {
    final String _sql = "SELECT MAX(sequenceId) FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the highest versionId of any message in the conversation, local ones included.
   */
  @Override
  public long getLatestVersion(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT MAX(versionId) FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * sinceVersionId is compared with topSign. The result is the highest conversation versionId
   * among the host's conversations that have that topSign value.
   */
  @Override
  public long getVersionId(long hostUid, int sinceVersionId) {
    final String _sql = "SELECT MAX(versionId) FROM conversations WHERE hostUid = ? AND topSign = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceVersionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Differs from getLatestVersion only by isLocal = 0, so messages flagged local never raise the
   * result.
   */
  @Override
  public long getSignCount(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT MAX(versionId) FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND isLocal = 0 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * versionId must equal sinceVersionId exactly, and updateTime must be strictly below high.
   * Returns the payloads, newest first.
   */
  @Override
  public List<String> getOriginDataSince(long hostUid, long sinceVersionId, long high) {
    final String _sql = "SELECT originDataString FROM conversations WHERE hostUid = ? AND versionId = ? AND updateTime <? ORDER BY updateTime DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceVersionId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, high);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The sequenceId argument is compared with the versionId column, and createTime must be strictly
   * below the bound. Returns the message payloads of one conversation, newest first.
   */
  @Override
  public List<String> getOriginDataBefore(long hostUid, long targetId, int conversationType,
      long sequenceId, long createTime) {
    final String _sql = "SELECT originDataString FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ? AND versionId = ? AND createTime <? ORDER BY createTime DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sequenceId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, createTime);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Selects by versionId alone, across all hosts and conversations, highest sequenceId first.
   */
  @Override
  public List<ChatMessageRecord> getMessagesOf(long versionId) {
    final String _sql = "SELECT * FROM chat_messages WHERE  versionId = ? ORDER BY sequenceId DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, versionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("autoId");
      final int _cursorIndexOfHostUid = _cursor.getColumnIndexOrThrow("hostUid");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("messageId");
      final int _cursorIndexOfConversationType = _cursor.getColumnIndexOrThrow("conversationType");
      final int _cursorIndexOfTargetId = _cursor.getColumnIndexOrThrow("targetId");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfSequenceId = _cursor.getColumnIndexOrThrow("sequenceId");
      final int _cursorIndexOfVersionId = _cursor.getColumnIndexOrThrow("versionId");
      final int _cursorIndexOfOriginDataString = _cursor.getColumnIndexOrThrow("originDataString");
      final int _cursorIndexOfIsLocal = _cursor.getColumnIndexOrThrow("isLocal");
      final List<ChatMessageRecord> _result = new ArrayList<ChatMessageRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatMessageRecord _item;
        _item = new ChatMessageRecord();
        _item.autoId = _cursor.getLong(_cursorIndexOfAutoId);
        _item.hostUid = _cursor.getLong(_cursorIndexOfHostUid);
        _item.messageId = _cursor.getLong(_cursorIndexOfMessageId);
        _item.conversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.targetId = _cursor.getLong(_cursorIndexOfTargetId);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.sequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        _item.versionId = _cursor.getLong(_cursorIndexOfVersionId);
        _item.originDataString = _cursor.getString(_cursorIndexOfOriginDataString);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsLocal);
        _item.isLocal = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same SQL as getLatestVersion: the maximum versionId over all messages of the
   * conversation, local ones included.
   */
  @Override
  public long getFriendSign(long hostUid, long targetId, int conversationType) {
    final String _sql = "SELECT MAX(versionId) FROM chat_messages WHERE hostUid = ? AND targetId = ? AND conversationType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, hostUid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, conversationType);
    final Cursor _cursor = __db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
