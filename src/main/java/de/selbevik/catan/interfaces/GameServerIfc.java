package de.selbevik.catan.interfaces;

import de.selbevik.catan.game.PlaceableType;
import de.selbevik.catan.game.actions.GameAction;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The remote interface of the game server, bound as "gameserver" in its RMI registry.
 */
public interface GameServerIfc extends Remote {
  void registerPlayer(GameClientIfc client) throws RemoteException;

  void disconnect(GameClientIfc client) throws RemoteException;

  /**
   * GAME_START may come from any connected client, every other action only from the current
   * player.
   */
  void performAction(GameClientIfc client, GameAction action) throws RemoteException;

  /**
   * Returns an empty list while no game runs.
   */
  List<Integer> getAvailablePlacementPositions(GameClientIfc client, PlaceableType placeableType) throws RemoteException;
}
