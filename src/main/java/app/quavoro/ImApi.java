/*
 * Declares the contract an instant-messaging client implements: an init call taking an Android
 * Context, login and logout with a UserInfo subtype, sending, resending, recalling, inserting and
 * querying chat messages, managing conversations, drafts and unread counts, managing groups, and
 * registering listeners. Every method returns void, so any result reaches the caller only through
 * a callback argument. Each listener method has a register and unregister counterpart, seven pairs
 * in all. Request objects carry each call's parameters. The interface itself states no required
 * order of calls.
 */
package app.quavoro;

import android.content.Context;

import app.group.DetailPage;
import app.group.GroupInfoPage;
import app.group.ListPage;
import app.group.MemberPage;
import app.group.ResultPage;
import app.group.SummaryPage;

import app.im.callback.DoneCallback;
import app.im.callback.CodeCallback;
import app.im.callback.CodeResultCallback;
import app.im.callback.ConfigListCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.ConversationResultCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ListOnlyCallback;
import app.im.callback.ListResultCallback;
import app.im.callback.ProbeListCallback;
import app.im.callback.ProbeItemCallback;
import app.im.callback.ProgressCallback;
import app.im.callback.PagedConversationCallback;
import app.im.callback.ConversationListResultCallback;
import app.im.callback.UserListCallback;

import app.im.message.MessageContent;

import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.FriendExtra;
import app.im.model.UnreadCount;
import app.im.model.UserExtra;
import app.im.model.UserInfo;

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
 * Most generic methods pair a Class<T> argument with a callback parameterized by the same T, so
 * the caller picks the concrete model subclass, such as a ChatMessage subtype, that its callback
 * is typed with; bounds like ChatMessage<?> or Conversation<?, ?> limit which classes are
 * accepted.
 */
public interface ImApi {
    <T extends UserInfo> void updateUserInfo(T userUpdateListener);

    /**
     * Takes the draft text and the target conversation in one TextConversationRequest; the outcome
     * arrives only on the DoneCallback, and clearTextMessageDraft is the matching removal call.
     */
    void saveTextMessageDraft(TextConversationRequest textConversationRequest, DoneCallback conversationFetchCallback);

    /**
     * Identifies the conversation through a ConversationDeleteRequest and reports back on a
     * DoneCallback, which carries no model type.
     */
    void deleteConversation(ConversationDeleteRequest conversationDeleteRequest, DoneCallback onCallback);

    /**
     * Takes a MessageQueryRequest, not the MessageDeleteRequest that recallMessage uses, so each
     * of these two calls needs its own request type.
     */
    void deleteMessage(MessageQueryRequest messageQueryRequest, DoneCallback userFetchCallback);

    <T extends UnreadCount<?>> void getTotalUnreadCount(NoParamRequest buildEmptyRequest, Class<T> x, ItemResultCallback<T> itemResultCallback);

    <T extends MemberPage<?, ?>> void getGroupMemberList(GroupCursorRequest groupCursorRequest, Class<T> x, ItemResultCallback<T> groupFetchCallback);

    <T extends SummaryPage<?>> void quitGroup(GroupIdRequest groupIdRequest, Class<T> x, ItemResultCallback<T> groupFetchCallback);

    <T extends ChatMessage<?>> void queryChatMessageHistory(ConversationQueryRequest conversationQueryRequest, Class<T> x, ListResultCallback<T> callback);

    <T extends ChatMessage<?>> void sendTextAtMessage(MentionMessageRequest mentionMessageRequest, Class<T> x, ProgressCallback<T> callback);

    <T extends ChatMessage<?>> void registerNewChatMessageListener(long baseTime, int count, Class<T> x, ConfigListCallback<T> callback);

    <T extends ChatMessage<?>> void resendPrivateMessage(PeerMessageEntityRequest<T> peerMessageEntityRequest, ProgressCallback<T> messageReceiveCallback);

    <T extends ChatMessage<?>> void resendGroupMessage(MessageEntityRequest<T> messageEntityRequest, ProgressCallback<T> chatListCallback);

    /**
     * Has neither arguments nor a callback, so a caller gets no signal of when or whether the
     * clearing finished.
     */
    void clearCache();

    /**
     * Reports back through a ProbeItemCallback, a callback type that no other method in this
     * interface uses.
     */
    void recallMessage(MessageDeleteRequest messageDeleteRequest, ProbeItemCallback imClientConnectCallback);

    /**
     * Takes no callback, so completion cannot be observed through this interface.
     */
    void logout();

    <C extends MessageContent, T extends ChatMessage<?>> void insertMessage(CustomContentRequest<C> customContentRequest, Class<T> x, ItemResultCallback<T> messageSendCallback);

    /**
     * Counterpart of registerLongConnectionListener; both take a JsonCallback, so the caller
     * passes the listener it wants dropped.
     */
    void unRegisterLongConnectionListener(JsonCallback statusSendCallback);

    <T extends Conversation<?, ?>> void getConversationList(EmptyRequest emptyRequest, Class<T> x, PagedConversationCallback<T> listResultCallback);

    <T extends Conversation<?, ?>> void getConversationHistory(EmptyRequest emptyRequest, Class<T> x, PagedConversationCallback<T> listResultCallback);

    /**
     * Undoes saveTextMessageDraft for the conversation named in the ConversationClearRequest,
     * reporting on a DoneCallback.
     */
    void clearTextMessageDraft(ConversationClearRequest conversationClearRequest, DoneCallback chatListCallback);

