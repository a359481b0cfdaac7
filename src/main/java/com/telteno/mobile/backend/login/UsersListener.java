/*
 * Receives the users query result; UsersQueryCallback passes null and 0 for every argument when
 * the query fails.
 */
package com.telteno.mobile.backend.login;

public interface UsersListener {
	void onUsers(String s, long l, String s1, String s2, String s3);
}
