/*
 * Turns hex-encoded numeric fields into ints by parsing the hex and XOR-ing it with a fixed
 * constant for each field.
 */
package com.ixdalio.radiocent.impl.utils;

public class DecoderValue {
	
	public static int decodeBitrate(String bitrate) {
		// "FFFF" marks a missing value and yields -1. For example, "0055" decodes to 0x55 ^ 0x55 =
		// 0.
		if (bitrate.equals("FFFF")) return -1;
		return Integer.decode("0x" + bitrate) ^ 0x55;
	}
	
	/**
	 * There is no "FFFF" check here, and input that is not hex throws NumberFormatException.
	 */
	public static int decodeStationID(String codedID) throws NumberFormatException {
		int hexNum = Integer.decode("0x" + codedID);
		return hexNum ^ 0x34237;
	}
	
	public static int decodeStationCountry(String encodedCountry) {
		if (encodedCountry.equals("FFFF")) return -1;
		return Integer.decode("0x" + encodedCountry) ^ 0x4682;
	}
	
	public static int decodeStationGenre(String encodedGenre) {
		if (encodedGenre.equals("FFFF")) return -1;
		return Integer.decode("0x" + encodedGenre) ^ 0x8a7e;
	}
}
