/*
 * Implements ImApi as a thin facade: each method hands its arguments to a process-wide singleton
 * and returns nothing, so any result reaches the caller only through the callback it passed. Chat,
 * conversation, group and user-info work goes to the matching manager held by ImUserSession, while
 * long-connection listeners go straight to ImLongConnectManager. The class has no fields of its
 * own, so all state, including registered listeners and the logged-in user, lives in those
 * singletons. init stores the Android context and then initializes the session, in that order.
 */
package imsdk.impl;

import android.content.Context;

import app.group.DetailPage;
import app.group.GroupInfoPage;
import app.group.ListPage;
import app.group.MemberPage;
import app.group.ResultPage;
import app.group.SummaryPage;

import app.im.ImLongConnectManager;

import app.im.callback.CodeCallback;
import app.im.callback.CodeResultCallback;
import app.im.callback.ConfigListCallback;
import app.im.callback.DoneCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.ConversationResultCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ListOnlyCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.UserListCallback;
import app.im.callback.ListResultCallback;
import app.im.callback.PagedConversationCallback;
import app.im.callback.ConversationListResultCallback;
import app.im.callback.ProbeItemCallback;
import app.im.callback.ProbeListCallback;
import app.im.callback.ProgressCallback;

import app.im.message.MessageContent;

import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.FriendExtra;
import app.im.model.UnreadCount;
import app.im.model.UserExtra;
import app.im.model.UserInfo;

import app.quavoro.ImApi;

import app.log2.IKLog;

import im.core.AppEnvironment;
import im.core.ImUserSession;

import tech.fenmeria.newimcomponent.api.model.request.ContentMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.ContentTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;
import tech.fenmeria.newimcomponent.api.model.request.CustomContentRequest;
import tech.fenmeria.newimcomponent.api.model.request.EmptyRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupCreateRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupCursorRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupIdRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupInviteRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupMemberRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupRequest;
import tech.fenmeria.newimcomponent.api.model.request.MediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MentionMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageEntityRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.NoParamRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMessageEntityRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextConversationRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextTargetRequest;

/**
 * 实现初始化的API调用
 *
 */
public class ImSdkImpl implements ImApi {

    /**
     * imsdk初始化
     */
    @Override
    public void init(Context context) {
        IKLog.debug("NWIMSDK", "The initialization method is called");
        // The context goes into the app environment first, so it is already set when the session
        // initializes on the next line.
        AppEnvironment.getInstance().setContext(context);
        ImUserSession.getInstance().initialize();
    }

    /**
     * 退出登录
     */
    @Override
    public void logout() {
        IKLog.debug("NWIMSDK", "The logout method is called");
        // Ends the login through the session singleton; nothing is cleared in this class, since it
        // holds no state.
        ImUserSession.getInstance().logout();
    }

    /**
     * 注册新聊天消息监听
     */
    @Override
    public <T extends ChatMessage<?>> void registerNewChatMessageListener(long timeStamp, int count, Class<T> classType,
                                                              ConfigListCallback<T> callback) {
        IKLog.debug("NWIMSDK", "The registerNewChatMessageListener method is called");
        // timeStamp, count and the message class reach the chat manager unchanged, while the
        // matching unregister method takes no argument and so does not name a callback.
        ImUserSession.getInstance().chatManager.registerOnNewMessageListener(timeStamp, count, classType, callback);
    }

    /**
     * The user object is handed to the session as is; a later change to the user goes through
     * updateUserInfo and the session's updateUser instead.
     */
    @Override
    public <T extends UserInfo> void login(T userInfo) {
        IKLog.debug("NWIMSDK", "The login method is called");
        ImUserSession.getInstance().login(userInfo);
    }

    @Override
    public <T extends Conversation<?, ?>> void registerConversationPropertyUpdateListener(Class<T> classType, ListOnlyCallback<T> callback) {
        // The class type tells the conversation manager which Conversation subtype to build for the
        // callback.
        IKLog.debug("NWIMSDK", "The registerConversationPropertyUpdateListener method is called");
        ImUserSession.getInstance().conversationManager.registerConversationPropertyUpdateListener(classType, callback);
    }

    @Override
    public <T extends Conversation<?, ?>> void registerNewConversationListener(Class<T> classType, ConversationListCallback<T> callback) {
        // The log text names registerConversationListener, the conversation manager method this
        // forwards to; removal passes a callback through unRegisterNewConversationListener.
        IKLog.debug("NWIMSDK", "The registerConversationListener method is called");
        ImUserSession.getInstance().conversationManager.registerConversationListener(classType, callback);
    }

