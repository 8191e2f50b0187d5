/*
 * Extends the opponent panel with the own player's hand counts per resource type. The constructor
 * always hands the parent a PrivateStatsModel, which is why initialize and applyPrivateStatsUpdate
 * can cast the inherited model back to that type. initialize first runs the parent's bindings and
 * highlight setup, then adds fixed tooltips to the icons and binds one label per resource.
 * applyPrivateStatsUpdate writes into the model so those bound labels change.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.game.ResourceType;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

public class PrivateStatsController extends OpponentStatsController {
    @FXML private Button btnReset;
    @FXML private Button btnWuerfel;
    @FXML private ImageView imgCrystal;
    @FXML private ImageView imgGeo;
    @FXML private ImageView imgOxygen;
    @FXML private ImageView imgMarble;
    @FXML private ImageView imgWater;
    @FXML private ImageView imgTotal;
    @FXML private ImageView imgWinpoints;
    @FXML private ImageView imgRoadPlay;
    @FXML private ImageView imgSettlementPlay;
    @FXML private ImageView imgCityPlay;
    @FXML private ImageView imgLongRoadPlay;
    @FXML private ImageView imgCardPlay;

    @FXML private Label lbCrystalCount;
    @FXML private Label lbGeothermCount;
    @FXML private Label lbOxygenCount;
    @FXML private Label lbMarbleCount;
    @FXML private Label lbWaterCount;

    /**
     * Goes through the protected parent constructor, so the name badge starts grey rather than in
     * a player colour.
     */
    PrivateStatsController(String name){
        super(new PrivateStatsModel(name));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must come first: it binds the shared count labels and builds the highlight timeline that
        // setHighlight relies on.
        super.initialize(location, resources);

        Tooltip.install(imgCrystal, new Tooltip("Mineralien"));
        Tooltip.install(imgGeo, new Tooltip("Geothermie"));
        Tooltip.install(imgOxygen, new Tooltip("Sauerstoff"));
        Tooltip.install(imgMarble, new Tooltip("roter Marmor"));
        Tooltip.install(imgWater, new Tooltip("Marswasser"));
        Tooltip.install(imgTotal, new Tooltip("Resourcen insgesamt"));
        Tooltip.install(imgWinpoints, new Tooltip("Siegpunkte"));
        Tooltip.install(imgRoadPlay, new Tooltip("Straßen"));
        Tooltip.install(imgSettlementPlay, new Tooltip("Siedlungen"));
        Tooltip.install(imgCityPlay, new Tooltip("Städte"));
        Tooltip.install(imgLongRoadPlay, new Tooltip("längeste Straße"));
        Tooltip.install(imgCardPlay, new Tooltip("Entwicklungskarten"));

        // Each label follows its own IntegerProperty, which the model creates at 0 for every
        // ResourceType; DESERT gets a property too but has no label here.
        lbCrystalCount.textProperty().bind(((PrivateStatsModel) model).getPropertyForResourceType(ResourceType.CRYSTAL).asString());
        lbGeothermCount.textProperty().bind(((PrivateStatsModel) model).getPropertyForResourceType(ResourceType.GEOTHERM).asString());
        lbOxygenCount.textProperty().bind(((PrivateStatsModel) model).getPropertyForResourceType(ResourceType.OXYGEN).asString());
        lbMarbleCount.textProperty().bind(((PrivateStatsModel) model).getPropertyForResourceType(ResourceType.MARBLE).asString());
        lbWaterCount.textProperty().bind(((PrivateStatsModel) model).getPropertyForResourceType(ResourceType.WATER).asString());
    }

    /**
     * The update's resource type picks the property to set; for example OXYGEN with value 3 sets
     * the oxygen property to 3, and lbOxygenCount then shows "3".
     */
    void applyPrivateStatsUpdate(PrivateStatsUpdate privateStatsUpdate){
        ((PrivateStatsModel) model).applyPrivateStatsUpdate(privateStatsUpdate);
    }
}
