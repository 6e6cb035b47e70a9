/*
 * Holds two fixed URL strings; the class is marked deprecated.
 */
package com.peldatix;

@Deprecated
public final class UrlConstants {

    public static final String url_check_ui = "http://203.0.113.10:7034/dev/ui";
    public static final String url_check_app = "http://product.vendor.example/app/find?code=";
}
