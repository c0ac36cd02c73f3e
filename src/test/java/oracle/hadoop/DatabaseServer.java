package oracle.hadoop;

import java.io.File;
import java.nio.file.Files;

import org.h2.tools.Server;
import org.junit.rules.ExternalResource;

/** The database stand-in's H2 TCP server, in-process on a free port, for one test class. */
public class DatabaseServer extends ExternalResource {

    private Server server;

    @Override
    protected void before() throws Exception {
        File baseDir = Files.createTempDirectory("h2").toFile();
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir", baseDir.getPath(), "-ifNotExists").start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The URL of a new database whose first user, connecting with it, becomes its administrator. */
    public String newDatabaseUrl() {
        return "jdbc:oracle:thin:@" + address() + "/db" + System.nanoTime();
    }

    /** HOST:PORT of the server. */
    public String address() {
        return "//localhost:" + server.getPort();
    }
}
