/*
 * Reads a check-in response through typed accessors: the settings (each wrapped as a name/value
 * view), the names of settings to delete, a flag for whether the settings are a diff, and the
 * intents to send. Each indexed getter needs an index below its matching count.
 */
package com.google.android.gsf.checkin.proto;

import com.google.common.io.protocol.ProtoBuf;

/** A check-in response: a message over {@link CheckinMessageTypes#ANDROID_CHECKIN_RESPONSE}. */
public class Checkin$AndroidCheckinResponse extends ProtoBuf {
    public static final int INTENT = 2, SETTING = 5, SETTINGS_DIFF = 9, DELETE_SETTING = 10;

    public Checkin$AndroidCheckinResponse() {
        super(CheckinMessageTypes.ANDROID_CHECKIN_RESPONSE);
    }

    public boolean hasSettingsDiff() {
        return has(SETTINGS_DIFF);
    }

    /**
     * The flag's value; hasSettingsDiff tells a response that sets it from one that does not.
     */
    public boolean getSettingsDiff() {
        return getBool(SETTINGS_DIFF);
    }

    public int getSettingCount() {
        return getCount(SETTING);
    }

    public Checkin$GservicesSetting getSetting(int index) {
        return new Checkin$GservicesSetting(getProtoBuf(SETTING, index));
    }

    public int getDeleteSettingCount() {
        return getCount(DELETE_SETTING);
    }

    public String getDeleteSetting(int index) {
        return getString(DELETE_SETTING, index);
    }

    public int getIntentCount() {
        return getCount(INTENT);
    }

    public Logs$AndroidIntentProto getIntent(int index) {
        return new Logs$AndroidIntentProto(getProtoBuf(INTENT, index));
    }
}
