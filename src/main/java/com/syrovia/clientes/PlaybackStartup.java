/*
 * Runs the connection's prepare step and calls authorize only when it is needed. With an existing
 * authorization it tries prepare first, and falls back to authorize then prepare only when
 * sessionExpired accepts the error. A cancellation check between steps throws IOException as soon
 * as active is false or the thread is interrupted.
 */
package com.syrovia.clientes;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Prepara la música y vuelve a autorizar si la sesión venció. */
public final class PlaybackStartup {
    public interface Connection {
        void authorize() throws Exception;
        void prepare() throws Exception;
        boolean sessionExpired(Exception error);
    }

    private PlaybackStartup() {}

    public static void prepareMusic(Connection connection, boolean alreadyAuthorized,
                             BooleanSupplier active) throws Exception {
        check(active);
        if(alreadyAuthorized){
            try{
                connection.prepare();
                check(active);
                return;
            }catch(Exception e){
                // Any error that is not an expired session goes up to the caller unchanged.
                if(!connection.sessionExpired(e)) throw e;
            }
        }
        check(active); connection.authorize(); check(active); connection.prepare(); check(active);
    }

    private static void check(BooleanSupplier active) throws IOException {
        if(!active.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Operación cancelada.");
    }
}
