/*
 * JavaFX controller for the game screen. It sends the local player's actions (start, roll, end
 * turn, bank trade, build) to the remote server through the client, and redraws the board and
 * stats from the updates the server pushes back through updateGame. Board state lives in maps
 * keyed by flat coordinate: one pair holds the permanent objects and their panes, and another pair
 * holds translucent placement previews, which exist only while a buy toggle is selected. Clicking
 * a preview sends a build action. Every piece is placed by margins inside one StackPane and sized
 * from hexHeight, which reRenderBoard recomputes whenever the wrapper is resized.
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
import de.selbevik.catan.game.actions.TradeAction;
import de.selbevik.catan.game.updates.BoardUpdate;
import de.selbevik.catan.game.updates.DiceUpdate;
import de.selbevik.catan.game.updates.GameUpdate;
import de.selbevik.catan.game.updates.NotificationUpdate;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;
import de.selbevik.catan.game.updates.StatsUpdate;
import de.selbevik.catan.game.updates.WinData;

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

import javafx.animation.ScaleTransition;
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
import javafx.scene.control.ComboBox;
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
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameController implements Initializable {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @FXML
    private BorderPane paneBoardWrapper;
    @FXML
    private StackPane paneBoard;
    @FXML
    private HBox hboxPlayers;
    @FXML
    private HBox ownStats;
    @FXML
    private ImageView imgRoad, imgSettlement, imgCity, imgResource, imgLongRoad, imgCard;
    @FXML
    private ImageView imgRoadBuy, imgSettlementBuy, imgCityBuy, imgCardBuy;
    @FXML
    private ToggleGroup buyButtons;
    @FXML
    private ToggleButton btnBuyRoad, btnBuySettlement, btnBuyCity;
    @FXML
    private Label lbPlayerRoll;
    @FXML
    private Button btnReset, btnWuerfel, btnEndTurn, btnTauschen;
    @FXML
    private ComboBox<ResourceType> comboResource1, comboResource2;

    private GameClient client;
    /**
     * Set to true after a successful GAME_START request or a GAME_START notification, and never
     * reset here. While true, start() asks for confirmation before restarting.
     */
    private boolean hasStarted = false;
    /**
     * -1 means no TURN_BEGIN has arrived yet. On the first TURN_BEGIN the containsKey check finds
     * no opponent controller for -1, so nothing is un-highlighted.
     */
    private int activePlayerId = -1;
    /**
     * Keyed by game-internal player id, with the local player's id left out. It is filled from the
     * name list on each GAME_START.
     */
    private Map<Integer, OpponentStatsController> statsControllerForPerson = new HashMap<>();
    private PrivateStatsController ownStatsController;
    /**
     * LinkedHashMap keeps first-insertion order, and reRenderBoard re-adds panes to the board in
     * that order, so pieces added after the fields stay drawn above them after a resize.
     */
    private Map<Integer, BoardObject> objectAtCoord = new LinkedHashMap<>();
    private Map<Integer, StackPane> paneAtCoord = new LinkedHashMap<>();
    /**
     * Previews are always Placeables owned by the local player. They sit beside the permanent maps
     * so a preview can temporarily cover a permanent object at the same coordinate.
     */
    private Map<Integer, Placeable> tempObjectAtCoord = new LinkedHashMap<>();
    private Map<Integer, StackPane> tempPaneAtCoord = new LinkedHashMap<>();
    /**
     * Pixel height of one hex, from which every size and offset on the board is derived. It stays
     * 0 until the first resize callback runs reRenderBoard.
     */
    private int hexHeight;

    /**
     * One listener serves both width and height, so a change in either dimension recomputes the
     * hex size and redraws the whole board.
     */
    private ChangeListener<Number> gameBoardResizeListener = new ChangeListener<>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            logger.debug("changed board pane size to: %4d x %4d".formatted(paneBoardWrapper.widthProperty().intValue(), paneBoardWrapper.heightProperty().intValue()));
            reRenderBoard();
        }
    };

    /**
     * Hands itself to the client through registerControllerForCallback, which is how server
     * updates reach updateGame on this instance.
     */
    GameController(GameClient client) {
        this.client = client;
        this.client.registerControllerForCallback(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.debug("initializing %s".formatted(this.getClass().getSimpleName()));
        Font.loadFont(this.getClass().getClassLoader().getResource(GuiResources.OCR_FONT_PATH).toExternalForm(), 13);

        // Besides maximizing, the stage is explicitly set to the primary screen's visual bounds,
        // which leave out areas such as the taskbar.
        App.getPrimaryStage().setResizable(true);
        App.getPrimaryStage().setMaximized(true);
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        App.getPrimaryStage().setX(bounds.getMinX());
        App.getPrimaryStage().setY(bounds.getMinY());
        App.getPrimaryStage().setWidth(bounds.getWidth());
        App.getPrimaryStage().setHeight(bounds.getHeight());

        // Turn controls start disabled; setEverythingEnabled(true) runs only when a TURN_BEGIN
        // names the local player.
        setEverythingEnabled(false);

        App.getPrimaryStage().show();

        // load own stat section
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getClassLoader().getResource("views/privateStatsView.fxml"));
            // The controller is assigned before load, so ownStatsController is non-null even if
            // loading the view fails.
            ownStatsController = new PrivateStatsController(client.getNameLocal());
            loader.setController(ownStatsController);
            loader.load();
            GridPane view = loader.getRoot();
            // Inserting at index 1 requires ownStats to already hold at least one child from its
            // FXML. Adding beyond the list's size throws IndexOutOfBoundsException.
            ownStats.getChildren().add(1, view);
        } catch (IOException e) {
            logger.error("could not load own statistics section: ",e);
        }

        // register tooltips
        Tooltip.install(imgRoadBuy, new Tooltip("benötigt 1x Sauerstoff und 1x Marswasser"));
        Tooltip.install(imgSettlementBuy, new Tooltip("benötigt 1x Geothermie , 1x Sauerstoff, 1x Marswasser und 1x roter Marmor"));
        Tooltip.install(imgCityBuy, new Tooltip("benötigt 2x Geothermie und 3x Mineralien"));
        Tooltip.install(imgCardBuy, new Tooltip("benötigt 1x Sauerstoff, 1x Marswasser und 1x Mineralien"));

        Tooltip.install(imgRoad, new Tooltip("Straßen"));
        Tooltip.install(imgSettlement, new Tooltip("Siedlungen"));
        Tooltip.install(imgCity, new Tooltip("Städte"));
        Tooltip.install(imgResource, new Tooltip("Ressourcen"));
        Tooltip.install(imgLongRoad, new Tooltip("längeste Straße"));
        Tooltip.install(imgCard, new Tooltip("Entwicklungskarten"));

        // register board rerendering
        paneBoardWrapper.heightProperty().addListener(gameBoardResizeListener);
        paneBoardWrapper.widthProperty().addListener(gameBoardResizeListener);

        // set swap combo box values
        for (ResourceType r : ResourceType.values()) {
            // DESERT is skipped, so it can be offered neither as the given nor as the received
            // resource.
            if (r != ResourceType.DESERT) {
                comboResource1.getItems().add(r);
                comboResource2.getItems().add(r);
            }
        }

        // update possible placements on buying
        buyButtons.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Previews are always cleared first, so switching from road to settlement leaves no
            // road previews. When the toggle is released (newValue null), the board is only
            // cleared.
            removeTemporaryPlaceables();
            if (newValue == btnBuyRoad) {
                showPossiblePlacementLocations(PlaceableType.ROAD);
            } else if (newValue == btnBuySettlement) {
                showPossiblePlacementLocations(PlaceableType.SETTLEMENT);
            } else if (newValue == btnBuyCity) {
                showPossiblePlacementLocations(PlaceableType.CITY);
            }
        });

        // add closing listener to application
        App.getPrimaryStage().setOnCloseRequest(new EventHandler<>() {
            @Override
            public void handle(WindowEvent event) {
                // Closing asks first. YES disconnects from the server and exits; any other outcome
                // consumes the event, which keeps the window open.
                Alert alert = new Alert(Alert.AlertType.WARNING, "Wollen Sie das Spiel wirklich verlassen?");
                alert.initModality(Modality.NONE);
                alert.getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.YES);
                Optional<ButtonType> result = alert.showAndWait();
                // orElse(null) treats a dialog dismissed without a button the same as CANCEL.
                if (result.orElse(null) == ButtonType.YES) {
                    try {
                        client.getServer().disconnect(client);
                    } catch (RemoteException e) {
                        logger.warn("could not properly disconnect from server:",e);
                    }
                    Platform.exit();
                    // Platform.exit stops the JavaFX toolkit. System.exit(0) then ends the JVM
                    // even if other non-daemon threads are still running.
                    System.exit(0);
                } else {
                    event.consume();
                }
            }
        });
    }

    @FXML
    private void start() {
        // A second start within a running session needs an explicit OK. Cancel or closing the
        // dialog aborts the restart.
        if (hasStarted) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText("Spielneustart");
            alert.setContentText("Wollen Sie das Spiel wirklich neu starten?\nDas aktuelle Spiel wird verworfen.");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.orElse(null) != ButtonType.OK) {
                return;
            }
        }
        // hasStarted is set only if performAction returns normally. Any failure, including a
        // refusal, is logged and not shown to the player.
        try {
            client.getServer().performAction(client, new SimpleGameAction(ActionType.GAME_START));
            hasStarted = true;
        } catch (Exception e) {
            logger.error("could not start game on server:", e);
        }
    }

    @FXML
    private void rollDice() {
        try {
            client.getServer().performAction(client, new SimpleGameAction(ActionType.ROLL));
            // The roll button is disabled only after the server accepted the roll. It is enabled
            // again by setEverythingEnabled(true) at the local player's next TURN_BEGIN.
            btnWuerfel.setDisable(true);
        } catch (RemoteException e) {
            logger.error("could not roll dice on server:", e);
        }
    }

    @FXML
    private void endTurn() {
        try {
            client.getServer().performAction(client, new SimpleGameAction(ActionType.TURN_END));
            // Controls are disabled only on success. On a refusal they stay enabled and the reason
            // is shown in an alert.
            setEverythingEnabled(false);
        } catch (CatanException e) {
            showRefusal(e);
        } catch (RemoteException e) {
            logger.error("could not end turn:", e);
        }
    }

    @FXML
    private void tradeWithBank(ActionEvent event) {
        ResourceType givingResource = comboResource1.getValue();
        ResourceType receivingResource = comboResource2.getValue();
        // Returns silently if either box is empty or both show the same resource; two empty boxes
        // fall under both conditions.
        if (givingResource == receivingResource || (givingResource == null || receivingResource == null)) {
            return;
        }

        try {
            client.getServer().performAction(client, new TradeAction(givingResource, receivingResource));
            // Selections are cleared only after the server accepted the trade, so a refused trade
            // keeps the chosen pair for another try.
            comboResource1.getSelectionModel().clearSelection();
            comboResource2.getSelectionModel().clearSelection();
        } catch (CatanException e) {
            showRefusal(e);
        } catch (RemoteException e) {
            logger.error("swaps could not be retrieved from the server:", e);
        }
    }

    private void showPossiblePlacementLocations(final PlaceableType placeableType) {
        try {
            // The server returns the flat coordinates where the local player may place this type.
            // An empty list simply produces no previews.
            List<Integer> positions = client.getServer().getAvailablePlacementPositions(client, placeableType);
            logger.debug("can place %s at: %s".formatted(placeableType, positions));

            positions.forEach(pos -> {
                // Each preview gets its own Placeable with the local player's id, so it renders in
                // that player's colour.
                Placeable placeable = new Placeable(client.getGameInternalId(), placeableType);
                updateBoard(pos, placeable, true);
            });

        } catch (RemoteException e) {
            logger.error("could not retrieve possible placement positions from server:", e);
        }
    }

    void removeTemporaryPlaceables() {
        // Permanent panes hidden under a preview are made visible again, and the preview panes are
        // taken off the board.
        tempObjectAtCoord.forEach((idx, object) -> {
            if (objectAtCoord.containsKey(idx)) {
                paneAtCoord.get(idx).setVisible(true);
            }
            paneBoard.getChildren().remove(tempPaneAtCoord.get(idx));
        });
        tempObjectAtCoord.clear();
    }

    /**
     * Update the rendered object at a given position on the game board.
     *
     * @param coord         the coordinate to redraw the tile
     * @param bo            the board object to render
     * @param isTempObject  if true only draws the object as a temporary placement preview
     */
    void updateBoard(int coord, BoardObject bo, boolean isTempObject) {
        // The pane is rendered before either branch runs, so both permanent objects and previews
        // share the same size and position logic.
        StackPane newBo = renderBoardObject(coord, bo);

        if (!isTempObject) {
            // Removing the old pane before adding the new one keeps a single visible pane per
            // coordinate, for example when a city replaces a settlement.
            if (paneAtCoord.containsKey(coord)) { // there was already a permanently rendered object
                paneBoard.getChildren().remove(paneAtCoord.get(coord));
            }
            if (tempPaneAtCoord.containsKey(coord)) { // there is a temporary object present, that gets overwritten now
                paneBoard.getChildren().remove(tempPaneAtCoord.get(coord));
            }
            paneAtCoord.put(coord, newBo);
            objectAtCoord.put(coord, bo);
            paneBoard.getChildren().add(newBo);

        } else {
            if (tempPaneAtCoord.containsKey(coord)) { // there was already a temporary rendered object
                paneBoard.getChildren().remove(tempPaneAtCoord.get(coord));
            }
            // A preview over an existing piece, such as a city offered over a settlement, hides
            // that piece until removeTemporaryPlaceables makes it visible again.
            if (objectAtCoord.containsKey(coord)) { // there is a permanent object from the board here
                // hide existing tile while placement preview is in place
                paneAtCoord.get(coord).setVisible(false);
            }
            // set translucent Objects on the board for possible placements
            newBo.setOpacity(GuiResources.TEMP_OBJECT_OPACITY);
            newBo.setOnMouseEntered(event -> newBo.setOpacity(1));
            newBo.setOnMouseExited(event -> newBo.setOpacity(GuiResources.TEMP_OBJECT_OPACITY));
            newBo.setOnMouseClicked(event -> {
                // The click resolves its coordinate by reverse lookup from the clicked pane, then
                // reads the matching Placeable from tempObjectAtCoord.
                int placeCoord = getCoordinateOfTempPane((StackPane) event.getSource());
                Placeable placeObject = tempObjectAtCoord.get(placeCoord);
                logger.debug("want to place %s at %d".formatted(placeObject, placeCoord));
                try {
                    client.getServer().performAction(client, new BuildAction(placeCoord, placeObject));
                    // Releasing the toggle fires the buyButtons listener, which removes all
                    // previews. On a refusal the toggle stays selected, the previews remain, and
                    // an alert explains why.
                    releaseToggledBuyButton();
                } catch (RemoteException e) {
                    logger.error("could not send palcement wish to server:", e);
                } catch (CatanException e) {
                    showRefusal(e);
                }
            });

            // register as a temporary placeable
            tempPaneAtCoord.put(coord, newBo);
            // The cast requires previews to be Placeables; passing any other BoardObject with
            // isTempObject true throws ClassCastException.
            tempObjectAtCoord.put(coord, (Placeable) bo);
            paneBoard.getChildren().add(newBo);
        }
    }

    // reverse lookup of the coordinate a temporary pane is registered at
    private int getCoordinateOfTempPane(StackPane tempPane) {
        // Panes are matched by identity (==), not equals. findFirst().get() throws
        // NoSuchElementException if the pane is not registered in tempPaneAtCoord.
        return tempPaneAtCoord.entrySet().stream().filter(entry -> tempPane == entry.getValue()).findFirst().get().getKey();
    }

    /**
     * The board is laid out as 4 hex heights tall and 5 hex widths wide, with 5 px taken off each
     * dimension. Example: a wrapper of 805 x 605 gives 800 x 600, and the height-based candidate
     * is 600/4 = 150. If 800 is at least 750 times the proportion, hexHeight is 150; otherwise
     * hexHeight is 160 divided by the proportion.
     */
    private void reRenderBoard() {
        int boardHeight = paneBoardWrapper.heightProperty().intValue() - 5;
        int boardWidth = paneBoardWrapper.widthProperty().intValue() - 5;
        // boardHeight / 4 is integer division, applied before the multiplication.
        int shouldBeWidth = (int) ((boardHeight / 4) * GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * 5);
        if (boardWidth >= shouldBeWidth) {
            // use height for hex size
            this.hexHeight = boardHeight / 4;
        } else {
            // use width for hex size
            this.hexHeight = (int) ((boardWidth / 5.0) / GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION);
        }
        // updateBoard re-puts existing keys, which is not a structural change to a LinkedHashMap,
        // so these forEach loops are not disturbed. Previews are redrawn last so they sit above
        // permanent panes.
        objectAtCoord.forEach((c, b) -> updateBoard(c, b, false));
        tempObjectAtCoord.forEach((c, b) -> updateBoard(c, b, true));
    }

    /**
     * Dispatches on the runtime type. Any other BoardObject is logged and yields null.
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

    private StackPane renderPlaceable(int coord, Placeable placeable) {
        StackPane containerPane = new StackPane();
        // Integer division, so the piece size snaps to whole pixels. The circle radius below, size
        // / 2, is truncated the same way.
        int size = hexHeight / GuiResources.PLACEABLE_PORTION_OF_HEX_HEIGHT;

        // create image part
        ImageView icon = new ImageView(GuiResources.getImageForPlaceable(placeable.placeableType()));
        icon.setPreserveRatio(true);
        icon.setFitHeight(size);
        icon.setFitWidth(size);

        // create background part
        Circle bg = new Circle(size / 2, GuiResources.PLAYER_COLOURS[placeable.playerId()]);
        // combine them
        containerPane.setMaxSize(size, size);
        containerPane.alignmentProperty().set(Pos.CENTER);
        containerPane.getChildren().addAll(bg, icon);

        // set correct position on screen
        int[] coords = Board.flatToXY(coord);
        // Grid steps are quarter-hex units: each y step is hexHeight/4 and each x step is a
        // quarter of the hex width. Even x columns are shifted up by size/2 and odd ones down by
        // size/4. Example with hexHeight 160, size 40 at (3,4): top = 4*40 + 10 = 170, left =
        // 120*proportion - 20*proportion = 100*proportion.
        StackPane.setMargin(containerPane, new Insets(
                coords[0] % 2 == 0 ? (coords[1] * 0.25 * hexHeight) - (size / 2) : (coords[1] * 0.25 * hexHeight) + (size / 4),
                0,
                0,
                (coords[0] * (GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * hexHeight * 0.25)) - ((size / 2) * GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION)));

        return containerPane;
    }

    /**
     * The hexagon is filled with the resource image. Only non-desert fields get a dice-number disc
     * and label.
     */
    private StackPane renderResourceField(int coord, ResourceField field) {
        StackPane hexagonPane = new StackPane();

        Polygon hexagon = createHexagonPointy(hexHeight, GuiResources.getImageForResource(field.resourceType()));
        hexagonPane.setMaxSize(hexHeight * GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION, hexHeight);
        hexagonPane.getChildren().add(hexagon);

        if (field.resourceType() != ResourceType.DESERT) {
            // create roll circle part
            int circleRadius = hexHeight / 8;
            Circle circle = new Circle(circleRadius, GuiResources.getColourForResourceCircle(field.diceNumber()));
            StackPane.setAlignment(circle, Pos.CENTER);

            // create roll number for circle
            Text diceNumber = new Text();
            diceNumber.setText(String.valueOf(field.diceNumber()));
            diceNumber.setFont(Font.font("Arial", circleRadius));
            diceNumber.setFill(Color.BLACK);

            StackPane.setAlignment(diceNumber, Pos.CENTER);

            // combine them
            hexagonPane.alignmentProperty().set(Pos.CENTER);
            hexagonPane.getChildren().addAll(circle, diceNumber);
        }

        // set correct position on screen
        int[] coords = Board.flatToXY(coord);
        // Offsetting by (x - 2) and (y - 2) quarter-steps moves the pane back two quarters in each
        // axis, which is half the hexagon's width and height.
        StackPane.setMargin(hexagonPane, new Insets(
                (coords[1] - 2) * 0.25 * hexHeight,
                0,
                0,
                (coords[0] - 2) * (GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * hexHeight * 0.25)));

        return hexagonPane;
    }

    /**
     * Builds a pointy-top hexagon clockwise from the top centre; its flat sides span from a
     * quarter to three quarters of the height. The image is stretched over the shape's bounding
     * box by ImagePattern.
     */
    private Polygon createHexagonPointy(int height, Image backgroundImage) {
        double width = GuiResources.HEX_HEIGHT_TO_WIDTH_PROPORTION * height;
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

    /**
     * The label shrinks to nothing in 0.5 s, its text is swapped while invisible, and then it
     * grows back in 0.5 s, so the new number never appears before the animation.
     */
    private void updateDice(int newValue) {
        ScaleTransition scaleOutTransition = new ScaleTransition(Duration.seconds(0.5), lbPlayerRoll);
        scaleOutTransition.setFromX(1);
        scaleOutTransition.setFromY(1);
        scaleOutTransition.setToX(0);
        scaleOutTransition.setToY(0);
        scaleOutTransition.setOnFinished(event -> {
            lbPlayerRoll.setText("" + newValue);
            ScaleTransition scaleInTransition = new ScaleTransition(Duration.seconds(0.5), lbPlayerRoll);
            scaleInTransition.setFromX(0);
            scaleInTransition.setToX(1);
            scaleInTransition.setFromY(0);
            scaleInTransition.setToY(1);
            scaleInTransition.playFromStart();
        });
        scaleOutTransition.playFromStart();
    }

    // tells the player why the server refused an action
    private void showRefusal(CatanException e) {
        logger.info("action refused by the server: %s".formatted(e.getMessage()));
        Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
        alert.setHeaderText("Aktion nicht möglich");
        alert.show();
    }

    /**
     * Deselecting fires the buyButtons listener with a null toggle, which clears all placement
     * previews.
     */
    private void releaseToggledBuyButton() {
        if (buyButtons.getSelectedToggle() != null) {
            buyButtons.getSelectedToggle().setSelected(false);
        }
    }

    private void setEverythingEnabled(boolean enabled) {
        if (!enabled) {
            // Releasing first makes the previews disappear together with the buttons. Only the buy
            // toggles, roll, end-turn and trade buttons are affected; btnReset is not.
            releaseToggledBuyButton();
        }
        buyButtons.getToggles().forEach(toggle -> ((ToggleButton) toggle).setDisable(!enabled));
        btnWuerfel.setDisable(!enabled);
        btnEndTurn.setDisable(!enabled);
        btnTauschen.setDisable(!enabled);
    }

    public void updateGame(GameUpdate update) {
        // Each update type is cast to its matching subtype; an update whose class does not match
        // its type throws ClassCastException.
        switch (update.getUpdateType()) {
            case BOARD -> {
                BoardUpdate bu = (BoardUpdate) update;
                updateBoard(bu.coordinate(), bu.boardObject(), false);
            }
            case DICE -> {
                DiceUpdate du = (DiceUpdate) update;
                updateDice(du.dice());
            }
            case NOTIFICATION -> {
                NotificationUpdate nu = (NotificationUpdate) update;
                switch (nu.notificationType()) {
                    case GAME_START -> {
                        // Releasing the toggle clears the previews before the board maps and
                        // opponent panels are emptied for the new game.
                        releaseToggledBuyButton();
                        statsControllerForPerson.clear();
                        // any player may have started it: a restart from here asks first
                        hasStarted = true;
                        // clean the previous game's board and opponents
                        paneBoard.getChildren().clear();
                        objectAtCoord.clear();
                        paneAtCoord.clear();
                        hboxPlayers.getChildren().clear();

                        ownStatsController.setColour(GuiResources.PLAYER_COLOURS[client.getGameInternalId()]);

                        // The names array is indexed by game-internal player id. The local
                        // player's index is skipped, so every other index gets its own panel and
                        // colour.
                        String[] names = (String[]) nu.information();
                        for (int i = 0; i < names.length; i++) {
                            if (client.getGameInternalId() != i) {
                                FXMLLoader loader = new FXMLLoader(this.getClass().getClassLoader().getResource("views/opponentStatsView.fxml"));
                                loader.setController(new OpponentStatsController(names[i], GuiResources.PLAYER_COLOURS[i]));
                                logger.debug("set StatsController for player #%d".formatted(i));

                                try {
                                    loader.load();
                                    // Only panels that loaded successfully are registered. A
                                    // failed load leaves no controller for that id.
                                    statsControllerForPerson.put(i, loader.getController());
                                    VBox view = loader.getRoot();
                                    hboxPlayers.getChildren().add(view);
                                } catch (IOException e) {
                                    logger.error("could not load opponent stat view:", e);
                                }
                            }
                        }
                    }
                    case GAME_END -> {
                        WinData winData = (WinData) nu.information();
                        // The winner's name comes from the opponent map unless the winner is the
                        // local player. showAndWait blocks until OK is pressed.
                        String content = "%s nach %d Runden gewonnen!".formatted(
                                client.getGameInternalId() == winData.winnerId() ? "Du hast" : statsControllerForPerson.get(winData.winnerId()).getName() + " hat",
                                winData.roundCount()
                        );
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, content, ButtonType.OK);
                        alert.setHeaderText("Spielende!");
                        alert.showAndWait();
                    }
                    case TURN_BEGIN -> {
                        // The previous active player is un-highlighted through the controller that
                        // matches their id.
                        if (activePlayerId == client.getGameInternalId()) {
                            ownStatsController.setHighlight(false);
                        } else if (statsControllerForPerson.containsKey(activePlayerId)) {
                            statsControllerForPerson.get(activePlayerId).setHighlight(false);
                        }

                        activePlayerId = (int) nu.information();

                        if (activePlayerId == client.getGameInternalId()) {
                            ownStatsController.setHighlight(true);
                            // everything should be set to enabled
                            setEverythingEnabled(true);
                            // The content passed here is replaced by setContentText below. The
                            // alert is application-modal but opened with show, so this handler
                            // does not wait for it.
                            Alert alert = new Alert(Alert.AlertType.INFORMATION, nu.notificationType().toString(), ButtonType.OK);
                            alert.setHeaderText(client.getNameLocal());
                            alert.setContentText("Du bist dran!");
                            alert.initModality(Modality.APPLICATION_MODAL);
                            alert.show();
                            // Returning here matters: the local player's id has no entry in
                            // statsControllerForPerson, so the lookup below would get null.
                            return;
                        }
                        statsControllerForPerson.get(activePlayerId).setHighlight(true);
                    }
                }
            }
            case STATS -> {
                StatsUpdate su = (StatsUpdate) update;
                // Public stats are routed by player id, either to the local panel or to that
                // opponent's panel; private stats only ever reach the local panel.
                if (su.playerId() != client.getGameInternalId()) {
                    statsControllerForPerson.get(su.playerId()).applyStatsUpdate(su);
                } else {
                    ownStatsController.applyStatsUpdate(su);
                }
            }
            case STATS_PRIVATE -> {
                PrivateStatsUpdate psu = (PrivateStatsUpdate) update;
                ownStatsController.applyPrivateStatsUpdate(psu);
            }
        }
    }
}
