/*
 * Builds five protocol buffer schemas for check-in messages once, at class load, and exposes them
 * as shared constants: build, event, statistic, check-in and intent. Each schema is filled by
 * chained addElement calls, each pairing a numeric code with a field tag. The intent schema nests
 * a second type under one of its fields.
 */
package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBufType;

public class AndroidCheckinMessageTypes
{
  public static final ProtoBufType ANDROID_BUILD_PROTO;
  public static final ProtoBufType ANDROID_CHECKIN_PROTO;
  public static final ProtoBufType ANDROID_EVENT_PROTO;
  public static final ProtoBufType ANDROID_INTENT_PROTO;
  public static final ProtoBufType ANDROID_STATISTIC_PROTO;

  /**
   * Each constant is assigned before its fields are added, so the same schema object is filled in
   * place.
   */
  static
  {
    ProtoBufType buildType = new ProtoBufType();
    ANDROID_BUILD_PROTO = buildType;
    // Each addElement call returns its schema, which allows this chaining; tags here follow the
    // listed order 1, 4, 5, 2, 3 rather than numeric order.
    buildType.addElement(540, 1, null).addElement(540, 4, null).addElement(540, 5, null).addElement(540, 2, null).addElement(540, 3, null).addElement(540, 6, null).addElement(531, 7, null).addElement(533, 8, null).addElement(540, 9, null).addElement(533, 10, null);
    ProtoBufType eventType = new ProtoBufType();
    ANDROID_EVENT_PROTO = eventType;
    eventType.addElement(284, 1, null).addElement(540, 2, null).addElement(531, 3, null);
    ProtoBufType statisticType = new ProtoBufType();
    ANDROID_STATISTIC_PROTO = statisticType;
    statisticType.addElement(284, 1, null).addElement(533, 2, null).addElement(530, 3, null);
    ProtoBufType checkinType = new ProtoBufType();
    ANDROID_CHECKIN_PROTO = checkinType;
    checkinType.addElement(539, 1, null).addElement(531, 2, null).addElement(1052, 5, null).addElement(1051, 3, null).addElement(1051, 4, null).addElement(540, 6, null).addElement(540, 7, null).addElement(540, 8, null);
    ProtoBufType intentType = new ProtoBufType();
    ANDROID_INTENT_PROTO = intentType;
    // Field 5 takes a nested type named EXTRA, built inline with its own tags 6 and 7, as its data
    // argument instead of null.
    intentType.addElement(284, 1, null).addElement(540, 2, null).addElement(540, 3, null).addElement(540, 4, null).addElement(1050, 5, new ProtoBufType("EXTRA").addElement(284, 6, null).addElement(540, 7, null));
  }
}
