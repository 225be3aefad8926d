package app.chat;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.ConversationRecord;
import app.data.MessageUtils;
import app.data.response.ResponseWrapper;
import app.im.ConversationApi;
import app.im.ImLongConnectManager;
import app.im.callback.CodeCallback;
import app.im.callback.CodeResultCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.ConversationListResultCallback;
import app.im.callback.ConversationResultCallback;
import app.im.callback.DoneCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ListOnlyCallback;
import app.im.callback.PagedConversationCallback;
import app.im.message.ConversationId;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.ConversationExtra;
import app.im.model.ConversationKey;
import app.im.model.FriendExtra;
import app.im.model.UnreadCount;
import app.im.model.UnreadStatus;
import app.im.model.UserExtra;
import app.im.model.UserInfoDto;
import app.im.repo.ImRepository;
import app.log2.IKLog;
import app.util7.ListOps;
import chat.model.ConversationListResult;
import com.google.gson.JsonElement;
import im.core.ImUserSession;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;
import tech.fenmeria.newimcomponent.api.model.request.EmptyRequest;
import tech.fenmeria.newimcomponent.api.model.request.NoParamRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextConversationRequest;

/**
 * The conversation list of the IM session: its pages from the server (first screen, older pages,
 * new ones since the newest stored version), kept in the local database with the drafts that only
 * live there; unread counts, read marks, top and mute states, drafts; and the listeners told of new
 * or changed conversations and of the total unread count.
 */
public class ConversationManager {

    private static final String TAG = "NWIMSDK";

    /** Conversation class of the new-conversation listeners, so pushed lists parse to it. */
    private Class<? extends Conversation<?, ?>> conversationClass;
    private final List<ConversationListCallback<?>> conversationListeners = new ArrayList<>();

    private Class<? extends Conversation<?, ?>> propertyClass;
    private ListOnlyCallback<?> propertyListener;

    private final List<CodeCallback> unreadListeners = new ArrayList<>();

    /** Version cursors of the oldest loaded page (top and normal conversations) for the next page. */
    private long topVersionId;
    private long versionId;

    private JsonCallback pushListener;

    private static long uid() {
        return ImUserSession.getInstance().getCurrentUid();
    }

    /**
     * Conversation changes come as IM pushes (new messages, group changes): each refreshes the list
     * from the newest stored version.
     */
    public void initEventListeners() {
        if (pushListener != null) {
            return;
        }
        pushListener = new JsonCallback() {
            @Override
            public void onJson(String topic, JSONObject json) {
                if (topic != null && topic.startsWith("im.n.") && !"im.n.msg_status".equals(topic)) {
                    refreshConversations();
                }
            }
        };
        ImLongConnectManager.getInstance().addListener(pushListener);
    }

    public void disconnect() {
        if (pushListener != null) {
            ImLongConnectManager.getInstance().removeListener(pushListener);
            pushListener = null;
        }
        topVersionId = 0;
        versionId = 0;
    }

    // ---------------------------------------------------------------- pages

    /** The first screen of conversations; drafts kept locally are merged into it before it is stored. */
    public <T extends Conversation<?, ?>> void queryChatHistory(EmptyRequest request, final Class<T> cls, final PagedConversationCallback<T> callback) {
        IKLog.debug(TAG, "会话首屏:queryChatHistory");
        loadPage(ConversationApi.getFirstScreen(request != null ? request.extra : null), cls, callback);
    }

    /** The page older than the oldest loaded one. */
    public <T extends Conversation<?, ?>> void queryChatHistoryPage(EmptyRequest request, final Class<T> cls, final PagedConversationCallback<T> callback) {
        IKLog.debug(TAG, "会话历史:queryChatHistoryPage");
        loadPage(ConversationApi.getHistoryConversations(topVersionId, versionId, request != null ? request.extra : null), cls, callback);
    }

