/*
 * Wraps an encrypted Room database and its DAO behind a process-wide singleton, converting
 * app-level models to records and back. Most methods build an RxJava 1 Observable that runs on the
 * io scheduler from AppSchedulers. Some of them subscribe internally and return nothing, while the
 * rest return a cold Observable that does nothing until the caller subscribes. Conversation edits
 * change both a record column and the matching key inside originDataString, and the paging loaders
 * rebuild models from those strings, so the two must be kept in step. A few synchronized methods
 * call the DAO directly on the caller's thread, which the builder's allowMainThreadQueries
 * permits.
 */
package app.im.repo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.atom.AtomManager;
import app.chat.model.ChatMessageRecord;
import app.chat.model.ConversationRecord;
import app.chat.model.MessageStatusRecord;
import app.chat.model.UserInfoRecord;
import app.data.MessageUtils;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.UserInfo;
import app.log2.IKLog;

import crypto.CipherFactory;

import im.core.AppEnvironment;

import rx.Observable;

import rx.functions.Action1;
import rx.functions.Func1;

import org.json.JSONException;
import org.json.JSONObject;

import app.util7.DbFileUtils;

import app.scheduling.AppSchedulers;

import tech.fenmeria.newimcomponent.db.ImDatabase;

/**
 * 仓库类用于封装数据库初始化，主要用于数据的简单查询，
 * 并将其转换成当前APP统一的数据格式
 * */
public class ImRepository {

    /**
     * Passphrase handed to CipherFactory. The constructor replaces it with the device id whenever
     * that id is non-empty, and it must be final before the database is built.
     */
    public String dbKey = "DB_KEY_PLACEHOLDER";
    /**
     * Built once in the constructor; every DAO call in this class reaches it through dao().
     */
    public final ImDatabase database;

    /**
     * Returns the single instance created when InstanceHolder is first initialized.
     */
    public static ImRepository getInstance() {
        return InstanceHolder.get();
    }

