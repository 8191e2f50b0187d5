/*
 * Holds the whole state of one match: players, their inventories, the board, longest-road
 * tracking, the round and turn counters and the rolled and won flags. Each public action
 * (buildObject, tradeResources, roll, nextTurn) first checks the round and roll state. It then
 * changes the board or inventories and returns the GameUpdate objects that describe the change.
 * Rounds 0 and 1 are free initial placement rounds played in snake order; from round 2 a player
 * must roll before building, trading or ending the turn. The whole object round-trips through JSON
 * by its fields, using the private creator constructor.
 */
package de.selbevik.catan.game;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import de.selbevik.catan.Utils;
import de.selbevik.catan.exceptions.CatanBuildException;
import de.selbevik.catan.exceptions.CatanIllegalActionException;
import de.selbevik.catan.exceptions.CatanTradeException;
import de.selbevik.catan.game.updates.BoardUpdate;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationType;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.StatsType;
import de.selbevik.catan.game.updates.StatsUpdate;
import de.selbevik.catan.game.updates.UpdateType;
import de.selbevik.catan.game.updates.WinData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.stream.IntStream;

/**
 * Jackson reads and writes every field, whatever its visibility, and ignores getters and setters,
 * so getBoard and getCurrentPlayer add no JSON properties.
 */
@JsonAutoDetect(
    fieldVisibility = Visibility.ANY,
    getterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE)
public class Game {

  private static final ObjectMapper JSON_MAPPER =
      new ObjectMapper().registerModule(new ParameterNamesModule());
  public static final int MAX_PLAYER_COUNT = 4;

  /**
   * A road bonus of 2 points is only granted for a longest road of at least 5, and a game is won
   * once a reported point total reaches 10.
   */
  private static final int POINTS_FOR_LONGEST_ROAD = 2;
  private static final int POINTS_TO_WIN = 10;
  private static final int MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD = 5;

  /** Measure of how many Resources of the same type one has to give the bank to trade. */
  static final int[] TRADE_RATIO_WITH_BANK = new int[] {3, 1};

  /**
   * A player's id is its index in this array, and inventories uses the same index.
   */
  private UUID[] playerUUIDs;
  private PlayerInventory[] inventories;
  private Board board;

  /**
   * HashMap which stores the older longest Roads. The key is the lengthOfTheRoad and the Value are
   * the id of the players.
   */
  private Map<Integer, List<Integer>> longestRoadHistory;

  /**
   * The road lengths from the latest board query, keyed by player id; updateLongestRoad compares
   * against it and then replaces it as a whole.
   */
  private Map<Integer, Integer> currentlongestRoadPerPlayer;
  /**
   * Key is the player id holding the road bonus, value is that road's length; it starts as (0,
   * -1).
   */
  private Entry<Integer, Integer> currentLongestRoadEntry;
  /**
   * Rounds 0 and 1 are the initial placement rounds; normal play starts at 2.
   */
  private int roundNumber;
  private int currentPlayer;
  /**
   * Set by roll and cleared by nextTurn; from round 2 it gates building, trading and ending the
   * turn.
   */
  private boolean hasRolledInTurn;

  /**
   * Once true, buildObject no longer looks for a winner, so GAME_END is sent only once.
   */
  private boolean hasWon;

  /**
   * Used by Jackson when restoring a saved game; every field is taken exactly as it was stored.
   */
  @JsonCreator
  private Game(
      UUID[] playerUUIDS,
      PlayerInventory[] inventories,
      Board board,
      Map<Integer, List<Integer>> longestRoadHistory,
      Map<Integer, Integer> currentlongestRoadPerPlayer,
      Entry<Integer, Integer> currentLongestRoadEntry,
      int roundNumber,
      int currentPlayer,
      boolean hasRolledInTurn,
      boolean hasWon) {

    this.playerUUIDs = playerUUIDS;
    this.inventories = inventories;
    this.board = board;
    this.longestRoadHistory = longestRoadHistory;
    this.currentlongestRoadPerPlayer = currentlongestRoadPerPlayer;
    this.currentLongestRoadEntry = currentLongestRoadEntry;
    this.roundNumber = roundNumber;
    this.currentPlayer = currentPlayer;
    this.hasRolledInTurn = hasRolledInTurn;
    this.hasWon = hasWon;
  }

