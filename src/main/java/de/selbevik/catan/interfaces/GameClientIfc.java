package de.selbevik.catan.interfaces;

import de.selbevik.catan.game.updates.GameUpdate;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

/**
 * The remote interface of a game client, called back by the game server.
 */
public interface GameClientIfc extends Remote {
  /**
   * Called on each game start with the client's index in connection order.
   */
  void setPlayerId(int id) throws RemoteException;

  UUID getUUID() throws RemoteException;

  String getName() throws RemoteException;

  /**
   * One call per accepted action, with the whole batch.
   */
  void applyGameUpdates(GameUpdate... updates) throws RemoteException;
}
