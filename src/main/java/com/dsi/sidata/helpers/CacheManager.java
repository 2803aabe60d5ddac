/*
 * Keeps the login flag, a user string and a latitude/longitude pair in the private "SIDATA" shared
 * preferences so they survive between runs. Each setter opens its own editor and applies the
 * change asynchronously. The getters read the values back with defaults of false or null.
 */
package com.dsi.sidata.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheManager {

    private static final String PREF_NAME = "SIDATA";
    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public CacheManager(Context context){

        this.context = context;
        this.sharedPreferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLatitude(double lat){
        // Coordinates are stored as their decimal text, so 1.5 becomes "1.5", and the getters
        // return strings rather than doubles.
        this.sharedPreferences.edit().putString("latitude", lat+"").apply();
    }

    public void setLongitude(double longitude){
        this.sharedPreferences.edit().putString("longitude", longitude+"").apply();
    }

    public void setLogin(boolean isLogin){
        this.sharedPreferences.edit().putBoolean("is_login", isLogin).apply();
    }

    public void setUser(String user){
        this.sharedPreferences.edit().putString("user", user).apply();
    }

    public boolean isLogin(){
        return this.sharedPreferences.getBoolean("is_login", false);
    }

    public String getUser(){
        return this.sharedPreferences.getString("user", null);
    }

    public String getLongitude(){
        return this.sharedPreferences.getString("longitude", null);
    }

    public String getLatitude(){
        return this.sharedPreferences.getString("latitude", null);
    }
}
