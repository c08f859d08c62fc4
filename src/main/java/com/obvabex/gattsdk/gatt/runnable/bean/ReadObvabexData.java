/*
 * Adds two things to the base payload: an optional int array and a boolean device-state flag, both
 * set by the caller after construction. Without a setter call they stay null and false.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

public class ReadObvabexData extends BaseObvabexData{


    private int[] msgInt = null;
    private boolean isNotifySuccess = false;
    public int[] getMsgInt() {
        return msgInt;
    }

    public void setMsgInt(int[] msgInt) {
        this.msgInt = msgInt;
    }

    public ReadObvabexData(byte[] data, String macAddress, String name) {
        super(data,macAddress,name);
    }

    public boolean isNotifySuccess() {
        return isNotifySuccess;
    }

    public boolean getDevideStates(){
        return devideStates;
    }

    public void setDevideStates(boolean devideStates) {
        this.devideStates = devideStates;
    }

    private boolean devideStates = false;
}
