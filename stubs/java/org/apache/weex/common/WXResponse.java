// Stand-in for the Weex engine's HTTP response an IWXHttpAdapter reports back.
package org.apache.weex.common;

public class WXResponse {
    public String statusCode;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
}
