/*
 * Proxy handler for a PreparedStatement. Every call goes to filterDataSource.invoke together with
 * the real statement from the JdbcContext and that context. The three execute methods are split
 * out so their results can be cast. executeQuery also wraps its ResultSet in a ResultSetHandler
 * proxy, so calls on the result set go through the same path.
 */
package com.ralvibex.runtime.core.sql.filter;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

public class PreparedStatementHandler implements InvocationHandler{
    private JdbcContext context;
    private FilterDataSource filterDataSource;
    
    public PreparedStatementHandler(JdbcContext context,FilterDataSource filterDataSource){
        this.context=context;
        this.filterDataSource=filterDataSource;
    }
    
    @Override
    public Object invoke(Object proxy,Method method,Object[] args) throws Throwable{
        // Name-only matching catches every overload of these methods, including those inherited
        // from Statement.
        if("executeQuery".equals(method.getName())) return executeQuery(method,args);
        if("executeUpdate".equals(method.getName())) return executeUpdate(method,args);
        if("execute".equals(method.getName())) return execute(method,args);
        
        return filterDataSource.invoke(context.getPreparedStatement(),method,args,context);
    }
    protected ResultSet executeQuery(Method method,Object[] args) throws Throwable{
        ResultSet resultSet=(ResultSet)filterDataSource.invoke(
                context.getPreparedStatement(),method,args,context);
        
        // A copy of the context with the result set added; the handler's own context stays
        // unchanged for later calls.
        JdbcContext c=JdbcContextBuilder.from(context).resultSet(resultSet).build();
        // The caller receives this proxy, not the result set returned by invoke.
        return (ResultSet)SimpleUtils.proxy(new ResultSetHandler(c,filterDataSource),new Class<?>[]{ResultSet.class});
    }
    /**
     * Unlike StatementHandler, no SQL is added to the context here; the context is passed as it
     * is.
     */
    protected Integer executeUpdate(Method method,Object[] args) throws Throwable{
        return (Integer)filterDataSource.invoke(
                context.getPreparedStatement(),method,args,context);
    }
    protected Boolean execute(Method method,Object[] args) throws Throwable{
        return (Boolean)filterDataSource.invoke(
                context.getPreparedStatement(),method,args,context);
    }
}
