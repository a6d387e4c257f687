/*
 * Proxy handler that sends every ResultSet call, with no special cases, to filterDataSource.invoke
 * on the result set held in its JdbcContext, passing that context along.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ResultSetHandler implements InvocationHandler{
    private JdbcContext context;
    private FilterDataSource filterDataSource;
    
    public ResultSetHandler(JdbcContext context,FilterDataSource filterDataSource){
        this.context=context;
        this.filterDataSource=filterDataSource;
    }
    
    @Override
    public Object invoke(Object proxy,Method method,Object[] args) throws Throwable{
        // The context is the one built by the statement handler, so it also carries that
        // statement's details.
        return filterDataSource.invoke(context.getResultSet(),method,args,context);
    }
}
