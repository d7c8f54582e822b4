/*
 * Plain mutable record of one download's title, source URI, status, byte counts and local
 * location; the two local fields start null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

public class DownloadItem
{        
    public String title = "";
    public String downloadUri = "";      
    public int downloadStatus = 0;
    public int downloadedSize = 0;
    public int totalSize = 0;

    public String localUri = null;
    public String localFilename = null;
}
