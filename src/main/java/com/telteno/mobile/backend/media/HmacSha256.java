/*
 * Computes an HMAC-SHA256 of data under key with the standard Mac API.
 */
package com.telteno.mobile.backend.media;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class HmacSha256
{
	public static byte[] hmacSha256(
		final byte[] key,
		final byte[] data) 
		throws NoSuchAlgorithmException
	{
		final String	algorithm	= "HmacSHA256";
		final Mac		mac			= Mac.getInstance(algorithm);

		try
		{
			mac.init(new SecretKeySpec(key, algorithm));
		}
		catch (InvalidKeyException e)
		{
			// An unusable key is reported as NoSuchAlgorithmException, so callers handle one
			// checked exception type.
			throw new NoSuchAlgorithmException();
		}
		mac.update(data);

		return mac.doFinal();
	}
}
