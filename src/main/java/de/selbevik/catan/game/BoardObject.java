package de.selbevik.catan.game;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Anything that stands on the {@link Board}: a resource field or a placed piece. Board objects
 * travel to the clients inside updates and actions, and are saved with the game.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME)
@JsonSubTypes({@JsonSubTypes.Type(ResourceField.class), @JsonSubTypes.Type(Placeable.class)})
public interface BoardObject extends Serializable {
}
