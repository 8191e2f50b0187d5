package de.selbevik.catan.client;

import de.selbevik.catan.game.updates.StatsUpdate;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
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
 * Controller for one opponent's stats panel. The labels are bound to the model, so stats change
 * through the model and never by setting label text.
 */
public class OpponentStatsController implements Initializable {
	@FXML
	private Label lbName;

	@FXML
	private Label lbPointsCount;

	@FXML
	private Label lbRoadCount;

	@FXML
	private Label lbSettlementCount;

	@FXML
	private Label lbCityCount;

	@FXML
	private Label lbResourceCount;

	@FXML
	private Label lbCardCount;

	@FXML
	private Label lbLongRoadCount;

	/**
	 * The stats model assigned to this controller. Holds all the data necessary.
	 */
	protected final StatsModel model;

	/**
	 * This property manages the background colour of {@link #lbName} individually.
	 */
	private ObjectProperty<Background> colourProperty = new SimpleObjectProperty<>();

	/**
	 * A dynamic drop shadow used to highlight the {@link #lbName} label.
	 */
	private DropShadow lbNameShadow = new DropShadow(20, Color.WHITE);

	/**
	 * A timeline animating {@link #lbNameShadow} to fade in and out.
	 */
	private Timeline lbNameHighlightEffect;

	/**
	 * For a subclass that brings its own PrivateStatsModel; the name label starts gray until
	 * setColour is called.
	 */
	protected OpponentStatsController(PrivateStatsModel model) {
		this.model = model;
		setColour(Color.GRAY);
	}

	/**
	 * Builds a fresh model from the name and colours the name label with the player's colour.
	 */
	OpponentStatsController(String name, Color playerColour) {
		model = new StatsModel(name);
		setColour(playerColour);
	}

	/**
	 * Runs after FXML injection, so the labels are only non-null from here on. The tooltip takes
	 * the name once and does not follow later changes, unlike the bound label text.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		//explicitly set tooltip
		Tooltip.install(lbName, new Tooltip(model.getNameProperty().get()));

		//binding properties
		lbName.textProperty().bind(model.getNameProperty());
		// Binding picks up the value already set by the constructor's setColour, and later
		// setColour calls still reach the label.
		lbName.backgroundProperty().bind(colourProperty);

		lbPointsCount.textProperty().bind(model.getTotalPointsProperty().asString());
		lbRoadCount.textProperty().bind(model.getTotalRoadsProperty().asString());
		lbSettlementCount.textProperty().bind(model.getTotalSettlementsProperty().asString());
		lbCityCount.textProperty().bind(model.getTotalCitiesProperty().asString());
		lbResourceCount.textProperty().bind(model.getTotalResourcesProperty().asString());
		lbCardCount.textProperty().bind(model.getTotalCardsProperty().asString());
		lbLongRoadCount.textProperty().bind(model.getTotalLongRoadProperty().asString());

		// initialise name highlighting effect
		var kvShadowIn = new KeyValue(lbNameShadow.radiusProperty(), 0, Interpolator.EASE_OUT);
		var kvShadowOut = new KeyValue(lbNameShadow.radiusProperty(), 20, Interpolator.LINEAR);

		// Radius runs 20 → 0 → 20 over one cycle, repeating forever; with a duration of D seconds,
		// one pulse lasts 2D seconds.
		lbNameHighlightEffect = new Timeline(new KeyFrame(Duration.ZERO, kvShadowOut),
											 new KeyFrame(Duration.seconds(GuiResources.ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC), kvShadowIn),
											 new KeyFrame(Duration.seconds(2 * GuiResources.ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC), kvShadowOut));
		lbNameHighlightEffect.setCycleCount(Animation.INDEFINITE);
	}

	/**
	 * Applies the given {@link StatsUpdate} to this opponent's stats model.
	 *
	 * @param update the update to apply
	 */
	void applyStatsUpdate(StatsUpdate update) {
		model.applyStatsUpdate(update);
	}

	/**
	 * Sets the background colour of this opponent's name label.
	 *
	 * @param colour the colour to use in the name label's background
	 */
	void setColour(Color colour) {
		colourProperty.set(new Background(new BackgroundFill(colour, new CornerRadii(5), null)));
	}

	/**
	 * Needs initialize to have run, since the timeline is created there. Stopping first keeps the
	 * animation from driving an effect that is no longer shown.
	 */
	void setHighlight(boolean on) {
		if (on) {
			lbName.setEffect(lbNameShadow);
			lbNameHighlightEffect.play();
		} else {
			lbNameHighlightEffect.stop();
			lbName.setEffect(null);
		}
	}

	String getName() {
		return model.getNameProperty().get();
	}
}
