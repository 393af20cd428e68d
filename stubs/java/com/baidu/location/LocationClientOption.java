// Stand-in for the Baidu location request options (not served by any registry): kept by the
// client, which reads only the scan span.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    boolean needDeviceDirect;
    boolean needAddress;
    String prodName;
    String coorType;
    int scanSpan;
    int timeOut;
    LocationMode locationMode;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
