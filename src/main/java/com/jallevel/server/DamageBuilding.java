/*
 * Building damage message the server forwards unchanged to otherPlayer's connection.
 */
package com.jallevel.server;

public class DamageBuilding {
    public String creator, otherPlayer;
    public int id, damage;
}
