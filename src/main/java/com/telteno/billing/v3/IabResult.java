package com.telteno.billing.v3;

/**
 * Result of a billing operation: response 0 is success, any other value a failure (the negative
 * codes are this library's own, the positive ones Google Play's).
 */
public final class IabResult
{
	final int response;
	final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public final boolean isSuccess()
	{
		return response == 0;
	}

	public final boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public final String toString()
	{
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
