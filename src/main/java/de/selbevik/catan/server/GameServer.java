/*
 * Serves one game over RMI to the clients gathered before it starts. Clients register while no
 * game runs. A GAME_START from any registered client builds a Game from their UUIDs in connection
 * order, gives each client its player id by that same order, and broadcasts the start updates.
 * After that, only the current player's actions reach the Game, and the updates it returns go to
 * every client, with private stats sent only to their owner. Every remote method is synchronized
 * on the server, so the client map and the game are changed by one call at a time, and a
 * disconnect drops the running game.
 */
package de.selbevik.catan.server;

import de.selbevik.catan.exceptions.CatanConnectException;
import de.selbevik.catan.exceptions.CatanIllegalActionException;
import de.selbevik.catan.game.Game;
import de.selbevik.catan.game.PlaceableType;
import de.selbevik.catan.game.actions.ActionType;
import de.selbevik.catan.game.actions.BuildAction;
import de.selbevik.catan.game.actions.GameAction;
import de.selbevik.catan.game.actions.SimpleGameAction;
import de.selbevik.catan.game.actions.TradeAction;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationType;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.interfaces.GameClientIfc;
import de.selbevik.catan.interfaces.GameServerIfc;

import java.lang.invoke.MethodHandles;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game server: runs one {@link Game} for the connected clients and sends them its updates.
 */
public class GameServer extends UnicastRemoteObject implements GameServerIfc {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    // connected clients by their UUID, in connection order
    private final Map<UUID, GameClientIfc> clients = new LinkedHashMap<>();
    /**
     * Null until a start and again after a registered client disconnects; while it is set,
     * registration is closed.
     */
    private Game game;

    public GameServer() throws RemoteException {
    }

    @Override
    public synchronized void registerPlayer(GameClientIfc client) throws RemoteException {
        UUID uuid = client.getUUID();
        // A full server is refused first, before the game and duplicate checks.
        if (clients.size() >= Game.MAX_PLAYER_COUNT) {
            throw new CatanConnectException("Der Server ist voll: es können höchstens %d Spieler mitspielen.".formatted(Game.MAX_PLAYER_COUNT));
        }
        // A running game takes no late joiners; they can join only once a disconnect has dropped
        // it.
        if (game != null) {
            throw new CatanConnectException("Auf dem Server läuft bereits ein Spiel.");
        }
        // A second registration with the same UUID is refused, so a client must disconnect before
        // it can register again.
        if (clients.containsKey(uuid)) {
            throw new CatanConnectException("Ein Spieler mit dieser Kennung ist bereits verbunden.");
        }
        clients.put(uuid, client);
        logger.info("player '%s' connected".formatted(client.getName()));
    }

    @Override
    public synchronized void disconnect(GameClientIfc client) throws RemoteException {
        // a game can't go on without one of its players: drop it, so that a new one can gather
        if (clients.values().remove(client)) {
            game = null;
        }
        logger.info("a player disconnected, %d left".formatted(clients.size()));
    }

    @Override
    public synchronized void performAction(GameClientIfc client, GameAction action) throws RemoteException {
        // GAME_START is accepted from any registered client at any time, even while a game runs,
        // and replaces that game with a fresh one. For this reason it skips the turn check below.
        if (action instanceof SimpleGameAction(ActionType type) && type == ActionType.GAME_START) {
            if (!clients.containsKey(client.getUUID())) {
                throw new CatanIllegalActionException("Du bist nicht mit dem Server verbunden.");
            }
            startGame();
            return;
        }
        // Only the client whose player id equals the game's current player may act; without a
        // game, every action other than a start is refused.
        if (game == null || !Objects.equals(game.getPlayerIdFromUuid(client.getUUID()), game.getCurrentPlayer())) {
            throw new CatanIllegalActionException("Du bist nicht am Zug.");
        }
        // The switch is exhaustive over the sealed GameAction, so it needs no default. Any
        // SimpleGameAction other than ROLL ends the turn; GAME_START never gets here because it
        // returned above.
        List<GameUpdate> updates = switch (action) {
            case SimpleGameAction(ActionType type) when type == ActionType.ROLL -> game.roll();
            case SimpleGameAction turnEnd -> List.of(game.nextTurn());
            case BuildAction(int coordinate, var placeable) -> game.buildObject(coordinate, placeable);
            case TradeAction(var giving, var receiving) -> game.tradeResources(giving, receiving);
        };
        // Updates are sent only after the Game call returns; if it throws, nothing is broadcast
        // and the exception goes back to the calling client.
        sendToAll(updates);
    }

    @Override
    public synchronized List<Integer> getAvailablePlacementPositions(GameClientIfc client, PlaceableType placeableType) throws RemoteException {
        // Before a start this gives an empty list instead of failing on the missing game.
        if (game == null) {
            return List.of();
        }
        return game.getAvailablePlacementPositionsForPlayer(game.getPlayerIdFromUuid(client.getUUID()), placeableType);
    }

    private void startGame() throws RemoteException {
        // The UUID array and the client list below both come from the same LinkedHashMap, so index
        // i names the same client in both: the first client to connect gets id 0, the second id 1.
        game = new Game(clients.keySet().toArray(UUID[]::new));
        // A snapshot, so the loop's remote calls work on a fixed list.
        List<GameClientIfc> players = List.copyOf(clients.values());
        String[] names = new String[players.size()];
        for (int i = 0; i < players.size(); i++) {
            players.get(i).setPlayerId(i);
            names[i] = players.get(i).getName();
        }
        logger.info("new game for %d players".formatted(players.size()));
        List<GameUpdate> updates = new ArrayList<>();
        // Sent in this order: the names, then the board and stats from getInitialUpdates, then
        // whose turn begins.
        updates.add(new NotificationUpdate(NotificationType.GAME_START, names));
        updates.addAll(game.getInitialUpdates());
        updates.add(new NotificationUpdate(NotificationType.TURN_BEGIN, game.getCurrentPlayer()));
        sendToAll(updates);
    }

    // sends every update to every client, a private update only to the player it belongs to
    private void sendToAll(List<GameUpdate> updates) {
        clients.forEach((uuid, client) -> {
            // Each client's id is looked up by its UUID, once per client.
            Integer playerId = game.getPlayerIdFromUuid(uuid);
            GameUpdate[] forClient = updates.stream()
                    .filter(update -> !(update instanceof PrivateStatsUpdate privateUpdate) || Objects.equals(privateUpdate.playerId(), playerId))
                    .toArray(GameUpdate[]::new);
            try {
                client.applyGameUpdates(forClient);
            } catch (RemoteException e) {
                logger.warn("could not send updates to a client:", e);
            }
        });
    }
}
