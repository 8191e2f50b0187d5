/*
 * Exercises the game server both in process and over RMI, with RecordingClient keeping every
 * update the server pushes to it. Each test registers clients in order through serverWith, starts
 * the game with a GAME_START action and then drives turns through performAction, checking the
 * updates each client recorded. Play must follow the order the server enforces: register, start,
 * then a settlement, a road and TURN_END for each setup round before a ROLL is accepted.
 * Disconnecting a player ends a running game and frees the server for new registrations.
 */
package de.selbevik.catan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selbevik.catan.exceptions.CatanConnectException;
import de.selbevik.catan.exceptions.CatanIllegalActionException;
import de.selbevik.catan.game.Placeable;
import de.selbevik.catan.game.PlaceableType;
import de.selbevik.catan.game.actions.ActionType;
import de.selbevik.catan.game.actions.BuildAction;
import de.selbevik.catan.game.actions.SimpleGameAction;
import de.selbevik.catan.game.updates.BoardUpdate;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationType;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.interfaces.GameClientIfc;
import de.selbevik.catan.interfaces.GameServerIfc;

import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class GameServerTest {

  /** A client that records what the server tells it; the client tests use it as an opponent. */
  public static class RecordingClient implements GameClientIfc {
    final UUID uuid;
    final String name;
    /**
     * Stays null until the server calls setPlayerId, so the id assertions also show that the
     * server assigned one.
     */
    Integer playerId;
    /**
     * Synchronized because over RMI the server's callbacks run on RMI runtime threads, not on the
     * test thread.
     */
    final List<GameUpdate> updates = Collections.synchronizedList(new ArrayList<>());

    public RecordingClient(String name) {
      this(name, UUID.randomUUID());
    }

    /**
     * Accepting a given UUID lets a test register a second client with an existing identity.
     */
    RecordingClient(String name, UUID uuid) {
      this.name = name;
      this.uuid = uuid;
    }

    @Override
    public void setPlayerId(int id) {
      playerId = id;
    }

    @Override
    public UUID getUUID() {
      return uuid;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void applyGameUpdates(GameUpdate... newUpdates) {
      // Appends in arrival order, which the getFirst and getLast checks rely on.
      updates.addAll(List.of(newUpdates));
    }
  }

  private static final SimpleGameAction START = new SimpleGameAction(ActionType.GAME_START);

  /**
   * The order of the arguments is the connection order, and that order decides the player ids on
   * start.
   */
  private static GameServer serverWith(RecordingClient... clients) throws Exception {
    GameServer server = new GameServer();
    for (RecordingClient client : clients) {
      server.registerPlayer(client);
    }
    return server;
  }

  @Test
  void appServerServesTheGameOverRmi() throws Exception {
    // With no arguments the app server binds at the default host and port, which the lookup below
    // reuses.
    AppServer.main(new String[0]);
    GameServerIfc server = (GameServerIfc) Naming.lookup("rmi://%s:%d/gameserver".formatted(AppServer.DEFAULT_HOSTNAME, AppServer.DEFAULT_PORT));
    RecordingClient client = new RecordingClient("Mia");
    // Exporting on port 0 lets the runtime pick a free port, so the server can call the client
    // back remotely.
    GameClientIfc stub = (GameClientIfc) UnicastRemoteObject.exportObject(client, 0);
    server.registerPlayer(stub);
    server.performAction(stub, START);

    assertEquals(0, client.playerId);
    assertEquals(new NotificationUpdate(NotificationType.TURN_BEGIN, 0), client.updates.getLast());
    // Right after the start, 54 settlement positions are on offer to player 0.
    assertEquals(54, server.getAvailablePlacementPositions(stub, PlaceableType.SETTLEMENT).size());

    // the two setup rounds of a single player, then a roll
    for (int[] spots : new int[][] {{6, 5}, {71, 50}}) {
      server.performAction(stub, new BuildAction(spots[0], new Placeable(0, PlaceableType.SETTLEMENT)));
      server.performAction(stub, new BuildAction(spots[1], new Placeable(0, PlaceableType.ROAD)));
      server.performAction(stub, new SimpleGameAction(ActionType.TURN_END));
    }
    // Cleared so that the first update recorded after the roll must be its dice result.
    client.updates.clear();
    server.performAction(stub, new SimpleGameAction(ActionType.ROLL));
    assertTrue(client.updates.getFirst() instanceof DiceUpdate);
    server.disconnect(stub);
  }

  @Test
  void registrationIsRefusedWhenFullRunningOrAlreadyConnected() throws Exception {
    // Four registrations succeed and the fifth is refused.
    GameServer full = serverWith(new RecordingClient("A"), new RecordingClient("B"), new RecordingClient("C"), new RecordingClient("D"));
    assertThrows(CatanConnectException.class, () -> full.registerPlayer(new RecordingClient("E")));

    RecordingClient anna = new RecordingClient("Anna");
    GameServer server = serverWith(anna, new RecordingClient("Ben"));
    // A matching UUID is refused even under a different name.
    assertThrows(CatanConnectException.class, () -> server.registerPlayer(new RecordingClient("Anna2", anna.uuid)));

    server.performAction(anna, START);
    assertThrows(CatanConnectException.class, () -> server.registerPlayer(new RecordingClient("Carl")));
    // once a player has left, the game is over and a new one can gather
    server.disconnect(anna);
    server.registerPlayer(new RecordingClient("Carl"));
  }

  @Test
  void aStartGivesIdsAndNamesInConnectionOrderAndPrivateStatsOnlyToTheirOwner() throws Exception {
    RecordingClient anna = new RecordingClient("Anna");
    RecordingClient ben = new RecordingClient("Ben");
    GameServer server = serverWith(anna, ben);
    // Before a start no positions are offered.
    assertEquals(List.of(), server.getAvailablePlacementPositions(anna, PlaceableType.SETTLEMENT));
    // Ben, the second to connect, may still start the game.
    server.performAction(ben, START);

    assertEquals(0, anna.playerId);
    assertEquals(1, ben.playerId);
    for (RecordingClient client : List.of(anna, ben)) {
      NotificationUpdate start = (NotificationUpdate) client.updates.getFirst();
      assertEquals(NotificationType.GAME_START, start.notificationType());
      assertArrayEquals(new String[] {"Anna", "Ben"}, (String[]) start.information());
      // Every client receives 19 board updates as part of the start.
      assertEquals(19, client.updates.stream().filter(u -> u instanceof BoardUpdate).count());
      // Any private stats update a client sees carries its own player id.
      assertTrue(client.updates.stream().allMatch(u -> !(u instanceof PrivateStatsUpdate p) || p.playerId() == client.playerId));
      assertEquals(new NotificationUpdate(NotificationType.TURN_BEGIN, 0), client.updates.getLast());
    }
    // Equal counts show both players got the same number of updates.
    assertEquals(anna.updates.size(), ben.updates.size());
  }

  @Test
  void onlyThePlayerWhoseTurnItIsMayActAndEveryoneSeesIt() throws Exception {
    RecordingClient anna = new RecordingClient("Anna");
    RecordingClient ben = new RecordingClient("Ben");
    RecordingClient carl = new RecordingClient("Carl");
    GameServer server = serverWith(anna, ben, carl);
    // Rolling is refused before any game has started.
    assertThrows(CatanIllegalActionException.class, () -> server.performAction(anna, new SimpleGameAction(ActionType.ROLL)));
    // Carl leaves before the start, so the game is started by Anna with only Anna and Ben.
    server.disconnect(carl);
    server.performAction(anna, START);
    List.of(anna, ben, carl).forEach(client -> client.updates.clear());

    // Ben is refused because the first turn belongs to player 0.
    assertThrows(CatanIllegalActionException.class,
        () -> server.performAction(ben, new BuildAction(6, new Placeable(1, PlaceableType.SETTLEMENT))));
    // Anna is refused too, since she must still place in the setup round before rolling.
    assertThrows(CatanIllegalActionException.class, () -> server.performAction(anna, new SimpleGameAction(ActionType.ROLL)));
    // only a connected player may start a game
    assertThrows(CatanIllegalActionException.class, () -> server.performAction(new RecordingClient("Eve"), START));
    // None of the refused actions sent Anna any update.
    assertEquals(List.of(), anna.updates);

    server.performAction(anna, new BuildAction(6, new Placeable(0, PlaceableType.SETTLEMENT)));
    server.performAction(anna, new BuildAction(5, new Placeable(0, PlaceableType.ROAD)));
    server.performAction(anna, new SimpleGameAction(ActionType.TURN_END));
    // Both players see Anna's placements, and the turn passes to player 1.
    for (RecordingClient client : List.of(anna, ben)) {
      assertTrue(client.updates.contains(new BoardUpdate(6, new Placeable(0, PlaceableType.SETTLEMENT))));
      assertTrue(client.updates.contains(new BoardUpdate(5, new Placeable(0, PlaceableType.ROAD))));
      assertEquals(new NotificationUpdate(NotificationType.TURN_BEGIN, 1), client.updates.getLast());
    }
    // Carl, gone before the start, receives nothing.
    assertEquals(List.of(), carl.updates);
  }
}
