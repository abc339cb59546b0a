/*
 * Invite cancellation the server forwards only to the player named receiver.
 */
package com.jallevel.server;

public class CancelInvite {
    public String receiver, inviter;
}
