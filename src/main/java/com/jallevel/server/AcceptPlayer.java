/*
 * Acceptance message the server delivers to the player named in player2.
 */
package com.jallevel.server;

public class AcceptPlayer {
    public String player1, player2;
}
