/*
 * Drives the login screen. initialize loads the stored settings, builds the GameClient from them,
 * fills the address and name fields, and keeps the connect button disabled while either field is
 * empty. connect looks up the game server over RMI, registers the client, and records the name and
 * address in the settings. It then saves the settings to disk and switches the primary stage to
 * the game view. If connecting fails, it shows an error dialog and returns early.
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

	@FXML
	private TextField tfServerAddress;

	@FXML
	private TextField tfUsername;

	@FXML
	private Button btnConnect;

	private Settings settings;
	private GameClient client;

	public void initialize(URL location, ResourceBundle resources) {
		// load settings
		try {
			// try to load the settings
			settings = Settings.getSettings();
		} catch (FileNotFoundException e) {
			logger.info("no settings file detected");
		} catch (IOException e) {
			logger.error("error during check for settings file:", e);
		}
		// create game client with settings
		try {
			// UUID.fromString throws IllegalArgumentException when the stored UUID text cannot be
			// parsed, so that case is caught here together with the export failure.
			client = new GameClient(settings);
		} catch (RemoteException | IllegalArgumentException e) {
			logger.error("could not instantiate a new %s:".formatted(GameClient.class.getSimpleName()), e);
		}

		// fill gui elements with the stored values
		tfServerAddress.textProperty().set(settings.get(Settings.Options.SERVER));
		tfUsername.textProperty().set(settings.get(Settings.Options.NAME));
		// logic for button activation
		btnConnect.disableProperty()
				  .bind(Bindings.isEmpty(tfServerAddress.textProperty())
								.or(Bindings.isEmpty(tfUsername.textProperty())));
	}

	@FXML
	void connect(ActionEvent event) {

		GameServerIfc myServer;
		String rmiAddress = "rmi://%s/%s".formatted(tfServerAddress.getText(), "gameserver");
		logger.debug("connecting to '%s'".formatted(rmiAddress));
		try {
			myServer = (GameServerIfc) Naming.lookup(rmiAddress);
			client.setName(tfUsername.getText());
			settings.set(Settings.Options.NAME, tfUsername.getText());
			// The name is set on the client before registering, because the server reads it
			// through the client's remote getName.
			myServer.registerPlayer(client);
			client.setServer(myServer);
			settings.set(Settings.Options.SERVER, tfServerAddress.getText());
		} catch (CatanConnectException e) {
			// A CatanConnectException carries its own message, which is shown as is; lookup and
			// address errors get a fixed message instead.
			var alert = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
			alert.setHeaderText("Verbindungsfehler");
			alert.setTitle("Siedler auf dem Mars");
			alert.show();
			logger.error("connection error:", e);
			return;
		} catch (MalformedURLException | RemoteException | NotBoundException e) {
			var alert = new Alert(Alert.AlertType.ERROR,
								  "Serveradresse konnte nicht aufgel\u00f6st werden.\nBitte \u00fcberpr\u00fcfen Sie ihre Eingabe.",
								  ButtonType.OK);
			alert.setHeaderText("Verbindungsfehler");
			alert.setTitle("Siedler auf dem Mars");
			alert.show();
			logger.error("connection error:", e);
			return;
		}
		// write the settings
		try {
			// Reached only after a successful registration, so a failed attempt never writes the
			// entered values to disk; a write failure is logged but does not block opening the
			// game view.
			logger.info("saving settings file");
			settings.saveToDisk();
		} catch (IOException e) {
			logger.error("could not write settings file:", e);
		}

		try {
			// change view
			FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("views/gameView.fxml"));
			// The controller is supplied here rather than created by the loader, so that it
			// receives the already connected client.
			loader.setController(new GameController(client));
			Scene scene = new Scene(loader.load());
			scene.getStylesheets().add(getClass().getClassLoader().getResource("application.css").toExternalForm());
			App.getPrimaryStage().setScene(scene);
		} catch (Exception e) {
			try {
				logger.info("trying to disconnect again because of GUI loading error");
				// Undoes the registration so the server does not keep a player whose game view
				// never opened; a failure here is ignored because the loading error is logged
				// next.
				myServer.disconnect(client);
			} catch (RemoteException ignore) {
			}
			logger.error("could not load %s:".formatted(GameController.class.getSimpleName()), e);
		}
	}
}
