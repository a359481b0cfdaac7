/*
 * Checked exception holding an IabResult built from a response code and message; that message also
 * becomes the exception message, and getError returns the stored result.
 */
package com.telteno.billing.v3;

public final class PurchaseException extends Exception
{
	IabResult error;
	private PurchaseException(IabResult result)
	{
		this(result, null);
	}
	public PurchaseException(int response, String message)
	{
		this(new IabResult(response, message));
	}
	private PurchaseException(IabResult result, Exception cause)
	{
		super(result.message, cause);
		this.error = result;
	}
	public PurchaseException(int response, String message, Exception cause)
	{
		this(new IabResult(response, message), cause );
	}
	public final IabResult getError()
	{
		return error;
	}
}
