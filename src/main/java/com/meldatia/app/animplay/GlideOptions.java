package com.meldatia.app.animplay;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of this app's generated Glide API. GlideRequests keeps its default
 * options as a GlideOptions; no extension options are added.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
