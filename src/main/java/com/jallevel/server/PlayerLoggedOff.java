/*
 * Username broadcast on disconnect, or relayed from a client.
 */
package com.jallevel.server;

public class PlayerLoggedOff {
    public String username;
}
