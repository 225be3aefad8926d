/*
 * Wraps the conversation endpoints of the IM service as RxJava Observables. Each static method
 * logs its call under the NWIMSDK tag and fills one of the nested request classes from its
 * arguments, in most cases including the extra field inherited from MessageWrapper. It then
 * returns whatever RxNetRequests.requestDirect gives for that request and the expected response
 * class. The nested classes only carry data, and each names its endpoint through the urlKey of its
 * ApiUrl annotation. Nothing is kept between calls, so the methods need no set-up and no
 * particular order.
 */
package app.im;

import request.ApiUrl;

import app.im.message.ConversationId;
import app.im.message.MessageWrapper;
import app.im.model.ConversationExtra;
import app.im.model.Conversation;
import app.im.model.FriendExtra;
import app.im.model.MessageExtra;
import app.im.model.UnreadCount;
import app.im.model.UnreadStatus;
import app.im.model.UserExtra;
import app.log2.IKLog;
import app.obronix.rx.RxNetRequests;

import chat.model.ConversationListResult;

import com.google.gson.JsonElement;

import java.util.List;

import app.data.response.ResponseWrapper;

import rx.Observable;

import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;
import tech.fenmeria.newimcomponent.api.model.request.NoParamRequest;

/**
 * <p>
 * 会话相关 API 接口服务
 */

public class ConversationApi {

    /**
     * Declares no fields, so the request carries only what it inherits, such as the extra set by
     * getFirstScreen.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_FIRST_SCREEN_CONVERSATION")
    public static class FirstScreenConversationRequest extends MessageWrapper {
    }

    /**
     * Holds the same two version ids as NewConversationRequest; apart from the class itself, only
     * the urlKey differs, so using the wrong class sends the same ids to the other endpoint.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_HISTORY_CONVERSATION")
    public static class HistoryConversationRequest extends MessageWrapper {
        /**
         * Both ids come from the caller of getHistoryConversations and are sent as given; nothing
         * here checks or orders them.
         */
        public long top_version_id;
        public long version_id;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_NEW_CONVERSATION")
    public static class NewConversationRequest extends MessageWrapper {
        public long top_version_id;
        public long version_id;
    }

    /**
     * Same fields as DeleteConversationRequest; markConversationRead fills them from a
     * ConversationStatusRequest.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CONVERSATION_READ")
    public static class ReadConversationRequest extends MessageWrapper {
        public long target_id;
        public int conversation_type;
    }

    /**
     * Filled by deleteConversation from a ConversationInfoRequest's targetId and conversationType.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CONVERSATION_DEL")
    public static class DeleteConversationRequest extends MessageWrapper {
        public long target_id;
        public int conversation_type;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_UNREAD_COUNT")
    public static class UnreadCountRequest extends MessageWrapper {
    }

    /**
     * top_sign is copied unchanged from ConversationTopRequest.topSign, and no value is checked
     * here.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CONVERSATION_SET_TOP")
    public static class SetTopRequest extends MessageWrapper {
        public long target_id;
        public int conversation_type;
        public int top_sign;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CLEAR_ALL_UNREAD")
    public static class ClearAllUnreadRequest extends MessageWrapper {
        public long uid;
    }

    /**
     * Names its type field conv_type, unlike the conversation_type of the read, delete, top and
     * undisturbed requests, so code filling it must use this name.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CLEAR_CONVERSATION")
    public static class ClearConversationRequest extends MessageWrapper {
        public long uid;
        public long target_id;
        public int conv_type;
    }

    /**
     * target_infos receives the caller's list itself from queryConversationProperty, not a copy,
     * and owner_id receives owner_uid.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CONVERSATION_WITH_TARGETS")
    public static class ConversationWithTargetsRequest extends MessageWrapper {
        public List<ConversationId> target_infos;
        public long owner_id;
    }

    /**
     * undisturbed_sign is passed through from setConversationNotificationStatus without any check
     * of its value.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CONVERSATION_SET_UNDISTURBED")
    public static class SetUndisturbedRequest extends MessageWrapper {
        public long target_id;
        public int undisturbed_sign;
        public int conversation_type;
    }

    /**
     * Sends only uid; with no extra argument, the request's extra is never assigned here.
     */
    static public Observable<ResponseWrapper<ConversationExtra>> clearConversationAllUnread(long uid) {
        IKLog.debug("NWIMSDK", "The clearConversationAllUnread method is called");
        ClearAllUnreadRequest request = new ClearAllUnreadRequest();
        request.uid = uid;
        return RxNetRequests.requestDirect(request, ConversationExtra.class);
    }

    /**
     * The permission argument has no field of its own and travels as the request's extra, and the
     * reply is decoded as MessageExtra.
     */
    static public Observable<ResponseWrapper<MessageExtra>> clearConversationMessage(long uid,
                                                                                         long target_id,
                                                                                         int conv_type,
                                                                                         Object permission) {
        IKLog.debug("NWIMSDK", "The clearConversationMessage method is called");
        ClearConversationRequest request = new ClearConversationRequest();
        request.uid = uid;
        request.target_id = target_id;
        request.conv_type = conv_type;
        request.extra = permission;
        return RxNetRequests.requestDirect(request, MessageExtra.class);
    }

