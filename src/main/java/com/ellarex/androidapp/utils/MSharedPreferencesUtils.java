package com.ellarex.androidapp.utils;

import com.ellarex.securepreferences.MPreferences;

/** The app's named preferences. Those nothing here writes read their plain defaults. */
public final class MSharedPreferencesUtils {
  private MSharedPreferencesUtils() {
  }

  public static boolean isIntregityCheckRequired() {
    return MPreferences.getBoolean("is_integrity_check_required", true, false);
  }

  public static void putBranchReferralData(String data) {
    MPreferences.putString("branch_referral_data", data, false);
  }

  public static void putRefferreral(String code) {
    MPreferences.putString("refferreral", code, false);
  }

  public static String getRefferreral() {
    return MPreferences.getString("refferreral", null, false);
  }

  public static void putOneSignalId(String id) {
    MPreferences.putString("one_signal_id", id, false);
  }

  public static String getOneSignalId() {
    return MPreferences.getString("one_signal_id", null, false);
  }

  public static void putOneSignalPushToken(String token) {
    MPreferences.putString("one_signal_push_token", token, false);
  }

  public static String getOneSignalPushToken() {
    return MPreferences.getString("one_signal_push_token", null, false);
  }

  public static String getConfigJson() {
    return MPreferences.getString("config_json", null, false);
  }

  public static String getAccessUserToken() {
    return MPreferences.getString("access_user_token", null, true);
  }

  public static void setIsUserPlayingGame(boolean playing) {
    MPreferences.putBoolean("is_user_playing_game", playing, false);
  }

  public static boolean isPhoneRooted() {
    return MPreferences.getBoolean("is_phone_rooted", false, false);
  }

  public static String getRootStatusMsg() {
    return MPreferences.getString("root_status_msg", "", false);
  }

  public static void setGameTamperedAppPresent(boolean present) {
    MPreferences.putBoolean("is_game_tampered_app_present", present, false);
  }

  public static boolean isGameTamperedAppPresent() {
    return MPreferences.getBoolean("is_game_tampered_app_present", false, false);
  }
}
