/*
 * A built piece with its owning player id and type; prints as, for example, "ROAD [2]".
 */
package de.selbevik.catan.game;

public record Placeable(int playerId, PlaceableType placeableType) implements BoardObject {
  @Override
  public String toString() {
    return "%s [%d]".formatted(placeableType, playerId);
  }
}
