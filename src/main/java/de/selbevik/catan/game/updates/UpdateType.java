/*
 * The kind of each GameUpdate, one value per update record.
 */
package de.selbevik.catan.game.updates;

public enum UpdateType {
  BOARD, DICE, STATS, STATS_PRIVATE, NOTIFICATION
}
