package com.calranor.uaf;

public class Consts {

	/**
	 * Public and non-final, so it stays null unless assigned before use.
	 */
	public static String PLAY_LICENSING_KEY = null;  // put your public key here
}