    /**
     * Forwards to the conversation manager's queryChatHistory, and conversations typed by
     * classType come back only through the paged callback.
     */
    @Override
    public <T extends Conversation<?, ?>> void getConversationList(EmptyRequest request, Class<T> classType, PagedConversationCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.queryChatHistory(request, classType, callback);
    }

    /**
     * Forwarded to the conversation manager's queryConversationList; the only outcome the caller
     * sees arrives through the DoneCallback.
     */
    @Override
    public void clearTextMessageDraft(ConversationClearRequest request, DoneCallback callback) {
        ImUserSession.getInstance().conversationManager.queryConversationList(request, callback);
    }

    @Override
    public <T extends ResultPage<?>> void joinGroup(GroupInviteRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        // Group queries in this class go to the group manager rather than the conversation or chat
        // manager.
        ImUserSession.getInstance().groupManager.joinGroup(request, classType, callback);
    }

    /**
     * Uses queryChatHistoryPage, whereas getConversationList uses queryChatHistory with the same
     * request, type and callback kinds.
     */
    @Override
    public <T extends Conversation<?, ?>> void getConversationHistory(EmptyRequest request, Class<T> classType, PagedConversationCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.queryChatHistoryPage(request, classType, callback);
    }

    /**
     * The result type is bound to a UserExtra subtype, and the call goes to queryUserRelation on
     * the conversation manager.
     */
    @Override
    public <T extends UserExtra<?>> void getConversationInfo(ConversationInfoRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.queryUserRelation(request, classType, callback);
    }

    /**
     * Mention messages go to sendGroupTextAtMessage, and the chat manager reports back through the
     * ProgressCallback.
     */
    @Override
    public <T extends ChatMessage<?>> void sendTextAtMessage(MentionMessageRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendGroupTextAtMessage(request, classType, callback);
    }

    /**
     * The request goes to queryMessageSearch on the conversation manager, and matching
     * conversations come back in a list result callback.
     */
    @Override
    public <T extends Conversation<?, ?>> void getConversationsByTargetIds(ConversationTargetsRequest request, Class<T> classType, ConversationListResultCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.queryMessageSearch(request, classType, callback);
    }

    /**
     * The request's content type is a wildcard, so any ContentTargetRequest is accepted; the
     * private counterpart is sendPrivateCustomMessage with a ContentMessageRequest.
     */
    @Override
    public <T extends ChatMessage<?>> void sendGroupCustomMessage(ContentTargetRequest<?> request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendGroupCustomMessage(request, classType, callback);
    }

    /**
     * Paired with registerLongConnectionListener; both reach ImLongConnectManager directly rather
     * than through ImUserSession.
     */
    @Override
    public void unRegisterLongConnectionListener(JsonCallback callback) {
        ImLongConnectManager.getInstance().removeListener(callback);
    }

    @Override
    public <T extends ChatMessage<?>> void queryChatMessages(ConversationQueryRequest request, Class<T> classType, ListResultCallback<T> callback) {
        // The same request type and callback are also used by queryChatMessageHistory, which forwards to a
        // different chat manager method.
        ImUserSession.getInstance().chatManager.getChatMessageList(request, classType, callback);
    }

    /**
     * Two type parameters: C bounds the custom content carried by the request, and T the message
     * type built for the callback.
     */
    @Override
    public <C extends MessageContent, T extends ChatMessage<?>> void insertMessage(CustomContentRequest<C> request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().chatManager.insertMessage(request, classType, callback);
    }

    /**
     * Marking read goes through sendReadReceipt on the conversation manager, with the result typed
     * as a FriendExtra subtype.
     */
    @Override
    public <T extends FriendExtra<?>> void markConversationMessageRead(ConversationStatusRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.sendReadReceipt(request, classType, callback);
    }

    /**
     * The draft request is passed to fetchConversationDetail, and only the DoneCallback reports
     * completion.
     */
    @Override
    public void saveTextMessageDraft(TextConversationRequest request, DoneCallback callback) {
        ImUserSession.getInstance().conversationManager.fetchConversationDetail(request, callback);
    }

    /**
     * Adds the callback to the long-connection manager; removal goes through removeListener with a
     * callback argument.
     */
    @Override
    public void registerLongConnectionListener(JsonCallback callback) {
        ImLongConnectManager.getInstance().addListener(callback);
    }

