package de.selbevik.catan.game;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.selbevik.catan.exceptions.CatanBuildException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Represents the central Catan game board containing all resource fields and building objects.
 * Handles board generation, placement validation and board state analysis.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Board {

  /**
   * Width of the game board
   */
  final static int BOARD_WIDTH = 20;

  /**
   * All coordinate positions for resource fields on the board
   * Coordinates are calculated as y * 21 + x
   */
  final static int[] RESOURCE_FIELD_COORDS =
      new int[]{48, 52, 56, 109, 113, 117, 121, 170, 174, 178, 182, 186, 235, 239, 243, 247, 300, 304, 308};

  /**
   * Resource field numbers used in the game (the desert field gets -1 instead)
   * Each number represents the dice roll that produces resources from the field
   */
  private final static int[] RESOURCE_FIELD_NUMBERS = new int[]{2, 3, 3, 4, 4, 5, 5, 6, 6, 8, 8, 9, 9, 10, 10, 11, 11, 12};

  /**
   * Main board storage mapping coordinates to board objects (fields, settlements, cities, roads)
   */
  private Map<Integer, BoardObject> board = new LinkedHashMap<>();

  /**
   * Creates a new Board instance with randomly placed resource fields and numbers.
   * The board gets 4 MARBLE, 3 WATER, 4 OXYGEN, 4 CRYSTAL, 3 GEOTHERM and 1 DESERT field.
   * Resource types and numbers are shuffled independently.
   */
  Board() {

    // There are 19 resources for the 19 coordinates but only 18 numbers. The desert takes -1
    // instead of a number, so every number is used exactly once.
    List<Integer> resourceNumbers = Arrays.stream(RESOURCE_FIELD_NUMBERS).boxed().collect(Collectors.toList());
    List<ResourceType> resources = new ArrayList<>();

    //create a list of all resources
    for (int i = 0; i < 4; i++) {
      resources.add(ResourceType.MARBLE);
    }
    for (int i = 0; i < 3; i++) {
      resources.add(ResourceType.WATER);
    }
    for (int i = 0; i < 4; i++) {
      resources.add(ResourceType.OXYGEN);
    }
    for (int i = 0; i < 4; i++) {
      resources.add(ResourceType.CRYSTAL);
    }
    for (int i = 0; i < 3; i++) {
      resources.add(ResourceType.GEOTHERM);
    }
    resources.add(ResourceType.DESERT);
    // Numbers and resources are shuffled independently, and no rule keeps any two numbers apart.
    Collections.shuffle(resourceNumbers);
    Collections.shuffle(resources);

    //add all fields to board
    for (int i = 0; i < RESOURCE_FIELD_COORDS.length; i++) {
      // Taking from the end of a shuffled list is a uniform random draw.
      ResourceType newResource = resources.removeLast();
      board.put(RESOURCE_FIELD_COORDS[i],
          new ResourceField(newResource != ResourceType.DESERT ? resourceNumbers.removeLast() : -1, newResource));
    }
  }

  /**
   * Returns the complete board state as a map from coordinates to board objects
   *
   * @return Map containing all board objects indexed by their coordinate positions
   */
  public Map<Integer, BoardObject> getBoardMap() {
    // This is the backing map itself, not a copy; changes made by callers change the board.
    return board;
  }

  /**
   * Gets the 6 corner coordinates surrounding a resource field.
   * Each corner represents a potential settlement/city position.
   *
   * @param coordinate The coordinate of the resource field
   * @return Array of 6 integers representing the corner coordinates around the resource field
   */
  public int[] getCornerCoordinatesForResourceField(int coordinate) {
    int[] coords = new int[6];
    int[] xy = Board.flatToXY(coordinate);
    int x = xy[0];
    int y = xy[1];
    // Corners are listed clockwise from the top. Example: field 48 = (6,2) gives (6,0), (8,1),
    // (8,3), (6,4), (4,3), (4,1), i.e. 6, 29, 71, 90, 67, 25.
    coords[0] = (y - 2) * 21 + x;
    coords[1] = (y - 1) * 21 + (x + 2);
    coords[2] = (y + 1) * 21 + (x + 2);
    coords[3] = (y + 2) * 21 + x;
    coords[4] = (y + 1) * 21 + (x - 2);
    coords[5] = (y - 1) * 21 + (x - 2);
    return coords;
  }

  /**
   * Places a board object at the specified coordinate without validation checks.
   *
   * @param coordinate The target coordinate for placement
   * @param p The board object (settlement, city, road) to place
   */
  void place(int coordinate, Placeable p) {
    // put overwrites whatever is at the coordinate. A key that already exists keeps its original
    // position in the LinkedHashMap.
    board.put(coordinate, p);
  }

  /**
   * Converts a flat coordinate to x,y coordinates on the game board.
   * Uses the formula: x = coordinate % 21, y = coordinate / 21
   *
   * @param flatCoordinate The flat coordinate to convert
   * @return Array containing [x, y] coordinates
   */
  public static int[] flatToXY(int flatCoordinate) {
    // x runs from 0 to 20 (see isValidCoordinate), so each row has 21 slots. Example: 170 gives
    // (2,8).
    return new int[]{flatCoordinate % 21, flatCoordinate / 21};
  }
  /**
   * Converts x,y coordinates to a flat coordinate
   */
  public static int xyToFlat(int x, int y) {
    // There is no range check. x = -1 lands on x = 20 of the row above, e.g. xyToFlat(-1, 6) =
    // 125, which is (20,5). A negative result simply finds nothing in the map.
    return y * 21 + x;
  }

  /**
   * Iterates through all board objects and applies the given action to each.
   *
   * @param action BiConsumer that takes coordinate and BoardObject as parameters
   */
  public void forEach(BiConsumer<Integer, BoardObject> action) {
    board.forEach(action);
  }

  /**
   * Returns a formatted string representation of all board objects.
   * Objects are sorted by coordinate and displayed with their x,y coordinates
   * and string representation. Useful for debugging and board visualization.
   *
   * @return Multi-line string showing all board objects with coordinates
   */
  @Override
  public String toString() {
    // Sorting the flat keys orders by y first and then x, because x stays below 21.
    Integer[] coords = board.keySet().toArray(Integer[]::new);
    Arrays.sort(coords);
    return Arrays.stream(coords)
        .map(coord -> "[ %2d | %2d ] %s".formatted(Board.flatToXY(coord)[0], Board.flatToXY(coord)[1], board.get(coord)))
        .collect(Collectors.joining("\n"));
  }

  /**
   * Counts all placed objects for a specific player grouped by object type.
   * Only counts Placeable objects (settlements, cities, roads) belonging to the specified player.
   * Resource fields are excluded from this count.
   *
   * @param playerId The player ID to count objects for
   * @return Map with PlaceableType as keys and count (Long) as values
   */
  Map<PlaceableType, Long> countPlacedObjectsForPlayer(int playerId) {
    // Resource fields are not Placeable, so they never count. Types with zero objects get no
    // entry.
    return board.values()
        .stream()
        .filter(boardObj -> boardObj instanceof Placeable && ((Placeable) boardObj).playerId() == playerId)
        .map(placeable -> (Placeable) placeable)
        .collect(Collectors.groupingBy(Placeable::placeableType, Collectors.counting()));
  }

  /**
   * Gets all unique player IDs that have placed objects on the board.
   *
   * @return Set of all player IDs that have objects on the board
   */
  Set<Integer> distinctPlayerIDs() {
    return board.values()
        .stream()
        .filter(boardObj -> boardObj instanceof Placeable)
        .map(placeable -> ((Placeable) placeable).playerId())
        .collect(Collectors.toSet());
  }

  /**
   * Gets all coordinates where a player has placed roads on the board.
   *
   * @param playerId The player ID to find road coordinates for
   * @return List of coordinates where the player has roads
   */
  List<Integer> getRoadCoordinatesForPlayer(int playerId) {

    // The result follows map insertion order, not coordinate order.
    return board.entrySet()
        .stream()
        .filter(entry -> entry.getValue() instanceof Placeable)
        .filter(entry -> ((Placeable) entry.getValue()).placeableType() == PlaceableType.ROAD &&
                        ((Placeable) entry.getValue()).playerId() == playerId)
        .map(entry -> entry.getKey())
        .collect(Collectors.toList());
  }

  /**
   * Validates if a coordinate is valid for placing a specific object type.
   * Different coordinates support different placement types (settlements/cities vs roads).
   *
   * @param objectType The type of object to be placed (SETTLEMENT, CITY, or ROAD)
   * @param x The x coordinate on the board
   * @param y The y coordinate on the board
   * @return true if the object type can be placed at the given coordinate, false otherwise
   */
  boolean isValidCoordinate(PlaceableType objectType, int x, int y) {

    // Corners lie only on even x. Odd x holds slanted road slots on rows that are multiples of 3.
    // An x outside the listed cases falls through to false. Example: (4,2) is the road between
    // corners (4,1) and (4,3).
    switch (x) {
      case 4,8,12,16 -> {
        switch(y) {
          case 1,3,7,9,13,15 -> {
            return objectType == PlaceableType.SETTLEMENT || objectType == PlaceableType.CITY;
          }
          case 2,8,14 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
      case 6,10,14 -> {
        switch(y) {
          case 0,4,6,10,12,16 -> {
            return objectType == PlaceableType.SETTLEMENT || objectType == PlaceableType.CITY;
          }
          case 5,11 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
      case 2,18 -> {
        switch(y) {
          case 4,6,10,12 -> {
            return objectType == PlaceableType.SETTLEMENT || objectType == PlaceableType.CITY;
          }
          case 5,11 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
      case 0,20 -> {
        switch(y) {
          case 7,9 -> {
            return objectType == PlaceableType.SETTLEMENT || objectType == PlaceableType.CITY;
          }
          case 8 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
      //nur Roads
      case 5,7,9,11,13,15 -> {
        switch(y) {
          case 0,3,6,9,12,15 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }

      case 3,17 -> {
        switch(y) {
          case 3,6,9,12 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
      case 19,1 -> {
        switch(y) {
          case 6,9 -> {
            return objectType == PlaceableType.ROAD;
          }
          default -> {
            return false;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks if a player can still place another object of the specified type.
   * Each player has limited quantities: 5 Settlements, 15 Roads, and 4 Cities.
   *
   * @param playerId The player ID to check object availability for
   * @param objectType The type of object to check availability for
   * @return true if the player can still place another object of this type
   */
  boolean isObjectTypeAvailable(int playerId, PlaceableType objectType) {
    // Types with no placed object are absent from the map, hence the getOrDefault calls. A city
    // put on its settlement's coordinate replaces it and so frees one settlement slot.
    Map<PlaceableType, Long> occurencesPerType = countPlacedObjectsForPlayer(playerId);

    return switch(objectType) {
      case SETTLEMENT -> occurencesPerType.getOrDefault(PlaceableType.SETTLEMENT, 0L) < 5;
      case CITY -> occurencesPerType.getOrDefault(PlaceableType.CITY, 0L) < 4;
      case ROAD -> occurencesPerType.getOrDefault(PlaceableType.ROAD, 0L) < 15;
      // Any other PlaceableType is never available.
      default -> false;
    };
  }

  /**
   * Validates if a player can build or upgrade an object at the specified coordinate.
   * - Empty coordinates allow settlements and roads, but no cities
   * - Coordinates with existing objects only allow city upgrades from own settlements
   * - Throws CatanBuildException for invalid building attempts
   *
   * @param playerId The player attempting to build
   * @param objectType The type of object they want to build
   * @param coordinate The target coordinate for building
   * @return true if building is allowed
   * @throws CatanBuildException if building is not allowed at the coordinate
   */
  boolean isAllowedToBuildAt(int playerId, PlaceableType objectType, int coordinate) throws CatanBuildException{
    // An empty coordinate takes anything but a CITY. An occupied one only takes a CITY over the
    // player's own SETTLEMENT. This method never returns false; every refusal is thrown.
    Placeable current = (Placeable) board.get(coordinate);

    if (current == null) {
      if (objectType == PlaceableType.CITY) {
        throw new CatanBuildException("Um eine CITY bauen zu können, muss ein SETTLEMENT vorhanden sein cor: " +  flatToXY(coordinate)[0] + flatToXY(coordinate)[1]);
      }
      return true;

    }
    else if(current.playerId() == playerId && current.placeableType() == PlaceableType.SETTLEMENT && objectType == PlaceableType.CITY) {
      return true;
    } else {
      if (objectType == PlaceableType.CITY) {
        throw new CatanBuildException("Es kann nur eine EIGENE SIEDLUNG zur CITY gemacht werden. Die Koordinaten sind: x: " + flatToXY(coordinate)[0] + " y: " + flatToXY(coordinate)[1]);
      } else {
       throw new CatanBuildException("ROADs und SIEDLUNGEN dürfen nur auf freie Koordinaten gebaut werden. Die Koordinaten sind: x: " + flatToXY(coordinate)[0] + " y: " + flatToXY(coordinate)[1]);
      }
    }
  }

  /**
   * Validates compliance with initial placement rules for the first 4 objects per player.
   * Players must place in this order:
   * 1. First Settlement
   * 2. First Road
   * 3. Second Settlement
   * 4. Second Road
   *
   * @param playerId The player placing the object
   * @param objectType The type of object being placed
   * @return true if the object placement follows the initial placement rules
   */
  boolean isOneOfTheFirst4ObjectsCheck(int playerId, PlaceableType objectType) {
    // Check if the player has already placed the first 4 objects
    Map<PlaceableType, Long> placedCount = countPlacedObjectsForPlayer(playerId);
    // Allowed order by (settlements, roads): (0,0) settlement, (1,0) road, (1,1) settlement, (2,1)
    // road. Any other count, including any with a city, returns true for every type.
    long roadsCount = placedCount.getOrDefault(PlaceableType.ROAD, 0L);
    long settlementsCount = placedCount.getOrDefault(PlaceableType.SETTLEMENT, 0L);
    long citysCount = placedCount.getOrDefault(PlaceableType.CITY, 0L);

    //wenn es die erste oder dritte ist muss es Siedlung sein
    if ((settlementsCount == 0 && roadsCount == 0 && citysCount == 0) || (settlementsCount == 1 && roadsCount == 1 && citysCount == 0)) {
      return objectType ==PlaceableType.SETTLEMENT;
    }
    //wenn es die zweite oder vierte ist muss es road sein
    else if ((settlementsCount == 1 && roadsCount == 0 && citysCount == 0) || (settlementsCount == 2 && roadsCount == 1 && citysCount == 0)) {
      return  objectType ==PlaceableType.ROAD;
    }

    // Default case: if not one of the first four objects
    return true;
  }

  /**
   * Validates if a player can place a road at the specified coordinate.
   * Players with fewer than 2 settlements may place roads anywhere; otherwise the road
   * must be next to one of the player's own objects.
   *
   * @param playerId The player attempting to place the road
   * @param coordinate The target coordinate for road placement
   * @return true if road placement is allowed, false otherwise
   */
  boolean isRoadAvailable(int playerId, int coordinate) {

    int[] coords = flatToXY(coordinate);
    int x = coords[0];
    int y = coords[1];

    //hat der Player weniger als zwei Settlements, ist keine Anbindung nötig
    long settlementsCount = countPlacedObjectsForPlayer(playerId).getOrDefault(PlaceableType.SETTLEMENT, 0L);
    // Below two own settlements, no connection is required.
    if (settlementsCount < 2) {
      return true;
    }

    //Ausrichtung der angrenzenden Koordinaten bestimmen
    boolean mercedesLogo;

    // Picks the edge layout of a corner. True means one edge straight above at (x, y-1) and two
    // beside it at (x±1, y). False means two edges above at (x±1, y-1) and one below at (x, y+1).
    // Example: corner (6,0) is true with edges (5,0) and (7,0); corner (6,4) is false with edges
    // (5,3), (7,3) and (6,5).
    mercedesLogo = (x % 4 == 0) ? y % 6 != 1 : y % 6 == 0;

    // Prüfen, ob an den Nachbarkoordinaten ein eigenes Objekt steht
    int[] pair1 = new int[2];
    int[] pair2 = new int[2];
    int[] pair3 = new int[2];

    // These offsets are the three edge slots of a corner, matching the corner rows accepted by
    // isValidCoordinate.
    if (mercedesLogo) {
      pair1[0] = x;
      pair1[1] = y - 1;
      pair2[0] = x - 1;
      pair2[1] = y;
      pair3[0] = x + 1;
      pair3[1] = y;
    } else {
      pair1[0] = x - 1;
      pair1[1] = y - 1;
      pair2[0] = x + 1;
      pair2[1] = y - 1;
      pair3[0] = x;
      pair3[1] = y + 1;
    }

    int[][] pairs = {pair1, pair2, pair3};
    for (int[] pair : pairs) {
      int pairX = pair[0];
      int pairY = pair[1];
      Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
      if (object != null && object.playerId() == playerId) {
        //eigenes Objekt angrenzend
        return true;
      }
    }
    return false;
  }

  /**
   * Validates if a location is far enough from other objects for new settlement placement.
   * Checks the three coordinates two steps away for any existing object.
   *
   * @param coordinate The coordinate where a new settlement/city is to be placed
   * @return true if none of the checked coordinates is occupied
   */
  boolean isSettlementOrCityFarEnoughAway(int coordinate) {
    // überprüft ob an den drei Punkten im Abstand von zwei Schritten
    // jeweils ein Objekt steht. Dabei ist es egal welcher Spieler diese gehört

    int[] coords = flatToXY(coordinate);
    int x = coords[0];
    int y = coords[1];

    boolean mercedesLogo;

    // Same corner orientation as in isRoadAvailable. Here the offsets reach the three neighbouring
    // corners one edge away, so a corner is free only if every adjacent corner is empty. Example:
    // corner (6,4) checks (4,3), (8,3) and (6,6). Objects of any player block; the edges in
    // between are not looked at.
    mercedesLogo = (x % 4 == 0) ? y % 6 != 1 : y % 6 == 0;

    int[] pair1 = new int[2];
    int[] pair2 = new int[2];
    int[] pair3 = new int[2];

    if (mercedesLogo) {
      pair1[0] = x;
      pair1[1] = y - 2;
      pair2[0] = x - 2;
      pair2[1] = y + 1;
      pair3[0] = x + 2;
      pair3[1] = y + 1;
    } else {
      pair1[0] = x - 2;
      pair1[1] = y - 1;
      pair2[0] = x + 2;
      pair2[1] = y - 1;
      pair3[0] = x;
      pair3[1] = y + 2;
    }

    int[][] pairs = {pair1, pair2, pair3};
    for (int[] pair : pairs) {
      int checkCoord = xyToFlat(pair[0],pair[1]);
      BoardObject object = board.get(checkCoord);
      if (object != null) {
        //es existiert bereits ein Objekt an der Koord
        return false;
      }
    }
    return true;
  }

  /**
   * Validates if a road can be attached at the specified coordinate.
   * If the player has exactly one road, the new road must be attached to the settlement
   * that has no road yet. Otherwise the road must be next to an own object.
   *
   * @param playerId The player attempting to attach the road
   * @param coordinate The coordinate where the road is to be placed
   * @return true if attachment is possible, false otherwise
   * @throws CatanBuildException if attachment is not possible according to game rules
   */
  boolean isAttachPossible(int playerId, int coordinate) throws CatanBuildException {

    int[] coords = flatToXY(coordinate);
    int x = coords[0];
    int y = coords[1];

    boolean mercedesLogo;

    //Anzahl der Straßen des Spielers
    long occurencesPerType = countPlacedObjectsForPlayer(playerId).getOrDefault(PlaceableType.ROAD, 0L);

    // Exactly one own road is the opening state between first and second road. This branch needs
    // at least two own settlements; with fewer, get(i) throws IndexOutOfBoundsException. The
    // settlements come in map insertion order, so the first-placed one is checked first.
    if (occurencesPerType == 1) {
      //Koordinaten der eigenen Settlements
      List<Integer> settlementCoords = board.entrySet()
          .stream()
          .filter(entry -> entry.getValue() instanceof Placeable)
          .filter(entry -> ((Placeable) entry.getValue()).placeableType() == PlaceableType.SETTLEMENT &&
                          ((Placeable) entry.getValue()).playerId() == playerId)
          .map(entry -> entry.getKey())
          .collect(Collectors.toList());

      //inital für die beiden anfänglichen settlements
      for (int i = 0; i < 2; i++) {
        // With two settlements counted, isRoadAvailable skips its shortcut and reports whether an
        // own object sits on one of this settlement's three edges. False means the settlement
        // still lacks a road.
        boolean rueckgabe = isRoadAvailable(playerId, settlementCoords.get(i));
        if (!rueckgabe) {
          //an diesem Settlement hängt noch keine Straße - die neue Straße muss hier angebaut werden
          int[] coordsSettlement = flatToXY(settlementCoords.get(i));
          int xSettlement = coordsSettlement[0];
          int ySettlement = coordsSettlement[1];

          mercedesLogo = (xSettlement % 4 == 0) ? ySettlement % 6 != 1 : ySettlement % 6 == 0;

            // Prüfen, ob die neue Straße am Settlement liegt
            int[] pair1 = new int[2];
            int[] pair2 = new int[2];
            int[] pair3 = new int[2];

            if (mercedesLogo) {
              pair1[0] = xSettlement;
              pair1[1] = ySettlement - 1;
              pair2[0] = xSettlement - 1;
              pair2[1] = ySettlement;
              pair3[0] = xSettlement + 1;
              pair3[1] = ySettlement;
            } else {
              pair1[0] = xSettlement - 1;
              pair1[1] = ySettlement - 1;
              pair2[0] = xSettlement + 1;
              pair2[1] = ySettlement - 1;
              pair3[0] = xSettlement;
              pair3[1] = ySettlement + 1;
            }

            int[][] pairs = {pair1, pair2, pair3};
            for (int[] pair : pairs) {
              int pairX = pair[0];
              int pairY = pair[1];
              if (pairX == x && pairY == y) {
                //gehöriges settlement angebaut
                return true;
              }
            }
            // The first settlement without a road decides. A road anywhere else is refused, even
            // next to another own object. If both settlements already have roads, the method falls
            // through and returns false.
            throw new CatanBuildException("Die zweite Strasse muss am zweiten Settlement sein. Die Koordinaten der Road sind  x: " + flatToXY(coordinate)[0] +  " y: " + flatToXY(coordinate)[1]);
        }
      } return false;
    } else {

      // Anbindung an Straße checken
      int[] pair1 = new int[2];
      int[] pair2 = new int[2];
      int[] pair3 = new int[2];
      int[] pair4 = new int[2];
      int[] pair5 = new int[2];
      int[] pair6 = new int[2];

      // Even x holds vertical roads. Their end corners are (x, y-1) and (x, y+1), and the other
      // four slots are the roads meeting at those corners. Example: road (4,2) connects (4,1) and
      // (4,3), and touches roads (5,0), (3,3) and (5,3).
      if (x % 2 == 0) {
        pair1[0] = x - 1;
        pair1[1] = y - 2;
        pair2[0] = x + 1;
        pair2[1] = y - 2;
        pair3[0] = x - 1;
        pair3[1] = y + 1;
        pair4[0] = x + 1;
        pair4[1] = y + 1;
        pair5[0] = x;
        pair5[1] = y - 1;
        pair6[0] = x;
        pair6[1] = y + 1;
      } else {
         // Odd x holds slanted roads, and this flag tells which way the road tilts. When true, the
         // end corners are (x-1, y+1) and (x+1, y); example: road (5,0) joins (4,1) and (6,0).
         // When false, they are (x+1, y+1) and (x-1, y); example: road (5,3) joins (6,4) and
         // (4,3).
         boolean vonUntenNachOben =  (x % 4 == 1) ? y % 6 == 0 : y % 6 != 0;
        if (vonUntenNachOben) {
          pair1[0] = x + 1;
          pair1[1] = y - 1;
          pair2[0] = x + 2;
          pair2[1] = y;
          pair3[0] = x - 2;
          pair3[1] = y;
          pair4[0] = x - 1;
          pair4[1] = y + 2;
          pair5[0] = x - 1;
          pair5[1] = y + 1;
          pair6[0] = x + 1;
          pair6[1] = y;
        } else {
          pair1[0] = x - 1;
          pair1[1] = y - 1;
          pair2[0] = x - 2;
          pair2[1] = y;
          pair3[0] = x + 2;
          pair3[1] = y;
          pair4[0] = x + 1;
          pair4[1] = y + 2;
          pair5[0] = x + 1;
          pair5[1] = y + 1;
          pair6[0] = x - 1;
          pair6[1] = y;
        }
      }

      int[][] pairs = {pair1, pair2, pair3, pair4, pair5, pair6};
      for (int[] pair : pairs) {
        int pairX = pair[0];
        int pairY = pair[1];
        Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
        if (object != null && object.playerId() == playerId) {
          //eigenes Objekt angrenzend
          return true;
        }
      }
    }
    //kein eigenes angrenzendes Objekt gefunden
    throw new CatanBuildException("Man kann nur Straßen an eigene SETTLEMENTS, CITIES oder ROADS anbauen. Fehler bei den Koordinaten: x: " + flatToXY(coordinate)[0] +  " y: " + flatToXY(coordinate)[1]);
  }

  /**
   * Calculates the longest contiguous road for each player on the board.
   * Starts a search from every road of the player and keeps the longest path found.
   *
   * @return Map with player ID as keys and their longest road length as values
   */
  Map<Integer, Integer> getLongestRoadPerPlayerId() {

    // Every player with any placed object gets an entry. A player without roads maps to 0.
    Set<Integer> playerIDs = distinctPlayerIDs();

    Map<Integer, Integer> laengeDerLaengstenStrasseProPlayerID = new HashMap<>(); //hier als Zahl abspeichern

    for (int playerID : playerIDs) {
      List<Integer> roadCoordinates = getRoadCoordinatesForPlayer(playerID); //holt alle coordinaten von roads
      //von jeder road aus wird die längste zusammenhängende Straße gesucht
      int bisherLaengsteStraße = 0;
      for (int coordinate : roadCoordinates) {
        int[] xy = flatToXY(coordinate);
        // The path holds only roads, never corners, so its length is the road count. Every own
        // road is tried as a start because a single search returns just one side.
        bisherLaengsteStraße = Math.max(bisherLaengsteStraße, startAtTheBeginningRoad(xy[0], xy[1], playerID).length);
      }
      laengeDerLaengstenStrasseProPlayerID.put(playerID, bisherLaengsteStraße);
    }
    return laengeDerLaengstenStrasseProPlayerID;
  }

  /**
   * Starts a pathfinding algorithm from a given road to find the longest road segment.
   * Searches in both directions to determine the longest road path from a starting coordinate.
   * Accounts for other players' buildings that interrupt the road.
   *
   * @param x The x coordinate to start the search from
   * @param y The y coordinate to start the search from
   * @param playerID The player ID whose roads are being followed
   * @return 2-dimensional array representing the longest path found, with each sub-array containing [x, y] coordinates
   */
  int[][] startAtTheBeginningRoad(int x, int y, int playerID) {

    // von dieser Koordinate ausgehend wird in beide Richtungen nach
    // Straßen gesucht und die längste zurückgegeben

    int[] pair1 = new int[2];
    int[] pair2 = new int[2];
    int[] pair3 = new int[2];
    int[] pair4 = new int[2];
    int[] pair5 = new int[2];
    int[] pair6 = new int[2];

    boolean fremdesSettlementOderCITYPair1 = false;
    boolean fremdesSettlementOderCITYPair2 = false;

    // The starting road is always part of the path. If both ends are blocked, the result has
    // length 1.
    int[][] array = new int[0][2];

    array = addToPairs(x,y,array); //default Fall
    // pair1 and pair2 are the road's two end corners. pair3 and pair4 are the other roads at
    // pair1, and pair5 and pair6 are the other roads at pair2. Example: road (5,3) has pair1 (6,4)
    // with roads (7,3) and (6,5), and pair2 (4,3) with roads (4,2) and (3,3).
    if (x % 2 == 0) {
      pair1[0] = x;
      pair1[1] = y - 1;
      pair2[0] = x;
      pair2[1] = y + 1;
      pair3[0] = x - 1;
      pair3[1] = y - 2;
      pair4[0] = x + 1;
      pair4[1] = y - 2;
      pair5[0] = x - 1;
      pair5[1] = y + 1;
      pair6[0] = x + 1;
      pair6[1] = y + 1;
    } else {
      boolean vonUntenNachOben =  (x % 4 == 1) ? y % 6 == 0 : y % 6 != 0;
      if (vonUntenNachOben) {
        pair1[0] = x - 1;
        pair1[1] = y + 1;
        pair2[0] = x + 1;
        pair2[1] = y;
        pair3[0] = x - 2;
        pair3[1] = y;
        pair4[0] = x - 1;
        pair4[1] = y + 2;
        pair5[0] = x + 1;
        pair5[1] = y - 1;
        pair6[0] = x + 2;
        pair6[1] = y;
      } else {
        pair1[0] = x + 1;
        pair1[1] = y + 1;
        pair2[0] = x - 1;
        pair2[1] = y;
        pair3[0] = x + 2;
        pair3[1] = y;
        pair4[0] = x + 1;
        pair4[1] = y + 2;
        pair5[0] = x - 1;
        pair5[1] = y - 1;
        pair6[0] = x - 2;
        pair6[1] = y;
      }
    }
    // Only the two end corners decide whether a direction is cut off. A foreign settlement or city
    // blocks it; an empty corner or an own building does not.
    int[][] pairs = {pair1,pair2};

    for (int[] pair : pairs) {
      int pairX = pair[0];
      int pairY = pair[1];
      Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
      //wenn ein anderer Spieler dort gebaut hat, ist die Straße in dieser Richtung unterbrochen
      boolean fremdesSettlementOderCITY = object != null && object.playerId() != playerID;

      if (pairX == pair1[0] && pairY == pair1[1]) {
        fremdesSettlementOderCITYPair1 = fremdesSettlementOderCITY;

      } else {
        fremdesSettlementOderCITYPair2 = fremdesSettlementOderCITY;
      }
    }
    if (fremdesSettlementOderCITYPair1 == true && fremdesSettlementOderCITYPair2 == true) {
      //wenn bei beiden pairs die settlements von ANDEREN playerIds sind, dann wirds so retrunt
      return array;
    } else if (fremdesSettlementOderCITYPair1 == false && fremdesSettlementOderCITYPair2 == true) {
      //wenn nur pair1 nicht blockiert ist, geht die Suche hier weiter
      return checkRoadOnPair3Pair4(array, playerID, pair1, pair3, pair4);
    } else if (fremdesSettlementOderCITYPair1 == true && fremdesSettlementOderCITYPair2 == false) {
      //wenn nur pair2 nicht blockiert ist dann hier
      return checkRoadOnPair5Pair6(array, playerID, pair2, pair5, pair6);
    } else {
      //wenn keiner blockiert ist -- geht hier in beide Richtungen weiter
      int[][] arrayPair3Pair4 = checkRoadOnPair3Pair4(array, playerID, pair1, pair3, pair4);
      int[][] arrayPair5Pair6 = checkRoadOnPair5Pair6(array, playerID, pair2, pair5,pair6);

      // The two sides are searched separately, and only the longer one is returned, so the result
      // is the start road plus one side. On equal length the pair1 side wins.
      if (arrayPair3Pair4.length > arrayPair5Pair6.length) {
        return arrayPair3Pair4;
      } else if( arrayPair3Pair4.length < arrayPair5Pair6.length) {
        return arrayPair5Pair6;
      } else {
        return arrayPair3Pair4;
      }
    }
  }

  /**
   * Recursively passes through adjacent roads for pathfinding.
   * This method checks if there are unobstructed roads from a coordinate and continues
   * the search in the free direction except the one that was just traversed.
   *
   * @param array Current road path being built up
   * @param playerID The player ID whose roads are being followed
   * @param nichtZuPruefendesSettlementX The x coordinate of the corner that must not be checked again
   * @param nichtZuPruefendesSettlementY The y coordinate of the corner that must not be checked again
   * @param x Current x coordinate position
   * @param y Current y coordinate position
   * @return Extended road path array with newly found road segments
   */
  int[][] passThroughAdjacentStreetsRecursively(int[][] array, int playerID, int nichtZuPruefendesSettlementX, int nichtZuPruefendesSettlementY, int x, int y) {
    //checkt wenn eine straße durchgeht und kein settlement ist und rekursiv weitersucht

    int pair1[] = new int[2];
    int pair2[] = new int[2];
    int pair3[] = new int[2];
    int pair4[] = new int[2];
    int pair5[] = new int[2];
    int pair6[] = new int[2];

    boolean fremdesSettlementOderCITYPair1 = false;
    boolean fremdesSettlementOderCITYPair2 = false;

    if (x % 2 == 0) {
      pair1[0] = x;
      pair1[1] = y - 1;
      pair2[0] = x;
      pair2[1] = y + 1;
      pair3[0] = x - 1;
      pair3[1] = y - 2;
      pair4[0] = x + 1;
      pair4[1] = y - 2;
      pair5[0] = x - 1;
      pair5[1] = y + 1;
      pair6[0] = x + 1;
      pair6[1] = y + 1;
    } else {
      boolean vonUntenNachOben =  (x % 4 == 1) ? y % 6 == 0 : y % 6 != 0;
      if (vonUntenNachOben) {
        pair1[0] = x - 1;
        pair1[1] = y + 1;
        pair2[0] = x + 1;
        pair2[1] = y;
        pair3[0] = x - 2;
        pair3[1] = y;
        pair4[0] = x - 1;
        pair4[1] = y + 2;
        pair5[0] = x + 1;
        pair5[1] = y - 1;
        pair6[0] = x + 2;
        pair6[1] = y;
      } else {
        pair1[0] = x + 1;
        pair1[1] = y + 1;
        pair2[0] = x - 1;
        pair2[1] = y;
        pair3[0] = x + 2;
        pair3[1] = y;
        pair4[0] = x + 1;
        pair4[1] = y + 2;
        pair5[0] = x - 1;
        pair5[1] = y - 1;
        pair6[0] = x - 2;
        pair6[1] = y;
      }
    }

    int pairs[][] = {pair1,pair2};
    for (int[] pair : pairs) {
      int pairX = pair[0];
      int pairY = pair[1];
      Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
      boolean fremdesSettlementOderCITY = false;

      // The corner the search arrived through is treated as blocked, so the recursion never walks
      // back over it. Since the current road touches that corner, normally only the far end stays
      // open.
      if (pairX == nichtZuPruefendesSettlementX && pairY == nichtZuPruefendesSettlementY) {
        //wenn ausgehend vom settlement die Pfade gezählt werden sollen, darf das settlement nicht nochmal hier gemessen werden
        fremdesSettlementOderCITY = true;
      } else if (object != null && object.playerId() != playerID) {
        //bei anderen playern wird es übersprungen
        fremdesSettlementOderCITY = true;
      }

      if (pairX == pair1[0] && pairY == pair1[1]) {
        fremdesSettlementOderCITYPair1 = fremdesSettlementOderCITY;

      } else {
        fremdesSettlementOderCITYPair2 = fremdesSettlementOderCITY;
      }
    }
    if (fremdesSettlementOderCITYPair1 == true && fremdesSettlementOderCITYPair2 == true) {
      return array;
    } else if (fremdesSettlementOderCITYPair1 == false && fremdesSettlementOderCITYPair2 == true) {
      // Only pair1's side is still open, so the search continues past pair1's roads.
      return checkRoadOnPair3Pair4(array, playerID, pair1, pair3, pair4);
    } else if (fremdesSettlementOderCITYPair1 == true && fremdesSettlementOderCITYPair2 == false) {
      return checkRoadOnPair5Pair6(array, playerID, pair2, pair5,pair6);
    } else {
      // Reached only when neither end is excluded or foreign; the path is returned as it is.
      return array;
    }
  }

  /**
   * Checks if a coordinate pair exists in the given array.
   *
   * @param x The x coordinate to search for
   * @param y The y coordinate to search for
   * @param pairs Array to search in
   * @return true if the pair exists in the array, false otherwise
   */
  boolean isPairInArray(int x, int y, int[][] pairs) {
    // This is a linear scan, and the order of pairs does not matter.
    for (int[] pair : pairs) {
      if (pair[0] == x && pair[1] == y) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds a coordinate pair to an existing array and returns the extended array.
   *
   * @param x The x coordinate to add
   * @param y The y coordinate to add
   * @param pairs The existing array to extend
   * @return New array with the added coordinate pair
   */
  int[][] addToPairs(int x, int y, int[][] pairs) {
    // This is a shallow copy: a new outer array with the same inner pairs. The caller's array is
    // never changed, which lets sibling branches grow from the same prefix.
    int[][] newPairs = new int[pairs.length + 1][2];
    for (int i = 0; i < pairs.length; i++) {
      newPairs[i] = pairs[i];
    }
    newPairs[pairs.length] = new int[]{x, y};
    return newPairs;
  }

  /**
   * Checks for own roads on pairs 3 and 4 and continues pathfinding recursively.
   * If both pairs hold new own roads, both branches are explored and the longer one is kept.
   *
   * @param array Current road path being built up
   * @param playerID The player ID whose roads are being followed
   * @param pair1 Reference coordinate for exclusion from recursive search
   * @param pair3 First pair to check for own roads
   * @param pair4 Second pair to check for own roads
   * @return Extended road path based on the longest branch found
   */
  int[][] checkRoadOnPair3Pair4(int[][] array, int playerID, int[] pair1, int[] pair3, int[] pair4) {
    int[][] pairsRoad = {pair3,pair4};
    boolean neueRoadAufPair3 = false;
    boolean neueRoadAufPair4 = false;

    for (int[] pair : pairsRoad) {
      int pairX = pair[0];
      int pairY = pair[1];
      Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
      // The object at pair3 or pair4 is not checked to be a ROAD; these are edge slots. The
      // isPairInArray test keeps a road from being counted twice. It also ends the recursion when
      // roads form a ring.
      boolean neueRoadAufPair = object != null && object.playerId() == playerID && !isPairInArray(pairX, pairY, array);

      if (pairX == pair3[0] && pairY == pair3[1]) {
        neueRoadAufPair3  = neueRoadAufPair;

      } else {
        neueRoadAufPair4  = neueRoadAufPair;
      }
    }

    if (neueRoadAufPair3 == true && neueRoadAufPair4 == true) {

      // Each branch gets its own extended copy of the path, so roads found in one branch never
      // block the other. On a tie, pair3 wins.
      int[][] arrayPair3 = passThroughAdjacentStreetsRecursively(addToPairs(pair3[0],pair3[1], array), playerID, pair1[0], pair1[1], pair3[0], pair3[1]);
      int[][] arrayPair4 = passThroughAdjacentStreetsRecursively(addToPairs(pair4[0],pair4[1], array), playerID, pair1[0], pair1[1], pair4[0], pair4[1]);
      if (arrayPair3.length >= arrayPair4.length) {
        return arrayPair3;
      } else return arrayPair4;

    } else if (neueRoadAufPair3 == true && neueRoadAufPair4 == false) {
      array = addToPairs(pair3[0],pair3[1], array);
      return array = passThroughAdjacentStreetsRecursively(array, playerID, pair1[0], pair1[1], pair3[0], pair3[1]);
    } else if (neueRoadAufPair3 == false && neueRoadAufPair4  == true) {
      array = addToPairs(pair4[0],pair4[1], array);
      return array = passThroughAdjacentStreetsRecursively(array, playerID, pair1[0], pair1[1], pair4[0], pair4[1]);
    } else {
      //array bleibt unverändert
      return array;
    }
  }

  /**
   * Checks for own roads on pairs 5 and 6 and continues pathfinding recursively.
   * If both pairs hold new own roads, both branches are explored and the longer one is kept.
   *
   * @param array Current road path being built up
   * @param playerID The player ID whose roads are being followed
   * @param pair2 Reference coordinate for exclusion from recursive search
   * @param pair5 First pair to check for own roads
   * @param pair6 Second pair to check for own roads
   * @return Extended road path based on the longest branch found
   */
  int[][] checkRoadOnPair5Pair6(int[][] array, int playerID, int[] pair2, int[] pair5, int[] pair6) {
    int[][] pairsRoad = {pair5,pair6};
    boolean neueRoadAufPair5 = false;
    boolean neueRoadAufPair6 = false;


    for (int[] pair : pairsRoad) {
      int pairX = pair[0];
      int pairY = pair[1];
      Placeable object = (Placeable) board.get(xyToFlat(pairX, pairY));
      boolean neueRoadAufPair = object != null && object.playerId() == playerID && !isPairInArray(pairX, pairY, array);

      if (pairX == pair5[0] && pairY == pair5[1]) {
        neueRoadAufPair5  = neueRoadAufPair;

      } else {
        neueRoadAufPair6  = neueRoadAufPair;
      }
    }

    if (neueRoadAufPair5 == true && neueRoadAufPair6 == true) {

      // Mirrors checkRoadOnPair3Pair4 for the pair2 side. Each branch gets its own copy, and on a
      // tie pair5 wins.
      int[][] arrayPair5 = passThroughAdjacentStreetsRecursively(addToPairs(pair5[0],pair5[1], array), playerID, pair2[0], pair2[1], pair5[0], pair5[1]);
      int[][] arrayPair6 = passThroughAdjacentStreetsRecursively(addToPairs(pair6[0],pair6[1], array), playerID, pair2[0], pair2[1], pair6[0], pair6[1]);
      if (arrayPair5.length >= arrayPair6.length) {
        return arrayPair5;
      } else return arrayPair6;

    } else if (neueRoadAufPair5 == true && neueRoadAufPair6 == false) {
      array = addToPairs(pair5[0],pair5[1], array);
      return array = passThroughAdjacentStreetsRecursively(array, playerID, pair2[0], pair2[1], pair5[0], pair5[1]);
    } else if (neueRoadAufPair5 == false && neueRoadAufPair6  == true) {
      array = addToPairs(pair6[0],pair6[1], array);
      return array = passThroughAdjacentStreetsRecursively(array, playerID, pair2[0], pair2[1], pair6[0], pair6[1]);
    } else {
      //array bleibt unverändert
      return array;
    }
  }
}
