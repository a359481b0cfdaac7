/*
 * Decides whether to nag about a subscription ending, using day counts parsed once from a
 * comma-separated string in the constructor. shouldNag nags once the subscription end lies before
 * the timestamp in the account details. Before that, it nags when some gate date, that many days
 * before the end, falls after the last nag date kept in SyncSettings and before the timestamp. An
 * unknown end date never nags.
 */
package com.telteno.mobile.sync.nag;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public final class NagGate {
	
	/**
	 * Holds Integer day counts; an empty list leaves expiry as the only trigger.
	 */
	private final ArrayList gateDays;
	
	public NagGate(String str) {
		
		this.gateDays = parseGateDays(str);
		
	}
	
	public final boolean shouldNag(AccountDetails accountDetails) {
		
		Date subscriptionEnd = accountDetails.getSubscriptionEnd();
		
		if (subscriptionEnd != null) {
			
			Date requestTimestamp = new Date(accountDetails.getTimestamp());
			
			if (subscriptionEnd.before(requestTimestamp)) {
				
				Logger.log("Nag", "Subscription has expired at: " + subscriptionEnd.toString());
				
				return true;
				
			} else {
				
				Date lastNagged = SyncSettings.getLastNagDate();
				
				for (Iterator i = this.gateDays.iterator(); i.hasNext(); ) {	
					
					Integer gateDay = (Integer)i.next();					 
					
					// 24*3600*1000 is 86,400,000 ms per day, computed in long because the day
					// count is widened first; gate 7 with an end on day 30 gives day 23.
					Date gateDate = new Date(subscriptionEnd.getTime() - (gateDay.longValue() * 24 * 3600 * 1000l));
					
					// Both comparisons are strict: with gate day 23, a last nag on day 20 and a
					// request on day 25 nag, while a last nag on day 23 or later does not.
					if (lastNagged.before(gateDate) && requestTimestamp.after(gateDate)) {
						
						Logger.log("Nag", "Nag gate date " + gateDay + " triggered, subscription expires at: " + subscriptionEnd.toString() +
								" last nagged at: " + lastNagged.toString());
						
						return true;
						
					}
					
				}
				
				Logger.log("Nag", "Nag gate dates checked, no need to nag, subscription expires at: " + subscriptionEnd.toString());
				
				return false;
				
			}
			
		} else {
			
			Logger.log("Nag", "Subscription expiration date not currently known.");			
			
			return false;
		}
		
	}
	
	private static ArrayList parseGateDays(String str) {
		
		// Numbers start with 1-9 and the comma between them is optional, so "30,7,1" and "307"
		// match, while zero, leading zeros, spaces or a trailing comma fail.
		String regex = "^([1-9]\\d*)(,?[1-9]\\d*)*$";
		
		boolean valid = true;
		
		// An empty string skips matching and stays valid; the tokenizer then yields no tokens,
		// giving an empty list.
		if (str.length() > 0) {
			
			Pattern pattern = Pattern.compile(regex);
			
			Matcher matcher = pattern.matcher(str);
			
			valid = matcher.matches();
			
		}
		
		Logger.log("Nag", "Nag date pass check result for str: \"" + str + "\" is " + valid);
		
		if (valid) {
			
			ArrayList gateDays = new ArrayList();
			
			for (StringTokenizer st = new StringTokenizer(str, ","); st.hasMoreTokens(); ) {
				
				String token = st.nextToken();
				
				if (token != null) {
					
					gateDays.add(Integer.valueOf(token));
					
				}
				
			}
			
			return gateDays;
			
		} else {
			
			// Assert.fail throws AssertionFailedError, so the null return is only a formal end.
			Assert.fail("Invalid nag gate day config: " + str + " has to be in format \"%d,%d,%d\" or empty if no nagging wanted.");
			
			return null;
		}
		
	}
	
}
