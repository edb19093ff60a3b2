package com.pelnenia.pelnenia.api;

import c.b.f;
import c.b.u;
import c.b.x;

import com.google.a.j;

import java.util.Map;

/**
 * Every request passes a full URL and a query map, so the base URL given to the client never fixes
 * the path.
 */
public interface ApiService {
    @f
    c.b_2<j> fetchJson(@x String url, @u Map<String, String> queryParams);
}
