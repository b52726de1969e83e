package com.velteno.liboffers.http.REST;

/**
 * The offer feed call.
 */
public interface OfferDataRESTService {
    OfferDataDownloadResult downloadOfferData();
}
