/*
 * Creep deletion message the server forwards unchanged to otherPlayer's connection.
 */
package com.jallevel.server;

public class DeleteCreep {
    public String creator, otherPlayer;
    public int id;
}
