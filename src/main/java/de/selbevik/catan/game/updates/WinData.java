/*
 * Winner's player id and round count, carried by the GAME_END notification.
 */
package de.selbevik.catan.game.updates;

import java.io.Serializable;

public record WinData(int winnerId, int roundCount) implements Serializable {
}