    <T extends ChatMessage<?>> void sendPrivateCustomMessage(ContentMessageRequest<?> contentMessageRequest, Class<T> x, ProgressCallback<T> memberListCallback);

    /**
     * Reports its outcome on a CodeResultCallback rather than a typed model, unlike
     * updateConversationTop, which hands back a Conversation subtype T.
     */
    void setConversationNotificationStatus(ConversationNotificationRequest conversationNotificationRequest, CodeResultCallback messageSendCallback);

    <T extends ResultPage<?>> void joinGroup(GroupInviteRequest groupInviteRequest, Class<T> x, ItemResultCallback<T> groupFetchCallback);

    <T extends Conversation<?, ?>> void getConversationsByTargetIds(ConversationTargetsRequest conversationTargetsRequest, Class<T> x, ConversationListResultCallback<T> listResultCallback);

    <T extends Conversation<?, ?>> void updateConversationTop(ConversationTopRequest conversationTopRequest, Class<T> x, ConversationResultCallback<T> messageRevokeCallback);

    <T extends ChatMessage<?>> void sendPrivateVoiceMessage(PeerMediaMessageRequest peerMediaMessageRequest, Class<T> x, ProgressCallback<T> progressCallback);

    <T extends ChatMessage<?>> void sendPrivateImageMessage(FileMessageRequest fileMessageRequest, Class<T> x, ProgressCallback<T> progressCallback);

    <T extends GroupInfoPage<?>> void createGroup(GroupCreateRequest mediaCreateRequest, Class<T> x, ItemResultCallback<T> mediaUploadCallback);

    <T extends ChatMessage<?>> void queryChatMessages(ConversationQueryRequest conversationQueryRequest, Class<T> x, ListResultCallback<T> messageSendCallback);

    /**
     * Takes no request, so no argument scopes it to a single conversation; the final modifier on
     * an interface parameter has no effect on implementations.
     */
    void clearConversationAllUnread(final DoneCallback conversationUpdateCallback);

    <T extends ChatMessage<?>> void sendGroupTextMessage(TextTargetRequest textTargetRequest, Class<T> x, ProgressCallback<T> progressCallback);

    void registerLongConnectionListener(JsonCallback messageDeleteCallback);

    <T extends ChatMessage<?>> void sendGroupCustomMessage(ContentTargetRequest<?> contentTargetRequest, Class<T> x, ProgressCallback<T> callback);

    <T extends FriendExtra<?>> void markConversationMessageRead(ConversationStatusRequest conversationStatusRequest, Class<T> x, final ItemResultCallback<T> callback);

    <T extends ChatMessage<?>> void sendPrivateTextMessage(TextMessageRequest textMessageRequest, Class<T> x, ProgressCallback<T> progressCallback);

    <T extends ListPage<?>> void dismissGroup(GroupRequest groupRequest, Class<T> x, final ItemResultCallback<T> callback);

    /**
     * Its counterpart unRegisterTotalUnreadListener also takes a CodeCallback, so removal names a
     * specific listener, unlike unregisterMsgStatusListener.
     */
    void registerTotalUnreadListener(CodeCallback statusListener);

    <T extends UserInfo> void login(T imMessageListener);

    /**
     * Takes no argument, so it cannot name which ProbeListCallback that was given to
     * registerMsgStatusListener should be removed.
     */
    void unregisterMsgStatusListener();

    /**
     * Counterpart of registerConversationPropertyUpdateListener, although the names differ and
     * this one takes no listener argument.
     */
    void unRegisterConversationPropertyListener();

    /**
     * The only method that takes an Android Context.
     */
    void init(Context applicationContext);

    <T extends UserInfo> void registerUserUpdateListener(Class<T> x, UserListCallback<T> listener);

    /**
     * Counterpart of registerNewChatMessageListener; it takes none of that call's baseTime, count
     * or callback arguments.
     */
    void unregisterNewChatMessageListener();

    void unRegisterTotalUnreadListener(CodeCallback statusListener);

    <T extends ChatMessage<?>> void sendGroupImageMessage(FileTargetRequest fileTargetRequest, Class<T> x, ProgressCallback<T> progressCallback);

    <T extends DetailPage<?>> void kickoutGroup(GroupMemberRequest request, Class<T> outputType, final ItemResultCallback<T> callback);

    <T extends ChatMessage<?>> void sendGroupVoiceMessage(MediaMessageRequest mediaMessageRequest, Class<T> x, ProgressCallback<T> progressCallback);

    <T extends Conversation<?, ?>> void registerConversationPropertyUpdateListener(Class<T> x, ListOnlyCallback<T> expectType);

    <T extends Conversation<?, ?>> void registerNewConversationListener(Class<T> x, ConversationListCallback<T> conversationCallback);

    <T extends UserExtra<?>> void getConversationInfo(ConversationInfoRequest conversationInfoRequest, Class<T> x, ItemResultCallback<T> callback);

    void registerMsgStatusListener(ProbeListCallback msgStatusListener);

    /**
     * The wildcard ConversationListCallback<?> accepts a callback of any Conversation subtype, as
     * registered through registerNewConversationListener, without a Class token.
     */
    void unRegisterNewConversationListener(ConversationListCallback<?> conversationCallback);

    <T extends UserInfo> void unRegisterUserUpdateListener(UserListCallback<T> listener);
}
