package app.push2;

import java.util.List;

/**
 * Reports progress of acknowledgements for pushes that ask for them.
 */
public interface PushAckListener {

  void onAckSending(long userId, List<String> taskIdList);

  /**
   * @param errorCode 0: good ,1:error
   */
  void onAckFinished(long userId, List<String> taskIdList, int errorCode, Throwable throwable);

  void onAckReceived(long userId, List<String> taskIdList);
}
