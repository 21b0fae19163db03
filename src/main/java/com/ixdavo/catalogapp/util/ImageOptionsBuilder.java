/*
 * Builds Universal Image Loader display options that always cache in memory and, by the caller's
 * choice, also on disk.
 */
package com.ixdavo.catalogapp.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptionsBuilder {

    /**
     * Options that show the given drawable while loading, on failure and for an empty URI.
     */
    public static DisplayImageOptions buildGeneralImageOptions(boolean cacheOnDisk, int drawableId) {
        // Caching in memory is fixed on, and only disk caching follows the argument.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableId)
                .showImageOnFail(drawableId)
                .showImageForEmptyUri(drawableId)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .build();
    }
}
