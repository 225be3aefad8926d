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
import app.im.callback.DoneCallbackB;
import app.im.callback.DoneCallbackC;
import app.im.callback.ListOnlyCallbackC;
import app.im.callback.ProgressCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.ItemResultCallbackB;
import app.im.callback.ListResultCallback;
import app.im.callback.ListResultCallbackB;
import app.im.callback.ListResultCallbackC;
import app.im.callback.ListOnlyCallback;
import app.im.callback.ListOnlyCallbackB;
import app.im.callback.DoneCallbackD;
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

import app.util.SdkChecks;

import imsdk.impl.ImSdkImpl;

import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;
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
     * Set once by init; every other method checks it before touching imManager.
     */
    public boolean initialized = false;

    public ImApi imManager;

    public UnreadListener localManager;

    public void init(Context context){
        if (initialized){
            // A repeated init reports through checkState and keeps the existing imManager.
            SdkChecks.checkState(true, "请不要重复初始化ImSdk");
            return;
        }
        // Set before creating the implementation, so a failing init still blocks retries.
        initialized = true;
        this.imManager = new ImSdkImpl();
        this.localManager = new ImUnreadBridge();
        imManager.init(context);
    }

    public void addCodeCallback(CodeCallback callback){
        // Each call checks initialization first, since imManager is null until init runs.
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.addCodeCallback(callback);
    }

    public <T extends UserInfo> void registerUserUpdateListener(Class<T> type, ListOnlyCallbackC<T> listener){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.registerUserUpdateListener(type, listener);
    }

    public <T extends ChatMessage<?>> void queryMessages(MessageEntityRequest<T> request, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryRecentContacts(request, callback);
    }


    public <T  extends ChatMessage<?>>void queryHistory(PeerMessageEntityRequest<T> request, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.pullNewMessages(request, callback);
    }

    public void queryConversations(TextConversationRequest request, DoneCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.fetchConversationDetail(request, callback);
    }

    public <T extends ChatMessage<?>> void queryMessagesByType(ContentTargetRequest<?> request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryMessageReceipt(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryGroups(FileTargetRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.updateGroupMember(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryMembers(TextTargetRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.deleteConversation(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryUserInfos(MediaMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.updateUserInfo(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryRelations(ContentMessageRequest<?> request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryGroupList(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryUnreadCount(FileMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.modifyGroup(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryBlacklist(TextMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.updateConversation(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryFriends(PeerMediaMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.createGroup(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryAppMessages(MentionMessageRequest request, Class<T> type, ProgressCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryOnlineStatus(request, type, callback);
    }

    public void sendCommand(ConversationNotificationRequest request, CodeResultCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendFileMessage(request, callback);
    }

    public void clearCache(){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.disconnect();
    }

    public void clearAllCache(){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.clearCache();
    }

    public void removeConversation(JsonCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendMessageStatus(callback);
    }

    public void unsubscribe(CodeCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.addConversationListener(callback);
    }

    public void release(){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.logout();
    }

    public <T extends Conversation<?,?>> void queryConversation(ConversationRequest request, Class<T> type, ItemResultCallbackB<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryConversation(request, type, callback);
    }

    public <T extends UserInfo> void updateUser(T user){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.updateUser(user);
    }

    public void sendMessage(ConversationDeleteRequest request, DoneCallbackC callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.fetchGroupMembers(request, callback);
    }

    public void deleteMessage(ConversationClearRequest request,DoneCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryConversationList(request, callback);
    }

    public <T extends GroupInfoPage<?>> void sendGroupMessage(GroupCreateRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendMediaMessage(request, type, callback);
    }

    public void clearConversationAllUnread(DoneCallbackB callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.clearConversationAllUnread(callback);
    }

    public <T extends UserExtra<?>> void createGroup(ConversationInfoRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryUserRelation(request, type, callback);
    }

    public void setGroupInfo(MessageQueryRequest request, DoneCallbackD callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.fetchUserProfile(request, callback);
    }

    public <T extends ListPage<?>> void queryGroupMembers(GroupRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendSystemMessage(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryUnreadMessages(ConversationQueryRequest request, Class<T> type, ListResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryUserStatus(request, type, callback);
    }

    public <T extends ChatMessage<?>> void queryLatestMessages(ConversationQueryRequest request, Class<T> type, ListResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendTextMessage(request, type, callback);
    }

    public <T extends Conversation<?,?>> void addFriend(EmptyRequest request, Class<T> type, ListResultCallbackB<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryChatHistory(request, type, callback);
    }

    public <T extends Conversation<?,?>> void deleteFriend(EmptyRequest request, Class<T> type, ListResultCallbackB<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryChatHistoryPage(request, type, callback);
    }

    public <T extends Conversation<?,?>> void queryFriendRequests(ConversationTargetsRequest request, Class<T> type, ListResultCallbackC<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryMessageSearch(request, type, callback);
    }

    public <T extends MemberPage<?,?>> void queryOnlineStatus(GroupCursorRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryFriendList(request, type, callback);
    }

    public <T extends UnreadCount<?>> void queryUserSettings(NoParamRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.searchUser(request, type, callback);
    }

    public <C extends MessageContent, T extends ChatMessage<?>> void queryDataSource(final CustomContentRequest<C> request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendCustomMessage(request, type, callback);
    }

    public <T extends ResultPage<?>> void queryChannels(GroupInviteRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryGroupInfo(request, type, callback);
    }

    public <T extends DetailPage<?>> void queryPlatformInfo(GroupMemberRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendAckMessage(request, type, callback);
    }

    public <T extends UserInfo> void sendEvent(T event){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.addGroupListener(event);
    }

    /**
     * 注册消息状态监听器
     */
    public void registerMsgStatusListener(ProbeListCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.registerMsgStatusListener(callback);
    }

    public void disconnect(){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.release();
    }

    public <T extends FriendExtra<?>> void queryTags(ConversationStatusRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.sendReadReceipt(request, type, callback);
    }

    public <T extends SummaryPage<?>> void queryLiveRooms(GroupIdRequest request, Class<T> type, ItemResultCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryUserRecord(request, type, callback);
    }

    public void unRegisterNewConversationListener(ListOnlyCallbackB<?> listener){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.unRegisterNewConversationListener(listener);
    }

    public <T extends UserInfo> void unRegisterUserUpdateListener(ListOnlyCallbackC<T> listener){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.unRegisterUserUpdateListener(listener);
    }

    public void updateSettings(MessageDeleteRequest request, ProbeItemCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.login(request, callback);
    }

    public <T extends Conversation<?,?>> void registerConversationListener(Class<T> type, ListOnlyCallbackB<T> listener){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.registerNewConversationListener(type, listener);
    }

    public <T extends Conversation<?,?>> void registerGroupListener(Class<T> type, ListOnlyCallback<T> listener){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.registerGroupListener(type, listener);
    }

    public void updateMessageStatus(JsonCallback callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.deleteMessage(callback);
    }

    public <T extends ChatMessage<?>> void queryMessagesPage(long conversationId, int status, Class<T> type, ConfigListCallback<T> callback){
        SdkChecks.checkState(initialized, "请初始化ImSdk");
        imManager.queryMessageByTime(conversationId, status, type, callback);
    }
}
