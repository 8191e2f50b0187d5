/*
 * Resource kinds; DESERT has no slot in ResourceCost, so no piece costs it.
 */
package de.selbevik.catan.game;

public enum ResourceType
{
	CRYSTAL, DESERT, GEOTHERM, OXYGEN, MARBLE, WATER

}
