/*
 * Wraps a byte array in a public field, keeping the caller's array itself rather than a copy.
 */
package com.ixdalio.radiocent.view.visualizer;

public class AudioData {

	public byte[] bytes;

	public AudioData(byte[] bytes) {
		this.bytes = bytes;
	}
}
