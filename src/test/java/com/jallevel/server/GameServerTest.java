/*
 * Integration tests that start the real GameServer once per class and drive it with several
 * KryoNet clients on the loopback address. They check how the server announces connections,
 * answers logins and relays game messages by player name. Each Peer queues every non-framework
 * message it receives, and the tests assert on that queue in arrival order, with timeouts so that
 * a missing or extra message fails instead of hanging. Server state is static and shared across
 * tests, so leave() stops every peer a test opened and waits for the server's player table to
 * empty before the next test runs.
 */
package com.jallevel.server;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class GameServerTest {
    // the same classes in the same order as GameServer.main registers them
    static final Class<?>[] TYPES = {Login.class, Player.class, YouCanLogin.class, InvitePlayer.class,
            CancelInvite.class, AcceptPlayer.class, CreateBuilding.class, CreateCreep.class, DeleteBuilding.class,
            DeleteCreep.class, DamageBuilding.class, DamageCreep.class, PlayerLoggedIn.class, PlayerLoggedOff.class,
            PlayerJoined.class, PlayerDisconnected.class};

    /**
     * JUnit makes a new instance for each test method, so this list starts empty each time; every
     * peer opened through join() is added here so that leave() can stop it.
     */
    final List<Peer> peers = new ArrayList<>();

    /** A game client, keeping what the server sends it. */
    static class Peer extends Client {
        final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();

        Peer() throws Exception {
            // Kryo needs the same registration order on both ends, so the classes are registered
            // before connecting.
            for (Class<?> type : TYPES) getKryo().register(type);
            addListener(new Listener() {
                @Override
                public void received(Connection c, Object o) {
                    // Framework messages such as keep-alives are dropped, so the inbox holds only
                    // game packets.
                    if (!(o instanceof FrameworkMessage)) inbox.add(o);
                }
            });
            start();
            // Waits up to 5000 ms, and uses the server's port for both TCP and UDP.
            connect(5000, "127.0.0.1", GameServer.port, GameServer.port);
        }

        Object next() throws InterruptedException {
            // A null from the five-second timeout fails the assertion below, which bounds each
            // wait.
            Object o = inbox.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing arrived", o);
            return o;
        }

        <T> T next(Class<T> type) throws InterruptedException {
            Object o = next();
            // The class must match exactly, so a different packet arriving first fails here.
            assertEquals(type, o.getClass());
            return type.cast(o);
        }

        void nothing() throws InterruptedException {
            // Only proves that nothing arrives within 300 ms; a later message would go unnoticed.
            assertNull(inbox.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        GameServer.main(new String[0]);
    }

    @AfterClass
    public static void stopServer() {
        GameServer.server.stop();
    }

    @After
    public void leave() throws InterruptedException {
        for (Peer p : peers) p.stop();
        // Polls up to 100 times at 50 ms, about five seconds, which gives the server time to drop
        // the disconnected players.
        for (int i = 0; i < 100 && !GameServer.players.isEmpty(); i++) Thread.sleep(50);
        assertTrue(GameServer.players.isEmpty());
    }

    Peer join() throws Exception {
        Peer p = new Peer();
        peers.add(p);
        return p;
    }

    /** Connects one client a name, logs each in and takes what that brings them. */
    Peer[] logIn(String... names) throws Exception {
        Peer[] p = new Peer[names.length];
        // All peers connect before any of them logs in, so each peer has the same PlayerJoined
        // messages queued.
        for (int i = 0; i < names.length; i++) p[i] = join();
        for (int i = 0; i < names.length; i++) {
            p[i].sendTCP(packet(Login.class, "username", names[i]));
            // Drains n + i messages from peer i: a PlayerJoined for each of the other n - 1 peers,
            // the login reply, and a PlayerLoggedIn for each of the i names logged in earlier. For
            // ann, bob and cid, cid takes 3 + 2 = 5.
            for (int k = 0; k < names.length + i; k++) p[i].next();
        }
        return p;
    }

    /** A packet with every field set, its field named so set to target. */
    static Object packet(Class<?> type, String field, String target) throws Exception {
        Object o = type.getConstructor().newInstance();
        int n = 1;
        // Int fields get 1, 2, 3 in getFields order, and every other field gets its own name, so
        // each field holds a distinct value the relay test can compare. Only int and String fields
        // fit this scheme.
        for (Field f : type.getFields()) f.set(o, f.getType() == int.class ? (Object) n++ : f.getName());
        type.getField(field).set(o, target);
        return o;
    }

    @Test
    public void connectingPlayersLearnOfEachOther() throws Exception {
        Peer a = join(), b = join(), c = join();
        assertEquals(b.getID(), a.next(PlayerJoined.class).id);
        assertEquals(c.getID(), a.next(PlayerJoined.class).id);
        assertEquals(a.getID(), b.next(PlayerJoined.class).id);
        assertEquals(c.getID(), b.next(PlayerJoined.class).id);
        // a and b receive the announcements in connection order, but c's two are compared as a set
        // because their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(a.getID(), b.getID())),
                new HashSet<>(Arrays.asList(c.next(PlayerJoined.class).id, c.next(PlayerJoined.class).id)));
    }

    @Test
    public void loginIsAllowedForAFreeNameAndListsTheOthersLoggedIn() throws Exception {
        Peer[] p = logIn("ann");
        Peer b = join(), c = join();
        // Clears the PlayerJoined each peer gets for the other two connections.
        for (Peer x : Arrays.asList(p[0], p[0], b, b, c, c)) x.next(PlayerJoined.class);
        b.sendTCP(packet(Login.class, "username", "bob"));
        assertTrue(b.next(YouCanLogin.class).canLogin);
        // A successful login is followed by a PlayerLoggedIn for each name already taken, which
        // here is only ann.
        assertEquals("ann", b.next(PlayerLoggedIn.class).username);
        b.nothing();
        c.sendTCP(packet(Login.class, "username", "ann"));
        assertFalse(c.next(YouCanLogin.class).canLogin);
        // The invite to ann reaches ann's peer and not c, so the refused attempt did not bind the
        // name to c.
        b.sendTCP(packet(InvitePlayer.class, "receiver", "ann"));
        assertEquals("ann", p[0].next(InvitePlayer.class).receiver);
        c.nothing();
    }

    @Test
    public void loginsAndLogoffsReachAllButTheSender() throws Exception {
        Peer[] p = logIn("ann", "bob", "cid");
        for (Class<?> type : Arrays.asList(PlayerLoggedIn.class, PlayerLoggedOff.class)) {
            p[0].sendTCP(packet(type, "username", "ann"));
            assertEquals("ann", type.getField("username").get(p[1].next(type)));
            assertEquals("ann", type.getField("username").get(p[2].next(type)));
        }
        // The sender gets no echo of what it sent.
        p[0].nothing();
    }

    @Test
    public void gameMessagesReachOnlyTheNamedPlayerIntact() throws Exception {
        Peer[] p = logIn("ann", "bob", "cid");
        Object[][] cases = {{InvitePlayer.class, "receiver"}, {CancelInvite.class, "receiver"},
                {AcceptPlayer.class, "player2"}, {CreateBuilding.class, "otherPlayer"},
                {DeleteBuilding.class, "otherPlayer"}, {DamageBuilding.class, "otherPlayer"},
                {CreateCreep.class, "otherPlayer"}, {DeleteCreep.class, "otherPlayer"},
                {DamageCreep.class, "otherPlayer"}};
        for (Object[] c : cases) {
            Object sent = packet((Class<?>) c[0], (String) c[1], "bob");
            p[0].sendTCP(sent);
            Object got = p[1].next(sent.getClass());
            // Every public field must arrive equal, not just the routing one; the field name
            // labels any failure.
            for (Field f : sent.getClass().getFields()) assertEquals(f.getName(), f.get(sent), f.get(got));
        }
        p[0].nothing();
        p[2].nothing();
    }

    @Test
    public void messageToUnknownNameReachesNobodyAndRelayingGoesOn() throws Exception {
        Peer[] p = logIn("ann", "bob");
        // This extra peer never logs in, and both named peers get a PlayerJoined for it, which is
        // drained below.
        join();
        p[0].next(PlayerJoined.class);
        p[1].next(PlayerJoined.class);
        p[0].sendTCP(packet(InvitePlayer.class, "receiver", "zed"));
        p[0].sendTCP(packet(InvitePlayer.class, "receiver", "bob"));
        // The bob invite still arrives after the one to zed, so the unknown name did not stop
        // relaying.
        assertEquals("bob", p[1].next(InvitePlayer.class).receiver);
        p[0].nothing();
        p[1].nothing();
    }

    @Test
    public void othersLearnOfADisconnect() throws Exception {
        Peer[] p = logIn("ann", "bob", "cid");
        // The ID is read before stop() so it can be compared with the announced one.
        int id = p[0].getID();
        p[0].stop();
        for (Peer other : Arrays.asList(p[1], p[2])) {
            assertEquals("ann", other.next(PlayerLoggedOff.class).username);
            // For each other peer, the logoff for the name arrives before the disconnect for the
            // ID.
            assertEquals(id, other.next(PlayerDisconnected.class).id);
        }
    }
}
