/*
 * Runnable that prunes pooled HTTP client connections each time it runs. For every registered
 * connection manager, it closes expired connections and then those idle longer than maxIdleMillis.
 * A running flag and the list lock coordinate with shutdown, after which runs do nothing.
 */
package com.landetia.wx.proxy.server;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.HttpClientConnectionManager;

public class IdleConnectionMonitorJob implements Runnable
{

   private final long maxIdleMillis;
   protected final AtomicBoolean running;
   protected final List<HttpClientConnectionManager> connectionManagers;


   public IdleConnectionMonitorJob( long maxIdleMillis, HttpClientConnectionManager connectionManager )
   {
      this.maxIdleMillis = maxIdleMillis;

      final List<HttpClientConnectionManager> lst = new LinkedList<>();
      lst.add( connectionManager );
      // Synchronized list; run() holds its lock while iterating, so shutdown() waits for it.
      this.connectionManagers = Collections.synchronizedList( lst );

      this.running = new AtomicBoolean( true );
   }

   @Override
   public void run()
   {
      // After shutdown the flag is false, and the run exits without touching the list.
      if ( !this.running.get() )
      {
         return;
      }
      synchronized ( this.connectionManagers )
      {
         for ( Iterator<HttpClientConnectionManager> it = this.connectionManagers.iterator(); it.hasNext(); )
         {
            final HttpClientConnectionManager connMgr = it.next();
            try
            {
               connMgr.closeExpiredConnections();
               connMgr.closeIdleConnections( this.maxIdleMillis, TimeUnit.MILLISECONDS );
            }
            catch ( Exception e )
            {
               // A manager that throws is dropped through the iterator, which is permitted while
               // the lock is held, so later runs skip it.
               it.remove();
            }
         }
      }
   }

   public void shutdown()
   {
      this.running.set( false );
      this.connectionManagers.clear();
   }

}
