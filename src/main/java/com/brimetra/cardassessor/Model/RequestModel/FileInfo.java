/*
 * Groups a file to upload with its name, extension and MIME type.
 */
package com.brimetra.cardassessor.Model.RequestModel;

import java.io.File;

public class FileInfo {
    public File fileToUpload;
    public String fileName;
    public String fileExtension;
    public String mimeType;
}
