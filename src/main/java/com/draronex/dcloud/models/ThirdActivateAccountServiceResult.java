/*
 * Declares no fields of its own and reuses everything from BooleanServiceResult under a separate
 * type.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ThirdActivateAccountServiceResult extends BooleanServiceResult implements Serializable {

}
