/*
 * Main never returns: it joins its own thread after binding.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * MongoDB服务端的替身（stand-in），并非真正的MongoDB：以mongo-java-server的内存后端在127.0.0.1上
 * 监听（默认端口27017，可由第一个参数指定），数据只保存在内存中，进程结束即丢失
 */
public class MongoServerStandIn {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
