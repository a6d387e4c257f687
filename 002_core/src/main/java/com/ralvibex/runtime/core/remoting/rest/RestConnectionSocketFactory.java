/*
 * Plain, non-TLS socket factory for Apache HttpClient that logs each remote address at info level
 * and then connects exactly as the parent class does. One shared instance is exposed through
 * instance().
 */
package com.ralvibex.runtime.core.remoting.rest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestConnectionSocketFactory extends PlainConnectionSocketFactory {

    private static final RestConnectionSocketFactory INSTANCE = new RestConnectionSocketFactory();

    public static RestConnectionSocketFactory instance() {
        return INSTANCE;
    }

    private Logger logger = LoggerFactory.getLogger(RestConnectionSocketFactory.class);

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
            InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
        // The log entry is written before the connect attempt, so it appears even when the
        // connection later fails or times out.
        logger.info("开始连接远程地址: {}", remoteAddress);
        return super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
    }
}
