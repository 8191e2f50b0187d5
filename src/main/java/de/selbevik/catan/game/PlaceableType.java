/*
 * Buildable piece types, each bound to a fixed ResourceCost; for example, a road costs one oxygen
 * and one water.
 */
package de.selbevik.catan.game;

public enum PlaceableType
{

  CITY(new ResourceCost(3, 2, 0, 0, 0)),
  ROAD(new ResourceCost(0, 0, 0, 1, 1)),
  SETTLEMENT(new ResourceCost(0, 1, 1, 1, 1));

  private final ResourceCost resourceCost;

  PlaceableType(final ResourceCost resourceCost)
  {
    this.resourceCost = resourceCost;
  }

  public ResourceCost getCost()
  {
    return this.resourceCost;
  }

}
