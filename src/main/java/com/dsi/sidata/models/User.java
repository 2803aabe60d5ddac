/*
 * Serializable account record carried in AuthCallback, holding the api_key string, profile fields,
 * timestamps, a status code and a photo.
 */
package com.dsi.sidata.models;

import java.io.Serializable;

public class User implements Serializable {

    public int id;
    public String nama;
    public String api_key;
    public String username;
    public String email;
    public String created_at;
    public String logged_in_at;
    public String update_at;
    public int status;
    public String foto;
}
