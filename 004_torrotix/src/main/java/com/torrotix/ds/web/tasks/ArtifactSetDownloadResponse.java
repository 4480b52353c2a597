/*
 * Turns an artifact path into a file download whose stream is read from an Aggregate over the
 * given stream factory. The download's length comes from the item's recorded length, and its name
 * is the last segment of the item's path.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;
import com.torrotix.commons.web.controller.FileDownloadResponse;

import java.io.IOException;

class ArtifactSetDownloadResponse extends FileDownloadResponse {
    /**
     * Tries the path as given and then the re-decoded form; a 404 is thrown only when both reads
     * return null.
     */
    static ArtifactSetDownloadResponse create(StreamFactory factory, String path) throws IOException {
        Aggregate aggr = new Aggregate(null, null, factory);
        
        AggregateInputStream in = aggr.read(path);
        if (in == null) {
            //  Retry with the path's ISO-8859-1 bytes re-decoded as UTF-8.
            path = new String(path.getBytes("ISO-8859-1"), "UTF-8");
            in = aggr.read(path);
        }
        if (in == null) {
            throw new TranslatableException("No artifact").setStatus(404);
        }
        
        return new ArtifactSetDownloadResponse(in);
    }
    
    private static long getLength(AggregateInputStream in) {
        return in.getItem().getLength(); 
    }
    
    /**
     * For example, "dir/sub/app.war" gives "app.war", and a path with no '/' is returned whole.
     */
    private static String getName(AggregateInputStream in) {
        String name = in.getItem().getPath();
        int separatorIndex = name.lastIndexOf('/');
        if (separatorIndex >= 0) {
            name = name.substring(separatorIndex + 1);
        }
        return name;
    }
    
    /**
     * The constructor is private, so create is the only way to build a response, and it guarantees
     * a non-null stream.
     */
    private ArtifactSetDownloadResponse(AggregateInputStream in) {
        super(in, getLength(in), getName(in));
    }
}
