package de.selbevik.catan.server;

import java.lang.invoke.MethodHandles;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the game server: an RMI registry on {@link #DEFAULT_PORT} with the {@link GameServer}
 * bound as "gameserver".
 */
public class AppServer {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String DEFAULT_HOSTNAME = "127.0.0.1";
    public static final int DEFAULT_PORT = Registry.REGISTRY_PORT;

    // kept here, so that registry and server stay exported as long as the program runs
    private static Registry registry;
    private static GameServer gameServer;

    public static void main(String[] args) throws RemoteException {
        String rmiHostname = DEFAULT_HOSTNAME;
        // Exactly one argument overrides the host name; any other count keeps the default.
        if (args.length == 1) {
            rmiHostname = args[0];
        }
        // Set before the GameServer constructor exports the server, so its stub carries this host
        // name.
        System.setProperty("java.rmi.server.hostname", rmiHostname);
        registry = LocateRegistry.createRegistry(DEFAULT_PORT);
        gameServer = new GameServer();
        // rebind replaces an earlier binding of the same name instead of failing.
        registry.rebind("gameserver", gameServer);
        logger.info("game server listens at rmi://%s:%d/gameserver".formatted(rmiHostname, DEFAULT_PORT));
    }
}
