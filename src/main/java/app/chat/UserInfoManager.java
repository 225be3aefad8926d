/*
 * Tracks user profiles seen in conversations and messages, compares each with the stored record in
 * ImRepository, and saves and broadcasts only those whose serialized data differs. The comparison
 * is between originDataString of the stored record and originUserModel of the incoming profile.
 * Users found changed by updateUser and the parse methods go to every registered UserListCallback
 * on the main scheduler before being written to the repository. The callback list and the single
 * listenerType are shared by all calls and set through the register methods.
 */
package app.chat;

import android.text.TextUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import app.chat.model.UserInfoRecord;
import app.data.MessageUtils;
import app.data.UserValidator;
import app.im.callback.UserListCallback;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.DefaultUserInfo;
import app.im.model.UserInfo;
import app.im.repo.ImRepository;
import app.log2.IKLog;
import app.scheduler.MainSchedulerHolder;
import rx.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfoManager {

    /**
     * Registered listeners; registerUserUpdateListener keeps out entries that are equal to one
     * already present.
     */
    private List<UserListCallback<?>> callbackCS = new ArrayList<>();

    /**
     * Class that saveUsers rebuilds each user into before notifying; it is set by the latest
     * registration, shared by all listeners, and null until one registers.
     */
    private Class<? extends UserInfo> listenerType;

    /**
     * Emits true when no stored record exists, false when either serialized string is empty,
     * otherwise whether the two strings differ. Example: stored "a" and incoming "b" give true;
     * stored "a" and an empty incoming string give false. A user that is not a DefaultUserInfo is
     * converted first so the same field can be compared.
     */
    public <T extends UserInfo> Observable<Boolean> checkUserChanged(final T user) {
        return ImRepository.getInstance().getUser(user.uid).map(new Func1<UserInfoRecord, Boolean>() {
            @Override
            public Boolean call(UserInfoRecord userInfoRecord) {
                if (null != userInfoRecord) {
                    if (user instanceof DefaultUserInfo) {
                        if (!TextUtils.isEmpty(userInfoRecord.originDataString) && !TextUtils.isEmpty(((DefaultUserInfo) user).originUserModel)) {
                            return !userInfoRecord.originDataString.equals(((DefaultUserInfo) user).originUserModel);
                        } else {
                            return false;
                        }
                    } else {
                        DefaultUserInfo defaultUserInfo = DefaultUserInfo.fromObjectToDefaultUserInfo(user);
                        if (!TextUtils.isEmpty(userInfoRecord.originDataString) && !TextUtils.isEmpty(defaultUserInfo.originUserModel)) {
                            return !userInfoRecord.originDataString.equals(defaultUserInfo.originUserModel);
                        } else {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Does nothing for a null or empty list; the raw cast lets one list reach callbacks of any
     * element type.
     */
    private <T extends UserInfo> void notifyListeners(List<T> list) {
        if (null != list && !list.isEmpty()) {
            for (UserListCallback<?> callbackC : callbackCS) {
                if (null != callbackC) {
                    ((UserListCallback) callbackC).onList(list);
                }
            }
        }
    }

    /**
     * Each registration overwrites listenerType, so saveUsers converts for the class of the most
     * recent registration.
     */
    public <T extends UserInfo> void registerUserUpdateListener(Class<T> listenerClass, UserListCallback<T> callbackC) {
        this.listenerType = listenerClass;
        if (!callbackCS.contains(callbackC)) {
            callbackCS.add(callbackC);
        }
    }

    /**
     * Acts only when checkUserChanged emits true; an unchanged user is neither broadcast nor
     * saved.
     */
    public <T extends UserInfo> void updateUser(T userInfo) {
        checkUserChanged(userInfo).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean changed) {
                if (changed) {
                    IKLog.debug("NWIMSDK", "用户数据不存在需要入库");
                    List list = MessageUtils.singletonUserList(userInfo);
                    notifyListeners(list);
                    ImRepository.getInstance().saveUser(userInfo);
                }
            }
        });
    }

    public <T extends UserInfo> void unRegisterUserUpdateListener(UserListCallback<T> callbackC) {
        if (callbackCS.contains(callbackC)) {
            callbackCS.remove(callbackC);
        }
    }

    /**
     * Removes from localUsers, in place, every user whose stored record has the same non-empty
     * serialized data, then saves what is left on the main scheduler. Users with no record, or
     * with an empty string on either side, stay and are saved. validateUser runs on every entry,
     * including ones later removed.
     */
    private void filterChangedUsers(final List<Long> userIds, final Map<Long, DefaultUserInfo> localUsers) {
        ImRepository.getInstance().getUsers(userIds).map(new Func1<ConcurrentHashMap<Long, UserInfoRecord>, Map<Long, DefaultUserInfo>>() {
            @Override
            public Map<Long, DefaultUserInfo> call(ConcurrentHashMap<Long, UserInfoRecord> longContactEntityConcurrentHashMap) {
                Iterator<Map.Entry<Long, DefaultUserInfo>> iterator = localUsers.entrySet().iterator();
                while (iterator.hasNext()) {
                    DefaultUserInfo entity = iterator.next().getValue();

                    UserInfoRecord record = longContactEntityConcurrentHashMap.get(entity.uid);
                    UserValidator.validateUser(entity);

                    if (record != null) {
                        if (!TextUtils.isEmpty(record.originDataString) && !TextUtils.isEmpty(entity.originUserModel)) {
                            if (record.originDataString.equals(entity.originUserModel)) {
                                iterator.remove();
                            }
                        }
                    }
                }

                return localUsers;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<Map<Long, DefaultUserInfo>>() {
            @Override
            public void call(Map<Long, DefaultUserInfo> longContactEntityMap) {
                saveUsers(longContactEntityMap);
            }
        });
    }

    /**
     * Only conversations of type 1 that carry user info are considered, and profiles that fail to
     * parse are skipped. A uid seen twice keeps the later profile in the map while appearing twice
     * in the id list.
     */
    public <T extends Conversation<?, ?>> void parseConversationUsers(final List<T> conversationList) {
        if (conversationList.isEmpty()) {
            return;
        }
        List<Long> uidList = new ArrayList<>();
        final Map<Long, DefaultUserInfo> localList = new HashMap<>();
        for (Conversation conversation : conversationList) {

            if (conversation.conversationType != 1) {
                continue;
            }

            if (null == conversation.userInfo) {
                continue;
            }

            DefaultUserInfo userInfo = (DefaultUserInfo) UserInfo.fromJsonUserInfo(conversation, DefaultUserInfo.class);

            //转换失败
            if (null == userInfo) {
                continue;
            }

            uidList.add(userInfo.uid);
            localList.put(userInfo.uid, userInfo);
        }
        filterChangedUsers(uidList, localList);
    }

    /**
     * Works like parseConversationUsers but takes every message that carries user info, whatever
     * its type.
     */
    public <T extends ChatMessage<?>, U extends UserInfo> void parseMessageUsers(final List<T> messageList) {
        if (messageList.isEmpty()) {
            return;
        }
        List<Long> uidList = new ArrayList<>();
        final Map<Long, DefaultUserInfo> localList = new HashMap<>();
        for (ChatMessage<?> message : messageList) {
            if (null == message.userInfo) {
                continue;
            }
            DefaultUserInfo userInfo = (DefaultUserInfo) UserInfo.fromJsonUserInfo(message, DefaultUserInfo.class);
            if (null == userInfo) {
                continue;
            }
            uidList.add(userInfo.uid);
            localList.put(userInfo.uid, userInfo);
        }
        filterChangedUsers(uidList, localList);

    }

    /**
     * An empty map does nothing. With listenerType set, each user is rebuilt from its
     * originUserModel JSON into that class; otherwise the DefaultUserInfo itself is passed on.
     */
    public <U extends UserInfo> void saveUsers(Map<Long, DefaultUserInfo> users) {
        if (users.size() > 0) {
            List<UserInfoRecord> recordList = new ArrayList<>();
            List<U> uList = new ArrayList<>();
            for (DefaultUserInfo entity : users.values()) {
                recordList.add(UserInfoRecord.fromUserInfoEntity(entity));
                if (null != listenerType) {
                    uList.add((U) UserInfo.fromJson(entity.originUserModel, listenerType));
                } else {
                    uList.add((U) entity);
                }
            }
            notifyListeners(uList);
            ImRepository.getInstance().saveUsers(recordList);
        }
    }
}