  public static Game fromJson(String json) throws JsonMappingException, JsonProcessingException {
    return JSON_MAPPER.readValue(json, Game.class);
  }

  /**
   * Reads the whole file into one string with Files.readString, which decodes it as UTF-8, and
   * then parses it.
   */
  public static Game fromJsonFile(String path) throws IOException {
    String json = Files.readString(Path.of(path));
    return fromJson(json);
  }

  /**
   * Pretty-prints every field, including the board and the longest-road maps, as indented JSON.
   */
  public String toJson() throws JsonProcessingException {
    return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
  }

  /**
   * Creates one inventory per UUID, with ids 0 to n-1, and starts in round 0 with player 0 to
   * move.
   */
  public Game(UUID[] playerUUIDs) {
    this.playerUUIDs = playerUUIDs;
    inventories = new PlayerInventory[playerUUIDs.length];
    IntStream.range(0, playerUUIDs.length)
        .forEach(idx -> this.inventories[idx] = new PlayerInventory(idx));
    board = new Board();
    longestRoadHistory = new HashMap<>();
    currentlongestRoadPerPlayer = new HashMap<>();
    // The length -1 can never equal a real road length, so the first updateLongestRoad call always
    // settles the holder.
    currentLongestRoadEntry = Map.entry(0, -1);
    roundNumber = 0;
    currentPlayer = 0;
    hasRolledInTurn = false;
    hasWon = false;
  }

  public Board getBoard() {
    return board;
  }

  public int getCurrentPlayer() {
    return this.currentPlayer;
  }

  /**
   * A linear search over the UUID array; a null clientUuid throws NullPointerException at equals.
   */
  public Integer getPlayerIdFromUuid(UUID clientUuid) {
    for (int i = 0; i < playerUUIDs.length; i++) {
      if (clientUuid.equals(playerUUIDs[i])) {
        return i;
      }
    }
    // Callers get null for an unknown UUID, so unboxing the result without a check would throw.
    return null;
  }

