/*
 * Launches the push service, a main server on one port plus a Netty HTTP server on another, held
 * in one static instance. Command-line arguments are parsed into two ports and an optional server
 * name. With no name an MqttServer is built; otherwise the class DefineServerManager returns for
 * that name is created reflectively, with the port as its argument. start runs the HTTP server on
 * a daemon thread and then the main server on the calling thread, and both are shut down once that
 * call returns or throws. The ports are saved in DefineServerManager when the instance is first
 * built.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.push.server.http.NettyHttpServer;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;

public class PushServer implements INettyServer {

    final protected static transient ILogger log = IpuLoggerFactory.createLogger(PushServer.class);

    /**
     * Built on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static PushServer pushServer;

    private INettyServer nettyServer = null;

    private NettyHttpServer httpServer = null;

    private PushServer(int serverPort, int httpPort, String defineServer) {
        // If reflective construction fails, the error is logged and the JVM exits with -1, so the
        // HTTP server is never built.
        if (defineServer == null) {
            this.nettyServer = new MqttServer(serverPort);
        } else {
            Class<? extends INettyServer> serverClass = DefineServerManager.takeDefineServer(defineServer);
            try {
                this.nettyServer = (INettyServer) ReflectUtil.newInstance(serverClass, new Object[]{serverPort});
            } catch (Exception e) {
                log.error(defineServer + "服务启动异常~");
                System.exit(-1);
            }
        }

        this.httpServer = new NettyHttpServer(httpPort, false);
    }

    /**
     * Only the first call builds the instance and saves its ports. For example, after a first call
     * with 1883/8080, a second call with 1884/8081 returns the first server, still on 1883/8080.
     */
    private static PushServer getInstance(int serverPort, int httpPort, String defineServer) {
        if (pushServer == null) {
            pushServer = new PushServer(serverPort, httpPort, defineServer);

            DefineServerManager.saveServerPort(serverPort);
            DefineServerManager.saveHttpPort(httpPort);
        }
        return pushServer;
    }

    public static void main(String[] args) {
        start(args);
    }

    public static void start(String[] args) {
        try {

            // Two arguments, such as "1883 8080", give the server port and the HTTP port, and a
            // third names a defined server. Any other count only logs an error. A non-numeric port
            // throws NumberFormatException, which the catch below logs.
            if (args != null && args.length == 2) {
                int serverPort = Integer.parseInt(args[0]);
                int httpPort = Integer.parseInt(args[1]);
                PushServer.start(serverPort, httpPort, null);
            } else if (args != null && args.length == 3) {
                int serverPort = Integer.parseInt(args[0]);
                int httpPort = Integer.parseInt(args[1]);
                String defineServer = args[2];
                PushServer.start(serverPort, httpPort, defineServer);
            } else {
                log.error("启动失败:无启动参数.");
            }
        } catch (Exception e) {
            log.error(args[0] + "启动异常", e);
        }
    }

    public static void start(int serverPort, int httpPort, String defineServer) {
        PushServer server = null;
        try {
            // 单实例启动
            server = PushServer.getInstance(serverPort, httpPort, defineServer);
            server.start();
        } catch (Exception e) {
            log.error(serverPort + "启动异常", e);
        } finally {
            // Runs whether start returned or threw, so both servers are shut down as soon as the
            // main server's start returns.
            try
            {
                 server.shutdown();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() throws Exception {
        Thread httpServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpServer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // As a daemon, the HTTP thread does not keep the JVM alive by itself after the main
        // server's thread ends.
        httpServerThread.setDaemon(true);
        httpServerThread.start();

        this.nettyServer.start();
    }

    @Override
    public void shutdown() throws Exception {
        // The null checks cover a server that was never assigned.
        if (this.nettyServer != null) {
            this.nettyServer.shutdown();
        }
        if (this.httpServer != null) {
            this.httpServer.shutdown();
        }
    }

}