    private <T extends Conversation<?, ?>> void loadPage(Observable<ResponseWrapper<ConversationListResult>> page, final Class<T> cls, final PagedConversationCallback<T> callback) {
        page.observeOn(Schedulers.io()).map(new Func1<ResponseWrapper<ConversationListResult>, Pair<ResponseWrapper<ConversationListResult>, List<T>>>() {
            @Override
            public Pair<ResponseWrapper<ConversationListResult>, List<T>> call(ResponseWrapper<ConversationListResult> response) {
                if (!response.isSuccess() || response.getData() == null) {
                    return Pair.create(response, null);
                }
                List<T> list = storeServerList(response.getData().conversationList, cls);
                Pair<Long, Long> cursors = MessageUtils.minVersionIds(list, topVersionId, versionId);
                topVersionId = cursors.first;
                versionId = cursors.second;
                return Pair.create(response, list);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Pair<ResponseWrapper<ConversationListResult>, List<T>>>() {
            @Override
            public void call(Pair<ResponseWrapper<ConversationListResult>, List<T>> result) {
                if (callback == null) {
                    return;
                }
                if (result.second == null) {
                    callback.onError(result.first.getCode(), String.valueOf(result.first.getErrorMessage()));
                } else {
                    callback.onList(result.second, result.first.getData().hasMore);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                IKLog.error(TAG, "会话列表失败: " + throwable);
                if (callback != null) {
                    callback.onError(-1000, String.valueOf(throwable.getMessage()));
                }
            }
        });
    }

    /**
     * Parses the server's conversations, takes the drafts stored locally into them (the server has
     * none) and stores them; the users they carry go to the user cache.
     */
    private <T extends Conversation<?, ?>> List<T> storeServerList(List<JsonElement> raw, Class<T> cls) {
        List<T> list = MessageUtils.parseTypedList(raw, cls);
        if (list.isEmpty()) {
            return list;
        }
        List<String> stored = new ArrayList<>();
        for (ConversationRecord record : ImRepository.getInstance().dao().getConversationsOf(uid())) {
            stored.add(record.originDataString);
        }
        ListOps.mergeDrafts(list, ListOps.filterDrafts(MessageUtils.parseConversationStrings(stored, cls)));
        ImRepository.getInstance().dao().updateConversations(MessageUtils.toConversations(list));
        ImUserSession.getInstance().userInfoManager.parseConversationUsers(list);
        return list;
    }

    /** Conversations newer than the newest stored ones, told to the new-conversation listeners. */
    public void refreshConversations() {
        final Class<? extends Conversation<?, ?>> cls = conversationClass;
        ImRepository.getInstance().getVersionRange(uid())
                .flatMap(new Func1<Pair<Long, Long>, Observable<ResponseWrapper<ConversationListResult>>>() {
                    @Override
                    public Observable<ResponseWrapper<ConversationListResult>> call(Pair<Long, Long> newest) {
                        return ConversationApi.requestNewConversations(newest.first, newest.second, null);
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<ResponseWrapper<ConversationListResult>, List<? extends Conversation<?, ?>>>() {
                    @Override
                    public List<? extends Conversation<?, ?>> call(ResponseWrapper<ConversationListResult> response) {
                        if (!response.isSuccess() || response.getData() == null) {
                            IKLog.error(TAG, "新会话拉取失败: " + response.getCode() + " " + response.getErrorMessage());
                            return new ArrayList<Conversation<?, ?>>();
                        }
                        if (cls == null) {
                            ImRepository.getInstance().dao().updateConversations(MessageUtils.parseConversations(response.getData().conversationList));
                            return new ArrayList<Conversation<?, ?>>();
                        }
                        return storeServerList(response.getData().conversationList, cls);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<? extends Conversation<?, ?>>>() {
                    @Override
                    public void call(List<? extends Conversation<?, ?>> list) {
                        notifyConversations(list);
                        refreshTotalUnread();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        IKLog.error(TAG, "新会话拉取失败: " + throwable);
                    }
                });
    }

    /** The conversations of the given targets, as the server has them. */
    public <T extends Conversation<?, ?>> void queryMessageSearch(ConversationTargetsRequest request, final Class<T> cls, final ConversationListResultCallback<T> callback) {
        List<ConversationId> targets = new ArrayList<>();
        if (request.conversationTargetInfo != null) {
            for (ConversationKey key : request.conversationTargetInfo) {
                targets.add(new ConversationId(key.targetId, key.conversationType));
            }
        }
        ConversationApi.queryConversationProperty(uid(), targets, request.extra).subscribe(new Action1<ResponseWrapper<ConversationListResult>>() {
            @Override
            public void call(ResponseWrapper<ConversationListResult> response) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess() && response.getData() != null) {
                    callback.onList(MessageUtils.parseTypedList(response.getData().conversationList, cls));
                } else {
                    callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    // ---------------------------------------------------------------- unread

    /** The total unread count from the server. */
    public <T extends UnreadCount<?>> void searchUser(NoParamRequest request, Class<T> cls, final ItemResultCallback<T> callback) {
        ConversationApi.getTotalUnreadCount(request, cls).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onItem(response.getData());
                } else {
                    callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    public <T extends FriendExtra<?>> void sendReadReceipt(ConversationStatusRequest request, Class<T> cls, ItemResultCallback<T> callback) {
        markConversationRead(request, cls, callback);
    }

    /** Marks a conversation read on the server, then clears its unread count here. */
    public <T extends FriendExtra<?>> void markConversationRead(final ConversationStatusRequest request, Class<T> cls, final ItemResultCallback<T> callback) {
        ConversationApi.markConversationRead(request, cls).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (response.isSuccess()) {
                    ImRepository.getInstance().clearUnreadCount(uid(), request.targetId, request.conversationType);
                    refreshTotalUnread();
                    if (callback != null) {
                        callback.onItem(response.getData());
                    }
                } else if (callback != null) {
                    callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    public void clearConversationAllUnread(final DoneCallback callback) {
        final long uid = uid();
        ConversationApi.clearConversationAllUnread(uid).subscribe(new Action1<ResponseWrapper<ConversationExtra>>() {
            @Override
            public void call(ResponseWrapper<ConversationExtra> response) {
                if (response.isSuccess()) {
                    ImRepository.getInstance().clearAllUnread(uid);
                    notifyTotalUnread(0);
                    if (callback != null) {
                        callback.onDone();
                    }
                } else if (callback != null) {
                    callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    public void addConversationListener(CodeCallback listener) {
        if (listener != null && !unreadListeners.contains(listener)) {
            unreadListeners.add(listener);
        }
    }

    public void removeConversationListener(CodeCallback listener) {
        unreadListeners.remove(listener);
    }

    private void refreshTotalUnread() {
        if (unreadListeners.isEmpty()) {
            return;
        }
        @SuppressWarnings("unchecked")
        Class<UnreadCount<Object>> cls = (Class<UnreadCount<Object>>) (Class<?>) UnreadCount.class;
        ConversationApi.getTotalUnreadCount(null, cls).subscribe(new Action1<ResponseWrapper<UnreadCount<Object>>>() {
            @Override
            public void call(ResponseWrapper<UnreadCount<Object>> response) {
                if (response.isSuccess() && response.getData() != null) {
                    notifyTotalUnread(response.getData().unreadCount);
                }
            }
        }, errorTo(null));
    }

    private void notifyTotalUnread(int count) {
        for (CodeCallback listener : new ArrayList<>(unreadListeners)) {
            listener.onCode(count);
        }
    }

    // ---------------------------------------------------------------- delete, top, mute, drafts

    /** Deletes a conversation on the server, then its row and messages here. */
    public <T extends UserExtra<?>> void queryUserRelation(final ConversationInfoRequest request, Class<T> cls, final ItemResultCallback<T> callback) {
        ConversationApi.deleteConversation(request, cls).observeOn(Schedulers.io()).map(new Func1<ResponseWrapper<T>, ResponseWrapper<T>>() {
            @Override
            public ResponseWrapper<T> call(ResponseWrapper<T> response) {
                if (response.isSuccess()) {
                    ImRepository.getInstance().dao().resetConversation(uid(), request.targetId, request.conversationType);
                }
                return response;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onItem(response.getData());
                } else {
                    callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    /** Sets a conversation's top state on the server; the conversation it answers is stored. */
    public <T extends Conversation<?, ?>> void sendRevokeMessage(ConversationTopRequest request, final Class<T> cls, final ConversationResultCallback<T> callback) {
        ConversationApi.updateConversationTopStatus(request).observeOn(Schedulers.io()).map(new Func1<ResponseWrapper<JsonElement>, Pair<ResponseWrapper<JsonElement>, T>>() {
            @Override
            public Pair<ResponseWrapper<JsonElement>, T> call(ResponseWrapper<JsonElement> response) {
                T conversation = null;
                if (response.isSuccess() && response.getData() != null) {
                    conversation = Conversation.fromJson(response.getData().toString(), cls);
                    if (conversation != null) {
                        ImRepository.getInstance().dao().updateConversations(MessageUtils.toConversations(MessageUtils.singletonList(conversation)));
                    }
                }
                return Pair.create(response, conversation);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Pair<ResponseWrapper<JsonElement>, T>>() {
            @Override
            public void call(Pair<ResponseWrapper<JsonElement>, T> result) {
                if (result.second != null) {
                    notifyProperty(result.second);
                }
                if (callback == null) {
                    return;
                }
                if (result.second != null) {
                    callback.onItem(result.second);
                } else {
                    callback.onError(result.first.getCode(), String.valueOf(result.first.getErrorMessage()));
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    /** Mutes or unmutes a conversation on the server, then here. */
    public void sendFileMessage(final ConversationNotificationRequest request, final CodeResultCallback callback) {
        ConversationApi.setConversationNotificationStatus(request.targetId, request.notificationStatus, request.conversationType, request.extra)
                .subscribe(new Action1<ResponseWrapper<UnreadStatus>>() {
                    @Override
                    public void call(ResponseWrapper<UnreadStatus> response) {
                        if (response.isSuccess()) {
                            ImRepository.getInstance().setUndisturbedSign(uid(), request.targetId, request.conversationType, request.notificationStatus);
                            if (callback != null) {
                                callback.onCode(request.notificationStatus);
                            }
                        } else if (callback != null) {
                            callback.onError(response.getCode(), String.valueOf(response.getErrorMessage()));
                        }
                    }
                }, errorTo(callback == null ? null : callback::onError));
    }

    /** Saves a text draft with the conversation (local only). */
    public void fetchConversationDetail(TextConversationRequest request, final DoneCallback callback) {
        draftDone(ImRepository.getInstance().saveDraft(uid(), request.targetId, request.conversationType, request.content), callback);
    }

    /** Clears the conversation's draft (local only). */
    public void queryConversationList(ConversationClearRequest request, final DoneCallback callback) {
        draftDone(ImRepository.getInstance().clearDraft(uid(), request.targetId, request.conversationType), callback);
    }

    private void draftDone(Observable<ConversationRecord> change, final DoneCallback callback) {
        change.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ConversationRecord>() {
            @Override
            public void call(ConversationRecord record) {
                if (record != null && propertyClass != null) {
                    Conversation<?, ?> conversation = MessageUtils.parseConversation(record.originDataString, propertyClass);
                    if (conversation != null) {
                        conversation.draft = record.draft;
                        notifyProperty(conversation);
                    }
                }
                if (callback != null) {
                    callback.onDone();
                }
            }
        }, errorTo(callback == null ? null : callback::onError));
    }

    // ---------------------------------------------------------------- local changes from messages

    public <C extends ChatMessage<?>> void updateSendingConversation(C message, UserInfoDto sender, UserInfoDto receiver) {
        updateFromMessage(message, sender, receiver, 1);
    }

    public <C extends ChatMessage<?>> void updateSendFailedConversation(C message, UserInfoDto sender, UserInfoDto receiver) {
        updateFromMessage(message, sender, receiver, 2);
    }

    /** The conversation of a message being sent (status 1) or that failed (status 2) shows it as its last. */
    private <C extends ChatMessage<?>> void updateFromMessage(final C message, final UserInfoDto sender, final UserInfoDto receiver, final int status) {
        final Class<? extends Conversation<?, ?>> cls = conversationClass != null ? conversationClass : defaultClass();
        Observable.just(message).observeOn(Schedulers.io()).map(new Func1<C, Conversation<?, ?>>() {
            @Override
            public Conversation<?, ?> call(C m) {
                Conversation<?, ?> conversation = MessageUtils.buildConversation(cls, m, sender, receiver);
                if (conversation != null) {
                    conversation.lastMsgStatus = status;
                    storeLocal(conversation);
                }
                return conversation;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Conversation<?, ?>>() {
            @Override
            public void call(Conversation<?, ?> conversation) {
                if (conversation != null) {
                    notifyConversations(MessageUtils.singletonList(conversation));
                }
            }
        }, errorTo(null));
    }

    /**
     * After a message was deleted: when it was the conversation's last, the newest one left
     * becomes the last. The fourth argument is the conversation type, as its callers pass it.
     */
    public void updateConversationForDelMsg(boolean isLastMsg, long topSign, long targetId, int conversationType) {
        if (isLastMsg) {
            updateLastMessage(targetId, conversationType);
        }
    }

    /** The conversation's last message is set from the newest stored one. */
    public void updateLastMessage(final long targetId, final int conversationType) {
        final Class<? extends Conversation<?, ?>> cls = conversationClass != null ? conversationClass : defaultClass();
        Observable.just(0).observeOn(Schedulers.io()).map(new Func1<Integer, Conversation<?, ?>>() {
            @Override
            public Conversation<?, ?> call(Integer ignored) {
                Conversation<?, ?> conversation = MessageUtils.loadLastConversation(cls, targetId, conversationType);
                if (conversation != null) {
                    storeLocal(conversation);
                }
                return conversation;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Conversation<?, ?>>() {
            @Override
            public void call(Conversation<?, ?> conversation) {
                if (conversation != null) {
                    notifyConversations(MessageUtils.singletonList(conversation));
                }
            }
        }, errorTo(null));
    }

    private void storeLocal(Conversation<?, ?> conversation) {
        ConversationRecord record = MessageUtils.toConversation(conversation);
        ConversationRecord stored = ImRepository.getInstance().dao().getConversation(uid(), conversation.targetId, conversation.conversationType);
        if (stored != null) {
            record.autoId = stored.autoId;
            record.draft = stored.draft;
            record.undisturbedSign = stored.undisturbedSign;
            record.topSign = stored.topSign;
        }
        ImRepository.getInstance().dao().saveConversation(record);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Conversation<?, ?>> defaultClass() {
        return (Class<? extends Conversation<?, ?>>) (Class<?>) Conversation.class;
    }

    // ---------------------------------------------------------------- listeners

    public <T extends Conversation<?, ?>> void registerConversationListener(Class<T> cls, ConversationListCallback<T> listener) {
        conversationClass = cls;
        if (listener != null && !conversationListeners.contains(listener)) {
            conversationListeners.add(listener);
        }
    }

    public void unRegisterNewConversationListener(ConversationListCallback<?> listener) {
        conversationListeners.remove(listener);
    }

    public <T extends Conversation<?, ?>> void registerConversationPropertyUpdateListener(Class<T> cls, ListOnlyCallback<T> listener) {
        propertyClass = cls;
        propertyListener = listener;
    }

    public void unRegisterConversationPropertyUpdateListener() {
        propertyListener = null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notifyConversations(List<? extends Conversation<?, ?>> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (ConversationListCallback listener : new ArrayList<>(conversationListeners)) {
            listener.onList(list);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notifyProperty(Conversation<?, ?> conversation) {
        ListOnlyCallback listener = propertyListener;
        if (listener != null) {
            listener.onList(MessageUtils.singletonList(conversation));
        }
    }

    // ---------------------------------------------------------------- errors

    private interface ErrorSink {
        void onError(int code, String message);
    }

    private static Action1<Throwable> errorTo(final ErrorSink sink) {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                IKLog.error(TAG, "会话操作失败: " + throwable);
                if (sink != null) {
                    sink.onError(-1000, String.valueOf(throwable.getMessage()));
                }
            }
        };
    }
}
