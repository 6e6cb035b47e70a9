/*
 * Base type for opening an input stream by path.
 */
package com.peldatix.splash;

import java.io.InputStream;

@Deprecated
public abstract class InputStreamProvider {
    public abstract InputStream getInputStream(String filePath);
}
