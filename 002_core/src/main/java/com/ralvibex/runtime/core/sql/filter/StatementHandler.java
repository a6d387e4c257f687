/*
 * Proxy handler for a plain Statement that sends each call to filterDataSource.invoke with the
 * real statement from the JdbcContext. For the three execute methods it first builds a copy of the
 * context that holds the SQL text, so that call's context carries it. executeQuery also wraps its
 * result in a ResultSetHandler proxy.
 */
package com.ralvibex.runtime.core.sql.filter;

import com.ralvibex.runtime.util.etc.SimpleUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

public class StatementHandler implements InvocationHandler{
    private JdbcContext context;
    private FilterDataSource filterDataSource;
    
    public StatementHandler(JdbcContext context,FilterDataSource filterDataSource){
        this.context=context;
        this.filterDataSource=filterDataSource;
    }
    
    @Override
    public Object invoke(Object proxy,Method method,Object[] args) throws Throwable{
        if("executeQuery".equals(method.getName())) return executeQuery(method,args);
        if("executeUpdate".equals(method.getName())) return executeUpdate(method,args);
        if("execute".equals(method.getName())) return execute(method,args);
        
        // Non-execute calls use the handler's own context, which holds no SQL from this handler.
        return filterDataSource.invoke(context.getStatement(),method,args,context);
    }
    protected ResultSet executeQuery(Method method,Object[] args) throws Throwable{
        // args[0] is the SQL, because every Statement overload of these methods takes it first;
        // the copy is made per call, so the SQL of one execute never reaches the context of later
        // calls.
        JdbcContext c=JdbcContextBuilder.from(context).sql((String)args[0]).build();
        ResultSet resultSet=(ResultSet)filterDataSource.invoke(
                context.getStatement(),method,args,c);
        
        // Built from c rather than context, so the result set's context keeps both the SQL and the
        // result set.
        c=JdbcContextBuilder.from(c).resultSet(resultSet).build();
        return (ResultSet)SimpleUtils.proxy(new ResultSetHandler(c,filterDataSource),new Class<?>[]{ResultSet.class});
    }
    protected Integer executeUpdate(Method method,Object[] args) throws Throwable{
        // Same per-call copy as executeQuery; with executeUpdate("DELETE FROM t"), the context
        // passed to invoke returns that string from getSql.
        JdbcContext sqlContext=JdbcContextBuilder.from(context).sql((String)args[0]).build();
        return (Integer)filterDataSource.invoke(
                context.getStatement(),method,args,sqlContext);
    }
    protected Boolean execute(Method method,Object[] args) throws Throwable{
        JdbcContext sqlContext=JdbcContextBuilder.from(context).sql((String)args[0]).build();
        return (Boolean)filterDataSource.invoke(
                context.getStatement(),method,args,sqlContext);
    }
}
