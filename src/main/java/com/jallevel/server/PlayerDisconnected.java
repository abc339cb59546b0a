/*
 * Connection ID the server broadcasts after that client disconnects.
 */
package com.jallevel.server;

public class PlayerDisconnected {
    public int id;
}
