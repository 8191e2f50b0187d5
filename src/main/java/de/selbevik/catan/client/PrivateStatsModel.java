package de.selbevik.catan.client;

import de.selbevik.catan.game.ResourceType;
import de.selbevik.catan.game.updates.PrivateStatsUpdate;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * expand StatsModel by functionality for a player's hand-cards incl. setters and getters
 */
class PrivateStatsModel extends StatsModel {
    private Map<ResourceType, IntegerProperty> resourceCounts = new HashMap<>();
    PrivateStatsModel(String name){
        super(name);
        // Every ResourceType, DESERT included, gets an entry starting at 0. Lookups for a non-null
        // type therefore never return null.
        for(ResourceType rt : ResourceType.values()){
            resourceCounts.put(rt, new SimpleIntegerProperty(0));
        }
    }

    /**
     * trivial getter
     * @param type ResourceType of the requested value
     * @return {@link #resourceCounts}.get(type)
     */
    IntegerProperty getPropertyForResourceType(ResourceType type){
        return resourceCounts.get(type);
    }

    /**
     * set the hand-card count for the specific ResourceType in the update
     * @param privateStatsUpdate PrivateStatsUpdate as sent by the server
     */
    void applyPrivateStatsUpdate(PrivateStatsUpdate privateStatsUpdate){
        // Overwrites the count with an absolute value rather than adding to it, so repeating an
        // update changes nothing.
        resourceCounts.get(privateStatsUpdate.resourceType()).set(privateStatsUpdate.value());
    }
}
