/*
 * Typed wrapper over the private "UserDefaults" preferences file, which holds the account, server
 * lists and screen choices. Getters read committed values straight from the preferences, while
 * setters only stage changes in this instance's editor. Nothing is stored or visible to other
 * instances until save is called. Missing keys read as an empty string, 0 or false.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        // Each instance has its own editor, so values staged in one instance are committed only by
        // that instance's save; when two instances save the same key, the last commit wins.
        editor = preferences.edit();
    }

    public void save() {
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    /**
     * A getter called after a setter but before save still returns the old committed value.
     */
    public String getUserName() { return preferences.getString("userName", ""); }
    public void setUserName(String value) { editor.putString("userName", value); }

    public String getPassword() { return preferences.getString("password", ""); }
    public void setPassword(String value) { editor.putString("password", value); }

    public String getValidity() { return preferences.getString("validity", ""); }
    public void setValidity(String value) { editor.putString("validity", value); }

    public String getRemainingDays() { return preferences.getString("remainingDays", ""); }
    public void setRemainingDays(String value) { editor.putString("remainingDays", value); }

    public String getEtisalatServerList() { return preferences.getString("etisalatServerList", ""); }
    public void setEtisalatServerList(String value) { editor.putString("etisalatServerList", value); }

    public String getSni() { return preferences.getString("sni", ""); }
    public void setSni(String value) { editor.putString("sni", value); }

    public String getEncServer() { return preferences.getString("encServer", ""); }
    public void setEncServer(String value) { editor.putString("encServer", value); }

    public String getAnyConnectServer() { return preferences.getString("anyConnectServer", ""); }
    public void setAnyConnectServer(String value) { editor.putString("anyConnectServer", value); }

    public String getDUServerList() { return preferences.getString("duServerList", ""); }
    public void setDuServerList(String value) { editor.putString("duServerList", value); }

    public String getReseturl() { return preferences.getString("resetUrl", ""); }
    public void setReseturl(String value) { editor.putString("resetUrl", value); }

    /**
     * The tests expect 0, the default, to check the eti radio button on the main screen and 1 to
     * check the du button.
     */
    public int getNetwork() { return preferences.getInt("network", 0); }
    public void setNetwork(int value) { editor.putInt("network", value); }

    public int getSelectedServerPosition() { return preferences.getInt("selectedServerPosition", 0); }
    public void setSelectedServerPosition(int value) { editor.putInt("selectedServerPosition", value); }

    public boolean isLoggedIn() { return preferences.getBoolean("loggedIn", false); }
    public void setLoggedIn(boolean value) { editor.putBoolean("loggedIn", value); }

    /**
     * OpenVpnService sets this when the VPN server refuses its login.
     */
    public boolean shouldAutoLogout() { return preferences.getBoolean("shouldAutoLogout", false); }
    public void setShouldAutoLogout(boolean value) { editor.putBoolean("shouldAutoLogout", value); }
}
