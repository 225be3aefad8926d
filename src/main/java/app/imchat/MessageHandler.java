/*
 * Routes Flutter channel calls for chat messages to the IM SDK: sending private and group messages
 * of several kinds, resending, paging message lists, inserting, deleting and recalling, plus two
 * listeners that push events to Dart. Send, resend and insert calls answer the MethodCall at once
 * with ResultMaps.successResult. They report the real outcome later through channel.invokeEvent,
 * tagged with the caller's message_tag so Dart can match events to requests. Query, delete and
 * recall calls instead answer the MethodCall itself from their SDK callback. The two listener
 * fields hold the registered callbacks, and release and the unregister methods clear them through
 * the SDK.
 */
package app.imchat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.bridge.ImMethodRouter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.flutter.InsertMessageRequestMapper;
import app.flutter.RecallMessageRequestMapper;
import app.flutter.DeleteMessageRequestMapper;
import app.flutter.ResendPrivateMessageRequestMapper;
import app.flutter.JoinGroupRequestMapper;
import app.flutter.SendPrivateTextRequestMapper;
import app.flutter.SendPrivateCustomRequestMapper;
import app.flutter.MessageSequenceParser;
import app.flutter.ConversationExtraParser;
import app.flutter.RemindMessageParser;
import app.flutter.ContentWithSenderParser;
import app.flutter.TextSenderParser;
import app.flutter.FileP2PParser;
import app.flutter.TextP2PParser;
import app.flutter.AudioP2PParser;

import rx.functions.Action1;

import app.util2.GsonHelper;
import app.util2.NumberConverter;

import app.im.sdk.ImSdk;

import app.im.callback.ConfigListCallback;
import app.im.callback.DoneCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.ListResultCallback;
import app.im.callback.ProbeItemCallback;
import app.im.callback.ProbeListCallback;
import app.im.callback.ProgressCallback;

import app.im.model.ChatMessage;
import app.im.model.MessageStatus;

import app.im.message.MessageContent;

import app.imchat.result.MapToken;
import app.imchat.result.ResultMaps;

import app.log2.IKLog;

import tech.fenmeria.newimcomponent.api.model.request.ContentMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.ContentTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.MediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MentionMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMessageEntityRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextTargetRequest;

/**
 * 聊天消息本地操作，消息获取相关接口操作
 */
public class MessageHandler implements ChannelHandler {

    /**
     * Used both to register method names and, from SDK callbacks, to push events to Dart. Event
     * code checks it for null before use.
     */
    public ImMethodRouter channel;

    /**
     * The new-message callback currently registered with the SDK, or null. A non-null value is
     * what tells unRegisterNewChatMessageListener and release that there is something to
     * unregister.
     */
    public ConfigListCallback<MapToken> newMessageListener;
    /**
     * The message-status callback currently registered, or null. release only unregisters when
     * this is set.
     */
    public ProbeListCallback msgStatusListener;

    public MessageHandler(ImMethodRouter channel) {
        this.channel = channel;
    }

    /**
     * Names must match the Dart side. Note that the name registerMsgStatusListener is bound to the
     * method registerMsgStatusListener2.
     */
    public void registerHandlers() {
        this.channel.register("registerNewChatMessageListener", this::registerNewChatMessageListener);
        this.channel.register("unRegisterNewChatMessageListener", this::unRegisterNewChatMessageListener);
        this.channel.register("sendPrivateTextMessage", this::sendPrivateTextMessage);
        this.channel.register("sendGroupTextMessage", this::sendGroupTextMessage);
        this.channel.register("sendPrivateImageMessage", this::sendPrivateImageMessage);
        this.channel.register("sendGroupImageMessage", this::sendGroupImageMessage);
        this.channel.register("sendPrivateVoiceMessage", this::sendPrivateVoiceMessage);
        this.channel.register("sendGroupVoiceMessage", this::sendGroupVoiceMessage);
        this.channel.register("sendTextAtMessage", this::sendTextAtMessage);
        this.channel.register("resendPrivateMsg", this::resendPrivateMsg);
        this.channel.register("resendGroupMsg", this::resendGroupMsg);
        this.channel.register("getChatMessageList", this::getChatMessageList);
        this.channel.register("getChatMessageHistoryList", this::getChatMessageHistoryList);

        this.channel.register("sendPrivateCustomMessage", this::sendPrivateCustomMessage);
        this.channel.register("sendGroupCustomMessage", this::sendGroupCustomMessage);
        this.channel.register("insertMessage", this::insertMessage);
        this.channel.register("deleteMessage", this::deleteMessage);
        this.channel.register("recallMessage", this::recallMessage);

        this.channel.register("registerMsgStatusListener", this::registerMsgStatusListener2);
        this.channel.register("unregisterMsgStatusListener", this::unregisterMsgStatusListener);
    }

