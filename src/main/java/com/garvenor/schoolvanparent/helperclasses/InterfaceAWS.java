package com.garvenor.schoolvanparent.helperclasses;

/**
 * Callback for uploads started by AWSUtil.uploadFile, which reports percentage progress, an error
 * string or the public URL.
 */
public interface InterfaceAWS
{
    void onProgress(float progress);

    void onError(String error);

    void onSuccess(String filepath);
}
