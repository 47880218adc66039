package fr.solmedex.vitale.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;

public final class Location
{
    /**
     * Returns the canonical directory containing the code source (jar or classes directory) of
     * clazz, or null on any failure.
     */
    public static String dirExecution(final Class<?> clazz)
    {
        if (clazz == null)
            throw new NullPointerException("clazz");

        try
        {
            final URL codeURL = clazz.getProtectionDomain().getCodeSource().getLocation();

            if (codeURL == null)
                throw new FileNotFoundException();

            // The URL path is percent-encoded; decoding turns sequences such as %20 back into
            // spaces before building the File. A plus sign is kept as it is.
            final String path = URLDecoder.decode(codeURL.getFile().replace("+", "%2B"), "UTF-8");
            final File dirExe = new File(path).getCanonicalFile().getParentFile();

            return dirExe.getCanonicalPath();
        }
        catch (final Throwable throwable)
        {
            return null;
        }
    }

}
