/*
 * Callbacks for ImageCompressor.start: onStart first, then either onSuccess or onError.
 */
package app.base.common.compress;

import com.vallano.moment.entity.PhotoData;

import java.util.List;

public interface CompressListener {
    void onStart();

    void onSuccess(List<PhotoData> files);

    void onError(Throwable e);
}
