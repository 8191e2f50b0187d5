/*
 * Public per-player statistics that a StatsUpdate sets to a new value.
 */
package de.selbevik.catan.game.updates;

public enum StatsType {
  TOTAL_ROADS, TOTAL_SETTLEMENTS, TOTAL_CITIES, TOTAL_RESOURCES, TOTAL_POINTS, TOTAL_LONGROAD, TOTAL_CARDS
}
