/*
 * Keeps one player's score panel in step with a StatsModel. A constructor picks the model and a
 * background colour; initialize then binds each count label and the name label's background to
 * that model and to the colour property. initialize also builds a looping drop-shadow timeline,
 * which setHighlight starts or stops. Server data reaches the labels only through applyStatsUpdate
 * writing into the model, whose bound properties then change the label text, and initialize has to
 * run before setHighlight because the timeline only exists after it.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.game.updates.StatsUpdate;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * the controller-part in the MVC pattern for the real time data about the game (opponents and the active client themselves)
 */
public class OpponentStatsController implements Initializable {

    @FXML private Label lbName;
    @FXML private Label lbPointsCount;
    @FXML private Label lbRoadCount;
    @FXML private Label lbSettlementCount;
    @FXML private Label lbCityCount;
    @FXML private Label lbResourceCount;
    @FXML private Label lbCardCount;
    @FXML private Label lbLongRoadCount;

    /**
     * Protected so the subclass can cast it back to the PrivateStatsModel it handed to the
     * protected constructor.
     */
    protected final StatsModel model;
    /**
     * Holds the name label's background; setColour replaces its value and the binding made in
     * initialize shows each new value, so a constructor can set a colour before any label exists.
     */
    private ObjectProperty<Background> colourProperty = new SimpleObjectProperty<>();
    private Timeline lbNameHighlightEffect;

    /**
     * Used by the subclass for the own player's panel, whose name background starts grey instead
     * of in a player colour.
     */
    protected OpponentStatsController(PrivateStatsModel model){
        this.model = model;
        setColour(Color.GRAY);
    }

    OpponentStatsController(String name, Color playerColour){
        this.model = new StatsModel(name);
        setColour(playerColour);
    }

    /**
     * bind labels in view to model data and colours for the fancy effect around the player name
     * @param location can be null, see {@link Initializable#initialize(URL, ResourceBundle)}
     * @param resources can be null, see {@link Initializable#initialize(URL, ResourceBundle)}
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The tooltip receives the name as a plain string at this moment, so unlike the bound
        // label text it does not follow later name changes.
        Tooltip.install(lbName, new Tooltip(model.getNameProperty().get()));

        // Bound text can no longer be set directly; every shown number is the model's integer
        // property turned into a string, so a count reads "0" until an update for it arrives.
        lbName.textProperty().bind(model.getNameProperty());
        lbName.backgroundProperty().bind(colourProperty);
        lbPointsCount.textProperty().bind(model.getTotalPointsProperty().asString());
        lbRoadCount.textProperty().bind(model.getTotalRoadsProperty().asString());
        lbSettlementCount.textProperty().bind(model.getTotalSettlementsProperty().asString());
        lbCityCount.textProperty().bind(model.getTotalCitiesProperty().asString());
        lbResourceCount.textProperty().bind(model.getTotalResourcesProperty().asString());
        lbCardCount.textProperty().bind(model.getTotalCardsProperty().asString());
        lbLongRoadCount.textProperty().bind(model.getTotalLongRoadProperty().asString());

        // cool effect
        DropShadow shadow = new DropShadow(0.0, Color.WHITE);
        lbName.setEffect(shadow);
        KeyValue kvShadowIn = new KeyValue(shadow.radiusProperty(), 0, Interpolator.EASE_OUT);
        KeyValue kvShadowOut = new KeyValue(shadow.radiusProperty(), 20, Interpolator.LINEAR);
        // The radius falls from 20 to 0 over the first ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC
        // seconds with ease-out (a segment uses the interpolator of the key value it ends on),
        // then rises back to 20 linearly; with a duration of 1, each cycle lasts 2 seconds.
        lbNameHighlightEffect = new Timeline(
                new KeyFrame(Duration.ZERO, kvShadowOut),
                new KeyFrame(Duration.seconds(GuiResources.ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC), kvShadowIn),
                new KeyFrame(Duration.seconds(2 * GuiResources.ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC), kvShadowOut)
        );
        lbNameHighlightEffect.setCycleCount(Timeline.INDEFINITE); // toggle with lbNameHighlightEffect.play() and .stop()
    }

    void applyStatsUpdate(StatsUpdate statsUpdate){
        model.applyStatsUpdate(statsUpdate);
    }

    void setColour(Color colour){
        // A corner radius of 5 rounds the name badge, and null insets let the fill cover the whole
        // label.
        colourProperty.set(new Background(new BackgroundFill(colour, new CornerRadii(5.0), null)));
    }

    /**
     * Needs initialize to have run first, since the timeline is created there and is null before
     * that; stop rewinds the timeline to its start.
     */
    void setHighlight(boolean on){
        if(on){
            lbNameHighlightEffect.play();
        } else {
            lbNameHighlightEffect.stop();
        }
    }
}
