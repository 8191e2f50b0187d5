/*
 * Board tile yielding its resource when the dice sum equals diceNumber; prints as, for example,
 * "WATER (8)".
 */
package de.selbevik.catan.game;

public record ResourceField(int diceNumber, ResourceType resourceType) implements BoardObject {
  @Override
  public String toString() {
    return "%s (%d)".formatted(resourceType, diceNumber);
  }
}
