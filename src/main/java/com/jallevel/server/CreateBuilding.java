/*
 * Building creation message the server forwards unchanged to otherPlayer's connection.
 */
package com.jallevel.server;

public class CreateBuilding{
    public String creator, otherPlayer, buildingType;
    public int x, y,  id, hp;
}
