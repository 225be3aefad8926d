/*
 * Wraps the chat message endpoints of the IM service as RxJava Observables: sending, paging
 * through a conversation's messages, deleting, withdrawing and reading message states. Each
 * endpoint method logs under the NWIMSDK tag and fills one nested request class from its
 * arguments, most also setting the inherited extra. It then returns RxNetRequests.requestDirect
 * for that request and a response class. All sending goes through realSendMessage: sendMessage
 * unwraps RealDataMessage content, and the text, image, custom and file variants set a constant
 * message type code before delegating. Nothing is kept between calls.
 */
package app.im;

import request.ApiUrl;

import app.im.message.ImageContent;
import app.im.message.MemberChangeContent;
import app.im.message.MessageContent;
import app.im.message.MessageWrapper;
import app.im.message.VideoContent;
import app.im.model.ChatMessage;
import app.im.model.MessageStatus;
import app.im.model.UserInfoDto;
import app.im.sdk.RealDataMessage;
import app.log2.IKLog;
import app.obronix.rx.RxNetRequests;

import chat.model.DeleteMessageResult;
import chat.model.MessageListPage;
import chat.model.MessageListResult;
import chat.model.MessageStatusListResult;

import app.data.response.ResponseWrapper;

import rx.Observable;

/**
 * <p>
 * 消息相关 API 接口服务
 */

public class MessageApi {

