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

    void getAsyncTask(String urlString, String tag, Map<String, String> headers, OnResultListener onResultListener);

    void postAsyncTask(String urlString, String tag, JSONObject jsonBody, OnResultListener onResultListener);

    /**
     * Query settings and form fields are passed as separate maps.
     */
    void postAsyncTask(String urlString, String tag, Map<String, String> urlSettings, Map<String, String> postFields, OnResultListener onResultListener);

    void postAsynTask(String urlString, String tag, Map<String, String> header, JSONObject jsonBody, OnResultListener onResultListener);

    /**
     * Sends each FileInfo in the list with the given headers.
     */
    void uploadFileAsynTask(String urlString, String tag, Map<String, String> header, List<FileInfo> fileInfoList, OnResultListener onResultListener);

    void getAsynTask(String urlString, String tag, Map<String, String> header, OnResultListener onResultListener);

    void getAsynTask(String urlString, String tag, OnResultListener onResultListener);

    void cancelRequests(String tag);

    void putAsyncTask(String urlString, String tag, JSONObject jsonBody, OnResultListener onResultListener);

    void putAsyncTask(String urlString, String tag, Map<String, String> headers, JSONObject jsonBody, OnResultListener onResultListener);

    void patchAsyncTask(String urlString,String tag, Map<String, String> headers, JSONObject jsonBody, OnResultListener onResultListener);

    void deleteAsyncTask(String urlString,String tag, Map<String, String> headers, OnResultListener onResultListener);

    void deleteAsynTask(String urlString,String tag, JSONObject jsonBody,OnResultListener onResultListener);
}
