// Stand-in for the Baidu search result base (not served by any registry); no search runs here,
// so no result is ever made.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR
    }

    public ERRORNO error;
}