  /**
   * The checks, the placement, the payment, the points, the count stats, the longest-road recount
   * and the win check run in this order. A thrown check leaves the board and inventories
   * unchanged.
   */
  public List<GameUpdate> buildObject(int coordinate, Placeable object)
      throws CatanBuildException, CatanIllegalActionException {
    if (roundNumber > 1 && !hasRolledInTurn)
      throw new CatanIllegalActionException("can not build before having rolled in the turn");
    Map<PlaceableType, Long> placedObjects = board.countPlacedObjectsForPlayer(currentPlayer);
    // In round r each player may place r + 1 objects of each type in total. For example, in round
    // 1 a player who already has 2 settlements is refused a third.
    if (roundNumber < 2
        && placedObjects.getOrDefault(object.placeableType(), 0L) == roundNumber + 1) {
      throw new CatanIllegalActionException(
          "initial placements for this PlaceableType have alredy been done in this turn");
    }
    // Validation runs before board.place, so a rejected build changes nothing.
    checkCanBuild(coordinate, object);
    var updates = new ArrayList<GameUpdate>();
    board.place(coordinate, object);
    updates.add(new BoardUpdate(coordinate, object));

    // remove resources needed for building operation
    if (roundNumber > 1) {
      // Only runs from round 2 on; the initial placements cost nothing.
      updates.addAll(inventories[object.playerId()].removeResourcesForPlaceable(object.placeableType()));
    }
    // SETTLEMENTS and CITIES each add 1 Win Point
    if (object.placeableType() == PlaceableType.SETTLEMENT
        || object.placeableType() == PlaceableType.CITY) {
      updates.add(inventories[object.playerId()].addWinPoints(1));
    }

    // These counts are taken after place, so they include the new object, and the get for the
    // placed type finds a value.
    Map<PlaceableType, Long> builtObjects = board.countPlacedObjectsForPlayer(object.playerId());
    StatsUpdate update =
        switch (object.placeableType()) {
          // Every PlaceableType has a case, so the switch expression always yields a stats update.
          case ROAD ->
              new StatsUpdate(
                  object.playerId(),
                  StatsType.TOTAL_ROADS,
                  Math.toIntExact(builtObjects.get(PlaceableType.ROAD)));
          case SETTLEMENT ->
              new StatsUpdate(
                  object.playerId(),
                  StatsType.TOTAL_SETTLEMENTS,
                  Math.toIntExact(builtObjects.get(PlaceableType.SETTLEMENT)));
          case CITY ->
              new StatsUpdate(
                  object.playerId(),
                  StatsType.TOTAL_CITIES,
                  Math.toIntExact(builtObjects.get(PlaceableType.CITY)));
        };
    updates.add(update);
    // a city replaces a settlement, so the settlement count drops as well
    if (object.placeableType() == PlaceableType.CITY) {
      // getOrDefault is used because the player may have no settlement left on the board.
      updates.add(new StatsUpdate(object.playerId(), StatsType.TOTAL_SETTLEMENTS,
          Math.toIntExact(builtObjects.getOrDefault(PlaceableType.SETTLEMENT, 0L))));
    }

    // The road lengths are recomputed after every build, not only after roads, because a
    // settlement can cut a road in two.
    updates.addAll(updateLongestRoad());

    // check if game has been won; if yes, send END update only once
    if (!hasWon) {
      // Only point totals reported in this call's own updates are seen. The first TOTAL_POINTS
      // stat of 10 or more names the winner, for example a new settlement that raises a player
      // from 9 to 10.
      StatsUpdate winUpdate =
          updates.stream()
              .filter(u -> u.getUpdateType() == UpdateType.STATS)
              .map(u -> (StatsUpdate) u)
              .filter(u -> u.type() == StatsType.TOTAL_POINTS)
              .filter(u -> u.value() >= POINTS_TO_WIN)
              .findFirst()
              .orElse(null);
      if (winUpdate != null) {
        hasWon = true;
        updates.add(
            new NotificationUpdate(
                NotificationType.GAME_END, new WinData(winUpdate.playerId(), roundNumber)));
      }
    }

    return updates;
  }

  /**
   * Has the same roll rule as building; the current player's inventory carries out the bank trade
   * and returns the resulting updates.
   */
  public List<GameUpdate> tradeResources(ResourceType givingResource, ResourceType receivingResource) throws CatanTradeException {
      if (roundNumber > 1 && !hasRolledInTurn)
          throw new CatanIllegalActionException("can not trade before having rolled in the turn");

      List<GameUpdate> updates = new ArrayList<>();

      updates.addAll(inventories[currentPlayer].performBankTrade(givingResource, receivingResource));

      return updates;
  }

  /**
   * Calculates and returns all valid positions for a given playerId and Placeable Type on the
   * board.
   *
   * @param playerId the player for which valid positions should be found
   * @param placeableType the type of placeable for which valid positions should be found
   * @return a List of valid positions (in flat coordinates), which can be converted back using
   *     {@link Board#flatToXY(int)}
   */
  public List<Integer> getAvailablePlacementPositionsForPlayer(
      int playerId, PlaceableType placeableType) {

    // Tests each flat coordinate from 0 to 360 with checkCanBuild and keeps those that throw
    // nothing. The roll check and the initial-quota check of buildObject are not applied, but the
    // round and the player's resources are.
    Placeable possiblePlaceable = new Placeable(playerId, placeableType);
    return IntStream.rangeClosed(0, 360)
        .filter(
            number -> {
              try {
                checkCanBuild(number, possiblePlaceable);
                return true;
              } catch (CatanBuildException e) {
                return false;
              }
            })
        .boxed()
        .toList();
  }

