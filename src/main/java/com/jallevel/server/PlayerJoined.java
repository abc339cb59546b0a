/*
 * Connection ID announcing a connected client to other clients.
 */
package com.jallevel.server;

public class PlayerJoined {
    public int id;
}
