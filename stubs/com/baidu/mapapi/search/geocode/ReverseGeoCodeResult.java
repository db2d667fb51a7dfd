// Stand-in for Baidu's map search SDK: the answer of a reverse geocode. The app never asks for
// one, so only the inherited error field exists.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