    @Override
    public <T extends GroupInfoPage<?>> void createGroup(GroupCreateRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        // Forwarded to the group manager with the result type bound to GroupInfoPage.
        ImUserSession.getInstance().groupManager.createGroup(request, classType, callback);
    }

    @Override
    public void clearCache() {
        // Only the conversation manager is told to disconnect; the chat manager and group manager are not
        // touched here.
        ImUserSession.getInstance().conversationManager.disconnect();
    }

    /**
     * Forwarded to sendRevokeMessage on the conversation manager, with a callback that receives a
     * single conversation.
     */
    @Override
    public <T extends Conversation<?, ?>> void updateConversationTop(ConversationTopRequest request, Class<T> classType, ConversationResultCallback<T> callback) {
        ImUserSession.getInstance().conversationManager.sendRevokeMessage(request, classType, callback);
    }

    /**
     * Private text goes to sendPrivateTextMessage; the group form is sendGroupTextMessage and
     * takes a TextTargetRequest instead.
     */
    @Override
    public <T extends ChatMessage<?>> void sendPrivateTextMessage(TextMessageRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendPrivateTextMessage(request, classType, callback);
    }

    /**
     * Forwards to kickoutGroupMember, binding the result to a DetailPage subtype.
     */
    @Override
    public <T extends DetailPage<?>> void kickoutGroup(GroupMemberRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().groupManager.kickoutGroupMember(request, classType, callback);
    }

    /**
     * Group voice uses a MediaMessageRequest, while the private form, sendPrivateVoiceMessage,
     * takes a PeerMediaMessageRequest.
     */
    @Override
    public <T extends ChatMessage<?>> void sendGroupVoiceMessage(MediaMessageRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendGroupVoiceMessage(request, classType, callback);
    }

    /**
     * The result of dismissing is typed as a ListPage subtype.
     */
    @Override
    public <T extends ListPage<?>> void dismissGroup(GroupRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().groupManager.dismissGroup(request, classType, callback);
    }

    /**
     * No Class argument: the message type comes from the request's own type parameter, which the
     * compiler forces to match the callback's.
     */
    @Override
    public <T extends ChatMessage<?>> void resendPrivateMessage(PeerMessageEntityRequest<T> request, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.resendPrivateMsg(request, callback);
    }

    @Override
    public void registerTotalUnreadListener(CodeCallback callback) {
        // The same callback object must be passed to unRegisterTotalUnreadListener to detach it.
        ImUserSession.getInstance().conversationManager.addConversationListener(callback);
    }

    @Override
    public <T extends ChatMessage<?>> void sendPrivateVoiceMessage(PeerMediaMessageRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendPrivateVoiceMessage(request, classType, callback);
    }

    @Override
    public void clearConversationAllUnread(DoneCallback callback) {
        // Takes no request, so the clear applies to whatever scope the conversation manager chooses.
        ImUserSession.getInstance().conversationManager.clearConversationAllUnread(callback);
    }

    @Override
    public void unRegisterTotalUnreadListener(CodeCallback callback) {
        ImUserSession.getInstance().conversationManager.removeConversationListener(callback);
    }

    /**
     * Recall takes a MessageDeleteRequest and reports through a ProbeItemCallback rather than a
     * callback typed by a class argument.
     */
    @Override
    public void recallMessage(MessageDeleteRequest request, ProbeItemCallback callback) {
        ImUserSession.getInstance().chatManager.recallMessage(request, callback);
    }

    @Override
    public <T extends UserInfo> void updateUserInfo(T userInfo) {
        ImUserSession.getInstance().updateUser(userInfo);
    }

    /**
     * Private images take a FileMessageRequest; the group form, sendGroupImageMessage, takes a
     * FileTargetRequest.
     */
    @Override
    public <T extends ChatMessage<?>> void sendPrivateImageMessage(FileMessageRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendPrivateImageMessage(request, classType, callback);
    }

    /**
     * Deleting single messages and deleting a whole conversation both go to the chat manager, not
     * the conversation manager.
     */
    @Override
    public void deleteMessage(MessageQueryRequest request, DoneCallback callback) {
        ImUserSession.getInstance().chatManager.deleteMessage(request, callback);
    }

    @Override
    public void deleteConversation(ConversationDeleteRequest request, DoneCallback callback) {
        // Forwards to clearConversationMessage on the chat manager.
        ImUserSession.getInstance().chatManager.clearConversationMessage(request, callback);
    }

