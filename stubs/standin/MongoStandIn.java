/*
 * Stand-in for a MongoDB server: mongo-java-server with its in-memory backend on 127.0.0.1, on the
 * port of the setting mongo.port (default 27017). It serves until the process is stopped, and
 * keeps nothing after that.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("mongo.port", 27017);
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in serving on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
