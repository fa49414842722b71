/*
 * Stand-in for the content server's media files (wallpapers, thumbs, banners, ring audio):
 * a solid-colour PNG of a given size, a silent MP3 of a given length. No java.awt, so it runs under Robolectric too.
 */
package com.telvavo.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
	private Media() {
	}

	/** A colour told by the seed, never too dark or too light. */
	static int colour(int seed) {
		int h = seed * 0x9E3779B9;
		return ((48 + (h >>> 24) % 176) << 16) | ((48 + (h >>> 16 & 0xff) % 176) << 8) | (48 + (h >>> 8 & 0xff) % 176);
	}

	/** An 8-bit RGB PNG, w x h, all one colour. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				byte[] row = new byte[1 + 3 * w];
				for (int x = 0; x < w; x++) {
					row[1 + 3 * x] = (byte) (rgb >> 16);
					row[2 + 3 * x] = (byte) (rgb >> 8);
					row[3 + 3 * x] = (byte) rgb;
				}
				for (int y = 0; y < h; y++) {
					d.write(row);
				}
			}
			ByteArrayOutputStream hdr = new ByteArrayOutputStream();
			DataOutputStream dh = new DataOutputStream(hdr);
			dh.writeInt(w);
			dh.writeInt(h);
			dh.write(new byte[] { 8, 2, 0, 0, 0 });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(o, "IHDR", hdr.toByteArray());
			chunk(o, "IDAT", z.toByteArray());
			chunk(o, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	/* MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames of 1152 samples; zero side info = silence */
	private static final int FRAME = 417;

	static int mp3Size(int seconds) {
		return Math.max(1, Math.round(seconds * 44100f / 1152)) * FRAME;
	}

	/** A silent MP3 lasting about the given seconds. */
	static byte[] mp3(int seconds) {
		byte[] b = new byte[mp3Size(seconds)];
		for (int i = 0; i < b.length; i += FRAME) {
			b[i] = (byte) 0xFF;
			b[i + 1] = (byte) 0xFB;
			b[i + 2] = (byte) 0x90;
			b[i + 3] = (byte) 0xC0;
		}
		return b;
	}
}
