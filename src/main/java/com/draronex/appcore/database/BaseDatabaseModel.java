/*
 * Serializable base for database models, with an _ID string defaulting to "0".
 */
package com.draronex.appcore.database;

import java.io.Serializable;

public class BaseDatabaseModel implements Serializable{
    public String _ID = "0";
}
