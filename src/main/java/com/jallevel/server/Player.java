/*
 * Server-side record pairing a connection with its login username.
 */
package com.jallevel.server;

import com.esotericsoftware.kryonet.Connection;

public class Player {
    public String username;
    public Connection c;
}
