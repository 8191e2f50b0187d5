/*
 * Course-of-game events that a NotificationUpdate carries to every client.
 */
package de.selbevik.catan.game.updates;

public enum NotificationType {
  GAME_START, TURN_BEGIN, GAME_END
}
