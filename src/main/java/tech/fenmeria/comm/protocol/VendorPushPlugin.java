package tech.fenmeria.comm.protocol;

import android.content.Context;

/**
 * 各厂商 Push 提供商 client 所需要的定义
 */

public interface VendorPushPlugin {
  /**
   * 初始化各种平台的 push client
   */
  void initialize(Context context);

  /**
   * 初始化推送通道，例如注册或者申请授权
   */
  void register(Context context);

  /**
   * 绑定推送 alias
   */
  void bindAlias(Context context, long userId);

  /**
   * 解绑推送 alias
   */
  void unbindAlias(Context context, long userId);

  /**
   * 获取各厂商 push client 的名字
   */
  String name();
}
