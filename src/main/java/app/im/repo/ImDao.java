/*
 * Declares the storage operations for users, friend status records, conversations and chat
 * messages as abstract methods. A few concrete methods combine them into multi-step operations.
 * deleteUserData runs four deletes keyed by one uid. replaceMessage deletes before it inserts.
 * resetConversation runs two deletes keyed by the same uid, target and type. The concrete methods
 * add no transaction or locking of their own, so each step commits or fails on its own.
 */
package app.im.repo;

import java.util.List;

import app.chat.model.ChatMessageRecord;
import app.chat.model.ConversationRecord;
import app.chat.model.MessageStatusRecord;
import app.chat.model.UserInfoRecord;

public abstract class ImDao {
    public abstract void deleteFriendsOf(long uid);

    public abstract void deleteConversationMessages(long sign, long uuid, int i);

    public abstract void deleteMessagesBefore(long sign, long uuid, int i, long l);

    public abstract void deleteMessagesByUid(long uid);

    //会话列表操作
    public abstract long insertConversation(ConversationRecord b_);

    public abstract void updateConversations(List<ConversationRecord> list);

    public abstract void replaceConversations(List<ConversationRecord> list);

    public abstract void updateConversation(ConversationRecord b_);

    public abstract void deleteConversationsOf(long uid);

    /**
     * Messages, friends and conversations of the uid are removed first, and deleteOrphans runs
     * last so it sees the state left by those three deletes; an exception in an earlier step stops
     * the later ones from running.
     */
    public void deleteUserData(long uid) {
        deleteMessagesByUid(uid);
        deleteFriendsOf(uid);
        deleteConversationsOf(uid);
        deleteOrphans();
    }

    public abstract void deleteOrphans();

    public abstract List<ConversationRecord> getConversationsOf(long uid);

    public abstract void updateSign(long uid, long sign);

    public abstract void deleteMessageRange(long uid, long targetId, int type);

    public abstract long insertUser(UserInfoRecord d_);

    public abstract UserInfoRecord getUser(long uuid);

    public abstract void updateUsers(List<UserInfoRecord> list);

    public abstract List<UserInfoRecord> getUsers(List<Long> list);

    public abstract List<ChatMessageRecord> getMessagesBefore(long uid, long u, int i, long seq);

    public abstract void insertMessages(List<ChatMessageRecord> list);

    public abstract long insertMessage(ChatMessageRecord a_);

    /**
     * Passes the record's hostUid, targetId, conversationType and sequenceId to
     * deleteMessagesBefore, then inserts the record; callers get only insertMessage's return
     * value, never the outcome of the delete.
     */
    public long replaceMessage(ChatMessageRecord a_) {
        deleteMessagesBefore(a_.hostUid, a_.targetId, a_.conversationType, a_.sequenceId);
        return insertMessage(a_);
    }

    /**
     * Delegates to insertConversation and returns its result unchanged.
     */
    public long saveConversation(ConversationRecord b_) {
        return insertConversation(b_);
    }

    /**
     * Both deletes get the same three arguments, with deleteMessageRange always running before
     * deleteConversationMessages.
     */
    public void resetConversation(long uid, long target_id, int type) {
        deleteMessageRange(uid, target_id, type);
        deleteConversationMessages(uid, target_id, type);
    }

    public abstract void updateFriends(List<MessageStatusRecord> list);

    public abstract MessageStatusRecord getFriend(long uuid);

    public abstract List<MessageStatusRecord> getFriends(List<Long> uuids);

    public abstract List<String> getOriginData(List<Long> uuids);

    public abstract List<String> getOriginDataSince(long uid, long versionId, long updateTime);

    public abstract List<String> getOriginDataBefore(long uid, long targetId, int type, long versionId, long beforeTime);

    public abstract List<ConversationRecord> getConversations(long uid, long versionId, int limit, int desc);

    public abstract ConversationRecord getConversation(long uid, long targetId, int type);

    public abstract long getTopSign(long uid, long targetId, int type);

    public abstract long getLatestVersion(long uid, long targetId, int type);

    public abstract long getVersionId(long uid, int i);

    public abstract List<Long> getMessageIds(long host_id, long targetId, int type, long seq, int limit);

    public abstract ChatMessageRecord getMessage(long host_id, long u, int type, long seq, long s1);

    public abstract List<ChatMessageRecord> getMessagesPage(long uid, long targetId, int type, long seq, int limit);

    public abstract long getFriendSign(long uid, long targetId, int conversationType);

    public abstract long countMessages(long uid, long target_id, int type);

    public abstract long countUnread(long uid, long target_id, int type);

    public abstract long getSignCount(long uid, long targetId, int type);

    public abstract int countConversation(long uid, long targetId, int type);

    public abstract List<ChatMessageRecord> getMessagesOf(long uid);
}
