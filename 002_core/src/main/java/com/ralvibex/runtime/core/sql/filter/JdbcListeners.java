/*
 * Combines several JdbcListeners into one that relays each callback to them in list order, passing
 * every listener the same event object. Because they share one event, attributes set by one
 * listener are visible to the listeners after it, so each should use attribute names of its own.
 */
package com.ralvibex.runtime.core.sql.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JdbcListeners{
    public static JdbcListener multiple(List<JdbcListener> listeners){
        return new MultipleListener(listeners);
    }
    /**
     * The varargs array is viewed as a list, which the constructor then copies.
     */
    public static JdbcListener multiple(JdbcListener... listeners){
        return new MultipleListener(Arrays.asList(listeners));
    }
    
    static class MultipleListener implements JdbcListener{
        private List<JdbcListener> listeners;
        
        public MultipleListener(List<JdbcListener> listeners){
            // Copied so that later changes to the caller's list do not affect which listeners are
            // called.
            this.listeners=new ArrayList<JdbcListener>(listeners);
        }
        @Override
        public void beforeConnectionOpen(JdbcListenerEvent event){
            // An exception from one listener ends the loop, so listeners after it miss that
            // callback; with an empty list every callback does nothing.
            for(JdbcListener item:this.listeners){
                item.beforeConnectionOpen(event);
            }
        }
        @Override
        public void connectionOpen(JdbcListenerEvent event){
            for(JdbcListener item:this.listeners){
                item.connectionOpen(event);
            }
        }
        @Override
        public void beforeConnectionClose(JdbcListenerEvent event){
            for(JdbcListener item:this.listeners){
                item.beforeConnectionClose(event);
            }
        }
        @Override
        public void connectionClose(JdbcListenerEvent event){
            for(JdbcListener item:this.listeners){
                item.connectionClose(event);
            }
        }
        @Override
        public void beforeExecute(JdbcListenerEvent event){
            for(JdbcListener item:this.listeners){
                item.beforeExecute(event);
            }
        }
        @Override
        public void execute(JdbcListenerEvent event){
            for(JdbcListener item:this.listeners){
                item.execute(event);
            }
        }
    }
}
