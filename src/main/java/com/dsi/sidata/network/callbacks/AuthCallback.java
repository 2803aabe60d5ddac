/*
 * Login response body, made of a status string, a message and the logged-in User.
 */
package com.dsi.sidata.network.callbacks;

import com.dsi.sidata.models.User;

public class AuthCallback {
    public String status;
    public String message;
    public User user;
}
