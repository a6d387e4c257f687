/*
 * Reports JDBC lifecycle points to a JdbcListener from inside an interceptor chain.
 * DataSource.getConnection, Connection.close and statement execute calls each get a before-event,
 * then the real call through proceed, then an after-event carrying any thrown exception, which is
 * rethrown afterwards. Opening a connection creates a Status whose attribute map is stored on the
 * JdbcContext under this class name. Later close and execute calls on that context fetch it, so
 * the events for one connection share one map and listeners can keep per-connection data across
 * callbacks. Calls that match none of these pass straight to proceed.
 */
package com.ralvibex.runtime.core.sql.filter;

import com.ralvibex.runtime.core.sql.aop.chain.Interceptor;
import com.ralvibex.runtime.core.sql.aop.chain.Invocation;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class JdbcListenerInterceptor implements Interceptor<JdbcInvocation>{
    /**
     * Key for the Status in the context attributes; the class name keeps it apart from other
     * entries in the same attributes.
     */
    private static final String NAME=JdbcListenerInterceptor.class.getName();
    private static Method CONNECTION_CLOSE;
    
    static{
        try{
            // Resolved once at class load; if the method cannot be found, class initialization
            // fails with IllegalStateException.
            CONNECTION_CLOSE=Connection.class.getMethod("close");
        }catch(NoSuchMethodException e){
            throw new IllegalStateException(e);
        }
    }
    
    private JdbcListener listener;
    public JdbcListenerInterceptor(JdbcListener listener){
        this.listener=listener;
    }

    @Override
    public Object invoke(Invocation<JdbcInvocation> invocation) throws Throwable{
        Method method = invocation.getContext().getMethod();
        // These are matched by name only, so every overload and every interface declaring such a
        // method is reported; getConnection only as the DataSource's, not a statement's.
        if("getConnection".equals(method.getName()) && DataSource.class.equals(method.getDeclaringClass())) return onConnectionOpen(invocation);
        // Names must match exactly, so executeBatch or executeLargeUpdate are not reported.
        if("executeQuery".equals(method.getName())) return onExecute(invocation);
        if("executeUpdate".equals(method.getName())) return onExecute(invocation);
        if("execute".equals(method.getName())) return onExecute(invocation);
        // Method equality compares declaring class, name and parameter types, so close on a
        // Statement or ResultSet is not treated as a connection close.
        if(CONNECTION_CLOSE.equals(method)) return onConnectionClose(invocation);
        return invocation.proceed();
    }
    private Object onConnectionOpen(Invocation<JdbcInvocation> invocation) throws Throwable{
        // A fresh map for each opened connection; it is stored before proceed so it is already in
        // place when the connection's later calls look it up.
        Status status=new Status();
        status.attributes=new ConcurrentHashMap<String,Object>();
        invocation.getContext().getContext().setAttribute(NAME,status);
        
        Object result = null;
        Throwable ex = null;
        
        Event event=new Event(status);
        listener.beforeConnectionOpen(event);
        try{
            result = invocation.proceed();
        }catch(Throwable e){
            ex = e;
        }
        // The after-callback gets a copy, so the before-event object is left unchanged; the copy
        // shares the attribute map, so whatever a listener stored in beforeConnectionOpen can be
        // read now.
        event = new Event(event);
        event.sqlException = ex;
        // Null when the open failed; listeners tell success from failure by getException.
        event.connection=(Connection)result;
        listener.connectionOpen(event);
        // The listener hears of the failure first, then the same Throwable is rethrown to the
        // caller.
        if(ex != null) throw ex;
        return result;
    }
    private Object onConnectionClose(Invocation<JdbcInvocation> invocation) throws Throwable{
        // Expects the Status that onConnectionOpen stored for this context; reusing its map keeps
        // per-connection attributes reachable until close.
        Status status=(Status)invocation.getContext().getContext().getAttribute(NAME);
        
        Event event=new Event(status);
        // close takes no arguments, so the connection for the event is read from the context.
        event.connection=invocation.getContext().getContext().getConnection();
        listener.beforeConnectionClose(event);
        Object result = null;
        Throwable ex = null;
        try{
            result = invocation.proceed();
        }catch(Throwable e){
            ex = e;
        }
        event = new Event(event);
        event.sqlException = ex;
        listener.connectionClose(event);
        if(ex != null) throw ex;
        return result;
    }
    private Object onExecute(Invocation<JdbcInvocation> invocation) throws Throwable{
        Status status=(Status)invocation.getContext().getContext().getAttribute(NAME);
        
        Event event=new Event(status);
        event.statement=invocation.getContext().getContext().getPreparedStatement();
        // The prepared statement is preferred; the plain Statement is used only when the context
        // holds no prepared one.
        if(event.statement==null) event.statement=invocation.getContext().getContext().getStatement();
        event.sql=invocation.getContext().getContext().getSql();
        listener.beforeExecute(event);
        Object result = null;
        Throwable ex = null;
        try{
            result = invocation.proceed();
        }catch(Throwable e){
            ex = e;
        }
        event = new Event(event);
        event.sqlException = ex;
        listener.execute(event);
        if(ex != null) throw ex;
        return result;
    }
    
    /**
     * Holder kept in the context attributes; only its map is ever read.
     */
    class Status{
        private ConcurrentHashMap<String,Object> attributes;
    }
    /**
     * Listeners can only read the connection, statement, SQL and exception, but can write
     * attributes, which go to the map shared with the Status.
     */
    class Event implements JdbcListenerEvent{
        private ConcurrentHashMap<String,Object> attributes;
        private Throwable sqlException;
        private Connection connection;
        private Statement statement;
        private String sql;
        
        /**
         * Gives the event a private map not linked to any Status.
         */
        public Event(){
            this.attributes=new ConcurrentHashMap<String,Object>();
        }
        public Event(Status src){
            this.attributes=src.attributes;
        }
        /**
         * Copies everything except sqlException, so an after-event starts with no exception until
         * the caller sets one.
         */
        public Event(Event src){
            this.attributes=src.attributes;
            this.connection=src.connection;
            this.statement=src.statement;
            this.sql=src.sql;
        }

        @Override
        public Throwable getException(){
            return sqlException;
        }

        @Override
        public Connection getConnection(){
            return connection;
        }

        @Override
        public Statement getStatement(){
            return statement;
        }

        @Override
        public String getSql(){
            return sql;
        }

        @Override
        public void setAttribute(String name,Object value){
            // ConcurrentHashMap rejects null values, so a null value removes the entry instead;
            // this is how a listener clears an attribute.
            if(value==null) attributes.remove(name);
            else attributes.put(name,value);
        }

        @Override
        public Object getAttribute(String name){
            return attributes.get(name);
        }
        
    }
}
