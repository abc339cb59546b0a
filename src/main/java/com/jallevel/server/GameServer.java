/*
 * Runs a KryoNet relay server that tracks connected clients and passes messages between them,
 * keyed by username. main registers the message classes, binds and starts the server, then
 * installs a GameServer instance as listener. connected adds a Player under its connection ID in
 * the shared static map, received sets that username on a successful Login, and disconnected
 * removes the entry. The server keeps no game state: login notices are broadcast, while invite,
 * accept, creation, damage and deletion messages go unchanged to the one player they name.
 */
package com.jallevel.server;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class GameServer extends Listener {
    /**
     * Static so the listener's instance methods reach the Server that main creates.
     */
    static Server server;
    /**
     * Used for both the TCP and the UDP bind.
     */
    static final int port = 27960;
    /**
     * Keyed by KryoNet connection ID and holds each connected client, logged in or not; username
     * stays null until a Login succeeds.
     */
    static Map<Integer, Player> players = new HashMap<>();
    int OnlinePlayers = 0;

    /**
     * Sets up the server; the network loop runs on the thread that start() launches, not on the
     * main thread.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException {
        server = new Server();


        // Kryo numbers registered classes in registration order, so clients must register these
        // same classes in this same order for messages to decode.
        server.getKryo().register(Login.class);
        server.getKryo().register(Player.class);
        server.getKryo().register(YouCanLogin.class);
        server.getKryo().register(InvitePlayer.class);
        server.getKryo().register(CancelInvite.class);
        server.getKryo().register(AcceptPlayer.class);
        server.getKryo().register(CreateBuilding.class);
        server.getKryo().register(CreateCreep.class);
        server.getKryo().register(DeleteBuilding.class);
        server.getKryo().register(DeleteCreep.class);
        server.getKryo().register(DamageBuilding.class);
        server.getKryo().register(DamageCreep.class);
        server.getKryo().register(PlayerLoggedIn.class);
        server.getKryo().register(PlayerLoggedOff.class);
        server.getKryo().register(PlayerJoined.class);
        server.getKryo().register(PlayerDisconnected.class);

        // Arguments are the TCP port and then the UDP port.
        server.bind(port, port);
        server.start();

        server.addListener(new GameServer());
    }

    @Override
    public void connected(Connection c) {
        Player player = new Player();
        player.c = c;

        // register player
        PlayerJoined packet = new PlayerJoined();
        packet.id = c.getID();
        server.sendToAllExceptTCP(c.getID(), packet);
        // Example: with connections 1 and 2 stored, connection 3 receives PlayerJoined ids 1 and
        // 2, while 1 and 2 each receive id 3.
        for(Player p: players.values()) {
            PlayerJoined packet2 = new PlayerJoined();
            packet2.id = p.c.getID();
            c.sendTCP( packet2);
        }
        players.put(c.getID(),player);
    }


    @Override
    public void received(Connection c, Object o) {
        if (o instanceof Login) {

            Login packet = (Login) o;

            // Rejects the name when another connection already holds it; the same connection
            // sending its own name again passes, because p.c != c skips it.
            for(Player p: players.values()){
                if(p.c != c && p.username != null && p.username.equals(packet.username)){
                    YouCanLogin packet1 = new YouCanLogin();
                    packet1.canLogin = false;
                    c.sendTCP(packet1);
                    return;
                }
            }

            // Entry was created in connected under this connection's ID.
            players.get(c.getID()).username = packet.username;

            YouCanLogin packet1 = new YouCanLogin();
            packet1.canLogin = true;
            c.sendTCP(packet1);

            System.out.println("server - login");

            // Gives the new user the name of each other logged-in player; connections that have
            // not logged in are skipped.
            for(Player p: players.values()){
                if(p.c == c || p.username == null) continue;
                PlayerLoggedIn packet2 = new PlayerLoggedIn();
                packet2.username = p.username;
                c.sendTCP(packet2);
            }

        } else if(o instanceof PlayerLoggedIn){
            // Send packet to all other clients
            PlayerLoggedIn packet = (PlayerLoggedIn) o;
            System.out.println("server - player logged in");
            // Relayed as received to each other client, with no check of its fields.
            server.sendToAllExceptTCP(c.getID(), packet);
        }
        else if(o instanceof PlayerLoggedOff){
            // Send packet to all other clients
            PlayerLoggedOff packet = (PlayerLoggedOff) o;
            // Relayed as received to each other client.
            server.sendToAllExceptTCP(c.getID(), packet);
            System.out.println("server - player logged off");
        }
        else if(o instanceof InvitePlayer) {
            InvitePlayer packet = (InvitePlayer) o;
            System.out.println("server - invite player");

            // Sent only to players whose username matches; because Login keeps names unique across
            // connections, at most one matches, and with none the message is dropped.
            String receiver = packet.receiver;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(receiver)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof CancelInvite) {
            CancelInvite packet = (CancelInvite) o;

             // Same routing as InvitePlayer, matched on receiver.
             String receiver = packet.receiver;
            System.out.println("server - cancel invite");

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(receiver)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }

        } else if(o instanceof AcceptPlayer) {
            AcceptPlayer packet = (AcceptPlayer) o;
            System.out.println("server - accept invite");

            // Routed on player2; player1 is passed along without being read.
            String player2 = packet.player2;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(player2)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof CreateBuilding) {
            CreateBuilding packet = (CreateBuilding) o;
            System.out.println("server - create building");

            // Forwarded unchanged to the player named in otherPlayer, or dropped if nobody is
            // logged in under that name.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof DeleteBuilding) {
            DeleteBuilding packet = (DeleteBuilding) o;
            System.out.println("server - delete building");

            // Routed on otherPlayer like CreateBuilding.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof DamageBuilding) {
            DamageBuilding packet = (DamageBuilding) o;
            System.out.println("server - damage building");

            // Routed on otherPlayer like CreateBuilding.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof CreateCreep) {
            CreateCreep packet = (CreateCreep) o;
            System.out.println("server - create creep");

            // Routed on otherPlayer like CreateBuilding.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof DeleteCreep) {
            DeleteCreep packet = (DeleteCreep) o;
            System.out.println("server - delete creep");

            // Routed on otherPlayer like CreateBuilding.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        } else if(o instanceof DamageCreep) {
            DamageCreep packet = (DamageCreep) o;
            System.out.println("server - damage creep");

            // Routed on otherPlayer like CreateBuilding.
            String targetPlayer = packet.otherPlayer;

            for(Player p: players.values()){
                if(p.username != null && p.username.equals(targetPlayer)){
                    server.sendToTCP(p.c.getID(),packet);
                }
            }
        }
    }
    @Override
    public void disconnected(Connection c) {
        PlayerLoggedOff packet1 = new PlayerLoggedOff();
        packet1.username = players.get(c.getID()).username;
        server.sendToAllExceptTCP(c.getID(), packet1);
        // Removing first does not change the broadcast below, which goes through KryoNet's
        // connection list rather than this map.
        players.remove(c.getID());

        PlayerDisconnected packet = new PlayerDisconnected();
        packet.id = c.getID();
        server.sendToAllExceptTCP(c.getID(), packet);
    }
}
