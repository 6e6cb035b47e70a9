/*
 * Serializable message that holds only one reader URL string.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class PdfMessage implements Serializable {
    public String pdfReaderUrl;
}
