package com.sw.sdk;

/**
 * 设备反馈（BluetoothConnectionService 的 feedback 字段的类型，目前没有成员）
 */
public class Feedback {

}
