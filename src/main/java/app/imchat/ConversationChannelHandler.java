/*
 * Connects Flutter method calls about conversations to the ImSdk singleton. setup binds each Dart
 * method name to a method here. Each method reads the call's arguments, either directly or through
 * a parser class, and calls the SDK with a callback. That callback answers the
 * MethodChannel.Result with a ResultMaps map, usually after GsonHelper.convertToMap has turned the
 * SDK model into a plain Map. Three listener fields hold SDK subscriptions that push events back
 * through channel.invokeEvent. The register methods set them, the unregister methods and release
 * undo them, and every reply in this file goes through result.success, error maps included.
 */
package app.imchat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import rx.functions.Action1;
import app.flutter.ConversationTypeParser;
import app.flutter.ConversationParser;
import app.flutter.NotificationStatusParser;
import app.flutter.ConversationTargetInfosParser;
import app.flutter.TopStatusParser;
import app.flutter.TextContentParser;
import app.flutter.bridge.ImMethodRouter;
import app.im.callback.CodeCallback;
import app.im.callback.CodeResultCallback;
import app.im.callback.DoneCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.ConversationResultCallback;
import app.im.callback.ListOnlyCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.PagedConversationCallback;
import app.im.callback.ConversationListResultCallback;
import app.im.sdk.ImSdk;
import app.imchat.result.JsonElementArrayToken;
import app.imchat.result.JsonElementListToken;
import app.imchat.result.JsonElementMapToken;
import app.imchat.result.JsonMapToken;
import app.imchat.result.ResultMaps;
import app.util2.GsonHelper;
import app.util2.NumberConverter;