  /**
   * Runs the generic checks first (coordinate, round, resources, stock, build rules, first-four
   * order) and then the type-specific ones. A city has no specific check after the generic ones,
   * and any failure throws CatanBuildException.
   */
  private void checkCanBuild(int coordinate, Placeable object) throws CatanBuildException {
    int[] coords = Board.flatToXY(coordinate);
    int x = coords[0];
    int y = coords[1];

    if (!board.isValidCoordinate(object.placeableType(), x, y))
      throw new CatanBuildException(
          "Die Koordinate x: " + x + " y: " + y + " ist keine valide Koordinate");

    // No cities in rounds 0 and 1.
    if (roundNumber < 2 && object.placeableType() == PlaceableType.CITY)
      throw new CatanBuildException("In den ersten zwei Spielzügen können keine Städte gebaut werden");

    // The resource check is skipped in rounds 0 and 1, matching the free initial placements.
    if (roundNumber > 1 && !hasResources(object.playerId(), object.placeableType()))
      throw new CatanBuildException("Ressourcen fehlen zum Bauen");

    if (!board.isObjectTypeAvailable(object.playerId(), object.placeableType()))
        throw new CatanBuildException("Der ObjektType: " + object.placeableType() + " ist nicht mehr verfügbar");

    if (!board.isAllowedToBuildAt(object.playerId(), object.placeableType(), coordinate))
      throw new CatanBuildException(
          "An der Koordinate x: " + x + " y: " + y + " darf nicht gebaut werden");

    if (!board.isOneOfTheFirst4ObjectsCheck(object.playerId(), object.placeableType()))
      throw new CatanBuildException(
          "Man darf die ersten 4 Objekte nur in der Reihenfolge Settlement, Road, Settlement, Road platzieren");

    // Settlements specific check
    if (object.placeableType() == PlaceableType.SETTLEMENT) {

      // A settlement needs both an own road here and the distance rule from other settlements and
      // cities.
      if (board.isRoadAvailable(object.playerId(), coordinate)) {
        if (board.isSettlementOrCityFarEnoughAway(coordinate)) {
          return;
        } else
          throw new CatanBuildException(
              "Es darf kein SETTLEMENT oder CITY benachbart sein. Fehler bei den Koordinaten: x: "
                  + Board.flatToXY(coordinate)[0]
                  + " y: "
                  + Board.flatToXY(coordinate)[1]);
      } else
        throw new CatanBuildException(
            "Man kann nur SETTLEMENTS an eigene Straßen bauen. Fehler bei den Koordinaten: x: "
                + Board.flatToXY(coordinate)[0]
                + " y: "
                + Board.flatToXY(coordinate)[1]);
    }

    // A road is valid only if it attaches to one of the player's own objects.
    if (object.placeableType() == PlaceableType.ROAD) {

      if (board.isAttachPossible(object.playerId(), coordinate)) {
        return;
      } else
        throw new CatanBuildException(
            "Man kann nur Straßen an eigene angrenzende Objekte bauen. Fehler bei den Koordinaten: x: "
                + Board.flatToXY(coordinate)[0]
                + " y: "
                + Board.flatToXY(coordinate)[1]);
    }
  }

