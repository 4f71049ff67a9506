package mtc.ps.openheart;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import gateway.GatewayServer;

/**
 * Starts the app the way a device would, with Robolectric as its host: the gateway replacement
 * on a free 127.0.0.1 port, openheart.server pointing at it, then AppRun (OHAPP and the launcher
 * activity from the manifest). Not a test: run it with `mvn -q test-compile exec:java`.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        GatewayServer server = new GatewayServer(0);
        System.setProperty("openheart.server", server.getBaseUrl());
        System.out.println("gateway replacement at " + server.getBaseUrl());
        Result result = JUnitCore.runClasses(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
