/*
 * Drives the real JavaFX client against a GameServer bound to a fresh RMI registry on a free port
 * inside the test JVM. Before all tests it writes the settings file the client reads, starts the
 * app on a daemon thread, and waits up to about ten seconds for the window. The tests run in a
 * fixed order and share one window and one server, each building on the state the previous one
 * left: login, connecting, a game against a directly connected opponent, building, resizing and
 * restarting. Every read or change of the scene goes through fx, which runs it on the JavaFX
 * thread and waits for the result.
 */
package de.selbevik.catan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selbevik.catan.game.actions.ActionType;
import de.selbevik.catan.game.actions.SimpleGameAction;
import de.selbevik.catan.server.GameServer;
import de.selbevik.catan.server.GameServerTest.RecordingClient;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Plays through the real client window (needs a display, e.g. Xvfb) against a game server in this JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {
  /**
   * Static and shared by all tests, which depend on each other through their fixed order.
   */
  private static String serverAddress;
  private static GameServer server;
  private static Registry registry;

  /** The opponent, connected to the server directly. */
  private static final RecordingClient OPPONENT = new RecordingClient("Ben");

  /**
   * Binding port 0 lets the system pick an unused port; the socket is closed again, so the port is
   * only free at the moment it is returned.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeAll
  static void startServerAndApp() throws Exception {
    int port = freePort();
    serverAddress = "127.0.0.1:" + port;
    // A registry of its own on the free port, so a registry on the default port is not needed.
    registry = LocateRegistry.createRegistry(port);
    server = new GameServer();
    registry.rebind("gameserver", server);
    // the tests run in target/, where the client keeps its settings
    Files.writeString(Path.of("settings.properties"),
        "username=Mia\nserver_address=%s\nuuid=%s\n".formatted(serverAddress.replace(":", "\\:"), UUID.randomUUID()));

    Thread app = new Thread(() -> App.main(new String[0]));
    // Daemon, so the app's thread does not keep the JVM alive after the tests end.
    app.setDaemon(true);
    app.start();
    // Polls up to 100 times, 100 ms apart, until the primary stage exists and shows; after that
    // the tests start whether or not it appeared.
    for (int i = 0; i < 100 && (App.getPrimaryStage() == null || !fx(() -> App.getPrimaryStage().isShowing())); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Queues the callable on the JavaFX thread and blocks for up to ten seconds. An exception in the
   * callable comes back wrapped in an ExecutionException, and a timeout throws a TimeoutException.
   * Calling it from the JavaFX thread itself would wait for a task queued behind the current one,
   * so it would only time out.
   */
  private static <T> T fx(Callable<T> action) throws Exception {
    FutureTask<T> task = new FutureTask<>(action);
    Platform.runLater(task);
    return task.get(10, TimeUnit.SECONDS);
  }

  private static void fxRun(Runnable action) throws Exception {
    fx(() -> {
      action.run();
      return null;
    });
  }

  @SuppressWarnings("unchecked")
  private static <T extends Node> T node(String selector) throws Exception {
    return fx(() -> (T) App.getPrimaryStage().getScene().lookup(selector));
  }

  /**
   * Counts only the pane's direct children.
   */
  private static int children(String selector) throws Exception {
    Pane pane = node(selector);
    return fx(() -> pane.getChildren().size());
  }

  /**
   * The lookup is scoped to the #ownStats panel, so the label is read from the player's own
   * statistics.
   */
  private static String ownStat(String id) throws Exception {
    Parent ownStats = node("#ownStats");
    return fx(() -> ((Label) ownStats.lookup(id)).getText());
  }

  /** Presses the button of the shown dialog whose text contains the given words. */
  private static void answerDialog(String words, ButtonType button) throws Exception {
    // Dialogs open asynchronously, so this polls 50 times, 100 ms apart, for about five seconds
    // before giving up.
    for (int i = 0; i < 50; i++) {
      // A dialog is matched on its header text joined with its content text; a null header becomes
      // the text "null" in front, which contains still works with.
      Button found = fx(() -> Window.getWindows().stream()
          .filter(w -> w instanceof Stage && w.getScene().getRoot() instanceof DialogPane pane
              && (pane.getHeaderText() + pane.getContentText()).contains(words))
          .map(w -> (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(button))
          .findFirst().orElse(null));
      if (found != null) {
        fxRun(found::fire);
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog with '%s'".formatted(words));
  }

  private static void click(Node node) throws Exception {
    // A single primary-button click at 0,0, flagged as synthesized and fired directly at the node,
    // so the scene does not pick its target from the position.
    fxRun(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
        false, false, false, false, true, false, false, true, false, false, null)));
  }

  @Test
  @Order(1)
  void theLoginIsPrefilledAndConnectNeedsAName() throws Exception {
    TextField name = node("#tfUsername");
    Button connect = node("#btnConnect");
    assertEquals("Mia", fx(name::getText));
    TextField address = node("#tfServerAddress");
    assertEquals(serverAddress, fx(address::getText));
    assertFalse(fx(connect::isDisabled));
    // An empty name must disable Connect; the name is set back afterwards because later tests
    // connect as Mia.
    fxRun(() -> name.setText(""));
    assertTrue(fx(connect::isDisabled));
    fxRun(() -> name.setText("Mia"));
  }

  @Test
  @Order(2)
  void aWrongAddressShowsAnErrorAndTheRightOneOpensTheGame() throws Exception {
    TextField address = node("#tfServerAddress");
    // Nothing listens on this freshly freed port, so connecting there must fail with the error
    // dialog.
    int unused = freePort();
    fxRun(() -> address.setText("127.0.0.1:" + unused));
    fxRun(((Button) node("#btnConnect"))::fire);
    answerDialog("Serveradresse konnte nicht aufgelöst werden", ButtonType.OK);
    // After the error the login view is still shown.
    assertNotNull(node("#tfUsername"));

    fxRun(() -> address.setText(serverAddress));
    fxRun(((Button) node("#btnConnect"))::fire);
    assertNotNull(node("#paneBoard"));
    // A successful connect writes the username back into the settings file.
    assertTrue(Files.readString(Path.of("settings.properties")).contains("username=Mia"));
  }

  @Test
  @Order(3)
  void aStartShowsTheBoardAndAPanelPerOpponent() throws Exception {
    // The opponent registers after Mia, so Mia is player 0 and gets the first turn, which the
    // dialog announces.
    server.registerPlayer(OPPONENT);
    server.performAction(OPPONENT, new SimpleGameAction(ActionType.GAME_START));
    answerDialog("Du bist dran!", ButtonType.OK);
    // The empty board has 19 children; later tests count what is added on top of them.
    assertEquals(19, children("#paneBoard"));
    // One panel for the single opponent, none for Mia herself.
    assertEquals(1, children("#hboxPlayers"));
    Button endTurn = node("#btnEndTurn");
    assertFalse(fx(endTurn::isDisabled));
  }

  @Test
  @Order(4)
  void aChosenSettlementShowsItsSpotsAndAClickPlacesIt() throws Exception {
    fxRun(((ToggleButton) node("#btnBuySettlement"))::fire);
    // Choosing a settlement adds 54 children, the spots the client offers.
    assertEquals(19 + 54, children("#paneBoard"));
    Pane board = node("#paneBoard");
    // Clicking the last added spot places the settlement; the offered spots disappear and one
    // piece is left on the board.
    click(fx(() -> board.getChildren().getLast()));
    assertEquals(19 + 1, children("#paneBoard"));
    assertEquals("1", ownStat("#lbSettlementCount"));
    assertEquals("1", ownStat("#lbPointsCount"));

    fxRun(((ToggleButton) node("#btnBuyRoad"))::fire);
    // The road is placed the same way, and the road length becomes 1.
    click(fx(() -> board.getChildren().getLast()));
    assertEquals(19 + 2, children("#paneBoard"));
    assertEquals("1", ownStat("#lbLongRoadCount"));
  }

  @Test
  @Order(5)
  void theBoardFollowsTheWindowSize() throws Exception {
    Pane board = node("#paneBoard");
    // The height of the first board child is taken before the resize and compared afterwards.
    double before = fx(() -> board.getChildren().getFirst().getBoundsInParent().getHeight());
    fxRun(() -> {
      App.getPrimaryStage().setMaximized(false);
      App.getPrimaryStage().setWidth(900);
      App.getPrimaryStage().setHeight(600);
    });
    // Gives the layout time to follow the new window size.
    Thread.sleep(500);
    double after = fx(() -> board.getChildren().getFirst().getBoundsInParent().getHeight());
    assertTrue(after < before, "%f < %f".formatted(after, before));
  }

  @Test
  @Order(6)
  void aRestartAsksFirstAndShowsTheNewGameAlone() throws Exception {
    // The fire is queued once more, so this fx task finishes before the reset button's
    // confirmation dialog can hold the JavaFX thread; answerDialog then confirms it.
    fxRun(() -> Platform.runLater(((Button) App.getPrimaryStage().getScene().lookup("#btnReset"))::fire));
    answerDialog("neu starten", ButtonType.OK);
    answerDialog("Du bist dran!", ButtonType.OK);
    // The restarted game again shows an empty board, one opponent panel and zero counters.
    assertEquals(19, children("#paneBoard"));
    assertEquals(1, children("#hboxPlayers"));
    for (String counter : List.of("#lbPointsCount", "#lbRoadCount", "#lbSettlementCount", "#lbLongRoadCount")) {
      assertEquals("0", ownStat(counter), counter);
    }
  }
}
