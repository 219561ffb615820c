/*
 * Restricts an interceptor to a fixed set of pipeline states. Subclasses pass the states to a
 * constructor and implement apply, and handlesState reports whether a given state is among them.
 */
package com.landetia.wx.proxy.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.ServletException;

public abstract class AbstractInterceptor implements ProxyInterceptor
{

   private final EnumSet<State> callOnStates;


   protected AbstractInterceptor( State callOnState )
   {
      this( new State[] { callOnState } );
   }

   /**
    * At least one non-null state is required, because EnumSet.copyOf throws on an empty
    * collection.
    */
   protected AbstractInterceptor( State... callOnStates )
   {
      this.callOnStates = EnumSet.copyOf( Arrays.asList( callOnStates ) );
   }

   @Override
   public boolean handlesState( State state )
   {
      return this.callOnStates.contains( state );
   }

   @Override
   public abstract Result apply( ProxyHandlerContext ctx, State state )
      throws ServletException, IOException;

}
