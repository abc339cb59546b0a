/*
 * Login reply; false when another connection holds the username.
 */
package com.jallevel.server;

public class YouCanLogin {
    public boolean canLogin;
}
