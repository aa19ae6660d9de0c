package com.lorvinia.android.custom;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RequestParams that can be stored (through Gson or a Parcel) and sent again later.
 */
public class MyRequestParams extends RequestParams implements Serializable {

    public MyRequestParams() {
        super();
    }

    /**
     * The live map of the values given with add (and put with an object), not a copy: changes
     * made to its entries are what toString and the sent request use. Each add keeps its values
     * in a set, which comes back from Gson as a list.
     */
    public ConcurrentHashMap<String, Object> getUrlParams() {
        return urlParamsWithObjects;
    }
}
