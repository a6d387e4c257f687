/*
 * Logs slow JDBC activity at info level, with the SQL when there is one and a stack trace: getting
 * a connection, holding it from open to close, and each statement execution. beforeConnectionOpen
 * creates a ConnectionData record and puts it in the event's attribute map under a
 * class-name-prefixed key, so later events on the same connection find it. The record is also
 * indexed by id in a map, and leaves both places on close or on a failed open. Thresholds are in
 * milliseconds and default to 0, so any duration above 0 ms is logged until they are set.
 */
package com.ralvibex.runtime.core.sql.support;

import com.ralvibex.runtime.core.sql.filter.JdbcListener;
import com.ralvibex.runtime.core.sql.filter.JdbcListenerEvent;
import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcLoggerListener implements JdbcListener{
    private static final String PREFIX=JdbcLoggerListener.class.getName()+".";
    private final Logger logger = LoggerFactory.getLogger(JdbcLoggerListener.class);
    /**
     * The records of connections that are still open, keyed by id; an entry leaves on close or
     * when opening fails.
     */
    private ConcurrentHashMap<String,Object> datas=new ConcurrentHashMap<String,Object>(); 
    
    /**
     * volatile so that a value set from one thread is seen by threads running the callbacks.
     */
    private volatile long openTimeout;
    private volatile long usedTimeout;
    private volatile long executeTimeout;
    
    public long getOpenTimeout(){return openTimeout;}
    public void setOpenTimeout(long timeout){this.openTimeout=timeout;}
    public long getUsedTimeout(){return usedTimeout;}
    public void setUsedTimeout(long timeout){this.usedTimeout=timeout;}
    public long getExecuteTimeout(){return executeTimeout;}
    public void setExecuteTimeout(long timeout){this.executeTimeout=timeout;}
    
    @Override
    public void beforeConnectionOpen(JdbcListenerEvent event){
        ConnectionData data=new ConnectionData();
        data.id=SimpleUtils.uuid();
        data.thread=Thread.currentThread();
        data.beforeOpenTime=System.currentTimeMillis();
        event.setAttribute(PREFIX+"id",data);
        datas.put(data.id,data);
    }

    @Override
    public void connectionOpen(JdbcListenerEvent event){
        // Found through the map shared with beforeConnectionOpen's event, so this listener's own
        // beforeConnectionOpen must have run first for this connection.
        ConnectionData data=(ConnectionData)event.getAttribute(PREFIX+"id");
        
        data.openTime=System.currentTimeMillis();
        
        // With beforeOpenTime 1000, openTime 1250 and openTimeout 200, time is 250 > 200 and is
        // logged; a time equal to the threshold is not.
        long time=data.openTime-data.beforeOpenTime;
        if (time>openTimeout) {
            log(data,event,"获取连接超时,用时:"+time+"ms");
        }
        
        // A failed open is never followed by a close, so the record is dropped now; clearing the
        // attribute also makes later callbacks that read this map skip it.
        if(event.getException()!=null){
            event.setAttribute(PREFIX+"id",null);
            datas.remove(data.id);
        }
    }

    @Override
    public void beforeConnectionClose(JdbcListenerEvent event){
        ConnectionData data=(ConnectionData)event.getAttribute(PREFIX+"id");
        if(data==null) return;
    }

    @Override
    public void connectionClose(JdbcListenerEvent event){
        ConnectionData data=(ConnectionData)event.getAttribute(PREFIX+"id");
        // Null when the open failed or the record was already removed.
        if(data==null) return;
        
        data.closeTime=System.currentTimeMillis();
        
        // Measured from before the open, so usedTimeout covers getting the connection as well as
        // using it.
        long time=data.closeTime-data.beforeOpenTime;
        if (time>usedTimeout) {
            log(data,event,"占用连接超时,用时"+time+"ms");
        }
        
        event.setAttribute(PREFIX+"id",null);
        datas.remove(data.id);
    }

    @Override
    public void beforeExecute(JdbcListenerEvent event){
        ConnectionData data=(ConnectionData)event.getAttribute(PREFIX+"id");
        if(data==null) return;
        // Kept on the connection's record, so the next execute callback for this connection
        // measures from this moment.
        data.beforeExecuteTime = System.currentTimeMillis();
    }

    @Override
    public void execute(JdbcListenerEvent event){
        ConnectionData data=(ConnectionData)event.getAttribute(PREFIX+"id");
        if(data==null) return;
        
        data.executeTime = System.currentTimeMillis();
        
        // With beforeExecuteTime 5000, executeTime 5030 and executeTimeout 0, time is 30 > 0, so
        // the SQL is logged.
        long time=data.executeTime-data.beforeExecuteTime;
        if (time>executeTimeout) {
            log(data,event,"执行SQL超时,用时"+time+"ms");
        }
    }
    
    private void log(ConnectionData data,JdbcListenerEvent event,String message){
        StringBuilder sb=new StringBuilder();
        sb.append(message);
        if(event.getSql()!=null){
            sb.append("\nsql = ").append(event.getSql());
        }
        
        // stack of the thread that opened the connection
        StackTraceElement[] stacks=data.thread.getStackTrace();
        sb.append('\n');
        // Each frame goes on its own tab-indented line; the frames show where the opening thread
        // is now, not where it was when the connection opened.
        for(StackTraceElement el:stacks){
            sb.append('\t').append(el).append('\n');
        }
        logger.info(sb.toString());
    }
    
    /**
     * Per-connection record; all times are System.currentTimeMillis values.
     */
    class ConnectionData{
        private String id;
        private Thread thread;
        private long beforeOpenTime;
        private long openTime;
        private long closeTime;
        private long beforeExecuteTime;
        private long executeTime;
    }
    
    public static void main(String[] args){
        new Exception().printStackTrace();
    }
}
