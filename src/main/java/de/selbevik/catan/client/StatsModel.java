/*
 * Holds one player's public counts as JavaFX properties that the controllers bind labels to. The
 * getters return the live properties themselves, so whatever applyStatsUpdate sets appears in
 * every bound label without further calls. Each StatsUpdate carries a type and a value, and the
 * switch writes that value into the single matching property.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.game.updates.StatsUpdate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * the model-part in the MVC pattern for the real time data about the game (opponents and the active client themselves)
 */
class StatsModel {

    /**
     * All integer counts start at 0, the default of SimpleIntegerProperty, until an update of
     * their type arrives; the name is the only value set at construction.
     */
    private StringProperty name = new SimpleStringProperty();
    private IntegerProperty totalRoads = new SimpleIntegerProperty();
    private IntegerProperty totalSettlements = new SimpleIntegerProperty();
    private IntegerProperty totalCities = new SimpleIntegerProperty();
    private IntegerProperty totalResources = new SimpleIntegerProperty();
    private IntegerProperty totalPoints = new SimpleIntegerProperty();
    private IntegerProperty totalLongRoad = new SimpleIntegerProperty();
    private IntegerProperty totalCards = new SimpleIntegerProperty();

    StatsModel(String name){
        this.name.set(name);
    }

    StringProperty getNameProperty() {
        return name;
    }

    IntegerProperty getTotalRoadsProperty() {
        return totalRoads;
    }

    IntegerProperty getTotalSettlementsProperty() {
        return totalSettlements;
    }

    IntegerProperty getTotalCitiesProperty() {
        return totalCities;
    }

    IntegerProperty getTotalResourcesProperty() {
        return totalResources;
    }

    IntegerProperty getTotalPointsProperty() {
        return totalPoints;
    }

    IntegerProperty getTotalLongRoadProperty() {
        return totalLongRoad;
    }

    IntegerProperty getTotalCardsProperty() {
        return totalCards;
    }

    /**
     * set the value for the specific setter, depending on the type in the update
     * @param statsUpdate StatsUpdate class as determined by the server
     */
    void applyStatsUpdate(StatsUpdate statsUpdate){
        // The value replaces the old one rather than adding to it: TOTAL_ROADS with value 5 leaves
        // totalRoads at 5 whatever it held before. Types without a case fall into the empty
        // default and change nothing.
        switch(statsUpdate.type()){
            case TOTAL_ROADS -> totalRoads.set(statsUpdate.value());
            case TOTAL_SETTLEMENTS -> totalSettlements.set(statsUpdate.value());
            case TOTAL_CITIES -> totalCities.set(statsUpdate.value());
            case TOTAL_RESOURCES -> totalResources.set(statsUpdate.value());
            case TOTAL_POINTS -> totalPoints.set(statsUpdate.value());
            case TOTAL_LONGROAD -> totalLongRoad.set(statsUpdate.value());
            case TOTAL_CARDS -> totalCards.set(statsUpdate.value());
            default -> {
            }
        }
    }
}
