package com.calranor.uaf;

import com.android.vending.expansion.zipfile.APEZProvider;

//ContentProvider to override with your game content provider name
public class ZipFileContentProvider extends APEZProvider
{
	/**
	 * This must match the provider authority declared in the manifest. setAuthority changes it for
	 * every instance.
	 */
	private static String AUTHORITY = "com.calranor.adventure.valiant_hearts.provider.ZipFileContentProvider";
	
	@Override
	public String getAuthority()
	{
		return AUTHORITY;
	}
	
	 public static void setAuthority (String _authority)
	 {
		 AUTHORITY = _authority;
	 }
}
