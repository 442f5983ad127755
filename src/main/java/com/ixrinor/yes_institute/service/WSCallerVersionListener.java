/*
 * Callback through which the store version check returns its update-available answer.
 */
package com.ixrinor.yes_institute.service;

public interface WSCallerVersionListener {
    void onGetResponse(boolean isUpdateAvailable);
}
