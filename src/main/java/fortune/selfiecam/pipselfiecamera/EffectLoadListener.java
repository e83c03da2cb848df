/*
 * Callbacks through which loaders such as ThumbLoader report effects, thumbnails, row items and
 * completion.
 */
package fortune.selfiecam.pipselfiecamera;

import fortune.selfiecam.pipselfiecamera.store.RowItem;

public interface EffectLoadListener {
    void onEffectDetailLoaded(EffectData effect);

    void onRowItemLoaded(RowItem item);

    void onBitmapLoaded();

    void onLoadingFinished();

    void onEffectThumbLoaded(EffectData data, String type);
}