    /**
     * Carries one outgoing message; content is an Object so it can hold a MessageContent, its
     * subclasses, or the payload unwrapped from a RealDataMessage.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_SEND")
    static public class SendMessageRequest extends MessageWrapper {
        public Object content;
        public int conversation_type;
        public int type;
        public long target_id;
        public long seq_id;
        /**
         * realSendMessage never assigns remind_type, so it keeps the int default 0 on every send
         * path in this class.
         */
        public int remind_type;
        /**
         * Both user objects are stored as passed; null is not replaced with anything here.
         */
        public UserInfoDto sender_info;
        public UserInfoDto receive_info;
    }

    /**
     * Has no version id, unlike the history and new list requests; the conversation is picked by
     * type and target id alone.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_FIRST_SCREEN")
    public static class FirstScreenRequest extends MessageWrapper {
        public int conversation_type;
        public long target_id;
    }

    /**
     * Same fields as NewChatMsgsRequest; the urlKey alone decides which endpoint gets the version
     * id.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_HISTORY_LIST")
    public static class HistoryMsgsRequest extends MessageWrapper {
        public int conversation_type;
        public long target_id;
        public long version_id;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_NEW_LIST")
    public static class NewChatMsgsRequest extends MessageWrapper {
        public int conversation_type;
        public long target_id;
        public long version_id;
    }

    /**
     * Names its fields msgid and conv_type, while WithdrawRequest uses msg_id and
     * conversation_type; each class's own names must be kept when filling it.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_DELETE_MSG")
    public static class DeleteMessageRequest extends MessageWrapper {
        public long target_id;
        public long msgid;
        public int conv_type;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_WITHDRAW")
    public static class WithdrawRequest extends MessageWrapper {
        public long target_id;
        public long msg_id;
        public int conversation_type;
    }

    /**
     * The version id here comes straight from getMsgStatusList, which also leaves extra
     * unassigned.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_MSG_STATUS_LIST")
    public static class MessageStatusListRequest extends MessageWrapper {
        public long target_id;
        public long version_id;
        public int conversation_type;
    }

    /**
     * permission has no field of its own and travels as extra; the reply is decoded as
     * DeleteMessageResult.
     */
    static public Observable<ResponseWrapper<DeleteMessageResult>> deleteMessage(long target_id,
                                                                                     long msgid,
                                                                                     int conv_type,
                                                                                     Object permission) {
        IKLog.debug("NWIMSDK", "The deleteMessage method is called");

        DeleteMessageRequest request = new DeleteMessageRequest();
        request.target_id = target_id;
        request.msgid = msgid;
        request.conv_type = conv_type;
        request.extra = permission;
        return RxNetRequests.requestDirect(request, DeleteMessageResult.class);
    }

    /**
     * Decodes the reply as MessageListResult, whereas the history and new-message calls use
     * MessageListPage.
     */
    static public Observable<ResponseWrapper<MessageListResult>> getFirstScreen(int conversation_type,
                                                                                    long target_id,
                                                                                    Object extra) {
        IKLog.debug("NWIMSDK", "The getFistScreen method is called");

        FirstScreenRequest request = new FirstScreenRequest();
        request.conversation_type = conversation_type;
        request.target_id = target_id;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, MessageListResult.class);
    }

    /**
     * version_id is forwarded unchanged; any value, including zero, is sent as given.
     */
    static public Observable<ResponseWrapper<MessageListPage>> getHistoryMsgs(int conversation_type,
                                                                                   long target_id,
                                                                                   long version_id,
                                                                                   Object extra) {
        IKLog.debug("NWIMSDK", "The getHistoryMsgs method is called");

        HistoryMsgsRequest request = new HistoryMsgsRequest();
        request.conversation_type = conversation_type;
        request.target_id = target_id;
        request.version_id = version_id;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, MessageListPage.class);
    }

    /**
     * Takes no extra argument, so the request's extra is never set; the three ids are copied as
     * given.
     */
    static public Observable<ResponseWrapper<MessageStatusListResult>> getMsgStatusList(long target_id,
                                                                                            long version_id,
                                                                                            int conversation_type) {
        IKLog.debug("NWIMSDK", "The recallMessage method is called");

        MessageStatusListRequest request = new MessageStatusListRequest();
        request.target_id = target_id;
        request.version_id = version_id;
        request.conversation_type = conversation_type;
        return RxNetRequests.requestDirect(request, MessageStatusListResult.class);
    }

    /**
     * Every send path ends here: all eight message values go unchanged into one
     * SendMessageRequest, message_type becomes its type field, and responseClass chooses the
     * ChatMessage subtype the reply is decoded into.
     */
    static public <T extends ChatMessage<?>> Observable<ResponseWrapper<T>> realSendMessage(Object content,
                                                                                                int message_type,
                                                                                                long target_id,
                                                                                                int conversation_type,
                                                                                                long seq_id,
                                                                                                Object extra,
                                                                                                UserInfoDto sender_info,
                                                                                                UserInfoDto receive_info,
                                                                                                Class<T> responseClass) {
        IKLog.debug("NWIMSDK", "The realSendMessage method is called");

        SendMessageRequest request = new SendMessageRequest();
        request.content = content;
        request.type = message_type;
        request.conversation_type = conversation_type;
        // seq_id is passed through as given; no id is made up here when the caller passes zero.
        request.seq_id = seq_id;
        request.target_id = target_id;
        // extra is assigned even when null, so a null extra replaces any value the new request
        // starts with.
        request.extra = extra;
        request.sender_info = sender_info;
        request.receive_info = receive_info;
        return RxNetRequests.requestDirect(request, responseClass);
    }

    /**
     * Fills WithdrawRequest's msg_id, unlike deleteMessage which fills msgid; the reply is decoded
     * as MessageStatus.
     */
    static public Observable<ResponseWrapper<MessageStatus>> withdrawMessage(long target_id,
                                                                                 long msg_id,
                                                                                 int conversation_type,
                                                                                 Object extra) {
        IKLog.debug("NWIMSDK", "The recallMessage method is called");

        WithdrawRequest request = new WithdrawRequest();
        request.target_id = target_id;
        request.msg_id = msg_id;
        request.conversation_type = conversation_type;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, MessageStatus.class);
    }

    /**
     * Same arguments as getHistoryMsgs and the same reply type; only NewChatMsgsRequest, and so
     * its urlKey, differs.
     */
    static public Observable<ResponseWrapper<MessageListPage>> requestNewMessages(int conversation_type,
                                                                                       long target_id,
                                                                                       long version_id,
                                                                                       Object extra) {
        IKLog.debug("NWIMSDK", "The requestNewChatMsgs method is called");

        NewChatMsgsRequest request = new NewChatMsgsRequest();
        request.conversation_type = conversation_type;
        request.target_id = target_id;
        request.version_id = version_id;
        request.extra = extra;
        return RxNetRequests.requestDirect(request, MessageListPage.class);
    }

    // Real-data messages send their wrapped payload instead of the wrapper itself.
    static public <T extends ChatMessage<?>, C extends MessageContent> Observable<ResponseWrapper<T>> sendMessage(C content,
                                                                                                                     int message_type,
                                                                                                                     long target_id,
                                                                                                                     int conversation_type,
                                                                                                                     long seq_id,
                                                                                                                     Object extra,
                                                                                                                     UserInfoDto sender_info,
                                                                                                                     UserInfoDto receive_info,
                                                                                                                     Class<T> responseClass) {
        // The check runs on the runtime type: a RealDataMessage's realDataContent field becomes
        // request.content, while any other MessageContent, including null, is passed on as the
        // object itself; message_type is not changed either way.
        return realSendMessage((content instanceof RealDataMessage) ? ((RealDataMessage) content).realDataContent : content, message_type, target_id, conversation_type, seq_id, extra, sender_info, receive_info, responseClass);
    }

    /**
     * Takes plain text rather than a content object and wraps it itself.
     */
    static public <T extends ChatMessage<?>> Observable<ResponseWrapper<T>> sendTextMessage(String text,
                                                                                                long target_id,
                                                                                                int conversation_type,
                                                                                                long seq_id,
                                                                                                Object extra,
                                                                                                UserInfoDto sender_info,
                                                                                                UserInfoDto receive_info,
                                                                                                Class<T> responseClass) {
        // A fresh MessageContent is built per call with only content set to the text; its other
        // fields keep whatever defaults MessageContent gives them.
        final MessageContent body = new MessageContent();
        body.content = text;
        // The constant code 1 goes in as the message type; a caller needing another code for text
        // must use sendMessage instead.
        return realSendMessage(body, 1, target_id, conversation_type, seq_id, extra, sender_info, receive_info, responseClass);
    }

    static public <T extends ChatMessage<?>> Observable<ResponseWrapper<T>> sendImageMessage(ImageContent content,
                                                                                                 long target_id,
                                                                                                 int conversation_type,
                                                                                                 long seq_id,
                                                                                                 Object extra,
                                                                                                 UserInfoDto sender_info,
                                                                                                 UserInfoDto receive_info,
                                                                                                 Class<T> responseClass) {
        // ImageContent is sent as is with the constant type code 2; unlike sendMessage, no
        // RealDataMessage unwrapping happens here.
        return realSendMessage(content, 2, target_id, conversation_type, seq_id, extra, sender_info, receive_info, responseClass);
    }

    static public <T extends ChatMessage<?>> Observable<ResponseWrapper<T>> sendCustomMessage(MemberChangeContent content,
                                                                                                  long target_id,
                                                                                                  int conversation_type,
                                                                                                  long seq_id,
                                                                                                  Object extra,
                                                                                                  UserInfoDto sender_info,
                                                                                                  UserInfoDto receive_info,
                                                                                                  Class<T> responseClass) {
        // MemberChangeContent goes out with the constant type code 35 and no unwrapping.
        return realSendMessage(content, 35, target_id, conversation_type, seq_id, extra, sender_info, receive_info, responseClass);
    }

    static public <T extends ChatMessage<?>> Observable<ResponseWrapper<T>> sendFileMessage(VideoContent content,
                                                                                               long target_id,
                                                                                               int conversation_type,
                                                                                               long seq_id,
                                                                                               Object extra,
                                                                                               UserInfoDto sender_info,
                                                                                               UserInfoDto receive_info,
                                                                                               Class<T> responseClass) {
        // Takes VideoContent and sends it with the constant type code 3; the content object itself
        // becomes request.content.
        return realSendMessage(content, 3, target_id, conversation_type, seq_id, extra, sender_info, receive_info, responseClass);
    }
}
