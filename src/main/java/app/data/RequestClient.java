/*
 * Decodes JSON into a requested class through a RuntimeTypeAdapter that is built fresh on every
 * call and keyed on a type field, for either user info or message content. The single instance is
 * created lazily by the LazySingleton factory and reached through getInstance; it also exposes the
 * shared Gson from JsonUtils.
 */
package app.data;

import com.google.gson.Gson;

import app.chat.TypeRegistry;
import app.im.message.MessageContent;
import app.im.model.UserInfo;
import app.util4.LazySingleton;
import json.adapter.JsonUtils;

import java.util.Map;

public class RequestClient {

  public static LazySingleton<RequestClient> factory = new LazySingleton<RequestClient>() {
    @Override
    public RequestClient create() {
      return new RequestClient();
    }
  };

  public Gson gson = JsonUtils.getGson();


  /**
   * Builds an adapter targeting UserInfo with the given type field name and target type, registers
   * UserInfo itself under that name, and decodes json as tClass.
   */
  public <T> T requestPlain(String json, Class<T> tClass, Class type, String type_field_name){
    RuntimeTypeAdapter.Builder<UserInfo> builder = new RuntimeTypeAdapter
        .Builder<UserInfo>()
        .setTypeFieldName(type_field_name)
        .setTargetClass(UserInfo.class)
        .setTargetType(type);

    builder.registerSubtype(type_field_name, UserInfo.class, null);


    RuntimeTypeAdapter<UserInfo> imContentRuntimeTypeAdapter = builder.create();
    return imContentRuntimeTypeAdapter.fromJson2(json, tClass);
  }

  /**
   * Message content variant: each content class currently in TypeRegistry is added under the
   * string form of its integer code, so registrations made before the call are used; the type
   * field is marked ignored, and MessageContent is registered as the base under type_field_name.
   */
  public <T> T request(String json, Class<T> tClass, Class type, String type_field_name) {

    RuntimeTypeAdapter.Builder<MessageContent> builder = new RuntimeTypeAdapter
        .Builder<MessageContent>()
        .setTypeFieldName(type_field_name)
        .setTargetClass(MessageContent.class)
        .setTargetType(type)
        .setIgnoreTypeField(true);
    Map<Integer, Class<? extends MessageContent>> types = TypeRegistry.getInstance().getTypes();
    for (Map.Entry<Integer, Class<? extends MessageContent>> entry : types.entrySet()) {
      int type_key = entry.getKey();
      Class<? extends MessageContent> type_item = entry.getValue();
      builder.addSubtype(String.valueOf(type_key), type_item);
    }
    builder.registerSubtype(type_field_name, MessageContent.class, null);


    RuntimeTypeAdapter<MessageContent> imContentRuntimeTypeAdapter = builder.create();
    return imContentRuntimeTypeAdapter.fromJson2(json, tClass);

  }

  /**
   * 获取单实例
   */
  public static RequestClient getInstance() {
    return factory.get();
  }
}
