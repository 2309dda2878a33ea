/*
 * Returns a fixed PDF password assembled from literal pieces; it takes no input and always yields
 * the same string.
 */
package com.alrefen.imcreader.util;

public class PasswordHelper {

	public static String	getPdfPassword()
	{
		String	pwd;

		pwd = "#";
		pwd += "l".toUpperCase();
		pwd += String.valueOf(1) + "ghtn";
		pwd += String.valueOf(1) + "Ng";

		return(pwd);
	}
}
