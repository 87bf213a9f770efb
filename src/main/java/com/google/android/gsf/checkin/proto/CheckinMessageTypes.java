/*
 * Builds the protocol buffer schemas used for checkin messages: each public ProtoBufType is
 * created empty, and the static block fills it through chained addElement calls. Each call passes
 * a type code, a field tag, and either null, a nested ProtoBufType or a Long. The request and
 * response schemas point to other schemas in this class by object reference, and two inline types,
 * EXTRA and MCC, exist only as nested elements.
 */
package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBufType;

/**
 * Protocol buffer type definitions for the checkin messages.
 */
public class CheckinMessageTypes {
    /**
     * Only the references are final. Elements are added in the static block after all ten objects
     * exist, so one schema can point at another no matter which one is filled first.
     */
    public static final ProtoBufType ANDROID_BUILD_PROTO = new ProtoBufType();

    public static final ProtoBufType ANDROID_EVENT_PROTO =
            new ProtoBufType();

    public static final ProtoBufType ANDROID_STATISTIC_PROTO =
            new ProtoBufType();

    public static final ProtoBufType ANDROID_CHECKIN_PROTO =
            new ProtoBufType();

    public static final ProtoBufType ANDROID_INTENT_PROTO =
            new ProtoBufType();

    public static final ProtoBufType DEVICE_CONFIGURATION_PROTO =
             new ProtoBufType();

    public static final ProtoBufType GSERVICES_SETTING =
            new ProtoBufType();

    public static final ProtoBufType ANDROID_CHECKIN_REQUEST =
            new ProtoBufType();

    public static final ProtoBufType ANDROID_CHECKIN_RESPONSE =
            new ProtoBufType();

    public static final ProtoBufType MCC_DATABASE =
            new ProtoBufType();

    static {
        // Tags need not be added in ascending order. Here 4 and 5 come before 2 and 3, and each
        // tag from 1 to 13 appears exactly once.
        ANDROID_BUILD_PROTO.
                addElement(540, 1, null).
                addElement(540, 4, null).
                addElement(540, 5, null).
                addElement(540, 2, null).
                addElement(540, 3, null).
                addElement(540, 6, null).
                addElement(531, 7, null).
                addElement(533, 8, null).
                addElement(533, 10, null).
                addElement(540, 9, null).
                addElement(540, 11, null).
                addElement(540, 12, null).
                addElement(540, 13, null);

        ANDROID_EVENT_PROTO.
                addElement(284, 1, null).
                addElement(540, 2, null).
                addElement(531, 3, null);

        ANDROID_STATISTIC_PROTO.
                addElement(284, 1, null).
                addElement(533, 2, null).
                addElement(530, 3, null);

        ANDROID_CHECKIN_PROTO.
                addElement(539, 1, null).
                addElement(531, 2, null).
                addElement(1052, 5, null).
                addElement(1051, 3, null).
                addElement(1051, 4, null).
                addElement(540, 6, null).
                addElement(540, 7, null).
                addElement(540, 8, null);

        // Tag 5 holds an inline type named EXTRA. Its own elements use tags 6 and 7, continuing
        // after the outer tags rather than starting again at 1.
        ANDROID_INTENT_PROTO.
                addElement(284, 1, null).
                addElement(540, 2, null).
                addElement(540, 3, null).
                addElement(540, 4, null).
                addElement(1050, 5, new ProtoBufType("EXTRA").
                        addElement(284, 6, null).
                        addElement(540, 7, null));

        // Only tags 16 and 17 pass a third argument, a Long of 1 and of 50. Every other field here
        // passes null. Tags run from 1 to 17, with 12 and 13 placed before 8.
        DEVICE_CONFIGURATION_PROTO.
                addElement(277, 1, null).
                addElement(277, 2, null).
                addElement(277, 3, null).
                addElement(277, 4, null).
                addElement(280, 5, null).
                addElement(280, 6, null).
                addElement(277, 7, null).
                addElement(533, 12, null).
                addElement(533, 13, null).
                addElement(277, 8, null).
                addElement(1052, 9, null).
                addElement(1052, 10, null).
                addElement(1052, 11, null).
                addElement(1052, 14, null).
                addElement(1052, 15, null).
                addElement(533, 16, new Long(1)).
                addElement(533, 17, new Long(50));

        GSERVICES_SETTING.
                addElement(281, 1, null).
                addElement(281, 2, null);

        // Two schemas from this class are nested here: tag 4 uses ANDROID_CHECKIN_PROTO and tag 18
        // uses DEVICE_CONFIGURATION_PROTO. Because they are linked by reference, changing either
        // type also changes what the request carries.
        ANDROID_CHECKIN_REQUEST.
                addElement(540, 1, null).
                addElement(540, 10, null).
                addElement(1052, 9, null).
                addElement(1052, 19, null).
                addElement(540, 16, null).
                addElement(540, 17, null).
                addElement(531, 2, null).
                addElement(531, 7, null).
                addElement(540, 3, null).
                addElement(540, 6, null).
                addElement(283, 4, ANDROID_CHECKIN_PROTO).
                addElement(540, 5, null).
                addElement(540, 8, null).
                addElement(1052, 11, null).
                addElement(540, 12, null).
                addElement(534, 13, null).
                addElement(533, 14, null).
                addElement(1052, 15, null).
                addElement(539, 18, DEVICE_CONFIGURATION_PROTO);


        // Tag 2 reuses ANDROID_INTENT_PROTO and tag 5 reuses GSERVICES_SETTING, both with type
        // code 1051.
        ANDROID_CHECKIN_RESPONSE.
                addElement(280, 1, null).
                addElement(531, 3, null).
                addElement(1051, 2, ANDROID_INTENT_PROTO).
                addElement(540, 4, null).
                addElement(1051, 5, GSERVICES_SETTING).
                addElement(536, 6, null).
                addElement(534, 7, null).
                addElement(534, 8, null).
                addElement(536, 9, null).
                addElement(1052, 10, null);

        // The whole database is a single element, tag 1, whose inline MCC type holds tags 2, 3 and
        // 4.
        MCC_DATABASE.
                addElement(1050, 1,
                        new ProtoBufType("MCC").
                                addElement(284, 2, null).
                                addElement(284, 3, null).
                                addElement(540, 4, null));
    }
}