    /**
     * This runs on the AppSchedulers io scheduler. The column and the "undisturbed_sign" key in
     * originDataString are both updated, so the two stay in step. If the JSON does not parse,
     * nothing is written.
     */
    public void setUndisturbedSign(final long uid, final long targetId, final int type, final int undisturbedSign) {
        // The caller returns at once; the read, JSON edit and update happen later when the io
        // scheduler delivers the dummy value 0, and a missing conversation is skipped without any
        // write.
        Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        ConversationRecord b_ = dao().getConversation(uid, targetId, type);
                        if (b_ != null) {
                            try {
                                b_.undisturbedSign = undisturbedSign;
                                JSONObject json = new JSONObject(b_.originDataString);
                                json.put("undisturbed_sign", undisturbedSign);
                                b_.originDataString = json.toString();
                                dao().updateConversation(b_);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .subscribe();
    }

    /**
     * A null or empty list is dropped by the filter, so updateConversations never sees an empty
     * list; conversion and the write both run on the io scheduler, and errors are only printed.
     */
    public <T extends Conversation<?, ?>> void saveConversations(List<T> list) {
        Observable
                .just(list)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<List<T>, Boolean>() {
                    @Override
                    public Boolean call(List<T> list) {
                        return list != null && !list.isEmpty();
                    }
                })
                .map(new Func1<List<T>, List<ConversationRecord>>() {
                    @Override
                    public List<ConversationRecord> call(List<T> list) {
                        return MessageUtils.toConversations(list);
                    }
                })
                .subscribe(new Action1<List<ConversationRecord>>() {
                    @Override
                    public void call(List<ConversationRecord> list) {
                        dao().updateConversations(list);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Cold: nothing changes until subscribed. It emits the updated record, or null when no
     * conversation matches, since RxJava 1 lets map return null.
     */
    public Observable<ConversationRecord> saveDraft(final long uid, final long targetId, final int type, final String draft) {
        return Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Integer, ConversationRecord>() {
                    @Override
                    public ConversationRecord call(Integer integer) {
                        ConversationRecord b_ = dao().getConversation(uid, targetId, type);
                        if (b_ != null) {
                            // The record's topSign is passed as the second argument of
                            // getVersionId, so the new versionId is looked up per that value
                            // rather than per conversation.
                            long versionId = dao().getVersionId(uid, b_.topSign);
                            long updateTime = System.currentTimeMillis();

                            // The columns are set before the JSON is parsed, so if parsing fails
                            // the row stays unchanged in storage but the emitted record still
                            // carries the new versionId, updateTime and draft.
                            try {
                                b_.versionId = versionId;
                                b_.updateTime = updateTime;
                                b_.draft = draft;
                                JSONObject json = new JSONObject(b_.originDataString);
                                json.put("version_id", versionId);
                                json.put("update_time", updateTime);
                                json.put("draft", draft);
                                b_.originDataString = json.toString();
                                dao().updateConversation(b_);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                IKLog.error("NWIMSDK", e.toString());
                            }
                        }
                        return b_;
                    }
                });
    }

    /**
     * Runs on the caller's thread under this instance's lock; getVersion also calls it from inside
     * its io pipeline, so that query takes the same lock.
     */
    public synchronized Long getTopSign(final long uid, final long targetId, final int type) {
        return dao().getTopSign(uid, targetId, type);
    }

    /**
     * Inserts the converted message and emits true when insertMessage returns a value above 0. The
     * lock covers only building the chain; the insert runs later on the io scheduler, outside it.
     */
    public synchronized Observable<Boolean> hasMessage(final ChatMessage<?> message) {
        return Observable.just(message)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<ChatMessage<?>, Boolean>() {
                    @Override
                    public Boolean call(ChatMessage<?> message) {
                        ChatMessageRecord record = ChatMessageRecord.fromChatMsgEntity(message);

                        return dao().insertMessage(record) > 0;
                    }
                });
    }

    /**
     * Runs updateFriends on the caller's thread under the instance lock; saveFriendsAsync reaches
     * it from the io scheduler.
     */
    public synchronized void saveFriends(List<MessageStatusRecord> list) {
        dao().updateFriends(list);
    }

    public ImDao dao() {
        return database.getImDao();
    }

    /**
     * A null entity is filtered out, so the Observable then completes without emitting; otherwise
     * it emits what ImDao.saveConversation returns.
     */
    public <T extends Conversation<?, ?>> Observable<Long> saveConversation(final T entity) {
        return Observable.just(entity)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<T, Boolean>() {
                    @Override
                    public Boolean call(T instance) {
                        return instance != null;
                    }
                })
                .map(new Func1<T, Long>() {
                    @Override
                    public Long call(T instance) {
                        ConversationRecord record = MessageUtils.toConversation(instance);

                        return dao().saveConversation(record);

                    }
                });
    }

    public <T extends Conversation<?, ?>> Observable<List<T>> loadConversationPage(final Class<T> clazz, final long uid, Pair<Long, Long> timePageBundle) {
        return Observable
                .just(timePageBundle)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Pair<Long, Long>, Pair<Long, Long>>() {
                    @Override
                    public Pair<Long, Long> call(Pair<Long, Long> input) {
                        // A 0 in either half of the bundle means no bound and becomes
                        // Long.MAX_VALUE; for example (0, 42) becomes (Long.MAX_VALUE, 42).
                        long desc = input.first == 0 ? Long.MAX_VALUE : input.first;
                        long asc = input.second == 0 ? Long.MAX_VALUE : input.second;
                        return Pair.create(desc, asc);
                    }
                })
                .map(new Func1<Pair<Long, Long>, List<T>>() {
                    @Override
                    public List<T> call(Pair<Long, Long> timePageBundle) {
                        List<String> originStrings = new ArrayList<>();
                        // Takes up to 50 rows using the first bound with flag 1, and only when
                        // fewer come back does it top up with the second bound and flag 0; for
                        // example 38 rows lead to a second query with limit 12.
                        List<ConversationRecord> records = dao().getConversations(uid, timePageBundle.first, 50, 1);
                        if (records.size() < 50) {
                            int remain = 50 - records.size();
                            records.addAll(dao().getConversations(uid, timePageBundle.second, remain, 0));
                        }
                        // Finds the smallest versionId and, among rows sharing it, the smallest
                        // updateTime; rows (5, 9), (3, 7), (3, 4) give (3, 4). With no rows both
                        // stay Long.MAX_VALUE.
                        long versionId = Long.MAX_VALUE;
                        long updateTime = Long.MAX_VALUE;
                        for (ConversationRecord record : records) {
                            originStrings.add(record.originDataString);
                            if (record.versionId < versionId) {
                                versionId = record.versionId;
                                updateTime = record.updateTime;
                            } else if (record.versionId == versionId) {
                                if (record.updateTime < updateTime) {
                                    updateTime = record.updateTime;
                                }
                            }
                        }
                        // Only a page of exactly 50 fetches extra origin strings from that minimum
                        // pair onward, so the list handed to the parser can then hold more than 50
                        // strings.
                        if (records.size() == 50) {
                            originStrings.addAll(dao().getOriginDataSince(uid, versionId, updateTime));
                        }
                        List<T> result = MessageUtils.parseConversationStrings(originStrings, clazz);

                        return result;
                    }
                });
    }

    /**
     * A targetId of 0 is filtered out and the Observable completes empty; a missing row emits
     * null.
     */
    public Observable<ConversationRecord> getConversation(final long uid, final long targetId, final int type) {
        return Observable.just(targetId)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        return aLong != 0;
                    }
                })
                .map(new Func1<Long, ConversationRecord>() {
                    @Override
                    public ConversationRecord call(Long aLong) {
                        ConversationRecord conversation = dao().getConversation(uid, targetId, type);

                        return conversation;
                    }
                });
    }

    /**
     * The lock covers only assembling the chain; conversion and replaceMessage run later on the io
     * scheduler, and replaceMessage deletes through deleteMessagesBefore before it inserts.
     */
    public synchronized void saveMessage(final ChatMessage<?> message) {
        Observable.just(message)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<ChatMessage<?>, ChatMessageRecord>() {
                    @Override
                    public ChatMessageRecord call(ChatMessage<?> message) {

                        ChatMessageRecord record = ChatMessageRecord.fromChatMsgEntity(message);

                        return record;
                    }
                })
                .subscribe(new Action1<ChatMessageRecord>() {
                    @Override
                    public void call(ChatMessageRecord record) {
                        dao().replaceMessage(record);
                    }
                });
    }

    /**
     * The filter tests the captured argument, which is the same object as the emitted item, so a
     * null record is dropped before replaceMessage.
     */
    public synchronized void saveMessageDirect(final ChatMessageRecord a) {
        Observable.just(a)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<ChatMessageRecord, Boolean>() {
                    @Override
                    public Boolean call(ChatMessageRecord record) {
                        return a != null;
                    }
                })
                .subscribe(new Action1<ChatMessageRecord>() {
                    @Override
                    public void call(ChatMessageRecord record) {
                        dao().replaceMessage(record);
                    }
                });
    }

    /**
     * Runs on the caller's thread under the instance lock and passes seq through as given, with no
     * 0 substitution as in loadMessages.
     */
    public synchronized List<ChatMessageRecord> getMessages(long uid, long targetId, int type, long seq) {
        return dao().getMessagesBefore(uid, targetId, type, seq);
    }

    /**
     * The map converts the captured info, the same object as its parameter, and a null conversion
     * result is skipped instead of inserted.
     */
    public <T extends UserInfo> void saveUser(final T info) {
        Observable
                .just(info)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<T, UserInfoRecord>() {
                    @Override
                    public UserInfoRecord call(T d_) {
                        return MessageUtils.toUserInfo(info);
                    }
                })
                .subscribe(new Action1<UserInfoRecord>() {
                    @Override
                    public void call(UserInfoRecord record) {
                        if (record != null) {
                            dao().insertUser(record);
                        }
                    }
                });
    }

    /**
     * No null or empty check here, so the list reaches updateUsers as given, on the io scheduler.
     */
    public void saveUsers(List<UserInfoRecord> records) {
        Observable
                .just(records)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .subscribe(new Action1<List<UserInfoRecord>>() {
                    @Override
                    public void call(List<UserInfoRecord> records) {
                        dao().updateUsers(records);
                    }
                });
    }

    /**
     * Cold; each subscription runs the count again on the io scheduler.
     */
    public Observable<Long> countMessages(final long uid, final long target_id, final int type) {
        return Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Object, Long>() {
                    @Override
                    public Long call(Object a_) {
                        return dao().countMessages(uid, target_id, type);
                    }
                });
    }

    public void clearAllUnread(final long uid) {
        Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object a_) {
                        // Zeroes unreadCount and the unread_count JSON key on each conversation of
                        // the uid, then writes them all in one replaceConversations call. A record
                        // whose JSON fails to parse still goes into that call with only its column
                        // zeroed.
                        List<ConversationRecord> records = dao().getConversationsOf(uid);
                        if (!records.isEmpty()) {
                            for (ConversationRecord record : records) {
                                if (record != null) {
                                    record.unreadCount = 0;
                                    try {
                                        JSONObject json = new JSONObject(record.originDataString);
                                        json.put("unread_count", 0);
                                        record.originDataString = json.toString();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            dao().replaceConversations(records);

                        }

                    }
                })
                .subscribe();

    }

    public void clearUnreadCount(final long uid, final long targetId, final int type) {
        Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object a_) {
                        // Only this one conversation is touched, and remind_info is also removed
                        // from its JSON; the update runs only after the JSON parses, so on failure
                        // nothing is stored.
                        ConversationRecord b_ = dao().getConversation(uid, targetId, type);
                        if (b_ != null) {
                            b_.unreadCount = 0;
                            try {
                                JSONObject json = new JSONObject(b_.originDataString);
                                json.put("unread_count", 0);
                                if (json.has("remind_info")) {
                                    json.remove("remind_info");
                                }
                                b_.originDataString = json.toString();
                                dao().updateConversation(b_);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .subscribe();
    }

    /**
     * observeOn(...) is used here instead of the subscribeOn(...) seen elsewhere. Errors from the
     * delete are only printed.
     */
    public void deleteAccount(final long uid) {
        // just emits on the caller's thread and observeOn hands the item to the io scheduler, so
        // the caller returns before deleteUserData has run its deletes.
        Observable.just(uid)
                .observeOn(AppSchedulers.getIoScheduler())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long a_) {
                        dao().deleteUserData(a_);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Cold; emits the record, or null when none matches. On a JSON failure the emitted record has
     * draft cleared only in memory, and the stored row keeps its draft.
     */
    public Observable<ConversationRecord> clearDraft(final long uid, final long targetId, final int type) {
        return Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Integer, ConversationRecord>() {
                    @Override
                    public ConversationRecord call(Integer integer) {
                        ConversationRecord b_ = dao().getConversation(uid, targetId, type);
                        if (b_ != null) {
                            try {
                                b_.draft = null;
                                JSONObject json = new JSONObject(b_.originDataString);
                                if (json.has("draft")) {
                                    json.remove("draft");
                                }
                                b_.originDataString = json.toString();
                                dao().updateConversation(b_);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                IKLog.error("NWIMSDK", e.toString());
                            }
                        }
                        return b_;
                    }
                });
    }

    /**
     * Cold; each subscription queries the unread count again on the io scheduler.
     */
    public Observable<Long> countUnread(final long uid, final long targetId, final int type) {
        return Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Object, Long>() {
                    @Override
                    public Long call(Object a_) {
                        return dao().countUnread(uid, targetId, type);
                    }
                });
    }

    /**
     * Pairs getVersionId(uid, 1) as the first element with getVersionId(uid, 0) as the second.
     */
    public Observable<Pair<Long, Long>> getVersionRange(final long uid) {
        return Observable.just(uid)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Long, Pair<Long, Long>>() {
                    @Override
                    public Pair<Long, Long> call(Long aLong) {
                        long min = dao().getVersionId(uid, 1);
                        long max = dao().getVersionId(uid, 0);
                        return Pair.create(min, max);
                    }
                });
    }

    /**
     * Emits the result of getSignCount for the conversation, not ImDao.getVersionId.
     */
    public Observable<Long> getVersionId(final long uid, final long targetId, final int type) {
        return Observable
                .just(0)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Object, Long>() {
                    @Override
                    public Long call(Object a_) {
                        return dao().getSignCount(uid, targetId, type);
                    }
                });
    }

    /**
     * Runs on the caller's thread and, unlike the other direct methods, takes no lock.
     */
    public ChatMessageRecord getMessage(long host_id, long u,int type, long seq, long s) {
        return dao().getMessage(host_id,u,type,seq,s);
    }

    /**
     * Holder class: INSTANCE, and with it the encrypted database, is created once, when this class
     * is first initialized.
     */
    public static class InstanceHolder {
        public static final ImRepository INSTANCE = new ImRepository();

        public static ImRepository get() {
            return INSTANCE;
        }
    }

    /**
     * The key must be settled before CipherFactory captures it. fallbackToDestructiveMigration
     * makes Room drop the data when no listed migration covers the stored schema version.
     * resetDatabase then schedules removal of the files named in deleteDatabaseFiles on the io
     * scheduler, so the constructor does not wait for it.
     */
    public ImRepository() {
        String deviceId = AtomManager.getInstance().getDeviceInfo().getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            dbKey = deviceId;
        }
        database = Room.databaseBuilder(AppEnvironment.getInstance().getContext(), ImDatabase.class, getDatabaseName())
                .openHelperFactory(new CipherFactory(dbKey))
                .addMigrations(ImDatabase.MIGRATION_1_2, ImDatabase.MIGRATION_2_3, ImDatabase.MIGRATION_3_4, ImDatabase.MIGRATION_4_5)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build();
        resetDatabase(AppEnvironment.getInstance().getContext());
    }

    /**
     * A seq of 0 means from the latest (Long.MAX_VALUE - 1, so that seq + 1 does not overflow). The query gets seq + 1 and a
     * limit of 45. Example: seq 100 is queried as 101.
     */
    public Observable<List<Long>> getMessageIds(final long host_id,final long id, final int i, final long seq) {
        return Observable
                .just(seq)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Long, Long>() {
                    @Override
                    public Long call(Long seq) {
                        return seq == 0 ? Long.MAX_VALUE - 1 : seq;
                    }
                })
                .map(new Func1<Long, List<Long>>() {
                    @Override
                    public List<Long> call(Long seq) {
                        return dao().getMessageIds(host_id, id, i, seq + 1L, 45);
                    }
                });
    }

    /**
     * The null check never drops anything, because the boxed value comes from a primitive long; a
     * missing user emits null and is logged.
     */
    public Observable<UserInfoRecord> getUser(final long uid) {
        return Observable
                .just(uid)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        IKLog.error("NWIMSDK", "获取单个用户uid=" + uid);
                        return aLong != null;
                    }
                })
                .map(new Func1<Long, UserInfoRecord>() {
                    @Override
                    public UserInfoRecord call(Long aLong) {
                        UserInfoRecord record = dao().getUser(aLong);
                        if (record != null) {
                            IKLog.info("NWIMSDK", "获取到用户:" + record.originDataString);
                        } else {
                            IKLog.error("NWIMSDK", "未查到用户数据");
                        }
                        return record;
                    }
                });
    }

    /**
     * An empty list completes without emitting, while a null list fails at longs.size() inside the
     * filter and reaches the subscriber's onError; the result is keyed as MessageUtils.indexByUid
     * builds it.
     */
    public Observable<ConcurrentHashMap<Long, UserInfoRecord>> getUsers(final List<Long> uids) {
        return Observable
                .just(uids)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<List<Long>, Boolean>() {
                    @Override
                    public Boolean call(List<Long> longs) {
                        IKLog.error("NWIMSDK", "获取" + longs.size() + "个用户");
                        return !longs.isEmpty();
                    }
                })
                .map(new Func1<List<Long>, ConcurrentHashMap<Long, UserInfoRecord>>() {
                    @Override
                    public ConcurrentHashMap<Long, UserInfoRecord> call(List<Long> longs) {
                        return MessageUtils.indexByUid(dao().getUsers(longs));
                    }
                });
    }

    public <T extends ChatMessage<?>> Observable<List<T>> loadMessages(final Class<T> clazz, final long uid, long targetId, int type, long timeBundle) {
        return Observable.just(timeBundle)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<Long, Long>() {
                    @Override
                    public Long call(Long aLong) {
                        // A timeBundle of 0 means start from the newest and becomes
                        // Long.MAX_VALUE; any other value is used as the seq bound unchanged.
                        return aLong == 0 ? Long.MAX_VALUE : aLong;
                    }
                })
                .map(new Func1<Long, List<T>>() {
                    @Override
                    public List<T> call(Long seq) {
                        // Same scan as loadConversationPage but on a page of 30, tracking the
                        // smallest versionId and then the smallest createTime; rows (8, 20), (6,
                        // 15), (6, 11) give (6, 11).
                        List<ChatMessageRecord> records = dao().getMessagesPage(uid, targetId, type, seq, 30);
                        List<String> originStrings = new ArrayList<>();
                        long versionId = Long.MAX_VALUE;
                        long createTime = Long.MAX_VALUE;
                        for (ChatMessageRecord record : records) {
                            originStrings.add(record.originDataString);
                            if (record.versionId < versionId) {
                                versionId = record.versionId;
                                createTime = record.createTime;
                            } else if (record.versionId == versionId) {
                                if (record.createTime < createTime) {
                                    createTime = record.createTime;
                                }
                            }
                        }
                        // Only a full page of 30 appends the extra origin strings from
                        // getOriginDataBefore for that minimum pair.
                        if (records.size() == 30) {
                            originStrings.addAll(dao().getOriginDataBefore(uid, targetId, type, versionId, createTime));
                        }

                        // After parsing, extractIds yields two id lists: the first looks up users
                        // and the second looks up status records through getFriends. Both are
                        // indexed and given to fillUserAndRecall, and the final list is sorted by
                        // createTime.
                        List<T> messages = MessageUtils.parseMessageStrings(originStrings, clazz);
                        Pair<List<Long>, List<Long>> ids = MessageUtils.extractIds(messages);
                        ConcurrentHashMap<Long, UserInfoRecord> users = MessageUtils.indexByUid(dao().getUsers(ids.first));
                        List<MessageStatusRecord> keyMessages = dao().getFriends(ids.second);
                        ConcurrentHashMap<Long, MessageStatusRecord> keyMessageMap = MessageUtils.indexByMessageId(keyMessages);
                        MessageUtils.fillUserAndRecall(users, keyMessageMap, messages);
                        MessageUtils.sortByCreateTime(messages);

                        return messages;
                    }
                });
    }

    /**
     * Same null-or-empty filter and printed errors as saveConversations, but takes records that
     * are already converted.
     */
    public void updateConversations(List<ConversationRecord> list) {
        Observable
                .just(list)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<List<ConversationRecord>, Boolean>() {
                    @Override
                    public Boolean call(List<ConversationRecord> list) {
                        return list != null && !list.isEmpty();
                    }
                })
                .subscribe(new Action1<List<ConversationRecord>>() {
                    @Override
                    public void call(List<ConversationRecord> list) {
                        dao().updateConversations(list);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * A uid of 0 completes empty; otherwise the map calls the synchronized getTopSign on the io
     * thread and emits its value.
     */
    public Observable<Long> getVersion(final long uid, final long targetId, final int type) {
        return Observable.just(uid)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        return uid != 0;
                    }
                })
                .map(new Func1<Long, Long>() {
                    @Override
                    public Long call(Long aLong) {
                        return getTopSign(uid, targetId, type);
                    }
                });
    }

    /**
     * Always emits TRUE, whether or not anything was inserted; the check reads the captured list,
     * the same object as the parameter.
     */
    public Observable<Boolean> saveMessages(List<ChatMessageRecord> list) {
        return Observable.just(list)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<List<ChatMessageRecord>, Boolean>() {
                    @Override
                    public Boolean call(List<ChatMessageRecord> chatMessageRecords) {
                        if (list != null && !list.isEmpty()) {
                            dao().insertMessages(list);
                        }
                        return Boolean.TRUE;
                    }
                });
    }

    /**
     * Always emits TRUE; a non-empty list goes through the synchronized saveFriends on the io
     * scheduler.
     */
    public Observable<Boolean> saveFriendsAsync(List<MessageStatusRecord> list) {
        return Observable
                .just(list)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .map(new Func1<List<MessageStatusRecord>, Boolean>() {
                    @Override
                    public Boolean call(List<MessageStatusRecord> statusRecords) {
                        if (list != null && !list.isEmpty()) {
                            saveFriends(list);
                        }
                        return Boolean.TRUE;
                    }
                });
    }

    /**
     * Removes the main file and its SQLite -shm and -wal companion files, resolved under the app's
     * database directory.
     */
    public static void deleteDatabaseFiles(Context context) {
        DbFileUtils.deleteFile(context.getDatabasePath("nvwa_im.db"));
        DbFileUtils.deleteFile(context.getDatabasePath("nvwa_im.db-shm"));
        DbFileUtils.deleteFile(context.getDatabasePath("nvwa_im.db-wal"));
    }

    /**
     * Runs on the io scheduler, so the constructor, which calls it right after building the
     * database, returns before the files are deleted.
     */
    public final void resetDatabase(Context context) {
        Observable.just(context)
                .subscribeOn(AppSchedulers.getIoScheduler())
                .subscribe(ImRepository::deleteDatabaseFiles);
    }

    /**
     * Runs on the caller's thread with no lock and parses the stored origin strings for the given
     * ids into instances of clazz.
     */
    public <T extends Conversation> List<T> getEntities(Class<T> clazz, List<Long> uuids) {
        List<String> originDataStrings = dao().getOriginData(uuids);
        List<T> result = MessageUtils.parseConversationStrings(originDataStrings, clazz);
        return result;
    }

    /**
     * Tries the package name, then the application class name, then a fixed literal; the result
     * has dots replaced by underscores plus _im.db, so a.b.c gives a_b_c_im.db.
     */
    public final String getDatabaseName() {
        String appPkgName = AppEnvironment.getInstance().getContext().getApplicationInfo().packageName;
        if (TextUtils.isEmpty(appPkgName))
            appPkgName = AppEnvironment.getInstance().getContext().getApplicationInfo().className;
        if (TextUtils.isEmpty(appPkgName))
            appPkgName = "tech_apphatchers";
        return !TextUtils.isEmpty(appPkgName) ? appPkgName.replace(".", "_").concat("_").concat("im").concat(".db") : "nvwa_im.db";
    }
}
