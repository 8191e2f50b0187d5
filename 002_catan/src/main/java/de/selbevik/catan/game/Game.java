/*
 * Runs one match's rules on top of a Board and one PlayerInventory per player, where a player's id
 * is their index in the UUID array. Callers drive turns in a fixed order: in rounds 0 and 1 each
 * player places one settlement and one road per turn without rolling, and from round 2 on each
 * turn must call roll before buildObject and nextTurn. Every state-changing method returns
 * GameUpdate objects describing what changed, so callers can forward them instead of re-reading
 * the state. The whole state can be saved to and restored from JSON.
 */
package de.selbevik.catan.game;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import de.selbevik.catan.exceptions.CatanBuildException;
import de.selbevik.catan.exceptions.CatanIllegalActionException;
import de.selbevik.catan.game.updates.BoardUpdate;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationType;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.StatsType;
import de.selbevik.catan.game.updates.StatsUpdate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

/**
 * Serialized by fields only, private ones included, so getters such as getBoard add no extra JSON
 * properties.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Game {
  private static final ObjectMapper JSON_MAPPER =
      new ObjectMapper().registerModule(new ParameterNamesModule());

  public static final int MAX_PLAYER_COUNT = 4;
  private static final int POINTS_FOR_LONGEST_ROAD = 2;
  private static final int MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD = 5;

  /**
   * The index in this array is the player id used everywhere else, including the inventories index
   * and Placeable.playerId.
   */
  private UUID[] playerUUIDs;
  private PlayerInventory[] inventories;
  private Board board;
  /**
   * Maps a player id to that player's longest road length as of the last updateLongestRoad call;
   * starts empty.
   */
  private Map<Integer, Integer> currentLongestRoads;
  // the player who holds the points for the longest road, null while nobody does
  private Integer longestRoadHolder;

  /**
   * Rounds 0 and 1 are setup rounds, played forward and then in reverse order; round 2 and up are
   * normal rounds with rolling and paying.
   */
  private int roundNumber;
  private int currentPlayer;
  /**
   * Set by roll and cleared by nextTurn; from round 2 on it gates building and ending the turn.
   */
  private boolean hasRolledInTurn;

  /**
   * Used by Jackson when restoring a game through fromJson.
   */
  @JsonCreator
  private Game(
      final UUID[] playerUUIDS,
      final PlayerInventory[] inventories,
      final Board board,
      final Map<Integer, Integer> currentLongestRoads,
      final int roundNumber,
      final int currentPlayer,
      final boolean hasRolledInTurn) {
    this.playerUUIDs = playerUUIDS;
    this.inventories = inventories;
    this.board = board;
    this.currentLongestRoads = currentLongestRoads;
    this.roundNumber = roundNumber;
    this.currentPlayer = currentPlayer;
    this.hasRolledInTurn = hasRolledInTurn;
  }

  public static Game fromJson(final String json) throws JsonMappingException, JsonProcessingException {
    return JSON_MAPPER.readValue(json, Game.class);
  }

  /**
   * Files.readString reads the whole file as UTF-8, which is then parsed exactly like fromJson.
   */
  public static Game fromJsonFile(final String path) throws IOException {
    final var json = Files.readString(Path.of(path));
    return Game.fromJson(json);
  }

  public String toJson() throws JsonProcessingException {
    // The output is pretty-printed and can be read back by fromJson.
    return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
  }

  /**
   * Starts a fresh game: player i gets inventory i with no points and zero of every resource, a
   * new Board, and round 0 with player 0 to move and no roll yet.
   */
  public Game(final UUID[] playerUUIDs) {
    this.playerUUIDs = playerUUIDs;
    this.inventories = new PlayerInventory[playerUUIDs.length];
    for (var i = 0; i < playerUUIDs.length; i++) {
      this.inventories[i] = new PlayerInventory(i);
    }
    this.board = new Board();
    this.currentLongestRoads = new HashMap<>();
    this.roundNumber = 0;
    this.currentPlayer = 0;
    this.hasRolledInTurn = false;
  }

  public Board getBoard() {
    return this.board;
  }

  public int getCurrentPlayer() {
    return this.currentPlayer;
  }

  /**
   * Linear search that returns null, not an exception, when the UUID belongs to no player, so
   * callers must check the result. A null argument throws NullPointerException.
   */
  public Integer getPlayerIdFromUuid(final UUID clientUuid) {
    for (var i = 0; i < this.playerUUIDs.length; i++) {
      if (clientUuid.equals(this.playerUUIDs[i])) {
        return i;
      }
    }
    return null;
  }

  /**
   * Validates and places a piece, then returns the updates in this order: board change, win point
   * (settlements and cities), piece count, resource deductions (round 2 on only), and longest-road
   * changes. All checks run before board.place, so a throwing check leaves the game unchanged.
   */
  public List<GameUpdate> buildObject(final int coordinate, final Placeable object)
      throws CatanBuildException, CatanIllegalActionException {
    if (this.roundNumber > 1 && !this.hasRolledInTurn) {
      throw new CatanIllegalActionException("can not build before having rolled in the turn");
    }

    final var placedObjects = board.countPlacedObjectsForPlayer(this.currentPlayer);
    // Setup-round cap per type: a player may hold one of each type in round 0 and two in round 1.
    // Example: in round 1 with two roads already placed, the count 2 equals 1 + 1, so a third road
    // is refused.
    if (this.roundNumber < 2
        && placedObjects.getOrDefault(object.placeableType(), 0L) == this.roundNumber + 1) {
      throw new CatanIllegalActionException(
          "initial placements for this PlaceableType have alredy been done in this turn");
    }

    this.checkCanBuild(coordinate, object);

    final List<GameUpdate> updates = new ArrayList<>();

    // Placing before counting makes the stats below include the new piece, so builtObjects.get is
    // never null for this piece's own type.
    this.board.place(coordinate, object);
    updates.add(new BoardUpdate(coordinate, object));

    if (object.placeableType() == PlaceableType.SETTLEMENT
        || object.placeableType() == PlaceableType.CITY) {
      updates.add(inventories[object.playerId()].addWinPoints(1));
    }

    // Counted for the piece's owner after placement; toIntExact throws ArithmeticException only if
    // a count exceeds the int range.
    final var builtObjects = board.countPlacedObjectsForPlayer(object.playerId());
    final StatsUpdate update = switch (object.placeableType()) {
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

    // Setup-round pieces are free, matching checkCanBuild, which tests resources only from round
    // 2.
    if (this.roundNumber > 1) {
      updates.addAll(inventories[object.playerId()].removeResourcesForPlaceable(object.placeableType()));
    }
    // Runs after every build, not only after roads.
    updates.addAll(this.updateLongestRoad());
    return updates;
  }

  /**
   * Tries every flat coordinate from 0 through 360 with checkCanBuild alone, without buildObject's
   * roll check or setup-round cap. It keeps each coordinate that raises no CatanBuildException.
   */
  public List<Integer> getAvailablePlacementPositionsForPlayer(final int playerId, final PlaceableType placeableType) {
    final var possiblePlaceable = new Placeable(playerId, placeableType);
    return IntStream.rangeClosed(0, 360)
        .filter(
            number -> {
              try {
                this.checkCanBuild(number, possiblePlaceable);
                return true;
              } catch (final CatanBuildException e) {
                return false;
              }
            })
        .boxed()
        .toList();
  }


  /**
   * Throws CatanBuildException at the first rule that fails, in this order: valid coordinate for
   * the type, no cities in setup rounds, enough resources from round 2, type still available to
   * the player, position allowed, setup order settlement-road-settlement-road, then type-specific
   * rules. A normal return means the piece may be built; cities need no type-specific check.
   */
  private void checkCanBuild(final int coordinate, final Placeable object) throws CatanBuildException {
    final var coords = Board.flatToXY(coordinate);

    final var x = coords[0];
    final var y = coords[1];

    if (!this.board.isValidCoordinate(object.placeableType(), x, y)) {
      throw new CatanBuildException(
          "Die Koordinate x: " + x + " y: " + y + " ist keine valide Koordinate");
    }

    // Rounds 0 and 1 are the two setup rounds.
    if (this.roundNumber < 2 && object.placeableType() == PlaceableType.CITY) {
      throw new CatanBuildException("In den ersten zwei Spielzügen können keine Städte gebaut werden");
    }


    if (this.roundNumber > 1 && !hasResources(object.playerId(), object.placeableType())) {
      throw new CatanBuildException("Ressourcen fehlen zum Bauen");
    }

    if (!board.isObjectTypeAvailable(object.playerId(), object.placeableType())) {
      throw new CatanBuildException(
          "Der ObjektType: " + object.placeableType() + " ist nicht mehr verfügbar");
    }
    if (!board.isAllowedToBuildAt(object.playerId(), object.placeableType(), coordinate)) {
      throw new CatanBuildException(
          "An dieser Stelle darf nicht gebaut werden. Fehler bei den Koordinaten: x: "
              + x
              + " y: "
              + y);
    }
    if (!board.isOneOfTheFirst4ObjectsCheck(object.playerId(), object.placeableType())) {
      throw new CatanBuildException(
          "Man darf die ersten 4 Objekte nur in der Reihenfolge Settlement, Road, Settlement, Road platzieren");
    }

    // A settlement needs one of the player's own roads at the coordinate and no settlement or city
    // too close, as judged by the Board.
    if (object.placeableType() == PlaceableType.SETTLEMENT) {
      if (board.isRoadAvailable(object.playerId(), coordinate)) {
        if (board.isSettlementOrCityFarEnoughAway(coordinate)) {
          return;
        } else {
          throw new CatanBuildException(
              "Es darf kein SETTLEMENT oder CITY benachbart sein. Fehler bei den Koordinaten: x: "
                  + Board.flatToXY(coordinate)[0]
                  + " y: "
                  + Board.flatToXY(coordinate)[1]);
        }

      } else {
        throw new CatanBuildException(
            "Man kann nur SETTLEMENTS an eigene Straßen bauen. Fehler bei den Koordinaten: x: "
                + Board.flatToXY(coordinate)[0]
                + " y: "
                + Board.flatToXY(coordinate)[1]);
      }

    } else if (object.placeableType() == PlaceableType.ROAD) {
      // A road must attach to something the same player already owns.
      if (board.isAttachPossible(object.playerId(), coordinate)) {
        return;
      } else {
        throw new CatanBuildException(
            "Man kann nur Straßen an eigene angrenzende Objekte bauen. Fehler bei den Koordinaten: x: "
                + Board.flatToXY(coordinate)[0]
                + " y: "
                + Board.flatToXY(coordinate)[1]);
      }
    }
  }

  /**
   * Compares the Board's fresh per-player road lengths with the last snapshot and moves the
   * longest-road bonus. A length qualifies only at 5 or more and only if it is strictly greater
   * than the previous overall maximum, so a tie never takes the bonus away. Example: player 1
   * holds the bonus with 5; player 2 reaching 6 gives player 1 -2 and player 2 +2, while player 2
   * reaching 5 changes nothing.
   */
  private List<StatsUpdate> updateLongestRoad() {
    final var updates = new ArrayList<StatsUpdate>();
    // Largest length in the previous snapshot, or null before the first evaluation; every player
    // is compared with this same old value.
    final var currentLongestRoadEntry = this.currentLongestRoads.entrySet().stream().max(Comparator.comparingInt(e -> e.getValue())).orElse(null);
    final var updatedLongestRoads = this.board.getLongestRoadPerPlayerId();
    updatedLongestRoads.entrySet().stream().forEach(entry -> {
      // Emits a TOTAL_LONGROAD update when the player's value differs from the stored one,
      // including players seen for the first time.
      if (entry.getValue() != this.currentLongestRoads.get(entry.getKey())) {
        updates.add(new StatsUpdate(entry.getKey(), StatsType.TOTAL_LONGROAD, entry.getValue()));
      }
      if (entry.getValue() >= MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD) {
        if (currentLongestRoadEntry == null || entry.getValue() > currentLongestRoadEntry.getValue()) {
          final int newPid = entry.getKey();
          // First time anyone qualifies, so nobody loses points.
          if (this.longestRoadHolder == null) {
            updates.add(inventories[newPid].addWinPoints(POINTS_FOR_LONGEST_ROAD));
          } else {
            final int oldPid = this.longestRoadHolder;

            // When the holder extends their own road, no points change.
            if (newPid != oldPid) {
              // the previous holder only got points if the road was long enough
              if (currentLongestRoadEntry.getValue() >= MIN_LENGTH_FOR_POINTS_FOR_LONGEST_ROAD) {
                updates.add(inventories[oldPid].addWinPoints(-POINTS_FOR_LONGEST_ROAD));
              }
              updates.add(inventories[newPid].addWinPoints(POINTS_FOR_LONGEST_ROAD));
            }
          }
          this.longestRoadHolder = newPid;
        }
      }
    });
    // The snapshot is replaced as a whole, so the next call compares against these lengths.
    this.currentLongestRoads = updatedLongestRoads;
    return updates;
  }

  /**
   * Ends the current turn and returns who moves next. From round 2 a roll is required first; in
   * setup rounds the player must own exactly roundNumber + 1 roads and roundNumber + 1
   * settlements. With three players the order is 0,1,2 in round 0, then 2,1,0 in round 1, then
   * 0,1,2 in every later round.
   */
  public NotificationUpdate nextTurn() throws CatanIllegalActionException {
    if (this.roundNumber > 1 && !this.hasRolledInTurn) {
      throw new CatanIllegalActionException("player has not rolled yet");
    }
    final var placedObjects = board.countPlacedObjectsForPlayer(this.currentPlayer);
    if (this.roundNumber < 2) {
      if (
          (placedObjects.getOrDefault(PlaceableType.ROAD, 0L) != this.roundNumber + 1) ||
              (placedObjects.getOrDefault(PlaceableType.SETTLEMENT, 0L) != this.roundNumber + 1)
      ) {
        throw new CatanIllegalActionException("initial placements for this turn have not been made yet");
      }
    }

    // the second placement round runs in reverse player order
    if (this.roundNumber == 0) {
      // Round 0 ends on the last player, who also opens round 1, so currentPlayer stays unchanged
      // and that player moves twice in a row.
      if (this.currentPlayer == this.playerUUIDs.length - 1) {
        this.roundNumber++;
      } else {
        this.currentPlayer++;
      }
    } else if (this.roundNumber == 1) {
      // Round 1 ends on player 0, who also opens round 2.
      if (this.currentPlayer == 0) {
        this.roundNumber++;
      } else {
        this.currentPlayer--;
      }
    } else if (this.currentPlayer == this.playerUUIDs.length - 1) {
      this.roundNumber++;
      this.currentPlayer = 0;
    } else {
      this.currentPlayer++;
    }

    // Every new turn starts unrolled, setup rounds included.
    this.hasRolledInTurn = false;

    return new NotificationUpdate(NotificationType.TURN_BEGIN, this.currentPlayer);
  }

  /**
   * True when the player holds at least the cost in each of the five costed resources; DESERT is
   * never checked.
   */
  private boolean hasResources(final int playerId, final PlaceableType object) {
    final var resourceCost = object.getCost();
    final var availableResources = this.inventories[playerId].getResources();

    if (availableResources.get(ResourceType.CRYSTAL) < resourceCost.crystal()) {
      return false;
    }
    if (availableResources.get(ResourceType.GEOTHERM) < resourceCost.geotherm()) {
      return false;
    }
    if (availableResources.get(ResourceType.OXYGEN) < resourceCost.oxygen()) {
      return false;
    }
    if (availableResources.get(ResourceType.MARBLE) < resourceCost.marble()) {
      return false;
    }
    if (availableResources.get(ResourceType.WATER) < resourceCost.water()) {
      return false;
    }

    return true;
  }

  /**
   * Allowed once per turn and only from round 2 on. The dice update comes first, followed by the
   * resource gains for that sum.
   */
  public List<GameUpdate> roll() throws CatanIllegalActionException {
    final List<GameUpdate> updates = new ArrayList<>();

    if (this.roundNumber < 2) {
      throw new CatanIllegalActionException("can not roll during first two game rounds");
    }
    if (this.hasRolledInTurn) {
      throw new CatanIllegalActionException("player has already rolled in this turn");
    }

    // Two independent dice of 1 to 6 each, so the sum runs from 2 to 12, with 7 the most likely.
    final var roll = (int) (Math.random() * 6) + 1 + (int) (Math.random() * 6) + 1;

    this.hasRolledInTurn = true;

    updates.add(new DiceUpdate(roll));
    updates.addAll(this.addResourcesForAdjacentStructures(roll));

    return updates;
  }

  /**
   * Replays the whole current state as updates: every board object, then each inventory's stats
   * and resource counts, then the piece counts per player.
   */
  public List<GameUpdate> getInitialUpdates() {
    List<GameUpdate> updates = new ArrayList<>();

    this.board.forEach((coordinate, object) -> {
      updates.add(
          new BoardUpdate(
              coordinate,
              object));
    });

    for (final var inv : this.inventories) {
      updates.addAll(inv.asStatsUpdates());
    }
    updates.addAll(this.getPlaceableCountUpdates());

    return updates;
  }

  /**
   * A piece type the player has not placed yet produces no update, because only keys present in
   * the count map are reported.
   */
  List<StatsUpdate> getPlaceableCountUpdates() {
    var updates = new ArrayList<StatsUpdate>();

    for (var pid = 0; pid < this.playerUUIDs.length; pid++) {
      final var totalPlaced = this.board.countPlacedObjectsForPlayer(pid);
      if (totalPlaced.containsKey(PlaceableType.ROAD)) {
        updates.add(
            new StatsUpdate(pid, StatsType.TOTAL_ROADS, Math.toIntExact(totalPlaced.get(PlaceableType.ROAD))));
      }
      if (totalPlaced.containsKey(PlaceableType.SETTLEMENT)) {
        updates.add(
            new StatsUpdate(pid, StatsType.TOTAL_SETTLEMENTS, Math.toIntExact(totalPlaced.get(PlaceableType.SETTLEMENT))));
      }
      if (totalPlaced.containsKey(PlaceableType.CITY)) {
        updates.add(
            new StatsUpdate(pid, StatsType.TOTAL_CITIES, Math.toIntExact(totalPlaced.get(PlaceableType.CITY))));
      }
    }

    return updates;
  }

  /**
   * Pays out for a dice sum: every resource field showing that number gives 1 of its resource to
   * each settlement on its corners and 2 to each city. Roads and empty corners (null) give
   * nothing, and a sum matching no field returns an empty list.
   */
  public List<GameUpdate> addResourcesForAdjacentStructures(final int dice) {
    final List<GameUpdate> updates = new ArrayList<>();

    Arrays.stream(Board.RESOURCE_FIELD_COORDS)
        .forEach(
            fieldCoord -> {
              // The cast relies on each RESOURCE_FIELD_COORDS entry holding a ResourceField on the
              // board.
              final var field = (ResourceField) this.board.getBoardMap().get(fieldCoord);
              if (field.diceNumber() == dice) {
                final var surroundingCoordinates =
                    this.board.getCornerCoordinatesForResourceField(fieldCoord);

                for (int coord : surroundingCoordinates) {
                  // Corner coordinates are read as Placeable pieces or empty.
                  final var possibleSturcture = (Placeable) this.board.getBoardMap().get(coord);
                  if (possibleSturcture != null) {
                    switch (possibleSturcture.placeableType()) {
                      case SETTLEMENT:
                        {
                          updates.addAll(
                              this.inventories[possibleSturcture.playerId()].addResources(
                                      field.resourceType(),
                                      1));
                          break;
                        }
                      case CITY:
                        {
                          updates.addAll(
                              this.inventories[possibleSturcture.playerId()].addResources(
                                      field.resourceType(),
                                      2));
                          break;
                        }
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
