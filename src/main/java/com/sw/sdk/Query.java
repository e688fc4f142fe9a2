/*
 * Holds a single shared lamp-control state and turns every change or request into an 11-byte frame
 * sent over Bluetooth. Public methods first update brightness, pattern, colour, spc or parameter
 * through the setters inherited from Essential, then call sendDataQuery. sendDataQuery reads those
 * values back and masks each to one byte. It frames them between 0xC0 and 0xCC with a one-byte
 * checksum and sends the frame only while the connection is up. It then clears spc and parameter,
 * so a start flag or query request travels in one frame only.
 */
package com.sw.sdk;

public class Query extends Essential {

    /**
     * Values for the parameter byte of the frame; sendDataQuery sets it back to PARAMETER_NO after
     * every frame.
     */
    private final int PARAMETER_NO = 0x00;    // no parameter
    private final int PARAMETER_STATE = 0x01;    // state query
    private final int PARAMETER_INFO = 0x02;    // information request
    private final int PARAMETER_TIME = 0x03;    // timing query

    /**
     * Values for the spc byte; SPC_Start lasts for exactly one frame, because sendDataQuery
     * restores SPC_default afterwards.
     */
    private final int SPC_default = 0x00;    // default
    private final int SPC_Start = 0x01;    // start flag

    /**
     * Each of these holds the masked byte last written into a frame by sendDataQuery. The lamp
     * values themselves are kept through the inherited getters and setters.
     */
    private int whiteLampBrightness;
    private int colorLampBrightness;
    private int lampPattern;
    private int red;
    private int green;
    private int blue;

    private int spc;
    private int parameter;

    private int sum;

    /**
     * Fixed colour bytes that go into the frame instead of the stored RGB whenever the pattern is
     * LAMPPATTERN_MIXED.
     */
    private int r = 0x4C;
    private int g = 0x96;
    private int b = 0x1C;

    private static Query query = null;

    public static Query getInstance() {
        if (query == null) {
            query = new Query();
        }
        return query;
    }

    /**
     * The arguments only take effect on the call that creates the instance; once it exists, they
     * are ignored and the existing state is returned unchanged.
     */
    public static Query getInstance(int whiteLampBrightness, int colorLampBrightness, int lampPattern, int red, int green, int blue) {
        if (query == null) {
            query = new Query(whiteLampBrightness, colorLampBrightness, lampPattern, red, green, blue);
        }
        return query;
    }

    public int getSpc() {
        return spc;
    }