    @Override
    public <T extends ChatMessage<?>> void sendGroupImageMessage(FileTargetRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendGroupImageMessage(request, classType, callback);
    }

    @Override
    public void setConversationNotificationStatus(ConversationNotificationRequest request, CodeResultCallback callback) {
        // Forwarded to the conversation manager's sendFileMessage, and the outcome comes back
        // through the CodeResultCallback.
        ImUserSession.getInstance().conversationManager.sendFileMessage(request, callback);
    }

    @Override
    public <T extends UserInfo> void registerUserUpdateListener(Class<T> userInfoClass, UserListCallback<T> callback) {
        // User update listeners are kept by the session's user info manager, not by the chat or
        // conversation managers.
        ImUserSession.getInstance().userInfoManager.registerUserUpdateListener(userInfoClass, callback);
    }

    /**
     * The result of quitting is typed as a SummaryPage subtype.
     */
    @Override
    public <T extends SummaryPage<?>> void quitGroup(GroupIdRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        ImUserSession.getInstance().groupManager.quitGroup(request, classType, callback);
    }

    @Override
    public <T extends ChatMessage<?>> void sendGroupTextMessage(TextTargetRequest request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendGroupTextMessage(request, classType, callback);
    }

    @Override
    public void unregisterNewChatMessageListener() {
        // No argument is passed, so the chat manager is not told which callback to drop.
        ImUserSession.getInstance().chatManager.unregisterNewMessageListener();
    }

    /**
     * Status updates are delivered through a ProbeListCallback; the matching
     * unregisterMsgStatusListener takes no argument.
     */
    @Override
    public void registerMsgStatusListener(ProbeListCallback callback) {
        ImUserSession.getInstance().chatManager.registerMsgStatusListener(callback);
    }

    @Override
    public void unRegisterConversationPropertyListener() {
        // Takes no callback, unlike unRegisterNewConversationListener, which passes the one to
        // remove.
        ImUserSession.getInstance().conversationManager.unRegisterConversationPropertyUpdateListener();
    }

    @Override
    public void unregisterMsgStatusListener() {
        // The status listener is removed through the chat manager, not the group manager used by the group
        // queries above.
        ImUserSession.getInstance().chatManager.unregisterMsgStatusListener();
    }

    @Override
    public void unRegisterNewConversationListener(ConversationListCallback<?> callback) {
        ImUserSession.getInstance().conversationManager.unRegisterNewConversationListener(callback);
    }

    /**
     * Removal is by callback only; the UserInfo class given at registration is not passed again.
     */
    @Override
    public <T extends UserInfo> void unRegisterUserUpdateListener(UserListCallback<T> callback) {
        ImUserSession.getInstance().userInfoManager.unRegisterUserUpdateListener(callback);
    }

    @Override
    public <T extends UnreadCount<?>> void getTotalUnreadCount(NoParamRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        // The unread total comes from the conversation manager's searchUser, typed as an
        // UnreadCount subtype.
        ImUserSession.getInstance().conversationManager.searchUser(request, classType, callback);
    }

    @Override
    public <T extends ChatMessage<?>> void queryChatMessageHistory(ConversationQueryRequest request, Class<T> classType, ListResultCallback<T> callback) {
        ImUserSession.getInstance().chatManager.getChatMessageHistoryList(request, classType, callback);
    }

    /**
     * As with resendPrivateMessage, the message type is fixed by the request's type parameter
     * rather than a Class argument.
     */
    @Override
    public <T extends ChatMessage<?>> void resendGroupMessage(MessageEntityRequest<T> request, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.resendGroupMsg(request, callback);
    }

    /**
     * Private custom messages take a ContentMessageRequest, the group form a ContentTargetRequest.
     */
    @Override
    public <T extends ChatMessage<?>> void sendPrivateCustomMessage(ContentMessageRequest<?> request, Class<T> classType, ProgressCallback<T> callback) {
        ImUserSession.getInstance().chatManager.sendPrivateCustomMessage(request, classType, callback);
    }

    @Override
    public <T extends MemberPage<?, ?>> void getGroupMemberList(GroupCursorRequest request, Class<T> classType, ItemResultCallback<T> callback) {
        // Forwarded to the group manager with a cursor-based group request.
        ImUserSession.getInstance().groupManager.getGroupMembers(request, classType, callback);
    }
}
