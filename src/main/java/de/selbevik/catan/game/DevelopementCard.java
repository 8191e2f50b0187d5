/*
 * Marker type for development cards held in PlayerInventory; it declares no methods.
 */
package de.selbevik.catan.game;

public interface DevelopementCard
{

}
