/*
 * Builds and starts the HTTP server. Settings are collected by the fluent listen and appName
 * calls. Then start scans the main class's package for @AccessRole classes, creates one instance
 * of each in the Ioc and hands the beans to DoExecutor. It then binds a Netty server whose
 * per-request handler sets the thread's WebContext and delegates to Invoke. listen must come
 * before start, since the bind uses the host and port stored on this instance.
 */
package com.sylemex;

import com.eldatra.annotation.AccessRole;
import com.eldatra.executor.DoExecutor;
import com.eldatra.executor.Invoke;
import com.sylemex.ioc.Ioc;
import com.sylemex.ioc.bean.ClassScanner;
import com.sylemex.ioc.bean.Scanner;
import com.sylemex.mvc.WebContext;
import com.sylemex.mvc.http.Response;
import com.sylemex.server.netty.HttpServerHandler;
import com.sylemex.server.netty.RequestHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP server: {@code Blade.of().listen(host, port).appName(name).start(Main.class)}.
 */
public class Blade {

    private static final Logger log = LoggerFactory.getLogger(Blade.class);

    /**
     * Largest request body, uploads included: 50 MB.
     */
    private static final int MAX_CONTENT_LENGTH = 50 * 1024 * 1024;

    /**
     * Threads that run the handlers, which block on databases and templates, apart from the
     * I/O threads.
     */
    private static final int HANDLER_THREADS = 32;

    /**
     * Holds the scanned controllers; start fills it, and ioc() exposes the same instance.
     */
    private final Ioc ioc = new Ioc();

    private String host;

    private int port;

    private String appName;

    public static Blade of() {
        return new Blade();
    }

    public Blade listen(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public Blade appName(String appName) {
        this.appName = appName;
        return this;
    }

    public Ioc ioc() {
        return ioc;
    }

    /**
     * Creates the @AccessRole controllers under the package of mainCls, hands them to DoExecutor
     * and binds the server; returns once it listens.
     */
    public Blade start(Class<?> mainCls) {
        String packageName = mainCls.getPackage().getName();
        Scanner scanner = Scanner.builder()
                .packageName(packageName)
                .recursive(true)
                .annotation(AccessRole.class)
                .build();
        for (Class<?> cls : ClassScanner.scan(scanner)) {
            try {
                // Each class needs an accessible no-argument constructor; any failure stops
                // startup rather than leaving a controller out.
                ioc.addBean(cls.getDeclaredConstructor().newInstance());
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                throw new IllegalStateException("cannot create " + cls.getName(), e);
            }
        }
        // Runs after all beans exist, so DoExecutor sees the full list.
        DoExecutor.init(packageName, ioc.getBeans());

        RequestHandler<Response> requestHandler = (ctx, request, response) -> {
            WebContext webContext = new WebContext(request, response);
            // Stored per thread before Invoke runs, so code below it can reach the request through
            // WebContext.get().
            WebContext.set(webContext);
            return new Invoke().handle(webContext);
        };
        HttpServerHandler serverHandler = new HttpServerHandler(requestHandler);
        // One thread accepts connections; the worker group, sized by Netty's default, does the
        // socket I/O.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        EventExecutorGroup handlerGroup = new DefaultEventExecutorGroup(HANDLER_THREADS);
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: the codec turns bytes into HTTP messages, and the
                        // aggregator joins them into one FullHttpRequest of at most
                        // MAX_CONTENT_LENGTH. Only then does the handler run, on handlerGroup
                        // rather than an I/O thread.
                        ch.pipeline()
                                .addLast(new HttpServerCodec())
                                .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                                .addLast(handlerGroup, serverHandler);
                    }
                });
        try {
            // sync waits for the bind and rethrows its failure, such as a port already in use.
            bootstrap.bind(host, port).sync();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while binding " + host + ":" + port, e);
        }
        log.info("{} listens on {}:{}", appName, host, port);
        return this;
    }

}
