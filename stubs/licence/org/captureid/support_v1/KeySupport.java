package org.captureid.support_v1;

import android.app.Activity;

/**
 * Stand-in for the maker's licence library, which can't be had. It checks nothing and refuses
 * every activation with LICENSE_INVALID, so the library's licence gate stays closed.
 */
public class KeySupport
{
	public enum LICENSE_RESULT
	{
		LICENSE_VALID,
		LICENSE_EVAL_VALID,
		LICENSE_EVAL_INVALID,
		LICENSE_INVALID,
		LICENSE_EXPIRED
	}

	public static KeySupport getSharedLibrary(Activity activity)
	{
		return new KeySupport();
	}

	public LICENSE_RESULT activateLicense(String activationcode, String agentcode, String type)
	{
		return LICENSE_RESULT.LICENSE_INVALID;
	}
}
