/*
 * Turns a checkin response into two kinds of effect: a batch of gservices setting writes sent
 * through a ContentResolver, and an array of Android intents built from the response's intent
 * messages. The two methods share no state and can be called in either order on the same response.
 */
package com.google.android.gsf.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gsf.checkin.proto.Checkin$AndroidCheckinResponse;
import com.google.android.gsf.checkin.proto.Checkin$GservicesSetting;
import com.google.android.gsf.checkin.proto.Logs$AndroidIntentProto;
import com.google.android.gsf.gservices.GservicesProvider;

/**
 * Helper class that knows how to turn checkin response messages into intents,
 * gservices updates, and so on.
 */
public class CheckinResponseProcessor {
  public static void updateGservices(Checkin$AndroidCheckinResponse response,
      ContentResolver cr) {
    // A response without the settings-diff field writes nothing, even if it lists settings.
    if (!response.hasSettingsDiff()) {
      // just ignore the response
      return;
    }

    int i;
    ContentValues gs = new ContentValues();
    for (i = 0; i < response.getSettingCount(); i++) {
      Checkin$GservicesSetting setting = response.getSetting(i);
      gs.put(setting.getName().toStringUtf8(), setting.getValue().toStringUtf8());
    }

    // When the flag is true, the listed settings and deletions go to the diff URI; when it is
    // false, the listed settings go to the main URI as a full set.
    if (response.getSettingsDiff()) {
      for (i = 0; i < response.getDeleteSettingCount(); i++) {
        String key = response.getDeleteSetting(i);
        // Deleted keys travel in the same ContentValues with a null value; a key that is both set
        // and deleted ends up null, because deletes are put after the settings.
        gs.put(key, (String) null);
      }
      Log.i("CheckinResponseProcessor", "From server: "
          + response.getSettingCount() + " gservices updates and "
          + response.getDeleteSettingCount() + " deletes");
      cr.update(GservicesProvider.UPDATE_MAIN_DIFF_URI, gs, null, null);
    } else {
      Log.i("CheckinResponseProcessor", "From server: " + gs.size() + " gservices [full]");
      cr.update(GservicesProvider.UPDATE_MAIN_URI, gs, null, null);
    }
  }

  public static Intent[] getIntents(Checkin$AndroidCheckinResponse response) {
    // Convert repeated intent proto in response to Android intent
    Intent[] intents = new Intent[response.getIntentCount()];
    for (int i = 0; i < intents.length; i++) {
      Logs$AndroidIntentProto intentProto = response.getIntent(i);
      Intent intent = new Intent();
      intents[i] = intent;
      if (intentProto.hasAction()) {
        intent.setAction(intentProto.getAction());
      }
      if (intentProto.hasDataUri()) {
        intent.setData(Uri.parse(intentProto.getDataUri()));
      }
      if (intentProto.hasMimeType()) {
        // Calling setType alone would clear the data URI set above, so setDataAndType passes the
        // current data back in.
        intent.setDataAndType(intent.getData(), intentProto.getMimeType());
      }
      for (int j = 0; j < intentProto.getExtraCount(); j++) {
        Logs$AndroidIntentProto.Extra extraProto = intentProto.getExtra(j);
        if (extraProto.hasName()) {
          // Extras without a name are skipped, and a named extra with no value is stored as an
          // empty string.
          String value = "";
          if (extraProto.hasValue()) {
            value = extraProto.getValue();
          }
          intent.putExtra(extraProto.getName(), value);
        }
      }
    }
    return intents;
  }
}
