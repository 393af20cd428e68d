/*
 * Turns OkHttp's asynchronous callback into a WXResponse for the Weex listener. A transport
 * failure puts ERROR_CODE into both errorCode and statusCode, along with the exception message. A
 * received response carries its HTTP status, and its body bytes are included only for 2xx codes.
 * Nothing is reported when the listener is null.
 */
package com.dalvinor.jinweexlib.a.a;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.weex.adapter.IWXHttpAdapter;
import org.apache.weex.common.WXResponse;

final class HttpCallback implements Callback {

	/**
	 * Used only to reach isSuccessCode.
	 */
	final HttpAdapter httpAdapter;

    final IWXHttpAdapter.OnHttpListener listener;
    
    HttpCallback(HttpAdapter httpAdapter, IWXHttpAdapter.OnHttpListener listener){

        this.httpAdapter = httpAdapter;
        
        this.listener = listener;
    }
    
    @Override
    public void onFailure(Call call, IOException e) {
	
        if (listener != null) {
            WXResponse wxResponse = new WXResponse();
            // ERROR_CODE -100 becomes the string "-100" in both fields, which tells the listener
            // no HTTP status was received.
            String errorCode = String.valueOf(HttpAdapter.ERROR_CODE);
            wxResponse.errorCode = errorCode;
            wxResponse.statusCode = errorCode;
            wxResponse.errorMsg = e.getMessage();
            listener.onHttpFinish(wxResponse);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        if(listener != null){
            WXResponse wxResponse = new WXResponse();
            wxResponse.statusCode = String.valueOf(response.code());
            // statusCode was just made from an int, so parseInt always succeeds. For example, 404
            // becomes "404", then 404, which is not a success.
            boolean isSuccess = httpAdapter.isSuccessCode(Integer.parseInt(wxResponse.statusCode));
            if (isSuccess) {
                // bytes() reads the whole body into memory and closes it.
                wxResponse.originalData = response.body().bytes();
            } else {
                // On a non-2xx code the body is never read and originalData stays unset. The
                // response is closed to release its connection, and errorMsg is set to an empty
                // string rather than left null.
                wxResponse.errorCode = String.valueOf(response.code());
                wxResponse.errorMsg = "";
                response.close();
            }

            listener.onHttpFinish(wxResponse);
        }
    }

}