    public void setSpc(int spc) {
        this.spc = spc;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    private Query() {
        setWhiteLampBrightness(100);
        setColorLampBrightness(100);
        setLampPattern(LAMPPATTERN_WHITELAMP);
        setRed(255);
        setGreen(255);
        setBlue(255);

        setSpc(SPC_default);
        setParameter(PARAMETER_NO);
    }

    private Query(int whiteLampBrightness, int colorLampBrightness, int lampPattern, int red, int green, int blue) {
        setWhiteLampBrightness(whiteLampBrightness);
        setColorLampBrightness(colorLampBrightness);
        setLampPattern(lampPattern);
        setRed(red);
        setGreen(green);
        setBlue(blue);

        setSpc(SPC_default);
        setParameter(PARAMETER_NO);
    }

    /**
     * Sends the current lamp state with parameter set to PARAMETER_INFO; the parameter is cleared
     * again after this one frame.
     */
    public void QueryInfo() {
        setParameter(PARAMETER_INFO);
        sendDataQuery();
    }

    public void QueryState() {
        setParameter(PARAMETER_STATE);
        sendDataQuery();
    }

    public void QueryTime() {
        setParameter(PARAMETER_TIME);
        sendDataQuery();
    }

    /**
     * The value is stored as white brightness or mixed brightness, depending on the current
     * pattern. With any other pattern nothing is stored, but a frame is still sent.
     */
    public void processWhiteLampBrightness(int whiteLampBrightness) {
        if (getLampPattern() == LAMPPATTERN_WHITELAMP) {
            setWhiteLampBrightness(whiteLampBrightness);
        } else if (getLampPattern() == LAMPPATTERN_MIXED) {
            setMixedLampBrightness(whiteLampBrightness);
        }
        sendDataQuery();
    }

    public void processColorLampBrightness(int colorLampBrightness) {
        setColorLampBrightness(colorLampBrightness);
        sendDataQuery();
    }

    public void processLampBrightness(int whiteLampBrightness, int colorLampBrightness) {
        if (getLampPattern() == LAMPPATTERN_WHITELAMP) {
            setWhiteLampBrightness(whiteLampBrightness);
        } else if (getLampPattern() == LAMPPATTERN_MIXED) {
            setMixedLampBrightness(whiteLampBrightness);
        }
        setColorLampBrightness(colorLampBrightness);
        sendDataQuery();
    }

    public void processLampPattern(int lampPattern) {
        setLampPattern(lampPattern);
        sendDataQuery();
    }

    /**
     * Changing a single channel forces the monochromatic pattern, because only that pattern makes
     * sendDataQuery copy the stored RGB into the frame.
     */
    public void processLampRGB_R(int red) {
        setLampPattern(LAMPPATTERN_MONOCHROMATIC);
        setRed(red);
        sendDataQuery();
    }

    public void processLampRGB_G(int green) {
        setLampPattern(LAMPPATTERN_MONOCHROMATIC);
        setGreen(green);
        sendDataQuery();
    }

    public void processLampRGB_B(int blue) {
        setLampPattern(LAMPPATTERN_MONOCHROMATIC);
        setBlue(blue);
        sendDataQuery();
    }

    public void processLampRGB(int red, int green, int blue) {
        setLampPattern(LAMPPATTERN_MONOCHROMATIC);
        setRed(red);
        setGreen(green);
        setBlue(blue);
        sendDataQuery();
    }

    /**
     * Sends the unchanged state once with spc set to SPC_Start.
     */
    public void processDefaultStartSpc() {
        setSpc(SPC_Start);
        sendDataQuery();
    }

    /**
     * The brightness goes to the slot that matches the pattern, and RGB is stored only for
     * monochromatic. Any pattern other than white or monochromatic is treated as mixed.
     */
    public void processDefaultStartSpc(int lampPattern, int red, int green, int blue, int brightness) {
        setLampPattern(lampPattern);
        if (lampPattern == LAMPPATTERN_WHITELAMP) {
            setWhiteLampBrightness(brightness);
        } else if (lampPattern == LAMPPATTERN_MONOCHROMATIC) {
            setColorLampBrightness(brightness);

            setRed(red);
            setGreen(green);
            setBlue(blue);
        } else {
            setMixedLampBrightness(brightness);
        }
        setSpc(SPC_Start);
        sendDataQuery();
    }

    public void processLamp(int lampPattern, int lampBrightness) {
        setLampPattern(lampPattern);
        if (lampPattern == LAMPPATTERN_WHITELAMP) {
            setWhiteLampBrightness(lampBrightness);
        } else if (lampPattern == LAMPPATTERN_MONOCHROMATIC) {
            setColorLampBrightness(lampBrightness);
        } else {
            setMixedLampBrightness(lampBrightness);
        }
        sendDataQuery();
    }

    /**
     * Colours are stored only for the monochromatic pattern; for other patterns they are ignored,
     * and the frame carries the pattern change alone.
     */
    public void processLamp(int lampPattern, int red, int green, int blue) {
        setLampPattern(lampPattern);
        if (lampPattern == LAMPPATTERN_MONOCHROMATIC) {
            setRed(red);
            setGreen(green);
            setBlue(blue);
        }
        sendDataQuery();
    }

    public void processLamp(int lampPattern, int lampBrightness, int red, int green, int blue) {
        setLampPattern(lampPattern);
        if (lampPattern == LAMPPATTERN_WHITELAMP) {
            setWhiteLampBrightness(lampBrightness);
        } else if (lampPattern == LAMPPATTERN_MONOCHROMATIC) {
            setColorLampBrightness(lampBrightness);
            setRed(red);
            setGreen(green);
            setBlue(blue);
        } else {
            setMixedLampBrightness(lampBrightness);
        }
        sendDataQuery();
    }

    private void sendDataQuery() {
        // Masking keeps only the low byte, so 300 becomes 44 and -1 becomes 255. The white slot
        // carries the mixed brightness instead when the pattern is mixed.
        whiteLampBrightness = getWhiteLampBrightness() & 0xFF;
        if (getLampPattern() == LAMPPATTERN_MIXED) {
            whiteLampBrightness = getMixedLampBrightness() & 0xFF;
        }
        colorLampBrightness = getColorLampBrightness() & 0xFF;

        lampPattern = getLampPattern() & 0xFF;
        // For patterns other than monochromatic and mixed, the colour fields are not refreshed.
        // They keep the bytes of the previous frame, or 0 if none was built.
        if (getLampPattern() == LAMPPATTERN_MONOCHROMATIC) {
            red = getRed() & 0xFF;
            green = getGreen() & 0xFF;
            blue = getBlue() & 0xFF;
        } else if (getLampPattern() == LAMPPATTERN_MIXED) {
            red = r & 0xFF;
            green = g & 0xFF;
            blue = b & 0xFF;
        }
        spc = getSpc() & 0xFF;

        parameter = getParameter() & 0xFF;

        // Addition binds tighter than &, so the eight payload bytes are summed first and then
        // reduced. For example, a total of 700 gives a checksum of 700 & 0xFF = 188.
        sum = whiteLampBrightness + colorLampBrightness + lampPattern + red + green + blue + spc + parameter & 0xFF;

        System.out.println("C0 " + whiteLampBrightness + " " + colorLampBrightness + " " + lampPattern + " " + red + " " + green + " " + blue + " " + spc + " " + parameter + " " + sum + " CC");

        byte[] buffer = {(byte) 0xC0, (byte) whiteLampBrightness, (byte) colorLampBrightness, (byte) lampPattern, (byte) red, (byte) green, (byte) blue, (byte) spc, (byte) parameter, (byte) sum, (byte) 0xCC};

        // When there is no Bluetooth object or it is not connected, the frame is dropped without
        // error. The spc and parameter reset below still happens.
        if (BluetoothClass.getBluetoothClass() != null) {
            if (BluetoothClass.getBluetoothClass().getBluetoothConnectedState() == BluetoothClass.STATE_CONNECTED) {
                BluetoothClass.getBluetoothClass().sendData(buffer);
            }
        }

        // Clearing here makes the start flag and the query parameter apply to only the frame just
        // built.
        setSpc(SPC_default);
        setParameter(PARAMETER_NO);
    }

}
