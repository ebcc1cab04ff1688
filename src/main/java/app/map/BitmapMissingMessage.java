/*
 * Builds, only when invoked, the log text for a tile file that exists but decoded to no bitmap,
 * joining the file path and the tile URL after a fixed prefix.
 */
package app.map;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

final class BitmapMissingMessage extends Lambda<String> implements Function0<String> {
    final String filePath;
    final String tileUrl;

    BitmapMissingMessage(String filePath, String tileUrl) {
        super(0);
        this.filePath = filePath;
        this.tileUrl = tileUrl;
    }

    @Override
    public final String invoke() {
        return "Bitmap should exist but is null...: " + filePath + " - " + tileUrl;
    }
}
