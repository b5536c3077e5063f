package bririlin.schuecalmobileapp.common;

/**
 * Told by a ThumbnailLoader when it has finished and shown its image.
 */
public interface ThumbnailLoaderOutput {

    void didThumbnailLoad(ThumbnailLoader task);
}