  /**
   * First logs each player's length change in longestRoadHistory and emits a TOTAL_LONGROAD stat.
   * It then decides who holds the bonus among the players with the greatest length and moves the 2
   * points when needed. For example, if player 1 holds 6 and player 2 reaches 7, player 1 loses 2
   * points, player 2 gains 2, and the entry becomes (2, 7).
   */
  private List<StatsUpdate> updateLongestRoad() {
    List<StatsUpdate> updates = new ArrayList<>();
    // Each player's length from this map is compared with currentlongestRoadPerPlayer, the lengths
    // from the previous call.
    Map<Integer, Integer> updatedLongestRoads = board.getLongestRoadPerPlayerId();
    updatedLongestRoads.entrySet().stream()
        .forEach(
            entry -> {
              int pid = entry.getKey();
              int newLength = entry.getValue();
              int oldLength = currentlongestRoadPerPlayer.getOrDefault(pid, 0);
              if (newLength == oldLength) {
                return;
              }
              // A longer road appends the player id to the list at its new length, so one length
              // can list several players in the order they reached it.
              if (newLength > oldLength) {
                // if new longer road is achieved, add it to history
                longestRoadHistory.computeIfAbsent(newLength, k -> new ArrayList<>()).add(pid);
              } else {
                // if the road got shorter (e.g. because it was cut in half by a settlement),
                // remove the player from all previously valid (longer) entries
                longestRoadHistory.entrySet().stream()
                    .filter(historyEntry -> historyEntry.getKey() > newLength)
                    .forEach(historyEntry -> historyEntry.getValue().remove(Integer.valueOf(pid)));
              }
              // Sent only for players whose length changed, since an unchanged length returns
              // earlier.
              updates.add(new StatsUpdate(pid, StatsType.TOTAL_LONGROAD, newLength));
            });

    int oldPid = currentLongestRoadEntry.getKey();
    // Collections.max throws NoSuchElementException on an empty collection, so the board must
    // report at least one player.
    int longestRoadLength = Collections.max(updatedLongestRoads.values());
    // These are all players tied at the greatest length; their order decides who wins when the old
    // holder is not among them.
    var longestRoadPids = Utils.getKeysByValue(updatedLongestRoads, longestRoadLength);
    // the holder keeps it while still among the longest, and loses it once not anymore
    if (longestRoadLength != currentLongestRoadEntry.getValue() || !longestRoadPids.contains(oldPid)) {
      // update longest road winpoints
      int newPid = longestRoadPids.contains(oldPid) ? oldPid : longestRoadPids.getFirst();
      // Points are taken back if the old entry or the old holder's previous length reached 5. If
      // holder 1 grows from 5 to 6, 2 points are removed here and 2 added below, a net change of
      // zero. If holder 1 shrinks from 6 to 4 and still leads, only the removal happens.
      if (currentLongestRoadEntry.getValue() >= MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD
          || currentlongestRoadPerPlayer.getOrDefault(oldPid, 0) >= MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD) {
        // remove longest road winpoints only if the previous longest road was at least the
        // threshold
        updates.add(inventories[oldPid].addWinPoints(-POINTS_FOR_LONGEST_ROAD));
      }
      // A greatest length under 5 records a holder but gives no points.
      if (longestRoadLength >= MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD) {
        // add winpoints if longest road is at least the threshold and is new
        updates.add(inventories[newPid].addWinPoints(POINTS_FOR_LONGEST_ROAD));
      }
      // The new holder is recorded even without points, so a later change of the greatest length
      // compares against it.
      currentLongestRoadEntry = Map.entry(newPid, longestRoadLength);
      updates.add(new StatsUpdate(newPid, StatsType.TOTAL_LONGROAD, longestRoadLength));
    }
    // Replaced last, so the comparisons above and at 347 still see the lengths from before this
    // build.
    currentlongestRoadPerPlayer = updatedLongestRoads;
    return updates;
  }

