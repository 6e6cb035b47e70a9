/*
 * Provides one process-wide ApplicationDatabase, built on the first getInstance call by the
 * holder-class idiom, using the context held by ContextHolder.
 */
package com.draronex.appcore.database;

import com.draronex.diagnostic.fwcom.ContextHolder;

public class DatabaseFactory {

    private DatabaseFactory(){

    }

    private static class DatabaseHolder{
        private static final ApplicationDatabase INSTANCE = new ApplicationDatabase(ContextHolder.getContext());
    }

    public static final ApplicationDatabase getInstance(){
        return DatabaseHolder.INSTANCE;
    }
}
