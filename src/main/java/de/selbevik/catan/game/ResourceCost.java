/*
 * Per-resource amounts for a piece; component order matters when constructing, with crystal first.
 */
package de.selbevik.catan.game;

public record ResourceCost(int crystal, int geotherm, int marble, int oxygen, int water)
{
}