  /**
   * In round r < 2 the player must have placed exactly r + 1 roads and r + 1 settlements. Turns
   * then move in snake order; with 3 players this gives 0, 1, 2 | 2, 1, 0 | 0, 1, 2, and so on.
   */
  public NotificationUpdate nextTurn() throws CatanIllegalActionException {
    if (roundNumber > 1 && !hasRolledInTurn)
      throw new CatanIllegalActionException("player has not rolled yet");
    Map<PlaceableType, Long> placedObjects = board.countPlacedObjectsForPlayer(currentPlayer);
    if (roundNumber < 2
        && (placedObjects.getOrDefault(PlaceableType.ROAD, 0L) != roundNumber + 1
            || placedObjects.getOrDefault(PlaceableType.SETTLEMENT, 0L) != roundNumber + 1)) {
      throw new CatanIllegalActionException("initial placements for this turn have not been made yet");
    }
    // The last player keeps the turn when round 0 ends, so that player places twice in a row.
    if (roundNumber == 0) { // first initial placement round

      if (currentPlayer == playerUUIDs.length - 1) { // last player in 1st round
        roundNumber++;
      } else {
        currentPlayer++;
      }
    } else if (roundNumber == 1) { // second initial placement round

      // Player 0 also moves twice in a row: at the end of round 1 and at the start of round 2,
      // which begins with currentPlayer still 0.
      if (currentPlayer == 0) { // last player in 2nd round
        roundNumber++;
      } else {
        currentPlayer--;
      }
    } else { // normal turns
      // From round 2 turns wrap around, and each wrap counts as one more round.
      if (currentPlayer == playerUUIDs.length - 1) {
        roundNumber++;
        currentPlayer = 0;
      } else {
        currentPlayer++;
      }
    }
    // Reset for every turn, including the initial rounds, where roll refuses to run anyway.
    hasRolledInTurn = false;
    return new NotificationUpdate(NotificationType.TURN_BEGIN, currentPlayer);
  }

  /**
   * Checks if a player has enough resources in his Inventory to build an object
   *
   * @param playerId the player for which is checked
   * @param object the PlaceableType for which the building ability should be checked
   * @return true if enough resources are available
   */
  private boolean hasResources(int playerId, PlaceableType object) {
    // Each of the five resource counts is compared with the cost and any shortfall returns false.
    // The map must hold a value for every type, since a missing key would unbox null and throw.
    ResourceCost resourceCost = object.getCost();
    Map<ResourceType, Integer> availableResources = inventories[playerId].getResources();
    if (availableResources.get(ResourceType.CRYSTAL) < resourceCost.crystal()) return false;
    if (availableResources.get(ResourceType.GEOTHERM) < resourceCost.geotherm()) return false;
    if (availableResources.get(ResourceType.OXYGEN) < resourceCost.oxygen()) return false;
    if (availableResources.get(ResourceType.MARBLE) < resourceCost.marble()) return false;
    if (availableResources.get(ResourceType.WATER) < resourceCost.water()) return false;
    return true;
  }

  /**
   * Check if a player has enough resources to trade with the bank
   *
   * @param playerId the player to check
   * @param resourceType the resourceType for which the check should be trigger
   * @return true if player has enough of a resource to trade it with the bank
   */
  public boolean hasResourcesForBankTrade(int playerId, ResourceType resourceType) {
    // Uses the first ratio entry, 3, as the amount needed: 3 WATER returns true, 2 returns false.
    Map<ResourceType, Integer> availableResources = inventories[playerId].getResources();
    if (availableResources.get(resourceType) >= TRADE_RATIO_WITH_BANK[0]) return true;
    return false;
  }

  /**
   * Allowed once per turn, and only from round 2.
   */
  public List<GameUpdate> roll() throws CatanIllegalActionException {
    List<GameUpdate> updates = new ArrayList<>();
    if (roundNumber < 2) throw new CatanIllegalActionException("can not roll during first two game rounds");
    if (hasRolledInTurn)
      throw new CatanIllegalActionException("player has already rolled in this turn");
    // Each die is floor(random * 6) + 1, giving 1 to 6, so the sum ranges from 2 to 12 and 7 is
    // the most likely total.
    int roll = (int) (Math.random() * 6) + 1 + (int) (Math.random() * 6) + 1;
    hasRolledInTurn = true;
    updates.add(new DiceUpdate(roll));
    // On a 7, every inventory holding more than 7 resources in total loses some through
    // removeResourcesFor7; an inventory with exactly 7 keeps them all.
    if (roll == 7) {
      for (PlayerInventory inventory : inventories) {
        if (inventory.getTotalResources() > 7) {
          updates.addAll(inventory.removeResourcesFor7());
        }
      }
    }
    // Production still runs on a 7 but pays only fields whose number is 7.
    updates.addAll(addResourcesForAdjacentStructures(roll));
    return updates;
  }

