/*
 * Builds and sends a timer frame that carries a lamp setting and an hour and minute. Each
 * sendTiming overload stores white or colour lamp values through Essential's setters and checks
 * the time fields. It then calls sendDataTiming, which masks every value to a byte and frames them
 * between 0xB0 and 0xBB with a checksum. The frame is sent only while Bluetooth is connected.
 */
package com.sw.sdk;

import android.util.Log;

public class Timing extends Essential {
    private static final String TAG = "Timing";
    private int whiteLampBrightness;
    private int colorLampBrightness;
    private int lampPattern;
    private int red;
    private int green;
    private int blue;
    /**
     * The hour and minute last accepted by sendTiming. Both start at 0 and are overwritten with
     * their masked values when a frame is built.
     */
    private int hour;
    private int minute;
    private int sum;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * ONLY for white lamp.
     *
     * @param whiteLampBrightness brightness of the white lamp
     * @param hour                0~24
     * @param minute              1~60
     */
    public void sendTiming(int whiteLampBrightness, int hour, int minute) {
        setWhiteLampBrightness(whiteLampBrightness);

        setLampPattern(LAMPPATTERN_WHITELAMP);

        // Values out of range are logged and not stored, so the frame still goes out with the
        // previously accepted hour (or 0). Minute accepts 1 to 60, so 0 is rejected.
        if (hour >= 0 && hour <= 24) {
            setHour(hour);
        } else {
            Log.e(TAG, "\u0421\u02b1\ufffd\ufffd\u05b5\ufffd\u00f7\ufffd\u03a7\ufffd\ufffd\ufffd\u06b5\ufffd\ufffd\ufffd0\ufffd\ufffd\ufffd\ufffd\u0421\ufffd\u06b5\ufffd\ufffd\ufffd24");
        }
        if (minute > 0 && minute <= 60) {
            setMinute(minute);
        } else {
            Log.e(TAG, "\ufffd\ufffd\ufffd\u04f5\ufffd\u05b5\ufffd\u00f7\ufffd\u03a7\ufffd\ufffd\ufffd\ufffd0\ufffd\ufffd\ufffd\ufffd\u0421\ufffd\ufffd60");
        }

        sendDataTiming();
    }

    /**
     * for color lamp.
     *
     * @param colorLampBrightness brightness of the color lamp
     * @param red                 0~255
     * @param green               0~255
     * @param blue                0~255
     * @param hour                0~24
     * @param minute              1~60
     */
    public void sendTiming(int colorLampBrightness, int red, int green, int blue, int hour, int minute) {
        setColorLampBrightness(colorLampBrightness);

        // Selecting the monochromatic pattern here marks the frame as a colour timer; the white
        // brightness byte still goes out with whatever value is stored.
        setLampPattern(LAMPPATTERN_MONOCHROMATIC);
        setRed(red);
        setGreen(green);
        setBlue(blue);

        if (hour >= 0 && hour <= 24) {
            setHour(hour);
        } else {
            Log.e(TAG, "\u0421\u02b1\ufffd\ufffd\u05b5\ufffd\u00f7\ufffd\u03a7\ufffd\ufffd\ufffd\ufffd0\u0421\ufffd\ufffd24");
        }
        if (minute > 0 && minute <= 60) {
            setMinute(minute);
        } else {
            Log.e(TAG, "\ufffd\ufffd\ufffd\u04f5\ufffd\u05b5\ufffd\u00f7\ufffd\u03a7\ufffd\ufffd\ufffd\ufffd0\ufffd\ufffd\ufffd\ufffd\u0421\ufffd\ufffd60");
        }

        sendDataTiming();
    }

    /**
     * Unlike the query frame, this always copies the stored RGB and both brightness values,
     * whatever the pattern is. It does not reset any field after sending.
     */
    private void sendDataTiming() {
        whiteLampBrightness = getWhiteLampBrightness() & 0xFF;

        colorLampBrightness = getColorLampBrightness() & 0xFF;

        lampPattern = getLampPattern() & 0xFF;

        red = getRed() & 0xFF;
        green = getGreen() & 0xFF;
        blue = getBlue() & 0xFF;

        hour = getHour() & 0xFF;

        minute = getMinute() & 0xFF;

        // The eight payload bytes are summed before masking. For example, white 100, colour 0,
        // pattern p, RGB 0, hour 7 and minute 30 give (137 + p) & 0xFF.
        sum = whiteLampBrightness + colorLampBrightness + lampPattern + red + green + blue + hour + minute & 0xFF;

        System.out.println("B0 " + whiteLampBrightness + " " + colorLampBrightness + " " + lampPattern + " " + red + " " + green + " " + blue + " " + hour + " " + minute + " " + sum + " BB");

        byte[] buffer = {(byte) 0xB0, (byte) whiteLampBrightness, (byte) colorLampBrightness, (byte) lampPattern, (byte) red, (byte) green, (byte) blue, (byte) hour, (byte) minute, (byte) sum, (byte) 0xBB};

        // The frame is only sent when a Bluetooth object exists and reports STATE_CONNECTED;
        // otherwise it is silently discarded.
        if (BluetoothClass.getBluetoothClass() != null) {
            if (BluetoothClass.getBluetoothClass().getBluetoothConnectedState() == BluetoothClass.STATE_CONNECTED) {
                BluetoothClass.getBluetoothClass().sendData(buffer);
            }
        }

    }

}
