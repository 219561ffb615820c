package com.landetia.wx.proxy.server;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Hook run by a proxy around the backend call; each interceptor reports which states it handles
 * and whether processing continues.
 */
public interface ProxyInterceptor
{
    /**
     * Defines the state in the chain of filtering in which operations happen.
     * <ul>
     * <li>{@link #BEFORE} - before the destination backend server receives and processes.</li>
     * <li>{@link #AFTER} - after the destination backend server response is received and before it's given to the client.</li>
     * </ul>
     */
    public static enum State
    {
        BEFORE, AFTER;
    }

    /**
     * Result of a filter processing operation, defining the processing chain to continue or end.
     */
    public static enum Result
    {
        /**
         * Processing should stop.
         */
        STOP,
        /**
         * Processing should continue invoking filter stages and upon completion, pass control to the
         * next element in the chain after the resource filtering.
         */
        CONTINUE
    }

    /**
     * Returns true if apply should be called for the given state.
     */
    public boolean handlesState(final State state);

    /**
     * @param ctx   provides access to and the ability to change portions of the request/response.
     * @param state the state of resource being processed.
     * @return the result of filter which informs whether another filter in the chain should be
     * invoked or not.
     */
    public Result apply(final ProxyHandlerContext ctx, final State state) throws ServletException, IOException;
}
