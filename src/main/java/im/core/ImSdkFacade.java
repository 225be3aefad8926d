/*
 * Exposes the IM SDK as one facade. Every method other than init first calls Assertions.check on
 * the initialized flag and then forwards its arguments unchanged to the ImApi held in imManager.
 * init must run once before anything else: it raises the flag, creates the ImSdkImpl and
 * ImUnreadBridge, and hands the Context to the implementation. Generic methods pass a Class token
 * together with a callback typed on the same parameter, so the caller picks the concrete model
 * type the implementation works with.
 */
package im.core;

import android.content.Context;

import app.group.DetailPage;
import app.group.GroupInfoPage;
import app.group.ListPage;
import app.group.MemberPage;
import app.group.ResultPage;
import app.group.SummaryPage;

import app.im.callback.CodeCallback;
import app.im.callback.CodeResultCallback;
import app.im.callback.DoneCallback;
import app.im.callback.UserListCallback;
import app.im.callback.ProgressCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.ConversationResultCallback;
import app.im.callback.ListResultCallback;
import app.im.callback.PagedConversationCallback;
import app.im.callback.ConversationListResultCallback;
import app.im.callback.ListOnlyCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.ProbeListCallback;
import app.im.callback.ConfigListCallback;
import app.im.callback.ProbeItemCallback;

import app.im.message.MessageContent;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.FriendExtra;
import app.im.model.UnreadCount;
import app.im.model.UserExtra;
import app.im.model.UserInfo;

import app.im.sdk.ImUnreadBridge;
import app.im.sdk.UnreadListener;

import app.quavoro.ImApi;

import app.util7.Assertions;

import imsdk.impl.ImSdkImpl;

import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;
import tech.fenmeria.newimcomponent.api.model.request.ContentMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.ContentTargetRequest;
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
 * IM SDK 对外入口，调用各接口前需先初始化
 *
 */
public class ImSdkFacade {

    /**
     * Set true by the first init and never reset in this class; each forwarding method checks it.
     */
    public boolean initialized = false;

    /**
     * Assigned only in init, to an ImSdkImpl, and null until then.
     */
    public ImApi imManager;

    /**
     * Assigned in init to an ImUnreadBridge, at the same time as imManager.
     */
    public UnreadListener localManager;

    public void init(Context context){
        if (initialized){
            // A repeat call reports the misuse through Assertions.check(false, ...) and returns,
            // leaving the existing implementation and bridge objects as they were.
            Assertions.check(false, "请不要重复初始化ImSdk");
            return;
        }
        // The flag is raised before the implementation is built and initialized, so a second init
        // is turned away even if this first one throws partway through.
        initialized = true;
        this.imManager = new ImSdkImpl();
        this.localManager = new ImUnreadBridge();
        // The Context reaches the SDK only through this call; the facade keeps no reference to it.
        imManager.init(context);
    }

    /**
     * Counterpart of registerTotalUnreadListener, taking the same CodeCallback type.
     */
    public void unRegisterTotalUnreadListener(CodeCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unRegisterTotalUnreadListener(callback);
    }

    /**
     * The Class token fixes the UserInfo subtype that the UserListCallback is typed on;
     * unRegisterUserUpdateListener is the matching call.
     */
    public <T extends UserInfo> void registerUserUpdateListener(Class<T> type, UserListCallback<T> listener){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerUserUpdateListener(type, listener);
    }

    /**
     * The MessageEntityRequest and the ProgressCallback share the message class T, so the request
     * and the callback agree on one ChatMessage subtype.
     */
    public <T extends ChatMessage<?>> void resendGroupMessage(MessageEntityRequest<T> request, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.resendGroupMessage(request, callback);
    }


    /**
     * Private-chat counterpart of resendGroupMessage, taking a PeerMessageEntityRequest instead of
     * a MessageEntityRequest.
     */
    public <T  extends ChatMessage<?>>void resendPrivateMessage(PeerMessageEntityRequest<T> request, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.resendPrivateMessage(request, callback);
    }

