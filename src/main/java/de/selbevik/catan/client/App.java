/*
 * Starts the JavaFX client. main takes an optional RMI hostname, stores it as a system property
 * and launches the application. start then loads the login view from FXML, registers the font and
 * stylesheet, and shows a fixed-size window. The stage is kept in a static field so other classes
 * in the package can reach it through getPrimaryStage.
 */
package de.selbevik.catan.client;

import java.lang.invoke.MethodHandles;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Assigned in start, so it stays null until JavaFX calls start.
     */
    private static Stage primaryStage;

    static Stage getPrimaryStage() {
        return primaryStage;
    }

    @Override
    public void start(Stage primaryStage) {
        try {
            App.primaryStage = primaryStage;
            GridPane root = FXMLLoader.load(getClass().getClassLoader().getResource("views/loginView.fxml"));

            Scene scene = new Scene(root);
            Font.loadFont(getClass().getResourceAsStream(GuiResources.OCR_FONT_PATH), 20);
            scene.getStylesheets().add(getClass().getClassLoader().getResource("application.css").toExternalForm());

            primaryStage.setScene(scene);
            primaryStage.setTitle("Siedler auf dem Mars");
            primaryStage.getIcons().add(GuiResources.APP_ICON);
            primaryStage.setResizable(false);
            primaryStage.centerOnScreen();
            primaryStage.show();

            // Closing the window ends the whole JVM; System.exit also stops any non-JavaFX threads
            // still running after Platform.exit.
            getPrimaryStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.exit();
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            // Failures are logged rather than rethrown.
            logger.error("could not load login stage:", e);
        }
    }

    public static void main(String[] args) {
        String rmiHostname = "127.0.0.1";
        // Exactly one argument replaces the loopback default; any other count keeps 127.0.0.1.
        if (args.length == 1) {
            rmiHostname = args[0];
        }
        // Set before launch so the value is already present when RMI builds its remote references.
        System.setProperty("java.rmi.server.hostname", rmiHostname);
        logger.debug("RMI hostname is %s".formatted(rmiHostname));
        launch(args);
    }
}
