package com.brimetra.cardassessor.Volley;

import com.brimetra.cardassessor.Model.RequestModel.FileInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asynchronous HTTP operations. The tag groups requests for cancelRequests, and results arrive
 * through the given OnResultListener.
 */
public interface APIOperations {

    void getAsyncTask(String tag, String urlString, Map<String, String> headers, OnResultListener onResultListener);

    void postAsyncTask(String tag, String urlString, JSONObject jsonBody, OnResultListener onResultListener);

    /**
     * Headers and form fields are passed as separate maps.
     */
    void postAsyncTask(String tag, String urlString, Map<String, String> headers, Map<String, String> postFields, OnResultListener onResultListener);

    void postAsynTask(String tag, String urlString, Map<String, String> header, JSONObject jsonBody, OnResultListener onResultListener);

    /**
     * Sends each FileInfo in the list with the given headers.
     */
    void uploadFileAsynTask(String tag, String urlString, Map<String, String> header, List<FileInfo> fileInfoList, OnResultListener onResultListener);

    void getAsynTask(String tag, String urlString, Map<String, String> params, OnResultListener onResultListener);

    void getAsynTask(String tag, String urlString, OnResultListener onResultListener);

    void cancelRequests(String tag);

    void putAsyncTask(String tag, String urlString, JSONObject jsonBody, OnResultListener onResultListener);

    void putAsyncTask(String tag, String urlString, Map<String, String> headers, JSONObject jsonBody, OnResultListener onResultListener);

    void patchAsyncTask(String tag, String urlString, Map<String, String> headers, JSONObject jsonBody, OnResultListener onResultListener);

    void deleteAsyncTask(String tag, String urlString, Map<String, String> headers, OnResultListener onResultListener);

    void deleteAsynTask(String tag, String urlString, JSONObject jsonBody,OnResultListener onResultListener);
}
