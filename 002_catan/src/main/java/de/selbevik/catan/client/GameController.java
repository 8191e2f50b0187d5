/*
 * Drives the JavaFX game screen: it sends the player's commands to the server through
 * `client.getServer()` and applies the `GameUpdate`s passed to `updateGame` to the board and the
 * statistics panels. Board contents are kept in maps keyed by flat board coordinate, one pair for
 * confirmed objects and one pair for translucent placement previews, and every object is drawn as
 * a `StackPane` positioned by margins inside `paneBoard`. Hexagon size lives in `hexHeight`, which
 * `reRenderBoard` recomputes from the wrapper pane on every resize before redrawing everything.
 * Previews come from the server's list of free positions, and clicking one sends a build action.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.exceptions.CatanException;
import de.selbevik.catan.game.Board;
import de.selbevik.catan.game.BoardObject;
import de.selbevik.catan.game.Placeable;
import de.selbevik.catan.game.PlaceableType;
import de.selbevik.catan.game.ResourceField;
import de.selbevik.catan.game.ResourceType;
import de.selbevik.catan.game.actions.ActionType;
import de.selbevik.catan.game.actions.BuildAction;
import de.selbevik.catan.game.actions.SimpleGameAction;
import de.selbevik.catan.game.updates.BoardUpdate;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.game.updates.StatsUpdate;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameController implements Initializable {

  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @FXML
  private BorderPane paneBoardWrapper;
  @FXML
  private StackPane paneBoard;

  // player statistics
  @FXML
  private HBox hboxPlayers;
  @FXML
  private HBox ownStats;

  // stats icons and buy actions
  @FXML
  private ImageView imgRoad;
  @FXML
  private ImageView imgSettlement;
  @FXML
  private ImageView imgCity;
  @FXML
  private ImageView imgResource;
  @FXML
  private ImageView imgLongRoad;
  @FXML
  private ImageView imgCard;

  @FXML
  private ImageView imgRoadBuy;
  @FXML
  private ImageView imgSettlementBuy;
  @FXML
  private ImageView imgCityBuy;
  @FXML
  private ImageView imgCardBuy;
  @FXML
  private ToggleGroup buyButtons;
  @FXML
  private ToggleButton btnBuyRoad;
  @FXML
  private ToggleButton btnBuySettlement;
  @FXML
  private ToggleButton btnBuyCity;
  @FXML
  private Label lbPlayerRoll;
  @FXML
  private Button btnReset;
  @FXML
  private Button btnWuerfel;
  @FXML
  private Button btnEndTurn;

  private GameClient client;

  private int activePlayerId = -1;
  private Map<Integer, OpponentStatsController> statsControllerForPerson = new HashMap<>();
  private PrivateStatsController ownStatsController;
  private Map<Integer, BoardObject> objectAtCoord = new LinkedHashMap<>();
  private Map<Integer, StackPane> paneAtCoord = new LinkedHashMap<>();
  private Map<Integer, Placeable> tempObjectAtCoord = new LinkedHashMap<>();
  private Map<Integer, StackPane> tempPaneAtCoord = new LinkedHashMap<>();
  private int hexHeight;

  /**
   * Registered on both the width and the height of the wrapper, so a window resize that changes
   * both dimensions triggers two full redraws.
   */
  private ChangeListener<Number> gameBoardResizeListener = new ChangeListener<Number>() {
    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
      logger.debug("changed board pane size to: %4d x %4d".formatted(paneBoardWrapper.widthProperty().intValue(), paneBoardWrapper.heightProperty().intValue()));
      reRenderBoard();
    }
  };

  GameController(GameClient client) {
    this.client = client;
    this.client.registerControllerForCallback(this);
  }

  /**
   * Runs after FXML injection: it prepares the stage, adds the own-stats panel, installs tooltips
   * and wires the resize, buy-toggle, reset and close handlers.
   */
  @Override
  public void initialize(URL location, ResourceBundle resources) {
    logger.debug("initializing %s".formatted(getClass().getSimpleName()));
    //load necessary fonts for displaying stats correctly
    Font.loadFont(getClass().getClassLoader().getResource(GuiResources.OCR_FONT_PATH).toExternalForm(),13);
    App.getPrimaryStage().setResizable(true);
    App.getPrimaryStage().setMaximized(true);

    // Besides maximizing, the stage is positioned and sized explicitly to the primary screen's
    // visual bounds, which exclude areas such as task bars.
    Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
    App.getPrimaryStage().setX(bounds.getMinX());
    App.getPrimaryStage().setY(bounds.getMinY());
    App.getPrimaryStage().setWidth(bounds.getWidth());
    App.getPrimaryStage().setHeight(bounds.getHeight());
    App.getPrimaryStage().show();

    // load own statistics section
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getClassLoader()
              .getResource("views/privateStatsView.fxml"));
      // The controller is created by hand with the local player's name and handed to the loader,
      // so the FXML must not declare its own controller.
      ownStatsController = new PrivateStatsController(client.getNameLocal());
      loader.setController(ownStatsController);
      loader.load();
      GridPane view = loader.getRoot();
      // Inserted at index 1 to sit after the first child already declared in the FXML; an
      // `ownStats` with no children would throw `IndexOutOfBoundsException` here.
      ownStats.getChildren().add(1, view);
    } catch (IOException e) {
      logger.error("could not load own statistics section: ", e);
    }

    // tool tips for actions
    Tooltip.install(imgRoadBuy, new Tooltip("benötigt 1x Sauerstoff und 1x Marswasser"));
    Tooltip.install(imgSettlementBuy, new Tooltip("benötigt 1x Geothermie , 1x Sauerstoff, 1x Marswasser und 1x roter Marmor"));
    Tooltip.install(imgCityBuy, new Tooltip("benötigt 2x Geothermie und 3x Mineralien"));
    Tooltip.install(imgCardBuy, new Tooltip("benötigt 1x Sauerstoff, 1x Marswasser und 1x Mineralien"));

    // tool tips for stats
    Tooltip.install(imgRoad, new Tooltip("Straßen"));
    Tooltip.install(imgSettlement, new Tooltip("Siedlungen"));
    Tooltip.install(imgCity, new Tooltip("Städte"));
    Tooltip.install(imgResource, new Tooltip("Ressourcen"));
    Tooltip.install(imgLongRoad, new Tooltip("längeste Straße"));
    Tooltip.install(imgCard, new Tooltip("Entwicklungskarten"));

    // Resizing redraws every board object, since all positions and sizes are derived from
    // `hexHeight`.
    paneBoardWrapper.heightProperty().addListener(this.gameBoardResizeListener);
    paneBoardWrapper.widthProperty().addListener(this.gameBoardResizeListener);

    //when a buy button is toggled, show the possible placements
    buyButtons.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
      // Clearing first means switching from one buy button to another replaces the old previews,
      // and deselecting (new value null) simply removes them.
      removeTemporaryPlaceables();
      if (newValue == btnBuyRoad) {
        showPossiblePlacementLocations(PlaceableType.ROAD);
      } else if (newValue == btnBuySettlement) {
        showPossiblePlacementLocations(PlaceableType.SETTLEMENT);
      } else if (newValue == btnBuyCity) {
        showPossiblePlacementLocations(PlaceableType.CITY);
      }
    });

    //button for restarting the game
    btnReset.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent t) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("SPIELNEUSTART");
        alert.setHeaderText("Spiel neu starten?");
        alert.setContentText("Die Spielrunde abbrechen und neu starten?");

        Optional<ButtonType> result = alert.showAndWait();
        // Closing the dialog without choosing yields an empty Optional, mapped to null, so only an
        // explicit OK restarts.
        if (result.orElse(null) == ButtonType.OK) {
          start();
        }
      }
    });

    //Show confirm dialog before closing window
    App.getPrimaryStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent event) {
        Alert alert = new Alert(Alert.AlertType.WARNING, "Wollen Sie das Spiel wirklich verlassen?");
        alert.initModality(Modality.NONE);
        alert.getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.YES);

        Optional<ButtonType> result = alert.showAndWait();
        // A failed disconnect is only logged; the application still exits.
        if (result.orElse(null) == ButtonType.YES) {
          //disconnect from server
          try {
            client.getServer().disconnect(client);
          } catch (RemoteException e) {
            logger.warn("could not properly disconnect from server:", e);
          }
          Platform.exit();
          System.exit(0);
        } else {
          // Consuming the close request keeps the window open.
          event.consume();
        }
      }
    });
  }

  /**
   * Asks the server to start a game; any exception, including a refusal, is only logged, and the
   * screen itself is reset later when the GAME_START notification arrives in `updateGame`.
   */
  @FXML
  private void start() {
    try {
      client.getServer().performAction(client, new SimpleGameAction(ActionType.GAME_START));
    } catch (Exception e) {
      logger.error("could not start game on server:", e);
    }
  }

  @FXML
  private void rollDice() {
    try {
      client.getServer().performAction(client, new SimpleGameAction(ActionType.ROLL));
      // Reached only when the call returns normally, so rolling is locked until the next
      // TURN_BEGIN for this player re-enables the button.
      btnWuerfel.disableProperty().set(true);
    } catch (RemoteException e) {
      logger.error("could not roll dice on server:", e);
    }
  }

  @FXML
  private void endTurn() {
    try {
      client.getServer().performAction(client, new SimpleGameAction(ActionType.TURN_END));
      // Previews are dropped only after the server accepted the end of the turn; a refusal leaves
      // them and the button untouched and shows the reason instead.
      removeTemporaryPlaceables();
      btnEndTurn.disableProperty().set(true);
    } catch (RemoteException e) {
      e.printStackTrace();
    } catch (CatanException e) {
      showRefusal(e);
    }
  }

  /**
   * Asks the server where this player may place the given type and draws one preview per returned
   * position, all owned by the local player's game-internal id.
   */
  private void showPossiblePlacementLocations(PlaceableType placeableType) {
    try {
      List<Integer> positions = client.getServer().getAvailablePlacementPositions(client, placeableType);
      logger.debug("can place %s at: %s".formatted(placeableType, positions));
      positions.forEach(pos -> {
        Placeable placeable = new Placeable(client.getGameInternalId(), placeableType);
        updateBoard(pos, placeable, true);
      });
    } catch (RemoteException e) {
      logger.error("could not retrieve possible placement positions from server:", e);
    }

  }

  /**
   * Undoes every preview: a permanent object that a preview had hidden becomes visible again and
   * the preview pane leaves the scene.
   */
  void removeTemporaryPlaceables() {
    // show the hidden board objects again and drop the temporary panes
    tempObjectAtCoord.forEach((idx, tempObject) -> {
      // Only coordinates that also hold a confirmed object had a pane hidden, so the others need
      // no restore.
      if (objectAtCoord.containsKey(idx)) {
        paneAtCoord.get(idx).setVisible(true);
      }
      paneBoard.getChildren().remove(tempPaneAtCoord.get(idx));
    });
    // Only the object map is emptied here; `reRenderBoard` iterates this map, so cleared previews
    // are not redrawn.
    tempObjectAtCoord.clear();
  }

  /**
   * Central drawing step used by server updates, previews and redraws: it renders the object
   * freshly at the current `hexHeight` and swaps it into the scene, either as a confirmed object
   * or as a clickable preview.
   */
  void updateBoard(int coord, BoardObject bo, boolean isTempObject) {
    StackPane newBo = renderBoardObject(coord, bo);
    // A confirmed object replaces both an older confirmed pane and a preview pane at the same
    // coordinate, so nothing stale stays drawn on top.
    if (!isTempObject) {
      if (paneAtCoord.containsKey(coord)) {
        paneBoard.getChildren().remove(paneAtCoord.get(coord));
      }
      if (tempPaneAtCoord.containsKey(coord)) {
        paneBoard.getChildren().remove(tempPaneAtCoord.get(coord));
      }

      paneAtCoord.put(coord, newBo);
      objectAtCoord.put(coord, bo);
      paneBoard.getChildren().add(newBo);
    } else {
      if (tempPaneAtCoord.containsKey(coord)) {
        paneBoard.getChildren().remove(tempPaneAtCoord.get(coord));
      }
      // hide previous element in case there was one ...
      if (objectAtCoord.containsKey(coord)) {
        // The confirmed pane is hidden, not removed, so `removeTemporaryPlaceables` can show it
        // again without re-rendering.
        paneAtCoord.get(coord).setVisible(false);
      }
      // Previews are faint and turn fully opaque while hovered.
      newBo.setOpacity(GuiResources.TEMP_OBJECT_OPACITY);
      newBo.setOnMouseEntered(event -> newBo.setOpacity(1.0));
      newBo.setOnMouseExited(event -> newBo.setOpacity(GuiResources.TEMP_OBJECT_OPACITY));
      newBo.setOnMouseClicked(event -> {
        // The coordinate is found by looking up the clicked pane in `tempPaneAtCoord`, then used
        // to fetch the matching placeable.
        int placeCoord = getCoordinateOfTempPane((StackPane) event.getSource());
        Placeable placeObject = tempObjectAtCoord.get(placeCoord);
        logger.debug("want to place %s at %d".formatted(placeObject, placeCoord));
        try {
          client.getServer().performAction(client, new BuildAction(placeCoord, placeObject));
          // After an accepted build the previews go away and the buy toggle is released; releasing
          // it fires the toggle listener, which clears again on an already empty map.
          removeTemporaryPlaceables();
          if (buyButtons.getSelectedToggle() != null) {
            buyButtons.getSelectedToggle().setSelected(false);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        } catch (CatanException e) {
          showRefusal(e);
        }
      });
      tempPaneAtCoord.put(coord, newBo);
      // Previews are assumed to be `Placeable`; any other `BoardObject` here throws
      // `ClassCastException`.
      tempObjectAtCoord.put(coord, (Placeable) bo);
      paneBoard.getChildren().add(newBo);
    }
  }

  /**
   * Reverse lookup by identity, not equality; a pane that is not registered as a preview makes
   * `get()` throw `NoSuchElementException`.
   */
  private int getCoordinateOfTempPane(StackPane tempPane) {

    return tempPaneAtCoord.entrySet().stream()
            .filter(entry -> tempPane == entry.getValue())
            .findFirst().get().getKey();
  }

  /**
   * Recomputes `hexHeight` from the wrapper size and redraws every confirmed object and then every
   * preview, so previews end up above the objects they hide.
   */
  private void reRenderBoard() {
    // A 5-pixel margin is subtracted from each dimension.
    int boardHeight = paneBoardWrapper.heightProperty().intValue() - 5;
    int boardWidth = paneBoardWrapper.widthProperty().intValue() - 5;

    // size the hexagons by whichever dimension of the pane is limiting
    int shouldBeWidth = (int) ((boardHeight / 4 * (GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION)) * 5);
    // The board is 4 hex heights tall and 5 hex widths wide; `boardHeight / 4` is integer
    // division. Example: wrapper 1005 x 805 gives 1000 x 800, so `shouldBeWidth` is 200 x
    // proportion x 5; if 1000 reaches that, `hexHeight` is 200, otherwise it is 1000 / 5 /
    // proportion.
    if (boardWidth >= shouldBeWidth) {
      hexHeight = (boardHeight / 4);
    } else {
      hexHeight = (int) ((boardWidth / 5.0) / GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION);
    }

    // `updateBoard` only re-puts keys already present, which replaces values without changing the
    // maps' structure or insertion order, so iterating while updating is allowed.
    objectAtCoord.forEach((c, b) -> updateBoard(c, b, false));
    tempObjectAtCoord.forEach((c, b) -> updateBoard(c, b, true));
  }

  /**
   * Dispatches on the runtime type; anything other than a `ResourceField` or `Placeable` is logged
   * and yields null.
   */
  private StackPane renderBoardObject(int coord, BoardObject bo) {
    if (bo instanceof ResourceField) {
      return renderResourceField(coord, (ResourceField) bo);
    } else if (bo instanceof Placeable) {
      return renderPlaceable(coord, (Placeable) bo);
    } else {
      logger.error("got unexpected BoardObject to render: %s".formatted(bo));
      return null;
    }
  }

  /**
   * Draws a player-coloured disc with the piece icon on top, both `size` pixels across, at a
   * position derived from the flat coordinate.
   */
  private StackPane renderPlaceable(int coord, Placeable placeable) {
    StackPane containerPane = new StackPane();

    // size for displaying objects is a hex tile divided by 6
    int size = hexHeight / GuiResources.PLACEABLE_PORTION_OF_HEX_HEIGHT;

    ImageView icon = new ImageView(GuiResources.getImageForPlaceable(placeable.placeableType()));
    icon.setPreserveRatio(true);
    icon.setFitHeight(size);
    icon.setFitWidth(size);

    // The radius is half the icon size (integer division), so the disc's diameter matches the
    // icon; `playerId` must be a valid index into `PLAYER_COLOURS`.
    Circle bg = new Circle(size / 2, GuiResources.PLAYER_COLOURS[placeable.playerId()]);

    containerPane.setMaxSize(size, size);
    containerPane.alignmentProperty().set(Pos.CENTER);
    containerPane.getChildren().addAll(bg, icon);

    // location responsive to current state
    int[] coords = Board.flatToXY(coord);
    // One grid step is a quarter hex height vertically and a quarter hex width horizontally; even
    // columns shift up by `size/2`, odd ones down by `size/4`. Example: `hexHeight` 200, `size`
    // 30, x 3, y 4 gives top 4 x 50 + 7 = 207 and left 3 x 50 x proportion - 15 x proportion.
    StackPane.setMargin(containerPane, new Insets(coords[0] % 2 == 0 ? (coords[1]) * (0.25) * hexHeight - (size / 2) : (coords[1]) * (0.25) * hexHeight + (size / 4), 0.0, 0.0,
            coords[0] * ((GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * hexHeight) * 0.25) - (size / 2) * GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION));

    return containerPane;
  }

  /**
   * Draws a hexagon filled with the resource image and, except for the desert, a numbered dice
   * circle at its centre.
   */
  private StackPane renderResourceField(int coord, ResourceField field) {
    // field is a hexagon
    StackPane hexagonPane = new StackPane();
    // The pane's maximum size equals the hexagon's bounding box, so the `StackPane` does not
    // stretch it.
    Polygon hexagon = createHexagonPointy(hexHeight, GuiResources.getImageForResource(field.resourceType()));

    // Add the shape to the pane
    hexagonPane.setMaxSize(hexHeight * GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION, hexHeight);
    hexagonPane.getChildren().add(hexagon);

    // Add the dice circle
    if (field.resourceType() != ResourceType.DESERT) {
      // The circle's radius is an eighth of the hex height, and the number's font size equals that
      // radius.
      int circleRadius = hexHeight / 8;
      Circle circle = new Circle(circleRadius, GuiResources.getColourForResourceCircle(field.diceNumber()));
      StackPane.setAlignment(circle, Pos.CENTER);

      Text diceNumber = new Text();
      diceNumber.setText(String.valueOf(field.diceNumber()));
      diceNumber.setFont(Font.font("Arial", circleRadius));
      diceNumber.setFill(Color.BLACK);
      StackPane.setAlignment(diceNumber, Pos.CENTER);

      hexagonPane.alignmentProperty().set(Pos.CENTER);
      hexagonPane.getChildren().addAll(circle, diceNumber);
    }

    // location responsive to current state
    int[] coords = Board.flatToXY(coord);
    // Uses the same quarter-hex grid as placeables but shifted back by two steps in each
    // direction. Example: `hexHeight` 200 and x 4, y 6 give top (6 - 2) x 50 = 200 and left 2 x 50
    // x proportion.
    StackPane.setMargin(hexagonPane, new Insets((coords[1] - 2) * (0.25) * hexHeight, 0.0, 0.0, (coords[0] - 2) * ((GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * hexHeight) * 0.25)));

    return hexagonPane;
  }

  /**
   * Builds a pointy-topped hexagon inside a width x height box, where width is height x the
   * proportion constant, with an outline and the image as fill.
   */
  private Polygon createHexagonPointy(int height, Image backgroundImage) {
    // pointy topped hexagon, corners clockwise starting at the top
    double width = GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * height;
    // Top and bottom corners sit at mid-width; the side corners sit at a quarter and three
    // quarters of the height.
    Polygon hex = new Polygon(
            0.5 * width, 0.0 * height,
            1.0 * width, 0.25 * height,
            1.0 * width, 0.75 * height,
            0.5 * width, 1.0 * height,
            0.0 * width, 0.75 * height,
            0.0 * width, 0.25 * height
    );
    hex.setStroke(Color.BLACK);
    hex.setStrokeWidth(GuiResources.HEX_OUTLINE_THICKNESS);
    hex.setFill(new ImagePattern(backgroundImage));

    return hex;
  }

  // tells the player why the server refused an action
  private void showRefusal(CatanException e) {
    // Non-modal, so the game screen stays usable while the server's message is shown.
    logger.info("action refused by the server: %s".formatted(e.getMessage()));
    Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
    alert.setHeaderText("Aktion nicht möglich");
    alert.show();
  }

  /**
   * handler for game updates from server
   */
  public void updateGame(GameUpdate update) {
    // `getUpdateType()` decides which cast is valid, so each update subclass must report the
    // matching type.
    switch (update.getUpdateType()) {
      case BOARD:
        BoardUpdate bu = (BoardUpdate) update;
        updateBoard(bu.coordinate(), bu.boardObject(), false);
        break;
      case DICE:
        lbPlayerRoll.setText(String.valueOf(((DiceUpdate) update).dice()));
        break;
      case STATS:
        StatsUpdate su = (StatsUpdate) update;
        // Public stats for the local player go to the own panel; for anyone else they go to the
        // opponent panel registered at GAME_START under that player's id.
        if (su.playerId() != client.getGameInternalId()) {
          statsControllerForPerson.get(su.playerId()).applyStatsUpdate(su);
        } else {
          ownStatsController.applyStatsUpdate(su);
        }
        break;
      case STATS_PRIVATE:
        PrivateStatsUpdate psu = (PrivateStatsUpdate) update;
        ownStatsController.applyPrivateStatsUpdate(psu);
        break;
      case NOTIFICATION:
        NotificationUpdate nu = (NotificationUpdate) update;
        switch (nu.notificationType()) {
          case GAME_START:
            // clean stuff
            removeTemporaryPlaceables();
            // Opponent panels are rebuilt from scratch, so a restart never keeps panels from an
            // earlier round.
            statsControllerForPerson.clear();
            hboxPlayers.getChildren().clear();

            ownStatsController.setColour(GuiResources.PLAYER_COLOURS[client.getGameInternalId()]);
            String[] names = (String[]) nu.information();
            // `names` is indexed by game-internal id; the local player's index is skipped and each
            // opponent's panel is keyed by that index.
            for (int i = 0; i < names.length; i++) {
              if (client.getGameInternalId() != i) {
                FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("views/opponentStatsView.fxml"));
                loader.setController(new OpponentStatsController(names[i], GuiResources.PLAYER_COLOURS[i]));
                logger.debug("set StatsController for player #%d".formatted(i));
                try {
                  loader.load();
                  // `getController()` returns the controller passed to `setController` above.
                  statsControllerForPerson.put(i, loader.getController());
                  VBox view = loader.getRoot();
                  hboxPlayers.getChildren().add(view);
                } catch (IOException e) {
                  logger.error("could not load opponent stat view:", e);
                }
              }
            }
            break;
          case TURN_BEGIN:
            // The previous active player is un-highlighted first; at the start `activePlayerId` is
            // -1, which matches no panel and is skipped by the `containsKey` check.
            if (activePlayerId == client.getGameInternalId()) {
              ownStatsController.setHighlight(false);
            } else {
              if (statsControllerForPerson.containsKey(activePlayerId)) {
                statsControllerForPerson.get(activePlayerId).setHighlight(false);
              }
            }

            // The notification payload is the id of the player whose turn begins.
            activePlayerId = (int) nu.information();
            if (activePlayerId == client.getGameInternalId()) {
              ownStatsController.setHighlight(true);

              Alert alert = new Alert(Alert.AlertType.INFORMATION, nu.notificationType().toString(), ButtonType.OK);
              alert.setHeaderText(client.getNameLocal());
              alert.setContentText("Du bist dran!");
              alert.initModality(Modality.APPLICATION_MODAL);
              alert.show();
              // Only the active player gets roll and end-turn enabled; both are disabled again by
              // their own handlers once the server accepts the action.
              btnWuerfel.disableProperty().set(false);
              btnEndTurn.disableProperty().set(false);

            } else {
              // Unlike the un-highlight step, this lookup has no `containsKey` guard.
              statsControllerForPerson.get(activePlayerId).setHighlight(true);
            }

            break;
        }
        break;
      default:
        break;
    }
  }
}
