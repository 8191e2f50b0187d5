/*
 * Data-free client actions: starting the game, rolling dice, ending the turn.
 */
package de.selbevik.catan.game.actions;

public enum ActionType {
  GAME_START, ROLL, TURN_END
}
