package com.zalteria.sdk.android;

import android.view.Surface;

/**
 * Supplies two Surface objects, one for capturing local video and one for rendering remote video.
 */
public interface SurfaceProvider {
    /**
     * Retrieves the surface for sending local video.
     * 
     * @return the surface
     */
    public Surface getLocalSurface();

    /**
     * Retrieves the surface for rendering remote video.
     * 
     * @return the surface
     */
    public Surface getRemoteSurface();
}
