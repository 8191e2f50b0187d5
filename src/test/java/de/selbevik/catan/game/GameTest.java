/*
 * Tests the Game rules directly, without a server: the setup order, dice, building costs, payouts,
 * bank trades, the loss of cards on a seven, winning, the longest road, and saving and restoring a
 * game. Specific states are set up by saving a game to JSON, editing inventories, the rolled flag
 * or board fields with Jackson, and restoring it with Game.fromJson. afterSetup plays the four
 * setup turns from SETUP, so each player holds two settlements and two roads and player 0 has the
 * first regular turn.
 */
package de.selbevik.catan.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.selbevik.catan.exceptions.CatanBuildException;
import de.selbevik.catan.exceptions.CatanIllegalActionException;
import de.selbevik.catan.exceptions.CatanTradeException;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationType;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.game.updates.StatsType;
import de.selbevik.catan.game.updates.StatsUpdate;
import de.selbevik.catan.game.updates.WinData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * The JSON keys of the five resource types, used to fill an inventory completely.
   */
  private static final List<String> RESOURCES = List.of("CRYSTAL", "GEOTHERM", "MARBLE", "OXYGEN", "WATER");

  // setup placements (flat coordinates): settlement 6 with road 5 and settlement 71 with road 50
  // for player 0, settlements 155 and 167 with roads 133 and 145 for player 1
  private static final int[][] SETUP = {{0, 6, 5}, {1, 155, 133}, {1, 167, 145}, {0, 71, 50}};

  /**
   * Two players with random UUIDs, which become ids 0 and 1.
   */
  private static Game newGame() {
    return new Game(new UUID[] {UUID.randomUUID(), UUID.randomUUID()});
  }

  private static List<GameUpdate> build(Game game, int coordinate, int playerId, PlaceableType type) {
    return game.buildObject(coordinate, new Placeable(playerId, type));
  }

  /** Plays both setup rounds; afterwards player 0 has the first regular turn. */
  private static Game afterSetup() {
    Game game = newGame();
    // Each entry is {playerId, settlement, road}; ending each turn gives the order 0, 1, 1, 0.
    for (int[] turn : SETUP) {
      build(game, turn[1], turn[0], PlaceableType.SETTLEMENT);
      build(game, turn[2], turn[0], PlaceableType.ROAD);
      game.nextTurn();
    }
    return game;
  }

  /** The game as saved, changed by the edit, and restored. */
  private static Game edited(Game game, Consumer<ObjectNode> edit) throws Exception {
    // The save is edited as a JSON tree and then restored, so the result is a separate game.
    ObjectNode json = (ObjectNode) MAPPER.readTree(game.toJson());
    edit.accept(json);
    return Game.fromJson(json.toString());
  }

  private static Consumer<ObjectNode> resources(int playerId, int amount) {
    // Sets every resource of the player to the amount; resources(0, 10) gives player 0 ten of each
    // of the five.
    return json -> RESOURCES.forEach(r -> ((ObjectNode) json.at("/inventories/" + playerId + "/resources")).put(r, amount));
  }

  private static Consumer<ObjectNode> rolled() {
    // Marks the current turn as rolled, so building and trading work without a random dice roll.
    return json -> json.put("hasRolledInTurn", true);
  }

  /**
   * The values of one player's StatsUpdates of the given type, in update order; the list is empty
   * when there are none.
   */
  private static List<Integer> stats(List<GameUpdate> updates, int playerId, StatsType type) {
    return updates.stream()
        .filter(u -> u instanceof StatsUpdate s && s.playerId() == playerId && s.type() == type)
        .map(u -> ((StatsUpdate) u).value())
        .toList();
  }

  @Test
  void setupPlacesSettlementThenRoadAndTurnsGoInSnakeOrder() {
    Game game = newGame();
    // A road before any settlement is refused, and so is ending the turn before placing anything.
    assertThrows(CatanBuildException.class, () -> build(game, 5, 0, PlaceableType.ROAD));
    assertThrows(CatanIllegalActionException.class, game::nextTurn);
    build(game, 6, 0, PlaceableType.SETTLEMENT);
    // A second settlement in the same setup turn is refused.
    assertThrows(CatanIllegalActionException.class, () -> build(game, 71, 0, PlaceableType.SETTLEMENT));
    // Only roads 5 and 7 are offered next to settlement 6.
    assertEquals(List.of(5, 7), game.getAvailablePlacementPositionsForPlayer(0, PlaceableType.ROAD));
    build(game, 5, 0, PlaceableType.ROAD);

    // Records who plays next after each of the four setup turns: 1, 1, 0, 0 in snake order, the
    // last 0 being the first regular turn.
    List<Integer> turns = new ArrayList<>(List.of((Integer) game.nextTurn().information()));
    for (int i = 1; i < SETUP.length; i++) {
      build(game, SETUP[i][1], SETUP[i][0], PlaceableType.SETTLEMENT);
      build(game, SETUP[i][2], SETUP[i][0], PlaceableType.ROAD);
      turns.add((Integer) game.nextTurn().information());
    }
    assertEquals(List.of(1, 1, 0, 0), turns);
    // setup placements cost nothing
    assertEquals(0, afterSetup().getInitialUpdates().stream()
        .filter(u -> u instanceof PrivateStatsUpdate p && p.value() != 0).count());
  }

  @Test
  void diceAreRolledOncePerTurnFromTheThirdRoundOn() {
    Game setup = newGame();
    // Rolling is refused during the setup.
    assertThrows(CatanIllegalActionException.class, setup::roll);

    Game game = afterSetup();
    // In a regular turn, building and ending the turn are refused before the dice are rolled.
    assertThrows(CatanIllegalActionException.class, () -> build(game, 7, 0, PlaceableType.ROAD));
    assertThrows(CatanIllegalActionException.class, game::nextTurn);
    DiceUpdate dice = (DiceUpdate) game.roll().getFirst();
    assertTrue(dice.dice() >= 2 && dice.dice() <= 12);
    // A second roll in the same turn is refused.
    assertThrows(CatanIllegalActionException.class, game::roll);
    assertEquals(new NotificationUpdate(NotificationType.TURN_BEGIN, 1), game.nextTurn());
  }

  @Test
  void buildingCostsResourcesAfterTheSetup() throws Exception {
    // With no resources, building a road fails and no road positions are offered at all.
    Game poor = edited(afterSetup(), rolled());
    assertThrows(CatanBuildException.class, () -> build(poor, 7, 0, PlaceableType.ROAD));
    assertEquals(List.of(), poor.getAvailablePlacementPositionsForPlayer(0, PlaceableType.ROAD));

    // One OXYGEN and one WATER pay for a road: both drop to 0, the total to 0, and the roads go to
    // 3 (two from the setup plus this one).
    Game game = edited(afterSetup(), rolled().andThen(json ->
        ((ObjectNode) json.at("/inventories/0/resources")).put("OXYGEN", 1).put("WATER", 1)));
    List<GameUpdate> updates = build(game, 7, 0, PlaceableType.ROAD);
    assertTrue(updates.contains(new PrivateStatsUpdate(0, ResourceType.OXYGEN, 0)));
    assertTrue(updates.contains(new PrivateStatsUpdate(0, ResourceType.WATER, 0)));
    assertEquals(List.of(0), stats(updates, 0, StatsType.TOTAL_RESOURCES));
    assertEquals(List.of(3), stats(updates, 0, StatsType.TOTAL_ROADS));
    // After paying, a second road cannot be afforded.
    assertThrows(CatanBuildException.class, () -> build(game, 9, 0, PlaceableType.ROAD));
  }

  @Test
  void aRollPaysOnePerSettlementAndTwoPerCity() throws Exception {
    // field 48 has the corners 6 and 71 of player 0: make it the only field with a 5, and 6 a city
    Game game = edited(afterSetup(), json -> {
      // Every field with a number gets 2, so after the next line field 48 is the only one with a
      // 5.
      json.at("/board/board").forEach(field -> {
        if (field.has("diceNumber")) ((ObjectNode) field).put("diceNumber", 2);
      });
      ((ObjectNode) json.at("/board/board/48")).put("diceNumber", 5).put("resourceType", "WATER");
      ((ObjectNode) json.at("/board/board/6")).put("placeableType", "CITY");
    });
    // A 5 pays WATER from field 48: the city at 6 gives 2 and the settlement at 71 gives 1, so the
    // count becomes 3.
    List<GameUpdate> updates = game.addResourcesForAdjacentStructures(5);
    assertEquals(new PrivateStatsUpdate(0, ResourceType.WATER, 3), updates.getLast());
    assertTrue(stats(updates, 1, StatsType.TOTAL_RESOURCES).isEmpty());
    // No field carries a 4, so that roll pays nothing.
    assertEquals(List.of(), game.addResourcesForAdjacentStructures(4));
  }

  @Test
  void theBankTradesThreeForOne() throws Exception {
    // 4 CRYSTAL traded three for one leaves 1 CRYSTAL and 1 WATER, a total of 2.
    Game game = edited(afterSetup(), rolled().andThen(json ->
        ((ObjectNode) json.at("/inventories/0/resources")).put("CRYSTAL", 4)));
    List<GameUpdate> updates = game.tradeResources(ResourceType.CRYSTAL, ResourceType.WATER);
    assertTrue(updates.contains(new PrivateStatsUpdate(0, ResourceType.CRYSTAL, 1)));
    assertTrue(updates.contains(new PrivateStatsUpdate(0, ResourceType.WATER, 1)));
    assertEquals(List.of(2), stats(updates, 0, StatsType.TOTAL_RESOURCES));

    // A trade with only 1 CRYSTAL fails and leaves the saved state unchanged.
    String before = game.toJson();
    assertThrows(CatanTradeException.class, () -> game.tradeResources(ResourceType.CRYSTAL, ResourceType.WATER));
    assertEquals(before, game.toJson());

    // Enough resources but no roll yet is refused as an illegal action.
    Game notRolled = edited(afterSetup(), resources(0, 3));
    assertThrows(CatanIllegalActionException.class, () -> notRolled.tradeResources(ResourceType.CRYSTAL, ResourceType.WATER));
  }

  @Test
  void aSevenTakesHalfTheCardsOfWhoeverHoldsMoreThanSeven() throws Exception {
    // player 0 holds 9 cards, player 1 holds 7; no field carries a 7
    Game saved = edited(afterSetup(), json -> {
      ((ObjectNode) json.at("/inventories/0/resources")).put("CRYSTAL", 5).put("WATER", 4);
      ((ObjectNode) json.at("/inventories/1/resources")).put("OXYGEN", 7);
    });
    // Every attempt rolls on a fresh copy of the same save, up to 1000 times, until a 7 comes up.
    for (int i = 0; i < 1000; i++) {
      Game game = Game.fromJson(saved.toJson());
      List<GameUpdate> updates = game.roll();
      if (((DiceUpdate) updates.getFirst()).dice() != 7) continue;

      // 9 cards drop to 5: 4 are lost, 9 halved and rounded down.
      assertEquals(List.of(5), stats(updates, 0, StatsType.TOTAL_RESOURCES));
      Map<ResourceType, Integer> held = Map.of(ResourceType.CRYSTAL, 5, ResourceType.WATER, 4);
      // The losses over CRYSTAL and WATER must add up to those 4 cards.
      int lost = updates.stream()
          .filter(u -> u instanceof PrivateStatsUpdate p && p.playerId() == 0)
          .mapToInt(u -> held.get(((PrivateStatsUpdate) u).resourceType()) - ((PrivateStatsUpdate) u).value())
          .sum();
      assertEquals(4, lost);
      // 7 cards is not more than seven, so player 1 keeps them all.
      assertTrue(stats(updates, 1, StatsType.TOTAL_RESOURCES).isEmpty());
      return;
    }
    throw new AssertionError("no 7 in 1000 rolls");
  }

  @Test
  void reachingTenPointsEndsTheGameOnce() throws Exception {
    // 9 points and ten of each resource, enough for two cities.
    Game game = edited(afterSetup(), rolled().andThen(resources(0, 10)).andThen(json ->
        ((ObjectNode) json.at("/inventories/0")).put("winningPoints", 9)));
    // Turning settlement 6 into a city raises the points from 9 to 10 and lowers the settlements
    // from 2 to 1, then GAME_END names player 0 in round 2.
    List<GameUpdate> updates = build(game, 6, 0, PlaceableType.CITY);
    assertEquals(List.of(10), stats(updates, 0, StatsType.TOTAL_POINTS));
    assertEquals(List.of(1), stats(updates, 0, StatsType.TOTAL_SETTLEMENTS));
    assertEquals(new NotificationUpdate(NotificationType.GAME_END, new WinData(0, 2)), updates.getLast());

    // A second city reaches 11 points but sends no second GAME_END.
    updates = build(game, 71, 0, PlaceableType.CITY);
    assertEquals(List.of(11), stats(updates, 0, StatsType.TOTAL_POINTS));
    assertEquals(List.of(0), stats(updates, 0, StatsType.TOTAL_SETTLEMENTS));
    assertFalse(updates.stream().anyMatch(u -> u instanceof NotificationUpdate));
  }

  @Test
  void aLongestRoadOfFiveGivesTwoPoints() throws Exception {
    Game game = edited(afterSetup(), rolled().andThen(resources(0, 10)));
    // roads 5, 7, 9, 11 form a road of 4 along the top rim
    for (int road : new int[] {7, 9, 11}) {
      // Roads that make a road of up to 4 give no change in points.
      assertEquals(List.of(), stats(build(game, road, 0, PlaceableType.ROAD), 0, StatsType.TOTAL_POINTS));
    }
    // Road 13 makes a road of 5, which gives two points on top of the two settlements: 4.
    List<GameUpdate> updates = build(game, 13, 0, PlaceableType.ROAD);
    assertTrue(stats(updates, 0, StatsType.TOTAL_LONGROAD).contains(5));
    assertEquals(List.of(4), stats(updates, 0, StatsType.TOTAL_POINTS));
  }

  @Test
  void aSavedGameIsRestoredWithBoardInventoriesAndTurn(@TempDir Path dir) throws Exception {
    // Two of each resource pay for one road in this turn.
    Game game = edited(afterSetup(), rolled().andThen(resources(0, 2)));
    build(game, 7, 0, PlaceableType.ROAD);
    Path file = Files.writeString(dir.resolve("game.json"), game.toJson());

    Game restored = Game.fromJsonFile(file.toString());
    // The restored game must give the same initial updates and the same board as the one it was
    // saved from.
    assertEquals(game.getInitialUpdates(), restored.getInitialUpdates());
    assertEquals(game.getBoard().getBoardMap(), restored.getBoard().getBoardMap());
    assertEquals(0, restored.getCurrentPlayer());
    // it goes on where it was: player 0 has rolled, and the next turn is player 1's
    assertEquals(new NotificationUpdate(NotificationType.TURN_BEGIN, 1), restored.nextTurn());
  }
}
