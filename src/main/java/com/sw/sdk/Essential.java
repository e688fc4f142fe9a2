/*
 * Holds one lamp state: white, colour and mixed brightness, a pattern code, and red, green and
 * blue values, all stored as given with no range check.
 */
package com.sw.sdk;

public class Essential {

	/**
	 * 白灯亮度
	 */
	private int whiteLampBrightness;
	/**
	 * 彩灯亮度
	 */
	private int colorLampBrightness;
	/**
	 * 混合亮度
	 */
	private int mixedLampBrightness;
	/**
	 * 灯模式
	 */
	private int lampPattern;
	/**
	 * lampPattern holds one of these three codes; setLampPattern() accepts any int, so callers
	 * must pass one of them.
	 */
	public static final int LAMPPATTERN_WHITELAMP = 0x00;
	public static final int LAMPPATTERN_MONOCHROMATIC = 0x01;
	public static final int LAMPPATTERN_MIXED = 0x02;
	/**
	 * 红 绿 蓝
	 */
	private int red;
	/**
	 * Together with red, these hold the colour channels; nothing limits them to a byte range.
	 */
	private int green;
	private int blue;
	/**
	 * Every getter and setter only reads or stores its field, with no validation or side effects.
	 */
	public int getWhiteLampBrightness() {
		return whiteLampBrightness;
	}
	public void setWhiteLampBrightness(int whiteLampBrightness) {
		this.whiteLampBrightness = whiteLampBrightness;
	}
	public int getColorLampBrightness() {
		return colorLampBrightness;
	}
	public void setColorLampBrightness(int colorLampBrightness) {
		this.colorLampBrightness = colorLampBrightness;
	}
	public int getMixedLampBrightness() {
		return mixedLampBrightness;
	}
	public void setMixedLampBrightness(int mixedLampBrightness) {
		this.mixedLampBrightness = mixedLampBrightness;
	}
	public int getLampPattern() {
		return lampPattern;
	}
	public void setLampPattern(int lampPattern) {
		this.lampPattern = lampPattern;
	}
	public int getRed() {
		return red;
	}
	public void setRed(int red) {
		this.red = red;
	}
	public int getGreen() {
		return green;
	}
	public void setGreen(int green) {
		this.green = green;
	}
	public int getBlue() {
		return blue;
	}
	public void setBlue(int blue) {
		this.blue = blue;
	}
	
	
}