    /**
     * Stores draft text for a conversation and reports completion through a DoneCallback;
     * clearTextMessageDraft is the matching call.
     */
    public void saveTextMessageDraft(TextConversationRequest request, DoneCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.saveTextMessageDraft(request, callback);
    }

    /**
     * The request's content type is left open with a wildcard, while type fixes the ChatMessage
     * subclass the ProgressCallback is typed on.
     */
    public <T extends ChatMessage<?>> void sendGroupCustomMessage(ContentTargetRequest<?> request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendGroupCustomMessage(request, type, callback);
    }

    /**
     * Takes its image source from a FileTargetRequest; the Class token and the ProgressCallback
     * share T.
     */
    public <T extends ChatMessage<?>> void sendGroupImageMessage(FileTargetRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendGroupImageMessage(request, type, callback);
    }

    /**
     * Takes a TextTargetRequest and forwards it with type and callback unchanged.
     */
    public <T extends ChatMessage<?>> void sendGroupTextMessage(TextTargetRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendGroupTextMessage(request, type, callback);
    }

    /**
     * Builds the group voice send from a MediaMessageRequest, with the same type and callback
     * pattern as the other group sends.
     */
    public <T extends ChatMessage<?>> void sendGroupVoiceMessage(MediaMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendGroupVoiceMessage(request, type, callback);
    }

    /**
     * Private-chat counterpart of sendGroupCustomMessage, taking a ContentMessageRequest with an
     * open content type.
     */
    public <T extends ChatMessage<?>> void sendPrivateCustomMessage(ContentMessageRequest<?> request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendPrivateCustomMessage(request, type, callback);
    }

    /**
     * Private-chat counterpart of sendGroupImageMessage, taking a FileMessageRequest.
     */
    public <T extends ChatMessage<?>> void sendPrivateImageMessage(FileMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendPrivateImageMessage(request, type, callback);
    }

    /**
     * Private-chat counterpart of sendGroupTextMessage, taking a TextMessageRequest.
     */
    public <T extends ChatMessage<?>> void sendPrivateTextMessage(TextMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendPrivateTextMessage(request, type, callback);
    }

    /**
     * Private-chat counterpart of sendGroupVoiceMessage, taking a PeerMediaMessageRequest.
     */
    public <T extends ChatMessage<?>> void sendPrivateVoiceMessage(PeerMediaMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendPrivateVoiceMessage(request, type, callback);
    }

    /**
     * Forwards a MentionMessageRequest using the same Class token and ProgressCallback pattern as
     * the other send methods.
     */
    public <T extends ChatMessage<?>> void sendTextAtMessage(MentionMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.sendTextAtMessage(request, type, callback);
    }

    /**
     * The outcome comes back through a CodeResultCallback rather than a typed item callback, so no
     * conversation model is requested here.
     */
    public void setConversationNotificationStatus(ConversationNotificationRequest request, CodeResultCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.setConversationNotificationStatus(request, callback);
    }

    /**
     * Takes no arguments and returns nothing; what gets cleared is decided entirely by imManager.
     */
    public void clearCache(){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.clearCache();
    }

    /**
     * Counterpart of registerConversationPropertyUpdateListener. No listener is passed; only the
     * call itself is forwarded.
     */
    public void unRegisterConversationPropertyListener(){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unRegisterConversationPropertyListener();
    }

    /**
     * Counterpart of registerMsgStatusListener. Unlike that method, it passes no callback.
     */
    public void unregisterMsgStatusListener(){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unregisterMsgStatusListener();
    }

    /**
     * Counterpart of registerLongConnectionListener, taking the same JsonCallback type.
     */
    public void unRegisterLongConnectionListener(JsonCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unRegisterLongConnectionListener(callback);
    }

    /**
     * Registers a CodeCallback; unRegisterTotalUnreadListener takes the same type.
     */
    public void registerTotalUnreadListener(CodeCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerTotalUnreadListener(callback);
    }

