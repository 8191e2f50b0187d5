/*
 * Holds one player's win points, resource counts and development cards, and turns every change
 * into StatsUpdate or PrivateStatsUpdate objects for callers to forward. Game owns one inventory
 * per player and calls the package-private mutators, each of which returns updates stamped with
 * this inventory's player number. Public totals (points, card count, total resources) go out as
 * StatsUpdate, and per-resource counts as PrivateStatsUpdate. Like Game, it is serialized through
 * Jackson by its fields.
 */
package de.selbevik.catan.game;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;

import de.selbevik.catan.exceptions.CatanTradeException;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.game.updates.StatsType;
import de.selbevik.catan.game.updates.StatsUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PlayerInventory {
  /**
   * Player number stamped on every update this inventory emits.
   */
  private final int playerNo;
  private int winningPoints;
  
  /**
   * Count per ResourceType; the public constructor fills every type with 0, DESERT included.
   */
  private Map<ResourceType, Integer> resources;

  private List<DevelopementCard> cards;

  /**
   * Used by Jackson to restore the inventory from JSON.
   */
  @JsonCreator
  private PlayerInventory(
      final int playerNo,
      final int winningPoints,
      final Map<ResourceType, Integer> resources,
      final List<DevelopementCard> cards
  ) {
    this.playerNo = playerNo;
    this.winningPoints = winningPoints;
    this.resources = resources;
    this.cards = cards;
  }

  public PlayerInventory(final int playerNo) {
    this.playerNo = playerNo;
    this.winningPoints = 0;
    this.resources = new HashMap<>();
    for(var rt: ResourceType.values()){
      this.resources.put(rt, 0);
    }
    this.cards = new ArrayList<>();
  }

  /**
   * Full snapshot: points, card count and total resources, then one private count per resource
   * type in enum order.
   */
  List<GameUpdate> asStatsUpdates() {
    List<GameUpdate> updates = new ArrayList<>();
    updates.add(new StatsUpdate(this.playerNo, StatsType.TOTAL_POINTS, this.winningPoints));
    updates.add(new StatsUpdate(this.playerNo, StatsType.TOTAL_CARDS, this.cards.size()));
    updates.add(new StatsUpdate(this.playerNo, StatsType.TOTAL_RESOURCES, this.getTotalResources()));
    updates.addAll(this.getResourcesAsPrivateStatsUpdates());

    return updates;
  }

  private List<PrivateStatsUpdate> getResourcesAsPrivateStatsUpdates() {
    return Arrays.stream(ResourceType.values()).map(type -> {
      return new PrivateStatsUpdate(this.playerNo, type, this.resources.get(type));
    }).collect(Collectors.toList());
  }

  /**
   * Sums all counts, DESERT included; returns 0 for an empty map.
   */
  int getTotalResources(){
    return this.resources.values().stream().reduce(0, (sum, val) -> sum + val);
  }


  /**
   * Adds with no bound and returns the new total plus the new count for that type. The returned
   * list has a fixed size, so callers copy it with addAll.
   */
  List<GameUpdate> addResources(final ResourceType type, final int amount) {
    final var newAmount = this.resources.get(type)+amount;
    this.resources.put(type, newAmount);
    return Arrays.asList(
      new StatsUpdate(this.playerNo, StatsType.TOTAL_RESOURCES, this.getTotalResources()),
      new PrivateStatsUpdate(this.playerNo, type, newAmount)
    );
  }



  /**
   * Deducts a piece's cost in the order crystal, geotherm, marble, oxygen, water, skipping zero
   * amounts, and ends with the new total. Example: a road yields an oxygen update, a water update,
   * then the total. The balance is not checked here; Game checks hasResources before building.
   */
  List<GameUpdate> removeResourcesForPlaceable(PlaceableType type) {
    final List<GameUpdate> updates = new ArrayList<>();
    final var resourceCost = type.getCost();

    this.removeResource(ResourceType.CRYSTAL, resourceCost.crystal())
        .ifPresent(updates::add);
    this.removeResource(ResourceType.GEOTHERM, resourceCost.geotherm())
        .ifPresent(updates::add);
    this.removeResource(ResourceType.MARBLE, resourceCost.marble())
        .ifPresent(updates::add);
    this.removeResource(ResourceType.OXYGEN, resourceCost.oxygen())
        .ifPresent(updates::add);
    this.removeResource(ResourceType.WATER, resourceCost.water())
        .ifPresent(updates::add);

    updates.add(
        new StatsUpdate(this.playerNo, StatsType.TOTAL_RESOURCES, this.getTotalResources()));
    return updates;
  }

  /**
   * Trades {@link Game#TRADE_RATIO_WITH_BANK} resources of one type with the bank for another.
   *
   * @throws CatanTradeException if the player holds too few of the giving resource
   */
  List<GameUpdate> performBankTrade(final ResourceType giving, final ResourceType receiving) {
    // Checked before anything is removed, so a refused trade changes nothing.
    if (this.resources.get(giving) < Game.TRADE_RATIO_WITH_BANK[0]) {
      throw new CatanTradeException(
          "Für einen Tausch mit der Bank werden %dx %s benötigt".formatted(Game.TRADE_RATIO_WITH_BANK[0], giving));
    }
    final List<GameUpdate> updates = new ArrayList<>();
    this.removeResource(giving, Game.TRADE_RATIO_WITH_BANK[0]).ifPresent(updates::add);
    updates.addAll(this.addResources(receiving, Game.TRADE_RATIO_WITH_BANK[1]));
    return updates;
  }

  /**
   * A 7 was rolled: the player loses half of the cards held (rounded down), taken at random.
   */
  List<GameUpdate> removeResourcesFor7() {
    // Expands the counts into one entry per card, so every card is equally likely to be picked.
    final List<ResourceType> cardsHeld = new ArrayList<>();
    this.resources.forEach((type, amount) -> cardsHeld.addAll(Collections.nCopies(amount, type)));
    Collections.shuffle(cardsHeld);
    final Map<ResourceType, Integer> lost = new EnumMap<>(ResourceType.class);
    // Takes the first half after shuffling, rounded down: 7 cards lose 3, and 1 card loses none.
    cardsHeld.subList(0, cardsHeld.size() / 2).forEach(type -> lost.merge(type, 1, Integer::sum));

    final List<GameUpdate> updates = new ArrayList<>();
    // EnumMap iterates in enum order, so the updates come out per type in declaration order.
    lost.forEach((type, amount) -> this.removeResource(type, amount).ifPresent(updates::add));
    updates.add(
        new StatsUpdate(this.playerNo, StatsType.TOTAL_RESOURCES, this.getTotalResources()));
    return updates;
  }

  public Optional<PrivateStatsUpdate> removeResource(final ResourceType type, final int amount) {
    // A zero amount produces no update and no change.
    if (amount == 0) return Optional.ofNullable(null);
    final var oldValue = this.resources.get(type);
    this.resources.put(type, oldValue - amount);
    return Optional.of(new PrivateStatsUpdate(this.playerNo, type, this.resources.get(type)));
  }

  /**
   * Returns the live map, not a copy, so changes made through it alter this inventory.
   */
  public Map<ResourceType, Integer> getResources() {
    return this.resources;
  }

  /**
   * Negative amounts subtract; Game passes a negative amount when the longest-road bonus moves.
   */
  StatsUpdate addWinPoints(final int amount) {
    this.winningPoints += amount;
    return new StatsUpdate(this.playerNo, StatsType.TOTAL_POINTS, this.winningPoints);
  }
}
