/*
 * Starts the stand-in server (StubServer) in this JVM, then runs the main method of the class
 * named by the first argument with the other arguments, so that a command-line check of the
 * libraries reaches the stand-ins through the settings StubServer makes. When that method returns,
 * it ends the JVM, which the server's dispatcher threads would keep running.
 */
package stubs.server;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class Run {

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        StubServer.start();
        try {
            Class.forName(args[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            // The server's threads would keep the JVM running: end it with the failure.
            e.getCause().printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
