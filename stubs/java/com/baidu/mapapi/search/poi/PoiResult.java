// Stand-in for a Baidu POI search result (not served by any registry); never made here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiResult extends SearchResult {
}
