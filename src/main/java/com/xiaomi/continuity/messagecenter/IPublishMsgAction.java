/*
 * Chained setter interface in which each call returns the action, so topic, options and result
 * settings compose fluently.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.Parcelable;

public interface IPublishMsgAction<T> {
  public IPublishMsgAction addPublishTopicName(String topicName);

  public IPublishMsgAction addPublishOptions(Parcelable options);

  public IPublishMsgAction addPublishResult(T result);
}
