/*
 * Username of a logged-in player, sent to newcomers or relayed.
 */
package com.jallevel.server;

public class PlayerLoggedIn {
    public String username;
}
