package org.ow2.opensuit.core.impl.multiparts;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded in a multipart request.
 */
public interface IFileUploadPart
{
   String getFileContentType();

   /**
    * @return the file name that the browser sent
    */
   String getFileName();

   /**
    * The caller reads the uploaded bytes from this stream; reading may fail with IOException.
    */
   InputStream getInputStream() throws IOException;
}
