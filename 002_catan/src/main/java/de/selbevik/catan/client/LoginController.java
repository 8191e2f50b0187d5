/*
 * Backs the login screen of the JavaFX client. On load it reads stored settings, creates a
 * GameClient from them and fills the server and name fields. Connect looks up the game server over
 * RMI at the entered host, registers the client there and stores the entered values. It then
 * writes the settings to disk and replaces the primary stage's scene with the game view, whose
 * controller gets the same client. A failed lookup or registration shows an error dialog and keeps
 * the login screen.
 */
package de.selbevik.catan.client;

import de.selbevik.catan.exceptions.CatanConnectException;
import de.selbevik.catan.interfaces.GameServerIfc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController implements Initializable {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @FXML private TextField tfServerAddress;
    @FXML private TextField tfUsername;
    @FXML private Button btnConnect;

    private Settings settings;
    /**
     * Created once in initialize and reused for every connect attempt, so retries after an error
     * register the same client object.
     */
    private GameClient client;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Settings are loaded before the client because the GameClient constructor takes them.
        try {
            this.settings = Settings.getSettings();
        } catch (FileNotFoundException fileNotFoundException) {
            logger.info("no settings file detected");
        } catch (IOException ioException) {
            logger.error("error during check for settings file:", ioException);
        }
        try {
            this.client = new GameClient(settings);
        } catch (RemoteException | IllegalArgumentException instantiationException) {
            logger.error("could not instantiate a new GameClient:", instantiationException);
        }

        tfServerAddress.textProperty().set(settings.get(Settings.Options.SERVER));
        tfUsername.textProperty().set(settings.get(Settings.Options.NAME));

        // toggle button given contents of text fields
        btnConnect.disableProperty().bind(Bindings.isEmpty(tfServerAddress.textProperty()).or(Bindings.isEmpty(tfUsername.textProperty())));
    }

    @FXML
    void connect(ActionEvent event) {
        String rmiAddress = "rmi://%s/%s".formatted(tfServerAddress.getText(), "gameserver");
        logger.debug("connecting to '%s'".formatted(rmiAddress));
        try {
            GameServerIfc myServer = (GameServerIfc) Naming.lookup(rmiAddress);
            // The name goes onto the client before registerPlayer, so the client carries the
            // entered name when handed to the server.
            client.setName(tfUsername.getText());
            settings.set(Settings.Options.NAME, tfUsername.getText());

            myServer.registerPlayer(client);
            client.setServer(myServer);

            // The server address is recorded only after registerPlayer returns without error,
            // while the name is recorded even if registration fails.
            settings.set(Settings.Options.SERVER, tfServerAddress.getText());

        } catch (CatanConnectException connectException) {
            // The exception's message is shown to the user as is; returning here skips saving
            // settings and switching scenes.
            Alert connectAlert = new Alert(Alert.AlertType.ERROR, connectException.getMessage(), ButtonType.OK);
            connectAlert.setHeaderText("Verbindungsfehler");
            connectAlert.setTitle("Siedler auf dem Mars");
            connectAlert.show();
            logger.error("connection error:", connectException);
            return;
        } catch (MalformedURLException | RemoteException | NotBoundException connectionErrors) {
            // Bad URLs, unreachable hosts and a missing "gameserver" binding all get this one
            // message.
            Alert serverAddressAlert = new Alert(Alert.AlertType.ERROR, "Serveradresse konnte nicht aufgelöst werden.\nBitte überprüfen Sie ihre Eingabe.", ButtonType.OK);
            serverAddressAlert.setHeaderText("Verbindungsfehler");
            serverAddressAlert.setTitle("Siedler auf dem Mars");
            serverAddressAlert.show();
            logger.error("connection error:", connectionErrors);
            return;
        }
        try {
            logger.info("saving settings file");
            // A write failure is only logged; the switch to the game view still happens.
            settings.saveToDisk();
        } catch (IOException e) {
            logger.error("could not write settings file:", e);
        }
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getClassLoader().getResource("views/gameView.fxml"));
            // The controller is supplied here, so gameView.fxml must not name its own
            // fx:controller.
            loader.setController(new GameController(client));
            Scene generatedScene = new Scene(loader.load());
            // apply style sheet
            generatedScene.getStylesheets().add(this.getClass().getClassLoader().getResource("application.css").toExternalForm());
            App.getPrimaryStage().setScene(generatedScene);
        } catch (Exception e) {
            // Any load failure is only logged, leaving the login screen shown although the client
            // is already registered.
            logger.error("could not load %s:".formatted(GameController.class.getSimpleName()), e);
        }
    }
}
