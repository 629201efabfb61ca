/*
 * Holds one permission name string constant, nested as Manifest.permission.
 */
package com.prinenor.myperfectman;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.prinenor.myperfectman.permission.C2D_MESSAGE";
	}
}