import tech.fenmeria.newimcomponent.api.model.request.ConversationClearRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationInfoRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationNotificationRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTargetsRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationTopRequest;
import tech.fenmeria.newimcomponent.api.model.request.EmptyRequest;
import tech.fenmeria.newimcomponent.api.model.request.NoParamRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextConversationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationChannelHandler implements ChannelHandler {
    /**
     * Set only by the constructor; each listener callback checks it for null before sending an
     * event, so events are dropped once it is null.
     */
    public ImMethodRouter channel;            // 消息通信通道
    /**
     * Held so the same instance can be passed back to the SDK when unregistering; null while no
     * unread listener is active.
     */
    public CodeCallback totalUnreadListener;                // 会话未读消息数
    /**
     * Replaced on each registerConversationListener call; null after
     * unRegisterConversationListener or release.
     */
    public ConversationListCallback<JsonMapToken> newConversationListener;       // 新增会话监听器
    /**
     * Set by registerConversationPropertyUpdateListener and used by release to decide whether to
     * unregister.
     */
    public ListOnlyCallback<JsonMapToken> propertyUpdateListener;       // 会话属性更新监听器

    public ConversationChannelHandler(ImMethodRouter channel) {
        this.channel = channel;
    }

    /**
     * Must run before Dart calls can reach this handler. The Dart name clearConversationAllUnread
     * is bound to clearConversationAllUnread2, so the Dart name and the Java name differ for that
     * one entry.
     */
    public void setup() {  // 初始化方法调用函数集
        channel.register("registerConversationListener", this::registerConversationListener);
        channel.register("unRegisterConversationListener", this::unRegisterConversationListener);
        channel.register("getConversationList", this::getConversationList);
        channel.register("getConversationHistoryList", this::getConversationHistoryList);
        channel.register("getTotalUnreadCount", this::getTotalUnreadCount);
        channel.register("registerTotalUnReadCountListener", this::registerTotalUnReadCountListener);
        channel.register("unRegisterTotalUnReadCountListener", this::unRegisterTotalUnReadCountListener);
        channel.register("markConversationMessageRead", this::markConversationMessageRead);
        channel.register("deleteConversation", this::deleteConversation);
        channel.register("registerConversationPropertyUpdateListener", this::registerConversationPropertyUpdateListener);
        channel.register("unRegisterConversationPropertyUpdateListener", this::unRegisterConversationPropertyUpdateListener);
        channel.register("updateConversationTopStatus", this::updateConversationTopStatus);
        channel.register("clearConversationAllUnread", this::clearConversationAllUnread2);
        channel.register("clearConversationMessage", this::clearConversationMessage);
        channel.register("getConversationsWithTargetIds", this::getConversationsWithTargetIds);
        channel.register("setConversationNotificationStatus", this::setConversationNotificationStatus);
        channel.register("saveTextMessageDraft", this::saveTextMessageDraft);
        channel.register("clearTextMessageDraft", this::clearTextMessageDraft);

    }

    /**
     * Reads target_id, conversation_type and extra from the call, with target_id passed through
     * NumberConverter.toLong into the request's long field. The SDK returns a JsonElementMapToken,
     * and the reply is sent from inside the convertToMap action rather than when this method
     * returns.
     */
    public final void markConversationMessageRead(MethodCall methodCall, final MethodChannel.Result result) {
        ConversationStatusRequest status = new ConversationStatusRequest();
        status.targetId = NumberConverter.toLong(methodCall.argument("target_id"));
        status.conversationType = methodCall.argument("conversation_type");
        status.extra = methodCall.argument("extra");

        ImSdk.getInstance().markConversationMessageRead(status, JsonElementMapToken.class, new ItemResultCallback<JsonElementMapToken>() {
            @Override
            public void onItem(JsonElementMapToken object) {
                GsonHelper.getInstance().convertToMap(object, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                // SDK failures reach Dart as a normal channel reply carrying an error map, not as
                // a PlatformException, so Dart callers must inspect the returned map to tell
                // success from failure.
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }

    /**
     * Any earlier listener is unregistered first, so a repeated call from Dart replaces the old
     * subscription instead of leaving it registered with the SDK.
     */
    public final void registerConversationListener(MethodCall methodCall, MethodChannel.Result result) {
        if (newConversationListener != null) {
            ImSdk.getInstance().unRegisterNewConversationListener(newConversationListener);
        }

        newConversationListener = new ConversationListCallback<JsonMapToken>() {
            @Override
            public void onList(List<JsonMapToken> conversationList) {
                // This local map is named result and shadows the method's MethodChannel.Result
                // parameter, so inside this callback result is the payload map, not the channel
                // reply. The payload sent is the data result of {conversation_list: [...]}.
                Map<String, Object> result = new HashMap<>();
                result.put("conversation_list", conversationList);

                GsonHelper.getInstance().convertToMap(result, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        if (channel != null) {
                            // Sent as an event rather than a reply, because it can fire any number
                            // of times after the registering call has already been answered.
                            channel.invokeEvent("onNewConversation", ResultMaps.dataResult(map));
                        }
                    }
                });

            }
        };
        // JsonMapToken.class is given as the element type, matching the listener's type argument.
        ImSdk.getInstance().registerNewConversationListener(JsonMapToken.class, newConversationListener);
        // Answers at once after registering; the reply does not wait for any conversation event.
        result.success(ResultMaps.successResult());
    }

    /**
     * Pushes onConversationPropertyUpdate events whose payload has the same {conversation_list:
     * [...]} shape as onNewConversation.
     */
    public final void registerConversationPropertyUpdateListener(MethodCall methodCall, MethodChannel.Result result) {
        propertyUpdateListener = new ListOnlyCallback<JsonMapToken>() {
            @Override
            public void onList(List<JsonMapToken> conversationList) {
                // Shadows the result parameter in the same way as the new-conversation listener.
                Map<String, Object> result = new HashMap<>();
                result.put("conversation_list", conversationList);

                GsonHelper.getInstance().convertToMap(result, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        if (channel != null) {
                            channel.invokeEvent("onConversationPropertyUpdate", ResultMaps.dataResult(map));
                        }
                    }
                });

            }
        };
        // The SDK registration here takes the element class and the listener, while the matching
        // unregister call takes no argument.
        ImSdk.getInstance().registerConversationPropertyUpdateListener(JsonMapToken.class, propertyUpdateListener);

        result.success(ResultMaps.successResult());
    }

    /**
     * The previous listener is unregistered first, so only the newest one stays subscribed. The
     * count is put straight into the map without GsonHelper conversion, since it is already a
     * plain int. For example, an unread count of 5 becomes the data result of {unread_count: 5}.
     */
    public final void registerTotalUnReadCountListener(MethodCall methodCall, MethodChannel.Result result) {
        if (totalUnreadListener != null) {
            ImSdk.getInstance().unRegisterTotalUnreadListener(totalUnreadListener);
        }

        totalUnreadListener = new CodeCallback() {
            @Override
            public void onCode(int unreadCount) {
                Map<String, Object> data = new HashMap<>();
                data.put("unread_count", unreadCount);

                if (channel != null) {
                    channel.invokeEvent("onTotalUnReadCountChange", ResultMaps.dataResult(data));
                }
            }
        };
        ImSdk.getInstance().registerTotalUnreadListener(totalUnreadListener);
        result.success(ResultMaps.successResult());

    }

    public final void saveTextMessageDraft(MethodCall methodCall, final MethodChannel.Result result) {
        // TextContentParser builds the whole request from the call, so the argument keys live in
        // that parser.
        TextConversationRequest request = TextContentParser.parse(methodCall);
        ImSdk.getInstance().saveTextMessageDraft(request, new DoneCallback() {
            @Override
            public void onDone() {
                result.success(ResultMaps.successResult());
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }

        });
    }

    /**
     * The SDK reports the new status as an int, which is returned under notification_status. For
     * example, a code of 1 yields the data result of {notification_status: 1}.
     */
    public final void setConversationNotificationStatus(MethodCall methodCall, final MethodChannel.Result result) {
        ConversationNotificationRequest request = NotificationStatusParser.parse(methodCall);
        ImSdk.getInstance().setConversationNotificationStatus(request, new CodeResultCallback() {
            @Override
            public void onCode(int data) {
                final Map<String, Object> value = new HashMap<>();
                value.put("notification_status", data);

                GsonHelper.getInstance().convertToMap(value, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });

            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }

        });
    }

    /**
     * The field is cleared afterwards, so release and a later register skip the unregister step.
     */
    public final void unRegisterConversationListener(MethodCall methodCall, MethodChannel.Result result) {
        ImSdk.getInstance().unRegisterNewConversationListener(newConversationListener);
        newConversationListener = null;
        result.success(ResultMaps.successResult());
    }

    /**
     * The SDK call takes no listener, so the held instance is only cleared locally.
     */
    public final void unRegisterConversationPropertyUpdateListener(MethodCall methodCall, MethodChannel.Result result) {
        ImSdk.getInstance().unRegisterConversationPropertyListener();
        propertyUpdateListener = null;
        result.success(ResultMaps.successResult());
    }

    /**
     * Clearing the field stops release from unregistering the same listener a second time.
     */
    public final void unRegisterTotalUnReadCountListener(MethodCall methodCall, MethodChannel.Result result) {
        ImSdk.getInstance().unRegisterTotalUnreadListener(totalUnreadListener);
        totalUnreadListener = null;
        result.success(ResultMaps.successResult());
    }

    public final void updateConversationTopStatus(MethodCall methodCall, final MethodChannel.Result result) {
        // TopStatusParser builds the request. The updated conversation returned by the SDK is sent
        // under the key conversation.
        ConversationTopRequest status = TopStatusParser.parse(methodCall);
        ImSdk.getInstance().updateConversationTop(status, JsonMapToken.class, new ConversationResultCallback<JsonMapToken>() {
            @Override
            public void onItem(JsonMapToken conversation) {
                final Map<String, Object> value = new HashMap<>();
                value.put("conversation", conversation);

                GsonHelper.getInstance().convertToMap(value, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });

            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }


    @Override
    public void release() {
        if (totalUnreadListener != null) {
            ImSdk.getInstance().unRegisterTotalUnreadListener(totalUnreadListener);
            totalUnreadListener = null;
        }

        if (newConversationListener != null) {
            ImSdk.getInstance().unRegisterNewConversationListener(newConversationListener);
            newConversationListener = null;
        }

        if (propertyUpdateListener != null) {
            ImSdk.getInstance().unRegisterConversationPropertyListener();
        }
    }

    public final void clearTextMessageDraft(MethodCall methodCall, final MethodChannel.Result result) {
        // The request comes from ConversationTypeParser; completion returns a bare success map.
        ConversationClearRequest request = ConversationTypeParser.parse(methodCall);
        ImSdk.getInstance().clearTextMessageDraft(request, new DoneCallback() {
            @Override
            public void onDone() {
                result.success(ResultMaps.successResult());
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }

        });
    }

    /**
     * Deletes the conversation on the server and here (getConversationInfo reaches
     * ConversationApi.deleteConversation); clearConversationMessage clears its messages.
     */
    public final void deleteConversation(MethodCall methodCall, final MethodChannel.Result result) {
        // Uses the same three argument keys as markConversationMessageRead: target_id,
        // conversation_type and extra.
        ConversationInfoRequest conversation = new ConversationInfoRequest();
        conversation.targetId = NumberConverter.toLong(methodCall.argument("target_id"));
        conversation.conversationType = methodCall.argument("conversation_type");
        conversation.extra = methodCall.argument("extra");
        final ImSdk imSdk = ImSdk.getInstance();

        // The SDK result is requested as a JsonElementListToken and returned converted to a map.
        imSdk.getConversationInfo(conversation, JsonElementListToken.class, new ItemResultCallback<JsonElementListToken>() {
            @Override
            public void onItem(JsonElementListToken conversation) {
                GsonHelper.getInstance().convertToMap(conversation, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });
    }

    /**
     * Only extra is forwarded from the call. has_more carries the SDK's paging flag, so 20
     * conversations with more pending arrive as {conversation_list: [20 items], has_more: true}.
     */
    public final void getConversationHistoryList(MethodCall methodCall, final MethodChannel.Result result) {
        EmptyRequest parameter = new EmptyRequest();
        parameter.extra = methodCall.argument("extra");

        ImSdk.getInstance().getConversationHistory(parameter, JsonMapToken.class, new PagedConversationCallback<JsonMapToken>() {
            @Override
            public void onList(List<JsonMapToken> conversationList, boolean hasMore) {
                final Map<String, Object> value = new HashMap<>();
                value.put("conversation_list", conversationList);
                value.put("has_more", hasMore);

                GsonHelper.getInstance().convertToMap(value, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });
    }

    /**
     * Builds the same request and payload shape as getConversationHistoryList but calls the SDK's
     * getConversationList.
     */
    public final void getConversationList(MethodCall methodCall, final MethodChannel.Result result) {
        EmptyRequest request = new EmptyRequest();
        request.extra = methodCall.argument("extra");

        ImSdk.getInstance().getConversationList(request, JsonMapToken.class, new PagedConversationCallback<JsonMapToken>() {
            @Override
            public void onList(List<JsonMapToken> conversationList, boolean hasMore) {
                final Map<String, Object> value = new HashMap<>();
                value.put("conversation_list", conversationList);
                value.put("has_more", hasMore);
                GsonHelper.getInstance().convertToMap(value, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });
    }

    public final void getConversationsWithTargetIds(MethodCall methodCall, final MethodChannel.Result result) {
        // ConversationTargetInfosParser builds the request. Unlike the paged list calls, the reply
        // has only conversation_list and no has_more.
        ConversationTargetsRequest request = ConversationTargetInfosParser.parse(methodCall);
        ImSdk.getInstance().getConversationsByTargetIds(request, JsonMapToken.class, new ConversationListResultCallback<JsonMapToken>() {
            @Override
            public void onList(List<JsonMapToken> conversationList) {
                final Map<String, Object> value = new HashMap<>();
                value.put("conversation_list", conversationList);

                GsonHelper.getInstance().convertToMap(value, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }

    /**
     * Unlike the unread listener's unread_count payload, this returns whatever
     * JsonElementArrayToken the SDK produced, converted by GsonHelper.
     */
    public final void getTotalUnreadCount(MethodCall methodCall, final MethodChannel.Result result) {
        NoParamRequest request = new NoParamRequest();
        request.extra = methodCall.argument("extra");

        ImSdk.getInstance().getTotalUnreadCount(request, JsonElementArrayToken.class, new ItemResultCallback<JsonElementArrayToken>() {
            @Override
            public void onItem(JsonElementArrayToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }

    /**
     * Bound to the Dart name clearConversationAllUnread. It reads no arguments from the call.
     */
    public final void clearConversationAllUnread2(MethodCall methodCall, final MethodChannel.Result result) {
        ImSdk.getInstance().clearConversationAllUnread(new DoneCallback() {
            @Override
            public void onDone() {
                result.success(ResultMaps.successResult());
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }

    /**
     * This maps to the SDK's deleteConversation using a ConversationDeleteRequest built by
     * ConversationParser.
     */
    public final void clearConversationMessage(MethodCall methodCall, final MethodChannel.Result result) {
        // ConversationParser supplies the ConversationDeleteRequest, so the argument keys are
        // defined there.
        ConversationDeleteRequest request = ConversationParser.parse(methodCall);
        ImSdk.getInstance().deleteConversation(request, new DoneCallback() {
            @Override
            public void onDone() {
                result.success(ResultMaps.successResult());
            }

            @Override
            public void onError(int code, String error) {
                result.success(ResultMaps.errorResult(code, error));
            }
        });

    }
}