    /**
     * Forwards logout without touching initialized, so the facade's checks still pass for a later
     * login.
     */
    public void logout(){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.logout();
    }

    /**
     * The ConversationResultCallback is typed on the Conversation subclass given by type, and both
     * come from the caller.
     */
    public <T extends Conversation<?,?>> void updateConversationTop(ConversationTopRequest request, Class<T> type, ConversationResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.updateConversationTop(request, type, callback);
    }

    /**
     * Accepts any UserInfo subtype and takes no callback, so this method gives the caller no
     * completion signal.
     */
    public <T extends UserInfo> void updateUserInfo(T user){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.updateUserInfo(user);
    }

    /**
     * Only completion, with no payload, is reported, through the DoneCallback.
     */
    public void deleteConversation(ConversationDeleteRequest request, DoneCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.deleteConversation(request, callback);
    }

    /**
     * Matching call for saveTextMessageDraft, taking a ConversationClearRequest.
     */
    public void clearTextMessageDraft(ConversationClearRequest request,DoneCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.clearTextMessageDraft(request, callback);
    }

    /**
     * The ItemResultCallback is typed on a single T bounded by GroupInfoPage, chosen through type.
     */
    public <T extends GroupInfoPage<?>> void createGroup(GroupCreateRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.createGroup(request, type, callback);
    }

    /**
     * Takes no request object, only the DoneCallback.
     */
    public void clearConversationAllUnread(DoneCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.clearConversationAllUnread(callback);
    }

    /**
     * The result bound here is UserExtra, not Conversation, so type must be a UserExtra subclass.
     */
    public <T extends UserExtra<?>> void getConversationInfo(ConversationInfoRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getConversationInfo(request, type, callback);
    }

    /**
     * Takes a MessageQueryRequest and reports only completion through the DoneCallback.
     */
    public void deleteMessage(MessageQueryRequest request, DoneCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.deleteMessage(request, callback);
    }

    /**
     * The result type is bounded by ListPage and is delivered as one item through
     * ItemResultCallback.
     */
    public <T extends ListPage<?>> void dismissGroup(GroupRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.dismissGroup(request, type, callback);
    }

    /**
     * Has the same request, Class token and ListResultCallback shape as queryChatMessages; only
     * the imManager method it calls differs.
     */
    public <T extends ChatMessage<?>> void queryChatMessageHistory(ConversationQueryRequest request, Class<T> type, ListResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.queryChatMessageHistory(request, type, callback);
    }

    /**
     * Delivers a list typed on T through ListResultCallback, built from the
     * ConversationQueryRequest.
     */
    public <T extends ChatMessage<?>> void queryChatMessages(ConversationQueryRequest request, Class<T> type, ListResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.queryChatMessages(request, type, callback);
    }

    /**
     * Takes an EmptyRequest and types the PagedConversationCallback on the Conversation subclass
     * given by type.
     */
    public <T extends Conversation<?,?>> void getConversationList(EmptyRequest request, Class<T> type, PagedConversationCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getConversationList(request, type, callback);
    }

    /**
     * Has the same signature as getConversationList but forwards to getConversationHistory.
     */
    public <T extends Conversation<?,?>> void getConversationHistory(EmptyRequest request, Class<T> type, PagedConversationCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getConversationHistory(request, type, callback);
    }

    /**
     * The ConversationTargetsRequest goes to imManager as given; results are typed through a
     * ConversationListResultCallback.
     */
    public <T extends Conversation<?,?>> void getConversationsByTargetIds(ConversationTargetsRequest request, Class<T> type, ConversationListResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getConversationsByTargetIds(request, type, callback);
    }

    /**
     * T is bounded by MemberPage with two type parameters, and the request is a
     * GroupCursorRequest.
     */
    public <T extends MemberPage<?,?>> void getGroupMemberList(GroupCursorRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getGroupMemberList(request, type, callback);
    }

    /**
     * Takes a NoParamRequest and types the single result on an UnreadCount subclass.
     */
    public <T extends UnreadCount<?>> void getTotalUnreadCount(NoParamRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.getTotalUnreadCount(request, type, callback);
    }

