package com.garnolor.nme.tool.random;

import java.util.Date;
import java.util.Random;

/**
 * Fast implementation of pseudo-random number generator Xorshift.
 */
public class NmeFastRandom extends Random {

	/** Characters used for random strings (space and lowercase letters) */
	private static final char[] CHARS = " abcdefghijklmnopqrstuvwxyz".toCharArray();

	private static final int CHARS_LENGTH = CHARS.length;

	/** Current value */
	private long seed;

	/**
	 * Creates a new number generator with the given seed
	 */
	public NmeFastRandom(long seed) {
		this.seed = seed;
	}

	public NmeFastRandom() {
		this(System.currentTimeMillis());
	}

	@Override
	protected int next(int nbits) {
		long x = seed;
		x ^= (x << 21);
		x ^= (x >>> 35);
		x ^= (x << 4);
		seed = x;
		// Keeps only the low nbits bits, e.g. nbits=8 gives 0..255, as Random.next requires.
		x &= ((1L << nbits) - 1);
		return (int) x;
	}

	public Date nextDate() {
		// nextInt() can be negative, so the date is up to about 24.8 days before or after the
		// epoch.
		return new Date(nextInt());
	}

	public String nextString(int length) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// nextInt(27) gives an index from 0 to 26, covering space and a to z.
			char c = CHARS[nextInt(CHARS_LENGTH)];
			sb.append(c);
		}
		return sb.toString();
	}

}
