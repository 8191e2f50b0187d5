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

/**
 * This class implements the game client.
 */
public class GameClient extends UnicastRemoteObject implements GameClientIfc {
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private GameServerIfc gameServer;
	private GameController gameController;
	private Integer gameInternalId;
	private UUID uuid;
	String displayName;

	/**
	 * instantiates the game client.
	 *
	 * @throws IllegalArgumentException Error if no UUID can be loaded.
	 * @throws RemoteException          if exporting the remote object fails
	 */
	GameClient(Settings settings) throws RemoteException, IllegalArgumentException {
		// load uuid and name
		uuid = UUID.fromString(settings.get(Settings.Options.UUID));
		displayName = settings.get(Settings.Options.NAME);

		// set gameInternalId to null to mark as not ready
		gameInternalId = null;
	}

	@Override
	public void setPlayerId(int id) throws RemoteException {
		logger.debug("got gameInternalId '%d' from server".formatted(id));
		// Called by the server over RMI; a non-null id marks the client as ready.
		gameInternalId = id;
	}

	@Override
	public UUID getUUID() throws RemoteException {
		return uuid;
	}

	@Override
	public String getName() throws RemoteException {
		return displayName;
	}

	/**
	 * Returns username.
	 *
	 * @return username of player
	 */
	String getNameLocal() {
		return displayName;
	}

	/**
	 * Sets the name of the player. Used locally for display and will be send to
	 * server/host for registration.
	 *
	 * @param name username of player
	 */
	void setName(String name) {
		// Changes what getName later returns to the server.
		displayName = name;
	}

	/**
	 * Returns the reference to the game server.
	 *
	 * @return game server instance
	 */
	GameServerIfc getServer() {
		return gameServer;
	}

	/**
	 * Set game server instance.
	 *
	 */
	void setServer(GameServerIfc server) {
		gameServer = server;
	}

    int getGameInternalId() {
		// Unboxes the id, so calling this before the server has called setPlayerId throws a
		// NullPointerException.
		return gameInternalId;
	}

	/**
	 * Register the client-side controller for the RMI callback.
	 *
	 */
	void registerControllerForCallback(GameController controller) {
		gameController = controller;
	}

	@Override
	public void applyGameUpdates(GameUpdate... updates) throws RemoteException {
		// Runs on an RMI thread, so each update is handed to the JavaFX thread with runLater and
		// applied there in array order. A controller must be registered first, or the queued call
		// fails on a null controller.
		for (var update : updates) {
			logger.debug("%s update from server: %s".formatted(update.getUpdateType(), update.toString()));
			//apply update in main thread
			Platform.runLater(() -> gameController.updateGame(update));
		}
	}
}
