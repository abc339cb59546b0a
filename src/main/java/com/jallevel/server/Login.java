/*
 * Username a client submits; the server answers with YouCanLogin.
 */
package com.jallevel.server;

public class Login {
    public String username;
}
