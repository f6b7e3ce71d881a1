// Stand-in for Fabric Loader's launcher: starts the client in its own class loader and feeds it typed commands.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        Function<String, String> client = start(Path.of("").toAbsolutePath());
        System.out.print(client.apply(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String output = client.apply(line);
            System.out.print(output);
            System.out.flush();
            if (line.trim().equals("quit") || output.lines().anyMatch("stopped"::equals)) {
                break;
            }
        }
        System.exit(0);
    }

    /**
     * Starts a client with its game directory; each call of the result runs one command and returns
     * what was printed since the last call (the first call with "" returns the start).
     */
    @SuppressWarnings("unchecked")
    public static Function<String, String> start(Path gameDir) throws Exception {
        WebServer.start();
        ClassLoader loader = new HostClassLoader(Launch.class.getClassLoader());
        Class<?> host = Class.forName("host.Host", true, loader);
        return (Function<String, String>) host.getConstructor(Path.class).newInstance(gameDir);
    }
}
