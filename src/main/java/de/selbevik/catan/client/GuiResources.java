package de.selbevik.catan.client;

import de.selbevik.catan.game.PlaceableType;
import de.selbevik.catan.game.ResourceType;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * bundles globals and central information about our resources, to avoid scattering it across the gui
 */
class GuiResources {
    /**
     * getResource returns null for a missing file, so a missing image fails the first use of this
     * class with an initialization error. All images load together on that first use.
     */
    static final Image APP_ICON = new Image(GuiResources.class.getClassLoader().getResource("icon.png").toExternalForm());
    static final String OCR_FONT_PATH = "fonts/OCRAEXT.TTF";

    /**
     * About √3/2, the ratio between a regular hexagon's flat-to-flat and corner-to-corner widths.
     */
    static final double HEX_HEIGHT_TO_WIDTH_PROPORTION = 0.866;
    /**
     * For example, a hexagon 120 px high gives placeables 20 px.
     */
    static final int PLACEABLE_PORTION_OF_HEX_HEIGHT = 6; // size of roads and settlements relative to the hexagon height

    static final int HEX_OUTLINE_THICKNESS = 5; // thickness of the hexagon outline
    static final double TEMP_OBJECT_OPACITY = 0.7; // opacity of temporary game elements (e.g. the preview element before a road is placed)

    /**
     * One full highlight pulse takes twice this value.
     */
    static final int ACTIVE_PLAYER_HIGHLIGHT_DURATION_SEC = 1;

    private static final Image crystal = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/crystal.jpg").toExternalForm());
    private static final Image desert = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/desert.jpg").toExternalForm());
    private static final Image geotherm = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/geotherm.jpg").toExternalForm());
    private static final Image marble = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/red-marble.jpg").toExternalForm());
    private static final Image oxygen = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/oxygen.jpg").toExternalForm());
    private static final Image water = new Image(GuiResources.class.getClassLoader().getResource("images/hexagons/water.jpg").toExternalForm());

    private static final Image city = new Image(GuiResources.class.getClassLoader().getResource("images/placeables/city.png").toExternalForm());
    private static final Image road = new Image(GuiResources.class.getClassLoader().getResource("images/placeables/road.png").toExternalForm());
    private static final Image settlement = new Image(GuiResources.class.getClassLoader().getResource("images/placeables/settlement.png").toExternalForm());

    /**
     * Holds four colours, indexes 0 to 3. A larger index throws.
     */
    static final Color[] PLAYER_COLOURS = {Color.TOMATO, Color.CADETBLUE, Color.GOLDENROD, Color.MEDIUMSPRINGGREEN};

    /**
     * These switch expressions have no default, so a new enum constant without a case will not
     * compile. A null argument throws.
     */
    static Image getImageForResource(ResourceType resourceType) {
        return switch (resourceType) {
            case CRYSTAL -> crystal;
            case DESERT -> desert;
            case GEOTHERM -> geotherm;
            case MARBLE -> marble;
            case OXYGEN -> oxygen;
            case WATER -> water;
        };
    }

    static Image getImageForPlaceable(PlaceableType placeableType) {
        return switch(placeableType){
            case CITY -> city;
            case ROAD -> road;
            case SETTLEMENT -> settlement;
        };
    }

    /**
     * colour is determined by the probability of rolling the number with two dice: the rarer numbers are yellow, the more likely ones shift to red
     * @param diceRoll int value of number on the circle texture
     * @return colour for a text element on the circle in question
     */
    static Color getColourForResourceCircle(int diceRoll){
        // Two dice give 6 and 8 with 5/36 each, and 2 and 12 with 1/36 each. Hue falls from 56
        // (yellow) to red as the odds rise. 7 and any out-of-range value get black.
        return switch(diceRoll){
            case 2, 12 -> Color.hsb(56.0, 1.0, 1.0);
            case 3, 11 -> Color.hsb(44.0, 1.0, 1.0);
            case 4, 10 -> Color.hsb(35.0, 1.0, 1.0);
            case 5, 9 -> Color.hsb(25.0, 1.0, 1.0);
            case 6, 8 -> Color.RED;
            default -> Color.BLACK;
        };
    }
}
