/*
 * Stand-in for the licence library's ServerManagedPolicy, because the licence library is not
 * served here. The stand-in licence server refuses every check, so there is nothing to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
