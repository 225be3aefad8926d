/*
 * Unchecked exception raised when a needed notification display setting is missing; each
 * constructor passes its message and cause straight to IllegalArgumentException.
 */
package tech.fenmeria.comm.push.exception;

/**
 * Push 主动通知消息栏显示需要读取客户端配置，该异常用于表名没有读取到必要的配置
 */

public class NotificationConfigException extends IllegalArgumentException {

  public NotificationConfigException() {
  }

  public NotificationConfigException(String s) {
    super(s);
  }

  public NotificationConfigException(String message, Throwable cause) {
    super(message, cause);
  }

  public NotificationConfigException(Throwable cause) {
    super(cause);
  }
}
