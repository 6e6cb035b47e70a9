/*
 * Serializable holder for one try_out row's package id and count.
 */
package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * 试用类
 */

public class TryoutModel implements Serializable {

    public TryoutModel() {

    }

    public String dpkg_id;
    public Integer times;

}
