/*
 * Creep creation message the server forwards unchanged to otherPlayer's connection.
 */
package com.jallevel.server;

public class CreateCreep {
    public String creator, otherPlayer, creepType;
    public int x, y,  id, hp;
}