    /**
     * The caller picks the reply type through classResponse, bounded by UserExtra; infoRequest is
     * read without a null check, so passing null throws NullPointerException before requestDirect
     * is reached.
     */
    static public <T extends UserExtra<?>> Observable<ResponseWrapper<T>> deleteConversation(ConversationInfoRequest infoRequest, Class<T> classResponse) {
        IKLog.debug("NWIMSDK", "The deleteConversation method is called");
        DeleteConversationRequest request = new DeleteConversationRequest();
        request.extra = infoRequest.extra;
        request.conversation_type = infoRequest.conversationType;
        request.target_id = infoRequest.targetId;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    static public Observable<ResponseWrapper<ConversationListResult>> getFirstScreen(Object extra) {
        IKLog.debug("NWIMSDK", "The getFirstScreen method is called");
        FirstScreenConversationRequest request = new FirstScreenConversationRequest();
        request.extra = extra;
        return RxNetRequests.requestDirect(request, ConversationListResult.class);
    }

    static public Observable<ResponseWrapper<ConversationListResult>> getHistoryConversations(long top_version_id,
                                                                                                   long version_id,
                                                                                                   Object extra) {
        IKLog.debug("NWIMSDK", "The getHistoryConversations method is called");
        HistoryConversationRequest request = new HistoryConversationRequest();
        request.top_version_id = top_version_id;
        request.version_id = version_id;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, ConversationListResult.class);
    }

    /**
     * Unlike the other methods taking a request object, this one accepts null: the check below
     * then leaves extra unassigned and the request is still sent.
     */
    static public <T extends UnreadCount<?>> Observable<ResponseWrapper<T>> getTotalUnreadCount(NoParamRequest noParamRequest, Class<T> classResponse) {
        IKLog.debug("NWIMSDK", "The getTotalUnreadCount method is called");
        UnreadCountRequest request = new UnreadCountRequest();
        if (noParamRequest != null) {
            request.extra = noParamRequest.extra;
        }
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * Mirrors deleteConversation field for field but uses ReadConversationRequest; statusRequest
     * must not be null, as it is dereferenced directly.
     */
    static public <T extends FriendExtra<?>> Observable<ResponseWrapper<T>> markConversationRead(ConversationStatusRequest statusRequest, Class<T> classResponse) {
        IKLog.debug("NWIMSDK", "The makConversationRead method is called");
        ReadConversationRequest request = new ReadConversationRequest();
        request.extra = statusRequest.extra;
        request.conversation_type = statusRequest.conversationType;
        request.target_id = statusRequest.targetId;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * The caller's target_infos list is assigned as is, so an empty or null list goes into the
     * request unchanged.
     */
    static public Observable<ResponseWrapper<ConversationListResult>> queryConversationProperty(long owner_uid,
                                                                                                    List<ConversationId> target_infos,
                                                                                                    Object extra) {
        IKLog.debug("NWIMSDK", "The queryConversationProperty method is called");
        ConversationWithTargetsRequest request = new ConversationWithTargetsRequest();
        request.owner_id = owner_uid;
        request.target_infos = target_infos;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, ConversationListResult.class);
    }

    /**
     * Takes the same arguments as getHistoryConversations and fills the same fields; only the
     * request class, and so its urlKey, differs.
     */
    static public Observable<ResponseWrapper<ConversationListResult>> requestNewConversations(long top_version_id,
                                                                                                  long version_id,
                                                                                                  Object extra) {
        IKLog.debug("NWIMSDK", "The requestNewConversations method is called");
        NewConversationRequest new_request = new NewConversationRequest();
        new_request.top_version_id = top_version_id;
        new_request.version_id = version_id;
        new_request.extra = extra;
        return RxNetRequests.requestDirect(new_request, ConversationListResult.class);
    }

    /**
     * All four arguments are copied straight into SetUndisturbedRequest, and the reply is decoded
     * as UnreadStatus.
     */
    static public Observable<ResponseWrapper<UnreadStatus>> setConversationNotificationStatus(long target_id,
                                                                                                   int undisturbed_sign,
                                                                                                   int conversation_type,
                                                                                                   Object extra) {
        IKLog.debug("NWIMSDK", "The setConversationNotificationStatus method is called");
        SetUndisturbedRequest request = new SetUndisturbedRequest();
        request.target_id = target_id;
        request.undisturbed_sign = undisturbed_sign;
        request.conversation_type = conversation_type;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, UnreadStatus.class);
    }

    /**
     * The reply is decoded to a raw Gson JsonElement, so parsing its content is left to the
     * subscriber.
     */
    static public <T extends Conversation<?, ?>> Observable<ResponseWrapper<JsonElement>> updateConversationTopStatus(ConversationTopRequest request) {
        IKLog.debug("NWIMSDK", "The updateConversationTopStatus method is called");
        SetTopRequest topRequest = new SetTopRequest();
        topRequest.target_id = request.targetId;
        topRequest.conversation_type = request.conversationType;
        topRequest.top_sign = request.topSign;
        topRequest.extra = request.extra;
        return RxNetRequests.requestDirect(topRequest, JsonElement.class);
    }

}
