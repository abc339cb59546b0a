/*
 * Invite the server forwards only to the player named receiver.
 */
package com.jallevel.server;

public class InvitePlayer {
    public String inviter, receiver;
}
