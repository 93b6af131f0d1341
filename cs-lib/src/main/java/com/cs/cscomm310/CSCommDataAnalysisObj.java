/*
 * Carries the reply sizing for one exchange: totalNeedReceiveBytes caps how many bytes sendBytes
 * reads, and sendCommand subtracts 4 per numOfFrameInt plus 1 from it to report the payload
 * length; all fields start at 0.
 */
package com.cs.cscomm310;

public class CSCommDataAnalysisObj {
    private int numOfFrameInt=0;
    private int totalNeedReceiveBytes=0;
    private int needReceivedDataSizeInt=0;

    public int getNumOfFrameInt() {
        return numOfFrameInt;
    }

    public void setNumOfFrameInt(int numOfFrameInt) {
        this.numOfFrameInt = numOfFrameInt;
    }

    public int getNeedReceivedDataSizeInt() {
        return needReceivedDataSizeInt;
    }

    public void setNeedReceivedDataSizeInt(int needReceivedDataSizeInt) {
        this.needReceivedDataSizeInt = needReceivedDataSizeInt;
    }

    public int getTotalNeedReceiveBytes() {
        return totalNeedReceiveBytes;
    }

    public void setTotalNeedReceiveBytes(int totalNeedReceiveBytes) {
        this.totalNeedReceiveBytes = totalNeedReceiveBytes;
    }
}
