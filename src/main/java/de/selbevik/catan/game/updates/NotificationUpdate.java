package de.selbevik.catan.game.updates;

import java.io.Serializable;

/**
 * A notification about the course of the game. The information is the players' names (String[])
 * on GAME_START, the id of the current player on TURN_BEGIN and a {@link WinData} on GAME_END.
 */
public record NotificationUpdate(NotificationType notificationType, Serializable information) implements GameUpdate {
  @Override
  public UpdateType getUpdateType() {
    // The information travels to clients too, so it must be Serializable; String[] and Integer
    // are.
    return UpdateType.NOTIFICATION;
  }
}