    /**
     * Has two type parameters: C is the MessageContent type inside the CustomContentRequest, and T
     * is the ChatMessage type the callback receives. The request is declared final but is only
     * forwarded.
     */
    public <C extends MessageContent, T extends ChatMessage<?>> void insertMessage(final CustomContentRequest<C> request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.insertMessage(request, type, callback);
    }

    /**
     * Takes a GroupInviteRequest; the result bound is ResultPage.
     */
    public <T extends ResultPage<?>> void joinGroup(GroupInviteRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.joinGroup(request, type, callback);
    }

    /**
     * Takes a GroupMemberRequest; the result bound is DetailPage.
     */
    public <T extends DetailPage<?>> void kickoutGroup(GroupMemberRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.kickoutGroup(request, type, callback);
    }

    /**
     * Accepts any UserInfo subtype and takes no callback, so success or failure is not reported to
     * the caller here.
     */
    public <T extends UserInfo> void login(T event){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.login(event);
    }

    /**
     * 注册消息状态监听器
     */
    public void registerMsgStatusListener(ProbeListCallback callback){
        // unregisterMsgStatusListener is the matching call and takes no callback; no type token is
        // involved.
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerMsgStatusListener(callback);
    }

    /**
     * Passes no conversationId, status or callback, unlike registerNewChatMessageListener.
     */
    public void unregisterNewChatMessageListener(){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unregisterNewChatMessageListener();
    }

    /**
     * Takes a ConversationStatusRequest; the result bound is FriendExtra.
     */
    public <T extends FriendExtra<?>> void markConversationMessageRead(ConversationStatusRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.markConversationMessageRead(request, type, callback);
    }

    /**
     * Takes a GroupIdRequest; the result bound is SummaryPage.
     */
    public <T extends SummaryPage<?>> void quitGroup(GroupIdRequest request, Class<T> type, ItemResultCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.quitGroup(request, type, callback);
    }

    /**
     * The listener's type argument is a wildcard, so a ConversationListCallback of any
     * Conversation subtype can be passed.
     */
    public void unRegisterNewConversationListener(ConversationListCallback<?> listener){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unRegisterNewConversationListener(listener);
    }

    /**
     * Needs no Class token, unlike registerUserUpdateListener; only the listener is forwarded.
     */
    public <T extends UserInfo> void unRegisterUserUpdateListener(UserListCallback<T> listener){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.unRegisterUserUpdateListener(listener);
    }

    /**
     * Takes a MessageDeleteRequest; the outcome is reported through a ProbeItemCallback.
     */
    public void recallMessage(MessageDeleteRequest request, ProbeItemCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.recallMessage(request, callback);
    }

    /**
     * The Class token fixes the Conversation subtype that the ConversationListCallback is typed
     * on.
     */
    public <T extends Conversation<?,?>> void registerNewConversationListener(Class<T> type, ConversationListCallback<T> listener){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerNewConversationListener(type, listener);
    }

    /**
     * Uses a ListOnlyCallback typed on the Conversation subclass given by type.
     */
    public <T extends Conversation<?,?>> void registerConversationPropertyUpdateListener(Class<T> type, ListOnlyCallback<T> listener){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerConversationPropertyUpdateListener(type, listener);
    }

    /**
     * Registers a JsonCallback; unRegisterLongConnectionListener takes the same type.
     */
    public void registerLongConnectionListener(JsonCallback callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerLongConnectionListener(callback);
    }

    /**
     * conversationId and status are forwarded as given and interpreted by imManager; type fixes
     * the ChatMessage subclass of the ConfigListCallback.
     */
    public <T extends ChatMessage<?>> void registerNewChatMessageListener(long conversationId, int status, Class<T> type, ConfigListCallback<T> callback){
        Assertions.check(initialized, "请初始化ImSdk");
        imManager.registerNewChatMessageListener(conversationId, status, type, callback);
    }
}
