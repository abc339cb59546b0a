/*
 * Creep damage message the server forwards unchanged to otherPlayer's connection.
 */
package com.jallevel.server;

public class DamageCreep {
    public String creator, otherPlayer;
    public int id, damage;
}
