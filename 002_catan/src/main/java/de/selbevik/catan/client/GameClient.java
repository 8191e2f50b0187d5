/*
 * Acts as the client's RMI callback object, exported on construction through UnicastRemoteObject,
 * holding the player's UUID and display name read from Settings. The server assigns it a per-game
 * id and pushes batches of game updates, which are passed to the registered GameController on the
 * JavaFX application thread. registerControllerForCallback must run before updates arrive.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.interfaces.GameClientIfc;
import de.selbevik.catan.interfaces.GameServerIfc;

import java.lang.invoke.MethodHandles;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.UUID;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameClient extends UnicastRemoteObject implements GameClientIfc {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private GameServerIfc gameServer;
    private GameController gameController;
    /**
     * Stays null until the server calls setPlayerId; getGameInternalId unboxes it, so calling that
     * earlier throws NullPointerException.
     */
    private Integer gameInternalId;
    private UUID uuid;
    private String displayName;

    GameClient(Settings settings) throws RemoteException, IllegalArgumentException {
        // UUID.fromString throws IllegalArgumentException for a malformed setting, which this
        // constructor declares.
        this.uuid = UUID.fromString(settings.get(Settings.Options.UUID));
        this.displayName = settings.get(Settings.Options.NAME);
        this.gameInternalId = null;
    }

    @Override
    public void setPlayerId(int id) throws RemoteException {
        logger.debug("got gameInternalId '%d' from server".formatted(id));
        this.gameInternalId = id;
    }

    @Override
    public UUID getUUID() throws RemoteException {
        return this.uuid;
    }

    @Override
    public String getName() throws RemoteException {
        return this.displayName;
    }

    /**
     * Same value as getName but without the checked RemoteException, for callers inside the
     * client.
     */
    String getNameLocal() {
        return this.displayName;
    }

    void setName(String name) {
        this.displayName = name;
    }

    GameServerIfc getServer() {
        return this.gameServer;
    }

    void setServer(GameServerIfc server) {
        this.gameServer = server;
    }

    int getGameInternalId() {
        return this.gameInternalId;
    }

    void registerControllerForCallback(GameController controller) {
        this.gameController = controller;
    }

    @Override
    public void applyGameUpdates(GameUpdate... updates) throws RemoteException {
        for (GameUpdate update : updates) {
            logger.debug("%s update from server: %s".formatted(update.getUpdateType(), update.toString()));
            // Each update is queued separately; runLater preserves submission order on the FX
            // thread, and this RMI thread returns without waiting.
            Platform.runLater(() -> this.gameController.updateGame(update));
        }
    }
}
