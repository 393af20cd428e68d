// Stand-in for the Weex engine's HTTP request given to an IWXHttpAdapter.
package org.apache.weex.common;

import java.util.Map;

public class WXRequest {
    public Map<String, String> paramMap;
    public String url;
    public String method;
    public String body;
}
