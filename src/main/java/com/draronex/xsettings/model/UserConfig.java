/*
 * Declares a model class that has no fields or methods.
 */
package com.draronex.xsettings.model;

public class UserConfig {
}