  /**
   * Builds a full snapshot for a client: every object on the board, every inventory's stats, and
   * each player's counts and road length.
   */
  public List<GameUpdate> getInitialUpdates() {
    var updates = new ArrayList<GameUpdate>();
    board.forEach((coordinate, object) -> updates.add(new BoardUpdate(coordinate, object)));
    for (var inv : inventories) {
      updates.addAll(inv.asStatsUpdates());
    }
    updates.addAll(getPlaceableCountUpdates());
    return updates;
  }

  /**
   * Sends four stats per player, with zeros included, whether or not that player has built
   * anything.
   */
  List<StatsUpdate> getPlaceableCountUpdates() {
    List<StatsUpdate> updates = new ArrayList<>();
    for (int pid = 0; pid < playerUUIDs.length; pid++) {
      Map<PlaceableType, Long> totalPlaced = board.countPlacedObjectsForPlayer(pid);
      // counts of 0 too, so that a client shows the values of this game alone
      updates.add(
          new StatsUpdate(
              pid, StatsType.TOTAL_ROADS, Math.toIntExact(totalPlaced.getOrDefault(PlaceableType.ROAD, 0L))));
      updates.add(
          new StatsUpdate(
              pid,
              StatsType.TOTAL_SETTLEMENTS,
              Math.toIntExact(totalPlaced.getOrDefault(PlaceableType.SETTLEMENT, 0L))));
      updates.add(
          new StatsUpdate(
              pid, StatsType.TOTAL_CITIES, Math.toIntExact(totalPlaced.getOrDefault(PlaceableType.CITY, 0L))));
      updates.add(
          new StatsUpdate(pid, StatsType.TOTAL_LONGROAD, currentlongestRoadPerPlayer.getOrDefault(pid, 0)));
    }
    return updates;
  }

  /**
   * Each resource field whose number equals the roll pays its resource to every corner structure:
   * 1 for a settlement and 2 for a city. For example, a roll of 8 with a WATER field numbered 8
   * that has player 1's settlement and player 2's city on its corners gives player 1 one WATER and
   * player 2 two WATER.
   */
  public List<GameUpdate> addResourcesForAdjacentStructures(int dice) {
    List<GameUpdate> updates = new ArrayList<>();
    // iterate over all ResourceField coordinates
    Arrays.stream(Board.RESOURCE_FIELD_COORDS)
        .forEach(
            fieldCoord -> {
              // Every coordinate in RESOURCE_FIELD_COORDS must hold a ResourceField, or this cast
              // or the diceNumber call throws.
              ResourceField field = (ResourceField) board.getBoardMap().get(fieldCoord);
              // if the resourceField has a number which the user rolled
              if (field.diceNumber() == dice) {
                // check corners of the ressource fields for settlements or cities
                int[] surroundingCoordinates = board.getCornerCoordinatesForResourceField(fieldCoord);
                // Empty corners are skipped.
                for (int coord : surroundingCoordinates) {
                  Placeable possibleSturcture = (Placeable) board.getBoardMap().get(coord);
                  if (possibleSturcture == null) {
                    continue;
                  } else {
                    // if settlements or cities where found, give the player corresponding resource
                    switch (possibleSturcture.placeableType()) {
                      case SETTLEMENT:
                        updates.addAll(inventories[possibleSturcture.playerId()]
                                .addResources(field.resourceType(), 1));
                        break;
                      case CITY:
                        updates.addAll(inventories[possibleSturcture.playerId()]
                                .addResources(field.resourceType(), 2));
                        break;

                      // Roads on a corner coordinate, if any, produce nothing.
                      default:
                        break;
                    }
                  }
                }
              }
            });
    return updates;
  }
}