    /**
     * Registers a status listener for target_id. The id is captured by the anonymous class, so
     * every status event carries the target_id of the registering call. Registering again replaces
     * the field with a new callback, and Dart is answered right after registration, before any
     * event arrives.
     */
    public final void registerMsgStatusListener2(MethodCall call, MethodChannel.Result result) {
        long target_id = NumberConverter.toLong(call.argument("target_id"));
        msgStatusListener = new ProbeListCallback() {
            @Override
            public void onList(List<MessageStatus> msg_status_list) {
                // Wraps the SDK list with the target id so Dart can tell which conversation the
                // statuses belong to. The whole map goes through convertToMap so the MessageStatus
                // objects become plain maps.
                Map data = new HashMap();
                data.put("target_id", target_id);
                data.put("msg_status_list", msg_status_list);
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        IKLog.debug("NvwaImPlugin", "onNewRecallMsg:" + map);
                        // The channel field may be null by the time an event arrives, and in that
                        // case the event is dropped.
                        if (channel != null) {
                            channel.invokeEvent("onMessageStatus", ResultMaps.dataResult(map));
                        }
                    }
                });
            }
        };

        ImSdk.getInstance().registerMsgStatusListener(msgStatusListener);
        result.success(ResultMaps.successResult());
    }

    public final void registerNewChatMessageListener(MethodCall call, MethodChannel.Result result) {
        long target_id = NumberConverter.toLong(call.argument("target_id"));
        // Unboxing the Integer throws NullPointerException if conversation_type is missing, and
        // the cast throws ClassCastException if the value is not an Integer.
        int conversation_type = (Integer) call.argument("conversation_type");

        // Events are pushed as onNewMessage, with target_id and message_list in the data map.
        newMessageListener = new ConfigListCallback<MapToken>() {
            @Override
            public void onList(List<MapToken> message_list) {
                Map data = new HashMap();
                data.put("target_id", target_id);
                data.put("message_list", message_list);

                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        IKLog.debug("NvwaImPlugin", "onNewMsg:" + map);
                        if (channel != null) {
                            channel.invokeEvent("onNewMessage", ResultMaps.dataResult(map));
                        }
                    }
                });
            }
        };

        // MapToken.class sets the element type of the message list that is passed to onList.
        ImSdk.getInstance().registerNewChatMessageListener(target_id, conversation_type, MapToken.class, newMessageListener);
        result.success(ResultMaps.successResult());
    }

    /**
     * Can be called when nothing is registered: the SDK is only asked to unregister when a
     * listener is held, and Dart gets a success reply either way.
     */
    public final void unRegisterNewChatMessageListener(MethodCall call, MethodChannel.Result result) {
        if (newMessageListener != null) {
            ImSdk.getInstance().unregisterNewChatMessageListener();
            newMessageListener = null;
        }
        result.success(ResultMaps.successResult());
    }

    /**
     * Unregisters whichever listeners are held and nulls the fields, so calling release twice only
     * unregisters once.
     */
    @Override
    public void release() {
        if (msgStatusListener != null) {
            ImSdk.getInstance().unregisterMsgStatusListener();
            msgStatusListener = null;
        }
        if (newMessageListener != null) {
            ImSdk.getInstance().unregisterNewChatMessageListener();
            newMessageListener = null;
        }
    }

    /**
     * Pattern shared by every send method: read message_tag, build the request with a parser,
     * start the send with a MessageResultCallback tied to the tag, then answer Dart at once. The
     * success reply only means the send was started. Progress and the final state arrive later as
     * sendMsgCallback events.
     */
    public final void sendPrivateTextMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        TextMessageRequest request = TextP2PParser.parse(call);

        ImSdk.getInstance().sendPrivateTextMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Group text send, parsed by TextSenderParser. Otherwise it follows sendPrivateTextMessage.
     */
    public final void sendGroupTextMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        TextTargetRequest request = TextSenderParser.parse(call);

        ImSdk.getInstance().sendGroupTextMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Private image send, built by FileP2PParser into a FileMessageRequest. Results arrive as
     * sendMsgCallback events.
     */
    public final void sendPrivateImageMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        FileMessageRequest request = FileP2PParser.parse(call);

        ImSdk.getInstance().sendPrivateImageMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Group image send, following the same reply-then-event flow as sendPrivateTextMessage.
     */
    public final void sendGroupImageMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        FileTargetRequest request = JoinGroupRequestMapper.parse(call);

        ImSdk.getInstance().sendGroupImageMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Private voice send, built by AudioP2PParser. Outcome events carry message_tag like the other
     * sends.
     */
    public final void sendPrivateVoiceMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        PeerMediaMessageRequest request = AudioP2PParser.parse(call);

        ImSdk.getInstance().sendPrivateVoiceMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Group voice send, with the same reply-then-event flow.
     */
    public final void sendGroupVoiceMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        MediaMessageRequest request = SendPrivateTextRequestMapper.parse(call);

        ImSdk.getInstance().sendGroupVoiceMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * @-mention text send. RemindMessageParser parses the mention arguments into a
     * MentionMessageRequest.
     */
    public final void sendTextAtMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        MentionMessageRequest request = RemindMessageParser.parse(call);

        ImSdk.getInstance().sendTextAtMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Resends an existing private message. Unlike the send methods, no payload class is passed to
     * the SDK, and its events still carry the caller's message_tag.
     */
    public final void resendPrivateMsg(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        PeerMessageEntityRequest request = ResendPrivateMessageRequestMapper.parse(call);

        ImSdk.getInstance().resendPrivateMessage(request, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Group resend, following the same reply-then-event flow as resendPrivateMsg.
     */
    public void resendGroupMsg(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        DeleteMessageRequestMapper request = DeleteMessageRequestMapper.parse(call);

        ImSdk.getInstance().resendGroupMessage(request, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Loads a page of messages for a conversation and answers the MethodCall itself once the SDK
     * returns. The reply map holds target_id taken from the parsed request, the message list, and
     * has_more as reported by the SDK.
     */
    public final void getChatMessageList(MethodCall call, MethodChannel.Result result) {
        ConversationQueryRequest request = ConversationExtraParser.parse(call);

        ImSdk.getInstance().queryChatMessages(request, MapToken.class,
                new ListResultCallback<MapToken>() {
                    @Override
                    public void onList(List<MapToken> message_list, boolean has_more) {
                        Map data = new HashMap();
                        // request is read inside the callback, which Java allows because the
                        // variable is effectively final.
                        data.put("target_id", request.targetId);
                        data.put("message_list", message_list);
                        data.put("has_more", has_more);

                        GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                            @Override
                            public void call(Map map) {
                                result.success(ResultMaps.dataResult(map));
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        result.success(ResultMaps.errorResult(errorCode, errorMsg));
                    }
                }
        );
    }

    /**
     * Same shape as getChatMessageList but calls queryChatMessageHistory. Both parse with
     * ConversationExtraParser, so the Dart arguments have the same layout.
     */
    public final void getChatMessageHistoryList(MethodCall call, MethodChannel.Result result) {
        ConversationQueryRequest request = ConversationExtraParser.parse(call);

        ImSdk.getInstance().queryChatMessageHistory(request, MapToken.class, new ListResultCallback<MapToken>() {
            @Override
            public void onList(List<MapToken> message_list, boolean has_more) {
                Map data = new HashMap();
                data.put("target_id", request.targetId);
                data.put("message_list", message_list);
                data.put("has_more", has_more);

                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }

    /**
     * Custom-content private send. The parser yields a ContentMessageRequest typed to
     * MessageContent.
     */
    public final void sendPrivateCustomMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        ContentMessageRequest<MessageContent> request = SendPrivateCustomRequestMapper.parse(call);

        ImSdk.getInstance().sendPrivateCustomMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Custom-content group send, with the same reply-then-event flow as the other sends.
     */
    public final void sendGroupCustomMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        ContentTargetRequest<MessageContent> request = ContentWithSenderParser.parse(call);

        ImSdk.getInstance().sendGroupCustomMessage(request, MapToken.class, new MessageResultCallback<>(messageTag));
        result.success(ResultMaps.successResult());
    }

    /**
     * Inserts a message and reports the outcome through insertMessageCallback events rather than
     * the reply, which is sent immediately. Success events carry the converted message and
     * message_tag. Error events carry only message_tag, plus the SDK code and message via
     * buildResult.
     */
    public final void insertMessage(MethodCall call, MethodChannel.Result result) {
        long messageTag = NumberConverter.toLong(call.argument("message_tag"));
        InsertMessageRequestMapper request = InsertMessageRequestMapper.parse(call);

        ImSdk.getInstance().insertMessage(request, MapToken.class, new ItemResultCallback<MapToken>() {
            @Override
            public void onItem(MapToken message) {
                GsonHelper.getInstance().convertToMap(message, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        Map data = new HashMap();
                        data.put("message", map);
                        data.put("message_tag", messageTag);
                        onInsertMessageResult(ResultMaps.dataResult(data));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Map data = new HashMap();
                data.put("message_tag", messageTag);
                onInsertMessageResult(ResultMaps.buildResult(errorCode, errorMsg, data));
            }
        });
        result.success(ResultMaps.successResult());
    }

    /**
     * Answers the MethodCall from the SDK callback: a plain success map on onDone, or an error
     * map, both through result.success.
     */
    public final void deleteMessage(MethodCall call, MethodChannel.Result result) {
        MessageQueryRequest request = MessageSequenceParser.parse(call);

        ImSdk.getInstance().deleteMessage(request, new DoneCallback() {
            @Override
            public void onDone() {
                result.success(ResultMaps.successResult());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });

    }

    /**
     * The reply carries the MessageStatus the SDK returns, converted to a map. Errors come back as
     * error maps through result.success.
     */
    public final void recallMessage(MethodCall call, MethodChannel.Result result) {
        MessageDeleteRequest request = RecallMessageRequestMapper.parse(call);

        ImSdk.getInstance().recallMessage(request, new ProbeItemCallback() {
            @Override
            public void onItem(MessageStatus messageStatus) {
                GsonHelper.getInstance().convertToMap(messageStatus, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }

    /**
     * Unregisters without checking the field first, unlike unRegisterNewChatMessageListener, and
     * then clears msgStatusListener.
     */
    public final void unregisterMsgStatusListener(MethodCall call, MethodChannel.Result result) {
        ImSdk.getInstance().unregisterMsgStatusListener();
        msgStatusListener = null;
        result.success(ResultMaps.successResult());
    }

    /**
     * 接收消息回执
     */
    public class MessageResultCallback<T extends ChatMessage<?>> implements ProgressCallback<T> {

        /**
         * Echoed in every event so Dart can match it to the send call that created this callback.
         */
        public long messageTag;

        public MessageResultCallback(long messageTag) {
            this.messageTag = messageTag;
        }

        /**
         * Invoked with the new message at start. It is reported as a plain data result holding the
         * message map and the tag.
         */
        @Override
        public void onStart(T newMessage) {
            GsonHelper.getInstance().convertToMap(newMessage, new Action1<Map>() {
                @Override
                public void call(Map map) {
                    Map data = new HashMap();
                    data.put("message", map);
                    data.put("message_tag", messageTag);
                    onSendMessageResult(ResultMaps.dataResult(data));
                }
            });
        }

        /**
         * Intermediate status. Unlike onStart and onEnd, the SDK code and info go into the result
         * through buildResult, so Dart sees that status rather than a plain data result.
         */
        @Override
        public void onUpdate(int code, String info, T newMessage) {
            GsonHelper.getInstance().convertToMap(newMessage, new Action1<Map>() {
                @Override
                public void call(Map map) {
                    Map data = new HashMap();
                    data.put("message", map);
                    data.put("message_tag", messageTag);
                    onSendMessageResult(ResultMaps.buildResult(code, info, data));
                }
            });
        }

        /**
         * Final state of the message, reported the same way as onStart.
         */
        @Override
        public void onEnd(T newMessage) {
            GsonHelper.getInstance().convertToMap(newMessage, new Action1<Map>() {
                @Override
                public void call(Map map) {
                    Map data = new HashMap();
                    data.put("message", map);
                    data.put("message_tag", messageTag);
                    onSendMessageResult(ResultMaps.dataResult(data));
                }
            });
        }
    }

    /**
     * Pushes a send event to Dart, or drops it when channel is null.
     */
    public final void onSendMessageResult(Map<String, Object> data) {
        if (channel != null) {
            channel.invokeEvent("sendMsgCallback", data);
        }
    }

    /**
     * Same as onSendMessageResult but on the insertMessageCallback event.
     */
    public final void onInsertMessageResult(Map<String, Object> data) {
        if (channel != null) {
            channel.invokeEvent("insertMessageCallback", data);
        }
    }
}
